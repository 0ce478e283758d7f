/*
 * Defers one of two actions on the web banner activity: kind 0 reloads the banner content, and any
 * other kind closes the banner.
 */
package unnamed;

import com.norvenia.photolab.activities.web_banner.WebBannerActivity;
import com.norvenia.photolab.activities.web_banner.WebBannerActivityViewModel;
import com.norvenia.photolab.utils.web.ErrorViewController;

// The argument is the containing activity.
public final class WebBannerRunnable implements Runnable {
  public final int kind;
  public final WebBannerActivity activity;

  public WebBannerRunnable(WebBannerActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void run() {
    WebBannerActivity activity = this.activity;
    switch (this.kind) {
      case 0:
        ErrorViewController errorController = activity.errorController;
        // The error controller may be null; hide is then skipped.
        if (errorController != null) {
          errorController.hide();
        }
        WebBannerActivityViewModel viewModel = activity.viewModel;
        // The placement content is cleared before loadContent is asked to load again.
        viewModel.placementContent.setValue(null);
        viewModel.loadContent();
        return;
      default:
        activity.closeBanner();
    }
  }
}
