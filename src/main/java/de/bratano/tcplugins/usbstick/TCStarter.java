/*
 * Acts as the settings and launcher screen for a USB mass-storage plugin and hands attached sticks
 * to an external file manager app. On each resume it scans the attached USB devices. After a
 * USB-changed intent it either posts a delayed launch of the file manager, if some device already
 * has permission, or asks the system for permission on each mass-storage device that lacks it.
 * User options are read from and written to a SimplePersistence store and mirrored into static
 * flags on PluginFunctions, which the rest of the plugin reads. The info text field also takes
 * typed commands for license handling and feeds the mailed problem report.
 */
package de.bratano.tcplugins.usbstick;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import de.bratano.tcplugins.usbstick.interfaces.FileFactory;
import de.bratano.tcplugins.usbstick.ntfs.NTFSFileFactoryImpl;
import de.bratano.tcplugins.usbstick.util.SimplePersistence;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.HashMap;

public class TCStarter extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	  /**
	   * The same action string is used for the PendingIntent passed to requestPermission and for
	   * the filter of mUsbReceiver, so the system's reply to a permission request reaches that
	   * receiver.
	   */
	  private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	  private PendingIntent mPermissionIntent;
	  private static final String TAG = "USBSTCK";

	  // Storage Permissions
	  private static final int REQUEST_EXTERNAL_STORAGE = 1;
	  /**
	   * Both permissions are requested together whenever either one is missing.
	   */
	  private static String[] PERMISSIONS_STORAGE = {
	          Manifest.permission.READ_EXTERNAL_STORAGE,
	          Manifest.permission.WRITE_EXTERNAL_STORAGE
	  };

	  /**
	   * The spinner position is used directly as an index into this array. For example, the
	   * default index 3 gives a delay of 1000 ms.
	   */
	  private static final long autostartDelayMillis[] = { 0L, 250L, 500L, 1000L, 2000L, 3000L, 4000L, 5000L };
	  private static final int DEFAULT_AUTOSTART_DELAY = 3;
	  
	  private Button btStartTC;
	  private Button btPermissions;
	  private Button btEject;
	  private Button btMailProblem;
	  private CheckBox cbDebugMode;
	  private CheckBox cbExtendedDebugMode;
	  private CheckBox cbDumpAllReadAccess;
	  private CheckBox cbImageThumbnails;
	  private CheckBox cbAutostartTC;
	  private Spinner spAutostartDelay;
	  /**
	   * Always kept within the bounds of autostartDelayMillis by checkAutostartDelayIndexRange,
	   * because scanUsbDevices indexes the array with it unchecked.
	   */
	  private int autostartDelayIndex;
	  private EditText etInfoText;
	  /**
	   * Recomputed by every scanUsbDevices call. It is true only if some device without permission
	   * reports a mass-storage interface 0.
	   */
	  private boolean requestPermissionPossible;
	  private boolean isAutostartTC;
	/**
	 * Holds the intent that started or re-delivered the activity until onResume consumes it and
	 * clears it.
	 */
	private Intent lastIntent;
	  /**
	   * Bound to the main looper, so the delayed launch runs on the UI thread. onDestroy clears it
	   * so no launch fires after the activity is gone.
	   */
	  private final Handler autostartHandler = new Handler(Looper.getMainLooper());

	  @Override
	  public void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    // Keeps an intent that onNewIntent has already stored, and otherwise takes the launch
		    // intent for onResume to evaluate.
		    if (lastIntent == null) {
		        lastIntent = getIntent();
		    }
		    setContentView(R.layout.main);
		    setTitle(getText(R.string.app_name) + " " + getVersion());
		    btStartTC = (Button) findViewById(R.id.btStartTC);
		    btPermissions = (Button) findViewById(R.id.btPermissions);
		    btEject = (Button) findViewById(R.id.btEject);
		    btMailProblem = (Button) findViewById(R.id.btMailProblem);
		    cbDebugMode = (CheckBox) findViewById(R.id.cbDebugMode);
		    cbExtendedDebugMode = (CheckBox) findViewById(R.id.cbExtendedDebugMode);
		    cbDumpAllReadAccess = (CheckBox) findViewById(R.id.cbDumpAllReadAccess);
		    cbImageThumbnails = (CheckBox) findViewById(R.id.cbImageThumbnails);
		    cbAutostartTC = (CheckBox) findViewById(R.id.cbAutostartTC);
		    spAutostartDelay = (Spinner) findViewById(R.id.spAutostartDelay);
		    etInfoText = (EditText) findViewById(R.id.etInfoText);
		    SimplePersistence persistence = new SimplePersistence(this, "TCUSBSTICKPLUGIN");
		    boolean isDebugMode = persistence.getBoolean("DebugMode", false);
		    boolean isExtendedDebugMode = persistence.getBoolean("ExtendedDebugMode", false);		    
		    boolean isDumpAllReadAccess = persistence.getBoolean("DumpAllReadAccess", false);		    
		    boolean isImageThumbnails = persistence.getBoolean("ImageThumbnails", true);		    
		    isAutostartTC = persistence.getBoolean("AutostartTC", true);		    
		    // A stored index outside the delay array, such as 8 or -1, falls back to the default
		    // of 3.
		    autostartDelayIndex = checkAutostartDelayIndexRange(persistence.getInt("AutostartDelayIndex", DEFAULT_AUTOSTART_DELAY));		    
		    // The static flags are set before any UI wiring, so plugin code reading
		    // PluginFunctions sees the persisted choices even if this screen is never touched.
		    PluginFunctions.isUserDebugMode = isDebugMode;
		    PluginFunctions.isUserExtendedDebugMode = isExtendedDebugMode;
		    PluginFunctions.isUserDumpAllReadAccess = isDumpAllReadAccess;
		    PluginFunctions.isUserImageThumbnails = isImageThumbnails;
		    cbDebugMode.setChecked(isDebugMode);
		    cbExtendedDebugMode.setChecked(isExtendedDebugMode);
		    // The two sub-options can only be toggled while plain debug mode is on. Their checked
		    // state is kept even when it is off.
		    cbExtendedDebugMode.setEnabled(isDebugMode);
		    cbDumpAllReadAccess.setChecked(isDumpAllReadAccess);
		    cbDumpAllReadAccess.setEnabled(isDebugMode);
		    cbImageThumbnails.setChecked(isImageThumbnails);
		    cbAutostartTC.setChecked(isAutostartTC);
		    spAutostartDelay.setEnabled(isAutostartTC);
		    spAutostartDelay.setSelection(autostartDelayIndex);
		    btStartTC.setOnClickListener(this);
		    btPermissions.setOnClickListener(this);
		    btEject.setOnClickListener(this);
            btMailProblem.setOnClickListener(this);
		    cbDebugMode.setOnClickListener(this);
		    cbExtendedDebugMode.setOnClickListener(this);
		    cbDumpAllReadAccess.setOnClickListener(this);
		    cbImageThumbnails.setOnClickListener(this);
		    cbAutostartTC.setOnClickListener(this);
		    spAutostartDelay.setOnItemSelectedListener(this);
		    // Register for USB permission for all detected USB devices
		    mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
		    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		    registerReceiver(mUsbReceiver, filter);
		    verifyStoragePermissions();
	  }
	  
	/**
	 * Checks if we have permission to read from / write from the external storage.
	 */
	public void verifyStoragePermissions() {
        // The read permission is checked only after write is granted. Any missing one leads to a
        // single request for both.
        int permissionWrite = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionWrite == PackageManager.PERMISSION_GRANTED) {
            permissionWrite = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (permissionWrite != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
	}

	/**
	 * Clamps by replacement, not by limiting. Any out-of-range index becomes
	 * DEFAULT_AUTOSTART_DELAY rather than the nearest valid one.
	 */
	private int checkAutostartDelayIndexRange(int idx) {
	    if (idx < 0 || idx >= autostartDelayMillis.length) {
	        return DEFAULT_AUTOSTART_DELAY;
        }
        return idx;
    }


    /**
     * Android calls this before onResume for a re-delivered intent, so onResume picks up the
     * newest one.
     */
    @Override
	protected void onNewIntent(Intent intent) {
		this.lastIntent = intent;
    }

	@Override
	public void onResume () {
		super.onResume();
		// The intent is cleared after reading so that a later resume without a new intent, for
		// example returning from another app, does not trigger autostart or auto-permission again.
		Intent intent = this.lastIntent;
		this.lastIntent = null;
		Log.i(TAG, "INTENT: "+intent);
		// Only an extra flag explicitly set to true counts as a USB change. A missing extra or
		// missing extras bundle gives false.
		boolean isUsbChanged = intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("de.bratano.tcplugins.usbstick.USB_CHANGED", false);
		scanUsbDevices(isUsbChanged);
		btPermissions.setEnabled(requestPermissionPossible);
		setEjectButtonEnable();
	}
	
	/**
	 * Eject is offered only while the last file factory in PluginFunctions is the NTFS
	 * implementation. A null factory fails instanceof and disables the button.
	 */
	private void setEjectButtonEnable() {
		FileFactory fileFactory = PluginFunctions.getLastFileFactory();
		boolean isNtfsFileFactory = fileFactory instanceof NTFSFileFactoryImpl;
		btEject.setEnabled(isNtfsFileFactory);
	}
	
	  /**
	   * Runs in two passes. The first classifies every device as permitted, requestable (mass
	   * storage without permission) or not mass storage. The second acts only when isUsbChanged is
	   * true. Autostart wins over permission requests: with one permitted stick and one
	   * unpermitted stick, only the delayed launch happens.
	   */
	  private void scanUsbDevices(boolean isUsbChanged) {
		    UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
		    HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		    requestPermissionPossible = false;
		    boolean isAnyPermissionGranted = false;
		    for (String name : deviceList.keySet()) {
		    		UsbDevice device = deviceList.get(name);
		    		if (manager.hasPermission(device)) {
		    			Log.i(TAG, "device '"+name+"': PERMISSION GRANTED");
		    			isAnyPermissionGranted = true;
		    		} else {
			    		String massStorageCheck = checkMassStorageDevice(device);
			    		if (massStorageCheck.equals("ok")) {
			    			Log.i(TAG, "device '"+name+"': request permission possible");
			    			requestPermissionPossible = true;			    			
			    		} else {
				    		Log.i(TAG, "device '"+name+"': NO MASS STORAGE DEVICE ("+massStorageCheck+")");
			    		}
		    		}
		    }
		    if (isUsbChanged && isAnyPermissionGranted && isAutostartTC) {
		    	Log.i(TAG, "AUTOSTARTING TOTAL COMMANDER");
				// Safe to index unchecked because autostartDelayIndex is always range-checked when
				// it is assigned.
				long currentAutostartDelayMillis = autostartDelayMillis[autostartDelayIndex];
				Log.i(TAG, "AUTOSTARTING DELAY "+currentAutostartDelayMillis+" MILLIS");
				// Total Commander starts after the delay; the main thread is not blocked meanwhile.
				autostartHandler.postDelayed(this::startTotalCommander, currentAutostartDelayMillis);
		    } else if (isUsbChanged && requestPermissionPossible) {
		    	Log.i(TAG, "AUTOREQUESTING PERMISSIONS");
			    // Repeats the first pass's filter so that permission is requested only for
			    // unpermitted devices whose interface 0 is mass storage. The answers arrive later
			    // at mUsbReceiver.
			    for (String name : deviceList.keySet()) {
			    		UsbDevice device = deviceList.get(name);
			    		if (!manager.hasPermission(device)) {
				    		String massStorageCheck = checkMassStorageDevice(device);
				    		if (massStorageCheck.equals("ok")) {
				    			Log.i(TAG, "device '"+name+"': REQUEST PERMISSION");
					            manager.requestPermission(device, mPermissionIntent);
				    		}
			    		}
			    }
		    }
	  }

	  @Override
	  public void onDestroy() {
	    super.onDestroy();
	    DbgLog.i(TAG, "onDestroy");
	    // Cancels a pending delayed launch before the receiver is unregistered, so a destroyed
	    // activity does not start the file manager.
	    autostartHandler.removeCallbacksAndMessages(null);
	    unregisterReceiver(mUsbReceiver);
	  }

	  /**
	   * Buttons and checkboxes share this listener, and the view is matched by identity against
	   * the stored references.
	   */
	  @Override
	  public void onClick(View v) {
		  if (v == btStartTC) {
			  startTotalCommander();
		  } else if (v == btPermissions) {
			  grantUsbDevicesPermissions();
		  } else if (v == btEject) {
			  ejectUsbDevices();
		  } else if (v == btMailProblem) {
			  mailProblemReport();
		  } else if (v == cbDebugMode) {
			  changeDebugMode(cbDebugMode);
		  } else if (v == cbExtendedDebugMode) {
			  changeDebugMode(cbExtendedDebugMode);
		  } else if (v == cbDumpAllReadAccess) {
			  changeDebugMode(cbDumpAllReadAccess);
		  } else if (v == cbImageThumbnails) {
			  changeImageThumbnails();
		  } else if (v == cbAutostartTC) {
			  changeAutostartTC();
		  }
	  }

	  @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          if (parent == spAutostartDelay) {
              // changeAutostartDelay ignores selections equal to the stored index, so repeated or
              // initial callbacks write nothing.
              changeAutostartDelay();
          }
      }

	  @Override
      public void onNothingSelected(AdapterView<?> parent) {
          if (parent == spAutostartDelay) {
              changeAutostartDelay();
          }
      }

    /**
     * Turning on plain debug mode takes two steps. The box is unchecked at once and is rechecked
     * and saved only from the dialog's Yes button. Choosing No or cancelling leaves the stored
     * setting untouched. Turning any box off, or turning on a sub-option, saves right away.
     */
    private void changeDebugMode(CheckBox debugMode) {
		if (debugMode.isChecked()) {
			if (debugMode == cbDebugMode) {
				// force uncheck and let the user insist on debug mode by asking him been sure
				debugMode.setChecked(false);
		    	new AlertDialog.Builder(this).
			    	setMessage("Are you sure you want to activate Debug-Mode?"+
			    			"\nIf the Debug-Mode is activated, a lot of debug information" +
			    			"\nis collected and if an error occurrs this collected debuginformation is attached to the error report which can be"+
			    			"sent via email."
			    		).setCancelable(true).setPositiveButton("Yes, Activate Debug-Mode",
            		    new DialogInterface.OnClickListener() {
              		    	public void onClick(DialogInterface dialog, int id) {
                				cbDebugMode.setChecked(true);
                				setDebugMode();
              		    	}
              		    }).setNegativeButton("No", null).show();
			} else {
				// only the extended-debug or do data dump
				setDebugMode();
			}
		} else {
			setDebugMode();					
		}
    }
	  
    private void changeImageThumbnails() {
	  // The static flag is updated before commit, so the plugin sees the new value even if the
	  // write is slow.
	  boolean isImageThumbnails = cbImageThumbnails.isChecked();
      SimplePersistence persistence = new SimplePersistence(this, "TCUSBSTICKPLUGIN");
      persistence.putBoolean("ImageThumbnails", isImageThumbnails);
      PluginFunctions.isUserImageThumbnails = isImageThumbnails;
      persistence.commit();
      if (isImageThumbnails) {
          Toast.makeText(this, "Thumbnails for images will be shown.", Toast.LENGTH_SHORT).show();
      } else {
          Toast.makeText(this, "Thumbnails for images deactivated.", Toast.LENGTH_SHORT).show();
      }
    }
    
    private void changeAutostartTC() {
        // Only the persisted flag and the field change here. The delay spinner keeps its value and
        // is merely enabled or greyed out.
        this.isAutostartTC = cbAutostartTC.isChecked();
        SimplePersistence persistence = new SimplePersistence(this, "TCUSBSTICKPLUGIN");
        persistence.putBoolean("AutostartTC", isAutostartTC);
        persistence.commit();
        if (isAutostartTC) {
            spAutostartDelay.setEnabled(true);
            Toast.makeText(this, "Start Total Commander when a USB-Stick is attached.", Toast.LENGTH_SHORT).show();
        } else {
            spAutostartDelay.setEnabled(false);
            Toast.makeText(this, "Autostart switched off.", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void changeAutostartDelay() {
        // An INVALID_POSITION result is treated as the default index 3 before comparing and
        // saving.
        int delayIndex = spAutostartDelay.getSelectedItemPosition();
        if (delayIndex == AdapterView.INVALID_POSITION) {
            delayIndex = DEFAULT_AUTOSTART_DELAY;
        }
        if (delayIndex != this.autostartDelayIndex) {
            this.autostartDelayIndex = checkAutostartDelayIndexRange(delayIndex);
            SimplePersistence persistence = new SimplePersistence(this, "TCUSBSTICKPLUGIN");
            persistence.putInt("AutostartDelayIndex", this.autostartDelayIndex);
            persistence.commit();
        }
    }

    /**
     * Reads the old persisted values first so it can show a toast only when something actually
     * changed. Re-saving identical states is silent.
     */
    private void setDebugMode() {
	  	boolean isDebugMode = cbDebugMode.isChecked();
	  	boolean isExtendedDebugMode = cbExtendedDebugMode.isChecked();
		boolean isDumpAllReadAccess = cbDumpAllReadAccess.isChecked();
      SimplePersistence persistence = new SimplePersistence(this, "TCUSBSTICKPLUGIN");
	  	boolean oldDebugMode = persistence.getBoolean("DebugMode", false);
	  	boolean oldExtendedDebugMode = persistence.getBoolean("ExtendedDebugMode", false);
        boolean oldDumpAllReadAccess = persistence.getBoolean("DumpAllReadAccess", false);
      persistence.putBoolean("DebugMode", isDebugMode);
      persistence.putBoolean("ExtendedDebugMode", isExtendedDebugMode);
      persistence.putBoolean("DumpAllReadAccess", isDumpAllReadAccess);
      PluginFunctions.isUserDebugMode = isDebugMode;
      PluginFunctions.isUserExtendedDebugMode = isExtendedDebugMode;
      PluginFunctions.isUserDumpAllReadAccess = isDumpAllReadAccess;
      persistence.commit();
	  	if ((oldDebugMode != isDebugMode) || (oldExtendedDebugMode != isExtendedDebugMode) || (oldDumpAllReadAccess != isDumpAllReadAccess)) {
        // The message goes by priority: dump over extended over plain debug. For example, debug on
        // with both sub-options checked reports the dump mode.
        Toast.makeText(this, isDebugMode?(isDumpAllReadAccess?"DUMP USB-Stick data to file is activated":(isExtendedDebugMode?"Extended-Debug-Mode activated":"Debug-Mode activated")):"Returning to Normal-Mode (no debugging).", Toast.LENGTH_SHORT).show();
	  	}
	    // Re-evaluated on every call, so unchecking debug mode greys out the sub-options without
	    // clearing them.
	    cbExtendedDebugMode.setEnabled(isDebugMode);
		cbDumpAllReadAccess.setEnabled(isDebugMode);
    }
	  
    /**
     * Also reached from the autostart handler. Text in the info field starting with QUERYLICENSE,
     * SETLICENSE or CALLICKEY, in any case, is handled as a command instead of launching.
     */
    private void startTotalCommander() {
		  try {
			    Intent intent = new Intent();
			    String infoText = etInfoText.getText().toString();
			    if (infoText.toUpperCase().startsWith("QUERYLICENSE")) {
			    		startQueryLicense();
			    		return;
			    } else if (infoText.toUpperCase().startsWith("SETLICENSE")) {
    					try {
    						Thread.sleep(500L);
    					} catch (InterruptedException e1) {
    						// ignore it!
    					}
			    		// Passed in upper case, which matches the upper-case hex produced by
			    		// calcHash, so keys typed in lower case still compare equal.
			    		startSetLicense(infoText.toUpperCase());
			    		return;
			    } else if (infoText.toUpperCase().startsWith("CALLICKEY")) {
			    		startCalcLicenseKey(infoText.toUpperCase());
			    		return;
			    }
				disableStrictMode();
				intent.setAction("android.intent.action.MAIN");
				intent.addCategory("android.intent.category.LAUNCHER");
				intent.setData(Uri.parse("file://///usbstick"));
				intent.setComponent(ComponentName.unflattenFromString("com.ghisler.android.TotalCommander/.TotalCommander"));
				// Set before startActivity so the flag is in place by the time the file manager
				// reaches the plugin.
				PluginFunctions.checkForGrantedDevices = true;
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, "Start Total Commander failed, opening Play-Store for installation!", Toast.LENGTH_LONG).show();
				installTotalCommander();
			}    	
    }

  /**
   * Replaces the VM policy by an empty one, so passing file:// URIs does not fail.
   */
  private static void disableStrictMode() {
	  	// Replaces the whole VM policy process-wide, so it also affects every other check that
	  	// policy held.
	  	StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
  }
  	
  /**
   * Behaves like a USB-changed resume, so it can autostart instead of requesting permission if
   * some device is already permitted.
   */
  private void grantUsbDevicesPermissions() {
	    scanUsbDevices(true);
	    btPermissions.setEnabled(requestPermissionPossible);
		setEjectButtonEnable();
  }
	
  private void ejectUsbDevices() {
	  		// A null factory and a non-NTFS factory get the same message, since only the NTFS
	  		// implementation is ejected here.
	  		FileFactory lastFileFactory = PluginFunctions.getLastFileFactory();
	  		if (lastFileFactory == null) {
	        	Toast.makeText(this, "Total Commander has no open USB Device!", Toast.LENGTH_SHORT).show();
	  			return;
	  		}
	    	if (!(lastFileFactory instanceof NTFSFileFactoryImpl)) {
	    		Toast.makeText(this, "Total Commander has no open USB Device!", Toast.LENGTH_SHORT).show();
	    		return;
	    	}
	  		lastFileFactory.eject();
	  		// The button is disabled at once instead of waiting for the next resume to re-check
	  		// the factory.
	  		btEject.setEnabled(false);
	        Toast.makeText(this, "Ejecting all attached USB-Devices!", Toast.LENGTH_LONG).show();
  }
	
  /**
   * Shows a fresh internal ID in the info field. Because its nonce comes from the current time,
   * each query gives a different ID.
   */
  private void startQueryLicense() {
  		String newInternalLicenseKey = getInternalID();
	    etInfoText.setText("QUERYLICENSE: " + newInternalLicenseKey);
  }

  private void startSetLicense(String infoText) {
  		// Accepts only one word of digits and upper-case letters after the command, separated by
  		// whitespace. The replaceFirst keeps just that word.
  		if (infoText.matches("SETLICENSE\\s+([0-9A-Z]+)")) {
  			String newInternalLicenseKey = infoText.replaceFirst("SETLICENSE\\s+([0-9A-Z]+)", "$1");
  			if (checkInternalLicenseKey(newInternalLicenseKey)) {
  				licenseOK();
  				etInfoText.setText("LICENSE OKAY");
  			}
  		}
  }

  private void startCalcLicenseKey(String infoText) {
  }

  /**
   * Upper-case digits, so all hashes here compare against upper-cased user input.
   */
  private static final String HEX = "0123456789ABCDEF";

  /**
   * The nonce is the first four hex characters of the MD5 of the current time in milliseconds.
   */
  private String getInternalID() {
		return getInternalID(calcHash(Long.toString(System.currentTimeMillis())).substring(0, 4));
  }

  /**
   * Builds a 12-character ID: the 4-character nonce, then the first 8 hex characters of the MD5 of
   * the device's ANDROID_ID, a fixed string and the nonce. The same nonce on the same device
   * always gives the same ID.
   */
  private String getInternalID(String nonceStr) {
		return nonceStr + calcHash(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID) + "G3H31m" + nonceStr).substring(0, 8);
  }

  /**
   * Reverses the nonce's place. It takes the nonce from the front of the ID and hashes the
   * remaining eight characters with the fixed string and the nonce. The result is 8 hash
   * characters followed by the nonce, again 12 characters.
   */
  private String calcInternalLicenseKey(String internalID) {
		String nonce = internalID.substring(0, 4);
		return calcHash(internalID.substring(4) + "G3H31m" + nonce).substring(0, 8) + nonce;
  }

  /**
   * The last four characters of the key are taken as the nonce. The device's internal ID is
   * rebuilt from it, the expected key is derived from that ID, and the whole strings are compared.
   * A key from another device or with altered characters therefore fails.
   */
  private boolean checkInternalLicenseKey(String newInternalLicenseKey) {
		return calcInternalLicenseKey(getInternalID(newInternalLicenseKey.substring(newInternalLicenseKey.length() - 4))).equals(newInternalLicenseKey);
  }
  
  /**
   * Hashes the UTF-8 bytes with MD5, giving 32 hex characters. If the digest or encoding fails,
   * null is returned.
   */
  private String calcHash(String data) {
      try {
          MessageDigest hashEngine = MessageDigest.getInstance("MD5");
          byte[] digest = hashEngine.digest(data.getBytes("UTF-8"));
          return toHex(digest);
      } catch (Exception e) {
          return null;
      }
  }

  /**
   * creates a hex-string of the given bytes
   *
   * @param bytes
   * @return hex-string
   */
  private static String toHex(final byte[] bytes) {
      // A null array gives an empty string instead of an exception.
      if (bytes == null) {
          return "";
      }
      final StringBuffer hexBuffer = new StringBuffer(2 * bytes.length);
      for (int i = 0; i < bytes.length; i++) {
          appendHex(hexBuffer, bytes[i]);
      }
      return hexBuffer.toString();
  }

  /**
   * appends the hex-string representation of the given byte to the given buffer
   *
   * @param hexBuffer
   * @param b
   */
  private static void appendHex(final StringBuffer hexBuffer, final byte b) {
      // The mask after the shift removes the sign bits of a negative byte. For example, byte -1
      // (0xFF) gives (b >> 4) = -1, masked to 15, so the output is "FF". Byte 0x3A gives "3A".
      hexBuffer.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
  }

	private void installTotalCommander() {
		try {
			// Tries the store app's own URI scheme first. If no app handles it, the fallback opens
			// a web download page.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ghisler.android.TotalCommander")));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Opening Play-Store for installation of Total Commander failed!", Toast.LENGTH_LONG).show();
			// fallback if Google Play store not installed
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.ghisler.com/android.htm#download")));
		}

	}


	/**
	 * Mails the user's info text, the last recorded exception and the collected debug info through
	 * any app the user picks from the chooser.
	 */
	private void mailProblemReport() {
		String infoText = etInfoText.getText().toString();
		String pluginVersion = getVersion();
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("message/rfc822");
	    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"debuginfo@usbstick.example"});
	    intent.putExtra(Intent.EXTRA_SUBJECT, "debuginfo: USB-Stick Plugin "+"(TRIAL)" + " "+ pluginVersion);
	    String fullMailBody = "Additional Info: " + infoText + "\n\n" + getFullDebugText();
	    // if body is very huge, write it to a file on sdcard an send it as attachment 
	    if (fullMailBody.length() > 32000) {
	    		String limitedBody = fullMailBody.substring(0, 32000)+"...more in attachment";
		    	File baseDir = Environment.getExternalStorageDirectory();
		    	File fullDebugFile = new File(baseDir, "usbstick_debuginfo.txt");
		    	try {
			    	if (fullDebugFile.exists()) {
			    		// An existing file from an earlier report is replaced instead of appended
			    		// to.
			    		fullDebugFile.delete();
			    	}		    				    		
		    		try (FileOutputStream out = new FileOutputStream(fullDebugFile)) {
		    			// Written in the platform's default charset.
		    			out.write(fullMailBody.getBytes());
		    		}
		    		disableStrictMode();
		    		Uri debugFileUri = Uri.fromFile(fullDebugFile);
		    		intent.putExtra(Intent.EXTRA_STREAM, debugFileUri);
		        } catch (Exception e) {
		        	Log.e(TAG, "creating attachment failed", e);
		        }
		    	fullMailBody = limitedBody;
	        }
	    intent.putExtra(Intent.EXTRA_TEXT, fullMailBody);
	    intent = Intent.createChooser(intent, "Send DebugInfo from USB-Stick Plugin");
	    // Added after wrapping in the chooser, so the flag applies to the chooser intent that is
	    // actually started.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(intent);
    }
	
	  private String getVersion() {
		  	// Falls back to "?" if the package info cannot be read. Otherwise the result is "v"
		  	// plus the manifest versionName.
		  	String version = "?";
		  	try {
		  			PackageInfo pi;
			    	pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			    	version = "v"+pi.versionName;
			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getClass())+" - "+e.getMessage(), e);
			}
	    	return version;
	  }

	  private String getFullDebugText() {
    	StringBuffer ex = new StringBuffer();
        ex.append("add here your short description what happened: \n...................................\n\n");
        // exceptionToString returns an empty string for null, so a report with no recorded
        // exception has just the prompt and the debug info.
        ex.append(exceptionToString(DbgLog.getException()));
        DbgLog.getException();
        ex.append(DbgLog.getDebuginfo()).append("\n\n");
        return ex.toString();

	  }
	  
	/**
	 * Closing the PrintWriter flushes its buffer into the byte stream. Without that, toString
	 * could return an incomplete trace.
	 */
	private static String exceptionToString(Throwable t) {
    	if (t == null) {
    		return "";
    	}
    	ByteArrayOutputStream output = new ByteArrayOutputStream();
    	PrintWriter p = new PrintWriter(output);
    	t.printStackTrace(p);
    	p.close();
  		return output.toString()+"\n\n";
	}

	/**
	* check if the device is a mass storage device
	* 
	* @param device
	* @return "ok" if it is a mass storage device, otherwise the reason why not
	*/
	public static String checkMassStorageDevice(UsbDevice device) {
		  try {
			    // Only interface 0 is examined, so a device whose mass-storage interface has
			    // another index is reported as not mass storage.
			    if (device == null) {
			    	return "device is null";
			    }
				// here we expect that interface 0 is always mass storage interface
				android.hardware.usb.UsbInterface intf = device.getInterface(0);
				// A device with no interfaces makes getInterface throw. The catch below turns that
				// into a reason string instead of failing the scan.
				int intfClass = intf.getInterfaceClass();
				if (intfClass == UsbConstants.USB_CLASS_MASS_STORAGE) {
					return "ok";
				} else {
					return "no mass storage device (interface class is "+intfClass+" (shoud be 8): "+device;
				}
		  } catch (Exception e) {
			  return "check device '"+device+"' for mass storage failed: "+String.valueOf(e.getClass())+" - "+e.getMessage();
		  }
	}

	  private void licenseOK() {
		  	// The license result is tied to this device's ANDROID_ID, the same value hashed into
		  	// the internal ID.
		  	String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		  	LicenseCheckResult lcr = new LicenseCheckResult(deviceID);
		  	lcr.setManualLicense(LicenseCheckResult.LCResult.MANUAL_LICENSE);
		  	lcr.checkForAllow(this);
	  }
	  
	  // receives the results of USB permission requests
	  private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

	    // Only logs whether permission was granted or denied. The button state and autostart are
	    // not updated here, but on the next resume or scan.
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      DbgLog.d(TAG, "onReceive");
	      String action = intent.getAction();
	      if (ACTION_USB_PERMISSION.equals(action)) {
	       		// answer of the android system to a permission request for a usb-device
	    	    		DbgLog.d(TAG, "USB_PERMISSION");
	            // Locks on the receiver instance, not on the activity.
	            synchronized (this) {
		            UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		            if (device != null) {
		                if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)){
			                DbgLog.d(TAG, "permission granted for device " + device);
			            } else {
			                DbgLog.d(TAG, "permission denied for device " + device);
			            }
		            }
	            }
	      }
	    }
	  };

	}
