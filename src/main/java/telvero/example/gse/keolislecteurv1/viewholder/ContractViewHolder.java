/*
 * Holds the views of one contract row, looked up by id once per holder so a binding adapter can
 * set them directly. The fields are public and non-final. The constructor sets no text, images or
 * listeners, so all content and behaviour come from whoever binds the holder.
 */
package telvero.example.gse.keolislecteurv1.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.font.FontAwesomeIconsTextView;

public class ContractViewHolder extends RecyclerView.ViewHolder {
    public CardView cardList;
    public TextView leastIndicator, remainingContracts, validityDate, alertText;
    public ImageView contractIcon, reloadIcon;
    public TextView contractName;
    public TextView contractSubtitle;
    public LinearLayout inUseLayout;
    public FontAwesomeIconsTextView inUseIcon;
    public RelativeLayout backLayout;

    public ContractViewHolder(View itemView, ViewGroup parent) {
        super(itemView);


        // Each cast must match the widget type the layout declares for that id; an id absent from
        // the layout leaves its field null instead of failing here.
        cardList = (CardView) itemView.findViewById(R.id.cardlist_item);
        leastIndicator = (TextView) itemView.findViewById(R.id.least_indicator);
        remainingContracts = (TextView) itemView.findViewById(R.id.remaining_contracts);
        validityDate = (TextView) itemView.findViewById(R.id.validity_date);
        contractIcon = (ImageView) itemView.findViewById(R.id.contract_icon);
        contractName = (TextView) itemView.findViewById(R.id.contract_name);
        contractSubtitle = (TextView) itemView.findViewById(R.id.contract_subtitle);
        reloadIcon = (ImageView) itemView.findViewById(R.id.reload_icon);
        inUseLayout = (LinearLayout) itemView.findViewById(R.id.InUseLayout);
        // A custom TextView subclass, so the layout must declare this class for that id or the
        // cast fails.
        inUseIcon = (FontAwesomeIconsTextView) itemView.findViewById(R.id.InUseIcon);
        LinearLayout validityLayout = (LinearLayout) itemView.findViewById(R.id.validityLayout);
        backLayout = (RelativeLayout) itemView.findViewById(R.id.back);
        alertText = (TextView) itemView.findViewById(R.id.textAlert);


    }
}
