/*
 * Holds fixed settings for the plugin as static constants: build and debug flags, the names of its
 * persistence spaces, a root path, key and secret strings, a release-note table and a copy of
 * Android resource ids. Nothing here has behavior of its own; other classes read these fields. For
 * example, LicenseCheckResult stores its license record under PERSIST_NAME_LICENSE_INFO and
 * appends SECRET to the text it hashes.
 */
package de.bratano.tcplugin;

import de.bratano.tcplugins.usbstick.R;

@SuppressWarnings("all")
public class ConstData {

  /**
   * Java inlines static final primitive and String constants with literal values into every class
   * that reads them, so a change here takes effect in those classes only when they are rebuilt.
   */
  public static final String VERSION_NAME = "TRIAL";
  public static final boolean DEBUGMODE = false;
  public static final boolean CHECKLICENSEINDEBUGMODE = true;
  public static final String PERSIST_NAME = "TCU" + "SB" + "STICKPLUGIN"; // Plugin specific prefix for persist config (from SimplePersistence)
  /**
   * Derived from PERSIST_NAME, so renaming that also renames this space. LicenseCheckResult opens
   * SimplePersistence with this name to both write and read its t, i and h entries.
   */
  public static final String PERSIST_NAME_LICENSE_INFO = PERSIST_NAME + "L"; // Own space for license info
  public static final String EXPIRATION_DATE = "2021-12-31";
  public static final String PLUGIN_ROOT_PATH_IN_TC = "///usbstick";
  public static final long CACHE_DAYS = -1L;
  public static final byte[] SALT = new byte[]{
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
  };
  
  /**
   * LicenseCheckResult appends this last to the string it hashes. Changing it makes every stored
   * license hash fail the comparison in readLicenseFromCache, so those records read back as not
   * licensed.
   */
  public static final String SECRET = "YOUR_SECRET";
  public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

 /**
  * Each row is a pair: index 0 holds the version label and index 1 its note. The newest entry
  * comes first, so new rows belong at the top.
  */
 public static final String[][] RELEASE_NOTES = new String[][] {
      {"v1.3.32", "changed expiry date to 31.12.2021"},
      {"v1.3.31", "changed expiry date to 31.12.2020"},
      {"v1.3.30", "Fix Android 9 problem"},
      {"v1.3.28", "Security Upgrade for target SDK 28 (Android 9)"},
      {"v1.3.24", "Visibility of 'Eject' button."},
      {"v1.3.21", "Initialization for Multi-Card-Reader."},
      {"v1.3.18", "Support Plugin-to-Plugin communication in TC."},
      {"v1.3.14", "Fixed performance issue writing to exFAT."},
      {"v1.3.13", "Autostart delay to fix initialization problems."},
      {"v1.3.11", "Fix concurrency problems on first start of Total Commander."},
      {"v1.3.10", "Fix Eject button."},
      {"v1.3.9", "Support peripheral device type 0x10."},
      {"v1.3.8", "Fix Autostart TC problem."},
      {"v1.3.7", "Debug option 'Create Dump'."},
      {"v1.3.6", "Autostart Total Commander, Eject USB Devices."},
      {"v1.3.5", "Fix for stack overflow in exFAT UpCaseTable."},
      {"v1.3.4", "Fix short FAT dirnames with a dot."},
      {"v1.3.3", "Handle exFAT upper/lowercase conflicts."},
      {"v1.3.1", "Thumbnails for JPG / PNG."},
      {"v1.3", "Write to exFAT formatted sticks."},
      {"v1.2.1", "Fix exFAT problems reading fragmented files."},
      {"v1.2.0", "Fix NTFS problems (fragmented MasterFileTable)."},
      {"v1.1.11", "Read exFAT formatted Sticks (experimental). Show Volumeinfo. Collect extended debuginfo."},
      {"v1.1.10", "Fix chkdsk problems for created directories."},
      {"v1.1.9", "Main-App for activating debug mode. Handling for defect USB-Sticks."},
      {"v1.1.8", "Fixed offline problems with license cache."},
      {"v1.1.7", "Fix for some Bootloaders."},
      {"v1.1.6", "allow peripheral device type 0x15, correct NTSF date, show properties."},
      {"v1.1.5", "Show Debuginfo for unreadable folders."},
      {"v1.1.2", "Support multiple devices (USB-Hub)."},
      {"v1.1.1", "Fix for some Multicard Readers."},
      {"v1.1.0", "NTFS: Read support, Support GUID partition table."},
      {"v1.0.8", "Fix file size > 2GB."},
      {"v1.0.6", "Support for multiple (FAT) partitions."},
      {"v1.0.5", "Support for U3 sticks."},
      {"v1.0.3", "Fix streaming with filenames containing special chars (umlaut)."},
      {"v1.0.2", "cache license info."},
      {"v1.0.1", "Fix disappearing release dialog."},
      {"v1.0.0", "First FREE trial release."},
      {"v0.8.7", "check USB class for Mass-Storage-Device, support multiple USB devices (only one USB stick), additional validity checks for FAT."},
      {"v0.8.4", "detect invalid USB Devices and show error message."},
  };

  /**
   * Repeats the nested classes of the generated R class. Apart from the styleable arrays, these
   * ids are int literals and do not follow R if its ids change.
   */
  public static class R2 {
    public static final class xml {
      public static final int device_filter = 2131623936;
    }

    /**
     * The int constants are indexes into the arrays below, following Android's styleable
     * convention. FloatingLayoutAttrs_row_format_v = 1 selects the second attribute of
     * FloatingLayoutAttrs in a TypedArray.
     */
    public static final class styleable {
      public static final int FloatingLayoutAttrs_row_format_h = 0;
      public static final int FloatingLayoutAttrs_row_format_v = 1;
      public static final int FloatingLayoutLP_android_layout_gravity = 0;
      public static final int FloatingLayoutLP_layout_position = 1;
      /**
       * Taken from R rather than copied, so the arrays always match the generated attribute lists.
       */
      public static final int[] FloatingLayoutLP = R.styleable.FloatingLayoutLP;
      public static final int[] FloatingLayoutAttrs = R.styleable.FloatingLayoutAttrs;
    }

    public static final class string {
      public static final int app_name = 2131427367;
      public static final int hello = 2131427368;
      public static final int remote_service_started = 2131427369;
      public static final int remote_service_stopped = 2131427370;
    }

    public static final class layout {
      public static final int main = 2131361820;
    }

    public static final class id {
      public static final int btEject = 2131230754;
      public static final int btMailProblem = 2131230755;
      public static final int btPermissions = 2131230756;
      public static final int btStartTC = 2131230757;
      public static final int cbAutostartTC = 2131230759;
      public static final int cbDebugMode = 2131230760;
      public static final int cbDumpAllReadAccess = 2131230761;
      public static final int cbExtendedDebugMode = 2131230762;
      public static final int cbImageThumbnails = 2131230763;
      public static final int etInfoText = 2131230781;
      public static final int spAutostartDelay = 2131230837;
      public static final int tvInfoTitle = 2131230860;
    }

    public static final class drawable {
      public static final int icon = 2131165268;
      public static final int infoicon = 2131165269;
    }

    public static final class attr {}
  }
}
