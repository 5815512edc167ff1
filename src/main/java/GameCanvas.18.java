/*
 * Drives several menu-style screens from a set of static fields: a round summary with timed
 * phases, a three-item menu, and a paged list of options whose text can be scrolled and accepted.
 * Each screen method runs once per frame: it does one-time setup when stateJustEntered is set,
 * reads keyStates, and changes mode or calls setScreen, then repaints only when redraw or dirty is
 * set. Options are stored in the parallel arrays flags3 and optionTexts through registerOption and
 * cleared with clearOptions. Small bit-set helpers record per-index flags in three int fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] bufferB;
    private static int[] lookupTable;
    private static int currentRow;
    private static int[] valueTable;
    static Graphics screenGraphics;
    static byte[] keyStates;
    private static byte[] byteData;
    private static int frameDelta;
    static boolean soundOn;
    private static boolean stateFlag;
    private static boolean dirty;
    private static boolean stateJustEntered;
    private static boolean stateReentered;
    private static int stateCounter;
    /**
     * Index 0 holds the highlighted menu item and index 1 the item highlighted on the previous
     * frame, so only the two changed rows need repainting.
     */
    private static int[] menuSelection;
    /**
     * Index 0 asks for the changed menu rows to be repainted; index 1 also asks for the
     * highlighted row's strip to be blanked first.
     */
    private static boolean[] menuRedrawFlags;
    private static byte[] byteTable;
    private static int modeValue;
    static int[] intData;
    private static int storedValue;
    private static int storedIndex;
    private static int storedCount;
    private static int storedState;
    private static boolean flagW;
    private static int storedMode;
    private static int storedOffset;
    private static int storedLimit;
    /**
     * Sprite sheets indexed by a fixed number; the code below draws frames from entries 28, 30 and
     * 41.
     */
    static Font[] sprites;
    private static byte[][] byteTables;
    private static Font[] fonts;
    private static int extraCount;
    private static int extraIndex;
    private static int extraState;
    static int scaledValue;
    static short[] shortTable;
    private static short[] shortData;
    private static int[][] cloudPositions;
    private static int previousState;
    private static String statusText;
    static boolean enabledFlag;
    private static int currentLevel2;
    private static int[] inventory;
    private static String labelText;
    /**
     * Screen to switch to at the end of the round summary frame, or -1 to stay.
     */
    private static int nextState;
    private static boolean redraw;
    private static String[] messageLines;
    private static boolean crashed;
    private static int activeEntry;
    /**
     * Bit set read and written by setAchievedBit and hasAchieved; only indexes 0 to 7 are counted
     * when the confirmation ends.
     */
    private static int achievedBits;
    /**
     * Used as a bit set by setPendingBit and hasPendingBit.
     */
    private static int cash;
    /**
     * Used as a bit set by setDistanceBit and isLocked.
     */
    private static int distance;
    private static String playerName;
    private static int brakeLevel;
    private static int dateDay;
    private static int dateMonth;
    private static int dateYear;
    private static int gameMode;
    private static int menuCounter;
    private static int pageCount;
    private static StringBuffer textBuilder;
    private static int continueLevel;
    private static int savedEntry;
    /**
     * Round summary phase from 1 to 5, advanced by timer or by key.
     */
    private static int phase3;
    private static int phaseTimer2;
    private static String subtitle;
    private static Font menuBackground;
    private static int backgroundIndex;
    private static Image logoImage;
    private static int currentIndex;
    private static String wrappedText;
    private static int itemCount2;
    /**
     * Index of the first visible line of wrappedText; the window shows four lines.
     */
    private static int scrollPos;
    /**
     * Number of lines in wrappedText, which is one more than its newline count.
     */
    private static int lineCount;
    /**
     * Options registered so far; each one takes five slots in flags3 and two in optionTexts.
     */
    private static int optionCount;
    /**
     * Per option: state (0 unseen, 1 seen, 2 accepted), kind, label string id, the caller's value
     * and the extra value.
     */
    private static int[] flags3;
    private static String[] optionTexts;
    private static String headerText;
    /**
     * 0 shows and takes input for the current option, 1 reloads it on the next frame, 2 counts
     * down confirmTimer.
     */
    private static int currentMode;
    private static int confirmTimer;

    private static void drawRoundSummary(int i2) {
        // Setup runs once; nextState is only reset here, so a choice made on a later frame stays
        // pending.
        if (stateJustEntered) {
            setScrollState(-1, 1, false);
            redraw = true;
            setPhase3(1);
            nextState = -1;
        }
        scrollMenu(false, 7);
        phaseTimer2 -= frameDelta;
        // Phases 2 and 5 wait for a key; the other phases advance when phaseTimer2 reaches zero.
        if (phaseTimer2 <= 0 && phase3 != 5 && phase3 != 2) {
            setPhase3(phase3 + 1);
            redraw = true;
        }
        if (phase3 == 1 || phase3 == 3) {
            redraw = true;
        }
        // Any of the three keys moves the summary on; from phases 2 and 3 it leaves only when
        // savedEntry is negative, otherwise it steps to the next phase first.
        if (keyStates[(byte) 18] > 0 || keyStates[(byte) 15] > 0 || keyStates[(byte) 6] > 0) {
            switch (phase3) {
                case 1:
                    setPhase3(phase3 + 1);
                    break;
                case 2:
                case 3:
                    // Leaving goes to state 72 when currentLevel2 is set; a negative currentLevel2
                    // is reset to 0 and the target becomes state 18.
                    if (savedEntry < 0) {
                        if (currentLevel2 >= 0) {
                            nextState = 72;
                            break;
                        }
                        currentLevel2 = 0;
                        nextState = 18;
                        break;
                    }
                    setPhase3(phase3 + 1);
                    break;
                case 4:
                case 5:
                    if (currentLevel2 >= 0) {
                        nextState = 72;
                        break;
                    }
                    currentLevel2 = 0;
                    nextState = 18;
                    break;
            }
        }
        if (nextState != -1) {
            setScreen(nextState);
        }
        if (redraw | dirty) {
            screenGraphics.setColor(0);
            fillScreenRect(0, 0, 176, 208);
            // The background frame is centred at 88,104 and its height sets where the text below
            // it starts.
            int d2 = menuBackground.getFrameHeight(backgroundIndex);
            menuBackground.drawFrame(screenGraphics, backgroundIndex, 88, 104, 0);
            if (phase3 == 1 || phase3 == 2) {
                // Shift binds looser than minus, so this centres the logo across and puts it a
                // quarter down; a 100-pixel-wide logo gets x = (176 - 100) >> 1 = 38.
                screenGraphics.drawImage(logoImage, 176 - logoImage.getWidth() >> 1, 208 - logoImage.getHeight() >> 2, 20);
            }
            if (phase3 == 2 || phase3 == 4 || phase3 == 5) {
                // Text starts 5 pixels below the bottom of the background frame, and the second
                // line sits two line heights below the first.
                int i3 = d2 + 104 + 5;
                fonts[0].setStyle(2);
                fonts[0].drawString(screenGraphics, GameUtil.getString(259), 88, i3, 17);
                i3 += fonts[0].getLineHeight() << 1;
                fonts[0].setStyle(1);
                fonts[0].drawString(screenGraphics, subtitle, 88, i3, 17);
            }
            redraw = false;
        }
    }

    private static void updateMenu(int i2) {
        if (stateJustEntered) {
            setScrollState(-1, 1, false);
        }
        if (dirty) {
            menuCounter = 0;
        }
        // soundOn is forced true here, so the setup and full repaint branches below run on every
        // frame.
        soundOn = true;
        int i3 = 0;
        int i4 = 0;
        if (soundOn) {
            if (stateJustEntered || stateReentered) {
                // Entering or re-entering the state resets both current and previous selection to
                // item 0.
                int[] iArr = menuSelection;
                iArr[1] = 0;
                iArr[0] = 0;
            }
            menuRedrawFlags[0] = true;
        }
        if (soundOn) {
            setClipRect(0, 0, 176, 208);
            fonts[0].setStyle(1);
            i4 = drawPanel(3, 0, 18, 17);
            i4 += 4;
            fonts[0].setStyle(2);
            drawLabelById(261, 0, 83, i4 + 4, 3);
            fonts[0].setStyle(1);
            i4 += 22;
            // The three items are stacked 12 pixels apart, starting 22 pixels below the title.
            for (int i5 = 0; i5 < 3; i5++) {
                drawMenuItem2(i4, i5);
                i4 += 12;
            }
            soundOn = false;
            menuRedrawFlags[0] = false;
        } else if (menuRedrawFlags[0]) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 72, 50, 64);
            if (menuRedrawFlags[1]) {
                screenGraphics.fillRect(58, (92 + (menuSelection[0] * 12)), 118, 12);
            }
            drawMenuItem2(98 + (menuSelection[0] * 12), menuSelection[0]);
            if (menuSelection[0] != menuSelection[1]) {
                drawMenuItem2(98 + (menuSelection[1] * 12), menuSelection[1]);
            }
            menuRedrawFlags[0] = false;
        }
        // The current item is copied to the previous slot before navigation, so a later partial
        // repaint can clear the old highlight.
        menuSelection[1] = menuSelection[0];
        if (handleNavigation(0, bufferB.length, 11, 12, true)) {
            // Item 0 and item 1 restore the stored continueLevel and savedEntry, when they are not
            // -1, before switching screens.
            switch (menuSelection[0]) {
                case 0:
                    if (continueLevel != -1) {
                        currentLevel2 = continueLevel;
                    }
                    setScreen(41);
                    break;
                case 1:
                    if (savedEntry != -1) {
                        activeEntry = savedEntry;
                    }
                    setScreen(62);
                    break;
                case 2:
                    setScreen(18);
                    break;
            }
            // Drops the summary screen's text, background and logo references once a menu item is
            // chosen.
            subtitle = null;
            menuBackground = null;
            logoImage = null;
        }
    }

    private static void drawMenuItem2(int i2, int i3) {
        // The highlighted item gets a sprite marker 7 pixels above its y and the bold style.
        if (menuSelection[0] == i3) {
            sprites[30].drawFrame(screenGraphics, 6, 25, i2 - 7, 0);
            fonts[0].setStyle(2);
        } else {
            fonts[0].setStyle(1);
        }
        // Item 0 shows string 263 instead of bufferB[0] while continueLevel is -1; every other
        // item always uses bufferB.
        drawLabelById(i3 != 0 || continueLevel != -1 ? bufferB[i3] : 263, 0, 58, i2, 6);
    }

    private static void setAchievedBit(int i2) {
        // Valid indexes are 0 to 31; Java keeps only the low five bits of a shift count, so 32
        // would land on bit 0.
        achievedBits |= 1 << i2;
    }

    private static boolean hasAchieved(int i2) {
        if ((achievedBits & 1 << i2) != 0) {
            return true;
        }
        return false;
    }

    private static void setPendingBit(int i2) {
        cash |= 1 << i2;
    }

    private static boolean hasPendingBit(int i2) {
        if ((cash & 1 << i2) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isLocked(int i2) {
        if ((distance & 1 << i2) != 0) {
            return true;
        }
        return false;
    }

    private static void setDistanceBit(int i2) {
        distance |= 1 << i2;
    }

    private static int addOption(int i2, String str, String str2) {
        // Registers an acceptable option (kind 1, label 156, extra 0) and returns its index.
        return registerOption(i2, str, str2, 1, 156, 0);
    }

    private static void addPrompt(int i2, String str, String str2) {
        // Registers an option of kind 0 with label 157 and extra -1; kind 0 can never be accepted.
        registerOption(i2, str, str2, 0, 157, -1);
    }

    // Each option takes five ints in flags3 and two strings in optionTexts.
    private static int registerOption(int i2, String str, String str2, int i3, int i4, int i5) {
        // The arrays hold five options; a sixth call before clearOptions would index past them.
        if (flags3 == null) {
            flags3 = new int[25];
            optionTexts = new String[10];
        }
        int i6 = 5 * optionCount;
        flags3[i6 + 0] = 0;
        flags3[i6 + 1] = i3;
        flags3[i6 + 3] = i2;
        flags3[i6 + 2] = i4;
        flags3[i6 + 4] = i5;
        int i7 = 2 * optionCount;
        optionTexts[i7 + 0] = str;
        optionTexts[i7 + 1] = str2;
        optionCount++;
        // itemCount2 counts options not yet viewed; setState2 lowers it the first time each one is
        // shown.
        itemCount2++;
        return optionCount - 1;
    }

    private static void clearOptions() {
        flags3 = null;
        optionTexts = null;
        optionCount = 0;
        itemCount2 = 0;
    }

    private static boolean scrollText() {
        // Up takes priority: while an up key is held at scrollPos 0, the down keys are not
        // checked.
        if (keyStates[(byte) 11] > 0 || keyStates[(byte) 3] > 0) {
            if (scrollPos > 0) {
                scrollPos--;
                selectSlot(0);
                return true;
            }
        } else if ((keyStates[(byte) 12] > 0 || keyStates[(byte) 9] > 0) && scrollPos < lineCount - 4) {
            scrollPos++;
            selectSlot(1);
            return true;
        }
        return false;
    }

    private static void setState2(int i2) {
        switch (i2) {
            case 0:
                // Mode 0 loads the option under the cursor: its body is wrapped to 100 pixels and
                // its lines are counted from the newlines.
                int i3 = currentIndex = currentRow;
                int i4 = 2 * currentIndex;
                if (optionTexts != null) {
                    wrappedText = wrapText(optionTexts[i4], 0, 100);
                    lineCount = 1;
                    int i5 = 0;
                    while (i5 < wrappedText.length()) {
                        if (wrappedText.charAt(i5) == '\n') {
                            lineCount++;
                        }
                        i5++;
                    }
                    i5 = 5 * currentIndex;
                    // A first viewing moves the option from unseen to seen and lowers the unseen
                    // count shown in the message.
                    if (flags3[i5 + 0] == 0) {
                        flags3[i5 + 0] = 1;
                        itemCount2--;
                    }
                    scrollPos = 0;
                }
                messageLines[0] = new StringBuffer().append(GameUtil.getString(153)).append(itemCount2).toString();
                redraw = true;
                break;
            case 1:
                redraw = true;
                break;
            case 2:
                // Counted down by frameDelta in updateGameScreen until the confirmed choice takes
                // effect.
                confirmTimer = 500;
                redraw = true;
                break;
        }
        currentMode = i2;
    }

    private static void resetOptionStates() {
        if (flags3 == null) {
            return;
        }
        // Runs over all 25 slots; unused slots are zero and stay as they are. Accepted options of
        // kind 1 drop back to seen so they can be accepted again.
        for (int i2 = 0; i2 < flags3.length; i2 += 5) {
            if (flags3[i2 + 1] == 1 && flags3[i2 + 0] == 2) {
                flags3[i2 + 0] = 1;
            }
        }
    }

    private static void updateGameScreen(int i2) {
        if (stateJustEntered) {
            String str = null;
            boolean z = false;
            setupSingleItem(0, 152, 153);
            z = crashed;
            int br = previousState;
            // Header choice: with previousState above 2 and gameMode 1 or 2, a crash picks a text
            // by brakeLevel, so brakeLevel 45 gives string 187; every other case uses 189, 190 or
            // 191.
            if (br > 2) {
                if (gameMode == 1 || gameMode == 2) {
                    if (z) {
                        String[] strArr = {playerName};
                        if (brakeLevel < 30) {
                            str = formatMessageWithArgs(GameUtil.getString(186), strArr);
                        } else if (brakeLevel < 60) {
                            str = formatMessageWithArgs(GameUtil.getString(187), strArr);
                        } else {
                            str = formatMessageWithArgs(GameUtil.getString(188), strArr);
                        }
                    } else {
                        str = GameUtil.getString(189);
                    }
                } else if (z) {
                    str = GameUtil.getString(190);
                } else {
                    str = GameUtil.getString(191);
                }
            } else {
                str = GameUtil.getString(191);
            }
            headerText = str;
            currentRow = 0;
            currentRow = 0;
            setSlotState(0, true);
            setSlotState(1, true);
            setScrollState(2, -1, false);
            // The cursor can move across every option registered so far, starting at row 0.
            pageCount = optionCount;
            resetOptionStates();
            setState2(0);
            setMessage(323);
            setSlotState(2, true);
            setSlotState(3, true);
            redraw = true;
        }
        scrollMenu(false, 0);
        // While advanceMessage returns false, the frame draws only the message over the background
        // and skips all input.
        if (!advanceMessage(toSeconds(frameDelta))) {
            GameUtil.fillGradient(screenGraphics, 0, 0, 176, 208, 4653570, 15155778);
            scrollText();
            redraw = true;
            drawHeader(true);
            fonts[0].setStyle(1);
            int d3 = 0 + sprites[28].getFrameHeight(0);
            sprites[41].drawFrame(screenGraphics, 0, 87, d3 + 93, 0);
            drawMessage();
            return;
        }
        boolean z2;
        int d2;
        switch (currentMode) {
            case 0:
                // Any scroll key is handled by scrollText alone, so the cursor does not move on
                // the same frame.
                if (keyStates[(byte) 11] <= 0 && keyStates[(byte) 3] <= 0 && keyStates[(byte) 12] <= 0 && keyStates[(byte) 9] <= 0) {
                    // Passes on to accept handling only when no sideways key is held that could
                    // move the cursor; a sideways key at the first or last row is ignored.
                    if ((keyStates[(byte) 13] <= 0 && keyStates[(byte) 5] <= 0 || currentRow <= 0)
                            && (keyStates[(byte) 14] <= 0 && keyStates[(byte) 7] <= 0 || currentRow >= pageCount - 1)) {
                        if (keyStates[(byte) 15] <= 0 && keyStates[(byte) 6] <= 0) {
                            if (keyStates[(byte) 19] > 0) {
                                setScreen(60);
                            }
                            break;
                        }
                        try {
                            // The sound plays only if channel 0 is idle, and any exception from
                            // the sound calls is dropped so input handling goes on.
                            if (!GameUtil.isSoundPlaying(0)) {
                                GameUtil.playSound(6, 0, 1);
                            }
                        } catch (Exception e) {
                        }
                        // An option can be accepted once if its kind is 1.
                        if (flags3 == null || flags3[(5 * currentIndex) + 0] == 2 || flags3[(5 * currentIndex) + 1] != 1) {
                            z2 = false;
                        } else {
                            z2 = true;
                        }
                        if (z2) {
                            if (flags3 != null) {
                                // Marking the option accepted stops it from being accepted again
                                // until resetOptionStates runs.
                                flags3[(5 * currentIndex) + 0] = 2;
                            }
                            setState2(2);
                            redraw = true;
                            break;
                        }
                        if (stepCursorVertical()) {
                            // Mode 1 makes the next frame reload the text for the new row through
                            // setState2(0).
                            setState2(1);
                        }
                        break;
                    }
                    if (stepCursorVertical()) {
                        setState2(1);
                    }
                    break;
                }
                if (scrollText()) {
                    redraw = true;
                }
                break;
            case 1:
                setState2(0);
                break;
            case 2:
                confirmTimer -= frameDelta;
                if (confirmTimer <= 0) {
                    d2 = 0;
                    // Counts achieved bits 0 to 7; more than one goes to screen 82, otherwise a
                    // new level is set up and play moves to screen 41.
                    for (int i5 = 0; i5 < 8; i5++) {
                        if (hasAchieved(i5)) {
                            d2++;
                        }
                    }
                    if (d2 > 1) {
                        setScreen(82);
                    } else {
                        clearSelection();
                        loadLevel(-1, true);
                        pickRandom(inventory);
                        setScreen(41);
                    }
                }
                // Key 19 still leaves to screen 60 while the confirmation timer is running.
                if (keyStates[(byte) 19] > 0) {
                    setScreen(60);
                    break;
                }
                break;
        }
        // Assigns z2 from a non-short-circuit OR of the two repaint flags.
        if (z2 = redraw | dirty) {
            GameUtil.fillGradient(screenGraphics, 0, 0, 176, 208, 4653570, 15155778);
            drawHeader(true);
            fonts[0].setStyle(0);
            int d3 = 0 + sprites[28].getFrameHeight(0);
            sprites[41].drawFrame(screenGraphics, 0, 87, d3 + 93, 0);
            fonts[0].drawString(screenGraphics, headerText, 88, 78, 17);
            if (flags3 != null) {
                String stringBuffer;
                Font font = fonts[0];
                int i6 = 5 * currentIndex;
                int i7 = 2 * currentIndex;
                d2 = font.getCharHeight() + font.getLineSpacing();
                font.drawString(screenGraphics, GameUtil.getString(flags3[i6 + 2]), 45, 100, 20);
                int i3 = d2 + 100;
                if (optionTexts[i7 + 1] != null) {
                    int z3;
                    if (flags3 == null) {
                        z3 = 0;
                    } else {
                        z3 = flags3[(5 * currentIndex) + 1];
                    }
                    // Kind 1 options get string 154 put before their second text.
                    if (z3 == 1) {
                        stringBuffer = new StringBuffer().append(GameUtil.getString(154)).append(optionTexts[i7 + 1]).toString();
                    } else {
                        stringBuffer = optionTexts[i7 + 1];
                    }
                    font.drawString(screenGraphics, stringBuffer, 45, i3, 20);
                }
                i3 += d2;
                // Day and month are increased by one before formatting; the result is read back
                // from textBuilder.
                appendDate(dateDay + 1, dateMonth + 1, dateYear);
                String str = new StringBuffer().append(GameUtil.getString(155)).append(" ").append(textBuilder.toString()).toString();
                font.drawString(screenGraphics, str, 45, i3, 20);
                // The clip is saved so the scrolled text can be cut to its 135 by 34 window and
                // the old clip put back afterwards.
                int clipX = screenGraphics.getClipX();
                int clipY = screenGraphics.getClipY();
                int clipWidth = screenGraphics.getClipWidth();
                int clipHeight = screenGraphics.getClipHeight();
                setClip(55, 135, 135, 34);
                // Text moves up one line height per scroll step; with a 10-pixel line and
                // scrollPos 2 it starts at y 115.
                int i8 = 135 - scrollPos * (font.getCharHeight() + font.getLineSpacing());
                font.drawString(screenGraphics, wrappedText, 55, i8, 20);
                setClip(clipX, clipY, clipWidth, clipHeight);
                if (flags3[i6] == 2) {
                    sprites[41].drawFrame(screenGraphics, 1, 96, 103, 0);
                }
                // Scroll arrows appear only when there are more than four lines: up when scrolled,
                // down until the last line is visible.
                if (lineCount > 4) {
                    if (scrollPos != 0) {
                        sprites[41].drawFrame(screenGraphics, 4, 90, 128, 0);
                    }
                    if (scrollPos + 4 != lineCount) {
                        sprites[41].drawFrame(screenGraphics, 7, 90, 169, 0);
                    }
                }
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 176, 176, 15);
            drawBottomBar();
            fonts[0].setStyle(1);
            drawMessage();
            redraw = false;
            fonts[0].setStyle(1);
            setScrollState(2, -1, false);
            // String 492 is drawn only on the last option row.
            if (currentRow == pageCount - 1) {
                fonts[0].drawString(screenGraphics, GameUtil.getString(492), 88, 182, 17);
            }
        }
    }

    private static void initEnemies() {
        // Needs cloudPositions to have at least five rows of two ints; each row gets a random x
        // from 0 to 2048 and y from 0 to 50.
        for (int i2 = 0; i2 < 5; i2++) {
            cloudPositions[i2][0] = GameUtil.randomRange(0, 2048);
            cloudPositions[i2][1] = GameUtil.randomRange(0, 50);
        }
    }

    // Fixed-point value with 12 fractional bits, scaled by one of two factors.
    private static int scaleValue(int i2) {
        if (i2 == 0) {
            return 0;
        }
        // With 4096 standing for 1.0, flagW true gives 4096 * 36 / 10 = 14745, then >> 12 = 3;
        // false gives 4096 * 2237 / 1000 = 9162, then 2; inputs above about 960000 overflow the
        // multiply by 2237.
        return flagW ? ((i2 * 36) / 10) >> 12 : ((i2 * 2237) / 1000) >> 12;
    }
}
