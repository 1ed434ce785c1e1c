import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

/**
 * Writes the resource pack /0 from blank placeholders: each image one flat colour (transparent
 * where it lies over the board) at the size the game draws it, each sound a silent MIDI file.
 * The blocks follow the order and the length prefixes of their readers (App.startApp, App.run,
 * the SolitaireScreen constructor, SafeDialScreen.load, App.loadMusic).
 * Run: java tools/ResourcePack.java src/main/resources/0
 */
public class ResourcePack {

    static final int CLEAR = 0x00000000;
    static DataOutputStream out;

    public static void main(String[] args) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);

        // App.startApp: the first loading picture (signed short length).
        shortBlock(png(128, 160, 0xFFFFFFFF));
        // App.run: 9 menu icons.
        for (int i = 0; i < 9; i++) image(12, 12, 0xFF3060C0);

        // SolitaireScreen(stream): card frames 6 down to 0 (6 is the back; 5-3 red, 2-0 black:
        // bottom row, body, top row).
        shortBlock(png(16, 22, 0xFF2040A0));
        int[] rows = {1, 20, 1};
        for (int i = 5; i >= 0; i--) shortBlock(png(16, rows[i % 3], 0xFFFFFFFF));
        // Card sheet: suit glyphs and two rank strips, two 6 px rows.
        shortBlock(png(133, 12, 0xFF202020));
        for (int i = 0; i < 3; i++) image(6, 6, 0xFFFFE000); // pile cursors
        image(45, 11, 0xFF303030);  // score bar
        image(77, 18, 0xFFFFFFFF);  // digit sheet: 11 glyphs, rows of 6 px
        image(262, 6, 0xFFFFFFFF);  // menu labels
        image(124, 31, 0xFF404040); // menu panel
        image(85, 12, 0xFF202020);  // label backdrop
        image(8, 12, 0xFF80A080);   // empty stock
        image(10, 10, 0xFF80A080);  // refill
        // The win banner as raw ARGB ints, unsigned short byte count first.
        out.writeShort(73 * 26 * 4);
        for (int i = 0; i < 73 * 26; i++) out.writeInt(0xFFC0A000);
        shortBlock(png(128, 160, 0xFF006000)); // board backgrounds
        shortBlock(png(128, 160, 0xFF004818));

        // SafeDialScreen.load: back button, pictures 3 down to 0, panel top and bottom.
        image(24, 11, 0xFF404040);
        for (int i = 3; i >= 0; i--) {
            byte[] p = png(128, 160, i == 2 ? 0xFFE0E0FF : 0xFFFFE0E0);
            out.writeShort(p.length);
            out.write(p);
        }
        image(128, 46, 0xFF303030);
        image(128, 12, 0xFF303030);
        shortBlock(png(37, 138, 0xFFB09060)); // wheel entries, six 23 px rows
        image(37, 69, 0xFF505050);            // wheel ends
        image(35, 64, 0xFFFFFFFF);            // wheel labels, 8 px rows
        image(10, 10, 0xFFFFE000);            // press marks
        image(10, 10, 0xFFFFE000);
        image(128, 160, 0xFF000000);          // picture backdrop
        image(9, 145, 0xFF202020);            // left and right frames
        image(9, 145, 0xFF202020);
        for (int i = 0; i < 6; i++) shortBlock(png(110, 145, 0xFF808080 + i * 0x101010));

        // App.loadMusic: 10 silent MIDI tracks.
        for (int i = 0; i < 10; i++) shortBlock(midi());

        out.flush();
        try (FileOutputStream f = new FileOutputStream(args[0])) {
            bytes.writeTo(f);
        }
    }

    /** A block read by SolitaireScreen.loadImage: unsigned short length, then a PNG. */
    static void image(int w, int h, int argb) throws Exception {
        shortBlock(png(w, h, argb));
    }

    static void shortBlock(byte[] data) throws Exception {
        if (data.length > Short.MAX_VALUE) throw new IllegalStateException("block over 32 KiB");
        out.writeShort(data.length);
        out.write(data);
    }

    /** A one-colour palette PNG, so that the game's palette darkening has a palette to scale. */
    static byte[] png(int w, int h, int argb) throws Exception {
        byte[] r = {(byte) (argb >> 16)}, g = {(byte) (argb >> 8)}, b = {(byte) argb}, a = {(byte) (argb >>> 24)};
        IndexColorModel palette = new IndexColorModel(1, 1, r, g, b, a);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, palette);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** A format 0 MIDI file whose one track holds a tempo and, 16 beats (8 s) later, its end. */
    static byte[] midi() throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream midi = new DataOutputStream(data);
        byte[] track = {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, (byte) 0x8C, 0, (byte) 0xFF, 0x2F, 0};
        midi.writeBytes("MThd");
        midi.writeInt(6);
        midi.writeShort(0);
        midi.writeShort(1);
        midi.writeShort(96);
        midi.writeBytes("MTrk");
        midi.writeInt(track.length);
        midi.write(track);
        return data.toByteArray();
    }
}
