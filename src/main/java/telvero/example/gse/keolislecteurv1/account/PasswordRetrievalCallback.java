/*
 * Handles the answer of the password-recovery service call. On failure it hides the waiting
 * indicator, shows a warning through the parent fragment's host activity and asks the recovery
 * fragment to show its error. On a reply it reads the Resultat property and shows either success
 * or the error.
 */
package telvero.example.gse.keolislecteurv1.account;

import telvero.example.gse.keolislecteurv1.recharge.SoapTask;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseActivity;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.ui.Base.BaseClickActivity;

import org.ksoap2.serialization.SoapObject;

class PasswordRetrievalCallback implements SoapTask.Callback<SoapObject> {
  final AccountFragment parent;
  final BaseClickActivity activity;
  final AccountRecoveryFragment host;

  PasswordRetrievalCallback(AccountFragment parent,BaseClickActivity activity, AccountRecoveryFragment host){
    this.parent=parent;
    this.activity=activity;
    this.host=host;
  }

  @Override
  public void onFailure(String message) {
    // Once parent has no activity, nothing is shown or hidden.
    if(parent.getHostActivity() == null)
      return;
    // The warning goes through the parent's host activity cast to BaseActivity, so the parent must
    // be hosted by one.
    activity.hideWaiter();
    ((BaseActivity) parent.getHostActivity()).showWarning("timout error");
    host.showRecoveryError();
  }

  @Override
  public void onResult(SoapObject value, String message) {
    if(parent.getHostActivity() == null)
      return;

    // A success reply carrying "immediate failure" takes the failure path instead.
    if( message.equals("immediate failure")){
      // Shows the same warning and error as a transport failure.
      onFailure("immediate failure");
      return;
    }
    String stringReponse = value
         .getPrimitivePropertyAsString("Resultat");
    // Only the exact string "true" counts as success; any other value, including "True", shows the
    // recovery error.
    boolean createResult = stringReponse.equals("true");
    // The waiter is hidden before either outcome is shown.
    activity.hideWaiter();
    if(createResult) {
      host.showRecoverySuccess();
    }else {
      host.showRecoveryError();
    }

  }
}
