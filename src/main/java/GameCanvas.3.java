/*
 * Runs the game's frame loop and screen plumbing on a MIDP Canvas, holding nearly all game state
 * in static fields. Each paint call first shows the 176x208 back buffer doubled to 352x416, then
 * advances time, lets tickGameState draw the next frame into that buffer, overlays the softkey bar
 * and steps the key state machine. Key callbacks feed the live keys[] array, and paint copies it
 * into keyStates[] once per frame. Other helpers build pre-scaled sprite images, wrap and draw
 * text, save progress to a record store and read track and curve data through DataReader.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	private static int[][] layoutTable;
	private static int[] valueTable;
	static Graphics screenGraphics;
	private static Image bufferImage;
	private static Graphics bufferGraphics;

	/** Key states as seen by the current frame (copied from keys[] each frame). */
	static byte[] keyStates;

	/**
	 * Live key states: positive values count the frames a key is held,
	 * negative values mark a release that is cleared on the next frame.
	 */
	private static byte[] keys;
	private static byte[] byteTable;
	static boolean paused;
	private static long now;
	private static boolean running;
	private static int animTick;
	private static int frameDelta;
	private static long deadline;
	private static long startTime;

	private Image backBuffer = null;
	private Graphics offscreenGraphics;
	/**
	 * Holds the 176x208 back buffer read by getRGB in paint, so it needs at least 36608 ints.
	 */
	private static int[] pixelBuffer;
	/**
	 * Receives the doubled 352x416 frame, so it needs at least 146432 ints.
	 */
	private static int[] doubledPixels;

	private static int gameState;
	private static int previousScreen;
	private static int returnScreen;
	private static byte screenTicks;
	static boolean screenChanged;
	private static boolean dirty;
	private static boolean wasDirty;
	/**
	 * True for the whole frame after a setScreen call, because paint copies screenSwitchPending
	 * into it only at the end of a frame.
	 */
	private static boolean screenSwitched;
	private static boolean screenSwitchPending;
	private static int lastLevel;
	private static long lastTime;
	private static boolean confirmPressed;
	private static int[] selections;
	private static boolean canExit;
	private static boolean busy;
	private static boolean[] flags;
	private static byte[] tileData;
	static int currentItem;
	static boolean firstRun;
	static int[] playerStats;
	private static boolean optionFlag;
	private static boolean progressFlag;
	private static int rank;
	static Sprite[] sprites;
	private static int[] pixelBuffer2;
	/**
	 * Per slot, a byte pair per scaled copy giving the draw offset that drawSprite adds to the
	 * centre point.
	 */
	private static byte[][] scaledOffsets;
	private static Image[][] imageSets;
	private static Sprite[] fonts;
	private static int menuIndex;
	private static boolean dirtyFlag;
	private static short[] shortTable;
	private static short[][] curveTable;
	private static int listOffset;
	private static int listCursor;
	private static int phase;
	private static boolean animDone;
	private static int previousState;
	private static int bestLap;
	private static int savedTotal;
	private static boolean hasSave;
	private static int[] carUpgrades;
	private static int[] codeTable;
	private static int leftIcon;
	private static int rightIcon;
	private static boolean showSoftkeyBar;
	private static int rightArrowFrame;
	private static int leftArrowFrame;
	private static boolean crashed;
	private static int achievedBits;
	private static int progressBits;
	private static int cash;
	private static int unlockMask;
	private static int distance;
	private static String playerName;
	private static int gearIndex;
	private static int trackLevel;
	private static int engineLevel;
	private static int brakeLevel;
	private static int currentRow;
	private static int currentColumn;
	private static int currentStage;
	private static int careerMode;
	private static int lapCount;
	private static int selectedCar;
	private static int carModel;
	private static int carBody;
	private static int carSpoiler;
	private static int carInterior;
	private static int carNumber;
	private static int lastTouchX;
	private static int bonusPoints;
	private static int[] garageSlots;
	private static int tickCount;

	/**
	 * The image shown here is the one drawn during the previous paint, because the blit happens
	 * before tickGameState draws into backBuffer.
	 */
	public final void paint(Graphics graphics2D) {
		// Left/Right
		int x = 0;
		// Top/Bottom
		int y = 0;

		if (backBuffer == null) {
			backBuffer = Image.createImage(getWidth(), getHeight());
			offscreenGraphics = backBuffer.getGraphics();
		}
		backBuffer.getRGB(pixelBuffer, 0, 176, 0, 0, 176, 208);
		// scale the 176x208 back buffer up by two in both directions
		for (int i = 0; i < 208; i++) {
			// Source row i starts at i*176; destination row 2i of the 352-wide buffer starts at
			// i*704. For i = 1 that is 176 and 704, filling rows 2 and 3.
			int i2 = i * 176;
			int i3 = i2 << 2;
			for (int i4 = 0; i4 < 176; i4++) {
				int i5 = pixelBuffer[i2 + i4];
				int i6 = i3 + (i4 << 1);
				doubledPixels[i6] = i5;
				doubledPixels[i6 + 1] = i5;
			}
			// Each doubled row is copied once into the row below it, which gives the vertical
			// doubling without a second pixel loop.
			System.arraycopy(doubledPixels, i3, doubledPixels, i3 + 352, 352);
		}
		graphics2D.drawRGB(doubledPixels, 0, 352, x, y, 352, 416, false);

		if (running && !paused) {
			// for when we need to know if the menu
			// has just changed
			wasDirty = dirty;
			// wasDirty keeps the previous frame's flag, so screen code can tell whether the menu
			// changed on the last frame.
			dirty = false;
			now = System.currentTimeMillis();
			// deadline holds the time of the previous frame. The gap is clamped to 0..1000 ms, so
			// a clock step back or a long stall advances startTime by at most one second.
			frameDelta = ((int) (now - deadline));
			if (frameDelta < 0) {
				frameDelta = 0;
			}
			if (frameDelta > 1000) {
				frameDelta = 1000;
			}
			deadline = now;
			startTime += frameDelta;

			animTick++;

			try {
				// Game drawing goes through screenGraphics, which is set to the back buffer's
				// Graphics before each tick.
				screenGraphics = offscreenGraphics;

				tickGameState();

				Graphics g = screenGraphics;

				// The softkey bar needs sprite 30 and fonts[0]. A leftIcon or rightIcon of -1
				// draws nothing, -2 draws a plain triangle, and any other value is a label id
				// drawn next to an arrow frame.
				if ((fonts != null) && (sprites[30] != null)) {
					if (showSoftkeyBar) {
						g.setColor(11020336);
						g.fillRect(0, 193, 176, 20);
					}
					if (fonts[0] != null) {
						if (gameState == 52) {
							fonts[0].setColor(0);
						} else {
							fonts[0].setColor(1);
						}
						if (leftIcon != -1) {
							if (leftIcon == -2) {
								screenGraphics.setColor(16777215);
								screenGraphics.fillTriangle(0, 199, 10, 199, 5, 207);
							} else {
								sprites[30].paintFrame(g, leftArrowFrame, 3, 208, 0);
								fonts[0].drawString(g, DataReader.labelById(leftIcon), 17, 198, 0);
							}
						}
						if (rightIcon != -1) {
							if (rightIcon == -2) {
								screenGraphics.setColor(16777215);
								screenGraphics.fillTriangle(167, 199, 175, 199, 172, 207);
							} else {
								sprites[30].paintFrame(g, rightArrowFrame, 173, 208, 0);
								fonts[0].drawString(g, DataReader.labelById(rightIcon), 158, 198, 24);
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception from the tick is printed and its text drawn on the back buffer, so
				// it appears on the next paint instead of stopping the loop.
				e.printStackTrace();
				screenGraphics.setColor(16711680);
				String exception1 = e.toString().substring(0, 15);
				String exception2 = e.toString().substring(16,
						e.toString().length() - 1);
				screenGraphics.drawString(exception1, 0, 40, 0);
				screenGraphics.drawString(exception2, 0, 60, 0);
				screenGraphics.drawString(e.getMessage(), 0, 80, 0);
			}

			System.currentTimeMillis();
			// Collection is forced whenever free heap falls under 20000 bytes, checked once per
			// frame.
			if (Runtime.getRuntime().freeMemory() < 20000L) {
				System.gc();
			}

			// keyStates gets this frame's snapshot before keys advances, so a press reads 1 on its
			// first frame and a release reads negative for exactly one frame.
			int keyIndex = 0;
			for (; keyIndex < 20; keyIndex++) {
				keyStates[keyIndex] = keys[keyIndex];
				if (keys[keyIndex] != 0) {
					if (keys[keyIndex] < 0) {
						keys[keyIndex] = 0;
						continue;
					}
					// The hold count stops at 126 so the byte can never wrap past 127 into a
					// negative release value.
					if (keys[keyIndex] < 126) {
						keys[keyIndex]++;

						// the last two buttons only report a single press
						if (keyIndex >= 18) {
							// For buttons 18 and 19, a press read as 1 becomes 2 and then -2, so
							// the next frame sees -2 as a release and the slot is then cleared.
							keys[keyIndex] = (byte) -keys[keyIndex];
						}
					}
				}
			}
			// In states 58 to 94 except 72, and in states 18 and 53, all live key input is wiped
			// after the snapshot, so held keys never carry into the next frame.
			if (((gameState > 57) && (gameState <= 94) && (gameState != 72))
					|| (gameState == 18) || (gameState == 53)) {
				int i5 = 0;
				for (; i5 < 20; i5++) {
					keys[i5] = 0;
				}
			}
			screenSwitched = screenSwitchPending;
			screenSwitchPending = false;
		}
	}

	/**
	 * Only one button counts as held at a time: a new press turns every other held button into a
	 * release.
	 */
	protected final void keyPressed(int keyCode) {
		byte button = keyToButton(keyCode);
		// A press of a button that is already held is ignored, so its hold count is not reset.
		if (keys[button] > 0) {
			return;
		}
		for (int i = 0; i < 20; i++) {
			if ((keys[i] > 0) && (button != i)) {
				keys[i] = (byte) -keys[i];
			}
		}
		keys[button] = 1;
	}

	protected final void keyRepeated(int keyCode) {
	}

	/**
	 * Releases are ignored in states 57 to 94 except 72, and in states 17, 18 and 53, where paint
	 * clears the keys itself.
	 */
	protected final void keyReleased(int keyCode) {
		if (((gameState < 57) || (gameState > 94) || (gameState == 72))
				&& (gameState != 18) && (gameState != 53)
				&& (gameState != 17)) {
			byte button = keyToButton(keyCode);
			if (keys[button] > 0) {
				keys[button] = (byte) -keys[button];
			}
		}
	}

	/**
	 * Math.abs folds negative device key codes onto the same cases. Codes 48 to 57, the MIDP digit
	 * keys 0 to 9, become buttons 1 to 10, and any unmapped code lands in slot 0.
	 */
	private static byte keyToButton(int keyCode) {
		switch (Math.abs(keyCode)) {
		case 1:
			return 11;
		case 2:
			return 12;
		case 3:
			return 13;
		case 4:
			return 14;
		case 5:
			return 15;
		case 6:
			return 18;
		case 7:
			return 19;
		case 35:
			return 17;
		case 42:
			return 16;
		case 48:
			return 1;
		case 49:
			return 2;
		case 50:
			return 3;
		case 51:
			return 4;
		case 52:
			return 5;
		case 53:
			return 6;
		case 54:
			return 7;
		case 55:
			return 8;
		case 56:
			return 9;
		case 57:
			return 10;
		}
		return 0;
	}

	/**
	 * Clears both the live and the snapshot arrays, so a key still held is not seen again until it
	 * is pressed afresh.
	 */
	private static void clearKeys() {
		int i = 0;
		for (; i < 20; i++) {
			keyStates[i] = 0;
			keys[i] = 0;
		}
	}

	private static boolean anyKeyReleased() {
		// Slot 0 is skipped, so releasing an unmapped key never counts.
		int i = 1;
		for (; i < 20; i++) {
			if (keyStates[i] < 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Every screen change goes through here, so previousScreen, the tick counter and both change
	 * flags stay consistent. Entering screen 12 or 42 also resets the list scroll position.
	 */
	private static void setScreen(int i) {
		previousScreen = gameState;
		gameState = i;
		screenTicks = 0;
		screenChanged = true;
		screenSwitchPending = true;
		if ((gameState == 12) || (gameState == 42)) {
			listCursor = 0;
			listOffset = 0;
		}
	}

	/**
	 * setScreen runs first, and returnScreen is set only after it, so returnToScreen later goes to
	 * j.
	 */
	static void openScreen(int i, int j) {
		setScreen(i);
		returnScreen = j;
	}

	private static void returnToScreen() {
		setScreen(returnScreen);
	}

	/**
	 * setScreen overwrites previousScreen with the current screen, so two calls in a row switch
	 * back and forth between the same two screens.
	 */
	private static void restorePreviousScreen() {
		setScreen(previousScreen);
	}

	/**
	 * Must run before paint ticks the game, because paint and the drawing helpers index sprites,
	 * fonts and the key arrays.
	 */
	private static void initGame() {
		Track.active = null;
		menuIndex = 0;
		dirtyFlag = false;
		crashed = false;
		firstRun = true;

		sprites = new Sprite[54];

		fonts = new Sprite[2];

		// Sprite.sharedPixels and pixelBuffer2 share one 10000-int array, which buildScaledSprite
		// reads from.
		Sprite.sharedPixels = pixelBuffer2 = new int[10000];

		tileData = new byte[6];

		playerStats = new int[22];
		selections = new int[10];
		flags = new boolean[10];
		canExit = true;
		lastLevel = -1;
		DataReader.initReader(7, 100);
		busy = false;
		progressFlag = false;
		tileData[4] = -1;
		tileData[1] = 0;
		tileData[2] = 0;
		tileData[0] = 1;
		tileData[3] = 0;
		tileData[5] = 0;
		optionFlag = true;
		phase = 0;
		animDone = false;
		confirmPressed = true;
	}

	/**
	 * Renders a sprite frame (optionally with an overlay frame) and builds
	 * frameCount scaled copies of it for drawSprite.
	 */
	private static void buildScaledSprite(int slot, int baseSprite,
			int baseFrame, int overlaySprite, int overlayFrame, int frameCount) {
		int overlayDrawX = 0;
		int overlayDrawY = 0;

		int bounds[] = new int[4];
		sprites[baseSprite].getFrameBounds(bounds, baseFrame, 0, 0, 0);
		int canvasLeft = bounds[0];
		int canvasTop = bounds[1];
		int canvasW = bounds[2] - canvasLeft;
		int canvasH = bounds[3] - canvasTop;

		// With an overlay, the overlay's bounds are shifted by the base frame's top-left, and the
		// canvas grows to cover the union of both frames.
		if (overlaySprite >= 0) {
			sprites[overlaySprite].getFrameBounds(bounds, overlayFrame, 0, 0, 0);

			overlayDrawX = canvasLeft;
			overlayDrawY = canvasTop;

			bounds[0] += canvasLeft;
			bounds[2] += canvasLeft;
			bounds[1] += canvasTop;
			bounds[3] += canvasTop;

			if (bounds[0] < canvasLeft) {
				canvasW += canvasLeft - bounds[0];
				canvasLeft = bounds[0];
			}
			if (bounds[1] < canvasTop) {
				canvasH += canvasTop - bounds[1];
				canvasTop = bounds[1];
			}
			if (bounds[2] > canvasLeft + canvasW) {
				canvasW = bounds[2] - canvasLeft;
			}
			if (bounds[3] > canvasTop + canvasH) {
				canvasH = bounds[3] - canvasTop;
			}
		}

		Image fullSize = Image.createImage(canvasW, canvasH);
		Graphics sg = fullSize.getGraphics();
		
		// magenta is the colour key, as the device actually displays it
		int collkeyc = sg.getDisplayColor(0xff00ff) & 0xffffff;
		
		// The canvas is filled with magenta first, so untouched pixels read back as the colour
		// key.
		sg.setColor(0xff00ff);
		sg.fillRect(0, 0, canvasW, canvasH);
		if (overlaySprite >= 0) {
			sprites[overlaySprite].paintFrame(sg, overlayFrame, -canvasLeft
					+ overlayDrawX, -canvasTop + overlayDrawY, 0);
		}
		sprites[baseSprite].paintFrame(sg, baseFrame, -canvasLeft, -canvasTop, 0);

		// After this call the code reads pixelBuffer2 as rows of canvasW pixels, so
		// canvasW*canvasH must fit in its 10000 ints.
		GameCanvas.shiftImagePixels(fullSize, pixelBuffer2, 0, canvasW, 0, 0,
				canvasW, canvasH);
		System.gc();

		int[] frameRGB = new int[canvasW * canvasH];
		byte[] offsets = new byte[frameCount << 1];
		Image[] images = new Image[frameCount];

		for (int scaleIndex = 0; scaleIndex < frameCount; scaleIndex++) {

			// Scales are 4.12 fixed point from 1/frameCount up to 1. With frameCount 4 they are
			// 1024, 2048, 3072 and 4096, so a 40-pixel width gives copies 10, 20, 30 and 40 wide.
			int scale = (scaleIndex + 1 << 12) / frameCount;
			int w = canvasW * scale >> 12;
			int h = canvasH * scale >> 12;

			if (w < 1) {
				w = 1;
			}
			if (h < 1) {
				h = 1;
			}
			// Offsets are stored as bytes, so the scaled bounds must stay within -128..127.
			offsets[scaleIndex << 1] = (byte) (bounds[0] * scale >> 12);
			offsets[(scaleIndex << 1) + 1] = (byte) (bounds[1] * scale >> 12);

			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Nearest-neighbour sampling works outward from the centre. Dividing by scale
					// maps each target pixel back to its source, and the result is clamped to the
					// canvas edges.
					int srcX = (x - (w >> 1) << 12) / scale + (canvasW >> 1);
					int srcY = (y - (h >> 1) << 12) / scale + (canvasH >> 1);
					if (srcX < 0) {
						srcX = 0;
					}
					if (srcX >= canvasW) {
						srcX = canvasW - 1;
					}
					if (srcY < 0) {
						srcY = 0;
					}
					if (srcY >= canvasH) {
						srcY = canvasH - 1;
					}
					int p = pixelBuffer2[srcX + srcY * canvasW];
					// Rewriting key-coloured pixels as 0xff00ff leaves their alpha at zero, and
					// createRGBImage with alpha processing then makes them transparent.
					if ((p & 0xffffff) == collkeyc) {
						p = 0xff00ff;
					}
					frameRGB[x + y * w] = p;
				}
			}
			images[scaleIndex] = Image.createRGBImage(frameRGB, w, h, true);
		}
		// Both arrays are indexed by slot and later read by drawSprite, which expects one offset
		// pair per image.
		scaledOffsets[slot] = offsets;
		imageSets[slot] = images;
		System.gc();
	}

	/**
	 * Picks the pre-scaled copy that matches scale, a 4.12 value capped at 4096, and returns its
	 * index. Scale is expected to be positive.
	 */
	static int drawSprite(int slot, int scale, int centreX, int centreY, int transformIndex) {
		Image[] images = imageSets[slot];
		int m = images.length;
		if (scale > 4096) {
			scale = 4096;
		}
		// The frame is (m*scale-1)>>12. With 4 copies, scale 4096 gives 16383>>12 = 3 and scale
		// 1024 gives 4095>>12 = 0.
		int frame = m * scale - 1 >> 12;
		int k = frame << 1;
		byte[] offsets = scaledOffsets[slot];
		int i1 = centreX + (offsets[k] << 0);
		int j1 = centreY + (offsets[k + 1] << 0);
		Image image = images[frame];

		// Every sprite is drawn 3 pixels lower than its stored offset.
		j1 += 3;
		screenGraphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
				Sprite.transforms[transformIndex], i1, j1, 0);

		return frame;
	}

	/**
	 * Trims the rectangle to the current clip before filling it and draws nothing when the two do
	 * not overlap.
	 */
	private static void fillClippedRect(int x, int y, int width, int height) {
		int clipX;
		int clipRight = (clipX = screenGraphics.getClipX())
				+ screenGraphics.getClipWidth();
		int clipY;
		int clipBottom = (clipY = screenGraphics.getClipY())
				+ screenGraphics.getClipHeight();
		if ((x < clipRight) && (x + width >= clipX) && (y < clipBottom) && (y + height >= clipY)) {
			if (x < clipX) {
				int i1 = clipX - x;
				x += i1;
				width -= i1;
			}
			if (x + width >= clipRight) {
				int j1 = x + width - clipRight;
				width -= j1;
			}
			if (y < clipY) {
				int k1 = clipY - y;
				y += k1;
				height -= k1;
			}
			if (y + height >= clipBottom) {
				int l1 = y + height - clipBottom;
				height -= l1;
			}
			screenGraphics.fillRect(x, y, width, height);
		}
	}

	static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Returns the index where the line starting at start should break: the last space before the
	 * width runs out, a newline, or the string end. If the first word alone is too wide, the break
	 * comes right after it. For example, with "ab cd", a width of 20, words 12 wide and a space 4
	 * wide, the total reaches 28, so the function returns 2, the space.
	 */
	private static int findLineBreak(String s, int fontIndex, int start,
			int availableWidth) {
		int offset = start;
		int length = s.length();
		int lineBreakPos = start;
		int wordStartIndex = start;
		boolean findingWordEnd = true;
		int lineWidth = 0;
		while (lineWidth < availableWidth) {
			// check for end of string
			if (offset == length) {
				if (findingWordEnd) {
					fonts[fontIndex].measureRange(s, wordStartIndex, offset);
					lineWidth += Sprite.measuredWidth;
				}
				if (lineWidth >= availableWidth) {
					// When the line started at start and overflowed before any break point, the
					// break goes after this over-long word so the caller always moves forward.
					if (lineBreakPos == start) {
						lineBreakPos = offset;
					}
				} else {
					lineBreakPos = offset;
				}
				break;
			}

			// check for a line break
			char thisChar = s.charAt(offset);
			if (thisChar == '\n') {
				if (findingWordEnd) {
					fonts[fontIndex].measureRange(s, wordStartIndex, offset);
					lineWidth += Sprite.measuredWidth;
				}
				if (lineWidth >= availableWidth) {
					if (lineBreakPos == start) {
						lineBreakPos = offset;
					}
				} else {
					lineBreakPos = offset;
				}
				break;
			}

			// deal with word
			if (findingWordEnd) {
				if (thisChar != ' ') {
					offset++;
					continue;
				}

				fonts[fontIndex].measureRange(s, wordStartIndex, offset);
				lineWidth += Sprite.measuredWidth;

				// are we at a wrap point, this is
				// an end of line
				if (lineWidth >= availableWidth) {
					if (lineBreakPos == start) {
						lineBreakPos = offset;
					}
					break;
				}
				lineBreakPos = offset;
				findingWordEnd = false;
				continue;
			}

			// find the next word start
			if (thisChar == ' ') {
				// Spaces are counted with the width of character entry 3 of the font and are never
				// measured through measureRange.
				lineWidth += fonts[fontIndex].charWidths[3];
				offset++;
				continue;
			}
			wordStartIndex = offset;
			findingWordEnd = true;
		}
		return lineBreakPos;
	}

	/**
	 * Decodes the bytes as UTF-8, wraps the text and encodes it again, returning null if either
	 * conversion fails.
	 */
	private static byte[] wrapTextBytes(byte[] buffer, int fontIndex,
			int availableWidth) {
		try {
			String temp;
			temp = wrapText(new String(buffer, "UTF-8"), fontIndex,
					availableWidth);
			return temp.getBytes("UTF-8");
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Replaces the character at each break with a newline. The length never changes, so indices
	 * found in s stay valid in the result. An empty string comes back unchanged.
	 */
	private static String wrapText(String s, int fontIndex, int availableWidth) {
		int length = s.length();
		String drawStringNode = new String(s);
		int offset = 0;
		while (offset < length) {
			int rangeSplit = findLineBreak(s, fontIndex, offset, availableWidth);
			// A break at the current offset that is not a newline means no break point was found,
			// so the rest of the text is left on one line and the loop ends.
			if (rangeSplit == offset && s.charAt(rangeSplit) != '\n') {
				rangeSplit = length;
			}
			if (rangeSplit < length) {
				drawStringNode = new StringBuffer().append(drawStringNode.substring(0, rangeSplit)).append('\n').append(drawStringNode.substring(rangeSplit + 1)).toString();
			}
			offset = rangeSplit + 1;
		}
		return drawStringNode;
	}

	private static void drawLabelById(int key, int fontIndex, int x, int y,
			int colourIndex) {
		fonts[fontIndex].drawString(screenGraphics, DataReader.labelById(key),
				x, y, colourIndex, false);
	}

	private static void drawText(String s, int fontIndex, int x, int y,
			int colourIndex) {
		fonts[fontIndex].drawString(screenGraphics, s, x, y, colourIndex, false);
	}

	/**
	 * Decodes UTF-8 text and draws it at x = 88; the x argument is ignored.
	 */
	private static void drawTextBytes(byte[] buffer, int fontIndex, int x,
			int y, int colourIndex) {
		try {
			final String label = new String(buffer, "UTF-8");
			drawText(label, fontIndex, 88, y, colourIndex);
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns the width of the decoded text, or 0 if decoding fails.
	 */
	private static int measureTextBytes(byte[] buffer, int fontIndex, int x,
			int y, int colourIndex) {
		try {
			final String label = new String(buffer, "UTF-8");
			return fonts[0].drawTextWidth(screenGraphics, label, 88, y, 3);
		} catch (Exception ex) {
		}
		return 0;
	}

	private static int measureText(String s, int fontIndex, int x, int y,
			int colourIndex) {
		return fonts[0].drawTextWidth(screenGraphics, s, x, y,
				colourIndex);
	}

	/**
	 * Writes a fixed 118-byte record with multi-byte values little-endian. The career block from
	 * byte 7 to byte 101 is written only when careerMode is non-zero and stays zero otherwise. Any
	 * failure is silently ignored.
	 */
	private static void saveGame() {
		try {
			byte buffer[] = new byte[118];
			buffer[0] = (byte)lastLevel;
			buffer[1] = (byte)(progressFlag ? 1 : 0x0);
			buffer[2] = (byte)rank;
			buffer[3] = (byte)(optionFlag ? 1 : 0x0);
			buffer[4] = (byte)(confirmPressed ? 1 : 0x0);
			buffer[5] = (byte)previousState;
			buffer[6] = (byte)careerMode;
			if (careerMode != 0) {
				buffer[7] = (byte)carModel;
				buffer[8] = (byte)carBody;
				buffer[9] = (byte)carSpoiler;
				buffer[10] = (byte)carInterior;
				buffer[11] = (byte)carNumber;
				writeInt(buffer, 12, achievedBits);
				writeInt(buffer, 16, cash);
				writeInt(buffer, 20, progressBits);
				writeInt(buffer, 24, distance);
				writeInt(buffer, 28, savedTotal);
				writeInt(buffer, 32, unlockMask);
				if (playerName != null) {
					buffer[33] = (byte)playerName.getBytes("UTF-8").length;
					byte buf[] = playerName.getBytes("UTF-8");
					copyArray(buf, 0, buffer, 37, buf.length);
				}
				buffer[77] = (byte)bestLap;
				buffer[78] = (byte)gearIndex;
				buffer[79] = (byte)trackLevel;
				writeInt(buffer, 80, engineLevel);
				buffer[84] = (byte)brakeLevel;
				buffer[85] = (byte)currentRow;
				buffer[86] = (byte)currentColumn;
				writeInt(buffer, 87, currentStage);
				buffer[91] = (byte)lapCount;
				buffer[92] = (byte)(hasSave ? 1 : 0x0);
				buffer[93] = (byte)selectedCar;
				for (int j = 0; j < 8; j++) {
					buffer[94 + j] = (byte)carUpgrades[j];
				}
			}
			writeInt(buffer, 102, lastTouchX);
			writeInt(buffer, 106, bonusPoints);
			for (int j = 0; j < 8; j++) {
				buffer[110 + j] = (byte)garageSlots[j];
			}
			RecordStore rs = null;
			// The store is created on first save. Record 1 is then overwritten on later saves, so
			// only one save record is ever kept.
			rs = RecordStore.openRecordStore("FerrariGT", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, buffer, 0, buffer.length);
			} else {
				rs.addRecord(buffer, 0, buffer.length);
			}
		} catch (Exception e) {
		}
	}

	/** Writes value little-endian and returns the index after it. */
	private static int writeInt(byte buffer[], int index, int value) {
		buffer[index++] = (byte)value;
		buffer[index++] = (byte)(value >>> 8);
		buffer[index++] = (byte)(value >>> 16);
		buffer[index++] = (byte)(value >>> 24);
		return index;
	}

	/**
	 * Each byte is masked with 0xff before shifting so that sign extension does not corrupt the
	 * higher bytes. Bytes 04 03 02 01 read back as 0x01020304.
	 */
	private static int readInt(byte buffer[], int index) {
		return (buffer[index++] & 0xff) | (buffer[index++] & 0xff) << 8
				| (buffer[index++] & 0xff) << 16
				| (buffer[index] & 0xff) << 24;
	}

	private static void copyArray(Object src, int src_position, Object dst,
			int dst_position, int length) {
		System.arraycopy(src, src_position, dst, dst_position, length);
	}

	/**
	 * Load a track from the map file.
	 */
	private static int loadTrackData(int trackIndex, Track track) {
		// Stays -1 only if reading fails before the first count. Otherwise the first count is
		// returned even if a later read throws.
		int result = -1;

		try {
			DataReader.open("/6");
			DataReader.seek(trackIndex);
			track.setDefaults(0, 0, 0, 0);
			result = DataReader.readCount();
			DataReader.readCount();
			// The fields must be read in exactly this order, since each read moves the DataReader
			// position.
			track.trackWidth = (DataReader.readByte() << 12);
			track.friction = (DataReader.readRange(
					(DataReader.readByte() / 5), 8));

			for (int i = 0; i < 4; ++i) {
				int value = DataReader.readByte();
				// Converts a raw byte to 4.12 fixed point times 10/36. A raw value of 36 gives
				// (36<<12)*10/36 = 40960, which is 10.0.
				track.sectionLengths[i] = (value << 12) * 10 / 36;
			}
			track.startLimit = (track.sectionLengths[1] - 20);
			int count = DataReader.readCount();
			track.curveOffsets = new int[count + 1];

			track.curveOffsets[0] = 0;
			for (int i = 0; i < count; ++i) {
				int value = DataReader.readByte();
				track.curveOffsets[i + 1] = (value << 12) * 10 / 36;
			}

			track.params = new short[12];

			// A count of 100 becomes (1000<<12)/1000 = 4096, which is 1.0 in 4.12 fixed point.
			track.params[0] = (short)((DataReader.readCount() * 10 << 12) / 1000);
			track.params[1] = (short)((DataReader.readCount() * 10 << 12) / 1000);
			track.params[2] = (short)(DataReader.readCount() * 100);
			track.maxSpeed = track.params[2];
			track.params[4] = (short)DataReader.readCount();
			track.params[5] = (short)DataReader.readCount();
			track.params[6] = (short)DataReader.readCount();
			track.params[7] = (short)DataReader.readCount();
			track.params[8] = (short)DataReader.readCount();
			int value9 = DataReader.readCount();
			track.params[9] = (short)(value9 * 10);
			track.params[10] = (short)DataReader.readCount();
			track.params[11] = (short)DataReader.readCount();
			// Only mode 0 keeps the six lane tables of 3-byte records, in the shared static
			// Track.laneBytes. Other modes skip them so the pitch byte after them is still read
			// from the right place.
			if (track.mode == 0) {
				Track.laneBytes = new byte[6][];

				for (int lane = 0; lane < 6; ++lane) {
					int laneCount = DataReader.readCount();
					Track.laneBytes[lane] = new byte[laneCount * 3];
					if (laneCount > 0) {
						DataReader.readBytes(Track.laneBytes[lane], 0,
								laneCount * 3);
					}
				}
			} else {
				for (int lane = 0; lane < 6; ++lane) {
					int laneCount = DataReader.readCount();
					DataReader.skip(laneCount * 3);
				}
			}

			track.pitch = (byte)DataReader.readCount();
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Seeks records 1 and 2 of the file DataReader currently has open, without opening one itself.
	 * Any failure leaves the tables partly filled.
	 */
	private static void loadCurveTables() {
		shortTable = new short[560];
		curveTable = new short[2][4];

		try {
			int codeCount = codeTable.length;

			int i;
			for (i = 0; i < shortTable.length; ++i) {
				shortTable[i] = 0;
			}

			for (i = 0; i < codeCount; ++i) {
				// Builds the reverse lookup from code value to position in codeTable. Every code
				// must lie in 0..559, and codes not in codeTable stay 0.
				shortTable[codeTable[i]] = (byte)i;
			}

			for (i = 0; i < 2; ++i) {
				DataReader.seek(i + 1);

				for (int j = 0; j < 4; ++j) {
					curveTable[i][j] = (short)DataReader.readByte();
				}
			}
		} catch (Exception e) {
			return;
		}
	}
}
