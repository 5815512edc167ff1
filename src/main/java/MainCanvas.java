/*
 * Holds the game's shared state in static fields and the routines that build menu lists, draw
 * translucent info panels, restore and store career progress in a record store, and advance the
 * career after a race. loadGame restores saved fields, or writes a fresh record, and then calls
 * buildSelection, which fills cellCodes for the current column. loadLevel reads race parameters
 * either from eventTable through the current row's code or from a dialogTable entry. updateGame
 * applies rewards, moves gameMode2 and the row/column cursor forward, and saves. The panel
 * painters need createPanelImage to have run and change what they draw once setPhase or
 * advancePhase sets bonusState to 1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so every helper reads and writes the same fields without needing a canvas
 * instance.
 */
public final class MainCanvas extends Canvas implements Runnable
{

	static SpriteSet activeSprite;

	static Graphics screenGraphics;

	static int lapLimit;

	static int bonusPoints2;

	static byte byteValue;

	static int angle;

	static int coinsCollected;

	static boolean hasGhost;

	static boolean soundOn2;

	static boolean bassEnabled;

	static int carLevel;

	static int gameState2;

	static int boostTimer;

	private static int frameDelta2;

	private static int frameDelta;

	static SpriteSet sprites[];

	private static boolean confirmPressed;

	private static boolean soundOn3;

	private static boolean flagW;

	private static boolean flagX;

	private static byte tileData[];

	private static long timestamp;

	private static int lastKeyCode;
	private static int eventTable2[];
	/**
	 * Searched in steps of three by buildMenu, which compares the element at offset 2 of each
	 * triple against an entry's id.
	 */
	private static int columnIndex[];

	/**
	 * Read in 11-int blocks whose base index is a code from cellCodes; loadLevel uses offsets 0, 1
	 * and 3 of a block.
	 */
	private static int eventTable[];
	private static int displayHeight;

	private static int lastLevel;

	private static int bonusLevel;

	private static int fuelLevel;

	private static int phase2;

	private static int baseOffset;

	/**
	 * Holds the entryData offsets (multiples of 10) of the rows that buildMenu accepted, packed
	 * from index 0.
	 */
	private static int cellIndex[];

	/**
	 * Pairs of (map value, code) for each row of the current column, filled by buildSelection.
	 */
	private static int cellCodes[];

	private static int bonusC;

	private static int barX;

	private static int bonusB;

	private static int bonusPoints;

	private static int phaseTimer;

	private static int lastPhase;

	private static int initialTime;

	private static boolean needsRepaint;

	private static int levelB;

	private static int statusB;

	private static int queuedCommand;

	private static int bonusState;

	private static short curveTable[][];

	private static short shortTable[];

	private static int lastTouchX;

	private static int lapTimes[];

	private static int engineLevel;

	private static int brakeLevel;

	static short enemyData[];

	private static boolean bossActive;

	private static int levelIndex;

	private static int cachedTextId;

	private static int levelParamB;

	private static int fontIndex;

	private static SpriteSet fonts[];

	private static int costTable[];

	private static int garageSlots[];

	private static int currentLevel2;

	static int defaultDifficulty;

	private static String highlightName;

	private static String messageB;

	private static String statusText;

	private static int challengeType;

	private static int bestLap;

	/**
	 * Built by createPanelImage; both panel painters take their size from it, so it must exist
	 * before they run.
	 */
	private static Image overlayImage;

	// Builds a solid image of the given ARGB colour
	private static Image createColorImage(int width, int height, int color)
	{
		Image image = null;
		// createRGBImage is called with processAlpha true, so the top byte of color is kept: 0xB3
		// is 179 of 255, about 70% opaque.
		int buf[] = new int[width * height];
		for (int i = 0; i < buf.length; i++)
		{
			buf[i] = color;
		}

		image = Image.createRGBImage(buf, width, height, true);

		return image;
	}

	private static int savedTotal;

	private static String message2;

	/**
	 * Read in 10-int rows, where offset 2 is an id and offset 3 is a sprite index.
	 */
	private static int entryData[];

	private static int gameMode2;

	private static boolean isBonus;

	private static int currentLevel3;

	private static int carUpgrades[];

	private static int pageIndex;

	private static String playerName;

	private static int itemIds[];

	private static int activeEntry;

	private static int menuIndex;

	private static int actionMap[];

	private static int dialogTable[];

	private static int colorIndex;

	private static int routeMap[];

	private static int chosenNode;

	private static int carModel;

	private static int carBody;

	private static int carSpoiler;

	private static int carInterior;

	private static int carNumber;

	private static int currentRow;

	private static int currentColumn;

	private static int lapCount;

	private static int unlockMask;

	private static int achievedBits;

	private static int cursorFlag;

	private static int selectedCar;

	private static int distance;

	private static int cash;

	private static int flags4;

	private static int commandMap[];

	private static boolean hasSave;

	private static int difficultyTable[];

	private static int gearIndex;

	private static int previousState;

	private static int difficultyLevel;

	private static byte saveData[];

	static int levelList[];
	static int cursorOffsets[];
	private static int gameMode;

	private static Image images[];

	private static int lastMenuState;

	private static int choiceList[];

	private static void setMessage(int index)
	{
		message2 = DataReader.getText(index);
		fonts[0].setText(message2, 0, message2.length());
	}

	/**
	 * Keeps only the entryData rows whose id appears in columnIndex when filtered is true, and
	 * loads any missing sprite named by a row. For example, 40 ints give 4 rows; if rows 0 and 2
	 * pass, cellIndex becomes {0, 20, 0, 0} and cnt is 2. The resource "/5" stays open for the
	 * whole loop, so ensureSprite can read from it, and is closed afterwards. Finally the list
	 * size is set, the bar is reset, and a new panel image is built.
	 */
	private static void buildMenu(int listH, boolean flag, boolean filtered, boolean flag2)
	{
		lastPhase = -1;
		int cnt = 0;
		cellIndex = new int[entryData.length / 10];
		DataReader.openResource("/5");
		for (int i = 0; i < entryData.length; i += 10)
		{
			int val = entryData[i + 2];
			if (filtered)
			{
				boolean ok = false;
				for (int j = 0; j < columnIndex.length; j += 3)
				{
					if (val == columnIndex[j + 2])
					{
						ok = true;
						break;
					}
				}

				if (!ok)
				{
					continue;
				}
			}

			cellIndex[cnt++] = i;
			val = entryData[i + 3];
			if (sprites[val] == null)
				ensureSprite(val, false);
		}

		DataReader.closeResource();
		setLevelList(listH, cnt);
		setPhase(0);
		createPanelImage();
	}

	/**
	 * Phase 0 empties the bar and reloads the countdown, and phase 1 pins the bar at its full
	 * width of 10. Any other value is only stored.
	 */
	private static void setPhase(int phase)
	{
		switch (phase)
		{
		case 0:
			barX = 0;
			phaseTimer = initialTime;
			break;

		case 1:
			barX = 10;
			break;

		default:
			break;
		}

		bonusState = phase;
	}

	/**
	 * Returns true only when it is called while already in phase 1. The call that fills the bar
	 * switches to phase 1 but still returns false. In phase 0 the bar is the elapsed share of
	 * initialTime scaled to 10, so initialTime must be non-zero.
	 */
	private static boolean advancePhase(int delta)
	{
		boolean done = bonusState == 1;
		if (done)
		{
			return true;
		}

		phaseTimer -= delta;
		switch (bonusState)
		{
		default:
			break;

		case 0:
			// Example: initialTime 1000 and one call with delta 250 leave phaseTimer at 750, so
			// barX = 10 * 250 / 1000 = 2.
			barX = (10 * (initialTime - phaseTimer)) / initialTime;
			if (barX >= 10)
			{
				barX = 10;
				setPhase(bonusState + 1);
			}

			needsRepaint = true;
			break;
		}
		return false;
	}

	private static void createPanelImage()
	{
		overlayImage = createColorImage(66, 46, 0xB3000000);
	}

	/**
	 * The panel's right edge sits at x and its top 5 px below y, with a 2 px shadow strip along
	 * the bottom and right edges. Three frames of sprite set 31 are stacked with a 1 px gap, and
	 * texts 134 to 136 are drawn over them. Anchor 20 is TOP|LEFT and anchor 17 is TOP|HCENTER. In
	 * phase 1 it adds text 149 and a 20 px line slanting down to the left.
	 */
	private static void drawInfoPanel(int x, int y, int index2, int line1Id, int line2Id, int line3Id, int level, boolean shadow)
	{
		int w = overlayImage.getWidth();
		int h = overlayImage.getHeight();
		int w2 = sprites[31].getFrameWidth(line1Id);
		int h2 = sprites[31].getFrameHeight(line1Id);
		int xOff = x - w;
		int yOff = y + 5;
		drawOverlay(overlayImage, xOff, yOff, 20);
		if (shadow)
		{
			screenGraphics.setColor(0x700305);
			fillRectSafe(xOff + 2, yOff + h, w, 2);
			fillRectSafe(xOff + w, yOff + 2, 2, h);
		}

		int xOff2 = xOff + ((w - w2) >> 1);
		// The three-frame block is centred against y rather than yOff. With h 46 and a frame
		// height of 12, (46 - 36) >> 1 = 5, which puts its top level with the panel's top.
		int yOff2 = y + ((h - (h2 * 3)) >> 1);
		sprites[31].drawFrame(screenGraphics, line1Id, xOff2, yOff2, 0);
		sprites[31].drawFrame(screenGraphics, line2Id, xOff2, yOff2 + (h2 + 1), 0);
		sprites[31].drawFrame(screenGraphics, line3Id, xOff2, yOff2 + ((h2 + 1) << 1), 0);
		fonts[0].drawString(screenGraphics, DataReader.getText(134), xOff2 + 5, yOff2 + 2, 20);
		fonts[0].drawString(screenGraphics, DataReader.getText(135), xOff2 + 5, (yOff2 + 2) + (h2 + 1), 20);
		fonts[0].drawString(screenGraphics, DataReader.getText(136), xOff2 + 5, (yOff2 + 2) + ((h2 + 1) << 1), 20);
		if (bonusState == 1)
		{
			yOff2 += 4;
			fonts[0].drawString(screenGraphics, DataReader.getText(149), xOff2 + (w2 >> 1), yOff2 + (h2 * 3), 17);
			int x0 = xOff2 + (w2 >> 1);
			int y0 = yOff2 + (h2 * 3) + (fonts[0].getLineHeight());
			screenGraphics.setColor(0xffffff);
			int lineX = x0 - (SpriteSet.getSpacing() >> 1);
			drawLineSafe(lineX, y0, lineX - 20, y0 + 20);
		}
	}

	/**
	 * Mirror of drawInfoPanel with a single centred frame. Its left edge is at x instead of its
	 * right edge, and in phase 1 its line slants down to the right.
	 */
	private static void drawSmallPanel(int x, int y, int level, int index, int tag, int variant, boolean shadow)
	{
		int w = overlayImage.getWidth();
		int h = overlayImage.getHeight();
		int w2 = sprites[31].getFrameWidth(tag);
		int h2 = sprites[31].getFrameHeight(tag);
		int yOff = y + 5;
		screenGraphics.drawImage(overlayImage, x, yOff, 20);
		if (shadow)
		{
			screenGraphics.setColor(0x700305);
			screenGraphics.fillRect(x + 2, yOff + h, w, 2);
			screenGraphics.fillRect(x + w, yOff + 2, 2, h);
		}

		int xOff2 = x + ((w - w2) >> 1);
		int yOff2 = y + ((h - h2) >> 1);
		sprites[31].drawFrame(screenGraphics, tag, xOff2, yOff2, 0);
		if (bonusState == 1)
		{
			yOff2 += 4;
			fonts[0].drawString(screenGraphics, DataReader.getText(134), xOff2 + (w2 >> 1), yOff2 + h2, 17);
			int x0 = xOff2 + (w2 >> 1);
			int y0 = yOff2 + h2 + (fonts[0].getLineHeight());
			screenGraphics.setColor(0xffffff);
			int lineX = x0 + (SpriteSet.getSpacing() >> 1);
			screenGraphics.drawLine(lineX, y0, lineX + 20, y0 + 20);
		}
	}

	/**
	 * Lays the car's figures out in two columns at x 1 and x 92, starting 7 px below yBase.
	 */
	private static void drawStatsRow(int baseIndex, int yBase)
	{
		drawCarInfo(baseIndex, 1, yBase + 7, 92, yBase + 7);
	}

	/**
	 * Shows six consecutive difficultyTable values from baseIndex, three per column on rows 0, 9
	 * and 18 px apart. The value at offset 4 is held in tenths, so 45 prints as "4.5".
	 */
	private static void drawCarInfo(int baseIndex, int x1, int y1, int x2, int y2)
	{
		fonts[0].drawString(screenGraphics, DataReader.getText(137) + " " + difficultyTable[baseIndex + 0], x1, y1, 20);
		int accelValue;
		if (!flagW)
		{
			// kilometres to miles
			accelValue = (difficultyTable[baseIndex + 2] * 6214) / 10000;
			fonts[0].drawString(screenGraphics, DataReader.getText(139) + " " + accelValue + DataReader.getText(25), x1, y1 + 18, 20);
		}
		else
		{
			fonts[0].drawString(screenGraphics, DataReader.getText(139) + " " + difficultyTable[baseIndex + 2] + DataReader.getText(145),
								x1, y1 + 18, 20);
		}

		fonts[0].drawString(screenGraphics, DataReader.getText(138) + " " + difficultyTable[baseIndex + 1] + DataReader.getText(144),
							x1, y1 + 9, 20);
		fonts[0].drawString(screenGraphics, DataReader.getText(140) + " " + difficultyTable[baseIndex + 3] + DataReader.getText(146),
							x2, y2, 20);
		fonts[0].drawString(screenGraphics,
							DataReader.getText(141) + " " + (difficultyTable[baseIndex + 4] / 10) + "." + (difficultyTable[baseIndex + 4] % 10) + DataReader
							.getText(147), x2, y2 + 9, 20);
		fonts[0].drawString(screenGraphics, DataReader.getText(143) + " " + difficultyTable[baseIndex + 5] + DataReader.getText(148), x2, y2 + 18, 20);
	}

	/**
	 * Adds a prompt describing the dialogTable entry at index in list listH, and does nothing when
	 * menuOffsetFor returns a negative offset. The entry's key chooses a message band: 1 to 4, 5
	 * to 8 or 9 to 12. Keys outside these bands add no prompt. The value from costTable_or is used
	 * as a text id and appended after a blank line.
	 */
	private static void drawListItem(int listH, int index, boolean fastNotify)
	{
		int entryOffset = menuOffsetFor(listH, index);
		if (entryOffset < 0)
		{
			return;
		}

		int msgA = dialogTable[entryOffset + 2];
		int costKey = dialogTable[entryOffset];
		int price = costTable_or(costKey);
		int delay = listH_or(costKey);
		int iconSelector = price;
		String priceStr = DataReader.getText(lookupPairValue(msgA));
		int upgradeTier = 0;
		// In list 4, the tier is half the current level of the part chosen by msgA. For example,
		// msgA 1 with carInterior 5 gives tier 2, and with fastNotify the message becomes 173 + 2
		// = 175.
		if (listH == 4)
		{
			switch (msgA)
			{
			default:
				break;

			case 0:
				upgradeTier = carBody / 2;
				break;

			case 1:
				upgradeTier = carInterior / 2;
				break;

			case 2:
				upgradeTier = carSpoiler / 2;
				break;

			case 3:
				upgradeTier = carNumber / 2;
				break;
			}
		}

		int categoryType = 0;
		switch (dialogTable[entryOffset])
		{
		case 1:
		case 2:
		case 3:
		case 4:
			categoryType = 1;
			break;

		case 5:
		case 6:
		case 7:
		case 8:
			categoryType = 2;
			break;

		case 9:
		case 10:
		case 11:
		case 12:
			categoryType = 3;
			break;
		}

		switch (categoryType)
		{
		default:
			break;

		case 1:
			int statusMsg = 184;
			if (fastNotify)
			{
				// The first tier of part 0 has its own message, 162, instead of 163.
				boolean use162 = (upgradeTier == 0) && (msgA == 0);
				if (use162)
				{
					statusMsg = 162;
				}
				else
				{
					statusMsg = 163 + upgradeTier;
				}
			}

			addPrompt(delay, joinWithBlankLine(DataReader.getText(statusMsg), DataReader.getText(iconSelector)), priceStr);
			break;

		case 2:
			int infoMsg = 185;
			if (fastNotify)
			{
				infoMsg = 173 + upgradeTier;
			}

			addPrompt(delay, joinWithBlankLine(DataReader.getText(infoMsg), DataReader.getText(iconSelector)), priceStr);
			break;

		case 3:
			int warnMsg = 184;
			if (fastNotify)
			{
				warnMsg = 178 + upgradeTier;
			}

			addPrompt(delay, joinWithBlankLine(DataReader.getText(warnMsg), DataReader.getText(iconSelector)), priceStr);
			break;
		}
	}

	/**
	 * Number of rows in a column: column 1 has 28, columns 3, 5, 8 and 10 have 30, and every other
	 * column has 31. buildSelection uses it as the pair count and updateGame as the wrap point.
	 */
	private static int getSlotWidth(int column)
	{
		int width = 31;
		switch (column)
		{
		case 1:
			width = 28;
			break;

		case 3:
		case 5:
		case 8:
		case 10:
			width = 30;
			break;
		}

		return width;
	}

	/**
	 * The map comes from currentColumn % 3, so column 7 uses routeMap and needs 31 entries, giving
	 * 62 ints. The map must hold at least slot-width values.
	 */
	private static void buildSelection()
	{
		int count = getSlotWidth(currentColumn);
		cellCodes = new int[count << 1];
		int idx = 0;
		int map[] = null;
		switch (currentColumn % 3)
		{
		case 0:
			map = commandMap;
			break;

		case 1:
			map = routeMap;
			break;

		case 2:
			map = actionMap;
			break;
		}

		for (int i = 0; i < cellCodes.length; i += 2)
		{
			int val = map[idx++];
			int code = 0;
			if (isSlotValid(val))
			{
				// Each valid id 0 to 5 owns an 11-int block of eventTable, so id 3 gives base 33.
				// Other values keep code 0.
				code = val * 11;
			}

			cellCodes[i + 0] = val;
			cellCodes[i + 1] = code;
		}
	}

	private static boolean isSlotValid(int id)
	{
		boolean valid = (id >= 0) && (id <= 5);
		return valid;
	}

	/**
	 * Resets every career field to its default before reading the record, so a missing or short
	 * record leaves defaults in place. Any exception stops the restore where it happened and keeps
	 * the fields read so far.
	 */
	private static void loadGame()
	{
		cursorFlag = 0;
		engineLevel = 0;
		brakeLevel = 0;
		currentRow = 0;
		currentColumn = 7;
		lapCount = 0;
		currentLevel3 = 8;
		previousState = 0;
		gameMode2 = 0;
		hasSave = true;
		carUpgrades = new int[8];
		carModel = 0;
		carBody = 0;
		carSpoiler = 0;
		carInterior = 0;
		carNumber = 0;
		achievedBits = 0;
		distance = 0;
		cash = 0;
		flags4 = 0;
		unlockMask = 0;
		// Bits 0 to 6 are set, giving 127.
		for (int i = 0; i < 7; i++)
			unlockMask |= 1 << i;

		// restore progress from the saved record, or write a fresh one
		try
		{
			// Opened with createIfNecessary true; record 1 is read only when the store holds at
			// least one record.
			RecordStore rs = RecordStore.openRecordStore("FerrariGT", true);
			byte data[] = null;
			if (rs.getNumRecords() > 0)
			{
				data = rs.getRecord(1);
			}

			// With no record, hasSave is cleared and saveGame is called to write the defaults.
			if (data == null)
			{
				hasSave = false;
				saveGame();
			}
			else
			{
				lastLevel = data[0];
				flagX = data[1] == 1;
				bonusLevel = data[2];
				flagW = data[3] == 1;
				confirmPressed = data[4] == 1;
				previousState = data[5];
				gameMode2 = data[6];
				// The career block, bytes 7 to 101, is read only when the stored gameMode2 is
				// non-zero; the values at 102 onward are read in every case.
				if (gameMode2 != 0)
				{
					carModel = data[7];
					carBody = data[8];
					carSpoiler = data[9];
					carInterior = data[10];
					carNumber = data[11];
					achievedBits = readInt(data, 12);
					cash = readInt(data, 16);
					flags4 = readInt(data, 20);
					distance = readInt(data, 24);
					savedTotal = readInt(data, 28);
					unlockMask = readInt(data, 32);
					playerName = new String();
					byte data2[] = new byte[data[33]];
					copyArray(data, 37, data2, 0, data2.length);
					// The name bytes start at offset 37 and are decoded as UTF-8.
					playerName = new String(data2, "UTF-8");
					bestLap = data[77];
					gearIndex = data[78];
					levelB = data[79];
					engineLevel = readInt(data, 80);
					brakeLevel = data[84];
					currentRow = data[85];
					currentColumn = data[86];
					currentLevel3 = readInt(data, 87);
					lapCount = data[91];
					hasSave = data[92] == 1;
					selectedCar = data[93];
					for (int i = 0; i < 8; i++)
					{
						carUpgrades[i] = data[i + 94];
					}
				}

				lastTouchX = readInt(data, 102);
				bonusPoints = readInt(data, 106);
				// Garage slots at bytes 110 to 117 are restored only when the int at 102 is
				// positive.
				if (lastTouchX > 0)
				{
					for (int i = 0; i < 8; i++)
					{
						garageSlots[i] = data[110 + i];
					}
				}
			}
		}

		catch (Exception ignored)
		{
		}

		int cnt = 0;
		for (int i = 0; i < 8; i++)
		{
			if (hasAchieved(i))
			{
				cnt++;
			}
		}

		// Guarantees that at least achievement 0 is set, even after a failed or empty restore.
		if (cnt == 0)
			setAchievedBit(0);
		// Any stored selection is discarded, and the cells are rebuilt for the restored column.
		selectedCar = -1;
		buildSelection();
	}

	/**
	 * Moves to a new career mode and remembers the old one in previousState. Modes 3 and 4 also
	 * refresh the status text and draw from choiceList, and mode 2 additionally resets cursorFlag.
	 */
	private static void setState4(int state)
	{
		clearOptions();
		previousState = gameMode2;
		gameMode2 = state;
		switch (state)
		{
		default:
			break;

		case 3:
		case 4:
			prepareStatusText(hasSave);
			pickRandom(choiceList);
			break;

		case 2:
			cursorFlag = 0;
			prepareStatusText(hasSave);
			break;

		case 1:
		case 0:
			break;
		}
	}

	/**
	 * Runs after a race, where allowInput marks a success. It adds the bonuses to engineLevel and
	 * raises brakeLevel by a rule that depends on the race kind. It then applies matching
	 * eventTable2 rows and advances gameMode2 and the row/column cursor. It saves once at the
	 * start and again at the end, with hasSave cleared.
	 */
	private static void updateGame(boolean allowInput)
	{
		clearOptions();
		engineLevel += baseOffset + bonusB + bonusC;
		saveGame();
		int progressIndex = gameState2;
		int level = fuelLevel;
		if (progressIndex == 5)
		{
			// Mode 5 grants brakeLevel only once, taking it from 0 to 1.
			if (brakeLevel == 0)
				brakeLevel++;
		}
		else if (isModeTwo())
		{
			if (allowInput)
				brakeLevel++;
		}
		else if (gameMode == 2)
		{
			if (level < 3)
				brakeLevel++;
		}
		else if (gameMode == 1)
		{
			if (level < 3)
				brakeLevel += 2;
		}
		else if (gameMode == 0)
		{
			if (allowInput)
				brakeLevel += 3;
		}

		int actionId = gameMode2;
		int topScore = carModel;
		// Events fire only for a successful normal race, never in modes 1 or 2 or in state 5.
		if (allowInput && (gameState2 != 5) && (gameMode != 1) && (gameMode != 2))
		{
			for (int i = 0; i < eventTable2.length; i += 5)
			{
				if ((eventTable2[i + 0] == actionId) && (eventTable2[i + 1] == topScore))
				{
					int eventType = eventTable2[i + 2];
					int eventValue = eventTable2[i + 3];
					int stringId = eventTable2[i + 4];
					// Only type 1, which merely sets a bit in flags4, leaves statusB and phase2
					// unchanged.
					if (eventType != 1)
					{
						statusB = topScore;
						phase2 = eventType;
					}

					switch (eventType)
					{
					case 1:
						flags4 |= 1 << eventValue;
						break;

					case 2:
						setAchievedBit(eventValue);
						break;

					case 3:
						applyRecordBit(eventValue);
						break;

					case 0:
						String eventMsg = DataReader.getText(stringId);
						int iconId = costTable_or(13);
						addPrompt(listH_or(13), joinWithBlankLine(eventMsg, DataReader.getText(iconId)), null);
						setPendingBit(eventValue);
						break;
					}
				}
			}
		}

		hasSave = allowInput;
		pickRandom(choiceList);
		switch (gameMode2)
		{
		default:
			break;

		case 0:
			gameMode2++;
			break;

		case 1:
			if (allowInput)
			{
				gameMode2++;
			}
			break;

		case 2:
			if (allowInput && (cursorFlag >= 2))
			{
				gameMode2++;
			}
			break;

		// In mode 3 each successful normal race raises carModel, and reaching 8 moves on to mode
		// 4.
		case 3:
			if (allowInput && (gameMode == 0))
			{
				drawListItem(gameMode2, currentLevel2, allowInput);
				carModel++;
				if (carModel >= 8)
				{
					gameMode2++;
				}
			}
			break;

		case 4:
			drawListItem(gameMode2, currentLevel2, allowInput);
			if (allowInput && (gameMode == 0))
			{
				switch (chosenNode)
				{
				case 0:
					carBody++;
					break;

				case 1:
					carInterior++;
					break;

				case 2:
					carSpoiler++;
					break;

				case 3:
					carNumber++;
					break;
				}

			}
			break;
		}
		// From mode 3 on, the cursor steps at least once and keeps stepping until
		// prepareStatusText accepts the new position.
		if (gameMode2 > 2)
		{
			do
			{
				int slotWidth = getSlotWidth(currentColumn);
				if (currentRow + 1 < slotWidth)
				{
					currentRow++;
				}
				else
				{
					lapCount++;
					currentRow = 0;
					// Columns run from 0 to 12 and then wrap to 0, and each column change adds one
					// to lapCount. For example, column 1 at row 27 (width 28) moves to row 0 of
					// column 2.
					if (currentColumn < 12)
					{
						currentColumn++;
					}
					else
					{
						currentColumn = 0;
					}
				}
			}
			while (!prepareStatusText(allowInput));
		}
		else
		{
			prepareStatusText(allowInput);
		}

		hasSave = false;
		saveGame();
	}

	/**
	 * Fills the progress masks with -1, which sets every bit, and falls back to text 91 for an
	 * empty name. setState4(2) then overwrites previousState with 2, because gameMode2 is already
	 * 2.
	 */
	private static void startNewGame()
	{
		if ((playerName == null) || "".equals(playerName))
			playerName = DataReader.getText(91);
		achievedBits = -1;
		cash = -1;
		flags4 = -1;
		distance = -1;
		previousState = 1;
		gameMode2 = 2;
		buildSelection();
		setState4(2);
	}

	private static void restartLevel()
	{
		loadLevel(-1, true);
	}

	/**
	 * Clears the race flags, then takes parameters from one of three sources. In career modes 3
	 * and 4 with fastNotify, difficultyLevel 1 reads them from the current row's eventTable block
	 * and difficultyLevel 2 uses fixed values. Otherwise they come from the dialogTable entry at
	 * listH.
	 */
	private static void loadLevel(int listH, boolean fastNotify)
	{
		bossActive = false;
		bassEnabled = false;
		lapLimit = 0;
		messageB = null;
		highlightName = null;
		challengeType = -1;
		if ((gameMode2 == 3) || (gameMode2 == 4))
		{
			if (fastNotify && (difficultyLevel == 1))
			{
				gameMode = 1;
				// Block offset 1 is the race kind, offset 0 the colour and offset 3 the level,
				// where -1 means 4.
				gameState2 = eventTable[(cellCodes[(currentRow * 2) + 1] + 1)];
				colorIndex = eventTable[cellCodes[(currentRow * 2) + 1]];
				currentLevel2 = eventTable[cellCodes[(currentRow * 2) + 1] + 3];
				if (currentLevel2 == -1)
					currentLevel2 = 4;
				isBonus = false;
				hasGhost = false;
				soundOn2 = false;
				// Kinds other than 0, 2, 3 and 4 keep the previous defaultDifficulty.
				switch (gameState2)
				{
				case 0:
					defaultDifficulty = 7;
					break;

				case 2:
					defaultDifficulty = 3;
					break;

				case 3:
					defaultDifficulty = 0;
					break;

				case 4:
					defaultDifficulty = 1;
					break;

				default:
					break;
				}
				bossActive = defaultDifficulty > 0;
				return;
			}

			if (fastNotify && (difficultyLevel == 2))
			{
				gameMode = 2;
				gameState2 = 0;
				currentLevel2 = 4;
				defaultDifficulty = 7;
				bossActive = true;
				isBonus = false;
				hasGhost = false;
				soundOn2 = false;
				return;
			}
		}

		int entryOffset = menuOffsetFor(gameMode2, listH);
		gameMode = 0;
		challengeType = dialogTable[entryOffset + 1];
		currentLevel2 = dialogTable[entryOffset + 2];
		cachedTextId = dialogTable[entryOffset + 3];
		levelParamB = dialogTable[entryOffset + 4];
		levelIndex = dialogTable[entryOffset + 5];
		// Types 1 to 3 are bonus races, type 5 has a ghost, type 4 sets soundOn2, and type 3 runs
		// two laps.
		isBonus = (challengeType == 1) || (challengeType == 2) || (challengeType == 3);
		hasGhost = challengeType == 5;
		soundOn2 = challengeType == 4;
		if (isModeTwo())
			isBonus = false;
		gameState2 = 1;
		if (challengeType == 3)
		{
			lapLimit = 2;
		}
		else
		{
			lapLimit = 1;
		}

		bassEnabled = false;
		// Type 3 always ends at difficulty 7, even when isModeTwo has cleared isBonus, so
		// bossActive stays true.
		defaultDifficulty = isBonus ? 1 : 0;
		if (challengeType == 6)
		{
			defaultDifficulty = 1;
		}
		else if (challengeType == 7)
		{
			defaultDifficulty = 0;
		}
		else if (challengeType == 3)
		{
			defaultDifficulty = 7;
		}

		bossActive = defaultDifficulty > 0;
	}

	/**
	 * Picks the first 10-int entry whose id at offset 2 is achieved; activeEntry is left unchanged
	 * when none is.
	 */
	private static void findActiveEntry()
	{
		for (int i = 0; i < entryData.length; i += 10)
		{
			int achievementId = entryData[i + 2];
			if (hasAchieved(achievementId))
			{
				activeEntry = entryData[i + 2];
				return;
			}
		}
	}
}
