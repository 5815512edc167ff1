/*
 * Loads everything a level needs (fonts, text, map tiles, unit tables, the player, sprites,
 * overlays and music) in small numbered steps, and releases it again. runStage performs the single
 * step selected by the static loadStep and never advances loadStep itself, so the calling code
 * must step it forward; steps with more work left decrement it so the same step runs on the next
 * call. All state lives in static fields that later steps read from earlier ones, so the step
 * order matters: for example, map sizes need levelInfo from step 7, and char maps need the fonts
 * from step 2. Several resources are opened in one step and closed in a later one, with the steps
 * in between reading from the open stream. releaseAssets undoes a load by nulling the per-level
 * tables, dropping the sprites and unloading the sounds.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Renderable
{
    static int stateCounter;

    /**
     * Selects the case runStage runs; steps 9, 10, 15 and 24 decrement it to repeat themselves.
     */
    static int loadStep;

    /**
     * Cursor inside a repeating step; each repeating step resets it to 0 when it finishes, so the
     * next repeating step starts from the first index.
     */
    static int loadIndex;

    static int screenMode;

    static int screenSubMode;

    static String[] textLines;

    static final int[] baseTable;

    static int selection;

    static final int[] rangeTable;

    static int selectedPalette;

    static String titleText;

    static int[] actorTypes;

    static String statusText;

    static final int modeCount;

    static final int[] playerSpriteIds;

    static final int[] playerOverlayIds;

    static int[] playerEffectIds;

    static int[] playerShadowIds;

    static int menuIndex;

    static int menuTop;

    static int menuCount;

    static int scrollOffset;

    static int scrollMax;

    static final int itemsPerPage;

    static int popupState;

    static int popupTimer;

    static int dialogState;

    static int dialogTimer;

    static int dialogLine;

    static int messageTimer;

    static int messageState;

    static int effectTimer;

    static int[] levelNameTable;

    static final int[] musicTracks;

    static int[][] stageTable;

    static String storyPlayerName;

    static String freePlayerName;

    static String textResource;

    static Sprite[] fonts;

    static Sprite[] sprites;

    static Sprite currentFont;

    static int currentLevel;

    static String levelName;

    static int levelBadge;

    /**
     * Per-level values filled by loadLevel; step 8 reads the map size from indices 10, 12 and 14,
     * and step 9 reads image ids from index 2 onward.
     */
    static int[] levelInfo;

    static int[] tileBuffer;

    static Image[] tileImages;

    static int mapColumns;

    static int mapRows;

    static Image[][] tileFrames;

    static int shadowColor;

    /**
     * Divisor source for tile widths in step 11, which divides by tileScale >> 1, so it must be at
     * least 2 when that step runs.
     */
    static byte tileScale;

    static short[] tileWidths;

    static int[] nodeX;

    static int[] nodeY;

    static byte[] nodeFlags;

    static int[] nodeValues;

    static int[] nodeLinks;

    static int[] nodeParents;

    static int loadProgress;

    static int[][][] layerCells;

    static int[][][] layerOffsets;

    static int[][] layerSizes;

    static int[][][] objectCells;

    static int[][] objectSizes;

    static Image miniMap;

    static int[] unitX;

    static int[] unitY;

    static int[] unitType;

    static int[] unitState;

    static int[] unitTimer;

    static int[] unitFrame;

    static int[] unitDir;

    static int[] unitHp;

    static int[] unitMaxHp;

    static int[] unitTarget;

    static int[] unitSpeed;

    static short[] unitFlags;

    static Actor[][] unitMembers;

    static int[] unitGoalX;

    static int[] unitGoalY;

    static int[] unitPath;

    static int[] unitAnim;

    static int[] unitDelay;

    static int[] unitOwner;

    static int[] unitScratch;

    static short[][][] eventScripts;

    static short[][] eventArgs;

    static int[] eventIds;

    static int[][] eventPoints;

    static byte[] eventTypes;

    static int[] triggerIds;

    static int[] triggerX;

    static int[] triggerY;

    static int[][] triggerAreas;

    static byte[] triggerFlags;

    static short[] triggerTexts;

    static short[] triggerValues;

    static byte[] doorStates;

    static byte[] doorTypes;

    static int[] unitGroups;

    static byte[] triggerStates;

    static int backgroundSpriteId;

    static int backgroundSize;

    static int backgroundStep;

    static int cursorSpriteId;

    static int cursorFrame;

    static int cursorSize;

    static int cursorScale;

    static int[] slotValues;

    static int[][] effectSlots;

    static int mapDepth;

    static int[][] pathRoutes;

    static Actor player;

    static Actor[] actors;

    static Actor templateActor;

    static int playerSpriteId;

    static int playerOverlayId;

    static int playerEffectId;

    static int playerShadowId;

    static int playerPaletteIndex;

    static int[] missionData;

    static int hudFrame;

    static int missionTitleId;

    static int missionBriefId;

    static int missionDataId;

    static String missionTitle;

    static String missionBrief;

    static int[] savedProgress;

    static boolean loadingPending;

    /**
     * One flag per sprite slot (154), created all false in step 5; step 15 loads only the slots
     * that are true by then, and step 31 drops the array.
     */
    static boolean[] spriteUsed;

    /**
     * One flag per overlay (123), created in step 5; steps 24 and 25 act only on true entries, and
     * step 26 sets the field to null.
     */
    static boolean[] overlayUsed;

    static int[] colors;

    static int[][][] spriteFrames;

    static int[][] spriteFrameInfo;

    static Sprite effectSprite;

    static int currentMusic;

    static int gameMode;

    static boolean storyMode;

    static boolean loadingActive;

    /**
     * Fills dest from entry mrtype of resource "/3". The record is read strictly in this order:
     * speed, a counted list of speed levels, a counted list of skill ids, range, flags, kind and
     * 12 stat bytes. Any exception ends the method quietly, leaving dest with only the fields set
     * before the failure.
     */
    static final void loadMonster(final int mrtype, final Actor dest) {
        try {
            GameCanvas.openResource("/3");
            GameCanvas.seekEntry(mrtype);

            dest.speed = readSpeed(GameCanvas.readShort());
            // Run speed is speed plus a tenth, using integer division: a speed of 50 gives 55, and
            // a speed of 9 gives 9.
            dest.runSpeed = dest.speed + dest.speed / 10;
            final int intVal = GameCanvas.readByte() & 0xFF;
            // Slot 0 is fixed at 0 and the n stored values go to slots 1..n, so a count byte of 3
            // gives a 4-entry array; the count is masked to 0..255.
            dest.speedLevels = new int[intVal + 1];
            dest.speedLevels[0] = 0;
            for (int n = 0; n < intVal; ++n) {
                dest.speedLevels[n + 1] = readSpeed(GameCanvas.readShort());
            }
            final int intVal2 = GameCanvas.readByte() & 0xFF;
            // Same layout as speedLevels: index 0 is a fixed 0 and the stored ids start at index
            // 1.
            dest.skillIds = new int[intVal2 + 1];
            dest.skillIds[0] = 0;
            for (int j2 = 0; j2 < intVal2; ++j2) {
                dest.skillIds[j2 + 1] = readIndex(GameCanvas.readShort());
            }
            dest.range = GameCanvas.scaleValue(GameCanvas.readShort());
            dest.flags = readBits(GameCanvas.readShort(), 8);
            dest.kind = GameCanvas.decodeKind(GameCanvas.readByte() & 0xFF);
            dest.stats = new int[12];
            // Stat bytes are read unsigned, so each is 0..255.
            dest.stats[0] = (GameCanvas.readByte() & 0xFF);
            dest.stats[1] = (GameCanvas.readByte() & 0xFF);
            dest.stats[2] = (GameCanvas.readByte() & 0xFF);
            dest.stats[3] = (GameCanvas.readByte() & 0xFF);
            dest.stats[4] = (GameCanvas.readByte() & 0xFF);
            dest.stats[5] = (GameCanvas.readByte() & 0xFF);
            dest.stats[6] = (GameCanvas.readByte() & 0xFF);
            dest.stats[7] = (GameCanvas.readByte() & 0xFF);
            dest.stats[8] = (GameCanvas.readByte() & 0xFF);
            dest.stats[9] = (GameCanvas.readByte() & 0xFF);
            dest.stats[10] = (GameCanvas.readByte() & 0xFF);
            // Only the last stat is scaled: a stored byte of 25 becomes 250, the same value step
            // 12 gives the template actor.
            dest.stats[11] = ((GameCanvas.readByte() & 0xFF) * 10);
            // Puts the actor back to a zeroed state once its data is read; the resource is then
            // closed.
            dest.reset(0, 0, 0, 0, 0);
            GameCanvas.closeResource();
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    // Cuts the text so it fits into the given width, marking the cut with a trailing "."
    private static String truncateText(final Sprite sprite, final String s, final int n) {
        // Sums the pixel width of every character in the font, keeping each width so trailing
        // characters can be taken off without measuring again.
        int n2 = 0;
        final int[] array = new int[s.length()];
        for (int i = 0; i < s.length(); ++i) {
            array[i] = sprite.getFrameWidth(sprite.getCharFrame(s.charAt(i)), 0);
            n2 += array[i];
        }
        int length = s.length();
        // Takes characters off the end while the total is still wider than n; when the whole
        // string already fits, the loop never runs and s is returned unchanged, which also covers
        // the empty string.
        while (n2 > n) {
            --length;
            n2 -= array[length];
        }
        // The dot is added only if at least one character was removed, so an unchanged string
        // never gets a trailing '.'.
        if (length != s.length()) {
            return new StringBuffer().append(s.substring(0, length)).append(".").toString();
        }
        return s;
    }

    // Runs one step of the staged loading; a step that has more work left moves loadStep back so it runs again.
    private static void runStage(final boolean releaseCfg) throws Exception {
        // Set on every step, so anything that checks it sees loading as running from the first
        // step onward.
        loadingActive = true;
        switch (loadStep) {
            case 0: {
                // On a restart the old level is released first, passing false so savedProgress and
                // stageTable survive; otherwise the game is set up from scratch.
                if (releaseCfg) {
                    releaseAssets(false);
                    return;
                }
                initGame();
                return;
            }
            case 1: {
                // Resource "/4" stays open through steps 2 and 3, which build the fonts and read
                // their char maps from it, and is closed in step 4.
                GameCanvas.openResource("/4");
                return;
            }
            case 2: {
                fonts[2] = createSprite(2, 5, 255, true, true);
                fonts[0] = createSprite(0, 1, 255, true, true);
                fonts[1] = createSprite(1, 7, 255, true, true);
                fonts[3] = createSprite(3, 1, 255, true, true);
                // fonts[2] becomes the default text font; it is also the font step 12 uses to cut
                // the player name.
                currentFont = fonts[2];
                return;
            }
            case 3: {
                // The char maps are read from the stream opened in step 1, so this step must
                // follow step 2, which created the fonts they are attached to.
                final short[] charMap = (short[])GameCanvas.readArray(6);
                fonts[2].setCharMap(charMap);
                final short[] charMap1 = (short[])GameCanvas.readArray(4);
                fonts[0].setCharMap(charMap1);
                final short[] charMap2 = (short[])GameCanvas.readArray(5);
                fonts[1].setCharMap(charMap2);
                final short[] charMap3 = (short[])GameCanvas.readArray(7);
                fonts[3].setCharMap(charMap3);
                return;
            }
            case 4: {
                GameCanvas.closeResource();
                return;
            }
            case 5: {
                GameCanvas.openTextTable(textResource, 1);
                GameCanvas.closeResource();
                int nameId;
                // levelName is replaced only when the level has a name id of 0 or more; otherwise
                // the previous value stays.
                if ((nameId = getLevelNameId(currentLevel)) >= 0) {
                    levelName = GameCanvas.getText(nameId);
                }
                levelBadge = getLevelBadge(currentLevel);
                loadZones();
                colors = Sprite.colorTable;
                // The flag arrays are sized to match the loops in steps 15 (154 sprites) and 24
                // (123 overlays).
                spriteUsed = new boolean[154];
                overlayUsed = new boolean[123];
                // Mission text and data are read only in gameMode 1. Title and brief are cleared
                // first, so an id of -1 leaves them null instead of holding the previous mission's
                // text.
                if (gameMode == 1) {
                    GameCanvas.openTextTable(textResource, 3);
                    GameCanvas.closeResource();
                    missionBrief = null;
                    missionTitle = null;
                    if (missionBriefId != -1) {
                        missionBrief = GameCanvas.getText(missionBriefId);
                    }
                    if (missionTitleId != -1) {
                        missionTitle = GameCanvas.getText(missionTitleId);
                    }
                    if (missionDataId != -1) {
                        GameCanvas.openResource("/2");
                        missionData = (int[])GameCanvas.readArray(missionDataId);
                        GameCanvas.closeResource();
                    }
                }
                GameCanvas.openTextTable(textResource, 2);
                GameCanvas.closeResource();
                return;
            }
            case 6: {
                // Sixteen unit slots in parallel arrays, all indexed by the same slot number; each
                // unit can hold up to 10 member actors.
                unitX = new int[16];
                unitY = new int[16];
                unitType = new int[16];
                unitState = new int[16];
                unitGroups = new int[16];
                unitTimer = new int[16];
                unitFrame = new int[16];
                unitDir = new int[16];
                unitHp = new int[16];
                unitMaxHp = new int[16];
                unitTarget = new int[16];
                unitSpeed = new int[16];
                unitFlags = new short[16];
                unitMembers = new Actor[16][10];
                unitAnim = new int[16];
                unitDelay = new int[16];
                unitOwner = new int[16];
                unitGoalX = new int[16];
                unitGoalY = new int[16];
                unitPath = new int[16];
                slotValues = new int[4];
                effectSlots = new int[25][3];
                // Off-screen image of 80 by 60 pixels for the mini map.
                miniMap = Image.createImage(80, 60);
                return;
            }
            case 7: {
                // Fills levelInfo, which step 8 needs, so this step must come before it.
                loadLevel(currentLevel);
                return;
            }
            case 8: {
                mapColumns = levelInfo[10];
                mapRows = levelInfo[12];
                mapDepth = levelInfo[14];
                // The background sprite is built only to measure its data size, and frame 0 is
                // freed straight after. backgroundStep is that size split over 360: a size of 7200
                // gives 20.
                sprites[backgroundSpriteId].selectPalette(0);
                sprites[backgroundSpriteId].buildFrame(0, 0, -1, -1);
                sprites[backgroundSpriteId].build();
                backgroundSize = sprites[backgroundSpriteId].getDataSize(0);
                sprites[backgroundSpriteId].freeFrame(0);
                backgroundStep = backgroundSize / 360;
                // The cursor sprite is built in the same way, except its palette and built frame
                // follow cursorFrame; only the size is kept, scaled by scaleValue.
                sprites[cursorSpriteId].selectPalette(cursorFrame);
                sprites[cursorSpriteId].buildFrame(cursorFrame, 0, -1, -1);
                sprites[cursorSpriteId].build();
                cursorSize = sprites[cursorSpriteId].getDataSize(0);
                sprites[cursorSpriteId].freeFrame(0);
                cursorScale = GameCanvas.scaleValue(cursorSize);
                tileBuffer = new int[564];
                tileImages = new Image[1];
                tileFrames = new Image[1][121];
                // Resource "/8" stays open through steps 9 to 11, which read tile images and pages
                // from it; loadIndex is reset for step 9.
                GameCanvas.openResource("/8");
                loadIndex = 0;
                return;
            }
            case 9: {
                tileImages[loadIndex] = loadImage(levelInfo[2 + loadIndex]);
                ++loadIndex;
                // With a limit of 1 this loads only the image named by levelInfo[2]; loading more
                // images needs both this limit and the length of tileImages raised together.
                if (loadIndex < 1) {
                    --loadStep;
                    return;
                }
                loadIndex = 0;
                return;
            }
            case 10: {
                // Builds one page per call, like step 9; the limit of 1 means a single page.
                buildLevelPage(loadIndex++);
                if (loadIndex < 1) {
                    --loadStep;
                    return;
                }
                loadIndex = 0;
                return;
            }
            case 11: {
                // One width per tile frame; entries whose frame is null stay 0. For example, a
                // 48-pixel-wide frame with tileScale 4 gives 48 / 2 = 24.
                tileWidths = new short[121];
                for (int i = 0; i < 121; ++i) {
                    if (tileFrames != null && tileFrames[0][i] != null) {
                        tileWidths[i] = (short)(tileFrames[0][i].getWidth() / (tileScale >> 1));
                    }
                }
                // The tile buffer is only needed while pages are built, so it is freed before "/8"
                // is closed.
                tileBuffer = null;
                GameCanvas.closeResource();
                return;
            }
            case 12: {
                player = new Actor(0);
                GameCanvas.openResource("/3");
                // The name depends on the mode and is then cut to at most 56 pixels in fonts[2],
                // ending with a '.' if anything was cut.
                if (storyMode) {
                    player.name = storyPlayerName;
                }
                else {
                    player.name = freePlayerName;
                }
                player.name = truncateText(fonts[2], player.name, 56);
                player.type = getPlayerActorType();
                // Reads the player's speed, skills, range and stats for its actor type from
                // resource "/3".
                loadMonster(player.type, player);
                playerSpriteId = getPlayerSpriteId();
                playerOverlayId = getPlayerOverlayId();
                playerEffectId = getPlayerEffectId();
                playerShadowId = getPlayerShadowId();
                // Keeps the palette chosen before loading so step 21 can build the player sprites
                // with it.
                playerPaletteIndex = selectedPalette;
                templateActor = new Actor(2);
                templateActor.stats = new int[12];
                // The loop fills stats 0–4 and 6–10 with 60 and skips 5 and 11, which are set on
                // the next two lines to 82 and 250.
                for (int i = 0; i < 12; ++i) {
                    if (i >= 0 && i <= 4) {
                        templateActor.stats[i] = 60;
                    }
                    else if (i >= 6 && i <= 10) {
                        templateActor.stats[i] = 60;
                    }
                }
                templateActor.stats[5] = 82;
                templateActor.stats[11] = 250;
                // The template starts disabled.
                templateActor.enabled = false;
                initBuffers();
                initMenuItems();
                GameCanvas.releaseMemory();
                return;
            }
            case 13: {
                // Registers the sprites this level needs; steps 15 to 22 later load and build the
                // requested ones.
                requestSprite(101);
                requestSprite(18);
                requestSprite(playerSpriteId);
                requestSprite(playerOverlayId);
                requestSprite(playerEffectId);
                requestSprite(playerShadowId);
                requestSprite(103);
                return;
            }
            case 14: {
                requestSprite(105);
                requestSprite(106);
                requestSprite(98);
                requestSprite(120);
                requestSprite(107);
                requestSprite(108);
                requestSprite(109);
                requestSprite(110);
                requestSprite(111);
                requestSprite(112);
                requestSprite(113);
                requestSprite(114);
                requestSprite(115);
                requestSprite(116);
                requestSprite(124);
                requestSprite(117);
                requestSprite(118);
                // Resource "/7" is left open for step 15, which loads the requested sprites from
                // it; sprite 102 is created here directly rather than through the request flags.
                GameCanvas.openResource("/7");
                sprites[102] = createSprite(102, 1, 204, true, true);
                return;
            }
            case 15: {
                // Skips sprite slots that were not flagged, then loads one flagged slot per call
                // and repeats the step. Example: if only slots 18 and 101 are flagged, the first
                // call loads 18, the second loads 101, and the third reaches 154, resets loadIndex
                // and closes "/7".
                while (loadIndex < 154 && !spriteUsed[loadIndex]) {
                    ++loadIndex;
                }
                if (loadIndex < 154) {
                    loadSpriteLayer(loadIndex, false);
                    ++loadIndex;
                    --loadStep;
                    return;
                }
                loadIndex = 0;
                GameCanvas.closeResource();
                return;
            }
            case 16: {
                // Every pixel with non-zero alpha is turned into shadowColor at alpha 0xCC, and
                // fully transparent pixels are left as they are. For example, shadowColor 0x123456
                // gives 0xCC123456.
                final int[] pixels = (int[])sprites[103].getPixels(0);
                for (int j = 0; j < pixels.length; ++j) {
                    if ((pixels[j] & 0xFF000000) != 0x0) {
                        pixels[j] = (0xCC000000 | (shadowColor & 0xFFFFFF));
                    }
                }
                flushSpriteLayer(103);
                return;
            }
            case 17: {
                flushSpriteLayer(120);
                flushSpriteLayer(107);
                flushSpriteLayer(108);
                flushSpriteLayer(111);
                flushSpriteLayer(112);
                flushSpriteLayer(113);
                // Sprite 115 has every frame built, rather than being flushed like its neighbours.
                for (int k = 0; k < sprites[115].frameCount; ++k) {
                    sprites[115].buildFrame(k, 0, -1, -1);
                }
                sprites[115].build();
                flushSpriteLayer(116);
                flushSpriteLayer(117);
                flushSpriteLayer(118);
                flushSpriteLayer(124);
                setSpriteAlpha(105, hudFrame);
                // The badge sprite is set only when the level has a badge; getLevelBadge returns
                // -1 when there is none.
                if (levelBadge != -1) {
                    setSpriteAlpha(106, levelBadge);
                }
                flushSpriteLayer(124);
                return;
            }
            case 18: {
                int slot = 0;
                // Both frame tables (152 entries) must exist before the addSprite calls below fill
                // them.
                spriteFrameInfo = new int[152][];
                spriteFrames = new int[152][][];
                addSprite(25, 107, 14);
                addSprite(26, 107, 15);
                addSprite(27, 107, 16);
                effectSprite = sprites[107];
                return;
            }
            case 19: {
                addSprite(22, 102, 0);
                addSprite(23, 102, 1);
                addSprite(24, 102, 2);
                return;
            }
            case 20: {
                setupButtons();
                return;
            }
            case 21: {
                buildRandomSprites();
                setupHudSprites();
                // The palette is selected before build, so the built player and overlay images use
                // the player's chosen colours; an overlay id of -1 means the player has no
                // overlay.
                sprites[playerSpriteId].selectPalette(playerPaletteIndex);
                if (playerOverlayId != -1) {
                    sprites[playerOverlayId].selectPalette(playerPaletteIndex);
                }
                sprites[playerSpriteId].build();
                if (playerOverlayId != -1) {
                    sprites[playerOverlayId].build();
                }
                sprites[playerShadowId].build();
                sprites[playerEffectId].build();
                return;
            }
            case 22: {
                flushSpriteLayer(101);
                return;
            }
            case 23: {
                loadIndex = 0;
                // Resource "/10" stays open through step 24, which loads the flagged overlays, and
                // that step closes it.
                GameCanvas.openResource("/10");
                return;
            }
            case 24: {
                // Works like step 15 for overlays: one flagged overlay per call, then loadIndex is
                // reset and "/10" is closed once all 123 indices are passed.
                while (loadIndex < 123 && !overlayUsed[loadIndex]) {
                    ++loadIndex;
                }
                if (loadIndex < 123) {
                    loadOverlay(loadIndex, false);
                    ++loadIndex;
                    --loadStep;
                    return;
                }
                loadIndex = 0;
                GameCanvas.closeResource();
                return;
            }
            case 25: {
                for (int i = 0; i < 123; ++i) {
                    if (overlayUsed[i]) {
                        // Overlay i is turned into a frame of sprite slot 29 + i. This must run
                        // after step 24 has loaded the overlays and before step 26 clears them.
                        buildSpriteFrame(29 + i, i, 0, -1, -1, true);
                    }
                }
                break;
            }
            case 26: {
                // All overlay indices are cleared whether flagged or not, since their frames are
                // already built into sprite slots.
                for (int i = 0; i < 123; ++i) {
                    clearOverlay(i);
                }
                overlayUsed = null;
                GameCanvas.releaseMemory();
                return;
            }
            case 27: {
                return;
            }
            case 28: {
                GameCanvas.openResource("/6");
                return;
            }
            case 29: {
                // value and n2 give the inclusive range of musicTracks to pick from. Story
                // gameMode 1 uses 1..2, other story modes use 3..4, and free play uses 0..4. Story
                // gameMode 5 leaves both at -1, and because they are equal it falls back to
                // musicTracks[0].
                int value = -1;
                int n2 = -1;
                if (storyMode) {
                    if (gameMode != 5) {
                        if (gameMode == 1) {
                            value = 1;
                            n2 = 2;
                        }
                        else {
                            value = 3;
                            n2 = 4;
                        }
                    }
                }
                else {
                    value = 0;
                    n2 = 4;
                }
                if (value != n2) {
                    // Counts the tracks in the range that are not -1, then picks a random position
                    // among them.
                    int n3 = 0;
                    for (int i = value; i < n2 + 1; ++i) {
                        if (musicTracks[i] != -1) {
                            ++n3;
                        }
                    }
                    int a = GameCanvas.randomRange(0, n3);
                    int n4 = 0;
                    // Walks the range again to turn the random position into an array index.
                    // Example: range 3..4 with musicTracks[3] == -1 and musicTracks[4] valid gives
                    // n3 = 1; with a = 0, index 3 is skipped, index 4 makes n4 = 1, and a becomes
                    // 4.
                    for (int j = value; j < n2 + 1; ++j) {
                        if (musicTracks[j] != -1) {
                            ++n4;
                        }
                        if (a == n4 - 1) {
                            a = j;
                            break;
                        }
                    }
                    currentMusic = musicTracks[a];
                }
                else {
                    currentMusic = musicTracks[0];
                }
                // The chosen track plus the sound entries 6, 10, 11, 12 and 15 are loaded from
                // "/6". releaseAssets unloads the same set.
                SoundManager.load("/6", currentMusic);
                SoundManager.load("/6", 6);
                SoundManager.load("/6", 10);
                SoundManager.load("/6", 11);
                SoundManager.load("/6", 12);
                SoundManager.load("/6", 15);
                return;
            }
            case 30: {
                GameCanvas.closeResource();
                return;
            }
            case 31: {
                // Last step: the sprite flags are no longer needed, loadingPending is cleared, and
                // stageTable is read from "/2".
                spriteUsed = null;
                loadingPending = false;
                GameCanvas.openResource("/2");
                stageTable = (int[][])GameCanvas.readArray(5);
                GameCanvas.closeResource();
                break;
            }
            // Steps past 31, like the empty step 27, do nothing.
            default: {
                break;
            }
        }
    }

    /**
     * Undoes a level load by setting every per-level table to null. Nested arrays have their inner
     * entries cleared before the outer reference, and each nested table is checked for null first
     * so a partial load can be released. Sprites, the mini map and the sounds loaded in step 29 go
     * too. savedProgress and stageTable are dropped only when releaseCfg is true. fonts 0 to 2 are
     * kept and only fonts[3] is cleared.
     */
    private static void releaseAssets(final boolean releaseCfg) throws Exception {
        unitX = null;
        unitY = null;
        unitType = null;
        unitState = null;
        unitTimer = null;
        unitGroups = null;
        unitFrame = null;
        unitDir = null;
        unitHp = null;
        unitMaxHp = null;
        unitTarget = null;
        unitSpeed = null;
        unitFlags = null;
        if (unitMembers != null) {
            for (int i = 0; i < unitMembers.length; ++i) {
                unitMembers[i] = null;
            }
            unitMembers = null;
        }
        unitAnim = null;
        unitDelay = null;
        unitOwner = null;
        unitGoalX = null;
        unitGoalY = null;
        unitPath = null;
        nodeLinks = null;
        nodeParents = null;
        slotValues = null;
        if (effectSlots != null) {
            for (int i = 0; i < effectSlots.length; ++i) {
                effectSlots[i] = null;
            }
            effectSlots = null;
        }
        if (pathRoutes != null) {
            for (int i = 0; i < pathRoutes.length; ++i) {
                pathRoutes[i] = null;
            }
            pathRoutes = null;
        }
        effectSprite = null;
        currentFont = null;
        clearEffects();
        tileBuffer = null;
        tileImages = null;
        if (tileFrames != null) {
            for (int i = 0; i < tileFrames.length; ++i) {
                tileFrames[i] = null;
            }
            tileFrames = null;
        }
        tileWidths = null;
        levelInfo = null;
        unitScratch = null;
        if (eventScripts != null) {
            for (int i = 0; i < eventScripts.length; ++i) {
                if (eventScripts[i] != null) {
                    for (int j = 0; j < eventScripts[i].length; ++j) {
                        eventScripts[i][j] = null;
                    }
                    eventScripts[i] = null;
                }
            }
            eventScripts = null;
        }
        if (eventArgs != null) {
            for (int i = 0; i < eventArgs.length; ++i) {
                eventArgs[i] = null;
            }
            eventArgs = null;
        }
        eventIds = null;
        eventTypes = null;
        if (eventPoints != null) {
            for (int i = 0; i < eventPoints.length; ++i) {
                eventPoints[i] = null;
            }
            eventPoints = null;
        }
        triggerIds = null;
        triggerFlags = null;
        triggerTexts = null;
        nodeX = null;
        nodeY = null;
        nodeFlags = null;
        nodeValues = null;
        triggerX = null;
        triggerY = null;
        triggerStates = null;
        triggerValues = null;
        if (triggerAreas != null) {
            for (int i = 0; i < triggerAreas.length; ++i) {
                triggerAreas[i] = null;
            }
            triggerAreas = null;
        }
        doorStates = null;
        doorTypes = null;
        player = null;
        templateActor = null;
        if (actors != null) {
            for (int i = 0; i < actors.length; ++i) {
                actors[i] = null;
            }
            actors = null;
        }
        if (spriteFrameInfo != null) {
            for (int i = 0; i < spriteFrameInfo.length; ++i) {
                spriteFrameInfo[i] = null;
            }
            spriteFrameInfo = null;
        }
        if (spriteFrames != null) {
            for (int i = 0; i < spriteFrames.length; ++i) {
                if (spriteFrames[i] != null) {
                    for (int j = 0; j < spriteFrames[i].length; ++j) {
                        spriteFrames[i][j] = null;
                    }
                    spriteFrames[i] = null;
                }
            }
            spriteFrames = null;
        }
        if (layerCells != null) {
            for (int i = 0; i < layerCells.length; ++i) {
                if (layerCells[i] != null) {
                    for (int j = 0; j < layerCells[i].length; ++j) {
                        layerCells[i][j] = null;
                    }
                    layerCells[i] = null;
                }
            }
            layerCells = null;
        }
        if (layerOffsets != null) {
            for (int i = 0; i < layerOffsets.length; ++i) {
                if (layerOffsets[i] != null) {
                    for (int j = 0; j < layerOffsets[i].length; ++j) {
                        layerOffsets[i][j] = null;
                    }
                    layerOffsets[i] = null;
                }
            }
            layerOffsets = null;
        }
        if (layerSizes != null) {
            for (int i = 0; i < layerSizes.length; ++i) {
                layerSizes[i] = null;
            }
            layerSizes = null;
        }
        if (objectCells != null) {
            for (int i = 0; i < objectCells.length; ++i) {
                if (objectCells[i] != null) {
                    for (int j = 0; j < objectCells[i].length; ++j) {
                        objectCells[i][j] = null;
                    }
                    objectCells[i] = null;
                }
            }
            objectCells = null;
        }
        if (objectSizes != null) {
            for (int i = 0; i < objectSizes.length; ++i) {
                objectSizes[i] = null;
            }
            objectSizes = null;
        }
        // Shared caches on Actor are dropped together with the actors that use them.
        Actor.sharedFrames = null;
        Actor.sharedOffsets = null;
        Actor.sharedImages = null;
        Actor.sharedBounds = null;
        Actor.sharedTimers = null;
        Actor.sharedStates = null;
        releaseSprite(101);
        releaseSprite(18);
        // The player sprite and the two slot ids right after it are released, rather than the
        // overlay, effect and shadow ids saved in step 12.
        releaseSprite(playerSpriteId);
        releaseSprite(playerSpriteId + 1);
        releaseSprite(playerSpriteId + 2);
        releaseSprite(103);
        releaseSprite(120);
        releaseSprite(105);
        releaseSprite(106);
        releaseSprite(124);
        releaseSprite(107);
        releaseSprite(110);
        releaseSprite(109);
        releaseSprite(108);
        releaseSprite(111);
        releaseSprite(112);
        releaseSprite(113);
        releaseSprite(114);
        releaseSprite(115);
        releaseSprite(116);
        releaseSprite(117);
        releaseSprite(118);
        releaseSprite(backgroundSpriteId);
        releaseSprite(cursorSpriteId);
        releaseSprite(102);
        miniMap = null;
        // Unloads the track chosen in step 29, so currentMusic must still hold that value when
        // this runs.
        SoundManager.unload(currentMusic);
        SoundManager.unload(6);
        SoundManager.unload(10);
        SoundManager.unload(11);
        SoundManager.unload(12);
        SoundManager.unload(15);
        // When called from step 0 this is false, so saved progress and the stage table stay across
        // a level restart.
        if (releaseCfg) {
            savedProgress = null;
            stageTable = null;
        }
        fonts[3] = null;
        // Resets the load progress counter and releases memory after the references above are
        // cleared.
        loadProgress = 0;
        GameCanvas.releaseMemory();
    }
}
