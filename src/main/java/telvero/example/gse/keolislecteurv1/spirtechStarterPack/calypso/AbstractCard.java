package telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso;

import android.nfc.Tag;
import android.os.AsyncTask;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import base.common.android.app.utils.ErrorLogger;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.DateFormats;

/**
 * Abstract class representing a sSpirtechCard.
 * Needs to be implemented for specific card types.
 */
public abstract class AbstractCard {

    protected final Tag tag;
    protected final TagType tagType;
    protected JSONObject lastResult = null;

    public enum TagType {
        kTypeCalypso,
        kTypeMifareUL,
        kTypeUnknown
    }

    protected enum Operation {
        kOpRead,
        kOpControl,
        kOpValidate,
        kOpLoad,
        kOpGetInfos
    }

    /**
     * The card type is worked out once here. A null tag fails at getTechList.
     */
    public AbstractCard(Tag new_t) {
        tag = new_t;
        tagType = detectTagType(tag);
    }

    /**
     * The first matching entry in the tech list decides the type. A tag that lists NfcA before
     * IsoDep counts as kTypeMifareUL. Matching uses contains, not equality. An empty list gives
     * kTypeUnknown.
     */
    public static TagType detectTagType(Tag t) {
        TagType tagType = TagType.kTypeUnknown;
        String[] existingTechnology = t.getTechList();
        for (String tech : existingTechnology) {
            if (tech.contains("android.nfc.tech.MifareUltralight")
                    || tech.contains("android.nfc.tech.NfcA")) {
                tagType = TagType.kTypeMifareUL;
                break;
            } else if (tech.contains("android.nfc.tech.IsoDep")) {
                tagType = TagType.kTypeCalypso;
                break;
            }
        }
        return tagType;
    }

    /**
     * Interface for async operations callbacks
     */
    public interface CardCallback {
        void onSuccess(JSONObject response);

        void onError(Exception e);

        void onProgress(double percents, int step);
    }

    /**
     * error is set only on failure. result can still be null on success, for example from the
     * default doGetInfos.
     */
    private class OperationResult {
        public final Exception error;
        public final JSONObject result;

        OperationResult(JSONObject _result) {
            error = null;
            result = _result;
        }

        OperationResult(Exception _error) {
            error = _error;
            result = null;
        }
    }

    /**
     * The do* method runs on the AsyncTask background thread. onSuccess and onError arrive through
     * onPostExecute, while onProgress is left to the do* implementations.
     */
    private void runOperation(Operation op, JSONObject args, CardCallback callback) {
        try {
            class OperationTask extends AsyncTask<JSONObject, Integer, OperationResult> {
                @Override
                protected OperationResult doInBackground(JSONObject... params) {
                    JSONObject ret = null;
                    try {
                        // Uses the captured args, not params. They are the same object because
                        // execute receives args.
                        switch (op) {
                            case kOpRead: {
                                ret = doRead(args, callback);
                                break;
                            }
                            case kOpControl: {
                                ret = doControl(callback);
                                break;
                            }
                            case kOpValidate: {
                                ret = doValidate(args, callback);
                                break;
                            }
                            case kOpLoad: {
                                ret = doLoad(args, callback);
                                break;
                            }
                            case kOpGetInfos: {
                                ret = doGetInfos(args, callback);
                                break;
                            }
                            default:
                                // Cannot be reached with the current enum. It reports an operation
                                // added to Operation but not to this switch.
                                throw new Exception("Unknown sSpirtechCard operation");
                        }
                    } catch (Exception e) {
                        ErrorLogger.log("doInBackground", getClass(), e, "doTransaction ");
                        // Any exception from a do* method is logged and passed to onError instead
                        // of being rethrown.
                        return new OperationResult(e);
                    }
                    return new OperationResult(ret);
                }

                @Override
                protected void onPostExecute(OperationResult ret) {
                    if (null == ret.error) {
                        try {
                            // lastResult is left as the do* method set it (doRead stores the
                            // card contents there), so onSuccess can read getLastResult.
                            callback.onSuccess(ret.result);
                        } catch (Exception e) {
                            // An exception thrown by the callback is only logged. It is never
                            // passed to onError.
                            ErrorLogger.log("onPostExecute", getClass(), e);
                        }
                    } else {
                        try {
                            callback.onError(ret.error);
                        } catch (Exception e) {
                            ErrorLogger.log("onPostExecute", getClass(), e, "taskNotSuccessful");
                        }
                    }
                }
            }
            new OperationTask().execute(args);
        } catch (Exception e) {
            // A failure while creating or starting the task reaches onError synchronously, on the
            // calling thread.
            callback.onError(e);
        }
    }

    /**
     * Null until the first successful operation. It can stay null after a success whose result was
     * null.
     */
    public JSONObject getLastResult() {
        return lastResult;
    }

    /**
     * Point of entry for requesting infos for a given card.
     */
    public void requestInfos(JSONObject args, CardCallback callback) {
        runOperation(Operation.kOpGetInfos, args, callback);
    }

    /**
     * Default result is null, so requestInfos reports onSuccess(null) unless a subclass overrides
     * this.
     */
    protected JSONObject doGetInfos(JSONObject arg, CardCallback callback) throws Exception {
        return null;
    }


    public static class Phase {
        public static int PHASE_ONE = 1;
        public static int PHASE_TWO = 2;
        public static int PHASE_THREE = 3;
    }

    /**
     * InfoRequestBuilder facilitates the creation of 'argument's JSONObject for Info Requests.
     */
    public static class InfoRequestBuilder {

        /**
         * 'extensible' way to create an info request.
         */
        public static JSONObject buildInfoRequest(JSONObject cardContents, Integer idAC,
                                                  JSONObject contractFromCard,
                                                  java.util.Date startDate, Integer amountId,
                                                  boolean presentInField,
                                                  int startStep, int endStep) {
            // Null optional arguments are left out of the object. startStep, endStep and
            // cardPresent are always written. If a JSONException occurs, the partly filled object
            // is still returned.
            JSONObject arg = new JSONObject();
            try {
                if (null != cardContents) {
                    arg.put("cardContents", cardContents);
                }
                if (null != idAC) {
                    arg.put("idAC", idAC);
                }
                if (null != contractFromCard) {
                    arg.put("contractFromCard", contractFromCard);
                }
                if (null != startDate) {
                    // Stored as text in DateFormats.dateFullFormat, not as a Date.
                    arg.put("startDate", DateFormats.dateFullFormat.format(startDate));
                }
                if (null != amountId) {
                    arg.put("amountId", amountId);
                }
                arg.put("startStep", startStep)
                        .put("endStep", endStep);

                arg.put("cardPresent", presentInField);
            } catch (JSONException e) {
                ErrorLogger.log("argForInfoRequest", InfoRequestBuilder.class, e);
            }
            return arg;
        }
    }

    /**
     * Reads the card contents. Implemented by subclasses of AbstractCard.
     *
     * @param callback Android callback for status updates.
     */
    protected abstract JSONObject doRead(final JSONObject args, final CardCallback callback)
            throws Exception;

    /**
     * @param callback Android callback for feedback
     * @return the control result, null by default
     */
    protected JSONObject doControl(final CardCallback callback){
        return null;
    }

    /**
     * @param callback Android callback for feedback
     * @return the validation result
     */
    protected abstract JSONObject doValidate(final JSONObject args, final CardCallback callback);

    /**
     * Loads the card.
     *
     * @throws Exception on failure
     */
    protected abstract JSONObject doLoad(final JSONObject args, final CardCallback callback)
            throws Exception;

    /**
     * Simple point of entry for read operation from the activity. Creates an AsyncTask that prepares and reads the cards' contents
     * (using extending classes of AbstractCard)
     *
     * @param callback Android callback used for results
     */
    public void startRead(final CardCallback callback) {
        // args is null here, so doRead implementations must accept null args.
        runOperation(Operation.kOpRead, null, callback);
    }

    /**
     * Point of entry for loading a given card. Creates an AsyncTask that runs the load operation
     * (using extending classes of AbstractCard)
     *
     * @param callback Android callback used for results
     */
    public void load(JSONObject args, final CardCallback callback) {
        runOperation(Operation.kOpLoad, args, callback);
    }
}
