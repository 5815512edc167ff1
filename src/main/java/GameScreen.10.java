/*
 * Runs several game menu screens, each handled by one method that takes a phase code: 0
 * initializes, 1 reads input, 2 paints and 3 cleans up on exit. The handlers share mutable static
 * fields. Input code reads keys with pollKey, switches screens with setCurrentIndex and sets
 * needsRedraw. Paint code ORs needsRedraw with dirty to choose between a full and a partial
 * redraw. colorTable slots 0, 5 and 6 keep each screen's cursor between visits. codeIndex tracks
 * progress through the bandA, bandB and bandC key sequences, and all three share it.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Renderable {

	static int stage;
	static int itemCount;
	static int rowStart;
	static int rowEnd;
	// saved menu positions
	static int[] colorTable;
	static int[] itemList;
	static int cursor3;
	static int beginItem;
	static int visibleRows;
	static int itemX0;
	static int itemBottom;
	static int itemHeight;
	/**
	 * The same ids that setDescriptionForItem and handleCostScreen test after masking;
	 * handleCostScreen's init passes this array to setItems to fill the list.
	 */
	static final int[] costTable = {42, 40, 50, 46, 347, 56};
	// records of 5 ints per item
	static final int[] levelTable;
	static int[] itemFlags;
	static int costIndex;
	static boolean keyLocked;
	static int upgradeLevel;
	static int[] scrollSteps;
	static int roundNumber;
	static int listLength;
	static int selectedRow;
	static int selHighlight;
	static int[] currentIds;
	static int dialogId;
	static int menuMode;
	static int hintOffset;
	static int[] currentKinds;
	static int viewMode;
	static int clearColor;
	static int panelX;
	static int panelY;
	static int panelWidth;
	static final int[] typeTable;
	static final int[] indexTable;
	static int[] itemValues;
	static int timerStart;
	static int timerValue;
	static int timerLimit;
	static int[] selectedTypes;
	static int levelSelectIndex;
	static int focusIndex;
	static String areaText;
	static int animFrame;
	static int animDelay;
	static int animCount;
	static final int frameCount;
	static int[] animFrames2;
	static String dialogText;
	static String labelText;
	static int countdown;
	static final int[] boardX;
	static int itemCount2;
	static final int[] rowCount2;
	static int scrollX;
	static int scrollStepLeft;
	static int scrollState;
	static int previousFocus;
	static int[] selectableIndexes;
	static int brightness;
	static int[] levelIds;
	static String hintText;
	static int endScreenState;
	static String frameText;
	static String positionText;
	static int brightnessStep;
	static int demoState;
	static int selectedLevel;
	static int maskState;
	static boolean updateInfoText2;
	public static StringBuffer messageBuffer;
	// records of 4 ints per level
	static int[] attributes;
	static boolean filterActive;
	static boolean maskActive;
	static boolean readyChecked;
	static Sprite introSprite;
	static int cheatTimer;
	static int bonusValue;
	static int[] bandIds;
	static String promptText;
	static boolean listReady;
	static boolean pendingFlag;
	static boolean autoLoop;
	static Sprite[] fonts;
	static Sprite[] sprites2;
	static Image hudImage;
	static Image bottomImage;
	static Sprite overlaySprite;
	static boolean needsRedraw;
	static int maxLevel;
	static int levelIndex;
	static int columns;
	static int[][] costTable2;
	static int[][] countTable;
	static int[][] costMatrix;
	static int[][] enemyYs;
	static int[][] delta;
	static int[][] enemyDirs;
	static int[][] regainTable;
	static Player player;
	static boolean progressVisible;
	static boolean coverageVisible;
	static boolean isMaxed;
	static int defaultScreen;
	static boolean isPaused;
	static boolean gotResult;
	static int[] cursorHolder;
	static int cursorMin;
	static int gameState;
	static boolean fastMode;
	// key sequences
	static final int[] bandA;
	static final int[] bandB;
	static final int[] bandC;
	/**
	 * All three bands share this one counter, so progress left on one screen counts toward another
	 * screen's check until something resets it to 0.
	 */
	static int codeIndex;
	static boolean cheatEnabled;
	public static boolean forceRedraw;

	private static void handleMainState(int state) throws Exception {
		if (state == 0) { // init
			// Indexes 10, 9, 25 and 26 are the screens this handler opens itself, so coming back
			// from them keeps the earlier itemCount2 that action 19 returns to.
			if ((stage != 10) && (stage != 9) && (stage != 25) && (stage != 26)) {
				itemCount2 = stage;
			}

			showLabels(0, boardX);
			setTopBottomText(21, 20);
			resetSelection();
			needsRedraw = true;
		}

		if (state == 3) { // exit
			if ((itemCount != 10) && (itemCount != 9) && (itemCount != 25) && (itemCount != 26) && (itemCount != 40) && (itemCount != 45) && (itemCount != 46) && (itemCount != 44) && (!isPaused)) {
				showHint(0, defaultScreen, true);
			}
		}

		if (state == 1) { // input
			// Remaps 1→8, 2→14, 3→10 and 4→12 so that those codes also fall in the 7..14 range
			// tested below; for example, code 1 becomes 8 and gives res = 1.
			int keyCode = pollKey();
			if (keyCode == 1) {
				keyCode = 8;
			} else if (keyCode == 2) {
				keyCode = 14;
			} else if (keyCode == 3) {
				keyCode = 10;
			} else if (keyCode == 4) {
				keyCode = 12;
			}

			// A step counts only while the expected key is held; once codeIndex reaches
			// bandC.length this test fails and the completion branch can run.
			if ((codeIndex < bandC.length) && isKeyHeld(bandC[codeIndex])) {
				++codeIndex;
			} else {
				// key sequence completed: keys 7..14 pick the result
				if ((codeIndex >= bandC.length) && ((keyCode >= 7) && (keyCode <= 14))) {
					if (gameState == 5) {
						player.goalLevel = maxLevel;
						player.x = columns - 1;
					} else {
						if ((gameState == 0) || (gameState == 4) || (gameState == 1) || (gameState == 2)) {
							int res = (keyCode - 7);
							player.goalLevel = maxLevel;
							isPaused = true;
							// A result is gained for any res of 0, or for res 0..2 in gameState 0.
							// Example: keyCode 8 gives res 1, which is true in state 0 and false
							// in state 4.
							gotResult = ((gameState == 0) && (res < 3)) || (res < 1);
							player.passwordItem = res;
							selectedLevel = res;
							startEndScreen();
						} else if (gameState == 3) {
							// In gameState 3, key 7 puts the cursor one below cursorMin with a
							// result; any other key from 8 to 14 puts it one above without one.
							switch (keyCode) {
								case 7:
									isPaused = true;
									gotResult = true;
									cursorHolder[0] = (cursorMin - 1);
									break;
								default:
									isPaused = true;
									gotResult = false;
									cursorHolder[0] = (cursorMin + 1);
									break;
							}
						}
					}

					codeIndex = 0;
					needsRedraw = true;
					return;
				}

				// Any other key press drops a partial sequence, but frames with no key (-1) keep
				// the progress.
				if (pollKey() != -1) {
					codeIndex = 0;
				}
			}

			// Menu selection is skipped until runIntro reports true; each frame until then only
			// asks for a redraw.
			if (!runIntro()) {
				needsRedraw = true;
				return;
			}

			int action = pollKey();
			if ((action == 18) || (action == 5) || (action == 11)) {
				// The mask 268435455 keeps the low 28 bits, so item ids still match when flag bits
				// are set in the top four.
				if ((itemFlags[costIndex] & 268435455) == 1) {
					setCurrentIndex(itemCount2);
					autoLoop = false;
				} else if ((itemFlags[costIndex] & 268435455) == 2) {
					setCurrentIndex(25);
				} else if ((itemFlags[costIndex] & 268435455) == 3) {
					setCurrentIndex(26);
				} else if ((itemFlags[costIndex] & 268435455) == 7) {
					setCurrentIndex(10);
				} else if ((itemFlags[costIndex] & 268435455) == 9) {
					setCurrentIndex(9);
				}
			} else if (action == 19) {
				setCurrentIndex(itemCount2);
				autoLoop = false;
			}
		}
		if (state == 2) { // paint
			boolean needsUpdate = needsRedraw | dirty;
			if (needsUpdate) {
				// Only these itemCount2 values prepare a background; for any other value, just
				// drawLabels runs.
				switch (itemCount2) {
					case 39:
						clearItems();
						break;
					case 40:
						runBrightnessScreen();
						break;
					case 41:
						clearRows();
						break;
					case 44:
						resetView();
						break;
					case 45:
						clearRows();
						break;
				}
			}

			drawLabels();
		}
	}

	/**
	 * Shows a fixed two-text screen. proceedInitLevel runs on every input frame, and only key 19
	 * leaves for screen 24.
	 */
	private static void handleAltState(int state) throws Exception {
		if (state == 0) { // init
			setTopBottomText(21, -1);
			updateInfoText2 = true;
			needsRedraw = true;
		}

		if (state == 1) { // input
			proceedInitLevel();
			int keyCode = pollKey();
			if (keyCode == 19) {
				setCurrentIndex(24);
			}
		}

		boolean needsUpdate;
		// Because of short-circuit evaluation, needsUpdate is assigned only in the paint phase; a
		// frame that needs no update draws nothing at all.
		if (state == 2 && (needsUpdate = needsRedraw | dirty)) { // paint
			clearRows();
			clearScreen(512);
			drawPanels();
			// The shadow is reset to 0 after the title so that later text in fonts[1] is drawn
			// without it.
			fonts[1].setShadow(1);
			fonts[1].drawText(graphics, getText(3), Layout.labelX, 48, 17);
			fonts[1].setShadow(0);
			int quit = fonts[2].height;
			// Sets the gap so that baselines fall 20 pixels apart whatever the font height; a
			// 12-pixel font gets a gap of 8.
			fonts[2].lineGap = (20 - quit);
			fonts[2].drawText(graphics, getText(28), Layout.valueX, 78, 17);
			fonts[2].flush();
		}
	}

	private static void handleOptionState(int state) throws Exception {
		if (state == 0) { // init
			showLabels(2, rowCount2);
			setTopBottomText(21, 20);
			needsRedraw = true;
		}

		if (state == 3) { // exit
			restoreMenu();
		}

		if (state == 1) { // input
			if (!runIntro()) {
				needsRedraw = true;
				return;
			}

			int action = pollKey();
			if ((action == 18) || (action == 5) || (action == 11)) {
				if ((itemFlags[costIndex] & 268435455) == 4) {
					// The order matters: the selection is reset first when at the end, setAutoMode
					// gets the state after that reset, and the hint shows only if the list is
					// still at the end.
					if (isAtEnd()) {
						resetSelection();
					}

					setAutoMode(!isAtEnd());

					if (isAtEnd()) {
						showHint(0, 15, false);
					}
				} else if ((itemFlags[costIndex] & 268435455) == 5) {
					isMaxed = !isMaxed;
				}
			} else if (action == 19) {
				setCurrentIndex(24);
			}
		}
		if (state == 2) { // paint
			boolean needsUpdate = needsRedraw | dirty;
			if (needsUpdate) {
				clearRows();
			}

			drawLabels();
		}
	}

	/**
	 * Starts a slide: state 1 puts the incoming sprite one screen width to the left, state 2 one
	 * width to the right, and 325 is the amount of time updateScroll then uses up.
	 */
	private static void setScrollState(int state) {
		switch (state) {
			case 0: // reset
				scrollX = 0;
				setButtonsVisible(true);
				break;
			case 1: // left
				scrollX = -getScreenWidth();
				scrollStepLeft = 325;
				break;
			case 2: // right
				scrollX = getScreenWidth();
				scrollStepLeft = 325;
				break;
		}
		scrollState = state;
	}

	/**
	 * The argument is subtracted from scrollStepLeft as elapsed time. The method returns true only
	 * when no slide is running, and false even on the frame a slide ends.
	 */
	private static boolean updateScroll(int keyCode) {
		if (scrollState == 0) {
			return (true);
		}

		scrollStepLeft -= keyCode;
		switch (scrollState) {
			case 1: // left
				// Moves linearly from -width toward 0. With width 240 and 125 of 325 used: -240 +
				// 240*125/325 = -240 + 92 = -148 (integer division).
				scrollX = -getScreenWidth() + getScreenWidth() * (325 - scrollStepLeft) / 325;
				if (scrollStepLeft <= 0) {
					scrollX = getScreenWidth();
					setScrollState(0); // no scrolling
				}
				break;
			case 2: // right
				// Moves from width down to 0; with 100 of 325 left and width 240, scrollX =
				// 24000/325 = 73.
				scrollX = getScreenWidth() * scrollStepLeft / 325;
				if (scrollStepLeft <= 0) {
					scrollX = 0;
					setScrollState(0); // no scrolling
				}
				break;
		}
		return (false);
	}

	/**
	 * Returns firstSelectIndex when its entry is ready; otherwise returns the position of the last
	 * ready entry, or 0 if none is ready. firstSelectIndex must be a valid position in
	 * selectableIndexes.
	 */
	private static int findSelectableIndex(int firstSelectIndex) {
		int orgMax = selectableIndexes[firstSelectIndex];
		if (isReady(levelTable[orgMax + 4])) {
			return (firstSelectIndex);
		}

		// otherwise the last ready entry
		int maxIndex = 0;
		for (int i = 0; i < selectableIndexes.length; ++i) {
			int idx;
			int status;
			if (isReady(status = levelTable[(idx = selectableIndexes[i]) + 4])) {
				maxIndex = i;
			}
		}

		return maxIndex;
	}

	/**
	 * Collects the offsets of records whose sprite is not -1 and whose status is neither 4 nor -1.
	 * If records 0 and 2 qualify, the result is {0, 10}. tmpArray is sized to the record count and
	 * then trimmed to the count found.
	 */
	private static void buildSelectableIndexes() {
		int[] tmpArray = new int[levelTable.length / 5];
		int j = 0;
		for (int i = 0; i < levelTable.length; i += 5) {
			int itemType = levelTable[i + 1];
			int itemStatus = levelTable[i + 4];
			if ((itemType != -1) && (itemStatus != 4) && (itemStatus != -1)) {
				tmpArray[j++] = i;
			}
		}
		selectableIndexes = new int[j];
		for (int i = 0; i < j; ++i) {
			selectableIndexes[i] = tmpArray[i];
		}
	}

	private static void handleShopScreen(int state) throws Exception {
		if (state == 0) { // init
			int selected = colorTable[5];
			buildSelectableIndexes();

			setRowRange(findSelectableIndex(selected), selectableIndexes.length);
			setButtonsVisible(true);
			setScrollState(0);

			setTopBottomText(2, 0);

			// set item to show
			int realIdx = selectableIndexes[focusIndex];
			setItemCount(3, 42, levelTable[realIdx + 0]);
			setItemLabel(levelTable[realIdx + 0]);
			resetHintScroll();
			setHintId(levelTable[realIdx + 3]);
			// These stripes exist only from init to exit, and the paint phase draws them, so
			// painting must happen between the two.
			hudImage = createStripe(getScreenWidth(), 6, 0x34000000);
			bottomImage = createStripe(getScreenWidth(), 30, 0x34FFFFFF);

			needsRedraw = true;
		}

		if (state == 3) { // exit
			int itemIndex = selectableIndexes[focusIndex];
			// The position is saved only for a ready entry, so the next visit falls back through
			// findSelectableIndex only when the entry has become unready.
			if (isReady(levelTable[itemIndex + 4])) {
				colorTable[5] = focusIndex; // save current highlight
			}
			hudImage = null;
			bottomImage = null;
			// After exit, selectableIndexes is null; the input or paint phase must not run again
			// until the next init rebuilds it.
			selectableIndexes = null;
		}

		if (state == 1) { // input
			int keyCode = pollKey();
			setPosition2(0);
			// Keys that are not menu keys go to handleListInput in mode 4 and skip selection and
			// movement for this frame.
			if (!isMenuKey(keyCode)) {
				handleListInput(lastKeys, false, 4);
				needsRedraw = true;
				return;
			}

			handleListInput(lastKeys, false, 5);
			if ((keyCode == 18) || (keyCode == 5) || (keyCode == 11)) {

				int itemIndex = selectableIndexes[focusIndex];
				levelIndex = levelTable[itemIndex + 4];

				// levelIndex keeps this status after the shop, and handleBonusState later passes
				// it to applyUpgrade.
				if (!isReady(levelIndex)) {
					openDialog(165);
					return;
				}

				setCurrentIndex(21);

			} else if (keyCode == 19) {
				pendingFlag = false;
				setCurrentIndex(16);
			}

			// While a slide runs, moveRow is not called, so the focus cannot change partway
			// through an animation.
			if (!updateScroll(lastKeys)) {
				return;
			}

			int _lastHighlight = focusIndex;
			if (moveRow(keyCode)) {
				needsRedraw = true;
				int pendingIndex = selectableIndexes[focusIndex];
				setItemText(getText(levelTable[pendingIndex + 0]));
				setHintId(levelTable[pendingIndex + 3]); // set description for highlight
				// start scroll event
				previousFocus = _lastHighlight;
				// Chooses the slide direction. Moving 2→1 slides left (1) and 1→2 slides right
				// (2). Wrapping keeps the direction of travel: 0→5 slides left, and 5→0 slides
				// right because 5<=0 fails.
				if (((_lastHighlight == 0) && (focusIndex != 1) || (_lastHighlight >= focusIndex))
						&& ((focusIndex != 0) || (_lastHighlight == 1) || (_lastHighlight <= focusIndex))) {
					setScrollState(1);
				} else {
					setScrollState(2);
				}
			}
		}

		if (state == 2) { // paint
			boolean needsUpdate = needsRedraw | dirty;
			if (needsUpdate) {
				int idx = selectableIndexes[focusIndex];
				int category = levelTable[idx + 4];

				drawMenu();

				int y = 0;
				y += sprites2[119].measure(0);

				sprites2[3].paint(graphics, 0, 0, y, 0);

				setColor(0xFF0000);
				drawLine(0, 49, getScreenWidth(), 49);

				int currentSprite = levelTable[idx + 1];
				// During a slide, the old sprite stays at x 0 and the new one is drawn over it,
				// offset by scrollX.
				switch (scrollState) {
					case 0:
						sprites2[currentSprite].paint(graphics, 0, 0, 50, 0);
						break;
					case 1:
					case 2:
						int typeX = selectableIndexes[previousFocus];
						int lastSprite = levelTable[typeX + 1];
						sprites2[lastSprite].paint(graphics, 0, 0, 50, 0);
						sprites2[currentSprite].paint(graphics, 0, 0 + scrollX, 50, 0);
						break;
				}
				int offset = 50;
				offset += sprites2[currentSprite].measure(0);

				drawLine(0, offset, getScreenWidth(), offset);
				drawImage(hudImage, 0, offset + 1, 20);
				int infoY = 0;
				fonts[2].drawText(graphics, getText(236) + " " + getText(costTable2[category][0]), 1, 86, 20);
				// If the category has a nonzero count, the screen shows the count and the cost
				// line. Otherwise it shows the heading and delta. A positive delta uses text 241;
				// zero or negative uses text 242 with the value negated, so -3 is shown as 3.
				if (countTable[category][0] != 0) {
					fonts[2].drawText(graphics, getText(237) + " " + countTable[category][0], 1, 98, 20);
					setCostLine(costMatrix[category][0], true, true);
					fonts[2].drawText(graphics, getText(238) + " " + messageBuffer.toString(), 1, 110, 20);
				} else {
					appendHeading(enemyYs[category][0]);
					fonts[2].drawText(graphics, getText(240) + " " + messageBuffer.toString(), 1, 98, 20);

					int dif;
					if ((dif = (delta[category][0])) > 0) {
						String base = "" + dif;
						String[] args = {base};
						String diffStr = formatArgs(getText(241), args);
						fonts[2].drawText(graphics, diffStr, 1, 110, 20);
					} else {
						String base = "" + (-dif);
						String[] args = {base};
						String diffStr = formatArgs(getText(242), args);
						fonts[2].drawText(graphics, diffStr, 1, 110, 20);
					}
				}

				if ((category == -1) || (category == 4)) {
					fonts[2].drawText(graphics, getText(239), 90, 86, 20);
					fonts[2].drawText(graphics, getText(enemyDirs[category][0]), 90, 98, 20);
					int regain = regainTable[category][0] * 10;
					appendArea(scaleArea(regain), true, true, false);
					fonts[2].drawText(graphics, "" + messageBuffer, 90, 110, 20);
				}
				drawImage(bottomImage, 0, 128, 20);
				sprites2[130].paint(graphics, levelTable[idx + 2], 90, 140, 0);
				sprites2[119].paint(graphics, 2, 0, 192, 0);
				if (!isReady(category)) {
					sprites2[99].paint(graphics, 0, 120, 188, 0);
				}
				drawHintFrame(194);

				// needsRedraw is set again after a full draw, so this screen repaints fully every
				// frame; drawScreen instead clears it.
				needsRedraw = true;
			}

			drawSoftKeys(24, 135);
			drawDialog();
		}
	}

	/**
	 * The bonus list screen: init fills the list from bandIds starting at the position saved in
	 * colorTable[6], and exit saves the focus back only when the current type passes testMaskA.
	 */
	private static void handleBonusState(int event) throws Exception {
		if (event == 0) { // init
			int selectedLevel = colorTable[6];

			fillList(selectedLevel, bandIds, false, true, true);
			selectNext(true);
			setButtonsVisible(true);
			setItemCount(3, 42, getCurrentId());
			setTopBottomText(2, 0);
			resetHintScroll();
			setHintId(getCurrentKind());
			needsRedraw = true;
		}

		if (event == 3) { // exit
			if (testMaskA(getCurrentType())) {
				colorTable[6] = focusIndex;
			}

			restoreMenu();

			// release items
			releaseList();
		}

		if (event == 1) { // input
			int keyCode = pollKey();

			setPosition2(0);
			int keyPressed = pollKey();
			if ((codeIndex < bandB.length) && isKeyHeld(bandB[codeIndex])) {
				++codeIndex;
			} else {
				// key sequence completed: keys 7..14 pick the upgrade
				if ((codeIndex >= bandB.length) && ((keyPressed >= 7) && (keyPressed <= 14))) {
					applyUpgrade(levelIndex, (keyPressed - 7));
					codeIndex = 0;
					needsRedraw = true;
					return;
				}
				if (pollKey() != -1) {
					codeIndex = 0;
				}
			}

			if (!isMenuKey(keyCode)) {
				handleListInput(lastKeys, false, 4);
				needsRedraw = true;
				return;
			}
			handleListInput(lastKeys, false, 5);

			if ((keyCode == 18) || (keyCode == 5) || (keyCode == 11)) {
				promptText = getText(96);
				selHighlight = getCurrentItemValue();
				selectedRow = getCurrentIndex();

				// An unusable type opens dialog 161 and stays on this screen; otherwise the screen
				// picks a random value, starts an 8-step countdown and moves to screen 12.
				if (!testMaskA(getSelectedType())) {
					openDialog(161);
				} else {
					pickRandomValue(animFrames2);
					setCountdown(8);
					setPosition(2, 39);
					setCurrentIndex(12);
				}
			} else if (keyCode == 19) {
				setCurrentIndex(20);
			}

			// While updateTransition reports false, row movement and level stepping are skipped
			// for the frame.
			if (!updateTransition(keyCode, lastKeys)) {
				needsRedraw = true;
				return;
			}

			if (moveRow(keyCode)) {
				setPendingState((keyCode == 3) || (keyCode == 10));
				setHintId(getCurrentKind());
				setItemLabel(getCurrentId());
				needsRedraw = true;
			}

			// Level stepping works only on usable types: codes 1 and 8 step one way (true), and 2
			// and 14 the other.
			if (((keyCode == 1) || (keyCode == 8) || (keyCode == 2) || (keyCode == 14)) && testMaskA(getCurrentType())) {
				stepItemLevel((keyCode == 1) || (keyCode == 8));
			}
		}

		if (event == 2) { // paint
			boolean needsUpdate = needsRedraw | dirty;
			if (needsUpdate) {
				drawMenu();
				fonts[1].drawText(graphics, getText(273), 90, 194, 17);

				int y = 0;
				y += sprites2[119].measure(0);

				sprites2[3].paint(graphics, 0, 0, y, 0);

				setColor(0);
				fillRect(0, 112, getScreenWidth(), 4);
				sprites2[152].paint(graphics, 0, 0, 120, 0);
				fillRect(0, 142, getScreenWidth(), 4);
				sprites2[119].paint(graphics, 2, 0, 192, 0);

				drawFocusedItem();

				drawHintFrame(194);
				needsRedraw = true;
			}
			drawDialog();
		}
	}

	/**
	 * Maps the masked id under the cursor to a hint id. Ids 50–52 clear the hint with -1, and ids
	 * without a branch, such as 44, leave the previous hint in place.
	 */
	private static void setDescriptionForItem() {
		if ((itemList[cursor3] & 268435455) == 42) {
			setHintId(43);
		} else if ((itemList[cursor3] & 268435455) == 40) {
			setHintId(41);
		} else if (((itemList[cursor3] & 268435455) == 50)
				|| ((itemList[cursor3] & 268435455) == 51)
				|| ((itemList[cursor3] & 268435455) == 52)) {
			setHintId(-1);
		} else if ((itemList[cursor3] & 268435455) == 46) {
			setHintId(49);
		} else if ((itemList[cursor3] & 268435455) == 347) {
			setHintId(55);
		} else if ((itemList[cursor3] & 268435455) == 56) {
			setHintId(57);
		}
	}

	private static void drawPercentLine(int line, int percent) {
		if (line - beginItem < 0)
			return;

		int rowY = itemBottom + itemHeight * (line - beginItem);
		// show percent at given line
		fonts[2].setShadow(2);
		fonts[2].drawText(graphics, "" + percent + "%", itemX0 + 116, rowY + 3, 24);
		fonts[2].setShadow(0);
	}

	/**
	 * forceRedraw is a one-shot flag that forces a full redraw. A full redraw clears needsRedraw;
	 * a partial one repaints only the cursor band and the hint strip, each clipped.
	 */
	private static void drawScreen() {
		boolean needsUpdate = needsRedraw | dirty;
		if (forceRedraw) {
			needsUpdate = true;
			forceRedraw = false;
		}

		int y = 0;
		int effectiveGreen = 0 + sprites2[119].measure(0);
		if (needsUpdate) {
			drawMenu();
			// menu background
			sprites2[3].paint(graphics, 0, 0, effectiveGreen, 0);
			// labels under menu & softkeys
			sprites2[119].paint(graphics, 2, 0, 192, 0);
			drawRoundInfo();
			if (cheatEnabled) {
				fonts[1].drawText(graphics, "CHEAT ENABLED", 234, 21, 24);
			}
			drawHintFrame(194);

			needsRedraw = false;
		} else {
			// save current clipping
			int clipX = getClipX();
			int clipY = getClipY();
			int clipW = getClipWidth();
			int clipH = getClipHeight();

			setClip(0, cursorY(), getScreenWidth(), cursorHeight());
			// menu background
			sprites2[3].paint(graphics, 0, 0, effectiveGreen, 0);
			// labels under menu & softkeys
			setClip(0, 191, getScreenWidth(), fonts[2].height + 6);
			sprites2[119].paint(graphics, 2, 0, 192, 0);
			drawHintFrame(194);
			// restore clipping, 3 pixels taller on each side
			setClip(clipX, clipY - 3, clipW, clipH + 6);
		}

		drawLabels2(needsUpdate);
		// Row 0 shows the brightness value and row 1 shows getProgress, each only when its source
		// value is nonzero.
		if (brightness != 0) {
			drawPercentLine(0, brightness);
		}

		if (bonusValue != 0) {
			drawPercentLine(1, getProgress());
		}
	}

	private static void handleCostScreen(int event) throws Exception {
		if (event == 0) { // init
			setItemCount(-1, 38, 39);
			cursor3 = colorTable[0];
			setItems(0, costTable, 7);
			setListLayout(20, 87, 16, 20);
			setTopBottomText(-1, 0);
			needsRedraw = true;

			// The hint is reset and shown unless menu slot 0 already holds index 9; stage 12
			// always shows it.
			if ((findMenuIndex(0) != 9) || (stage == 12)) {
				resetDetail();
				showHint(0, 9, false);
			}

			gameState = 0;

			brightness = computeCoverage();

			// The values replacing item 50 mask to 50, 52 and 51 (0x32, 0x34, 0x33), so the 50–52
			// checks still match while the top bits differ.
			int isAutosell = Profile.readState();
			if (isAutosell == -1) {
				markItemSelected(50, true);
			} else if (isAutosell == 0) {
				replaceItem(50, 0x40000032);
			} else if (isAutosell == 1) {
				replaceItem(50, 0x40000034);
			} else if (isAutosell == 2) {
				replaceItem(50, 0x40000033);
			}
			setDescriptionForItem();
		}

		if (event == 3) { // exit
			colorTable[0] = cursor3;
		}

		if (event == 1) { // input
			handleListInput(lastKeys, true, 6);
			int keyCode = pollKey();
			setPosition2(0); // reset position
			// count correct input of the key sequence
			if (isKeyHeld(bandA[codeIndex])) {
				++codeIndex;
			} else {
				if (pollKey() != -1) {
					codeIndex = 0;
				}
			}

			// whole sequence entered: toggle cheat
			if (codeIndex == bandA.length) {
				codeIndex = 0;
				cheatEnabled = !cheatEnabled;
				if (cheatEnabled) {
					clearMasks();
					startDemo();
					setLevel(10000000);
					cheatTimer = 100;
				}

				needsRedraw = true;
				return;
			}

			if ((keyCode == 18) || (keyCode == 5) || (keyCode == 11)) {
				if ((itemList[cursor3] & 268435455) == 42) {
					fastMode = false;
					setCurrentIndex(20);
				} else if (((itemList[cursor3] & 268435455) == 40)) {
					fastMode = true;
					colorTable[9] = 0;

					// bonusValue 0 opens screen 35 and 1 runs the level select; any other value is
					// passed to setState and screen 12 opens with pendingFlag set.
					switch (bonusValue) {
						case 0:
							setCurrentIndex(35);
							break;
						case 1:
							runLevelSelect();
							break;
						default:
							setState(bonusValue);
							setPosition(4, 19);
							pendingFlag = true;
							setCurrentIndex(12);
							break;
					}
				} else if ((itemList[cursor3] & 268435455) == 44) {
					setCurrentIndex(17);
				} else if ((itemList[cursor3] & 268435455) == 46) {
					setCurrentIndex(22);
				} else if ((itemList[cursor3] & 268435455) == 347) {
					setCurrentIndex(38);
				} else if ((itemList[cursor3] & 268435455) == 50) {
					resetSelection();
					setCurrentIndex(47);
				} else if ((itemList[cursor3] & 268435455) == 51) {
					resetSelection();
					setCurrentIndex(47);
				} else if ((itemList[cursor3] & 268435455) == 52) {
					resetSelection();
					setCurrentIndex(47);
				} else if ((itemList[cursor3] & 268435455) == 56) {
					setCurrentIndex(9);
				}
			}

			// handle menu selection
			if ((keyCode == 1) || (keyCode == 8) || (keyCode == 2) || (keyCode == 14)) {
				setDescriptionForItem();
			}
		}

		if (event == 2) { // paint
			drawScreen();
		}
	}

	/**
	 * Counts the entries that buildLevelList kept; buildLevelList must have run first, or levelIds
	 * is still null.
	 */
	private static int getSelectableCount() {
		return (levelIds.length);
	}

	/**
	 * Gathers the offsets of attribute records whose field 2 passes testFlagB. With 12 ints where
	 * records 0 and 2 pass, levelIds becomes {0, 8}.
	 */
	private static void buildLevelList() {
		int[] tempLevels = new int[attributes.length / 4];
		int levelIdx = 0;

		for (int i = 0; i < attributes.length; i += 4) {
			int maskA;
			if (testFlagB(maskA = attributes[i + 2])) {
				tempLevels[levelIdx++] = i;
			}
		}
		// copy to level table
		levelIds = new int[levelIdx];
		try {
			copyInts(tempLevels, 0, levelIds, 0, levelIdx);
			return;
		} catch (Exception e) {
			return;
		}
	}
}
