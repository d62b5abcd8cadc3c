package com.asprise.jia;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

/**
 * Platform, file and flag helpers.
 */
public class Utils {

  public static boolean isWindows() {
    // Read on every call, so a test can set os.name first; a missing property gives false.
    return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
  }

  public static boolean isMac() {
    return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
  }

  public static boolean is64Bit() {
    // Matches any arch that contains 64, e.g. amd64, x86_64 or aarch64.
    return System.getProperty("os.arch", "").contains("64");
  }

  /** OS name, version and architecture, and the Java version. */
  public static String getEnvInfo() {
    return "OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
      + System.getProperty("os.arch") + ", Java: " + System.getProperty("java.version");
  }

  /** The first argument that is not null or empty, or null if none. */
  public static String firstNotEmpty(String... values) {
    for (String value : values) {
      if (!StringUtils.isEmpty(value)) {
        return value;
      }
    }
    return null;
  }

  /** The first argument that is not null, or null if none. */
  public static Object firstNotNull(Object... values) {
    for (Object value : values) {
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  /** The temp folder, after checking that a file can be created in it. */
  public static File getTempFolderWritable() throws IOException {
    File folder = JiaManager.getTempFolder();
    if (!testCreateFileInside(folder)) {
      throw new IOException("Temp folder is not writable: " + folder.getAbsolutePath());
    }
    return folder;
  }

  /** Whether a file can be created (and is then deleted) in the folder. */
  public static boolean testCreateFileInside(File folder) {
    try {
      // True only if the probe file was both created and deleted; a file left behind still yields
      // false.
      return File.createTempFile("jia", ".tmp", folder).delete();
    } catch (IOException e) {
      return false;
    }
  }

  /** The value with the given flags cleared. */
  public static long clearFlags(long value, long... flags) {
    for (long flag : flags) {
      // clearFlags(0x23, 0x20) gives 0x3. Clearing bits that are not set changes nothing.
      value &= ~flag;
    }
    return value;
  }

  /**
   * Names the flags set in the value, e.g. "A | B", from pairs of flag and name; a 0 flag is named
   * only when the value is 0.
   */
  public static String flagToString(long value, Object... flagsAndNames) {
    StringBuilder sb = new StringBuilder();
    // Reads pairs two at a time; a trailing element without a partner is ignored.
    for (int i = 0; i + 1 < flagsAndNames.length; i += 2) {
      long flag = ((Number) flagsAndNames[i]).longValue();
      // Every bit of a multi-bit flag must be set: value 0x1 does not match flag 0x3, but 0x3
      // does. One value can match several overlapping flags.
      if (flag == 0 ? value == 0 : (value & flag) == flag) {
        sb.append(sb.length() == 0 ? "" : " | ").append(flagsAndNames[i + 1]);
      }
    }
    return sb.toString();
  }

  /**
   * Copies a classpath resource into the folder and returns the file; a .zip is unpacked into a
   * folder named after it, which is returned. An existing copy is kept unless forceWrite.
   */
  public static File extractResourceToFolder(ClassLoader classLoader, String name, File folder, boolean forceWrite) throws IOException {
    // Only the last path segment names the target, so native/app.zip becomes the folder app.
    String fileName = name.substring(name.lastIndexOf('/') + 1);
    boolean zip = fileName.toLowerCase().endsWith(".zip");
    File target = new File(folder, zip ? fileName.substring(0, fileName.length() - 4) : fileName);
    // Only existence is checked, so a partly unpacked folder is kept as it is.
    if (target.exists() && !forceWrite) {
      return target;
    }
    InputStream in = classLoader.getResourceAsStream(name);
    if (in == null) {
      throw new IOException("Resource not found: " + name);
    }
    try {
      if (!zip) {
        copy(in, target);
        return target;
      }
      ZipInputStream zipIn = new ZipInputStream(in);
      // ZipInputStream reports end of stream at the end of each entry, so each copy writes exactly
      // one entry.
      for (ZipEntry entry; (entry = zipIn.getNextEntry()) != null; ) {
        File file = new File(target, entry.getName());
        if (entry.isDirectory()) {
          file.mkdirs();
        } else {
          // Archives may list files without their directory entries, so the parent folders are
          // made here.
          file.getParentFile().mkdirs();
          copy(zipIn, file);
        }
      }
      return target;
    } finally {
      in.close();
    }
  }

  private static void copy(InputStream in, File file) throws IOException {
    OutputStream out = new FileOutputStream(file);
    try {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
    } finally {
      out.close();
    }
  }

  /**
   * Logs the error and shows it in an error dialog unless the JVM is headless. Nothing escapes, so
   * callers in static initializers keep on.
   */
  public static void displayErrorDialogAndThrowException(String message, Throwable error) {
    // Level 2 is logged as an error, as the logger test shows.
    JiaManager.log(2, message + (error == null ? "" : " (" + error + ")"), error);
    try {
      // Skipped when the JVM is headless, so no display is needed there.
      if (!GraphicsEnvironment.isHeadless()) {
        JOptionPane.showMessageDialog(null, message, "JIA error", JOptionPane.ERROR_MESSAGE);
      }
    } catch (Throwable t) {
      JiaManager.log(2, "Unable to show the error dialog: " + t, t);
    }
  }
}
