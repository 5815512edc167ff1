import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite and bitmap font (TextSprite of the first commit). Levels, as named in the members: a
 * frame is one image of pixels or a plain rectangle; a module lists frame entries (parts), each a
 * frame (or a nested module) at an offset; a piece group (animation) lists pieces (steps), each a
 * module at an offset. The callers' "frame" is a module. A font is a sprite whose piece group 0
 * holds one piece per glyph, plus charMap (char code to glyph) and spacing (glyph gap, line gap,
 * line height, space width), which the game sets after load.
 *
 * Data read by load (all multi-byte values little-endian; "b" = 1 byte, "s" = signed byte):
 * <pre>
 *  2b   ignored
 *  4b   flags: 0x2 offsets before each image entry, 0x400 long parts, 0x1000000 pixels follow
 *  2b   image count N, then N entries ([2s x,y offset, only with flag 0x2] then one of):
 *         b kind (not 254/255), b width, b height      pixel image; all come first
 *           (width 0xFF: no height byte, 6 bytes skipped, never drawn)
 *         b 254, 4b colour 0xRRGGBB, b width, b height filled rectangle (255: same, not drawn)
 *  2b   part count, then per part 4b: b image, s x, s y, b flags
 *         (flag 0x400: 6b: b image, 2b x, 2b y, b flags); flags bit 0x10: the image byte is a
 *         module index, drawn at the same base (x, y unused); low bits: 1 mirror x, 2 mirror y
 *  2b   module count F, then per module 4b: b part count, b 0, 2b first part;
 *         then, without flag 0x400, F x 4b ignored
 *  2b   step count, then per step 5b: b module, b 0, s x, s y, b flags (as a part's low bits)
 *  2b   animation count, then per animation 4b: b step count, b 0, 2b first step
 *  only with N pixel images and flag 0x1000000:
 *  2b   palette format 0x5515, b palette count (max 16), b colour count (0 = 256),
 *       then per palette and colour 2b: bit 15 opaque, then 5 bits each of red, green, blue
 *  2b   compression: 0x5602 one byte per pixel, 0x27F1 runs (b >= 128: (b - 128) x next index),
 *       0x1600 4 bits, 0x0400 2 bits, 0x0200 1 bit per pixel (high bits first)
 *       then per pixel image 2b size and size bytes of indexes into the palette
 * </pre>
 *
 * Names the callers use (caller name: member here):
 *   drawFrame/5, paintFrame, draw, drawAt: drawModule   drawFrame/6, drawAnimFrame: drawPiece
 *   getFrameCount, frameCount(int): getFrameType        getFrame: getPieceIndex
 *   getPartCount: getModuleType     getPart: getModuleFrame     getPartOffsetX/Y: getModuleX/Y
 *   getFrameBounds: layoutModule    frameWidth, getFrameSize: getFrameWidth(int)
 *   frameHeight, heightAt: getFrameHeight(int)          charHeight, getCharHeight, getHeight:
 *   getFirstHeight                  lineGap, getTop: getLineSpacing
 *   getLineHeight: getSpacingAfter  measureRange, setText: measureText
 *   drawString/5, drawLabel: drawText                   drawString/6, drawStringEx: drawTextInternal
 *   drawTextWidth: drawWrappedText  buildImages, buildFrame, buildCache: cacheImages
 *   releasePixels: releaseData      dispose, release: releaseAll
 *   setColor, setStyle, setVariant, setFrame, setAction: setPalette
 *   static getCharWidth, iconSize, getAdvance, getSpacing: getTextWidth
 *   static lineHeight: getTextHeight
 *   fields frameCount, variantCount: paletteCount       palette, variant, textMode: paletteIndex
 *   pixels: palettes    frameImages: cachedImages    sourceData: pixelData
 *   frameData, colorMap: charMap    frameTable, colorCurve, charWidths, metrics: spacing
 *   static measuredWidth: textWidth    drawStart, drawEnd: lineStart, lineEnd
 *   sharedPixels: scratchPixels        transforms: rotTable
 */
final class Sprite {

	/**
	 * Maps the two flip bits to Sprite transforms: 0 none, horizontal flip (1) to TRANS_MIRROR
	 * (2), vertical flip (2) to TRANS_MIRROR_ROT180 (1), both (3) to TRANS_ROT180 (3).
	 */
	static int[] rotTable = {0, 2, 1, 3};

	static int[] scratchPixels;

	private int totalIndices;

	private short[] offsetX;

	private short[] offsetY;

	private short[] widths;

	private short[] heights;

	private int activeFrameCount;

	private int[] inactiveIds;

	private byte[] inactiveWidths;

	private byte[] inactiveHeights;

	private byte[] indexToFrame;

	private byte[] moduleIds;

	private short[] moduleStart;

	private byte[] frameData;

	private byte[] pieceIds;

	private short[] pieceStart;

	private byte[] pieceData;

	int[][] palettes;

	int paletteCount;

	int paletteIndex;

	private boolean hasAlpha;

	private int flags;

	private short compression;

	byte[] pixelData;

	private int[] dataOffsets;

	Image[][] cachedImages;

	private boolean isExtended;  // bit 10: extended entry format

	private static int[] metrics = null;

	private static int[] colors = {16777215, 4210752, 16289792};

	/**
	 * drawTextInternal resets this to false on every call.
	 */
	private static boolean spaceExtra = false;

	static int textWidth;

	private static int textHeight;

	private static int charCount;

	/**
	 * Fixed capacity. A text with more than 1000 codes does not fit.
	 */
	private static int[] charX = new int[1000];
	private static int[] charY = new int[1000];

	private static byte[] charCodes = new byte[1000];

	short[] charMap;

	short[] spacing;

	static int lineStart = -1;

	static int lineEnd = -1;

	/**
	 * Extended entries are 6 bytes: frame byte, 16-bit little-endian x, 16-bit y (high byte
	 * signed), flags byte. Bytes 0x10, 0xFF give 16 + (-1 << 8) = -240. Plain entries are 4 bytes,
	 * one byte per field, with x and y signed.
	 */
	private int readFrameByte(int idx, int field) {
		if (this.isExtended) {
			int base = idx * 6;
			switch (field) {
				case 0: return this.frameData[base] & 0xFF;
				case 1: return (this.frameData[base + 1] & 0xFF) + (this.frameData[base + 2] << 8);
				case 2: return (this.frameData[base + 3] & 0xFF) + (this.frameData[base + 4] << 8);
				case 3: return this.frameData[base + 5] & 0xFF;
				default: return 0;
			}
		}
		return field == 0 || field == 3 ? this.frameData[(idx << 2) + field] & 0xFF : this.frameData[(idx << 2) + field];
	}

	/**
	 * Parses the sprite blob: entry table, frame entries, modules, pieces, palettes, then pixel
	 * data. Only frames firstFrame to lastFrame keep pixels, and lastFrame -1 means all. Any
	 * exception stops parsing silently and leaves the fields filled so far.
	 */
	final void load(final byte[] data, int pos, final int firstFrame, int lastFrame) {
		try {
			// the header fields are read from the start of the array
			pos += 2;
			// Flags are little-endian. Bit 0x2 adds per-entry offsets, 0x400 selects 6-byte
			// entries, and 0x1000000 says palettes and pixels follow.
			this.flags = (data[2] & 0xFF) + ((data[3] & 0xFF) << 8) + ((data[4] & 0xFF) << 16) + ((data[5] & 0xFF) << 24);
			pos += 4;
			this.isExtended = (this.flags & 0x400) != 0;
			this.totalIndices = (data[6] & 0xFF) + ((data[7] & 0xFF) << 8);
			pos += 2;
			if (lastFrame == -1) {
				lastFrame = this.totalIndices - 1;
			}
			if (this.totalIndices > 0) {
				if ((this.flags & 2) != 0) {
					this.offsetX = new short[this.totalIndices];
					this.offsetY = new short[this.totalIndices];
				}
				this.widths = new short[this.totalIndices];
				this.heights = new short[this.totalIndices];
				this.indexToFrame = new byte[this.totalIndices];
				this.activeFrameCount = 0;
				for (int idx = 0; idx < this.totalIndices; idx++) {
					if ((this.flags & 2) != 0) {
						this.offsetX[idx] = (short) data[pos++];
						this.offsetY[idx] = (short) data[pos++];
					}
					// Image entries hold a frame byte, a width and a height. Widths are stored
					// signed, so a 0xFF width reads as -1, has no height byte, and its next 6
					// bytes are skipped.
					if ((data[pos] & 0xFF) != 254 && (data[pos] & 0xFF) != 255) {
						this.indexToFrame[idx] = data[pos++];
						this.widths[idx] = (short) data[pos++];
						if (this.widths[idx] == -1) {
							pos += 6;
						} else {
							this.heights[idx] = (short) data[pos++];
						}
						this.activeFrameCount++;
					} else {
						// 254 marks a filled rectangle, 255 an empty one
						this.indexToFrame[idx] = (data[pos] & 0xFF) == 254 ? (byte) 2 : (byte) 1;
						// The rectangle slot is idx - activeFrameCount, so every image entry has
						// to come before every rectangle entry for the arrays sized here to fit.
						if (this.inactiveIds == null) {
							int inac = this.totalIndices - this.activeFrameCount;
							this.inactiveIds = new int[inac];
							this.inactiveWidths = new byte[inac];
							this.inactiveHeights = new byte[inac];
						}
						int rect = idx - this.activeFrameCount;
						pos++;
						this.inactiveIds[rect] = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16)
								+ ((data[pos++] & 0xFF) << 24);
						this.inactiveWidths[rect] = data[pos++];
						this.inactiveHeights[rect] = data[pos++];
						this.widths[idx] = (short) this.inactiveWidths[rect];
						this.heights[idx] = (short) this.inactiveHeights[rect];
					}
				}
				// Clamped so the pixel range never runs past the image entries.
				if (lastFrame > this.activeFrameCount - 1) {
					lastFrame = this.activeFrameCount - 1;
				}
			}
			int entryCount;
			if ((entryCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
				if (this.isExtended) {
					this.frameData = new byte[entryCount * 6];
				} else {
					this.frameData = new byte[entryCount << 2];
				}
				System.arraycopy(data, pos, this.frameData, 0, this.frameData.length);
				pos += this.frameData.length;
			}
			int moduleCount;
			if ((moduleCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
				this.moduleIds = new byte[moduleCount];
				this.moduleStart = new short[moduleCount];
				for (int m = 0; m < moduleCount; m++) {
					this.moduleIds[m] = data[pos++];
					// Module record: piece count, one skipped byte, 16-bit index of its first
					// frame entry.
					pos++;
					this.moduleStart[m] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				}
				// Shared static scratch for getModuleRight and getModuleBottom. It is created only
				// once a sprite with modules loads.
				if (metrics == null) {
					metrics = new int[4];
				}
				if (!this.isExtended) {
					// The plain format carries 4 more bytes per module, which are skipped.
					pos += moduleCount << 2;
				}
			}
			int pieceCount;
			if ((pieceCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
				// Piece record of 5 bytes: module index, type, signed x, signed y, and flags whose
				// low four bits are a transform.
				this.pieceData = new byte[pieceCount * 5];
				System.arraycopy(data, pos, this.pieceData, 0, this.pieceData.length);
				pos += this.pieceData.length;
			}
			int groupCount;
			if ((groupCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
				this.pieceIds = new byte[groupCount];
				this.pieceStart = new short[groupCount];
				for (int n = 0; n < groupCount; n++) {
					this.pieceIds[n] = data[pos++];
					pos++;
					this.pieceStart[n] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				}
			}
			// Without image entries or flag 0x1000000, the sprite keeps no palette or pixel data.
			if (this.activeFrameCount <= 0) {
				return;
			}
			int frames = this.activeFrameCount;
			if ((this.flags & 0x1000000) == 0) {
				return;
			}
			short paletteFormat = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
			this.paletteCount = data[pos++] & 0xFF;
			int colorCount;
			// A colour count byte of 0 means 256 colours.
			if ((colorCount = data[pos++] & 0xFF) == 0) {
				colorCount = 256;
			}
			// There are 16 fixed slots. A paletteCount above 16 throws and ends the load through
			// the catch.
			this.palettes = new int[16][];
			for (int p = 0; p < this.paletteCount; p++) {
				this.palettes[p] = new int[colorCount];
				// 16-bit colours: bit 15 opaque, then 5 bits each of red, green and blue
				if (paletteFormat == 21781) {
					for (int c = 0; c < colorCount; c++) {
						int packed = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
						int alpha = 0xFF000000;
						if ((packed & 0x8000) != 0x8000) {
							alpha = 0;
							this.hasAlpha = true;
						}
						// 0xFC00 gives 0xFF000000 | 0xF80000 = 0xFFF80000, pure red. A single
						// entry without bit 15 marks the whole sprite as having alpha.
						this.palettes[p][c] = alpha | (packed & 0x7C00) << 9 | (packed & 0x3E0) << 6 | (packed & 0x1F) << 3;
					}
				}
			}
			this.compression = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
			if (frames > 0) {
				this.dataOffsets = new int[frames];
				int total = 0;
				// First pass walks the 16-bit size prefix of every frame to give kept frames
				// packed offsets. Sizes 10, 20, 30 with range 1..2 give offsets -1, 0, 20 and
				// total 50.
				int scan = pos;
				int frame = 0;
				// only frames in [firstFrame, lastFrame] keep their pixel data
				while (frame < firstFrame) {
					int size = (data[scan] & 0xFF) + ((data[scan + 1] & 0xFF) << 8);
					scan += 2;
					scan += size;
					this.dataOffsets[frame++] = -1;
				}
				while (frame <= lastFrame) {
					int size = (data[scan] & 0xFF) + ((data[scan + 1] & 0xFF) << 8);
					scan += 2;
					this.dataOffsets[frame++] = total;
					scan += size;
					total += size;
				}
				while (frame < frames) {
					this.dataOffsets[frame++] = -1;
				}
				this.pixelData = new byte[total];
				// Second pass copies only frames with an offset, so pixelData holds just the kept
				// range.
				for (int k = 0; k < frames; k++) {
					int size = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
					pos += 2;
					if (this.dataOffsets[k] != -1) {
						System.arraycopy(data, pos, this.pixelData, this.dataOffsets[k], size);
					}
					pos += size;
				}
			}
			return;
		} catch (Exception va) {
			return;
		}
	}

    /**
     * Pre-render frames to cached Image objects for faster drawing.
     */
    final void cacheImages(int palIdx, int startFrame, int endFrame, int drawMode) {
        if (this.activeFrameCount == 0) return;
        if (endFrame == -1 || endFrame >= this.activeFrameCount) endFrame = this.activeFrameCount - 1;

        if (this.cachedImages == null) {
            this.cachedImages = new Image[this.paletteCount][];
        }
        if (this.cachedImages[palIdx] == null) {
            this.cachedImages[palIdx] = new Image[this.activeFrameCount];
        }

        int oldPal = this.paletteIndex;
        this.paletteIndex = palIdx;

        for (int f = startFrame; f <= endFrame; f++) {
            if (this.widths[f] == (byte) 0xFF) continue;
            int w = this.widths[f] & 0xFF;
            int h = this.heights[f] & 0xFF;
            // Skipped frames keep a null slot, so drawFrame decodes them on demand while pixel
            // data remains.
            if (w == 0 || h == 0) continue;

            int[] pix = decodeFrame(f, 0);
            if (pix == null) continue;

            // Check if any pixel is not fully opaque
            boolean hasTransparent = false;
            // Frames with no translucent pixel get images created without alpha.
            for (int i = 0, total = w * h; i < total; i++) {
                if ((pix[i] & 0xFF000000) != 0xFF000000) {
                    hasTransparent = true;
                    break;
                }
            }

            this.cachedImages[palIdx][f] = Image.createRGBImage(pix, w, h, hasTransparent);
        }

        this.paletteIndex = oldPal;
    }

    /**
     * Free the palette, pixel and offset data after caching is done.
     */
    final void releaseData() {
        this.palettes = null;
        this.pixelData = null;
        this.dataOffsets = null;
    }

    /**
     * Free everything including cached images.
     */
    final void releaseAll() {
        if (this.cachedImages != null) {
            this.cachedImages = null;
        }
        releaseData();
    }

    final int getPieceType(int frameId, int pieceIdx) {
        return this.pieceData[(this.pieceStart[frameId] + pieceIdx) * 5 + 1] & 0xFF;
    }

    final int getFrameType(int frameId) {
        return this.pieceIds[frameId] & 0xFF;
    }

    final int getModuleType(int moduleId) {
        return this.moduleIds[moduleId] & 0xFF;
    }

    final int getFirstHeight() {
        return this.heights[0] & 0xFF;
    }

    final int getSpacingAfter() {
        return this.spacing[2];
    }

    final int getLineSpacing() {
        return this.spacing[1];
    }

    final int getModuleRight(int frameId) {
        this.layoutModule(metrics, frameId, 0, 0, 0);
        // The result is masked to 0..255, as with all sizes read here.
        return metrics[2] & 0xFF;
    }

    final int getModuleBottom(int frameId) {
        this.layoutModule(metrics, frameId, 0, 0, 0);
        return metrics[3] & 0xFF;
    }

    final int getModuleFrame(int moduleId, int pieceIdx) {
        return this.readFrameByte(this.moduleStart[moduleId] + pieceIdx, 0);
    }

    final int getModuleX(int moduleId, int pieceIdx) {
        return this.readFrameByte(this.moduleStart[moduleId] + pieceIdx, 1);
    }

    final int getModuleY(int moduleId, int pieceIdx) {
        return this.readFrameByte(this.moduleStart[moduleId] + pieceIdx, 2);
    }

    final int getModuleFlags(int moduleId, int pieceIdx) {
        return this.readFrameByte(this.moduleStart[moduleId] + pieceIdx, 3);
    }

    final int getFrameWidth(int frameId, int pieceIdx) {
        int f = this.readFrameByte(this.moduleStart[frameId] + pieceIdx, 0);
        return this.widths[f] & 0xFF;
    }

    final int getFrameHeight(int frameId, int pieceIdx) {
        int f = this.readFrameByte(this.moduleStart[frameId] + pieceIdx, 0);
        return this.heights[f] & 0xFF;
    }

    final int getFrameWidth(int frameId) {
        this.layoutModule(metrics, frameId, 0, 0, 0);
        return metrics[2] - metrics[0];
    }

    final int getFrameHeight(int frameId) {
        this.layoutModule(metrics, frameId, 0, 0, 0);
        return metrics[3] - metrics[1];
    }

    final int getPieceIndex(int frameId, int pieceIdx) {
        int base = (this.pieceStart[frameId] + pieceIdx) * 5;
        return this.pieceData[base] & 0xFF;
    }

    /**
     * Out receives left, top, right, bottom of the union of the module's piece rectangles. Piece 0
     * is always read, even when the count is 0. With transform bit 1, union left 2 and width 10 at
     * baseX 100 gives x 88 to 98.
     */
    final void layoutModule(int[] out, int frameId, int baseX, int baseY, int transform) {
        computeBounds(out, frameId, 0);
        int cnt = this.moduleIds[frameId] & 0xFF;
        int left = out[0];
        int top = out[1];
        int w = out[2] - out[0];
        int h = out[3] - out[1];

        for (int i = 1; i < cnt; i++) {
            computeBounds(out, frameId, i);
            if (out[0] < left) { w += left - out[0]; left = out[0]; }
            if (out[1] < top) { h += top - out[1]; top = out[1]; }
            if (out[2] > left + w) w = out[2] - left;
            if (out[3] > top + h) h = out[3] - top;
        }

        int x = ((transform & 1) != 0) ? baseX - (left + w) : baseX + left;
        int y = ((transform & 2) != 0) ? baseY - (top + h) : baseY + top;
        out[0] = x;
        out[1] = y;
        out[2] = out[0] + w;
        out[3] = out[1] + h;
    }

    private void computeBounds(int[] out, int moduleId, int pieceIdx) {
        out[0] = this.getModuleX(moduleId, pieceIdx);
        out[1] = this.getModuleY(moduleId, pieceIdx);
        out[2] = out[0] + this.getFrameWidth(moduleId, pieceIdx);
        out[3] = out[1] + this.getFrameHeight(moduleId, pieceIdx);
    }

    final void drawPiece(Graphics g, int frameId, int pieceIdx, int baseX, int baseY, int transform) {
        int base = (this.pieceStart[frameId] + pieceIdx) * 5;
        int frameIdx = this.pieceData[base] & 0xFF;
        int x = ((transform & 1) != 0) ? baseX - this.pieceData[base + 2] : baseX + this.pieceData[base + 2];
        int y = ((transform & 2) != 0) ? baseY - this.pieceData[base + 3] : baseY + this.pieceData[base + 3];
        // & binds tighter than ^, so the piece's low four flag bits are XORed onto the caller's
        // transform, and two flips cancel.
        this.drawModule(g, frameIdx, x, y, transform ^ this.pieceData[base + 4] & 0xF);
    }

    final void drawModule(Graphics g, int frameId, int baseX, int baseY, int flags) {
        int cnt = this.moduleIds[frameId] & 0xFF;
        for (int p = 0; p < cnt; p++) {
            int entry = this.moduleStart[frameId] + p;
            int tx = this.readFrameByte(entry, 3);  // bit 4: nested module, low bits: transform
            int sub = this.readFrameByte(entry, 0);

            if ((tx & 0x10) != 0) {
                // Nested modules are drawn at the same base; the entry's x and y are not applied.
                this.drawModule(g, sub, baseX, baseY, flags ^ tx & 0xF);
            } else {
                // When mirrored, the frame ends at base minus offset, so its width is subtracted
                // too.
                int dx = ((flags & 1) != 0) ? baseX - ((this.widths[sub] & 0xFF) + this.readFrameByte(entry, 1)) : baseX + this.readFrameByte(entry, 1);
                int dy = ((flags & 2) != 0) ? baseY - ((this.heights[sub] & 0xFF) + this.readFrameByte(entry, 2)) : baseY + this.readFrameByte(entry, 2);
                this.drawFrame(g, sub, dx, dy, flags ^ tx & 0xF);
            }
        }
    }

    /**
     * Decode a single frame into ARGB pixels stored in scratchPixels.
     *
     * Compression types:
     * - 10225: RLE — byte > 127 repeats the next index (byte - 128) times, else one index
     * - 5632:  4-bit nibbles — two pixels per byte (high nibble first)
     * - 1024:  2-bit — four pixels per byte (bits 7-6, 5-4, 3-2, 1-0)
     * - 512:   1-bit — eight pixels per byte (bits 7→0)
     * - 22018: Raw 8-bit colour indices — one index byte per pixel
     *
     * @param frameIdx The frame to decode
     * @param unused   Unused
     * @return ARGB pixel data or null if invalid
     */
    private int[] decodeFrame(int frameIdx, int unused) {
        // Writes into the shared scratchPixels and returns that same array, so each call
        // overwrites the last result. Packed formats emit whole bytes: 4-bit with w*h = 5 writes 6
        // pixels, so the buffer needs that slack. An unknown compression returns the buffer
        // unchanged.
        if (this.pixelData == null || this.dataOffsets == null) return null;

        int w = this.widths[frameIdx] & 0xFF;
        int h = this.heights[frameIdx] & 0xFF;

        int[] pixBuf = scratchPixels;
        int[] pal = this.palettes[this.paletteIndex];
        if (pal == null) return null;

        byte[] raw = this.pixelData;
        int srcPos = this.dataOffsets[frameIdx];
        int outIdx = 0;
        int totalPixels = w * h;

        if (this.compression == 10225) {
            while (outIdx < totalPixels) {
                int ctrl = raw[srcPos++] & 255;
                // 0x83 0x05 writes palette[5] three times. 0x05 alone writes palette[5] once. 0x80
                // writes nothing.
                if (ctrl > 127) {
                    int index = raw[srcPos++] & 255;
                    int count = ctrl - 128;
                    for (int i = count; i > 0; i--) {
                        pixBuf[outIdx++] = pal[index];
                    }
                } else {
                    pixBuf[outIdx++] = pal[ctrl]; // single pixel (raw value is the palette index)
                }
            }
        } else if (this.compression == 5632) {
            // 4-bit nibbles: two pixels per byte, high then low
            while (outIdx < totalPixels) {
                int b = raw[srcPos++] & 255;
                pixBuf[outIdx++] = pal[(b >> 4) & 0x0F];
                pixBuf[outIdx++] = pal[b & 0x0F];
            }
        } else if (this.compression == 1024) {
            // 2-bit: four pixels per byte, MSB first
            while (outIdx < totalPixels) {
                int b = raw[srcPos++] & 255;
                pixBuf[outIdx++] = pal[(b >> 6) & 0x03];
                pixBuf[outIdx++] = pal[(b >> 4) & 0x03];
                pixBuf[outIdx++] = pal[(b >> 2) & 0x03];
                pixBuf[outIdx++] = pal[b & 0x03];
            }
        } else if (this.compression == 512) {
            // 1-bit: eight pixels per byte, MSB first
            while (outIdx < totalPixels) {
                int b = raw[srcPos++] & 255;
                pixBuf[outIdx++] = pal[(b >> 7) & 0x01];
                pixBuf[outIdx++] = pal[(b >> 6) & 0x01];
                pixBuf[outIdx++] = pal[(b >> 5) & 0x01];
                pixBuf[outIdx++] = pal[(b >> 4) & 0x01];
                pixBuf[outIdx++] = pal[(b >> 3) & 0x01];
                pixBuf[outIdx++] = pal[(b >> 2) & 0x01];
                pixBuf[outIdx++] = pal[(b >> 1) & 0x01];
                pixBuf[outIdx++] = pal[b & 0x01];
            }
        } else if (this.compression == 22018) {
            // Raw 8-bit indexed: one index per pixel
            while (outIdx < totalPixels) {
                int index = raw[srcPos++] & 255;
                pixBuf[outIdx++] = pal[index];
            }
        }

        return pixBuf;
    }

    final void drawFrame(Graphics g, int frameIdx, int dx, int dy, int transform) {
        int w = this.widths[frameIdx] & 0xFF;
        int h = this.heights[frameIdx] & 0xFF;
        // Entries whose width byte was 0xFF have nothing to draw.
        if (w == 0xFF) return;

        if (frameIdx >= this.activeFrameCount) {
            // Entries past the image frames are rectangles; kind 2 is filled
            int actualIdx = frameIdx - this.activeFrameCount;
            if (this.indexToFrame[frameIdx] == 2) {
                GameCanvas.setDrawColor(this.inactiveIds[actualIdx]);
                g.fillRect(dx, dy, this.inactiveWidths[actualIdx] & 0xFF, this.inactiveHeights[actualIdx] & 0xFF);
            }
            return;
        }

        Image img = null;
        // The cache is keyed by the current palette, so images cached under another palette are
        // not used.
        if (this.cachedImages != null && this.cachedImages[this.paletteIndex] != null) {
            img = this.cachedImages[this.paletteIndex][frameIdx];
        }

        if (img == null) {
            int[] pix = decodeFrame(frameIdx, 0);
            if (pix == null) return;
            // Untransformed frames go straight to drawRGB. Transformed ones build a new Image on
            // every call.
            if (transform == 0) {
                try { g.drawRGB(pix, 0, w, dx, dy, w, h, this.hasAlpha); }
                catch (Exception e) {}
            } else {
                img = Image.createRGBImage(pix, w, h, this.hasAlpha);
                g.drawRegion(img, 0, 0, w, h, rotTable[transform], dx, dy, 0);
            }
        } else {
            g.drawRegion(img, 0, 0, w, h, rotTable[transform], dx, dy, 0);
        }
    }

    final void setPalette(int idx) {
        this.paletteIndex = idx;
    }

    static int getTextWidth() {
        return textWidth;
    }

    static int getTextHeight() {
        return textHeight;
    }

    /**
     * Fills the shared charX, charY and charCodes arrays, 1000 entries at most. A backslash
     * followed by 2 or 0 emits marker 124 plus 125 or 126, which drawing turns into palette 2 or
     * 1; followed by 1 it emits nothing.
     */
    final void measureText(String text, int start, int end) {
        textWidth = 0;
        textHeight = 0;
        int lx = 0;
        int[] bounds = new int[4];
        int len = text.length();
        int s = start >= 0 ? start : 0;
        int f = end >= 0 ? end : len;
        int j = 0;
        for (int i = s; i < f; i++) {
            int c = text.charAt(i);
            if (c == 92) { // backslash
                charCodes[j++] = (byte) 124;
                if (i + 1 < f && (text.charAt(i + 1) == '2' || text.charAt(i + 1) == '0' || text.charAt(i + 1) == '1')) {
                    if (text.charAt(i + 1) == '2') {
                        charCodes[j++] = (byte) 125;
                    }
                    if (text.charAt(i + 1) == '0') {
                        charCodes[j++] = (byte) 126;
                    }
                    if (text.charAt(i + 1) == '1') {
                        j--;
                    }
                    i++;
                    continue;
                }
            }
            if (c > 32) {
                // Lower-case letters fold to upper case, except 'i', which keeps its own glyph:
                // 'a' (97) becomes 65.
                if (c >= 97 && c <= 122 && c != 105) {
                    c -= 32;
                }
                if (c == 8482) {
                    c = 164;
                } else if (c == 1025 || c >= 1040 && c <= 1071) {
                    c -= 512;
                } else if (c >= this.charMap.length) {
                    c = 63;
                }
                c = this.charMap[c] & 0xFF;
                charX[j] = lx;
                charY[j] = textHeight;
                charCodes[j++] = (byte) c;
                // Glyph c is piece c of group 0. With bounds 1..7 and spacing[0] 1, the pen moves
                // 6 - 1 + 1 = 6.
                int base = (this.pieceStart[0] + c) * 5;
                this.layoutModule(bounds, this.pieceData[base] & 0xFF, 0, 0, this.pieceData[base + 4] & 0xF);
                lx += bounds[2] - bounds[0];
                lx = lx - bounds[0] + this.spacing[0];
                if (spaceExtra) {
                    lx++;
                }
            } else if (c == 32) {
                lx += this.spacing[3] - this.spacing[0];
            } else if (c == 10) { // newline
                if (lx > textWidth) {
                    textWidth = lx;
                }
                lx = 0;
                // Each newline advances the pen by spacing[1] + spacing[2] + 3.
                textHeight += this.spacing[1] + this.spacing[2] + 3;
            }
        }
        if (lx > textWidth) {
            textWidth = lx;
        }
        if (textWidth > 0) {
            // Removes the spacing added after the last glyph.
            textWidth -= this.spacing[0];
        }
        textHeight += this.spacing[2];
        charCount = j;
    }

    final void drawText(Graphics g, String text, int x, int y, int anchor) {
        this.drawTextInternal(g, text, x, y, anchor, false);
    }

    final void drawTextInternal(Graphics g, String text, int x, int y, int anchor, boolean multiLine) {
        if (text == null) return;
        spaceExtra = false;
        // -1 bounds mean the whole string. drawWrappedText narrows them to one line.
        this.measureText(text, lineStart, lineEnd);
        // Any anchor but RIGHT, HCENTER, BOTTOM and VCENTER draws from the top-left.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= textHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight >> 1;
        }
        for (int i = 0; i < charCount; i++) {
            if (charCodes[i] == 124) {
                // A marker also consumes the next code. The palette stays switched after the call
                // returns.
                if (charCodes[i + 1] == 125) {
                    this.paletteIndex = 2;
                }
                if (charCodes[i + 1] == 126) {
                    this.paletteIndex = 1;
                }
                i++;
            } else {
                this.drawPiece(g, 0, charCodes[i] & 0xFF, x + charX[i], y + charY[i], 0);
            }
        }
    }

    final int drawWrappedText(Graphics g, String text, int x, int y, int anchor) {
        int lines = 0;
        int len = text.length();
        // Holds at most 149 newlines plus the final end index.
        int[] breaks = new int[150];
        // Find all newlines
        for (int i = 0; i < len; i++) {
            if (text.charAt(i) == 10) {
                breaks[lines++] = i;
            }
        }
        breaks[lines++] = len;
        int lineH = this.spacing[2] + 1;
        // Lines get one extra pixel when GameCanvas.platformId is 90.
        if (GameCanvas.platformId == 90) {
            lineH = this.spacing[2] + 2;
        }
        // spacing[2] 10, spacing[1] 2 and 3 lines give 11 * 3 + 2 * 2 = 37.
        int totalH = lineH * lines + this.spacing[1] * (lines - 1);
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= totalH;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= totalH >> 1;
        }
        // Vertical anchoring is already applied, so each line is drawn with TOP plus only its
        // horizontal bits.
        int drawAnchor = Graphics.TOP | anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER);
        for (int i = 0; i < lines; i++) {
            lineStart = i > 0 ? breaks[i - 1] + 1 : 0;
            lineEnd = breaks[i];
            this.drawTextInternal(g, text, x, y + i * (lineH + this.spacing[1]), drawAnchor, false);
        }
        // Reset so later drawText calls measure the whole string.
        lineStart = -1;
        lineEnd = -1;
        return totalH;
    }
}
