import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every resource file the game opens into the directory given as the first argument
 * (the build runs it as "java src/build/ResourceGenerator.java target/classes"). Formats: the
 * readers in Assets, Camera, Script, Entity and BattleScreen.
 * Art is placeholder art (one flat colour per image); the data is the small world the README describes.
 */
public class ResourceGenerator {

    static File root;
    /**
     * Must list every map id world() builds (0, 1, 7, 9, 16): level() names both tile sheets after
     * the map id, so each id needs its own /m/<id>m and /m/<id>c.
     */
    static final int[] MAPS = {0, 1, 7, 9, 16};
    static final int[] CHAPTERS = {7, 8, 16, 23, 29};   // Script.chapterTable scenes, on map 7 (scene 16: map 16)
    static int colourSeed = 0;

    /** Big-endian byte builder: b = signed/unsigned bytes, s = shorts, i = int, u = modified UTF-8. */
    static final class Buf extends ByteArrayOutputStream {
        /**
         * write keeps the low 8 bits, so -1 goes out as 0xFF and 300 as 0x2C.
         */
        Buf b(int... v) { for (int x : v) write(x); return this; }
        /**
         * 16 bits per value, high byte first; -1 becomes FF FF.
         */
        Buf s(int... v) { for (int x : v) { write(x >> 8); write(x); } return this; }
        /**
         * Four bytes, high short first.
         */
        Buf i(int v) { return s(v >> 16, v); }
        Buf u(String t) {
            Buf e = new Buf();
            for (char c : t.toCharArray()) {
                // Char 0 falls to the two-byte form (C0 80), so the output never holds a zero
                // byte, as with DataOutputStream.writeUTF.
                if (c >= 1 && c < 128) e.b(c);
                else if (c < 2048) e.b(0xC0 | c >> 6, 0x80 | c & 63);
                else e.b(0xE0 | c >> 12, 0x80 | c >> 6 & 63, 0x80 | c & 63);
            }
            // The prefix is the encoded byte count, not the char count; each CJK char takes 3
            // bytes.
            s(e.size());
            write(e.toByteArray(), 0, e.size());
            return this;
        }
        Buf all(byte[] d) { write(d, 0, d.length); return this; }
    }

    public static void main(String[] args) throws IOException {
        root = new File(args.length > 0 ? args[0] : "target/classes");
        images();
        font();
        texts();
        music();
        battleData();
        entities();
        world();
    }

    static void save(String path, byte[] data) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
    }

    // ---------------------------------------------------------------- images

    /** A distinct, deterministic flat colour for each generated image. */
    static int nextColour() {
        // The colour depends on call order, so adding or moving an image call shifts the colour of
        // every later image.
        int k = colourSeed++;
        // The modulo gives 0..179, so each channel lands in 60..239. Example: k = 1 gives 157,
        // 153, 121.
        int r = 60 + (k * 97) % 180, g = 60 + (k * 53 + 40) % 180, b = 60 + (k * 151 + 90) % 180;
        return r << 16 | g << 8 | b;
    }

    static byte[] chunk(String type, byte[] data) {
        Buf c = new Buf();
        c.i(data.length);
        Buf body = new Buf();
        body.all(type.getBytes()).all(data);
        CRC32 crc = new CRC32();
        crc.update(body.toByteArray());
        // The CRC covers type and data but not the length, as PNG requires; the length counts data
        // only.
        return c.all(body.toByteArray()).i((int) crc.getValue()).toByteArray();
    }

    /** PLTE data + CRC followed by complete IDAT chunk: a one-colour 8-bit indexed image. */
    static byte[] paletteAndData(int w, int h, int rgb) {
        // All zeros means filter 0 and palette index 0 for every pixel, so the one PLTE entry
        // colours the whole image. Example: 40x20 gives 41 * 20 = 820 bytes.
        byte[] raw = new byte[(w + 1) * h];           // filter byte 0 + index 0 on every row
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        // A single deflate call must finish the stream. All-zero input compresses far below its
        // own size, so raw.length + 64 leaves room.
        byte[] z = new byte[raw.length + 64];
        int n = d.deflate(z);
        d.end();
        byte[] idat = java.util.Arrays.copyOf(z, n);
        byte[] plte = chunk("PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        // A PLTE chunk is 15 bytes (4 length, 4 type, 3 colour, 4 CRC). Dropping the first 8
        // leaves the 7 that packed() splits on and png() completes with plteHead.
        return new Buf().all(java.util.Arrays.copyOfRange(plte, 8, plte.length)).all(chunk("IDAT", idat)).toByteArray();
    }

    /**
     * Packed ".p" image: int(5+len), short w, short h, byte palette size, then PLTE data..IDAT (Assets.loadPackedImage).
     * Extra chunks (a tRNS that makes the one colour transparent) go between PLTE and IDAT: after the 7 bytes of the
     * one-colour PLTE's data and CRC.
     */
    static void packed(String path, int w, int h, byte[]... extra) throws IOException {
        byte[] data = paletteAndData(w, h, nextColour());
        // The first 7 bytes of paletteAndData are the PLTE colour (3) and its CRC (4). Extra
        // chunks go after them and before IDAT, the only place PNG allows tRNS.
        Buf body = new Buf().all(java.util.Arrays.copyOf(data, 7));
        for (byte[] c : extra) body.all(c);
        body.all(java.util.Arrays.copyOfRange(data, 7, data.length));
        // The leading int counts the 5 header bytes after it (two shorts and the palette-size
        // byte) plus the body, which is the 7 PLTE bytes, any extra chunks and the IDAT chunk.
        save(path + ".p", new Buf().i(body.size() + 5).s(w, h).b(1).all(body.toByteArray()).toByteArray());
    }

    /** Ordinary PNG (Image.createImage(String)). */
    static void png(String path, int w, int h) throws IOException {
        byte[] body = paletteAndData(w, h, nextColour());
        // IHDR holds width, height, bit depth 8 and colour type 3 (indexed), then compression,
        // filter and interlace 0.
        Buf ihdr = new Buf().i(w).i(h).b(8, 3, 0, 0, 0);
        // Puts back the PLTE length and type that paletteAndData dropped, so the 7 bytes that
        // follow complete the chunk.
        byte[] plteHead = new Buf().i(3).all("PLTE".getBytes()).toByteArray();
        // The PNG signature, then IHDR, PLTE, IDAT and IEND in the order PNG requires.
        save(path + ".png", new Buf().b(0x89, 'P', 'N', 'G', 13, 10, 26, 10).all(chunk("IHDR", ihdr.toByteArray()))
                .all(plteHead).all(body).all(chunk("IEND", new byte[0])).toByteArray());
    }

    static void images() throws IOException {
        // UI (Assets.loadImages): y/n yes-no and top/bottom bars, c corner, d cursor 18x16, e frame 48x16 (blank),
        // mon coin, a arrow 14x11 + three 11x11 cells, n1 damage digits 13x18 (sign at 130), n2 small digits 7x9.
        packed("/u/y", 40, 20);
        packed("/u/n", 40, 20);
        packed("/u/c", 8, 8);
        packed("/u/d", 18, 16);
        // One tRNS alpha byte of 0 for the only palette entry makes every pixel transparent.
        packed("/u/e", 48, 16, chunk("tRNS", new byte[1]));   // blank: its tiles frame the battle's top bar over the text
        packed("/u/mon", 12, 12);
        packed("/u/a", 47, 11);
        packed("/f/n1", 143, 18);
        packed("/u/n2", 98, 9);
        packed("/u/p", 96, 16);      // menu icons 16x16, 6 per row
        packed("/u/t", 75, 100);     // treasure icons 25x25, 3 colour classes x 4 rows
        packed("/u/w", 240, 320);    // chapter-select backdrop
        png("/u/1", 70, 125);        // tabs: 33x20 at 0 and 35x22 at 35, rows of 25
        png("/u/2", 28, 13);         // two 14x13 soft-key labels
        png("/u/3", 188, 225);       // list rows: 91x23 at 0 and 94x25 at 94, rows of 25 (action ids 0..8)
        png("/u/4", 82, 84);         // shop tabs: 40x19 at 0 and 42x21 at 40, rows of 21
        // Battle (BattleScreen.loadImages)
        packed("/f/2m", 240, 45);
        packed("/f/ui", 162, 29);
        for (int i = 0; i < 4; i++) packed("/f/bh" + i, 16, 16);
        packed("/f/n0", 40, 44);     // MISS at y 0, CRITICAL at y 22
        packed("/f/n2", 98, 9);      // same strip as /u/n2 (read only when that slot is empty)
        packed("/f/n3", 176, 22);
        packed("/f/n4", 143, 18);
        packed("/f/r", 200, 8);
        packed("/f/n", 48, 47);      // hero icons 16x47 per hero id
        for (int i = 0; i < 3; i++) {
            packed("/f/h" + i, 48, 48);
            packed("/f/ah" + i, 24, 24);
        }
        // Map art: tile sheets /m/<a>m (layer 1, floor) and /m/<b>c (layer 2, walls), 16x16 tiles.
        for (int m : MAPS) {
            packed("/m/" + m + "m", 16, 16);
            packed("/m/" + m + "c", 16, 16);
        }
        packed("/m/xuanya", 48, 32);  // scene 1 overlay, drawn in map coordinates
    }

    // ---------------------------------------------------------------- glyph font and labels

    /** Glyph code c stands for the character (char) (c + 32), c = 0..94. The bitmaps are placeholders. */
    static short[] glyphs(String t) {
        short[] g = new short[t.length()];
        // Codes clamp to 0..94: 'A' (65) gives 33, anything below a space gives 0, and anything
        // past '~', CJK included, gives 94.
        for (int k = 0; k < g.length; k++) g[k] = (short) Math.max(0, Math.min(94, t.charAt(k) - 32));
        return g;
    }

    static final String[] LABELS = new String[256];
    static {
        String[] known = {
            "6:Volume", "13:Use", "14:Equip", "15:Appraise", "16:Discard", "17:only", "18:Effect", "19:Lv", "20:HP",
            "21:MP", "22:Stats", "23:Attack", "24:Defence", "25:Crit", "26:Evade", "27:Speed", "28:Luck", "29:Level",
            "30:G", "31:Price", "32:Equipped", "33:Quit game?", "34:Yes/No", "35:Empty slot", "36:Saved game",
            "37:Saved", "38:Save failed", "39:Buy", "40:Sell", "41:Count", "42:x", "43:New", "44:Gold",
            "52:Appraise", "53:???", "54:---", "55:Now", "56:Before", "57:After", "58:Too low",
            "79:Item", "80:Status", "81:Equip", "82:Bag", "83:Quest", "84:Train", "85:Treasure", "86:Weapon",
            "87:Armour", "88:Points", "89:Victory", "90:Defeat", "91:Skill", "92:Buy", "93:All", "94:Action",
            "95:Ready", "96:Pay", "97:Flee", "98:Items", "99:Shop", "112:Rank", "113:Max", "114:Treasure",
            "123:Upgrade", "124:Win for",
            "115:Ren", "116:Mei", "117:Tao", "118:Kai",
            "130:Slash", "131:Heal", "132:Fire", "133:Guard", "134:Storm", "135:Revive", "136:Haste", "137:Bolt",
            "138:Ward", "139:Quake", "140:Mend", "141:Power", "142:Frost", "143:Drain", "144:Blast", "145:Locked",
            "160:Accuracy", "161:Counter", "162:Poison", "163:Regen", "164:Drain", "165:Block"};
        for (String k : known) {
            int c = k.indexOf(':');
            // The text runs from the first colon, so a label may hold colons itself; a repeated
            // index keeps the later text.
            LABELS[Integer.parseInt(k.substring(0, c))] = k.substring(c + 1);
        }
        // Slots 102..111 read Rank 1 .. Rank 10.
        for (int i = 0; i < 10; i++) LABELS[102 + i] = "Rank " + (i + 1);
        // No slot stays null, since font() takes the length of every label.
        for (int i = 0; i < 256; i++) if (LABELS[i] == null) LABELS[i] = "#" + i;
    }

    static void font() throws IOException {
        // Byte count of the bitmaps: 95 glyphs x 12 rows x 2 bytes = 2280.
        Buf f = new Buf().i(95 * 24);
        for (int c = 0; c < 95; c++) {
            for (int row = 0; row < 12; row++) {
                int bits = 0;
                // Glyph 0 (space) and the outer rows stay blank.
                if (c != 0 && row > 0 && row < 11) {
                    // placeholder glyph: a 9x10 box with the code's bits as an inner pattern
                    bits = (row == 1 || row == 10) ? 0x7FC0 : 0x4040;
                    // Rows 3..8 show bits 0..5 of the code, shifted two columns on odd rows.
                    if (row >= 3 && row <= 8 && (c >> (row - 3) & 1) != 0) bits |= 0x1E00 >> ((row & 1) * 2);
                }
                f.s(bits);
            }
        }
        // 256 labels follow, each a length and then that many glyph codes, indexed by label
        // number.
        f.s(LABELS.length);
        for (String l : LABELS) f.s(l.length()).s(toInts(glyphs(l)));
        save("/d/zk.hy", f.toByteArray());
    }

    static int[] toInts(short[] s) {
        int[] r = new int[s.length];
        for (int k = 0; k < s.length; k++) r[k] = s[k];
        return r;
    }

    // ---------------------------------------------------------------- texts /s/n.hy

    static final String[] QUESTS = {
        "家乡", "去村子中间见长老。",
        "上路", "走西边的路到桥头，找到守桥人。",
        "守桥人", "打败守桥人，再从桥东坐渡船。",
        "远方", "去河对岸的五个地方看看。",
        "休息", "旅程结束了。休息，修炼。"};

    static void texts() throws IOException {
        Buf t = new Buf();
        t.b(0);                              // an empty labels section: Script reads it but shows none
        // Quest texts come in title, description pairs: 10 strings for 5 stages.
        t.b(QUESTS.length);
        for (String q : QUESTS) t.u(q);
        // Exactly 128 speaker names follow; speakers without a name get an empty string.
        t.b(128);
        // speaker names (Game draws names[speaker] over the text box); 0 = narration
        for (int i = 0; i < 128; i++) t.u(i == 20 ? "长老" : i == 21 ? "石头" : i == 22 ? "教头" : i == 30 ? "守桥人" : i == 31 ? "卫兵"
                : i >= 50 && i < 55 ? "擂主" : "");
        save("/s/n.hy", t.toByteArray());
    }

    // ---------------------------------------------------------------- music /u/<n>.hy

    static void music() throws IOException {
        // Notes 60, 64, 68 for n = 0..2, each followed by the note seven semitones up.
        for (int n = 0; n < 3; n++) {
            // SMF format 0, one track, 96 ticks per quarter: a two-note phrase, then end of track.
            int a = 60 + n * 4, b = a + 7;
            // Each delta-time is a one-byte variable-length quantity, which holds only below 128.
            // At this division 96 ticks is one quarter note.
            byte[] trk = new Buf().b(0, 0x90, a, 80, 96, 0x80, a, 0, 0, 0x90, b, 80, 96, 0x80, b, 0, 0, 0xFF, 0x2F, 0)
                    .toByteArray();
            // MThd length 6: format 0, one track, 96 ticks per quarter.
            byte[] smf = new Buf().all("MThd".getBytes()).i(6).s(0, 1, 96).all("MTrk".getBytes()).i(trk.length).all(trk)
                    .toByteArray();
            // The file is the SMF prefixed with its byte length.
            save("/u/" + n + ".hy", new Buf().i(smf.length).all(smf).toByteArray());
        }
    }

    // ---------------------------------------------------------------- battle tables /d/*.hy

    static final String[] MONSTERS = {"Slime", "Bat", "Wolf", "Ghost"};
    static final String[] BOSSES = {"Ogre", "Troll", "Wyrm", "Golem", "Lich", "Hydra", "Imp", "Giant", "Shade",
        "Squid", "Titan", "Demon", "Guard", "Baron", "Watch", "Champ"};

    /** Boss strength grows in the order the world offers them: 12, 13, 14, 15 (treasures 0..3), then 1, 2. */
    static int tier(int boss) { return boss >= 12 ? boss - 12 : boss + 3; }

    static void names(Buf f, String[] n) {
        f.b(n.length);
        // The count is one byte, so a list holds at most 255 names.
        for (String s : n) f.s(s.length()).s(toInts(glyphs(s)));
    }

    static void battleData() throws IOException {
        // Monsters, 11 columns: attack, defence, HP, -, evade %, speed, crit %, status (-1 none),
        // sprite height, battle sprite id, damage divisor.
        Buf m = new Buf();
        names(m, MONSTERS);
        m.b(11);
        // Values are shorts, so -1 (no status) is stored as FF FF. Example, k = 2 (Wolf): attack
        // 26, defence 7, HP 90, speed 18, sprite 132.
        for (int k = 0; k < MONSTERS.length; k++)
            m.s(22 + 2 * k, 5 + k, 60 + 15 * k, 0, 5 + 5 * (k & 1), 14 + 2 * k, 5, k == 1 ? 0 : -1, 32, 130 + k, 1);  // the Bat poisons
        save("/d/mon.hy", m.toByteArray());
        // Bosses, 24 columns: as monsters with HP/10, then 11 level, 12 skill chance %, 13..16 -,
        // 17 exp, 18 gold, 19 drop %, 20 bonus points, 21..23 drops (items 300, 301; -1 none).
        Buf b = new Buf();
        names(b, BOSSES);
        b.b(24);
        for (int k = 0; k < BOSSES.length; k++) {
            int t = tier(k);
            // Example, boss 14 (tier 2): attack 34, defence 12, HP/10 21, level 7, exp 60, gold
            // 200, bonus 4.
            b.s(26 + 4 * t, 8 + 2 * t, 15 + 3 * t, 0, 5, 16 + t, 5, -1, 48, 140, 1, 3 + 2 * t, 25, 0, 0, -1, 0,
                    30 + 15 * t, 100 + 50 * t, 50, 2 + t, 300, 301, -1);
        }
        save("/d/boss.hy", b.toByteArray());
        // Boss skills: one per boss, 13 values: action (11 one hero, 12 all), -, damage, effect sprite,
        // effect anim, -, -, -, status (-1 none), -, -, effect count, presentation (0 flash, 1 shake, 2 both).
        Buf s = new Buf().b(BOSSES.length);
        // Even bosses target one hero and odd bosses all heroes. Damage is 25 + 8 * tier, and
        // presentation cycles 0, 1, 2.
        for (int k = 0; k < BOSSES.length; k++)
            s.b(1, 13).s(11 + (k & 1), 0, 25 + 8 * tier(k), 150, 0, 0, 0, 0, -1, 0, 0, 1, k % 3);
        save("/d/bskill.hy", s.toByteArray());
    }

    // ---------------------------------------------------------------- entities /n/<id>.hy + .p

    static final int[] PARTY_BOX = {24, -24, 24, -24}, NPC_BOX = {5, -10, 10, -10}, MON_BOX = {4, -9, 9, -9},
        BLOCK_BOX = {8, -8, 8, -8}, BODY = {2, -7, 7, -7}, NONE = {0, 0, 0, 0};

    /**
     * One rect (the whole flat-colour sheet), drawn bottom-centred on the position. Frame rows are
     * [bottom, left, right, top] offsets: row 0 hit box, row 1 body. Map sprites: one frame, 16
     * animations of 3 entries. Battle sprites: frame 0 with a hit box and frame 1 without, every
     * animation 2 x frame 1 then 1 x frame 0, so each loop holds exactly one hit frame.
     */
    static void entity(int id, int w, int h, int[] hit, int[] body, boolean battle) throws IOException {
        // Sizes are single bytes, and the -h written below fits a signed byte only for h <= 128.
        Buf e = new Buf().b(1, h, w, 0, 0);
        e.b(battle ? 2 : 1);
        // Offsets -w/2 and -h draw the sheet bottom-centred: 16x24 gives -8, -24.
        e.b(3).b(hit).b(body).b(0, 0, -w / 2, -h);
        // The second battle frame repeats the body with an all-zero hit box.
        if (battle) e.b(3).b(NONE).b(body).b(0, 0, -w / 2, -h);
        e.b(16);
        for (int a = 0; a < 16; a++) {
            if (battle) e.b(4, 2, 1, 1, 0);
            else e.b(2, 3, 0);
        }
        save("/n/" + id + ".hy", e.toByteArray());
        packed("/n/" + id, w, h);
    }

    static void entities() throws IOException {
        for (int k = 0; k < 4; k++) entity(k, 16, 24, PARTY_BOX, BODY, false);   // party members 0..3
        entity(4, 16, 16, MON_BOX, BODY, false);      // emote bubble (template)
        entity(5, 32, 8, MON_BOX, BODY, false);       // marker (op 62)
        entity(6, 24, 24, MON_BOX, BODY, false);      // effect sprite (op 21, touch effect)
        // Objects 10..19 are 16 wide except 16 (24 wide). They are 16 high for 11, 13 and 17, 32
        // high for 16, and 24 high otherwise. Only 17 uses the block box for both rows.
        for (int k = 10; k < 20; k++)                 // map objects, see world()
            entity(k, k == 16 ? 24 : 16, k == 11 || k == 13 || k == 17 ? 16 : k == 16 ? 32 : 24,
                    k == 12 ? MON_BOX : k == 17 ? BLOCK_BOX : NPC_BOX, k == 17 ? BLOCK_BOX : BODY, false);
        entity(100, 64, 64, MON_BOX, BODY, false);    // battle command ring
        for (int k = 101; k < 104; k++) entity(k, 24, 32, MON_BOX, BODY, true);  // battle heroes
        entity(104, 24, 24, MON_BOX, BODY, true);     // hit effect
        entity(105, 32, 32, MON_BOX, BODY, true);     // skill effect
        entity(121, 24, 24, MON_BOX, BODY, true);     // item effect
        entity(122, 12, 12, MON_BOX, BODY, false);    // status icons
        entity(124, 24, 24, MON_BOX, BODY, true);     // buff
        for (int k = 130; k < 134; k++) entity(k, 32, 32, MON_BOX, BODY, true);  // monsters
        entity(140, 48, 48, MON_BOX, BODY, true);     // boss
        entity(150, 32, 32, MON_BOX, BODY, true);     // boss skill effect
        entity(201, 12, 12, MON_BOX, BODY, false);    // op-53 cursor
        entity(204, 24, 24, MON_BOX, BODY, false);    // chapter-select slot marker
        entity(206, 24, 24, MON_BOX, BODY, false);    // scene-9 bonus
    }

    // ---------------------------------------------------------------- world: maps, levels, scripts


    /**
     * Map /m/<id>.hy: s8 W, s8 H, W*H [layer 1, layer 2] tile bytes, W*H collision codes.
     * Codes: -1 floor, 0 wall (in scene 9: hazard), -2 blocks without the scene-9 trigger, >= 9 exit.
     * Floor shows the layer-1 sheet, walls add the layer-2 sheet, exits are left empty (dark).
     */
    static void map(int id, int w, int h, int border, int[]... marks) throws IOException {
        byte[] code = new byte[w * h];
        // Edge cells take the border code; the inside is floor (-1).
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) code[y * w + x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? border : -1);
        // Marks apply in order, so a later mark overwrites an earlier one. A rectangle reaching
        // outside the map throws and stops the build.
        for (int[] m : marks)                           // {code, x0, y0, x1, y1} inclusive
            for (int y = m[2]; y <= m[4]; y++)
                for (int x = m[1]; x <= m[3]; x++) code[y * w + x] = (byte) m[0];
        Buf f = new Buf().b(w, h);
        // Layer bytes are 63, 63 for exits, 0, 63 for floor (-1), and 0, 0 for every other code.
        // Codes 1 and -2 therefore write the same bytes as walls.
        for (byte c : code) f.b(c >= 9 ? 63 : 0, c == -1 ? 63 : c >= 9 ? 63 : 0);
        save("/m/" + id + ".hy", f.all(code).toByteArray());
    }

    static int[] obj(int type, int x, int y, int... d) {
        int[] o = new int[3 + d.length];
        o[0] = type; o[1] = x; o[2] = y;
        System.arraycopy(d, 0, o, 3, d.length);
        return o;
    }

    static int[] npc(int type, int x, int y, int id) { return obj(type, x, y, 1, 10, 8, -16, 16, -32, id); }

    /** Level /w/<scene>.hy: map id, layer sheets a and b, then objects {type, x, y, data}; party first. */
    static void level(int scene, int mapId, int px, int py, int[]... objs) throws IOException {
        // The map id also names both tile sheets. The object count is one byte: four party records
        // plus at most 251 objects.
        Buf f = new Buf().b(mapId, mapId, mapId, 4 + objs.length);
        // Party record k uses the object layout: type k, position, data length 7, then 7 data
        // bytes. All four records start on (px, py).
        for (int k = 0; k < 4; k++) f.b(k).s(px, py).b(7, 1, 18, 8, -16, 16, -32, k);
        // Positions are shorts, and data values keep their low 8 bits, so 0xF0 and 0xFF each fit
        // one byte.
        for (int[] o : objs) f.b(o[0]).s(o[1], o[2]).b(o.length - 3).b(java.util.Arrays.copyOfRange(o, 3, o.length));
        save("/w/" + scene + ".hy", f.toByteArray());
    }

    static final String[] STRINGS = {
        "甲，你回来了。过来和我说说话。",
        "去桥头的路上有怪物出没。你愿意去吗？",
        "准备好了再来找我。",
        "桥在西边。一路小心。",
        "一块温热的石头。歇一歇，可以存档。",
        "快看天上！",
        "夏天下雪……出门要小心。",
        "陪我等一会儿，我来倒数！",
        "时间到！等得好，这点奖励给你。",
        "不打败我，谁也别想过桥。要打吗？",
        "你很强。拿上这件法宝走吧。",
        "那就回去吧。",
        "渡过河，来到新的地方。",
        "想试试你的本事吗？",
        "打得好！",
        "那下次吧。",
        "别让画面甩下你，爬到顶上去！",
        "你掉回了起点。",
        "长老要先见你。",
        "打败守桥人之前，渡船不开。",
        "想操练队伍，就走进我南边的空地。",
        "练得好！这些经验和令牌给你。",
        "你没有令牌。",
        "操练结束。按键继续。"};

    /** Script /s/e<scene>.hy: s8 party count (0 = keep the party), int op count, ops {u8 len, bytes}, int string count, UTF strings.
     *  Operands are s8, so script coordinates stay within 0..127. */
    static void script(int scene, int[]... ops) throws IOException {
        // Party count 0 means the scene keeps the current party.
        Buf f = new Buf().b(0).i(ops.length);
        for (int[] op : ops) f.b(op.length).b(op);
        // Every script carries the whole STRINGS table and text ops index it, so inserting a
        // string renumbers every later reference.
        f.i(STRINGS.length);
        for (String s : STRINGS) f.u(s);
        save("/s/e" + scene + ".hy", f.toByteArray());
    }

    /** [31,0,n]: a yes/no branch after a question (op 2 style 1); yes runs the first list, no the second. */
    static int[][] choice(int[][] yes, int[][] no) {
        int[][] r = new int[1 + yes.length + no.length][];
        // The branch carries the yes count; the no list starts that many ops after it. Every yes
        // list here ends with op 4.
        r[0] = new int[] {31, 0, yes.length};
        System.arraycopy(yes, 0, r, 1, yes.length);
        System.arraycopy(no, 0, r, 1 + yes.length, no.length);
        return r;
    }

    static int[][] cat(Object... parts) {
        java.util.List<int[]> l = new java.util.ArrayList<>();
        for (Object p : parts) {
            // Groups are flattened in place. An empty group adds nothing, and any other type
            // throws ClassCastException.
            if (p instanceof int[][]) for (int[] o : (int[][]) p) l.add(o);
            else l.add((int[]) p);
        }
        return l.toArray(new int[0][]);
    }

    static int[] op(int... v) { return v; }

    static void world() throws IOException {
        // Scene 0, village (map 0, 20x24): exit code 20 on the west edge, rows 3..5; a ledge (code 1, blocks
        // only walking down into it) at row 12, columns 14..18.
        map(0, 20, 24, 0, new int[] {20, 0, 3, 0, 5}, new int[] {1, 14, 12, 18, 12});
        level(0, 0, 120, 160,
                npc(10, 120, 96, 20),                                        // elder, talk id 20
                obj(11, 200, 96, 0, 34, 8, -16, 16, -32, 0, 40, 6, 0, 0),    // chest, target 40
                npc(13, 48, 208, 21),                                        // save stone, talk id 21
                obj(14, 216, 256, 0, 64, 0, 16, 0xFF, 0xF0, 0, 16, 0xFF, 0xF0, 1, 0, 41), // area, slot 41
                obj(12, 120, 320, 1, 4, 8, -16, 16, -32, 2, 1, 0, 32, 0),    // roaming monster, level 2
                obj(17, 72, 272, 0, 2, 8, -16, 16, -32),                     // block
                npc(15, 80, 40, 22),                                         // trainer, talk id 22
                obj(14, 40, 120, 0, 64, 0, 16, 0xFF, 0xF0, 0, 16, 0xFF, 0xF0, 1, 0, 42)); // area, slot 42
        script(0, cat(
                op(0, 1, 0), op(30, 2, 1), op(0, 0),                         // 0: intro, once (flag 2)
                op(28, 2, 0), op(2, 20, 0, 0), op(13, 20, 1), op(0, 0),
                op(3, 20, -1), op(30, 1, 2), op(2, 20, 3, 3), op(4),         // 7: elder; flag 1 = agreed
                op(2, 20, 1, 1, 1),
                choice(new int[][] {op(28, 1, 0), op(5, 1, 100, 100), op(7, 1), op(4)},
                       new int[][] {op(2, 20, 2, 2), op(4)}),
                op(3, 40, -1), op(5, 0, 3, 0, 2), op(5, 1, 50, 80), op(4),  // chest 40: 2 x item 300, gold
                op(3, 21, -1), op(2, 21, 4, 4), op(32),                      // save point
                op(14, 41), op(1, 20, 4), op(13, 20, 0), op(2, 20, 5, 5),    // area 41: cutscene
                op(40, 0, 40, 1), op(44, 3, 1), op(6, 20), op(44, 0, 0), op(35, 3, 4), op(41, 0, 0, 1),
                op(45, 1, 0), op(6, 10), op(45, 1, 1), op(6, 10), op(45, 0),
                op(16, 120, 120, 120, 120, 2, -1, 1), op(10, 20, 100, 100, 96, 96, 2, 1, 1),
                op(9, 20, 1), op(59, 1, 2, 20, 3), op(10, 20, 120, 120, 96, 96, 3, 1, 1),
                op(2, 20, 6, 6), op(41, 0, 0, 2), op(40, 0, 0, -1), op(0, 0),
                op(3, 22, -1), op(2, 22, 20, 20), op(4),                     // trainer
                op(14, 42), op(1, 22, 0), op(25), op(12, 64, 64, 72, 72, 2, 1, 1), op(26),  // area 42: party drill
                op(17, 3), op(18, 3, 1), op(18, 3, 0), op(49, 3, 1), op(57, 3), op(6, 10), op(63, 3),
                op(10, 3, 104, 104, 72, 72, 3, 2, 1), op(50, 3), op(56, 3),                 // member 3 steps aside, leaves
                op(50, 3),
                op(51, 2, 10, 22, 100, 100, 40, 40, 3, 1, 2, 1, 1, 0, 64, 64, 60, 60, 3, 0, 2, 1, 0),
                op(52, 22, 0), op(58, 1, 2, 22, 1), op(60, 22, 2), op(21, 22, 0), op(43, 1, 2, 22, 0), op(6, 10), op(43),
                op(62, 100), op(64), op(24, 5, 0), op(2, 22, 21, 21), op(19, 0, 1), op(99, 5), op(2, 22, 22, 22),
                op(24, 5, 1), op(2, 0, 23, 23), op(39), op(65), op(39),
                op(8, 20, 1, 1, 40, 56, 60, 60, 3), op(2, 0, 18, 18), op(4)));  // exit to scene 1 from stage 1

        // Scene 1, bridge (map 1, 18x22, cliff overlay): exits 21 west -> 0, 22 east -> chapter select.
        map(1, 18, 22, 0, new int[] {21, 0, 3, 0, 5}, new int[] {22, 17, 6, 17, 8});
        level(1, 1, 48, 60, npc(16, 200, 120, 30), npc(15, 120, 200, 31));  // guardian 30, guard 31
        script(1, cat(
                op(0, 0),
                op(3, 30, -1), op(2, 30, 9, 9, 1),                           // guardian: boss 12 (treasure 0)
                choice(new int[][] {op(0, 2, 1, 12, 12, 12), op(2, 30, 10, 10), op(36, 30, 0), op(7, 2), op(4)},
                       new int[][] {op(2, 30, 11, 11), op(4)}),
                op(3, 31, -1), op(2, 31, 7, 7), op(54, 1, 5), op(4),         // guard: countdown from 5
                op(54, 2), op(2, 31, 8, 8), op(5, 1, 30, 30), op(4),         // countdown end event
                op(8, 21, 0, 0, 32, 32, 64, 72, 3),
                op(42, 22, 0, 2, 0, -1, 1), op(2, 0, 19, 19), op(4)));

        // Chapter scenes 7, 8, 16, 23, 29 share map 7 (24x40, holds every chapterTable spawn): exit 22 west
        // (chapter select, unlocks the next slot), exit 21 north back to scene 1. Champion k fights a boss.
        // Scene 16 has map 16: map 7 plus exit 23 west, rows 3..5 (where s8 script coordinates reach) -> scene 9
        // (Script.unlockChapterSlots counts scene 9 as chapter 3, so it opens no slot that scene 16 has not opened).
        int[] west = {22, 0, 18, 0, 21}, north = {21, 10, 0, 12, 0};
        map(7, 24, 40, 0, west, north);
        map(16, 24, 40, 0, west, north, new int[] {23, 0, 3, 0, 5});
        for (int k = 0; k < 5; k++) {
            // Spawn x, y pairs for champions 0..4; each champion stands 48 px above its spawn.
            int[] row = {233, 583, 227, 427, 135, 595, 357, 314, 55, 605};
            // Champions 0..2 fight bosses 13..15, champions 3 and 4 fight bosses 1 and 2. These
            // are tiers 1..5 in that order.
            int id = 50 + k, boss = k < 3 ? 13 + k : k - 2;
            // Champion 2 (scene 16) uses map 16, the only map with the exit to scene 9.
            level(CHAPTERS[k], k == 2 ? 16 : 7, row[2 * k], row[2 * k + 1], npc(18, row[2 * k], row[2 * k + 1] - 48, id));
            script(CHAPTERS[k], cat(
                    op(0, 1, 2), op(2, id, 12, 12), op(7, 3), op(0, 0),      // first arrival: stage 3
                    op(3, id, -1), op(2, id, 13, 13, 1),
                    choice(k == 4 ? new int[][] {op(0, 2, 1, boss, boss, boss), op(2, id, 14, 14), op(7, 4), op(4)}
                                  : new int[][] {op(0, 2, 1, boss, boss, boss), op(2, id, 14, 14), op(4)},
                           new int[][] {op(2, id, 15, 15), op(4)}),
                    op(42, 22, 0, 0, k < 4 ? k + 1 : 0, k, 1),
                    op(8, 21, 1, 0, 88, 88, 40, 40, 1),
                    k == 2 ? new int[][] {op(8, 23, 9, 0, 120, 120, 100, 100, 0)} : new int[0][]));
        }

        // Scene 9, scrolling stage (map 9, 15x127 (the most an s8 height allows); Assets puts entity 206 at 210,2019). Sides block (-2),
        // hazard rows (code 0) trigger area 100, exit 24 at the top back to scene 16. The entry script moves the party onto
        // the start marker (talk id 90) at the bottom; the camera then scrolls up.
        int[][] marks = new int[11][];
        for (int r = 0; r < 5; r++) {
            // Gaps start at x 2, 7, 3, 8, 4 and are three tiles wide, so they never touch the side
            // columns.
            int gap = 2 + (r * 5) % 9;
            marks[r] = new int[] {0, 1, 24 + r * 20, 13, 24 + r * 20};
            // Floor marks come after all hazard marks in the array, so each one cuts a way through
            // its hazard row.
            marks[5 + r] = new int[] {-1, gap, 24 + r * 20, gap + 2, 24 + r * 20};
        }
        // Exit 24 sits in the top row, columns 6..8.
        marks[10] = new int[] {24, 6, 0, 8, 0};
        // Border -2 closes the sides and the top and bottom rows. 127 rows make 2032 px at 16 px a
        // tile.
        map(9, 15, 127, -2, marks);
        // The party is placed at (120, 100); the start marker sits at y 1990, near the bottom.
        level(9, 9, 120, 100, npc(19, 120, 1990, 90));
        // Op 61 gathers the three party slots (0-2) on the marker; refreshParty hides all but the leader.
        script(9, op(0, 1, -1), op(1, 90, 0), op(61, 90, 0, 1, 2), op(15, 90), op(2, 0, 16, 16), op(0, 0),
                op(14, 100), op(2, 0, 17, 17), op(8, 0, 9, 0, 120, 120, 100, 100, 0),
                op(8, 24, 16, 0, 32, 32, 64, 72, 3));
    }
}
