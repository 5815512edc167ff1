/*
 * Per-screen handlers for a phase-driven screen machine. Each *Run method takes a phase code: 0
 * sets the screen up on entry, 1 reads keys and updates, 2 paints, and 3 tears down; downloadRun
 * also handles 4 and 5 to pause and resume. A handler moves to another screen only by calling
 * setCurrentIndex, often right after setPosition stores a pair for screen 12. Nearly all state is
 * static and shared. Menu handlers read itemFlags and costIndex as laid out by setLabels,
 * text-panel handlers step subState while the panel code drives phaseKind and glyphOffset, and
 * needsRedraw ties update to draw so a screen repaints only after a change.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Renderable {
	static int stage;
	static int pendingStage;
	static int elapsedTicks2;
	static int level;
	static boolean audioFlag;
	static String lastLabel;
	static String bottomText;
	static int resultValue;
	static int[] colorTable;
	static int tickCounter;
	static int scrollOffset;
	static int waitCounter;
	static int cursorX;
	static int cursorY;
	static int selectionIndex;
	static int selectionCount;
	static final int[] offsetTable;
	static final int[] sizeTable;
	/**
	 * Menu rows for the current screen. The low 28 bits of each entry (mask 268435455, that is
	 * 0x0FFFFFFF) hold the item id the key handlers compare against; the top four bits are ignored
	 * here.
	 */
	static int[] itemFlags;
	/**
	 * Index of the highlighted row in itemFlags. Menu handlers reset it to 0 whenever
	 * GameCanvas.animSpeed is set.
	 */
	static int costIndex;
	static boolean inputLocked;
	static int mode;
	static int previousMode;
	static long elapsedTicks;
	static int fireDelay;
	private static Image[] iconImages;
	static int scoreValue;
	static int bestScore;
	static int itemCount;
	static int lineCount;
	static int keyState;
	static int lastKey;
	static int menuIndex;
	static int nextIndex;
	static int optionIndex;
	static int pageIndex;
	static int queueLength;
	static int repeatTimer;
	static int scrollSpeed;
	static int[] entryFlags;
	static String[] entryText;
	static int frameDelay;
	static int frameIndex;
	static int animFrame;
	static int animTimer;
	static String statusText;
	static int menuOffset;
	static int menuTimer;
	static final int[] menuMain;
	static final int[] mediumSizes;
	static boolean assetsLoaded;
	static int[] delayTable;
	static int animDelay2;
	static int animTarget;
	/**
	 * Horizontal offsets, in pixels, for the summary animation. Index 0 moves the background
	 * sprite, 1 to 3 move the label lines, and 4 and 6 move the rule lines.
	 */
	static int[] menuGame;
	static String[] labels;
	static int bonusA;
	static int bgIndex;
	static int[] pathTable;
	static Sprite frontSprite;
	static int labelOffset;
	static final int layerLimit;
	static int[] stateRecords;
	static int[] filteredRecords;
	static int bonusTotal;
	static int labelCount;
	static final int[] buttonTable;
	static int viewIndex;
	static int panelMode;
	static int panelTimer;
	static final int panelLimit;
	static int drawCounter;
	static int stateFlags;
	static int selectTimer;
	static int ruleIndex;
	static int tableIndex;
	static int entryIndex;
	static String titleText;
	static String subtitleText;
	static int[][] gridCells;
	static int[][] barValues;
	static int barSpacing;
	public static StringBuffer messageBuffer;
	static boolean finishedFlag;
	static int[] particleX;
	static int[] particleY;
	static byte[] musicData;
	static byte[] packedB;
	static byte[] packedC;
	static Sprite overlaySprite;
	static int cheatFlag;
	static int dialogX;
	static int frameCount;
	static int dateValue;
	static boolean slotsVisible;
	static int clearColor;
	static int menuStateSaved;
	static int phaseKind;
	static short[] lengthTable;
	static int glyphOffset;
	static boolean isPlayerTurn;
	static boolean autoAdvance;
	static boolean autoLoop;
	static String resourcePath;
	static Image[] effectImages;
	static Sprite[] fonts;
	static Sprite[] imageSprites;
	static Sprite[] buttonSprites;
	static String resourcePathText;
	/**
	 * Set by update phases to ask the next draw phase to repaint; loadingRun's draw clears it.
	 */
	static boolean needsRedraw;
	static int cameraDistance;
	static int cameraTilt;
	static int cameraHeight;
	static int anchorIndex;
	static int dropDelta;
	static int anchorZ;
	static int initialScroll;
	static int prevAngle;
	static int currentLevel;
	static String heroLabel;
	static int endLevel;
	static int columns;
	static int flagLevel;
	static Actor player;
	static String introText;
	static String aboutText;
	static String menuTextC;
	static int targetLevel;
	static boolean isInitialized;
	static int[] pointBuf;
	static int[] clipBuf;
	static int[] flagBuf;
	static int[] prevBuf;
	static int defaultScreen;
	static int originX2;
	static int originY;
	static int clipLeft;
	static int clipTop;
	static int clipWidth;
	static int clipHeight;
	static int viewBottom;
	static int savedViewTop;
	static int savedViewLeft;
	static int bottomMargin;
	static boolean isPaused;
	static boolean gotResult;
	static int subState;
	static boolean isIntroDone;
	static Image backdropImage;

	/**
	 * The item id 7 and the back key 19 both go to screen 22. Id 6 also resets the table and
	 * entries before leaving. Keys 5, 11 and 18 act as select.
	 */
	private static void labelFireRun(int var0) throws Exception {
		if (var0 == 0) {
			setLabels(17, 37, menuMain);
			setTopBottomText(2, 1);
		}

		if (var0 == 1) {
			if (GameCanvas.animSpeed) {
				costIndex = 0;
			}

			// While runIntro reports false, keys are ignored and a repaint is forced, so the menu
			// responds only after that step finishes.
			if (!runIntro()) {
				needsRedraw = true;
				return;
			}

			switch (GameCanvas.getKey()) {
				case 5:
				case 11:
				case 18:
					if ((itemFlags[costIndex] & 268435455) == 7) {
						setCurrentIndex(22);
					} else if ((itemFlags[costIndex] & 268435455) == 6) {
						setCurrentIndex(22);
						clearScreen();
						resetTable();
						resetState2();
						applyEntries();
					}
					break;
				case 19:
					setCurrentIndex(22);
				default:
			}
		}

		if (var0 == 2) {
			boolean var2;
			// The single | evaluates both operands, but the result is the same as ||.
			if (var2 = needsRedraw | GameCanvas.animSpeed) {
				// The static panel is drawn with buttonTable as the row table and colorTable[2] as
				// the cursor. Both globals are then restored, and itemFlags is reset to menuMain,
				// the table setLabels gave this screen.
				int var1 = costIndex;
				costIndex = colorTable[2];
				itemFlags = buttonTable;
				drawStatic();
				itemFlags = menuMain;
				costIndex = var1;
				drawLabels();
			}
		}

	}

	/**
	 * Shows one of two label sets depending on autoLoop. Ids 17 or 7 and the back key go to screen
	 * 24 when autoLoop is set, else to screen 16 with autoAdvance cleared. Ids 18 or 6 hide the
	 * menu and pass -1 to setCurrentIndex.
	 */
	private static void modeSelectRun(int var0) throws Exception {
		if (var0 == 0) {
			if (autoLoop) {
				setLabels(9, 15, mediumSizes);
				setTopBottomText(21, 19);
			} else {
				setLabels(36, 37, menuMain);
				setTopBottomText(2, 1);
			}
		}

		if (var0 == 1) {
			if (GameCanvas.animSpeed) {
				costIndex = 0;
			}

			if (!runIntro()) {
				needsRedraw = true;
				return;
			}

			// needsRedraw is set on every update once runIntro passes, so this screen repaints
			// each frame.
			needsRedraw = true;
			switch (GameCanvas.getKey()) {
				case 5:
				case 11:
				case 18:
					if ((itemFlags[costIndex] & 268435455) != 17 && (itemFlags[costIndex] & 268435455) != 7) {
						if ((itemFlags[costIndex] & 268435455) != 18 && (itemFlags[costIndex] & 268435455) != 6) {
							break;
						}
						hideMenu();
						setCurrentIndex(-1);
						break;
					}

					if (autoLoop) {
						setCurrentIndex(24);
						break;
					}

					autoAdvance = false;
					setCurrentIndex(16);
					break;
				case 19:
					if (autoLoop) {
						setCurrentIndex(24);
						break;
					}

					autoAdvance = false;
					setCurrentIndex(16);
			}
		}

		boolean var1;
		if (var0 == 2 && (var1 = needsRedraw | GameCanvas.animSpeed)) {
			if (autoLoop) {
				refreshMenu();
			} else {
				drawScreen();
			}

			drawLabels();
		}

	}

	/**
	 * Id 17 and the back key return to screen 24. Id 18 stores position (4, 16), clears
	 * autoAdvance and autoLoop, and goes to screen 12.
	 */
	private static void optionsRun(int var0) throws Exception {
		if (var0 == 0) {
			setLabels(8, 15, mediumSizes);
			setTopBottomText(21, 19);
		}

		if (var0 == 1) {
			if (GameCanvas.animSpeed) {
				costIndex = 0;
			}

			if (!runIntro()) {
				needsRedraw = true;
				return;
			}

			switch (GameCanvas.getKey()) {
				case 5:
				case 11:
				case 18:
					if ((itemFlags[costIndex] & 268435455) == 17) {
						setCurrentIndex(24);
					} else if ((itemFlags[costIndex] & 268435455) == 18) {
						setPosition(4, 16);
						autoAdvance = false;
						setCurrentIndex(12);
						autoLoop = false;
					}
					break;
				case 19:
					setCurrentIndex(24);
			}
		}

		if (var0 == 2) {
			boolean var1;
			if (var1 = needsRedraw | GameCanvas.animSpeed) {
				refreshMenu();
			}

			// drawLabels runs every draw phase here, even when refreshMenu was skipped.
			drawLabels();
		}

	}

	/**
	 * Id 7 and the back key go to screen 34. Id 6 goes to screen 37 when more than one slot is
	 * visible. Otherwise it prepares a start rule and goes to screen 12 with position (2, 44) if
	 * targetLevel already equals currentLevel, or (2, 39) otherwise.
	 */
	private static void resultRun(int var0) throws Exception {
		if (var0 == 0) {
			setLabels(102, 103, menuMain);
			setTopBottomText(2, 1);
		}

		if (var0 == 1) {
			if (GameCanvas.animSpeed) {
				costIndex = 0;
			}

			if (!runIntro()) {
				needsRedraw = true;
				return;
			}

			switch (GameCanvas.getKey()) {
				case 5:
				case 11:
				case 18:
					if ((itemFlags[costIndex] & 268435455) == 7) {
						setCurrentIndex(34);
					} else if ((itemFlags[costIndex] & 268435455) == 6) {
						if (countVisibleSlots() > 1) {
							setCurrentIndex(37);
						} else {
							findStartRule();
							shuffleLabels(8);
							int var1;
							if (targetLevel == currentLevel) {
								// Only the matching-level branch loads the rule here; the 39
								// branch leaves it for later.
								loadRule(currentLevel, false);
								var1 = 44;
							} else {
								var1 = 39;
							}

							setPosition(2, var1);
							setCurrentIndex(12);
						}
					}
					break;
				case 19:
					setCurrentIndex(34);
			}
		}

		boolean var2;
		if (var0 == 2 && (var2 = needsRedraw | GameCanvas.animSpeed)) {
			advanceState();
			drawLabels();
		}

	}

	/**
	 * Splash screen. Entry loads resource "/7" into imageSprites[0], and the draw phase paints it
	 * centred on a white screen (16777215 is 0xFFFFFF).
	 */
	private static void loadingRun(int var0) throws Exception {
		if (var0 == 0) {
			GameCanvas.loadImage("/7");
			imageSprites[0] = createSprite(0, 1, 255, true, true);
			GameCanvas.releaseImage();
			// Setting needsRedraw here and clearing assetsLoaded makes the first draw show the
			// splash. The heavy loading in phase 1 waits until that draw has cleared needsRedraw.
			needsRedraw = true;
			assetsLoaded = false;
			GameCanvas.loadResource("/1", 0, 1);
		}

		if (var0 == 1) {
			// Once elapsedTicks2 passes 3000 and consumePending reports false, the screen moves to
			// 15. This check runs whether or not the frames have finished loading.
			if (elapsedTicks2 > 3000 && !consumePending()) {
				setCurrentIndex(15);
			}

			if (!needsRedraw && !assetsLoaded) {
				loadFrames();
				prepareFrames();
				fonts[2] = frontSprite;
				assetsLoaded = true;
			}
		}

		if (var0 == 2 && (needsRedraw || GameCanvas.animSpeed)) {
			GameCanvas.setColor(16777215);
			GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
			// Centring example: a 176-pixel screen and a 40-pixel frame give x = 88 - 20 = 68.
			imageSprites[0].drawFrame(GameCanvas.graphics, 0, GameCanvas.screenWidth() / 2 - imageSprites[0].frameWidth(0) / 2, GameCanvas.screenHeight() / 2 - imageSprites[0].frameHeight(0) / 2, 0);
			needsRedraw = false;
		}

		if (var0 == 3) {
			// The exit phase clears sprite layer 0, which holds the splash sprite loaded on entry.
			clearSpriteLayer(0);
		}

	}

	private static void pauseRun(int var0) throws Exception {
		if (var0 == 0) {
			// isInitialized gates loadAssets, so assets are loaded on the first entry to any of
			// these screens. They load again after nameInputRun clears the flag.
			if (!isInitialized) {
				loadAssets();
			}

			setTopBottomText(-1, 23);
			autoLoop = false;
			// The panel for defaultScreen opens only when isMusicOn(0) is false and the game is
			// not paused.
			if (!isMusicOn(0) && !isPaused) {
				showPanel(0, defaultScreen, true);
			}
		}

		if (var0 == 1) {
			updateCursor();
		}

		if (var0 == 2) {
			refreshMenu();
		}

	}

	/**
	 * Text-panel sequence over introText and then aboutText. subState 0 pages the first text, 1
	 * opens the second text once the panel reports phaseKind 3, 2 pages it, and 3 leaves for
	 * screen 40 after the panel closes.
	 */
	private static void mapRun(int var0) throws Exception {
		if (var0 == 0) {
			if (!isInitialized) {
				loadAssets();
			}

			setTopBottomText(-1, 24);
			// Converts the player's angle into a column plus a remainder relative to prevAngle.
			// With angle 100 and prevAngle 450, dropDelta is -350; it becomes 674, and anchorIndex
			// steps back one column, wrapping from 0 to columns - 1.
			anchorIndex = player.x;
			dropDelta = player.angle - prevAngle;
			if (dropDelta < 0) {
				dropDelta += 1024;
				--anchorIndex;
				if (anchorIndex < 0) {
					anchorIndex += columns;
				}
			}

			cameraHeight = 0;
			anchorZ = player.z;
			Actor.rotationSpeed = 0;
			bottomMargin = Layout.bottomMargin;
			cameraDistance = 140;
			cameraTilt = 256;
			// prevAngle is overwritten after use, so a later entry measures against 450, not the
			// player's earlier angle.
			prevAngle = 450;
			autoLoop = false;
			// Coming from screen 24 skips the panel setup, so clearColor and subState keep their
			// current values.
			if (stage != 24) {
				menuStateSaved = clearColor;
				clearColor = 36;
				setPanelState(2);
				// A null introText skips straight to the about text at subState 2.
				if (introText != null) {
					subState = 0;
					phaseKind = 3;
					showTextFlagged(introText, -1, 2, true);
				} else {
					subState = 2;
					phaseKind = 3;
					showTextFlagged(aboutText, -1, 3, true);
				}
			}
		}

		if (var0 == 1) {
			int var1 = GameCanvas.getKey();
			updatePanel(keyToIndex(GameCanvas.frameTime));
			switch (subState) {
				case 0:
					if (phaseKind == 1 && (var1 == 5 || var1 == 11)) {
						// Each select key moves glyphOffset on by 2. When 2 more would reach
						// lengthTable[0], the page is done and the prompt closes. With a length of
						// 5, offsets 0 and 2 advance and the key pressed at 4 finishes.
						if (glyphOffset + 2 < lengthTable[0]) {
							glyphOffset += 2;
						} else {
							subState = 1;
							setPromptDone(false);
						}
					}
					break;
				case 1:
					if (phaseKind == 3) {
						phaseKind = 3;
						showTextFlagged(aboutText, -1, 3, true);
						subState = 2;
					}
					break;
				case 2:
					if (phaseKind == 1 && (var1 == 18 || var1 == 5 || var1 == 11)) {
						if (glyphOffset + 2 < lengthTable[0]) {
							glyphOffset += 2;
						} else {
							subState = 3;
							setPromptDone(true);
						}
					}
					break;
				case 3:
					if (phaseKind == 3) {
						setCurrentIndex(40);
						setPanelState(0);
						clearColor = menuStateSaved;
					}
			}

			// Key 18 skips to the closing step unless autoLoop is set. setPromptDone(true) is used
			// here, as at the end of the second text.
			if (var1 == 18 && !autoLoop && subState != 3) {
				subState = 3;
				setPromptDone(true);
			}
		}

		if (var0 == 2) {
			drawMapScreen();
		}

	}

	private static void drawMapScreen() {
		resetView();
		refreshMenu();
	}

	private static void roundRun(int var0) throws Exception {
		if (var0 == 0) {
			setTopBottomText(-1, 22);
			// clearColor ends as 36; the two steps are the same as assigning 36.
			menuTextC = aboutTextValue();
			clearColor = 0;
			clearColor |= 36;
			isIntroDone = true;
			phaseKind = 3;
			showTextFlagged(menuTextC, -1, 2, true);
			subState = 0;
			isPaused = false;
		}

		if (var0 == 1) {
			int var1 = GameCanvas.getKey();
			updatePanel(keyToIndex(GameCanvas.frameTime));
			switch (subState) {
				case 0:
					if (phaseKind == 1 && (var1 == 5 || var1 == 11)) {
						if (glyphOffset + 2 < lengthTable[0]) {
							glyphOffset += 2;
						} else {
							subState = 1;
							setPromptDone(false);
							setTopBottomText(-1, -1);
						}
					}
					break;
				case 1:
					if (phaseKind == 3) {
						clearColor = 0;
						// Once the closed panel reports phaseKind 3, the round result picks the
						// next screen. An unfinished game goes to screen 12 at (4, 27). A finished
						// game without gotResult goes to screen 46.
						if (isFinished()) {
							if (gotResult) {
								// cheatFlag counts results. On the first one (it becomes 1) the
								// game resets and restarts at (8, 44). From the second one on, the
								// flow goes to (4, 27).
								++cheatFlag;
								if (cheatFlag < 2) {
									resetGame();
									onSelect();
									setPosition(8, 44);
									setCurrentIndex(12);
								} else {
									setPosition(4, 27);
									setCurrentIndex(12);
								}
							} else {
								setCurrentIndex(46);
							}
						} else {
							setPosition(4, 27);
							setCurrentIndex(12);
						}
					}
			}

			// Key 18 jumps to the closing step and clears the top and bottom text, as finishing
			// the text normally does.
			if (var1 == 18 && !autoLoop && subState != 1) {
				subState = 1;
				setPromptDone(false);
				setTopBottomText(-1, -1);
			}
		}

		if (var0 == 2) {
			refreshMenu();
		}

	}

	/**
	 * Id 17 goes to screen 12 at (4, 27) and id 18 at (8, 44). This screen has no back-key branch.
	 */
	private static void settingsRun(int var0) throws Exception {
		if (var0 == 0) {
			setLabels(53, 16, mediumSizes);
			setTopBottomText(-1, 19);
			isIntroDone = false;
		}

		if (var0 == 1) {
			if (GameCanvas.animSpeed) {
				costIndex = 0;
			}

			if (!runIntro()) {
				needsRedraw = true;
				return;
			}

			switch (GameCanvas.getKey()) {
				case 5:
				case 11:
				case 18:
					if ((itemFlags[costIndex] & 268435455) == 17) {
						setPosition(4, 27);
						setCurrentIndex(12);
					} else if ((itemFlags[costIndex] & 268435455) == 18) {
						setPosition(8, 44);
						setCurrentIndex(12);
					}
			}
		}

		boolean var1;
		if (var0 == 2 && (var1 = needsRedraw | GameCanvas.animSpeed)) {
			refreshMenu();
			drawLabels();
		}

	}

	private static void pickRandomRun(int[] var0) {
		// The element index comes from GameCanvas.random with bounds 0 and the array length.
		bonusA = var0[GameCanvas.random(0, var0.length)];
	}

	private static void advanceRun(int var0) {
		bonusA += var0;
	}

	/**
	 * Enters animation phase var0. Phase 0 creates menuGame and parks every offset at the screen
	 * width, and phase 5 zeroes them. Phases below 7 load their duration from delayTable. Phase 7
	 * has no timer, so stepPhaseTimer stops.
	 */
	private static void setPhase(int var0) {
		if (var0 == 0) {
			menuGame = new int[7];

			for (int var1 = 0; var1 < menuGame.length; ++var1) {
				menuGame[var1] = GameCanvas.screenWidth();
			}
		} else if (var0 == 5) {
			for (int var1 = 0; var1 < menuGame.length; ++var1) {
				menuGame[var1] = 0;
			}
		}

		if (var0 < 7) {
			animTarget = delayTable[var0];
		}

		animDelay2 = var0;
	}

	/**
	 * Counts down the current phase by var0 milliseconds, clamping at 0. It sets that phase's
	 * offset to width * t² / D², where t is the remaining time and D the duration. With width 176,
	 * D 400 and t 200, the offset is 44. The offset eases down to 0, except in phase 6, where t is
	 * replaced by D - t so the offset grows from 0 to the width.
	 */
	private static void stepPhaseTimer(int var0) {
		if (animDelay2 < 7) {
			animTarget -= var0;
			if (animTarget <= 0) {
				animTarget = 0;
			}

			var0 = animTarget;
			if (animDelay2 == 6) {
				var0 = delayTable[animDelay2] - var0;
			}

			menuGame[animDelay2] = GameCanvas.screenWidth() * (var0 * var0) / (delayTable[animDelay2] * delayTable[animDelay2]);
			// Reaching zero chains into the next phase, so phases 0 to 6 run in sequence without
			// outside calls.
			if (animTarget <= 0) {
				setPhase(animDelay2 + 1);
			}
		}

	}

	/**
	 * Results screen. Entry builds labels 1 to 3 from heroLabel and the date and bonus text
	 * written into messageBuffer, then starts phase 0. Update steps the phases; keys 18, 5 and 11
	 * skip straight to phase 7, and reaching 7 goes to screen 40.
	 */
	private static void summaryRun(int var0) throws Exception {
		if (var0 == 0) {
			labels = new String[7];
			labels[1] = heroLabel;
			bgIndex = endLevel;
			appendDate(dialogX + 1, frameCount + 1, dateValue);
			// appendDate and applyBonus each write into messageBuffer, so each result is copied
			// out before the next call.
			labels[2] = messageBuffer.toString();
			applyBonus(bonusA);
			labels[3] = messageBuffer.toString();
			setPhase(0);
			if (!isInitialized) {
				loadAssets();
			}

			anchorIndex = player.x;
			dropDelta = player.angle - prevAngle;
			if (dropDelta < 0) {
				dropDelta += 1024;
				--anchorIndex;
				if (anchorIndex < 0) {
					anchorIndex += columns;
				}
			}

			cameraHeight = 0;
			anchorZ = player.z;
			Actor.rotationSpeed = 0;
			bottomMargin = Layout.bottomMargin;
			cameraDistance = 140;
			cameraTilt = 256;
			prevAngle = 450;
			setTopBottomText(-1, 22);
			autoLoop = true;
		}

		// Buffers are freed on exit unless the next stage is 24.
		if (var0 == 3 && pendingStage != 24) {
			menuGame = null;
			labels = null;
		}

		if (var0 == 1) {
			int var1 = GameCanvas.getKey();
			stepPhaseTimer(GameCanvas.frameTime);
			if (var1 == 18 || var1 == 5 || var1 == 11) {
				setPhase(7);
			}

			if (animDelay2 >= 7) {
				setCurrentIndex(40);
				autoLoop = false;
			}
		}

		if (var0 == 2) {
			drawSummaryPanel();
		}

	}

	/**
	 * Lays rows out down the screen with var2 as the y cursor. With a background sprite, it draws
	 * rule lines at 17 and 19, the sprite at 23, labels at 42, 54 and 66, and closing lines at 82
	 * and 84. Without one, labels start at 23.
	 */
	private static void drawSummaryPanel() {
		setMenuFrame(false);
		drawBackdrop(backdropImage, 0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
		int var2 = 17;
		Sprite var4 = fonts[2];
		int var1;
		// Rule lines appear from phase 4. In phase 6 the top pair starts at menuGame[6] and the
		// bottom pair ends at 20 - menuGame[6] + width - 20, so the two pairs move in opposite
		// directions.
		if (animDelay2 >= 4) {
			GameCanvas.setColor(16777215);
			int var3;
			if (animDelay2 >= 6) {
				var3 = (var1 = menuGame[6]) + GameCanvas.screenWidth() - 20;
				GameCanvas.drawLine(var1, 17, var3, 17);
				var2 += 2;
				GameCanvas.drawLine(var1, 19, var3, 19);
			} else {
				var3 = GameCanvas.screenWidth() - 20 - menuGame[4];
				GameCanvas.drawLine(0, 17, var3, 17);
				var2 += 2;
				GameCanvas.drawLine(0, 19, var3, 19);
			}
		} else {
			var2 += 2;
		}

		var2 += 4;
		if (bgIndex != -1) {
			var1 = 20 - menuGame[0];
			// The sprite and labels are hidden from phase 6 onward, and their rows are still
			// reserved.
			if (animDelay2 < 6) {
				imageSprites[106].drawFrame(GameCanvas.graphics, bgIndex, var1, 23, 0);
			}

			var2 += 19;
		}

		for (var1 = 1; var1 < 4; var2 += 12) {
			if (animDelay2 < 6) {
				int var5 = 20 + menuGame[var1];
				var4.drawString(GameCanvas.graphics, labels[var1], var5, var2, 20);
			}

			++var1;
		}

		var2 += 4;
		int var6;
		if (animDelay2 >= 4) {
			GameCanvas.setColor(16777215);
			if (animDelay2 >= 6) {
				var6 = 20 - menuGame[6];
				var1 = var6 + GameCanvas.screenWidth() - 20;
				GameCanvas.drawLine(var6, var2, var1, var2);
				var2 += 2;
				GameCanvas.drawLine(var6, var2, var1, var2);
			} else {
				var6 = 20 + menuGame[4];
				GameCanvas.drawLine(var6, var2, GameCanvas.screenWidth(), var2);
				var2 += 2;
				GameCanvas.drawLine(var6, var2, GameCanvas.screenWidth(), var2);
			}
		}

	}

	/**
	 * Shows introText alone in a panel. Select keys page it by 2 lines, and once the panel closes
	 * (phaseKind 3) the screen goes to 40 and restores the saved clearColor.
	 */
	private static void helpRun(int var0) throws Exception {
		if (var0 == 0) {
			if (!isInitialized) {
				loadAssets();
			}

			setTopBottomText(-1, 24);
			anchorIndex = player.x;
			dropDelta = player.angle - prevAngle;
			if (dropDelta < 0) {
				dropDelta += 1024;
				--anchorIndex;
				if (anchorIndex < 0) {
					anchorIndex += columns;
				}
			}

			cameraHeight = 0;
			anchorZ = player.z;
			Actor.rotationSpeed = 0;
			bottomMargin = Layout.bottomMargin;
			cameraDistance = 140;
			cameraTilt = 256;
			prevAngle = 450;
			autoLoop = false;
			menuStateSaved = clearColor;
			clearColor = 36;
			setPanelState(2);
			phaseKind = 3;
			showTextFlagged(introText, -1, 2, true);
			subState = 0;
		}

		if (var0 == 1) {
			int var1 = GameCanvas.getKey();
			updatePanel(keyToIndex(GameCanvas.frameTime));
			switch (subState) {
				case 0:
					if (phaseKind == 1 && (var1 == 18 || var1 == 5 || var1 == 11)) {
						if (glyphOffset + 2 < lengthTable[0]) {
							glyphOffset += 2;
						} else {
							subState = 1;
							setPromptDone(false);
						}
					}
					break;
				case 1:
					if (phaseKind == 3) {
						setCurrentIndex(40);
						setPanelState(0);
						clearColor = menuStateSaved;
					}
			}
		}

		if (var0 == 2) {
			resetView();
			refreshMenu();
		}

	}

	/**
	 * Wraps mode_text(6) to the screen width minus 8 pixels. Key 19 goes to screen 12 at (4, 16).
	 * Key 18 clears isInitialized, which forces loadAssets on the next screen that checks it, and
	 * goes to screen 40.
	 */
	private static void nameInputRun(int var0) throws Exception {
		if (var0 == 0) {
			setTopBottomText(17, 18);
			resourcePathText = fonts[2].wrapText(mode_text(6), Renderable.SCREEN_WIDTH - 8);
			fonts[2].layoutText(resourcePathText);
		}

		if (var0 == 1) {
			int var1;
			if ((var1 = GameCanvas.getKey()) == 19) {
				setPosition(4, 16);
				autoAdvance = false;
				setCurrentIndex(12);
			} else if (var1 == 18) {
				isInitialized = false;
				setCurrentIndex(40);
			}
		}

		if (var0 == 2) {
			refreshMenu();
		}

	}

	/**
	 * tickAnimation runs every update. Key 18, or GameCanvas.animSpeed while autoLoop is false,
	 * sets autoLoop and goes to screen 24; setting autoLoop keeps the animSpeed path from firing
	 * again.
	 */
	private static void gameOverRun(int var0) throws Exception {
		if (var0 == 0) {
			if (!isInitialized) {
				loadAssets();
			}

			setTopBottomText(-1, 23);
			isPlayerTurn = true;
			autoLoop = false;
		}

		if (var0 == 1) {
			int var1 = GameCanvas.getKey();
			tickAnimation();
			if (var1 == 18 || GameCanvas.animSpeed && !autoLoop) {
				autoLoop = true;
				setCurrentIndex(24);
			}
		}

		if (var0 == 2) {
			tickAnimationDraw();
		}

	}

	private static void downloadRun(int var0) throws Exception {
		if (var0 == 0) {
			setTopBottomText(-1, -1);
			BitmapLoader.start("Loading ", 0);
		}

		int var1;
		boolean var2;
		// BitmapLoader.update gets the mapped key each frame and returns true when loading
		// completes; then level becomes 16 and that screen opens.
		if (var0 == 1 && (var2 = BitmapLoader.update(var1 = mapKey(GameCanvas.getKey())))) {
			autoAdvance = false;
			level = 16;
			setCurrentIndex(level);
		}

		if (var0 == 2) {
			BitmapLoader.paint(GameCanvas.graphics);
		}

		// Phases 4 and 5 pause and resume the loader, so it stops working while the screen is
		// suspended.
		if (var0 == 4) {
			BitmapLoader.setActive(false);
		}

		if (var0 == 5) {
			BitmapLoader.setActive(true);
		}

	}

	/**
	 * One-time start-up. Phase 0 allocates the shared buffers and resets state, and phase 1 picks
	 * the first real screen.
	 */
	private static void bootRun(int var0) throws Exception {
		if (var0 == 0) {
			messageBuffer = new StringBuffer();
			GameCanvas.loadResource("/1", 0, 1);
			// The encoding is set right after loading resource "/1" and before any later text is
			// read.
			GameCanvas.setEncoding("ISO-8859-1");
			effectImages = new Image[4];
			fonts = new Sprite[8];
			imageSprites = new Sprite[154];
			buttonSprites = new Sprite[123];
			showStartError();
			setBusy(false);
			resetTable();
			resetState2();
			applyEntries();
			mode = 0;
			// Phase 0 sets inputLocked, so phase 1 takes the screen-3 branch unless something
			// clears it in between.
			inputLocked = true;
			resetGame();
			autoLoop = false;
			needsRedraw = false;
			initialScroll = 256;
			prevAngle = 450;
			gridCells = new int[3][2];
			pointBuf = new int[11];
			clipBuf = new int[11];
			flagBuf = new int[11];
			prevBuf = new int[11];
			currentLevel = 0;
			flagLevel = 0;
			originX2 = 0;
			originY = 0;
			clipLeft = 0;
			clipTop = 0;
			clipWidth = GameCanvas.screenWidth();
			// The clip starts as the full screen, and the saved view edges copy the clip.
			clipHeight = GameCanvas.screenHeight();
			savedViewTop = clipTop;
			savedViewLeft = clipLeft;
			viewBottom = clipTop + clipHeight;
			bottomMargin = Layout.bottomMargin;
			elapsedTicks = 0L;
			fireDelay = -1;
			iconImages = null;
			entryFlags = null;
			entryText = null;
			stateRecords = null;
			filteredRecords = null;
			barValues = new int[5][2];
			barSpacing = 0;
			colorTable = new int[17];
			particleX = new int[250];
			particleY = new int[250];
			musicData = new byte[250];
			packedB = new byte[250];
			packedC = new byte[250];
			lastLabel = null;
			bottomText = null;
		}

		if (var0 == 1) {
			if (inputLocked) {
				// resourcePath is built as "/" followed by the resource name for the current mode,
				// which is 0 after phase 0.
				resourcePath = new StringBuffer().append("/").append(GameCanvas.resourceName(mode)).toString();
				setCurrentIndex(3);
			} else {
				setCurrentIndex(2);
			}

		}
	}
}
