/*
 * Start screen that either moves on to home after a short delay or, for a user with a stored first
 * name who has not dismissed it, shows a password renewal card and logs the account out. The
 * delayed jump is posted in onResume and cancelled in onPause through one Handler, so a paused
 * splash never opens home later. The renewal card sends the typed email through AccountManager and
 * swaps the card's texts and buttons according to the SOAP reply. A single preference flag records
 * dismissal; both the "no remind" box and the skip button set it.
 */
package telvero.example.gse.keolislecteurv1;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;

import telvero.example.gse.keolislecteurv1.account2.AccountManager;
import telvero.example.gse.keolislecteurv1.recharge.SoapTask;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseClickActivity;

import org.ksoap2.serialization.SoapObject;

public class SplashScreenActivity extends BaseClickActivity {

    /** Holds the delayed jump to home, dropped when the screen pauses and posted again on resume. */
    private final Handler homeHandler = new Handler();

    @Override
    public String getScreenTitle() {
        return "splashscreen";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        setClickListeners(R.id.dontWannaLogin, R.id.goToLogin, R.id.firstTryButton, R.id.retryButton);

        // The inverse of the condition in onResume: while the card is shown, no delayed jump to
        // home is posted, so the user stays here until a button is pressed.
        if (hasUserName() && !isRenewalDismissed()) {
            //display renewal
            setVisible(R.id.reinitializationCard);
            //empty edittext
            findEditText(R.id.email).setText("");
            //log out
            AccountManager.getInstance().logout();
        } else {
            //hide renewal
            setGone(R.id.reinitializationCard);
        }

        findCheckBox(R.id.noRemindRenewal).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        // Writes the checkbox state straight to the dismissal flag; unchecking it
                        // writes false and clears the flag again.
                        Preferences.getInstance(getApplicationContext()).putBoolean("48a420f21d0e9e111b4bf5383fcd3cfcaad5ccd3", checked);
                    }
                }
        );

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.goToLogin: {
                openAccountActivity();
                break;
            }
            // Both reset buttons send the same request; the first press hides firstTryButton and
            // shows retryButton.
            case R.id.retryButton:
            case R.id.firstTryButton: {
                requestPasswordReset();
                break;
            }
            case R.id.dontWannaLogin: {
                // Sets the dismissal flag before leaving, so later launches go straight to home
                // without the card.
                Preferences.getInstance(getApplicationContext()).putBoolean("48a420f21d0e9e111b4bf5383fcd3cfcaad5ccd3", true);
                openHomeActivity();
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted again on every resume; home opens 1.5 s later unless onPause cancels it first.
        if (!hasUserName() || isRenewalDismissed()) {
            //start the home screen
            homeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openHomeActivity();
                }
            }, 1500);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A null token removes every pending callback and message on this handler, so the delayed
        // home launch cannot fire while paused.
        homeHandler.removeCallbacksAndMessages(null);
    }


    private void openHomeActivity() {
        SpirtechApplication.launchHome(HomeActivity.class);
        // Finishing removes the splash from the back stack, so going back from home does not
        // return here.
        finish();
    }

    private void openAccountActivity() {
        SpirtechApplication.launchAccount(AccountActivity.class);
        finish();
    }

    public static boolean hasUserName() {
        // Reads through the static getString2 helper; any non-empty firstName counts as having a
        // user name.
        String firstName = Preferences.getString2("firstName", "");
        return !firstName.equals("");
    }

    public static boolean isRenewalDismissed() {
        return Preferences.getInstance(SpirtechApplication.getAppContext()).getBoolean("48a420f21d0e9e111b4bf5383fcd3cfcaad5ccd3", false);
    }

    private void requestPasswordReset() {
        showWaiter("...", 50000, true);
        // The buttons are swapped before the request is sent, so whatever the outcome, further
        // attempts go through retryButton.
        setGone(R.id.firstTryButton);
        setVisible(R.id.retryButton);
        AccountManager accountManager = AccountManager.getInstance();
        accountManager.requestPasswordRetrieval(findEditText(R.id.email).getText().toString(), new SoapTask.Callback<SoapObject>() {
            @Override
            public void onResult(SoapObject object, String msg) {
                hideWaiter();
                // A message containing "immediate failure" is routed to onFailure, which shows the
                // timeout warning and the failure texts.
                if (msg.contains("immediate failure")) {
                    onFailure(msg);
                } else {
                    if (object != null) {
                        {
                            //</Resultat>true</Resultat>
                            boolean hasEmailBeenSent = object.hasProperty("Resultat") && object.getPropertyAsString("Resultat").equals("true");
                            if (hasEmailBeenSent) {
                                // On success the login button appears and retry is hidden, so the
                                // next step offered is logging in.
                                setVisible(R.id.goToLogin);
                                setGone(R.id.retryButton);
                                findTextView(R.id.reinitText).setText(getString(R.string.renew_your_pwd_step2_title));
                                findTextView(R.id.reinitSubText).setText(getString(R.string.renew_your_pwd_mail));
                            } else {
                                findTextView(R.id.reinitText).setText(getString(R.string.renew_your_pwd_failure_title));
                                findTextView(R.id.reinitSubText).setText(getString(R.string.renew_your_pwd_failure_subtitle));
                            }
                        }
                    } else {
                        findTextView(R.id.reinitText).setText(getString(R.string.renew_your_pwd_failure_title));
                        findTextView(R.id.reinitSubText).setText(getString(R.string.renew_your_pwd_failure_subtitle));
                    }

                }
            }

            @Override
            public void onFailure(String msg) {
                hideWaiter();
                // Every failure path shows the same "timeout" warning, whatever msg contains.
                showWarning("timeout");
                findTextView(R.id.reinitText).setText(getString(R.string.renew_your_pwd_failure_title));
                findTextView(R.id.reinitSubText).setText(getString(R.string.renew_your_pwd_failure_subtitle));
            }
        });
    }

}
