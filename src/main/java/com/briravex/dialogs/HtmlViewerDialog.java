/*
 * Shows a web page inside an alert dialog. The public constructor first applies the
 * version-dependent theme, then inflates a layout holding a WebView, starts loading the URL and
 * installs that view. The back key steps back through the WebView history and closes the dialog
 * only when there is no earlier page.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.briravex.notificationsmanager2.R;

public class HtmlViewerDialog extends AlertDialog {
	private WebView iWebView;
	
	@SuppressWarnings("deprecation")
	private HtmlViewerDialog(Context context) {
		// Below Lollipop the Holo light dialog theme is used and the window background is made
		// transparent; newer systems use the app's dialog theme.
		super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? 
						android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    
    public HtmlViewerDialog(Context context, String url) {
    	this(context);
    	init(url);
    }
    
    @SuppressLint("InflateParams")
	private void init(String url) {
    	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View view = inflater.inflate(R.layout.html_viewer, null, false);
    	
		iWebView = (WebView) view.findViewById(R.id.web_view);
		iWebView.loadUrl(url);
		setView(view);
    }
    
	@Override
	public void onBackPressed() {
		// iWebView is assigned in init, which the only public constructor runs, so it is set by
		// the time a back press arrives.
		if (iWebView.canGoBack()) iWebView.goBack();
		else super.onBackPressed();
	}
}
