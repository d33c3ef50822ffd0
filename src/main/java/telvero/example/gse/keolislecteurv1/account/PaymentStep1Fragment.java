/*
 * Builds the first payment confirmation screen, which shows a product, its description, an intro
 * line and a total price, and decides whether the host activity's continue button appears.
 * onViewCreated reads the card contents and contract JSON from the fragment arguments, stores
 * them, captures the host activity and then calls onSetup. onSetup picks one of three cases: the
 * card must be re-read, a new product is bought from the host's available contracts, or an
 * existing card contract is reloaded. Each case stores a TicketLine in the host's paymentData,
 * which later steps read. The quantity spinner updates the ticket id and redraws the total when an
 * item is chosen.
 */
package telvero.example.gse.keolislecteurv1.account;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import base.common.android.app.utils.ErrorLogger;

import brick.common.tetech.uitools.activities.BaseActivity;

import java.text.DecimalFormat;

import telvero.example.gse.keolislecteurv1.PaymentProcessDialogActivity;
import telvero.example.gse.keolislecteurv1.ProductImages;
import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.adapter.QuantityListAdapter;
import telvero.example.gse.keolislecteurv1.account2.TicketLine;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.contract.ContractUtils;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.contract.ContractUtils.ContractMacroType;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.tariff.ProfileLookup;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.view.BaseViewFinder;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentStep1Fragment extends BaseViewFinder<PaymentProcessDialogActivity>
{
    /**
     * Multiplies unitPrice for the displayed total; it starts at 1 and is later taken from
     * paymentData when a spinner item is chosen.
     */
    public int quantity = 1;
    public JSONObject contract;
    public JSONObject cardContents;
    public boolean loaded;
    public QuantityListAdapter amountAdapter;
    /**
     * Price of one unit in euros, or -1 when no price applies; -1 hides the price view.
     */
    public double unitPrice;
    /**
     * Mirrors the visibility of the host's continue button, which onSetup sets at its end.
     */
    public boolean canContinue;
    /**
     * Intro template loaded in onSetup, whose "[reste]" marker buildIntro replaces with a
     * remaining count.
     */
    String descTemplate;
    PaymentProcessDialogActivity activity;

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_confirmation_pay_step_1;
    }

    /**
     * Installs a QuantityListAdapter only when the JSON has a non-empty "amounts" array; otherwise
     * amountAdapter stays as it was and the quantity layout is not shown here.
     */
    public void setupAmounts(JSONObject avContractJson)
    {
        if (avContractJson != null)
        {
            if (avContractJson.has("amounts") && avContractJson.optJSONArray("amounts").length() != 0)
            {
                amountAdapter = new QuantityListAdapter(getActivity(), avContractJson.optJSONArray("amounts"), R.layout.itemlist_spinner_quantity);
                showViews(R.id.quantityLayout);
                getSpinner(R.id.spinnerAmount).setAdapter(amountAdapter);
           }
        }
    }

    public void setContracts(JSONObject cardContents, JSONObject contractJson)
    {
        contract = contractJson;
        this.cardContents = cardContents;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        JSONObject argCardContents = new JSONObject();
        JSONObject argContract = new JSONObject();

        try
        {
            // A missing bundle or either missing string throws, and the catch only logs, so both
            // JSON values stay empty objects; an empty contract later sends onSetup down its
            // new-purchase branch.
            if (getArguments() == null || getArguments().getString("cardContents") == null)
                throw new Exception("no bundle " + getArguments() + " ");
            else if (getArguments() == null || getArguments().getString("contract") == null)
                throw new Exception("no bundle " + getArguments() + " ");
            else
            {
                argCardContents = new JSONObject(getArguments().getString("cardContents"));
                argContract = new JSONObject(getArguments().getString("contract"));
            }

        } catch (Exception e)
        {
            ErrorLogger.log("onCreateView", PaymentStep1Fragment.class, e);
        }
        // Runs whether or not parsing succeeded, so contract and cardContents are never null
        // afterwards.
        setContracts(argCardContents, argContract);
        loaded = true;
        // activity must be assigned before onSetup, because onSetup reads cardMustBeReRead,
        // additionalInfo and paymentData from it.
        activity = (PaymentProcessDialogActivity)getActivity();
        onSetup();
        getSpinner(R.id.spinnerAmount).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Without paymentData or amountAdapter the selection is ignored. Otherwise the
                // chosen item's "Id" becomes the ticket id and quantity is read back from
                // paymentData rather than taken from the position.
                if(activity.paymentData != null && amountAdapter != null)
                {
                    activity.paymentData.ticketId = amountAdapter.getItem(position).optInt("Id");
                    quantity = activity.paymentData.getNumberOfTickets();
                    DecimalFormat decimalFormat = new DecimalFormat("0.00");
                    // The total is rounded to cents before formatting. For example, 3 × 1.6 gives
                    // 4.800000000000001, which rounds to 480 / 100 = 4.8 and is shown as "4.80 €".
                    getTextView(R.id.price).setText(decimalFormat.format(Math.round(quantity * unitPrice * 100.0) / 100.0) + " \u20ac ");
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {  }
        });
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {
        super.onVisibilityChanged(visible);
        if (visible)
        {
            sendScreen(" Paiement étape 1");
        }
    }

    @Override
    public void onSetup()
    {
        ContractMacroType contractMacroType;
        Integer imageId = R.drawable.product_default;
        String productLabel = "";
        String leftText = "";
        String windowTitleText = "";
        String endDateText = "";
        Integer availableRightImageRes = R.drawable.refresh_black;
        boolean promptCardcontents = false;
        // The host is used only to reach its topIcon view near the end of the method.
        BaseActivity currentActivity = (PaymentProcessDialogActivity)getActivity();
        descTemplate = getString(R.string.pay_step_confirmation_template);

        Integer productIconVisibility = View.VISIBLE;

        JSONArray availableContracts;
        Integer remaining = null;
        Integer daysLeft = null;

        // When the card must be re-read, nothing is priced or loadable: the price stays hidden
        // (-1), the intro gets the no-available text, the product icon is hidden and the card
        // prompter is shown.
        if(activity.cardMustBeReRead)
        {
            unitPrice = -1;
            contractMacroType = null;
            promptCardcontents = true;
            loaded = false;
            canContinue = false;
            windowTitleText = getString(R.string.window_paystep_1_title_av_not_loaded);
            endDateText = "";
            leftText = "";
            productIconVisibility = View.GONE;
            daysLeft = null;
        }
        else if(contract.length() == 0)
        {
            JSONObject contractJson = activity.additionalInfo.optJSONArray("availableContracts").optJSONObject(activity.selectedContractIndex);
            contractMacroType = ContractUtils.getContractType(contractJson);

            canContinue = true;
            unitPrice = contractJson.optDouble("Montant", -1);
            windowTitleText = getString(R.string.window_paystep_1_title_buy);
            loaded = true;
            // The label joins "Type" and "Libelle" with a space, and the same label selects the
            // large product image.
            productLabel = contractJson.optString("Type")+ " " +contractJson.optString("Libelle");
            imageId = ProductImages.getBigProductImage(productLabel);

            JSONObject contractInfo = ContractUtils.getContractDataFromAVContract(contractJson);
            // Only the first entry of the contract info's "infos" array supplies the description
            // text.
            if (contractInfo != null && contractInfo.has("infos") && contractInfo.optJSONArray("infos").length() != 0)
            {
                JSONArray infos = contractInfo.optJSONArray("infos");
                leftText = infos.optJSONObject(0).optString("desc");
            }
        }
        else
        {
            JSONObject contractTariff = contract.optJSONObject("ContractTariff");
            productLabel = contractTariff == null ? "" : contractTariff.optString("description");// tariff label
            availableContracts = activity.additionalInfo.optJSONArray("availableContracts");
            // Without a ContractTariff the lookup key falls back to "0", and productLabel is
            // empty.
            String hexValue = contract.has("ContractTariff")? contract.optJSONObject("ContractTariff").optString("HexValue") : "0";
            leftText = ProfileLookup.resolveProductText(hexValue, "ContractTariff", hexValue, "desc", "fr", SpirtechApplication.getAppContext());

            // A card contract whose label is not among the available contracts cannot be reloaded.
            // It is marked UNLOADABLE with no price and no continue button.
            if (!ContractUtils.isLabelInContracts(productLabel, availableContracts))
            {
                canContinue = false;
                unitPrice = -1;
                contractMacroType = ContractMacroType.UNLOADABLE;
                windowTitleText = getString(R.string.window_paystep_1_title_unloadable);
            }
            else
            {
                // A reloadable contract gets its type, its price looked up by label, and its
                // days-left and trips-left counts, which buildIntro turns into the intro sentence.
                contractMacroType = ContractUtils.getContractMacroType(contract, cardContents);
                unitPrice = ContractUtils.getAmountByLabel(productLabel, availableContracts);
                daysLeft = ContractUtils.getRemainingDays(contract);
                remaining = ContractUtils.getRemainingTrips(contract, cardContents);
                windowTitleText = getString(R.string.window_paystep_1_title_reload);
                endDateText = contract.has("ContractValidityEndDate")? contract.optJSONObject("ContractValidityEndDate").optString("Value") : "";
                canContinue = true;
            }
            imageId = ProductImages.getBigProductImage(productLabel);
            loaded = true;
        }

        // A fresh TicketLine replaces any earlier one each time onSetup runs. It carries the unit
        // price (possibly -1), the label, the image and a starting count of 1.
        activity.paymentData = new TicketLine(unitPrice, productLabel, imageId, 1);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.spinner_amount, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // This replaces whatever adapter setupAmounts installed on the same spinner with the fixed
        // spinner_amount resource.
        getSpinner(R.id.spinnerAmount).setAdapter(adapter);

        DecimalFormat decimalFormat = new DecimalFormat("0.00");

        getTextView(R.id.contractDescription).setText(leftText);
        getTextView(R.id.contract_desc_intro).setText(Html.fromHtml(buildIntro(contractMacroType, remaining, daysLeft)));
        getTextView(R.id.price).setText(decimalFormat.format(Math.round(quantity * unitPrice * 100.0) / 100.0) + " \u20ac ");
        getTextView(R.id.contract_end_desc).setText(endDateText);
        getTextView(R.id.windowTitle).setText(windowTitleText);

        getImageView(R.id.productIcon).setImageResource(imageId);

        // adjust visiblity
        setViewsVisibility(leftText.equals("") ? View.GONE : View.VISIBLE, R.id.contractDescription);
        setViewsVisibility(productIconVisibility, R.id.productIcon);

        // The card prompter and window title are shown in turn, never together. The prompter's
        // slide-in animation starts only in the re-read case.
        if (promptCardcontents)
        {
            showViews(R.id.cardPrompter);
            hideViews(R.id.windowTitle);
            getCardPresentingPrompterView(R.id.cardPrompter).slideInCard();
        }
        else
        {
            showViews(R.id.windowTitle);
            hideViews(R.id.cardPrompter);
        }

         hideEmptyViews(R.id.contract_desc_intro);
         currentActivity.findImageView(R.id.topIcon).setImageResource(availableRightImageRes);
        // The end-date layout is hidden in every branch, even though contract_end_desc is filled
        // above.
        hideViews(R.id.contract_end_desc_layout);
        setViewsVisibility(unitPrice == -1 ? View.GONE : View.VISIBLE, R.id.price);

        // The continue button lives in the host activity's layout, not in this fragment, so it is
        // reached through the host.
        if(canContinue)
            ((PaymentProcessDialogActivity) getActivity()).findButton(R.id.continue_payment_activity_btn).setVisibility(View.VISIBLE);
        else
            ((PaymentProcessDialogActivity) getActivity()).findButton(R.id.continue_payment_activity_btn).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view)
    {

    }

    /**
     * Returns HTML-ready intro text, or an empty string when the type needs a count that is null;
     * the caller passes the result to hideEmptyViews. For example, a subscription with 5 days left
     * replaces "[reste]" in descTemplate with the "still" string, " 5 " and the "days" string.
     */
    private String buildIntro(ContractMacroType contractMacroType, Integer remaining, Integer daysleft)
    {
        String ret = "";
        if (contractMacroType == null)
            ret = getString(R.string.pay_step_confirmation_no_available);
        else switch (contractMacroType)
        {
            case UNLOADABLE:
                ret = getString(R.string.pay_step_confirmation_unloadable);
                break;
            case UNUSED_PASS:
                ret = getString(R.string.pay_step_confirmation_template_unused_pass);
                break;
            // Occasional contracts are gated on daysleft being known but show the remaining trip
            // count, and a negative count gives the outdated text.
            case OCCASIONAL_CONTRACT:
                if (daysleft == null)
                    break;
                if (remaining >= 0)
                    ret = descTemplate.replace("[reste]", getString(R.string.still) + " " + remaining + " " + getString(R.string.tickets));
                else
                    ret = getString(R.string.outdated);
                break;
            // Subscriptions and used passes share one path that counts days, and a negative day
            // count gives the outdated text.
            case SUBSCRIPTION:
            case USED_PASS:
                if(daysleft == null)
                    break;
                else if (daysleft >= 0)
                    ret = descTemplate.replace("[reste]", getString(R.string.still) + " " + daysleft + " " + getString(R.string.days));
                else
                    ret = getString(R.string.outdated);
                break;
        }
        return ret;
    }
}
