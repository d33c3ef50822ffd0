/*
 * Drives the home screen through four display states: waiting for a card, reading a card, showing
 * a freshly read card, and showing a stored dump opened from history. Card callbacks from
 * BaseActivity move the state forward. onCardTypeDetected moves from waiting to reading, and
 * readCard passes a card on only while reading. onCardProcessed saves the dump, keeps its contents
 * and contracts in public fields, and then shows the card view with any problem message from
 * additionalInfo. onResume enters history mode when the launching intent carries a cardContents
 * extra. An account bottom sheet hides and restores the main fragment area.
 */
package telvero.example.gse.keolislecteurv1;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentTransaction;

import base.common.android.app.utils.ErrorLogger;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Date;

import telvero.example.gse.keolislecteurv1.account.AccountFragment;
import telvero.example.gse.keolislecteurv1.account.CardContentFragment;
import telvero.example.gse.keolislecteurv1.account.InvitationReadCardFragment;
import telvero.example.gse.keolislecteurv1.account2.AccountManager;
import telvero.example.gse.keolislecteurv1.account2.TicketLine;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.DateFormats;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.FileUtils;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.AbstractCard;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.contract.ContractUtils;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;
import telvero.example.gse.keolislecteurv1.database.records.DumpRecord;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity {
    /*
     * States of the screen.
     * PRECARD: when no card is present
     * CARD_BEING_READ: when the card is being read. Used to give visual feedback.
     * POSTCARD: when the card has been read.
     * FROM_HISTORY: when a card dump from the history is shown.
     */
    public enum PageState {
        STATE_PRECARD, STATE_CARD_BEING_READ, STATE_POSTCARD, STATE_FROM_HISTORY
    }

    /*
     * Direct references to fragments.
     */
    public InvitationReadCardFragment invitationFragment;
    /**
     * Refilled with cardContents on each POSTCARD or FROM_HISTORY transition. onBackPressed also
     * reads its selected tab, so it must exist before any back press.
     */
    public CardContentFragment cardContentFragment;
    public AccountFragment accountFragment;
    /**
     * Set in onCreate from the account_bottom_sheet view; onButtonClicked expands or hides it, and
     * its callback restores the main area.
     */
    private BottomSheetBehavior bottomSheet;

    /**
     * onCreate applies this starting value through setState; readCard and onCardTypeDetected both
     * act only on particular values of it.
     */
    public PageState state = PageState.STATE_PRECARD;


    /**
     * Shows first and last name joined by a single space while a token is held, otherwise the
     * generic account label. It runs on every resume and on every bottom sheet state change.
     */
    public void updateAccountLabel() {
        if (AccountManager.getInstance().hasToken()) {
            findTextView(R.id.accountDown).setText(AccountManager.getInstance().getFirstName() + " " + AccountManager.getInstance().getLastName());
        } else {
            findTextView(R.id.accountDown).setText(R.string.my_account);
        }
    }


    /*
     * Activity's state transition.
     */
    public void setState(PageState state) {
        // Stored before the switch, so the field already holds the new state while the views
        // change.
        this.state = state;
        switch (state) {
            case STATE_PRECARD:

                // The grow animation plays only when the invitation was not already visible.
                if(findView(R.id.invitation_read_card_place_holder).getVisibility()!= View.VISIBLE)
                {
                    findView(R.id.invitation_read_card_place_holder)
                            .startAnimation(AnimationUtils.loadAnimation(
                                    this, (R.anim.simple_grow)));
                }

                if(findView(R.id.card_content_and_contract_place_holder).getVisibility()==
                        View.VISIBLE)
                {
                    findView(R.id.card_content_and_contract_place_holder).
                            startAnimation(AnimationUtils.loadAnimation(this,(R.anim.simple_shrink)));
                }


                // Hides both the card area and the history header, so leaving history also clears
                // that header.
                setGone(R.id.card_content_and_contract_place_holder, R.id.fromHistoryHeader);
                hideHeaderInfo();
                setVisible(R.id.invitation_read_card_place_holder);
                break;

            case STATE_CARD_BEING_READ:
                // Only the invitation fragment changes here; the card area keeps its current
                // visibility.
                invitationFragment.showReadingProgress();
                break;

            case STATE_FROM_HISTORY:

                enableBackNavigation();
                setTitle("Historique");

                // Scanning is turned off so a card tapped while a stored dump is shown is not
                // read; onBackPressed turns it back on before returning to history.
                disableScanning();

                // DATE HEADER
                Date d = new Date(dumpTimestamp);

                // The template's *date* and *heure* markers are replaced by the formatted date and
                // time of the same Date, and the result is parsed as HTML for the header.
                Spanned sp = Html.fromHtml(getString(R.string.from_history_header_template)
                        .replace("*date*", DateFormats.dateFullFormat.format(d))
                        .replace("*heure*", DateFormats.timeFormat.format(d)));

                // Shrinks the invitation only if it is not already gone; the next line hides it in
                // either case.
                if(findView(R.id.invitation_read_card_place_holder).getVisibility()
                        !=View.GONE)
                {
                    findView(R.id.invitation_read_card_place_holder).
                            startAnimation(AnimationUtils.loadAnimation(this, R.anim.simple_shrink));
                }

                findView(R.id.invitation_read_card_place_holder)
                        .setVisibility(View.GONE);

                if(findView(R.id.card_content_and_contract_place_holder).getVisibility()!=
                        View.VISIBLE)
                {
                    findView(R.id.card_content_and_contract_place_holder)
                            .startAnimation(AnimationUtils.loadAnimation(this, R.anim.simple_grow));
                }

                setVisible(R.id.card_content_and_contract_place_holder, R.id.fromHistoryHeader);
                // For a stored dump the add-contract button and the account preview stay hidden.
                setGone(R.id.add_contract_button, R.id.myaccount_preview);

                findTextView(R.id.fromHistoryHeaderTitle).setText(sp);

                // The fragment is refilled from the cardContents that onResume parsed from the
                // intent extra.
                cardContentFragment.updateCard(cardContents);
                cardContentFragment.setUserVisibleHint(true);
                break;

            case STATE_POSTCARD:
                enableBackNavigation();

                if(findView(R.id.invitation_read_card_place_holder).getVisibility()!= View.GONE)
                {
                    findView(R.id.invitation_read_card_place_holder).
                            startAnimation(AnimationUtils.loadAnimation(this, (R.anim.simple_shrink)));
                }

                if(findView(R.id.card_content_and_contract_place_holder).getVisibility()!=
                        View.VISIBLE)
                {
                    findView(R.id.card_content_and_contract_place_holder)
                            .startAnimation(AnimationUtils.loadAnimation(this, R.anim.simple_grow));
                }

                // Uses the fresh dump that onCardProcessed stored just before switching to this
                // state.
                cardContentFragment.updateCard(cardContents);
                cardContentFragment.setUserVisibleHint(true);

                setGone(R.id.fromHistoryHeader, R.id.invitation_read_card_place_holder);
                setVisible(R.id.card_content_and_contract_place_holder);

                // The incompatible-card dialog appears when additionalInfo exists and its boolean
                // flag is false or absent; a null additionalInfo shows no dialog.
                if (additionalInfo!= null && !additionalInfo.optBoolean("Celego",false)) {
                    showSettingsDialog(R.drawable.round_info, getString(R.string.read_error), getString(R.string.card_incompatible_load_1), getString(R.string.replace_card), getString(R.string.ok), getString(R.string.transpole_agencies), "", "goToCGU");
                }

                // The information dialog appears while a stored boolean preference is true, and
                // true is the default when it was never written. The same preference key is handed
                // to the dialog call.
                if (Preferences.getInstance(getApplicationContext()).getBoolean("5644d454c85a1728c5bc12ef52fa83313165299e", true)) {
                    showCustomDialog(R.drawable.round_info, getString(R.string.dialog_title_information), getString(R.string.vlilledialog_text_1), getString(R.string.vlilledialog_text_2), View.GONE, "", 0, getString(R.string.ok), View.GONE, "", View.GONE, "", 0,  "5644d454c85a1728c5bc12ef52fa83313165299e");
                }


                break;

        }
    }

    /**
     * The last read or loaded dump. onCreate sets it to an empty object, and onCardProcessed or
     * onResume replaces it.
     */
    public JSONObject cardContents = null;
    /**
     * The dump's contracts array, or an empty array when the dump has no contracts key.
     */
    public JSONArray contracts = null;
    /**
     * Meaningful only in FROM_HISTORY, where it is read from the dumpTimestamp extra.
     */
    public long dumpTimestamp = 0;

    @Override
    public void onCardTypeDetected(AbstractCard.TagType tagType) {
        // Clears TicketLine's static initialized flag for every detected card, whatever the
        // current state.
        TicketLine.initialized=false;
        // Only PRECARD advances to reading; a detection while a card or a stored dump is shown
        // leaves the screen as it is.
        if (state == PageState.STATE_PRECARD) {
            setState(PageState.STATE_CARD_BEING_READ);
        }
    }


    @Override
    protected synchronized void readCard(AbstractCard card) {
        // A card is read only after onCardTypeDetected has moved to reading, so in POSTCARD or
        // FROM_HISTORY a tapped card is ignored. The method is synchronized on the activity, so
        // two calls never overlap.
        if (state == PageState.STATE_CARD_BEING_READ) {
            super.readCard(card);
        }
    }


    @Override
    public void onCardProcessed(JSONObject cardContents, boolean cardReadSuccess, String cardReadFailReason) {
        try {
            // On failure the screen returns to PRECARD. Only a reason containing
            // tokenExpirationException logs the user out and opens the account screen.
            if (cardReadSuccess == false) {
                setState(PageState.STATE_PRECARD);
                if (cardReadFailReason.contains("tokenExpirationException")) {
                    showMessage("token expiré");
                    AccountManager.getInstance().logout();
                    SpirtechApplication.launchAccount(AccountActivity.class);
                }
                return;
            }
            // The dump is saved before the fields are replaced and the state changes.
            DumpRecord.saveFromJson(cardContents);

            this.cardContents = cardContents;

            this.contracts = cardContents.has("contracts") ? cardContents.getJSONArray("contracts") : new JSONArray();

            // setState reads cardContents and additionalInfo, so both must already be set when
            // this runs.
            setState(PageState.STATE_POSTCARD);


            ContractUtils.createAlarms(this.cardContents, this.contracts);

            // A reported infoProblem always hides the add-contract button and picks the message
            // shown instead of the success toast.
            if (additionalInfo != null && additionalInfo.has("infoProblem")) {
                setGone(R.id.add_contract_button);
                // The text is lower-cased and stripped of spaces, so "Unable to resolve host x"
                // becomes "unabletoresolvehostx" and matches the check below.
                String normalized = additionalInfo.getString("infoProblem").toLowerCase().replace(" ", "");
                // Order matters. notconnected is tested first and shows its message with duration
                // 0. The network keywords come next. The login prompt applies only when neither
                // matched and no token is held. outdatedcard is reached only when a token exists.
                if (normalized.contains("notconnected")) {
                    String message = getString(R.string.card_connection_problem_retry);
                    showTimedMessage(message, 0);
                } else if (normalized.contains("failedtoconnect") ||
                        normalized.contains("timeout") ||
                        normalized.contains("unabletoresolvehost") ||
                        normalized.contains("resetbypeer")) {
                    String message = getString(R.string.bad_connection_at_card_reading);
                    showTimedMessage(message, -1);
                } else if (!AccountManager.getInstance().hasToken()) {
                    // The header stays until tapped; the tap hides it and opens the account
                    // screen.
                    showHeaderInfo(getString(R.string.card_connection_problem_not_logged), -1, new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            hideHeaderInfo();
                            SpirtechApplication.launchAccount(AccountActivity.class);
                        }

                    });
                } else if (normalized.contains("outdatedcard")) {
                    String message = getString(R.string.outdated_card);
                    showTimedMessage(message, -1);
                } else {
                    // Any other problem is shown in its original text, not the normalized form.
                    String message = additionalInfo.getString("infoProblem");
                    showTimedMessage(message, -1);
                }

            } else {
                // optString returns "" for a missing key, so no infoMessage (or no server answer)
                // dismisses any earlier snackbar.
                if (additionalInfo == null || additionalInfo.optString("infoMessage").equals(""))  {
                    hideHeaderInfo();
                } else {
                    showTimedMessage(additionalInfo.optString("infoMessage"), -1);
                }
                // The success path shows the add-contract button and the completion toast.
                setVisible(R.id.add_contract_button);
                showImageToast(getString(R.string.reading_is_over), R.mipmap.ic_check_white_24dp, R.drawable.custom_toast_success_background);
            }
        } catch (Exception ex) {
            // Any exception, including JSON errors, is logged, and the screen stays in whatever
            // state it had reached.
            ErrorLogger.log("onCardReadFinished", HomeActivity.class, ex);
        }
    }


    @Override
    public void onButtonClicked(int id) {
        switch(id) {
            case R.id.btn_demo_fragment_visibility_1: // close info
                // Hides the clicked view itself.
                setGone(id);
                break;
            case R.id.BSbutton: // open account

                // Expanding the sheet shrinks and hides the main fragment area; the sheet
                // callback's HIDDEN case brings it back.
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                findView(R.id.fragment_parent_place_holder).startAnimation(AnimationUtils.loadAnimation(this, R.anim.simple_shrink));
                setGone(R.id.fragment_parent_place_holder);

                break;
            case R.id.close_bottom_sheet_button: // close account
                // Restoring the main area is left to the sheet callback.
                bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
                break;

        }
    }

    /*
     * Goes back to the first tab of the card content, or to the history, or to precard.
     * Leaves the whole app when the current state is precard.
     */
    @Override
    public void onBackPressed() {
        if (cardContentFragment.getSelectedValue() == 1) {
            cardContentFragment.setSelectedValue(0);
        } else if (state == PageState.STATE_FROM_HISTORY) {
            // Scanning is turned back on because STATE_FROM_HISTORY turned it off.
            enableScanning();
            SpirtechApplication.launchHistory(HistoryActivity.class);
        }
        else if (state != PageState.STATE_PRECARD) {
            setState(PageState.STATE_PRECARD);

            hideHeaderInfo();
        } else {
            finishAffinity();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);
        CoordinatorLayout coordinatorLayout = findViewById(R.id.main_content);

        // Empty defaults, so the fragment's argument bundle below receives the text of an empty
        // object.
        cardContents = new JSONObject();
        contracts = new JSONArray();

        int[] ids = new int[] {R.id.btn_demo_fragment_visibility_1,  R.id.BSbutton, R.id.close_bottom_sheet_button};
        setClickListeners(ids);
        // Applies the starting layout before the fragments exist. This works because the PRECARD
        // case touches only views, not fragments.
        setState(state);

        invitationFragment = new InvitationReadCardFragment();
        cardContentFragment = new CardContentFragment();
        Bundle bundle = new Bundle();
        bundle.putString("cardContents", cardContents.toString());

        cardContentFragment.setArguments(bundle);

        accountFragment = new AccountFragment();
        setVisible(R.id.fragment_parent_place_holder);

        setGone(R.id.close_bottom_sheet_button);

        // setup content fragments
        FragmentTransaction invitationTransaction = getSupportFragmentManager().beginTransaction();
        // Each placeholder gets its fragment in a separate transaction. commit is asynchronous, so
        // the fragment views are attached later, not during onCreate.
        invitationTransaction.replace(R.id.invitation_read_card_place_holder, invitationFragment);
        invitationTransaction.commit();

        FragmentTransaction cardTransaction = getSupportFragmentManager().beginTransaction();
        cardTransaction.replace(R.id.card_content_and_contract_place_holder, cardContentFragment);
        cardTransaction.commit();

        FragmentTransaction accountTransaction = getSupportFragmentManager().beginTransaction();
        accountTransaction.replace(R.id.account_bottom_sheet_place_holder, accountFragment);
        accountTransaction.commit();

        if (AccountManager.getInstance().getProfileImage()!= null) {
            findImageView(R.id.profile_image_reduced).setImageBitmap(AccountManager.getInstance().getProfileImage());
        }

        final Animation openingAnim = AnimationUtils.loadAnimation(this, R.anim.simple_grow);
        // The sheet starts hidden and hideable, so it opens only through BSbutton.
        bottomSheet = BottomSheetBehavior.from(coordinatorLayout.findViewById(R.id.account_bottom_sheet));
        bottomSheet.setHideable(true);
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(View view, int newState) {
                // The name label is refreshed on every state change, so a login or logout made in
                // the sheet shows at once.
                updateAccountLabel();

                switch(newState) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        setVisible(R.id.close_bottom_sheet_button);
                        accountFragment.showDisclaimerOnce();
                        setGone(R.id.headerInfo);
                        FileUtils.requestStoragePermissions(HomeActivity.this);
                        break;


                    case BottomSheetBehavior.STATE_DRAGGING:
                        setGone(R.id.close_bottom_sheet_button, R.id.fragment_parent_place_holder);
                        break;
                    // When the sheet hides, the main area returns with the grow animation and the
                    // header message kept in BaseActivity is shown again.
                    case BottomSheetBehavior.STATE_HIDDEN:
                        setGone(R.id.close_bottom_sheet_button);
                        setVisible(R.id.fragment_parent_place_holder);
                        showHeaderInfo(BaseActivity.headerInfoMessage, -1, BaseActivity.headerInfoListener);
                        findView(R.id.fragment_parent_place_holder).startAnimation(openingAnim);
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                        setGone(R.id.close_bottom_sheet_button);
                        break;
                }
            }


            @Override
            public void onSlide(View view, float v) {

            }
        });

        // The consent dialog appears while the stored answer is still the default "notyet"; the
        // tracker starts only when the user accepts.
        if (Preferences.getInstance(getApplicationContext())
                .getString("9e60cda6d1320c7804a68ae21376ee8a2444cb43", "notyet")
                .equals("notyet")){
            showYesNoDialog(getString(R.string.rgpd_title), getString(R.string.rgpd_body),
                    "9e60cda6d1320c7804a68ae21376ee8a2444cb43",
                    (accepted) -> {
                        if (accepted) {
                            initTracker();
                        }
                    });
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onResume() {
        super.onResume();

        // The error logger is cleared and then initialised with the application context on every
        // resume.
        ErrorLogger.clear();
        ErrorLogger.init(getApplicationContext());

        // Until the stored terms flag is true, the terms screen is started on top of home at each
        // resume.
        if (!Preferences.getInstance(getApplicationContext()).getBoolean("b1b0bb3b68fa2115b3b80c9b178f3db8c8f5f481", false)) {
            startActivity(new Intent(this, CGUDisclaimerActivity.class));
        }

        try {
            // A non-empty cardContents extra means the screen was opened from history; an empty or
            // missing extra keeps live scanning.
            if (!getStringExtraOr("cardContents", "").equals("")) {

                cardContents = new JSONObject(getStringExtraOr("cardContents", ""));
                dumpTimestamp = getIntentLong("dumpTimestamp");
                contracts = cardContents.has("contracts") ? cardContents.getJSONArray("contracts") : new JSONArray();
                // additionalInfo becomes an object with an empty contract list and empty payment
                // and reload fields.
                additionalInfo = new JSONObject("{ \"availableContracts\": [], \"urlPayment\" :\"\", \"numeroRechargement\":\"\" }");
                setState(PageState.STATE_FROM_HISTORY);
                // The extras are removed only after setState has used the values parsed from them.
                clearHistoryExtras();

            } else {
                enableScanning();
                if (cardContents == null) {
                    cardContents = new JSONObject();
                }
                if (contracts == null) {
                    contracts = new JSONArray();
                }
            }
        } catch(Exception ex) {
            // A malformed extra shows the exception message and closes the activity.
            showMessage(ex.getMessage());
            this.finish();
        }

        updateAccountLabel();
    }

    @Override
    public String getScreenTitle() {
        return ("Accueil");
    }

    /*
     * Drops the history extras, so the next onResume leaves history mode.
     */
    private void clearHistoryExtras() {
        getIntent().removeExtra("cardContents");
        getIntent().removeExtra("dumpTimestamp");
    }
}
