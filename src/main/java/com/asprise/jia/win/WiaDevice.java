/*
 * Models a WIA device whose identity and state live in its capability list, keyed by WIA property
 * id. The getters and readiness checks each look up one property value, and the readiness checks
 * test single bits of the document handling status. refreshCapabilities fetches a fresh copy of
 * the device from the manager singleton and merges it into this instance. toString and the static
 * helpers turn type codes and bitmasks into readable text for diagnostics.
 */
package com.asprise.jia.win;

import com.asprise.jia.Capability;
import com.asprise.jia.Device;
import com.asprise.jia.JiaException;
import com.asprise.jia.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Represents a WIA device (extension of Device).
 */
public class WiaDevice extends Device {

  /**
   * Set only by the constructor; isScanner and typeToString read the device type from the
   * capability list, not from this field.
   */
  long type;
  String category;

  WiaDevice(long type, String category, List<Capability> capabilities) {
    this.type = type;
    this.category = category;
    // Stores the caller's list itself, so later changes to that list show through this device.
    this.capabilities = capabilities;
  }

  @Override
  public List<Capability> refreshCapabilities() throws JiaException {
    // Looks up the fresh copy by this device's current id, then gives both devices to
    // refreshDeviceTree and returns its result.
    Device deviceRefreshed = WiaJiaManager.getInstance().refreshDevice(this.getId());
    return refreshDeviceTree(deviceRefreshed, this);
  }

  /**
   * Gets the device id (e.g. "WIA\Scan\Epson ES-7000H")
   */
  @Override
  public String getId() {
    return getCapabilityCurrentValueAsString(WinConstants.WIA_DIP_DEV_ID);
  }

  /**
   * Gets the device friendly name (e.g. "Epson ES-7000H", "Brother DCP-J100 series")
   */
  @Override
  public String getName() {
    return getCapabilityCurrentValueAsString(WinConstants.WIA_DIP_DEV_NAME);
  }

  /**
   * Gets the description (e.g. "The device is connected via version 2.0 of the Universal Serial Bus (USB)",
   * "This scanner device is connected via version 1.1 or version 2.0 of the Universal Serial Bus (USB)")
   */
  @Override
  public String getDescription() {
    return getCapabilityCurrentValueAsString(WinConstants.WIA_DIP_DEV_DESC);
  }

  /**
   * Gets port (e.g. "Fax 001", LPT1:, USB001, USB002)
   */
  @Override
  public String getPort() {
    return getCapabilityCurrentValueAsString(6L); // port name property
  }

  @Override
  public String getDriverPath() {
    // No WIA property is queried, so this always returns null.
    return null;
  }

  /**
   * Gets the driver version (e.g. "9.86")
   */
  @Override
  public String getDriverVersion() {
    return getCapabilityCurrentValueAsString(WinConstants.WIA_DIP_DRIVER_VERSION);
  }

  @Override
  public boolean isScanner() {
    // Device type 1 in the low two bits means scanner
    Long type = getCapabilityCurrentValueAsLong(WinConstants.WIA_DIP_DEV_TYPE);
    // Only the low two bits decide, e.g. 0x21 & 0x3 = 1 gives true and 0x2 gives false; a missing
    // property gives false.
    return type != null && (type & 0x3L) == 1L;
  }

  /**
   * Tests bit 0x4 of the handling status, e.g. a status of 0x5 gives true and 0x3 gives false;
   * unlike isScanner, it reads the value with getCapabilityValueAsLong and has no null check.
   */
  @Override
  public boolean isDuplexReady() {
    // 0x4: duplex ready
    return (getCapabilityValueAsLong(WinConstants.WIA_DPS_DOCUMENT_HANDLING_STATUS).longValue() & 0x4L) != 0;
  }

  @Override
  public boolean isFeedReady() {
    // Same pattern as isDuplexReady, but with the FEED_READY mask.
    return (getCapabilityValueAsLong(WinConstants.WIA_DPS_DOCUMENT_HANDLING_STATUS).longValue() & WinConstants.FEED_READY) != 0;
  }

  @Override
  public boolean isFlatReady() {
    // Same pattern, with the FLAT_READY mask.
    return (getCapabilityValueAsLong(WinConstants.WIA_DPS_DOCUMENT_HANDLING_STATUS).longValue() & WinConstants.FLAT_READY) != 0;
  }

  @Override
  public String toString(boolean verbose, boolean withCapabilities) {
    StringBuilder sb = new StringBuilder();
    // The verbose form uses the size of functionalUnits, so that list must not be null here; the
    // short form prints only the name.
    if (verbose) {
      sb.append(typeToString(getCapabilityCurrentValueAsLong(WinConstants.WIA_DIP_DEV_TYPE))).append(" device: ")
        .append(getName()).append("(").append(getId()).append(")");
      sb.append("\n    Doc handling caps: ").append(docHandlingCapsToString(getCapabilityCurrentValueAsLong(WinConstants.WIA_DPS_DOCUMENT_HANDLING_CAPABILITIES)));
      sb.append("\n  Doc handling status: ").append(docHandlingStatusToString(getCapabilityCurrentValueAsLong(WinConstants.WIA_DPS_DOCUMENT_HANDLING_STATUS)));
      sb.append("\n                Flags: ").append(itemFlagsToString(getCapabilityCurrentValueAsLong(WinConstants.WIA_IPA_ITEM_FLAGS)));
      sb.append("\n Functional units [").append(functionalUnits.size()).append("]: ").append(functionalUnits);
    } else {
      sb.append(getName());
    }
    if (withCapabilities) {
      List<Capability> capsSorted = new ArrayList<Capability>(); // By ID:
      // A null capability list prints as zero capabilities instead of failing.
      if (capabilities != null) {
        capsSorted.addAll(capabilities);
      }
      // Sorts a copy by ascending id, so the order of the device's own list is unchanged.
      Collections.sort(capsSorted, new Comparator<Capability>() {
        @Override
        public int compare(Capability o1, Capability o2) {
          return (int) (o1.getId() - o2.getId());
        }
      });

      sb.append("\n    CAPABILITIES [").append(capsSorted.size()).append("]: ");
      for (Capability c : capsSorted) {
        sb.append("\n      ").append(c);
      }
    }
    return sb.toString();
  }

  // Dump methods:
  static String itemFlagsToString(Long flags) {
    // A null value prints "<null>" and never reaches Utils.flagToString.
    if (flags == null) {
      return "<null>";
    }
    // Each mask is followed by its label; Utils.flagToString gets the whole table of pairs
    // together with the value.
    return Utils.flagToString(flags,
      0x80L, "DELETED",
      0x40L, "DEVICE",
      0x100L, "DISCONNECTED",
      0x40000L, "DOCUMENT",
      0x2L, "FILE",
      0x4L, "FOLDER",
      0x0L, "FREE",
      0x8000L, "HAS_ATTACHMENTS",
      0x1L, "IMAGE",
      0x800FFFFFL, "MASK", // combination flag
      0x80000L, "PROGRAMMABLE_DATASOURCE",
      0x80000000L, "REMOVED",
      0x1000L, "STORAGE",
      0x8L, "ROOT",
      0x2000L, "TRANSFER",
      0x10000L, "VIDEO",
      0x20L, "AUDIO",
      0x4000L, "GENERATED"
    );
  }

  /**
   * Decodes the capability bits read for toString; null prints "<null>".
   */
  static String docHandlingCapsToString(Long value) {
    if (value == null) {
      return "<null>";
    }
    return Utils.flagToString(value,
      0x1L, "FEED",
      0x2L, "FLAT",
      0x4L, "DUP",
      0x8L, "DETECT_FLAT",
      0x20L, "DETECT_FEED",
      0x10L, "DETECT_SCAN",
      0x40L, "DETECT_DUP",
      0x80L, "DETECT_FEED_AVAIL",
      0x100L, "DETECT_DUP_AVAIL",
      0x200L, "FILM_TPA",
      0x400L, "DETECT_FILM_TPA",
      0x10000L, "IMPRINTER",
      0x20000L, "ENDORSER",
      0x800L, "STOR",
      0x1000L, "DETECT_STOR",
      0x2000L, "ADVANCED_DUP",
      0x8000L, "AUTO_SOURCE",
      0x40000L, "BARCODE_READER",
      0x80000L, "PATCH_CODE_READER",
      0x100000L, "MICR_READER"
    );
  }

  /**
   * Decodes the status bits read for toString; the readiness checks above test single bits of the
   * same property.
   */
  static String docHandlingStatusToString(Long value) {
    if (value == null) {
      return "<null>";
    }
    return Utils.flagToString(value,
      0x1L, "FEED_READY",
      0x2L, "FLAT_READY",
      0x4L, "DUP_READY",
      0x8L, "FLAT_COVER_UP",
      0x10L, "PATCH_COVER_UP",
      0x20L, "PAPER_JAM",
      0x40L, "FILM_TPA_READY",
      0x80L, "STORAGE_READY",
      0x100L, "STORAGE_FULL",
      0x200L, "MULTIPLE_FEED",
      0x400L, "DEVICE_ATTENTION",
      0x800L, "LAMP_ERR",
      0x1000L, "IMPRINTER_READY",
      0x2000L, "ENDORSER_READY",
      0x4000L, "BARCODE_READER_READY",
      0x8000L, "PATCH_CODE_READER_READY",
      0x10000L, "MICR_READER_READY"
    );
  }

  /**
   * Masks the value to its low two bits before the switch, e.g. 0x10002 & 0x3 = 2 gives "Digital
   * camera"; a missing value gives "Unknown".
   */
  static String typeToString(Long type) {
    if (type == null) {
      return "Unknown";
    }
    // Device type is in the low two bits
    switch ((int) type.longValue() & 0x3) {
      case 0:
        return "Default";
      case 1:
        return "Scanner";
      case 2:
        return "Digital camera";
      case 3:
        return "Streaming video";
      default:
        return "!Unknown: " + Long.toHexString(type);
    }
  }

}
