/*
 * Tests the Windows path end to end through the native library named by the environment: device
 * listing, selection, scanning to a file and to a stream, progress events, write-back of settings
 * and quick scans. One manager is loaded for the whole class and unloaded after it.
 */
package com.asprise.jia.win;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.asprise.jia.Device;
import com.asprise.jia.FunctionalUnit;
import com.asprise.jia.JiaException;
import com.asprise.jia.JiaManager;
import com.asprise.jia.PaperSize;
import com.asprise.jia.ScanProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The WIA path through the native library stand-in (stubs/wia, loaded from ASPRISE_JIA_LIB_FILE);
 * this JVM reports Windows before the library's classes load.
 */
public class WiaJiaManagerTest {

  static {
    // Runs before JiaManager loads, so getDefaultManager returns the WIA implementation.
    System.setProperty("os.name", "Windows 10");
  }

  private static JiaManager manager;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void load() throws JiaException {
    // Shared by all tests, so settings made by one test stay on the same device objects for the
    // tests that follow.
    manager = JiaManager.getDefaultManager();
    manager.load();
  }

  @AfterClass
  public static void unload() throws JiaException {
    manager.unload();
  }

  private static Device device() throws JiaException {
    // The first device; the listing test expects exactly one.
    return manager.getDevices().get(0);
  }

  /** Width and height of a BMP. */
  private static String bmpSize(byte[] bmp) {
    // A BMP header stores width at offset 18 and height at offset 22 as little-endian 32-bit ints.
    ByteBuffer header = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
    return header.getInt(18) + "x" + header.getInt(22);
  }

  @Test
  public void loadsTheLibrary() throws JiaException {
    assertTrue(manager instanceof WiaJiaManager);
    assertTrue(manager.getLibraryVersion().contains("stand-in"));
  }

  @Test
  public void listsTheScannerWithItsUnits() throws JiaException {
    List<Device> devices = manager.getDevices();
    assertEquals(1, devices.size());
    Device device = devices.get(0);
    // Feed and flat readiness come from the document handling status bits. Duplex is expected to
    // be not ready.
    assertTrue(device.isScanner() && device.isFeedReady() && device.isFlatReady());
    assertFalse(device.isDuplexReady());
    List<FunctionalUnit> units = device.getFunctionalUnits();
    assertEquals(2, units.size());
    assertTrue(units.get(0).isFlatbed() && units.get(1).isDocumentFeeder());
    // The verbose listing with capabilities names both units in order.
    assertTrue(device.toString(true, true).contains("Functional units [2]: [FLATBED, FEEDER]"));
  }

  @Test
  public void selectsByIdOrName() throws JiaException {
    String id = device().getId();
    assertEquals(id, manager.selectDeviceByIdOrName(id).getId());
    // A device can be selected by name as well as by id. A name that matches no device gives null.
    assertEquals(id, manager.selectDeviceByIdOrName("STAND-IN scanner").getId());
    assertNull(manager.selectDeviceByIdOrName("No such scanner"));
    // The UI selection is expected to return the device id.
    assertEquals(id, manager.selectDeviceUsingUI());
  }

  @Test
  public void scansToAFileAtTheResolutionAndPaperSize() throws Exception {
    FunctionalUnit flatbed = device().getFunctionalUnits().get(0);
    // A5 at 75 DPI gives about 5.83 × 75 = 437 by 8.27 × 75 = 620 pixels, the size asserted below.
    flatbed.setResolution(75);
    flatbed.setPaperSize(PaperSize.A5);
    final List<String> events = new ArrayList<String>();
    File file = new File(tmp.getRoot(), "flatbed.bmp");
    flatbed.scan(file, new ScanProgressListener() {
      public void started() {
        events.add("started");
      }

      public void progress(int percentage) {
        events.add("" + percentage);
      }

      public void finished(String imagePath) {
        events.add("finished");
      }
    });
    assertEquals("437x620", bmpSize(Files.readAllBytes(file.toPath())));
    // Progress events arrive in order: started first, then percentages ending at 100, then
    // finished last.
    assertEquals("started", events.get(0));
    assertEquals("100", events.get(events.size() - 2));
    assertEquals("finished", events.get(events.size() - 1));
  }

  @Test
  public void scansToAStreamAtTheUnitsExtents() throws Exception {
    FunctionalUnit feeder = device().getFunctionalUnits().get(1);
    feeder.setDuplex(FunctionalUnit.Duplex.DUPLEX);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    feeder.scan(out, null);
    // With no paper size set, the image takes its size from the unit's extents, 6151 by 6152.
    assertEquals(feeder.getCapabilityValueAsLong(6151) + "x" + feeder.getCapabilityValueAsLong(6152), bmpSize(out.toByteArray()));
  }

  @Test
  public void settingWrittenByAScanShowsAfterRefresh() throws Exception {
    FunctionalUnit flatbed = device().getFunctionalUnits().get(0);
    // The new brightness is 100 above the current one so that the two values can be told apart
    // after the scan.
    long brightness = flatbed.getBrightness() + 100;
    flatbed.setBrightness(brightness);
    flatbed.setPaperSize(PaperSize.EXECUTIVE);
    flatbed.scan(new ByteArrayOutputStream(), null);
    // The scan writes the pending value to the device, but the current value stays old until
    // refreshCapabilities reads the device again.
    assertEquals(brightness - 100, (long) flatbed.getCapabilityCurrentValueAsLong(6154));
    flatbed.refreshCapabilities();
    assertEquals(brightness, (long) flatbed.getCapabilityCurrentValueAsLong(6154));
  }

  @Test
  public void quickScansTwoPagesIntoAWritableFolder() throws Exception {
    // A quick scan into a writable folder is expected to return two page files.
    File[] files = manager.quickScanUsingUI(tmp.getRoot(), null);
    assertEquals(2, files.length);
    assertTrue(files[0].isFile() && files[1].isFile());
    try {
      // A path that is a file rather than a folder makes the quick scan fail with JiaException.
      manager.quickScanUsingUI(tmp.newFile("not-a-folder"), null);
      fail();
    } catch (JiaException expected) {
    }
  }
}
