package standin;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stands in for Android's USB permission dialog: UsbManager.requestPermission records which device
 * was asked for and leaves the answer open, as a user who has not yet tapped. Use it with
 * {@code @Config(shadows = UsbPermissionShadow.class)}.
 */
@Implements(UsbManager.class)
public class UsbPermissionShadow extends ShadowUsbManager {
  /** Names of the devices that permission was asked for, in order. */
  public static final List<String> requested = new ArrayList<>();

  @Implementation
  protected void requestPermission(UsbDevice device, PendingIntent pi) {
    requested.add(device.getDeviceName());
  }//requestPermission
}//class UsbPermissionShadow
