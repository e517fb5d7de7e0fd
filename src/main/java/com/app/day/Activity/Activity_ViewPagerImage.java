/*
 * Shows photos one per page by handing the URL list to an inline PagerAdapter. Each page's view is
 * built when the pager asks for it, loaded without cropping, and removed again when the pager
 * drops it.
 */
package com.app.day.Activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.app.day.Engine.Engine;
import com.app.day.R;

import java.util.ArrayList;

/**
 * Full-screen gallery of a venue's photos. Extras from Fragment_DettaglioLocale: "element" (the
 * photo URLs) and "PositionImage" (the photo tapped, shown first).
 */
public class Activity_ViewPagerImage extends AppCompatActivity {

    ViewPager Pager;
    ArrayList<String> Immagini;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_viewpager_image);

        // A missing extra gives an empty list, so getCount returns 0 instead of failing on null.
        Immagini = (ArrayList<String>) getIntent().getSerializableExtra("element");
        if (Immagini == null)
            Immagini = new ArrayList<>();

        Pager = findViewById(R.id.view_pager);
        Pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return Immagini.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the page view itself as the key, so an identity
                // comparison is enough.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Inflated with attachToRoot false and added by hand below, so the same view can
                // be returned as the page key.
                View layout = Engine.getLayoutInflater().inflate(R.layout.item_full_image, container, false);
                ImageView Img = layout.findViewById(R.id.imageView);
                Engine.LoadImageWithPicassoNotCrop(Immagini.get(position), Img);
                container.addView(layout);
                return layout;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        // ViewPager clamps the index into the adapter's range, and a missing extra starts at photo
        // 0.
        Pager.setCurrentItem(getIntent().getIntExtra("PositionImage", 0));
    }
}
