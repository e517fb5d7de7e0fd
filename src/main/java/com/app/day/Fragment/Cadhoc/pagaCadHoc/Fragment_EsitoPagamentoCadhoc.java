/*
 * Shows the barcodes returned by a completed cadhoc payment, one per ViewPager page, and lets the
 * user cancel or go back. onCreateView reads the item list and an optional transaction id from the
 * arguments, gives the list to Fragment_ViewPagerPagamento, and wires the page counter, the
 * brightness toggle and back handling. Each exit this class performs first posts a "resetImporto"
 * flag under "requestKey" to the parent fragment manager and then pops the back stack, so the
 * screen below can reset its amount. With a transaction id, cancelling is confirmed and then sent
 * to the delete-barcode API; without one, the dialog only leaves.
 */
package com.app.day.Fragment.Cadhoc.pagaCadHoc;

import android.animation.ArgbEvaluator;
import android.app.AlertDialog;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Beans.itemPagaCadHoc;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;
import com.pushwoosh.tags.TagsBundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_EsitoPagamentoCadhoc extends Fragment {

    /**
     * Pages adapter; it holds the same list object as arrayListItem, so the pager count and the
     * counter text both follow that list.
     */
    Fragment_ViewPagerPagamento adapter;
    Integer[] colors = null;
    ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    ViewPager viewPager;
    TextView txtAnnulla;
    View view;
    /**
     * Brightness toggle state; it starts false, so the first tap turns the light icon on.
     */
    boolean LightUp =false;
    ArrayList<itemPagaCadHoc> arrayListItem;
    TextView txtPageIndicator;
    RelativeLayout Spinner;
    boolean confermaDelete = false;
    /**
     * Server transaction id; an empty string selects the local cancel path, which makes no API
     * call.
     */
    String transaction ="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = Engine.getLayoutInflater().inflate(R.layout.layout_fragment_paga_cadhoc_esito, container, false);
        Spinner = (RelativeLayout) view.findViewById(R.id.spinner);
        ((ActivityMain) getActivity()).ShowActionBarWithText("Paga");
        ((ActivityMain) getActivity()).getmFirebaseAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        ((ActivityMain) getActivity()).getNavigation().setVisibility(View.GONE);

        ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_Paga,Environment.Fire_SName_CH_Barcode);

        arrayListItem = new ArrayList<>();
        // Missing arguments or a value of the wrong type are swallowed here, leaving the list
        // empty; the pager then has no pages and the counter reads "1/0".
        try {
            arrayListItem.addAll((ArrayList<itemPagaCadHoc>) getArguments().getSerializable("array"));
        }catch(Exception e){}


        // The default covers a missing key and the catch covers null arguments; in either case
        // transaction ends up "".
        try {
            transaction = getArguments().getString("transaction", "");
        }catch(Exception e){transaction = ""; }


        txtPageIndicator = (TextView)view.findViewById(R.id.textView110);
        txtAnnulla =(TextView)view.findViewById(R.id.textView133);

        adapter = new Fragment_ViewPagerPagamento(arrayListItem, Engine.getContext(),getActivity());
        viewPager = (ViewPager)view.findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        // Must run after viewPager is found, because it rewrites that view's layout params.
        setDynamicViewPagerHeight();
        // Padding is in raw pixels; the adapter sizes each barcode to the screen width minus 100
        // pixels, which matches these two 50-pixel sides.
        viewPager.setPadding(50, 0, 50, 0);

        // The pager opens at position 0, so the counter starts at 1.
        txtPageIndicator.setText( 1 +"/" +arrayListItem.size());



        // The choice is made at click time, so a transaction cleared by a successful cancel call
        // switches later taps to the local path.
        txtAnnulla.setOnClickListener(v -> {
            if(!transaction.equals("")){
                PopUpConfermaAnnullamento("Si vuole annullare l'operazione?");
            }else{
                PopUpConfermaAnnullamentoBuoni("Si vuole annullare l'operazione?");
            }
        });


        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Positions are zero-based; with 3 items, position 2 shows "3/3".
                txtPageIndicator.setText(position+1 +"/" +arrayListItem.size());

            }



            @Override public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });

        ImageView imgflashLight = (ImageView) view.findViewById(R.id.imageView46);
        imgflashLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addBrithness receives 2 when switching off and 1 when switching on;
                // Fragment_Paga_CadHoc passes 2 when it opens.
                if(LightUp){
                    LightUp = false;
                    ((ActivityMain)getActivity()).addBrithness(2);
                    imgflashLight.setImageDrawable(getActivity().getResources().getDrawable(R.mipmap.ico_light_off));
                }else{
                    LightUp = true;
                    ((ActivityMain)getActivity()).addBrithness(1);
                    imgflashLight.setImageDrawable(getActivity().getResources().getDrawable(R.mipmap.ico_light_on));
                }
            }
        });

        // The view must be focusable and focused to receive key events through the listener below.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_BACK )
                {
                    // Acting only on ACTION_UP runs the exit once per press; the matching
                    // ACTION_DOWN falls through and returns false.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("resetImporto", true);
                        getParentFragmentManager().setFragmentResult("requestKey", bundle);

                        getParentFragmentManager().popBackStack();
                        return true;
                    }
                }

                return false;
            }
        } );
        // Registered with the view lifecycle owner, so the callback is removed when this view is
        // destroyed and does not act on a later screen.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Bundle bundle = new Bundle();

                bundle.putBoolean("resetImporto", true);

                getParentFragmentManager().setFragmentResult("requestKey", bundle);
                getParentFragmentManager().popBackStack();
            }
        });

        return view;
    }

    /**
     * Example: a 2000-pixel screen at density 3 gives 1220 against a 900 minimum, so 1220 is used;
     * an 800-pixel screen at density 2 gives 488 against 600, so the 300dp minimum wins.
     */
    private void setDynamicViewPagerHeight() {
        // Ottieni l'altezza dello schermo
        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;

        // Calcola l'altezza desiderata per il ViewPager (61% dell'altezza dello schermo)
        int desiredHeight = (int) (screenHeight * 0.61);

        // Calcola l'altezza minima in base alla densità dello schermo (300dp)
        int minHeight = (int) (300 * getResources().getDisplayMetrics().density);

        // Usa il valore maggiore tra altezza desiderata e altezza minima
        int finalHeight = Math.max(desiredHeight, minHeight);

        // Imposta l'altezza finale per il ViewPager
        ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
        layoutParams.height = finalHeight;
        viewPager.setLayoutParams(layoutParams);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Used when a transaction id exists. The title is "Attenzione" styled with CustomTFSpan, and
     * the activity spinner is hidden before the dialog appears. "SI" dismisses the dialog and
     * starts callAnnullamento; "NO" only resets confermaDelete and keeps this screen open.
     */
    public void PopUpConfermaAnnullamento( String Message){
        Typeface font = Typeface.create("sans-serif-light", Typeface.BOLD);

        CustomTFSpan fontSpan = new CustomTFSpan(font);
        SpannableString spannable = new SpannableString("Attenzione");
        spannable.setSpan(
                fontSpan,   // <-- font span
                0,                                    // <-- start offset
                spannable.length(),                   // <-- end offset
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE    // <-- span flags
        );
        ((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);

        AlertDialog.Builder alertDiag = new AlertDialog.Builder(getActivity())
                .setTitle(spannable).setMessage(Message);

        alertDiag.setPositiveButton("SI",
                (dialog, id) -> {
                    confermaDelete = true;
                    dialog.dismiss();
                    callAnnullamento();
                });

        alertDiag.setNeutralButton("NO",
                (dialog, id) -> confermaDelete = false);

        alertDiag.show();
    }
    /**
     * Used when there is no transaction id. Both buttons post the same reset result and pop the
     * back stack, so either answer leaves the screen, and no API call is made.
     */
    public void PopUpConfermaAnnullamentoBuoni( String Message){
        Typeface font = Typeface.create("sans-serif-light", Typeface.BOLD);

        CustomTFSpan fontSpan = new CustomTFSpan(font);
        SpannableString spannable = new SpannableString("Attenzione");
        spannable.setSpan(
                fontSpan,   // <-- font span
                0,                                    // <-- start offset
                spannable.length(),                   // <-- end offset
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE    // <-- span flags
        );
        ((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);

        AlertDialog.Builder alertDiag = new AlertDialog.Builder(getActivity())
                .setTitle(spannable).setMessage(Message);

        alertDiag.setPositiveButton("SI",
                (dialog, id) -> {
                    Bundle bundle = new Bundle();

                    bundle.putBoolean("resetImporto", true);

                    getParentFragmentManager().setFragmentResult("requestKey", bundle);
                    getParentFragmentManager().popBackStack();
                });

        alertDiag.setNeutralButton("NO",
                (dialog, id) -> {
                    Bundle bundle = new Bundle();

                    bundle.putBoolean("resetImporto", true);

                    getParentFragmentManager().setFragmentResult("requestKey", bundle);
                    getParentFragmentManager().popBackStack();
                });

        alertDiag.show();
    }
    /* api */
    public void callAnnullamento(){
        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.VISIBLE);
        // The spinner made visible above stays on until a callback hides it. The keys "user.uuid"
        // and "transaction.uuid" are literal names containing a dot, not nested objects. A
        // JSONException here is only logged, and the request is still sent.
        JSONObject postData = new JSONObject();


        try {
            postData.put("user.uuid", Environment.UUID);
            postData.put("transaction.uuid", transaction);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On success it sends the payment event with esito true, clears transaction, sets
        // Environment.PW_CH_refreshBalance to false, hides the spinner and leaves with the reset
        // result. On error it sends esito false, hides the spinner and shows the server message,
        // keeping the screen open so the user can retry.
        CallManager.deleteBarCode(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                TagsBundle bundle = new TagsBundle.Builder()
                        .putBoolean("esito", true)
                        .build();
                Engine.PW_setEvent(Environment.PW_Event_CH_Paga, bundle);

                transaction = "";
                ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                Environment.PW_CH_refreshBalance = false;

                Bundle bundleBack = new Bundle();

                bundleBack.putBoolean("resetImporto", true);

                getParentFragmentManager().setFragmentResult("requestKey", bundleBack);
                getParentFragmentManager().popBackStack();
            }

            @Override
            public void onError(String result) {
                TagsBundle bundle = new TagsBundle.Builder()
                        .putBoolean("esito", false)
                        .build();
                Engine.PW_setEvent(Environment.PW_Event_CH_Paga, bundle);
                ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
                Alert.PopUpComunicazione(getActivity(),"Errore",result);

            }
        }, Engine.getContext(), postData, Environment.API_DeleteBarCode);
    }
    /**
     * TypefaceSpan that applies a given Typeface object instead of a font family name, both when
     * drawing and when measuring, so the measured text width matches what is drawn.
     */
    public class CustomTFSpan extends TypefaceSpan {
        private Typeface typeface;

        public CustomTFSpan (Typeface typeface) {
            // The family name passed up is never used, because both overrides set the typeface
            // directly.
            super("");
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyTypeFace(ds, typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyTypeFace(paint, typeface);
        }

        private void applyTypeFace(Paint paint, Typeface tf) {
            paint.setTypeface(tf);
        }
    }
}
