/*
 * Shows one notification in detail: the NotificheBean passed under the "notifica" argument fills a
 * title, a description, five label/value pairs and three fixed-label rows for sector, type and
 * link. Tapping the link row hands the notification's link to an ACTION_VIEW intent, so the system
 * picks an app to open it. If no bean arrives, the fragment sends the user back instead of showing
 * an empty page.
 */
package com.app.day.Fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.day.Activity.ActivityMain;
import com.app.day.Beans.NotificheBean;
import com.app.day.Engine.Engine;
import com.app.day.R;

public class Fragment_Notifiche_Dettaglio extends Fragment {

    View view;
    TextView Titolo, Descrizione, Label_1, Label_2, Label_3, Label_4, Label_5, Label_settore, Label_type, Label_link;
    TextView Valor_1, Valor_2, Valor_3, Valor_4, Valor_5, Valor_settore, Valor_type, Valor_link;

    /**
     * Read once in onCreateView; the link click listener reads it again at tap time.
     */
    NotificheBean notifica;
    RelativeLayout ln_link;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = Engine.getLayoutInflater().inflate(R.layout.layout_notifiche_dettaglio, null);

        ((ActivityMain) getActivity()).ShowActionBarWithText(getResources().getString(R.string.notfiche_title));
        ((ActivityMain) getActivity()).getmFirebaseAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());

        // getArguments must be non-null here, so the fragment has to be started with a Bundle; a
        // Bundle without the "notifica" key yields null, which is handled below.
        notifica = (NotificheBean) getArguments().getSerializable("notifica");

        Titolo = view.findViewById(R.id.textView63);
        Descrizione = view.findViewById(R.id.textView64);

        ln_link = view.findViewById(R.id.ln_link);

        Label_1 = view.findViewById(R.id.lab_1);
        Label_2 = view.findViewById(R.id.lab_2);
        Label_3 = view.findViewById(R.id.lab_3);
        Label_4 = view.findViewById(R.id.lab_4);
        Label_5 = view.findViewById(R.id.lab_5);
        Label_settore = view.findViewById(R.id.settore);
        Label_type = view.findViewById(R.id.type);
        Label_link = view.findViewById(R.id.lab_link);

        Valor_1 = view.findViewById(R.id.valorelab_1);
        Valor_2 = view.findViewById(R.id.valorelab_2);
        Valor_3 = view.findViewById(R.id.valorelab_3);
        Valor_4 = view.findViewById(R.id.valorelab_4);
        Valor_5 = view.findViewById(R.id.valorelab_5);
        Valor_settore = view.findViewById(R.id.valoresettore);
        Valor_type = view.findViewById(R.id.valoretype);
        Valor_link = view.findViewById(R.id.valorelab_link);


        // The views are looked up before this check, so the returned view is complete; on null the
        // host activity goes back and the text views keep their layout defaults.
        if(notifica == null ){getActivity().onBackPressed(); return view;}

        Titolo.setText(notifica.getNotify_desb());
        Descrizione.setText(notifica.getNotify_desc());

        Label_1.setText(notifica.getNotify_lab1());
        Label_2.setText(notifica.getNotify_lab2());
        Label_3.setText(notifica.getNotify_lab3());
        Label_4.setText(notifica.getNotify_lab4());
        Label_5.setText(notifica.getNotify_lab5());
        // These three labels are fixed text, unlike lab_1 to lab_5, which come from the bean.
        Label_settore.setText("settore");
        Label_type.setText("tipologia");
        Label_link.setText("link");

        Valor_1.setText(notifica.getNotify_des1());
        Valor_2.setText(notifica.getNotify_des2());
        Valor_3.setText(notifica.getNotify_des3());
        Valor_4.setText(notifica.getNotify_des4());
        Valor_5.setText(notifica.getNotify_des5());
        Valor_settore.setText(notifica.getNotify_sector());
        Valor_type.setText(notifica.getNotify_type());
        Valor_link.setText(notifica.getNotify_link());

        // The whole ln_link row is the tap target, not only the value text.
        ln_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception, such as ActivityNotFoundException when no installed app can
                // handle the link, is swallowed, so the tap then does nothing.
                try{
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(notifica.getNotify_link()));
                    startActivity(browserIntent);
                }
                catch (Exception e){}
            }
        });


        return view;
    }


}
