package com.asprise.jia;

import com.asprise.jia.mac.MacJiaManager;
import com.asprise.jia.util.LogAdapter;
import com.asprise.jia.win.WiaJiaManager;

import java.awt.Component;
import java.io.File;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * JIA manager holds information about the library, library version, license info, etc.
 * For Windows platform, it derives WiaJiaManager while for MacOS it derives MacJiaManager.
 */
public abstract class JiaManager {

  /** The JIA library version */
  public static final String VERSION = "10.0";

  /** Current log adapter */
  static LogAdapter logAdapter = new LogAdapter(System.out);

  /** Indicates whether the library and the all the relevant resources have been initialized */
  protected boolean active;

  /**
   * Gets the default instance of JiaManager to operate the library.
   * It returns one of these implementations: WiaJiaManager (Win), MacJiaManager (Mac).
   */
  public static JiaManager getDefaultManager() {
    // Windows is checked before Mac, so a host reporting both would get the WIA implementation;
    // any other OS fails fast with the environment details in the message.
    if (Utils.isWindows()) {
      return WiaJiaManager.getInstance();
    } else if (Utils.isMac()) {
      return MacJiaManager.getInstance();
    } else {
      throw new UnsupportedOperationException(Utils.getEnvInfo());
    }
  }

  /**
   * Protected so instances only come from the platform subclasses' singletons via
   * getDefaultManager().
   */
  protected JiaManager() {
  }

  /**
   * Indicates whether this library has been initialized and is ready to be used.
   */
  public boolean isActive() {
    return active;
  }

  // COMMON METHODS

  /**
   * Gets the list of available devices. One would typically calls this method then checks
   * individual capability for each device to see which one(s) you wish to use.
   */
  public abstract List<Device> getDevices() throws JiaException;

  /**
   * Programmatically selects a device with given ID/name.
   */
  public abstract Device selectDeviceByIdOrName(String idOrName) throws JiaException;

  /**
   * Allows a user to select a device using the default GUI of the OS.
   */
  public abstract String selectDeviceUsingUI(Component parentComponentForDialog) throws JiaException;

  /**
   * Passing null means the selection dialog has no parent component.
   */
  public String selectDeviceUsingUI() throws JiaException { return selectDeviceUsingUI(null); }

  /**
   * Invokes quick scanning.
   * Saves output files to the specified or default storage path (e.g. Desktop).
   * @param storagePath The storage path. User-selected position will be defaulted to it.
   * @param parentComponentForDialog The parent AWT component for dialogs
   * @return Paths to the output files.
   * @throws JiaException
   */
  public abstract File[] quickScanUsingUI(File storagePath, Component parentComponentForDialog) throws JiaException;

  /**
   * Both nulls: output goes to the implementation's default storage path and dialogs have no
   * parent.
   */
  public File[] quickScanUsingUI() throws JiaException { return quickScanUsingUI(null, null); }

  // Some helpers:
  public static File getTempFolder() {
    // Reads the JVM temp-directory property on every call; nothing checks that it exists or is
    // writable.
    return new File(System.getProperty("java.io.tmpdir"));
  }

  // INSTANCE METHODS: methods common to different vendors & platforms

  /**
   * Loads the library, configuration, resources and relevant data.
   * When a library is loaded, it can be used to obtain information from scanner all the way up to
   * performing scan jobs.
   *
   * Please remember to call unload() to release all the resources once loading is completed.
   *
   * Sample code:
   * <code>
   *
   * JiaManager manager = JiaManager.getDefaultManager();
   *
   * try {
   *   manager.load();
   *   String libVersion = manager.getLibraryVersion();
   *   List<Device> devices = manager.getDevices();
   *   // do something
   * } catch(Throwable t) {
   *    t.printStackTrace();
   * } finally {
   *   manager.unload();
   * }
   *
   * </code>
   */
  public abstract void load() throws JiaException;

  /**
   * Releases all the resources relating to the library. It must be called at the
   * end of the operations, typically inside a finally block to make sure that
   * all the resources are properly released. See {@link #load()} for more
   * details.
   */
  public abstract void unload() throws JiaException;

  /**
   * Gets the library version (for reference)
   */
  public abstract String getLibraryVersion() throws JiaException;

  /**
   * Subclasses supply license values; the Mac implementation returns an empty string when the
   * property is unset.
   */
  protected abstract String getLicenseName();
  protected abstract String getLicenseCode();

  /**
   * Sets the logger for the library so that log information can be sent to other destinations.
   * By default, log messages go to System.out.
   */
  public static void setLoggerObject(Object loggerObject) {
    // Replaces the adapter for every later log call across all managers, since the field is static
    // and shared.
    logAdapter = new LogAdapter(loggerObject);
  }

  // Log methods; level: -1 debug, 0 info, 1 warning, 2 error
  public static void log(int level, String mesg, Object relatedObject) {
    // Only levels -1 to 2 are accepted; any other value throws instead of being logged.
    // relatedObject is never passed to the adapter.
    switch (level) {
      case -1: logAdapter.debug(mesg, null); break;
      case 0: logAdapter.info(mesg, null); break;
      case 1: logAdapter.warn(mesg, null); break;
      case 2: logAdapter.error(mesg, null); break;
      default: throw new UnsupportedOperationException("Level: " + level);
    }
  }

  /**
   * Displays the version info in a dialog, or on the console if one is available.
   */
  public static void main(String[] args) {
    // System.console() is null when there is no interactive terminal (e.g. launched by
    // double-click), so a dialog is shown instead.
    if(System.console() == null) {
      JOptionPane.showMessageDialog(null, "Asprise JIA v" + JiaManager.VERSION);
    } else {
      // Printing goes through the console writer rather than System.out; failures are only
      // printed, so main never throws from here.
      try {
        System.console().writer().print("Asprise JIA v" + JiaManager.VERSION);
        System.console().writer().println();
      } catch(Throwable t) {
        t.printStackTrace();
      }
    }
  }

}
