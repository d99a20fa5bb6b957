/*
 * Abstract activity that shows items in a grid beside an optional drawer list and keeps a stack of
 * history entries, each supplying the grid's adapter and column setup. Subclasses fill the stack
 * through handleIntent and navigate; navigate saves the current top entry's grid state before
 * pushing the next one. Releasing back lets the top entry consume the key, or pops it and restores
 * the previous entry's adapter and saved state. The stack is retained across configuration changes
 * and reattached in onCreate. Multi-select runs as a modal action mode whose custom title shows
 * the checked count and a popup of selection commands.
 */
package by4a.documentsui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toolbar;

import java.util.Stack;

public abstract class DocumentsUiActivity<TAdapter extends ListAdapter> extends Activity
        implements AdapterView.OnItemClickListener, TopFrameLayout.Callback {
    // utility variable to prevent object allocation
    private static int[] __tmp_pt = new int[2];

    GridView gvContent;
    private ListView lvNav;
    private TextView legacyTitle;

    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;
    ActionMode selmode;
    TextView txtSelCount;
    private LinearLayout toolbarContainer;
    /**
     * Next insertion index in toolbarContainer; starting from 0, each addToolbar places its view
     * after the ones added before it, so they stack at the top in call order ahead of the layout's
     * own children.
     */
    private int toolbar_index;

    /**
     * The top entry is the one shown in the grid; lower entries are what back returns to.
     */
    protected Stack<HistoryEntry<TAdapter>> stack;

    /**
     * Called with the launch intent when no stack was retained, and a false result finishes the
     * activity; also called from onNewIntent, where the result is ignored.
     */
    protected abstract boolean handleIntent(Intent intent);

    /**
     * The default true lets the selection action mode start.
     */
    protected boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    /**
     * The default false reports no change to the mode's menu.
     */
    protected boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    protected void onPrepareSelectionMenu(Menu menu) {
    }

    protected boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    protected void onItemCheckedUnchecked(ActionMode mode, int position, long id, boolean checked) {
    }

    protected void onCreateSelectionMenu(Menu menu) {
    }

    protected final int selectionSize() {
        return gvContent.getCheckedItemCount();
    }

    /**
     * Hands the history stack to the next instance after a configuration change; onCreate picks it
     * up and reattaches its top entry instead of handling the intent again.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return stack;
    }

    protected void navigate(HistoryEntry<TAdapter> view) {
        // Nothing is saved for the first entry (empty stack) or an empty grid. Switching the
        // choice mode to NONE and back ends any running selection mode and clears checked items
        // before the old entry's grid state is captured.
        if (!stack.isEmpty() && gvContent.getCount() != 0) {
            gvContent.setChoiceMode(GridView.CHOICE_MODE_NONE);
            gvContent.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            try {
                // A failure while saving is printed and ignored, so navigation still goes ahead.
                stack.peek().setState(gvContent.onSaveInstanceState());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        setGridAdapter(view);
        stack.push(view);
        if (drawer != null)
            drawer.closeDrawers();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toggle != null)
            toggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (toggle != null)
            toggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the drawer toggle handles option items; without a drawer every item is reported
        // unhandled.
        return toggle != null && toggle.onOptionsItemSelected(item);
    }

    protected final SparseBooleanArray getCheckedItems() {
        return gvContent.getCheckedItemPositions();
    }

    protected final void addToolbar(View toolbar) {
        toolbarContainer.addView(toolbar, toolbar_index++);
    }

    protected final void setStackNextFocusUpId(int id) {
        gvContent.setNextFocusUpId(id);
    }

    protected final ViewGroup getToolbarContainer() {
        return toolbarContainer;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.docsui);
        // On API 21 and later a Toolbar in the layout becomes the action bar, and its menu is
        // filled by calling the options-menu callbacks directly.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                Menu menu = toolbar.getMenu();
                onCreateOptionsMenu(menu);
                onPrepareOptionsMenu(menu);
            }

        }
        toolbarContainer = (LinearLayout) findViewById(R.id.content_parent);
        View container_directory = findViewById(R.id.container_directory);
        // Wrapping the background in an InsetDrawable with the negated padding makes the wrapper
        // report zero padding, so the view's content is not pushed inward by the background, while
        // the image is drawn past the view's edges by those same amounts.
        final Drawable b = container_directory.getBackground();
        if (b != null) {
            container_directory.setBackgroundDrawable(null);
            Rect padding = new Rect();
            b.getPadding(padding);
            // negate padding
            //noinspection deprecation
            container_directory.setBackgroundDrawable(new InsetDrawable(b, -padding.left, -padding.top, -padding.right, -padding.bottom));
        }
        lvNav = (ListView) findViewById(R.id.container_roots);
        lvNav.setOnItemClickListener(this);
        gvContent = (GridView) findViewById(R.id.grid);
        gvContent.setOnItemClickListener(this);
        registerForContextMenu(gvContent);
        final LayoutInflater inflater = getLayoutInflater();
        // The selection title view is inflated once and reused as the custom view of every
        // selection mode.
        final View amTitle = inflater.inflate(R.layout.docsui_am_title, null);
        txtSelCount = (TextView) amTitle.findViewById(R.id.txtSelCount);
        final ImageButton button = (ImageButton) amTitle.findViewById(R.id.button);
        // The button icon stacks the theme's action-mode close drawable on the overflow drawable.
        TypedArray a = obtainStyledAttributes(new int[]{android.R.attr.actionModeCloseDrawable});
        final Drawable cancel = a.getDrawable(0);
        a.recycle();
        final Drawable overflow = getResources().getDrawable(R.drawable.ic_partial_overflow);
        button.setImageDrawable(new SelectionMenuDrawable(overflow, cancel));
        // Long-pressing the button ends the selection mode held in selmode, which
        // onCreateActionMode below sets.
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            @TargetApi(11)
            public boolean onLongClick(View view) {
                selmode.finish();
                return true;
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            // Built on the first click and kept, so the base menu and subclass items are created
            // once, while onPrepareSelectionMenu runs before every show.
            private PopupMenu selmenu;

            @Override
            @TargetApi(11)
            public void onClick(View view) {
                Menu menu;
                if (selmenu == null) {
                    selmenu = new PopupMenu(DocumentsUiActivity.this, button);
                    selmenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        @TargetApi(11)
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();
                            if (id == R.id.mnuDocsUiSelNone) {
                                // Ends the selection mode, which for a modal-choice grid also
                                // clears its checked items.
                                DocumentsUiActivity.this.selmode.finish();
                            } else if (id == R.id.mnuDocsUiSelAll) {
                                for (int i = 0; i < gvContent.getCount(); i++)
                                    gvContent.setItemChecked(i, true);
                            } else if (id == R.id.mnuDocsUiInvert) {
                                for (int i = 0; i < gvContent.getCount(); i++)
                                    gvContent.setItemChecked(i, !gvContent.isItemChecked(i));
                            } else if (id == R.id.mnuDocsUiSelRange) {
                                // Fills the gap between the lowest and highest checked positions.
                                // SparseBooleanArray keys come in ascending order, so the first
                                // checked key becomes start and each later one overwrites end.
                                // Example: checked {2, 5, 7} gives start 2 and end 7, and
                                // positions 3 to 6 are checked.
                                int count = gvContent.getCount();
                                SparseBooleanArray selected = gvContent.getCheckedItemPositions();
                                int start = Integer.MAX_VALUE;
                                int end = Integer.MIN_VALUE;
                                for (int i = 0; i < selected.size(); i++) {
                                    if (selected.valueAt(i)) {
                                        int pos = selected.keyAt(i);
                                        if (pos < start)
                                            start = pos;
                                        else if (pos > end)
                                            end = pos;
                                    }
                                }

                                // With only one checked position end is never set, so the range
                                // runs to the last item: checked {4} in a grid of 10 checks
                                // positions 5 to 9.
                                if (end == Integer.MIN_VALUE)
                                    end = count;

                                for (int i = start + 1; i < end; i++)
                                    gvContent.setItemChecked(i, true);
                            } else {
                                // Items the subclass added go to its action handler along with the
                                // current mode.
                                return onActionItemClicked(selmode, item);
                            }
                            return true;
                        }
                    });
                    menu = selmenu.getMenu();
                    getMenuInflater().inflate(R.menu.docsui_sel, menu);
                    onCreateSelectionMenu(menu);
                } else {
                    menu = selmenu.getMenu();
                }
                onPrepareSelectionMenu(menu);
                selmenu.show();
            }
        });
        gvContent.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            @TargetApi(11)
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Stores the mode so the title button and popup can finish it; it is cleared again
                // when the mode is destroyed.
                mode.setCustomView(amTitle);
                selmode = mode;
                return DocumentsUiActivity.this.onCreateActionMode(mode, menu);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return DocumentsUiActivity.this.onPrepareActionMode(mode, menu);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                selmode = null;
            }

            @Override
            @TargetApi(11)
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Refreshes the count in the custom title, for example "3 selected", before the
                // subclass hook runs.
                txtSelCount.setText(gvContent.getCheckedItemCount() + " selected");
                onItemCheckedUnchecked(mode, position, id, checked);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return DocumentsUiActivity.this.onActionItemClicked(mode, item);
            }
        });
        // The drawer layout is optional; each use of drawer or toggle in this class checks for
        // null.
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            if (android.os.Build.VERSION.SDK_INT >= 11)
                //noinspection ConstantConditions
                getActionBar().setDisplayHomeAsUpEnabled(true);
            boolean hasActionBar = android.os.Build.VERSION.SDK_INT >= 21;
            toggle = new ActionBarDrawerToggle(
                    this, drawer, !hasActionBar, R.drawable.ic_action_menu,
                    R.string.drawer_open, R.string.drawer_close);
            // The toggle follows drawer slides to update the home indicator, and onPostCreate
            // syncs it with the drawer's current state.
            drawer.addDrawerListener(toggle);
            drawer.setDrawerElevation(-1f);
        }
        // Requests a stable fullscreen layout so content can extend under the system bars; the
        // bottom inset comes back through setFooterHeight.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            //noinspection deprecation
            gvContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // A retained stack means a configuration change, so its top entry is reattached instead of
        // handling the intent again; a fresh start runs handleIntent and finishes if that returns
        // false.
        stack = getLastNonConfigInstance();
        if (stack == null) {
            stack = new Stack<>();
            if (!handleIntent(getIntent())) {
                finish();
            }
        } else {
            setGridAdapter(stack.peek());
        }
    }

    /**
     * Unchecked generic cast, so the retained object can be assigned to the stack field without an
     * explicit cast.
     */
    private <T> T getLastNonConfigInstance() {
        //noinspection deprecation,unchecked
        return (T) getLastNonConfigurationInstance();
    }

    @Override
    public void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    @Override
    public void setFooterHeight(int height) {
        // The bottom system inset becomes bottom padding of both scrolling views, so their last
        // rows can be scrolled clear of it.
        gvContent.setPadding(0, 0, 0, height);
        lvNav.setPadding(0, 0, 0, height);
    }

    @Override
    @TargetApi(5)
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens or closes the start drawer on press; onKeyUp consumes the matching
        // release.
        if (keyCode == KeyEvent.KEYCODE_MENU && drawer != null) {
            if (drawer.isDrawerVisible(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            } else {
                drawer.openDrawer(Gravity.START);
            }
            return true;
        }
        // On press the top entry is asked with down set to true; a null answer or an empty stack
        // still consumes the press, leaving the stack work to the release.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Boolean result = null;
            if (!stack.isEmpty()) {
                result = stack.peek().handleBack(true);
            }
            return result != null ? result : true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Left empty so the default back action, which finishes the activity, does not run; back is
     * handled in onKeyDown and onKeyUp instead.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && drawer != null)
            return true;
        // On release an open drawer is closed first; otherwise the top entry may answer, and only
        // a null answer pops it. Example: with stack [root, sub] and sub answering null, sub is
        // popped and root's adapter and saved grid state come back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawer != null && drawer.isDrawerVisible(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
                return true;
            }
            if (!stack.isEmpty()) {
                Boolean result = stack.peek().handleBack(false);
                Log.e("handleBack", result == null ? "null" : ("" + result));
                if (result != null)
                    return result;
                stack.pop();
            }
            // An emptied stack ends the activity.
            if (stack.isEmpty()) {
                finish();
                return true;
            } else {
                HistoryEntry<TAdapter> view = stack.peek();
                setGridAdapter(view);
                Parcelable state = view.getState();
                if (state != null)
                    gvContent.onRestoreInstanceState(state);
                // Calls the empty back hook after restoring, so an override runs once the previous
                // entry is showing.
                onBackPressed();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (legacyTitle != null) {
            legacyTitle.setText(title);
        }
    }

    protected final void setDrawerAdapter(ListAdapter adapter) {
        lvNav.setAdapter(adapter);
    }

    /**
     * The entry sets its column layout after its adapter is attached to the grid.
     */
    private void setGridAdapter(HistoryEntry<TAdapter> entry) {
        gvContent.setAdapter(entry.asAdapter());
        entry.formatColumns(gvContent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the drawer is open, touches inside the drawer list go straight to it, shifted into
        // its local coordinates by isWindowTouchWithinView; other touches take the normal path.
        if (drawer != null && drawer.isDrawerOpen(lvNav) && isWindowTouchWithinView(ev, lvNav)) {
            return lvNav.dispatchTouchEvent(ev);
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Tests the event's coordinates against the view's window rectangle, edges included, and on a
     * hit shifts the event into the view's local coordinates. Example: a view at (0, 80) sized 300
     * by 1000 contains a touch at (150, 500), which becomes (150, 420).
     */
    private static boolean isWindowTouchWithinView(MotionEvent ev, View v) {
        v.getLocationInWindow(__tmp_pt);

        int x = (int) ev.getX(), y = (int) ev.getY();
        int x1 = __tmp_pt[0], y1 = __tmp_pt[1];
        boolean result = x1 <= x && x <= x1 + v.getWidth() &&
                y1 <= y && y <= y1 + v.getHeight();

        if (result)
            ev.offsetLocation(-x1, -y1);

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * TopFrameLayout calls this before the input method sees a key; false lets the event continue
     * normally.
     */
    @Override
    public boolean earlyDispatchKeyEvent(KeyEvent e) {
        return false;
    }
}
