package com.asprise.jia;

import java.util.Arrays;
import java.util.List;

/**
 * Class that encapsulates paper size information
 * e.g. PaperSize.LETTER, PaperSize.A4, etc.
 */
public class PaperSize {

  private String name;
  private double widthInInches;
  private double heightInInches;

  /**
   * DEFAULT and CUSTOM have 0 x 0 dimensions, so they cannot act as real sizes in dimension-based
   * matching.
   */
  public static PaperSize DEFAULT = new PaperSize("(default)", 0, 0);
  public static PaperSize CUSTOM = new PaperSize("(custom)", 0, 0);

  public static PaperSize LETTER = new PaperSize("Letter", 8.5, 11);
  public static PaperSize LEGAL = new PaperSize("Legal", 8.5, 14);
  public static PaperSize EXECUTIVE = new PaperSize("Executive", 7.25, 10.5);
  public static PaperSize A3 = new PaperSize("A3", 11.69, 16.54);
  public static PaperSize A4 = new PaperSize("A4", 8.27, 11.69);
  public static PaperSize A5 = new PaperSize("A5", 5.83, 8.27);
  public static PaperSize B4 = new PaperSize("B4(JIS)", 10.12, 14.33);
  public static PaperSize B5 = new PaperSize("B5(JIS)", 7.17, 10.12);

	public PaperSize(String name, double widthInInches, double heightInInches) {
		this.name = name;
		this.widthInInches = widthInInches;
		this.heightInInches = heightInInches;
	}

	/**
	 * Creates custom paper size
	 */
	public PaperSize(double widthInInches, double heightInInches) {
    // Custom sizes are named "CUSTOM", which differs from the "(custom)" name of the CUSTOM
    // constant.
    this("CUSTOM", widthInInches, heightInInches);
  }

  public String getName() {
		return name;
	}

	/**
	 * @return Width in inches
	 */
	public double getWidthInInches() {
		return widthInInches;
	}

	/**
	 * @return Height in inches
	 */
	public double getHeightInInches() {
		return heightInInches;
	}

  private static PaperSize[] predefinedSizes = {
            DEFAULT, LETTER, LEGAL, EXECUTIVE, A3, A4, A5, B4, B5
  };

  public static List<PaperSize> getPredefined() {
    // The list is backed by the shared array: set() on it would change the predefined sizes for
    // all callers.
    return Arrays.asList(predefinedSizes);
  }

  /**
   * CUSTOM is not in predefinedSizes, so looking up "(custom)" returns null. A null name throws
   * NullPointerException.
   */
  public static PaperSize getPredefinedByName(String name) {
    for (PaperSize paperSize : predefinedSizes) {
      if (name.equalsIgnoreCase(paperSize.getName())) {
        return paperSize;
      }
    }
    return null;
  }

  /**
   * Gets the pre-defined paper size based on width and height info.
   * See pre-defined instances (e.g. PaperSize.A4)
   * @param widthInches In inches
   * @param heightInches In inches
   * @return The pre-defined paper size or null if none.
   */
  public static PaperSize getPaperSize(double widthInches, double heightInches) {
    for (PaperSize paperSize : predefinedSizes) {
      // Matches when both dimensions are within 2% of a predefined size, e.g. 8.3 x 11.7 matches
      // A4 (8.27 x 11.69). DEFAULT's zero dimensions make the ratio NaN or infinite, so it never
      // matches. The first match in array order wins.
      if(Math.abs((widthInches - paperSize.getWidthInInches()) / paperSize.getWidthInInches()) < 0.02
        && Math.abs((heightInches - paperSize.getHeightInInches()) / paperSize.getHeightInInches()) < 0.02) {
        return paperSize;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return this.getName();
  }

}
