/*
 * Holds one account movement parsed by Gson, with its date, time, type and amount as text and its
 * pos and portal parts kept as untyped JSON trees. Those two parts are decoded only on demand by
 * the as-object and as-array getters, each of which checks the shape the tree actually has and
 * returns null for the other shape. Java serialization goes through writeObject and readObject,
 * which swap the two trees for their JSON text and back again. Both methods follow the field list
 * in serialPersistentFields, so all three must name the same fields.
 */
package com.app.day.Beans.GiftCardCadhoc;

import com.app.day.Beans.BuoniCadHoc.PortalMovimenti;
import com.app.day.Beans.BuoniCadHoc.PosMovimenti;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;

public class itemMovimentiDetails implements Serializable {
        @SerializedName("datetime")
        @Expose
        private String datetime;
        @SerializedName("date")
        @Expose
        private String date;
        @SerializedName("time")
        @Expose
        private String time;
        @SerializedName("type")
        @Expose
        private String type;
        @SerializedName("amount")
        @Expose
        private String amount;
        /**
         * Kept untyped so Gson accepts whatever shape arrives; typed access goes through
         * getPosAsObject or getPosAsArray.
         */
        @SerializedName("pos" )
        @Expose
        private JsonElement pos;
        @SerializedName("portal" )
        @Expose
        private JsonElement portal;
        // pos and portal are written as JSON text when Java-serialized
        private static final ObjectStreamField[] serialPersistentFields = {
                new ObjectStreamField("datetime", String.class),
                new ObjectStreamField("date", String.class),
                new ObjectStreamField("time", String.class),
                new ObjectStreamField("type", String.class),
                new ObjectStreamField("amount", String.class),
                new ObjectStreamField("posJson", String.class),
                new ObjectStreamField("portalJson", String.class)
        };

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public JsonElement getPos() {
        return pos;
    }

    public void setPos(JsonElement pos) {
        this.pos = pos;
    }

    public JsonElement getPortal() {
        return portal;
    }

    public void setPortal(JsonElement portal) {
        this.portal = portal;
    }


    // "portal" and "pos" may arrive either as a single object or as an array
    public PortalMovimenti getPortalAsObject(){
        // A missing value or a JSON null fails isJsonObject, so both give null, as does an array;
        // each call builds a new Gson and a fresh PortalMovimenti, so changes to the result do not
        // reach portal.
        if(portal != null && portal.isJsonObject()){
            return new Gson().fromJson(portal, PortalMovimenti.class);
        }
        return null;
    }

    public PortalMovimenti[] getPortalAsArray(){
        // Returns null unless portal is an array; an empty array gives a zero-length
        // PortalMovimenti array, not null.
        if(portal != null && portal.isJsonArray()){
            return new Gson().fromJson(portal, PortalMovimenti[].class);
        }
        return null;
    }

    public PosMovimenti getPosAsObject(){
        if(pos != null && pos.isJsonObject()){
            return new Gson().fromJson(pos, PosMovimenti.class);
        }
        return null;
    }

    public PosMovimenti[] getPosAsArray(){
        if(pos != null && pos.isJsonArray()){
            return new Gson().fromJson(pos, PosMovimenti[].class);
        }
        return null;
    }

    /**
     * Writes exactly the seven names listed in serialPersistentFields; putting a name that is not
     * in that list makes PutField.put throw IllegalArgumentException.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        ObjectOutputStream.PutField fields = out.putFields();
        fields.put("datetime", datetime);
        fields.put("date", date);
        fields.put("time", time);
        fields.put("type", type);
        fields.put("amount", amount);
        // Example: a pos object {"id":7} is stored as the text {"id":7}, and readObject parses
        // that text back into an equal tree.
        fields.put("posJson", pos == null ? null : pos.toString());
        fields.put("portalJson", portal == null ? null : portal.toString());
        out.writeFields();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField fields = in.readFields();
        datetime = (String) fields.get("datetime", null);
        date = (String) fields.get("date", null);
        time = (String) fields.get("time", null);
        type = (String) fields.get("type", null);
        amount = (String) fields.get("amount", null);
        // The default null also covers a stream that lacks the field, so an absent posJson or
        // portalJson leaves the tree null.
        String posJson = (String) fields.get("posJson", null);
        String portalJson = (String) fields.get("portalJson", null);
        // Parsed by a new Gson into a generic JsonElement, so the object-or-array distinction is
        // restored for the getters above.
        pos = posJson == null ? null : new Gson().fromJson(posJson, JsonElement.class);
        portal = portalJson == null ? null : new Gson().fromJson(portalJson, JsonElement.class);
    }
}
