/*
 * Shows a web page whose URL and title come from the fragment's arguments, in a WebView built in
 * code and added to a FrameLayout. When both a Firebase screen class and screen name are passed,
 * it logs the screen. For the promo-detail and online-delivery-detail names, it also sends a
 * Pushwoosh event and a Firebase event carrying the passed id and title. Links tapped inside the
 * page are handed to Engine.openWebPageExt instead of loading in place. onDestroyView detaches and
 * destroys the WebView.
 */
package com.app.day.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.app.day.Activity.ActivityMain;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pushwoosh.tags.TagsBundle;

public class Fragment_WebUrl extends Fragment {
    WebView MyWebView;
    /**
     * The client is created with the fragment and installed on each new WebView.
     */
    SimpleWebViewClient swc = new SimpleWebViewClient();
    View view;
    FrameLayout web;
    private FirebaseAnalytics mFirebaseAnalytics;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=Engine.getLayoutInflater().inflate(R.layout.layout_web,container,false);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance((ActivityMain)getActivity());
        // The fragment must be created with an arguments Bundle. Missing keys fall back to empty
        // strings, or 0 for the id.
        String UrlWeb = getArguments().getString("UrlWeb", "");
        String titolo = getArguments().getString("title", "");
        ((ActivityMain)getActivity()).ShowActionBarWithText(titolo);
        // firebase
        String class_f = getArguments().getString("firebaseScreenClass", "");
        String name_f = getArguments().getString("firebaseScreenName", "");

        int id_f = getArguments().getInt("idDettaglio", 0);

        // Analytics run only when both strings are non-empty. Names other than the two detail
        // screens get just the screen log.
        if (!class_f.equals("") && !name_f.equals("")) {
            ((ActivityMain)getActivity()).StartFirebaseLog(class_f,name_f);

            if(name_f.equals(Environment.Fire_SName_Dettaglio_Promo)){
                // The same id and title are sent under different key names to Firebase (promo_id,
                // promo_descr) and Pushwoosh (id_promo, descr_promo).
                Bundle b = new Bundle(); b.putInt("promo_id",id_f);b.putString("promo_descr",titolo);

                TagsBundle tagsBundle = new TagsBundle.Builder().putInt("id_promo", id_f).putString("descr_promo",titolo).build();
                Engine.PW_setEvent(Environment.Show_Promo,tagsBundle);
                mFirebaseAnalytics.logEvent(Environment.Fire_Event_Show_Promo, b);
            }
            else if (name_f.equals(Environment.Fire_SName_Dettaglio_Delivery_Online)){
                Bundle b = new Bundle(); b.putInt("partner_id",id_f);b.putString("partner_descr",titolo);

                TagsBundle tagsBundle = new TagsBundle.Builder().putInt("id_partner", id_f).putString("descr_partner",titolo).build();
                Engine.PW_setEvent(Environment.Show_PartnerOnline,tagsBundle);
                mFirebaseAnalytics.logEvent(Environment.Fire_Event_Show_PartnerOnline, b);

            }

        }
        web=view.findViewById(R.id.webview);
        // The WebView is built with the activity context and added by hand, which is why
        // onDestroyView has to remove and destroy it itself.
        MyWebView = new WebView(getActivity());
        web.addView(MyWebView);
        MyWebView.getSettings().setJavaScriptEnabled(true);
        MyWebView.getSettings().setAllowContentAccess(true);
        MyWebView.getSettings().setDatabaseEnabled(true);
        MyWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        MyWebView.getSettings().setDomStorageEnabled(true);
        MyWebView.getSettings().setDatabaseEnabled(true);

        //per html fixe
        MyWebView.getSettings().setMinimumFontSize(1);
        MyWebView.getSettings().setMinimumLogicalFontSize(1);
        MyWebView.getSettings().setJavaScriptEnabled(true);
        MyWebView.setWebViewClient(swc);
        // Wide viewport together with overview mode lays the page out at its own viewport width
        // and zooms out to fit the screen.
        MyWebView.getSettings().setLoadWithOverviewMode(true);
        MyWebView.getSettings().setUseWideViewPort(true);
        // Loading through loadUrl does not pass through shouldOverrideUrlLoading, so the first
        // page opens inside the WebView.
        MyWebView.loadUrl(UrlWeb);



        return view;
    }

    @Override
    public void onDestroyView() {
        // The WebView is removed from its container before destroy(), and the field is nulled so a
        // later call skips this block.
        if (MyWebView != null) {
            if (web != null) {
                web.removeView(MyWebView);
            }
            MyWebView.destroy();
            MyWebView = null;
        }
        super.onDestroyView();
    }

    // i link cliccati vengono aperti all'esterno
    private class SimpleWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the host handled the URL, so the current page stays
            // and the link opens outside.
            Engine.openWebPageExt(url);
            return true;
        }
    }
}
