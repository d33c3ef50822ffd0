/*
 * Lets the user pick a date for the payment on the second confirmation step. When the view is
 * created, paymentData's date is set to today, and every change on the date picker overwrites it.
 * onSetup fills the product label, quantity-and-price line and icon from the TicketLine that step
 * 1 stored in the host's paymentData.
 */
package telvero.example.gse.keolislecteurv1.account;

import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import java.text.DecimalFormat;
import java.util.Calendar;

import telvero.example.gse.keolislecteurv1.PaymentProcessDialogActivity;
import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.view.BaseViewFinder;

public class PaymentStep2Fragment extends BaseViewFinder<PaymentProcessDialogActivity>
{
    PaymentProcessDialogActivity activity = (PaymentProcessDialogActivity)getActivity();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The host is captured again here because the view now exists, and every later access goes
        // through this field.
        activity = (PaymentProcessDialogActivity) getActivity();

        if(activity.paymentData != null)
            activity.paymentData.date = Calendar.getInstance().getTime();
        Calendar cal = Calendar.getInstance();
        DatePicker datePicker = getDatePicker(R.id.calendar);
        // Calendar.MONTH and DatePicker's month are both zero-based, so the current month passes
        // through unchanged.
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
                // A new Calendar keeps the current time of day, and only the year, month and day
                // are replaced with the picked values.
                Calendar cal = Calendar.getInstance();
                cal.set(year, month, dayOfMonth);
                if(activity.paymentData != null)
                    activity.paymentData.date = cal.getTime();
            }
        });
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {
        super.onVisibilityChanged(visible);
        if (visible)
        {
            sendScreen("- Paiement étape 2");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_confirmation_pay_step_2;
    }


    @Override
    public void onSetup() {
        if(activity.paymentData != null) {
            DecimalFormat df = new DecimalFormat("0.00");
            // The "anyType{}" marker is removed from the label before display.
            getTextView(R.id.productLabel).setText(activity.paymentData.label.replace("anyType{}",""));
            // Shows the number of tickets and the unit price to two decimals, for example "2x
            // 1.60€".
            getTextView(R.id.productPrice).setText(activity.paymentData.getNumberOfTickets() + "x " + df.format(activity.paymentData.price) + "€");
            getImageView(R.id.productIcon).setImageResource(activity.paymentData.count);
        }
    }

    @Override
    public void onClick(View view) {

    }
}
