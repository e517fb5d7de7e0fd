/*
 * Builds a weekly table of voucher availability from Environment.structListDisponib. A header row
 * holds an empty corner cell and one start/end time cell per slot of the first day. Then each day
 * in the list gets its own row: a day label and one cell per slot showing the voucher count. The
 * cell for the current day and hour is highlighted. Each row is assembled from inflated item
 * layouts and appended to ln_Table in list order.
 */
package com.app.day.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.day.Activity.ActivityMain;
import com.app.day.Beans.Disponibilita_Bean;
import com.app.day.Beans.Disponibilita_Voucher_Bean;
import com.app.day.Engine.Engine;
import com.app.day.Engine.Environment;
import com.app.day.R;

import java.util.Calendar;

public class Fragment_Economy extends Fragment {

    LinearLayout ln_Table;
    float LarghezzaDevice;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the layout_* attributes of the layout's root are not
        // applied.
        View view = Engine.getLayoutInflater().inflate(R.layout.layout_fragment_economy, null);
        ((ActivityMain)getActivity()).getNavigation().getMenu().getItem(0).setChecked(true);
        ((ActivityMain)getActivity()).ShowActionBarWithText(getResources().getString(R.string.dospnibila_title));
        ((ActivityMain)getActivity()).getmFirebaseAnalytics().setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());

        ln_Table = view.findViewById(R.id.ln_Table);

        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; HOUR_OF_DAY is 0 to 23.
        int Giorno = now.get(Calendar.DAY_OF_WEEK);
        int Ora = now.get(Calendar.HOUR_OF_DAY);
        Calendar.getInstance().get(Calendar.MINUTE);

        View item = Engine.getLayoutInflater().inflate(R.layout.item_ln_table_economy, null);
        LinearLayout ln_h = item.findViewById(R.id.ln);

        View item_orari = Engine.getLayoutInflater().inflate(R.layout.item_ln_ln_header_economy, null);
        TextView textOra = item_orari.findViewById(R.id.textView43);



        // Empty corner cell above the column of day labels.
        textOra.setText("");

        ln_h.addView(item_orari);

        if(Environment.structListDisponib != null) {

            try {

                // Header times come only from the first day, so every day is assumed to list the
                // same slots in the same order. An empty list makes get(0) throw
                // IndexOutOfBoundsException, caught below, and no table is shown.
                for (Disponibilita_Voucher_Bean disponibilita_voucher_bean : Environment.structListDisponib.get(0).getVouchers()) {

                    View item_2 = Engine.getLayoutInflater().inflate(R.layout.item_ln_ln_header_orari_economy, null);
                    TextView textOra2 = item_2.findViewById(R.id.textView43);

                    // getOrario is read as "HHMM - HHMM": "0830 - 1200" gives "08:30" and "12:00".
                    // A shorter or differently separated string throws an
                    // IndexOutOfBoundsException subclass, which the catch below handles.
                    String inizio = disponibilita_voucher_bean.getOrario().split(" - ")[0].substring(0,2) + ":" + disponibilita_voucher_bean.getOrario().split(" - ")[0].substring(2,4);
                    String fine = disponibilita_voucher_bean.getOrario().split(" - ")[1].substring(0,2) + ":" + disponibilita_voucher_bean.getOrario().split(" - ")[1].substring(2,4);

                    textOra2.setText(inizio + "\n" + fine);

                    ln_h.addView(item_2);
                }

                // The header row is attached only after all its slot cells are built.
                ln_Table.addView(item);


                for (int k = 0; k < Environment.structListDisponib.size(); k++) {

                    Disponibilita_Bean disponibilita_bean = Environment.structListDisponib.get(k);

                    View item_table = Engine.getLayoutInflater().inflate(R.layout.item_ln_table_economy, null);

                    LinearLayout ln = item_table.findViewById(R.id.ln);

                    View item_ln_header = Engine.getLayoutInflater().inflate(R.layout.item_ln_ln_header_economy, null);
                    TextView textSetGiorno = item_ln_header.findViewById(R.id.textView43);
                    textSetGiorno.setText(disponibilita_bean.getGiornoSettimana());

                    ln.addView(item_ln_header);

                    //Fasce Orarie
                    for (Disponibilita_Voucher_Bean disponibilita_voucher_bean : Environment.structListDisponib.get(k).getVouchers()) {

                        View item_ln_table = Engine.getLayoutInflater().inflate(R.layout.item_ln_ln_table_economy, null);
                        TextView textSet = item_ln_table.findViewById(R.id.textView43);

                        // "#" is shown as a fixed symbol character; any other value is shown as it
                        // is.
                        if (disponibilita_voucher_bean.getNumeroVouchers().equals("#")) {
                            textSet.setText("\ua74f");
                        } else {
                            textSet.setText(disponibilita_voucher_bean.getNumeroVouchers());
                        }

                        // "-" is shown in black; every other value, including "#", in orange.
                        if (disponibilita_voucher_bean.getNumeroVouchers().equals("-")) {
                            textSet.setTextColor(getResources().getColor(R.color.color_nero));
                        } else {
                            textSet.setTextColor(getResources().getColor(R.color.color_arancio));
                        }


                        // Highlight the current time slot of today (Sunday is the last row)
                        if (Giorno == 1) {

                            // Sunday (DAY_OF_WEEK 1) maps to row 6, so rows are expected in order
                            // from Monday to Sunday.
                            if (k == 6) {
                                // Compares whole hours only: start hour <= Ora < end hour. At
                                // 08:10, "0830 - 1200" is highlighted because minutes are ignored.
                                if (Ora >= Integer.parseInt(disponibilita_voucher_bean.getOrario().split(" - ")[0].substring(0, 2))) {
                                    if (Ora < (Integer.parseInt(disponibilita_voucher_bean.getOrario().split(" - ")[1].substring(0, 2)))) {
                                        // The highlight replaces the text colour chosen above with
                                        // white on an orange background.
                                        textSet.setBackground(getResources().getDrawable(R.drawable.bg_button_radius_orange_circular));
                                        textSet.setTextColor(getResources().getColor(R.color.color_bianco));
                                    }
                                }
                            }

                        } else {

                            // Monday to Saturday map to rows 0 to 5, e.g. Wednesday is 4, so k ==
                            // 2.
                            if ((Giorno - 2) == k) {

                                if (Ora >= Integer.parseInt(disponibilita_voucher_bean.getOrario().split(" - ")[0].substring(0, 2))) {

                                    if (Ora < (Integer.parseInt(disponibilita_voucher_bean.getOrario().split(" - ")[1].substring(0, 2)))) {

                                        textSet.setBackground(getResources().getDrawable(R.drawable.bg_button_radius_orange_circular));
                                        textSet.setTextColor(getResources().getColor(R.color.color_bianco));
                                    }
                                }

                            }

                        }

                        ln.addView(item_ln_table);
                    }

                    ln_Table.addView(item_table);

                }

            } catch (IndexOutOfBoundsException ex) {
                // Stops building at the first bad entry; rows already added to ln_Table stay on
                // screen.
                ex.printStackTrace();
            }

        }
        return view;
    }

}
