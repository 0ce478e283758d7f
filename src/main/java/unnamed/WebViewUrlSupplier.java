/*
 * Kotlin Function0 that reads from the web tab fragment owning the stored web view client. Mode 0
 * returns the configured URL as a string, and other modes return the fragment's WebView.
 */
package unnamed;

import com.norvenia.photolab.fragments.web_tab_fragment.WebTabFragment;

import kotlin.jvm.functions.Function0;

public final class WebViewUrlSupplier implements Function0 {
    public final int mode;
    public final WebTabFragment.WebTabWebViewClient client;

    public WebViewUrlSupplier(WebTabFragment.WebTabWebViewClient webTabWebViewClient, int mode) {
        this.mode = mode;
        this.client = webTabWebViewClient;
    }

    @Override
    public final Object invoke() {
        WebTabFragment.WebTabWebViewClient webTabWebViewClient = this.client;
        switch (this.mode) {
            case 0:
                // String.valueOf turns a null url into the text "null" rather than returning null.
                return String.valueOf(webTabWebViewClient.outerFragment.viewModel.config.url);
            case 1:
                return webTabWebViewClient.outerFragment.webView;
            default:
                return webTabWebViewClient.outerFragment.webView;
        }
    }
}
