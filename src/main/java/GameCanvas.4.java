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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[][] groupTable;
    private static int groupCount;
    private static int secondaryCount;
    /**
     * One row per entity; column 0 is the offset seeked to in archive "/6" and column 2 is the
     * sprite id loaded for that entity.
     */
    private static int[][] entityTable;
    private static int entityCount;
    private static int[] valueTable;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static long lastTime;
    private static byte[] byteData;
    private Graphics graphics;
    private static int gameMode;
    private static Sprite mainSprite;
    private static boolean[] flags;
    private static byte[] byteBuffer;
    static int gameState2;
    private static String message;
    private static boolean altSetLoaded;
    /**
     * Both are indexed [group][item]; each item holds 32 raw bytes and 10 ints, filled by loading
     * step 15.
     */
    private static byte[][][] itemBytes;
    private static int[][][] itemValues;
    private static int[] entityValues;
    static Sprite[] sprites;
    private static Sprite[] layerSprites;
    /**
     * Frame data shared by layerSprites[0], which initSprite points at this array instead of
     * keeping the data its own load produced.
     */
    private static short[] sharedFrameData;
    private static short[][] frameTables;
    /**
     * Step counter shared by stepLoading, runLoadPhase and runUnloadPhase; loadIndex is the inner
     * index for steps that repeat once per entity.
     */
    private static int loadStep;
    private static int loadIndex;
    static int counter;
    static short[][] spawnList;
    static short[][] linkedSprites;
    private static boolean[] spriteNeeded;
    private static Image[] images;
    private static Image backgroundImage;
    private static Image overlayImage;
    private static Image panelImage;
    private static int[] slots;
    private static Sprite overlaySprite;
    private static Sprite iconSprite;

    /**
     * Rebuilds layer sprite 0 from sprite data 0, then replaces its frame data with the shared
     * frameData and the first frame table, so those two arrays must be set before this is called.
     */
    private static void initSprite(int x, int y) {
        layerSprites[0] = new Sprite();
        layerSprites[0].load(DataReader.getSpriteData(0), 0, 0, -1);
        layerSprites[0].frameData = sharedFrameData;
        layerSprites[0].frameTable = frameTables[0];
    }

    /**
     * Drops every frame image of layer sprite 1 and releases its source data, but leaves the
     * Sprite object itself in the array; the loop trusts frameCount not to exceed the length of
     * frameImages.
     */
    private static void releaseSprite() {
        Sprite sprite;
        if ((sprite = layerSprites[1]) != null) {
            if (sprite.frameImages != null) {
                for (int i = 0; i < sprite.frameCount; i++) {
                    if (sprite.frameImages[i] != null) {
                        for (int j = 0; j < sprite.frameImages[i].length; j++) {
                            sprite.frameImages[i][j] = null;
                        }
                        sprite.frameImages[i] = null;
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
        for (int i = 0; i < spawnList.length; i++) {
            if (spawnList[i] != null) {
                short spriteId = spawnList[i][0];
                short spriteArg = spawnList[i][1];
                if (build) {
                    int mode = 4;
                    // Mode 4 is used for every spawn entry except sprite id 22, which gets mode 1.
                    if (spriteId == 22) {
                        mode = 1;
                    }
                    buildScaledSprite(i + 10, spriteId, spriteArg, -1, -1, mode);
                } else {
                    spriteNeeded[spriteId] = true;
                }
                short linkedId;
                // The negative-id check and the !build test make this mark linked sprites only in
                // the non-build pass.
                if (linkedSprites[i] != null && (linkedId = linkedSprites[i][0]) >= 0 && !build) {
                    spriteNeeded[linkedId] = true;
                }
            }
        }
        // The sources are cleared in a second loop, after every scaled sprite is built, so two
        // spawn entries naming the same sprite id both find it present.
        if (build) {
            for (int i = 0; i < spawnList.length; i++) {
                if (spawnList[i] != null) {
                    short id;
                    short index = id = spawnList[i][0];
                    sprites[index] = null;
                }
                Sprite sprite;
                // Unlike the marking pass there is no check for a negative id here, so in build
                // mode every linked id must index a loaded sprite; its frame 0 is built and its
                // source data released only while sourceData is still held.
                if (linkedSprites[i] != null && (sprite = sprites[linkedSprites[i][0]]).sourceData != null) {
                    sprite.buildFrame(0, 0, -1, -1);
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
        (sprite = new Sprite()).load(DataReader.getSpriteData(id), 0, 0, -1);
        if (all) {
            for (int i = 0; i < sprite.frameCount; i++) {
                sprite.buildFrame(i, 0, -1, -1);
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
        if (!altSetLoaded) {
            // With direct false a loadStep of 0 maps onto the first case; with direct true
            // loadStep itself must already be 21.
            switch (direct ? loadStep : loadStep + 21) {
                // Frees the images and sprite 29 that runUnloadPhase loads, making room for the
                // sprites loaded below.
                case 21:
                    if (backgroundImage != null) {
                        backgroundImage = null;
                    }
                    if (overlayImage != null) {
                        overlayImage = null;
                    }
                    if (sprites[29] != null) {
                        sprites[29].dispose();
                        sprites[29] = null;
                    }
                    for (int i = 21; i < 26; i++) {
                        images[i] = null;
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
                    setScreen(0);
                    ensureSprite(46, false);
                    DataReader.close();
                    System.gc();
                    return true;
            }
        }
        loadStep++;
        System.gc();
        return false;
    }

    // Performs one step of unloading per call; returns true once the last step is done.
    private static boolean runUnloadPhase(boolean direct) {
        if (altSetLoaded) {
            switch (direct ? loadStep : loadStep + 21) {
                case 21:
                    // Disposes the nine sprites that runLoadPhase loads, before sprite 29 and
                    // images 21 to 25 take their memory.
                    if (sprites[45] != null) {
                        sprites[45].dispose();
                        sprites[45] = null;
                    }
                    if (sprites[44] != null) {
                        sprites[44].dispose();
                        sprites[44] = null;
                    }
                    if (sprites[33] != null) {
                        sprites[33].dispose();
                        sprites[33] = null;
                    }
                    if (sprites[35] != null) {
                        sprites[35].dispose();
                        sprites[35] = null;
                    }
                    if (sprites[38] != null) {
                        sprites[38].dispose();
                        sprites[38] = null;
                    }
                    if (sprites[36] != null) {
                        sprites[36].dispose();
                        sprites[36] = null;
                    }
                    if (sprites[34] != null) {
                        sprites[34].dispose();
                        sprites[34] = null;
                    }
                    if (sprites[41] != null) {
                        sprites[41].dispose();
                        sprites[41] = null;
                    }
                    if (sprites[39] != null) {
                        sprites[39].dispose();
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
                    images[21] = DataReader.loadImage(21);
                    break;
                case 26:
                    images[22] = DataReader.loadImage(22);
                    break;
                case 27:
                    images[23] = DataReader.loadImage(23);
                    break;
                case 28:
                    images[24] = DataReader.loadImage(24);
                    break;
                case 29:
                    images[25] = DataReader.loadImage(25);
                    break;
                case 30:
                    // Like runLoadPhase, the last step returns true without advancing loadStep,
                    // and when altSetLoaded is false every call only advances it.
                    DataReader.close();
                    System.gc();
                    return true;
            }
        }
        loadStep++;
        System.gc();
        return false;
    }

    // Performs one step of the main loading sequence; returns true when it has finished.
    private static boolean stepLoading() {
        // Steps 0 and 8, and any step past 21, take the default branch: with gameMode 37 that ends
        // loading at once without advancing loadStep, otherwise it is an empty step.
        switch (loadStep) {
            case 1:
                DataReader.open("/3");
                DataReader.loadTable(0);
                DataReader.close();
                break;
            case 2:
                slots = new int[6];
                break;
            case 3:
                initEntityTable();
                entityValues = new int[entityCount];
                DataReader.open("/6");
                loadIndex = 0;
                break;
            case 4:
                // One entity per call: decrementing loadStep cancels the increment at the end, so
                // this case repeats until loadIndex reaches entityCount, and only then is "/6"
                // closed.
                if (loadIndex < entityCount) {
                    int current = loadIndex;
                    // Only the first int of each record is kept; the rest of the record is read
                    // past, a block of 13 bytes, one of 2n + 11 bytes, six blocks of 3n bytes and
                    // a trailing list of ints.
                    DataReader.seek(entityTable[current][0]);
                    entityValues[current] = DataReader.readInt();
                    DataReader.skip(13);
                    DataReader.skip(DataReader.readInt() * 2 + 11);
                    for (int i = 0; i < 6; i++) {
                        int count;
                        DataReader.skip((count = DataReader.readInt()) * 3);
                    }
                    DataReader.readInt();
                    int subCount = DataReader.readInt();
                    for (int i = 0; i < subCount; i++) {
                        DataReader.readInt();
                    }
                    loadStep--;
                    loadIndex++;
                    break;
                }
                DataReader.close();
                break;
            case 5:
                DataReader.open("/4");
                break;
            case 6:
                if (gameMode == 17) {
                    mainSprite = new Sprite();
                    (mainSprite = createSprite(1, true, 0, -1)).setAction(0);
                }
                break;
            case 7:
                images[26] = DataReader.loadImage(26);
                break;
            case 9:
                DataReader.open("/5");
                break;
            case 10:
                // Repeats with no work until loadIndex reaches entityCount, then resets it so step
                // 11 starts from entity 0.
                if (loadIndex < entityCount) {
                    loadStep--;
                    loadIndex++;
                } else {
                    loadIndex = 0;
                }
                break;
            case 11:
                if (loadIndex < entityCount) {
                    // One entity sprite per call, loaded without prebuilt frames.
                    ensureSprite(entityTable[loadIndex][2], false);
                    loadIndex++;
                    loadStep--;
                } else {
                    loadIndex = 0;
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
                Math.max(max = Math.max(0, entityCount), secondaryCount);
                break;
            case 15:
                itemBytes = new byte[groupCount][][];
                itemValues = new int[groupCount][][];
                DataReader.open("/2");
                // Each group's block starts at its groupTable offset with an item count; item
                // fields are stored in file order into columns 0, 6, 7, 8, 1, 9, 2, 3, 4, 5,
                // followed by 32 raw bytes and two skipped blocks of 5n and 2m bytes.
                for (int i = 0; i < groupCount; i++) {
                    DataReader.seek(groupTable[i][0]);
                    int itemCount = DataReader.readInt();
                    itemBytes[i] = new byte[itemCount][32];
                    itemValues[i] = new int[itemCount][10];
                    for (int j = 0; j < itemCount; j++) {
                        itemValues[i][j][0] = DataReader.readInt();
                        itemValues[i][j][6] = DataReader.readSigned();
                        itemValues[i][j][7] = DataReader.readSigned();
                        itemValues[i][j][8] = DataReader.readSigned();
                        itemValues[i][j][1] = DataReader.readInt();
                        itemValues[i][j][9] = DataReader.readInt();
                        itemValues[i][j][2] = DataReader.readInt();
                        itemValues[i][j][3] = DataReader.readSigned();
                        itemValues[i][j][4] = DataReader.readInt();
                        itemValues[i][j][5] = DataReader.readInt();
                        DataReader.readBytes(itemBytes[i][j], 0, 32);
                        DataReader.skip(DataReader.readInt() * 5);
                        int skipCount;
                        DataReader.skip((skipCount = DataReader.readSigned()) << 1);
                        // Items whose column 0 is 3 have columns 6 to 8 scaled by 1000, so a
                        // stored 5 becomes 5000.
                        if (itemValues[i][j][0] == 3) {
                            itemValues[i][j][6] *= 1000;
                            itemValues[i][j][7] *= 1000;
                            itemValues[i][j][8] *= 1000;
                        }
                    }
                }
                DataReader.close();
                break;
            case 16:
                DataReader.open("/7");
                // Banks 0, 1 and 6 are the same ones that releaseAll unloads.
                DataReader.loadBank(0);
                DataReader.loadBank(1);
                DataReader.loadBank(6);
                DataReader.close();
                break;
            case 17:
                // gameMode 37 selects level 1; every other mode selects level 0, and setupLevel
                // runs after either.
                if (gameMode == 37) {
                    DataReader.loadLevel(1, 0);
                } else {
                    DataReader.loadLevel(0, 0);
                }
                setupLevel();
                break;
            case 18:
            case 19:
            case 20:
                break;
            // Unlike the phase methods, this final step advances loadStep itself before returning
            // true, leaving it at 22.
            case 21:
                setScreen(0);
                loadStep++;
                System.gc();
                return true;
            default:
                if (gameMode == 37) {
                    return true;
                }
                break;
        }
        loadStep++;
        System.gc();
        return false;
    }

    /**
     * Undoes the loading: the off-screen buffer, sprite slots 0 to 53 (so sprites must have at
     * least 54 entries), images 21 to 26, DataReader tables, level and banks, item data and layer
     * sprite 1.
     */
    private static void releaseAll() {
        bufferGraphics = null;
        bufferImage = null;
        for (int i = 0; i < 54; i++) {
            if (sprites[i] != null) {
                // Each live sprite is disposed before its slot is cleared, so its frame data is
                // released rather than only dereferenced.
                sprites[i].dispose();
            }
            sprites[i] = null;
        }
        for (int i = 21; i < 27; i++) {
            images[i] = null;
        }
        overlaySprite = null;
        iconSprite = null;
        overlayImage = null;
        panelImage = null;
        backgroundImage = null;
        // Table 0, level 0 and banks 0, 1 and 6 match what loading steps 1, 16 and 17 loaded, and
        // DataReader is reset only after they are all released.
        DataReader.releaseTables(0);
        DataReader.releaseLevel(0);
        DataReader.unloadBank(0);
        DataReader.unloadBank(1);
        DataReader.unloadBank(6);
        itemBytes = null;
        entityValues = null;
        releaseSprite();
        DataReader.reset();
        message = null;
    }
}
