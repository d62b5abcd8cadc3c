package com.asprise.jia;

import java.util.ArrayList;
import java.util.List;

/**
 * A device such as a scanner, with its functional units (e.g. flatbed, feeder).
 */
public abstract class Device extends JiaItem {

  protected List<FunctionalUnit> functionalUnits = new ArrayList<FunctionalUnit>();

  /** The units to scan with. */
  public List<FunctionalUnit> getFunctionalUnits() {
    return functionalUnits;
  }

  public abstract String getPort();

  public abstract String getDriverPath();

  public abstract String getDriverVersion();

  public abstract boolean isScanner();

  public abstract boolean isDuplexReady();

  public abstract boolean isFeedReady();

  public abstract boolean isFlatReady();

  /**
   * Takes over into item the current values of the item with the same id in the refreshed tree
   * (the refreshed device or one of its units).
   * @return item's capabilities
   */
  public List<Capability> refreshDeviceTree(Device refreshed, JiaItem item) {
    // The refreshed device itself is tried first, then its units in their order; the first with an
    // equal id becomes the source.
    JiaItem source = null;
    if (refreshed != null) {
      List<JiaItem> candidates = new ArrayList<JiaItem>(refreshed.functionalUnits);
      candidates.add(0, refreshed);
      for (JiaItem candidate : candidates) {
        // An item with a null id never matches, so its capabilities keep their values.
        if (item.getId() != null && item.getId().equals(candidate.getId())) {
          source = candidate;
          break;
        }
      }
    }
    if (source != null && item.capabilities != null) {
      for (Capability capability : item.capabilities) {
        Capability refreshedCapability = source.getCapability(capability.getId());
        if (refreshedCapability != null) {
          // Only the current value is taken over. A pending new value stays pending, and a
          // capability the source lacks keeps its old value.
          capability.currentValue = refreshedCapability.currentValue;
        }
      }
    }
    return item.getCapabilities();
  }
}
