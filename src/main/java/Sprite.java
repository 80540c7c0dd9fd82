/*
 * Loads a packed sprite bank from a byte array and draws its frames, composite frames and
 * bitmap-font text onto a MIDP Graphics. load reads a header whose flag bits decide which tables
 * follow. Depending on those bits it either decodes one embedded PNG per palette, or reads
 * palettes and per-frame packed pixels and turns them into RGB Images through buildImages and
 * decodePixels32. Drawing runs drawCell → drawFrame → drawPiece → drawPieceImage, recursing for
 * nested pieces and XOR-combining flip bits along the way. The static pixel buffers are shared by
 * every instance, so a decoded frame is only valid until the next decode. Text layout hands line
 * ranges to drawText through static fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    /**
     * Shared ARGB scratch for decodePixels32, allocated as 96*96 ints on demand. clearDecodeCache
     * on any sprite drops it for all of them.
     */
    public static int[] pixelBuffer;
    /**
     * Shared 16-bit scratch that decodePixels16 fills and returns; a frame is decoded into it from
     * index 0 each time.
     */
    public static short[] drawBuffer = new short[7168];
    /**
     * When true, palettes keep their 16-bit source values and load builds no Images, so frames can
     * only be drawn through decodePixels16.
     */
    public boolean rawPixels;
    public int frameCount;
    /**
     * Source x per frame within an embedded sheet. frameY holds two little-endian bytes per frame
     * when FLAG_WIDE_FRAME_OFFSETS is set, otherwise one byte per frame.
     */
    public byte[] frameX;
    public byte[] frameY;
    public byte[] frameWidth;
    public byte[] frameHeight;
    /**
     * pieceCount and pieceFirstEntry are indexed by composite frame: how many piece entries it
     * has, and the index of its first entry in pieceData.
     */
    public byte[] pieceCount;
    public short[] pieceFirstEntry;
    /**
     * Running sums of per-frame rectangle counts, one longer than the frame table; counts 2 and 3
     * give {0, 2, 5}, so frame 1 owns rectangles 2 to 4.
     */
    public short[] rectOffsets;

    /**
     * Four bytes per rectangle: signed x, signed y, unsigned width, unsigned height.
     */
    public byte[] rectData;
    /**
     * Piece entries are 4 bytes (source low byte, signed dx, signed dy, flags). With wideEntries
     * they are 6 bytes, with 16-bit little-endian dx and dy before the flags byte.
     */
    public byte[] pieceData;
    /**
     * cellIds and frameFirstCell are indexed by frame; frameFirstCell gives the index of the
     * frame's first 5-byte entry in cellData.
     */
    public byte[] cellIds;
    public short[] frameFirstCell;
    /**
     * Five bytes per cell: source frame low byte, byte 1 returned by getCellWidth, signed origin
     * x, signed origin y, and a flags byte. The low nibble of the flags is a transform and its top
     * two bits extend the frame index.
     */
    public byte[] cellData;
    public int[][] palettes;
    public int paletteCount;
    /**
     * Palette read by both decoders and by drawPieceImage. buildImages and drawText change it
     * temporarily and restore it afterwards.
     */
    private int paletteIndex;
    public boolean hasTransparency;
    public short encoding;
    /**
     * codeMask and codeShift split an ENCODING_NIBBLE byte into a palette index in the low bits
     * and a run length in the high bits.
     */
    public int codeMask;
    public int codeShift;
    public byte[] packedPixels;
    /**
     * Start of each frame's bytes within packedPixels, filled in load.
     */
    public int[] dataOffsets;
    /**
     * Indexed [palette][frame] for built images, or [0][palette] with one whole sheet per palette
     * for embedded PNG data.
     */
    public Image[][] images;
    public int flags;
    public boolean wideEntries;
    public int cellsPerRow;
    public int lineSpacing = 0;
    public int charSpacing = 0;
    /**
     * Outputs of measureText and layoutText, kept in statics shared by every instance.
     */
    public static int maxWidth;
    public static int totalHeight;
    public static int wrappedHeight;
    /**
     * When not -1, measureText and drawText only walk text from rangeStart up to but not including
     * rangeEnd. layoutText sets them per line and resets them to -1.
     */
    public static int rangeStart = -1;
    public static int rangeEnd = -1;

    public Sprite() {
        cellsPerRow = 0;
    }

    /**
     * All multibyte values are little-endian. paletteFilter < 0 keeps every palette; otherwise
     * only that index gets an image. loadFlags bits: 0x2 means a leading raw-mode byte, 0x8 forces
     * raw mode, 0x4 keeps decode data and other palettes' 16-bit values, 0x10 marks a 24x24 grid
     * sheet. Any exception is swallowed, leaving fields filled only as far as parsing got.
     */
    public final void load(byte[] data, int offset, int paletteFilter, int loadFlags) {
        try {
            GameCanvas.gc();
            rawPixels = false;
            boolean hasRawPixelFlag = (loadFlags & 0x2) != 0;
            if (hasRawPixelFlag) {
                rawPixels = (data[offset++] & 0xFF) == 1;
            }
            if ((loadFlags & 0x8) != 0) {
                rawPixels = true;
            }
            // Two header bytes are skipped before the first 32-bit flags word.
            offset++;
            offset++;
            flags = (data[offset++] & 0xFF)     + ((data[offset++] & 0xFF) << 8)
                  + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
            if ((loadFlags & 0x10) != 0) {
                flags |= FLAG_LEGACY_CELLS;
            }
            wideEntries = (flags & FLAG_WIDE_ENTRIES) != 0;
            // The frame table holds per frame an optional sheet x and y, then width and height
            // bytes. A zero count ends loading here.
            if ((flags & FLAG_FRAMES) != 0) {
                frameCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
                if (frameCount <= 0) {
                    GameCanvas.gc();
                    return;
                }
                if (frameCount > 0) {
                    if ((flags & FLAG_FRAME_OFFSETS) != 0) {
                        frameX = new byte[frameCount];
                        if ((flags & FLAG_WIDE_FRAME_OFFSETS) != 0) {
                            // Wide offsets take two bytes per frame, combined later in
                            // drawPieceImage into a 16-bit source y.
                            frameY = new byte[frameCount << 1];
                        } else {
                            frameY = new byte[frameCount];
                        }
                    }
                    frameWidth  = new byte[frameCount];
                    frameHeight = new byte[frameCount];
                    for (int frame = 0; frame < frameCount; frame++) {
                        if ((flags & FLAG_FRAME_OFFSETS) != 0) {
                            frameX[frame] = data[offset++];
                            if ((flags & FLAG_WIDE_FRAME_OFFSETS) != 0) {
                                frameY[frame << 1]       = data[offset++];
                                frameY[(frame << 1) + 1] = data[offset++];
                            } else {
                                frameY[frame] = data[offset++];
                            }
                        }
                        frameWidth[frame]  = data[offset++];
                        frameHeight[frame] = data[offset++];
                    }
                }
            }
            if ((flags & FLAG_PIECES) != 0) {
                int pieceEntryCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
                if (pieceEntryCount > 0) {
                    if (wideEntries) {
                        // Entries are copied as a block; for example 10 entries take 60 bytes when
                        // wide and 40 when narrow.
                        pieceData = new byte[pieceEntryCount * 6];
                    } else {
                        pieceData = new byte[pieceEntryCount << 2];
                    }
                    System.arraycopy(data, offset, pieceData, 0, pieceData.length);
                    offset += pieceData.length;
                }
                if ((flags & FLAG_PIECE_RECTS) != 0) {
                    short rectCount = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    rectData = new byte[rectCount << 2];
                    for (int r = 0; r < (rectCount << 2); r++) {
                        rectData[r] = data[offset++];
                    }
                }
                // Per composite frame: a piece count byte, a 16-bit first entry index and, when
                // rectangles exist, a count byte added to the running total in rectOffsets.
                int frameRefCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
                if (frameRefCount > 0) {
                    pieceCount         = new byte[frameRefCount];
                    pieceFirstEntry    = new short[frameRefCount];
                    short rectTotal = 0;
                    if ((flags & FLAG_PIECE_RECTS) != 0) {
                        rectOffsets   = new short[frameRefCount + 1];
                        rectOffsets[0] = 0;
                    }
                    for (int fr = 0; fr < frameRefCount; fr++) {
                        pieceCount[fr]      = data[offset++];
                        pieceFirstEntry[fr] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        if ((flags & FLAG_PIECE_RECTS) != 0) {
                            rectTotal = (short)(rectTotal + data[offset++]);
                            rectOffsets[fr + 1] = rectTotal;
                        }
                    }
                }
            }
            if ((flags & FLAG_CELLS) != 0) {
                // The cell section is a block of 5-byte entries, then per frame an id byte and a
                // 16-bit first-cell index.
                int cellEntryCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
                if (cellEntryCount > 0) {
                    cellData = new byte[cellEntryCount * 5];
                    System.arraycopy(data, offset, cellData, 0, cellData.length);
                    offset += cellData.length;
                }
                int cellRefCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
                if (cellRefCount > 0) {
                    cellIds        = new byte[cellRefCount];
                    frameFirstCell = new short[cellRefCount];
                    for (int cr = 0; cr < cellRefCount; cr++) {
                        cellIds[cr]        = data[offset++];
                        frameFirstCell[cr] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    }
                }
            }
            if ((flags & FLAG_EMBEDDED_IMAGES) != 0) {
                // Embedded layout: one PNG body, a palette count, a color count (0 meaning 256),
                // then per palette a block of count*3+4 bytes and one of count+4 bytes.
                int pngLength = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
                byte[] pngData = new byte[pngLength];
                System.arraycopy(data, offset, pngData, 0, pngLength);
                offset += pngLength;
                paletteCount = data[offset++] & 0xFF;
                images = new Image[1][paletteCount];
                int paletteColorCount = data[offset++] & 0xFF;
                if (paletteColorCount == 0) paletteColorCount = 256;
                for (int pi = 0; pi < paletteCount; pi++) {
                    GameCanvas.gc();
                    byte[] plteChunk = new byte[paletteColorCount * 3 + 4];
                    System.arraycopy(data, offset, plteChunk, 0, paletteColorCount * 3 + 4);
                    offset += paletteColorCount * 3 + 4;
                    byte[] trnsChunk = new byte[paletteColorCount + 4];
                    System.arraycopy(data, offset, trnsChunk, 0, paletteColorCount + 4);
                    offset += paletteColorCount + 4;
                    // Each palette's PLTE and tRNS bytes overwrite fixed positions in the shared
                    // PNG data before it is decoded. That is why the buffer is reused and patched
                    // rather than rebuilt.
                    System.arraycopy(plteChunk, 0, pngData, 41, plteChunk.length);
                    System.arraycopy(trnsChunk, 0, pngData, 41 + plteChunk.length + 8, trnsChunk.length);
                    // Only missing images that pass the palette filter are decoded. With loadFlags
                    // 0x10 the sheet width sets cellsPerRow; a 192-pixel-wide sheet gives 8.
                    if (images[0][pi] == null && (paletteFilter < 0 || paletteFilter == pi)) {
                        images[0][pi] = Image.createImage(pngData, 0, pngData.length);
                        if ((loadFlags & 0x10) != 0) {
                            cellsPerRow = images[0][pi].getWidth() / 24;
                        }
                    }
                }
                // The embedded path ends here, so this layout has no palettes, encoding or packed
                // pixels.
                clearDecodeCache();
                GameCanvas.gc();
                return;
            }
            // Two more bytes are skipped and a second flags word is ORed into flags, so
            // FLAG_IMAGES can come from either word.
            offset++;
            offset++;
            flags |= (data[offset++] & 0xFF)     + ((data[offset++] & 0xFF) << 8)
                     + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
            short pixelFormat = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            paletteCount = data[offset++] & 0xFF;
            int indexedColorCount = data[offset++] & 0xFF;
            // A stored color count of 0 means 256 entries.
            if (indexedColorCount == 0) indexedColorCount = 256;
            palettes = new int[paletteCount][];
            for (int pi = 0; pi < paletteCount; pi++) {
                palettes[pi] = new int[indexedColorCount];
                // Each 4-bit channel is doubled into 8 bits: 0xF84C becomes 0xFF8844CC. A top
                // nibble other than F marks the sprite as having transparency.
                if (pixelFormat == PIXEL_FORMAT_RGB444) {
                    for (int c = 0; c < indexedColorCount; c++) {
                        int rv = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
                        if ((rv & 0xf000) != 0xf000) {
                            hasTransparency = true;
                        }
                        // Raw mode keeps the 16-bit value so it can be passed unchanged to the
                        // DirectGraphics 4444 draw.
                        if (rawPixels) {
                            palettes[pi][c] = rv & 0xFFFF;
                        } else if (paletteFilter < 0) {
                            palettes[pi][c] = ((rv & 0xf000) << 16) | ((rv & 0xf000) << 12)
                                            | ((rv & 0xf00) << 12) | ((rv & 0xf00) << 8)
                                            | ((rv & 0xf0) << 8) | ((rv & 0xf0) << 4)
                                            | ((rv & 0xf) << 4) | (rv & 0xf);
                        } else if (pi == paletteFilter) {
                            palettes[pi][c] = ((rv & 0xf000) << 16) | ((rv & 0xf000) << 12)
                                            | ((rv & 0xf00) << 12) | ((rv & 0xf00) << 8)
                                            | ((rv & 0xf0) << 8) | ((rv & 0xf0) << 4)
                                            | ((rv & 0xf) << 4) | (rv & 0xf);
                        } else if ((loadFlags & 0x4) != 0) {
                            palettes[pi][c] = rv & 0xFFFF;
                        } else {
                            palettes[pi] = null;
                        }
                    }
                } else if (pixelFormat == PIXEL_FORMAT_RGB565) {
                    for (int c = 0; c < indexedColorCount; c++) {
                        int rv = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
                        // The color key gets alpha 0 and every other entry is opaque. The channels
                        // are widened by shifting, so 0xF800 gives 0xFFF80000.
                        palettes[pi][c] = (rv == COLOR_KEY_565) ? 0 : COLOR_ALPHA_OPAQUE;
                        if (rv == COLOR_KEY_565) {
                            hasTransparency = true;
                        }
                        palettes[pi][c] |= ((rv & 0xf800) << 8) | ((rv & 0x7e0) << 5) | ((rv & 0x1f) << 3);
                    }
                } else if (pixelFormat == PIXEL_FORMAT_ARGB8888) {
                    for (int c = 0; c < indexedColorCount; c++) {
                        // Stored as four bytes, already ARGB; any alpha below 0xFF marks
                        // transparency.
                        int rv = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                               + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
                        if ((rv & COLOR_ALPHA_OPAQUE) != COLOR_ALPHA_OPAQUE) hasTransparency = true;
                        palettes[pi][c] = rv;
                    }
                } else if (pixelFormat == PIXEL_FORMAT_RGB555) {
                    for (int c = 0; c < indexedColorCount; c++) {
                        int rv = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
                        // Bit 15 selects opaque or alpha 0; 5-bit channels shift into the top of
                        // each byte, so 0x7C00 gives red 0xF8.
                        palettes[pi][c] = (rv & 0x8000) == 0x8000 ? COLOR_ALPHA_OPAQUE : 0;
                        if ((rv & 0x8000) != 0x8000) hasTransparency = true;
                        palettes[pi][c] |= ((rv & 0x7c00) << 9) | ((rv & 0x3e0) << 6) | ((rv & 0x1f) << 3);
                    }
                }
            }
            encoding = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            // Counts the bits needed for the largest index: 16 colors give codeMask 15 and
            // codeShift 4, while 256 colors give codeMask 255 and codeShift 8.
            if (encoding == ENCODING_NIBBLE) {
                int paletteIdx = indexedColorCount - 1;
                codeMask  = 1;
                codeShift = 0;
                while (paletteIdx != 0) {
                    paletteIdx >>= 1;
                    codeMask  <<= 1;
                    codeShift++;
                }
                codeMask--;
            }
            // First pass only sums lengths to size packedPixels; lengths 10 and 6 give dataOffsets
            // {0, 10} and 16 bytes. The second pass copies each block.
            if (frameCount > 0) {
                dataOffsets = new int[frameCount];
                int totalPixelBytes = 0;
                int scanOffset = offset;
                for (int frame = 0; frame < frameCount; frame++) {
                    short pixelByteCount = (short)((data[scanOffset++] & 0xFF) + ((data[scanOffset++] & 0xFF) << 8));
                    dataOffsets[frame] = totalPixelBytes;
                    scanOffset += pixelByteCount;
                    totalPixelBytes += pixelByteCount;
                }
                packedPixels = new byte[totalPixelBytes];
                for (int frame = 0; frame < frameCount; frame++) {
                    short pixelByteCount = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    System.arraycopy(data, offset, packedPixels, dataOffsets[frame], pixelByteCount);
                    offset += pixelByteCount;
                }
            }
            // Images are built only when not in raw mode; raw sprites draw later from packed data.
            if (!rawPixels) {
                if (pixelBuffer == null) {
                    pixelBuffer = new int[96 * 96];
                }
                if (paletteFilter < 0) {
                    for (int pi = 0; pi < paletteCount; pi++) {
                        buildImages(pi, 0, -1, -1);
                    }
                } else {
                    buildImages(paletteFilter, 0, -1, -1);
                }
                // Without loadFlags 0x4 the packed data and shared buffer are released once images
                // exist, after which decodePixels16 returns null.
                if ((loadFlags & 0x4) == 0) {
                    clearDecodeCache();
                }
            }
            GameCanvas.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Drops one palette's row of images so they can be collected. In the embedded layout the array
     * has a single row, index 0.
     */
    public final void releaseImage(int paletteIndex) {
        if (images != null && images[paletteIndex] != null) {
            images[paletteIndex] = null;
        }
        GameCanvas.gc();
    }

    /**
     * After this both decoders return null for this sprite. The shared pixelBuffer is freed for
     * every sprite and reallocated by decodePixels32 when next needed.
     */
    private void clearDecodeCache() {
        packedPixels = null;
        dataOffsets  = null;
        pixelBuffer  = null;
        GameCanvas.gc();
    }

    /**
     * lastFrame -1 means through the last frame. With paletteSource >= 0, frame Images are shared
     * by reference from that palette's row instead of being decoded.
     */
    private void buildImages(int paletteIndex, int firstFrame, int lastFrame, int paletteSource) {
        if (frameCount == 0) return;
        if (lastFrame == -1) lastFrame = frameCount - 1;
        if (images == null) {
            images = new Image[paletteCount][];
        }
        if (images[paletteIndex] == null) {
            images[paletteIndex] = new Image[frameCount];
        }
        if (paletteSource >= 0) {
            for (int frame = firstFrame; frame <= lastFrame; frame++) {
                images[paletteIndex][frame] = images[paletteSource][frame];
            }
        } else {
            // decodePixels32 reads palettes[this.paletteIndex], so the field is switched to the
            // target palette and restored afterwards.
            int oldPaletteIndex = this.paletteIndex;
            this.paletteIndex = paletteIndex;
            GameCanvas.gc();
            for (int frame = firstFrame; frame <= lastFrame; frame++) {
                // Frames that already have an image, or have zero width or height, are skipped and
                // keep a null slot.
                if (images[paletteIndex][frame] == null) {
                    int w = frameWidth[frame]  & 0xFF;
                    int h = frameHeight[frame] & 0xFF;
                    if (w > 0 && h > 0) {
                        int[] argbData = decodePixels32(frame);
                        if (argbData != null) {
                            // The scan stops at the first pixel whose alpha is below 0xFF, so a
                            // fully opaque frame is built without alpha processing.
                            boolean hasAlpha = false;
                            int pixelCount = w * h;
                            for (int p = 0; p < pixelCount; p++) {
                                if ((argbData[p] & COLOR_ALPHA_OPAQUE) != COLOR_ALPHA_OPAQUE) {
                                    hasAlpha = true;
                                    break;
                                }
                            }
                            images[paletteIndex][frame] = Image.createRGBImage(argbData, w, h, hasAlpha);
                        }
                    }
                }
            }
            GameCanvas.gc();
            this.paletteIndex = oldPaletteIndex;
        }
        GameCanvas.gc();
    }

    /**
     * Drops the loaded tables and images so they can be collected; load must run again before any
     * draw.
     */
    public final void reset() {
        palettes        = null;
        packedPixels    = null;
        dataOffsets     = null;
        images          = null;
        frameWidth      = null;
        frameHeight     = null;
        pieceCount      = null;
        pieceFirstEntry = null;
        rectOffsets     = null;
        rectData        = null;
        pieceData       = null;
        cellIds         = null;
        frameFirstCell  = null;
        cellData        = null;
        GameCanvas.gc();
    }

    /**
     * Returns the unsigned byte 1 of the frame's cellIndex-th cell entry.
     */
    public final int getCellWidth(int frame, int cellIndex) {
        return cellData[(frameFirstCell[frame] + cellIndex) * 5 + 1] & 0xFF;
    }

    public final int getCellId(int frame) {
        return cellIds[frame] & 0xFF;
    }

    private int getFrameWidth(int frame) {
        return frameWidth[frame] & 0xFF;
    }

    private int getFrameHeight(int frame) {
        return frameHeight[frame] & 0xFF;
    }

    /**
     * Ten-bit frame index: byte 0 gives the low bits and the top two flag bits give bits 8 and 9,
     * so 0x05 with flags 0x40 gives 261.
     */
    public final int getCellPieceIndex(int frame, int cellIndex) {
        int cellOffset = (frameFirstCell[frame] + cellIndex) * 5;
        return (cellData[cellOffset] & 0xFF) | ((cellData[cellOffset + 4] & 0xc0) << 2);
    }

    /**
     * Writes {left, top, right, bottom} of one rectangle of the cell's frame, shifted by the
     * cell's origin, into bounds, which needs four slots. Returns false when there are no
     * rectangles, when pieceIndex is past the frame's count, or when the rectangle is 0 by 0
     * (bounds still written).
     */
    public final boolean getCellBounds(short[] bounds, int frame, int cellIndex, boolean flipped, int pieceIndex) {
        if (rectData == null) return false;
        int cellOffset   = (frameFirstCell[frame] + cellIndex) * 5;
        int frameRefIdx  = (cellData[cellOffset] & 0xFF) | ((cellData[cellOffset + 4] & 0xc0) << 2);
        int rectCount    = rectOffsets[frameRefIdx + 1] - rectOffsets[frameRefIdx];
        if (rectCount < pieceIndex + 1) return false;
        int rectIndex    = rectOffsets[frameRefIdx] + pieceIndex;
        int rectByteOffset = rectIndex << 2;
        byte rectX       = rectData[rectByteOffset++];
        byte rectY       = rectData[rectByteOffset++];
        int rectW        = rectData[rectByteOffset++] & 0xFF;
        int rectH        = rectData[rectByteOffset]   & 0xFF;
        byte cellOriginX = cellData[cellOffset + 2];
        byte cellOriginY = cellData[cellOffset + 3];
        int left   = rectX + cellOriginX;
        int top    = rectY + cellOriginY;
        int right  = left + rectW;
        int bottom = top  + rectH;
        // Flipping mirrors around x = 0: left -1 and right 9 become -9 and 1, while top and bottom
        // stay unchanged.
        if (!flipped) {
            bounds[0] = (short) left;
            bounds[2] = (short) right;
            bounds[1] = (short) top;
            bounds[3] = (short) bottom;
        } else {
            bounds[0] = (short) -right;
            bounds[2] = (short) -left;
            bounds[1] = (short) top;
            bounds[3] = (short) bottom;
        }
        return rectW != 0 || rectH != 0;
    }

    /**
     * The cell origin x is added normally and subtracted when flipped: origin 5 at x 100 gives
     * 105, or 95 with TRANSFORM_FLIP_X.
     */
    private int computeX(int frame, int cellIndex, int x, int transform) {
        int cellOffset = (frameFirstCell[frame] + cellIndex) * 5;
        int originShift = 0;
        if ((transform & TRANSFORM_FLIP_X) != 0) {
            originShift += cellData[cellOffset + 2];
        } else {
            originShift -= cellData[cellOffset + 2];
        }
        return x - originShift;
    }

    private int computeY(int frame, int cellIndex, int y, int transform) {
        int cellOffset = (frameFirstCell[frame] + cellIndex) * 5;
        int originShift = 0;
        if ((transform & TRANSFORM_FLIP_Y) != 0) {
            originShift += cellData[cellOffset + 3];
        } else {
            originShift -= cellData[cellOffset + 3];
        }
        return y - originShift;
    }

    /**
     * Positions one cell of a frame and draws the composite frame it refers to.
     */
    public final void drawCell(Graphics g, int frame, int cellIndex, int x, int y, int transform, int clipW, int clipH) {
        int cellOffset     = (frameFirstCell[frame] + cellIndex) * 5;
        int frameRefIdx    = (cellData[cellOffset] & 0xFF) | ((cellData[cellOffset + 4] & 0xc0) << 2);
        // The cell's own flip bits are XORed with the caller's, so a flipped cell inside a flipped
        // draw ends up unflipped. Position, however, uses the caller's transform only.
        int finalTransform = transform ^ (cellData[cellOffset + 4] & 0xf);
        int finalX         = computeX(frame, cellIndex, x, transform);
        int finalY         = computeY(frame, cellIndex, y, transform);
        drawFrame(g, frameRefIdx, finalX, finalY, finalTransform, clipW, clipH);
    }

    /**
     * Draws every piece entry of a composite frame in stored order, so later pieces land on top.
     */
    public final void drawFrame(Graphics g, int frame, int x, int y, int transform, int clipW, int clipH) {
        int pieceEntryCount = pieceCount[frame] & 0xFF;
        for (int pi = 0; pi < pieceEntryCount; pi++) {
            drawPiece(g, frame, pi, x, y, transform, clipW, clipH);
        }
    }

    /**
     * Reads one piece entry, offsets it from the base position, then either recurses into another
     * composite frame or draws a leaf frame image.
     */
    private void drawPiece(Graphics g, int frame, int pieceIndex, int baseX, int baseY, int transform, int clipW, int clipH) {
        int pieceOffset;
        int pieceFlags;
        if (wideEntries) {
            pieceOffset = (pieceFirstEntry[frame] + pieceIndex) * 6;
            pieceFlags  = pieceData[pieceOffset + 5] & 0xFF;
        } else {
            pieceOffset = (pieceFirstEntry[frame] + pieceIndex) << 2;
            pieceFlags  = pieceData[pieceOffset + 3] & 0xFF;
        }
        // As with cells, the top two flag bits extend the source frame index to 10 bits.
        int srcFrame  = (pieceData[pieceOffset] & 0xFF) | ((pieceFlags & 0xc0) << 2);
        int finalTransform = (pieceFlags & 0xf) ^ transform;
        int pieceX;
        int pieceY;
        if (wideEntries) {
            // The high byte is sign-extended, so the two bytes form a signed 16-bit offset; it is
            // subtracted when the caller flips that axis.
            if ((transform & TRANSFORM_FLIP_X) != 0) {
                pieceX = baseX - ((pieceData[pieceOffset + 1] & 0xFF) + (pieceData[pieceOffset + 2] << 8));
            } else {
                pieceX = baseX + ((pieceData[pieceOffset + 1] & 0xFF) + (pieceData[pieceOffset + 2] << 8));
            }
            if ((transform & TRANSFORM_FLIP_Y) != 0) {
                pieceY = baseY - ((pieceData[pieceOffset + 3] & 0xFF) + (pieceData[pieceOffset + 4] << 8));
            } else {
                pieceY = baseY + ((pieceData[pieceOffset + 3] & 0xFF) + (pieceData[pieceOffset + 4] << 8));
            }
        } else {
            if ((transform & TRANSFORM_FLIP_X) != 0) {
                pieceX = baseX - pieceData[pieceOffset + 1];
            } else {
                pieceX = baseX + pieceData[pieceOffset + 1];
            }
            if ((transform & TRANSFORM_FLIP_Y) != 0) {
                pieceY = baseY - pieceData[pieceOffset + 2];
            } else {
                pieceY = baseY + pieceData[pieceOffset + 2];
            }
        }
        if ((pieceFlags & PIECE_FLAG_NESTED) != 0) {
            drawFrame(g, srcFrame, pieceX, pieceY, finalTransform, clipW, clipH);
        } else {
            // A flipped leaf also moves left by its own width so it mirrors around baseX: base 50,
            // dx 4, width 10 gives x 36, spanning 36 to 46, the mirror of 54 to 64.
            if ((transform & TRANSFORM_FLIP_X) != 0) {
                pieceX -= frameWidth[srcFrame]  & 0xFF;
            }
            if ((transform & TRANSFORM_FLIP_Y) != 0) {
                pieceY -= frameHeight[srcFrame] & 0xFF;
            }
            drawPieceImage(g, srcFrame, pieceX, pieceY, finalTransform);
        }
    }

    /**
     * FLAG_FRAMES supplies the size and skips empty frames. FLAG_IMAGES draws the per-palette
     * frame Image, and the embedded layout draws a region of the palette's sheet. With neither
     * flag nothing is drawn.
     */
    public final void drawPieceImage(Graphics g, int frame, int x, int y, int transform) {
        int w = 0;
        int h = 0;
        if ((flags & FLAG_FRAMES) != 0) {
            w = frameWidth[frame]  & 0xFF;
            h = frameHeight[frame] & 0xFF;
            if (w <= 0 || h <= 0) return;
        }
        Image img = null;
        if ((flags & FLAG_IMAGES) != 0) {
            if (images != null && paletteIndex < images.length && images[paletteIndex] != null) {
                img = images[paletteIndex][frame];
            }
        } else if ((flags & FLAG_EMBEDDED_IMAGES) != 0) {
            img = images[0][paletteIndex];
            if (img == null) return;
        } else {
            return;
        }
        // Only the FLAG_IMAGES branch gets here with no Image, as in raw mode; drawBuffer then
        // holds 16-bit palette values.
        if (img == null) {
            // No prebuilt image: decode to 16-bit pixels and blit directly
            short[] pixels16 = decodePixels16(frame);
            if (pixels16 == null) return;
            GameCanvas.directGraphics.drawPixels(
                pixels16, hasTransparency, 0, w, x, y, w, h,
                ((transform & TRANSFORM_FLIP_X) != 0 ? DG_FLIP_HORIZONTAL : 0)
              + ((transform & TRANSFORM_FLIP_Y) != 0 ? DG_FLIP_VERTICAL : 0),
                DG_TYPE_USHORT_4444_ARGB
            );
            return;
        }
        int srcX = 0;
        int srcY = 0;
        if ((flags & FLAG_EMBEDDED_IMAGES) != 0) {
            // Grid sheets place frames in 24x24 cells row by row: with 8 per row, frame 19 is read
            // from (72, 48).
            if ((flags & FLAG_LEGACY_CELLS) != 0) {
                srcX = (frame % cellsPerRow) * 24;
                srcY = (frame / cellsPerRow) * 24;
                w = 24;
                h = 24;
            } else if ((flags & FLAG_FRAME_OFFSETS) != 0) {
                srcX = frameX[frame]  & 0xFF;
                if ((flags & FLAG_WIDE_FRAME_OFFSETS) != 0) {
                    srcY = (frameY[frame << 1] & 0xFF) | ((frameY[(frame << 1) + 1] & 0xFF) << 8);
                } else {
                    srcY = frameY[frame] & 0xFF;
                }
            }
        }
        // These are the MIDP Sprite transform values: 2 mirrors horizontally, 1 is the mirrored
        // 180° rotation (a vertical flip), 3 is a 180° rotation (both flips). Anchor 0 is taken as
        // top-left.
        if ((transform & TRANSFORM_FLIP_X) != 0) {
            if ((transform & TRANSFORM_FLIP_Y) != 0) {
                g.drawRegion(img, srcX, srcY, w, h, 3, x, y, 0);
            } else {
                g.drawRegion(img, srcX, srcY, w, h, 2, x, y, 0);
            }
        } else if ((transform & TRANSFORM_FLIP_Y) != 0) {
            g.drawRegion(img, srcX, srcY, w, h, 1, x, y, 0);
        } else {
            g.drawRegion(img, srcX, srcY, w, h, 0, x, y, 0);
        }
    }

    /**
     * Decodes a frame into the shared drawBuffer as the low 16 bits of each palette entry. Returns
     * null when decode data was released or the current palette is null.
     */
    private short[] decodePixels16(int frame) {
        if (packedPixels == null || dataOffsets == null) return null;
        int w          = frameWidth[frame]  & 0xFF;
        int h          = frameHeight[frame] & 0xFF;
        short[] pixels = drawBuffer;
        int[] palette  = palettes[paletteIndex];
        if (palette == null) return null;
        byte[] src     = packedPixels;
        int srcIdx     = dataOffsets[frame];
        int dstIdx     = 0;
        int total      = w * h;
        if (encoding == ENCODING_NIBBLE) {
            // Run-length bytes as in decodePixels32; each entry is cast to short, which keeps raw
            // 4444 values intact.
            while (dstIdx < total) {
                int byteVal    = src[srcIdx++] & 0xFF;
                int color16    = palette[byteVal & codeMask];
                int runLength  = byteVal >> codeShift;
                while (runLength-- >= 0) {
                    pixels[dstIdx++] = (short)color16;
                }
            }
        } else if (encoding == ENCODING_RLE) {
            while (dstIdx < total) {
                int byteVal = src[srcIdx++] & 0xFF;
                if (byteVal > 127) {
                    short color16 = (short)palette[src[srcIdx++] & 0xFF];
                    byteVal -= 128;
                    while (byteVal-- > 0) {
                        pixels[dstIdx++] = color16;
                    }
                } else {
                    pixels[dstIdx++] = (short)palette[byteVal];
                }
            }
        } else {
            // The other encodings are decoded by decodePixels32 and cut to 16 bits the same way.
            int[] argbPixels = decodePixels32(frame);
            for (dstIdx = 0; dstIdx < total; dstIdx++) {
                pixels[dstIdx] = (short)argbPixels[dstIdx];
            }
        }
        return pixels;
    }

    /**
     * Expands one frame's packed data into the shared pixelBuffer as palette colors, row-major,
     * w*h entries. The result is overwritten by the next decode from any sprite.
     */
    private int[] decodePixels32(int frame) {
        if (packedPixels == null || dataOffsets == null) return null;
        int w           = frameWidth[frame]  & 0xFF;
        int h           = frameHeight[frame] & 0xFF;
        int[] argbPixels = pixelBuffer;
        int[] palette    = palettes[paletteIndex];
        if (palette == null) return null;
        byte[] src      = packedPixels;
        int srcIdx      = dataOffsets[frame];
        int dstIdx      = 0;
        int total       = w * h;
        // A raw load does not allocate the shared buffer, so the 16-bit path may get here first.
        if (argbPixels == null) {
            argbPixels = pixelBuffer = new int[96 * 96];
        }
        if (encoding == ENCODING_NIBBLE) {
            // Each byte writes run+1 pixels: with codeShift 4, byte 0x35 writes four pixels of
            // palette entry 5.
            while (dstIdx < total) {
                int byteVal    = src[srcIdx++] & 0xFF;
                int colorARGB  = palette[byteVal & codeMask];
                int runLength  = byteVal >> codeShift;
                while (runLength-- >= 0) {
                    argbPixels[dstIdx++] = colorARGB;
                }
            }
        } else if (encoding == ENCODING_RLE) {
            // A byte above 127 is a run: 0x85 0x02 writes five pixels of entry 2; smaller bytes
            // are one pixel of that index.
            while (dstIdx < total) {
                int byteVal = src[srcIdx++] & 0xFF;
                if (byteVal > 127) {
                    int colorARGB = palette[src[srcIdx++] & 0xFF];
                    byteVal -= 128;
                    while (byteVal-- > 0) {
                        argbPixels[dstIdx++] = colorARGB;
                    }
                } else {
                    argbPixels[dstIdx++] = palette[byteVal];
                }
            }
        } else if (encoding == ENCODING_MIXED) {
            // The reverse of ENCODING_RLE: 0x83 is followed by three literal indices, while 0x04
            // 0x07 writes four pixels of entry 7.
            while (dstIdx < total) {
                int byteVal = src[srcIdx++] & 0xFF;
                if (byteVal > 127) {
                    byteVal -= 128;
                    while (byteVal-- > 0) {
                        argbPixels[dstIdx++] = palette[src[srcIdx++] & 0xFF];
                    }
                } else {
                    int colorARGB = palette[src[srcIdx++] & 0xFF];
                    while (byteVal-- > 0) {
                        argbPixels[dstIdx++] = colorARGB;
                    }
                }
            }
        } else if (encoding == ENCODING_4BIT) {
            // Packed indices are read from the high bits first; each byte always writes 2, 4 or 8
            // pixels.
            while (dstIdx < total) {
                int packed   = src[srcIdx] & 0xFF;
                argbPixels[dstIdx++] = palette[(packed >> 4) & 0x0f];
                argbPixels[dstIdx++] = palette[packed & 0x0f];
                srcIdx++;
            }
        } else if (encoding == ENCODING_2BIT) {
            while (dstIdx < total) {
                int packed   = src[srcIdx] & 0xFF;
                argbPixels[dstIdx++] = palette[(packed >> 6) & 0x03];
                argbPixels[dstIdx++] = palette[(packed >> 4) & 0x03];
                argbPixels[dstIdx++] = palette[(packed >> 2) & 0x03];
                argbPixels[dstIdx++] = palette[packed & 0x03];
                srcIdx++;
            }
        } else if (encoding == ENCODING_1BIT) {
            while (dstIdx < total) {
                int packed   = src[srcIdx] & 0xFF;
                argbPixels[dstIdx++] = palette[(packed >> 7) & 0x01];
                argbPixels[dstIdx++] = palette[(packed >> 6) & 0x01];
                argbPixels[dstIdx++] = palette[(packed >> 5) & 0x01];
                argbPixels[dstIdx++] = palette[(packed >> 4) & 0x01];
                argbPixels[dstIdx++] = palette[(packed >> 3) & 0x01];
                argbPixels[dstIdx++] = palette[(packed >> 2) & 0x01];
                argbPixels[dstIdx++] = palette[(packed >> 1) & 0x01];
                argbPixels[dstIdx++] = palette[packed & 0x01];
                srcIdx++;
            }
        } else if (encoding == ENCODING_DIRECT) {
            // One palette index byte per pixel.
            while (dstIdx < total) {
                argbPixels[dstIdx++] = palette[src[srcIdx++] & 0xFF];
            }
        }
        return argbPixels;
    }

    /**
     * Indexes at or above paletteCount fall back to palette 0.
     */
    public final void setPaletteIndex(int p) {
        paletteIndex = p;
        if (paletteIndex >= paletteCount) paletteIndex = 0;
    }

    /**
     * Character codes are used directly as frame indices, and line height is frame 0's height.
     * Widths include a trailing charSpacing: widths 5 and 6 plus a newline and 7, with spacing 1,
     * height 8 and lineSpacing 2, give maxWidth 13 and totalHeight 18.
     */
    public final void measureText(short[] text) {
        maxWidth    = 0;
        totalHeight = getFrameHeight(0);
        int lineWidth = 0;
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end   = rangeEnd   >= 0 ? rangeEnd   : text.length;
        for (int ci = start; ci < end; ci++) {
            short c = text[ci];
            if (c == CHAR_NEWLINE) {
                if (lineWidth > maxWidth) maxWidth = lineWidth;
                lineWidth = 0;
                totalHeight += lineSpacing + getFrameHeight(0);
            } else if (c == CHAR_COLOR_CODE) {
                ci++;
            } else {
                lineWidth += charSpacing + getFrameWidth(c);
            }
        }
        if (lineWidth > maxWidth) maxWidth = lineWidth;
    }

    /**
     * Measures only when an anchor other than top-left is requested, then shifts the start by the
     * full or half size. Newlines return x to the shifted start.
     */
    public final void drawText(Graphics g, short[] text, int x, int y, int transform) {
        if ((transform & (TRANSFORM_BOTTOM | TRANSFORM_RIGHT | TRANSFORM_VCENTER | TRANSFORM_CENTER)) != 0) {
            measureText(text);
            if ((transform & TRANSFORM_RIGHT) != 0) {
                x -= maxWidth;
            } else if ((transform & TRANSFORM_CENTER) != 0) {
                x -= maxWidth >> 1;
            }
            if ((transform & TRANSFORM_BOTTOM) != 0) {
                y -= totalHeight;
            } else if ((transform & TRANSFORM_VCENTER) != 0) {
                y -= totalHeight >> 1;
            }
        }
        int originX     = x;
        int originY     = y;
        int savedPaletteIndex = paletteIndex;
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end   = rangeEnd   >= 0 ? rangeEnd   : text.length;
        for (int ci = start; ci < end; ci++) {
            short c = text[ci];
            if (c == CHAR_NEWLINE) {
                x  = originX;
                y += lineSpacing + getFrameHeight(0);
            } else if (c == CHAR_COLOR_CODE) {
                // The character after the color code selects a palette by digit: '3' gives palette
                // 3. The caller's palette is restored after the loop.
                ci++;
                paletteIndex = text[ci] - '0';
            } else {
                drawPieceImage(g, c, x, y, 0);
                x += charSpacing + getFrameWidth(c);
            }
        }
        paletteIndex = savedPaletteIndex;
    }

    /**
     * Wraps text to maxWidth, which shadows the static of that name. It records up to 150 line
     * ends in lineBreaks, sets wrappedHeight, and when measureOnly is 0 draws each line through
     * drawText.
     */
    private int layoutText(Graphics g, short[] text, int x, int y, int maxWidth, int transform, int measureOnly) {
        int lineCount      = 0;
        int textLength     = text.length;
        int[] lineBreaks   = new int[150];
        int currentLineWidth = 0;
        int lastSpaceWidth   = -1;
        for (int ci = 0; ci < textLength; ci++) {
            short c = text[ci];
            // Break characters are measured with frame 0's width. lineBreaks[lineCount] keeps
            // being overwritten, so the last break before an overflow ends that line. While a line
            // has no break yet, lastSpaceWidth is -1 and a word wider than maxWidth stays on it.
            if (c == CHAR_SPACE || c == CHAR_PERIOD || c == CHAR_EXCLAM || c == CHAR_QUESTION) {
                lastSpaceWidth = currentLineWidth;
                lineBreaks[lineCount] = ci;
                currentLineWidth += charSpacing + getFrameWidth(0);
            } else if (c == CHAR_NEWLINE) {
                currentLineWidth  = 0;
                lastSpaceWidth    = -1;
                lineBreaks[lineCount++] = ci;
            } else if (c == CHAR_COLOR_CODE) {
                ci++;
            } else {
                currentLineWidth += charSpacing + getFrameWidth(c);
                // Example with spacing 1, frame-0 width 3 and letter width 5, at maxWidth 15: "ab
                // cd" reaches 22 at 'c'. The line then breaks after "ab" and the width restarts at
                // 22-12-1 = 9.
                if (currentLineWidth > maxWidth && lastSpaceWidth >= 0) {
                    currentLineWidth = currentLineWidth - lastSpaceWidth - charSpacing;
                    lastSpaceWidth   = -1;
                    lineCount++;
                }
            }
        }
        // The end of text closes the last line, so a text with no breaks counts as one line.
        lineBreaks[lineCount++] = textLength;
        int lineHeight  = lineSpacing + getFrameHeight(0);
        // Spacing only falls between lines: 3 lines of height 8 with lineSpacing 2 give 28.
        int textHeight  = lineHeight * lineCount - lineSpacing;
        wrappedHeight = textHeight;
        if (measureOnly == 0) {
            int alignY = y;
            if ((transform & TRANSFORM_VCENTER) != 0) {
                alignY -= textHeight >> 1;
            } else if ((transform & TRANSFORM_BOTTOM) != 0) {
                alignY -= textHeight;
            }
            for (int line = 0; line < lineCount; line++) {
                // Each line starts after the previous break, so the break character itself is not
                // drawn.
                rangeStart = line > 0 ? lineBreaks[line - 1] + 1 : 0;
                rangeEnd   = lineBreaks[line];
                int lineY  = alignY + line * lineHeight;
                // Lines wholly above 0 or starting at 320 or below are skipped.
                if (lineY + lineHeight > 0 && lineY < 320) {
                    // Vertical alignment is already applied, so the mask 0xd drops
                    // TRANSFORM_VCENTER and TRANSFORM_TOP forces top alignment per line, while
                    // horizontal anchors stay per line.
                    drawText(g, text, x, lineY, (transform & 0xd) | TRANSFORM_TOP);
                }
            }
            rangeStart = -1;
            rangeEnd   = -1;
        }
        return textHeight;
    }

    /**
     * Draws wrapped text; the block height is also left in wrappedHeight.
     */
    public final void drawWrappedText(Graphics g, short[] text, int x, int y, int maxWidth, int transform) {
        layoutText(g, text, x, y, maxWidth, transform, 0);
    }

    // Header flag bits
    private static final int FLAG_FRAMES             = 0x00000001;
    private static final int FLAG_FRAME_OFFSETS      = 0x00000002;
    /**
     * Bit that makes load read the piece tables used by drawFrame and drawPiece.
     */
    private static final int FLAG_PIECES             = 0x00000100;
    private static final int FLAG_CELLS              = 0x00010000;
    /**
     * Only read when FLAG_PIECES is also set; enables rectOffsets and getCellBounds.
     */
    private static final int FLAG_PIECE_RECTS        = 0x00008000;
    private static final int FLAG_WIDE_ENTRIES       = 0x00000400;
    private static final int FLAG_IMAGES             = 0x01000000; // frames drawn from per-palette RGB images
    private static final int FLAG_LEGACY_CELLS       = 0x40000000; // 24x24 grid; set from loadFlags 0x10
    private static final int FLAG_WIDE_FRAME_OFFSETS = 0x80000000;
    private static final int FLAG_EMBEDDED_IMAGES    = 0x20000000;

    // Palette pixel-format identifiers
    private static final short PIXEL_FORMAT_RGB444  = 0x4444; // top nibble is alpha
    private static final short PIXEL_FORMAT_RGB565  = 0x6505;
    private static final short PIXEL_FORMAT_RGB555  = 0x5515; // 0x8000 set = opaque
    private static final short PIXEL_FORMAT_ARGB8888 = (short) 0x8888;

    // Pixel data encoding identifiers
    private static final short ENCODING_NIBBLE = 0x64F0; // palette index and run length in one byte
    private static final short ENCODING_RLE    = 0x27F1;
    private static final short ENCODING_MIXED  = 0x56F2;
    private static final short ENCODING_4BIT   = 0x1600; // 2 indices per byte
    private static final short ENCODING_2BIT   = 0x0400; // 4 indices per byte
    private static final short ENCODING_1BIT   = 0x0200; // 8 indices per byte
    private static final short ENCODING_DIRECT = 0x5602;

    private static final int PIECE_FLAG_NESTED    = 0x10; // piece entry is a sub-frame reference, not a direct cell

    /**
     * Alpha mask; an entry is treated as opaque only when all eight alpha bits are set.
     */
    private static final int COLOR_ALPHA_OPAQUE   = 0xff000000;
    private static final int COLOR_KEY_565        = 0x0000F81F; // RGB565 magenta, treated as transparent

    // Transform flip bits
    private static final int TRANSFORM_FLIP_X = 1;
    private static final int TRANSFORM_FLIP_Y = 2;

    // Text anchor bits
    private static final int TRANSFORM_CENTER  = 0x01;
    private static final int TRANSFORM_VCENTER = 0x02;
    private static final int TRANSFORM_RIGHT   = 0x08;
    private static final int TRANSFORM_TOP     = 0x10;
    private static final int TRANSFORM_BOTTOM  = 0x20;

    // DirectGraphics manipulation and pixel format values for the palette-only draw path
    private static final int DG_FLIP_HORIZONTAL       = 8192;
    private static final int DG_FLIP_VERTICAL         = 16384;
    private static final int DG_TYPE_USHORT_4444_ARGB = 4444;

    // Special control characters in text strings
    private static final int CHAR_SPACE      = 16;
    /**
     * Codes 16 to 19 are break candidates in layoutText, and drawText still draws them as frames
     * like any other character.
     */
    private static final int CHAR_PERIOD     = 17;
    private static final int CHAR_EXCLAM     = 18;
    private static final int CHAR_QUESTION   = 19;
    /**
     * Code 14 starts a new line in all text methods; code 15 consumes the next character, which
     * drawText reads as a palette digit.
     */
    private static final int CHAR_NEWLINE    = 14;
    private static final int CHAR_COLOR_CODE = 15;
}
