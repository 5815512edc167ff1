/*
 * Runs the career-mode menu screens and the small popup these screens share: reward picking,
 * result pages, the main career menu, options, the info pages and a grid code-entry popup. Each
 * screen method is called with a phase, where 0 enters, 3 leaves, 1 updates and 2 paints, and
 * moves to other screens through changeState. The screens share static fields: update code raises
 * needsRedraw and the paint phase redraws the full screen only while it or GameCanvas.repaintAll
 * is set. Slots of savedSelections hold each screen's cursor across screen changes, so a screen
 * can restore its position when it is entered again.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Renderable {
    static int gameState;
    static int subState;
    static int scrollOffset;
    static int animTarget;
    static int cursorRow;
    static int rowCount;
    /**
     * Per-screen saved cursor positions: slot 2 is used by the options screen, slot 9 by the main
     * menu and slot 13 by the reward list.
     */
    static int[] savedSelections;
    static int scrollStep;
    static int currentIndex;
    static int listStart;
    static int listEnd;
    static final int[] menuCursorLayout;
    static final int[] iconTable;
    static int[] optionItems;
    static int optionIndex;
    static boolean optionFlag;
    public static final int[] slotTable;
    public static final int[] frameTable;
    static int[] levelSlots;
    static int[] progressData;
    static int statusValue;
    static int timerValue;
    static int unlockValue;
    static int waitCounter;
    static int extraValue;
    static int zoneIndex;
    static int activeCount;
    static int[] entryStates;
    static int pageTarget;
    static final int[] menuLayout;
    static final int[] menuEntries;
    static boolean pageChanged;
    static int listSelection;
    static int listPageCount;
    static String titleText;
    static int animStep;
    static int boxLeft;
    static int boxTop;
    static int boxRight;
    static final int maxEntries;
    static int scrollPos;
    static int textScroll;
    static int[] resultData;
    static int cursorX;
    static int cursorY;
    static int cursorWidth;
    static int cursorHeight;
    static int[] pageData;
    static int selectionTimer;
    static int entryCount;
    static String promptText;
    static final int[] rewardTable;
    static final int[] rewardOffsets;
    static int popupState;
    static String resultText;
    static String statusText;
    static int bonusCount;
    static int bannerValue;
    static int rewardMenuState;
    static Image rewardImage;
    static int[] rewardIds;
    static String pageText;
    static Sprite pageIcon;
    static int pageMode;
    static int pageTimer;
    static Cursor menuCursor;
    static boolean menuReady;
    static int selectedEntry;
    static String debugText;
    static final int[] optionList;
    static final int[] infoPages;
    static int infoPageIndex;
    static String infoText;
    /**
     * Line-break table from wrapText; the paint code reads element 0 as the number of wrapped
     * lines.
     */
    static short[] infoLines;
    static int codeValue;
    static String codeLabel;
    /**
     * Index of the highlighted cell in the 11-cell popup grid, laid out three per row, so its
     * column is codeCursor % 3 and its row is codeCursor / 3.
     */
    static int codeCursor;
    static int codeLimit;
    static boolean codeActive;
    /**
     * 0 means the popup is not started, 1 means it is growing, and 2 means it has reached full
     * size and its grid has been drawn.
     */
    static int popupPhase;
    static int popupTime;
    static int popupWidth;
    static int popupHeight;
    static final int popupDuration;
    static int savedScore;
    static int savedLevel;
    static int savedTime;
    static int savedLives;
    static int[] rewardMap;
    static int[] rewardTexts;
    static String timeText;
    public static StringBuffer textBuffer;
    static int[] itemTextIds;
    /**
     * Rewards picked so far; the first earnedCount entries are valid and are turned into
     * rewardTypes and rewardNames by buildRewardList.
     */
    static int[] earnedRewards;
    static int earnedCount;
    static boolean wonLast;
    static int careerStage;
    static String opponentName;
    static int progressCount;
    static int gameMode;
    static int matchPoints;
    static int currentDay;
    static int currentMonth;
    static int currentYear;
    static int roundCount;
    static int careerMode;
    static boolean gameOver;
    static int tournamentStage;
    static int masterTrophies;
    static int leagueTrophies;
    static int cupTrophies;
    static int tourTrophies;
    static int pendingOutcome;
    static int matchOutcome;
    static boolean lostLast;
    static boolean paused;
    static boolean inCareer;
    static boolean hasSave;
    static Sprite[] fonts;
    static Sprite[] sprites;
    /**
     * Set by update code and by entering a screen; the paint phases use it together with
     * GameCanvas.repaintAll to decide whether to redraw the whole screen.
     */
    static boolean needsRedraw;
    static int firstReward;
    static boolean showMoney;
    static int rewardStep;
    static int[] rewardTypes;
    static String[] rewardNames;
    /**
     * Type of the first reward when it can still add a trophy, or -1 when there is none.
     */
    static int newTrophyType;
    static int[][] rewardGrid;
    static boolean optionToggle;
    static boolean playerWon;
    /**
     * Set to 5 when the reward list is built and to 0 when the reward screen is left with key 19;
     * after the last result page, the value 1 picks menu state 44 and any other value picks 39.
     */
    static int exitMode;
    static final int[] cheatSequence;
    /**
     * Number of leading cheatSequence keys matched so far; when it reaches the sequence length,
     * the next key picks one of the main menu's cheat actions.
     */
    static int cheatProgress;

    /**
     * Needs earnedCount of at least 1, because it reads earnedRewards[0] and rewardTypes[0]; both
     * callers in this screen only call it when that holds. Maps each earned reward to a type and
     * fetches that type's display name.
     */
    private static void buildRewardList() {
        firstReward = mapReward(earnedRewards[0]);
        exitMode = 5;
        rewardStep = 0;
        rewardTypes = new int[earnedCount];
        rewardNames = new String[earnedCount];
        for (int index = 0; index < earnedCount; index++) {
            int type = mapReward(earnedRewards[index]);
            rewardTypes[index] = type;
            rewardNames[index] = GameCanvas.getText(getRewardTextId(type));
        }
        int firstType = rewardTypes[0];
        // In career mode 4, the first reward's type chooses the trophy counter to check: 0 is cup,
        // 1 is league, 7 is tour and 8 is master.
        if (careerMode == 4) {
            int trophies = 0;
            switch (firstType) {
                case 0:
                    trophies = cupTrophies;
                    break;
                case 1:
                    trophies = leagueTrophies;
                    break;
                case 7:
                    trophies = tourTrophies;
                    break;
                case 8:
                    trophies = masterTrophies;
                    break;
                default:
                    break;
            }
            // Any other type leaves trophies at 0, so it also passes this test. For example, with
            // type 1 and leagueTrophies 3, newTrophyType becomes 1; with leagueTrophies 6 it falls
            // through to -1.
            if (trophies < 6) {
                newTrophyType = firstType;
                return;
            }
        }
        newTrophyType = -1;
    }

    // phase: 0 = enter, 3 = leave, 1 = update, 2 = paint
    private static void rewardScreen(int phase) throws Exception {
        if (phase == 0) {
            setupScreen(4, 98, 99);
            setSoftKeyLabels(2, 0);
            rewardMenuState = 0;
            int offset = 0;
            int barHeight = sprites[119].getFrameHeight(0);
            // Coming back from states 11 or 37 restores the previous list position from slot 13;
            // any other entry starts at the top and rebuilds the list.
            if (gameState != 11 && gameState != 37) {
                listSelection = 0;
                initList(4, -1, 0, barHeight, 88, 131);
            } else {
                listSelection = savedSelections[13];
            }
            rewardImage = createTranslucentImage(GameCanvas.screenWidth(), 20, 889192447);
            setupListScroll(listSelection, rewardIds.length);
            setListWrap(true);
            refreshList();
            // The hint text depends on whether there is more than one reward to choose from.
            setHint(rewardIds.length > 1 ? 367 : 368);
            needsRedraw = true;
        }
        if (phase == 3) {
            savedSelections[13] = listSelection;
        }
        if (phase == 1) {
            updateBackground(0, 7);
            updateTransition(GameCanvas.frameDelta, false, 7);
            updateSoftKeyAnimation(0);
            int key;
            // Frames without key input only request a redraw and return early, so postInput is not
            // reached on those frames.
            if (!isKeyInput(key = GameCanvas.pollKey())) {
                needsRedraw = true;
                return;
            }
            switch (rewardMenuState) {
                case 0:
                    {
                        // Moving in the list switches to state 1, which does nothing on its next
                        // key input except return to state 0. The key checks below still run for
                        // this same key.
                        if (handleListKey(key)) {
                            rewardMenuState = 1;
                            needsRedraw = true;
                        }
                        // Key 16 finishes picking early, but only when at least one reward has
                        // been picked, because buildRewardList needs earnedRewards[0].
                        if (key == 16) {
                            if (earnedCount > 0) {
                                buildRewardList();
                                changeState(11);
                            }
                            break;
                        }
                        // Keys 18, 5 and 11 all confirm the highlighted reward; key 19 leaves the
                        // screen.
                        if (key != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                changeState(19);
                                exitMode = 0;
                            }
                            break;
                        }
                        claimReward(rewardIds[listSelection]);
                        // Reaching four picked rewards finishes picking on its own, going to state
                        // 11 just as key 16 does.
                        if (earnedCount == 4) {
                            buildRewardList();
                            changeState(11);
                        }
                        needsRedraw = true;
                        break;
                    }
                case 1:
                    rewardMenuState = 0;
                    needsRedraw = true;
                    break;
                default:
                    break;
            }
            postInput();
        }
        if (phase == 2) {
            drawRewardScreen();
        }
    }

    private static void drawRewardScreen() {
        // The background, list, banner and name are drawn only on a full redraw; the bottom bar
        // and soft keys below are redrawn on every paint.
        if (needsRedraw | GameCanvas.repaintAll) {
            int left = 0;
            clearScreen();
            int top = 0 + sprites[119].getFrameHeight(0);
            sprites[3].drawFrame(GameCanvas.graphics, 0, 0, top, 0);
            drawRewardCursor(rewardIds, listSelection);
            GameCanvas.drawImage(rewardImage, 0, 96, 20);
            int rewardId = rewardIds[listSelection];
            // itemTextIds is indexed by reward id plus one, so reward id 0 uses entry 1.
            String name = GameCanvas.getText(itemTextIds[rewardId + 1]).toUpperCase();
            fonts[1].drawString(GameCanvas.graphics, name, 88, 100, 17);
            if (listPageCount > 1) {
                drawArrows(48, 100);
            }
            drawRewardList(earnedRewards, earnedCount);
            drawBorder();
        }
        // This bar is drawn at y 193, but the other screens here draw the same frame at y 192.
        sprites[119].drawFrame(GameCanvas.graphics, 2, 0, 193, 0);
        drawSoftKeys(194);
    }

    /**
     * Mode 0 shows the page at currentIndex. Mode 1 is a one-update wait before the update code
     * commits pageTarget. Mode 2 starts the closing countdown after the last page has been
     * applied.
     */
    private static void setPageMode(int mode) {
        switch (mode) {
            case 0:
                {
                    loadPage(currentIndex);
                    int pages = getPageCount();
                    // The title is the text for 167 when there are several pages and 168
                    // otherwise, followed by the page position. For example, index 1 of 3 pages
                    // gives the chosen text followed by "2/3".
                    setTitle(new StringBuffer().append(pages > 1 ? GameCanvas.getText(167) : GameCanvas.getText(168)).append(currentIndex + 1).append("/")
                            .append(getPageCount()).toString());
                    updatePageSoftKeys();
                    needsRedraw = true;
                    break;
                }
            case 1:
                needsRedraw = true;
                break;
            case 2:
                // 500 is decremented by GameCanvas.frameDelta on each update in mode 2 until it
                // reaches zero or less.
                pageTimer = 500;
                needsRedraw = true;
                break;
            default:
                break;
        }
        pageMode = mode;
    }

    /**
     * Results are only told apart when the match lasted more than two rounds; every other case
     * falls through to text 207.
     */
    private static void selectResultText(boolean won, int rounds) {
        if (rounds > 2) {
            if (matchOutcome == 1 || matchOutcome == 2) {
                if (won) {
                    String[] args = {opponentName};
                    // A win with outcome 1 or 2 is graded by matchPoints. For example, 45 points
                    // lies between the thresholds 30 and 60 and gives text 203 with opponentName
                    // filled into it.
                    if (matchPoints < 30) {
                        pageText = GameCanvas.getText(202);
                        return;
                    }
                    if (matchPoints < 60) {
                        pageText = formatText(GameCanvas.getText(203), args);
                        return;
                    }
                    pageText = formatText(GameCanvas.getText(204), args);
                    return;
                }
                pageText = GameCanvas.getText(205);
                return;
            }
            // Any other outcome over more than two rounds gets text 206 for a win, and a loss
            // falls through to 207.
            if (won) {
                pageText = GameCanvas.getText(206);
                return;
            }
        }
        pageText = GameCanvas.getText(207);
    }

    // entries are groups of five values
    private static void resetEntryStates() {
        if (entryStates == null) {
            return;
        }
        for (int index = 0; index < entryStates.length; index += 5) {
            if (entryStates[index + 1] == 1 && entryStates[index + 0] == 2) {
                entryStates[index + 0] = 1;
            }
        }
    }

    /**
     * Uses the first five-value group whose element 4 matches pageId and whose element 1 is not
     * -1. If no group matches, pageIcon keeps its previous sprite.
     */
    private static void selectPageIcon(int pageId) {
        for (int index = 0; index < iconTable.length; index += 5) {
            int spriteIndex;
            if (pageId == iconTable[index + 4] && (spriteIndex = iconTable[index + 1]) != -1) {
                pageIcon = sprites[spriteIndex];
                return;
            }
        }
    }

    /**
     * The last page shows soft-key set 1 and earlier pages show set 3; this is called again each
     * time a page is shown.
     */
    private static void updatePageSoftKeys() {
        if (isLastPage()) {
            setSoftKeyLabels(2, 1);
            return;
        }
        setSoftKeyLabels(2, 3);
    }

    /**
     * Shows the result text and paged results after a match. Paging ends when the last page is
     * confirmed, after which a timed step moves on to the next match or closes the career.
     */
    private static void pagesScreen(int phase) throws Exception {
        if (phase == 0) {
            setupScreen(0, 166, 168);
            selectResultText(playerWon, roundCount);
            currentIndex = 0;
            resetPages();
            initPager(4, 3, getPageCount());
            resetEntryStates();
            setPageMode(0);
            setHint(358);
            // The career is saved as soon as the pages are entered, before any page is confirmed
            // or applied.
            saveCareer();
            needsRedraw = true;
        }
        if (phase == 3) {
            resetEntryStates();
            // Entry states are reset again on leaving, and the result text is dropped so a later
            // entry has to choose it again.
            pageText = null;
        }
        if (phase == 1) {
            updateBackground(0, 7);
            updateTransition(GameCanvas.frameDelta, false, 7);
            updateSoftKeyAnimation(0);
            int key;
            // handlePageKey(0) is still called without key input, so the pager can keep changing
            // on frames with no key.
            if (!isKeyInput(key = GameCanvas.pollKey())) {
                handlePageKey(0);
                needsRedraw = true;
                return;
            }
            switch (pageMode) {
                case 0:
                    if (handlePageKey(key)) {
                        needsRedraw = true;
                    }
                    // Keys 3, 10, 4 and 12 turn pages directly. Confirm keys on a page that is not
                    // the last act like key 4 and turn to the next page.
                    if (key != 3 && key != 10 && key != 4 && key != 12) {
                        if (key != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                changeState(19);
                            }
                            break;
                        }
                        // Confirming the last page applies it and starts the 500 countdown of mode
                        // 2 instead of turning.
                        if (isLastPage()) {
                            applyPage();
                            setPageMode(2);
                            needsRedraw = true;
                            break;
                        }
                        if (turnPage(4)) {
                            setPageMode(1);
                        }
                        break;
                    }
                    if (turnPage(key)) {
                        setPageMode(1);
                    }
                    break;
                case 1:
                    // Mode 1 commits the target page chosen by turnPage, and mode 0 then reloads
                    // and retitles it.
                    currentIndex = pageTarget;
                    setPageMode(0);
                    break;
                case 2:
                    pageTimer -= GameCanvas.frameDelta;
                    if (pageTimer <= 0) {
                        // With more than one opponent left the career goes on to state 37.
                        // Otherwise the career is closed: finished, reset, results applied, and
                        // the menu opened at 44 or 39 depending on exitMode.
                        if (getOpponentsLeft() > 1) {
                            changeState(37);
                        } else {
                            finishCareer();
                            resetCareer();
                            applyResults(resultData);
                            startTransition(8);
                            int nextState;
                            if (exitMode == 1) {
                                nextState = 44;
                            } else {
                                nextState = 39;
                            }
                            returnToMenu(2, nextState);
                            changeState(12);
                        }
                    }
                    // Key 19 is checked in mode 2 even while the countdown is still running.
                    if (key == 19) {
                        changeState(19);
                    }
                    break;
                default:
                    break;
            }
        }
        boolean redraw;
        // Paint order matters here: frame 0 of sprite 142, then the icon, then frame 1 of sprite
        // 142 drawn over them, then the text. The font palette is switched to 1 for this screen
        // and set back to 0 before leaving.
        if (phase == 2 && (redraw = needsRedraw | GameCanvas.repaintAll)) {
            int x = 0;
            int y = 0;
            clearScreen();
            fonts[2].setPalette(1);
            int top = 0 + sprites[119].getFrameHeight(0);
            sprites[3].drawFrame(GameCanvas.graphics, 0, 0, top, 0);
            sprites[142].drawFrame(GameCanvas.graphics, 0, 0, top, 0);
            if (pageIcon != null) {
                pageIcon.drawFrame(GameCanvas.graphics, 0, 86, 129, 0);
            }
            sprites[142].drawFrame(GameCanvas.graphics, 1, 0, top, 0);
            fonts[2].drawString(GameCanvas.graphics, pageText, 88, 75, 3);
            drawPageArrows(47, 105);
            sprites[119].drawFrame(GameCanvas.graphics, 2, 0, 192, 0);
            fonts[2].setPalette(0);
            drawBorder();
            drawSoftKeys(194);
        }
    }

    // menu entries are pairs: value type, text id
    private static void selectMenuEntry(int entry, boolean force) {
        // Repeat calls for the same entry do nothing unless force is set; entering the screen
        // passes true so the label is always rebuilt there.
        if (selectedEntry == entry && !force) {
            return;
        }
        selectedEntry = entry;
        int offset = entry * 2;
        int textId = menuEntries[offset + 1];
        int valueType = menuEntries[offset + 0];
        String label = GameCanvas.getText(textId);
        switch (valueType) {
            case 0:
                label = new StringBuffer().append(label).append(" ").append(getCredits()).toString();
                break;
            case 1:
                label = new StringBuffer().append(label).append(" ").append(getWins()).toString();
                break;
            // Type 2 shows a date; formatDate writes into textBuffer, and the day and month
            // indexes are increased by one before formatting. Types 3 and above 6 show the label
            // alone.
            case 2:
                formatDate(getDayIndex() + 1, getMonthIndex() + 1, getYear());
                label = new StringBuffer().append(label).append(" ").append(textBuffer.toString()).toString();
                break;
            case 4:
                label = new StringBuffer().append(label).append(" ").append(getLosses()).toString();
                break;
            case 5:
                label = new StringBuffer().append(label).append(" ").append(getOpponentsLeft()).toString();
                break;
            case 6:
                label = new StringBuffer().append(label).append(" ").append(getRank()).toString();
                break;
            default:
                break;
        }
        setStatusText(label);
    }

    /**
     * The career hub menu: it restores the highlighted entry, keeps the menu music playing,
     * accepts the hidden key sequence, and sends confirm keys to the screen for the chosen career
     * option.
     */
    private static void mainMenuScreen(int phase) throws Exception {
        if (phase == 0) {
            setupMenu(-1, 70, menuLayout);
            // Slot 9 holds the entry highlighted when the menu was last left.
            int entry = savedSelections[9];
            setSoftKeyLabels(2, 0);
            selectBackground(entry);
            initMenu(entry, menuEntries, 121, 8, -1);
            prepareMenu();
            loadBackground();
            menuCursor = new Cursor(sprites[100], 0, 0);
            menuCursor.setAnimation(0, -1);
            if (isProgressComplete(0, progressData, progressCount)) {
                showHelp(false);
                menuReady = false;
            } else {
                if (getCredits() > 0) {
                    showHelpPrompt(0, 2);
                }
                menuReady = true;
            }
            // Track 7 is restarted only when it is not already playing, so the music continues
            // across menu screens.
            if (getCurrentTrack(0) != 7) {
                stopSound(0);
                playSound(0, 7, true);
            }
            applyGameMode(gameMode);
            refreshMenu();
            selectMenuEntry(currentIndex, true);
            needsRedraw = true;
            debugText = null;
        }
        if (phase == 3) {
            savedSelections[9] = currentIndex;
            menuCursor = null;
            debugText = null;
        }
        if (phase == 1) {
            updateBackground(0, 7);
            int key = GameCanvas.pollKey();
            // tickTimer is called on every update and its result is applied after key handling.
            int tickerStep = tickTimer(GameCanvas.frameDelta);
            if (handleMenuKey(key, GameCanvas.frameDelta)) {
                needsRedraw = true;
                selectMenuEntry(currentIndex, false);
                selectBackground(currentIndex);
            }
            if (menuReady) {
                updateSoftKeyAnimation(0);
            }
            applyTicker(tickerStep);
            // On frames without key input, a pending hint 357 opens the help pages once, and
            // menuReady stops it from opening again.
            if (!isKeyInput(key)) {
                updateTransition(GameCanvas.frameDelta, false, 4);
                if (isHintPending(357) && !menuReady) {
                    showHelpPrompt(0, 2);
                    showHelp(true);
                    setMenuMode(1);
                    setHelpPage(2);
                    menuReady = true;
                }
                needsRedraw = true;
                return;
            }
            updateTransition(GameCanvas.frameDelta, false, 7);
            menuCursor.update(GameCanvas.frameDelta);
            // The cheat keys are read with a second pollKey call, separate from the key handled
            // above.
            int cheatKey = GameCanvas.pollKey();
            // once the key sequence is complete, the next key picks a cheat
            if (cheatProgress >= cheatSequence.length) {
                switch (cheatKey) {
                    case 7:
                        // Forces a won match: the pending outcome becomes the match outcome and is
                        // recorded, and the current date is shown in debugText.
                        playerWon = true;
                        matchOutcome = pendingOutcome;
                        if (careerMode == 2) {
                            careerStage = 2;
                        }
                        recordMatchResult(true);
                        formatDate(currentDay + 1, currentMonth + 1, currentYear);
                        debugText = new StringBuffer().append("Cheat: Win - Date: ").append(textBuffer.toString()).toString();
                        cheatProgress = 0;
                        needsRedraw = true;
                        return;
                    case 8:
                        playerWon = false;
                        matchOutcome = pendingOutcome;
                        recordMatchResult(false);
                        formatDate(currentDay + 1, currentMonth + 1, currentYear);
                        debugText = new StringBuffer().append("Cheat: Loose - Date: ").append(textBuffer.toString()).toString();
                        cheatProgress = 0;
                        needsRedraw = true;
                        return;
                    case 9:
                        tournamentStage = 10;
                        careerMode = 4;
                        // Case 9 sets the tournament stage and career mode 4 and unlocks trophies;
                        // cases 10 to 13 add one tour, league, master or cup trophy under the same
                        // stage and mode.
                        unlockTrophies();
                        cheatProgress = 0;
                        needsRedraw = true;
                        return;
                    case 10:
                        tourTrophies++;
                        tournamentStage = 10;
                        careerMode = 4;
                        cheatProgress = 0;
                        needsRedraw = true;
                        return;
                    case 11:
                        leagueTrophies++;
                        tournamentStage = 10;
                        careerMode = 4;
                        cheatProgress = 0;
                        needsRedraw = true;
                        return;
                    case 12:
                        masterTrophies++;
                        tournamentStage = 10;
                        careerMode = 4;
                        cheatProgress = 0;
                        needsRedraw = true;
                        return;
                    case 13:
                        cupTrophies++;
                        tournamentStage = 10;
                        careerMode = 4;
                        cheatProgress = 0;
                        needsRedraw = true;
                        return;
                    default:
                        // Any other real key, not -1, starts the sequence again; -1 keeps the
                        // progress.
                        if (cheatKey != -1) {
                            cheatProgress = 0;
                        }
                        break;
                }
            } else if (GameCanvas.isKeyDown(cheatSequence[cheatProgress])) {
                cheatProgress++;
            } else if (GameCanvas.pollKey() != -1) {
                cheatProgress = 0;
            }
            if (getCredits() > 0) {
                needsRedraw = true;
            }
            // Confirm keys open the screen for the current career option; options 3 and anything
            // unlisted do nothing. Key 19 leaves the career menu and clears inCareer.
            if (key != 18 && key != 5 && key != 11) {
                if (key == 19) {
                    returnToMenu(4, 16);
                    inCareer = false;
                    changeState(12);
                }
            } else {
                switch (getCareerOption()) {
                    case 0:
                        changeState(33);
                        break;
                    case 1:
                        changeState(32);
                        break;
                    case 2:
                        changeState(31);
                        break;
                    case 4:
                        changeState(34);
                        break;
                    case 5:
                        changeState(37);
                        break;
                    case 6:
                        changeState(36);
                        break;
                    default:
                        break;
                }
            }
            needsRedraw = true;
        }
        if (phase == 2) {
            boolean redraw;
            if (redraw = needsRedraw | GameCanvas.repaintAll) {
                drawBackground(true);
                int top = 0 + sprites[119].getFrameHeight(3);
                sprites[4].drawFrame(GameCanvas.graphics, 0, 0, top, 0);
                sprites[119].drawFrame(GameCanvas.graphics, 2, 0, 192, 0);
                // five values per entry: frame, x, y, cursor x, cursor y
                int layout = currentIndex * 5;
                sprites[121].drawFrame(GameCanvas.graphics, menuCursorLayout[layout + 0], menuCursorLayout[layout + 1], menuCursorLayout[layout + 2], 0);
                menuCursor.setPosition(menuCursorLayout[layout + 3], menuCursorLayout[layout + 4]);
                menuCursor.draw();
                drawStats();
                drawTitleBar(29, redraw);
                drawBorder();
                if (menuReady) {
                    drawSoftKeys(194);
                }
            }
            // debugText is drawn on every paint, outside the full-redraw check, so it stays on
            // screen until the menu is left or entered again.
            if (debugText != null) {
                fonts[2].drawString(GameCanvas.graphics, debugText, 237, 6, 24);
            }
        }
    }

    /**
     * Draws two label and value rows: the value at x 172 in palette 2, and its label just left of
     * x 165 in palette 0. formatTime writes the time into textBuffer before it is drawn.
     */
    private static void drawStats() {
        Sprite font = fonts[2];
        String moneyLabel = GameCanvas.getText(281);
        font.setPalette(2);
        font.drawString(GameCanvas.graphics, new StringBuffer().append("").append(getMoney()).toString(), 172, 2, 24);
        font.setPalette(0);
        // Sprite.getSpacing() is subtracted so the label keeps one character gap before the value
        // column.
        font.drawString(GameCanvas.graphics, moneyLabel, 165 - Sprite.getSpacing(), 2, 24);
        String timeLabel = GameCanvas.getText(85);
        font.setPalette(2);
        formatTime(getPlayTime(), false);
        font.drawString(GameCanvas.graphics, textBuffer.toString(), 172, 17, 24);
        font.setPalette(0);
        font.drawString(GameCanvas.graphics, timeLabel, 165 - Sprite.getSpacing(), 17, 24);
    }

    private static void drawOptionsScreen() {
        int left = 0;
        int top = 0 + sprites[119].getFrameHeight(0);
        clearScreen();
        sprites[3].drawFrame(GameCanvas.graphics, 0, 0, top, 0);
        sprites[119].drawFrame(GameCanvas.graphics, 2, 0, 192, 0);
        drawOptionList(42, 70);
    }

    /**
     * Toggles sound and another option in place, or opens the screens reached from other option
     * entries. The chosen index is remembered and the options are saved on leaving.
     */
    private static void optionsScreen(int phase) throws Exception {
        if (phase == 0) {
            setupScreen(0, 19, 20);
            setOptionList(optionList);
            // The index is restored only when coming back from states 7 or 6, which are the states
            // options 17 and 18 open; other entries leave optionIndex as it is.
            if (gameState == 7 || gameState == 6) {
                optionIndex = savedSelections[2];
            }
            setSoftKeyLabels(2, 0);
            needsRedraw = true;
        }
        if (phase == 3) {
            savedSelections[2] = optionIndex;
            saveOptions();
        }
        if (phase == 1) {
            updateMenuTransition(GameCanvas.frameDelta, true, 3);
            int key;
            if ((key = GameCanvas.pollKey()) != 18 && key != 5 && key != 11) {
                if (key == 19) {
                    changeState(16);
                }
            } else {
                // Only the low 28 bits of an option item identify the option, so any flags kept in
                // the top bits do not affect which action runs.
                if ((optionItems[optionIndex] & 0xfffffff) == 15) {
                    // Sounds are stopped before sound is turned off, so nothing keeps playing
                    // after the toggle.
                    if (isSoundOn()) {
                        stopAllSounds();
                    }
                    setSoundEnabled(!isSoundOn());
                    needsRedraw = true;
                } else if ((optionItems[optionIndex] & 0xfffffff) == 16) {
                    optionToggle = !optionToggle;
                    needsRedraw = true;
                } else if ((optionItems[optionIndex] & 0xfffffff) == 22) {
                    changeState(23);
                } else if ((optionItems[optionIndex] & 0xfffffff) == 18) {
                    changeState(6);
                } else if ((optionItems[optionIndex] & 0xfffffff) == 17) {
                    changeState(7);
                }
                // The confirm sound plays after the action, so it is silent when that action has
                // just turned sound off.
                if (isSoundOn()) {
                    playSound(0, 15, false);
                }
            }
        }
        boolean redraw;
        if (phase == 2 && (redraw = needsRedraw | GameCanvas.repaintAll)) {
            drawOptionsScreen();
            // This screen clears needsRedraw after painting, so it does not redraw again until an
            // update or repaintAll asks for it.
            needsRedraw = false;
        }
    }

    // info pages are pairs: title text id, body text id
    private static void showInfoPage(int page) {
        infoPageIndex = page;
        int offset = infoPageIndex * 2;
        int titleId = infoPages[offset + 0];
        int textId = infoPages[offset + 1];
        setTitle(GameCanvas.getText(titleId).toUpperCase());
        infoText = GameCanvas.getText(textId).toUpperCase();
        infoLines = fonts[2].wrapText(infoText, 112);
    }

    private static void infoScreen(int phase) throws Exception {
        if (phase == 0) {
            setupScreen(0, 22, 20);
            showInfoPage(0);
            setSoftKeyLabels(2, -1);
            // The list scroll is set to the number of pages, which is half the pair count in
            // infoPages.
            setupListScroll(0, infoPages.length / 2);
            setListWrap(true);
            needsRedraw = true;
        }
        if (phase == 1) {
            updateMenuTransition(GameCanvas.frameDelta, true, 3);
            int key;
            handleListKey(key = GameCanvas.pollKey());
            if (key != 3 && key != 10) {
                if (key != 4 && key != 12) {
                    if (key == 19) {
                        changeState(22);
                    }
                } else {
                    // Paging wraps in both directions. For example, with 4 pages, moving right
                    // from index 3 goes back to 0, and moving left from index 0 goes to 3.
                    if (infoPageIndex + 1 < infoPages.length / 2) {
                        showInfoPage(infoPageIndex + 1);
                    } else {
                        showInfoPage(0);
                    }
                    needsRedraw = true;
                }
            } else {
                if (infoPageIndex > 0) {
                    showInfoPage(infoPageIndex - 1);
                } else {
                    showInfoPage(infoPages.length / 2 - 1);
                }
                needsRedraw = true;
            }
        }
        boolean redraw;
        if (phase == 2 && (redraw = needsRedraw | GameCanvas.repaintAll)) {
            int left = 0;
            int top = 0 + sprites[119].getFrameHeight(0);
            clearScreen();
            sprites[3].drawFrame(GameCanvas.graphics, 0, 0, top, 0);
            sprites[119].drawFrame(GameCanvas.graphics, 2, 0, 192, 0);
            // Element 0 of the wrap table gives the number of lines to draw.
            short lineCount = infoLines[0];
            top += 74;
            fonts[2].drawWrapped(GameCanvas.graphics, infoText, infoLines, 88, top, 0, lineCount, 3);
            fonts[2].drawString(GameCanvas.graphics, new StringBuffer().append("").append(infoPageIndex + 1).append("/").append(infoPages.length / 2).toString(),
                    88, 167, 3);
            drawArrows(24, 135);
        }
    }

    /**
     * rewardOffsets maps a list position to the start of its record in rewardTable, and the value
     * is the record's third field.
     */
    private static void selectRewardValue() {
        int offset = rewardOffsets[listSelection];
        codeValue = rewardTable[offset + 2];
    }

    /**
     * Starts with the value of the first record in rewardTable, the cursor on cell 0, and a limit
     * of 25.
     */
    private static void initCodeEntry() {
        codeValue = rewardTable[2];
        codeLabel = GameCanvas.getText(96);
        codeCursor = 0;
        codeLimit = 25;
    }

    // returns true once the popup has finished growing
    private static boolean growPopup(int delta) {
        if (popupPhase == 0) {
            popupWidth = 3 * sprites[106].getFrameWidth(codeCursor) + 16;
            popupHeight = 4 * sprites[106].getFrameHeight(codeCursor) + 20;
            popupTime = popupDuration;
            popupPhase = 1;
        }
        // popupTime is clamped at 0 so drawPopup's elapsed time never goes past popupDuration.
        popupTime -= delta;
        if (popupTime <= 0) {
            popupTime = 0;
            return true;
        }
        return false;
    }

    /**
     * Nothing is drawn before growPopup has run. While growing, the size scales linearly with
     * elapsed time; for example, half the duration gone gives half the width and half the height.
     */
    private static void drawPopup() {
        if (popupPhase == 0) {
            return;
        }
        int elapsed;
        int width = (elapsed = popupDuration - popupTime) * popupWidth / popupDuration;
        int height = elapsed * popupHeight / popupDuration;
        // Subtraction binds tighter than the shift, so the popup is centred as (screen size minus
        // box size) / 2.
        int left = GameCanvas.screenWidth() - width >> 1;
        int top = GameCanvas.screenHeight() - height >> 1;
        GameCanvas.setColor(0);
        GameCanvas.drawRect(left - 1, top - 1, width + 1, height + 1);
        GameCanvas.setColor(14695477);
        GameCanvas.fillRect(left, top, width, height);
        // The grid is drawn only once the width has reached its full value, which happens when
        // popupTime has reached 0.
        if (width == popupWidth) {
            int cellWidth = sprites[106].getFrameWidth(0);
            int cellHeight = sprites[106].getFrameHeight(0);
            int x = left + 4;
            top += 4;
            // 11 cells laid out three per row
            for (int cell = 0; cell < 11; cell++) {
                sprites[106].drawFrame(GameCanvas.graphics, cell, x, top, 0);
                if (cell == codeCursor) {
                    GameCanvas.setColor(16777215);
                    GameCanvas.drawRect(x - 1, top - 1, cellWidth + 1, cellHeight + 1);
                }
                // Cells 2, 5 and 8 end a row, so cells 9 and 10 sit alone on the fourth row.
                if ((cell + 1) % 3 == 0) {
                    x = left + 4;
                    top += cellHeight + 4;
                } else {
                    x += cellWidth + 4;
                }
            }
            popupPhase = 2;
        }
    }

    /**
     * Moves the grid cursor within the 11 cells and returns true only when it moved, so the caller
     * knows whether to redraw.
     */
    private static boolean moveCodeCursor(int key) {
        if (key != 3 && key != 10) {
            if (key != 4 && key != 12) {
                if (key != 1 && key != 8) {
                    // Down moves by one row only from cells 0 to 7; for example, 7 goes to 10, but
                    // 8 would reach 11, which does not exist.
                    if ((key == 2 || key == 14) && codeCursor < 8) {
                        codeCursor += 3;
                        return true;
                    }
                } else if (codeCursor >= 3) {
                    codeCursor -= 3;
                    return true;
                }
            } else if (codeCursor % 3 < 2 && codeCursor < 10) {
                codeCursor++;
                return true;
            }
        } else if (codeCursor % 3 > 0) {
            codeCursor--;
            return true;
        }
        return false;
    }
}
