/*
 * One Function1 serves two callers, chosen by mode. Mode 0 renders a WebTabDataState into a
 * WebTabFragment; any other mode wraps an error message from the web view client in an
 * IllegalStateException and passes it to the view model. Before rendering, a pending-load flag or
 * a saved web view state can consume the incoming state. Otherwise Loading, Success and Error
 * drive the web view, swipe refresh, error view and timeout processor, and a Success is skipped
 * when its hash code matches the one stored on the view model.
 */
package com.norvenia.photolab.fragments.web_tab_fragment;

import android.util.Log;
import android.view.ViewStub;

import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.web.ErrorViewController;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import unnamed.TaskDispatchRunnable2;

public final class WebTabStateObserver implements Function1 {
    /**
     * 0 means target is a WebTabFragment and the argument is a WebTabDataState; any other value
     * means target is a WebTabWebViewClient and the argument is a String.
     */
    public final int mode;
    public final Object target;

    public WebTabStateObserver(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke(Object p1) {
        Object target = this.target;
        switch (this.mode) {
            default: {
                String message = (String) p1;
                final WebTabFragment self = ((WebTabFragment.WebTabWebViewClient)target).outerFragment;
                self.viewModel.onError(new IllegalStateException(message));
                return Unit.INSTANCE;
            }
            case 0: {
                invokeImpl((WebTabDataState)p1, (WebTabFragment)target);
                return Unit.INSTANCE;
            }
        }
    }

    private static void invokeImpl(WebTabDataState p1, WebTabFragment self) {
        // Set by an earlier restore during Loading; the next state delivered is dropped once and
        // the flag is cleared.
        if (self.hasPendingLoad) {
            self.hasPendingLoad = false;
            return;
        } else {
            boolean restored = false;
            // A non-empty saved bundle is restored once and cleared, and the current state is then
            // skipped: Loading also sets hasPendingLoad, and any other state just returns.
            if (self.webViewState != null && self.webViewState.size() > 0 && self.webView != null) {
                self.webView.restoreState(self.webViewState);
                self.webViewState = null;
                restored = true;
                if (p1 instanceof WebTabDataState.Loading) {
                    self.hasPendingLoad = true;
                    return;
                }
            }
            if (restored) {
                return;
            }
        }
        // Loading blanks the page, shows the refresh spinner and stops the timeout until data
        // arrives.
        if (p1 instanceof WebTabDataState.Loading) {
            if (self.webView != null) {
                self.webView.setBackgroundColor(self.bgColor);
                self.webView.loadUrl("about:blank");
                self.webView.setBackgroundColor(self.bgColor);
            }
            if (self.swipeRefresh != null) {
                self.swipeRefresh.setRefreshing(true);
                self.swipeRefresh.setEnabled(true);
            }
            self.timeoutProcessor.clear();
        } else if (p1 instanceof WebTabDataState.Success) {
            // A matching hash means this same Success was already handled, so it is ignored; for
            // example, the same state delivered twice renders only once.
            if (self.viewModel.shownSuccessHash != null
                    && self.viewModel.shownSuccessHash == p1.hashCode()) {
                Log.i(WebTabFragment.TAG, "showPage: ignore Success");
                return;
            }
            self.viewModel.shownSuccessHash = p1.hashCode();
            if (self.webView == null) {
                return;
            }

            if (self.swipeRefresh != null) {
                self.swipeRefresh.setRefreshing(false);
                self.swipeRefresh.setEnabled(false);
            }
            ErrorHandler.hideSnackbars();
            if (self.errorController != null) {
                self.errorController.hide();
            }

            WebTabDataState.Success success = (WebTabDataState.Success) p1;
            self.mClearHistory = true;
            // The timeout is restarted with the data's value before the page is loaded into the
            // web view.
            self.timeoutProcessor.update(success.data.getWebTabTimeout());
            success.data.getWebPageData().loadInto(self.webView);
        } else if (p1 instanceof WebTabDataState.Error) {
            WebTabDataState.Error error = (WebTabDataState.Error) p1;
            if (self.swipeRefresh != null) {
                self.swipeRefresh.setRefreshing(false);
                self.swipeRefresh.setEnabled(false);
            }

            // The message is built once and then used by either the new or the existing error
            // controller.
            final String text = ErrorHandler.getErrorText(self.requireContext(), error.cause, false);

            if (self.webView != null) {
                self.webView.setBackgroundColor(self.bgColor);
                self.webView.loadUrl("about:blank");
                self.webView.setBackgroundColor(self.bgColor);
            }

            // The error view is inflated from its ViewStub on the first Error; a ViewStub can be
            // inflated only once, so later errors reuse errorController.
            if (self.errorController == null) {
                if (self.getView() != null) {
                    ViewStub stub = self.getView().findViewById(com.informe.barbify.R.id.error_container_stub);
                    if (stub != null) {
                        self.errorController = new ErrorViewController(self, stub.inflate());
                        self.errorController.setRetryAction(new TaskDispatchRunnable2(self.viewModel, 2));
                        self.errorController.showError(text);
                    }
                }
            } else {
                self.errorController.showError(text);
            }
            self.timeoutProcessor.clear();
        } else {
            // Any other subclass fails immediately instead of leaving the screen in an unknown
            // state.
            throw new IllegalStateException("Undefined class: " + p1);
        }
    }
}
