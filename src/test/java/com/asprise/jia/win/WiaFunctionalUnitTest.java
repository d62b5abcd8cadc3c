/*
 * Tests WiaFunctionalUnit settings on an in-memory tree that never touches a device. Setters store
 * pending values. calculateCapsToBeSet lists the ids and values the test expects to be written.
 * Getters read pending values back.
 */
package com.asprise.jia.win;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.asprise.jia.Capability;
import com.asprise.jia.FunctionalUnit;
import com.asprise.jia.PaperSize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class WiaFunctionalUnitTest {

  private WiaFunctionalUnit unit;

  @Before
  public void buildTree() {
    List<Capability> caps = new ArrayList<Capability>();
    // Pairs of capability id and starting value. 3088 starts at 1, 4103 at 3 (COLOR) and 4104 at
    // 24 bits.
    long[][] idAndValue = {{3088, 1}, {4103, 3}, {6147, 150}, {6148, 150}, {6149, 0}, {6150, 0},
      {6151, 1275}, {6152, 1650}, {6154, 0}, {4104, 24}};
    for (long[] c : idAndValue) {
      caps.add(new WiaCapability(c[0], "p" + c[0], null, WinConstants.VT_I4, WinConstants.WIA_PROP_RW, null, c[1]));
    }
    WiaDevice device = new WiaDevice(1, "f193526f-59b8-4a26-9888-e16e4f97ce10", new ArrayList<Capability>());
    // The FunctionalUnit constructor adds the unit to the device's list, which the next line
    // checks.
    unit = new WiaFunctionalUnit(device, 0, "{fe131934-f84c-42ad-8da4-6129cddd7288}", caps);
    assertEquals(Arrays.asList(unit), device.getFunctionalUnits());
  }

  private static String idsAndValues(List<Capability> caps) {
    StringBuilder sb = new StringBuilder();
    for (Capability cap : caps) {
      sb.append(cap.getId()).append('=').append(cap.getValueAsLong()).append(' ');
    }
    return sb.toString().trim();
  }

  @Test
  public void predefinedPaperSizeSetsExtentsAtTheResolution() {
    // Letter at 100 DPI gives extents of 8.5 × 100 = 850 and 11 × 100 = 1100. Brightness 10
    // appears under 6154, and the unchanged duplex and type ids are not listed.
    unit.setBrightness(10);
    unit.setResolution(100);
    unit.setPaperSize(PaperSize.LETTER);
    assertEquals("6147=100 6148=100 6149=0 6150=0 6151=850 6152=1100 6154=10", idsAndValues(unit.calculateCapsToBeSet()));
  }

  @Test
  public void customKeepsExtentsAndDefaultUnsetsThem() {
    // CUSTOM keeps the extent set by hand and adds nothing else. DEFAULT then drops even that, so
    // nothing is left to set.
    unit.setCapabilityValue(6151L, 500L);
    unit.setPaperSize(PaperSize.CUSTOM);
    assertEquals("6151=500", idsAndValues(unit.calculateCapsToBeSet()));
    unit.setPaperSize(PaperSize.DEFAULT);
    assertTrue(unit.calculateCapsToBeSet().isEmpty());
  }

  @Test
  public void duplexKeepsTheOtherBits() {
    // DUPLEX is ORed into the starting value 1, giving 0x5. FRONT_ONLY then replaces the duplex
    // bit while keeping bit 0x1, giving 0x21.
    unit.setDuplex(FunctionalUnit.Duplex.DUPLEX);
    assertEquals(0x5L, (long) unit.getCapability(3088L).getValueAsLong());
    unit.setDuplex(FunctionalUnit.Duplex.FRONT_ONLY);
    assertEquals(0x21L, (long) unit.getCapability(3088L).getValueAsLong());
    // getBySystemValue returns the first duplex bit it finds set, here 0x20, which is FRONT_ONLY.
    assertEquals(FunctionalUnit.Duplex.FRONT_ONLY, unit.getDuplex());
  }

  @Test
  public void settingsReadBackBeforeTheScan() {
    // The starting value of 4104, 24, maps to BIT_24.
    assertEquals(FunctionalUnit.BitDepth.BIT_24, unit.getBitDepth());
    unit.setPixelDataType(FunctionalUnit.PixelDataType.GRAYSCALE);
    // The getters return the pending value before any scan has written it.
    assertEquals(FunctionalUnit.PixelDataType.GRAYSCALE, unit.getPixelDataType());
    unit.setBrightness(250);
    assertEquals(250, unit.getBrightness());
  }
}
