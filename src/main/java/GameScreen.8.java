/**
 * Drives several game screens through static handlers that each take a state code: 0 sets the
 * screen up, 1 reads keys and advances timers, 2 paints, and 3 drops the screen's references. All
 * handlers share one pool of static fields, so the texts, wrap tables and sprites set in state 0
 * are what state 2 paints and state 3 clears. The item menu filters fourteen item records into a
 * cursor list and lets the player jump between three item groups. The tip screen shows a randomly
 * chosen text above a progress bar, and the message screen reveals its parts in six timed phases.
 * A small tween moves maxLevel toward a target, and a wrapped hint text scrolls one row at a time.
 */
public final class GameScreen extends GameCanvas implements Renderable {
    static int lastValue;
    static int pendingAction;
    static int currentLevel;
    /**
     * Numerator and denominator of the tip screen's progress bar, scaled onto 176 px in
     * runTipScreen state 2.
     */
    static int progressValue;
    static int progressMax;
    static int nextScreen;
    static int level;
    static boolean menuFinished;
    /**
     * Position inside weights, not an item index, of the highlighted menu entry.
     */
    static int cursor3;
    static int cursorPos2;
    static int scrollStep;
    static int phaseIndex;
    static final int[] boardX;
    static boolean inputLocked;
    public static final int[] bonusIds;
    static int listX;
    static int scrollOffset;
    static int screenId;
    static final int rowHeight;
    static int pendingAction2;
    static int dialogWidth;
    static int bonusPoints;
    static int hoverIndex;
    /**
     * Copy of cursor3 taken after each group jump; menu state 1 reloads cursor3 from it.
     */
    static int cursor4;
    static int visibleRows;
    static int pendingCount;
    static int xOffset;
    static int pageCount;
    static int lineScroll;
    static boolean shielded;
    static int menuState2;
    static int itemCount;
    static int dataIndex;
    static int scrollOffset2;
    static int pendingAction3;
    static String headerText;
    static int bannerX;
    /**
     * Body text of the current tip; sampleTable holds its wrap data for a 140 px width.
     */
    static String keyNames;
    static short[] sampleTable;
    static String hintText2;
    static String defaultName;
    /**
     * Holds the tip text when its even id is 32, 34 or 36, and helpTitle holds it otherwise;
     * loadLayout always leaves one of the two null.
     */
    static String nameSuffix;
    static String helpTitle;
    static Sprite fontSmall;
    static Sprite fontMedium;
    static Sprite backSprite;
    static Sprite fontTiny;
    /**
     * Item records of ten ints each, item i starting at i * 10; offset 1 is a string id, 2 a
     * state, 3 a number, 5 and 6 string ids, 7 a score out of five, 8 a percentage and 9 an offset
     * from string id 116.
     */
    static final int[] itemCosts;
    /**
     * Group (0, 1 or 2) of the highlighted item as given by categoryOf; it picks the tab frame and
     * which detail block the menu paints.
     */
    static int bloodAmount;
    static int menuState;
    /**
     * Ascending item indices (0 to 13) that passed shielded2, so entries of one group are always
     * adjacent.
     */
    static int[] weights;
    /**
     * Milliseconds left on the loading screen, counted down by frameTime.
     */
    static int timeLeft;
    static Sprite backgroundSprite;
    static Sprite subtitleFont;
    static String errorMessage;
    static String levelName;
    static String levelHint;
    static String infoText;
    static short[] noteTable;
    static Sprite iconImage;
    /**
     * Current reveal phase of the message screen, 0 to 5; phase 5 is the resting state that stops
     * the timers.
     */
    static int pageIndex;
    /**
     * Milliseconds remaining in the current message phase; each phase refills it in
     * setDialogPhase.
     */
    static int dialogX;
    /**
     * Length of the decorative lines on the message screen, 0 to 146 px.
     */
    static int xOffset2;
    /**
     * Height of the visible band of the icon, 0 to its full frame height.
     */
    static int lastTileX;
    /**
     * Downward offset of the message body text, from 63 px to 0 as phase 4 runs.
     */
    static int bonusTimer;
    static int lockedCount;
    /**
     * Resting top of the message body; lockedCount is the fixed 63 px height of its clip window.
     */
    static int bonusB2;
    static final int tweenSpeed;
    static int[] stateRecords;
    static int[] stateFlags;
    static String textBuffer;
    /**
     * First visible row of the wrapped hint text; maxRows is its total row count.
     */
    static int animTick;
    static int maxRows;
    /**
     * Displayed tween value; bufferSize is its target and itemCount2 its signed per-tick step.
     */
    static int maxLevel;
    static int bufferSize;
    static int itemCount2;
    static final int[] levelTable;
    static int selectedLevel;
    static int stateValue;
    static int markCount;
    static int clearCount;
    static String footerText;
    static String footerText2;
    static String headerText3;
    static int ruleIndex;
    static int[] primaryTable;
    static String bannerText;
    static String titleText;
    /**
     * Shared buffer reused by setMessageText, which clears it before each use.
     */
    public static StringBuffer messageBuffer;
    static boolean hasOffset;
    static boolean hasOffset2;
    static boolean fastMode2;
    static String selectedName;
    static int cheatKey;
    static int selectedValue;
    static int selectedFrame;
    static int bonusValue;
    static int stageIndex;
    static int difficultyLevel;
    static boolean autoAdvance;
    static String resourcePath;
    static Sprite[] fonts;
    static Sprite[] sprites2;
    /**
     * Set whenever a frame must be fully repainted; each paint branch clears it after drawing.
     */
    static boolean needsRedraw;
    static int startLevel;
    static int frameSeed;
    static String bannerText2;
    static int bonusIds2;
    static int[] levelNames2;
    static String[] levelNames;
    static int gameState;
    static boolean fastMode;

    /**
     * Rebuilds weights with only the items that pass shielded2, in ascending order, sized to the
     * exact count found.
     */
    private static void buildIndexList() {
        int[] all = new int[14];
        int cnt = 0;
        // The scratch array has room for all fourteen items; cnt counts how many are kept.
        for (int i = 0; i < 14; i++)
            if (shielded2(i))
                all[cnt++] = i;
        weights = new int[cnt];
        try {
            GameCanvas.copyArray(all, 0, weights, 0, cnt);
        } catch (Exception ignored) {}
    }

    private static int getIndexCount() {
        return weights.length;
    }

    private static int getItemLevel(int idx) {
        // Reads offset 1 of item idx's ten-int record.
        return itemCosts[idx * 10 + 1];
    }

    private static int getItemState(int idx) {
        // A stored state equal to cheatKey is reported as 2; the menu's paint code applies the
        // same mapping.
        int v = itemCosts[idx * 10 + 2];
        return v == cheatKey ? 2 : v;
    }

    private static int getBonusLimit() {
        // Fixed slot 52, which falls on offset 2 of the record for item 5.
        return itemCosts[52];
    }

    private static void refreshCategory() {
        // weights maps the cursor position to the item index before its group is taken.
        int idx = weights[cursor3];
        bloodAmount = categoryOf(idx);
    }

    // Items fall into three groups: index 0, indices 1 to 5, and 6 and above.
    private static int categoryOf(int idx) {
        // A negative index also falls through to group 0.
        if (idx == 0)
            return 0;
        if (idx >= 6)
            return 2;
        if (idx >= 1)
            return 1;
        return 0;
    }

    /**
     * Moves the cursor to the first entry of the previous group. It walks back while the group
     * matches; at the first entry of another group it scans down to index 0 and keeps the lowest
     * entry of that group. With weights [0,2,3,7,9] and cursor3 = 3 (item 7, group 2), item 3 at
     * position 2 is group 1, and the scan settles on position 1 (item 2). If no earlier group
     * exists, the cursor stays put.
     */
    private static void moveBackToCategory() {
        int idx = weights[cursor3];
        int cat = categoryOf(idx);
        int i = cursor3;
        while (i >= 0) {
            int j = weights[i];
            int nc = categoryOf(j);
            if (nc == cat) {
                i--;
                continue;
            }
            cursor3 = i;
            // Entries of one group are adjacent, so the last match in this downward scan is the
            // start of that group.
            int ii = i;
            while (ii >= 0) {
                int kk = weights[ii];
                if (nc == categoryOf(kk))
                    cursor3 = ii;
                ii--;
            }
            break;
        }
        // bloodAmount must follow the new position before the tab is painted, and cursor4 records
        // it for menu state 1.
        refreshCategory();
        cursor4 = cursor3;
    }

    /**
     * Moves the cursor to the first entry of the next group, or leaves it in place if the current
     * group runs to the end. With weights [0,2,3,7,9] and cursor3 = 1 (item 2), it passes item 3
     * and stops at position 3 (item 7).
     */
    private static void moveForwardToCategory() {
        int idx = weights[cursor3];
        int cat = categoryOf(idx);
        int i = cursor3;
        while (i < weights.length) {
            int j = weights[i];
            int nc = categoryOf(j);
            if (nc != cat) {
                cursor3 = i;
                break;
            }
            i++;
        }
        refreshCategory();
        cursor4 = cursor3;
    }

    private static void announceCategory() {
        // Uses the same thresholds as categoryOf: tip 113 for group 2, 112 for group 1 and 111 for
        // group 0.
        int idx = weights[cursor3];
        if (idx >= 6)
            showTip(113);
        else if (idx >= 1)
            showTip(112);
        else
            showTip(111);
    }

    /**
     * Entering state 0 re-derives bloodAmount from the cursor and asks for a repaint; state 1 only
     * records the value.
     */
    private static void setMenuState(int val) {
        switch (val) {
            case 0 :
                refreshCategory();
                needsRedraw = true;
                break;
            case 1 :
                break;
        }
        menuState = val;
    }

    /**
     * Loads the sprites and picks the tip text for the tip screen. Sprites already held in
     * sprites2 and fonts are reused; missing ones are created from archives "/7" and "/4", each
     * closed again after its reads. The text id range then depends on level, fastMode, isFinished,
     * difficultyLevel and gameState.
     */
    private static void loadLayout() {
        // The header sprite and bar sprite load only once; they stay set until runTipScreen state
        // 3 clears them.
        if (fontMedium == null) {
            if (sprites2[5] != null) {
                backSprite = sprites2[3];
                fontMedium = sprites2[5];
                GameCanvas.openArchive("/7");
                fontTiny = createSprite(129, 1, 255, true, false);
                GameCanvas.closeArchive();
            } else {
                GameCanvas.openArchive("/7");
                backSprite = createSprite(3, 1, 255, true, false);
                fontMedium = createSprite(5, 1, 255, true, false);
                fontTiny = createSprite(129, 1, 255, true, false);
                GameCanvas.closeArchive();
            }
        }
        if (fonts[2] != null) {
            fontSmall = fonts[2];
        } else {
            GameCanvas.openArchive("/4");
            fontSmall = createSprite(2, 7, 255, true, true);
            short[] widths = (short[]) GameCanvas.loadResource(6);
            fontSmall.setCharWidths(widths);
            GameCanvas.closeArchive();
        }
        GameCanvas.loadStrings(resourcePath, 0);
        int firstId = 3;
        int lastId = 53;
        // Below level 39, or without fastMode, the range is always 33 to 53, whatever the other
        // checks would pick.
        if (level <= 38 || !fastMode) {
            firstId = 33;
            lastId = 53;
        } else if (isFinished()) {
            firstId = 3;
            lastId = 15;
        } else if (difficultyLevel == 1 || difficultyLevel == 2) {
            int state = gameState;
            switch (state) {
                case 0 :
                    firstId = 17;
                    lastId = 17;
                    break;
                case 2 :
                    firstId = 21;
                    lastId = 21;
                    break;
                case 3 :
                    firstId = 19;
                    lastId = 19;
                    break;
                case 4 :
                    firstId = 23;
                    lastId = 23;
            }
        } else if (difficultyLevel == 0) {
            firstId = 25;
            lastId = 31;
        }
        // A single-id range skips the random pick.
        if (firstId != lastId)
            firstId = GameCanvas.randomBetween(firstId, lastId);
        // Text ids come in pairs: an even id for the title, the next one for the body.
        int eng = 2 * (firstId / 2);
        // Even ids 32 to 36 have no title and show their heading text as nameSuffix. A pick of 35
        // gives eng 34, which sets nameSuffix; a pick of 17 gives eng 16, so string 16 is the
        // title and 17 the body.
        if (eng >= 32 && eng <= 36) {
            helpTitle = null;
            nameSuffix = GameCanvas.getString(eng);
        } else {
            helpTitle = GameCanvas.getString(eng);
            nameSuffix = null;
        }
        keyNames = GameCanvas.getString(eng + 1);
        // The first entry of this wrap table serves as the line count in the layout below.
        sampleTable = fontSmall.wrapText(keyNames, 140);
        hintText2 = GameCanvas.getString(0);
        defaultName = GameCanvas.getString(1);
    }

    /**
     * Tip screen shown while loading runs. State 0 loads the texts and prepares nextScreen; state
     * 1 advances the load; state 2 paints the tip and the bar; state 3 resets nextScreen to 0 and
     * drops every tip text and sprite.
     */
    private static void runTipScreen(int state) throws Exception {
        if (state == 0) {
            setTopBottomText(-1, -1);
            loadLayout();
            prepareScreen(nextScreen);
            resetScreen();
            startLoading();
            needsRedraw = true;
        }
        if (state == 3) {
            nextScreen = 0;
            keyNames = null;
            sampleTable = null;
            hintText2 = null;
            defaultName = null;
            nameSuffix = null;
            helpTitle = null;
            fontSmall = null;
            fontMedium = null;
            backSprite = null;
            fontTiny = null;
        }
        if (state == 1) {
            updateLoading();
            // Keys are read only once menuFinished is set. Any result other than 5 or 11,
            // including no key, advances updateTips by the frame time and passes its result to
            // switchScreen; 5 or 11 call skipLoading instead.
            if (menuFinished) {
                int key;
                if ((key = GameCanvas.readKey()) != 5 && key != 11) {
                    switchScreen(updateTips(GameCanvas.frameTime));
                    needsRedraw = true;
                } else {
                    skipLoading();
                }
            }
        }
        if (state == 2) {
            // The static text is repainted only on request, but the progress bar below is painted
            // every frame.
            boolean redraw = needsRedraw | GameCanvas.forceRepaint;
            GameCanvas.setClip(0, 0, GameCanvas.screenWidth(),
                    GameCanvas.screenHeight());
            if (redraw) {
                GameCanvas.setColor(0);
                GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), 0);
                GameCanvas.fillRect(0, 49, GameCanvas.screenWidth(),
                        GameCanvas.screenHeight() - 49);
                // The header band is clipped to its 49 px height; without a header sprite the band
                // is filled with plain red.
                GameCanvas.setClip(0, 0, GameCanvas.screenWidth(), 49);
                if (backSprite != null)
                    backSprite.drawFrame(GameCanvas.graphics,
                            0, 0, 0, 0);
                else {
                    GameCanvas.setColor(16711680);
                    GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), 49);
                }
                GameCanvas.setClip(0, 0, GameCanvas.screenWidth(),
                        GameCanvas.screenHeight());
                fontTiny.drawFrame(GameCanvas.graphics, 1, 25, 5, 0);
                fontSmall.setPalette(0);
                int lineHeight = fontSmall.charHeight + fontSmall.lineGap;
                int blockHeight = lineHeight * (sampleTable[0] + 2);
                // Centres the block vertically. With a 12 px line height and three wrapped lines,
                // blockHeight is 12 * 5 = 60, (-81 - 60) / 2 truncates to -70, and textY = 123 -
                // 70 + 20 = 73.
                int textY = 123 + (-81 - blockHeight) / 2 + 20;
                if (helpTitle != null) {
                    fontSmall.drawString(GameCanvas.graphics, helpTitle,
                            0, textY, 20);
                    textY += lineHeight * 2;
                }
                // The body is rewrapped at 140 px on every repaint before it is drawn, with a 34
                // px left margin.
                sampleTable = fontSmall.wrapText(keyNames, 140);
                fontSmall.drawWrapped(GameCanvas.graphics, keyNames,
                        sampleTable, 34, textY, 0, sampleTable[0], 20);
                if (nameSuffix != null)
                    fontSmall.drawString(GameCanvas.graphics, nameSuffix,
                            GameCanvas.screenWidth() - 34, textY + blockHeight - lineHeight,
                            24);
                // Before loading finishes the bottom line shows string 0; afterwards it shows
                // string 1, but only while isTimerRunning returns true.
                if (menuFinished) {
                    if (isTimerRunning())
                        fontSmall.drawString(GameCanvas.graphics,
                                defaultName, 2, 180, 20);
                } else
                    fontSmall.drawString(GameCanvas.graphics, hintText2, 2, 180,
                            20);
                needsRedraw = false;
            }
            // Progress bar: the end piece is drawn first, then filled back to the left edge.
            Sprite bar = fontMedium;
            int barStep = bar.frameWidth(0);
            int barHeight = bar.frameHeight(0);
            // Fill is clamped so progressValue beyond progressMax cannot push the bar past 176 px.
            // With progressValue 50 and progressMax 200, fill is 44: the end frame goes at x 47,
            // then frame 0 is tiled leftward from 47 in steps of its width until x drops below 3.
            int fill = 176 * progressValue / progressMax;
            if (fill > 176)
                fill = 176;
            GameCanvas.setColor(6560282);
            GameCanvas.fillRect(0, 202, GameCanvas.screenWidth(), 18);
            // The clip keeps 3 px margins on both sides so tiles never spill over the frame.
            GameCanvas.setClip(3, 205, GameCanvas.screenWidth() - 3 - 3, barHeight);
            bar.drawFrame(GameCanvas.graphics, 1, 3 + fill, 205, 0);
            for (int x = 3 + fill; x >= 3; x -= barStep)
                bar.drawFrame(GameCanvas.graphics, 0, x, 205, 0);
            GameCanvas.setClip(0, 0, GameCanvas.screenWidth(),
                    GameCanvas.screenHeight());
        }
    }

    /**
     * Item menu screen. State 0 puts the cursor on the first filtered item and sizes the list to
     * weights.length. State 1 handles selection, group jumps and key 19. State 2 paints the group
     * tabs and the highlighted item's details, with the hint line redrawn every frame.
     */
    private static void runMenuScreen(int state) throws Exception {
        if (state == 0) {
            showMenu(6, 73, 111);
            setTopBottomText(2, -1);
            cursor3 = 0;
            setMenuState(0);
            // Group 0's tab is forced after setMenuState, whatever group weights[0] belongs to.
            bloodAmount = 0;
            setupList(4, 3, weights.length);
            needsRedraw = true;
            resetHintScroll();
            setHintId(370);
        }
        if (state == 1) {
            setRange(0, 7);
            headerText2(0);
            int key = GameCanvas.readKey();
            // Keys that isMenuKey rejects only trigger a repaint.
            if (!isMenuKey(key)) {
                needsRedraw = true;
                return;
            }
            switch (menuState) {
                case 0 :
                    if (key == 3 || key == 10 || key == 4 || key == 12) {
                        // When moveSelection reports true, menuState 1 on the next accepted key
                        // reloads cursor3 from cursor4 and announces the group.
                        if (moveSelection(key))
                            setMenuState(1);
                    } else if (key == 1 || key == 8) {
                        // Keys 1 and 8 jump back a group, and keys 2 and 14 jump forward; the
                        // bounds 0 and 2 stop jumps past the first and last groups.
                        if (bloodAmount > 0) {
                            moveBackToCategory();
                            announceCategory();
                            needsRedraw = true;
                        }
                    } else if (key == 2 || key == 14) {
                        if (bloodAmount < 2) {
                            moveForwardToCategory();
                            announceCategory();
                            needsRedraw = true;
                        }
                    } else if (key == 19)
                        setCurrentIndex(19);
                    break;
                case 1 :
                    cursor3 = cursor4;
                    announceCategory();
                    setMenuState(0);
                    break;
            }
        }
        if (state == 2) {
            if (needsRedraw | GameCanvas.forceRepaint) {
                Sprite font = fonts[2];
                int itemIndex = weights[cursor3];
                int base = itemIndex * 10;
                drawMenuFrame();
                sprites2[119].frameHeight(0);
                sprites2[104].drawFrame(GameCanvas.graphics, 0 + bloodAmount, 88, 134, 0);
                // The value passed for the current group's tab is 230, and 231 for the other two.
                int firstTab = bloodAmount == 0 ? 230 : 231;
                font.drawString(GameCanvas.graphics, GameCanvas.getString(126), firstTab, 75, 20);
                int secondTab = bloodAmount == 1 ? 230 : 231;
                font.drawString(GameCanvas.graphics, GameCanvas.getString(127), secondTab, 112, 20);
                int thirdTab = bloodAmount == 2 ? 230 : 231;
                font.drawString(GameCanvas.graphics, GameCanvas.getString(128), thirdTab, 155, 20);
                // Group 0 shows the selectedName, selectedValue and selectedFrame fields instead
                // of an item record.
                if (bloodAmount == 0) {
                    sprites2[105].drawFrame(GameCanvas.graphics, cheatKey, 45, 54, 0);
                    font.drawString(GameCanvas.graphics, new StringBuffer().append(GameCanvas.getString(88))
                            .append(" ").append(selectedName).toString(), 45, 87, 20);
                    font.drawString(GameCanvas.graphics, new StringBuffer().append(GameCanvas.getString(90))
                            .append(" ").append(selectedValue).toString(), 45, 100, 20);
                    sprites2[106].drawFrame(GameCanvas.graphics, selectedFrame, 45, 113, 0);
                } else {
                    // Reads the item's state the same way getItemState does, mapping a cheatKey
                    // value to frame 2.
                    int itemState = itemCosts[base + 2];
                    if (itemState == cheatKey)
                        itemState = 2;
                    sprites2[105].drawFrame(GameCanvas.graphics, itemState, 45, 54, 0);
                    font.drawString(GameCanvas.graphics, new StringBuffer().append(GameCanvas.getString(88))
                            .append(" ").append(GameCanvas.getString(itemCosts[base + 1])).toString(),
                            45, 87, 20);
                    font.drawString(GameCanvas.graphics, new StringBuffer().append(GameCanvas.getString(90))
                            .append(" ").append(itemCosts[base + 3]).toString(), 45,
                            100, 20);
                    font.drawString(GameCanvas.graphics, new StringBuffer().append(GameCanvas.getString(106))
                            .append(" ").append(GameCanvas.getString(itemCosts[base + 5])).toString(),
                            45, 113, 20);
                    font.drawString(GameCanvas.graphics, new StringBuffer().append(GameCanvas.getString(107))
                            .append(" ").append(GameCanvas.getString(itemCosts[base + 6])).toString(),
                            45, 126, 20);
                    // Offset 7 is shown as a score out of 5, offset 8 as a percentage, and offset
                    // 9 picks a string counted from id 116.
                    font.drawString(GameCanvas.graphics,
                            new StringBuffer().append(GameCanvas.getString(108)).append(" ")
                            .append(itemCosts[base + 7]).append("/5").toString(), 45, 138, 20);
                    font.drawString(GameCanvas.graphics,
                            new StringBuffer().append(GameCanvas.getString(109)).append(" ")
                            .append(itemCosts[base + 8]).append("%").toString(), 45, 151, 20);
                    font.drawString(GameCanvas.graphics,
                            new StringBuffer().append(GameCanvas.getString(110)).append(" ")
                            .append(GameCanvas.getString(116 + itemCosts[base + 9])).toString(),
                            45, 165, 20);
                }
                sprites2[119].drawFrame(GameCanvas.graphics, 2, 0, 192, 0);
                drawMenuFooter();
                needsRedraw = false;
            }
            // The strip behind the hint line is repainted every frame so the scrolling hint at y
            // 196 draws over a clean background.
            sprites2[119].drawFrame(GameCanvas.graphics, 2, 0, 194, 0);
            drawHintLine(196);
        }
    }

    /**
     * Loads the loading screen's sprite, font and two strings only when they are null, reusing
     * sprites2[1] and fonts[2] when those are present.
     */
    private static void loadIcons() {
        if (subtitleFont == null) {
            if (sprites2[1] != null)
                subtitleFont = sprites2[1];
            else {
                GameCanvas.openArchive("/7");
                subtitleFont = createSprite(1, 1, 255, true, true);
                GameCanvas.closeArchive();
            }
        }
        if (backgroundSprite == null) {
            if (fonts[2] != null)
                backgroundSprite = fonts[2];
            else {
                GameCanvas.openArchive("/4");
                backgroundSprite = createSprite(2, 7, 255, true, true);
                short[] widths = (short[]) GameCanvas.loadResource(6);
                backgroundSprite.setCharWidths(widths);
                GameCanvas.closeArchive();
            }
        }
        // Strings 351 and 355 come from bank 1 of resourcePath and are shown in upper case.
        if (errorMessage == null || levelName == null) {
            GameCanvas.loadStrings(resourcePath, 1);
            errorMessage = GameCanvas.getString(351);
            errorMessage = errorMessage.toUpperCase();
            levelName = GameCanvas.getString(355);
            levelName = levelName.toUpperCase();
        }
    }

    /**
     * Loading screen. It shows two wrapped, centred lines around a centred sprite for 3000 ms,
     * then switches to index 5. State 3 drops its references and calls releaseResources.
     */
    private static void runLoadingScreen(int state) throws Exception {
        if (state == 0) {
            loadIcons();
            timeLeft = 3000;
            needsRedraw = true;
        }
        if (state == 1) {
            // frameTime is in the same milliseconds as timeLeft, so a frame that overshoots zero
            // still ends the wait.
            timeLeft -= GameCanvas.frameTime;
            if (timeLeft <= 0)
                setCurrentIndex(5);
        }
        if (state == 2 && (needsRedraw || GameCanvas.forceRepaint)) {
            GameCanvas.setColor(16777215);
            GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(),
                    GameCanvas.screenHeight());
            backgroundSprite.setPalette(1);
            // Both texts are wrapped to the full 176 px width and centred on the screen's midline.
            short[] topLines = backgroundSprite.wrapText(errorMessage, 176);
            backgroundSprite.drawWrapped(GameCanvas.graphics, errorMessage,
                    topLines, GameCanvas.screenWidth() >> 1, 20, 0, -1, 17);
            subtitleFont.drawFrame(GameCanvas.graphics, 0,
                    (GameCanvas.screenWidth() >> 1) - (subtitleFont.frameWidth(0) >> 1), 60, 0);
            short[] bottomLines = backgroundSprite.wrapText(levelName, 176);
            backgroundSprite.drawWrapped(GameCanvas.graphics, levelName,
                    bottomLines, GameCanvas.screenWidth() >> 1, 80, 0, -1, 17);
            needsRedraw = false;
        }
        if (state == 3) {
            backgroundSprite = null;
            subtitleFont = null;
            errorMessage = null;
            levelName = null;
            GameCanvas.releaseResources();
        }
    }

    /**
     * Starts play from a fixed setup: level 8, gameState 5 and a one-entry level list whose name
     * comes from lookupPrimary(8). It then moves to index 12.
     */
    private static void startGame() {
        startLevel = 8;
        gameState = 5;
        findStartRule();
        bonusIds2 = 0;
        levelNames2 = new int[1];
        levelNames = new String[1];
        levelNames2[0] = 8;
        levelNames[0] = GameCanvas.getString(lookupPrimary(8));
        frameSeed = cheatKey;
        bannerText2 = GameCanvas.getString(475);
        setPosition(2, 43);
        setCurrentIndex(12);
    }

    /**
     * Enters a reveal phase. dialogX is the phase's length in milliseconds: 500 for phase 0, 700
     * for phases 1 to 3 and 1000 for phase 4. Phase 0 hides every element. Phase 5 sets all of
     * them to their final values, which is how a key press skips the animation.
     */
    private static void setDialogPhase(int phase) {
        switch (phase) {
            case 0 :
                dialogX = 500;
                xOffset2 = 0;
                lastTileX = 0;
                bonusTimer = 63;
                break;
            case 1 :
                dialogX = 700;
                break;
            case 2 :
                dialogX = 700;
                break;
            case 3 :
                // Phase 3 fixes the lines at full length, since phase 2 may end short of 146 when
                // frameTime overshoots.
                xOffset2 = 146;
                dialogX = 700;
                break;
            case 4 :
                dialogX = 1000;
                lastTileX = iconImage.frameHeight(0);
                break;
            case 5 :
                dialogX = 0;
                xOffset2 = 146;
                lastTileX = iconImage.frameHeight(0);
                bonusTimer = 0;
        }
        pageIndex = phase;
    }

    /**
     * Interpolates the current phase's element from the time left. In phase 2 with dialogX 350,
     * the lines are 146 * 350 / 700 = 73 px. In phase 4 with dialogX 500, the text offset is 63 *
     * 500 / 1000 = 31 px.
     */
    private static void updateDialogProgress() {
        switch (pageIndex) {
            case 2 :
                xOffset2 = 146 * (700 - dialogX) / 700;
                break;
            case 3 : {
                int iconHeight = iconImage.frameHeight(0);
                lastTileX = iconHeight * (700 - dialogX) / 700;
                break;
            }
            case 4 :
                bonusTimer = 63 * dialogX / 1000;
        }
    }

    /**
     * Stage message screen. The stage is bonusValue / 20, capped at 4, so bonusValue 57 gives
     * stage 2, strings 467 and 472 and icon sprite 148. Timed phases reveal the title, hint,
     * lines, icon and body in turn. Keys 18, 5 or 11 skip to the end or leave the screen.
     */
    private static void runMessageScreen(int state) throws Exception {
        if (state == 0) {
            int stage = bonusValue / 20;
            if (stage >= 5)
                stage = 4;
            levelHint = GameCanvas.getString(465 + stage);
            infoText = GameCanvas.getString(470 + stage);
            noteTable = fonts[2].wrapText(infoText, 150);
            int lineHeight = fonts[2].charHeight + fonts[2].lineGap;
            int textHeight = lineHeight * noteTable[0];
            // Body taller than the 63 px window starts at its top. Shorter text is centred: 36 px
            // of text gives 141 + (27 >> 1) = 154.
            if (textHeight > 63) {
                bonusB2 = 141;
                lockedCount = 63;
            } else {
                bonusB2 = 141 + (63 - textHeight >> 1);
                lockedCount = 63;
            }
            GameCanvas.openArchive("/7");
            iconImage = createSprite(146 + stage, 1, 255, true,
                    true);
            GameCanvas.closeArchive();
            setDialogPhase(0);
            needsRedraw = true;
            startRun(0, 8, false);
            setTopBottomText(-1, 3);
        }
        if (state == 3) {
            infoText = null;
            levelHint = null;
            iconImage = null;
        }
        if (state == 1) {
            handleListInput(GameCanvas.frameTime, false, 0);
            int key = GameCanvas.readKey();
            // Each phase counts down by frameTime; the next phase refills dialogX, so time
            // overshooting zero is not carried over.
            if (pageIndex != 5) {
                dialogX -= GameCanvas.frameTime;
                if (dialogX <= 0)
                    setDialogPhase(pageIndex + 1);
                updateDialogProgress();
                needsRedraw = true;
            }
            if (key == 18 || key == 5 || key == 11)
                if (pageIndex == 5) {
                    // Leaving starts play through startGame when stageIndex is at most 1;
                    // otherwise it sets position 4, 19, turns on autoAdvance and switches to index
                    // 12.
                    if (stageIndex <= 1) {
                        setState(1);
                        startGame();
                    } else {
                        setPosition(4, 19);
                        autoAdvance = true;
                        setCurrentIndex(12);
                    }
                } else {
                    setDialogPhase(5);
                    needsRedraw = true;
                }
        }
        if (state == 2 && (needsRedraw | GameCanvas.forceRepaint)) {
            GameCanvas.setColor(0);
            GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(),
                    GameCanvas.screenHeight());
            int stage = bonusValue / 20;
            if (stage >= 5)
                stage = 4;
            int titleWidth = 0;
            // Elements are cumulative: each phase keeps drawing everything from earlier phases.
            if (pageIndex >= 0) {
                Sprite titleFont = fonts[0];
                StringBuffer title = new StringBuffer().append(
                        GameCanvas.getString(464));
                titleFont.drawString(
                        GameCanvas.graphics,
                        title.append(" ").append(stage + 1).toString(), 0,
                        9, 20);
                // The underline below uses the width measured on the title just drawn.
                titleWidth = Sprite.lastDrawnWidth();
            }
            if (pageIndex >= 1)
                fonts[2].drawString(GameCanvas.graphics, levelHint,
                        GameCanvas.screenWidth() >> 1, 30, 17);
            GameCanvas.setColor(16777215);
            int underlineX = 9;
            GameCanvas.drawLine(underlineX, 24, underlineX + titleWidth, 24);
            if (pageIndex >= 2) {
                GameCanvas.drawLine(0, 44, 0 + xOffset2, 44);
                GameCanvas.drawLine(0, 50, 0 + xOffset2, 50);
                GameCanvas.drawLine(176 - xOffset2, 190, 176, 190);
                GameCanvas.drawLine(176 - xOffset2, 197, 176, 197);
            }
            int clipX = GameCanvas.getClipX();
            int clipY = GameCanvas.getClipY();
            int clipWidth = GameCanvas.getClipWidth();
            int clipHeight = GameCanvas.getClipHeight();
            if (pageIndex >= 3) {
                int iconWidth = iconImage.frameWidth(0);
                // The >> binds after the subtraction, so the icon is centred in a 176 by 205 area.
                // The clip band, lastTileX tall, is centred the same way, so the icon opens
                // outward from its middle.
                int iconX = 176 - iconWidth >> 1;
                int iconY = 205 - iconImage.frameHeight(0) >> 1;
                GameCanvas.setClip(iconX, 205 - lastTileX >> 1,
                        iconWidth, lastTileX);
                iconImage.drawFrame(GameCanvas.graphics, 0, iconX,
                        iconY, 0);
                GameCanvas.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            if (pageIndex >= 4) {
                // The body is drawn bonusTimer px below its resting place and clipped to the 63 px
                // window, so it slides up into view.
                GameCanvas.setClip(10, 141, 150, lockedCount);
                fonts[2].drawWrapped(GameCanvas.graphics, infoText, noteTable,
                        10, bonusB2 + bonusTimer, 0, noteTable[0], 20);
                GameCanvas.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            needsRedraw = false;
        }
    }

    /**
     * Loads string id into messageBuffer. Longer strings are cut to maxNumbers - 1 characters plus
     * ".", so the result is exactly maxNumbers long: with maxNumbers 10, a 14-character string
     * becomes 9 characters and a dot. Truncation needs maxNumbers of at least 1.
     */
    private static void setMessageText(int id, int maxNumbers) {
        messageBuffer.delete(0, messageBuffer.length());
        messageBuffer.append(GameCanvas.getString(id));
        if (messageBuffer.length() > maxNumbers) {
            messageBuffer.delete(maxNumbers - 1, messageBuffer.length());
            messageBuffer.append(".");
        }
    }

    private static int getRecordCount() {
        // A null record array counts as zero records.
        return stateRecords == null ? 0 : stateRecords.length;
    }

    /**
     * Sets bufferSize as the target and derives the per-tick step by integer division of
     * tweenSpeed by ticks. Ticks below 1 count as 1, and the step is made negative when the target
     * is below the current maxLevel.
     */
    private static void startValueTween(int value, int ticks) {
        if (ticks <= 0)
            ticks = 1;
        itemCount2 = (tweenSpeed / ticks);
        if (value < maxLevel)
            itemCount2 = -itemCount2;
        bufferSize = value;
    }

    /**
     * Moves maxLevel one step and clamps it at the target so it never overshoots. From 10 toward
     * 25 in steps of 6 it goes 16, 22, then 28 clamped to 25, each call returning true; the next
     * call returns false.
     */
    private static boolean tickValue() {
        if (maxLevel != bufferSize) {
            maxLevel += itemCount2;
            if ((itemCount2 < 0 && maxLevel <= bufferSize)
                    || (itemCount2 > 0 && maxLevel >= bufferSize))
                maxLevel = bufferSize;
            return true;
        }
        return false;
    }

    private static void snapValue() {
        maxLevel = bufferSize;
    }

    private static void slideLeft(int eng, int step, int ticks) {
        // The new value is measured from the displayed maxLevel, so a call during a running tween
        // counts from the mid-tween value, not from bufferSize.
        int newVal = maxLevel - step;
        // Level, mark and both lists are rebuilt before the tween starts, so settings are saved
        // only after the state matches the new value.
        setLevel(newVal);
        setMark(eng);
        buildVisibleIndex();
        buildRecordList(newVal);
        startValueTween(newVal, ticks);
        saveSettings();
    }

    private static void slideRight(int eng, int step, int ticks) {
        int newVal = maxLevel + step;
        setLevel(newVal);
        clearMark(eng);
        buildVisibleIndex();
        buildRecordList(newVal);
        startValueTween(newVal, ticks);
        saveSettings();
    }

    /**
     * Appends source to textBuffer, then wraps it at 100 px to count its rows. Copying starts at
     * index 1, so source's first character is not appended. A '0' right after a backslash is
     * written as '1': "a\0b" appends "\1b". Any exception leaves maxRows unchanged, and the scroll
     * position is reset either way.
     */
    private static void buildHintText(String source) {
        try {
            Sprite.wrapBuffer = new short[256];
            for (int pos = 1; pos < source.length(); pos++)
                if (source.charAt(pos - 1) == '\\' && source.charAt(pos - 0) == '0')
                    textBuffer = new StringBuffer().append(textBuffer)
                            .append('1').toString();
                else
                    textBuffer = new StringBuffer().append(textBuffer).append(
                            source.charAt(pos)).toString();
            fonts[2].wrapText(textBuffer, 100);
            // Reads the row count from the shared Sprite.wrapBuffer freshly allocated above.
            maxRows = Sprite.wrapBuffer[0];
        } catch (Exception ignored) {
        }
        animTick = 0;
    }

    /**
     * Scrolls the hint by one row. Keys 1 and 8 move up, and 2 and 14 move down, no further than
     * maxRows - 3. It returns true and plays effect 4 or 5 only when the position actually
     * changed.
     */
    private static boolean handleHintKey(int action) {
        if (action == 1 || action == 8) {
            if (animTick > 0) {
                animTick--;
                playEffect(4);
                return true;
            }
        } else if (action == 2 || action == 14)
            if (animTick < maxRows - 3) {
                animTick++;
                playEffect(5);
                return true;
            }
        return false;
    }
}
