/*
 * Binds a JSONArray to a RecyclerView. RecyclerView asks getItemCount for the row count,
 * onCreateViewHolder inflates the subclass's layout into a ViewHolder, and onBindViewHolder hands
 * the element at each position to the subclass's bindItem. The array can be swapped with setData
 * and can be null, which shows no rows.
 */
package brick.common.tetech.uitools.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RecyclerView adapter over a JSONArray: one row per element, inflated from getItemLayout and
 * filled by bindItem with the element as a JSONObject (null when it is not an object).
 */
public abstract class JsonArrayAdapter extends RecyclerView.Adapter<ViewHolder> {

    protected Context context;
    protected JSONArray data;

    public JsonArrayAdapter(Context context, JSONArray data) {
        this.context = context;
        this.data = data;
    }

    protected abstract int getItemLayout(ViewGroup parent, int viewType);

    public abstract void bindItem(JSONObject item, int position, ViewHolder vh);

    /**
     * Replaces the rows. The caller notifies the change.
     */
    public void setData(JSONArray data) {
        this.data = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself; parent is
        // still passed so its layout params apply.
        return new ViewHolder(LayoutInflater.from(context).inflate(getItemLayout(parent, viewType), parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Never reached with null data, since getItemCount then reports 0 rows.
        bindItem(data.optJSONObject(position), position, holder);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.length();
    }
}
