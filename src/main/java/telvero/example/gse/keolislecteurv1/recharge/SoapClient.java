/*
 * Turns each service operation into a SOAP request and checks that the answer has the expected
 * shape. request starts every body with the client credentials, sessionRequest adds the token and
 * the stored transactionId, and call sends the request through HttpTransportSE while timing it in
 * UsageTracker. callPrimitive and callObject then check the answer's type: a non-primitive answer
 * falls back to empty text, and a non-object answer throws. transactionId is the only mutable
 * state; initialize sets it and every session call reads it, so one instance serves one session at
 * a time.
 */
package telvero.example.gse.keolislecteurv1.recharge;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.transport.HttpTransportSE;

import telvero.example.gse.keolislecteurv1.UsageTracker;
import telvero.example.gse.keolislecteurv1.account2.AccountForm;
import telvero.example.gse.keolislecteurv1.account2.AccountManager;

/**
 * Client of the operator's SOAP service (accounts, bills and the reload session).
 *
 * Address: the system property "telvero.soap.url", read at each call; default
 * http://127.0.0.1:8088/service.asmx (this machine).
 *
 * Wire: SOAP 1.1 POST, namespace http://tempuri.org/, SOAPAction = namespace + operation. Each
 * request is an element named after the operation with one child element per parameter, always
 * starting with clientId and clientKey (the two constructor strings, sent as given). The answer
 * is read from the first child of the response element (&lt;OpResponse&gt;&lt;OpResult&gt;...):
 * text = a value, children = an object. A SOAP fault is thrown with its faultstring as message
 * ("tokenExpirationException" / "TokenInvalide" for a refused token).
 *
 * Operations (parameters after clientId, clientKey) -> answer:
 * CheckMaintenance() -> "true" | "false"
 * MessageMaintenance() -> text
 * Authenticate(email, password) -> token ("" = bad credentials)
 * CreateUser(name, firstName, email, phone, birthDate dd/MM/yyyy, password) -> token ("" / "-1" / "0" = failure)
 * LoadChargement(token) -> {Email, Prenom, Nom, DateDeNaissance dd/MM/yyyy, MotDePasse, Telephone}
 * UpdateUser(token, email, firstName, lastName, birthDate, password, phone, oldPassword) -> "true" = ok
 * ForgotPassword(email) -> "true" = sent
 * ListRecharges(token) -> {diffgram: {DocumentElement?: {row: {id_rechargement, num_carte_pass_pass,
 *     id_transaction_svd, titulaire_carte, libelle_titre, quantite_titre, montant_rechargement,
 *     prix_unitaire, montant_tva, date_rechargement, etat}...}}}
 * GetPdfJustificatif(token, idRechargement) -> {b: byte as decimal text, one element per byte, in order}
 * SendJustificatifEmail(token, idRechargement) -> "true" = sent
 * SendFailureEmail(token, numeroRechargement) -> anything
 * Initialize(token) -> transaction id
 * SelectMenu(token, transactionId, idMenu) -> screen
 * SendIsoResponses(token, transactionId, reponsesISO {Reponse: hex...}) -> screen
 * ConsultTitres(token, transactionId) -> {Titres: {Titre: {Id, Type, Libelle, Montant, Devise}...}}
 * SelectTitre(token, transactionId, idTitre) -> {CommandeISO?, ConfigurationQuantites: {ListeQuantite:
 *     {Quantite: {Id, Quantite}...}, QuantiteParDefaut, PrixParDefaut}}
 * ValidateSelection(token, transactionId, dateDebut dd/MM/yyyy or empty, idQuantite (0 = none)) -> {UrlPaiement, NumeroRechargement}
 * Reload(token, transactionId) -> screen
 * ConsultJustificatif(token, transactionId) -> {the receipt's fields}
 * A screen is described in RechargeFlow.
 */
public class SoapClient {

    public static final String NAMESPACE = "http://tempuri.org/";
    public static final String URL_PROPERTY = "telvero.soap.url";
    public static final String DEFAULT_URL = "http://127.0.0.1:8088/service.asmx";
    /**
     * Given to HttpTransportSE as its timeout: 20 seconds.
     */
    private static final int TIMEOUT_MS = 20000;

    /**
     * Public so RechargeFlow can clear it between sessions; null until initialize succeeds.
     */
    public String transactionId;

    /**
     * Added unchanged to every request by request().
     */
    private final String clientId;
    private final String clientKey;

    public SoapClient(String clientId, String clientKey) {
        this.clientId = clientId;
        this.clientKey = clientKey;
    }

    private SoapObject request(String operation) {
        // The element is named after the operation, and call derives SOAPAction from that name.
        SoapObject request = new SoapObject(NAMESPACE, operation);
        request.addProperty("clientId", clientId);
        request.addProperty("clientKey", clientKey);
        return request;
    }

    private Object call(SoapObject request) throws Exception {
        // Read on every call, so changing the system property redirects the next request without a
        // new client.
        String url = System.getProperty(URL_PROPERTY, DEFAULT_URL);
        // Started before the network call and recorded in finally, so failed and timed-out calls
        // are also logged under the operation name.
        UsageTracker.getInstance().startTimer("network");
        try {
            // Returns the parsed result element; a SOAP fault surfaces here as an exception.
            return new HttpTransportSE(url, TIMEOUT_MS).call(NAMESPACE + request.getName(), request);
        } finally {
            UsageTracker.getInstance().recordOccurrenceWithComment("network", request.getName());
        }
    }

    // an empty answer is read as an empty object: it is the empty text here
    private SoapPrimitive callPrimitive(SoapObject request) throws Exception {
        Object value = call(request);
        if (value instanceof SoapPrimitive) {
            return (SoapPrimitive) value;
        }
        // Example: an empty Authenticate answer becomes an empty primitive named
        // AuthenticateResult, so toString gives "" and callers see bad credentials instead of a
        // cast error.
        return new SoapPrimitive(NAMESPACE, request.getName() + "Result", "");
    }

    private SoapObject callObject(SoapObject request) throws Exception {
        Object value = call(request);
        if (value instanceof SoapObject) {
            return (SoapObject) value;
        }
        // A text answer where an object is expected fails at once, naming the operation and the
        // value received.
        throw new Exception("unexpected answer to " + request.getName() + ": " + value);
    }

    private static String formatDate(Date date) {
        // Locale.US keeps the digits ASCII; a null date is sent as empty text, which
        // ValidateSelection reads as no start date.
        return date == null ? "" : new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(date);
    }

    public SoapPrimitive checkMaintenance() throws Exception {
        // Returned as a primitive; RechargeFlow compares its text with "true".
        return callPrimitive(request("CheckMaintenance"));
    }

    public String messageMaintenance() throws Exception {
        return callPrimitive(request("MessageMaintenance")).toString();
    }

    /**
     * Returns the token text, which is empty for bad credentials or an empty answer.
     */
    public String authenticate(String email, String password) throws Exception {
        SoapObject request = request("Authenticate");
        request.addProperty("email", email);
        request.addProperty("password", password);
        return callPrimitive(request).toString();
    }

    /**
     * Fields go out as the form holds them; only birthDate is converted, to dd/MM/yyyy, or to
     * empty text when it is null.
     */
    public SoapPrimitive createUser(AccountForm form) throws Exception {
        SoapObject request = request("CreateUser");
        request.addProperty("name", form.name);
        request.addProperty("firstName", form.firstName);
        request.addProperty("email", form.email);
        request.addProperty("phone", form.phone);
        request.addProperty("birthDate", formatDate(form.birthDate));
        request.addProperty("password", form.password);
        return callPrimitive(request);
    }

    public SoapObject loadChargement(String token) throws Exception {
        SoapObject request = request("LoadChargement");
        request.addProperty("token", token);
        return callObject(request);
    }

    /**
     * Sends every profile field from AccountManager, including the new password, plus the old
     * password given by the caller.
     */
    public SoapPrimitive updateUser(AccountManager account, String oldPassword) throws Exception {
        SoapObject request = request("UpdateUser");
        request.addProperty("token", account.getToken());
        request.addProperty("email", account.getEmail());
        request.addProperty("firstName", account.getFirstName());
        request.addProperty("lastName", account.getLastName());
        request.addProperty("birthDate", account.getBirthDate());
        request.addProperty("password", account.getPassword());
        request.addProperty("phone", account.getPhone());
        request.addProperty("oldPassword", oldPassword);
        return callPrimitive(request);
    }

    /**
     * Takes only the email; no token is sent.
     */
    public SoapPrimitive forgotPassword(String email) throws Exception {
        SoapObject request = request("ForgotPassword");
        request.addProperty("email", email);
        return callPrimitive(request);
    }

    /**
     * Returns the raw dataset object; the rows sit under diffgram, and DocumentElement may be
     * absent.
     */
    public SoapObject listRecharges(String token) throws Exception {
        SoapObject request = request("ListRecharges");
        request.addProperty("token", token);
        return callObject(request);
    }

    /**
     * The answer holds one child per PDF byte, in order; they are not put back together here.
     */
    public SoapObject getPdfJustificatif(String token, int idRechargement) throws Exception {
        SoapObject request = request("GetPdfJustificatif");
        request.addProperty("token", token);
        request.addProperty("idRechargement", idRechargement);
        return callObject(request);
    }

    public SoapPrimitive sendJustificatifEmail(String token, int idRechargement) throws Exception {
        SoapObject request = request("SendJustificatifEmail");
        request.addProperty("token", token);
        request.addProperty("idRechargement", idRechargement);
        return callPrimitive(request);
    }

    /**
     * The answer is returned without being read.
     */
    public SoapPrimitive sendFailureEmail(String token, String numeroRechargement) throws Exception {
        SoapObject request = request("SendFailureEmail");
        request.addProperty("token", token);
        request.addProperty("numeroRechargement", numeroRechargement);
        return callPrimitive(request);
    }

    // reload session: each call after initialize carries transactionId

    private SoapObject sessionRequest(String operation, String token) {
        SoapObject request = request(operation);
        request.addProperty("token", token);
        // Null before initialize or after resetSession, and added as it stands.
        request.addProperty("transactionId", transactionId);
        return request;
    }

    public String initialize(String token) throws Exception {
        SoapObject request = request("Initialize");
        request.addProperty("token", token);
        // Stored before returning, so every later session call reuses this id.
        transactionId = callPrimitive(request).toString();
        return transactionId;
    }

    public SoapObject selectMenu(String token, int idMenu) throws Exception {
        SoapObject request = sessionRequest("SelectMenu", token);
        request.addProperty("idMenu", idMenu);
        return callObject(request);
    }

    public SoapObject sendIsoResponses(String token, SoapObject reponsesISO) throws Exception {
        SoapObject request = sessionRequest("SendIsoResponses", token);
        // The answers object is nested as a single property, keeping its Reponse children in
        // order.
        request.addProperty("reponsesISO", reponsesISO);
        return callObject(request);
    }

    public SoapObject consultTitres(String token) throws Exception {
        return callObject(sessionRequest("ConsultTitres", token));
    }

    public SoapObject selectTitre(String token, int idTitre) throws Exception {
        SoapObject request = sessionRequest("SelectTitre", token);
        // The answer can carry card commands as well as the quantity options.
        request.addProperty("idTitre", idTitre);
        return callObject(request);
    }

    public SoapObject validateSelection(String token, Date dateDebut, Integer idQuantite) throws Exception {
        SoapObject request = sessionRequest("ValidateSelection", token);
        request.addProperty("dateDebut", formatDate(dateDebut));
        // A null idQuantite is sent as 0, meaning no quantity.
        request.addProperty("idQuantite", idQuantite == null ? 0 : idQuantite);
        return callObject(request);
    }

    public SoapObject reload(String token) throws Exception {
        // Returns a screen, which may hold more card commands for RechargeFlow to relay.
        return callObject(sessionRequest("Reload", token));
    }

    public SoapObject consultJustificatif(String token) throws Exception {
        // Reads the receipt of the transaction identified by the stored transactionId.
        return callObject(sessionRequest("ConsultJustificatif", token));
    }
}
