/*
 * Shows a full-screen dialog whose WebView loads an authorization URL and reports the outcome
 * through AuthCallback. The constructor swaps the caller's callback for a wrapper and routes any
 * dismissal to a cancellation failure. onCreate configures the WebView with JavaScript enabled. It
 * then hands the wrapper and the return URL to AuthWebViewClient and shows a progress layout until
 * loading completes.
 */
package account.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fenlerel.connect.client.R;
import com.fenlerel.office.ui.ToolbarDialog;

import app.auth2.AuthFailure;
import app.logs.LogSink;
import app.util.Assert;
import app.util.ViewUtils;

public class WebAuthDialog extends ToolbarDialog {
    private String returnUrl;
    private AuthCallback callback;
    private String url;

    public WebAuthDialog(Context context, String url, String returnUrl, AuthCallback callback) {
        super(context);

        this.url = url;
        this.returnUrl = returnUrl;
        this.callback = callback;

        // The field now holds a wrapper whose bodies call the constructor parameter. Each body
        // checks the field first and clears it after forwarding, so the caller hears at most one
        // result and any later call returns at once.
        this.callback = new AuthCallback() {
            @Override
            public void onSuccess(String code, String state) {
                if (WebAuthDialog.this.callback == null)
                    return;
                dismiss();
                callback.onSuccess(code, state);
                WebAuthDialog.this.callback = null;
            }

            @Override
            public void onFailure(Exception ex) {
                if (WebAuthDialog.this.callback == null)
                    return;
                dismiss();
                callback.onFailure(ex);
                WebAuthDialog.this.callback = null;
            }
        };

        // Back, an outside touch or any other dismissal reaches notifyCancelled, which reports
        // AuthFailure(false) only while no result has been reported yet.
        setOnDismissListener((DialogInterface di) -> notifyCancelled(di));
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        View actionBar = findViewById(com.fenlerel.connect.client.R.id.actionbar);
        if (actionBar != null)
            actionBar.setVisibility(View.GONE);
        setContentView(R.layout.connect_web_dialog);
        setContentSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void notifyCancelled(DialogInterface dialog) {
        // Here callback is the wrapper, which dismisses, forwards the failure and clears the field
        // itself.
        if (callback != null)
            callback.onFailure(new AuthFailure(false));
        callback = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = (WebView) findViewById(com.fenlerel.connect.client.R.id.web);
        View progressView = findViewById(R.id.progress_layout);
        // When the layout has no web view, Assert.fail is called and no page is loaded.
        if (webView != null) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setUserAgentString(webSettings.getUserAgentString());
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Because the constructor already replaced the field, AuthWebViewClient receives the
            // once-only wrapper together with the return URL.
            webView.setWebViewClient(new AuthWebViewClient(callback, returnUrl));
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    // Page console output goes to LogSink at INFO level, and returning true marks
                    // each message as handled.
                    LogSink.logger.log(Log.INFO, "AppleWebView", "Log." + cm.messageLevel() + " " + cm.message() + " -- From line "
                            + cm.lineNumber() + " of " + cm.sourceId() );
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // The progress layout stays visible until the reported progress reaches 100.
                    if (newProgress < 100)
                        ViewUtils.showView(progressView);
                    else
                        ViewUtils.hideView(progressView);
                }
            });
            webView.loadUrl(url);
        } else
            Assert.fail();
    }

    /**
     * onFailure also carries cancellation, which arrives as AuthFailure(false) from
     * notifyCancelled.
     */
    public interface AuthCallback {
        void onSuccess(String code, String state);
        void onFailure(Exception ex);
    }
}
