package com.alnolix.jllt.core.device;

import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * This classe retrieves plugged Ingenico device details through the native EnumDevices library.
 * The library is loaded as EnumDevices32 or EnumDevices64 depending on the JVM data model.
 */
public class DeviceEnumerator {

  private static Logger logger = LogManager.getLogger(DeviceEnumerator.class);

  private static final String ENUM_DEVICES_LIBNAME = "EnumDevices";
  private static final int MINIMAL_LIB_VERSION = 1;	
  private static final String UNABLE_TO_LOAD_THE_LIBRARY_ERRMSG = "Unable to load the library " + ENUM_DEVICES_LIBNAME;
  private static final String THE_REQUIRED_LIBRARY_VERSION_DOESNT_MATCH_ERRMSG = "The required library version doesn't match"; 

  // List of column number 
  public static final int DEVICE_NAME_COL = 0;
  public static final int DEVICE_HARDWARE_ID_COL = 1;
  public static final int DEVICE_DESCRIPTION_COL = 2;

  // Load the library
  static {
    try {
      StringBuilder dllFilename = new StringBuilder();
      dllFilename.append(ENUM_DEVICES_LIBNAME);
      // The property reads "32" or "64", giving EnumDevices32 or EnumDevices64.
      dllFilename.append(System.getProperty("sun.arch.data.model"));
      System.loadLibrary(dllFilename.toString());
    } catch (Throwable t) {
      // The failure is only logged; class initialization goes on to the native call below.
      logger.error(UNABLE_TO_LOAD_THE_LIBRARY_ERRMSG, t);
    }

    // If the library did not load, this native call throws and the class fails to initialize.
    int libVersion = getLibVersion();
    if (libVersion < MINIMAL_LIB_VERSION) {
      logger.error(THE_REQUIRED_LIBRARY_VERSION_DOESNT_MATCH_ERRMSG);
    }
  }

  public static final Comparator<String> DEVICE_COMPARATOR;

  // Devices whose names end with a number are sorted by that number and placed first
  static {
    DEVICE_COMPARATOR = new Comparator<String>()
    {
      @Override
      public int compare(final String o1, final String o2)
      {
        // Trailing digits count only after a non-digit, so "COM12" gives 12 while an all-digit
        // name falls to plain string order. Digits past int range make Integer.valueOf throw
        // NumberFormatException.
        final Pattern pattern = Pattern.compile("^.*\\D(\\d+)$");
        Matcher m1 = pattern.matcher(o1);
        Matcher m2 = pattern.matcher(o2);
        if (m1.matches()) {
          if (m2.matches()) {
            Integer int1 = Integer.valueOf(m1.group(1));
            Integer int2 = Integer.valueOf(m2.group(1));
            // Numbers compare by value, so "COM2" sorts before "COM10"; equal numbers with
            // different prefixes compare as equal.
            return int1.compareTo(int2);
          } else {
            // A name ending with a number always goes before one without.
            return -1;
          }
        } else if (m2.matches()) {
          return 1;
        } else {
          return o1.compareTo(o2);
        }

      }
    };  
  }

  /**
   * Retrieves details of each plugged USB device info using native code
   * @return Device data separate by tabulation and each rows ends with a newline
   * @see #getPluggedDevicesArray
   */
  public static native String getPluggedDevices();

  /**
   * Retrieves version of the native library used to retrieve the device infos
   * @return the version as an integer
   */
  public static native int getLibVersion();

  /**
   * Retrieves details of each plugged USB device info as a two dimension array using native code
   * Access to column 
   * see {@link #DEVICE_NAME_COL}, {@link #DEVICE_HARDWARE_ID_COL} and {@link #DEVICE_DESCRIPTION_COL}
   * @return the two dim array or null if no device has been found
   * @see #getPluggedDevices
   */
  public static String[][] getPluggedDevicesArray() {
    final String DEVICES_UP_STR = getPluggedDevices();
    String[][] pluggedDevicesTab = null;
    // A null or empty result leaves the table null.
    if (DEVICES_UP_STR!=null && !DEVICES_UP_STR.isEmpty()) {
      // Convert devices details string to table
      final String[] PLUGGED_DEVICE_LIST = DEVICES_UP_STR.split("\n");
      if (PLUGGED_DEVICE_LIST.length > 1) {
        // The comparator sees each whole tab-separated row, not only the name column.
        Arrays.sort(PLUGGED_DEVICE_LIST, DEVICE_COMPARATOR);
      }
      pluggedDevicesTab = new String[PLUGGED_DEVICE_LIST.length][3];
      if (logger.isDebugEnabled()) {
      }
      for (int nRow=0; nRow<PLUGGED_DEVICE_LIST.length; nRow++) {
        final String DEVICE_COL = PLUGGED_DEVICE_LIST[nRow];
        // Each row holds as many columns as the tab split yields, replacing the three-slot row
        // allocated above, so a row can have fewer or more than three columns.
        pluggedDevicesTab [nRow] = DEVICE_COL.split("\t");
      }
    }
    return pluggedDevicesTab; // return null if no device has been found
  }

}
