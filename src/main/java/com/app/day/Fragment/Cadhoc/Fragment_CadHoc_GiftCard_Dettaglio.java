/*
 * Shows the gift cards of one brand or of one order as a paged RecyclerView list, chosen by the
 * "caller" argument. The rows live in the shared Environment.structLisDetailsGift list. startList
 * either filters that list or shows it as is. The load-more steps append a placeholder row to it
 * and then each fetched page. Scrolling to the last row adds the placeholder, waits a second,
 * steps page and requests the next page with a bearer token, but only while no load is running and
 * no empty page has come back. The reply is parsed with Gson and appended; on error the
 * placeholder and the page step are rolled back, and in order mode a footer row is kept at the
 * end.
 */
package com.app.day.Fragment.Cadhoc;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Activity.ActivityMain;
import com.app.day.Activity.BaseActivity;
import com.app.day.Adapter.Recycle_GiftCardCadHocDetails_Adapter;
import com.app.day.Beans.GiftCardCadhoc.itemGiftBrand;
import com.app.day.Beans.GiftCardCadhoc.itemGiftBrandDetails;
import com.app.day.Beans.GiftCardCadhoc.itemGiftDate;
import com.app.day.Engine.Alert;
import com.app.day.Engine.CallManager;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class Fragment_CadHoc_GiftCard_Dettaglio extends Fragment {

    View view;
    itemGiftBrand giftSelected=null;
    /**
     * True shows the cards of partnerBrandSelected and pages through gc_partner; false shows one
     * order from partnerDateSelected, pages through order_detail and keeps a footer row.
     */
    boolean callerFromBrand=true;
    itemGiftBrand partnerBrandSelected=null;
    itemGiftDate partnerDateSelected=null;
    ImageView imgBrand;
    RecyclerView recyclerView;
    RecyclerView.Adapter RecycleAdapter;
    /**
     * Set when a next-page load starts and cleared once its reply is handled or fails; the scroll
     * listener requests nothing while it is true.
     */
    boolean isLoading=false;
    /**
     * Set once a reply holds an empty array; after that, scrolling to the end requests no more
     * pages.
     */
    boolean isFinish=false;
    /**
     * Last page loaded; each load-more adds one before its request, so the first scroll asks for
     * page 2, and showPageError takes the step back.
     */
    int page=1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view= Engine.getLayoutInflater().inflate(R.layout.layout_fragment_cadhoc_giftcard_details,container,false);

        if(getActivity()!=null && getActivity() instanceof ActivityMain){
            ((ActivityMain) getActivity()).StartFirebaseLog("","Gift Card");
            ((ActivityMain) getActivity()).getmFirebaseAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName() );
        }

        // getArguments() must be non-null here; a missing "caller" key means brand mode.
        callerFromBrand=getArguments().getBoolean("caller",true);
        partnerBrandSelected=(itemGiftBrand) getArguments().getSerializable("partnerbrand");
        partnerDateSelected=(itemGiftDate) getArguments().getSerializable("partnerdate");

        imgBrand=view.findViewById(R.id.brand);
        recyclerView=view.findViewById(R.id.rl_recicle);

        if(callerFromBrand) {
            if (partnerBrandSelected != null)
            {
                Engine.LoadImageWithPicassoNotCrop(partnerBrandSelected.getLogo(),imgBrand);
                ((ActivityMain)getActivity()).ShowActionBarGiftCard(partnerBrandSelected.getShortDescription(),Fragment_CadHoc_GiftCard_Dettaglio.this);
            }
        }else{
            if (partnerDateSelected != null)
            {
                Engine.LoadImageWithPicassoNotCrop(partnerDateSelected.getPartner().getLogo(),imgBrand);
                ((ActivityMain)getActivity()).ShowActionBarGiftCard("Numero ordine "+partnerDateSelected.getOrderId(),Fragment_CadHoc_GiftCard_Dettaglio.this);
            }
        }

        startList("");

        return view ;
    }

    public void startList(String mess){

        ArrayList<itemGiftBrandDetails> listAll=new ArrayList<itemGiftBrandDetails>();

        // For an empty filter listAll becomes the shared list itself rather than a copy, so rows
        // the load-more methods later add to or remove from Environment.structLisDetailsGift show
        // up in this adapter.
        if(mess.equals("") && Environment.structLisDetailsGift!=null && !Environment.structLisDetailsGift.isEmpty()){

            listAll=Environment.structLisDetailsGift;

        }

        // Rows with no used flag are kept by both the not-used and the used filter; any mess other
        // than "", "not-used" or "used" leaves listAll empty.
        if(mess.equals("not-used") && Environment.structLisDetailsGift!=null && !Environment.structLisDetailsGift.isEmpty()){

            for (itemGiftBrandDetails app: Environment.structLisDetailsGift ) {
                if(app.getGcUsed()==null)
                {
                    listAll.add(app);
                }else {
                    if (app.getGcUsed().equals(Environment.giftNonUtilizzata))
                        listAll.add(app);
                }
            }
        }

        if(mess.equals("used") && Environment.structLisDetailsGift!=null && !Environment.structLisDetailsGift.isEmpty()){

            for (itemGiftBrandDetails app: Environment.structLisDetailsGift ) {
                if(app.getGcUsed()==null)
                {
                    listAll.add(app);
                }else{
                    if (app.getGcUsed().equals(Environment.giftUtilizzata))
                        listAll.add(app);
                }
            }
        }

        if(!callerFromBrand)
        {
            // footer row, appended only once
            itemGiftBrandDetails item=new itemGiftBrandDetails(0);

            if(partnerDateSelected!=null)
                item.setOrderUuid(partnerDateSelected.getOrderUuid());

            if(listAll.isEmpty())
            {
                listAll.add(item);
            }else{
                // The check reads the last row's order id, so showing a list that already ends
                // with the footer does not add a second one; with mess "" this appends to the
                // shared list itself.
                if(!listAll.get(listAll.size() -1).getOrderId().equals("footer"))
                    listAll.add(item);
            }
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        // A new adapter is built on each call, bound to listAll.
        RecycleAdapter=new Recycle_GiftCardCadHocDetails_Adapter(listAll,getActivity(),getFragmentManager());
        recyclerView.setAdapter(RecycleAdapter);
        initScrollListener();
    }

    private void initScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                if (!isLoading) {

                    if(!callerFromBrand)
                    {
                        // Loading starts only when the last fully visible position is the final
                        // index of the shared list, e.g. position 19 when it holds 20 rows.
                        if (Environment.structLisDetailsGift != null && !Environment.structLisDetailsGift.isEmpty() && linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition() == Environment.structLisDetailsGift.size() - 1 )
                        {
                            if(!isFinish) {
                                isLoading = true;
                                loadMoreDate();
                            }
                        }
                    }
                    else
                    {
                        if (Environment.structLisDetailsGift != null && !Environment.structLisDetailsGift.isEmpty() && linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition() == Environment.structLisDetailsGift.size() - 1 )
                        {
                            if(!isFinish) {
                                isLoading = true;
                                loadMoreBrand();
                            }
                        }
                    }

                }
            }
        });
    }

    private void loadMoreDate() {

        if (Environment.structLisDetailsGift.get(Environment.structLisDetailsGift.size() - 1) != null) {
            isLoading = true;

            // loading placeholder row
            Environment.structLisDetailsGift.add(new itemGiftBrandDetails(1));
            // The inserted position is the new last index, which matches the adapter while it
            // shows the shared list itself.
            RecycleAdapter.notifyItemInserted(Environment.structLisDetailsGift.size() - 1);

            // The request is posted one second later through a Handler on this thread, so the
            // placeholder row is on screen before the fetch starts.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {


                    page=page+1;
                    // Example: with page at 1 the request asks for page=2 of the order's rows,
                    // sorted by order_row.
                    getGiftDetailsForDate(Environment.API_GiftForBrand+ Environment.UUID + "/order_detail?order_uuid="+partnerDateSelected.getOrderUuid() +"&sort=order_row&page="+page );
                }
            }, 1000);

        }
    }

    private void loadMoreBrand() {
        // Skips when the last row already has order id "loading", so a second placeholder is not
        // stacked on the first.
        if (!Environment.structLisDetailsGift.get(Environment.structLisDetailsGift.size() - 1).getOrderId().equals("loading")) {
            isLoading = true;

            // loading placeholder row
            Environment.structLisDetailsGift.add(new itemGiftBrandDetails(1));
            RecycleAdapter.notifyItemInserted(Environment.structLisDetailsGift.size() - 1);

            new Handler().postDelayed(() -> {


                page=page+1;
                // Brand pages are sorted by order id and then order row, both descending, as set
                // in the query string.
                getGiftDetailsForBrand(Environment.API_GiftForBrand+ Environment.UUID + "/gc_partner?partner.uuid="+partnerBrandSelected.getUuid() +"&sort=order_id,order_row&desc=order_id,order_row&page="+page);
            }, 1000);

        }
    }

    public void getGiftDetailsForBrand(String urlCall) {

        if (getActivity() != null && getActivity() instanceof ActivityMain) {
            // A NullPointerException from the logging call is printed and ignored so the request
            // below still goes out.
            try
            {
                ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_GiftCard_Acq, Environment.Fire_SName_CH_ListaGift_Brand);

            }catch(NullPointerException e){

                e.printStackTrace();
            }

        }

        // The request carries the session token as a Bearer Authorization header; the reply string
        // goes to showGiftDetails in brand mode and any error message to showPageError.
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer "+ Environment.Token);
        CallManager.getMovimenti(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                showGiftDetails(result,true);
            }

            @Override
            public void onError(String message) {
                showPageError(message);
            }
        }, Engine.getContext(), headers, urlCall);

    }

    public void getGiftDetailsForDate(String urlCall) {

        if (getActivity() != null && getActivity() instanceof ActivityMain) {
            try
            {
                ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_GiftCard_Acq, Environment.Fire_SName_CH_ListaGift_Data);

            }catch(NullPointerException e){

                e.printStackTrace();
            }

        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer "+ Environment.Token);
        CallManager.getMovimenti(getActivity(), new BaseActivity.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                // Same flow as the brand request, but the reply is handled in order mode, which
                // moves the footer back to the end.
                showGiftDetails(result,false);
            }

            @Override
            public void onError(String message) {
                showPageError(message);
            }
        }, Engine.getContext(), headers, urlCall);

    }

    /**
     * Clearing isLoading on error lets a later scroll retry the same page, because page is stepped
     * back and the placeholder row is removed here.
     */
    private void showPageError(String message) {
        Alert.PopUP_Errore(getActivity(), message);
        page=page-1;
        int last=Environment.structLisDetailsGift.size() - 1;
        // The placeholder is removed only if it is still the last row; last>=0 guards an empty
        // list.
        if(last>=0 && "loading".equals(Environment.structLisDetailsGift.get(last).getOrderId()))
        {
            Environment.structLisDetailsGift.remove(last);
            RecycleAdapter.notifyItemRemoved(last);
        }
        isLoading=false;
        // The spinner is hidden only when the host is ActivityMain.
        if(getActivity() instanceof ActivityMain)
            ((ActivityMain)getActivity()).getSpinner().setVisibility(View.GONE);
    }

    public void showGiftForDate(String mess){

        // A reply given here while isLoading is set goes to getMoreDate, which replaces the list;
        // otherwise it is appended like a normal page in the current mode.
        if(isLoading)
        {
            getMoreDate(mess);
        }else {
            showGiftDetails(mess, callerFromBrand);
        }
    }

    public void getMoreDate(String mess){

        isLoading=false;

        // Drops the placeholder; scrollPosition is its old index, equal to the new size, e.g. 11
        // rows down to 10 reports position 10 removed.
        Environment.structLisDetailsGift.remove(Environment.structLisDetailsGift.size() - 1);
        int scrollPosition = Environment.structLisDetailsGift.size();
        RecycleAdapter.notifyItemRemoved(scrollPosition);

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(mess);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        itemGiftBrandDetails dto=null;

        // The shared list is replaced by a new one holding only this reply's rows, so rows loaded
        // earlier are no longer in Environment.structLisDetailsGift.
        Environment.structLisDetailsGift=new ArrayList<itemGiftBrandDetails>();

        for(int i=0; i<jsonArray.length(); i++)
        {
            Gson gson = new GsonBuilder().create();
            dto = gson.fromJson(jsonArray.optJSONObject(i).toString(), itemGiftBrandDetails.class);
            Environment.structLisDetailsGift.add(dto);
        }

        RecycleAdapter.notifyItemRangeChanged(scrollPosition,Environment.structListBrandGift.size());
        ((ActivityMain) getActivity()).getSpinner().setVisibility(View.GONE);
    }

    public void showGiftDetails(String mess,boolean checkifBrand){

        // Assumes the last row is the load-more placeholder; e.g. [a, b, footer, loading] becomes
        // [a, b, footer] and position 3 is reported removed.
        Environment.structLisDetailsGift.remove(Environment.structLisDetailsGift.size() - 1);
        int scrollPosition = Environment.structLisDetailsGift.size();
        RecycleAdapter.notifyItemRemoved(scrollPosition);

        if(checkifBrand)
        {
            if (getActivity() != null && getActivity() instanceof ActivityMain) {
                try
                {
                    ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_GiftCard_Acq, Environment.Fire_SName_CH_ListaGift_Brand_Dett);

                }catch(NullPointerException e){

                    e.printStackTrace();
                }

            }

        }else{
            if (getActivity() != null && getActivity() instanceof ActivityMain) {
                try
                {
                    ((ActivityMain) getActivity()).StartFirebaseLog(Environment.Fire_SClass_CH_GiftCard_Acq, Environment.Fire_SName_CH_ListaGift_Data_Dett);

                }catch(NullPointerException e){

                    e.printStackTrace();
                }

            }
        }

        JSONArray jsonArray = null;

        try {

            jsonArray=new JSONArray(mess);
            // An empty page sets isFinish, which stops further load-more requests.
            if(jsonArray.length()==0)
                isFinish=true;

            itemGiftBrandDetails dto=null;

            for(int i=0; i<jsonArray.length(); i++)
            {
                Gson gson = new GsonBuilder().create();
                dto = gson.fromJson(jsonArray.optJSONObject(i).toString(), itemGiftBrandDetails.class);
                Environment.structLisDetailsGift.add(dto);
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();

        }
        // In order mode new rows were appended after the footer, e.g. [a, b, footer, c, d], so the
        // footer is moved back to give [a, b, c, d, footer].
        if(!checkifBrand)
            moveFooterToEnd();
        RecycleAdapter.notifyDataSetChanged();
        isLoading=false;
    }

    private void moveFooterToEnd(){
        // The loop stops before the last index, so a footer already at the end is left in place,
        // and only the first footer found is moved.
        for(int i=0; i<Environment.structLisDetailsGift.size() - 1; i++)
        {
            if("footer".equals(Environment.structLisDetailsGift.get(i).getOrderId()))
            {
                Environment.structLisDetailsGift.add(Environment.structLisDetailsGift.remove(i));
                return;
            }
        }
    }

}
