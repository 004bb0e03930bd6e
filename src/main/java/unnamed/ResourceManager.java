/*
 * Keeps a game's packed resources, localized texts, saved record-store data and integer rectangles
 * in static state. loadResourceIndex reads /res/res.bin into parallel arrays indexed by resource
 * id; entries flagged 0x80 are decoded later from /res/r<id>.bin the first time a typed getter
 * asks for them. setLocale loads one language from /res/text.lng, and the first 25 texts act as
 * templates whose %n placeholders setVarTextArray fills. Record-store blobs are cached per store
 * index, with loaded and dirty bitmasks deciding when to read and when to write back. The index
 * must be loaded, a locale set and setRmsStoreNames called before the matching getters are used.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ResourceManager {
    public final static int MBOOSTER_MAX_INSTANCES        = 0;

    /**
     * Type codes kept in the low six bits of a resource's flag byte.
     */
    public final static int RESOURCE_TYPE_IMAGE   = 1;
    public final static int RESOURCE_TYPE_AH      = 2;
    public final static int RESOURCE_TYPE_SH      = 3;
    public final static int RESOURCE_TYPE_INTS    = 4;
    public final static int RESOURCE_TYPE_MAP     = 9;
    public final static int RESOURCE_TYPE_IAH     = 5;
    public final static int RESOURCE_TYPE_ISH     = 6;
    public final static int RESOURCE_TYPE_BLOCK   = 7;
    public final static int RESOURCE_TYPE_OLDMAP = 12;

    /**
     * A flag byte holds the type code in bits 0–5, 0x40 for an entry whose index record carries no
     * data, and 0x80 for an entry decoded on first access from its own file.
     */
    public final static int RESOURCE_TYPE_MASK    = 0x3f;
    public final static int RESOURCE_HAS_EXTERNAL = 0x40;
    public final static int RESOURCE_IN_MEMORY    = 0x80;

    /**
     * widths, heights, resourceFlags and resources are parallel arrays indexed by resource id, all
     * sized to resourceCapacity by loadResourceIndex.
     */
    private static short[] widths;
    private static short[] heights;
    private static byte[]  resourceFlags;
    /**
     * Each slot holds the decoded object: an Image, a byte[], short[] or int[], or for the indexed
     * types an Object[2] of table and byte data; null while not loaded.
     */
    private static Object[]  resources;
    private static int resourceCapacity;
    private static int resourceCount;

    /**
     * Number of index entries fully read; after a failed load it is the id at which reading
     * stopped.
     */
    private static int loadedCount;

    /**
     * A locale's position here must match its position in the locale table of text.lng, since
     * setLocale compares code i with table entry i.
     */
    public static String[] localeCodes = {"EN", "FR", "IT", "DE", "ES"};
    public static String currentLocale;

    /**
     * Position of the matched entry in the text file's locale table.
     */
    public static int localeIndex;
    private static String[] texts;
    /**
     * Copies of the first 25 texts, kept unchanged as substitution templates.
     */
    private static String[] shortTexts;
    /**
     * Separate table filled by addTextEntry; textCount is its next free slot.
     */
    private static String[] textTable;
    private static int textCount;

    /**
     * Truncated strings produced by fitTextToWidth, 24 slots.
     */
    private static String[] fittedTexts;

    public static final int RMS_OK            = 0;
    public static final int RMS_KEY_NOT_FOUND = 1;
    public static final int RMS_FULL          = 2;
    public static final int RMS_OTHER         = 3;

    /**
     * Outcome of the last record-store read or write, one of the RMS_ codes; takeRmsStatus reads
     * and resets it.
     */
    private static int rmsStatus;

    /**
     * Store names by index; the same index picks the rmsCache slot and the bit in rmsLoadedMask
     * and rmsDirtyMask.
     */
    private static String[] rmsStoreNames;
    private static byte[][] rmsCache;
    /**
     * Bit idx set in rmsLoadedMask means rmsCache[idx] reflects the store or newer data; set in
     * rmsDirtyMask means it still has to be written.
     */
    private static int rmsLoadedMask;
    private static int rmsDirtyMask;

    public static int getResourceCount() {
        return resourceCount;
    }

    public static int getLoadedCount() {
        return loadedCount;
    }

    /**
     * Negative ids are taken as ids stored in a signed byte and masked back to 0..255, so
     * (byte)200, which is -56, reads texts[200]; -1 means no text.
     */
    public static final String getText(int id) {
        if(texts == null)
            return null;

        if(id == -1) {
            return null;
        }

        if(id < 0)
            id &= 0xFF;

        return texts[id];
    }

    public static final String getTableText(int id) {
        if (id == -1) {
            return null;
        }

        return textTable[id];
    }

    /**
     * Ids below 25 after byte masking are the template texts that setVarTextArray rebuilds from
     * shortTexts.
     */
    public static final boolean isShortText(int id) {
        if(id == -1) {
            return false;
        }

        if(id < 0)
            id &= 0xFF;

        if(id < 25)
            return true;

        return false;
    }

    public static final int getTextCount() {
        return texts.length;
    }

    /**
     * Template ids return the raw template with its placeholders; other ids return the current
     * text.
     */
    public static final String getLocalizedText(int id) {
        if(id < 0)
            id &= 0xFF;

        if(id < 25)
            return shortTexts[id];

        return texts[id];
    }

    /**
     * Stores src in slot id either whole, when it fits maxWidth, or cut and followed by "..." so
     * the result stays within the width.
     */
    public static final void fitTextToWidth(String src, int id, int maxWidth, Font font) {
        String dst;
        int width;
        int sw;
        int l;

        if (id >= 24) {
            GameMain.log("fitString OUT OF BOUNDS!");
        }

        if(fittedTexts == null)
            fittedTexts = new String[24];

        if((width = GameMain.getStringWidth(src, font)) <= maxWidth) {
            fittedTexts[id] = src;
        } else {
            // Room left for characters once three dots are reserved; with maxWidth 50 and a dot 3
            // pixels wide, sw is 41.
            sw = maxWidth - (GameMain.getCharWidth('.', font) * 3);
            for(l = 0; l < src.length(); l++) {
                if(GameMain.getSubstringWidth(src, 0, l, font) >= sw)
                    break;
            }

            // l is the first length whose prefix reaches sw; dropping one more character keeps the
            // text below sw, so with l = 8 the result is seven characters plus "...".
            dst = src.substring(0, l - 1);
            fittedTexts[id] = dst + "...";
        }
    }

    public static final String getFittedText(int id) {
        return fittedTexts[id];
    }

    /**
     * Replaces each "%d" marker in place, left to right, and returns how many markers were
     * consumed; scanning stops once every value has been used. Example: "%1:%2" with {"05","30"}
     * becomes "05:30" and returns 2.
     */
    private static int substituteArgs(StringBuffer text, String[] values) {
        int count = 0;
        int i = 0;
        int sub;
        int valueCount;

        valueCount = values.length;

        // The bound keeps charAt(i + 1) inside the buffer.
        while (i < text.length() - 1) {
            if (count >= valueCount)
                break;

            // "%n" is replaced by the n-th value (1-based)
            if (text.charAt(i) == '%' && Character.isDigit(text.charAt(i + 1))) {
                // The digit is 1-based, so '2' selects values[1].
                sub = text.charAt(i + 1) - '0' - 1;
                text.deleteCharAt(i);
                text.deleteCharAt(i);
                // A null value just removes the marker, leaving nothing in its place.
                if (values[sub] != null) {
                    text.insert(i, values[sub]);
                    // Skipping past the inserted text keeps a value that itself contains "%d" from
                    // being substituted.
                    i += values[sub].length();
                }
                count++;
                continue;
            }

            i++;
        }

        return count;
    }

    public static final void setVarText(int id, String value) {
        setVarTextArray(id, new String[]{value});
    }

    public static final void setVarText2(int id, String a, String b) {
        setVarTextArray(id, new String[]{a, b});
    }

    /**
     * Always starts from the template in shortTexts, never from the current texts[id], so the same
     * id can be refilled any number of times; the result replaces texts[id]. A count that differs
     * from values.length is only logged.
     */
    public static final void setVarTextArray(int id, String[] values) {
        StringBuffer buff = new StringBuffer(shortTexts[id]);
        int count;

        if ((count = substituteArgs(buff, values)) != values.length)
            GameMain.log("VarText(id: " + id + ") - wrong value count");

        setText(id, buff.toString());
    }

    public static final void setText(int id, String value) {
        texts[id] = value;
    }

    /**
     * A countAll of zero or less leaves no table, so addTextEntry must not be called until a
     * positive size is given.
     */
    public static final void resetTextTable(int countAll) {
        textCount = 0;
        textTable = (countAll > 0) ? new String[countAll] : null;
    }

    /**
     * Empty or null text is not stored and yields -1, the same value getTableText treats as no
     * text; otherwise the slot index is returned.
     */
    public static final int addTextEntry(String text) {
        if (text == null || text.length() == 0) {
            return -1;
        }
        textTable[textCount] = text;
        return textCount++;
    }

    public static void setLocaleByIndex(int index) {
        setLocale(localeCodes[index]);
    }

    /**
     * Reads /res/text.lng: a short version, a byte header, an unsigned byte locale count, a short
     * text count, a four-byte entry per locale whose last two bytes are an offset, then the texts
     * as UTF strings. Only the chosen locale's texts are read, after skipping offset bytes.
     */
    public static void setLocale(String locale) {
        int header;
        int version;
        int localeCount;
        boolean usableLocale;
        int idx;
        int textCount;
        int skip;
        DataInputStream dis;

        // Loading is skipped when the requested locale is already current.
        if (currentLocale == null || !currentLocale.equals(locale)) {
            texts = null;
            shortTexts = null;

            dis = openResourceStream("/res/text.lng");
            try {
                version = dis.readShort();

                // A bad version or header is only logged; parsing goes on.
                if (((header = dis.readByte()) != 10) || (version != 1)) {
                    GameMain.log("INVALID TEXT FILE!");
                }

                usableLocale = false;
                skip = 0;
                localeCount = dis.readUnsignedByte();
                textCount = dis.readShort();
                for (int i = 0; i < localeCount; i++) {
                    dis.readByte();
                    dis.readByte();
                    // A file with a single locale is used whatever code was asked for.
                    if (locale.equals(localeCodes[i]) || (localeCount == 1)) {

                        usableLocale = true;
                        localeIndex = i;

                        // Offset, read as unsigned, from the end of the locale table to this
                        // locale's first text.
                        skip = dis.readShort() & 0xFFFF;
                    } else {
                        // The offsets of other locales are read and dropped so the stream stays
                        // aligned with the table.
                        dis.read();
                        dis.read();
                    }
                }

                if (usableLocale) {
                    if (texts == null) {
                        texts = new String[textCount];
                    }
                    currentLocale = locale;

                    // Without a match texts stays null and currentLocale keeps its old value, so a
                    // later call with the same code tries again.
                    dis.skipBytes(skip);

                    idx = 0;
                    for (int i = 0; i < textCount; i++) {
                        texts[idx++] = dis.readUTF();
                    }
                }
            } catch (Exception e) {
                GameMain.log("RM.java - setLocale");
                GameMain.printError(e);
            } finally {
                closeQuietly(dis);
            }

            // The first 25 texts are kept as templates. setVarTextArray always fills texts[id]
            // from shortTexts[id], so the placeholders survive repeated substitutions. The file
            // must hold at least 25 texts. Without a usable locale there are no texts to keep.
            if (texts != null) {
                shortTexts = new String[25];
                System.arraycopy(texts, 0, shortTexts, 0, 25);
            }
        }

    }

    /**
     * Fills template 23 with minutes, seconds and hundredths, each padded to two digits; 7 becomes
     * "07", while values of 100 or more keep all their digits.
     */
    public static final String formatTime(int currentTime) {
        int mm = GameMain.getMinutes(currentTime);
        int ss = GameMain.getSeconds(currentTime);
        int hh = GameMain.getHundredths(currentTime);

        /* set time
        * %1: minutes
        * %2: seconds
        * %3: hundredth
        */
        setVarTextArray(23, new String[]{
            (mm < 10) ? '0' + String.valueOf(mm) : String.valueOf(mm),
            (ss < 10) ? '0' + String.valueOf(ss) : String.valueOf(ss),
            (hh < 10) ? '0' + String.valueOf(hh) : String.valueOf(hh)});

        return getText(23);
    }

    /**
     * The type check only logs; the cast below fails if the slot holds something other than an
     * Image.
     */
    public static final Image getImage(int resId) {
        checkResourceAccess(resId, (byte) RESOURCE_TYPE_IMAGE);
        return (Image) getOrLoadResource(resId);
    }

    /**
     * A decoding failure is logged with the id and returns null.
     */
    private static final Image createImageFromBytes(byte[] bytes, int id) {
        Image image = null;
        try {
            image = Image.createImage(bytes, 0, bytes.length);
        } catch (Exception e) {
            GameMain.log("RM.java - createImage");
            GameMain.log(e.getMessage() + " at " + id);
        }
        return image;
    }

    public static final Image createBlankImage(int width, int height) {
        Image image = null;
        image = Image.createImage(width, height);
        return image;
    }

    /**
     * Method to get resource type
     */
    public static final int getResourceType(int id) {
        // Strips the 0x40 and 0x80 bits, leaving only the type code.
        return (int) (resourceFlags[id] & RESOURCE_TYPE_MASK);
    }

    public static final byte[] getByteArray(int id) {
        checkResourceAccess(id, (byte) RESOURCE_TYPE_AH);
        return (byte[]) (byte[]) getOrLoadResource(id);
    }

    private static byte[] getByteMap(int id) {
        checkResourceAccess(id, (byte) RESOURCE_TYPE_MAP);
        return (byte[]) (byte[]) getOrLoadResource(id);
    }

    public static final short[] getShortArray(int id) {
        checkResourceAccess(id, (byte) RESOURCE_TYPE_SH);
        return (short[]) (short[]) getOrLoadResource(id);
    }

    public static final int[] getIntArray(int id) {
        checkResourceAccess(id, (byte) RESOURCE_TYPE_INTS);
        return (int[]) (int[]) getOrLoadResource(id);
    }

    /**
     * Indexed resources are stored as a pair: element 0 is the int or short table, element 1 the
     * byte data.
     */
    public static final int[] getIndexedIntArray(int id) {
        checkResourceAccess(id, (byte) RESOURCE_TYPE_IAH);
        return (int[]) ((Object[]) (Object[]) getOrLoadResource(id))[0];
    }

    /**
     * Accepts either indexed type, since both keep their byte data in element 1.
     */
    public static final byte[] getIndexedBytes(int id) {
        if (getResourceType(id) != RESOURCE_TYPE_IAH && getResourceType(id) != RESOURCE_TYPE_ISH) {
            GameMain.log("type mismatch (" + id + ")");
        }
        return (byte[]) ((Object[]) (Object[]) getOrLoadResource(id))[1];
    }

    /**
     * The id >= 0 guard covers the -1 used elsewhere for no entry.
     */
    public static final boolean isLoaded(int id) {
        return (id >= 0) && (resources != null) && (resources[id] != null);
    }

    /**
     * Returns the cached object; for an entry flagged 0x80 with an empty slot it first decodes
     * /res/r<id>.bin, e.g. /res/r42.bin for id 42, and keeps the result cached.
     */
    private static final Object getOrLoadResource(int id) {
        Object result;

        result = resources[id];
        // Entries without the 0x80 flag are decoded only by loadResourceIndex, so once unloaded
        // they stay null here.
        if (result == null && (resourceFlags[id] & RESOURCE_IN_MEMORY) != 0) {
            String filename = buildResourcePath(id, ".bin");
            loadResourceFromPath(filename, id);
            result = resources[id];
        }

        if(result == null)
            GameMain.log("id: " + id + " is null");

        return result;
    }

    private static String buildResourcePath(int id, String suffix) {
        return "/res/r" + id + suffix;
    }

    /**
     * An entry flagged 0x80 is decoded again on its next access; an entry from the index is not.
     */
    public static final void unloadResource(int id) {
        try {
            resources[id] = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();
    }

    /**
     * The mask reads the stored short as unsigned, giving 0..65535.
     */
    public static final int getResourceWidth(int id) {
        return (int) (widths[id] & 0xFFFF);
    }

    public static final int getResourceHeight(int id) {
        return (int) (heights[id] & 0xFFFF);
    }

    /**
     * Multiplies the signed stored shorts, so it equals width times height from the two getters
     * above only while both are below 32768.
     */
    public static final int getResourceArea(int id) {
    	return widths[id] * heights[id];
    }

    /**
     * Reads the index in one pass: a short entry count, then per entry a type byte followed by
     * that type's data. Progress goes to GameEngine through beginLoad, onResourceLoaded after each
     * entry, and onResourcesLoaded, which runs even when reading stopped early.
     */
    public static final void loadResourceIndex() {
        byte type;
        DataInputStream dis;

        // resource index
        dis = openResourceStream("/res/res.bin");
        try {
            resourceCount = dis.readShort();

            // 16 spare slots beyond the listed resources
            resourceCapacity = resourceCount + 16;
            // Ids from resourceCount up to resourceCapacity stay empty with type 0.
            resourceFlags = new byte[resourceCapacity];
            widths = new short[resourceCapacity];
            heights = new short[resourceCapacity];
            resources = new Object[resourceCapacity];

            GameEngine.beginLoad(resourceCount);

            loadedCount = 0;
            for (int i = 0; i < resourceCount; i++) {
                type = dis.readByte();
                // loadedCount equals i here, so each entry is stored under its position in the
                // index.
                readResourceEntry(dis, loadedCount, type);

                GameEngine.onResourceLoaded(++loadedCount);
            }

        } catch (OutOfMemoryError oome) {
            // Running out of memory ends the loop; entries already read stay loaded.
            GameMain.log("Oom at " + loadedCount);
        } catch (Exception e) {
            GameMain.log("RM.java - load()");
            GameMain.printError(e);
            GameMain.log("at " + loadedCount);
        } finally {
            closeQuietly(dis);
        }

        System.gc();

        GameEngine.onResourcesLoaded();
    }

    /**
     * The per-id file repeats the index format: a type byte followed by the data, decoded into
     * slot id.
     */
    private static final void loadResourceFromPath(String filename, int id) {
        DataInputStream dis;

        dis = openResourceStream(filename);
        try {
            readResourceEntry(dis, id, dis.readByte());
        } catch (Exception e) {
            GameMain.log("RM.java - load()");
            GameMain.printError(e);
            GameMain.log("at " + id);
        } finally {
            closeQuietly(dis);
        }
    }

    public static final void preloadResource(int id) {
        getOrLoadResource(id);
    }

    /**
     * Decodes one entry into slot id and records its type and dimensions. An entry flagged 0x40
     * records only the flag; one flagged 0x80 reads nothing and records zero size until
     * getOrLoadResource reads its own file. The stream must be positioned at the entry's data, and
     * every branch must consume exactly that data because loadResourceIndex reads the next entry
     * straight after.
     */
    private static final void readResourceEntry(DataInputStream dis, int id, byte type) throws IOException {
        Image image;
        int size;
        int count;
        int width;
        int height;
        Object[] pair;
        byte[] data;
        short[] shortArray;
        int[] intArray;
        byte[] byteArray;
        height = width = 0;

        if ((type & RESOURCE_HAS_EXTERNAL) != 0) {
            resourceFlags[id] = type;
            return;
        }
        if ((type & RESOURCE_IN_MEMORY) == 0) {
            if (type == RESOURCE_TYPE_IMAGE) {
                // Image data is prefixed by its unsigned 16-bit length; the size comes from the
                // decoded image.
                size = dis.readUnsignedShort();
                data = new byte[size];
                readBytes(dis, data);
                image = createImageFromBytes(data, id);
                width = image.getWidth();
                height = image.getHeight();
                resources[id] = image;
            }
            if ((type == RESOURCE_TYPE_AH) || (type == RESOURCE_TYPE_MAP)) {
                // Byte grids: unsigned short width and height, then width*height bytes; a 10 by 4
                // grid reads 40 bytes.
                width = dis.readUnsignedShort();
                height = dis.readUnsignedShort();
                byteArray = new byte[width * height];
                readBytes(dis, byteArray);
                resources[id] = byteArray;
            }
            if (type == RESOURCE_TYPE_SH) {
                width = dis.readUnsignedShort();
                height = dis.readUnsignedShort();
                shortArray = new short[width * height];
                readShortArray(dis, shortArray);

                resources[id] = shortArray;
            }
            if (type == RESOURCE_TYPE_INTS) {
                width = dis.readUnsignedShort();
                height = dis.readUnsignedShort();
                intArray = new int[width * height];
                readIntArray(dis, intArray);

                resources[id] = intArray;
            }

            if ( (type == RESOURCE_TYPE_IAH)
             || (type == RESOURCE_TYPE_ISH) ){
              pair = new Object[2];

              // An unsigned count byte of 0 stands for 256 table entries, so counts 1..256 fit in
              // one byte.
              count = dis.readByte() & 0xff;
              if (count == 0) { // table of 256 entries
               count = 256;
              }
              if (type == RESOURCE_TYPE_IAH) {
               intArray = new int[count];

               readIntArray(dis, intArray);

               pair[0] = (Object) intArray;
              } else if (type == RESOURCE_TYPE_ISH) {
               shortArray = new short[count];

               readShortArray(dis, shortArray);

               pair[0] = (Object) shortArray;
              }

              // These dimensions are read as signed shorts, unlike the other branches.
              width = dis.readShort();
              height = dis.readShort();
              byteArray = new byte[width * height];

              readBytes(dis, byteArray);

              pair[1] = (Object) byteArray;

              resources[id] = pair;
            }

            // A block fills GameEngine tables instead of this slot, so the slot stays null with
            // zero size.
            if (type == RESOURCE_TYPE_BLOCK) {
                readResourceTables(dis);
            }

            // bit mask of the type codes accepted as known
            if ((0x12fe & (1 << type)) == 0) {
                // 0x12fe sets bits 1–7, 9 and 12, the codes handled above; any other code, such as
                // 8, only logs and is still recorded below with zero size.
                GameMain.log("Unknown: " + type + " at " + id);
            }
        }

        // keep a type already recorded for this slot
        if (resourceFlags[id] == 0) {
            // During a lazy load the slot already holds the 0x80 flagged type from the index,
            // which is kept so the entry stays reloadable.
            resourceFlags[id] = type;
        }
        widths[id] = (short) width;
        heights[id] = (short) height;
    }

    /**
     * Layout: an unsigned byte count of 4-byte menu entries, an unsigned byte length of a byte
     * block, an unsigned byte count of 2-byte entries, a signed byte count of 5-byte entries, then
     * for each of those a signed byte count of 6-byte entries.
     */
    private static void readResourceTables(DataInputStream dis) throws IOException {
        byte[][] menuItems;
        int count;
        int bytesBlockCount;
        byte[] bytesBlock;
        byte[][] tables2;
        byte[][] tables5;
        byte count2;
        byte[][][] tables6;

        count = dis.readUnsignedByte();
        menuItems = new byte[count][4];
        for (int i = 0; i < count; i++) {
            readBytes(dis, menuItems[i]);
        }

        bytesBlockCount = dis.readUnsignedByte();
        bytesBlock = new byte[bytesBlockCount];
        readBytes(dis, bytesBlock);

        count = dis.readUnsignedByte();
        tables2 = new byte[count][2];
        for (int i = 0; i < count; i++) {
            readBytes(dis, tables2[i]);
        }

        // The same count sizes tables5 and the outer level of tables6.
        count2 = dis.readByte();
        tables5 = new byte[count2][5];
        for (int i = 0; i < count2; i++) {
            readBytes(dis, tables5[i]);
        }

        tables6 = new byte[count2][][];
        for (int i = 0; i < count2; i++) {
            count = dis.readByte();
            tables6[i] = new byte[count][6];
            for (int j = 0; j < count; j++) {
                readBytes(dis, tables6[i][j]);
            }
        }

        // Only the first block read is published; later blocks are still parsed so the stream
        // position stays right.
        if(GameEngine.tables6 == null) {
            GameMain.menuItems = menuItems;
            GameEngine.bytesBlock = bytesBlock;
            GameEngine.tables2 = tables2;
            GameEngine.tables5 = tables5;
            GameEngine.tables6 = tables6;
        }
    }

    /**
     * The high byte keeps its sign: bytes 0xFF, 0x10 give -240.
     */
    public static final int readBigEndianShort(byte[] data, int offset) {
        return (data[offset++] << 8) | (data[offset] & 0xff);
    }

    private static int readBytes(DataInputStream dis, byte[] byteArray) throws IOException {
        return readBytesRange(dis, byteArray, 0, byteArray.length);
    }

    /**
     * Fills byteArray from start up to end, exclusive, calling read until done because a single
     * read may return fewer bytes. At end of stream it stops early and the rest stays zero; the
     * returned offset shows how far it got.
     */
    private static int readBytesRange(DataInputStream dis, byte[] byteArray, int start, int end) throws IOException {
        int n;
        int offset;

        offset = start;

        do{
        if( (n =dis.read(byteArray, offset, end - offset)) == -1){
            break;
        }
        offset += n;

        }while(offset < end);

        return offset;
    }

    /**
     * Reads array.length big-endian ints; the array's size decides how much is consumed.
     */
    private static void readIntArray(DataInputStream dis, int[] array) throws IOException {
        int arrayLen;

        arrayLen = array.length;
        for (int j = 0; j < arrayLen; j++) {
            array[j] = dis.readInt();
        }
    }

    private static void readShortArray(DataInputStream dis, short[] array) throws IOException {
        int arrayLen;

        arrayLen = array.length;
        for (int j = 0; j < arrayLen; j++) {
            array[j] = dis.readShort();
        }
    }

    /**
     * A missing file is only logged; the returned stream then wraps null, so its first read fails
     * inside the caller's try block.
     */
    private static DataInputStream openResourceStream(String filename) {
        InputStream is;
        DataInputStream dis;

        is = AppHolder.app.getClass().getResourceAsStream(filename);

        if (is == null)
            GameMain.log(filename + " not found!");

        return dis = new DataInputStream(is);
    }

    /**
     * Element (x, y) sits at x * width + y, so x selects the row and width is the row length; with
     * width 10, (2, 3) reads element 23.
     */
    public static final int getValue2D(int id, int x, int y) {

        // The warning does not stop the access; the typed getter below still decodes the entry.
        if (((resourceFlags[id] & RESOURCE_IN_MEMORY) != 0) && (resources[id] == null)) {
            GameMain.log(("getValue() on external resource ") + id + "!");
        }

        switch (getResourceType(id)) {
            case RESOURCE_TYPE_AH:
                return getByteArray(id)[x * getResourceWidth(id) + y];

            case RESOURCE_TYPE_SH:
                return getShortArray(id)[x * getResourceWidth(id) + y];

            case RESOURCE_TYPE_MAP:
                // Map bytes are returned unsigned, 0..255, while AH bytes keep their sign.
                return getByteMap(id)[x * getResourceWidth(id) + y] & 0xFF;

            case RESOURCE_TYPE_INTS:
                return getIntArray(id)[x * getResourceWidth(id) + y];

            default:
                throw new IllegalArgumentException("ResMgr.getValue2: type mismatch (id = "
                    + id + ")");
        }
    }

    /**
     * Same type dispatch as getValue2D with a flat index.
     */
    public static final int getValue2(int id, int index) {

        if (((resourceFlags[id] & RESOURCE_IN_MEMORY) != 0) && (resources[id] == null)) {
            GameMain.log(("getValue() on external resource ") + id + "!");
        }

        switch (getResourceType(id)) {
            case RESOURCE_TYPE_AH:
                return getByteArray(id)[index];

            case RESOURCE_TYPE_SH:
                return getShortArray(id)[index];

            case RESOURCE_TYPE_MAP:
                return getByteMap(id)[index] & 0xFF;

            case RESOURCE_TYPE_INTS:
                return getIntArray(id)[index];

            default:
                throw new IllegalArgumentException("ResMgr.getValue: type mismatch (id = "
                    + id + ")");
        }
    }

    /**
     * Only logs problems and never throws itself; an OLDMAP entry passes as any type.
     */
    private static final void checkResourceAccess(int id, byte type) {
        int resourceType;

        if (resources == null) {
            GameMain.log("access before load (".concat("" + id)
                .concat(")"));
            return;
        }

        // resourceFlags has the same length, so the lookup just below then fails with an index
        // exception.
        if (id >= resources.length) {
            GameMain.log("id out of range (".concat("" + id)
                .concat(")"));
        }

        resourceType = getResourceType(id);
        if ((resourceType != type) && (resourceType != RESOURCE_TYPE_OLDMAP)) {
            GameMain.log("type mismatch (".concat("" + id).concat(")"));
        }
    }

    public static final DataInputStream openByteStream(byte[] data) {
        InputStream stream = new ByteArrayInputStream(data);
        return new DataInputStream(stream);
    }

    public static final void closeQuietly(InputStream is) {
        try {
            is.close();
        } catch (Exception ex) {
        }

    }

    public static final void closeQuietly(OutputStream os) {
        try {
            os.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces the cache with empty slots, one per name; the masks are not reset.
     */
    public static final void setRmsStoreNames(String[] names) {
        rmsStoreNames = names;
        rmsCache = new byte[rmsStoreNames.length][];
    }

    /**
     * Store indices must stay below 32, since each is a bit in an int mask.
     */
    public static final void markRmsDirty(int idx) {
        rmsDirtyMask |= (1 << idx);
    }

    public static final int takeRmsStatus() {
        int status;
        status = rmsStatus;
        rmsStatus = RMS_OK;
        return status;
    }

    /**
     * Reads the store only when its loaded bit is clear. A failed read leaves the bit clear, so
     * the next call retries, and returns whatever readRmsBytes gave, possibly null. The cached
     * array itself is returned; a caller that edits it passes markDirty so it is saved later.
     */
    public static final byte[] getRmsBytes(int idx, boolean markDirty) {
        int mask;
        mask = (1 << idx);
        if ((rmsLoadedMask & mask) == 0) {
            rmsCache[idx] = readRmsBytes(rmsStoreNames[idx]);
            if (rmsStatus == RMS_OK) {
                rmsLoadedMask |= mask;
            }
        }
        if (markDirty) {
            markRmsDirty(idx);
        }
        return rmsCache[idx];
    }

    public static final int[] getRmsInts(int idx) {
       byte[] byteData = getRmsBytes(idx, false);
       int[] intData = null;
    
       // rmsStatus is set by readRmsBytes only when the store was read just now.
       if(rmsStatus != RMS_OK){
         return null;
       }
       
       DataInputStream dis = openByteStream(byteData);
       // Four big-endian bytes per int; a 10-byte record yields 2 ints and its last 2 bytes are
       // ignored.
       intData = new int[byteData.length >> 2 ];
       try{
        readIntArray(dis,intData);
       }catch(Exception e){
        GameMain.log("RM.java - getRMSInts()");
        GameMain.printError(e);
       }finally{
        closeQuietly(dis);
       }
       
       // The byte cache is dropped after decoding and the store unmarked, so getRmsBytes reads
       // it again.
       rmsCache[idx] = null;
       rmsLoadedMask &= ~(1 << idx);
       
       return intData;
    }

    /**
     * Stores bytes as the cached value and marks it loaded; the dirty bit is set only when the new
     * data differs from the old cache by nullness, length or any byte, so writing back identical
     * data causes no save.
     */
    public static final void setRmsBytes(int idx, byte[] bytes) {
        int mask;
        boolean dirty;

        dirty = false;
        mask = (1 << idx);

        // compare data
        if (rmsCache[idx] == null && bytes != null) {
            dirty = true;
        }
        if (rmsCache[idx] != null && bytes == null) {
            dirty = true;
        }
        if (rmsCache[idx] != null && bytes != null && rmsCache[idx].length != bytes.length) {
            dirty = true;
        }

        if (!dirty && rmsCache[idx] != null && bytes != null && rmsCache[idx].length == bytes.length) {

            for (int i = 0; i < bytes.length; i++) {
                if (rmsCache[idx][i] != bytes[i]) {
                    dirty = true;
                    break;
                }
            }
        }

        // The array is kept by reference, so later edits by the caller are not detected here.
        rmsCache[idx] = bytes;
        if (dirty) {
            rmsDirtyMask |= mask;
        }
        rmsLoadedMask |= mask;
    }

    public static final void setRmsInts(int idx, int[] data) {
        byte[] bytes = intsToBytes(data);
        setRmsBytes(idx, bytes);
    }

    /**
     * Each int becomes four big-endian bytes; {1, 256} becomes 00 00 00 01 00 00 01 00.
     */
    private static byte[] intsToBytes(int[] data) {
        ByteArrayOutputStream baos;
        DataOutputStream dos;
        
        int size = data.length;
        baos = new ByteArrayOutputStream(size << 2);
        dos = new DataOutputStream(baos);
        
        try {
            for (int i = 0; i < size; i++) {
                dos.writeInt(data[i]);
            }
        } catch (Exception ex) {
        } finally {
           closeQuietly(dos);
        }
        
        return baos.toByteArray();
    }
    
    /**
     * Writes only when the store is both dirty and loaded, and clears the dirty bit only when the
     * write succeeded, so a failed save is retried by the next call.
     */
    public static final void saveRmsIfDirty(int idx) {
        if (isDirty(idx)) {
            writeRmsBytes(rmsStoreNames[idx], rmsCache[idx]);
            if (rmsStatus == RMS_OK) {
                rmsDirtyMask &= ~(1 << idx);
            }
        }
    }

    private static boolean isDirty(int idx) {
        if ((rmsDirtyMask & rmsLoadedMask & (1 << idx)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Keeps one record per store: creates the store if needed, adds the record when empty and
     * otherwise overwrites the first record id the enumeration returns. A null array writes
     * nothing and reports RMS_OK.
     */
    private static final void writeRmsBytes(String key, byte[] bytes) {
        RecordStore rms;
        RecordEnumeration re;
        int recId;

        rmsStatus = RMS_OK;

        if (bytes == null) {
            return;
        }

        rms = null;
        try {
            rms = RecordStore.openRecordStore(key, true);
            if (rms.getNumRecords() == 0) { // new record
                rms.addRecord(bytes, 0, bytes.length);
            } else { // overwrite
                re = rms.enumerateRecords(null, null, false);
                recId = re.nextRecordId();
                re.destroy();
                rms.setRecord(recId, bytes, 0, bytes.length);
            }
        } catch (RecordStoreFullException rsfe) {
            rmsStatus = RMS_FULL;
            GameMain.log("RM.java - writeRMSBytes");
            GameMain.printError(rsfe);
        } catch (Exception e) {
            GameMain.log("RM.java - writeRMSBytes");
            GameMain.printError(e);
            rmsStatus = RMS_OTHER;
        } finally {
            if (rms != null) {
                try {
                    rms.closeRecordStore();
                } catch (Exception e) {
                    GameMain.log("RM.java - writeRMSBytes");
                    GameMain.printError(e);
                }
            }
        }
    }

    /**
     * Opens without creating, so a store that does not exist reports RMS_KEY_NOT_FOUND and returns
     * null.
     */
    private static final byte[] readRmsBytes(String key) {
        RecordStore rms;
        byte[] bytes;

        rmsStatus = RMS_OK;

        rms = null;
        bytes = null;
        try {
            rms = RecordStore.openRecordStore(key, false);
            if (rms.getNumRecords() == 0) { // empty store
                rmsStatus = RMS_KEY_NOT_FOUND;
            } else { // first record
                // A store filled by writeRmsBytes holds one record added first, and in MIDP the
                // first record added gets id 1.
                bytes = rms.getRecord(1);
            }
        } catch (RecordStoreNotFoundException rsnf) {
            rmsStatus = RMS_KEY_NOT_FOUND;
        } catch (RecordStoreFullException rsfe) {
            rmsStatus = RMS_FULL;
        } catch (Exception e) {
            GameMain.log("RM.java - getRMSBytes");
            GameMain.printError(e);
            rmsStatus = RMS_OTHER;
        } finally {
            if (rms != null) {
                try {
                    rms.closeRecordStore();
                } catch (Exception e) {
                    GameMain.log("RM.java - getRMSBytes");
                    GameMain.printError(e);
                }
            }
        }

        return bytes;
    }

    /**
     * Any error, including a store that does not exist, is ignored.
     */
    private static final void deleteRmsStore(String key) {
        if (key == null) {
            return;
        }

        try {
            RecordStore.deleteRecordStore(key);
        } catch (Exception e) {
        }
    }

    public static final void saveAllRms() {
        for (int i = 0; i < rmsStoreNames.length; i++) {
            saveRmsIfDirty(i);
        }
    }

    /**
     * Both bits are cleared, so nothing is saved for this index and the next getRmsBytes reads the
     * now deleted store and reports RMS_KEY_NOT_FOUND.
     */
    public static final void clearRms(int idx) {
        deleteRmsStore(rmsStoreNames[idx]);
        rmsCache[idx] = null;

        int mask;
        mask = (1 << idx);
        rmsDirtyMask &= ~mask;
        rmsLoadedMask &= ~mask;
    }

    public static final void clearAllRms() {
        for (int i = 0; i < rmsStoreNames.length; i++) {
            clearRms(i);
        }
    }

    /**
     * Rectangles are int[4] of left, top, right, bottom, with right and bottom computed as x +
     * width and y + height.
     */
    public static final void setRect(int[] rect, int x, int y, int width, int height) {
        rect[0] = x;
        rect[2] = x + width;
        rect[1] = y;
        rect[3] = y + height;
    }

    /**
     * Inverted extremes make the rectangle empty, and the first expandRect or unionRect then takes
     * the other operand's edges.
     */
    public static final void resetRect(int[] rect) {
        rect[1] = rect[0] = Integer.MAX_VALUE;
        rect[3] = rect[2] = Integer.MIN_VALUE;
    }

    /**
     * Arithmetic shift on every entry, rounding toward minus infinity; with shift 4, 37 becomes 2
     * and -5 becomes -1.
     */
    public static final void shiftRect(int[] rect, int shift) {
        int i;
        int len;

        len = rect.length;
        for (i = 0; i < len; i++) {
            rect[i] >>= shift;
        }
    }

    public static final void inflateRect(int[] rect, int s) {
        growRect(rect, s, s, s, s);
    }

    private static void growRect(int[] rect, int left, int top, int right, int bottom) {
        rect[0] -= left;
        rect[1] -= top;
        rect[2] += right;
        rect[3] += bottom;
    }

    private static final int[] tmpRect = new int[4];

    /**
     * Builds the clip box in the shared tmpRect scratch array, then narrows rect to it.
     */
    public static final void clipRect(int[] rect, int x, int y, int width, int height) {
        setRect(tmpRect, x, y, width, height);
        intersectRects(rect, tmpRect);
    }

    /**
     * Narrows rect1 to the overlap; when there is none, right ends below left and isRectEmpty
     * reports true.
     */
    private static void intersectRects(int[] rect1, int[] rect2) {
        if (rect1[0] < rect2[0]) {
            rect1[0] = rect2[0];
        }
        if (rect1[1] < rect2[1]) {
            rect1[1] = rect2[1];
        }
        if (rect1[2] > rect2[2]) {
            rect1[2] = rect2[2];
        }
        if (rect1[3] > rect2[3]) {
            rect1[3] = rect2[3];
        }
    }

    /**
     * All comparisons are strict, so rectangles that only touch count as intersecting: right edge
     * 10 and x = 10 returns true.
     */
    public static final boolean rectIntersects(int[] rect1, int x, int y, int width, int height) {
        if (rect1[2] < x) {
            return false;
        }
        if (rect1[3] < y) {
            return false;
        }
        if (rect1[0] > (x + width)) {
            return false;
        }
        if (rect1[1] > (y + height)) {
            return false;
        }

        return true;
    }

    /**
     * Grows rect1 to the bounding box of both; a reset rect1 simply becomes rect2.
     */
    public static final void unionRect(int[] rect1, int[] rect2) {
        if (rect1[0] > rect2[0]) {
            rect1[0] = rect2[0];
        }
        if (rect1[1] > rect2[1]) {
            rect1[1] = rect2[1];
        }
        if (rect1[2] < rect2[2]) {
            rect1[2] = rect2[2];
        }
        if (rect1[3] < rect2[3]) {
            rect1[3] = rect2[3];
        }
    }

    /**
     * Grows rect so it covers the point; on a reset rect the first point sets all four edges.
     */
    public static final void expandRect(int[] rect, int x, int y) {
        if (rect[0] > x) {
            rect[0] = x;
        }
        if (rect[1] > y) {
            rect[1] = y;
        }
        if (rect[2] < x) {
            rect[2] = x;
        }
        if (rect[3] < y) {
            rect[3] = y;
        }
    }

    public static final int getRectWidth(int[] rect) {
        return rect[2] - rect[0];
    }

    public static final int getRectHeight(int[] rect) {
        return rect[3] - rect[1];
    }

    /**
     * Zero width or height counts as empty, as does any rectangle whose edges are inverted.
     */
    public static final boolean isRectEmpty(int[] rect) {
        if (rect[2] <= rect[0] || rect[3] <= rect[1]) {
            return true;
        }
        return false;
    }
}
