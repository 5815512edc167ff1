/**
 * 게임 화면.
 *
 * HUD 패널, 게이지 바, 점수 메시지, 코스 미니맵을 처리합니다.
 */
public final class GameScreen extends GameCanvas implements Renderable {
    /**
     * Unlike the other bars on this screen, this bottom text is not used by any method in this
     * class.
     */
    static String bottomText;
    static int scrollOffset2;
    static int[] itemList;
    static int cursorX;
    static int cursorY;
    static int scrollX;
    static final int[] cursorFrames;
    static final int[] levelTable;
    static int cursorPos;
    static int fireDelay;
    static int gravity;
    static int gridY;
    static int itemCount;
    static int jumpPower;
    static int fillMax;
    static int currentRow;
    static int colOffset;
    static int columnCount;
    static int rowStart;
    static int animValue;
    static final int barColor;
    static int pendingCount;
    static int xOffset;
    static String[] itemLabels;
    static int ammoWeapon;
    static int aimYaw;
    static int bulletGap;
    static int bonusHits;
    static int bossIndex;
    static int bounceCount;
    static int blinkFrames;
    static int blinkTimer2;
    static int animPhase2;
    static int animRemaining;
    static int boostTime;
    static final int bonusBase;
    static int badgeWins;
    static int bestX;
    static int bestScore3;
    static int bestTime;
    static int bloodAmount;
    static int barrierBase;
    static int bestScore;
    static int bestLevel;
    static int baseScore;
    static int beamFrame;
    static int bankGold;
    static int bufHead;
    static int bitIndex;
    static int bodyJoints;
    static int backlight;
    static int bestScore2;
    static int bonusTimer2;
    static int burstNum;
    static int boltOffset;
    static final int[] levelOrder2;
    public static StringBuffer messageBuffer;
    static boolean dirty;
    static boolean frozen;
    static boolean canAfford;
    static boolean isReady;
    static boolean dashing;
    static boolean grounded;
    static int flagBitsA;
    static int flagBitsB;
    /**
     * Read as back-to-back triples: a key, a bit index for maskB, then a bit index for maskA. A
     * value of -1 means that triple has no bit in that column. The first triple doubles as the
     * default, used by findEntryValue and applyEntries, and computeCoverage skips it.
     */
    static final int[] bulletTypes;
    /**
     * Bit sets indexed by the maskA (third) and maskB (second) columns of bulletTypes. setMaskA
     * and setMaskB only ever OR bits in, and clearMasks sets every bit.
     */
    static int maskA;
    static int maskB;
    static int[] hudOffsets;
    static int modeKind;
    /**
     * Bit flags that pick which panel parts are drawn and updated. Bit 0x10 also moves the slots,
     * status, counter and stats parts lower. startPanel always adds bit 0x400, so the message part
     * is always active.
     */
    static int clearColor;
    static int lastX;
    static int transitionLeft;

    // Panel state and layout

    static int panelOffsetX;
    /**
     * Slide offsets shared with panelOffsetX. They are 100 and 160 pixels while hidden or
     * entering, and shrink linearly to 0 as transitionLeft counts down from 800.
     */
    static int panelOffsetY;
    /**
     * 0 hidden, 1 entering, 2 visible. setPanelState is the only writer in this class, which keeps
     * the offsets and timer in step with the state.
     */
    static int panelState;
    static boolean bigAirReached;
    static int peakAp;
    static int airborneTicks;
    static int lastUnits;
    static int comboCount;
    static int comboRuns;
    static int lastKills;
    static int killBonus;
    static final int bigAirTicks;

    static final int arrowKeyCode;
    /**
     * Priority layer of the message on screen; -1 means none, so any new message is accepted.
     * showMessage drops messages from a lower layer.
     */
    static int messageLayer;
    static int messageTime;
    /**
     * Running total of the value arguments from consecutive showMessage calls of the same type. It
     * is paid out through addValue when the message expires or is replaced, but only while bit
     * 0x10 is set.
     */
    static int messageStack;
    /**
     * How many pixels above the message text the stacked value is drawn. It is nonzero only after
     * the message has passed half its display time.
     */
    static int messageShift;
    static int messageKind;
    static String messageText;
    static boolean isBusy;

    // -----------------------------------------------------------------------
    // 게이지 바
    // -----------------------------------------------------------------------
    static final int barLeftMin;
    /**
     * Together with barLeftMin, barRightMin and barRightMax, these are percent-of-barWidth bounds
     * that initGauge blends by difficultyShift into the fill and drain spans.
     */
    static final int barLeftMax;
    static final int barRightMin;
    static final int barRightMax;
    static final int boostCount;

    // State

    static int barValue;
    /**
     * Fixed-point fill amount, which updateGauge keeps between 0 and toFixed(barWidth) and then
     * copies into barValue. The gauge counts as full only at exactly the upper end.
     */
    static int barTarget;

    // Layout (derived from sprite and screen dimensions)

    static int barWidth;
    static int barHeight2;
    /**
     * Fill and drain amounts per update, before division by the frame time. They are derived in
     * initGauge from the sprite width.
     */
    static int barSpan;
    static int barSpanRight;

    /**
     * Animated only while the gauge is full. It is null after endPanel until startPanel rebuilds
     * it.
     */
    static Cursor gaugeSprite;

    static String badgeText;
    static int badgeAlign;
    static int badgeTotal;
    static int badgeValue;
    static int badgeTimer;

    static int pendingIndex;
    static Sprite[] fonts;
    static Sprite[] sprites2;
    static int maxLevel2;
    static int currentLevel;
    static int columns;
    static int[] slopes;
    /**
     * Receives the frame rectangle in drawBarSegment, so it must hold at least three entries.
     */
    static int[] partyIds; // reused buffer
    /**
     * Rows of {kind, x, y}, where kind 0 marks a free row and the end of the list. traceSegment
     * and drawOverlay find the end by scanning for kind 0, so the rows must be zeroed after every
     * draw.
     */
    static int[][] dialogTable;
    static int cameraZoom;
    static int linkCount;
    /**
     * The first linkCount rows pair a segment index in column 0 with the start segment of a branch
     * in column 1. traceSegment uses them to draw side branches.
     */
    static int[][] deltaTable;
    static int ghostCount;
    static int ghostTimer;
    static int ghostIndex;
    static Actor player;
    static Actor[] sprites;
    static boolean eventsEnabled;
    static int bonusValue;
    static int frameStep;
    static int difficultyShift;
    static boolean isMaxed;
    static boolean isPaused;
    /**
     * Thresholds, checked in ascending order by checkBonusTier, that pick one of three messages.
     */
    static int[] cameraPositions;
    static int gameState;
    static boolean fastMode;

    private static boolean testFlagA(int i) {
        return (flagBitsA & (1 << i)) != 0;
    }

    /**
     * Sets bit i of flagBitsA, which testFlagA reads.
     */
    private static void setFlagA(int i) {
        flagBitsA |= (1 << i);
    }

    private static boolean testFlagB(int i) {
        return (flagBitsB & (1 << i)) != 0;
    }

    /**
     * Counts every non -1 bit index in the second and third columns, and how many of them are set
     * in maskB or maskA. It returns the set share as a truncated percent: for example, 3 set out
     * of 4 defined gives 300 / 4 = 75.
     */
    private static int computeCoverage() {
        int total = 0;
        int n = 0;
        // Starting at 3 leaves out the first triple, which acts as the default.
        for (int i = 3; i < bulletTypes.length; i += 3) {
            int r = bulletTypes[i + 2];
            int l = bulletTypes[i + 1];
            if (r != -1) {
                if (testMaskA(r)) n++;
                total++;
            }
            if (l != -1) {
                if (testMaskB(l)) n++;
                total++;
            }
        }
        return (n * 100) / total;
    }

    private static void resetTable() {
        // Replaces the table with 26 zeroed entries rather than clearing the old array in place.
        hudOffsets = new int[26];
    }

    private static void applyEntries() {
        // Marks the bits named by the first triple, the same entry findEntryValue falls back to.
        setMaskA(bulletTypes[2]); setMaskB(bulletTypes[1]);
    }

    private static void clearMasks() {
        // -1 sets all 32 bits, so both tests answer true for any index afterward. The set methods
        // cannot clear bits.
        maskA = -1; maskB = -1;
    }

    private static void setMaskA(int i) {
        // Java uses only the low five bits of a shift count, so i = 32 addresses bit 0.
        maskA |= (1 << i);
    }

    private static boolean testMaskA(int i) {
        return (maskA & (1 << i)) != 0;
    }

    private static void setMaskB(int i) {
        maskB |= (1 << i);
    }

    private static boolean testMaskB(int i) {
        return (maskB & (1 << i)) != 0;
    }

    /**
     * Matches against the third (maskA) column only, including the first triple.
     */
    private static boolean containsEntry(int val) {
        for (int i = 0; i < bulletTypes.length; i += 3)
            if (val == bulletTypes[i + 2]) return true;
        return false;
    }

    /**
     * Looks up by key and returns the second column. An unknown key yields the first triple's
     * value rather than a marker.
     */
    private static int findEntryValue(int key) {
        for (int i = 0; i < bulletTypes.length; i += 3)
            if (key == bulletTypes[i + 0]) return bulletTypes[i + 1];
        return bulletTypes[1];
    }

    /**
     * Unlocks the bits of the triple whose key matches. Mode 0 may set both the maskB and maskA
     * bits; mode 1 only the maskA bit; higher modes do nothing. Only newly set bits are passed to
     * setSelection. For example, with triple (5, 2, 7), mode 1 and bit 7 clear, it sets maskA bit
     * 7 and calls setSelection(-1, 7). saveSettings runs only when the key was found.
     */
    private static void applyUpgrade(int key, int mode) {
        setSelection(-1,-1);
        boolean found = false;
        int index = 0;
        // The selection was already cleared above, so even an early return leaves no stale
        // selection.
        if (mode > 1) return;
        for (int i = 0; i < bulletTypes.length; i += 3) {
            if (key == bulletTypes[i + 0]) {
                found = true;
                index = i;
                break;
            }
        }
        if (!found) return;
        int v1 = bulletTypes[index + 1];
        int v2 = bulletTypes[index + 2];
        boolean apply1 = false, apply2 = false;
        if (mode == 0 && v1 != -1 && !testMaskB(v1)) {
            setMaskB(v1);
            apply1 = true;
        }
        if (v2 != -1 && !testMaskA(v2)) {
            setMaskA(v2);
            apply2 = true;
        }
        setSelection(apply1?v1:-1,apply2?v2:-1);
        saveSettings();
    }

    /**
     * Order matters here. The mode and flags are stored before setPanelState, and the panel starts
     * hidden at full slide-out offsets. The gauge is rebuilt before any part can draw it. The
     * gauge target is zeroed unless gameState is 5 and the cursor is not at its start.
     */
    private static void startPanel(int mode, int flags) {
        modeKind = mode;
        clearColor = flags;
        setPanelState(0);
        // Forces the message part on whatever flags the caller passed.
        clearColor |= 1 << 10;
        initGauge();
        if (gameState != 5 || isCursorAtStart())
            setTarget(0);
        resetPhase();
        resetMessage();
        selectSprite(124);
        initPointer();
        // Modes 0, 1 and 3 use transition style 0, except on levels 0, 1, 7 and 8. Every other
        // case uses style 1.
        switch (modeKind) {
            case 0:
            case 1:
            case 3:
                if (currentLevel != 0 && currentLevel != 8
                        && currentLevel != 1 && currentLevel != 7)
                    startTransition(0, bonusValue, true);
                else
                    startTransition(1, bonusValue, true);
                break;
            default:
                startTransition(1, bonusValue, true);
                break;
        }
    }

    /**
     * 패널 종료 – 리소스 해제.
     */
    private static void endPanel() {
        // After this gaugeSprite is null, so startPanel must run again before drawGauge meets a
        // full gauge.
        releaseGauge();
        clearText();
        clearPointer();
    }

    /**
     * Each flag bit draws one part. Parts on the right slide in with +panelOffsetX, and parts on
     * the left slide with 4 - panelOffsetX. When points (0x10) occupy the top row, the slots drop
     * from y 1 to 20, and status, counter and stats drop from 31 to 61. Later calls paint over
     * earlier ones, so the message and health are drawn near the top of the stack.
     */
    private static void drawPanelParts() {
        setOrigin(0, 0);

        if (panelState == 0) return; // hidden — skip all content

        if ((clearColor & 0x1) != 0) {
            if ((clearColor & 0x10) != 0)
                drawSlots(102 + panelOffsetX, 20);
            else
                drawSlots(102 + panelOffsetX, 1);
        }
        if ((clearColor & 0x2) != 0)
            drawMeter(46 + panelOffsetY, 26);
        if ((clearColor & 0x4) != 0)
            drawPrompt(37, 9);
        if ((clearColor & 0x8) != 0)
            drawGauge(40, 6 - panelOffsetX);
        if ((clearColor & 0x10) != 0)
            drawPoints(175 + panelOffsetX, 2);
        if ((clearColor & 0x20) != 0)
            drawTransition(4 - panelOffsetX, 4);
        if ((clearColor & 0x40) != 0)
            drawTrack(4 - panelOffsetX, 54, player.x);
        if ((clearColor & 0x80) != 0)
            drawBadge(4 - panelOffsetX, 53);
        if ((clearColor & 0x100) != 0) {
            if ((clearColor & 0x10) != 0)
                drawStatus(102 + panelOffsetX, 61);
            else
                drawStatus(102 + panelOffsetX, 31);
        }
        if ((clearColor & 0x200) != 0) {
            if ((clearColor & 0x10) != 0)
                drawCounter(102 + panelOffsetX, 61);
            else
                drawCounter(102 + panelOffsetX, 31);
        }
        if ((clearColor & 0x800) != 0)
            drawScore(122, 158 + panelOffsetX);
        if ((clearColor & 0x1000) != 0)
            drawGhosts(Config.ghostX - panelOffsetX, Config.ghostY);
        if ((clearColor & 0x400) != 0)
            drawMessage(Config.messageX, Config.messageY);
        if ((clearColor & 0x2000) != 0) {
            if ((clearColor & 0x10) != 0)
                drawStats(102 + panelOffsetX, 61);
            else
                drawStats(102 + panelOffsetX, 31);
        }
        if ((clearColor & 0x4000) != 0)
            drawHealth(112);
    }

    /**
     * 스프라이트 프레임을 그리고 그 프레임 영역의 크기를 반환합니다.
     */
    static int drawBarSegment(Sprite sprite, int base, int min, int x, int y) {
        int pos = base + min;
        sprite.drawFrame(GameCanvas.graphics, pos, x, y, 0);
        sprite.getFrameRect(partyIds, pos, 0, 0, 0);
        return GameCanvas.abs(partyIds[0]) + GameCanvas.abs(partyIds[2]);
    }

    private static boolean isPanelState(int state) { return state == panelState; }

    /**
     * Hidden and entering share the same start values, so entering always slides in from the full
     * 100/160 offsets over 800 time units. Any state other than 0–2 is stored without touching the
     * offsets.
     */
    private static void setPanelState(int state) {
        switch (state) {
            case 0: // STATE_HIDDEN
            case 1: // STATE_ENTERING
                panelOffsetX = 100;
                panelOffsetY = 160;
                transitionLeft = 800;
                break;
            case 2: // STATE_VISIBLE
                panelOffsetX = 0;
                panelOffsetY = 0;
                transitionLeft = 0;
                break;
        }
        panelState = state;
    }

    /**
     * The changed flag records whether player.x differs from the last update; only tickBadge uses
     * it. Hidden panels update nothing.
     */
    private static void updatePanel(int dt) {
        boolean changed = false;

        if (player.x != lastX) {
            lastX = player.x;
            changed = true;
        }
        switch (panelState) {
            case 1: // STATE_ENTERING – 좌표 계산 전용
                transitionLeft -= dt;
                // Linear slide: after dt 200 from the start, transitionLeft is 600, so the offsets
                // become 75 and 120.
                panelOffsetX = (100 * transitionLeft) / 800;
                panelOffsetY = (160 * transitionLeft) / 800;
                if (transitionLeft <= 0) {
                    transitionLeft = 0;
                    setPanelState(2); // STATE_VISIBLE
                    // Returning here means subsystems first update on the next call, once the
                    // state is visible.
                    return;
                }
                break;
            case 2: // STATE_VISIBLE
                // 서브시스템은 패널이 완전히 표시된 상태에서만 갱신한다
                if ((clearColor & 0x2) != 0)
                    updateMeter(dt);
                if ((clearColor & 0x4) != 0)
                    updateBounce(dt);
                if ((clearColor & 0x8) != 0)
                    updateGauge(GameCanvas.frameTime);
                if ((clearColor & 0x10) != 0)
                    stepValue(GameCanvas.frameTime);
                if ((clearColor & 0x20) != 0)
                    updateTransition(GameCanvas.frameTime);
                // In the visible state panelOffsetX is 0, so this always passes 4.
                if ((clearColor & 0x40) != 0)
                    updateBar(4 - panelOffsetX);
                if ((clearColor & 0x80) != 0)
                    tickBadge(changed);
                if ((clearColor & 0x400) != 0)
                    updateMessage();
                if ((clearColor & 0x800) != 0)
                    updateScroll(dt);
                if ((clearColor & 0x100) != 0)
                    updateBlink(dt);
                if ((clearColor & 0x4000) != 0)
                    updateSelection(GameCanvas.frameTime);
                break;
        }
    }

    // -----------------------------------------------------------------------
    // 유령 표시
    // -----------------------------------------------------------------------

    private static void drawGhosts(int x, int y) {
        if (ghostCount <= 0) return;
        if (ghostTimer > 0) {
            sprites2[107].drawFrame(GameCanvas.graphics, 0, x, y, 0);
            fonts[0].setPalette(0);
            fonts[0].drawString(GameCanvas.graphics, stringFor(ghostCount), x, y + 2, 17);
            ghostTimer -= frameStep;
        } else {
            int frames = sprites2[107].getFrameCount(0);
            sprites2[107].drawAnimationFrame(GameCanvas.graphics, 0, ghostIndex++, x, y, 0);
            if (ghostIndex >= frames) {
                ghostCount = -1;
            }
        }
    }

    // -----------------------------------------------------------------------
    // 맵 보너스 티어 판정
    // -----------------------------------------------------------------------

    private static void checkBonusTier(int dt) {
        if (player.lap <= 1 || player.lap >= maxLevel2) return;
        int msgIdx = -1;
        if (dt < cameraPositions[0]) msgIdx = 62;
        else if (dt < cameraPositions[1]) msgIdx = 63;
        else if (dt < cameraPositions[2]) msgIdx = 64;
        // msgIdx stays -1 when no threshold matched, which this test rejects.
        if (msgIdx > 0) {
            showText(GameCanvas.getText(msgIdx), Config.messageDuration, 1);
        }
    }

    // --- Performance message state ---

    private static void resetMessage() {
        messageLayer = -1;
        messageTime = 0;
        messageStack = 0;
        messageShift = 0;
        messageKind = -1;
        messageText = null;
        peakAp = -1;
        airborneTicks = 0;
        comboCount = 0;
        comboRuns = 0;
        killBonus = 0;
        isBusy = false;
    }

    /**
     * Runs once per update and awards at most one event per call. The priority order is penalty,
     * falling position, contact streak, drift combo, then big air. Each award adds to a score
     * field and queues a message through showMessage.
     */
    private static void updateMessage() {
        if (isPaused) return;
        if (player.speed < player.topSpeed) {
            bigAirReached = false;
            airborneTicks = 0;
        } else {
            airborneTicks += frameStep;
        }
        if (player.contact <= 0) {
            killBonus = 0;
        }
        // peakAp tracks the highest position seen, starting from the -1 "unset" value.
        if (peakAp == -1 || player.position > peakAp) {
            peakAp = player.position;
        }

        if (player.drift == 0) {
            comboCount = 0;
        }
        // 아래 분기 중 하나만 처리된다
        if (isBusy) {
            bestLevel -= 500;
            if (fastMode) {
                formatAmount(GameCanvas.abs(-500), true, true);
                showMessage(4, new StringBuffer().append(GameCanvas.getText(68)).append(" \\2-").append(messageBuffer.toString()).append("\\0 ").toString(), Config.penaltyDuration, -500, 2);
            } else {
                showMessage(4, new StringBuffer().append(GameCanvas.getText(69)).append("\\0 ").toString(), Config.penaltyDuration, -500, 2);
            }
            isBusy = false;
        } else if (player.position < peakAp) {
            peakAp = player.position;
            showMessage(0, new StringBuffer().append(GameCanvas.getText(67)).append("\\0").toString(), Config.messageDuration, 100, 1);
            barrierBase += 100;

        }
        else if (player.contact > 0 && !player.crashed ) {
            // One award per new player.x while in contact. killBonus counts the streak and is
            // shown times ten, so the third step reads 30. Losing contact resets the streak.
            if (player.x != lastKills) {
                lastKills = player.x;
                killBonus++;
                appendDistance(killBonus*10, true, false);
                showMessage(1, new StringBuffer().append(GameCanvas.getText(65)).append(" \\2").append(messageBuffer.toString()).append("\\0").toString(), Config.messageDuration, 100, 2);
                bloodAmount += 100;
            }
        }
        else if (player.drift != 0 ) {
            if (player.x != lastUnits) {
                lastUnits = player.x;
                comboCount++;
                comboRuns++;
                // Drifts above arrowKeyCode speed are worth 200 instead of 100. comboCount resets
                // whenever the drift stops.
                int bonus = (player.speed > arrowKeyCode) ? 200 : 100;
                appendDistance(comboCount*10, true, false);
                showMessage(2, new StringBuffer().append(GameCanvas.getText(66)).append(" \\2").append(messageBuffer.toString()).append("\\0").toString(), Config.messageDuration, bonus, 2);
                bestTime += bonus;
            }
        }
        else if (player.speed >= player.topSpeed && !bigAirReached && airborneTicks >= bigAirTicks) {
            bigAirReached = true;
            showMessage(3, GameCanvas.getText(61), Config.messageDuration, 100, 1);
            bestScore += 100;
        }

        // 조건이 맞으면 표시 중인 메시지를 취소
        boolean leftInput = player.braking && player.inputActive;
        boolean rightInput = player.crashed && player.inputActive;
        // Braking or crashing with input active wipes the message. messageStack is zeroed without
        // going through addValue.
        if (leftInput || rightInput) {
            messageText = null;
            messageKind = -1;
            messageStack = 0;
            messageTime = 0;
            messageLayer = -1;
        }

        // === 메시지 표시 타이머 관리 ===
        if (messageTime > 0) {
            messageTime -= frameStep;
        } else {
            // 표시가 끝나면 누적된 값을 정산
            if ((clearColor & 0x10) != 0 && messageStack != 0) {
                addValue(messageStack);
                messageStack = 0;
            }
            messageLayer = -1;
            messageKind = -1;
        }
    }

    /**
     * Draws nothing while paused or when no message is timed. Only a positive stack is drawn, so
     * the -500 penalty total never appears here.
     */
    private static void drawMessage(int x, int y) {
        if (isPaused) return;
        if (messageTime <= 0) return;
        fonts[1].drawString(GameCanvas.graphics, messageText, x, y, 17);
        // 누적된 값을 별도 폰트로 표시하고, 표시 시간이 절반 남으면 위로 이동
        if ((clearColor & 0x10) != 0 && messageStack > 0) {
            prependHourLabel(messageStack);
            fonts[3].drawString(GameCanvas.graphics, messageBuffer.toString(), x, y - messageShift, 33);
            // Once half of messageDuration remains, each draw passes messageShift, 20 and a third
            // of fixedOne to stageOffsets, the same blend call initGauge uses. This lifts the
            // stacked value upward.
            if (messageTime <= Config.messageDuration / 2) {
                messageShift = stageOffsets(messageShift, 20, GameCanvas.fixedOne / 3);
            }
        }
    }

    /**
     * dt is the display time and c is the value added to the stack. A message at the same or a
     * higher layer replaces the current one.
     */
    private static void showMessage(int type, String text, int dt, int c, int layer) {
        // 더 낮은 층의 메시지는 무시
        if (layer < messageLayer) return;

        // 종류가 바뀌었거나 이동 중이면 누적 값을 정산
        if (type != messageKind || messageShift > 0) {
            if ((clearColor & 0x10) != 0 && messageStack != 0) {
                addValue(messageStack);
            }
            messageStack = 0;
        }

        messageText = text;
        messageKind = type;
        messageShift = 0;
        messageStack += c;
        messageTime = dt;
        messageLayer = layer;
    }

    // -----------------------------------------------------------------------
    // 게이지 바 로직
    // -----------------------------------------------------------------------

    private static void initGauge() {
        barWidth = sprites2[115].getFrameWidth(0);
        barHeight2 = sprites2[115].getFrameHeight(0);
        // 난이도에 따라 증가/감소 속도 비율을 보간
        int rangeL = GameCanvas.fixedOne * (100 - difficultyShift) / 100;
        int rangeR = GameCanvas.fixedOne * difficultyShift / 100;
        int leftW = stageOffsets(barLeftMin, barLeftMax, rangeL);
        int rightW = stageOffsets(barRightMin, barRightMax, rangeR);
        barSpan = leftW * barWidth / 100;
        barSpanRight = rightW * barWidth / 100;
        gaugeSprite = new Cursor(sprites2[115], 0, 0);
        // The animation is set up once here, but updateGauge advances it only while the gauge is
        // full.
        gaugeSprite.setAnimation(0, -1);
        barValue = 0;
        barTarget = 0;
    }

    /** 게이지 해제 */
    private static void releaseGauge() {
        gaugeSprite = null;
    }

    /**
     * Exact equality works because updateGauge clamps barTarget to this same value.
     */
    static boolean isGaugeFull() {
        return barTarget == GameCanvas.toFixed(barWidth);
    }

    /**
     * The guard keeps the divisions below from dividing by zero. Filling happens only when neither
     * braking nor jumping. The rate is 4 * (barSpan / dt), divided first, so with barSpan 40 and
     * dt 10 it adds 16. At half of boostCount speed it adds 8. Draining uses barSpanRight / dt,
     * doubled while braking. A crash empties the gauge at once.
     */
    private static void updateGauge(int dt) {
        if (dt <= 0) dt = 1;
        int speedFill = 4 * (barSpan / dt);
        int speedPost = barSpanRight / dt;
        if (player.crashed) {
            barValue = 0;
            barTarget = 0;
        } else {
            if ((!player.braking && player.jumpTimer == 0)) {
                if (player.speed < boostCount) {
                    barTarget += speedFill * player.speed / boostCount;
                } else {
                    barTarget += speedFill;
                }
                if (barTarget > GameCanvas.toFixed(barWidth)) barTarget = GameCanvas.toFixed(barWidth);
            } else {
                int slideMul = player.braking ? 2 : 1;
                barTarget -= speedPost * slideMul;
                if (barTarget < 0) barTarget = 0;
            }
            barValue = barTarget;
        }
        if (isGaugeFull()) {
            gaugeSprite.update(dt);
        }
    }

    /**
     * A full gauge draws the animated cursor, with its palette taken from the current frame.
     * Otherwise it draws two clipped passes. The screen clip is saved and restored around each
     * pass so later drawing is unaffected.
     */
    private static void drawGauge(int x, int y) {
        if (isGaugeFull()) {
            int d1 = gaugeSprite.frame;
            int hh = sprites2[115].getFramePalette(0, d1);
            sprites2[115].setPalette(hh);
            gaugeSprite.setPosition(x, y);
            gaugeSprite.draw();

        } else {
            // 클리핑으로 빈 부분과 채워진 부분을 나눠 그림
            int clipX = GameCanvas.getClipX(), clipY = GameCanvas.getClipY(), clipW = GameCanvas.getClipWidth(), clipH = GameCanvas.getClipHeight();
            // With a pixel fill of 30, frame 0 appears from x + 30 onward and frame 1 covers x to
            // x + 30.
            int gs = GameCanvas.fromFixed(barValue);
            GameCanvas.setClip(x+gs,y,barWidth,barHeight2);
            sprites2[115].setPalette(0);
            sprites2[115].drawFrame(GameCanvas.graphics,0,x,y,0);
            GameCanvas.setClip(clipX,clipY,clipW,clipH);

            GameCanvas.setClip(x,y,gs,barHeight2);
            sprites2[115].setPalette(1);
            sprites2[115].drawFrame(GameCanvas.graphics,1,x,y,0);
            GameCanvas.setClip(clipX,clipY,clipW,clipH);

        }
    }

    // -----------------------------------------------------------------------
    // 배지 표시
    // -----------------------------------------------------------------------

    private static void showBadge(String text, int duration, int score, boolean align) {
        badgeText = text;
        badgeAlign = align ? 1 : 0;
        badgeTimer = duration;
        badgeTotal = duration;
        badgeValue = score;
    }

    private static void drawBadge(int x, int y) {
        if (badgeTimer > 0) {
            sprites2[116].drawFrame(GameCanvas.graphics, badgeAlign, x, y, 0);
            fonts[2].drawString(GameCanvas.graphics, badgeText, x+49, y+6, 17);
            // The shown value shrinks in proportion to the time left: a value of 300 with 5 of 10
            // ticks remaining shows 150.
            int renderScore = badgeValue * badgeTimer / badgeTotal;
            StringBuffer sbuf = new StringBuffer();
            sbuf.append(renderScore).append(" ").append(GameCanvas.getText(isMaxed?40:41));
            fonts[2].drawString(GameCanvas.graphics, sbuf.toString(), x+49, y+17, 17);
        }
    }

    /**
     * The timer is floored at 0, so drawBadge stops drawing and never divides with a negative
     * timer.
     */
    private static void tickBadge(boolean changed) {
        if (changed) {
            badgeTimer--;
            if (badgeTimer <= 0) {
                badgeTimer = 0;
            }
        }
    }

    // 코스 미니맵 렌더링
    private static void drawOverlay(int x, int y, int w, int h) {
        w += 1; h += 1; // 에지처리
        int nfonts = 3;
        drawMapFrame(x+nfonts,y+nfonts,w,h);
        GameCanvas.setColor(cameraZoom);
        GameCanvas.fillRect(x+nfonts,y+nfonts,w-1,h-1);

        int offsetX = x + nfonts + 15, offsetY = y + nfonts + 15;
        traceSegment(offsetX,offsetY,GameCanvas.baseAngle,player.x,x,y,offsetX+w,y+h,true,true);
        traceSegment(offsetX,offsetY,GameCanvas.reverseAngle,player.x-1, x,y,offsetX+w,y+h,true,false);

        int dt;
        // Finds the first free row, which lies past every marker traceSegment recorded.
        for(dt = 0; dialogTable[dt][0] != 0;++dt);
        dialogTable[dt][0] = 3;
        dialogTable[dt][1] = offsetX;
        dialogTable[dt][2] = offsetY;
        ++dt;
        for(int i = 0; i < dt; ++i) {
            switch (dialogTable[i][0]) {
                case 1: // 0번 구간 표시
                    int offsetX2 = dialogTable[i][1];
                    int offsetY2 = dialogTable[i][2];
                    GameCanvas.setColor(0x1818B0);
                    GameCanvas.drawLine(offsetX2-2,offsetY2,offsetX2+2,offsetY2);
                    GameCanvas.drawLine(offsetX2-2,offsetY2+1,offsetX2+2,offsetY2+1);
                    break;
                case 2: // 해당 구간의 액터
                    int ox1 = dialogTable[i][1];
                    int oy1 = dialogTable[i][2];
                    GameCanvas.setColor(0x303030);
                    GameCanvas.fillArc(ox1-2,oy1-2,5,5,0,360);
                    GameCanvas.setColor(0x181818);
                    GameCanvas.drawArc(ox1-2,oy1-2,5,5,0,360);
                    break;
                case 3: // 플레이어 위치
                    int px=dialogTable[i][1];
                    int py=dialogTable[i][2];
                    GameCanvas.setColor(0xb01818);
                    GameCanvas.fillTriangle(px,py-1,px-4,py+3,px,py+3);
                    GameCanvas.fillTriangle(px+1,py-1,px+1,py+3,px+4,py+3);
                    GameCanvas.drawLine(px,py-1,px,py+3);
                    break;
            }
            // Zeroing each row keeps the table empty for the next call. Leftover rows would be
            // found by the kind-0 scans and drawn again.
            dialogTable[i][0] = 0;
            dialogTable[i][1] = 0;
            dialogTable[i][2] = 0;
        }

        GameCanvas.setClip(0,0,GameCanvas.getScreenWidth(),GameCanvas.getScreenHeight());
        sprites2[109].drawFrame(GameCanvas.graphics,0,x,y,0);
    }

    // 구간 경사를 따라 코스 선을 그리며, 표시할 점은 dialogTable에 기록
    private static void traceSegment(int offsetX, int offsetY,
                                     int startAngle, int startSegment,
                                     int x, int y, int right, int bottom,
                                     boolean order, boolean initialize)
    {
        int ox = offsetX, oy = offsetY, angle = startAngle;
        int step = 0, cnt = 0, dt = 0, fg_cnt = 0, temp = 1;
        int state; // 이번 구간에서 액터를 이미 기록했는지 여부
        // New marker rows go after any rows already recorded, including those from an outer call.
        for(;dialogTable[dt][0]!=0; ++dt){}
        GameCanvas.setColor(0xE9E9E9);
        while(temp != 0)
        {
            state = 0; cnt = 0;
            // Runs exactly twice: cnt goes 0, 1 forward or 0, -1 backward.
            while (GameCanvas.abs(cnt) < 2)
            {
                int index2;
                // Java's % keeps the sign, so with 40 columns, index -3 becomes 37.
                if((index2 = (startSegment + step + cnt) % columns) < 0)
                    index2 += columns;
                if(index2 == 0) {
                    dialogTable[dt+fg_cnt][0] = 1;
                    ++fg_cnt;
                }
                for(int i = 0; i < sprites.length; ++i)
                {
                    final Actor sprite = sprites[i];
                    // state limits each step to one kind-2 marker, even if several matching actors
                    // share those segments.
                    if(sprite.x == index2 && sprite.kind == 1 && sprite.visible && state == 0)
                    {
                        state = 1;
                        dialogTable[dt+fg_cnt][0] = 2;
                        ++fg_cnt;
                    }
                }
                if(initialize) {
                    angle += slopes[index2] >> 1;
                    ++cnt;
                } else {
                    angle -= slopes[index2] >> 1;
                    --cnt;
                }

                for(int i = 0; i < linkCount; ++i)
                {
                    // Branches are followed only from the top-level trace. The recursive calls
                    // pass order false, so they never branch again. Row parity decides which side
                    // of the course each branch turns to.
                    if(deltaTable[i][0] == index2 && order)
                    {
                        int seg = initialize ? -GameCanvas.baseAngle : GameCanvas.baseAngle;
                        if(i % 2 == 0){
                            traceSegment(ox, oy, angle+seg, deltaTable[i][1], x, y, right, bottom, false, true);
                            traceSegment(ox, oy, angle-seg, deltaTable[i][1]-1, x, y, right, bottom, false, false);
                        }else{
                            traceSegment(ox, oy, angle-seg, deltaTable[i][1], x, y, right, bottom, false, true);
                            traceSegment(ox, oy, angle+seg, deltaTable[i][1]-1, x, y, right, bottom, false, false);
                        }
                    }
                }
            }
            int nx = ox + GameCanvas.fromFixed(4 * GameCanvas.cos(angle)), ny = oy - GameCanvas.fromFixed(4 * GameCanvas.sin(angle));
            GameCanvas.drawLine(ox,oy-1,nx,ny-1);
            GameCanvas.drawLine(ox,oy,nx,ny);
            GameCanvas.drawLine(ox,oy+1,nx,ny+1);
            GameCanvas.drawLine(ox+1,oy,nx+1,ny);
            // Pending markers get the stroke's end point, so they sit at the end of the step in
            // which they were found.
            for(;fg_cnt>0;--fg_cnt)
            {
                dialogTable[dt][1] = nx; dialogTable[dt][2] = ny;
                ++dt;
            }
            // The test runs after drawing, so the stroke that crosses the edge is still drawn.
            if(nx < x || nx > right || ny < y || ny > bottom) temp = 0;
            ox = nx; oy = ny;
            if(initialize) step += 2;
            else step -= 2;
        }
    }

    /**
     * Stores the index as given, with no range check.
     */
    private static void setPendingIndex(int i) {
        pendingIndex = i;
    }

}
