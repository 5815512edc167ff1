/*
 * Declares one MIDP screen class: a final lcdui Canvas that is also a Runnable, whose state is
 * almost entirely static. One set of counters, flags, arrays, images and Graphics contexts is
 * therefore shared by every instance and by every thread that touches the class. Only backBuffer2
 * and offscreenGraphics belong to each object. Fields without initializers start at Java defaults
 * (0, 0L, false or null), so any array, image, sprite or string must be assigned before it is
 * dereferenced. The eight blank static final fields are the only ones fixed once class
 * initialization ends, and every other field can be rewritten at any time.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Marked final, so no subclass can override its behaviour. As a concrete subclass of the abstract
 * Canvas it has to supply paint(Graphics), and implementing Runnable obliges it to supply run().
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] bufferA;
    private static int[] bufferB;
    private static int[][] resourceIds;
    private static int animTimer2;
    private static int countdown;
    private static int[][] levelGrid;
    private static int buildingCount;
    private static int[] cursorOffsets;
    private static int cursor;
    private static int[] lapTimes;
    private static int choiceCode;
    private static int[] itemIds;
    private static int[] defaultValues;
    /**
     * Package-visible and static, so any class in the same package can read or replace this
     * Graphics reference directly, and a replacement is seen by every user of the class at once.
     */
    static Graphics screenGraphics;
    /**
     * This Image and the Graphics below it are stored as separate fields; nothing in their
     * declarations ties them together, so reassigning one leaves the other pointing at whatever it
     * held before.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    /**
     * Held as long rather than int, so values beyond the int limit of about 2.1 billion fit here
     * without wrapping to negative.
     */
    private static long lastFrameTime;
    private static long lastTickTime;
    /**
     * Each element is a byte and can hold only -128 to 127. The array is package-visible, so other
     * classes in the package can change its elements or swap in another array.
     */
    static byte[] keyStates;
    private static byte[] keys;
    private static byte[] saveData;
    /**
     * Package-visible and static; like every static boolean here, it reads false until something
     * assigns it.
     */
    static boolean paused;
    private static long now;
    private static boolean running;
    private static int animTick;
    private static int frameDelta;
    private static long deadline;
    private static long startTime;
    /**
     * One of only two instance fields: each GameCanvas object gets its own copy, while all the
     * static state around it is shared. The explicit null matches the default and is applied
     * during each construction, after the superclass constructor and before the rest of this
     * class's constructor body.
     */
    private Image backBuffer2 = null;
    /**
     * Per-instance and starting null, this field is distinct from the static backGraphics,
     * bufferGraphics and frontGraphics. Drawing through it reaches a different target unless they
     * all refer to the same Graphics object.
     */
    private Graphics offscreenGraphics;
    private static int[] carX;
    private static int[] carY;
    private static int gameState;
    private static int displayHeight;
    private static int lastKeyCode;
    private static int nextGameState;
    private static byte flags2;
    static boolean forceRedraw;
    private static boolean hudRedrawRequested;
    private static boolean dirty;
    private static boolean fastForward;
    /**
     * Starts false because it has no initializer, and being static it keeps its value for as long
     * as the class stays loaded, across instances.
     */
    private static boolean initialized;
    private static boolean hasSave2;
    private static int frameDelta2;
    private static Graphics frontGraphics;
    private static int lastLevel;
    private static long startTime2;
    private static Image titleImage;
    private static Sprite currentPanel;
    private static byte[] footerBytes;
    private static boolean confirmPressed;
    private static int[] menuSelection2;
    private static boolean canExit;
    private static boolean busy;
    private static boolean[] flags;
    private static byte[] tileData;
    static int gameState2;
    private static int colorIndex;
    private static int[] levelScores2;
    static boolean firstRun2;
    static int[] playerStats;
    private static String title;
    private static String currentPath;
    private static int keyRepeat;
    private static int lastCommand;
    private static int pageIndex;
    private static int queuedCommand;
    private static boolean hasItems;
    /**
     * A three-level jagged array: each inner array is its own object with its own length, or null.
     * A length read from one row therefore says nothing about any other row.
     */
    private static byte[][][] levelData;
    private static int[][][] mapLayers;
    private static int[] entryValues;
    private static boolean metricUnits;
    private static boolean soundSetting;
    private static int pendingCount;
    static int scrollOffset;
    private static int fullScale;
    private static long bannerTimer;
    private static int levelA;
    private static int columnCount;
    private static int camPos;
    private static int bonusTimer;
    private static int cameraX;
    private static int cameraY;
    private static boolean dirty2;
    /**
     * Package-visible array of an application type. A new array created for it holds only null
     * elements until each slot is filled.
     */
    static Sprite[] sprites;
    private static int[] pixelBuffer2;
    private static byte[][] levelData2;
    /**
     * Image arrays of arrays, like this one and buttonImages, hold references: one Image object
     * can appear in several slots, and replacing a slot does not affect any other.
     */
    private static Image[][] imageSets;
    private static Image backgroundImage;
    private static Graphics bufferGraphics;
    private static int[] levelScores;
    private static int comboCount;
    private static int cursorY;
    static int coinsCollected;
    private static Sprite[] fonts;
    static Sprite activeSprite;
    private static int menuIndex;
    private static boolean dirtyFlag;
    private static short[] shortTable;
    private static short[][] curveTable;
    private static String trackName;
    private static int phase;
    private static int index;
    static int baseSpeed;
    private static int camOffsetX;
    static int angleBase;
    private static int angleStep;
    private static int baseAngle;
    private static int noteIndex;
    private static int angleDelta;
    private static int amplitude;
    private static int counterL;
    private static int altitudeOffset;
    static int centerX;
    static int centerY;
    static int boostTimer;
    static int angle;
    private static int[] headerInts;
    private static int[] rowBuffer;
    private static Image[] images;
    private static Image background;
    private static Sprite currentSprite;
    private static int carShift;
    private static int originX;
    private static int bufferP;
    private static int countQ;
    private static int originY;
    private static int bufferS;
    private static int scaleX;
    private static int scaleY;
    private static int camOffsetY;
    private static int bgColor;
    private static int borderColor;
    private static int textColor;
    private static int roadColor;
    private static int fogColor;
    private static int fogStart;
    private static Image[][] buttonImages;
    private static int hudColor;
    private static int hudShadowColor;
    static int cellWidth;
    static int cellHeight;
    private static int titleColor;
    private static int markerColorB;
    private static int accentColor;
    private static int fadeColor;
    static byte byteValue;
    private static short[] imageOffsets;
    static int cursorMode;
    static int carLevel;
    static int bitCount;
    static int bonusPoints2;
    static int lastCommand2;
    static int[] mapIndex;
    static int[] mapData;
    static byte[] levelBytes;
    private static int transparentIndex;
    static int defaultDifficulty;
    static boolean soundDefault;
    static int frameCounter;
    private static int lapIndex;
    private static int checkpointIndex;
    private static boolean flashOn;
    private static int flashDuration;
    private static int pathCount;
    private static byte[] compressedA;
    /**
     * Elements are shorts, so each stored value is limited to -32768 to 32767, and as with
     * levelData every sub-array can differ in length.
     */
    private static short[][][] maps;
    static short[][] pathPoints;
    private static int edgeCount;
    private static int[] difficultyTable;
    private static int[][] edgeColors;
    private static byte[] compressedB;
    static short[][] pointsA;
    static short[][] altTiles;
    static int[] spriteOffsets;
    static int[] yOffsets;
    private static int cellCountY;
    static int[] frameCounts;
    private static int[] scoreRowsAltB;
    private static int[] keyTable;
    private static int cellCountX;
    static int[] cueIndices;
    private static int[] cueStarts;
    private static int[] cueLengths;
    private static int symbolCount;
    static byte[] itemIndex;
    static short[] enemyData;
    static short[] itemData;
    static byte[] animBytes;
    private static int[] indexBase;
    static int[] listY;
    static int[] costTable;
    static int[] listH;
    static int[] levelFlags;
    static int[] heights;
    static int[] colOffsets;
    private static int[] actorHp;
    private static int[] actorAtk;
    private static int[] actorDef;
    private static int[] actorSpeed;
    private static short[] actorAnim;
    private static Car[][] actorSprites;
    private static short[] actorFrames;
    private static Car[][] cardsB;
    private static int groundBottom;
    private static int[] bulletX;
    private static int[] bulletY;
    private static int[] bulletDir;
    private static int rate;
    private static int delay;
    private static int glowB;
    private static int glowC;
    private static int paletteCount;
    private static int[] bulletLife;
    private static short[] bulletAnim;
    private static short[] bulletFrame;
    private static int bannerColorA;
    private static int bannerColorB;
    private static int highlightColor;
    private static int stripeColorB;
    private static int alertColor;
    private static int arrowWidthScale;
    private static int arrowOffsetScale;
    private static int arrowBaseOffset;
    private static int glowColor;
    private static int glowAltColor;
    private static int[] hitX;
    private static int[] hitY;
    private static int[] hitTimer;
    private static int mainLayerIndex;
    static Car playerSprite;
    static Car aiCar;
    static boolean boost;
    static int cameraLimit;
    static Car ghostCar;
    static Car[] anchors;
    static int difficulty2;
    private static int distanceAcc;
    /**
     * Package-visible static long, so other classes in the package can change it. Its 64-bit range
     * avoids the overflow an int would hit past about 2.1 billion.
     */
    static long timeFactor;
    private static int stateTicks;
    private static int keyState;
    private static int speedRamp;
    private static int bannerTimer2;
    static boolean frozen;
    static int finishTimer;
    private static int bonusAccum;
    static int lapLimit;
    private static int[][] cloudPositions;
    private static int cloudSpacing;
    private static int animTick2;
    private static boolean animDone;
    static int bounce;
    static boolean gameOver;
    private static boolean soundMuted;
    private static int previousState;
    private static int bestLap;
    private static int savedTotal;
    private static boolean levelDone;
    private static int[] carUpgrades;
    private static int[] codeTable;
    private static boolean[] flagArray;
    private static String lapTimeText;
    private static int randomSeed;
    private static int queuedType;
    private static int queueDelay;
    private static int queuedX;
    private static int queuedY;
    private static int queuedActive;
    private static int queuedPrio;
    private static int menuPage;
    private static int menuRow;
    private static int popupId;
    private static int popupTimer;
    private static int popupFrame;
    private static int lastLevel2;
    private static int elapsedMillis;
    private static int lastRecord;
    private static boolean showHud;
    /**
     * The only public field, so code in any package can read and write it. Being a plain static
     * int, every write is visible through the class as a whole rather than per instance.
     */
    public static int dirtyFlags;
    private static int drawFlags;
    private static int lastHealth;
    private static int energy;
    private static int energyBarWidth;
    private static int energyBarWidth2;
    private static int boostAmount;
    private static boolean hintShown;
    private static int bestStage;
    private static long hintTime;
    private static int lastNote;
    private static int comboCount2;
    private static int multiplier;
    private static int lastScoreNote;
    private static int scoreCount;
    private static int threshold;
    private static int messageLevel;
    private static int messageTimer;
    private static int messageBonus;
    private static int messageTick;
    private static int messageKind;
    static boolean announce;
    private static int coinsCap;
    private static int lifeCap;
    private static int ammoCap;
    private static int rateHighB;
    private static int maxChannel;
    private static int chargeDisplay;
    private static int charge;
    private static int chargeCap;
    private static int iconH;
    private static int lastSlotValue;
    private static int barW1;
    private static int barW2;
    private static Hud hud;
    private static String message;
    private static int messageArg;
    private static int messageElapsed;
    private static int baseScore;
    private static int menuState;
    private static int menuMode;
    private static int costA;
    private static int rewardTotal;
    private static int costB;
    private static int costC;
    private static int lastHealth2;
    private static String label;
    private static boolean hasBonus;
    private static boolean hasTimer;
    private static int countdownTicks;
    private static int coinCount;
    private static int prevCoins;
    private static int lastCoins;
    private static int bonusValue;
    private static int[] rankIds;
    private static int[] bonusIds;
    private static Hud digitBox;
    private static String levelLabel;
    private static int ammoIcon;
    private static int maxAmmo;
    private static int ammoScale;
    private static int ammo;
    private static int lastAmmo;
    private static int idleTicks;
    private static int idleLimit;
    private static int timerW;
    private static int timerH;
    private static int lastTimer;
    private static int lastGameMode;
    private static int heldKey;
    private static boolean isBonus;
    private static int challengeType;
    private static int selectedRow;
    private static int progressCount;
    private static int cachedTextId;
    private static int levelParamB;
    private static int levelIndex;
    private static String messageA;
    private static String messageB;
    private static String highlightName;
    private static String codeText;
    private static long finishDeadline;
    private static int centerLeft;
    private static int centerRight;
    private static int bestScoreShown;
    private static int bestScore;
    private static int scoreLast;
    private static int targetCount;
    private static boolean scoreFlag;
    static int hoverX;
    private static int doneCountA;
    private static int doneLimitA;
    static int hoverY;
    private static int doneCountB;
    private static int doneLimitB;
    private static int pageStart;
    private static int[] dataCounters;
    private static boolean isCentered;
    private static boolean hasOpponent;
    static boolean showFlags;
    static boolean hasTraffic;
    static boolean showCones;
    private static int currentLevel2;
    private static int difficulty;
    private static int pendingFrames;
    private static int slideOffset;
    private static int[] lapSplits;
    private static int bestLapTime;
    private static int lastSelected;
    private static int lapTimeIndex;
    private static int scrollRow;
    private static int[] scrollOffsets;
    private static String[] textLines;
    /**
     * Package-visible static boolean that stays false unless something assigns it.
     */
    static boolean debugMode;
    private static int[] inventory;
    private static int[] choiceList;
    /**
     * A blank static final: it must be assigned exactly once while the class initializes and can
     * never point at another array afterwards. final does not protect the elements, though, and
     * any class in the package can still overwrite them.
     */
    static final int[] bonusTable;
    private static long startClock;
    private static int[][] enemyStats;
    private static int popupIcon;
    private static int popupTimer2;
    private static int popupFrame2;
    private static int[][] itemCosts;
    private static int[][] pathTable;
    private static int[] animDelays;
    private static int maxLevel;
    private static int animStage;
    private static int animTimer;
    private static int fuelLevel;
    private static int offsetA;
    private static int offsetB;
    private static int bonusScore;
    private static int offsetC;
    private static int baseOffset;
    private static int bonusB;
    private static int bonusC;
    private static int lastCellPos;
    private static int currentCount;
    private static int cellPos;
    private static int phase2;
    private static int statusB;
    private static boolean goalReached;
    private static int flashTimer;
    private static int stateValue;
    private static int[] rankScores;
    private static int[][] levelCells;
    private static int[] rankBonuses;
    private static int subStage;
    private static int cursorRow;
    private static int dialogKind;
    private static int dialogArg;
    private static String labelText;
    private static String subtitleLabel;
    private static int currentLevel;
    private static boolean firstRun;
    private static int[] animOrder;
    private static int[] itemNameIds;
    private static int[] flagsA;
    private static int[] flagsB;
    private static int[] itemCostsA;
    private static int[] itemBonus;
    private static int[] itemTimeBonus;
    private static int[] menuItemFlags;
    private static int windowStart;
    private static int itemTotal;
    private static int windowSize;
    private static String[] optionLabels;
    private static int rowHeight;
    private static int listHeight;
    private static int rowSpacing;
    private static int columnCount2;
    private static boolean fadeDone;
    private static int nextState;
    private static int pendingAction;
    private static int leftIcon;
    private static int pendingY;
    private static boolean dragging;
    private static int dragOffset;
    private static int dragLimit;
    private static Image[] buttonImages2;
    private static Image bgImage;
    private static Image bottomBar;
    private static boolean needsRepaint;
    private static int menuValue;
    static int carEngineVal;
    private static String messageTitle;
    private static int backgroundOffset;
    private static String[] messageLines;
    private static int messageIndex;
    private static int messageId;
    private static boolean showBest;
    private static boolean showLeft;
    private static int[] cellIndex;
    private static Image overlayImage;
    private static int lastPhase;
    private static int barX;
    private static int bonusState;
    private static int phaseTimer;
    private static int activeEntry;
    private static int[] keyMap;
    private static int cursorFlag;
    private static int achievedBits;
    private static int flags4;
    private static int unlockedFeatures;
    private static int unlockMask;
    private static int unlockedNodes;
    private static String playerName;
    private static int playerAge;
    private static int playerPicture;
    private static int money;
    private static int reputation;
    private static int currentRow;
    private static int currentColumn;
    private static int currentLevel3;
    private static int gameMode2;
    private static int lapCount;
    private static int selectedCar;
    private static int[] cellCodes;
    private static int carModel;
    private static int carBody;
    private static int carSpoiler;
    private static int carInterior;
    private static int carNumber;
    private static int difficultyLevel;
    private static int gameMode;
    private static int[] entryData;
    private static int[] difficultyTable2;
    private static int dirtyCount;
    private static int[] pixelBuffer;
    private static int rowTotal;
    private static int dirtyRow;
    private static int[] menuItems;
    private static int pathIndex;
    /**
     * Private and blank final, so the reference is fixed once class initialization ends, while
     * code inside this class can still change individual elements.
     */
    private static final int[] rangeBounds;
    private static int[] emptyMenu;
    private static int[] animFrames;
    private static int[] soundTable;
    private static long startClock2;
    private static int laneWidth;
    private static int wrapCount;
    private static int pathCounter;
    private static int listStart;
    private static int fileBase;
    private static int menuCount;
    private static boolean menuActive;
    private static Sprite overlaySprite;
    private static String stateName;
    private static int[] slotStates;
    private static int[] eventTable;
    private static int[] commandMap;
    private static int[] routeMap;
    private static int[] actionMap;
    private static int[] hudColors;
    /**
     * A blank final int is not a compile-time constant, so its value is read from this class at
     * run time rather than copied into other code. It cannot change after class initialization.
     */
    private static final int mapSize;
    private static int[] dialogTable;
    private static int laneCount;
    private static int dirtyLane;
    private static int altScore;
    private static int typeTimer;
    private static int[] messageFrames;
    private static int[] animIds;
    private static int[] levelLayout;
    private static int charGroup;
    private static int charIndex;
    private static int loadState;
    private static int delay2;
    private static int offsetX;
    private static int offsetY;
    private static int offsetZ;
    private static int unlockedCars;
    private static String dialogText;
    private static int[] levelPositions;
    private static int unlockedTracks;
    private static Sprite iconSprite;
    private static int lastSelected2;
    private static boolean popupVisible;
    private static int centerY2;
    private static int popupHeight;
    private static int popupFullWidth;
    private static boolean blinkOn;
    /**
     * Fixed after class initialization like mapSize, and also private, so only this class can read
     * it.
     */
    private static final int bufferSize;
    private static int[] activeLayout;
    private static String captionText;
    private static int popupFullHeight;
    private static String hintText;
    private static int[] cursorPositions;
    private static int[] menuData;
    private static int layoutOffset;
    private static int cursorStep;
    private static int cursorTarget;
    private static int scrollHalf;
    private static int[] alertIds;
    private static int[] hintIds;
    private static int[] nodePositions;
    private static int[] tileIds;
    private static int[] routeSegments;
    private static int[] routeIndices;
    private static int scrollRemaining;
    private static int state;
    private static int scrollSteps;
    private static int scrollCenter;
    private static int scrollTarget;
    private static int scrollSpeed;
    private static int cursorRow2;
    private static int cursorRows;
    private static Sprite arrowSprite;
    private static Sprite markerSprite;
    private static int[] visitedNodes;
    /**
     * Final, unlike fullMapSize2 further down, which is an ordinary static int that can be
     * reassigned at any time.
     */
    private static final int fullMapSize;
    private static int[] bannerIds;
    private static int[] menuIcons;
    private static int listOffset;
    private static int cursorCol;
    private static int highlight;
    private static int rowIndex;
    private static int typeCount;
    /**
     * StringBuffer is mutable and its methods are synchronized. Because this field is static,
     * every caller that reaches it appends to, or clears, the same buffer.
     */
    private static StringBuffer textBuffer;
    private static int[] filteredList;
    private static int animPhase;
    private static int animStart;
    private static boolean typing;
    private static int[] iconIds;
    private static int animWidth;
    private static int animHeight;
    private static String timeText;
    private static int fullMapSize2;
    private static int blinkPeriod2;
    private static String scoreText;
    private static int lastTarget;
    private static boolean listChanged;
    private static boolean scrollLocked;
    private static int continueLevel;
    private static int gcCounter;
    private static int phase3;
    private static int phaseTimer2;
    /**
     * Blank static final: assigned once during class initialization and read-only afterwards.
     */
    private static final int blinkPeriod;
    /**
     * Same rule as blinkPeriod: set once during class initialization and unchangeable afterwards.
     */
    private static final int maxCoins;
    private static int backgroundIndex;
    private static boolean inputDone;
    /**
     * A second StringBuffer reference, independent of textBuffer. Assigning either field leaves
     * the other unchanged, although both could refer to one buffer if given the same object.
     */
    private static StringBuffer inputBuffer;
    private static int currentIndex;
    private static int itemCount2;
    /**
     * A jagged char table: each row is a separate char[] that may differ in length or be null, so
     * row lengths must be checked individually.
     */
    private static char[][] charTable;
    private static String inputText;
    private static String promptText;
    private static int scrollPos;
    private static int lineCount;
    private static int optionCount;
    private static int currentMode;
    private static int confirmTimer;
    /**
     * The last of the blank static final arrays: the reference is locked after class
     * initialization, while its elements stay writable by code in this class.
     */
    private static final int[] confirmMenuItems;
    private static int[] columnIndex;
    private static int chosenNode;
    private static int nodeCount;
    private static int[] garageSlots;
    private static int visitedCount;
    private static int startNode;
    private static int currentNode;
    private static int mapX;
    private static int mapY;
    private static int offsetX2;
    private static String statusText;
    private static Sprite actorSprite;
    private static int offsetY2;
    private static Image mapBackground;
    private static int[] fileOffsets;
    /**
     * Another array of arrays, so each row is a separate int[] that can be replaced or resized
     * without touching the others.
     */
    private static int[][] eventTable2Values;
    private static int itemCount;
    private static String footerText;
    private static int pageCount;
    private static int pageState;
    private static int threshold1;
    private static int threshold2;
    private static int[] cellFlags;
    private static String[] menuLabels;
    private static String headerText;
    private static int fadeLevel;
    private static int blinkTimer;
    private static int inputIndex;
    // Milliseconds the garage stat bars take to fill (advancePhase); nothing else sets it.
    private static int initialTime = 1000;
    // The handset family Sprite adapts its text line height to; this build has none of its own.
    static int platformId;
    // Fields of the race reset.
    private static int[] slots;
    private static int driftLeft;
    private static int initialFuel;
    private static int fuel;
    private static int driftRight;
    private static int initialNitro;
    private static int nitro;
    private static String msg;
    private static int touchStartX;
    private static int touchStartY;
    private static int finishDelay;
    // Career screens' own fields.
    private static boolean editMode;
    private static int menuTarget;
    private static int popupTargetHeight;
    private static int[] shopMenuSequence;
    private static int[] sellList;
    private static int[] rewardTable;
    // x of the hub's bottom bar.
    private static int menuX;
    // The shop's list scroll (written only).
    private static int shopScrollPos;
    // Per-slot widget states (0 disabled, 2 idle, 1 pressed).
    private static int[] widgetStates = new int[6];
    // The race's flash, respawn speed and camera-preset blend.
    private static int raceFlashTimer;
    private static int respawnSpeed;
    private static int cameraBlend;
    // The race mode last printed.
    private static int loggedMode;

/*
 * Sets up and drives the game screen. A static initializer fills lookup tables and reads layout
 * values through DataReader. The constructor allocates key buffers and switches to full-screen
 * mode. run repaints in a loop of 66 ms frames while gameState is non-negative, then destroys the
 * MIDlet once destroy sets it to -1. hideNotify and showNotify share the paused flag with
 * that loop: hiding pauses and stores or restores save slot 0, and showing resets the frame timers
 * and clears paused. The loop calls the same pair itself after a long stall between iterations.
 */

/**
 * Every field is static, so the loop thread, the notify callbacks and any instance all read and
 * write one shared set of values.
 */

    static {
        int[] unusedMenuItems = {39, 37, -1, 43, 22, 306, 33};
        bufferA = new int[]{1, 6, 4, 5, 3, 7, 9};
        bufferB = new int[]{238, 239, 240};
        // The table has six rows, so teamCount becomes 6 and lastTeamIndex becomes 5. The last row
        // is zero apart from its leading index.
        countdown = (animTimer2 = (resourceIds = new int[][]{{0, 227, 0, 246, 0}, {1, 230, 0, 247, 0}, {2, 231, 0, 244, 0}, {3, 228, 0, 243, 0},
                {4, 226, 0, 246, 0}, {5, 0, 0, 0, 0}}).length) - 1;
        // The table has eight rows, so carCount becomes 8. Each row's first value equals its row
        // index, and its third value runs from 14 to 21.
        buildingCount = (levelGrid = new int[][]{{0, 0, 14, 0, 2, 0, 0, 350000}, {1, 0, 15, 0, 2, 0, 2, 0}, {2, 0, 16, 0, 2, 0, 1, 65000},
                {3, 0, 17, 0, 2, 0, 1, 105000}, {4, 0, 18, 0, 2, 0, 0, 135000}, {5, 0, 19, 0, 2, 0, 0, 240000},
                {6, 0, 20, 0, 2, 0, 2, 0}, {7, 0, 21, 0, 2, 0, 0, 10000}}).length;
        cursorOffsets = new int[16];
        lapTimes = new int[]{36, 36, 36, 36, 36, 36};
        choiceCode = 0;
        // The list contains one -1 entry, between 37 and 43.
        itemIds = new int[]{39, 37, -1, 43, 22, 306, 33};
        // Holds the same values as mainMenuItems with the -1 entry removed, so it is one element
        // shorter (6 instead of 7).
        defaultValues = new int[]{39, 37, 43, 22, 306, 33};
        screenGraphics = null;
        backBuffer = null;
        backGraphics = null;
        lastTickTime = -1L;
        paused = false;
        running = false;
        animTick = 0;
        frameDelta = 0;
        deadline = 0L;
        startTime = 0L;
        System.currentTimeMillis();
        carX = new int[36608];
        // Has exactly four times the length of pixelBuffer: 36608 × 4 = 146432.
        carY = new int[146432];
        frontGraphics = null;
        levelScores2 = new int[3];
        cloudPositions = new int[5][2];
        animTick2 = 0;
        animDone = true;
        // character codes in the order of the glyphs in the font image
        codeTable = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
                39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
                77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
                203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
                531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
                551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379, 282,
                366, 221, 268, 270, 327, 344, 352, 356, 381};
        flagArray = null;
        queuedX = 0;
        queuedY = 0;
        threshold = scaleSpeed(200);
        coinsCap = DataReader.toFixed(4);
        lifeCap = DataReader.toFixed(8);
        ammoCap = DataReader.toFixed(24);
        rateHighB = DataReader.toFixed(32);
        maxChannel = scaleSpeed(260);
        message = null;
        baseScore = DataReader.toFixed(2);
        bonusValue = DataReader.toFixed(23);
        rankIds = new int[]{1, 2, 3, 4, 5, 6, 7};
        bonusIds = new int[]{8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
        int[] digitOffsets = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15};
        int[][] segmentMap = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        char[][] upperKeypadLetters = {{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        challengeType = -1;
        selectedRow = -1;
        levelParamB = -1;
        messageA = "";
        messageB = "";
        highlightName = "";
        codeText = "";
        scoreLast = -1;
        lapSplits = new int[]{870, 900, 960};
        choiceList = new int[]{480, 540, 600};
        bonusTable = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        startClock = 0L;
        enemyStats = new int[][]{{5399}, {5999}, {5899}, {4899}, {5499}, {5599}};
        // Holds 24 rows of one value each. trackRecords above holds six one-value rows.
        itemCosts = new int[][]{{40}, {15}, {45}, {5}, {2}, {600}, {10}, {45}, {10}, {4}, {200}, {5}, {45}, {6}, {15}, {6},
                {200}, {30}, {5}, {45}, {20}, {8}, {200}, {45}};
        // The diagonal is zero, and the last two rows and columns are all zero. The matrix is not
        // symmetric: row 1, column 2 holds 3, while row 2, column 1 holds 2.
        pathTable = new int[][]{{0, 2, 2, 2, 0, 0}, {2, 0, 3, 3, 0, 0}, {2, 2, 0, 2, 0, 0}, {2, 3, 2, 0, 0, 0},
                {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};
        // Has eleven entries, the same count as stageUnlocks further down.
        animDelays = new int[]{500, 500, 1000, 1000, 1000, 500, 500, 750, 500, 500, 500};
        maxLevel = DataReader.toFixed(10);
        rankScores = new int[]{10000, 3000, 1000};
        // All five rows hold the same three values.
        levelCells = new int[][]{{54, 58, 62}, {54, 58, 62}, {54, 58, 62}, {54, 58, 62}, {54, 58, 62}};
        // Holds the same three values as rankScores.
        rankBonuses = new int[]{10000, 3000, 1000};
        dialogArg = 0;
        firstRun = true;
        animOrder = new int[]{2, 4, 8, 10, 16};
        int[] reversedRatios = {10, 8, 4, 2, 16};
        // Repeats the fourth column of teamTable's first five rows (246, 247, 244, 243, 246).
        itemNameIds = new int[]{246, 247, 244, 243, 246};
        flagsA = new int[]{0, 0, 0, 0, 3};
        itemCostsA = new int[]{0, 0, 0, 0, 2976};
        itemBonus = new int[]{2705603, 745514, 3415742, 2167994, 0};
        itemTimeBonus = new int[]{-753, -800, 1157, -300, 0};
        messageIndex = -1;
        messageId = -1;
        showLeft = false;
        (new int[1])[0] = 15;
        int[] sideOptions = {13, 14};
        int[] pairOptions = {6, 7};
        // Alternates a team index with that team's second teamTable value, e.g. 0 with 227 and 1
        // with 230.
        keyMap = new int[]{0, 227, 1, 230, 2, 231, 3, 228, 4, 226};
        // Holds eight records of ten ints. In each record the third and fourth values equal the
        // first and third values of the matching carTable row; for example, the record starting
        // 375, 401, 1, 15 matches carTable row {1, 0, 15, ...}.
        entryData = new int[]{373, 399, 0, 14, 0, 3, 4, 3, 200000, 150000, 375, 401, 1, 15, 2, 4, 4, 4, 100000, 100000, 374,
                400, 2, 16, 0, 3, 4, 3, 900000, 700000, 380, 405, 3, 17, 0, 3, 5, 3, 250000, 150000, 376, 402, 4, 18, 1,
                4, 4, 4, 80000, 60000, 381, 406, 5, 19, 0, 3, 5, 3, 300000, 200000, 379, 404, 6, 20, 2, 5, 3, 5, 50000,
                40000, 377, 403, 7, 21, 1, 3, 5, 4, 1200000, 900000};
        // Holds eight records of six ints, and every record ends in 6.
        difficultyTable2 = new int[]{2004, 1350, 315, 4307, 40, 6, 1984, 1506, 290, 4943, 58, 6, 2002, 1255, 360, 5998, 36, 6, 1987,
                1100, 324, 2936, 41, 6, 1994, 1350, 295, 3495, 47, 6, 2006, 1580, 330, 5999, 37, 6, 1985, 1263, 263,
                3185, 64, 6, 1962, 880, 260, 2953, 33, 6};
        dirtyCount = 800;
        rowTotal = 16;
        dirtyRow = 197;
        rangeBounds = new int[]{15, 16, 18, 17};
        // Help pages as (title, body) text ids; nothing in the first commit filled them, so they
        // take free ids after the last one the game uses.
        emptyMenu = new int[]{508, 509, 510, 511};
        animFrames = new int[]{438, 437, 440, 439, 442, 441, 444, 443, 446, 445, 448, 447, 450, 449, 452, 451, 454, 453, 456,
                455, 458, 457, 461, 460, 463, 462, 465, 464, 467, 466, 468, 469};
        // Holds five records of five ints. Their first values, 227, 230, 231, 228 and 226, follow
        // the order of teamTable's second column.
        soundTable = new int[]{227, 22, 2, 1, 0, 230, 24, 3, 1, 1, 231, 25, 1, 1, 2, 228, 23, 4, 1, 3, 226, 21, 0, 1, 4};
        startClock2 = 0L;
        laneWidth = -1;
        // Holds six records of eleven ints, each starting with its own index from 0 to 5. Unused
        // trailing slots are -1.
        slotStates = new int[]{0, 4, 0, 1, -1, 20, 7, 0, -1, -1, -1, 1, 2, 0, 4, -1, 30, 4, 0, -1, -1, -1, 2, 2, 0, 2, 3, 50,
                5, 0, 4, -1, -1, 3, 4, 0, 0, 1, 80, -1, -1, -1, -1, -1, 4, 0, 0, 2, -1, 60, 7, -1, -1, -1, -1, 5, 3, 0,
                0, -1, 90, 2, -1, -1, -1, -1};
        int[] firstScheduleAlt = {2, 7, -1, 4, 8, -1, 0, 7, -1, 4, 8, -1, 0, 9, -1, 3, 7, -1, 3, 8, -1, 1, 7, -1, 1, 8, -1, 5, 7, 8,
                2};
        // All three schedules have 31 ints: ten triples that each start with -1, followed by one
        // trailing value.
        eventTable = new int[]{-1, 2, 6, -1, 4, 6, -1, 0, 6, -1, 4, 6, -1, 0, 6, -1, 3, 6, -1, 3, 6, -1, 1, 6, -1, 1, 6, -1,
                5, 6, 2};
        commandMap = new int[]{-1, 3, 6, -1, 0, 6, -1, 2, 6, -1, 0, 6, -1, 4, 6, -1, 5, 6, -1, 2, 6, -1, 4, 6, -1, 1, 6, -1,
                3, 6, 1};
        routeMap = new int[]{-1, 0, 6, -1, 5, 6, -1, 1, 6, -1, 0, 6, -1, 1, 6, -1, 3, 6, -1, 2, 6, -1, 4, 6, -1, 3, 6, -1,
                4, 6, 2};
        actionMap = new int[]{158, 169, 159, 170, 160, 171, 161, 172};
        hudColors = new int[]{13, 5, 4, -1, 18, 0, 13, 7, 4, -1, 17, -1, 1, 5, 0, 0, 18, 2, 5, 2, 0, 16, 28, 5, 2, 3, 1, 1,
                27, 9, 6, 1, 1, 16, 26, -1, 3, 4, 2, 2, 24, 14, 7, 6, 2, 16, 31, -1, 4, 0, 3, 3, 22, 18, 8, 5, 3, 5, 18,
                19, 1, 3, 0, 4, 27, 4, 5, 1, 0, 16, 26, -1, 1, 4, 0, 5, 24, 3, 5, 6, 0, 16, 31, -1, 1, 0, 0, 6, 22, 1,
                5, 5, 0, 16, 18, 2, 9, 6, 0, 32, 31, -1, 2, 5, 1, 7, 18, 7, 6, 2, 1, 16, 28, 10, 2, 0, 1, 8, 22, 6, 6,
                6, 1, 16, 31, -1, 2, 4, 1, 9, 24, 8, 6, 5, 1, 16, 18, 7, 10, 5, 1, 33, 18, 23, 3, 0, 2, 10, 22, 11, 7,
                5, 2, 16, 18, 12, 7, 3, 2, 11, 27, 15, 7, 2, 2, 16, 28, 16, 3, 5, 2, 12, 18, 12, 7, 1, 2, 16, 26, -1,
                11, 1, 2, 34, 38, -1, 4, 4, 3, 13, 24, 20, 8, 2, 3, 16, 28, 22, 8, 5, 3, 14, 18, 19, 8, 1, 3, 16, 26,
                -1, 8, 3, 3, 15, 27, 21, 8, 6, 3, 16, 31, -1, 12, 7, 3, 35, 25, -1};
        mapSize = toDisplayUnits(500);
        messageFrames = new int[]{67, 66, 70, 69, 68, 72};
        animIds = new int[]{0, 74, 3, 73, 1, 77, 5, 76, 2, 75, 6, 78};
        levelLayout = new int[]{322};
        bufferSize = toDisplayUnits(500);
        activeLayout = new int[]{4, 36, 136, 1, 4, 64, 2, 48, 81, 5, 55, 4, 3, 3, 150, 6, 142, 54};
        // Holds records of ten ints. The sixth value of each record is one of teamTable's
        // second-column codes (227, 228, 230 or 231).
        menuData = new int[]{0, 346, 1, 25, 1, 228, -1, 0, 0, 0, 1, 342, 12, 22, 4, 230, 362, 3, 20, 0, 1, 343, 13, 25, 0,
                227, 363, 3, 30, 0, 1, 344, 14, 27, 3, 231, 364, 0, 40, 0, 1, 345, 15, 27, 1, 228, 365, 1, 60, 0, 2,
                346, 1, 25, 0, 227, 366, 1, 70, 0, 2, 347, 0, 27, 4, 230, 367, 1, 70, 0, 2, 348, 2, 22, 3, 231, 368, 1,
                70, 0, 2, 349, 3, 25, 1, 228, 369, 1, 70, 0, 2, 350, 6, 22, 0, 227, 366, 1, 70, 0, 2, 351, 7, 35, 4,
                230, 371, 1, 70, 0, 2, 352, 4, 30, 3, 231, 372, 1, 70, 0, 2, 353, 8, 25, 1, 228, 370, 1, 70, 0, 2, 354,
                9, 55, 0, 227, 369, 1, 70, 0};
        alertIds = new int[]{335};
        hintIds = new int[]{333};
        shopMenuSequence = new int[]{330};
        fullMapSize = DataReader.toFixed(53);
        bannerIds = null;
        menuIcons = null;
        textBuffer = new StringBuffer();
        filteredList = new int[]{324};
        int[] paletteColors = {16711680, 12582912, 10687295, 7210536, 7210536, 16776960, 13948486, 13553358, 15197155, 4802375,
                12437181, 9419151, 16711680, 25344, 2179617};
        animPhase = 0;
        animStart = 1;
        iconIds = new int[]{1, 4, 3};
        blinkPeriod = toDisplayUnits(3500);
        maxCoins = toDisplayUnits(500);
        // letters cycled through by each number key during text entry
        charTable = new char[][]{{'.', ',', '-'}, {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'},
                {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
        confirmMenuItems = new int[]{7, 6};
        // Index 0 and index 16 map to -1 and index 17 maps to 5. Indices 1 to 15 map in runs of
        // three to 0 through 4; for example, 4, 5 and 6 all give 1.
        columnIndex = new int[]{-1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, -1, 5};
        // Holds records of five ints. The fifth value of each record is either -1 or a larger
        // number such as 325.
        rewardTable = new int[]{2, 0, 0, 2, 325, 2, 0, 1, 1, -1, 3, 0, 0, 5, 328, 3, 0, 1, 5, -1, 3, 1, 0, 4, 327, 3, 1, 3, 1,
                -1, 3, 1, 1, 2, -1, 3, 2, 0, 3, 326, 3, 2, 1, 6, -1, 3, 3, 3, 2, -1, 3, 3, 1, 3, -1, 3, 4, 1, 7, -1, 3,
                5, 3, 3, -1, 3, 5, 1, 4, -1, 3, 6, 1, 8, -1};
        // Holds one row per index of stageDurations (eleven each), and empty rows are zero-length
        // arrays rather than null.
        eventTable2Values = new int[][]{new int[0], new int[0], {195}, {68}, {69, 230}, {70}, {231}, new int[0], {228}, new int[0],
                new int[0]};
    }

    GameCanvas() {
        // Both key arrays are allocated here, per construction, with 20 slots each.
        keyStates = new byte[20];
        keys = new byte[20];
        setScreen(1);
        // These assignments run after setScreen(1), so whatever that call leaves in nextState,
        // prevState, savedState or loadStep is overwritten.
        displayHeight = -1;
        lastKeyCode = -1;
        nextGameState = -1;
        flags2 = 0;
        forceRedraw = true;
        setFullScreenMode(true);
    }

    public final void hideNotify() {
        pause();
    }

    public final void showNotify() {
        resume();
    }

    /**
     * Static so that GloftFEGT.pauseApp can call it without the canvas; hideNotify comes here too.
     */
    static void pause() {
        // paused is set first so that run's loop stops repainting before any save work starts.
        paused = true;
        // Keys are cleared so that no press held before the interruption is still seen as held
        // afterwards.
        clearKeys();
        try {
            if (!DataReader.hasSound(0)) {
                return;
            }
            // When slot 0's value is 6 or more the save is written. Below 6, it is loaded back
            // instead.
            if (DataReader.soundState[0] >= 6) {
                DataReader.pauseSound(0);
                return;
            }
            DataReader.stopSound(0);
        } catch (Exception e) {
        }
    }

    /**
     * Static so that GloftFEGT.startApp can call it on a restart; showNotify comes here too.
     */
    static void resume() {
        // Only states 94, 53 and 93 restart their animation: animTick returns to 0 and the
        // transition flag is raised.
        if (gameState == 94 || gameState == 53 || gameState == 93) {
            pathIndex = 0;
            hasSave2 = true;
        }
        forceRedraw = true;
        dirty = true;
        clearKeys();
        // Both timers restart at the current time, so time spent hidden counts neither toward the
        // current frame nor toward the deadline.
        lastFrameTime = deadline = System.currentTimeMillis();
        try {
            // States below 45 reread slot 0. States 95 and up rewrite it, but only if it exists.
            // States 45 to 94 leave the save alone.
            if (gameState < 45) {
                DataReader.resumeSound(0);
            } else if (gameState >= 95 && DataReader.hasSound(0)) {
                DataReader.pauseSound(0);
            }
        } catch (Exception e) {
        }
        // paused is cleared after the try block, so the loop resumes even if the save call threw.
        paused = false;
    }

    /**
     * Called by GloftFEGT.destroyApp: from the AMS, from run after its loop and from the exit
     * screen, so it may run more than once. Clearing running stops paint from ticking and ends
     * run's loop even if a tick under way sets a state again.
     */
    static void destroy() {
        running = false;
        gameState = -1;
    }

    public final void run() {
        try {
            setCommandListener(null);
            running = true;
            // The loop keeps running while paused, but then it only refreshes tileCost, which
            // keeps the stall check from firing on resume.
            while (running && gameState >= 0) {
                // a gap of more than 3 seconds between frames is treated as an interruption
                if (System.currentTimeMillis() - lastTickTime > 3000L && lastTickTime != -1L && (gameState >= 17 && gameState <= 41 || gameState >= 44 && gameState <= 99)) {
                    hideNotify();
                    showNotify();
                }
                lastTickTime = System.currentTimeMillis();
                if (!paused) {
                    lastFrameTime = System.currentTimeMillis();
                    // serviceRepaints blocks until the requested paint has run, so the wait below
                    // measures time from the start of the frame including the drawing.
                    repaint();
                    serviceRepaints();
                    // The loop yields until 66 ms have passed since frameStartTime, which caps the
                    // game at about 15 frames per second. A frame that already took longer than 66
                    // ms moves on immediately.
                    while (System.currentTimeMillis() - lastFrameTime < 66L) {
                        Thread.yield();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any exception the loop stops, and the exception text is drawn in red on
            // screenGraphics at y positions 40, 60 and 80.
            screenGraphics.setColor(16711680);
            String s1 = e.toString().substring(0, 15);
            String s2 = e.toString().substring(16, e.toString().length() - 1);
            screenGraphics.drawString(s1, 0, 40, 0);
            screenGraphics.drawString(s2, 0, 60, 0);
            screenGraphics.drawString(e.getMessage(), 0, 80, 0);
        }
        // Reached both when the loop ends normally and after the exception has been drawn, so
        // either way the MIDlet is destroyed.
        GloftFEGT.instance.destroyApp(true);
    }

/*
 * Runs the game's frame loop and screen plumbing on a MIDP Canvas, holding nearly all game state
 * in static fields. Each paint call first shows the 176x208 back buffer doubled to 352x416, then
 * advances time, lets tickGameState draw the next frame into that buffer, overlays the softkey bar
 * and steps the key state machine. Key callbacks feed the live keys[] array, and paint copies it
 * into keyStates[] once per frame. Other helpers build pre-scaled sprite images, wrap and draw
 * text, save progress to a record store and read track and curve data through DataReader.
 */


	/**
	 * The image shown here is the one drawn during the previous paint, because the blit happens
	 * before tickGameState draws into backBuffer.
	 */
	public final void paint(Graphics graphics2D) {
		// Left/Right
		int x = 0;
		// Top/Bottom
		int y = 0;

		if (backBuffer2 == null) {
			backBuffer2 = Image.createImage(getWidth(), getHeight());
			offscreenGraphics = backBuffer2.getGraphics();
		}
		backBuffer2.getRGB(carX, 0, 176, 0, 0, 176, 208);
		// scale the 176x208 back buffer up by two in both directions
		for (int i = 0; i < 208; i++) {
			// Source row i starts at i*176; destination row 2i of the 352-wide buffer starts at
			// i*704. For i = 1 that is 176 and 704, filling rows 2 and 3.
			int i2 = i * 176;
			int i3 = i2 << 2;
			for (int i4 = 0; i4 < 176; i4++) {
				int i5 = carX[i2 + i4];
				int i6 = i3 + (i4 << 1);
				carY[i6] = i5;
				carY[i6 + 1] = i5;
			}
			// Each doubled row is copied once into the row below it, which gives the vertical
			// doubling without a second pixel loop.
			System.arraycopy(carY, i3, carY, i3 + 352, 352);
		}
		graphics2D.drawRGB(carY, 0, 352, x, y, 352, 416, false);

		if (running && !paused) {
			// for when we need to know if the menu
			// has just changed
			fastForward = dirty;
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

				tick();

				Graphics g = screenGraphics;

				// The softkey bar needs sprite 30 and fonts[0]. A leftIcon or rightIcon of -1
				// draws nothing, -2 draws a plain triangle, and any other value is a label id
				// drawn next to an arrow frame.
				if ((fonts != null) && (sprites[30] != null)) {
					if (dragging) {
						g.setColor(11020336);
						g.fillRect(0, 193, 176, 20);
					}
					if (fonts[0] != null) {
						if (gameState == 52) {
							fonts[0].setPalette(0);
						} else {
							fonts[0].setPalette(1);
						}
						if (leftIcon != -1) {
							if (leftIcon == -2) {
								screenGraphics.setColor(16777215);
								screenGraphics.fillTriangle(0, 199, 10, 199, 5, 207);
							} else {
								sprites[30].drawModule(g, dragLimit, 3, 208, 0);
								fonts[0].drawText(g, DataReader.getText(leftIcon), 17, 198, 0);
							}
						}
						if (pendingY != -1) {
							if (pendingY == -2) {
								screenGraphics.setColor(16777215);
								screenGraphics.fillTriangle(167, 199, 175, 199, 172, 207);
							} else {
								sprites[30].drawModule(g, dragOffset, 173, 208, 0);
								fonts[0].drawText(g, DataReader.getText(pendingY), 158, 198, 24);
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
			initialized = hasSave2;
			hasSave2 = false;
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
		displayHeight = gameState;
		gameState = i;
		flags2 = 0;
		forceRedraw = true;
		hasSave2 = true;
		if ((gameState == 12) || (gameState == 42)) {
			cursor = 0;
			listOffset = 0;
		}
	}

	/**
	 * setScreen runs first, and returnScreen is set only after it, so returnToScreen later goes to
	 * j.
	 */
	static void openScreen(int i, int j) {
		setScreen(i);
		lastKeyCode = j;
	}

	private static void returnToScreen() {
		setScreen(lastKeyCode);
	}

	/**
	 * setScreen overwrites previousScreen with the current screen, so two calls in a row switch
	 * back and forth between the same two screens.
	 */
	private static void restorePreviousScreen() {
		setScreen(displayHeight);
	}

	/**
	 * Must run before paint ticks the game, because paint and the drawing helpers index sprites,
	 * fonts and the key arrays.
	 */
	private static void initGame() {
		menuIndex = 0;
		dirtyFlag = false;
		showLeft = false;
		firstRun2 = true;

		sprites = new Sprite[54];

		fonts = new Sprite[2];

		// Sprite.sharedPixels and pixelBuffer2 share one 10000-int array, which buildScaledSprite
		// reads from.
		Sprite.scratchPixels = pixelBuffer2 = new int[10000];

		tileData = new byte[6];

		playerStats = new int[22];
		menuSelection2 = new int[10];
		flags = new boolean[10];
		canExit = true;
		lastLevel = -1;
		DataReader.initSounds(7, 100);
		busy = false;
		soundSetting = false;
		tileData[4] = -1;
		tileData[1] = 0;
		tileData[2] = 0;
		tileData[0] = 1;
		tileData[3] = 0;
		tileData[5] = 0;
		metricUnits = true;
		phase = 0;
		animDone = false;
		confirmPressed = true;
		// As after clearing progress: the saved state, then the default unlocks on top.
		resetGarage();
		loadGame();
		unlockDefaults();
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
		sprites[baseSprite].layoutModule(bounds, baseFrame, 0, 0, 0);
		int canvasLeft = bounds[0];
		int canvasTop = bounds[1];
		int canvasW = bounds[2] - canvasLeft;
		int canvasH = bounds[3] - canvasTop;

		// With an overlay, the overlay's bounds are shifted by the base frame's top-left, and the
		// canvas grows to cover the union of both frames.
		if (overlaySprite >= 0) {
			sprites[overlaySprite].layoutModule(bounds, overlayFrame, 0, 0, 0);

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
		
		// The canvas is filled with magenta first, so untouched pixels read back as the colour
		// key: magenta as the device actually stores it, read back from the filled canvas.
		sg.setColor(0xff00ff);
		sg.fillRect(0, 0, canvasW, canvasH);
		int[] keyPixel = new int[1];
		fullSize.getRGB(keyPixel, 0, 1, 0, 0, 1, 1);
		int collkeyc = keyPixel[0] & 0xffffff;
		if (overlaySprite >= 0) {
			sprites[overlaySprite].drawModule(sg, overlayFrame, -canvasLeft
					+ overlayDrawX, -canvasTop + overlayDrawY, 0);
		}
		sprites[baseSprite].drawModule(sg, baseFrame, -canvasLeft, -canvasTop, 0);

		// After this call the code reads pixelBuffer2 as rows of canvasW pixels, so
		// canvasW*canvasH must fit in its 10000 ints.
		GameCanvas.readShiftedPixels(fullSize, pixelBuffer2, 0, canvasW, 0, 0,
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
		levelData2[slot] = offsets;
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
		byte[] offsets = levelData2[slot];
		int i1 = centreX + (offsets[k] << 0);
		int j1 = centreY + (offsets[k + 1] << 0);
		Image image = images[frame];

		// Every sprite is drawn 3 pixels lower than its stored offset.
		j1 += 3;
		screenGraphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
				Sprite.rotTable[transformIndex], i1, j1, 0);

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
					fonts[fontIndex].measureText(s, wordStartIndex, offset);
					lineWidth += Sprite.textWidth;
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
					fonts[fontIndex].measureText(s, wordStartIndex, offset);
					lineWidth += Sprite.textWidth;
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

				fonts[fontIndex].measureText(s, wordStartIndex, offset);
				lineWidth += Sprite.textWidth;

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
				lineWidth += fonts[fontIndex].spacing[3];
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
		fonts[fontIndex].drawTextInternal(screenGraphics, DataReader.getText(key),
				x, y, colourIndex, false);
	}

	private static void drawText(String s, int fontIndex, int x, int y,
			int colourIndex) {
		fonts[fontIndex].drawTextInternal(screenGraphics, s, x, y, colourIndex, false);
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
			return fonts[0].drawWrappedText(screenGraphics, label, 88, y, 3);
		} catch (Exception ex) {
		}
		return 0;
	}

	private static int measureText(String s, int fontIndex, int x, int y,
			int colourIndex) {
		return fonts[0].drawWrappedText(screenGraphics, s, x, y,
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
			buffer[1] = (byte)(soundSetting ? 1 : 0x0);
			buffer[2] = (byte)cameraY;
			buffer[3] = (byte)(metricUnits ? 1 : 0x0);
			buffer[4] = (byte)(confirmPressed ? 1 : 0x0);
			buffer[5] = (byte)previousState;
			buffer[6] = (byte)gameMode2;
			if (gameMode2 != 0) {
				buffer[7] = (byte)carModel;
				buffer[8] = (byte)carBody;
				buffer[9] = (byte)carSpoiler;
				buffer[10] = (byte)carInterior;
				buffer[11] = (byte)carNumber;
				writeInt(buffer, 12, achievedBits);
				writeInt(buffer, 16, unlockedFeatures);
				writeInt(buffer, 20, flags4);
				writeInt(buffer, 24, unlockedNodes);
				writeInt(buffer, 28, savedTotal);
				writeInt(buffer, 32, unlockMask);
				// The name length sits at 36, after the int at 32 to 35; the name follows at 37.
				if (playerName != null) {
					buffer[36] = (byte)playerName.getBytes("UTF-8").length;
					byte buf[] = playerName.getBytes("UTF-8");
					copyArray(buf, 0, buffer, 37, buf.length);
				}
				buffer[77] = (byte)bestLap;
				buffer[78] = (byte)playerAge;
				buffer[79] = (byte)playerPicture;
				writeInt(buffer, 80, money);
				buffer[84] = (byte)reputation;
				buffer[85] = (byte)currentRow;
				buffer[86] = (byte)currentColumn;
				writeInt(buffer, 87, currentLevel3);
				buffer[91] = (byte)lapCount;
				buffer[92] = (byte)(levelDone ? 1 : 0x0);
				buffer[93] = (byte)selectedCar;
				for (int j = 0; j < 8; j++) {
					buffer[94 + j] = (byte)carUpgrades[j];
				}
			}
			writeInt(buffer, 102, unlockedCars);
			writeInt(buffer, 106, unlockedTracks);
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
	private static int loadTrackData(int trackIndex, Car track) {
		// Stays -1 only if reading fails before the first count. Otherwise the first count is
		// returned even if a later read throws.
		int result = -1;

		try {
			DataReader.open("/6");
			DataReader.seekEntry(trackIndex);
			track.place(0, 0, 0, 0);
			result = DataReader.readUnsignedByte();
			DataReader.readUnsignedByte();
			// The fields must be read in exactly this order, since each read moves the DataReader
			// position.
			track.trackWidth = (DataReader.readShort() << 12);
			track.friction = (DataReader.toFixed(
					(DataReader.readShort() / 5), 8));

			for (int i = 0; i < 4; ++i) {
				int value = DataReader.readShort();
				// Converts a raw byte to 4.12 fixed point times 10/36. A raw value of 36 gives
				// (36<<12)*10/36 = 40960, which is 10.0.
				track.sectionLengths[i] = (value << 12) * 10 / 36;
			}
			track.startLimit = (track.sectionLengths[1] - 20);
			int count = DataReader.readUnsignedByte();
			track.gearSpeeds = new int[count + 1];

			track.gearSpeeds[0] = 0;
			for (int i = 0; i < count; ++i) {
				int value = DataReader.readShort();
				track.gearSpeeds[i + 1] = (value << 12) * 10 / 36;
			}

			track.values = new short[12];

			// A count of 100 becomes (1000<<12)/1000 = 4096, which is 1.0 in 4.12 fixed point.
			track.values[0] = (short)((DataReader.readUnsignedByte() * 10 << 12) / 1000);
			track.values[1] = (short)((DataReader.readUnsignedByte() * 10 << 12) / 1000);
			track.values[2] = (short)(DataReader.readUnsignedByte() * 100);
			// values[2] is the top speed in tenths of km/h; maxSpeed is in speed units, as the
			// "reach speed" challenge compares it with the car's speed.
			track.maxSpeed = (track.values[2] << 12) / 36;
			track.values[4] = (short)DataReader.readUnsignedByte();
			track.values[5] = (short)DataReader.readUnsignedByte();
			track.values[6] = (short)DataReader.readUnsignedByte();
			track.values[7] = (short)DataReader.readUnsignedByte();
			track.values[8] = (short)DataReader.readUnsignedByte();
			int value9 = DataReader.readUnsignedByte();
			track.values[9] = (short)(value9 * 10);
			track.values[10] = (short)DataReader.readUnsignedByte();
			track.values[11] = (short)DataReader.readUnsignedByte();
			// Only mode 0 keeps the six lane tables of 3-byte records, in the shared static
			// Track.laneBytes. Other modes skip them so the pitch byte after them is still read
			// from the right place.
			if (track.mode == 0) {
				Car.laneBytes = new byte[6][];

				for (int lane = 0; lane < 6; ++lane) {
					int laneCount = DataReader.readUnsignedByte();
					Car.laneBytes[lane] = new byte[laneCount * 3];
					if (laneCount > 0) {
						DataReader.read(Car.laneBytes[lane], 0,
								laneCount * 3);
					}
				}
			} else {
				for (int lane = 0; lane < 6; ++lane) {
					int laneCount = DataReader.readUnsignedByte();
					DataReader.skip(laneCount * 3);
				}
			}

			track.pitch = (byte)DataReader.readUnsignedByte();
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
				DataReader.seekEntry(i + 1);

				for (int j = 0; j < 4; ++j) {
					curveTable[i][j] = (short)DataReader.readShort();
				}
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Turns a speed in km/h into the cars' 4.12 fixed-point units with the (v << 12) * 10 / 36 that
	 * loadTrackData also uses: 36 gives 40960, which is 10.0.
	 */
	private static int scaleSpeed(int kmh) {
		return (kmh << 12) * 10 / 36;
	}

/*
 * Loads and frees the game's resources for an LCDUI canvas: sprites, images, data tables and
 * per-group item records, all read through DataReader. The work is cut into small steps keyed by
 * the shared static loadStep counter, so a caller keeps calling stepLoading, runLoadPhase or
 * runUnloadPhase until it returns true, with a garbage collection after each step. runLoadPhase
 * and runUnloadPhase swap one group of sprites for a group of sprites and images, guarded by
 * altSetLoaded, and releaseAll drops everything that loading built. Each step opens and closes
 * DataReader archives in a fixed order, so reads rely on the archive opened by an earlier step
 * still being open.
 */


    /**
     * Rebuilds layer sprite 0 from sprite data 0, then replaces its frame data with the shared
     * frameData and the first frame table, so those two arrays must be set before this is called.
     */
    private static void initSprite(int x, int y) {
        fonts[0] = new Sprite();
        fonts[0].load(DataReader.loadEntry(0), 0, 0, -1);
        fonts[0].charMap = shortTable;
        fonts[0].spacing = curveTable[0];
    }

    /**
     * Drops every frame image of layer sprite 1 and releases its source data, but leaves the
     * Sprite object itself in the array; the loop trusts frameCount not to exceed the length of
     * frameImages.
     */
    private static void releaseSprite() {
        Sprite sprite;
        if ((sprite = fonts[1]) != null) {
            if (sprite.cachedImages != null) {
                for (int i = 0; i < sprite.paletteCount; i++) {
                    if (sprite.cachedImages[i] != null) {
                        for (int j = 0; j < sprite.cachedImages[i].length; j++) {
                            sprite.cachedImages[i][j] = null;
                        }
                        sprite.cachedImages[i] = null;
                    }
                }
            }
            sprite.releaseData();
        }
    }

    /**
     * With build false it only marks in spriteNeeded the sprite id of each spawn entry and its
     * linked sprite id; with build true it builds the scaled sprites into slots i + 10 and then
     * frees their sources.
     */
    private static void loadSpriteSet(boolean build) {
        for (int i = 0; i < pointsA.length; i++) {
            if (pointsA[i] != null) {
                short spriteId = pointsA[i][0];
                short spriteArg = pointsA[i][1];
                if (build) {
                    int mode = 4;
                    // Mode 4 is used for every spawn entry except sprite id 22, which gets mode 1.
                    if (spriteId == 22) {
                        mode = 1;
                    }
                    buildScaledSprite(i + 10, spriteId, spriteArg, -1, -1, mode);
                } else {
                    flagArray[spriteId] = true;
                }
                short linkedId;
                // The negative-id check and the !build test make this mark linked sprites only in
                // the non-build pass.
                if (altTiles[i] != null && (linkedId = altTiles[i][0]) >= 0 && !build) {
                    flagArray[linkedId] = true;
                }
            }
        }
        // The sources are cleared in a second loop, after every scaled sprite is built, so two
        // spawn entries naming the same sprite id both find it present.
        if (build) {
            for (int i = 0; i < pointsA.length; i++) {
                if (pointsA[i] != null) {
                    short id;
                    short index = id = pointsA[i][0];
                    sprites[index] = null;
                }
                Sprite sprite;
                // Unlike the marking pass there is no check for a negative id here, so in build
                // mode every linked id must index a loaded sprite; its frame 0 is built and its
                // source data released only while sourceData is still held.
                if (altTiles[i] != null && (sprite = sprites[altTiles[i][0]]).pixelData != null) {
                    sprite.cacheImages(0, 0, -1, -1);
                    sprite.releaseData();
                }
            }
        }
        System.gc();
    }

    // Mixes two colours channel by channel; alpha runs from 0 (only c2) to 256 (only c1).
    private static int blendColor(int c1, int c2, int alpha) {
        int mask = 16711680;
        int result = -16777216;
        if (alpha <= 0) {
            return c2;
        }
        if (alpha >= 256) {
            return c1;
        }
        // The mask walks 0xFF0000, 0xFF00 and 0xFF, weighting each channel; the alpha byte stays
        // 0xFF from the initial value. Example: red 0xFF0000 over blue 0x0000FF at alpha 128 gives
        // 0x7F0000 plus 0x7F, so 0xFF7F007F. A red product can pass the int range, but the shift
        // and mask keep only its correct channel bits.
        for (; mask > 0; mask >>= 8) {
            result |= (c1 & mask) * alpha + (c2 & mask) * (256 - alpha) >> 8 & mask;
        }
        return result;
    }

    /**
     * Loads sprite data id; with all set, every frame is prebuilt and the source data freed,
     * otherwise frames are left to be built later from the retained data.
     */
    private static Sprite createSprite(int id, boolean all, int x, int y) {
        Sprite sprite;
        (sprite = new Sprite()).load(DataReader.loadEntry(id), 0, 0, -1);
        if (all) {
            for (int i = 0; i < sprite.paletteCount; i++) {
                sprite.cacheImages(i, 0, -1, -1);
            }
            sprite.releaseData();
        }
        return sprite;
    }

    /**
     * Lazy: a slot already filled is kept as is, even if it was created with a different all flag.
     */
    private static void ensureSprite(int id, boolean all) {
        if (sprites[id] == null) {
            sprites[id] = createSprite(id, all, 0, -1);
        }
    }

    // Performs one step of loading per call; returns true once the last step is done.
    private static boolean runLoadPhase(boolean direct) {
        if (!hasItems) {
            // With direct false a loadStep of 0 maps onto the first case; with direct true
            // loadStep itself must already be 21.
            switch (direct ? phase : phase + 21) {
                // Frees the images and sprite 29 that runUnloadPhase loads, making room for the
                // sprites loaded below.
                case 21:
                    if (bgImage != null) {
                        bgImage = null;
                    }
                    if (bottomBar != null) {
                        bottomBar = null;
                    }
                    if (sprites[29] != null) {
                        sprites[29].releaseAll();
                        sprites[29] = null;
                    }
                    for (int i = 21; i < 26; i++) {
                        buttonImages2[i] = null;
                    }
                    break;
                case 22:
                    // Archive "/5" stays open through the sprite steps and is closed only in the
                    // final step; steps 32 and 33 match no case and just advance loadStep.
                    DataReader.open("/5");
                    break;
                case 23:
                    ensureSprite(45, true);
                    break;
                case 24:
                    ensureSprite(44, true);
                    break;
                case 25:
                    ensureSprite(33, true);
                    break;
                case 26:
                    ensureSprite(35, true);
                    break;
                case 27:
                    ensureSprite(38, true);
                    break;
                case 28:
                    ensureSprite(36, true);
                    break;
                case 29:
                    ensureSprite(41, true);
                    break;
                case 30:
                    ensureSprite(34, true);
                    break;
                case 31:
                    ensureSprite(39, true);
                    break;
                // Returns true without advancing loadStep. When altSetLoaded is already set, every
                // call only advances loadStep and returns false.
                case 34:
                    ensureSprite(46, false);
                    DataReader.close();
                    System.gc();
                    return true;
            }
        }
        phase++;
        System.gc();
        return false;
    }

    // Performs one step of unloading per call; returns true once the last step is done.
    private static boolean runUnloadPhase(boolean direct) {
        if (hasItems) {
            switch (direct ? phase : phase + 21) {
                case 21:
                    // Disposes the nine sprites that runLoadPhase loads, before sprite 29 and
                    // images 21 to 25 take their memory.
                    if (sprites[45] != null) {
                        sprites[45].releaseAll();
                        sprites[45] = null;
                    }
                    if (sprites[44] != null) {
                        sprites[44].releaseAll();
                        sprites[44] = null;
                    }
                    if (sprites[33] != null) {
                        sprites[33].releaseAll();
                        sprites[33] = null;
                    }
                    if (sprites[35] != null) {
                        sprites[35].releaseAll();
                        sprites[35] = null;
                    }
                    if (sprites[38] != null) {
                        sprites[38].releaseAll();
                        sprites[38] = null;
                    }
                    if (sprites[36] != null) {
                        sprites[36].releaseAll();
                        sprites[36] = null;
                    }
                    if (sprites[34] != null) {
                        sprites[34].releaseAll();
                        sprites[34] = null;
                    }
                    if (sprites[41] != null) {
                        sprites[41].releaseAll();
                        sprites[41] = null;
                    }
                    if (sprites[39] != null) {
                        sprites[39].releaseAll();
                        sprites[39] = null;
                    }
                    break;
                case 22:
                    DataReader.open("/5");
                    break;
                case 23:
                    // Sprite 29 comes from "/5", which is closed before "/4" is opened for the
                    // images.
                    ensureSprite(29, true);
                    DataReader.close();
                    break;
                case 24:
                    DataReader.open("/4");
                    break;
                case 25:
                    buttonImages2[21] = DataReader.loadImage(21);
                    break;
                case 26:
                    buttonImages2[22] = DataReader.loadImage(22);
                    break;
                case 27:
                    buttonImages2[23] = DataReader.loadImage(23);
                    break;
                case 28:
                    buttonImages2[24] = DataReader.loadImage(24);
                    break;
                case 29:
                    buttonImages2[25] = DataReader.loadImage(25);
                    break;
                case 30:
                    // Like runLoadPhase, the last step returns true without advancing loadStep,
                    // and when altSetLoaded is false every call only advances it.
                    DataReader.close();
                    System.gc();
                    return true;
            }
        }
        phase++;
        System.gc();
        return false;
    }

    // Performs one step of the main loading sequence; returns true when it has finished.
    private static boolean stepLoading() {
        // Steps 0 and 8, and any step past 21, take the default branch: for a return to 37 or 60
        // that ends loading at once without advancing loadStep, otherwise it is an empty step.
        switch (phase) {
            case 1:
                DataReader.open("/3");
                DataReader.loadTexts(0);
                DataReader.close();
                break;
            case 2:
                slots = new int[6];
                break;
            case 3:
                initEntityTable();
                entryValues = new int[buildingCount];
                DataReader.open("/6");
                index = 0;
                break;
            case 4:
                // One entity per call: decrementing loadStep cancels the increment at the end, so
                // this case repeats until loadIndex reaches entityCount, and only then is "/6"
                // closed.
                if (index < buildingCount) {
                    int current = index;
                    // Only the first int of each record is kept; the rest of the record is read
                    // past, a block of 13 bytes, one of 2n + 11 bytes, six blocks of 3n bytes and
                    // a trailing list of ints.
                    DataReader.seekEntry(levelGrid[current][0]);
                    entryValues[current] = DataReader.readUnsignedByte();
                    DataReader.skip(13);
                    DataReader.skip(DataReader.readUnsignedByte() * 2 + 11);
                    for (int i = 0; i < 6; i++) {
                        int count;
                        DataReader.skip((count = DataReader.readUnsignedByte()) * 3);
                    }
                    DataReader.readUnsignedByte();
                    int subCount = DataReader.readUnsignedByte();
                    for (int i = 0; i < subCount; i++) {
                        DataReader.readUnsignedByte();
                    }
                    phase--;
                    index++;
                    break;
                }
                DataReader.close();
                break;
            case 5:
                DataReader.open("/4");
                break;
            case 6:
                if (lastKeyCode == 17) {
                    currentPanel = new Sprite();
                    (currentPanel = createSprite(1, true, 0, -1)).setPalette(0);
                }
                break;
            case 7:
                buttonImages2[26] = DataReader.loadImage(26);
                break;
            case 9:
                DataReader.open("/5");
                break;
            case 10:
                // Repeats with no work until loadIndex reaches entityCount, then resets it so step
                // 11 starts from entity 0.
                if (index < buildingCount) {
                    phase--;
                    index++;
                } else {
                    index = 0;
                }
                break;
            case 11:
                if (index < buildingCount) {
                    // One entity sprite per call, loaded without prebuilt frames.
                    ensureSprite(levelGrid[index][2], false);
                    index++;
                    phase--;
                } else {
                    index = 0;
                }
                break;
            case 12:
                ensureSprite(30, true);
                break;
            case 13:
                // Loads sprites 27 to 47 except ids 45, 33, 44, 35, 38, 36, 34 and 41, which
                // runLoadPhase loads.
                for (int i = 27; i < 48; i++) {
                    if (i != 45 && i != 33 && i != 44 && i != 35 && i != 38 && i != 36 && i != 34 && i != 41) {
                        ensureSprite(i, true);
                    }
                }
                break;
            case 14:
                int start = 0;
                int max;
                Math.max(max = Math.max(0, buildingCount), countdown);
                break;
            case 15:
                levelData = new byte[animTimer2][][];
                mapLayers = new int[animTimer2][][];
                DataReader.open("/2");
                // Each group's block starts at its groupTable offset with an item count; item
                // fields are stored in file order into columns 0, 6, 7, 8, 1, 9, 2, 3, 4, 5,
                // followed by 32 raw bytes and two skipped blocks of 5n and 2m bytes.
                for (int i = 0; i < animTimer2; i++) {
                    DataReader.seekEntry(resourceIds[i][0]);
                    int itemCount = DataReader.readUnsignedByte();
                    levelData[i] = new byte[itemCount][32];
                    mapLayers[i] = new int[itemCount][10];
                    for (int j = 0; j < itemCount; j++) {
                        mapLayers[i][j][0] = DataReader.readUnsignedByte();
                        mapLayers[i][j][6] = DataReader.readShort();
                        mapLayers[i][j][7] = DataReader.readShort();
                        mapLayers[i][j][8] = DataReader.readShort();
                        mapLayers[i][j][1] = DataReader.readUnsignedByte();
                        mapLayers[i][j][9] = DataReader.readUnsignedByte();
                        mapLayers[i][j][2] = DataReader.readUnsignedByte();
                        mapLayers[i][j][3] = DataReader.readShort();
                        mapLayers[i][j][4] = DataReader.readUnsignedByte();
                        mapLayers[i][j][5] = DataReader.readUnsignedByte();
                        DataReader.read(levelData[i][j], 0, 32);
                        DataReader.skip(DataReader.readUnsignedByte() * 5);
                        int skipCount;
                        DataReader.skip((skipCount = DataReader.readShort()) << 1);
                        // Items whose column 0 is 3 have columns 6 to 8 scaled by 1000, so a
                        // stored 5 becomes 5000.
                        if (mapLayers[i][j][0] == 3) {
                            mapLayers[i][j][6] *= 1000;
                            mapLayers[i][j][7] *= 1000;
                            mapLayers[i][j][8] *= 1000;
                        }
                    }
                }
                DataReader.close();
                break;
            case 16:
                DataReader.open("/7");
                // Banks 0, 1 and 6 are the same ones that releaseAll unloads.
                DataReader.loadSound(0);
                DataReader.loadSound(1);
                DataReader.loadSound(6);
                DataReader.close();
                break;
            case 17:
                // gameMode 37 selects level 1; every other mode selects level 0, and the sound
                // volume is applied after either.
                if (lastKeyCode == 37) {
                    DataReader.prepareSound(1, 0);
                } else {
                    DataReader.prepareSound(0, 0);
                }
                applySoundVolume();
                break;
            case 18:
            case 19:
            case 20:
                break;
            // Unlike the phase methods, this final step advances loadStep itself before returning
            // true, leaving it at 22.
            case 21:
                phase++;
                System.gc();
                return true;
            default:
                if (lastKeyCode == 37 || lastKeyCode == 60) {
                    return true;
                }
                break;
        }
        phase++;
        System.gc();
        return false;
    }

    /**
     * Undoes the loading: the off-screen buffer, sprite slots 0 to 53 (so sprites must have at
     * least 54 entries), images 21 to 26, DataReader tables, level and banks, item data and layer
     * sprite 1.
     */
    private static void releaseAll() {
        backGraphics = null;
        backBuffer = null;
        for (int i = 0; i < 54; i++) {
            if (sprites[i] != null) {
                // Each live sprite is disposed before its slot is cleared, so its frame data is
                // released rather than only dereferenced.
                sprites[i].releaseAll();
            }
            sprites[i] = null;
        }
        for (int i = 21; i < 27; i++) {
            buttonImages2[i] = null;
        }
        overlaySprite = null;
        iconSprite = null;
        bottomBar = null;
        overlayImage = null;
        bgImage = null;
        // Table 0, level 0 and banks 0, 1 and 6 match what loading steps 1, 16 and 17 loaded, and
        // DataReader is reset only after they are all released.
        DataReader.clearTexts(0);
        DataReader.stopSound(0);
        DataReader.unloadSound(0);
        DataReader.unloadSound(1);
        DataReader.unloadSound(6);
        levelData = null;
        entryValues = null;
        releaseSprite();
        DataReader.close();
        currentPath = null;
    }

/*
 * Loads one level in small numbered steps so the work can be spread over many calls. loadNextStep
 * runs the case chosen by phase, then normally advances phase by one and runs the garbage
 * collector. Steps that must repeat decrement phase and keep their progress in index, so the
 * trailing increment lands on the same step again. Early steps read strings, sound clips and a
 * binary level description from numbered resources into static fields. Later steps turn that data
 * into strip images and sprite images and wire the finished sprites into Sprite2's shared static
 * slots; a step may only rely on fields filled by lower-numbered steps, and only the last step
 * returns true.
 */

/**
 * All loader state lives in static fields, so only one level's data exists at a time, and steps
 * pass results to later steps through these fields rather than through arguments.
 */

    /**
     * Runs one step of loading; returns true once the last step is done.
     */
    private static boolean loadNextStep() {
        // A resource opened in one step can stay open across steps: /4 is opened in step 4 and
        // closed in step 8, and /5 is opened in step 12 and closed at the end of step 13, so steps
        // between them must not rely on another resource being current.
        switch (phase) {
            case 1:
                {
                    // Starts a load: unloadAssets runs first, then a fresh 54-entry flag array is
                    // made for steps 10 to 13.
                    unloadAssets();
                    flagArray = new boolean[54];
                    // Only when gameState2 is 1 are both messages cleared and reloaded from string
                    // table 3; an id of -1 leaves that message null, and messageB is also kept in
                    // codeText.
                    if (gameState2 == 1) {
                        messageA = null;
                        messageB = null;
                        DataReader.open("/3");
                        DataReader.loadTexts(3);
                        if (levelParamB != -1) {
                            codeText = messageB = DataReader.getText(levelParamB);
                        }
                        if (cachedTextId != -1) {
                            messageA = DataReader.getText(cachedTextId);
                        }
                        windowSize = 0;
                    }
                    // String table 1 is loaded in every state, after any table-3 lookups.
                    DataReader.open("/3");
                    DataReader.loadTexts(1);
                    break;
                }
            case 2:
                {
                    DataReader.open("/7");
                    // The clip id: when fadeDone is set it follows the state, 2 when gameState2 is
                    // 1 and 3 otherwise; when it is not set, Resources.random(2, 3) chooses it.
                    if (fadeDone) {
                        if (gameState2 == 1) {
                            difficulty = 2;
                        } else {
                            difficulty = 3;
                        }
                    } else {
                        difficulty = DataReader.random(2, 3);
                    }
                    // The chosen clip is loaded along with clips 4, 5 and 6 before it starts
                    // playing with argument 0.
                    DataReader.loadSound(difficulty);
                    DataReader.loadSound(4);
                    DataReader.loadSound(5);
                    DataReader.loadSound(6);
                    DataReader.prepareSound(difficulty, 0);
                    // Per-level working arrays sized 8 or 9, and two Sprite2 tables of 8 by 10;
                    // this method only allocates them.
                    indexBase = new int[8];
                    listY = new int[9];
                    costTable = new int[9];
                    listH = new int[9];
                    levelFlags = new int[8];
                    heights = new int[8];
                    colOffsets = new int[8];
                    actorHp = new int[9];
                    actorAtk = new int[8];
                    actorDef = new int[9];
                    actorSpeed = new int[9];
                    actorAnim = new short[8];
                    actorSprites = new Car[8][10];
                    actorFrames = new short[8];
                    cardsB = new Car[8][10];
                    bulletX = new int[9];
                    bulletY = new int[9];
                    bulletDir = new int[9];
                    break;
                }
            case 3:
                {
                    // Reads the level entry chosen by currentLevel2 from resource /2 field by
                    // field; the order of reads is the data layout, so adding, dropping or
                    // reordering a read shifts every later field.
                    int levelId = currentLevel2;
                    int offset = 0;
                    int entryId = levelId;
                    try {
                        DataReader.open("/2");
                        DataReader.seekEntry(entryId);
                        int sectionCount = DataReader.readUnsignedByte();
                        int firstCount = 0;
                        for (int n = 0; n < sectionCount; n++) {
                            // Each section is 7 skipped bytes, a count byte (kept only for section
                            // 0 as firstCount), 38 skipped bytes, a byte n followed by n five-byte
                            // records, then a short count and that many shorts; a later section
                            // with count 3 skips 6 bytes of shorts.
                            DataReader.skip(7);
                            if (n == 0) {
                                firstCount = DataReader.readUnsignedByte();
                            } else {
                                DataReader.readUnsignedByte();
                            }
                            DataReader.skip(38);
                            DataReader.skip(DataReader.readUnsignedByte() * 5);
                            int entryCount = DataReader.readShort();
                            if (n == 0) {
                                // Only section 0's shorts are kept, in itemData; later in this
                                // step any zero among them is replaced by that entry's tile code.
                                itemData = new short[entryCount];
                                for (int k = 0; k < entryCount; k++) {
                                    short value = (short) DataReader.readShort();
                                    itemData[k] = value;
                                }
                            } else {
                                DataReader.skip(entryCount << 1);
                            }
                        }
                        (headerInts = new int[7])[0] = DataReader.readUnsignedByte();
                        // headerInts[0] and [1] choose the background image and the sprite loaded
                        // in step 4.
                        headerInts[1] = DataReader.readUnsignedByte();
                        originX = 0 + DataReader.readUnsignedByte();
                        originY = 0 + DataReader.readUnsignedByte();
                        scaleX = DataReader.readUnsignedByte();
                        scaleY = DataReader.readUnsignedByte();
                        // Colours are stored as three bytes and made opaque.
                        bgColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        // With bytes 0x12, 0x34 and 0x56 each colour here becomes 0xff123456.
                        borderColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        textColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        roadColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        fogColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        fogStart = DataReader.readShort();
                        // headerInts[2] and [3] are the texture ids step 5 loads, and [4] to [6]
                        // are the depth scale, near limit and far limit used by step 6.
                        headerInts[2] = DataReader.readUnsignedByte();
                        headerInts[3] = DataReader.readUnsignedByte();
                        headerInts[4] = DataReader.readShort();
                        headerInts[5] = DataReader.readShort();
                        headerInts[6] = DataReader.readShort();
                        hudColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        hudShadowColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        // Three bytes are read and discarded so the reads that follow stay in step
                        // with the data.
                        DataReader.readUnsignedByte();
                        DataReader.readUnsignedByte();
                        DataReader.readUnsignedByte();
                        cellWidth = DataReader.readShort();
                        cellHeight = DataReader.readShort();
                        titleColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        markerColorB = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        byte packed;
                        // Splits one byte: bits 4 to 6 go to byteValue and bits 0 to 3 to
                        // bonusPoints2; for 0x3B that gives 3 and 0xB.
                        byteValue = (byte) (((packed = (byte) DataReader.readUnsignedByte()) & 0x70) >> 4);
                        bonusPoints2 = (byte) (packed & 0xf);
                        // cursorMode is twice cellWidth divided by byteValue, and carLevel is
                        // minus half of cursorMode * byteValue plus half of cursorMode; for
                        // cellWidth 100 and byteValue 3, cursorMode is 66 and carLevel is -99 + 33
                        // = -66.
                        carLevel = -((cursorMode = (cellWidth << 1) / byteValue) * byteValue) / 2 + cursorMode / 2;
                        bitCount = 0;
                        // Counts set bits among the lowest byteValue bits; with bonusPoints2 0xB
                        // (1011) and byteValue 3, bits 0 and 1 are set and bit 2 is clear, so
                        // bitCount is 2.
                        for (int n = 0; n < byteValue; n++) {
                            if ((bonusPoints2 >> n & 1) == 1) {
                                bitCount++;
                            }
                        }
                        accentColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        fadeColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        if ((transparentIndex = DataReader.readUnsignedByte()) == 255) {
                            transparentIndex = -1;
                        }
                        bannerColorA = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        bannerColorB = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        highlightColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        stripeColorB = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        alertColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        arrowBaseOffset = DataReader.readShort();
                        arrowOffsetScale = DataReader.readShort();
                        arrowWidthScale = DataReader.readShort();
                        glowColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        glowAltColor = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                        rate = DataReader.readShort();
                        delay = DataReader.readUnsignedByte();
                        glowB = DataReader.readUnsignedByte();
                        glowC = DataReader.readUnsignedByte();
                        // Each palette entry is a colour and two shorts; with a count of zero all
                        // three arrays become null, so readers must test for null.
                        if ((paletteCount = DataReader.readUnsignedByte()) != 0) {
                            bulletLife = new int[paletteCount];
                            bulletAnim = new short[paletteCount];
                            bulletFrame = new short[paletteCount];
                            for (int n = 0; n < paletteCount; n++) {
                                bulletLife[n] = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                                bulletAnim[n] = (short) DataReader.readShort();
                                bulletFrame[n] = (short) DataReader.readShort();
                            }
                        } else {
                            bulletLife = null;
                            bulletAnim = null;
                            bulletFrame = null;
                        }
                        int zoneCount;
                        // Each zone is four bytes followed by two shorts; when the count is not
                        // positive none of the four zone arrays is reassigned.
                        if ((zoneCount = DataReader.readShort()) > 0) {
                            spriteOffsets = new int[zoneCount];
                            yOffsets = new int[zoneCount];
                            pointsA = new short[zoneCount][];
                            altTiles = new short[zoneCount][];
                            for (int n = 0; n < zoneCount; n++) {
                                // 255 marks an absent value.
                                int raw0;
                                int first = (raw0 = DataReader.readUnsignedByte()) == 255 ? -1 : raw0;
                                int raw1;
                                int second = (raw1 = DataReader.readUnsignedByte()) == 255 ? -1 : raw1;
                                int raw2;
                                int third = (raw2 = DataReader.readUnsignedByte()) == 255 ? -1 : raw2;
                                int raw3;
                                int fourth = (raw3 = DataReader.readUnsignedByte()) == 255 ? -1 : raw3;
                                // pointsA[n] is made only when both of the first two values are
                                // present, and altTiles[n] only when both of the last two are;
                                // otherwise the slot stays null, and altTiles gets a third element
                                // set to 0.
                                if (first >= 0 && second >= 0) {
                                    pointsA[n] = new short[2];
                                    pointsA[n][0] = (short) first;
                                    pointsA[n][1] = (short) second;
                                }
                                if (third >= 0 && fourth >= 0) {
                                    altTiles[n] = new short[3];
                                    altTiles[n][0] = (short) third;
                                    altTiles[n][1] = (short) fourth;
                                    altTiles[n][2] = 0;
                                }
                                spriteOffsets[n] = DataReader.readShort();
                                yOffsets[n] = DataReader.readShort();
                            }
                        }
                        // Each path is a point list followed by a counted list of shape records.
                        if ((pathCount = DataReader.readShort()) > 0) {
                            compressedA = new byte[pathCount];
                            maps = new short[pathCount][][];
                            pathPoints = new short[pathCount][];
                            for (int n = 0; n < pathCount; n++) {
                                int pointCount;
                                // pointCount counts pairs, so 3 points read 6 shorts into
                                // pathPoints[n]; with 0 the entry stays null.
                                if ((pointCount = DataReader.readUnsignedByte()) > 0) {
                                    pathPoints[n] = new short[pointCount << 1];
                                    for (int k = 0; k < pathPoints[n].length; k++) {
                                        pathPoints[n][k] = (short) DataReader.readShort();
                                    }
                                }
                                // The shape count is kept in compressedA[n] and also sizes
                                // maps[n].
                                compressedA[n] = (byte) DataReader.readUnsignedByte();
                                maps[n] = new short[compressedA[n]][];
                                for (int k = 0; k < compressedA[n]; k++) {
                                    byte kind;
                                    // The kind byte fixes each record's size: kind 0 reads three
                                    // bytes, kinds 1 and 3 four shorts, kind 2 six shorts, each
                                    // stored after the kind itself; any other kind reads nothing
                                    // and leaves the entry null.
                                    if ((kind = (byte) DataReader.readUnsignedByte()) == 0) {
                                        maps[n][k] = new short[4];
                                        maps[n][k][0] = (short) kind;
                                        maps[n][k][1] = (short) DataReader.readUnsignedByte();
                                        maps[n][k][2] = (short) DataReader.readUnsignedByte();
                                        maps[n][k][3] = (short) DataReader.readUnsignedByte();
                                    } else if (kind == 1) {
                                        maps[n][k] = new short[5];
                                        maps[n][k][0] = (short) kind;
                                        maps[n][k][1] = (short) DataReader.readShort();
                                        maps[n][k][2] = (short) DataReader.readShort();
                                        maps[n][k][3] = (short) DataReader.readShort();
                                        maps[n][k][4] = (short) DataReader.readShort();
                                    } else if (kind == 2) {
                                        maps[n][k] = new short[7];
                                        maps[n][k][0] = (short) kind;
                                        maps[n][k][1] = (short) DataReader.readShort();
                                        maps[n][k][2] = (short) DataReader.readShort();
                                        maps[n][k][3] = (short) DataReader.readShort();
                                        maps[n][k][4] = (short) DataReader.readShort();
                                        maps[n][k][5] = (short) DataReader.readShort();
                                        maps[n][k][6] = (short) DataReader.readShort();
                                    } else if (kind == 3) {
                                        maps[n][k] = new short[5];
                                        maps[n][k][0] = (short) kind;
                                        maps[n][k][1] = (short) DataReader.readShort();
                                        maps[n][k][2] = (short) DataReader.readShort();
                                        maps[n][k][3] = (short) DataReader.readShort();
                                        maps[n][k][4] = (short) DataReader.readShort();
                                    }
                                }
                            }
                        }
                        // Each edge is a short weight, a byte, and two colours in the same
                        // three-byte form as above.
                        if ((edgeCount = DataReader.readShort()) > 0) {
                            difficultyTable = new int[edgeCount];
                            compressedB = new byte[edgeCount];
                            edgeColors = new int[edgeCount][2];
                            for (int n = 0; n < edgeCount; n++) {
                                difficultyTable[n] = DataReader.readShort();
                                compressedB[n] = (byte) DataReader.readUnsignedByte();
                                for (int k = 0; k < 2; k++) {
                                    edgeColors[n][k] = 0xff000000 | DataReader.readUnsignedByte() << 16 | (DataReader.readUnsignedByte() & 0xff) << 8 | DataReader.readUnsignedByte() & 0xff;
                                }
                            }
                        }
                        // itemIndex stores bytes that step 3 reads back with & 0xff, so values
                        // from 128 to 255 survive the signed byte cast.
                        if ((symbolCount = DataReader.readShort()) > 0) {
                            itemIndex = new byte[symbolCount];
                            enemyData = new short[symbolCount];
                            for (int n = 0; n < symbolCount; n++) {
                                itemIndex[n] = (byte) DataReader.readUnsignedByte();
                                enemyData[n] = (short) DataReader.readShort();
                            }
                        }
                        // Eight two-int slots for Sprite2 are made fresh on every load.
                        Car.slots = new int[8][];
                        for (int n = 0; n < 8; n++) {
                            Car.slots[n] = new int[2];
                        }
                        // After one ignored byte, firstCount blocks follow, each a short count and
                        // that many five-byte records, all skipped.
                        DataReader.readUnsignedByte();
                        for (int n = 0; n < firstCount; n++) {
                            DataReader.skip((lastCommand2 = DataReader.readShort()) * 5);
                        }
                        // This short is the entry count that sizes every per-entry array below and
                        // bounds the remaining loops of this step.
                        mapIndex = new int[lastCommand2 = DataReader.readShort()];
                        mapData = new int[lastCommand2];
                        levelBytes = new byte[lastCommand2];
                        for (int n = 0; n < lastCommand2; n++) {
                            // Two signed 5-bit angles and a 6-bit value packed in one short.
                            int packedAngles;
                            int angleA;
                            // A 5-bit field above 15 is taken as negative, and the angle is
                            // rescaled so 360 maps to 2048: raw 20 becomes -12, and (-12 << 11) /
                            // 360 = -24576 / 360 = -68 after truncation toward zero.
                            if ((angleA = (packedAngles = DataReader.readShort()) >> 11 & 0x1f) > 15) {
                                angleA -= 32;
                            }
                            mapIndex[n] = (angleA << 11) / 360;
                            int angleB;
                            if ((angleB = packedAngles >> 6 & 0x1f) > 15) {
                                angleB -= 32;
                            }
                            mapData[n] = (angleB << 11) / 360;
                            // The low 6 bits go to levelBytes unchanged.
                            levelBytes[n] = (byte) (packedAngles & 0x3f);
                        }
                        // Second pass, one tile code per entry; matching entries go into
                        // full-length scratch arrays, and the two counters track how many were
                        // found so the results can be trimmed afterwards.
                        cellCountY = 0;
                        cellCountX = 0;
                        int[] frameBuf = new int[lastCommand2];
                        int[] rowBuf = new int[lastCommand2];
                        int[] keyBuf = new int[lastCommand2];
                        int[] cueBuf = new int[lastCommand2];
                        int[] startBuf = new int[lastCommand2];
                        int[] lengthBuf = new int[lastCommand2];
                        for (int n = 0; n < lastCommand2; n++) {
                            short tileCode = (short) DataReader.readShort();
                            // itemData needs at least lastCommand2 entries here; a zero from
                            // section 0 takes this entry's tile code, while a nonzero value is
                            // kept.
                            if (itemData[n] == 0) {
                                itemData[n] = tileCode;
                            }
                            // Top nibble 0x1 (4096): for code 0x1005 the entry index and key 5 are
                            // appended to the first list.
                            if ((itemData[n] & 0xf000) == 4096) {
                                frameBuf[cellCountY] = 0;
                                rowBuf[cellCountY] = n;
                                keyBuf[cellCountY] = itemData[n] & 0x7ff;
                                cellCountY++;
                            }
                            // Top nibble 0x4 (16384): the low 11 bits index itemIndex to get a
                            // zone, and the entry is listed only when that zone's pointsA second
                            // value is 3; the zone must have pointsA set, since it is read without
                            // a null check.
                            if ((itemData[n] & 0xf000) == 16384) {
                                int itemSlot = itemIndex[itemData[n] & 0x7ff] & 0xff;
                                short kind;
                                if ((kind = pointsA[itemSlot][1]) == 3) {
                                    cueBuf[cellCountX] = 0;
                                    startBuf[cellCountX] = n;
                                    lengthBuf[cellCountX] = itemData[n] & 0x7ff;
                                    cellCountX++;
                                }
                            }
                        }
                        // Copies each list into arrays of exactly the counted length, so their
                        // length equals the count.
                        frameCounts = new int[cellCountY];
                        scoreRowsAltB = new int[cellCountY];
                        keyTable = new int[cellCountY];
                        for (int n = 0; n < cellCountY; n++) {
                            frameCounts[n] = frameBuf[n];
                            scoreRowsAltB[n] = rowBuf[n];
                            keyTable[n] = keyBuf[n];
                        }
                        cueIndices = new int[cellCountX];
                        cueStarts = new int[cellCountX];
                        cueLengths = new int[cellCountX];
                        for (int n = 0; n < cellCountX; n++) {
                            cueIndices[n] = cueBuf[n];
                            cueStarts[n] = startBuf[n];
                            cueLengths[n] = lengthBuf[n];
                        }
                        // One animation byte per entry follows the tile codes.
                        animBytes = new byte[lastCommand2];
                        for (int n = 0; n < lastCommand2; n++) {
                            animBytes[n] = (byte) DataReader.readUnsignedByte();
                        }
                        // imageSets and levelData2 get ten slots more than the zone count.
                        imageSets = new Image[zoneCount + 10][];
                        levelData2 = new byte[zoneCount + 10][];
                        // soundDefault is false only in states 3 and 4.
                        if (gameState2 != 4 && gameState2 != 3) {
                            soundDefault = true;
                        } else {
                            soundDefault = false;
                        }
                        // Resets frameCounter, then fills three four-entry tables with fixed
                        // starting values.
                        frameCounter = 0;
                        (hitX = new int[4])[0] = 280;
                        hitX[1] = 280;
                        hitX[2] = 260;
                        hitX[3] = 250;
                        (hitY = new int[4])[0] = 128;
                        hitY[1] = 128;
                        hitY[2] = 120;
                        hitY[3] = 115;
                        (hitTimer = new int[4])[0] = 0;
                        hitTimer[1] = 0;
                        hitTimer[2] = 10;
                        hitTimer[3] = 20;
                        // Resource /2 is closed after the last read; an exception anywhere in the
                        // parse goes to the catch, which ends the step, and phase still advances.
                        DataReader.close();
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
            case 4:
                {
                    // Opens resource /4, which stays open for step 5 and is closed in step 8.
                    DataReader.open("/4");
                    background = DataReader.loadImage(headerInts[0]);
                    currentSprite = createSprite(headerInts[1], true, 0, -1);
                    // rowBuffer holds one texture at a time, images the two textures, and
                    // buttonImages the two sets of 63 strips.
                    rowBuffer = new int[1024];
                    images = new Image[2];
                    buttonImages = new Image[2][63];
                    index = 0;
                    break;
                }
            case 5:
                // Loads the texture for headerInts[2] on the first pass and headerInts[3] on the
                // second; after the first, phase is stepped back so the same step runs again.
                images[index] = DataReader.loadImage(headerInts[2 + index]);
                if (++index < 2) {
                    phase--;
                    break;
                }
                // index goes back to 0 so step 6 starts with texture 0.
                index = 0;
                break;
            case 6:
                {
                    // Builds the road strips, one 2-pixel-high image per width from 22 to 518.
                    int slot = index++;
                    // Copies the texture into rowBuffer and then drops the Image, so only the
                    // pixel copy stays in memory while the strips are built.
                    readShiftedPixels(images[slot], rowBuffer, 0, 64, 0, 0, 64, 16);
                    images[slot] = null;
                    System.gc();
                    int[] pixels = rowBuffer;
                    Image[] strip = buttonImages[slot];
                    int farColor = textColor;
                    int nearColor = roadColor;
                    // Widths at or above farLimit blend toward textColor, widths at or below
                    // nearLimit toward roadColor, and widths between them get no tint.
                    int nearLimit = headerInts[5];
                    int farLimit = headerInts[6];
                    int depthScale = headerInts[4];
                    int farStart = farLimit;
                    int nearEnd = nearLimit;
                    int nearTint = nearColor;
                    int farTint = farColor;
                    int maxWidth = 518;
                    int minWidth = 22;
                    Image[] targets = strip;
                    int[] source = pixels;
                    int column = 0;
                    int imageIndex = 0;
                    // width takes 63 values, 22, 30 and so on up to 518, so imageIndex ends at 63
                    // and fills the whole set.
                    for (int width = 22; width <= 518; width += 8) {
                        int mix = 0;
                        int tint = 0;
                        // mix is an 8-bit weight: with farStart 400, width 470 gives 70 * 256 /
                        // 118 = 151; on the near side it is 256 at width 22 and 0 at nearEnd.
                        if (width >= farStart) {
                            mix = (width - farStart << 8) / (518 - farStart);
                            tint = farTint;
                        } else if (width <= nearEnd) {
                            mix = (width - nearEnd << 8) / (22 - nearEnd);
                            tint = nearTint;
                        }
                        int distance;
                        int scaled;
                        // 256000 / width shrinks as width grows; for width 22 and depthScale 100
                        // it gives 11636 * 15 / 100 = 1745, and 1745 % 16 = 1, so the strip starts
                        // at texture row 1.
                        int phaseOffset = (scaled = (distance = 256000 / width) * 15 / depthScale) % 16;
                        int[] dest = pixelBuffer2;
                        int mixAmount = mix;
                        int tintValue = tint;
                        int rows = 2;
                        int startPhase = phaseOffset;
                        int lineWidth = width;
                        int[] out = dest;
                        int[] src = source;
                        // step is a source advance in 8.8 fixed point: width / 2 steps of 32768 /
                        // width add up to about 16384, which is 64 << 8, so each half row crosses
                        // the full 64-pixel texture row; for width 22, step is 1489.
                        int step = 32768 / lineWidth;
                        for (int row = 0; row < 2; row++) {
                            int tile;
                            // Wraps startPhase + row into 0 to 15, and pos then points at the
                            // start of that texture row in 8.8 fixed point.
                            for (tile = startPhase + row; tile >= 16; tile -= 16) {}
                            int pos = tile * 64 << 8;
                            int rowOffset = row * lineWidth;
                            // Fills the row symmetrically from both edges toward the middle.
                            for (int x = 0; x < lineWidth >> 1; x++) {
                                // The fraction byte of pos weights a blend of this texel with the
                                // next one; at the last texel of a row (pos >> 8) + 1 is a
                                // multiple of 64, and the blend is skipped so the next row is not
                                // read.
                                int color = src[pos >> 8];
                                if (((pos >> 8) + 1) % 64 != 0) {
                                    int nextColor;
                                    color = blendColor(nextColor = src[(pos >> 8) + 1], color, pos & 0xff);
                                }
                                // The texel is then blended toward the chosen tint by mix and
                                // written to both the left position and its mirror on the right.
                                int shaded = blendColor(tintValue, color, mixAmount);
                                out[rowOffset + x] = shaded;
                                out[rowOffset + (lineWidth - x - 1)] = shaded;
                                pos += step;
                            }
                        }
                        // Turns the first width times 2 ints of pixelBuffer2 into a 2-row image,
                        // with processAlpha false so the alpha bytes are ignored.
                        targets[imageIndex++] = Image.createRGBImage(pixelBuffer2, width, 2, false);
                    }
                    // Repeats the step until both textures have produced their strip sets.
                    if (index < 2) {
                        phase--;
                    }
                    break;
                }
            case 7:
                // Strip n's entry is its width divided by byteValue; for the 22-pixel strip and
                // byteValue 3 it is 7.
                imageOffsets = new short[63];
                for (int n = 0; n < 63; n++) {
                    if (buttonImages[0][n] != null) {
                        imageOffsets[n] = (short) (buttonImages[0][n].getWidth() / byteValue);
                    }
                }
                // Header values and the texture buffer are no longer needed after the strips
                // exist.
                headerInts = null;
                rowBuffer = null;
                System.gc();
                break;
            case 8:
                // Closes resource /4, opened in step 4.
                DataReader.close();
                break;
            case 9:
                // Called with false here and with true in step 21, after the sprites have been
                // built.
                loadSpriteSet(false);
                break;
            case 10:
                // Marks slots 3, 4 and 48 to 53; step 14 builds slots 3 and 4.
                flagArray[3] = true;
                flagArray[4] = true;
                flagArray[48] = true;
                flagArray[49] = true;
                flagArray[50] = true;
                flagArray[51] = true;
                flagArray[52] = true;
                flagArray[53] = true;
                break;
            case 11:
                // Marks slots 25, 26 and 30; step 15 builds slot 25.
                flagArray[25] = true;
                flagArray[26] = true;
                flagArray[30] = true;
                break;
            case 12:
                {
                    // loadTrackData picks the player's slot from levelGrid[tileData[0]][0]; it
                    // is kept in mainLayerIndex for steps 16, 17 and 19, and slot 5 is always
                    // marked for steps 17 and 18.
                    playerSprite = new Car(0);
                    int layer = mainLayerIndex = loadTrackData(levelGrid[tileData[0]][0], playerSprite);
                    flagArray[layer] = true;
                    flagArray[5] = true;
                    anchors = new Car[2];
                    for (int n = 0; n < 2; n++) {
                        anchors[n] = new Car(4);
                    }
                    if (hasTraffic && gameState2 != 3) {
                        // Slot 2 and aiCar exist only with hasTraffic outside state 3; step 20
                        // tests the same condition before using slot 2.
                        flagArray[2] = true;
                        (aiCar = new Car(2)).values = new short[12];
                        aiCar.values[6] = 120;
                        aiCar.values[9] = 200;
                    }
                    // ghostCar copies player, so player must already be set up, and then its
                    // values[9] is halved.
                    if (hasOpponent && gameState2 != 3) {
                        (ghostCar = new Car(1)).copyFrom(playerSprite);
                        ghostCar.values[9] /= 2;
                    }
                    System.gc();
                    // Slot 1 feeds fonts[1] in step 16; index restarts at 0, and /5 stays open for
                    // step 13, which closes it.
                    flagArray[1] = true;
                    index = 0;
                    DataReader.open("/5");
                    break;
                }
            case 13:
                // Loads the next flagged sprite, one per step.
                while (index < 54 && !flagArray[index]) {
                    index++;
                }
                if (index < 54) {
                    // Each call loads one flagged slot and repeats; slots 30 and 48 to 53 are
                    // loaded with true and have their pixels released at once, while the others
                    // are loaded with false and keep their pixels for later steps.
                    if (index != 48 && index != 49 && index != 50 && index != 51 && index != 52 && index != 53 && index != 30) {
                        ensureSprite(index, false);
                    } else {
                        ensureSprite(index, true);
                        sprites[index].releaseData();
                    }
                    index++;
                    phase--;
                    break;
                }
                // With no flagged slot left, index is reset and /5 is closed.
                index = 0;
                DataReader.close();
                break;
            case 14:
                // Every pixel in slot 4's first pixel array with any alpha bit set becomes
                // tintColor, which is opaque from its header read; fully transparent pixels keep
                // their value.
                for (int n = 0; n < sprites[4].palettes[0].length; n++) {
                    if ((sprites[4].palettes[0][n] & ~0xffffff) != 0) {
                        sprites[4].palettes[0][n] = fadeColor;
                    }
                }
                // Each sprite builds its images and then releases its pixels; every build in this
                // method keeps that order.
                sprites[3].cacheImages(0, 0, -1, -1);
                sprites[3].releaseData();
                sprites[4].cacheImages(0, 0, -1, -1);
                sprites[4].releaseData();
                break;
            case 15:
                sprites[25].cacheImages(0, 0, -1, -1);
                sprites[25].releaseData();
                break;
            case 16:
                // fonts[1] takes slot 1 with the shared colour map and curve 1 before its images
                // are built.
                fonts[1] = sprites[1];
                fonts[1].charMap = shortTable;
                fonts[1].spacing = curveTable[1];
                fonts[1].cacheImages(0, 0, -1, -1);
                fonts[1].releaseData();
                // Sets the static Sprite2 references, so later Sprite2 code uses the car, shadow
                // and light slots loaded in step 13.
                activeSprite = sprites[25];
                Car.carSprite = sprites[mainLayerIndex];
                Car.shadowSprite = sprites[3];
                Car.lightSprite = sprites[4];
                break;
            case 17:
                if (hasOpponent && gameState2 != 3) {
                    int tries = 0;
                    int variant;
                    // Picks a variant other than the current one when more than one exists.
                    while ((variant = DataReader.random(0, sprites[mainLayerIndex].paletteCount)) == cursorRow2 && cursorRows > 1) {}
                    // The drawn variant is applied, and frames from sequences 2 and 1 are linked;
                    // the second link also uses slot 5's frame for player.values[10], after slot
                    // 5's variant is forced to 0. With cursorRows at 1 or less the first draw is
                    // kept even when it equals cursorRow2.
                    sprites[mainLayerIndex].setPalette(variant);
                    int firstFrame = sprites[mainLayerIndex].getPieceIndex(2, 0);
                    buildScaledSprite(0, mainLayerIndex, firstFrame, -1, -1, 4);
                    int secondFrame = sprites[mainLayerIndex].getPieceIndex(1, 0);
                    sprites[5].paletteIndex = 0;
                    buildScaledSprite(1, mainLayerIndex, secondFrame, 5, sprites[5].getPieceIndex(playerSprite.values[10], 0), 1);
                }
                // index is reset so step 18 starts with pass 0.
                index = 0;
                break;
            case 18:
                {
                    Sprite effects = sprites[5];
                    short sequence;
                    if (index == 0) {
                        // Pass 0 builds every part of every frame in sequence player.values[10],
                        // and pass 1 those in values[11]; only these parts of slot 5 are built.
                        sequence = playerSprite.values[10];
                    } else {
                        sequence = playerSprite.values[11];
                    }
                    for (int n = 0; n < effects.getFrameType(sequence); n++) {
                        int frame = effects.getPieceIndex(sequence, n);
                        for (int k = 0; k < effects.getModuleType(frame); k++) {
                            int part = effects.getModuleFrame(frame, k);
                            effects.cacheImages(0, part, part, -1);
                        }
                    }
                    if (++index < 2) {
                        phase--;
                        break;
                    }
                    // After both passes slot 5 goes to Sprite2.effectSprite with variant 0 and
                    // leaves sprites, so this must come after step 17, which reads sprites[5].
                    effects.releaseData();
                    effects.paletteIndex = 0;
                    Car.effectSprite = effects;
                    sprites[5] = null;
                    break;
                }
            case 19:
                {
                    // Builds the player's slot for variant cursorRow2 only, and stores that
                    // variant in body.variant.
                    Sprite body = sprites[mainLayerIndex];
                    int variant = cursorRow2;
                    body.paletteIndex = cursorRow2;
                    body.cacheImages(variant, 0, -1, -1);
                    body.releaseData();
                    break;
                }
            case 20:
                // Links two frames from slot 2 and then drops slot 2, under the same condition
                // that created aiCar in step 12.
                if (hasTraffic && gameState2 != 3) {
                    buildScaledSprite(3, 2, 2, -1, -1, 3);
                    buildScaledSprite(2, 2, 1, -1, -1, 3);
                    sprites[2] = null;
                }
                System.gc();
                break;
            case 21:
                // Links a frame from slot 4, then runs loadSpriteSet with true now that the sprites
                // are ready.
                buildScaledSprite(5, 4, 1, -1, -1, 1);
                loadSpriteSet(true);
                break;
            case 22:
                // Makes a 172 by 30 offscreen image with its own Graphics and a one-entry score
                // array, then calls resetRace.
                bufferGraphics = (backgroundImage = Image.createImage(172, 30)).getGraphics();
                levelScores = new int[1];
                resetRace();
                break;
            case 23:
                // The only exit that returns true; phase is not advanced, and the sprite flags are
                // dropped.
                flagArray = null;
                System.gc();
                return true;
            // A phase outside 1 to 23 only advances.
            default:
                break;
        }
        // Every step except the last ends here; a step that subtracted one from phase runs again
        // on the next call.
        phase++;
        System.gc();
        return false;
    }

/*
 * Draws the racing HUD onto one shared static Graphics object and loads and frees the race's
 * assets. Assets are loaded one step per call through stepState. initLayout then sets up the bar
 * geometry and the starting dirty mask. renderFrame runs every frame and repaints only the
 * sections whose dirty bit is set, and most of those only when their value has changed since the
 * last pass. All state is static, so the helpers share the same origin, clip, flags and counters.
 * screenRefresh, set by setState3, decides where the panels are placed and whether one-shot bits
 * are cleared. unloadAssets drops every reference that the load created.
 */

/**
 * 游戏画布类，处理界面渲染
 */

    /**
     * Frees everything the load steps and initLayout created. It releases the DataReader groups
     * and packs first, then nulls the level arrays, then calls release() on the sprites, and
     * finally lets the garbage collector reclaim it all.
     */
    private static void unloadAssets() {
        rowBuffer = null;
        boostAmount = 0;
        DataReader.clearTexts(0);
        DataReader.stopSound(0);
        DataReader.unloadSound(difficulty);
        DataReader.unloadSound(4);
        DataReader.unloadSound(5);
        DataReader.unloadSound(6);
        // 释放所有游戏对象数组
        indexBase = null;
        listY = null;
        costTable = null;
        listH = null;
        levelFlags = null;
        heights = null;
        colOffsets = null;
        actorHp = null;
        actorAtk = null;
        actorDef = null;
        actorSpeed = null;
        actorAnim = null;
        actorFrames = null;
        // Inner rows are nulled before the outer array so that no other holder of a row keeps the
        // whole table alive.
        if (actorSprites != null) {
            for (int i = 0; i < actorSprites.length; i++) {
                actorSprites[i] = null;
            }
            actorSprites = null;
        }
        if (cardsB != null) {
            for (int i = 0; i < cardsB.length; i++) {
                cardsB[i] = null;
            }
            cardsB = null;
        }
        bulletX = null;
        bulletY = null;
        bulletDir = null;
        background = null;
        currentSprite = null;
        mapIndex = null;
        mapData = null;
        levelBytes = null;
        bulletLife = null;
        bulletAnim = null;
        bulletFrame = null;
        spriteOffsets = null;
        cueIndices = null;
        imageOffsets = null;
        if (pointsA != null) {
            for (int i = 0; i < pointsA.length; i++) {
                pointsA[i] = null;
            }
            pointsA = null;
        }
        if (altTiles != null) {
            for (int i = 0; i < altTiles.length; i++) {
                altTiles[i] = null;
            }
            altTiles = null;
        }
        itemIndex = null;
        enemyData = null;
        itemData = null;
        animBytes = null;
        if (buttonImages != null) {
            for (int i = 0; i < buttonImages.length; i++) {
                if (buttonImages[i] != null) {
                    for (int j = 0; j < buttonImages[i].length; j++) {
                        buttonImages[i][j] = null;
                    }
                }
                buttonImages[i] = null;
            }
            buttonImages = null;
        }
        compressedA = null;
        pathPoints = null;
        if (maps != null) {
            for (int i = 0; i < maps.length; i++) {
                if (maps[i] != null) {
                    for (int j = 0; j < maps[i].length; j++) {
                        maps[i][j] = null;
                    }
                    maps[i] = null;
                }
            }
            maps = null;
        }
        hitX = null;
        hitY = null;
        hitTimer = null;

        Car.carSprite = null;
        Car.shadowSprite = null;
        Car.lightSprite = null;
        Car.effectSprite = null;

        activeSprite = null;

        if (playerSprite != null) {
            playerSprite.release();
            playerSprite = null;
        }

        // rival and ghost are released only when their feature flag is set. If the flag is off,
        // the reference is left as it is.
        if (hasTraffic && aiCar != null) {
            aiCar.release();
            aiCar = null;
        }
        if (hasOpponent && ghostCar != null) {
            ghostCar.release();
            ghostCar = null;
        }
        if (anchors != null) {
            for (int i = 0; i < anchors.length; i++) {
                if (anchors[i] != null) {
                    anchors[i].release();
                    anchors[i] = null;
                }
            }
            anchors = null;
        }
        // 释放动画缓存（若缓存不为空）
        if (Car.slots != null) {
            for (int i = 0; i < Car.slots.length; i++) {
                Car.slots[i] = null;
            }
            Car.slots = null;
        }
        levelScores = null;
        if (levelData2 != null) {
            for (int i = 0; i < levelData2.length; i++) {
                levelData2[i] = null;
            }
            levelData2 = null;
        }
        if (imageSets != null) {
            for (int i = 0; i < imageSets.length; i++) {
                imageSets[i] = null;
            }
            imageSets = null;
        }
        backgroundImage = null;
        bufferGraphics = null;
        // 释放所有基础精灵（索引0～53）
        DataReader.close();
        // Only entries 0 to 53 are released. The sprites array itself is kept, so it must be at
        // least 54 long and must be refilled before renderFrame reads sprites[48] to sprites[53]
        // again.
        for (int i = 0; i < 54; i++) {
            if (sprites[i] != null) sprites[i].releaseAll();
            sprites[i] = null;
        }
        // 释放游戏对象相关数组
        difficultyTable = null;
        compressedB = null;
        edgeColors = null;
        // 释放地图精灵静态缓存
        Car.laneBytes = null;
        releaseSprite();
        // 提示垃圾回收
        System.gc();
    }

    // 分步加载资源，全部步骤完成时返回 true
    private static boolean stepState() {
        // Memory is reclaimed before every step, so each step starts with as much free heap as
        // possible.
        System.gc();
        // Each call runs at most one step. Numbers with no case only advance the counter, so steps
        // 6 to 8, for example, are empty calls between opening /4 and opening /5. Step 16 closes
        // the reader that was opened by the earlier open calls.
        switch (phase) {
            case 1:
                DataReader.open("/3");
                DataReader.loadTexts(0);
                DataReader.close();
                break;
            case 3:
                saveGame();
                break;
            case 5:
                DataReader.open("/4");
                break;
            case 9:
                DataReader.open("/5");
                break;
            case 15:
                ensureSprite(30, true);
                break;
            case 16:
                DataReader.close();
                break;
            case 17:
                // Returns true without advancing, so every later call also reports completion
                // while loadStep stays at 17.
                return true;
            default:
                break;
        }
        phase++;
        return false;
    }

    // 仅当当前没有效果在进行，或新效果的优先级不低于当前效果时才替换
    static void queueEffect(int duration, int x, int y, int priority) {
        // A tie goes to the newcomer. For example, if an effect with priority 3 is running, a
        // request with priority 2 is ignored and one with priority 3 restarts the effect with
        // effectStep back at 1.
        if (queueDelay <= 0 || queuedPrio <= priority) {
            queuedType = duration;
            queuedX = x;
            queuedY = y;
            queuedPrio = priority;
            queuedActive = 1;
            queueDelay = duration;
        }
    }

    private static void resetOrigin() {
        // Clearing the time left lets the next queueEffect succeed whatever its priority, and the
        // origin goes back to the untranslated position.
        queueDelay = 0;
        translateOrigin(0, 0);
    }

    private static void translateOrigin(int newX, int newY) {
        // Graphics.translate adds to the current origin, so only the difference is applied. If the
        // origin is at (5, 3), translateOrigin(0, 0) calls translate(-5, -3) and then stores (0,
        // 0).
        screenGraphics.translate(newX - menuPage, newY - menuRow);
        menuPage = newX;
        menuRow = newY;
    }

    /**
     * The 148-pixel band that starts at y 36 ends at 184, where the bottom strip drawn by
     * renderFrame begins. Drawing is therefore limited to the area between the two filled bands.
     */
    private static void setPanelClip() {
        // 主游戏区域裁剪：跳过顶部 36 像素的 HUD 区域
        setClipRect(0, 36, 176, 148);
    }

    // 横向始终覆盖整个屏幕宽度
    private static void setClipRect(int x, int y, int w, int h) {
        // Subtracting the stored origin turns y into an absolute screen position. With the origin
        // at (0, 10), y 36 becomes 26 in translated terms, which is absolute row 36. The x and w
        // arguments are not read.
        screenGraphics.setClip(0 - menuPage, y - menuRow, 176, h);
    }

    private static void initLayout(int mode, int flags) {
        dirtyFlags = flags;
        // Mode 0 resets screenRefresh and moves the panels outside the clip until the mode is
        // changed to 2.
        setState3(0);

        // dirtyFlags and drawFlags both get bit 0x800 added. drawFlags keeps this starting mask,
        // and the lap panel in renderFrame later reads it.
        drawFlags = dirtyFlags |= 0x800;

        chargeCap = sprites[50].getFrameWidth(0);
        iconH = sprites[50].getFrameHeight(0);

        // Percentage of the split given to the secondary bar. Without customSplit both sides get
        // 50.
        int value = needsRepaint ? DataReader.min(listOffset, 100) : 50;

        // Weights are in 4096 fixed point. A split of 50 gives 2048 to each side, and 25 gives
        // 3072 to the primary side and 1024 to the secondary side.
        int primaryWeight = 4096 * (100 - value) / 100;
        int secondaryWeight = value * 4096 / 100;

        int primary = clampRange(coinsCap, lifeCap, primaryWeight) * 3;
        int secondary = clampRange(ammoCap, rateHighB, secondaryWeight);

        // clampRange results are treated as percentages of the frame width of sprites[50]. A
        // result of 50 with barW1 60 gives a width of 30.
        barW1 = primary * chargeCap / 100;
        barW2 = secondary * chargeCap / 100;

        hud = new Hud(sprites[50], 0, 0, null);
        hud.setAnimation(0, -1);

        chargeDisplay = 0;
        charge = 0;

        // Both counters start from the same stored value, so they are equal at the start of the
        // level.
        prevCoins = coinCount = DataReader.scale(0);

        digitBox = new Hud(sprites[52], 0, 0, null);
        digitBox.setAnimation(0, -1);

        // Divisor for the idle timer fill in renderFrame, so it must stay nonzero.
        idleLimit = 728;
        idleTicks = 0;
        timerW = sprites[51].getFrameWidth(1);
        timerH = sprites[51].getFrameHeight(1);

        levelLabel = DataReader.getText(176);

        ammoIcon = 1;

        // With ammo equal to maxAmmo, the HUD value ammoScale*ammo/maxAmmo starts at 500. At 256
        // ammo it would show 250.
        ammo = 512;
        maxAmmo = 512;
        ammoScale = 500;
    }

    private static void renderFrame() {
        // Mode 1 forces a full redraw, because the repaint block below runs whenever wasShown is
        // false.
        if (boostAmount == 1) showHud = false;

        // Resets the translation first, so that every coordinate below is absolute.
        translateOrigin(0, 0);

        setClipRect(0, 0, 176, 208);

        if (finishTimer > 0) {
            sprites[26].drawModule(screenGraphics, 3, 88, 104, 0);
        }

        // Repaints the top band, the bottom band and the bottom sprite. It then rebuilds the dirty
        // mask from levelScoresY plus 0x800. hudRedrawRequested is a one-shot request for this repaint,
        // which is set when a message expires.
        if (forceRedraw || !showHud || hudRedrawRequested) {
            screenGraphics.setColor(bgColor);
            fillClippedRect(0, 0, 176, 36);
            screenGraphics.setColor(accentColor);
            fillClippedRect(0, 184, 176, 24);
            if (gameState != 98 || keyState != 4) {
                sprites[30].drawModule(screenGraphics, 8, 1, 206, 0);
            }
            updateHudMode();
            dirtyFlags = carEngineVal | 0x800;
            hudRedrawRequested = false;
            showHud = false;
            forceRedraw = true;
        }

        // In mode 0 only the outer bands are painted, and the panel sections are skipped.
        if (boostAmount == 0) {
            return;
        }

        if ((dirtyFlags & 0x0001) != 0) {
            screenGraphics.setColor(bgColor);
            screenGraphics.fillRect(1, 0, 25, 23);
            int iconX = difficulty2 + 1;
            fonts[1].drawModule(screenGraphics, iconX + 145, 1, 0, 0);
            drawText("/", 1, 30, 1, 17);
            drawText(new StringBuffer().append("").append(defaultDifficulty + 1).toString(), 1, 33, 1, 20);
            clearFlags(1);
        }

        // Redraws only when the whole-pixel charge width changes, while the bar is full, or on the
        // first shown frame.
        if ((dirtyFlags & 0x0008) != 0
                && (DataReader.fromFixed(chargeDisplay) != lastSlotValue || isChargeFull() || !showHud)) {
            int xx = 14;
            int yy = 193;
            if (isChargeFull()) {
                hud.setPosition(xx, yy);
                hud.draw();
            } else {
                sprites[50].drawModule(screenGraphics, 0, xx, yy, 0);
                int saveRx, saveRy, saveRw, saveRh;
                saveRx = screenGraphics.getClipX();
                saveRy = screenGraphics.getClipY();
                saveRw = screenGraphics.getClipWidth();
                saveRh = screenGraphics.getClipHeight();
                // 按当前数值裁剪填充部分
                setClip(xx, yy, DataReader.fromFixed(chargeDisplay), iconH);
                sprites[50].drawModule(screenGraphics, 1, xx, yy, 0);
                setClip(saveRx, saveRy, saveRw, saveRh);
            }
            lastSlotValue = DataReader.fromFixed(chargeDisplay);
        }

        // ==================== 进度条绘制 ====================
        if ((dirtyFlags & 0x0002) != 0 && (costA != lastHealth2 || !showHud)) {
            int barX = 46 + energyBarWidth2;
            int barY = 6;
            if (hasTimer) {
                sprites[48].drawModule(screenGraphics, 6, barX, barY, 0); // 底框

                int saveRx, saveRy, saveRw, saveRh;
                // 保存当前裁剪区域
                saveRx = screenGraphics.getClipX();
                saveRy = screenGraphics.getClipY();
                saveRw = screenGraphics.getClipWidth();
                saveRh = screenGraphics.getClipHeight();
                // The fill is 62 pixels at gaugeMax. A gauge at half of its maximum shows 31
                // pixels.
                int fillWidth = (costA * 62) / costC;
                setClip(barX + 10, barY + 3, fillWidth, 11);
                sprites[48].drawModule(screenGraphics, 7, barX, barY, 0);
                setClip(saveRx, saveRy, saveRw, saveRh);

                // 按数值所在的三分段选择状态帧（0～2）
                int levelDiv = costC / 3;
                // Example: with gaugeMax 300, a value of 150 gives level 1 and 300 gives level 3,
                // which is capped to 2. gaugeMax below 3 makes levelDiv zero, so it must be at
                // least 3 whenever menuActive is set.
                int level = costA / levelDiv;
                if (level > 2) {
                    level = 2;
                }
                sprites[48].drawModule(screenGraphics, level + 0, barX, barY, 0);

                String a = new StringBuffer().append("").append(DataReader.fromFixed(costA)).append("/")
                        .append(DataReader.fromFixed(costC)).toString();
                fonts[0].drawText(screenGraphics, a, barX + 10 + 62 - 5, barY + 7, 24);
            }
            // Recorded even when menuActive is false, so no redraw happens until the value changes
            // again.
            lastHealth2 = costA;
        }

        // ==================== 金币绘制 ====================
        if ((dirtyFlags & 0x0010) != 0) {
            // Bit 0x4000 chooses the panel variant, 1 or 4, passed to drawScore. Both
            // variants redraw only when the coin count changes or the frame is not yet shown.
            if ((dirtyFlags & 0x4000) != 0) {
                if (coinCount != bonusValue || !showHud) {
                    drawScore(176 + energyBarWidth, 1);
                    bonusValue = coinCount;
                }
            } else {
                if (coinCount != bonusValue || !showHud) {
                    drawScore(176 + energyBarWidth, 4);
                    bonusValue = coinCount;
                }
            }
        }

        if ((dirtyFlags & 0x4000) != 0) {
            if ((dirtyFlags & 0x1000) != 0) {
                int xOffset = 100 + energyBarWidth;
                if ((dirtyFlags & 0x10) != 0) {
                    drawHud(xOffset, 12);
                } else {
                    drawHud(xOffset, 1);
                }
            }
        }

        // ==================== 计时绘制 ====================
        if ((dirtyFlags & 0x0100) != 0) {
            int xx, yy;
            xx = 100 + energyBarWidth;
            yy = 1;
            int iconW = sprites[53].getFrameHeight(2);
            sprites[53].getFrameWidth(2);
            // A current value below the stored record means a new run has started, so the record
            // is cleared.
            if (getSpeedLevel() < lastRecord) {
                lastRecord = 0;
            }
            // formatTimeMillis 会把格式化结果写入 timeText
            boolean betterThanLall = formatTimeMillis(getSpeedLevel(), true, true, false)
                    - formatTimeMillis(lastRecord, true, true, false) > 999;
            int laneW;
            // On the first lap, unless challengeType is 7, the lower row follows the comparison
            // above. After that it follows whether bestLapTime has changed since it was last
            // drawn.
            if (playerSprite.lap == 1 && challengeType != 7) {
                laneW = betterThanLall ? 1 : 0;
            } else {
                laneW = bestLapTime != lastSelected ? 1 : 0;
            }
            if (forceRedraw) {
                sprites[53].drawModule(screenGraphics, 2, xx, yy, 0);
                fonts[0].drawText(screenGraphics, DataReader.getText(27), xx + 34, yy + 3, 24);
                fonts[0].drawText(screenGraphics, DataReader.getText(28), xx + 34, yy + 15, 24);
            }
            if (forceRedraw || checkpointIndex > 0 || betterThanLall) {
                // The upper half and the lower half of the panel frame are redrawn separately, so
                // one row can be cleared without touching the other. The clip is then reset to the
                // full area.
                screenGraphics.setClip(136, 1, 40, iconW / 2);
                sprites[53].drawModule(screenGraphics, 2, xx, yy, 0);
            }
            if (forceRedraw || laneW != 0) {
                screenGraphics.setClip(136, 1 + iconW / 2, 40, iconW / 2);
                sprites[53].drawModule(screenGraphics, 2, xx, yy, 0);
            }
            screenGraphics.setClip(0, 0, 176, 208);

            if (checkpointIndex > 0) {
                checkpointIndex -= frameDelta2;
                int currentLapIndex = playerSprite.lap;
                int tmp;
                // Picks the last completed lap. On lap 3 this is lapTimes[1], past the final lap
                // it is the last entry, and before lap 2 it is 0.
                if (currentLapIndex < 2) {
                    tmp = 0;
                } else if (currentLapIndex > lapLimit) {
                    tmp = lapSplits[lapLimit - 1];
                } else {
                    tmp = lapSplits[currentLapIndex - 2];
                }
                formatTimeMillis(tmp, true, true, false);
                // 闪烁显示上一圈成绩
                if (flashDuration > 0) {
                    flashDuration -= frameDelta2;
                } else {
                    flashOn = !flashOn;
                    flashDuration = Config.blinkDelay;
                }
                if (flashOn) {
                    fonts[0].drawText(screenGraphics, new StringBuffer().append("").append(textBuffer).toString(), xx + 57, yy + 3, 17);
                }
            } else if (forceRedraw || betterThanLall) {
                formatTimeMillis(getSpeedLevel(), true, true, false);
                fonts[0].drawText(screenGraphics, new StringBuffer().append("").append(textBuffer).toString(), xx + 57, yy + 3, 17);
                // Stores what was drawn, so the next comparison only reacts to changes.
                lastRecord = getSpeedLevel();
            }
            if (forceRedraw || laneW != 0) {
                // Before the first lap starts, timeText keeps whatever the last format call left
                // in it.
                if (playerSprite.lap != 0) {
                    formatTimeMillis(bestLapTime, true, true, false);
                }
                fonts[0].drawText(screenGraphics, new StringBuffer().append("").append(textBuffer).toString(), xx + 57, yy + 15, 17);
                lastSelected = bestLapTime;
            }
        }
        // ==================== 圈数单独刷新 ====================
        if ((dirtyFlags & 0x0200) != 0) {
            int xx, yy;
            int laps;
            xx = 100 + energyBarWidth;
            yy = 1;
            // Keeps the displayed lap between 1 and lapCount. Lap 0 shows 1, and lap 4 of 3 shows
            // 3.
            if ((laps = playerSprite.lap) == 0) {
                laps = 1;
            } else if (playerSprite.lap > lapLimit) {
                laps = lapLimit;
            }
            sprites[53].getFrameHeight(3);
            int offset;
            // Without the timer bit in drawFlags, the lap panel moves up 24 pixels into the
            // timer's place.
            if ((drawFlags & 0x0100) != 0) {
                offset = 0;
            } else {
                offset = 24;
            }
            sprites[53].drawModule(screenGraphics, 3, xx, yy - offset, 0);
            fonts[0].drawText(screenGraphics, DataReader.getText(29), xx + 34, yy + 27 - offset, 24);
            fonts[0].drawText(screenGraphics, new StringBuffer().append("").append(laps).append(" / ").append(lapLimit).toString(), xx + 57,
                    yy + 27 - offset, 17);
            clearFlags(0x0200);
        }
        // ==================== 速度表绘制 ====================
        if ((dirtyFlags & 0x1000) != 0) {
            int yy = 140 + energyBarWidth + 40;
            int value = scaleValue(playerSprite.speed);
            if (value < 0) {
                value = 0;
            }
            // 数值变化较小时不重绘，避免数字频繁跳动
            if (value <= 30 || Math.abs(value - lastLevel2) >= 10 || forceRedraw) {
                lastLevel2 = value;
                sprites[52].drawModule(screenGraphics, 0, 129, yy, 0);
                sprites[52].drawModule(screenGraphics, metricUnits ? 21 : 22, 129, yy, 0);
                sprites[52].drawModule(screenGraphics, rankIds[Car.gear], 154, yy + 13, 0);
                // The value is split into hundreds, tens and units. 157 gives 1, 5 and 7, and
                // leading zeros are not drawn.
                int p1000 = value / 100;
                int p100 = (value - p1000 * 100) / 10;
                int p10 = value % 10;
                if (p1000 > 0) {
                    if (isChargeFull()) {
                        digitBox.setPosition(163, yy + 38);
                        digitBox.draw();
                    }
                    sprites[52].drawModule(screenGraphics, bonusIds[p1000], 124, yy + 18, 0);
                }
                if (p100 > 0 || p1000 > 0) {
                    sprites[52].drawModule(screenGraphics, bonusIds[p100], 128, yy + 18, 0);
                }
                sprites[52].drawModule(screenGraphics, bonusIds[p10], 132, yy + 18, 0);

                int xo = 25;
                int x = 0;
                // The needle tip is 12 pixels from the hub in the direction given by cameraX: from
                // the left (-1024) over the top to the right (0). The tip's y is capped at yy plus 25.
                x = DataReader.fromFixed(DataReader.cos(cameraX) * 12);
                xo = xo + x;

                int xmax = 24;
                int xint = 0;
                xint = DataReader.fromFixed(DataReader.sin(cameraX) * 12);
                xmax += xint;
                if (xmax > 25) xmax = 25;

                // 指针：先画阴影，再画指针本体
                screenGraphics.setColor(0x000000);
                drawLine(154, yy + 24 + 2, xo + 129, yy + xmax);
                drawLine(156, yy + 24, xo + 129, yy + xmax);

                screenGraphics.setColor(0xFF0016);
                drawLine(154, yy + 24, xo + 129, yy + xmax);
                drawLine(154, yy + 24 + 1, xo + 129, yy + xmax);
                drawLine(155, yy + 24, xo + 129, yy + xmax);
                drawLine(155, yy + 24 + 1, xo + 129, yy + xmax);

                // Keeps the angle that was last drawn.
                cameraY = cameraX;
            }
            clearFlags(0x00001000);
        }
        if ((dirtyFlags & 0x0080) != 0 && (ammo != lastAmmo || !showHud)) {
            // Subtracting the offset moves this panel left and out of the clip in modes 0 and 1.
            int xx = 4 - energyBarWidth;
            int yy = 3;
            if (ammo > 0) {
                sprites[49].drawModule(screenGraphics, ammoIcon, xx, yy, 0);

                fonts[0].drawText(screenGraphics, levelLabel, xx + 49, yy + 6, 17);
                int v = ammoScale * ammo / maxAmmo;
                fonts[0].drawText(screenGraphics, new StringBuffer().append("").append(v).append(" ").append(DataReader.getText(metricUnits ? 34 : 25)).toString(), xx + 49, yy + 17, 17);
            }
            lastAmmo = ammo;
        }

        if ((dirtyFlags & 0x0400) != 0) {
            int xx = 99 - energyBarWidth;
            int yy = 3;
            sprites[51].drawModule(screenGraphics, 1, xx, yy, 0);

            int saveRx, saveRy, saveRw, saveRh;
            // 保存当前裁剪区域
            saveRx = screenGraphics.getClipX();
            saveRy = screenGraphics.getClipY();
            saveRw = screenGraphics.getClipWidth();
            saveRh = screenGraphics.getClipHeight();
            // The clip starts lower as idleTicks grows, so the fill shrinks from the top. With
            // timerH 40, 364 of 728 ticks starts the clip 20 pixels down.
            int fillWidth = timerH * idleTicks / idleLimit;
            setClip(xx, yy + fillWidth, timerW, timerH);
            sprites[51].drawModule(screenGraphics, 0, xx, yy, 0);
            setClip(saveRx, saveRy, saveRw, saveRh);

            sprites[51].drawModule(screenGraphics, 2, xx, yy, 0);

            lastTimer = idleTicks;
        }
        // ==================== 动画弹窗绘制 ====================
        if ((dirtyFlags & 0x2000) != 0) {
            int xx = 88 - energyBarWidth;
            int yy = 34;
            // First the popup shows its text while popupTimer runs down. Then it plays sprites[25]
            // animation 0 one frame per call, and popupId -1 stops it once the last frame is
            // reached.
            if (popupId > 0) {
                if (popupTimer > 0) {
                    sprites[25].drawModule(screenGraphics, 0, xx, yy, 0);
                    fonts[0].setPalette(0);
                    fonts[0].drawText(screenGraphics, DataReader.getText(popupId), xx, yy + 4, 17);
                    popupTimer -= frameDelta2;
                } else {
                    int maxFrame = sprites[25].getFrameType(0);
                    sprites[25].drawPiece(screenGraphics, 0, popupFrame++, xx, yy, 0);
                    if (popupFrame >= maxFrame) {
                        popupId = -1;
                    }
                }
            }
        }
        // ==================== 消息显示绘制 ====================
        if (message != null && !firstRun2) {
            int delta = frameDelta2;
            // 处理消息自动消失
            if (messageArg > 0 && (messageElapsed += delta) >= messageArg) {
                message = null;
                messageArg = 0;
                messageElapsed = 0;
                hudRedrawRequested = true;
                debugMode = false;
            }
            if (message != null) {
                setClip(0, 0, 176, 208);
                int yy = 0;
                if (debugMode) yy = 50;
                // Draws the pre-rendered message centred on x 88 (HCENTER|TOP), 50 pixels lower in
                // debugMode.
                screenGraphics.drawImage(backgroundImage, 88, yy + 2, 17);
            }
        }
        // Only a drop below the stored value triggers the title, once for each new low.
        if (difficulty2 < bestStage) {
            bestStage = difficulty2;
            showTitle(DataReader.getText(55), 0x2000, 0);
        }
        // Only mode-2 frames count as shown, which turns on the change-only checks above from the
        // next frame onward.
        if (boostAmount == 2) {
            showHud = true;
        }
    }

    private static void clearFlags(int flags) {
        // Outside mode 2 the bits stay set, so one-shot sections such as the lap panel are drawn
        // again every frame.
        if (boostAmount == 2) {
            dirtyFlags &= ~flags;
        }
    }

    private static boolean isPlaying(int state) {
        // The result depends only on screenRefresh and is true just in mode 2.
        if (2 == boostAmount) {
            return true;
        }
        return false;
    }

    private static void setState3(int mode) {
        // Values other than 0 to 2 keep the current offsets but are still stored as the mode.
        switch (mode) {
            case 0:
            case 1:
                energyBarWidth = 100;
                energyBarWidth2 = 160;
                energy = 800;
                break;
            case 2:
                energyBarWidth = 0;
                energyBarWidth2 = 0;
                energy = 0;
                break;
            default:
                break;
        }
        boostAmount = mode;
    }


/*
 * Runs the per-frame logic and part of the drawing for cars moving along a looping track of
 * segments, on a 176x208 MIDP canvas. updateFrame moves the player and the optional AI and ghost
 * cars, works out a rank into difficulty2, and eases the camera, road curve and shake values.
 * updateGame then either drains energy until setState3(2) (boostAmount 1) or updates HUD counters,
 * each gated by one bit of dirtyFlags (boostAmount 2). Almost all state lives in static fields
 * shared by these methods: showMessage fills messageKind, messageLevel and messageBonus, and
 * updateGame's timer later pays and clears them. Fixed-point values use 4096 as one.
 */

/**
 * canvasGraphics is the only per-instance field; every other value is static and shared by all
 * instances.
 */

    private static void updateGame(int deltaTime) {
        boolean carChangedSeg;

        // The segment change is detected once here, before the switch, so the ammo and idle
        // counters below step at most once per new segment.
        if (playerSprite.segment != lastHealth) {
            lastHealth = playerSprite.segment;
            carChangedSeg = true;
        } else {
            carChangedSeg = false;
        }

        switch (boostAmount) {
            case 1:
                energy -= deltaTime;
                // Example: energy 400 gives bar widths of 50 and 80, half of the 100- and
                // 160-pixel full widths.
                energyBarWidth = (energy * 100) / 800;
                energyBarWidth2 = (energy * 160) / 800;
                // Clamps to zero and ends the game with code 2; the return skips any other work
                // for this frame.
                if (energy <= 0) {
                    energy = 0;
                    setState3(2);
                    return;
                }
                break;

            case 2:
                if ((dirtyFlags & 2) != 0) {
                    // menuMode 0 counts costA down by time, but only after menuDirty is cleared.
                    // Modes 1 and 2 step costA toward costB by rewardTotal without overshooting
                    // it. Example: costA 0, costB 10, rewardTotal 4 gives 4, 8, then 10.
                    switch (menuMode) {
                        case 0:
                            if (!hasBonus)
                                if ((costA -= deltaTime) < 0)
                                    costA = 0;
                            break;
                        case 1:
                            if (costB > costA)
                                if ((costA += rewardTotal) >= costB)
                                    costA = costB;
                            break;
                        case 2:
                            if (costB < costA)
                                if ((costA -= rewardTotal) <= costB)
                                    costA = costB;
                            break;
                        default:
                            break;
                    }
                    if (countdownTicks > 0)
                        countdownTicks -= deltaTime;
                }

                if ((dirtyFlags & 8) != 0) {
                    int currentDuration = frameDelta;
                    // frameDelta is the divisor for both steps, so it is forced to at least 1 to
                    // avoid dividing by zero.
                    if (currentDuration <= 0)
                        currentDuration = 1;
                    int chargeStep = barW1 / currentDuration;
                    int usageStep = barW2 / currentDuration;
                    if (playerSprite.crashed) {
                        chargeDisplay = 0;
                        charge = 0;
                    } else {
                        if (!playerSprite.braking && playerSprite.bumpTimer == 0) {
                            // Below threshold the gain is scaled by distance/threshold,
                            // multiplying before dividing. Example: chargeStep 40, distance 50,
                            // threshold 100 adds 20.
                            if (playerSprite.speed < maxChannel)
                                charge += chargeStep * playerSprite.speed / maxChannel;
                            else
                                charge += chargeStep;
                            if (charge > DataReader.toFixed(chargeCap))
                                charge = DataReader.toFixed(chargeCap);
                        } else {
                            // Charge drains twice as fast while airborne; a grounded but stopped
                            // car drains at the single rate.
                            int usageFactor = playerSprite.braking ? 2 : 1;
                            charge -= usageStep * usageFactor;
                            if (charge < 0)
                                charge = 0;
                        }
                        chargeDisplay = charge;
                    }
                    if (isChargeFull())
                        hud.refresh();
                }

                // Rolls the shown coin count up toward prevCoins, clamped so it never passes the
                // real total.
                if ((dirtyFlags & 0x10) != 0 && prevCoins > coinCount) {
                    coinCount += bonusValue;
                    if (coinCount > prevCoins)
                        coinCount = prevCoins;
                }

                if ((dirtyFlags & 0x800) != 0 && !firstRun2) {
                    // Falling back below finishDistance re-arms the finish hint so it can fire
                    // again.
                    if (playerSprite.speed < playerSprite.topSpeed) {
                        hintShown = false;
                        hintTime = 0;
                    }

                    if (playerSprite.altitude <= 0)
                        scoreCount = 0;
                    if (bestStage == -1)
                        bestStage = difficulty2;
                    if (playerSprite.slip == 0)
                        comboCount2 = 0;

                    // Only one message is raised per frame, in this order: pending announcement,
                    // rank improvement, airborne segment count, slip combo, finish hint.
                    if (announce) {
                        if (blinkOn)
                            showMessage(4, "", Config.messageTime * 3, -250, 2);
                        else
                            showMessage(4, DataReader.getText(57) + " ", Config.messageTime * 3, -250, 2);
                        announce = false;
                    } else if (difficulty2 < bestStage) {
                        bestStage = difficulty2;
                        showMessage(
                            0, DataReader.getText(55) + "\\0", Config.messageTime,
                            50, 1
                        );
                    } else if (playerSprite.altitude > 0 && !playerSprite.crashed) {
                        // lastScoreNote holds the last segment counted, so each segment scores at
                        // most once while altitude stays above zero.
                        if (playerSprite.segment != lastScoreNote) {
                            lastScoreNote = playerSprite.segment;
                            scoreCount++;
                            showMessage(1, "", Config.messageTime, 50, 2);
                        }
                    } else if (playerSprite.slip != 0) {
                        if (playerSprite.segment != lastNote) {
                            lastNote = playerSprite.segment;
                            comboCount2++;
                            multiplier++;
                            // A slip past slipThreshold is worth 100 instead of 50.
                            int slipAward = (playerSprite.speed > threshold) ? 100 : 50;
                            showMessage(2, "", Config.messageTime, slipAward, 2);
                        }
                    } else if (playerSprite.speed >= playerSprite.topSpeed && !hintShown) {
                        // hintTime 0 means the timer is not running; the hint appears 3000 ms
                        // after the finish distance is first reached.
                        if (hintTime == 0)
                            hintTime = System.currentTimeMillis() + 3000L;
                        if (System.currentTimeMillis() >= hintTime) {
                            hintShown = true;
                            showMessage(3, "", Config.messageTime, 50, 1);
                        }
                    }

                    // When the timer expires, any held bonus is paid and level and kind are reset
                    // to -1, so a message of any priority can take over.
                    if (messageTimer > 0) {
                        messageTimer -= frameDelta2;
                    } else {
                        if ((dirtyFlags & 0x10) != 0 && messageBonus > 0) {
                            addBonus(messageBonus);
                            messageBonus = 0;
                        }
                        messageLevel = -1;
                        messageKind = -1;
                    }
                }

                // One round of ammo is spent per new segment, never going below zero.
                if ((dirtyFlags & 0x80) != 0 && carChangedSeg) {
                    ammo--;
                    if (ammo <= 0)
                        ammo = 0;
                }

                // idleTicks counts new segments up to idleLimit and then holds there.
                if ((dirtyFlags & 0x400) != 0) {
                    if (carChangedSeg) {
                        idleTicks++;
                        if (idleTicks >= idleLimit)
                            idleTicks = idleLimit;
                    }
                }

                if ((dirtyFlags & 0x1000) != 0) {
                    cameraX = Config.startOffset;
                    int stageKey = Car.gear;
                    // A sector index below 1 is treated as 1 so that segmentEnds[stageKey - 1]
                    // stays in bounds.
                    if (stageKey < 1)
                        stageKey = 1;
                    int section1Start = playerSprite.gearSpeeds[stageKey - 1];
                    int section2End = playerSprite.gearSpeeds[stageKey];

                    // From sector 2 on, the blend starts half a previous section earlier. Example:
                    // ends 1000, 3000, and stageKey 2 moves the start from 3000 to 2000.
                    if (stageKey > 1)
                        section1Start -= (section1Start - playerSprite.gearSpeeds[stageKey - 2]) / 2;

                    // Maps the distance through the section linearly onto 0..-startOffset and
                    // clamps to that range. Example: startOffset -40 and halfway through gives 20,
                    // so screenX becomes -20.
                    int cameraShift = (playerSprite.speed - section1Start) * (0 - Config.startOffset)
                            / (section2End - section1Start);
                    if (cameraShift > 0 - Config.startOffset)
                        cameraShift = 0 - Config.startOffset;
                    else if (cameraShift < 0)
                        cameraShift = 0;

                    cameraX += cameraShift;
                    // Eases from screenY toward the computed target by deltaTime*5 parts of 4096;
                    // for example, deltaTime 100 moves 500/4096 of the gap.
                    cameraX = clampRange(cameraY, cameraX, deltaTime * 5);

                    // shake the view near the end of the current section
                    if (playerSprite.speed >= section2End - (Car.gear == 0 ? 4096
                            : (playerSprite.gearSpeeds[Car.gear] - (Car.gear == 1 ? playerSprite.gearSpeeds[Car.gear - 1]
                            : playerSprite.gearSpeeds[Car.gear - 1] - ((playerSprite.gearSpeeds[Car.gear - 1] - playerSprite.gearSpeeds[Car.gear - 2]) >> 1))) * 6 / 100))
                        cameraX += (bounce << 3) % 64;

                    // The digit box is refreshed only on frames where charge sits exactly at its
                    // cap.
                    if (isChargeFull())
                        digitBox.refresh();
                }
                break;

            default:
                break;
        }
    }

    private static void drawHud(int posX, int posY) {
        int displayScore;

        // forceRedraw forces a full redraw of the panel, both labels and the best value, and also
        // bypasses the early return below.
        if (forceRedraw) {
            sprites[53]
                    .drawModule(screenGraphics, 2, posX, posY, 0);
            fonts[0]
                    .drawText(
                            screenGraphics, DataReader.getText(31), posX + 48, posY + 2, 24
                    );
            fonts[0]
                    .drawText(
                            screenGraphics, DataReader.getText(32), posX + 48, posY + 14, 24
                    );
            fonts[0]
                    .drawText(
                            screenGraphics, "" + scaleValue(bestScoreShown), posX + 50,
                            posY + 14, Graphics.TOP | Graphics.LEFT
                    );
        }

        displayScore = scaleValue(playerSprite.speed);
        if (displayScore < 0)
            displayScore = 0;

        // Skips the redraw when the score is above 30 and within 10 of hudScore.
        if (displayScore > 30 && Math.abs(displayScore - lastRecord) < 10
                && !forceRedraw)
            return;

        if (forceRedraw || bestScore != scoreLast) {
            // Clips to the 20-pixel value area so only the number is repainted over the panel
            // frame; the full 176x208 clip is restored afterwards.
            screenGraphics.setClip(
                    posX + 50, posY + 2 - 2, 20, sprites[53]
                            .getFrameHeight(2) / 2
            );
            sprites[53]
                    .drawModule(screenGraphics, 2, posX, posY, 0);
            fonts[0]
                    .drawText(
                            screenGraphics, "" + scaleValue(bestScore), posX + 50, posY + 2,
                            Graphics.TOP | Graphics.LEFT
                    );
            // Remembers the drawn value so the next call repaints only when bestScore changes.
            scoreLast = bestScore;
            screenGraphics.setClip(0, 0, 176, 208);
        }
    }

    private static int drawPanel(int monitorSt, int column,
            int titleSt, int soundId) {
        // Allows 12 pixels per line plus 16 and centers the box vertically. Example: monitorSt 3
        // gives size 64 and y 72.
        int size = 12 * (monitorSt + 1) + 16;
        int y = (208 - size) / 2;

        screenGraphics.setColor(0x0);
        fillClippedRect(0, y - 6, 176, size + 9);
        // Also blanks the bottom strip from y 193 down to the 208-pixel screen edge.
        fillClippedRect(0, 193, 176, 15);

        try {
            if (soundId >= 0)
                DataReader.getText(soundId);
            if (titleSt >= 0)
                DataReader.getText(titleSt);
        } catch (Exception e) {
        }
        return y;
    }

    private static void pickRandom(int[] array) {
        // Stores one element of array, picked through DataReader.randomInt, for later use.
        popupFullWidth = array[DataReader.random(0, array.length)];
    }

    private static int getSpeedLevel() {
        // Stage 0 or below gives 0, and stages past lapLimit reuse the last split. Example:
        // lapLimit 3 and stage 5 read lapSplits[2].
        if (playerSprite.lap < 1)
            return 0;
        if (playerSprite.lap > lapLimit)
            return lapSplits[lapLimit - 1];
        return lapSplits[playerSprite.lap - 1];
    }

    private static void resetState() {
        messageLevel = -1;
        messageTimer = 0;
        messageBonus = 0;
        messageTick = 0;
        messageKind = -1;
        // -1 lets updateGame seed bestStage from the first rank it sees.
        bestStage = -1;
        hintTime = 0;
        comboCount2 = 0;
        multiplier = 0;
        scoreCount = 0;
        lastScoreNote = 0;
        announce = false;
    }

    private static void showMessage(int kind, String label, int timer, int bonus, int level) {
        // A request below the current priority is dropped; an equal or higher one replaces the
        // message.
        if (level < messageLevel)
            return;
        // A new kind first pays the bonus held so far, or simply drops it while bit 0x10 is clear.
        // Repeats of the same kind keep adding: two slips of 50 hold 100.
        if (kind != messageKind) {
            if ((dirtyFlags & 0x10) != 0 && messageBonus > 0)
                addBonus(messageBonus);
            messageBonus = 0;
        }
        messageKind = kind;
        messageTick = 0;
        messageBonus += bonus;
        messageTimer = timer;
        messageLevel = level;
    }

    public static boolean isChargeFull() {
        // Exact equality, so a charge a single fixed-point step below the cap does not count as
        // full.
        return charge == DataReader.toFixed(chargeCap)
                ? true
                : false;
    }

    public static void showTitle(String title, int period, int page) {
        message = title;
        messageArg = period;
        messageElapsed = 0;
        // With a null title only the fields are reset and nothing is drawn. Otherwise a 172x30
        // gradient box with a border is painted into bufferGraphics and the wrapped text is
        // centered at (86, 15).
        if (message != null) {
            DataReader.fillGradient(
                    bufferGraphics, 0, 0, 172, 30, 0x470202,
                    0xE74242
            );
            bufferGraphics.drawRect(0, 0, 171, 29);
            message = wrapText(message, 0, 171);
            fonts[0]
                    .drawText(
                            bufferGraphics, message, 86, 15, Graphics.HCENTER
                                    | Graphics.VCENTER
                    );
        }
    }

    private static void resetMenu(int mode) {
        menuState = 0;
        menuMode = mode;
        costA = 0;
        costB = 0;
        // costC defaults to 100 in fixed point until setupMenu overwrites it.
        costC = DataReader.toFixed(100);
        hasBonus = true;
        hasTimer = true;
        label = null;
        menuState = 0;
    }

    private static void setupMenu(int flipTtlIndex, int total) {
        resetMenu(1);
        costA = DataReader.toFixed(0);
        costC = DataReader.toFixed(total);
        // rewardTotal is the step by which updateGame, in menuMode 1, raises costA toward costB;
        // it comes from baseScore and costC.
        rewardTotal = DataReader.mulFixed(baseScore, costC)
                / 100;
        // Target equals start, so nothing moves until addCredits raises costB.
        costB = costA;
    }

    private static void addCredits(int amount) {
        // Raises the target that updateGame steps costA toward; a negative amount can lower it,
        // but never below zero.
        costB += DataReader.toFixed(amount);
        if (costB < 0)
            costB = 0;
    }

    private static void addBonus(int amount) {
        // Only the real total changes; updateGame rolls coinCount up to it over the following
        // frames.
        prevCoins += amount;
    }

    private static void drawScore(int x, int y) {
        screenGraphics.setColor(bgColor);
        // Erases the 50x13 area left of x first, because the text is anchored at its top-right
        // corner (anchor 24 is TOP | RIGHT).
        fillClippedRect(x - 50, y - 2, 50, 13);
        fonts[1]
                .drawText(
                        screenGraphics, coinCount + DataReader.getText(174), x, y,
                        24
                );
    }

    // moves old towards nw by part, a fixed-point fraction clamped to 0..4096
    private static int clampRange(int old, int nw, int part) {
        int scale = 4096;
        int low = 0;
        // part is forced into 0..4096, one fixed-point unit, before scaling the gap nw - old.
        return old + DataReader.mulFixed(DataReader.min(DataReader.max(part, low), scale), nw - old);
    }

    private static void updateFrame(int deltaTime) {
        gameOver = false;
        // cellWidth is set only when the current segment curves and the next 8 segments (wrapping
        // at lastCommand2) all curve the same way; a zero or opposite sign clears it.
        if (mapIndex[playerSprite.segment] != 0) {
            boolean uDir = false;
            for (int dx = 1; dx <= 8; dx++) {
                int q = mapIndex[(playerSprite.segment + dx)
                        % lastCommand2];
                if (mapIndex[playerSprite.segment] * q <= 0) {
                    uDir = true;
                    break;
                }
            }
            if (!uDir)
                gameOver = true;
        }
        // The player steers and moves before the other cars. Its advance call follows theirs, and
        // after the finish the ghost and AI cars stop advancing and playing.
        playerSprite.steer(deltaTime);
        playerSprite.move(deltaTime);

        // The AI and ghost cars only run while enabled and gameState2 is not 3.
        if (hasTraffic && gameState2 != 3) {
            aiCar.control(deltaTime);
            aiCar.move(deltaTime);
        }

        if (hasOpponent && gameState2 != 3) {
            ghostCar.record(deltaTime);
            ghostCar.move(deltaTime);
        }

        playerSprite.keepOnRoad();
        if (!playerSprite.crashed) {
            if (hasOpponent && gameState2 != 3 && ghostCar.active) {
                ghostCar.keepOnRoad();
                ghostCar.play();
            }
            if (hasTraffic && gameState2 != 3 && aiCar.active)
                aiCar.play();
        }

        // Time attack has no opponents (hasOpponent is off), yet it is ranked here by its time.
        if (hasOpponent || gameState2 == 3) {
            if (!firstRun2)
                if (gameState2 != 4) {
                    if (gameState2 == 3) {
                        // In state 3 the total distanceAcc + timeFactor*1000 is ranked against the
                        // three levelScores2 limits, taking the first limit it does not exceed, or
                        // rank 3 if it is not below the third. Example: limits 60000, 90000,
                        // 120000 and total 85000 give rank 1.
                        if (
                            distanceAcc + timeFactor * 1000L <
                            levelScores2[2])
                        {
                            for (int rank = 0; rank < 3; rank++) {
                                int limit = levelScores2[rank + 0];
                                if (
                                    distanceAcc + timeFactor * 1000L <=
                                    limit) {
                                    difficulty2 = rank;
                                    break;
                                }
                            }
                        } else
                            difficulty2 = 3;
                        // Setting forceRedraw makes drawHud repaint the whole panel.
                        if (bonusTimer != difficulty2)
                            forceRedraw = true;
                    } else {
                        // Elsewhere the rank is the ghost's lapIndex, plus one when the active
                        // ghost's distanceTo(player) is above -100.
                        difficulty2 = ghostCar.lapIndex;
                        if (
                            ghostCar.active &&
                            ghostCar.distanceTo(playerSprite) > -100)
                            difficulty2++;
                    }
                } else {
                    // State 4 yields rank 0 or 1 only.
                    if (ghostCar.active) {
                        difficulty2 = 0;
                        if (ghostCar.distanceTo(playerSprite) > -100)
                            difficulty2++;
                    } else if (
                        ghostCar.remaining() <= 0)
                        difficulty2 = 0;
                    else
                        difficulty2 = 1;
                }

        } else {
            difficulty2 = 0;
        }

        // A rank change sets bit 1 of dirtyFlags once and records lastStage, so the next frame
        // sees no change.
        if (bonusTimer != difficulty2) {
            dirtyFlags |= 1;
            bonusTimer = difficulty2;
        }

        angle = 120 + (camOffsetY >> 1);
        counterL = 0;

        // Eases altitudeOffset toward the player's altitude by min(max(deltaTime*5, 0), 4096)/4096
        // of the gap; deltaTime 100 closes about 12 percent.
        altitudeOffset += ((playerSprite.altitude
                - altitudeOffset) * ((Math.max(
                        deltaTime * 5, 0 | 0
                )) < (0x1000) ? (Math.max(
                        deltaTime * 5, 0 | 0
                )) : (0x1000))) >> 12;

        noteIndex = playerSprite.segment;
        // Below 640 + angleBase into the segment, the previous segment is used, wrapping to the
        // last one at index 0, and angleDelta is brought back into range by adding 1024.
        angleDelta = playerSprite.position - (640 + angleBase);
        if (angleDelta < 0) {
            angleDelta += 1024;
            noteIndex--;
            if (noteIndex < 0)
                noteIndex += lastCommand2;
            angleStep =
                    -(mapIndex[playerSprite.segment]
                            * playerSprite.position) >> 10;
            // The subtraction happens before the mask, so the index always falls in 0..2047 and
            // sits 512 steps before angleStep.
            int dDX = DataReader.sineTable[512 - angleStep & 0x7ff];
            amplitude = playerSprite.lane;
            amplitude -= (dDX << 10) >> 12;
            dDX = DataReader.sineTable[512 - (angleStep + mapIndex[playerSprite.segment]) & 0x7ff];
            amplitude -= (dDX * playerSprite.position) >> 12;
        } else {
            angleStep =
                    (mapIndex[playerSprite.segment]
                            * (1024 - playerSprite.position)) >> 10;
            int dDX = DataReader.sineTable[512 - angleStep & 0x7ff];
            amplitude =
                    playerSprite.lane
                            - ((dDX * playerSprite.position) >> 12);
        }

        // baseAngle eases toward the chosen segment's mapData value at deltaTime*3 parts of 4096.
        baseAngle += (
                (Math.max(
                        deltaTime * 3, 0 | 0
                ) < (0x1000) ? (Math
                        .max(
                                deltaTime * 3, 0 | 0
                        )) : (0x1000))
                        * (mapData[noteIndex] - baseAngle)) >> 12;

        refreshView();

        int ym = deltaTime;
        if (!dirtyFlag) {
            if (queueDelay > 0) {
                // The shake amplitude shrinks as queueDelay counts down, and queuedActive flips
                // sign each frame so the view jitters. The origin is reset once the delay runs
                // out; queuedType must be nonzero.
                int ti = (queuedPrio * queueDelay << 12) / queuedType;
                translateOrigin(
                        ((queuedX * ti) >> 12) * queuedActive,
                        ((queuedY * ti) >> 12) * queuedActive
                );
                queuedActive = -queuedActive;
                queueDelay -= ym;
                if (queueDelay <= 0)
                    translateOrigin(0, 0);
            }
        }

        if (gameState2 == 4 && playerSprite.lap == 2) {
            // Runs once, on the frame the player enters stage 2 in state 4. It starts the ghost at
            // the player's distance in mode 2, using bonusAccum << 10, and turns boost off when
            // the AI car is enabled.
            if (playerSprite.lap != playerSprite.lastLap) {
                ghostCar.active = true;
                ghostCar.start(playerSprite, bonusAccum
                        << 10);
                ghostCar.mode = 2;
                ghostCar.speed = playerSprite.speed;
                if (hasTraffic)
                    boost = false;
            }
        }
    }


/*
 * Renders a pseudo-3D road view onto a MIDP canvas, using static track tables and static per-frame
 * buffers that every phase of drawFrame shares. drawFrame first projects the next eight track
 * points from the camera into screen x, y, width and scale. It then paints road surfaces, walls
 * and verges from near to far, shrinking a visible window and a ground line so that farther parts
 * only fill space nearer parts left open. Next it draws the scrolling backdrop inside the last
 * open window. Finally it draws trackside objects, bands and cars from far to near, each clipped
 * to the window recorded for its segment. Each phase reads arrays written by the earlier ones, so
 * the phases must run in this order within one call.
 */

    /**
     * Draws one frame into screenGraphics. It needs screenGraphics set and the track tables
     * filled; it rewrites the per-frame buffers and cloudSpacing, and calls update on the listed
     * cardsB sprites.
     */
    private static void drawFrame()
    {
        int rx1 = 0;
        int ry1 = 0;
        int rz1 = 0;
        int rx2 = 0;
        int ry2 = 0;
        int rz2 = 0;
        // Projection starts at track index noteIndex, with angle2 as the running heading and rx as
        // the pitch relative to baseAngle. Both index sineTable after wrapping to 0..2047 with the
        // 0x7ff mask; reading at 512 minus an angle gives the value a quarter of that range away.
        int nMapPos = noteIndex;
        int angle2 = angleStep;
        int rx = mapData[nMapPos] - baseAngle;
        // Camera-relative start point: lateral -amplitude, depth -angleDelta, height -camOffsetX.
        int x = -amplitude;
        int y = -angleDelta;
        int z = -camOffsetX;
        // Eye height correction: player speed times the quarter-offset table value at the player's
        // pitch, in 1/4096 units. When the player is on a different index than noteIndex, a
        // quarter of the table value at noteIndex's pitch is added (<< 10 >> 12 divides by 4). The
        // total is subtracted from the start height along with altitudeOffset.
        int pitchOffset = playerSprite.position * DataReader.sineTable[512 - (mapData[playerSprite.segment] - baseAngle) & 0x7ff] >> 12;
        if(playerSprite.segment != noteIndex)
            pitchOffset += DataReader.sineTable[512 - (mapData[noteIndex] - baseAngle) & 0x7ff] << 10 >> 12;
        z -= pitchOffset + altitudeOffset;
        int homeScale = cellWidth << 1;
        int ny = 0;
        // Project the next 8 road segments
        for(int i = 0; i < 8; i++)
        {
            actorAnim[i] = 0;
            actorFrames[i] = 0;
            // Step direction: nx lateral from the heading, ny depth from heading times pitch in
            // 12-bit fixed point, nz height from the pitch. The >> 2 below makes each step a
            // quarter of this vector.
            int nx = -DataReader.sineTable[512 - angle2 & 0x7ff];
            ny = (DataReader.sineTable[angle2 & 0x7ff] * DataReader.sineTable[rx & 0x7ff]) >> 12;
            int nz = DataReader.sineTable[512 - rx & 0x7ff];
            indexBase[i] = nMapPos;
            listY[i] = x;
            costTable[i] = y;
            listH[i] = z;
            levelFlags[i] = nx;
            heights[i] = ny;
            colOffsets[i] = nz;
            // The segment's start and end are kept relative to the road's left edge. The final end
            // values outlive the loop and feed the sentinel point at index 8.
            rx1 = x - cellWidth;
            ry1 = y;
            rz1 = z;
            x += nx >> 2;
            y += ny >> 2;
            z += nz >> 2;
            rx2 = x - cellWidth;
            ry2 = y;
            rz2 = z;
            // Width 0 and scale 0 mark the point as not projected unless the segment end reaches
            // depth 500.
            bulletDir[i] = 0;
            actorHp[i] = 0;
            if(ry2 >= 500)
            {
                // Clip the segment against the near plane
                if(ry1 < 500)
                {
                    // Slides the start along the segment to depth 500 by linear interpolation,
                    // e.g. ry1 400, ry2 600, rx1 0, rx2 100 gives rx1 = 100*100/200 = 50. The
                    // divisor is positive because ry2 >= 500 > ry1.
                    rx1 += ((rx2 - rx1) * (500 - ry1)) / (ry2 - ry1);
                    rz1 += ((rz2 - rz1) * (500 - ry1)) / (ry2 - ry1);
                    ry1 = 500;
                }
                // Perspective scale in 1/4096 units; ry1 is at least 500, so the divisor is never
                // zero. With baseSpeed 100 and ry1 1000 the scale is 409600/1000 = 409, so a
                // 200-unit offset maps to 200*409 >> 12 = 19 pixels.
                int nScale = (baseSpeed << 12) / ry1;
                // Screen y is the horizon row angle minus the projected height; screen x is
                // centred on 88, half the 176-pixel panel.
                int scaleY = angle - ((rz1 * nScale) >> 12);
                int scaleX = 88 + ((rx1 * nScale) >> 12);
                int w = (homeScale * nScale) >> 12;
                // Rounds odd rows up to the next even row (101 becomes 102, 100 stays 100), so the
                // two-row strips drawn later line up.
                scaleY++;
                scaleY &= ~1;
                int minWidth = 22;
                // Narrow roads are widened to 22 and shifted left by half the increase to stay
                // centred: w 16 moves x by (16-22) >> 1 = -3. 22 is also the base of the strip
                // image index.
                if(w < minWidth)
                {
                    scaleX += ((w - minWidth) >> 1);
                    w = minWidth;
                } else if(w > 518)
                {
                	// Wide roads are capped at 518, shifting x by half the excess plus a share
                	// scaled by amplitude over the full road width. The cap keeps the strip image
                	// index at most (518-22) >> 3 = 62.
                	int over = w - 518;
                    scaleX += ((over >> 1) + ((over * amplitude) / (cellWidth << 1)));
                    w = 518;
                }
                bulletX[i] = scaleX;
                bulletY[i] = scaleY;
                bulletDir[i] = w;
                actorHp[i] = nScale;
            }
            // Track indexes wrap at lastCommand2. The heading accumulates mapIndex at each new
            // index, while the pitch is recomputed from mapData at each index.
            if(++nMapPos >= lastCommand2)
                nMapPos = 0;
            angle2 += mapIndex[nMapPos];
            rx = mapData[nMapPos] - baseAngle;
        }

        // Index 8 is an end point for segment 7. It is projected only when the last end is past
        // the near plane and the last step moved deeper (ny > 0); otherwise it stays unprojected,
        // and segment 7 is skipped in the road pass.
        bulletDir[8] = 0;
        actorHp[8] = 0;
        if(ry2 >= 500 && ny > 0)
        {
            int nScale1 = (baseSpeed << 12) / ry2;
            int scaleY1 = angle - ((rz2 * nScale1) >> 12);
            int scaleX1 = 88 + ((rx2 * nScale1) >> 12);
            int w1 = (homeScale * nScale1) >> 12;
            scaleY1++;
            scaleY1 &= ~1;
            listY[8] = x;
            costTable[8] = y;
            listH[8] = z;
            int minWidth1 = 22;
            if(w1 < minWidth1)
            {
                scaleX1 += (w1 - minWidth1) >> 1;
                w1 = minWidth1;
            }
            bulletX[8] = scaleX1;
            bulletY[8] = scaleY1;
            bulletDir[8] = w1;
            actorHp[8] = nScale1;
        }
        setPanelClip();
        // nLeft and nRight remember the previous segment's lane bits. flag marks a wall or verge
        // run in progress, so side flags and edge positions carry across segments until the run
        // ends.
        int nLeft = 0;
        int nRight = 0;
        int edgeLeftX = 0;
        int edgeRightX = 0;
        boolean flag = false;
        boolean leftEdge = false;
        boolean rightEdge = false;
        // idx walks the track from noteIndex in step with i.
        int idx = noteIndex;
        groundBottom = 184;
        int topY = 184;

        // Open window, which starts as the full panel and narrows as walls cover columns; cr is
        // its right edge.
        int cx = 0 - menuPage;
        int cw = 176;
        int cr = cx + cw;
        screenGraphics.setColor(0xff0000);
        setPanelClip();
        for(int i = 0; i < 8; i++)
        {
            boolean leftFilled = false;
            boolean rightFilled = false;
            // A segment is painted only with both ends projected; otherwise only idx advances,
            // keeping it aligned with i.
            if(bulletDir[i] == 0 || bulletDir[i + 1] == 0)
            {
                if(++idx >= lastCommand2)
                    idx = 0;
                continue;
            }
            // Records the window and bottom row as they stand before this segment is painted, for
            // the far-to-near object pass.
            actorAtk[i] = topY;
            actorDef[i] = cx;
            actorSpeed[i] = cw;
            int x1 = bulletX[i];
            int y1 = bulletY[i];
            int w1 = bulletDir[i];
            int x2 = bulletX[i + 1];
            int y2 = bulletY[i + 1];
            int w2 = bulletDir[i + 1];
            // Bits 2-3 and 4-5 of the track byte give how many width units are trimmed from the
            // left and right of the road.
            int nLeftL = (levelBytes[idx] >> 2) & 3;
            int nRightL = (levelBytes[idx] >> 4) & 3;
            int nWLeft;
            int nXRight;
            int nWRight;
            int nXLeft;
            if(nLeftL > 0 || nRightL > 0)
            {
                // If the trimming covers the whole width, the road collapses to zero width at its
                // centre. Otherwise, e.g. w1 120, byteValue 6, nLeftL 1, nRightL 2: unit 20, start
                // x1 + 20, width 120 - 60 = 60.
                if(nLeftL + nRightL >= byteValue)
                {
                    nXLeft = x1 + (w1 >> 1);
                    nXRight = x2 + (w2 >> 1);
                    nWLeft = 0;
                    nWRight = 0;
                } else
                {
                    int unitsPerLeft = w1 / byteValue;
                    int unitsPerRight = w2 / byteValue;
                    int leftShiftFactor = unitsPerLeft * nLeftL;
                    int rightShiftFactor = unitsPerRight * nLeftL;
                    nXLeft = x1 + leftShiftFactor;
                    nWLeft = w1 - (leftShiftFactor + (unitsPerLeft * nRightL));
                    nXRight = x2 + rightShiftFactor;
                    nWRight = w2 - (rightShiftFactor + (unitsPerRight * nRightL));
                }
            } else
            {
                nXLeft = x1;
                nXRight = x2;
                nWLeft = w1;
                nWRight = w2;
            }
            // A change of lane bits ends the current run, so the next wall or verge reads its side
            // flags again.
            if(nLeftL != nLeft || nRightL != nRight)
                flag = false;
            nLeft = nLeftL;
            nRight = nRightL;
            // The top two bits of the track type pick the kind: 128 (0x80) walls, 64 (0x40) edged
            // verges, and 192 (0xC0) bands drawn in the object pass. Bit 0x20 ends a run after
            // this segment.
            int segType = animBytes[idx];
            // Painting needs the near row at or below 36 and the far row at or above 184.
            if(y1 >= 36 && y2 <= 184)
            {
                int nZ;
                // Fog intensity
                int nFog;
                // Example: fogStart 4096 and depth 6144 give ((2048) << 8) / 4096 = 128, half the
                // full weight of 256.
                if((nZ = costTable[i]) > fogStart)
                    nFog = ((nZ - fogStart) << 8) / (8192 - fogStart);
                else
                    nFog = 0;

                // Walls fill from row 36 down to groundBottom on the sides flagged by bits 0 and
                // 1, then narrow the window to the span between them. Even and odd indexes
                // alternate colours.
                if((segType & 0xc0) == 128)
                {
                    if(!flag)
                    {
                        leftEdge = (segType & 1) != 0;
                        rightEdge = (segType & 2) != 0;
                    }
                    int wallColor = (idx & 1) == 0 ? glowColor : glowAltColor;
                    wallColor = blendColor(fogColor, wallColor, nFog);
                    screenGraphics.setColor(wallColor);
                    int yb = groundBottom;

                    // The left wall covers up to the larger of the two edge x values. When the
                    // edge moves left going away, this segment's recorded window is also moved to
                    // that edge.
                    if(leftEdge)
                    {
                        int minX;
                        int maxX;
                        if(nXLeft < nXRight)
                        {
                            minX = nXLeft;
                            maxX = nXRight;
                        } else
                        {
                            minX = nXRight;
                            maxX = nXLeft;
                            if(nXLeft > cx)
                            {
                                actorSpeed[i] += actorDef[i] - maxX;
                                actorDef[i] = maxX;
                            }
                        }
                        if(maxX > cr)
                            maxX = cr;
                        if(maxX > cx)
                        {
                            // At the start of a run, or at the nearest segment, the wall reaches
                            // the panel's left edge so nothing shows beyond the road side.
                            if(!flag || i == 0)
                                minX = 0 - menuPage;
                            if(minX < cx)
                                minX = cx;
                            screenGraphics.fillRect(minX, 36, maxX - minX, yb - 36);
                            cw += cx - maxX;
                            cx = maxX;
                        }
                        leftFilled = true;
                    }
                    // Mirror of the left wall: it covers from the smaller right edge x to the
                    // window's right side and shrinks the window width to stop there.
                    if(rightEdge)
                    {
                        int maxX = nXLeft + nWLeft;
                        int minX;
                        if((minX = nXRight + nWRight) > maxX)
                        {
                            int swap = maxX;
                            maxX = minX;
                            minX = swap;
                            if(swap < cr)
                                actorSpeed[i] = minX - actorDef[i];
                        }
                        if(minX < cx)
                            minX = cx;
                        if(minX < cr)
                        {
                            if(!flag || i == 0)
                                maxX = 176 - menuPage;
                            if(maxX > cr)
                                maxX = cr;
                            screenGraphics.fillRect(minX, 36, maxX - minX, yb - 36);
                            cw = minX - cx;
                        }
                        rightFilled = true;
                    }
                    flag = true;
                }
                cr = cx + cw;
                // When the far end sits lower on screen than the near end, the segment faces away
                // and is not painted. topY is instead raised to that row, limiting object clipping
                // for this segment.
                if(y1 < y2)
                {
                    if(y1 < topY)
                        topY = y1 + 1;
                    actorAtk[i] = topY;
                } else
                {
                    if(y1 >= y2)
                    {
                        int fillStartY = y1;
                        // Painting starts no lower than just above groundBottom, so rows painted
                        // for nearer segments are not painted again; the far row is held at 36 or
                        // below.
                        if(y1 >= groundBottom)
                            fillStartY = groundBottom - 2;
                        else if(fillStartY >= 184)
                            fillStartY = 182;
                        if(y2 < 36)
                            y2 = 36;
                        // Rows are painted only if some remain and the window still has width.
                        if(fillStartY >= y2 && actorSpeed[i] > 0)
                        {
                            // Base fill alternates between hudColor and hudShadowColor by index
                            // parity, blended toward roadColor by the fog weight.
                            int roadFill = ((idx & 1) == 0 ? hudColor : hudShadowColor);
                            roadFill = blendColor(roadColor, roadFill, nFog);
                            if((segType & 0xc0) == 64)
                            {
                                // hType picks the verge colour pair, the verge width in track
                                // units (edgeWeights), and the sides (compressedB bits 0 and 1).
                                // At the start of a run, the near edges are placed from this
                                // segment's scale. Each segment then moves them to its far end, so
                                // consecutive verges join.
                                int hType = segType & 0xf;
                                int edgeColor = blendColor(fogColor, edgeColors[hType][idx & 1], nFog);
                                int edgeWidth = difficultyTable[hType];
                                int nextScale = actorHp[i + 1];
                                if(!flag)
                                {
                                    leftEdge = false;
                                    rightEdge = false;
                                    byte edgeFlags = compressedB[hType];
                                    int startOffset = edgeWidth * actorHp[i] >> 12;
                                    if((edgeFlags & 1) != 0)
                                    {
                                        edgeLeftX = nXLeft - startOffset;
                                        leftEdge = true;
                                    }
                                    if((edgeFlags & 2) != 0)
                                    {
                                        edgeRightX = nXLeft + nWLeft + startOffset;
                                        rightEdge = true;
                                    }
                                    flag = true;
                                }
                                int endOffset = edgeWidth * nextScale >> 12;
                                int leftLimit = 0;
                                if(leftEdge)
                                {
                                    int prevEdge = edgeLeftX;
                                    int newEdge;
                                    // The left verge between the previous and new edge x is a
                                    // triangle. If its near corner lies left of the window, it is
                                    // moved along the triangle's edge to the window side, and its
                                    // row is interpolated to match.
                                    edgeLeftX = newEdge = nXRight - endOffset;
                                    int farX = newEdge;
                                    int nearX = prevEdge;
                                    int nearY = y1;
                                    int cornerX;
                                    int cornerY;
                                    int innerX;
                                    if(farX > nearX)
                                    {
                                        if(nearX < cx)
                                        {
                                            nearY = y2 + (y1 - y2) * (cx - farX) / (nearX - farX) + 1;
                                            nearX = cx;
                                        }
                                        cornerX = nearX;
                                        cornerY = y2;
                                        innerX = farX;
                                    } else
                                    {
                                        if(farX < cx)
                                            farX = cx;
                                        cornerX = farX;
                                        cornerY = y1;
                                        innerX = nearX;
                                    }
                                    int max;
                                    // Road fill runs from the triangle's corner to 4 pixels inside
                                    // the road. Verge colour covers the triangle and the rectangle
                                    // from the window's left edge to the corner.
                                    if((max = Math.max(nXLeft + 4, nXRight + 4)) > cx)
                                    {
                                        if(max > innerX)
                                        {
                                            screenGraphics.setColor(roadFill);
                                            screenGraphics.fillRect(cornerX, y2, max - cornerX, y1 - y2);
                                        }
                                        screenGraphics.setColor(edgeColor);
                                        if(innerX > cx)
                                            screenGraphics.fillTriangle(nearX, nearY, farX, y2, cornerX, cornerY);
                                        if(cornerX > cx)
                                            screenGraphics.fillRect(cx, y2, cornerX - cx, y1 - y2);
                                    }
                                    leftFilled = true;
                                    // leftLimit keeps the right side's road fill from painting
                                    // over the left verge.
                                    leftLimit = Math.max(nXLeft, nXRight);
                                }
                                if(rightEdge)
                                {
                                    int prevEdge = edgeRightX;
                                    int newEdge;
                                    // Right verge, mirrored against the window's right edge cr.
                                    edgeRightX = newEdge = nXRight + nWRight + endOffset;
                                    int farX = newEdge;
                                    int nearX = prevEdge;
                                    int nearY = y1;
                                    int cornerX;
                                    int innerX;
                                    int cornerY;
                                    if(farX < nearX)
                                    {
                                        if(nearX > cr)
                                        {
                                            nearY = y2 + (y1 - y2) * (cr - farX) / (nearX - farX) + 1;
                                            nearX = cr;
                                        }
                                        cornerX = nearX;
                                        innerX = farX;
                                        cornerY = y2;
                                    } else
                                    {
                                        if(farX > cr)
                                            farX = cr;
                                        cornerX = farX;
                                        innerX = nearX;
                                        cornerY = y1;
                                    }
                                    int min;
                                    if((min = Math.min(nXLeft + nWLeft - 4, nXRight + nWRight - 4)) < cr)
                                    {
                                        if(min < innerX)
                                        {
                                            screenGraphics.setColor(roadFill);
                                            if(min < leftLimit)
                                                min = leftLimit;
                                            screenGraphics.fillRect(min, y2, cornerX - min, y1 - y2);
                                        }
                                        screenGraphics.setColor(edgeColor);
                                        if(innerX < cr)
                                            screenGraphics.fillTriangle(nearX, nearY, farX, y2, cornerX, cornerY);
                                        if(cornerX < cr)
                                            screenGraphics.fillRect(cornerX, y2, cr - cornerX, y1 - y2);
                                    }
                                    rightFilled = true;
                                }
                            }
                            // Sides without a wall or verge get the base fill between the window
                            // edge and 4 pixels inside the road edge, limited to the window.
                            if(!leftFilled)
                            {
                                int min = Math.min(Math.max(nXLeft, nXRight) + 4, cr);
                                if(cx < min)
                                {
                                    screenGraphics.setColor(roadFill);
                                    screenGraphics.fillRect(cx, y2, min - cx, y1 - y2);
                                }
                            }
                            if(!rightFilled)
                            {
                                int max = Math.max(Math.min(nXLeft + nWLeft, nXRight + nWRight) - 4, cx);
                                if(cr > max)
                                {
                                    screenGraphics.setColor(roadFill);
                                    screenGraphics.fillRect(max, y2, cr - max, y1 - y2);
                                }
                            }
                            // 16.16 fixed-point steps per screen row
                            int f10 = (x2 - x1 << 16) / (y2 - y1 - 1);
                            // y1 >= y2 here, so the divisor y2 - y1 - 1 is at most -1. The steps
                            // are negative, and subtracting them while the row moves up makes x
                            // and width move from the near end toward the far end.
                            int f11 = (w2 - w1 << 16) / (y2 - y1 - 1);
                            // Start values are shifted from the near end to fillStartY, which may
                            // sit above y1 when groundBottom cut it.
                            int xStart = (x1 << 16) + ((fillStartY - y1) * f10);
                            int wStart = (w1 << 16) + ((fillStartY - y1) * f11);
                            int deltaX = f10 << 1;
                            int deltaW = f11 << 1;
                            // Textured rows are drawn only when lane trimming leaves some width;
                            // otherwise the segment just lifts groundBottom to its far row.
                            if(nLeftL + nRightL < byteValue)
                            {
                                // Strip images alternate by index parity. Each row draws a 2-pixel
                                // band from image (width - 22) >> 3; width 100 uses image 9. The
                                // band is centred on the road and trimmed by imageOffsets units
                                // per lane bit.
                                Image busImages[] = buttonImages[idx & 1];
                                while(fillStartY >= y2)
                                {
                                    int rowWidth = wStart >> 16;
                                    int _imageIndex = rowWidth - 22 >> 3;
                                    int _width = busImages[_imageIndex].getWidth();
                                    int rowX = (xStart >> 16) - (_width - rowWidth >> 1);
                                    int _srcX = imageOffsets[_imageIndex] * nLeftL;
                                    int _drawX = rowX + _srcX;
                                    int _drawWidth = _width - (_srcX + imageOffsets[_imageIndex] * nRightL);
                                    int overflow;
                                    // Cuts the band to this segment's window: overflow on the left
                                    // moves the source start right, overflow on the right shortens
                                    // the band.
                                    if((overflow = _drawX - actorDef[i]) < 0)
                                    {
                                        _drawWidth += overflow;
                                        _srcX -= overflow;
                                        _drawX = actorDef[i];
                                    }
                                    if((overflow = actorDef[i] + actorSpeed[i] - (_drawX + _drawWidth)) < 0)
                                        _drawWidth += overflow;
                                    if(_drawWidth > 0)
                                        screenGraphics.drawRegion(busImages[_imageIndex], _srcX, 0, _drawWidth, 2, 0, _drawX, fillStartY, 20);
                                    fillStartY -= 2;
                                    xStart -= deltaX;
                                    wStart -= deltaW;
                                }
                                // groundBottom becomes the last painted row, so the next, farther
                                // segment paints above it.
                                groundBottom = fillStartY + 2;
                            } else
                            {
                                groundBottom = y2;
                            }
                        }
                    }
                }
            }
            if(++idx >= lastCommand2)
                idx = 0;
            if((segType & 0x20) != 0)
                flag = false;
        }
        // The window left after all road painting bounds the backdrop.
        actorDef[8] = cx;
        actorSpeed[8] = cw;

        setPanelClip();
        int spriteh = currentSprite.getFrameHeight(0);
        int carBase;
        // The currentSprite band at row bufferS is cut so it never reaches below groundBottom.
        if((carBase = bufferS + spriteh) > groundBottom)
        {
            spriteh = groundBottom - bufferS;
            carBase = groundBottom;
        }
        if(actorSpeed[8] > 0)
        {
            setPanelClip();
            if(menuRow > 0)
            {
                screenGraphics.setColor(bgColor);
                screenGraphics.fillRect(0 - menuPage, 36 - menuRow, 176, menuRow);
            } else
            if(menuRow < 0)
            {
                screenGraphics.setColor(accentColor);
                screenGraphics.fillRect(0 - menuPage, 184, 176, -menuRow);
            }
            // Everything after this clip is limited to the final window.
            screenGraphics.clipRect(actorDef[8], 36, actorSpeed[8], 148);
            int bgh = background.getHeight();
            int bgBase;
            // The background band from row bufferP is cut at groundBottom. A gap between its
            // bottom and the sprite band's bottom gets borderColor; otherwise the background is
            // cut at the sprite band's bottom.
            if((bgBase = bufferP + bgh) > groundBottom)
            {
                bgh = groundBottom - bufferP;
                bgBase = groundBottom;
            }
            if(bufferP > 36)
            {
                screenGraphics.setColor(bgColor);
                screenGraphics.fillRect(0 - menuPage, 36, 176, Math.min(bufferP, groundBottom) - 36);
            }
            if(bgBase < carBase)
            {
                screenGraphics.setColor(borderColor);
                fillClippedRect(0 - menuPage, bgBase, 176, carBase - bgBase);
            } else
            {
                bgh = carBase - bufferP;
            }
            if(bgh > 0)
            {
                // Horizontal wrap: with carShift 40, source columns 0..135 go to x 40 and columns
                // 136..175 go to x 0.
                screenGraphics.drawRegion(background, 0, 0, 176 - carShift, bgh, 0, carShift - menuPage, bufferP, 0);
                screenGraphics.drawRegion(background, 176 - carShift, 0, carShift, bgh, 0, -menuPage, bufferP, 0);
            }
            if(spriteh > 0)
            {
                int nx1;
                int nw1;
                // The sprite is drawn twice, at countQ and 176 pixels to its left, each clipped to
                // its part of the window, so the scrolling view wraps.
                if(menuPage + 176 < actorDef[8])
                {
                    nx1 = actorDef[8];
                    nw1 = 0;
                } else
                {
                    nx1 = Math.max(actorDef[8], countQ - menuPage);
                    nw1 = Math.min(actorDef[8] + actorSpeed[8], menuPage + 176) - nx1;
                }
                screenGraphics.setClip(nx1, bufferS, nw1, spriteh);
                if(nw1 > 0)
                    currentSprite.drawModule(screenGraphics, 0, countQ - menuPage + 88, bufferS, 0);
                int nx;
                int nw;
                if(countQ - menuPage < actorDef[8])
                {
                    nx = actorDef[8];
                    nw = 0;
                } else
                {
                    nx = Math.max(actorDef[8], -menuPage);
                    nw = Math.min(actorDef[8] + actorSpeed[8], countQ - menuPage) - nx;
                }
                screenGraphics.setClip(nx, bufferS, nw, spriteh);
                if(nw > 0)
                    currentSprite.drawModule(screenGraphics, 0, -176 + countQ - menuPage + 88, bufferS, 0);
                screenGraphics.setClip(actorDef[8], 36, actorSpeed[8], 148);
            }
            // Rows between the sprite band and groundBottom are filled with roadColor.
            if(carBase < groundBottom)
            {
                screenGraphics.setColor(roadColor);
                screenGraphics.fillRect(0 - menuPage, carBase, 176, groundBottom - carBase);
            }
        }
        // Cars are registered with insertVisibleSprite after every window is final and before the pass that
        // reads the per-segment sprite lists. aiCar and ghostCar are added only when their flags
        // are set and gameState2 is not 3.
        if(hasTraffic && gameState2 != 3)
            insertVisibleSprite(aiCar);
        if(hasOpponent && gameState2 != 3)
            insertVisibleSprite(ghostCar);
        insertVisibleSprite(playerSprite);
        int edgeLeftCur = 0;
        int edgeRightCur = 0;
        int lastTileY = 0;
        boolean useColorA = false;
        // Horizontal offset for the line ends drawn at the very end of the frame.
        cloudSpacing = (listY[3] - listY[0]) / 10;
        // Draw segments back to front
        for(int i = 7; i >= 0; i--)
        {
            setPanelClip();
            // Each segment is clipped to the window and bottom row recorded in the road pass, so
            // objects behind nearer walls or rises are hidden.
            screenGraphics.clipRect(actorDef[i], 36, actorSpeed[i], actorAtk[i] - 36);
            int segIndex = indexBase[i];
            int tileX = listY[i];
            int tileZ = costTable[i];
            int tileH = listH[i];
            int projScale = actorHp[i];
            int nFog;
            if(tileZ > fogStart)
                nFog = ((tileZ - fogStart) << 8) / (8192 - fogStart);
            else
                nFog = 0;
            // Marker quads across the road at index 0 (unless gameState2 is 5), and at centerLeft
            // and centerRight in green and red, beyond depth 500.
            if((gameState2 != 5 && segIndex == 0 || segIndex == centerLeft || segIndex == centerRight) && tileZ > 500)
            {
                int color;
                if(segIndex == centerLeft)
                    color = 0x00ff00;
                else
                if(segIndex == centerRight)
                    color = 0xff0000;
                else
                    color = 0xbbbdc5;
                if(nFog > 0)
                    color = blendColor(fogColor, color, nFog);
                // The quad spans lane positions from the lane bits times the lane width. Its near
                // edge is at depth costTable[i], and its far edge is pushed deeper by
                // toPixels(heights[i] * 30).
                int half = byteValue >> 1;
                int laneLeft = levelBytes[i] & 3;
                int laneRight = levelBytes[i] >> 2 & 3;
                int laneWidth = (cellWidth << 1) / byteValue;
                int ux1 = listY[i] + (half - laneLeft) * -laneWidth;
                int ux2 = listY[i] + (half - laneRight) * laneWidth;
                int sc1;
                // Depth zero is replaced by 1 so it can serve as a divisor.
                if((sc1 = costTable[i]) == 0)
                    sc1 = 1;
                int scale1 = DataReader.toFixed(baseSpeed) / sc1;
                int sx11 = 88 + DataReader.fromFixed(ux1 * scale1);
                int sx12 = 88 + DataReader.fromFixed(ux2 * scale1);
                int sy1 = angle - DataReader.fromFixed(listH[i] * scale1);
                int sx21;
                if((sx21 = DataReader.fromFixed(heights[i] * 30) + costTable[i]) == 0)
                    sx21 = 1;
                int scale2 = DataReader.toFixed(baseSpeed) / sx21;
                int sx21b = 88 + DataReader.fromFixed(ux1 * scale2);
                int sx22 = 88 + DataReader.fromFixed(ux2 * scale2);
                int sy2 = angle - DataReader.fromFixed(listH[i] * scale2);
                screenGraphics.setColor(color);
                // With player.shield below 1, the marker at index 0 is drawn 20 pixels higher.
                if(gameState2 != 5 && segIndex == 0 && playerSprite.shield < 1)
                {
                    screenGraphics.fillTriangle(sx11, sy1 - 20, sx21b, sy2 - 20, sx22, sy2 - 20);
                    screenGraphics.fillTriangle(sx11, sy1 - 20, sx22, sy2 - 20, sx12, sy1 - 20);
                } else
                {
                    screenGraphics.fillTriangle(sx11, sy1, sx21b, sy2, sx22, sy2);
                    screenGraphics.fillTriangle(sx11, sy1, sx22, sy2, sx12, sy1);
                }
            }
            if(segIndex == 0 && tileZ > 500)
            {
                // Two black vertical lines at both road edges, rising 800 height units above the
                // road surface.
                int shadowTop = tileH + 800;
                int shadowX1 = bulletX[i];
                int shadowX2 = shadowX1 + bulletDir[i];
                int shadowY = angle - ((shadowTop * projScale) >> 12);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(shadowX1, shadowY, shadowX1, bulletY[i]);
                screenGraphics.drawLine(shadowX2, shadowY, shadowX2, bulletY[i]);
            }
            byte type;
            // Band segments. The pass runs far to near, so edgeLeftCur, edgeRightCur and lastTileY
            // hold the previous, farther band, and useColorA says one exists to join.
            if((type = animBytes[segIndex]) != 0 && (type & 0xc0) == 192)
            {
                int bx1;
                int bx2;
                int by;
                // At the nearest segment the band spans the whole panel and starts at row 36.
                if(i == 0)
                {
                    bx1 = 0 - menuPage;
                    bx2 = 176 - menuPage;
                    by = 36;
                } else
                {
                    bx1 = bulletX[i];
                    bx2 = bx1 + bulletDir[i];
                    by = angle - (((tileH + arrowBaseOffset) * projScale) >> 12);
                }
                if(useColorA)
                {
                    int color1;
                    int color2;
                    if((segIndex & 1) == 0)
                    {
                        color1 = bannerColorA;
                        color2 = bannerColorB;
                    } else
                    {
                        color1 = highlightColor;
                        color2 = stripeColorB;
                    }
                    if(nFog > 0)
                    {
                        color1 = blendColor(fogColor, color1, nFog);
                        color2 = blendColor(fogColor, color2, nFog);
                    }
                    // Fills the top strip between this band's and the farther band's heights, plus
                    // the side strips outside the farther band down to the next point's row.
                    int edge = bulletY[i + 1];
                    screenGraphics.setColor(color2);
                    fillClippedRect(bx1, by, bx2 - bx1, lastTileY - by);
                    screenGraphics.setColor(color1);
                    fillClippedRect(bx1, lastTileY, edgeLeftCur - bx1, edge - lastTileY);
                    fillClippedRect(edgeRightCur, lastTileY, bx2 - edgeRightCur, edge - lastTileY);
                }
                edgeLeftCur = bx1;
                edgeRightCur = bx2;
                lastTileY = by;
                useColorA = true;
                // Flag 0x10 adds two side posts and a top beam extended by arrowOffsetScale
                // relative to arrowBaseOffset. It clears useColorA, so the next band does not join
                // to this one.
                if((type & 0x10) != 0)
                {
                    int wtop = ((bx2 - bx1) * arrowWidthScale) >> 10;
                    int by2 = bulletY[i];
                    int poleTop = by - ((by2 - by) * arrowOffsetScale) / arrowBaseOffset;
                    int color3 = alertColor;
                    if(nFog > 0)
                        color3 = blendColor(fogColor, color3, nFog);
                    screenGraphics.setColor(color3);
                    fillClippedRect(bx1 - wtop, poleTop, wtop, by2 - poleTop);
                    fillClippedRect(bx2, poleTop, wtop, by2 - poleTop);
                    fillClippedRect(bx1, poleTop, bx2 - bx1, by - poleTop);
                    useColorA = false;
                }
            }
            short cell;
            if((cell = itemData[segIndex]) != 0 && tileZ > 500)
            {
                // High nibble 0x3000 draws a vector model. The low 11 bits pick maps[idxIn] with
                // compressedA[idxIn] lines, and bit 0x800 mirrors every x offset.
                if((cell & 0xf000) == 0x3000 && i != 0 && i < 15)
                {
                    boolean mirror = (cell & 0x800) != 0;
                    int idxIn = cell & 0x7ff;
                    int color = 0x0;
                    for(int cy = 0; cy < compressedA[idxIn]; cy++)
                    {
                        short line[];
                        if((line = maps[idxIn][cy])[0] == 0)
                        {
                            // Line kind 0 sets the colour from line[1], line[2], line[3] as red,
                            // green and blue bytes.
                            color = line[3] + (line[2] << 8) + (line[1] << 16);
                            if(nFog != 0)
                                color = blendColor(fogColor, color, nFog);
                        } else
                        if(line[0] == 1)
                        {
                            int bx1;
                            int bx2;
                            int bz1;
                            int bz2;
                            // Line kind 1 is a rectangle placed relative to this segment's point
                            // and projected with its scale.
                            bz1 = line[2] + tileH;
                            bz2 = bz1 + line[4];
                            if(mirror)
                            {
                                bx2 = -line[1];
                                bx1 = bx2 - line[3];
                                bx2 += tileX;
                                bx1 += tileX;
                            } else
                            {
                                bx1 = line[1];
                                bx2 = bx1 + line[3];
                                bx1 += tileX;
                                bx2 += tileX;
                            }
                            bx1 = 88 + ((bx1 * projScale) >> 12);
                            bx2 = 88 + ((bx2 * projScale) >> 12);
                            bz1 = angle - ((bz1 * projScale) >> 12);
                            bz2 = angle - ((bz2 * projScale) >> 12);
                            screenGraphics.setColor(color);
                            fillClippedRect(bx1, bz2, bx2 - bx1, bz1 - bz2);
                        } else
                        if(line[0] == 2)
                        {
                            int off1 = line[2];
                            int off2 = line[4];
                            int off3 = line[6];
                            // Line kind 2 is a triangle whose vertices can sit on other segments.
                            // The bits from 14 up give a segment offset added to i, and the low 13
                            // bits a height above that segment. Each vertex needs an index below 8
                            // and a nonzero scale.
                            int idxA = i + (off1 >> 14);
                            int idxB = i + (off2 >> 14);
                            int idxC = i + (off3 >> 14);
                            if(idxA < 8 && idxB < 8 && idxC < 8)
                            {
                                int sA = actorHp[idxA];
                                int sB = actorHp[idxB];
                                int sC = actorHp[idxC];
                                if(sA != 0 && sB != 0 && sC != 0)
                                {
                                    int aBX = off1 & 0x1fff;
                                    int aBZ = off2 & 0x1fff;
                                    int aCX = off3 & 0x1fff;
                                    aBX += listH[idxA];
                                    aBZ += listH[idxB];
                                    aCX += listH[idxC];
                                    int xA;
                                    int xB;
                                    int xC;
                                    if(mirror)
                                    {
                                        xA = -line[1];
                                        xB = -line[3];
                                        xC = -line[5];
                                        xA += listY[idxA];
                                        xB += listY[idxB];
                                        xC += listY[idxC];
                                    } else
                                    {
                                        xA = line[1];
                                        xB = line[3];
                                        xC = line[5];
                                        xA += listY[idxA];
                                        xB += listY[idxB];
                                        xC += listY[idxC];
                                    }

                                    xA = 88 + ((xA * sA) >> 12);
                                    xB = 88 + ((xB * sB) >> 12);
                                    xC = 88 + ((xC * sC) >> 12);
                                    aBX = angle - ((aBX * sA) >> 12);
                                    aBZ = angle - ((aBZ * sB) >> 12);
                                    aCX = angle - ((aCX * sC) >> 12);
                                    screenGraphics.setColor(color);
                                    drawTriangle(xA, aBX, xB, aBZ, xC, aCX);
                                }
                            }
                        } else
                        if(line[0] == 3)
                        {
                            int off1 = line[2];
                            int off2 = line[4];
                            // Line kind 3 is a line between two such vertices, which may also use
                            // the end point at index 8.
                            int idxA = i + (off1 >> 14);
                            int idxB = i + (off2 >> 14);
                            if(idxA <= 8 && idxB <= 8)
                            {
                                int sA = actorHp[idxA];
                                int sB = actorHp[idxB];
                                if(sA != 0 && sB != 0)
                                {
                                    int aBX = off1 & 0x1fff;
                                    int aCX = off2 & 0x1fff;
                                    aBX += listH[idxA];
                                    aCX += listH[idxB];
                                    int xA;
                                    int xB;
                                    if(mirror)
                                    {
                                        xA = -line[1];
                                        xB = -line[3];
                                        xA += listY[idxA];
                                        xB += listY[idxB];
                                    } else
                                    {
                                        xA = line[1];
                                        xB = line[3];
                                        xA += listY[idxA];
                                        xB += listY[idxB];
                                    }

                                    xA = 88 + ((xA * sA) >> 12);
                                    xB = 88 + ((xB * sB) >> 12);
                                    aBX = angle - ((aBX * sA) >> 12);
                                    aCX = angle - ((aCX * sB) >> 12);
                                    screenGraphics.setColor(color);
                                    screenGraphics.drawLine(xA, aBX, xB, aCX);
                                }
                            }
                        }
                    }
                }
                if((cell & 0xf000) == 8192)
                {
                    if(i >= 7)
                        continue;
                    boolean mirror = (cell & 0x800) != 0;
                    int idxIn = cell & 0x7ff;
                    // High nibble 0x2000 is a box beside the road, offset by cellWidth + rate,
                    // with width bulletAnim and height bulletFrame. Its base colour bulletLife is
                    // darkened by delay.
                    int bx1 = cellWidth + rate;
                    int bx2 = bulletAnim[idxIn];
                    if(mirror)
                        bx1 = -bx1 - bx2;
                    bx2 += bx1;
                    int scrX1 = 88 + (((tileX + bx1) * projScale) >> 12);
                    int scrX2 = 88 + (((tileX + bx2) * projScale) >> 12);
                    int scrY1 = angle - (((tileH + bulletFrame[idxIn]) * projScale) >> 12);
                    int scrY2 = angle - ((tileH * projScale) >> 12);
                    int nextProj = actorHp[i + 1];
                    int nextZ = listH[i + 1];
                    int nextScrY1 = angle - (((nextZ + bulletFrame[idxIn]) * nextProj) >> 12);
                    int nextScrY2 = angle - ((nextZ * nextProj) >> 12);
                    int color = blendColor(bulletLife[idxIn], 0, delay);
                    if(nFog != 0)
                        color = blendColor(fogColor, color, nFog);
                    screenGraphics.setColor(color);
                    fillClippedRect(scrX1, scrY1, scrX2 - scrX1, scrY2 - scrY1);
                    int nextX1 = 88 + (((listY[i + 1] + bx2) * nextProj) >> 12);
                    int nextX2 = 88 + (((listY[i + 1] + bx1) * nextProj) >> 12);
                    // Which side face shows depends on whether the next segment's outer x lies
                    // beyond this one's; each face is drawn as two triangles.
                    if(nextX1 > scrX2)
                    {
                        color = blendColor(bulletLife[idxIn], 0xffffff, glowC);
                        if(nFog != 0)
                            color = blendColor(fogColor, color, nFog);
                        screenGraphics.setColor(color);
                        drawTriangle(scrX2, scrY1, nextX1, nextScrY1, scrX2, scrY2);
                        drawTriangle(nextX1, nextScrY1, scrX2, scrY2, nextX1, nextScrY2);
                    } else
                    {
                        color = blendColor(bulletLife[idxIn], 0, glowB);
                        if(nFog != 0)
                            color = blendColor(fogColor, color, nFog);
                        screenGraphics.setColor(color);
                        drawTriangle(nextX2, nextScrY1, scrX1, scrY1, nextX2, nextScrY2);
                        drawTriangle(scrX1, scrY1, nextX2, nextScrY2, scrX1, scrY2);
                    }
                }
                if(showFlags && (cell & 0xf000) == 0x1000)
                {
                    boolean mirror = (cell & 0x800) != 0;
                    int idxIn = cell & 0x7ff;
                    // Sprite items (0x1000 flags with showFlags, 0x4000 cones with showCones) sit at an
                    // enemyData offset and a spriteOffsets height for their frame.
                    short ghostX = enemyData[idxIn];
                    int frame = itemIndex[idxIn] & 0xff;
                    int bx1 = ghostX + tileX;
                    int bx2 = spriteOffsets[frame] + tileH;
                    // Scale is capped at 4096, which is full size. With angleBase 0 and tileZ 1280
                    // it is (640 << 12) / 1280 = 2048, half size. tileZ is above 500 here, so the
                    // divisor is nonzero.
                    int spriteScale = Math.min(4096, (640 + angleBase << 12) / tileZ);
                    int sx = 88 + ((bx1 * projScale) >> 12);
                    int sy = angle - ((bx2 * projScale) >> 12);
                    int slot = indexOfKeyF(cell & 0x7ff);
                    // The sprite is drawn only while the count at its slot is zero.
                    if(frameCounts[slot] == 0)
                        drawSprite(frame + 10, spriteScale, sx, sy, mirror ? 1 : 0);
                }
                if(showCones && (cell & 0xf000) == 0x4000)
                {
                    boolean mirror = (cell & 0x800) != 0;
                    int idxIn = cell & 0x7ff;
                    short ghostX = enemyData[idxIn];
                    int frame = itemIndex[idxIn] & 0xff;
                    int bx1 = ghostX + tileX;
                    int bx2 = spriteOffsets[frame] + tileH;
                    int spriteScale = Math.min(4096, (640 + angleBase << 12) / tileZ);
                    int sx = 88 + ((bx1 * projScale) >> 12);
                    int sy = angle - ((bx2 * projScale) >> 12);
                    int slot = indexOfKeyH(cell & 0x7ff);
                    if(cueIndices[slot] == 0)
                        drawSprite(frame + 10, spriteScale, sx, sy, mirror ? 1 : 0);
                }
            }
            if(i <= 12)
            {
                // Calls update on this segment's cardsB entries, then draw on its actorSprites
                // entries, inside the segment's clip.
                Car[] n = cardsB[i];
                short n4 = actorFrames[i];
                for(int n2 = 0; n2 < n4; n2++)
                    n[n2].update();

                Car[] front = actorSprites[i];
                short n5 = actorAnim[i];
                for(int n3 = 0; n3 < n5; n3++)
                    front[n3].draw();
            }

        }

        setPanelClip();
        // Once the player's progress reaches scaleSpeed(210) or the lap exceeds 1, five lines are
        // drawn inside a panel inset by one pixel.
        if(playerSprite.speed >= scaleSpeed(210) || playerSprite.lap > 1)
        {
            setPanelClip();
            screenGraphics.clipRect(1 - menuPage, 37 - menuRow, 174, 146);
            for(int j = 0; j < 5; j++)
            {
                int dirX = DataReader.sineTable[512 - cloudPositions[j][0] & 0x7ff] << 4;
                int dirY = DataReader.sineTable[cloudPositions[j][0] & 0x7ff] << 4;
                int length = (60 - camOffsetY + cloudPositions[j][1]) / 10;
                // Lines whose angle index lies in 624..1416 use titleColor; the rest use
                // markerColorB.
                if(cloudPositions[j][0] >= 624 && cloudPositions[j][0] <= 1416)
                    screenGraphics.setColor(titleColor);
                else
                    screenGraphics.setColor(markerColorB);
                // Each line runs from radius 20 around (88, 114 + camOffsetY) out to its length,
                // with the far end shifted by cloudSpacing.
                screenGraphics.drawLine(88 + ((dirX * 20) >> 12), 114 + camOffsetY + ((dirY * 20) >> 12), 88 + cloudSpacing + ((dirX * length) >> 12),
                        114 + camOffsetY + ((dirY * length) >> 12));
            }
        }
    }




/*
 * Race state lives entirely in static fields shared by the canvas's methods. resetRace returns
 * those fields to their starting values, with some choices depending on the mode held in
 * gameState2. It then calls startChallenge, and calls refreshView only after the camera and scale
 * fields are set. insertVisibleSprite fills per-segment draw lists, ordered by position, and
 * collision lists, indexed by a segment number taken relative to segmentBase[0].
 */


	// Adds an active sprite to the draw list of its segment, sorted by position,
	// and to the collision list when its type takes part in collisions.
	private static void insertVisibleSprite(Car sprite) {
		if (!sprite.active) {
			return;
		}
		int segment;
		// The relative index wraps around the track. For example, with segmentBase[0] 10, sprite
		// segment 2 and segmentCount 12, the index is -8 + 12 = 4.
		if ((segment = sprite.segment - indexBase[0]) < 0) {
			segment += lastCommand2;
		}
		// Relative segments 0 to 6 are taken whole. Segment 7 is taken only for sprites whose
		// position is below cameraPosition. isVisible must also agree.
		if ((segment < 7 || segment == 7 && sprite.position < angleDelta) && sprite.isVisible(segment)) {
			short count = actorAnim[segment];
			Car[] sprites = actorSprites[segment];
			int insertAt = 0;
			// When the segment's draw list is already full, the sprite is left out of it.
			if (count < sprites.length) {
				// Skips past entries whose position is greater or equal, so the list stays in
				// descending position order and ties keep their arrival order. Positions [900,
				// 500, 100] with a new 500 give insertAt 2.
				for (; insertAt < count && sprites[insertAt].position >= sprite.position; insertAt++) {}
				for (int i = count; i > insertAt; i--) {
					sprites[i] = sprites[i - 1];
				}
				sprites[insertAt] = sprite;
				actorAnim[segment]++;
			}
			// Only types 0 and 4 enter the collision list, and this step does not depend on the
			// draw-list branch above.
			if (sprite.type == 0 || sprite.type == 4) {
				cardsB[segment][actorFrames[segment]] = sprite;
				actorFrames[segment]++;
			}
		}
	}

	private static void resetRace() {
		baseSpeed = 128;
		camOffsetX = 1080;
		fadeColor = 0;
		showLeft = false;
		firstRun2 = false;
		msg = null;
		for (int i = 0; i < 2; i++) {
			anchors[i].active = false;
		}
		// In mode 3, aiCar and ghostCar keep their current active flag, and the ghost is not
		// reinitialised further down.
		if (hasTraffic && gameState2 != 3) {
			aiCar.active = false;
		}
		if (hasOpponent && gameState2 != 3) {
			ghostCar.active = false;
		}
		playerSprite.place(0, lastCommand2 - 1, 1023, 0);
		playerSprite.speed = 0;
		playerSprite.sideSpeed = 0;
		playerSprite.active = true;
		Car.slowdownTime = 0;
		Car.targetIndex = -1;
		angleStep = 0;
		baseAngle = 0;
		noteIndex = playerSprite.segment;
		// The camera starts 640 units behind the player.
		angleDelta = playerSprite.position - 640;
		amplitude = playerSprite.lane;
		counterL = 0;
		centerX = 0;
		centerY = 0;
		// the camera sits behind the player and may fall into the previous segment
		if (angleDelta < 0) {
			angleDelta += 1024;
			// Example: a player position of 300 gives -340, which becomes 684 in the previous
			// segment. Segment 0 wraps to segmentCount - 1.
			if (--noteIndex < 0) {
				noteIndex += lastCommand2;
			}
		}
		driftLeft = 0;
		driftRight = 0;
		angle = 120;
		fullScale = 1024;
		scrollOffset = 0;
		keyState = 0;
		speedRamp = 0;
		bannerTimer2 = 0;
		frozen = false;
		amplitude = playerSprite.lane;
		boost = soundDefault;
		cameraLimit = 16384;
		// Rows 0 to 2 get a limit of 30 and the other rows 20, scaled by speedFactor / 128. A
		// speedFactor of 256 gives 60 and 40. Column 0 is then copied from column 1.
		for (int i = 0; i < 7; i++) {
			if (i < 3) {
				Car.speedLimits[i][1] = 30 * symbolCount >> 7;
			} else {
				Car.speedLimits[i][1] = 20 * symbolCount >> 7;
			}
			Car.speedLimits[i][0] = Car.speedLimits[i][1];
		}
		if (hasOpponent && gameState2 != 3) {
			Car.initGhost();
		}
		// Mode 4 fixes difficulty2 at 1 and mode 3 at 0. Every other mode uses startDelay. bestEn
		// starts from the same value.
		if (gameState2 == 4) {
			difficulty2 = 1;
		} else if (gameState2 == 3) {
			difficulty2 = 0;
		} else {
			difficulty2 = defaultDifficulty;
		}
		bestStage = difficulty2;
		// Runs after difficulty2, bestEn and the speed limits are set, and before the timers and
		// results are cleared.
		startChallenge();
		bannerTimer = 0L;
		for (int i = 0; i < playerStats.length; i++) {
			playerStats[i] = 0;
		}
		playerSprite.mode = 0;
		Car.gear = 1;
		if (gameState2 == 4) {
			bonusAccum = 20;
		}
		if (gameState2 == 3) {
			// In mode 3 the player is placed again after startChallenge, overriding the earlier
			// placement, and starts with state -1 and raceTime 0.
			playerSprite.place(0, lastCommand2 - 1, -7168, 0);
			playerSprite.pace = 68266;
			timeFactor = 0L;
			playerSprite.mode = -1;
		}
		distanceAcc = 0;
		dirty2 = false;
		for (int i = 0; i < 1; i++) {
			levelScores[i] = 0;
		}
		comboCount = 0;
		cursorY = 0;
		fuel = initialFuel;
		nitro = initialNitro;
		driftLeft = 0;
		driftRight = 0;
		Car.resetAll();
		menuIndex = 0;
		dirtyFlag = false;
		// All scale trackers start equal to the 1024 set earlier, so target, smoothed and last
		// values agree on the first frame.
		levelA = fullScale;
		camPos = fullScale;
		columnCount = fullScale;
		bonusTimer = difficulty2;
		cameraX = Config.state;
		angleBase = 0;
		// Called only after every camera, scroll and scale field has its starting value.
		refreshView();
		bounce = 0;
		boostTimer = 0;
		altitudeOffset = 0;
		Car.hitCount = 0;
		Car.bonusCount = 0;
		gameOver = false;
		touchStartX = -1;
		touchStartY = -1;
		finishDelay = 0;
	}

	// Leaves the entity count in step with the fixed entity table of the static initializer, so
	// the per-entity arrays that the loader makes next have one entry per row.
	private static void initEntityTable() {
		buildingCount = levelGrid.length;
	}

	// Works out the backdrop scroll and the origins of the near and far layers from the player's
	// place, centerX, centerY and baseAngle. updateFrame calls it every race frame; resetRace calls
	// it so that a frame can be drawn before the race runs.
	private static void refreshView() {
		// (dx << 7) / scale is wrapped into 0..2047 and mapped onto the 176-pixel width, so 1024
		// gives 88. Near and far layers use scaleX and scaleY.
		int dx = centerX + (mapIndex[playerSprite.segment] * playerSprite.position >> 10);
		carShift = 176 * ((dx << 7) / scaleX & 2047) >> 11;
		countQ = ((dx << 7) / scaleY & 2047) * 176 >> 11;
		// Vertical origins of the near and far layers are built from the track height, camOffsetY
		// and the sine term.
		int dy = centerY + (mapData[playerSprite.segment] * playerSprite.position >> 10);
		int cos = DataReader.sineTable[512 - baseAngle & 0x7ff] << 13;
		bufferP = originX + (dy << 2) / scaleX + camOffsetY + (cos / scaleX >> 12);
		bufferS = originY + (dy << 2) / scaleY + camOffsetY + (cos / scaleY >> 12);
	}

/*
 * Runs a racing game as a numbered state machine on a MIDP canvas. Each call to tick() turns the
 * last frame's duration into a fixed-point step where 4096 stands for one second. It then switches
 * on _gameState to a loading, menu, dialog, pause, intro, race, crash or respawn handler. Handlers
 * move between states through setScreen, openScreen and returnToScreen. _subState counts progress
 * inside a state, and _stateChanged marks first-frame work. Almost everything is static and shared
 * with Car, DataReader and InputState, so the order inside one tick matters: logging and pause
 * checks run first, then the state handler, then the tick counter.
 */

/**
 * Every field except _offlineImage and _offlineGraphics is static, so tick and the helper methods
 * all read and write one shared copy of the game state.
 */

    // Advances the current game state by one frame.
    private static void tick() {
        // The mode is printed only in states 95 and up, and again when the mode changes. In
        // challenge mode a change of _challengeType alone also prints, because _loggedChallenge is
        // updated only in that branch.
        if ((loggedMode != gameState2 || heldKey != challengeType && gameState2 == 1) && gameState >= 95) {
            loggedMode = gameState2;
            String modeText = null;
            // An unknown mode leaves modeText null, so nothing prints, but loggedMode still
            // records the value.
            switch (gameState2) {
                case 0:
                    modeText = "Game mode: NORMAL";
                    break;
                case 1:
                    heldKey = challengeType;
                    modeText = "Game mode: CHALLENGE\t\t";
                    switch (challengeType) {
                        case 0:
                            modeText = modeText + "type: NO SCRATCH";
                            break;
                        case 1:
                            modeText = modeText + "type: REACH SPEED";
                            break;
                        case 2:
                            modeText = modeText + "type: COMPLETE DRIFTS";
                            break;
                        case 3:
                            modeText = modeText + "type: PASS CARS";
                            break;
                        case 4:
                            modeText = modeText + "type: CATCH ITEM";
                            break;
                        case 5:
                            modeText = modeText + "type: AVOID ITEM";
                            break;
                        case 6:
                            modeText = modeText + "type: DUEL";
                            break;
                        case 7:
                            modeText = modeText + "type: TIME ATTACK";
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    modeText = "Game mode: DRAG RACE";
                    break;
                case 3:
                    modeText = "Game mode: TIME ATTACK";
                    break;
                case 4:
                    modeText = "Game mode: DUEL";
                    break;
                case 5:
                    modeText = "Game mode: FREE RIDE";
                    break;
                default:
                    break;
            }

            if (modeText != null) {
                System.out.println(modeText);
            }
        }

        int scratch = 0;
        int scratchX = 0;
        int scratchY = 0;

        // While resuming, the fixed step of 273 is used instead of the measured frame length, so
        // time spent suspended does not arrive as one large step.
        if (fastForward) {
            frameDelta2 = 273;
        } else {
            // Milliseconds become seconds scaled by 4096: (50 << 12) / 1000 = 204 for a 50 ms
            // frame. Every timer in tick counts in this unit, so 6144 is one and a half seconds.
            frameDelta2 = (frameDelta << 12) / 1000;
        }

        // In any state from 95 up, a positive slot 18 or a resume saves the state in _resumeState,
        // stops channel 0 and opens pause state 45. The exception is intro step 4 of state 98:
        // there the key advances the message, and a resume only restarts the race music.
        if (gameState >= 95 && (fastForward || keyStates[18] > 0)) {
            if (gameState == 98 && keyState == 4) {
                if (keyStates[18] > 0) {
                    // The message moves from 0 to 1 only when both a hint and a goal exist. With
                    // just one of them this key does nothing, and only slot 19 in the intro
                    // drawing dismisses it.
                    if (messageA != null && messageB != null && pendingFrames == 0) {
                        ++pendingFrames;
                    }
                } else if (!DataReader.isPlaying(0)) {
                    DataReader.prepareSound(difficulty, 0);
                    DataReader.playSound(difficulty, 0, 0);
                }
            } else {
                DataReader.stopSound(0);
                nextGameState = gameState;
                setScreen(45);
                clearKeys();
            }
        }

        // A break anywhere inside a case ends the state work for this frame, and control falls to
        // the tick counter after the switch.
        switch (gameState) {
            case 0:
                // Winds down over several frames. The first clears the screen and updates sound,
                // the next saves, and the third waits for channel 0 to stop. Then _gameState
                // becomes -1, which no case handles, so later ticks do only the common work.
                if (flags2 == 0) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 208);
                    if (DataReader.soundState[0] < 6) {
                        DataReader.updateSound();
                    }

                    ++flags2;
                } else if (flags2 == 1) {
                    saveGame();
                    ++flags2;
                } else if (flags2 == 2) {
                    if (!DataReader.isPlaying(0)) {
                        ++flags2;
                    }
                } else if (flags2 > 2) {
                    gameState = -1;
                }
                break;
            case 1:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 208);
                // A new 27-entry image array is allocated on every frame of this state. The first
                // frame only paints black; initGame and the splash load run on the second, when
                // _subState is 1.
                buttonImages2 = new Image[27];
                if (flags2 == 1) {
                    initGame();
                    // The splash is entry 0 of pack "/4", and the pack is closed before the loader
                    // in state 2 opens others.
                    DataReader.open("/4");
                    titleImage = DataReader.loadImage(0);
                    DataReader.close();
                    // Restarted so state 2 can measure how long the splash has been on screen.
                    startTime2 = 0L;
                    setScreen(2);
                }

                ++flags2;
                break;
            case 2:
                // Background and splash are repainted every frame. Shift binds looser than minus,
                // so (176 - width) >> 1 centres the image, and a 120-pixel image lands at x 28.
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                setClipRect(0, 0, 176, 208);
                screenGraphics.setColor(16777215);
                fillClippedRect(0, 0, 176, 208);
                screenGraphics.drawImage(titleImage, 176 - titleImage.getWidth() >> 1, 208 - titleImage.getHeight() >> 1, 20);
                // One load step per frame keeps the splash on screen while loading: graphics and
                // input first, then tables from "/1", strings from "/3", then sprites and the font
                // cache from "/5". Steps 7 and 11 to 13 do nothing. "/1" and "/3" are opened in
                // one step and closed in a later one, so the order must be kept.
                switch (phase) {
                    case 1:
                        initMenuGraphics();
                        initEnemies();
                        initHudGraphics();
                        InputState.init(GloftFEGT.instance, GloftFEGT.display, 176, 208);
                        break;
                    case 2:
                        DataReader.open("/1");
                        break;
                    case 3:
                        DataReader.loadSineTable(0, -1, -1);
                        break;
                    case 4:
                        loadCurveTables();
                        DataReader.close();
                        break;
                    case 5:
                        DataReader.open("/3");
                        break;
                    case 6:
                        DataReader.loadTexts(2);
                        // Title and subtitle are built once from strings 13, 14 and 15,
                        // upper-cased and kept for later loading screens.
                        if (labelText == null || subtitleLabel == null) {
                            labelText = DataReader.getText(13).toUpperCase();
                            subtitleLabel = (DataReader.getText(14) + DataReader.getText(15)).toUpperCase();
                        }

                        DataReader.close();
                        break;
                    case 8:
                        DataReader.open("/5");
                        sprites[42] = createSprite(42, true, 0, -1);
                        break;
                    case 9:
                        initSprite(0, 0);
                        break;
                    case 10:
                        fonts[0].cacheImages(1, 0, -1, -1);
                        break;
                    default:
                        break;
                }

                // The splash ends only after _loadStep has passed 13 and more than 12288 step
                // units, three seconds, have been summed.
                startTime2 += (long) frameDelta2;
                if (phase <= 13) {
                    ++phase;
                } else if (startTime2 > 12288L) {
                    lastLevel = 0;
                    // Loads the text for intro page 0 and opens loader state 12 with 52, the
                    // intro, as the state to follow.
                    footerBytes = DataReader.getStringBytes(12 + lastLevel);
                    openScreen(12, 52);
                    titleImage = null;
                    // From here _timer holds a wall-clock deadline six seconds ahead, which the
                    // online branch of state 12 compares with System.currentTimeMillis().
                    startTime2 = System.currentTimeMillis() + 6000L;
                }
                break;
            case 4:
            case 7: {
                // Builds a 20-slot table from key slot to InputState code; several slots share a
                // code. Unlisted slots keep 0, the same value state 6 sends when no slot is
                // negative.
                saveData = new byte[20];
                saveData[0] = 0;
                saveData[11] = 21;
                saveData[12] = 32;
                saveData[13] = 23;
                saveData[14] = 24;
                saveData[15] = 25;
                saveData[3] = 21;
                saveData[5] = 23;
                saveData[6] = 25;
                saveData[7] = 24;
                saveData[9] = 32;
                saveData[16] = 0;
                saveData[18] = 25;
                saveData[19] = 26;
                String prompt = DataReader.getText(507);
                // Resources are freed, the game saved and state 6 opened in the same frame, so
                // this state lasts exactly one tick.
                releaseAll();
                InputState.setText(prompt, 0);
                confirmPressed = false;
                saveGame();
                setScreen(6);
                break;
            }
            case 6:
            case 8: {
                // When several slots are negative in one frame the highest-numbered one wins,
                // because the loop keeps overwriting key.
                byte key = 0;
                for (int index = 0; index != saveData.length; ++index) {
                    if (keyStates[index] < 0) {
                        key = saveData[index];
                    }
                }

                InputState.paint(screenGraphics);
                boolean done = InputState.handleKey(key);
                // Once InputState reports entry finished, the map is dropped and the loader takes
                // the game to state 18.
                if (done) {
                    saveData = null;
                    openScreen(12, 18);
                }
                break;
            }
            case 12:
                // General loader. An offline resume throws away what was loaded and restarts from
                // _subState 0. An online resume only closes the pack and keeps its progress.
                DataReader.updateSound();
                if (fastForward) {
                    index = 0;
                    DataReader.close();
                    if (!soundMuted) {
                        releaseAll();
                        currentPanel = null;
                        System.gc();
                        flags2 = 0;
                    }
                }

                // The first two frames each run one load step without a progress bar. _loadIndex
                // is cleared after the second so the counted phase starts from zero.
                if (flags2 == 0) {
                    if (soundMuted) {
                        drawMainMenu2();
                    } else {
                        drawLoadingFrame();
                    }

                    flags2 = 1;
                } else if (flags2 == 1) {
                    if (soundMuted) {
                        drawMainMenu2();
                    } else {
                        drawLoadingFrame();
                    }

                    index = 0;
                    ++flags2;
                } else if (flags2 == 2) {
                    // Marks a fresh entry into the counted phase; a garbage collection runs and
                    // both counters restart.
                    if (forceRedraw) {
                        System.gc();
                        phase = 0;
                        index = 0;
                        forceRedraw = false;
                    }

                    if (soundMuted) {
                        drawMainMenu2();
                    } else {
                        // The last drawProgress argument differs by loading kind: 35 when
                        // returning from a race to 37 or the hub 60, 21 otherwise. States 13, 14
                        // and 42 pass 14, 9 and 23.
                        drawProgress(88, 190, phase, lastKeyCode == 37 || lastKeyCode == 60 ? 35 : 21);
                    }

                    if (soundMuted) {
                        // Online loading finishes only when stepState reports done and the
                        // wall-clock deadline in _timer has passed; _timer is then cleared.
                        if (stepState() && System.currentTimeMillis() >= startTime2) {
                            clearKeys();
                            returnToScreen();
                            startTime2 = 0L;
                        }
                    } else if (stepLoading()) {
                        if (lastKeyCode == 37 || lastKeyCode == 60) {
                            // For a return to 37, or to the hub when a free ride runs out of
                            // fuel, the frame ends early with the state unchanged
                            // until the matching phase reports done: runUnloadPhase for a quick
                            // race, runLoadPhase otherwise. Only then does it save and play sound
                            // 1.
                            if ((hasItems || !runLoadPhase(true)) && (!hasItems || !runUnloadPhase(true))) {
                                break;
                            }

                            saveGame();
                            DataReader.playSound(1, 0, 1);
                        } else if (lastKeyCode != 52 && lastKeyCode != 20) {
                            DataReader.playSound(0, 0, 1);
                        }

                        // Every return except the one to 52 leaves _confirmEnabled set for the
                        // next screen.
                        if (lastKeyCode != 52) {
                            busy = true;
                        }

                        clearKeys();
                        returnToScreen();
                    }
                }
                break;
            case 13:
                DataReader.updateSound();
                // Same two-frame start and counted phase as state 12, without online or resume
                // handling; it returns once runLoadPhase(false) reports done.
                if (flags2 == 0) {
                    drawLoadingFrame();
                    flags2 = 1;
                } else if (flags2 == 1) {
                    drawLoadingFrame();
                    index = 0;
                    ++flags2;
                } else if (flags2 == 2) {
                    if (forceRedraw) {
                        System.gc();
                        phase = 0;
                        index = 0;
                        forceRedraw = false;
                    }

                    drawProgress(88, 190, phase, 14);
                    if (runLoadPhase(false)) {
                        clearKeys();
                        returnToScreen();
                    }
                }
                break;
            case 14:
                DataReader.updateSound();
                // Mirror of state 13 that waits on runUnloadPhase(false) instead.
                if (flags2 == 0) {
                    drawLoadingFrame();
                    flags2 = 1;
                } else if (flags2 == 1) {
                    drawLoadingFrame();
                    index = 0;
                    ++flags2;
                } else if (flags2 == 2) {
                    if (forceRedraw) {
                        System.gc();
                        phase = 0;
                        index = 0;
                        forceRedraw = false;
                    }

                    drawProgress(88, 190, phase, 9);
                    if (runUnloadPhase(false)) {
                        clearKeys();
                        returnToScreen();
                    }
                }
                break;
            case 15:
                // One-frame transition: the background sprite is dropped, one load step runs,
                // resources are freed and control returns at once.
                currentPanel = null;
                drawLoadingFrame();
                releaseAll();
                returnToScreen();
                break;
            case 17:
                setClipRect(0, 0, 176, 208);
                // The background is repainted when the counter modulo 8 is 0 or 4, and the label
                // only on 0. The label therefore shows for four frames and is wiped for four, a
                // blink with an eight-frame period. The first frame after a change paints both.
                if (animTick % 8 == 0 || animTick % 8 == 4 || forceRedraw) {
                    currentPanel.drawModule(screenGraphics, 0, 0, 0, 0);
                }

                if (animTick % 8 == 0 || forceRedraw) {
                    fonts[0].paletteIndex = 1;
                    drawLabelById(31, 0, 88, 158, 33);
                }

                if (keyStates[15] > 0 || keyStates[6] > 0) {
                    if (currentPanel != null) {
                        currentPanel.releaseAll();
                        currentPanel = null;
                    }

                    setScreen(18);
                    clearKeys();
                }

                // Cleared after the first frame so later frames repaint only on the eight-frame
                // schedule.
                forceRedraw = false;
                break;
            case 18:
                // Exceptions from these handlers are printed and swallowed. The state stays as it
                // was and the next tick calls the handler again.
                try {
                    updateMenu2(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 37:
                updateFrame2(0);
                break;
            case 41: {
                // A quick race forces one setup: no flags or cones, the opponent on, seven cars
                // ahead at the start and normal mode. lapLimit 0 makes the track's own lap count
                // apply below, and traffic runs on every track but 4. Career free ride keeps the
                // track-4 rule but has no opponent.
                if (hasItems) {
                    lapLimit = 0;
                    showFlags = false;
                    showCones = false;
                    hasTraffic = currentLevel2 != 4;
                    hasOpponent = true;
                    defaultDifficulty = 7;
                    gameState2 = 0;
                } else if (fadeDone && gameState2 == 5) {
                    showFlags = false;
                    showCones = false;
                    hasTraffic = currentLevel2 != 4;
                    hasOpponent = false;
                    defaultDifficulty = 0;
                }

                if (gameState2 != 1) {
                    resetState();
                }

                // Sound 6 starts only when channel 0 has no state or is not playing, so music
                // already running carries on.
                if (DataReader.soundState[0] == 0 || !DataReader.isPlaying(0)) {
                    DataReader.stopSound(0);
                    DataReader.playSound(6, 0, 1);
                }

                tileData[1] = (byte) currentLevel2;
                tileData[0] = (byte) activeEntry;
                tileData[2] = 0;
                // Byte 5 cycles 0, 1, 2, 0 across races. The stage byte is always 0 here, so every
                // lookup below reads stage 0 of the track.
                tileData[5] = (byte) ((tileData[5] + 1) % 3);
                byte track = tileData[1];
                byte stage = tileData[2];
                levelScores2[0] = mapLayers[track][stage][6];
                levelScores2[1] = mapLayers[track][stage][7];
                levelScores2[2] = mapLayers[track][stage][8];
                // A lap count set earlier wins; 0 or less takes slot 9 of the track parameters.
                if (lapLimit <= 0) {
                    lapLimit = mapLayers[track][stage][9];
                }

                lapIndex = mapLayers[track][stage][5];
                trackName = DataReader.getText(resourceIds[track][1]);
                // One slot per lap, sized after the final lap count so the race state can index it
                // with lap - 1.
                lapSplits = new int[lapLimit];
                bestLapTime = 0;
                int previousTip = randomSeed;
                // pick a loading tip different from the last one
                while ((randomSeed = DataReader.random(476, 489)) == previousTip) {
                }

                // The tip is wrapped to 156 pixels. One load step runs now, and loader 15 opens
                // with 42, the race loader, to follow.
                lapTimeText = wrapText(DataReader.getText(randomSeed), 0, 156);
                drawLoadingFrame();
                index = 0;
                openScreen(15, 42);
                break;
            }
            case 42:
                DataReader.updateSound();
                // A resume restarts race loading from the first step, closing the pack and
                // rebuilding the enemies.
                if (fastForward) {
                    flags2 = 0;
                    index = 0;
                    DataReader.close();
                    initEnemies();
                    System.gc();
                }

                if (flags2 == 0) {
                    if (index == 0) {
                        drawLoadingFrame();
                        ++flags2;
                        index = 0;
                    }
                } else {
                    if (forceRedraw) {
                        System.gc();
                        index = 0;
                        phase = 0;
                        forceRedraw = false;
                    }

                    drawProgress(88, 190, phase, 23);
                    // When loading finishes, the intro in state 98 begins and the result-stripe
                    // offset is reset for the next finish.
                    if (loadNextStep()) {
                        setScreen(98);
                        slideOffset = 0;
                    }
                }
                break;
            case 43:
                // Leaves a race with one load step every frame. _subState moves from 0 to 1 only
                // once channel 0 is silent, so the next screen waits for the music to end.
                drawLoadingFrame();
                if (flags2 == 1) {
                    initEnemies();
                    trackName = null;
                    // A return to 41 starts the next free-ride leg directly, after reloading
                    // string table 0 from "/3". Otherwise the loader heads to menu 18, or to
                    // post-race screen 37 when the race had finished.
                    if (lastKeyCode == 41) {
                        setScreen(41);
                        lastKeyCode = -1;
                        DataReader.open("/3");
                        DataReader.loadTexts(0);
                        DataReader.close();
                    } else if (!firstRun2) {
                        openScreen(12, 18);
                    } else {
                        openScreen(12, 37);
                    }
                } else {
                    if (!DataReader.isPlaying(0)) {
                        ++flags2;
                    }
                }
                break;
            case 44:
                // Leaving pause. If the race ended less than 20480 units ago, five seconds, the
                // win or loss jingle (sound 4 or 5) is prepared again. Otherwise the race music is
                // prepared if the race is still on.
                setScrollState(-1, -1, false);
                if (fastForward) {
                    setScreen(45);
                    clearKeys();
                } else {
                    if (bannerTimer > 0L && bannerTimer < 20480L) {
                        DataReader.prepareSound(showBest ? 4 : 5, 0);
                    } else if (!firstRun2) {
                        DataReader.prepareSound(difficulty, 0);
                    }

                    // resume starts true, so with channel 0 busy or nothing to start the game
                    // returns to _resumeState at once. Otherwise it waits, frame after frame,
                    // until playSound reports success.
                    boolean resume = true;
                    if (!DataReader.isPlaying(0)) {
                        if (bannerTimer > 0L && bannerTimer < 20480L) {
                            resume = DataReader.playSound(showBest ? 4 : 5, 0, 1);
                        } else if (!firstRun2) {
                            resume = DataReader.playSound(difficulty, 0, 0);
                        }
                    }

                    if (resume) {
                        setScreen(nextGameState);
                        clearKeys();
                    }
                }
                break;
            case 45:
                updateOptionsMenu();
                break;
            case 46:
                setScrollState(18, 17, false);
                // Confirmation dialog. When opened from a race, the race frame is drawn first so
                // the dialog sits over it. The band from y 48 to 160 is then cleared and the
                // highlight starts on item 0.
                if (forceRedraw) {
                    if (fastForward || initialized && displayHeight >= 95) {
                        drawFrame();
                        renderFrame();
                    }

                    setClipRect(0, 0, 176, 208);
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 48, 176, 112);
                    menuSelection2[1] = 0;
                    flags[1] = true;
                    forceRedraw = false;
                }

                if (flags[1]) {
                    setClipRect(0, 0, 176, 208);
                    // drawPanel returns the panel's top. The title sits 14 below it and the
                    // question 18 further down. The two items follow after another 18, 12 pixels
                    // apart, and the highlight frame is drawn 7 above its item.
                    int panelY = drawPanel(4, 0, 18, 17);
                    panelY += 14;
                    // Only actions 5, 6 and 1 get a title line; any other action shows just the
                    // question.
                    if (menuSelection2[0] == 5 || menuSelection2[0] == 6 || menuSelection2[0] == 1) {
                        fonts[1].setPalette(0);
                        drawLabelById(bufferA[menuSelection2[0]], 1, 88, panelY, 3);
                    }

                    panelY += 18;
                    fonts[0].setPalette(1);
                    drawLabelById(12, 0, 88, panelY, 3);
                    panelY += 18;

                    for (int item = 0; item < 2; ++item) {
                        if (item == menuSelection2[1]) {
                            sprites[30].drawModule(screenGraphics, 6, 50, panelY - 7 + item * 12, 0);
                            fonts[0].setPalette(2);
                        } else {
                            fonts[0].setPalette(1);
                        }

                        drawLabelById(item == 0 ? 14 : 15, 0, 88, panelY + 12 * item, 3);
                    }

                    flags[1] = false;
                }

                // Slot 19 backs out to the pause menu without choosing.
                if (keyStates[19] > 0) {
                    setScreen(45);
                } else {
                    // _confirmEnabled is false only while action 1 has item 1 highlighted, and it
                    // is set again after any confirmed choice.
                    if (menuSelection2[0] == 1 && menuSelection2[1] != 0) {
                        busy = false;
                    } else {
                        busy = true;
                    }

                    if (handleNavigation(1, 2, 11, 12, true)) {
                        busy = true;
                        // Item 0 goes back to pause. Item 1 clears the win and race-over flags,
                        // then either leaves through 43 (action 5) or goes to state 0 (action 6).
                        // Action 1 restarts: reset, clear the challenge score and text, rebuild
                        // the layout and replay the intro, with challenge messages starting again
                        // from the hint.
                        if (menuSelection2[1] == 0) {
                            setScreen(45);
                        } else {
                            showBest = false;
                            firstRun2 = false;
                            if (menuSelection2[0] == 5) {
                                setScreen(43);
                            } else if (menuSelection2[0] == 6) {
                                setScreen(0);
                            } else if (menuSelection2[0] == 1) {
                                resetRace();
                                setScrollState(-1, -1, false);
                                dirtyFlags = 0;
                                message = null;
                                updateHudMode();
                                initLayout(menuValue, carEngineVal);
                                if (gameState2 == 1) {
                                    pendingFrames = 0;
                                }

                                setScreen(98);
                            }
                        }
                    }
                }
                break;
            case 47:
                // Retry prompt after a lost race: the music stops and the highlight starts on item
                // 1.
                if (forceRedraw) {
                    DataReader.stopSound(0);
                    drawFrame();
                    menuSelection2[1] = 1;
                    flags[1] = true;
                    forceRedraw = false;
                }

                if (flags[1]) {
                    setClipRect(0, 0, 176, 208);
                    int panelY = drawPanel(3, 0, -1, 17);
                    panelY += 14;
                    setScrollState(-1, 17, false);
                    // Question string 30 is wrapped to the full 176-pixel width before drawing.
                    drawTextBytes(wrapTextBytes(DataReader.getStringBytes(30), 1, 176), 1, 88, panelY, 3);
                    panelY += 18;

                    for (int item = 0; item < 2; ++item) {
                        if (item == menuSelection2[1]) {
                            sprites[30].drawModule(screenGraphics, 6, 50, panelY - 7 + item * 12, 0);
                            fonts[0].setPalette(2);
                        } else {
                            fonts[0].setPalette(1);
                        }

                        drawLabelById(item == 0 ? 14 : 15, 0, 88, panelY + 12 * item, 3);
                    }

                    flags[1] = false;
                }

                // Confirm is enabled only with item 0 highlighted. Item 0 leaves through 43, and
                // item 1 resets and replays the intro.
                busy = menuSelection2[1] == 0;
                if (handleNavigation(1, 2, 11, 12, true)) {
                    busy = true;
                    if (menuSelection2[1] == 0) {
                        setScreen(43);
                    } else {
                        resetRace();
                        setScreen(98);
                    }
                }
                break;
            case 48: {
                if (forceRedraw) {
                    setScrollState(18, -1, false);
                    if (initialized) {
                        menuSelection2[1] = 0;
                    }

                    if (fastForward || initialized && displayHeight >= 95) {
                        drawFrame();
                        renderFrame();
                    }

                    flags[1] = true;
                    forceRedraw = false;
                }

                if (flags[1]) {
                    // Only page 0 has text, string 24, which is wrapped to 136 pixels.
                    byte[] text = null;
                    if (menuSelection2[1] == 0) {
                        text = DataReader.getStringBytes(24);
                    }

                    byte[] wrapped = wrapTextBytes(text, 0, 136);
                    // Lines are one more than the newline bytes (value 10), so text wrapped into
                    // three lines makes a four-line panel.
                    int lines = 1;

                    for (int index = 0; index < wrapped.length; ++index) {
                        if (wrapped[index] == 10) {
                            ++lines;
                        }
                    }

                    setClipRect(0, 0, 176, 208);
                    screenGraphics.setColor(0);
                    fillClippedRect(0, 48, 176, 112);
                    forceRedraw = false;
                    setClipRect(0, 0, 176, 208);
                    int panelY = drawPanel(lines + 1, 0, 18, -1);
                    panelY += 14;
                    fonts[1].setPalette(0);
                    drawLabelById(bufferA[menuSelection2[0]], 1, 88, panelY, 3);
                    // Centres the text under the title: three lines put its centre 3 * 12 / 2 + 12
                    // = 30 below.
                    int textY = panelY + (lines * 12 / 2 + 12);
                    fonts[0].setPalette(1);
                    measureTextBytes(wrapped, 0, 88, textY, 3);
                    flags[1] = false;
                }

                // phase runs from -3 to 2 over six frames, and bounce is its absolute value: 3, 2,
                // 1, 0, 1, 2. The arrow therefore shifts left by up to three pixels, and its
                // backing rectangle is cleared first so old copies do not remain.
                int phase = animTick % 6 - 3;
                int arrowHeight = sprites[30].getFrameHeight(9);
                int arrowWidth = sprites[30].getFrameWidth(9);
                int bounce = phase > 0 ? phase : -phase;
                screenGraphics.setColor(0);
                if (menuSelection2[1] >= 1) {
                    screenGraphics.fillRect(0, 104 - arrowHeight, arrowWidth << 1, arrowHeight * 3);
                    sprites[30].drawModule(screenGraphics, 9, 14 - bounce, 104, 1);
                }

                if ((keyStates[13] < 0 || keyStates[5] < 0) && menuSelection2[1] >= 1) {
                    --menuSelection2[1];
                    flags[1] = true;
                }

                if ((keyStates[14] < 0 || keyStates[7] < 0) && menuSelection2[1] < 0) {
                    ++menuSelection2[1];
                    flags[1] = true;
                }

                // Slot 19 closes the page and restores the screen shown before it.
                if (keyStates[19] > 0) {
                    restorePreviousScreen();
                }
                break;
            }
            case 52:
                try {
                    drawOptionsMenu();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 53:
                try {
                    updateExitScreen();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 59:
                try {
                    drawStatusScreen(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 60:
                try {
                    updateHub(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 61:
                try {
                    updateDetailScreen(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 62:
                try {
                    updateGarage(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 63:
                try {
                    updateMainMenu(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 64:
                try {
                    drawLevelSelect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            // These three handlers run without the exception guard used by most neighbouring
            // states.
            case 71:
                drawRoundSummary(0);
                break;
            case 72:
                updateMenu(0);
                break;
            case 73:
                updateResultScreen(0);
                break;
            case 74:
                try {
                    updateCalendar(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 75:
                try {
                    updateScreen(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 76:
                try {
                    updateGameScreen(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 77:
                try {
                    updateRouteMenu(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 79:
                try {
                    drawEditScreen(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 80:
                try {
                    updateMenu4(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 82:
                try {
                    updateDetail(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 90:
                try {
                    updateTicker();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 93:
                try {
                    updateClearUnlocksScreen();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 94:
                try {
                    updateClearProgressScreen();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 95:
                // Race state. Outside free ride the race is over as soon as the player's lap
                // passes _lapCount; free ride skips this lap check.
                if (!firstRun2 && gameState2 != 5) {
                    firstRun2 = playerSprite.lap > lapLimit;
                }

                // Elapsed time, in plain milliseconds, counts only in modes 3 and 4, while the
                // race is on and the player's view mode is not -1.
                if (!firstRun2 && playerSprite.viewMode != -1 && (gameState2 == 3 || gameState2 == 4)) {
                    distanceAcc += frameDelta;
                }

                if (bannerTimer2 >= 0) {
                    bannerTimer2 -= frameDelta2;
                }

                // Slow motion cuts the step to a third for the rest of this frame, so the updates,
                // lap timing and camera easing below all slow down; 204 becomes 68. When the timer
                // runs out or the race is over, _stateChanged forces a redraw.
                if (menuIndex > 0) {
                    if ((menuIndex -= frameDelta2) > 0 && !firstRun2) {
                        frameDelta2 /= 3;
                        dirtyFlag = true;
                    } else {
                        menuIndex = 0;
                        forceRedraw = true;
                        dirtyFlag = false;
                    }
                }

                // When the bonus timer crosses zero, the first non-negative table entry, or the
                // last entry if none, is paid into _money and counted in statistic 13. The
                // passed-car count then restarts.
                if (cursorY > 0 && (cursorY -= frameDelta2) <= 0) {
                    int bonus;
                    for (bonus = 0; 0 > bonusTable[bonus] && bonus < bonusTable.length - 1; ++bonus) {
                    }

                    scrollOffset += bonusTable[bonus];
                    playerStats[13] += bonusTable[bonus];
                    comboCount = 0;
                }

                // The flash fades at 200 units per second. A 204 step takes (200 * 204) >> 12 = 9
                // off, and the result is clamped at 0.
                if (raceFlashTimer > 0 && (raceFlashTimer -= 200 * frameDelta2 >> 12) < 0) {
                    raceFlashTimer = 0;
                }

                // Cleared before the updates, so a highlight shows only when something sets it
                // again this frame.
                hoverX = -1;
                hoverY = -1;
                updateFrame(frameDelta2);
                updateGame(frameDelta2);
                if (!firstRun2) {
                    if (gameState2 == 1) {
                        updateChallenge();
                    } else if (gameState2 == 5) {
                        updateZone();
                        // Out of fuel the race is left at once: the rest of this frame would
                        // clear the loader's first-frame flag, and the loader would never end.
                        if (gameState != 95) {
                            break;
                        }
                    }

                    // Runs once, while the race is still on. Normal mode asks getCurrentReward2
                    // whether it is a win, and duels need first place (_position 0). Free ride,
                    // drag race and time attack always count as won, while challenge mode leaves
                    // _won as it was.
                    if (playerSprite.lap > lapLimit || gameState2 == 5 && isChargeFull()) {
                        if (gameState2 == 0) {
                            showBest = storeFinalPosition();
                        } else if (gameState2 == 5) {
                            showBest = true;
                        } else if (gameState2 == 3) {
                            showBest = true;
                        } else if (gameState2 == 2) {
                            showBest = true;
                        } else if (gameState2 == 4) {
                            showBest = difficulty2 == 0;
                        }

                        finishChallenge();
                    }
                }

                // Each step is added to the current lap's slot. During lap 1 it also builds
                // _bestLap, so lap 1's time is the first best, except in challenge type 7.
                if (!firstRun2 && playerSprite.lap > 0) {
                    lapSplits[playerSprite.lap - 1] += frameDelta2;
                    if (playerSprite.lap == 1 && challengeType != 7) {
                        bestLapTime += frameDelta2;
                    }
                }

                // On a lap change past 1, _lapTimes[lap - 2] is the lap just finished. Entering
                // lap 3 reads lap 2's time, which replaces _bestLap if smaller.
                if (playerSprite.lastLap != playerSprite.lap && playerSprite.lap > 1) {
                    int previousLap = lapSplits[playerSprite.lap - 2];
                    checkpointIndex = Config.raceTime;
                    if (bestLapTime > previousLap) {
                        bestLapTime = previousLap;
                    }
                }

                updateCamera();
                // In normal play _scale jumps straight to the target, and _slowScale catches up
                // only on the next frame once _scale stops changing.
                if (firstRun2) {
                    levelA = fullScale;
                    columnCount = fullScale;
                    camPos = fullScale;
                } else if (!dirtyFlag && Car.slowdownTime <= 0) {
                    if (levelA != fullScale) {
                        levelA = fullScale;
                    } else {
                        columnCount = levelA;
                    }

                    camPos = levelA;
                } else {
                    levelA = fullScale;
                    if (dirtyFlag) {
                        int gap;
                        // Closes the gap in proportion to the slow motion still left, so it
                        // reaches _scale as the timer ends. A gap of 2048 with 4096 left and a
                        // step of 68 adds 68 * 2048 / 4096 = 34.
                        if ((gap = levelA - columnCount) > 0) {
                            columnCount += frameDelta2 * gap / menuIndex;
                        }

                        if (columnCount > levelA) {
                            columnCount = levelA;
                        }
                    } else {
                        columnCount = levelA;
                    }

                    if (Car.slowdownTime <= 0) {
                        camPos = levelA;
                    } else {
                        int gap;
                        // Lowers _decayScale linearly over the remaining slowdown: step is the gap
                        // per unit of slowdownTime times 4096, scaled by this frame's step. A
                        // clamp keeps it from dropping below _scale.
                        if ((gap = camPos - levelA) > 0) {
                            int step = (gap << 12) / Car.slowdownTime;
                            camPos -= step * frameDelta2 >> 12;
                        }

                        if (camPos < levelA) {
                            camPos = levelA;
                        }
                    }
                }

                drawFrame();
                renderFrame();
                // Each frame moves FOV, distance and tilt toward the preset for the current view
                // mode, keeping the fraction cameraBlend / 6144 of the difference. Preset 280,
                // current 480 and blend 3072 give 280 + 200 * 3072 / 6144 = 380; at blend 0 the
                // value lands on the preset.
                if (cameraBlend > 0) {
                    if ((cameraBlend -= frameDelta2) < 0) {
                        cameraBlend = 0;
                    }

                    int fov = hitX[playerSprite.viewMode];
                    camOffsetX = fov + (camOffsetX - fov) * cameraBlend / 6144;
                    int distance = hitY[playerSprite.viewMode];
                    baseSpeed = distance + (baseSpeed - distance) * cameraBlend / 6144;
                    int tilt = hitTimer[playerSprite.viewMode];
                    counterL = tilt + (counterL - tilt) * cameraBlend / 6144;
                }

                if (firstRun2) {
                    // Free ride chains legs. Odd steps drive track 5 with layout 3, and even steps
                    // take _freeRideTracks[step >> 1], so step 2 uses entry 1. A leg at the stop
                    // whose car part the route planner chose (chosenNode) turns into that stop's
                    // challenge, restarted in place through the intro; other legs load through
                    // state 43 back into 41.
                    if (gameState2 == 5 && !isLastRouteStep()) {
                        if ((++pageStart & 1) != 0) {
                            currentLevel2 = 5;
                            menuValue = 3;
                            carEngineVal = 13496;
                        } else {
                            currentLevel2 = dataCounters[pageStart >> 1];
                            if (chosenNode == currentLevel2) {
                                loadLevel(currentLevel2, false);
                                loadChallengeTexts();
                                resetState();
                                resetRace();
                                playerSprite.lap = 0;
                                checkpointIndex = 0;
                                drawFlags = 0;
                                setScreen(98);
                                break;
                            }

                            menuValue = 2;
                            carEngineVal = 12414;
                            // The second assignment wins: 0x307e is 12414, and clearing bit 1
                            // leaves 12412.
                            carEngineVal = 0x307e & ~2;
                        }

                        openScreen(43, 41);
                        break;
                    }

                    // Result screen: the race view is dimmed and a banner drawn. White lines every
                    // two pixels from y 97 to 111 form the band for the result text.
                    resetOrigin();
                    showPopup(48, 5000);
                    drawPopup(60, 0);
                    screenGraphics.setColor(16777215);
                    for (int lineY = 97; lineY < 112; lineY += 2) {
                        screenGraphics.drawLine(0, lineY, 176, lineY);
                    }

                    if (showBest) {
                        // A placed finish shows label 43 plus the position, free ride label 42 and
                        // a challenge label 43; a loss shows 47.
                        int label;
                        if (gameState2 != 1 && gameState2 != 5) {
                            label = 43 + difficulty2;
                        } else if (gameState2 == 5) {
                            label = 42;
                        } else {
                            label = 43;
                        }

                        // Two stripes slide in from opposite edges, 10 pixels per frame, until the
                        // offset reaches 176. The label appears once the offset passes 98, on the
                        // tenth frame.
                        if (slideOffset < 176) {
                            drawSelectArrow(true, slideOffset, 97, true);
                            drawSelectArrow(false, 176 - slideOffset, 97, true);
                            slideOffset += 10;
                        }

                        if (slideOffset >= 98) {
                            fonts[1].paletteIndex = 0;
                            if (gameState2 != 1 && gameState2 != 5 && difficulty2 < 3) {
                                // The podium sprite uses frame 2 - position, so first place shows
                                // frame 2 and third place frame 0.
                                sprites[26].drawModule(screenGraphics, 2 - difficulty2, 88, 104, 0);
                            }

                            drawLabelById(label, 1, 88, 104, 3);
                        }

                        if (gameState2 != 1 && gameState2 != 5) {
                        }
                    } else {
                        fonts[1].paletteIndex = 0;
                        drawLabelById(47, 1, 88, 104, 3);
                    }

                    // Challenge results add a one-line summary, with newlines turned into spaces.
                    // It appears once the stripes finish on a win, or at once on a loss.
                    if (gameState2 == 1 && (slideOffset >= 176 && showBest || !showBest)) {
                        screenGraphics.setClip(0, 0, 208, 176);
                        if (message == null) {
                            codeText = buildResultText();
                            codeText = codeText.replace('\n', ' ');
                            showTitle(codeText, 0, 0);
                        } else {
                            screenGraphics.drawImage(backgroundImage, 2, 2, 20);
                        }
                    }

                    // The end jingle starts only while _endTimer is still 0, music is enabled and
                    // channel 0 is idle.
                    if (bannerTimer == 0L && soundSetting && !DataReader.isPlaying(0)) {
                        DataReader.playSound(showBest ? 4 : 5, 0, 1);
                    }

                    // After five seconds with the music stopped, or after ten seconds in any case,
                    // the game moves on. A loss outside a quick race offers retry state 47 when
                    // canRetry allows, clearing checkpoint and split times first. Otherwise it
                    // leaves through 43.
                    if (playerSprite.mode == 0) {
                        if (!DataReader.isPlaying(0) && bannerTimer > 20480L || bannerTimer > 40960L) {
                            DataReader.stopSound(0);
                            message = null;
                            if (!showBest && !hasItems) {
                                if (isSpecialEvent()) {
                                    if (frameCounts != null) {
                                        for (int index = 0; index < frameCounts.length; ++index) {
                                            frameCounts[index] = 0;
                                        }
                                    }

                                    if (cueIndices != null) {
                                        for (int index = 0; index < cueIndices.length; ++index) {
                                            cueIndices[index] = 0;
                                        }
                                    }

                                    setScreen(47);
                                    drawFlags = 0;
                                    break;
                                }

                                setScreen(43);
                                break;
                            }

                            // Reached after a win or a quick race. In career mode a permitted
                            // retry happens only while the incremented _retryCount stays below 2.
                            // It restores the challenge and reloads goal and hint from string
                            // table 3 before switching back to table 1. Then it replays the intro.
                            if (fadeDone && isSpecialEvent()) {
                                if (++cursorFlag < 2) {
                                    restartLevel();
                                    playerSprite.lap = 0;
                                    checkpointIndex = 0;
                                    drawFlags = 0;
                                    loadChallengeTexts();
                                    resetRace();
                                    resetState();
                                    setScreen(98);
                                    break;
                                }

                                setScreen(43);
                                break;
                            }

                            setScreen(43);
                            break;
                        }

                        bannerTimer += (long) frameDelta2;
                    }
                }

                // Cleared at the end of every race frame, so a value set earlier in this frame
                // does not carry into the next.
                forceRedraw = false;
                break;
            case 96:
                // The crash sequence plays until _crashTimer runs out. Then respawn state 99
                // opens, with 95, the race, passed as the state to follow.
                updateCrash();
                drawFrame();
                if ((finishTimer -= frameDelta2) <= 0) {
                    // Slot 15 is zeroed so that key reads as not held when driving resumes.
                    keyStates[15] = 0;
                    frozen = false;
                    // The respawn waits 819 step units, about a fifth of a second.
                    coinsCollected = 819;
                    openScreen(99, 95);
                    int penalty;
                    // A crash costs 1 when _raceConfig[4] is 1, otherwise half the money rounded
                    // down, so 15 becomes 7. Statistic 14 records the loss and statistic 15 counts
                    // the crash.
                    if (tileData[4] == 1) {
                        penalty = 1;
                    } else {
                        penalty = scrollOffset / 2;
                    }

                    scrollOffset -= penalty;
                    playerStats[14] -= penalty;
                    ++playerStats[15];
                }
                break;
            case 98: {
                // Pre-race intro: _introTimer runs only from step 3 on. Every frame the cars
                // update, the countdown stays 0 and the player's speed is held at 200.
                if (keyState >= 3) {
                    stateTicks += frameDelta2;
                }

                Car.updateAll(frameDelta2);
                int countdownFrame = -1;
                bannerTimer2 = 0;
                playerSprite.speed = 200;
                // Street, date and target-time captions appear only in free ride away from track
                // 5.
                boolean showCaptions = gameState2 == 5 && currentLevel2 != 5;
                boolean captionsMoving = false;
                // The labelled blocks route the steps. Most steps leave through break introSteps.
                // Steps 5 and 6 use a plain break to fall into the step-6 code after the switch,
                // and step 7 uses break lastStep to reach the step-7 code. The countdown sprite
                // therefore shows frame 0, 1 and 2, each for 2457 units, about 0.6 seconds.
                introSteps: {
                    lastStep: {
                        switch (keyState) {
                            case 0:
                                // Step 0 resets per-race timing: fresh lap slots, zeroed
                                // checkpoint and split times, and the camera at Config.viewHeight.
                                lapSplits = null;
                                lapSplits = new int[lapLimit];
                                bestLapTime = 0;

                                for (int index = 0; index < cellCountY; ++index) {
                                    frameCounts[index] = 0;
                                }

                                for (int index = 0; index < cellCountX; ++index) {
                                    cueIndices[index] = 0;
                                }

                                bannerTimer2 = 0;
                                ++keyState;
                                cameraX = Config.viewHeight;
                                resetState();
                                if (showCaptions) {
                                    // Five caption slots and positions are created, but only the
                                    // first three get text. All positions start at 176, the right
                                    // edge of the 176-pixel area.
                                    textLines = new String[5];
                                    textLines[0] = trackName;
                                    // Day and month are stored counting from zero and shown
                                    // counting from one.
                                    formatDate(currentRow + 1, currentColumn + 1, currentLevel3);
                                    textLines[1] = textBuffer.toString();
                                    formatTime(lapTimeIndex);
                                    textLines[2] = textBuffer.toString();
                                    scrollOffsets = new int[5];

                                    for (int index = 0; index < scrollOffsets.length; ++index) {
                                        scrollOffsets[index] = 176;
                                    }

                                    countdownFrame = -1;
                                    scrollRow = 0;
                                }
                                break introSteps;
                            case 1:
                                // Step 1 restarts channel 0 with the race music.
                                if (DataReader.isPlaying(0)) {
                                    DataReader.stopSound(0);
                                }

                                DataReader.playSound(difficulty, 0, 0);
                                ++keyState;
                                break introSteps;
                            case 2:
                                ++keyState;
                                stateTicks = 0;
                                break introSteps;
                            case 3: {
                                // Step 3 narrows the field of view over 6144 units, 1.5 seconds.
                                // Progress climbs to 4096, the remaining part is squared for
                                // easing, and 800 times it is added to 280. FOV starts at 1080, is
                                // 280 + ((2048 * 2048 >> 12) * 800 >> 12) = 480 half way, and ends
                                // at 280.
                                camOffsetX = 280;
                                int progress;
                                if ((progress = (stateTicks << 12) / 6144) > 4096) {
                                    progress = 4096;
                                }

                                int remaining = 4096 - progress;
                                int eased = remaining * remaining >> 12;
                                if ((camOffsetX += eased * 800 >> 12) < 280) {
                                    camOffsetX = 280;
                                }

                                if (playerSprite.viewMode != -1) {
                                    playerSprite.viewMode = 0;
                                }

                                // When step 3 ends with _raceConfig[4] at 0, the zoom target and
                                // its trailing copy become 4096, which step 4 grows _scale toward.
                                if (stateTicks > 6144) {
                                    if (tileData[4] == 0) {
                                        columnCount = 4096;
                                        fullScale = 4096;
                                    }

                                    stateTicks = 0;
                                    ++keyState;
                                }
                                break introSteps;
                            }
                            case 4:
                                camOffsetX = 280;
                                // Step 4 first grows _scale toward _slowScale by half of each
                                // step, holding _introTimer at 0 while doing so. _introZoom grows
                                // by half a step until it reaches 3276, about 1.6 seconds of
                                // steps.
                                if (speedRamp < 3276) {
                                    if (levelA < columnCount) {
                                        stateTicks = 0;
                                        if ((levelA += frameDelta2 >> 1) > columnCount) {
                                            levelA = columnCount;
                                        }

                                        camPos = levelA;
                                    }

                                    speedRamp += frameDelta2 >> 1;
                                    break introSteps;
                                }

                                // After 2457 units, and once any hint or goal is done, captions
                                // slide left one after another until each is at x 20 or less. From
                                // 176 that takes 16 frames each. With all five done the intro
                                // moves on, or jumps to step 8 in mode 3, skipping the countdown.
                                if (stateTicks > 2457 && (messageA == null && messageB == null || pendingFrames > 1)) {
                                    if (showCaptions) {
                                        captionsMoving = true;
                                        if (scrollRow < 5) {
                                            scrollOffsets[scrollRow] -= 10;
                                            if (scrollOffsets[scrollRow] <= 20) {
                                                ++scrollRow;
                                            }
                                            break introSteps;
                                        }
                                    }

                                    stateTicks = 0;
                                    if (gameState2 == 3) {
                                        keyState = 8;
                                    } else {
                                        ++keyState;
                                    }
                                }
                                break introSteps;
                            case 5:
                                camOffsetX = 280;
                                countdownFrame = 0;
                                if (stateTicks > 2457) {
                                    stateTicks = 0;
                                    ++keyState;
                                    break;
                                }
                                break introSteps;
                            case 6:
                                break;
                            case 7:
                                break lastStep;
                            case 8: {
                                // Step 8 starts the race: lap time is cleared and the countdown
                                // set to 3000. In modes 0, 1, 2 and 4 the player's finishState is
                                // reset.
                                checkpointIndex = 0;
                                startRace();
                                countdownFrame = -1;
                                if (gameState2 == 1 || gameState2 == 4 || gameState2 == 0 || gameState2 == 2) {
                                    playerSprite.mode = 0;
                                }

                                bannerTimer2 = 3000;
                                int heightRatio;
                                // The zoom target becomes 4096 only when the start height is 256
                                // to 512 above Config.viewHeight. A gap of 384 gives (384 << 12) /
                                // 512 = 3072, inside the 2048 to 4096 range.
                                if ((heightRatio = (cameraY - Config.viewHeight << 12) / 512) >= 2048 && heightRatio <= 4096) {
                                    fullScale = 4096;
                                }

                                // Switches to race state 95 and rebuilds the layout, then draws
                                // one loading frame unless flag 2 is set.
                                setScreen(95);
                                updateHudMode();
                                initLayout(menuValue, carEngineVal);
                                if (!isPlaying(2)) {
                                    setState3(1);
                                }
                                break introSteps;
                            }
                            default:
                                break introSteps;
                        }

                        camOffsetX = 280;
                        countdownFrame = 1;
                        if (stateTicks <= 2457) {
                            break introSteps;
                        }

                        stateTicks = 0;
                        ++keyState;
                    }

                    // Step 7 switches the view to mode 1 for the last countdown frame. When it
                    // times out the sprite is hidden and step 8 runs on the next frame.
                    if (playerSprite.viewMode != -1) {
                        playerSprite.viewMode = 1;
                    }

                    countdownFrame = 2;
                    if (stateTicks > 2457) {
                        stateTicks = 0;
                        ++keyState;
                        countdownFrame = -1;
                    }
                }

                // Time attack also runs the frame update during the intro, on top of Car.updateAll
                // above.
                if (gameState2 == 3) {
                    updateFrame(frameDelta2);
                }

                drawFrame();
                renderFrame();
                if (countdownFrame != -1 && playerSprite.viewMode != -1) {
                    sprites[26].drawModule(screenGraphics, countdownFrame, 88, 104, 0);
                }

                // Step 4 message box. _messageStep 0 shows the hint, or the goal when there is no
                // hint, and step 1 shows the goal after a hint. Missing or empty text jumps to 3,
                // which counts as done. Slot 19 dismisses at once.
                if ((messageA != null || messageB != null) && keyState == 4) {
                    String message = null;
                    if (pendingFrames == 0) {
                        if (messageA != null && !"".equals(messageA)) {
                            message = messageA;
                        } else if (messageB != null && !"".equals(messageB)) {
                            message = messageB;
                        } else {
                            pendingFrames = 3;
                        }
                    } else if (pendingFrames == 1) {
                        if (messageA != null && !"".equals(messageA)) {
                            if (messageB != null && !"".equals(messageB)) {
                                message = messageB;
                            } else {
                                pendingFrames = 3;
                            }
                        } else {
                            pendingFrames = 3;
                        }
                    }

                    if (message != null) {
                        // The scroll state gets 175 as its second argument only while a hint is
                        // shown with a goal still to follow.
                        if (messageA != null && messageB != null && pendingFrames == 0) {
                            setScrollState(19, 175, false);
                        } else {
                            setScrollState(19, -1, false);
                        }

                        screenGraphics.setColor(16777215);
                        screenGraphics.fillRect(0, 36, 176, 49);
                        DataReader.fillGradient(screenGraphics, 0, 38, 176, 45, 4653570, 15155778);
                        fonts[0].setPalette(1);
                        // The message is wrapped to 164 pixels and centred at (88, 60) inside the
                        // gradient band.
                        measureText(wrapText(message, 0, 164), 0, 88, 60, 3);
                        if (keyStates[19] > 0) {
                            pendingFrames = 3;
                        }
                    }
                }

                if (showCaptions && (captionsMoving || keyState > 4)) {
                    setScrollState(-1, -1, false);
                    int caption = 0;
                    int captionY = 6;
                    // Captions sit 9 pixels apart from y 6, each at its own sliding x.
                    while (caption < 3) {
                        drawText(textLines[caption], 0, scrollOffsets[caption], captionY, 20);
                        ++caption;
                        captionY += 9;
                    }

                    // Once the fourth position starts moving, two pairs of white lines grow. The
                    // top pair runs from the left edge to 176 - x and the bottom pair from x to
                    // the right edge, so both lengthen as x slides left.
                    if (scrollRow >= 3) {
                        setDrawColor(16777215);
                        drawLine(0, 1, 176 - scrollOffsets[3], 1);
                        drawLine(0, 3, 176 - scrollOffsets[3], 3);
                        drawLine(scrollOffsets[3], 34, 176, 34);
                        drawLine(scrollOffsets[3], 32, 176, 32);
                    }
                }

                // After step 4 the player may rev before the start. With none of slots 15, 11, 6
                // and 3 positive, the camera height eases back to Config.viewHeight by min(3 *
                // step, 4096) / 4096 of the gap, 612 / 4096 for a 204 step, and the frame ends.
                // Holding one accelerates the player and eases the height toward 0 instead, and a
                // value of 1 plays effect 18.
                if (keyState > 4) {
                    setScrollState(-1, -1, false);
                    if (keyStates[15] <= 0 && keyStates[11] <= 0 && keyStates[6] <= 0 && keyStates[3] <= 0) {
                        cameraX += Math.min(Math.max(frameDelta2 * 3, 0), 4096) * (Config.viewHeight - cameraX) >> 12;
                        break;
                    }

                    if (keyStates[15] == 1 || keyStates[11] == 1 || keyStates[6] == 1 || keyStates[3] == 1) {
                        Car.playEffect(18, 4096, false, 10);
                    }

                    playerSprite.accelerate(frameDelta2);
                    cameraX += Math.min(Math.max(frameDelta2 * 3, 0), 4096) * (0 - cameraX) >> 12;
                }
                break;
            }
            case 99:
                // The screen stays black until _respawnTimer goes negative. The player is then
                // placed back at its lap, segment and offset.
                screenGraphics.setColor(0);
                setClipRect(0, 0, 176, 208);
                screenGraphics.fillRect(0, 0, 176, 208);
                if ((coinsCollected -= frameDelta2) < 0) {
                    playerSprite.place(playerSprite.lap, playerSprite.segment, playerSprite.position, 0);
                    // move forward past segments flagged as not drivable
                    while ((itemData[playerSprite.segment] & 0xf000) == 32768) {
                        // Moves 1024 along the track per pass until the segment's top four flag
                        // bits are no longer 0x8000.
                        playerSprite.advance(1024);
                    }

                    // Speed at respawn is kept in respawnSpeed. Crash, drift and sideways motion
                    // are cleared, along with the shared slowdown and target index.
                    respawnSpeed = playerSprite.speed;
                    playerSprite.crashed = false;
                    playerSprite.drifting = false;
                    playerSprite.sideSpeed = 0;
                    Car.slowdownTime = 0;
                    Car.targetIndex = -1;
                    Car.resetAll();
                    // An enabled, active ghost outside time attack is placed at the same point,
                    // with 9216 as the last argument, and its motion is reset.
                    if (hasOpponent && gameState2 != 3 && ghostCar.active) {
                        ghostCar.place(playerSprite.lap, playerSprite.segment, playerSprite.position, 9216);
                        ghostCar.mode = 0;
                        ghostCar.speed = 0;
                        ghostCar.bumpTimer = 0;
                        ghostCar.resetMotion();
                    }

                    // Duels add 30 to the penalty time for a respawn before lap 2.
                    if (gameState2 == 4 && playerSprite.lap < 2) {
                        bonusAccum += 30;
                    }

                    if (hasTraffic && gameState2 != 3) {
                        aiCar.active = false;
                    }

                    // _fadeTimer starts at 16384, four seconds of step units.
                    cameraLimit = 16384;
                    clearKeys();
                    returnToScreen();
                }
                break;
            default:
                break;
        }

        // Counted once per tick whatever the state, since every case leaves the switch by a break.
        ++bounce;
    }

    // Splash step 1, before any pack is open: the soft-key bar starts without labels.
    private static void initMenuGraphics() {
        setScrollState(-1, -1, false);
    }

    // Splash step 1: the race HUD starts in layout mode 0, its panels outside the clip.
    private static void initHudGraphics() {
        setState3(0);
    }

    /**
     * Intro step 8: the cars that resetRace parked join the race. The ghost runs in every mode but
     * time attack and the duel, where updateFrame starts it on lap 2; the AI car in every mode but
     * time attack. Each exists under the same condition, made by the race loader.
     */
    private static void startRace() {
        if (hasOpponent && gameState2 != 3 && gameState2 != 4) {
            ghostCar.active = true;
        }
        if (hasTraffic && gameState2 != 3) {
            aiCar.active = true;
        }
    }

    /**
     * A new press of '#' steps the race view through presets 1 to 3 (0 is the intro's). The race
     * state then blends FOV, distance and tilt into the new preset over 6144 units, 1.5 seconds.
     */
    private static void updateCamera() {
        if (keyStates[17] == 1 && playerSprite.viewMode > 0) {
            playerSprite.viewMode = playerSprite.viewMode % 3 + 1;
            cameraBlend = 6144;
        }
    }

    /**
     * Crash state 96: the other cars drive on while the wreck slides to a halt, losing twice the
     * step's share of its speed each frame.
     */
    private static void updateCrash() {
        Car.updateAll(frameDelta2);
        playerSprite.speed -= playerSprite.speed * Math.min(frameDelta2 << 1, 4096) >> 12;
    }

/*
 * Runs the menus, challenges and result tally of a racing game, with nearly all state held in
 * static fields that the screen methods share. The options menu redraws fully when fullRepaint is
 * set and otherwise repaints only the rows whose selection changed. For challenge races,
 * startChallenge resets the counters and fills the goal text, updateChallenge advances them each
 * frame until it sets raceFinished and challengeWon, and buildResultText turns the outcome into a
 * message. The result screen is sequenced by advanceStep, and positionBonus and timeBonus supply
 * bonus points for it. Text is built from templates by format and from the shared textBuilder.
 */


    /**
     * Draws and handles the options screen once per frame; setScrollState runs first so the screen
     * state it sets up is in place before any drawing.
     */
    private static void updateOptionsMenu() {
        setScrollState(18, 17, false);
        int left = 0;
        int top = 0;
        if (forceRedraw) {
            // On the first frame after entering, loading or returning, the highlight goes back to
            // the first option.
            if (fastForward || initialized || hasSave2) {
                int[] selection = menuSelection2;
                menuSelection2[1] = 0;
                selection[0] = 0;
            }
            flags[0] = true;
        }
        if (forceRedraw) {
            // The background and header are repainted only on entry or late in loading, so most
            // full repaints keep what is already on screen.
            if (fastForward || initialized && displayHeight >= 95) {
                drawFrame();
                renderFrame();
                if (message != null && firstRun2) {
                    screenGraphics.drawImage(backgroundImage, 2, 2, 20);
                }
            }
            setClipRect(0, 0, 176, 208);
            fonts[0].setPalette(1);
            int y = drawPanel(7, 0, 18, 17);
            y += 4;
            fonts[1].setPalette(0);
            drawLabelById(0, 1, 83, y + 4, 3);
            y += 22;
            // Seven option rows 12 pixels apart; each draws itself highlighted or not according to
            // menuSelection[0].
            for (int item = 0; item < 7; item++) {
                drawOptionItem(y, item);
                y += 12;
            }
            forceRedraw = false;
            flags[0] = false;
        } else if (flags[0]) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 67, 50, 93);
            if (flags[1]) {
                screenGraphics.fillRect(58, 68 + menuSelection2[0] * 12, 118, 12);
            }
            drawOptionItem(74 + menuSelection2[0] * 12, menuSelection2[0]);
            if (menuSelection2[0] != menuSelection2[1]) {
                drawOptionItem(74 + menuSelection2[1] * 12, menuSelection2[1]);
            }
            flags[0] = false;
        }
        // The sound and units rows show a value that can change, so while either is highlighted
        // the rows are redrawn every frame.
        if (menuSelection2[0] == 2) {
            flags[0] = true;
        } else if (menuSelection2[0] == 3) {
            flags[0] = true;
        }
        busy = menuSelection2[0] != 0;
        // Stored before navigation runs, so next frame's partial redraw still knows which row lost
        // the highlight.
        menuSelection2[1] = menuSelection2[0];
        if (handleNavigation(0, bufferA.length, 11, 12, true)) {
            switch (menuSelection2[0]) {
                case 0:
                    busy = true;
                    setScreen(44);
                    break;
                case 1:
                    setScreen(46);
                    break;
                case 2:
                    // Toggling sound applies the new volume right away and plays a sample on
                    // channel 0 as feedback, unless that channel is already busy; any playback
                    // exception is ignored, so a toggle never fails because of the audio.
                    soundSetting = !soundSetting;
                    applySoundVolume();
                    try {
                        if (!DataReader.isPlaying(0)) {
                            DataReader.playSound(6, 0, 1);
                        }
                    } catch (Exception ignored) {}
                    flags[1] = true;
                    break;
                case 3:
                    // Only the units toggle is saved at once; the sound toggle calls no save here.
                    metricUnits = !metricUnits;
                    flags[1] = true;
                    saveGame();
                    break;
                case 4:
                    setScreen(48);
                    break;
                case 5:
                    setScreen(46);
                    break;
                case 6:
                    setScreen(46);
                    break;
                default:
                    break;
            }
        }
        // A positive state at key index 19 leaves for screen 44 whatever option is highlighted.
        if (keyStates[19] > 0) {
            setScreen(44);
        }
    }

    /**
     * The highlighted row gets the sprite 30 marker and font frame 2. Rows 2 and 3 append the text
     * for their current setting, e.g. row 3 with metric units on shows its label followed by text
     * 34; every other row draws its label alone.
     */
    private static void drawOptionItem(int y, int index) {
        if (menuSelection2[0] == index) {
            sprites[30].drawModule(screenGraphics, 6, 25, y - 7, 0);
            fonts[0].setPalette(2);
        } else {
            fonts[0].setPalette(1);
        }
        int suffixId = -1;
        if (index == 2) {
            suffixId = soundSetting ? 11 : 10;
        } else if (index == 3) {
            suffixId = metricUnits ? 34 : 35;
        }
        if (suffixId == -1) {
            drawLabelById(bufferA[index], 0, 58, y, 6);
            return;
        }
        drawText(new StringBuffer().append(DataReader.getText(bufferA[index])).append(DataReader.getText(suffixId)).toString(), 0, 58, y, 6);
    }

    private static void applySoundVolume() {
        // Channel 0 is either full volume or silent; there is no level in between.
        DataReader.setVolume(0, soundSetting ? 100 : 0);
    }

    // Reads the image at its own width, then spreads the rows out to the given stride.
    private static void readShiftedPixels(Image image, int[] pixels, int left, int stride, int top, int anchor, int width, int height) {
        // Fetches the pixels packed at the image's own width, then moves each row so that row r
        // starts at r * stride. Rows are handled from the last one up, so every row is moved
        // before a lower row's new position reaches its cells, and each vacated slot is zeroed.
        // Example: width 10, stride 12, height 3 gives padding 2 and a starting shift of 6; row 2
        // moves by 4 to offset 24, row 1 by 2 to offset 12, and row 0 stays at 0. pixels must hold
        // stride * height entries.
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        int padding;
        int shift;
        // A stride equal to the width (or a height of zero) leaves nothing to move.
        if ((shift = (padding = stride - width) * height) == 0) {
            return;
        }
        for (int row = height - 1; row >= 0; row--) {
            shift -= padding;
            int rowStart = row * width;
            for (int column = 0; column < width; column++) {
                pixels[rowStart + shift + column] = pixels[rowStart + column];
                pixels[rowStart + column] = 0;
            }
        }
    }

    /**
     * Sets up goals and counters for the mode that is starting; it must run before
     * updateChallenge, which counts against the limits fixed here. Mode 1 branches on
     * challengeType, mode 5 sets up laps and the hold zone, and mode 3 only sets a single lap.
     */
    private static void startChallenge() {
        if (gameState2 == 1) {
            progressCount = 0;
            selectedRow = 0;
            finishDeadline = 0L;
            showBest = false;
            switch (challengeType) {
                case 0:
                    {
                        // challengeStep was just reset to 0, so the first value for this level is
                        // used; challengeText is formatted over itself, so once its placeholders
                        // are filled a later call finds none and leaves it as it is.
                        String[] args = {new StringBuffer().append("").append(itemCosts[levelIndex][selectedRow]).toString()};
                        messageB = format(messageB, args);
                        int limit = targetCount = itemCosts[levelIndex][selectedRow];
                        resetMenu(2);
                        costA = DataReader.toFixed(limit);
                        costC = DataReader.toFixed(limit);
                        int percent = baseScore;
                        int scaled = costC;
                        int percentCopy = percent;
                        long product;
                        // The share is basePercent percent of the scaled goal, e.g. 25 percent of
                        // 4000 gives 1000.
                        rewardTotal = (int) (product = (long) percent * scaled) / 100;
                        costB = costA;
                        return;
                    }
                case 1:
                    {
                        // The target is 85 percent of the player's top speed, e.g. 200 gives 170.
                        bestScoreShown = playerSprite.maxSpeed * 85 / 100;
                        bestScore = 0;
                        String[] args;
                        (args = new String[2])[0] = new StringBuffer().append("").append(scaleValue(bestScoreShown)).toString();
                        args[1] = metricUnits ? DataReader.getText(34) : DataReader.getText(35);
                        messageB = format(codeText, args);
                        return;
                    }
                case 2:
                    {
                        String[] args;
                        (args = new String[2])[0] = new StringBuffer().append("").append(itemCosts[levelIndex][selectedRow]).toString();
                        args[1] = metricUnits ? DataReader.getText(72) : DataReader.getText(74);
                        messageB = format(messageB, args);
                        scoreFlag = false;
                        setupMenu(0, itemCosts[levelIndex][selectedRow]);
                        return;
                    }
                case 3:
                    {
                        String[] args = {new StringBuffer().append("").append(itemCosts[levelIndex][selectedRow]).toString()};
                        messageB = format(messageB, args);
                        // Progress starts at the number of racers behind the player, so each later
                        // change in updateChallenge reflects positions gained or lost.
                        progressCount = defaultDifficulty - difficulty2;
                        setupMenu(0, itemCosts[levelIndex][selectedRow]);
                        return;
                    }
                case 4:
                    {
                        doneCountB = 0;
                        doneLimitB = cellCountX;
                        // The text shows half of the cones, rounded down (7 cones gives 3), the
                        // same threshold that isChallengeWon checks.
                        String[] args = {new StringBuffer().append("").append(doneLimitB / 2).toString()};
                        messageB = format(messageB, args);
                        setupMenu(0, doneLimitB);
                        return;
                    }
                case 5:
                    {
                        doneCountA = 0;
                        doneLimitA = cellCountY;
                        String[] args = {new StringBuffer().append("").append(doneLimitA / 2).toString()};
                        messageB = format(messageB, args);
                        setupMenu(0, doneLimitA);
                        return;
                    }
                case 6:
                    return;
                case 7:
                    {
                        int stageValue;
                        int scaledValue;
                        int limit;
                        // The limit is the stage's first value plus 1000, multiplied by 10 and
                        // passed through toDisplayUnits; formatTimeMillis leaves the readable time in
                        // textBuilder.
                        lapTimeIndex = limit = toDisplayUnits(scaledValue = (stageValue = enemyStats[currentLevel2][0] + 1000) * 10);
                        formatTimeMillis(limit, true, true, false);
                        String[] args = {textBuffer.toString()};
                        messageB = format(messageB, args);
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        if (gameState2 == 5) {
            if (currentLevel2 != 5) {
                lapLimit = 1;
                centerLeft = -1;
                centerRight = -1;
            } else {
                // Stage 5 reads its lap count from the route pair and sets the hold zone to the
                // three segments around the middle, e.g. a track length of 40 gives segments 19 to
                // 21.
                int row = dataCounters[pageStart >> 1];
                int column = dataCounters[(pageStart >> 1) + 1];
                lapLimit = pathTable[row][column];
                int middle;
                centerLeft = (middle = lastCommand2 / 2) - 1;
                centerRight = middle + 1;
                isCentered = false;
            }
            // The hold counter restarts at zero with a ceiling of 728, which updateZone uses to
            // end the stage.
            idleLimit = 728;
            idleTicks = 0;
            return;
        }
        if (gameState2 == 3) {
            lapLimit = 1;
        }
    }

    /**
     * Picks the HUD layout and a bit mask of HUD parts from the game mode and challenge type; demo
     * play and mode 0 fall back to mode 0 with the default mask.
     */
    private static void updateHudMode() {
        int mode = 0;
        int flags = 0;
        if (!hasItems && gameState2 != 0) {
            if (gameState2 == 1) {
                if (isSpecialEvent()) {
                    mode = 1;
                    flags = 12326;
                    if (listOffset == 1) {
                        flags = 12324;
                    }
                } else {
                    mode = 2;
                    flags = 12414;
                }
                // After a base mask is chosen, single bits are added or removed per challenge
                // type, so bits can combine: for type 1 the 0x4000 bit is added and bit 2 is then
                // removed.
                if (hasOpponent) {
                    flags |= 1;
                }
                if (challengeType == 7) {
                    flags |= 0x100;
                }
                if (challengeType == 1) {
                    flags |= 0x4000;
                }
                if (challengeType == 3 || challengeType == 1 || challengeType == 6) {
                    flags &= ~2;
                }
            } else if (gameState2 == 5) {
                if (currentLevel2 != 5) {
                    mode = 2;
                    flags = 12412;
                } else {
                    mode = 3;
                    flags = 13496;
                }
            } else if (gameState2 == 3) {
                mode = 0;
                flags = 12584;
            } else if (gameState2 == 2 || gameState2 == 4) {
                mode = 0;
                flags = 13097;
                // Modes 2 and 4 also clear the 0x100 dirty bit, which is the bit added to the HUD
                // mask for type 7 challenges.
                dirtyFlags &= ~0x100;
            }
        } else {
            mode = 0;
            flags = 13097;
        }
        menuValue = mode;
        carEngineVal = flags;
    }

    /**
     * Called each frame during a challenge race; it does nothing before lap 1, then advances the
     * counter for the current challenge type and finally checks the two ways the race can end.
     */
    private static void updateChallenge() {
        if (playerSprite.lap < 1) {
            return;
        }
        int segment = playerSprite.segment;
        switch (challengeType) {
            case 0:
                {
                    int leftHit = playerSprite.hitLeft && playerSprite.hitActive ? 1 : 0;
                    int rightHit = playerSprite.hitRight && playerSprite.hitActive ? 1 : 0;
                    // A hit less than a second after the last counted one is ignored, so a single
                    // long contact counts only once.
                    if (System.currentTimeMillis() - startClock < 1000L) {
                        leftHit = 0;
                        rightHit = 0;
                    }
                    if (leftHit != 0 || rightHit != 0) {
                        startClock = System.currentTimeMillis();
                        progressCount++;
                        addCredits(-1);
                        int warnLevel = 3;
                        ammo = 1000;
                    }
                    if (progressCount >= targetCount) {
                        // Any positive time already in the past works here, so the end check below
                        // finishes the race during this same call.
                        finishDeadline = 1L;
                    }
                    break;
                }
            case 1:
                if (bestScore < playerSprite.speed) {
                    bestScore = playerSprite.speed;
                }
                break;
            case 2:
                if (selectedRow != -1 && (scoreFlag = playerSprite.slip != 0)) {
                    int previous = progressCount;
                    int reached;
                    // Progress only rises, to ten times the combo count; e.g. a combo of 3 after
                    // progress 20 sets 30 and passes 10 to addCredits.
                    if ((reached = comboCount2 * 10) > previous) {
                        progressCount = reached;
                        addCredits(reached - previous);
                    }
                }
                break;
            case 3:
                {
                    int overtaken = defaultDifficulty - difficulty2;
                    if (progressCount != overtaken) {
                        // The delta can be negative when the player loses places, so
                        // addCredits gets both directions.
                        addCredits(overtaken - progressCount);
                        progressCount = overtaken;
                    }
                    break;
                }
            case 4:
                if (selectedRow != -1 && hoverY != -1) {
                    int coneSegment = cueStarts[hoverY];
                    int coneState = cueIndices[hoverY];
                    // Only a cone on the player's current segment is judged: state 1 counts as a
                    // hit, state 0 sets the warning timer instead.
                    if (coneSegment == segment && coneState == 1) {
                        doneCountB++;
                        progressCount++;
                        addCredits(1);
                        break;
                    }
                    if (coneSegment == segment && coneState == 0) {
                        int warnLevel = 3;
                        ammo = 1000;
                    }
                }
                break;
            case 5:
                if (selectedRow != -1 && hoverX != -1) {
                    int flagSegment = scoreRowsAltB[hoverX];
                    int flagState = frameCounts[hoverX];
                    // Flags use the opposite pairing from cones: state 0 counts and state 1 warns.
                    if (flagSegment == segment && flagState == 0) {
                        doneCountA++;
                        progressCount++;
                        addCredits(1);
                        break;
                    }
                    if (flagSegment == segment && flagState == 1) {
                        int warnLevel = 3;
                        ammo = 1000;
                    }
                }
                break;
            default:
                break;
        }
        // Going past the target lap ends the race with the outcome checked at that moment; the
        // keys are reset so that held input does not carry into the next screen.
        if (playerSprite.lap > lapLimit) {
            showBest = isChallengeWon();
            firstRun2 = true;
            DataReader.stopAll();
            return;
        }
        if (finishDeadline > 0L && System.currentTimeMillis() >= finishDeadline) {
            showBest = isChallengeWon();
            firstRun2 = true;
            DataReader.stopAll();
            finishDeadline = 0L;
        }
    }

    /**
     * Builds the result message from template 58 plus the challenge type (type 3 uses 61), with
     * the outcome text first and then the type's figures; counts above 1 choose the other wording.
     */
    private static String buildResultText() {
        int textId = 58 + challengeType;
        String[] args = null;
        String outcome = DataReader.getText(showBest ? 66 : 67);
        switch (challengeType) {
            case 0:
                (args = new String[4])[0] = outcome;
                args[1] = new StringBuffer().append("").append(progressCount).toString();
                args[2] = progressCount > 1 ? DataReader.getText(70) : DataReader.getText(71);
                args[3] = new StringBuffer().append("").append(targetCount).toString();
                break;
            case 1:
                (args = new String[3])[0] = outcome;
                args[1] = new StringBuffer().append("").append(scaleValue(bestScore)).toString();
                args[2] = metricUnits ? DataReader.getText(34) : DataReader.getText(35);
                break;
            case 2:
                (args = new String[3])[0] = outcome;
                args[1] = new StringBuffer().append("").append(progressCount).toString();
                if (progressCount > 1) {
                    args[2] = metricUnits ? DataReader.getText(72) : DataReader.getText(74);
                    break;
                }
                args[2] = metricUnits ? DataReader.getText(73) : DataReader.getText(75);
                break;
            case 3:
                {
                    int overtaken = defaultDifficulty - difficulty2;
                    (args = new String[4])[0] = outcome;
                    args[1] = new StringBuffer().append("").append(overtaken).toString();
                    args[2] = overtaken > 1 ? DataReader.getText(77) : DataReader.getText(76);
                    args[3] = new StringBuffer().append("").append(itemCosts[levelIndex][0]).toString();
                    break;
                }
            case 4:
                (args = new String[4])[0] = outcome;
                args[1] = new StringBuffer().append("").append(progressCount).toString();
                args[2] = progressCount > 1 ? DataReader.getText(79) : DataReader.getText(78);
                args[3] = new StringBuffer().append("").append(doneLimitB).toString();
                break;
            case 5:
                (args = new String[4])[0] = outcome;
                args[1] = new StringBuffer().append("").append(progressCount).toString();
                args[2] = progressCount > 1 ? DataReader.getText(79) : DataReader.getText(78);
                args[3] = new StringBuffer().append("").append(doneLimitA).toString();
                break;
            case 6:
                (args = new String[2])[0] = outcome;
                // Positions are zero-based, so 1 is added for display.
                args[1] = new StringBuffer().append("").append(difficulty2 + 1).toString();
                break;
            case 7:
                {
                    formatTimeMillis(lapSplits[0], true, true, false);
                    (args = new String[2])[0] = outcome;
                    args[1] = textBuffer.toString();
                    break;
                }
            default:
                break;
        }
        return format(DataReader.getText(textId), args);
    }

    /**
     * Decides the outcome from the counters updateChallenge left behind; any case that does not
     * return true ends as a loss.
     */
    private static boolean isChallengeWon() {
        switch (challengeType) {
            case 0:
                if (progressCount < targetCount) {
                    // In the hit-limit challenge, staying under the limit is the win.
                    return true;
                }
                break;
            case 1:
                // The speed challenge needs both the target speed reached and first place.
                if (bestScore < bestScoreShown) {
                    return false;
                }
                if (difficulty2 == 0) {
                    return true;
                }
                break;
            case 2:
                if (difficulty2 == 0 && progressCount >= itemCosts[levelIndex][0]) {
                    return true;
                }
                break;
            case 3:
                {
                    // E.g. 8 racers with a goal value of 3 accepts any position from 0 to 5.
                    int worstPosition = defaultDifficulty - itemCosts[levelIndex][0];
                    if (difficulty2 <= worstPosition) {
                        return true;
                    }
                    break;
                }
            case 4:
                if (doneCountB >= doneLimitB / 2) {
                    return true;
                }
                break;
            case 5:
                if (doneCountA >= doneLimitA / 2) {
                    return true;
                }
                break;
            case 6:
                if (difficulty2 == 0) {
                    return true;
                }
                break;
            case 7:
                if (lapSplits[0] <= lapTimeIndex) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    static int toDisplayUnits(int value) {
        return DataReader.toFixed(value) / 1000;
    }

    private static int convertSpeed(int speed) {
        if (metricUnits) {
            return speed;
        }
        // For non-metric display the fixed value is scaled by 10/36, e.g. 360 becomes 100.
        return DataReader.toFixed(speed) * 10 / 36;
    }

    private static String format(String text, String value) {
        return format(text, new String[]{value});
    }

    // Replaces three-character placeholders that start with '%' and end in an argument digit.
    private static String format(String text, String[] args) {
        // Each placeholder is three characters long: '%', one more character, then a digit that
        // selects args, so "%s0" becomes args[0]. Text between placeholders is copied as is, a '%'
        // not followed two characters later by a digit is kept as text, and text without any '%'
        // is returned unchanged.
        String result = "";
        int first;
        if ((first = text.indexOf(37)) < 0) {
            return text;
        }
        int copied = 0;
        int pos = 0;
        do {
            if ((pos = text.indexOf(37, pos)) >= 0 && pos != text.length() - 1) {
                int argIndex;
                if ((argIndex = text.charAt(pos + 2) - 48) >= 0 && argIndex <= 9) {
                    String head = new StringBuffer().append(result).append(text.substring(copied, pos)).toString();
                    result = new StringBuffer().append(head).append(args[argIndex]).toString();
                    pos = copied = pos + 3;
                } else {
                    pos++;
                }
            } else {
                result = new StringBuffer().append(result).append(text.substring(copied)).toString();
                pos = -1;
            }
        } while (pos >= 0);
        return result;
    }

    /**
     * Saves the final position for positionBonus and reports whether it is one of the first three
     * places (positions 0 to 2).
     */
    private static boolean storeFinalPosition() {
        fuelLevel = difficulty2;
        if (difficulty2 < 3) {
            return true;
        }
        return false;
    }

    private static void finishChallenge() {
        firstRun2 = true;
        DataReader.stopAll();
    }

    // Reloads the challenge's goal and hint from string table 3, as the race loader does, for a
    // challenge that restarts without a load; startChallenge formats the goal.
    private static void loadChallengeTexts() {
        messageA = null;
        messageB = null;
        DataReader.open("/3");
        DataReader.loadTexts(3);
        if (levelParamB != -1) {
            codeText = messageB = DataReader.getText(levelParamB);
        }
        if (cachedTextId != -1) {
            messageA = DataReader.getText(cachedTextId);
        }
        DataReader.loadTexts(1);
        DataReader.close();
    }

    /**
     * Shows the popup text on frame 0 of sprite 25 until its timer runs out, counting down by the
     * frame's elapsed milliseconds; after that it plays one animation frame per call and clears
     * the popup after the last one.
     */
    private static void drawPopup(int x, int y) {
        if (popupIcon == -1) {
            return;
        }
        if (popupTimer2 > 0) {
            sprites[25].drawModule(screenGraphics, 0, 88, 60, 0);
            fonts[1].drawText(screenGraphics, DataReader.getText(popupIcon), 88, 64, 17);
            popupTimer2 -= frameDelta2;
            return;
        }
        int frameCount = sprites[25].getFrameType(0);
        sprites[25].drawPiece(screenGraphics, 0, popupFrame2++, 88, 60, 0);
        if (popupFrame2 >= frameCount) {
            popupIcon = -1;
        }
    }

    private static void showPopup(int x, int y) {
        // The popup holds its text for 5000 milliseconds before the closing animation starts.
        popupIcon = 48;
        popupTimer2 = 5000;
        popupFrame2 = 0;
    }

    /**
     * Stage 5 only: every change of segment raises holdTicks up to holdLimit, and reaching the
     * limit switches to state 12. Stopping dead within one segment of the track middle enters the
     * zone, and while in the zone each call lowers holdTicks by one until it reaches zero and the
     * zone is left.
     */
    private static void updateZone() {
        if (currentLevel2 != 5) {
            return;
        }
        if (playerSprite.segment != playerSprite.lastSegment && ++idleTicks >= idleLimit) {
            idleTicks = idleLimit;
        }
        if (idleTicks >= idleLimit) {
            openScreen(12, 60);
            return;
        }
        if (!isCentered) {
            int middle = lastCommand2 / 2;
            if (playerSprite.segment >= middle - 1 && playerSprite.segment <= middle + 1 && playerSprite.speed == 0) {
                isCentered = true;
                return;
            }
        } else if (--idleTicks <= 0) {
            idleTicks = 0;
            isCentered = false;
        }
    }

    private static boolean isLastRouteStep() {
        // True once routeIndex + 1 reaches twice the route length minus one, e.g. a route of 4
        // entries makes index 6 the last step.
        if (pageStart + 1 < (dataCounters.length << 1) - 1) {
            return false;
        }
        return true;
    }

    /**
     * True only outside stage 5, before the last route step, from lap 1 on and within the last 11
     * segments, e.g. segment 89 or higher on a 100-segment track.
     */
    private static boolean nearTrackEnd() {
        if (currentLevel2 == 5) {
            return false;
        }
        if (isLastRouteStep()) {
            return false;
        }
        if (playerSprite.lap < 1) {
            return false;
        }
        if (playerSprite.segment < lastCommand2 - 11) {
            return false;
        }
        return true;
    }

    private static boolean scoreBracketChanged() {
        // Scores fall into brackets of 20 after fromFixed, e.g. 39 and 41 lie in brackets 1 and 2,
        // so this reports a change.
        if (DataReader.fromFixed(cellPos) / 20 != DataReader.fromFixed(lastCellPos) / 20) {
            return true;
        }
        return false;
    }

    private static int positionBonus() {
        // Positions beyond the bonus table earn nothing.
        if (fuelLevel >= rankScores.length) {
            return 0;
        }
        return rankScores[fuelLevel];
    }

    /**
     * Adds up all lap times and returns the bonus of the first tier whose converted threshold,
     * times 3, is above the total, so the tiers' order decides which bonus applies; no matching
     * tier gives 0.
     */
    private static int timeBonus() {
        int total = 0;
        for (int lap = 0; lap < lapSplits.length; lap++) {
            total += lapSplits[lap];
        }
        for (int tier = 0; tier < levelCells[currentLevel2].length; tier++) {
            if (total < toDisplayUnits(levelCells[currentLevel2][tier] * 1000) * 3) {
                return rankBonuses[tier];
            }
        }
        return 0;
    }

    /**
     * Sets the duration for the requested result step and applies every step from stepIndex up to
     * it, so skipped steps still leave their ranges set. Returns false, with a zero duration, once
     * the steps are used up.
     */
    private static boolean advanceStep(int step) {
        if (step >= animDelays.length) {
            animTimer = 0;
            return false;
        }
        if (step == 7) {
            // Step 7 lasts in proportion to the points gained, e.g. a base of 50 with a gain of 6
            // after fromFixed gives 300.
            animTimer = animDelays[step] * DataReader.fromFixed(cellPos - lastCellPos);
        } else {
            animTimer = animDelays[step];
        }
        for (int current = animStage; current <= step; current++) {
            switch (current) {
                case 0:
                    offsetA = 0;
                    offsetB = 0;
                    break;
                // Steps 2 to 5 each move the range onto the next length in turn; e.g. first and
                // second lengths of 3 and 4 make step 3 cover 3 to 7.
                case 2:
                    offsetC = 0;
                    offsetA = 0;
                    offsetB = baseOffset;
                    break;
                case 3:
                    offsetC = baseOffset;
                    offsetA = baseOffset;
                    offsetB = baseOffset + bonusB;
                    break;
                case 4:
                    offsetA = offsetC = baseOffset + bonusB;
                    offsetB = baseOffset + bonusB + bonusC;
                    break;
                case 5:
                    offsetA = offsetC = baseOffset + bonusB + bonusC;
                    offsetC = offsetB = offsetC;
                    offsetA = offsetB;
                    offsetB += lastAmmo;
                    break;
                case 8:
                    // The last step sets the shown score to the final score.
                    currentCount = cellPos;
                    break;
                default:
                    break;
            }
        }
        animStage = step;
        return true;
    }

    private static void drawIcon(int frame, int x, int y) {
        // Centers the frame in a 20-pixel box, rounding up, e.g. a 15-pixel-wide frame gets an
        // offset of 3; the box outline is drawn at x 7, four pixels below y.
        int offsetX = 20 - sprites[27].getFrameWidth(frame) + 1 >> 1;
        int offsetY = 20 - sprites[27].getFrameHeight(frame) + 1 >> 1;
        sprites[27].drawModule(screenGraphics, frame, offsetX + 3 + 4, y + offsetY + 4, 0);
        screenGraphics.setColor(16756620);
        drawRect(7, y + 4, 20, 20);
    }

    /**
     * The label and detail are optional and skipped when null; the points are always drawn,
     * formatted into textBuilder and prefixed with '+'.
     */
    private static void drawResultRow(String label, String detail, int points, int x, int y) {
        if (label != null) {
            drawText(label, 0, 32, y, 20);
        }
        if (detail != null) {
            drawText(detail, 0, 108, y, 24);
        }
        int shownPoints = points;
        appendLabel(points, -1);
        drawText(new StringBuffer().append("+").append(textBuffer.toString()).toString(), 0, 159, y, 24);
    }

/*
 * Runs several screens of a game on an MIDP canvas, with all state kept in static fields shared by
 * the per-frame methods. Each update method does one-time setup when `initialized` is set, then
 * reads keyStates for the frame, counts timers down by frameDelta, and moves on through setScreen
 * or openScreen. It redraws into screenGraphics only when needsRepaint or dirty is set. The score
 * tally screen walks through timed animation stages (animStage, animTimer, animDelays) that key
 * presses can skip. Menu helpers keep a cursor and a six-row window over an item list and skip
 * entries whose high bit is set, while pushGraphics and popGraphics swap screenGraphics with an
 * off-screen context.
 */


    /**
     * Runs one frame of the score tally screen. On the first frame it caches the reward, rank and
     * coins, prepares the message, and either seeds the counter from stored progress (fadeDone) or
     * unlocks the next level and track and saves. After that it counts animTimer down through the
     * stages, interpolating offsetA in stages 2 to 4 and currentCount in stage 7, turns key
     * presses into skips or a screen change, and redraws the rows that the current stage has
     * revealed.
     */
    private static void updateFrame2(int tick) {
        if(initialized) {
            storeFinalPosition();
            advanceStep(0);
            boolean found = false;
            int entry = 0;
            // Scans soundTable five ints at a time; the first record whose fifth int equals
            // currentLevel2 supplies its first int as the item id, otherwise 0 is used.
            do {
                if(entry >= soundTable.length) {
                    break;
                }
                if(soundTable[entry + 4] == currentLevel2) {
                    found = true;
                    break;
                }
                entry += 5;
            } while(true);
            int itemId = found ? soundTable[entry] : 0;
            // Bit 0 of carEngineVal decides whether the current reward counts in baseOffset; the
            // same bit gates the reward banner when drawing.
            if((carEngineVal & 1) != 0) {
                baseOffset = positionBonus();
            } else {
                baseOffset = 0;
            }
            bonusB = timeBonus();
            bonusC = coinCount;
            offsetB = 0;
            offsetA = 0;
            phase2 = 4;
            goalReached = false;
            flashTimer = 0;
            createColorImage(16, 16, 0x26ffffff);
            setupSingleItem(4, 248, itemId);
            setScrollState(-1, 1, false);
            // With fadeDone, lastCellPos and currentCount start from reputation as it was before
            // updateGame(crashed), and cellPos is read again afterwards, so stage 7 animates from
            // the old value to whatever that call leaves.
            if(fadeDone) {
                currentCount = lastCellPos = DataReader.toFixed(reputation);
                stateValue = gameMode2;
                bonusScore = money;
                updateGame(showBest);
                cellPos = DataReader.toFixed(reputation);
            } else {
                int level = currentLevel2;
                int fuel = fuelLevel;
                setContinueIds(-1, -1);
                int unlocked = -1;
                int car = -1;
                boolean matched = false;
                // Only fuel 0 or 1 reaches the lookup. Fuel 0 also unlocks the row's candidate
                // track if it is not unlocked yet, and both values unlock the row's car unless
                // it is -1 or already unlocked. For example, a row {2, 3, 7} with fuel 0 unlocks
                // track 3 and car 7.
                if(fuel <= 1) {
                    int row;
                    for(row = 0; row < columnIndex.length; row += 3) {
                        if(level == columnIndex[row]) {
                            matched = true;
                            break;
                        }
                    }

                    if(matched) {
                        int candidate = columnIndex[row + 1];
                        car = columnIndex[row + 2];
                        if(fuel == 0 && candidate != -1 && !isTrackUnlocked(candidate)) {
                            unlocked = candidate;
                            unlockTrack(candidate);
                        }
                        if((fuel == 0 || fuel == 1) && car != -1 && !isCarUnlocked(car)) {
                            unlockCar(car);
                        } else {
                            car = -1;
                        }
                        setContinueIds(unlocked, car);
                        // Saves after setContinueIds so the unlocks persist;
                        // lastSelected2 and lastTarget keep them, with -1 meaning nothing changed.
                        saveGame();
                        lastSelected2 = unlocked;
                        lastTarget = car;
                    }
                }
            }
            needsRepaint = true;
        }
        scrollMenu(false, 4);
        // elapsed rises from 0 to duration as animTimer falls, and is read before this frame's
        // frameDelta is taken off.
        int duration = animDelays[animStage];
        int elapsed = duration - animTimer;
        animTimer -= frameDelta;
        if(animTimer <= 0) {
            // Without fadeDone, reaching stage 6 jumps straight to 10, because the progress bar
            // and level text that stages 6 to 9 reveal are drawn only when fadeDone is set.
            if(animStage + 1 == 6 && !fadeDone) {
                advanceStep(10);
            } else {
                advanceStep(animStage + 1);
            }
        } else {
            if(animStage >= 2 && animStage < 5) {
                // Linear step from offsetC to offsetB. For example, offsetC 0, offsetB 200,
                // duration 1000 and elapsed 250 give 50. The multiply comes before the divide so
                // the integer fraction isn't lost.
                offsetA = offsetC + (offsetB - offsetC) * elapsed / duration;
            }
            if(animStage == 7) {
                // currentCount moves from lastCellPos toward cellPos as lastCellPos + gain *
                // progress / span, where span is the stage duration scaled by the whole-unit part
                // of gain.
                int gain = cellPos - lastCellPos;
                int span = duration * DataReader.fromFixed(gain);
                int progress = span - animTimer;
                currentCount = lastCellPos + (gain * progress) / span;
                // The milestone fires once: when the shown whole count is a multiple of 10,
                // cellPos has changed, and cellPos has reached maxLevel. goalReached blocks
                // repeats, and flashTimer keeps the banner up for 750 units of frameDelta.
                boolean milestone = DataReader.fromFixed(currentCount) % 10 == 0 && cellPos != lastCellPos && cellPos >= maxLevel;
                if(milestone && !goalReached) {
                    goalReached = true;
                    flashTimer = 750;
                }
            }
            // Clamped at 0 so the banner check in the draw code ends cleanly.
            if(flashTimer > 0) {
                flashTimer -= frameDelta;
                if(flashTimer < 0) {
                    flashTimer = 0;
                }
            }
        }
        needsRepaint = true;
        // A positive slot 18 or a negative slot 15 or 6 first skips the running stage; once the
        // stages are over, it leaves the screen.
        if(keyStates[18] > 0 || keyStates[15] < 0 || keyStates[6] < 0) {
            boolean skipped = false;
            try {
                // Sound 6 starts only when channel 0 is idle, and any exception from the sound
                // layer is swallowed so the key still takes effect.
                if(!DataReader.isPlaying(0)) {
                    DataReader.playSound(6, 0, 1);
                }
            } catch(Exception ignored) {
            }
            // the first press only skips the running animation stage
            if(animStage < 5) {
                // Stages below 5 jump to 6 with fadeDone or to 10 without it, stages 5 to 7 jump
                // to 8, and stages 8 and 9 jump to 10.
                if(fadeDone) {
                    advanceStep(6);
                } else {
                    advanceStep(10);
                }
                skipped = true;
            } else if(animStage < 8) {
                advanceStep(8);
                skipped = true;
            } else if(animStage < 10) {
                advanceStep(10);
                skipped = true;
            }
            // Reached only when animStage is already 10 or more, so the press now picks the next
            // screen.
            if(!skipped) {
                if(fadeDone) {
                    // With fadeDone, a crossing tile leads to 59 after a crash or to 60 otherwise;
                    // the other path checks for a reward screen.
                    if(scoreBracketChanged()) {
                        if(showBest) {
                            nextState = 59;
                        } else {
                            nextState = 60;
                        }
                    } else {
                        boolean rewarded = false;
                        // The race source picks the reward: gameMode 0 for an offer, 1 for a
                        // calendar event.
                        int kind = gameMode;
                        int arg = colorIndex;
                        dialogKind = kind;
                        dialogArg = arg;
                        // From gameMode2 3 up, kind 0 rewards a level only when its car part has
                        // one exact value (level 0 needs body 16 and shows row 6, level 3 needs
                        // number 37 and shows row 9). Kind 1 rewards any fuelLevel up to 2,
                        // storing it in subStage and showing row dialogArg. A reward leads to 73,
                        // anything else to 60.
                        if(gameMode2 >= 3) {
                            switch(dialogKind) {
                                case 0:
                                    switch(currentLevel2) {
                                        case 0:
                                            if(carBody == 16) {
                                                cursorRow = 6;
                                                rewarded = true;
                                            }
                                            break;

                                        case 1:
                                            if(carInterior == 23) {
                                                cursorRow = 7;
                                                rewarded = true;
                                            }
                                            break;

                                        case 2:
                                            if(carSpoiler == 30) {
                                                cursorRow = 8;
                                                rewarded = true;
                                            }
                                            break;

                                        case 3:
                                            if(carNumber == 37) {
                                                cursorRow = 9;
                                                rewarded = true;
                                            }
                                            break;
                                    }
                                    break;

                                case 1: {
                                    int fuel = fuelLevel;
                                    boolean inRange = false;
                                    if(fuel <= 2) {
                                        subStage = fuel;
                                        inRange = true;
                                    }
                                    if(inRange) {
                                        cursorRow = 0 + dialogArg;
                                        rewarded = true;
                                    }
                                    break;
                                }
                            }
                        }
                        if(rewarded) {
                            nextState = 73;
                        } else {
                            nextState = 60;
                        }
                    }
                } else {
                    // After a crash with fuel 0, the level moves to its columnIndex candidate, or
                    // to columnIndex[1] when no row matches.
                    if(showBest && fuelLevel == 0) {
                        int level = currentLevel2;
                        int next = -1;
                        boolean matched = false;
                        for(int row = 0; row < columnIndex.length; row += 3) {
                            if(level == columnIndex[row]) {
                                next = columnIndex[row + 1];
                                matched = true;
                                break;
                            }
                        }

                        if(!matched) {
                            next = columnIndex[1];
                        }
                        currentLevel2 = next;
                    }
                    // If either continueLevel or gcCounter is not -1, the flow goes to 71.
                    // Otherwise a non-negative level goes to 72, and a negative one, such as a -1
                    // candidate, resets to level 0 and goes to 18.
                    boolean pending = !(continueLevel == -1 && gcCounter == -1);
                    if(pending) {
                        nextState = 71;
                    } else if(currentLevel2 >= 0) {
                        nextState = 72;
                    } else {
                        currentLevel2 = 0;
                        nextState = 18;
                    }
                }
                setScreen(nextState);
                // Channel 0 is stopped only after the screen switch; failures are ignored.
                try {
                    DataReader.stopSound(0);
                } catch(Exception ignored) {
                }
            }
        }
        if(needsRepaint | dirty) {
            drawHeader(true);
            // The gradient fills everything below the header sprite's height, down to the
            // 208-pixel bottom.
            int top = 0 + sprites[28].getFrameHeight(0);
            DataReader.fillGradient(screenGraphics, 0, top, 176, 208 - top, 0x470202, 0xe74242);
            if(animStage >= 1) {
                int y;
                // Rows start at y 55 with fadeDone, leaving room for the bar and level text below,
                // and at y 95 without it.
                if(fadeDone) {
                    y = 55;
                } else {
                    y = 95;
                }
                drawIcon(3, 3, y);
                if((carEngineVal & 1) != 0 && animStage >= 2) {
                    int fuel = fuelLevel;
                    textBuffer.delete(0, textBuffer.length());
                    // Shows fuel + 1 followed by string 339 for fuel 0, 340 for fuel 1 and 341
                    // otherwise; fuel 1, for example, gives "2" plus string 340.
                    textBuffer.append(fuel + 1);
                    switch(fuel) {
                        default:
                            textBuffer.append(DataReader.getText(341));
                            break;

                        case 0:
                            textBuffer.append(DataReader.getText(339));
                            break;

                        case 1:
                            textBuffer.append(DataReader.getText(340));
                            break;
                    }
                    drawResultRow(DataReader.getText(249), textBuffer.toString(), positionBonus(), 3, y + 2);
                }
                if(animStage >= 3) {
                    int total = 0;
                    for(int lap = 0; lap < lapSplits.length; lap++) {
                        total += lapSplits[lap];
                    }

                    // The summed lapSplits are formatted into textBuilder, which the next line
                    // hands to the banner as its text.
                    formatTimeMillis(total, true, true, false);
                    drawResultRow(DataReader.getText(250), textBuffer.toString(), timeBonus(), 3, y + 11);
                }
                if(animStage >= 4) {
                    drawResultRow(DataReader.getText(251), null, coinCount, 3, y + 21);
                }
                if(animStage >= 2) {
                    drawText(DataReader.getText(252), 0, 32, y + 32, 20);
                    // appendLabel writes into textBuilder, which is read on the next line.
                    appendLabel(offsetA, 26);
                    drawText(textBuffer.toString(), 0, 159, y + 32, 24);
                }
                if(fadeDone) {
                    String s = DataReader.getText(80);
                    appendLabel(bonusScore + offsetA, -1);
                    drawText(textBuffer.toString(), 0, 175, 6, 24);
                    drawText(s, 0, 168 - Sprite.getTextWidth(), 6, 24);
                }
            }
            if(animStage >= 6 && fadeDone) {
                drawIcon(8, 3, 100);
                Sprite sprite = sprites[43];
                // The bar shows the remainder of currentCount within each block of toFixed(10),
                // scaled to 129 pixels over maxLevel. A nonzero count that lands exactly on a
                // block boundary would give width 0, so it is drawn full instead.
                int barWidth = (currentCount % DataReader.toFixed(10)) * 129 / maxLevel;
                if(barWidth == 0 && currentCount > 0) {
                    barWidth = 129;
                }
                // Frame 0 is drawn under the yellow fill and frame 1 over it, so the fill sits
                // between the two layers.
                sprite.drawModule(screenGraphics, 0, 32, 115, 0);
                screenGraphics.setColor(0xffe400);
                fillRect(33, 117, barWidth, 6);
                sprite.drawModule(screenGraphics, 1, 32, 115, 0);
                if(goalReached && flashTimer > 0) {
                    drawText(DataReader.getText(254).toUpperCase(), 1, 95, 114, 17);
                }
                drawText(DataReader.getText(253) + DataReader.fromFixed(currentCount), 0, 163, 128, 24);
            }
            if(animStage >= 6 && fadeDone && phase2 != 4) {
                int y = 145;
                drawIcon(9, 3, 145);
                // Each string id in the chosen row is put into template 255 by format, and y
                // steps by the font's character height plus line gap.
                for(int line = 0; line < eventTable2Values[stateValue + statusB].length; line++) {
                    String[] args = {DataReader.getText(eventTable2Values[stateValue + statusB][line])};
                    String text = format(DataReader.getText(255), args);
                    drawText(text, 0, 32, y + 8, 20);
                    y += fonts[0].getFirstHeight() + fonts[0].getLineSpacing();
                }

            }
            needsRepaint = false;
        }
    }

    /**
     * Shows a full-screen reward picture: frame cursorRow of sprites[46] in variant subStage, a
     * caption, and, for dialogKind 1, a line naming the stat icon for dialogArg. A positive slot
     * 18, 15 or 6 leaves to 59 or 60 depending on scoreBracketChanged and clears sprites[46], so the
     * next use of this screen needs that sprite set again.
     */
    private static void updateResultScreen(int tick) {
        if(initialized) {
            cursorRow = 0;
            setScrollState(-1, 1, false);
            needsRepaint = true;
        }
        scrollMenu(false, 7);
        if(keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
            if(needsRepaint | dirty) {
                screenGraphics.setColor(0);
                fillRect(0, 0, 176, 208);
                sprites[46].getFrameWidth(cursorRow);
                // The shift binds more loosely than the subtraction, so this is 208 - ((208 - h)
                // >> 1); a frame 100 high gives 154.
                int y = 208 - (208 - sprites[46].getFrameHeight(cursorRow) >> 1);
                sprites[46].setPalette(subStage);
                sprites[46].drawModule(screenGraphics, cursorRow, 88, y, 0);
                y += 5;
                fonts[0].drawText(screenGraphics, DataReader.getText(259), 88, y, 17);
                int lineY = y + (Sprite.getTextHeight() + 5);
                switch(dialogKind) {
                    case 1:
                        fonts[0].drawText(screenGraphics, DataReader.getText(260) + DataReader.getText(getStatIcon(dialogArg)), 88, lineY, 17);
                        break;
                }
                needsRepaint = false;
            }
            return;
        }
        if(scoreBracketChanged()) {
            setScreen(59);
        } else {
            setScreen(60);
        }
        sprites[46] = null;
    }

    /**
     * Linear search over only the first cellCountY entries of keyTable; returns the first matching
     * index, or -1.
     */
    static int indexOfKeyF(int key) {
        int index = -1;
        for(int k = 0; k < cellCountY; k++) {
            if(keyTable[k] != key) {
                continue;
            }
            index = k;
            break;
        }

        return index;
    }

    /**
     * The same search over the first cellCountX entries of cueLengths.
     */
    static int indexOfKeyH(int key) {
        int index = -1;
        for(int k = 0; k < cellCountX; k++) {
            if(cueLengths[k] != key) {
                continue;
            }
            index = k;
            break;
        }

        return index;
    }

    /**
     * Clears to white, draws frame 1 of sprites[42], and centres labelText and subtitleLabel on x
     * 88, each wrapped to 156 pixels.
     */
    private static void drawMainMenu2() {
        setClipRect(0, 0, 176, 208);
        screenGraphics.setColor(0xffffff);
        fillClippedRect(0, 0, 176, 208);
        sprites[42].drawModule(screenGraphics, 1, 30, 70, 0);
        fonts[0].setPalette(0);
        measureText(wrapText(labelText, 0, 156), 0, 88, 20, 17);
        measureText(wrapText(subtitleLabel, 0, 156), 0, 88, 100, 17);
    }

    /**
     * Clears to black and draws a 101 by 3 outline with an empty dark red 100 by 2 track at (38,
     * 189), which drawProgress then fills.
     */
    private static void drawLoadingFrame() {
        setScrollState(-1, -1, false);
        setClipRect(0, 0, 176, 208);
        screenGraphics.setColor(0);
        fillClippedRect(0, 0, 176, 208);
        screenGraphics.setColor(0);
        screenGraphics.drawRect(37, 188, 101, 3);
        screenGraphics.setColor(0x641a1a);
        fillClippedRect(38, 189, 100, 2);
    }

    /**
     * Fills done * 100 / total pixels of the loading track, so 3 of 12 gives 25; total must not be
     * 0. It shows one hint per loading run and clears it when done equals total, so the next run
     * picks a new one.
     */
    private static void drawProgress(int left, int top, int done, int total) {
        if(done > 0) {
            screenGraphics.setColor(0xff0000);
            fillClippedRect(38, 189, (done * 100) / total, 2);
        }
        if(firstRun && done > 1 && gameState != 42) {
            int previous = randomSeed;
            // pick a hint different from the previous one
            do {
                // Keeps drawing until the string id differs from the previous hint, which needs
                // the range to give more than one value.
                randomSeed = DataReader.random(476, 489);
            } while(randomSeed == previous);
            lapTimeText = wrapText(DataReader.getText(randomSeed), 0, 156);
            firstRun = false;
        }
        fonts[0].setPalette(1);
        if(lapTimeText != null) {
            fonts[0].drawText(screenGraphics, lapTimeText, 10, 70, 6);
        }
        drawTextBytes(footerBytes, 0, 88, 186, 33);
        if(total == done) {
            firstRun = true;
            lapTimeText = null;
        }
    }

    /**
     * Sends later drawing to backGraphics; popGraphics must follow before another push, since
     * frontGraphics holds only one context.
     */
    private static void pushGraphics() {
        frontGraphics = screenGraphics;
        screenGraphics = backGraphics;
    }

    /**
     * Restores the real screen context; calling it without a preceding push would set
     * screenGraphics to null.
     */
    private static void popGraphics() {
        screenGraphics = frontGraphics;
        frontGraphics = null;
    }

    /**
     * Returns true for a confirm press when canExit is set (negative slot 15 or 6, or positive
     * slot 18), playing sound 6 if busy, channel 0 is idle, and this is not selection 2 of state
     * 45. Otherwise negative slot 11 or 3 moves menuSelection2[index] down and negative slot 12 or
     * 9 moves it up, wrapping at both ends, so with count 2, moving down from 0 gives 1.
     */
    private static boolean handleNavigation(int index, int count, int upKey, int downKey, boolean wrap) {
        if(canExit && (keyStates[15] < 0 || keyStates[18] > 0 || keyStates[6] < 0)) {
            if(busy) {
                try {
                    try {
                        if(!DataReader.isPlaying(0)) {
                            if(gameState != 45 || menuSelection2[0] != 2) {
                                DataReader.playSound(6, 0, 1);
                            }
                        }
                    } catch(Exception ignored) {
                    }
                } catch(Exception ignored) {
                }
            }
            return true;
        }
        if(keyStates[11] < 0 || keyStates[3] < 0) {
            if(menuSelection2[index] == 0) {
                menuSelection2[index] = count - 1;
            } else {
                menuSelection2[index]--;
            }
            flags[index] = true;
        }
        if(keyStates[12] < 0 || keyStates[9] < 0) {
            if(menuSelection2[index] == count - 1) {
                menuSelection2[index] = 0;
            } else {
                menuSelection2[index]++;
            }
            flags[index] = true;
        }
        return false;
    }

    /**
     * Draws a two-choice prompt with the selection reset on the first frame or under fastForward.
     * A red box marks y 83 or 98, and a pointer sits at 89 + selection * 15 - 8. On confirm, soundSetting
     * records whether the second choice was taken before applySoundVolume runs and screen 12 opens
     * toward 17.
     */
    private static void drawOptionsMenu() {
        if(initialized || fastForward) {
            menuSelection2[0] = 0;
        }
        setScrollState(-1, 0, false);
        screenGraphics.setColor(0xffffff);
        fillClippedRect(0, 0, 176, 208);
        fonts[0].paletteIndex = 0;
        String s = wrapText(DataReader.getText(12), 0, 176);
        measureText(s, 0, 88, 74, 3);
        // The red box goes behind the chosen row, so both labels stay readable.
        screenGraphics.setColor(0xff0000);
        if(1 == menuSelection2[0]) {
            fillRect(64, 98, 40, 10);
        } else {
            fillRect(64, 83, 40, 10);
        }
        for(int option = 0; option < 2; option++) {
            int y = 89 + option * 15;
            // The first row shows string 7 and the second string 6.
            int textId = option == 0 ? 7 : 6;
            fonts[0].drawTextInternal(screenGraphics, DataReader.getText(textId), 78, y, 6, false);
        }

        sprites[30].drawModule(screenGraphics, 6, 55, 89 + menuSelection2[0] * 15 - 8, 0);
        if(handleNavigation(0, 2, 11, 12, true)) {
            soundSetting = menuSelection2[0] == 1;
            applySoundVolume();
            busy = true;
            openScreen(12, 17);
            levelDone = false;
        }
    }

    /**
     * Runs the main menu. The first frame builds the item list, lays out the rows, fills a
     * gridSize by gridSize pixel buffer with opaque black, and clears the per-run flags. Each
     * frame then checks the key sequence, maps the chosen item id to a target state, and either
     * opens that state or lets drawMenuList run.
     */
    private static void updateMenu2(int tick) {
        if(initialized) {
            setupMessage(-1, 35, lapTimes);
            if(InputState.isActive()) {
                // The third item's id depends on InputState's type (2 gives 490, 0 gives 45, 1
                // gives 47), and choiceCode keeps it so the dispatch below can match that entry.
                if(InputState.getType() == 2) {
                    choiceCode = 490;
                } else if(InputState.getType() == 0) {
                    choiceCode = 45;
                } else if(InputState.getType() == 1) {
                    choiceCode = 47;
                }
                itemIds[2] = choiceCode;
                setupItemMenu(0, itemIds, 6);
            } else {
                setupItemMenu(0, defaultValues, 6);
            }
            rowHeight = 32;
            listHeight = 87;
            rowSpacing = 15;
            columnCount2 = 2;
            setScrollState(-1, 0, false);
            nextState = -1;
            int black = 0xff000000;
            pixelBuffer = new int[pathIndex * pathIndex];
            for(int k = 0; k < pixelBuffer.length; k++) {
                pixelBuffer[k] = black;
            }

            needsRepaint = true;
            gameState2 = 0;
            hasItems = false;
            fadeDone = false;
            messageA = null;
            messageB = null;
        }
        scrollMenu(true, 6);
        // a completed key sequence toggles the bonus state
        if(keyStates[animOrder[animTick2]] > 0) {
            animTick2++;
        } else if(anyKeyHeld()) {
            animTick2 = 0;
        }
        // A completed sequence toggles animDone. Turning it on starts a new game with money
        // 10000000 and saves; reputation is set to 100 after the save. The early return keeps the
        // same press from also choosing a menu item.
        if(animTick2 == animOrder.length) {
            animTick2 = 0;
            animDone = !animDone;
            if(animDone) {
                unlockedCars = -1;
                unlockedTracks = -1;
                startNewGame();
                money = 10000000;
                saveGame();
                reputation = 100;
            }
            needsRepaint = true;
            return;
        }
        if(keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
            try {
                if(!DataReader.isPlaying(0)) {
                    DataReader.playSound(6, 0, 1);
                }
            } catch(Exception ignored) {
            }
            // The 0xfffffff mask keeps the low 28 bits, dropping the disabled bit before ids are
            // compared.
            if((menuItemFlags[cursor] & 0xfffffff) == 39) {
                hasItems = true;
                challengeType = -1;
                lastSelected2 = -1;
                lastTarget = -1;
                nextState = 61;
            } else if((menuItemFlags[cursor] & 0xfffffff) == 37) {
                // For id 37, gameMode2 0 goes to 79. Mode 1 sets up level 0 with one data counter
                // and the choice list, track 2, and carEngineVal 0x307e with bit 1 cleared
                // (0x307c), then goes to 41. Other modes call setState4, zero cursorOffsets[8] and
                // go to 60.
                fadeDone = true;
                switch(gameMode2) {
                    default:
                        setState4(gameMode2);
                        cursorOffsets[8] = 0;
                        nextState = 60;
                        break;

                    case 0:
                        nextState = 79;
                        break;

                    case 1:
                        currentLevel2 = 0;
                        gameState2 = 5;
                        findActiveEntry();
                        pageStart = 0;
                        dataCounters = new int[1];
                        dataCounters[0] = 0;
                        messageA = DataReader.getText(436);
                        pickRandom(choiceList);
                        nextState = 41;
                        menuValue = 2;
                        carEngineVal = 0x307e;
                        carEngineVal = 0x307e & ~2;
                        break;
                }
            } else if((menuItemFlags[cursor] & 0xfffffff) == choiceCode) {
                nextState = 4;
            } else if((menuItemFlags[cursor] & 0xfffffff) == 43) {
                nextState = 63;
            } else if((menuItemFlags[cursor] & 0xfffffff) == 22) {
                nextState = 64;
            } else if((menuItemFlags[cursor] & 0xfffffff) == 306) {
                nextState = 90;
            } else if((menuItemFlags[cursor] & 0xfffffff) == 33) {
                nextState = 53;
            }
        }
        if(nextState != -1) {
            // State 61 opens through openScreen(14, ...), states 59, 60 and 79 through
            // openScreen(13, ...), and the rest switch directly.
            if(nextState == 61) {
                openScreen(14, 61);
            } else if(nextState == 60 || nextState == 79 || nextState == 59) {
                openScreen(13, nextState);
            } else {
                setScreen(nextState);
            }
        } else {
            drawMenuList();
        }
    }

    /**
     * Stores the icon and title, loads each line from its string id, and resets messageIndex. The
     * panel height is the icon size plus 43, plus the icon frame's width plus 7 when there is an
     * icon, or 12 otherwise.
     */
    private static void setupMessage(int iconId, int titleId, int lineIds[]) {
        messageId = iconId;
        messageTitle = DataReader.getText(titleId);
        int height = Sprite.getTextWidth() + 12 + 31;
        if(messageId != -1) {
            height += sprites[27].getFrameWidth(messageId) + 1 + 6;
        } else {
            height += 12;
        }
        // The first branch can only store a positive excess, which the clamp below then turns into
        // 0. When height does not exceed the frame, backgroundOffset keeps its earlier value,
        // capped at 0.
        if(height > sprites[28].getFrameWidth(1)) {
            backgroundOffset = height - sprites[28].getFrameWidth(1);
        }
        if(backgroundOffset > 0) {
            backgroundOffset = 0;
        }
        messageLines = new String[lineIds.length];
        for(int k = 0; k < messageLines.length; k++) {
            messageLines[k] = DataReader.getText(lineIds[k]);
        }

        messageIndex = 0;
    }

    private static void setupSingleItem(int iconId, int titleId, int lineId) {
        int lineIds[] = new int[1];
        lineIds[0] = lineId;
        setupMessage(iconId, titleId, lineIds);
    }

    /**
     * Installs items as the menu, always with a six-row window. The cursor is restored from
     * cursorOffsets[0] and reset to 0 when past the item count, and optionLabels is cleared.
     */
    private static void setupItemMenu(int slot, int[] items, int visible) {
        menuItemFlags = items;
        itemTotal = menuItemFlags.length;
        windowSize = 6;
        cursor = cursorOffsets[0];
        if(cursor > itemTotal) {
            cursor = 0;
        }
        windowStart = 0;
        // Scrolls so the cursor sits on the last visible row; cursor 8 gives windowStart 3,
        // showing items 3 to 8.
        if(cursor > windowSize - 1) {
            windowStart = cursor - (windowSize - 1);
        }
        optionLabels = null;
    }

    /**
     * Sets the soft-key labels paint draws (right label pendingY, left label leftIcon; -1 none),
     * the arrow frames of sprite 30 (right 10, left 11) and turns the bar background off.
     */
    private static void setScrollState(int newPendingY, int newLeftIcon, boolean flag) {
        leftIcon = newLeftIcon;
        pendingY = newPendingY;
        dragLimit = 11;
        dragOffset = 10;
        dragging = false;
    }

    /**
     * With navigate set, a positive slot 11 or 3 moves the cursor up and a positive slot 12 or 9
     * moves it down, scrolling the window and wrapping at both ends. The list must hold at least
     * one entry without bit 31, or the skip loops never end.
     */
    private static void scrollMenu(boolean navigate, int mask) {
        if(navigate) {
            if(keyStates[11] > 0 || keyStates[3] > 0) {
                // move up, skipping disabled entries (high bit set)
                do {
                    cursor--;
                    if(cursor < windowStart) {
                        windowStart--;
                    }
                    if(cursor < 0) {
                        cursor = itemTotal - 1;
                        // Wrapping to the bottom shows the last windowSize items, or starts at 0
                        // when the list is shorter; 10 items give windowStart 4.
                        windowStart = 0 <= itemTotal - windowSize ? itemTotal - windowSize : 0;
                    }
                } while((menuItemFlags[cursor] & 0x80000000) == 0x80000000);
                needsRepaint = true;
            }
            if(keyStates[12] > 0 || keyStates[9] > 0) {
                // move down, skipping disabled entries (high bit set)
                do {
                    cursor++;
                    if(cursor > (windowStart + windowSize) - 1) {
                        windowStart++;
                    }
                    if(cursor == itemTotal) {
                        cursor = 0;
                        // Wrapping to the top resets the window to the first rows.
                        windowStart = 0;
                    }
                } while((menuItemFlags[cursor] & 0x80000000) == 0x80000000);
                needsRepaint = true;
            }
        }
        // Bit value 4 of mask enables stopping all sounds and playing sound 6 on a positive slot
        // 15, 6 or 18; the callers here pass 4, 6 and 7, which all have it set.
        if((keyStates[15] > 0 || keyStates[6] > 0 || keyStates[18] > 0) && (mask & 4) != 0) {
            try {
                DataReader.stopAll();
                DataReader.playSound(6, 0, 1);
                return;
            } catch(Exception ignored) {
                return;
            }
        }
    }

/*
 * Runs several menu-style screens of a Java ME game through per-frame update methods that read
 * input and paint onto the shared screenGraphics. All state is held in static fields. keyStates is
 * read every frame, the initialized flag makes each update method run its setup block on its first
 * frame, and a chosen next state is passed to setScreen, after which the method returns without
 * drawing. A slot-state array (0 off, 2 idle, 1 pressed) ties the side arrows and bottom bar to
 * list navigation, while menuItems and idleCounter hold the vertical menu cursor. The credits
 * screen writes lines into an offscreen image used as a circular buffer, and the detail screen
 * reads five-value records from levelData to show item stats.
 */


    /**
     * Draws one 113x15 menu row at (rowX, rowY). The row whose text equals the string for
     * selectedTextId stores its Y in selectedRowY so the blinking marker can be placed on it. With
     * flag set, the row uses sprite frames and drawRect. Without it, the row is hand-drawn as a
     * filled body, a top edge, a left edge and a 2-pixel shadow shifted 2 pixels right and down.
     */
    private static void drawRow(String text, boolean flag, int rowX, int rowY) {
        // Rows are matched by string content, so two rows with identical text would both be
        // treated as selected.
        if (text.compareTo(DataReader.getText(choiceCode)) == 0) {
            dirtyRow = rowY;
        }
        if (flag) {
            sprites[30].drawModule(screenGraphics, 6, 15, rowY, 0);
            if (InputState.isActive()) {
                // For the selected row, the right-hand frame at x 160 is dropped only while
                // confirm is held, which leaves the blinking marker at x 148 on its own.
                if (text.compareTo(DataReader.getText(choiceCode)) != 0 || !confirmPressed) {
                    sprites[30].drawModule(screenGraphics, 2, 160, rowY, 0);
                }
            } else {
                sprites[30].drawModule(screenGraphics, 2, 160, rowY, 0);
            }
            drawRect(rowX, rowY, 113, 15);
        } else {
            screenGraphics.setColor(145, 0, 0);
            screenGraphics.fillRect(rowX + 1, rowY + 1, 111, 14);
            screenGraphics.setColor(12190985);
            drawLine(rowX, rowY, rowX + 113 - 1, rowY);
            screenGraphics.setColor(14227996);
            fillRect(rowX, rowY + 15 - 2, 113, 2);
            screenGraphics.setColor(7671571);
            // The shadow strips sit just outside the 113x15 body, along the bottom and down the
            // right side, each offset by 2 pixels.
            fillRect(rowX + 2, rowY + 15, 113, 2);
            fillRect(rowX + 113, rowY + 2, 2, 15);
            screenGraphics.setColor(14227996);
            drawLine(rowX, rowY, rowX, rowY + 15 - 1);
        }
        screenGraphics.setColor(16777215);
        // The font frame chosen here takes effect in the drawString call at the end of the method:
        // frame 2 for the selected row and frame 1 for the others.
        if (InputState.isActive()) {
            if (text.compareTo(DataReader.getText(choiceCode)) == 0) {
                fonts[0].setPalette(2);
            } else {
                fonts[0].setPalette(1);
            }
            // blinking marker on the selected row while confirm is held
            if (confirmPressed && text.compareTo(DataReader.getText(choiceCode)) == 0 && animTick % 8 != 0) {
                sprites[47].drawModule(screenGraphics, 0, 148, dirtyRow + 2, 0);
            }
        }
        // Anchor 20 is TOP|LEFT in Graphics, so the text starts 7 pixels in and 5 pixels down from
        // the row corner.
        fonts[0].drawText(screenGraphics, text, rowX + 7, rowY + 5, 20);
    }

    /**
     * Runs the main menu each frame. On the first frame it sets up the header, installs
     * mainMenuItems with the cursor at 0 and clears nextState. Cursor keys move the selection, and
     * any of keys 18, 15 or 6 act on the highlighted id. Two ids flip sound flags and stay on this
     * screen. Two other ids pick a next state, which is entered through setScreen before anything
     * is drawn.
     */
    private static void updateMainMenu(int dt) {
        if (initialized) {
            setupSingleItem(0, 19, 20);
            setMenuItems(rangeBounds);
            nextState = -1;
            setScrollState(2, 0, false);
            needsRepaint = true;
        }

        // The cursor moves before the confirm check, so if a move and a confirm land in the same
        // frame, the confirm acts on the new row.
        moveCursor(frameDelta, true, 1);

        // Back (key 19) is checked only when none of the confirm keys is pressed, so confirm wins
        // when both are down.
        if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
            if (keyStates[19] > 0) {
                nextState = 18;
            }
        } else {
            // Masking with 268435455 keeps the low 28 bits, so flags in the top four bits of a
            // menu id do not affect the match.
            if ((menuItems[pathIndex] & 268435455) == 15) {
                // This toggle flips soundSetting, applies it through applySoundVolume and then calls
                // saveGame. The next toggle does the same for metricUnits without touching the volume.
                soundSetting = !soundSetting;
                applySoundVolume();
                saveGame();
                needsRepaint = true;
            } else if ((menuItems[pathIndex] & 268435455) == 16) {
                metricUnits = !metricUnits;
                saveGame();
                needsRepaint = true;
            } else if ((menuItems[pathIndex] & 268435455) == 18) {
                nextState = 93;
            } else if ((menuItems[pathIndex] & 268435455) == 17) {
                nextState = 94;
            }
            // The click sound plays only when isMusicOn(0) is not true. Any exception from sound
            // playback is swallowed so it cannot stop the menu action above.
            try {
                if (DataReader.isPlaying(0) != true) {
                    DataReader.playSound(6, 0, 1);
                }
            } catch (Exception ex) {
            }
        }
        // Returning right after setScreen means nothing from this screen is painted on the frame
        // the state changes.
        if (nextState != -1) {
            setScreen(nextState);
            return;
        }

        // Sampled before drawing so the flags that caused this frame are known; needsRepaint is
        // cleared only at the end.
        boolean redraw = needsRepaint | dirty;

        int offsetX = 0;
        int headerHeight = 0 + sprites[28].getFrameHeight(0);
        drawHeader(true);

        DataReader.fillGradient(screenGraphics, 0, headerHeight, 176, 208 - headerHeight, 4653570, 15155778);

        sprites[28].drawModule(screenGraphics, 2, 0, 179, 0);

        // The list is left out while gameState is 93 or 94, the two states this menu can switch
        // to.
        if ((gameState != 94) && (gameState != 93)) {
            drawMenuItems(40, 85);
        }

        if (redraw) {
            needsRepaint = false;
        }
    }

    /**
     * Resetting the cursor to 0 keeps idleCounter inside the bounds of any non-empty array that
     * replaces a longer one.
     */
    private static void setMenuItems(int[] items) {
        pathIndex = 0;
        menuItems = items;
    }

    /**
     * Moves idleCounter by at most one row per frame and wraps at both ends. With 4 items,
     * stepping back from row 0 gives row 3, and stepping forward from row 3 gives row 0. The
     * parameters are not read; only keyStates and menuItems matter.
     */
    private static void moveCursor(int row, boolean wrap, int count) {
        // The first key pair is tested first, so if both pairs are held, the cursor moves toward
        // lower indexes.
        if ((keyStates[11] > 0) || (keyStates[3] > 0)) {
            pathIndex -= 1;
            if (pathIndex < 0) {
                pathIndex = (menuItems.length - 1);
            }
            needsRepaint = true;
        } else if ((keyStates[12] > 0) || (keyStates[9] > 0)) {
            pathIndex += 1;
            if (pathIndex >= menuItems.length) {
                pathIndex = 0;
            }
            needsRepaint = true;
        }
    }

    /**
     * Lays out menu rows 15 pixels apart starting at y. The cursor row gets sprite frame 6, drawn
     * 20 pixels left of the text and 3 pixels up.
     */
    private static void drawMenuItems(int x, int y) {
        int rowY = y;

        for (int i = 0; i < menuItems.length; i++) {
            if (i == pathIndex) {
                sprites[30].drawModule(screenGraphics, 6, x - 20, rowY - 3, 0);
            } else {
                fonts[0].setPalette(1);
            }

            // toggle items get an on/off suffix
            int icon = -1;

            // Unlike updateMainMenu, these ids are compared unmasked. Ids 4 and 15 follow soundSetting
            // and ids 5 and 16 follow metricUnits, and each picks one of two suffix string ids.
            if (menuItems[i] == 4) {
                icon = soundSetting ? 11 : 10;
            } else if (menuItems[i] == 5) {
                icon = metricUnits ? 34 : 35;
            } else if (menuItems[i] == 15) {
                icon = soundSetting ? 13 : 14;
            } else if (menuItems[i] == 16) {
                icon = metricUnits ? 28 : 29;
            }

            if (icon == -1) {
                fonts[0].drawText(screenGraphics, DataReader.getText(menuItems[i]), x, rowY, 20);
            } else {
                fonts[0].drawText(screenGraphics, new StringBuffer().append(DataReader.getText(menuItems[i])).append(DataReader.getText(icon)).toString(), x, rowY, 20);
            }

            rowY += 15;
        }
    }

    // Credits: text lines are rendered into an offscreen image that wraps vertically and is scrolled up.
    private static void updateTicker() {
        // On entry, builds the 176x208 buffer, starts at text id 307 and clears the buffer to
        // black. Drawing between pushGraphics and popGraphics goes to this buffer rather than
        // straight to the screen.
        if (initialized) {
            backGraphics = (backBuffer = Image.createImage(176, 208)).getGraphics();
            setupSingleItem(-1, 306, 0);
            pageIndex = -1;
            lastCommand = 307;
            keyRepeat = 0;
            title = DataReader.getText(lastCommand);
            queuedCommand = 0;
            // Reads the standard MIDlet-Version property. A null or empty result falls back to
            // "0.0.0", so text 308 always has a value to format in.
            if ((currentPath = ((MIDlet) GloftFEGT.instance).getAppProperty("MIDlet-Version")) == null || currentPath.length() == 0) {
                currentPath = "0.0.0";
            }
            setScrollState(2, -1, false);
            pushGraphics();
            screenGraphics.setColor(0);
            fillRect(0, 0, 176, 208);
            popGraphics();
        }
        // Back drops the buffer reference as well as leaving, so a later entry creates a fresh
        // image in the initialized block.
        if (keyStates[19] > 0) {
            setScreen(18);
            backBuffer = null;
            return;
        }
        int newPos;
        // The position moves one pixel per frame, modulo 198 (18 bands of 11 pixels), and row is
        // the band newPos falls in. For example, scrollPos 21 gives newPos 22 and row 2; since 21
        // / 11 is 1, a new band is rendered this frame.
        int row = (newPos = (pageIndex + 1) % 198) / 11;
        // While the logo countdown runs, no text bands are written. The logo itself is painted
        // only on the frame the count is 43, and the remaining frames just let it scroll.
        if (queuedCommand > 0) {
            pushGraphics();
            if (queuedCommand == 43) {
                fillRect(0, newPos, 176, 43);
                // Pushing lineCharPos past the end of the line forces the next text id to be
                // fetched once the countdown ends.
                keyRepeat = title.length() + 1;
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(28, newPos, 120, 40);
                sprites[42].drawModule(screenGraphics, 0, 30, newPos + fonts[0].spacing[1], 0);
                // the logo crosses the bottom of the buffer: draw the rest at the top
                if (newPos + queuedCommand > 208) {
                    // When the 43-pixel logo block runs past the buffer bottom, the part that does
                    // not fit is repainted at the top with a matching negative offset, so it reads
                    // as one piece once the buffer wraps.
                    int overflow = 208 - newPos - fonts[0].spacing[1];
                    screenGraphics.setColor(0);
                    fillRect(0, 0, 176, 43 - overflow);
                    screenGraphics.setColor(16777215);
                    fillRect(28, 0, 120, 40 - overflow);
                    sprites[42].drawModule(screenGraphics, 0, 30, -overflow, 0);
                }
                screenGraphics.setColor(0);
            }
            popGraphics();
            queuedCommand--;
        } else if (pageIndex / 11 != row) {
            if (keyRepeat >= title.length()) {
                // Ids up to 321 are shown. Id 308 has the version substituted in, and id 318
                // starts the logo countdown.
                if (++lastCommand <= 321) {
                    title = null;
                    String text = DataReader.getText(lastCommand);
                    if (lastCommand == 308) {
                        text = format(text, currentPath);
                    } else if (lastCommand == 318) {
                        queuedCommand = 43;
                    }
                    title = text;
                    keyRepeat = 0;
                } else if (lastCommand > 339) {
                    pageIndex = -1;
                    lastCommand = 307;
                    keyRepeat = 0;
                    title = DataReader.getText(lastCommand);
                }
            }
            pushGraphics();
            int rowY = row * 11;
            // The band is cleared before any text goes in, so blank bands still wipe whatever text
            // was left there from the previous pass.
            fillRect(0, rowY, 176, 11);
            if (title.length() != 0 && lastCommand <= 321 && queuedCommand == 0) {
                int start;
                // Leading spaces after a break are skipped so continuation lines do not start
                // indented.
                for (start = keyRepeat; start < title.length() && title.charAt(start) == ' '; start++) {}
                // The index returned becomes the end of this segment, limited to a 166-pixel
                // width, and then the start point for the next band.
                keyRepeat = findLineBreak(title, 0, start, 166);
                // drawStart and drawEnd limit drawText to the substring of this segment. Both are
                // set back to -1 afterwards so later text draws whole strings.
                Sprite.lineStart = start;
                Sprite.lineEnd = keyRepeat;
                if (title.charAt(0) == '\u00a5' && Sprite.lineStart == 0) {
                    Sprite.lineStart++;
                }
                drawText(title, 0, 88, rowY + fonts[0].spacing[1], 17);
                Sprite.lineStart = -1;
                Sprite.lineEnd = -1;
                // Steps past the break character so the next band starts after it.
                keyRepeat++;
            }
            popGraphics();
        }
        screenGraphics.setColor(0);
        fillRect(0, 0, 176, 208);
        drawHeader(false);
        pageIndex = newPos;
        // The buffer wraps, so it is shown in two clipped draws inside the 149-pixel window from y
        // 30 to 179. With newPos 100, rows 149..197 go to screen y 30..78 and rows 0..99 go to
        // 79..178, which puts the newest band at the bottom.
        if (newPos < 149) {
            setClip(0, 30, 176, 149 - newPos);
            screenGraphics.drawImage(backBuffer, 0, 30 - newPos - 49, 0);
        }
        int min = Math.min(newPos, 149);
        setClip(0, 179 - min, 176, min);
        screenGraphics.drawImage(backBuffer, 0, 179 - newPos, 0);
        // The clip is reset to the full screen so later drawing this frame is not confined to the
        // last window.
        screenGraphics.setClip(0, 0, 176, 208);
    }

    /**
     * Help screen. helpTextIds holds a title and a body id per entry, so the entry count is length
     * / 2. The left and right keys page through the entries via handleInput, and back returns to
     * state 18.
     */
    private static void drawLevelSelect() {
        if (initialized) {
            setupSingleItem(-1, 22, 0);
            setScrollState(2, -1, false);
            setLevelList(0, emptyMenu.length / 2);
            setSlotStates(true);
        }
        handleInput();

        if (keyStates[19] > 0) {
            setScreen(18);
        }

        screenGraphics.setColor(0);
        fillRect(0, 0, 176, 208);

        drawHeader(false);

        // selectedEntry << 1 is the index of the entry's pair. Both strings are wrapped to 141
        // pixels and joined by a blank line.
        String text = new StringBuffer().append(wrapText(DataReader.getText(emptyMenu[(pathCounter << 1)]), 0, 141)).append("\n\n").append(wrapText(DataReader.getText(emptyMenu[(pathCounter << 1) + 1]), 0, 141)).toString();

        int offsetX = 0;
        int headerHeight = 0 + sprites[28].getFrameHeight(0);
        setClip(0, headerHeight, 176, 208 - headerHeight - 15);

        measureText(text, 0, 88, 104, 3);

        // The arrows are mirrored about the screen centre, at x 18 and 176 - 18 = 158.
        drawSideArrows(18, 109);

        setClip(0, 0, 176, 208);
    }

    /**
     * Sets the entry list and restarts the arrow animation moving inward with step 1. arrowOffset
     * is kept, so the animation carries on from where it was.
     */
    private static void setLevelList(int selected, int count) {
        pathCounter = selected;
        listStart = count;
        int spriteIndex = 30;
        overlaySprite = sprites[30];
        fileBase = 1;
        menuActive = true;
    }

    /**
     * Slots 0 and 1 are the left and right side arrows driven by handleInput.
     */
    private static void setSlotStates(boolean on) {
        setSlotState(0, on);
        setSlotState(1, on);
    }

    /**
     * Slots 2 and 3 are the bar caps read by drawSlotBar; softKeysShown is set at the same time.
     */
    private static void setRootSlots(boolean on) {
        showLeft = on;
        setSlotState(2, on);
        setSlotState(3, on);
    }

    /**
     * Draws the bottom bar at y 179: a left cap, then one 20-pixel cell per item pair, then a
     * right cap. The caps use frames barFrameBase+0..2 on the left and +3..5 on the right. Slot
     * state 1 picks the pressed frame. State 2 picks the active frame only when the selection can
     * move in that direction.
     */
    private static void drawSlotBar(int i, boolean b) {
        int slotX = menuX;

        sprites[33].getFrameWidth(14);
        sprites[33].getFrameHeight(14);

        int leftIcon = lastSelected2 + 0;
        int rightIcon = lastSelected2 + 3;
        switch (getSlotState(2)) {
            case 1:
                leftIcon = lastSelected2 + 1;
                break;
            case 2:
                // The left cap is active only if selectedSlot is above 0 or barUnlocked is set.
                if (cursor <= 0 && !popupVisible) {
                    break;
                }
                leftIcon = lastSelected2 + 2;
                break;
            default:
                break;
        }

        switch (getSlotState(3)) {
            case 1:
                rightIcon = lastSelected2 + 4;
                break;
            case 2:
                // The right cap is active if barUnlocked is set, or if the slot is not the last
                // cell and feature bit 6 is set. With 4 pairs, slots 0..2 qualify.
                if (((cursor < levelPositions.length / 2 - 1) && (isFeatureUnlocked(6))) || (popupVisible)) {
                    rightIcon = lastSelected2 + 5;
                }
                break;
            default:
                break;
        }

        if (menuTarget == -1) {
            iconSprite.drawModule(screenGraphics, leftIcon, slotX, 179, 0);
        } else {
            iconSprite.drawModule(screenGraphics, leftIcon, menuTarget, 179, 0);
        }

        // barItems holds pairs; the first value of each pair is the icon frame
        if (levelPositions[0] != -1) {
            Sprite itemSprite = sprites[27];
            int slotNum = 1;
            // The selection box is skipped only in state 82 with barState 0.
            if (gameState != 82 || barX != 0) {
                drawRect(slotX + cursor * 20, 174, 19, 19);
            }
            for (int j = 0; j < levelPositions.length; j += 2) {
                int itemId = levelPositions[j];

                // Icons are centred in a 20x18 cell; the shift applies to the whole difference. A
                // 12-pixel-wide icon sits 4 pixels in from the cell edge.
                int itemX = slotX + (20 - itemSprite.getFrameWidth(itemId) >> 1);
                int itemY = 175 + (18 - itemSprite.getFrameHeight(itemId) >> 1);
                int clipX = menuX + (20 - itemSprite.getFrameWidth(itemId) >> 1);

                // Feature bits are numbered from 1 for the first cell, so cell k uses bit k+1.
                if (isFeatureUnlocked(slotNum)) {
                    itemSprite.setPalette(0);
                } else {
                    itemSprite.setPalette(1);
                }

                // With badges on item 0, the background strip behind it is redrawn when the scroll
                // is not visible, and frame 10 is overlaid when it is.
                if ((itemId == 0) && (itemCount2 > 0) && (!isBlinkOn())) {
                    screenGraphics.setClip(clipX, itemY, itemSprite.getFrameWidth(itemId), 18);
                    sprites[28].drawModule(screenGraphics, 2, 0, 179, 0);
                    screenGraphics.setClip(0, 0, 176, 208);
                }
                itemSprite.drawModule(screenGraphics, itemId, itemX, itemY, 0);
                if ((itemId == 0) && (itemCount2 > 0) && (isBlinkOn())) {
                    itemSprite.drawModule(screenGraphics, 10, clipX, itemY, 0);
                }

                slotX += 20;
                slotNum++;
            }

            if (menuTarget == -1) {
                iconSprite.drawModule(screenGraphics, rightIcon, slotX, 179, 0);
            } else {
                iconSprite.drawModule(screenGraphics, rightIcon, 176 - menuTarget, 179, 0);
            }
            if (showLeft) {
                return;
            }
        } else {
            // With no items, the right cap still goes after the width the empty cells would take.
            int endX = slotX + 20 * (levelPositions.length / 2);

            if (menuTarget == -1) {
                iconSprite.drawModule(screenGraphics, rightIcon, endX, 179, 0);
                return;
            }
            iconSprite.drawModule(screenGraphics, rightIcon, 176 - menuTarget, 179, 0);
        }
    }

    private static void drawSideArrows(int x, int y) {
        drawCursorArrow(x, y, 2, true);
        drawCursorArrow(176 - x, y, 6, false);
    }

    /**
     * Returns true when the entry or variant changed this frame. Otherwise it returns
     * cancelSelection's result, which is true on the frame after a press, so a single press
     * reports true on two frames in a row.
     */
    private static boolean handleInput() {
        // animate the side arrows while both side slots are idle
        if ((getSlotState(1) == 2) && (getSlotState(0) == 2)) {
            if (menuActive) {
                menuCount -= fileBase;

                if (menuCount <= DataReader.scale(2)) {
                    menuCount = DataReader.scale(2);
                    fileBase = -1;
                    menuActive = false;
                }
            } else {
                fileBase = DataReader.abs(fileBase);
                menuCount += fileBase;

                if (menuCount >= DataReader.scale(12)) {
                    menuCount = DataReader.scale(12);
                    fileBase = 1;
                    menuActive = true;
                }
            }
        }

        // Moving back wraps: with entryCount 5, entry 0 goes to 4.
        if ((keyStates[13] > 0) || (keyStates[5] > 0)) {
            if (pathCounter > 0) {
                pathCounter -= 1;
            } else {
                pathCounter = (listStart - 1);
            }
            // States 61 and 64 leave the variant untouched. Elsewhere the variant count is the
            // frame count of the entry's sprite, worked out inline on the other branch in the same
            // way as getEntryWidth.
            if ((gameState != 61) && (gameState != 64)) {
                animPhase = carUpgrades[pathCounter];
                animStart = getEntryWidth(pathCounter);
            }
            // Marks the matching side arrow as pressed: slot 0 for back and slot 1 for forward.
            selectSlot(0);
            needsRepaint = true;
            return true;
        }

        if ((keyStates[14] > 0) || (keyStates[7] > 0)) {
            if (pathCounter < listStart - 1) {
                pathCounter += 1;
            } else {
                pathCounter = 0;
            }
            if ((gameState != 61) && (gameState != 64)) {
                int entry = cellIndex[pathCounter];
                int spriteIndex = entryData[entry + 3];
                animPhase = carUpgrades[pathCounter];
                animStart = sprites[spriteIndex].paletteCount;
            }
            selectSlot(1);
            needsRepaint = true;
            return true;
        }

        // Variants can cycle only outside state 64, and only in detail mode with options for this
        // entry, or in options mode with the entry's option id available.
        if ((gameState != 64) && (((hasItems) && (hasOptions(pathCounter))) || ((fadeDone) && (cellIndex != null) && (hasAchieved(entryData[cellIndex[pathCounter] + 2]))))) {
            if ((keyStates[11] > 0) || (keyStates[3] > 0)) {
                animPhase -= 1;
                if (animPhase < 0) {
                    animPhase = (animStart - 1);
                }
                needsRepaint = true;
                return true;
            }
            if ((keyStates[12] > 0) || (keyStates[9] > 0)) {
                animPhase += 1;
                if (animPhase > animStart - 1) {
                    animPhase = 0;
                }
                needsRepaint = true;
                return true;
            }
        } else {
            animPhase = 0;
        }

        // With no navigation, any pressed arrow is released.
        return cancelSelection();
    }

    private static int getEntryWidth(int index) {
        int entry = cellIndex[index];
        int spriteIndex = entryData[entry + 3];
        return sprites[spriteIndex].paletteCount;
    }

    /**
     * Returns a pressed slot to idle and clears pressedSlot. It is true only on the frame a
     * release happens, and it adds the frame time to slotHoldTime.
     */
    private static boolean cancelSelection() {
        if (laneWidth != -1) {
            startClock2 += (long) frameDelta;
            widgetStates[laneWidth] = 2;

            laneWidth = -1;

            return true;
        }

        return false;
    }

    /**
     * Out-of-range slots are ignored. Pressing the same slot again keeps its hold timer, while a
     * different slot idles the old one and restarts the timer at 0.
     */
    private static void selectSlot(int slot) {
        if ((slot >= widgetStates.length) || (slot < 0)) {
            return;
        }

        if (slot != laneWidth) {
            if (laneWidth != -1) {
                widgetStates[laneWidth] = 2;
            }

            laneWidth = slot;
            widgetStates[laneWidth] = 1;

            startClock2 = 0L;
        }
    }

    /**
     * Out-of-range slots read as 0, so drawing code treats unknown slots as disabled.
     */
    private static int getSlotState(int slot) {
        if ((slot >= widgetStates.length) || (slot < 0)) {
            return 0;
        }

        return widgetStates[slot];
    }

    private static void drawIconSlot(int slot, int index, int baseFrame, int x, int extra) {
        // States 0, 2 and 1 pick frames baseFrame, +2 and +1, so each arrow needs three
        // consecutive frames.
        sprites[30].drawModule(screenGraphics, baseFrame + getSlotState(slot), x, 123, 0);
    }

    private static void setSlotState(int slot, boolean on) {
        if ((slot >= widgetStates.length) || (slot < 0)) {
            return;
        }

        // Enabling a slot always sets it to idle (2), never to pressed.
        widgetStates[slot] = (on ? 2 : 0);
    }

    private static void drawCursorArrow(int x, int y, int frame, boolean left) {
        // The left arrow's offset is negated so the pair moves apart and together symmetrically.
        int offset = left ? -DataReader.abs(menuCount) : DataReader.abs(menuCount);

        overlaySprite.drawModule(screenGraphics, frame, x + offset, y, 0);
    }

    private static void setMessageText(int id) {
        // The text is replaced only when there is exactly one subtitle.
        if ((messageLines != null) && (messageLines.length == 1)) {
            messageLines[0] = DataReader.getText(id);
        }
    }

    /**
     * Draws header frames 0 and 1, the second shifted by headerOffset. An optional icon is centred
     * in a 16-pixel band, and the title starts 6 pixels after the icon, or at x 12 with no icon.
     * The subtitle is drawn only when the argument is true.
     */
    private static void drawHeader(boolean b) {
        sprites[28].drawModule(screenGraphics, 0, 0, 0, 0);
        sprites[28].drawModule(screenGraphics, 1, backgroundOffset, 0, 0);

        int textX = 12;
        if (messageId != -1) {
            int iconY = 16 - sprites[27].getFrameHeight(messageId) >> 1;
            Sprite icon;
            (icon = sprites[27]).setPalette(0);
            sprites[27].drawModule(screenGraphics, messageId, 1, iconY, 0);

            textX = sprites[27].getFrameWidth(messageId) + 1 + 6;
        }

        fonts[0].drawText(screenGraphics, messageTitle, textX, 5, 20);

        if (b) {
            fonts[0].drawText(screenGraphics, messageLines[messageIndex], 34, 29, 20);
        }
    }

    /**
     * Detail screen for one entry. Each levelData record gives: +0 a subtitle text id, +1 a
     * preview image index, +2 a sprite 29 frame, +3 a message id, and +4 an index into the item
     * arrays. Confirm on an unlocked item sets the transition and goes to state 62, and back goes
     * to state 18.
     */
    private static void updateDetailScreen(int dt) {
        if (initialized) {
            setMessageIndexFromState(iconIds[1]);
            setTitleFromState(iconIds[2]);

            // The last entry is restored only if it is still unlocked; otherwise the list starts
            // at 0.
            if ((continueLevel != -1) && (isTrackUnlocked(continueLevel))) {
                pathCounter = continueLevel;
            } else {
                pathCounter = 0;
            }
            cursor = pathCounter;
            int listIndex = 0;
            wrapCount = 0;
            setScrollState(2, 0, false);
            nextState = -1;

            // levelData holds five values per entry
            int base = 5 * pathCounter;
            setupSingleItem(6, 39, soundTable[base]);
            setMessage(soundTable[(base + 3)]);

            setLevelList(pathCounter, soundTable.length / 5);

            setSlotStates(true);

            // Both overlay images are created once here and reused on every redraw.
            bgImage = createColorImage(176, 6, 872415232);

            bottomBar = createColorImage(176, 30, 889192447);

            needsRepaint = true;

            hasItems = true;
        }

        scrollMenu(false, 0);

        int listIndex = 0;
        // Navigation refreshes the subtitle and message from the new entry's record before this
        // frame's redraw.
        if (handleInput()) {
            needsRepaint = true;

            int base = 5 * pathCounter;
            setMessageText(soundTable[base]);
            setMessage(soundTable[(base + 3)]);

            int unusedFlag = 1;

            wrapCount = 1;
        } else if ((keyStates[18] <= 0) && (keyStates[15] <= 0) && (keyStates[6] <= 0)) {
            if (keyStates[19] > 0) {
                nextState = 18;
            }
        } else {
            try {
                if ((DataReader.isPlaying(0) != true) && (isTrackUnlocked(currentLevel2))) {
                    DataReader.playSound(6, 0, 1);
                }
            } catch (Exception ex) {
            }

            int base = 5 * pathCounter;
            // A locked item makes the method return with no state change and nothing drawn this
            // frame.
            if (!isTrackUnlocked(currentLevel2 = soundTable[(base + 4)])) {
                return;
            }

            menuValue = 0;
            carEngineVal = 13097;

            nextState = 62;
        }

        if (nextState != -1) {
            setScreen(nextState);
            return;
        }

        boolean redraw;
        // Drawing happens only when a repaint was requested or the dirty flag is set.
        if (redraw = (needsRepaint | dirty)) {
            int unusedIndex = 0;

            int base = 5 * pathCounter;
            int itemIndex = soundTable[(base + 4)];

            drawHeader(true);

            int headerH = 0 + sprites[28].getFrameHeight(0);

            DataReader.fillGradient(screenGraphics, 0, headerH, 176, 208 - headerH, 4653570, 15155778);

            screenGraphics.setColor(16711680);
            drawLine(0, 54, 176, 54);

            switch (wrapCount) {
                case 0:
                    drawImageAt(buttonImages2[soundTable[(base + 1)]], 0, 55, 20);
                    break;
                case 1:
                    drawImageAt(buttonImages2[soundTable[(base + 1)]], 0, 55, 20);
                    break;
                default:
                    break;
            }

            // The preview sits between two divider lines, with the shade strip just below. The
            // stat lines follow at y 95, 105 and 115.
            int lineY = 55 + buttonImages2[soundTable[(base + 1)]].getHeight();
            drawLine(0, lineY, 176, lineY);
            drawImageAt(bgImage, 0, lineY + 1, 20);

            fonts[0].drawText(screenGraphics, new StringBuffer().append(DataReader.getText(218)).append(" ").append(DataReader.getText(itemNameIds[itemIndex])).toString(), 20, 95, 20);

            // A nonzero item value picks the value and cost layout. Otherwise the score and time
            // bonus are shown, using text 223 for a positive bonus and 224 for zero or negative.
            if (flagsA[itemIndex] != 0) {
                fonts[0].drawText(screenGraphics, new StringBuffer().append(DataReader.getText(219)).append(" ").append(flagsA[itemIndex]).toString(), 20, 105, 20);

                appendCompactNumber(itemCostsA[itemIndex], '.');
                fonts[0].drawText(screenGraphics, new StringBuffer().append(DataReader.getText(220)).append(" ").append(textBuffer).append(" ").append(DataReader.getText(24)).toString(), 20, 115, 20);
            } else {
                appendCompactNumber(itemBonus[itemIndex], ',');
                fonts[0].drawText(screenGraphics, new StringBuffer().append(DataReader.getText(222)).append(" ").append(textBuffer).toString(), 20, 105, 20);

                String amount = new StringBuffer().append("").append(DataReader.scale(itemTimeBonus[itemIndex])).toString();
                String bonusText = format(DataReader.getText(itemTimeBonus[itemIndex] > 0 ? 223 : 224), amount);
                fonts[0].drawText(screenGraphics, bonusText, 20, 115, 20);
            }

            drawImageAt(bottomBar, 0, 125, 20);

            sprites[29].drawModule(screenGraphics, soundTable[(base + 2)], 88, 140, 0);

            // A locked item shows sprite 32 and sets scroll state -1; an unlocked one sets scroll
            // state 0.
            if (!isTrackUnlocked(itemIndex)) {
                sprites[32].drawModule(screenGraphics, 0, 88, 150, 0);
                setScrollState(2, -1, false);
            } else {
                setScrollState(2, 0, false);
            }

            sprites[28].drawModule(screenGraphics, 2, 0, 179, 0);
            fonts[0].drawText(screenGraphics, DataReader.getText(225), 88, 182, 17);

            // The arrows sit at x 35 and 176 - 35 = 141.
            drawSideArrows(35, 132);

            fonts[0].drawText(screenGraphics, DataReader.getText(225), 88, 182, 17);
        }
    }

    // Writes the time as mm:ss into textBuffer and returns it rounded to whole seconds in milliseconds.
    private static int formatTimeMillis(int value, boolean showH, boolean showM, boolean showS) {
        int ticks;
        // The low 12 bits of value are dropped before toSeconds, as in fixed point with 12
        // fractional bits. For example, if toSeconds gives 75, the text becomes "01:15" and the
        // result is 75000. Minutes from 100 up print three digits.
        int seconds = DataReader.scale(ticks = value >> 12);

        textBuffer.delete(0, textBuffer.length());

        int minutes;
        if ((minutes = seconds / 60) < 10) {
            textBuffer.append('0');
        }
        textBuffer.append(minutes);
        textBuffer.append(':');

        int secs;
        if ((secs = seconds % 60) < 10) {
            textBuffer.append('0');
        }
        textBuffer.append(secs);

        return minutes * 60 * 1000 + secs * 1000;
    }

    /**
     * True on a frame where some mapped button reads pressed; slot 0 (unmapped keys) is skipped as
     * in anyKeyReleased. The main menu wipes keys every frame, so only presses show up there.
     */
    private static boolean anyKeyHeld() {
        for (int i = 1; i < 20; i++) {
            if (keyStates[i] > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * In quick race a car entry offers colour variants when its sprite holds more than one, the
     * same count the garage cycles through; the track list of state 61 has none.
     */
    private static boolean hasOptions(int index) {
        return gameState != 61 && cellIndex != null && getEntryWidth(index) > 1;
    }

    // Picks the header subtitle that drawHeader(true) shows.
    private static void setMessageIndexFromState(int index) {
        messageIndex = index;
    }

    // Sets the header title from a string id.
    private static void setTitleFromState(int id) {
        messageTitle = DataReader.getText(id);
    }

/*
 * Runs three screens of a game canvas (a garage car picker, an icon hub menu and a month calendar)
 * plus the message and popup overlays drawn on top of them. Each update method takes a time value,
 * runs a setup block when screenInit is set, reads keyStates, where an entry above zero counts as
 * a press, and then either switches screen through setScreen and returns, or redraws when dirty or
 * forceRepaint is set. Event dialogs are built from three tables: calendarEvents (per day),
 * eventData and eventTable (rows of six), with text ids turned into strings by Util.getText. All
 * state is static and shared between the screens, so the popup and message fields set by one
 * screen are still visible to the next.
 */

// Game canvas: garage, hub menu and calendar screens, plus the popup and message overlays.

    /**
     * Builds the dialog for the pending event and stores its handle in popupId; it returns false,
     * with popupId left at -1, when the current day has nothing to show. eventType 2 uses
     * eventTable row 0, and only in that case does confirmed choose between texts 182 and 183.
     * Otherwise the day's calendar kind decides: kinds 0 to 5 are checked against reputation and
     * prerequisites and set eventStatus to 1 or 2, while kind 6 applies only when eventType is 3
     * and sets eventStatus to 0.
     */
    private static boolean buildEventPopup(boolean confirmed) {
        selectedCar = -1;
        if (gameMode2 == 2) {
            String[] args = {playerName, "1"};
            int textId = confirmed ? 182 : 183;
            // Row 0 of eventTable: offset 0 holds the race id and offset 2 the image key that
            // mapTextId turns into a text id.
            int raceId = hudColors[0];
            int imageKey = hudColors[2];
            int icon = getRaceIcon(raceId);
            int description = getRaceDescription(raceId);
            int imageText = mapTextId(imageKey);
            selectedCar = addOption(icon, joinParagraphs(format(DataReader.getText(textId), args), DataReader.getText(description)), DataReader.getText(imageText));
            return true;
        }
        // Day 3, for example, reads its kind from slot 6 and its eventData offset from slot 7.
        int slot = currentRow << 1;
        int kind = cellCodes[slot];
        int dataOffset = cellCodes[slot + 1];
        if (kind >= 0 && kind <= 5) {
            // An eventData record holds the location at 0, an image key at 3, the required
            // reputation at 5 and up to five prerequisite event ids at 6 to 10, ended early by a
            // negative entry.
            int requiredReputation = slotStates[dataOffset + 5];
            int location = slotStates[dataOffset];
            int imageText = mapTextId(slotStates[dataOffset + 3]);
            int requirementsMet = 0;
            // Entries 6..10 list events of which one must be done; an empty list needs nothing
            for (int index = 6; index <= 10; index++) {
                int required;
                if ((required = slotStates[dataOffset + index]) < 0) {
                    // A negative entry in slot 6 means the list is empty, so the requirement
                    // counts as met. If slots 6 and 7 are unmet and slot 8 is negative, the result
                    // is 0. If all five slots are set and none is met, the loop ends with 0.
                    requirementsMet = index == 6 ? 1 : 0;
                    break;
                }
                if (isRequirementMet(required)) {
                    requirementsMet = 1;
                    break;
                }
            }
            // Both the reputation threshold and the prerequisite check must pass; a failure on
            // either one gives eventStatus 2, text 194 and the fixed image text 226.
            if (reputation >= requiredReputation && requirementsMet != 0) {
                difficultyLevel = 1;
                String place = DataReader.getText(getStatIcon(location));
                String[] args = {playerName, place};
                selectedCar = addOption(-1, joinParagraphs(format(DataReader.getText(168), args), DataReader.getText(354)), DataReader.getText(imageText));
            } else {
                difficultyLevel = 2;
                String place = DataReader.getText(getStatIcon(location));
                String[] args = {playerName, place};
                selectedCar = addOption(-1, joinParagraphs(format(DataReader.getText(194), args), DataReader.getText(354)), DataReader.getText(226));
            }
            return true;
        }
        // Kinds below 0 or above 6 fall through to false, and so does kind 6 when eventType is
        // anything other than 3.
        if (kind == 6) {
            if (gameMode2 != 3) {
                return false;
            }
            difficultyLevel = 0;
            // Matches getEventOffset for type 3. With eventIndex 1, for example, the row is 3 and
            // the offset is 18.
            int tableOffset = (2 + carModel) * 6;
            int raceId = hudColors[tableOffset];
            int imageText = mapTextId(hudColors[tableOffset + 2]);
            int icon = getRaceIcon(raceId);
            int description = getRaceDescription(raceId);
            int textId;
            String text;
            // Text 159 is the only event text that has the player name formatted into it; every
            // other text is used as it is.
            if ((textId = actionMap[carModel]) == 159) {
                String[] args = {playerName};
                text = joinParagraphs(format(DataReader.getText(textId), args), DataReader.getText(description));
            } else {
                text = joinParagraphs(DataReader.getText(textId), DataReader.getText(description));
            }
            selectedCar = addOption(icon, text, DataReader.getText(imageText));
            return true;
        }
        return false;
    }

    /**
     * Scans textIdMap as key and value pairs and returns the value of the first matching key; a
     * key that is not present gives 0.
     */
    private static int mapTextId(int key) {
        for (int index = 0; index < keyMap.length; index += 2) {
            if (key == keyMap[index]) {
                return keyMap[index + 1];
            }
        }
        return 0;
    }

    /**
     * With race 3, for example, the description is read from raceInfo[31] and the icon from
     * raceInfo[32].
     */
    private static int getRaceDescription(int raceId) {
        return menuData[raceId * 10 + 1];
    }

    private static int getRaceIcon(int raceId) {
        return menuData[raceId * 10 + 2];
    }

    /**
     * The two texts are separated by a blank line.
     */
    private static String joinParagraphs(String first, String second) {
        return new StringBuffer().append(first).append("\n\n").append(second).toString();
    }

    /**
     * Walks carTable ten ints at a time, comparing the id at offset 2, and returns the name text
     * at offset 0 of the first match, or 0 when no row has that id.
     */
    private static int getCarNameById(int carId) {
        for (int index = 0; index < entryData.length; index += 10) {
            if (entryData[index + 2] == carId) {
                return entryData[index];
            }
        }
        return 0;
    }

    /**
     * This and the next two getters read offsets 0, 1 and 2 of the selected car's row. selectedCar
     * must be a valid index into carOffsets, and all three return 0 before carOffsets exists.
     */
    private static int getCarName() {
        if (cellIndex == null) {
            return 0;
        }
        int carOffset = cellIndex[pathCounter];
        return entryData[carOffset];
    }

    private static int getCarInfo() {
        if (cellIndex == null) {
            return 0;
        }
        int carOffset = cellIndex[pathCounter];
        return entryData[carOffset + 1];
    }

    private static int getCarId() {
        if (cellIndex == null) {
            return 0;
        }
        int carOffset = cellIndex[pathCounter];
        return entryData[carOffset + 2];
    }

    /**
     * Runs the garage screen. On setup it reselects lastCar if that car is still owned, then waits
     * until advancePhase reports the screen ready. A confirm key on an owned car records its id and
     * moves to screen 41, key 19 moves to 61, and a confirm on a car that is not owned does
     * nothing.
     */
    private static void updateGarage(int time) {
        if (initialized) {
            if (gcCounter != -1 && isCarUnlocked(gcCounter)) {
                pathCounter = gcCounter;
            } else {
                pathCounter = 0;
            }
            buildMenu(cursorOffsets[5], false, true, true);
            setupSingleItem(4, 39, getCarName());
            setScrollState(2, 0, false);
            // Written here on every garage setup, before the first draw.
            cursorOffsets[14] = 1;
            setMessage(getCarInfo());
            animPhase = carUpgrades[pathCounter];
            animStart = getEntryWidth(pathCounter);
            if (lastPhase != 0) {
                lastPhase = 0;
                if (lastPhase == 0) {
                    setSlotStates(true);
                    setRootSlots(false);
                } else if (lastPhase == 1) {
                    setSlotStates(false);
                    setRootSlots(true);
                }
            }
            nextState = -1;
            needsRepaint = true;
        }
        scrollMenu(false, 0);
        if (!advancePhase(frameDelta)) {
            return;
        }
        if (handleInput()) {
            // Wraps the colour choice back to the start: with colourCount 3, an index of 3 becomes
            // 0.
            if (animPhase > animStart - 1) {
                animPhase = 0;
            }
            setMessage(getCarInfo());
            setMessageText(getCarName());
            needsRepaint = true;
        }
        if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
            if (keyStates[19] > 0) {
                nextState = 61;
            }
        } else {
            // selectedCarId is assigned even for a car that is not owned, but the early return
            // keeps nextScreen unset, so only owned cars lead to screen 41. The return also skips
            // this frame's redraw.
            if (!isCarUnlocked(activeEntry = getCarId())) {
                return;
            }
            nextState = 41;
        }
        // Changing screen returns at once, so nothing of the garage is drawn on that frame.
        if (nextState != -1) {
            setScreen(nextState);
            return;
        }
        if (needsRepaint | dirty) {
            drawHeader(true);
            // The gradient starts just below the height of the header frame and fills the rest of
            // the 176 by 208 area.
            int top = sprites[28].getFrameHeight(0);
            DataReader.fillGradient(screenGraphics, 0, top, 176, 208 - top, 4653570, 15155778);
            screenGraphics.setColor(0);
            fillRect(0, 102, 176, 3);
            drawImageAt(buttonImages2[26], 0, 105, 20);
            fillRect(0, 133, 176, 3);
            sprites[28].drawModule(screenGraphics, 2, 0, 179, 0);
            // The colour choice is stored under the car id from the table, then applied as that
            // car sprite's palette before the car is drawn.
            int carOffset = cellIndex[pathCounter];
            int carId = entryData[carOffset + 2];
            int spriteId = entryData[carOffset + 3];
            carUpgrades[carId] = animPhase;
            sprites[spriteId].setPalette(carUpgrades[carId]);
            sprites[spriteId].drawModule(screenGraphics, 0, 88, 140, 0);
            // A car that is not owned gets sprite 32 drawn over it, and its right soft key is set
            // to -1 instead of 0.
            if (!isCarUnlocked(carId)) {
                sprites[32].drawModule(screenGraphics, 0, 88, 130, 0);
                setScrollState(2, -1, false);
            } else {
                setScrollState(2, 0, false);
            }
            // The single bar and the group of three bars mirror each other, at barOffset from the
            // left and from the right edge, and take their values from row offsets 4 to 7.
            drawSmallPanel(barX, 44, 134, 4, entryData[carOffset + 4], 2, true);
            drawInfoPanel(176 - barX, 44, 4, entryData[carOffset + 5], entryData[carOffset + 6], entryData[carOffset + 7], 5, true);
            drawStatsRow(pathCounter * 6, 133);
            if (phaseTimer == 1) {
                drawSideArrows(35, 112);
            }
            needsRepaint = true;
            fonts[0].drawText(screenGraphics, DataReader.getText(502), 88, 182, 17);
            needsRepaint = false;
        }
        // This strip is filled on every frame, outside the dirty block.
        screenGraphics.setColor(141, 0, 0);
        screenGraphics.fillRect(0, 166, 176, 12);
    }

    /**
     * Maps an event type, and for type 4 a category, to a row of eventTable and returns row times
     * six. Type 2 starts at row 0 plus stageIndex, type 3 at row 2 plus eventIndex, and type 4
     * uses bands starting at rows 10, 17, 24 and 31. Other types give -1, and an unknown type 4
     * category stays at row 0. Example: type 4, category 2, dragLevel 3 gives (24 + 3) * 6 = 162.
     */
    private static int getEventOffset(int type, int category) {
        int row = 0;
        switch (type) {
            case 2:
                row = 0 + cursorFlag;
                break;
            case 3:
                row = 2 + carModel;
                break;
            case 4:
                switch (category) {
                    case 0:
                        row = 10 + carBody;
                        break;
                    case 1:
                        row = 17 + carInterior;
                        break;
                    case 2:
                        row = 24 + carSpoiler;
                        break;
                    case 3:
                        row = 31 + carNumber;
                        break;
                    default:
                        break;
                }
                break;
            default:
                return -1;
        }
        return row * 6;
    }

    /**
     * Starts a popup at zero size centred on x and y, to be grown by updatePopup. The text is
     * wrapped to the width minus eight.
     */
    private static void openPopup(int x, int y, int width, int height, String text, int anchor) {
        charGroup = 1;
        charIndex = mapSize;
        loadState = x;
        delay2 = y;
        offsetX = 0;
        offsetY = 0;
        offsetZ = width;
        popupTargetHeight = height;
        dialogText = null;
        dialogText = wrapText(text, 0, width - 8);
    }

    // Grows the popup towards its full size; returns true while it is opening
    private static boolean updatePopup(int delta) {
        switch (charGroup) {
            case 1:
                {
                    if ((charIndex -= delta) <= 0) {
                        charIndex = 0;
                        charGroup = 2;
                    }
                    // Progress grows linearly and reaches the full target size exactly when the
                    // timer is clamped to 0. For example, with popupTime 200 and 50 left, progress
                    // is 150, or three quarters of each target size.
                    int progress = mapSize - charIndex;
                    offsetX = progress * offsetZ / mapSize;
                    offsetY = progress * popupTargetHeight / mapSize;
                    return true;
                }
            default:
                return false;
        }
    }

    /**
     * Skips the growth, so the text shows on the next draw.
     */
    private static void finishPopup() {
        offsetX = offsetZ;
        offsetY = popupTargetHeight;
        charIndex = 0;
        charGroup = 2;
    }

    /**
     * Draws a fill centred on popupX and popupY with a one pixel border just outside it. Text
     * appears only in state 2, so a popup that is still growing shows an empty box.
     */
    private static void drawPopup() {
        if (charGroup == 0) {
            return;
        }
        int left = loadState - (offsetX >> 1);
        int top = delay2 - (offsetY >> 1);
        screenGraphics.setColor(0);
        screenGraphics.drawRect(left - 1, top - 1, offsetX + 1, offsetY + 1);
        screenGraphics.setColor(14695477);
        screenGraphics.fillRect(left, top, offsetX, offsetY);
        if (charGroup == 2 && dialogText != null) {
            fonts[0].setPalette(1);
            fonts[0].drawText(screenGraphics, dialogText, loadState, delay2, 3);
        }
    }

    /**
     * Queues a single message and saves the current soft keys; messagesDone restores them when the
     * queue is closed.
     */
    private static void showMessage(int textId) {
        laneCount = 0;
        dialogTable = new int[1];
        dialogTable[0] = textId;
        openPopup(87, 100, 150, 80, DataReader.getText(dialogTable[laneCount]), 4);
        altScore = leftIcon;
        typeTimer = pendingY;
        setScrollState(-1, 1, false);
    }

    /**
     * An index outside hintTexts is ignored, and the previous hint stays in place.
     */
    private static void setHint(int index) {
        if (index >= 0 && index < messageLines.length) {
            messageIndex = index;
        }
    }

    /**
     * In initial mode the blink is on while the timer is above one period. Otherwise it alternates
     * by period: with period 100, a timer of 250 gives 2, which is on, and 150 gives 1, which is
     * off. A timer at or below zero is always off.
     */
    private static boolean isBlinkOn() {
        if (blinkOn) {
            if (popupFullWidth > popupHeight) {
                return true;
            }
            return false;
        }
        if (popupFullWidth > 0) {
            if (popupFullWidth / popupHeight % 2 == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    // Steps through the queued messages; returns true when none is shown
    private static boolean messagesDone(int delta) {
        if (dialogTable == null) {
            return true;
        }
        // A confirm press while the popup is still growing only completes it. When it is fully
        // open, the press either moves to the next queued text, which opens fully at once, or
        // closes the queue, unlocks tipId and restores the saved soft keys.
        if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
            if (charGroup == 2) {
                if (laneCount + 1 >= dialogTable.length) {
                    charGroup = 0;
                    dialogTable = null;
                    unlockFeature(dirtyLane);
                    leftIcon = altScore;
                    pendingY = typeTimer;
                } else {
                    laneCount++;
                    openPopup(87, 100, 150, 80, DataReader.getText(dialogTable[laneCount]), 4);
                    finishPopup();
                }
            } else {
                finishPopup();
            }
        }
        // While a queue exists this always returns false, so callers keep drawing the overlay for
        // at least one more frame after it closes.
        updatePopup(delta);
        return false;
    }

    // Shows the given texts once, if the tip is still pending
    private static boolean showTip(int tip, int[] texts) {
        // Clearing the queue first means a tip that is not pending leaves no overlay behind, but
        // tipId is still overwritten.
        dialogTable = null;
        dirtyLane = tip;
        // Tip n is bit n of pendingTips; tip 0, for example, is bit value 1. The bit is cleared
        // and saved before anything is shown, so each tip appears only once.
        if ((unlockMask & 1 << tip) != 0) {
            unlockMask &= ~(1 << tip);
            laneCount = 0;
            dialogTable = texts;
            openPopup(87, 100, 150, 80, DataReader.getText(dialogTable[laneCount]), 4);
            altScore = leftIcon;
            typeTimer = pendingY;
            setScrollState(-1, 1, false);
            saveGame();
            return true;
        }
        return false;
    }

    private static void drawMessages() {
        if (dialogTable != null) {
            drawPopup();
        }
    }

    private static boolean isSpecialEvent() {
        if (gameMode2 == 2) {
            return true;
        }
        return false;
    }

    /**
     * Runs the hub screen, a row of icon entries moved through with the left and right keys. While
     * a message queue is open, the hub is drawn under it and input is not handled. Otherwise it
     * handles the cheat sequence, then acts on the entry chosen with a confirm key and redraws the
     * header, the player's name, reputation and money.
     */
    private static void updateHub(int time) {
        if (initialized) {
            setupMessage(-1, 65, messageFrames);
            int hint = cursorOffsets[8];
            cursor = 0;
            setScrollState(2, 0, false);
            setHint(hint);
            int[] items = animIds;
            int entries = items.length / 2;
            levelPositions = items;
            // The shift applies to the whole difference, so with 12 ints in menuItems, giving 6
            // entries, menuX is (176 - 120) / 2 = 28.
            menuX = 176 - entries * 20 >> 1;
            showLeft = true;
            iconSprite = sprites[33];
            lastSelected2 = 8;
            popupVisible = false;
            menuTarget = -1;
            if (cursor < 0 || cursor > entries - 1) {
                cursor = 0;
            }
            // The blink starts in initial mode with two periods on the timer.
            int duration = bufferSize;
            popupFullWidth = duration << 1;
            blinkOn = true;
            popupHeight = duration;
            setRootSlots(true);
            // When the intro tip is still pending, it opens as a message and the navigation is
            // hidden again.
            if (showTip(0, levelLayout)) {
                setRootSlots(false);
            }
            updateMenuState();
            // Unlock 6 is set and saved the first time the hub is entered with eventType 2.
            if (gameMode2 == 2 && !isFeatureUnlocked(6)) {
                unlockFeature(6);
                saveGame();
            }
            needsRepaint = true;
            hintText = null;
        }
        int delta = toDisplayUnits(frameDelta);
        boolean moved;
        navigation: {
            if (!showLeft) {
                moved = false;
            } else {
                // Searches towards the nearest entry whose unlock flag is set, where entry i uses
                // flag i + 1, and skips locked entries. If no unlocked entry is found in that
                // direction, control falls to cancelSelection.
                if (keyStates[13] > 0 || keyStates[5] > 0) {
                    for (int index = cursor - 1; index >= 0; index--) {
                        if (isFeatureUnlocked(index + 1)) {
                            cursor = index;
                            selectSlot(2);
                            moved = true;
                            break navigation;
                        }
                    }
                } else if (keyStates[14] > 0 || keyStates[7] > 0) {
                    for (int index = cursor + 1; index < 6; index++) {
                        if (isFeatureUnlocked(index + 1)) {
                            cursor = index;
                            selectSlot(3);
                            moved = true;
                            break navigation;
                        }
                    }
                }
                moved = cancelSelection();
            }
        }
        if (moved) {
            needsRepaint = true;
            setHint(cursor);
        }
        // In initial mode the timer wraps back by two periods; otherwise it stops at 0, which
        // makes isBlinkOn false.
        if ((popupFullWidth -= delta) < 0) {
            if (!blinkOn) {
                popupFullWidth = 0;
            } else {
                popupFullWidth += popupHeight << 1;
            }
        }
        // While a message is showing, the hub is drawn beneath it and the method returns, so the
        // cheat keys and the menu selection are ignored.
        if (!messagesDone(delta)) {
            scrollMenu(false, 1);
            // Whenever text 322 is the current message, navigation is shown, unlock 1 and tutorial
            // step 2 are set, and the game is saved. This runs on every frame that text stays
            // open.
            if (dialogTable != null && 322 == dialogTable[laneCount]) {
                setRootSlots(true);
                unlockFeature(1);
                setState4(2);
                saveGame();
            }
            sprites[45].drawModule(screenGraphics, 0, 88, 144, 0);
            sprites[28].drawModule(screenGraphics, 2, 0, 179, 0);
            int iconOffset = cursor * 3;
            sprites[33].drawModule(screenGraphics, activeLayout[iconOffset], activeLayout[iconOffset + 1], activeLayout[iconOffset + 2], 0);
            drawHeader(true);
            drawMessages();
            needsRepaint = true;
            return;
        }
        scrollMenu(false, 7);
        // Cheats unlock once the key sequence has been typed in full
        if (keyStates[animOrder[animTick2]] > 0) {
            if (++animTick2 == animOrder.length) {
                animTick2 = 0;
                animDone = true;
            }
        } else if (anyKeyReleased()) {
            // A pressed key other than the next one expected restarts the sequence and turns
            // cheats off.
            animTick2 = 0;
            animDone = false;
        }
        // With cheats on, key 2 finishes the event as won, also setting stageIndex to 2 for
        // eventType 2, and key 3 finishes it as lost. Key 4 starts a type 4 event with eventIndex
        // 10, and keys 5, 6 and 7 raise the drift, drag and circuit levels. Each of these resets
        // the sequence index.
        if (animDone) {
            if (keyStates[2] > 0) {
                showBest = true;
                gameMode = difficultyLevel;
                if (gameMode2 == 2) {
                    cursorFlag = 2;
                }
                updateGame(true);
                // Day and month are stored from zero and passed to formatDate plus one, which
                // leaves the formatted date in textBuffer.
                formatDate(currentRow + 1, currentColumn + 1, currentLevel3);
                hintText = new StringBuffer().append("Cheat: Win - Date: ").append(textBuffer.toString()).toString();
                animTick2 = 0;
                needsRepaint = true;
            } else if (keyStates[3] > 0) {
                showBest = false;
                gameMode = difficultyLevel;
                updateGame(false);
                formatDate(currentRow + 1, currentColumn + 1, currentLevel3);
                hintText = new StringBuffer().append("Cheat: Loose - Date: ").append(textBuffer.toString()).toString();
                animTick2 = 0;
                needsRepaint = true;
            } else if (keyStates[4] > 0) {
                carModel = 10;
                gameMode2 = 4;
                startEvent();
                animTick2 = 0;
                needsRepaint = true;
            } else if (keyStates[5] > 0) {
                carNumber++;
                carModel = 10;
                gameMode2 = 4;
                animTick2 = 0;
                needsRepaint = true;
            } else if (keyStates[6] > 0) {
                carSpoiler++;
                carModel = 10;
                gameMode2 = 4;
                animTick2 = 0;
                needsRepaint = true;
            } else if (keyStates[7] > 0) {
                carBody++;
                carModel = 10;
                gameMode2 = 4;
                animTick2 = 0;
                needsRepaint = true;
            } else if (keyStates[7] > 0) {
                carInterior++;
                carModel = 10;
                gameMode2 = 4;
                animTick2 = 0;
                needsRepaint = true;
            } else if (anyKeyReleased()) {
                animTick2 = 0;
            }
        }
        // Keeps redrawing while an animation is still running.
        if (blinkTimer > 0) {
            needsRepaint = true;
        }
        if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
            if (keyStates[19] > 0) {
                setScreen(18);
            }
        } else {
            // currentMenu holds pairs, and the first int of the cursor's pair is the action code.
            // Code 1 also records 75 as nextScreen and 60 as returnScreen, and codes without a
            // case do nothing.
            switch (levelPositions[cursor << 1]) {
                case 0:
                    setScreen(76);
                    break;
                case 1:
                    setScreen(75);
                    nextState = 75;
                    pendingAction = 60;
                    break;
                case 2:
                    setScreen(80);
                    break;
                case 3:
                    setScreen(74);
                    break;
                case 5:
                    setScreen(77);
                    break;
                case 6:
                    setScreen(82);
                    break;
                default:
                    break;
            }
        }
        needsRepaint = true;
        if (needsRepaint | dirty) {
            sprites[45].drawModule(screenGraphics, 0, 88, 144, 0);
            int iconOffset = cursor * 3;
            sprites[33].drawModule(screenGraphics, activeLayout[iconOffset], activeLayout[iconOffset + 1], activeLayout[iconOffset + 2], 0);
            sprites[28].drawModule(screenGraphics, 2, 0, 179, 0);
            drawHeader(true);
            fonts[0].drawText(screenGraphics, playerName, 174, 4, 24);
            fonts[0].drawText(screenGraphics, new StringBuffer().append(DataReader.getText(253)).append(reputation).toString(), 174, 12, 24);
            // appendLabel leaves the amount in textBuffer, and text 26 is added after it on the
            // next line.
            appendLabel(money, -1);
            fonts[0].drawText(screenGraphics, new StringBuffer().append(textBuffer).append(DataReader.getText(26)).toString(), 174, 20, 24);
            drawSlotBar(175, false);
            drawMessages();
            needsRepaint = false;
        }
        if (hintText != null) {
            fonts[0].drawText(screenGraphics, hintText, 88, 4, 17);
        }
    }

    /**
     * Runs the calendar for the current month, with the cursor on a zero-based day in a grid five
     * days wide. A confirm key on a day that has an event selects it and opens a message popup,
     * and key 19 returns to screen 60.
     */
    private static void updateCalendar(int time) {
        if (initialized) {
            setupSingleItem(3, 195, currentColumn + 205);
            setScrollState(2, 1, false);
            nextState = -1;
            cursor = currentRow;
            // Limits cursor movement so the cursor cannot pass the last day of currentMonth.
            cursorRows = getSlotWidth(currentColumn);
            setMessage(217);
            charGroup = 0;
            needsRepaint = true;
        }
        scrollMenu(false, 1);
        int delta;
        // While a message is open, the calendar is drawn beneath it with the soft keys set to -1
        // and 0, and the method returns before cursor keys are read.
        if (!messagesDone(delta = toDisplayUnits(frameDelta))) {
            needsRepaint = true;
            drawHeader(true);
            formatDate(currentRow + 1, currentColumn + 1, currentLevel3);
            fonts[0].drawText(screenGraphics, textBuffer.toString(), 193, 5, 20);
            appendLabel(money, -1);
            fonts[0].drawText(screenGraphics, new StringBuffer().append("").append(textBuffer).append(DataReader.getText(26)).toString(), 175, 5, 24);
            int top = sprites[28].getFrameHeight(0);
            DataReader.fillGradient(screenGraphics, 0, top, 176, 208 - top, 4653570, 15155778);
            sprites[28].drawModule(screenGraphics, 2, 0, 179, 0);
            drawInventory(5, 40);
            if (dialogTable != null && dialogTable[0] != -1) {
                drawMessages();
            }
            setScrollState(-1, 0, false);
            return;
        }
        // The days are laid out in rows of five
        boolean moved;
        if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
            if (keyStates[13] <= 0 && keyStates[5] <= 0) {
                if (keyStates[14] <= 0 && keyStates[7] <= 0) {
                    if (keyStates[11] <= 0 && keyStates[3] <= 0) {
                        // Down moves one row only when a day exists five ahead. In a 30 day month,
                        // day 24 can move to 29 but day 25 cannot.
                        if ((keyStates[12] > 0 || keyStates[9] > 0) && cursor < cursorRows - 5) {
                            cursor += 5;
                            moved = true;
                        } else {
                            moved = false;
                        }
                    } else if (cursor >= 5) {
                        cursor -= 5;
                        moved = true;
                    } else {
                        moved = false;
                    }
                } else if (cursor % 5 < 4 && cursor < cursorRows - 1) {
                    cursor++;
                    moved = true;
                } else {
                    moved = false;
                }
            } else if (cursor % 5 > 0) {
                cursor--;
                moved = true;
            } else {
                moved = false;
            }
        } else {
            // buildDetailText runs before the message opens, and the popup text is then replaced with
            // a single space.
            int slot = cursor << 1;
            if (isSlotValid(cellCodes[slot])) {
                buildDetailText();
                showMessage(-1);
                dialogText = " ";
            }
            moved = false;
        }
        if (moved) {
            needsRepaint = true;
        }
        // The back key is read after movement, so it overrides a pending move.
        if (keyStates[19] > 0) {
            nextState = 60;
        }
        if (nextState != -1) {
            setScreen(nextState);
            return;
        }
        if (needsRepaint | dirty) {
            drawHeader(true);
            formatDate(currentRow + 1, currentColumn + 1, currentLevel3);
            fonts[0].drawText(screenGraphics, textBuffer.toString(), 193, 5, 20);
            appendLabel(money, -1);
            fonts[0].drawText(screenGraphics, new StringBuffer().append("").append(textBuffer).append(DataReader.getText(26)).toString(), 175, 5, 24);
            int top = sprites[28].getFrameHeight(0);
            DataReader.fillGradient(screenGraphics, 0, top, 176, 208 - top, 4653570, 15155778);
            drawInventory(5, 40);
            if (dialogTable != null && dialogTable[0] != -1) {
                drawMessages();
            }
            // On a day with an event, the left soft key is set to -1 while a popup with text is
            // still growing and to 2 otherwise; a day without an event gets a right soft key of
            // -1.
            int slot = cursor << 1;
            if (isSlotValid(cellCodes[slot])) {
                if (charGroup == 1 && dialogText != null) {
                    setScrollState(-1, 0, false);
                } else {
                    setScrollState(2, 0, false);
                }
            } else {
                setScrollState(2, -1, false);
            }
            needsRepaint = true;
        }
        // The footer frame is redrawn on every frame, outside the dirty block.
        sprites[28].drawModule(screenGraphics, 2, 0, 179, 0);
    }

/*
 * Static screen logic for a MIDP canvas: it formats numbers, times and dates into text, draws an
 * inventory grid, a paged record viewer and a route-picking map, and reads keys to change them.
 * The methods share static fields rather than instance state. keyStates supplies input,
 * screenGraphics receives drawing, and textBuilder is a scratch buffer that each formatting helper
 * clears and refills. The update methods are called repeatedly with frameDelta. While initialized
 * is set, each one fills its own fields. It then lets messagesDone play any message sequence
 * before accepting keys, redraws when needsRepaint or dirty is set, and passes nextState to
 * setScreen once it is no longer -1.
 */


    /**
     * Writes day/month/year into textBuilder, padding each value below 10 with one zero. For
     * example (5, 3, 7) gives "05/03/07", while values of 100 or more print in full.
     */
    private static void formatDate(final int day, final int month, final int year) {
        GameCanvas.textBuffer.delete(0, GameCanvas.textBuffer.length());
        if (day < 10) {
            GameCanvas.textBuffer.append("0");
        }
        GameCanvas.textBuffer.append(day);
        GameCanvas.textBuffer.append("/");
        if (month < 10) {
            GameCanvas.textBuffer.append("0");
        }
        GameCanvas.textBuffer.append(month);
        GameCanvas.textBuffer.append("/");
        if (year < 10) {
            GameCanvas.textBuffer.append("0");
        }
        GameCanvas.textBuffer.append(year);
    }

    /**
     * Converts a count of seconds into minutes:seconds in textBuilder, padding each part below 10.
     * For example 125 gives "02:05" and 3605 gives "60:05"; minutes are never capped.
     */
    private static void formatTime(final int n) {
        GameCanvas.textBuffer.delete(0, GameCanvas.textBuffer.length());
        final int n2;
        if ((n2 = n / 60) < 10) {
            GameCanvas.textBuffer.append(0);
        }
        GameCanvas.textBuffer.append(n2);
        GameCanvas.textBuffer.append(":");
        final int n3;
        if ((n3 = n % 60) < 10) {
            GameCanvas.textBuffer.append(0);
        }
        GameCanvas.textBuffer.append(n3);
    }

    /**
     * Maps a kind from 0 to 5 to text ids 196 to 201. Any other kind returns 0, which
     * drawInventory still passes to Util.getText.
     */
    private static int getStatIcon(final int n) {
        switch (n) {
  		case 0:
 			return 196;
  		case 1:
 			return 197;
  		case 2:
 			return 198;
  		case 3:
 			return 199;
  		case 4:
 			return 200;
  		case 5:
 			return 201;
 		default:
 			return 0;
 		}
    }

    /**
     * Maps an eventTable kind to a frame of sprites[38]. Kinds 6 and anything outside the listed
     * cases return -1, which drawInventory treats as no icon in the grid.
     */
    private static int getTileFrame(final int n) {
        switch (n) {
            case 0: {
                return 1;
            }
            case 1: {
                return 2;
            }
            case 2: {
                return 4;
            }
            case 3: {
                return 6;
            }
            case 4: {
                return 5;
            }
            case 5: {
                return 0;
            }
            case 7: {
                return 5;
            }
            case 8: {
                return 5;
            }
            case 9: {
                return 5;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Draws a 5 by 7 grid of 35 cells, each 27 by 17 pixels, starting near (10, 45). Only the
     * first itemCount cells get a number and icon. A red two-pixel frame marks the cursor cell,
     * and when menuMode2 is 2 a detail panel is drawn for that slot.
     */
    private static void drawInventory(final int n, final int n2) {
        // The clip starts below the header frame height of sprites[28], so the background frame
        // drawn next cannot cover the header.
        GameCanvas.screenGraphics.setClip(0, GameCanvas.sprites[28].getFrameHeight(0), 176, 208);
        GameCanvas.sprites[39].drawModule(GameCanvas.screenGraphics, 0, 87, 96, 0);
        GameCanvas.screenGraphics.setClip(0, 0, 176, 208);
        int n3 = 0;
        int intValue = 0;
        int n4 = 10;
        int n5 = 45;
        int i = 0;
        int n6 = 0;
        // n4 and n5 are the cell's top-left corner, and i walks cellCodes two ints per cell.
        while (n6 < 35) {
            if (n6 < GameCanvas.cursorRows) {
                GameCanvas.fonts[0].drawText(GameCanvas.screenGraphics, new StringBuffer().append("").append(n6 + 1).toString(), n4 + 14, n5 + 5, 20);
                int tileFrame = -1;
                final int intValue2 = GameCanvas.cellCodes[i];
                final int n7 = GameCanvas.cellCodes[i + 1];
                if (isSlotValid(intValue2)) {
                    tileFrame = getTileFrame(GameCanvas.slotStates[n7]);
                }
                if (tileFrame != -1) {
                    final int c = GameCanvas.sprites[38].getFrameWidth(tileFrame);
                    final int d = GameCanvas.sprites[38].getFrameHeight(tileFrame);
                    // Centres the icon inside the 27 by 17 cell: (27 - width) / 2 and (17 -
                    // height) / 2, shifted by the cell's inner margin.
                    GameCanvas.sprites[38].drawModule(GameCanvas.screenGraphics, tileFrame, n4 + (27 - c >> 1) + 16, n5 + (17 - d >> 1) + 4, 0);
                }
            }
            // After every fifth cell n4 is set to -17, so the += 27 below brings it back to 10 for
            // the next row, while n5 drops by one cell height.
            if ((n6 + 1) % 5 == 0) {
                n4 = -17;
                n5 += 17;
            }
            ++n6;
            n4 += 27;
            i += 2;
        }
        GameCanvas.screenGraphics.setColor(16711680);
        // The cursor frame uses the same grid arithmetic as the loop. Cursor 7 is column 2, row 1,
        // so the frame sits at x = 10 + 54 + 11 = 75 and y = 45 + 17 + 3 = 65.
        final int n8 = 10 + GameCanvas.cursor % 5 * 27 + 11;
        final int n9 = 45 + GameCanvas.cursor / 5 * 17 + 3;
        // Drawing a box one pixel larger around the cell-sized box gives a frame two pixels thick.
        drawRect(n8 - 1, n9 - 1, 29, 19);
        drawRect(n8, n9, 27, 17);
        drawPopup();
        if (GameCanvas.charGroup == 2) {
            final int n10 = GameCanvas.cursor << 1;
            final int n11 = GameCanvas.cellCodes[n10];
            final int n12 = GameCanvas.cellCodes[n10 + 1];
            int n13 = 0;
            final int n14 = GameCanvas.fonts[0].getLineSpacing() + GameCanvas.fonts[0].getFirstHeight();
            // An invalid slot keeps kind 0, so the panel still shows the kind-0 icon and label,
            // and the number below shows "-".
            if (isSlotValid(n11)) {
                n13 = GameCanvas.slotStates[n12];
            }
            GameCanvas.sprites[38].drawModule(GameCanvas.screenGraphics, getTileFrame(n13), 12, 70, 0);
            GameCanvas.fonts[0].drawText(GameCanvas.screenGraphics, DataReader.getText(getStatIcon(n13)), 31, 71, 20);
            GameCanvas.fonts[0].drawText(GameCanvas.screenGraphics, DataReader.getText(202), 31, 87, 20);
            String s = new String("-");
            if (isSlotValid(n11)) {
                int n16;
                // Negative stored values are shown as 0.
                if ((n16 = GameCanvas.slotStates[n12 + 5]) < 0) {
                    n16 = 0;
                }
                s = new StringBuffer().append("").append(n16).toString();
            }
            GameCanvas.fonts[0].drawText(GameCanvas.screenGraphics, new StringBuffer().append(DataReader.getText(203)).append(" ").toString(), 31, n14 + 87, 20);
            GameCanvas.fonts[0].drawText(GameCanvas.screenGraphics, s, 31 + Sprite.getTextWidth(), n14 + 87, 20);
            // The detailText set by buildDetailText is drawn only when it is non-null, which means
            // the slot has at least one linked item.
            if (GameCanvas.hintText != null) {
                GameCanvas.fonts[0].drawText(GameCanvas.screenGraphics, GameCanvas.hintText, 31, 87 + (n14 << 1), 20);
            }
        }
    }

    /**
     * Builds detailText for the slot under the cursor. Starting from label text 204, it adds the
     * name of each non -1 key at eventTable[base+6..base+9] and separates names with ", ". With no
     * keys the text is null; otherwise wrapText wraps it to width 113.
     */
    private static void buildDetailText() {
        final int n = GameCanvas.cursor << 1;
        final int n2 = GameCanvas.cellCodes[n + 1];
        String s = new StringBuffer().append(DataReader.getText(204)).append(" ").toString();
        boolean b = true;
        for (int i = 0; i < 4; ++i) {
            int intValue;
            if ((intValue = GameCanvas.slotStates[n2 + 6 + i]) != -1) {
                // The flag b is true until the first name is added, so the comma separator is
                // placed only between names.
                s = (b ? s : new StringBuffer().append(s).append(", ").toString());
                b = false;
                s = new StringBuffer().append(s).append(" ").append(DataReader.getText(getCarNameById(intValue))).toString();
            }
        }
        if (b) {
            GameCanvas.hintText = null;
            return;
        }
        GameCanvas.hintText = wrapText(s, 0, 113);
    }

    /**
     * Formats n with appendCompactNumber, using the first character of text 27 as the group
     * separator. When n2 is not -1 it appends a space and text n2, so the result stays in
     * textBuilder.
     */
    private static void appendLabel(final int n, final int n2) {
        appendCompactNumber(n, DataReader.getText(27).toCharArray()[0]);
        final String s = GameCanvas.textBuffer.toString();
        final int n3 = n2;
        final String s2 = s;
        GameCanvas.textBuffer.delete(0, GameCanvas.textBuffer.length());
        GameCanvas.textBuffer.append(s2);
        if (n3 != -1) {
            GameCanvas.textBuffer.append(new StringBuffer().append(" ").append(DataReader.getText(n3)).toString());
        }
    }

    /**
     * Keys 13 or 5 step the cursor back and keys 14 or 7 step it forward, clamped to
     * 0..pageCount-1. selectSlot(2) or selectSlot(3) runs even when the cursor is at a limit. The
     * method returns true whenever one of those keys is down, so callers repaint.
     */
    private static boolean stepCursorVertical() {
        if (GameCanvas.keyStates[13] > 0 || GameCanvas.keyStates[5] > 0) {
            if (GameCanvas.cursor > 0) {
                --GameCanvas.cursor;
            }
            selectSlot(2);
            return true;
        }
        if (GameCanvas.keyStates[14] > 0 || GameCanvas.keyStates[7] > 0) {
            if (GameCanvas.cursor < GameCanvas.pageCount - 1) {
                ++GameCanvas.cursor;
            }
            selectSlot(3);
            return true;
        }
        return false;
    }

    /**
     * Picks the arrow frames from the states of slots 2 and 3, the same slots that
     * stepCursorVertical selects: base frames 8 and 11, with state 1 or 2 choosing the next
     * frames, so slot 2 in state 2 gives frame 10. Each arrow is drawn only when the cursor can
     * still move that way.
     */
    private static void drawScrollArrows() {
        int n = 8;
        int n2 = 11;
        switch (getSlotState(2)) {
            case 1: {
                n = 9;
                break;
            }
            case 2: {
                n = 10;
                break;
            }
        }
        switch (getSlotState(3)) {
            case 1: {
                n2 = 12;
                break;
            }
            case 2: {
                n2 = 13;
                break;
            }
        }
        if (GameCanvas.cursor > 0) {
            GameCanvas.sprites[33].drawModule(GameCanvas.screenGraphics, n, 25, 179, 0);
        }
        if (GameCanvas.cursor < GameCanvas.pageCount - 1) {
            GameCanvas.sprites[33].drawModule(GameCanvas.screenGraphics, n2, 150, 179, 0);
        }
    }

    /**
     * Moves the cursor to the first record of the current page: 0, threshold1 or threshold2. This
     * is the inverse of the page lookup updateMenu4 performs after vertical moves.
     */
    private static void applyPageCursor() {
        switch (GameCanvas.pageState) {
            case 0: {
                GameCanvas.cursor = 0;
                break;
            }
            case 1: {
                GameCanvas.cursor = GameCanvas.threshold1;
                break;
            }
            case 2: {
                GameCanvas.cursor = GameCanvas.threshold2;
                break;
            }
        }
    }

    /**
     * Runs the paged record viewer. Page 0 shows the player's own name, gear and level entry, and
     * pages 1 and 2 show fields of the record under the cursor. Vertical keys move the cursor and
     * recompute the page, horizontal keys jump between pages, and key 19 requests screen 60.
     */
    private static void updateMenu4(final int n) {
        if (GameCanvas.initialized) {
            setupSingleItem(7, 99, 100);
            setScrollState(2, -1, false);
            GameCanvas.nextState = -1;
            GameCanvas.cursor = 0;
            GameCanvas.pageState = 0;
            GameCanvas.threshold1 = 1;
            // With thresholds 1 and 5, record 0 is on page 0, records 1 to 4 are on page 1 and
            // records 5 onward are on page 2.
            GameCanvas.threshold2 = 5;
            // Each record is 10 ints, so a 60-int menuData gives 6 records.
            final int n2 = GameCanvas.menuData.length / 10;
            final int cursor = 495;
            final int cursor2 = 496;
            GameCanvas.pageCount = n2;
            showTip(5, GameCanvas.alertIds);
            GameCanvas.needsRepaint = true;
        }
        if (GameCanvas.needsRepaint | GameCanvas.dirty) {
            final Sprite sprite = GameCanvas.fonts[0];
            final int cursor3 = GameCanvas.cursor;
            // n3 is the record's offset in menuData; fields are read as menuData[n3 + k].
            final int n3 = cursor3 * 10;
            drawHeader(true);
            GameCanvas.sprites[28].getFrameHeight(0);
            GameCanvas.sprites[40].drawModule(GameCanvas.screenGraphics, 0 + GameCanvas.pageState, 88, 134, 0);
            sprite.drawText(GameCanvas.screenGraphics, new StringBuffer().append(DataReader.getText(83)).append(" ").append((GameCanvas.pageState == 0) ? GameCanvas.playerName : DataReader.getText(GameCanvas.menuData[n3 + 1])).toString(), 44, 58, 20);
            sprite.drawText(GameCanvas.screenGraphics, new StringBuffer().append(DataReader.getText(86)).append(" ").append((GameCanvas.pageState == 0) ? GameCanvas.playerAge : GameCanvas.menuData[n3 + 3]).toString(), 44, 71, 20);
            // On page 0 the level text comes from the record at playerPicture, not from the record under
            // the cursor.
            sprite.drawText(GameCanvas.screenGraphics, new StringBuffer().append(DataReader.getText(101)).append(" ").append((GameCanvas.pageState == 0) ? DataReader.getText(GameCanvas.menuData[GameCanvas.playerPicture * 10 + 5]) : DataReader.getText(GameCanvas.menuData[n3 + 5])).toString(), 44, 84, 20);
            if (GameCanvas.pageState != 0) {
                GameCanvas.textBuffer.delete(0, GameCanvas.textBuffer.length());
                final int n4;
                // Field 6 may be -1, which leaves the value after label 102 empty.
                if ((n4 = GameCanvas.menuData[n3 + 6]) != -1) {
                    GameCanvas.textBuffer.append(DataReader.getText(n4));
                }
                sprite.drawText(GameCanvas.screenGraphics, new StringBuffer().append(DataReader.getText(102)).append(" ").append((Object) GameCanvas.textBuffer).toString(), 44, 97, 20);
                sprite.drawText(GameCanvas.screenGraphics, new StringBuffer().append(DataReader.getText(103)).append(" ").append(GameCanvas.menuData[n3 + 7]).append("/5").toString(), 44, 110, 20);
                sprite.drawText(GameCanvas.screenGraphics, new StringBuffer().append(DataReader.getText(104)).append(" ").append(GameCanvas.menuData[n3 + 8]).append("%").toString(), 44, 123, 20);
                // Field 9 is an offset added to text id 111.
                sprite.drawText(GameCanvas.screenGraphics, new StringBuffer().append(DataReader.getText(105)).append(" ").append(DataReader.getText(111 + GameCanvas.menuData[n3 + 9])).toString(), 44, 136, 20);
            }
            GameCanvas.sprites[28].drawModule(GameCanvas.screenGraphics, 2, 0, 179, 0);
            drawScrollArrows();
            drawMessages();
        }
        // While messagesDone reports the message sequence is still running, only the header and
        // message are redrawn and keys are ignored for this frame.
        if (!messagesDone(toDisplayUnits(GameCanvas.frameDelta))) {
            GameCanvas.needsRepaint = true;
            drawHeader(true);
            drawMessages();
            return;
        }
        // Vertical keys take priority. Page keys 11/3 (back) and 12/9 (forward) are read only when
        // none of the vertical keys is down, and key 19 is read only when no page key is down
        // either.
        if (GameCanvas.keyStates[13] <= 0 && GameCanvas.keyStates[5] <= 0 && GameCanvas.keyStates[14] <= 0 && GameCanvas.keyStates[7] <= 0) {
            if (GameCanvas.keyStates[11] > 0 || GameCanvas.keyStates[3] > 0) {
                if (GameCanvas.pageState > 0) {
                    --GameCanvas.pageState;
                    applyPageCursor();
                    GameCanvas.needsRepaint = true;
                }
            } else if (GameCanvas.keyStates[12] <= 0 && GameCanvas.keyStates[9] <= 0) {
                if (GameCanvas.keyStates[19] > 0) {
                    GameCanvas.nextState = 60;
                }
            } else if (GameCanvas.pageState < 2) {
                ++GameCanvas.pageState;
                applyPageCursor();
                GameCanvas.needsRepaint = true;
            }
        } else if (stepCursorVertical()) {
            // Recomputes the page from the new cursor, so scrolling through the records also flips
            // the page.
            if (GameCanvas.cursor >= GameCanvas.threshold2) {
                GameCanvas.pageState = 2;
            } else if (GameCanvas.cursor >= GameCanvas.threshold1) {
                GameCanvas.pageState = 1;
            } else {
                GameCanvas.pageState = 0;
            }
            GameCanvas.needsRepaint = true;
        }
        if (cancelSelection()) {
            GameCanvas.needsRepaint = true;
        }
        if (GameCanvas.nextState != -1) {
            setScreen(GameCanvas.nextState);
        }
    }

    /**
     * Reads resource "/8" entry 0 after skipping two values. It then reads four blocks, each with
     * a count first: node triples, tileIds, route segment triples and routeIndices. Counts of the
     * triple blocks are numbers of ints, so nodeCount2 is that count / 3.
     */
    private static void loadMap(final int n) {
        DataReader.open("/8");
        DataReader.seekEntry(0);
        DataReader.readShort();
        DataReader.readShort();
        GameCanvas.overlaySprite = GameCanvas.sprites[44];
        GameCanvas.currentSprite = GameCanvas.sprites[35];
        final int nodeCount2;
        GameCanvas.nodeCount = (nodeCount2 = DataReader.readShort()) / 3;
        if (nodeCount2 > 0) {
            GameCanvas.nodePositions = new int[nodeCount2];
            // Reads three values per node, so the loop steps by 3 through an array sized to the
            // int count.
            for (int i = 0; i < nodeCount2; i += 3) {
                GameCanvas.nodePositions[i] = DataReader.readShort();
                GameCanvas.nodePositions[i + 1] = DataReader.readShort();
                GameCanvas.nodePositions[i + 2] = DataReader.readShort();
            }
        }
        final int nodeCount3;
        if ((nodeCount3 = DataReader.readShort()) > 0) {
            GameCanvas.tileIds = new int[nodeCount3];
            for (int j = 0; j < nodeCount3; ++j) {
                GameCanvas.tileIds[j] = DataReader.readShort();
            }
        }
        final int nodeCount4;
        if ((nodeCount4 = DataReader.readShort()) > 0) {
            GameCanvas.routeSegments = new int[nodeCount4];
            for (int k = 0; k < nodeCount4; k += 3) {
                GameCanvas.routeSegments[k] = DataReader.readShort();
                GameCanvas.routeSegments[k + 1] = DataReader.readShort();
                GameCanvas.routeSegments[k + 2] = DataReader.readShort();
            }
        }
        final int nodeCount5;
        if ((nodeCount5 = DataReader.readShort()) > 0) {
            GameCanvas.routeIndices = new int[nodeCount5];
            for (int l = 0; l < nodeCount5; ++l) {
                GameCanvas.routeIndices[l] = DataReader.readShort();
            }
        }
        DataReader.close();
    }

    /**
     * Returns field 1 of node n, which the route screen passes to Util.getText as the node name.
     */
    private static int getNodeX(final int n) {
        return GameCanvas.nodePositions[n * 3 + 1];
    }

    /**
     * Returns field 2 of node n, which the route screen uses as the level of a stop.
     */
    private static int getNodeY(final int n) {
        return GameCanvas.nodePositions[n * 3 + 2];
    }

    /**
     * Draws the map background clipped below the header, then draws each node whose field 2
     * isNodeUnlocked accepts. Next come the route tiles between consecutive stops and a marker at each
     * later stop, then the start marker (frame 17) and the current-node marker (frame 18). All
     * node parts are offset by (offsetX2, offsetY2) from the map origin.
     */
    private static void drawMapView() {
        final int mapX = GameCanvas.mapX;
        final int mapY = GameCanvas.mapY;
        GameCanvas.screenGraphics.setClip(0, 16, 176, 192);
        GameCanvas.overlaySprite.drawModule(GameCanvas.screenGraphics, 0, mapX, mapY, 0);
        GameCanvas.screenGraphics.setClip(0, 0, 176, 208);
        final int n = mapX + GameCanvas.offsetX2;
        final int n2 = mapY + GameCanvas.offsetY2;
        for (int i = 0; i < GameCanvas.nodePositions.length / 3; ++i) {
            if (isNodeUnlocked(GameCanvas.nodePositions[i * 3 + 2])) {
                GameCanvas.currentSprite.drawModule(GameCanvas.screenGraphics, GameCanvas.nodePositions[i * 3], n, n2, 0);
            }
        }
        for (int j = 1; j < GameCanvas.visitedCount; ++j) {
            final int n3 = GameCanvas.visitedNodes[j - 1];
            final int n4 = GameCanvas.visitedNodes[j];
            // Indexes the pair matrix of segment triples. With 4 nodes, the leg from stop 1 to
            // stop 2 uses 3 * (4 * 1 + 2) = 18, so its start is at 19 and its length at 20.
            final int n5 = 3 * (GameCanvas.nodeCount * n3 + n4);
            final int n6 = GameCanvas.routeSegments[n5 + 1];
            for (int n7 = GameCanvas.routeSegments[n5 + 2], k = n6; k < n6 + n7; ++k) {
                // Each route index picks a tileIds entry, which is the nextSprite frame drawn for
                // that piece of the leg.
                GameCanvas.currentSprite.drawModule(GameCanvas.screenGraphics, GameCanvas.tileIds[GameCanvas.routeIndices[k]], n, n2, 0);
            }
            final int pixelX = n4 * 3;
            // Markers are placed at the offset of part 0 of the node's own frame, so they follow
            // the node artwork.
            final int c = GameCanvas.currentSprite.getModuleX(GameCanvas.nodePositions[pixelX], 0);
            final int d = GameCanvas.currentSprite.getModuleY(GameCanvas.nodePositions[pixelX], 0);
            GameCanvas.currentSprite.drawModule(GameCanvas.screenGraphics, 20, n + c, n2 + d, 0);
        }
        if (GameCanvas.startNode != -1) {
            final int pixelX2 = GameCanvas.startNode * 3;
            final int c2 = GameCanvas.currentSprite.getModuleX(GameCanvas.nodePositions[pixelX2], 0);
            final int d2 = GameCanvas.currentSprite.getModuleY(GameCanvas.nodePositions[pixelX2], 0);
            GameCanvas.currentSprite.drawModule(GameCanvas.screenGraphics, 17, n + c2, n2 + d2, 0);
        }
        final int pixelX3 = GameCanvas.currentNode * 3;
        final int c3 = GameCanvas.currentSprite.getModuleX(GameCanvas.nodePositions[pixelX3], 0);
        final int d3 = GameCanvas.currentSprite.getModuleY(GameCanvas.nodePositions[pixelX3], 0);
        GameCanvas.currentSprite.drawModule(GameCanvas.screenGraphics, 18, n + c3, n2 + d3, 0);
    }

    /**
     * Runs the route picker. Up to five stops are chosen from the map nodes, key 16 starts play
     * once at least two are chosen, and key 19 requests screen 60. The selected node cycles over
     * nodes that isNodeUnlocked accepts, and node 0 is always reachable.
     */
    private static void updateRouteMenu(final int n) {
        if (GameCanvas.initialized) {
            setupSingleItem(5, 93, 94);
            GameCanvas.nextState = -1;
            GameCanvas.currentNode = 0;
            loadMap(0);
            final int n2 = 0 + GameCanvas.sprites[28].getFrameHeight(0) + 55;
            final int n3 = 48;
            final int n4 = 0;
            final int n5 = n2;
            final int n6 = 88;
            final int n7 = -1;
            final int n8 = 5;
            // The route can hold at most five stops; the append step later checks this length.
            GameCanvas.visitedNodes = new int[5];
            GameCanvas.startNode = -1;
            GameCanvas.mapX = 88;
            GameCanvas.mapY = n5;
            GameCanvas.offsetX2 = 0;
            GameCanvas.offsetY2 = 48;
            GameCanvas.visitedCount = 0;
            GameCanvas.currentNode = 0;
            setScrollState(-1, -1, false);
            showTip(4, GameCanvas.hintIds);
            GameCanvas.messageA = null;
            GameCanvas.messageB = null;
            GameCanvas.needsRepaint = true;
        }
        final int left;
        final int right;
        // While a message sequence is showing, the soft keys are set to -1 and 1. Otherwise the
        // right soft key is offered only once two stops exist, which matches the key-16 start
        // check.
        if (GameCanvas.dialogTable != null) {
            left = -1;
            right = 1;
        } else {
            left = 2;
            right = GameCanvas.visitedCount >= 2 ? 0 : -1;
        }
        setScrollState(left, right, false);
        scrollMenu(false, 7);
        if (!messagesDone(toDisplayUnits(GameCanvas.frameDelta))) {
            GameCanvas.needsRepaint = true;
            int n2 = 0 + GameCanvas.sprites[28].getFrameHeight(0);
            DataReader.fillGradient(GameCanvas.screenGraphics, 0, n2, 176, 208 - n2, 4653570, 15155778);
            drawMapView();
            drawHeader(true);
            drawMessages();
            return;
        }
        if (GameCanvas.keyStates[13] > 0 || GameCanvas.keyStates[5] > 0) {
            --GameCanvas.currentNode;
            if (GameCanvas.currentNode < 0) {
                GameCanvas.currentNode = GameCanvas.nodePositions.length / 3 - 1;
            }
            // The backward search stops at node 0 whether or not isNodeUnlocked accepts it, so node 0 is
            // the fallback when no earlier node qualifies.
            while (GameCanvas.currentNode > 0 && !isNodeUnlocked(GameCanvas.nodePositions[GameCanvas.currentNode * 3 + 2])) {
                if (GameCanvas.currentNode < 0) {
                    GameCanvas.currentNode = GameCanvas.nodePositions.length / 3;
                }
                --GameCanvas.currentNode;
            }
            if (GameCanvas.currentNode < 0) {
                GameCanvas.currentNode = GameCanvas.nodePositions.length / 3 - 1;
            }
            GameCanvas.needsRepaint = true;
        } else if (GameCanvas.keyStates[14] > 0 || GameCanvas.keyStates[7] > 0) {
            ++GameCanvas.currentNode;
            if (GameCanvas.currentNode >= GameCanvas.nodePositions.length / 3) {
                GameCanvas.currentNode = 0;
            }
            // The forward search may run past the last node, and the check after the loop then
            // wraps it to 0.
            while (GameCanvas.currentNode < GameCanvas.nodePositions.length / 3 && !isNodeUnlocked(GameCanvas.nodePositions[GameCanvas.currentNode * 3 + 2])) {
                if (GameCanvas.currentNode >= GameCanvas.nodePositions.length / 3) {
                    GameCanvas.currentNode = -1;
                }
                ++GameCanvas.currentNode;
            }
            if (GameCanvas.currentNode >= GameCanvas.nodePositions.length / 3) {
                GameCanvas.currentNode = 0;
            }
            GameCanvas.needsRepaint = true;
        } else if (GameCanvas.keyStates[16] > 0 && GameCanvas.visitedCount >= 2) {
            GameCanvas.currentLevel2 = getNodeY(GameCanvas.visitedNodes[0]);
            GameCanvas.gameState2 = 5;
            GameCanvas.pageStart = 0;
            GameCanvas.dataCounters = new int[GameCanvas.visitedCount];
            for (int i = 0; i < GameCanvas.visitedCount; ++i) {
                GameCanvas.dataCounters[i] = getNodeY(GameCanvas.visitedNodes[i]);
            }
            final int n3 = GameCanvas.dataCounters[0];
            // In mode 4, chosenNode keeps the first stop's level only when the matching car part
            // value (level 0 body, 1 interior, 2 spoiler, 3 number) is below 7. Any other level
            // leaves the value 0 and also keeps it.
            if (GameCanvas.gameMode2 == 4) {
                int carBody = 0;
                switch (n3) {
                    case 0: {
                        carBody = GameCanvas.carBody;
                        break;
                    }
                    case 1: {
                        carBody = GameCanvas.carInterior;
                        break;
                    }
                    case 2: {
                        carBody = GameCanvas.carSpoiler;
                        break;
                    }
                    case 3: {
                        carBody = GameCanvas.carNumber;
                        break;
                    }
                }
                if (carBody < 7) {
                    GameCanvas.chosenNode = n3;
                } else {
                    GameCanvas.chosenNode = -1;
                }
            } else {
                GameCanvas.chosenNode = -1;
            }
            pickRandom(GameCanvas.choiceList);
            GameCanvas.nextState = 41;
            GameCanvas.hasTraffic = true;
            GameCanvas.menuValue = 2;
            GameCanvas.carEngineVal = 12414;
            final int carEngineVal = 0x307E & ~2;
            GameCanvas.carEngineVal = carEngineVal;
        } else if (GameCanvas.keyStates[18] > 0 || GameCanvas.keyStates[15] > 0 || GameCanvas.keyStates[6] > 0) {
            // The record is written only while entry 0 is absent, and any exception from the
            // record store is ignored so the key press still takes effect.
            try {
                if (!DataReader.isPlaying(0)) {
                    DataReader.playSound(6, 0, 1);
                }
            } catch (Exception ex) {}
            boolean b2 = true;
            // Toggle rule: pressing on the last stop removes it, and pressing on an earlier stop
            // changes nothing. Removing the only stop also clears startNode.
            for (int j = 0; j < GameCanvas.visitedCount; ++j) {
                if (GameCanvas.currentNode == GameCanvas.visitedNodes[j]) {
                    if (j == GameCanvas.visitedCount - 1) {
                        GameCanvas.visitedCount = j;
                        if (j == 0) {
                            GameCanvas.startNode = -1;
                        }
                    }
                    b2 = false;
                    if (GameCanvas.visitedCount <= 1) {
                        GameCanvas.leftIcon = -1;
                        break;
                    }
                    break;
                }
            }
            // A node not yet in the route is appended when there is room, and the first stop
            // appended becomes startNode.
            if (b2 && GameCanvas.visitedCount < GameCanvas.visitedNodes.length) {
                if (GameCanvas.visitedCount == 0) {
                    GameCanvas.startNode = GameCanvas.currentNode;
                }
                GameCanvas.visitedNodes[GameCanvas.visitedCount] = GameCanvas.currentNode;
                ++GameCanvas.visitedCount;
            }
            GameCanvas.needsRepaint = true;
        } else if (GameCanvas.keyStates[19] > 0) {
            GameCanvas.nextState = 60;
        }
        if (GameCanvas.nextState != -1) {
            setScreen(GameCanvas.nextState);
            return;
        }
        // n8 equals visitedCount only when the current node is not a stop, and in that case the
        // left action is offered because it would add the node.
        int n8 = 0;
        for (int k = 0; k < GameCanvas.visitedCount; ++k) {
            if (GameCanvas.currentNode == GameCanvas.visitedNodes[k]) {
                --n8;
            } else {
                ++n8;
            }
        }
        if (n8 == GameCanvas.visitedCount) {
            GameCanvas.leftIcon = 0;
        } else {
            // Only the last loop pass decides the value, so leftIcon is 0 exactly when the current
            // node is the last stop. With route [3, 5], node 5 gives 0 and node 3 gives -1,
            // matching what the toggle allows.
            for (int l = 0; l < GameCanvas.visitedCount; ++l) {
                if (GameCanvas.currentNode == GameCanvas.visitedNodes[l]) {
                    GameCanvas.leftIcon = 0;
                } else {
                    GameCanvas.leftIcon = -1;
                }
            }
        }
        if (GameCanvas.needsRepaint | GameCanvas.dirty) {
            GameCanvas.needsRepaint = false;
            int n11 = 0 + GameCanvas.sprites[28].getFrameHeight(0);
            DataReader.fillGradient(GameCanvas.screenGraphics, 0, n11, 176, 208 - n11, 4653570, 15155778);
            drawMapView();
            drawHeader(true);
            if (GameCanvas.visitedCount != 0) {
                final int[] visitedNodes = GameCanvas.visitedNodes;
                final int visitedCount2 = GameCanvas.visitedCount;
                final int[] array = visitedNodes;
                final int n12 = visitedCount2;
                GameCanvas.screenGraphics.setColor(4341806);
                fillRect(5, 108, 73, 70);
                GameCanvas.screenGraphics.setColor(16387082);
                drawRect(2, 105, 73, 70);
                GameCanvas.screenGraphics.setColor(2498335);
                fillRect(3, 106, 72, 69);
                GameCanvas.fonts[0].drawText(GameCanvas.screenGraphics, DataReader.getText(95), 12, 112, 20);
                int n13 = 112 + GameCanvas.fonts[0].getSpacingAfter();
                int n14 = n13 + 10;
                // Each stop name is drawn with a leading "-", spaced two line heights apart.
                for (int n15 = 0, n16 = n14; n15 < n12; ++n15, n16 += GameCanvas.fonts[0].getSpacingAfter() << 1) {
                    GameCanvas.fonts[0].drawText(GameCanvas.screenGraphics, new StringBuffer().append("-").append(DataReader.getText(getNodeX(array[n15]))).toString(), 12, n16, 20);
                }
            }
            GameCanvas.sprites[28].drawModule(GameCanvas.screenGraphics, 2, 0, 179, 0);
            GameCanvas.sprites[33].drawModule(GameCanvas.screenGraphics, 10, 25, 179, 0);
            GameCanvas.sprites[33].drawModule(GameCanvas.screenGraphics, 13, 150, 179, 0);
            GameCanvas.fonts[0].drawText(GameCanvas.screenGraphics, DataReader.getText(497), 28, 183, 20);
            GameCanvas.fonts[0].drawText(GameCanvas.screenGraphics, DataReader.getText(498), 148, 183, 24);
            GameCanvas.screenGraphics.setColor(2498335);
            GameCanvas.screenGraphics.fillRect(2, 44, 35, 15);
            GameCanvas.screenGraphics.setColor(16387082);
            GameCanvas.screenGraphics.drawRect(2, 44, 34, 14);
            GameCanvas.fonts[0].drawText(GameCanvas.screenGraphics, DataReader.getText(getNodeX(GameCanvas.currentNode)), 19, 51, 3);
            drawMessages();
        }
    }

    /**
     * Sets a scroll toward target n at maxCoins / n2 per step, negated when n is below
     * scrollCenter; with n2 of 4 each step is a quarter of maxCoins. n2 must not be 0.
     */
    private static void startScroll(final int n, final int n2) {
        GameCanvas.fadeLevel = GameCanvas.maxCoins / n2;
        if (n < GameCanvas.scrollCenter) {
            GameCanvas.fadeLevel = -GameCanvas.fadeLevel;
        }
        GameCanvas.scrollTarget = n;
    }

    /**
     * Keys 11/3 and 12/9 change scrollSteps under their guard conditions and select slots 4 or 5.
     * The method returns true only when scrollSteps actually changed, so callers repaint only
     * then.
     */
    private static boolean updateScrollVertical() {
        if (GameCanvas.keyStates[11] > 0 || GameCanvas.keyStates[3] > 0) {
            if (GameCanvas.scrollSteps > 0) {
                --GameCanvas.scrollSteps;
                selectSlot(4);
                return true;
            }
        } else if (GameCanvas.keyStates[12] > 0 || GameCanvas.keyStates[9] > 0) {
            if (GameCanvas.scrollSteps < -3) {
                ++GameCanvas.scrollSteps;
                selectSlot(5);
                return true;
            }
        }
        return false;
    }

    /**
     * Pads a value from 0 to 999 to three digits, so 7 becomes "007" and 45 becomes "045".
     */
    private static void appendThreeDigits(final int n) {
        if (n < 100) {
            GameCanvas.textBuffer.append(0);
        }
        if (n < 10) {
            GameCanvas.textBuffer.append(0);
        }
        GameCanvas.textBuffer.append(n);
    }

    /**
     * Writes n into textBuilder with separator c between groups of thousands, for non-negative n.
     * The leading group is unpadded and later groups are padded to three digits: 1234567 gives
     * "1,234,567" and 5007 gives "5,007".
     */
    private static void appendCompactNumber(int n, final char c) {
        GameCanvas.textBuffer.delete(0, GameCanvas.textBuffer.length());
        final int n3;
        if ((n3 = n / 1000000) != 0) {
            GameCanvas.textBuffer.append(n3);
            GameCanvas.textBuffer.append(c);
            n -= n3 * 1000000;
        }
        final int n5;
        if ((n5 = n / 1000) != 0) {
            // A thousands group that follows a millions group must keep its leading zeros, so
            // 1005000 shows as "1,005,000".
            if (n3 != 0) {
                appendThreeDigits(n5);
            } else {
                GameCanvas.textBuffer.append(n5);
            }
            GameCanvas.textBuffer.append(c);
            n -= n5 * 1000;
        }
        // Values below 1000 have no group, so they are appended as-is without padding.
        if (n5 == 0 && n3 == 0) {
            GameCanvas.textBuffer.append(n);
            return;
        }
        appendThreeDigits(n);
    }

/*
 * Runs a car shop screen and a car detail screen, plus helpers for text entry, an opening icon box
 * and intro state, all over shared static state. Each update method runs once per frame. On its
 * first frame (screenInit) it builds its lists and state. After that it redraws only when dirty or
 * fullRedraw is set, then reads the keys array and either moves a cursor or changes state. Buy and
 * sell lists hold offsets into carData, whose rows are ten ints wide: name text at 0, car id at 2,
 * sprite at 3, buy price at 8 and sell value at 9. Money changes are shown by stepping
 * displayedMoney toward targetMoney over several frames.
 */


   /**
    * Enters a shop state: runs that state's one-time action, then hands the chosen mode and label
    * to setScrollState and marks the screen dirty.
    */
   private static void setState(int state) {
      // Passed to startScroll so the money count after a purchase or sale is timed from this
      // frame's delta.
      int ticks = toDisplayUnits(frameDelta);
      int label = -1;
      // Defaults used when a case leaves them alone: mode 2 and no label; the message and refusal
      // states use mode -1 instead.
      int mode = 2;
      switch(state) {
      case 0:
         // Drops any money count still in progress so the buy list opens on the final amount.
         scrollCenter = scrollTarget;
         shopScrollPos = 0;
         if(cursorPositions.length > 0) {
            label = 130;
         }
         break;
      case 1:
         label = 130;
         break;
      case 2: {
         int entry = cursorPositions[cursor];
         // A purchase takes buyList[cursor]; cursor must still point into the list as it was
         // before the rebuild below.
         int carId = entryData[entry + 2];
         int price = entryData[entry + 8];
         openPopup(89, 114, 140, 40, DataReader.getText(125), 4);
         // New balance is worked from displayedMoney, e.g. 800 shown minus a 500 price stores 300
         // in money before saving.
         int remaining = scrollCenter - price;
         money = remaining;
         saveGame();
         // Marks the car as achieved so the rebuilt lists move it from the buy list to the sell
         // list.
         setAchievedBit(carId);
         buildVisibleList();
         buildOrderedList();
         startScroll(remaining, ticks);
         // Cursor returns to the top because both lists were just rebuilt and may be shorter.
         cursor = 0;
         label = 1;
         saveGame();
         break;
      }
      case 3:
         shopScrollPos = 0;
         scrollCenter = scrollTarget;
         label = 131;
         break;
      case 4:
         showMessage(132);
         mode = -1;
         label = 1;
         break;
      case 5:
         openPopup(89, 114, 140, 40, DataReader.getText(128), 4);
         label = 6;
         saveGame();
         break;
      case 6: {
         int entry = sellList[cursor];
         int carId = entryData[entry + 2];
         int value = entryData[entry + 9];
         openPopup(89, 114, 140, 40, DataReader.getText(126), 4);
         // Sale adds the row's sell value (column 9), not its buy price.
         int remaining = scrollCenter + value;
         money = remaining;
         saveGame();
         // Clears bit carId, e.g. car id 3 removes the value 8 from the owned cars in achievedBits.
         achievedBits &= ~(1 << carId);
         buildVisibleList();
         buildOrderedList();
         startScroll(remaining, ticks);
         cursor = 0;
         label = 1;
         saveGame();
         break;
      }
      case 7:
         openPopup(89, 114, 140, 40, DataReader.getText(127), 4);
         mode = -1;
         label = 1;
         break;
      default:
         break;
      }

      // Every state ends here, so shopState is only updated after the case's own actions have run.
      setScrollState(mode, label, false);
      layoutOffset = state;
      needsRepaint = true;
   }

   /**
    * Draws one list row: background frame 2 and, when selected, frame 3 offset 77 right and 2 up.
    * The name is drawn 28 to the right and the cost near x + 141.
    */
   private static void drawEntry(int posX, int posY, int nameId, int cost, boolean selected) {
      sprites[36].drawModule(screenGraphics, 2, posX, posY, 0);
      if(selected) {
         sprites[36].drawModule(screenGraphics, 3, posX + 77, posY - 2, 0);
      }

      // long names are cut to ten characters
      String name;
      // For example, a 13-character name is drawn as its first 10 characters plus ".".
      if(DataReader.getText(nameId).length() > 10) {
         name = (new StringBuffer()).append(DataReader.getText(nameId).substring(0, 10)).append(".").toString();
      } else {
         name = DataReader.getText(nameId);
      }

      fonts[0].drawText(screenGraphics, name, posX + 28, posY, 20);
      // A cost of -1 draws the name alone; otherwise the amount formatted by appendLabel is
      // followed by text 26.
      if(cost != -1) {
         appendLabel(cost, -1);
         fonts[0].drawText(screenGraphics, (new StringBuffer()).append(textBuffer.toString()).append(DataReader.getText(26)).toString(), posX + 141, posY, 24);
      }
   }

   /**
    * Rebuilds sellList with the carData offset of every car id 0 to 7 for which hasAchieved is
    * true, scanning ids in order.
    */
   private static void buildVisibleList() {
      int count = 0;
      int owned = 0;

      // First pass only counts, so sellList can be sized exactly before it is filled.
      for(int car = 0; car < 8; ++car) {
         if(hasAchieved(car)) {
            ++owned;
         }
      }

      sellList = new int[owned];

      for(int car = 0; car < 8; ++car) {
         if(hasAchieved(car)) {
            boolean found = false;

            int offset;
            for(offset = 0; offset < entryData.length; offset += 10) {
               // Takes the first row whose id column matches this car.
               if(car == entryData[offset + 2]) {
                  found = true;
                  break;
               }
            }

            if(found) {
               sellList[count++] = offset;
            }
         }
      }
   }

   // Fills the buy list with cars not yet owned, grouped by price, picking randomly within each price group.
   private static void buildOrderedList() {
      // Builds the list in four steps: find price levels, keep unowned priced rows, order them by
      // price level, then draw up to ten picks.
      int rows = entryData.length / 10;
      int[] prices = new int[rows];
      int priceCount = 0;
      int lastPrice = 0;

      for(int offset = 0; offset < entryData.length; offset += 10) {
         int price = entryData[offset + 8];
         // A price is recorded when it is positive and differs from the previous recorded one,
         // e.g. column 8 values 0,500,500,800 record 500 and 800.
         if(price > 0 && price != lastPrice) {
            prices[priceCount++] = price;
            lastPrice = price;
         }
      }

      int[] candidates = new int[rows];
      int candidateCount = 0;

      for(int offset = 0; offset < entryData.length; offset += 10) {
         int carId = entryData[offset + 2];
         int price = entryData[offset + 8];
         // Candidates are rows not yet achieved with a price above zero; rows priced 0 are never
         // for sale.
         if(!hasAchieved(carId) && price > 0) {
            candidates[candidateCount++] = offset;
         }
      }

      Vector sorted = new Vector();

      // Unused trailing slots of prices stay 0, which no candidate matches because every
      // candidate's price is above zero.
      for(int i = 0; i < prices.length; ++i) {
         for(int j = 0; j < candidateCount; ++j) {
            int offset = candidates[j];
            if(entryData[offset + 8] == prices[i]) {
               sorted.addElement(new Integer(offset));
            }
         }
      }

      for(int i = 0; i < sorted.size(); ++i) {
         ((Integer)sorted.elementAt(i)).intValue();
      }

      // The buy list shows at most ten cars even when more are available.
      cursorPositions = new int[DataReader.min(sorted.size(), 10)];
      int groupEnd = 0;

      for(int slot = 0; slot < cursorPositions.length && sorted.size() != 0; ++slot) {
         int groupStart = groupEnd;
         // Each slot starts a group at groupEnd and reads that group's price from its first
         // element.
         int groupPrice = entryData[((Integer)sorted.elementAt(groupEnd)).intValue() + 8];

         // Moves groupEnd to the first element with a different price, so groupStart and groupEnd
         // bound one price group.
         for(; groupEnd < sorted.size(); ++groupEnd) {
            int offset = ((Integer)sorted.elementAt(groupEnd)).intValue();
            if(entryData[offset + 8] != groupPrice) {
               break;
            }
         }

         int picked = DataReader.random(groupStart, groupEnd);
         int offset = ((Integer)sorted.elementAt(picked)).intValue();
         cursorPositions[slot] = offset;
         // Removing the pick keeps it from being drawn twice; later elements shift down by one.
         sorted.removeElementAt(picked);
         // Once the scan nears the end of the remaining elements, groupEnd goes back to 0 so the
         // next slot starts from the cheapest group left.
         if(groupEnd >= sorted.size() - 1) {
            groupEnd = 0;
         }
      }
   }

   /**
    * Per-frame shop update. It draws the money and the current list or car, lets popups and
    * messages run, counts money, and turns key presses into cursor moves or setState calls.
    */
   private static void updateScreen(int unused) {
      // First frame: both lists are built before setState(0), because state 0 checks buyList's
      // length.
      if(initialized) {
         setupSingleItem(1, 121, 122);
         setScrollState(2, 0, false);
         setSlotState(0, true);
         setSlotState(1, true);
         nextState = -1;
         cursor = 0;
         buildVisibleList();
         buildOrderedList();
         // Shown and target money both start at the saved amount, so no count runs on entry.
         scrollTarget = scrollCenter = money;
         setState(0);
         showTip(3, shopMenuSequence);
         needsRepaint = true;
      }

      if(needsRepaint | dirty) {
         setRootSlots(true);
         // Gradient fills the 176 by 208 screen below the header sprite's height.
         int top = 0 + sprites[28].getFrameHeight(0);
         DataReader.fillGradient(screenGraphics, 0, top, 176, 208 - top, 4653570, 15155778);
         fonts[0].setPalette(1);
         appendLabel(scrollCenter, -1);
         fonts[0].drawText(screenGraphics, (new StringBuffer()).append(textBuffer.toString()).append(DataReader.getText(26)).toString(), 150, 6, 24);
         // States 3 to 6 belong to the sell side and show sellList; the others show buyList.
         boolean selling = layoutOffset == 3 || layoutOffset == 5 || layoutOffset == 4 || layoutOffset == 6;
         int[] list;
         int posX;
         int posY;
         if(selling) {
            sprites[36].drawModule(screenGraphics, 1, 78, 123, 0);
            fonts[0].drawText(screenGraphics, DataReader.getText(124), 30, 86, 20);
            fonts[0].drawText(screenGraphics, DataReader.getText(123), 7, 61, 20);
            list = sellList;
            posX = 15;
            posY = 100;
         } else {
            sprites[36].drawModule(screenGraphics, 0, 78, 123, 0);
            fonts[0].drawText(screenGraphics, DataReader.getText(123), 7, 61, 20);
            list = cursorPositions;
            posX = -8;
            posY = 75;
         }

         switch(layoutOffset) {
         case 1: {
            int entry = list[cursor];
            int nameId = entryData[entry];
            int price = entryData[entry + 8];
            fonts[0].setPalette(0);
            drawEntry(posX, posY, nameId, price, false);
            // Detail data is six ints per car row, e.g. offset 30 (row 3) gives info index 18.
            int infoIndex = entry / 10 * 6;
            drawCarInfo(infoIndex, 44, 98, 44, 134);
            fonts[0].setPalette(1);
            break;
         }
         default:
            if(list != null) {
               fonts[0].setPalette(0);

               for(int i = 0; i < list.length; ++i) {
                  int entry = list[i];
                  // The cost column is 9 (sell value) on the sell side and 8 (price) on the buy
                  // side; rows stack by the height of the selection frame.
                  drawEntry(posX, posY, entryData[entry], entryData[entry + (selling ? 9 : 8)], cursor == i);
                  posY += sprites[36].getFrameHeight(3);
               }
            }
            break;
         }

         // Overlay per state: switch arrows on the two browse states and the popup on 2, 5, 6 and
         // 7.
         switch(layoutOffset) {
         case 0:
            if(getSlotState(0) != 1 || getSlotState(1) == 1) {
               drawIconSlot(1, 30, 4, 148, 123);
            }
            break;
         case 2:
         case 5:
         case 6:
         case 7:
            drawPopup();
            break;
         case 3:
         case 4:
            if(getSlotState(0) == 1 || getSlotState(1) != 1) {
               drawIconSlot(0, 30, 0, 26, 123);
            }
            break;
         default:
            break;
         }

         sprites[28].drawModule(screenGraphics, 2, 0, 179, 0);
         fonts[0].setPalette(1);
         drawMessages();
         needsRepaint = false;
      }

      scrollMenu(false, 7);
      int ticks = toDisplayUnits(frameDelta);
      boolean selling = layoutOffset == 3 || layoutOffset == 5 || layoutOffset == 4 || layoutOffset == 6;
      int[] list = selling ? sellList : cursorPositions;
      // While a message is still running, only the money line and message are redrawn and all key
      // handling is skipped.
      if(!messagesDone(ticks)) {
         needsRepaint = true;
         setRootSlots(true);
         sprites[28].getFrameHeight(0);
         fonts[0].setPalette(1);
         appendLabel(scrollCenter, -1);
         fonts[0].drawText(screenGraphics, (new StringBuffer()).append(textBuffer.toString()).append(DataReader.getText(26)).toString(), 150, 6, 24);
         drawMessages();
         return;
      }

      if(cancelSelection()) {
         needsRepaint = true;
      }

      // the shown amount runs towards the target amount
      if(scrollCenter != scrollTarget) {
         // For example, shown 1000, target 700 and step -50 give 950, 900 … 700; any overshoot is
         // clamped to the target.
         scrollCenter += fadeLevel;
         if(fadeLevel < 0 && scrollCenter <= scrollTarget || fadeLevel > 0 && scrollCenter >= scrollTarget) {
            scrollCenter = scrollTarget;
         }

         needsRepaint = true;
      }

      switch(layoutOffset) {
      case 2:
      case 5:
      case 6:
      case 7:
         if(updatePopup(ticks)) {
            needsRepaint = true;
         }
         break;
      // State 4 only lasts one frame after its message finishes and then drops back to the sell
      // list.
      case 4:
         setState(3);
         break;
      default:
         break;
      }

      // Keys 11 or 3 move up and keys 12 or 9 move down. In state 1 they scroll the car details
      // instead of the list.
      if(keyStates[11] > 0 || keyStates[3] > 0) {
         if(layoutOffset == 1) {
            updateScrollVertical();
         } else if(list != null && cursor > 0) {
            --cursor;
            needsRepaint = true;
         }
      } else if(keyStates[12] > 0 || keyStates[9] > 0) {
         if(layoutOffset == 1) {
            updateScrollVertical();
         } else if(list != null && cursor < list.length - 1) {
            ++cursor;
            needsRepaint = true;
         }
      }

      // Keys 13 or 5 switch from the sell list to the buy list, and keys 14 or 7 switch the other
      // way, each only from the matching browse state.
      if(keyStates[13] > 0 || keyStates[5] > 0) {
         if(layoutOffset == 3) {
            cursor = 0;
            selectSlot(0);
            setState(0);
            needsRepaint = true;
         }
      } else if(keyStates[14] > 0 || keyStates[7] > 0) {
         if(layoutOffset == 0) {
            cursor = 0;
            selectSlot(1);
            setState(3);
            needsRepaint = true;
         }
      } else if(keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
         // Sound failures are swallowed so the key press is still handled.
         try {
            if(!DataReader.isPlaying(0)) {
               DataReader.playSound(6, 0, 1);
            }
         } catch (Exception e) {
            ;
         }

         switch(layoutOffset) {
         case 0:
            if(cursorPositions.length > 0) {
               setState(1);
            }
            break;
         case 1: {
            int entry = cursorPositions[cursor];
            int price = entryData[entry + 8];
            // Buying needs the shown amount to cover the price, e.g. a 900 price with 800 shown
            // goes to state 7.
            setState(price > scrollCenter ? 7 : 2);
            break;
         }
         case 2:
            setState(0);
            break;
         case 3:
            // Selling is only offered when more than one car is owned; otherwise state 4 shows
            // message 132.
            if(sellList.length > 1) {
               setState(5);
            } else {
               setState(4);
            }
            break;
         case 5:
            setState(6);
            break;
         case 6:
            setState(3);
            break;
         case 7:
            setState(0);
            break;
         default:
            break;
         }
      } else if(keyStates[19] > 0) {
         switch(layoutOffset) {
         case 0:
         case 3:
            // Back key leaves to screen 82 when the shop was opened from there (updateDetail sets
            // that), otherwise to screen 60.
            if(pendingAction == 82) {
               nextState = 82;
            } else {
               nextState = 60;
               pendingAction = -1;
            }
            break;
         case 1:
         case 2:
            setState(0);
            break;
         case 5:
         case 6:
            setState(3);
            break;
         default:
            break;
         }
      }

      if(nextState != -1) {
         setScreen(nextState);
      }
   }

   /**
    * Per-frame car detail update. It shows one car with its colour, panels and lock overlay.
    * Confirming checks the selected slot and ownership, then loads a level and moves to screen 41.
    */
   private static void updateDetail(int unused) {
      if(initialized) {
         pathCounter = 0;
         buildMenu(0, false, false, false);
         // Colour choice and colour count are read for the entry at carIndex each time the screen
         // opens.
         animPhase = carUpgrades[pathCounter];
         animStart = getEntryWidth(pathCounter);
         setupSingleItem(6, 133, getCarName());
         setScrollState(2, 0, false);
         showTip(6, filteredList);
         typing = false;
         setSlotStates(true);
         needsRepaint = true;
         nextState = -1;
      }

      if(needsRepaint | dirty) {
         setRootSlots(true);
         int top = 0 + sprites[28].getFrameHeight(0);
         DataReader.fillGradient(screenGraphics, 0, top, 176, 208 - top, 4653570, 15155778);
         drawImageAt(buttonImages2[26], 0, top + 54, 20);
         sprites[28].drawModule(screenGraphics, 2, 0, 179, 0);
         // Hint text 502 appears only for an owned car with more than one colour.
         if(animStart > 1 && hasAchieved(entryData[cellIndex[pathCounter] + 2])) {
            fonts[0].drawText(screenGraphics, DataReader.getText(502), 88, 181, 17);
         }

         int entry = cellIndex[pathCounter];
         int carId = entryData[entry + 2];
         int spriteId = entryData[entry + 3];
         // The choice is written back on every redraw, so it stays with that car id when the
         // screen is left.
         carUpgrades[carId] = animPhase;
         sprites[spriteId].setPalette(carUpgrades[carId]);
         sprites[spriteId].drawModule(screenGraphics, 0, 88, 130, 0);
         // Cars for which hasAchieved is false get sprites[32] drawn over them.
         if(!hasAchieved(carId)) {
            sprites[32].drawModule(screenGraphics, 0, 88, 120, 0);
         }

         drawSmallPanel(barX, 41, 134, 4, entryData[entry + 4], 2, false);
         drawInfoPanel(176 - barX, 41, 4, entryData[entry + 5], entryData[entry + 6], entryData[entry + 7], 5, false);
         drawStatsRow(pathCounter * 6, 130);
         if(bonusState == 1) {
            drawSideArrows(35, 104);
         }

         needsRepaint = false;
      }

      drawMessages();
      scrollMenu(false, 7);
      screenGraphics.setColor(14499390);
      screenGraphics.fillRect(0, 196, 176, 12);
      if(!messagesDone(toDisplayUnits(frameDelta))) {
         // Message 504 set confirmPending. Confirming opens screen 75 with returnScreen 82, so the
         // shop returns here, and the back key cancels the question.
         if(typing) {
            if(keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
               setScreen(75);
               pendingAction = 82;
               return;
            }

            if(keyStates[19] > 0) {
               setScrollState(2, 0, false);
               needsRepaint = true;
               typing = false;
               dialogTable = null;
               return;
            }
         }

         needsRepaint = true;
         if(dialogTable == null) {
            return;
         }

         setRootSlots(true);
         drawMessages();
         return;
      }

      if(nextState != -1) {
         setScreen(nextState);
         return;
      }

      // When handleInput reports a change, the header text is refreshed. colorChoice is wrapped,
      // e.g. choice 2 with a count of 2 becomes 0.
      if(handleInput()) {
         setMessageText(getCarName());
         needsRepaint = true;
         if(animPhase > animStart - 1) {
            animPhase = 0;
         }
      }

      // Confirm and back keys are only read once the input delay has passed or the screen changed
      // this frame.
      if(!advancePhase(frameDelta) && !needsRepaint) {
         return;
      }

      if(keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
         if(keyStates[19] > 0) {
            nextState = 60;
            typing = false;
         }
         return;
      }

      boolean slotReady;
      if(selectedCar != -1) {
         int slot = selectedCar;
         // Slot data is five ints per slot; a slot is ready only when its first int is 2.
         slotReady = cellFlags != null && cellFlags[slot * 5] == 2;
      } else {
         slotReady = false;
      }

      if(!slotReady) {
         showMessage(150);
         return;
      }

      // For a car not yet owned, message 504 offers the shop when feature bit 3 is set; otherwise
      // message 505 is shown.
      if(!hasAchieved(entryData[cellIndex[pathCounter] + 2])) {
         if(isFeatureUnlocked(3)) {
            showMessage(504);
            setScrollState(7, 6, false);
            typing = true;
         } else {
            showMessage(505);
         }
         return;
      }

      try {
         if(!DataReader.isPlaying(0)) {
            DataReader.playSound(6, 0, 1);
         }
      } catch (Exception e) {
         ;
      }

      // In game mode 5, a level for the same track as last time is loaded with currentTrack;
      // otherwise every mode loads with -1 and true.
      if(gameState2 == 5) {
         if(chosenNode == currentLevel2) {
            loadLevel(currentLevel2, false);
         } else {
            loadLevel(-1, true);
         }
      } else {
         resetOptionStates();
         loadLevel(-1, true);
         pickRandom(choiceList);
      }

      // The chosen item is recorded before switching to screen 41 on the next frame.
      activeEntry = getCarId();
      nextState = 41;
   }

   /**
    * Starts text entry; maxLength becomes the buffer's capacity, which handleTypedKey uses as the
    * length limit.
    */
   private static void beginInput(String initial, boolean numeric, int maxLength) {
      backgroundIndex = 0;
      inputDone = numeric;
      inputBuffer = new StringBuffer(maxLength);
      inputBuffer.append(initial);
   }

   /**
    * Numeric text is drawn steadily. Letter text hides its last character on every other blink
    * period while that character can still be cycled.
    */
   private static void drawInput(int x, int y, int anchor) {
      if(inputDone) {
         fonts[0].drawText(screenGraphics, inputBuffer.toString(), x, y, anchor);
      } else if(inputBuffer.length() > 0) {
         String s1 = inputBuffer.toString();
         String s2 = s1.substring(0, s1.length() - 1);
         // the last character blinks while it can still be changed
         if(backgroundIndex == 0 || backgroundIndex / maxCoins % 2 == 0) {
            fonts[0].drawText(screenGraphics, inputBuffer.toString(), x, y, anchor);
         } else if(s2.length() > 0) {
            fonts[0].drawText(screenGraphics, s2, x, y, anchor);
         }
      }
   }

   /**
    * Applies this frame's key presses to inputText and counts down the multi-tap timer by
    * timeDelta, never below 0.
    */
   private static boolean handleTypedKey(int timeDelta) {
      backgroundIndex -= timeDelta;
      if(backgroundIndex < 0) {
         backgroundIndex = 0;
      }

      int key;
      char typed;
      if(!inputDone) {
         // multi-tap: pressing the same key again in time cycles through its letters
         for(key = 1; key < 9; ++key) {
            if(keyStates[key + 2] > 0) {
               if(key == currentIndex && backgroundIndex > 0) {
                  // Same key within the delay steps to the next letter and replaces the last
                  // character, e.g. index 2 on a three-letter key wraps to 0.
                  itemCount2 = (itemCount2 + 1) % charTable[currentIndex].length;
                  inputBuffer = inputBuffer.deleteCharAt(inputBuffer.length() - 1);
               } else if(inputBuffer.length() < inputBuffer.capacity()) {
                  currentIndex = key;
                  itemCount2 = 0;
               }

               if(inputBuffer.length() < inputBuffer.capacity()) {
                  typed = charTable[currentIndex][itemCount2];
                  // The first character of the text is always upper case.
                  if(inputBuffer.length() == 0) {
                     typed = Character.toUpperCase(typed);
                  }

                  inputBuffer.append(typed);
                  backgroundIndex = blinkPeriod;
                  return true;
               }
               break;
            }
         }
      } else if(keyStates[1] > 0) {
         if(inputBuffer.length() > 0) {
            if(inputBuffer.length() < inputBuffer.capacity()) {
               inputBuffer.append('0');
            } else if(inputBuffer.charAt(inputBuffer.length() - 1) != '0') {
               inputBuffer.delete(0, 1);
               inputBuffer.append('0');
            }
         }
      } else {
         // Digit keys are keys[1] to keys[10]; when full, the oldest digit is dropped so the
         // newest always appears.
         for(key = 0; key < 10; ++key) {
            if(keyStates[key + 1] > 0) {
               if(inputBuffer.length() < inputBuffer.capacity()) {
                  inputBuffer.append(key);
               } else {
                  inputBuffer.delete(0, 1);
                  inputBuffer.append(key);
               }
            }
         }
      }

      // Keys 13 delete the last character and end any multi-tap cycle.
      if(keyStates[13] > 0 && inputBuffer.length() > 0) {
         inputBuffer = inputBuffer.deleteCharAt(inputBuffer.length() - 1);
         backgroundIndex = 0;
         return true;
      } else if(backgroundIndex >= 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Opens a black box from the screen centre in proportion to elapsed time. Once full width, it
    * draws 11 icons in rows of three, highlights highlightedIcon and sets transitionState to 2.
    */
   private static void drawTransition() {
      if(animPhase != 0) {
         int progress = mapSize - animStart;
         // For example, with half of transitionFrames elapsed, the box is half of transitionWidth
         // wide and half of transitionHeight high.
         int width = progress * animWidth / mapSize;
         int height = progress * animHeight / mapSize;
         // Subtraction binds before the shift, so a width of 100 gives a left edge of (176 - 100)
         // / 2 = 38.
         int left = 176 - width >> 1;
         int top = 208 - height >> 1;
         screenGraphics.setColor(0);
         drawRect(left - 1, top - 1, width + 1, height + 1);
         screenGraphics.setColor(14695477);
         fillRect(left, top, width, height);
         if(width == animWidth) {
            int iconWidth = sprites[34].getFrameWidth(0);
            int iconHeight = sprites[34].getFrameHeight(0);
            int iconX = left + 4;
            top += 4;

            // icons are laid out three per row
            for(int icon = 0; icon < 11; ++icon) {
               sprites[34].drawModule(screenGraphics, icon, iconX, top, 0);
               if(icon == typeTimer) {
                  screenGraphics.setColor(16777215);
                  // The highlight is filled after the icon, over that icon's area.
                  drawRect(iconX - 1, top - 1, iconWidth + 1, iconHeight + 1);
               }

               // After icons 2, 5 and 8 the row restarts at the left edge, one icon height plus 4
               // lower.
               if((icon + 1) % 3 == 0) {
                  iconX = left + 4;
                  top += iconHeight + 4;
               } else {
                  iconX += iconWidth + 4;
               }
            }

            animPhase = 2;
         }
      }
   }

   /**
    * Sets the intro timers and positions for the given mode and records it in introState last;
    * mode 0 also resets position and delay, and unknown modes change only introState.
    */
   private static void setMode(int mode) {
      switch(mode) {
      case 0:
         setScrollState(-1, -1, false);
         delay2 = 500;
         offsetX = 0;
         offsetY = 0;
         offsetZ = 80;
         break;
      case 1:
         delay2 = 700;
         break;
      case 2:
         setScrollState(-1, 3, false);
         delay2 = 700;
         break;
      case 3:
         delay2 = 700;
         break;
      case 4:
         offsetX = 130;
         delay2 = 700;
         break;
      case 5:
         delay2 = 1000;
         offsetY = 50;
         break;
      case 6:
         delay2 = 0;
         offsetX = 130;
         offsetY = 50;
         offsetZ = 0;
         break;
      default:
         break;
      }

      loadState = mode;
   }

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


	private static void drawStatusScreen(int state)
	{
		if (initialized)
		{
			// Buckets reputation into steps of 19, capped at 4, which picks one of five header
			// and detail texts; for example 50 gives 2, and 95 gives 5, which is capped to 4.
			int l = reputation / 19;
			if (l > 4)
				l = 4;
			headerText = wrapText(DataReader.getText(l + 426), 0, 80);
			hintText = wrapText(DataReader.getText(l + 431), 0, 100);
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
				if (!DataReader.isPlaying(0))
					DataReader.playSound(6, 0, 1);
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
					pickRandom(choiceList);
					nextState = 41;
					menuValue = 2;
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
			int level = reputation / 19;
			if (level > 4)
				level = 4;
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
				fonts[0].drawText(screenGraphics, hintText, 45, 70 + offsetZ, 20);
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
			laneCount = 1;
			listChanged = true;
			animPhase = 0;
			nextState = -1;
			setSlotState(2, true);
			setSlotState(3, true);
			laneCount = 0;
			altScore = 0;
			inputText = DataReader.getText(91);
			typeTimer = 0;
			charGroup = 25;
			needsRepaint = true;
		}
		scrollMenu(false, 1);
		int level = toDisplayUnits(frameDelta);
		// Edits one of three fields picked by `iconIds[cursor]`: 1 is text, 3 is a number
		// and 4 is a frame picked from a grid of `sprites[34]`. Key slot 16 toggles editing of the
		// field, slot 19 cancels, and slots 18 and 15 commit everything.
		switch (iconIds[cursor])
		{
		case 1:
			if (!listChanged)
			{
				if (handleTypedKey(level))
				{
					inputText = inputBuffer.toString();
					needsRepaint = true;
				}
				// A cancel, or an emptied buffer, puts back the text saved when editing began.
				if (keyStates[19] > 0 || inputBuffer.length() == 0)
				{
					inputText = currentPath;
					needsRepaint = true;
				}
				if (keyStates[16] > 0)
				{
					editMode = false;
					listChanged = true;
					needsRepaint = true;
					setMessage(499);
					clearKeys();
				}
			}
			else if (keyStates[16] > 0)
			{
				editMode = true;
				listChanged = false;
				currentPath = inputText;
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
			if (!listChanged)
			{
				if (handleTypedKey(level))
				{
					if (inputBuffer.length() != 0)
						charGroup = Integer.parseInt(inputBuffer.toString());
					needsRepaint = true;
				}
				if (keyStates[19] > 0 || inputBuffer.length() == 0)
					charGroup = charIndex;
				if (keyStates[16] > 0)
				{
					// the value is accepted only within 18..70
					if (charGroup >= 18 && charGroup <= 70)
					{
						editMode = false;
						listChanged = true;
						setMessage(499);
					}
					clearKeys();
				}
			}
			else if (keyStates[16] > 0)
			{
				editMode = true;
				listChanged = false;
				charIndex = charGroup;
				beginInput("", true, 2);
				if (handleTypedKey(level) && inputBuffer.length() != 0)
					charGroup = Integer.parseInt(inputBuffer.toString());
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
					animWidth = 3 * sprites[34].getFrameWidth(typeTimer) + 16;
					animHeight = 4 * sprites[34].getFrameHeight(typeTimer) + 20;
					animStart = mapSize;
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
						if (typeTimer % 3 > 0)
						{
							typeTimer--;
							moved = true;
						}
					}
					else if (keyStates[14] > 0 || keyStates[7] > 0)
					{
						if (typeTimer % 3 < 2 && typeTimer < 10)
						{
							typeTimer++;
							moved = true;
						}
					}
					else if (keyStates[11] > 0 || keyStates[3] > 0)
					{
						if (typeTimer >= 3)
						{
							typeTimer -= 3;
							moved = true;
						}
					}
					else if ((keyStates[12] > 0 || keyStates[9] > 0) && typeTimer < 8)
					{
						typeTimer += 3;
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
					typeTimer = charIndex;
					animPhase = 0;
				}
				if (keyStates[16] > 0)
				{
					editMode = false;
					listChanged = true;
					animPhase = 0;
					needsRepaint = true;
					setMessage(499);
					clearKeys();
				}
			}
			else if (keyStates[16] > 0)
			{
				listChanged = false;
				editMode = true;
				charIndex = typeTimer;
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
					if (!listChanged)
					{
						setMessage(499);
						listChanged = true;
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
					if (!DataReader.isPlaying(0))
						DataReader.playSound(6, 0, 1);
				}
				catch (Exception e)
				{
				}
				// Commits the three edited values, saves, and moves on to screen 59.
				playerName = inputText;
				playerAge = charGroup;
				playerPicture = typeTimer;
				saveGame();
				previousState = 0;
				gameMode2 = 0;
				nextState = 59;
			}
		}
		else if (keyStates[11] <= 0 && keyStates[3] <= 0)
		{
			// Down moves to the next field, stopping at the last entry of `iconIds`; up
			// stops at 0.
			if (cursor < iconIds.length - 1)
			{
				cursor++;
				listChanged = true;
				needsRepaint = true;
			}
		}
		else if (cursor > 0)
		{
			cursor--;
			listChanged = true;
			needsRepaint = true;
		}
		if (nextState != -1)
			setScreen(nextState);
		else if (needsRepaint | dirty)
		{
			Sprite font = fonts[0];
			int i = iconIds[cursor];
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
			sprites[34].drawModule(screenGraphics, typeTimer, 95, 97, 0);
			font.drawText(screenGraphics, DataReader.getText(85), 36, 120, 20);
			font.measureText(DataReader.getText(85), 0, DataReader.getText(85).length());
			// While the number is edited, drawInput draws it, so the plain value is left out.
			if (i != 3 || !editMode)
				font.drawText(screenGraphics, (new StringBuffer()).append("").append(charGroup).toString(), 36 + Sprite.getTextWidth() + 15, 120, 24);
			sprites[28].drawModule(screenGraphics, 2, 0, 179, 0);
			switch (i)
			{
			case 1:
				font.measureText(DataReader.getText(83), 0, DataReader.getText(83).length());
				if (editMode)
					drawInput(94, 80, 20);
				break;

			case 3:
				font.measureText(DataReader.getText(85), 0, DataReader.getText(85).length());
				int x = 36 + Sprite.getTextWidth();
				if (editMode)
					drawInput(x + 60, 120, 24);
				break;

			case 4:
				sprites[34].getFrameWidth(typeTimer);
				sprites[34].getFrameHeight(typeTimer);
				drawTransition();
				break;
			}
			fonts[0].drawText(screenGraphics, stateName, 88, 182, 17);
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
		int frame = (animTick % 8 < 4 ? 2 : 3);
		if (flip)
			frame = animTick % 8 < 4 ? 6 : 7;
		sprites[30].drawModule(screenGraphics, frame, x, 97, width);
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
			pathIndex = 0;
		moveCursor(frameDelta, true, 1);
		if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0)
		{
			if (keyStates[19] > 0)
				nextState = 63;
		}
		else
		{
			try
			{
				if (!DataReader.isPlaying(0))
					DataReader.playSound(6, 0, 1);
			}
			catch (Exception e)
			{
			}
			// Action codes are masked to their low 28 bits before they are compared; 7 leaves
			// without changes and 6 clears the flag masks and records.
			if ((menuItems[pathIndex] & 0xfffffff) == 7)
				nextState = 63;
			else if ((menuItems[pathIndex] & 0xfffffff) == 6)
			{
				nextState = 63;
				unlockedCars = 0;
				unlockedTracks = 0;
				for (int i = 0; i < codeTable.length; i++)
					codeTable[i] = 0;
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
		moveCursor(frameDelta, true, 1);
		if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0)
		{
			if (keyStates[19] > 0)
				nextState = 63;
		}
		else
		{
			try
			{
				if (!DataReader.isPlaying(0))
					DataReader.playSound(6, 0, 1);
			}
			catch (Exception e)
			{
			}
			if ((menuItems[pathIndex] & 0xfffffff) == 7)
				nextState = 63;
			else if ((menuItems[pathIndex] & 0xfffffff) == 6)
			{
				// Clears saved progress, the stats and the records, saves, then reloads with
				// loadGame before restoring the default unlocks.
				nextState = 63;
				unlockedNodes = 0;
				unlockMask = 0;
				savedTotal = 0;
				previousState = 0;
				gameMode2 = 0;
				cursorOffsets[8] = 0;
				for (int i = 0; i < codeTable.length; i++)
					codeTable[i] = 0;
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
		drawMenuItems(80, 105);
	}

	private static void drawMenuList()
	{
		// Full redraws repaint the background and every row; otherwise only the selected row is
		// redrawn.
		boolean redraw = (needsRepaint | dirty) || busy;
		int top = 0 + sprites[28].getFrameHeight(0);
		if (redraw)
		{
			drawHeader(true);
			DataReader.fillGradient(screenGraphics, 0, top, 176, 208 - top, 0x470202, 0xe74242);
			sprites[28].drawModule(screenGraphics, 2, 0, 179, 0);
			// Screens 94, 53 and 93 get the header and background but no item list.
			if (gameState != 94 && gameState != 53 && gameState != 93)
				sprites[37].drawModule(screenGraphics, 0, 5, 45, 0);
			if (animDone)
				fonts[0].drawText(screenGraphics, "CHEAT ENABLED", 100, 16, 20);
			needsRepaint = false;
		}
		if (gameState != 94 && gameState != 53 && gameState != 93)
		{
			int rowY = listHeight;
			// on a full redraw every visible row but the selected one is drawn plain
			if (redraw)
			{
				// Draws at most as many rows as there are items, so a list shorter than the window
				// leaves no empty rows.
				int last = (itemTotal < windowSize ? itemTotal : windowSize) - 1;
				for (int row = 0; row <= last; row++)
				{
					// Item numbers wrap with the modulo; for 5 items, scroll top 3 and row 3, the
					// item is (3 + 3) % 5 = 1.
					int item = (windowStart + row) % itemTotal;
					if (item >= 0 && item != cursor)
					{
						String label;
						if (menuItemFlags != null)
							label = DataReader.getText(menuItemFlags[item] & 0xfffffff);
						else
							label = (new StringBuffer()).append(DataReader.getText(0)).append(" ").append(item + 1).toString();
						drawRow(label, false, rowHeight, rowY);
					}
					rowY += rowSpacing;
				}
			}
			int selected = cursor;
			if (selected >= 0)
			{
				String label;
				if (menuItemFlags != null)
					label = DataReader.getText(menuItemFlags[selected] & 0xfffffff);
				else
					label = (new StringBuffer()).append(DataReader.getText(0)).append(" ").append(selected + 1).toString();
				// The selected row's y comes from its distance below the scroll top; cursor 4 with
				// scroll top 2 gives listHeight + 2 * rowSpacing.
				int selectedY = listHeight + rowSpacing * (cursor - windowStart);
				if (redraw)
					drawRow(label, true, rowHeight, selectedY);
				else
				{
					// only the selected row is repainted, clipped to its height
					int clipX = screenGraphics.getClipX();
					int clipY = screenGraphics.getClipY();
					int clipWidth = screenGraphics.getClipWidth();
					int clipHeight = screenGraphics.getClipHeight();
					// The 15-pixel band keeps the partial repaint to the selected row.
					setClip(0, selectedY, 176, 15);
					drawRow(label, true, rowHeight, selectedY);
					setClip(clipX, clipY, clipWidth, clipHeight);
				}
			}
			sprites[30].drawModule(screenGraphics, 12, 88, 77, 0);
			sprites[30].drawModule(screenGraphics, 13, 88, 182, 0);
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
		moveCursor(frameDelta, true, 1);
		if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0)
		{
			if (keyStates[19] > 0)
				nextState = 18;
		}
		else
		{
			try
			{
				if (!DataReader.isPlaying(0))
					DataReader.playSound(6, 0, 1);
			}
			catch (Exception e)
			{
			}
			// Action 7 or the back key returns to screen 18; action 6 shuts down DataReader and
			// asks the application instance to destroy itself.
			if ((menuItems[pathIndex] & 0xfffffff) == 7)
				nextState = 18;
			else if ((menuItems[pathIndex] & 0xfffffff) == 6)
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
		unlockCar(columnIndex[2]);
		unlockTrack(columnIndex[1]);
	}

	private static void unlockCar(int bit)
	{
		// Java masks int shift counts to five bits, so a bit number of 32 sets bit 0 again.
		unlockedCars |= 1 << bit;
	}

	private static boolean isCarUnlocked(int bit)
	{
		return (unlockedCars & 1 << bit) != 0;
	}

	private static void unlockTrack(int bit)
	{
		unlockedTracks |= 1 << bit;
	}

	private static boolean isTrackUnlocked(int bit)
	{
		return (unlockedTracks & 1 << bit) != 0;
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
					textBase = format(textBase, values);
					subtitleLabel = wrapText(textBase, 0, 176);
					currentPanel = sprites[29];
					backgroundIndex = soundTable[i + 2];
					// Resource source "/4" is opened only around the image load and closed right
					// after it.
					DataReader.open("/4");
					mapBackground = DataReader.loadImage(imageId);
					DataReader.close();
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
					atextBase = format(atextBase, avalues);
					subtitleLabel = wrapText(atextBase, 0, 176);
					DataReader.open("/5");
					currentPanel = createSprite(imageId2, true, 0, -1);
					DataReader.close();
					backgroundIndex = 0;
				}

		// Every call restarts the phase timer at 1000 and records the final phase, after any
		// fall-through.
		phaseTimer2 = 1000;
		phase3 = state;
	}

/*
 * Drives several menu-style screens from a set of static fields: a round summary with timed
 * phases, a three-item menu, and a paged list of options whose text can be scrolled and accepted.
 * Each screen method runs once per frame: it does one-time setup when stateJustEntered is set,
 * reads keyStates, and changes mode or calls setScreen, then repaints only when redraw or dirty is
 * set. Options are stored in the parallel arrays flags3 and optionTexts through registerOption and
 * cleared with clearOptions. Small bit-set helpers record per-index flags in three int fields.
 */


    private static void drawRoundSummary(int i2) {
        // Setup runs once; nextState is only reset here, so a choice made on a later frame stays
        // pending.
        if (initialized) {
            setScrollState(-1, 1, false);
            needsRepaint = true;
            applySelection(1);
            nextState = -1;
        }
        scrollMenu(false, 7);
        phaseTimer2 -= frameDelta;
        // Phases 2 and 5 wait for a key; the other phases advance when phaseTimer2 reaches zero.
        if (phaseTimer2 <= 0 && phase3 != 5 && phase3 != 2) {
            applySelection(phase3 + 1);
            needsRepaint = true;
        }
        if (phase3 == 1 || phase3 == 3) {
            needsRepaint = true;
        }
        // Any of the three keys moves the summary on; from phases 2 and 3 it leaves only when
        // savedEntry is negative, otherwise it steps to the next phase first.
        if (keyStates[(byte) 18] > 0 || keyStates[(byte) 15] > 0 || keyStates[(byte) 6] > 0) {
            switch (phase3) {
                case 1:
                    applySelection(phase3 + 1);
                    break;
                case 2:
                case 3:
                    // Leaving goes to state 72 when currentLevel2 is set; a negative currentLevel2
                    // is reset to 0 and the target becomes state 18.
                    if (gcCounter < 0) {
                        if (currentLevel2 >= 0) {
                            nextState = 72;
                            break;
                        }
                        currentLevel2 = 0;
                        nextState = 18;
                        break;
                    }
                    applySelection(phase3 + 1);
                    break;
                case 4:
                case 5:
                    if (currentLevel2 >= 0) {
                        nextState = 72;
                        break;
                    }
                    currentLevel2 = 0;
                    nextState = 18;
                    break;
            }
        }
        // The keys are cleared as the pause menu's are: 72 reads releases, and the release of the
        // key pressed here would pick its first item at once.
        if (nextState != -1) {
            setScreen(nextState);
            clearKeys();
        }
        if (needsRepaint | dirty) {
            screenGraphics.setColor(0);
            fillRect(0, 0, 176, 208);
            // The background frame is centred at 88,104 and its height sets where the text below
            // it starts.
            int d2 = currentPanel.getFrameHeight(backgroundIndex);
            currentPanel.drawModule(screenGraphics, backgroundIndex, 88, 104, 0);
            if (phase3 == 1 || phase3 == 2) {
                // Shift binds looser than minus, so this centres the logo across and puts it a
                // quarter down; a 100-pixel-wide logo gets x = (176 - 100) >> 1 = 38.
                screenGraphics.drawImage(mapBackground, 176 - mapBackground.getWidth() >> 1, 208 - mapBackground.getHeight() >> 2, 20);
            }
            if (phase3 == 2 || phase3 == 4 || phase3 == 5) {
                // Text starts 5 pixels below the bottom of the background frame, and the second
                // line sits two line heights below the first.
                int i3 = d2 + 104 + 5;
                fonts[0].setPalette(2);
                fonts[0].drawText(screenGraphics, DataReader.getText(259), 88, i3, 17);
                i3 += fonts[0].getSpacingAfter() << 1;
                fonts[0].setPalette(1);
                fonts[0].drawText(screenGraphics, subtitleLabel, 88, i3, 17);
            }
            needsRepaint = false;
        }
    }

    private static void updateMenu(int i2) {
        if (initialized) {
            setScrollState(-1, 1, false);
        }
        if (dirty) {
            menuCount = 0;
        }
        // forceRedraw is forced true here, so the setup and full repaint branches below run on every
        // frame.
        forceRedraw = true;
        int i3 = 0;
        int i4 = 0;
        if (forceRedraw) {
            if (fastForward || initialized) {
                // Entering or re-entering the state resets both current and previous selection to
                // item 0.
                int[] iArr = menuSelection2;
                iArr[1] = 0;
                iArr[0] = 0;
            }
            flags[0] = true;
        }
        if (forceRedraw) {
            setClipRect(0, 0, 176, 208);
            fonts[0].setPalette(1);
            i4 = drawPanel(3, 0, 18, 17);
            i4 += 4;
            fonts[0].setPalette(2);
            drawLabelById(261, 0, 83, i4 + 4, 3);
            fonts[0].setPalette(1);
            i4 += 22;
            // The three items are stacked 12 pixels apart, starting 22 pixels below the title.
            for (int i5 = 0; i5 < 3; i5++) {
                drawMenuItem2(i4, i5);
                i4 += 12;
            }
            forceRedraw = false;
            flags[0] = false;
        } else if (flags[0]) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 72, 50, 64);
            if (flags[1]) {
                screenGraphics.fillRect(58, (92 + (menuSelection2[0] * 12)), 118, 12);
            }
            drawMenuItem2(98 + (menuSelection2[0] * 12), menuSelection2[0]);
            if (menuSelection2[0] != menuSelection2[1]) {
                drawMenuItem2(98 + (menuSelection2[1] * 12), menuSelection2[1]);
            }
            flags[0] = false;
        }
        // The current item is copied to the previous slot before navigation, so a later partial
        // repaint can clear the old highlight.
        menuSelection2[1] = menuSelection2[0];
        if (handleNavigation(0, bufferB.length, 11, 12, true)) {
            // Item 0 and item 1 restore the stored continueLevel and savedEntry, when they are not
            // -1, before switching screens.
            switch (menuSelection2[0]) {
                case 0:
                    if (continueLevel != -1) {
                        currentLevel2 = continueLevel;
                    }
                    setScreen(41);
                    break;
                case 1:
                    if (gcCounter != -1) {
                        activeEntry = gcCounter;
                    }
                    setScreen(62);
                    break;
                case 2:
                    setScreen(18);
                    break;
            }
            // Drops the summary screen's text, background and logo references once a menu item is
            // chosen.
            subtitleLabel = null;
            currentPanel = null;
            mapBackground = null;
        }
    }

    private static void drawMenuItem2(int i2, int i3) {
        // The highlighted item gets a sprite marker 7 pixels above its y and the bold style.
        if (menuSelection2[0] == i3) {
            sprites[30].drawModule(screenGraphics, 6, 25, i2 - 7, 0);
            fonts[0].setPalette(2);
        } else {
            fonts[0].setPalette(1);
        }
        // Item 0 shows string 263 instead of bufferB[0] while continueLevel is -1; every other
        // item always uses bufferB.
        drawLabelById(i3 != 0 || continueLevel != -1 ? bufferB[i3] : 263, 0, 58, i2, 6);
    }

    private static void setAchievedBit(int i2) {
        // Valid indexes are 0 to 31; Java keeps only the low five bits of a shift count, so 32
        // would land on bit 0.
        achievedBits |= 1 << i2;
    }

    private static boolean hasAchieved(int i2) {
        if ((achievedBits & 1 << i2) != 0) {
            return true;
        }
        return false;
    }

    private static void unlockFeature(int i2) {
        unlockedFeatures |= 1 << i2;
    }

    private static boolean isFeatureUnlocked(int i2) {
        if ((unlockedFeatures & 1 << i2) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isNodeUnlocked(int i2) {
        if ((unlockedNodes & 1 << i2) != 0) {
            return true;
        }
        return false;
    }

    private static void unlockNode(int i2) {
        unlockedNodes |= 1 << i2;
    }

    private static int addOption(int i2, String str, String str2) {
        // Registers an acceptable option (kind 1, label 156, extra 0) and returns its index.
        return registerOption(i2, str, str2, 1, 156, 0);
    }

    private static void addPrompt(int i2, String str, String str2) {
        // Registers an option of kind 0 with label 157 and extra -1; kind 0 can never be accepted.
        registerOption(i2, str, str2, 0, 157, -1);
    }

    // Each option takes five ints in flags3 and two strings in optionTexts.
    private static int registerOption(int i2, String str, String str2, int i3, int i4, int i5) {
        // The arrays hold five options; a sixth call before clearOptions would index past them.
        if (cellFlags == null) {
            cellFlags = new int[25];
            menuLabels = new String[10];
        }
        int i6 = 5 * optionCount;
        cellFlags[i6 + 0] = 0;
        cellFlags[i6 + 1] = i3;
        cellFlags[i6 + 3] = i2;
        cellFlags[i6 + 2] = i4;
        cellFlags[i6 + 4] = i5;
        int i7 = 2 * optionCount;
        menuLabels[i7 + 0] = str;
        menuLabels[i7 + 1] = str2;
        optionCount++;
        // itemCount2 counts options not yet viewed; setState2 lowers it the first time each one is
        // shown.
        itemCount2++;
        return optionCount - 1;
    }

    private static void clearOptions() {
        cellFlags = null;
        menuLabels = null;
        optionCount = 0;
        itemCount2 = 0;
    }

    private static boolean scrollText() {
        // Up takes priority: while an up key is held at scrollPos 0, the down keys are not
        // checked.
        if (keyStates[(byte) 11] > 0 || keyStates[(byte) 3] > 0) {
            if (scrollPos > 0) {
                scrollPos--;
                selectSlot(0);
                return true;
            }
        } else if ((keyStates[(byte) 12] > 0 || keyStates[(byte) 9] > 0) && scrollPos < lineCount - 4) {
            scrollPos++;
            selectSlot(1);
            return true;
        }
        return false;
    }

    private static void setState2(int i2) {
        switch (i2) {
            case 0:
                // Mode 0 loads the option under the cursor: its body is wrapped to 100 pixels and
                // its lines are counted from the newlines.
                int i3 = currentIndex = cursor;
                int i4 = 2 * currentIndex;
                if (menuLabels != null) {
                    dialogText = wrapText(menuLabels[i4], 0, 100);
                    lineCount = 1;
                    int i5 = 0;
                    while (i5 < dialogText.length()) {
                        if (dialogText.charAt(i5) == '\n') {
                            lineCount++;
                        }
                        i5++;
                    }
                    i5 = 5 * currentIndex;
                    // A first viewing moves the option from unseen to seen and lowers the unseen
                    // count shown in the message.
                    if (cellFlags[i5 + 0] == 0) {
                        cellFlags[i5 + 0] = 1;
                        itemCount2--;
                    }
                    scrollPos = 0;
                }
                messageLines[0] = new StringBuffer().append(DataReader.getText(153)).append(itemCount2).toString();
                needsRepaint = true;
                break;
            case 1:
                needsRepaint = true;
                break;
            case 2:
                // Counted down by frameDelta in updateGameScreen until the confirmed choice takes
                // effect.
                confirmTimer = 500;
                needsRepaint = true;
                break;
        }
        currentMode = i2;
    }

    private static void resetOptionStates() {
        if (cellFlags == null) {
            return;
        }
        // Runs over all 25 slots; unused slots are zero and stay as they are. Accepted options of
        // kind 1 drop back to seen so they can be accepted again.
        for (int i2 = 0; i2 < cellFlags.length; i2 += 5) {
            if (cellFlags[i2 + 1] == 1 && cellFlags[i2 + 0] == 2) {
                cellFlags[i2 + 0] = 1;
            }
        }
    }

    private static void updateGameScreen(int i2) {
        if (initialized) {
            String str = null;
            boolean z = false;
            setupSingleItem(0, 152, 153);
            z = showLeft;
            int br = previousState;
            // Header choice: with previousState above 2 and gameMode 1 or 2, a crash picks a text
            // by reputation, so reputation 45 gives string 187; every other case uses 189, 190 or
            // 191.
            if (br > 2) {
                if (gameMode == 1 || gameMode == 2) {
                    if (z) {
                        String[] strArr = {playerName};
                        if (reputation < 30) {
                            str = format(DataReader.getText(186), strArr);
                        } else if (reputation < 60) {
                            str = format(DataReader.getText(187), strArr);
                        } else {
                            str = format(DataReader.getText(188), strArr);
                        }
                    } else {
                        str = DataReader.getText(189);
                    }
                } else if (z) {
                    str = DataReader.getText(190);
                } else {
                    str = DataReader.getText(191);
                }
            } else {
                str = DataReader.getText(191);
            }
            headerText = str;
            cursor = 0;
            cursor = 0;
            setSlotState(0, true);
            setSlotState(1, true);
            setScrollState(2, -1, false);
            // The cursor can move across every option registered so far, starting at row 0.
            pageCount = optionCount;
            resetOptionStates();
            setState2(0);
            showMessage(323);
            setSlotState(2, true);
            setSlotState(3, true);
            needsRepaint = true;
        }
        scrollMenu(false, 0);
        // While messagesDone returns false, the frame draws only the message over the background
        // and skips all input.
        if (!messagesDone(toDisplayUnits(frameDelta))) {
            DataReader.fillGradient(screenGraphics, 0, 0, 176, 208, 4653570, 15155778);
            scrollText();
            needsRepaint = true;
            drawHeader(true);
            fonts[0].setPalette(1);
            int d3 = 0 + sprites[28].getFrameHeight(0);
            sprites[41].drawModule(screenGraphics, 0, 87, d3 + 93, 0);
            drawMessages();
            return;
        }
        boolean z2;
        int d2;
        switch (currentMode) {
            case 0:
                // Any scroll key is handled by scrollText alone, so the cursor does not move on
                // the same frame.
                if (keyStates[(byte) 11] <= 0 && keyStates[(byte) 3] <= 0 && keyStates[(byte) 12] <= 0 && keyStates[(byte) 9] <= 0) {
                    // Passes on to accept handling only when no sideways key is held that could
                    // move the cursor; a sideways key at the first or last row is ignored.
                    if ((keyStates[(byte) 13] <= 0 && keyStates[(byte) 5] <= 0 || cursor <= 0)
                            && (keyStates[(byte) 14] <= 0 && keyStates[(byte) 7] <= 0 || cursor >= pageCount - 1)) {
                        if (keyStates[(byte) 15] <= 0 && keyStates[(byte) 6] <= 0) {
                            if (keyStates[(byte) 19] > 0) {
                                setScreen(60);
                            }
                            break;
                        }
                        try {
                            // The sound plays only if channel 0 is idle, and any exception from
                            // the sound calls is dropped so input handling goes on.
                            if (!DataReader.isPlaying(0)) {
                                DataReader.playSound(6, 0, 1);
                            }
                        } catch (Exception e) {
                        }
                        // An option can be accepted once if its kind is 1.
                        if (cellFlags == null || cellFlags[(5 * currentIndex) + 0] == 2 || cellFlags[(5 * currentIndex) + 1] != 1) {
                            z2 = false;
                        } else {
                            z2 = true;
                        }
                        if (z2) {
                            if (cellFlags != null) {
                                // Marking the option accepted stops it from being accepted again
                                // until resetOptionStates runs.
                                cellFlags[(5 * currentIndex) + 0] = 2;
                            }
                            setState2(2);
                            needsRepaint = true;
                            break;
                        }
                        if (stepCursorVertical()) {
                            // Mode 1 makes the next frame reload the text for the new row through
                            // setState2(0).
                            setState2(1);
                        }
                        break;
                    }
                    if (stepCursorVertical()) {
                        setState2(1);
                    }
                    break;
                }
                if (scrollText()) {
                    needsRepaint = true;
                }
                break;
            case 1:
                setState2(0);
                break;
            case 2:
                confirmTimer -= frameDelta;
                if (confirmTimer <= 0) {
                    d2 = 0;
                    // Counts achieved bits 0 to 7; more than one goes to screen 82, otherwise a
                    // new level is set up and play moves to screen 41.
                    for (int i5 = 0; i5 < 8; i5++) {
                        if (hasAchieved(i5)) {
                            d2++;
                        }
                    }
                    if (d2 > 1) {
                        setScreen(82);
                    } else {
                        findActiveEntry();
                        loadLevel(-1, true);
                        pickRandom(choiceList);
                        setScreen(41);
                    }
                }
                // Key 19 still leaves to screen 60 while the confirmation timer is running.
                if (keyStates[(byte) 19] > 0) {
                    setScreen(60);
                    break;
                }
                break;
        }
        // Assigns z2 from a non-short-circuit OR of the two repaint flags.
        if (z2 = needsRepaint | dirty) {
            DataReader.fillGradient(screenGraphics, 0, 0, 176, 208, 4653570, 15155778);
            drawHeader(true);
            fonts[0].setPalette(0);
            int d3 = 0 + sprites[28].getFrameHeight(0);
            sprites[41].drawModule(screenGraphics, 0, 87, d3 + 93, 0);
            fonts[0].drawText(screenGraphics, headerText, 88, 78, 17);
            if (cellFlags != null) {
                String stringBuffer;
                Sprite font = fonts[0];
                int i6 = 5 * currentIndex;
                int i7 = 2 * currentIndex;
                d2 = font.getFirstHeight() + font.getLineSpacing();
                font.drawText(screenGraphics, DataReader.getText(cellFlags[i6 + 2]), 45, 100, 20);
                int i3 = d2 + 100;
                if (menuLabels[i7 + 1] != null) {
                    int z3;
                    if (cellFlags == null) {
                        z3 = 0;
                    } else {
                        z3 = cellFlags[(5 * currentIndex) + 1];
                    }
                    // Kind 1 options get string 154 put before their second text.
                    if (z3 == 1) {
                        stringBuffer = new StringBuffer().append(DataReader.getText(154)).append(menuLabels[i7 + 1]).toString();
                    } else {
                        stringBuffer = menuLabels[i7 + 1];
                    }
                    font.drawText(screenGraphics, stringBuffer, 45, i3, 20);
                }
                i3 += d2;
                // Day and month are increased by one before formatting; the result is read back
                // from textBuilder.
                formatDate(currentRow + 1, currentColumn + 1, currentLevel3);
                String str = new StringBuffer().append(DataReader.getText(155)).append(" ").append(textBuffer.toString()).toString();
                font.drawText(screenGraphics, str, 45, i3, 20);
                // The clip is saved so the scrolled text can be cut to its 135 by 34 window and
                // the old clip put back afterwards.
                int clipX = screenGraphics.getClipX();
                int clipY = screenGraphics.getClipY();
                int clipWidth = screenGraphics.getClipWidth();
                int clipHeight = screenGraphics.getClipHeight();
                setClip(55, 135, 135, 34);
                // Text moves up one line height per scroll step; with a 10-pixel line and
                // scrollPos 2 it starts at y 115.
                int i8 = 135 - scrollPos * (font.getFirstHeight() + font.getLineSpacing());
                font.drawText(screenGraphics, dialogText, 55, i8, 20);
                setClip(clipX, clipY, clipWidth, clipHeight);
                if (cellFlags[i6] == 2) {
                    sprites[41].drawModule(screenGraphics, 1, 96, 103, 0);
                }
                // Scroll arrows appear only when there are more than four lines: up when scrolled,
                // down until the last line is visible.
                if (lineCount > 4) {
                    if (scrollPos != 0) {
                        sprites[41].drawModule(screenGraphics, 4, 90, 128, 0);
                    }
                    if (scrollPos + 4 != lineCount) {
                        sprites[41].drawModule(screenGraphics, 7, 90, 169, 0);
                    }
                }
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 176, 176, 15);
            drawScrollArrows();
            fonts[0].setPalette(1);
            drawMessages();
            needsRepaint = false;
            fonts[0].setPalette(1);
            setScrollState(2, -1, false);
            // String 492 is drawn only on the last option row.
            if (cursor == pageCount - 1) {
                fonts[0].drawText(screenGraphics, DataReader.getText(492), 88, 182, 17);
            }
        }
    }

    private static void initEnemies() {
        // Needs cloudPositions to have at least five rows of two ints; each row gets a random x
        // from 0 to 2048 and y from 0 to 50.
        for (int i2 = 0; i2 < 5; i2++) {
            cloudPositions[i2][0] = DataReader.random(0, 2048);
            cloudPositions[i2][1] = DataReader.random(0, 50);
        }
    }

    // Fixed-point value with 12 fractional bits, scaled by one of two factors.
    private static int scaleValue(int i2) {
        if (i2 == 0) {
            return 0;
        }
        // With 4096 standing for 1.0, metricUnits true gives 4096 * 36 / 10 = 14745, then >> 12 = 3;
        // false gives 4096 * 2237 / 1000 = 9162, then 2; inputs above about 960000 overflow the
        // multiply by 2237.
        return metricUnits ? ((i2 * 36) / 10) >> 12 : ((i2 * 2237) / 1000) >> 12;
    }

    /**
     * Puts the hub cursor on the first entry, from the cursor onwards, whose unlock flag is set
     * (entry i uses flag i + 1), and shows that entry's hint. With no entry unlocked it stays.
     */
    private static void updateMenuState() {
        int entries = levelPositions.length >> 1;
        for (int step = 0; step < entries; step++) {
            int index = (cursor + step) % entries;
            if (isFeatureUnlocked(index + 1)) {
                cursor = index;
                setHint(index);
                return;
            }
        }
    }

    /**
     * Sets up the current day's event for the career stage the cheat has just forced, as
     * setState4 does when a stage 3 or 4 begins: the offer list is rebuilt and a track is picked.
     */
    private static void startEvent() {
        clearOptions();
        buildEventPopup(levelDone);
        pickRandom(choiceList);
    }

    /**
     * Requirement id n is bit n of flags4, the progress bits that race rewards of type 1 set and
     * the save keeps.
     */
    private static boolean isRequirementMet(int id) {
        return (flags4 & 1 << id) != 0;
    }

/*
 * Holds the game's shared state in static fields and the routines that build menu lists, draw
 * translucent info panels, restore and store career progress in a record store, and advance the
 * career after a race. loadGame restores saved fields, or writes a fresh record, and then calls
 * buildSelection, which fills cellCodes for the current column. loadLevel reads race parameters
 * either from eventTable through the current row's code or from a hudColors entry. updateGame
 * applies rewards, moves gameMode2 and the row/column cursor forward, and saves. The panel
 * painters need createPanelImage to have run and change what they draw once setPhase or
 * advancePhase sets bonusState to 1.
 */

/**
 * All state is static, so every helper reads and writes the same fields without needing a canvas
 * instance.
 */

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

	private static void setMessage(int index)
	{
		stateName = DataReader.getText(index);
		fonts[0].measureText(stateName, 0, stateName.length());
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
		DataReader.open("/5");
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

		DataReader.close();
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
		drawImageAt(overlayImage, xOff, yOff, 20);
		if (shadow)
		{
			screenGraphics.setColor(0x700305);
			fillClippedRect(xOff + 2, yOff + h, w, 2);
			fillClippedRect(xOff + w, yOff + 2, 2, h);
		}

		int xOff2 = xOff + ((w - w2) >> 1);
		// The three-frame block is centred against y rather than yOff. With h 46 and a frame
		// height of 12, (46 - 36) >> 1 = 5, which puts its top level with the panel's top.
		int yOff2 = y + ((h - (h2 * 3)) >> 1);
		sprites[31].drawModule(screenGraphics, line1Id, xOff2, yOff2, 0);
		sprites[31].drawModule(screenGraphics, line2Id, xOff2, yOff2 + (h2 + 1), 0);
		sprites[31].drawModule(screenGraphics, line3Id, xOff2, yOff2 + ((h2 + 1) << 1), 0);
		fonts[0].drawText(screenGraphics, DataReader.getText(134), xOff2 + 5, yOff2 + 2, 20);
		fonts[0].drawText(screenGraphics, DataReader.getText(135), xOff2 + 5, (yOff2 + 2) + (h2 + 1), 20);
		fonts[0].drawText(screenGraphics, DataReader.getText(136), xOff2 + 5, (yOff2 + 2) + ((h2 + 1) << 1), 20);
		if (bonusState == 1)
		{
			yOff2 += 4;
			fonts[0].drawText(screenGraphics, DataReader.getText(149), xOff2 + (w2 >> 1), yOff2 + (h2 * 3), 17);
			int x0 = xOff2 + (w2 >> 1);
			int y0 = yOff2 + (h2 * 3) + (fonts[0].getSpacingAfter());
			screenGraphics.setColor(0xffffff);
			int lineX = x0 - (Sprite.getTextWidth() >> 1);
			drawLine(lineX, y0, lineX - 20, y0 + 20);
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
		sprites[31].drawModule(screenGraphics, tag, xOff2, yOff2, 0);
		if (bonusState == 1)
		{
			yOff2 += 4;
			fonts[0].drawText(screenGraphics, DataReader.getText(134), xOff2 + (w2 >> 1), yOff2 + h2, 17);
			int x0 = xOff2 + (w2 >> 1);
			int y0 = yOff2 + h2 + (fonts[0].getSpacingAfter());
			screenGraphics.setColor(0xffffff);
			int lineX = x0 + (Sprite.getTextWidth() >> 1);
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
		fonts[0].drawText(screenGraphics, DataReader.getText(137) + " " + difficultyTable2[baseIndex + 0], x1, y1, 20);
		int accelValue;
		if (!metricUnits)
		{
			// kilometres to miles
			accelValue = (difficultyTable2[baseIndex + 2] * 6214) / 10000;
			fonts[0].drawText(screenGraphics, DataReader.getText(139) + " " + accelValue + DataReader.getText(25), x1, y1 + 18, 20);
		}
		else
		{
			fonts[0].drawText(screenGraphics, DataReader.getText(139) + " " + difficultyTable2[baseIndex + 2] + DataReader.getText(145),
								x1, y1 + 18, 20);
		}

		fonts[0].drawText(screenGraphics, DataReader.getText(138) + " " + difficultyTable2[baseIndex + 1] + DataReader.getText(144),
							x1, y1 + 9, 20);
		fonts[0].drawText(screenGraphics, DataReader.getText(140) + " " + difficultyTable2[baseIndex + 3] + DataReader.getText(146),
							x2, y2, 20);
		fonts[0].drawText(screenGraphics,
							DataReader.getText(141) + " " + (difficultyTable2[baseIndex + 4] / 10) + "." + (difficultyTable2[baseIndex + 4] % 10) + DataReader
							.getText(147), x2, y2 + 9, 20);
		fonts[0].drawText(screenGraphics, DataReader.getText(143) + " " + difficultyTable2[baseIndex + 5] + DataReader.getText(148), x2, y2 + 18, 20);
	}

	/**
	 * Adds a prompt describing the hudColors entry at index in list listH, and does nothing when
	 * getEventOffset returns a negative offset. The entry's key chooses a message band: 1 to 4, 5
	 * to 8 or 9 to 12. Keys outside these bands add no prompt. The value from getRaceDescription is
	 * used as a text id and appended after a blank line.
	 */
	private static void drawListItem(int listH, int index, boolean fastNotify)
	{
		int entryOffset = getEventOffset(listH, index);
		if (entryOffset < 0)
		{
			return;
		}

		int msgA = hudColors[entryOffset + 2];
		int costKey = hudColors[entryOffset];
		int price = getRaceDescription(costKey);
		int delay = getRaceIcon(costKey);
		int iconSelector = price;
		String priceStr = DataReader.getText(mapTextId(msgA));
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
		switch (hudColors[entryOffset])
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

			addPrompt(delay, joinParagraphs(DataReader.getText(statusMsg), DataReader.getText(iconSelector)), priceStr);
			break;

		case 2:
			int infoMsg = 185;
			if (fastNotify)
			{
				infoMsg = 173 + upgradeTier;
			}

			addPrompt(delay, joinParagraphs(DataReader.getText(infoMsg), DataReader.getText(iconSelector)), priceStr);
			break;

		case 3:
			int warnMsg = 184;
			if (fastNotify)
			{
				warnMsg = 178 + upgradeTier;
			}

			addPrompt(delay, joinParagraphs(DataReader.getText(warnMsg), DataReader.getText(iconSelector)), priceStr);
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
			map = eventTable;
			break;

		case 1:
			map = commandMap;
			break;

		case 2:
			map = routeMap;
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
		money = 0;
		reputation = 0;
		currentRow = 0;
		currentColumn = 7;
		lapCount = 0;
		currentLevel3 = 8;
		previousState = 0;
		gameMode2 = 0;
		levelDone = true;
		carUpgrades = new int[8];
		carModel = 0;
		carBody = 0;
		carSpoiler = 0;
		carInterior = 0;
		carNumber = 0;
		achievedBits = 0;
		unlockedNodes = 0;
		unlockedFeatures = 0;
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
				levelDone = false;
				unlockDefaults();
				saveGame();
			}
			else
			{
				lastLevel = data[0];
				soundSetting = data[1] == 1;
				cameraY = data[2];
				metricUnits = data[3] == 1;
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
					unlockedFeatures = readInt(data, 16);
					flags4 = readInt(data, 20);
					unlockedNodes = readInt(data, 24);
					savedTotal = readInt(data, 28);
					unlockMask = readInt(data, 32);
					playerName = new String();
					byte data2[] = new byte[data[36]];
					copyArray(data, 37, data2, 0, data2.length);
					// The name bytes start at offset 37 and are decoded as UTF-8.
					playerName = new String(data2, "UTF-8");
					bestLap = data[77];
					playerAge = data[78];
					playerPicture = data[79];
					money = readInt(data, 80);
					reputation = data[84];
					currentRow = data[85];
					currentColumn = data[86];
					currentLevel3 = readInt(data, 87);
					lapCount = data[91];
					levelDone = data[92] == 1;
					selectedCar = data[93];
					for (int i = 0; i < 8; i++)
					{
						carUpgrades[i] = data[i + 94];
					}
				}

				unlockedCars = readInt(data, 102);
				unlockedTracks = readInt(data, 106);
				// Garage slots at bytes 110 to 117 are restored only when the int at 102 is
				// positive.
				if (unlockedCars > 0)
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
			buildEventPopup(levelDone);
			pickRandom(choiceList);
			break;

		case 2:
			cursorFlag = 0;
			buildEventPopup(levelDone);
			break;

		case 1:
		case 0:
			break;
		}
	}

	/**
	 * Runs after a race, where allowInput marks a success. It adds the bonuses to money and
	 * raises reputation by a rule that depends on the race kind. It then applies matching
	 * eventTable2 rows and advances gameMode2 and the row/column cursor. It saves once at the
	 * start and again at the end, with hasSave cleared.
	 */
	private static void updateGame(boolean allowInput)
	{
		clearOptions();
		money += baseOffset + bonusB + bonusC;
		saveGame();
		int progressIndex = gameState2;
		int level = fuelLevel;
		if (progressIndex == 5)
		{
			// Mode 5 grants reputation only once, taking it from 0 to 1.
			if (reputation == 0)
				reputation++;
		}
		else if (isSpecialEvent())
		{
			if (allowInput)
				reputation++;
		}
		else if (gameMode == 2)
		{
			if (level < 3)
				reputation++;
		}
		else if (gameMode == 1)
		{
			if (level < 3)
				reputation += 2;
		}
		else if (gameMode == 0)
		{
			if (allowInput)
				reputation += 3;
		}

		int actionId = gameMode2;
		int topScore = carModel;
		// Events fire only for a successful normal race, never in modes 1 or 2 or in state 5.
		if (allowInput && (gameState2 != 5) && (gameMode != 1) && (gameMode != 2))
		{
			for (int i = 0; i < rewardTable.length; i += 5)
			{
				if ((rewardTable[i + 0] == actionId) && (rewardTable[i + 1] == topScore))
				{
					int eventType = rewardTable[i + 2];
					int eventValue = rewardTable[i + 3];
					int stringId = rewardTable[i + 4];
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
						unlockNode(eventValue);
						break;

					case 0:
						String eventMsg = DataReader.getText(stringId);
						int iconId = getRaceDescription(13);
						addPrompt(getRaceIcon(13), joinParagraphs(eventMsg, DataReader.getText(iconId)), null);
						unlockFeature(eventValue);
						break;
					}
				}
			}
		}

		levelDone = allowInput;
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
			while (!buildEventPopup(allowInput));
		}
		else
		{
			buildEventPopup(allowInput);
		}

		levelDone = false;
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
		unlockedFeatures = -1;
		flags4 = -1;
		unlockedNodes = -1;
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
	 * and difficultyLevel 2 uses fixed values. Otherwise they come from the hudColors entry at
	 * listH.
	 */
	private static void loadLevel(int listH, boolean fastNotify)
	{
		hasOpponent = false;
		hasTraffic = false;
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
				gameState2 = slotStates[(cellCodes[(currentRow * 2) + 1] + 1)];
				colorIndex = slotStates[cellCodes[(currentRow * 2) + 1]];
				currentLevel2 = slotStates[cellCodes[(currentRow * 2) + 1] + 3];
				if (currentLevel2 == -1)
					currentLevel2 = 4;
				isBonus = false;
				showFlags = false;
				showCones = false;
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
				hasOpponent = defaultDifficulty > 0;
				return;
			}

			if (fastNotify && (difficultyLevel == 2))
			{
				gameMode = 2;
				gameState2 = 0;
				currentLevel2 = 4;
				defaultDifficulty = 7;
				hasOpponent = true;
				isBonus = false;
				showFlags = false;
				showCones = false;
				return;
			}
		}

		int entryOffset = getEventOffset(gameMode2, listH);
		gameMode = 0;
		challengeType = hudColors[entryOffset + 1];
		currentLevel2 = hudColors[entryOffset + 2];
		cachedTextId = hudColors[entryOffset + 3];
		levelParamB = hudColors[entryOffset + 4];
		levelIndex = hudColors[entryOffset + 5];
		// Types 1 to 3 are bonus races, type 5 shows the flags, type 4 the cones, and type 3 runs
		// two laps.
		isBonus = (challengeType == 1) || (challengeType == 2) || (challengeType == 3);
		showFlags = challengeType == 5;
		showCones = challengeType == 4;
		if (isSpecialEvent())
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

		hasTraffic = false;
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

		hasOpponent = defaultDifficulty > 0;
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
