/*
 * Shows a list of wallet top-ups as rows with description, expiry date, amount and remaining
 * balance in euros, plus a coloured status dot. onCreateViewHolder inflates a row, and the
 * ViewHolder looks up its views once. onBindViewHolder fills the texts from the item at that
 * position, then calls bind. bind asks the static calcolaColorePallinoWallet for a colour name and
 * tints the dot with it. The constructor stores the given list itself, so rows reflect whatever
 * that list holds when the RecyclerView asks for them.
 */
package com.app.day.Adapter;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.day.Beans.RicaricheWallet;
import com.app.day.Engine.Engine;
import com.app.day.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Recycle_WalletList_Adapter extends RecyclerView.Adapter<Recycle_WalletList_Adapter.ViewHolder> {

    /**
     * Shared by every instance; the pattern gives a two-digit day and month and a four-digit year,
     * separated by slashes.
     */
    private static final SimpleDateFormat OUTPUT_FORMATTER = new SimpleDateFormat("dd/MM/yyyy");

    private List<RicaricheWallet> ricricheList;

    private Activity context;

    public Recycle_WalletList_Adapter(Activity context, List<RicaricheWallet> s) {
        this.context = context;
        this.ricricheList = s;
    }

    @Override
    public Recycle_WalletList_Adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_list_wallet, parent, false);
        return new Recycle_WalletList_Adapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(Recycle_WalletList_Adapter.ViewHolder holder, int position) {
        // position runs from 0 to getItemCount() minus one, so it indexes the list directly.
        RicaricheWallet currentItem = ricricheList.get(position);


        holder.description.setText(currentItem.getDescription().toString());
        holder.expiryDateTextView.setText(OUTPUT_FORMATTER.format(currentItem.getExpirydate()));
        // Amount and available are strings; each is passed through Engine.formatStringAsDouble and
        // followed by the euro sign.
        holder.amount.setText(Engine.formatStringAsDouble(currentItem.getAmount()) + " €");
        holder.residue.setText(Engine.formatStringAsDouble(currentItem.getAvailable()) + " €");

        holder.bind(currentItem);

    }

    @Override
    public int getItemCount() {
        return ricricheList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageView Immagine;
        TextView description, expiryDateTextView, amount, residue;
        private TextView colorIndicator;

        public ViewHolder(View view)
        {
            super(view);
            this.Immagine = (ImageView) view.findViewById(R.id.img);
            this.description = (TextView) view.findViewById(R.id.textView160);
            this.expiryDateTextView = (TextView) view.findViewById(R.id.textView161);
            this.amount = (TextView) view.findViewById(R.id.textView162);
            this.residue = (TextView) view.findViewById(R.id.textView163);
        }

        public void bind(RicaricheWallet item) {

            String color = calcolaColorePallinoWallet(item);

            // Each list pairs a single empty state set with one colour, so the tint applies in
            // every view state. All three lists are rebuilt from Engine.getContext() resources on
            // each bind.
            ColorStateList verde = new ColorStateList(new int[][]{new int[]{}}, new int[]{Engine.getContext().getResources().getColor(R.color.color_verde_acido)});
            ColorStateList nero = new ColorStateList(new int[][]{new int[]{}}, new int[]{Engine.getContext().getResources().getColor(R.color.color_nero)});
            ColorStateList rosso = new ColorStateList(new int[][]{new int[]{}}, new int[]{Engine.getContext().getResources().getColor(R.color.color_rosso_cadhoc)});

            switch (color) {
                case "green":
                    Immagine.setBackgroundTintList(verde);
                    break;
                case "red":
                    Immagine.setBackgroundTintList(rosso);
                    break;
                case "black":
                    Immagine.setBackgroundTintList(nero);
                    break;
                // Reached for "not-managed": no tint is set, so the image keeps the tint it
                // already had.
                default:
                    break;

            }
        }
    }

    /**
     * Status dot colour: green if not expired with balance left, red if the balance is zero,
     * black if expired with balance left.
     */
    public static String calcolaColorePallinoWallet(RicaricheWallet item) {

        // Counts as expired only when the current time is strictly after the expiry date.
        boolean scadenzaPassata = new Date().after(item.getExpirydate());
        double saldoWallet = 0.0;

        // A balance string that cannot be parsed leaves the balance at 0.0, so the row is shown as
        // red.
        try {
            saldoWallet = Double.parseDouble(item.getAvailable());
        } catch (NumberFormatException e) {

        }

        // Examples: a balance of "12.50" before expiry gives green. "0" gives red whether or not
        // the item has expired. "12.50" after expiry gives black. A negative balance such as "-3"
        // matches no branch and falls through.
        if (!scadenzaPassata && saldoWallet > 0) {
            return "green";
        } else if (saldoWallet == 0) {
            return "red";
        } else if (scadenzaPassata && saldoWallet > 0) {
            return "black";
        }

        return "not-managed";
    }
}
