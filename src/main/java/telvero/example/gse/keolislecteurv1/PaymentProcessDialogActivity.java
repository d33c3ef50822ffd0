/*
 * Runs a four-page card reload payment dialog: reading the card and showing amounts, an amount
 * step some contract types skip, a payment web page, then writing the paid contract onto the card.
 * Each page change calls processPage, which sends the card a request for that step's phase. NFC
 * taps arrive through readCard and are acted on only at step 0, while the step 1 fragment is not
 * yet loaded, and at step 3. The steps share currentStep, additionalInfo (replaced by each
 * successful response and later handed to the load), paymentData and the static
 * TicketLine.initialized flag, which decides whether the card must be tapped again.
 */
package telvero.example.gse.keolislecteurv1;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import base.common.android.app.utils.ErrorLogger;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;

import java.util.Calendar;

import telvero.example.gse.keolislecteurv1.account.PaymentStep4Fragment;
import telvero.example.gse.keolislecteurv1.account.PaymentStep1Fragment;
import telvero.example.gse.keolislecteurv1.account.PaymentStep3Fragment;
import telvero.example.gse.keolislecteurv1.adapter.ContractPagerAdapter;
import telvero.example.gse.keolislecteurv1.account2.AccountManager;
import telvero.example.gse.keolislecteurv1.account2.TicketLine;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.AbstractCard;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.CalypsoCard;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.contract.ContractUtils;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.view.BaseViewFinder;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.NfcActivity;
import telvero.example.gse.keolislecteurv1.recharge.RechargeFlow;
import telvero.example.gse.keolislecteurv1.recharge.SoapTask;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class PaymentProcessDialogActivity extends NfcActivity {
    /**
     * Static, so the last header text outlives this activity instance; onResume shows it again and
     * hideHeaderInfo resets it to empty.
     */
    public static String headerMessage = "";
    /**
     * Filled from availableAmountsForChosenContract in handlePaymentResult; goToNextStep stamps
     * its date and selected flag, and the step 2 request sends its date and ticketId.
     */
    public TicketLine paymentData;
    /**
     * Index of the page shown, 0 to 3, kept in step by goToNextStep and onPageSelected.
     */
    public int currentStep = 0;

    /**
     * When currentContract is empty, every request takes the contract id from additionalInfo's
     * availableContracts entry at selectedContractIndex instead of sending a contract.
     */
    JSONObject cardContents, currentContract;
    ContractPagerAdapter pagerAdapter;
    /**
     * Index into availableContracts; -1 when the launching intent gives none.
     */
    public int selectedContractIndex = -1;

    /**
     * When true, page 0 sends no request on its own and waits for a tap; requestPayment clears it
     * once the card answers.
     */
    public boolean cardMustBeReRead = false;

    /**
     * Last etape reported during card.load; onError treats the value 2 differently from other
     * failures.
     */
    private int loadProgress = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must run before setContentView below, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        try {
            // Each extra is a JSON string defaulting to "{}", so a missing extra gives an empty
            // object. A parse failure logs, shows the message and calls finish, but execution
            // still continues to setContentView.
            cardContents = new JSONObject(getStringExtraOr("cardContents", "{}"));

            currentContract = new JSONObject(getStringExtraOr("currentContract", "{}"));

            additionalInfo = new JSONObject(getStringExtraOr("additionalInfo", "{}"));

            selectedContractIndex = getIntExtraOr("indexAC", -1);
            // If an earlier dialog already fetched amounts (TicketLine.initialized), this one also
            // requires a new tap.
            cardMustBeReRead = getBooleanExtraOr("cardMustBeReRead", false) || TicketLine.initialized;

        } catch (Exception e) {
            ErrorLogger.log("onCreate", PaymentProcessDialogActivity.class, e);

            showMessage("pb: " + e.toString());

            finish();
        }

        setContentView(R.layout.activity_payment_confirmation_dialog);

        setClickListeners(new int[]{
                R.id.closeHeaderInfo,
                R.id.connectionButton,
                R.id.laterButton,
                R.id.continue_payment_activity_btn,
                R.id.skip_payment_activity_btn,
        });

        // Without an account token the not-connected warning, with its connection and later
        // buttons, is shown, and the step pager is hidden.
        setVisibilityOf((AccountManager.getInstance().hasToken() ? View.GONE : View.VISIBLE), R.id.warning_not_connected_layout);

        setVisibilityOf((AccountManager.getInstance().hasToken() ? View.VISIBLE : View.GONE), R.id.payment_step_view_pager);

        // Four pages, one per step; the fragments receive the card contents and the chosen
        // contract.
        pagerAdapter = new ContractPagerAdapter(getSupportFragmentManager(), 4, cardContents, currentContract);

        findViewPager(R.id.pay_step_pager).setAdapter(pagerAdapter);

        findViewPager(R.id.pay_step_pager).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Both swipes and setCurrentItem calls land here, so currentStep always matches
                // the page shown.
                currentStep = position;

                // Navigation shows only on pages 0 and 1: page 1 offers Cancel and Next, page 0 No
                // and Yes.
                findView(R.id.payment_pager_navigation).setVisibility((currentStep < 2 ? View.VISIBLE : View.GONE));

                findButton(R.id.skip_payment_activity_btn).setText((getText(currentStep == 1 ? R.string.cancel : R.string.no)));

                findButton(R.id.continue_payment_activity_btn).setText((getText(currentStep == 1 ? R.string.next : R.string.yes)));

                ((BaseViewFinder)pagerAdapter.getItem(currentStep)).onSetup();

                // processPage calls onSetup again before starting the step's card request.
                processPage(currentStep);
            }
        });
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The pager does not report selection of its first page, so page 0 is processed here once
        // the activity is created.
        processPage(currentStep);
    }

    @Override
    public void onResume() {
        super.onResume();

        showTimedMessage(headerMessage, -1);

        // A flag set by another screen while this one was paused forces a new tap.
        cardMustBeReRead = cardMustBeReRead || TicketLine.initialized;
    }

    @Override
    protected synchronized void readCard(AbstractCard card) {
        // Taps on steps 1 and 2 are ignored; the payment itself happens in the web page.
        switch (currentStep) {
            case 0:
                ErrorLogger.startLog(getApplicationContext());

                // Only a tap made before step 1's amounts are loaded starts a request; later taps
                // on page 0 do nothing.
                if(!((PaymentStep1Fragment)pagerAdapter.getItem(currentStep)).loaded) {
                    readInProgress = true;
                    // Cleared so that amounts count as fetched again only after
                    // handlePaymentResult succeeds.
                    TicketLine.initialized = false;

                    requestPayment (card);
                }
                break;

            // At step 3 a tap writes the paid contract onto the card.
            case 3:
                readInProgress = true;
                loadCardProcess(card);

            default:
                break;
        }
    }

    @Override
    public void onCardProcessed(JSONObject cardData, boolean valid, @Nullable String error) {

    }

    @Override
    public void showTimedMessage(String message, long disappearAfter) {
        // A null or empty message hides the header; a disappearAfter of zero or less keeps a shown
        // message until it is replaced or closed.
        if (message == null || message.equals("")) {
            hideHeaderInfo();
        } else {
            setVisible(R.id.headerInfo);

            findTextView(R.id.headerInfoText).setText(Html.fromHtml(message));

            headerMessage = message;

            if (disappearAfter > 0) {
                // The timer hides the header only if its message is still the one shown. Example:
                // A is shown for 10000 ms and B replaces it after 3 s; when A's timer fires, B
                // stays.
                new Handler().postDelayed(() -> {
                    if (message.equals(headerMessage)) {
                        hideHeaderInfo();
                    }
                }, disappearAfter);
            }
        }
    }

    @Override
    public void onButtonClicked(int id) {
        switch (id) {
            case R.id.connectionButton:
                // Opens the account screen so the user can sign in and obtain the token this
                // dialog checks.
                SpirtechApplication.launchAccount(AccountActivity.class);
                break;

            case R.id.skip_payment_activity_btn:
            case R.id.laterButton:
                // Skip reads No on page 0 and Cancel on page 1; both close the dialog, as does
                // later on the warning.
                finish();
                break;

            case R.id.continue_payment_activity_btn:
                goToNextStep();
                break;

            case R.id.closeHeaderInfo:
                hideHeaderInfo();
                break;

            default:
                break;
        }
    }

    private void goToNextStep () {
        // The step is advanced before the pager moves; onPageSelected then sets the same value and
        // runs processPage.
        currentStep++;

        // Leaving page 0 for page 1 records the purchase time and marks the line selected.
        // processPage may clear selected again when it skips page 1.
        if (currentStep == 1 && paymentData != null) {
            paymentData.date = Calendar.getInstance().getTime();
            paymentData.selected = true;
        }

        findViewPager(R.id.pay_step_pager).setCurrentItem(currentStep, true);
    }


    public void hideHeaderInfo () {
        setGone(R.id.headerInfo);

        headerMessage = "";
    }

    private void requestPayment(final AbstractCard card) {

        // The waiter is dismissed automatically after 20000 ms if no callback hides it first.
        showWaiter(getString(R.string.waiter), 20000, true);

        // Unlike page 0's remote request in processPage, which asks for phase two only with the
        // flag false, a tap asks for phases one to two with the flag true.
        JSONObject infos = AbstractCard.InfoRequestBuilder.buildInfoRequest(cardContents, (currentContract.length() == 0 ? additionalInfo.optJSONArray("availableContracts").optJSONObject(selectedContractIndex).optInt("Id") : null), (currentContract.length() != 0 ? currentContract : null), null, null, true,
                AbstractCard.Phase.PHASE_ONE, AbstractCard.Phase.PHASE_TWO);

        card.requestInfos(infos, new AbstractCard.CardCallback() {
            @Override
            public void onProgress(double progress, int etape) {

            }

            @Override
            public void onSuccess(JSONObject cardInfos) {
                hideWaiter();

                readInProgress = false;

                // A short 100 ms vibration confirms the card answered.
                vibrator.vibrate(100);

                try {
                    // The response becomes additionalInfo, so later steps pick contracts from it
                    // and the step 3 load receives it.
                    additionalInfo = cardInfos;

                    cardMustBeReRead = false;

                    // Any exception while filling the page is shown as a toast, and the dialog
                    // stays open.
                    handlePaymentResult(cardInfos);

                } catch (Exception e) {
                    ErrorLogger.log("processCard", getClass(), e, "additionnalInfo??");

                    showToastWithIcon(e.getMessage(), R.drawable.do_not_disturb_white);
                }
            }

            @Override
            public void onError(Exception e) {
                ErrorLogger.log("onFailure", getClass(), e);

                hideWaiter();

                // The failure shows both as a header lasting 10 s and as a message, and the dialog
                // stays on page 0 so the user can tap again.
                showTimedMessage(getString(R.string.info_failed), 10000);

                showMessage(getString(R.string.info_failed));

                readInProgress = false;
            }
        });
    }

    @Override
    public void onCardTypeDetected(AbstractCard.TagType cardType) {
        // When a card is detected at step 3, the invitation and success views give way to the
        // progress view before the load starts.
        switch (currentStep) {
            case 3:
                ((BaseViewFinder)pagerAdapter.getItem(currentStep)).hideViews(R.id.reload_card_invitation_layout, R.id.layout_reload_success);

                ((BaseViewFinder)pagerAdapter.getItem(currentStep)).showViews(R.id.reload_card_progress);

                break;

            default:
                break;
        }
    }

    public void showReloadSuccess(JSONObject content) {
        // Outside step 3 nothing changes on screen.
        switch (currentStep) {
            case 3:
                ((BaseViewFinder)pagerAdapter.getItem(currentStep)).hideViews(R.id.reload_card_invitation_layout, R.id.reload_card_progress);

                ((BaseViewFinder)pagerAdapter.getItem(currentStep)).showViews(R.id.layout_reload_success);

                break;

            default:
                break;
        }
    }

    /**
     * Loads the contract given in additionalInfo (with currentContract as the contract to reload) onto the card
     * @param card The card to handle
     */
    private void loadCardProcess (final AbstractCard card) {
        try {
            // The contract to reload is added to the last response, so card.load receives both the
            // purchase data and the existing contract.
            additionalInfo.put("contractFromCardToReload", currentContract);

            card.load(additionalInfo, new AbstractCard.CardCallback() {
                @Override
                public void onProgress (double progress, int etape) {
                    try {
                        ((PaymentStep4Fragment)pagerAdapter.getItem(currentStep)).updateProgress(progress);

                        // Kept for onError, which uses the last stage reached to decide what went
                        // wrong.
                        loadProgress = etape;

                    } catch (Exception e) {
                        ErrorLogger.log("onProgress", getClass(), e);
                    }
                }

                @Override
                public void onSuccess(JSONObject result) {
                    hideHeaderInfo();

                    ErrorLogger.stopLog();

                    ErrorLogger.flushLog(getApplicationContext());

                    // Cleared so the next payment dialog starts from a fresh card read.
                    TicketLine.initialized = false;

                    // Counts successful writes in preferences, defaulting to 5 when unset. The
                    // rating prompt is flagged whenever the count read is at least 5; for example,
                    // the first success reads 5, flags the prompt and stores 6.
                    int writtenCount = Preferences.getInstance(getApplicationContext()).getInt("2d519b5e7423d5775eec335551ab6d2602a1bbd1", 5);

                    boolean rateMe = writtenCount >= 5;

                    if (rateMe) {
                        BaseActivity.showRatePrompt = true;
                    }

                    Preferences pref = Preferences.getInstance(getApplicationContext());

                    pref.putInt("2d519b5e7423d5775eec335551ab6d2602a1bbd1", (writtenCount + 1));

                    readInProgress = false;

                    vibrator.vibrate(500);

                    // The vibration and the success view close the flow; the dialog stays open
                    // until the user leaves it.
                    showReloadSuccess(card.getLastResult());
                }

                @Override
                public void onError(Exception e) {
                    TicketLine.initialized = false;

                    ErrorLogger.log("loadProcess", getClass(), e);

                    String errMessage;

                    try {
                        // The message is lowercased with spaces removed, so "Failed to connect"
                        // matches "failedtoconnect". A null message throws here and becomes "pb".
                        errMessage = e.getMessage().toLowerCase().replace(" ", "");
                    } catch (Exception er) {
                        ErrorLogger.log("gettinMsg", PaymentProcessDialogActivity.class, er);

                        errMessage = "pb";
                    }

                    // Network-type errors only set a lasting header about the connection during
                    // writing.
                    if (errMessage.contains("failedtoconnect") || errMessage.contains("timeout") || errMessage.contains("unabletoresolve") || errMessage.contains("resetbypeer")) {
                        // When the card's fabrInfo chip values differ from the pair tested here, a
                        // card error is flagged for BaseActivity and its rating prompt is
                        // cancelled.
                        showTimedMessage(getString(R.string.bad_connection_at_writing), -1);
                    } else if (cardContents != null && cardContents.has("fabrInfo") && (!cardContents.optJSONObject("fabrInfo").optJSONObject("CelegoChipType").optString("HexValue").equals("3c") || !cardContents.optJSONObject("fabrInfo").optJSONObject("Celego35").optString("HexValue").equals("0"))) {
                        showImageToast(getString(R.string.loading_failed), R.drawable.do_not_disturb_white, R.drawable.custom_toast_alert_background );

                        BaseActivity.pendingCardError = true;
                        BaseActivity.showRatePrompt = false;
                    } else if (loadProgress == 2) {
                        readInProgress = false;

                        hideWaiter();

                        showConfirmDialog(getString(R.string.loading_problem_but_contract_written_title), getString(R.string.loading_problem_but_contract_written_body), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        });
                        return;
                    } else {
                        showImageToast(getString(R.string.loading_failed), R.drawable.do_not_disturb_white, R.drawable.custom_toast_alert_background );

                        // The failure text is kept in a BaseActivity field as well as shown as a
                        // toast.
                        BaseActivity.headerInfoMessage = getString(R.string.loading_failed);
                    }

                    // Every remaining branch sends the failure email for
                    // RechargeFlow.numeroRechargement, and either callback ends the read, hides
                    // the waiter and closes the dialog.
                    AccountManager.getInstance().sendFailureEmail(RechargeFlow.numeroRechargement, new SoapTask.Callback<SoapObject>() {
                        @Override
                        public void onFailure(String error) {
                            readInProgress = false;

                            hideWaiter();

                            finish();
                        }

                        @Override
                        public void onResult(SoapObject object, String error) {
                            readInProgress = false;

                            hideWaiter();

                            finish();
                        }
                    });
                }
           });
        } catch (Exception e) {
            ErrorLogger.log("loadProcess", PaymentProcessDialogActivity.class, e);
        }
    }

    /**
     * Load data (from JSONObject) into page views
     *
     */
    private void handlePaymentResult (JSONObject additionalInfo) {
        // Null when the response lacks the key; both paymentData and step1 receive it as it is.
        JSONObject data = additionalInfo.optJSONObject("availableAmountsForChosenContract");

        Handler handler = new Handler();

        // The cast holds because this runs only while currentStep is 0.
        PaymentStep1Fragment step1 = (PaymentStep1Fragment) pagerAdapter.getItem(currentStep);

        // An empty infoMessage clears any earlier header; a non-empty one stays until closed.
        if (additionalInfo.optString("infoMessage").equals("")) {
            hideHeaderInfo();
        } else {
            showTimedMessage(additionalInfo.optString("infoMessage"), -1);
        }

        step1.setContracts(cardContents, currentContract);
        step1.onSetup();

        paymentData.setJson(data);
        step1.setupAmounts(data);

        // Marks amounts as fetched; a later dialog or onResume then requires a new tap.
        TicketLine.initialized = true;

        // The waiter is hidden 500 ms later, after the fragment has been filled.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideWaiter();
            }
        }, 500);
    }

    private void processPage (int page) {
        // Both callers pass currentStep, so page and currentStep name the same page here.
        BaseViewFinder currentPage = (BaseViewFinder) pagerAdapter.getItem(currentStep);

        try {
            // A failing onSetup is only logged, so the step's request still runs.
            currentPage.onSetup();
        } catch (Exception e) {
            ErrorLogger.log("processPage", PaymentProcessDialogActivity.class, e);
        }

        switch (page) {
            case 0:
                // Waits for a tap, which readCard turns into requestPayment.
                if (cardMustBeReRead) {
                    return;
                }

                // Starts the log that a successful write stops and flushes in loadCardProcess.
                ErrorLogger.startLog(getApplicationContext());

                showWaiter(getString(R.string.waiter), 20000, true);

                // Uses the card kept by SpirtechApplication rather than a new tap, asking for
                // phase two only.
                SpirtechApplication.getCard().requestInfos(AbstractCard.InfoRequestBuilder.buildInfoRequest(cardContents, (currentContract.length() == 0 ? additionalInfo.optJSONArray("availableContracts").optJSONObject(selectedContractIndex).optInt("Id") : null), (currentContract.length() != 0 ? currentContract : null), null, null, false, AbstractCard.Phase.PHASE_TWO, AbstractCard.Phase.PHASE_TWO), new AbstractCard.CardCallback() {
                    @Override
                    public void onProgress(double progress, int etape) {}

                    @Override
                    public void onSuccess(JSONObject cardInfos) {
                        handlePaymentResult(cardInfos);
                    }

                    @Override
                    public void onError(Exception e) {
                        hideWaiter();

                        showTimedMessage(getString(R.string.bad_connection_at_payment), -1);

                        showMessage(getString(R.string.url_unavailable));

                        // Opens a new payment dialog with the same inputs and closes this one.
                        SpirtechApplication.launchPaymentDialog(currentContract, cardContents, additionalInfo, selectedContractIndex, true, PaymentProcessDialogActivity.class);

                        finish();
                    }
                });

                break;

            case 1:
                Object contractMacroType = null;

                String chosenContractType = "";

                try {
                    // A macro type is derived only when a card contract is being reloaded.
                    if (currentContract != null && currentContract.length() != 0 && cardContents != null) {
                        contractMacroType = ContractUtils.getContractMacroType(currentContract, cardContents);
                    }

                    // getJSONArray throws when the key is absent; the catch leaves both values at
                    // their defaults, so page 1 is then shown.
                    if (additionalInfo != null && additionalInfo.getJSONArray("availableContracts").length() != 0) {
                        chosenContractType = additionalInfo.getJSONArray("availableContracts").getJSONObject(selectedContractIndex).getString("Type");
                    }
                } catch (Exception e) {
                    ErrorLogger.log("processPage", PaymentProcessDialogActivity.class, e);
                }

                // Passes and single trips skip this step
                if (contractMacroType == ContractUtils.ContractMacroType.UNUSED_PASS || contractMacroType == ContractUtils.ContractMacroType.OCCASIONAL_CONTRACT || (chosenContractType.toLowerCase().equals("pass") || chosenContractType.toLowerCase().equals("trajet"))) {
                    // Moving to page 2 fires onPageSelected, which starts the payment request.
                    findViewPager(R.id.pay_step_pager).setCurrentItem(2, true);

                    // A skipped amount step leaves nothing chosen on the ticket line.
                    paymentData.selected = false;
                }

                break;

            case 2:
                ((PaymentStep3Fragment)pagerAdapter.getItem(currentStep)).loadHtml(PaymentStep3Fragment.loadingMessage);

                // The waiter allows 40000 ms here, twice the earlier requests.
                showWaiter(getString(R.string.waiter), 40000, true);

                ((CalypsoCard) SpirtechApplication.getCard()).requestInfos(AbstractCard.InfoRequestBuilder.buildInfoRequest(cardContents, (currentContract.length() == 0 ? additionalInfo.optJSONArray("availableContracts").optJSONObject(selectedContractIndex).optInt("Id") : null), (currentContract.length() != 0 ? currentContract : null), paymentData.date, (paymentData.ticketId == -1 ? 0 : paymentData.ticketId), false, AbstractCard.Phase.PHASE_THREE, AbstractCard.Phase.PHASE_THREE), new AbstractCard.CardCallback() {
                    @Override
                    public void onProgress(double progress, int etape) {}

                    @Override
                    public void onSuccess(JSONObject cardInfos) {
                        // Kept as additionalInfo so the step 3 load receives this response.
                        additionalInfo = cardInfos;

                        // optString gives an empty string when urlPayment is absent, and that is
                        // still loaded.
                        String url = cardInfos.optString("urlPayment");

                        hideWaiter();

                        if (cardInfos.optString("infoMessage").equals("")) {
                            hideHeaderInfo();
                        } else {
                            showTimedMessage(cardInfos.optString("infoMessage"), -1);
                        }

                        try {
                            ((PaymentStep3Fragment) pagerAdapter.getItem(currentStep)).getWebView(R.id.paybox_web_view).loadUrl(url);
                        } catch (Exception e) {
                            ErrorLogger.log("GETINFOSUCCESS", PaymentProcessDialogActivity.class, e);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        hideWaiter();

                        showTimedMessage(getString(R.string.bad_connection_at_payment), -1);

                        ((PaymentStep3Fragment)pagerAdapter.getItem(currentStep)).loadHtml(getString(R.string.url_unavailable));

                        showMessage(getString(R.string.url_unavailable));

                        // As on page 0, a failure restarts the flow in a new dialog.
                        SpirtechApplication.launchPaymentDialog(currentContract, cardContents, additionalInfo, selectedContractIndex, true, PaymentProcessDialogActivity.class);

                        finish();
                    }
                });

            default:
                break;
        }
    }


    /**
     * Return title of current page
     * @return Page's title
     */
    @Override
    public String getScreenTitle() {
        // Fixed title, whatever step is shown.
        return "Paiement";
    }
}
