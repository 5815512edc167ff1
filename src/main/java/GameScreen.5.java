/*
 * Drives a horizontally scrolling picker over fixed-size records in recordTable, along with a
 * paged message overlay, a blink or countdown timer and a small entry list, all held in static
 * state. rebuildList filters records into levelOrder3, loads the panels and starts a slide-in.
 * updateTransition then advances the slide-in or a left or right slide on each tick and, once
 * idle, passes keys to onKeyAction. drawSelection or drawFocusedItem paint the focused record
 * between its wrap-around neighbours, with its level bars and stat panels. After releaseList,
 * another rebuildList must run before anything here is drawn again.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Renderable {
	private static final int STATE_IDLE = 1;
	private static final int STATE_MOVE_LEFT = 2;
	private static final int STATE_MOVE_RIGHT = 3;
	private static final int DARK_COLOR = 0xB3000000;
	private static final int LIGHT_COLOR = 0x16FFFFFF;
	/**
	 * Horizontal distance in pixels between the centre item and each neighbour drawn beside it.
	 */
	private static final int GRID_SPACING = 166;

	// size of one record in recordTable
	private static final int CHAIN_SPACING = 17;

	/**
	 * Used both for the marker sprite under the centre item and as the base of the stat columns,
	 * which start 14 pixels lower.
	 */
	private static final int DETAILS_Y = 137;

	static int bounceTick;
	static int cursorX;
	static int cursorPos;
	static int currentSlot;
	static int currentCol;
	static int rowCount;
	static int scrollPos;
	static String bottomText;
	static String bottomLabel;
	static int costIndex;
	static int lastValue;
	static int currentRow;
	static int menuIndex;
	static final int[] levelTable;
	static int[] itemCounts;
	static int columnIndex;
	static boolean inputLocked;
	static int selectedSlot;
	public static final int[] bonusIds;
	/**
	 * As read here, each record holds these fields: 0 an id, 1 a kind, 2 a type, 3 the main sprite
	 * slot, 4 an overlay sprite slot or -1, 5 to 8 the values read by the getSelected getters, 9 a
	 * bitmask of selectable levels, 10 an offset into iconIds for level colours, 11 a label frame
	 * and 12 to 14 three frames for the info panel.
	 */
	static final int[] recordTable;
	/**
	 * Six ints per record, found at record number times six; drawDetails shows all six and
	 * drawSummary shows fields 0, 2 and 4.
	 */
	static final int[] recordValues;
	static final int[] iconIds;
	/**
	 * Start offsets into recordTable of the records that passed the last rebuildList filter, in
	 * table order; focusIndex and gridY count positions in this array.
	 */
	static int[] levelOrder3;
	/**
	 * Chosen level per record, indexed by offset / CHAIN_SPACING; rebuildList stores the caller's
	 * array reference, so writes here change that array.
	 */
	static int[] recordLevels;
	static Image backgroundImage2;
	/**
	 * Position drawn in the centre; during a left or right slide it keeps the old position and
	 * catches up to focusIndex when the slide ends.
	 */
	static int gridY;
	/**
	 * x of the left panel; the right panel mirrors it from the screen's right edge.
	 */
	static int panelOffset;
	/**
	 * 0 is the slide-in, followed by STATE_IDLE, STATE_MOVE_LEFT or STATE_MOVE_RIGHT.
	 */
	static int listState;
	static int transitionTime;
	/**
	 * x of the centre item, 86 at rest.
	 */
	static int fillWidth;
	/**
	 * x that the centre item snaps to when a slide ends.
	 */
	static int fillMax;
	static int selectedRecord;
	static int optionIndex;
	static Cursor[] dialogAnimations;
	/**
	 * Overlay phase: 0 closed, 1 opening, 2 showing a page, 3 closing.
	 */
	static int colOffset;
	/**
	 * String ids of the overlay's pages; columnCount is the page currently shown.
	 */
	static int[] dialogAnswers;
	static String dateString;
	static int columnCount;
	static int dialogId;
	static String lastLabel;
	static String lastBottomLabel;
	static boolean showPortrait;
	static int dialogX;
	static Cursor currentMenu;
	static int animValue;
	static int timeLeft;
	static boolean isRunning;
	static final int BLINK_RATE;
	static int pendingCount;
	static int xOffset;
	static int scrollOffset;
	/**
	 * Five ints per entry here and two strings per entry in entryText, so both arrays hold five
	 * entries until clearEntries.
	 */
	static int[] entryFlags;
	static String[] entryText;
	static final int[] menuMain;
	static final int[] defaultSlots;
	static int[] delayTable;
	static int[] optionPairs;
	static int focusIndex;
	static final int[] defaultOptions;
	static final int[] menuValues;
	static int[] animFrames;
	static int[] frameDelays;
	static String helpTitle;
	static String errorMessage;
	static int bonusScore;
	static int bonusLevel;
	static String playerTitle;
	/**
	 * Shared scratch buffer; drawDetails and drawSummary read number text from it right after
	 * formatNumber and clear it before building decimals.
	 */
	public static StringBuffer messageBuffer;
	static boolean isMaxed;
	static boolean isPaused;
	static Sprite[] fonts;
	static Sprite[] sprites2;
	static boolean needsRedraw;
	static boolean useAltUnits;
	static boolean fastMode;

	/**
	 * Frees the sprite slots of every listed record except the one at position i and its two
	 * wrap-around neighbours, so only the three drawn items stay loaded. Main sprites are compared
	 * by slot, so a slot shared with one of the three survives; overlay sprites are compared by
	 * record. Example: with five items and i = 0, positions 4, 0 and 1 are kept.
	 */
	private static void releaseNeighbours(int i) {
		int preLeft = i == 0 ? levelOrder3.length - 1 : i - 1;

		int preRight = i == levelOrder3.length - 1 ? 0 : i + 1;
		int leftSpriteID = recordTable[levelOrder3[preLeft] + 3];
		int spriteID = recordTable[levelOrder3[i] + 3];
		int rightSpriteID = recordTable[levelOrder3[preRight] + 3];
		for (int j = 0; j < levelOrder3.length; ++j) {
			int i2 = levelOrder3[j];
			int parts = recordTable[i2 + 3];
			int parts2 = recordTable[i2 + 4];

			if (sprites2[parts] != null && parts != leftSpriteID && parts != spriteID
					&& parts != rightSpriteID) {
				sprites2[parts] = null;
			}
			if (parts2 != -1
					&& i2 != levelOrder3[preLeft] && i2 != levelOrder3[i] && i2 != levelOrder3[preRight]) {
				sprites2[parts2] = null;
			}

		}
	}

	/**
	 * Both of these map a list position to a record number through its start offset; for example,
	 * offset 34 is record 2, so the level is recordLevels[2].
	 */
	private static void setItemValue(int index, int value) {
		index = levelOrder3[index] / CHAIN_SPACING;
		recordLevels[index] = value;
	}

	private static int getItemValue(int index) {
		index = levelOrder3[index] / CHAIN_SPACING;
		return recordLevels[index];
	}

	/**
	 * Keeps only records that have a main sprite and pass the requested checks, in table order,
	 * then resets the view around position i and starts the slide-in.
	 */
	private static void rebuildList(int i, int[] levels, boolean requireToken, boolean requireThrow, boolean requireGems) {
		int index = 0;
		int[] itemIndices = new int[recordTable.length / CHAIN_SPACING];
		int j = 0;
		while (j < recordTable.length) {
			int type = recordTable[j + 2];
			int parts = recordTable[j + 3];
			// Because && binds tighter than ||, requireToken demands hasMark and, if requireGems
			// is also set, canAfford; requireThrow separately demands containsEntry.
			if (parts != -1
					&& (!requireToken || (!requireGems || canAfford(type))
					&& hasMark(type))
					&& (!requireThrow || containsEntry(type))) {
				itemIndices[index++] = j;
			}
			j += CHAIN_SPACING;
		}
		// Copies into an array of exactly the kept count, so levelOrder3.length is the list size
		// that all wrap-around code relies on.
		levelOrder3 = new int[index];

		recordLevels = levels;
		for (j = 0; j < index; ++j) {
			levelOrder3[j] = itemIndices[j];
		}
		setRowRange(i, index);
		focusItem(i);
		setState2(0);
		// The backdrop gets the light tint when requireGems is set and the dark tint otherwise.
		if (requireGems) {
			loadLightPanel();
		} else {
			loadDarkPanel();
		}
		initPanels();
	}

	/**
	 * Picks the focus among eligible items, meaning hasMark in fastMode and canAfford otherwise.
	 * The current item is kept if it is eligible and flag is false; otherwise the list is scanned
	 * from the current position with wrap-around. Without flag the first hit wins; with flag the
	 * loop continues and keeps the last hit, the nearest eligible item before the current one.
	 * Example: five items, focus 2, eligible {0, 3}: scan order 2, 3, 4, 0, 1 gives 3 without flag
	 * and 0 with it. If none is eligible, position 0 is chosen.
	 */
	private static void selectNext(boolean flag) {
		int newPosition = -1;
		int i = levelOrder3[focusIndex];
		int type = recordTable[i + 2];
		if (fastMode) {
			if (hasMark(type)) {
				newPosition = focusIndex;
			}
		} else if (canAfford(type)) {
			newPosition = focusIndex;
		}
		if (newPosition == -1 || flag) {
			for (int j = 0; j < levelOrder3.length; ++j) {
				int line = (j + focusIndex) % levelOrder3.length;
				int _i = levelOrder3[line];
				int _type = recordTable[_i + 2];
				if (fastMode) {
					if (hasMark(_type)) {
						newPosition = line;
						if (!flag) {
							break;
						}
					}
				} else if (canAfford(_type)) {
					newPosition = line;
					if (!flag) {
						break;
					}
				}
			}
		}
		if (newPosition == -1) {
			newPosition = 0;
		}
		gridY = focusIndex = newPosition;
		focusItem(gridY);
	}

	/**
	 * Frees every listed record's sprites, the list, the panel image and both cursors; drawing or
	 * stepping needs a new rebuildList first.
	 */
	private static void releaseList() {
		for (int i = 0; i < levelOrder3.length; ++i) {
			int j = levelOrder3[i];
			int parts = recordTable[j + 3];
			int parts2 = recordTable[j + 4];
			sprites2[parts] = null;
			if (parts2 != -1) {
				sprites2[parts2] = null;
			}
		}
		levelOrder3 = null;
		unloadPanel();
		dialogAnimations = null;
	}

	/**
	 * Scans the whole table, not just the filtered list, and returns field 0 of the first record
	 * of this type. It returns 0 when none matches, which a caller can't tell apart from a stored
	 * 0.
	 */
	private static int findValueByKind(int type) {
		for (int i = 0; i < recordTable.length; i += CHAIN_SPACING) {
			if (recordTable[i + 2] == type) {
				return recordTable[i + 0];
			}
		}
		return 0;
	}

	private static int getCurrentId() {
		int i = levelOrder3[focusIndex];
		return recordTable[i + 0];
	}

	private static int getCurrentKind() {
		int i = levelOrder3[focusIndex];
		return recordTable[i + 1];
	}

	private static int getCurrentType() {
		int i = levelOrder3[focusIndex];
		return recordTable[i + 2];
	}

	private static int getCurrentIndex() {
		return levelOrder3[focusIndex];
	}

	private static int getCurrentItemValue() {
		return getItemValue(focusIndex);
	}

	/**
	 * true starts STATE_MOVE_LEFT and false starts STATE_MOVE_RIGHT.
	 */
	private static void setPendingState(boolean enable) {
		if (enable) {
			setState2(STATE_MOVE_LEFT);
			return;
		}
		setState2(STATE_MOVE_RIGHT);
	}

	/**
	 * Moves the focused record to the nearest lower or higher level whose bit is set in its mask,
	 * capped by the main sprite's frame count; if there is no such level, it stays put. Example:
	 * mask 1011 in binary allows levels 0, 1 and 3, so from 1 stepping up gives 3 and stepping
	 * down gives 0.
	 */
	private static void stepItemLevel(boolean minus) {
		int i = levelOrder3[focusIndex];
		int parts = recordTable[i + 3];
		int mask = recordTable[i + 9];
		int current = getItemValue(focusIndex);

		if (minus) {
			for (int j = current - 1; j >= 0; --j) {
				if ((mask & (1 << j)) != 0) {
					current = j;
					break;
				}
			}
		} else {
			for (int j = current + 1; j < sprites2[parts].frameTotal; ++j) {
				if ((mask & (1 << j)) != 0) {
					current = j;
					break;
				}
			}
		}
		if (current != getItemValue(focusIndex)) {
			setItemValue(focusIndex, current);
		}
	}

	private static void setState2(int state) {
		switch (state) {
		// Slide-in: the panels start 120 pixels off the left edge and take 800 ms; gridY is
		// aligned with focusIndex here.
		case 0:
			panelOffset = -120;
			transitionTime = 800;
			fillWidth = 86;
			gridY = focusIndex;
			break;
		case STATE_IDLE:
			panelOffset = -14;
			fillWidth = 86;
			break;
		case STATE_MOVE_LEFT:
		case STATE_MOVE_RIGHT:
			transitionTime = 300;
			fillWidth = 86;
			// Target x for the end of the slide.
			if (state == 2) {
				fillMax = -80;
			} else {
				fillMax = 252;
			}
			break;
		default:
			break;
		}
		listState = state;
	}

	/**
	 * Returns true only when idle, after passing the key and elapsed time j to onKeyAction. During
	 * a transition it spends j milliseconds and returns false, so the caller can tell whether the
	 * input was taken.
	 */
	private static boolean updateTransition(int i, int j) {
		if (listState == STATE_IDLE) {
			onKeyAction(i, j);
			return true;
		}
		transitionTime -= j;
		switch (listState) {
		default:
			break;
		case 0:
			// Linear from -120 to -14; for example, with 400 ms left the panel is at -120 + 106 *
			// 400 / 800 = -67.
			panelOffset = -120 + 106 * (800 - transitionTime) / 800;
			if (transitionTime <= 0) {
				panelOffset = -14;
				setState2(STATE_IDLE);
			}
			needsRedraw = true;
			break;
		case STATE_MOVE_LEFT:
		case STATE_MOVE_RIGHT:
			// Moves up to 180 pixels away from 86 over 300 ms, with the sign flipped for
			// STATE_MOVE_LEFT; for example, with 150 ms left, b is -90 before the flip.
			int b = -180 * (300 - transitionTime) / 300;
			if (listState == 2) {
				b = -b;
			}
			fillWidth = 86 + b;
			// At the end, gridY catches up to focusIndex, sprites outside the new three are freed,
			// and the item is focused again before going idle.
			if (transitionTime <= 0) {
				fillWidth = fillMax;
				gridY = focusIndex;
				releaseNeighbours(focusIndex);
				focusItem(focusIndex);
				setState2(STATE_IDLE);
			}
			needsRedraw = true;
			break;
		}
		return false;
	}

	/**
	 * Draws a record at its chosen level, with its overlay sprite on top if it has one.
	 */
	private static void drawItem(int index, int offset, int y) {
		int i = levelOrder3[index];
		int current = getItemValue(index);
		int type = recordTable[i + 2];
		int parts = recordTable[i + 3];
		int parts2 = recordTable[i + 4];
		sprites2[parts].setFrame(current);
		sprites2[parts].paint(GameCanvas.graphics, 0, offset, y, 0);
		if (parts2 != -1) {
			sprites2[parts2].setFrame(current);
			sprites2[parts2].paint(GameCanvas.graphics, 0, offset, y, 0);
		}
		// Items that fail the same eligibility test as selectNext get sprite 99 painted over them.
		if (fastMode && !hasMark(type) || !fastMode && !canAfford(type)) {
			sprites2[99].paint(GameCanvas.graphics, 0, offset, y, 0);
		}
	}

	/**
	 * Both cursors use sprite 124, one on sequence 0 and the other on sequence 1; drawItemLevels
	 * paints them above and below the level bars.
	 */
	private static void initPanels() {
		initCursors();
		setLayerEnabled(2, true);
		setLayerEnabled(3, true);
		dialogAnimations = new Cursor[2];
		dialogAnimations[0] = new Cursor(sprites2[124], 0, 0);
		dialogAnimations[1] = new Cursor(sprites2[124], 0, 0);
		dialogAnimations[0].setSequence(0, -1);
		dialogAnimations[1].setSequence(1, -1);
	}

	/**
	 * Draws a small bar for each selectable level, stacked down from y = 98 four pixels apart and
	 * coloured from iconIds at the record's palette offset, then highlights the chosen one;
	 * ineligible items get no bars.
	 */
	private static void drawItemLevels(int index) {
		int i = levelOrder3[index];
		int current = getItemValue(index);
		int type = recordTable[i + 2];
		if (fastMode && !hasMark(type) || !fastMode && !canAfford(type)) {
			return;
		}
		int parts = recordTable[i + 3];
		int mask = recordTable[i + 9];
		int palette = recordTable[i + 10];
		int numFrames = sprites2[parts].frameTotal;
		int rowY = 98;
		int level = 0;
		int newCurrent = current;
		for (int j = 0; j < numFrames; ++j) {
			if ((mask & (1 << j)) == 0) {
				// levels that are not available shift the marker up
				if (current >= j) {
					--newCurrent;
				}
			} else {
				GameCanvas.setColor(0);
				GameCanvas.fillRect(22, rowY - 1, 9, 4);
				GameCanvas.setColor(iconIds[palette + j]);
				GameCanvas.drawRect(23, rowY, 8, 3);
				rowY += 4;
				++level;
			}
		}
		// newCurrent is the chosen level's rank among selectable levels; for example, mask 1101 in
		// binary with level 2 chosen skips level 1, so the highlight box falls on the second bar
		// and starts at y 101.
		int i2 = 98 + newCurrent * 4;

		GameCanvas.setColor(268435455);
		GameCanvas.fillRect(22, i2 - 1, 9, 4);
		int y = level * 4;
		// When option 2 is 1, a fixed frame of sprite 124 replaces the animated cursor; option 3
		// does the same for the lower one.
		if (getOptionState(2) == 1) {
			sprites2[124].paint(GameCanvas.graphics, 6, 12, 96, 0);
		} else {
			dialogAnimations[0].moveTo(12, 96);
			dialogAnimations[0].paint();
		}
		// The lower cursor sits just below the last bar.
		i2 = 98 + y + 1;

		if (getOptionState(3) == 1) {
			sprites2[124].paint(GameCanvas.graphics, 8, 12, i2, 0);
			return;
		}
		dialogAnimations[1].moveTo(12, i2);
		dialogAnimations[1].paint();
	}

	/**
	 * Advances both level cursors by delta and switches cursor mode: keys 8 or 1 select mode 2,
	 * and keys 14 or 2 select mode 3.
	 */
	private static void onKeyAction(int key, int delta) {
		resetStage();
		dialogAnimations[0].advance(delta);
		dialogAnimations[1].advance(delta);

		if (key == 8 || key == 1) {
			setCursorMode(2);
		} else if (key == 14 || key == 2) {
			setCursorMode(3);
		}
	}

	/**
	 * Draws the centre item at fillWidth with a neighbour GRID_SPACING to each side; with a single
	 * item, both neighbours are that item. Stats are drawn only when forceUpdate is set, and soft
	 * keys are hidden during the slide-in.
	 */
	private static void drawSelection(boolean forceUpdate) {
		int i = levelOrder3[gridY];
		int cIndex = gridY;
		int lIndex = gridY == 0 ? levelOrder3.length - 1 : gridY - 1;

		int rIndex = gridY == levelOrder3.length - 1 ? 0 : gridY + 1;
		int y = fillWidth;

		drawItemLevels(cIndex);
		drawItem(cIndex, y, 138);
		drawItem(lIndex, y - GRID_SPACING, 138);
		drawItem(rIndex, y + GRID_SPACING, 138);
		sprites2[122].paint(GameCanvas.graphics, 0, 86, DETAILS_Y, 0);
		// recordValues index is the record number times six; for example, offset 34 gives 12.
		int di = i / CHAIN_SPACING * 6;
		if (forceUpdate) {
			drawStats2(di, DETAILS_Y);
		}
		drawPanelLabel(panelOffset, 33, 5, recordTable[i + 11], 4, false);
		drawPanelInfo(GameCanvas.getScreenWidth() - panelOffset, 33, 5,
				recordTable[i + 12],
				recordTable[i + 13],
				recordTable[i + 14], 8, false);
		if (listState == STATE_IDLE || listState == STATE_MOVE_LEFT
				|| listState == STATE_MOVE_RIGHT) {
			drawSoftKeys(24, 110);
		}
	}

	/**
	 * Same layout as drawSelection, but it always draws the stats, uses the dark caption layout,
	 * shifts the left panel 4 pixels left, and requests another redraw.
	 */
	private static void drawFocusedItem() {
		int i = levelOrder3[gridY];
		int cIndex = gridY;
		int lIndex = gridY == 0 ? levelOrder3.length - 1 : gridY - 1;
		int rIndex = gridY == levelOrder3.length - 1 ? 0 : gridY + 1;
		drawItemLevels(cIndex);
		int y = fillWidth;
		drawItem(cIndex, y, 138);
		drawItem(lIndex, y - GRID_SPACING, 138);
		drawItem(rIndex, y + GRID_SPACING, 138);
		int di = i / CHAIN_SPACING * 6;
		drawStats2(di, DETAILS_Y);
		drawPanelLabel(panelOffset - 4, 33, 5, recordTable[i + 11], 4, true);
		drawPanelInfo(GameCanvas.getScreenWidth() - panelOffset, 33, 5,
				recordTable[i + 12],
				recordTable[i + 13],
				recordTable[i + 14], 8, true);
		if (listState == STATE_IDLE || listState == STATE_MOVE_LEFT
				|| listState == STATE_MOVE_RIGHT) {
			drawSoftKeys(24, 110);
		}
		needsRedraw = true;
	}

	/**
	 * Both backdrops are 92 by 52 pixels and differ only in tint; the panel drawers centre their
	 * sprites within that size.
	 */
	private static void loadDarkPanel() {
		backgroundImage2 = createPanelImage(92, 52, DARK_COLOR);
	}

	private static void loadLightPanel() {
		backgroundImage2 = createPanelImage(92, 52, LIGHT_COLOR);
	}

	private static void unloadPanel() {
		backgroundImage2 = null;
	}

	/**
	 * Draws three stacked frames of sprite 123 centred in the backdrop with 1-pixel gaps, using
	 * the first frame's height for all three, and puts a text label 62 pixels left of each and a
	 * caption under them. An anchor of 8 makes x the panel's right edge.
	 */
	private static void drawPanelInfo(int x, int y, int spacing, int body, int arms, int legs, int anchor, boolean dark) {
		int p_w = backgroundImage2.getWidth();
		int p_h = backgroundImage2.getHeight();

		int body_w = sprites2[123].getFrameWidth(body);
		int body_h = sprites2[123].getFrameHeight(body);

		// The caption goes 6 pixels above the backdrop's bottom in the dark layout and 6 pixels
		// below it otherwise.
		int s_y = dark ? y + backgroundImage2.getHeight() - 6
				: y + backgroundImage2.getHeight() + 6;
		if (anchor == 8) {
			x -= p_w;
		}
		int b_x = x + ((p_w - body_w) >> 1);
		int b_y = y + ((p_h - body_h * 3) >> 1);
		sprites2[123].paint(GameCanvas.graphics, body, b_x, b_y, 0);
		sprites2[123].paint(GameCanvas.graphics, arms, b_x, b_y + (1 + body_h), 0);
		sprites2[123].paint(GameCanvas.graphics, legs, b_x, b_y + (1 + body_h) * 2, 0);
		fonts[2].drawText(GameCanvas.graphics, GameCanvas.getString(142), b_x - 62, b_y + 2, 20);
		fonts[2].drawText(GameCanvas.graphics, GameCanvas.getString(143), b_x - 62,
				b_y + 2 + (1 + body_h), 20);
		fonts[2].drawText(GameCanvas.graphics, GameCanvas.getString(144), b_x - 62,
				b_y + 2 + (1 + body_h) * 2, 20);
		if (dark) {
			fonts[2].drawText(GameCanvas.graphics, GameCanvas.getString(159), b_x
					+ (body_w >> 1), s_y, 17);
			return;
		}
		fonts[2].drawText(GameCanvas.graphics, GameCanvas.getString(159), b_x
				+ (body_w >> 1), s_y, 33);
	}

	/**
	 * Centres one frame of sprite 123 in the backdrop and adds caption string 152, placed by the
	 * same rules as in drawPanelInfo.
	 */
	private static void drawPanelLabel(int x, int y, int spacing, int body, int anchor, boolean dark) {
		int p_w = backgroundImage2.getWidth();
		int p_h = backgroundImage2.getHeight();
		int body_w = sprites2[123].getFrameWidth(body);
		int body_h = sprites2[123].getFrameHeight(body);
		int s_y = dark ? y + backgroundImage2.getHeight() - 6
				: y + backgroundImage2.getHeight() + 6;
		if (anchor == 8) {
			x -= p_w;
		}
		int b_x = x + ((p_w - body_w) >> 1);
		sprites2[123].paint(GameCanvas.graphics, body, b_x, y
				+ ((p_h - body_h) >> 1), 0);
		if (dark) {
			fonts[2].drawText(GameCanvas.graphics, GameCanvas.getString(152), b_x
					+ (body_w >> 1), s_y, 17);
			return;
		}
		fonts[2].drawText(GameCanvas.graphics, GameCanvas.getString(152), b_x
				+ (body_w >> 1), s_y, 33);
	}

	/**
	 * Left column at x 2 and right column at x 88, both 14 pixels below the given y.
	 */
	private static void drawStats2(int index, int alpha) {
		drawDetails(index, 2, alpha + 14, 88, alpha + 14);
	}

	/**
	 * Draws three rows 12 pixels apart in each column, showing the record's six values with their
	 * labels and unit suffixes.
	 */
	private static void drawDetails(int i, int j, int k, int l, int i1) {
		int leftX = j;
		int leftY = k;
		fonts[2].drawText(GameCanvas.graphics,
				GameCanvas.getString(145) + " " + recordValues[i + 0], leftX, leftY, 20);
		fonts[2].drawText(GameCanvas.graphics,
				GameCanvas.getString(146) + " " + recordValues[i + 1] + GameCanvas.getString(154),
				leftX, leftY + 12, 20);
		int value;
		String s1;
		// A negative value is shown as its magnitude after ">".
		if ((value = recordValues[i + 2]) < 0) {
			formatNumber(-value, true, true);
			s1 = GameCanvas.getString(147) + " >" + messageBuffer.toString();
		} else {
			formatNumber(value, true, true);
			s1 = GameCanvas.getString(147) + " " + messageBuffer.toString();
		}
		fonts[2].drawText(GameCanvas.graphics, s1, leftX, leftY + 24, 20);
		int rightX = l;
		int rightY = i1;
		fonts[2].drawText(GameCanvas.graphics,
				GameCanvas.getString(149) + " " + recordValues[i + 3] + GameCanvas.getString(156),
				rightX, rightY, 20);
		// Stored in tenths: 57 prints as 5.7 plus the unit, and -1 prints "-.-".
		int tenths = recordValues[i + 4];
		messageBuffer.delete(0, messageBuffer.length());
		if (tenths == -1) {
			messageBuffer.append("-.-");
		} else {
			messageBuffer.append(tenths / 10);
			messageBuffer.append('.');
			messageBuffer.append(tenths % 10);
			messageBuffer.append(GameCanvas.getString(157));
		}
		fonts[2].drawText(GameCanvas.graphics,
				GameCanvas.getString(useAltUnits ? 150 : 151) + " " + messageBuffer.toString(),
				rightX, rightY + 12, 20);
		fonts[2].drawText(GameCanvas.graphics,
				GameCanvas.getString(153) + " " + recordValues[i + 5] + GameCanvas.getString(158),
				rightX, rightY + 24, 20);
	}

	/**
	 * Single-column version showing only values 0, 2 and 4, in the same formats as drawDetails.
	 */
	private static void drawSummary(int i, int j, int k) {
		int x = j;
		int y = k;
		fonts[2].drawText(GameCanvas.graphics,
				GameCanvas.getString(145) + " " + recordValues[i + 0], x, y, 20);
		int value;
		String s1;
		if ((value = recordValues[i + 2]) < 0) {
			formatNumber(-value, true, true);
			s1 = GameCanvas.getString(147) + " >" + messageBuffer.toString();
		} else {
			formatNumber(value, true, true);
			s1 = GameCanvas.getString(147) + " " + messageBuffer.toString();
		}
		fonts[2].drawText(GameCanvas.graphics, s1, x, y + 12, 20);
		int tenths = recordValues[i + 4];
		messageBuffer.delete(0, messageBuffer.length());
		if (tenths == -1) {
			messageBuffer.append("-.-");
		} else {
			messageBuffer.append(tenths / 10);
			messageBuffer.append('.');
			messageBuffer.append(tenths % 10);
			messageBuffer.append(GameCanvas.getString(157));
		}
		fonts[2].drawText(GameCanvas.graphics,
				GameCanvas.getString(useAltUnits ? 150 : 151) + " " + messageBuffer.toString(),
				x, y + 24, 20);
	}

	/**
	 * selectedRecord is a start offset in recordTable, like the entries of levelOrder3.
	 */
	private static int getSelectedType() {
		return recordTable[selectedRecord + 2];
	}

	private static int getSelectedCost() {
		return recordTable[selectedRecord + 5];
	}

	private static int getSelectedCount() {
		return recordTable[selectedRecord + 6];
	}

	private static int getSelectedLevel() {
		return recordTable[selectedRecord + 7];
	}

	private static int getSelectedRating() {
		return recordTable[selectedRecord + 8];
	}

	/**
	 * Enters overlay phase state and starts the matching currentMenu animation. On opening, the
	 * first page is wrapped to 88 pixels when the portrait is shown and to 100 otherwise, and a
	 * negative id leaves no text. The portrait flag is copied from fastMode on every call.
	 */
	private static void setOverlayState(int state) {
		showPortrait = fastMode;
		switch (state) {
		default:
			break;
		case 1:
			currentMenu.setSequence(3, 1);
			if (dialogAnswers[columnCount] >= 0) {
				dateString = fonts[2].wrapText(GameCanvas.getString(dialogAnswers[columnCount]),
						showPortrait ? 88 : 100);
			} else {
				dateString = null;
			}
			break;
		case 2:
			currentMenu.setSequence(4, -1);
			break;
		case 3:
			currentMenu.setSequence(5, 1);
			break;
		}
		colOffset = state;
	}

	/**
	 * Opens the overlay with the pages in ai only if flag i is set, clearing that flag so the
	 * dialog opens once per setting, and returns whether it opened. The bottom texts are saved so
	 * that closing in isMenuKey can restore them.
	 */
	private static boolean tryOpenDialog(int i, int[] ai, int j) {
		dialogAnswers = null;
		dialogId = i;
		dialogX = j;
		if (isFlagSet(i)) {
			clearFlag(i);
			columnCount = 0;
			dialogAnswers = ai;
			if (currentMenu == null) {
				currentMenu = new Cursor(sprites2[114], 0, 85);
			}
			setOverlayState(1);
			lastLabel = bottomText;
			lastBottomLabel = bottomLabel;
			setTopBottomText(-1, 1);
			return true;
		}
		return false;
	}

	/**
	 * Opens a one-page overlay for string i without any flag check, starting at getStartX.
	 */
	private static void openDialog(int i) {
		columnCount = 0;
		dialogX = getStartX();

		dialogAnswers = new int[1];
		dialogAnswers[0] = i;
		if (currentMenu == null) {
			currentMenu = new Cursor(sprites2[114], 0, 85);
		}
		setOverlayState(1);
		lastLabel = bottomText;
		lastBottomLabel = bottomLabel;
		setTopBottomText(-1, 1);
	}

	/**
	 * Starts the closing animation unless the overlay is already closed.
	 */
	private static void cancelDialog() {
		if (colOffset != 0) {
			setOverlayState(3);
		}
	}

	/**
	 * Returns true only when no overlay is open, telling the caller to handle the key itself;
	 * otherwise the key is consumed. Keys 18, 5 and 11 skip the opening or closing animation and
	 * turn pages. Going past the last page closes the overlay, calls setDone on the dialog and
	 * restores the saved bottom texts.
	 */
	private static boolean isMenuKey(int key) {
		boolean flag = key == 18
				|| key == 5
				|| key == 11;
		switch (colOffset) {
		default:
			break;
		case 0:
			return true;
		case 1:
			if (currentMenu.isFinished() || flag) {
				setOverlayState(2);
			}
			break;
		case 2:
			if (flag) {
				if (columnCount + 1 >= dialogAnswers.length) {
					setOverlayState(3);
					setDone(dialogId);
					dialogAnswers = null;
					bottomText = lastLabel;
					bottomLabel = lastBottomLabel;
				} else {
					++columnCount;
					dateString = fonts[2].wrapText(GameCanvas.getString(dialogAnswers[columnCount]),
							showPortrait ? 88 : 100);
				}
			}
			break;
		case 3:
			if (currentMenu.isFinished() || flag) {
				setOverlayState(0);
			}
			break;
		}
		currentMenu.advance(GameCanvas.keyState);
		return false;
	}

	/**
	 * Paints the overlay box in phases 1 to 3. Phase 2 adds the page text, moved right to x 40
	 * when portrait frame dialogX is drawn, and adds sprite 125 whenever there is text.
	 */
	private static void drawDialog() {
		switch (colOffset) {
		case 1:
		case 3:
			sprites2[114].setFrame(1);
			currentMenu.paint();
			return;
		case 2:
			sprites2[114].setFrame(1);
			currentMenu.paint();
			if (showPortrait) {
				sprites2[105].paint(GameCanvas.graphics, dialogX, 3, 100, 0);
				if (dateString != null) {
					fonts[2].drawText(GameCanvas.graphics, dateString, 40, 100, 20);
				}
			} else if (dateString != null) {
				fonts[2].drawText(GameCanvas.graphics, dateString, 5, 100, 20);
			}
			if (dateString != null) {
				sprites2[125].paint(GameCanvas.graphics, 8, 13, 69, 0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * True only while a page is shown and that page's string id equals i.
	 */
	private static boolean isDialogAnswer(int i) {
		if (colOffset == 2) {
			if (i == dialogAnswers[columnCount]) {
				return true;
			}
			return false;
		}
		return false;
	}

	private static void resetTimer() {
		setTimer(-1, BLINK_RATE);
	}

	/**
	 * An argument of -1 starts a repeating blink whose period is twice blinkRate; any other value
	 * starts a one-shot countdown of that many milliseconds.
	 */
	private static void setTimer(int _timeLeft, int blinkRate) {
		if (_timeLeft == -1) {
			timeLeft = blinkRate << 1;
			isRunning = true;
		} else {
			timeLeft = _timeLeft;
			isRunning = false;
		}
		animValue = blinkRate;
	}

	/**
	 * Repeating mode is true in the first half of each period; for example, at rate 250 it shows
	 * while timeLeft is above 250 of 500. Countdown mode toggles every animValue ms, so rate 100
	 * gives false at 350 and true at 250, and it returns false once the countdown reaches 0.
	 * animValue must be nonzero here.
	 */
	private static boolean isTimerRunning() {
		if (isRunning) {
			if (timeLeft > animValue) {
				return true;
			}
			return false;
		}
		if (timeLeft > 0) {
			if (timeLeft / animValue % 2 == 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * A repeating timer wraps by adding a full period. A countdown clamps at 0 and returns true,
	 * and it returns true again on every later tick with dt above 0.
	 */
	private static boolean tickTimer(int dt) {
		timeLeft -= dt;
		if (timeLeft < 0) {
			if (!isRunning) {
				timeLeft = 0;
				return true;
			}
			timeLeft += animValue << 1;
		}
		return false;
	}

	/**
	 * The two wrappers pass fixed field values: addEntry passes 1, 171 and 0, and addHiddenEntry
	 * passes 0, 172 and -1.
	 */
	private static int addEntry(int i, String s, String s1) {
		return addEntryFull(i, s, s1, 1, 171, 0);
	}

	private static void addHiddenEntry(int i, String s, String s1) {
		addEntryFull(i, s, s1, 0, 172, -1);
	}

	/**
	 * Stores entry number scrollOffset in five int slots and two string slots, allocating both
	 * arrays on first use, and returns that number; a sixth entry before clearEntries runs past
	 * the arrays.
	 */
	private static int addEntryFull(int i, String s, String s1, int j, int k, int l) {
		if (entryFlags == null) {
			entryFlags = new int[25];
			entryText = new String[10];
		}
		int i1 = 5 * scrollOffset;
		entryFlags[i1 + 0] = 0;
		entryFlags[i1 + 1] = j;
		entryFlags[i1 + 3] = i;
		entryFlags[i1 + 2] = k;
		entryFlags[i1 + 4] = l;
		int j1 = 2 * scrollOffset;
		entryText[j1 + 0] = s;
		entryText[j1 + 1] = s1;
		scrollOffset++;
		// xOffset counts entries alongside scrollOffset and is reset with it in clearEntries.
		xOffset++;
		return scrollOffset - 1;
	}

	/**
	 * Zeroes pendingCount and turns layers 0 and 1 back on.
	 */
	private static void resetState() {
		pendingCount = 0;
		setLayerEnabled(0, true);
		setLayerEnabled(1, true);
	}

	/**
	 * Drops the entry arrays so the next addEntryFull allocates fresh ones and numbering restarts
	 * at 0.
	 */
	private static void clearEntries() {
		entryFlags = null;
		entryText = null;
		scrollOffset = 0;
		xOffset = 0;
	}
}
