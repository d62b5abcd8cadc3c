/*
 * Adapts raw WIA property data to the generic Capability model. The constructor turns the raw
 * valid-values object into a list, range or flag form, chosen by bits in flags. setNewValue checks
 * CLSID-typed values, while isWritable and toString read the access and valid-value bits of flags.
 */
package com.asprise.jia.win;

import com.asprise.jia.Capability;

import java.util.List;

/**
 * WIA specific extension of {@link com.asprise.jia.Capability}.
 */
public class WiaCapability extends Capability {

  public WiaCapability(long id, String name, String description, long type, long flags, Object validValuesObject, Object currentValue) {
    super(id, name, description, type, flags, parseValidValues(type, flags, validValuesObject), currentValue);
  }

  @Override
  public void setNewValue(Object newValue) {
    // Compares only the low 12 bits of the variant type, so modifier bits above them do not
    // prevent the CLSID check.
    if ((type & 0xFFF) == WinConstants.VT_CLSID) {
      // Sets a value as CLSID (string). It must be in a format such as {775c352e-16ef-401c-bf75-153c0826bd5e}
      if (newValue != null && !isInClsIDFormat((String) newValue)) {
        throw new IllegalArgumentException("Invalid format: " + newValue);
      }
    }
    // A null value skips the format check and is passed on as it is.
    super.setNewValue(newValue);
  }

  static boolean isInClsIDFormat(String s) {
    // Needs braces around five dash-separated alphanumeric groups of 8, 4, 4, 4 and 12 characters;
    // null gives false.
    return s != null && s.matches("\\{[0-9a-zA-Z]{8}\\-[0-9a-zA-Z]{4}\\-[0-9a-zA-Z]{4}\\-[0-9a-zA-Z]{4}\\-[0-9a-zA-Z]{12}\\}");
  }

  private static ValidValues parseValidValues(long type, long flags, Object validValuesObject) {
    // No raw data means the capability has no valid values.
    if (validValuesObject == null) {
      return null;
    } else {
      // Only the first matching bit counts, checked in the order list, range, flag; a property
      // with none of them gets no valid values.
      if ((flags & WinConstants.WIA_PROP_LIST) != 0) {
        if (!(validValuesObject instanceof List)) {
          throw new IllegalArgumentException("Expecting a list, but actual: " + validValuesObject);
        }
        List raw = (List) validValuesObject;
        // Element 0 is skipped, element 1 becomes the first constructor argument and elements from
        // index 2 on are the values, e.g. [a, b, v1, v2] gives ValidValuesList(b, [v1, v2]); so at
        // least three elements are required. subList returns a view over the raw list, not a copy.
        if (raw.size() <= 2) {
          throw new IllegalArgumentException("List size must be greater than 2, actual: " + raw.size());
        } else {
          return new ValidValuesList(raw.get(1), raw.subList(2, raw.size()));
        }
      } else if ((flags & WinConstants.WIA_PROP_RANGE) != 0) {
        if (!(validValuesObject instanceof List)) {
          throw new IllegalArgumentException("Expecting a list, but actual: " + validValuesObject);
        }
        List raw = (List) validValuesObject;
        if (raw.size() != 4) {
          throw new IllegalArgumentException("List size must be exactly 4 for range, actual: " + raw.size());
        } else {
          // Swaps the first two elements: raw[1] is passed first and raw[0] second, followed by
          // raw[2] and raw[3]; each element must be a Number.
          return new ValidValuesRange((Number) raw.get(1), (Number) raw.get(0), (Number) raw.get(2), (Number) raw.get(3));
        }
      } else if ((flags & WinConstants.WIA_PROP_FLAG) != 0) {
        if (!(validValuesObject instanceof List)) {
          throw new IllegalArgumentException("Expecting a list, but actual: " + validValuesObject);
        }
        List raw = (List) validValuesObject;
        if (raw.size() != 2) {
          throw new IllegalArgumentException("List size must be exactly 2 for flag, actual: " + raw.size());
        } else {
          // Both elements must be Numbers and are widened to long.
          return new ValidValuesFlag(((Number) raw.get(0)).longValue(), ((Number) raw.get(1)).longValue());
        }
      } else {
        // Other kinds of valid values are not parsed:
        return null;
      }
    }
  }

  @Override
  public boolean isWritable() {
    // Only the write bit counts, so a read-only property reports false.
    return (flags & WinConstants.WIA_PROP_WRITE) != 0;
  }

  @Override
  public String toString() {
    // Omits a null description, null valid values, an UNSET new value and a false forceSet, to
    // keep the dump short.
    return "Capability{" +
      "id=" + id +
      ", name='" + name + '\'' +
      (description == null ? "" : ", description='" + description + '\'') +
      ", type=" + WinConstants.vtTypeToString((int) type) +
      ", flags=" + flagsToString(flags) +
      (validValues == null ? "" : ", validValues=" + validValues) +
      ", currentValue=" + currentValue +
      (newValue == UNSET ? "" : ", newValue=" + newValue) +
      (forceSet ? ", forceSet=" + forceSet : "") +
      '}';
  }

  /**
   * Converts value of WiaCapability.flags into string.
   */
  static String flagsToString(long flags) {
    // Zero flags print "<empty>" instead of a bare separator.
    if (flags == 0) {
      return "<empty>";
    }
    StringBuilder sb = new StringBuilder();
    // Access type:
    if ((flags & WinConstants.WIA_PROP_RW) == WinConstants.WIA_PROP_RW) {
      sb.append("WIA_PROP_RW");
    } else if ((flags & WinConstants.WIA_PROP_READ) != 0) {
      sb.append("WIA_PROP_READ");
    } else if ((flags & WinConstants.WIA_PROP_WRITE) != 0) {
      sb.append("WIA_PROP_WRITE");
    }

    // Valid value type:
    sb.append(" | ");
    // The separator is always written, so flags with no access bit print as, e.g., " |
    // WIA_PROP_LIST".
    if ((flags & WinConstants.WIA_PROP_LIST) != 0) {
      sb.append("WIA_PROP_LIST");
    } else if ((flags & WinConstants.WIA_PROP_RANGE) != 0) {
      sb.append("WIA_PROP_RANGE");
    } else if ((flags & WinConstants.WIA_PROP_FLAG) != 0) {
      sb.append("WIA_PROP_FLAG");
    } else if ((flags & WinConstants.WIA_PROP_NONE) != 0) {
      sb.append("WIA_PROP_NONE");
    }

    return sb.toString();
  }
}
