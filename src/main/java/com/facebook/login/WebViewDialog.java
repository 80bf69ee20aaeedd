/*
 * Full-screen translucent dialog that loads a URL in a JavaScript-enabled WebView, with a close
 * image layered on top. Back and the close button both call the AuthListener's onCancel and then
 * dismiss. Page events go to a DialogWebViewClient that receives this dialog and can reach its
 * package-private fields. The web view and close button start invisible, and a progress dialog is
 * prepared but never shown in this class.
 */
package com.facebook.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solsatra.android.GloftRF14.R;

public final class WebViewDialog extends Dialog
{
    ProgressDialog progressDialog;
    /**
     * A single MATCH_PARENT layout params object, shared by the web view of every instance.
     */
    private static FrameLayout.LayoutParams FILL;
    AuthListener callback;
    FrameLayout contentFrame;
    ImageView closeButton;
    private String url;
    WebView webView;

    static
    {
        FILL = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    public WebViewDialog(Context context, String url, AuthListener callback)
    {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.url = url;
        this.callback = callback;
    }

    public final void onBackPressed()
    {
        callback.onCancel();
        dismiss();
    }

    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Loading...");
        // Must be requested before addContentView below, because Android rejects window features
        // once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentFrame = new FrameLayout(getContext());
        closeButton = new ImageView(getContext());
        closeButton.setOnClickListener(new CloseClickListener(this));
        Drawable crossDrawable = getContext().getResources().getDrawable(R.drawable.facebook_close);
        closeButton.setImageDrawable(crossDrawable);
        closeButton.setVisibility(View.INVISIBLE);
        LinearLayout webViewContainer = new LinearLayout(getContext());
        
        webView = new WebView(getContext());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new DialogWebViewClient(this));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setFocusable(true);
        // Loading starts before the view is attached; page callbacks arrive through the client set
        // above.
        webView.loadUrl(url);
        webView.setLayoutParams(FILL);
        webView.setVisibility(View.INVISIBLE);
        
        webViewContainer.addView(webView);
        contentFrame.addView(webViewContainer);
        // Added after the container so it draws above the web view, at its natural size in the
        // frame's top-left corner.
        contentFrame.addView(closeButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addContentView(contentFrame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

}
