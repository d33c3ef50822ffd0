/*
 * Runs a two-step popup for adding a favorite card. First the user types a name and confirms it
 * with the positive button, which swaps the name form for the card prompter. A card presented
 * after that is read only if the name field is still non-empty. When the read finishes, the holder
 * serial number is taken from the dump, the dump is stored, the card is added under the typed
 * name, and the favorites screen is launched. The name field is the state that the button handler,
 * readCard and onCardProcessed all share.
 */
package telvero.example.gse.keolislecteurv1;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import base.common.android.app.utils.ErrorLogger;
import telvero.example.gse.keolislecteurv1.database.records.DumpRecord;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.AbstractCard;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.contract.ContractUtils;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.NfcActivity;

import org.json.JSONObject;

public class CardReaderPopupActivity extends NfcActivity {

    @Override
    public void onCardTypeDetected(AbstractCard.TagType card) {
    }

    @Override
    public void onCardProcessed(JSONObject readDump, boolean success, String additional) {
        // The waiter shown in readCard is hidden before the success check, so it goes away on
        // failed reads too.
        hideWaiter();
        // A failed read adds nothing and does not finish the activity, so the popup stays open for
        // another card.
        if (!success) {
            return;
        }
        try {
            // The serial comes from the nested path environment/holder, then serialNumber, then
            // Value; if any level is missing, the call throws and the catch below logs it, so
            // nothing after it runs.
            Long contractSerial = readDump.getJSONObject("environment/holder").getJSONObject("serialNumber").getLong("Value");
            String cardName = findEditText(R.id.editFav_cardName).getText().toString();
            // The dump is stored before the card is added, so an exception from addCard leaves the
            // stored dump in place.
            DumpRecord.saveFromJson(readDump);
            // The message shown to the user is the label of the result returned by addCard.
            showMessage(ContractUtils.addCard(cardName, contractSerial).label);
            SpirtechApplication.launchFavorites(FavoritesActivity.class);
        } catch (Exception e) {
            ErrorLogger.log("onCardReadFinished", CardReaderPopupActivity.class, e);
        }
    }

    @Override
    protected synchronized void readCard(AbstractCard card) {
        // a card is only read once a name has been entered for it
        if (findEditText(R.id.editFav_cardName).getText() == null
                || findEditText(R.id.editFav_cardName).getText().toString().equals("")) {
            findEditText(R.id.editFav_cardName).setError(getString(R.string.must_enter_name));
            return;
        }
        // The waiter times out after 30000 ms (30 s) if onCardProcessed does not hide it first.
        showWaiter(getString(R.string.reading), 30000L, true);
        super.readCard(card);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, which comes next; the
        // transparent background lets the previous screen show around the popup.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.activity_card_reader_popup);
        // The prompter animation starts at creation, but cardPrompterLayout only becomes visible
        // once a name is confirmed in onButtonClicked.
        findPrompterView(R.id.cardPrompter).slideInCard();
        setClickListeners(new int[]{R.id.positive_dialog_btn, R.id.negative_dialog_btn});
    }

    @Override
    public String getScreenTitle() {
        return "Popup Lecture de carte pour ajout";
    }

    @Override
    public void onButtonClicked(int viewId) {
        switch (viewId) {
            case R.id.positive_dialog_btn:
                // This repeats the empty-name check from readCard but uses the must_choose_name
                // message instead of must_enter_name.
                if (findEditText(R.id.editFav_cardName).getText() == null
                        || findEditText(R.id.editFav_cardName).getText().toString().equals("")) {
                    findEditText(R.id.editFav_cardName).setError(getString(R.string.must_choose_name));
                } else {
                    // The positive button is made INVISIBLE rather than GONE, so it keeps its
                    // space in the dialog layout.
                    findLinearLayout(R.id.AddCardNameLayout).setVisibility(View.GONE);
                    findLinearLayout(R.id.cardPrompterLayout).setVisibility(View.VISIBLE);
                    findButton(R.id.positive_dialog_btn).setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.negative_dialog_btn:
                finish();
                break;
            default:
                // onCreate registers only the two buttons above, so any other id is logged as an
                // exception instead of being thrown.
                ErrorLogger.log("onClick", CardReaderPopupActivity.class, new Exception("unhandled click on " + viewId + " "));
        }
    }
}
