/*
 * Shows the JSON contracts offered for sale as RecyclerView rows and starts a payment when a row's
 * plus icon is tapped. Each row is read straight from the JSONArray given to the constructor, and
 * its title, icon and price are written into a ContractToSaleViewHolder. A tap asks ContractUtils
 * to turn the offer into a card contract, using the contracts held by the HomeActivity that hosts
 * the list. SpirtechApplication then opens the payment dialog with that contract, the activity's
 * card contents and the row position.
 */
package telvero.example.gse.keolislecteurv1.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;

import base.common.android.app.utils.ErrorLogger;
import telvero.example.gse.keolislecteurv1.HomeActivity;
import telvero.example.gse.keolislecteurv1.PaymentProcessDialogActivity;
import telvero.example.gse.keolislecteurv1.ProductImages;
import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.contract.ContractUtils;
import telvero.example.gse.keolislecteurv1.viewholder.ContractToSaleViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class of the adapter containing all logic about contracts about recycler view
 */
public class ContractToSaleAdapter extends RecyclerView.Adapter<ContractToSaleViewHolder> {

    /**
     * Must be a HomeActivity, because onBindViewHolder casts it; only JSONException is caught
     * there, so any other Context makes binding fail with a ClassCastException.
     */
    private Context context;
    /**
     * Row count and row data are read from this array at every call, so a replaced or edited array
     * shows only after the adapter is notified.
     */
    public JSONArray items;


    public ContractToSaleAdapter(Context context, JSONArray contractsToSale){
        items = contractsToSale;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    @Override
    public ContractToSaleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contract_to_sale, parent, false);
        return new ContractToSaleViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ContractToSaleViewHolder holderContractToSale, final int positionContractToSale) {
        try {
            final HomeActivity homeActivity = (HomeActivity) context;

            final JSONObject datasContractToSale = items.getJSONObject(positionContractToSale);

            // A missing or non-numeric Montant becomes 0.0, which shows as a zero price.
            double montant = datasContractToSale.optDouble("Montant", 0.0);

            DecimalFormat format = new DecimalFormat("0.00");

            // Example: Montant 12.5 and Devise "EUR" give "12.50 EUR", using the default locale's
            // decimal separator; a missing Devise leaves the text ending in a bare space.
            String prixContractToSale = format.format(montant)+" "+datasContractToSale.optString("Devise");

            holderContractToSale.plusIcon.setImageResource(R.drawable.add_reload_btn_icon);
            // The title and the subtitle drop the "anyType{}" placeholder from Type. A missing Type
            // or Libelle throws JSONException, and the rest of the binding is skipped.
            holderContractToSale.saleName.setText(datasContractToSale.getString("Type").replace("anyType{}", "") +" "+ datasContractToSale.getString("Libelle"));
            holderContractToSale.saleSubtitle.setText(datasContractToSale.getString("Type").replace("anyType{}", ""));
            // The image key joins the raw Type and Libelle with no space and keeps any
            // "anyType{}", unlike the title; missing fields become empty strings here instead of
            // throwing.
            holderContractToSale.saleIcon.setImageResource(ProductImages.getProductImage(datasContractToSale.optString("Type") + datasContractToSale.optString("Libelle")));
            holderContractToSale.salePrice.setText(prixContractToSale);

            holderContractToSale.plusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the row data and position captured when this row was bound, not
                    // whatever the holder shows at tap time.
                    JSONObject contractToBuild = ContractUtils.getContractInCardFromAvailableContract(datasContractToSale, homeActivity.contracts);

                    SpirtechApplication.launchPaymentDialog(contractToBuild, homeActivity.cardContents, homeActivity.additionalInfo, positionContractToSale, PaymentProcessDialogActivity.class);
                }
            });


        } catch (JSONException e) {
            // After a failure the remaining views of this holder keep whatever an earlier binding
            // put in them.
            ErrorLogger.log("onBindViewHolder", ContractToSaleAdapter.class, e);

        }
    }


}
