/*
 * Runs an Android service that hands a plugin object to a binding host app and passes USB events
 * on to it. onCreate gets the USB manager, builds the permission PendingIntent, registers one
 * receiver for permission, attach and detach broadcasts, and starts a license check. onBind
 * accepts only intents whose action has the same last dotted segment as the IPluginFunctions class
 * name. On the first accepted bind it records the host package's version code and creates a
 * PluginFunctions object, which it returns to that bind and every later one. License callbacks
 * store their outcome in a LicenseCheckResult that getLicenseCheckResult exposes.
 */
package com.android.tcplugins.FileSystem;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import de.bratano.tcplugin.ConstData;
import de.bratano.tcplugins.usbstick.LicenseCheckResult;
import de.bratano.tcplugins.usbstick.PluginFunctions;
import de.bratano.tcplugins.usbstick.R;
import de.bratano.tcplugins.usbstick.TCStarter;

public class PluginService extends Service{

    private static final String TAG = "TCUSBSTICK.PlgSvc";
    /**
     * Created in onCreate and handed to PluginFunctions on first bind, so binding before onCreate
     * would pass null.
     */
    private PendingIntent mPermissionIntent;
    private static final String ACTION_USB_PERMISSION =
            "com.android.example.USB_PERMISSION";

    private UsbManager mUsbManager;
    
    // Null until the first client binds; the receiver ignores USB events until then.
    PluginFunctions pluginFunctions = null;

  private static final String ACTION_USB_DEVICE_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
  private static final String ACTION_USB_DEVICE_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";
  private LicenseCheckerCallback mLicenseCheckerCallback;
  private LicenseChecker mChecker;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive");

        String action = intent.getAction();
        // Permission replies come back through the PendingIntent built in onCreate, which carries
        // this action.
        if (ACTION_USB_PERMISSION.equals(action)) {
          Log.i(TAG, "USB_PERMISSION");
            // Locks the receiver instance, not the service.
            synchronized (this) {
              UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
              if (device != null) {
            	// Any result other than "ok" is logged as the reason and ends handling, so
            	// non-mass-storage devices never reach pluginFunctions.
            	String res = TCStarter.checkMassStorageDevice(device);
            	if (!res.equals("ok")) {
            		Log.i(TAG, res);
            		return;
            	}
            	Log.i(TAG, "device '"+device+"' has mass storage interface");
              // Both the broadcast's granted flag and a fresh hasPermission query must agree
              // before the plugin is told.
              if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                      && mUsbManager != null && mUsbManager.hasPermission(device)) {
                Log.d(TAG, "permission granted for device " + device);
                if (pluginFunctions != null) pluginFunctions.permissionGranted(mUsbManager);

              } else {
                Log.d(TAG, "permission denied for device " + device);
              }
            }
          }
        } else if(ACTION_USB_DEVICE_ATTACHED.equals(action)) {
      	  Log.i(TAG, "USB_DEVICE_ATTACHED");
      	  if (pluginFunctions != null) pluginFunctions.attachDevice();

        } else if(ACTION_USB_DEVICE_DETACHED.equals(action)) {
      	  Log.i(TAG, "USB_DEVICE_DETACHED");
      	  if (pluginFunctions != null) pluginFunctions.detachDevice();
        }
            
        }
    };

@Override
public IBinder onBind(Intent intent) {
	Log.i(TAG, "onBind");
	String s1 = IPluginFunctions.class.getName();
	String s2 = intent.getAction();
	
	// Keeps the dot in each suffix: "a.b.IPluginFunctions" and "x.IPluginFunctions" both yield
	// ".IPluginFunctions" and match. A name with no dot, or only a leading dot, gives an index of
	// zero or below and is refused.
	int p1 = s1.lastIndexOf('.');
	int p2 = s2.lastIndexOf('.');
	Log.i("USBSTICK", "S1='"+s1+"', S2='"+s2+"'");
	if (!(p1 > 0 && p2 > 0 && s1.substring(p1).equals(s2.substring(p2)))) 
		return null; // binding doesn't match
	
	// Creates the plugin object only once, so all clients share it and its USB state.
	if (pluginFunctions == null) {
	    Log.i(TAG, "onBind");
	    try {
	    	// Stays -1 when the host package is not installed, since the catch leaves it
	    	// unchanged.
	    	tcVersionCode = -1;
 	
		    PackageInfo pi = getPackageManager().getPackageInfo( "com.ghisler.android.TotalCommander",
		                PackageManager.GET_META_DATA );
		    Log.i(TAG, "TotalCommander versionCode="+pi.versionCode);
		    Log.i(TAG, "TotalCommander versionName="+pi.versionName);
		    tcVersionCode = pi.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
		    Log.i(TAG, "TotalCommander Package not found", e);
	    }
		pluginFunctions = new PluginFunctions(this, mPermissionIntent);
	}
    return pluginFunctions;
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i(TAG, "onStartCommand");
    // Asks the system to recreate the service after it is killed while started.
    return START_STICKY;
}

    NotificationManager mNM;
    
@Override
public void onCreate() {
    Log.i(TAG, "onCreate");
    mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
    // Request code 0 and flags 0, with an intent carrying only the action; the receiver reads the
    // device from the extras the USB manager adds.
    mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
    registerReceiver(mUsbReceiver, filter);

    IntentFilter filter2 = new IntentFilter(ACTION_USB_DEVICE_ATTACHED);
    registerReceiver(mUsbReceiver, filter2);

    IntentFilter filter3 = new IntentFilter(ACTION_USB_DEVICE_DETACHED);
    // The same receiver is registered under three filters; the single unregisterReceiver in
    // onDestroy removes all.
    registerReceiver(mUsbReceiver, filter3);

    mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    Toast.makeText(this, R.string.remote_service_started, Toast.LENGTH_SHORT).show();

    // Runs last, so the license check starts only after the receivers are registered.
    initLicenseChecker();    
}

@Override
public void onDestroy() {

    Log.i(TAG, "onDestroy");

  unregisterReceiver(mUsbReceiver);

    // Cancel the notification.
    mNM.cancel(R.string.remote_service_started);

    // Tell the user we stopped.
    Toast.makeText(this, R.string.remote_service_stopped, Toast.LENGTH_SHORT).show();
    
    // Null-checked because it is cleared here, so a second teardown will not call onDestroy twice.
    if(null != mChecker){
        mChecker.onDestroy();
        mChecker = null;
    }
    
}
    /**
     * Null until initLicenseChecker runs from onCreate; the callbacks write to it, so it must
     * exist before any check completes.
     */
    private LicenseCheckResult licenseCheckResult;

	/**
	 * 0 before the first bind, -1 if the host package was not found, otherwise its versionCode.
	 */
	int tcVersionCode;

public LicenseCheckResult getLicenseCheckResult() {
	return licenseCheckResult;
}

/**
 * Results arrive asynchronously after doCheck; each method records the outcome in
 * licenseCheckResult before logging.
 */
private class MyLicenseCheckerCallback implements LicenseCheckerCallback{

        @Override
        public void allow(int reason) {
            licenseCheckResult.setAllow(reason);
            displayResult("allow");
        }

        @Override
        public void dontAllow(int reason) {
            licenseCheckResult.setDontAllow(reason);
            displayResult("do not allow");

            String data = String.format("do not allow, reason '%d'", reason);
            displayResult(data);
        }

        @Override
        public void applicationError(int errorCode) {
            licenseCheckResult.setError(errorCode);
        String data = String.format("application error '%d'", errorCode);
        displayResult(data);

        }

        private void displayResult(String result) {
        }

    }

public void initLicenseChecker() {
    String deviceId;
    deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    licenseCheckResult = new LicenseCheckResult(deviceId);
    mLicenseCheckerCallback = new MyLicenseCheckerCallback();
    mChecker = new LicenseChecker(
        this, new ServerManagedPolicy(this,
            new AESObfuscator(ConstData.SALT, getPackageName(), deviceId)),
        "BASE64_PUBLIC_KEY_PLACEHOLDER");
    doCheck();
}
/**
 * call the checkAccess method on the LicenseChecker.
 */
public void doCheck () {
    // Needs mChecker set, so valid only after initLicenseChecker and before onDestroy clears it.
    mChecker.checkAccess(mLicenseCheckerCallback);
}

public int getTcVersionCode() { return tcVersionCode; }
}
