/*
 * Shows the terms and privacy policy by loading a fixed web page into a WebView as soon as the
 * view is initialised. The toolbar back image returns to the previous screen.
 */
package com.app.sesh.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;

import com.app.sesh.R;
import com.app.sesh.utils.CommonUtil;

public class TermsAndPrivacyPolicyFragment extends BaseFragment {

    Context activityContext;
    WebView webView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.fragment_terms_and_privacy_policy);
    }

    @Override
    protected void initView(View view) {
        initToolBar();
        webView=(WebView)view.findViewById(R.id.webview);
        imgBack.setImageResource(R.drawable.back_icon);
        // The title is shrunk to 16 so the longer heading fits in the toolbar.
        textMainTitle.setTextSize(16);
        textMainTitle.setText("Terms and Privacy Policy");
        CommonUtil.getSharedPref(getActivity());
        openURL();


    }


    /**
     * Loads with the WebView's default settings, so the page needs network access and appears only
     * after it downloads.
     */
    private void openURL() {
        webView.loadUrl("https://github.com/example-dev/sesh-privacy/wiki/Sesh-Terms-and-Privacy-Policy");
    }

    @Override
    public void onClick(View view) {
        // Each click first fades the tapped view from full to 0.8 alpha as touch feedback, then
        // dispatches on its id.
        final AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.8F);
        view.startAnimation(buttonClick);
        switch (view.getId()) {
            case R.id.imgback:
                getActivity().onBackPressed();
                break;
        }
    }

    /**
     * Left empty because this screen has no controls to wire beyond the back click.
     */
    @Override
    protected void bindControls() {

    }
}
