/*
 * Runs a lap-based race screen: it turns the player's track position into camera and HUD scroll
 * values, pays checkpoint bonuses, sets actor draw order, formats race times, steps an intro page
 * sequence with fades, draws a sliding speed panel from an off-screen image, animates particle
 * weather and sets per-mode display flags. Almost all state is in static fields that update
 * methods write and draw methods read, so a frame's updates must run before its drawing. Values
 * are mostly 12-bit fixed point, as the >>12 shifts and shiftFixed(..., 12) show. Path data comes
 * from loadSpriteData and must be loaded before the path methods run.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Renderable {
	static int level;
	static boolean menuActive;
	static int[] itemList;

	static int cursorY;
	static int rowHeight;
	static final int[] levelTable;
	static int dirtyFlag;
	private static Image[] iconImages;
	static final int[] recordTable;
	static final int[] recordValues;
	static String authorString;
	static boolean isPaused2;
	static String nameString;
	static String hintText;
	static String[] labels;
	
	static Sprite backSprite;
	static Sprite backgroundSprite;
	
	static int maxLevel;
	static int bufferSize;
	static int itemCount2;
	static int buttonLeft;
	static int buttonRight;
	static int buttonUp;
	static int buttonDown;
	static final int[] carouselTable;
	static int bossIndex;
	static int bounceCount;
	static int blinkFrames;
	static int blinkTimer2;
	static Cursor activeTile;
	static int animPhase2;
	static int animRemaining;
	static int animW;
	static int animH;
	static final int animDuration;
	static int brightness;
	static int fallDelay;
	static int boostTime;
	static final int[] gravityTable;

	static final int[] levelOrder;
	static int bloodAmount;
	static int bankGold;
	static int[] levelTimes;

	static final int panelDuration;
	static final int panelSlideTime;
	static final int cellSize2;
	static final int rightEdge;
	static final int bottomEdge;
	/**
	 * One sort key per actor, filled by sortSprites, so it needs at least sprites.length slots.
	 */
	static int[] itemOffsets;
	/**
	 * Shared text buffer; appendTimeText empties it before writing.
	 */
	public static StringBuffer messageBuffer;
	static int[] levelAttributes;
	static int[] itemIcons;
	static int[] itemData;
	static int[] itemIndices;
	/**
	 * Node numbers of the current path; only the first levelCount entries are valid.
	 */
	static int[] rawLevelData;
	static int segmentStride;
	static int levelCount;
	static int listIndex;
	static int listX;
	static int listY;
	static int listOffsetX;
	static int listOffsetY;

	static Sprite bulletSprite;
	static Sprite itemSprite;

	static boolean finished;
	static int offsetX;
	static int offsetY;
	static int fadeLevel;
	static int fadeTimer;

	static final int[] animFrames;
	static final int[] animDelays;
	/**
	 * Parallel particle arrays indexed alike: position, horizontal drift (packedB), rise speed
	 * (packedC) and colour index (musicData).
	 */
	static int[] particleX;
	static int[] particleY;
	static byte[] musicData;
	static byte[] packedB;
	static byte[] packedC;

	static int currentAnchor;
	static int previousAnchor;
	/**
	 * Block rotation, kept in 0..9, that shifts which particles each row uses.
	 */
	static int rotation;
	static int effectMode;
	static int effectLevel;
	/**
	 * Length in seconds of the current weather interval; elapsedTime holds the clock value when it
	 * began.
	 */
	static long startTime;

	static long elapsedTime;

	static boolean dirty;
	static boolean frozen;
	static boolean canAfford;
	static int[] fieldOrder;
	static boolean isReady;
	static boolean dashing;
	static boolean grounded;

	static boolean showHeadingSuffix;
	static boolean useColonSeparator;
	static boolean promptRepeat;
	static boolean isPlayerTurn;

	static Sprite[] fonts;
	static Sprite[] sprites2;
	static int scrollOffset;
	static int anchorIndex;
	static int mapHeight;
	static int baseOffset;

	static int scrollSpeed;
	static int horizonY;
	static int maxLevel2;

	static int currentLevel;

	static int halfTrackWidth;
	static int cellWidth;
	static int columns;
	static int spriteFrameCount;

	static int[] curveTable;
	static int[] linkData;
	static int flagLevel;
	/**
	 * Per level and flag level, checkpoint records of five ints each; the fifth is set to 1 once
	 * the checkpoint pays.
	 */
	static int[][][] hitboxData;
	/**
	 * Number of checkpoint records matching each hitboxData array.
	 */
	static int[][] bossData;

	static int panelTimer;
	static Image backBuffer;
	static int bufferWidth;
	static int bufferHeight;
	static int[] activeIds;
	static int[] enemySpeed;
	static int[] enemyRange;
	static int[] screenXs;
	static int[] screenWidths;
	static short[] itemTable;

	static int goalIndex;
	static int rightHudOffsetY;
	static int rightHudY;
	static int rightHudScale;
	static int hitX;

	static int leftHudStep;
	static int petFrameStep;

	static int scrollPos;
	static Actor player;
	static Actor[] sprites;

	static int pageCount2;
	static int[][] pairList;
	static boolean isMaxed;
	static int defaultScreen;

	static int shakeDuration;
	static int shakeTimer;
	static int shakeX;
	static int shakeY;
	static int shakeSign;
	static int shakeTotal;

	static boolean isPaused;
	/**
	 * Per-lap values read by readClock and readMax, indexed by lap minus one.
	 */
	static int[] stageOffsets;
	static int gameState;

	/**
	 * Builds the camera world x from baseOffset, plus the segment's curve value times the player's
	 * progress scaled down by 10 bits, minus twice scrollOffset. From that it derives the right
	 * HUD angle offset, the right HUD y and the wrapped horizontal scroll hitX.
	 */
	private static void updateCamera() {
		int camWorldX = baseOffset + (curveTable[player.x] * player.progress >> 10) -
		                (scrollOffset << 1);
		// Java's % keeps the sign, so a negative camWorldX gives an angle in (-360, 0] before
		// scaling.
		rightHudOffsetY = roundFixed(camWorldX) % 360 * rightHudScale;
		int halfSpeed = GameCanvas.roundFixed(scrollSpeed) >> 1;
		// halfSpeed is already half, so goalIndex gains a quarter of the rounded scroll speed. A
		// speed rounding to 40 adds 10.
		rightHudY = goalIndex + (halfSpeed >> 1);
		int targetX = mulFixed(camWorldX << 1, petFrameStep);
		// The wrap loops need leftHudStep to be positive. With step 100, a hitX of 250 goes 150,
		// 50, -50, and -230 goes -130, -30.
		hitX = fixedToInt(targetX);
		// keep the scroll within one step, in (-leftHudStep, 0]
		if (hitX > 0) {
			while (hitX > 0) hitX -= leftHudStep;
		} else if (hitX < -leftHudStep) {
			while (hitX < -leftHudStep) hitX += leftHudStep;
		}
	}

	/**
	 * States 1, 2 and 3 skip checking. Otherwise, while not paused, each record is matched against
	 * the player's lap and segment, and the speed must exceed the record's threshold run through
	 * toKph.
	 */
	private static void checkCheckpoints() {
		if (gameState == 3 || gameState == 1 || gameState == 2) return;
		// The reached flags are written into this shared table, so they stay set for as long as
		// the table is kept.
		int[] cps = hitboxData[currentLevel][flagLevel];
		int n = bossData[currentLevel][flagLevel];
		if (!isPaused && cps != null) {
			for (int i = 0; i < n; i++) {
				int cpA = cps[i * 5 + 0];
				int cpB = cps[i * 5 + 1];
				int cpC = cps[i * 5 + 2];
				int reached = cps[i * 5 + 4];
				if (player.lap == cpA
				    && player.x == cpB
				    && player.speed > toKph(cpC)
				    && reached == 0) {
					// Marking the record first makes each checkpoint pay its 150 and fire
					// setCurrentIndex(14) only once.
					cps[i * 5 + 4] = 1;
					addValue(150);
					setCurrentIndex(14);
				}
			}
		}
	}

	/**
	 * Assigns drawOrder from a lap, segment and progress key. When linkData exists, segments
	 * inside the branch (between lc and rc) are shifted back by extraWidth only for the travel
	 * direction chosen by ccr, and segments at or past rc are always shifted. Actors on either
	 * route therefore compare on one numbering.
	 */
	private static void sortSprites() {
		boolean ccs = linkData != null;
		int extraWidth = ccs
		    ? (getSideLeft(0) - getLinkTarget(0))
		    : 0;
		int effColumns = columns - extraWidth;
		// ccr is true when getLinkTarget(0) is below getLinkAlt(0); it decides whether forward (vx
		// > 0) or backward movement inside the branch gets shifted.
		boolean ccr = ccs
		    && !(getLinkTarget(0) >= getLinkAlt(0));
		int lc = ccs ? getLinkLeft(0) : 0;
		int rc = ccs ? getSideFront(0) : 0;
		for (int i = 0; i < sprites.length; i++) {
			int lap = sprites[i].lap;
			int x = sprites[i].x;
			int y = sprites[i].progress;
			int vx = sprites[i].getDirection();
			if (ccs) {
				if (x > lc && x < rc) {
					if ((ccr && vx > 0) || (!ccr && vx < 0)) {
						x -= extraWidth;
					}
				} else if (x >= rc) {
					x -= extraWidth;
				}
			}
			// sort key: lap, then segment, then progress within the segment
			itemOffsets[i] = ((lap * effColumns + x) << 10) + y;
		}
		int[] order = GameCanvas.sortIndices(itemOffsets);
		int cnt = 0;
		// Walking sortIndices' result from its last entry gives that actor drawOrder 0, the one
		// before it 1, and so on.
		for (int i = order.length - 1; i >= 0; i--) {
			sprites[order[i]].drawOrder = cnt++;
		}
	}

	/**
	 * Fixed-point value of fw / 1000.
	 */
	static int toSeconds(int fw) {
		return (intToFixed(fw)) / 1000;
	}

	/**
	 * Fixed-point value of fw * 10 / 36, so 36 gives fixed 10.
	 */
	static int toKph(int fw) {
		return (intToFixed(fw)) * 10 / 36;
	}

	/**
	 * Reverses toKph's scaling, e.g. fixed 10 gives 36.
	 */
	static int fromKph(int kph) {
		return fixedToInt(kph * 36 / 10);
	}

	/**
	 * t is clamped to [0, fixedOne] first, so the result never leaves the span from a to b; half
	 * of fixedOne gives the midpoint.
	 */
	static int lerp(int a, int b, int t) {
		return a + mulFixed(scaleValue(t, 0, fixedOne), b - a);
	}

	private static int scaleValue(int x, int invW, int vw) {
		return min(max(x, invW), vw);
	}

	/**
	 * Displays a fixed speed as an integer, times 3.6 when isMaxed and times 2.237 otherwise; zero
	 * returns at once.
	 */
	private static int scaleScore(int x) {
		if (x == 0) return 0;
		int v = isMaxed ? fixedToInt((x * 36) / 10) : fixedToInt((x * 2237) / 1000);
		return v;
	}

	private static int toFixed(int v, int bits) {
		return shiftFixed(v, bits, 12);
	}

	/**
	 * Moves a fixed value between fractional bit counts, e.g. from 8 to 12 bits is v << 4; toFixed
	 * always targets 12.
	 */
	private static int shiftFixed(int v, int from, int to) {
		if (to > from) return v << (to - from);
		if (to < from) return v >> (from - to);
		return v;
	}

	/**
	 * A new shake replaces the running one only when none is active or its strength sgn is at
	 * least shakeTotal, so a weaker request never cuts a stronger one short.
	 */
	static void startShake(int maxTicks, int vaX, int vaY, int sgn) {
		if ((shakeTimer <= 0) || (shakeTotal <= sgn)) {
			shakeDuration = maxTicks;
			shakeX = vaX;
			shakeY = vaY;
			shakeTotal = sgn;
			shakeSign = 1;
			shakeTimer = maxTicks;
		}
	}

	private static void clearShake() {
		shakeTimer = 0;
		setOrigin(0, 0);
	}

	/**
	 * Amplitude falls linearly with the time left: mul = fixed(shakeTimer * shakeTotal) /
	 * shakeDuration. Duration 10, strength 2 and timer 5 give mul = fixed 1. The sign flips each
	 * call so the origin swings side to side, and it returns to (0, 0) when time runs out.
	 */
	private static void updateShake(int v) {
		if (shakeTimer > 0) {
			int mul = intToFixed(((shakeTimer * shakeTotal)))
			    / shakeDuration;
			setOrigin(fixedToInt((shakeX * mul)) * shakeSign,
			    fixedToInt((shakeY * mul)) * shakeSign);
			shakeSign = -shakeSign;
			shakeTimer -= v;
			if (shakeTimer <= 0) setOrigin(0, 0);
		}
	}

	/**
	 * Writes [sign][MM:]SS[.cc] from a 12-bit fixed time. The minutes appear when non-zero or when
	 * fg is set. For 75.5 seconds with showMs, it writes "01:15.50". With delta, only positive
	 * times get '+', so zero shows '-'.
	 */
	private static void appendTimeText(int time, boolean fg, boolean showMs,
	                            boolean delta) {
		int cents = abs(time) & (fixedOne - 1);
		int secs = abs(time) >> 12;
		messageBuffer.delete(0, messageBuffer.length());
		int min = secs / 60;
		if (delta) {
			if (time > 0) messageBuffer.append('+');
			else messageBuffer.append('-');
		}
		if (min != 0 || fg) {
			if (min < 10) messageBuffer.append('0');
			messageBuffer.append(min);
			messageBuffer.append(':');
		}
		int sec = secs % 60;
		if (sec < 10) messageBuffer.append('0');
		messageBuffer.append(sec);
		if (showMs) {
			if (useColonSeparator) messageBuffer.append(':');
			else messageBuffer.append('.');
			// Turns the fraction bits into hundredths, e.g. half of fixedOne gives 50.
			int ctos = cents * 100 / fixedOne;
			if (ctos < 10) messageBuffer.append('0');
			messageBuffer.append(ctos);
		}
	}

	/**
	 * Returns the current lap's stageOffsets value: 0 before lap 1, and clamped to the last entry
	 * past maxLevel2.
	 */
	private static int readClock() {
		if (player.lap < 1) return 0;
		else if (player.lap > maxLevel2)
			return stageOffsets[maxLevel2 - 1];
		else return stageOffsets[player.lap - 1];
	}

	/**
	 * Same lookup for the lap before the current one; it returns 0 before lap 2.
	 */
	private static int readMax() {
		if (player.lap < 2) return 0;
		else if (player.lap > maxLevel2)
			return stageOffsets[maxLevel2 - 1];
		else return stageOffsets[player.lap - 2];
	}

	/**
	 * Must run before addPathNode: it sizes the path for maxNodes, stores the drawing origin and
	 * item offsets, and empties the path.
	 */
	private static void initPath(int maxNodes, int originIdx, int originX,
	                      int originY, int itemX, int itemY) {
		rawLevelData = new int[maxNodes];
		listIndex = originIdx;
		listX = originX;
		listY = originY;
		listOffsetX = itemX;
		listOffsetY = itemY;
		levelCount = 0;
	}

	/**
	 * Reads entry v of resource "/5" in a fixed order: two sprite ids, then four count-prefixed
	 * int blocks. These are attributes in groups of four, icon frames, item triples and an index
	 * list. A count of zero leaves the previous array in place.
	 */
	private static void loadSpriteData(int v) {
		GameCanvas.openResource("/5");
		seekEntry(v);
		int bulletId = readInt();
		int itemId = readInt();
		bulletSprite = sprites2[bulletId];
		itemSprite = sprites2[itemId];
		int n = readInt();
		// segmentStride is the number of attribute groups, which cellIndex uses as the matrix
		// width.
		if (n > 0) {
			segmentStride = n / 4;
			levelAttributes = new int[n];
			for (int i = 0; i < n; i += 4) {
				levelAttributes[i + 0] = readInt();
				levelAttributes[i + 1] = readInt();
				levelAttributes[i + 2] = readInt();
				levelAttributes[i + 3] = readInt();
			}
		}
		if ((n = readInt()) > 0) {
			itemIcons = new int[n];
			for (int i = 0; i < n; i++) itemIcons[i + 0] = readInt();
		}
		if ((n = readInt()) > 0) {
			itemData = new int[n];
			for (int i = 0; i < n; i += 3) {
				itemData[i + 0] = readInt();
				itemData[i + 1] = readInt();
				itemData[i + 2] = readInt();
			}
		}
		if ((n = readInt()) > 0) {
			itemIndices = new int[n];
			for (int i = 0; i < n; i++) itemIndices[i] = readInt();
		}
		closeResource();
	}

	/**
	 * Drops the level data; the path methods need loadSpriteData again afterwards.
	 */
	private static void clearLevelData() {
		bulletSprite = null;
		itemSprite = null;
		levelAttributes = null;
		itemIcons = null;
		itemData = null;
		itemIndices = null;
		rawLevelData = null;
	}

	private static int getLevelAttr(int level) {
		return levelAttributes[level * 4 + 1];
	}

	private static int getLevelY(int level) {
		return levelAttributes[level * 4 + 2];
	}

	/**
	 * itemData is a stride-by-stride matrix of triples; stride 5, from 2, to 3 gives 3 * 13 = 39.
	 */
	private static int cellIndex(int from, int to, int stride) {
		return 3 * (stride * from + to);
	}

	/**
	 * path entries are attribute offsets (node * 4), read directly, while rawLevelData holds node
	 * numbers and is multiplied by 4. Each link between consecutive nodes draws its icons through
	 * itemData slot 1 (first index) and slot 2 (count). Frame 13 marks visited nodes, 10 the start
	 * node and 11 the highlighted one.
	 */
	private static void drawPath(int[] path, int hl) {
		int x = listX;
		int y = listY;
		bulletSprite.drawFrame(graphics, 0, x, y, 0);
		int hid = path[hl];
		sprites2[128].drawFrame(graphics, levelAttributes[hid + 3],
		    x, y, 0);
		x += listOffsetX;
		y += listOffsetY;
		for (int i = 0; i < path.length; i++) {
			int id = path[i];
			itemSprite.drawFrame(graphics, levelAttributes[id + 0], x, y, 0);
		}
		for (int i = 1; i < levelCount; i++) {
			int id = rawLevelData[i - 1];
			int id2 = rawLevelData[i];
			int idx = cellIndex(id, id2, segmentStride);
			int off = itemData[idx + 1];
			int cnt = itemData[idx + 2];
			// Covers itemIndices entries off to off + cnt - 1.
			for (int j = off; j < off + cnt; j++) {
				itemSprite.drawFrame(graphics, itemIcons[itemIndices[j]], x, y, 0);
			}
			int idx2 = id2 * 4;
			int ox = itemSprite.getOffsetX(levelAttributes[idx2 + 0], 0);
			int oy = itemSprite.getOffsetY(levelAttributes[idx2 + 0], 0);
			itemSprite.drawFrame(graphics, 13, x + ox, y + oy, 0);
		}
		if (listIndex != -1) {
			int idx2 = listIndex * 4;
			int ox = itemSprite.getOffsetX(levelAttributes[idx2 + 0], 0);
			int oy = itemSprite.getOffsetY(levelAttributes[idx2 + 0], 0);
			itemSprite.drawFrame(graphics, 10, x + ox, y + oy, 0);
		}
		int idx2 = path[hl];
		int ox = itemSprite.getOffsetX(levelAttributes[idx2 + 0], 0);
		int oy = itemSprite.getOffsetY(levelAttributes[idx2 + 0], 0);
		itemSprite.drawFrame(graphics, 11, x + ox, y + oy, 0);
	}

	// Adds a node to the path, or removes it again when it is the last one.
	private static boolean addPathNode(int v) {
		// v arrives as an attribute offset and becomes a node number. A node already present
		// returns false and is removed only if it is last. For path [2, 5], v = 20 drops 5, and
		// emptying the path clears listIndex.
		v /= 4;
		for (int i = 0; i < levelCount; i++) {
			if (v == rawLevelData[i]) {
				if (i == levelCount - 1) {
					levelCount = i;
					if (levelCount == 0) listIndex = -1;
				}
				return false;
			}
		}
		// A full path returns true without adding the node.
		if (levelCount >= rawLevelData.length) {
			return true;
		}
		if (levelCount == 0) listIndex = v;
		rawLevelData[levelCount] = v;
		levelCount++;
		return true;
	}

	/**
	 * Hides the panel and caches the buffer size that renderPanel centres against.
	 */
	private static void initPanelSize() {
		panelTimer = 0;
		bufferWidth = backBuffer.getWidth();
		bufferHeight = backBuffer.getHeight();
	}

	/**
	 * Redirects the shared graphics to backBuffer, with finished set and the origin translated.
	 * drawBody(true) then renders a slice centred horizontally and aligned to rightEdge at the
	 * bottom. The speed and its unit text (38 or 39) follow, anchored BOTTOM|LEFT. Restoring the
	 * screen graphics afterwards keeps later drawing off the buffer.
	 */
	private static void renderPanel() {
		Graphics screen = graphics;
		GameCanvas.setGraphics(backBuffer.getGraphics());
		offsetX = -(cellSize2 / 2 - bufferWidth / 2);
		offsetY = -(rightEdge - bufferHeight);
		finished = true;
		GameCanvas.translate(offsetX, offsetY);
		drawBody(true);
		GameCanvas.translate(-offsetX, -offsetY);
		finished = false;

		fonts[1].drawString(backBuffer.getGraphics(),
		    "" + scaleScore(player.speed) + " " + getText(isMaxed ? 38 : 39),
		    0, backBuffer.getHeight() + 2, 36);

		GameCanvas.setGraphics(screen);
	}

	/**
	 * Can overshoot below zero; drawPanel treats any value at or under zero as hidden.
	 */
	private static void decayTimer(int v) {
		if (panelTimer > 0) {
			panelTimer -= v;
		}
	}

	/**
	 * panelTimer counts down from panelDuration. While the timer is above panelDuration -
	 * panelSlideTime, py rises from -66 to 20. In the last panelSlideTime, px moves from 0 to
	 * bottomEdge; with slide 300 and timer 150, px is half of bottomEdge. The 92-wide white frame
	 * surrounds the buffer at (6, 24), with sprite 118 centred in the top bar.
	 */
	private static void drawPanel() {
		if (panelTimer > 0) {
			int px = 0;
			int py = 20;
			// slides in from the side, then out to the top
			if (panelTimer < panelSlideTime) {
				px = 0 + (panelSlideTime - panelTimer) *
				    (bottomEdge - 0) / panelSlideTime;
			} else if (panelTimer > panelDuration - panelSlideTime) {
				py = 20 - (panelTimer -
				    (panelDuration - panelSlideTime)) * 86 / panelSlideTime;
			}
			GameCanvas.setColor(0xFFFFFF);
			GameCanvas.fillRect(px, py, 92, 24);
			GameCanvas.fillRect(px, py + 24, 6, 60);
			GameCanvas.fillRect(px + 80 + 6, py + 24, 6, 60);
			GameCanvas.fillRect(px, py + 24 + 60, 92, 6);
			GameCanvas.drawImage(backBuffer, px + 6, py + 24, 20);
			Sprite lg = sprites2[118];
			lg.drawFrame(graphics, 0, px + (44 - (lg.getFrameWidth(0) >> 1)) + 6,
			    py + (14 - (lg.getFrameHeight(0) >> 1)), 0);
		}
	}

	/**
	 * States 2 to 4 start a 1000 fade at full level 128, state 5 a 700 wait with no offset, and
	 * other states only set the value.
	 */
	private static void setPageState(int v) {
		switch (v) {
		case 2:
		case 3:
		case 4:
			fadeTimer = 1000;
			fadeLevel = 128;
			break;
		case 5:
			fadeTimer = 700;
			fadeLevel = 0;
			break;
		default:break;
		}
		pageCount2 = v;
	}

	/**
	 * Steps the intro pages. State 0 sets up the screen and requests panel state 1, and state 1
	 * waits for panel state 2. States 2 to 5 count down and advance, and state 6 leaves for
	 * defaultScreen. Entering any state from 2 to 5 starts transition 12, or 11 for state 5.
	 */
	private static void runPageLogic() throws Exception {
		int os = pageCount2;
		switch (pageCount2) {
		case 0:
			initScreen(0, 12);
			scrollPos = Config.defaultScroll;
			setPageState(1);
			if (!isPanelState(2)) setPanelState(1);
			break;
		case 1:
			if (isPanelState(2)) setPageState(2);
			break;
		case 2:
		case 3:
		case 4:
			int timer = fadeTimer - 200;
			if (timer > 0) {
				// Quadratic ease over the first 800: fadeTimer 600 gives (400^2) * 128 / 640000 =
				// 32. The last 200 holds at 0.
				fadeLevel = timer * timer * 128 /
				    (800 * 800);
			} else fadeLevel = 0;
			fadeTimer -= GameCanvas.frameTime;
			if (fadeTimer <= 0) {
				fadeTimer = 0;
				// While checkMenu(0) is true the state holds with the timer at 0, so the check
				// repeats every frame.
				if (!checkMenu(0)) setPageState(pageCount2 + 1);
			}
			break;
		case 5:
			fadeTimer -= GameCanvas.frameTime;
			if (fadeTimer <= 0) {
				fadeTimer = 0;
				if (!checkMenu(0)) setPageState(pageCount2 + 1);
			}
			break;
		case 6:
			setCurrentIndex(41);
			endScreen();
			startTransition(0, defaultScreen, true);
			break;
		default:break;
		}
		if (pageCount2 != os && pageCount2 >= 2 && pageCount2 <= 5) {
			if (pageCount2 < 5) startTransition(0, 12, false);
			else startTransition(0, 11, false);
		}
	}

	/**
	 * The page sprite sits at 88 - fadeLevel, so it slides right by up to 128 pixels as the fade
	 * falls to 0.
	 */
	private static void renderPage() throws Exception {
		drawBody(false);
		if (pageCount2 >= 2 && pageCount2 <= 5) {
			sprites2[107].drawFrame(graphics, 14 + (pageCount2 - 2),
			    88 - fadeLevel, 100, 0);
		}
		updatePanel(GameCanvas.frameTime);
		drawPanelParts();
	}

	/**
	 * Mode 1 gives slow upward drift and animFrames colours; mode 2 gives a fast, left-leaning
	 * fall and animDelays colours. The loops redraw until the drift is non-zero.
	 */
	private static void spawnRandomSprite(int idx) {
		if (effectMode == 1) {
			particleX[idx] = random(-1000, 1000);
			particleY[idx] = random(-300, 4000);
			packedB[idx] = 0;
			while (packedB[idx] == 0) {
				packedB[idx] = (byte) random(-2, 2);
			}
			packedC[idx] = (byte) random(1, 4);
			musicData[idx] = (byte) random(0, animFrames.length - 1);
		} else if (effectMode == 2) {
			particleX[idx] = random(-800, 800);
			particleY[idx] = random(700, 1400);
			packedB[idx] = 0;
			while (packedB[idx] == 0) {
				packedB[idx] = (byte) random(-3, -1);
			}
			packedC[idx] = (byte) random(20, 25);
			musicData[idx] = (byte) random(0, animDelays.length - 1);
		}
	}

	/**
	 * Respawns the first effectLevel * 25 / 4 particles of the block at (n + rotation) * 10 % 225;
	 * effectLevel 4 covers all 25, and n 9 with rotation 3 starts at 120.
	 */
	private static void spawnBatch(int n) {
		int start = (n + rotation) * 10 % 225;
		for (int i = 0; i < 25; i++) {
			if (i < effectLevel * 25 / 4) {
				spawnRandomSprite(start + i);
			}
		}
	}

	/**
	 * When the interval elapses, effectLevel is set, a new 10 to 20 second interval is drawn and
	 * the clock reference resets. An anchor change advances rotation and respawns block 9. Each of
	 * the 10 rows then moves its 25 particles, which start 10 apart, so neighbouring rows share
	 * 15.
	 */
	private static void updateRandomSprites() {
		if (effectMode == 0) {
			return;
		}
		long time = currentTime();
		if ((time - elapsedTime) >= startTime * 1000) {
			effectLevel = 4;
			if (effectLevel != 0) effectLevel++;
			startTime = random(10, 20);
			elapsedTime = time;
		}
		if (effectLevel == 0) return;
		currentAnchor = anchorIndex;
		if (currentAnchor != previousAnchor) {
			rotation++;
			rotation %= 10;
			previousAnchor = currentAnchor;
			spawnBatch(9);
		}
		for (int i = 0; i < 10; i++) {
			int datum = enemyRange[i];
			int x = screenXs[i];
			int w = screenWidths[i];
			int start = (i + rotation) * 10 % 225;
			for (int j = 0; j < 25; j++) {
				int idx = start + j;
				int px = x + (w >> 1) + (((x + halfTrackWidth +
				    cellWidth + particleX[idx] *
				    datum) >> 12));
				// Particles that are off screen or below zero respawn only while inside the active
				// count.
				if (particleY[idx] < 0 || px < 0 || px > getScreenWidth()) {
					if (j >= effectLevel * 25 / 4) {
						continue;
					}
					spawnRandomSprite(idx);
				}
				// In mode 2, sideways drift stops above speed 50.
				if (effectMode != 2 || player.speed <= 50)
					particleX[idx] += packedB[idx] * 5;
				particleY[idx] -= packedC[idx] * 5;
			}
		}
	}

	/**
	 * Projects each row's particles to screen space, scaled by enemyRange and shifted vertically
	 * by enemySpeed from horizonY. Squares shrink from 5 to 1 over the first five rows. An
	 * itemTable entry with top nibble 3 and bit 0x400 in a row ends the whole draw for that frame.
	 */
	private static void drawRandomSprites() {
		if (effectMode == 0) return;
		if (effectLevel == 0) return;
		fillRectRelative(0, 0, getScreenWidth(), getScreenHeight());
		int size = 6;
		for (int i = 0; i < 10; i++) {
			if (i < 5) {
				if (--size <= 0) size = 1;
			}
			fillRectRelative(0, 0, getScreenWidth(), getScreenHeight());
			int d = activeIds[i];
			boolean shouldRender = false;
			for (int j = 0; j < spriteFrameCount; j++) {
				int vs = itemTable[d * spriteFrameCount + j];
				if ((vs & 0xf000) == 0x3000
				    && (shouldRender = ((vs & 0x0400) != 0)))
					break;
			}
			if (shouldRender) return;
			int datum = enemySpeed[i];
			int datum2 = enemyRange[i];
			int x = screenXs[i];
			int w = screenWidths[i];
			int start = (i + rotation) * 10 % 225;
			for (int j = 0; j < 25; j++) {
				int idx = start + j;
				int px = x + (w >> 1) + (((x + halfTrackWidth +
				    cellWidth + particleX[idx] *
				    datum2) >> 12));
				if (particleY[idx] < 0 || px < 0 || px > getScreenWidth()) continue;
				int py = horizonY - ((((datum + particleY[idx] + mapHeight) *
				                       datum2) >> 12));
				// Skips points exactly on the row centre or horizon and any outside the screen.
				if ((px != x + (w >> 1)) && py != horizonY && px >= 0 &&
				    py >= 0 && px <= getScreenWidth() && py <= getScreenHeight()) {
					if (effectMode == 1) {
						GameCanvas.setColor(
						    animFrames[musicData[idx]]);
						GameCanvas.fillRect(px, py, size, size);
					} else if (effectMode == 2) {
						GameCanvas.setColor(
						    animDelays[musicData[idx]]);
						GameCanvas.drawLine(px, py, px
						    + -size, py + size + 2);
					}
				}
			}
		}
	}

	/**
	 * Sets every flag to its default, then overrides them per dirtyFlag. Only mode 11 sets
	 * useColonSeparator, and mode 0 swaps the first two fieldOrder entries. With reset, isMaxed
	 * selects the 3.6 speed scale, except in mode 0, which selects 2.237.
	 */
	private static void applyDisplayMode(boolean reset) {
		canAfford = false;
		dirty = true;
		frozen = false;
		fieldOrder = new int[3];
		fieldOrder[0] = 0;
		fieldOrder[1] = 1;
		fieldOrder[2] = 2;
		isReady = true;
		dashing = false;
		grounded = false;
		showHeadingSuffix = false;
		useColonSeparator = false;
		if (reset) isMaxed = true;
		switch (dirtyFlag) {
		default:break;
		case 0:
			canAfford = true;
			dirty = false;
			fieldOrder[0] = 1;
			fieldOrder[1] = 0;
			fieldOrder[2] = 2;
			isReady = false;
			useColonSeparator = false;
			if (reset) isMaxed = false;
			break;
		case 1:
			canAfford = true;
			break;
		case 2:
			canAfford = false;
			dashing = true;
			grounded = true;
			showHeadingSuffix = true;
			useColonSeparator = false;
			break;
		case 3:
			break;
		case 13:
			canAfford = true;
			dashing = true;
			grounded = true;
			showHeadingSuffix = true;
			useColonSeparator = false;
			break;
		case 4:
			canAfford = true;
			isReady = false;
			dashing = true;
			grounded = true;
			showHeadingSuffix = true;
			useColonSeparator = false;
			break;
		case 5:
			canAfford = true;
			break;
		case 10:
			dashing = true;
			grounded = true;
			showHeadingSuffix = true;
			useColonSeparator = false;
			break;
		case 11:
			canAfford = false;
			frozen = true;
			useColonSeparator = true;
			break;
		case 12:
			frozen = true;
			break;
		}
	}

	/**
	 * Splits a count of seconds, e.g. 135 gives appendTime(2, 15).
	 */
	private static void showMinutesSeconds(int v) {
		appendTime(v / 60, v % 60);
	}

}
