/*
 * Runs the menus, challenges and result tally of a racing game, with nearly all state held in
 * static fields that the screen methods share. The options menu redraws fully when fullRepaint is
 * set and otherwise repaints only the rows whose selection changed. For challenge races,
 * startChallenge resets the counters and fills the goal text, updateChallenge advances them each
 * frame until it sets raceFinished and challengeWon, and buildResultText turns the outcome into a
 * message. The result screen is sequenced by advanceStep, and positionBonus and timeBonus supply
 * bonus points for it. Text is built from templates by format and from the shared textBuilder.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] menuTextIds;
    private static int[] extraTable;
    private static int[] rowValues;
    private static int[] columnValues;
    private static int[] timeValues;
    static Graphics screenGraphics;
    private static long lastTick;
    static byte[] keyStates;
    private static byte[] dataBytes;
    private static boolean initialized;
    private static long frameStart;
    private Image backBuffer = null;
    private static int[] bufferPixels;
    private static int[] shiftPixels;
    private static int loadPercent;
    static boolean fullRepaint;
    private static boolean justEntered;
    private static boolean loading;
    private static boolean returned;
    private static int elapsedMillis;
    private static long gameTime;
    private static Image titleImage;
    private static byte[] levelBytes;
    /**
     * Index 0 holds the highlighted option and index 1 the one highlighted on the previous frame,
     * so the partial redraw can repaint both rows.
     */
    private static int[] menuSelection;
    private static boolean showBack;
    /**
     * Index 0 requests a partial redraw of the option rows; index 1 also clears the highlighted
     * row's band first, because the toggled value text may change width.
     */
    private static boolean[] repaintFlags;
    private static byte[] trackBytes;
    static int gameMode;
    private static int[] carStats;
    static boolean raceFinished;
    static int[] playerStats;
    private static String statusText;
    private static boolean demoMode;
    private static byte[][][] levelLayouts;
    private static boolean metricUnits;
    private static boolean soundEnabled;
    private static long pauseTime;
    static Sprite[] sprites;
    private static byte[][] mapRows;
    private static Image[][] tileImages;
    private static Image pauseIcon;
    private static Sprite[] fonts;
    static int scrollX;
    static int scrollY;
    static int laneCount;
    static int trackLength;
    static int racerCount;
    private static byte[] segmentTypes;
    private static byte[] segmentCurves;
    private static int flagCount;
    /**
     * Read as 0 for a flag counted by a flag challenge and 1 for one that triggers a warning; cone
     * states use the opposite pairing.
     */
    static int[] flagStates;
    private static int[] flagSegments;
    private static int coneCount;
    static int[] coneStates;
    private static int[] coneSegments;
    static Sprite2 player;
    /**
     * Zero-based: 0 is first place, as the win checks and the result text (which shows
     * racePosition + 1) both assume.
     */
    static int racePosition;
    static int lapTarget;
    public static int dirtyFlags;
    private static int comboCount;
    private static String overlayText;
    private static int basePercent;
    private static int goalValue;
    private static int goalShare;
    private static int goalLeft;
    private static int goalScaled;
    private static int warnTimer;
    private static int finalLength;
    private static int holdTicks;
    private static int holdLimit;
    private static int challengeType;
    private static int challengeStep;
    private static int challengeProgress;
    private static int challengeLevel;
    private static String challengeText;
    private static String challengeTemplate;
    /**
     * Zero means no pending finish; otherwise the race ends on the first updateChallenge call at
     * or after this millisecond time.
     */
    private static long finishTime;
    private static int zoneStart;
    private static int zoneEnd;
    private static int targetSpeed;
    private static int topSpeed;
    private static int hitLimit;
    private static boolean playerActive;
    static int nearFlag;
    private static int flagsHit;
    private static int flagsTotal;
    static int nearCone;
    private static int conesHit;
    private static int conesTotal;
    private static int routeIndex;
    /**
     * Read in pairs starting at routeIndex >> 1, giving a row and a column into lapTable.
     */
    private static int[] route;
    private static boolean inZone;
    private static boolean extraHudKey;
    private static int stageType;
    private static int[] lapTimes;
    private static int timeLimit;
    private static long lastHitTime;
    private static int[][] stageData;
    /**
     * -1 means no popup is active.
     */
    private static int popupTextId;
    private static int popupTimer;
    private static int popupFrame;
    private static int[][] challengeValues;
    private static int[][] lapTable;
    private static int[] stepDurations;
    /**
     * The last result step applied; advanceStep replays every step from here up to the requested
     * one.
     */
    private static int stepIndex;
    private static int stepDuration;
    /**
     * Race position captured by storeFinalPosition and used later to index rankBonuses.
     */
    private static int savedPosition;
    private static int rangeStart;
    private static int rangeEnd;
    private static int rangeBase;
    private static int firstLength;
    private static int secondLength;
    private static int thirdLength;
    private static int previousScore;
    private static int shownScore;
    private static int currentScore;
    private static int[] rankBonuses;
    private static int[][] timeThresholds;
    private static int[] timeBonuses;
    private static boolean recordEnabled;
    private static int hudMode;
    static int hudFlags;
    private static boolean challengeWon;
    private static int recordSlot;
    private static int controlScheme;
    /**
     * Shared output buffer: formatTime and formatNumber leave their text here for the caller to
     * read right after.
     */
    private static StringBuffer textBuilder;

    /**
     * Draws and handles the options screen once per frame; prepareScreen runs first so the screen
     * state it sets up is in place before any drawing.
     */
    private static void updateOptionsMenu() {
        prepareScreen(18, 17, false);
        int left = 0;
        int top = 0;
        if (fullRepaint) {
            // On the first frame after entering, loading or returning, the highlight goes back to
            // the first option.
            if (justEntered || loading || returned) {
                int[] selection = menuSelection;
                menuSelection[1] = 0;
                selection[0] = 0;
            }
            repaintFlags[0] = true;
        }
        if (fullRepaint) {
            // The background and header are repainted only on entry or late in loading, so most
            // full repaints keep what is already on screen.
            if (justEntered || loading && loadPercent >= 95) {
                drawBackground();
                drawHeader();
                if (overlayText != null && raceFinished) {
                    screenGraphics.drawImage(pauseIcon, 2, 2, 20);
                }
            }
            clipArea(0, 0, 176, 208);
            fonts[0].setFrame(1);
            int y = drawTitle(7, 0, 18, 17);
            y += 4;
            fonts[1].setFrame(0);
            drawTextId(0, 1, 83, y + 4, 3);
            y += 22;
            // Seven option rows 12 pixels apart; each draws itself highlighted or not according to
            // menuSelection[0].
            for (int item = 0; item < 7; item++) {
                drawOptionItem(y, item);
                y += 12;
            }
            fullRepaint = false;
            repaintFlags[0] = false;
        } else if (repaintFlags[0]) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 67, 50, 93);
            if (repaintFlags[1]) {
                screenGraphics.fillRect(58, 68 + menuSelection[0] * 12, 118, 12);
            }
            drawOptionItem(74 + menuSelection[0] * 12, menuSelection[0]);
            if (menuSelection[0] != menuSelection[1]) {
                drawOptionItem(74 + menuSelection[1] * 12, menuSelection[1]);
            }
            repaintFlags[0] = false;
        }
        // The sound and units rows show a value that can change, so while either is highlighted
        // the rows are redrawn every frame.
        if (menuSelection[0] == 2) {
            repaintFlags[0] = true;
        } else if (menuSelection[0] == 3) {
            repaintFlags[0] = true;
        }
        showBack = menuSelection[0] != 0;
        // Stored before navigation runs, so next frame's partial redraw still knows which row lost
        // the highlight.
        menuSelection[1] = menuSelection[0];
        if (processMenuNavigation(0, menuTextIds.length, 11, 12, true)) {
            switch (menuSelection[0]) {
                case 0:
                    showBack = true;
                    setScreen(44);
                    break;
                case 1:
                    setScreen(46);
                    break;
                case 2:
                    // Toggling sound applies the new volume right away and plays a sample on
                    // channel 0 as feedback, unless that channel is already busy; any playback
                    // exception is ignored, so a toggle never fails because of the audio.
                    soundEnabled = !soundEnabled;
                    applySoundVolume();
                    try {
                        if (!DataReader.isPlaying(0)) {
                            DataReader.playSound(6, 0, 1);
                        }
                    } catch (Exception ignored) {}
                    repaintFlags[1] = true;
                    break;
                case 3:
                    // Only the units toggle is saved at once; the sound toggle calls no save here.
                    metricUnits = !metricUnits;
                    repaintFlags[1] = true;
                    saveSettings();
                    break;
                case 4:
                    setScreen(48);
                    break;
                case 5:
                    setScreen(46);
                    break;
                case 6:
                    setScreen(46);
                    break;
                default:
                    break;
            }
        }
        // A positive state at key index 19 leaves for screen 44 whatever option is highlighted.
        if (keyStates[19] > 0) {
            setScreen(44);
        }
    }

    /**
     * The highlighted row gets the sprite 30 marker and font frame 2. Rows 2 and 3 append the text
     * for their current setting, e.g. row 3 with metric units on shows its label followed by text
     * 34; every other row draws its label alone.
     */
    private static void drawOptionItem(int y, int index) {
        if (menuSelection[0] == index) {
            sprites[30].draw(screenGraphics, 6, 25, y - 7, 0);
            fonts[0].setFrame(2);
        } else {
            fonts[0].setFrame(1);
        }
        int suffixId = -1;
        if (index == 2) {
            suffixId = soundEnabled ? 11 : 10;
        } else if (index == 3) {
            suffixId = metricUnits ? 34 : 35;
        }
        if (suffixId == -1) {
            drawTextId(menuTextIds[index], 0, 58, y, 6);
            return;
        }
        drawText(new StringBuffer().append(DataReader.getText(menuTextIds[index])).append(DataReader.getText(suffixId)).toString(), 0, 58, y, 6);
    }

    private static void applySoundVolume() {
        // Channel 0 is either full volume or silent; there is no level in between.
        DataReader.setVolume(0, soundEnabled ? 100 : 0);
    }

    // Reads the image at its own width, then spreads the rows out to the given stride.
    private static void readShiftedPixels(Image image, int[] pixels, int left, int stride, int top, int anchor, int width, int height) {
        // Fetches the pixels packed at the image's own width, then moves each row so that row r
        // starts at r * stride. Rows are handled from the last one up, so every row is moved
        // before a lower row's new position reaches its cells, and each vacated slot is zeroed.
        // Example: width 10, stride 12, height 3 gives padding 2 and a starting shift of 6; row 2
        // moves by 4 to offset 24, row 1 by 2 to offset 12, and row 0 stays at 0. pixels must hold
        // stride * height entries.
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        int padding;
        int shift;
        // A stride equal to the width (or a height of zero) leaves nothing to move.
        if ((shift = (padding = stride - width) * height) == 0) {
            return;
        }
        for (int row = height - 1; row >= 0; row--) {
            shift -= padding;
            int rowStart = row * width;
            for (int column = 0; column < width; column++) {
                pixels[rowStart + shift + column] = pixels[rowStart + column];
                pixels[rowStart + column] = 0;
            }
        }
    }

    /**
     * Sets up goals and counters for the mode that is starting; it must run before
     * updateChallenge, which counts against the limits fixed here. Mode 1 branches on
     * challengeType, mode 5 sets up laps and the hold zone, and mode 3 only sets a single lap.
     */
    private static void startChallenge() {
        if (gameMode == 1) {
            challengeProgress = 0;
            challengeStep = 0;
            finishTime = 0L;
            challengeWon = false;
            switch (challengeType) {
                case 0:
                    {
                        // challengeStep was just reset to 0, so the first value for this level is
                        // used; challengeText is formatted over itself, so once its placeholders
                        // are filled a later call finds none and leaves it as it is.
                        String[] args = {new StringBuffer().append("").append(challengeValues[challengeLevel][challengeStep]).toString()};
                        challengeText = format(challengeText, args);
                        int limit = hitLimit = challengeValues[challengeLevel][challengeStep];
                        setPhase(2);
                        goalValue = DataReader.toFixed(limit);
                        goalScaled = DataReader.toFixed(limit);
                        int percent = basePercent;
                        int scaled = goalScaled;
                        int percentCopy = percent;
                        long product;
                        // The share is basePercent percent of the scaled goal, e.g. 25 percent of
                        // 4000 gives 1000.
                        goalShare = (int) (product = (long) percent * scaled) / 100;
                        goalLeft = goalValue;
                        return;
                    }
                case 1:
                    {
                        // The target is 85 percent of the player's top speed, e.g. 200 gives 170.
                        targetSpeed = player.maxSpeed * 85 / 100;
                        topSpeed = 0;
                        String[] args;
                        (args = new String[2])[0] = new StringBuffer().append("").append(displaySpeed(targetSpeed)).toString();
                        args[1] = metricUnits ? DataReader.getText(34) : DataReader.getText(35);
                        challengeText = format(challengeTemplate, args);
                        return;
                    }
                case 2:
                    {
                        String[] args;
                        (args = new String[2])[0] = new StringBuffer().append("").append(challengeValues[challengeLevel][challengeStep]).toString();
                        args[1] = metricUnits ? DataReader.getText(72) : DataReader.getText(74);
                        challengeText = format(challengeText, args);
                        playerActive = false;
                        resetCounter(0, challengeValues[challengeLevel][challengeStep]);
                        return;
                    }
                case 3:
                    {
                        String[] args = {new StringBuffer().append("").append(challengeValues[challengeLevel][challengeStep]).toString()};
                        challengeText = format(challengeText, args);
                        // Progress starts at the number of racers behind the player, so each later
                        // change in updateChallenge reflects positions gained or lost.
                        challengeProgress = racerCount - racePosition;
                        resetCounter(0, challengeValues[challengeLevel][challengeStep]);
                        return;
                    }
                case 4:
                    {
                        conesHit = 0;
                        conesTotal = coneCount;
                        // The text shows half of the cones, rounded down (7 cones gives 3), the
                        // same threshold that isChallengeWon checks.
                        String[] args = {new StringBuffer().append("").append(conesTotal / 2).toString()};
                        challengeText = format(challengeText, args);
                        resetCounter(0, conesTotal);
                        return;
                    }
                case 5:
                    {
                        flagsHit = 0;
                        flagsTotal = flagCount;
                        String[] args = {new StringBuffer().append("").append(flagsTotal / 2).toString()};
                        challengeText = format(challengeText, args);
                        resetCounter(0, flagsTotal);
                        return;
                    }
                case 6:
                    return;
                case 7:
                    {
                        int stageValue;
                        int scaledValue;
                        int limit;
                        // The limit is the stage's first value plus 1000, multiplied by 10 and
                        // passed through toDisplayUnits; formatTime leaves the readable time in
                        // textBuilder.
                        timeLimit = limit = toDisplayUnits(scaledValue = (stageValue = stageData[stageType][0] + 1000) * 10);
                        formatTime(limit, true, true, false);
                        String[] args = {textBuilder.toString()};
                        challengeText = format(challengeText, args);
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        if (gameMode == 5) {
            if (stageType != 5) {
                lapTarget = 1;
                zoneStart = -1;
                zoneEnd = -1;
            } else {
                // Stage 5 reads its lap count from the route pair and sets the hold zone to the
                // three segments around the middle, e.g. a track length of 40 gives segments 19 to
                // 21.
                int row = route[routeIndex >> 1];
                int column = route[(routeIndex >> 1) + 1];
                lapTarget = lapTable[row][column];
                int middle;
                zoneStart = (middle = trackLength / 2) - 1;
                zoneEnd = middle + 1;
                inZone = false;
            }
            // The hold counter restarts at zero with a ceiling of 728, which updateZone uses to
            // end the stage.
            holdLimit = 728;
            holdTicks = 0;
            return;
        }
        if (gameMode == 3) {
            lapTarget = 1;
        }
    }

    /**
     * Picks the HUD layout and a bit mask of HUD parts from the game mode and challenge type; demo
     * play and mode 0 fall back to mode 0 with the default mask.
     */
    private static void updateHudMode() {
        int mode = 0;
        int flags = 0;
        if (!demoMode && gameMode != 0) {
            if (gameMode == 1) {
                if (isCompactLayout()) {
                    mode = 1;
                    flags = 12326;
                    if (controlScheme == 1) {
                        flags = 12324;
                    }
                } else {
                    mode = 2;
                    flags = 12414;
                }
                // After a base mask is chosen, single bits are added or removed per challenge
                // type, so bits can combine: for type 1 the 0x4000 bit is added and bit 2 is then
                // removed.
                if (extraHudKey) {
                    flags |= 1;
                }
                if (challengeType == 7) {
                    flags |= 0x100;
                }
                if (challengeType == 1) {
                    flags |= 0x4000;
                }
                if (challengeType == 3 || challengeType == 1 || challengeType == 6) {
                    flags &= ~2;
                }
            } else if (gameMode == 5) {
                if (stageType != 5) {
                    mode = 2;
                    flags = 12412;
                } else {
                    mode = 3;
                    flags = 13496;
                }
            } else if (gameMode == 3) {
                mode = 0;
                flags = 12584;
            } else if (gameMode == 2 || gameMode == 4) {
                mode = 0;
                flags = 13097;
                // Modes 2 and 4 also clear the 0x100 dirty bit, which is the bit added to the HUD
                // mask for type 7 challenges.
                dirtyFlags &= ~0x100;
            }
        } else {
            mode = 0;
            flags = 13097;
        }
        hudMode = mode;
        hudFlags = flags;
    }

    /**
     * Called each frame during a challenge race; it does nothing before lap 1, then advances the
     * counter for the current challenge type and finally checks the two ways the race can end.
     */
    private static void updateChallenge() {
        if (player.lap < 1) {
            return;
        }
        int segment = player.segment;
        switch (challengeType) {
            case 0:
                {
                    int leftHit = player.hitLeft && player.hitActive ? 1 : 0;
                    int rightHit = player.hitRight && player.hitActive ? 1 : 0;
                    // A hit less than a second after the last counted one is ignored, so a single
                    // long contact counts only once.
                    if (System.currentTimeMillis() - lastHitTime < 1000L) {
                        leftHit = 0;
                        rightHit = 0;
                    }
                    if (leftHit != 0 || rightHit != 0) {
                        lastHitTime = System.currentTimeMillis();
                        challengeProgress++;
                        changeProgress(-1);
                        int warnLevel = 3;
                        warnTimer = 1000;
                    }
                    if (challengeProgress >= hitLimit) {
                        // Any positive time already in the past works here, so the end check below
                        // finishes the race during this same call.
                        finishTime = 1L;
                    }
                    break;
                }
            case 1:
                if (topSpeed < player.speed) {
                    topSpeed = player.speed;
                }
                break;
            case 2:
                if (challengeStep != -1 && (playerActive = player.activeState != 0)) {
                    int previous = challengeProgress;
                    int reached;
                    // Progress only rises, to ten times the combo count; e.g. a combo of 3 after
                    // progress 20 sets 30 and passes 10 to changeProgress.
                    if ((reached = comboCount * 10) > previous) {
                        challengeProgress = reached;
                        changeProgress(reached - previous);
                    }
                }
                break;
            case 3:
                {
                    int overtaken = racerCount - racePosition;
                    if (challengeProgress != overtaken) {
                        // The delta can be negative when the player loses places, so
                        // changeProgress gets both directions.
                        changeProgress(overtaken - challengeProgress);
                        challengeProgress = overtaken;
                    }
                    break;
                }
            case 4:
                if (challengeStep != -1 && nearCone != -1) {
                    int coneSegment = coneSegments[nearCone];
                    int coneState = coneStates[nearCone];
                    // Only a cone on the player's current segment is judged: state 1 counts as a
                    // hit, state 0 sets the warning timer instead.
                    if (coneSegment == segment && coneState == 1) {
                        conesHit++;
                        challengeProgress++;
                        changeProgress(1);
                        break;
                    }
                    if (coneSegment == segment && coneState == 0) {
                        int warnLevel = 3;
                        warnTimer = 1000;
                    }
                }
                break;
            case 5:
                if (challengeStep != -1 && nearFlag != -1) {
                    int flagSegment = flagSegments[nearFlag];
                    int flagState = flagStates[nearFlag];
                    // Flags use the opposite pairing from cones: state 0 counts and state 1 warns.
                    if (flagSegment == segment && flagState == 0) {
                        flagsHit++;
                        challengeProgress++;
                        changeProgress(1);
                        break;
                    }
                    if (flagSegment == segment && flagState == 1) {
                        int warnLevel = 3;
                        warnTimer = 1000;
                    }
                }
                break;
            default:
                break;
        }
        // Going past the target lap ends the race with the outcome checked at that moment; the
        // keys are reset so that held input does not carry into the next screen.
        if (player.lap > lapTarget) {
            challengeWon = isChallengeWon();
            raceFinished = true;
            DataReader.resetKeys();
            return;
        }
        if (finishTime > 0L && System.currentTimeMillis() >= finishTime) {
            challengeWon = isChallengeWon();
            raceFinished = true;
            DataReader.resetKeys();
            finishTime = 0L;
        }
    }

    /**
     * Builds the result message from template 58 plus the challenge type (type 3 uses 61), with
     * the outcome text first and then the type's figures; counts above 1 choose the other wording.
     */
    private static String buildResultText() {
        int textId = 58 + challengeType;
        String[] args = null;
        String outcome = DataReader.getText(challengeWon ? 66 : 67);
        switch (challengeType) {
            case 0:
                (args = new String[4])[0] = outcome;
                args[1] = new StringBuffer().append("").append(challengeProgress).toString();
                args[2] = challengeProgress > 1 ? DataReader.getText(70) : DataReader.getText(71);
                args[3] = new StringBuffer().append("").append(hitLimit).toString();
                break;
            case 1:
                (args = new String[3])[0] = outcome;
                args[1] = new StringBuffer().append("").append(displaySpeed(topSpeed)).toString();
                args[2] = metricUnits ? DataReader.getText(34) : DataReader.getText(35);
                break;
            case 2:
                (args = new String[3])[0] = outcome;
                args[1] = new StringBuffer().append("").append(challengeProgress).toString();
                if (challengeProgress > 1) {
                    args[2] = metricUnits ? DataReader.getText(72) : DataReader.getText(74);
                    break;
                }
                args[2] = metricUnits ? DataReader.getText(73) : DataReader.getText(75);
                break;
            case 3:
                {
                    int overtaken = racerCount - racePosition;
                    (args = new String[4])[0] = outcome;
                    args[1] = new StringBuffer().append("").append(overtaken).toString();
                    args[2] = overtaken > 1 ? DataReader.getText(77) : DataReader.getText(76);
                    args[3] = new StringBuffer().append("").append(challengeValues[challengeLevel][0]).toString();
                    break;
                }
            case 4:
                (args = new String[4])[0] = outcome;
                args[1] = new StringBuffer().append("").append(challengeProgress).toString();
                args[2] = challengeProgress > 1 ? DataReader.getText(79) : DataReader.getText(78);
                args[3] = new StringBuffer().append("").append(conesTotal).toString();
                break;
            case 5:
                (args = new String[4])[0] = outcome;
                args[1] = new StringBuffer().append("").append(challengeProgress).toString();
                args[2] = challengeProgress > 1 ? DataReader.getText(79) : DataReader.getText(78);
                args[3] = new StringBuffer().append("").append(flagsTotal).toString();
                break;
            case 6:
                (args = new String[2])[0] = outcome;
                // Positions are zero-based, so 1 is added for display.
                args[1] = new StringBuffer().append("").append(racePosition + 1).toString();
                break;
            case 7:
                {
                    formatTime(lapTimes[0], true, true, false);
                    (args = new String[2])[0] = outcome;
                    args[1] = textBuilder.toString();
                    break;
                }
            default:
                break;
        }
        return format(DataReader.getText(textId), args);
    }

    /**
     * Decides the outcome from the counters updateChallenge left behind; any case that does not
     * return true ends as a loss.
     */
    private static boolean isChallengeWon() {
        switch (challengeType) {
            case 0:
                if (challengeProgress < hitLimit) {
                    // In the hit-limit challenge, staying under the limit is the win.
                    return true;
                }
                break;
            case 1:
                // The speed challenge needs both the target speed reached and first place.
                if (topSpeed < targetSpeed) {
                    return false;
                }
                if (racePosition == 0) {
                    return true;
                }
                break;
            case 2:
                if (racePosition == 0 && challengeProgress >= challengeValues[challengeLevel][0]) {
                    return true;
                }
                break;
            case 3:
                {
                    // E.g. 8 racers with a goal value of 3 accepts any position from 0 to 5.
                    int worstPosition = racerCount - challengeValues[challengeLevel][0];
                    if (racePosition <= worstPosition) {
                        return true;
                    }
                    break;
                }
            case 4:
                if (conesHit >= conesTotal / 2) {
                    return true;
                }
                break;
            case 5:
                if (flagsHit >= flagsTotal / 2) {
                    return true;
                }
                break;
            case 6:
                if (racePosition == 0) {
                    return true;
                }
                break;
            case 7:
                if (lapTimes[0] <= timeLimit) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    static int toDisplayUnits(int value) {
        return DataReader.toFixed(value) / 1000;
    }

    private static int convertSpeed(int speed) {
        if (metricUnits) {
            return speed;
        }
        // For non-metric display the fixed value is scaled by 10/36, e.g. 360 becomes 100.
        return DataReader.toFixed(speed) * 10 / 36;
    }

    private static String format(String text, String value) {
        return format(text, new String[]{value});
    }

    // Replaces three-character placeholders that start with '%' and end in an argument digit.
    private static String format(String text, String[] args) {
        // Each placeholder is three characters long: '%', one more character, then a digit that
        // selects args, so "%s0" becomes args[0]. Text between placeholders is copied as is, a '%'
        // not followed two characters later by a digit is kept as text, and text without any '%'
        // is returned unchanged.
        String result = "";
        int first;
        if ((first = text.indexOf(37)) < 0) {
            return text;
        }
        int copied = 0;
        int pos = 0;
        do {
            if ((pos = text.indexOf(37, pos)) >= 0 && pos != text.length() - 1) {
                int argIndex;
                if ((argIndex = text.charAt(pos + 2) - 48) >= 0 && argIndex <= 9) {
                    String head = new StringBuffer().append(result).append(text.substring(copied, pos)).toString();
                    result = new StringBuffer().append(head).append(args[argIndex]).toString();
                    pos = copied = pos + 3;
                } else {
                    pos++;
                }
            } else {
                result = new StringBuffer().append(result).append(text.substring(copied)).toString();
                pos = -1;
            }
        } while (pos >= 0);
        return result;
    }

    /**
     * Saves the final position for positionBonus and reports whether it is one of the first three
     * places (positions 0 to 2).
     */
    private static boolean storeFinalPosition() {
        savedPosition = racePosition;
        if (racePosition < 3) {
            return true;
        }
        return false;
    }

    private static void finishChallenge() {
        raceFinished = true;
        DataReader.resetKeys();
    }

    /**
     * Shows the popup text on frame 0 of sprite 25 until its timer runs out, counting down by the
     * frame's elapsed milliseconds; after that it plays one animation frame per call and clears
     * the popup after the last one.
     */
    private static void drawPopup(int x, int y) {
        if (popupTextId == -1) {
            return;
        }
        if (popupTimer > 0) {
            sprites[25].draw(screenGraphics, 0, 88, 60, 0);
            fonts[1].drawString(screenGraphics, DataReader.getText(popupTextId), 88, 64, 17);
            popupTimer -= elapsedMillis;
            return;
        }
        int frameCount = sprites[25].getFrameCount(0);
        sprites[25].drawFrame(screenGraphics, 0, popupFrame++, 88, 60, 0);
        if (popupFrame >= frameCount) {
            popupTextId = -1;
        }
    }

    private static void showPopup(int x, int y) {
        // The popup holds its text for 5000 milliseconds before the closing animation starts.
        popupTextId = 48;
        popupTimer = 5000;
        popupFrame = 0;
    }

    /**
     * Stage 5 only: every change of segment raises holdTicks up to holdLimit, and reaching the
     * limit switches to state 12. Stopping dead within one segment of the track middle enters the
     * zone, and while in the zone each call lowers holdTicks by one until it reaches zero and the
     * zone is left.
     */
    private static void updateZone() {
        if (stageType != 5) {
            return;
        }
        if (player.segment != player.lastSegment && ++holdTicks >= holdLimit) {
            holdTicks = holdLimit;
        }
        if (holdTicks >= holdLimit) {
            int slot = recordSlot;
            if (recordEnabled && !isCompactLayout()) {
                ((int[]) null)[slot] = -1;
            }
            switchState(12, 60);
            return;
        }
        if (!inZone) {
            int middle = trackLength / 2;
            if (player.segment >= middle - 1 && player.segment <= middle + 1 && player.speed == 0) {
                inZone = true;
                return;
            }
        } else if (--holdTicks <= 0) {
            holdTicks = 0;
            inZone = false;
        }
    }

    private static boolean isLastRouteStep() {
        // True once routeIndex + 1 reaches twice the route length minus one, e.g. a route of 4
        // entries makes index 6 the last step.
        if (routeIndex + 1 < (route.length << 1) - 1) {
            return false;
        }
        return true;
    }

    /**
     * True only outside stage 5, before the last route step, from lap 1 on and within the last 11
     * segments, e.g. segment 89 or higher on a 100-segment track.
     */
    private static boolean nearTrackEnd() {
        if (stageType == 5) {
            return false;
        }
        if (isLastRouteStep()) {
            return false;
        }
        if (player.lap < 1) {
            return false;
        }
        if (player.segment < trackLength - 11) {
            return false;
        }
        return true;
    }

    private static boolean scoreBracketChanged() {
        // Scores fall into brackets of 20 after fromFixed, e.g. 39 and 41 lie in brackets 1 and 2,
        // so this reports a change.
        if (DataReader.fromFixed(currentScore) / 20 != DataReader.fromFixed(previousScore) / 20) {
            return true;
        }
        return false;
    }

    private static int positionBonus() {
        // Positions beyond the bonus table earn nothing.
        if (savedPosition >= rankBonuses.length) {
            return 0;
        }
        return rankBonuses[savedPosition];
    }

    /**
     * Adds up all lap times and returns the bonus of the first tier whose converted threshold,
     * times 3, is above the total, so the tiers' order decides which bonus applies; no matching
     * tier gives 0.
     */
    private static int timeBonus() {
        int total = 0;
        for (int lap = 0; lap < lapTimes.length; lap++) {
            total += lapTimes[lap];
        }
        for (int tier = 0; tier < timeThresholds[stageType].length; tier++) {
            if (total < toDisplayUnits(timeThresholds[stageType][tier] * 1000) * 3) {
                return timeBonuses[tier];
            }
        }
        return 0;
    }

    /**
     * Sets the duration for the requested result step and applies every step from stepIndex up to
     * it, so skipped steps still leave their ranges set. Returns false, with a zero duration, once
     * the steps are used up.
     */
    private static boolean advanceStep(int step) {
        if (step >= stepDurations.length) {
            stepDuration = 0;
            return false;
        }
        if (step == 7) {
            // Step 7 lasts in proportion to the points gained, e.g. a base of 50 with a gain of 6
            // after fromFixed gives 300.
            stepDuration = stepDurations[step] * DataReader.fromFixed(currentScore - previousScore);
        } else {
            stepDuration = stepDurations[step];
        }
        for (int current = stepIndex; current <= step; current++) {
            switch (current) {
                case 0:
                    rangeStart = 0;
                    rangeEnd = 0;
                    break;
                // Steps 2 to 5 each move the range onto the next length in turn; e.g. first and
                // second lengths of 3 and 4 make step 3 cover 3 to 7.
                case 2:
                    rangeBase = 0;
                    rangeStart = 0;
                    rangeEnd = firstLength;
                    break;
                case 3:
                    rangeBase = firstLength;
                    rangeStart = firstLength;
                    rangeEnd = firstLength + secondLength;
                    break;
                case 4:
                    rangeStart = rangeBase = firstLength + secondLength;
                    rangeEnd = firstLength + secondLength + thirdLength;
                    break;
                case 5:
                    rangeStart = rangeBase = firstLength + secondLength + thirdLength;
                    rangeBase = rangeEnd = rangeBase;
                    rangeStart = rangeEnd;
                    rangeEnd += finalLength;
                    break;
                case 8:
                    // The last step sets the shown score to the final score.
                    shownScore = currentScore;
                    break;
                default:
                    break;
            }
        }
        stepIndex = step;
        return true;
    }

    private static void drawIcon(int frame, int x, int y) {
        // Centers the frame in a 20-pixel box, rounding up, e.g. a 15-pixel-wide frame gets an
        // offset of 3; the box outline is drawn at x 7, four pixels below y.
        int offsetX = 20 - sprites[27].getFrameWidth(frame) + 1 >> 1;
        int offsetY = 20 - sprites[27].getFrameHeight(frame) + 1 >> 1;
        sprites[27].draw(screenGraphics, frame, offsetX + 3 + 4, y + offsetY + 4, 0);
        screenGraphics.setColor(16756620);
        drawBox(7, y + 4, 20, 20);
    }

    /**
     * The label and detail are optional and skipped when null; the points are always drawn,
     * formatted into textBuilder and prefixed with '+'.
     */
    private static void drawResultRow(String label, String detail, int points, int x, int y) {
        if (label != null) {
            drawText(label, 0, 32, y, 20);
        }
        if (detail != null) {
            drawText(detail, 0, 108, y, 24);
        }
        int shownPoints = points;
        formatNumber(points, -1);
        drawText(new StringBuffer().append("+").append(textBuilder.toString()).toString(), 0, 159, y, 24);
    }
}
