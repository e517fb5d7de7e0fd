/*
 * Turns one movement record from a JSON object into a serializable value. Scalar fields are copied
 * with the opt* getters and the timestamp is parsed by ConvertDate. A voucher summary is always
 * attached, and a point of sale is attached only when the type is not a recharge. Instances sort
 * in ascending order of their parsed timestamp.
 */
package com.app.day.Beans.Movimenti;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class Movimenti implements Serializable, Comparable<Movimenti> {

    private Calendar DateTime;
    private String Type;
    private String Descrizione;
    private String RicaricaCodice;
    private boolean Somma;
    private double Amount;
    private String subtype;
    private String pnr_code;

    private Movimenti_VoucherItem Vouchers;
    private MovimentiPos Pos;


    public Movimenti(JSONObject item) {
        // A missing key gives optString's empty string, which fails to parse. DateTime is
        // therefore null in that case, and for any text not in the yyyyMMdd HHmmss form.
        DateTime = ConvertDate(item.optString("datetime"));
        Type = item.optString("type");
        Descrizione = item.optString("description");
        RicaricaCodice = item.optString("recharge_code");
        Somma = item.optBoolean("sum");
        // optDouble yields NaN when the key is absent or not numeric.
        Amount = item.optDouble("amount");
        subtype = item.optString("subtype");
        pnr_code = item.optString("pnr_code");


        // vouchers arrives either as an object with its own amount and quantity or as a bare
        // count. For a count of 3 on a movement of 10.5, the item becomes amount 10.5 and quantity
        // 3; a missing key gives quantity 0.
        JSONObject objectVoucherItem = item.optJSONObject("vouchers");
        if(objectVoucherItem!=null)
        {
            Vouchers = new Movimenti_VoucherItem(objectVoucherItem);
        } else {
            int quantity = item.optInt("vouchers");
            Vouchers = new Movimenti_VoucherItem(Amount,quantity);
        }
        // Type cannot be null because optString defaults to an empty string. Recharge movements,
        // and any without a pos object, leave Pos null.
        if(!(Type.toLowerCase().equals("recharge")))
        {
            JSONObject objectPos = item.optJSONObject("pos");
            if(objectPos!=null)
            {
                Pos = new MovimentiPos(objectPos);
            }
        }

    }


    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public Calendar getDateTime() {
        return DateTime;
    }


    public String getType() {
        return Type;
    }

    public String getDescrizione() {
        return Descrizione;
    }

    public String getRicaricaCodice() {
        return RicaricaCodice;
    }

    public boolean isSomma() {
        return Somma;
    }

    public Movimenti_VoucherItem getVouchers() {
        return Vouchers;
    }

    public void setVouchers(Movimenti_VoucherItem vouchers) {
        Vouchers = vouchers;
    }

    public MovimentiPos getPos() {
        return Pos;
    }

    public double getAmount() {
        return Amount;
    }

    public void setAmount(double amount) {
        Amount = amount;
    }

    public String getPnr_code() {
        return pnr_code;
    }

    public void setPnr_code(String pnr_code) {
        this.pnr_code = pnr_code;
    }

    /**
     * Builds a fresh Calendar on each call and parses in the device's default time zone. It
     * returns null after printing the ParseException.
     */
    public Calendar ConvertDate(String datestring)
    {
        Calendar calendar = Calendar.getInstance();

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss");
            calendar.setTime(sdf.parse(datestring));
            return calendar;

        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

    }


    /**
     * Both timestamps must be non-null, because Calendar.compareTo is called on one and handed the
     * other.
     */
    @Override
    public int compareTo(Movimenti other) {
        return getDateTime().compareTo(other.getDateTime());
    }

}
