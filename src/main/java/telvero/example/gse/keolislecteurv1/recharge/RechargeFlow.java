/*
 * Drives one reload session for a card. It wraps SoapClient, supplies the current account token to
 * every call, and relays the card commands found in server screens through the card's transceive.
 * Session calls need initialize first, because it sets the transaction id that SoapClient sends
 * with them; resetSession clears that id and the stored screen for a new session. lastScreen keeps
 * the final screen of processCommandIso, so the error and info getters can read its message.
 */
package telvero.example.gse.keolislecteurv1.recharge;

import java.util.Date;

import org.ksoap2.serialization.SoapObject;

import telvero.example.gse.keolislecteurv1.EnvSecrets;
import telvero.example.gse.keolislecteurv1.account2.AccountManager;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.AbstractCard.CardCallback;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.CalypsoCard;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.storage.HexUtils;

/**
 * The reload session with the operator's service, for one card (see SoapClient for the wire).
 *
 * The server drives the card through screens. A screen (answer of SelectMenu, SendIsoResponses,
 * Reload) is an object:
 *   Ecran          the screen name: AffichageMessageErreur, AffichageMessageInfo,
 *                  ConsultationJustificatifRechargement, or any other
 *   CommandeISO    optional: {Commande: APDU in hex, ...}, to send to the card in order
 *   Message        optional: the text of an error or info screen
 *   OptionsAnnuler optional: "true" = the info screen is blocking
 * While a screen holds commands, the card's answers (hex, status word included) go back in
 * SendIsoResponses as reponsesISO {Reponse: hex, ...}, one per command in the same order, and
 * the server answers the next screen. Every call carries the account's token (may be empty) and,
 * after Initialize, the transaction id Initialize returned.
 */
public class RechargeFlow {

    /**
     * Static, so the last id outlives the flow object; written only by initialize.
     */
    public static String lastTransactionId;
    /**
     * Static; overwritten by every validateSelection answer.
     */
    public static String numeroRechargement;

    public CalypsoCard transport;
    public SoapClient soapClient;

    private SoapObject lastScreen;

    public RechargeFlow(CalypsoCard card) {
        transport = card;
        // The client id and key come from EnvSecrets and are sent with every request.
        soapClient = new SoapClient(EnvSecrets.getDebugKey("prod"), EnvSecrets.getPrimaryKey("prod"));
    }

    /**
     * Read at each call, so a new token in AccountManager takes effect on the next request.
     */
    private static String token() {
        return AccountManager.getInstance().getToken();
    }

    public void resetSession() {
        soapClient.transactionId = null;
        lastScreen = null;
    }

    public String maintenanceStatus() throws Exception {
        // Any answer other than the exact text "true" counts as no maintenance.
        if (soapClient.checkMaintenance().toString().equals("true")) {
            return soapClient.messageMaintenance();
        }
        // Fixed marker returned when the service is not in maintenance.
        return "yarien";
    }

    public void initialize() throws Exception {
        lastTransactionId = soapClient.initialize(token());
    }

    public SoapObject selectMenu(int idMenu) throws Exception {
        return soapClient.selectMenu(token(), idMenu);
    }

    /**
     * Relays the screens' card commands until a screen needs no card, and returns its name.
     * Reports step 1 while exchanging with the card, step 2 once the card accepted a write.
     */
    public String processCommandIso(SoapObject screen, CardCallback callback, String origin) throws Exception {
        // Sticky: once any write succeeds in any round, all later progress reports give step 2.
        boolean written = false;
        // Starts at 0.3 and gains 0.1 per screen of commands, capped at 0.85: 0.4, 0.5 up to 0.8,
        // then 0.85 from the sixth screen on.
        double progress = 0.3;
        // Stops at a screen with no CommandeISO, a non-object one or an empty one; that screen's
        // name is returned.
        while (screen.hasProperty("CommandeISO") && screen.getProperty("CommandeISO") instanceof SoapObject
                && ((SoapObject) screen.getProperty("CommandeISO")).getPropertyCount() > 0) {
            SoapObject commands = (SoapObject) screen.getProperty("CommandeISO");
            SoapObject answers = new SoapObject(SoapClient.NAMESPACE, "reponsesISO");
            for (int i = 0; i < commands.getPropertyCount(); i++) {
                // Commands are read by position, so the answers keep the server's order.
                byte[] command = HexUtils.hexToBytesPadded(commands.getPropertyAsString(i).trim());
                byte[] answer = transport.transceive(command);
                // A null answer still adds an empty Reponse, so there is always one answer per
                // command.
                answers.addProperty("Reponse", answer == null ? "" : HexUtils.bytesToHexString(answer));
                // Example: a command whose second byte is 0xDC with an answer ending in 90 00
                // marks the card as written.
                if (isWrite(command) && isSuccess(answer)) {
                    written = true;
                }
            }
            progress = Math.min(0.85, progress + 0.1);
            if (callback != null) {
                callback.onProgress(progress, written ? 2 : 1);
            }
            // The next screen may carry more commands, which the loop relays in turn.
            screen = soapClient.sendIsoResponses(token(), answers);
        }
        // Stored whatever its name, so getErrorMessage and getInfoMessage read this final screen.
        lastScreen = screen;
        return screen.hasProperty("Ecran") ? screen.getPropertyAsString("Ecran") : "";
    }

    // writes, increase/decrease and the close of a secure session
    private static boolean isWrite(byte[] command) {
        if (command.length < 2) {
            return false;
        }
        // Index 1 is the instruction byte of an ISO 7816 command, which follows the class byte.
        int ins = command[1] & 0xFF;
        return ins == 0xD2 || ins == 0xDC || ins == 0xE2 || ins == 0x30 || ins == 0x32 || ins == 0x8E;
    }

    private static boolean isSuccess(byte[] answer) {
        // Success means the last two bytes are the status word 90 00; anything shorter fails.
        return answer != null && answer.length >= 2
                && answer[answer.length - 2] == (byte) 0x90 && answer[answer.length - 1] == 0x00;
    }

    private SoapObject screenOrEmpty() {
        // An empty placeholder lets callers query properties without a null check before any
        // screen exists.
        return lastScreen != null ? lastScreen : new SoapObject(SoapClient.NAMESPACE, "anyType");
    }

    public SoapObject getErrorMessage() {
        // Both getters return the same stored screen; its Message property carries the text for
        // either kind of screen.
        return screenOrEmpty();
    }

    public SoapObject getInfoMessage() {
        return screenOrEmpty();
    }

    public SoapObject consultTitres() throws Exception {
        return soapClient.consultTitres(token());
    }

    public SoapObject selectTitre(int idTitre) throws Exception {
        return soapClient.selectTitre(token(), idTitre);
    }

    public SoapObject validateSelection(Date startDate, Integer amountId) throws Exception {
        SoapObject selection = soapClient.validateSelection(token(), startDate, amountId);
        numeroRechargement = selection.getPropertyAsString("NumeroRechargement");
        return selection;
    }

    public SoapObject reload() throws Exception {
        return soapClient.reload(token());
    }

    public SoapObject consultJustificatif() throws Exception {
        return soapClient.consultJustificatif(token());
    }
}
