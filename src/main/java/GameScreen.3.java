/*
 * Runs a screen state machine for a racing game. Each frame, updateFrame calls the current state's
 * handler through dispatchState with a phase code. The code runs the enter phase once, then update
 * and paint, and on a pending change it runs leave before swapping in nextState. All values are
 * static fields shared by every handler: state bookkeeping, transition bits, list and menu
 * selection, softkey labels, and race and career values. Transitions chain effect bits that each
 * last a fixed number of ticks before finishTransition changes state. List and menu helpers read
 * keys from GameCanvas, move the selection with wrap-around and draw with the sprite[2] font, and
 * saveGame packs settings and career values into one byte record.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Renderable {
	/**
	 * previousState, state and nextState are rewritten together only in updateFrame, after the
	 * leave phase has run; nextState goes back to -1 there.
	 */
	static int previousState;
	static int state;
	static int nextState;
	static boolean stateChangePending;
	/**
	 * When set, the next updateFrame zeroes the per-state counters and runs phase 0 before
	 * anything else.
	 */
	static boolean stateJustEntered;
	static int stateFrameCount;
	static int stateElapsed;
	/**
	 * Bit set of effects 1, 2, 4 and 8, each with its own duration from transitionDuration;
	 * updateTransition clears them lowest bit first.
	 */
	static int transitionFlags;
	static int transitionTick;
	static int transitionOffset;
	static int transitionLength;
	static int transitionParam;
	/**
	 * State handed to changeState by finishTransition, then reset to -1.
	 */
	static int transitionTarget;
	static boolean transitionActive;
	static boolean transitionFinished;
	/**
	 * leftSoftLabel and blow hold the left and right softkey texts; leftSoftFrame and nowVAL are
	 * the spriteBank[120] frames drawn behind them.
	 */
	static String leftSoftLabel;
	static String blow;
	static int nowVAL;
	static int leftSoftFrame;
	static int[] savedListSelection;
	/**
	 * Text ids of the list rows; an entry with bit 31 set is skipped by navigation.
	 */
	static int[] listItems;
	/**
	 * Used only when listItems is null, drawn as this text followed by a one-based row number.
	 */
	static int listLabelText;
	static int listSelection;
	static int listScroll;
	static int listSize;
	static int listVisibleRows;
	static String[] listPrefixes;
	static int listX;
	static int listY;
	static int listRowHeight;
	static int listWidth;
	static final int[] pointsTable;
	static final int[] bonusTable;
	static int[] menuItems;
	static int menuSelection;
	static boolean inputLocked;
	static int dirtyFlag;
	/**
	 * Zeroed on state entry and forced to 2000 on frames where GameCanvas.skipRequested holds.
	 */
	static int stateTimer;
	static int raceTime;
	static int lapTime;
	static int bestLapTime;
	static int lapNumber;
	static int lapCount;
	static int racePosition;
	static int racerCount;
	static int[] lapTimes;
	static int raceMode;
	static int trackIndex;
	static int carIndex;
	static int gear;
	static int speed;
	static final int GEAR_COUNT;
	static int engineRpm;
	static int distance;
	static int checkpoint;
	static int nitro;
	static int damage;
	static int fuel;
	static int score;
	static int bonus;
	static int money;
	static int prize;
	static int cameraMode;
	static int selectedCar;
	static int steering;
	static int throttle;
	static int brake;
	static int offsetX;
	static int offsetY;
	static int roadCurve;
	static int roadHill;
	static int roadPosition;
	static int segmentIndex;
	static int segmentCount;
	static int horizonY;
	static int[] segmentData;
	static int skyOffset;
	static int countdown;
	static int[] carModels;
	static String infoText;
	static String titleText;
	static String subtitleText;
	static String messageText;
	static String footerText;
	static String hintText;
	static int[] ownedCars;
	static int ownedCarCount;
	static int careerCar;
	static int careerMoney;
	static int careerPoints;
	static int careerRaceTime;
	static int careerBestTime;
	static int frame;
	static String playerName;
	static int nowhp;
	static int currentMsg;
	static int currentDialog;
	static int mapCounter;
	static int frameMax;
	static int key;
	static int endFlag;
	static int minorNPC;
	static int saveFormat;
	static int careerSaved;
	static int MaxScore;
	static boolean useHealthpack;
	static int mount;
	/**
	 * 26 entries, written as single bytes at offsets 61 to 86 of the save record.
	 */
	static int[] triggerUnlock;
	static int careerRank;
	static int[] listEntryData;
	static int careerEngine;
	static int careerTires;
	static int careerBrakes;
	static int careerAero;
	static int careerGearbox;
	static int auto;
	static int handlePack;
	/**
	 * 26 entries, written as single bytes at offsets 95 to 120, the end of the save record.
	 */
	static int[] trackRecords;
	/**
	 * sprite[2] is the font for softkeys, lists and menus; spriteBank[120] supplies softkey frames
	 * and spriteBank[124] the menu highlight.
	 */
	static Sprite[] sprite;
	static Sprite[] spriteBank;
	/**
	 * Set whenever list or menu navigation moves the selection.
	 */
	static boolean repaintNeeded;
	static boolean introShown;
	static boolean vibrationEnabled;
	/**
	 * Chooses which menu item ids drawMenu treats as sound and vibration toggles.
	 */
	static boolean altMenuLayout;
	static Image backgroundTile;

	// phase: 0 enter, 1 update, 2 paint, 3 leave, 4 pause, 5 resume
	private static void dispatchState(int phase) throws Exception {
		switch (state) {
			case -1 :
				runInitialState(phase);
				return;
			case 1 :
				runState1(phase);
				return;
			case 3 :
				runState3(phase);
				return;
			case 5 :
				runState5(phase);
				return;
			case 6 :
				runState6(phase);
				return;
			case 7 :
				runState7(phase);
				return;
			case 8 :
				runState8(phase);
				return;
			case 9 :
				runState9(phase);
				return;
			case 10 :
				runState10(phase);
				return;
			case 11 :
				runState11(phase);
				return;
			case 12 :
				runState12(phase);
				return;
			case 13 :
				runState13(phase);
				return;
			case 14 :
				runState14(phase);
				return;
			case 15 :
				runState15(phase);
				return;
			case 16 :
				runState16(phase);
				return;
			case 18 :
				runState18(phase);
				return;
			case 19 :
				runState19(phase);
				return;
			case 20 :
				runState20(phase);
				return;
			case 21 :
				runState21(phase);
				return;
			case 22 :
				runState22(phase);
				return;
			case 23 :
				runState23(phase);
				return;
			case 24 :
				runState24(phase);
				return;
			case 25 :
				runState25(phase);
				return;
			case 26 :
				runState26(phase);
				return;
			case 27 :
				runState27(phase);
				return;
			case 28 :
				runState28(phase);
				return;
			case 29 :
				runState29(phase);
				return;
			case 30 :
				runState30(phase);
				return;
			case 31 :
				runState31(phase);
				return;
			case 32 :
				runState32(phase);
				return;
			case 33 :
				runState33(phase);
				return;
			case 34 :
				runState34(phase);
				return;
			case 35 :
				runState35(phase);
				return;
			case 36 :
				runState36(phase);
				return;
			case 37 :
				runState37(phase);
				return;
			case 38 :
				runState38(phase);
				return;
			case 39 :
				runState39(phase);
				return;
			case 40 :
				runState40(phase);
				return;
			case 41 :
				runState41(phase);
				return;
			case 42 :
				runState42(phase);
				return;
			case 43 :
				runState43(phase);
				return;
			case 44 :
				runState44(phase);
				return;
			case 45 :
				runState45(phase);
				return;
			case 46 :
				runState46(phase);
				return;
			case 47 :
				runState47(phase);
				break;
			default :
				break;
		}
	}

	private static void updateFrame() throws Exception {
		if (stateJustEntered) {
			stateTimer = 0;
			stateJustEntered = false;
			stateFrameCount = 0;
			stateElapsed = 0;
			dispatchState(0);
		}
		// Checked before the update phase so that phase already sees the forced timer value.
		if (GameCanvas.skipRequested) {
			stateTimer = 2000;
		}
		dispatchState(1);
		// Paint runs with a full-screen clip, whatever clip the update phase left.
		GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
		dispatchState(2);
		// Paint has already run for the old state, so a state that requests a change still draws
		// its last frame. Leave runs while state is still the old value, and the new state gets
		// phase 0 on the next frame.
		if (stateChangePending) {
			dispatchState(3);
			stateChangePending = false;
			stateJustEntered = true;
			previousState = state;
			state = nextState;
			nextState = -1;
		}
		// Softkeys are drawn after the state's paint so they sit on top of it.
		drawSoftkeys(GameCanvas.graphics);
		// Counters advance after drawing, so a state's first frame sees stateFrameCount and
		// stateElapsed as 0.
		stateFrameCount++;
		stateElapsed += GameCanvas.frameTime;
		Cursor.update();
	}

	/**
	 * Sound is refreshed before the state's resume phase. Any exception is swallowed so this
	 * lifecycle callback never throws.
	 */
	public final void resume() {
		super.resume();
		try {
			refreshSound();
			dispatchState(5);
			return;
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Same as resume: the pause phase goes to the current state and failures are swallowed.
	 */
	public final void pause() {
		super.pause();
		try {
			dispatchState(4);
			return;
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Starts with the duration of the lowest set bit; for example, flags 6 (bits 2 and 4) first
	 * runs 32 ticks.
	 */
	private static void startTransition(int flags) {
		transitionFinished = false;
		transitionActive = true;
		transitionTick = 0;
		transitionOffset = 0;
		transitionFlags = flags;
		transitionLength = transitionDuration(transitionFlags);
	}

	private static void setPosition(int param, int target) {
		transitionParam = param;
		transitionTarget = target;
	}

	/**
	 * The lowest set bit wins: 1 gives 7 ticks, 2 gives 32, 4 gives 16, 8 gives 32, and no such
	 * bit gives 0.
	 */
	private static int transitionDuration(int flags) {
		if ((flags & 1) != 0)
			return 7;
		if ((flags & 2) != 0)
			return 32;
		if ((flags & 4) != 0)
			return 16;
		if ((flags & 8) != 0)
			return 32;
		return 0;
	}

	/**
	 * Returns true only once per transition because it clears transitionActive, so callers can
	 * poll it every frame.
	 */
	private static boolean finishTransition() {
		if (transitionActive && transitionFinished) {
			changeState(transitionTarget);
			transitionActive = false;
			transitionTarget = -1;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Draws one effect per tick, checking bit 2, then 8, then 4, and then advances the tick.
	 * Example: flags 5 (bits 1 and 4) draws the flash every tick; after 7 ticks bit 1 is cleared
	 * and a 16-tick phase starts; after those 16 ticks flags are 0 and transitionFinished is set,
	 * 23 ticks in all.
	 */
	private static void updateTransition() throws Exception {
		if ((transitionFlags & 2) != 0)
			drawSlideTransition(false);
		else if ((transitionFlags & 8) != 0)
			drawSlideTransition(true);
		else if ((transitionFlags & 4) != 0)
			drawFlashTransition();
		if (!transitionFinished) {
			transitionTick++;
			if (transitionTick >= transitionLength) {
				// the lowest pending effect has finished
				if ((transitionFlags & 1) != 0) {
					transitionFlags &= ~1;
				} else if ((transitionFlags & 2) != 0) {
					transitionFlags &= ~2;
				} else if ((transitionFlags & 4) != 0) {
					transitionFlags &= ~4;
				} else if ((transitionFlags & 8) != 0) {
					transitionFlags &= ~8;
				}
				if (transitionFlags == 0) {
					transitionFinished = true;
					return;
				}
				// The next remaining bit starts from tick 0 with its own duration.
				transitionTick = 0;
				transitionLength = transitionDuration(transitionFlags);
			}
		}
	}

	/**
	 * Copies up to 16 palettes from source into newly allocated arrays on target. Later writes to
	 * target's palettes, such as createSprite's alpha change, therefore go to arrays separate from
	 * the ones read from source. A failure in the copy loop is ignored, which can leave the
	 * palettes only partly copied.
	 */
	private static void copyPalettes(Sprite source, Sprite target) {
		int[][] data = new int[16][];
		target.paletteCount = source.paletteCount;
		for (int i = 0; i < source.paletteCount; i++)
			data[i] = (int[]) source.getPalette(i);
		try {
			for (int i = 0; i < source.paletteCount; i++) {
				target.palettes[i] = new int[data[i].length];
				GameCanvas.arrayCopy(data[i], 0, target.palettes[i], 0, data[i].length);
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Same as the overload below with no palette source.
	 */
	private static Sprite createSprite(int resource, int paletteMask, int alpha, boolean build,
			boolean compact) {
		return createSprite(((Sprite) (null)), resource, paletteMask, alpha, build, compact);
	}

	/**
	 * Loads the resource and, when source is given, takes its palettes. For each bit in
	 * paletteMask it applies alpha and builds frames for that palette. Example: mask 5 handles
	 * palettes 0 and 2; the loop stops once the shifted mask is 0. An alpha of 255 leaves colours
	 * as loaded.
	 */
	private static Sprite createSprite(Sprite source, int resource, int paletteMask, int alpha,
			boolean build, boolean compact) {
		Sprite sprite1 = new Sprite();
		sprite1.load(GameCanvas.loadResource(resource), 0);
		if (source != null)
			copyPalettes(source, sprite1);
		for (int palette = 0; paletteMask >> palette != 0; palette++)
			if ((paletteMask >> palette & 1) != 0) {
				if (alpha != 255) {
					int[] data = sprite1.palettes[palette];
					for (int i1 = 0; i1 < data.length; i1++)
						// the key colour stays untouched
						if (data[i1] != 0xf800f8) {
							// Replaces the top byte; for example, alpha 0x80 on colour 0x123456
							// gives 0x80123456.
							data[i1] &= 0xffffff;
							data[i1] |= alpha << 24;
						}
				}
				if (build)
					sprite1.buildFrames(palette, 0, -1, -1);
			}
		// A zero mask still builds palette 0 when build is requested.
		if (paletteMask == 0 && build)
			sprite1.buildFrames(0, 0, -1, -1);
		// Compaction happens only after frames have been built.
		if (build && compact)
			sprite1.compact();
		return sprite1;
	}

	/**
	 * Opens pack "/0", then sets up Cursor with 16 and volume 100. A failure is swallowed and
	 * skips any step after the failing one.
	 */
	private static void loadResources() {
		try {
			GameCanvas.openPack("/0");
			Cursor.init(16);
			Cursor.setVolume(100);
			return;
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Argument order is right then left, and -1 hides that key. The frames reset to 0 for left and
	 * 1 for right.
	 */
	private static void setSoftkeys(int right, int left) {
		leftSoftLabel = left != -1 ? text(left) : null;
		blow = right != -1 ? text(right) : null;
		leftSoftFrame = 0;
		nowVAL = 1;
	}

	/**
	 * listEntryData holds two ints per row, and the first is tested with isUnlocked. An unlocked
	 * row shows only left text 1 in raceMode 1 or 2, and otherwise left text 0 with right text 2.
	 * A locked row shows only right text 2.
	 */
	private static void updateListSoftkeys() {
		int i = listSelection * 2;
		int entry = listEntryData[i + 0];
		if (isUnlocked(entry)) {
			if (raceMode >= 1 && raceMode < 3)
				setSoftkeys(-1, 1);
			else
				setSoftkeys(2, 0);
		} else {
			setSoftkeys(2, -1);
		}
	}

	/**
	 * The model is carModels[selectedCar] / 4, compared with the first ownedCarCount entries
	 * of ownedCars; a match shows only the right key.
	 */
	private static void updateCarSoftkeys() {
		int model = carModels[selectedCar] / 4;
		for (int j = 0; j < ownedCarCount; j++) {
			if (model == ownedCars[j]) {
				setSoftkeys(2, -1);
				return;
			}
		}
		setSoftkeys(2, 0);
	}

	/**
	 * Nothing is drawn until the font sprite[2] exists. Anchor 20 is Graphics TOP|LEFT and 24 is
	 * TOP|RIGHT, so the right key is aligned to the screen width minus 3.
	 */
	private static void drawSoftkeys(Graphics g) {
		if (sprite[2] != null) {
			if (leftSoftLabel != null) {
				spriteBank[120].drawFrame(g, leftSoftFrame, 3, 210, 24);
				sprite[2].drawString(g, leftSoftLabel, 20, 212, 20);
			}
			if (blow != null) {
				spriteBank[120].drawFrame(g, nowVAL, GameCanvas.screenWidth() - 3, 210, 24);
				sprite[2].drawString(g, blow, GameCanvas.screenWidth() - 20, 212, 24);
			}
		}
	}

	private static void clearSoftkeys() {
		leftSoftLabel = null;
		blow = null;
	}

	private static void setListLayout(int x, int y, int rowHeight, int width) {
		listX = x;
		listY = y;
		listRowHeight = rowHeight;
		listWidth = width;
	}

	/**
	 * Copies items, so setting bit 31 on entries leaves the caller's array untouched. listPrefixes
	 * is cleared, so any prefixes must be set after this call.
	 */
	private static void initList(int listId, int[] items, int visibleRows) {
		listSize = items.length;
		listItems = new int[items.length];
		for (int l = 0; l < items.length; l++)
			listItems[l] = items[l];

		restoreListSelection(listId, visibleRows);
		listPrefixes = null;
	}

	private static void clearList() {
		listItems = null;
	}

	/**
	 * A negative listId starts at row 0. Otherwise the saved selection returns and the list
	 * scrolls it onto the last visible row; for example, 5 visible rows and saved row 7 give
	 * scroll 3, showing rows 3 to 7.
	 */
	private static void restoreListSelection(int listId, int visibleRows) {
		listVisibleRows = visibleRows;
		listSelection = listId < 0 ? 0 : savedListSelection[listId];
		if (listSelection >= listSize)
			listSelection = 0;
		listScroll = 0;
		if (listSelection > listVisibleRows - 1)
			listScroll = listSelection - (listVisibleRows - 1);
	}

	// the high bit marks an entry that navigation skips
	private static void markItemSelected(int item, boolean remove) {
		boolean removed = false;
		for (int j = 0; j < listSize; j++) {
			if (listItems[j] == item) {
				listItems[j] |= 0x80000000;
				if (remove)
					removed = true;
			}
			if (removed && j + 1 < listSize)
				listItems[j] = listItems[j + 1];
		}

		if (removed) {
			listSize--;
			if (listSelection >= listSize)
				listSelection = 0;
			if (listSelection > listVisibleRows - 1)
				listScroll = listSelection - (listVisibleRows - 1);
		}
	}

	/**
	 * Only the first match is replaced, and matching uses the full value, so an entry with bit 31
	 * set does not equal its plain id.
	 */
	private static void replaceListItem(int item, int replacement) {
		for (int l = 0; l < listSize; l++)
			if (listItems[l] == item) {
				listItems[l] = replacement;
				return;
			}

	}

	/**
	 * Keys 1 and 8 move up and keys 2 and 14 move down, but only while no confirm key (18, 5, 11)
	 * is held. Each loop keeps stepping past entries with bit 31 set.
	 */
	private static void handleListInput(int delay, boolean navigate, int flags) {
		int keyCode = GameCanvas.getKey();
		boolean confirm = GameCanvas.isKeyDown(18) || GameCanvas.isKeyDown(5) || GameCanvas.isKeyDown(11);
		if (navigate) {
			pollKeys(delay);
			if (!confirm && (keyCode == 1 || keyCode == 8)) {
				do {
					listSelection--;
					if (listSelection < listScroll)
						listScroll--;
					if (listSelection < 0) {
						// Wrapping up from row 0 with 8 items and 5 visible rows gives selection 7
						// and scroll 3, so the last page is shown.
						listSelection = listSize - 1;
						listScroll = GameCanvas.max(0, listSize - listVisibleRows);
					}
				} while ((listItems[listSelection] & 0x80000000) == Integer.MIN_VALUE);
				repaintNeeded = true;
			} else if (!confirm && (keyCode == 2 || keyCode == 14)) {
				do {
					listSelection++;
					if (listSelection > listScroll + listVisibleRows - 1)
						listScroll++;
					if (listSelection == listSize) {
						listSelection = 0;
						listScroll = 0;
					}
				} while ((listItems[listSelection] & 0x80000000) == Integer.MIN_VALUE);
				repaintNeeded = true;
			}
		}
		// On confirm, flag 4 calls goToState with 15. Key 19 with flag 1 calls goToState with 13,
		// and in state 16 with sound on it also calls goToState with 9.
		if (keyCode == 18 || keyCode == 5 || keyCode == 11) {
			if (isSoundOn())
				refreshSound();
			if ((flags & 4) != 0)
				goToState(0, 15, false);
		} else if (keyCode == 19) {
			if ((flags & 1) != 0)
				goToState(0, 13, false);
			if (state == 16 && isSoundOn())
				goToState(0, 9, false);
		}
	}

	/**
	 * A full draw paints every visible row except the selected one, then the selected row
	 * highlighted. Otherwise only the selected row is redrawn inside an 18-pixel clip, and the
	 * previous clip is restored afterwards.
	 */
	private static void drawList(boolean full) {
		int rowY = listY;
		if (full) {
			int lastRow = GameCanvas.min(listSize, listVisibleRows) - 1;
			for (int row = 0; row <= lastRow; row++) {
				int index;
				if ((index = (listScroll + row) % listSize) >= 0 && index != listSelection) {
					// The 0xfffffff mask drops bit 31, so skipped entries still show their text.
					String s = listItems != null ? text(listItems[index] & 0xfffffff)
							: (new StringBuffer()).append(text(listLabelText))
									.append(" ").append(index + 1).toString();
					if (listItems != null && listPrefixes != null && index < listPrefixes.length)
						s = (new StringBuffer()).append(listPrefixes[index]).append(s)
								.toString();
					drawListEntry(s, listItems != null ? listItems[index] : 0, false, listX, rowY);
				}
				rowY += listRowHeight;
			}

		}
		int selected;
		if ((selected = listSelection) >= 0) {
			String s1 = listItems != null ? text(listItems[selected] & 0xfffffff) : (new StringBuffer())
					.append(text(listLabelText)).append(" ").append(selected + 1).toString();
			if (listItems != null && listPrefixes != null && selected < listPrefixes.length)
				s1 = (new StringBuffer()).append(listPrefixes[selected]).append(s1).toString();
			// Example: listY 40, row height 18, selection 6 and scroll 3 give 40 + 18 * 3 = 94.
			int selectedY = listY + listRowHeight * (listSelection - listScroll);
			if (full) {
				drawListEntry(s1, listItems != null ? listItems[selected] : 0, true, listX, selectedY);
				return;
			}
			int clipX = GameCanvas.getClipX();
			int clipY = GameCanvas.getClipY();
			int clipWidth = GameCanvas.getClipWidth();
			int clipHeight = GameCanvas.getClipHeight();
			GameCanvas.setClip(0, selectedY, GameCanvas.screenWidth(), 18);
			drawListEntry(s1, listItems != null ? listItems[selected] : 0, true, listX, selectedY);
			GameCanvas.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	private static int getSelectedRowY() {
		return listY + listRowHeight * (listSelection - listScroll);
	}

	/**
	 * Matches the 18-pixel clip drawList uses for the selected row.
	 */
	private static int getRowHeight() {
		return 18;
	}

	/**
	 * Each flag bit draws a band of 14-pixel tile rows at a DrawConfig y. Bit 0x200 covers the
	 * whole screen: a height of 220 gives 220 / 14 + 1 = 16 rows. Bit 0x80 is drawn last, so its
	 * white 140-pixel panel covers any band beneath it.
	 */
	private static void drawBackground(int flags) {
		if ((flags & 4) != 0)
			drawBackgroundRows(DrawConfig.bandTopY, 4);
		if ((flags & 1) != 0)
			drawBackgroundRows(DrawConfig.bandTopY, 9);
		if ((flags & 2) != 0)
			drawBackgroundRows(DrawConfig.bandTopY, 13);
		if ((flags & 0x100) != 0)
			drawBackgroundRows(DrawConfig.bandAltY, 7);
		if ((flags & 8) != 0)
			drawBackgroundRows(DrawConfig.bandMidY, 5);
		if ((flags & 0x10) != 0)
			drawBackgroundRows(DrawConfig.bandLowY, 3);
		if ((flags & 0x20) != 0)
			drawBackgroundRows(DrawConfig.bandBottomY, 2);
		if ((flags & 0x40) != 0)
			drawBackgroundRows(GameCanvas.screenHeight() - 14, 1);
		if ((flags & 0x200) != 0)
			drawBackgroundRows(0, GameCanvas.screenHeight() / 14 + 1);
		if ((flags & 0x80) != 0) {
			GameCanvas.setColor(0xffffff);
			fillRect(0, DrawConfig.panelY, GameCanvas.screenWidth(), 140);
		}
	}

	private static void drawBackgroundRows(int y, int count) {
		for (int k = 0; k < count; k++)
			GameCanvas.drawImage(backgroundTile, 0, y + k * 14, 20);

	}

	/**
	 * Keeps a reference to items rather than a copy. State 46 starts on the second item.
	 */
	private static void initMenu(int items[]) {
		if (state == 46)
			menuSelection = 1;
		else
			menuSelection = 0;
		menuItems = items;
	}

	/**
	 * Measures every item with sprite[2] and keeps the widest. Minus binds tighter than the shift,
	 * so the result is (screenWidth - widest) / 2; for example, width 176 and widest 100 give 38.
	 */
	private static int getMenuX() {
		int i = 0;
		for (int j = 0; j < menuItems.length; j++) {
			sprite[2].measure(GameCanvas.getText(menuItems[j]));
			int k = Sprite.lastWidth();
			if (k > i)
				i = k;
		}

		return GameCanvas.screenWidth() - i >> 1;
	}

	/**
	 * 20 pixels per item, the same step drawMenu uses.
	 */
	private static int getMenuHeight() {
		return 20 * menuItems.length;
	}

	/**
	 * Wraps like the list but has no skipped entries, and a held confirm key does not block
	 * moving.
	 */
	private static void handleMenuInput(int delay, boolean navigate, int flags) {
		int keyCode = GameCanvas.getKey();
		if (navigate) {
			pollKeys(delay);
			if (keyCode == 1 || keyCode == 8) {
				menuSelection--;
				if (menuSelection < 0)
					menuSelection = menuItems.length - 1;
				repaintNeeded = true;
			}
			if (keyCode == 2 || keyCode == 14) {
				menuSelection++;
				if (menuSelection >= menuItems.length)
					menuSelection = 0;
				repaintNeeded = true;
			}
		}
		if (keyCode == 18 || keyCode == 5 || keyCode == 11) {
			if ((flags & 4) != 0)
				goToState(0, 15, false);
		} else if (keyCode == 19 && (flags & 1) != 0)
			goToState(0, 13, false);
	}

	/**
	 * The selected item uses colour index 2 and highlight frame 5, drawn 30 pixels left of and 3
	 * above the text. The colour is reset to 0 after the loop.
	 */
	private static void drawMenu(int x, int y) {
		for (int l = 0; l < menuItems.length; l++) {
			if (l == menuSelection) {
				sprite[2].setColorIndex(2);
				spriteBank[124].drawFrame(GameCanvas.graphics, 5, x - 30, y - 3, 0);
			} else {
				sprite[2].setColorIndex(0);
			}
			// toggle entries get their on/off text appended
			int i1 = -1;
			// Which ids count as toggles depends on altMenuLayout, and the sound or vibration
			// setting picks the text id appended.
			if (altMenuLayout) {
				if (menuItems[l] == 4)
					i1 = !isSoundOn() ? 14 : 13;
				else if (menuItems[l] == 5)
					i1 = !vibrationEnabled ? 39 : 38;
			} else if (menuItems[l] == 15)
				i1 = !isSoundOn() ? 14 : 13;
			else if (menuItems[l] == 16)
				i1 = !vibrationEnabled ? 28 : 27;
			if (i1 == -1)
				sprite[2].drawString(GameCanvas.graphics, GameCanvas.getText(menuItems[l]), x, y, 20);
			else
				sprite[2].drawString(GameCanvas.graphics, (new StringBuffer()).append(
						GameCanvas.getText(menuItems[l])).append(GameCanvas.getText(i1))
						.toString(), x, y, 20);
			y += 20;
		}

		sprite[2].setColorIndex(0);
	}

	private static String format(String s, String s1) {
		String as[] = new String[1];
		as[0] = s1;
		return format(s, as);
	}

	// replaces the placeholders %s0 to %s9 with the given arguments
	private static String format(String s, String as[]) {
		String s1 = "";
		if (s.indexOf('%') < 0)
			return s;
		int i = 0;
		int j = 0;
		do {
			if ((j = s.indexOf('%', j)) >= 0 && j != s.length() - 1) {
				int l;
				if (s.charAt(j + 1) != 's' || (l = s.charAt(j + 2) - 48) < 0 || l > 9) {
					j++;
				} else {
					s1 += s.substring(i, j);
					s1 += as[l];
					j = i = j + 3;
				}
			} else {
				s1 += s.substring(i);
				j = -1;
			}
		} while (j >= 0);
		return s1;
	}

	private static String text(int id) {
		return GameCanvas.getText(id);
	}

	/**
	 * Builds a 121-byte record. Bytes 0 to 7 hold settings. The career block from byte 8 to 86 is
	 * filled only when careerSaved is non-zero and stays zero otherwise. auto and handlePack
	 * follow as ints at 87 and 91. Single-byte fields keep only the low 8 bits of their value.
	 */
	private static void saveGame() {
		byte abyte0[] = new byte[121];
		abyte0[0] = (byte) dirtyFlag;
		abyte0[1] = (byte) (inputLocked ? 1 : 0);
		abyte0[2] = (byte) (isSoundOn() ? 1 : 0);
		abyte0[3] = (byte) Cursor.volume;
		abyte0[4] = (byte) (introShown ? 1 : 0);
		abyte0[5] = (byte) (vibrationEnabled ? 1 : 0);
		abyte0[6] = (byte) saveFormat;
		abyte0[7] = (byte) careerSaved;
		if (careerSaved != 0) {
			abyte0[8] = (byte) careerCar;
			abyte0[9] = (byte) careerEngine;
			abyte0[10] = (byte) careerTires;
			abyte0[11] = (byte) careerBrakes;
			abyte0[12] = (byte) careerAero;
			abyte0[13] = (byte) careerGearbox;
			GameCanvas.writeInt(abyte0, 14, careerMoney);
			GameCanvas.writeInt(abyte0, 18, careerPoints);
			GameCanvas.writeInt(abyte0, 22, careerRaceTime);
			GameCanvas.writeInt(abyte0, 26, careerBestTime);
			GameCanvas.writeInt(abyte0, 30, frame);
			if (playerName != null) {
				// The name length goes at byte 34 and the name's bytes are written from offset 35.
				abyte0[34] = (byte) playerName.length();
				try {
					GameCanvas.writeBytes(abyte0, 35, playerName.getBytes());
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
			abyte0[43] = (byte) nowhp;
			abyte0[44] = (byte) currentMsg;
			abyte0[45] = (byte) currentDialog;
			GameCanvas.writeInt(abyte0, 46, mapCounter);
			abyte0[50] = (byte) frameMax;
			abyte0[51] = (byte) key;
			abyte0[52] = (byte) endFlag;
			GameCanvas.writeInt(abyte0, 53, minorNPC);
			abyte0[57] = (byte) MaxScore;
			abyte0[58] = (byte) mount;
			abyte0[59] = (byte) (useHealthpack ? 1 : 0);
			abyte0[60] = (byte) careerRank;
			for (int l = 0; l < 26; l++)
				abyte0[61 + l] = (byte) triggerUnlock[l];

		}
		GameCanvas.writeInt(abyte0, 87, auto);
		GameCanvas.writeInt(abyte0, 91, handlePack);
		for (int i1 = 0; i1 < 26; i1++)
			abyte0[95 + i1] = (byte) trackRecords[i1];

		// The whole buffer is stored under one fixed record name.
		GameCanvas.saveRecord("FerrariGT", abyte0);
	}
}
