/*
 * Full-screen dialog for adding, renaming or deleting a favourite card, or adding one as the
 * user's own card, driven by the mode passed to configure. configure must run before the dialog is
 * shown: onCreateView reads the mode to pick the title, prompt and button texts, wires the
 * buttons, and calls updateHeader, which fills the card picture, type, serial number and profile
 * from the cardData JSON. The positive button saves through ContractUtils.addCard or deletes the
 * CardRecord, then asks the optional callback fragment to reload its favourite card. The find
 * helpers all search root, so they work only after onCreateView has assigned it.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import base.common.android.app.utils.ErrorLogger;

import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.FileUtils;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.contract.ContractUtils;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseClickActivity;
import telvero.example.gse.keolislecteurv1.database.records.CardRecord;

import org.json.JSONObject;

public class FavouriteCardDialog extends DialogFragment {

    /**
     * Each mode selects a set of header texts in onCreateView and, except ADD_AS_MY_CARD, a branch
     * of the positive button handler.
     */
    public enum CardEditMode {RENAME, ADD ,ADD_AS_MY_CARD, DELETE};

    /**
     * Required by the ADD and RENAME branches; when it is null they show a message instead of
     * saving.
     */
    Long serialNumber = null;
    /**
     * Record whose name fills the header name row when present, and the one removed in DELETE
     * mode.
     */
    CardRecord card = null;
    /**
     * Stays ADD when configure is never called.
     */
    private CardEditMode mode = CardEditMode.ADD;
    public JSONObject cardData;
    public View root;
    public CardContentFragment callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept in a field because every find helper below searches this view.
        root = inflater.inflate(R.layout.dialog_add_edit_fav_card, container, false);
        // The title feature must be requested before the window content is set, which for a
        // DialogFragment happens after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if (mode == CardEditMode.ADD) {

            findTextView(R.id.dialog_add_edit_card_title).setText(getString(R.string.editfav_add));
            findTextView(R.id.dialog_add_edit_card_introduction).setText(getString(R.string.editfav_add_prompt));
            findTextView(R.id.threeDots).setVisibility(View.GONE);
            findButton(R.id.positive_dialog_btn).setText("Ajouter");

        } else if (mode == CardEditMode.RENAME) {

            findTextView(R.id.dialog_add_edit_card_title).setText(getString(R.string.editfav_rename_title));
            findTextView(R.id.dialog_add_edit_card_introduction).setText(getString(R.string.editfav_rename));
            findButton(R.id.positive_dialog_btn).setText("Modifier");
            findTextView(R.id.threeDots).setVisibility(View.GONE);

        } else if(mode == CardEditMode.ADD_AS_MY_CARD) {

            findTextView(R.id.dialog_add_edit_card_title).setText(getString(R.string.editfav_personnalize));
            findTextView(R.id.dialog_add_edit_card_introduction).setText(getString(R.string.editfav_personnalize));
            findTextView(R.id.threeDots).setVisibility(View.GONE);
            findButton(R.id.positive_dialog_btn).setText("Ajouter");

        }
        else if (mode == CardEditMode.DELETE) {

            // DELETE mode keeps the layout's own introduction text and positive button text.
            findTextView(R.id.dialog_add_edit_card_title).setText(getString(R.string.editfav_delete));
            findTextView(R.id.threeDots).setVisibility(View.GONE);
        }

        findButton(R.id.negative_dialog_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        findButton(R.id.positive_dialog_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The typed name passes through FileUtils.sanitize before it reaches
                // ContractUtils.addCard.
                String cardName = FileUtils.sanitize(findEditText(R.id.editFav_cardName).getText().toString());

                if (mode == CardEditMode.ADD)
                {
                    if (serialNumber == null)
                    {
                        ((BaseClickActivity)getActivity()).showMessage("serial number null.");
                    }
                    else
                    {
                        // On success, the result's label and value go to a toast and the dialog
                        // closes; on failure, the label is shown as an error on the name field and
                        // the dialog stays open.
                        CardRecord.CardOption result = ContractUtils.addCard(cardName, serialNumber);
                        if (result.enabled)
                        {
                            ((BaseClickActivity)getActivity()).showToastWithIcon(result.label,result.value);
                            dismiss();
                        } else findEditText(R.id.editFav_cardName).setError(result.label);
                    }
                }
                else if (mode == CardEditMode.RENAME) {

                    if (serialNumber == null)
                    {
                        ((BaseClickActivity)getActivity()).showMessage("serial number null.");
                    }
                    else
                    {
                        // Rename uses the same addCard call as ADD; on success it also refreshes
                        // the host activity's data before closing.
                        CardRecord.CardOption result = ContractUtils.addCard(cardName, serialNumber);
                        if (result.enabled)
                        {
                            ((BaseClickActivity)getActivity()).showToastWithIcon(result.label,result.value);
                            ((BaseClickActivity)getActivity()).onDataRefresh();
                            dismiss();
                        } else findEditText(R.id.editFav_cardName).setError(result.label);
                    }

                }
                else if (mode == CardEditMode.DELETE) {

                    // Needs a non-null card passed through configure.
                    card.delete();
                    CardRecord.CardOption result = new CardRecord.CardOption();
                    result.label = "carte effacée";
                    dismiss();

                }

                // Runs after every branch, including a failed save, a null serial number and
                // ADD_AS_MY_CARD, which has no branch above.
                if(callback != null) callback.reloadFavoriteCard();
            }
        });

        this.updateHeader();

        return root;

    }

    /**
     * Like the other find helpers, this relies on root, so it must not be called before
     * onCreateView.
     */
    public Button findButton(Integer buttonId)
    {
        return root.findViewById(buttonId);
    }

    /**
     * Stores everything for view creation and returns this for chaining. A null callback is allowed,
     * because the callback is null-checked.
     */
    public FavouriteCardDialog configure(CardEditMode mode, Long serialNumber, CardRecord card, JSONObject cardData, CardContentFragment callback) {
        this.mode = mode;
        this.serialNumber = serialNumber;
        this.card = card;
        this.cardData = cardData;
        this.callback = callback;
        return this;
    }

    /**
     * A null array does nothing; a call with no ids passes an empty array, so the loop does not
     * run.
     */
    public void setVisibilityOf(int visibility, Integer... ids) {

        if (ids == null) return;
        for (int i = 0; i < ids.length; i++)
            root.findViewById(ids[i]).setVisibility(visibility);

    }

    public void hideViews(Integer... ids) {

        setVisibilityOf(View.GONE, ids);
    }

    public EditText findEditText(Integer id) {

        return root.findViewById(id);
    }

    public void showViews(Integer... ids) {

        setVisibilityOf(View.VISIBLE, ids);
    }

    public ImageView findImageView(Integer id) {

        return root.findViewById(id);
    }


    public TextView findTextView(Integer id) {

        View result = root.findViewById(id);
        if (result != null) {

            return ((TextView) result);
        }

        return null;
    }

    /**
     * Starts from the personalized label and switches to the anonymous label only when
     * environment/holder has a HolderDataCardStatus whose Value equals the anonymous string
     * resource. "environment/holder" is read as one literal key, not a path. Null data or any
     * missing or mistyped key is logged, and the personalized label is kept.
     */
    private String getCardLabel(JSONObject data) {


        String result = getString(R.string.personnalized_card);

        try {

            if (data.getJSONObject("environment/holder").has("HolderDataCardStatus")) {

                if (data.getJSONObject("environment/holder").getJSONObject("HolderDataCardStatus")
                        .getString("Value").equals(getString(R.string.anonymous))) {

                    result = getString(R.string.anonymous_card);
                }
            }

        } catch (Exception e) {

            ErrorLogger.log("getPerso", FavouriteCardDialog.class, e);
        }

        return result;
    }

    public void updateHeader() {


        try {

            // The label is both displayed and compared below to pick the icon, so any label other
            // than the personalized one gets the non-personalized picture.
            final String cardType = getCardLabel(cardData);

            if (card != null) {

                showViews(R.id.card_name_layout);
                findTextView(R.id.card_name).setText(card.name);

            } else hideViews(R.id.card_name_layout);

            if (cardType.equals(getString(R.string.personnalized_card))) {

                findImageView(R.id.cardIcon).setImageResource(R.drawable.img_carte_perso_verso);

            } else {

                findImageView(R.id.cardIcon).setImageResource(R.drawable.img_carte_non_perso);
            }

            // The profile row is shown first and hidden again at the end only when no profile key
            // is found.
            showViews(R.id.profileLayout);
            findTextView(R.id.cardType).setText(cardType);
            // A missing serialNumber or Value throws, and the catch below then skips the profile
            // lookup, so the row stays shown with its earlier text.
            findTextView(R.id.serialNumber)
                    .setText(cardData.getJSONObject("environment/holder")
                            .getJSONObject("serialNumber")
                            .getString("Value"));

            // Checks HolderProfileNumber, then 2, 3 and 4, and shows only the first one present;
            // its description is truncated by FileUtils.truncate with limit 14 and prefixed with a
            // space.
            if (cardData.getJSONObject("environment/holder").has("HolderProfileNumber")) {

                String description = " " + FileUtils.truncate(cardData
                        .getJSONObject("environment/holder")
                        .getJSONObject("HolderProfileNumber")
                        .getString("description"), 14);
                findTextView(R.id.profileLabel).setText(description);
            } else if (cardData.getJSONObject("environment/holder").has("HolderProfileNumber2")) {

                String description = " " + FileUtils.truncate(cardData
                        .getJSONObject("environment/holder")
                        .getJSONObject("HolderProfileNumber2")
                        .getString("description"), 14);
                findTextView(R.id.profileLabel).setText(description);
            } else if (cardData.getJSONObject("environment/holder").has("HolderProfileNumber3")) {

                String description = " " + FileUtils.truncate(cardData
                        .getJSONObject("environment/holder")
                        .getJSONObject("HolderProfileNumber3")
                        .getString("description"), 14);
                findTextView(R.id.profileLabel).setText(description);

            } else if (cardData.getJSONObject("environment/holder").has("HolderProfileNumber4")) {

                String description = " " + FileUtils.truncate(cardData
                        .getJSONObject("environment/holder")
                        .getJSONObject("HolderProfileNumber4")
                        .getString("description"), 14);
                findTextView(R.id.profileLabel).setText(description);

            } else hideViews(R.id.profileLayout);

        } catch (Exception e) {

            // Any failure is logged; views updated before the failure keep their new state.
            ErrorLogger.log("setupHeader", FavouriteCardDialog.class, e);
        }
    }

}
