/*
 * Reads a Calypso transit card over NFC and drives a SOAP reload dialogue with a remote service to
 * list, price and load travel products. doRead selects the card application, decodes the
 * environment, fabrication, best-contract, contract, event and counter records into JSON, attaches
 * each counter to the contract that owns it, and ranks both the card contracts and the service's
 * offers with ordered priority maps. doGetInfos runs any inclusive range of three reload phases:
 * the menu and offer list, the quantities for one offer, and a validation that returns a payment
 * URL and reload number. doLoad then sends the reload. The phase-one offer list is kept in a
 * static field for later phase-two calls, and the SOAP session is reused while it stays open.
 */
package telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso;

import android.nfc.Tag;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.account2.AccountManager;
import telvero.example.gse.keolislecteurv1.recharge.RechargeFlow;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.DateFormats;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.apdu.CardChannel;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.contract.ContractUtils;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.storage.HexUtils;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.tariff.BitElement;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.tariff.ContractDecoder;

import base.common.android.app.utils.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class CalypsoCard extends AbstractCard {


    /**
     * Shared by all instances. Phase one writes it and phase two reads it instead of its local
     * list, so phase two depends on a phase-one call having run earlier.
     */
    public static JSONArray availableContracts;
    /**
     * Reused across doGetInfos and doLoad while its transport reports an open session. Otherwise
     * each of them builds a new one around this card and resets its session.
     */
    public RechargeFlow soapClient;
    /**
     * Card command channel. It is opened in the constructor and used by every direct record read
     * in doRead.
     */
    private final CardChannel calypsoReader;

    /**
     * tagType is set by the superclass constructor from the tag. Non-Calypso tags are rejected
     * before any channel is opened, and the channel is connected here so that later reads need no
     * connect step.
     */
    public CalypsoCard(Tag tag) throws Exception {
        super(tag);
        if (!TagType.kTypeCalypso.equals(tagType)) {
            throw new Exception("Calypso card created on a non Calypso tag!");
        }
        calypsoReader = new CardChannel(tag);
        calypsoReader.connect();
    }

    /**
     * The counter field's "Value" is itself JSON text, so it is parsed a second time. It gives -1
     * when CounterStructureNumber is absent, and getCounterFields then falls into its
     * simple-layout default.
     */
    private int getCounterStructureNumber(final JSONObject contract, String counterField) throws JSONException {
        final String counterJson = contract.getJSONObject(counterField).getString("Value");
        return new JSONObject(counterJson).optInt("CounterStructureNumber", -1);
    }

    /**
     * Counter indexes are assigned across the contract array in order. Within each contract, the
     * fields of its model layout are walked in layout order, and each present field among the four
     * counter-bearing labels takes the next index. Example: A holds ContractDataSold and B holds
     * ContractDataPeriodicity; counter 0 is (A, Sold), counter 1 is (B, Periodicity), and counter
     * 2 throws.
     */
    private Pair<JSONObject, String> findContractAtCounter(final int counterNumber, final JSONArray contracts) throws Exception {
        int matchingCounters = 0;
        for (int i = 0; i < contracts.length(); ++i) {
            final JSONObject contract = contracts.getJSONObject(i);
            // Set by doRead when it decodes a contract. A value outside the four known models
            // makes getFieldsForModel throw, which ends the whole search.
            int modelNumber = contract.getInt("ADDED_ContractDecodingType");
            List<BitElement> includedItems = getFieldsForModel(modelNumber);
            for (int j = 0; j < includedItems.size(); j++) {
                String kindOfElement = includedItems.get(j).label;
                if (contract.has(kindOfElement))
                    if (kindOfElement.equals("ContractDataSold") || kindOfElement.equals("ContractDataPeriodicity") || kindOfElement.equals("ContractDataValidityJourneys") || kindOfElement.equals("ContractValidityJourneys")) {
                        if (counterNumber == matchingCounters)
                            return new Pair<>(contract, kindOfElement);
                        ++matchingCounters;
                    }
            }
        }
        // In doRead's counter loop this exception is caught, and the counter at that index is
        // skipped.
        throw new Exception("no associated contract with this counter at position " + counterNumber);
    }

    /**
     * Scans up to eight pointer/tariff pairs numbered 1 to 8. It returns the tariff Value of the
     * first pair whose pointer HexValue text equals the pointer written in decimal, so pointer 3
     * matches HexValue "3". It returns "" when no pair matches. The first lookup that throws is
     * logged and ends the scan.
     */
    private static String findBestContractTariff(final int contractPointer, final JSONObject bestContracts) {
        for (int i = 0; i < 8; ++i) {
            try {
                if (bestContracts.has("BestContractPointer" + (i + 1)) && bestContracts.has("BestContractTariff" + (i + 1)))
                    if (bestContracts.getJSONObject("BestContractPointer" + (i + 1)).getString("HexValue").equals("" + contractPointer))
                        return bestContracts.getJSONObject("BestContractTariff" + (i + 1)).getString("Value");
            } catch (Exception e) {
                ErrorLogger.log("BACKREAD", CalypsoCard.class, e, "  bestContractTariffForThisContract");
                break;
            }
        }
        return "";
    }

    /**
     * Uses the same four model numbers as doRead's decoding switch. findContractAtCounter needs
     * both to agree, so that a counter is matched against the layout the contract was decoded
     * with.
     */
    private ArrayList<BitElement> getFieldsForModel(int model) throws Exception {
        switch (model)
        {
            case 23:
                return ContractDecoder.ContractFieldLayouts.contractLayoutBasic();
            case 32:
                return ContractDecoder.ContractFieldLayouts.contractLayoutExtended();
            case 70:
                return ContractDecoder.ContractFieldLayouts.contractLayoutAlternate();
            case 255:
                return ContractDecoder.ContractFieldLayouts.contractLayoutFull();
            default:
                throw new Exception("unknown Model " + model + " ");
        }
    }

    /**
     * Fallback network info when the phase-one fetch fails. It has no offers and empty payment
     * fields, and GTsorted is true so that doRead skips sorting the empty list. infoProblem holds
     * the exception's message when there is one, else a generic French retry text. It returns null
     * only if building the JSON itself throws.
     */
    public static JSONObject buildDefaultInfo(Exception exceptionCaught)
    {
        JSONObject defaultInfo = null;
        try {
            defaultInfo = new JSONObject("{ \"availableContracts\": []," + " \"urlPayment\" :\"\", \"numeroRechargement\":\"\"," +
                " " +
                "  \"infoMessage\":"
                + "\"\", \"GTsorted\":true }");
            defaultInfo.put("infoProblem", "problème de lecture. Veuillez reessayer ");
            if (exceptionCaught != null && exceptionCaught.getMessage() != null) {
                defaultInfo.put("infoProblem", exceptionCaught.getMessage());
            }
        } catch (Exception e) {
            ErrorLogger.log("defaultInfo", CalypsoCard.class, e);
        }
        return defaultInfo;
    }

    /**
     * Builds four priority maps keyed by each contract's JSON text, then insertion-sorts the
     * contracts with compareContracts. The maps are applied in this order: usability, customer
     * profile, macro type, then subscription. ContractUtils reads lastResult, so the caller must
     * set it first. An empty or null array gives an empty sortedContracts. On any exception the
     * error is logged and the object is returned as filled so far.
     */
    private JSONObject sortContractsByPriority(JSONArray contracts) {
        JSONObject toReturn = new JSONObject();
        HashMap<String, Integer> usablePriorities = new HashMap<>();
        HashMap<String, Integer> customerProfilePriorities = new HashMap<>();
        HashMap<String, Integer> typePriorities = new HashMap<>();
        HashMap<String, Integer> subPriorities = new HashMap<>();
        try {
            if (contracts == null || contracts.length() == 0) {
                toReturn.put("sortedContracts", new JSONArray());
                return toReturn;
            }
            for (int i = 0; i < contracts.length(); i++) {
                JSONObject contract = contracts.getJSONObject(i);

                String status = contract.getJSONObject("ContractStatus").getString("Value");
                String description = contract.getJSONObject("ContractTariff").getString("description");

                ContractUtils.ContractMacroType realKind = ContractUtils.getContractMacroType(contract, lastResult);
                boolean isUsable = ContractUtils.isContractUsable(contract, lastResult);
                boolean isInvalidated = ContractUtils.isContractBlocked(contract, lastResult);
                // Example: a contract that is not usable but is blocked gets 3. One that is
                // neither usable nor blocked gets 2.
                int usablePrio = isUsable ? 1 : (isInvalidated ? 3 : 2);// usable : 1;
                // no usage :
                // 2;
                // invalidated
                // : 3
                int customerProfilePrio = contract.has("ContractCustomerProfile") ? 1 : 2;// undefined
                // profile
                // is 2
                int typePrio = realKind == ContractUtils.ContractMacroType.SUBSCRIPTION ? 1 : realKind == ContractUtils.ContractMacroType.OCCASIONAL_CONTRACT ? 2 : (realKind == ContractUtils.ContractMacroType.UNUSED_PASS || realKind == ContractUtils.ContractMacroType.USED_PASS ? 3 : 4);
                // 4 others
                int subPrio = realKind == ContractUtils.ContractMacroType.SUBSCRIPTION ? 1 : 5;// no
                // sub
                // is
                // 5

                // fill in the priorities maps
                usablePriorities.put(contract.toString(), usablePrio);
                // Keys are the full JSON text, so two contracts with identical content share a
                // single entry per map.
                customerProfilePriorities.put(contract.toString(), customerProfilePrio);
                typePriorities.put(contract.toString(), typePrio);
                subPriorities.put(contract.toString(), subPrio);
            }
            // Insertion sort seeded with the first contract. Each later contract goes before the
            // first sorted entry it outranks ("<"). compareContracts returns "" for ties, never
            // "=", so tied contracts go after the existing ones and keep their input order.
            // Example: sorted [X(usable 1, profile 2)]. Y(usable 2) gets ">" and is appended.
            // Z(usable 1, profile 1) gets "<" against X and goes to index 0.
            ArrayList<JSONObject> sortedContracts = new ArrayList<>();
            sortedContracts.add(contracts.getJSONObject(0));
            for (int i = 1; i < contracts.length(); i++) {
                JSONObject toInsert = contracts.getJSONObject(i);
                String toInsertDescription = toInsert.getJSONObject("ContractTariff").getString("description");
                boolean inserted = false;
                for (int index = 0; index < sortedContracts.size(); index++) {
                    // compare
                    JSONObject toCompare = sortedContracts.get(index);
                    String toCompareDescription = toCompare.getJSONObject("ContractTariff").getString("description");

                    String result = compareContracts(toInsert, toCompare, usablePriorities,
                            customerProfilePriorities, typePriorities, subPriorities);// "<" : toInsert
                    // has a higher priority
                    // than toCompare
                    if (result.equals("<") || result.equals("=")) {
                        sortedContracts.add(index, toInsert);
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    sortedContracts.add(toInsert);

                }
            }
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < sortedContracts.size(); ++i)
                jsonArray.put(i, sortedContracts.get(i));
            toReturn.put("sortedContracts", jsonArray);
        } catch (Exception e) {
            ErrorLogger.log("sortContractsAndCounters", CalypsoCard.class, e);
        }
        return toReturn;
    }

    /**
     * Periodicity counters use the dummy layout without reading any structure number. Other
     * counters pick a layout by structure number: 7 selects the dated layout, 8 the relative
     * layout, and any other value (including -1) the simple layout. It throws when no contract
     * owns the counter.
     */
    private ArrayList<BitElement> getCounterFields(int counterNumber, JSONArray contracts) throws Exception {

        Pair<JSONObject, String> countedContract = findContractAtCounter(counterNumber, contracts);
        JSONObject contract = countedContract.first;
        String kindOfRule = countedContract.second;

        ArrayList<BitElement> counterLayout;
        if (kindOfRule.equals("ContractDataPeriodicity")) {
            counterLayout = ContractDecoder.ContractFieldLayouts.dummyCounterLayout();
        } else {
            int structureNumber = getCounterStructureNumber(contract, kindOfRule);
            switch (structureNumber) {
                case 7:
                    counterLayout = ContractDecoder.ContractFieldLayouts.counterLayoutWithDate();
                    break;
                case 8:
                    counterLayout = ContractDecoder.ContractFieldLayouts.counterLayoutRelative();
                    break;
                default:
                    counterLayout = ContractDecoder.ContractFieldLayouts.counterLayoutSimple();
            }
        }

        return counterLayout;
    }

    // returns "<" if toCompare1 has a higher priority (lower value) than toCompare2
    // returns ">" if toCompare1 has a lower priority (higher value) than toCompare2
    // returns "" if they have the same priority in every map
    // each map is a map of priorities where the keys are the contracts' JSON strings and the values are
    // priorities (1 being highest, higher number being lower priority)
    public String compareContracts(JSONObject toCompare1, JSONObject toCompare2, HashMap<String, Integer>... prioritiesMaps) {
        // The maps are checked in argument order, and the first map whose two values differ
        // decides. Example: with usable 1 vs 1 and profile 2 vs 1, the second map gives ">". The
        // values are boxed Integers compared with !=, which is reference comparison. That equals
        // value comparison here only because every priority value used (1 to 5) lies in the range
        // Integer.valueOf caches.
        for (
                int i = 0;
                i < prioritiesMaps.length; i++) {
            HashMap<String, Integer> prio = prioritiesMaps[i];
            if (prio.get(toCompare1.toString()) != prio.get(toCompare2.toString()))
                return prio.get(toCompare1.toString()) > prio.get(toCompare2.toString()) ? ">" : "<";
        }
        return "";// equivalent contracts priority wise

    }



    /**
     * Ranks the service's offers. First come offers that ContractUtils.isAVContractInCard reports
     * as matching something in physicalContracts. Then comes the Type text: "anyType{}" before
     * "Trajet", then any other type. The insertion sort is the same one used for card contracts,
     * so ties keep their input order.
     */
    public JSONObject sortJourneys(JSONArray journeys, JSONObject physicalContracts) {
        JSONObject toReturn = new JSONObject();
        HashMap<String, Integer> validityPriorities = new HashMap<>();
        HashMap<String, Integer> typePriorities = new HashMap<>();
        try {
            // The unsorted input is stored first. If the sort throws (for example,
            // getJSONObject(0) on an empty list), the caller still gets the original offers under
            // sortedContracts.
            toReturn.put("sortedContracts", journeys);
            for (int i = 0; i < journeys.length(); i++) {


                JSONObject journey = journeys.getJSONObject(i);
                String status = journey.getString("Libelle");
                String description = ContractUtils.getLabelFromAVContract(journey);
                boolean isInCard = ContractUtils.isAVContractInCard(journey, physicalContracts);
                String realKind = journey.getString("Type");
                // Example: Type "Trajet" gives 2, and any text other than the two literals gives
                // 3.
                int realKindPrio = realKind.equals("anyType{}") ? 1 : (realKind.equals("Trajet") ? 2 : 3);// anyType{} : 1 ; Trajet : 2 ; others : 3
                int isInCardPrio = isInCard ? 1 : 2;// in
                // card
                // :
                // 1
                // ;
                // not
                // in
                // card
                // :
                // 2

                // fill in the priorities maps
                validityPriorities.put(journey.toString(), isInCardPrio);
                typePriorities.put(journey.toString(), realKindPrio);
            }
            ArrayList<JSONObject> sortedContracts = new ArrayList<>();
            sortedContracts.add(journeys.getJSONObject(0));
            for (int i = 1; i < journeys.length(); i++) {
                JSONObject toInsert = journeys.getJSONObject(i);
                String toInsertDescription = ContractUtils.getLabelFromAVContract(toInsert);
                boolean inserted = false;
                for (int index = 0; index < sortedContracts.size(); index++) {
                    // compare
                    JSONObject toCompare = sortedContracts.get(index);
                    String toCompareDescription = ContractUtils.getLabelFromAVContract(toCompare);

                    String result = compareContracts(toInsert, toCompare, validityPriorities, typePriorities);// "<" : toInsert
                    // has a higher priority
                    // than toCompare
                    if (result.equals("<") || result.equals("=")) {
                        sortedContracts.add(index, toInsert);
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    sortedContracts.add(toInsert);

                }
            }
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < sortedContracts.size(); ++i)
                jsonArray.put(i, sortedContracts.get(i));
            toReturn.put("sortedContracts", jsonArray);
        } catch (Exception e) {
            ErrorLogger.log("sortContractsAndCounters", CalypsoCard.class, e);
        }

        return toReturn;
    }

    /**
     * A phase runs only when it falls inside the inclusive startStep..endStep range. doRead asks
     * for phase one only, while a later call can ask for phase two or three alone. Every field of
     * phases that did not run keeps its empty default in the result.
     */
    @Override
    protected JSONObject doGetInfos(JSONObject infoRequested, CardCallback callback) throws Exception {

        JSONArray availableContracts = new JSONArray();
        JSONObject amountsResult = new JSONObject();
        JSONObject infoResultJSON = new JSONObject();
        String urlPayment = "";
        String numeroRechargement = "";
        int startPhase = infoRequested.getInt("startStep");
        int endPhase = infoRequested.getInt("endStep");
        boolean offersSorted = false;
        String infoMessage = "";
        JSONObject cardContentsSortedByPriority = infoRequested.optJSONObject("cardContents");


        try {
            // A failed selection is only logged. The SOAP dialogue below goes on whether or not
            // the card application was selected.
            calypsoReader.selectApplication(new String[]{"315449432E494341", "A0000004040125"});
        } catch (Exception e1) {

            ErrorLogger.log("backInfos", CalypsoCard.class, e1, "special select failed but it is ok.");

        }

        // A new RechargeFlow and session are made only when no open transport exists. Otherwise
        // the session from an earlier call on this card is kept, together with its state.
        if (soapClient == null || soapClient.transport == null || !soapClient.transport.isSessionOpen()) {
            soapClient = new RechargeFlow(this);
            soapClient.resetSession();
        }
        String maintenanceStatus = soapClient.maintenanceStatus();
        // Any status other than the expected sentinel string is thrown as the error message, which
        // stops every phase.
        if (!maintenanceStatus.equals("yarien"))
            throw new Exception(maintenanceStatus);

        if (startPhase <= Phase.PHASE_ONE && endPhase >= Phase.PHASE_ONE) {
            soapClient.initialize();
            SoapObject home = soapClient.selectMenu(1);
            String result = soapClient.processCommandIso(home, callback, "selectMenu");
            // An error screen always throws. An info screen keeps its Message as infoMessage and
            // throws only when OptionsAnnuler is "true", which marks the message as blocking.
            if (result.equals("AffichageMessageErreur")) {
                SoapObject soap = soapClient.getErrorMessage();
                if (soap.hasProperty("Message"))
                    throw new Exception(soap.getPropertyAsString("Message"));
                else
                    throw new Exception(soap.toString());
            } else if (result.equals("AffichageMessageInfo")) {
                SoapObject soap = soapClient.getInfoMessage();
                if (soap.hasProperty("Message"))
                    infoMessage = soap.getPropertyAsString("Message");
                if (soap.hasProperty("OptionsAnnuler")
                        && soap.getPropertyAsString("OptionsAnnuler").equals("true")) {
                    // blocking error
                    if (soap.hasProperty("Message"))
                        throw new Exception(soap.getPropertyAsString("Message"));
                    else
                        throw new Exception(soap.toString());
                }
            }
            // Each offer is copied into JSON as five string fields. Id is later read back with
            // getInt, so it must be numeric text.
            SoapObject titresScreen = soapClient.consultTitres();

            SoapObject titres = (SoapObject) titresScreen.getProperty("Titres");
            for (int i = 0; i < titres.getPropertyCount(); ++i) {
                JSONObject contract = new JSONObject();
                SoapObject titre = (SoapObject) titres.getProperty(i);
                contract.put("Id", titre.getPropertyAsString("Id"));
                contract.put("Type", titre.getPropertyAsString("Type"));
                contract.put("Libelle", titre.getPropertyAsString("Libelle"));
                contract.put("Montant", titre.getPropertyAsString("Montant"));
                contract.put("Devise", titre.getPropertyAsString("Devise"));
                availableContracts.put(contract);
            }

            // When the caller passes card contents, offers are ranked now and GTsorted is reported
            // true, so doRead does not sort them again.
            if (cardContentsSortedByPriority != null) {
                JSONObject structAndCorrespondingCounters = sortJourneys(availableContracts,
                        cardContentsSortedByPriority);
                availableContracts = structAndCorrespondingCounters.getJSONArray("sortedContracts");
                offersSorted = true;// avoid resort
            }
            // Stored only after sorting, so phase two's default offer (index 0) is the
            // highest-ranked one.
            CalypsoCard.availableContracts = availableContracts;

        }

        if (startPhase <= Phase.PHASE_TWO && endPhase >= Phase.PHASE_TWO) {

            JSONArray availableAmounts = new JSONArray();
            // Phase two uses the stored list, not the local one. If phase one ran in this same
            // call, the two are the same array.
            availableContracts = CalypsoCard.availableContracts;
            // The transaction id recorded on RechargeFlow is copied into the client so that this
            // request continues that transaction.
            soapClient.soapClient.transactionId = RechargeFlow.lastTransactionId;
            // The offer is chosen by idAC, or else by the first stored offer's Id.
            // contractFromCard overrides both: its tariff description is matched against the offer
            // labels through ContractUtils.findIdByLabel.
            int idTitreToSelect = infoRequested.has(
                    "idAC") ? infoRequested.getInt(
                    "idAC") : availableContracts.optJSONObject(0).getInt("Id");

            if (infoRequested.has("contractFromCard")) {
                JSONObject contractFromCard = infoRequested.getJSONObject("contractFromCard");
                String contractLabelFromCard = contractFromCard.getJSONObject("ContractTariff")
                        .getString("description");

                idTitreToSelect = ContractUtils.findIdByLabel(contractLabelFromCard,
                        availableContracts);
            }
            SoapObject titreScreen = soapClient.selectTitre(idTitreToSelect);

            titreScreen.hasProperty("CommandeISO");
            SoapObject quantities = (SoapObject) ((SoapObject) titreScreen.getProperty("ConfigurationQuantites"))
                    .getProperty("ListeQuantite");
            // Default quantity and default price are passed on as the service's strings, without
            // conversion.
            amountsResult.put("defaultAmountToReload",
                    ((SoapObject) titreScreen.getProperty("ConfigurationQuantites")).getPropertyAsString(
                            "QuantiteParDefaut"));
            amountsResult.put("defaultPrice",
                    ((SoapObject) titreScreen.getProperty("ConfigurationQuantites")).getPropertyAsString(
                            "PrixParDefaut"));

            // Each selectable quantity keeps its Id and Quantite. Phase three takes one of these
            // Ids as amountId.
            for (int i = 0; i < quantities.getPropertyCount(); ++i) {
                JSONObject amount = new JSONObject();
                SoapObject quantity = (SoapObject) quantities.getProperty(i);
                amount.put("Id", quantity.getPropertyAsString("Id"));
                amount.put("Quantite", quantity.getPropertyAsString("Quantite"));
                availableAmounts.put(amount);
            }
            amountsResult.put("amounts", availableAmounts);
        }


        if (startPhase <= Phase.PHASE_THREE && endPhase >= Phase.PHASE_THREE) {

            // Same transaction continuation as in phase two, so validation applies to the offer
            // and quantity chosen earlier.
            soapClient.soapClient.transactionId = RechargeFlow.lastTransactionId;
            Date startDate = null;
            Integer amountId = 0;
            // startDate must match DateFormats.dateFullFormat, and a parse failure propagates out
            // of this method. Without it, null is passed, and amountId defaults to 0.
            if (infoRequested.has("startDate")) {
                startDate = DateFormats.dateFullFormat.parse(infoRequested.getString("startDate"));
            }
            if (infoRequested.has("amountId")) {
                amountId = infoRequested.getInt("amountId");
            }

            SoapObject validation = soapClient.validateSelection(startDate, amountId);
            urlPayment = validation.getPropertyAsString("UrlPaiement");
            numeroRechargement = validation.getPropertyAsString("NumeroRechargement");
        }

        // The result always carries all six keys, whichever phases ran.
        infoResultJSON.put("availableAmountsForChosenContract", amountsResult);
        infoResultJSON.put("availableContracts", availableContracts);
        infoResultJSON.put("urlPayment", urlPayment);
        infoResultJSON.put("numeroRechargement", numeroRechargement);
        infoResultJSON.put("infoMessage", infoMessage);
        infoResultJSON.put("GTsorted", offersSorted);
        return infoResultJSON;
    }

    /**
     * Passes one raw command to the card channel and returns the card's reply. It is public so
     * that code holding this card can exchange commands with it.
     */
    public byte[] transceive(final byte[] request) throws IOException {
        return calypsoReader.transceive(request);
    }

    /**
     * Reports progress at 0, 0.1, 0.3, 0.9 and 1.0, with the second argument moving from 0 to 3
     * after the card command exchange. Only the "ConsultationJustificatifRechargement" outcome
     * counts as success. Any other outcome throws the service's message behind a localized refusal
     * prefix. It returns null on success.
     */
    @Override
    protected JSONObject doLoad(JSONObject loadRequested, CardCallback callback) throws Exception {
        callback.onProgress(0., 0);
        if (soapClient == null || soapClient.transport == null || !soapClient.transport.isSessionOpen()) {
            soapClient = new RechargeFlow(this);
            soapClient.resetSession();
        }
        String maintenanceStatus = soapClient.maintenanceStatus();
        if (!maintenanceStatus.equals("yarien"))
            throw new Exception(maintenanceStatus);
        // Continues the transaction recorded by the earlier validation phase, so the reload
        // applies to that selection.
        soapClient.soapClient.transactionId = RechargeFlow.lastTransactionId;
        callback.onProgress(0.1, 0);
        SoapObject load = soapClient.reload();
        callback.onProgress(0.3, 0);
        String result = soapClient.processCommandIso(load, callback, "load");
        callback.onProgress(0.9, 3);
        if (!result.equals("ConsultationJustificatifRechargement")) {
            SoapObject soap = soapClient.getErrorMessage();

            if (soap.hasProperty("Message"))
                throw new Exception(
                        SpirtechApplication.getAppContext().getString(R.string.loading_refused) + ": " + soap.getPropertyAsString("Message"));
            else
                throw new Exception(
                        SpirtechApplication.getAppContext().getString(R.string.loading_refused) + ": " + soap.toString()
                );
        } else {
            soapClient.consultJustificatif();
            callback.onProgress(1., 3);
        }

        return null;
    }

    /**
     * Reflects only the NFC channel's connection, not the SOAP session.
     */
    public boolean isSessionOpen() {
        return calypsoReader.isConnected();
    }


    /**
     * First runs reload phase one; its failure does not stop the card read. Then it reads the card
     * records, decodes contracts through the best-contracts table, links counters, checks the
     * expiry date, and sorts both lists. It returns the card contents and the network info.
     * lastResult is replaced with the card contents.
     */
    @Override
    protected JSONObject doRead(JSONObject readRequested, CardCallback callback) throws Exception {

        JSONObject cardContents = new JSONObject();

        JSONArray counters = new JSONArray();

        JSONArray contracts = new JSONArray();

        // main JSONObject result
        JSONObject result = new JSONObject();


        JSONObject networkInfo = null;
        try {
            networkInfo = doGetInfos(
                    InfoRequestBuilder.buildInfoRequest(null, null, null, null, null, true,
                            Phase.PHASE_ONE, Phase.PHASE_ONE), callback);
        } catch (Exception e) {
            ErrorLogger.log("BACKREAD", CalypsoCard.class, e, "getInfos interrupted");
            // A token expiry aborts the read only while the account still holds a token. Every
            // other failure is replaced with default info carrying the error message.
            if (e.getMessage() != null && e.getMessage().contains("tokenExpirationException") && AccountManager.getInstance().hasToken())
                throw new Exception("tokenExpirationException");

            networkInfo = buildDefaultInfo(e);
        }



        // The application is selected again here, and unlike the earlier attempt a failure now
        // propagates, so every direct read below runs on the selected application.
        calypsoReader.selectApplication(new String[]{"315449432E494341", "A0000004040125"});

        cardContents.put("fabrInfo", ContractDecoder.decodeRecords(calypsoReader.readEnvironment(),
                ContractDecoder.ContractFieldLayouts.celegoLayout()));


        for (int i = 0; i < 4; ++i) {
        }


        JSONObject environmentInfo = ContractDecoder.decodeRecords(calypsoReader.readRecord(0x07, 1),
                ContractDecoder.ContractFieldLayouts.environmentLayout());

        // The serial number is added in the same HexValue/Type/Size/Value shape as the decoded
        // fields, so it can be read like any other decoded entry.
        environmentInfo
                .put("serialNumber", new JSONObject(
                        "{\"HexValue\":\"" + calypsoReader.getSerialNumber()
                                + "\",\"Type\":\"Decimal\",\"Size\":?,\"Value\":\"" + calypsoReader.getSerialNumberValue() + "\"}"));


        cardContents.put("environment/holder", environmentInfo);


        // The application info hex is turned into bytes right-aligned before decoding with the
        // buffer-size layout.
        cardContents.put("startupInfos", ContractDecoder.decodeRecords(
                HexUtils.hexToBytesRightAligned(calypsoReader.getAppInfo()),
                ContractDecoder.ContractFieldLayouts.bufferSizeLayout()));


        // The best-contracts table decides below which contract records are decoded, and with
        // which model.
        JSONObject bestContracts = ContractDecoder.decodeRecords(calypsoReader.readRecord(0x1E, 1),
                ContractDecoder.ContractFieldLayouts.bestContractsLayout());
        cardContents.put("bestContracts", bestContracts);

        ///////////// CONTRACTS ///////////////////////
        int bestContractPointerAddition = 0;
        // Slots 0 to 3 are records 1 to 4 of file 9, and slots 4 to 7 are records 1 to 4 of file
        // 6. The pointer grows by one per slot and shrinks again when a read fails, so unreadable
        // slots take no number. Example: slots 0 and 1 get pointers 1 and 2. Slot 2 fails and is
        // rolled back to 2. Slot 3 then gets pointer 3.
        int normalContractPosition = 0;
        for (int i = 0; i < 8; ++i) {
            byte[] res = null;
            bestContractPointerAddition += 1;
            String bestContractTariffForThisContract = findBestContractTariff(bestContractPointerAddition, bestContracts);

            try {
                if (i < 4) {
                    res = calypsoReader.readRecord(9, i + 1);
                } else {
                    res = calypsoReader.readRecord(6, i + 1 - 4);
                }
            } catch (Exception e) {
                ErrorLogger.log("BACKREAD", CalypsoCard.class, e, i < 4 ? "contracts" : "contracts extension");
            }
            if (res == null) {
                bestContractPointerAddition -= 1;
            }

            // A slot is decoded only if it was read, is not all zero, and has a best-contract
            // tariff pointing at it.
            if (res != null && !HexUtils.isAllZero(res) && !bestContractTariffForThisContract.equals("")) {

                JSONObject con = null;

                int modelNumber = 0;
                try {
                    // The model is the type field of the tariff text, read as hex. Example:
                    // "type:17" gives 0x17 = 23 (basic layout), "20" gives 32, "46" gives 70, and
                    // "FF" gives 255. Text that does not match leaves 0.
                    Pattern pattern = Pattern.compile("exploitant:[^;]*; type:([^;]*); priorite:[^;]*; ");
                    Matcher matcher = pattern.matcher(bestContractTariffForThisContract);
                    if (matcher.matches()) {
                        modelNumber = Integer.parseInt(matcher.group(1), 16);
                    }
                } catch (Exception e) {
                    ErrorLogger.log("BACKREAD", CalypsoCard.class, e);
                }


                // Models 0 and any value outside the four known ones leave con null, so the slot
                // is skipped.
                if (modelNumber != 0) {
                    switch (modelNumber) {
                        case 23:
                            con = ContractDecoder.decodeRecords(res,
                                    ContractDecoder.ContractFieldLayouts.contractLayoutBasic());
                            break;
                        case 70:
                            con = ContractDecoder.decodeRecords(res,
                                    ContractDecoder.ContractFieldLayouts.contractLayoutAlternate());
                            break;
                        case 32:
                            con = ContractDecoder.decodeRecords(res,
                                    ContractDecoder.ContractFieldLayouts.contractLayoutExtended());
                            break;
                        case 255:
                            con = ContractDecoder.decodeRecords(res,
                                    ContractDecoder.ContractFieldLayouts.contractLayoutFull());
                            break;
                    }

                }
                if (con != null) {
                    // The pointer and a position counting only decoded contracts are recorded
                    // here. The decoding type is what findContractAtCounter later uses to rebuild
                    // this contract's layout.
                    con.put("ContractPointerForInfo", bestContractPointerAddition);
                    con.put("ContractPosForInfo", normalContractPosition);
                    con.put("ADDED_ContractDecodingType", modelNumber);
                    contracts.put(con);
                    normalContractPosition += 1;
                }
            }
        }


        cardContents.put("contracts", contracts);

        /////////// EVENTS /////////////////////
        JSONArray contractLogsJSON = new JSONArray();

        // Events are records 1 to 6 of file 8. A failed read or decode is logged and skipped, so
        // the events array can be shorter than six and its indexes can shift.
        for (int i = 1; i <= 6; ++i) {

            try {
                byte[] contractLogs = calypsoReader.readRecord(8, i);
                JSONObject event = ContractDecoder.decodeRecords(contractLogs,
                        ContractDecoder.ContractFieldLayouts.eventLayout());
                contractLogsJSON.put(event);

            } catch (Exception e) {
                ErrorLogger.log("BACKREAD", CalypsoCard.class, e, "eventReading");
            }

        }
        cardContents.put("events", contractLogsJSON);

        ////////////// COUNTERS ////////////////
        for (int i = 0; i <= 4; ++i) {
            try {
                // Counter i is record 1 of file 0x0A + i. Its layout comes from the contract
                // owning counter i. If no contract owns it, the exception skips the counter, so
                // the counters array can be shorter than five and need not line up with i.
                byte[] resultCounter = calypsoReader.readRecord(0x0A + i, 1);
                JSONObject resultCounterJSON = ContractDecoder.decodeRecords(resultCounter, getCounterFields(i,
                        contracts));
                counters.put(resultCounterJSON);
                // The decoded counter is also attached to its owning contract under ADDED_Counter,
                // so it is carried inside the contract through the sort.
                findContractAtCounter(i, contracts).first.put("ADDED_Counter",
                        resultCounterJSON);

            } catch (Exception e) {
                ErrorLogger.log("BACKREAD", CalypsoCard.class, e, "counterReading");
            }


        }
        cardContents.put("counters", counters);
        // Expiry check: a phone clock later than the application's validity end date sets
        // infoProblem to "outdatedCard". This overwrites any earlier problem text.
        Date cardDate = DateFormats.dateFullFormat.parse(
                cardContents.getJSONObject("environment/holder")
                        .getJSONObject("EnvApplicationValidityEndDate")
                        .getString("Value"));
        Date phoneDate = Calendar.getInstance().getTime();
        if (phoneDate.after(cardDate)) {
            networkInfo.put("infoProblem", "outdatedCard");
        }
        // The flag is true only when both fabrication fields carry exactly these hex strings. Any
        // other value gives false.
        if (cardContents.getJSONObject("fabrInfo").getJSONObject("CelegoChipType").getString("HexValue").equals("3c")
                && cardContents.getJSONObject("fabrInfo").getJSONObject("Celego35").getString("HexValue").equals("0"))
            networkInfo.put("Celego", true);
        else networkInfo.put("Celego", false);


        // lastResult must hold the card contents before sorting, because the ContractUtils calls
        // inside both sorts receive it.
        lastResult = cardContents;
        JSONObject sortResult = sortContractsByPriority(contracts);
        JSONArray sortedContracts = sortResult.getJSONArray("sortedContracts");

        // Offers are sorted here only when phase one did not already sort them. Default info
        // reports GTsorted true, so its empty list is left as it is.
        if (!networkInfo.optBoolean("GTsorted", false)) {
            JSONObject structAndCorrespondingCounters = sortJourneys(
                    networkInfo.getJSONArray("availableContracts"), lastResult);
            networkInfo.put("availableContracts",
                    structAndCorrespondingCounters.getJSONArray("sortedContracts"));
            networkInfo.put("GTsorted", true);
        }
        // The sorted order is added next to the unsorted "contracts" array, which keeps the
        // record-read order.
        lastResult.put("sortedContracts", sortedContracts);


        result.put("cardContents", lastResult);
        result.put("additionalInfo", networkInfo);

        return result;
    }


    /**
     * Validation does nothing: it returns null without touching the card or the service.
     */
    @Override
    protected JSONObject doValidate(JSONObject validationRequested, CardCallback callback) {
        return null;
    }
}
