/*
 * Runs several screens of a game on an MIDP canvas, with all state kept in static fields shared by
 * the per-frame methods. Each update method does one-time setup when `initialized` is set, then
 * reads keyStates for the frame, counts timers down by frameDelta, and moves on through setScreen
 * or openScreen. It redraws into screenGraphics only when needsRepaint or dirty is set. The score
 * tally screen walks through timed animation stages (animStage, animTimer, animDelays) that key
 * presses can skip. Menu helpers keep a cursor and a six-row window over an item list and skip
 * entries whose high bit is set, while pushGraphics and popGraphics swap screenGraphics with an
 * off-screen context.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] bufferB;

    private static int pendingCount;

    private static int pendingLimit;

    private static int pendingStart;

    /**
     * Slot 0 holds the cursor that setupItemMenu restores; updateMenu2 zeroes slot 8 before a mode
     * switch.
     */
    private static int[] cursorOffsets;

    private static int cursor;

    private static int lapTimes[];

    private static int choiceCode;

    private static int[] itemIds;

    private static int[] defaultValues;

    static Graphics screenGraphics;

    private static Image backBuffer;

    private static Graphics backGraphics;

    private static long lastFrameTime;

    /**
     * Per-frame key values indexed by key slot; callers test the sign, some reacting to positive
     * entries and others to negative ones.
     */
    static byte[] keyStates;

    private static byte[] saveData;

    /**
     * Amount taken off animTimer and flashTimer each frame.
     */
    private static int frameDelta;

    private Image backBuffer2 = null;

    private static int gameState;

    private static int lastKeyCode;

    private static byte flags2;

    static boolean soundOn;

    private static boolean dirty;

    private static boolean fastForward;

    private static boolean initialized;

    private static int frameDelta2;

    /**
     * Holds the real screen context while pushGraphics has redirected screenGraphics; it has one
     * slot, so pushes cannot nest.
     */
    private static Graphics frontGraphics;

    private static int lastLevel;

    private static Image titleImage;

    private static byte[] footerBytes;

    /**
     * Selection index per menu, kept in 0..count-1 by handleNavigation.
     */
    private static int[] menuSelection2;

    private static boolean canExit;

    private static boolean busy;

    /**
     * Set to true for a menu index whenever handleNavigation changes its selection.
     */
    private static boolean flags[];

    private static byte[] tileData;

    static int gameState2;

    private static int colorIndex;

    static boolean firstRun2;

    private static boolean hasItems;

    private static int[] entryValues;

    private static boolean flagX;

    private static int cameraX;

    static Sprite sprites[];

    private static Image[][] imageSets;

    private static Sprite fonts[];

    static Sprite activeSprite;

    static int cellHeight;

    static int cursorMode;

    static int carLevel;

    private static byte[] compressedB;

    private static int cellCountY;

    private static int[] keyTable;

    private static int cellCountX;

    private static int[] cueLengths;

    static int listY[];

    private static int animTick2;

    private static boolean animDone;

    private static boolean cursorVisible;

    private static String lapTimeText;

    private static int randomSeed;

    private static long hintTime;

    private static int coinCount;

    private static int challengeType;

    private static String messageA;

    private static String messageB;

    private static int pageStart;

    private static int[] dataCounters;

    private static int currentLevel2;

    private static int lapSplits[];

    static boolean debugMode;

    private static int[] choiceList;

    /**
     * Stage durations indexed by animStage, in the same units as frameDelta.
     */
    private static int animDelays[];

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

    private static int subStage;

    private static int cursorRow;

    private static int dialogKind;

    private static int dialogArg;

    private static String labelText;

    private static String subtitleLabel;

    private static boolean firstRun;

    /**
     * Sequence of key slots that must be pressed in order to toggle animDone.
     */
    private static int animOrder[];

    /**
     * Item ids in the low 28 bits; an entry with bit 31 set is skipped by cursor movement.
     */
    private static int menuItemFlags[];

    private static int windowStart;

    private static int itemTotal;

    private static int windowSize;

    private static String optionLabels[];

    private static int rowHeight;

    private static int listHeight;

    private static int rowSpacing;

    private static int columnCount2;

    private static boolean fadeDone;

    private static int nextState;

    private static int leftIcon;

    private static int pendingY;

    private static boolean dragging;

    private static int dragOffset;

    private static int dragLimit;

    /**
     * Set when the screen must be redrawn on this frame; cleared after drawing.
     */
    private static boolean needsRepaint;

    private static int lastTrackId;

    static int carEngineVal;

    private static String messageTitle;

    private static int backgroundOffset;

    private static String[] messageLines;

    private static int messageIndex;

    private static int messageId;

    private static boolean crashed;

    private static int engineLevel;

    private static int brakeLevel;

    private static int gameMode2;

    private static int carBody;

    private static int carSpoiler;

    private static int carInterior;

    private static int carNumber;

    private static int[] pixelBuffer;

    private static int gridSize;

    /**
     * Flat records of five ints: the first is an item id and the fifth a level compared with
     * currentLevel2.
     */
    private static int[] soundTable;

    /**
     * Shared scratch buffer; callers read it back after formatTimeMillis and appendLabel, so its
     * contents last only until the next such call.
     */
    private static StringBuffer textBuilder;

    /**
     * Flat triples of level, candidate level and track, with -1 meaning none.
     */
    private static int[] columnIndex;

    private static int lastTouchX;

    private static int bonusPoints;

    private static int lastSelected2;

    private static int lastTarget;

    private static int continueLevel;

    private static int gcCounter;

    /**
     * Rows of string ids, chosen by stateValue + statusB, each drawn as one line on the tally
     * screen.
     */
    private static int levelText[][];

    /**
     * Runs one frame of the score tally screen. On the first frame it caches the reward, rank and
     * coins, prepares the message, and either seeds the counter from stored progress (fadeDone) or
     * unlocks the next level and track and saves. After that it counts animTimer down through the
     * stages, interpolating offsetA in stages 2 to 4 and currentCount in stage 7, turns key
     * presses into skips or a screen change, and redraws the rows that the current stage has
     * revealed.
     */
    private static void updateFrame2(int tick) {
        if(initialized) {
            isFewMovesLeft();
            advanceAnimStage(0);
            boolean found = false;
            int entry = 0;
            // Scans soundTable five ints at a time; the first record whose fifth int equals
            // currentLevel2 supplies its first int as the item id, otherwise 0 is used.
            do {
                if(entry >= soundTable.length) {
                    break;
                }
                if(soundTable[entry + 4] == currentLevel2) {
                    found = true;
                    break;
                }
                entry += 5;
            } while(true);
            int itemId = found ? soundTable[entry] : 0;
            // Bit 0 of carEngineVal decides whether the current reward counts in baseOffset; the
            // same bit gates the reward banner when drawing.
            if((carEngineVal & 1) != 0) {
                baseOffset = getCurrentReward();
            } else {
                baseOffset = 0;
            }
            bonusB = computeRankIndex();
            bonusC = coinCount;
            offsetB = 0;
            offsetA = 0;
            phase2 = 4;
            goalReached = false;
            flashTimer = 0;
            createColorImage(16, 16, 0x26ffffff);
            setupSingleItem(4, 248, itemId);
            setScrollState(-1, 1, false);
            // With fadeDone, lastCellPos and currentCount start from brakeLevel as it was before
            // updateGame(crashed), and cellPos is read again afterwards, so stage 7 animates from
            // the old value to whatever that call leaves.
            if(fadeDone) {
                currentCount = lastCellPos = DataReader.toFixed(brakeLevel);
                stateValue = gameMode2;
                bonusScore = engineLevel;
                updateGame(crashed);
                cellPos = DataReader.toFixed(brakeLevel);
            } else {
                int level = currentLevel2;
                int fuel = fuelLevel;
                setTarget(-1, -1);
                int unlocked = -1;
                int track = -1;
                boolean matched = false;
                // Only fuel 0 or 1 reaches the lookup. Fuel 0 also unlocks the row's candidate
                // level if it is not unlocked yet, and both values select the row's track unless
                // it is -1 or blocked. For example, a row {2, 3, 7} with fuel 0 unlocks level 3
                // and selects track 7.
                if(fuel <= 1) {
                    int row;
                    for(row = 0; row < columnIndex.length; row += 3) {
                        if(level == columnIndex[row]) {
                            matched = true;
                            break;
                        }
                    }

                    if(matched) {
                        int candidate = columnIndex[row + 1];
                        track = columnIndex[row + 2];
                        if(fuel == 0 && candidate != -1 && !isUnlocked(candidate)) {
                            unlocked = candidate;
                            unlockLevel(candidate);
                        }
                        if((fuel == 0 || fuel == 1) && track != -1 && !isTrackBlocked(track)) {
                            selectTrack(track);
                        } else {
                            track = -1;
                        }
                        setTarget(unlocked, track);
                        // Saves after setTarget so the unlock and the track choice persist;
                        // lastSelected2 and lastTarget keep them, with -1 meaning nothing changed.
                        saveGame();
                        lastSelected2 = unlocked;
                        lastTarget = track;
                    }
                }
            }
            needsRepaint = true;
        }
        scrollMenu(false, 4);
        // elapsed rises from 0 to duration as animTimer falls, and is read before this frame's
        // frameDelta is taken off.
        int duration = animDelays[animStage];
        int elapsed = duration - animTimer;
        animTimer -= frameDelta;
        if(animTimer <= 0) {
            // Without fadeDone, reaching stage 6 jumps straight to 10, because the progress bar
            // and level text that stages 6 to 9 reveal are drawn only when fadeDone is set.
            if(animStage + 1 == 6 && !fadeDone) {
                advanceAnimStage(10);
            } else {
                advanceAnimStage(animStage + 1);
            }
        } else {
            if(animStage >= 2 && animStage < 5) {
                // Linear step from offsetC to offsetB. For example, offsetC 0, offsetB 200,
                // duration 1000 and elapsed 250 give 50. The multiply comes before the divide so
                // the integer fraction isn't lost.
                offsetA = offsetC + (offsetB - offsetC) * elapsed / duration;
            }
            if(animStage == 7) {
                // currentCount moves from lastCellPos toward cellPos as lastCellPos + gain *
                // progress / span, where span is the stage duration scaled by the whole-unit part
                // of gain.
                int gain = cellPos - lastCellPos;
                int span = duration * DataReader.fromFixed(gain);
                int progress = span - animTimer;
                currentCount = lastCellPos + (gain * progress) / span;
                // The milestone fires once: when the shown whole count is a multiple of 10,
                // cellPos has changed, and cellPos has reached maxLevel. goalReached blocks
                // repeats, and flashTimer keeps the banner up for 750 units of frameDelta.
                boolean milestone = DataReader.fromFixed(currentCount) % 10 == 0 && cellPos != lastCellPos && cellPos >= maxLevel;
                if(milestone && !goalReached) {
                    goalReached = true;
                    flashTimer = 750;
                }
            }
            // Clamped at 0 so the banner check in the draw code ends cleanly.
            if(flashTimer > 0) {
                flashTimer -= frameDelta;
                if(flashTimer < 0) {
                    flashTimer = 0;
                }
            }
        }
        needsRepaint = true;
        // A positive slot 18 or a negative slot 15 or 6 first skips the running stage; once the
        // stages are over, it leaves the screen.
        if(keyStates[18] > 0 || keyStates[15] < 0 || keyStates[6] < 0) {
            boolean skipped = false;
            try {
                // Sound 6 starts only when channel 0 is idle, and any exception from the sound
                // layer is swallowed so the key still takes effect.
                if(!DataReader.isChannelBusy(0)) {
                    DataReader.playSound(6, 0, 1);
                }
            } catch(Exception ignored) {
            }
            // the first press only skips the running animation stage
            if(animStage < 5) {
                // Stages below 5 jump to 6 with fadeDone or to 10 without it, stages 5 to 7 jump
                // to 8, and stages 8 and 9 jump to 10.
                if(fadeDone) {
                    advanceAnimStage(6);
                } else {
                    advanceAnimStage(10);
                }
                skipped = true;
            } else if(animStage < 8) {
                advanceAnimStage(8);
                skipped = true;
            } else if(animStage < 10) {
                advanceAnimStage(10);
                skipped = true;
            }
            // Reached only when animStage is already 10 or more, so the press now picks the next
            // screen.
            if(!skipped) {
                if(fadeDone) {
                    // With fadeDone, a crossing tile leads to 59 after a crash or to 60 otherwise;
                    // the other path checks for a reward screen.
                    if(isCrossingTile()) {
                        if(crashed) {
                            nextState = 59;
                        } else {
                            nextState = 60;
                        }
                    } else {
                        boolean rewarded = false;
                        int kind = stateValue;
                        int arg = colorIndex;
                        dialogKind = kind;
                        dialogArg = arg;
                        // From gameMode2 3 up, kind 0 rewards a level only when its car part has
                        // one exact value (level 0 needs body 16 and shows row 6, level 3 needs
                        // number 37 and shows row 9). Kind 1 rewards any fuelLevel up to 2,
                        // storing it in subStage and showing row dialogArg. A reward leads to 73,
                        // anything else to 60.
                        if(gameMode2 >= 3) {
                            switch(dialogKind) {
                                case 0:
                                    switch(currentLevel2) {
                                        case 0:
                                            if(carBody == 16) {
                                                cursorRow = 6;
                                                rewarded = true;
                                            }
                                            break;

                                        case 1:
                                            if(carInterior == 23) {
                                                cursorRow = 7;
                                                rewarded = true;
                                            }
                                            break;

                                        case 2:
                                            if(carSpoiler == 30) {
                                                cursorRow = 8;
                                                rewarded = true;
                                            }
                                            break;

                                        case 3:
                                            if(carNumber == 37) {
                                                cursorRow = 9;
                                                rewarded = true;
                                            }
                                            break;
                                    }
                                    break;

                                case 1: {
                                    int fuel = fuelLevel;
                                    boolean inRange = false;
                                    if(fuel <= 2) {
                                        subStage = fuel;
                                        inRange = true;
                                    }
                                    if(inRange) {
                                        cursorRow = 0 + dialogArg;
                                        rewarded = true;
                                    }
                                    break;
                                }
                            }
                        }
                        if(rewarded) {
                            nextState = 73;
                        } else {
                            nextState = 60;
                        }
                    }
                } else {
                    // After a crash with fuel 0, the level moves to its columnIndex candidate, or
                    // to columnIndex[1] when no row matches.
                    if(crashed && fuelLevel == 0) {
                        int level = currentLevel2;
                        int next = -1;
                        boolean matched = false;
                        for(int row = 0; row < columnIndex.length; row += 3) {
                            if(level == columnIndex[row]) {
                                next = columnIndex[row + 1];
                                matched = true;
                                break;
                            }
                        }

                        if(!matched) {
                            next = columnIndex[1];
                        }
                        currentLevel2 = next;
                    }
                    // If either continueLevel or gcCounter is not -1, the flow goes to 71.
                    // Otherwise a non-negative level goes to 72, and a negative one, such as a -1
                    // candidate, resets to level 0 and goes to 18.
                    boolean pending = !(continueLevel == -1 && gcCounter == -1);
                    if(pending) {
                        nextState = 71;
                    } else if(currentLevel2 >= 0) {
                        nextState = 72;
                    } else {
                        currentLevel2 = 0;
                        nextState = 18;
                    }
                }
                setScreen(nextState);
                // Channel 0 is stopped only after the screen switch; failures are ignored.
                try {
                    DataReader.stopChannel(0);
                } catch(Exception ignored) {
                }
            }
        }
        if(needsRepaint | dirty) {
            drawHeader(true);
            // The gradient fills everything below the header sprite's height, down to the
            // 208-pixel bottom.
            int top = 0 + sprites[28].frameHeight(0);
            DataReader.fillGradient(screenGraphics, 0, top, 176, 208 - top, 0x470202, 0xe74242);
            if(animStage >= 1) {
                int y;
                // Rows start at y 55 with fadeDone, leaving room for the bar and level text below,
                // and at y 95 without it.
                if(fadeDone) {
                    y = 55;
                } else {
                    y = 95;
                }
                drawIconButton(3, 3, y);
                if((carEngineVal & 1) != 0 && animStage >= 2) {
                    int fuel = fuelLevel;
                    textBuilder.delete(0, textBuilder.length());
                    // Shows fuel + 1 followed by string 339 for fuel 0, 340 for fuel 1 and 341
                    // otherwise; fuel 1, for example, gives "2" plus string 340.
                    textBuilder.append(fuel + 1);
                    switch(fuel) {
                        default:
                            textBuilder.append(DataReader.getString(341));
                            break;

                        case 0:
                            textBuilder.append(DataReader.getString(339));
                            break;

                        case 1:
                            textBuilder.append(DataReader.getString(340));
                            break;
                    }
                    drawScoreBanner(DataReader.getString(249), textBuilder.toString(), getCurrentReward(), 3, y + 2);
                }
                if(animStage >= 3) {
                    int total = 0;
                    for(int lap = 0; lap < lapSplits.length; lap++) {
                        total += lapSplits[lap];
                    }

                    // The summed lapSplits are formatted into textBuilder, which the next line
                    // hands to the banner as its text.
                    formatTimeMillis(total, true, true, false);
                    drawScoreBanner(DataReader.getString(250), textBuilder.toString(), computeRankIndex(), 3, y + 11);
                }
                if(animStage >= 4) {
                    drawScoreBanner(DataReader.getString(251), null, coinCount, 3, y + 21);
                }
                if(animStage >= 2) {
                    drawText(DataReader.getString(252), 0, 32, y + 32, 20);
                    // appendLabel writes into textBuilder, which is read on the next line.
                    appendLabel(offsetA, 26);
                    drawText(textBuilder.toString(), 0, 159, y + 32, 24);
                }
                if(fadeDone) {
                    String s = DataReader.getString(80);
                    appendLabel(bonusScore + offsetA, -1);
                    drawText(textBuilder.toString(), 0, 175, 6, 24);
                    drawText(s, 0, 168 - Sprite.iconSize(), 6, 24);
                }
            }
            if(animStage >= 6 && fadeDone) {
                drawIconButton(8, 3, 100);
                Sprite sprite = sprites[43];
                // The bar shows the remainder of currentCount within each block of toFixed(10),
                // scaled to 129 pixels over maxLevel. A nonzero count that lands exactly on a
                // block boundary would give width 0, so it is drawn full instead.
                int barWidth = (currentCount % DataReader.toFixed(10)) * 129 / maxLevel;
                if(barWidth == 0 && currentCount > 0) {
                    barWidth = 129;
                }
                // Frame 0 is drawn under the yellow fill and frame 1 over it, so the fill sits
                // between the two layers.
                sprite.drawFrame(screenGraphics, 0, 32, 115, 0);
                screenGraphics.setColor(0xffe400);
                fillBar(33, 117, barWidth, 6);
                sprite.drawFrame(screenGraphics, 1, 32, 115, 0);
                if(goalReached && flashTimer > 0) {
                    drawText(DataReader.getString(254).toUpperCase(), 1, 95, 114, 17);
                }
                drawText(DataReader.getString(253) + DataReader.fromFixed(currentCount), 0, 163, 128, 24);
            }
            if(animStage >= 6 && fadeDone && phase2 != 4) {
                int y = 145;
                drawIconButton(9, 3, 145);
                // Each string id in the chosen row is put into template 255 by formatString, and y
                // steps by the font's character height plus line gap.
                for(int line = 0; line < levelText[stateValue + statusB].length; line++) {
                    String[] args = {DataReader.getString(levelText[stateValue + statusB][line])};
                    String text = formatString(DataReader.getString(255), args);
                    drawText(text, 0, 32, y + 8, 20);
                    y += fonts[0].charHeight() + fonts[0].lineGap();
                }

            }
            needsRepaint = false;
        }
    }

    /**
     * Shows a full-screen reward picture: frame cursorRow of sprites[46] in variant subStage, a
     * caption, and, for dialogKind 1, a line naming the stat icon for dialogArg. A positive slot
     * 18, 15 or 6 leaves to 59 or 60 depending on isCrossingTile and clears sprites[46], so the
     * next use of this screen needs that sprite set again.
     */
    private static void updateResultScreen(int tick) {
        if(initialized) {
            cursorRow = 0;
            setScrollState(-1, 1, false);
            needsRepaint = true;
        }
        scrollMenu(false, 7);
        if(keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
            if(needsRepaint | dirty) {
                screenGraphics.setColor(0);
                fillBar(0, 0, 176, 208);
                sprites[46].frameWidth(cursorRow);
                // The shift binds more loosely than the subtraction, so this is 208 - ((208 - h)
                // >> 1); a frame 100 high gives 154.
                int y = 208 - (208 - sprites[46].frameHeight(cursorRow) >> 1);
                sprites[46].setVariant(subStage);
                sprites[46].drawFrame(screenGraphics, cursorRow, 88, y, 0);
                y += 5;
                fonts[0].drawString(screenGraphics, DataReader.getString(259), 88, y, 17);
                int lineY = y + (Sprite.lineHeight() + 5);
                switch(dialogKind) {
                    case 1:
                        fonts[0].drawString(screenGraphics, DataReader.getString(260) + DataReader.getString(getStatIcon(dialogArg)), 88, lineY, 17);
                        break;
                }
                needsRepaint = false;
            }
            return;
        }
        if(isCrossingTile()) {
            setScreen(59);
        } else {
            setScreen(60);
        }
        sprites[46] = null;
    }

    /**
     * Linear search over only the first cellCountY entries of keyTable; returns the first matching
     * index, or -1.
     */
    static int indexOfKeyF(int key) {
        int index = -1;
        for(int k = 0; k < cellCountY; k++) {
            if(keyTable[k] != key) {
                continue;
            }
            index = k;
            break;
        }

        return index;
    }

    /**
     * The same search over the first cellCountX entries of cueLengths.
     */
    static int indexOfKeyH(int key) {
        int index = -1;
        for(int k = 0; k < cellCountX; k++) {
            if(cueLengths[k] != key) {
                continue;
            }
            index = k;
            break;
        }

        return index;
    }

    /**
     * Clears to white, draws frame 1 of sprites[42], and centres labelText and subtitleLabel on x
     * 88, each wrapped to 156 pixels.
     */
    private static void drawMainMenu2() {
        setClipRect(0, 0, 176, 208);
        screenGraphics.setColor(0xffffff);
        fillClippedRect(0, 0, 176, 208);
        sprites[42].drawFrame(screenGraphics, 1, 30, 70, 0);
        fonts[0].setVariant(0);
        measureText(wrapText(labelText, 0, 156), 0, 88, 20, 17);
        measureText(wrapText(subtitleLabel, 0, 156), 0, 88, 100, 17);
    }

    /**
     * Clears to black and draws a 101 by 3 outline with an empty dark red 100 by 2 track at (38,
     * 189), which drawProgress then fills.
     */
    private static void drawLoadingFrame() {
        setScrollState(-1, -1, false);
        setClipRect(0, 0, 176, 208);
        screenGraphics.setColor(0);
        fillClippedRect(0, 0, 176, 208);
        screenGraphics.setColor(0);
        screenGraphics.drawRect(37, 188, 101, 3);
        screenGraphics.setColor(0x641a1a);
        fillClippedRect(38, 189, 100, 2);
    }

    /**
     * Fills done * 100 / total pixels of the loading track, so 3 of 12 gives 25; total must not be
     * 0. It shows one hint per loading run and clears it when done equals total, so the next run
     * picks a new one.
     */
    private static void drawProgress(int left, int top, int done, int total) {
        if(done > 0) {
            screenGraphics.setColor(0xff0000);
            fillClippedRect(38, 189, (done * 100) / total, 2);
        }
        if(firstRun && done > 1 && gameState != 42) {
            int previous = randomSeed;
            // pick a hint different from the previous one
            do {
                // Keeps drawing until the string id differs from the previous hint, which needs
                // the range to give more than one value.
                randomSeed = DataReader.randomRange(476, 489);
            } while(randomSeed == previous);
            lapTimeText = wrapText(DataReader.getString(randomSeed), 0, 156);
            firstRun = false;
        }
        fonts[0].setVariant(1);
        if(lapTimeText != null) {
            fonts[0].drawString(screenGraphics, lapTimeText, 10, 70, 6);
        }
        drawTextBytes(footerBytes, 0, 88, 186, 33);
        if(total == done) {
            firstRun = true;
            lapTimeText = null;
        }
    }

    /**
     * Sends later drawing to backGraphics; popGraphics must follow before another push, since
     * frontGraphics holds only one context.
     */
    private static void pushGraphics() {
        frontGraphics = screenGraphics;
        screenGraphics = backGraphics;
    }

    /**
     * Restores the real screen context; calling it without a preceding push would set
     * screenGraphics to null.
     */
    private static void popGraphics() {
        screenGraphics = frontGraphics;
        frontGraphics = null;
    }

    /**
     * Returns true for a confirm press when canExit is set (negative slot 15 or 6, or positive
     * slot 18), playing sound 6 if busy, channel 0 is idle, and this is not selection 2 of state
     * 45. Otherwise negative slot 11 or 3 moves menuSelection2[index] down and negative slot 12 or
     * 9 moves it up, wrapping at both ends, so with count 2, moving down from 0 gives 1.
     */
    private static boolean handleNavigation(int index, int count, int upKey, int downKey, boolean wrap) {
        if(canExit && (keyStates[15] < 0 || keyStates[18] > 0 || keyStates[6] < 0)) {
            if(busy) {
                try {
                    try {
                        if(!DataReader.isChannelBusy(0)) {
                            if(gameState != 45 || menuSelection2[0] != 2) {
                                DataReader.playSound(6, 0, 1);
                            }
                        }
                    } catch(Exception ignored) {
                    }
                } catch(Exception ignored) {
                }
            }
            return true;
        }
        if(keyStates[11] < 0 || keyStates[3] < 0) {
            if(menuSelection2[index] == 0) {
                menuSelection2[index] = count - 1;
            } else {
                menuSelection2[index]--;
            }
            flags[index] = true;
        }
        if(keyStates[12] < 0 || keyStates[9] < 0) {
            if(menuSelection2[index] == count - 1) {
                menuSelection2[index] = 0;
            } else {
                menuSelection2[index]++;
            }
            flags[index] = true;
        }
        return false;
    }

    /**
     * Draws a two-choice prompt with the selection reset on the first frame or under fastForward.
     * A red box marks y 83 or 98, and a pointer sits at 89 + selection * 15 - 8. On confirm, flagX
     * records whether the second choice was taken before applyMusicVolume runs and screen 12 opens
     * toward 17.
     */
    private static void drawOptionsMenu() {
        if(initialized || fastForward) {
            menuSelection2[0] = 0;
        }
        setScrollState(-1, 0, false);
        screenGraphics.setColor(0xffffff);
        fillClippedRect(0, 0, 176, 208);
        fonts[0].textMode = 0;
        String s = wrapText(DataReader.getText(12), 0, 176);
        drawTextLine(s, 0, 88, 74, 3);
        for(int option = 0; option < 2; option++) {
            int y = 89 + option * 15;
            screenGraphics.setColor(0xff0000);
            if(1 == menuSelection2[0]) {
                fillRect(64, 98, 40, 10);
            } else {
                fillRect(64, 83, 40, 10);
            }
            // The first row shows string 7 and the second string 6.
            int textId = option == 0 ? 7 : 6;
            fonts[0].drawStringEx(screenGraphics, DataReader.getString(textId), 78, y, 6, false);
        }

        sprites[30].drawFrame(screenGraphics, 6, 55, 89 + menuSelection2[0] * 15 - 8, 0);
        if(handleNavigation(0, 2, 11, 12, true)) {
            flagX = menuSelection2[0] == 1;
            applyMusicVolume();
            busy = true;
            openScreen(12, 17);
            cursorVisible = false;
        }
    }

    /**
     * Runs the main menu. The first frame builds the item list, lays out the rows, fills a
     * gridSize by gridSize pixel buffer with opaque black, and clears the per-run flags. Each
     * frame then checks the key sequence, maps the chosen item id to a target state, and either
     * opens that state or lets handleDefault run.
     */
    private static void updateMenu2(int tick) {
        if(initialized) {
            setupMessage(-1, 35, lapTimes);
            if(InputState.isActive()) {
                // The third item's id depends on InputState's type (2 gives 490, 0 gives 45, 1
                // gives 47), and choiceCode keeps it so the dispatch below can match that entry.
                if(InputState.getType() == 2) {
                    choiceCode = 490;
                } else if(InputState.getType() == 0) {
                    choiceCode = 45;
                } else if(InputState.getType() == 1) {
                    choiceCode = 47;
                }
                itemIds[2] = choiceCode;
                setupItemMenu(0, itemIds, 6);
            } else {
                setupItemMenu(0, defaultValues, 6);
            }
            rowHeight = 32;
            listHeight = 87;
            rowSpacing = 15;
            columnCount2 = 2;
            setScrollState(-1, 0, false);
            nextState = -1;
            int black = 0xff000000;
            pixelBuffer = new int[gridSize * gridSize];
            for(int k = 0; k < pixelBuffer.length; k++) {
                pixelBuffer[k] = black;
            }

            needsRepaint = true;
            gameState2 = 0;
            hasItems = false;
            fadeDone = false;
            messageA = null;
            messageB = null;
        }
        scrollMenu(true, 6);
        // a completed key sequence toggles the bonus state
        if(keyStates[animOrder[animTick2]] > 0) {
            animTick2++;
        } else if(anyKeyHeld()) {
            animTick2 = 0;
        }
        // A completed sequence toggles animDone. Turning it on starts a new game with engineLevel
        // 10000000 and saves; brakeLevel is set to 100 after the save. The early return keeps the
        // same press from also choosing a menu item.
        if(animTick2 == animOrder.length) {
            animTick2 = 0;
            animDone = !animDone;
            if(animDone) {
                lastTouchX = -1;
                bonusPoints = -1;
                startNewGame();
                engineLevel = 10000000;
                saveGame();
                brakeLevel = 100;
            }
            needsRepaint = true;
            return;
        }
        if(keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
            try {
                if(!DataReader.isChannelBusy(0)) {
                    DataReader.playSound(6, 0, 1);
                }
            } catch(Exception ignored) {
            }
            // The 0xfffffff mask keeps the low 28 bits, dropping the disabled bit before ids are
            // compared.
            if((menuItemFlags[cursor] & 0xfffffff) == 39) {
                hasItems = true;
                challengeType = -1;
                lastSelected2 = -1;
                lastTarget = -1;
                nextState = 61;
            } else if((menuItemFlags[cursor] & 0xfffffff) == 37) {
                // For id 37, gameMode2 0 goes to 79. Mode 1 sets up level 0 with one data counter
                // and the choice list, track 2, and carEngineVal 0x307e with bit 1 cleared
                // (0x307c), then goes to 41. Other modes call setState4, zero cursorOffsets[8] and
                // go to 60.
                fadeDone = true;
                switch(gameMode2) {
                    default:
                        setState4(gameMode2);
                        cursorOffsets[8] = 0;
                        nextState = 60;
                        break;

                    case 0:
                        nextState = 79;
                        break;

                    case 1:
                        currentLevel2 = 0;
                        gameState2 = 5;
                        findActiveEntry();
                        pageStart = 0;
                        dataCounters = new int[1];
                        dataCounters[0] = 0;
                        messageA = DataReader.getString(436);
                        setChoiceList(choiceList);
                        nextState = 41;
                        lastTrackId = 2;
                        carEngineVal = 0x307e;
                        carEngineVal = 0x307e & ~2;
                        break;
                }
            } else if((menuItemFlags[cursor] & 0xfffffff) == choiceCode) {
                nextState = 4;
            } else if((menuItemFlags[cursor] & 0xfffffff) == 43) {
                nextState = 63;
            } else if((menuItemFlags[cursor] & 0xfffffff) == 22) {
                nextState = 64;
            } else if((menuItemFlags[cursor] & 0xfffffff) == 306) {
                nextState = 90;
            } else if((menuItemFlags[cursor] & 0xfffffff) == 33) {
                nextState = 53;
            }
        }
        if(nextState != -1) {
            // State 61 opens through openScreen(14, ...), states 59, 60 and 79 through
            // openScreen(13, ...), and the rest switch directly.
            if(nextState == 61) {
                openScreen(14, 61);
            } else if(nextState == 60 || nextState == 79 || nextState == 59) {
                openScreen(13, nextState);
            } else {
                setScreen(nextState);
            }
        } else {
            handleDefault();
        }
    }

    /**
     * Stores the icon and title, loads each line from its string id, and resets messageIndex. The
     * panel height is the icon size plus 43, plus the icon frame's width plus 7 when there is an
     * icon, or 12 otherwise.
     */
    private static void setupMessage(int iconId, int titleId, int lineIds[]) {
        messageId = iconId;
        messageTitle = DataReader.getString(titleId);
        int height = Sprite.iconSize() + 12 + 31;
        if(messageId != -1) {
            height += sprites[27].frameWidth(messageId) + 1 + 6;
        } else {
            height += 12;
        }
        // The first branch can only store a positive excess, which the clamp below then turns into
        // 0. When height does not exceed the frame, backgroundOffset keeps its earlier value,
        // capped at 0.
        if(height > sprites[28].frameWidth(1)) {
            backgroundOffset = height - sprites[28].frameWidth(1);
        }
        if(backgroundOffset > 0) {
            backgroundOffset = 0;
        }
        messageLines = new String[lineIds.length];
        for(int k = 0; k < messageLines.length; k++) {
            messageLines[k] = DataReader.getString(lineIds[k]);
        }

        messageIndex = 0;
    }

    private static void setupSingleItem(int iconId, int titleId, int lineId) {
        int lineIds[] = new int[1];
        lineIds[0] = lineId;
        setupMessage(iconId, titleId, lineIds);
    }

    /**
     * Installs items as the menu, always with a six-row window. The cursor is restored from
     * cursorOffsets[0] and reset to 0 when past the item count, and optionLabels is cleared.
     */
    private static void setupItemMenu(int slot, int[] items, int visible) {
        menuItemFlags = items;
        itemTotal = menuItemFlags.length;
        windowSize = 6;
        cursor = cursorOffsets[0];
        if(cursor > itemTotal) {
            cursor = 0;
        }
        windowStart = 0;
        // Scrolls so the cursor sits on the last visible row; cursor 8 gives windowStart 3,
        // showing items 3 to 8.
        if(cursor > windowSize - 1) {
            windowStart = cursor - (windowSize - 1);
        }
        optionLabels = null;
    }

    /**
     * Records the pending y and left icon and resets dragging to its start values of offset 10 and
     * limit 11.
     */
    private static void setScrollState(int newPendingY, int newLeftIcon, boolean flag) {
        leftIcon = newLeftIcon;
        pendingY = newPendingY;
        dragLimit = 11;
        dragOffset = 10;
        dragging = false;
    }

    /**
     * With navigate set, a positive slot 11 or 3 moves the cursor up and a positive slot 12 or 9
     * moves it down, scrolling the window and wrapping at both ends. The list must hold at least
     * one entry without bit 31, or the skip loops never end.
     */
    private static void scrollMenu(boolean navigate, int mask) {
        if(navigate) {
            if(keyStates[11] > 0 || keyStates[3] > 0) {
                // move up, skipping disabled entries (high bit set)
                do {
                    cursor--;
                    if(cursor < windowStart) {
                        windowStart--;
                    }
                    if(cursor < 0) {
                        cursor = itemTotal - 1;
                        // Wrapping to the bottom shows the last windowSize items, or starts at 0
                        // when the list is shorter; 10 items give windowStart 4.
                        windowStart = 0 <= itemTotal - windowSize ? itemTotal - windowSize : 0;
                    }
                } while((menuItemFlags[cursor] & 0x80000000) == 0x80000000);
                needsRepaint = true;
            }
            if(keyStates[12] > 0 || keyStates[9] > 0) {
                // move down, skipping disabled entries (high bit set)
                do {
                    cursor++;
                    if(cursor > (windowStart + windowSize) - 1) {
                        windowStart++;
                    }
                    if(cursor == itemTotal) {
                        cursor = 0;
                        // Wrapping to the top resets the window to the first rows.
                        windowStart = 0;
                    }
                } while((menuItemFlags[cursor] & 0x80000000) == 0x80000000);
                needsRepaint = true;
            }
        }
        // Bit value 4 of mask enables stopping all sounds and playing sound 6 on a positive slot
        // 15, 6 or 18; the callers here pass 4, 6 and 7, which all have it set.
        if((keyStates[15] > 0 || keyStates[6] > 0 || keyStates[18] > 0) && (mask & 4) != 0) {
            try {
                DataReader.stopAll();
                DataReader.playSound(6, 0, 1);
                return;
            } catch(Exception ignored) {
                return;
            }
        }
    }
}
