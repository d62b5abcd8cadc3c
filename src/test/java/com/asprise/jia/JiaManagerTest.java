/*
 * Tests the cross-platform parts on a machine that is neither Windows nor Mac: paper size lookup,
 * resource extraction, routing of log messages to different logger objects, and failure when the
 * default or Mac manager is requested.
 */
package com.asprise.jia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.asprise.jia.mac.MacJiaManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs on the machine's own OS (Linux): neither the Windows nor the Mac path is set up. */
public class JiaManagerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void findsPaperSizesByNameAndDimensions() {
    assertSame(PaperSize.A4, PaperSize.getPredefinedByName("a4"));
    // A name without a predefined size gives null rather than a custom size.
    assertNull(PaperSize.getPredefinedByName("(custom)"));
    // 8.3 by 11.7 is matched to A4; 4 by 6 matches no predefined size and gives null.
    assertSame(PaperSize.A4, PaperSize.getPaperSize(8.3, 11.7));
    assertNull(PaperSize.getPaperSize(4, 6));
  }

  @Test
  public void extractsPlainAndZippedResources() throws Exception {
    File resources = tmp.newFolder("resources");
    Files.write(new File(resources, "plain.txt").toPath(), "hello".getBytes("UTF-8"));
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(resources, "app.zip")));
    zip.putNextEntry(new ZipEntry("app.app/Contents/MacOS/app"));
    zip.write("binary".getBytes("UTF-8"));
    zip.close();
    // The null parent stops the loader from delegating, so only the temporary resources folder is
    // searched.
    ClassLoader loader = new URLClassLoader(new URL[] {resources.toURI().toURL()}, null);
    File out = tmp.newFolder("out");

    File plain = Utils.extractResourceToFolder(loader, "plain.txt", out, false);
    assertEquals("hello", new String(Files.readAllBytes(plain.toPath()), "UTF-8"));
    // Overwrites the copy so the next two calls show that forceWrite false keeps the existing file
    // and forceWrite true writes it again.
    Files.write(plain.toPath(), "changed".getBytes("UTF-8"));
    Utils.extractResourceToFolder(loader, "plain.txt", out, false);
    assertEquals("changed", new String(Files.readAllBytes(plain.toPath()), "UTF-8"));
    Utils.extractResourceToFolder(loader, "plain.txt", out, true);
    assertEquals("hello", new String(Files.readAllBytes(plain.toPath()), "UTF-8"));

    // The zip is unpacked into a folder named "app", its file name without ".zip", and that folder
    // is returned.
    File app = Utils.extractResourceToFolder(loader, "app.zip", out, false);
    assertTrue(app.isDirectory());
    assertTrue(new File(app, "app.app/Contents/MacOS/app").isFile());
    try {
      // A resource the loader cannot find makes extractResourceToFolder throw IOException before
      // it writes any file.
      Utils.extractResourceToFolder(loader, "missing.dll", out, false);
      fail();
    } catch (IOException expected) {
    }
  }

  /** A logger object of another kind, reached by reflection. */
  public static class RecordingLogger {
    /**
     * Holds the last message the logger received, for the assertion.
     */
    public String last;

    /**
     * The first parameter is Object rather than String. LogAdapter still picks this method,
     * because it only requires that the parameter type accept a String.
     */
    public void warn(Object message, Throwable error) {
      last = "warn: " + message;
    }
  }

  @Test
  public void logsToAPrintStreamOrAnotherLoggerObject() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    RecordingLogger logger = new RecordingLogger();
    try {
      JiaManager.setLoggerObject(new PrintStream(bytes, true));
      // Level 2 is expected to come out as an "[ERROR]" line on the PrintStream. A null error adds
      // nothing after the message.
      JiaManager.log(2, "disk full", null);
      assertEquals("[ERROR] disk full", bytes.toString().trim());
      JiaManager.setLoggerObject(logger);
      // Level 1 is expected to reach the logger's warn method through reflection.
      JiaManager.log(1, "paper jam", null);
      assertEquals("warn: paper jam", logger.last);
    } finally {
      // Restores the logger that the other tests rely on, even if an assertion failed.
      JiaManager.setLoggerObject(System.out);
    }
  }

  @Test
  public void neitherWindowsNorMacIsUnsupported() throws Exception {
    try {
      // On an unsupported OS, the exception message must name the os.name value.
      JiaManager.getDefaultManager();
      fail();
    } catch (UnsupportedOperationException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(System.getProperty("os.name")));
    }
    try {
      // Using the Mac manager directly on another OS fails with JiaException rather than an
      // unchecked exception.
      MacJiaManager.getInstance().quickScanUsingUI(tmp.getRoot(), null);
      fail();
    } catch (JiaException expected) {
    }
  }
}
