/*
 * Runs three screens of a game canvas (a garage car picker, an icon hub menu and a month calendar)
 * plus the message and popup overlays drawn on top of them. Each update method takes a time value,
 * runs a setup block when screenInit is set, reads keyStates, where an entry above zero counts as
 * a press, and then either switches screen through setScreen and returns, or redraws when dirty or
 * forceRepaint is set. Event dialogs are built from three tables: calendarEvents (per day),
 * eventData and eventTable (rows of six), with text ids turned into strings by Util.getText. All
 * state is static and shared between the screens, so the popup and message fields set by one
 * screen are still visible to the next.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: garage, hub menu and calendar screens, plus the popup and message overlays.
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] layoutData;
    private static int[] positionData;
    private static int[] screenState;
    private static int cursor;
    private static int[] scoreData;
    private static int[] timerData;
    static Graphics graphics;
    private static Graphics bufferGraphics;
    static byte[] keyStates;
    private static byte[] dataBytes;
    private static boolean paused;
    private static int elapsedTime;
    private static int[] unitData;
    private static int[] valueData;
    private static int itemIndex;
    static boolean redrawAll;
    private static boolean soundEnabled;
    private static boolean forceRepaint;
    private static boolean screenInit;
    private static int loopCount;
    private static Sprite cursorSprite;
    private static int[] waypoints;
    private static byte[] heightMap;
    private static int menuIndex;
    private static int[] xPositions;
    private static int itemCount;
    private static int offset;
    private static int queuedScreen;
    private static int tick;
    static Sprite[] sprites;
    private static byte[][] levelData;
    private static Graphics backGraphics;
    static int gameMode;
    private static Sprite[] fonts;
    private static short[] soundData;
    private static short[][] trackData;
    static int startX;
    static int startY;
    static int gameState;
    static int stateTimer;
    private static Image[] images;
    private static Image backgroundImage;
    static byte language;
    static int mapWidth;
    static int mapHeight;
    static int[] carX;
    static int[] carY;
    static int[] carSpeed;
    static int[] carAngle;
    static int[] carLap;
    static int[] carPosition;
    private static short[] pathData;
    private static int cheatIndex;
    private static boolean cheatsEnabled;
    private static int[] carColours;
    private static String statusText;
    private static String titleText;
    static boolean vibrationEnabled;
    static boolean lightEnabled;
    private static int[] cheatKeys;
    private static int nextScreen;
    private static int returnScreen;
    private static int softLeft;
    private static int softRight;
    private static Image[] icons;
    private static boolean dirty;
    private static String[] hintTexts;
    private static int hintIndex;
    private static boolean raceWon;
    private static boolean menuActive;
    private static int[] carOffsets;
    private static int garageMode;
    private static int barOffset;
    private static int garageFlag;
    private static int selectedCarId;
    private static int[] textIdMap;
    private static int stageIndex;
    private static int pendingTips;
    private static String playerName;
    private static int money;
    private static int reputation;
    private static int currentDay;
    private static int currentMonth;
    private static int currentYear;
    private static int eventType;
    private static int popupId;
    /**
     * Two ints per day of the month: the event kind and an offset into eventData, so day d uses
     * slots 2d and 2d+1.
     */
    private static int[] calendarEvents;
    private static int eventIndex;
    private static int circuitLevel;
    private static int dragLevel;
    private static int sprintLevel;
    private static int driftLevel;
    private static int eventStatus;
    private static int lastEventStatus;
    /**
     * Rows of ten ints per car: name text at 0, info text at 1, car id at 2, sprite index at 3 and
     * stat values at 4 to 7.
     */
    private static int[] carTable;
    private static int selectedCar;
    private static int[] eventData;
    private static int[] eventTexts;
    /**
     * Rows of six ints addressed by getEventOffset; within a row, 0 is the race id and 2 an image
     * key for mapTextId.
     */
    private static int[] eventTable;
    private static final int popupTime;
    private static int[] messageIds;
    private static int messageIndex;
    private static int tipId;
    private static int savedSoftLeft;
    private static int savedSoftRight;
    private static int[] menuLayout;
    private static int[] menuItems;
    private static int[] introTips;
    /**
     * 0 means hidden, 1 means growing towards its target size, and 2 means fully open with its
     * text drawn.
     */
    private static int popupState;
    private static int popupTimer;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupTargetWidth;
    private static int popupTargetHeight;
    private static String popupText;
    private static int[] currentMenu;
    private static int menuX;
    private static Sprite menuSprite;
    private static int menuSpacing;
    private static boolean menuWrap;
    private static int menuTarget;
    private static int blinkPeriod;
    private static int blinkTimer;
    private static boolean blinkInitial;
    private static final int blinkDuration;
    /**
     * Three ints per hub cursor position, passed as the frame and the two coordinates for sprite
     * 33.
     */
    private static int[] menuIconPositions;
    private static String cheatMessage;
    private static int daysInMonth;
    /**
     * Rows of ten ints per race; index 1 holds the description text and index 2 the icon.
     */
    private static int[] raceInfo;
    private static StringBuffer textBuffer;
    private static int colourIndex;
    private static int colourCount;
    private static int lastCar;
    private static int animationTime;

    /**
     * Builds the dialog for the pending event and stores its handle in popupId; it returns false,
     * with popupId left at -1, when the current day has nothing to show. eventType 2 uses
     * eventTable row 0, and only in that case does confirmed choose between texts 182 and 183.
     * Otherwise the day's calendar kind decides: kinds 0 to 5 are checked against reputation and
     * prerequisites and set eventStatus to 1 or 2, while kind 6 applies only when eventType is 3
     * and sets eventStatus to 0.
     */
    private static boolean buildEventPopup(boolean confirmed) {
        popupId = -1;
        if (eventType == 2) {
            String[] args = {playerName, "1"};
            int textId = confirmed ? 182 : 183;
            // Row 0 of eventTable: offset 0 holds the race id and offset 2 the image key that
            // mapTextId turns into a text id.
            int raceId = eventTable[0];
            int imageKey = eventTable[2];
            int icon = getRaceIcon(raceId);
            int description = getRaceDescription(raceId);
            int imageText = mapTextId(imageKey);
            popupId = createDialog(icon, joinParagraphs(formatText(Util.getText(textId), args), Util.getText(description)), Util.getText(imageText));
            return true;
        }
        // Day 3, for example, reads its kind from slot 6 and its eventData offset from slot 7.
        int slot = currentDay << 1;
        int kind = calendarEvents[slot];
        int dataOffset = calendarEvents[slot + 1];
        if (kind >= 0 && kind <= 5) {
            // An eventData record holds the location at 0, an image key at 3, the required
            // reputation at 5 and up to five prerequisite event ids at 6 to 10, ended early by a
            // negative entry.
            int requiredReputation = eventData[dataOffset + 5];
            int location = eventData[dataOffset];
            int imageText = mapTextId(eventData[dataOffset + 3]);
            int requirementsMet = 0;
            // Entries 6..10 list events of which one must be done; an empty list needs nothing
            for (int index = 6; index <= 10; index++) {
                int required;
                if ((required = eventData[dataOffset + index]) < 0) {
                    // A negative entry in slot 6 means the list is empty, so the requirement
                    // counts as met. If slots 6 and 7 are unmet and slot 8 is negative, the result
                    // is 0. If all five slots are set and none is met, the loop ends with 0.
                    requirementsMet = index == 6 ? 1 : 0;
                    break;
                }
                if (isRequirementMet(required)) {
                    requirementsMet = 1;
                    break;
                }
            }
            // Both the reputation threshold and the prerequisite check must pass; a failure on
            // either one gives eventStatus 2, text 194 and the fixed image text 226.
            if (reputation >= requiredReputation && requirementsMet != 0) {
                eventStatus = 1;
                String place = Util.getText(getLocationText(location));
                String[] args = {playerName, place};
                popupId = createDialog(-1, joinParagraphs(formatText(Util.getText(168), args), Util.getText(354)), Util.getText(imageText));
            } else {
                eventStatus = 2;
                String place = Util.getText(getLocationText(location));
                String[] args = {playerName, place};
                popupId = createDialog(-1, joinParagraphs(formatText(Util.getText(194), args), Util.getText(354)), Util.getText(226));
            }
            return true;
        }
        // Kinds below 0 or above 6 fall through to false, and so does kind 6 when eventType is
        // anything other than 3.
        if (kind == 6) {
            if (eventType != 3) {
                return false;
            }
            eventStatus = 0;
            // Matches getEventOffset for type 3. With eventIndex 1, for example, the row is 3 and
            // the offset is 18.
            int tableOffset = (2 + eventIndex) * 6;
            int raceId = eventTable[tableOffset];
            int imageText = mapTextId(eventTable[tableOffset + 2]);
            int icon = getRaceIcon(raceId);
            int description = getRaceDescription(raceId);
            int textId;
            String text;
            // Text 159 is the only event text that has the player name formatted into it; every
            // other text is used as it is.
            if ((textId = eventTexts[eventIndex]) == 159) {
                String[] args = {playerName};
                text = joinParagraphs(formatText(Util.getText(textId), args), Util.getText(description));
            } else {
                text = joinParagraphs(Util.getText(textId), Util.getText(description));
            }
            popupId = createDialog(icon, text, Util.getText(imageText));
            return true;
        }
        return false;
    }

    /**
     * Scans textIdMap as key and value pairs and returns the value of the first matching key; a
     * key that is not present gives 0.
     */
    private static int mapTextId(int key) {
        for (int index = 0; index < textIdMap.length; index += 2) {
            if (key == textIdMap[index]) {
                return textIdMap[index + 1];
            }
        }
        return 0;
    }

    /**
     * With race 3, for example, the description is read from raceInfo[31] and the icon from
     * raceInfo[32].
     */
    private static int getRaceDescription(int raceId) {
        return raceInfo[raceId * 10 + 1];
    }

    private static int getRaceIcon(int raceId) {
        return raceInfo[raceId * 10 + 2];
    }

    /**
     * The two texts are separated by a blank line.
     */
    private static String joinParagraphs(String first, String second) {
        return new StringBuffer().append(first).append("\n\n").append(second).toString();
    }

    /**
     * Walks carTable ten ints at a time, comparing the id at offset 2, and returns the name text
     * at offset 0 of the first match, or 0 when no row has that id.
     */
    private static int getCarNameById(int carId) {
        for (int index = 0; index < carTable.length; index += 10) {
            if (carTable[index + 2] == carId) {
                return carTable[index];
            }
        }
        return 0;
    }

    /**
     * This and the next two getters read offsets 0, 1 and 2 of the selected car's row. selectedCar
     * must be a valid index into carOffsets, and all three return 0 before carOffsets exists.
     */
    private static int getCarName() {
        if (carOffsets == null) {
            return 0;
        }
        int carOffset = carOffsets[selectedCar];
        return carTable[carOffset];
    }

    private static int getCarInfo() {
        if (carOffsets == null) {
            return 0;
        }
        int carOffset = carOffsets[selectedCar];
        return carTable[carOffset + 1];
    }

    private static int getCarId() {
        if (carOffsets == null) {
            return 0;
        }
        int carOffset = carOffsets[selectedCar];
        return carTable[carOffset + 2];
    }

    /**
     * Runs the garage screen. On setup it reselects lastCar if that car is still owned, then waits
     * until isLoaded reports the screen ready. A confirm key on an owned car records its id and
     * moves to screen 41, key 19 moves to 61, and a confirm on a car that is not owned does
     * nothing.
     */
    private static void updateGarage(int time) {
        if (screenInit) {
            if (lastCar != -1 && isCarOwned(lastCar)) {
                selectedCar = lastCar;
            } else {
                selectedCar = 0;
            }
            loadScreen(screenState[5], false, true, true);
            showTitle(4, 39, getCarName());
            setSoftKeys(2, 0, false);
            // Written here on every garage setup, before the first draw.
            screenState[14] = 1;
            setInfoText(getCarInfo());
            colourIndex = carColours[selectedCar];
            colourCount = getColourCount(selectedCar);
            if (garageMode != 0) {
                garageMode = 0;
                if (garageMode == 0) {
                    setArrows(true);
                    showNavigation(false);
                } else if (garageMode == 1) {
                    setArrows(false);
                    showNavigation(true);
                }
            }
            nextScreen = -1;
            dirty = true;
        }
        drawBackground(false, 0);
        if (!isLoaded(elapsedTime)) {
            return;
        }
        if (checkColourChange()) {
            // Wraps the colour choice back to the start: with colourCount 3, an index of 3 becomes
            // 0.
            if (colourIndex > colourCount - 1) {
                colourIndex = 0;
            }
            setInfoText(getCarInfo());
            setCarLabel(getCarName());
            dirty = true;
        }
        if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
            if (keyStates[19] > 0) {
                nextScreen = 61;
            }
        } else {
            // selectedCarId is assigned even for a car that is not owned, but the early return
            // keeps nextScreen unset, so only owned cars lead to screen 41. The return also skips
            // this frame's redraw.
            if (!isCarOwned(selectedCarId = getCarId())) {
                return;
            }
            nextScreen = 41;
        }
        // Changing screen returns at once, so nothing of the garage is drawn on that frame.
        if (nextScreen != -1) {
            setScreen(nextScreen);
            return;
        }
        if (dirty | forceRepaint) {
            drawHeader(true);
            // The gradient starts just below the height of the header frame and fills the rest of
            // the 176 by 208 area.
            int top = sprites[28].getFrameHeight(0);
            Util.fillGradient(graphics, 0, top, 176, 208 - top, 4653570, 15155778);
            graphics.setColor(0);
            fillArea(0, 102, 176, 3);
            drawImage(icons[26], 0, 105, 20);
            fillArea(0, 133, 176, 3);
            sprites[28].drawFrame(graphics, 2, 0, 179, 0);
            // The colour choice is stored under the car id from the table, then applied as that
            // car sprite's palette before the car is drawn.
            int carOffset = carOffsets[selectedCar];
            int carId = carTable[carOffset + 2];
            int spriteId = carTable[carOffset + 3];
            carColours[carId] = colourIndex;
            sprites[spriteId].setPalette(carColours[carId]);
            sprites[spriteId].drawFrame(graphics, 0, 88, 140, 0);
            // A car that is not owned gets sprite 32 drawn over it, and its right soft key is set
            // to -1 instead of 0.
            if (!isCarOwned(carId)) {
                sprites[32].drawFrame(graphics, 0, 88, 130, 0);
                setSoftKeys(2, -1, false);
            } else {
                setSoftKeys(2, 0, false);
            }
            // The single bar and the group of three bars mirror each other, at barOffset from the
            // left and from the right edge, and take their values from row offsets 4 to 7.
            drawStatBar(barOffset, 44, 134, 4, carTable[carOffset + 4], 2, true);
            drawStatBars(176 - barOffset, 44, 4, carTable[carOffset + 5], carTable[carOffset + 6], carTable[carOffset + 7], 5, true);
            drawCarStats(selectedCar * 6, 133);
            if (garageFlag == 1) {
                drawLock(35, 112);
            }
            dirty = true;
            fonts[0].drawString(graphics, Util.getText(502), 88, 182, 17);
            dirty = false;
        }
        // This strip is filled on every frame, outside the dirty block.
        graphics.setColor(141, 0, 0);
        graphics.fillRect(0, 166, 176, 12);
    }

    /**
     * Maps an event type, and for type 4 a category, to a row of eventTable and returns row times
     * six. Type 2 starts at row 0 plus stageIndex, type 3 at row 2 plus eventIndex, and type 4
     * uses bands starting at rows 10, 17, 24 and 31. Other types give -1, and an unknown type 4
     * category stays at row 0. Example: type 4, category 2, dragLevel 3 gives (24 + 3) * 6 = 162.
     */
    private static int getEventOffset(int type, int category) {
        int row = 0;
        switch (type) {
            case 2:
                row = 0 + stageIndex;
                break;
            case 3:
                row = 2 + eventIndex;
                break;
            case 4:
                switch (category) {
                    case 0:
                        row = 10 + circuitLevel;
                        break;
                    case 1:
                        row = 17 + sprintLevel;
                        break;
                    case 2:
                        row = 24 + dragLevel;
                        break;
                    case 3:
                        row = 31 + driftLevel;
                        break;
                    default:
                        break;
                }
                break;
            default:
                return -1;
        }
        return row * 6;
    }

    /**
     * Starts a popup at zero size centred on x and y, to be grown by updatePopup. The text is
     * wrapped to the width minus eight.
     */
    private static void openPopup(int x, int y, int width, int height, String text, int anchor) {
        popupState = 1;
        popupTimer = popupTime;
        popupX = x;
        popupY = y;
        popupWidth = 0;
        popupHeight = 0;
        popupTargetWidth = width;
        popupTargetHeight = height;
        popupText = null;
        popupText = wrapText(text, 0, width - 8);
    }

    // Grows the popup towards its full size; returns true while it is opening
    private static boolean updatePopup(int delta) {
        switch (popupState) {
            case 1:
                {
                    if ((popupTimer -= delta) <= 0) {
                        popupTimer = 0;
                        popupState = 2;
                    }
                    // Progress grows linearly and reaches the full target size exactly when the
                    // timer is clamped to 0. For example, with popupTime 200 and 50 left, progress
                    // is 150, or three quarters of each target size.
                    int progress = popupTime - popupTimer;
                    popupWidth = progress * popupTargetWidth / popupTime;
                    popupHeight = progress * popupTargetHeight / popupTime;
                    return true;
                }
            default:
                return false;
        }
    }

    /**
     * Skips the growth, so the text shows on the next draw.
     */
    private static void finishPopup() {
        popupWidth = popupTargetWidth;
        popupHeight = popupTargetHeight;
        popupTimer = 0;
        popupState = 2;
    }

    /**
     * Draws a fill centred on popupX and popupY with a one pixel border just outside it. Text
     * appears only in state 2, so a popup that is still growing shows an empty box.
     */
    private static void drawPopup() {
        if (popupState == 0) {
            return;
        }
        int left = popupX - (popupWidth >> 1);
        int top = popupY - (popupHeight >> 1);
        graphics.setColor(0);
        graphics.drawRect(left - 1, top - 1, popupWidth + 1, popupHeight + 1);
        graphics.setColor(14695477);
        graphics.fillRect(left, top, popupWidth, popupHeight);
        if (popupState == 2 && popupText != null) {
            fonts[0].setPalette(1);
            fonts[0].drawString(graphics, popupText, popupX, popupY, 3);
        }
    }

    /**
     * Queues a single message and saves the current soft keys; messagesDone restores them when the
     * queue is closed.
     */
    private static void showMessage(int textId) {
        messageIndex = 0;
        messageIds = new int[1];
        messageIds[0] = textId;
        openPopup(87, 100, 150, 80, Util.getText(messageIds[messageIndex]), 4);
        savedSoftLeft = softLeft;
        savedSoftRight = softRight;
        setSoftKeys(-1, 1, false);
    }

    /**
     * An index outside hintTexts is ignored, and the previous hint stays in place.
     */
    private static void setHint(int index) {
        if (index >= 0 && index < hintTexts.length) {
            hintIndex = index;
        }
    }

    /**
     * In initial mode the blink is on while the timer is above one period. Otherwise it alternates
     * by period: with period 100, a timer of 250 gives 2, which is on, and 150 gives 1, which is
     * off. A timer at or below zero is always off.
     */
    private static boolean isBlinkOn() {
        if (blinkInitial) {
            if (blinkTimer > blinkPeriod) {
                return true;
            }
            return false;
        }
        if (blinkTimer > 0) {
            if (blinkTimer / blinkPeriod % 2 == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    // Steps through the queued messages; returns true when none is shown
    private static boolean messagesDone(int delta) {
        if (messageIds == null) {
            return true;
        }
        // A confirm press while the popup is still growing only completes it. When it is fully
        // open, the press either moves to the next queued text, which opens fully at once, or
        // closes the queue, unlocks tipId and restores the saved soft keys.
        if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
            if (popupState == 2) {
                if (messageIndex + 1 >= messageIds.length) {
                    popupState = 0;
                    messageIds = null;
                    unlock(tipId);
                    softLeft = savedSoftLeft;
                    softRight = savedSoftRight;
                } else {
                    messageIndex++;
                    openPopup(87, 100, 150, 80, Util.getText(messageIds[messageIndex]), 4);
                    finishPopup();
                }
            } else {
                finishPopup();
            }
        }
        // While a queue exists this always returns false, so callers keep drawing the overlay for
        // at least one more frame after it closes.
        updatePopup(delta);
        return false;
    }

    // Shows the given texts once, if the tip is still pending
    private static boolean showTip(int tip, int[] texts) {
        // Clearing the queue first means a tip that is not pending leaves no overlay behind, but
        // tipId is still overwritten.
        messageIds = null;
        tipId = tip;
        // Tip n is bit n of pendingTips; tip 0, for example, is bit value 1. The bit is cleared
        // and saved before anything is shown, so each tip appears only once.
        if ((pendingTips & 1 << tip) != 0) {
            pendingTips &= ~(1 << tip);
            messageIndex = 0;
            messageIds = texts;
            openPopup(87, 100, 150, 80, Util.getText(messageIds[messageIndex]), 4);
            savedSoftLeft = softLeft;
            savedSoftRight = softRight;
            setSoftKeys(-1, 1, false);
            save();
            return true;
        }
        return false;
    }

    private static void drawMessages() {
        if (messageIds != null) {
            drawPopup();
        }
    }

    private static boolean isSpecialEvent() {
        if (eventType == 2) {
            return true;
        }
        return false;
    }

    /**
     * Runs the hub screen, a row of icon entries moved through with the left and right keys. While
     * a message queue is open, the hub is drawn under it and input is not handled. Otherwise it
     * handles the cheat sequence, then acts on the entry chosen with a confirm key and redraws the
     * header, the player's name, reputation and money.
     */
    private static void updateHub(int time) {
        if (screenInit) {
            setupMenu(-1, 65, menuLayout);
            int hint = screenState[8];
            cursor = 0;
            setSoftKeys(2, 0, false);
            setHint(hint);
            int[] items = menuItems;
            int entries = items.length / 2;
            currentMenu = items;
            // The shift applies to the whole difference, so with 12 ints in menuItems, giving 6
            // entries, menuX is (176 - 120) / 2 = 28.
            menuX = 176 - entries * 20 >> 1;
            menuActive = true;
            menuSprite = sprites[33];
            menuSpacing = 8;
            menuWrap = false;
            menuTarget = -1;
            if (cursor < 0 || cursor > entries - 1) {
                cursor = 0;
            }
            // The blink starts in initial mode with two periods on the timer.
            int duration = blinkDuration;
            blinkTimer = duration << 1;
            blinkInitial = true;
            blinkPeriod = duration;
            showNavigation(true);
            // When the intro tip is still pending, it opens as a message and the navigation is
            // hidden again.
            if (showTip(0, introTips)) {
                showNavigation(false);
            }
            updateMenuState();
            // Unlock 6 is set and saved the first time the hub is entered with eventType 2.
            if (eventType == 2 && !isUnlocked(6)) {
                unlock(6);
                save();
            }
            dirty = true;
            cheatMessage = null;
        }
        int delta = getDelta(elapsedTime);
        boolean moved;
        navigation: {
            if (!menuActive) {
                moved = false;
            } else {
                // Searches towards the nearest entry whose unlock flag is set, where entry i uses
                // flag i + 1, and skips locked entries. If no unlocked entry is found in that
                // direction, control falls to handleMenuKeys.
                if (keyStates[13] > 0 || keyStates[5] > 0) {
                    for (int index = cursor - 1; index >= 0; index--) {
                        if (isUnlocked(index + 1)) {
                            cursor = index;
                            playSound(2);
                            moved = true;
                            break navigation;
                        }
                    }
                } else if (keyStates[14] > 0 || keyStates[7] > 0) {
                    for (int index = cursor + 1; index < 6; index++) {
                        if (isUnlocked(index + 1)) {
                            cursor = index;
                            playSound(3);
                            moved = true;
                            break navigation;
                        }
                    }
                }
                moved = handleMenuKeys();
            }
        }
        if (moved) {
            dirty = true;
            setHint(cursor);
        }
        // In initial mode the timer wraps back by two periods; otherwise it stops at 0, which
        // makes isBlinkOn false.
        if ((blinkTimer -= delta) < 0) {
            if (!blinkInitial) {
                blinkTimer = 0;
            } else {
                blinkTimer += blinkPeriod << 1;
            }
        }
        // While a message is showing, the hub is drawn beneath it and the method returns, so the
        // cheat keys and the menu selection are ignored.
        if (!messagesDone(delta)) {
            drawBackground(false, 1);
            // Whenever text 322 is the current message, navigation is shown, unlock 1 and tutorial
            // step 2 are set, and the game is saved. This runs on every frame that text stays
            // open.
            if (messageIds != null && 322 == messageIds[messageIndex]) {
                showNavigation(true);
                unlock(1);
                setTutorialStep(2);
                save();
            }
            sprites[45].drawFrame(graphics, 0, 88, 144, 0);
            sprites[28].drawFrame(graphics, 2, 0, 179, 0);
            int iconOffset = cursor * 3;
            sprites[33].drawFrame(graphics, menuIconPositions[iconOffset], menuIconPositions[iconOffset + 1], menuIconPositions[iconOffset + 2], 0);
            drawHeader(true);
            drawMessages();
            dirty = true;
            return;
        }
        drawBackground(false, 7);
        // Cheats unlock once the key sequence has been typed in full
        if (keyStates[cheatKeys[cheatIndex]] > 0) {
            if (++cheatIndex == cheatKeys.length) {
                cheatIndex = 0;
                cheatsEnabled = true;
            }
        } else if (anyKeyPressed()) {
            // A pressed key other than the next one expected restarts the sequence and turns
            // cheats off.
            cheatIndex = 0;
            cheatsEnabled = false;
        }
        // With cheats on, key 2 finishes the event as won, also setting stageIndex to 2 for
        // eventType 2, and key 3 finishes it as lost. Key 4 starts a type 4 event with eventIndex
        // 10, and keys 5, 6 and 7 raise the drift, drag and circuit levels. Each of these resets
        // the sequence index.
        if (cheatsEnabled) {
            if (keyStates[2] > 0) {
                raceWon = true;
                lastEventStatus = eventStatus;
                if (eventType == 2) {
                    stageIndex = 2;
                }
                finishEvent(true);
                // Day and month are stored from zero and passed to appendDate plus one, which
                // leaves the formatted date in textBuffer.
                appendDate(currentDay + 1, currentMonth + 1, currentYear);
                cheatMessage = new StringBuffer().append("Cheat: Win - Date: ").append(textBuffer.toString()).toString();
                cheatIndex = 0;
                dirty = true;
            } else if (keyStates[3] > 0) {
                raceWon = false;
                lastEventStatus = eventStatus;
                finishEvent(false);
                appendDate(currentDay + 1, currentMonth + 1, currentYear);
                cheatMessage = new StringBuffer().append("Cheat: Loose - Date: ").append(textBuffer.toString()).toString();
                cheatIndex = 0;
                dirty = true;
            } else if (keyStates[4] > 0) {
                eventIndex = 10;
                eventType = 4;
                startEvent();
                cheatIndex = 0;
                dirty = true;
            } else if (keyStates[5] > 0) {
                driftLevel++;
                eventIndex = 10;
                eventType = 4;
                cheatIndex = 0;
                dirty = true;
            } else if (keyStates[6] > 0) {
                dragLevel++;
                eventIndex = 10;
                eventType = 4;
                cheatIndex = 0;
                dirty = true;
            } else if (keyStates[7] > 0) {
                circuitLevel++;
                eventIndex = 10;
                eventType = 4;
                cheatIndex = 0;
                dirty = true;
            } else if (keyStates[7] > 0) {
                sprintLevel++;
                eventIndex = 10;
                eventType = 4;
                cheatIndex = 0;
                dirty = true;
            } else if (anyKeyPressed()) {
                cheatIndex = 0;
            }
        }
        // Keeps redrawing while an animation is still running.
        if (animationTime > 0) {
            dirty = true;
        }
        if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
            if (keyStates[19] > 0) {
                setScreen(18);
            }
        } else {
            // currentMenu holds pairs, and the first int of the cursor's pair is the action code.
            // Code 1 also records 75 as nextScreen and 60 as returnScreen, and codes without a
            // case do nothing.
            switch (currentMenu[cursor << 1]) {
                case 0:
                    setScreen(76);
                    break;
                case 1:
                    setScreen(75);
                    nextScreen = 75;
                    returnScreen = 60;
                    break;
                case 2:
                    setScreen(80);
                    break;
                case 3:
                    setScreen(74);
                    break;
                case 5:
                    setScreen(77);
                    break;
                case 6:
                    setScreen(82);
                    break;
                default:
                    break;
            }
        }
        dirty = true;
        if (dirty | forceRepaint) {
            sprites[45].drawFrame(graphics, 0, 88, 144, 0);
            int iconOffset = cursor * 3;
            sprites[33].drawFrame(graphics, menuIconPositions[iconOffset], menuIconPositions[iconOffset + 1], menuIconPositions[iconOffset + 2], 0);
            sprites[28].drawFrame(graphics, 2, 0, 179, 0);
            drawHeader(true);
            fonts[0].drawString(graphics, playerName, 174, 4, 24);
            fonts[0].drawString(graphics, new StringBuffer().append(Util.getText(253)).append(reputation).toString(), 174, 12, 24);
            // appendMoney leaves the amount in textBuffer, and text 26 is added after it on the
            // next line.
            appendMoney(money, -1);
            fonts[0].drawString(graphics, new StringBuffer().append(textBuffer).append(Util.getText(26)).toString(), 174, 20, 24);
            drawSoftKeys(175, false);
            drawMessages();
            dirty = false;
        }
        if (cheatMessage != null) {
            fonts[0].drawString(graphics, cheatMessage, 88, 4, 17);
        }
    }

    /**
     * Runs the calendar for the current month, with the cursor on a zero-based day in a grid five
     * days wide. A confirm key on a day that has an event selects it and opens a message popup,
     * and key 19 returns to screen 60.
     */
    private static void updateCalendar(int time) {
        if (screenInit) {
            showTitle(3, 195, currentMonth + 205);
            setSoftKeys(2, 1, false);
            nextScreen = -1;
            cursor = currentDay;
            // Limits cursor movement so the cursor cannot pass the last day of currentMonth.
            daysInMonth = getDaysInMonth(currentMonth);
            setInfoText(217);
            popupState = 0;
            dirty = true;
        }
        drawBackground(false, 1);
        int delta;
        // While a message is open, the calendar is drawn beneath it with the soft keys set to -1
        // and 0, and the method returns before cursor keys are read.
        if (!messagesDone(delta = getDelta(elapsedTime))) {
            dirty = true;
            drawHeader(true);
            appendDate(currentDay + 1, currentMonth + 1, currentYear);
            fonts[0].drawString(graphics, textBuffer.toString(), 193, 5, 20);
            appendMoney(money, -1);
            fonts[0].drawString(graphics, new StringBuffer().append("").append(textBuffer).append(Util.getText(26)).toString(), 175, 5, 24);
            int top = sprites[28].getFrameHeight(0);
            Util.fillGradient(graphics, 0, top, 176, 208 - top, 4653570, 15155778);
            sprites[28].drawFrame(graphics, 2, 0, 179, 0);
            drawCalendar(5, 40);
            if (messageIds != null && messageIds[0] != -1) {
                drawMessages();
            }
            setSoftKeys(-1, 0, false);
            return;
        }
        // The days are laid out in rows of five
        boolean moved;
        if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
            if (keyStates[13] <= 0 && keyStates[5] <= 0) {
                if (keyStates[14] <= 0 && keyStates[7] <= 0) {
                    if (keyStates[11] <= 0 && keyStates[3] <= 0) {
                        // Down moves one row only when a day exists five ahead. In a 30 day month,
                        // day 24 can move to 29 but day 25 cannot.
                        if ((keyStates[12] > 0 || keyStates[9] > 0) && cursor < daysInMonth - 5) {
                            cursor += 5;
                            moved = true;
                        } else {
                            moved = false;
                        }
                    } else if (cursor >= 5) {
                        cursor -= 5;
                        moved = true;
                    } else {
                        moved = false;
                    }
                } else if (cursor % 5 < 4 && cursor < daysInMonth - 1) {
                    cursor++;
                    moved = true;
                } else {
                    moved = false;
                }
            } else if (cursor % 5 > 0) {
                cursor--;
                moved = true;
            } else {
                moved = false;
            }
        } else {
            // selectEvent runs before the message opens, and the popup text is then replaced with
            // a single space.
            int slot = cursor << 1;
            if (hasEvent(calendarEvents[slot])) {
                selectEvent();
                showMessage(-1);
                popupText = " ";
            }
            moved = false;
        }
        if (moved) {
            dirty = true;
        }
        // The back key is read after movement, so it overrides a pending move.
        if (keyStates[19] > 0) {
            nextScreen = 60;
        }
        if (nextScreen != -1) {
            setScreen(nextScreen);
            return;
        }
        if (dirty | forceRepaint) {
            drawHeader(true);
            appendDate(currentDay + 1, currentMonth + 1, currentYear);
            fonts[0].drawString(graphics, textBuffer.toString(), 193, 5, 20);
            appendMoney(money, -1);
            fonts[0].drawString(graphics, new StringBuffer().append("").append(textBuffer).append(Util.getText(26)).toString(), 175, 5, 24);
            int top = sprites[28].getFrameHeight(0);
            Util.fillGradient(graphics, 0, top, 176, 208 - top, 4653570, 15155778);
            drawCalendar(5, 40);
            if (messageIds != null && messageIds[0] != -1) {
                drawMessages();
            }
            // On a day with an event, the left soft key is set to -1 while a popup with text is
            // still growing and to 2 otherwise; a day without an event gets a right soft key of
            // -1.
            int slot = cursor << 1;
            if (hasEvent(calendarEvents[slot])) {
                if (popupState == 1 && popupText != null) {
                    setSoftKeys(-1, 0, false);
                } else {
                    setSoftKeys(2, 0, false);
                }
            } else {
                setSoftKeys(2, -1, false);
            }
            dirty = true;
        }
        // The footer frame is redrawn on every frame, outside the dirty block.
        sprites[28].drawFrame(graphics, 2, 0, 179, 0);
    }
}
