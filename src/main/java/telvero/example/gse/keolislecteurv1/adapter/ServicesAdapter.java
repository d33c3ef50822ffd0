/*
 * RecyclerView adapter that fills a ServiceViewHolder from each ServiceItem, one row per list
 * element. Each row gets the item's name, its indication text and its icon drawable resource.
 */
package telvero.example.gse.keolislecteurv1.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.model.ServiceItem;
import telvero.example.gse.keolislecteurv1.viewholder.ServiceViewHolder;

public class ServicesAdapter extends RecyclerView.Adapter<ServiceViewHolder> {
    private List<ServiceItem> services;

    public ServicesAdapter(Context context, List<ServiceItem> services) {
        // The list is held by reference. Changes to it appear only after the adapter is notified.
        this.services = services;
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    @Override
    public void onBindViewHolder(ServiceViewHolder holder, int position) {
        // position indexes straight into services, so it must stay within getItemCount.
        holder.serviceName.setText(services.get(position).getName());
        holder.serviceIndication.setText(services.get(position).getIndication());
        holder.serviceIcon.setImageResource(services.get(position).getIconRes());

    }

    @Override
    public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Each new row is inflated from the services item layout and wrapped in a holder. The
        // holder's fields are then reused by onBindViewHolder.
        View v = inflater.inflate(R.layout.item_transpole_services, null);

        return new ServiceViewHolder(v);
    }

}
