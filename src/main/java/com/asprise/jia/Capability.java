package com.asprise.jia;

import java.util.List;

/**
 * A capability (property) of a device or functional unit: its current value, the valid values and
 * a pending new value to be written to the device at the next scan.
 */
public abstract class Capability {

  /** Marks that no new value is pending. */
  protected static final Object UNSET = new Object();

  protected long id;
  protected String name;
  protected String description;
  protected long type;
  protected long flags;
  protected ValidValues validValues;
  protected Object currentValue;
  /**
   * UNSET rather than null marks that nothing is pending, so setNewValue(null) still counts as a
   * pending value to write.
   */
  protected Object newValue = UNSET;
  protected boolean forceSet;

  public Capability(long id, String name, String description, long type, long flags, ValidValues validValues, Object currentValue) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.type = type;
    this.flags = flags;
    this.validValues = validValues;
    this.currentValue = currentValue;
  }

  public long getId() {
    return id;
  }

  /** The pending new value if one is set, else the current value. */
  Object getValue() {
    return newValue == UNSET ? currentValue : newValue;
  }

  /** The pending new value if one is set, else the current value, as a Long (null if none). */
  public Long getValueAsLong() {
    return toLong(getValue());
  }

  public Long getCurrentValueAsLong() {
    return toLong(currentValue);
  }

  /**
   * The value must be a Number, or this throws ClassCastException; an Integer 150 gives 150L.
   */
  static Long toLong(Object value) {
    return value == null ? null : ((Number) value).longValue();
  }

  /** Sets the new value to be written to the device. */
  public void setNewValue(Object newValue) {
    // Any value, even null or one equal to the current value, makes needToWriteToDevice true until
    // unset.
    this.newValue = newValue;
  }

  /** Drops the pending new value. */
  public void unset() {
    newValue = UNSET;
  }

  /** Whether a new value is pending. */
  public boolean needToWriteToDevice() {
    return newValue != UNSET;
  }

  public abstract boolean isWritable();

  @Override
  public String toString() {
    // newValue shows only while pending, e.g. Capability{id=6154, name='p6154', currentValue=0,
    // newValue=10}.
    return "Capability{id=" + id + ", name='" + name + "', currentValue=" + currentValue
      + (newValue == UNSET ? "" : ", newValue=" + newValue) + '}';
  }

  /** The values a capability accepts. */
  public static abstract class ValidValues {
  }

  /** A list of values with a default one. */
  public static class ValidValuesList extends ValidValues {
    final Object defaultValue;
    final List values;

    public ValidValuesList(Object defaultValue, List values) {
      this.defaultValue = defaultValue;
      this.values = values;
    }

    @Override
    public String toString() {
      return "List" + values + " default " + defaultValue;
    }
  }

  /** A range from min to max in steps, with a nominal value. */
  public static class ValidValuesRange extends ValidValues {
    final Number nominal;
    final Number min;
    final Number max;
    final Number step;

    public ValidValuesRange(Number nominal, Number min, Number max, Number step) {
      this.nominal = nominal;
      this.min = min;
      this.max = max;
      this.step = step;
    }

    @Override
    public String toString() {
      return "Range[" + min + ".." + max + " step " + step + "] nominal " + nominal;
    }
  }

  /** Bit flags within a mask, with a nominal value. */
  public static class ValidValuesFlag extends ValidValues {
    /**
     * Both are bit masks, printed in hex; mask 0x7d prints as 0x7d.
     */
    final long nominal;
    final long mask;

    public ValidValuesFlag(long nominal, long mask) {
      this.nominal = nominal;
      this.mask = mask;
    }

    @Override
    public String toString() {
      return "Flag[mask 0x" + Long.toHexString(mask) + "] nominal 0x" + Long.toHexString(nominal);
    }
  }
}
