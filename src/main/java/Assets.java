/*
 * Loads the game's resources from the JAR into static fields and frees them again; other classes
 * read those fields directly. A level goes through loadHeader, which reads the scene file into
 * parallel object arrays, then rebuildEntities, which turns each object entry into an Entity slot.
 * Entity definitions, the zk table and images come from the same resource tree. Packed images are
 * stored without their PNG header and get it rebuilt, with a CRC-32, before decoding. Background
 * music uses one shared MIDI Player whose life is governed by volumeStep.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Assets {

    // ---- 游戏画面素材 ----
    public static Image imageBase;
    public static Image imageY;
    public static Image imageN;
    public static Image imageC;
    public static Image imageD;
    public static Image imageMon;
    public static Image imageA;
    public static Image imageE;
    public static Image imageSpare;
    /**
     * Filled by loadZkTable from the int-prefixed byte block of /d/zk.hy; zkShorts holds the rows
     * that follow it.
     */
    public static byte[] zkBytes;
    public static short[][] zkShorts;

    /**
     * Only indexes 1 and 2 are filled by loadImages.
     */
    public static Image[] extraImages = new Image[5];

    // ---- 关卡物件 ----
    public static byte[] objectTypes;
    /**
     * One {x, y} pair per object entry, in the same order as objectTypes and objectData.
     */
    public static short[][] objectPositions;
    public static byte[][] objectData;
    /**
     * Slots 0-3 hold objects flagged in their second data byte; the other objects start at slot 4.
     */
    public static Entity[] entities;
    /**
     * For each object entry, the entities slot built for it; assignSlot reads it to find an
     * earlier entity of the same type.
     */
    public static int[] entityIndex;
    /**
     * Set from objectTypes.length by buildEntities; releaseExtraEntities uses it as the end of the
     * range it clears.
     */
    public static int objectCount = 0;

    // ---- 实体槽位 ----
    public static Entity emoteEntity;
    public static Entity markerEntity;
    public static Entity effectEntity;
    public static Entity[] entityList;
    public static Entity bonusEntity;
    public static Entity spareEntity;
    public static Entity leaderEntity;

    // PNG 签名 / IHDR 魔数
    private static int pngSignatureHead = -1991225785;   // 0x89504E47 签名前 4 字节
    private static int pngSignatureTail = 218765834;      // 0x0D0A1A0A 签名后 4 字节
    private static int ihdrType = 1229472850;     // 0x49484452 "IHDR"

    /**
     * Holds the open stream only while loadPackedImage runs; it is reset to null after a
     * successful load.
     */
    public static DataInputStream imageStream = null;

    // ---- CRC32 表 ----
    private static long[] crcTable = new long[256];
    /**
     * Becomes 1 after the first crc32 call fills crcTable, so the table is built only once.
     */
    private static int crcTableReady = 0;

    /**
     * Set by playTrack even when music is off, so the last requested track is remembered.
     */
    public static byte currentTrack = 1;
    /**
     * Zero means silent: playTrack closes the player instead of creating one. Any other value sets
     * the volume level to volumeStep * 12.
     */
    public static byte volumeStep = 0;
    /**
     * Single shared MIDI player; playTrack creates it only while it is null.
     */
    public static Player player = null;

    // ==================== 公开加载方法 ====================

    public static void loadImages() {
        imageY = loadPackedImage("/u/y");
        imageN = loadPackedImage("/u/n");
        imageC = loadPackedImage("/u/c");
        imageD = loadPackedImage("/u/d");
        imageE = loadPackedImage("/u/e");
        imageMon = loadPackedImage("/u/mon");
        imageA = loadPackedImage("/u/a");
        extraImages[1] = loadPackedImage("/f/n1");
        extraImages[2] = loadPackedImage("/u/n2");

        // These four are plain PNG files read by loadPng, unlike the packed .p images above; any
        // failed load leaves null.
        MenuScreen.tabImage = loadPng("/u/1");
        MenuScreen.buttonImage = loadPng("/u/2");
        MenuScreen.listImage = loadPng("/u/3");
        MenuScreen.menuImage = loadPng("/u/4");
    }

    public static void loadHeader() {
        // Must run before rebuildEntities, which sizes everything from the objectTypes array read
        // here.
        readHeader();
    }

    public static void rebuildEntities() {
        buildEntities();
        // entityIndex is built in object order first because assignSlot looks up earlier entries
        // through it; it is sorted only after all slots are filled.
        entityIndex = RandomUtil.sortAll(entityIndex);
    }

    public static void loadMap() {
        Camera.load();
    }

    public static void loadScript() {
        Script.load();
    }

    public static void releaseAll() {
        // Order: scene objects and script first, then slots 0-3 and the emote, marker and effect
        // entities, then the camera buffer, battle screen and game data.
        releaseScene();
        releaseMainEntities();
        Camera.releaseBuffer();
        if (Game.battleScreen != null) {
            Game.battleScreen.release();
            Game.battleScreen = null;
        }
        GameData.release();
    }

    public static void releaseScene() {
        // Only slots from 4 upward are dropped here, so slots 0-3 and the emote, marker and effect
        // entities survive until releaseMainEntities runs.
        releaseObjects();
        Script.clear();
        Camera.unload();
    }

    private static void releaseExtraEntities() {
        if (entities == null) return;
        // Starts at 4 because slots 0-3 are released separately by releaseMainEntities.
        for (int i = 4; i < objectCount; i++) {
            entities[i] = null;
        }
    }

    private static void releaseMainEntities() {
        if (entities == null) return;
        for (int i = 0; i < 4; i++) {
            entities[i] = null;
        }
        emoteEntity = null;
        markerEntity = null;
        effectEntity = null;
    }

    private static void releaseObjects() {
        releaseExtraEntities();
        objectTypes = null;
        objectPositions = null;
        objectData = null;
        System.gc();
    }

    // ==================== 关卡数据 ====================

    private static void readHeader() {
        // A read failure is swallowed, and arrays already allocated keep default entries from the
        // failure point on.
        try {
            // The scene file is chosen by Game.sceneCode, e.g. scene 9 reads /w/9.hy.
            String path = "/w/" + Game.sceneCode + ".hy";
            DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
            // Header layout: a map id byte, then two bytes turned into names with "m" and "c"
            // suffixes (a byte 3 gives "3m"), then an unsigned object count.
            Camera.mapId = in.readByte();
            Camera.mapName = in.readByte() + "m";
            Camera.backgroundName = in.readByte() + "c";
            System.out.println(Camera.mapId + "  ----  " + Camera.mapName + "  ===  " + Camera.backgroundName);

            int n;
            objectTypes = new byte[n = in.readUnsignedByte()];
            objectPositions = new short[n][2];
            objectData = new byte[n][];
            // Each object record holds a type byte, x and y shorts, a length byte, then that many
            // data bytes.
            for (int i = 0; i < n; i++) {
                objectTypes[i] = in.readByte();
                objectPositions[i][0] = in.readShort();
                objectPositions[i][1] = in.readShort();
                int len = in.readByte();
                objectData[i] = new byte[len];
                for (int j = 0; j < len; j++) {
                    objectData[i][j] = in.readByte();
                }
            }
            in.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    private static void buildEntities() {
        // Requires readHeader to have filled objectTypes. Each objectData entry needs at least two
        // bytes because byte 1 is tested below.
        objectCount = objectTypes.length;
        System.out.println("object_length=" + objectCount);

        int staticIdx = 0;
        int dynamicIdx = 4;
        entities = new Entity[objectCount];
        entityIndex = new int[objectCount];

        for (int i = 0; i < objectCount; i++) {
            // Bit 16 (0x10) of the second data byte, read unsigned, sends an object to the low
            // slots 0, 1, 2 and so on. For example, data byte 0x12 goes low and 0x02 goes to slot
            // 4 onward.
            if ((RandomUtil.toUnsigned(objectData[i][1]) & 16) != 0) {
                entityIndex[i] = staticIdx;
                assignEntity(staticIdx, i);
                staticIdx++;
            } else {
                entityIndex[i] = dynamicIdx;
                initEntity(dynamicIdx, i);
                dynamicIdx++;
            }
        }

        // Runs after all object slots are filled.
        setupSpecialEntities();
    }

    private static void assignEntity(int slot, int entryId) {
        // entities was just reallocated by buildEntities, so the slot is empty here and gets
        // built; the object is then left inactive.
        if (entities[slot] == null) {
            assignSlot(slot, entryId);
            entities[slot].update(objectPositions[entryId], objectData[entryId]);
        }
        entities[slot].setActive(false);
    }

    private static void setupSpecialEntities() {
        // Entity files 4 and 6 are loaded at most once and kept until releaseMainEntities nulls
        // them.
        if (emoteEntity == null) {
            emoteEntity = loadEntity(4);
        }
        if (effectEntity == null) {
            effectEntity = loadEntity(6);
        }

        // Scene 9 alone gets the bonus entity from file 206, placed at (210, 2019). It also turns
        // on Game.scrollingStage and resets the first 100 item rows from their defaults.
        if (Game.sceneCode == 9) {
            bonusEntity = loadEntity(206);
            bonusEntity.setActive(true);
            bonusEntity.setPosition(210, 2019, (byte) 0);
            Game.scrollingStage = true;
            for (int i = 0; i < 100; i++) {
                // Copies defaultItems[i].length values, so each items row must be at least as long
                // as its default row.
                System.arraycopy(GameData.defaultItems[i], 0, GameData.items[i], 0, GameData.defaultItems[i].length);
            }
        } else {
            bonusEntity = null;
            Game.scrollingStage = false;
        }

        // Both start hidden in every scene.
        emoteEntity.setActive(false);
        effectEntity.setActive(false);
    }

    private static void initEntity(int slot, int entryId) {
        // Unlike assignEntity, this always replaces the slot and leaves the new entity's active
        // state as it is.
        assignSlot(slot, entryId);
        entities[slot].update(objectPositions[entryId], objectData[entryId]);
    }

    private static void assignSlot(int slot, int entryId) {
        // Searches earlier entries backwards for the same type and copies the nearest match with
        // Entity.copyOf, so each type file is read once per build. For example, types [7, 3, 7]
        // load 7 and 3, and entry 2 copies entry 0's entity.
        if (entryId > 0) {
            for (int j = entryId - 1; j >= 0; j--) {
                if (objectTypes[entryId] == objectTypes[j]) {
                    // entityIndex[j] is already set because entries are processed in order.
                    entities[slot] = Entity.copyOf(entities[entityIndex[j]]);
                    return;
                }
            }
        }
        entities[slot] = loadEntity(objectTypes[entryId]);
    }

    // ==================== 实体加载 ====================

    public static Entity loadEntity(int entityId) {
        // Any exception, including a missing resource, makes this return null.
        try {
            String path = "/n/" + entityId + ".hy";
            // Layout: boxes (count, then 4 bytes each), frames (count, then per frame a part count
            // and 4 bytes per part), then run-length motions.
            DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));

            byte[][] bounds = new byte[in.readUnsignedByte()][4];
            for (int i = 0; i < bounds.length; i++) {
                for (int j = 0; j < 4; j++) {
                    bounds[i][j] = in.readByte();
                }
            }

            byte[][][] frames = new byte[in.readUnsignedByte()][][];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = new byte[in.readUnsignedByte()][4];
                for (int j = 0; j < frames[i].length; j++) {
                    for (int k = 0; k < 4; k++) {
                        frames[i][j][k] = in.readByte();
                    }
                }
            }

            // 动作数据按游程编码：前半为重复次数，后半为对应的值
            byte[][] motions = new byte[in.readUnsignedByte()][];
            for (int i = 0; i < motions.length; i++) {
                byte[] encoded = new byte[in.readUnsignedByte()];
                int total = 0;
                for (int j = 0; j < encoded.length; j++) {
                    encoded[j] = in.readByte();
                    // Only the first half of the encoded bytes are counts, so their sum is the
                    // decoded length. For example, {2, 3, 7, 9} sums 2 + 3 = 5 and decodes to {7,
                    // 7, 9, 9, 9}.
                    if (j < encoded.length >> 1) {
                        total += encoded[j];
                    }
                }
                motions[i] = new byte[total];
                int pos = 0;
                for (int j = 0; j < encoded.length >> 1; j++) {
                    for (int k = 0; k < encoded[j]; k++) {
                        motions[i][pos++] = encoded[(encoded.length >> 1) + j];
                    }
                }
            }

            // The sprite comes from the packed image with the same id, e.g. /n/206.p for entity
            // 206.
            Entity entity = new Entity(loadPackedImage("/n/" + entityId), bounds, frames, motions);
            in.close();
            System.gc();
            return entity;
        } catch (Exception e) {
            return null;
        }
    }

    // The marker of script op 62 (also painted by HudRenderer); shown until it has played once.
    public static void loadMarker() {
        if (markerEntity == null) markerEntity = loadEntity(5);
        // Placed 120 units right of the camera's x position, at y 0.
        markerEntity.setPosition(Camera.getCameraX() + 120, 0, (byte) 0);
        markerEntity.setActive(true);
    }

    // ==================== zk 数据表 ====================

    public static void loadZkTable() {
        try {
            String path = "/d/";
            // Layout: an int byte count and that many bytes, then a short row count, each row
            // being a short length followed by its shorts. Errors are swallowed and leave what was
            // already read.
            DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path + "zk.hy"));
            zkBytes = new byte[in.readInt()];
            for (int i = 0; i < zkBytes.length; i++) {
                zkBytes[i] = in.readByte();
            }
            zkShorts = new short[in.readShort()][];
            for (int i = 0; i < zkShorts.length; i++) {
                zkShorts[i] = new short[in.readShort()];
                for (int j = 0; j < zkShorts[i].length; j++) {
                    zkShorts[i][j] = in.readShort();
                }
            }
            in.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    // ==================== 图片工具 ====================

    public static Image desaturate(Image img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = pixels(img);
        int a, r, g, b;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each channel is scaled by its own weight instead of being summed, so the result
                // is a darker tinted image, not gray; white 255,255,255 becomes 76,149,29.
                int c = px[y * w + x];
                // The signed shift gives a negative a for alpha 128 and above, but a << 24
                // restores the same top byte, e.g. alpha 0xFF gives a = -1 and then 0xFF000000
                // again.
                a = (c & ~0xFFFFFF) >> 24;
                r = (int) (0.299 * ((c & 16711680) >> 16));
                g = (int) (0.587 * ((c & 65280) >> 8));
                b = (int) (0.114 * (c & 255));
                px[y * w + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return createImage(px, w, h);
    }

    public static Image grayscale(Image img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = pixels(img);
        int a, gray;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                a = (c & ~0xFFFFFF) >> 24;
                // The weights add up to 1, so gray stays within 0..255; pure red 255,0,0 gives 76.
                gray = (int) (0.299 * ((c & 16711680) >> 16) + 0.587 * ((c & 65280) >> 8) + 0.114 * (c & 255));
                px[y * w + x] = (a << 24) | (gray << 16) | (gray << 8) | gray;
            }
        }
        return createImage(px, w, h);
    }

    public static Image invert(Image img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = pixels(img);
        int a, r, g, b;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                a = (c & ~0xFFFFFF) >> 24;
                // Alpha is kept and each colour channel becomes 255 minus its value, e.g. 0x336699
                // turns into 0xCC9966.
                r = 255 - ((c & 16711680) >> 16);
                g = 255 - ((c & 65280) >> 8);
                b = 255 - (c & 255);
                px[y * w + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return createImage(px, w, h);
    }

    private static int[] pixels(Image img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = new int[w * h];
        // Pixels are read row by row with scan length w, which the filters' y * w + x indexing
        // relies on.
        img.getRGB(px, 0, w, 0, 0, w, h);
        return px;
    }

    private static Image createImage(int[] px, int w, int h) {
        // true keeps the alpha byte of each pixel.
        return Image.createRGBImage(px, w, h, true);
    }

    // ==================== 图片加载 ====================

    public static Image loadPng(String path) {
        try {
            // ".png" is appended to the path; any failure returns null.
            return Image.createImage(path + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    // 读取去掉文件头的 PNG 数据，补回签名、IHDR、PLTE 头和 IEND 后生成图片
    public static Image loadPackedImage(String path) {
        byte[] buf = new byte[4];

        try {
            imageStream = new DataInputStream(path.getClass().getResourceAsStream(path + ".p"));
            imageStream.readFully(buf);
            // The first four bytes give a length; the final buffer is that plus 48 bytes for the
            // rebuilt signature, IHDR, PLTE start and IEND.
            int dataLen = readInt(buf, 0);
            short w = imageStream.readShort();
            short h = imageStream.readShort();
            // This unsigned byte times 3 becomes the PLTE length, at three bytes per palette
            // entry.
            int bpp = imageStream.readByte() & 255;
            dataLen += 48;

            byte[] data = new byte[dataLen];
            // The stream fills byte 41 up to the last 12 bytes, starting with the PLTE data. With
            // a stored length of 1000 the buffer is 1048 bytes, 995 bytes land at 41..1035, and
            // IEND takes 1036..1047.
            imageStream.readFully(data, 41, data.length - 41 - 12);
            // The header goes into bytes 0..40 and the final 12, the parts the read left free.
            writeHeader(data, dataLen, w, h, bpp);
            Image img = Image.createImage(data, 0, data.length);
            imageStream.close();
            imageStream = null;
            return img;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Everything between byte 41 and the IEND chunk, including the PLTE CRC, must already come
     * from the stream; only the IHDR CRC is computed here.
     */
    private static void writeHeader(byte[] buf, int totalLen, int w, int h, int bpp) throws IOException {
        // PNG signature
        writeInt(buf, 0, pngSignatureHead);
        writeInt(buf, 4, pngSignatureTail);

        // IHDR length
        writeInt(buf, 8, 13);
        // IHDR chunk type "IHDR"
        writeInt(buf, 12, ihdrType);
        // width
        writeInt(buf, 16, w);
        // height
        writeInt(buf, 20, h);
        // bit-depth=8, colortype=3, compression=0, filter=0, interlace=0
        buf[24] = 8;
        // 50331648 is 0x03000000, so bytes 25..28 become 3, 0, 0, 0.
        writeInt(buf, 25, 50331648);

        // PNG's chunk CRC covers the type and data but not the length, so it is computed over a
        // separate copy of "IHDR" plus its 13 data bytes.
        byte[] chunk = buildChunk(w, h);
        // CRC32 of IHDR chunk
        writeInt(buf, 29, (int) crc32(chunk, chunk.length));

        // Bytes 33..36 start the PLTE chunk; e.g. a value of 16 gives a 48-byte palette.
        writeInt(buf, 33, bpp * 3); // PLTE data length

        // PLTE chunk type "PLTE"
        writeInt(buf, 37, 1347179589); // 0x504C5445

        // IEND
        writeInt(buf, totalLen - 12, 0);
        writeInt(buf, totalLen - 8, 1229278788);   // 0x49454E44 "IEND"
        writeInt(buf, totalLen - 4, -1371381630);  // 0xAE426082 IEND CRC
    }

    private static byte[] buildChunk(int w, int h) {
        // 17 bytes: 4 for the type, 4 width, 4 height, 1 bit depth and 4 for the remaining fields.
        byte[] data = new byte[17];
        try {
            writeInt(data, 0, ihdrType);
            int pos = 4;
            writeInt(data, pos, w);
            pos += 4;
            writeInt(data, pos, h);
            pos += 4;
            data[pos++] = 8;   // bit depth
            writeInt(data, pos, 50331648); // color type 3, compression, filter, interlace
        } catch (IOException e) {
        }
        return data;
    }

    private static void writeInt(byte[] buf, int offset, int val) throws IOException {
        // Big-endian, most significant byte first, e.g. 13 becomes 0, 0, 0, 13.
        buf[offset] = (byte) (val >>> 24 & 255);
        buf[offset + 1] = (byte) (val >>> 16 & 255);
        buf[offset + 2] = (byte) (val >>> 8 & 255);
        buf[offset + 3] = (byte) (val >>> 0 & 255);
    }

    private static int readInt(byte[] buf, int offset) {
        // Each byte is sign-extended when shifted, so the masks drop the extra bits; bytes 0x00,
        // 0x00, 0x03, 0xE8 give 1000.
        return (buf[offset] << 24 & -16777216)
             | (buf[offset + 1] << 16 & 16711680)
             | (buf[offset + 2] << 8 & 65280)
             | (buf[offset + 3] & 255);
    }

    private static long crc32(byte[] data, int len) {
        int i;
        // Table-driven reflected CRC-32 with polynomial 0xEDB88320, the one PNG uses; the table is
        // built on the first call only.
        if (crcTableReady == 0) {
            for (i = 0; i < 256; i++) {
                long c = i;
                for (int k = 0; k < 8; k++) {
                    c = ((c & 1) != 0) ? (0xEDB88320L ^ (c >> 1)) : (c >> 1);
                }
                crcTable[i] = c;
            }
            crcTableReady = 1;
        }

        long crc = 0xFFFFFFFFL;
        for (i = 0; i < len; i++) {
            // crc ^ data[i] sign-extends a negative byte, but & 255 keeps only the low byte as the
            // index. crc stays within 32 bits, so >> 8 shifts in zeros.
            crc = crcTable[(int) (crc ^ data[i]) & 255] ^ (crc >> 8);
        }
        // writeHeader casts the result to int, keeping the low 32 bits.
        return crc ^ 0xFFFFFFFFL;
    }

    private static byte[] loadBytes(String path) {
        byte[] data = null;
        try {
            InputStream in = path.getClass().getResourceAsStream(path);
            // The first four bytes are a big-endian payload length. readFully takes all size bytes,
            // however many reads the stream needs, and on failure this returns null.
            int size = ((in.read() & 255) << 24) | ((in.read() & 255) << 16) | ((in.read() & 255) << 8) | (in.read() & 255);
            data = new byte[size];
            new DataInputStream(in).readFully(data, 0, data.length);
            in.close();
            System.gc();
        } catch (Exception e) {
        }
        return data;
    }

    // ==================== 音乐 ====================

    public static void startMusic(byte idx) {
        // Index 2 means choose by scene: scenes 0 and 1 map to 0, the listed scenes to 2, and
        // every other scene to 1. musicCategory never returns -1, so only a caller passing -1
        // skips playback.
        if (idx == 2) idx = musicCategory();
        if (idx == -1) return;

        playTrack(idx);
        switch (volumeStep) {
            case 0:
                return;
            default:
                // For example, volumeStep 5 sets level 60. With volumeStep 0 no volume is set,
                // because playTrack has just closed the player.
                setVolume(volumeStep * 12);
                break;
        }
    }

    private static byte musicCategory() {
        switch (Game.sceneCode) {
            case 0:
            case 1:
                return 0;
            case 7:
            case 8:
            case 10:
            case 22:
            case 23:
            case 28:
            case 29:
            case 30:
            case 34:
            case 35:
            case 36:
            case 37:
                return 2;
            default:
                return 1;
        }
    }

    public static void stopIfPlaying() {
        // Does nothing when volumeStep is 0; at that setting playTrack is the one that closes the
        // player.
        if (volumeStep != 0) {
            closePlayer();
        }
    }

    private static void playTrack(byte idx) {
        currentTrack = idx;
        if (volumeStep == 0) {
            closePlayer();
            return;
        }
        // An existing player is kept, so a different track starts only after closePlayer has run.
        if (player != null) return;

        try {
            // Track 1 is read from /u/1.hy via loadBytes, which strips its 4-byte length prefix.
            String path = "/u/" + idx + ".hy";
            InputStream in;
            player = Manager.createPlayer(in = new ByteArrayInputStream(loadBytes(path)), "audio/midi");
            player.realize();
            player.prefetch();
            // -1 loops without end.
            player.setLoopCount(-1);
            setVolume(volumeStep * 12);
            player.start();
            in.close();
        } catch (Exception e) {
            // Any failure, including loadBytes returning null, closes whatever player was created,
            // so the next call can try again.
            closePlayer();
        }
    }

    private static void setVolume(int level) {
        try {
            if (player != null) {
                // The control is looked up by name; a player without one keeps its default volume.
                VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(level);
                    vc.setMute(false);
                }
            }
        } catch (Exception e) {
        }
    }

    private static void closePlayer() {
        if (player == null) return;
        try {
            // Only a running player is stopped before it is
            // closed.
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            // The field is cleared after close so playTrack may create a new player.
            player.close();
            player = null;
        } catch (MediaException e) {
        }
    }
}
