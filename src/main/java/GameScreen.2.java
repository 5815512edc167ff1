/**
 * Holds the game screen's shared static state and the constant tables and screen-scaled sizes that
 * the rest of the screen reads. The static initializer fills every table and derived size once,
 * when the class is first initialized. Java initializes BaseCanvas before this class, so its
 * sizeUnit, density values and scale helpers already hold their final values when they are used
 * here. A handful of mutable statics track the current selection and counters. resetState puts
 * them back to their start values, and selectItem later records a chosen index and raises a
 * pending flag that a reader can test and clear.
 */
public final class GameScreen extends BaseCanvas implements Renderable {
    /**
     * resetState sets this to -1, and nothing shown here gives it another value.
     */
    static int stage;
    /**
     * Holds the index last passed to selectItem. It is -1 after resetState, so -1 means no item
     * has been chosen since the last reset.
     */
    static int itemCount;
    /**
     * Goes true together with itemCount in selectItem and false in resetState. This lets a reader
     * tell a new pick from an index left over from an earlier one.
     */
    static boolean selectionPending;
    static boolean active;
    /**
     * tickCount and elapsedTicks2 are both zeroed by resetState, so they measure time from the
     * last reset rather than from class load.
     */
    static int tickCount;
    static int elapsedTicks2;
    /**
     * frameCounter, frameCount3 and lastValue are not touched by resetState, so their values carry
     * across a reset.
     */
    static int frameCounter;
    static int frameCount3;
    static int lastValue;
    static final int[] cursorFrames;
    static final int[] levelTable;
    public static final int[] bonusIds;
    public static final int[] extraIds;
    static final int[] carTable;
    static final int[] carStats;
    static final int[] iconIds;
    /**
     * This field is not final, so the one-entry array can be swapped at runtime, unlike the final
     * tables around it.
     */
    static int[] cheatCodes;
    /**
     * Despite its name, this is set from scaleTime(500), the same call used for animDuration and
     * charCycleLength, so all three always hold equal values.
     */
    static final int barColor;
    static final int[] defaultOptions;
    static final int[] defaultSlots2;
    /**
     * Has no initializer, so it is null until something assigns it.
     */
    static String currentText;
    static final int maxItems2;
    static final int[] menuMain;
    static final int[] mediumSizes;
    /**
     * delayTable, animFrames2 and bonusTimes are not final, so the arrays themselves, not only
     * their contents, can be replaced after start-up.
     */
    static int[] delayTable;
    static int[] animFrames2;
    static int[] bonusTimes;
    /**
     * periodLong and periodShort are mutable and start at 120 and 60, so the long period begins at
     * exactly twice the short one.
     */
    static int periodLong;
    static int periodShort;
    static final int[] trackTable;
    static final int[] menuEnd;
    static final int maxItems;
    static final int[] scoreTable;
    static final int[] boardY;
    static final int[] buttonTable;
    static final int[] carouselTable;
    static final int[] cursorSpeed;
    static final int animDuration;
    /**
     * Private, so only this class reads it. It is scaled with scaleTime like the other durations.
     */
    private static final int bigCap;
    private static final int charCycleLength;
    /**
     * Unlike the keypad layout built in the static initializer, this lower-case grid is kept in a
     * field. Its rows differ in length (3 or 4 characters), so code walking a row must use that
     * row's own length.
     */
    static char[][] charGrid;
    static final int[] levelFlags;
    static final int[] gravityTable;
    static final int[] levelOrder;
    static final int bonusBase;
    static final int horizonLimit;
    static final int bonusLimit2;
    static final int[] indexes;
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
    static final int smallGap;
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
    static final int[] fadeTimes;
    static final int[] animFrames;
    static final int[] animDelays;
    /**
     * Starts at 1 and is not final, so it can be changed during play.
     */
    static int multiplier;
    static final int bounceMax;
    static final int bounceMin;
    static final int bounceFactor;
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
    static final int bigAirTicks;
    static final int arrowKeyCode;
    static final int barLeftMin;
    static final int barLeftMax;
    static final int barRightMin;
    static final int barRightMax;
    static final int boostCount;
    static final int barMax;
    /**
     * sound starts false while soundOn and musicOn start true.
     */
    static boolean sound;
    static boolean soundOn;
    static boolean musicOn;
    static final int[] bandA;
    static final int[] bandB;
    static final int[] bandC;
    /**
     * Public and mutable, starts false.
     */
    public static boolean inShop;
    /**
     * Starts null, so any reader must handle the null case until an array has been stored.
     */
    static int[] bufferCache;

    static {
        int[] levelIds = {59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69};
        // The 30 values fall into six rows of five. The first entry of each row takes a different
        // value from 1 to 6.
        cursorFrames = new int[]{4, 36, 161, 59, 176, 1, 4, 88, 26, 132, 2, 48, 105, 68, 152, 5, 54, 33, 70, 96, 3, 3, 175, 111,
                148, 6, 140, 78, 160, 92};
        // Laid out in rows of five. The last four rows hold -1 in the second and fifth positions,
        // so code reading those positions has to handle -1.
        levelTable = new int[]{244, 131, 0, 254, 4, 245, 132, 2, 255, 8, 248, 134, 3, 258, 0, 249, 135, 1, 259, 1, 246, 133, 4,
                256, 7, 251, -1, 0, 261, -1, 250, -1, 6, 260, -1, 247, -1, 5, 257, -1};
        bonusIds = new int[]{312, 313, 314, 315, 316, 317, 318};
        extraIds = new int[]{319, 320, 321, 322, 323, 324, 325, 326, 327, 328};
        // phone keypad layout for upper-case text entry
        char[][] keypadChars = {{'0'}, {'_', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
                {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
                {'W', 'X', 'Y', 'Z', '9'}};
        int[] paletteColors = {16711680, 12582912, 10687295, 7210536, 7210536, 16776960, 13948486, 13553358, 15197155, 4802375,
                12437181, 9419151, 16711680, 25344, 2179617};
        // Laid out in rows of 17. Some rows hold -1 across a run of middle positions and some hold
        // -1 in the second-to-last position, so lookups must accept -1 there.
        carTable = new int[]{412, 438, 17, 23, -1, 24, -1, 25, 26, 511, 36, 0, 3, 4, 3, 200000, 150000, 437, 463, 24, 51, -1,
                52, -1, 53, 54, 255, 9, 0, 3, 4, 3, 150000, 125000, 414, 440, 23, 19, -1, 20, -1, 21, 22, 111, 0, 2, 4,
                4, 4, -1, 100000, 418, 443, 8, 39, -1, 40, -1, 41, 42, 63, 54, 2, 5, 3, 5, 50000, 40000, 415, 441, 14,
                43, -1, 44, -1, 45, 46, 63, 63, 1, 4, 3, 4, 80000, 60000, 416, 442, -1, -1, -1, -1, -1, -1, -1, 29, 45,
                1, 3, 5, 4, -1, 900000, 413, 439, 11, 27, 71, 28, 89, 29, 30, 29, 27, 0, 3, 4, 3, -1, 700000, 436, 462,
                25, 27, 72, 28, 90, 91, 94, 6, 27, 0, 3, 5, 3, -1, 950000, 419, 444, 12, 31, -1, 32, -1, 33, 34, 1, 18,
                0, 3, 5, 3, -1, 550000, 420, 445, -1, -1, -1, -1, -1, -1, -1, 15, 72, 0, 3, 5, 3, 300000, 200000, 421,
                447, 0, 39, 55, 40, 73, 41, 42, 63, 54, 2, 5, 3, 5, 50000, 40000, 422, 448, 1, 39, 56, 40, 74, 41, 42,
                63, 54, 2, 5, 3, 5, 25000, 15000, 423, 449, 4, 39, 58, 40, 76, 41, 42, 63, 54, 2, 5, 3, 5, 40000, 30000,
                424, 450, 5, 39, 59, 40, 77, 41, 42, 63, 54, 2, 5, 3, 5, 25000, 20000, 425, 451, 6, 39, 60, 40, 78, 41,
                42, 63, 54, 2, 5, 3, 5, 40000, 30000, 426, 452, 7, 39, 61, 40, 79, 41, 42, 63, 54, 2, 5, 3, 5, 50000,
                40000, 417, 446, -1, -1, -1, -1, -1, -1, -1, 17, 45, 1, 3, 5, 4, -1, 500000, 427, 453, 9, 43, 62, 44,
                80, 92, 46, 63, 63, 1, 4, 4, 4, 60000, 50000, 428, 454, 15, 43, 64, 44, 82, 45, 95, 51, 63, 1, 4, 3, 4,
                85000, 65000, 429, 455, 16, 43, 65, 44, 83, 45, 46, 63, 63, 1, 4, 3, 4, 82000, 62000, 430, 456, 13, 31,
                63, 32, 81, 33, 97, 1, 18, 0, 3, 5, 3, -1, 750000, 431, 457, 18, 23, 66, 24, 84, 25, 26, 423, 36, 1, 3,
                4, 3, 200000, 150000, 433, 459, 19, 23, 67, 24, 85, 25, 96, 511, 36, 0, 3, 4, 3, 250000, 175000, 432,
                458, 20, 23, 68, 24, 86, 25, 26, 511, 36, 0, 3, 4, 3, 200000, 150000, 434, 460, 21, 19, 69, 20, 87, 93,
                22, 119, 0, 2, 4, 3, 5, -1, 125000, 435, 461, 22, 19, 70, 20, 88, 21, 22, 119, 0, 1, 3, 5, 4, -1,
                150000};
        // Laid out in rows of six. The third entry is negative in some rows, so code reading it
        // cannot assume a positive value.
        carStats = new int[]{2004, 1350, -315, 4307, 40, 6, 2008, 1630, 310, 4297, 40, 7, 1984, 1506, 290, 4943, 58, 5, 1985,
                1273, 263, 3185, 64, 5, 1994, 1350, 295, 3495, 47, 6, 1962, 880, 260, 2953, 62, 5, 2002, 1255, 350,
                5998, 36, 6, 2007, 1155, -360, 5998, 33, 6, 1987, 1100, 324, 2936, 41, 5, 2006, 1580, 330, 5999, 37, 6,
                1980, 1232, 215, 1990, 72, 5, 1980, 1254, 215, 1990, 72, 5, 1980, 1286, 240, 2927, 70, 5, 1977, 1090,
                252, 2927, 68, 5, 1980, 1297, 240, 2927, 70, 5, 1985, 1263, 263, 3186, 64, 5, 1965, 980, 282, 3285, 60,
                5, 1993, 1370, 280, 3404, 54, 5, 1995, 1355, -295, 3495, 46, 6, 1994, 1350, 295, 3495, 47, 6, 1989,
                1040, 367, 2936, 34, 5, 2006, 1225, -315, 4307, 39, 6, 2007, 1250, 320, 4307, 38, 6, 2006, 1100, -315,
                3996, 36, 6, 1994, 1455, 315, 4943, 47, 5, 1991, 1473, 314, 4943, 48, 5};
        iconIds = new int[]{11141120, 0, 2171301, 6528239, 12632256, 16777215, 16776960, 0, 0, 11141120, 0, 2171301,
                6528239, 12632256, 16714250, 16777215, 16776960, 0, 11141120, 0, 0, 0, 0, 0, 0, 0, 0, 11141120,
                16714250, 0, 16777215, 16776960, 0, 0, 0, 0, 11141120, 0, 2171301, 6528239, 16384, 12632256, 16714250,
                16777215, 16776960, 11141120, 0, 16384, 16777215, 16776960, 0, 0, 0, 0, 11141120, 0, 2171301, 6528239,
                16777215, 16776960, 0, 0, 0, 11141120, 0, 2171301, 12632256, 16777215, 16776960, 0, 0, 0, 11141120, 0,
                16777215, 16776960, 0, 0, 0, 0, 0};
        cheatCodes = new int[]{357};
        // Blank finals must be assigned exactly once in this block before it ends. That is why
        // every final field without an initializer appears here.
        barColor = scaleTime(500);
        defaultOptions = new int[]{72, 71, 75, 74, 73, 141};
        defaultSlots2 = new int[]{0, 79, 2, 78, 1, 82, 4, 81, 6, 80, 5, 83};
        // Always twice sizeUnit. For example, a sizeUnit of 256 gives 512.
        maxItems2 = BaseCanvas.sizeUnit * 2;
        menuMain = new int[]{7, 6};
        mediumSizes = new int[]{17, 18};
        delayTable = new int[]{1200, 800, 800, 800, 1000, 400, 1000};
        animFrames2 = new int[]{870, 900, 960};
        bonusTimes = new int[]{480, 540, 600};
        periodLong = 120;
        periodShort = 60;
        // Laid out in rows of ten. The seventh entry is -1 in the first row only.
        trackTable = new int[]{0, 386, 0, 25, 1, 246, -1, 0, 0, 0, 1, 377, 8, 25, 0, 245, 402, 3, 30, 0, 1, 378, 9, 22, 4, 248,
                401, 3, 20, 0, 1, 379, 5, 27, 3, 249, 403, 0, 40, 0, 1, 380, 7, 27, 1, 246, 404, 1, 60, 0, 1, 385, 1,
                55, 0, 245, 408, 1, 70, 0, 2, 386, 3, 25, 0, 245, 405, 1, 70, 0, 2, 387, 6, 27, 4, 248, 406, 1, 70, 0,
                2, 388, 4, 22, 3, 249, 407, 1, 70, 0, 2, 389, 2, 25, 1, 246, 408, 1, 70, 0, 2, 381, 10, 22, 0, 245, 405,
                1, 70, 0, 2, 384, 10, 35, 4, 248, 410, 1, 70, 0, 2, 383, 10, 30, 3, 249, 411, 1, 70, 0, 2, 382, 10, 25,
                1, 246, 409, 1, 70, 0};
        menuEnd = new int[]{0, 60, 80, 90};
        // This and the other scaleSmall, scaleMedium and scaleLength values depend on BaseCanvas's
        // scaling, so their pixel sizes vary with the device while the arguments stay fixed.
        maxItems = BaseCanvas.scaleSmall(53);
        scoreTable = new int[]{1, 2, 3, 7, 9};
        boardY = new int[]{4, 5};
        buttonTable = new int[]{15, 16, 22, 18, 17};
        carouselTable = new int[]{477, 476, 479, 478, 481, 480, 483, 482, 485, 484, 487, 486, 489, 488, 491, 490, 493, 492, 495,
                494, 497, 496, 503, 504, 498, 499, 498, 500, 498, 501, 498, 502};
        cursorSpeed = new int[]{2, 1, 4, 3};
        animDuration = scaleTime(500);
        bigCap = scaleTime(3500);
        charCycleLength = scaleTime(500);
        // phone keypad layout for lower-case text entry
        charGrid = new char[][]{{'.', ',', '-'}, {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'},
                {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
        levelFlags = new int[]{5000, 3000, 1000};
        gravityTable = new int[]{50000, 30000, 10000};
        levelOrder = new int[]{500, 500, 500, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 500, 500, 750, 500, 500, 500};
        bonusBase = BaseCanvas.scaleSmall(10);
        horizonLimit = BaseCanvas.scaleMedium(120);
        bonusLimit2 = scaleLength(210);
        indexes = new int[]{0, 1, 2, 3, 4};
        jumpSizes = new int[]{18, 18, 9, 9, 18, 18, 18, 18, 18, 54, 27, 36, 45, 45, 54, 54, 54, 63, 63, 63, 63, 72, 72, 72,
                27, 36};
        // 16384 is 1 << 14, a single bit, so it can be tested or set with a bitwise and or or.
        // bufferSize2 is 4096, which is 1 << 12.
        frameFlag = 16384;
        bufferSize2 = 4096;
        gapWidth = BaseCanvas.scaleMedium(40);
        tableWidth = BaseCanvas.scaleMedium(15);
        tableHeight = BaseCanvas.scaleMedium(10);
        // Must come after tableWidth and tableHeight. Because assignments run top to bottom,
        // moving this line above them would not compile, since a blank final cannot be read before
        // it is assigned. It is the difference of scaleMedium(15) and scaleMedium(10).
        innerWidth = tableWidth - tableHeight;
        // quadSize is four times sizeUnit and unitSize equals it, so spanSize below is always
        // three units. For example, a sizeUnit of 256 gives 1024 - 256 = 768.
        quadSize = BaseCanvas.sizeUnit * 4;
        unitSize = BaseCanvas.sizeUnit;
        spanSize = quadSize - unitSize;
        margin = BaseCanvas.scaleMedium(10);
        panelHeight = BaseCanvas.scaleMedium(18);
        barHeight = BaseCanvas.scaleMedium(25);
        borderWidth = BaseCanvas.scaleMedium(3);
        smallGap = BaseCanvas.scaleMedium(2);
        // Scales screenSpan with scaleSmall, then divides by twice densityShift. For example, a
        // densityShift of 4 divides the scaled span by 8.
        centerX = BaseCanvas.scaleSmall(BaseCanvas.screenSpan) / (BaseCanvas.densityShift << 1);
        offsetA = scaleLength(120);
        offsetB = scaleLength(140);
        offsetC = scaleLength(300);
        offsetD = scaleLength(120);
        offsetE = scaleLength(240);
        offsetF = scaleLength(80);
        offsetG = scaleLength(110);
        offsetH = scaleLength(100);
        offsetI = scaleLength(100);
        colorTriples = new int[][]{{10649185, 12226669, 23}, {3685657, 5330215, 24}, {5263440, 4210752, 22}};
        sizeA = BaseCanvas.scaleMedium(19);
        sizeB = BaseCanvas.scaleMedium(10);
        sizeC = BaseCanvas.scaleMedium(5);
        sizeD = BaseCanvas.scaleMedium(1);
        // Rows of three. Each row starts with 100, and the other two entries always sum to 182: 99
        // + 83, 97 + 85, and so on.
        levelOrder2 = new int[]{100, 99, 83, 100, 97, 85, 100, 95, 87, 100, 93, 89, 100, 91, 91, 100, 89, 93, 100, 87, 95};
        int[] timings = {0, BaseCanvas.scaleLarge(450 * (BaseCanvas.sizeUnit + (BaseCanvas.densityBase >> 2))),
                BaseCanvas.scaleLarge(450 * (BaseCanvas.sizeUnit + (BaseCanvas.densityBase >> 3))),
                BaseCanvas.scaleLarge(450 * (BaseCanvas.sizeUnit + (BaseCanvas.densityBase >> 4))),
                BaseCanvas.scaleLarge(450 * (BaseCanvas.sizeUnit + (BaseCanvas.densityBase >> 4))),
                BaseCanvas.scaleLarge(450 * (BaseCanvas.sizeUnit + (BaseCanvas.densityBase >> 5))),
                BaseCanvas.scaleLarge(450 * (BaseCanvas.sizeUnit + (BaseCanvas.densityBase >> 6))),
                BaseCanvas.scaleLarge(450 * (BaseCanvas.sizeUnit + (BaseCanvas.densityBase >> 6)))};
        waveCount = scaleTime(1000);
        waveDelay = scaleTime(8000);
        // cellSize2 and cellHeight are fixed numbers, not scaled. The edges below add them to 0,
        // so rightEdge is 220, bottomEdge is 176 and originX is 176 / 2 = 88.
        cellSize2 = 176;
        cellHeight = 220;
        rightEdge = 0 + cellHeight;
        bottomEdge = 0 + cellSize2;
        originX = 0 + cellSize2 / 2;
        // Each entry is shorter than the one before: scaleTime of 400, then 300, then 200.
        fadeTimes = new int[]{scaleTime(400), scaleTime(300), scaleTime(200)};
        animFrames = new int[]{16777215, 13434879, 10092543};
        animDelays = new int[]{13619151, 9408399, 12566463};
        multiplier = 1;
        // bounceMax and bounceFactor are both sizeUnit plus half of it, and bounceMin is one
        // sizeUnit. For example, a sizeUnit of 256 gives 256 + 128 = 384 for the first two and 256
        // for bounceMin.
        bounceMax = BaseCanvas.sizeUnit + (BaseCanvas.sizeUnit >> 1);
        bounceMin = BaseCanvas.sizeUnit;
        bounceFactor = BaseCanvas.sizeUnit + (BaseCanvas.sizeUnit >> 1);
        bonusLabelIds = new int[]{70, 72, 71, 75, 74, 73, 141};
        // Laid out in triples whose middle entry is a value from 244 to 253. Some triples hold -1,
        // so readers must accept it.
        codeSetB = new int[]{8, 245, 0, 0, 248, 4, 1, 249, 3, 7, 246, 1, 4, 244, 0, -1, 251, 0, -1, 250, 10, -1, 247, 10, 5,
                253, -1};
        // codeSetC, codeSetD and codeSetE share one shape: ten triples of -1, a value from 0 to 5,
        // and 6, followed by one trailing entry. Code that walks them in steps of three must stop
        // before the last element.
        codeSetC = new int[]{-1, 2, 6, -1, 4, 6, -1, 0, 6, -1, 4, 6, -1, 0, 6, -1, 3, 6, -1, 3, 6, -1, 1, 6, -1, 1, 6, -1,
                5, 6, 2};
        codeSetD = new int[]{-1, 3, 6, -1, 0, 6, -1, 2, 6, -1, 0, 6, -1, 4, 6, -1, 5, 6, -1, 2, 6, -1, 4, 6, -1, 1, 6, -1,
                3, 6, 1};
        codeSetE = new int[]{-1, 0, 6, -1, 5, 6, -1, 1, 6, -1, 0, 6, -1, 1, 6, -1, 3, 6, -1, 2, 6, -1, 4, 6, -1, 3, 6, -1,
                4, 6, 2};
        codeSetF = new int[]{5, 5, 4, -1, 19, 6, 5, 7, 4, -1, 17, -1, 1, 5, 8, 0, 18, 8, 6, 2, 8, 16, 28, 11, 2, 3, 0, 1,
                27, 15, 7, 1, 0, 16, 26, -1, 3, 4, 1, 2, 24, 19, 8, 6, 1, 16, 31, -1, 4, 0, 7, 3, 22, 22, 9, 5, 7, 16,
                18, 23, 1, 3, 8, 4, 27, 10, 6, 1, 8, 16, 26, -1, 1, 4, 8, 5, 24, 9, 6, 6, 8, 16, 31, -1, 1, 0, 8, 6, 22,
                7, 6, 5, 8, 16, 18, 8, 2, 5, 0, 7, 18, 13, 7, 2, 0, 16, 28, 16, 2, 0, 0, 8, 22, 12, 7, 6, 0, 16, 31, -1,
                2, 4, 0, 9, 24, 14, 7, 5, 0, 16, 18, 13, 3, 0, 1, 10, 22, 17, 8, 5, 1, 16, 18, 18, 3, 3, 1, 11, 27, 20,
                8, 2, 1, 16, 28, 21, 3, 5, 1, 12, 18, 18, 8, 1, 1, 16, 26, -1, 4, 4, 7, 13, 24, 24, 9, 2, 7, 16, 28, 26,
                4, 5, 7, 14, 18, 23, 9, 1, 7, 16, 26, -1, 4, 3, 7, 15, 27, 25, 9, 6, 7, 16, 31, -1};
        // Alternates between 174 to 177 and 185 to 188, so each pair differs by 11.
        codeSetG = new int[]{174, 185, 175, 186, 176, 187, 177, 188};
        codeSetH = new int[]{0, 4, 0, -1, 20, 7, 16, 20, 0, 4, 1, 5, 6, 8, 9, -1, 12, 1, 2, 4, -1, 30, 14, 17, 18, 15, 20,
                19, 9, -1, -1, -1, -1, 11, 2, 2, -1, 7, 50, 17, -1, 18, 19, -1, -1, -1, -1, -1, -1, -1, 23, 3, 4, -1, 0,
                80, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 21, 4, 0, 1, -1, 60, -1, -1, 0, 4, 1, 5, 6, -1, -1, -1,
                -1, -1, 5, 3, 8, -1, 90, 11, 25, -1, -1, -1, -1, -1, -1, -1, -1, -1, 25};
        bulletSpeeds = new int[]{2, 0, 0, 2, 360, 3, 0, 0, 5, 363, 3, 0, 1, 1, -1, 3, 1, 0, 4, 362, 3, 1, 1, 6, -1, 3, 1, 3, 8,
                -1, 3, 2, 0, 3, 361, 3, 2, 1, 2, -1, 3, 3, 1, 7, -1, 3, 3, 3, 0, -1, 3, 4, 1, 3, -1, 3, 5, 1, 8, -1, 3,
                5, 3, 1, -1, 3, 6, 1, 4, -1, 3, 7, 1, 9, -1, 3, 7, 3, 7, -1, 3, 7, 2, 22, -1};
        bulletTypes = new int[]{-1, 8, 24, 8, 0, 23, 0, 1, 12, 1, 7, 11, 7, -1, 17};
        bigAirTicks = scaleTime(2000);
        arrowKeyCode = scaleLength(200);
        barLeftMin = BaseCanvas.scaleSmall(5);
        barLeftMax = BaseCanvas.scaleSmall(10);
        barRightMin = BaseCanvas.scaleSmall(24);
        barRightMax = BaseCanvas.scaleSmall(32);
        boostCount = scaleLength(260);
        barMax = BaseCanvas.scaleSmall(2);
        sound = false;
        soundOn = true;
        musicOn = true;
        // bandA, bandB and bandC hold the same five values in different orders, and each ends with
        // 16.
        bandA = new int[]{7, 9, 13, 15, 16};
        bandB = new int[]{15, 13, 9, 7, 16};
        bandC = new int[]{9, 7, 15, 13, 16};
        inShop = false;
        bufferCache = null;
    }

    /**
     * Restores the selection and counters to their start values. It leaves itemCount at -1 with
     * selectionPending false, so no earlier pick survives, and sets active to true and both tick
     * counters to 0. The frame counters and lastValue are not reset.
     */
    private static void resetState() {
        stage = -1;
        itemCount = -1;
        selectionPending = false;
        active = true;
        tickCount = 0;
        elapsedTicks2 = 0;
    }

    /**
     * Stores the index without checking it against any bound, then raises selectionPending. The
     * pending flag is set after the index so that, once the flag is seen, itemCount already holds
     * the new value. A negative index such as -1 would be stored as is and look the same as the
     * reset state apart from the flag.
     */
    private static void selectItem(int index) {
        itemCount = index;
        selectionPending = true;
    }
}
