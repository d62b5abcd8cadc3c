/*
 * Stand-in for the Windows native library (jia.dll / jia_x64.dll) that WiaJiaManager loads, and for
 * one WIA scanner behind it, so that the library's WIA path runs on Linux. There is no WIA and no
 * dialog here: the scanner is the table below, and a scan writes a blank (white) uncompressed 24-bit
 * BMP of the unit's extents. It checks no licence. `mvn verify` builds it into target/libjia.so.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define RO 0x1      /* WIA_PROP_READ */
#define RW 0x3      /* WIA_PROP_RW */
#define NONE 0x8    /* WIA_PROP_NONE */
#define RANGE 0x10  /* WIA_PROP_RANGE */
#define LIST 0x20   /* WIA_PROP_LIST */
#define FLAG 0x40   /* WIA_PROP_FLAG */
#define VT_I4 3
#define VT_BSTR 8

#define DEVICE_ID "{6BDD1FC6-810F-11D0-BEC7-08002BE2092F}\\0000"

typedef struct {
    long id;
    const char *name;
    int vt;
    int flags;
    int nValid;     /* valid values in the raw WIA layout: list [count, nominal, values...], */
    long valid[8];  /* range [min, nominal, max, step], flag [nominal, mask] */
    long num;
    const char *str;
} Prop;

typedef struct {
    const char *category; /* NULL for the device */
    Prop props[16];       /* ends at id 0 */
} Item;

#define STR(id, name, value) {id, name, VT_BSTR, RO | NONE, 0, {0}, 0, value}
#define NUM(id, name, flags, value, n, ...) {id, name, VT_I4, flags, n, {__VA_ARGS__}, value, NULL}
#define UNIT(name, fullName, resFlags, resN, ...) \
    STR(4098, "Item Name", name), \
    STR(4099, "Full Item Name", fullName), \
    NUM(4101, "Item Flags", RO | NONE, 0x80003, 0, 0), \
    NUM(4103, "Data Type", RW | LIST, 3, 6, 4, 3, 0, 1, 2, 3), \
    NUM(4104, "Bits Per Pixel", RW | LIST, 24, 5, 3, 24, 1, 8, 24), \
    NUM(6147, "Horizontal Resolution", RW | resFlags, 150, resN, __VA_ARGS__), \
    NUM(6148, "Vertical Resolution", RW | resFlags, 150, resN, __VA_ARGS__), \
    NUM(6149, "Horizontal Start Position", RW | RANGE, 0, 4, 0, 0, 5100, 1), \
    NUM(6150, "Vertical Start Position", RW | RANGE, 0, 4, 0, 0, 8400, 1), \
    NUM(6151, "Horizontal Extent", RW | RANGE, 1275, 4, 1, 1275, 5100, 1), \
    NUM(6152, "Vertical Extent", RW | RANGE, 1650, 4, 1, 1650, 8400, 1), \
    NUM(6154, "Brightness", RW | RANGE, 0, 4, -1000, 0, 1000, 1), \
    NUM(6155, "Contrast", RW | RANGE, 0, 4, -1000, 0, 1000, 1)

/* The device, then its flatbed and its feeder; scans change the values. */
static Item items[] = {
    {NULL, {
        STR(2, "Unique Device ID", DEVICE_ID),
        STR(4, "Description", "Stand-in scanner (stubs/wia)"),
        NUM(5, "Type", RO | NONE, 1, 0, 0),
        STR(6, "Port", "USB001"),
        STR(7, "Name", "Stand-in Scanner"),
        STR(15, "Driver Version", "1.0"),
        NUM(3086, "Document Handling Capabilities", RO | NONE, 0x7, 0, 0),
        NUM(3087, "Document Handling Status", RO | NONE, 0x3, 0, 0),
        NUM(4101, "Item Flags", RO | NONE, 0x4C, 0, 0)}},
    {"{FB607B1F-43F3-488B-855B-FB703EC342A6}", {
        UNIT("Flatbed", "0000\\Root\\Flatbed", LIST, 6, 4, 150, 75, 150, 300, 600)}},
    {"{FE131934-F84C-42AD-8DA4-6129CDDD7288}", {
        UNIT("Feeder", "0000\\Root\\Feeder", RANGE, 4, 75, 150, 600, 1),
        NUM(3088, "Document Handling Select", RW | FLAG, 0x1, 2, 0x1, 0x7D)}},
};

static Prop *findProp(Item *item, long id) {
    Prop *p;
    for (p = item->props; p->id; p++) {
        if (p->id == id) {
            return p;
        }
    }
    return NULL;
}

static Item *findUnit(const char *deviceId, const char *fullName) {
    int i;
    if (strcmp(deviceId, DEVICE_ID) != 0) {
        return NULL;
    }
    for (i = 1; i < 3; i++) {
        if (strcmp(findProp(&items[i], 4099)->str, fullName) == 0) {
            return &items[i];
        }
    }
    return NULL;
}

static void throwJia(JNIEnv *env, const char *message, const char *detail) {
    char text[512];
    snprintf(text, sizeof text, "%s: %s", message, detail);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "com/asprise/jia/JiaException"), text);
}

static jobject newList(JNIEnv *env) {
    jclass c = (*env)->FindClass(env, "java/util/ArrayList");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
}

static void add(JNIEnv *env, jobject list, jobject o) {
    jclass c = (*env)->FindClass(env, "java/util/List");
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, c, "add", "(Ljava/lang/Object;)Z"), o);
}

static jobject boxLong(JNIEnv *env, long value) {
    jclass c = (*env)->FindClass(env, "java/lang/Long");
    return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", "(J)Ljava/lang/Long;"), (jlong) value);
}

/* Builds one item through WiaJiaManager.createCap and createJiaItem, as the real library does. */
static jobject buildItem(JNIEnv *env, jclass manager, jobject parent, Item *item) {
    jmethodID createCap = (*env)->GetStaticMethodID(env, manager, "createCap",
            "(JLjava/lang/String;JJLjava/lang/Object;Ljava/lang/Object;)Lcom/asprise/jia/win/WiaCapability;");
    jmethodID createJiaItem = (*env)->GetStaticMethodID(env, manager, "createJiaItem",
            "(Lcom/asprise/jia/JiaItem;JLjava/lang/String;Ljava/util/List;)Lcom/asprise/jia/JiaItem;");
    jobject caps = newList(env);
    Prop *p;
    int i;
    for (p = item->props; p->id; p++) {
        jobject valid = NULL;
        if (p->nValid > 0) {
            valid = newList(env);
            for (i = 0; i < p->nValid; i++) {
                add(env, valid, boxLong(env, p->valid[i]));
            }
        }
        add(env, caps, (*env)->CallStaticObjectMethod(env, manager, createCap, (jlong) p->id,
                (*env)->NewStringUTF(env, p->name), (jlong) p->vt, (jlong) p->flags, valid,
                p->vt == VT_BSTR ? (*env)->NewStringUTF(env, p->str) : boxLong(env, p->num)));
    }
    return (*env)->CallStaticObjectMethod(env, manager, createJiaItem, parent,
            (jlong) (parent == NULL ? 0 : findProp(item, 4101)->num),
            item->category == NULL ? NULL : (*env)->NewStringUTF(env, item->category), caps);
}

/* The device with its two units, which add themselves to it. */
static jobject buildDevice(JNIEnv *env, jobject self) {
    jclass manager = (*env)->GetObjectClass(env, self);
    jobject device = buildItem(env, manager, NULL, &items[0]);
    buildItem(env, manager, device, &items[1]);
    buildItem(env, manager, device, &items[2]);
    return device;
}

static int put(JNIEnv *env, FILE *file, jobject os, const unsigned char *bytes, int length) {
    jbyteArray array;
    if (file != NULL) {
        return fwrite(bytes, 1, length, file) == (size_t) length;
    }
    array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) bytes);
    (*env)->CallVoidMethod(env, os, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, os), "write", "([B)V"), array);
    (*env)->DeleteLocalRef(env, array);
    return !(*env)->ExceptionCheck(env);
}

static void le(unsigned char *bytes, int offset, unsigned long value, int n) {
    int i;
    for (i = 0; i < n; i++) {
        bytes[offset + i] = (unsigned char) (value >> (8 * i));
    }
}

/* Scans the unit at its settings: a white BMP to the file at path, or else to os. */
static void scanTo(JNIEnv *env, Item *unit, const char *path, jobject os, jobject listener) {
    long width = findProp(unit, 6151)->num, height = findProp(unit, 6152)->num;
    unsigned long rowSize = (width * 3 + 3) & ~3UL, pixelsPerMetre = findProp(unit, 6147)->num * 10000 / 254;
    unsigned char header[54] = {'B', 'M'}, row[3 * 8400 + 4];
    jmethodID update = listener == NULL ? NULL : (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener),
            "wiaTransferUpdate", "(JJJLjava/lang/String;)V");
    FILE *file = NULL;
    long y, last = -1;
    if (width < 1 || height < 1 || width > 8400) {
        throwJia(env, "Extents out of range", path == NULL ? "stream" : path);
        return;
    }
    if (path != NULL && (file = fopen(path, "wb")) == NULL) {
        throwJia(env, "Unable to write", path);
        return;
    }
    le(header, 2, 54 + rowSize * height, 4);
    le(header, 10, 54, 4);
    le(header, 14, 40, 4);
    le(header, 18, width, 4);
    le(header, 22, height, 4);
    le(header, 26, 1, 2);
    le(header, 28, 24, 2);
    le(header, 34, rowSize * height, 4);
    le(header, 38, pixelsPerMetre, 4);
    le(header, 42, pixelsPerMetre, 4);
    memset(row, 0xFF, sizeof row);
    if (put(env, file, os, header, 54)) {
        for (y = 0; y <= height; y++) {
            long percent = y * 100 / height;
            if (update != NULL && (y == height || percent / 10 != last)) {
                last = percent / 10;
                (*env)->CallVoidMethod(env, listener, update, (jlong) 1, (jlong) percent, (jlong) (54 + rowSize * y), NULL);
            }
            if ((*env)->ExceptionCheck(env) || (y < height && !put(env, file, os, row, (int) rowSize))) {
                break;
            }
        }
        if (y > height && update != NULL) {
            (*env)->CallVoidMethod(env, listener, update, (jlong) 2, (jlong) 100, (jlong) (54 + rowSize * height), NULL);
        }
    }
    if (file != NULL && (fclose(file) != 0 || y <= height) && !(*env)->ExceptionCheck(env)) {
        throwJia(env, "Unable to write", path);
    }
}

JNIEXPORT jstring JNICALL Java_com_asprise_jia_win_WiaJiaManager_doLoad(JNIEnv *env, jobject self) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_asprise_jia_win_WiaJiaManager_doUnload(JNIEnv *env, jobject self) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_asprise_jia_win_WiaJiaManager_doGetLibraryVersion(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "stand-in WIA library 1.0 (stubs/wia, no WIA)");
}

/* Always the one device, with its capabilities and units. */
JNIEXPORT jobject JNICALL Java_com_asprise_jia_win_WiaJiaManager_doGetDevices(JNIEnv *env, jobject self,
        jboolean refresh, jboolean withCapabilities) {
    jobject devices = newList(env);
    add(env, devices, buildDevice(env, self));
    return devices;
}

JNIEXPORT jobject JNICALL Java_com_asprise_jia_win_WiaJiaManager_doGetWiaItem(JNIEnv *env, jobject self, jstring id) {
    const char *text = (*env)->GetStringUTFChars(env, id, NULL);
    int known = strcmp(text, DEVICE_ID) == 0;
    (*env)->ReleaseStringUTFChars(env, id, text);
    return known ? buildDevice(env, self) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_asprise_jia_win_WiaJiaManager_doSelectDeviceUsingUI(JNIEnv *env, jobject self, jlong hwnd) {
    return (*env)->NewStringUTF(env, DEVICE_ID);
}

JNIEXPORT void JNICALL Java_com_asprise_jia_win_WiaJiaManager_doScan(JNIEnv *env, jobject self, jstring deviceId,
        jstring itemNameInFull, jobject properties, jstring toFile, jobject os, jobject listener, jint jpegQuality) {
    const char *device = (*env)->GetStringUTFChars(env, deviceId, NULL);
    const char *item = (*env)->GetStringUTFChars(env, itemNameInFull, NULL);
    const char *path = toFile == NULL ? NULL : (*env)->GetStringUTFChars(env, toFile, NULL);
    jclass list = (*env)->FindClass(env, "java/util/List"), capability = (*env)->FindClass(env, "com/asprise/jia/Capability");
    jclass number = (*env)->FindClass(env, "java/lang/Number");
    jint i, n = (*env)->CallIntMethod(env, properties, (*env)->GetMethodID(env, list, "size", "()I"));
    Item *unit = findUnit(device, item);
    if (unit == NULL) {
        throwJia(env, "Unknown device or item", item);
    }
    for (i = 0; unit != NULL && i < n; i++) {
        jobject cap = (*env)->CallObjectMethod(env, properties, (*env)->GetMethodID(env, list, "get", "(I)Ljava/lang/Object;"), i);
        long id = (long) (*env)->CallLongMethod(env, cap, (*env)->GetMethodID(env, capability, "getId", "()J"));
        jobject value = (*env)->GetObjectField(env, cap, (*env)->GetFieldID(env, capability, "newValue", "Ljava/lang/Object;"));
        Prop *p = findProp(unit, id);
        if (p == NULL || (p->flags & RW) != RW || value == NULL || !(*env)->IsInstanceOf(env, value, number)) {
            char detail[32];
            snprintf(detail, sizeof detail, "%ld", id);
            throwJia(env, "Property not writable or value not a number", detail);
            unit = NULL;
        } else {
            p->num = (long) (*env)->CallLongMethod(env, value, (*env)->GetMethodID(env, number, "longValue", "()J"));
        }
    }
    if (unit != NULL) {
        scanTo(env, unit, path, os, listener);
    }
    (*env)->ReleaseStringUTFChars(env, deviceId, device);
    (*env)->ReleaseStringUTFChars(env, itemNameInFull, item);
    if (path != NULL) {
        (*env)->ReleaseStringUTFChars(env, toFile, path);
    }
}

JNIEXPORT jstring JNICALL Java_com_asprise_jia_win_WiaJiaManager_doQuickScanUsingUI(JNIEnv *env, jobject self,
        jstring destinationFolderPath, jlong hwnd) {
    const char *folder = (*env)->GetStringUTFChars(env, destinationFolderPath, NULL);
    char paths[2048] = "", path[1024];
    int page;
    for (page = 1; page <= 2 && !(*env)->ExceptionCheck(env); page++) {
        snprintf(path, sizeof path, "%s/quickscan-%d.bmp", folder, page);
        scanTo(env, &items[2], path, NULL, NULL);
        strcat(strcat(paths, page > 1 ? ";" : ""), path);
    }
    (*env)->ReleaseStringUTFChars(env, destinationFolderPath, folder);
    return (*env)->ExceptionCheck(env) ? NULL : (*env)->NewStringUTF(env, paths);
}
