package com.asprise.jia;

import java.util.List;

/**
 * An item of a device tree (a device or one of its functional units) holding capabilities.
 */
public abstract class JiaItem {

  /**
   * May be null; getCapability and the value getters then return null.
   */
  protected List<Capability> capabilities;

  public List<Capability> getCapabilities() {
    return capabilities;
  }

  /** Gets the capability with the given id, or null if the item has none. */
  public Capability getCapability(long id) {
    if (capabilities != null) {
      // Linear search; if ids repeat, the first one wins.
      for (Capability capability : capabilities) {
        if (capability.getId() == id) {
          return capability;
        }
      }
    }
    return null;
  }

  /** The pending new value of the capability if one is set, else its current value. */
  public Object getCapabilityValue(long id) {
    Capability capability = getCapability(id);
    // Null both when the capability is absent and when its value is null.
    return capability == null ? null : capability.getValue();
  }

  public Long getCapabilityValueAsLong(long id) {
    return Capability.toLong(getCapabilityValue(id));
  }

  public Long getCapabilityCurrentValueAsLong(long id) {
    Capability capability = getCapability(id);
    return capability == null ? null : capability.getCurrentValueAsLong();
  }

  public String getCapabilityCurrentValueAsString(long id) {
    Capability capability = getCapability(id);
    // Current value only; a pending new value does not show here.
    return capability == null || capability.currentValue == null ? null : capability.currentValue.toString();
  }

  /** Sets the new value of the capability, written to the device at the next scan. */
  public void setCapabilityValue(long id, Object value) {
    // The id must exist; for an unknown id getCapability returns null and this throws
    // NullPointerException.
    getCapability(id).setNewValue(value);
  }

  public abstract String getId();

  public abstract String getName();

  public abstract String getDescription();

  /** Reads the current values from the device again. */
  public abstract List<Capability> refreshCapabilities() throws JiaException;

  public abstract String toString(boolean verbose, boolean withCapabilities);

  @Override
  public String toString() {
    return toString(false, false);
  }
}
