/*
 * Lists the objects of a JSON array, one row each, and shows each object's "Quantite" value as the
 * row title through the base adapter's bindView hook.
 */
package telvero.example.gse.keolislecteurv1.adapter;

import android.content.Context;
import android.view.View;

import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.ItemListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuantityListAdapter extends ItemListAdapter<JSONArray, JSONObject> {
    public QuantityListAdapter(Context context, JSONArray items, int layoutId) {
        super(context, items, layoutId);
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // optJSONObject gives null for an out-of-range position or an element that is not an
        // object.
        return items.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void bindView(JSONObject item, int position, View v) {
        // A missing "Quantite" key yields empty text rather than an exception.
        findTextView(R.id.item_title).setText(item.optString("Quantite"));
    }
}
