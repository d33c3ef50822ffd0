/*
 * Checks the card data layer without a phone or a held card. Hex strings, and records taken from a
 * card image, go through ContractDecoder with each layout, and the decoded JSON is checked field
 * by field. Hand-built contract and card JSON, shaped like the decoder's output, then drive
 * ContractUtils' rules: contract kind, end of validity, and whether a contract is usable, blocked
 * or soon over. Dates are built relative to now, so the results don't depend on the day the test
 * runs. The last test checks how FileUtils.truncate cuts a label.
 */
package telvero.example.gse.keolislecteurv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import stub.card.CardIsoDep;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.FileUtils;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.contract.ContractUtils;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.contract.ContractUtils.ContractMacroType;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.tariff.BitElement;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.tariff.ContractDecoder;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.tariff.ContractDecoder.ContractFieldLayouts;

/** The decoder's field families, ContractUtils' rules on decoded contracts, and how labels are cut. */
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {

    @Test
    public void eachFieldFamilyDecodes() throws Exception {
        // bitmaps with a nested group, a counter of two profile groups, tables and lookups
        JSONObject env = decode("06792828102EF462CDE01601AB310F0008800000000000000000000000", ContractFieldLayouts.environmentLayout());
        assertEquals("31/12/2035", value(env, "EnvApplicationValidityEndDate"));
        assertEquals("Carte bancaire", value(env, "EnvPayMethod"));
        assertEquals("Oui", value(env, "EnvDataCardStatus"));
        assertEquals("Adulte", value(env, "HolderProfileNumber")); // traveller table up to 0x13
        assertEquals("Senior", env.getJSONObject("HolderProfileNumber2").getString("description")); // simpleProfiles above
        // Only the first profile group has a date here; no date field exists for the second.
        assertFalse(env.has("HolderProfileDate2"));
        assertEquals("Déclarative", value(env, "HolderDataCardStatus"));

        JSONObject contract = decode("F60A600405D05D426098A024019CB4260A000000000000000000000000", ContractFieldLayouts.contractLayoutExtended());
        assertEquals("Tout public mensuel", contract.getJSONObject("ContractTariff").getString("description")); // fares
        assertEquals("2de classe", value(contract, "ContractPassengerClass"));
        assertEquals("Bloqué", value(contract, "ContractStatus"));
        // Compound fields come back as a single string of name:value pairs, each ending in "; ".
        assertEquals("moyen de paiement:Espèces; prix:16.5; justificatif remis:Oui; ", value(contract, "ContractDataPay"));
        // Counter-like fields hold JSON text inside Value, which is why it is parsed a second
        // time.
        assertEquals(5, new JSONObject(value(contract, "ContractDataPeriodicity")).getInt("Sold"));

        CardIsoDep.Card card = CardIsoDep.Card.load("/personalised.card");
        // Record 1 of file 9 of the personalised image, decoded with the extended contract layout.
        JSONObject book = decode(card.record(9, 1), ContractFieldLayouts.contractLayoutExtended());
        assertEquals("date de vente:02/01/2025; equipement de vente:102; exploitant:5; ", value(book, "ContractDataSale"));
        assertEquals(10, new JSONObject(value(book, "ContractDataSold")).getInt("Sold"));
        JSONObject event = decode(card.record(8, 1), ContractFieldLayouts.eventLayout());
        assertEquals("09:15", value(event, "EventTimeStamp"));
        assertEquals("Type Transport:Tramway; Type Transaction:Entrée; ", value(event, "EventCode"));
        assertEquals("3", value(event, "EventContractPointer"));
    }

    @Test
    public void endOfValidityComesFromTheRelativeCounterThenTheCounterDateThenTheContract() throws Exception {
        JSONObject usedRelative = decode("2FFFC9", ContractFieldLayouts.counterLayoutRelative()); // 90 min used
        JSONObject unusedRelative = decode("000000", ContractFieldLayouts.counterLayoutRelative());
        JSONObject dated = decode("1D14E1", ContractFieldLayouts.counterLayoutWithDate()); // until 30/06/2025
        JSONObject contract = contract(0, "Tout public mensuel", "1", "01/03/2025", "31/03/2025");

        // With no counter the contract's own end date is used, at 23:59 local time.
        assertEquals(local(2025, Calendar.MARCH, 31, 23, 59), ContractUtils.getEvd(contract).getTime());
        contract.put("ADDED_Counter", dated);
        assertEquals(local(2025, Calendar.JUNE, 30, 23, 59), ContractUtils.getEvd(contract).getTime());
        contract.put("ADDED_Counter", usedRelative); // the day after the end, less the time used
        // 01/04/2025 00:00 minus 90 minutes gives 31/03/2025 22:30.
        assertEquals(local(2025, Calendar.MARCH, 31, 22, 30), ContractUtils.getEvd(contract).getTime());
        contract.put("ADDED_Counter", unusedRelative);
        // A relative counter that was never used gives no end date at all.
        assertNull(ContractUtils.getEvd(contract));
    }

    @Test
    public void contractKindsAndWhenAContractIsUsableBlockedOrSoonOver() throws Exception {
        // The preferences written below must start from their defaults.
        AppDriver.resetStatics();
        JSONObject noCounter = card(new JSONArray());
        assertEquals(ContractMacroType.SUBSCRIPTION, ContractUtils.getContractMacroType(contract(0, "Tout public mensuel", "1", day(-10), day(2)), noCounter));
        assertEquals(ContractMacroType.USED_PASS, ContractUtils.getContractMacroType(contract(0, "Pass 1 Jour", "1", null, day(0)), noCounter));
        // contract() gives this date the raw value 0 instead of 1; together with status 0 the pass
        // counts as unused.
        assertEquals(ContractMacroType.UNUSED_PASS, ContractUtils.getContractMacroType(contract(0, "Pass 1 Jour", "0", null, "01/01/1997"), noCounter));
        JSONObject book = contract(0, "Trajet unitaire x10", "1", null, null)
                .put("ContractDataSold", new JSONObject().put("Value", "{\"Sold\":10,\"Debit\":1,\"Proprietary\":true}"));
        // A single counter at zero: no trips left.
        JSONArray noTripLeft = new JSONArray().put(new JSONObject().put("CounterVal", field("0", "0")));
        assertEquals(ContractMacroType.OCCASIONAL_CONTRACT, ContractUtils.getContractMacroType(book, card(noTripLeft)));

        // last trip taken half an hour ago: still in use; three hours ago: spent
        assertTrue(ContractUtils.isContractUsable(book, card(noTripLeft, entry(30, 1))));
        assertFalse(ContractUtils.isContractBlocked(book, card(noTripLeft, entry(30, 1))));
        assertTrue(ContractUtils.isContractBlocked(book, card(noTripLeft, entry(180, 1))));
        assertFalse(ContractUtils.isContractUsable(book, card(noTripLeft, entry(180, 1))));
        // a status other than sold/validated blocks; a validity that starts tomorrow is not usable yet
        assertTrue(ContractUtils.isContractBlocked(contract(0, "Tout public mensuel", "13", day(-10), day(20)), noCounter));
        JSONObject later = contract(0, "Tout public mensuel", "1", day(1), day(30));
        assertTrue(ContractUtils.hasFutureStartDate(later));
        assertFalse(ContractUtils.isContractUsable(later, noCounter));
        assertFalse(ContractUtils.isContractBlocked(later, noCounter));

        // soon over: only with the alerts on and within the days the settings give
        JSONObject ending = contract(0, "Tout public mensuel", "1", day(-10), day(2));
        Preferences prefs = Preferences.getInstance(AppDriver.app());
        // Alert window of 3 days, but with alerts still off the contract is not soon over.
        prefs.putInt("444ef09770ba59333ab176f1a1972c2ce445c330", 3);
        assertFalse(ContractUtils.isContractSoonToBeOver(ending, noCounter));
        prefs.putBoolean("02ebab879cdfd3e2b8883d0fe64e5649319a50df", true);
        // With alerts on, 2 days left falls within the 3-day window.
        assertTrue(ContractUtils.isContractSoonToBeOver(ending, noCounter));
        prefs.putInt("444ef09770ba59333ab176f1a1972c2ce445c330", 1);
        // With the window cut to 1 day, 2 days left is too far off.
        assertFalse(ContractUtils.isContractSoonToBeOver(ending, noCounter));
    }

    @Test
    public void aProfileLabelIsCutOnlyWhenLongerThanTheLimit() {
        // Exactly 14 characters fit, so nothing is cut.
        assertEquals("Étudiant 18-25", FileUtils.truncate("Étudiant 18-25", 14));
        // Too long: the first 11 characters plus "..." make 14.
        assertEquals("Étudiant 18...", FileUtils.truncate("Étudiant 18-25 ans", 14));
    }

    private static JSONObject decode(String hex, ArrayList<BitElement> layout) {
        return ContractDecoder.decodeRecords(CardIsoDep.bytes(hex), layout);
    }

    private static String value(JSONObject decoded, String field) throws Exception {
        return decoded.getJSONObject(field).getString("Value");
    }

    private static JSONObject field(String value, String hex) throws Exception {
        // Decoded fields carry both the readable Value and the raw HexValue; the rules may read
        // either.
        return new JSONObject().put("Value", value).put("HexValue", hex);
    }

    /** A contract as the decoder gives it: tariff label, status code, validity dates. */
    private static JSONObject contract(int position, String label, String status, String start, String end) throws Exception {
        // The tariff's raw value is the same for every contract built here, so contracts differ
        // only by label, status and dates.
        JSONObject contract = new JSONObject().put("ContractPosForInfo", position)
                .put("ContractTariff", field("", "2001").put("description", label))
                .put("ContractStatus", field(ContractDecoder.decodeStatus(status), status));
        if (start != null) {
            // Start and end dates are optional; a missing one is left out of the JSON entirely.
            contract.put("ContractValidityStartDate", field(start, "1"));
        }
        if (end != null) {
            contract.put("ContractValidityEndDate", field(end, end.equals("01/01/1997") ? "0" : "1"));
        }
        return contract;
    }

    private static JSONObject card(JSONArray counters, JSONObject... events) throws Exception {
        // A card holds counters and events arrays; the events stay in the order given.
        return new JSONObject().put("counters", counters).put("events", new JSONArray(java.util.Arrays.asList(events)));
    }

    /** An entry made some minutes ago with the contract at this pointer. */
    private static JSONObject entry(int minutesAgo, int pointer) throws Exception {
        // The raw time is minutes since midnight in hex: 09:15 is 555 minutes, which is 22b. Near
        // midnight, subtracting the minutes can also move the date stamp back a day.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, -minutesAgo);
        return new JSONObject()
                .put("EventDateStamp", field(new SimpleDateFormat("dd/MM/yyyy").format(at.getTime()), "1"))
                .put("EventTimeStamp", field("", Integer.toHexString(at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE))))
                .put("EventCode", field("Type Transport:Bus urbain; Type Transaction:Entrée; ", "11"))
                .put("EventContractPointer", field(String.valueOf(pointer), String.valueOf(pointer)));
    }

    private static String day(int fromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, fromToday);
        // The same dd/MM/yyyy form the decoder gives dates in the assertions above.
        return new SimpleDateFormat("dd/MM/yyyy").format(day.getTime());
    }

    private static long local(int year, int month, int day, int hour, int minute) {
        Calendar at = Calendar.getInstance();
        // clear() drops the current seconds and milliseconds, so the result falls exactly on the
        // given minute in the default time zone.
        at.clear();
        at.set(year, month, day, hour, minute);
        return at.getTimeInMillis();
    }
}
