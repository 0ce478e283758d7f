/*
 * Resolves a chosen image into a crop-and-rotate model as a deferred Kotlin function. It first
 * checks that uriString yields a URI naming an existing regular file, and returns null otherwise.
 * It then registers localUri in the RecentImageSource workspace under sourceTag. The model pairs
 * the local URI and its size with the URI from uriString and, when remoteUrl is not empty, with a
 * remote URI and its size. invoke returns the model paired with remoteUrl.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.RemoteImageUri;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;

import kotlin.jvm.functions.Function0;

public final class ImageUriResolver implements Function0 {

    public final PhotoChooserPagerFragment fragment;

    public final String uriString;
    public final String sourceTag;
    public final String remoteUrl;
    public final String name;
    public final String localUri;
    public final Size size;
    public final Size remoteSize;

    public ImageUriResolver(final PhotoChooserPagerFragment fragment, final String uriString, final String localUri, final String sourceTag, final Size size, final String remoteUrl, final Size remoteSize, final String name) {
        this.fragment = fragment;
        this.uriString = uriString;
        this.localUri = localUri;
        this.sourceTag = sourceTag;
        this.size = size;
        this.remoteUrl = remoteUrl;
        this.remoteSize = remoteSize;
        this.name = name;
    }

    @Override
    public final Object invoke() {
        // Throws NullPointerException here if the fragment is null, before any other work is done.
        this.fragment.getClass();
        final Uri uriOrNull = Utils.parseUriOrNull(this.uriString);
        // A URI that UtilsCommon.isEmpty treats as empty ends the call with null, and nothing is
        // recorded.
        if (UtilsCommon.isEmpty(uriOrNull)) {
            return null;
        }
        // Directories and missing paths also return null, so the workspace is updated only for
        // files that exist.
        if (!new File(uriOrNull.getPath()).isFile()) {
            return null;
        }
        final Uri parse = Uri.parse(this.localUri);
        final RecentImageSource instance = RecentImageSource.getInstance(this.fragment.getContext());
        instance.addWorkspace(parse, this.sourceTag);
        final SizedImageUri sizedImageUri = new SizedImageUri(Uri.parse(this.localUri), this.size);
        final Uri uri = Utils.parseUriOrNull(this.uriString);
        RemoteImageUri remoteImageUri = null;
        // A null or empty remoteUrl leaves the remote part null; the returned pair still carries
        // remoteUrl as given.
        if (!TextUtils.isEmpty((CharSequence)this.remoteUrl)) {
            remoteImageUri = new RemoteImageUri(Uri.parse(this.remoteUrl), this.remoteSize, null);
        }
        final CropNRotateModel model = new CropNRotateModel(new ImageUriPair(sizedImageUri, uri, remoteImageUri, this.name));
        return new Pair<>(model, this.remoteUrl);
    }
}
