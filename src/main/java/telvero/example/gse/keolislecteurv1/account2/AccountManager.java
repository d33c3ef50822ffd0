/*
 * Keeps the signed-in account in one shared instance and runs each server call as a SoapTask or
 * AsyncTask whose callback reports to the caller. login chains authenticate into loadAccount,
 * which fills the in-memory profile fields and copies them and the token into Preferences. The
 * constructor and restoreSession read those keys back, so a stored token carries the session over
 * to a new instance. logout and clearSavedAccount empty both copies. Several calls read the token
 * field when they run, so login, createAccount or restoreSession must have set it first.
 */
package telvero.example.gse.keolislecteurv1.account2;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import base.common.android.app.utils.ErrorLogger;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;

import java.io.File;
import java.io.FileOutputStream;

import telvero.example.gse.keolislecteurv1.EnvSecrets;
import telvero.example.gse.keolislecteurv1.recharge.SoapClient;
import telvero.example.gse.keolislecteurv1.recharge.SoapTask;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.FileUtils;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.w.ProfilePicStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * request a login, with the goal to obtain a credential (Token),
 * to be used to load the account, or evoke any other SoapClient method
 * that uses the previously obtained credential (Token).
 */
public class AccountManager {
    /**
     * In-memory session token, where "" means none is set. loadAccount persists this field and the
     * email tasks send it.
     */
    private String token = "";
    private String email = "";
    private String firstName = "";
    private String lastName = "";
    private String birthDate = "";
    private String password = "";
    private String phone = "";
    /**
     * Stays null until loadPurchaseHistory builds a list, and then holds the last list it built.
     */
    private JSONArray history = null;
    /**
     * Timeout passed to every SoapTask created here. downloadPdf uses a plain AsyncTask and does
     * not use it.
     */
    public Long timeoutMs = 25000L;
    /**
     * Set to the loaded email by loadAccount, and not changed elsewhere in this class.
     */
    public String username;

    private static AccountManager instance;


    /**
     * Runs the login request in the background and hands a SoapObject to callback. The object has
     * "loginError" during maintenance and otherwise "Token". It is null when any step throws.
     */
    private void requestLogin(String username, String password, SoapTask.Callback<SoapObject> callback) {

        SoapTask<String, Integer, SoapObject> loginTask = new SoapTask<String, Integer, SoapObject>(callback, timeoutMs) {
            @Override
            public SoapObject runRequest(String... params) {
                SoapObject result = new SoapObject();
                String username = params[0];
                String password = params[1];

                try {
                    SoapClient soapClient = getSoapClient();

                    // The maintenance flag is compared as text, so only the exact string "true"
                    // stops the login.
                    String maintenance = soapClient.checkMaintenance().toString();
                    if (maintenance.equals("true")) {
                        result.addProperty("loginError", soapClient.messageMaintenance());
                        return result;
                    }

                    // The authenticate result is stored as is. Checking it for emptiness is left
                    // to login.
                    result.addProperty("Token", soapClient.authenticate(username, password));
                    return result;
                } catch (Exception e) {
                    ErrorLogger.log("loginStuff", getClass(), e);
                    return null;
                }
            }
        };

        loginTask.start(username, password);
    }

    /**
     * Sends the whole form to createUser in the background and wraps the returned value as
     * "Token". It gives null when the call throws.
     */
    private void requestAccountCreation(AccountForm form, SoapTask.Callback<SoapObject> callback) {

        SoapTask<AccountForm, Integer, SoapObject> creationTask = new SoapTask<AccountForm, Integer, SoapObject>(callback, timeoutMs) {
            @Override
            public SoapObject runRequest(AccountForm... params) {

                AccountForm accountForm = params[0];

                try {
                    SoapClient soapClient = getSoapClient();

                    SoapPrimitive soapPrimitive = soapClient.createUser(accountForm);

                    SoapObject resultData = new SoapObject();
                    resultData.addProperty("Token", soapPrimitive);
                    return resultData;
                } catch (Exception e) {
                    ErrorLogger.log("onSynchronousRequest", getClass(), e);
                    return null;
                }
            }
        };

        creationTask.start(form);
    }

    /**
     * Creates the shared instance on first use. Through the constructor, this also restores any
     * session already stored in Preferences.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }

        return instance;
    }

    /**
     * An empty stored token leaves every field at "", which stands for a signed-out state.
     */
    private AccountManager() {
        if (hasToken()) {
            restoreSession();
        }
    }

    /**
     * Returns false when there is no app context, no ConnectivityManager or no connected active
     * network. loadAccount uses it to fail fast before any SOAP call.
     */
    private boolean isNetworkAvailable() {
        Context appContext = SpirtechApplication.getAppContext();
        if (appContext == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) SpirtechApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public String getBirthDate() {
        return birthDate;
    }

    /**
     * Stores the token under the same key that hasToken and restoreSession read, and then replaces
     * the shared instance. Because the new constructor finds the token, the returned instance has
     * its state restored from Preferences. References to the old instance keep their old fields.
     */
    public AccountManager saveToken(final String token) {
        Preferences.getInstance(SpirtechApplication.getAppContext()).putString("c8a684fd9c8636d0f8dc4a2be58acd334d7edce3", token);
        instance = new AccountManager();
        return instance;
    }

    /**
     * Overwrites only the in-memory fields and writes nothing to Preferences.
     */
    public void setAccountDetails(String token, String newEmail, String firstName, String lastName, String birthDate, String password, String newPhone) {
        this.token = token;
        this.email = newEmail;
        this.firstName = firstName;
        this.lastName = lastName;
        this.birthDate = birthDate;
        this.password = password;
        this.phone = newPhone;
    }

    /**
     * Logs in and then loads the account, so on success the caller's callback receives
     * loadAccount's result rather than the raw token.
     */
    public void login(final String username, final String password, final SoapTask.Callback<SoapObject> callback) {
        // Empty input never reaches the server. The callback gets a result whose Token is ""
        // together with an error string.
        if (username.equals("") || password.equals("")) {
            SoapObject result = new SoapObject();
            result.addProperty("Token", "");
            callback.onResult(result, "wrong credntials");
            return;
        }
        requestLogin(username, password, new SoapTask.Callback<SoapObject>() {
            @Override
            public void onResult(SoapObject result, String error) {

                // The error text "immediate failure" is rerouted to onFailure, so the caller sees
                // it as a failure rather than as a result.
                if (error.equals("immediate failure")) {
                    onFailure("immediate failure");
                    return;
                }
                // Maintenance messages and results without a Token are passed through with an
                // empty error. The caller must therefore inspect "loginError" itself.
                if (result.hasProperty("loginError") || !result.hasProperty("Token")) {
                    callback.onResult(result, "");
                    return;
                }

                String accountToken = result.getPropertyAsString("Token");

                // The server answers bad credentials with an empty token, which becomes a "wrong
                // credentials" error here.
                if (accountToken.equals("")) {
                    callback.onResult(result, "wrong credentials");
                    return;
                }

                // Must come before loadAccount, which persists the token field rather than its own
                // argument.
                AccountManager.this.token = accountToken;
                Preferences.putString("firstName", "");

                loadAccount(accountToken, callback);

            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * The form's birthDate is not carried over, so the in-memory birth date becomes "".
     */
    public void setAccountFromForm(String newToken, AccountForm form) {
        setAccountDetails(newToken, form.email, form.firstName, form.name, "", form.password, form.phone);
    }

    /**
     * Sends the profile currently held in memory, together with oldPassword, to updateUser, and
     * wraps the answer as "Resultat". No task parameter is used.
     */
    public void updateAccount(String oldPassword, SoapTask.Callback<SoapObject> callback) {
        SoapTask<JSONObject, Integer, SoapObject> updateTask = new SoapTask<JSONObject, Integer, SoapObject>(callback, timeoutMs) {
            @Override
            public SoapObject runRequest(JSONObject... params) {

                // The static instance is read when the task runs, so after saveToken this can
                // differ from the object updateAccount was called on.
                AccountManager accountManager = instance;

                try {
                    SoapClient soapClient = getSoapClient();
                    SoapPrimitive soapPrimitive = soapClient.updateUser(accountManager, oldPassword);
                    SoapObject resultData = new SoapObject();
                    resultData.addProperty("Resultat", soapPrimitive);
                    return resultData;

                } catch (Exception e) {
                    ErrorLogger.log("accountPWRetrievalback", getClass(), e);
                    return null;
                }
            }
        };
        updateTask.start((JSONObject[]) null);

    }

    /**
     * Creates the account. On success it copies the form into memory and Preferences, and it
     * always forwards the result and error to the caller.
     */
    public void createAccount(final AccountForm form, SoapTask.Callback<SoapObject> callback) {

        try {

            requestAccountCreation(form, new SoapTask.Callback<SoapObject>() {
                @Override
                public void onResult(SoapObject result, String error) {

                    if (error.equals("immediate failure")) {
                        onFailure("immediate failure");
                        return;
                    }
                    if (error.equals("")) {
                        String newToken = result.getPropertyAsString("Token");
                        // Only a token other than "" and "-1" counts as a created account. Any
                        // other token skips all local state, but the caller still gets the raw
                        // result.
                        if (!newToken.equals("") && !newToken.equals("-1")) {
                            setAccountFromForm(newToken, form);
                            // The profile fields and the token are persisted under the same keys
                            // that restoreSession reads, so the new session survives a restart.
                            Preferences preferences = Preferences.getInstance(SpirtechApplication.getAppContext());
                            preferences.putString("870c5c098d22d6e8844c7ddaebcd55bbcd53f165", AccountManager.this.firstName);
                            preferences.putString("8aea0cbacf3d184380754a3c7ba55c4dcf5507af", AccountManager.this.lastName);
                            preferences.putString("6901964b23cc2f521b1631e227af585016166ee1", AccountManager.this.email);
                            preferences.putString("fd7358e2e987cfa409862ef80cb7525cb4ac2b37", AccountManager.this.birthDate);
                            preferences.putString("65cd5fba5550b0345d711b93eb114a5ffb54470a", AccountManager.this.phone);
                            preferences.putString("c8a684fd9c8636d0f8dc4a2be58acd334d7edce3", AccountManager.this.token);
                        }
                    }
                    callback.onResult(result, error);
                }

                @Override
                public void onFailure(String error) {
                    callback.onFailure(error);
                }
            });

        } catch (Exception e) {
            ErrorLogger.log("proceedWithAccountCreation", AccountManager.class, e);
        }

    }

    /**
     * Writes the bytes to filename plus ".pdf" in the export directory, replacing any earlier
     * content. Failures are only logged, and the caller gets no signal.
     */
    public void savePdf(byte[] pdf, String filename, Context context) {

        try {
            File externalDirectory = FileUtils.getExportDirectory(context);

            try {
                File myFile = new File(externalDirectory, filename + ".pdf");

                // An exception is raised only when the file neither existed nor could be created,
                // and still does not exist after the attempt.
                if (!myFile.exists() && !myFile.createNewFile() && !myFile.exists()) {
                    throw new Exception("could not create new pdf file");
                }

                FileOutputStream outputStream = new FileOutputStream(myFile, false);
                outputStream.write(pdf);
                outputStream.close();

            } catch (Exception e) {
                ErrorLogger.log("registerPdf", getClass(), e);
            }
        } catch (Exception e) {
            ErrorLogger.log("registerPdf", AccountManager.class, e, "outer");
        }

    }

    public String getEmail() {
        return email;
    }

    /**
     * uses the token for loading,
     * and passes it through the callback result for the token to be reused if loading succeeds
     */
    public void loadAccount(final String accountToken, SoapTask.Callback<SoapObject> callback) {

        // The background step returns a result that carries the loaded profile and the token. It
        // returns a result with "loginError" when the network is down, during maintenance, or when
        // the token is expired or invalid. It returns null on any other failure.
        SoapTask<String, Integer, SoapObject> loadingTask = new SoapTask<String, Integer, SoapObject>(callback, timeoutMs) {
            @Override
            public SoapObject runRequest(String... params) {

                SoapObject result = new SoapObject();

                try {

                    // Checked before any SOAP call, so an offline device gets
                    // "INTERNET_UNAVAILABLE" at once instead of waiting for the timeout.
                    if (!isNetworkAvailable()) {
                        result.addProperty("loginError", "INTERNET_UNAVAILABLE");
                        return result;
                    }

                    String accountToken = params[0];
                    SoapClient soapClient = getSoapClient();
                    String maintenance = soapClient.checkMaintenance().toString();
                    if (maintenance.equals("true")) {
                        result.addProperty("loginError", soapClient.messageMaintenance());
                        return result;
                    }

                    // From here on, result is the server's object, and the Token and any
                    // loginError are added to it.
                    result = soapClient.loadChargement(accountToken);

                    AccountManager.this.email = result.getPropertyAsString("Email");

                    AccountManager.this.firstName = result.getPropertyAsString("Prenom");
                    AccountManager.this.lastName = result.getPropertyAsString("Nom");
                    AccountManager.this.birthDate = result.getPropertyAsString("DateDeNaissance");
                    AccountManager.this.password = result.getPropertyAsString("MotDePasse");
                    AccountManager.this.phone = result.getPropertyAsString("Telephone");
                    username = AccountManager.this.email;

                    // Adds the token to the result so the caller can reuse it after a successful
                    // load.
                    result.addProperty("Token", accountToken);

                    // Persists the loaded profile and the token field under the keys that
                    // restoreSession reads back.
                    Preferences.getInstance(SpirtechApplication.getAppContext()).putString("870c5c098d22d6e8844c7ddaebcd55bbcd53f165", AccountManager.this.firstName);
                    Preferences.getInstance().putString("8aea0cbacf3d184380754a3c7ba55c4dcf5507af", AccountManager.this.lastName);
                    Preferences.getInstance().putString("6901964b23cc2f521b1631e227af585016166ee1", AccountManager.this.email);
                    Preferences.getInstance().putString("fd7358e2e987cfa409862ef80cb7525cb4ac2b37", AccountManager.this.birthDate);
                    Preferences.getInstance().putString("65cd5fba5550b0345d711b93eb114a5ffb54470a", AccountManager.this.phone);
                    Preferences.getInstance().putString("c8a684fd9c8636d0f8dc4a2be58acd334d7edce3", AccountManager.this.token);
                    return result;

                } catch (Exception e) {
                    ErrorLogger.log("onSynchronousRequest", getClass(), e, "proceedWithAccountLoading");

                    // Token problems are told apart only by searching the exception message for
                    // these markers. A null message counts as neither.
                    boolean tokenExpired = e.getMessage() != null && e.getMessage().contains("tokenExpirationException");
                    boolean tokenInvalid = e.getMessage() != null && e.getMessage().contains("TokenInvalide");
                    if (tokenExpired) {
                        result.addProperty("loginError", "tokenExpirationException");
                    } else if (tokenInvalid) {
                        result.addProperty("loginError", "TokenInvalide");
                    } else {
                        // Any other failure returns null, which leaves its handling to SoapTask.
                        return null;
                    }
                }

                return result;

            }
        };

        loadingTask.start(accountToken);

    }

    /**
     * Sends message to sendFailureEmail with the token field as read at run time, and wraps the
     * answer as "Resultat". The task parameter is not used.
     */
    public void sendFailureEmail(final String message, SoapTask.Callback<SoapObject> callback) {
        SoapTask<String, Integer, SoapObject> emailingTask = new SoapTask<String, Integer, SoapObject>(callback, timeoutMs) {
            @Override
            public SoapObject runRequest(String... params) {
                try {
                    SoapClient soapClient = getSoapClient();
                    SoapPrimitive soapPrimitive = soapClient.sendFailureEmail(token, message);
                    SoapObject resultData = new SoapObject();
                    resultData.addProperty("Resultat", soapPrimitive);
                    return resultData;
                } catch (Exception e) {
                    ErrorLogger.log("emailFailureRec", getClass(), e);
                    return null;
                }
            }
        };
        emailingTask.start(token);
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * The username is passed to forgotPassword as the email, and the answer is wrapped as
     * "Resultat".
     */
    public void requestPasswordRetrieval(String username, SoapTask.Callback<SoapObject> callback) {


        SoapTask<String, Integer, SoapObject> pwRetTask = new SoapTask<String, Integer, SoapObject>(callback, timeoutMs) {
            @Override
            public SoapObject runRequest(String... params) {

                String email = params[0];

                try {
                    SoapClient soapClient = getSoapClient();
                    SoapPrimitive soapPrimitive = soapClient.forgotPassword(email);
                    SoapObject resultData = new SoapObject();
                    resultData.addProperty("Resultat", soapPrimitive);
                    return resultData;
                } catch (Exception e) {
                    ErrorLogger.log("onSynchronousRequest", getClass(), e, "proceedWithPasswordRetrieval");
                    return null;
                }
            }
        };
        pwRetTask.start(username);

    }

    public JSONArray getHistory() {
        return history;
    }

    /**
     * Fetches the recharge list for token and turns each row into a JSONObject with eleven string
     * fields. The list is returned to callback and kept in history.
     */
    public void loadPurchaseHistory(String token, SoapTask.Callback<JSONArray> callback) {

        SoapTask<String, Integer, JSONArray> loadTask = new SoapTask<String, Integer, JSONArray>(callback, timeoutMs) {
            @Override
            public JSONArray runRequest(String... params) {
                String token = params[0];
                try {

                    SoapClient client = getSoapClient();

                    SoapObject res = client.listRecharges(token);

                    JSONArray recharges = new JSONArray();

                    // The rows sit under diffgram/DocumentElement. Without a DocumentElement there
                    // are no rows, and an empty array is stored and returned.
                    SoapObject nodeContainer = (SoapObject) res.getProperty("diffgram");
                    if (!nodeContainer.hasProperty("DocumentElement")) {
                        history = new JSONArray();
                        return history;
                    }

                    SoapObject data = (SoapObject) nodeContainer.getProperty("DocumentElement");
                    // Each child is read as one row, and every field is copied as a string, with
                    // no parsing of amounts or dates.
                    for (int i = 0; i < data.getPropertyCount(); i++) {
                        JSONObject recharge = new JSONObject();
                        SoapObject propertyObj = (SoapObject) data.getProperty(i);

                        recharge.put("id_rechargement", propertyObj.getPropertyAsString("id_rechargement"));
                        recharge.put("num_carte_pass_pass", propertyObj.getPropertyAsString("num_carte_pass_pass"));
                        recharge.put("id_transaction_svd", propertyObj.getPropertyAsString("id_transaction_svd"));
                        recharge.put("titulaire_carte", propertyObj.getPropertyAsString("titulaire_carte"));
                        recharge.put("libelle_titre", propertyObj.getPropertyAsString("libelle_titre"));
                        recharge.put("quantite_titre", propertyObj.getPropertyAsString("quantite_titre"));
                        recharge.put("montant_rechargement", propertyObj.getPropertyAsString("montant_rechargement"));
                        recharge.put("prix_unitaire", propertyObj.getPropertyAsString("prix_unitaire"));
                        recharge.put("montant_tva", propertyObj.getPropertyAsString("montant_tva"));
                        recharge.put("date_rechargement", propertyObj.getPropertyAsString("date_rechargement"));
                        recharge.put("etat", propertyObj.getPropertyAsString("etat"));
                        recharges.put(recharge);
                        history = recharges;
                    }

                    return recharges;
                } catch (Exception e) {
                    ErrorLogger.log("purchaseloadingback", getClass(), e);
                }

                // Reached only after an exception, so the callback then receives null.
                return null;
            }
        };
        loadTask.start(token);
    }

    public String getPassword() {
        return password;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Pictures are keyed by the current email, so no picture is found while email is "".
     */
    public Bitmap getProfileImage() {
        return ProfilePicStore.getInstance(SpirtechApplication.getAppContext()).getPicture(getEmail());
    }

    public String getToken() {
        return token;
    }

    /**
     * A session counts as present whenever the stored token is not "". The in-memory token field
     * is not looked at.
     */
    public boolean hasToken() {
        String tokenOffline = Preferences.getInstance(SpirtechApplication.getAppContext()).getString("c8a684fd9c8636d0f8dc4a2be58acd334d7edce3", "");
        return !tokenOffline.equals("");
    }

    /**
     * Clears the stored token first and then the profile keys and in-memory fields, so a later
     * getInstance or constructor finds no session to restore.
     */
    public void logout() {
        Preferences.getInstance(SpirtechApplication.getAppContext()).putString("c8a684fd9c8636d0f8dc4a2be58acd334d7edce3", "");
        clearSavedAccount();
        setAccountDetails("", "", "", "", "", "", "");
    }

    /**
     * Copies each stored value into the matching field. The constructor calls it only when
     * hasToken is true.
     */
    public void restoreSession() {
        Preferences preferences = Preferences.getInstance(SpirtechApplication.getAppContext());
        token = preferences.getString("c8a684fd9c8636d0f8dc4a2be58acd334d7edce3");
        email = preferences.getString("6901964b23cc2f521b1631e227af585016166ee1");
        firstName = preferences.getString("870c5c098d22d6e8844c7ddaebcd55bbcd53f165");
        lastName = preferences.getString("8aea0cbacf3d184380754a3c7ba55c4dcf5507af");
        birthDate = preferences.getString("fd7358e2e987cfa409862ef80cb7525cb4ac2b37");
        phone = preferences.getString("65cd5fba5550b0345d711b93eb114a5ffb54470a");
        password = preferences.getString("40a747e6a2ff456273716251172a7ce96a60bc14");
    }

    /**
     * Blanks the profile keys but leaves the token key alone. logout clears the token separately.
     */
    public void clearSavedAccount() {
        Preferences preferences = Preferences.getInstance(SpirtechApplication.getAppContext());
        preferences.putString("870c5c098d22d6e8844c7ddaebcd55bbcd53f165", "");
        preferences.putString("8aea0cbacf3d184380754a3c7ba55c4dcf5507af", "");
        preferences.putString("6901964b23cc2f521b1631e227af585016166ee1", "");
        preferences.putString("fd7358e2e987cfa409862ef80cb7525cb4ac2b37", "");
        preferences.putString("40a747e6a2ff456273716251172a7ce96a60bc14", "");
        preferences.putString("65cd5fba5550b0345d711b93eb114a5ffb54470a", "");
    }

    /**
     * Downloads the PDF for one recharge on a plain AsyncTask and decodes it into bytes. callback
     * is called on the main thread with null when the call fails.
     */
    public void downloadPdf(String idRechargement, int force, final PdfCallback callback) {

        try {
            // The client is built directly from the "prod" keys rather than through getSoapClient.
            final SoapClient client = new SoapClient(EnvSecrets.getDebugKey("prod"), EnvSecrets.getPrimaryKey("prod"));

            try {
                AsyncTask<String, Integer, SoapObject> pdfloadingTask = new AsyncTask<String, Integer, SoapObject>() {
                    @Override
                    protected SoapObject doInBackground(String... params) {

                        String idRechargement = params[0];

                        try {
                            return client.getPdfJustificatif(idRechargement, force);
                        } catch (Exception e) {
                            ErrorLogger.log("pdfloadingback", getClass(), e);
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(SoapObject soapObject) {
                        // With a null callback, the result is dropped without being decoded.
                        if (callback == null) {
                            return;
                        }

                        if (soapObject != null) {

                            try {
                                // Each property holds one byte as decimal text, and the cast keeps
                                // its low eight bits. For example, "37" gives 37 and "255" gives
                                // -1. A value that fails to parse logs the error and skips the
                                // callback entirely.
                                byte[] bytes = new byte[soapObject.getPropertyCount()];

                                for (int i = 0; i < soapObject.getPropertyCount(); i++) {
                                    bytes[i] = (byte) Integer.parseInt(soapObject.getPropertyAsString(i));
                                }
                                callback.onPdfReceived(bytes);

                            } catch (Exception e) {
                                ErrorLogger.log("onPostExecute", AccountManager.class, e);
                            }
                        } else {
                            callback.onPdfReceived(null);
                        }
                    }
                };

                pdfloadingTask.execute(idRechargement);
            } catch (Exception e) {
                ErrorLogger.log("login", getClass(), e);
            }

        } catch (Exception e) {
            ErrorLogger.log("proceedWithAccountLoading", AccountManager.class, e);

        }


    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Asks the server to email the justificatif for idRechargement, using the token field as read
     * at run time. The answer is wrapped as "Resultat".
     */
    public void sendJustificatifEmail(final int idRechargement, SoapTask.Callback<SoapObject> callback) {
        SoapTask<String, Integer, SoapObject> emailingTask = new SoapTask<String, Integer, SoapObject>(callback, timeoutMs) {
            @Override
            public SoapObject runRequest(String... params) {
                try {
                    SoapClient soapClient = getSoapClient();
                    SoapPrimitive soapPrimitive = soapClient.sendJustificatifEmail(token, idRechargement);
                    SoapObject resultData = new SoapObject();
                    resultData.addProperty("Resultat", soapPrimitive);
                    return resultData;
                } catch (Exception e) {
                    ErrorLogger.log("onSynchronousRequest", getClass(), e, "proceedWithJustificatifEmailing");
                    return null;
                }
            }
        };
        emailingTask.start(token);

    }


    /**
     * Receives the decoded PDF from downloadPdf.
     */
    public interface PdfCallback {
        /** pdf is null when the download failed. */
        void onPdfReceived(byte[] pdf);
    }
}
