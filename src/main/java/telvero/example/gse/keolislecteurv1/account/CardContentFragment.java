/*
 * Shows one read card as a header, a list of the card's contracts and a second list of contracts
 * for sale, with a selection value switching between the card view (0) and the sale view (1). Card
 * JSON first arrives as the "cardContents" argument string parsed in onViewCreated, and later
 * through updateCard. Both replace the shared cardContents, sortedContracts and favoriteCard
 * fields and feed the adapters. favoriteCard is looked up in the local database by the holder
 * serial number. Because of that, updateHeader and setupCardMenu run after every lookup so the
 * name row and the add/edit menu follow it. Missing JSON keys are logged and never rethrown.
 */
package telvero.example.gse.keolislecteurv1.account;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.common.android.app.utils.ErrorLogger;

import java.util.ArrayList;

import telvero.example.gse.keolislecteurv1.HomeActivity;
import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.adapter.ContractCardAdapter;
import telvero.example.gse.keolislecteurv1.adapter.ContractToSaleAdapter;
import telvero.example.gse.keolislecteurv1.adapter.ProfileListAdapter;
import telvero.example.gse.keolislecteurv1.database.DatabaseHelper;
import telvero.example.gse.keolislecteurv1.database.records.CardRecord;
import telvero.example.gse.keolislecteurv1.font.MaterialDesignIconsTextView;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.FileUtils;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.contract.ContractUtils;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.view.SelectionBase;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseClickActivity;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.NfcActivity;
import telvero.example.gse.keolislecteurv1.account2.AccountManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardContentFragment extends SelectionBase<HomeActivity> {

    /**
     * Card JSON whose "environment/holder" object carries serialNumber, HolderDataCardStatus and
     * the HolderProfileNumber keys read by the header and the database lookups.
     */
    public JSONObject cardContents;
    /**
     * Local database row whose id_carte matches this card's serial number, or null when there is
     * none; every lookup resets it to null first, so a previous card's favorite does not carry
     * over.
     */
    CardRecord favoriteCard;
    PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            BaseActivity base = (BaseActivity) getActivity();
            // Hands the chosen item id, the card JSON and the current favorite to the hosting
            // activity, passing this fragment along with them.
            base.performFavoriteAction(cardContents, item.getItemId(), favoriteCard, CardContentFragment.this);
            // Returning false reports the click as not consumed by this listener.
            return false;
        }
    };
    public PopupMenu cardMenu;
    public JSONArray sortedContracts;
    private NestedScrollView cardContentLayout;
    public ContractCardAdapter cardAdapter;
    public ContractToSaleAdapter contractAdapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView contractRecyclerView;

    /**
     * Defaults to the personalized label and switches to the anonymous one only when the holder
     * has HolderDataCardStatus whose Value equals the anonymous string resource, so the card value
     * is compared with localized resource text; a missing holder object is logged and keeps the
     * default.
     */
    private String getCardTypeLabel(JSONObject jsonObject) {
        String cardTypeLabel = getString(R.string.personnalized_card);
        try {
            if (jsonObject.getJSONObject("environment/holder").has("HolderDataCardStatus") && jsonObject.getJSONObject("environment/holder").getJSONObject("HolderDataCardStatus").getString("Value").equals(getString(R.string.anonymous))) {
                cardTypeLabel = getString(R.string.anonymous_card);
            }
        } catch (Exception e) {
            ErrorLogger.log("getPerso", CardContentFragment.class, e);
        }
        return cardTypeLabel;
    }

    /**
     * Reads availableContracts from the host's additionalInfo; on any failure (key absent, host of
     * another type) the empty array created first is returned, so the adapter always gets a
     * non-null list.
     */
    private JSONArray getAvailableContracts() {
        JSONArray availableContracts = new JSONArray();
        try {
            availableContracts = ((NfcActivity) getActivity()).additionalInfo.getJSONArray("availableContracts");
        } catch (Exception e) {
            ErrorLogger.log("getListOfAvailableContracts", CardContentFragment.class, e);
        }
        return availableContracts;
    }

    /**
     * Rebuilt rather than reused because the inflated menu depends on favoriteCard: null gives the
     * add menu, a record gives the edit menu; it must run after favoriteCard is resolved.
     */
    private void setupCardMenu() {
        cardMenu = new PopupMenu(getActivity(), findView(R.id.add_fav_card_btn));
        cardMenu.getMenuInflater().inflate(favoriteCard == null ? (R.menu.pp_menu_add_fav) : (R.menu.pp_menu_edit_fav), cardMenu.getMenu());
        cardMenu.setOnMenuItemClickListener(menuItemClickListener);
    }

    /**
     * Refresh entry point for a new card; the steps run in order: contracts into both adapters,
     * visibility flags, favorite lookup, then header and menu, which read the favorite found here.
     */
    public void updateCard(JSONObject cardContents) {
        this.favoriteCard = null;
        this.cardContents = cardContents;


        try {
            // If the key is missing the exception is logged and sortedContracts keeps its previous
            // value, which is what the adapter receives below.
            sortedContracts = cardContents.getJSONArray("sortedContracts");
        } catch (Exception e) {
            ErrorLogger.log("refresh", CardContentFragment.class, e);
        }

        cardAdapter.contracts = sortedContracts;
        cardAdapter.profile = this.cardContents;
        cardAdapter.notifyDataSetChanged();

        contractAdapter.items = getAvailableContracts();
        contractAdapter.notifyDataSetChanged();

        HomeActivity act = (HomeActivity) getActivity();
        try {
            // An empty sale list is split by the "infoProblem" key: for example 0 items and no key
            // shows noAvailableContracts, while 0 items with the key shows badNetwork instead;
            // with any items both stay hidden.
            boolean fromHistory = act.state == HomeActivity.PageState.STATE_FROM_HISTORY;
            boolean noAvailableContract = contractAdapter.getItemCount() == 0 && !act.additionalInfo.has("infoProblem");
            boolean problem = contractAdapter.getItemCount() == 0 && act.additionalInfo.has("infoProblem");


            setViewsVisibility(fromHistory ? View.GONE : View.VISIBLE, new Integer[]{R.id.threeDots});
            setViewsVisibility(cardAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE, new Integer[]{R.id.empty_list_message});
            setViewsVisibility(noAvailableContract ? View.VISIBLE : View.GONE, new Integer[]{R.id.noAvailableContracts});
            setViewsVisibility(problem ? View.VISIBLE : View.GONE, new Integer[]{R.id.badNetwork});
            // INVISIBLE rather than GONE keeps the arrow and buy prompt's space in the layout when
            // the user has no token or the card comes from history.
            setViewsVisibility(!AccountManager.getInstance().hasToken() || fromHistory ? View.INVISIBLE : View.VISIBLE, new Integer[]{R.id.angledown, R.id.promptBuy});

            // The filter is built by appending the numeric serial to "id_carte="; the first query
            // only tests for a match, and the second repeats it to take the first row.
            if (new CardRecord().query2("id_carte=" + this.cardContents.getJSONObject("environment/holder").getJSONObject("serialNumber").getLong("Value"), DatabaseHelper.getInstance().getReadableDatabase()).size() > 0) {
                favoriteCard = new CardRecord().query2("id_carte=" + this.cardContents.getJSONObject("environment/holder").getJSONObject("serialNumber").getLong("Value"), DatabaseHelper.getInstance().getReadableDatabase()).get(0);
            }

            // The arrow bounces only for a card with no contracts, a logged-in user and a page not
            // opened from history.
            if (cardAdapter.getItemCount() == 0 && AccountManager.getInstance().hasToken() && !fromHistory) {
                MaterialDesignIconsTextView arrow = rootView.findViewById(R.id.angledown);
                Animation upAndDown = AnimationUtils.loadAnimation(getActivity(), R.anim.up_and_down_anim);

                arrow.startAnimation(upAndDown);
            }
        } catch (Exception exception) {
            ErrorLogger.log("refresh", CardContentFragment.class, exception);
        }

        // Header and menu come last so they reflect the favoriteCard found just above.
        updateHeader();
        setupCardMenu();

    }

    // region Lifecycle

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_card_content_and_contract;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The fragment lifecycle runs onViewCreated before this callback, so sortedContracts,
        // cardContents and contractRecyclerView already hold what that method set.
        super.onActivityCreated(savedInstanceState);
        cardAdapter = new ContractCardAdapter(getActivity(), this.sortedContracts, this.cardContents);
        layoutManager = new LinearLayoutManager(getActivity());
        getRecyclerView(R.id.recycler_view_card_content).setAdapter(cardAdapter);
        getRecyclerView(R.id.recycler_view_card_content).setLayoutManager(layoutManager);
        getRecyclerView(R.id.recycler_view_card_content).setItemAnimator(new DefaultItemAnimator());


        contractAdapter = new ContractToSaleAdapter(getActivity(), getAvailableContracts());
        // A second LinearLayoutManager is needed because one manager can serve only one
        // RecyclerView; the field ends up holding the sale list's manager.
        layoutManager = new LinearLayoutManager(getActivity());
        // Auto-measure lets the sale list size itself to its items inside the scrolling layout.
        layoutManager.setAutoMeasureEnabled(true);
        // contractRecyclerView is only assigned in onViewCreated; until then this field is null.
        contractRecyclerView
                .setAdapter(contractAdapter);
        contractRecyclerView
                .setLayoutManager(layoutManager);
        contractRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Parses the card JSON from the arguments; when it is absent an exception is thrown only to
     * reach the log, and setup continues with an empty object.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        JSONObject receiveJson = new JSONObject();

        try {
            if (getArguments() != null && getArguments().getString("cardContents") != null) {
                receiveJson = new JSONObject(getArguments().getString("cardContents"));
            } else {
                throw new Exception("no bundle " + getArguments() + " ");
            }

        } catch (Exception exception) {
            ErrorLogger.log("onCreateView", CardContentFragment.class, exception);
        }

        // optJSONArray gives null instead of throwing, so an empty or incomplete argument leaves
        // sortedContracts null.
        sortedContracts = receiveJson.optJSONArray("sortedContracts");
        this.cardContents = receiveJson;
        this.favoriteCard = null;


        try {
            // With the empty object this getJSONObject throws, which the catch logs, leaving
            // favoriteCard null.
            if (new CardRecord().query2("id_carte=" + this.cardContents.getJSONObject("environment/holder").getJSONObject("serialNumber").getLong("Value"), DatabaseHelper.getInstance().getReadableDatabase()).size() > 0) {
                favoriteCard = new CardRecord().query2("id_carte=" + this.cardContents.getJSONObject("environment/holder").getJSONObject("serialNumber").getLong("Value"), DatabaseHelper.getInstance().getReadableDatabase()).get(0);
            }
        } catch (Exception e) {
            ErrorLogger.log("onCreateView", CardContentFragment.class, e);
        }

        // Menu before header here, the reverse of updateCard; both only read favoriteCard, so the
        // order does not change the result.
        setupCardMenu();
        updateHeader();


        cardContentLayout = rootView.findViewById(R.id.card_content_layout);
        // Nested scrolling is turned off on both lists so the enclosing scroll view alone handles
        // scrolling.
        getRecyclerView(R.id.recycler_view_card_content).setNestedScrollingEnabled(false);

        contractRecyclerView = rootView.findViewById(R.id.recycler_view_contract);
        getRecyclerView(R.id.recycler_view_contract).setNestedScrollingEnabled(false);

        findView(R.id.open_contract_list_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AccountManager.getInstance().hasToken()) {
                    // Value 1 reaches onValueChanged and shows the sale view; without a token the
                    // user gets a message instead.
                    setSelectedValue(1);
                } else {
                    ((BaseClickActivity) getActivity()).showMessage(getString(R.string.must_be_connected));
                }
            }
        });

        rootView.findViewById(R.id.threeDots).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows whichever menu the latest setupCardMenu built, so it always matches the
                // current favorite state.
                cardMenu.show();
            }
        });

        getTextView(R.id.profileMoreInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfileDetails();
            }
        });
    }

    // endregion Lifecycle

    // region Tracking

    // On montre l'écran que si le fragment est visible

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The screen is reported only when the fragment becomes visible, not when it is
            // hidden.
            sendScreen("Accueil- Contenu de carte & Gamme tarifaire");
        }
    }

    // endregion Tracking

    // region Accessors

    @Override
    protected void onValueChanged(Integer value) {
        // 1 shows the sale view and hides the card view, 0 does the reverse; any other value
        // changes nothing, and getValueOptions offers only these two.
        switch (value) {
            case 1:
                showViews(new Integer[]{R.id.card_content_sale_contract});
                hideViews(new Integer[]{R.id.card_content_layout});
                break;
            case 0:
                hideViews(new Integer[]{R.id.card_content_sale_contract});
                showViews(new Integer[]{R.id.card_content_layout});
                break;
        }
    }

    @Override
    public Integer[] getValueOptions() {
        return new Integer[]{0, 1};
    }

    // endregion Accessors
    @Override
    public void onClick(View view) {
        // Sets the same visibility as value 1 directly, without going through setSelectedValue.
        findView(R.id.card_content_sale_contract).setVisibility(View.VISIBLE);
        cardContentLayout.setVisibility(View.GONE);
    }

    // region Actions

    public void showProfileDetails() {

        //management of the profile details
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_profile_details, null);
        ListView listView = dialogView.findViewById(R.id.ProfileListView);

        ArrayList<Object> list;
        // Profiles come from the current cardContents each time the dialog opens, so they follow
        // the latest updateCard.
        list = ContractUtils.extractProfiles(this.cardContents);
        TextView cardType = dialogView.findViewById(R.id.anonymousCard);
        // The card type row is filled only if the dialog layout contains it and a card is loaded.
        if (this.cardContents != null && cardType != null) {
            cardType.setText(getCardTypeLabel(this.cardContents));
        }
        listView.setAdapter(new ProfileListAdapter(SpirtechApplication.getAppContext(), list));

        AlertDialog.Builder builders = new AlertDialog.Builder(
                getActivity());
        builders.setView(dialogView);
        builders.setCancelable(true);
        Dialog dialog = builders.create();
        // A transparent window background leaves only the dialog layout's own background visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Re-reads the favorite record for the current card and rebuilds header and menu, for use
     * after the favorite table changes.
     */
    public void reloadFavoriteCard() {
        this.favoriteCard = null;
        try {
            if (new CardRecord().query2("id_carte=" + this.cardContents.getJSONObject("environment/holder").getJSONObject("serialNumber").getLong("Value"), DatabaseHelper.getInstance().getReadableDatabase()).size() > 0) {
                favoriteCard = new CardRecord().query2("id_carte=" + this.cardContents.getJSONObject("environment/holder").getJSONObject("serialNumber").getLong("Value"), DatabaseHelper.getInstance().getReadableDatabase()).get(0);
            }
        } catch (Exception e) {
            ErrorLogger.log("refresh", CardContentFragment.class, e);
        }
        updateHeader();
        setupCardMenu();
    }
    // endregion Actions

    public void updateHeader() {

        // The whole body is one try block, so the first missing key stops every later step; for
        // example, with no serialNumber, the serial text and profile label are not updated.
        try {

            String cardType = getCardTypeLabel(this.cardContents);

            if (favoriteCard != null) {

                showViews(new Integer[]{R.id.card_name_layout});
                getTextView(R.id.card_name).setText(favoriteCard.name);

            } else {
                hideViews(new Integer[]{R.id.card_name_layout});

            }
            // The icon is picked from the label text, so an anonymous card gets the
            // non-personalized image.
            if (cardType.equals(getString(R.string.personnalized_card))) {
                getImageView(R.id.cardIcon).setImageResource(R.drawable.img_carte_perso_verso);
            } else {
                getImageView(R.id.cardIcon).setImageResource(R.drawable.img_carte_non_perso);
            }

            showViews(new Integer[]{R.id.profileLayout});
            getTextView(R.id.cardType).setText(cardType);

            // The serial is read as a string for display here, while the database lookups read the
            // same Value as a long.
            getTextView(R.id.serialNumber).setText(ContractUtils.formatCardNumber(cardContents.getJSONObject("environment/holder").getJSONObject("serialNumber").getString("Value")));

            // The first key present among HolderProfileNumber to HolderProfileNumber4 wins, and
            // its description is truncated with a length of 14 and prefixed by a space; with none
            // of them the profile row shown above is hidden again.
            if (cardContents.getJSONObject("environment/holder").has("HolderProfileNumber")) {
                getTextView(R.id.profileLabel).setText(" " + FileUtils.truncate(cardContents.getJSONObject("environment/holder").getJSONObject("HolderProfileNumber").getString("description"), 14));
            } else if (cardContents.getJSONObject("environment/holder").has("HolderProfileNumber2")) {
                getTextView(R.id.profileLabel).setText(" " + FileUtils.truncate(cardContents.getJSONObject("environment/holder").getJSONObject("HolderProfileNumber2").getString("description"), 14));
            } else if (cardContents.getJSONObject("environment/holder").has("HolderProfileNumber3")) {
                getTextView(R.id.profileLabel).setText(" " + FileUtils.truncate(cardContents.getJSONObject("environment/holder").getJSONObject("HolderProfileNumber3").getString("description"), 14));
            } else if (cardContents.getJSONObject("environment/holder").has("HolderProfileNumber4")) {
                getTextView(R.id.profileLabel).setText(" " + FileUtils.truncate(cardContents.getJSONObject("environment/holder").getJSONObject("HolderProfileNumber4").getString("description"), 14));
            } else {
                hideViews(new Integer[]{R.id.profileLayout});
            }

        } catch (Exception exception) {
            ErrorLogger.log("setupHeader", CardContentFragment.class, exception);
        }
    }
}
