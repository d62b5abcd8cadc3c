package com.asprise.jia.win;

import com.asprise.jia.Capability;
import com.asprise.jia.Device;
import com.asprise.jia.JiaException;
import com.asprise.jia.JiaItem;
import com.asprise.jia.JiaManager;
import com.asprise.jia.StringUtils;
import com.asprise.jia.Utils;

import java.awt.Component;
import java.io.File;
import java.io.OutputStream;
import java.util.List;

/**
 * Windows WIA implementation of the JiaManager.
 */
public class WiaJiaManager extends JiaManager {

    /**
     * Created in the static initializer only after the native library has loaded.
     */
    private static WiaJiaManager singleton;

    static {
        /*
         * Setting up native library.
         */
        if (Utils.isWindows()) {
            try {
                // ASPRISE_JIA_LIB_FILE names a library file to load directly. Otherwise the
                // bundled DLL, chosen by JVM bitness or overridden by ASPRISE_JIA_LIB_PATH, is
                // extracted to a writable temp folder first.
                if (StringUtils.isEmpty(System.getProperty("ASPRISE_JIA_LIB_FILE"))) {
                    File fileJiaDll = Utils.extractResourceToFolder(
                            JiaManager.class.getClassLoader(),
                            Utils.firstNotEmpty(System.getProperty("ASPRISE_JIA_LIB_PATH"), Utils.is64Bit() ? "jia_x64.dll" : "jia.dll"),
                            Utils.getTempFolderWritable(),
                            "true".equalsIgnoreCase(System.getProperty("ASPRISE_JIA_FORCE_WRITE")));
                    System.load(fileJiaDll.getAbsolutePath());
                } else {
                    System.load(System.getProperty("ASPRISE_JIA_LIB_FILE"));
                }
            } catch (Throwable e) {
                // Any load failure, including an UnsatisfiedLinkError, is reported through the
                // error dialog path instead of escaping from class initialization.
                Utils.displayErrorDialogAndThrowException("Failed to load native library: " + e.getMessage(), e);
            }
        }
        singleton = new WiaJiaManager();
    }

    private WiaJiaManager() {
        // private constructor
    }

    /**
     * Access the only instance of this the manager.
     * @return singleton.
     */
    public static WiaJiaManager getInstance() {
        return singleton;
    }

    private Thread calledInThread;

    /*
     * Makes sure that all calls to JIA are performed in the same thread. More precisely, the first thread that
     * calls this method is marked as calledInThread. Subsequent calls to JIA are made sure that same thread is
     * used.
     */
    protected void ensureJiaCallInTheSameThread() {
        // There is no locking here, so two threads making their first call at the same moment
        // could both pass this check.
        if (calledInThread == null) {
            calledInThread = Thread.currentThread();
        } else {
            if (calledInThread != Thread.currentThread()) {
                throw new RuntimeException("JIA operations should be performed in the same thread."
                        + " Previous used thread: " + calledInThread.getName()
                        + ", current thread: " + Thread.currentThread().getName());
            }
        }
    }

    /**
     * Gets list of device trees.
     *
     * @return list of discovered devices.
     */
    public List<Device> getDevices() throws JiaException {
        doLoad();
        // Devices are returned with their capabilities, and no refresh is requested.
        return doGetDevices(false, true);
    }

    /**
     * Selects devices by given id or name.
     *
     * @param idOrName id or name.
     * @return device found or null no device found.
     */
    public Device selectDeviceByIdOrName(String idOrName) throws JiaException {
        doLoad();
        List<Device> devices = getDevices();
        for (Device device : devices) {
            // Matching by id is case sensitive, while matching by name ignores case. The first
            // match wins.
            if (device.getId().equals(idOrName) || device.getName().equalsIgnoreCase(idOrName)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Displays all the WIA devices and let the users graphically select.
     *
     * @param parentComponentForDialog parent component (e.g. AWT Frame/Window/Container) if any.
     * @return deviceId selected by the user.
     */
    public String selectDeviceUsingUI(Component parentComponentForDialog) throws JiaException {
        doLoad();
        return doSelectDeviceUsingUI(WinUtils.getParentWindowHWnd(parentComponentForDialog));
    }

    /**
     * Returns state of the device specified by id.
     *
     * @param deviceId device id
     * @return refreshed device tree.
     */
    public Device refreshDevice(String deviceId) throws JiaException {
        doLoad();
        // The cast fails if the id resolves to an item that is not a device.
        return (WiaDevice) doGetWiaItem(deviceId);
    }

    /**
     * Performs quick scan using the device UI.
     *
     * @param parentComponentForDialog parent component (e.g. AWT Frame/Window/Container) if any.
     * @return scanned files, or null if none.
     */
    public File[] quickScanUsingUI(File destinationFolder, Component parentComponentForDialog) throws JiaException {
        doLoad();
        if (destinationFolder == null) {
            // The temp folder is used when no destination is given, and it is created if it is
            // missing.
            destinationFolder = getTempFolder();
        }
        if (destinationFolder != null && !destinationFolder.exists()) {
            destinationFolder.mkdirs();
        }
        // Writability is confirmed by actually creating a file, because canWrite alone does not
        // prove it on Windows.
        if (!destinationFolder.isDirectory() || !destinationFolder.canWrite() || !Utils.testCreateFileInside(destinationFolder)) {
            throw new JiaException("Not a writable folder: " + destinationFolder.getAbsolutePath());
        }
        doLoad();
        long hwnd = WinUtils.getParentWindowHWnd(parentComponentForDialog);
        String filePath = doQuickScanUsingUI(destinationFolder.getAbsolutePath(), hwnd);
        if (StringUtils.isEmpty(filePath)) {
            return null;
        }
        // The native call returns paths separated by ';', so each piece becomes a File, in the
        // order they were returned.
        String[] array = StringUtils.split(filePath, ";");
        File[] files = new File[array.length];
        for (int i=0; i<array.length; i++) {
            files[i] = new File(array[i]);
        }
        return files;
    }

    protected void scan(String deviceId, String itemNameInFull, List<Capability> properties,
                        String toFile, OutputStream os, WiaTransferListener listener, int jpegQuality) throws JiaException {
        doLoad();
        doScan(deviceId, itemNameInFull, properties, toFile, os, listener, jpegQuality);
    }

    protected void convertImage(String sourceFiles, String targetFile, String targetFormat, int jpegQuality, String tiffCompressionScheme) throws JiaException {
        doLoad();
        doConvertImage(sourceFiles, targetFile, targetFormat, jpegQuality, tiffCompressionScheme);
    }

    public void load() throws JiaException {
        String error = doLoad();
        if (error != null) {
            throw new JiaException("Failed to load: " + error);
        }
    }

    public void unload() throws JiaException {
        String error = doUnload();
        if (error != null) {
            throw new JiaException("Failed to unload: " + error);
        }
    }

    public String getLibraryVersion() throws JiaException {
        return doGetLibraryVersion();
    }

    protected String getLicenseName() {
        // An unset property turns into an empty string, never null.
        return (String) Utils.firstNotNull(System.getProperty("ASPRISE_JIA_LICENSE_NAME"), "");
    }

    protected String getLicenseCode() {
        return (String) Utils.firstNotNull(System.getProperty("ASPRISE_JIA_LICENSE_CODE"), "");
    }

    /**
     * Turn the peculiar buffer-provided WIA item into a JiaItem.
     *
     * @return JIA item.
     */
    private static JiaItem createJiaItem(JiaItem parent, long type, String category, List<Capability> capabilities) {
        // Called from native code while building device trees. Type 0 together with a null
        // category stands for a device; its real type is then taken from WIA_DIP_DEV_TYPE when
        // present, and its category becomes ROOT.
        if (type == 0 && category == null) {
            // device only:
            if (capabilities != null) {
                for (Capability c : capabilities) {
                    if (c.getId() == WinConstants.WIA_DIP_DEV_TYPE) {
                        type = c.getCurrentValueAsLong();
                    }
                }
            }
            // 0, null -> device
            return new WiaDevice(type, "f193526f-59b8-4a26-9888-e16e4f97ce10", capabilities);
        } else {
            // A parentless item becomes a device, and anything with a parent becomes a functional
            // unit, which assumes that parent is a WiaDevice.
            if (parent == null) {
                return new WiaDevice(type, category, capabilities);
            } else {
                return new WiaFunctionalUnit((WiaDevice) parent, type, category, capabilities);
            }
        }
    }

    /**
     * Turn the peculiar buffer-provided WIA capability into a JIA capability.
     *
     * @return capability.
     */
    private static WiaCapability createCap(long id, String name, long type, long flags, Object validValues, Object value) {
        // Called from native code, and the description is always null.
        return new WiaCapability(id, name, null, type, flags, validValues, value);
    }

    /**
     * Initializes the library.
     *
     * @return null if succeeded or error details if failed.
     */
    private native String doLoad();

    /**
     * De-initializes the library and release related resources.
     *
     * @return null if succeeded or error details if failed.
     */
    private native String doUnload();

    /**
     * Gets version of the Jia native library for Windows.
     *
     * @return version.
     */
    private native String doGetLibraryVersion();

    /**
     * Quick scan all.
     *
     * @param hwnd window handle to its parent
     * @return scanned file paths separated by ';'. Empty or null if nothing scanned.
     */
    private native String doQuickScanUsingUI(String destinationFolderPath, long hwnd);

    /**
     * Returns a raw list that is passed straight back as devices.
     */
    private native List doGetDevices(boolean refresh, boolean withCapabilities);

    /**
     * Display UI for selecting the scanner.
     *
     * @param hwnd parent handle.
     * @return device id of the selected device.
     */
    private native String doSelectDeviceUsingUI(long hwnd);

    /**
     * Gets ROOT, DEVICE, etc., item by the given deviceId.
     *
     * @return found WiaItem; null if not found.
     */
    private native JiaItem doGetWiaItem(String id);

    /**
     * Properties are expected in ascending id order, as prepared by calculateCapsToBeSet.
     */
    private native void doScan(String fqDeviceId, String itemNameInFull, List<Capability> properties, String toFile, OutputStream os, WiaTransferListener listener, int jpegQuality) throws JiaException;

    private native void doConvertImage(String sourceFiles, String targetFile, String targetFormat, int jpegQuality, String tiffCompressionScheme) throws JiaException;

}
