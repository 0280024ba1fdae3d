package incredible.apps.snipnshare;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the web page of the "page" extra under the "title" extra.
 */
public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title and page both come from the starting intent; the rating prompt's feedback path
        // passes them.
        setTitle(getIntent().getStringExtra("title"));

        // Built in code with no layout; the web view is the whole content.
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("page"));
    }
}
