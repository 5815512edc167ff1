/*
 * Runs a buy-and-sell screen over a flat item table, a character selection screen that can send
 * the player into that shop, and a full-screen reward notice. Each screen is driven by an update
 * method that takes a phase or event number: 0 sets it up, 1 reads one input action and changes
 * state, 2 draws, and 3 (where handled) releases references or saves. All state lives in static
 * fields, so the order of calls matters. collectAvailableEntries must fill availableRecords before
 * the shop opens, and prepareReward must set the dialog fields before updateDialog draws. The
 * shop's sub-state is kept in spanCursorA and is changed only through setShopState, which also
 * sets the softkeys and requests a redraw.
 */
import java.util.Vector;

public final class GameScreen extends GameCanvas implements Renderable {
    static int currentScreen;
    static int screenTimer;
    static boolean pausedFlag;
    static int scrollStep;
    static int scrollLimit;
    static int[] slotValues;
    /**
     * Row index into whichever record array the shop is currently showing; every list-state change
     * in setShopState puts it back to 0.
     */
    static int selectedIndex;
    static int menuWidth;
    static int menuHeight;
    static final int[] bonusIds = {42, 40, 50, 46, 347, 56};
    static final int[] offsetTable;
    static boolean hintVisible;
    // Entries of 17 ints: [0] name text, [1] title text, [2] item id, [3]/[4] preview sprites,
    // [15] buy price, [16] sell price.
    static final int[] itemTable;
    static int stateCounter;
    static int savedRowIndex;
    static int savedColumnIndex;
    static int popupState;
    static int[] tabEntries;
    static int frameIndex;
    static int frameDelay;
    static int scrollX;
    static int scrollY;
    static int panelX;
    static int panelY;
    static int panelWidth;
    static int panelHeight;
    static final int[] characterIds;
    static final int[] characterStats;
    static int[] characterLevels;
    static int levelCap;
    static int[] unlockedFlags;
    static int selectedSlotValue;
    static int menuIndex;
    static String statusText;
    static int menuCount;
    static int[] partyOrder;
    static int partySize;
    static String titleText;
    static String subtitleText;
    static String messageText;
    static String footerText;
    static int effectTimer;
    /**
     * Offsets into itemTable (always multiples of 17) of the entries offered for purchase, grouped
     * by item id.
     */
    static int[] availableRecords;
    /**
     * Offsets into itemTable of the entries the shop lists for selling, one per item id, in
     * ascending id order.
     */
    static int[] filteredRecords;
    /**
     * Current shop sub-state, 1 to 9, written only by setShopState. States 5 to 8 belong to the
     * sell side and select filteredRecords; the others select availableRecords.
     */
    static int spanCursorA;
    /**
     * Money shown in the shop header and compared with a buy price before confirming. It is read
     * from getMoney when the shop opens, and startMoney keeps that opening value.
     */
    static int money;
    static int startMoney;
    /**
     * Index of the first list row drawn. Input moves it so the selected row always stays inside
     * the visible window.
     */
    static int scrollTop;
    /**
     * Preview images for the item in state 2, loaded from the "/7" archive.
     */
    static Sprite previewSprite;
    static Sprite previewOverlay;
    /**
     * Palette used by updateDialog for the reward frame; set only through selectPalette.
     */
    static int buttonRight;
    /**
     * Frame of sprites[153] that updateDialog draws, chosen by prepareReward.
     */
    static int buttonUp;
    /**
     * Kind passed to prepareReward; kind 1 makes updateDialog add a second line of text.
     */
    static int buttonDown;
    /**
     * Value passed to prepareReward; for kind 1 it becomes the frame and picks the status label
     * text.
     */
    static int cursorRow;
    /**
     * Set when checkCharacterLocked offers the shop. While it is set, a confirm on the selection
     * popup opens screen 32, and the shop's exit leads to screen 37 instead of 19.
     */
    static boolean redirectPending;
    /**
     * Screen the selection screen returns to on action 19.
     */
    static int previousScreen;
    static String hintLine;
    static String hintCaption;
    static String hintFooter;
    static int rewardPalette;
    static int rewardCount;
    public static StringBuffer textBuffer;
    static int progressLevel;
    static int rewardTier;
    static boolean menuOpen;
    static int[] entryFlags;
    static int ninthHeroProgress;
    static int secondHeroProgress;
    static int firstHeroProgress;
    static int eighthHeroProgress;
    static boolean shopOpened;
    static Sprite[] fonts;
    static Sprite[] sprites;
    /**
     * Set by any change that needs a repaint; the drawing phases repaint the main area only when
     * this or GameCanvas.forceRedraw is true.
     */
    static boolean needsRedraw;
    static int currentHero;
    static int partnerHero;
    static int selectionResult;

    /**
     * Enters shop sub-state state and does its one-time work. 1 is the buy list, 2 the item detail
     * with preview, 3 the buy confirm and 4 the purchase. 5 is the sell list, 6 the message shown
     * when selling is refused, 7 the sell confirm and 8 the sale. 9 is the message shown when the
     * price exceeds money.
     */
    private static void setShopState(int state) {
        // Read from the key state before the switch, but only states 4 and 8 pass it on.
        int amount = getTradeAmount(GameCanvas.keyState);
        // Defaults are no right softkey and left softkey 2. Each state overrides only what it
        // needs, and both values reach setTopBottomText after the switch.
        int rightSoftkey = -1;
        int leftSoftkey = 2;
        switch (state) {
            case 1:
                selectedIndex = 0;
                scrollTop = 0;
                resetPreview();
                // The right softkey is offered only when the buy list has something in it, so an
                // empty list shows none.
                if (availableRecords.length > 0) {
                    rightSoftkey = 138;
                }
                break;
            case 2:
                {
                    int entry = availableRecords[selectedIndex];
                    setTitleText(GameCanvas.getText(itemTable[entry + 1]));
                    rightSoftkey = 138;
                    int spriteId = itemTable[entry + 3];
                    int overlayId = itemTable[entry + 4];
                    // Both sprites are loaded while archive "/7" is open, and the archive is
                    // closed afterwards. A -1 overlay id leaves previewOverlay null, so the draw
                    // step skips it.
                    GameCanvas.openArchive("/7");
                    previewSprite = loadSprite(spriteId, 1, 255, true, true);
                    if (overlayId != -1) {
                        previewOverlay = loadSprite(overlayId, 1, 255, true, true);
                    } else {
                        previewOverlay = null;
                    }
                    GameCanvas.closeArchive();
                    break;
                }
            case 3:
                showMessage(137);
                rightSoftkey = 6;
                leftSoftkey = 7;
                break;
            case 4:
                {
                    int entry = availableRecords[selectedIndex];
                    int itemId = itemTable[entry + 2];
                    // A purchase uses field 15 of the entry; the sale in state 8 uses field 16 and
                    // takes the entry from filteredRecords instead.
                    int price = itemTable[entry + 15];
                    showMessage(133);
                    buyItem(itemId, price, amount);
                    money = getMoney();
                    // After the trade the selection returns to the first row of the list.
                    selectedIndex = 0;
                    scrollTop = 0;
                    rightSoftkey = 1;
                    break;
                }
            case 5:
                selectedIndex = 0;
                scrollTop = 0;
                resetPreview();
                rightSoftkey = 139;
                break;
            case 6:
                showMessage(140);
                rightSoftkey = 1;
                break;
            case 7:
                showMessage(136);
                rightSoftkey = 6;
                leftSoftkey = 7;
                break;
            case 8:
                {
                    int entry = filteredRecords[selectedIndex];
                    int itemId = itemTable[entry + 2];
                    int price = itemTable[entry + 16];
                    showMessage(134);
                    sellItem(itemId, price, amount);
                    money = getMoney();
                    selectedIndex = 0;
                    scrollTop = 0;
                    rightSoftkey = 1;
                    break;
                }
            case 9:
                showMessage(135);
                rightSoftkey = 1;
                break;
            default:
                break;
        }
        setTopBottomText(leftSoftkey, rightSoftkey);
        // spanCursorA is written only after the switch, so code inside the switch still sees the
        // state being left.
        spanCursorA = state;
        needsRedraw = true;
    }

    /**
     * Draws one shop row at (x, y): highlight frame 4 of sprites[145] when selected, then row
     * frame 3, the name text and, unless price is -1, the price near x + 98.
     */
    private static void drawItemRow(int x, int y, int nameId, int price, boolean selected) {
        if (selected) {
            sprites[145].drawFrame(GameCanvas.graphics, 4, x, y, 0);
        }

        sprites[145].drawFrame(GameCanvas.graphics, 3, x, y, 0);
        drawLabel(nameId, 10);
        fonts[2].drawString(GameCanvas.graphics, textBuffer.toString(), x + 1, y + 2, 20);

        if (price != -1) {
            // The price text drawn is whatever appendHourPeriod leaves in the shared textBuffer.
            // The name in that buffer has already been drawn by then, so reusing it is harmless.
            appendHourPeriod(price, true);
            fonts[2].drawString(GameCanvas.graphics, textBuffer.toString(), x + 98, y + 2, 24);
        }
    }

    /**
     * Fills filteredRecords with the itemTable offset of the first entry for each id 0..25 that
     * passes countVisibleColors, in id order. Example: if ids 3 and 9 pass and their first entries
     * sit at offsets 51 and 170, the result is {51, 170}.
     */
    private static void collectOwnedEntries() {
        int next = 0;
        int count = 0;
        // The first pass sizes the array by counting one table entry for each id that passes the check.
        for (int id = 0; id < 26; id++) {
            for (int entry = 0; entry < itemTable.length; entry += 17) {
                if (id == itemTable[entry + 2] && countVisibleColors(id)) {
                    count++;
                    break;
                }
            }
        }
        filteredRecords = new int[count];
        for (int id = 0; id < 26; id++) {
            if (countVisibleColors(id)) {
                int found = 0;
                int entry;
                // The scan breaks on the first entry carrying the id, so entry holds that entry's
                // offset when it is stored.
                for (entry = 0; entry < itemTable.length; entry += 17) {
                    if (id == itemTable[entry + 2]) {
                        found = 1;
                        break;
                    }
                }
                if (found != 0) {
                    filteredRecords[next++] = entry;
                }
            }
        }
    }

    // Quicksort of values[low..high] in ascending order.
    private static void sortRange(int[] values, int low, int high) {
        // Partitions around the value of the middle element. left advances past smaller values,
        // right retreats past larger ones, and each out-of-place pair is swapped. Both scans stop
        // at values equal to the pivot, which is always in the range.
        int left = low;
        int right = high;
        int pivot = values[(low + high) / 2];
        while (true) {
            if (values[left] < pivot) {
                left++;
                continue;
            }
            for (; values[right] > pivot; right--) {}
            if (left <= right) {
                int swap = values[left];
                values[left] = values[right];
                values[right] = swap;
                left++;
                right--;
            }
            // Once the cursors cross, [low..right] holds values no greater than the pivot and
            // [left..high] values no smaller, and each side with two or more elements is sorted in
            // turn. Example: {5, 1, 4} with pivot 1 swaps to {1, 5, 4}, then sorts [5, 4] into {1,
            // 4, 5}.
            if (left > right) {
                if (low < right) {
                    sortRange(values, low, right);
                }
                if (left < high) {
                    sortRange(values, left, high);
                }
                return;
            }
        }
    }

    /**
     * Builds availableRecords from entries with a positive buy price whose item id fails
     * countVisibleColors and whose price does not exceed a cap derived from limit.
     */
    private static void collectAvailableEntries(int limit) {
        int entryCount;
        // prices and ids are parallel lists of the distinct ids that have a positive buy price,
        // each with the price of its first such entry. ids starts filled with -1 so unused slots
        // can be skipped later.
        int[] prices = new int[entryCount = itemTable.length / 17];
        int[] ids = new int[entryCount];
        for (int i = 0; i < entryCount; i++) {
            ids[i] = -1;
        }
        int idCount = 0;
        for (int entry = 0; entry < itemTable.length; entry += 17) {
            int price = itemTable[entry + 15];
            int id = itemTable[entry + 2];
            if (price > 0) {
                int seen = 0;
                for (int i = 0; i < idCount; i++) {
                    if (id == ids[i] || id == -1) {
                        seen = 1;
                    }
                }
                if (seen == 0) {
                    ids[idCount] = id;
                    prices[idCount++] = price;
                }
            }
        }
        // Only prices is sorted, so ids no longer lines up with it; prices is used only to find
        // the cap, and ids only for the grouping order.
        sortRange(prices, 0, idCount - 1);
        int priceCap = 0;
        // priceCap becomes the largest listed price that is not above limit. Example: prices {50,
        // 120, 300} with limit 200 give 120. If even the cheapest is above limit, it stays 0 and
        // no entry qualifies.
        for (int i = 0; i < idCount && prices[i] <= limit; i++) {
            priceCap = prices[i];
        }
        int[] candidates = new int[entryCount];
        int candidateCount = 0;
        for (int entry = 0; entry < itemTable.length; entry += 17) {
            int id = itemTable[entry + 2];
            int price = itemTable[entry + 15];
            if (!countVisibleColors(id) && priceCap >= price && price > 0) {
                candidates[candidateCount++] = entry;
            }
        }
        Vector vector = new Vector();
        // Output is grouped by the order in which ids first appear with a positive price, each
        // group in table order; the ids[i] >= 0 test skips the -1 slots.
        for (int i = 0; i < ids.length; i++) {
            for (int j = 0; j < candidateCount; j++) {
                int entry = candidates[j];
                if (itemTable[entry + 2] == ids[i] && ids[i] >= 0) {
                    vector.addElement(new Integer(entry));
                }
            }
        }
        availableRecords = new int[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            availableRecords[i] = ((Integer) vector.elementAt(i)).intValue();
        }
    }

    /**
     * Drives the shop screen. Phase 0 opens it, 1 handles one action, 2 draws and 3 drops the
     * record arrays and preview sprites.
     */
    private static void updateLevelMenu(int phase) throws Exception {
        if (phase == 0) {
            showMenu(1, 129, 130);
            setTopBottomText(2, 0);
            setLayerVisible(0, true);
            setLayerVisible(1, true);
            selectedIndex = 0;
            scrollTop = 0;
            // Money is read once here; later checks in this screen use this field.
            money = getMoney();
            startMoney = money;
            // Only the sell list is rebuilt on opening. availableRecords must already be filled,
            // as updateSelectScreen does before setScreen(32), because setShopState(1) reads its
            // length.
            collectOwnedEntries();
            setShopState(1);
            popupState = 0;
            resetHintBar();
            setHint(364);
            needsRedraw = true;
        }
        if (phase == 3) {
            availableRecords = null;
            filteredRecords = null;
            previewSprite = null;
            previewOverlay = null;
        }
        if (phase == 1) {
            updateListLayout(0, 7);
            handleListInput(GameCanvas.keyState, false, 7);
            int action = GameCanvas.readAction();
            // Phase 2 uses the same state test, so navigation and drawing always index the same
            // array.
            boolean selling = spanCursorA == 5 || spanCursorA == 7 || spanCursorA == 6 || spanCursorA == 8;
            int[] entries = selling ? filteredRecords : availableRecords;
            if (tickAnimation()) {
                needsRedraw = true;
            }
            if (tickScroll()) {
                needsRedraw = true;
            }
            // Popup states 1 and 3 keep the screen repainting every frame.
            if (popupState == 1 || popupState == 3) {
                needsRedraw = true;
            }
            if (acceptsInput(action)) {
                resetHintTimer(0);
            }
            // Several codes trigger the same branch. 18/5/11 act on the selection and 19 backs
            // out. 1/8 lower selectedIndex and 2/14 raise it. 4/12 switch to the sell list, and
            // 3/10 switch back.
            switch (spanCursorA) {
                case 0:
                    if (action != 18 && action != 5 && action != 11) {
                        break;
                    }
                    setShopState(1);
                    break;
                case 1:
                    if (action != 4 && action != 12) {
                        if (action != 1 && action != 8) {
                            if (action != 2 && action != 14) {
                                if (action != 18 && action != 5 && action != 11) {
                                    if (action == 19) {
                                        // Leaving goes to screen 37 when redirectPending is set,
                                        // otherwise to 19.
                                        if (redirectPending) {
                                            setScreen(37);
                                            break;
                                        }
                                        setScreen(19);
                                    }
                                    break;
                                }
                                if (availableRecords.length > 0) {
                                    setShopState(2);
                                }
                                break;
                            }
                            // Moving down stops at the last row. scrollTop advances once the
                            // selection passes the 7 visible rows; for example, going from row 6
                            // to row 7 with scrollTop 0 makes scrollTop 1.
                            if (entries != null && selectedIndex < entries.length - 1) {
                                selectedIndex++;
                                if (selectedIndex >= scrollTop + 7) {
                                    scrollTop++;
                                }
                                needsRedraw = true;
                            }
                            break;
                        }
                        if (entries != null && selectedIndex > 0) {
                            selectedIndex--;
                            if (selectedIndex < scrollTop) {
                                scrollTop = selectedIndex;
                            }
                            needsRedraw = true;
                        }
                        break;
                    }
                    setListPhase(1);
                    setShopState(5);
                    needsRedraw = true;
                    break;
                case 2:
                    {
                        if (action != 1 && action != 8 && action != 2 && action != 14) {
                            if (action != 18 && action != 5 && action != 11) {
                                if (action == 19) {
                                    setShopState(1);
                                }
                                break;
                            }
                            int entry = availableRecords[selectedIndex];
                            // Example: a price of 150 with money 100 goes to state 9, while a
                            // price of 80 goes to the confirm in state 3.
                            setShopState(itemTable[entry + 15] > money ? 9 : 3);
                            break;
                        }
                        // In the detail view, the movement keys scroll the description instead of
                        // moving the selection.
                        scrollDescription(action);
                        break;
                    }
                case 3:
                    if (action != 18 && action != 5 && action != 11) {
                        if (action == 19) {
                            closePopup();
                            setShopState(1);
                        }
                        break;
                    }
                    // The popup is closed before state 4, where the purchase itself happens.
                    closePopup();
                    setShopState(4);
                    break;
                case 4:
                    if (action != 18 && action != 5 && action != 11) {
                        if (action == 19) {
                            closePopup();
                            setShopState(1);
                        }
                        break;
                    }
                    closePopup();
                    setShopState(1);
                    break;
                case 5:
                    if (action != 3 && action != 10) {
                        if (action != 1 && action != 8) {
                            if (action != 2 && action != 14) {
                                if (action != 18 && action != 5 && action != 11) {
                                    if (action == 19) {
                                        if (redirectPending) {
                                            setScreen(37);
                                            break;
                                        }
                                        setScreen(19);
                                    }
                                    break;
                                }
                                // A sale needs more than one entry in the sell list; with one or
                                // none, state 6 shows message 140 instead.
                                if (filteredRecords.length > 1) {
                                    setShopState(7);
                                    break;
                                }
                                setShopState(6);
                                break;
                            }
                            if (entries != null && selectedIndex < entries.length - 1) {
                                selectedIndex++;
                                // The sell list shows 6 rows, so scrollTop follows the selection
                                // at 6 instead of 7.
                                if (selectedIndex >= scrollTop + 6) {
                                    scrollTop++;
                                }
                                needsRedraw = true;
                            }
                            break;
                        }
                        if (entries != null && selectedIndex > 0) {
                            selectedIndex--;
                            if (selectedIndex < scrollTop) {
                                scrollTop = selectedIndex;
                            }
                            needsRedraw = true;
                        }
                        break;
                    }
                    // Switching back to buying resets the selection and list phase 0 before
                    // entering state 1.
                    selectedIndex = 0;
                    setListPhase(0);
                    setShopState(1);
                    needsRedraw = true;
                    break;
                case 6:
                    if (action != 18 && action != 5 && action != 11) {
                        if (action == 19) {
                            closePopup();
                            setShopState(5);
                        }
                        break;
                    }
                    closePopup();
                    setShopState(5);
                    break;
                case 7:
                    if (action != 18 && action != 5 && action != 11) {
                        if (action == 19) {
                            closePopup();
                            setShopState(5);
                        }
                        break;
                    }
                    closePopup();
                    setShopState(8);
                    break;
                case 8:
                    if (action != 18 && action != 5 && action != 11) {
                        if (action == 19) {
                            popupState = 0;
                            setShopState(5);
                        }
                        break;
                    }
                    closePopup();
                    setShopState(5);
                    break;
                case 9:
                    if (action != 18 && action != 5 && action != 11) {
                        if (action == 19) {
                            closePopup();
                            setShopState(1);
                        }
                        break;
                    }
                    closePopup();
                    setShopState(1);
                    break;
                default:
                    break;
            }
        }
        if (phase == 2) {
            // `|` evaluates both flags; the body runs when either is set.
            if (needsRedraw | GameCanvas.forceRedraw) {
                ensureTransparent();
                // Content starts just below frame 0 of sprites[119].
                int top = 0 + sprites[119].getFrameHeight(0);
                sprites[3].drawFrame(GameCanvas.graphics, 0, 0, top, 0);
                fonts[2].setPalette(0);
                appendHourPeriod(money, true);
                fonts[2].drawString(GameCanvas.graphics, textBuffer.toString(), 173, 14, 24);
                boolean selling = spanCursorA == 5 || spanCursorA == 7 || spanCursorA == 6 || spanCursorA == 8;
                int[] entries;
                int x;
                int y;
                // The sell view shows labels 131 and 132 with its list at (30, 96). The buy view
                // shows only 131, with its list at (10, 97).
                if (selling) {
                    sprites[145].drawFrame(GameCanvas.graphics, 1, 82, 118, 0);
                    fonts[2].drawString(GameCanvas.graphics, GameCanvas.getText(131), 22, 56, 20);
                    sprites[145].drawFrame(GameCanvas.graphics, 2, 82, 118, 0);
                    fonts[2].drawString(GameCanvas.graphics, GameCanvas.getText(132), 22, 68, 20);
                    entries = filteredRecords;
                    x = 30;
                    y = 96;
                } else {
                    sprites[145].drawFrame(GameCanvas.graphics, 0, 82, 118, 0);
                    sprites[145].drawFrame(GameCanvas.graphics, 1, 82, 118, 0);
                    fonts[2].drawString(GameCanvas.graphics, GameCanvas.getText(131), 22, 56, 20);
                    entries = availableRecords;
                    x = 10;
                    y = 97;
                }
                switch (spanCursorA) {
                    case 2:
                        {
                            // The detail view draws the chosen row unhighlighted, fills a
                            // rectangle and draws the preview over it. drawDescription gets the
                            // record index times 6; for example, offset 34 is record 2, which
                            // gives 12.
                            int entry = entries[selectedIndex];
                            int nameId = itemTable[entry + 0];
                            int price = itemTable[entry + 15];
                            fonts[2].setPalette(1);
                            drawItemRow(x, y, nameId, price, false);
                            GameCanvas.setColor(16777215);
                            GameCanvas.fillRect(0, 80, 174, 107);
                            previewSprite.drawFrame(GameCanvas.graphics, 0, 80, 126, 0);
                            if (previewOverlay != null) {
                                previewOverlay.drawFrame(GameCanvas.graphics, 0, 80, 126, 0);
                            }
                            drawDescription(entry / 17 * 6, 64, 140);
                            fonts[2].setPalette(0);
                            break;
                        }
                    default:
                        if (entries != null) {
                            fonts[2].setPalette(1);
                            // At most 6 or 7 rows are drawn from scrollTop, matching the input
                            // limits. Field 16 is used for selling and 15 for buying, and each row
                            // steps down by the height of frame 4.
                            int visibleRows = selling ? 6 : 7;
                            int end = GameCanvas.min(entries.length, scrollTop + visibleRows);
                            for (int row = scrollTop; row < end; row++) {
                                int entry = entries[row];
                                drawItemRow(x, y, itemTable[entry + 0], itemTable[entry + (selling ? 16 : 15)], selectedIndex == row);
                                y += sprites[145].getFrameHeight(4);
                            }
                        }
                        break;
                }
                switch (spanCursorA) {
                    case 1:
                        // The buy list draws its badge row unless flag 0 is 1 and flag 1 is not;
                        // the sell list uses the mirrored condition.
                        if (readFlag(0) == 1 && readFlag(1) != 1) {
                            break;
                        }
                        drawBadgeRow(1, 124, 3, 151, 158);
                        break;
                    case 5:
                        if (readFlag(0) != 1 && readFlag(1) == 1) {
                            break;
                        }
                        drawBadgeRow(0, 124, 0, 23, 155);
                        break;
                    default:
                        break;
                }
                sprites[119].drawFrame(GameCanvas.graphics, 2, 0, 192, 0);
                fonts[2].setPalette(0);
                finishFrame();
                needsRedraw = false;
            }
            // These are drawn outside the redraw guard, so the bottom bar and hint update every
            // frame.
            sprites[119].drawFrame(GameCanvas.graphics, 2, 0, 194, 0);
            drawHint(196);
        }
    }

    /**
     * Accepts any palette of 2 or less into buttonRight and returns true; larger values leave
     * buttonRight unchanged and return false.
     */
    private static boolean selectPalette(int palette) {
        if (palette <= 2) {
            buttonRight = palette;
            return true;
        }
        return false;
    }

    /**
     * Stores kind and value before any check, so they are set even when false is returned. Returns
     * whether the reward notice applies, which is never below rewardTier 3.
     */
    private static boolean prepareReward(int kind, int value) {
        buttonDown = kind;
        cursorRow = value;
        if (rewardTier < 3) {
            return false;
        }
        switch (buttonDown) {
            case 0:
                // Kind 0 applies only to heroes 0, 1, 7 and 8 at one exact progress value each.
                // Example: hero 1 with secondHeroProgress 27 sets frame 8; any other value returns
                // false.
                switch (currentHero) {
                    case 0:
                        if (firstHeroProgress == 21) {
                            buttonUp = 7;
                            return true;
                        }
                        break;
                    case 1:
                        if (secondHeroProgress == 27) {
                            buttonUp = 8;
                            return true;
                        }
                        break;
                    case 7:
                        if (eighthHeroProgress == 33) {
                            buttonUp = 9;
                            return true;
                        }
                        break;
                    case 8:
                        if (ninthHeroProgress == 15) {
                            buttonUp = 6;
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // Kind 1 needs an accepted palette, and the frame then equals value.
                if (!selectPalette(rewardPalette)) {
                    return false;
                }
                buttonUp = 0 + cursorRow;
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Drives the reward notice. Event 0 sets softkeys, 1 waits for an act key and 2 draws from the
     * fields set by prepareReward.
     */
    private static void updateDialog(int event) throws Exception {
        if (event == 0) {
            setTopBottomText(-1, 1);
            needsRedraw = true;
        }

        if (event == 1) {
            handleListInput(GameCanvas.keyState, false, 7);
            int key;
            if ((key = GameCanvas.readAction()) == 18 || key == 5 || key == 11) {
                // After the act key, screen 18 follows when hasPendingReward is true, otherwise
                // screen 19.
                if (hasPendingReward()) {
                    setScreen(18);
                } else {
                    setScreen(19);
                }
            }
        }

        // `|` binds tighter than `&&`, so this reads as event == 2 && (needsRedraw | forceRedraw).
        if (event == 2 && needsRedraw | GameCanvas.forceRedraw) {
            GameCanvas.setColor(0);
            GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());

            sprites[153].prepareFrame(buttonUp);
            int spriteH = sprites[153].getFrameHeight(buttonUp);
            // `-` binds tighter than `>>`, so buttonY is the height minus half the spare space,
            // the bottom edge of a vertically centred frame. Example: a height of 200 with a frame
            // of 60 gives 200 - 70 = 130.
            int buttonY = GameCanvas.screenHeight() - (GameCanvas.screenHeight() - spriteH >> 1);

            sprites[153].setPalette(buttonRight);
            sprites[153].drawFrame(GameCanvas.graphics, buttonUp, GameCanvas.screenWidth() >> 1, buttonY, 0);

            // Text 299 is drawn at the same y, and any second line goes one font line lower.
            fonts[1].drawString(GameCanvas.graphics, GameCanvas.getText(299), GameCanvas.screenWidth() >> 1, buttonY, 17);
            int textY = buttonY + fonts[1].lineHeight;

            // Only kind 1 adds text 300 followed by the status label chosen by cursorRow.
            switch (buttonDown) {
                case 1:
                    fonts[2].drawString(GameCanvas.graphics,
                            new StringBuffer().append(GameCanvas.getText(300)).append(GameCanvas.getText(getStatusLabel(cursorRow))).toString(),
                            GameCanvas.screenWidth() >> 1, textY, 17);
                    break;
                default:
                    break;
            }
            needsRedraw = false;
        }
    }

    /**
     * Counts the ids 0..25 that pass countVisibleColors, the same id range the shop lists scan.
     */
    private static int countVisibleSlots() {
        int count = 0;
        for (int id = 0; id < 26; id++) {
            if (countVisibleColors(id)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns true and shows a message when the selected character fails countVisibleColors. With
     * flag 3 set, it also sets softkeys 7/6 and redirectPending, so updateSelectScreen's next act
     * key opens screen 32. Otherwise only message 163 appears. Returns false with no side effects
     * when the check passes.
     */
    private static boolean checkCharacterLocked() {
        if (!countVisibleColors(getSelectedCharacter())) {
            if (hasFlag(3)) {
                showMessage(162);
                setTopBottomText(7, 6);
                redirectPending = true;
            } else {
                showMessage(163);
            }
            return true;
        }
        return false;
    }

    /**
     * Drives the character selection screen. Phase 0 loads the entry in slotValues[15], 1 handles
     * input, 2 draws and 3 saves and releases the list.
     */
    private static void updateSelectScreen(int phase) throws Exception {
        if (phase == 0) {
            loadEntry(slotValues[15], entryFlags, false, false, false);
            setCursorVisible(false);
            showMenu(5, 141, getTab());
            setTopBottomText(2, 0);
            resetHintBar();
            setHint(359);
            redirectPending = false;
            // Arriving from screen 32 keeps the earlier previousScreen, so returning from the shop
            // does not change where backing out leads.
            if (currentScreen != 32) {
                previousScreen = currentScreen;
            }
            showStatusBar(true);
            needsRedraw = true;
        }
        if (phase == 3) {
            // slotValues[15] is updated only when the selected id passes countVisibleColors.
            if (countVisibleColors(getSelectedId())) {
                slotValues[15] = selectedSlotValue;
            }
            saveState();
            releaseList();
        }
        if (phase == 1) {
            updateListLayout(0, 7);
            handleListInput(GameCanvas.keyState, false, 7);
            int action;
            // While acceptsInput rejects the action, only the redirect popup responds. An act key
            // builds the buy list with the progressLevel limit and opens screen 32, and 19
            // restores softkeys 2/0 and closes the popup.
            if (!acceptsInput(action = GameCanvas.readAction())) {
                if (redirectPending) {
                    if ((action == 18 || action == 5 || action == 11) && redirectPending) {
                        collectAvailableEntries(progressLevel);
                        setScreen(32);
                        closePopup();
                        return;
                    }
                    if (action == 19) {
                        setTopBottomText(2, 0);
                        closePopup();
                        return;
                    }
                }
                return;
            }
            if (action != 18 && action != 5 && action != 11) {
                if (action == 19) {
                    // Backing out toward screen 11 goes to screen 34 instead.
                    if (previousScreen == 11) {
                        previousScreen = 34;
                    }
                    setScreen(previousScreen);
                    redirectPending = false;
                }
            } else {
                // The grid position and sound come before the lock check, so a locked pick still
                // records them.
                savedColumnIndex = getColumnIndex();
                savedRowIndex = getRowIndex();
                playSound(8);
                int transition;
                // On screen 11, picking the hero equal to partnerHero selects it and uses
                // transition 44; any other pick uses 39.
                if (currentScreen == 11) {
                    if (checkCharacterLocked()) {
                        return;
                    }
                    if (partnerHero == currentHero) {
                        selectCharacter(currentHero, false);
                        transition = 44;
                    } else {
                        transition = 39;
                    }
                } else {
                    if (checkCharacterLocked()) {
                        return;
                    }
                    // Elsewhere the pick is applied and the party is rebuilt and stored before the
                    // transition, which is 44 only when selectionResult is 1.
                    applySelection();
                    rebuildParty();
                    storeParty(partyOrder);
                    if (selectionResult == 1) {
                        transition = 44;
                    } else {
                        transition = 39;
                    }
                }
                startTransition(2, transition);
                setScreen(12);
            }
            // Tab and scroll handling runs after the act and back branch in the same frame.
            if (!isNavigationKey(action, GameCanvas.keyState)) {
                return;
            }
            resetHintTimer(0);
            if (isSideKey(action)) {
                // Action 3 or 10 passes true to cycleTab, and any other side key passes false.
                cycleTab(action == 3 || action == 10);
                selectTab(getTab());
                needsRedraw = true;
            } else if ((action == 1 || action == 8 || action == 2 || action == 14) && countVisibleColors(getSelectedId())) {
                scrollEntries(action == 1 || action == 8);
            }
        }
        if (phase == 2) {
            if (needsRedraw | GameCanvas.forceRedraw) {
                ensureTransparent();
                int top = 0 + sprites[119].getFrameHeight(0);
                sprites[3].drawFrame(GameCanvas.graphics, 0, 0, top, 0);
                int height = sprites[151].getFrameHeight(0);
                sprites[152].drawFrame(GameCanvas.graphics, 0, 0, top + height, 0);
                sprites[119].drawFrame(GameCanvas.graphics, 2, 0, 192, 0);
                drawEntries(true);
            }
            // finishFrame and the hint run every frame, whether or not the background was
            // repainted.
            finishFrame();
            drawHint(194);
        }
    }
}
