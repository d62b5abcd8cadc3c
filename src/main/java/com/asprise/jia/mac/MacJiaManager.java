/*
 * Runs scans on macOS by launching a separate helper executable and reading back the paths of the
 * files it produced. The static initializer resolves the helper once per class load. If the
 * ASPRISE_JIA_APP_FILE property is empty, it extracts a classpath resource (named by
 * ASPRISE_JIA_LIB_PATH, else "jia-app.zip") to a writable temp folder; otherwise it uses that
 * property's path. quickScanUsingUI then builds a command line, waits for the helper to exit and
 * parses the result file it wrote. Device listing and selection are not provided, and load and
 * unload do nothing.
 */
package com.asprise.jia.mac;

import com.asprise.jia.Device;
import com.asprise.jia.JiaException;
import com.asprise.jia.JiaManager;
import com.asprise.jia.StringUtils;
import com.asprise.jia.Utils;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of JiaManager for Mac.
 *
 * Unless ASPRISE_JIA_APP_FILE is set, this looks for "jia-app.zip" on the classpath and extracts it to a temp folder.
 * The extracted jia-app is run to perform scans.
 */
public class MacJiaManager extends JiaManager {

  /**
   * Helper executable path, set only by the static initializer; it stays null when not running on
   * a Mac, which quickScanUsingUI checks before every scan.
   */
  static File fileJiaApp;

  /**
   * Created at class load on every platform, including when the helper could not be resolved.
   */
  static MacJiaManager singleton;

  // Singleton design:
  static {
    if (Utils.isMac()) {
      try {
        if (StringUtils.isEmpty(System.getProperty("ASPRISE_JIA_APP_FILE"))) {
          // Rewriting an existing extraction is forced only when ASPRISE_JIA_FORCE_WRITE equals
          // "true", ignoring case.
          File extractPath = Utils.extractResourceToFolder(JiaManager.class.getClassLoader(),
            Utils.firstNotEmpty(System.getProperty("ASPRISE_JIA_LIB_PATH"), "jia-app.zip"),
            Utils.getTempFolderWritable(),
            "true".equalsIgnoreCase(System.getProperty("ASPRISE_JIA_FORCE_WRITE"))
          );
          // A directory result is treated as the unpacked app bundle and resolved to the
          // executable inside Contents/MacOS; a plain file result is used as it is.
          extractPath = extractPath.isDirectory() ? new File(extractPath.getAbsolutePath() + "/jia-app.app/Contents/MacOS/jia-app") : extractPath;
          // Marks the file executable so that Runtime.exec can launch it.
          extractPath.setExecutable(true);
          // Checked after resolving the bundle path, so a bundle without the inner executable
          // fails here and not at scan time.
          if(!extractPath.exists()) {
            throw new IOException("File does not exist: " + extractPath);
          }
          fileJiaApp = extractPath;
        } else {
          // The configured path is used as given, with no existence or permission check.
          fileJiaApp = new File(System.getProperty("ASPRISE_JIA_APP_FILE"));
        }
      } catch (Throwable t) {
        // Any failure while resolving the helper, including the missing-file case above, goes to
        // this error helper with its message.
        Utils.displayErrorDialogAndThrowException(t.getMessage(), t);
      }
    }
    singleton = new MacJiaManager();
  }

  private MacJiaManager() {
  }

  public static MacJiaManager getInstance() {
    return singleton;
  }

  @Override
  public List<Device> getDevices() throws JiaException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Device selectDeviceByIdOrName(String idOrName) throws JiaException {
    throw new UnsupportedOperationException();
  }

  @Override
  public String selectDeviceUsingUI(Component parentComponentForDialog) throws JiaException {
    throw new UnsupportedOperationException();
  }

  @Override
  public File[] quickScanUsingUI(File storagePath, Component parentComponentForDialog) throws JiaException {
    // Defaults: document name "scan", simple mode, and a single output file.
    return quickScanUsingUI(storagePath, parentComponentForDialog, "scan", false, false);
  }

  public File[] quickScanUsingUI(File storagePath, Component parentComponentForDialog,
                                 String docName, boolean advancedMode, boolean scanMultipleFiles) throws JiaException {
    if (fileJiaApp == null) {
      throw new JiaException("JIA app not loaded");
    }
    try {
      // The helper writes the output paths into this temp file, one per line.
      File filePaths = File.createTempFile("jia", "info");
      // "*" is the license placeholder when the properties are unset.
      String[] cmds = {
        fileJiaApp.getAbsolutePath(),
        "-mode", advancedMode ? "Advanced" : "Simple",
        "-dir", storagePath == null ? "~/Desktop/" : storagePath.getAbsolutePath(),
        "-doc", docName,
        "-toFile", filePaths.getAbsolutePath(),
        "-multiple", scanMultipleFiles ? "Yes" : "No",
        "-licName", Utils.firstNotEmpty(System.getProperty("ASPRISE_JIA_LICENSE_NAME"), "*"),
        "-licCode", Utils.firstNotEmpty(System.getProperty("ASPRISE_JIA_LICENSE_CODE"), "*")
      };

      // Runtime.exec runs no shell, so the "~/Desktop/" default reaches the helper as literal
      // text.
      Process p = Runtime.getRuntime().exec(cmds);
      // Blocks until the helper exits; its exit code is not inspected, and the result file is read
      // only after this returns.
      p.waitFor();
      List<File> files = new ArrayList<File>();

      // Read file paths:
      try (BufferedReader reader = new BufferedReader(new FileReader(filePaths))) {
        String line = null;
        while ((line = reader.readLine()) != null) {
          line = line.trim();
          if (line.length() > 0) {
            if (line.startsWith("file://localhost")) {
              line = line.substring("file://localhost".length());
            }
            files.add(new File(line));
          }
        }
      }
      filePaths.delete();

      // Empty when the helper wrote no paths.
      return files.toArray(new File[files.size()]);
    } catch (Throwable t) {
      // Wraps every failure, including an interrupted wait and a read error, in a JiaException.
      throw new JiaException(t.getMessage(), t);
    }
  }

  /**
   * Nothing is kept between calls; each scan starts its own helper process.
   */
  @Override
  public void load() throws JiaException {

  }

  @Override
  public void unload() throws JiaException {

  }

  @Override
  public String getLibraryVersion() throws JiaException {
    return VERSION;
  }

  @Override
  protected String getLicenseName() {
    // Reads the same property that is passed to the helper as -licName, but yields "" instead of
    // "*" when unset.
    return (String) Utils.firstNotNull(System.getProperty("ASPRISE_JIA_LICENSE_NAME"), "");
  }

  @Override
  protected String getLicenseCode() {
    return (String) Utils.firstNotNull(System.getProperty("ASPRISE_JIA_LICENSE_CODE"), "");
  }
}
