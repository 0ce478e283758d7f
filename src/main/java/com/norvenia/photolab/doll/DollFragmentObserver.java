/*
 * Observer shared by two fragments and switched on kind: kind 0 renders a doll layout result in a
 * DollLayoutViewFragment, and any other kind forwards a StatedData to
 * ShareDrawTransitionFragment.onStateChanged with the context cast to its activity. For kind 0 the
 * previous video player is torn down first. An OK result is then shown as video or as an image,
 * while PROCESS or ERROR hide both views.
 */
package com.norvenia.photolab.doll;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import androidx.lifecycle.Observer;

import com.norvenia.photolab.draw.ShareDrawTransitionActivity;
import com.norvenia.photolab.draw.ShareDrawTransitionFragment;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.livedata.StatedData;
import com.norvenia.photolab.utils.video.VideoPlayerManager;
import com.norvenia.stickers.utils.FileExtension;

public final class DollFragmentObserver implements Observer<Object> {

    public final int kind;
    public final ToolbarFragment fragment;
    /**
     * Used to build the video player for kind 0; for every other kind it must be a
     * ShareDrawTransitionActivity, or the cast fails.
     */
    public final Context context;

    public DollFragmentObserver(ToolbarFragment fragment, Context context, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public final void onChanged(Object o) {

        switch (this.kind) {
            case 0: {
                DollLayoutViewFragment layoutViewFragment = (DollLayoutViewFragment)this.fragment;
                Context context = this.context;
                DollResourcesState resources = (DollResourcesState) o;
                // Releasing the old player before anything else means a new value, even null,
                // never leaves a player running for an earlier result.
                if (layoutViewFragment.videoPlayerManager != null) {
                    layoutViewFragment.videoPlayerManager.destroy();
                    layoutViewFragment.videoPlayerManager = null;
                }
                if (resources != null) {
                    switch (resources.status) {
                        case OK:
                            DollLayoutResources dollLayoutResources = (DollLayoutResources)resources.data;
                            ProcessingResultEvent event = dollLayoutResources.event;
                            // The cache signature from the result event is kept on the fragment.
                            layoutViewFragment.cacheSignature = event.cacheSignature;
                            Uri uri = event.uri;
                            // The uri's extension decides the view: an mp4 result hides the
                            // collage view and plays in the player view, and anything else loads
                            // into the collage view and hides the player.
                            if (FileExtension.isMp4(FileExtension.getExtension(uri))) {
                                layoutViewFragment.collageView.setVisibility(View.GONE);
                                layoutViewFragment.playerView.setVisibility(View.VISIBLE);
                                // The player is tied to the fragment's lifecycle and stored on the
                                // fragment so the next value can destroy it.
                                layoutViewFragment.videoPlayerManager = new VideoPlayerManager(layoutViewFragment.getLifecycle(), context, layoutViewFragment.playerView, uri, 1.0f, null);
                            } else {
                                layoutViewFragment.collageView.setImageUri(uri);
                                layoutViewFragment.collageView.setVisibility(View.VISIBLE);
                                layoutViewFragment.playerView.setVisibility(View.GONE);
                            }
                            break;
                        case PROCESS:
                        case ERROR:
                            layoutViewFragment.collageView.setVisibility(View.GONE);
                            layoutViewFragment.playerView.setVisibility(View.GONE);
                            break;
                    }
                }
                break;
            }
            default:
                ShareDrawTransitionFragment.onStateChanged(
                        (ShareDrawTransitionFragment)this.fragment,
                        (ShareDrawTransitionActivity)this.context,
                        (StatedData)o
                );
                break;
        }

    }
}
