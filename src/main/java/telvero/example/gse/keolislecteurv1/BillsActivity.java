/*
 * Lists the user's purchase history and lets the bill for each entry be fetched as a PDF or sent
 * by email. onCreate sets up an empty adapter, asks for storage permission and stores the answer,
 * then loads the history through AccountManager when a token exists and swaps the result into the
 * adapter. Each row's option icon opens a popup menu whose two items look up that entry's recharge
 * id in AccountManager's cached history. One item downloads, saves and opens the PDF; the other
 * requests the email. Waiters, messages and the error log report progress and failures.
 */
package telvero.example.gse.keolislecteurv1;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.NavUtils;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import base.common.android.app.utils.ErrorLogger;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.Preferences;
import brick.common.tetech.uitools.adapter.JsonArrayAdapter;
import brick.common.tetech.uitools.adapter.ViewHolder;
import java.io.File;
import java.lang.reflect.Field;

import telvero.example.gse.keolislecteurv1.font.MaterialDesignIconsTextView;
import telvero.example.gse.keolislecteurv1.recharge.SoapTask;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.FileUtils;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.AbstractCard;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;
import telvero.example.gse.keolislecteurv1.touch.RecyclerTouchListener;
import telvero.example.gse.keolislecteurv1.account2.AccountManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class BillsActivity extends BaseActivity {
    /**
     * Starts as an empty array so the adapter has data before the history arrives; onResult later
     * replaces it with the server result.
     */
    public JSONArray bills = null;

    @Override
    public void onCardTypeDetected(AbstractCard.TagType tagType){

    }

    @Override
    public void onCardProcessed(JSONObject cardData, boolean valid, String error) {

    }



    // Just see online history in a row
    private class BillsAdapter extends JsonArrayAdapter {
        BillsAdapter(Context context, JSONArray jArray){
            super(context,jArray);
        }
        @Override
        protected int getItemLayout(ViewGroup parent, int viewType){
            return R.layout.item_bills;
        }
        @Override
        public void bindItem(JSONObject item, int position, ViewHolder vh){
            // Expects date_rechargement to hold at least ten characters, and shows only those
            // first ten.
            vh.getTextView(R.id.date_buy_bills).setText(item.optString("date_rechargement").substring(0,10));
            vh.getTextView(R.id.bill_contract_info).setText(item.optString("libelle_titre"));
        }
    }

    // call mail or pdf services to deal with online history
    public void showBillMenu(View v, int p) {

        // The popup is anchored to the tapped option icon and aligned to its end edge.
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        popup.setGravity(Gravity.END);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_bill_recycler, popup.getMenu());

        // set popup to show icons
        try {
            // This reaches into PopupMenu's private mPopup field by reflection. It depends on that
            // field name and on setForceShowIcon existing; a failure is logged and the menu shows
            // without icons.
            Field field = PopupMenu.class.getDeclaredField("mPopup");
            field.setAccessible(true);
            Object menuPopupHelper = field.get(popup);
            menuPopupHelper.getClass()
                    .getDeclaredMethod("setForceShowIcon", boolean.class)
                    .invoke(menuPopupHelper, true);
        } catch (Exception ex) {
            Log.w("BillsActivity", "error forcing menu icons to show", ex);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final AccountManager am = AccountManager.getInstance();
                try {
                    int id = item.getItemId(); // Id pour identifier quel bouton a été presser
                    final String accesToken = am.getToken();
                    // p is the adapter position, used as an index into AccountManager's cached
                    // history rather than into the bills field. A missing id_rechargement or an
                    // out-of-range index raises JSONException, which is logged, and the click is
                    // still reported as handled.
                    final int rechargeId = am.getHistory().getJSONObject(p).getInt("id_rechargement");
                    if (id == R.id.bill_option_1) {
                        // PDF Download & Display
                        if (am.hasToken() && am.getHistory() != null){
                            // Each request is shown with the same 30000 waiter value, and every
                            // callback below calls hideWaiter as its first step.
                            showWaiter(getString(R.string.pdf_download), 30000, true);
                            am.downloadPdf(accesToken, rechargeId,
                                    new AccountManager.PdfCallback() {
                                        @Override
                                        public void onPdfReceived(byte[] pdf) {
                                            hideWaiter();
                                            // A null array signals a failed download: a message is
                                            // shown and nothing is saved or opened.
                                            if (pdf == null) {
                                                showMessage("pdf failed.");
                                                return;
                                            }
                                            // The same name goes to savePdf and openPdf; for
                                            // example, id 42 gives facture_usr_norec42, and
                                            // openPdf looks for facture_usr_norec42.pdf in the
                                            // export directory.
                                            String fName = billFileName(rechargeId);
                                            am.savePdf(pdf, fName, getApplicationContext());
                                            openPdf(fName);
                                        }
                                    });
                        }
                    } else if (id == R.id.bill_option_2) {
                        // EMAIL IT IN RESPONSE
                        showWaiter(getString(R.string.mail_sending), 30000, true);
                        am.sendJustificatifEmail(rechargeId,
                                new SoapTask.Callback<SoapObject>() {
                                    @Override
                                    public void onFailure(String response) {
                                        hideWaiter();
                                        String message = "email failed. (timeout "+response+")";
                                        showMessage(message);
                                    }

                                    @Override
                                    public void onResult(SoapObject mail, String type) {
                                        hideWaiter();
                                        // A type containing immediate failure is routed to
                                        // onFailure, so the user sees the timeout-style message
                                        // with immediate failure as its text.
                                        if(type.contains("immediate failure")){
                                            onFailure("immediate failure");
                                            return;
                                        }
                                        boolean success=false;

                                        try {
                                            // Success requires the Resultat property to equal the
                                            // string true exactly; any exception while reading it
                                            // is logged and falls through to the failure message
                                            // below.
                                            success =
                                                    Boolean
                                                            .valueOf(mail
                                                                    .getPrimitivePropertyAsString("Resultat")
                                                                    .equals("true"));
                                            if (success) {
                                                showMessage(getString(R.string.email_sent));
                                                return;
                                            }
                                        } catch (Exception e){
                                            ErrorLogger.log("onResponse", BillsActivity.class, e);
                                        }

                                        showMessage("email failed.");
                                    }
                                });
                    }
                } catch (JSONException e) {
                    ErrorLogger.log("onMenuItemCLick", getClass(), e);
                }
                // Returning true marks the click as handled for every item, including when the
                // JSON lookup failed.
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onButtonClicked(int id) {

    }
    private String billFileName(int rechargeId){ return "facture_usr_norec"+rechargeId; }

    /**
     * Builds a content URI for the PDF in the export directory through the FileProvider registered
     * under the package name plus .fileprovider, and grants the viewer read access. NO_HISTORY
     * keeps the viewer out of the back stack, and any failure, such as no PDF viewer being
     * installed, is only logged.
     */
    private void openPdf(String fileName){
        try {
            File externalFilesDir =
                    FileUtils.getExportDirectory(getApplicationContext());
            File file = new File(externalFilesDir, fileName + ".pdf");
            Intent target = new Intent(Intent.ACTION_VIEW);
            target.setDataAndType(FileProvider.getUriForFile(
                    getApplicationContext(),
                    getApplicationContext().getPackageName() + ".fileprovider",
                    file), "application/pdf");
            target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(target);
        }catch (Exception e){
            ErrorLogger.log("openPdf", BillsActivity.class, e);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes up to the declared parent activity, the same way as on the account screen.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NavUtils.navigateUpTo(this, upIntent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bills);

        bills = new JSONArray();
        int recyclerView_id=R.id.bills_recycler_view;
        findRecyclerView(recyclerView_id).setLayoutManager(new LinearLayoutManager(this));
        final BillsAdapter billsAdapter = new BillsAdapter(this, bills);
        findRecyclerView(recyclerView_id).setAdapter(billsAdapter);
        // Each callback from the touch listener sets the click listener of that row's option icon,
        // so that the icon opens the menu for position p.
        findRecyclerView(recyclerView_id).addOnItemTouchListener(new RecyclerTouchListener(this, (view, p) -> {
            MaterialDesignIconsTextView optionIcon = view.findViewById(R.id.option_bill_icon);
            optionIcon.setOnClickListener((view2) -> showBillMenu(view2, p));
        }));

        // Get Storage Access Permission
        requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
            (result,granted) -> {
                // Whether storage access was granted is saved under a preference key. On refusal
                // the user is also told that bills cannot be viewed, but the history load below
                // still proceeds.
                boolean stored_autorisation_value;
                if(!granted) {
                    stored_autorisation_value= false;
                    showMessage("Il faut autoriser l'acces au storage pour pouvoir voir les factures");
                } else {
                    stored_autorisation_value= true;
                }
                Preferences
                    .getInstance(getApplicationContext())
                    .putBoolean("8b727c16368e6fac5ecd4b2df38b933e0650228e", stored_autorisation_value);
            }
        );

        AccountManager am = AccountManager.getInstance();
        showWaiter(getString(R.string.waiter), 30000, true);
        // The history request runs only when a token is present; without a token, no request is
        // made and no callback runs.
        if(am.hasToken()) am.loadPurchaseHistory(am.getToken(),
                new SoapTask.Callback<JSONArray>() {
                    @Override
                    public void onFailure(String type) {
                        hideWaiter();
                        showTimedMessage(getString(R.string.bad_connection_at_history), -1);
                    }
                    @Override
                    public void onResult(JSONArray result, String type) {
                        hideWaiter();
                        // The email callback uses contains, but this check compares the type with
                        // equals.
                        if(type.equals("immediate failure")){
                            onFailure("immediate failure");
                            return ;
                        }
                        // The field and the adapter both take the new array, so later reads of
                        // bills see the server result.
                        bills = result;
                        billsAdapter.setData(bills);
                        billsAdapter.notifyDataSetChanged();
                        // The empty-list message shows only when no bills came back.
                        setVisibilityOf((bills.length() == 0) ? View.VISIBLE : View.GONE, new Integer[]{
                                R.id.bills_list_empty_message
                        });
                    }
                });

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // As on the account screen, this screen's own menu entry is consumed.
        if(item.getItemId() == R.id.extend_nav_3) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getScreenTitle() {
        return "BillsActivity";
    }
}
