/*
 * Runs a settings screen and an animated results tally, both through static state shared by every
 * method. handleCommand is called with 0 to set the screen up, 1 once per frame to read keys, 2 to
 * paint and 3 to release it. Each settings row behaves by its kind, taken from
 * cursorSpeed[cursor3], and text or numeric edits go through inputBuffer, readTextKey and
 * drawInputText. For the results, computeScoreParts fills levelTimes, then startStage, tickStage
 * and advanceStage step bonusTicks through timed stages while running totals count up.
 * paintResults shows each row only once its stage has been reached.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Renderable {
	static int stage;
	static int itemCount;
	static int screenId;
	static int menuItemCount;
	// Used in keeping track of position of cursor
	static int cursor3;
	static int menuParam;
	static int menuDelay;
	static final int[] scrollDelays;
	static int currentTop;
	static int menuTopParam;
	static int scrollDelay;
	static String headerText;
	static int scrollOffset;
	static int pageIndex;
	static int charIndex;
	static int difficulty;
	static String descriptionText;
	static String defaultName;
	static final int[] itemCosts;
	static final int[] menuEnd;
	static int cursorMode;
	static int barCount;
	static int yPos;
	static int blinkCount;
	static int mapId;
	static int scrollOffset2;
	static int cursor2;
	static int scrollTimer;
	static int rowCount;
	static int flashTimer;
	static boolean toggleState;
	static int[] numbers;
	static int[] levelIds;
	static String footerText;
	static String statusText;
	/**
	 * Row kind for each settings row, indexed by cursor3: 1 edits the name text, 2 steps a choice
	 * with moveRow, 3 edits a number kept in 16..75, and 4 picks with moveCursor and
	 * tickAnimation.
	 */
	static final int[] cursorSpeed;
	static int bossIndex;
	static String hintLine;
	static int bounceCount;
	static int blinkFrames;
	static String labelAlt;
	static int blinkTimer2;
	/**
	 * True while a row is being edited; cursor movement and leaving the screen are blocked while
	 * it is set.
	 */
	static boolean dummyFlagOne;
	/**
	 * True while no edit is open. It is cleared when an edit starts and set again on commit,
	 * cancel or row change.
	 */
	static boolean dummyFlagTwo;
	static Cursor leftMenu;
	static Cursor activeTile;
	static int animPhase2;
	private static final int bigCap;
	private static final int charCycleLength;
	/**
	 * Multi-tap timer, counted down by the elapsed time passed to readTextKey. While it is above
	 * zero, pressing the same key again replaces the last letter instead of adding a new one.
	 */
	static int brightness;
	static boolean numericInput;
	static StringBuffer inputBuffer;
	/**
	 * Key row (1..8) of the letter being typed, used with boostTime as an index into charGrid.
	 */
	static int fallDelay;
	static int boostTime;
	static char[][] charGrid;
	static final int[] levelFlags;
	static final int[] gravityTable;
	static final int[] levelOrder;
	static final int bonusBase;
	/**
	 * Index of the current result stage, set only by startStage.
	 */
	static int bonusTicks;
	static int badgeWins;
	/**
	 * Time left in the current result stage, counted down by tickStage.
	 */
	static int bestX;
	static int bonusTimer;
	static int bestTime;
	static int bloodAmount;
	static int barrierBase;
	static int bestScore;
	static int bestLevel;
	static String buttonLabelLeft;
	static String buttonLabelRight;
	static int baseScore;
	static int beamFrame;
	static int bankGold;
	/**
	 * Running total shown on the results screen. beamFrame holds the parts already counted and
	 * bankGold includes the part being counted now.
	 */
	static int bufHead;
	static int[] levelTimes;
	static int[] gridSlots;
	static int bitIndex;
	static int bodyJoints;
	static int backlight;
	static Image backgroundImage3;
	static int[] gridBuffer;
	static int[] gridTiles;
	static int bestScore2;
	static boolean bonusActive;
	static int bonusTimer2;
	static boolean flashing;
	public static StringBuffer messageBuffer;
	static int difficultyLevel;
	static final int[] bonusLabelIds;
	static boolean autoAdvance;
	static Sprite[] fonts;
	static Sprite[] sprites2;
	static boolean needsRedraw;
	static boolean gotResult;
	static int gameState;
	static boolean fastMode;

	/**
	 * Paints only when a redraw is flagged. Row 1 (name) is at y 98, row 4's sprite is at y 114,
	 * row 3's number is at y 138, and row 2's sprite frame bossIndex is at 72,54.
	 */
	private static void paintSettings() {
		if (needsRedraw | repaintAll) {
			Sprite font = fonts[2];
			Sprite activeFont = font;
			int index = cursorSpeed[cursor3];
			int x = 0, y = 0;
			drawMenu();
 
			sprites2[119].getFrameHeight(0);
			sprites2[104].drawFrame(graphics, 0, 88, 134, 0); 
			// Anchor 20 is TOP|LEFT in MIDP Graphics, 24 is TOP|RIGHT and 17 is TOP|HCENTER.
			int x2 = (cursorMode == 0 ? 95 + 135 : 96 +135);
			activeFont.drawString(graphics, getText(126), x2, 75, 20);

			// Paint the cursors beside the selected row
			if (!dummyFlagOne && index != 2) {
				int cursorY = 90;
				switch (index) {
				case 3:
					cursorY += 40;
					break;
				case 4:
					cursorY += 20;
					break;
				}
				activeTile.moveTo(32, cursorY);
				leftMenu.moveTo(32, cursorY);
				activeTile.paint();
				leftMenu.paint();
			}

			sprites2[105].drawFrame(graphics, bossIndex, 72, 54, 0);
			x = 50;
			y = 98;
			String heading = getText(88);
			activeFont.drawString(graphics, heading, x, y, 20);
			// While the name row is being edited, the saved value is hidden so that drawInputText
			// can draw the buffer in its place.
			if (index != 1 || !dummyFlagOne) {
				activeFont.drawString(graphics, hintLine, 160, y, 24);
			}

			y += 20;

			String title = getText(89);
			activeFont.drawString(graphics, title, x, y, 20);
			y += 20;
			// y is 138 here, so the sprite's top is at 114 and its right edge is at x 160.
			sprites2[106].drawFrame(graphics, bounceCount, 160 - sprites2[106].getFrameWidth(bounceCount), y - 24, 0);

			title = getText(90);
			activeFont.drawString(graphics, title, x, y, 20);
			if (index != 3 || !dummyFlagOne) {
				activeFont.drawString(graphics, blinkFrames + "", 160, y, 24);
			}

			sprites2[119].drawFrame(graphics, 2, 0, 192, 0);

			// Highlighting the current object
			int w = 0, h = 0;
			switch (index) {
			case 1:
				x = 80;
				y = 98;
				w = 80;
				h = activeFont.lineHeight;
				if (dummyFlagOne) {
					drawInputText(120, 98, 17);
				}
				break;
			case 2:
				x = 72;
				y = 54;
				sprites2[105].getFrameWidth(0);
				h = sprites2[105].getFrameHeight(0);
				w = sprites2[105].getFrameWidth(0);
				// Centres the arrow frame vertically against the row-2 sprite.
				int arrowY = y + ((sprites2[105].getFrameHeight(0) - sprites2[124].getFrameHeight(2)) >> 1);
				drawButtonPair(x - 10, arrowY, x + w + 10, arrowY);
				break;
			case 3:
				x = 145;
				y = 138;
				w = 15;
				h = activeFont.lineHeight;
				if (dummyFlagOne) {
					drawInputText(160, 138, 24);
				}
				break;
			case 4:
				x = 160 - sprites2[106].getFrameWidth(bounceCount);
				y = 114;
				w = sprites2[106].getFrameWidth(bounceCount);
				h = sprites2[106].getFrameHeight(bounceCount);
				drawAnimation();
				break;
			}

			// The frame is drawn only while editing, and only while animPhase2 is 0.
			if (animPhase2 == 0) {
				if (dummyFlagOne) {
					setColor(255);
					drawRect(x - 1, y - 2, w + 1, h + 3);
				}

			}
			drawHint(getScreenWidth(), 194);

			needsRedraw = true;
		}
	}

	/**
	 * Picks the soft-key hint from two facts: whether an edit is open, and whether the current row
	 * is kind 4 (when editing) or kind 2 (when idle).
	 */
	private static void updateSoftKeys() {
		if (dummyFlagOne) {
			if (cursorSpeed[cursor3] == 4) {
				setHintId(97);
			} else {
				setHintId(93);
			}
		} else {
			if (cursorSpeed[cursor3] == 2) {
				setHintId(92);
			} else {
				setHintId(91);
			}
		}

	}
	
	private static void clearInputFields() {
		hintLine = null;
		leftMenu = null;
		activeTile = null;
	}

	/**
	 * Called with 0 for setup, 1 for the per-frame update, 2 for painting, and 3 to drop the
	 * cursors when itemCount is 0. Update must not run before setup, because it uses leftMenu and
	 * activeTile.
	 */
	private static void handleCommand(int i) throws Exception {
		if (i == 0) {
			cursor3 = 0;
			showMenu(6, 86, 87);
			resetHintScroll();
			updateSoftKeys();
			setTopBottomText(2, -1);
			setRowRange(0, menuEnd.length);
			setButtonsVisible(true);
			
			dummyFlagTwo = true;
			animPhase2 = 0;
			
			leftMenu = new Cursor(sprites2[140], 0, 0);
			leftMenu.setAnimation(1, -1);
			
			activeTile = new Cursor(sprites2[140], 0, 0);
			activeTile.setAnimation(0, -1);

			// The carousel is reset unless the screen is entered from stage 8.
			if (stage != 8) 
				resetCarousel(); 
			
			needsRedraw = true;
		}

		if (i == 3 && itemCount == 0)
			clearInputFields();
		
		if (i == 1) {
			boolean bool = false;
			tickMenu(frameTime, false, 1); 
			scrollHint(0);

			if (animPhase2 == 0) {
				leftMenu.update(frameTime);
				activeTile.update(frameTime);
			}

			int key = getKeyCode(); 
			// j is the elapsed time handed to readTextKey and tickAnimation, where it counts the
			// multi-tap timer down.
			int j = readKey(frameTime);
			switch (cursorSpeed[cursor3]) {
			case 1:
				if (!dummyFlagTwo) {
					// The buffer is copied into hintLine after every key read, so the name shown
					// always follows what has been typed.
					if (readTextKey(j)) {
						hintLine = inputBuffer.toString();
						needsRedraw = true;
					}
					// Cancel (19), or a buffer left empty, puts back the name saved in labelAlt.
					// Cancel then also reaches the key-19 branch below, which closes the edit.
					if (key == 19 || inputBuffer.length() == 0) {
						hintLine = labelAlt;
						needsRedraw = true;
					}
					if (key == 16) {
						setInputMode(0, 15, false);
						dummyFlagOne = false;
						updateSoftKeys();
						dummyFlagTwo = true;
						needsRedraw = true;
					}
				} else {
					if (key == 16) {
						setInputMode(0, 15, false);
						dummyFlagOne = true;
						dummyFlagTwo = false;
						// Keeps the current name so that cancel can restore it. The new entry
						// starts empty with room for 8 letters.
						labelAlt = hintLine;
						updateSoftKeys();
						startInput("", false, 8);
						needsRedraw = true;
					}
				}
				break;
			case 2:
				if (moveRow(key)) {
					loadPaletteIndex();
					needsRedraw = true;
				}
				break;
			case 3:
				if (!dummyFlagTwo) {
					if (readTextKey(j)) {
						if (inputBuffer.length() != 0) {
							// Digits are clamped to 16..75: typing 9 gives 16 and typing 80 gives
							// 75. The buffer holds only two digits, so parseInt can't overflow.
							blinkFrames = Integer.parseInt(inputBuffer.toString());
						}
						if (blinkFrames < 16)
							blinkFrames = 16;
						if (blinkFrames > 75)
							blinkFrames = 75;
						needsRedraw = true;
					}
					if (key == 19 || inputBuffer.length() == 0) {
						blinkFrames = blinkTimer2;
					}
					if (key == 16) {
						setInputMode(0, 15, false);
						dummyFlagOne = false;
						updateSoftKeys();
						dummyFlagTwo = true;
					}

				} else {
					if (key == 16) {
						setInputMode(0, 15, false);
						dummyFlagTwo = false;
						// Keeps the old value in blinkTimer2 for cancel, then opens a two-digit
						// numeric entry.
						blinkTimer2 = blinkFrames;
						startInput("", true, 2);
						dummyFlagOne = true;
						updateSoftKeys();
						needsRedraw = true;
					}
				}
				break;
			case 4:
				if (dummyFlagOne) {
					if (tickAnimation(j)) {
						if (animPhase2 != 2) {
							needsRedraw = true;
						}
						if (moveCursor(key)) {
							needsRedraw = true;
						}
					} else {
						needsRedraw = true;
					}

					if (key == 19) {
						// Cancel restores the choice saved in blinkTimer2 when the edit opened.
						bounceCount = blinkTimer2;
						animPhase2 = 0;
					}

					if (key == 16) {
						setInputMode(0, 15, false);
						dummyFlagOne = false;
						updateSoftKeys();
						animPhase2 = 0;
						dummyFlagTwo = true;
						bool = true;
						needsRedraw = true;
					}
				} else {
					if (key == 16) {
						setInputMode(0, 15, false);
						dummyFlagTwo = false;
						dummyFlagOne = true;
						updateSoftKeys();
						blinkTimer2 = bounceCount;
						needsRedraw = true;
					}
				}
				break;
			default:
				break;
			} // end switch

			// Up is key 1 or 8, and down is key 2 or 14. Moving only happens when no edit is open,
			// and each move resets the row to idle.
			if ((key == 1 || key == 2 || key == 8 || key == 14) && !dummyFlagOne) {
				if (key == 1 || key == 8) {
					if (cursor3 > 0) {
						cursor3 -= 1;
						if (cursorSpeed[cursor3] == 2)
							updateSoftKeys();
						dummyFlagTwo = true;
						needsRedraw = true;
					}
				} else if (cursor3 < cursorSpeed.length - 1) {
					cursor3 += 1;
					if (cursorSpeed[cursor3] == 1) {
						updateSoftKeys();
					}
					dummyFlagTwo = true;
					needsRedraw = true;
				}
			} else if (key == 5 || key == 11) {
				if (!dummyFlagOne) {
					if (bool == false)
						setCurrentIndex(8);
					}
			} else if (key == 19) {
				dummyFlagOne = false;
				if (!dummyFlagTwo) {
					dummyFlagTwo = true;
					needsRedraw = true;
					updateSoftKeys();
				} else {
					setPosition(4, 16);
					autoAdvance = false;
					setCurrentIndex(12);
				}
			}
			
		}
		if (i == 2) {
			paintSettings();
		}

	}
	
	/**
	 * Sets the buffer's starting capacity to maxLength. readTextKey checks capacity() before
	 * appending, so the capacity also works as the length limit. Clearing brightness means the
	 * first key press starts a new letter.
	 */
	private static void startInput(String value, boolean numeric, int maxLength) {
		brightness = 0;
		numericInput = numeric;
		
		// Initialize input buffer by setting the maximum length
		inputBuffer = new StringBuffer(maxLength);
		
		// Start with the given text
		inputBuffer.append(value);
	}
	
	private static void clearInputBuffer() {
		
		inputBuffer = null;
	}
	
	private static void drawInputText(int x, int y, int anchor) {

		if (numericInput) {
			fonts[2].drawString(graphics, inputBuffer.toString(), x, y, anchor);
		} else {
			if (inputBuffer.length() > 0) {

				String value = inputBuffer.toString();
				String sub = value.substring(0, value.length() - 1);

				// While a letter is still pending, the last character blinks. It is hidden
				// whenever brightness / charCycleLength is odd, meaning the timer is in the 2nd,
				// 4th and so on band of charCycleLength.
				if (brightness == 0 || (brightness / charCycleLength) % 2 == 0) 
					fonts[2].drawString(graphics, inputBuffer.toString(), x, y, anchor);
				else if (sub.length() > 0) 
					fonts[2].drawString(graphics, sub, x, y, anchor);
			}
		}
	}
	
	/**
	 * Handles one frame of key input. Text mode uses multi-tap letters on keys 8..15, numeric mode
	 * uses digits on keys 6..15, and key 17 deletes. Returns true when the buffer may have
	 * changed.
	 */
	private static boolean readTextKey(int changeInChar) {
		char value;
		
		brightness -= changeInChar;
		
		if (brightness < 0) brightness = 0;
		
		// Multi-tap text entry
		if (!numericInput) {
			
			for (int i = 1; i < 9; i++) {
				
				if (isKeyPressed(7 + i)) {
					
					// Pressing the same key before the timer runs out cycles that key's letters.
					// For example, a second press swaps charGrid[r][0] for charGrid[r][1], and the
					// index wraps to 0 after the last letter.
					if (i == fallDelay && brightness > 0) {
						boostTime = (boostTime + 1) % charGrid[fallDelay].length;
						inputBuffer = inputBuffer.deleteCharAt(inputBuffer.length() - 1);
					}
					else {
						
						// A new key only starts a letter if there is room. When the buffer is
						// full, fallDelay stays unchanged and the press is ignored.
						if (inputBuffer.length() < inputBuffer.capacity()) {
							fallDelay = i;
							boostTime = 0;
						}
					}
					
					if (inputBuffer.length() < inputBuffer.capacity()) {
						value = charGrid[fallDelay][boostTime];
						
						// The first letter of the buffer is upper-cased.
						if (inputBuffer.length() == 0) 
							value = Character.toUpperCase(value);
						inputBuffer.append(value);
						brightness = bigCap;
						return true;
						
					}
					break;	// to avoid reading additional text keys.
				}
			}
		}
		else {
			
			for (int i = 0; i < 10; i++) {
				
				// When the buffer is full, the oldest digit is dropped. With capacity 2, "45"
				// followed by 7 becomes "57". Several keys held in the same frame are all
				// appended.
				if (isKeyPressed(6 + i)) {
					if (inputBuffer.length() < inputBuffer.capacity()) {
						inputBuffer.append(i);
					}
					else {
						inputBuffer.delete(0, 1);
						inputBuffer.append(i);
					}
				}
			}
			// Strips up to two leading zeros, so a lone "0" leaves the buffer empty.
			if (inputBuffer.length() > 0 && inputBuffer.charAt(0) == '0') {
				inputBuffer.delete(0, 1);
				if (inputBuffer.length() > 0 && inputBuffer.charAt(0) == '0') {
					inputBuffer.delete(0, 1);
				}
			}
		}
		
		// Delete the last character
		if (isKeyPressed(17)) {

			// Deletion is skipped while key 10 is also held. Clearing the timer makes the next
			// press start a fresh letter.
			if (!isKeyPressed(10)) {
				

				if (inputBuffer.length() > 0) {
					inputBuffer = inputBuffer.deleteCharAt(inputBuffer.length() - 1);
					brightness = 0;
					return true;
				}
			}
		}
		
		// brightness was clamped at zero above, so this always returns true. Callers therefore
		// refresh their copy every frame.
		return (brightness >= 0);
	}
	
	/**
	 * Fills messageBuffer with the 1-based number and a suffix text. For example, i 0 gives "1"
	 * followed by text 374, and any i of 2 or more uses text 376.
	 */
	private static void setStageLabel(int i) {
		messageBuffer.delete(0, messageBuffer.length());
		
		messageBuffer.append((i + 1));
		
		switch (i) {
		case 0:
			messageBuffer.append(getText(374));
			break;
		case 1:
			messageBuffer.append(getText(375));
			break;
		default:
			messageBuffer.append(getText(376));
			break;
		}
		
	}
	
	private static void resetScoreState() {
		gridBuffer = null;
		gridTiles = null;
		bestScore2 = 0;
		
		bonusTimer = 0;
		bestTime = 0;
		bloodAmount = 0;
		barrierBase = 0;
		bestScore = 0;
		bestLevel = 0;
	}
	
	/**
	 * Queues up to three result entries. The slots are allocated on first use and pre-filled with
	 * code 4, which paintResults draws as nothing. Entries after the third are dropped, and
	 * bestScore2 counts the slots used.
	 */
	private static void addPendingEntry(int code, int tile) {
		if (gridBuffer == null) {
			gridBuffer = new int[3];
			gridTiles = new int[3];
			for (int i = 0; i < gridBuffer.length; i++) {
				gridBuffer[i] = 4;
			}
			bestScore2 = 0;
		}
		
		if (bestScore2 >= gridBuffer.length) return;
		
		gridBuffer[bestScore2] = code;
		gridTiles[bestScore2] = tile;
		bestScore2++;
	}

	private static boolean isBonusReady() {
		// True only when bodyJoints' toInt value is a multiple of 10 while bitIndex's is not,
		// backlight differs from bitIndex, and backlight has reached bonusBase.
		if (toInt(bodyJoints) % 10 == 0 && toInt(bitIndex) % 10 != 0 && backlight != bitIndex) {
			return (backlight >= bonusBase);
		}
		return false;
	}
	
	
	/**
	 * Compares 20-wide bands of the toInt values. Backlight 45 (band 2) against bitIndex 38 (band
	 * 1) gives true, and any backlight in band 5 or above gives false.
	 */
	private static boolean isLevelBoundary() {
		int f = toInt(backlight) / 20;
		
		if (f >= 5) return false;
	
		return (toInt(backlight) / 20 != toInt(bitIndex) / 20);
	}
	
	
	/**
	 * Returns 0 when there is no result or when bonusTimer is past the end of the table. The table
	 * used depends on whether difficultyLevel is 2.
	 */
	private static int getTimeBonus() {
		if (!gotResult) return 0;
		
		int[] list = (difficultyLevel == 2) ? levelFlags : gravityTable;
		if (bonusTimer >= list.length) return 0;
		return list[bonusTimer];
	}

	
	
	private static int sumScoreParts() {
		if (levelTimes == null) return 0;
		
		int sum = 0;
		for (int i = 0; i < levelTimes.length; i++) {
			sum += levelTimes[i];
		}
		return sum;
	}
	
	
	/**
	 * Builds the seven score parts. Part 0 is the time bonus only when badge bit 1 is set, parts
	 * 1..5 copy the tallies, and part 6 stays 0. gridSlots starts at zero and is filled in as
	 * stages complete.
	 */
	private static void computeScoreParts() {
		levelTimes  = new int[7];
		gridSlots = new int[7];
		for (int i = 0; i < gridSlots.length; i++) {
			gridSlots[i] = 0;
		}

		if ((badgeWins & 1) != 0) levelTimes[0] = getTimeBonus();
		else levelTimes[0] = 0;
		
		levelTimes[1] = bestTime;
		levelTimes[2] = bloodAmount;
		levelTimes[3] = barrierBase;
		levelTimes[4] = bestScore;
		levelTimes[5] = bestLevel;
		
	}
	
	/**
	 * Stages whose badge bit is missing are skipped: 4 needs bit 1, 11 needs bit 128 and 12 needs
	 * bit 256. The skips chain, so 11 with neither bit ends at 15. A stage past the end of
	 * levelOrder stops the sequence and returns false.
	 */
	private static boolean startStage(int stageIndex) {
		
		if (stageIndex == 4) {
			if ((badgeWins & 1) == 0) {
				stageIndex++;
			}
		}
		
		if (stageIndex == 11) {
			if ((badgeWins & 128) == 0) {
				stageIndex++;
			}
		}
		
		if (stageIndex == 12) {
			if ((badgeWins & 256) == 0) {	
				stageIndex = 15;
			}
		}
				
		if (stageIndex >= levelOrder.length) {
			bestX = 0;
			return false;
		}

		
		if (stageIndex == 11) {
			// Stage 11's duration grows with the distance the bar must travel. When that
			// distance's toInt value is 0, bestX is 0 and the first tick moves straight on.
			bestX = levelOrder[stageIndex] * toInt(backlight - bitIndex);
		} 
		
		else {
			bestX = levelOrder[stageIndex];
		}
		
		
		bufHead = 0;
		beamFrame = 0;
		bankGold = 0;
		int i = ((badgeWins & 1) != 0) ? 0: 1; 
		
		// For stages 4..10, parts before stageIndex-4 are counted as done and the current part is
		// added only to bankGold. For stage 6 with bit 1 set, beamFrame is parts 0+1 and bankGold
		// is parts 0+1+2. For stages below 4 nothing is summed.
		for (; i <= stageIndex - 4 && i < levelTimes.length; i++) {

			if (i < stageIndex - 4) {
				beamFrame += levelTimes[i];
				bufHead += levelTimes[i];
				gridSlots[i] = levelTimes[i];
			}
			
			bankGold += levelTimes[i];
		}
		
		
		// From stage 12 onward the bar is shown as full, at backlight.
		if (stageIndex > 11) {
			bodyJoints = backlight;
		}

		// Set top and bottom text
		if (stageIndex == 15) setTopBottomText(-1, 1);
		else setTopBottomText(-1, 5);
		
		
		bonusTicks = stageIndex;
		
		return true;
	}
	
	
	/**
	 * Counts the stage timer down by delta and starts the next stage when it reaches zero. It
	 * always returns false.
	 */
	private static boolean tickStage(int delta) {
		boolean result = false;
		
		int total = levelOrder[bonusTicks];
		
		// Measured before the subtraction below, so this uses the time spent as of the previous
		// tick.
		int elapsed = total - bestX;
		
		bestX -= delta;
		if (bestX <= 0) {
			startStage(bonusTicks + 1);
			return result;
		}
		else {
			
			if (bonusTicks >= 4 && bonusTicks < 10) {
				// Counts bufHead up from beamFrame to bankGold in proportion to time. With 100 and
				// 160, total 1000 and elapsed 250, it gives 100 + 60*250/1000 = 115, and the slot
				// shows 15. Multiplying before dividing keeps the fraction from truncating to 0.
				bufHead = beamFrame + (bankGold - beamFrame) * elapsed/total;
				
				int slot = bonusTicks - 4;
				gridSlots[slot] = bufHead - beamFrame;
			}
			
			if (bonusTicks == 11) {
			
				int distance = backlight - bitIndex;
				
				// Equals the bestX that startStage set for stage 11, so (duration -
				// bestX)/duration is the fraction of the stage already done.
				int duration = total * toInt(distance);
				
				bodyJoints = bitIndex + distance * (duration - bestX)/duration;
				// The bonus banner fires at most once and stays for 750 time units.
				if (isBonusReady() && !bonusActive) {
					bonusActive = true;
					bonusTimer2 = 750;
				}
			}
			
			if (bonusTimer2 > 0) {
				bonusTimer2 -= delta;
				if (bonusTimer2 < 0) bonusTimer2 = 0;
			}
			
		}
		
		return result;
	}
	
	
	/**
	 * Skips ahead. Stages below 10 jump to 11 in fastMode and to 15 otherwise, 10..11 jump to 12,
	 * and 12..14 jump to 15. Returns false once stage 15 or later is reached.
	 */
	private static boolean advanceStage() {
		
		if (bonusTicks < 10) {
			if (fastMode) {
				startStage(11);
				return true;
			}
			else {
				startStage(15);
				return true;
			}
		}
		else if (bonusTicks <= 11) {
			startStage(12);
			return true;
		}
		else if (bonusTicks < 15) {
			startStage(15);
			return true;
		}
		
		return false;
	}
	
	/**
	 * The label is drawn on the left and the signed value right-aligned at x+176. Outside
	 * fastMode, zero shows as "+" and -30 is written as 30 with "-" in front. In fastMode, only
	 * positive values get a "+".
	 */
	private static void drawScoreLine(String label, int value, int x, int y) {
		Sprite font = fonts[2];
		
		if (label != null) {
			font.drawString(graphics, label, x + 1, y, 20);
		}

		if (fastMode) {
			appendHourPeriod(value, true); 
		} else if (value >= 0) {
			appendHourLabel(value);
		} else {
			appendHourLabel(-value);
		}
		
		if (!fastMode) {
			if (value >= 0) {
				messageBuffer.insert(0, "+");
			} else {
				messageBuffer.insert(0, "-");
			}
		} else if (value > 0) {
			messageBuffer.insert(0, "+");
		}

		font.setStyle(2);
		font.drawString(graphics, messageBuffer.toString(), x + 176, y, 24);
		font.setStyle(0);
	}
	
	private static void drawTimeLine(int x, int y) {
		Sprite font = fonts[2];
		int labelX = 0;
		
		String label = getText(85);
		font.setStyle(2);
		
		appendHourPeriod(baseScore + bufHead, false);
		font.drawString(graphics, messageBuffer.toString(), x, y, 24);
		font.setStyle(0);
		
		
		labelX = x - 7 - Sprite.getGlyphWidth();
		font.drawString(graphics, label, labelX, y, 24);

	}
	
	/**
	 * Each badge bit adds a row 8 pixels tall even before its stage is reached, so rows don't
	 * shift as they appear. Part k becomes visible at stage 4+k.
	 */
	private static void paintResults() {
		Sprite font = fonts[2];
		
		int left = 0;
		int top = 0;
		
		drawMenu();
		
		int y = left + top + sprites2[119].getFrameHeight(0);
		
		sprites2[3].drawFrame(graphics, 0, 0, y, 0);
		
		if (bonusTicks >= 1) {
			y += 9;
			
			drawBackground(backgroundImage3, -4, y, 180, 210);
			
			if (bonusTicks >= 2) {
				fonts[1].drawString(graphics, buttonLabelLeft, getScreenWidth() >> 1, 45, 3);
			}

			if (buttonLabelRight != null) {
				fonts[2].drawString(graphics, buttonLabelRight, getScreenWidth() >> 1, 105, 3);
			}
			
			if (gameState == 1) {
			}
			
			y += 4;
			if ((badgeWins & 1) != 0) {
				if (bonusTicks >= 4) {
					drawScoreLine(getText(280), gridSlots[0], 0, y);
				}
				y += 8;
			}
			
			if ((badgeWins & 2) != 0) {
				if (bonusTicks >= 5) {
					drawScoreLine(getText(283), gridSlots[1], 0, y);
				}
				y += 8;
			}
			
			if ((badgeWins & 4) != 0) {
				if (bonusTicks >= 6) {
					drawScoreLine(getText(284), gridSlots[2], 0, y);
				}
				y += 8;
			}
			
			if ((badgeWins & 8) != 0) {
				if (bonusTicks >= 7) {
					drawScoreLine(getText(285), gridSlots[3], 0, y);
				}
				y += 8;
			}

			if ((badgeWins & 16) != 0) {
				if (bonusTicks >= 8) {
					drawScoreLine(getText(286), gridSlots[4], 0, y);
				}
				y += 8;
			}
			
			if ((badgeWins & 32) != 0) {
				if (bonusTicks >= 9) {
					drawScoreLine(getText(287), gridSlots[5], 0, y);
				}
				y += 8;
			}
			
			if ((badgeWins & 64) != 0) {
				y += 8;
				
				if (bonusTicks >= 4) {
					drawScoreLine(getText(288), bufHead, 0, y);
				}
				y += 8;
			}
			
			if ((badgeWins & 128) != 0) {
				drawTimeLine(173, 16);
			}

			// Progress bar
			if ((badgeWins & 128) != 0 && bonusTicks >= 11) {
				Sprite bar = sprites2[139];
				// Fill is the position within the current 10-step, scaled to 131 pixels. At an
				// exact step it would be 0, so it is forced full once barMaximum is reached.
				int fill = bodyJoints % toFixed(10) * 131 / bonusBase;
				if (fill == 0 && bodyJoints >= barMaximum) {
					fill = 131;
				}
				
				// Subtraction binds tighter than shift, so this centres the bar horizontally.
				int barX = getScreenWidth() - bar.getFrameWidth(0) >> 1;
				bar.drawFrame(graphics, 0, barX, y + 59, 0);
				setColor(0xFFE400);
				fillRect(barX + 1, y + 59 + 2, fill, 3);
				bar.drawFrame(graphics, 1, barX, y + 59, 0);
				if (bonusActive && bonusTimer2 > 0) {
					String label = getText(282);
					fonts[1].drawString(graphics, label, getScreenWidth() >> 1, y - 18, 17);
				}

				// The left operand is already a String, so 2 and the toInt value are appended as
				// text rather than added.
				font.drawString(graphics, getText(281) + 
						" \\" + 2 + toInt(bodyJoints), barX, y + 51, 20);
				font.setStyle(0);
			}
			
			if ((badgeWins & 256) != 0 && gridBuffer != null) {
				y += 2;
				// Entry i appears from stage 12+i. Code 4, the filler, matches no case and draws
				// nothing, so y does not advance.
				for (int i = 0; i < gridBuffer.length && bonusTicks >= 12 + i; i++) {
					String line = null;
					
					int tileIndex = gridTiles[i];
					
					switch (gridBuffer[i]) {
					case 0:
					{
						String[] labelArgs = new String[1];
						
						int labelId = bonusLabelIds[tileIndex];
						labelArgs[0] = getText(labelId);
						line = formatArgs(getText(267), labelArgs);
						break;
					}
					case 1:
						String[] args = new String[1];
						// itemCosts is read as records of 10 ints, where the second field is a
						// text id.
						int textId = itemCosts[tileIndex * 10 +1];
						args[0] = getText(textId);
						line = formatArgs(getText(266), args);
						break;
					case 2:
						args = new String[1];
						textId = findValueByKind(tileIndex);
						args[0] = getText(textId);
						line = formatArgs(getText(264), args);
						break;
					case 3:
						args = new String[1];
						textId = lookupPrimary(tileIndex);
						args[0] = getText(textId);
						line = formatArgs(getText(265), args);
						break;
					}
					
					if (line != null) {
						fonts[2].setStyle(0);
						
						fonts[2].drawString(graphics, line, getScreenWidth() >> 1, y, 17);
						y += 8;
					}
					
				}
			}
			
		}
		sprites2[119].drawFrame(graphics, 2, 0, 192, 0);
		fonts[2].setStyle(0);
	}
	
	private static void releaseImages() {
		backgroundImage3 = null;
		gridBuffer = null;
		gridTiles = null;
		gridSlots = null;
	}
	
}
