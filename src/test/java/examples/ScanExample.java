/*
 * Loads the default scanner manager and prints its library version. On the Mac manager it runs two
 * dialog-driven quick scans into the folder and returns. Otherwise it lists every device, selects
 * the first by name, and also opens the selection dialog. It then scans a grayscale A5 page from
 * the flatbed to flatbed.bmp while printing progress, and runs a duplex feeder scan into
 * feeder.bmp through a stream. The outer finally unloads the manager on every exit, including the
 * early Mac return.
 */
package examples;

import com.asprise.jia.Device;
import com.asprise.jia.FunctionalUnit;
import com.asprise.jia.JiaManager;
import com.asprise.jia.PaperSize;
import com.asprise.jia.ScanProgressListener;
import com.asprise.jia.mac.MacJiaManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * README example: lists the scanners and scans through the default manager.
 * Argument: the output folder.
 */
public class ScanExample {

  public static void main(String[] args) throws Exception {
    File folder = new File(args[0]);
    folder.mkdirs();
    JiaManager manager = JiaManager.getDefaultManager();
    try {
      // load sits inside the try, so unload in the finally still runs if load itself throws.
      manager.load();
      System.out.println("Library version: " + manager.getLibraryVersion());
      if (manager instanceof MacJiaManager) {
        // The Mac app lists and selects no devices: quick scans only.
        System.out.println("Scanned: " + Arrays.toString(manager.quickScanUsingUI(folder, null)));
        System.out.println("Scanned: " + Arrays.toString(
          ((MacJiaManager) manager).quickScanUsingUI(folder, null, "pages", false, true)));
        return;
      }
      for (Device device : manager.getDevices()) {
        System.out.println(device.toString(true, true));
      }
      Device device = manager.selectDeviceByIdOrName(manager.getDevices().get(0).getName());
      System.out.println("Selected by name: " + device + "; selected in the dialog: " + manager.selectDeviceUsingUI());

      FunctionalUnit flatbed = null;
      FunctionalUnit feeder = null;
      // If several units match one kind, the last is kept; a unit that reports both kinds counts
      // only as the flatbed.
      for (FunctionalUnit unit : device.getFunctionalUnits()) {
        if (unit.isFlatbed()) {
          flatbed = unit;
        } else if (unit.isDocumentFeeder()) {
          feeder = unit;
        }
      }
      flatbed.setResolution(100);
      flatbed.setPaperSize(PaperSize.A5);
      flatbed.setPixelDataType(FunctionalUnit.PixelDataType.GRAYSCALE);
      flatbed.setBrightness(200);
      flatbed.scan(new File(folder, "flatbed.bmp"), new ScanProgressListener() {
        public void started() {
          System.out.println("Scan started");
        }

        public void progress(int percentage) {
          System.out.println("Progress: " + percentage + "%");
        }

        public void finished(String imagePath) {
          System.out.println("Scan finished");
        }
      });

      feeder.setDuplex(FunctionalUnit.Duplex.DUPLEX);
      OutputStream out = new FileOutputStream(new File(folder, "feeder.bmp"));
      // The finally closes the file stream whether or not the feeder scan throws; the null
      // argument passes no progress listener.
      try {
        feeder.scan(out, null);
      } finally {
        out.close();
      }

      flatbed.refreshCapabilities();
      System.out.println("Flatbed brightness: " + flatbed.getBrightness());
      System.out.println("Quick scanned: " + Arrays.toString(manager.quickScanUsingUI(folder, null)));
    } finally {
      manager.unload();
    }
  }
}
