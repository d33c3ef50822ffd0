/*
 * Describes one ticket line with its price, label, count, date and selection state. Its ticket id
 * links it to an entry in the "amounts" array of an attached JSON object. setJson must provide
 * that object before getNumberOfTickets can return anything other than the fallback of 1.
 */
package telvero.example.gse.keolislecteurv1.account2;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import base.common.android.app.utils.ErrorLogger;

public class TicketLine {

    public double price;
    public String label;
    public Integer count;
    public Date date;
    public JSONObject json;
    public int ticketId = -1;
    public boolean selected = false;
    public static boolean initialized;

    /**
     * Returns the Quantite of the first "amounts" entry whose Id equals ticketId. For example,
     * with [{Id:3,Quantite:2}] a ticketId of 3 gives 2, while 5 gives 1. A null json, a missing
     * array or a bad entry is logged and also gives 1.
     */
    public int getNumberOfTickets() {

        try {
            JSONArray amounts = json.getJSONArray("amounts");
            if (amounts == null) {
                return 1;
            }

            for (int i = 0; i < amounts.length(); i++) {
                JSONObject amount = amounts.getJSONObject(i);
                if (amount.getInt("Id") == ticketId) {
                    return amount.getInt("Quantite");
                }
            }
        } catch (Exception e) {
            ErrorLogger.log("getNumberOfTickets", TicketLine.class, e);
        }


        return 1;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    /**
     * Unboxes ticketId into an int, so a null ticketId throws NullPointerException.
     */
    public TicketLine(double price, String label, Integer count, Integer ticketId) {
        this.price = price;
        this.label = label;
        this.count = count;
        this.ticketId = ticketId;
    }

}
