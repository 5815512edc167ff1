/*
 * Declares one MIDP screen class: a final lcdui Canvas that is also a Runnable, whose state is
 * almost entirely static. One set of counters, flags, arrays, images and Graphics contexts is
 * therefore shared by every instance and by every thread that touches the class. Only backBuffer2
 * and offscreenGraphics belong to each object. Fields without initializers start at Java defaults
 * (0, 0L, false or null), so any array, image, sprite or string must be assigned before it is
 * dereferenced. The eight blank static final fields are the only ones fixed once class
 * initialization ends, and every other field can be rewritten at any time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
    static boolean soundOn;
    private static boolean soundOn3;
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
    private static boolean flagW;
    private static boolean flagX;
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
    private static int angleBase;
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
    private static Sprite2[][] actorSprites;
    private static short[] actorFrames;
    private static Sprite2[][] cardsB;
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
    static Sprite2 playerSprite;
    static Sprite2 aiCar;
    static boolean boost;
    static int cameraLimit;
    static Sprite2 ghostCar;
    static Sprite2[] anchors;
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
    private static int finishTimer;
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
    private static boolean paintAll;
    static boolean hasGhost;
    static boolean bassEnabled;
    static boolean soundOn2;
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
    private static int cash;
    private static int unlockMask;
    private static int distance;
    private static String playerName;
    private static int gearIndex;
    private static int levelB;
    private static int engineLevel;
    private static int brakeLevel;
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
    private static int lastTouchX;
    private static String dialogText;
    private static int[] levelPositions;
    private static int bonusPoints;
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
    private static final int[] difficultyOrder;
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
}
