/*
 * Adapts a list of display items to a list or grid of TextViews, with one enabled flag for all
 * rows. Its filter keeps items whose lowercased text contains every space-separated word of the
 * query. It also acts as a history entry, holding the saved view state, the column count and the
 * back-key behavior.
 */
package by4a.reflect;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.TextView;

import by4a.documentsui.HistoryEntry;
import by4a.reflect.items.AbstractItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

class ItemAdapter extends BaseAdapter implements Filterable, HistoryEntry<ItemAdapter> {
	
	private static final int[] ATTRS_ITEM_HEIGHT = new int[] {
		R.attr.itemMinHeight
	};
	
	List<AbstractItem> items;
	private boolean enabled;
	private LayoutInflater inflater;
	/**
	 * Unfiltered snapshot taken on the first filter run; every later filter starts from it, while
	 * items holds the visible subset.
	 */
	ArrayList<AbstractItem> everything = new ArrayList<>();
	public CharSequence filtertext;
	private int cols;
	private int item_height;
	private Parcelable viewstate;
	public Boolean back_behavior;

	 public ItemAdapter(Context c, List<AbstractItem> objects, boolean enabled, int cols) {
		items = objects;
		inflater = LayoutInflater.from(c);
		this.enabled = enabled;
		this.cols = cols;
		if (cols > 1) {
			TypedArray a = c.obtainStyledAttributes(ATTRS_ITEM_HEIGHT);
			// Grid row height from the theme attribute, or 50 pixels when the theme does not set
			// it.
			item_height = a.getDimensionPixelSize(0, 50);
			a.recycle();
		}
	 }

	@Override
    public boolean areAllItemsEnabled() {
        return enabled;
    }

	@Override
    public boolean isEnabled(int position) {
        return enabled;
    }
	
	@Override
	public Filter getFilter() {
		return new Filter() {
		    @Override
		    protected FilterResults performFiltering(CharSequence constraint) {
		    	// items is the caller's list and publishResults rewrites it in place, so this copy
		    	// is the only place the full contents are kept.
		    	if (everything.isEmpty())
		    		everything.addAll(items);
		    	filtertext = constraint;
		        FilterResults results = new FilterResults();
		        List<AbstractItem> filtered = new ArrayList<>();
		        // The query main act keeps MainActivity, since mainactivity contains both words.
		        // An empty query splits into one empty word, which every label contains, so all
		        // items come back.
		        String[] constraints = splitter.split(constraint.toString().toLowerCase());
		        for (AbstractItem option: everything) {
		        	String label = option.toString().toLowerCase();
		        	int c=0;
		        	for (;c<constraints.length;c++) {
		        		if (!label.contains(constraints[c]))
		        			break;
		        	}
		        	if (c==constraints.length) {
		        		filtered.add(option);
		        	}
		        }
		        results.values = filtered;
		        results.count = filtered.size();
		        return results;
		    }

		    @Override
		    protected void publishResults(CharSequence constraint, FilterResults results) {
		    	if (results != null && results.values instanceof List) {
		    		items.clear();
		    		for (AbstractItem ai: (List<AbstractItem>) results.values)
		    			items.add(ai);
		    		notifyDataSetChanged();
		    	}
		    }
		};
	}

	@Override
    public int getCount() {
        return items.size();
    }

	@Override
    public AbstractItem getItem(int position) {
        return items.get(position);
    }

	@Override
    public long getItemId(int position) {
        return position;
    }

	@Override
    public boolean hasStableIds() {
        return true;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		TextView label;
        if (convertView != null) {
        	label = (TextView) convertView;
        } else {
    		label = (TextView) inflater.inflate(R.layout.reflect_item, parent, false);
			label.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			// In grid mode every cell gets the same height so rows line up.
			if (cols > 1)
				label.getLayoutParams().height = item_height;
        }
        AbstractItem suggestion = items.get(position);
        label.setText(suggestion.getDisplay());
        return label;
    }

	@Override
	public Parcelable getState() {
		return viewstate;
	}
	
	@Override
	public void setState(Parcelable state) {
		this.viewstate = state;
	}
	
	@Override
	public void formatColumns(GridView v) {
		v.setNumColumns(cols);
	}

	@Override
	public ItemAdapter asAdapter() {
		return this;
	}

	@Override
	public Boolean handleBack(boolean last) {
		// Returns null or true unchanged. False is returned once and then reset to null, unless
		// this is the last entry.
		if (back_behavior == null || back_behavior) return back_behavior;
    	if (!last) back_behavior = null;
		return false;
	}
	
	/**
	 * A single space; consecutive spaces give empty words, which match every item.
	 */
	static Pattern splitter = Pattern.compile(" ");

}
