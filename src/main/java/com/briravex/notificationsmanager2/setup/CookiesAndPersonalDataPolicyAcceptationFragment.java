/*
 * Shows the bundled cookies and personal data policy page in a WebView as one step of the setup
 * wizard. Links open inside the same view. The Back key first walks that view's page history
 * before SetupActivity closes the wizard.
 */
package com.briravex.notificationsmanager2.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briravex.notificationsmanager2.R;

public class CookiesAndPersonalDataPolicyAcceptationFragment extends SetupFragment implements SetupActivity.OnBackPressed {
    private static final String COOKIES_CONSENT_AND_USER_DATA_POLICY_FILE = "file:///android_asset/cookies_policy.html";

    public CookiesAndPersonalDataPolicyAcceptationFragment() {
        super(R.layout.setup_show_cookies_consent_and_user_data_policy);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        ((WebView) result.findViewById(R.id.webview)).setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        ((WebView) result.findViewById(R.id.webview)).loadUrl(COOKIES_CONSENT_AND_USER_DATA_POLICY_FILE);
        return result;
    }

    @Override
    public boolean onBackPressed() {
        // Returning true tells SetupActivity.onBackPressed that the press was used to go back a
        // page. Returning false lets the activity finish.
        WebView item = (WebView) getView().findViewById(R.id.webview);
        if ((item != null) && (item.canGoBack())) {
            item.goBack();
            return true;
        }
        return false;
    }

}
