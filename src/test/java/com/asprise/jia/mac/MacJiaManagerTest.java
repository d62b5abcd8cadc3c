/*
 * Tests the Mac path: quick scans that return files named with "scan" or a given prefix, and
 * loading and unloading the default manager. The JVM is made to report macOS so that JiaManager
 * picks the Mac implementation.
 */
package com.asprise.jia.mac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.asprise.jia.JiaManager;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Mac path through the scanning app stand-in (stubs/jia-app, named by ASPRISE_JIA_APP_FILE);
 * this JVM reports macOS before the library's classes load.
 */
public class MacJiaManagerTest {

  static {
    // Runs when the class initializes, before any test calls JiaManager, so the OS check sees
    // macOS.
    System.setProperty("os.name", "Mac OS X");
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void quickScansOnePageNamedScan() throws Exception {
    File[] files = JiaManager.getDefaultManager().quickScanUsingUI(tmp.getRoot(), null);
    assertEquals(1, files.length);
    assertTrue(files[0].isFile() && files[0].getName().startsWith("scan"));
  }

  @Test
  public void quickScansMultipleFilesNamedAfterTheDoc() throws Exception {
    // With the name "invoice" given, two files are expected, each named starting with that name.
    File[] files = MacJiaManager.getInstance().quickScanUsingUI(tmp.getRoot(), null, "invoice", false, true);
    assertEquals(2, files.length);
    for (File file : files) {
      assertTrue(file.isFile() && file.getName().startsWith("invoice"));
    }
  }

  @Test
  public void loadsAndUnloads() throws Exception {
    JiaManager manager = JiaManager.getDefaultManager();
    manager.load();
    // After load, the reported library version must equal the version constant of the Java side.
    assertEquals(JiaManager.VERSION, manager.getLibraryVersion());
    manager.unload();
  }
}
