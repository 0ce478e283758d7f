/*
 * Handles popup menu clicks by passing the clicked item's title, converted to a String, to the
 * stored Kotlin action, but only while the host reports isFragmentAttached() as false.
 */
package unnamed;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;

import kotlin.jvm.functions.Function1;

public final class PopupMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    public final ActivityOrFragment host;
    public final Function1 action;

    public PopupMenuItemListener(ActivityOrFragment host, Function1 action) {
        this.host = host;
        this.action = action;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        // When the host reports attached, the click is consumed and the action is not invoked.
        if (!this.host.isFragmentAttached()) {
            CharSequence title = menuItem.getTitle();
            // Items without a title are skipped, so the action never receives null.
            if (title != null) {
                String str = title.toString();
                this.action.invoke(str);
            }
        }
        // True is returned on every path, so the click is always reported as handled.
        return true;
    }
}
