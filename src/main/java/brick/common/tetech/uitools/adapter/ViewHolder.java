/*
 * Wraps an inflated row view and looks up its text views by id on every request, with no caching.
 */
package brick.common.tetech.uitools.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row holder for JsonArrayAdapter: the row's views are found by id on demand.
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    public ViewHolder(View itemView) {
        super(itemView);
    }

    public TextView getTextView(int id) {
        return (TextView) itemView.findViewById(id);
    }
}
