package account.dialogs;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.auth2.AuthFailure;

/**
 * Follows a web sign-in until the page goes to returnUrl: its "code" (with the "user" the provider
 * adds on a first sign-in) goes to onSuccess; an "error" there, or a page that cannot be loaded,
 * to onFailure.
 */
class AuthWebViewClient extends WebViewClient {
    private final WebAuthDialog.AuthCallback callback;
    private final String returnUrl;

    AuthWebViewClient(WebAuthDialog.AuthCallback callback, String returnUrl) {
        this.callback = callback;
        this.returnUrl = returnUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!url.toString().startsWith(returnUrl)) {
            return false;
        }
        if (url.getQueryParameter("error") != null) {
            callback.onFailure(new AuthFailure(true));
        } else {
            callback.onSuccess(url.getQueryParameter("code"), url.getQueryParameter("user"));
        }
        return true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            callback.onFailure(new Exception(String.valueOf(error.getDescription())));
        }
    }
}
