/*
 * Draws the racing HUD onto one shared static Graphics object and loads and frees the race's
 * assets. Assets are loaded one step per call through stepState. initLayout then sets up the bar
 * geometry and the starting dirty mask. renderFrame runs every frame and repaints only the
 * sections whose dirty bit is set, and most of those only when their value has changed since the
 * last pass. All state is static, so the helpers share the same origin, clip, flags and counters.
 * screenRefresh, set by setState3, decides where the panels are placed and whether one-shot bits
 * are cleared. unloadAssets drops every reference that the load created.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布类，处理界面渲染
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Target of all drawing here. translateOrigin assumes the translation already applied to it
     * equals menuPage and menuRow, so the origin should only be moved through that method.
     */
    static Graphics screenGraphics;
    private static long lastFrameTime;
    private static byte[] dataBuffer;
    static boolean isRunning;
    private static boolean pauseRequested;
    private static long elapsedTime;
    private Image offscreenImage = null;
    private static int[] keyMap;
    private static int gameState;   // 当前游戏状态
    static boolean soundOn;
    private static boolean soundOn3;
    private static int frameDelta;
    private static long lastTickTime;
    private static Image titleImage;
    private static boolean[] switches;
    private static byte[] levelBytes;
    static int selectedItem;
    static boolean suspended;
    private static String title;
    private static byte[][][] layerBytes;
    private static int[][][] mapLayers;
    private static boolean altUnits;
    private static int cameraX;
    private static int cameraY;
    static SpriteSheet[] sprites;
    private static byte[][] spriteBytes;
    private static Image[][] spriteImages;
    private static Image messageImage;
    private static Graphics messageGraphics;
    private static int[] spriteIds;
    private static SpriteSheet[] fonts;
    static SpriteSheet activeSprite;
    private static int loadStep;
    private static int[] imgs;
    private static Image imgBackground;
    private static SpriteSheet spriteBackground;
    private static int bgColor;
    private static Image[][] tileImages;
    static int viewX;
    static int viewY;
    private static int accentColor;
    private static short[] tileIndices;
    static int viewWidth;
    static int viewHeight;
    static int[] mapType;
    static int[] mapData;
    static byte[] mapTypeNew;
    static int difficulty;
    private static int lapTimeFlashTimer;
    private static boolean blinkOn;
    private static int blinkTimer;
    private static byte[] tileFlags;
    private static short[][][] tileLayers;
    static short[][] tileRows;
    private static int[] objectData;
    private static int[][] objectTable;
    private static byte[] objectTypes;
    static short[][] routeX;
    static short[][] routeY;
    static int[] spriteOffsets;
    static int[] spriteSizes;
    static byte[] propTypes;
    static short[] propX;
    static short[] propY;
    static byte[] propFlags;
    private static int[] indexBase;
    static int[] trackX;
    static int[] trackY;
    static int[] trackAngle;
    static int[] trackWidth;
    static int[] trackSpeed;
    static int[] trackFlags;
    private static int[] checkpointX;
    private static int[] checkpointY;
    private static int[] checkpointAngle;
    private static int[] checkpointOrder;
    private static short[] roadsideLeft;
    private static Sprite2[][] leftObjects;
    private static short[] roadsideRight;
    private static Sprite2[][] rightObjects;
    private static int[] bonusX;
    private static int[] bonusY;
    private static int[] bonusType;
    private static int[] decorIds;
    private static short[] decorX;
    private static short[] decorY;
    private static int[] sparkX;
    private static int[] sparkY;
    private static int[] sparkLife;
    static Sprite2 player;
    static Sprite2 rival;
    static Sprite2 ghost;
    static Sprite2[] opponents;
    static int difficulty2;
    private static int keyState;
    private static int overlayTimer;
    static int lapCount;
    private static int effectDuration;
    /**
     * Positive while an effect is running. queueEffect checks effectPriority only while this is
     * above zero.
     */
    private static int effectTimeLeft;
    private static int effectX;
    private static int effectY;
    private static int effectStep;
    private static int effectPriority;
    /**
     * Together with menuRow, this holds the translation currently applied to screenGraphics, as
     * kept up to date by translateOrigin.
     */
    private static int menuPage;
    private static int menuRow;
    private static int popupId;
    private static int popupTimer;
    private static int popupFrame;
    private static int lastLevel2;
    private static int lastRecord;
    /**
     * Set at the end of each mode-2 frame. While it is false, every change-only section repaints
     * even if its value has not changed.
     */
    private static boolean wasShown;
    public static int dirtyFlags;   // 脏标记（需要重绘的区域）
    private static int drawFlags;
    private static int energy;
    /**
     * Horizontal offset added to or taken from each panel's x. It is 100 in modes 0 and 1, which
     * moves the panels outside the 176-wide clip (the counter panel lands at x 276, for example),
     * and 0 in mode 2.
     */
    private static int energyBarWidth;
    private static int energyBarWidth2;
    /**
     * Mode stored by setState3. Mode 1 makes the next frame redraw everything, mode 0 returns
     * right after the outer bands, and mode 2 clears one-shot bits and records the frame as shown.
     */
    private static int screenRefresh;
    private static int bestStage;
    private static int primaryLow;
    private static int primaryHigh;
    private static int secondaryLow;
    private static int secondaryHigh;
    private static int chargeDisplay;
    private static int charge;
    private static int barW1;
    private static int barW2;
    private static int chargeDisplayLast;
    private static int primaryWidth;
    private static int secondaryWidth;
    private static Hud hud;
    private static String message;
    private static int messageArg;
    private static int messageElapsed;
    private static int gaugeValue;
    private static int gaugeMax;
    private static int gaugeShown;
    private static boolean menuActive;
    private static int gaugeStyle;
    private static int coinCount;
    private static int coinCountStart;
    private static int coinCountShown;
    private static int[] gearFrames;
    private static int[] digitFrames;
    private static Hud digitBox;
    private static String levelLabel;
    private static int ammoIcon;
    private static int maxAmmo;
    private static int ammoScale;
    private static int ammo;
    private static int lastAmmo;
    private static int idleTicks;
    private static int idleLimit2;
    private static int timerW;
    private static int timerH;
    private static int lastTimer;
    private static int challengeType;
    private static boolean ghostEnabled;
    static boolean rivalEnabled;
    private static int currentPack;
    private static int[] lapTimes;
    private static int bestLapTime;
    private static int lastSelected;
    static boolean debugMode;
    private static boolean customSplit;
    static int levelScoresY;
    private static int splitPercent;
    private static StringBuffer timeText;
    private static int frameCounter;

    /**
     * Frees everything the load steps and initLayout created. It releases the DataReader groups
     * and packs first, then nulls the level arrays, then calls release() on the sprites, and
     * finally lets the garbage collector reclaim it all.
     */
    private static void unloadAssets() {
        imgs = null;
        screenRefresh = 0;
        DataReader.releaseGroup(0);
        DataReader.releaseBuffers(0);
        DataReader.releasePack(currentPack);
        DataReader.releasePack(4);
        DataReader.releasePack(5);
        DataReader.releasePack(6);
        // 释放所有游戏对象数组
        indexBase = null;
        trackX = null;
        trackY = null;
        trackAngle = null;
        trackWidth = null;
        trackSpeed = null;
        trackFlags = null;
        checkpointX = null;
        checkpointY = null;
        checkpointAngle = null;
        checkpointOrder = null;
        roadsideLeft = null;
        roadsideRight = null;
        // Inner rows are nulled before the outer array so that no other holder of a row keeps the
        // whole table alive.
        if (leftObjects != null) {
            for (int i = 0; i < leftObjects.length; i++) {
                leftObjects[i] = null;
            }
            leftObjects = null;
        }
        if (rightObjects != null) {
            for (int i = 0; i < rightObjects.length; i++) {
                rightObjects[i] = null;
            }
            rightObjects = null;
        }
        bonusX = null;
        bonusY = null;
        bonusType = null;
        imgBackground = null;
        spriteBackground = null;
        mapType = null;
        mapData = null;
        mapTypeNew = null;
        decorIds = null;
        decorX = null;
        decorY = null;
        spriteOffsets = null;
        spriteSizes = null;
        tileIndices = null;
        if (routeX != null) {
            for (int i = 0; i < routeX.length; i++) {
                routeX[i] = null;
            }
            routeX = null;
        }
        if (routeY != null) {
            for (int i = 0; i < routeY.length; i++) {
                routeY[i] = null;
            }
            routeY = null;
        }
        propTypes = null;
        propX = null;
        propY = null;
        propFlags = null;
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                if (tileImages[i] != null) {
                    for (int j = 0; j < tileImages[i].length; j++) {
                        tileImages[i][j] = null;
                    }
                }
                tileImages[i] = null;
            }
            tileImages = null;
        }
        tileFlags = null;
        tileRows = null;
        if (tileLayers != null) {
            for (int i = 0; i < tileLayers.length; i++) {
                if (tileLayers[i] != null) {
                    for (int j = 0; j < tileLayers[i].length; j++) {
                        tileLayers[i][j] = null;
                    }
                    tileLayers[i] = null;
                }
            }
            tileLayers = null;
        }
        sparkX = null;
        sparkY = null;
        sparkLife = null;

        Sprite2.frameData = null;
        Sprite2.frameOffsets = null;
        Sprite2.frameWidths = null;
        Sprite2.frameHeights = null;

        activeSprite = null;

        if (player != null) {
            player.release();
            player = null;
        }

        // rival and ghost are released only when their feature flag is set. If the flag is off,
        // the reference is left as it is.
        if (rivalEnabled && rival != null) {
            rival.release();
            rival = null;
        }
        if (ghostEnabled && ghost != null) {
            ghost.release();
            ghost = null;
        }
        if (opponents != null) {
            for (int i = 0; i < opponents.length; i++) {
                if (opponents[i] != null) {
                    opponents[i].release();
                    opponents[i] = null;
                }
            }
            opponents = null;
        }
        // 释放动画缓存（若缓存不为空）
        if (Sprite2.animCache != null) {
            for (int i = 0; i < Sprite2.animCache.length; i++) {
                Sprite2.animCache[i] = null;
            }
            Sprite2.animCache = null;
        }
        spriteIds = null;
        if (spriteBytes != null) {
            for (int i = 0; i < spriteBytes.length; i++) {
                spriteBytes[i] = null;
            }
            spriteBytes = null;
        }
        if (spriteImages != null) {
            for (int i = 0; i < spriteImages.length; i++) {
                spriteImages[i] = null;
            }
            spriteImages = null;
        }
        messageImage = null;
        messageGraphics = null;
        // 释放所有基础精灵（索引0～53）
        DataReader.releaseImages();
        // Only entries 0 to 53 are released. The sprites array itself is kept, so it must be at
        // least 54 long and must be refilled before renderFrame reads sprites[48] to sprites[53]
        // again.
        for (int i = 0; i < 54; i++) {
            if (sprites[i] != null) sprites[i].release();
            sprites[i] = null;
        }
        // 释放游戏对象相关数组
        objectData = null;
        objectTypes = null;
        objectTable = null;
        // 释放地图精灵静态缓存
        Sprite2.tileCache = null;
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
        switch (loadStep) {
            case 1:
                DataReader.open("/3");
                DataReader.readSection(0);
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
        loadStep++;
        return false;
    }

    // 仅当当前没有效果在进行，或新效果的优先级不低于当前效果时才替换
    static void queueEffect(int duration, int x, int y, int priority) {
        // A tie goes to the newcomer. For example, if an effect with priority 3 is running, a
        // request with priority 2 is ignored and one with priority 3 restarts the effect with
        // effectStep back at 1.
        if (effectTimeLeft <= 0 || effectPriority <= priority) {
            effectDuration = duration;
            effectX = x;
            effectY = y;
            effectPriority = priority;
            effectStep = 1;
            effectTimeLeft = duration;
        }
    }

    private static void resetOrigin() {
        // Clearing the time left lets the next queueEffect succeed whatever its priority, and the
        // origin goes back to the untranslated position.
        effectTimeLeft = 0;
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

        barW1 = sprites[50].frameWidth(0);
        barW2 = sprites[50].frameHeight(0);

        // Percentage of the split given to the secondary bar. Without customSplit both sides get
        // 50.
        int value = customSplit ? DataReader.limit(splitPercent, 100) : 50;

        // Weights are in 4096 fixed point. A split of 50 gives 2048 to each side, and 25 gives
        // 3072 to the primary side and 1024 to the secondary side.
        int primaryWeight = 4096 * (100 - value) / 100;
        int secondaryWeight = value * 4096 / 100;

        int primary = clampRange(primaryLow, primaryHigh, primaryWeight) * 3;
        int secondary = clampRange(secondaryLow, secondaryHigh, secondaryWeight);

        // clampRange results are treated as percentages of the frame width of sprites[50]. A
        // result of 50 with barW1 60 gives a width of 30.
        primaryWidth = primary * barW1 / 100;
        secondaryWidth = secondary * barW1 / 100;

        hud = new Hud(sprites[50], 0, 0, null);
        hud.setAnimation(0, -1);

        chargeDisplay = 0;
        charge = 0;

        // Both counters start from the same stored value, so they are equal at the start of the
        // level.
        coinCountStart = coinCount = DataReader.readValue(0);

        digitBox = new Hud(sprites[52], 0, 0, null);
        digitBox.setAnimation(0, -1);

        // Divisor for the idle timer fill in renderFrame, so it must stay nonzero.
        idleLimit2 = 728;
        idleTicks = 0;
        timerW = sprites[51].frameWidth(1);
        timerH = sprites[51].frameHeight(1);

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
        if (screenRefresh == 1) wasShown = false;

        // Resets the translation first, so that every coordinate below is absolute.
        translateOrigin(0, 0);

        setClipRect(0, 0, 176, 208);

        if (overlayTimer > 0) {
            sprites[26].drawFrame(screenGraphics, 3, 88, 104, 0);
        }

        // Repaints the top band, the bottom band and the bottom sprite. It then rebuilds the dirty
        // mask from levelScoresY plus 0x800. soundOn3 is a one-shot request for this repaint,
        // which is set when a message expires.
        if (soundOn || !wasShown || soundOn3) {
            screenGraphics.setColor(bgColor);
            fillClippedRect(0, 0, 176, 36);
            screenGraphics.setColor(accentColor);
            fillClippedRect(0, 184, 176, 24);
            if (gameState != 98 || keyState != 4) {
                sprites[30].drawFrame(screenGraphics, 8, 1, 206, 0);
            }
            updateStatusFlags();
            dirtyFlags = levelScoresY | 0x800;
            soundOn3 = false;
            wasShown = false;
            soundOn = true;
        }

        // In mode 0 only the outer bands are painted, and the panel sections are skipped.
        if (screenRefresh == 0) {
            return;
        }

        if ((dirtyFlags & 0x0001) != 0) {
            screenGraphics.setColor(bgColor);
            screenGraphics.fillRect(1, 0, 25, 23);
            int iconX = difficulty2 + 1;
            fonts[1].drawFrame(screenGraphics, iconX + 145, 1, 0, 0);
            drawText("/", 1, 30, 1, 17);
            drawText(new StringBuffer().append("").append(difficulty + 1).toString(), 1, 33, 1, 20);
            clearFlags(1);
        }

        // Redraws only when the whole-pixel charge width changes, while the bar is full, or on the
        // first shown frame.
        if ((dirtyFlags & 0x0008) != 0
                && (DataReader.fixedToInt(chargeDisplay) != chargeDisplayLast || isChargeFull() || !wasShown)) {
            int xx = 14;
            int yy = 193;
            if (isChargeFull()) {
                hud.setPosition(xx, yy);
                hud.draw();
            } else {
                sprites[50].drawFrame(screenGraphics, 0, xx, yy, 0);
                int saveRx, saveRy, saveRw, saveRh;
                saveRx = screenGraphics.getClipX();
                saveRy = screenGraphics.getClipY();
                saveRw = screenGraphics.getClipWidth();
                saveRh = screenGraphics.getClipHeight();
                // 按当前数值裁剪填充部分
                setScreenClip(xx, yy, DataReader.fixedToInt(chargeDisplay), barW2);
                sprites[50].drawFrame(screenGraphics, 1, xx, yy, 0);
                setScreenClip(saveRx, saveRy, saveRw, saveRh);
            }
            chargeDisplayLast = DataReader.fixedToInt(chargeDisplay);
        }

        // ==================== 进度条绘制 ====================
        if ((dirtyFlags & 0x0002) != 0 && (gaugeValue != gaugeShown || !wasShown)) {
            int barX = 46 + energyBarWidth2;
            int barY = 6;
            if (menuActive) {
                sprites[48].drawFrame(screenGraphics, 6, barX, barY, 0); // 底框

                int saveRx, saveRy, saveRw, saveRh;
                // 保存当前裁剪区域
                saveRx = screenGraphics.getClipX();
                saveRy = screenGraphics.getClipY();
                saveRw = screenGraphics.getClipWidth();
                saveRh = screenGraphics.getClipHeight();
                // The fill is 62 pixels at gaugeMax. A gauge at half of its maximum shows 31
                // pixels.
                int fillWidth = (gaugeValue * 62) / gaugeMax;
                setScreenClip(barX + 10, barY + 3, fillWidth, 11);
                sprites[48].drawFrame(screenGraphics, 7, barX, barY, 0);
                setScreenClip(saveRx, saveRy, saveRw, saveRh);

                // 按数值所在的三分段选择状态帧（0～2）
                int levelDiv = gaugeMax / 3;
                // Example: with gaugeMax 300, a value of 150 gives level 1 and 300 gives level 3,
                // which is capped to 2. gaugeMax below 3 makes levelDiv zero, so it must be at
                // least 3 whenever menuActive is set.
                int level = gaugeValue / levelDiv;
                if (level > 2) {
                    level = 2;
                }
                sprites[48].drawFrame(screenGraphics, level + 0, barX, barY, 0);

                String a = new StringBuffer().append("").append(DataReader.fixedToInt(gaugeValue)).append("/")
                        .append(DataReader.fixedToInt(gaugeMax)).toString();
                fonts[0].drawString(screenGraphics, a, barX + 10 + 62 - 5, barY + 7, 24);
            }
            // Recorded even when menuActive is false, so no redraw happens until the value changes
            // again.
            gaugeShown = gaugeValue;
        }

        // ==================== 金币绘制 ====================
        if ((dirtyFlags & 0x0010) != 0) {
            // Bit 0x4000 chooses the panel variant, 1 or 4, passed to drawCounterPanel. Both
            // variants redraw only when the coin count changes or the frame is not yet shown.
            if ((dirtyFlags & 0x4000) != 0) {
                if (coinCount != coinCountShown || !wasShown) {
                    drawCounterPanel(176 + energyBarWidth, 1);
                    coinCountShown = coinCount;
                }
            } else {
                if (coinCount != coinCountShown || !wasShown) {
                    drawCounterPanel(176 + energyBarWidth, 4);
                    coinCountShown = coinCount;
                }
            }
        }

        if ((dirtyFlags & 0x4000) != 0) {
            if ((dirtyFlags & 0x1000) != 0) {
                int xOffset = 100 + energyBarWidth;
                if ((dirtyFlags & 0x10) != 0) {
                    drawIndicator(xOffset, 12);
                } else {
                    drawIndicator(xOffset, 1);
                }
            }
        }

        // ==================== 计时绘制 ====================
        if ((dirtyFlags & 0x0100) != 0) {
            int xx, yy;
            xx = 100 + energyBarWidth;
            yy = 1;
            int iconW = sprites[53].frameHeight(2);
            sprites[53].frameWidth(2);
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
            if (player.lap == 1 && challengeType != 7) {
                laneW = betterThanLall ? 1 : 0;
            } else {
                laneW = bestLapTime != lastSelected ? 1 : 0;
            }
            if (soundOn) {
                sprites[53].drawFrame(screenGraphics, 2, xx, yy, 0);
                fonts[0].drawString(screenGraphics, DataReader.getText(27), xx + 34, yy + 3, 24);
                fonts[0].drawString(screenGraphics, DataReader.getText(28), xx + 34, yy + 15, 24);
            }
            if (soundOn || lapTimeFlashTimer > 0 || betterThanLall) {
                // The upper half and the lower half of the panel frame are redrawn separately, so
                // one row can be cleared without touching the other. The clip is then reset to the
                // full area.
                screenGraphics.setClip(136, 1, 40, iconW / 2);
                sprites[53].drawFrame(screenGraphics, 2, xx, yy, 0);
            }
            if (soundOn || laneW != 0) {
                screenGraphics.setClip(136, 1 + iconW / 2, 40, iconW / 2);
                sprites[53].drawFrame(screenGraphics, 2, xx, yy, 0);
            }
            screenGraphics.setClip(0, 0, 176, 208);

            if (lapTimeFlashTimer > 0) {
                lapTimeFlashTimer -= frameDelta;
                int currentLapIndex = player.lap;
                int tmp;
                // Picks the last completed lap. On lap 3 this is lapTimes[1], past the final lap
                // it is the last entry, and before lap 2 it is 0.
                if (currentLapIndex < 2) {
                    tmp = 0;
                } else if (currentLapIndex > lapCount) {
                    tmp = lapTimes[lapCount - 1];
                } else {
                    tmp = lapTimes[currentLapIndex - 2];
                }
                formatTimeMillis(tmp, true, true, false);
                // 闪烁显示上一圈成绩
                if (blinkTimer > 0) {
                    blinkTimer -= frameDelta;
                } else {
                    blinkOn = !blinkOn;
                    blinkTimer = Config.blinkDelay;
                }
                if (blinkOn) {
                    fonts[0].drawString(screenGraphics, new StringBuffer().append("").append(timeText).toString(), xx + 57, yy + 3, 17);
                }
            } else if (soundOn || betterThanLall) {
                formatTimeMillis(getSpeedLevel(), true, true, false);
                fonts[0].drawString(screenGraphics, new StringBuffer().append("").append(timeText).toString(), xx + 57, yy + 3, 17);
                // Stores what was drawn, so the next comparison only reacts to changes.
                lastRecord = getSpeedLevel();
            }
            if (soundOn || laneW != 0) {
                // Before the first lap starts, timeText keeps whatever the last format call left
                // in it.
                if (player.lap != 0) {
                    formatTimeMillis(bestLapTime, true, true, false);
                }
                fonts[0].drawString(screenGraphics, new StringBuffer().append("").append(timeText).toString(), xx + 57, yy + 15, 17);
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
            if ((laps = player.lap) == 0) {
                laps = 1;
            } else if (player.lap > lapCount) {
                laps = lapCount;
            }
            sprites[53].frameHeight(3);
            int offset;
            // Without the timer bit in drawFlags, the lap panel moves up 24 pixels into the
            // timer's place.
            if ((drawFlags & 0x0100) != 0) {
                offset = 0;
            } else {
                offset = 24;
            }
            sprites[53].drawFrame(screenGraphics, 3, xx, yy - offset, 0);
            fonts[0].drawString(screenGraphics, DataReader.getText(29), xx + 34, yy + 27 - offset, 24);
            fonts[0].drawString(screenGraphics, new StringBuffer().append("").append(laps).append(" / ").append(lapCount).toString(), xx + 57,
                    yy + 27 - offset, 17);
            clearFlags(0x0200);
        }
        // ==================== 速度表绘制 ====================
        if ((dirtyFlags & 0x1000) != 0) {
            int yy = 140 + energyBarWidth + 40;
            int value = scaleValue(player.speed);
            if (value < 0) {
                value = 0;
            }
            // 数值变化较小时不重绘，避免数字频繁跳动
            if (value <= 30 || Math.abs(value - lastLevel2) >= 10 || soundOn) {
                lastLevel2 = value;
                sprites[52].drawFrame(screenGraphics, 0, 129, yy, 0);
                sprites[52].drawFrame(screenGraphics, altUnits ? 21 : 22, 129, yy, 0);
                sprites[52].drawFrame(screenGraphics, gearFrames[Sprite2.gear], 154, yy + 13, 0);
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
                    sprites[52].drawFrame(screenGraphics, digitFrames[p1000], 124, yy + 18, 0);
                }
                if (p100 > 0 || p1000 > 0) {
                    sprites[52].drawFrame(screenGraphics, digitFrames[p100], 128, yy + 18, 0);
                }
                sprites[52].drawFrame(screenGraphics, digitFrames[p10], 132, yy + 18, 0);

                int xo = 25;
                int x = 0;
                // The needle tip is 12 pixels from the hub in the direction given by cameraX. The
                // tip's y is capped at yy plus 25.
                x = DataReader.fixedToInt(DataReader.sin(cameraX) * 12);
                xo = xo + x;

                int xmax = 24;
                int xint = 0;
                xint = DataReader.fixedToInt(DataReader.cos(cameraX) * 12);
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
        if ((dirtyFlags & 0x0080) != 0 && (ammo != lastAmmo || !wasShown)) {
            // Subtracting the offset moves this panel left and out of the clip in modes 0 and 1.
            int xx = 4 - energyBarWidth;
            int yy = 3;
            if (ammo > 0) {
                sprites[49].drawFrame(screenGraphics, ammoIcon, xx, yy, 0);

                fonts[0].drawString(screenGraphics, levelLabel, xx + 49, yy + 6, 17);
                int v = ammoScale * ammo / maxAmmo;
                fonts[0].drawString(screenGraphics, new StringBuffer().append("").append(v).append(" ").append(DataReader.getText(altUnits ? 34 : 25)).toString(), xx + 49, yy + 17, 17);
            }
            lastAmmo = ammo;
        }

        if ((dirtyFlags & 0x0400) != 0) {
            int xx = 99 - energyBarWidth;
            int yy = 3;
            sprites[51].drawFrame(screenGraphics, 1, xx, yy, 0);

            int saveRx, saveRy, saveRw, saveRh;
            // 保存当前裁剪区域
            saveRx = screenGraphics.getClipX();
            saveRy = screenGraphics.getClipY();
            saveRw = screenGraphics.getClipWidth();
            saveRh = screenGraphics.getClipHeight();
            // The clip starts lower as idleTicks grows, so the fill shrinks from the top. With
            // timerH 40, 364 of 728 ticks starts the clip 20 pixels down.
            int fillWidth = timerH * idleTicks / idleLimit2;
            setScreenClip(xx, yy + fillWidth, timerW, timerH);
            sprites[51].drawFrame(screenGraphics, 0, xx, yy, 0);
            setScreenClip(saveRx, saveRy, saveRw, saveRh);

            sprites[51].drawFrame(screenGraphics, 2, xx, yy, 0);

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
                    sprites[25].drawFrame(screenGraphics, 0, xx, yy, 0);
                    fonts[0].setStyle(0);
                    fonts[0].drawString(screenGraphics, DataReader.getText(popupId), xx, yy + 4, 17);
                    popupTimer -= frameDelta;
                } else {
                    int maxFrame = sprites[25].frameCount(0);
                    sprites[25].drawAnimFrame(screenGraphics, 0, popupFrame++, xx, yy, 0);
                    if (popupFrame >= maxFrame) {
                        popupId = -1;
                    }
                }
            }
        }
        // ==================== 消息显示绘制 ====================
        if (message != null && !suspended) {
            int delta = frameDelta;
            // 处理消息自动消失
            if (messageArg > 0 && (messageElapsed += delta) >= messageArg) {
                message = null;
                messageArg = 0;
                messageElapsed = 0;
                soundOn3 = true;
                debugMode = false;
            }
            if (message != null) {
                setScreenClip(0, 0, 176, 208);
                int yy = 0;
                if (debugMode) yy = 50;
                // Draws the pre-rendered message centred on x 88 (HCENTER|TOP), 50 pixels lower in
                // debugMode.
                screenGraphics.drawImage(messageImage, 88, yy + 2, 17);
            }
        }
        // Only a drop below the stored value triggers the title, once for each new low.
        if (difficulty2 < bestStage) {
            bestStage = difficulty2;
            showTitle(DataReader.getText(55), 0x2000, 0);
        }
        // Only mode-2 frames count as shown, which turns on the change-only checks above from the
        // next frame onward.
        if (screenRefresh == 2) {
            wasShown = true;
        }
    }

    private static void clearFlags(int flags) {
        // Outside mode 2 the bits stay set, so one-shot sections such as the lap panel are drawn
        // again every frame.
        if (screenRefresh == 2) {
            dirtyFlags &= ~flags;
        }
    }

    private static boolean isPlaying(int state) {
        // The result depends only on screenRefresh and is true just in mode 2.
        if (2 == screenRefresh) {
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
        screenRefresh = mode;
    }

}
