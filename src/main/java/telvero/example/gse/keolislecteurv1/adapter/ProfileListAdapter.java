/*
 * Shows a mixed list where Profile objects become clickable detail rows and every other item is
 * shown as a section header. getItemViewType decides the row kind from each item's runtime type.
 * getView uses that kind both to choose which layout to inflate and to decide which fields to
 * fill. isEnabled uses it to make header rows non-clickable. Declaring two view types lets the
 * list hand back a recycled view only for a row of the same kind.
 */
package telvero.example.gse.keolislecteurv1.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.account2.Profile;

public class ProfileListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Every element that is not a Profile is cast to String in getView, so each other element must
     * be a String header.
     */
    private ArrayList<Object> items;

    public ProfileListAdapter(Context context, ArrayList<Object> items) {
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just its position, so ids shift when items are inserted or removed.
        return position;
    }

    // Creates or reuses a row: either a profile entry or a section header
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        // A non-null convertView already has the right layout, because recycling is keyed by the
        // two view types.
        if (convertView == null) {
            if(type == 0)
                convertView = inflater.inflate(R.layout.itemlist_profile_details, parent, false);
            else if(type == 1)
                convertView = inflater.inflate(R.layout.itemlist_profiles_header, parent, false);
        }


        if (type == 0) {
            Profile profile = (Profile) getItem(position);
            // Views are looked up on every bind, since no holder is cached on the row.
            TextView title = convertView.findViewById(R.id.ProfileTitle);
            TextView descr = convertView.findViewById(R.id.ProfileDescription);
            TextView date = convertView.findViewById(R.id.ProfileDate);
            title.setText(profile.getTitle());
            descr.setText(profile.getDescription());
            date.setText(profile.getDate());
        } else if (type == 1) {
            String header = (String) getItem(position);
            TextView tv = convertView.findViewById(R.id.headerTitle);
            tv.setText(header);
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Runtime type decides the row kind: a Profile gives 0, while anything else, including
        // null, gives 1.
        if (getItem(position) instanceof Profile) {
            return 0;
        } else {
            return 1;
        }
    }

}
