/*
 * Stand-in for the CA Reward offerwall screen (jp.co.CAReward_Media.CARMIntent), an ad service
 * that is not rebuilt: an empty screen that the app can open with its extras.
 */
package jp.co.CAReward_Media;

import android.app.Activity;

public class CARMIntent extends Activity {
}
