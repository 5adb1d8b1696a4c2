/*
 * Reads the device MAC address in the background while a non-cancelable progress dialog is shown.
 * A nonblank result is stored upper-cased in MainActivity.inviteCode, and the dialog is dismissed.
 * If the activity has no serverUrl yet, InitTask is then started. The dialog lives in
 * mainActivity.progressDialog, so onPostExecute dismisses the one that onPreExecute created.
 */
package jp.co.soltavex.gangroad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import jp.co.soltavex.gangroad.tasks.AppUtils;

class InitProcessTask extends AsyncTask<Void, Void, String> {
  final MainActivity mainActivity;
  Activity dialogContext = null;

  @Override
  protected void onPreExecute() {
    // The dialog is built on dialogContext, while the message text and the finishing check use
    // mainActivity.
    this.mainActivity.progressDialog = new ProgressDialog(this.dialogContext);
    this.mainActivity.progressDialog.setOnKeyListener(new ProcessSearchKeyListener(this));
    this.mainActivity.progressDialog.setMessage(this.mainActivity.getString(R.string.progress_dialog_msg_init_process));
    this.mainActivity.progressDialog.setCancelable(false);
    // If the activity is finishing, or show throws, the same message appears as a long Toast
    // instead.
    try {
      if (!this.mainActivity.isFinishing())
        this.mainActivity.progressDialog.show();
      else
        Toast.makeText(this.mainActivity, this.mainActivity.getString(R.string.progress_dialog_msg_init_process), Toast.LENGTH_LONG).show();
    } catch (Exception e) {
      Toast.makeText(this.mainActivity, this.mainActivity.getString(R.string.progress_dialog_msg_init_process), Toast.LENGTH_LONG).show();
    }
  }
  @Override
  protected void onPostExecute(String result) {
    if ((result != null) && (!"".equals(result))) {
      // A null or empty result leaves the previous inviteCode unchanged.
      MainActivity.inviteCode = result.toUpperCase();
    }

    if ((this.mainActivity.progressDialog != null) && (this.mainActivity.progressDialog.isShowing())) {
      this.mainActivity.progressDialog.dismiss();
      this.mainActivity.progressDialog = null;
    }

    // Only a null or empty serverUrl starts InitTask; otherwise initialisation ends here.
    if ((this.mainActivity.serverUrl == null) || ("".equals(this.mainActivity.serverUrl)))
      new InitTask(this.mainActivity).execute(new Void[0]);
  }
  @Override
  protected String doInBackground(Void... params) {
    // Runs off the UI thread; the returned string becomes onPostExecute's argument.
    return AppUtils.getMacAddress(this.mainActivity);
  }

  public InitProcessTask(MainActivity activity, Activity context)
  {
    this.mainActivity = activity;
    this.dialogContext = context;
  }
}
