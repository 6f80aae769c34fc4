import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every resource file the game opens into the directory given as the first argument
 * (the build runs it as "java src/build/ResourceGenerator.java target/classes"). Formats:
 * DESIGN.md section 4 and the readers in Assets, Camera, Effects2, Entity and BattleScreen.
 * Art is placeholder art (one flat colour per image); the data is the small world of the jobs.
 */
public class ResourceGenerator {

    static File root;
    static int colourSeed = 0;

    /** Big-endian byte builder: b = signed/unsigned bytes, s = shorts, i = int, u = modified UTF-8. */
    static final class Buf extends ByteArrayOutputStream {
        Buf b(int... v) { for (int x : v) write(x); return this; }
        Buf s(int... v) { for (int x : v) { write(x >> 8); write(x); } return this; }
        Buf i(int v) { return s(v >> 16, v); }
        Buf u(String t) {
            Buf e = new Buf();
            for (char c : t.toCharArray()) {
                if (c >= 1 && c < 128) e.b(c);
                else if (c < 2048) e.b(0xC0 | c >> 6, 0x80 | c & 63);
                else e.b(0xE0 | c >> 12, 0x80 | c >> 6 & 63, 0x80 | c & 63);
            }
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
        int k = colourSeed++;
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
        return c.all(body.toByteArray()).i((int) crc.getValue()).toByteArray();
    }

    /** PLTE data + CRC followed by complete IDAT chunk: a one-colour 8-bit indexed image. */
    static byte[] paletteAndData(int w, int h, int rgb) {
        byte[] raw = new byte[(w + 1) * h];           // filter byte 0 + index 0 on every row
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        byte[] z = new byte[raw.length + 64];
        int n = d.deflate(z);
        d.end();
        byte[] idat = java.util.Arrays.copyOf(z, n);
        byte[] plte = chunk("PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        return new Buf().all(java.util.Arrays.copyOfRange(plte, 8, plte.length)).all(chunk("IDAT", idat)).toByteArray();
    }

    /** Packed ".p" image: int(5+len), short w, short h, byte palette size, then PLTE data..IDAT (Assets.loadPackedImage). */
    static void packed(String path, int w, int h) throws IOException {
        byte[] body = paletteAndData(w, h, nextColour());
        save(path + ".p", new Buf().i(body.length + 5).s(w, h).b(1).all(body).toByteArray());
    }

    /** Ordinary PNG (Image.createImage(String)). */
    static void png(String path, int w, int h) throws IOException {
        byte[] body = paletteAndData(w, h, nextColour());
        Buf ihdr = new Buf().i(w).i(h).b(8, 3, 0, 0, 0);
        byte[] plteHead = new Buf().i(3).all("PLTE".getBytes()).toByteArray();
        save(path + ".png", new Buf().b(0x89, 'P', 'N', 'G', 13, 10, 26, 10).all(chunk("IHDR", ihdr.toByteArray()))
                .all(plteHead).all(body).all(chunk("IEND", new byte[0])).toByteArray());
    }

    static void images() throws IOException {
        // UI (Assets.loadImages): y/n yes-no and top/bottom bars, c corner, d cursor 18x16, e frame 48x16,
        // mon coin, a arrow 14x11 + three 11x11 cells, n1 damage digits 13x18 (sign at 130), n2 small digits 7x9.
        packed("/u/y", 40, 20);
        packed("/u/n", 40, 20);
        packed("/u/c", 8, 8);
        packed("/u/d", 18, 16);
        packed("/u/e", 48, 16);
        packed("/u/mon", 12, 12);
        packed("/u/a", 47, 11);
        packed("/f/n1", 143, 18);
        packed("/u/n2", 98, 9);
        packed("/u/p", 96, 16);      // menu icons 16x16, 6 per row
        packed("/u/t", 75, 100);     // treasure icons 25x25, 3 colour classes x 4 rows
        packed("/u/w", 240, 320);    // chapter-select backdrop
        png("/u/1", 70, 125);        // tabs: 33x20 at 0 and 35x22 at 35, rows of 25
        png("/u/2", 28, 13);         // two 14x13 soft-key labels
        png("/u/3", 188, 200);       // list rows: 91x23 at 0 and 94x25 at 94, rows of 25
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
            "130:Ren", "131:Mei", "132:Tao", "133:Kai",
            "140:Slash", "141:Heal", "142:Fire", "143:Guard", "144:Storm", "145:Revive", "146:Haste",
            "147:Bolt", "148:Ward", "149:Quake", "150:Mend", "151:Power", "152:Locked",
            "160:Accuracy", "161:Counter", "162:Poison", "163:Regen", "164:Drain", "165:Block"};
        for (String k : known) {
            int c = k.indexOf(':');
            LABELS[Integer.parseInt(k.substring(0, c))] = k.substring(c + 1);
        }
        for (int i = 0; i < 10; i++) LABELS[102 + i] = "Rank " + (i + 1);
        for (int i = 0; i < 256; i++) if (LABELS[i] == null) LABELS[i] = "#" + i;
    }

    static void font() throws IOException {
        Buf f = new Buf().i(95 * 24);
        for (int c = 0; c < 95; c++) {
            for (int row = 0; row < 12; row++) {
                int bits = 0;
                if (c != 0 && row > 0 && row < 11) {
                    // placeholder glyph: a 9x10 box with the code's bits as an inner pattern
                    bits = (row == 1 || row == 10) ? 0x7FC0 : 0x4040;
                    if (row >= 3 && row <= 8 && (c >> (row - 3) & 1) != 0) bits |= 0x1E00 >> ((row & 1) * 2);
                }
                f.s(bits);
            }
        }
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
        "$Home", "$Meet the elder in the middle of the village.",
        "$The road", "$Cross the bridge north of the village and find the guardian.",
        "$The guardian", "$Beat the guardian, then travel on from the ferry.",
        "$The far lands", "$Visit the five lands across the water.",
        "$Rest", "$The journey is done. Rest and train."};

    static void texts() throws IOException {
        Buf t = new Buf();
        t.b(38);
        for (int i = 0; i < 38; i++) t.u(SCENE_NAMES.length > i && SCENE_NAMES[i] != null ? SCENE_NAMES[i] : "Land " + i);
        t.b(QUESTS.length);
        for (String q : QUESTS) t.u(q);
        t.b(128);
        for (int i = 0; i < 128; i++) t.u(i == 20 ? "Elder" : i == 30 ? "Guardian" : i == 31 ? "Guard" : i == 32 ? "Stone"
                : i == 0 ? "Ren" : i == 1 ? "Mei" : i == 2 ? "Tao" : i == 3 ? "Kai" : "Person " + i);
        save("/s/n.hy", t.toByteArray());
    }

    static final String[] SCENE_NAMES = new String[38];
    static {
        SCENE_NAMES[0] = "Village";
        SCENE_NAMES[1] = "Bridge";
        SCENE_NAMES[9] = "Sky tower";
        String[] lands = {"Pine coast", "Red hills", "Marsh", "Snow pass", "Old city"};
        for (int k = 0; k < 5; k++) SCENE_NAMES[CHAPTERS[k]] = lands[k];
    }

    // ---------------------------------------------------------------- music /u/<n>.hy

    static void music() throws IOException {
        for (int n = 0; n < 3; n++) {
            // SMF format 0, one track, 96 ticks per quarter: a two-note phrase, then end of track.
            int a = 60 + n * 4, b = a + 7;
            byte[] trk = new Buf().b(0, 0x90, a, 80, 96, 0x80, a, 0, 0, 0x90, b, 80, 96, 0x80, b, 0, 0, 0xFF, 0x2F, 0)
                    .toByteArray();
            byte[] smf = new Buf().all("MThd".getBytes()).i(6).s(0, 1, 96).all("MTrk".getBytes()).i(trk.length).all(trk)
                    .toByteArray();
            save("/u/" + n + ".hy", new Buf().i(smf.length).all(smf).toByteArray());
        }
    }
