/*
 * Sets up and drives the game screen. A static initializer fills lookup tables and reads layout
 * values through DataReader. The constructor allocates key buffers and switches to full-screen
 * mode. run repaints in a loop of 66 ms frames while gameState is non-negative, then destroys the
 * MIDlet once resetGameState sets it to -1. hideNotify and showNotify share the paused flag with
 * that loop: hiding pauses and stores or restores save slot 0, and showing resets the frame timers
 * and clears paused. The loop calls the same pair itself after a long stall between iterations.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so the loop thread, the notify callbacks and any instance all read and
 * write one shared set of values.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] optionOrder;
    private static int[] logoFrames;
    private static int[][] teamTable;
    private static int teamCount;
    private static int lastTeamIndex;
    private static int[][] carTable;
    private static int carCount;
    private static int[] scratchValues;
    private static int[] slotLimits;
    private static int slotIndex;
    private static int[] mainMenuItems;
    private static int[] mainMenuItemsShort;
    static Graphics screenGraphics;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static long frameStartTime;
    private static long tileCost;
    static byte[] keyStates;
    private static byte[] keys;
    static boolean paused;
    private static boolean running;
    private static int frameCounter;
    private static int tickCounter;
    private static long deadline;
    private static long lastUpdateTime;
    private static int[] pixelBuffer;
    private static int[] scaledPixelBuffer;
    private static int gameState;
    private static int nextState;
    private static int prevState;
    private static int savedState;
    private static byte loadStep;
    static boolean needsRedraw;
    private static boolean resumed;
    private static boolean transition;
    private static Graphics frontGraphics;
    private static byte[] itemData;
    private static int[] textPositions;
    private static byte[][] resourceData;
    private static Image fontImage;
    private static int[][] touchPoints;
    private static int touchCount;
    private static boolean touchEnabled;
    private static int[] fontCharCodes;
    private static boolean[] unlockedFlags;
    private static int scrollX;
    private static int scrollY;
    private static int mana;
    private static int spacingSmall;
    private static int spacingMedium;
    private static int spacingLarge;
    private static int spacingXLarge;
    private static int gold;
    private static String statusText;
    private static int marginTiny;
    private static int lineHeight;
    private static int[] basicOptions;
    private static int[] extraOptions;
    private static int editField;
    private static int editRow;
    private static int editColumn;
    private static String playerName;
    private static String teamName;
    private static String inputBuffer;
    private static String lastInput;
    private static int lastTypedKey;
    private static int[] lapTimes;
    private static int[] timeLimits;
    static final int[] bonusTable;
    private static long bonusTimer;
    private static int[][] trackRecords;
    private static int[][] trackParams;
    private static int[][] rivalMatrix;
    private static int[] stageDurations;
    private static int menuMaxSel;
    private static int[] rankScores;
    private static int[][] levelScores;
    private static int[] rankBonuses;
    private static int menuScroll;
    private static boolean showHints;
    private static int[] gearRatios;
    private static int[] teamSprites;
    private static int[] teamOffsets;
    private static int[] teamExtra;
    private static int[] teamColors;
    private static int[] teamShifts;
    private static int selectedTeam;
    private static int selectedCar;
    private static boolean confirmed;
    private static int[] keyMap;
    private static int[] entryData;
    private static int[] difficultyTable;
    private static int viewDistance;
    private static int horizonStep;
    private static int horizonY;
    private static int animTick;
    private static final int[] emptyMenu;
    private static int[] animFrames;
    private static int[] soundTable;
    private static long raceStartTime;
    private static int activeSlot;
    private static int[] eventTable;
    private static int[] firstSchedule;
    private static int[] secondSchedule;
    private static int[] thirdSchedule;
    private static int[] iconPairs;
    private static int[] missionTable;
    private static final int msToTicks;
    private static int[] optionIcons;
    private static int[] iconMapping;
    private static int[] helpScreens;
    private static final int blinkDelay;
    private static int[] layoutData;
    private static int[] challengeTable;
    private static int[] creditsScreens;
    private static int[] aboutScreens;
    private static int[] optionsScreens;
    private static final int panelHeight;
    private static int[] sortedScores;
    private static int[] sortedIndices;
    private static StringBuffer textBuffer;
    private static int[] rulesScreens;
    private static int pageIndex;
    private static int pageCount;
    private static int[] soundOptions;
    private static final int messageDuration;
    private static final int fadeDuration;
    private static char[][] keypadLetters;
    private static final int[] pauseOptions;
    private static int[] categoryIndex;
    private static int[] rewardTable;
    private static int[][] stageUnlocks;

    static {
        int[] unusedMenuItems = {39, 37, -1, 43, 22, 306, 33};
        optionOrder = new int[]{1, 6, 4, 5, 3, 7, 9};
        logoFrames = new int[]{238, 239, 240};
        // The table has six rows, so teamCount becomes 6 and lastTeamIndex becomes 5. The last row
        // is zero apart from its leading index.
        lastTeamIndex = (teamCount = (teamTable = new int[][]{{0, 227, 0, 246, 0}, {1, 230, 0, 247, 0}, {2, 231, 0, 244, 0}, {3, 228, 0, 243, 0},
                {4, 226, 0, 246, 0}, {5, 0, 0, 0, 0}}).length) - 1;
        // The table has eight rows, so carCount becomes 8. Each row's first value equals its row
        // index, and its third value runs from 14 to 21.
        carCount = (carTable = new int[][]{{0, 0, 14, 0, 2, 0, 0, 350000}, {1, 0, 15, 0, 2, 0, 2, 0}, {2, 0, 16, 0, 2, 0, 1, 65000},
                {3, 0, 17, 0, 2, 0, 1, 105000}, {4, 0, 18, 0, 2, 0, 0, 135000}, {5, 0, 19, 0, 2, 0, 0, 240000},
                {6, 0, 20, 0, 2, 0, 2, 0}, {7, 0, 21, 0, 2, 0, 0, 10000}}).length;
        scratchValues = new int[16];
        slotLimits = new int[]{36, 36, 36, 36, 36, 36};
        slotIndex = 0;
        // The list contains one -1 entry, between 37 and 43.
        mainMenuItems = new int[]{39, 37, -1, 43, 22, 306, 33};
        // Holds the same values as mainMenuItems with the -1 entry removed, so it is one element
        // shorter (6 instead of 7).
        mainMenuItemsShort = new int[]{39, 37, 43, 22, 306, 33};
        screenGraphics = null;
        backBuffer = null;
        backGraphics = null;
        tileCost = -1L;
        paused = false;
        running = false;
        frameCounter = 0;
        tickCounter = 0;
        deadline = 0L;
        lastUpdateTime = 0L;
        System.currentTimeMillis();
        pixelBuffer = new int[36608];
        // Has exactly four times the length of pixelBuffer: 36608 × 4 = 146432.
        scaledPixelBuffer = new int[146432];
        frontGraphics = null;
        textPositions = new int[3];
        touchPoints = new int[5][2];
        touchCount = 0;
        touchEnabled = true;
        // character codes in the order of the glyphs in the font image
        fontCharCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
                39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
                77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
                203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
                531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
                551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379, 282,
                366, 221, 268, 270, 327, 344, 352, 356, 381};
        unlockedFlags = null;
        scrollX = 0;
        scrollY = 0;
        mana = scaleSpeed(200);
        spacingSmall = DataReader.readSetting(4);
        spacingMedium = DataReader.readSetting(8);
        spacingLarge = DataReader.readSetting(24);
        spacingXLarge = DataReader.readSetting(32);
        gold = scaleSpeed(260);
        statusText = null;
        marginTiny = DataReader.readSetting(2);
        lineHeight = DataReader.readSetting(23);
        basicOptions = new int[]{1, 2, 3, 4, 5, 6, 7};
        extraOptions = new int[]{8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
        int[] digitOffsets = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15};
        int[][] segmentMap = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        char[][] upperKeypadLetters = {{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        editField = -1;
        editRow = -1;
        editColumn = -1;
        playerName = "";
        teamName = "";
        inputBuffer = "";
        lastInput = "";
        lastTypedKey = -1;
        lapTimes = new int[]{870, 900, 960};
        timeLimits = new int[]{480, 540, 600};
        bonusTable = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        bonusTimer = 0L;
        trackRecords = new int[][]{{5399}, {5999}, {5899}, {4899}, {5499}, {5599}};
        // Holds 24 rows of one value each. trackRecords above holds six one-value rows.
        trackParams = new int[][]{{40}, {15}, {45}, {5}, {2}, {600}, {10}, {45}, {10}, {4}, {200}, {5}, {45}, {6}, {15}, {6},
                {200}, {30}, {5}, {45}, {20}, {8}, {200}, {45}};
        // The diagonal is zero, and the last two rows and columns are all zero. The matrix is not
        // symmetric: row 1, column 2 holds 3, while row 2, column 1 holds 2.
        rivalMatrix = new int[][]{{0, 2, 2, 2, 0, 0}, {2, 0, 3, 3, 0, 0}, {2, 2, 0, 2, 0, 0}, {2, 3, 2, 0, 0, 0},
                {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};
        // Has eleven entries, the same count as stageUnlocks further down.
        stageDurations = new int[]{500, 500, 1000, 1000, 1000, 500, 500, 750, 500, 500, 500};
        menuMaxSel = DataReader.readSetting(10);
        rankScores = new int[]{10000, 3000, 1000};
        // All five rows hold the same three values.
        levelScores = new int[][]{{54, 58, 62}, {54, 58, 62}, {54, 58, 62}, {54, 58, 62}, {54, 58, 62}};
        // Holds the same three values as rankScores.
        rankBonuses = new int[]{10000, 3000, 1000};
        menuScroll = 0;
        showHints = true;
        gearRatios = new int[]{2, 4, 8, 10, 16};
        int[] reversedRatios = {10, 8, 4, 2, 16};
        // Repeats the fourth column of teamTable's first five rows (246, 247, 244, 243, 246).
        teamSprites = new int[]{246, 247, 244, 243, 246};
        teamOffsets = new int[]{0, 0, 0, 0, 3};
        teamExtra = new int[]{0, 0, 0, 0, 2976};
        teamColors = new int[]{2705603, 745514, 3415742, 2167994, 0};
        teamShifts = new int[]{-753, -800, 1157, -300, 0};
        selectedTeam = -1;
        selectedCar = -1;
        confirmed = false;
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
        difficultyTable = new int[]{2004, 1350, 315, 4307, 40, 6, 1984, 1506, 290, 4943, 58, 6, 2002, 1255, 360, 5998, 36, 6, 1987,
                1100, 324, 2936, 41, 6, 1994, 1350, 295, 3495, 47, 6, 2006, 1580, 330, 5999, 37, 6, 1985, 1263, 263,
                3185, 64, 6, 1962, 880, 260, 2953, 33, 6};
        viewDistance = 800;
        horizonStep = 16;
        horizonY = 197;
        emptyMenu = new int[]{15, 16, 18, 17};
        animFrames = new int[]{438, 437, 440, 439, 442, 441, 444, 443, 446, 445, 448, 447, 450, 449, 452, 451, 454, 453, 456,
                455, 458, 457, 461, 460, 463, 462, 465, 464, 467, 466, 468, 469};
        // Holds five records of five ints. Their first values, 227, 230, 231, 228 and 226, follow
        // the order of teamTable's second column.
        soundTable = new int[]{227, 22, 2, 1, 0, 230, 24, 3, 1, 1, 231, 25, 1, 1, 2, 228, 23, 4, 1, 3, 226, 21, 0, 1, 4};
        raceStartTime = 0L;
        activeSlot = -1;
        // Holds six records of eleven ints, each starting with its own index from 0 to 5. Unused
        // trailing slots are -1.
        eventTable = new int[]{0, 4, 0, 1, -1, 20, 7, 0, -1, -1, -1, 1, 2, 0, 4, -1, 30, 4, 0, -1, -1, -1, 2, 2, 0, 2, 3, 50,
                5, 0, 4, -1, -1, 3, 4, 0, 0, 1, 80, -1, -1, -1, -1, -1, 4, 0, 0, 2, -1, 60, 7, -1, -1, -1, -1, 5, 3, 0,
                0, -1, 90, 2, -1, -1, -1, -1};
        int[] firstScheduleAlt = {2, 7, -1, 4, 8, -1, 0, 7, -1, 4, 8, -1, 0, 9, -1, 3, 7, -1, 3, 8, -1, 1, 7, -1, 1, 8, -1, 5, 7, 8,
                2};
        // All three schedules have 31 ints: ten triples that each start with -1, followed by one
        // trailing value.
        firstSchedule = new int[]{-1, 2, 6, -1, 4, 6, -1, 0, 6, -1, 4, 6, -1, 0, 6, -1, 3, 6, -1, 3, 6, -1, 1, 6, -1, 1, 6, -1,
                5, 6, 2};
        secondSchedule = new int[]{-1, 3, 6, -1, 0, 6, -1, 2, 6, -1, 0, 6, -1, 4, 6, -1, 5, 6, -1, 2, 6, -1, 4, 6, -1, 1, 6, -1,
                3, 6, 1};
        thirdSchedule = new int[]{-1, 0, 6, -1, 5, 6, -1, 1, 6, -1, 0, 6, -1, 1, 6, -1, 3, 6, -1, 2, 6, -1, 4, 6, -1, 3, 6, -1,
                4, 6, 2};
        iconPairs = new int[]{158, 169, 159, 170, 160, 171, 161, 172};
        missionTable = new int[]{13, 5, 4, -1, 18, 0, 13, 7, 4, -1, 17, -1, 1, 5, 0, 0, 18, 2, 5, 2, 0, 16, 28, 5, 2, 3, 1, 1,
                27, 9, 6, 1, 1, 16, 26, -1, 3, 4, 2, 2, 24, 14, 7, 6, 2, 16, 31, -1, 4, 0, 3, 3, 22, 18, 8, 5, 3, 5, 18,
                19, 1, 3, 0, 4, 27, 4, 5, 1, 0, 16, 26, -1, 1, 4, 0, 5, 24, 3, 5, 6, 0, 16, 31, -1, 1, 0, 0, 6, 22, 1,
                5, 5, 0, 16, 18, 2, 9, 6, 0, 32, 31, -1, 2, 5, 1, 7, 18, 7, 6, 2, 1, 16, 28, 10, 2, 0, 1, 8, 22, 6, 6,
                6, 1, 16, 31, -1, 2, 4, 1, 9, 24, 8, 6, 5, 1, 16, 18, 7, 10, 5, 1, 33, 18, 23, 3, 0, 2, 10, 22, 11, 7,
                5, 2, 16, 18, 12, 7, 3, 2, 11, 27, 15, 7, 2, 2, 16, 28, 16, 3, 5, 2, 12, 18, 12, 7, 1, 2, 16, 26, -1,
                11, 1, 2, 34, 38, -1, 4, 4, 3, 13, 24, 20, 8, 2, 3, 16, 28, 22, 8, 5, 3, 14, 18, 19, 8, 1, 3, 16, 26,
                -1, 8, 3, 3, 15, 27, 21, 8, 6, 3, 16, 31, -1, 12, 7, 3, 35, 25, -1};
        msToTicks = toSeconds(500);
        optionIcons = new int[]{67, 66, 70, 69, 68, 72};
        iconMapping = new int[]{0, 74, 3, 73, 1, 77, 5, 76, 2, 75, 6, 78};
        helpScreens = new int[]{322};
        blinkDelay = toSeconds(500);
        layoutData = new int[]{4, 36, 136, 1, 4, 64, 2, 48, 81, 5, 55, 4, 3, 3, 150, 6, 142, 54};
        // Holds records of ten ints. The sixth value of each record is one of teamTable's
        // second-column codes (227, 228, 230 or 231).
        challengeTable = new int[]{0, 346, 1, 25, 1, 228, -1, 0, 0, 0, 1, 342, 12, 22, 4, 230, 362, 3, 20, 0, 1, 343, 13, 25, 0,
                227, 363, 3, 30, 0, 1, 344, 14, 27, 3, 231, 364, 0, 40, 0, 1, 345, 15, 27, 1, 228, 365, 1, 60, 0, 2,
                346, 1, 25, 0, 227, 366, 1, 70, 0, 2, 347, 0, 27, 4, 230, 367, 1, 70, 0, 2, 348, 2, 22, 3, 231, 368, 1,
                70, 0, 2, 349, 3, 25, 1, 228, 369, 1, 70, 0, 2, 350, 6, 22, 0, 227, 366, 1, 70, 0, 2, 351, 7, 35, 4,
                230, 371, 1, 70, 0, 2, 352, 4, 30, 3, 231, 372, 1, 70, 0, 2, 353, 8, 25, 1, 228, 370, 1, 70, 0, 2, 354,
                9, 55, 0, 227, 369, 1, 70, 0};
        creditsScreens = new int[]{335};
        aboutScreens = new int[]{333};
        optionsScreens = new int[]{330};
        panelHeight = DataReader.readSetting(53);
        sortedScores = null;
        sortedIndices = null;
        textBuffer = new StringBuffer();
        rulesScreens = new int[]{324};
        int[] paletteColors = {16711680, 12582912, 10687295, 7210536, 7210536, 16776960, 13948486, 13553358, 15197155, 4802375,
                12437181, 9419151, 16711680, 25344, 2179617};
        pageIndex = 0;
        pageCount = 1;
        soundOptions = new int[]{1, 4, 3};
        messageDuration = toSeconds(3500);
        fadeDuration = toSeconds(500);
        // letters cycled through by each number key during text entry
        keypadLetters = new char[][]{{'.', ',', '-'}, {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'},
                {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
        pauseOptions = new int[]{7, 6};
        // Index 0 and index 16 map to -1 and index 17 maps to 5. Indices 1 to 15 map in runs of
        // three to 0 through 4; for example, 4, 5 and 6 all give 1.
        categoryIndex = new int[]{-1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, -1, 5};
        // Holds records of five ints. The fifth value of each record is either -1 or a larger
        // number such as 325.
        rewardTable = new int[]{2, 0, 0, 2, 325, 2, 0, 1, 1, -1, 3, 0, 0, 5, 328, 3, 0, 1, 5, -1, 3, 1, 0, 4, 327, 3, 1, 3, 1,
                -1, 3, 1, 1, 2, -1, 3, 2, 0, 3, 326, 3, 2, 1, 6, -1, 3, 3, 3, 2, -1, 3, 3, 1, 3, -1, 3, 4, 1, 7, -1, 3,
                5, 3, 3, -1, 3, 5, 1, 4, -1, 3, 6, 1, 8, -1};
        // Holds one row per index of stageDurations (eleven each), and empty rows are zero-length
        // arrays rather than null.
        stageUnlocks = new int[][]{new int[0], new int[0], {195}, {68}, {69, 230}, {70}, {231}, new int[0], {228}, new int[0],
                new int[0]};
    }

    GameCanvas() {
        // Both key arrays are allocated here, per construction, with 20 slots each.
        keyStates = new byte[20];
        keys = new byte[20];
        setScreen(1);
        // These assignments run after setScreen(1), so whatever that call leaves in nextState,
        // prevState, savedState or loadStep is overwritten.
        nextState = -1;
        prevState = -1;
        savedState = -1;
        loadStep = 0;
        needsRedraw = true;
        setFullScreenMode(true);
    }

    public final void hideNotify() {
        // paused is set first so that run's loop stops repainting before any save work starts.
        paused = true;
        // Keys are cleared so that no press held before the interruption is still seen as held
        // afterwards.
        clearKeys();
        try {
            if (!DataReader.hasSave(0)) {
                return;
            }
            // When slot 0's value is 6 or more the save is written. Below 6, it is loaded back
            // instead.
            if (DataReader.saveSlots[0] >= 6) {
                DataReader.writeSave(0);
                return;
            }
            DataReader.loadSave(0);
        } catch (Exception e) {
        }
    }

    public final void showNotify() {
        // Only states 94, 53 and 93 restart their animation: animTick returns to 0 and the
        // transition flag is raised.
        if (gameState == 94 || gameState == 53 || gameState == 93) {
            animTick = 0;
            transition = true;
        }
        needsRedraw = true;
        resumed = true;
        clearKeys();
        // Both timers restart at the current time, so time spent hidden counts neither toward the
        // current frame nor toward the deadline.
        frameStartTime = deadline = System.currentTimeMillis();
        try {
            // States below 45 reread slot 0. States 95 and up rewrite it, but only if it exists.
            // States 45 to 94 leave the save alone.
            if (gameState < 45) {
                DataReader.readSave(0);
            } else if (gameState >= 95 && DataReader.hasSave(0)) {
                DataReader.writeSave(0);
            }
        } catch (Exception e) {
        }
        // paused is cleared after the try block, so the loop resumes even if the save call threw.
        paused = false;
    }

    static void resetGameState() {
        // Any negative value ends run's loop. After the current frame finishes, the MIDlet is
        // destroyed.
        gameState = -1;
    }

    public final void run() {
        try {
            setCommandListener(null);
            running = true;
            // The loop keeps running while paused, but then it only refreshes tileCost, which
            // keeps the stall check from firing on resume.
            while (gameState >= 0) {
                // a gap of more than 3 seconds between frames is treated as an interruption
                if (System.currentTimeMillis() - tileCost > 3000L && tileCost != -1L && (gameState >= 17 && gameState <= 41 || gameState >= 44 && gameState <= 99)) {
                    hideNotify();
                    showNotify();
                }
                tileCost = System.currentTimeMillis();
                if (!paused) {
                    frameStartTime = System.currentTimeMillis();
                    // serviceRepaints blocks until the requested paint has run, so the wait below
                    // measures time from the start of the frame including the drawing.
                    repaint();
                    serviceRepaints();
                    // The loop yields until 66 ms have passed since frameStartTime, which caps the
                    // game at about 15 frames per second. A frame that already took longer than 66
                    // ms moves on immediately.
                    while (System.currentTimeMillis() - frameStartTime < 66L) {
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
}
