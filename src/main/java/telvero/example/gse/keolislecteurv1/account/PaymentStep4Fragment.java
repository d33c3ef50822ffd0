/*
 * Shows the last payment screen. onSetup fills the label, price, icon and, for a selected product,
 * the start date from the hosting PaymentProcessDialogActivity's paymentData. updateProgress moves
 * the load bar from any thread by posting to the UI thread. Becoming visible logs the screen and
 * slides the card prompt in, cancel closes the activity, and the done button returns home.
 */
package telvero.example.gse.keolislecteurv1.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import java.text.DecimalFormat;
import java.util.Calendar;

import telvero.example.gse.keolislecteurv1.HomeActivity;
import telvero.example.gse.keolislecteurv1.PaymentProcessDialogActivity;
import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.DateFormats;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.view.BaseViewFinder;

public class PaymentStep4Fragment extends BaseViewFinder<PaymentProcessDialogActivity> {

    public PaymentStep4Fragment(){

        new Handler();

    }
    /**
     * progress is a fraction from 0 to 1, turned into a whole percent by truncation, so 0.427 sets
     * the bar to 42 and the text to "42%"; getActivity() must not be null here.
     */
    public void updateProgress(final double progress){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getProgressBar(R.id.load_progress_bar).setProgress((int) (progress * 100));
                getTextView(R.id.load_progres_indicator).setText((int) (progress * 100) + "%");

            }
        });

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        PaymentProcessDialogActivity parent = (PaymentProcessDialogActivity) getActivity();

        getButton(R.id.cancel_reloading_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();

            }
        });

        getButton(R.id.ok_payment_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpirtechApplication.launchHome(HomeActivity.class);
            }
        });
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        super.onVisibilityChanged(isVisible);


        if(isVisible) {
            sendScreen("Paiement étape 4");
            getCardPresentingPrompterView(R.id.cardPrompter).slideInCard();
        }

    }

    @Override
    protected int getLayoutId() {

        return R.layout.fragment_confirmation_pay_step_4;
    }

    @Override
    public void onSetup() {
        PaymentProcessDialogActivity activity = (PaymentProcessDialogActivity) getActivity();

        // Without paymentData the views keep their layout values, and the date line is written
        // only for a selected product.
        if (activity.paymentData != null) {
            if(activity.paymentData.selected){

                String backText = "";
                // Monthly passes show their last valid day as well
                if(activity.paymentData.label.toLowerCase().contains("mensuel")){
                    Calendar  c= Calendar.getInstance();
                    c.setTime(activity.paymentData.date);
                    c.add(Calendar.MONTH, 1);
                    c.add(Calendar.DAY_OF_MONTH, -1);
                    backText = " "+getString(R.string.up_to)+ DateFormats.dateFullFormat.format(c.getTime());
                }

                getTextView(R.id.contract_val_date_info).setText("à partir du " + DateFormats.dateFullFormat.format(activity.paymentData.date) + backText);
            }
            // Two decimals are always printed, so a price of 2.5 for 3 tickets reads "3x 2.50€",
            // with the default locale's decimal separator.
            DecimalFormat numberFormat = new DecimalFormat("0.00");
            getTextView(R.id.productLabel).setText(activity.paymentData.label.replace("anyType{}",""));
            getTextView(R.id.productPrice).setText(activity.paymentData.getNumberOfTickets()+"x "+numberFormat.format(activity.paymentData.price)+"€");
            // count is used here as a drawable resource id, not as a number.
            getImageView(R.id.productIcon).setImageResource(activity.paymentData.count);
        }
    }

    @Override
    public void onClick(View v) {

    }


}
