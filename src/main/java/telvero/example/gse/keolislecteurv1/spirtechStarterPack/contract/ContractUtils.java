/*
 * Works out status, dates and matches for transport contracts held as JSON, either offers from the
 * portal or records read from a card together with its counters and events. The date helpers
 * (getEvdFromContract, getValidityEndDate, getValidityStartDate) feed the remaining-time,
 * usability, blocking and alarm logic. getContractMacroType classifies a card contract, and that
 * class picks which preference threshold applies in isContractSoonToBeOver and getAlarmDate.
 * Portal contracts are matched to card contracts, fare products or existing contracts by comparing
 * labels upper-cased with spaces removed. Many methods catch their exceptions and return a default
 * such as null, 0, -1 or false.
 */
package telvero.example.gse.keolislecteurv1.spirtechStarterPack.contract;

import android.database.DatabaseUtils;
import android.util.Log;

import common.lib.shared.base.util.DateUtils;
import base.common.android.app.utils.ErrorLogger;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.database.DatabaseHelper;
import telvero.example.gse.keolislecteurv1.database.records.AlarmRecord;
import telvero.example.gse.keolislecteurv1.database.records.CardRecord;
import telvero.example.gse.keolislecteurv1.account2.Profile;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.FileUtils;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.ApplicationHolder;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.storage.HexUtils;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.tariff.ProfileLookup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains various methods to facilitate retrieval of metadata about a Contract.
 * A "Contract" is given as JSON, either as shown in the portal (available contract)
 * or as read from the card.
 */
public class ContractUtils {

    /**
     * Classes of contract. getContractMacroType returns SUBSCRIPTION, UNUSED_PASS, USED_PASS or
     * OCCASIONAL_CONTRACT for card contracts; getContractType maps a portal "Type" string to
     * OCCASIONAL_CONTRACT, UNUSED_PASS, SUBSCRIPTION or UNKNOWN.
     */
    public enum ContractMacroType {
        SUBSCRIPTION,
        UNUSED_PASS,
        USED_PASS,
        OCCASIONAL_CONTRACT,
        UNKNOWN,
        UNLOADABLE
    }


    /**
     * Returns true when the time left before getValidityEndDate (card end date plus end time, not
     * the EVD) is positive and below a threshold chosen by macro type: days from one preference
     * for SUBSCRIPTION, hours from another for USED_PASS. Every other type, the alarm preference
     * being off, a missing end date, an unset threshold (-1) or an exception all give false.
     */
    public static boolean isContractSoonToBeOver(JSONObject contract, JSONObject card) {
        Calendar calendar = Calendar.getInstance();
        // "MILLISECS" matches no case in getRemainingInUnit, so the default branch returns raw
        // milliseconds.
        Long time = getRemainingInUnit(contract, "MILLISECS");
        // The boolean preference defaults to false, so alarms count as disabled until it is set; a
        // null time means the contract has no end date to measure against.
        if (Preferences.getInstance(SpirtechApplication.getAppContext()).getBoolean("02ebab879cdfd3e2b8883d0fe64e5649319a50df",false) == false || time == null)
            return false;
        try {
            ContractMacroType contractMacroType = getContractMacroType(contract, card);
            if (contractMacroType == ContractUtils.ContractMacroType.SUBSCRIPTION) {
                if (Preferences.getInstance(SpirtechApplication.getAppContext()).getInt("444ef09770ba59333ab176f1a1972c2ce445c330", -1) == -1) {
                    return false;
                }
                // Example: a threshold of 2 days gives 2 * 24 * 3600 * 1000 = 172,800,000 ms.
                long maxTime = Preferences.getInstance(SpirtechApplication.getAppContext()).getInt("444ef09770ba59333ab176f1a1972c2ce445c330") * 24 * 3600L * 1000L;
                // Both bounds are strict: a contract already expired (time <= 0) or exactly at the
                // threshold is not reported.
                return time < maxTime && time > 0;
            } else if (contractMacroType == ContractUtils.ContractMacroType.USED_PASS) {
                if (Preferences.getInstance(SpirtechApplication.getAppContext()).getInt("8236b98baf32574a65e6305abcf46c23b46e8d5b", -1) == -1) {
                    return false;
                }
                // Example: a threshold of 5 hours gives 5 * 3600 * 1000 = 18,000,000 ms.
                long maxTime = Preferences.getInstance(SpirtechApplication.getAppContext()).getInt("8236b98baf32574a65e6305abcf46c23b46e8d5b") * 3600L * 1000L;
                return time < maxTime && time > 0;
            } else
                return false;
        } catch (Exception e) {
            // A failure while classifying is logged and the method falls through to false.
            ErrorLogger.log("CONTRACTSOONTOBEOVER", ContractUtils.class, e);
        }
            return false;

    }


    /**
     * Saves a new card under the given name and describes the result in a new {@link CardRecord.CardOption}.
     *
     * @param name the name of the card
     * @param cardId the CSN of the card
     * @return a new {@link CardRecord.CardOption}
     */
    public static CardRecord.CardOption addCard(String name, long cardId) {
        // label, value and enabled are filled in only at the end, from whichever branch ran.
        CardRecord.CardOption option = new CardRecord.CardOption();
        // Starts with the success text; every failure branch replaces it.
        String message = SpirtechApplication.getAppContext().getString(R.string.card_added);
        int iconId;
        // Stays false on every path except a successful save, so only a newly stored card yields
        // an enabled option.
        boolean enabled = false;
        try {
            // A null name throws here and ends in the problem_card_add result.
            if(name.equals("")) {
                iconId  = R.drawable.do_not_disturb_black;
                message = SpirtechApplication.getAppContext().getString(R.string.must_enter_name);
            }
            else if(new CardRecord().query2("nom="+DatabaseUtils.sqlEscapeString(name),DatabaseHelper.getInstance().getReadableDatabase()).size() == 0) {
                // The record gets an empty second field and the given card id, and is saved
                // through the writable database.
                CardRecord cardRecord = new CardRecord(name,"",cardId);
                cardRecord.save(DatabaseHelper.getInstance().getWritableDatabase());
                iconId  = R.drawable.ic_chevron_right_24dp;
                enabled = true;
            }
            else{
                iconId  = R.drawable.do_not_disturb_black;
                message = SpirtechApplication.getAppContext().getString(R.string.bad_name_card);
            }
        }
        catch(Exception e) {
            // Any exception, including a null name or a database error, ends here with the info
            // icon, the problem_card_add text and enabled false.
            Log.i("bob","problem while putting card in DB"+e.getMessage());
            iconId  = R.mipmap.ic_info_outline_white_24dp;
            message = SpirtechApplication.getAppContext().getString(R.string.problem_card_add);
        }

        option.label   = message;
        option.value   = iconId;
        option.enabled = enabled;

        return option;
    }

    /**
     * Get the remaining time in certain units.
     *
     * @param contractData the contract data as read from the card
     * @param unit DAYS or HOURS; any other value gives milliseconds
     * @return the remaining time, or null if the contract has no validity end date
     */
    public static Long getRemainingInUnit(JSONObject contractData, String unit) {
        // Uses getValidityEndDate rather than getEvd, so counter-relative end dates play no part
        // here.
        Date endDate = getValidityEndDate(contractData);
        // Negative once the end has passed; null when the contract has no usable end date.
        Long remainingMillis = remainingMillis(endDate, System.currentTimeMillis());
        if(remainingMillis == null) return null;
        switch(unit) {
            case "DAYS":
                // Math.floor rounds down, also below zero: 129,600,000 ms (1.5 days) gives 1, and
                // -1 ms gives -1.
                return (long)(Math.floor(remainingMillis/(double)86400000));
            case "HOURS":
                return (long)(Math.floor(remainingMillis/(double)3600000));
            default:
                return remainingMillis;
        }
    }

    /**
     * Returns null without an end date, otherwise the end instant minus the current clock in
     * milliseconds.
     */
    private static Long remainingMillis(Date endDate, long nowAsDate) {

        if(endDate==null)
            return null;
        return endDate.getTime() - System.currentTimeMillis();
    }

    /**
     * Resolves the EVD in this order: a used counter-relative end, then an unused counter-relative
     * counter (no EVD), then CounterValidityEndDate at 23:59, then ContractValidityEndDate at
     * 23:59 unless its HexValue is "0". Returns null in other cases and on any exception, which is
     * logged.
     */
    private static Date getEvdFromContract(JSONObject contract)
    {
        Date date = null;
        try {
            // A null contract is turned into a logged exception so the method returns null.
            if(contract==null) throw new Exception("contract null");
            JSONObject counterRelative     = null;
            boolean hasCounterRelativeEVD  = false;

            // The counter-relative path applies only when ADDED_Counter exists and holds
            // CounterRelativeEVD.
            if(contract.has("ADDED_Counter") && contract.getJSONObject("ADDED_Counter").has("CounterRelativeEVD"))
                hasCounterRelativeEVD = true;

            if(hasCounterRelativeEVD) {
                // The counter's Value is itself JSON text, parsed into a separate object;
                // unparsable text throws and the method returns null.
                String value   = contract.getJSONObject("ADDED_Counter").getJSONObject("CounterRelativeEVD").getString("Value");
                counterRelative = new JSONObject(value);
                // hasBeenUsed false means the end is not yet fixed; the empty else-if branch below
                // then catches this case and leaves the date null, so the contract end-date
                // branches never apply.
                hasCounterRelativeEVD = counterRelative.getBoolean("hasBeenUsed");
            }

            //used relative counter : the EVD is the day after the validity end date, minus the counter's duration
            if(hasCounterRelativeEVD) {
                JSONObject contractValidationEndDate = null;
                // Takes the end date from ContractValidityEndDate, else from
                // ContractDataValidityEndDate; with neither, the thrown exception makes the result
                // null.
                if(contract.has("ContractValidityEndDate"))
                    contractValidationEndDate = contract.getJSONObject("ContractValidityEndDate");
                else if(contract.has("ContractDataValidityEndDate"))
                    contractValidationEndDate = contract.getJSONObject("ContractDataValidityEndDate");
                else throw new Exception("to calculate EVD we require either ContractValidityEndDate or ContractValidityEndDate ");

                String endDateAsString = contractValidationEndDate.getString("Value");
                // Read as midnight UTC of the end day.
                Date   endDate1=  DateUtils.parse(endDateAsString,"dd/MM/yyyy", Locale.US, TimeZone.getTimeZone("UTC"));
                // Moves to midnight of the following day, so the counter is subtracted from the
                // close of the last valid day.
                endDate1 = DateUtils.add(endDate1,1, DateUtils.Unit.DAYS,TimeZone.getTimeZone("UTC"));
                // nbSeconds is rounded to whole minutes: 90 s gives 1.5 and rounds to 2. Example:
                // 3600 s gives 60 minutes, so the EVD becomes 23:00 of the end day.
                int minutesAdded = (int) Math.round(((double)counterRelative.getDouble("nbSeconds"))/60);
                String dateString = DateUtils.format(endDate1,"dd/MM/yyyy HH:mm",Locale.US,TimeZone.getTimeZone("UTC"));
                endDate1 = DateUtils.add(endDate1,minutesAdded*-1, DateUtils.Unit.MINUTES, TimeZone.getTimeZone("UTC"));
                dateString       = DateUtils.format(endDate1,"dd/MM/yyyy HH:mm",Locale.US,TimeZone.getTimeZone("UTC"));
                // The UTC result is turned into text and read back through the DateUtils.parse
                // overload that takes no time zone argument.
                date             = DateUtils.parse(dateString,"dd/MM/yyyy HH:mm");

            }
            //relative counter present but not used yet : no EVD
            else if(contract.has("ADDED_Counter") && contract.getJSONObject("ADDED_Counter").has("CounterRelativeEVD") && !counterRelative.getBoolean("hasBeenUsed")) {
            }
            //Contract has an EVD, indicated by counterValidityEndDate
            else if(contract.has("ADDED_Counter") && contract.getJSONObject("ADDED_Counter").has("CounterValidityEndDate")) {
                // The date is parsed in the device's default zone and then set to 23:59 of that
                // day, so the whole last day stays valid.
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyy", Locale.FRANCE);
                date = formatter.parse(contract.optJSONObject("ADDED_Counter").getJSONObject("CounterValidityEndDate").getString("Value"));
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                date = cal.getTime();
            }
            else if(contract.has("ContractValidityEndDate") && !contract.getJSONObject("ContractValidityEndDate").getString("HexValue").equals("0")) {
                // Same 23:59 rule as the counter branch; a ContractValidityEndDate whose HexValue
                // is "0" counts as no end date and the result stays null.
                Date endDate = new SimpleDateFormat("dd/MM/yyy", Locale.FRANCE).parse(contract.getJSONObject("ContractValidityEndDate").getString("Value"));
                Calendar cal = Calendar.getInstance();
                cal.setTime(endDate);
                cal.set(Calendar.HOUR_OF_DAY,23);
                cal.set(Calendar.MINUTE,59);
                date = cal.getTime();
            }
        }
        catch(Exception e)
        {
            ErrorLogger.log("getEVDFromContract",ContractUtils.class,e);
        }
        return date;
    }

    /**
     * Returns the EVD of the contract.
     *
     * @param contractData the contract data as read from the card
     * @return The end validity date
     */
    public static Date getEvd(JSONObject contractData) {
        // Gives the same result as getEvdFromContract, including null for a missing date or a
        // failure.
        return getEvdFromContract(contractData);
    }

    /**
     * Parses ContractValidityEndDate with the shared date format; if ContractValidityEndTime
     * exists, the epoch milliseconds of its parsed time plus one fixed hour are added. A HexValue
     * of "0" or a missing field gives null, and errors are ignored without logging.
     */
    private static Date getValidityEndDate(JSONObject contract) {
        Date date = null;
        try {
            if (contract.has("ContractValidityEndDate") && !contract.getJSONObject("ContractValidityEndDate").getString("HexValue").equals("0")) {
                date = ApplicationHolder.DateFormats.dateFormat.parse(contract.getJSONObject("ContractValidityEndDate").getString("Value"));
                if(contract.has("ContractValidityEndTime")) {
                    // If this parse fails after the date was set, the catch keeps the date-only
                    // value, so a bad end time still returns the end day without its time.
                    long hoursUp = ApplicationHolder.DateFormats.timeFormat.parse(contract.getJSONObject("ContractValidityEndTime").getString("Value")).getTime();
                    long millis = date.getTime();
                    millis += hoursUp;
                    millis += 60 * 60 * 1000;
                    date.setTime(millis);
                }
            }
        }
        catch(Exception e) {
        }

        return date;
    }


    /**
     * Returns the start validity date
     *
     * @param contract the contract data as read from the card
     * @return start validity date
     */
    public static Date getValidityStartDate(JSONObject contract) {
        // Mirror of getValidityEndDate for ContractValidityStartDate and
        // ContractValidityStartTime: HexValue "0" means no start, the time plus one hour is added,
        // and a failed time parse leaves the date-only value.
        Date date = null;
        try {
            if (contract.has("ContractValidityStartDate") && !contract.getJSONObject("ContractValidityStartDate").getString("HexValue").equals("0")) {
                date = ApplicationHolder.DateFormats.dateFormat.parse(contract.getJSONObject("ContractValidityStartDate").getString("Value"));
                if(contract.has("ContractValidityStartTime")) {
                    long hoursUp = ApplicationHolder.DateFormats.timeFormat.parse(contract.getJSONObject("ContractValidityStartTime").getString("Value")).getTime();
                    Log.i("bob","hoursup:"+hoursUp);
                    long millis = date.getTime();
                    millis += hoursUp;
                    millis += 60 * 60 * 1000;
                    date.setTime(millis);
                }

            }
        }
        catch(Exception e) {
        }
        return date;
    }

    /**
     * Returns true if the contract's validity start date lies in the future.
     *
     * @param contract the contract data as read from the card
     * @return true if the contract has not started yet
     */
    public static boolean hasFutureStartDate(JSONObject contract) {
        try {
            Date startingDate = getValidityStartDate(contract);
            // Strictly later than the current clock; a null start date never counts as future.
            if(startingDate != null && startingDate.getTime() > System.currentTimeMillis()) {
                return true;
            }
        }
        catch(Exception e) {
        }
        return false;
    }

    /**
     * Find the number of days remaining
     *
     * @param contract the contract data as read from the card
     * @return the remaining days, or -1 if there is no EVD
     */
    public static int getRemainingDays(JSONObject contract) {
        // Counts from the EVD (getEvd), so counter-relative and 23:59 rules apply here, unlike
        // getRemainingInUnit.
        try {
            Calendar calendar = Calendar.getInstance();
            Date now     = calendar.getTime();
            long evd     = 0;
            Date halfway = getEvd(contract);

            if(halfway != null) {
                evd = halfway.getTime();
            }


            // An EVD exactly at epoch 0 is handled the same as a missing one.
            if(evd == 0) {
                return -1;
            }
            long remainingMillis = evd - now.getTime() ;

            Double doubleMillis = (double)remainingMillis / (1000*60*60*24);
            // The +1 counts the current partial day: 30 hours left gives floor(1.25) + 1 = 2, and
            // one hour past the EVD gives floor(-0.04) + 1 = 0.
            return (int) Math.floor(doubleMillis)+1;
        }
        catch(Exception e) {
            ErrorLogger.log("remainingDays",ContractUtils.class,e);
            return -1;
        }
    }

    /**
     * Find the number of hours remaining
     *
     * @param contract the contract data as read from the card
     * @return the remaining hours, or -1 if there is no EVD
     */
    public static int getRemainingHours(JSONObject contract) {
        try {
            Calendar calendar = Calendar.getInstance();
            Date now     = calendar.getTime();
            long evd     = 0;
            Date halfway = getEvd(contract);

            if(halfway != null) {
                evd = halfway.getTime();
            }

            if(evd == 0) {
                return -1;
            }
            long remainingMillis = evd - now.getTime() ;

            Double doubleMillis = (double)remainingMillis / (1000*60*60);
            // No +1 here: 90 minutes left gives 1, and past the EVD the result is negative.
            return (int) Math.floor(doubleMillis);
        }
        catch(Exception e) {
            ErrorLogger.log("remainingDays",ContractUtils.class,e);
            return -1;
        }
    }

    /**
     * Fetch the number of remaining journeys in the contract from its added counter.
     *
     * @param  contract the contract data as a JSON object
     * @param  card     the card data as a JSON object
     * @return the remaining journeys, and 0 if the contract has no added counter or on error before it was read.
     **/
    public static int getRemainingTrips(JSONObject contract, JSONObject card) {
        // Stays 0 when the contract has no ADDED_Counter.
        int trips = 0;
        try {
            if(contract.has("ADDED_Counter")) {
                // CounterVal holds hexadecimal text: "0a" gives 10 trips.
                trips = Integer.parseInt(contract.getJSONObject("ADDED_Counter").getJSONObject("CounterVal").getString("Value"),16);
            }
            contract.getInt("ContractPosForInfo");
        }
        catch(Exception e) {
            ErrorLogger.log("getRemainingTrips",ContractUtils.class,e);
        }
        return trips;
    }

    /**
     * Get the fare product whose label matches the label of the available contract.
     *
     * @param contractAV the contract as present in the portal
     * @return the matching product, or null
     */
    public static JSONObject getContractDataFromAVContract(JSONObject contractAV) {
        // Walks the "products" array of the fares data and returns the first product whose first
        // info label equals the portal label once both are upper-cased and stripped of spaces.
        if(contractAV == null)
            return null;
        try {
            String label = ContractUtils.getLabelFromAVContract(contractAV);
            JSONArray products = HexUtils.getFares(SpirtechApplication.getAppContext()).getJSONArray("products");
            for(int i = 0; i < products.length(); i++) {
                JSONObject product  = products.getJSONObject(i);
                JSONArray infos    = product.getJSONArray("infos");
                String labelInJSON = infos.getJSONObject(0).getString("label");
                // Example: "Pass 10" and "PASS10" match. A null label from getLabelFromAVContract
                // throws here, is logged, and null is returned.
                if(labelInJSON.toUpperCase().replace(" ","").equals(label.toUpperCase().replace(" ",""))) {
                    return product;
                }
            }
        }
        catch(Exception e) {
            ErrorLogger.log("getContractDataFromAVContract",ContractUtils.class,e);
        }
        return null;
    }

    /**
     * Get the contract of the card whose tariff description matches the label of the available contract.
     *
     * @param contractAV the contract as present in the portal
     * @param contractsFromCard the contracts read from the card
     * @return the matching contract of the card, or null
     */
    public static JSONObject getContractInCardFromAvailableContract(JSONObject contractAV, JSONArray contractsFromCard) {
        try {
            String contractLabel = getLabelFromAVContract(contractAV);

            for (int i = 0; i < contractsFromCard.length(); i++) {

                // Compares the ContractTariff description of each card contract; the first match
                // in array order wins.
                String contractLabelFromCard = contractsFromCard.getJSONObject(i).getJSONObject("ContractTariff").getString("description");
                contractLabelFromCard = contractLabelFromCard.toUpperCase();
                contractLabelFromCard = contractLabelFromCard.replace(" ", "");
                if (contractLabelFromCard.equals(contractLabel.toUpperCase().replace(" ", ""))) {
                    return contractsFromCard.getJSONObject(i);
                }
            }
        }
        catch(Exception e) {
            ErrorLogger.log("getContractInCardFromAvailableContract", ContractUtils.class, e);
        }
        return null;

    }

    /**
     * Returns true if the available contract is present among the contracts of the card.
     *
     * @param contractAV the contract as present in the portal
     * @param dataFromCard the card data
     * @return true if found
     */
    public static boolean isAVContractInCard(JSONObject contractAV, JSONObject dataFromCard) {
        try {
            // A card without a "contracts" array is logged and reported as not containing the
            // contract.
            return getContractInCardFromAvailableContract(contractAV, dataFromCard.getJSONArray("contracts")) != null;
        }
        catch(Exception e) {
            ErrorLogger.log("AVContractIsInCard", ContractUtils.class, e);
            return false;
        }
    }


    /**
     * from a label, finds the corresponding contract in existingContracts and return the "Id" of the existing contract, which will be needed to consume it.
     * @param label Label of Available contract
     * @param existingContracts JSONArray
     * @return the id, or 0 if not found
     */
    public static int findIdByLabel(String label, JSONArray existingContracts) {
        // Returns the "Id" of the first existing contract whose label matches after upper-casing
        // and removing spaces.
        try {
            for (int i = 0; i < existingContracts.length(); i++) {
                JSONObject contract = existingContracts.getJSONObject(i);
                String contractLabel = ContractUtils.getLabelFromAVContract(contract);
                String labelSanitized = label.toUpperCase().replace(" ", "");
                String contractLabelSanitized = contractLabel.toUpperCase().replace(" ", "");
                if (labelSanitized.equals(contractLabelSanitized)) {
                    // An Id of 0 cannot be told apart from the not-found result below.
                    return contract.getInt("Id");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same label match as findIdByLabel, returning the first match's "Montant" as a double, or 0
     * when none matches or the JSON fails.
     */
    public static double getAmountByLabel(String label, JSONArray existingContracts)
    {
        try {
            for (int i = 0; i < existingContracts.length(); i++) {

                JSONObject contract = existingContracts.getJSONObject(i);
                String contractLabel = ContractUtils.getLabelFromAVContract(contract);

                if (label.toUpperCase().replace(" ", "").equals(contractLabel.toUpperCase().replace(" ", ""))) {
                    return contract.getDouble("Montant");

                }
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Formats the card number by inserting spaces after the 1st, 4th and 7th characters.
     *
     * @param cardNumber the raw card number
     * @return the formatted card number
     */
    public static String formatCardNumber(String cardNumber) {
        // Needs at least 7 characters or substring throws: "123456789" becomes "1 234 567 89".
        return cardNumber.substring(0,1)+" "+cardNumber.substring(1,4)+" "+
                cardNumber.substring(4,7)+" "+cardNumber.substring(7);
    }

    /**
     * For a card already stored in the database and with alarms enabled, schedules one alarm per
     * contract that has an EVD, a built text, no identical stored alarm and an alarm time still in
     * the future.
     */
    public static void createAlarms(JSONObject card,JSONArray contracts) {
        try {
            // The card is identified by the serialNumber Value under environment/holder.
            Long id_carte = card.getJSONObject("environment/holder").getJSONObject("serialNumber").getLong("Value");
            boolean isKnownCard = new CardRecord().query2("id_carte=" + id_carte, DatabaseHelper.getInstance().getReadableDatabase()).size() != 0;
            boolean alarmEnabled = Preferences.getInstance(SpirtechApplication.getAppContext()).getBoolean("02ebab879cdfd3e2b8883d0fe64e5649319a50df");
            if (isKnownCard && alarmEnabled == true) {
                // Uses the first record returned for this card id.
                CardRecord cardRecord = (CardRecord) (new CardRecord().query2("id_carte=" + id_carte, DatabaseHelper.getInstance().getReadableDatabase()).get(0));
                for (int i = 0; i < contracts.length(); i++) {
                    JSONObject contract = contracts.getJSONObject(i);
                    Date verificationDate = getEvd(contract);
                    // getAlarmDate returns 1 on failure, which is in the past, so the check before
                    // scheduling rejects it.
                    Long alarmTimeInMS = getAlarmDate(contract, card);
                    String alarmText = buildAlarmText(contract);
                    // An alarm counts as already present when one exists for the same card, time
                    // and sanitized text, so reading the same card again does not schedule it
                    // twice.
                    boolean alarmAlreadyExistForThisContract = new AlarmRecord().query("id_carte = " + cardRecord.cardId + " AND date_alarm=" + alarmTimeInMS + " AND text_alarm='" + FileUtils.sanitize(alarmText) + "'", DatabaseHelper.getInstance().getReadableDatabase()).size() != 0;

                    // Skips contracts without an EVD and those whose text came back as the "error"
                    // sentinel.
                    if (verificationDate != null && alarmAlreadyExistForThisContract == false && !alarmText.equals("error")) {
                        if (alarmTimeInMS > System.currentTimeMillis()) {
                            // Built with the current time as creation time, the computed alarm
                            // time, the text and the contract JSON.
                            AlarmRecord alarmRecord = new AlarmRecord(System.currentTimeMillis(), alarmTimeInMS, alarmText, contract);
                            alarmRecord.cardId = id_carte;
                            SpirtechApplication.scheduleAlarm(alarmRecord, true);
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            // The loop sits inside this try, so one failing contract also stops the contracts
            // after it.
            ErrorLogger.log("Operations", ContractUtils.class, e);
        }
    }

    /**
     * Formats the alarm_text resource with the tariff description as its argument, using
     * Locale.US; a missing ContractTariff gives the "error" sentinel checked by createAlarms.
     */
    public static String buildAlarmText(JSONObject contract)
    {
        try {
            StringBuilder sb = new StringBuilder();
            Formatter formatter = new Formatter(sb,Locale.US);
            String label1 = contract.getJSONObject("ContractTariff").getString("description");
            formatter.format(SpirtechApplication.getAppContext().getString(R.string.alarm_text), label1);
            return sb.toString();
        }
        catch(JSONException ex)
        {
            ex.printStackTrace();
        }
        return "error";
    }


    public static long getAlarmDate(JSONObject contract, JSONObject card)
    {
        // Both thresholds are read on every call, although each type uses only one of them.
        int hours =  Preferences.getInstance(SpirtechApplication.getAppContext()).getInt("8236b98baf32574a65e6305abcf46c23b46e8d5b");
        int days =  Preferences.getInstance(SpirtechApplication.getAppContext()).getInt("444ef09770ba59333ab176f1a1972c2ce445c330");

        try {
            // The type comes from the card contract, as for isContractSoonToBeOver.
            ContractMacroType type = getContractMacroType(contract, card);
            Date d3 = getEvd(contract);
            if(d3==null) throw new Exception("date null");
            // Subscriptions alarm a number of days before the EVD; example: 3 days gives EVD minus
            // 259,200,000 ms. Every other type subtracts the hours threshold instead.
            if(type == ContractMacroType.SUBSCRIPTION) return d3.getTime() - days*24*60*60*1000;
            else return d3.getTime() - hours*60*60*1000;
        }
        catch(Exception e)
        {
            ErrorLogger.log("getDateAlarm",ContractUtils.class,e);
        }
        // Returned when there is no EVD or a step fails; callers treat this past timestamp as no
        // alarm.
        return 1L;
    }

    /**
     * Gets all the Profile records associated with this card.
     * @param card the JSON card data
     * @return list of profiles inside a list
     */
    public static ArrayList<Object> extractProfiles(JSONObject card) {
        // Reads up to four holder profile slots, each giving the profile description, the French
        // text found by ProfileLookup for its HexValue, and its date or "" when absent.
        ArrayList<Object> profileArr = new ArrayList<>();
        try {

            // A null card gives an empty list rather than an error.
            if(card==null)
            {
                return profileArr;
            }
            // A card without environment/holder throws, is logged, and yields the empty list.
            JSONObject holder = card.getJSONObject("environment/holder");
            if (holder.has("HolderProfileNumber")) {
                String date = holder.has("HolderProfileDate") ? holder.getJSONObject
                        ("HolderProfileDate").getString("Value") : "";
                profileArr.add(new Profile
                        (holder.getJSONObject("HolderProfileNumber").getString("description"),
                                ProfileLookup.lookupProfileValue(holder.getJSONObject
                                        ("HolderProfileNumber").getString("HexValue"), "desc","fr"),date));
            }
            // Each slot is checked on its own, so a missing earlier slot does not stop later ones;
            // an error part way keeps the profiles already added.
            if (holder.has("HolderProfileNumber2")) {
                String date = holder.has("HolderProfileDate2") ? holder.getJSONObject
                        ("HolderProfileDate2").getString("Value") : "";
                profileArr.add(new Profile
                        (holder.getJSONObject("HolderProfileNumber2").getString("description"),
                                ProfileLookup.lookupProfileValue(holder.getJSONObject
                                        ("HolderProfileNumber2").getString("HexValue"), "desc","fr"),date));
            }
            if (holder.has("HolderProfileNumber3")) {
                String date = holder.has("HolderProfileDate3") ? holder.getJSONObject
                        ("HolderProfileDate3").getString("Value") : "";
                profileArr.add(new Profile
                        (holder.getJSONObject("HolderProfileNumber3").getString("description"),
                                ProfileLookup.lookupProfileValue(holder.getJSONObject
                                        ("HolderProfileNumber3").getString("HexValue"), "desc","fr"),date));
            }
            if (holder.has("HolderProfileNumber4")) {
                String date = holder.has("HolderProfileDate4") ? holder.getJSONObject
                        ("HolderProfileDate4").getString("Value") : "";
                profileArr.add(new Profile
                        (holder.getJSONObject("HolderProfileNumber4").getString("description"),
                                ProfileLookup.lookupProfileValue(holder.getJSONObject
                                        ("HolderProfileNumber4").getString("HexValue"), "desc","fr"),date));
            }
        }
        catch(Exception e) {
            ErrorLogger.log("extractProfiles", ContractUtils.class, e);
        }
        return profileArr;
    }


    public static String getLabelFromAVContract(JSONObject avContract) {
        try {
            // Joins Type and Libelle with a space, drops "Trajet" from Libelle, then drops
            // "anyType{}" anywhere: Type "Pass" with Libelle "10 Trajet" gives "Pass 10 ". Callers
            // strip spaces before comparing, and a missing key gives null.
            return (avContract.getString("Type")+" " + avContract.getString("Libelle").replace("Trajet", "")).replace("anyType{}","");
        } catch (Exception e) {
            ErrorLogger.log("labelFromAVContract", ContractUtils.class, e);
        }
        return null;
    }

    public static boolean isLabelInContracts(String word, JSONArray contracts) {

        // A null list or a null or empty word is never found.
        if(contracts == null) return false;
        if(word == null || word.equals("")) return false;
        try {
            for(int i = 0; i < contracts.length(); i++) {
                JSONObject contract = contracts.getJSONObject(i);
                String label = getLabelFromAVContract(contract);
                // Each contract must have an "Id"; a missing one throws JSONException, which ends
                // the whole search with false.
                contract.getInt("Id");
                String wordSanitized = word.toUpperCase().replace(" ", "");
                String labelSanitized = label.toUpperCase().replace(" ", "");

                if (wordSanitized.equals(labelSanitized)) {
                    return true;
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Returns true if the contract can currently be used.
     *
     * @param x_obj the contract data as read from the card
     * @param dataFromCard the card data
     * @return true if usable
     */
    public static boolean isContractUsable(JSONObject x_obj, JSONObject dataFromCard) {

        // optInt gives 0 when ContractPosForInfo is missing, so such a contract is checked against
        // the first counter and events pointing at 1.
        int contractPos = x_obj.optInt("ContractPosForInfo");
        long ts = getEventTimestamp(dataFromCard, contractPos);
        Calendar calendar = Calendar.getInstance();
        // Blocked contracts are never usable; isContractBlocked also returns true on its own
        // errors.
        if(isContractBlocked(x_obj,dataFromCard)) return false;
        try {
            Date cal = calendar.getTime();
            // True exactly when the status text equals the never_validated resource string.
            boolean isOncePunched =  x_obj.getJSONObject("ContractStatus").getString("Value").equals(ApplicationHolder.getApplication().getString(R.string.never_validated));
            Date halfway = getEvd(x_obj);
            Date startingDate = getValidityStartDate(x_obj);

            int cons;
            // The assignment sits inside the condition and runs only when the counter slot is not
            // null; a null slot or a zero counter both leave cons at -1.
            if(dataFromCard.getJSONArray("counters").isNull(contractPos)
                    || (cons = Integer.parseInt(dataFromCard.getJSONArray("counters").getJSONObject(contractPos).getJSONObject("CounterVal").getString("Value"),16)) == 0) {
                cons = -1;
            }
            Log.i("bob","lastVal:"+getEventTimestamp(dataFromCard, contractPos));
            int sold;
            // Sold is read from the first present of ContractDataSold, ContractValidityJourneys
            // and ContractDataValidityJourneys, each holding JSON text with a "Sold" integer; none
            // present gives -1.
            if(x_obj.has("ContractDataSold")) {
                String text = x_obj.getJSONObject("ContractDataSold").getString("Value");
                JSONObject contractData = new JSONObject(text);
                sold = contractData.getInt("Sold");
            }
            else if(x_obj.has("ContractValidityJourneys")) {
                String text = x_obj.getJSONObject("ContractValidityJourneys").getString("Value");
                JSONObject contractData = new JSONObject(text);
                sold = contractData.getInt("Sold");
            }
            else if(x_obj.has("ContractDataValidityJourneys")) {
                String text = x_obj.getJSONObject("ContractDataValidityJourneys").getString("Value");
                JSONObject contractData = new JSONObject(text);
                sold = contractData.getInt("Sold");
            }
            else {
                sold = -1;
            }
            if(x_obj.getJSONObject("ContractTariff").getString("HexValue").equals("64bc")) {
                Log.i("bob","h");
            }
            // 1000 * 60 * 60 * 1.5 is 5,400,000 ms, or 90 minutes: an entry within the last 90
            // minutes makes a contract usable when its status is not never_validated, whatever its
            // dates.
            if(ts != 0 && isOncePunched == false && (System.currentTimeMillis() - ts <= 1000*60*60*1.5)) {
                return true;
            }
            // The counter rules apply only when both cons and sold are known and the tariff is not
            // in the priority-date list.
            if(cons != -1 && sold != -1 && hasPriorityDate(x_obj.getJSONObject("ContractTariff").getString("HexValue")) == false) {
                // Example: sold 10 and counter 10 with status never_validated gives false.
                if(isOncePunched && sold == cons) {
                    return false;
                }
                // With no entry event ts is 0, so the elapsed time is the whole epoch clock and
                // exceeds 90 minutes, giving false.
                if(isOncePunched == false && (System.currentTimeMillis() - ts > 1000*60*60*1.5)) {
                    return false;
                }
            }

            // A start date still ahead makes the contract unusable.
            if (startingDate != null && cal.before(startingDate)) {
                return false;
            }
            // Tariffs in the priority-date list are usable up to their EVD.
            if(hasPriorityDate(x_obj.getJSONObject("ContractTariff").getString("HexValue")) && halfway != null && cal.before(halfway)) {
                return true;
            }
            // Expiry was already checked through isContractBlocked, so a started contract with a
            // known EVD is usable here.
            if (startingDate != null && halfway != null && (cal.after(startingDate) || cal.equals(startingDate))) {
                return true;
            }
            // An entry older than 90 minutes on a contract not never_validated is no longer
            // usable.
            if((ts != 0) && (isOncePunched == false)  && (System.currentTimeMillis() - ts > 1000*60*60*1.5)) {
                return false;
            }

            // Remaining cases are usable only when the status is not never_validated; any
            // exception above gives false.
            return isOncePunched == false;
        }
        catch(Exception err) {
            return false;
        }
    }

    public static boolean hasPriorityDate(String hexValue) {
        String availableContractsEvenThoughTheyHaveAnEVD = ApplicationHolder.getApplication().getString(R.string.contracts_for_which_date_has_priority);
        // The resource is a list separated by ";" and searched for ";HEX;" with the hex
        // upper-cased: "ab12" looks for ";AB12;". The list must start and end with ";" for its
        // first and last entries to match.
        return availableContractsEvenThoughTheyHaveAnEVD.contains(";"+hexValue.toUpperCase()+";");
    }

    /**
     * retrieves the latest entry event of this contract.
     * @param cardData the card data
     * @param contractId the index of the contract in the card's contracts object
     * @return the timestamp of the latest entry of this contract, or 0

     */
    public static long getEventTimestamp(JSONObject cardData, int contractId) {
        // Returns the latest entry time among events whose EventContractPointer equals contractId
        // + 1 (the pointer starts at 1, the index at 0) and whose EventCode contains the entry
        // resource string.
        try {
            String res = "";
            JSONArray events = cardData.getJSONArray("events");
            Calendar cal = Calendar.getInstance();
            long ts = 0;
            long yo = 0;

            for(int i = 0; i < events.length(); i++) {
                if(events.getJSONObject(i).has("EventContractPointer") && events.getJSONObject(i).getJSONObject("EventContractPointer").getInt("Value") == contractId+1 &&
                        events.getJSONObject(i).getJSONObject("EventCode").getString("Value").contains(ApplicationHolder.getApplication().getString(R.string.entry))) {
                    if(events.getJSONObject(i).has("EventDateStamp")) {
                        res = events.getJSONObject(i).getJSONObject("EventDateStamp").getString("Value");
                        // The date stamp is parsed to midnight of that day with the shared date
                        // format.
                        ts = ApplicationHolder.DateFormats.dateFormat.parse(events.getJSONObject(i).getJSONObject("EventDateStamp").getString("Value")).getTime();
                    }
                    if(events.getJSONObject(i).has("EventTimeStamp")) {
                        res += " \r\n à "+events.getJSONObject(i).getJSONObject("EventTimeStamp").getString("Value");
                        // HexValue counts minutes since midnight: "3c" is 60 minutes, adding
                        // 3,600,000 ms.
                        ts+=Long.parseLong(events.getJSONObject(i).getJSONObject("EventTimeStamp").getString("HexValue"),16)*60*1000;
                    }
                    // yo keeps the largest value seen, so an earlier matching event later in the
                    // array cannot lower the result.
                    if(yo > ts) ts = yo;
                    yo = ts;
                }
            }
            Log.i("bob","res="+res);
            return ts;
        }
        catch(Exception e) {
            Log.i("bob","exceed,ep "+ e.getMessage());
            // Any failure returns 0, the same value as no matching entry.
            return 0;
        }
    }

    public static ContractMacroType getContractType(JSONObject contract)
    {
        // optString gives "" for a missing Type, which falls to UNKNOWN; any unrecognised value
        // does too.
        switch(contract.optString("Type")) {
            case "Trajet":
                return ContractMacroType.OCCASIONAL_CONTRACT;
            case "Pass":
                return ContractMacroType.UNUSED_PASS;
            case "Abonnement":
                return ContractMacroType.SUBSCRIPTION;
        }
        return ContractMacroType.UNKNOWN;
    }

    public static ContractMacroType getContractMacroType(JSONObject contract,JSONObject data) {
        try {


            // Only the dates are parsed here; the start and end times are ignored for
            // classification.
            Date startingDate = contract.has("ContractValidityStartDate") ? ApplicationHolder.DateFormats.dateFormat.parse(contract.getJSONObject("ContractValidityStartDate").getString("Value")) : null;
            Date endingDate = contract.has("ContractValidityEndDate") ? ApplicationHolder.DateFormats.dateFormat.parse(contract.getJSONObject("ContractValidityEndDate").getString("Value")) : null;
            // A formatted date containing "1997" is treated as no start; an end date containing it
            // sets hasBegunButNoneEnded instead of hasEndDate.
            boolean isValidStartDate = startingDate != null && ApplicationHolder.DateFormats.dateFormat.format(startingDate).contains("1997") == false;
            boolean hasEndDate = endingDate != null && ApplicationHolder.DateFormats.dateFormat.format(endingDate).contains("1997") == false;
            boolean hasBegunButNoneEnded = endingDate != null && ApplicationHolder.DateFormats.dateFormat.format(endingDate).contains("1997") == true;
            // Never validated here means the ContractStatus HexValue is "0", unlike the text
            // comparison used in isContractUsable.
            boolean isneverValidated = contract.has("ContractStatus") && contract.getJSONObject("ContractStatus").getString("HexValue").equals("0");
            // Pass-ness is decided by "pass" appearing in the lower-cased tariff description; a
            // missing ContractTariff throws and leads to OCCASIONAL_CONTRACT.
            boolean containsWordPass = contract.getJSONObject("ContractTariff").getString("description").toLowerCase().contains("pass");
            int poscontinfo = contract.getInt("ContractPosForInfo");
            // ContractPosForInfo -1 or a null counter slot gives -1; otherwise the hexadecimal
            // CounterVal is read.
            int consommation = (poscontinfo != -1 && data.getJSONArray("counters").isNull(poscontinfo) == false) ? Integer.parseInt(data.getJSONArray("counters").getJSONObject(poscontinfo).getJSONObject("CounterVal").getString("Value"),16) : -1;
            // A zero counter is treated the same as no counter.
            if (consommation == 0) consommation = -1;
            // SUBSCRIPTION: real start and end dates, no consumption counted, and no "pass" in the
            // description.
            if (isValidStartDate && hasEndDate && consommation == -1 && containsWordPass == false) {

                return ContractMacroType.SUBSCRIPTION;
            } else if (startingDate == null && hasBegunButNoneEnded && isneverValidated && containsWordPass == true) {

                // UNUSED_PASS: no start date field at all, an end date containing "1997", status
                // HexValue "0", and a pass description.
                return ContractMacroType.UNUSED_PASS;
            } else if (startingDate == null && hasBegunButNoneEnded == false && hasEndDate && isneverValidated == false && containsWordPass == true) {

                // USED_PASS: no start date field, a real end date, status HexValue not "0", and a
                // pass description.
                return ContractMacroType.USED_PASS;
            }
        }
        catch(Exception e) {
            ErrorLogger.log("getContractMacroType",ContractUtils.class,e);
        }
        // Every other case and every exception gives OCCASIONAL_CONTRACT, so UNKNOWN is never
        // returned here.
        return ContractMacroType.OCCASIONAL_CONTRACT;
    }

    /**
     * Returns true if the contract is blocked
     * @param y_obj the contract data as read from the card
     * @param dataFromCard the card data
     * @return true if blocked, also on error
     */
    public static boolean isContractBlocked(JSONObject y_obj, JSONObject dataFromCard) {
        try {
            // ContractPosForInfo is required here; without it the method throws and the contract
            // counts as blocked.
            int poscontinfo = y_obj.getInt("ContractPosForInfo");
            Calendar calendar = Calendar.getInstance();
            long ts = getEventTimestamp(dataFromCard, poscontinfo);
            Date calendar_ = calendar.getTime();
            int consommation = -1;
            double consommation_ = -1;
            // The counter is read only when its slot is not null and the contract carries a sold,
            // periodicity or journeys field; otherwise consommation_ stays -1 and the zero-counter
            // rule below cannot fire.
            if (!dataFromCard.getJSONArray("counters").isNull(poscontinfo) && (y_obj.has("ContractDataSold") ||
                    y_obj.has("ContractDataPeriodicity") || y_obj.has("ContractDataValidityJourneys") || y_obj.has("ContractValidityJourneys"))) {
                consommation = Integer.parseInt(dataFromCard.getJSONArray("counters").
                                getJSONObject(poscontinfo).getJSONObject("CounterVal").getString("Value"),
                        16);
                consommation_ = consommation;
            }
            Date halfway = getEvd(y_obj);
            Date startingDate = getValidityStartDate(y_obj);
            // True exactly when the status text equals the never_validated resource string.
            boolean isOncePunched = y_obj.getJSONObject("ContractStatus").getString("Value").equals(ApplicationHolder.getApplication().getString(R.string.never_validated));

            // Only the used_once, never_validated and renewment_notification_sent status texts
            // leave a contract unblocked.
            boolean soldStatus = (y_obj.getJSONObject("ContractStatus").getString("Value").equals(ApplicationHolder.getApplication().getString(R.string.used_once))
                    || y_obj.getJSONObject("ContractStatus").getString("Value").equals(ApplicationHolder.getApplication().getString(R.string.never_validated)) ||
                    y_obj.getJSONObject("ContractStatus").getString("Value").equals(ApplicationHolder.getApplication().getString(R.string.renewment_notification_sent))) ? true : false;

            // Priority-date tariffs are exempt from the zero-counter rule.
            boolean priority = hasPriorityDate(y_obj.getJSONObject("ContractTariff").getString("HexValue"));
            // Expiry uses the EVD: the contract is valid through its last day. No end date
            // means not expired.
            boolean expireStatus = halfway == null ? false : calendar_.after(halfway) == true;

            if(y_obj.getJSONObject("ContractTariff").getString("HexValue").equals("64bc")) {
                Log.i("bob","h");
            }
            // any status other than these blocks the contract
            if(soldStatus == false) {
                return true;
            }
            // expireStatus is true only once the current time is past a non-null EVD.
            if(expireStatus == true) {
                return true;
            }
            // Example: counter 0, a tariff without priority, status used_once and a last entry 2
            // hours ago (7,200,000 > 5,400,000 ms) gives blocked; with no entry event (ts 0) this
            // rule does not fire.
            if (consommation_ == 0.0 && priority == false && (isOncePunched == false && ts != 0 && (System.currentTimeMillis() - ts > 1000 * 60 * 60 * 1.5))) {
                return true;
            }
            return false;
        }
        catch(Exception e) {
            Log.i("Xep","pbm:"+e.getMessage());
            // Any exception counts as blocked, so isContractUsable then returns false.
            return true;
        }

    }


}
