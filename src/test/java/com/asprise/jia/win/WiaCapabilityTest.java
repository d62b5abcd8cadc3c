/*
 * Tests how a WiaCapability parses raw valid values according to its flags, the checks on size and
 * format, and the naming of flag values.
 */
package com.asprise.jia.win;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class WiaCapabilityTest {

  /**
   * Builds a capability with id 6147 and current value 150. Only the type, flags and raw valid
   * values vary.
   */
  private static WiaCapability cap(long type, long flags, Object validValues) {
    return new WiaCapability(6147, "Resolution", null, type, flags, validValues, 150L);
  }

  @Test
  public void parsesListRangeAndFlagLayouts() {
    long rw = WinConstants.WIA_PROP_RW;
    // The raw list layout is count, default, then the values. Here the count is 3, the default is
    // 150 and the values are 75, 150 and 300.
    assertTrue(cap(3, rw | WinConstants.WIA_PROP_LIST, Arrays.asList(3L, 150L, 75L, 150L, 300L)).toString()
      .contains("validValues=List[75, 150, 300] default 150"));
    // raw range layout is [min, nominal, max, step]
    assertTrue(cap(3, rw | WinConstants.WIA_PROP_RANGE, Arrays.asList(75L, 150L, 600L, 1L)).toString()
      .contains("validValues=Range[75..600 step 1] nominal 150"));
    // The raw flag layout is nominal then mask: 1 and 0x7D.
    assertTrue(cap(3, rw | WinConstants.WIA_PROP_FLAG, Arrays.asList(1L, 0x7DL)).toString()
      .contains("validValues=Flag[mask 0x7d] nominal 0x1"));
    // With WIA_PROP_NONE, no valid values are built, so toString leaves the field out.
    assertTrue(!cap(3, WinConstants.WIA_PROP_READ | WinConstants.WIA_PROP_NONE, Arrays.asList(1L)).toString()
      .contains("validValues"));
  }

  @Test
  public void rejectsRawValidValuesOfTheWrongSize() {
    // Each case must throw IllegalArgumentException: a list whose count of 1 has no values after
    // it, a range with three items, a flag with three items, and a list given as a single number.
    Object[][] cases = {
      {WinConstants.WIA_PROP_LIST, Arrays.asList(1L, 150L)},
      {WinConstants.WIA_PROP_RANGE, Arrays.asList(75L, 150L, 600L)},
      {WinConstants.WIA_PROP_FLAG, Arrays.asList(1L, 2L, 4L)},
      {WinConstants.WIA_PROP_LIST, 150L},
    };
    for (Object[] c : cases) {
      try {
        cap(3, (Long) c[0], c[1]);
        fail("accepted " + c[1]);
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test
  public void clsidValuesMustBeBracedGuids() {
    // For VT_CLSID, a new value must be a GUID in braces. The same GUID without braces is
    // rejected.
    WiaCapability format = new WiaCapability(4106, "Format", null, WinConstants.VT_CLSID, 3, null, null);
    format.setNewValue("{b96b3cab-0728-11d3-9d7b-0000f81ef32e}");
    assertTrue(format.needToWriteToDevice());
    try {
      format.setNewValue("b96b3cab-0728-11d3-9d7b-0000f81ef32e");
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void namesFlags() {
    // The mask 0x23 is RW plus LIST, 0x9 is READ plus NONE, and 0 is named "<empty>". Item flags
    // of 0 are named "FREE".
    assertEquals("WIA_PROP_RW | WIA_PROP_LIST", WiaCapability.flagsToString(0x23));
    assertEquals("WIA_PROP_READ | WIA_PROP_NONE", WiaCapability.flagsToString(0x9));
    assertEquals("<empty>", WiaCapability.flagsToString(0));
    assertEquals("FEED_READY | FLAT_READY", WiaDevice.docHandlingStatusToString(3L));
    assertEquals("FREE", WiaDevice.itemFlagsToString(0L));
  }
}
