/*
 * Pager adapter that builds one page per itemPagaCadHoc, showing amount, code, number and expiry
 * date, and draws the code as a barcode. instantiateItem inflates the page, refreshes screenWidth
 * from the activity's display, and starts a GenerateBarcode task, which calls generateBarCode off
 * the main thread and sets the bitmap on the page's ImageView. The list is held by reference, so
 * getCount follows changes made by the caller.
 */
package com.app.day.Fragment.Cadhoc.pagaCadHoc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.app.day.Beans.itemPagaCadHoc;
import com.app.day.Engine.Engine;
import com.app.day.Engine.MethodDate;
import com.app.day.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.List;

public class Fragment_ViewPagerPagamento extends PagerAdapter {

    /**
     * Shared with the creating fragment, not copied.
     */
    private List<itemPagaCadHoc> models;
    private LayoutInflater layoutInflater;
    private Context context;
    Activity act;
    /**
     * Written by getWidthAndHeight on the main thread and read by each GenerateBarcode task.
     */
    private int screenWidth;
    public Fragment_ViewPagerPagamento(List<itemPagaCadHoc> models, Context context, Activity act) {
        this.models = models;
        this.context = context;
        this.act = act;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.item, container, false);

        ImageView imageView;
        TextView title, desc,number,date;

        imageView = view.findViewById(R.id.imageView47);
        title = view.findViewById(R.id.title);
        desc = view.findViewById(R.id.desc);
        number = view.findViewById(R.id.textView107);
        date = view.findViewById(R.id.textView109);

        String imp = models.get(position).getAmount();
        // An amount like ".5" becomes "0.5" and is shown as "0,5€".
        if(imp.startsWith(".")){
            imp = "0"+imp;
        }

        title.setText(imp.replace(".",",")+"\u20AC");

        desc.setText(models.get(position).getCode());
        number.setText(models.get(position).getNumber());
        date.setText(MethodDate.getDataStringNotifica(models.get(position).getExpiryDate(),"/"));


        // Must run before the task starts, since the task reads screenWidth.
        getWidthAndHeight();


        GenerateBarcode genBarcode = new GenerateBarcode(models.get(position),imageView);
        genBarcode.execute();


        // Pages are inserted at index 0; isViewFromObject matches them by the view returned here.
        container.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * QR_CODE uses QRCodeWriter and any other format uses Code128Writer. If encode throws, null is
     * returned and the ImageView ends up with no image.
     */
    public Bitmap generateBarCode(String msg, BarcodeFormat codeFormat, int width, int height) {
        Writer writer;

        if (codeFormat == BarcodeFormat.QR_CODE) {
            writer = new QRCodeWriter();
        } else {
            writer = new Code128Writer();
        }
        Bitmap bmp = null;
        try {
            BitMatrix bitMatrix = writer.encode(msg, codeFormat, width,height);
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // Reads one matrix cell per pixel, black when set and white otherwise, over exactly
            // width by height.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    private void getWidthAndHeight(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        // 100 pixels less than the screen width, matching the pager's 50-pixel padding on each
        // side.
        screenWidth = width-100;


    }

    class GenerateBarcode extends AsyncTask<Void, Void, Bitmap> {

        itemPagaCadHoc item;
        ImageView Barcode;

        GenerateBarcode(itemPagaCadHoc item,ImageView Barcode){
            this.item = item;
            this.Barcode = Barcode;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            // Only the second element of the converted pair is used, as the bitmap height; the
            // width stays screenWidth.
            int[] res = Engine.FromDpToPx(context,screenWidth,150);

            return generateBarCode(item.getCode(), item.getBarCodeType(),screenWidth,res[1]);

        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            Barcode.setImageBitmap(result);
        }

    }
}
