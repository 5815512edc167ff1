/*
 * Holds the shared state of a game screen as static fields: counters, timers, flags, cursor
 * positions, text, sprite and image references, and lookup tables. Every field is static, so there
 * is one copy for the whole program, and any code that can reach the class reads and writes the
 * same values. The class body declares fields only. Before any assignment, the unassigned ints are
 * 0, the longs 0L, the booleans false, and the object and array references null.
 */
import javax.microedition.lcdui.Image;

/**
 * Declared final, so no class can extend it. Most fields have package access, so any class in the
 * same package can read or change them directly.
 */
public final class GameScreen extends GameCanvas implements Renderable {
  static int stage;
  static int menuLevel;
  static int itemCountB;
  static boolean visible;
  static boolean active;
  static int frameCount2;
  static int elapsedTicks2;
  static int frameCounter;
  static int menuState;
  static int frameCount3;
  static int lastValue;
  static int pendingAction;
  static int flagBits;
  static boolean menuActive;
  static boolean menuFinished;
  static String lastLabel;
  static String bottomText;
  static int rowCount;
  static int scrollOffset2;
  static int[] colorTable;
  static int[] itemList;
  static int cursorRow2;
  static int cursor3;
  static int cursor4;
  static int scrollOffset3;
  static int loopCounter;
  static String[] textLines;
  static int flashTimer;
  static int level;
  static int rowHeight;
  static int baseX;
  /**
   * Holds exactly six entries, so only indexes 0 to 5 are valid; costTable[6] throws
   * ArrayIndexOutOfBoundsException. The final modifier fixes only the array reference, not its
   * contents. For example, costTable[4] can still be overwritten from 347 to any other int.
   */
  static final int[] costTable = {42, 40, 50, 46, 347, 56};
  /**
   * Like the other static final fields declared here without an initializer, this is a blank
   * final. Java requires it to be assigned exactly once during class initialization, and after
   * that the reference cannot change.
   */
  static final int[] cursorFrames;
  static final int[] levelTable;
  static int[] itemFlags;
  static int costIndex2;
  static boolean inputLocked;
  static int dirtyFlag2;
  static boolean isLooping;
  static int cursorPos2;
  /**
   * Public and final, so every class can read it and can overwrite its elements, although none can
   * replace the array itself.
   */
  public static final int[] bonusIds;
  /**
   * Same access as bonusIds: the reference is fixed, but any class may change the entries.
   */
  public static final int[] extraIds;
  static int[] frameSizes;
  /**
   * Declared long, so it counts past the int limit of 2147483647 without wrapping.
   */
  static long elapsedTicks;
  static int fireDelay2;
  /**
   * Private, so only code in this class can reach these images. The array stays null until it is
   * assigned, and each slot stays null until filled.
   */
  private static Image[] iconImages;
  static int gravity2;
  static String helpText;
  /**
   * Each Cursor slot is null until assigned, so code that walks this array must handle null
   * elements.
   */
  static Cursor[] itemSlots;
  static Image backgroundImage;
  static final int[] recordTable;
  static final int[] recordValues;
  static final int[] iconIds;
  static int[] levelOrder3;
  static int[] recordLevels;
  static Image backgroundImage2;
  static int gridY2;
  static int itemCount4;
  static int jumpPower2;
  static int frameCount4;
  static int fillWidth2;
  static int fillMax2;
  static int currentRow2;
  static int currentCol2;
  static Cursor[] dialogAnimations;
  static int[] cheatCodes;
  static int colOffset3;
  static int[] dialogAnswers;
  static String dateString;
  static int columnCount2;
  static int extraR2;
  static String authorString;
  static String savedPlayerTitle;
  static boolean isPaused2;
  static int dialogX2;
  static Cursor currentMenu;
  static int timeLeft2;
  static int animValue2;
  static boolean isRunning;
  static final int barColor2;
  static int pendingCount2;
  static String statusText;
  static int xOffset2;
  static int lineScroll2;
  static int lineCount2;
  static int scrollOffset4;
  static int[] entryFlags;
  static String[] entryText;
  static int bonusCount;
  static int bonusLimit;
  static String modeString;
  static int bonusA;
  static int animPhase;
  static String[] itemLabels;
  static int animSpeed;
  static int animDelay;
  static final int[] defaultOptions;
  static final int[] defaultSlots2;
  static int[] optionPairs;
  static int listX;
  static boolean active2;
  static Sprite backgroundFrame;
  static int handleShopScreen;
  static int bonusB;
  static Cursor cursor;
  static int[] currentSlot;
  static int blinkTimer;
  static boolean blinkOn;
  static int focusIndex;
  static int pageCount;
  static String playerName;
  static int bannerX;
  static int bannerY;
  static int bgColor;
  static int drawScreen;
  static final int maxItems2;
  static int idleCounter;
  static int levelIndex;
  static String hintString;
  static final int[] menuMain;
  static final int[] mediumSizes;
  static boolean assetsLoaded;
  static int[] delayTable;
  static int[] animFrames2;
  static int[] bonusTimes;
  static int menuItemCount;
  static int animFrame;
  static int animDelay2;
  static int animTarget;
  static int[] menuGame;
  static String[] labels;
  static int difficulty;
  static int bgIndex;
  static String keyNames;
  /**
   * Each short entry is limited to the range -32768 to 32767.
   */
  static short[] sampleTable;
  static String hintText2;
  static String defaultName;
  static String nameSuffix;
  static String helpTitle;
  static Sprite fontSmall;
  static Sprite fontMedium;
  static Sprite backSprite;
  static Sprite fontTiny;
  static final int[] itemCosts;
  static final int[] menuEnd;
  static int iconX;
  static int iconY;
  static int[] weights;
  static int cursorMode;
  static Sprite frontSprite;
  static Sprite subtitleFont;
  static String errorMessage;
  static String levelName;
  static String headerText;
  static String infoText;
  static short[] footerWidths;
  static Sprite iconImage;
  static int bonusPoints;
  static int labelPhase;
  static int pageIndex;
  static int lastTileX;
  static int bonusTimer;
  static int lockedCount;
  static int hoverIndex;
  static final int maxItems;
  static int[] listData;
  static int[] listAux;
  static int spanCursorA;
  static String textBuffer;
  static int maxRows;
  static int animTick;
  static int maxLevel;
  static int bufferSize;
  static int itemCount2;
  static int buttonLeft;
  static Sprite activeSprite;
  static Sprite overlaySprite;
  static int buttonRight;
  static int buttonUp;
  static int buttonDown;
  static int cursorRow;
  static boolean confirmPending;
  static int ammoWeapon;
  static final int[] scoreTable;
  static int cellCount;
  static final int[] boardY;
  static int aimYaw;
  static int gridHeight;
  static int scrollStep;
  static int bounceTick;
  static int[] selectableIndexes;
  static int pendingCount3;
  static int phaseIndex;
  static Image titleImage;
  static int[] levelIds;
  static String dialogTitle;
  static Sprite optionSprite;
  static int bestLevel2;
  static int countdown;
  static Cursor cursor2;
  static boolean autoAdvance2;
  static int bulletGap;
  static String dialogText;
  static final int[] buttonTable;
  static final int[] carouselTable;
  static int bonusHits;
  static String dialogHint;
  static short[] glyphWidths;
  static final int[] cursorSpeed;
  static int bossIndex;
  static String dialogBody;
  static int bounceCount;
  static int blinkFrames;
  static String labelAlt;
  static int blinkTimer2;
  static boolean dummyFlagOne;
  static boolean dummyFlagTwo;
  static Cursor leftMenu;
  static Cursor activeTile;
  static int animPhase2;
  static int animRemaining;
  static int animW;
  static int animH;
  static final int animDuration;
  /**
   * Private and blank final. Because it has no constant initializer, it is not a compile-time
   * constant and its value is read at run time rather than inlined.
   */
  private static final int bigCap;
  /**
   * Same as bigCap: a private blank final fixed during class initialization.
   */
  private static final int charCycleLength;
  static int brightness;
  static boolean numericInput;
  /**
   * A single StringBuffer shared by all users. Text appended by one caller stays in it until the
   * buffer is reset or replaced.
   */
  static StringBuffer inputBuffer;
  static int fallDelay;
  static int boostTime;
  /**
   * A two-dimensional char array may be jagged: each row is a separate array, can have its own
   * length, and can be null.
   */
  static char[][] charGrid;
  static final int[] levelFlags;
  static final int[] gravityTable;
  static final int[] levelOrder;
  static final int bonusBase;
  static int bonusTicks;
  static int badgeWins;
  static int bestX;
  static int bestScore3;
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
  static int burstNum;
  static int boltOffset;
  static int selectedEdgeId;
  static int stageType;
  static int stageTimer;
  static String labelFire;
  static Sprite bossSprite;
  static int stageOffsetX;
  static Sprite effectSprite;
  static int stageSlideX;
  static String labelPause;
  static boolean flashing;
  static boolean flagToggle;
  static boolean doubleBuffered;
  static boolean isNextHit;
  static int lastKey;
  static int leftEdgeLimit;
  static int leftEdgeSpan;
  static int cursorX;
  static int cursorY;
  static int cursorZ;
  static final int horizonLimit;
  /**
   * Each row is its own int array, so rows may differ in length. Code should check
   * gridCells[r].length rather than assume one width.
   */
  static int[][] gridCells;
  static int lastTickMs;
  static final int bonusLimit2;
  static int[][] barValues;
  static int barSpacing;
  static final int[] indexes;
  private static String[] buttonNames;
  static final int[] jumpSizes;
  static final int frameFlag;
  static final int bufferSize2;
  static final int gapWidth;
  static final int tableWidth;
  static final int tableHeight;
  static final int innerWidth;
  static final int quadSize;
  static final int unitSize;
  static final int spanSize;
  static final int margin;
  static final int panelHeight;
  static final int barHeight;
  static final int borderWidth;
  static final int lineWidth;
  static final int centerX;
  static final int offsetA;
  static final int offsetB;
  static final int offsetC;
  static final int offsetD;
  static final int offsetE;
  static final int offsetF;
  static final int offsetG;
  static final int offsetH;
  static final int offsetI;
  static final int[][] colorTriples;
  static final int sizeA;
  static final int sizeB;
  static final int sizeC;
  static final int sizeD;
  static final int[] levelOrder2;
  static final int waveCount;
  static final int waveDelay;
  static final int cellSize2;
  static final int cellHeight;
  static final int rightEdge;
  static final int bottomEdge;
  static final int originX;
  static final int[] timings;
  static String bannerText3;
  static String bottomLabel;
  static short[] labelWidths;
  static int[] comboBonus;
  static int textX;
  static int textY;
  static int[] barHeights;
  static boolean needsRedraw2;
  static int timeoutTicks;
  static int fadeAlpha;
  /**
   * Jagged like gridCells. A row can be null until assigned, and indexing into it would then throw
   * NullPointerException.
   */
  static int[][] collisionMap;
  static int[] itemOffsets;
  /**
   * Public and not final, so any class can append to, clear or replace this buffer. Its contents
   * can therefore change between any two reads.
   */
  public static StringBuffer messageBuffer;
  static int[] levelAttributes;
  static int[] slotTable;
  static int[] rowTable;
  static int[] widthTable;
  static int[] rawLevelData;
  static int extraA;
  static int extraB;
  static int extraC;
  static int extraD;
  static int extraE;
  static int extraF;
  static int extraG;
  static Sprite bulletSprite;
  static Sprite itemSprite;
  static boolean hasOffset;
  static int offsetX;
  static int offsetY;
  static int extraDa;
  static int extraDb;
  static final int[] animFrames;
  static final int[] animDelays;
  static int[] particleX;
  static int[] particleY;
  /**
   * Java bytes are signed, from -128 to 127, so a stored value such as 200 reads back as -56.
   * Masking with & 0xFF recovers the unsigned value.
   */
  static byte[] musicData;
  /**
   * Signed bytes like musicData: values above 127 read back as negative unless masked.
   */
  static byte[] packedB;
  static byte[] packedC;
  static int extraDc;
  static int extraDd;
  static int extraDe;
  static int extraDf;
  static int extraDg;
  /**
   * A long, so it can hold values outside the int range.
   */
  static long startTime;
  /**
   * A long, like startTime, so differences between two longs can be stored without truncation.
   */
  static long elapsedTime;
  static boolean shielded;
  static boolean frozen;
  static boolean canAfford;
  static int[] spareTable;
  static boolean isReady;
  static boolean dashing;
  static boolean grounded;
  static boolean showHeadingSuffix;
  static boolean extraFlagE;
  static int bounceStep;
  static int bounceOffset;
  static boolean bouncingUp;
  static Sprite cameraSprite;
  static final int bounceMax;
  static final int bounceMin;
  static final int bounceFactor;
  static int cheatFlag;
  static int unlockedMask;
  static int doneMask;
  static int flagBitsA;
  static int flagBitsB;
  static int markB;
  static String playerTitle;
  static int cheatKey;
  static int startY;
  static int startZ;
  static int lastRecord;
  static int cheatTimer;
  static int cameraX;
  static int cameraY;
  static int cameraZ;
  static int difficulty2;
  static int bonusValue;
  static int cycleSteps;
  static boolean countedFlag;
  static int savedEvent;
  static int[] defaultSlots;
  static int resultCode;
  static int[] ruleSlots;
  static int retryLimit;
  static int comboA;
  static int comboB;
  static int comboC;
  static int comboD;
  static int disabledMask;
  static int pendingResult;
  static int difficultyLevel;
  static final int[] bonusLabelIds;
  static final int[] codeSetB;
  static final int[] codeSetC;
  static final int[] codeSetD;
  static final int[] codeSetE;
  static final int[] codeSetF;
  static final int[] codeSetG;
  static final int[] codeSetH;
  static final int[] bulletSpeeds;
  static final int[] bulletTypes;
  static int maskA;
  static int maskB;
  static int[] hudOffsets;
  static String defaultTitle;
  static int modeKind;
  static int clearColor;
  static int menuStateSaved;
  static int lastX;
  static int transitionLeft;
  static int panelOffsetX;
  static int panelOffsetY;
  static int panelState;
  static boolean airborne;
  static int peakAp;
  static int airborneTicks;
  static int lastUnits;
  static int comboCount;
  static int comboRuns;
  static int lastKills;
  static int killBonus;
  static final int bigAirTicks;
  static final int arrowKeyCode;
  static int messageLayer;
  static int messageTime;
  static int messageStack;
  static int messageShift;
  static int messageKind;
  static String messageText;
  static boolean isBusy;
  static final int barLeftMin;
  static final int barLeftMax;
  static final int barRightMin;
  static final int barRightMax;
  static final int boostCount;
  static int barValue;
  static int barTarget;
  static int barWidth;
  static int barHeight2;
  static int barSpan;
  static int barSpanRight;
  static Cursor gaugeSprite;
  static String badgeText;
  static int badgeAlign;
  static int badgeTotal;
  static int badgeValue;
  static int badgeTimer;
  static int pendingIndex;
  static final int barMax;
  static int iconBase;
  static int modeType;
  static int valueNow;
  static int stepAmount;
  static int valueGoal;
  static int valueMax;
  static String defaultLabel;
  static boolean paused;
  static boolean exitFlag;
  static boolean holding;
  static int holdTimer;
  static int holdIcon;
  static int phaseKind;
  static int promptTimer;
  static int promptType;
  static boolean promptRepeat;
  static String errorText;
  static short[] lengthTable;
  static int glyphOffset;
  static Cursor promptCursor;
  static int selectedIndex;
  static int phaseId;
  static int phaseTimer;
  static int transitionKind;
  static int transitionIcon;
  static int transitionState;
  static boolean isPlayerTurn;
  static Cursor aboutMenu;
  static int animTarget2;
  static int animStart;
  static int animEnd;
  static int animElapsed;
  static boolean animUp;
  static int pendingTarget;
  static int scrollTimer;
  static int scrollFrame;
  static Cursor cursorSprite;
  static int rowIcon;
  static int rowTextY;
  static int rowWidth;
  static int rowHeight2;
  static int rowMin;
  static int rowMax;
  static boolean gameOver;
  static boolean autoLoop;
  static String resourcePath;
  static Image[] effectImages;
  static Sprite[] fonts;
  static Sprite[] imageSprites;
  static Sprite[] buttonSprites;
  static Image hudImage;
  static Image panelImage;
  static Sprite activeSprite2;
  static String bannerText;
  static boolean needsRedraw;
  static int viewDepth;
  static int cameraDistance;
  static int cameraTilt;
  static int baseOffset;
  static int extraFk;
  static int cameraX2;
  static int cameraHeight;
  static int baseOffset2;
  static int anchorIndex;
  static int dropDelta;
  static int anchorZ;
  static int mapHeight;
  static int scrollStep2;
  static int scrollSpeed;
  static int horizonY;
  static int initialScroll;
  static int prevAngle;
  static int maxLevel2;
  static String heroLabel;
  static int currentLevel;
  static int[] playerStats;
  static int[] frameCache;
  static Image[] images;
  static int fogNear;
  static int fogColor;
  static int fogStart;
  static Image[][] frameImages;
  static int halfTrackWidth;
  static int mapPixelHeight;
  static int animCount;
  static byte cellSize;
  static short[] frameWidths;
  static int cellWidth;
  static int cellOffset;
  static int columns;
  static int rowsPx;
  static int spriteFrameCount;
  static int[] slopes;
  static int[] angles;
  static byte[] cellFlags;
  static int[] eventList;
  static int[] gradientTable;
  static int[] eventRecords;
  static int[] sideLinkTable;
  static int[][] costTable2;
  static int[][] countTable;
  static int[][] enemyXs;
  static int[][] enemyYs;
  static int[][] delta;
  static int[][] enemyDirs;
  static int[][] costMatrix;
  static int flagLevel;
  /**
   * A three-level jagged array: animData[a] is an int[][], and animData[a][b] is an int[]. Each
   * level can have its own length or be null.
   */
  static int[][][] animData;
  /**
   * Nested the same way as animData, so every level needs its own bounds check.
   */
  static int[][][] frameData;
  static int[][] itemData;
  static int[][][] layerData;
  static int[][] enemyData;
  static int[][][] hitboxData;
  static int[][] bossData;
  static int defaultColor;
  static Image backBuffer;
  static int extraFn;
  static int extraFo;
  static int[] activeIds;
  static int[] enemyAtk;
  static int[] enemyDef;
  static int[] enemySpeed;
  static int[] enemyGold;
  static int[] enemyExp;
  static int[] enemyDrop;
  static int[] enemyRange;
  static int[] enemyCooldown;
  static int[] enemyTargetX;
  static int[] enemyTargetY;
  /**
   * Each entry holds 16 signed bits, which gives 16 possible flag positions per enemy.
   */
  static short[] enemyFlags;
  /**
   * A grid of Actor references. Cells are null until an Actor is stored, so readers must test for
   * null before dereferencing.
   */
  static Actor[][] actorGrid;
  static int clipLimitY;
  static int[] segmentScreenScale;
  static int[] leftEdgeTable;
  static int[] rightEdgeTable;
  static int[] screenXs;
  static int[] screenYs;
  static int[] screenWidths;
  static int frameSetCount;
  static int[] frameSetSizes;
  /**
   * Three levels of short arrays, each level independently sized, with values in the range -32768
   * to 32767.
   */
  static short[][][] frameSets;
  /**
   * Each row is its own short array and may differ in length from the others.
   */
  static short[][] frameSetExtras;
  static int soundCount;
  static int[] soundIds;
  static int[][] animTable;
  static byte[] paletteData;
  static int spawnCount;
  static int[] npcState;
  static int[] indexA;
  static int[] indexB;
  static int[][] doorData;
  static int itemCount3;
  static byte[] glyphData;
  static short[] itemValues;
  static short[] itemTable;
  static byte[] bgData;
  static byte[] bgMask;
  static int[] enemyLevel;
  static byte[] glyphOffsets;
  static int playerSprite;
  static int rightHudX;
  static int goalIndex;
  static int rightHudOffsetY;
  static int rightHudY;
  static int playerFrameCount;
  static int playerFrameStep;
  static int leftHudOffset;
  static int maxHealth;
  static int currentHealth;
  static int hitX;
  static int bossTimer;
  static int leftHudStep;
  static int petFrameStep;
  static int[] partyIds;
  static int[][] dialogTable;
  static int cameraZoom;
  static int linkCount;
  static int[][] deltaTable;
  static int actorCount;
  static int actorIndex;
  static int actorX;
  static int actorY;
  static int actorState;
  static Actor playerActor;
  /**
   * Slots in a freshly created Actor array are null until filled.
   */
  static Actor[] actors;
  static Actor targetActor;
  static int ghostCount;
  static int ghostTimer;
  static int ghostIndex;
  static int scrollPos;
  static int lastScrollPos;
  static int pageStart;
  static int pageCount2;
  static int pageOffset;
  static boolean clipped;
  static boolean eventsEnabled;
  static boolean hasTwoColumns;
  static int phase;
  static int[] cursorPath2;
  static int selectedIdx;
  static int counter;
  static int frameSeed;
  static int tileColorB;
  static int bannerId;
  static int subBannerId;
  static int extraSlots;
  static String titleText;
  static String subtitleText;
  static String footerText;
  static int endFlag;
  static int bestHits;
  static int bestTime2;
  static int goal;
  static boolean goalReached;
  static int lastEventId;
  static int hitCount;
  static int missCount;
  static int targetCount;
  static int targetValue;
  static int cursorPos3;
  static int[] slotValues;
  static String[] levelNames;
  static int eventKind;
  static int[] oldPositions;
  static int[] newPositions;
  static boolean isInitialized;
  static int frameStep;
  static int resultCode2;
  /**
   * A new boolean array starts with every element false, so no level counts as seen until it is
   * set.
   */
  static boolean[] seenLevels;
  /**
   * Like seenLevels, every element starts false when the array is created.
   */
  static boolean[] activeFlags;
  static int[] extraBi;
  /**
   * Jagged in all three dimensions, like animData.
   */
  static int[][][] spriteFrames;
  static int[][] spritePixels;
  static Sprite hudSprite;
  static int[] extraBj;
  static int[] extraBk;
  static int[] flagBuf;
  static int[] prevBuf;
  static int dx1;
  static int dx2;
  static int dz1;
  static int dz2;
  static int dy1;
  static int dy2;
  static int clipFactor;
  static int currentColor;
  static int fogLevel;
  static int screenX0;
  static int screenX1;
  static int screenX2;
  static int screenY0;
  static int screenY1;
  static int screenY2;
  static int extraHh;
  static int difficultyShift;
  static int difficulty3;
  static int lastSpeed;
  /**
   * A long, so it can hold values outside the int range.
   */
  static long lastTime;
  static boolean soundOn;
  static boolean isMaxed;
  static int defaultScreen;
  static int extraHm;
  static int extraHn;
  static int extraHo;
  static int extraHp;
  static int extraHq;
  static int extraHr;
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
  static boolean bonusBlink;
  static boolean isPaused;
  static boolean gotResult;
  static int slideAmount;
  static int slideSteps;
  static int[] cameraPositions;
  static int[] cursorHolder;
  static int codeIndex;
  static boolean hasSpecialMode;
  static int bonusTimer3;
  static int blinkTimer3;
  static int cursorMin;
  static int bestTimeLeft;
  static int gameState;
  static int playerLevel;
  static boolean animating;
  static boolean isIntroDone;
  static boolean cheatEnabled;
  static Image backdropImage;
  static final int[] bandA;
  static final int[] bandB;
  static final int[] bandC;
  static int subState;
  static boolean forceRedraw;
  /**
   * Public and writable from any class, so any code can set or clear this flag at any time.
   */
  public static boolean gotLevelResult;
  /**
   * Null until an array is assigned, so indexing it before then throws NullPointerException.
   */
  static int[] rankTable;
}
