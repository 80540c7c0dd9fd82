/*
 * Checks Sprite against byte banks built in memory, decoded, drawn on a MIDP Graphics and compared
 * pixel by pixel. Bank writes the little-endian layout that Sprite.load reads, and its image()
 * appends the palette and pixel part. A headless MicroEmulator device is installed once before any
 * test, because Image and Graphics need a device. draw() and at() turn each drawing into a 16x16
 * array of ARGB values to assert on. Some results are read from Sprite's static fields after a
 * draw, and raw-pixel drawing needs GameCanvas.directGraphics to be set from the same Graphics
 * first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Banks loaded from bytes, drawn on a MIDP Graphics and read back from a mutable Image. */
public class SpriteTest {

    // The header flags, pixel formats and encodings of the layout that Sprite.load reads.
    static final int FRAMES = 0x1, OFFSETS = 0x2, PIECES = 0x100, WIDE_ENTRIES = 0x400, RECTS = 0x8000,
            CELLS = 0x10000, IMAGES = 0x1000000, EMBEDDED = 0x20000000, WIDE_OFFSETS = 0x80000000;
    static final int RGB565 = 0x6505, RGB555 = 0x5515, ARGB8888 = 0x8888;
    static final int NIBBLE = 0x64F0, RLE = 0x27F1, MIXED = 0x56F2, BIT4 = 0x1600, BIT2 = 0x0400, BIT1 = 0x0200, DIRECT = 0x5602;
    static final int WHITE = 0xFFFFFFFF, RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, YELLOW = 0xFFFFFF00;
    /**
     * As ARGB 4444, indexes 0 to 3 are opaque red, green, blue and black, so each packed index
     * below predicts one expected colour.
     */
    static final int[] RED_GREEN_BLUE_BLACK = {0xFF00, 0xF0F0, 0xF00F, 0xF000};

    /**
     * Runs once, before every test, since no Image can be created until DeviceFactory holds a
     * device.
     */
    @BeforeClass
    public static void device() {
        J2SEDevice device = new J2SEDevice();
        device.init(new EmulatorContext() {
            // NoUiDisplayComponent opens no window, so images can be drawn and read back in a
            // plain JVM.
            final DisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources are looked up on the test classpath.
            public InputStream getResourceAsStream(String name) { return SpriteTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        });
        DeviceFactory.setDevice(device);
    }

    /** Writes a bank: b() bytes, s() little-endian 16-bit words, i() 32-bit words, image() the pixel part. */
    static final class Bank {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        /**
         * OutputStream.write keeps only the low byte, so b(-2) writes 0xFE and b(0x40) stays a
         * single byte.
         */
        Bank b(int... v) { for (int x : v) out.write(x); return this; }
        Bank b(byte[] v) { out.write(v, 0, v.length); return this; }
        /**
         * Low byte first: s(0x1234) writes 0x34 then 0x12, and s(-3) writes 0xFD, 0xFF.
         */
        Bank s(int... v) { for (int x : v) b(x, x >> 8); return this; }
        /**
         * Low word then high word, each low byte first, so the four bytes run from least to most
         * significant.
         */
        Bank i(int v) { return s(v, v >>> 16); }

        /** The second header, one ARGB 4444 palette per row of colours, the encoding and each frame's bytes. */
        Bank image(int encoding, int[][] palettes, int[]... frames) {
            // Writes a zero word, a zero 32-bit word, format 0x4444, then palette count and colour
            // count as single bytes. The colour count comes from the first row only, so every row
            // must have that length.
            s(0).i(0).s(0x4444).b(palettes.length, palettes[0].length);
            for (int[] palette : palettes) s(palette);
            s(encoding);
            // Each frame's bytes follow their count, so a packed encoding can be shorter than
            // width times height.
            for (int[] frame : frames) s(frame.length).b(frame);
            return this;
        }

        Sprite load(int paletteFilter, int loadFlags) {
            Sprite sprite = new Sprite();
            // Load always starts at offset 0 of the bytes written so far.
            sprite.load(out.toByteArray(), 0, paletteFilter, loadFlags);
            return sprite;
        }
    }

    interface Drawing { void on(Graphics g); }

    /** Draws on a white 16x16 Image and returns its pixels row by row. */
    static int[] draw(Drawing drawing) {
        // A new mutable Image starts white, so any pixel the drawing leaves alone reads back as
        // WHITE.
        Image image = Image.createImage(16, 16);
        drawing.on(image.getGraphics());
        int[] rgb = new int[256];
        // Scanlength 16 lays rows end to end, which is the y * 16 + x indexing at() uses.
        image.getRGB(rgb, 0, 16, 0, 0, 16, 16);
        return rgb;
    }

    static int at(int[] rgb, int x, int y) {
        return rgb[y * 16 + x];
    }

    /**
     * Frame 0 is 2x1 red, blue; frame 1 is 1x1 green. Piece frame 0 holds frame 0 at (1, 0); piece frame 1
     * nests piece frame 0 at (2, 1) and holds frame 1 at (0, 0). Animation 0 has two cells of piece frame 0:
     * one plain, one with origin (-2, 1) and its own horizontal flip.
     */
    static Sprite bank() {
        // Frame 0's pixels are indexes 0 and 2 (red, blue) and frame 1's is index 1 (green) of
        // RED_GREEN_BLUE_BLACK.
        return new Bank().s(0).i(FRAMES | PIECES | CELLS | IMAGES)
                .s(2).b(2, 1, 1, 1)
                .s(3).b(0, 1, 0, 0, 0, 2, 1, 0x10, 1, 0, 0, 0)
                .s(2).b(1).s(0).b(2).s(1)
                .s(2).b(0, 3, 0, 0, 0, 0, 3, -2, 1, 1)
                .s(1).b(2).s(0)
                .image(DIRECT, new int[][] {RED_GREEN_BLUE_BLACK}, new int[] {0, 2}, new int[] {1})
                .load(-1, 0);
    }

    @Test
    public void loadBuildsTheFramesImagesAndAnimationsOfABank() {
        final Sprite sprite = bank();
        assertEquals(2, sprite.frameCount);
        // Animation 0 has two cells, and getCellId(0) answers 2; GameCanvas takes its step modulo
        // this value.
        assertEquals(2, sprite.getCellId(0));
        int[] rgb = draw(g -> {
            // The arguments are frame, x, y and transform: frame 0 at the origin, frame 1 one row
            // down.
            sprite.drawPieceImage(g, 0, 0, 0, 0);
            sprite.drawPieceImage(g, 1, 0, 1, 0);
        });
        assertEquals(RED, at(rgb, 0, 0));
        assertEquals(BLUE, at(rgb, 1, 0));
        assertEquals(GREEN, at(rgb, 0, 1));
        assertEquals(WHITE, at(rgb, 1, 1));
    }

    @Test
    public void piecesAndNestedPiecesLandWhereTheirOffsetsAndFlipsSay() {
        final Sprite sprite = bank();
        for (int t = 0; t < 4; t++) {
            final int transform = t;
            boolean flipX = (t & 1) != 0, flipY = (t & 2) != 0;
            // With transform 0 the nested piece frame 0 adds (2, 1) and its frame (1, 0), so red
            // lands at (8 + 3, 8 + 1) = (11, 9), blue at (12, 9) and green at the draw point (8,
            // 8).
            int[] rgb = draw(g -> sprite.drawFrame(g, 1, 8, 8, transform, 0, 0));
            // Each flip mirrors about the draw point, x becoming 15 - x and y becoming 15 - y, so
            // with both flips red at (11, 9) moves to (4, 6).
            int y = flipY ? 6 : 9;
            assertEquals("transform " + t, RED, at(rgb, flipX ? 4 : 11, y));
            assertEquals("transform " + t, BLUE, at(rgb, flipX ? 3 : 12, y));
            assertEquals("transform " + t, GREEN, at(rgb, flipX ? 7 : 8, flipY ? 7 : 8));
        }
    }

    @Test
    public void aCellsOwnTransformIsXoredWithTheCallersWhileItsOriginFollowsTheCallers() {
        final Sprite sprite = bank();
        // Cell 1's origin (-2, 1) moves the draw point to (6, 9), and its own flip mirrors the
        // pair about x = 6: red at 6 - 1 - 1 = 4, blue at 3.
        int[] rgb = draw(g -> sprite.drawCell(g, 0, 1, 8, 8, 0, 0, 0));
        assertEquals(BLUE, at(rgb, 3, 9));
        assertEquals(RED, at(rgb, 4, 9));
        // The caller's flip cancels the cell's flip and negates the origin's x, so the draw point
        // is (10, 9), red lands at 11 and blue at 12.
        rgb = draw(g -> sprite.drawCell(g, 0, 1, 8, 8, 1, 0, 0));
        assertEquals(RED, at(rgb, 11, 9));
        assertEquals(BLUE, at(rgb, 12, 9));
    }

    @Test
    public void widePieceEntriesTakeSixteenBitSignedOffsets() {
        final Sprite sprite = new Bank().s(0).i(FRAMES | PIECES | WIDE_ENTRIES | IMAGES)
                .s(1).b(1, 1)
                .s(1).b(0).s(-3, 2).b(0)
                .s(1).b(1).s(0)
                .image(DIRECT, new int[][] {RED_GREEN_BLUE_BLACK}, new int[] {2})
                .load(-1, 0);
        // The single piece sits at 16-bit offsets (-3, 2), so frame 0's blue pixel lands at (8 -
        // 3, 8 + 2) = (5, 10).
        assertEquals(BLUE, at(draw(g -> sprite.drawFrame(g, 0, 8, 8, 0, 0, 0)), 5, 10));
    }

    /** A frame of 8x1 pixels in one of the four colours, in the given encoding. */
    static int[] decode(int encoding, int... packed) {
        // Frame 0 is 8x1, and images[0][0] is its image in palette 0.
        Sprite sprite = new Bank().s(0).i(FRAMES | IMAGES).s(1).b(8, 1)
                .image(encoding, new int[][] {RED_GREEN_BLUE_BLACK}, packed).load(-1, 0);
        int[] rgb = new int[8];
        sprite.images[0][0].getRGB(rgb, 0, 8, 0, 0, 8, 1);
        return rgb;
    }

    @Test
    public void eachEncodingDecodesToItsPixels() {
        int k = 0xFF000000;
        // In indexes this row is 1, 2, 3, 3, 3, 0, 0, 0, with k being opaque black.
        int[] expected = {GREEN, BLUE, k, k, k, RED, RED, RED};
        assertArrayEquals("nibble runs", expected, decode(NIBBLE, 1, 2, 11, 8));
        assertArrayEquals("RLE", expected, decode(RLE, 1, 2, 0x83, 3, 0x83, 0));
        assertArrayEquals("mixed", expected, decode(MIXED, 0x82, 1, 2, 3, 3, 3, 0));
        // 4-bit packs two pixels a byte, high nibble first: 0x12 gives 1 and 2, and 0x33 gives 3
        // and 3.
        assertArrayEquals("4-bit", expected, decode(BIT4, 0x12, 0x33, 0x30, 0x00));
        // 2-bit packs four pixels a byte from the top bits: 0x6F is 01 10 11 11, giving 1, 2, 3,
        // 3, and 0xC0 gives 3, 0, 0, 0.
        assertArrayEquals("2-bit", expected, decode(BIT2, 0x6F, 0xC0));
        // Direct spends one byte per pixel, each byte being the index.
        assertArrayEquals("direct", expected, decode(DIRECT, 1, 2, 3, 3, 3, 0, 0, 0));
        // 1-bit reads from the top bit: 0xB1 is 10110001, where a set bit picks index 1 (green)
        // and a clear bit index 0 (red).
        assertArrayEquals("1-bit", new int[] {GREEN, RED, GREEN, GREEN, RED, RED, RED, GREEN}, decode(BIT1, 0xB1));
    }

    /** The palette of a bank with one 1x1 frame, in the given pixel format. */
    static int[] palette(int format, int... colours) {
        // The bank has one 1x1 frame and one palette. ARGB 8888 entries are written as 32-bit
        // words, the other formats as 16-bit words.
        Bank bank = new Bank().s(0).i(FRAMES).s(1).b(1, 1).s(0).i(0).s(format).b(1, colours.length);
        for (int colour : colours) {
            if (format == ARGB8888) bank.i(colour); else bank.s(colour);
        }
        // The frame is one direct pixel of index 0, and only the colours are returned.
        return bank.s(DIRECT).s(1).b(0).load(-1, 0).palettes[0];
    }

    @Test
    public void eachPixelFormatFollowsItsColourRule() {
        assertArrayEquals(new int[] {0xFF88AA33}, palette(0x4444, 0xF8A3));
        // RGB 565: 0x07E0 sets all six green bits and comes back opaque with green 0xFC, while
        // 0xF81F, full red and blue, comes back with alpha 0.
        assertArrayEquals(new int[] {0xFF00FC00, 0x00F800F8}, palette(RGB565, 0x07E0, 0xF81F));
        // RGB 555: the top bit gives alpha, so 0xFC00 is opaque red 0xF8 and 0x7C00 is that red
        // with alpha 0.
        assertArrayEquals(new int[] {0xFFF80000, 0x00F80000}, palette(RGB555, 0xFC00, 0x7C00));
        assertArrayEquals(new int[] {0x12345678}, palette(ARGB8888, 0x12345678));
    }

    /** A 1x1 frame of colour 0 in a red and a green palette, after the given leading bytes. */
    static Sprite twoPalettes(int paletteFilter, int loadFlags, int... lead) {
        // The lead bytes come before the header, and load still reads from offset 0, so they shift
        // everything after them.
        return new Bank().b(lead).s(0).i(FRAMES | IMAGES).s(1).b(1, 1)
                .image(DIRECT, new int[][] {{0xFF00}, {0xF0F0}}, new int[] {0})
                .load(paletteFilter, loadFlags);
    }

    @Test
    public void thePaletteFilterAndLoadFlagsChooseWhatIsBuiltAndKept() {
        // Filter 1 builds images for palette 1 only, leaving palette 0's slots null and keeping no
        // packed pixels.
        Sprite sprite = twoPalettes(1, 0);
        assertNull(sprite.palettes[0]);
        assertNull(sprite.images[0]);
        assertNotNull(sprite.images[1][0]);
        assertNull(sprite.packedPixels);

        // Load flag 0x4 keeps the packed pixels and palette 0's colours, although the filter still
        // skips palette 0's images.
        sprite = twoPalettes(1, 0x4);
        assertArrayEquals(new int[] {0xFF00}, sprite.palettes[0]);
        assertNull(sprite.images[0]);
        assertNotNull(sprite.packedPixels);

        // Load flag 0x8 builds no images at all but keeps the palettes.
        sprite = twoPalettes(-1, 0x8);
        assertArrayEquals(new int[] {0xF0F0}, sprite.palettes[1]);
        assertNull(sprite.images);

        // With flag 0x2 a leading byte is read: 1 leaves images null, 0 lets them be built.
        assertNull(twoPalettes(-1, 0x2, 1).images);
        assertNotNull(twoPalettes(-1, 0x2, 0).images[1][0]);
    }

    @Test
    public void aRawBankDrawsItsPackedPixelsThroughDirectGraphicsMirrored() {
        // RLE with literal indexes 0, 1, 2: red, a colour with alpha 0, then blue. Flag 0x8 leaves
        // only the packed pixels to draw from.
        final Sprite sprite = new Bank().s(0).i(FRAMES | IMAGES).s(1).b(3, 1)
                .image(RLE, new int[][] {{0xFF00, 0x0F0F, 0xF00F}}, new int[] {0, 1, 2})
                .load(-1, 0x8);
        int[] rgb = draw(g -> {
            // Raw frames are drawn through GameCanvas.directGraphics, so it must be set from this
            // Graphics first.
            GameCanvas.directGraphics = DirectUtils.getDirectGraphics(g);
            // Transform 1 mirrors the row to blue, clear, red, and the clear pixel lets white show
            // at (5, 4).
            sprite.drawPieceImage(g, 0, 4, 4, 1);
            // Transform 2 flips vertically, which leaves a one-row frame unchanged, so red stays
            // leftmost.
            sprite.drawPieceImage(g, 0, 4, 5, 2);
        });
        assertEquals(BLUE, at(rgb, 4, 4));
        assertEquals(WHITE, at(rgb, 5, 4));
        assertEquals(RED, at(rgb, 6, 4));
        assertEquals(RED, at(rgb, 4, 5));
    }

    /**
     * A PNG chunk is a 4-byte big-endian data length, the type, the data, then a CRC-32 over type
     * and data.
     */
    static byte[] chunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    /** A 48x24 PNG of four colours: 0 and 1 on alternate rows of its left half, 2 and 3 on its right half. */
    static byte[] png() throws IOException {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(rows);
        for (int y = 0; y < 24; y++) {
            // Each scanline opens with filter byte 0 (none), then one palette index per pixel.
            deflater.write(0);
            for (int x = 0; x < 48; x++) deflater.write((x < 24 ? 0 : 2) + (y & 1));
        }
        deflater.close();
        // IHDR declares 48 by 24, bit depth 8 and colour type 3 (indexed). The PLTE and tRNS
        // chunks hold zeros, so the colours drawn come from the palettes appended after the PNG.
        return new Bank().b(0x89, 'P', 'N', 'G', 13, 10, 26, 10)
                .b(chunk("IHDR", new byte[] {0, 0, 0, 48, 0, 0, 0, 24, 8, 3, 0, 0, 0}))
                .b(chunk("PLTE", new byte[12])).b(chunk("tRNS", new byte[4]))
                .b(chunk("IDAT", rows.toByteArray())).b(chunk("IEND", new byte[0])).out.toByteArray();
    }

    /** Appends the embedded image and its two palettes, the second with colour 3 transparent. */
    static Sprite embedded(Bank bank, int loadFlags) throws IOException {
        byte[] png = png();
        // The PNG goes in behind its 16-bit byte length.
        bank.s(png.length).b(png).b(2, 4);
        byte[] rgb = {-1, 0, 0, 0, -1, 0, 0, 0, -1, -1, -1, 0};
        for (int p = 0; p < 2; p++) {
            // Each palette is the data and CRC of the PNG's PLTE and tRNS chunks.
            byte[] plte = chunk("PLTE", rgb), trns = chunk("tRNS", new byte[] {-1, -1, -1, (byte) (p - 1)});
            // Skipping 8 bytes drops the chunk's length and type, leaving its data and CRC.
            bank.b(Arrays.copyOfRange(plte, 8, plte.length)).b(Arrays.copyOfRange(trns, 8, trns.length));
        }
        return bank.load(-1, loadFlags);
    }

    @Test
    public void embeddedImagesAreCutByFrameOffsetsOrTheGridPerPalette() throws IOException {
        final Sprite sprite = embedded(new Bank().s(0).i(FRAMES | OFFSETS | WIDE_OFFSETS | EMBEDDED)
                .s(1).b(23).s(1).b(2, 1), 0);
        int[] rgb = draw(g -> {
            sprite.drawPieceImage(g, 0, 0, 0, 0);
            // The index holds for later draws. The second row shows white where the first showed
            // yellow, because palette 1 makes that colour transparent.
            sprite.setPaletteIndex(1);
            sprite.drawPieceImage(g, 0, 0, 1, 0);
        });
        assertEquals(GREEN, at(rgb, 0, 0));
        assertEquals(YELLOW, at(rgb, 1, 0));
        assertEquals(GREEN, at(rgb, 0, 1));
        assertEquals(WHITE, at(rgb, 1, 1));

        // Flag 0x10 with no offsets cuts the two 24x24 frames across the image, so frame 1 is the
        // right half: blue on even rows, yellow on odd rows such as 15.
        final Sprite grid = embedded(new Bank().s(0).i(FRAMES | EMBEDDED).s(2).b(24, 24, 24, 24), 0x10);
        rgb = draw(g -> grid.drawPieceImage(g, 1, 0, 0, 0));
        assertEquals(BLUE, at(rgb, 0, 0));
        assertEquals(YELLOW, at(rgb, 15, 15));
    }

    @Test
    public void dataThatRunsShortKeepsWhatWasRead() {
        // PIECES is declared but the piece data stops after two bytes. Load still returns, keeping
        // the frame sizes it read and no palettes.
        Sprite sprite = new Bank().s(0).i(FRAMES | PIECES).s(1).b(5, 6).s(2).b(0, 1).load(-1, 0);
        assertEquals(5, sprite.frameWidth[0]);
        assertEquals(6, sprite.frameHeight[0]);
        assertNull(sprite.palettes);
    }

    @Test
    public void cellQueriesAnswerFromTheirEntriesAndRects() {
        // Piece frame 0 has one rect, piece frame 1 two: (0, 0, 0, 0), then (1, 1, 2, 2).
        Sprite sprite = new Bank().s(0).i(FRAMES | PIECES | RECTS | CELLS).s(1).b(1, 1)
                .s(0).s(3).b(-2, -3, 4, 5, 0, 0, 0, 0, 1, 1, 2, 2)
                .s(2).b(0).s(0).b(1, 0).s(0).b(2)
                .s(2).b(1, 7, 10, 20, 0, 5, 3, 0, 0, 0x40)
                .s(1).b(2).s(0)
                .load(-1, 0);
        assertEquals(2, sprite.getCellId(0));
        assertEquals(7, sprite.getCellWidth(0, 0));
        assertEquals(1, sprite.getCellPieceIndex(0, 0));
        // The second entry begins with 5 and ends with 0x40, and its index reads back as 261,
        // which is 5 + 256.
        assertEquals(261, sprite.getCellPieceIndex(0, 1));
        short[] bounds = new short[4];
        // Cell 0 sits at (10, 20) on piece frame 1, whose rect 1 (1, 1, 2, 2) gives left 11, top
        // 21, right 13 and bottom 23.
        assertTrue(sprite.getCellBounds(bounds, 0, 0, false, 1));
        assertArrayEquals(new short[] {11, 21, 13, 23}, bounds);
        // Flipping negates x and swaps left with right: 11 and 13 become -13 and -11.
        assertTrue(sprite.getCellBounds(bounds, 0, 0, true, 1));
        assertArrayEquals(new short[] {-13, 21, -11, 23}, bounds);
        // Rect 0 is empty and rect 2 does not exist, and both answer false.
        assertFalse(sprite.getCellBounds(bounds, 0, 0, false, 0));
        assertFalse(sprite.getCellBounds(bounds, 0, 0, false, 2));
    }

    /** Glyph frames 0 to 19, frame f being (f % 3 + 1) wide and 4 high, in a red and a green palette. */
    static Sprite font() {
        // Every glyph byte is zero, so each glyph is solid colour 0: red in palette 0, green in
        // palette 1.
        Bank bank = new Bank().s(0).i(FRAMES | IMAGES).s(20);
        int[][] glyphs = new int[20][];
        for (int f = 0; f < 20; f++) {
            bank.b(f % 3 + 1, 4);
            glyphs[f] = new int[(f % 3 + 1) * 4];
        }
        return bank.image(DIRECT, new int[][] {{0xFF00}, {0xF0F0}}, glyphs).load(-1, 0);
    }

    @Test
    public void textIsMeasuredAndAnchoredAndAColourCodeHoldsForTheRestOfTheStringOnly() {
        final Sprite sprite = font();
        sprite.charSpacing = 1;
        sprite.lineSpacing = 2;
        // 15 with '1' picks palette 1 and 14 breaks the line. Line one is glyph 1 (2 wide),
        // spacing 1, glyph 2 (3 wide) and a trailing spacing, 7 in all; the height is 4 + 2 + 4 =
        // 10.
        final short[] text = {1, 15, '1', 2, 14, 1};
        // 7 wide and 10 high: glyph 1 red then glyph 2 green, and a line below glyph 1 still green.
        int[] rgb = draw(g -> {
            // RIGHT | BOTTOM places the 7x10 box at (10 - 7, 10 - 10) = (3, 0): red at 3 to 4, a
            // gap at 5, then green from 6.
            sprite.drawText(g, text, 10, 10, 0x08 | 0x20);
            // A fresh string starts in palette 0 again, so this glyph is red.
            sprite.drawText(g, new short[] {1}, 0, 0, 0);
        });
        assertEquals(7, Sprite.maxWidth);
        assertEquals(10, Sprite.totalHeight);
        assertEquals(RED, at(rgb, 3, 0));
        assertEquals(WHITE, at(rgb, 5, 0));
        assertEquals(GREEN, at(rgb, 6, 0));
        assertEquals(GREEN, at(rgb, 3, 9));
        assertEquals(RED, at(rgb, 0, 0));
        // HCENTER | VCENTER subtracts half of each size, so (10 - 3, 10 - 5) = (7, 5), with white
        // just left of it.
        rgb = draw(g -> sprite.drawText(g, text, 10, 10, 0x01 | 0x02));
        assertEquals(RED, at(rgb, 7, 5));
        assertEquals(WHITE, at(rgb, 6, 5));
    }

    @Test
    public void wrappedTextBreaksAtTheLastBreakCharacterWithinTheWidth() {
        final Sprite sprite = font();
        // charSpacing is 0 on this fresh font. Two glyph 1s take 4 pixels, and 4 + break + 4
        // passes width 5, so the second pair starts at y 4, the break glyph is not drawn, and
        // wrappedHeight is 4 + 4.
        int[] rgb = draw(g -> sprite.drawWrappedText(g, new short[] {1, 1, 16, 1, 1}, 0, 0, 5, 0));
        assertEquals(8, Sprite.wrappedHeight);
        assertEquals(RED, at(rgb, 3, 0));
        assertEquals(WHITE, at(rgb, 4, 0));
        assertEquals(RED, at(rgb, 3, 4));
        assertEquals(WHITE, at(rgb, 4, 4));
        // A word wider than the width, with no break before it, stays whole on its own line.
        rgb = draw(g -> sprite.drawWrappedText(g, new short[] {1, 1, 1, 16, 1}, 0, 0, 3, 0));
        assertEquals(8, Sprite.wrappedHeight);
        assertEquals(RED, at(rgb, 5, 0));
        assertEquals(RED, at(rgb, 1, 4));
        assertEquals(WHITE, at(rgb, 2, 4));
    }

    @Test
    public void aPaletteIndexPastTheCountFallsBackToZeroAndReleasedAndResetPartsAreGone() {
        final Sprite sprite = twoPalettes(-1, 0);
        int[] rgb = draw(g -> {
            sprite.setPaletteIndex(1);
            sprite.drawPieceImage(g, 0, 0, 0, 0);
            // Index 2 is past the two palettes, so drawing falls back to palette 0 and shows red.
            sprite.setPaletteIndex(2);
            sprite.drawPieceImage(g, 0, 1, 0, 0);
            sprite.releaseImage(0);
            // After releaseImage(0) frame 0 draws nothing, and the background stays white.
            sprite.drawPieceImage(g, 0, 2, 0, 0);
        });
        assertEquals(GREEN, at(rgb, 0, 0));
        assertEquals(RED, at(rgb, 1, 0));
        assertEquals(WHITE, at(rgb, 2, 0));
        // reset drops the images, palettes and frame sizes together.
        sprite.reset();
        assertNull(sprite.images);
        assertNull(sprite.palettes);
        assertNull(sprite.frameWidth);
    }
}
