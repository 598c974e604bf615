import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Build tool, not part of the MIDlet: makes the game's resource packs (/res/data.res,
 * /res/data1.res .. /res/data5.res) and the two "more games" images, in the format
 * ResourceLoader reads (see RESOURCES.md beside the project). Strings come from
 * src/main/res/strings.txt, one line an id; everything else from the tables below. All art is a
 * blank placeholder of one flat colour, except the two font sheets, drawn from DejaVu Sans.
 *
 * Usage: java MakeResources.java SOURCE_DIR OUTPUT_DIR
 */
public class MakeResources {

    /** First id of each pack file, and the end of the last one. */
    static final int[] FIRST_ID = {0, 76, 80, 86, 88, 95, 185};

    /** Placeholder images: id, width, height, bright (sprites and icons) or dark (scenery). */
    static final int[][] IMAGES = {
        {75, 10, 14, 1}, {77, 10, 10, 1}, {78, 4, 8, 1}, {79, 8, 4, 1},
        {80, 120, 80, 0}, {81, 120, 80, 0}, {82, 120, 80, 0}, {83, 120, 80, 0}, {84, 120, 80, 0}, {85, 120, 80, 0},
        {87, 160, 200, 0}, {90, 120, 56, 0}, {91, 120, 56, 0}, {92, 120, 56, 0}, {93, 16, 32, 1}, {94, 16, 32, 1},
        {129, 32, 6, 1}, {130, 7, 7, 1}, {131, 32, 24, 1}, {141, 13, 13, 1}, {142, 13, 13, 1},
    };

    /** Background layers of GameScreen.levelData: id and height adjustment; each shows 24 px. */
    static final int[][] LAYERS = {
        {153, 9}, {154, 15}, {155, 5}, {156, 22}, {157, 0}, {158, 0}, {159, 0}, {160, 0}, {161, 48}, {162, 48},
        {163, 0}, {166, 81}, {167, 0}, {168, 34}, {169, 0}, {170, 0}, {171, 0}, {172, 0}, {180, 23}, {181, 0},
        {182, 4}, {183, 18}, {184, 0},
    };

    /** Actor types in ImageEntry.entries order: image id, data id, width, height, sequences. */
    static final int[][] ACTORS = {
        {150, 116, 40, 20, 2}, {132, 98, 20, 12, 6}, {145, 111, 64, 40, 3}, {134, 100, 12, 12, 10},
        {165, 120, 64, 40, 2}, {147, 113, 12, 24, 14}, {148, 114, 12, 24, 7}, {152, 118, 12, 24, 9},
        {174, 122, 64, 40, 5}, {137, 103, 8, 8, 3}, {138, 104, 24, 24, 4}, {139, 105, 24, 24, 1},
        {135, 101, 8, 8, 5}, {144, 110, 8, 8, 2}, {136, 102, 8, 8, 4}, {151, 117, 40, 20, 6},
        {149, 115, 48, 24, 4}, {143, 109, 24, 24, 3}, {133, 99, 16, 16, 1}, {140, 106, 24, 24, 1},
        {179, 127, 40, 20, 3}, {175, 123, 12, 24, 7}, {173, 121, 12, 24, 7}, {178, 126, 12, 24, 9},
        {176, 124, 12, 24, 4}, {177, 125, 12, 24, 4}, {164, 119, 16, 16, 12}, {146, 112, 64, 40, 3},
    };

    /**
     * Holds every entry by id, already framed. pack needs each id from 0 to 184 present, or it
     * throws.
     */
    final TreeMap<Integer, byte[]> entries = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        new MakeResources().make(Path.of(args[0]), Path.of(args[1]));
    }

    void make(Path source, Path out) throws Exception {
        List<String> lines = Files.readAllLines(source.resolve("strings.txt"), StandardCharsets.UTF_8);
        // strings.txt needs at least 70 lines. A written \n, two characters, becomes a line break.
        for (int id = 0; id < 70; id++) {
            string(id, lines.get(id).replace("\\n", "\n"));
        }
        font(73, 70, new Font("DejaVu Sans", Font.PLAIN, 11));
        font(74, 71, new Font("DejaVu Sans", Font.BOLD, 9));
        for (int[] image : IMAGES) {
            data(image[0], png(image[0], image[1], image[2], image[3] == 1));
        }
        for (int[] layer : LAYERS) {
            // Layers are 176 px wide; for example, {153, 9} gives 176 x 33.
            data(layer[0], png(layer[0], 176, layer[1] + 24, false));
        }
        for (int[] actor : ACTORS) {
            int w = actor[2], h = actor[3];
            data(actor[0], png(actor[0], w, h, true));
            // The origin sits at the bottom centre of the box. A 40 x 20 actor gets box -20, -20
            // and anchor 0, -10.
            animation(actor[1], new int[][] {{0, 0, w, h}}, same(actor[4], -w / 2, -h, 0, -h / 2, w, h));
        }
        // results rows, soft keys and scroll arrows, story speakers
        animation(72, new int[][] {{0, 0, 10, 14}}, same(2, -14, -14, 0, 0, 0, 0));
        // This one has no sequences, only six parts and their frames.
        animation(76, new int[][] {{0, 0, 10, 10}, {0, 0, 10, 10}, {0, 0, 9, 5}, {0, 0, 9, 5}, {0, 0, 10, 10}, {0, 0, 10, 10}}, new int[0][]);
        animation(88, new int[][] {{0, 0, 16, 32}}, same(1, 0, 0, 0, 0, 0, 0));
        animation(89, new int[][] {{0, 0, 16, 32}}, same(1, 0, 0, 0, 0, 0, 0));
        // HUD: 0 frame at the bottom right (anchor: health bar, part 1), 1-3 counters at the top
        // left, 4-5 power above the frame
        int[] frame = {-64, -9, -50, -8, 0, 10}, counter = {1, 1, 0, 0, 14, 12}, power = {-64, -8, 0, 0, 0, 0};
        animation(95, new int[][] {{0, 0, 10, 6}, {0, 0, 32, 5}}, new int[][] {frame, counter, counter, counter, power, power});
        animation(96, new int[][] {{0, 0, 7, 7}}, same(3, -3, -3, 0, 0, 0, 0));
        animation(97, new int[][] {{0, 0, 32, 24}}, same(10, 0, -24, 0, 0, 0, 0));
        animation(107, new int[][] {{0, 0, 13, 13}}, same(1, -6, -6, 0, 0, 0, 0));
        animation(108, new int[][] {{0, 0, 13, 13}}, same(1, -6, -6, 0, 0, 0, 0));
        data(86, midi(new int[] {57, 60, 64, 62, 60, 57}));
        data(128, midi(new int[] {45, 45, 52, 45, 48, 50}));

        Files.createDirectories(out.resolve("res"));
        for (int file = 0; file < 6; file++) {
            // File 0 is data.res and the rest are data1..data5. For example, data3.res holds ids
            // 86 and 87.
            pack(out.resolve("res/data" + (file == 0 ? "" : "" + file) + ".res"), FIRST_ID[file], FIRST_ID[file + 1]);
        }
        // These two are files, not entries. The 1 and 2 only pick their colours.
        Files.write(out.resolve("WapLink1.png"), png(1, 160, 200, false));
        Files.write(out.resolve("NoWapLink1.png"), png(2, 160, 200, false));
    }

    void string(int id, String text) throws IOException {
        for (char c : text.toCharArray()) {
            if (c > 255) {
                throw new IOException("string " + id + ": '" + c + "' is not Latin-1, the fonts stop at 255");
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeUTF puts its own two-byte length first, so strings skip data()'s int length. It
        // throws if the encoding passes 65535 bytes.
        new DataOutputStream(bytes).writeUTF(text);
        entries.put(id, bytes.toByteArray());
    }

    /** Any entry but a string: an int length, then the bytes. */
    void data(int id, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(content.length);
        out.write(content);
        entries.put(id, bytes.toByteArray());
    }

    /** int length - 35, 31 bytes not read, int first id, a position per id, the entries. */
    void pack(Path file, int first, int end) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] position = new int[end - first];
        // The length int, the 31 bytes and the first id make 39 bytes, then 4 bytes follow per id.
        // Positions count from the start of the file, so in data3.res, with two ids, the first
        // entry is at 47.
        int start = 39 + 4 * position.length;
        for (int id = first; id < end; id++) {
            byte[] entry = entries.get(id);
            if (entry == null) {
                throw new IOException("no resource " + id);
            }
            position[id - first] = start + body.size();
            body.write(entry);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // This is the file size less the length int and the 31 bytes, i.e. the bytes from the
        // first id on.
        out.writeInt(start + body.size() - 35);
        out.write(new byte[31]);
        out.writeInt(first);
        for (int p : position) {
            out.writeInt(p);
        }
        body.writeTo(out);
        Files.write(file, bytes.toByteArray());
    }

    static byte[] png(int id, int width, int height, boolean bright) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // Steps of 0.618 around the hue circle give neighbouring ids far-apart colours: id 1 gives
        // 0.618 and id 2 gives 0.236.
        g.setColor(Color.getHSBColor(id * 0.618f % 1, 0.6f, bright ? 0.9f : 0.4f));
        g.fillRect(0, 0, width, height);
        g.dispose();
        return png(image);
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** Sequences all alike: box x, y, anchor x, y, sequence width, height. */
    static int[][] same(int count, int boxX, int boxY, int anchorX, int anchorY, int width, int height) {
        int[][] sequences = new int[count][];
        for (int s = 0; s < count; s++) {
            sequences[s] = new int[] {boxX, boxY, anchorX, anchorY, width, height};
        }
        return sequences;
    }

    /**
     * The table Animation reads: a header, the parts, a frame per part (the part at 0, 0, its
     * size as box and hit box) and the sequences, each six frames of frame 0, one tick a frame.
     */
    void animation(int id, int[][] parts, int[][] sequences) throws IOException {
        // The header holds 6 (where the parts start), the frame table offset, the sequence count
        // and the sequence table offset. Offsets count shorts in d, not the count that shorts()
        // puts first.
        List<Integer> d = new ArrayList<>(List.of(0, 6, 0, 0, sequences.length, 0));
        for (int[] part : parts) {
            for (int v : part) {
                d.add(v);
            }
        }
        d.set(3, d.size());
        int frameTable = d.size();
        for (int k = 0; k < parts.length; k++) {
            d.add(0);
        }
        for (int k = 0; k < parts.length; k++) {
            d.set(frameTable + k, d.size());
            int w = parts[k][2], h = parts[k][3];
            // Each frame takes 12 shorts, and the last one is the part's index.
            d.addAll(List.of(0, 0, w, h, 1, 0, 0, w - 1, h - 1, 0, 0, k));
        }
        d.set(5, d.size());
        int sequenceTable = d.size();
        for (int s = 0; s < sequences.length; s++) {
            d.add(0);
        }
        for (int s = 0; s < sequences.length; s++) {
            int[] q = sequences[s];
            d.set(sequenceTable + s, d.size());
            // Six frames follow, each of 5 shorts ending in frame 0.
            d.addAll(List.of(0, 0, q[4], q[5], 6, 0));
            for (int f = 0; f < 6; f++) {
                d.addAll(List.of(q[0], q[1], q[2], q[3], 0));
            }
        }
        data(id, shorts(d));
    }

    static byte[] shorts(List<Integer> values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeShort keeps only the low 16 bits of the count and of each value.
        out.writeShort(values.size());
        for (int v : values) {
            out.writeShort(v);
        }
        return bytes.toByteArray();
    }

    /**
     * A glyph sheet for codes 0..255, white on transparent, and BitmapFont's table (format 0):
     * each glyph is a cell of the font's full height, standing on the baseline.
     */
    void font(int imageId, int tableId, Font font) throws IOException {
        if (!font.getFamily().equals("DejaVu Sans")) {
            // A name that is not installed gives a logical font of another family, which this
            // check catches.
            throw new IOException("DejaVu Sans is not installed (Debian: fonts-dejavu-core)");
        }
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        int ascent = metrics.getAscent(), height = ascent + metrics.getDescent();
        int[][] cell = new int[256][];
        int x = 0, y = 0;
        for (int c = 0; c < 256; c++) {
            // Codes up to 32, codes 127..159 and glyphs the font lacks get no cell. The space's
            // advance goes in the table header instead.
            boolean drawn = c > 32 && (c < 127 || c >= 160) && font.canDisplay(c);
            int w = drawn ? metrics.charWidth(c) : 0;
            // Cells fill rows 256 px wide, and a glyph that would pass the edge starts a new row
            // one height down.
            if (x + w > 256) {
                x = 0;
                y += height;
            }
            cell[c] = new int[] {x, y, w};
            x += w;
        }
        BufferedImage sheet = new BufferedImage(256, y + height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        g.setColor(Color.WHITE);
        for (int c = 0; c < 256; c++) {
            if (cell[c][2] > 0) {
                // The clip keeps overhangs out of the neighbouring cells.
                g.setClip(cell[c][0], cell[c][1], cell[c][2], height);
                g.drawString(String.valueOf((char) c), cell[c][0], cell[c][1] + ascent);
            }
        }
        g.dispose();
        data(imageId, png(sheet));

        List<Integer> d = new ArrayList<>();
        int space = metrics.charWidth(' ');
        d.add(0);
        // The space's width sits from bit 12 up, so height must stay under 4096 and the space
        // under 16 to fit one short.
        d.add(height | (space << 12));
        d.add((ascent + 1) | ((metrics.getDescent() + 1) << 8));
        for (int c = 0; c < 256; c++) {
            // After the 3 header shorts come 256 offsets, each to its glyph's pair of shorts; code
            // 1 is at 261.
            d.add(3 + 256 + 2 * c);
        }
        for (int c = 0; c < 256; c++) {
            // The fields are x 8 bits, y 9, width 5, height 5, then 0x10, then ascent 4. So y must
            // stay under 512, width and height under 32, and ascent under 16.
            int v = cell[c][0] << 24 | cell[c][1] << 15 | cell[c][2] << 10 | height << 5 | 0x10 | ascent;
            // The shift is signed, but writeShort keeps the low 16 bits, so an x of 128 or more
            // survives.
            d.add(v >> 16);
            d.add(v & 0xFFFF);
        }
        data(tableId, shorts(d));
    }

    /** A short tune: one note after another on a piano. */
    static byte[] midi(int[] notes) throws Exception {
        // At 4 ticks a beat, each note sounds for 3 ticks followed by 1 tick of rest. The file is
        // written as type 0.
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        for (int i = 0; i < notes.length; i++) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 4));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 4 + 3));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MidiSystem.write(sequence, 0, bytes);
        return bytes.toByteArray();
    }
}
