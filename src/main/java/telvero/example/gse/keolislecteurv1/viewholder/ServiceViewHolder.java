/*
 * One row of a services list; a tap on the row starts an external or in-app action chosen by the
 * row's adapter position. The holder registers itself as the row's click listener and keeps the
 * row's Context, which it uses to start the chosen activity.
 */
package telvero.example.gse.keolislecteurv1.viewholder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.WizardsActivity;
import telvero.example.gse.keolislecteurv1.font.RobotoTextView;

public class ServiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public ImageView serviceIcon;
    public RobotoTextView serviceName;
    public RobotoTextView serviceIndication;
    /**
     * Taken from the row view, so it is the Context the list was inflated with.
     */
    private final Context context;

    public ServiceViewHolder(View itemView) {
        super(itemView);
       context = itemView.getContext();
        // The whole row is the click target, not just the icon or text.
        itemView.setOnClickListener(this);

        serviceName = (RobotoTextView) itemView.findViewById(R.id.service_name);
        serviceIndication = (RobotoTextView) itemView.findViewById(R.id.service_icon_indication);
        serviceIcon =  (ImageView) itemView.findViewById(R.id.service_icon);
    }

    @Override
    public void onClick(View v) {

            Intent intent = null;
        // getAdapterPosition() selects the action. 0 opens the store listing, 1 a mail draft, 2 WizardsActivity and
        // 3 the website in a browser.
        if ( getAdapterPosition()== 0) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.transitapp&hl=fr"));
        } else if (getAdapterPosition() == 1) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("mailto:?subject=Application Mobile PassPass Easy Card&body=&to=contact@transit.example"));

        } else if ( getAdapterPosition()== 2) {
            // An explicit intent to an activity inside this app; the other three are resolved by
            // the system.
            intent = new Intent(context, WizardsActivity.class);

        } else if ( getAdapterPosition() == 3) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse("https://www.transit.example/"));
        }else {
            // Any other position, including RecyclerView.NO_POSITION while the row is detached,
            // shows a toast and returns, so startActivity never receives a null intent.
            Toast.makeText(v.getContext(), "Action non reconnu", Toast.LENGTH_SHORT).show();
            return;
        }

        // If no installed app can handle the intent, startActivity throws
        // ActivityNotFoundException, and nothing here catches it.
        context.startActivity(intent);
        }
    }
