/**
 * Holds the static state and the draw and update routines for the game screen's on-screen widgets.
 * These are a value meter that eases toward a goal, a timed text prompt that opens, stays and
 * closes, a transition that swaps the player graphic for an icon, sweeping banner stripes, an
 * animated number, a score dial with a needle, a scrolling notice and slot and time panels. Each
 * widget has a start or set routine that seeds shared fields, an update routine fed the elapsed
 * time each frame, and a draw routine that reads the same fields, so the start call must come
 * before update and draw. All drawing goes through CanvasBase.graphics, using sheets from sprites2
 * and the fonts array. The constructor resets state, and runSafely runs one updateState step and
 * paints any exception it throws onto the screen.
 */
public final class GameScreen
        extends CanvasBase
        implements Renderable
{
    static int dateSeparator;
    static int frameCount3;
    static int lastValue;
    static int pendingAction;
    static String lastLabel;
    static int[] itemList;
    static int cursorRow2;
    static int cursor3;
    static final int[] levelTable;
    static int frameCount;
    static int fillWidth;
    static int fillMax;
    static int currentRow;
    static int currentCol;
    static int colOffset;
    static int columnCount;
    static int slotIndex;
    static int dialogX;
    static Cursor currentMenu;
    static int timeLeft;
    static int animValue;
    static final int barColor;
    static int pendingCount;
    static int xOffset;
    static int scrollOffset;
    static String[] itemLabels;
    static String hintText;
    static int ammoWeapon;
    static String descriptionText;
    static String headerText;
    static int animRemaining;
    static int animW;
    static int animH;
    static final int animDuration;
    static int brightness;
    static int fallDelay;
    static int boostTime;
    static final int[] gravityTable;
    static final int bonusBase;
    static int bonusTicks;
    static int badgeWins;
    static int bestX;
    static int bestScore3;
    static int bestTime;
    static int bloodAmount;
    static int barrierBase;
    static int bestScore;
    static int bestLevel;
    static int baseScore;
    static int bestScore2;
    static int bonusTimer2;
    static int burstNum;
    static int boltOffset;
    /**
     * Shared scratch buffer: formatting helpers write into it and draw calls read it right after,
     * so every draw must follow its own formatting call.
     */
    public static StringBuffer messageBuffer;
    static int pendingIndex;
    static final int barMax;
    static int iconBase;
    static int modeType;
    /**
     * Meter state: valueNow is shown, valueGoal is where it is heading, valueMax is the full scale
     * and stepAmount is the change applied per update in modes 1 and 2.
     */
    static int valueNow;
    static int stepAmount;
    static int valueGoal;
    static int valueMax;
    static String defaultLabel;
    static boolean paused;
    static boolean exitFlag;
    static boolean holding;
    /**
     * Meter icon override: while positive, holdIcon replaces the level icon; it is counted down in
     * updateMeter.
     */
    static int holdTimer;
    static int holdIcon;
    /**
     * Prompt phase: 0 opening, 1 showing text, 2 closing, 3 finished.
     */
    static int phaseKind;
    /**
     * Time left in phase 1; -1 means the prompt stays until closed.
     */
    static int promptTimer;
    static int promptType;
    static boolean promptRepeat;
    static String errorText;
    /**
     * Per-line lengths copied from measureLines for prompt types 2 to 4; glyphOffset is the
     * starting point handed to drawWrapped.
     */
    static short[] lengthTable;
    static int glyphOffset;
    static Cursor promptSprite;
    static int selectedIndex;
    /**
     * Banner phase: 3 idle, 0 sweeping in, 1 shown, 2 sweeping out; phaseTimer times phases 0 and
     * 2.
     */
    static int phaseId;
    static int phaseTimer;
    static int transitionKind;
    static int transitionIcon;
    /**
     * Transition state: 0 first half playing, 1 second half playing, 2 idle.
     */
    static int transitionState;
    static boolean isPlayerTurn;
    static Cursor aboutMenu;
    /**
     * Animated number: animTarget2 is the shown value, moving from animStart to animEnd as
     * animElapsed grows.
     */
    static int animTarget2;
    static int animStart;
    static int animEnd;
    static int animElapsed;
    static boolean animUp;
    /**
     * Text id for the notice banner; -1 turns drawScroll off.
     */
    static int pendingTarget;
    static int scrollTimer;
    static int scrollFrame;
    static Cursor cursorSprite;
    static int rowIcon;
    static int rowTextY;
    static int rowWidth;
    static int rowHeight2;
    static int rowMin;
    static int rowMax;
    static SpriteSheet[] fonts;
    static SpriteSheet[] sprites2;
    static SpriteSheet activeSprite2;
    static int maxLevel2;
    static int currentLevel;
    static int[] gradientTable;
    /**
     * Needle angle for the score dial; lastScrollPos is the angle drawn last frame and is the base
     * for the next smoothing step.
     */
    static int scrollPos;
    static int lastScrollPos;
    static Actor player;
    static Actor[] sprites;
    static int bestHits;
    static int bestTime2;
    static int frameStep;
    static int blinkTimer3;
    static boolean bonusBlink;
    static int bonusTimer3;
    static int cursorMin;
    static int bestTimeLeft;


    /**
     * Paints frame pendingIndex of sheet 113. Then it finds the gradientTable pair whose range
     * holds the player position, which counts as 0 while progress is 0. It paints frame 4 at an
     * offset interpolated along that range.
     */
    private static void drawGradientSprite(int x, int y)
    {
        sprites2[113].paint(CanvasBase.graphics, pendingIndex, x, y, 0);
        int i1 = player.progress > 0 ? player.position : 0;
        int i3 = 0;
        int i2 = 0;

        if (gradientTable != null)
        {
            // entries come in pairs: packed start/length, then packed start and end offsets
            for (int eA1 = 0; eA1 < gradientTable.length; )
            {
                // High half of the first word is the range start; the low 16 bits are its length.
                int i5 = gradientTable[eA1 + 0] >> 16;
                int i4 = gradientTable[eA1 + 0] & 65535;

                // Skips pairs whose half-open range [start, start+length) misses the position. A
                // length of 0 never matches, so the division below never gets a zero length.
                if (i1 >= i5 + i4 || i1 < i5)
                {
                    eA1 += 2;

                }
                else
                {
                    int i6 = gradientTable[eA1 + 1] >> 24;
                    int i9 = gradientTable[eA1 + 1] >> 16 & 255;
                    int i10 = gradientTable[eA1 + 1] >> 8 & 255;
                    int i7 = gradientTable[eA1 + 1] & 255;
                    // Percent through the range, 0 to 99. Example: start 10, length 20, position
                    // 15 gives (15-10)*100/20 = 25.
                    int i8 = (i1 - i5) * 100 / i4;
                    // The x offset moves from the top byte to the second-lowest byte, and the y
                    // offset from the second byte to the low byte. At 25 percent from 10 to 30 it
                    // is (10*75+30*25)/100 = 15. The top byte comes from a signed shift, so it can
                    // be negative; the others are 0 to 255.
                    i3 = (i6 * (100 - i8) + i10 * i8) / 100;
                    i2 = (i9 * (100 - i8) + i7 * i8) / 100;
                    break;
                }
            }

            // With no matching pair both offsets stay 0, so only the base frame shows. An offset
            // that comes out as exactly 0 on either axis also skips the second frame.
            if (i3 != 0 && i2 != 0)
            {
                sprites2[113].paint(CanvasBase.graphics, 4, x + i3, y + i2, 0);
            }
        }
    }


    /**
     * Puts the meter into mode eA1 with empty values and a scale of scaled(100). Mode 0 drains by
     * elapsed time once unpaused, and modes 1 and 2 ease toward valueGoal. It sets exitFlag,
     * without which drawMeter draws nothing, and clears the label and icon overrides.
     */
    private static void resetMeter(int eA1)
    {
        iconBase = 0;
        modeType = eA1;
        valueNow = 0;
        valueGoal = 0;
        valueMax = CanvasBase.scaled(100);
        paused = true;
        exitFlag = true;
        defaultLabel = null;
        iconBase = 0;
        holdTimer = 0;
        holding = false;
    }


    /**
     * Mode 1 meter starting at eA1 out of eA2. The per-update step comes from barMax and the new
     * scale, so a bigger maximum moves in bigger steps. The goal starts equal to the value so
     * nothing moves until addMeter is called.
     */
    private static void startBar(int eA1, int eA2)
    {
        resetMeter(1);
        valueNow = CanvasBase.scaled(eA1);
        valueMax = CanvasBase.scaled(eA2);
        stepAmount = CanvasBase.product(barMax, valueMax) / 100;
        valueGoal = valueNow;
    }


    /**
     * Mode 2 meter that starts full. drawMeter shows valueMax - valueNow in this mode, so the
     * readout starts at 0 out of eA1.
     */
    private static void startFullBar(int eA1)
    {
        resetMeter(2);
        valueNow = CanvasBase.scaled(eA1);
        valueMax = CanvasBase.scaled(eA1);
        stepAmount = CanvasBase.product(barMax, valueMax) / 100;
        valueGoal = valueNow;
    }


    /**
     * Moves only the goal; updateMeter walks valueNow toward it. Only the lower bound of 0 is
     * enforced here.
     */
    private static void addMeter(int eA1)
    {
        valueGoal += CanvasBase.scaled(eA1);

        if (valueGoal < 0)
        {
            valueGoal = 0;
        }
    }


    private static void setMessage(String string)
    {
        defaultLabel = string;
    }


    /**
     * Shows icon eA1 instead of the level icon for 1000 time units, counted down in updateMeter.
     */
    private static void showTimed(int eA1)
    {
        holdIcon = eA1;
        holdTimer = 1000;
    }


    /**
     * Shows icon eA1 with no time limit; the override stays until resetMeter clears holding.
     */
    private static void showHold(int eA1)
    {
        holdIcon = eA1;
        holding = true;
    }


    /**
     * Advances the meter by elapsed time eA1. Modes 1 and 2 step by stepAmount and snap onto the
     * goal instead of overshooting. Example: value 10, goal 25, step 10 gives 20, then 30 snapped
     * back to 25. Mode 0 subtracts the elapsed time while not paused. The hold timer runs down in
     * every mode.
     */
    private static void updateMeter(int eA1)
    {
        switch (modeType)
        {
            case 1:
            case 2:
            {
                if (valueGoal > valueNow)
                {
                    valueNow += stepAmount;

                    if (valueNow >= valueGoal)
                    {
                        valueNow = valueGoal;
                    }

                }
                else if (valueGoal < valueNow)
                {
                    valueNow -= stepAmount;

                    if (valueNow <= valueGoal)
                    {
                        valueNow = valueGoal;
                        break;
                    }
                }

                break;
            }

            // Mode 0 counts down in elapsed time and stops at 0 rather than going negative.
            case 0:
            {
                if (!paused)
                {
                    valueNow -= eA1;

                    if (valueNow < 0)
                    {
                        valueNow = 0;
                    }

                }

                break;
            }

        }

        if (holdTimer > 0)
        {
            holdTimer -= eA1;
        }

    }


    /**
     * Draws the frame, a fill clipped to a width in proportion to the value, a level icon or
     * override, then a label or "value/max" text. Nothing is drawn until resetMeter has set
     * exitFlag.
     */
    private static void drawMeter(int x, int y)
    {
        if (!exitFlag)
        {
            return;
        }

        sprites2[111].paint(CanvasBase.graphics, 6, x, y, 0);
        // The current clip is saved so it can be restored once the fill is drawn; later drawing
        // would be clipped otherwise.
        int i3 = CanvasBase.getClipX();
        int i1 = CanvasBase.getClipY();
        int i2 = CanvasBase.getClipWidth();
        int eA3 = CanvasBase.getClipHeight();
        // Fill width is valueNow*34/valueMax pixels from x+16; for example 50 of 100 shows 17 of
        // the 34 pixels.
        CanvasBase.setClip(x + 16, y + 4, valueNow * 34 / valueMax, 10);
        sprites2[111].paint(CanvasBase.graphics, 7, x, y, 0);
        CanvasBase.setClip(i3, i1, i2, eA3);
        // Picks icon 0, 1 or 2 by thirds of the scale. Example: max 90, value 65 gives 65/30 = 2;
        // a full meter would give 3 and is capped to 2.
        int eA2 = valueMax / 3;
        int eA1;

        if ((eA1 = valueNow / eA2) > 2)
        {
            eA1 = 2;
        }

        if (holdTimer > 0 || holding)
        {
            sprites2[111].paint(CanvasBase.graphics, holdIcon, x, y, 0);

        }
        else
        {
            sprites2[111].paint(CanvasBase.graphics, iconBase + eA1, x, y, 0);
        }

        // A set label replaces the numeric readout entirely.
        if (defaultLabel != null)
        {
            fonts[2].drawText(CanvasBase.graphics, defaultLabel, x + 16 + 34 - 3, y + 6, 24);
            return;
        }

        int i4 = valueNow;

        // Mode 2 counts the used part, so a full meter reads 0.
        if (modeType == 2)
        {
            i4 = valueMax - valueNow;
        }

        String string = "" + CanvasBase.toInt(i4) + "/" + CanvasBase.toInt(valueMax);
        fonts[2].drawText(CanvasBase.graphics, string, x + 16 + 34 - 3, y + 6, 24);
    }


    private static void showText(String string, int eA1, int eA2)
    {
        showTextFlagged(string, eA1, eA2, false);
    }


    /**
     * Starts a prompt with text, display time eA1 and layout type eA2. If the previous prompt was
     * closing or finished, it is reopened from state 0. With bA3 set, reopening requests
     * setTransition(false), which needs aboutMenu from startTransition whenever the sides differ.
     * A prompt still opening or showing keeps its animation and just takes the new text.
     */
    private static void showTextFlagged(String string, int eA1, int eA2, boolean bA3)
    {
        promptRepeat = bA3;

        if (promptSprite == null)
        {
            // The prompt sprite is built lazily on first use and dropped again by clearText.
            promptSprite = new Cursor(sprites2[114], 0, 0);
            promptSprite.setState(0, 1);
        }

        switch (phaseKind)
        {
            case 2:
            case 3:
            {
                phaseKind = 0;
                promptSprite.setState(0, 1);

                if (promptRepeat)
                {
                    setTransition(false);
                }

                break;
            }

        }

        promptTimer = eA1;
        promptType = eA2;

        switch (eA2)
        {
            // Type 0 keeps text already wrapped to 130 pixels; type 1 keeps it as given and draws
            // it centred.
            case 0:
            {
                errorText = fonts[2].wrapText(string, 130);
                return;
            }

            case 1:
            {
                errorText = string;
                return;
            }

            case 2:
            case 3:
            case 4:
            {
                errorText = string;
                short[] wordN;

                // Types 2 to 4 keep the raw text plus a copy of the measured line lengths. If
                // measureLines returns null, the previous lengthTable is left in place.
                if ((wordN = fonts[2].measureLines(string, 130)) != null)
                {
                    lengthTable = new short[wordN.length];

                    for (int i1 = 0; i1 < wordN.length; ++i1)
                    {
                        lengthTable[i1] = wordN[i1];
                    }
                }

                glyphOffset = 0;
                break;
            }

        }

    }


    /**
     * With both cleared, updatePrompt and drawPrompt return at once until the next showText builds
     * a new sprite.
     */
    private static void clearText()
    {
        promptSprite = null;
        errorText = null;
    }


    /**
     * Starts closing at once, the same way a timeout does in phase 1; bA1 asks for the transition
     * back to the player side.
     */
    private static void setPromptDone(boolean bA1)
    {
        promptSprite.setState(2, 1);
        phaseKind = 2;
        promptTimer = 0;

        if (bA1)
        {
            setTransition(true);
        }

    }


    /**
     * Steps the prompt phases: the opening animation moves to phase 1 when done, phase 1 counts
     * promptTimer down, and the closing animation ends in phase 3. Phase 3 and a cleared prompt
     * are skipped.
     */
    private static void updatePrompt(int eA1)
    {
        if (phaseKind == 3 || errorText == null || promptSprite == null)
        {
            return;
        }

        switch (phaseKind)
        {
            case 0:
            {
                promptSprite.advance(eA1);

                if (promptSprite.isDone())
                {
                    promptSprite.setState(1, 1);
                    phaseKind = 1;
                }

                break;
            }

            case 1:
            {
                // -1 keeps the prompt on screen until it is closed
                if (promptTimer == -1)
                {
                    break;
                }

                // The timer must go below zero, not just reach it. Example: 1500 at 16 per update
                // closes on update 94, when it reaches -4.
                promptTimer -= eA1;

                if (promptTimer < 0)
                {
                    promptSprite.setState(2, 1);
                    phaseKind = 2;
                    promptTimer = 0;

                    // Only prompts started with the repeat flag hand control back through
                    // setTransition(true).
                    if (promptRepeat)
                    {
                        setTransition(true);
                    }
                }

                break;
            }

            case 2:
            {
                promptSprite.advance(eA1);

                if (promptSprite.isDone())
                {
                    phaseKind = 3;
                }

                break;
            }

        }

    }


    /**
     * Positions and draws the prompt sprite in phases 0 to 2, but text appears only in phase 1,
     * once the opening animation has finished.
     */
    private static void drawPrompt(int x, int y)
    {
        if (phaseKind == 3 || promptSprite == null || errorText == null)
        {
            return;
        }

        promptSprite.setPosition(x, y);
        promptSprite.update();

        if (phaseKind == 1)
        {
            switch (promptType)
            {
                case 0:
                {
                    fonts[2].drawText(CanvasBase.graphics, errorText, x + 4, y + 4, 20);
                    break;
                }

                case 1:
                {
                    fonts[2].drawText(CanvasBase.graphics, errorText, x + 95, y + 14, 3);
                    break;
                }

                case 2:
                case 3:
                case 4:
                {
                    fonts[2].drawWrapped(CanvasBase.graphics, errorText, lengthTable, x + 4, y + 4, glyphOffset, 2, 20);
                    break;
                }

            }

        }

    }


    /**
     * Phases 0 and 2 get a fresh 500-unit timer; other phases leave phaseTimer as it was.
     */
    private static void setPhase2(int eA1)
    {
        switch (eA1)
        {
            case 0:
            case 2:
            {
                phaseTimer = 500;
                break;
            }

        }

        phaseId = eA1;
    }


    private static void resetPhase()
    {
        setPhase2(3);
        selectedIndex = 0;
    }


    /**
     * Sets selectedIndex to the largest offset 0 to 14 ahead of the player where findIndex
     * matches. With no match it keeps its previous value. It then runs the banner phases: idle 3
     * goes to 0 when selectedIndex > 0, 0 turns into 1 after 500 units, 1 stays while
     * selectedIndex > 0 and otherwise goes to 2, and 2 returns to idle after 500 units.
     */
    private static void updateSelection(int eA1)
    {
        for (int i2 = 0; i2 < 15; ++i2)
        {
            int eA2;

            if ((eA2 = findIndex(player.position + i2)) != -1)
            {
                selectedIndex = i2;
            }
        }

        switch (phaseId)
        {
            case 0:
            {
                phaseTimer -= eA1;

                if (phaseTimer <= 0)
                {
                    setPhase2(1);
                }

                break;
            }

            case 2:
            {
                phaseTimer -= eA1;

                if (phaseTimer <= 0)
                {
                    setPhase2(3);
                }

                break;
            }

            case 1:
            {
                if (selectedIndex <= 0)
                {
                    setPhase2(2);

                }
                else
                {
                    updateBounce();
                }

                break;
            }

            case 3:
            {
                if (selectedIndex > 0)
                {
                    setPhase2(0);
                }

                break;
            }

        }

    }


    /**
     * Draws three white lines of length i1 from the left edge and two lines of the same length
     * ending at the right edge. The rows alternate so the two sets interleave.
     */
    private static void drawStripes(int i1, int i2)
    {
        CanvasBase.setColor(16777215);
        CanvasBase.drawLine(0, i2 + 3, i1, i2 + 3);
        CanvasBase.drawLine(0, i2 + 7, i1, i2 + 7);
        CanvasBase.drawLine(0, i2 + 11, i1, i2 + 11);
        int i3;
        int i4;
        CanvasBase.drawLine(i4 = (i3 = CanvasBase.getWidth()) - i1, i2 + 5, i3, i2 + 5);
        CanvasBase.drawLine(i4, i2 + 9, i3, i2 + 9);
    }


    /**
     * Sweeps the stripes in over phase 0 and out over phase 2 by scaling the screen width with the
     * timer. Example: width 240 and 125 units left in phase 0 gives (500-125)*240/500 = 180
     * pixels. Phase 1 shows full stripes with text 25, the distance selectedIndex*10 and two
     * bounce sprites.
     */
    private static void drawHealth(int eA1)
    {
        switch (phaseId)
        {
            case 0:
            {
                int eA2;
                drawStripes(eA2 = (500 - phaseTimer) * CanvasBase.getWidth() / 500, eA1);
                break;
            }

            case 2:
            {
                int eA3;
                drawStripes(eA3 = phaseTimer * CanvasBase.getWidth() / 500, eA1);
                break;
            }

            case 1:
            {
                drawStripes(CanvasBase.getWidth(), eA1);
                fonts[1].drawText(CanvasBase.graphics, CanvasBase.getText(25), CanvasBase.getWidth() >> 1, eA1 - 1, 17);
                appendDistance(selectedIndex * 10, true, false);
                fonts[1].drawText(CanvasBase.graphics, messageBuffer.toString(), CanvasBase.getWidth() >> 1, eA1 + 9, 17);
                drawBounce(30, eA1 + 0, 2, true);
                drawBounce(146, eA1 + 0, 5, false);
                break;
            }

        }

    }


    /**
     * Shows "progress / maxLevel2" with progress raised to 1 when it is 0 and capped at maxLevel2.
     */
    private static void drawCounter(int x, int y)
    {
        int i1;

        if ((i1 = player.progress) == 0)
        {
            i1 = 1;

        }
        else if (player.progress > maxLevel2)
        {
            i1 = maxLevel2;
        }

        sprites2[110].frameSize(3);
        sprites2[110].paint(CanvasBase.graphics, 3, x, y, 0);
        activeSprite2.drawText(CanvasBase.graphics, CanvasBase.getText(33), x + 34, y + 17, 24);
        activeSprite2.drawText(CanvasBase.graphics, "" + i1 + " / " + maxLevel2, x + 57, y + 17, 17);
    }


    /**
     * Sets the kind, the icon and which side shows first. State 2 means idle, so no swap animation
     * is drawn until setTransition starts one. For kind 1, levels 0, 1, 7 and 8 pass 0 to 3 to
     * setPendingIndex; other levels make no call.
     */
    private static void startTransition(int eA1, int eA2, boolean bA1)
    {
        transitionKind = eA1;
        transitionIcon = eA2;
        isPlayerTurn = bA1;
        transitionState = 2;
        aboutMenu = new Cursor(sprites2[117], 0, 0);

        if (eA1 == 1)
        {
            switch (currentLevel)
            {
                case 0:
                {
                    setPendingIndex(0);
                    break;
                }

                case 1:
                {
                    setPendingIndex(1);
                    break;
                }

                case 7:
                {
                    setPendingIndex(2);
                    break;
                }

                case 8:
                {
                    setPendingIndex(3);
                    break;
                }

            }

        }

    }


    /**
     * Draws the player side (overlay for kind 0, gradient sprite for kind 1) or the icon from
     * sheet 105. The swap animation is laid over it only while state is 0 or 1.
     */
    private static void drawTransition(int x, int y)
    {
        if (isPlayerTurn)
        {
            switch (transitionKind)
            {
                case 0:
                {
                    drawOverlay(x, y, 30, 30);
                    break;
                }

                case 1:
                {
                    drawGradientSprite(x, y);
                    break;
                }

            }

        }
        else
        {
            sprites2[105].paint(CanvasBase.graphics, transitionIcon, x, y, 0);
        }

        if (transitionState != 2)
        {
            aboutMenu.setPosition(x, y);
            aboutMenu.update();
        }
    }


    /**
     * Runs the swap. When the first half finishes, isPlayerTurn flips so the other graphic shows
     * and the second half (state 1) plays. When that finishes the state returns to idle 2.
     */
    private static void updateTransition(int eA1)
    {
        if (aboutMenu.isDone())
        {
            switch (transitionState)
            {
                case 0:
                {
                    transitionState = 1;
                    isPlayerTurn = !isPlayerTurn;
                    aboutMenu.setState(1, 1);
                    break;
                }

                case 1:
                {
                    transitionState = 2;
                    break;
                }

            }

        }
        else
        {
            aboutMenu.advance(eA1);
        }

    }


    /**
     * Starts a swap only when the requested side differs from the one showing; a request for the
     * current side does nothing.
     */
    private static void setTransition(boolean bA1)
    {
        if (bA1 != isPlayerTurn)
        {
            transitionState = 0;
            aboutMenu.setState(2, 1);
        }

    }


    /**
     * Jumps the shown number straight to eA1 with no animation.
     */
    private static void setTarget(int eA1)
    {
        animTarget2 = eA1;
        animEnd = animTarget2;
    }


    /**
     * Animates from the value shown now, so an interrupted animation continues from where it is.
     * The end is accumulated across calls and kept at 0 or above.
     */
    private static void addValue(int eA1)
    {
        animStart = animTarget2;
        animEnd += eA1;

        if (animEnd < 0)
        {
            animEnd = 0;
        }

        animElapsed = 0;
        animUp = eA1 > 0;
    }


    /**
     * Moves the shown value linearly toward animEnd by elapsed time, then clamps in the direction
     * of travel so it never passes the end.
     */
    private static void stepValue(int eA1)
    {
        if (animTarget2 == animEnd)
        {
            animTarget2 = animEnd;

        }
        else
        {
            animElapsed += eA1;

            // moves from the start value to the end value over 1200 time units
            animTarget2 = animStart + (animEnd - animStart) * animElapsed / 1200;

            if (animUp)
            {
                if (animTarget2 > animEnd)
                {
                    animTarget2 = animEnd;
                }

            }
            else if (animTarget2 < animEnd)
            {
                animTarget2 = animEnd;
            }

        }
    }


    /**
     * Draws whatever messageBuffer holds after prependHourLabel(animTarget2), right-anchored at x.
     */
    private static void drawValue(int x, int y)
    {
        prependHourLabel(animTarget2);
        fonts[3].drawText(CanvasBase.graphics, messageBuffer.toString(), x, y, 24);
    }


    /**
     * Shows text eA1 for eA2 time units; scrollFrame restarts the exit animation.
     */
    private static void startScroll(int eA1, int eA2)
    {
        pendingTarget = eA1;
        scrollTimer = eA2;
        scrollFrame = 0;
    }


    /**
     * Draws the notice in style eA2: 0 is a sprite banner and 1 is a white-edged box. Its timer
     * runs down by frameStep on each draw, not in an update routine. Afterwards style 0 plays its
     * exit frames one per draw before turning off, and style 1 turns off at once.
     */
    private static void drawScroll(int y, int eA2)
    {
        if (pendingTarget == -1)
        {
            return;
        }

        if (scrollTimer > 0)
        {
            if (eA2 == 0)
            {
                sprites2[107].paint(CanvasBase.graphics, 0, Layout.spriteX, y, 0);

            }
            else if (eA2 == 1)
            {
                CanvasBase.setColor(16777215);
                CanvasBase.fillRect(Layout.barX, y, Layout.barWidth, 24);
                CanvasBase.setColor(2650256);
                CanvasBase.fillRect(Layout.barX + 1, y + 1, Layout.barWidth - 2, 22);
                sprites2[98].paint(CanvasBase.graphics, 2, Layout.itemX, y + 5, 0);
            }

            fonts[1].drawText(CanvasBase.graphics, CanvasBase.getText(pendingTarget), Layout.labelX, y + 3, 17);
            scrollTimer -= frameStep;

        }
        else
        {
            if (eA2 == 0)
            {
                int i1 = sprites2[107].frameCountOf(0);
                sprites2[107].paintFrame(CanvasBase.graphics, 0, scrollFrame++, Layout.spriteX, y, 0);

                if (scrollFrame < i1)
                {
                    return;
                }
            }

            pendingTarget = -1;
        }

    }


    /**
     * Lists up to three slots, each showing the actor whose slot matches the row number. The
     * player's row uses frame 1 shifted 4 pixels left. Each row advances y by its frame height.
     */
    private static void drawSlots(int x, int y)
    {
        int i2 = CanvasBase.minOf(3, sprites.length);

        for (int i1 = 0; i1 < i2; ++i1)
        {
            Actor cFields;

            int eA1;

            if ((cFields = findSlot(i1)) == player)
            {
                sprites2[110].paint(CanvasBase.graphics, 1, x - 4, y, 0);
                eA1 = sprites2[110].frameSize(1);
                // Text is centred vertically as (frameHeight - lineHeight) >> 1, since the minus
                // binds tighter than the shift; a 14-pixel frame with 8-pixel lines gives 3.
                activeSprite2.drawText(CanvasBase.graphics, "" + (i1 + 1), x - 4 + 3, y + (eA1 - fonts[2].lineHeight >> 1), 17);

            }
            else
            {
                sprites2[110].paint(CanvasBase.graphics, 0, x, y, 0);
                eA1 = sprites2[110].frameSize(0);
                activeSprite2.drawText(CanvasBase.graphics, "" + (i1 + 1), x + 3, y + (eA1 - fonts[2].lineHeight >> 1), 17);
            }

            activeSprite2.drawText(CanvasBase.graphics, cFields.name, x - 4 + 15, y + (eA1 - fonts[2].lineHeight >> 1), 20);
            y += eA1;
        }
    }


    /**
     * Returns the first actor whose slot matches, or null when none does.
     */
    private static Actor findSlot(int eA1)
    {
        for (int i1 = 0; i1 < sprites.length; ++i1)
        {
            if (sprites[i1].slot == eA1)
            {
                return sprites[i1];
            }
        }

        return null;
    }


    /**
     * Must run before updateScroll or drawScore reach the gauge-full path, since both call methods
     * on cursorSprite there.
     */
    private static void initPointer()
    {
        cursorSprite = new Cursor(sprites2[108], 0, 0);
        cursorSprite.setState(0, -1);
    }


    private static void clearPointer()
    {
        cursorSprite = null;
    }


    /**
     * Computes the dial angle from the score within the current stage. The span runs from
     * thresholds[stage-1] to thresholds[stage], with the start pulled halfway back toward the
     * previous threshold after stage 1. Example: thresholds 0, 100, 300 at stage 2 give a span of
     * 50 to 300, so score 175 maps to half of -scrollRange.
     */
    private static void updateScroll(int eA1)
    {
        scrollPos = Layout.scrollRange;

        int stage;

        // A stage below 1 is read as 1 so that thresholds[stage-1] stays in range.
        if ((stage = player.stageNo) < 1)
        {
            stage = 1;
        }

        int i2;
        int i1 = (i2 = player.thresholds[stage - 1]) + (player.thresholds[stage] - i2);

        if (stage > 1)
        {
            i2 -= (i2 - player.thresholds[stage - 2]) / 2;
        }

        int eA2;

        if ((eA2 = (player.score - i2) * (0 - Layout.scrollRange) / (i1 - i2)) > 0 - Layout.scrollRange)
        {
            eA2 = 0 - Layout.scrollRange;

        }
        else if (eA2 < 0)
        {
            eA2 = 0;
        }

        scrollPos += eA2;
        // Smooths from the angle drawn last frame through approach, with an amount scaled from the
        // elapsed time.
        scrollPos = approach(lastScrollPos, scrollPos, eA1 * 5);

        if (isGaugeFull())
        {
            cursorSprite.advance(CanvasBase.frameTime);
        }

    }


    /**
     * Draws the dial face, the stage frame, up to three score digits and the needle. The angle it
     * records here is what the next updateScroll smooths from.
     */
    private static void drawScore(int x, int y)
    {
        int i2;

        if ((i2 = scaleScore(player.score)) < 0)
        {
            i2 = 0;
        }

        sprites2[108].paint(CanvasBase.graphics, 0, x, y, 0);
        sprites2[108].paint(CanvasBase.graphics, 1 + player.stageNo, x + 23, y + 12, 0);
        // Splits the scaled score into digits with leading zeros hidden. Example: 57 shows tens 5
        // and units 7, while 105 still shows its middle 0 because hundreds are present.
        int i6 = i2 / 100;
        int i5 = (i2 - i6 * 100) / 10;
        int i7 = i2 % 10;

        if (i6 > 0)
        {
            if (isGaugeFull())
            {
                cursorSprite.setPosition(x + 27, y + 29);
                cursorSprite.update();
            }

            sprites2[108].paint(CanvasBase.graphics, 9 + i6, x + 29, y + 31, 0);
        }

        if (i5 > 0 || i6 > 0)
        {
            sprites2[108].paint(CanvasBase.graphics, 9 + i5, x + 33, y + 31, 0);
        }

        sprites2[108].paint(CanvasBase.graphics, 9 + i7, x + 37, y + 31, 0);
        // needle end point relative to the dial centre
        int i3 = CanvasBase.toInt(CanvasBase.cosOf(scrollPos) * 20);
        int eA1 = CanvasBase.toInt(CanvasBase.sinOf(scrollPos) * 20);
        // Two black lines offset by 2 pixels act as a shadow; four coloured lines one pixel apart
        // thicken the needle.
        CanvasBase.setColor(0);
        CanvasBase.drawLine(x + 22, y + 22 + 2, x + 22 + i3, y + 22 + eA1);
        CanvasBase.drawLine(x + 22 + 2, y + 22, x + 22 + i3, y + 22 + eA1);
        CanvasBase.setColor(9575936);
        CanvasBase.drawLine(x + 22, y + 22, x + 22 + i3, y + 22 + eA1);
        CanvasBase.drawLine(x + 22, y + 22 + 1, x + 22 + i3, y + 22 + eA1);
        CanvasBase.drawLine(x + 22 + 1, y + 22, x + 22 + i3, y + 22 + eA1);
        CanvasBase.drawLine(x + 22 + 1, y + 22 + 1, x + 22 + i3, y + 22 + eA1);
        lastScrollPos = scrollPos;
    }


    /**
     * Sets a row's icon and value limits, a fixed fill width of 31 and the text offset that
     * centres a font line in the frame, then formats the starting value.
     */
    private static void setupBar(int i1, int eA1, int eA2, int eA3)
    {
        rowMin = eA2;
        rowMax = eA3;
        rowIcon = eA1;
        rowWidth = 31;
        rowHeight2 = sprites2[112].frameSize(rowIcon);
        rowTextY = rowHeight2 - fonts[2].lineHeight >> 1;
        resetBarText();
        formatBarValue(i1);
    }


    private static void updateBar(int eA1)
    {
        updateBarValue(eA1);
    }


    /**
     * Draws only when eA1 lies within [rowMin, rowMax] and the range is not empty. The fill is
     * clipped to the row box and the clip restored, then frame rowIcon+1 is laid on top, so sheet
     * 112 holds frames in pairs.
     */
    private static void drawBarSegment(int i1, int i2, int eA1)
    {
        if (eA1 > rowMax || eA1 < rowMin || rowMin == rowMax)
        {
            return;
        }

        sprites2[112].paint(CanvasBase.graphics, rowIcon, i1, i2, 0);
        int i4 = CanvasBase.getClipX();
        int i3 = CanvasBase.getClipY();
        int i5 = CanvasBase.getClipWidth();
        int eA2 = CanvasBase.getClipHeight();
        CanvasBase.setClip(i1, i2, rowWidth, rowHeight2);
        drawBarFill(i1 + rowWidth, i2 + rowTextY);
        CanvasBase.setClip(i4, i3, i5, eA2);
        sprites2[112].paint(CanvasBase.graphics, rowIcon + 1, i1, i2, 0);
    }


    /**
     * While blinkTimer3 runs, bonusBlink toggles each time bonusTimer3 runs out and is reloaded
     * with Layout.blinkDelay.
     */
    private static void updateBlink(int eA1)
    {
        if (blinkTimer3 > 0)
        {
            blinkTimer3 -= eA1;

            if (bonusTimer3 > 0)
            {
                bonusTimer3 -= eA1;

            }
            else
            {
                bonusBlink = !bonusBlink;
                bonusTimer3 = Layout.blinkDelay;
            }

        }
    }


    /**
     * During a bonus, shows the bonus time flashing with bonusBlink and, past the first progress
     * step, the best time left to the panel's left. Otherwise it shows the current time. The
     * cursorMin row is always drawn last.
     */
    private static void drawStatus(int x, int y)
    {
        sprites2[110].paint(CanvasBase.graphics, 2, x, y, 0);
        activeSprite2.drawText(CanvasBase.graphics, CanvasBase.getText(31), x + 34, y + 2, 24);

        if (blinkTimer3 > 0)
        {
            int i1;
            appendTime(i1 = getBonusTime(), true, true, false);

            if (bonusBlink)
            {
                activeSprite2.drawText(CanvasBase.graphics, "" + (Object)messageBuffer, x + 57, y + 2, 17);
            }

            if (player.progress > 1)
            {
                // Right alignment applies only to the best-time text and is reset to 0 afterwards
                // so later text is not affected.
                activeSprite2.setAlign(2);

                // Frame 5 marks a best time of at least toFrames(60000); frame 4 is shown
                // otherwise.
                if (bestTimeLeft >= toFrames(60000))
                {
                    sprites2[110].paint(CanvasBase.graphics, 5, x, y, 0);

                }
                else
                {
                    sprites2[110].paint(CanvasBase.graphics, 4, x, y, 0);
                }

                appendTime(bestTimeLeft, false, true, true);
                activeSprite2.drawText(CanvasBase.graphics, "" + (Object)messageBuffer, x - 2, y + 2, 24);
                activeSprite2.setAlign(0);
            }

        }
        else
        {
            appendTime(getTimeValue(), true, true, false);
            activeSprite2.drawText(CanvasBase.graphics, "" + (Object)messageBuffer, x + 57, y + 2, 17);
        }

        appendTime(cursorMin, true, true, false);
        activeSprite2.drawText(CanvasBase.graphics, CanvasBase.getText(32), x + 34, y + 10, 24);
        activeSprite2.drawText(CanvasBase.graphics, "" + (Object)messageBuffer, x + 57, y + 10, 17);
    }


    /**
     * Two labelled rows of scaled best values, labels anchored at x+48 and values starting at
     * x+50.
     */
    private static void drawStats(int x, int y)
    {
        sprites2[110].paint(CanvasBase.graphics, 2, x, y, 0);
        activeSprite2.drawText(CanvasBase.graphics, CanvasBase.getText(35), x + 48, y + 0, 24);
        activeSprite2.drawText(CanvasBase.graphics, "" + scaleScore(bestTime2), x + 50, y + 0, 20);
        activeSprite2.drawText(CanvasBase.graphics, CanvasBase.getText(36), x + 48, y + 10, 24);
        activeSprite2.drawText(CanvasBase.graphics, "" + scaleScore(bestHits), x + 50, y + 10, 20);
    }


    GameScreen(Object object1, Object object2)
    {
        super(object1, object2);
        int[] ids = { 332, 333 };
        resetState3();
        dateSeparator = 1;
    }


    /**
     * Runs one updateState step. Any exception is caught: the screen is cleared to black, its text
     * is drawn in white at the top left and the stack trace is printed. Nothing is rethrown, so
     * the caller keeps going.
     */
    final void runSafely()
            throws Exception
    {
        try
        {
            updateState();
            return;
        }
        catch (Exception error)
        {
            CanvasBase.setColor(0);
            CanvasBase.fillRect(0, 0, CanvasBase.getWidth(), CanvasBase.getScreen().getHeight());
            CanvasBase.setColor(16777215);
            CanvasBase.drawString(error.toString(), 0, 0, 20);
            error.printStackTrace();
            return;
        }
    }
}
