/*
 * Shows a web print dialog page in a WebView and hands it the document named by the launching
 * intent through a JavaScript bridge. When the dialog page finishes loading, injected script
 * builds the print document from the bridge's type, title, Base64 content and encoding. It also
 * forwards the page's posted messages to the bridge, which closes the activity on a close message.
 * Links to the QR scanner host start a scan intent instead, and the scanned URL comes back through
 * onActivityResult.
 */
package com.evvonix.scanwritr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import app.res.IdRes;
import app.res.LayoutRes;

public class PrintDialogActivity extends Activity {
    public WebView webView;
    /**
     * Kept from onCreate, because the bridge methods read it whenever the page calls them.
     */
    public Intent launchIntent;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 65743 is the code used for the scanner launch below. Only https URLs from the scan on
        // the dialog page's host are loaded.
        if (requestCode == 65743 && resultCode == RESULT_OK) {
            String scanUrl = intent.getStringExtra("SCAN_RESULT");
            if (URLUtil.isHttpsUrl(scanUrl) && "www.google.com".equals(Uri.parse(scanUrl).getHost())) {
                this.webView.loadUrl(scanUrl);
            }
        }

    }

    @Override
    @JavascriptInterface
    @SuppressLint({"JavascriptInterface"})
    public void onCreate(Bundle savedInstanceState) {
        // JavaScript is turned on before the first load so the injected calls can run. The bridge
        // is added under the name the injected script uses, window.AndroidPrintDialog.
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutRes.print_dialog);
        this.webView = (WebView)this.findViewById(IdRes.webview);
        this.launchIntent = this.getIntent();
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        this.webView.setWebViewClient(new PrintWebViewClient());
        this.webView.addJavascriptInterface(new PrintDialogBridge(), "AndroidPrintDialog");
        this.webView.loadUrl("https://www.google.com/cloudprint/dialog.html");
    }

    public final class PrintWebViewClient extends WebViewClient {
        public PrintWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            if ("https://www.google.com/cloudprint/dialog.html".equals(url)) {
                webView.loadUrl("javascript:printDialog.setPrintDocument(printDialog.createPrintDocument(window.AndroidPrintDialog.getType(),window.AndroidPrintDialog.getTitle(),window.AndroidPrintDialog.getContent(),window.AndroidPrintDialog.getEncoding()))");
                webView.loadUrl("javascript:window.addEventListener('message',function(evt){window.AndroidPrintDialog.onPostMessage(evt.data)}, false)");
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (url.startsWith("http://zxing.appspot.com")) {
                Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN");
                scanIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");

                try {
                    PrintDialogActivity.this.startActivityForResult(scanIntent, 65743);
                } catch (ActivityNotFoundException e) {
                    webView.loadUrl(url);
                }
            } else {
                webView.loadUrl(url);
            }

            return true;
        }
    }

    /**
     * What the dialog page reads of the document to print: the launching intent's type, its
     * "title" extra and the content of its data URI, sent Base64-encoded. The page posts
     * "cp-dialog-on-close" when it is closed.
     */
    public final class PrintDialogBridge {
        @JavascriptInterface
        public String getType() {
            return launchIntent.getType();
        }

        @JavascriptInterface
        public String getTitle() {
            return launchIntent.getStringExtra("title");
        }

        @JavascriptInterface
        public String getContent() {
            // Reads the whole stream into memory in 4096-byte chunks, then Base64-encodes it.
            // Example: a 10000-byte file takes reads of 4096, 4096 and 1808 bytes before read
            // returns -1. Any failure, including a missing data URI, is logged and gives an empty
            // string.
            try {
                InputStream in = getContentResolver().openInputStream(launchIntent.getData());
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count);
                    }
                    return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.e("PrintDialogActivity", "getContent", e);
            }
            return "";
        }

        @JavascriptInterface
        public String getEncoding() {
            // Tells the page that getContent's string is Base64, matching the encoding used there.
            return "base64";
        }

        @JavascriptInterface
        public void onPostMessage(String message) {
            if (message != null && message.startsWith("cp-dialog-on-close")) {
                finish();
            }
        }
    }
}
