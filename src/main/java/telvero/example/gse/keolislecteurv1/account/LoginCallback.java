/*
 * Receives the reply to a login made with the password typed in a dialog, and only on a usable
 * token hands that password to AccountFragment.submitAccountEdit. A failure or the "immediate
 * failure" reply shows a connection message and returns to the home screen, and login errors
 * appear in a message dialog.
 */
package telvero.example.gse.keolislecteurv1.account;

import android.content.DialogInterface;

import telvero.example.gse.keolislecteurv1.HomeActivity;
import telvero.example.gse.keolislecteurv1.R;
import telvero.example.gse.keolislecteurv1.recharge.SoapTask;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.SpirtechApplication;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseClickActivity;

import org.ksoap2.serialization.SoapObject;

/**
 * Handles the login reply that must succeed before the account edit with password is submitted.
 */
class LoginCallback implements SoapTask.Callback<SoapObject>{
  final AccountFragment parent;
  final BaseClickActivity activity;
  final String password;
  final DialogInterface dialog;

  LoginCallback(AccountFragment parent,BaseClickActivity activity, String password, DialogInterface dialog){
    this.parent=parent;
    this.activity=activity;
    this.password=password;
    this.dialog=dialog;
  }

  @Override
  public void onFailure(String message) {
    activity.showTimedMessage(
         parent.getString(R.string.bad_connection_at_logging), -1L);
    activity.hideWaiter();
    activity.showWarning("timout error");
    SpirtechApplication.launchHome(HomeActivity.class);

  }

  @Override
  public void onResult(SoapObject value, String message) {
    activity.hideWaiter();
    // This reply text marks a request that failed before any answer, so it takes the timeout path
    // instead of being read as a result.
    if( message.equals("immediate failure")){
      onFailure("immediate failure");
      return;
    }
    if (value != null && value.hasProperty("Token")) {
      String retour = value.getPropertyAsString("Token");
      // An empty token or "-1" means the password was refused; in both token cases the dialog is
      // then closed.
      if (!retour.equals("") && !retour.equals("-1"))
        parent.submitAccountEdit(password);
      else
        activity.showWarning(
             parent.getString(R.string.edition_failed_for_bad_pwd));
      dialog.dismiss();
    } else if (value != null
         && value.hasProperty("loginError")) {
      // With a loginError or no usable reply the dialog stays open, so the password can be typed
      // again.
      String errorMsg = value
           .getPrimitivePropertyAsString("loginError");
      activity.showMessageDialog(parent.getString(R.string.error_title), errorMsg);
    } else
      activity.showMessageDialog(parent.getString(R.string.error_title),
           parent.getString(R.string.error_general_login));

  }
}
