/*
 * Shows coupons as rows with their ID and logo. Tapping the logo resolves the discount code to
 * display and opens a detail dialog through the static PoPupEmail. The displayed code is looked up
 * in Environment.structTagsCoupon only when that table and the coupon's code are both present, and
 * only that case sends a coupon-shown event to Pushwoosh. In the dialog, tapping the URL text
 * sends a coupon-go event and opens the page in whatever activity handles it.
 */
package com.app.day.Adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.app.day.Beans.CouponBean;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;
import com.pushwoosh.tags.TagsBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Recycle_Coupon_Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Activity act;
    ArrayList<CouponBean> arrayList;
    FragmentManager F_Manager;
    Boolean isPromo = false;
    ExpandableListView expandableListView;
    ExpandableListAdapter expandableListAdapter;
    List<CouponBean> expandableListTitle;
    Map<CouponBean, CouponBean> expandableListDetail;


    public Recycle_Coupon_Adapter(ArrayList<CouponBean> list, Activity activity, FragmentManager fragmentManager, Boolean isPromo) {
        this.act = activity;
        this.arrayList = list;
        this.F_Manager = fragmentManager;
        this.isPromo = isPromo;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        Engine.getLayoutInflater();
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_coupon, viewGroup, false);

        return new MyViewHolder(view);
    }

   @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        populateItemRows((MyViewHolder) holder, position);
    }

    private void populateItemRows(final MyViewHolder viewHolder, final int position) {
        // The click listener captures this bean, so a tap acts on the coupon bound at that moment.
        final CouponBean itemNews = arrayList.get(position);
            viewHolder.TitoloCoupon.setText(itemNews.getID_Coupon());
        // An empty logo string clears the row's image and cancels a load still pending for it.
        Engine.LoadImageWithPicasso(itemNews.getImageCouponLogo(), viewHolder.Img_News);

        viewHolder.Img_News.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String codiceScontoOriginal = itemNews.getRifCodiceSconto();

                String codiceSconto = codiceScontoOriginal;
                // The lookup and the show event happen together. When the table or the code is
                // null, the raw code is shown and no event is sent.
                if (Environment.structTagsCoupon != null && codiceScontoOriginal != null) {
                    codiceSconto = Environment.structTagsCoupon.optString(codiceScontoOriginal);
                    // The show event carries the raw code, not the looked-up one.
                    TagsBundle pw_tag =  new TagsBundle.Builder()
                            .putString("CodiceCoupon", codiceScontoOriginal)
                            .putString("IDCoupon", itemNews.getID_Coupon())
                            .build();
                    Engine.PW_setEvent(Environment.PW_Event_Coupon_Show, pw_tag);
                    // An empty lookup result falls back to the raw code, so a code missing from
                    // the table still appears in the dialog.
                    if (codiceSconto.isEmpty()) {
                        codiceSconto = codiceScontoOriginal;
                    }
                }

                PoPupEmail(act, itemNews.getUrlPageTo(), itemNews.getID_Coupon(), itemNews.getImageCouponDetails(), codiceSconto);
            }
        });
    }


    /**
     * Both imageCouponDetails and UrlPageTo must be non-null, since equals is called on them. An
     * empty detail image leaves the layout's own image, and an empty URL hides the link text, so
     * the page can't be opened.
     */
    public static void PoPupEmail(final Activity act, final String UrlPageTo, final String id, String imageCouponDetails, final String CodiceSconto) {

        final MaterialDialog progressDialog = new MaterialDialog.Builder(act).customView(R.layout.popup_coupon_detail, false).show();

        View customView = progressDialog.getCustomView();

        ImageView image = (ImageView) customView.findViewById(R.id.imageView26);
        TextView title = (TextView) customView.findViewById(R.id.textView47);
        TextView campo_codice_sconto = (TextView) customView.findViewById(R.id.textView47c);
        TextView url_text = (TextView) customView.findViewById(R.id.textView48);

        if (!imageCouponDetails.equals("")) {
            Engine.LoadImageWithPicasso(imageCouponDetails, image);
        }

        title.setText(id);

        campo_codice_sconto.setText(CodiceSconto);

        if (UrlPageTo.equals("")) {
            url_text.setVisibility(View.GONE);
        }

        url_text.setOnClickListener(view -> {

            // The dialog is closed before the event and the intent, so it stays closed even when
            // no activity can open the URL.
            progressDialog.dismiss();

            try {
                TagsBundle pw_tag = new TagsBundle.Builder()
                        .putString("CodiceCoupon", CodiceSconto)
                        .putString("IDCoupon", id)
                        .build();
                // Unlike the show event, this one carries the displayed code passed in as
                // CodiceSconto.
                Engine.PW_setEvent(Environment.PW_Event_Coupon_Go, pw_tag);

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlPageTo));
                act.startActivity(i);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView Img_News;
        TextView TitoloCoupon;

        public MyViewHolder(View view) {
            super(view);
            TitoloCoupon = (TextView) view.findViewById(R.id.textView22);
            Img_News = (ImageView) view.findViewById(R.id.imageView18);
        }
    }
}
