/*
 * Shows one URL in a WebView, with the title bar text taken from the intent. Callers build the
 * intent with createIntent and can mark it with the three setters before starting it. onCreate
 * reads every extra once. no_share leaves the share button unset, group_number is appended as a
 * groupNumber query parameter, and from_app makes the back key walk the WebView history first. The
 * share button sends the page's current URL, which may differ from the starting one, through a
 * system chooser.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.utils.DialogUtils;

/**
 * 网页：群组的应用（from_app，返回键先回到上一页）带上群组号；可分享网址，no_share 时不可
 */
public class ViewWebPage extends MGBaseFragmentActivity implements View.OnClickListener {

    /**
     * Assigned in onCreate; onBackPressed and onClick both read it, so they depend on onCreate
     * having run.
     */
    private WebView webView;

    public static Intent createIntent(Context context, String title, String url) {
        return new Intent(context, ViewWebPage.class).putExtra("title", title).putExtra("url", url);
    }

    public static void setFromApp(Intent intent) {
        intent.putExtra("from_app", true);
    }

    public static void setNoShare(Intent intent) {
        intent.putExtra("no_share", true);
    }

    public static void setGroupNumber(Intent intent, String groupNumber) {
        intent.putExtra("group_number", groupNumber);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_web_page);
        View root = findViewById(R.id.window);
        ((TextView) findViewById(R.id.title_text)).setText(getIntent().getStringExtra("title"));
        DialogUtils.setupBackButton(root, this);
        // The share button is set up only when no_share is absent or false; otherwise it keeps its
        // layout visibility and gets no listener.
        if (!getIntent().getBooleanExtra("no_share", false)) {
            TextView share = (TextView) findViewById(R.id.title_right_img_btn);
            share.setText(R.string.share);
            share.setVisibility(View.VISIBLE);
            share.setOnClickListener(this);
        }
        webView = (WebView) findViewById(R.id.web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        String groupNumber = getIntent().getStringExtra("group_number");
        if (groupNumber != null) {
            url = Uri.parse(url).buildUpon().appendQueryParameter("groupNumber", groupNumber).build().toString();
        }
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Without from_app, the back key closes the page even when the WebView has history.
        if (getIntent().getBooleanExtra("from_app", false) && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_right_img_btn) {
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, webView.getUrl()), getString(R.string.share)));
        } else {
            // Any other view routed here behaves like the back key, including the history step
            // when from_app is set.
            onBackPressed();
        }
    }
}
