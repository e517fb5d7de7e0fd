/*
 * Shows the detail page of one venue passed in as a serialized Locale: name, phone, address, type,
 * rating stars, a photo strip and an optional list built from the "according" JSON argument.
 * onCreateView binds the views, fills the fixed fields, then starts getRatingLocale, whose network
 * callback hands the parsed reviews to PopolaRatingReview to size the rating bars. The phone and
 * web rows launch dial and browser intents, photos open a full-screen pager, and startMappa swaps
 * in the single-venue map. Every method reads the shared locale field, so onCreateView must set it
 * before any of them runs.
 */
package com.app.day.Fragment.Locali;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.Activity_ViewPagerImage;
import com.app.day.Activity.BaseActivity;
import com.app.day.Beans.FiltriLocali;
import com.app.day.Beans.LocaleBean.Locale;
import com.app.day.Beans.RatingReview;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.Engine.MethodLocation;
import com.app.day.Fragment.Fragment_DettaglioLocaleRecensioni;
import com.app.day.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_DettaglioLocale extends Fragment {

    View view;
    Locale locale;
    TextView LocaleTitolo, LocaleTelefono, LocaleIndirizzo, LocaleType, LocaleRating, LocaleRecensioni;
    RelativeLayout icon_Tel, icon_Web,Rl_According;
    TextView TxtRecensioniBig,NumeroRecensioni;
    LinearLayout ln_stars,Ln_Menu;
    /**
     * Small row of five stars, coloured by setRatingStars.
     */
    ImageView Star_1,Star_2,Star_3,Star_4,Star_5;
    /**
     * Bars for star values 1 to 5, in that order, whose widths PopolaRatingReview sets from the
     * review counts.
     */
    View View_1,View_2,View_3,View_4,View_5;

    LinearLayout Ln_Gallery;

    /**
     * Large row of five stars, coloured by setRatingStarsBig from the same rating as the small
     * row.
     */
    ImageView Stella_1,Stella_2,Stella_3,Stella_4,Stella_5;

    /**
     * Raw JSON array text from the "according" argument, turned into menu rows by getAccording.
     */
    String according;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through the shared Engine inflater without attaching to the container, since
        // the fragment manager adds the returned view itself.
        view = Engine.getLayoutInflater().inflate(R.layout.layout_dettagliolocale, container, false);

        ((ActivityMain) getActivity()).getNavigation().getMenu().getItem(1).setChecked(true);

        ((ActivityMain) getActivity()).ShowActionBarDettaglioLocale("Locali", this);
        ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_Mappa, Environment.Fire_SName_Locale_Dettaglio);

        LocaleTitolo = (TextView) view.findViewById(R.id.titololocale);
        LocaleTelefono = (TextView) view.findViewById(R.id.telefono);
        LocaleIndirizzo = (TextView) view.findViewById(R.id.indirizzo);
        LocaleType = (TextView) view.findViewById(R.id.textView18);
        LocaleRating = (TextView) view.findViewById(R.id.textView19);
        LocaleRecensioni = (TextView) view.findViewById(R.id.recensioni2);
        icon_Tel = (RelativeLayout) view.findViewById(R.id.textView79);
        icon_Web = (RelativeLayout) view.findViewById(R.id.textView80);
        Rl_According=(RelativeLayout)view.findViewById(R.id.rl_according);

        TxtRecensioniBig = (TextView) view.findViewById(R.id.rating_txt);
        NumeroRecensioni = (TextView) view.findViewById(R.id.recensioni);
        ln_stars = (LinearLayout) view.findViewById(R.id.ln_stars);
        Ln_Menu=(LinearLayout)view.findViewById(R.id.ln_menu);

        Star_1 = (ImageView) view.findViewById(R.id.star_1);
        Star_2 = (ImageView) view.findViewById(R.id.star_2);
        Star_3 = (ImageView) view.findViewById(R.id.star_3);
        Star_4 = (ImageView) view.findViewById(R.id.star_4);
        Star_5 = (ImageView) view.findViewById(R.id.star_5);

        View_1 = (View) view.findViewById(R.id.view_1);
        View_2 = (View) view.findViewById(R.id.view_2);
        View_3 = (View) view.findViewById(R.id.view_3);
        View_4 = (View) view.findViewById(R.id.view_4);
        View_5 = (View) view.findViewById(R.id.view_5);

        Stella_1 = (ImageView) view.findViewById(R.id.stella_1);
        Stella_2 = (ImageView) view.findViewById(R.id.stella_2);
        Stella_3 = (ImageView) view.findViewById(R.id.stella_3);
        Stella_4 = (ImageView) view.findViewById(R.id.stella_4);
        Stella_5 = (ImageView) view.findViewById(R.id.stella_5);

        Ln_Gallery=(LinearLayout)view.findViewById(R.id.ln_gallery);

        // Both "locale" and "according" must be in the arguments: locale is dereferenced
        // throughout and according is compared straight away.
        locale = (Locale) getArguments().getSerializable("locale");

         according=getArguments().getString("according");

        // Only the exact text "[]" hides the menu section; any other string shows it and is parsed
        // by getAccording.
        if(!according.equals("[]")){
            Rl_According.setVisibility(View.VISIBLE);
            getAccording(according);
        }else{
            Rl_According.setVisibility(View.GONE);
        }

        LocaleTitolo.setText(locale.getName());
        if (locale.getContatti() != null)
            LocaleTelefono.setText(locale.getContatti().getNumero());

        // Builds "street number, city", e.g. Via Roma, 5 and Milano give "Via Roma 5, Milano";
        // location, address and street address must all be non-null here.
        LocaleIndirizzo.setText(locale.getLocation().getAddress().getStreetAddress().getStreetName() + " " + locale.getLocation().getAddress().getStreetAddress().getStreetNumber() + ", " + locale.getLocation().getAddress().getCittà());
        LocaleType.setText(MethodLocation.getDescritionOfTagTypeLocal(locale.getType()));
        LocaleRating.setText(locale.getRating());

        // With no review count the label is blanked; otherwise 12 becomes "12 RECENSIONI".
        if(locale.getReviewNumber()==null){
            LocaleRecensioni.setText("");
        }else {
            LocaleRecensioni.setText(locale.getReviewNumber() + " RECENSIONI");
        }

        // Stars are coloured only when the rating string is present, not the literal text "null"
        // and not empty; both rows use the same parsed value.
        if(locale.getRating()!= null  && !locale.getRating().equals("null") && !locale.getRating().equals("")) {

            setRatingStars(Double.parseDouble(locale.getRating()));
            setRatingStarsBig(Double.parseDouble(locale.getRating()));
        }

        // Starts the asynchronous review fetch; the bars and big rating label are filled later
        // from its callback, not before onCreateView returns.
        getRatingLocale();

        // The number is read at click time; the visibility check below hides the icon when there
        // are no contacts or the number is empty, and a GONE view receives no clicks.
        icon_Tel.setOnClickListener(view -> {

            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + locale.getContatti().getNumero()));
            startActivity(callIntent);
        });

        if (locale.getContatti() == null || locale.getContatti().getNumero().equals(""))
            icon_Tel.setVisibility(View.GONE);
        else
            icon_Tel.setVisibility(View.VISIBLE);

        if (locale.getContatti() == null || locale.getContatti().getUrlSitoWeb().equals(""))
            icon_Web.setVisibility(View.GONE);
        else
            icon_Web.setVisibility(View.VISIBLE);

        // Opens the website with ACTION_VIEW; like the phone icon, it is visible only when
        // contacts exist and the URL is non-empty.
        icon_Web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(locale.getContatti().getUrlSitoWeb()));
                startActivity(i);
            }
        });

        addImageToView();

        return view;
    }

    /**
     * Replaces the content frame with the map fragment for this same venue, passed under "locale"
     * as that fragment reads it, and adds the step to the back stack so Back returns here.
     */
    public void startMappa() {
        Fragment fragment = new Fragment_MappaSingoloLocale();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putSerializable("locale", locale);
        fragment.setArguments(bundle);

        ft.replace(R.id.frameContent, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * For each star value n it counts reviews whose rating parses to n, then sets that bar's width
     * to count / total * 100 + 100 pixels. Example: 10 reviews, 3 rated 4 gives 3 / 10 * 100 = 30,
     * plus 100, so bar 4 is 130 px wide. Values with no reviews get a 1 px bar. Ratings outside 1
     * to 5 fall in no bar but still count in the total.
     */
    public void PopolaRatingReview(final ArrayList<RatingReview> ratingList){
        ArrayList<View> views=new ArrayList<>();
        views.add(View_1);
        views.add(View_2);
        views.add(View_3);
        views.add(View_4);
        views.add(View_5);

        for(int i=0;i<views.size();i++){
            int counter=0;
            int num=i+1;

            for(RatingReview rating: ratingList){
                if(Integer.parseInt(rating.getRating())==num)
                    counter++;
            }

            if(counter!=0){
                Double peso=Double.valueOf(counter);

                // The division is done in double so the share is not truncated early; intValue
                // later drops the fraction, e.g. 133.33 becomes 133.
                Double peso2= peso/ratingList.size()*100.0;

                peso2=peso2+100;

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        peso2.intValue(), ViewGroup.LayoutParams.MATCH_PARENT);

                views.get(i).setLayoutParams(params);
                // The bar block is shown once any value has reviews; if none match, its visibility
                // stays as the layout set it.
                ln_stars.setVisibility(View.VISIBLE);

            }else{
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        1, ViewGroup.LayoutParams.MATCH_PARENT);

                views.get(i).setLayoutParams(params);
            }
        }

        // The big label shows the venue's own rating and review count from locale, not figures
        // computed from ratingList.
        TxtRecensioniBig.setText(locale.getRating());
        NumeroRecensioni.setText(locale.getReviewNumber()+" RECENSIONI");

        // Tapping the big rating opens the review list fragment with the whole fetched list under
        // "array", on the back stack.
        TxtRecensioniBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Fragment fragment =new Fragment_DettaglioLocaleRecensioni();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putSerializable("array",ratingList);
                fragment.setArguments(bundle);

                ft.replace(R.id.frameContent,fragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

    }

    /**
     * Colours stars from the left by whole-star thresholds: 3.7 reaches the >= 3 branch and
     * colours three stars, 0.5 colours none. Stars are never reset, so uncoloured ones keep the
     * layout's image.
     */
    public void setRatingStars(double value){
        if(value >= 5) {
            Star_1.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
            Star_2.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
            Star_3.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
            Star_4.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
            Star_5.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
        }else if(value >= 4) {
            Star_1.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
            Star_2.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
            Star_3.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
            Star_4.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
        }else if(value >= 3) {
            Star_1.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
            Star_2.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
            Star_3.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
        }else if(value >= 2) {
            Star_1.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
            Star_2.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
        }else if(value >= 1) {
            Star_1.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
        }
    }

    /**
     * Same thresholds as setRatingStars, applied to the large star row.
     */
    public void setRatingStarsBig(double value){
        if(value >= 5) {
            Stella_1.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
            Stella_2.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
            Stella_3.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
            Stella_4.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
            Stella_5.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
        }else if(value >= 4) {
            Stella_1.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
            Stella_2.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
            Stella_3.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
            Stella_4.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
        }else if(value >= 3) {
            Stella_1.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
            Stella_2.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
            Stella_3.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));

        }else if(value >= 2) {
            Stella_1.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));
            Stella_2.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));

        }else if(value >= 1) {
            Stella_1.setImageDrawable(getResources().getDrawable(R.mipmap.stellacolorata));

        }

    }

    /**
     * Clearing the strip first keeps repeated calls from stacking duplicate thumbnails. When the
     * venue has a photo object all five URL slots are added in order, so the strip is hidden only
     * when that object is null.
     */
    public void addImageToView() {

        Ln_Gallery.removeAllViews();

        final ArrayList<String> arrayImmagini = new ArrayList<>();

        if(locale.getFoto() != null){
            arrayImmagini.add(locale.getFoto().getUrl_1());
            arrayImmagini.add(locale.getFoto().getUrl_2());
            arrayImmagini.add(locale.getFoto().getUrl_3());
            arrayImmagini.add(locale.getFoto().getUrl_4());
            arrayImmagini.add(locale.getFoto().getUrl_5());

        }

        if (arrayImmagini.isEmpty())
            Ln_Gallery.setVisibility(View.GONE);
        else
            Ln_Gallery.setVisibility(View.VISIBLE);

        for (int i = 0; i < arrayImmagini.size(); i++) {

            View layout = Engine.getLayoutInflater().inflate(R.layout.item_gallery_locale, null);
            ImageView Img = (ImageView) layout.findViewById(R.id.imageView11);
            Engine.LoadImageWithPicasso(arrayImmagini.get(i), Img);
            // The loop index is copied into a final local so each listener keeps its own
            // thumbnail's index.
            final int position=i;
            Img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The pager gets the whole URL list plus the tapped index, so it opens on that
                    // photo and can swipe to the others.
                    Intent intent = new Intent(getActivity(), Activity_ViewPagerImage.class)
                            .putExtra("element", arrayImmagini)
                            .putExtra("PositionImage", position);
                    startActivity(intent);
                }
            });
            Ln_Gallery.addView(layout);
        }
    }

    /**
     * Fetches this venue's reviews with a bearer-token header from
     * API_Review_Locale/{UUID}/reviews, parses the JSON array into RatingReview objects and passes
     * them to PopolaRatingReview. A parse error or failed call leaves the bars untouched.
     */
    public void getRatingLocale(){
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization","Bearer " + Environment.Token);
        final ArrayList<RatingReview> arrayRating =new ArrayList<>();

        CallManager.getTypeLocali(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray obj =new JSONArray(result);

                    for(int i=0;i<obj.length();i++){
                        arrayRating.add(new RatingReview((JSONObject)obj.optJSONObject(i)));
                    }
                    PopolaRatingReview(arrayRating);
                } catch (JSONException e) {

                }
            }

            @Override
            public void onError(String error) {

            }
        },Engine.getContext(), headers, Environment.API_Review_Locale + "/" +locale.getUUID() +"/reviews");
    }

    /**
     * Builds one accordion row per parsed entry, titled with its description; Ln_Menu is cleared
     * first so rows never duplicate. An array with no entries yields a single "Nessun menu
     * disponibile" row, and an empty string returns before anything changes.
     */
    public void getAccording(String according){
        ArrayList<FiltriLocali> arrayList=new ArrayList<>();

        if(according.equals("")){
            return;
        }else {
            try {
                JSONArray json = new JSONArray(according);
                for (int i = 0; i < json.length(); i++) {

                    JSONObject obj = json.optJSONObject(i);
                    FiltriLocali filtriLocali = new FiltriLocali(obj);
                    arrayList.add(filtriLocali);
                }
                Ln_Menu.removeAllViews();
                if(!arrayList.isEmpty()){
                    for(FiltriLocali filtriLocali:arrayList){
                        View view =Engine.getLayoutInflater().inflate(R.layout.item_lista_accordion,null);
                        TextView titolo= view.findViewById(R.id.textView62);
                        TextView sottotitolo=view.findViewById(R.id.sottotitolo);
                        titolo.setText(filtriLocali.getDescrizione());
                        Ln_Menu.addView(view);
                    }
                }else{
                    View view =Engine.getLayoutInflater().inflate(R.layout.item_lista_accordion,null);
                    TextView titolo= view.findViewById(R.id.textView62);
                    TextView sottotitolo=view.findViewById(R.id.sottotitolo);
                    titolo.setText("Nessun menu disponibile");
                    Ln_Menu.addView(view);
                }
            }catch (JSONException e){}
        }
    }
}
