/*
 * Represents one scannable item under a WIA device, holding its capability list plus a type and
 * category string. It turns settings such as duplex, pixel type, bit depth, resolution, contrast,
 * brightness and paper size into capability values. Paper size is only stored until
 * calculateCapsToBeSet runs at the start of either scan method, where it becomes four capability
 * values. The resulting list of capabilities that need writing, sorted by id, goes with the device
 * id and this unit's id to the manager's scan, wrapped listener and a JPEG quality of 85.
 */
package com.asprise.jia.win;

import com.asprise.jia.Capability;
import com.asprise.jia.Device;
import com.asprise.jia.FunctionalUnit;
import com.asprise.jia.JiaException;
import com.asprise.jia.PaperSize;
import com.asprise.jia.ScanProgressListener;
import com.asprise.jia.Utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Windows WIA implementation of the functional unit concept.
 * @see FunctionalUnit
 */
public class WiaFunctionalUnit extends FunctionalUnit {

    long type;
    String category;

    /**
     * Stays null until setPaperSize is called; null and CUSTOM both leave the region capabilities
     * untouched at scan time.
     */
    PaperSize paperSize;

    /**
     * Package-private; the manager creates units while building device trees, passing the parent
     * device and the capability list, which is stored by reference.
     */
    WiaFunctionalUnit(WiaDevice parent, long type, String category, List<Capability> capabilities) {
        super(parent);
        this.type = type;
        this.category = category;
        this.capabilities = capabilities;
    }

    /**
     * Asks the manager to re-read the parent device by its id, then hands the fresh tree and this
     * unit to the parent's refreshDeviceTree, whose result is returned.
     */
    public List<Capability> refreshCapabilities() throws JiaException {
        Device deviceRefreshed = WiaJiaManager.getInstance().refreshDevice(parent.getId());
        return ((Device) parent).refreshDeviceTree(deviceRefreshed, this);
    }

    public boolean isFlatbed() {
        // Case-insensitive substring test, so braces or other text around the identifier still
        // match; a null category gives false.
        return category != null && category.toLowerCase().contains("fb607b1f-43f3-488b-855b-fb703ec342a6".toLowerCase());
    }

    /**
     * True when the category contains any of three identifiers, which categoryToString labels
     * FEEDER, FEEDER_BACK and FEEDER_FRONT.
     */
    public boolean isDocumentFeeder() {
        return category != null
                && (category.toLowerCase().contains("fe131934-f84c-42ad-8da4-6129cddd7288".toLowerCase()) ||
                category.toLowerCase().contains("61ca74d4-39db-42aa-89b1-8c19c9cd4c23".toLowerCase()) ||
                category.toLowerCase().contains("4823175c-3b28-487b-a7e6-eebc17614fd1".toLowerCase()));
    }

    protected List<Capability> calculateCapsToBeSet() {
        // DEFAULT unsets the four region capabilities; any other named size writes a region
        // starting at 0,0, sized in pixels from the current resolution.
        if (paperSize != null && paperSize != PaperSize.CUSTOM) {
            if (paperSize == PaperSize.DEFAULT) {
                getCapability(6149L).unset();
                getCapability(6150L).unset();
                getCapability(6151L).unset();
                getCapability(6152L).unset();
            } else {
                // Example: a page of 8.5 by 11 inches at resolution 300 gives 2550 by 3300;
                // fractional products are truncated by the cast to long.
                long resolution = getCapabilityValueAsLong(6147L);
                setCapabilityValue(6149L, 0L);
                setCapabilityValue(6150L, 0L);
                setCapabilityValue(6151L, (long) (paperSize.getWidthInInches() * resolution));
                setCapabilityValue(6152L, (long) (paperSize.getHeightInInches() * resolution));
            }
        }
        // Only capabilities whose needToWriteToDevice is true are included, whether changed here
        // or by the setters below.
        List<Capability> caps = new ArrayList<Capability>();
        for (Capability cap : getCapabilities()) {
            if (cap.needToWriteToDevice()) {
                caps.add(cap);
            }
        }
        // sort in ascending order of id
        Collections.sort(caps, new Comparator<Capability> () {
            public int compare(Capability o1, Capability o2) {
                return (int) (o1.getId()-o2.getId());
            }
        });
        return caps;
    }

    public void scan(File file, ScanProgressListener listener) throws IOException, JiaException {
        // An absolute path makes getParentFile non-null even for a bare file name, which the
        // folder check below relies on.
        file = file.getAbsoluteFile();
        if (file.exists()) {
            if (!file.canWrite()) {
                throw new IOException("Not writable (permission denied): " + file.getAbsolutePath());
            }
        } else {
            // file does not exist yet; check that parent folder is writable
            file.getParentFile().mkdirs();
            if (!Utils.testCreateFileInside(file.getParentFile())) {
                throw new IOException("Unable to create file in folder (permission denied): " + file.getParentFile().getAbsolutePath());
            }
        }
		// Runs only after the destination check passes, so paper-size changes to capabilities are
		// not made for an unusable file target.
		List<Capability> caps = calculateCapsToBeSet();
        // Here the path is given and the stream is null; the stream overload does the reverse, so
        // the native side receives one destination.
        WiaJiaManager.getInstance().scan(getDevice().getId(), getId(), caps, file.getAbsolutePath(), null, new WiaTransferListener(listener), 85);
    }

    public void scan(OutputStream output, ScanProgressListener listener) throws IOException, JiaException {
        // No checks are made on the stream before scanning.
        List<Capability> caps = calculateCapsToBeSet();
        WiaJiaManager.getInstance().scan(getDevice().getId(), getId(), caps, null, output, new WiaTransferListener(listener), 85);
    }

    public Duplex getDuplex() {
        Capability capDocSelect = getCapability(3088L);
        if (capDocSelect == null) {
            capDocSelect = getCapability(3088L);
        }
        if (capDocSelect == null) {
            throw new RuntimeException(this.toString() + " does not support duplex?");
        }
        // Maps the raw capability value straight to a Duplex; unlike setDuplex, no flag bits are
        // removed first.
        return Duplex.getBySystemValue(capDocSelect.getValueAsLong());
    }

    public void setDuplex(Duplex duplex) {
        Capability capDocSelect = getCapability(3088L);
        if (capDocSelect == null) {
            capDocSelect = getCapability(3088L);
        }
        if (capDocSelect == null) {
            throw new RuntimeException(this.toString() + " does not support duplex?");
        }
        long value = capDocSelect.getValueAsLong();
        // Removes the flags 4, 8, 16, 32 and 64 and keeps the other bits, then adds the duplex
        // system value; a null duplex leaves those bits cleared.
        value = Utils.clearFlags(value, 4L, 8L, 16L, 32L, 64L);
        value += duplex == null ? 0 : duplex.toSystemValue();
        capDocSelect.setNewValue(value);
    }

    public PixelDataType getPixelDataType() {
        return PixelDataType.getBySystemValue(getCapabilityValueAsLong(4103L));
    }

    public void setPixelDataType(PixelDataType dataType) {
        setCapabilityValue(4103L, dataType.toSystemValue());
    }

    public BitDepth getBitDepth() {
        return BitDepth.getBySystemValue(getCapabilityValueAsLong(4104L));
    }

    public void setBitDepth(BitDepth bitDepth) {
        setCapabilityValue(4104L, bitDepth.toSystemValue());
    }

    public long getResolution() {
        Object value = getCapabilityValue(6147L);
        // Returns -1 when no value is present; otherwise narrows through intValue before widening
        // back to long.
        return value == null ? -1 : ((Number) value).intValue();
    }

    public void setResolution(long resolution) {
        // Writes the same value to both 6147 and 6148; calculateCapsToBeSet reads 6147 to size the
        // paper region.
        setCapabilityValue(6147L, resolution);
        setCapabilityValue(6148L, resolution);
    }

    public long getContrast() {
        return getCapabilityValueAsLong(6155L);
    }

    public void setContrast(long contrast) {
        setCapabilityValue(6155L, contrast);
    }

    public long getBrightness() {
        return getCapabilityValueAsLong(6154L);
    }

    public void setBrightness(long brightness) {
        setCapabilityValue(6154L, brightness);
    }

    public void setPaperSize(PaperSize paperSize) {
        this.paperSize = paperSize;
    }

    public String getId() {
        // The id comes from capability 4099 and is what both scan methods pass to the manager as
        // the item name.
        return getCapabilityCurrentValueAsString(4099L);
    }

    public String getName() {
        return getCapabilityCurrentValueAsString(4098L);
    }

    public String getDescription() {
        return null;
    }

    @Override
    public String toString(boolean verbose, boolean withCapabilities) {
        StringBuilder sb = new StringBuilder();
        // Verbose output adds the id and decoded item flags; the short form prints only the
        // category label.
        if (verbose) {
            sb.append(categoryToString(category)).append(" unit ")
                    .append("(").append(getId()).append(")");
            sb.append("\n                Flags: ").append(WiaDevice.itemFlagsToString(getCapabilityCurrentValueAsLong(WinConstants.WIA_IPA_ITEM_FLAGS)));
        } else {
            sb.append(categoryToString(category));
        }
        if (withCapabilities) {
            // Sorts a copy, so the stored capability list keeps its order; a null list prints a
            // count of zero.
            List<Capability> capsSorted = new ArrayList<Capability>();
            if (this.capabilities != null) {
                capsSorted.addAll(this.capabilities);
            }
            Collections.sort(capsSorted, new Comparator<Capability> () {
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

    static String categoryToString(String category) {
        // Strips every character other than letters, digits and hyphens, so braces around the
        // identifier do not break the equalsIgnoreCase comparisons; null stays null and reaches
        // the unknown label.
        category = WinUtils.cleanseGUID(category);
        if ("fb607b1f-43f3-488b-855b-fb703ec342a6".equalsIgnoreCase(category)) {
            return "FLATBED";
        } else if ("fe131934-f84c-42ad-8da4-6129cddd7288".equalsIgnoreCase(category)) {
            return "FEEDER";
        } else if ("f193526f-59b8-4a26-9888-e16e4f97ce10".equalsIgnoreCase(category)) {
            return "ROOT";
        } else if ("defe5fd8-6c97-4dde-b11e-cb509b270e11".equalsIgnoreCase(category)) {
            return "AUTO";
        } else if ("61ca74d4-39db-42aa-89b1-8c19c9cd4c23".equalsIgnoreCase(category)) {
            return "FEEDER_BACK";
        } else if ("4823175c-3b28-487b-a7e6-eebc17614fd1".equalsIgnoreCase(category)) {
            return "FEEDER_FRONT";
        } else if ("36e178a0-473f-494b-af8f-6c3f6d7486fc".equalsIgnoreCase(category)) {
            return "BARCODE_READER";
        } else if ("47102cc3-127f-4771-adfc-991ab8ee1e97".equalsIgnoreCase(category)) {
            return "ENDORSER";
        } else if ("fcf65be7-3ce3-4473-af85-f5d37d21b68a".equalsIgnoreCase(category)) {
            return "FILM";
        } else if ("fc65016d-9202-43dd-91a7-64c2954cfb8b".equalsIgnoreCase(category)) {
            return "IMPRINTER";
        } else if ("ff2b77ca-cf84-432b-a735-3a130dde2a88".equalsIgnoreCase(category)) {
            return "FINISHED_FILE";
        } else if ("c692a446-6f5a-481d-85bb-92e2e86fd30a".equalsIgnoreCase(category)) {
            return "FOLDER";
        } else if ("3b86c1ec-71bc-4645-b4d5-1b19da2be978".equalsIgnoreCase(category)) {
            return "MICR_READER";
        } else if ("8faa1a6d-9c8a-42cd-98b3-ee9700cbc74f".equalsIgnoreCase(category)) {
            return "PATCH_CODE_READER";
        } else {
            // Unmatched input yields a label starting with '!' that carries the cleansed string.
            return "!Unknown category: " + category;
        }
    }

}
