/*
 * Shows the contracts of a card dump's JSON array as RecyclerView cards, one for each contract
 * that isDisplayable accepts. onBindViewHolder gets the contract for a position through
 * getContract, derives remaining trips, days and the validity end through ContractUtils, and fills
 * the holder's texts according to the contract's macro type. It then picks a status band: red when
 * grayed, a remaining count when soon to end, or green when in use. It wires the reload icon and
 * the band to the payment dialog and the card to a details dialog. The context must be a
 * HomeActivity, and the click handlers also cast it to NfcActivity and BaseClickActivity; any
 * exception during binding is logged and leaves the holder partly filled.
 */
package telvero.example.gse.keolislecteurv1.adapter;

import static telvero.example.gse.keolislecteurv1.spirtechStarterPack.storage.DateFormats.dateFormatWithoutClock;
import static telvero.example.gse.keolislecteurv1.spirtechStarterPack.storage.DateFormats.shortDateTimeFormat;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import base.common.android.app.utils.ErrorLogger;
import telvero.example.gse.keolislecteurv1.HomeActivity;
import telvero.example.gse.keolislecteurv1.PaymentProcessDialogActivity;
import telvero.example.gse.keolislecteurv1.ProductImages;
import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.account.ContractDetailsDialog;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.DateFormats;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.ApplicationHolder;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.contract.ContractUtils;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.tariff.ProfileLookup;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseClickActivity;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.NfcActivity;
import telvero.example.gse.keolislecteurv1.viewholder.ContractViewHolder;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContractCardAdapter extends RecyclerView.Adapter<ContractViewHolder> {

    /**
     * getItemCount and getContract both filter this array with isDisplayable, so they must apply
     * the same test for positions to line up.
     */
    public JSONArray contracts;
    public Context context;
    public JSONObject profile;

    public ContractCardAdapter(Context ctx, JSONArray contr, JSONObject prof) {
        contracts = contr;
        context = ctx;
        profile = prof;
    }

    /**
     * Accepts every contract, so getItemCount equals contracts.length() and position i maps to
     * element i.
     */
    private boolean isDisplayable(JSONObject contract, JSONObject profile) {
        return true;
    }

    /**
     * Trips are counted with the field profile while the block check uses the parameter;
     * onBindViewHolder passes the field, so both agree. Any error from ContractUtils is logged and
     * the contract is treated as not grayed.
     */
    private boolean isGrayed(JSONObject contract, JSONObject profile){
        try{
            int remainingTrips = ContractUtils.getRemainingTrips(contract, this.profile);
           // && binds tighter than ||. A card is grayed when it is blocked with no trips left, or
           // when hasFutureStartDate is true whatever the block state.
           if (ContractUtils.isContractBlocked(contract, profile) && remainingTrips == 0 || ContractUtils.hasFutureStartDate(contract)) {
                return true;
            }
        } catch(Exception e) {
            ErrorLogger.log("contractMustBeGrayed", ContractCardAdapter.class, e);
        }

        return false;
    }

    @Override
    public int getItemCount() {

        // Counts displayable elements; a JSON error on any element makes the whole count 0 rather
        // than a partial one.
        int i = 0;
        try {
            int count = 0;
            JSONObject element;
            for (; i < this.contracts.length(); i++) {
                element = contracts.getJSONObject(i);
                if (isDisplayable(element, profile))
                    count++;
            }
            return count;
        } catch (Exception e) {
            ErrorLogger.log("getItemCount", ContractCardAdapter.class, e);
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(final ContractViewHolder holder, int position) {
        try {
            HomeActivity homeActivity = (HomeActivity) context;
            Calendar.getInstance().getTime();
            final JSONObject contract =  getContract(position);
            int remainingTrips = ContractUtils.getRemainingTrips(contract, profile);
            ContractUtils.ContractMacroType type = ContractUtils.getContractMacroType(contract, profile);
            // The tariff description is also the key for the product image and for the reload
            // check; a contract without ContractTariff gets "" here and the resolver below
            // receives "0".
            String name = contract.has("ContractTariff") ? contract.getJSONObject("ContractTariff").getString("description") : "";
            String desc = ProfileLookup.resolveProductText(contract.has("ContractTariff") ? contract.getJSONObject("ContractTariff").getString("HexValue") : "0", "ContractTariff", contract.has("ContractTariff") ? contract.getJSONObject("ContractTariff").getString("HexValue") : "0", "desc", "fr", ApplicationHolder.getApplication().getBaseContext());
            Date evd = ContractUtils.getEvd(contract);
            Integer remainingDays = ContractUtils.getRemainingDays(contract);
            Integer remainingHours = ContractUtils.getRemainingHours(contract);
            boolean inUse = ContractUtils.isContractUsable(contract, profile);
            int sdk = android.os.Build.VERSION.SDK_INT;
            boolean canBeReloaded = false;
            // canBeReloaded is true only when the activity has additionalInfo and its
            // availableContracts array lists this name.
            if(homeActivity.additionalInfo!=null){
                canBeReloaded = ContractUtils.isLabelInContracts(name, homeActivity.additionalInfo.optJSONArray("availableContracts"));
            }
            DateFormat format = dateFormatWithoutClock;
            // A negative count, such as -3 for a subscription already over, is shown as 0.
            if(remainingDays!=null && remainingDays < 0){
                remainingDays = 0;
            }
            // Default in-use text for trip-based types; the SUBSCRIPTION case overwrites it.
            String inUseString = "1 trajet en cours.";
            // A type with no case here keeps the three texts as the recycled holder had them and
            // keeps the date-only format.
            switch (type) {
                case UNUSED_PASS:
                case USED_PASS:
                case OCCASIONAL_CONTRACT:
                    // Trip-based contracts show the end date with the time of day.
                    format = shortDateTimeFormat;
                    // A result of -1 blanks both trip texts; otherwise, for example, 3 shows the
                    // "still" string and "3 trajet(s)".
                    holder.leastIndicator.setText(remainingTrips==-1?"":ApplicationHolder.getApplication().getString(R.string.still));
                    holder.remainingContracts.setText(remainingTrips==-1?"":remainingTrips+" trajet(s)");
                    holder.validityDate.setText("");
                    inUseString = "1 trajet en cours.";
                    break;
                case SUBSCRIPTION:
                    inUseString = "Abonnement en cours.";
                    holder.leastIndicator.setText(evd!=null?ApplicationHolder.getApplication().getString(R.string.still):"");
                    // For example, 12 remaining days gives "12 jour(s)"; a null count leaves the
                    // text empty.
                    holder.remainingContracts.setText(remainingDays!=null?remainingDays+" jour(s)":"");
                    holder.validityDate.setText(evd!=null?"Jusqu'au "+ DateFormats.dayMonthFormat.format(evd):"");
                    break;
            }
            // Empty when evd is null or the contract is occasional; otherwise the until_date
            // string with [date] replaced by evd in the format chosen above. It is used only in
            // the in-use band text.
            String untilDate = evd != null && type != ContractUtils.ContractMacroType.OCCASIONAL_CONTRACT ? this.context.getString(R.string.until_date).replace("[date]", format.format(evd)) : "";
            holder.contractIcon.setImageResource(ProductImages.getProductImage(name));
            holder.contractName.setText(name);
            holder.contractSubtitle.setText(desc);
            holder.reloadIcon.setImageResource(R.drawable.add_reload_btn_icon);
            // Hidden when the page was opened from history, otherwise visible only for reloadable
            // contracts; INVISIBLE keeps the icon's space in the layout.
            holder.reloadIcon.setVisibility(homeActivity.state == HomeActivity.PageState.STATE_FROM_HISTORY ? View.INVISIBLE : (canBeReloaded ? View.VISIBLE : View.INVISIBLE));
            holder.reloadIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpirtechApplication.launchPaymentDialog(contract, profile, ((NfcActivity) context).additionalInfo, null, PaymentProcessDialogActivity.class);
                }
            });
            // Every status element is reset before a band is chosen, because a recycled holder may
            // still carry the previous contract's band.
            holder.inUseLayout.setVisibility(View.GONE);
            holder.inUseLayout.setBackgroundResource(R.drawable.bottom_green_rounded_layout);
            holder.inUseIcon.setText("");
            holder.backLayout.setBackground(null);
            holder.alertText.setText("");
            holder.contractSubtitle.setVisibility(View.VISIBLE);
            // Grayed takes priority over soon-to-end, which takes priority over in-use; at most
            // one of the three branches runs.
            boolean grayed = isGrayed(contract, profile);
            if (grayed) {
                // The theme-aware getDrawable(int, Theme) needs API 21, so older devices use the
                // one-argument getDrawable and setBackgroundDrawable.
                if(sdk < Build.VERSION_CODES.LOLLIPOP) {
                    holder.backLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.outdated_subscription_mask));
                    holder.inUseLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bottom_red_rounded_layout));
                    holder.inUseIcon.setText(context.getString(R.string.fa_bell));

                } else {
                    holder.backLayout.setBackground(context.getResources().getDrawable(R.drawable.outdated_subscription_mask, null));
                    holder.inUseLayout.setBackground(context.getResources().getDrawable(R.drawable.bottom_red_rounded_layout, null));
                    holder.inUseIcon.setText(context.getString(R.string.fa_bell));
                }

                // A validity that starts in the future replaces the texts set in the switch with the start date.
                if (ContractUtils.hasFutureStartDate(contract)) {
                    holder.leastIndicator.setText("Démarre le");
                    holder.remainingContracts.setText(""+ DateFormats.dayMonthFormat.format(ContractUtils.getValidityStartDate(contract)));
                    holder.validityDate.setText("");


                }
                // The alert offers one-click reload only when the contract is reloadable; the
                // band's click handler below checks for exactly that text.
                holder.inUseLayout.setVisibility(View.VISIBLE);
                if (!canBeReloaded)
                    holder.alertText.setText("");
                else
                    holder.alertText.setText(context.getString(R.string.reload_subscription_in_one_clic));
            } else if (ContractUtils.isContractSoonToBeOver(contract, profile)) {
                // Subscriptions show the remaining days, other types the remaining hours; the
                // green background and empty icon from the reset are kept.
                holder.inUseLayout.setVisibility(View.VISIBLE);
                holder.alertText.setText(type == ContractUtils.ContractMacroType.SUBSCRIPTION ? ContractUtils.getRemainingInUnit(contract, "DAYS") + " jours restants" :  ContractUtils.getRemainingInUnit(contract, "HOURS") + " heures restantes");

            } else if (inUse) {
                // In use: green band with "!" and the type's text followed by untilDate, for
                // example "Abonnement en cours. " plus the formatted until_date string.
                if (sdk < Build.VERSION_CODES.LOLLIPOP)
                    holder.inUseLayout.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.bottom_green_rounded_layout));
                else
                    holder.inUseLayout.setBackground(this.context.getResources().getDrawable(R.drawable.bottom_green_rounded_layout, null));
                holder.inUseIcon.setText("!");
                holder.inUseLayout.setVisibility(View.VISIBLE);

                holder.alertText.setText(inUseString+" "+untilDate);

            }
            // Payment starts only when the alert shows the reload text, which happens only for
            // grayed, reloadable contracts; other band texts do nothing on click.
            holder.inUseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.alertText.getText().equals(context.getString(R.string.reload_subscription_in_one_clic)))
                        SpirtechApplication.launchPaymentDialog(contract, profile, ((NfcActivity) context).additionalInfo, null, PaymentProcessDialogActivity.class);
                }
            });
            // name and desc are captured from this bind for the details dialog.
            holder.cardList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager fm = ((BaseClickActivity)context).getSupportFragmentManager();
                    ContractDetailsDialog dialog = new ContractDetailsDialog();
                    dialog.setDetails(name,desc, ProductImages.getProductImage(name));
                    dialog.show(fm, "DIALOG_CONTRACT_DETAILS");
                }
            });
            // Hides the subtitle when the resolved description is empty; the reset above made it
            // visible again for recycled holders.
            if (TextUtils.isEmpty(holder.contractSubtitle.getText()))
                holder.contractSubtitle.setVisibility(View.GONE);
        } catch (Exception e) {
            ErrorLogger.log("onBindViewHolder", ContractCardAdapter.class, e);
        }
    }

    @Override
    public ContractViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout for every position; attachToRoot is false because the RecyclerView adds the
        // view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contract_card, parent, false);
        return new ContractViewHolder(view, parent);
    }

    // Returns the contract at the given position among the displayable ones
    @SneakyThrows
    public JSONObject getContract(int position){
        // j counts displayable contracts only, because && short-circuits and j++ runs only after
        // isDisplayable is true. Example: if only indexes 0 and 2 were displayable, position 1
        // would return index 2. Returns null when position is past the last displayable contract;
        // @SneakyThrows lets a JSONException escape unchecked.
        int j = 0;
        for ( int i = 0; i < this.contracts.length(); i++) {

            JSONObject contract = contracts.getJSONObject(i);

            if (isDisplayable(contract, profile) && position == j++)
                return contract;
        }
        return null;

    }
}
