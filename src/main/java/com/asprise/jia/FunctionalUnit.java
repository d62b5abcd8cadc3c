package com.asprise.jia;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A functional unit of a device (e.g. flatbed or document feeder) that performs scans.
 */
public abstract class FunctionalUnit extends JiaItem {

  protected JiaItem parent;

  /** Creates the unit and adds it to the parent device's units. */
  protected FunctionalUnit(Device parent) {
    // Constructing the unit registers it, so the device lists its units in construction order.
    this.parent = parent;
    parent.functionalUnits.add(this);
  }

  /**
   * The cast holds because the constructor only ever sets parent to a Device.
   */
  public Device getDevice() {
    return (Device) parent;
  }

  /** Scans into the given file. */
  public abstract void scan(File file, ScanProgressListener listener) throws IOException, JiaException;

  /** Scans into the given stream. */
  public abstract void scan(OutputStream output, ScanProgressListener listener) throws IOException, JiaException;

  public abstract Duplex getDuplex();

  public abstract void setDuplex(Duplex duplex);

  public abstract PixelDataType getPixelDataType();

  public abstract void setPixelDataType(PixelDataType dataType);

  public abstract BitDepth getBitDepth();

  public abstract void setBitDepth(BitDepth bitDepth);

  public abstract long getResolution();

  /** Sets the resolution in DPI. */
  public abstract void setResolution(long resolution);

  public abstract long getContrast();

  public abstract void setContrast(long contrast);

  public abstract long getBrightness();

  public abstract void setBrightness(long brightness);

  public abstract void setPaperSize(PaperSize paperSize);

  public abstract boolean isFlatbed();

  public abstract boolean isDocumentFeeder();

  /** Duplex bits of the document handling selection (WIA 3088). */
  public enum Duplex {
    DUPLEX(0x4), FRONT_FIRST(0x8), BACK_FIRST(0x10), FRONT_ONLY(0x20), BACK_ONLY(0x40);

    private final long systemValue;

    Duplex(long systemValue) {
      this.systemValue = systemValue;
    }

    public long toSystemValue() {
      return systemValue;
    }

    /** The first duplex bit set in the value, or null if none. */
    public static Duplex getBySystemValue(long value) {
      // Checks in declaration order and returns the first match, ignoring other bits: 0x21 gives
      // FRONT_ONLY, and 0x24 gives DUPLEX though 0x20 is also set.
      for (Duplex duplex : values()) {
        if ((value & duplex.systemValue) != 0) {
          return duplex;
        }
      }
      return null;
    }
  }

  /** Data types (WIA 4103); THRESHOLD is black and white. */
  public enum PixelDataType {
    THRESHOLD(0), DITHER(1), GRAYSCALE(2), COLOR(3);

    private final long systemValue;

    PixelDataType(long systemValue) {
      this.systemValue = systemValue;
    }

    public long toSystemValue() {
      return systemValue;
    }

    /** The type of the value, or null if none. */
    public static PixelDataType getBySystemValue(long value) {
      // Exact match only: 2 gives GRAYSCALE and 4 gives null.
      for (PixelDataType type : values()) {
        if (type.systemValue == value) {
          return type;
        }
      }
      return null;
    }
  }

  /** Bits per pixel (WIA 4104). */
  public enum BitDepth {
    BIT_1(1), BIT_8(8), BIT_24(24);

    private final long systemValue;

    BitDepth(long systemValue) {
      this.systemValue = systemValue;
    }

    public long toSystemValue() {
      return systemValue;
    }

    /** The depth of the value, or null if none. */
    public static BitDepth getBySystemValue(long value) {
      // Exact match only, so a depth such as 16 gives null.
      for (BitDepth depth : values()) {
        if (depth.systemValue == value) {
          return depth;
        }
      }
      return null;
    }
  }
}
