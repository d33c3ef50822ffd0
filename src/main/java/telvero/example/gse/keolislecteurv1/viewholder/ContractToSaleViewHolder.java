/*
 * Holds the views of one contract-for-sale row, found by id once when the holder is created, so
 * ContractToSaleAdapter can set text, images and the click listener on each bind without searching
 * the layout again.
 */
package telvero.example.gse.keolislecteurv1.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import telvero.example.gse.keolislecteurv1.R;

public class ContractToSaleViewHolder extends RecyclerView.ViewHolder {
    public ImageView saleIcon, plusIcon;
    public TextView saleName;
    public TextView saleSubtitle;
    public TextView salePrice;

    public ContractToSaleViewHolder(View itemView) {
        super(itemView);

        // Each cast must match the view type declared in item_contract_to_sale, or the holder
        // fails with a ClassCastException.
        CardView cardList = (CardView) itemView.findViewById(R.id.cardlist_item_contract_to_sale);
        saleIcon = (ImageView) itemView.findViewById(R.id.contract_icon_contract_to_sale);
        saleName = (TextView) itemView.findViewById(R.id.contract_name_contract_to_sale);
        saleSubtitle = (TextView) itemView.findViewById(R.id.contract_subtitle_contract_to_sale);
        plusIcon = (ImageView) itemView.findViewById(R.id.plus_icon_contract_to_sale);
        salePrice = (TextView) itemView.findViewById(R.id.contract_to_sale_price);
    }
}
