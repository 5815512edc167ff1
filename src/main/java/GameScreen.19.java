/**
 * Runs a race screen in which a player actor and rival actors share one array that is kept ordered
 * by rank, with rank 0 at the front. advanceFrame is the per-frame entry point. It updates the
 * camera, the player, the rival pacing in updateChase and the other actors, then re-ranks
 * neighbours and derives the camera anchor values. Each race has a challenge picked by phase.
 * setupMessage must run first to reset counter, goal and endFlag and to fill hintText. After that,
 * updateGameState scores the frame, and isLevelDone and buildStatusText read the same counters.
 * startEndScreen arms fadeAlpha, slideSteps, slideAmount and timeoutTicks, which drawEndScreen and
 * updateEndScreen then consume until updateEndScreen returns true.
 */
public final class GameScreen extends GameCanvas implements Renderable {

        static boolean inputLocked;

        static String statusLine;

        static int[] valueTable;

        static int frameCounter;

        static final int[] palette;

        static long startTime;

        static Element[] elements;

        static int menuIndex;

        static int scrollX;

        static int scrollY;

        static boolean redrawNeeded;

        static String titleText;

        static int tickCount;

        static int keyState;

        static int keyPressed;

        static int keyReleased;

        static int viewX;

        static int viewY;

        static int viewWidth;

        static int viewHeight;

        static int menuItem;

        static int menuCount;

        static int menuTop;

        static int menuScroll;

        static int selectedOption;

        static final int[] linkTable;

        static int lapCount;

        static int raceTime;

        static int bestTime;

        static int scoreTotal;

        static int bonusScore;

        static final int maxScore;

        static int messageTimer;

        static int holdTimer;

        static final int[] scoreScale;

        static int bestScore3;

        static boolean vibrationOn;

        static boolean musicOn;

        static boolean soundOn;

        static final int gapWidth;

        /**
         * Three band widths drawn by drawPanels: outer, middle and solid. Each grows by 40 per
         * call until it reaches its cap of 190, 178 or 156.
         */
        static int[] barHeights;

        static boolean introDone;

        static int timeoutTicks;

        static int fadeAlpha;

        static int[][] rowTable;

        public static StringBuffer messageBuffer;

        static int cheatTimer;

        static int menuStateSaved;

        static int clearColor;

        static int comboRuns;

        static String levelName;

        static int queuedAction;

        static SpriteSheet[] fonts;

        static SpriteSheet[] sprites2;

        static int baseOffset;

        static int cameraHeight;

        static int baseOffset2;

        static int anchorIndex;

        /**
         * Player angle minus prevAngle, brought into 0..1023 by adding 1024 when negative;
         * advanceFrame picks its camera formula by the sign before that wrap.
         */
        static int dropDelta;

        static int anchorZ;

        static int mapHeight;

        static int horizonY;

        static int prevAngle;

        static int rowsVisible;

        static int currentLevel;

        static int columns;

        static int rowsPx;

        static int[] slopes;

        static int[] angles;

        static int[][] costMatrix;

        static int flagLevel;

        static int[][][] layerData;

        static int[][] collisionMap;

        /**
         * Table read by lookupReward in rows of 11 entries.
         */
        static int[] npcState;

        static int[] indexB;

        static int[] indexA;

        static int[][] spawnTable;

        static Actor player;

        static Actor[] sprites;

        static Actor camera;

        static boolean clipped;

        static boolean leadRequired;

        static int phase;

        /**
         * Target values for the challenge; phases 0, 2 and 3 read entry selectedIdx, while the
         * other phases and the result checks read entry 0.
         */
        static int[] saveSlots;

        static int selectedIdx;

        static int counter;

        static String hintText;

        /**
         * Counts down by the value passed to updateGameState once the phase 0 goal is reached;
         * when it drops to zero or below, the end screen starts.
         */
        static int endFlag;

        static int bestHits;

        static int bestTime2;

        static int goal;

        static boolean isMarked;

        static int lastEventId;

        static int hitCount;

        static int missCount;

        static int targetCount;

        static int targetValue;

        static int cursorPos2;

        static int[] slotValues;

        static String[] slotNames;

        /**
         * pathIndex of each alive actor, indexed by actor id and taken before actors move; filled
         * only in gameState 2 and compared with newPositions by checkFinished.
         */
        static int[] oldPositions;

        /**
         * pathIndex of each alive actor by id, taken after the re-ranking pass, only in gameState
         * 2.
         */
        static int[] newPositions;

        static int difficultyShift;

        /**
         * Race stage 0..3, set by updateChase from how far the player has got along the track; a
         * change of stage restarts the pacing timer.
         */
        static int difficulty3;

        /**
         * Despite its name, holds the player's rank at the last pacing check, so updateChase can
         * tell whether the player gained or lost places.
         */
        static int lastSpeed;

        /**
         * Time in ms of the last pacing check; -1 makes the next updateChase call start a new
         * interval instead of judging one.
         */
        static long lastTime;

        static boolean hasTwoColumns;

        static int horizonTarget;

        static boolean isPaused;

        static boolean gotResult;

        /**
         * Reveal offset of the result banner; grows by 10 per update until it reaches the screen
         * height.
         */
        static int slideAmount;

        /**
         * Zoom step of the result sprite, 0..10; the scale shrinks to its normal size as this
         * reaches 10.
         */
        static int slideSteps;

        static int[] cursorHolder;

        static int cursorMin;

        static int gameState;

        static boolean fastMode;

        private static void drawPanels() {
                int i2;
                int i3;
                // Offset that centres the outer width on the screen; i3 is half the gap between
                // outer and middle width, so the two strips fill the margins on each side.
                // Example: screen 240, widths 190 and 178 give i2 = 25, i3 = 6, strips at 25..31
                // and 209..215.
                i2 = (GameCanvas.screenWidth() - barHeights[0]) >> 1;
                i3 = (barHeights[0]-barHeights[1]) >> 1;
                fillRect(0, i2, GameCanvas.screenHeight(), i3, 0x55000000);
                fillRect(0, i2+barHeights[1]+i3, GameCanvas.screenHeight(), i3, 0x55000000);
                // The middle layer appears only once the outer one has grown to 80. At the usual
                // 40 per call this delays it by a frame or two, so the layers open one after
                // another.
                if(barHeights[0] >= 80){
                        i2 = (GameCanvas.screenWidth() - barHeights[1]) >> 1;
                        i3 = (barHeights[1]-barHeights[2]) >> 1;
                        fillRect(0, i2, GameCanvas.screenHeight(), i3, 0xaa000000);
                        fillRect(0, i2+barHeights[2]+i3, GameCanvas.screenHeight(), i3, 0xaa000000);
                        // Growth happens after drawing, so each frame shows the width from the
                        // previous call.
                        barHeights[1]+=40;
                        if(barHeights[1] > 178){
                                barHeights[1] = 178;
                        }
                }
                // The solid centre band starts only once the outer width reaches 160, the last of
                // the three stages.
                if(barHeights[0] >= 160){
                        GameCanvas.setColor(0x000000);
                        GameCanvas.fillBand(0, (GameCanvas.screenWidth() - barHeights[2]) >> 1, GameCanvas.screenHeight(), barHeights[2]);
                        if(barHeights[2] < 156){
                                barHeights[2]+=40;
                                if(barHeights[2] >= 156){
                                        barHeights[2] = 156;
                                }
                        }
                }
                // The outer width grows on every call. It is the clock that gates the other two
                // layers, so it has to keep advancing even while they are capped.
                barHeights[0]+=40;
                if(barHeights[0] >= 190){
                        barHeights[0] = 190;
                }
        }



        private static void initDifficulty() {
                int i;
                // Restart the pacing logic: stage 0, and lastTime -1 so updateChase opens a fresh
                // interval on its next call.
                difficulty3 = 0;
                lastSpeed = -1;
                lastTime = -1;
                if(fastMode){
                        difficultyShift = GameCanvas.lerp(cheatTimer, 100);
                }else{
                        difficultyShift = 50;
                }
                // Converts the percentage into a fixed-point fraction. Example: 50 gives
                // fixedOne/2, which is passed as the blend amount for each of the three Actor
                // min/max pairs.
                i = GameCanvas.fixedOne*difficultyShift/100;
                Actor.valueA = interpolate(Actor.minA, Actor.maxA, i);
                Actor.valueB = interpolate(Actor.minB, Actor.maxB, i);
                Actor.valueC = interpolate(Actor.minC, Actor.maxC, i);
                // All actors start in sub-state 1, the neutral state that updateChase later
                // changes to 2, 3 or 4.
                setAllStates(1);
        }



        private static void setAllStates(int i) {
                int i1;
                // Writes the given sub-state into every entry of sprites, the player included.
                for (i1 = 0; i1 < sprites.length; i1++) {
                        sprites[i1].subState = i;
                }
        }



        /**
         * Paces the rivals against the player. At set intervals it compares the player's rank with
         * the rank at the last check and moves one rival into sub-state 2 through markLeading or 3
         * through markTrailing. Rivals whose state no longer matches their position go to 4.
         * Shorter intervals apply in later stages: 3500 ms in stages 0 and 1, 2500 in stage 2,
         * 1500 in stage 3.
         */
        private static void updateChase() {
                long l;
                Actor actor;
                int i1;
                int i;
                /*progress of the player along the track*/
                i = player.pathIndex - 1 < 0 ? 0 : (player.pathIndex - 1)*columns + player.tileX;
                // Keep the old stage so a stage change can be detected and the interval restarted.
                i1 = difficulty3;
                if(i <= 20){
                        difficulty3 = 0;
                }else if(i <= (rowsPx*5)/15){
                        difficulty3 = 1;
                }else if(i <= (rowsPx*13)/15){
                        difficulty3 = 2;
                }else{
                        difficulty3 = 3;
                }
                if(difficulty3 != i1){
                        lastTime = -1;
                }
                // In every stage except the first, a rival in state 2 that has fallen behind the
                // player, or in state 3 that has got ahead, drops to state 4.
                if(difficulty3 != 0){
                        i1 = 0;
                        while(i1 < sprites.length){
                                if((actor = sprites[i1]) != player){
                                        if(actor.subState == 2 && actor.rank > player.rank){
                                                actor.subState = 4;
                                        }
                                        if(actor.subState == 3 && actor.rank < player.rank){
                                                actor.subState = 4;
                                        }
                                }
                                i1 = i1 + 1;
                        }
                }
                // Stage 0 only tracks rank and time; it never picks rivals, and its first call
                // resets everyone to state 1.
                switch(difficulty3){
                case 0:
                        if(lastTime < 0){
                                lastTime = GameCanvas.nowMs;
                                lastSpeed = player.rank;
                                setAllStates(1);
                                return;
                        }
                        l = GameCanvas.nowMs - lastTime;
                        if(l > 3500){
                                lastSpeed = player.rank;
                                lastTime = GameCanvas.nowMs;
                                return;
                        }
                        return;
                case 1:
                        // On the first call of stage 1 the break falls through to setAllStates(4)
                        // below, so entering this stage puts every actor in state 4.
                        if(lastTime < 0){
                                lastSpeed = player.rank;
                                lastTime = GameCanvas.nowMs;
                                break;
                        }
                        l = GameCanvas.nowMs - lastTime;
                        if(l > 3500){
                                // If the player kept or lost places (a higher rank number) and is
                                // not in the lead, one rival ahead is picked, but only if the
                                // player actually lost places or is last; if the player gained
                                // places or leads, one rival behind is picked.
                                if(player.rank >= lastSpeed && player.rank != 0){
                                        if(player.rank > lastSpeed || player.rank == sprites.length - 1){
                                                markLeading();
                                        }
                                }else{
                                        markTrailing();
                                }
                                lastSpeed = player.rank;
                                lastTime = GameCanvas.nowMs;
                                return;
                        }
                        return;
                case 2:
                        if(lastTime < 0){
                                lastTime = GameCanvas.nowMs;
                                lastSpeed = player.rank;
                                return;
                        }
                        l = GameCanvas.nowMs - lastTime;
                        if(l > 2500){
                                // Stage 2 is the same as stage 1 without the extra condition: any
                                // kept or lost place by a non-leading player triggers markLeading.
                                if(player.rank >= lastSpeed && player.rank != 0){
                                        markLeading();
                                }else{
                                        markTrailing();
                                }
                                lastSpeed = player.rank;
                                lastTime = GameCanvas.nowMs;
                                return;
                        }
                        return;
                case 3:
                        if(lastTime < 0){
                                lastTime = GameCanvas.nowMs;
                                lastSpeed = player.rank;
                                return;
                        }
                        l = GameCanvas.nowMs - lastTime;
                        if(l > 1500){
                                // In stage 3, only a player in last place gets a rival marked;
                                // otherwise the break sets every actor to state 4. lastTime is not
                                // reset on that path, so this repeats on each later call until the
                                // stage changes.
                                if(player.rank == sprites.length - 1){
                                        markLeading();
                                        return;
                                }
                                break;
                        }
                        return;
                default:
                        return;
                }
                setAllStates(4);
        }



        /**
         * Walks actors from the player's prevIndex() outwards and puts the first one with a
         * compareKey against the player of at most -8192 into state 3. Actors already in state 3
         * are skipped, and the walk stops at the first match or when findAt returns null.
         */
        private static void markTrailing() {
                Actor actor;
                for (actor = Actor.findAt(player.prevIndex()); actor != null; actor = Actor.findAt(actor.prevIndex())) {
                        if(actor.subState != 3 && actor.compareKey(player) <= -8192){
                                actor.subState = 3;
                                return;
                        }
                }
        }



        /**
         * Mirror of markTrailing: walks from nextIndex() and puts the first actor not already in
         * state 2 whose compareKey is at least 8192 into state 2.
         */
        private static void markLeading() {
                Actor actor;
                for (actor = Actor.findAt(player.nextIndex()); actor != null; actor = Actor.findAt(actor.nextIndex())) {
                        if(actor.subState != 2 && actor.compareKey(player) >= 8192){
                                actor.subState = 2;
                                return;
                        }
                }
        }



        /**
         * Prepares the challenge picked by phase. It resets the shared counters, fills the
         * placeholders of hintText through formatArgs, and starts the progress bar with the target
         * updateGameState will count towards.
         */
        private static void setupMessage() {
                int i;
                int i1;
                String[] strings;
                counter = 0;
                // selectedIdx is set to 0 here, so the saveSlots reads below always use the first
                // slot.
                selectedIdx = 0;
                endFlag = 0;
                gotResult = false;
                switch(phase){
                case 0:
                        strings = new String[1];
                        strings[0] = "" + saveSlots[selectedIdx];
                        hintText = formatArgs(hintText, strings);
                        goal = saveSlots[selectedIdx];
                        startFullBar(goal);
                        setMessage(GameCanvas.getText(80) + " " + goal);
                        return;
                case 1:
                        // Example: bonusSpan 200 sets the bonus target to 170, i.e. 85 percent.
                        bestHits = (85*player.bonusSpan)/100;
                        bestTime2 = 0;
                        strings = new String[2];
                        strings[0] = "" + scaleScore(bestHits);
                        strings[1] = hasTwoColumns ? GameCanvas.getText(38) : GameCanvas.getText(39);
                        hintText = formatArgs(hintText, strings);
                        return;
                case 2:
                        strings = new String[2];
                        strings[0] = "" + saveSlots[selectedIdx];
                        strings[1] = hasTwoColumns ? GameCanvas.getText(84) : GameCanvas.getText(86);
                        hintText = formatArgs(hintText, strings);
                        isMarked = false;
                        startBar(0, saveSlots[selectedIdx]);
                        return;
                case 3:
                        strings = new String[1];
                        strings[0] = "" + saveSlots[selectedIdx];
                        hintText = formatArgs(hintText, strings);
                        // Phase 3 counts the actors behind the player. Example: 8 actors and
                        // player rank 2 gives 5.
                        counter = (sprites.length - 1) - player.rank;
                        startBar(0, saveSlots[selectedIdx]);
                        return;
                case 4:
                case 5:
                        hitCount = 0;
                        missCount = 0;
                        targetCount = saveSlots[0];
                        // For phases 4 and 5, targetValue comes from the level table and sets the
                        // bar length, while targetCount from saveSlots decides success.
                        targetValue = collisionMap[currentLevel][flagLevel];
                        strings = new String[1];
                        strings[0] = "" + targetCount;
                        hintText = formatArgs(hintText, strings);
                        startBar(0, targetValue);
                        return;
                case 6:
                        return;
                case 7:
                        i1 = costMatrix[currentLevel][0];
                        i = i1*10;
                        // The phase 7 target is worked out from ten times the level's first cost
                        // entry, and the minimum is stored in cursorMin for isLevelDone.
                        cursorMin = computeTarget(i);
                        setGroupState(cursorMin, true, true, false);
                        strings = new String[1];
                        strings[0] = messageBuffer.toString();
                        hintText = formatArgs(hintText, strings);
                        return;
                default:
                        return;
                }
        }



        /**
         * Scores one frame of the current challenge and checks whether the race is over. The
         * argument is the amount taken off endFlag. Nothing happens until the player's pathIndex
         * reaches 1.
         */
        private static void updateGameState(int i) throws Exception {
                int i1;
                int i2;
                int i3;
                int i4;
                if(player.pathIndex < 1){
                        return;
                }
                i2 = player.tileX;
                // Penalty state as 0/1; phase 5 counts a miss only when the player is not under
                // penalty.
                i1 = player.penaltyFlag != 0 ? 1 : 0;
                switch(phase){
                case 0:
                        i3 = player.keyLeft && player.active ? 1 : 0;
                        i4 = player.keyRight && player.active ? 1 : 0;
                        // Phase 0 counts frames in which the active player holds left or right,
                        // and each one takes a unit off the meter.
                        if (i3 != 0 || i4 != 0) {
                                counter++;
                                addMeter(-1);
                                showTimed(3);
                                setMessage(GameCanvas.getText(80)
                                           + " "
                                           + (goal - counter));
                        }
                        if(counter >= goal){
                                endFlag = 1;
                        }
                        break;
                case 1:
                        if(bestTime2 < player.bonusCovered){
                                bestTime2 = player.bonusCovered;
                        }
                        break;
                case 2:
                        if(selectedIdx == -1){
                                break;
                        }
                        i3 = 0;
                        // While markFlag is set, the counter is raised to comboRuns times 10 if
                        // that is higher, and the meter gets only the increase, so it never counts
                        // the same combo twice.
                        isMarked = player.markFlag != 0;
                        if(isMarked){
                                i3 = counter;
                                i4 = comboRuns*10;
                                if(i4 > i3){
                                        counter = i4;
                                        addMeter(i4 - i3);
                                }
                        }
                        break;
                case 3:
                        // Keeps counter equal to the number of actors behind the player; the meter
                        // moves by the change, up or down.
                        i3 = (sprites.length - 1) - player.rank;
                        if(counter != i3){
                                addMeter(i3 - counter);
                                counter = i3;
                        }
                        break;
                case 4:
                        if(selectedIdx == -1){
                                break;
                        }
                        if(lastEventId != -1){
                                // Event records are 6 ints each; field 3 is compared with the
                                // player's tileX and field 5 is a 0/1 flag. Example: event 2 reads
                                // entries 15 and 17.
                                i3 = layerData[currentLevel][flagLevel][lastEventId*6 + 3];
                                i4 = layerData[currentLevel][flagLevel][lastEventId*6 + 5];
                                // Phase 4 scores when the player is on the event's tile and the
                                // flag is 1; being elsewhere on a flag-0 event only shows the
                                // timed notice.
                                if(i3 == i2 && i4 == 1){
                                        hitCount++;
                                        counter++;
                                        addMeter(1);
                                }else if(i3 != i2 && i4 == 0){
                                        showTimed(3);
                                }
                        }
                        break;
                case 5:
                        if(selectedIdx == -1){
                                break;
                        }
                        if(lastEventId != -1){
                                i3 = layerData[currentLevel][flagLevel][lastEventId*6 + 3];
                                i4 = layerData[currentLevel][flagLevel][lastEventId*6 + 5];
                                // Phase 5 is the reverse: being elsewhere on a flag-0 event with
                                // no penalty scores, while being on a flag-1 tile or having a
                                // penalty shows the notice.
                                if(i3 != i2 && i4 == 0 && i1 == 0){
                                        missCount++;
                                        counter++;
                                        addMeter(1);
                                }else if((i3 == i2 && i4 == 1) || i1 != 0){
                                        showTimed(3);
                                }
                        }
                        break;
                case 6:
                case 7:
                        break;
                default:
                        break;
                }
                // Passing beyond the first lap ends the race at once, whatever the challenge
                // state.
                if(player.pathIndex > 1){
                        gotResult = isLevelDone();
                        startEndScreen();
                        if(!gotResult){
                                showHold(3);
                        }
                        return;
                }
                // Otherwise an armed endFlag counts down by the passed amount and ends the race
                // when it runs out.
                if(endFlag > 0){
                        endFlag = endFlag - i;
                        if(endFlag <= 0){/*timed out*/
                                gotResult = isLevelDone();
                                startEndScreen();
                                if(!gotResult){
                                        showHold(3);
                                }
                        }
                }
        }



        /**
         * Builds the result line from template 70+phase. Placeholder 0 is always the success or
         * failure word, and the other placeholders carry the phase's counters with singular or
         * plural words chosen from the count.
         */
        private static String buildStatusText() {
                int i;
                int i2;
                String string;
                String[] strings = null;
                i = 70+phase;
                string = GameCanvas.getText(gotResult ? 78 : 79);
                // Outside phase 3, when leadRequired is set and the player did not finish first, a
                // fixed text replaces the whole summary.
                if(phase != 3 && leadRequired && player.rank > 0){
                        return GameCanvas.getText(81);
                }
                switch(phase){
                case 0:
                        strings = new String[4];
                        strings[0] = string;
                        strings[1] = "" + counter;
                        // Plural choice: counts above 1 take the first text, 0 and 1 the second.
                        strings[2] = counter > 1 ? GameCanvas.getText(82) : GameCanvas.getText(83);
                        strings[3] = "" + goal;
                        break;
                case 1:
                        strings = new String[3];
                        strings[0] = string;
                        strings[1] = "" + scaleScore(bestTime2);
                        strings[2] = hasTwoColumns ? GameCanvas.getText(38) : GameCanvas.getText(39);
                        break;
                case 2:
                        strings = new String[3];
                        strings[0] = string;
                        strings[1] = "" + counter;
                        if(counter > 1){
                                strings[2] = hasTwoColumns ? GameCanvas.getText(84) : GameCanvas.getText(86);
                                break;
                        }
                        strings[2] = hasTwoColumns ? GameCanvas.getText(85) : GameCanvas.getText(87);
                        break;
                case 3:
                        /*positions left behind the player*/
                        i2 = (sprites.length - 1) - player.rank;
                        strings = new String[4];
                        strings[0] = string;
                        strings[1] = "" + i2;
                        // Same rule with the ids in the other order: more than one actor behind
                        // selects text 89, otherwise 88.
                        strings[2] = i2 > 1 ? GameCanvas.getText(89) : GameCanvas.getText(88);
                        strings[3] = "" + saveSlots[0];
                        break;
                case 4:
                case 5:
                        strings = new String[4];
                        strings[0] = string;
                        strings[1] = "" + counter;
                        strings[2] = counter > 1 ? GameCanvas.getText(91) : GameCanvas.getText(90);
                        strings[3] = "" + targetValue;
                        break;
                case 6:
                        strings = new String[2];
                        strings[0] = string;
                        strings[1] = "" + (player.rank + 1);
                        break;
                case 7:
                        // Refreshes messageBuffer from the current cursor value before it is read
                        // below.
                        setGroupState(cursorHolder[0], true, true, false);
                        strings = new String[2];
                        strings[0] = string;
                        strings[1] = messageBuffer.toString();
                        break;
                default:
                        break;
                }
                return formatArgs(GameCanvas.getText(i), strings);
        }



        /**
         * Decides whether the challenge of the current phase was met, from the counters that
         * updateGameState keeps. Phases with no matching case return false.
         */
        private static boolean isLevelDone() {
                int i;
                switch(phase){
                case 0:
                        // Phase 0 succeeds only while the counted presses stay below goal.
                        if(counter < goal){
                                return true;
                        }
                        break;
                case 1:
                        // Phase 1 needs the bonus target reached and first place; reaching the
                        // target without first place falls through to false.
                        if(bestTime2 < bestHits){
                                return false;
                        }
                        if(player.rank == 0){
                                return true;
                        }
                        break;
                case 2:
                        if(player.rank == 0 && counter >= saveSlots[0]){
                                return true;
                        }
                        break;
                case 3:
                        // Example: 8 actors and saveSlots[0] 3 give 4, so ranks 0..4 succeed,
                        // which leaves at least 3 actors behind.
                        i = (sprites.length - 1)-saveSlots[0];
                        if(player.rank <= i){
                                return true;
                        }
                        break;
                case 4:
                        if(hitCount >= targetCount){
                                return true;
                        }
                        break;
                case 5:
                        if(missCount >= targetCount){
                                return true;
                        }
                        break;
                case 6:
                        if(player.rank == 0){
                                return true;
                        }
                        break;
                case 7:
                        // Phase 7 succeeds when the cursor value is at or below the target that
                        // setupMessage computed.
                        if(cursorHolder[0] <= cursorMin){
                                return true;
                        }
                        break;
                }
                return false;
        }



        /**
         * Knocks out actors by position: an actor whose pathIndex rose this frame from a positive
         * value old is removed when its rank equals the actor count minus old. Example: 6 actors,
         * pathIndex going from 2 to 3 at rank 4 matches. A rival matched this way is marked not
         * alive; the player ends the race as a failure. It depends on advanceFrame having filled
         * oldPositions and newPositions in gameState 2.
         */
        private static void checkFinished() throws Exception {
                int i;
                int i1;
                i = 0;
                while(i < sprites.length){
                        if(!sprites[i].alive){
                        }else{
                                i1 = sprites[i].id;
                                if(oldPositions[i1] > 0 && oldPositions[i1] < newPositions[i1] && oldPositions[i1] != newPositions[i1] && (sprites.length - oldPositions[i1]) == (sprites[i].rank)){
                                        if(sprites[i] != player){
                                                sprites[i].alive = false;
                                        }else{
                                                gotResult = false;
                                                if(player != null){
                                                        bestScore3 = player.rank;
                                                }
                                                startEndScreen();
                                        }
                                }
                        }
                        i++;
                }
        }



        /**
         * Stores the player's rank in bestScore3 and reports whether it is among the first three,
         * ranks 0 to 2.
         */
        private static boolean isNearStart() {
                bestScore3 = player.rank;
                if(player.rank < 3){
                        return true;
                }
                return false;
        }



        /**
         * Freezes the race and arms the end screen. menuStateSaved is kept in clearColor before
         * being overwritten with 4096. isPaused stops re-ranking in advanceFrame. The fade starts
         * at 800 ms, the close delay at 2500 ms, and both slide counters at zero for drawEndScreen
         * and updateEndScreen.
         */
        private static void startEndScreen() {
                clearColor = menuStateSaved;
                menuStateSaved = 4096;
                isPaused = true;
                startWipe(60, 5000);
                slideSteps = 0;
                slideAmount = 0;
                timeoutTicks = 2500;
                fadeAlpha = 800;
                setMenuFlag();
                // gotResult must already be set by the caller, since it picks the transition id.
                startTransition(0, gotResult ? 0xa : 6, false);
        }



        private static void drawEndScreen() {
                int i;
                int i1;
                int i2;
                String string;
                // Side bar width grows from 0 to 28 as fadeAlpha runs from 800 down to 0. Example:
                // fadeAlpha 400 gives 14.
                i = (800 - fadeAlpha)*28/800;
                GameCanvas.setColor(0);
                GameCanvas.fillBand(0, 0, GameCanvas.screenHeight(), i);
                GameCanvas.fillBand(0, GameCanvas.screenWidth()-i, GameCanvas.screenHeight(), i);
                setAlphaRegion(80, 0);
                GameCanvas.setColor(0xffffff);
                i2 = 0;
                // Five lines starting at Config.baseY, 3 pixels apart.
                for(i1 = Config.baseY; i2 < 5; i2++, i1 += 3){
                        GameCanvas.drawLine(0, i1, GameCanvas.screenHeight(), i1);
                }
                if(gotResult){
                        i1 = GameCanvas.fixedOne;
                        // The result text depends on finishing place, except in gameState 1 and 5,
                        // which use fixed texts and never draw the place sprite.
                        if(gameState != 1 && gameState != 5){
                                string = GameCanvas.getText(55 + player.rank);
                        }else if(gameState == 5){
                                string = GameCanvas.getText(54);
                        }else{
                                string = GameCanvas.getText(55);
                        }
                        if(slideSteps >= 10){
                                if(gameState != 1 && gameState != 5){
                                        drawSprite(27 - player.rank, i1, Config.baseX, Config.baseY, 0);
                                }
                        }else{
                                // Before the zoom finishes, the scale is fixedOne plus half of
                                // fixedOne for each remaining step. Example: slideSteps 0 gives 6
                                // times fixedOne, and 8 gives 2 times fixedOne.
                                i1 = i1 + ((GameCanvas.fixedOne>>1)*(10 - slideSteps));
                        }
                        // The two banner halves slide in from opposite edges only once the zoom is
                        // done and until they have travelled the full screen height.
                        if(i1 == GameCanvas.fixedOne && slideAmount < GameCanvas.screenHeight()){
                                sprites2[98].drawPart(GameCanvas.canvasImage, 0, slideAmount, Config.baseY, 0);
                                sprites2[98].drawPart(GameCanvas.canvasImage, 1, GameCanvas.screenHeight() - slideAmount, Config.baseY, 0);
                        }
                        // The text appears only after the banners pass the middle plus 10 pixels.
                        if(slideAmount >= (GameCanvas.screenHeight()>>1) + 10 ){
                                fonts[1].drawText(GameCanvas.canvasImage, string, Config.baseX, Config.baseY + 3, 17);
                        }
                        if(i1 > GameCanvas.fixedOne && gameState != 1 && gameState != 5){
                                drawSprite(27 - player.rank, i1, Config.baseX, Config.baseY, 0);
                        }
                }else{
                        string = GameCanvas.getText(59);
                        fonts[1].drawText(GameCanvas.canvasImage, string, Config.baseX, Config.baseY + 3, 17);
                }
        }



        /**
         * Advances the end screen by one update and returns true once it may close. A failure
         * waits out timeoutTicks; gameState 1 takes the success path even after a failure. A
         * success first runs the 10 zoom steps, then the banner slide, and only then the timeout.
         * In both cases closing also needs queuedAction -1 on the failure path and menuActive(0)
         * false.
         */
        private static boolean updateEndScreen() {
                if(fadeAlpha != 0){
                        fadeAlpha = fadeAlpha - GameCanvas.deltaMs;
                        if(fadeAlpha < 0){
                                fadeAlpha = 0;
                        }
                }
                if(!gotResult && gameState != 1){
                        timeoutTicks = timeoutTicks - GameCanvas.deltaMs;
                        if(queuedAction == -1 && timeoutTicks <= 0 && !menuActive(0)){
                                return true;
                        }
                        return false;
                }
                if(slideSteps < 10){
                        slideSteps++;
                }
                // While the banner is still sliding, the timeout is not counted down, so the full
                // 2500 ms delay only starts once the slide is done.
                if(slideSteps == 10 && slideAmount < GameCanvas.screenHeight()){
                        slideAmount += 10;
                        return false;
                }
                timeoutTicks = timeoutTicks - GameCanvas.deltaMs;
                if(slideAmount >= GameCanvas.screenHeight() && timeoutTicks <= 0 && !menuActive(0)){
                        return true;
                }
                return false;
        }



        /**
         * Only level 5 uses the cursor tiles. It reads the value pair at cursorPos2/2 and
         * cursorPos2/2 + 1, looks up the visible row in rowTable, and applies the layer named by
         * the second slot at offset rowsVisible times columns. Every other level uses row 1.
         */
        private static void updateCursorTile() {
                int i;
                int i1;
                if(currentLevel != 5){
                        rowsVisible = 1;
                        return;
                }
                i = slotValues[(cursorPos2>>1) + 0];
                i1 = slotValues[(cursorPos2>>1) + 1];
                rowsVisible = rowTable[i][i1];
                applyLayer(slotNames[(cursorPos2>>1) + 1], rowsVisible*columns, columns, true);
        }



        static boolean isCursorAtStart() {
                if(cursorPos2 != 0){
                        return false;
                }
                return true;
        }



        private static boolean isCursorAtEnd() {
                // Example: 4 slot values give 2*4 - 1 = 7, so the cursor is at the end once
                // cursorPos2 + 1 reaches 7, i.e. from 6 on.
                if(cursorPos2 + 1 < (slotValues.length*2) - 1){
                        return false;
                }
                return true;
        }



        /**
         * True only outside level 5, with the cursor not at its end, the player past the start,
         * and within the last 11 columns of the row.
         */
        private static boolean canAdvance() {
                if(currentLevel == 5){
                        return false;
                }
                if(isCursorAtEnd()){
                        return false;
                }
                if(player.pathIndex < 1){
                        return false;
                }
                if(player.tileX < columns - 11){
                        return false;
                }
                return true;
        }



        /**
         * Adds up the slopes from column i1 onwards while they keep the sign of slopes[i1],
         * wrapping past the last column to 0. A flat start returns 0. Example: slopes 3, 2, -1
         * from column 0 give 5.
         */
        static int sumRun(int i1) {
                int i;
                int i2;
                i = 0;
                i2 = i1;
                if(slopes[i1] == 0){
                        return 0;
                }
                /*add up the following slopes while they keep the same sign*/
                while(slopes[i1]*slopes[i2] > 0){
                        i = i + slopes[i2];
                        i2 = (i2 + 1)%columns;
                }
                return i;
        }



        /**
         * The first argument picks indexB when it is 2 and indexA otherwise. The chosen row index,
         * times 11, plus the third argument gives the entry in npcState.
         */
        static int lookupReward(int i1, int i2, int i3) {
                int i4;
                i4 = i1 == 2 ? indexB[i2] : indexA[i2];
                return npcState[(i4*11) + i3];
        }



        /**
         * Runs one frame of the race. The order matters. Positions are snapshotted before actors
         * move so checkFinished can see who advanced. The player moves before updateChase so
         * pacing uses its new state. Rivals then move, the rank order is repaired, and the camera
         * values are derived last from the player's final tile and angle.
         */
        private static void advanceFrame(int delta) {
                int i;
                int i1;
                clipped = false;
                if(slopes[player.tileX] != 0){
                        i = sumRun(player.tileX);
                        // Marks the frame as clipped when the same-sign slope run from the
                        // player's tile adds up to more than gapWidth in either direction.
                        if((i < 0 ? -i : i) > gapWidth){
                                clipped = true;
                        }
                }
                // Cleared here and only set again by player.update, so phase 0 in updateGameState
                // sees input from this frame alone.
                player.active = false;
                if(gameState != 3){
                        camera.update(delta);
                }
                if(gameState == 2){
                        i = 0;
                        while(i < sprites.length){
                                if(sprites[i].alive){
                                        oldPositions[sprites[i].id] = sprites[i].pathIndex;
                                }
                                i++;
                        }
                }
                player.update(delta);
                updateChase();
                i = 0;
                while(i < sprites.length){
                        if(sprites[i] != player){
                                sprites[i].update(delta);
                        }
                        i++;
                }
                if(isPaused){
                }else{
                        Actor actor1;
                        Actor actor2;
                        /*swap neighbours that have overtaken each other*/
                        for (i = sprites.length - 1; i > 0; i--) {
                                actor1 = sprites[i - 1];
                                if(sprites[i].alive && actor1.alive && sprites[i].rank > actor1.rank && sprites[i].compareKey(actor1) > 0){
                                        sprites[i].rank = i - 1;
                                        sprites[i - 1].rank = i;
                                        actor2 = sprites[i];
                                        sprites[i] = sprites[i - 1];
                                        sprites[i - 1] = actor2;
                                }
                        }

                        if(gameState == 2){
                                i = 0;
                                while(i < sprites.length){
                                        if(sprites[i].alive){
                                                newPositions[sprites[i].id] = sprites[i].pathIndex;
                                        }
                                        i++;
                                }
                        }
                        sortSprites();
                }
                horizonY = horizonTarget;
                // Eases mapHeight toward the player's target height by a blend factor in 1/4096
                // units, so larger frame deltas close more of the gap.
                mapHeight += (GameCanvas.lerp(GameCanvas.scaledDelta(delta*5, 0), GameCanvas.fixedOne)) *(player.targetY - mapHeight)>>12;
                anchorIndex = player.tileX;
                dropDelta = player.angle - prevAngle;
                // A negative change means the angle wrapped, so the anchor steps back one tile: to
                // the linked tile if anchorIndex has a link, otherwise the previous column,
                // wrapping to the last column below 0.
                if(dropDelta < 0){
                        dropDelta = dropDelta + 1024;
                        i1 = indexOfLinkB(anchorIndex);
                        if(i1 != -1){
                                anchorIndex = getLinkLeft(i1);
                        }else{
                                anchorIndex = anchorIndex - 1;
                        }
                        if(anchorIndex < 0){
                                anchorIndex = anchorIndex + columns;
                        }
                        // The camera pitch and anchor height use the slope scaled by the angle in
                        // 1/1024 units. The wrapped case uses the negated product, the normal case
                        // uses the remainder 1024 minus angle.
                        cameraHeight = ((-(slopes[player.tileX]*player.angle)) >>10) + baseOffset;
                        anchorZ = player.posZ;
                        anchorZ -= GameCanvas.toFixed(GameCanvas.sinOf(cameraHeight) <<10);
                        anchorZ -= GameCanvas.toFixed((GameCanvas.sinOf((cameraHeight + slopes[player.tileX])))*player.angle);
                }else{
                        cameraHeight = baseOffset + (((slopes[player.tileX]*(1024 - player.angle)) >> 10));
                        anchorZ = player.posZ - GameCanvas.toFixed(GameCanvas.sinOf(cameraHeight)*player.angle);
                }
                // Eases the second offset toward the angle stored for the anchor tile; the blend
                // amount is three times the frame delta.
                baseOffset2 = interpolate(baseOffset2, angles[anchorIndex], delta*3);
                stepCamera(delta);
                checkCheckpoints();
                updateHud(delta);
        }



}
