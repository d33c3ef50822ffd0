package telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;

import base.common.android.app.utils.ErrorLogger;

import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.UsageTracker;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.AbstractCard;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.CalypsoCard;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.CardManager;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.MifareCard;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.tariff.JsonValidator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity that turns NFC foreground dispatch into card reads and reports the results through
 * the abstract callbacks.
 */
public abstract class NfcActivity extends BaseClickActivity {

    /**
     * A private flag to indicate that a card read is currently in progress. This is used to prevent the reader from
     * launching several card reads in parallel.
     */
    protected static boolean readInProgress = false;


    /**
     * Timestamp of the last NFC foreground dispatch activation; scans arriving within one second of it are ignored.
     */
    private static long lastScanTime;
    /**
     * Vibrator used to notify the user when a card has been read.
     */
    protected static Vibrator vibrator;
    /**
     * A reference to the NfcAdapter so we can register for it.
     */
    private NfcAdapter nfcAdapter;

    public JSONObject additionalInfo;

    /**
     * NFC state: 1 if enabled, -1 if disabled, -2 if not available on this device.
     */
    private int nfcState;
    /**
     * The tag object we get from the nfc framework.
     */
    private Tag currentTag = null;
    /**
     * A flag to enable/disable card scanning.
     */
    private boolean scanEnabled = true;


    /**
     * Checks whether NFC is available on this device and whether it is enabled.
     */
    private int checkNfcState() {
        // nfcAdapter is dereferenced only when the device reports the NFC feature, since
        // getDefaultAdapter returns null without NFC hardware.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            if (nfcAdapter.isEnabled()) {
                return 1;
            }
            return -1;
        }
        return -2;
    }

    /**
     * Method called when the reader has just discovered a new tag, with the detected card type.
     *
     * @param tagType the type of the tag discovered by the reader.
     */
    public abstract void onCardTypeDetected(AbstractCard.TagType tagType);

    /**
     * Method called when a card has been read in details.
     *
     * @param cardData the json description of the card. See AbstractCard docs for more details.
     * @param valid    whether the card is valid in the current process.
     * @param error    error message if not valid, empty otherwise.
     */
    public abstract void onCardProcessed(final JSONObject cardData, boolean valid, String error);

    /**
     * See Views#setOnClickListener(OnClickListener).
     *
     * @param id the button that was pressed.
     */
    public abstract void onButtonClicked(int id);

    /**
     * Handle a NFC state. Called from onResume() to warn the user when NFC is disabled or unavailable.
     *
     * @param state NFC state: -1 disabled, -2 unavailable, 1 enabled.
     */
    public void handleNfcState(final int state) {
        // State 1 needs no warning. Both failure states show a toast and the dialog and differ
        // only in the message.
        switch (state) {
            case -1:
                showToastWithIcon(getString(R.string.error_nfc_not_activated),
                        R.mipmap.ic_transpole_nfc_disabled_iconblack_48dp);
                showNfcDisabledDialog();
                break;
            case -2:
                showToastWithIcon(getString(R.string.error_nfc_not_available),
                        R.mipmap.ic_transpole_nfc_disabled_iconblack_48dp);
                showNfcDisabledDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        onButtonClicked(view.getId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag is static and shared by every instance; clearing it here lets a newly created
        // screen scan even if another instance was mid-read.
        readInProgress = false;

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Keep the screen on while this activity is displayed
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Also computed here, but onResume recomputes it, so NFC turned on or off in settings is
        // picked up on return.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        nfcState = checkNfcState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Scans are dropped while a read runs, while scanning is disabled, or when NFC was not
        // enabled at the last resume.
        if (!readInProgress && scanEnabled && 1 == nfcState) {

            // The intent is stored even when the scan is then ignored.
            setIntent(intent);
            long now = System.currentTimeMillis();

            // lastScanTime is set on each resume, so tags arriving in the first second after
            // resuming are ignored; 0 means no resume has happened yet.
            if (now - lastScanTime < 1000 || lastScanTime == 0) {
                return; // ignore too early scans
            }


            String action = intent.getAction();
            Bundle bundle = intent.getExtras();


            try {

                if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {

                    // A null extras bundle, an unknown tag type or any other failure lands in the
                    // empty catch. The scan is then dropped with no callback beyond
                    // onCardTypeDetected.
                    currentTag = bundle.getParcelable(NfcAdapter.EXTRA_TAG);

                    // Detect the type of card we got into the app
                    AbstractCard.TagType tagType = AbstractCard.detectTagType(currentTag);
                    // Subclasses learn the type before it is checked, so they also see types that
                    // are then rejected.
                    onCardTypeDetected(tagType);

                    // Create an appropriate reader object depending on the card type.
                    AbstractCard card;
                    switch (tagType) {
                        case kTypeCalypso:
                            card = new CalypsoCard(currentTag);
                            break;
                        case kTypeMifareUL:
                            card = new MifareCard(currentTag);
                            break;
                        default:
                            throw new Exception("unknown card");
                    }

                    SpirtechApplication.setCard(card);

                    readCard(card);

                }

            } catch (Exception ex) {
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (1 == nfcState) {
            // Dispatch is disabled only when it was enabled, mirroring onResume; nfcState is
            // refreshed on every resume.
            nfcAdapter.disableForegroundDispatch(this);
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        nfcState = checkNfcState();
        handleNfcState(nfcState);
        if (1 == nfcState) {
            try {
                lastScanTime = System.currentTimeMillis();

                // SINGLE_TOP brings tag intents back to this instance through onNewIntent instead
                // of starting a new one. Null filters and tech lists dispatch every tag.
                PendingIntent pi = PendingIntent.getActivity(this, 972, new Intent(this, getClass()).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                nfcAdapter.enableForegroundDispatch(this, pi, null, null);
            } catch (Throwable t) {
                // A failure here is printed and not rethrown, so the activity resumes without
                // foreground dispatch.
                t.printStackTrace();
            }
        }
    }

    /**
     * Starts reading the card and reports the result through onCardProcessed().
     */
    protected synchronized void readCard(final AbstractCard card) {

        // Set before starting, so later onNewIntent calls are ignored until onError or onSuccess
        // clears it.
        readInProgress = true;
        UsageTracker.getInstance().startTimer("cardTime");
        card.startRead(new AbstractCard.CardCallback() {
            @Override
            public void onProgress(double progress, int phase) {


            }

            @Override
            public void onError(Exception ex) {

                // A null exception is reported as "unknown error" in both the warning and the
                // callback.
                showWarning("erreur de lecture (" + (ex != null ? ex.getMessage() : "unknown error") + "). Veuillez rééssayer.");
                onCardProcessed(card.getLastResult(), false, ex != null ? ex.getMessage() : "unknown error");
                hideWaiter();

                readInProgress = false;
            }

            @Override
            public void onSuccess(final JSONObject cardData) {
                // Cleared before validation, so a card rejected as the wrong technology still
                // frees the reader for the next scan.
                readInProgress = false;
                UsageTracker.getInstance().recordOccurrence("cardTime");

                vibrator.vibrate(500);
                hideWaiter();

                // Validity is judged on card.getLastResult(), while additionalInfo is taken from
                // cardData.
                if (JsonValidator.isValid(card.getLastResult())) {

                    try {
                        additionalInfo = cardData.getJSONObject("additionalInfo");
                    } catch (JSONException e) {
                        // When the key is missing, additionalInfo keeps its previous value rather
                        // than being cleared.
                        ErrorLogger.log("processCard", getClass(), e, "additionnalInfo??");
                    }

                    onCardProcessed(card.getLastResult(), true, "");

                } else {

                    CardManager.getInstance();
                    showToastWithIcon(SpirtechApplication.getStringById(R.string.wrong_technology), R.drawable.do_not_disturb_white);
                    onCardProcessed(card.getLastResult(), false, getString(R.string.wrong_technology));
                }

            }
        });

    }



    /**
     * Enables scans.
     */
    protected void enableScanning() {
        scanEnabled = true;
    }

    /**
     * Disables scans.
     */
    protected void disableScanning() {
        scanEnabled = false;
    }

    /**
     * Displays the NFC disabled warning dialog.
     */
    public void showNfcDisabledDialog() {
        showSettingsDialog(R.mipmap.ic_transpole_nfc_disabled_iconblack_48dp,
                getString(R.string.dialog_title_nfc_disabled),
                getString(R.string.nfc_disabled_text_1),
                getString(R.string.nfc_disabled_text_2),
                getString(R.string.setting),
                getString(R.string.ok),
                "goToNFCSetting",
                "");
    }
}
