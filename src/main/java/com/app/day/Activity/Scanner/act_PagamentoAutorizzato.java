/*
 * Shows the receipt after a scanned payment is authorized: onCreate reads the Payment and
 * Qrcode_Result extras, colours the container, and fills in the point-of-sale name and address,
 * the operation code, a label, an amount and the current local time. The amount comes from the
 * payment's second description, or else from CalcolaTotaleBuoni. It is replaced by the selected
 * meal menu when the shared Environment state holds one.
 */
package com.app.day.Activity.Scanner;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.day.Beans.Item_SaldoBuono;
import com.app.day.Beans.Payment;
import com.app.day.Beans.Qrcode_Result;
import com.app.day.Engine.Environment;
import com.app.day.R;

import java.util.Calendar;
import java.util.List;

public class act_PagamentoAutorizzato extends AppCompatActivity {

    private TextView data_ora;
    private TextView codice_op;
    private TextView totale_buoni;
    private TextView Chiudi;
    private TextView lbldescrizione1;
    private TextView indirizzo_1;
    private TextView indirizzo_2;
    private String descrizione_1;
    private String descrizione_2;

    RelativeLayout Rl_Container;

    /**
     * Swallowing the back key leaves the close button's finish() as the only exit.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_pay_ok);

        data_ora = findViewById(R.id.data_ora);
        codice_op = findViewById(R.id.codice_op);
        totale_buoni = findViewById(R.id.totale_buoni);
        lbldescrizione1 = findViewById(R.id.textView5);
        indirizzo_1 = findViewById(R.id.indirizzo_1);
        indirizzo_2 = findViewById(R.id.indirizzo_2);
        Rl_Container = findViewById(R.id.container);
        Chiudi = findViewById(R.id.chiudi);

        Payment Pagamento = (Payment) getIntent().getSerializableExtra("pagamento");
        Qrcode_Result Scannerizzati = (Qrcode_Result) getIntent().getSerializableExtra("Scanned");

        // Color.parseColor throws IllegalArgumentException unless the operation colour is in a
        // form such as #RRGGBB.
        Rl_Container.setBackgroundColor(Color.parseColor(Pagamento.getOperationColor()));

        descrizione_1 = Pagamento.getDescrizione_1();
        descrizione_2 = Pagamento.getDescrizione_2();

        // Nome POS ed indirizzo POS
        indirizzo_1.setText(Pagamento.getPOS().getName());
        // The street name comes from the payment's POS, while the number, postcode and city come
        // from the scanned result's POS.
        indirizzo_2.setText(Pagamento.getPOS().getLocation().getAddress().getStreetAddress().getStreet_Name() + ", " + Scannerizzati.getPOS().getLocation().getAddress().getStreetAddress().getStreet_No() + " " + Scannerizzati.getPOS().getLocation().getAddress().getPostCode() + " " + Scannerizzati.getPOS().getLocation().getAddress().getCity());

        codice_op.setText(Scannerizzati.getPayment_Allowed().getOperationCode());

        // A null description is not equal to "", so only an exactly empty one falls back to the
        // total-amount label.
        if (!"".equals(descrizione_1)) {
            lbldescrizione1.setText(descrizione_1);
        } else {
            lbldescrizione1.setText(getResources().getString(R.string.pay_ok_importo_totale));
        }
        if ("".equals(descrizione_2))
            totale_buoni.setText(CalcolaTotaleBuoni(Scannerizzati));
        else
            totale_buoni.setText(descrizione_2);


        // if a meal menu is already selected, show it instead of the total
        if (Environment.AccountPredefinito != null) {
            if (Environment.AccountPredefinito.getCustomerAccount() != null) {
                if (Environment.AccountPredefinito.getCustomerAccount().getCustomerType() != null) {
                    // This check runs after the label and total are set. So for customer type E, a
                    // non-empty menu list and a non-empty selected description, it overrides both.
                    if (Environment.AccountPredefinito.getCustomerAccount().getCustomerType().equals("E")) {
                        if (Environment.structMealMenu != null && Environment.structMealMenuSelected != null) {
                            if (!Environment.structMealMenu.isEmpty()) {
                                if (!Environment.structMealMenuSelected.getDescrizioneMenu().equals("")) {
                                    totale_buoni.setText(Environment.structMealMenuSelected.getDescrizioneMenu());
                                    lbldescrizione1.setAllCaps(false);
                                    lbldescrizione1.setText("Menù Selezionato:");
                                }
                            }
                        }
                    }
                }
            }
        }

        Calendar now = Calendar.getInstance();
        // Calendar months are zero-based, hence the +1. Month, hour and minute are zero-padded but
        // the day is not, so day 5 of month index 2 at 9:07 shows "5/03/<year>  09:07".
        data_ora.setText(now.get(Calendar.DAY_OF_MONTH) + "/" + ((now.get(Calendar.MONTH) + 1) < 10 ? "0" + (now.get(Calendar.MONTH) + 1) : (now.get(Calendar.MONTH) + 1)) + "/" + now.get(Calendar.YEAR) + "  " + (now.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + now.get(Calendar.HOUR_OF_DAY) : now.get(Calendar.HOUR_OF_DAY)) + ":" + (now.get(Calendar.MINUTE) < 10 ? "0" + now.get(Calendar.MINUTE) : now.get(Calendar.MINUTE)));

        Chiudi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Sums used count times amount over each balance entry; an empty list gives 0.00.
     */
    public String CalcolaTotaleBuoni(Qrcode_Result Scannerizzati) {

        double Totale = 0.00d;
        List<Item_SaldoBuono> Buoni = Scannerizzati.getPayment_Allowed().getBalance();

        for (Item_SaldoBuono Buono : Buoni) {

            // For example, 2 used at 5.29 plus 1 at 8.00 gives 10.58 + 8.00 = 18.58.
            Totale += (Buono.getUsati() * Buono.getAmount());
        }

        // The default locale sets the decimal separator, so this may read "18,58 €".
        return (String.format("%.2f", Totale) + " €");
    }

}
