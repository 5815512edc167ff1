/*
 * Runs the per-frame logic and part of the drawing for cars moving along a looping track of
 * segments, on a 176x208 MIDP canvas. updateFrame moves the player and the optional AI and ghost
 * cars, works out a rank into difficulty2, and eases the camera, road curve and shake values.
 * updateGame then either drains energy until endGame (boostAmount 1) or updates HUD counters, each
 * gated by one bit of dirtyFlags (boostAmount 2). Almost all state lives in static fields shared
 * by these methods: showMessage fills messageKind, messageLevel and messageBonus, and updateGame's
 * timer later pays and clears them. Fixed-point values use 4096 as one.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * canvasGraphics is the only per-instance field; every other value is static and shared by all
 * instances.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[][] gridData;
    private static int[] valueList;
    static Graphics screenGraphics;
    private static Graphics backGraphics;
    private static byte[] byteData;
    static boolean enabled;
    private static boolean started;
    private static int frameDelta;
    private Graphics canvasGraphics;
    private static int[] counters;
    static boolean soundOn;
    private static boolean ready;
    private static int frameDelta2;
    private static Graphics overlayGraphics;
    private static long timestamp;
    private static boolean[] flagList;
    private static byte[] byteBuffer;
    static int gameState2;
    private static int[] levelScores2;
    static boolean firstRun2;
    static int[] settings;
    private static String text;
    private static byte[][][] byteLayers;
    private static int[][][] intLayers;
    private static int[] offsets;
    private static int lastStage;
    private static int screenX;
    private static int screenY;
    static Sprite[] sprites;
    private static Graphics bufferGraphics;
    private static Sprite[] fonts;
    private static boolean dirtyFlag;
    private static int angleBase;
    private static int angleStep;
    private static int baseAngle;
    private static int noteIndex;
    private static int angleDelta;
    private static int amplitude;
    private static int counterL;
    private static int altitudeOffset;
    static int centerX;
    static int centerY;
    static int angle;
    private static int carShift;
    private static int originX;
    private static int bufferP;
    private static int countQ;
    private static int originY;
    private static int bufferS;
    private static int nearScale;
    private static int farScale;
    private static int camOffsetY;
    private static int bgColor;
    static int index;
    static int lastCommand2;
    static int[] mapIndex;
    static int[] mapData;
    static int current;
    static Car player;
    static Car aiCar;
    static boolean boost;
    static Car ghostCar;
    static int difficulty2;
    private static int distanceAcc;
    static long timeFactor;
    private static int bonusAccum;
    static int lapLimit;
    static int bounce;
    static boolean cellWidth;
    private static int queuedType;
    private static int queueDelay;
    private static int queuedX;
    private static int queuedY;
    private static int queuedActive;
    private static int queuedPrio;
    private static int hudScore;
    /**
     * Bit mask read by updateGame: 1 is set when the rank changes, and 2, 8, 0x10, 0x80, 0x400,
     * 0x800 and 0x1000 each enable one HUD counter or camera update.
     */
    public static int dirtyFlags;
    private static int previousX;
    /**
     * Only used when boostAmount is 1, where 800 counts as a full bar.
     */
    private static int energy;
    private static int energyBarWidth;
    private static int energyBarWidth2;
    private static int boostAmount;
    private static boolean hintShown;
    private static int bestStage;
    private static long hintTime;
    private static int lastNote;
    private static int comboCount2;
    private static int multiplier;
    private static int lastScoreNote;
    private static int scoreCount;
    private static int slipThreshold;
    /**
     * Priority of the message on show, or -1 for none; showMessage ignores any request whose level
     * is below it.
     */
    private static int messageLevel;
    private static int messageTimer;
    /**
     * Bonus gathered by the current message and added to prevCoins when the message expires or
     * changes kind, but only while bit 0x10 is set.
     */
    private static int messageBonus;
    private static int messageTick;
    private static int messageKind;
    static boolean announce;
    private static int threshold;
    private static int chargeDisplay;
    /**
     * Fixed-point value kept between 0 and DataReader.toFixed(chargeCap); isChargeFull tests for
     * exact equality with that cap.
     */
    private static int charge;
    private static int chargeCap;
    private static int barW1;
    private static int barW2;
    private static Gauge hud;
    private static String message;
    private static int messageArg;
    private static int messageElapsed;
    private static int baseScore;
    private static int menuStep;
    private static int menuMode;
    private static int costA;
    private static int rewardTotal;
    private static int costB;
    private static int costC;
    private static String label;
    private static boolean menuDirty;
    private static boolean menuActive;
    private static int countdownTicks;
    /**
     * coinCount is the figure shown and climbs toward prevCoins, the real total, by bonusValue per
     * frame.
     */
    private static int coinCount;
    private static int prevCoins;
    private static int bonusValue;
    private static Gauge digitBox;
    private static int ammo;
    private static int idleTicks;
    private static int idleLimit;
    private static int bestScoreShown;
    private static int bestScore;
    private static int scoreLast;
    private static boolean ghostEnabled;
    static boolean bassEnabled;
    private static int[] lapSplits;
    private static int randomPick;
    private static boolean soundOn3;

    private static void updateGame(int deltaTime) {
        boolean carChangedSeg;

        // The segment change is detected once here, before the switch, so the ammo and idle
        // counters below step at most once per new segment.
        if (player.segment != previousX) {
            previousX = player.segment;
            carChangedSeg = true;
        } else {
            carChangedSeg = false;
        }

        switch (boostAmount) {
            case 1:
                energy -= deltaTime;
                // Example: energy 400 gives bar widths of 50 and 80, half of the 100- and
                // 160-pixel full widths.
                energyBarWidth = (energy * 100) / 800;
                energyBarWidth2 = (energy * 160) / 800;
                // Clamps to zero and ends the game with code 2; the return skips any other work
                // for this frame.
                if (energy <= 0) {
                    energy = 0;
                    endGame(2);
                    return;
                }
                break;

            case 2:
                if ((dirtyFlags & 2) != 0) {
                    // menuMode 0 counts costA down by time, but only after menuDirty is cleared.
                    // Modes 1 and 2 step costA toward costB by rewardTotal without overshooting
                    // it. Example: costA 0, costB 10, rewardTotal 4 gives 4, 8, then 10.
                    switch (menuMode) {
                        case 0:
                            if (!menuDirty)
                                if ((costA -= deltaTime) < 0)
                                    costA = 0;
                            break;
                        case 1:
                            if (costB > costA)
                                if ((costA += rewardTotal) >= costB)
                                    costA = costB;
                            break;
                        case 2:
                            if (costB < costA)
                                if ((costA -= rewardTotal) <= costB)
                                    costA = costB;
                            break;
                        default:
                            break;
                    }
                    if (countdownTicks > 0)
                        countdownTicks -= deltaTime;
                }

                if ((dirtyFlags & 8) != 0) {
                    int currentDuration = frameDelta;
                    // frameDelta is the divisor for both steps, so it is forced to at least 1 to
                    // avoid dividing by zero.
                    if (currentDuration <= 0)
                        currentDuration = 1;
                    int chargeStep = barW1 / currentDuration;
                    int usageStep = barW2 / currentDuration;
                    if (player.finished) {
                        chargeDisplay = 0;
                        charge = 0;
                    } else {
                        if (!player.airborne && player.stopped == 0) {
                            // Below threshold the gain is scaled by distance/threshold,
                            // multiplying before dividing. Example: chargeStep 40, distance 50,
                            // threshold 100 adds 20.
                            if (player.distance < threshold)
                                charge += chargeStep * player.distance / threshold;
                            else
                                charge += chargeStep;
                            if (charge > DataReader.toFixed(chargeCap))
                                charge = DataReader.toFixed(chargeCap);
                        } else {
                            // Charge drains twice as fast while airborne; a grounded but stopped
                            // car drains at the single rate.
                            int usageFactor = player.airborne ? 2 : 1;
                            charge -= usageStep * usageFactor;
                            if (charge < 0)
                                charge = 0;
                        }
                        chargeDisplay = charge;
                    }
                    if (isChargeFull())
                        hud.refresh();
                }

                // Rolls the shown coin count up toward prevCoins, clamped so it never passes the
                // real total.
                if ((dirtyFlags & 0x10) != 0 && prevCoins > coinCount) {
                    coinCount += bonusValue;
                    if (coinCount > prevCoins)
                        coinCount = prevCoins;
                }

                if ((dirtyFlags & 0x800) != 0 && !firstRun2) {
                    // Falling back below finishDistance re-arms the finish hint so it can fire
                    // again.
                    if (player.distance < player.finishDistance) {
                        hintShown = false;
                        hintTime = 0;
                    }

                    if (player.altitude <= 0)
                        scoreCount = 0;
                    if (bestStage == -1)
                        bestStage = difficulty2;
                    if (player.slip == 0)
                        comboCount2 = 0;

                    // Only one message is raised per frame, in this order: pending announcement,
                    // rank improvement, airborne segment count, slip combo, finish hint.
                    if (announce) {
                        if (soundOn3)
                            showMessage(4, "", Config.messageTime * 3, -250, 2);
                        else
                            showMessage(4, DataReader.getText(57) + " ", Config.messageTime * 3, -250, 2);
                        announce = false;
                    } else if (difficulty2 < bestStage) {
                        bestStage = difficulty2;
                        showMessage(
                            0, DataReader.getText(55) + "\\0", Config.messageTime,
                            50, 1
                        );
                    } else if (player.altitude > 0 && !player.finished) {
                        // lastScoreNote holds the last segment counted, so each segment scores at
                        // most once while altitude stays above zero.
                        if (player.segment != lastScoreNote) {
                            lastScoreNote = player.segment;
                            scoreCount++;
                            showMessage(1, "", Config.messageTime, 50, 2);
                        }
                    } else if (player.slip != 0) {
                        if (player.segment != lastNote) {
                            lastNote = player.segment;
                            comboCount2++;
                            multiplier++;
                            // A slip past slipThreshold is worth 100 instead of 50.
                            int slipAward = (player.distance > slipThreshold) ? 100 : 50;
                            showMessage(2, "", Config.messageTime, slipAward, 2);
                        }
                    } else if (player.distance >= player.finishDistance && !hintShown) {
                        // hintTime 0 means the timer is not running; the hint appears 3000 ms
                        // after the finish distance is first reached.
                        if (hintTime == 0)
                            hintTime = System.currentTimeMillis() + 3000L;
                        if (System.currentTimeMillis() >= hintTime) {
                            hintShown = true;
                            showMessage(3, "", Config.messageTime, 50, 1);
                        }
                    }

                    // When the timer expires, any held bonus is paid and level and kind are reset
                    // to -1, so a message of any priority can take over.
                    if (messageTimer > 0) {
                        messageTimer -= frameDelta2;
                    } else {
                        if ((dirtyFlags & 0x10) != 0 && messageBonus > 0) {
                            addBonus(messageBonus);
                            messageBonus = 0;
                        }
                        messageLevel = -1;
                        messageKind = -1;
                    }
                }

                // One round of ammo is spent per new segment, never going below zero.
                if ((dirtyFlags & 0x80) != 0 && carChangedSeg) {
                    ammo--;
                    if (ammo <= 0)
                        ammo = 0;
                }

                // idleTicks counts new segments up to idleLimit and then holds there.
                if ((dirtyFlags & 0x400) != 0) {
                    if (carChangedSeg) {
                        idleTicks++;
                        if (idleTicks >= idleLimit)
                            idleTicks = idleLimit;
                    }
                }

                if ((dirtyFlags & 0x1000) != 0) {
                    screenX = Config.startOffset;
                    int stageKey = Car.sectorIndex;
                    // A sector index below 1 is treated as 1 so that segmentEnds[stageKey - 1]
                    // stays in bounds.
                    if (stageKey < 1)
                        stageKey = 1;
                    int section1Start = player.segmentEnds[stageKey - 1];
                    int section2End = player.segmentEnds[stageKey];

                    // From sector 2 on, the blend starts half a previous section earlier. Example:
                    // ends 1000, 3000, and stageKey 2 moves the start from 3000 to 2000.
                    if (stageKey > 1)
                        section1Start -= (section1Start - player.segmentEnds[stageKey - 2]) / 2;

                    // Maps the distance through the section linearly onto 0..-startOffset and
                    // clamps to that range. Example: startOffset -40 and halfway through gives 20,
                    // so screenX becomes -20.
                    int cameraShift = (player.distance - section1Start) * (0 - Config.startOffset)
                            / (section2End - section1Start);
                    if (cameraShift > 0 - Config.startOffset)
                        cameraShift = 0 - Config.startOffset;
                    else if (cameraShift < 0)
                        cameraShift = 0;

                    screenX += cameraShift;
                    // Eases from screenY toward the computed target by deltaTime*5 parts of 4096;
                    // for example, deltaTime 100 moves 500/4096 of the gap.
                    screenX = clampRange(screenY, screenX, deltaTime * 5);

                    // shake the view near the end of the current section
                    if (player.distance >= section2End - (Car.sectorIndex == 0 ? 4096
                            : (player.segmentEnds[Car.sectorIndex] - (Car.sectorIndex == 1 ? player.segmentEnds[Car.sectorIndex - 1]
                            : player.segmentEnds[Car.sectorIndex - 1] - (player.segmentEnds[Car.sectorIndex - 1] - player.segmentEnds[Car.sectorIndex - 2]) >> 1)) * 6 / 100))
                        screenX += (bounce << 3) % 64;

                    // The digit box is refreshed only on frames where charge sits exactly at its
                    // cap.
                    if (isChargeFull())
                        digitBox.refresh();
                }
                break;

            default:
                break;
        }
    }

    private static void drawHud(int posX, int posY) {
        int displayScore;

        // soundOn forces a full redraw of the panel, both labels and the best value, and also
        // bypasses the early return below.
        if (soundOn) {
            sprites[53]
                    .draw(screenGraphics, 2, posX, posY, 0);
            fonts[0]
                    .drawLabel(
                            screenGraphics, DataReader.getText(31), posX + 48, posY + 2, 24
                    );
            fonts[0]
                    .drawLabel(
                            screenGraphics, DataReader.getText(32), posX + 48, posY + 14, 24
                    );
            fonts[0]
                    .drawLabel(
                            screenGraphics, "" + scaleValue(bestScoreShown), posX + 50,
                            posY + 14, Graphics.TOP | Graphics.LEFT
                    );
        }

        displayScore = scaleValue(player.distance);
        if (displayScore < 0)
            displayScore = 0;

        // Skips the redraw when the score is above 30 and within 10 of hudScore.
        if (displayScore > 30 && Math.abs(displayScore - hudScore) < 10
                && !soundOn)
            return;

        if (soundOn || bestScore != scoreLast) {
            // Clips to the 20-pixel value area so only the number is repainted over the panel
            // frame; the full 176x208 clip is restored afterwards.
            screenGraphics.setClip(
                    posX + 50, posY + 2 - 2, 20, sprites[53]
                            .frameHeight(2) / 2
            );
            sprites[53]
                    .draw(screenGraphics, 2, posX, posY, 0);
            fonts[0]
                    .drawLabel(
                            screenGraphics, "" + scaleValue(bestScore), posX + 50, posY + 2,
                            Graphics.TOP | Graphics.LEFT
                    );
            // Remembers the drawn value so the next call repaints only when bestScore changes.
            scoreLast = bestScore;
            screenGraphics.setClip(0, 0, 176, 208);
        }
    }

    private static int drawPanel(int monitorSt, int column,
            int titleSt, int soundId) {
        // Allows 12 pixels per line plus 16 and centers the box vertically. Example: monitorSt 3
        // gives size 64 and y 72.
        int size = 12 * (monitorSt + 1) + 16;
        int y = (208 - size) / 2;

        screenGraphics.setColor(0x0);
        fillBox(0, y - 6, 176, size + 9);
        // Also blanks the bottom strip from y 193 down to the 208-pixel screen edge.
        fillBox(0, 193, 176, 15);

        try {
            if (soundId >= 0)
                DataReader.getText(soundId);
            if (titleSt >= 0)
                DataReader.getText(titleSt);
        } catch (Exception e) {
        }
        return y;
    }

    private static void pickRandom(int[] array) {
        // Stores one element of array, picked through DataReader.randomInt, for later use.
        randomPick = array[DataReader.randomInt(0, array.length)];
    }

    private static int getSpeedLevel() {
        // Stage 0 or below gives 0, and stages past lapLimit reuse the last split. Example:
        // lapLimit 3 and stage 5 read lapSplits[2].
        if (player.stage < 1)
            return 0;
        if (player.stage > lapLimit)
            return lapSplits[lapLimit - 1];
        return lapSplits[player.stage - 1];
    }

    private static void resetState() {
        messageLevel = -1;
        messageTimer = 0;
        messageBonus = 0;
        messageTick = 0;
        messageKind = -1;
        // -1 lets updateGame seed bestStage from the first rank it sees.
        bestStage = -1;
        hintTime = 0;
        comboCount2 = 0;
        multiplier = 0;
        scoreCount = 0;
        lastScoreNote = 0;
        announce = false;
    }

    private static void showMessage(int kind, String label, int timer, int bonus, int level) {
        // A request below the current priority is dropped; an equal or higher one replaces the
        // message.
        if (level < messageLevel)
            return;
        // A new kind first pays the bonus held so far, or simply drops it while bit 0x10 is clear.
        // Repeats of the same kind keep adding: two slips of 50 hold 100.
        if (kind != messageKind) {
            if ((dirtyFlags & 0x10) != 0 && messageBonus > 0)
                addBonus(messageBonus);
            messageBonus = 0;
        }
        messageKind = kind;
        messageTick = 0;
        messageBonus += bonus;
        messageTimer = timer;
        messageLevel = level;
    }

    public static boolean isChargeFull() {
        // Exact equality, so a charge a single fixed-point step below the cap does not count as
        // full.
        return charge == DataReader.toFixed(chargeCap)
                ? true
                : false;
    }

    public static void showTitle(String title, int period, int page) {
        message = title;
        messageArg = period;
        messageElapsed = 0;
        // With a null title only the fields are reset and nothing is drawn. Otherwise a 172x30
        // gradient box with a border is painted into bufferGraphics and the wrapped text is
        // centered at (86, 15).
        if (message != null) {
            DataReader.fillGradient(
                    bufferGraphics, 0, 0, 172, 30, 0x470202,
                    0xE74242
            );
            bufferGraphics.drawRect(0, 0, 171, 29);
            message = wrapText(message, 0, 171);
            fonts[0]
                    .drawLabel(
                            bufferGraphics, message, 86, 15, Graphics.HCENTER
                                    | Graphics.VCENTER
                    );
        }
    }

    private static void resetMenu(int mode) {
        menuStep = 0;
        menuMode = mode;
        costA = 0;
        costB = 0;
        // costC defaults to 100 in fixed point until setupMenu overwrites it.
        costC = DataReader.toFixed(100);
        menuDirty = true;
        menuActive = true;
        label = null;
        menuStep = 0;
    }

    private static void setupMenu(int flipTtlIndex, int total) {
        resetMenu(1);
        costA = DataReader.toFixed(0);
        costC = DataReader.toFixed(total);
        // rewardTotal is the step by which updateGame, in menuMode 1, raises costA toward costB;
        // it comes from baseScore and costC.
        rewardTotal = DataReader.mulFixed(baseScore, costC)
                / 100;
        // Target equals start, so nothing moves until addCredits raises costB.
        costB = costA;
    }

    private static void addCredits(int amount) {
        // Raises the target that updateGame steps costA toward; a negative amount can lower it,
        // but never below zero.
        costB += DataReader.toFixed(amount);
        if (costB < 0)
            costB = 0;
    }

    private static void addBonus(int amount) {
        // Only the real total changes; updateGame rolls coinCount up to it over the following
        // frames.
        prevCoins += amount;
    }

    private static void drawScore(int x, int y) {
        screenGraphics.setColor(bgColor);
        // Erases the 50x13 area left of x first, because the text is anchored at its top-right
        // corner (anchor 24 is TOP | RIGHT).
        fillBox(x - 50, y - 2, 50, 13);
        fonts[1]
                .drawLabel(
                        screenGraphics, coinCount + DataReader.getText(174), x, y,
                        24
                );
    }

    // moves old towards nw by part, a fixed-point fraction clamped to 0..4096
    private static int clampRange(int old, int nw, int part) {
        int scale = 4096;
        int low = 0;
        // part is forced into 0..4096, one fixed-point unit, before scaling the gap nw - old.
        return old + DataReader.mulFixed(DataReader.min(DataReader.max(part, low), scale), nw - old);
    }

    private static void updateFrame(int deltaTime) {
        cellWidth = false;
        // cellWidth is set only when the current segment curves and the next 8 segments (wrapping
        // at lastCommand2) all curve the same way; a zero or opposite sign clears it.
        if (mapIndex[player.segment] != 0) {
            boolean uDir = false;
            for (int dx = 1; dx <= 8; dx++) {
                int q = mapIndex[(player.segment + dx)
                        % lastCommand2];
                if (mapIndex[player.segment] * q <= 0) {
                    uDir = true;
                    break;
                }
            }
            if (!uDir)
                cellWidth = true;
        }
        // The player steers and moves before the other cars. Its advance call follows theirs, and
        // after the finish the ghost and AI cars stop advancing and playing.
        player.steer(deltaTime);
        player.move(deltaTime);

        // The AI and ghost cars only run while enabled and gameState2 is not 3.
        if (bassEnabled && gameState2 != 3) {
            aiCar.control(deltaTime);
            aiCar.move(deltaTime);
        }

        if (ghostEnabled && gameState2 != 3) {
            ghostCar.record(deltaTime);
            ghostCar.move(deltaTime);
        }

        player.advance();
        if (!player.finished) {
            if (ghostEnabled && gameState2 != 3 && ghostCar.active) {
                ghostCar.advance();
                ghostCar.play();
            }
            if (bassEnabled && gameState2 != 3 && aiCar.active)
                aiCar.play();
        }

        if (ghostEnabled) {
            if (!firstRun2)
                if (gameState2 != 4) {
                    if (gameState2 == 3) {
                        // In state 3 the total distanceAcc + timeFactor*1000 is ranked against the
                        // three levelScores2 limits, taking the first limit it does not exceed, or
                        // rank 3 if it is not below the third. Example: limits 60000, 90000,
                        // 120000 and total 85000 give rank 1.
                        if (
                            distanceAcc + timeFactor * 1000L <
                            levelScores2[2])
                        {
                            for (int rank = 0; rank < 3; rank++) {
                                int limit = levelScores2[rank + 0];
                                if (
                                    distanceAcc + timeFactor * 1000L <=
                                    limit) {
                                    difficulty2 = rank;
                                    break;
                                }
                            }
                        } else
                            difficulty2 = 3;
                        // Setting soundOn makes drawHud repaint the whole panel.
                        if (lastStage != difficulty2)
                            soundOn = true;
                    } else {
                        // Elsewhere the rank is the ghost's lapIndex, plus one when the active
                        // ghost's distanceTo(player) is above -100.
                        difficulty2 = ghostCar.lapIndex;
                        if (
                            ghostCar.active &&
                            ghostCar.distanceTo(player) > -100)
                            difficulty2++;
                    }
                } else {
                    // State 4 yields rank 0 or 1 only.
                    if (ghostCar.active) {
                        difficulty2 = 0;
                        if (ghostCar.distanceTo(player) > -100)
                            difficulty2++;
                    } else if (
                        ghostCar.remaining() <= 0)
                        difficulty2 = 0;
                    else
                        difficulty2 = 1;
                }

        } else {
            difficulty2 = 0;
        }

        // A rank change sets bit 1 of dirtyFlags once and records lastStage, so the next frame
        // sees no change.
        if (lastStage != difficulty2) {
            dirtyFlags |= 1;
            lastStage = difficulty2;
        }

        angle = 120 + (camOffsetY >> 1);
        counterL = 0;

        // Eases altitudeOffset toward the player's altitude by min(max(deltaTime*5, 0), 4096)/4096
        // of the gap; deltaTime 100 closes about 12 percent.
        altitudeOffset += ((player.altitude
                - altitudeOffset) * ((Math.max(
                        deltaTime * 5, 0 | 0
                )) < (0x1000) ? (Math.max(
                        deltaTime * 5, 0 | 0
                )) : (0x1000))) >> 12;

        noteIndex = player.segment;
        // Below 640 + angleBase into the segment, the previous segment is used, wrapping to the
        // last one at index 0, and angleDelta is brought back into range by adding 1024.
        angleDelta = player.offset - (640 + angleBase);
        if (angleDelta < 0) {
            angleDelta += 1024;
            noteIndex--;
            if (noteIndex < 0)
                noteIndex += lastCommand2;
            angleStep =
                    -(mapIndex[player.segment]
                            * player.offset) >> 10;
            // The subtraction happens before the mask, so the index always falls in 0..2047 and
            // sits 512 steps before angleStep.
            int dDX = DataReader.sineTable[512 - angleStep & 0x7ff];
            amplitude = player.yaw;
            amplitude -= (dDX << 10) >> 12;
            dDX = DataReader.sineTable[512 - (angleStep + mapIndex[player.segment]) & 0x7ff];
            amplitude -= (dDX * player.offset) >> 12;
        } else {
            angleStep =
                    (mapIndex[player.segment]
                            * (1024 - player.offset)) >> 10;
            int dDX = DataReader.sineTable[512 - angleStep & 0x7ff];
            amplitude =
                    player.yaw
                            - ((dDX * player.offset) >> 12);
        }

        // baseAngle eases toward the chosen segment's mapData value at deltaTime*3 parts of 4096.
        baseAngle += (
                (Math.max(
                        deltaTime * 3, 0 | 0
                ) < (0x1000) ? (Math
                        .max(
                                deltaTime * 3, 0 | 0
                        )) : (0x1000))
                        * (mapData[noteIndex] - baseAngle)) >> 12;

        int dx = centerX + ((mapIndex[player.segment] * player.offset) >> 10);
        // (dx << 7) / scale is wrapped into 0..2047 and mapped onto the 176-pixel width, so 1024
        // gives 88. Near and far layers use nearScale and farScale.
        carShift = 176 * (((dx << 7) / nearScale) & 2047) >> 11;
        countQ = ((((dx << 7) / farScale) & 2047) * 176) >> 11;

        int dy =
                centerY
                        + ((mapData[player.segment]
                                * player.offset) >> 10);
        int dsy =
                ((DataReader.sineTable[512 - baseAngle & 0x7ff] << 13) / nearScale) >> 12;
        int dsx =
                ((DataReader.sineTable[512 - baseAngle & 0x7ff] << 13) / farScale) >> 12;

        // Vertical origins of the near and far layers are built from the track height, camOffsetY
        // and the sine term.
        bufferP = originX + ((dy << 2) / nearScale) + (camOffsetY + dsy);
        bufferS = originY + ((dy << 2) / farScale) + (camOffsetY + dsx);

        int ym = deltaTime;
        if (!dirtyFlag) {
            if (queueDelay > 0) {
                // The shake amplitude shrinks as queueDelay counts down, and queuedActive flips
                // sign each frame so the view jitters. The origin is reset once the delay runs
                // out; queuedType must be nonzero.
                int ti = (queuedPrio * queueDelay << 12) / queuedType;
                translateOrigin(
                        ((queuedX * ti) >> 12) * queuedActive,
                        ((queuedY * ti) >> 12) * queuedActive
                );
                queuedActive = -queuedActive;
                queueDelay -= ym;
                if (queueDelay <= 0)
                    translateOrigin(0, 0);
            }
        }

        if (gameState2 == 4 && player.stage == 2) {
            // Runs once, on the frame the player enters stage 2 in state 4. It starts the ghost at
            // the player's distance in mode 2, using bonusAccum << 10, and turns boost off when
            // the AI car is enabled.
            if (player.stage != player.lastStage) {
                ghostCar.active = true;
                ghostCar.start(player, bonusAccum
                        << 10);
                ghostCar.mode = 2;
                ghostCar.distance = player.distance;
                if (bassEnabled)
                    boost = false;
            }
        }
    }

}
