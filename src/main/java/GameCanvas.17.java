/*
 * Runs several menu-style screens of a game on an MIDP Canvas, sharing all of their state through
 * static fields. Each update method is called once per frame: it does its one-time setup while
 * `initialized` is set, reads the per-key counters in `keyStates`, chooses a target in `nextState`
 * and passes it to setScreen, and repaints only when `needsRepaint` or `dirty` is set. Drawing
 * goes through the static `screenGraphics` and small wrappers, with text from DataReader and
 * frames from `sprites` and `fonts`. The confirm screens share one menu built from
 * `confirmMenuItems`, and their progress and unlock flags are kept in static fields and bitmasks
 * written by saveGame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	private static int[] progressValues;
	private static int cursor;
	private static int[] valueTable;
	private static int[] indexTable;
	static Graphics screenGraphics;
	/**
	 * Per-key counters indexed by key slot; every screen here treats a value above zero as that
	 * slot being pressed in the current frame.
	 */
	static byte[] keyStates;
	private static byte[] rawData;
	private static int animFrame;
	/**
	 * Time step of the last frame, subtracted from countdowns such as `delay2` and converted by
	 * toSeconds for the edit screen.
	 */
	private static int frameDelta;
	private static int currentScreen;
	private static int lastScreen;
	private static int screenTimer;
	private static int screenCounter;
	static boolean soundOn;
	/**
	 * OR-ed with `needsRepaint` to force a full redraw; on the clear-unlocks screen it also puts
	 * the menu selection back on the first choice.
	 */
	private static boolean dirty;
	/**
	 * True on a screen's first frame, when each update method does its one-time setup.
	 */
	private static boolean initialized;
	private static int keyCode;
	private static int keyRepeat;
	private static long frameTime;
	private static boolean fullRedraw;
	private static byte[] saveData;
	static int gameState2;
	private static int modeValue;
	private static int transitionTime;
	private static int areaX;
	private static int areaY;
	private static int areaWidth;
	private static int areaHeight;
	static Sprite[] sprites;
	private static byte[][] levelData;
	private static int loadStep;
	private static int loadTotal;
	private static Sprite[] fonts;
	static int frameCounter;
	static int tickCount;
	static short[][] shortTables;
	static int[] cueIndices;
	static int[] difficultyValues;
	private static boolean cheatEnabled;
	private static int previousState;
	private static int statTotal;
	private static int[] recordValues;
	private static long startTime;
	private static String messageA;
	private static int pageStart;
	private static int[] dataCounters;
	private static int currentLevel2;
	private static int[] statusChoices;
	private static int[] menuLabels;
	private static int listScrollTop;
	private static int listItemCount;
	private static int listVisibleCount;
	private static int listX;
	private static int listY;
	private static int listRowHeight;
	/**
	 * -1 means stay on the current screen; any other value is passed to setScreen at the end of
	 * the frame.
	 */
	private static int nextState;
	private static boolean needsRepaint;
	private static int lastTrackId;
	static int carEngineVal;
	private static int savedScore;
	private static int savedLevel;
	private static String playerName;
	private static int gearIndex;
	private static int levelB;
	private static int brakeLevel;
	private static int gameMode2;
	private static int[] entryData;
	private static int[] menuActions;
	private static int menuSelection;
	private static int[] soundTable;
	private static String message2;
	private static final int animDuration;
	private static int[] difficultyOrder;
	private static int stepIndex;
	private static int inputMode;
	private static String inputText;
	private static int highlight;
	private static int numericValue;
	private static String savedInputText;
	private static int savedNumericValue;
	private static boolean editMode;
	private static boolean selectionChanged;
	private static int animPhase;
	private static int animStart;
	private static int animWidth;
	private static int animHeight;
	private static StringBuffer inputBuffer;
	private static String headerText;
	private static String detailText;
	/**
	 * Stage of the status screen's reveal, from 0 up to 6; each stage draws everything the earlier
	 * stages drew plus one more element.
	 */
	private static int loadState;
	/**
	 * Countdown for the current status-screen stage; when it reaches zero the next stage is
	 * started.
	 */
	private static int delay2;
	private static int offsetX;
	private static int offsetY;
	private static int offsetZ;
	private static final int[] confirmMenuItems;
	private static int[] columnIndex;
	/**
	 * Used as a bitmask through setFlagX and hasFlagX, not as a coordinate.
	 */
	private static int lastTouchX;
	/**
	 * Used as a bitmask through setFlagY and hasFlagY.
	 */
	private static int lastTouchY;
	private static int[] garageSlots;
	/**
	 * Id looked up in `soundTable` by applySelection; a negative value makes phases 1 and 2 fall
	 * through to phase 3.
	 */
	private static int continueLevel;
	/**
	 * Id looked up in `entryData` by applySelection; a negative value makes phases 3 and 4 fall
	 * through to phase 5.
	 */
	private static int gcCounter;
	private static int phase3;
	private static int phaseTimer2;
	private static String subtitle;
	private static Sprite menuBackground;
	private static int backgroundIndex;
	private static Image logoImage;

	private static void drawStatusScreen(int state)
	{
		if (initialized)
		{
			// Buckets `brakeLevel` into steps of 19, capped at 4, which picks one of five header
			// and detail texts; for example 50 gives 2, and 95 gives 5, which is capped to 4.
			int l = brakeLevel / 19;
			if (l > 4)
				l = 4;
			headerText = wrapText(DataReader.getText(l + 426), 0, 80);
			detailText = wrapText(DataReader.getText(l + 431), 0, 100);
			setMode(0);
			needsRepaint = true;
			nextState = -1;
			if (gameMode2 == 0)
			{
				setState4(1);
				saveGame();
			}
		}
		scrollMenu(false, 0);
		if (loadState != 6)
		{
			// When the countdown runs out, the stage after the current one is requested through
			// setMode.
			delay2 -= frameDelta;
			if (delay2 <= 0)
				setMode(loadState + 1);
			switch (loadState)
			{
			case 3:
				// Grows from 0 to 130 as `delay2` falls from 700 to 0; at 350 left it is 130 * 350
				// / 700 = 65.
				offsetX = 65 * 2 * (700 - delay2) / 700;
				break;
			case 4:
				// Grows from 0 to 50 over the same 700 steps; at 350 left it is 25.
				offsetY = 50 * (700 - delay2) / 700;
				break;
			case 5:
				// Shrinks as `delay2` falls, so the detail text starts lower and moves up to its
				// resting place; at 500 left it is 80 * 500 / 1000 = 40.
				offsetZ = 80 * delay2 / 1000;
			}
			needsRepaint = true;
		}
		// A confirm key before the last stage skips straight to stage 6; only a press at stage 6
		// leaves the screen, to 41 or to 60 depending on `gameMode2`.
		if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0)
		{
			try
			{
				if (!DataReader.isReady(0))
					DataReader.setState(6, 0, 1);
			}
			catch (Exception e)
			{
			}
			if (loadState == 6)
			{
				if (gameMode2 <= 1)
				{
					setState4(1);
					currentLevel2 = 0;
					gameState2 = 5;
					findActiveEntry();
					pageStart = 0;
					dataCounters = new int[] { 0 };
					messageA = DataReader.getText(436);
					pickRandom(statusChoices);
					nextState = 41;
					lastTrackId = 2;
					carEngineVal = 12414;
					carEngineVal = 0x307e & ~2;
				}
				else
				{
					setState4(gameMode2);
					nextState = 60;
				}
			}
			else
			{
				setMode(6);
				needsRepaint = true;
			}
		}
		if (nextState != -1)
			setScreen(nextState);
		if (needsRepaint | dirty)
		{
			screenGraphics.setColor(0);
			fillRect(0, 0, 176, 208);
			int level = brakeLevel / 19;
			if (loadState >= 0)
				fonts[0].drawText(screenGraphics, DataReader.getText(425), 10, 11, 20);
			if (loadState >= 1)
				fonts[0].drawText(screenGraphics, (new StringBuffer()).append("").append(level + 1).toString(), 50, 11, 20);
			if (loadState >= 2)
			{
				fonts[0].drawText(screenGraphics, headerText, 70, 11, 20);
				setScrollState(-1, 3, false);
			}
			screenGraphics.setColor(0xffffff);
			drawLine(9, 20, 55, 20);
			if (loadState >= 3)
			{
				// The upper pair of lines grows rightward from the left edge and the lower pair
				// grows leftward from the right edge, both by `offsetX`.
				drawLine(0, 46, 0 + offsetX, 46);
				drawLine(0, 50, 0 + offsetX, 50);
				drawLine(176 - offsetX, 160, 176, 160);
				drawLine(176 - offsetX, 162 + 2, 176, 164);
			}
			// The current clip is saved so it can be put back after the clipped drawing below.
			int clipX = screenGraphics.getClipX();
			int clipY = screenGraphics.getClipY();
			int clipWidth = screenGraphics.getClipWidth();
			int clipHeight = screenGraphics.getClipHeight();
			if (loadState >= 4)
			{
				setClip(38, 185 - offsetY >> 1, 100, offsetY);
				setClip(clipX, clipY, clipWidth, clipHeight);
			}
			if (loadState >= 5)
			{
				// The detail text is clipped to a 100 by 80 box, so while it sits `offsetZ` lower,
				// its lower part stays hidden.
				setClip(45, 70, 100, 80);
				fonts[0].drawText(screenGraphics, detailText, 45, 70 + offsetZ, 20);
				setClip(clipX, clipY, clipWidth, clipHeight);
			}
			needsRepaint = false;
		}
	}

	private static void drawEditScreen(int index)
	{
		if (initialized)
		{
			loadGame();
			setupSingleItem(7, 81, 82);
			setMessage(499);
			setScrollState(2, 0, false);
			cursor = 0;
			stepIndex = 1;
			selectionChanged = true;
			animPhase = 0;
			nextState = -1;
			setSlotState(2, true);
			setSlotState(3, true);
			stepIndex = 0;
			inputMode = 0;
			inputText = DataReader.getText(91);
			highlight = 0;
			numericValue = 25;
			needsRepaint = true;
		}
		scrollMenu(false, 1);
		int level = toSeconds(frameDelta);
		// Edits one of three fields picked by `difficultyOrder[cursor]`: 1 is text, 3 is a number
		// and 4 is a frame picked from a grid of `sprites[34]`. Key slot 16 toggles editing of the
		// field, slot 19 cancels, and slots 18 and 15 commit everything.
		switch (difficultyOrder[cursor])
		{
		case 1:
			if (!selectionChanged)
			{
				if (handleTypedKey(level))
				{
					inputText = inputBuffer.toString();
					needsRepaint = true;
				}
				// A cancel, or an emptied buffer, puts back the text saved when editing began.
				if (keyStates[19] > 0 || inputBuffer.length() == 0)
				{
					inputText = savedInputText;
					needsRepaint = true;
				}
				if (keyStates[16] > 0)
				{
					editMode = false;
					selectionChanged = true;
					needsRepaint = true;
					setMessage(499);
					clearKeys();
				}
			}
			else if (keyStates[16] > 0)
			{
				editMode = true;
				selectionChanged = false;
				savedInputText = inputText;
				// Editing starts from an empty buffer, and handleTypedKey is run once in the same
				// frame.
				beginInput("", false, 10);
				if (handleTypedKey(level))
					inputText = inputBuffer.toString();
				needsRepaint = true;
				setMessage(500);
			}
			break;

		case 3:
			if (!selectionChanged)
			{
				if (handleTypedKey(level))
				{
					if (inputBuffer.length() != 0)
						numericValue = Integer.parseInt(inputBuffer.toString());
					needsRepaint = true;
				}
				if (keyStates[19] > 0 || inputBuffer.length() == 0)
					numericValue = savedNumericValue;
				if (keyStates[16] > 0)
				{
					// the value is accepted only within 18..70
					if (numericValue >= 18 && numericValue <= 70)
					{
						editMode = false;
						selectionChanged = true;
						setMessage(499);
					}
					clearKeys();
				}
			}
			else if (keyStates[16] > 0)
			{
				editMode = true;
				selectionChanged = false;
				savedNumericValue = numericValue;
				beginInput("", true, 2);
				if (handleTypedKey(level) && inputBuffer.length() != 0)
					numericValue = Integer.parseInt(inputBuffer.toString());
				needsRepaint = true;
				setMessage(500);
			}
			break;

		case 4:
			if (editMode)
			{
				int step = level;
				if (animPhase == 0)
				{
					// On the first editing frame the animation box size is taken from the
					// highlighted frame, and `animStart` begins counting down from `animDuration`;
					// the grid only accepts moves once that countdown has reached zero.
					animWidth = 3 * sprites[34].getFrameSize(highlight) + 16;
					animHeight = 4 * sprites[34].getFrameHeight(highlight) + 20;
					animStart = animDuration;
					animPhase = 1;
				}
				boolean done = false;
				animStart -= step;
				if (animStart <= 0)
				{
					animStart = 0;
					done = true;
				}
				if (done)
				{
					if (animPhase != 2)
						needsRepaint = true;
					// the highlight moves through a grid of three frames per row
					boolean moved = false;
					if (keyStates[13] > 0 || keyStates[5] > 0)
					{
						// Left moves only when the highlight is not in column 0; right moves only
						// in columns 0 and 1 and below 10, so indices run from 0 to 10.
						if (highlight % 3 > 0)
						{
							highlight--;
							moved = true;
						}
					}
					else if (keyStates[14] > 0 || keyStates[7] > 0)
					{
						if (highlight % 3 < 2 && highlight < 10)
						{
							highlight++;
							moved = true;
						}
					}
					else if (keyStates[11] > 0 || keyStates[3] > 0)
					{
						if (highlight >= 3)
						{
							highlight -= 3;
							moved = true;
						}
					}
					else if ((keyStates[12] > 0 || keyStates[9] > 0) && highlight < 8)
					{
						highlight += 3;
						moved = true;
					}
					if (moved)
						needsRepaint = true;
				}
				else
					needsRepaint = true;
				if (keyStates[19] > 0)
				{
					// Cancel restores the frame saved in `savedNumericValue`, which the numeric
					// field also uses for its own saved value.
					highlight = savedNumericValue;
					animPhase = 0;
				}
				if (keyStates[16] > 0)
				{
					editMode = false;
					animPhase = 0;
					needsRepaint = true;
					setMessage(499);
					clearKeys();
				}
			}
			else if (keyStates[16] > 0)
			{
				selectionChanged = false;
				editMode = true;
				savedNumericValue = highlight;
				needsRepaint = true;
				setMessage(501);
			}
			break;
		}
		if (editMode)
			setScrollState(2, -1, false);
		else
			setScrollState(2, 1, false);
		// When no up or down key is pressed, or while a field is being edited, this branch handles
		// accept and cancel; otherwise the cursor moves between fields.
		if (keyStates[11] <= 0 && keyStates[12] <= 0 && keyStates[3] <= 0 && keyStates[9] <= 0 || editMode)
		{
			if (keyStates[18] <= 0 && keyStates[15] <= 0 || editMode)
			{
				if (keyStates[19] > 0)
				{
					editMode = false;
					// While a field is open, cancel only closes it; once the field is closed,
					// cancel leaves for screen 18.
					if (!selectionChanged)
					{
						setMessage(499);
						selectionChanged = true;
						needsRepaint = true;
					}
					else
						nextState = 18;
				}
			}
			else
			{
				try
				{
					if (!DataReader.isReady(0))
						DataReader.setState(6, 0, 1);
				}
				catch (Exception e)
				{
				}
				// Commits the three edited values, saves, and moves on to screen 59.
				playerName = inputText;
				gearIndex = numericValue;
				levelB = highlight;
				saveGame();
				previousState = 0;
				gameMode2 = 0;
				nextState = 59;
			}
		}
		else if (keyStates[11] <= 0 && keyStates[3] <= 0)
		{
			// Down moves to the next field, stopping at the last entry of `difficultyOrder`; up
			// stops at 0.
			if (cursor < difficultyOrder.length - 1)
			{
				cursor++;
				selectionChanged = true;
				needsRepaint = true;
			}
		}
		else if (cursor > 0)
		{
			cursor--;
			selectionChanged = true;
			needsRepaint = true;
		}
		if (nextState != -1)
			setScreen(nextState);
		else if (needsRepaint | dirty)
		{
			Sprite font = fonts[0];
			int i = difficultyOrder[cursor];
			int yOffset = 0;
			drawHeader(true);
			yOffset += sprites[28].getFrameHeight(0);
			DataReader.fillGradient(screenGraphics, 0, yOffset, 176, 208 - yOffset, 0x470202, 0xe74242);
			// The highlight panel sits behind the field's row: text field at y 80, frame field at
			// 100, numeric field at 120.
			switch (i)
			{
			case 0:
			default:
				break;

			case 1:
				drawPanelBox(26, 73, 125, 20);
				break;

			case 3:
				drawPanelBox(26, 113, 125, 20);
				break;

			case 4:
				drawPanelBox(26, 93, 125, 20);
				break;
			}
			font.drawText(screenGraphics, DataReader.getText(83), 36, 80, 20);
			// While the text field is edited, drawInput draws its value instead of this call.
			if (i != 1 || !editMode)
				font.drawText(screenGraphics, inputText, 82, 80, 20);
			font.drawText(screenGraphics, DataReader.getText(84), 36, 100, 20);
			sprites[34].drawFrame(screenGraphics, highlight, 95, 97, 0);
			font.drawText(screenGraphics, DataReader.getText(85), 36, 120, 20);
			font.setText(DataReader.getText(85), 0, DataReader.getText(85).length());
			// While the number is edited, drawInput draws it, so the plain value is left out.
			if (i != 3 || !editMode)
				font.drawText(screenGraphics, (new StringBuffer()).append("").append(numericValue).toString(), 36 + Sprite.getCharWidth() + 15, 120, 24);
			sprites[28].drawFrame(screenGraphics, 2, 0, 179, 0);
			switch (i)
			{
			case 1:
				font.setText(DataReader.getText(83), 0, DataReader.getText(83).length());
				if (editMode)
					drawInput(94, 80, 20);
				break;

			case 3:
				font.setText(DataReader.getText(85), 0, DataReader.getText(85).length());
				int x = 36 + Sprite.getCharWidth();
				if (editMode)
					drawInput(x + 60, 120, 24);
				break;

			case 4:
				sprites[34].getFrameSize(highlight);
				sprites[34].getFrameHeight(highlight);
				drawTransition();
				break;
			}
			fonts[0].drawText(screenGraphics, message2, 88, 182, 17);
			needsRepaint = false;
		}
	}

	private static void drawImageAt(Image image, int x, int y, int reserved)
	{
		try
		{
			// Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the image's top-left corner;
			// any exception from drawImage is caught and dropped.
			screenGraphics.drawImage(image, x, y, 20);
		}
		catch (Exception e)
		{
		}
	}

	static final void setDrawColor(int color)
	{
		screenGraphics.setColor(color);
	}

	private static void fillRect(int x, int y, int w, int h)
	{
		screenGraphics.fillRect(x, y, w, h);
	}

	private static void setClip(int x, int y, int width, int height)
	{
		screenGraphics.setClip(x, y, width, height);
	}

	private static void drawLine(int x1, int y1, int x2, int y2)
	{
		screenGraphics.drawLine(x1, y1, x2, y2);
	}

	private static void drawRect(int x, int y, int width, int height)
	{
		screenGraphics.drawRect(x, y, width, height);
	}

	private static void drawPanelBox(int x, int y, int width, int height)
	{
		screenGraphics.setColor(0x225c83);
		// The fill is one pixel wider than `width` so that it reaches the right border line drawn
		// at x + width.
		fillRect(x, y, width + 1, height);
		screenGraphics.setColor(0x6ce4ff);
		drawLine(x, y, (x + width) - 1, y);
		drawLine(x, y, x, (y + height) - 1);
		drawLine(x + width, y, x + width, (y + height) - 1);
		drawLine(x, (y + height) - 1, x + width, (y + height) - 1);
	}

	private static void drawSelectArrow(boolean flip, int x, int reserved, boolean reservedFlag)
	{
		int width = 0;
		// Alternates between two frames every four animation ticks: 2 and 3 normally, 6 and 7 when
		// flipped.
		int frame = (animFrame % 8 < 4 ? 2 : 3);
		if (flip)
			frame = animFrame % 8 < 4 ? 6 : 7;
		sprites[30].drawFrame(screenGraphics, frame, x, 97, width);
	}

	private static void updateClearUnlocksScreen()
	{
		if (initialized)
		{
			needsRepaint = true;
			setScrollState(2, 1, false);
			setMenuItems(confirmMenuItems);
			nextState = -1;
		}
		// A forced redraw also resets the selection to the first choice.
		if (dirty)
			menuSelection = 0;
		updateMenuInput(frameDelta, true, 1);
		if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0)
		{
			if (keyStates[19] > 0)
				nextState = 63;
		}
		else
		{
			try
			{
				if (!DataReader.isReady(0))
					DataReader.setState(6, 0, 1);
			}
			catch (Exception e)
			{
			}
			// Action codes are masked to their low 28 bits before they are compared; 7 leaves
			// without changes and 6 clears the flag masks and records.
			if ((menuActions[menuSelection] & 0xfffffff) == 7)
				nextState = 63;
			else if ((menuActions[menuSelection] & 0xfffffff) == 6)
			{
				nextState = 63;
				lastTouchX = 0;
				lastTouchY = 0;
				for (int i = 0; i < recordValues.length; i++)
					recordValues[i] = 0;
				// saveGame runs before the garage reset and unlockDefaults, so those two changes
				// come after this save call.
				saveGame();
				garageSlots = new int[8];
				unlockDefaults();
			}
		}
		if (nextState != -1)
		{
			setScreen(nextState);
			return;
		}
		if (needsRepaint | dirty)
		{
			drawMenuList();
			drawHeader(false);
			drawConfirmPrompt(18);
		}
	}

	private static void updateClearProgressScreen()
	{
		if (initialized)
		{
			needsRepaint = true;
			setScrollState(2, 1, false);
			setMenuItems(confirmMenuItems);
			nextState = -1;
		}
		updateMenuInput(frameDelta, true, 1);
		if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0)
		{
			if (keyStates[19] > 0)
				nextState = 63;
		}
		else
		{
			try
			{
				if (!DataReader.isReady(0))
					DataReader.setState(6, 0, 1);
			}
			catch (Exception e)
			{
			}
			if ((menuActions[menuSelection] & 0xfffffff) == 7)
				nextState = 63;
			else if ((menuActions[menuSelection] & 0xfffffff) == 6)
			{
				// Clears saved progress, the stats and the records, saves, then reloads with
				// loadGame before restoring the default unlocks.
				nextState = 63;
				savedLevel = 0;
				savedScore = 0;
				statTotal = 0;
				previousState = 0;
				gameMode2 = 0;
				progressValues[8] = 0;
				for (int i = 0; i < recordValues.length; i++)
					recordValues[i] = 0;
				saveGame();
				garageSlots = new int[8];
				loadGame();
				unlockDefaults();
			}
		}
		if (nextState != -1)
		{
			setScreen(nextState);
			return;
		}
		if (needsRepaint | dirty)
		{
			drawMenuList();
			drawHeader(false);
			drawConfirmPrompt(17);
		}
	}

	private static void drawConfirmPrompt(int textId)
	{
		// Wraps the prompt to 172 pixels and centres it at x 88, because anchor 17 is Graphics.TOP
		// | Graphics.HCENTER.
		String text = wrapText(DataReader.getText(textId), 0, 172);
		fonts[0].drawText(screenGraphics, text, 88, 85, 17);
		drawChoices(80, 105);
	}

	private static void drawMenuList()
	{
		// Full redraws repaint the background and every row; otherwise only the selected row is
		// redrawn.
		boolean redraw = (needsRepaint | dirty) || fullRedraw;
		int top = 0 + sprites[28].getFrameHeight(0);
		if (redraw)
		{
			drawHeader(true);
			DataReader.fillGradient(screenGraphics, 0, top, 176, 208 - top, 0x470202, 0xe74242);
			sprites[28].drawFrame(screenGraphics, 2, 0, 179, 0);
			// Screens 94, 53 and 93 get the header and background but no item list.
			if (currentScreen != 94 && currentScreen != 53 && currentScreen != 93)
				sprites[37].drawFrame(screenGraphics, 0, 5, 45, 0);
			if (cheatEnabled)
				fonts[0].drawText(screenGraphics, "CHEAT ENABLED", 100, 16, 20);
			needsRepaint = false;
		}
		if (currentScreen != 94 && currentScreen != 53 && currentScreen != 93)
		{
			int rowY = listY;
			// on a full redraw every visible row but the selected one is drawn plain
			if (redraw)
			{
				// Draws at most as many rows as there are items, so a list shorter than the window
				// leaves no empty rows.
				int last = (listItemCount < listVisibleCount ? listItemCount : listVisibleCount) - 1;
				for (int row = 0; row <= last; row++)
				{
					// Item numbers wrap with the modulo; for 5 items, scroll top 3 and row 3, the
					// item is (3 + 3) % 5 = 1.
					int item = (listScrollTop + row) % listItemCount;
					if (item >= 0 && item != cursor)
					{
						String label;
						if (menuLabels != null)
							label = DataReader.getText(menuLabels[item] & 0xfffffff);
						else
							label = (new StringBuffer()).append(DataReader.getText(0)).append(" ").append(item + 1).toString();
						drawMenuItem(label, false, listX, rowY);
					}
					rowY += listRowHeight;
				}
			}
			int selected = cursor;
			if (selected >= 0)
			{
				String label;
				if (menuLabels != null)
					label = DataReader.getText(menuLabels[selected] & 0xfffffff);
				else
					label = (new StringBuffer()).append(DataReader.getText(0)).append(" ").append(selected + 1).toString();
				// The selected row's y comes from its distance below the scroll top; cursor 4 with
				// scroll top 2 gives listY + 2 * listRowHeight.
				int selectedY = listY + listRowHeight * (cursor - listScrollTop);
				if (redraw)
					drawMenuItem(label, true, listX, selectedY);
				else
				{
					// only the selected row is repainted, clipped to its height
					int clipX = screenGraphics.getClipX();
					int clipY = screenGraphics.getClipY();
					int clipWidth = screenGraphics.getClipWidth();
					int clipHeight = screenGraphics.getClipHeight();
					// The 15-pixel band keeps the partial repaint to the selected row.
					setClip(0, selectedY, 176, 15);
					drawMenuItem(label, true, listX, selectedY);
					setClip(clipX, clipY, clipWidth, clipHeight);
				}
			}
			sprites[30].drawFrame(screenGraphics, 12, 88, 77, 0);
			sprites[30].drawFrame(screenGraphics, 13, 88, 182, 0);
		}
	}

	private static void updateExitScreen()
	{
		if (initialized)
		{
			needsRepaint = true;
			setupSingleItem(-1, 33, 0);
			setScrollState(2, 1, false);
			setMenuItems(confirmMenuItems);
			nextState = -1;
		}
		updateMenuInput(frameDelta, true, 1);
		if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0)
		{
			if (keyStates[19] > 0)
				nextState = 18;
		}
		else
		{
			try
			{
				if (!DataReader.isReady(0))
					DataReader.setState(6, 0, 1);
			}
			catch (Exception e)
			{
			}
			// Action 7 or the back key returns to screen 18; action 6 shuts down DataReader and
			// asks the application instance to destroy itself.
			if ((menuActions[menuSelection] & 0xfffffff) == 7)
				nextState = 18;
			else if ((menuActions[menuSelection] & 0xfffffff) == 6)
			{
				DataReader.shutdown();
				GloftFEGT.instance.destroyApp(true);
			}
		}
		if (nextState != -1)
		{
			setScreen(nextState);
			return;
		}
		if (needsRepaint | dirty)
		{
			drawMenuList();
			drawHeader(false);
			drawConfirmPrompt(32);
		}
	}

	private static void resetGarage()
	{
		garageSlots = new int[8];
	}

	private static void unlockDefaults()
	{
		// Sets the default bits in both masks, using bit numbers taken from `columnIndex`.
		setFlagX(columnIndex[2]);
		setFlagY(columnIndex[1]);
	}

	private static void setFlagX(int bit)
	{
		// Java masks int shift counts to five bits, so a bit number of 32 sets bit 0 again.
		lastTouchX |= 1 << bit;
	}

	private static boolean hasFlagX(int bit)
	{
		return (lastTouchX & 1 << bit) != 0;
	}

	private static void setFlagY(int bit)
	{
		lastTouchY |= 1 << bit;
	}

	private static boolean hasFlagY(int bit)
	{
		return (lastTouchY & 1 << bit) != 0;
	}

	private static void setContinueIds(int levelId, int counterId)
	{
		continueLevel = levelId;
		gcCounter = counterId;
	}

	private static void applySelection(int state)
	{
		// Chooses a display phase from 1 to 5 and loads its caption and artwork. A phase whose id
		// is negative falls through to the next group, so state 1 with `continueLevel` below 0
		// becomes 3 and, if `gcCounter` is also negative, 5. Loading is skipped when `phase3`
		// already holds the group's phase.
		if (state == 1 || state == 2)
			if (continueLevel < 0)
				state = 3;
			else if (phase3 != 1)
				for (int i = 0; i < soundTable.length; i += 5)
				{
					// `soundTable` holds records of five ints: text id at 0, image id at 1,
					// background frame at 2 and match id at 4. The loop does not stop at a match,
					// so the last matching record wins.
					int id = soundTable[i + 4];
					int imageId = soundTable[i + 1];
					if (continueLevel != id)
						continue;
					int textId = soundTable[i];
					String values[] = { DataReader.getText(textId) };
					String textBase = DataReader.getText(237);
					textBase = formatText(textBase, values);
					subtitle = wrapText(textBase, 0, 176);
					menuBackground = sprites[29];
					backgroundIndex = soundTable[i + 2];
					// Resource source "/4" is opened only around the image load and closed right
					// after it.
					DataReader.openSource("/4");
					logoImage = DataReader.loadImage(imageId);
					DataReader.closeSource();
				}

		if (state == 3 || state == 4)
			if (gcCounter < 0)
				state = 5;
			else if (phase3 != 3)
				for (int k = 0; k < entryData.length; k += 10)
				{
					// `entryData` holds records of ten ints: title id at 0, match id at 2 and
					// image id at 3.
					int pairId = entryData[k + 2];
					if (gcCounter != pairId)
						continue;
					int titleId = entryData[k];
					int imageId2 = entryData[k + 3];
					String avalues[] = { DataReader.getText(titleId) };
					String atextBase = DataReader.getText(236);
					atextBase = formatText(atextBase, avalues);
					subtitle = wrapText(atextBase, 0, 176);
					DataReader.openSource("/5");
					menuBackground = loadSprite(imageId2, true, 0, -1);
					DataReader.closeSource();
					backgroundIndex = 0;
				}

		// Every call restarts the phase timer at 1000 and records the final phase, after any
		// fall-through.
		phaseTimer2 = 1000;
		phase3 = state;
	}
}
