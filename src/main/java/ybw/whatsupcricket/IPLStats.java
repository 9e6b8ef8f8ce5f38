/*
 * Shows a stats web page in a WebView with JavaScript enabled, keeps link navigation inside that
 * view, and hides the progress bar once a page finishes loading.
 */
package ybw.whatsupcricket;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

public class IPLStats extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_i_p_l_stats);

        webView = findViewById(R.id.ipl_stats_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        progressBar = findViewById(R.id.ipl_stats_progress_bar);

        // Without this client, tapped links could open outside the app.
        webView.setWebViewClient(new WebViewClient());

        webView.loadUrl("https://www.iplt20.com/stats/2019");
    }

    public class WebViewClient extends android.webkit.WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            // Returning true after loading in the same view tells the WebView the navigation was
            // handled here.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Nothing shows the bar again when a later page starts.
            progressBar.setVisibility(View.GONE);
        }
    }
}
