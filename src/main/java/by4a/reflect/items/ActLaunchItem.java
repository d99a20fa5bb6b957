/*
 * Launch row for an activity: it holds a public intent, shows a summary of its action, categories,
 * type and data, and on click starts the activity explicitly with a copy of that intent.
 */
package by4a.reflect.items;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.widget.Toast;

import java.util.Set;

public class ActLaunchItem extends AbstractItem {
    
    public final Intent intent = new Intent();
    
    private ActivityInfo info;
    
    public ActLaunchItem(ActItem item) {
        super(item.owner);
        this.info = item.info;
        updateDisplay();
    }
    
    /**
     * Call after changing intent. An action VIEW with category DEFAULT gives "Launch activity! (w/
     * VIEW [DEFAULT])". Each category is followed by a space, and the last space is overwritten
     * with the closing bracket.
     */
    public void updateDisplay() {
        final String action = intent.getAction();
        final Set<String> c = intent.getCategories();
        final String t = intent.getType();
        final Uri d = intent.getData();
        if (action == null && t == null && d == null && (c == null || c.size() == 0)) {
            display = "Launch activity!";
            return;
        }
        final StringBuilder b = new StringBuilder("Launch activity! (w/ ");
        if (action != null) {
            b.append(action);
        }
        if (c != null) {
            if (c.size() > 0) {
                if (action != null) b.append(' ');
                b.append('[');
                for (final String x : c) {
                    b.append(x);
                    b.append(' ');
                }
                b.setCharAt(b.length()-1, ']');
            }
        }
        if (t != null) {
            b.append(' ');
            b.append(t);
        }
        if (d != null) {
            b.append(' ');
            b.append(d.toString());
        }
        b.append(')');
        display = b;
    }
    
    @Override
    public void onClick() {
        try {
            // A copy with an explicit component is started, so the shared intent stays unchanged
            // and only this activity can receive it.
            owner.startActivity(new Intent(intent).setComponent(new ComponentName(info.packageName, info.name)));
        } catch (final Throwable x) {
            x.printStackTrace();
            Toast.makeText(owner, "Error launching activity", Toast.LENGTH_SHORT).show();
        }
    }
    
}
