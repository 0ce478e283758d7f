/*
 * Builds one of two results as a deferred Kotlin function, depending on which constructor created
 * the instance. The URI-list constructor sets mode 0. In that mode, invoke records each image URI
 * as recent or in the workspace, turns each into a crop-and-rotate model, and returns the models
 * together with the pairs that had no sized copy. The Banner constructor sets mode 1, and invoke
 * then delegates to Banner.loadFiles. The fields are typed Object so both modes can share them,
 * and each mode casts them back to the types its constructor stored.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import androidx.core.util.Pair;

import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;

public final class CropModelBuilder implements Function0 {

    /**
     * 0 for the URI-list constructor and 1 for the Banner constructor; any value other than 0
     * takes the Banner path.
     */
    public final int mode;

    public final Context context;
    public final Object list;
    public final Object source;
    public final Object target;

    public CropModelBuilder(final Context context, final List<Uri> list, final String source, final String target) {
        this.mode = 0;
        this.context = context;
        this.list = list;
        this.source = source;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            default:
                // In mode 1, list holds the Banner, and source and target hold the two Files.
                return Banner.loadFiles((Banner) this.list, (File) this.source, (File) this.target, this.context);
            case 0:
                final List<Uri> list = (List<Uri>) this.list;
                final String sourceName = (String) this.source;
                final String target = (String) this.target;
                final RecentImageSource instance = RecentImageSource.getInstance(this.context);
                final ArrayList<CropNRotateModel> list2 = new ArrayList<CropNRotateModel>(list.size());
                final ArrayList<ImageUriPair> list3 = new ArrayList<ImageUriPair>(list.size());
                for (final Uri next : list) {
                    // Empty URIs are skipped and produce neither a model nor a pair.
                    if (UtilsCommon.isEmpty(next)) {
                        continue;
                    }
                    // addWorkspace runs only when insertRecent returns false.
                    if (!instance.insertRecent(next, sourceName, target)) {
                        instance.addWorkspace(next, sourceName);
                    }
                    ImageUriPair imageUriPair2;
                    final ImageUriPair imageUriPair = imageUriPair2 = null;
                    final SizedImageUri sizedImage = instance.getSizedImage(next);
                    // A null sized image, or one with an empty URI, leaves imageUriPair2 null, so
                    // the plain pair below is used.
                    if (sizedImage == null) {
                        imageUriPair2 = imageUriPair;
                    }
                    else {
                        imageUriPair2 = imageUriPair;
                        if (!UtilsCommon.isEmpty(sizedImage.getUri())) {
                            imageUriPair2 = new ImageUriPair(next, sizedImage.getUri(), null, target);
                        }
                    }
                    ImageUriPair pair;
                    // Only pairs built without a sized URI go into list3, while every kept URI
                    // gets a model in list2. Example: inputs A (with a sized copy), B (without)
                    // and an empty URI give two models and a list3 holding only B's pair.
                    if (imageUriPair2 == null) {
                        pair = new ImageUriPair(next, null, null, target);
                        list3.add(pair);
                    }
                    else {
                        pair = imageUriPair2;
                    }
                    list2.add(new CropNRotateModel(pair));
                }
                // The first element holds all models; the second holds the pairs that lacked a
                // sized copy.
                return new Pair((Object)list2, (Object)list3);
        }
    }

    public CropModelBuilder(final Banner banner, final File source, final File target, final Context context) {
        this.mode = 1;
        this.list = banner;
        this.source = source;
        this.target = target;
        this.context = context;
    }
}
