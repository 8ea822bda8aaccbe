/*
 * Applies a shared WebView setup: JavaScript on, network loads allowed, wide viewport with
 * overview scaling, overlay scrollbars and a white background. It also turns on multiple-window
 * support and installs a chrome client whose onCreateWindow hands back an offscreen WebView. As a
 * result, a page that opens a new window has that window's URL sent to an external app.
 */
package com.lanvolix.snow.util;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewConfigurer {

    public static void configureWebView(WebView webView) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBlockNetworkLoads(false);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setScrollbarFadingEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		webView.setBackgroundColor(Color.WHITE);
		
		// Without multiple-window support onCreateWindow is not called, and such links load in
		// this same view.
		webView.getSettings().setSupportMultipleWindows(true);
		webView.setWebChromeClient(new WebChromeClient() {
	        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
	        	WebView newWebView = new WebView(view.getContext());
	        	// The new window is never laid out, so the page it opens goes to the browser, as
	        	// links in the page itself do.
	        	newWebView.setWebViewClient(new WebViewClient() {
	        		public boolean shouldOverrideUrlLoading(WebView window, String url) {
	        			window.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	        			return true;
	        		}
	        	});
	            // The transport in resultMsg.obj carries the new view back to the opener; sending
	            // the message completes the request, and returning true tells WebView that a
	            // window was created.
	            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
	            transport.setWebView(newWebView);
	            resultMsg.sendToTarget();
	            return true;
	        }
	    });
	}
}
