/*
 * Shows the fifth payment confirmation step by inflating its layout without attaching it to the
 * container, which the fragment manager does; no behaviour is added.
 */
package telvero.example.gse.keolislecteurv1.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import telvero.example.gse.keolislecteurv1.R;

public class PaymentStep5Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_confirmation_pay_step_5, container, false);
    }
}
