/*
 * Loads one level's record and the nine zone tables from packed resources into static arrays,
 * builds shaded image strips from a pixel block, keeps sprite layers in static slots, and lays out
 * and draws a menu with a title, body text and options. Every loader reads a sequential stream
 * that GameCanvas opens, positions with seekChunk and closes, so each read must match the stored
 * layout exactly. loadZones must run before loadLevel when eventsEnabled is set, because loadLevel
 * then reads enemyData and layerData. activeFlags must be allocated before loadLevel, since
 * frame-set actions write to it through markCleared. setLabels fills the banner fields and option
 * position that drawLabels paints, and raises needsRedraw, which isIntroDone uses to reset its
 * counters.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Renderable {
    static int selectedIndex;
    static final int[] cursorFrames;
    static final int[] levelTable;
    static int costIndex;
    static String helpText;
    static int[] valueTable;
    static String playerName;
    static String statusText;
    static int labelPhase;
    static int cellCount;
    static int aimYaw;
    static int displayTrackYOffset;
    static int cursorX;
    static int cursorY;
    static final int maxItems;
    static int menuState;
    static int menuTimer;
    static int menuCounter;
    static String bannerText;
    static String bannerSubtext;
    static short[] labelWidths;
    static int[] comboBonus;
    static int optionsX;
    static int optionsY;
    static int[] barHeights;
    static boolean needsRedraw;
    static Sprite cameraSprite;
    static boolean exitFlag;
    static boolean holding;
    static boolean autoLoop;
    static Sprite[] iconFonts;
    static Sprite[] imageSprites;
    static Sprite[] buttonSprites;
    static Sprite overlaySprite;
    static int currentLevel;
    static int[] playerStats;
    static int[] frameCache;
    static Image[] images;
    static int fogStart;
    static Image[][] frameImages;
    static int halfTrackWidth;
    static int mapPixelHeight;
    static int animCount;
    static byte cellSize;
    static int cellWidth;
    static int cellOffset;
    static int columns;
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
    static int displayWallHeight;
    static int[][][] animData;
    static int[][][] frameData;
    static int[][] itemData;
    static int[][][] layerData;
    static int[][] enemyData;
    static int[][][] hitboxData;
    static int[][] bossData;
    static int frameSetCount;
    static int[] frameSetSizes;
    static short[][][] frameSets;
    static short[][] frameSetExtras;
    static int soundCount;
    static int[] soundIds;
    static int[][] animTable;
    static byte[] paletteData;
    static int spawnCount;
    static int[] npcState;
    static int[] indexA;
    static int[] indexB;
    static int itemCount3;
    static byte[] glyphData;
    static short[] itemValues;
    static short[] itemTable;
    static byte[] bgData;
    static byte[] bgMask;
    static byte[] glyphOffsets;
    static int playerSprite;
    static int rightHudX;
    static int goalIndex;
    static int rightHudY;
    static int leftHudLayer;
    static int maxHealth;
    static int currentHealth;
    static int bossTimer2;
    static int linkCount;
    static int[][] deltaTable;
    static boolean eventsEnabled;
    static boolean[] seenLevels;
    static boolean[] activeFlags;
    static int[] itemDefs;
    static int[] cameraPositions;

    /**
     * Reads one level record field by field. Each read advances the stream, so adding, removing or
     * reordering a read shifts every later field. Bytes masked with 0xFF give 0..255. On failure
     * the read exception propagates to the caller.
     */
    private static void loadLevel(int levelIndex) throws Exception
    {
        GameCanvas.openResource("/11");
        GameCanvas.seekChunk(levelIndex);        // move to the chunk of this level
        // Sixteen slots; this method fills slot 0 and slots 2 to 15, so slot 1 stays 0 after
        // loading.
        playerStats = new int[16];
        playerStats[7] = GameCanvas.readByte() & 0xFF;
        playerStats[8] = readArgb();
        playerStats[9] = readArgb();
        // The value is read only to keep the stream aligned; it is not stored.
        readArgb();
        playerStats[10] = readArgb();
        playerStats[11] = readArgb();
        playerStats[12] = readArgb();
        playerStats[13] = readArgb();
        fogStart = GameCanvas.readShort();
        playerStats[2] = GameCanvas.readByte() & 0xFF;
        playerStats[3] = GameCanvas.readByte() & 0xFF;
        playerStats[4] = GameCanvas.readShort();
        playerStats[5] = GameCanvas.readShort();
        playerStats[6] = GameCanvas.readShort();
        halfTrackWidth = GameCanvas.readShort();
        mapPixelHeight = GameCanvas.readShort();
        byte b0;
        // Only the high nibble becomes cellSize and the low nibble is dropped, so a byte of 0x4A
        // gives 4. A zero nibble makes the next line throw ArithmeticException.
        cellSize = (byte) (((b0 = (byte) (GameCanvas.readByte() & 0xFF)) & 0xF0) >> 4);
        // Full track width split into cellSize cells, e.g. halfTrackWidth 120 and cellSize 4 give
        // 60.
        cellWidth = halfTrackWidth * 2 / cellSize;
        // Centre of the first cell measured from the track centre: with the numbers above, -120 +
        // 30 = -90.
        cellOffset = -halfTrackWidth + cellWidth / 2;
        readArgb();
        animCount = readArgb();
        playerStats[14] = readArgb();
        playerStats[15] = readArgb();
        // A zero count leaves deltaTable as it was, without reallocating it.
        if ((linkCount = GameCanvas.readByte() & 0xFF) != 0) {
            deltaTable = new int[linkCount][2];
            for (int i = 0; i < linkCount; i++) {
                deltaTable[i][0] = GameCanvas.readShort();
                deltaTable[i][1] = GameCanvas.readShort();
            }
        }
        // Each frame set holds an optional list of extra pairs followed by actions, and each
        // action's first byte picks how many values follow and which slots they fill.
        frameSetCount = GameCanvas.readShort();
        if (frameSetCount > 0) {
            frameSetSizes = new int[frameSetCount];
            frameSets = new short[frameSetCount][][];
            frameSetExtras = new short[frameSetCount][];
            for (int setIndex = 0; setIndex < frameSetCount; ++setIndex) {
                int lengthExtras;
                // The count is in pairs, so 3 allocates 6 shorts; a zero count leaves this set's
                // extras null.
                if ((lengthExtras = GameCanvas.readByte() & 0xFF) > 0) {
                    frameSetExtras[setIndex] = new short[lengthExtras * 2];
                    for (int k = 0; k < frameSetExtras[setIndex].length; ++k)
                        frameSetExtras[setIndex][k] = (short) GameCanvas.readShort();
                }

                frameSetSizes[setIndex] = GameCanvas.readByte() & 0xFF;
                frameSets[setIndex] = new short[frameSetSizes[setIndex]][];
                // Holds the number of the most recent type-0 action in this set so later type-2
                // actions can refer to it; it restarts at 0 for each set.
                int this_ACTION_NUMBER = 0;
                for (int i = 0; i < frameSetSizes[setIndex]; i++) {
                    byte state_ACTION_TYPE;
                    // A type byte outside 0, 1, 2, 3 and 6 reads no payload and leaves the entry
                    // null.
                    if ((state_ACTION_TYPE = (byte) (GameCanvas.readByte() & 0xFF)) == 0) {
                        frameSets[setIndex][i] = new short[4];
                        frameSets[setIndex][i][0] = (short) state_ACTION_TYPE;
                        frameSets[setIndex][i][1] = (short) (GameCanvas.readByte() & 0xFF);
                        frameSets[setIndex][i][2] = (short) (GameCanvas.readByte() & 0xFF);
                        frameSets[setIndex][i][3] = (short) (GameCanvas.readByte() & 0xFF);
                        // the three bytes form one 24-bit number
                        this_ACTION_NUMBER = (frameSets[setIndex][i][1] << 16)
                                + (frameSets[setIndex][i][2] << 8)
                                + frameSets[setIndex][i][3];
                    } else if (state_ACTION_TYPE == 1) {
                        frameSets[setIndex][i] = new short[5];
                        frameSets[setIndex][i][0] = (short) state_ACTION_TYPE;
                        frameSets[setIndex][i][1] = (short) GameCanvas.readShort();
                        frameSets[setIndex][i][2] = (short) GameCanvas.readShort();
                        frameSets[setIndex][i][3] = (short) GameCanvas.readShort();
                        frameSets[setIndex][i][4] = (short) GameCanvas.readShort();
                    } else if (state_ACTION_TYPE == 2) {
                        // Values are stored out of order (slots 2, 4, 3, 5, 7, 6, 8, 10, 9, then
                        // 1). Slot 1 is read last, and when its bit 0x1000 is set the low byte of
                        // the latest type-0 number is marked: bytes 1, 2, 3 form 0x010203, so
                        // activeFlags[3] becomes true.
                        frameSets[setIndex][i] = new short[11];
                        frameSets[setIndex][i][0] = (short) state_ACTION_TYPE;
                        frameSets[setIndex][i][2] = (short) GameCanvas.readShort();
                        frameSets[setIndex][i][4] = (short) GameCanvas.readShort();
                        frameSets[setIndex][i][3] = (short) GameCanvas.readShort();
                        frameSets[setIndex][i][5] = (short) GameCanvas.readShort();
                        frameSets[setIndex][i][7] = (short) GameCanvas.readShort();
                        frameSets[setIndex][i][6] = (short) GameCanvas.readShort();
                        frameSets[setIndex][i][8] = (short) GameCanvas.readShort();
                        frameSets[setIndex][i][10] = (short) GameCanvas.readShort();
                        frameSets[setIndex][i][9] = (short) GameCanvas.readShort();
                        frameSets[setIndex][i][1] = (short) GameCanvas.readShort();
                        if ((frameSets[setIndex][i][1] & 0x1000) != 0)
                            markCleared(this_ACTION_NUMBER & 0xFF);
                    } else if (state_ACTION_TYPE == 3) {
                        // Only slots 2, 3, 5 and 6 are read; slots 1 and 4 stay 0.
                        frameSets[setIndex][i] = new short[7];
                        frameSets[setIndex][i][0] = (short) state_ACTION_TYPE;
                        frameSets[setIndex][i][2] = (short) GameCanvas.readShort();
                        frameSets[setIndex][i][3] = (short) GameCanvas.readShort();
                        frameSets[setIndex][i][5] = (short) GameCanvas.readShort();
                        frameSets[setIndex][i][6] = (short) GameCanvas.readShort();
                    } else if (state_ACTION_TYPE == 6) {
                        // Type 6 always marks the low byte of slot 8, which is read first, with no
                        // flag test.
                        frameSets[setIndex][i] = new short[10];
                        frameSets[setIndex][i][0] = (short) state_ACTION_TYPE;
                        frameSets[setIndex][i][8] = (short) GameCanvas.readShort();
                        frameSets[setIndex][i][2] = (short) GameCanvas.readShort();
                        frameSets[setIndex][i][4] = (short) GameCanvas.readShort();
                        frameSets[setIndex][i][3] = (short) GameCanvas.readShort();
                        frameSets[setIndex][i][5] = (short) GameCanvas.readShort();
                        frameSets[setIndex][i][7] = (short) GameCanvas.readShort();
                        frameSets[setIndex][i][6] = (short) GameCanvas.readShort();
                        frameSets[setIndex][i][1] = (short) GameCanvas.readShort();
                        markCleared(frameSets[setIndex][i][8] & 0xFF);
                    }
                }
            }
        }
        // Each entry is a short id, one byte, and two readArgb values.
        soundCount = GameCanvas.readShort();
        if (soundCount > 0) {
            soundIds = new int[soundCount];
            paletteData = new byte[soundCount];
            animTable = new int[soundCount][2];
            for (int i = 0; i < soundCount; i++) {
                soundIds[i] = GameCanvas.readShort();
                paletteData[i] = (byte) (GameCanvas.readByte() & 0xFF);
                for (int k = 0; k < 2; k++)
                    animTable[i][k] = readArgb();
            }
        }
        spawnCount = GameCanvas.readByte() & 0xFF;
        if (spawnCount > 0) {
            // Flat array with stride 11, so spawn 2 starts at index 22. Slots 2 and 3 of each
            // spawn are not read and stay 0.
            npcState = new int[spawnCount * 11];
            for (int spawn = 0; spawn < spawnCount; ++spawn) {
                npcState[spawn * 11 + 0] = readArgb();
                npcState[spawn * 11 + 1] = readArgb();
                npcState[spawn * 11 + 4] = GameCanvas.readByte() & 0xFF;
                npcState[spawn * 11 + 5] = GameCanvas.readByte() & 0xFF;
                npcState[spawn * 11 + 6] = GameCanvas.readShort();
                npcState[spawn * 11 + 7] = GameCanvas.readByte() & 0xFF;
                npcState[spawn * 11 + 8] = GameCanvas.readByte() & 0xFF;
                npcState[spawn * 11 + 9] = GameCanvas.readByte() & 0xFF;
                npcState[spawn * 11 + 10] = GameCanvas.readByte() & 0xFF;
            }
        }
        itemCount3 = GameCanvas.readShort();
        if (itemCount3 > 0) {
            glyphData = new byte[itemCount3];
            itemValues = new short[itemCount3];
            for (int item = 0; item < itemCount3; ++item) {
                glyphData[item] = (byte) (GameCanvas.readByte() & 0xFF);
                itemValues[item] = (short) GameCanvas.readShort();
            }
        }
        columns = GameCanvas.readShort();
        spriteFrameCount = GameCanvas.readByte() & 0xFF;
        // The same byte is stored both as leftHudLayer and in playerStats[0].
        leftHudLayer = playerStats[0] = GameCanvas.readByte() & 0xFF;
        maxHealth = GameCanvas.readByte() & 0xFF;
        bossTimer2 = readValue();
        // Health starts full at the level's maximum.
        currentHealth = maxHealth;
        cameraPositions = new int[3];
        for (byte axis = 0; axis < cameraPositions.length; ++axis) {
            // Each byte is scaled by 1000 before conversion, so a byte of 5 passes 5000 to
            // createTrackDelta.
            cameraPositions[axis] = createTrackDelta((GameCanvas.readByte() & 0xFF) * 1000);
        }
        slopes = new int[columns];
        angles = new int[columns];
        cellFlags = new byte[columns];
        for (int state_SLOPE_X = 0; state_SLOPE_X < columns; state_SLOPE_X++) {
            int state_BYTE_SLOPE_X;
            // A result above 127 is folded into the signed range -128..127, so 200 becomes -56.
            if ((state_BYTE_SLOPE_X = GameCanvas.readByte()) > 127) {
                state_BYTE_SLOPE_X -= 256;
            }
            slopes[state_SLOPE_X] = GameCanvas.toFixed(state_BYTE_SLOPE_X);
            int state_BYTE_SLOPE_Y;
            int state_SLOPE_Y;
            // bits 7..11 hold a signed 5-bit value
            if ((state_SLOPE_Y = (state_BYTE_SLOPE_Y = GameCanvas.readShort()) >> 7 & 0x1F) > 15) {
                // This gives the range -16..15; if bits 7 to 11 hold 10110 (22), the stored angle
                // is built from -10.
                state_SLOPE_Y -= 32;
            }
            angles[state_SLOPE_X] = GameCanvas.toFixed(state_SLOPE_Y);
            // The low 7 bits of the same short become the cell flags; bits 12 and up are not used.
            cellFlags[state_SLOPE_X] = (byte) (state_BYTE_SLOPE_Y & 127);
        }
        int count_get;
        // A zero count leaves eventList as it was.
        if ((count_get = GameCanvas.readShort()) > 0) {
            eventList = new int[count_get];
            for (int eventIndex = 0; eventIndex < eventList.length; ++eventIndex) {
                eventList[eventIndex] = GameCanvas.readInt();
            }
        }
        int secondCount;
        if ((secondCount = GameCanvas.readShort()) > 0) {
            // Two ints are stored per entry, in consecutive slots.
            gradientTable = new int[secondCount * 2];
            for (int gradientIndex = 0; gradientIndex < gradientTable.length; gradientIndex += 2) {
                gradientTable[gradientIndex + 0] = GameCanvas.readInt();
                gradientTable[gradientIndex + 1] = GameCanvas.readInt();
            }
        }
        indexA = new int[columns];
        indexB = new int[columns];
        for (int column = 0; column < columns; ++column) {
            indexA[column] = GameCanvas.readByte() & 0xFF;
            indexB[column] = GameCanvas.readByte() & 0xFF;
        }
        glyphOffsets = new byte[columns];
        for (int column = 0; column < columns; ++column) {
            glyphOffsets[column] = (byte) (GameCanvas.readByte() & 0xFF);
        }
        int tableSize;
        // Row-major table with spriteFrameCount entries per column, so entry k of row t is at t *
        // spriteFrameCount + k.
        itemTable = new short[tableSize = columns * spriteFrameCount];
        for (int i = 0; i < tableSize; ++i) {
            itemTable[i] = (short) GameCanvas.readShort();
        }
        bgData = new byte[columns];
        for (int i = 0; i < columns; ++i) {
            bgData[i] = (byte) (GameCanvas.readByte() & 0xFF);
        }
        bgMask = new byte[columns];
        for (int i = 0; i < columns; ++i) {
            bgMask[i] = (byte) (GameCanvas.readByte() & 0xFF);
        }
        playerSprite = GameCanvas.readByte() & 0xFF;
        rightHudX = GameCanvas.readByte() & 0xFF;
        goalIndex = readValue();
        rightHudY = goalIndex;
        int pointCount;
        if ((pointCount = readValue()) > 0) {
            eventRecords = new int[pointCount * 4];
            for (int j = 0; j < pointCount * 4; j += 4) {
                eventRecords[j + 0] = readValue();
                eventRecords[j + 1] = readValue();
                eventRecords[j + 2] = readValue();
                eventRecords[j + 3] = readValue();
            }
        }
        int sideCount;
        if ((sideCount = readValue()) > 0) {
            sideLinkTable = new int[sideCount * 4];
            for (int i = 0; i < sideCount * 4; i += 4) {
                sideLinkTable[i + 0] = readValue();
                sideLinkTable[i + 1] = readValue();
                sideLinkTable[i + 2] = readValue();
                sideLinkTable[i + 3] = readValue();
            }
        }
        // The level stream is closed before the sprite resource is opened, and the two layers
        // whose ids were just read are then loaded from it.
        GameCanvas.closeResource();
        GameCanvas.openResource("/7");
        // playerSprite and leftHudLayer index imageSprites directly, so that array must be long
        // enough for any id up to 255.
        loadSpriteLayer(playerSprite, false);
        loadSpriteLayer(leftHudLayer, false);
        GameCanvas.closeResource();
        // For each layer entry of the current zone and stage, the last slot of the row named by
        // field 3 is set to 4096 plus the entry index. With spriteFrameCount 4, entry 2 and tile 5
        // give itemTable[23] = 4098.
        if (eventsEnabled) {
            for (int checkbox = 0; checkbox < enemyData[currentLevel][displayWallHeight]; ++checkbox) {
                int tile = layerData[currentLevel][displayWallHeight][checkbox * 6 + 3];
                itemTable[(tile + 1) * spriteFrameCount - 1] = (short) (4096 + checkbox);
            }
        }
    }

    /**
     * Copies pixels from images[n] into frameCache, then renders the strip into frameImages[n]
     * over scales 35 to 1000 with the band bounds in playerStats[5] and [6] and the span in
     * playerStats[4]. loadLevel must have run first, because these values come from it.
     */
    private static void buildFrameImages(int n) {
        shiftPixelRows(images[n], frameCache, 0, 47, 0, 0, 47, 12);
        // the source image is no longer needed once its pixels are copied
        images[n] = null;
        // Asks for collection so the memory of the dropped image can be reclaimed before the strip
        // images are allocated.
        GameCanvas.collectGarbage();
        renderImageStrip(frameCache, frameImages[n], 35, 1000, playerStats[5], playerStats[6], playerStats[4]);
    }

    /**
     * <p>
     * Builds scaled and shaded two-row images from the pixel strip.
     */
    private static void renderImageStrip(int[] pixels, Image[] strip, int from, int to, int lo, int hi, int span) {
        int frame = 0;
        // Scales run 35, 43, ..., 995, which is 121 frames, so strip must hold at least 121 images
        // and itemDefs at least 2 * 995 ints.
        for (int scale = from; scale <= to; scale += 8)
        {
            int shade = 0;
            // Above hi the shade darkens linearly to -128 at scale to, and below lo it brightens
            // linearly to +64 at scale from. With hi 600, to 1000 and scale 800 the shade is -(200
            // << 7) / 400 = -64. Between lo and hi it stays 0.
            if (scale >= hi) {
                shade = -((scale - hi << 7) / (to - hi));
            } else if (scale <= lo) {
                shade = (scale - lo << 6) / (from - lo);
            }
            // 256000 / scale falls as scale grows and selects one of 12 source rows. With scale
            // 1000 and span 100, 256 * 11 / 100 = 28, and 28 % 12 gives row 4.
            int row = (256000 / scale) * 11 / span % 12;
            // Writes two rows of scale pixels each into itemDefs, which is then turned into an
            // opaque image of scale by 2.
            shadeRows(pixels, itemDefs, scale, row, 2, shade);
            strip[frame++] = Image.createRGBImage(itemDefs, scale, 2, false);
        }
    }

    /**
     * <p>
     * Sets rgb[] from pix[] with resizing
     */
    private static void shadeRows(int[] source, int[] target, int width, int offset, int rows, int shade) {
        // 12032 is 47 << 8, so the step is 8.8 fixed point and width output pixels cover the
        // 47-pixel source row. Width 94 gives 128, half a source pixel per output pixel.
        int stride = 12032 / width;
        for (int r = 0; r < rows; ++r) {
            int pos = offset + r;
            // Wraps the row index into the 12 source rows, so row 13 reads row 1.
            while (pos >= 12) {
                pos -= 12;
            }
            // Start of the source row in 8.8 fixed point; the integer part indexes source and the
            // low 8 bits are the blend weight.
            int fx = 47 * pos << 8;
            int dst = r * width;
            for (int c = 0; c < width; ++c) {
                int color = source[fx >> 8];
                // blend with the next pixel unless it lies in the next row
                if (((fx >> 8) + 1) % 47 != 0)
                {
                    // The fractional part of fx weights the mix between this pixel and the next.
                    color = blendColor(source[(fx >> 8) + 1], color, fx & 0xFF);
                }
                // Each output pixel gets the shade value passed in by the caller before it is
                // stored.
                target[dst + c] = adjustBrightness(color, shade);
                fx += stride;
            }
        }
    }

    /**
     * <p>
     * Reads the data of all nine zones.
     */
    private static void loadZones() {
        // Reads nine zones, each from its own chunk, into per-zone arrays; each zone holds up to
        // 255 entries and up to 255 stages.
        animData = new int[9][][];
        frameData = new int[9][][];
        itemData = new int[9][];
        layerData = new int[9][][];
        enemyData = new int[9][];
        hitboxData = new int[9][][];
        bossData = new int[9][];
        costTable2 = new int[9][];
        countTable = new int[9][];
        enemyXs = new int[9][];
        enemyYs = new int[9][];
        delta = new int[9][];
        enemyDirs = new int[9][];
        costMatrix = new int[9][];
        GameCanvas.openResource("/12");
        for (int zone = 0; zone < 9; ++zone) {
            GameCanvas.seekChunk(zone);
            int entryCount = GameCanvas.readByte() & 0xFF;
            costTable2[zone] = new int[entryCount];
            countTable[zone] = new int[entryCount];
            enemyXs[zone] = new int[entryCount];
            enemyYs[zone] = new int[entryCount];
            delta[zone] = new int[entryCount];
            enemyDirs[zone] = new int[entryCount];
            costMatrix[zone] = new int[entryCount];
            for (int i = 0; i < entryCount; ++i) {
                costTable2[zone][i] = GameCanvas.readShort();
                countTable[zone][i] = GameCanvas.readByte() & 0xFF;
                enemyXs[zone][i] = GameCanvas.readShort();
                enemyYs[zone][i] = GameCanvas.readInt();
                // Only delta is cast to short, so its 16 bits are kept signed; the other shorts
                // are stored as readShort returns them.
                delta[zone][i] = (short) GameCanvas.readShort();
                enemyDirs[zone][i] = GameCanvas.readShort();
                costMatrix[zone][i] = GameCanvas.readInt();
            }
            int stageCount = GameCanvas.readByte() & 0xFF;
            // Nine values per stage, read in slot order 0 to 8.
            animData[zone] = new int[stageCount][9];
            frameData[zone] = new int[stageCount][];
            itemData[zone] = new int[stageCount];
            layerData[zone] = new int[stageCount][];
            enemyData[zone] = new int[stageCount];
            hitboxData[zone] = new int[stageCount][];
            bossData[zone] = new int[stageCount];
            for (int stage = 0; stage < stageCount; ++stage) {
                animData[zone][stage][0] = GameCanvas.readByte() & 0xFF;
                animData[zone][stage][1] = GameCanvas.readShort();
                animData[zone][stage][2] = GameCanvas.readShort();
                animData[zone][stage][3] = GameCanvas.readShort();
                animData[zone][stage][4] = GameCanvas.readByte() & 0xFF;
                animData[zone][stage][5] = GameCanvas.readByte() & 0xFF;
                animData[zone][stage][6] = GameCanvas.readByte() & 0xFF;
                animData[zone][stage][7] = GameCanvas.readByte() & 0xFF;
                animData[zone][stage][8] = GameCanvas.readByte() & 0xFF;
                int frameCount = GameCanvas.readByte() & 0xFF;
                // itemData keeps the frame count, and frameData keeps three values per frame.
                itemData[zone][stage] = frameCount;
                frameData[zone][stage] = new int[frameCount * 3];

                for (int frame = 0; frame < frameCount; ++frame) {
                    frameData[zone][stage][frame * 3 + 0] = GameCanvas.readShort();
                    frameData[zone][stage][frame * 3 + 1] = GameCanvas.readByte() & 0xFF;
                    frameData[zone][stage][frame * 3 + 2] = GameCanvas.readShort();
                }

                int layerCount = GameCanvas.readByte() & 0xFF;
                // enemyData keeps the layer count that loadLevel loops over; layerData keeps six
                // values per layer, and slot 5 always starts at 0.
                enemyData[zone][stage] = layerCount;
                layerData[zone][stage] = new int[layerCount * 6];

                for (int layer = 0; layer < layerCount; ++layer) {
                    layerData[zone][stage][layer * 6 + 0] = GameCanvas.readByte() & 0xFF;
                    layerData[zone][stage][layer * 6 + 1] = (short) GameCanvas.readShort();
                    layerData[zone][stage][layer * 6 + 2] = GameCanvas.readByte() & 0xFF;
                    layerData[zone][stage][layer * 6 + 3] = (short) GameCanvas.readShort();
                    layerData[zone][stage][layer * 6 + 4] = (short) GameCanvas.readShort();
                    layerData[zone][stage][layer * 6 + 5] = 0;
                }

                int hitboxCount;
                // A zero count leaves bossData 0 and hitboxData null for that stage.
                if ((hitboxCount = GameCanvas.readByte() & 0xFF) > 0) {
                    bossData[zone][stage] = hitboxCount;
                    hitboxData[zone][stage] = new int[hitboxCount * 5];

                    for (int hitbox = 0; hitbox < hitboxCount; ++hitbox) {
                        hitboxData[zone][stage][hitbox * 5 + 0] = GameCanvas.readByte() & 0xFF;
                        hitboxData[zone][stage][hitbox * 5 + 1] = (short) GameCanvas.readShort();
                        hitboxData[zone][stage][hitbox * 5 + 2] = (short) GameCanvas.readShort();
                        hitboxData[zone][stage][hitbox * 5 + 3] = (short) GameCanvas.readShort();
                        hitboxData[zone][stage][hitbox * 5 + 4] = 0;
                    }
                }
            }
        }
        GameCanvas.closeResource();
    }

    private static void markCleared(int levelIndex)
    {
        // Callers pass values masked to 0..255, so activeFlags must have at least 256 entries.
        activeFlags[levelIndex] = true;
    }

    /**
     * <p>
     * Loads data in panel (init the panel).
     */
    private static void loadOverlay(int id, boolean z) throws Exception {
        buttonSprites[id] = createLayer(id, z, 0, -1);
    }

    /**
     * <p>
     * Unloads data in panel (ending the panel).
     */
    private static void clearOverlay(int id) {
        buttonSprites[id] = null;
    }

    private static void setVisited(int levelIndex)
    {
        // Negative indexes are ignored, so -1 can be passed to mean no level.
        if (levelIndex < 0) {
            return;
        }
        seenLevels[levelIndex] = true;
    }

    /**
     * Builds a sprite from the loaded data. When z is set, every frame's animation is set to x and
     * y with -1, then the sprite is updated once.
     */
    private static Sprite createLayer(int id, boolean z, int x, int y) {
        Sprite sprite;
        (sprite = new Sprite()).load(GameCanvas.loadSpriteData(id), 0);
        if (z) {
            for (int i = 0; i < sprite.frameCount; ++i) {
                sprite.setAnimation(i, x, y, -1);
            }
            sprite.update();
        }
        return sprite;
    }

    /**
     * <p>
     * Loads a sprite layer into imageSprites.
     */
    private static void loadSpriteLayer(int id, boolean z) {
        imageSprites[id] = createLayer(id, z, 0, -1);
    }

    /**
     * <p>
     * Resets the animation of a sprite layer in imageSprites.
     */
    private static void flushSpriteLayer(int id) {
        imageSprites[id].setAnimation(0, 0, -1, -1);
        imageSprites[id].update();
    }

    private static void setSpriteAlpha(int id, int a) {
        // Writes a into property 0 of the layer, then update applies it.
        imageSprites[id].setProperty(0, a);
        imageSprites[id].update();
    }

    private static void clearSpriteLayer(int id) {
        imageSprites[id] = null;
    }

    /**
     * Shows a menu with a title and options but no body text.
     */
    private static void showLabels(int titleText, int[] options) {
        setLabels(titleText, -1, options);
    }

    private static void setLabels(int titleText, int labelStartIndex, int[] options) {
        // Despite its name this is the top y of the option area, starting at 56, while the next
        // value is the height left for the options.
        int resultTextWidth = 56;
        int resultTextMaxHeight = 134;
        if (titleText != -1) {
            // The title is wrapped to a width of 230; -1 removes it.
            bannerText = iconFonts[1].wrapText(stringFor(titleText), 230);
        } else {
            bannerText = null;
        }
        if (labelStartIndex != -1) {
            int variantHeight = iconFonts[1].lineHeight + iconFonts[1].lineSpacing;
            bannerSubtext = GameCanvas.getText(labelStartIndex);
            labelWidths = iconFonts[1].splitLines(bannerSubtext, 170);
            // labelWidths[0] holds the number of body lines. Each line moves the option area down
            // and shrinks it: with a line height of 14, spacing 2 and 3 lines, the top becomes 104
            // and the height 86.
            resultTextWidth += variantHeight * labelWidths[0];
            resultTextMaxHeight -= variantHeight * labelWidths[0];
        } else {
            bannerSubtext = null;
        }
        comboBonus = options;
        int totalWidth = 0;
        for (int i = 0; i < comboBonus.length; ++i) {
            iconFonts[2].measure(GameCanvas.getText(comboBonus[i]));
        }
        // Makes the next isIntroDone call reset its counters, and selection restarts at the first
        // option.
        needsRedraw = true;
        selectedIndex = 0;
        setOptions(options);
        optionsX = optionsStartX();
        // Centres the options vertically in the space left, so an option height of 40 gives 104 +
        // (86 - 40) / 2 = 127.
        optionsY = resultTextWidth + (resultTextMaxHeight - optionsHeight() >> 1);
    }

    private static boolean runIntro() {
        // The third argument is 0 when autoLoop is set and 1 otherwise; the result comes only from
        // isIntroDone.
        handleOptionInput(GameCanvas.keyState, true, autoLoop ? 0 : 1);
        return isIntroDone();
    }

    /**
     * <p>
     * Draws the title, the body text and the options.
     */
    private static void drawLabels() {
        // Icons and panels are painted first so the text and options are drawn on top of them.
        paintMenuIcons(512);
        drawPanels();
        if (bannerText != null) {
            iconFonts[1].setPalette(1);
            // Anchor 17 is HCENTER | TOP in MIDP Graphics, so titleX is the centre of the title.
            iconFonts[1].drawString(GameCanvas.graphics, bannerText, DrawConfig.titleX, 48, 17);
        }
        if (bannerSubtext != null) {
            iconFonts[1].setPalette(2);
            // labelWidths[0] is passed as the line count, matching the value splitLines produced
            // in setLabels.
            iconFonts[1].drawLines(GameCanvas.graphics, bannerSubtext, labelWidths, DrawConfig.bodyX, 70, 0, labelWidths[0], 17);
        }
        iconFonts[1].setPalette(1);
        paintOptions(optionsX, optionsY);
    }

    /**
     * <p>
     * Fills a rectangle with one color.
     */
    private static void fillRect(int x, int y, int width, int height, int color) {
        try {
            // itemDefs must hold width * height ints; any exception is swallowed and nothing is
            // drawn.
            for (int j = width * height - 1; j >= 0; --j) {
                itemDefs[j] = 0 | color;
            }
            // Drawn with alpha processing on, so the top byte of color is its alpha, and a color
            // without alpha bits is fully transparent.
            GameCanvas.drawRgb(itemDefs, 0, width, x, y, width, height, true);
        } catch (Exception _ex) {
        }
    }

    /**
     * <p>
     * Resets the intro counters when asked to and tells whether the intro has finished.
     */
    private static boolean isIntroDone() {
        // The counters are allocated on first use.
        if (barHeights == null) {
            barHeights = new int[3];
        }

        // setLabels raises needsRedraw, so the counters restart from 0 once for each new menu.
        if (needsRedraw) {
            barHeights[0] = 0;
            barHeights[1] = 0;
            barHeights[2] = 0;
            needsRedraw = false;
        }

        // The intro counts as done once the third counter reaches 156.
        if (barHeights[2] >= 156) {
            return true;
        }

        return false;
    }
}
