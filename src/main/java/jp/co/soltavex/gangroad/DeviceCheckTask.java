/*
 * Checks whether this device is in the server's terminal list. The activity's fetchTerminalList
 * runs on a background thread, and the result is checked on the UI thread. A null or empty list
 * finishes the activity. An error in the first entry shows a toast and finishes it. An entry whose
 * device and model equal Build.DEVICE and Build.MODEL stores device_chk=OK in the terminal_chk
 * preferences.
 */
package jp.co.soltavex.gangroad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.soltavex.gangroad.tasks.AppLog;

class DeviceCheckTask extends AsyncTask<Void, Integer, ArrayList> {
    final SplashActivity activity;

    DeviceCheckTask(SplashActivity activity){
        this.activity = activity;
    }

    @Override
    protected ArrayList doInBackground(Void... args) {
        return loadTerminalList(args);
    }

    @Override
    protected void onPostExecute(ArrayList result) {
        handleTerminalList(result);
    }

    /**
     * Runs on the AsyncTask worker thread; the list is passed unchanged to onPostExecute.
     */
    protected ArrayList loadTerminalList(Void... args) {

        ArrayList terminalList = activity.fetchTerminalList();

        AppLog.debug("------------ doInBackground() ----------", "terminal.background.list:"+terminalList);

        return terminalList;
    }

    /**
     * Runs on the UI thread, which the Toast and finish calls need.
     */
    protected void handleTerminalList(ArrayList terminalList) {

        AppLog.debug("------------ onPostExecute() ----------", "terminal.onPostExecute:"+terminalList);

        //　取得したリストの内容をチェック（端末チェック）
        if (terminalList != null && terminalList.size()>0) {

            // エラーがあるかどうかをチェックする
            TerminalEntry firstEntry = (TerminalEntry) terminalList.get(0);
            // Only the first entry is checked for an error; a null or empty error string means the
            // list is usable.
            if (firstEntry.error != null && !"".equals(firstEntry.error)) {
                Toast.makeText(activity, "Unable to connect to server.", Toast.LENGTH_LONG).show();
                activity.finish();
            }

            // 初回起動チェック開始
            String myDevice = Build.DEVICE;
            String myModel = Build.MODEL;

            // Stops at the first device-and-model match; with no match the preference is left
            // unwritten.
            for (int i=0; i<terminalList.size(); i++) {
                TerminalEntry entry = (TerminalEntry) terminalList.get(i);
                if (myDevice.equals(entry.device) && myModel.equals(entry.model)) {
                    // プリファレンス取得
                    SharedPreferences prefs = activity.getSharedPreferences("terminal_chk", Context.MODE_PRIVATE);
                    // プリファレンス操作開始
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("device_chk", "OK");
                    editor.commit();
                    AppLog.debug("------------- first chk OK ---------", "terminal.firstChk.OK");
                    break;
                }
            }
        } else {
            activity.finish();
        }
    }
}
