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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All loader state lives in static fields, so only one level's data exists at a time, and steps
 * pass results to later steps through these fields rather than through arguments.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] bufferB;
    private static int[][] levelGrid;
    static Graphics graphics;
    private static Image backBuffer;
    private static long lastFrameTime;
    static byte[] keyStates;
    private static byte[] saveData;
    private Image backBuffer2 = null;
    private Graphics offscreenGraphics;
    private static byte flags2;
    private static Graphics frontGraphics;
    private static Image titleImage;
    private static boolean[] flags;
    private static byte[] tileData;
    static int gameState2;
    static int[] playerStats;
    static Sprite[] sprites;
    /**
     * Receives one finished strip, width times 2 ints, before it becomes an image; step 6 needs it
     * to hold at least 1036 ints for the widest strip.
     */
    private static int[] pixelBuffer2;
    private static byte[][] levelData2;
    private static Image[][] imageSets;
    private static Image backgroundImage;
    private static Graphics bufferGraphics;
    private static int[] levelScores;
    private static Sprite[] fonts;
    static Sprite activeSprite;
    private static short[] shortTable;
    private static short[][] curveTable;
    /**
     * Current loading step; each call runs one case and then adds one, unless the case subtracted
     * one first to run again.
     */
    private static int phase;
    /**
     * Progress counter kept across calls by repeating steps (texture loads, strip builds, sprite
     * slots, effect passes); each repeating step leaves it at 0 for the next.
     */
    private static int index;
    /**
     * Seven header values from the level entry, read in step 3 and used by steps 4 to 6; step 7
     * sets it to null.
     */
    private static int[] headerInts;
    /**
     * One 64 by 16 texture as 1024 ints, reused for both textures in step 6 and set to null in
     * step 7.
     */
    private static int[] rowBuffer;
    private static Image[] images;
    private static Image background;
    private static Sprite currentSprite;
    private static int originX;
    private static int originY;
    private static int scaleX;
    private static int scaleY;
    private static int bgColor;
    private static int borderColor;
    private static int textColor;
    private static int roadColor;
    private static int fogColor;
    private static int fogStart;
    /**
     * Two sets of 63 strips whose widths are 22 + 8 * n for strip n, built in step 6.
     */
    private static Image[][] buttonImages;
    private static int hudColor;
    private static int hudShadowColor;
    static int cellWidth;
    static int cellHeight;
    private static int titleColor;
    private static int markerColorB;
    private static int accentColor;
    private static int tintColor;
    /**
     * Three-bit count from bits 4 to 6 of a packed header byte; used as a divisor in step 3 and
     * step 7.
     */
    static byte byteValue;
    /**
     * Width of each strip in the first set divided by byteValue, filled in step 7.
     */
    private static short[] imageOffsets;
    static int cursorMode;
    static int carLevel;
    /**
     * Number of set bits among the lowest byteValue bits of bonusPoints2.
     */
    static int bitCount;
    static int bonusPoints2;
    static int lastCommand2;
    static int[] mapIndex;
    static int[] mapData;
    static byte[] levelBytes;
    /**
     * Header byte where 255 is stored as -1.
     */
    private static int transparentIndex;
    static boolean soundDefault;
    static int frameCounter;
    private static int pathCount;
    private static byte[] compressedA;
    private static short[][][] maps;
    static short[][] pathPoints;
    private static int edgeCount;
    private static int[] edgeWeights;
    private static int[][] edgeColors;
    private static byte[] compressedB;
    static short[][] pointsA;
    static short[][] altTiles;
    static int[] spriteOffsets;
    static int[] yOffsets;
    /**
     * Number of entries collected into frameCounts, scoreRowsAltB and keyTable.
     */
    private static int cellCountY;
    static int[] frameCounts;
    private static int[] scoreRowsAltB;
    private static int[] keyTable;
    /**
     * Number of entries collected into cueIndices, cueStarts and cueLengths.
     */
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
    private static int[] bulletX;
    private static int[] bulletY;
    private static int[] bulletDir;
    private static int rate;
    private static int delay;
    private static int glowB;
    private static int glowC;
    private static int paletteCount;
    private static int[] paletteColors;
    private static short[] paletteA;
    private static short[] paletteB;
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
    static Sprite2 player;
    static Sprite2 aiCar;
    static Sprite2 ghostCar;
    static Sprite2[] anchors;
    /**
     * One flag per sprite slot, 54 in all; steps 10 to 12 set flags and step 13 loads the flagged
     * slots, after which step 23 sets it to null.
     */
    private static boolean[] flagArray;
    private static int cachedTextId;
    private static int levelParamB;
    private static String messageA;
    private static String messageB;
    private static String codeText;
    private static boolean bossActive;
    static boolean bassEnabled;
    private static int currentLevel2;
    private static int seed;
    private static int randA;
    private static boolean fadeDone;
    private static int cursorRow2;
    private static int cursorRows;
    private static int gcCounter;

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
                    // Starts a load: resetLoading runs first, then a fresh 54-entry flag array is
                    // made for steps 10 to 13.
                    resetLoading();
                    flagArray = new boolean[54];
                    // Only when gameState2 is 1 are both messages cleared and reloaded from string
                    // table 3; an id of -1 leaves that message null, and messageB is also kept in
                    // codeText.
                    if (gameState2 == 1) {
                        messageA = null;
                        messageB = null;
                        Resources.open("/3");
                        Resources.loadStrings(3);
                        if (levelParamB != -1) {
                            codeText = messageB = Resources.getString(levelParamB);
                        }
                        if (cachedTextId != -1) {
                            messageA = Resources.getString(cachedTextId);
                        }
                        randA = 0;
                    }
                    // String table 1 is loaded in every state, after any table-3 lookups.
                    Resources.open("/3");
                    Resources.loadStrings(1);
                    break;
                }
            case 2:
                {
                    Resources.open("/7");
                    // The clip id: when fadeDone is set it follows the state, 2 when gameState2 is
                    // 1 and 3 otherwise; when it is not set, Resources.random(2, 3) chooses it.
                    if (fadeDone) {
                        if (gameState2 == 1) {
                            seed = 2;
                        } else {
                            seed = 3;
                        }
                    } else {
                        seed = Resources.random(2, 3);
                    }
                    // The chosen clip is loaded along with clips 4, 5 and 6 before it starts
                    // playing with argument 0.
                    Resources.loadClip(seed);
                    Resources.loadClip(4);
                    Resources.loadClip(5);
                    Resources.loadClip(6);
                    Resources.playClip(seed, 0);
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
                    actorSprites = new Sprite2[8][10];
                    actorFrames = new short[8];
                    cardsB = new Sprite2[8][10];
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
                        Resources.open("/2");
                        Resources.openEntry(entryId);
                        int sectionCount = Resources.readUnsignedByte();
                        int firstCount = 0;
                        for (int n = 0; n < sectionCount; n++) {
                            // Each section is 7 skipped bytes, a count byte (kept only for section
                            // 0 as firstCount), 38 skipped bytes, a byte n followed by n five-byte
                            // records, then a short count and that many shorts; a later section
                            // with count 3 skips 6 bytes of shorts.
                            Resources.skip(7);
                            if (n == 0) {
                                firstCount = Resources.readUnsignedByte();
                            } else {
                                Resources.readUnsignedByte();
                            }
                            Resources.skip(38);
                            Resources.skip(Resources.readUnsignedByte() * 5);
                            int entryCount = Resources.readShort();
                            if (n == 0) {
                                // Only section 0's shorts are kept, in itemData; later in this
                                // step any zero among them is replaced by that entry's tile code.
                                itemData = new short[entryCount];
                                for (int k = 0; k < entryCount; k++) {
                                    short value = (short) Resources.readShort();
                                    itemData[k] = value;
                                }
                            } else {
                                Resources.skip(entryCount << 1);
                            }
                        }
                        (headerInts = new int[7])[0] = Resources.readUnsignedByte();
                        // headerInts[0] and [1] choose the background image and the sprite loaded
                        // in step 4.
                        headerInts[1] = Resources.readUnsignedByte();
                        originX = 0 + Resources.readUnsignedByte();
                        originY = 0 + Resources.readUnsignedByte();
                        scaleX = Resources.readUnsignedByte();
                        scaleY = Resources.readUnsignedByte();
                        // Colours are stored as three bytes and made opaque.
                        bgColor = 0xff000000 | Resources.readUnsignedByte() << 16 | (Resources.readUnsignedByte() & 0xff) << 8 | Resources.readUnsignedByte() & 0xff;
                        // With bytes 0x12, 0x34 and 0x56 each colour here becomes 0xff123456.
                        borderColor = 0xff000000 | Resources.readUnsignedByte() << 16 | (Resources.readUnsignedByte() & 0xff) << 8 | Resources.readUnsignedByte() & 0xff;
                        textColor = 0xff000000 | Resources.readUnsignedByte() << 16 | (Resources.readUnsignedByte() & 0xff) << 8 | Resources.readUnsignedByte() & 0xff;
                        roadColor = 0xff000000 | Resources.readUnsignedByte() << 16 | (Resources.readUnsignedByte() & 0xff) << 8 | Resources.readUnsignedByte() & 0xff;
                        fogColor = 0xff000000 | Resources.readUnsignedByte() << 16 | (Resources.readUnsignedByte() & 0xff) << 8 | Resources.readUnsignedByte() & 0xff;
                        fogStart = Resources.readShort();
                        // headerInts[2] and [3] are the texture ids step 5 loads, and [4] to [6]
                        // are the depth scale, near limit and far limit used by step 6.
                        headerInts[2] = Resources.readUnsignedByte();
                        headerInts[3] = Resources.readUnsignedByte();
                        headerInts[4] = Resources.readShort();
                        headerInts[5] = Resources.readShort();
                        headerInts[6] = Resources.readShort();
                        hudColor = 0xff000000 | Resources.readUnsignedByte() << 16 | (Resources.readUnsignedByte() & 0xff) << 8 | Resources.readUnsignedByte() & 0xff;
                        hudShadowColor = 0xff000000 | Resources.readUnsignedByte() << 16 | (Resources.readUnsignedByte() & 0xff) << 8 | Resources.readUnsignedByte() & 0xff;
                        // Three bytes are read and discarded so the reads that follow stay in step
                        // with the data.
                        Resources.readUnsignedByte();
                        Resources.readUnsignedByte();
                        Resources.readUnsignedByte();
                        cellWidth = Resources.readShort();
                        cellHeight = Resources.readShort();
                        titleColor = 0xff000000 | Resources.readUnsignedByte() << 16 | (Resources.readUnsignedByte() & 0xff) << 8 | Resources.readUnsignedByte() & 0xff;
                        markerColorB = 0xff000000 | Resources.readUnsignedByte() << 16 | (Resources.readUnsignedByte() & 0xff) << 8 | Resources.readUnsignedByte() & 0xff;
                        byte packed;
                        // Splits one byte: bits 4 to 6 go to byteValue and bits 0 to 3 to
                        // bonusPoints2; for 0x3B that gives 3 and 0xB.
                        byteValue = (byte) (((packed = (byte) Resources.readUnsignedByte()) & 0x70) >> 4);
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
                        accentColor = 0xff000000 | Resources.readUnsignedByte() << 16 | (Resources.readUnsignedByte() & 0xff) << 8 | Resources.readUnsignedByte() & 0xff;
                        tintColor = 0xff000000 | Resources.readUnsignedByte() << 16 | (Resources.readUnsignedByte() & 0xff) << 8 | Resources.readUnsignedByte() & 0xff;
                        if ((transparentIndex = Resources.readUnsignedByte()) == 255) {
                            transparentIndex = -1;
                        }
                        bannerColorA = 0xff000000 | Resources.readUnsignedByte() << 16 | (Resources.readUnsignedByte() & 0xff) << 8 | Resources.readUnsignedByte() & 0xff;
                        bannerColorB = 0xff000000 | Resources.readUnsignedByte() << 16 | (Resources.readUnsignedByte() & 0xff) << 8 | Resources.readUnsignedByte() & 0xff;
                        highlightColor = 0xff000000 | Resources.readUnsignedByte() << 16 | (Resources.readUnsignedByte() & 0xff) << 8 | Resources.readUnsignedByte() & 0xff;
                        stripeColorB = 0xff000000 | Resources.readUnsignedByte() << 16 | (Resources.readUnsignedByte() & 0xff) << 8 | Resources.readUnsignedByte() & 0xff;
                        alertColor = 0xff000000 | Resources.readUnsignedByte() << 16 | (Resources.readUnsignedByte() & 0xff) << 8 | Resources.readUnsignedByte() & 0xff;
                        arrowBaseOffset = Resources.readShort();
                        arrowOffsetScale = Resources.readShort();
                        arrowWidthScale = Resources.readShort();
                        glowColor = 0xff000000 | Resources.readUnsignedByte() << 16 | (Resources.readUnsignedByte() & 0xff) << 8 | Resources.readUnsignedByte() & 0xff;
                        glowAltColor = 0xff000000 | Resources.readUnsignedByte() << 16 | (Resources.readUnsignedByte() & 0xff) << 8 | Resources.readUnsignedByte() & 0xff;
                        rate = Resources.readShort();
                        delay = Resources.readUnsignedByte();
                        glowB = Resources.readUnsignedByte();
                        glowC = Resources.readUnsignedByte();
                        // Each palette entry is a colour and two shorts; with a count of zero all
                        // three arrays become null, so readers must test for null.
                        if ((paletteCount = Resources.readUnsignedByte()) != 0) {
                            paletteColors = new int[paletteCount];
                            paletteA = new short[paletteCount];
                            paletteB = new short[paletteCount];
                            for (int n = 0; n < paletteCount; n++) {
                                paletteColors[n] = 0xff000000 | Resources.readUnsignedByte() << 16 | (Resources.readUnsignedByte() & 0xff) << 8 | Resources.readUnsignedByte() & 0xff;
                                paletteA[n] = (short) Resources.readShort();
                                paletteB[n] = (short) Resources.readShort();
                            }
                        } else {
                            paletteColors = null;
                            paletteA = null;
                            paletteB = null;
                        }
                        int zoneCount;
                        // Each zone is four bytes followed by two shorts; when the count is not
                        // positive none of the four zone arrays is reassigned.
                        if ((zoneCount = Resources.readShort()) > 0) {
                            spriteOffsets = new int[zoneCount];
                            yOffsets = new int[zoneCount];
                            pointsA = new short[zoneCount][];
                            altTiles = new short[zoneCount][];
                            for (int n = 0; n < zoneCount; n++) {
                                // 255 marks an absent value.
                                int raw0;
                                int first = (raw0 = Resources.readUnsignedByte()) == 255 ? -1 : raw0;
                                int raw1;
                                int second = (raw1 = Resources.readUnsignedByte()) == 255 ? -1 : raw1;
                                int raw2;
                                int third = (raw2 = Resources.readUnsignedByte()) == 255 ? -1 : raw2;
                                int raw3;
                                int fourth = (raw3 = Resources.readUnsignedByte()) == 255 ? -1 : raw3;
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
                                spriteOffsets[n] = Resources.readShort();
                                yOffsets[n] = Resources.readShort();
                            }
                        }
                        // Each path is a point list followed by a counted list of shape records.
                        if ((pathCount = Resources.readShort()) > 0) {
                            compressedA = new byte[pathCount];
                            maps = new short[pathCount][][];
                            pathPoints = new short[pathCount][];
                            for (int n = 0; n < pathCount; n++) {
                                int pointCount;
                                // pointCount counts pairs, so 3 points read 6 shorts into
                                // pathPoints[n]; with 0 the entry stays null.
                                if ((pointCount = Resources.readUnsignedByte()) > 0) {
                                    pathPoints[n] = new short[pointCount << 1];
                                    for (int k = 0; k < pathPoints[n].length; k++) {
                                        pathPoints[n][k] = (short) Resources.readShort();
                                    }
                                }
                                // The shape count is kept in compressedA[n] and also sizes
                                // maps[n].
                                compressedA[n] = (byte) Resources.readUnsignedByte();
                                maps[n] = new short[compressedA[n]][];
                                for (int k = 0; k < compressedA[n]; k++) {
                                    byte kind;
                                    // The kind byte fixes each record's size: kind 0 reads three
                                    // bytes, kinds 1 and 3 four shorts, kind 2 six shorts, each
                                    // stored after the kind itself; any other kind reads nothing
                                    // and leaves the entry null.
                                    if ((kind = (byte) Resources.readUnsignedByte()) == 0) {
                                        maps[n][k] = new short[4];
                                        maps[n][k][0] = (short) kind;
                                        maps[n][k][1] = (short) Resources.readUnsignedByte();
                                        maps[n][k][2] = (short) Resources.readUnsignedByte();
                                        maps[n][k][3] = (short) Resources.readUnsignedByte();
                                    } else if (kind == 1) {
                                        maps[n][k] = new short[5];
                                        maps[n][k][0] = (short) kind;
                                        maps[n][k][1] = (short) Resources.readShort();
                                        maps[n][k][2] = (short) Resources.readShort();
                                        maps[n][k][3] = (short) Resources.readShort();
                                        maps[n][k][4] = (short) Resources.readShort();
                                    } else if (kind == 2) {
                                        maps[n][k] = new short[7];
                                        maps[n][k][0] = (short) kind;
                                        maps[n][k][1] = (short) Resources.readShort();
                                        maps[n][k][2] = (short) Resources.readShort();
                                        maps[n][k][3] = (short) Resources.readShort();
                                        maps[n][k][4] = (short) Resources.readShort();
                                        maps[n][k][5] = (short) Resources.readShort();
                                        maps[n][k][6] = (short) Resources.readShort();
                                    } else if (kind == 3) {
                                        maps[n][k] = new short[5];
                                        maps[n][k][0] = (short) kind;
                                        maps[n][k][1] = (short) Resources.readShort();
                                        maps[n][k][2] = (short) Resources.readShort();
                                        maps[n][k][3] = (short) Resources.readShort();
                                        maps[n][k][4] = (short) Resources.readShort();
                                    }
                                }
                            }
                        }
                        // Each edge is a short weight, a byte, and two colours in the same
                        // three-byte form as above.
                        if ((edgeCount = Resources.readShort()) > 0) {
                            edgeWeights = new int[edgeCount];
                            compressedB = new byte[edgeCount];
                            edgeColors = new int[edgeCount][2];
                            for (int n = 0; n < edgeCount; n++) {
                                edgeWeights[n] = Resources.readShort();
                                compressedB[n] = (byte) Resources.readUnsignedByte();
                                for (int k = 0; k < 2; k++) {
                                    edgeColors[n][k] = 0xff000000 | Resources.readUnsignedByte() << 16 | (Resources.readUnsignedByte() & 0xff) << 8 | Resources.readUnsignedByte() & 0xff;
                                }
                            }
                        }
                        // itemIndex stores bytes that step 3 reads back with & 0xff, so values
                        // from 128 to 255 survive the signed byte cast.
                        if ((symbolCount = Resources.readShort()) > 0) {
                            itemIndex = new byte[symbolCount];
                            enemyData = new short[symbolCount];
                            for (int n = 0; n < symbolCount; n++) {
                                itemIndex[n] = (byte) Resources.readUnsignedByte();
                                enemyData[n] = (short) Resources.readShort();
                            }
                        }
                        // Eight two-int slots for Sprite2 are made fresh on every load.
                        Sprite2.slots = new int[8][];
                        for (int n = 0; n < 8; n++) {
                            Sprite2.slots[n] = new int[2];
                        }
                        // After one ignored byte, firstCount blocks follow, each a short count and
                        // that many five-byte records, all skipped.
                        Resources.readUnsignedByte();
                        for (int n = 0; n < firstCount; n++) {
                            Resources.skip((lastCommand2 = Resources.readShort()) * 5);
                        }
                        // This short is the entry count that sizes every per-entry array below and
                        // bounds the remaining loops of this step.
                        mapIndex = new int[lastCommand2 = Resources.readShort()];
                        mapData = new int[lastCommand2];
                        levelBytes = new byte[lastCommand2];
                        for (int n = 0; n < lastCommand2; n++) {
                            // Two signed 5-bit angles and a 6-bit value packed in one short.
                            int packedAngles;
                            int angleA;
                            // A 5-bit field above 15 is taken as negative, and the angle is
                            // rescaled so 360 maps to 2048: raw 20 becomes -12, and (-12 << 11) /
                            // 360 = -24576 / 360 = -68 after truncation toward zero.
                            if ((angleA = (packedAngles = Resources.readShort()) >> 11 & 0x1f) > 15) {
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
                            short tileCode = (short) Resources.readShort();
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
                            animBytes[n] = (byte) Resources.readUnsignedByte();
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
                        Resources.close();
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
            case 4:
                {
                    // Opens resource /4, which stays open for step 5 and is closed in step 8.
                    Resources.open("/4");
                    background = Resources.loadImage(headerInts[0]);
                    currentSprite = loadSprite(headerInts[1], true, 0, -1);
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
                images[index] = Resources.loadImage(headerInts[2 + index]);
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
                    readPixels(images[slot], rowBuffer, 0, 64, 0, 0, 64, 16);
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
                Resources.close();
                break;
            case 9:
                // Called with false here and with true in step 21, after the sprites have been
                // built.
                prepareTrack(false);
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
                    // assignCarSprite picks the player's slot from levelGrid[tileData[0]][0]; it
                    // is kept in mainLayerIndex for steps 16, 17 and 19, and slot 5 is always
                    // marked for steps 17 and 18.
                    player = new Sprite2(0);
                    int layer = mainLayerIndex = assignCarSprite(levelGrid[tileData[0]][0], player);
                    flagArray[layer] = true;
                    flagArray[5] = true;
                    anchors = new Sprite2[2];
                    for (int n = 0; n < 2; n++) {
                        anchors[n] = new Sprite2(4);
                    }
                    if (bassEnabled && gameState2 != 3) {
                        // Slot 2 and aiCar exist only with bassEnabled outside state 3; step 20
                        // tests the same condition before using slot 2.
                        flagArray[2] = true;
                        (aiCar = new Sprite2(2)).values = new short[12];
                        aiCar.values[6] = 120;
                        aiCar.values[9] = 200;
                    }
                    // ghostCar copies player, so player must already be set up, and then its
                    // values[9] is halved.
                    if (bossActive && gameState2 != 3) {
                        (ghostCar = new Sprite2(1)).copyFrom(player);
                        ghostCar.values[9] /= 2;
                    }
                    System.gc();
                    // Slot 1 feeds fonts[1] in step 16; index restarts at 0, and /5 stays open for
                    // step 13, which closes it.
                    flagArray[1] = true;
                    index = 0;
                    Resources.open("/5");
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
                        loadSlot(index, false);
                    } else {
                        loadSlot(index, true);
                        sprites[index].releasePixels();
                    }
                    index++;
                    phase--;
                    break;
                }
                // With no flagged slot left, index is reset and /5 is closed.
                index = 0;
                Resources.close();
                break;
            case 14:
                // Every pixel in slot 4's first pixel array with any alpha bit set becomes
                // tintColor, which is opaque from its header read; fully transparent pixels keep
                // their value.
                for (int n = 0; n < sprites[4].pixels[0].length; n++) {
                    if ((sprites[4].pixels[0][n] & ~0xffffff) != 0) {
                        sprites[4].pixels[0][n] = tintColor;
                    }
                }
                // Each sprite builds its images and then releases its pixels; every build in this
                // method keeps that order.
                sprites[3].buildImages(0, 0, -1, -1);
                sprites[3].releasePixels();
                sprites[4].buildImages(0, 0, -1, -1);
                sprites[4].releasePixels();
                break;
            case 15:
                sprites[25].buildImages(0, 0, -1, -1);
                sprites[25].releasePixels();
                break;
            case 16:
                // fonts[1] takes slot 1 with the shared colour map and curve 1 before its images
                // are built.
                fonts[1] = sprites[1];
                fonts[1].colorMap = shortTable;
                fonts[1].colorCurve = curveTable[1];
                fonts[1].buildImages(0, 0, -1, -1);
                fonts[1].releasePixels();
                // Sets the static Sprite2 references, so later Sprite2 code uses the car, shadow
                // and light slots loaded in step 13.
                activeSprite = sprites[25];
                Sprite2.carSprite = sprites[mainLayerIndex];
                Sprite2.shadowSprite = sprites[3];
                Sprite2.lightSprite = sprites[4];
                break;
            case 17:
                if (bossActive && gameState2 != 3) {
                    int tries = 0;
                    int variant;
                    // Picks a variant other than the current one when more than one exists.
                    while ((variant = Resources.random(0, sprites[mainLayerIndex].variantCount)) == cursorRow2 && cursorRows > 1) {}
                    // The drawn variant is applied, and frames from sequences 2 and 1 are linked;
                    // the second link also uses slot 5's frame for player.values[10], after slot
                    // 5's variant is forced to 0. With cursorRows at 1 or less the first draw is
                    // kept even when it equals cursorRow2.
                    sprites[mainLayerIndex].setVariant(variant);
                    int firstFrame = sprites[mainLayerIndex].getFrame(2, 0);
                    linkFrames(0, mainLayerIndex, firstFrame, -1, -1, 4);
                    int secondFrame = sprites[mainLayerIndex].getFrame(1, 0);
                    sprites[5].variant = 0;
                    linkFrames(1, mainLayerIndex, secondFrame, 5, sprites[5].getFrame(player.values[10], 0), 1);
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
                        sequence = player.values[10];
                    } else {
                        sequence = player.values[11];
                    }
                    for (int n = 0; n < effects.getFrameCount(sequence); n++) {
                        int frame = effects.getFrame(sequence, n);
                        for (int k = 0; k < effects.getPartCount(frame); k++) {
                            int part = effects.getPart(frame, k);
                            effects.buildImages(0, part, part, -1);
                        }
                    }
                    if (++index < 2) {
                        phase--;
                        break;
                    }
                    // After both passes slot 5 goes to Sprite2.effectSprite with variant 0 and
                    // leaves sprites, so this must come after step 17, which reads sprites[5].
                    effects.releasePixels();
                    effects.variant = 0;
                    Sprite2.effectSprite = effects;
                    sprites[5] = null;
                    break;
                }
            case 19:
                {
                    // Builds the player's slot for variant cursorRow2 only, and stores that
                    // variant in body.variant.
                    Sprite body = sprites[mainLayerIndex];
                    int variant = cursorRow2;
                    body.variant = cursorRow2;
                    body.buildImages(variant, 0, -1, -1);
                    body.releasePixels();
                    break;
                }
            case 20:
                // Links two frames from slot 2 and then drops slot 2, under the same condition
                // that created aiCar in step 12.
                if (bassEnabled && gameState2 != 3) {
                    linkFrames(3, 2, 2, -1, -1, 3);
                    linkFrames(2, 2, 1, -1, -1, 3);
                    sprites[2] = null;
                }
                System.gc();
                break;
            case 21:
                // Links a frame from slot 4, then runs prepareTrack with true now that the sprites
                // are ready.
                linkFrames(5, 4, 1, -1, -1, 1);
                prepareTrack(true);
                break;
            case 22:
                // Makes a 172 by 30 offscreen image with its own Graphics and a one-entry score
                // array, then calls initHud.
                bufferGraphics = (backgroundImage = Image.createImage(172, 30)).getGraphics();
                levelScores = new int[1];
                initHud();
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
}
