/*
 * Shows a borderless full-screen dialog with a product icon, a product label and a contract text,
 * which a single button closes. Callers pass the three values through setDetails before the dialog
 * is shown, and onCreateView copies them into the inflated layout once; the title always comes
 * from the more_info string.
 */
package telvero.example.gse.keolislecteurv1.account;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.font.RobotoTextView;

public class ContractDetailsDialog extends DialogFragment {

    public String productLabel;
    public String contractText;
    public int productIconRes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_contract_details_layout, container, false);
        // The title feature must be requested before the window content is set, which for a
        // DialogFragment happens after onCreateView returns; with the transparent background, only
        // the inflated layout's own drawing shows.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((RobotoTextView) root.findViewById(R.id.dialog_contract_details_title)).setText(getString(R.string.more_info));
        ((ImageView) root.findViewById(R.id.dialog_contract_details_product_icon)).setImageResource(productIconRes);
        ((RobotoTextView) root.findViewById(R.id.dialog_contract_details_product_label)).setText(productLabel);
        ((RobotoTextView) root.findViewById(R.id.dialog_contract_details_text)).setText(contractText);
        ((Button) root.findViewById(R.id.neutral_contract_details_dialog_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();

            }
        });
        return root;
    }

    /**
     * Returns this so it can be chained after construction; it must run before the view is
     * created, because onCreateView reads these fields only once.
     */
    public ContractDetailsDialog setDetails(String productLabel, String contractText, int productIconRes) {

        this.productLabel = productLabel;
        this.contractText = contractText;
        this.productIconRes = productIconRes;

        return this;

    }


}
