/*
 * A tutorial page fragment that reads "posizione", "testo" and "sottotitolo" from its arguments,
 * shows the title and subtitle, and picks an image from the step number. Steps 1 to 4 each have
 * their own image, and any other value leaves the layout's default image. With no arguments, the
 * position stays 0 and both texts stay null.
 */
package com.app.day.Adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.day.R;

public class ItemTutorial extends Fragment {

    private int position;
    private String Testo,sottotitolo;
    private ImageView immagine;
    private TextView Title,txt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.item_tutorial,container,false);

        immagine =  rootView.findViewById(R.id.immagine);
        Title = rootView.findViewById(R.id.titololocale);
        txt = rootView.findViewById(R.id.sottotitolo);

        // Arguments are optional. Without them the fields keep their defaults and no step image is
        // chosen.
        Bundle bundle = getArguments();
        if (bundle!=null){
            position = bundle.getInt("posizione");
            Testo = bundle.getString("testo");
            sottotitolo = bundle.getString("sottotitolo");
        }

        Title.setText(Testo);
        txt.setText(sottotitolo);

        // Position 4 uses icona_step5, not a step4 drawable.
        if (position == 1)
            immagine.setImageDrawable(getResources().getDrawable(R.mipmap.tutorial_step1_icon));

        if (position == 2)
            immagine.setImageDrawable(getResources().getDrawable(R.mipmap.tutorial_step2_icon));

        if (position == 3)
            immagine.setImageDrawable(getResources().getDrawable(R.mipmap.tutorial_step3_icon));

        if (position ==4)
            immagine.setImageDrawable(getResources().getDrawable(R.mipmap.icona_step5));
        return rootView;
    }
}
