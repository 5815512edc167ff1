/**
 * Software renderer that draws a pseudo-3D scene into GameCanvas, keeping all of its working state
 * in static fields. fillTriangle scan-fills triangles row by row using fixed-point edge stepping.
 * drawSprite and drawScaledSprite resample sprite pixels into the shared pixelBuffer and then blit
 * it with drawRGB; when finished is set, both add offsetX/offsetY to the draw position.
 * renderScene walks slots 6 down to 0 (and optionally slot+8), clipping each slot to its own
 * height before drawing fogged ground quads, item badges, events and actors, and it restores the
 * full-screen clip at the end. Clip and translation helpers subtract translateX/translateY, so
 * every translation must go through translateTo for them to stay consistent.
 */
public final class GameScreen extends GameCanvas implements Renderable {
	static int frameCounter;
	static int stepCounter;
	static int[] valueTable;
	static int selectedIndex;
	static final int[] lookupTable;
	static String titleText;
	static String statusText;
	static int menuIndex;
	static int menuCount;
	static final int horizonLimit;
	/**
	 * Scratch storage for fillTriangle: three rows of {x, y}, overwritten on every call.
	 */
	static int[][] trianglePoints;
	static int lastTickMs;
	static final int bonusLimit2;
	/**
	 * Five {angle, length} pairs, filled by initBars and read by drawStatusBars.
	 */
	static int[][] barValues;
	static int barSpacing;
	static final int originX;
	static boolean finished;
	static int offsetX;
	static int offsetY;
	static int cameraC;
	static int originY;
	static int maxLevel2;
	static int currentLevel;
	static int fogColor;
	static int fogStart;
	static int halfTrackWidth2;
	static byte cellSize;
	static int spriteFrameCount;
	static byte[] cellBgColor;
	static int[] eventList;
	static int flagLevel;
	static int[][][] layerData;
	static int[] activeIds;
	static int[] enemyAtk;
	static int[] enemyDef;
	static int[] enemySpeed;
	static int[] enemyRange;
	static int[] enemyCooldown;
	static short[] enemyFlags;
	static Actor[][] enemy;
	static short[] itemTable;
	static int[] enemyLevel;
	static int ghostCount;
	static int ghostTimer;
	static int ghostIndex;
	static Actor player;
	static boolean eventsEnabled;
	static int lastEventId;
	/**
	 * Shared output buffer for both sprite routines; they write to it only when the pixel count is
	 * below Limits.MAX_PIXELS, so it must hold at least that many entries.
	 */
	static int[] pixelBuffer;
	static int[][][] spriteFrames;
	static int[][] spritePixels;
	static int translateX;
	static int translateY;
	static int clipLeft;
	static int clipTop;
	static int clipWidth;
	static int clipHeight;
	static boolean translateFlag;
	static int gameState;
	static boolean fastMode;

	private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		// top, mid and bot are indices into trianglePoints, reordered below so that the y values
		// ascend.
		int top = 0;
		int mid = 1;
		int bot = 2;
		int idx1 = 0;
		int y = 0;
		int xL = 0;
		int xR = 0;
		int tmp = 0;
		int height = GameCanvas.getScreenHeight();
		int width = GameCanvas.getScreenWidth();

		// Copy triangle points
		trianglePoints[0][0] = x1; trianglePoints[0][1] = y1;
		trianglePoints[1][0] = x2; trianglePoints[1][1] = y2;
		trianglePoints[2][0] = x3; trianglePoints[2][1] = y3;

		// Sort y: top = smallest y
		if (trianglePoints[1][1] < trianglePoints[0][1]) { top = 1; mid = 0; }
		// With y = 5, 3, 1 the first test gives top=1, mid=0; this line gives top=2, bot=1; and
		// the next swaps mid and bot, giving top=2, mid=1, bot=0.
		if (trianglePoints[2][1] < trianglePoints[top][1]) { tmp = top; top = 2; bot = tmp; }
		if (trianglePoints[bot][1] < trianglePoints[mid][1]) { tmp = mid; mid = bot; bot = tmp; }

		int state;
		// State 1 is flat-top with top left of mid, state 2 is flat-bottom with mid left of bot,
		// and state 4 is a triangle with three distinct rows that must be split at the middle
		// vertex.
		if (trianglePoints[top][1] == trianglePoints[mid][1]) {
			state = 1;
			if (trianglePoints[mid][0] < trianglePoints[top][0]) { tmp = top; top = mid; mid = tmp; }
		} else if (trianglePoints[mid][1] == trianglePoints[bot][1]) {
			state = 2;
			if (trianglePoints[bot][0] < trianglePoints[mid][0]) { tmp = mid; mid = bot; bot = tmp; }
		} else {
			state = 4;
		}

		// Convert to fixed point
		int x1i = GameCanvas.toFixed(trianglePoints[top][0]);
		int y1i = trianglePoints[top][1];
		int x2i = GameCanvas.toFixed(trianglePoints[mid][0]);
		int y2i = trianglePoints[mid][1];
		int x3i = GameCanvas.toFixed(trianglePoints[bot][0]);
		int y3i = trianglePoints[bot][1];
		int y2Copy = y2i;

		// state & 3 is nonzero for states 1 and 2 only, so the two flat cases share one loop.
		if ((state & 3) != 0) {
			// Flat-top or flat-bottom
			int dxL, dxR;
			if (state == 1) {
				int dy = y3i - y1i;
				dxL = (x3i - x1i) / dy;
				dxR = (x3i - x2i) / dy;
				// Rows above the screen are skipped by advancing both edges by the skipped row
				// count, rather than looping through them.
				if (y1i < 0) {
					int skip = 0 - y1i;
					xL = (dxL * skip) + x1i;
					xR = (dxR * skip) + x2i;
					y1i = 0;
				} else {
					xL = x1i;
					xR = x2i;
				}
			} else {
				int dy = y3i - y1i;
				dxL = (x2i - x1i) / dy;
				dxR = (x3i - x1i) / dy;
				if (y1i < 0) {
					int skip = 0 - y1i;
					xL = (dxL * skip) + x1i;
					xR = (dxR * skip) + x1i;
					y1i = 0;
				} else {
					xL = x1i;
					xR = x1i;
				}
			}
			// The loop is inclusive, so clamping to height still draws the bottom row up to the
			// clamp.
			if (y3i > height) y3i = height;
			for (y = y1i; y <= y3i; y++) {
				// min and max keep the span ordered even if the edges cross because of rounding.
				int sL = GameCanvas.min(xL, xR);
				int sR = GameCanvas.max(xL, xR);
				int yL = GameCanvas.fromFixed(sL);
				int yR = GameCanvas.fromFixed(sR);
				if (yL < 0) yL = 0;
				if (yR > width) yR = width;
				// After clamping, a span whose ends crossed against either screen edge is not
				// drawn.
				if ((yL > yR && yR >= width) || (yR < yL && yR <= 0)) { }
				else {
					GameCanvas.drawLine(yL, y, yR, y);
				}
				xL += dxL;
				xR += dxR;
			}
		} else if (state == 4) {
			// General triangle
			int yEnd = y3i;
			if (y3i > height) yEnd = height;
			int dxL, dxR;
			// When the middle vertex is already above the screen, the top-to-mid edge is never
			// visible, so the left edge starts on mid-to-bot at row 0; y then starts past y2Copy
			// and the edge switch below never fires.
			if (y2i < 0) {
				dxL = (x3i - x2i) / (y3i - y2i);
				dxR = (x3i - x1i) / (y3i - y1i);
				xL = (dxL * (0 - y2i)) + x2i;
				xR = (dxR * (0 - y1i)) + x1i;
				y1i = 0;
			} else if (y1i < 0) {
				dxL = (x2i - x1i) / (y2i - y1i);
				dxR = (x3i - x1i) / (y3i - y1i);
				xL = (dxL * (0 - y1i)) + x1i;
				xR = (dxR * (0 - y1i)) + x1i;
				y1i = 0;
			} else {
				dxL = (x2i - x1i) / (y2i - y1i);
				dxR = (x3i - x1i) / (y3i - y1i);
				xL = x1i;
				xR = x1i;
			}
			// Keeps the smaller slope on the left; the swap also exchanges the mid and bot
			// coordinates, and idx1=1 records that the edge ending at the middle vertex is now the
			// right one.
			if (dxR < dxL) {
				tmp = dxL; dxL = dxR; dxR = tmp;
				tmp = xL; xL = xR; xR = tmp;
				tmp = x2i; x2i = x3i; x3i = tmp;
				tmp = y2i; y2i = y3i; y3i = tmp;
				idx1 = 1;
			}
			for (y = y1i; y <= yEnd; y++) {
				int sL = GameCanvas.min(xL, xR);
				int sR = GameCanvas.max(xL, xR);
				int yL = GameCanvas.fromFixed(sL);
				int yR = GameCanvas.fromFixed(sR);
				if (yL < 0) yL = 0;
				if (yR > width) yR = width;
				if ((yL > yR && yR >= width) || (yR < yL && yR <= 0)) { }
				else {
					GameCanvas.drawLine(yL, y, yR, y);
				}
				xL += dxL;
				xR += dxR;
				// At the middle vertex, switch the edge that ends there
				if (y == y2Copy) {
					// y2Copy keeps the unswapped middle row; after a swap, x3i/y3i hold the middle
					// vertex, so the right edge restarts from there.
					if (idx1 == 0) {
						dxL = (x3i - x2i) / (y3i - y2i);
						xL = x2i + dxL;
					} else {
						dxR = (x2i - x3i) / (y2i - y3i);
						xR = x3i + dxR;
					}
				}
			}
		}
	}

	/**
	 * Moves by the difference from the last position, so callers pass absolute offsets and
	 * translateX/Y always hold the net translation.
	 */
	private static void translateTo(int x, int y) {
		if (translateFlag) {}
		GameCanvas.translate(x - translateX, y - translateY);
		translateX = x;
		translateY = y;
	}

	// Sets the clip rectangle relative to the current translation
	private static void fillRectRelative(int x, int y, int w, int h) {
		GameCanvas.setClip(x - translateX, y - translateY, w, h);
	}

	// Narrows the clip rectangle relative to the current translation
	private static void drawRectRelative(int x, int y, int w, int h) {
		GameCanvas.clipRect(x - translateX, y - translateY, w, h);
	}

	private static void fillClippedRect(int x, int y, int w, int h) {
		int cx = GameCanvas.getClipX();      // Get clip X
		int right = cx + GameCanvas.getClipWidth();
		int cy = GameCanvas.getClipY();      // Get clip Y
		int bottom = cy + GameCanvas.getClipHeight();

		// Check if rect intersects with clip region
		if (x < right && x + w >= cx && y < bottom && y + h >= cy) {
			// Clip the rect to fit within the clip region
			if (x < cx) { w -= cx - x; x = cx; }
			// Trims the width so the rect ends at the clip edge; for a clip of 0..100, x=90 and
			// w=20 give w=10.
			if (x + w >= right) { w -= (x + w) - right; }
			if (y < cy) { h -= cy - y; y = cy; }
			if (y + h >= bottom) { h -= (y + h) - bottom; }
			GameCanvas.fillRect(x, y, w, h);
		}
	}

	// Interpolate between two colors based on ratio (0-256)
	// ratio: 0 = color2, 256 = color1
	private static int blendColor(int color1, int color2, int ratio) {
		int mask = 0xFF0000; // Start with red channel
		// Alpha starts fully opaque, and the loop below fills only the RGB bytes.
		int result = 0xFF000000;

		if (ratio <= 0) {
			return color2;
		}
		if (ratio >= 256) {
			return color1;
		}

		// Handles red, green and blue in turn, weighting each channel in place; >> 8 divides by
		// 256, and the mask drops bits that spill into the next lower channel. Example: ratio 128,
		// red 0xFF and 0 gives 0x7F0000.
		while (mask > 0) {
			result |= ((color1 & mask) * ratio + (color2 & mask) * (256 - ratio)) >> 8 & mask;
			mask >>= 8;
		}
		return result;
	}

	// Adjust brightness of a color by adding a value to all RGB channels
	// val: positive = brighter, negative = darker
	private static int adjustBrightness(int color, int val) {
		int r = ((color & 0xFF0000) >> 16) + val;
		int g = ((color & 0xFF00) >> 8) + val;
		int b = (color & 0xFF) + val;

		// Clamp values to 0-255
		if (r < 0) r = 0; else if (r > 255) r = 255;
		if (g < 0) g = 0; else if (g > 255) g = 255;
		if (b < 0) b = 0; else if (b > 255) b = 255;

		// After clamping, the fields no longer overlap, so addition acts like OR; alpha is forced
		// opaque.
		return 0xFF000000 + (r << 16) + (g << 8) + b;
	}

	/**
	 * spriteFrames[id][0] holds unsigned-byte width and height plus signed x/y offsets; scale is a
	 * fixed-point factor; flags bit 0 flips horizontally and bit 1 vertically.
	 */
	static void drawSprite(int spriteId, int scale, int x, int y, int flags) {
		int[] pixels = null;
		pixels = spritePixels[spriteId];
		int imgW = spriteFrames[spriteId][0][0] & 0xff;
		int imgH = spriteFrames[spriteId][0][1] & 0xff;
		int offX = spriteFrames[spriteId][0][2];
		int offY = spriteFrames[spriteId][0][3];
		int cropLeft = 0;
		int cropTop = 0;
		int cropRight = 0;
		int cropBottom = 0;

		// Scale the image dimensions
		int w = GameCanvas.fromFixed(imgW * scale);
		int h = GameCanvas.fromFixed(imgH * scale);

		// A sprite that scales to nothing is skipped, which also keeps w and h nonzero for the
		// texel-step divisions below.
		if (w == 0) return;
		if (h == 0) return;

		// Scale offsets
		int drawOffX = GameCanvas.fromFixed(offX * scale);
		int drawOffY = GameCanvas.fromFixed(offY * scale);

		int rowStart, rowStep;
		int colStart, colStep;
		int correctX, correctY;

		// Handle horizontal flip
		if ((flags & 1) == 0) {
			// Normal (not flipped)
			if (x + w + drawOffX > GameCanvas.getScreenWidth()) {
				cropRight = (x + w + drawOffX) - GameCanvas.getScreenWidth();
			}
			if (x + drawOffX < 0) {
				cropLeft = -(x + drawOffX);
				x = -drawOffX;
			}
			colStart = 0;
			colStep = 1;
			correctX = x + drawOffX;
		} else {
			// Flipped horizontally
			if (x - drawOffX > GameCanvas.getScreenWidth()) {
				cropLeft = (x - drawOffX) - GameCanvas.getScreenWidth();
			}
			if (x - w - drawOffX < 0) {
				cropRight = -(x - w - drawOffX);
				x += cropRight;
			}
			colStart = w - 1 - cropLeft - cropRight;
			colStep = -1;
			correctX = x - (drawOffX + w - 1);
		}

		// Handle vertical flip
		if ((flags & 2) == 0) {
			// Normal (not flipped)
			if (y > GameCanvas.getScreenHeight()) {
				cropBottom = y - GameCanvas.getScreenHeight();
			}
			if (y < 0) {
				cropTop = -(y - h);
				y = h;
			}
			rowStart = 0;
			rowStep = 1;
			correctY = y + drawOffY;
		} else {
			// Flipped vertically
			rowStart = h - 1;
			rowStep = -1;
			correctY = y - (drawOffY + h);
		}

		if ((w - cropLeft - cropRight)
				* (h - cropTop - cropBottom) < Limits.MAX_PIXELS) {
			if (w - cropLeft - cropRight <= 0) {
				return;
			}
			if (h - cropTop - cropBottom <= 0) {
				return;
			}

			int srcX, srcY;
			int destX, destY;

			srcX = colStart;
			srcY = rowStart;
			// destX and destY are fixed-point texel steps per output pixel; texX and texY start
			// past the cropped columns and rows.
			destX = GameCanvas.toFixed(imgW) / w;
			int texX = destX * cropLeft;
			destY = GameCanvas.toFixed(imgH) / h;
			int texY = destY * cropTop;
			// A vertical flip makes rowStart h-1, so writing begins at the last buffer row, and
			// destStep walks upward.
			int destIdx = srcX + srcY * (w - cropLeft - cropRight);
			int destStep = rowStep * (w - cropLeft - cropRight);
			int count = 0;

			// Render the sprite pixels
			for (srcX = cropTop; srcX < h - cropBottom; srcX++) {
				int y1 = GameCanvas.fromFixed(texY);
				int srcRowIdx = texX;
				int y1m = y1 * imgW;
				int destStart = destIdx;
				// Rows mapping outside the image are left unwritten; those past the bottom are
				// counted so the blitted height shrinks by the same amount.
				if (y1 >= 0 && y1 < imgH) { // Check if row is valid
					for (int col = cropLeft; col < w - cropRight; col++) {
						// Column lookups are clamped, so fixed-point rounding never reads past the
						// end of the image row.
						int x1 = GameCanvas.fromFixed(srcRowIdx);
						if (x1 < 0) {
							x1 = 0;
						}
						if (x1 >= imgW) {
							x1 = imgW - 1;
						}
						pixelBuffer[destIdx] = pixels[x1 + y1m];
						destIdx += colStep;
						srcRowIdx += destX;
					}

				} else if (y1 >= 0) {
					count++;
				}
				destIdx = destStart + destStep;
				texY += destY;
			}

			int finalX = correctX;
			int finalY = correctY;

			if (finished) {
				finalX += offsetX;
				finalY += offsetY;
			}

			// The scan length equals the cropped width, matching how destIdx advanced through
			// pixelBuffer.
			GameCanvas.drawRGB(pixelBuffer, 0, w - cropLeft - cropRight, finalX,
					finalY, w - cropLeft - cropRight, h - cropTop
							- cropBottom - count, true);
			return;
		} else {
			return;
		}
	}

	// Draws a sprite column by column between a top edge (top1 -> top2) and a bottom edge (bottom1 -> bottom2)
	private static void drawScaledSprite(int spriteId, int x1, int top1, int x2, int top2, int bottom2, int bottom1, int flags) {
		int[] pixels = spritePixels[spriteId];
		int imgW = spriteFrames[spriteId][0][0] & 0xFF;
		int imgH = spriteFrames[spriteId][0][1] & 0xFF;
		// A zero span would divide by zero in the step computations.
		if (x2 - x1 == 0) {
			return;
		}
		int cropX = 0;
		if (x1 < 0) {
			cropX = -x1;
		}
		if (x2 >= GameCanvas.getScreenWidth()) {
			cropX += x2 - GameCanvas.getScreenWidth() + 1;
		}
		int span = x2 - x1;
		// The vertical extent is the union of both edges, clamped to the screen, and it sets the
		// buffer height.
		int minY = GameCanvas.min(top1, top2) < 0 ? 0 : GameCanvas.min(top1, top2);
		int maxY = GameCanvas.max(bottom2, bottom1) > GameCanvas.getScreenHeight() ? GameCanvas.getScreenHeight() : GameCanvas.max(bottom2, bottom1);
		int rows = maxY - minY;
		int total = rows * (span - cropX);
		if (total < Limits.MAX_PIXELS && rows > 0) {
			// Cleared first because columns fill only the rows between their own edges.
			for (int k = 0; k < total; k++) {
				pixelBuffer[k] = 0;
			}
			int topY = GameCanvas.toFixed(top1);
			int bottomY = GameCanvas.toFixed(bottom1);
			// Fixed-point per-column steps for the top edge, the bottom edge and the texture
			// column.
			int topStep = GameCanvas.toFixed(top2 - top1) / span;
			int bottomStep = GameCanvas.toFixed(bottom2 - bottom1) / span;
			int texStepX = GameCanvas.toFixed(imgW) / span;
			int texX = 0;
			int texXFixed = 0;
			// A horizontal flip samples from the last texture column and steps backward.
			if ((flags & 0x1) != 0) {
				texX = imgW - 1;
				texXFixed = GameCanvas.toFixed(imgW - 1);
				texStepX = -texStepX;
			}
			// Columns left of the screen are skipped by advancing every interpolant by -x1
			// columns, and the span shrinks to match.
			if (x1 < 0) {
				topY -= topStep * x1;
				bottomY -= bottomStep * x1;
				texX = GameCanvas.fromFixed(texXFixed -= texStepX * x1);
				span += x1;
				x1 = 0;
			}
			if (x2 >= GameCanvas.getScreenWidth()) {
				span -= x2 - GameCanvas.getScreenWidth() + 1;
				x2 = GameCanvas.getScreenWidth() - 1;
			}
			// Stops once a column's height rounds to zero, which also guards the division on the
			// next line.
			for (int col = x1; col < x2 && GameCanvas.fromFixed(bottomY - topY) != 0; col++) {
				int texStepY = GameCanvas.toFixed(imgH) / GameCanvas.fromFixed(bottomY - topY);
				if (texX >= imgW) {
					texX = imgW - 1;
				}
				if (texX < 0) {
					texX = 0;
				}
				int dest;
				int startY;
				int texY;
				// A column starting on screen writes from its own top row, offset from minY; a
				// column starting above the screen begins at row 0 with the texture advanced by
				// the hidden part.
				if (GameCanvas.fromFixed(topY) > 0) {
					if (minY > 0) {
						dest = col - x1 + (GameCanvas.fromFixed(topY) - minY) * span;
					} else {
						dest = col - x1 + GameCanvas.fromFixed(topY) * span;
					}
					startY = topY;
					texY = 0;
				} else {
					dest = col - x1;
					startY = 0;
					texY = GameCanvas.mulFixed(texStepY, -topY);
				}
				for (int row = GameCanvas.fromFixed(startY); row < GameCanvas.fromFixed(bottomY); row++) {
					if (GameCanvas.fromFixed(texY) >= imgH) {
						texY = GameCanvas.toFixed(imgH - 1);
					}
					if (row >= GameCanvas.getScreenHeight()) {
						break;
					}
					if (row >= 0 && row < GameCanvas.getScreenHeight()) {
						pixelBuffer[dest] = pixels[texX + GameCanvas.fromFixed(texY) * imgW];
						dest += span;
					}
					texY += texStepY;
				}
				topY += topStep;
				bottomY += bottomStep;
				texX = GameCanvas.fromFixed(texXFixed += texStepX);
			}
			// After right-edge clipping nothing may remain to draw.
			if (x2 - x1 <= 0) {
				return;
			}
			int drawX = finished ? x1 + offsetX : x1;
			int drawY = finished ? minY + offsetY : minY;
			GameCanvas.drawRGB(pixelBuffer, 0, x2 - x1, drawX, drawY, x2 - x1, rows, true);
			return;
		}
	}

	/**
	 * Returns true at most once per second while fastMode is on and isFinished() is false, storing
	 * the tick time as an int.
	 */
	static boolean shouldTick() {
		if (fastMode && !isFinished()
				&& GameCanvas.getTime() - lastTickMs > 1000L) {
			lastTickMs = (int) GameCanvas.getTime();
			return true;
		}
		return false;
	}

	/**
	 * Draws only while player.speed reaches bonusLimit2. It narrows the clip to one pixel inside
	 * the border, draws five lines around (120, 170) and then restores a full-screen clip.
	 */
	private static void drawStatusBars() {
		if (player.speed >= bonusLimit2) {
			drawRectRelative(clipLeft + 1, clipTop + 1, clipWidth - 2, clipHeight - 2);

			for (int i = 0; i < 5; i++) {
				int x = GameCanvas.cos(barValues[i][0]) << 4;
				int y = GameCanvas.sin(barValues[i][0]) << 4;
				// Length 0 gives 6 and 49 gives 10, so the outer end sits between 6 and 10 scaled
				// units out, versus 20 for the inner end.
				int fillWidth = (60 + barValues[i][1]) / 10;

				// Tint the lines whose angle lies between 624 and 1416
				if (barValues[i][0] >= 624 && barValues[i][0] <= 1416) {
					GameCanvas.setColor(0xD0CCC8);
				} else {
					GameCanvas.setColor(0xFFFFFF);
				}

				GameCanvas.drawLine(120 + GameCanvas.fromFixed(x * 20),
						170 + GameCanvas.fromFixed(y * 20),
						120 - barSpacing + GameCanvas.fromFixed(x * fillWidth),
						170 + GameCanvas.fromFixed(y * fillWidth));
			}
			fillRectRelative(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		}
	}

	/**
	 * Gives each of the five bars a random angle within GameCanvas.fullAngle and a random length
	 * below 50.
	 */
	private static void initBars() {
		for (int i = 0; i < 5; i++) {
			barValues[i][0] = GameCanvas.random(0, GameCanvas.fullAngle);
			barValues[i][1] = GameCanvas.random(0, 50);
		}
	}

	private static void renderScene(boolean depthExtend) {
		// Reset each pass, so lastEventId names only an event whose x the player is on in this frame.
		lastEventId = -1;
		barSpacing = (enemyAtk[3] - enemyAtk[0]) / 10;
		// Slots go from 6 down to 0; with depthExtend each slot i is also paired with slot i+8.
		for (int i = 6; i >= 0; i--) {
			for (int j = 0; j <= (depthExtend ? 8 : 0); j += 8) {
				int index = i + j;
				// Limits drawing for this slot to rows above enemyCooldown[index].
				fillRectRelative(0, 0, GameCanvas.getScreenWidth(), enemyCooldown[index]);
				// The paired slot is drawn only when its id differs from the base slot, so the
				// same contents are not drawn twice.
				if ((j == 0) || (activeIds[index] != activeIds[index - j])) {
					if (GameCanvas.abs(enemyLevel[index]) < horizonLimit) {
						int fogLevel;
						int zValue = activeIds[index];
						// Fog rises linearly from fogStart to depth 7168, scaled to 0..256 for
						// blendColor; with fogStart 3072, depth 5120 gives (2048 << 8) / 4096 =
						// 128, an even blend.
						if (enemyDef[index] > fogStart) {
							fogLevel = ((enemyDef[index] - fogStart) << 8)
									/ (7168 - fogStart);
						} else {
							fogLevel = 0;
						}
						if (gameState != 5) {
							if (zValue == 0 && enemyDef[index] > 150) {
								int baseColor = (187 << 16)
										| (189 << 8) | 197;
								if (fogLevel > 0) {
									baseColor = blendColor(fogColor, baseColor, fogLevel);
								}
								// The low two bits and the next two bits of cellBgColor pick the
								// left and right cell offsets from the centre, each cell being
								// xStep wide.
								int quarterGrid = cellSize >> 1;
								int x1 = cellBgColor[index] & 0x3;
								int x2 = (cellBgColor[index] >> 2) & 0x3;
								int xStep = (halfTrackWidth2 << 1) / cellSize;
								int x1World = enemyAtk[index] + ((quarterGrid - x1) * -xStep);
								int x2World = enemyAtk[index] + ((quarterGrid - x2) * xStep);
								int depthZ = enemyDef[index];
								// A depth of 0 is bumped to 1 so the perspective division cannot
								// fail.
								if (depthZ == 0) {
									depthZ = 1;
								}
								int scale = GameCanvas.toFixed(cameraC) / depthZ;
								int x1Screen = originX + GameCanvas.fromFixed(x1World * scale);
								int x2Screen = originX + GameCanvas.fromFixed(x2World * scale);
								int yBase = originY - GameCanvas.fromFixed(enemySpeed[index] * scale);
								// The far edge lies enemyRange * 30 (fixed-point) beyond the near
								// depth and is projected the same way.
								int endZ = GameCanvas.fromFixed(enemyRange[index] * 30) + enemyDef[index];
								if (endZ == 0) {
									endZ = 1;
								}
								scale = GameCanvas.toFixed(cameraC) / endZ;
								x1 = originX + GameCanvas.fromFixed(x1World * scale);
								x2 = originX + GameCanvas.fromFixed(x2World * scale);
								int y2 = originY - GameCanvas.fromFixed(enemySpeed[index] * scale);
								GameCanvas.setColor(baseColor);
								// Two triangles sharing the near-left and far-right corners cover
								// the quad between the near and far edges.
								drawTriangle(x1Screen, yBase, x1, y2, x2, y2);
								drawTriangle(x1Screen, yBase, x2, y2, x2Screen, yBase);
							}
						}
						int flaginEnemy = 0;
						for (; flaginEnemy < spriteFrameCount; flaginEnemy++) {
							int item;
							// Each zValue owns a row of spriteFrameCount entries; zero means
							// empty, and the top nibble gives the entry type.
							if ((item = itemTable[zValue * spriteFrameCount + flaginEnemy]) != 0) {
								if ((item & 0xf000) == 0x3000) {
									if (index <= (j + 7)) {
										showBadge(item & 0xff, index, 0, (item & 0x800) != 0);
									}
								}
								if (gameState == 1) {
									if (eventsEnabled) {
										if ((item & 0xf000) == 0x1000) {
											int eventId = item & 0xff;
											// Event records are six ints: [1] the badge argument,
											// [2] the target layer, [3] x, [4] the z offset, [5]
											// the done flag.
											int targetId = layerData[currentLevel][flagLevel][(eventId * 6) + 2];
											int eventX = layerData[currentLevel][flagLevel][(eventId * 6) + 3];
											int zOffset = layerData[currentLevel][flagLevel][(eventId * 6) + 4];
											int done = layerData[currentLevel][flagLevel][(eventId * 6) + 5];
											int zStart = halfTrackWidth2 + zOffset;
											if (targetId == player.layer) {
												if (done == 0) {
													showBadge(layerData[currentLevel][flagLevel][(eventId * 6) + 1], index, zOffset, false);
													int pZMin = player.z - player.bounds[5 + Actor.facing];
													int pZMax = player.z + player.bounds[5 - Actor.facing];
													int zRange = zStart + 120;
													if (player.x == eventX) {
														lastEventId = eventId;
														// The event is marked done when the player's z
														// extent overlaps the window [zStart, zStart + 120]
														// on the event's x.
														if (pZMin <= zRange) {
															if (pZMax >= zStart) {
																layerData[currentLevel][flagLevel][(eventId * 6) + 5] = 1;
															}
														}
													}
												}
											}
										}
									}
								}
								// Type 0xa000 starts a ghost run with its low 12 bits as the
								// count, a 10000 timer and the index reset to 0.
								if ((item & 0xf000) == 0xa000) {
									if (player.x == zValue && player.layer <= maxLevel2) {
										ghostCount = item & 0xfff;
										ghostTimer = 10000;
										ghostIndex = 0;
									}
								}
							}
						}
					}
				}
			}
			// Actors for slot i are drawn after its surfaces and before nearer slots, so they
			// overlay them; enemyFlags holds the actor count.
			for (int j = 0; j <= (depthExtend ? 8 : 0); j += 8) {
				int index = i + j;
				fillRectRelative(0, 0, GameCanvas.getScreenWidth(), enemyCooldown[index]);
				if ((j == 0) || (activeIds[index] != activeIds[index - j])) {
					if ((GameCanvas.abs(enemyLevel[index]) < horizonLimit) && (index <= (j + 7))) {
						Actor[] actors = enemy[index];
						int actCount = enemyFlags[index];
						for (int k = 0; k < actCount; k++) {
							actors[k].draw();
						}
					}
				}
			}
		}

		if (eventList != null) {
			for (int i = 0; i < eventList.length; i++) {
				int event;
				// Packed layout: type in bits 28 and up, x in bits 18-27, length in bits 12-17,
				// payload in bits 0-11. For example, type 1, x 5, length 3 gives endX 8.
				int eventX = (event = eventList[i]) >> 18 & 0x3ff;
				if (player.x == eventX) {
					int type = event >> 28;
					int endX = eventX + (event >> 12 & 0x3f);
					int payload = event & 0xfff;
					switch (type) {
						case 1:
							setupBar(payload, 0, eventX, endX);
							break;
						default:
							break;
					}
				}
			}
		}

		// Restores the full-screen clip that the per-slot clipping narrowed.
		fillRectRelative(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
	}
}
