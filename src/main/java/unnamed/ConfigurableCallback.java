/*
 * Holds a photo-chooser fragment, a name, an ImageView and an index until a background result
 * arrives. It then hands all of them, plus the result, to the fragment's static
 * onRecentPhotoPicked.
 */
package unnamed;

import android.widget.ImageView;

import androidx.core.util.Pair;

import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.utils.KtUtils;

public final class ConfigurableCallback implements KtUtils.OnPostExecute {
    public final Object target;
    public final int index;
    public final Object name;
    public final Object view;
    public final int kind;

    public ConfigurableCallback(PhotoChooserPagerFragment fragment, String name, ImageView imageView, int index) {
        this.kind = 2;
        this.target = fragment;
        this.index = index;
        this.name = name;
        this.view = imageView;
    }

    @Override
    public void onResult(Object value) {
        // The result must be a Pair, or the cast throws ClassCastException.
        PhotoChooserPagerFragment.onRecentPhotoPicked((PhotoChooserPagerFragment) this.target, (String) this.name, (ImageView) this.view, this.index, (Pair) value);
    }
}
