/*
 * Splash screen that prepares the app before the game. onCreate checks the device and clears the
 * cache directory when the image cache is older. It then either posts a SplashStartRunnable after
 * 300 ms, when a game is already running, or starts background setup and a referrer sender.
 * onResume shows the flipper and posts a HostSelectRunnable after 3.5 seconds, replacing any
 * earlier one; showVideoSplash later switches the flipper to a video. The activity finishes at
 * once on devices matched by isBlueStacks, and onDestroy does its cleanup only on other devices.
 */
package jp.co.soltavex.gangroad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import jp.co.soltavex.gangroad.tasks.AppLog;
import jp.co.soltavex.gangroad.tasks.AppUtils;

public class SplashActivity extends Activity implements SensorEventListener {

	private static String TAG = SplashActivity.class.getSimpleName();
	
	/**
	 * Static and read by ImageCashService, so setting it forces the image cache to be rebuilt
	 * whatever the stored version.
	 */
	public static boolean forceUpdate = false; // 強制リソース更新
	
	final String[] environments = new String[]{"dev", "staging", "本番", "local", "dev2", "dev3", "dev4", "dev5", "dev6"};
	
	private AlertDialog dialog = null;
	private ViewFlipper flipper = null;
	private Handler handler;
	private Runnable hostSelectRunnable;
	/**
	 * Set true again by every reading from the sensor listeners registered in checkTerminal.
	 */
	boolean sensorTriggered = true;
	private SensorManager sensorManager;

	public static int splashMode = 2;
	private VideoView videoView = null;

	private com.valdadex.ReferrerSender referrerSender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs before the layout is set; it may start a DeviceCheckTask and registers the sensor
		// listeners.
		checkTerminal();

		requestWindowFeature(Window.FEATURE_NO_TITLE); // ウィンドウタイトル消去
		
		setContentView(R.layout.splash);
		
	    SharedPreferences imgCashPrefs = getSharedPreferences("gangroad_contents_img_cash", Context.MODE_PRIVATE);
	    String version = imgCashPrefs.getString("version", "");
	    // The stored value is the app version name written by ImageCashService. For example, 4.2
	    // parses below 5.0 and clears the cache directory, while 5.1.0 fails to parse, is caught,
	    // and clears nothing.
	    if(!version.equals("")) {
	    	try {
		    	double imgCacheVersionDouble = Double.parseDouble(version);
		    	AppLog.info(TAG, "imgCacheVersionDouble=" + imgCacheVersionDouble);
		    	if(imgCacheVersionDouble<5.0) {
		    		AppUtils.clearAppData(getCacheDir());
		    	}
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    }
		
	    // With the game already started, the flipper is hidden and SplashStartRunnable runs after
	    // 300 ms instead of repeating the setup.
	    if(MainActivity.isGameStarted) {
        	findViewById(R.id.view_flipper).setVisibility(View.INVISIBLE);
        	new Handler().postDelayed(new SplashStartRunnable(this), 300);
	    } else {
		    // Reset before the background work starts; the flag is static on MainActivity.
		    MainActivity.downloadCompleted = false;
			try {
				startBackgroundWork();
				referrerSender = new com.valdadex.ReferrerSender(this);
				referrerSender.start();
			} catch (Exception e) {
				// A failure in either step is only printed, so the splash carries on without it.
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * Scans every sensor the device reports and returns true as soon as one name contains the
	 * searched text; sensors with no name are passed over.
	 */
	private boolean isBlueStacks() {
		
        SensorManager sm = (SensorManager)getSystemService(SENSOR_SERVICE);  
        
        boolean ret = false;
        
        List<Sensor> sensors = sm.getSensorList(Sensor.TYPE_ALL);
        for(Sensor sensor : sensors) {
        	if(null != sensor.getName() && -1 != sensor.getName().indexOf("BlueStacks")) {
        		ret = true;
        		break;
        	}
        }
		
		return ret;
	}
	
	/**
	 * Only devices reporting no software version go through DeviceCheckTask, and a stored OK skips
	 * it on later launches.
	 */
	private void checkTerminal() {
		
        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);  

        String softwareVersion = telManager.getDeviceSoftwareVersion();
        AppLog.info("------- softwareVersion ---------", "terminal.val:" + softwareVersion);
        if(softwareVersion == null) {
        	SharedPreferences deviceChkPref = getSharedPreferences("terminal_chk", Context.MODE_PRIVATE);
        	String deviceChk = deviceChkPref.getString("device_chk", null);
        	AppLog.info("------------ deviceChk ----------", "terminal.deviceChk:" + deviceChk);
        	if(deviceChk != null && "OK".equals(deviceChk)) {
        		AppLog.info("------------ already OK ----------", "terminal.already.OK");
        	    // This early return also skips the sensor registration below, so such devices get
        	    // no sensor listeners.
        	    return;
        	}
        	DeviceCheckTask task = new DeviceCheckTask(this);
        	task.execute();
        }
        
		/**
		 * 以下センサー処理
		 */
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		// 地磁気センサー
		sensorManager.registerListener(this, 
		sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
		// 加速度センサー
		sensorManager.registerListener(this, 
		sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public void onSensorChanged(SensorEvent event) {
		sensorTriggered = true;
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	
        AppLog.info(TAG, "onResume");

        // Checked on every resume; finishing here means onDestroy repeats the check and skips its
        // cleanup.
        if(this.isBlueStacks()) {
        	finish();
        	return;
        }

        if(!MainActivity.isGameStarted) {
	        this.flipper = (ViewFlipper) findViewById(R.id.view_flipper);
	        this.flipper.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
	        this.flipper.showNext();
	        // 一時停止前に予約した分は取り消す
	        if(null != handler && null != hostSelectRunnable) {
	            handler.removeCallbacks(hostSelectRunnable);
	        }
	        handler = new Handler();
	        hostSelectRunnable = new HostSelectRunnable(this);
	        // The runnable is removed only by the next onResume or by onDestroy, not by onPause.
	        handler.postDelayed(hostSelectRunnable, 3500);
        }
    }
    
    /**
     * 端末情報リストを取得
     * @return JSONリスト
     */
    final ArrayList fetchTerminalList() {
		
        // A non-200 status returns null. An UnknownError or any Exception returns one
        // TerminalEntry whose error is the exception message, which may itself be null.
        ArrayList terminalList = null;

		HttpClient httpClient = new DefaultHttpClient();
		
        HttpGet httpGet;
        if(forceUpdate) {
			httpGet = new HttpGet("http://cdn.example/5xhaz/android/terminal_list.json");
        } else {
			httpGet = new HttpGet("http://cdn.example/5xhaz/android/terminal_list.json");
        }
        
		try {
			// サーバーにリクエスト
			HttpResponse res = httpClient.execute(httpGet);
			int status = res.getStatusLine().getStatusCode();
			
	        AppLog.info("------------- status code -----------", "terminal.status:" + status);
			if(HttpURLConnection.HTTP_OK == status) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				HttpEntity entity = res.getEntity();
				entity.writeTo(outputStream);
				
				terminalList = AppUtils.parseTerminalList(outputStream.toString());
			}
		} catch (UnknownError e) {
            AppLog.error(TAG, e.getMessage(), e);
            terminalList = new ArrayList();
            TerminalEntry errEntry = new TerminalEntry();
            errEntry.error = e.getMessage();
            terminalList.add(errEntry);
			
		} catch (Exception e) {
            AppLog.error(TAG, e.getMessage(), e);
            terminalList = new ArrayList();
            TerminalEntry errEntry = new TerminalEntry();
            errEntry.error = e.getMessage();
            terminalList.add(errEntry);
		}
		return terminalList;
	}
	
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
	
	/**
	 * アニメーション終了後の処理を実行
	 * @param flipper ViewFlipper
	 * @param videoView VideoView
	 */
	private void scheduleVideo(ViewFlipper flipper, VideoView videoView) {
        // SplashAnimationRunnable receives the flipper and video view and runs 3 seconds after
        // scheduling.
        Handler delayHandler = new Handler();
        Runnable runnable = new SplashAnimationRunnable(this, flipper, videoView);
        delayHandler.postDelayed(runnable, 3000);
	}
	
	/**
	 * VideoSplash表示処理
	 */
	final void showVideoSplash() {
        // Needs onResume to have assigned flipper, since that field is set only there.
        flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        flipper.showNext();
        
        // The image background is removed and replaced by black behind the video.
        this.findViewById(R.id.splash_image_view).setBackgroundDrawable(null);
        findViewById(R.id.splash_image_view).setBackgroundColor(Color.BLACK);
        
		this.videoView = (VideoView) findViewById(R.id.video_view);
		// The raw resource is looked up by name at run time; a missing opening02 gives id 0.
		int resId = this.getResources().getIdentifier("opening02", "raw", this.getPackageName());
		Uri videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + resId);
		videoView.setVideoURI(videoUri);
		scheduleVideo(flipper, videoView);
		
		// Completion and touch handling are passed to listeners that hold this activity.
		videoView.setOnCompletionListener(new SplashVideoCompletionListener(this));
		videoView.setOnTouchListener(new SplashTouchListener(this));
		
	}
	
	/*
	 *  ユーザー操作で画面を離れたら、その時点で処理を終了する
	 */
    @Override
    protected void onUserLeaveHint() {
		onDestroy();
		finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // センサーの登録取り消し
        if(sensorManager != null) {
        	// Stops sensor callbacks while the activity is not in the foreground.
        	sensorManager.unregisterListener(this);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // On matched devices onResume has already finished the activity, and this block is
        // skipped.
        if(!this.isBlueStacks()) {
	        if(null != handler && null != hostSelectRunnable) {
	            handler.removeCallbacks(hostSelectRunnable);
	            handler = null;
	            hostSelectRunnable = null;
	        }
	        
	        if(null != this.dialog) {
	        	if(null != this.dialog && this.dialog.isShowing()) {
	        		this.dialog.dismiss();
	        		this.dialog = null;
	        	}
	        }
	        
	        // Clears the splash image background so the view no longer holds the drawable.
	        findViewById(R.id.splash_image_view).setBackgroundDrawable(null);
	        
	        if(null != this.videoView) {
	        	if(this.videoView.isPlaying()) {
	        		this.videoView.stopPlayback();
	        	}
	        	this.videoView = null;
	        }
        }
    }

	/**
	 * AckSetupRunnable runs on its own thread, off the main thread.
	 */
	private void startBackgroundWork() {
		(new Thread(new AckSetupRunnable(this))).start();
	}
}
