/*
 * Drives several full-screen states of a game and draws a table-driven track scene, with all state
 * kept in static fields that the handlers share. Each handler runs in one of four phases; setup
 * and input set needsRedraw and painting clears it, and GameCanvas.animSpeed also forces a
 * repaint. Input passes leave a screen by calling setCurrentIndex with the next screen number,
 * sometimes after setPosition or after changing currentLevel and autoAdvance. The level transition
 * steps stageType from 1 to 5 through setLevelStage, which looks up levelTable and recordTable and
 * restarts a 1000 ms timer. drawPrimitive reads command records from frameSets, blends per-frame
 * tables with 1024-based weights, and projects the results around originX and horizonY.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Renderable {
	static int menuCursor;
	static int screenId;
	static int menuTop;
	static int itemCount;
	static int scrollPos;
	static int frameCounter;
	static int tickCount;
	static int pendingKey;
	static int animFrame;
	static int animDelay;
	static final int[] ITEM_CODES = new int[] { 42, 40, 50, 46, 347, 56 };
	static final int[] LAYOUT_TABLE;
	/**
	 * Read in records of five ints: [0] a text id for the caption name, [1] an index into sprites2
	 * for the effect sprite, [2] the boss frame to draw, [4] the id compared with boltOffset. Its
	 * length must be a multiple of five.
	 */
	static final int[] levelTable;
	static boolean soundEnabled;
	static int lives;
	public static final int[] COLOR_TABLE;
	/**
	 * Read in records of 17 ints: [0] a caption text id, [2] the id compared with selectedEdgeId,
	 * and [3] a sprite id loaded from pack "/7". Its length must be a multiple of 17.
	 */
	static final int[] recordTable;
	static String statusText;
	static int score;
	static int highScore;
	static int timeLeft;
	static int levelCount;
	static String titleText;
	static int cursorX;
	static int cursorY;
	static int targetX;
	static int targetY;
	static int moveStep;
	static int moveCount;
	static String promptText;
	static int viewX;
	static int viewY;
	static int viewZ;
	static int bonusCount;
	static int bonusLevel;
	static int comboCount;
	static int comboTimer;
	static final int ROW_LIMIT;
	static String nameText;
	static String infoText;
	static String helpText;
	static boolean paused;
	static int selectedItem;
	static int badgeWins;
	static int bestScore3;
	static String labelFire;
	static String labelPause;
	static int baseScore;
	static int bitIndex;
	static int bodyJoints;
	static int backlight;
	static Image backgroundImage3;
	static int[] scoreTable;
	static boolean bonusActive;
	static int bonusTimer2;
	static int burstNum;
	/**
	 * boltOffset and selectedEdgeId form the selection pair written by setSelection; setLevelStage
	 * treats a negative value as no entry.
	 */
	static int boltOffset;
	static int selectedEdgeId;
	/**
	 * Current step of the level transition, from 1 to 5; stages 1 and 2 show a levelTable entry, 3
	 * and 4 a recordTable entry, and 5 is the end.
	 */
	static int stageType;
	/**
	 * Milliseconds left in the current stage; setLevelStage resets it to 1000 and each input pass
	 * subtracts GameCanvas.frameTime.
	 */
	static int stageTimer;
	static String stageCaption;
	static Sprite bossSprite;
	static int stageOffsetX;
	static Sprite effectSprite;
	static int stageSlideX;
	static String descriptionText;
	static boolean flashing;
	static boolean flagToggle;
	static final int DEFAULT_MODE;
	static final int[] LEVEL_ORDER;
	static final int originX;
	public static StringBuffer messageBuffer;
	static Sprite overlaySprite;
	static int lastRecord;
	static int bonusValue;
	static int difficultyLevel;
	static boolean autoAdvance;
	static boolean sceneLoaded;
	static String resourcePath;
	static Sprite[] fonts;
	static Sprite[] sprites2;
	static String bannerText;
	static boolean needsRedraw;
	static int cameraDistance;
	static int horizonY;
	static int currentLevel;
	static int halfTrackWidth;
	static int pendingMode;
	/**
	 * enemyAtk, enemyDef, enemySpeed and enemyRange are per-frame tables that drawPrimitive reads
	 * at frameIndex and frameIndex + 1, so each needs an entry beyond the last frame used.
	 */
	static int[] enemyAtk;
	static int[] enemyDef;
	static int[] enemySpeed;
	static int[] enemyRange;
	/**
	 * Base offsets per frame used when frameOffset is 0; the left table serves mirrored drawing
	 * and the right one normal drawing.
	 */
	static int[] leftEdgeTable;
	static int[] rightEdgeTable;
	/**
	 * frameSets[set][part] is one short command record whose element 0 selects the command;
	 * frameSetSizes[set] says how many parts drawPrimitive walks.
	 */
	static int[] frameSetSizes;
	static short[][][] frameSets;
	static boolean dataLoaded;
	static String[] levelNames;
	static int[][][] spriteFrames;
	static boolean gotResult;
	static int gameState;
	static int playerLevel;
	static boolean fastMode;

	// Screen handlers: phase 0 sets the screen up, 1 handles input, 2 paints, 3 cleans up.
	private static void runResultsScreen(int phase) throws Exception {
		// Setup picks the badge value, hint, item text and two labels from fastMode,
		// difficultyLevel and gameState; labelFire and labelPause start null so a branch that sets
		// neither leaves them empty.
		if (phase == 0) {
			resetScreenState(0);
			int levelTextId = lookupPrimary(currentLevel);
			labelFire = null;
			labelPause = null;
			String hintText;
			String itemText;
			if (fastMode) {
				if (difficultyLevel == 1) {
					badgeWins = 511;
					int rankTextId = lookupRank(playerLevel);
					String[] args = { GameCanvas.getText(rankTextId) };
					hintText = formatArgs(GameCanvas.getText(291), args);
					itemText = args[0];
					labelFire = GameCanvas.getText(gotResult ? 299 : 294);
					// args[0] is reused: after setStageLabel(bestScore3) runs, messageBuffer is
					// read into it and becomes the argument of the pause label format.
					setStageLabel(bestScore3);
					args[0] = messageBuffer.toString();
					// When gameState is 3 the pause label stays null.
					if (gameState != 3) {
						labelPause = formatArgs(GameCanvas.getText(289), args);
					}
				} else if (difficultyLevel == 2) {
					badgeWins = 511;
					String[] args = { GameCanvas.getText(levelTextId) };
					hintText = formatArgs(GameCanvas.getText(290), args);
					itemText = args[0];
					labelFire = GameCanvas.getText(gotResult ? 299 : 294);
					setStageLabel(bestScore3);
					args[0] = messageBuffer.toString();
					labelPause = formatArgs(GameCanvas.getText(289), args);
				} else if (gameState == 1) {
					badgeWins = 510;
					String[] args = { GameCanvas.getText(levelTextId) };
					hintText = formatArgs(GameCanvas.getText(292), args);
					itemText = args[0];
					labelFire = GameCanvas.getText(gotResult ? 297 : 298);
				} else {
					badgeWins = 126;
					hintText = GameCanvas.getText(293);
					// Several names are shown as a range, so names {"A", "B", "C"} give "A-C";
					// levelNames must hold at least one entry, and itemText must end non-null
					// because it is uppercased below.
					if (levelNames.length > 1) {
						itemText = new StringBuffer().append(levelNames[0]).append("-").append(levelNames[levelNames.length - 1]).toString();
					}
					else {
						itemText = levelNames[0];
					}
					labelFire = GameCanvas.getText(296);
				}
			} else {
				badgeWins = 127;
				String[] args = { GameCanvas.getText(levelTextId) };
				hintText = formatArgs(GameCanvas.getText(290), args);
				itemText = args[0];
				labelFire = GameCanvas.getText(gotResult ? 299 : 294);
				setStageLabel(bestScore3);
				args[0] = messageBuffer.toString();
				labelPause = formatArgs(GameCanvas.getText(289), args);
			}
			if (hintText != null) setHintString(hintText);
			computeScoreParts();
			showMenu(3, 279, 0);
			setItemText(itemText.toUpperCase());
			bonusActive = false;
			bonusTimer2 = 0;
			backgroundImage3 = createImage(16, 16, 0x26FFFFFF);
			showSoftKeys(0, 5, false);
			// bitIndex and bodyJoints take the scaled progress before processTurn and backlight
			// takes it after, so the two readings bracket the turn; burstNum and baseScore are
			// copied in first.
			if (fastMode) {
				bitIndex = GameCanvas.scaleValue(getProgress());
				bodyJoints = bitIndex;
				burstNum = bonusValue;
				baseScore = lastRecord;
				processTurn(gotResult);
				backlight = GameCanvas.scaleValue(getProgress());
			} else {
				applyUpgrade(currentLevel, bestScore3);
			}
			needsRedraw = true;
		}
		// Cleanup keeps the loaded images when screenId is 28 or 29 and releases them otherwise.
		if (phase == 3 && screenId != 28 && screenId != 29) {
			releaseImages();
		}
		if (phase == 1) {
			handleListInput(GameCanvas.frameTime, false, 4);
			scrollHint(0);
			int key = GameCanvas.readKey();
			// A false result from tickStage asks for a full repaint on the next paint pass.
			if (!tickStage(GameCanvas.frameTime)) {
				needsRedraw = true;
			}
			// The same three key codes confirm on the options and level transition screens; a
			// press that advanceStage accepts goes no further.
			if (key == 18 || key == 5 || key == 11) {
				if (!advanceStage()) {
					if (fastMode) {
						// Fast mode chooses, in order: screen 18 at a level boundary, screen 30 on
						// a combo, otherwise screen 12 with autoAdvance turned on.
						if (isLevelBoundary()) {
							setCurrentIndex(18);
						} else if (checkCombo(burstNum, playerLevel)) {
							setCurrentIndex(30);
						} else {
							setPosition(4, 19);
							autoAdvance = true;
							setCurrentIndex(12);
						}
					} else {
						// After a result with bestScore3 at 0 the level is replaced by
						// findEntryValue; a negative result reaches the fallback that resets it to
						// 0 and opens screen 16.
						if (gotResult && bestScore3 == 0) {
							currentLevel = findEntryValue(currentLevel);
						}
						// A pending selection, meaning either of boltOffset or selectedEdgeId is
						// not -1, takes priority over the level check.
						if (hasSelection()) {
							setCurrentIndex(28);
						} else {
							if (currentLevel >= 0) {
								setCurrentIndex(29);
							} else {
								currentLevel = 0;
								autoAdvance = false;
								setCurrentIndex(16);
							}
						}
					}
				}
			}
		}
		if (phase == 2) {
			// The whole screen is drawn only when a redraw is due; otherwise just the strip from y
			// 0xC2, one fonts[2] line high, is refreshed.
			if (needsRedraw | GameCanvas.animSpeed) paintResults();
			if (!(needsRedraw | GameCanvas.animSpeed)) {
				// The clip is saved before narrowing and restored after, so drawing done after
				// this handler is not confined to the strip.
				int clipX = GameCanvas.getClipX();
				int clipY = GameCanvas.getClipY();
				int clipWidth = GameCanvas.getClipWidth();
				int clipHeight = GameCanvas.getClipHeight();
				GameCanvas.setClip(0, 0xC2, GameCanvas.screenWidth(), fonts[2].lineHeight);
				sprites2[119].drawFrame(GameCanvas.graphics, 2, 0, 0xC0, 0);
				drawHintFrame(194);
				GameCanvas.setClip(clipX, clipY, clipWidth, clipHeight);
				return;
			}
			drawHintFrame(194);
		}
	}

	/**
	 * A menu screen whose input pass requests a repaint for every key; key 19 also opens screen
	 * 19.
	 */
	private static void runPauseScreen2(int phase) throws Exception {
		if (phase == 0) {
			showMenu(2, 211, computeOffset(getRow()));
			selectCurrentItem();
			setCellPosition(getStep(), getRow());
			resetHintScroll();
			setHintId(235);
			needsRedraw = true;
		}
		if (phase == 1) {
			setSlot(0, 7);
			selectCurrentItem();
			handleListInput(GameCanvas.frameTime, false, 1);
			scrollHint(0);
			int key = GameCanvas.readKey();
			// A key that isMenuKey rejects still requests a repaint and ends the pass early.
			if (!isMenuKey(key)) {
				needsRedraw = true;
				return;
			}
			if (!isDateKey(key)) {
				if (key == 19) setCurrentIndex(19);
			} else {
				needsRedraw = true;
			}
			// Every menu key reaches this line, so the assignments above only matter for the early
			// return.
			needsRedraw = true;
		}
		if (phase == 2 && (needsRedraw | GameCanvas.animSpeed)) {
			drawMenu();
			// getStep and getRow are passed one higher than their raw values.
			markSlot(getStep() + 1, getRow() + 1, getCycle());
			fonts[2].drawString(GameCanvas.graphics, messageBuffer.toString(), 0x99, 30, 24);
			fonts[2].setStyle(2);
			// The progress value is drawn in style 2 with a leading space, and the style goes back
			// to 0 before the next string so later text is plain.
			fonts[2].drawString(GameCanvas.graphics, new StringBuffer().append(" ").append(getProgress()).toString(), 0x99, 17, 24);
			fonts[2].setStyle(0);
			// This label sits left of the progress value, offset by the font spacing.
			fonts[2].drawString(GameCanvas.graphics, GameCanvas.getText(281), 0x99 - Sprite.getSpacing(), 17, 24);
			int frameTop = sprites2[119].getFrameHeight(0);
			sprites2[3].drawFrame(GameCanvas.graphics, 0, 0, frameTop, 0);
			sprites2[119].drawFrame(GameCanvas.graphics, 2, 0, 0xC0, 0);
			drawCursor(11, 34);
			sprites2[119].drawFrame(GameCanvas.graphics, 2, 0, 0xC0, 0);
			drawHint(GameCanvas.screenWidth(), 194);
			needsRedraw = false;
		}
	}

	/**
	 * Stores the pair that hasSelection and setLevelStage read; -1 in both fields means nothing is
	 * selected.
	 */
	private static void setSelection(int offset, int edgeId) {
		boltOffset = offset;
		selectedEdgeId = edgeId;
	}

	/**
	 * Only the pair (-1, -1) counts as empty; for example (5, -1) or (-1, 3) both return true.
	 */
	private static boolean hasSelection() {
		if (boltOffset == -1 && selectedEdgeId == -1) return false;
		else return true;
	}

	/**
	 * The boss frame is drawn at x stageSlideX and half the screen height; in stages 1 and 2 the
	 * effect sprite moves the other way at width minus twice stageSlideX.
	 */
	private static void paintLevelSelect() {
		if (needsRedraw | GameCanvas.animSpeed) {
			GameCanvas.setColor(0);
			GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
			int bossHeight = bossSprite.getFrameHeight(stageOffsetX);
			bossSprite.drawFrame(GameCanvas.graphics, stageOffsetX, stageSlideX, GameCanvas.screenHeight() >> 1, 0);
			if (stageType == 1 || stageType == 2) effectSprite.drawFrame(GameCanvas.graphics, 0, GameCanvas.screenWidth() - (stageSlideX << 1), GameCanvas.screenHeight() >> 2, 0);
			if (stageType == 2 || stageType == 4 || stageType == 5) {
				// The texts go right under the boss frame: text 299 first, then the caption one
				// fonts[1] line lower.
				int textY = (GameCanvas.screenHeight() >> 1) + bossHeight;
				fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(299), GameCanvas.screenWidth() >> 1, textY, 17);
				textY = textY + fonts[1].lineHeight;
				fonts[2].drawString(GameCanvas.graphics, stageCaption, GameCanvas.screenWidth() >> 1, textY, 17);
			}
			needsRedraw = false;
		}
	}

	private static void setLevelStage(int stageIn) {
		// Because the first block can turn stageIn into 3, the second block can run in the same
		// call: with boltOffset -1 and selectedEdgeId 7, a request for stage 1 loads the matching
		// record at stage 3; with both negative it ends at 5.
		if (stageIn == 1 || stageIn == 2) {
			if (boltOffset < 0) {
				stageIn = 3;
			} else if (stageType != 1) {
				int index = 0;
				int length = levelTable.length;
				// The scan does not stop at a match, so if several records share the id the last
				// one wins.
				while (index < length) {
					int entryId = levelTable[index + 4];
					int effectIndex = levelTable[index + 1];
					if (boltOffset == entryId) {
						int nameTextId = levelTable[index + 0];
						String[] args = { new StringBuffer().append("\\2").append(GameCanvas.getText(nameTextId)).append("\\0").toString() };
						stageCaption = formatArgs(GameCanvas.getText(265), args);
						stageCaption = fonts[2].wrapText(stageCaption, GameCanvas.screenWidth());
						bossSprite = sprites2[130];
						stageOffsetX = levelTable[index + 2];
						effectSprite = sprites2[effectIndex];
					}
					index += 5;
				}
			}
		}
		if (stageIn == 3 || stageIn == 4) {
			if (selectedEdgeId < 0) {
				stageIn = 5;
			} else if (stageType != 3) {
				int index = 0;
				int length = recordTable.length;
				while (index < length) {
					int entryId = recordTable[index + 2];
					if (selectedEdgeId == entryId) {
						int nameTextId = recordTable[index + 0];
						int spriteId = recordTable[index + 3];
						String[] args = { new StringBuffer().append("\\2").append(GameCanvas.getText(nameTextId)).append("\\0").toString() };
						stageCaption = formatArgs(GameCanvas.getText(264), args);
						stageCaption = fonts[2].wrapText(stageCaption, GameCanvas.screenWidth());
						// loadSprite must run while pack "/7" is open, so the open and close
						// bracket it.
						GameCanvas.openPack("/7");
						bossSprite = loadSprite(spriteId, 1, 0xFF, true, true);
						GameCanvas.closePack();
						stageOffsetX = 0;
					}
					index += 17;
				}
			}
		}
		// Every call restarts the timer and records the stage, even when the stage does not
		// change.
		stageTimer = 1000;
		stageType = stageIn;
	}

	/**
	 * Drops the references set by setLevelStage so those sprites and the caption are no longer
	 * held, then releases images.
	 */
	private static void clearLevelRefs() {
		stageCaption = null;
		bossSprite = null;
		effectSprite = null;
		releaseImages();
	}

	private static void runLevelTransition(int phase) throws Exception {
		if (phase == 0) {
			setTopBottomText(-1, 1);
			needsRedraw = true;
			// The transition always begins by asking for stage 1, which setLevelStage may move on
			// to 3 or 5.
			setLevelStage(1);
		}
		if (phase == 1) {
			handleListInput(GameCanvas.frameTime, false, 0);
			int key = GameCanvas.readKey();
			stageTimer -= GameCanvas.frameTime;
			// The timer moves stages 1, 3 and 4 on by itself; stages 2 and 5 wait for a key.
			if (stageTimer <= 0 && stageType != 5 && stageType != 2) {
				setLevelStage(stageType + 1);
				needsRedraw = true;
			}
			if (stageType == 1 || stageType == 3) {
				int remaining = stageTimer;
				// The slide eases out from -100 to 88 over 1000 ms: at 1000 ms left it gives 88 -
				// 188 = -100, at 500 it gives 88 - 47 = 41, at 0 it gives 88; the product stays
				// below 2^31 for timers up to 1000.
				stageSlideX = 0x58 - remaining * remaining * 188 / (1000 * 1000);
				needsRedraw = true;
			}
			if (key == 18 || key == 5 || key == 11) switch (stageType) {
				case 1:
					setLevelStage(stageType + 1);
					break;
				case 2:
				case 3:
					// With no record selected there is nothing to show after the level entry, so
					// the screen is left at once.
					if (selectedEdgeId < 0) {
						if (currentLevel >= 0) {
							setCurrentIndex(29);
						} else {
							currentLevel = 0;
							autoAdvance = false;
							setCurrentIndex(16);
						}
					} else {
						setLevelStage(stageType + 1);
					}
					break;
				case 4:
				case 5:
					if (currentLevel >= 0) {
						setCurrentIndex(29);
					} else {
						currentLevel = 0;
						autoAdvance = false;
						setCurrentIndex(16);
					}
					break;
			}
		}
		if (phase == 2) paintLevelSelect();
	}

	/**
	 * Only the input phase does work; it calls GameCanvas.tick once per pass.
	 */
	private static void flushScreen(int phase) throws Exception {
		if (phase == 1) GameCanvas.tick();
	}

	private static void runSetupScreen(int phase) throws Exception {
		if (phase == 0) {
			pendingMode = DEFAULT_MODE;
		}
		// The setup screen lasts a single input pass before moving to screen 41.
		if (phase == 1) {
			resetAnimation();
			setCurrentIndex(41);
		}
		if (phase == 2) {
			GameCanvas.setColor(0xFFFFFF);
			fillRectRelative(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
			fillClippedRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
		}
	}

	private static void runOptionsScreen2(int phase) throws Exception {
		if (phase == 0) {
			setTopBottomText(1, -1);
			// Both sprites are reloaded if either is missing; phase 3 clears only sprite 124, so
			// each new entry reloads both.
			if (sprites2[120] == null || sprites2[124] == null) {
				GameCanvas.openPack("/7");
				sprites2[120] = loadSprite(120, 1, 0xFF, true, true);
				sprites2[124] = loadSprite(124, 1, 0xFF, true, true);
				GameCanvas.closePack();
			}
			GameCanvas.loadStrings(resourcePath, 1);
			descriptionText = fonts[2].wrapText(getString(12), 120);
			descriptionText = descriptionText.toUpperCase();
			setTopBottomText(-1, 0);
			flashing = false;
			needsRedraw = true;
		}
		if (phase == 1) {
			int key = GameCanvas.readKey();
			// While animSpeed is set the choice falls back to false on every input pass.
			if (GameCanvas.animSpeed) flashing = false;
			// Keys 1 and 2 both toggle between the two choices, since there are only two.
			if (key == 1 || key == 2) {
				flashing = !flashing;
				needsRedraw = true;
			}
			if (key == 18 || key == 5 || key == 11) {
				applyFlag(flashing);
				setPosition(4, 13);
				setCurrentIndex(12);
			}
		}
		if (phase == 2) {
			boolean repaint;
			if (repaint = needsRedraw | GameCanvas.animSpeed) {
				GameCanvas.setColor(0xFFFFFF);
				GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
				fonts[2].setStyle(1);
				fonts[2].drawString(GameCanvas.graphics, descriptionText, GameCanvas.screenWidth() >> 1, 90, 17);
				fonts[2].drawString(GameCanvas.graphics, GameCanvas.getText(7), 80, 112, 20);
				fonts[2].drawString(GameCanvas.graphics, GameCanvas.getText(6), 78, 134, 20);
				GameCanvas.setColor(0xFF0000);
				// The red box surrounds the chosen line: with flashing true it spans y 131 to 145
				// around text 6 at y 134, otherwise y 109 to 123 around text 7 at y 112; the
				// marker frame sits one pixel above the box.
				if (flashing) {
					GameCanvas.drawRect(57, 131, 58, 14);
					sprites2[124].drawFrame(GameCanvas.graphics, 5, 40, 130, 0);
				} else {
					GameCanvas.drawRect(57, 109, 58, 14);
					sprites2[124].drawFrame(GameCanvas.graphics, 5, 40, 108, 0);
				}
				needsRedraw = false;
			}
		}
		if (phase == 3) {
			sprites2[124] = null;
		}
	}

	private static void runCreditsScreen(int phase) throws Exception {
		if (phase == 0) {
			clearTopBottomText();
			bannerText = fonts[0].wrapText(getString(34), Renderable.SCREEN_WIDTH - 8);
			fonts[0].setText(bannerText);
			resetTimer();
			showSoftKeys(0, 9, false);
			needsRedraw = true;
		}
		if (phase == 1) {
			int key = GameCanvas.readKey();
			stringFor(readHintInput(GameCanvas.frameTime));
			// flagToggle follows isTimerRunning, and a repaint is requested only when they differ,
			// so the banner is redrawn once per change.
			if (flagToggle != isTimerRunning()) {
				flagToggle = !flagToggle;
				needsRedraw = true;
			}
			// Only keys 5 and 11 leave this screen; key 18 does not.
			if (key == 5 || key == 11) setCurrentIndex(16);
		}
		// Unlike the other screens, this paint ignores animSpeed and runs only when needsRedraw is
		// set.
		if (phase == 2 && needsRedraw) {
			sprites2[2].drawFrame(GameCanvas.graphics, 0, 0, 0, 0);
			if (flagToggle) fonts[0].drawString(GameCanvas.graphics, bannerText, GameCanvas.screenWidth() >> 1, Renderable.SCREEN_HEIGHT, 33);
			needsRedraw = false;
		}
	}

	// Command 0 sets the colour, 1 fills a box, 2 draws a projected triangle, 3 a line and 6 a scaled sprite.
	private static void drawPrimitive(int setIndex, int frameIndex, int frameOffset, boolean mirror) {
		// The colour carries over between parts and starts at 0, so a colour command must come
		// before the shapes it should affect.
		int color = 0;
		for (int partIndex = 0; partIndex < frameSetSizes[setIndex]; partIndex++) {
			short cmd[];
			if ((cmd = frameSets[setIndex][partIndex])[0] == 0) {
				// The three bytes pack as red, green, blue: (0x12, 0x34, 0x56) gives 0x123456.
				color = cmd[3] + (cmd[2] << 8) + (cmd[1] << 16);
			} else if (cmd[0] == 2) {
				int baseX;
				int baseY;
				int baseZ;
				// Flag 0x4000 anchors the shape to the edge table, or to halfTrackWidth plus
				// frameOffset when frameOffset is not 0; without it the offset alone is the base.
				if ((cmd[1] & 0x4000) != 0) {
					baseY = baseX = frameOffset != 0 ? halfTrackWidth + frameOffset : mirror ? leftEdgeTable[frameIndex] : rightEdgeTable[frameIndex];
					baseZ = baseX;
				} else {
					baseX = baseY = baseZ = frameOffset;
				}
				int px;
				int py;
				int pz;
				if (mirror) {
					// Each coordinate blends frames with a 1024-based weight: next * w / 1024 +
					// cur * (1024 - w) / 1024, so w 256, cur 100, next 200 give 50 + 75 = 125.
					// Mirroring negates only the record's own offset.
					px = baseX + (-cmd[2] + (enemyAtk[frameIndex + 1] * cmd[3] / 1024 + enemyAtk[frameIndex] * (1024 - cmd[3]) / 1024));
					py = baseY + (-cmd[5] + (enemyAtk[frameIndex + 1] * cmd[6] / 1024 + enemyAtk[frameIndex] * (1024 - cmd[6]) / 1024));
					pz = baseZ + (-cmd[8] + (enemyAtk[frameIndex + 1] * cmd[9] / 1024 + enemyAtk[frameIndex] * (1024 - cmd[9]) / 1024));
				} else {
					px = baseX + (cmd[2] + (enemyAtk[frameIndex + 1] * cmd[3] / 1024 + enemyAtk[frameIndex] * (1024 - cmd[3]) / 1024));
					py = baseY + (cmd[5] + (enemyAtk[frameIndex + 1] * cmd[6] / 1024 + enemyAtk[frameIndex] * (1024 - cmd[6]) / 1024));
					pz = baseZ + (cmd[8] + (enemyAtk[frameIndex + 1] * cmd[9] / 1024 + enemyAtk[frameIndex] * (1024 - cmd[9]) / 1024));
				}
				int sx = enemyDef[frameIndex + 1] * cmd[3] / 1024 + enemyDef[frameIndex] * (1024 - cmd[3]) / 1024;
				int sy = enemyDef[frameIndex + 1] * cmd[6] / 1024 + enemyDef[frameIndex] * (1024 - cmd[6]) / 1024;
				int sz = enemyDef[frameIndex + 1] * cmd[9] / 1024 + enemyDef[frameIndex] * (1024 - cmd[9]) / 1024;
				projectTriangle(px, sx, cmd[4] + (enemySpeed[frameIndex + 1] * cmd[3] / 1024 + enemySpeed[frameIndex] * (1024 - cmd[3]) / 1024), py, sy, cmd[7] + (enemySpeed[frameIndex + 1] * cmd[6] / 1024 + enemySpeed[frameIndex] * (1024 - cmd[6]) / 1024), pz, sz, cmd[10] + (enemySpeed[frameIndex + 1] * cmd[9] / 1024 + enemySpeed[frameIndex] * (1024 - cmd[9]) / 1024), color, cmd[1], true);
			} else if (cmd[0] == 1) {
				int baseA = enemyAtk[frameIndex];
				int baseB = enemySpeed[frameIndex];
				int baseC = enemyRange[frameIndex];
				int xa;
				int xb;
				if (mirror) {
					// In both branches xb ends as the smaller x when cmd[3] is positive, so the
					// width x1 - x0 is positive if the range scale is.
					xb = (xa = -cmd[1] + baseA) - cmd[3];
				} else {
					xa = (xb = cmd[1] + baseA) + cmd[3];
				}
				int ya;
				int yb = (ya = cmd[2] + baseB) + cmd[4];
				int x0 = originX + GameCanvas.toPixels(xb * baseC);
				int x1 = originX + GameCanvas.toPixels(xa * baseC);
				// Heights grow upward from horizonY, so yb, the higher corner, gives the smaller
				// screen y.
				int y0 = horizonY - GameCanvas.toPixels(yb * baseC);
				int y1 = horizonY - GameCanvas.toPixels(ya * baseC);
				GameCanvas.setColor(color);
				fillClippedRect(x0, y0, x1 - x0, y1 - y0);
			} else if (cmd[0] == 3) {
				int base;
				int baseAlt = base = frameOffset != 0 ? halfTrackWidth + frameOffset : mirror ? leftEdgeTable[frameIndex] : rightEdgeTable[frameIndex];
				// The top bits of cmd[3] and cmd[6] pick a segment offset from frameIndex and the
				// low 13 bits give a height, so 0x4005 means segment frameIndex + 1 and height 5.
				int segA = frameIndex + (cmd[3] >> 14);
				int segB = frameIndex + (cmd[6] >> 14);
				// Segments past 7 and segments whose range is 0 draw nothing.
				if (segA <= 7 && segB <= 7) {
					int lenA = enemyRange[segA];
					int lenB = enemyRange[segB];
					int cA = base + enemyAtk[segA];
					int cB = baseAlt + enemyAtk[segB];
					int kA = enemySpeed[segA];
					int kB = enemySpeed[segB];
					if (lenA != 0 && lenB != 0) {
						int vA = (cmd[3] & 0x1FFF) + kA;
						int vB = (cmd[6] & 0x1FFF) + kB;
						int tA;
						int tB;
						if (mirror) {
							tA = cA - cmd[2];
							tB = cB - cmd[5];
						} else {
							tA = cA + cmd[2];
							tB = cB + cmd[5];
						}
						int x0 = originX + GameCanvas.toPixels(tA * lenA);
						int x1 = originX + GameCanvas.toPixels(tB * lenB);
						int y0 = horizonY - GameCanvas.toPixels(vA * lenA);
						int y1 = horizonY - GameCanvas.toPixels(vB * lenB);
						GameCanvas.setColor(color);
						GameCanvas.drawLine(x0, y0, x1, y1);
					}
				}
			} else if (cmd[0] == 6) {
				// The low byte of cmd[8] picks sprite 29 + kind.
				int kind = cmd[8] & 0xFF;
				int sx;
				int sy;
				if (mirror) {
					sx = (frameOffset != 0 ? halfTrackWidth + frameOffset : leftEdgeTable[frameIndex]) - cmd[2] + (enemyAtk[frameIndex + 1] * cmd[3] / 1024 + enemyAtk[frameIndex] * (1024 - cmd[3]) / 1024);
					sy = (frameOffset != 0 ? halfTrackWidth + frameOffset : leftEdgeTable[frameIndex]) - cmd[5] + (enemyAtk[frameIndex + 1] * cmd[6] / 1024 + enemyAtk[frameIndex] * (1024 - cmd[6]) / 1024);
				} else {
					sx = (frameOffset != 0 ? halfTrackWidth + frameOffset : rightEdgeTable[frameIndex]) + cmd[2] + (enemyAtk[frameIndex + 1] * cmd[3] / 1024 + enemyAtk[frameIndex] * (1024 - cmd[3]) / 1024);
					sy = (frameOffset != 0 ? halfTrackWidth + frameOffset : rightEdgeTable[frameIndex]) + cmd[5] + (enemyAtk[frameIndex + 1] * cmd[6] / 1024 + enemyAtk[frameIndex] * (1024 - cmd[6]) / 1024);
				}
				// Only points with positive depth are drawn, because the depth is the divisor of
				// the projection below.
				if ((enemyDef[frameIndex] + cmd[3]) << 12 >= 1) {
					int ty = cmd[4] + (enemySpeed[frameIndex + 1] * cmd[3] / 1024 + enemySpeed[frameIndex] * (1024 - cmd[3]) / 1024);
					// Perspective scale in 12-bit fixed point: cameraDistance 256 at depth 1024
					// gives 1024, a quarter, so an x of 400 lands 100 pixels right of originX.
					int scale = (cameraDistance << 12) / (enemyDef[frameIndex] + cmd[3]);
					int cx0 = originX + (sx * scale >> 12);
					int cx1 = originX + (sy * scale >> 12);
					int cy = horizonY - GameCanvas.toPixels(ty * scale);
					// The sprite is scaled so its frame width fills the gap between the two
					// projected x values; a mirrored sprite is anchored at the larger x and
					// flipped.
					drawScaledSprite(29 + kind, ((GameCanvas.absValue(cx1 - cx0)) << 12) / spriteFrames[29 + kind][0][0], mirror ? GameCanvas.maxOf(cx0, cx1) : GameCanvas.minOf(cx0, cx1), cy, mirror ? 1 : 0);
				}
			}
		}
	}

	/**
	 * Fills a region clipped on the left at clipX: an optional keyColor backdrop, a fillColor quad
	 * along the slanted edge, and rectangles for the rest.
	 */
	private static void drawTriangleSpan(int xa, int xb, int xc, int yc, int ye, int yf, int clipX, int fillColor, int keyColor) {
		int edgeY = ye;
		int scanStart;
		int edgeStart;
		int scanEnd;
		if (xb > xa) {
			if (xa < clipX) {
				// The slanted edge is cut where it crosses clipX: with yf 0, ye 100, xa -50, xb 50
				// and clipX 0 this gives 50 + 1, and the decrement below brings it back to 50.
				edgeY = yf + (ye - yf) * (clipX - xb) / (xa - xb) + 1;
				xa = clipX;
			}
			scanEnd = xb;
			edgeStart = --edgeY;
			scanStart = xa;
		} else {
			if (xb < clipX) xb = clipX;
			scanEnd = xa;
			edgeStart = yf;
			scanStart = xb;
		}
		int rightMost;
		// Nothing is drawn unless the larger of xc and yc lies right of clipX.
		if ((rightMost = GameCanvas.maxOf(xc, yc)) > clipX) {
			// A key colour whose RGB part is 0xFF00FF skips the backdrop.
			if ((keyColor & 0xFFFFFF) != 0xFF00FF) {
				GameCanvas.setColor(keyColor);
				if (scanEnd > clipX) {
					fillClippedRect(clipX, yf, scanEnd - clipX, ye - yf);
				}
			}
			GameCanvas.setColor(fillColor);
			if (scanEnd > clipX) {
				drawQuad(scanEnd, edgeY, xb, yf, xa, edgeStart);
				// The rectangle below the cut edge is needed only when the edge was cut.
				if (edgeY != ye) {
					fillClippedRect(scanStart, edgeY, scanEnd - scanStart, ye - edgeY);
				}
			}
			if (rightMost > scanEnd) {
				fillClippedRect(scanEnd, yf, rightMost - scanEnd, ye - yf);
			}
		}
	}

}
