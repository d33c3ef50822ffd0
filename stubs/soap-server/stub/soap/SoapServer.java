/*
 * A plain stand-in for the operator's SOAP service (accounts and sign-in, the reload back office
 * that drives the card through ISO commands, the payment page, the bills), for the tests and the
 * start command. NOT the real service: no security, no real payment, everything in memory; each
 * answer comes from what the app sent and this state.
 *
 * Wire as recharge.SoapClient describes it (SOAP 1.1 POST, namespace http://tempuri.org/, answer in
 * <OpResponse><OpResult>, a refused token as a soap:Fault whose faultstring holds "TokenInvalide" or
 * "tokenExpirationException"), on 127.0.0.1. Point the app at getUrl() with the system property
 * "telvero.soap.url".
 *
 * Reload session: Initialize gives a transaction id; SelectMenu selects the card application
 * (SELECT commands the app relays); ConsultTitres lists OFFERS; SelectTitre their quantities;
 * ValidateSelection a reload number and the payment page on this server, which sends the browser to
 * the operator's failure return page (paiement-rate.aspx) unless the test called markPaid(number),
 * then to paiement-effectue.aspx. Reload (paid only) selects the application, reads the card
 * (CardWriter.READS) and writes the product (CardWriter); once the card accepted every write, the
 * screen is ConsultationJustificatifRechargement and the reload is a bill of the account.
 */
package stub.soap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

public class SoapServer {

    public static final String NS = "http://tempuri.org/";
    /** The operator's return pages, as PaymentStep3Fragment's WebViewClient watches them. */
    public static final String RETURN_PAGES = "http://transit.example/paiement/";
    static final int TRIPS = 0, PASS = 1, SUBSCRIPTION = 2;

    /** One offer: what ConsultTitres lists and Reload writes. Quantities: books of 10 trips, passes, months. */
    record Offer(int id, String type, String libelle, double price, int tariff, int kind, int... quantities) {
        String label() {
            return (type + " " + libelle).trim();
        }
    }

    /** The catalogue, matching assets/fares2.json's products 0x2001, 0x1001, 0x3001; price shown = quantity x Montant. */
    static final List<Offer> OFFERS = List.of(
            new Offer(1, "Trajet", "unitaire x10", 14.50, 0x2001, TRIPS, 1, 2, 3, 4, 5),
            new Offer(2, "Pass", "1 Jour", 4.00, 0x1001, PASS, 1),
            new Offer(3, "", "Tout public permanent", 38.00, 0x3001, SUBSCRIPTION, 1, 3, 12));

    /** A validated selection; once loaded on a card, a bill. */
    static final class Reload {
        String numero, transactionId, serial = "";
        Offer offer;
        int quantity, id;
        LocalDate start;
        LocalDateTime date;
        Map<String, String> account;
        boolean paid, loaded;
    }

    /** A transaction: the offer chosen, the reload validated, what the last screen's (sent) commands were for (stage). */
    private static final class Session {
        String id, serial = "", stage;
        int sent;
        Offer offer;
        Reload reload;
    }

    private static final class Fault extends RuntimeException { // answered as a soap:Fault, the message its faultstring
        Fault(String message) { super(message); }
    }

    /** SELECT of the Calypso application, then of the other AID the app knows. */
    private static final String[] SELECT = {"00A4040008315449432E494341", "00A4040007A0000004040125"};
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /** Set by a test: CheckMaintenance answers "true"; MessageMaintenance gives the text. */
    public volatile boolean maintenance;
    public volatile String maintenanceMessage = "Service en maintenance, merci de réessayer plus tard.";
    /** The reload numbers SendFailureEmail received, in order. */
    public final List<String> failureEmails = Collections.synchronizedList(new ArrayList<>());
    /** The e-mails the service would have sent ("address: subject"), in order. */
    public final List<String> sentEmails = Collections.synchronizedList(new ArrayList<>());

    /** An account's fields (LoadChargement's names) and UpdateUser's parameters. */
    private static final String[][] FIELDS = {{"Email", "email"}, {"Prenom", "firstName"}, {"Nom", "lastName"},
            {"DateDeNaissance", "birthDate"}, {"MotDePasse", "password"}, {"Telephone", "phone"}};
    private final List<Map<String, String>> accounts = new ArrayList<>();
    private final Map<String, Map<String, String>> tokens = new HashMap<>();
    private final Set<String> expired = new HashSet<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Reload> reloads = new HashMap<>();
    private final List<Reload> bills = new ArrayList<>();
    private int sequence;
    private final int port;
    private HttpServer server;
    private ExecutorService executor;

    /** On a free port (0) or the given one. */
    public SoapServer(int port) {
        this.port = port;
    }

    public SoapServer() {
        this(0);
    }

    public SoapServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "soap-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The service's address, for System.setProperty("telvero.soap.url", ...). */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/service.asmx";
    }

    /** Runs the stand-in alone: java stub.soap.SoapServer [port] (default 8088, SoapClient's default). */
    public static void main(String[] args) throws IOException {
        System.out.println(new SoapServer(args.length > 0 ? Integer.parseInt(args[0]) : 8088).start().getUrl());
    }

    // ---- what tests call ----

    /** Stores an account as CreateUser does; returns a valid token, or "-1" when the e-mail is taken. */
    public synchronized String addAccount(String email, String password, String firstName, String lastName, String birthDate, String phone) {
        if (email.isEmpty() || password.isEmpty() || find(email) != null) {
            return "-1";
        }
        Map<String, String> account = new LinkedHashMap<>();
        String[] values = {email, firstName, lastName, birthDate, password, phone};
        for (int i = 0; i < FIELDS.length; i++) {
            account.put(FIELDS[i][0], values[i]);
        }
        accounts.add(account);
        return newToken(account);
    }

    /** A copy of an account's stored fields (LoadChargement's names), or null. */
    public synchronized Map<String, String> account(String email) {
        Map<String, String> account = find(email);
        return account == null ? null : new LinkedHashMap<>(account);
    }

    /** Every token given so far is refused from now on with "tokenExpirationException". */
    public synchronized void expireTokens() {
        expired.addAll(tokens.keySet());
    }

    public synchronized void expire(String token) {
        expired.add(token);
    }

    /** The billing stand-in answers unpaid unless a test marks the reload paid here. */
    public synchronized void markPaid(String numeroRechargement) {
        if (!reloads.containsKey(numeroRechargement)) {
            throw new IllegalArgumentException("no reload " + numeroRechargement);
        }
        reloads.get(numeroRechargement).paid = true;
    }

    /** Records a loaded reload of OFFERS' offerId as a bill of the account, without a card; returns its id. */
    public synchronized int addBill(String email, int offerId, int quantity, String cardNumber) {
        Reload reload = new Reload();
        reload.account = find(email);
        reload.offer = OFFERS.stream().filter(offer -> offer.id() == offerId).findFirst().orElseThrow();
        reload.numero = String.valueOf(100000 + ++sequence);
        reload.transactionId = "T" + sequence;
        reload.quantity = quantity;
        reload.serial = cardNumber;
        reload.paid = true;
        reloads.put(reload.numero, reload);
        loaded(reload);
        return reload.id;
    }

    /** The bills of an account, as ListRecharges' rows. */
    public synchronized List<Map<String, String>> bills(String email) {
        List<Map<String, String>> rows = new ArrayList<>();
        bills.stream().filter(bill -> bill.account == find(email)).forEach(bill -> rows.add(fields(bill)));
        return rows;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                try {
                    send(exchange, 200, "text/xml", SoapEnvelope.write(answer(parse(exchange.getRequestBody())), null));
                } catch (Fault fault) {
                    send(exchange, 500, "text/xml", SoapEnvelope.write(null, fault.getMessage()));
                }
            } else {
                paymentPage(exchange);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** GET /paiement/paiement.aspx?NumeroRechargement=n: a redirect (and refresh) to the operator's return page. */
    private synchronized void paymentPage(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        Reload reload = reloads.get(query.replaceFirst("^(.*&)?NumeroRechargement=([^&]*).*$", "$2"));
        if (reload == null || !exchange.getRequestURI().getPath().equals("/paiement/paiement.aspx")) {
            send(exchange, 404, "text/html", "<html><body>Page inconnue</body></html>");
            return;
        }
        // The paid flag is set only by markPaid, so this page asks for no card details and charges
        // nothing before choosing the return page, unlike the operator's payment page, which takes
        // the payment first.
        String back = RETURN_PAGES + (reload.paid ? "paiement-effectue.aspx" : "paiement-rate.aspx") + "?NumeroRechargement=" + reload.numero;
        exchange.getResponseHeaders().set("Location", back);
        send(exchange, 302, "text/html", "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + back + "\"></head><body><p>Rechargement "
                + reload.numero + " : " + reload.offer.label() + ", " + money(reload.offer.price() * reload.quantity) + " EUR, paiement "
                + (reload.paid ? "accepté" : "refusé") + ".</p><a href=\"" + back + "\">Retour</a></body></html>");
    }

    /** The operation: "" = its name, then each parameter's text, or the list of its children's texts (reponsesISO). */
    private static Map<String, Object> parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        Node body = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(SoapEnvelope.ENV, "Body").item(0);
        Element operation = element(body.getFirstChild());
        Map<String, Object> request = new HashMap<>();
        request.put("", operation.getLocalName());
        for (Element parameter = element(operation.getFirstChild()); parameter != null; parameter = element(parameter.getNextSibling())) {
            List<String> list = new ArrayList<>();
            for (Element child = element(parameter.getFirstChild()); child != null; child = element(child.getNextSibling())) {
                list.add(child.getTextContent().trim());
            }
            request.put(parameter.getLocalName(), list.isEmpty() ? parameter.getTextContent() : list);
        }
        return request;
    }

    private static Element element(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    // ---- operations ----

    private synchronized SoapObject answer(Map<String, Object> request) {
        String operation = (String) request.get("");
        return new SoapObject(NS, operation + "Response").addProperty(operation + "Result", operation(operation, request));
    }

    private Object operation(String operation, Map<String, Object> request) {
        Map<String, String> account;
        Reload bill;
        switch (operation) {
            case "CheckMaintenance":
                return String.valueOf(maintenance);
            case "MessageMaintenance":
                return maintenanceMessage;
            case "Authenticate":
                account = find(text(request, "email"));
                return account != null && account.get("MotDePasse").equals(text(request, "password")) ? newToken(account) : "";
            case "CreateUser":
                return addAccount(text(request, "email").trim(), text(request, "password"), text(request, "firstName"),
                        text(request, "name"), text(request, "birthDate"), text(request, "phone"));
            case "LoadChargement":
                return object("Chargement", account(request, true));
            case "UpdateUser":
                account = account(request, true);
                Map<String, String> other = find(text(request, "email"));
                if (!account.get("MotDePasse").equals(text(request, "oldPassword")) || (other != null && other != account)) {
                    return "false";
                }
                for (String[] name : FIELDS) {
                    if (!text(request, name[1]).isEmpty()) { // an empty field keeps the stored value
                        account.put(name[0], text(request, name[1]));
                    }
                }
                return "true";
            case "ForgotPassword":
                account = find(text(request, "email"));
                // No mail is sent here: a line is only appended to sentEmails, whereas the
                // operator's service e-mails the account holder. Any known address gives "true".
                return account != null && sentEmails.add(account.get("Email") + ": mot de passe") ? "true" : "false";
            case "ListRecharges":
                account = account(request, true);
                SoapObject rows = new SoapObject(NS, "DocumentElement");
                for (Reload each : bills) {
                    if (each.account == account) {
                        rows.addProperty("Rechargement", object("Rechargement", fields(each)));
                    }
                }
                SoapObject diffgram = new SoapObject(NS, "diffgram"); // no DocumentElement for no bill
                return new SoapObject(NS, "DataSet").addProperty("diffgram", rows.getPropertyCount() == 0 ? diffgram : diffgram.addProperty("DocumentElement", rows));
            case "GetPdfJustificatif":
                bill = bill(account(request, true), text(request, "idRechargement"));
                if (bill == null) {
                    throw new Fault("JustificatifInconnu: " + text(request, "idRechargement"));
                }
                SoapObject bytes = new SoapObject(NS, "base64Binary");
                for (byte b : pdf(fields(bill))) {
                    bytes.addProperty("b", String.valueOf(b & 0xFF));
                }
                return bytes;
            case "SendJustificatifEmail":
                account = account(request, true);
                bill = bill(account, text(request, "idRechargement"));
                // As with ForgotPassword, the bill's e-mail is only recorded in sentEmails and
                // never sent, unlike the operator's service.
                return bill != null && sentEmails.add(account.get("Email") + ": justificatif " + bill.id) ? "true" : "false";
            case "SendFailureEmail":
                // The number is only recorded, with no token or reload check, and the answer is
                // always "true", whereas the operator's service sends a failure e-mail.
                failureEmails.add(text(request, "numeroRechargement"));
                return "true";
            case "Initialize":
                account(request, false);
                Session session = new Session();
                session.id = UUID.randomUUID().toString();
                sessions.put(session.id, session);
                return session.id;
            case "SelectMenu": case "SendIsoResponses": case "ConsultTitres": case "SelectTitre":
            case "ValidateSelection": case "Reload": case "ConsultJustificatif":
                return sessionOperation(operation, request);
            default:
                throw new Fault("OperationInconnue: " + operation);
        }
    }

    /** The reload session's operations: anonymous (empty token) allowed up to SelectTitre. */
    private Object sessionOperation(String operation, Map<String, Object> request) {
        Map<String, String> account = account(request, operation.matches("ValidateSelection|Reload|ConsultJustificatif"));
        Session session = sessions.get(text(request, "transactionId"));
        if (session == null) {
            throw new Fault("TransactionInconnue: " + text(request, "transactionId"));
        }
        Reload reload = session.reload;
        switch (operation) {
            case "SelectMenu":
                return !text(request, "idMenu").equals("1") ? error(session, "Menu indisponible : " + text(request, "idMenu"))
                        : screen(session, "SelectionApplication", null, "select:0:menu", List.of(SELECT[0]));
            case "SendIsoResponses":
                Object answers = request.get("reponsesISO");
                return iso(session, answers instanceof List ? ((List<?>) answers).stream().map(String::valueOf).toList() : List.of());
            case "ConsultTitres":
                SoapObject titles = new SoapObject(NS, "Titres");
                for (Offer offer : OFFERS) {
                    titles.addProperty("Titre", new SoapObject(NS, "Titre").addProperty("Id", String.valueOf(offer.id())).addProperty("Type", offer.type())
                            .addProperty("Libelle", offer.libelle()).addProperty("Montant", money(offer.price())).addProperty("Devise", "EUR"));
                }
                return new SoapObject(NS, "ListeTitres").addProperty("Titres", titles);
            case "SelectTitre":
                int id = integer(request, "idTitre");
                Offer offer = session.offer = OFFERS.stream().filter(each -> each.id() == id).findFirst()
                        .orElseThrow(() -> new Fault("TitreInconnu: " + id));
                SoapObject list = new SoapObject(NS, "ListeQuantite");
                for (int quantity : offer.quantities()) {
                    list.addProperty("Quantite", new SoapObject(NS, "Quantite").addProperty("Id", String.valueOf(offer.id() * 100 + quantity))
                            .addProperty("Quantite", String.valueOf(quantity)));
                }
                return new SoapObject(NS, "Selection").addProperty("ConfigurationQuantites", new SoapObject(NS, "ConfigurationQuantites")
                        .addProperty("ListeQuantite", list).addProperty("QuantiteParDefaut", String.valueOf(offer.quantities()[0]))
                        .addProperty("PrixParDefaut", money(offer.price() * offer.quantities()[0])));
            case "ValidateSelection":
                if (session.offer == null) {
                    throw new Fault("AucunTitreSelectionne");
                }
                reload = new Reload();
                reload.offer = session.offer;
                int quantityId = integer(request, "idQuantite"); // 0 = the default quantity
                for (int quantity : reload.offer.quantities()) {
                    reload.quantity = quantityId == 0 || quantityId == reload.offer.id() * 100 + quantity ? quantity : reload.quantity;
                    quantityId = reload.quantity > 0 ? -1 : quantityId;
                }
                if (reload.quantity == 0) {
                    throw new Fault("QuantiteInconnue: " + quantityId);
                }
                try {
                    reload.start = text(request, "dateDebut").isEmpty() ? null : LocalDate.parse(text(request, "dateDebut"), DAY);
                } catch (RuntimeException e) {
                    throw new Fault("DateInvalide: " + text(request, "dateDebut"));
                }
                reload.account = account;
                reload.transactionId = session.id;
                reload.numero = String.valueOf(100000 + ++sequence);
                reloads.put(reload.numero, reload);
                session.reload = reload;
                return new SoapObject(NS, "Paiement").addProperty("UrlPaiement", getUrl().replace("/service.asmx",
                        "/paiement/paiement.aspx?NumeroRechargement=" + reload.numero)).addProperty("NumeroRechargement", reload.numero);
            case "Reload":
                return reload == null || reload.account != account ? error(session, "Aucune sélection validée pour ce rechargement.")
                        : !reload.paid ? error(session, "Paiement non reçu pour le rechargement " + reload.numero + ".")
                        : reload.loaded ? error(session, "Le rechargement " + reload.numero + " est déjà chargé.")
                        : screen(session, "SelectionApplication", null, "select:0:load", List.of(SELECT[0]));
            default: // ConsultJustificatif
                if (reload == null || !reload.loaded || reload.account != account) {
                    throw new Fault("JustificatifIndisponible");
                }
                return object("Justificatif", fields(reload));
        }
    }

    /** The card's answers to the last screen's commands -> the next screen. */
    private SoapObject iso(Session session, List<String> answers) {
        if (session.stage == null || answers.size() != session.sent) {
            return error(session, "Réponses de la carte inattendues.");
        }
        String[] stage = session.stage.split(":");
        if (stage[0].equals("select")) {
            int next = Integer.parseInt(stage[1]) + 1;
            if (!CardWriter.ok(answers.get(0))) {
                return next < SELECT.length ? screen(session, "SelectionApplication", null, "select:" + next + ":" + stage[2], List.of(SELECT[next]))
                        : error(session, "Carte non reconnue.");
            }
            int at = answers.get(0).toUpperCase().indexOf("C708", 4); // the serial number in the FCI
            session.serial = at < 0 ? "" : Long.toUnsignedString(Long.parseUnsignedLong(answers.get(0).substring(at + 4, at + 20), 16));
            return stage[2].equals("menu") ? screen(session, "Accueil", null, null, null)
                    : screen(session, "LectureCarte", null, "read", CardWriter.READS);
        }
        if (stage[0].equals("read")) {
            try {
                return screen(session, "EcritureCarte", null, "write", CardWriter.commands(session.reload, answers));
            } catch (IllegalStateException e) {
                return error(session, e.getMessage());
            }
        }
        for (String answer : answers) {
            if (!CardWriter.ok(answer)) {
                return error(session, "Écriture refusée par la carte (" + (answer.length() < 4 ? "sans réponse" : answer.substring(answer.length() - 4)) + ").");
            }
        }
        session.reload.serial = session.serial;
        loaded(session.reload);
        return screen(session, "ConsultationJustificatifRechargement", "Rechargement " + session.reload.numero + " effectué.", null, null);
    }

    private SoapObject screen(Session session, String name, String message, String stage, List<String> commands) {
        SoapObject screen = new SoapObject(NS, "Ecran").addProperty("Ecran", name);
        if (message != null) {
            screen.addProperty("Message", message);
        }
        session.stage = stage;
        session.sent = commands == null ? 0 : commands.size();
        if (commands != null) {
            SoapObject iso = new SoapObject(NS, "CommandeISO");
            commands.forEach(command -> iso.addProperty("Commande", command));
            screen.addProperty("CommandeISO", iso);
        }
        return screen;
    }

    private SoapObject error(Session session, String message) {
        return screen(session, "AffichageMessageErreur", message, null, null);
    }

    // ---- state helpers ----

    private Map<String, String> find(String email) {
        return accounts.stream().filter(account -> account.get("Email").equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    private String newToken(Map<String, String> account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        return token;
    }

    /** The account of the request's token; an empty token gives null unless one is required. */
    private Map<String, String> account(Map<String, Object> request, boolean required) {
        String token = text(request, "token");
        if (token.isEmpty() && !required) {
            return null;
        } else if (expired.contains(token)) {
            throw new Fault("tokenExpirationException: le jeton a expiré, reconnectez-vous.");
        } else if (!tokens.containsKey(token)) {
            throw new Fault("TokenInvalide: jeton inconnu.");
        }
        return tokens.get(token);
    }

    private Reload bill(Map<String, String> account, String id) {
        return bills.stream().filter(bill -> bill.account == account && String.valueOf(bill.id).equals(id.trim())).findFirst().orElse(null);
    }

    private void loaded(Reload reload) {
        reload.loaded = true;
        reload.id = bills.size() + 1;
        reload.date = LocalDateTime.now();
        bills.add(reload);
    }

    /** A bill's columns, as ListRecharges' rows (none empty: an empty element reads as anyType{}). */
    private static Map<String, String> fields(Reload bill) {
        Map<String, String> fields = new LinkedHashMap<>();
        double amount = bill.offer.price() * bill.quantity;
        String holder = (bill.account.get("Prenom") + " " + bill.account.get("Nom")).trim();
        fields.put("id_rechargement", String.valueOf(bill.id));
        fields.put("num_carte_pass_pass", bill.serial.isEmpty() ? "inconnu" : bill.serial);
        fields.put("id_transaction_svd", bill.transactionId);
        fields.put("titulaire_carte", holder.isEmpty() ? bill.account.get("Email") : holder);
        fields.put("libelle_titre", bill.offer.label());
        fields.put("quantite_titre", String.valueOf(bill.quantity));
        fields.put("montant_rechargement", money(amount));
        fields.put("prix_unitaire", money(bill.offer.price()));
        fields.put("montant_tva", money(amount / 11)); // 10 % included
        fields.put("date_rechargement", bill.date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));
        fields.put("etat", "Chargé");
        fields.put("numero_rechargement", bill.numero);
        return fields;
    }

    private static SoapObject object(String name, Map<String, String> fields) {
        SoapObject object = new SoapObject(NS, name);
        fields.forEach(object::addProperty);
        return object;
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String text(Map<String, Object> request, String name) {
        return request.get(name) instanceof String ? (String) request.get(name) : "";
    }

    private static int integer(Map<String, Object> request, String name) {
        try {
            return Integer.parseInt(text(request, name).trim());
        } catch (NumberFormatException e) {
            throw new Fault("ParametreInvalide: " + name);
        }
    }

    /** A one-page PDF 1.4 listing the bill's fields in Helvetica, with its cross-reference table. */
    static byte[] pdf(Map<String, String> fields) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 790 Td 18 TL (Justificatif de rechargement) Tj");
        fields.forEach((name, value) -> text.append(" T* (")
                .append((name + " : " + value).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj"));
        String content = text.append(" ET").toString();
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        out.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            out.writeBytes(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        int start = out.size();
        out.writeBytes((xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }
}
