/*
 * Runs several menu-style screens of a Java ME game through per-frame update methods that read
 * input and paint onto the shared screenGraphics. All state is held in static fields. keyStates is
 * read every frame, the initialized flag makes each update method run its setup block on its first
 * frame, and a chosen next state is passed to setScreen, after which the method returns without
 * drawing. A slot-state array (0 off, 2 idle, 1 pressed) ties the side arrows and bottom bar to
 * list navigation, while menuItems and idleCounter hold the vertical menu cursor. The credits
 * screen writes lines into an offscreen image used as a circular buffer, and the detail screen
 * reads five-value records from levelData to show item stats.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
extends Canvas
implements Runnable {
    private static int[] valueTable;
    private static int[] offsetTable;
    private static int pendingValue;
    private static int pendingCount;
    private static int[] indexTable;
    private static int selectedSlot;
    private static int selectedTextId;
    private static int[] dataTable;
    static Graphics screenGraphics;
    private static Image scrollImage;
    private static Graphics scrollGraphics;
    /**
     * Per-key counters indexed by key number; every check in this code treats a value above zero
     * as pressed in the current frame.
     */
    static byte[] keyStates;
    private static byte[] keyBuffer;
    private static boolean running;
    private static int animTick;
    private static int frameDelta;
    private static int gameState;
    static boolean pauseRequested;
    private static boolean interrupted;
    private static boolean dirty;
    private static boolean initialized;
    private static int titleId;
    private static int messageId;
    private static long startTime;
    private static Sprite activeSprite;
    private static boolean confirmPressed;
    private static byte[] saveData;
    private static String creditLine;
    private static String appVersion;
    private static int lineCharPos;
    private static int creditTextId;
    private static int scrollPos;
    private static int logoCountdown;
    private static boolean detailMode;
    private static boolean soundOn;
    private static boolean soundOn2;
    /**
     * Shared sprite sheets addressed by fixed indexes (27 icons, 28 header and bar, 30 arrows and
     * row frames, and so on), so reordering this array changes every screen.
     */
    static Sprite[] sprites;
    private static Graphics backGraphics;
    private static Sprite[] fonts;
    static Sprite mainSprite;
    static int levelIndex;
    static int score;
    static int level;
    static int lives;
    static int money;
    static int[] itemCounts;
    static int[] itemPrices;
    static int[] itemLevels;
    private static int[] defaultVariants;
    private static int lastTimeMillis;
    private static long lastTick;
    private static String statusText;
    static boolean hintShown;
    private static int selectedItem;
    private static int[] itemNameIds;
    private static int[] itemValues;
    private static int[] itemCosts;
    private static int[] itemScores;
    private static int[] itemTimeBonus;
    private static boolean optionsMode;
    private static int nextState;
    private static Image[] previewImages;
    private static Image shadeImage;
    private static Image lightImage;
    private static boolean needsRepaint;
    private static int transitionStep;
    static int transitionParam;
    private static String headerTitle;
    private static int headerOffset;
    private static String[] subtitles;
    private static int subtitleIndex;
    private static int headerIcon;
    private static boolean softKeysShown;
    /**
     * Maps an entry index to the start of its record in entryData; the code reads offset +2 of a
     * record as an option id and +3 as a sprite index.
     */
    private static int[] entryOffsets;
    private static int barState;
    private static int[] entryData;
    private static int selectedRowY;
    /**
     * The ids of the current vertical menu; idleCounter is the cursor row into it and is reset to
     * 0 whenever setMenuItems installs a new array.
     */
    private static int[] menuItems;
    private static int idleCounter;
    private static final int[] mainMenuItems;
    private static int[] helpTextIds;
    private static int[] levelData;
    /**
     * Per-slot widget states: 0 disabled, 2 idle, 1 pressed. setSlotState writes 0 or 2, and
     * selectSlot writes 1 for the one pressed slot.
     */
    private static int[] slotStates;
    private static long slotHoldTime;
    /**
     * Index of the slot currently shown as pressed, or -1 when none is pressed.
     */
    private static int pressedSlot;
    private static int detailPage;
    private static int selectedEntry;
    private static int entryCount;
    /**
     * Side-arrow animation state: arrowOffset moves by arrowStep, and arrowMovingIn tells which
     * bound it is heading for.
     */
    private static int arrowStep;
    private static int arrowOffset;
    private static boolean arrowMovingIn;
    private static Sprite arrowSprite;
    /**
     * Bottom-bar contents stored as pairs, so the number of cells is barItems.length / 2.
     */
    private static int[] barItems;
    private static int barX;
    private static Sprite barSprite;
    private static int barFrameBase;
    private static boolean barUnlocked;
    /**
     * When -1, the bar caps follow the cell positions; any other value pins the left cap there and
     * mirrors the right cap at 176 minus it.
     */
    private static int barEdgeX;
    private static StringBuffer textBuffer;
    /**
     * The variant cursor cycles within 0..variantCount-1 and is reset to 0 on frames where the
     * current entry has no options.
     */
    private static int variantIndex;
    private static int variantCount;
    private static int[] screenParams;
    private static int lastEntry;
    private static int badgeCount;

    /**
     * Draws one 113x15 menu row at (rowX, rowY). The row whose text equals the string for
     * selectedTextId stores its Y in selectedRowY so the blinking marker can be placed on it. With
     * flag set, the row uses sprite frames and drawBox. Without it, the row is hand-drawn as a
     * filled body, a top edge, a left edge and a 2-pixel shadow shifted 2 pixels right and down.
     */
    private static void drawRow(String text, boolean flag, int rowX, int rowY) {
        // Rows are matched by string content, so two rows with identical text would both be
        // treated as selected.
        if (text.compareTo(DataReader.getString(selectedTextId)) == 0) {
            selectedRowY = rowY;
        }
        if (flag) {
            sprites[30].draw(screenGraphics, 6, 15, rowY, 0);
            if (InputState.isEnabled()) {
                // For the selected row, the right-hand frame at x 160 is dropped only while
                // confirm is held, which leaves the blinking marker at x 148 on its own.
                if (text.compareTo(DataReader.getString(selectedTextId)) != 0 || !confirmPressed) {
                    sprites[30].draw(screenGraphics, 2, 160, rowY, 0);
                }
            } else {
                sprites[30].draw(screenGraphics, 2, 160, rowY, 0);
            }
            drawBox(rowX, rowY, 113, 15);
        } else {
            screenGraphics.setColor(145, 0, 0);
            screenGraphics.fillRect(rowX + 1, rowY + 1, 111, 14);
            screenGraphics.setColor(12190985);
            drawLine(rowX, rowY, rowX + 113 - 1, rowY);
            screenGraphics.setColor(14227996);
            fillRect(rowX, rowY + 15 - 2, 113, 2);
            screenGraphics.setColor(7671571);
            // The shadow strips sit just outside the 113x15 body, along the bottom and down the
            // right side, each offset by 2 pixels.
            fillRect(rowX + 2, rowY + 15, 113, 2);
            fillRect(rowX + 113, rowY + 2, 2, 15);
            screenGraphics.setColor(14227996);
            drawLine(rowX, rowY, rowX, rowY + 15 - 1);
        }
        screenGraphics.setColor(16777215);
        // The font frame chosen here takes effect in the drawString call at the end of the method:
        // frame 2 for the selected row and frame 1 for the others.
        if (InputState.isEnabled()) {
            if (text.compareTo(DataReader.getString(selectedTextId)) == 0) {
                fonts[0].setFrame(2);
            } else {
                fonts[0].setFrame(1);
            }
            // blinking marker on the selected row while confirm is held
            if (confirmPressed && text.compareTo(DataReader.getString(selectedTextId)) == 0 && animTick % 8 != 0) {
                sprites[47].draw(screenGraphics, 0, 148, selectedRowY + 2, 0);
            }
        }
        // Anchor 20 is TOP|LEFT in Graphics, so the text starts 7 pixels in and 5 pixels down from
        // the row corner.
        fonts[0].drawString(screenGraphics, text, rowX + 7, rowY + 5, 20);
    }

    /**
     * Runs the main menu each frame. On the first frame it sets up the header, installs
     * mainMenuItems with the cursor at 0 and clears nextState. Cursor keys move the selection, and
     * any of keys 18, 15 or 6 act on the highlighted id. Two ids flip sound flags and stay on this
     * screen. Two other ids pick a next state, which is entered through setScreen before anything
     * is drawn.
     */
    private static void updateMainMenu(int dt) {
        if (initialized) {
            setupSingleItem(0, 19, 20);
            setMenuItems(mainMenuItems);
            nextState = -1;
            setScrollState(2, 0, false);
            needsRepaint = true;
        }

        // The cursor moves before the confirm check, so if a move and a confirm land in the same
        // frame, the confirm acts on the new row.
        moveCursor(frameDelta, true, 1);

        // Back (key 19) is checked only when none of the confirm keys is pressed, so confirm wins
        // when both are down.
        if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
            if (keyStates[19] > 0) {
                nextState = 18;
            }
        } else {
            // Masking with 268435455 keeps the low 28 bits, so flags in the top four bits of a
            // menu id do not affect the match.
            if ((menuItems[idleCounter] & 268435455) == 15) {
                // This toggle flips soundOn2, applies it through applyMusicVolume and then calls
                // saveGame. The next toggle does the same for soundOn without touching the volume.
                soundOn2 = !soundOn2;
                applyMusicVolume();
                saveGame();
                needsRepaint = true;
            } else if ((menuItems[idleCounter] & 268435455) == 16) {
                soundOn = !soundOn;
                saveGame();
                needsRepaint = true;
            } else if ((menuItems[idleCounter] & 268435455) == 18) {
                nextState = 93;
            } else if ((menuItems[idleCounter] & 268435455) == 17) {
                nextState = 94;
            }
            // The click sound plays only when isMusicOn(0) is not true. Any exception from sound
            // playback is swallowed so it cannot stop the menu action above.
            try {
                if (DataReader.isMusicOn(0) != true) {
                    DataReader.playSound(6, 0, 1);
                }
            } catch (Exception ex) {
            }
        }
        // Returning right after setScreen means nothing from this screen is painted on the frame
        // the state changes.
        if (nextState != -1) {
            setScreen(nextState);
            return;
        }

        // Sampled before drawing so the flags that caused this frame are known; needsRepaint is
        // cleared only at the end.
        boolean redraw = needsRepaint | dirty;

        int offsetX = 0;
        int headerHeight = 0 + sprites[28].getFrameHeight(0);
        drawHeader(true);

        DataReader.drawPanel(screenGraphics, 0, headerHeight, 176, 208 - headerHeight, 4653570, 15155778);

        sprites[28].draw(screenGraphics, 2, 0, 179, 0);

        // The list is left out while gameState is 93 or 94, the two states this menu can switch
        // to.
        if ((gameState != 94) && (gameState != 93)) {
            drawMenuItems(40, 85);
        }

        if (redraw) {
            needsRepaint = false;
        }
    }

    /**
     * Resetting the cursor to 0 keeps idleCounter inside the bounds of any non-empty array that
     * replaces a longer one.
     */
    private static void setMenuItems(int[] items) {
        idleCounter = 0;
        menuItems = items;
    }

    /**
     * Moves idleCounter by at most one row per frame and wraps at both ends. With 4 items,
     * stepping back from row 0 gives row 3, and stepping forward from row 3 gives row 0. The
     * parameters are not read; only keyStates and menuItems matter.
     */
    private static void moveCursor(int row, boolean wrap, int count) {
        // The first key pair is tested first, so if both pairs are held, the cursor moves toward
        // lower indexes.
        if ((keyStates[11] > 0) || (keyStates[3] > 0)) {
            idleCounter -= 1;
            if (idleCounter < 0) {
                idleCounter = (menuItems.length - 1);
            }
            needsRepaint = true;
        } else if ((keyStates[12] > 0) || (keyStates[9] > 0)) {
            idleCounter += 1;
            if (idleCounter >= menuItems.length) {
                idleCounter = 0;
            }
            needsRepaint = true;
        }
    }

    /**
     * Lays out menu rows 15 pixels apart starting at y. The cursor row gets sprite frame 6, drawn
     * 20 pixels left of the text and 3 pixels up.
     */
    private static void drawMenuItems(int x, int y) {
        int rowY = y;

        for (int i = 0; i < menuItems.length; i++) {
            if (i == idleCounter) {
                sprites[30].draw(screenGraphics, 6, x - 20, rowY - 3, 0);
            } else {
                fonts[0].setFrame(1);
            }

            // toggle items get an on/off suffix
            int icon = -1;

            // Unlike updateMainMenu, these ids are compared unmasked. Ids 4 and 15 follow soundOn2
            // and ids 5 and 16 follow soundOn, and each picks one of two suffix string ids.
            if (menuItems[i] == 4) {
                icon = soundOn2 ? 11 : 10;
            } else if (menuItems[i] == 5) {
                icon = soundOn ? 34 : 35;
            } else if (menuItems[i] == 15) {
                icon = soundOn2 ? 13 : 14;
            } else if (menuItems[i] == 16) {
                icon = soundOn ? 28 : 29;
            }

            if (icon == -1) {
                fonts[0].drawString(screenGraphics, DataReader.getString(menuItems[i]), x, rowY, 20);
            } else {
                fonts[0].drawString(screenGraphics, new StringBuffer().append(DataReader.getString(menuItems[i])).append(DataReader.getString(icon)).toString(), x, rowY, 20);
            }

            rowY += 15;
        }
    }

    // Credits: text lines are rendered into an offscreen image that wraps vertically and is scrolled up.
    private static void updateTicker() {
        // On entry, builds the 176x208 buffer, starts at text id 307 and clears the buffer to
        // black. Drawing between beginScrollDraw and endScrollDraw goes to this buffer rather than
        // straight to the screen.
        if (initialized) {
            scrollGraphics = (scrollImage = Image.createImage(176, 208)).getGraphics();
            setupSingleItem(-1, 306, 0);
            scrollPos = -1;
            creditTextId = 307;
            lineCharPos = 0;
            creditLine = DataReader.getString(creditTextId);
            logoCountdown = 0;
            // Reads the standard MIDlet-Version property. A null or empty result falls back to
            // "0.0.0", so text 308 always has a value to format in.
            if ((appVersion = ((MIDlet) GloftFEGT.instance).getAppProperty("MIDlet-Version")) == null || appVersion.length() == 0) {
                appVersion = "0.0.0";
            }
            setScrollState(2, -1, false);
            beginScrollDraw();
            screenGraphics.setColor(0);
            fillRect(0, 0, 176, 208);
            endScrollDraw();
        }
        // Back drops the buffer reference as well as leaving, so a later entry creates a fresh
        // image in the initialized block.
        if (keyStates[19] > 0) {
            setScreen(18);
            scrollImage = null;
            return;
        }
        int newPos;
        // The position moves one pixel per frame, modulo 198 (18 bands of 11 pixels), and row is
        // the band newPos falls in. For example, scrollPos 21 gives newPos 22 and row 2; since 21
        // / 11 is 1, a new band is rendered this frame.
        int row = (newPos = (scrollPos + 1) % 198) / 11;
        // While the logo countdown runs, no text bands are written. The logo itself is painted
        // only on the frame the count is 43, and the remaining frames just let it scroll.
        if (logoCountdown > 0) {
            beginScrollDraw();
            if (logoCountdown == 43) {
                fillScrollRect(0, newPos, 176, 43);
                // Pushing lineCharPos past the end of the line forces the next text id to be
                // fetched once the countdown ends.
                lineCharPos = creditLine.length() + 1;
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(28, newPos, 120, 40);
                sprites[42].draw(screenGraphics, 0, 30, newPos + fonts[0].metrics[1], 0);
                // the logo crosses the bottom of the buffer: draw the rest at the top
                if (newPos + logoCountdown > 208) {
                    // When the 43-pixel logo block runs past the buffer bottom, the part that does
                    // not fit is repainted at the top with a matching negative offset, so it reads
                    // as one piece once the buffer wraps.
                    int overflow = 208 - newPos - fonts[0].metrics[1];
                    screenGraphics.setColor(0);
                    fillScrollRect(0, 0, 176, 43 - overflow);
                    screenGraphics.setColor(16777215);
                    fillScrollRect(28, 0, 120, 40 - overflow);
                    sprites[42].draw(screenGraphics, 0, 30, -overflow, 0);
                }
                screenGraphics.setColor(0);
            }
            endScrollDraw();
            logoCountdown--;
        } else if (scrollPos / 11 != row) {
            if (lineCharPos >= creditLine.length()) {
                // Ids up to 321 are shown. Id 308 has the version substituted in, and id 318
                // starts the logo countdown.
                if (++creditTextId <= 321) {
                    creditLine = null;
                    String text = DataReader.getString(creditTextId);
                    if (creditTextId == 308) {
                        text = formatMessage(text, appVersion);
                    } else if (creditTextId == 318) {
                        logoCountdown = 43;
                    }
                    creditLine = text;
                    lineCharPos = 0;
                } else if (creditTextId > 339) {
                    scrollPos = -1;
                    creditTextId = 307;
                    lineCharPos = 0;
                    creditLine = DataReader.getString(creditTextId);
                }
            }
            beginScrollDraw();
            int rowY = row * 11;
            // The band is cleared before any text goes in, so blank bands still wipe whatever text
            // was left there from the previous pass.
            fillScrollRect(0, rowY, 176, 11);
            if (creditLine.length() != 0 && creditTextId <= 321 && logoCountdown == 0) {
                int start;
                // Leading spaces after a break are skipped so continuation lines do not start
                // indented.
                for (start = lineCharPos; start < creditLine.length() && creditLine.charAt(start) == ' '; start++) {}
                // The index returned becomes the end of this segment, limited to a 166-pixel
                // width, and then the start point for the next band.
                lineCharPos = findLineBreak(creditLine, 0, start, 166);
                // drawStart and drawEnd limit drawText to the substring of this segment. Both are
                // set back to -1 afterwards so later text draws whole strings.
                Sprite.drawStart = start;
                Sprite.drawEnd = lineCharPos;
                if (creditLine.charAt(0) == '\u00a5' && Sprite.drawStart == 0) {
                    Sprite.drawStart++;
                }
                drawText(creditLine, 0, 88, rowY + fonts[0].metrics[1], 17);
                Sprite.drawStart = -1;
                Sprite.drawEnd = -1;
                // Steps past the break character so the next band starts after it.
                lineCharPos++;
            }
            endScrollDraw();
        }
        screenGraphics.setColor(0);
        fillRect(0, 0, 176, 208);
        drawHeader(false);
        scrollPos = newPos;
        // The buffer wraps, so it is shown in two clipped draws inside the 149-pixel window from y
        // 30 to 179. With newPos 100, rows 149..197 go to screen y 30..78 and rows 0..99 go to
        // 79..178, which puts the newest band at the bottom.
        if (newPos < 149) {
            setClipArea(0, 30, 176, 149 - newPos);
            screenGraphics.drawImage(scrollImage, 0, 30 - newPos - 49, 0);
        }
        int min = Math.min(newPos, 149);
        setClipArea(0, 179 - min, 176, min);
        screenGraphics.drawImage(scrollImage, 0, 179 - newPos, 0);
        // The clip is reset to the full screen so later drawing this frame is not confined to the
        // last window.
        screenGraphics.setClip(0, 0, 176, 208);
    }

    /**
     * Help screen. helpTextIds holds a title and a body id per entry, so the entry count is length
     * / 2. The left and right keys page through the entries via handleInput, and back returns to
     * state 18.
     */
    private static void drawLevelSelect() {
        if (initialized) {
            setupSingleItem(-1, 22, 0);
            setScrollState(2, -1, false);
            setLevelList(0, helpTextIds.length / 2);
            setSlotStates(true);
        }
        handleInput();

        if (keyStates[19] > 0) {
            setScreen(18);
        }

        screenGraphics.setColor(0);
        fillRect(0, 0, 176, 208);

        drawHeader(false);

        // selectedEntry << 1 is the index of the entry's pair. Both strings are wrapped to 141
        // pixels and joined by a blank line.
        String text = new StringBuffer().append(wrapText(DataReader.getString(helpTextIds[(selectedEntry << 1)]), 0, 141)).append("\n\n").append(wrapText(DataReader.getString(helpTextIds[(selectedEntry << 1) + 1]), 0, 141)).toString();

        int offsetX = 0;
        int headerHeight = 0 + sprites[28].getFrameHeight(0);
        clearPanel(0, headerHeight, 176, 208 - headerHeight - 15);

        measureText(text, 0, 88, 104, 3);

        // The arrows are mirrored about the screen centre, at x 18 and 176 - 18 = 158.
        drawSideArrows(18, 109);

        clearPanel(0, 0, 176, 208);
    }

    /**
     * Sets the entry list and restarts the arrow animation moving inward with step 1. arrowOffset
     * is kept, so the animation carries on from where it was.
     */
    private static void setLevelList(int selected, int count) {
        selectedEntry = selected;
        entryCount = count;
        int spriteIndex = 30;
        arrowSprite = sprites[30];
        arrowStep = 1;
        arrowMovingIn = true;
    }

    /**
     * Slots 0 and 1 are the left and right side arrows driven by handleInput.
     */
    private static void setSlotStates(boolean on) {
        setSlotState(0, on);
        setSlotState(1, on);
    }

    /**
     * Slots 2 and 3 are the bar caps read by drawSlotBar; softKeysShown is set at the same time.
     */
    private static void setRootSlots(boolean on) {
        softKeysShown = on;
        setSlotState(2, on);
        setSlotState(3, on);
    }

    /**
     * Draws the bottom bar at y 179: a left cap, then one 20-pixel cell per item pair, then a
     * right cap. The caps use frames barFrameBase+0..2 on the left and +3..5 on the right. Slot
     * state 1 picks the pressed frame. State 2 picks the active frame only when the selection can
     * move in that direction.
     */
    private static void drawSlotBar(int i, boolean b) {
        int slotX = barX;

        sprites[33].getFrameWidth(14);
        sprites[33].getFrameHeight(14);

        int leftIcon = barFrameBase + 0;
        int rightIcon = barFrameBase + 3;
        switch (getSlotState(2)) {
            case 1:
                leftIcon = barFrameBase + 1;
                break;
            case 2:
                // The left cap is active only if selectedSlot is above 0 or barUnlocked is set.
                if (selectedSlot <= 0 && !barUnlocked) {
                    break;
                }
                leftIcon = barFrameBase + 2;
                break;
            default:
                break;
        }

        switch (getSlotState(3)) {
            case 1:
                rightIcon = barFrameBase + 4;
                break;
            case 2:
                // The right cap is active if barUnlocked is set, or if the slot is not the last
                // cell and pending bit 6 is set. With 4 pairs, slots 0..2 qualify.
                if (((selectedSlot < barItems.length / 2 - 1) && (hasPendingBit(6))) || (barUnlocked)) {
                    rightIcon = barFrameBase + 5;
                }
                break;
            default:
                break;
        }

        if (barEdgeX == -1) {
            barSprite.draw(screenGraphics, leftIcon, slotX, 179, 0);
        } else {
            barSprite.draw(screenGraphics, leftIcon, barEdgeX, 179, 0);
        }

        // barItems holds pairs; the first value of each pair is the icon frame
        if (barItems[0] != -1) {
            Sprite itemSprite = sprites[27];
            int slotNum = 1;
            // The selection box is skipped only in state 82 with barState 0.
            if (gameState != 82 || barState != 0) {
                drawBox(slotX + selectedSlot * 20, 174, 19, 19);
            }
            for (int j = 0; j < barItems.length; j += 2) {
                int itemId = barItems[j];

                // Icons are centred in a 20x18 cell; the shift applies to the whole difference. A
                // 12-pixel-wide icon sits 4 pixels in from the cell edge.
                int itemX = slotX + (20 - itemSprite.getFrameWidth(itemId) >> 1);
                int itemY = 175 + (18 - itemSprite.getFrameHeight(itemId) >> 1);
                int clipX = barX + (20 - itemSprite.getFrameWidth(itemId) >> 1);

                // Pending bits are numbered from 1 for the first cell, so cell k uses bit k+1.
                if (hasPendingBit(slotNum)) {
                    itemSprite.setFrame(0);
                } else {
                    itemSprite.setFrame(1);
                }

                // With badges on item 0, the background strip behind it is redrawn when the scroll
                // is not visible, and frame 10 is overlaid when it is.
                if ((itemId == 0) && (badgeCount > 0) && (!isScrollVisible())) {
                    screenGraphics.setClip(clipX, itemY, itemSprite.getFrameWidth(itemId), 18);
                    sprites[28].draw(screenGraphics, 2, 0, 179, 0);
                    screenGraphics.setClip(0, 0, 176, 208);
                }
                itemSprite.draw(screenGraphics, itemId, itemX, itemY, 0);
                if ((itemId == 0) && (badgeCount > 0) && (isScrollVisible())) {
                    itemSprite.draw(screenGraphics, 10, clipX, itemY, 0);
                }

                slotX += 20;
                slotNum++;
            }

            if (barEdgeX == -1) {
                barSprite.draw(screenGraphics, rightIcon, slotX, 179, 0);
            } else {
                barSprite.draw(screenGraphics, rightIcon, 176 - barEdgeX, 179, 0);
            }
            if (softKeysShown) {
                return;
            }
        } else {
            // With no items, the right cap still goes after the width the empty cells would take.
            int endX = slotX + 20 * (barItems.length / 2);

            if (barEdgeX == -1) {
                barSprite.draw(screenGraphics, rightIcon, endX, 179, 0);
                return;
            }
            barSprite.draw(screenGraphics, rightIcon, 176 - barEdgeX, 179, 0);
        }
    }

    private static void drawSideArrows(int x, int y) {
        drawCursorArrow(x, y, 2, true);
        drawCursorArrow(176 - x, y, 6, false);
    }

    /**
     * Returns true when the entry or variant changed this frame. Otherwise it returns
     * cancelSelection's result, which is true on the frame after a press, so a single press
     * reports true on two frames in a row.
     */
    private static boolean handleInput() {
        // animate the side arrows while both side slots are idle
        if ((getSlotState(1) == 2) && (getSlotState(0) == 2)) {
            if (arrowMovingIn) {
                arrowOffset -= arrowStep;

                if (arrowOffset <= DataReader.getLimit(2)) {
                    arrowOffset = DataReader.getLimit(2);
                    arrowStep = -1;
                    arrowMovingIn = false;
                }
            } else {
                arrowStep = DataReader.stepValue(arrowStep);
                arrowOffset += arrowStep;

                if (arrowOffset >= DataReader.getLimit(12)) {
                    arrowOffset = DataReader.getLimit(12);
                    arrowStep = 1;
                    arrowMovingIn = true;
                }
            }
        }

        // Moving back wraps: with entryCount 5, entry 0 goes to 4.
        if ((keyStates[13] > 0) || (keyStates[5] > 0)) {
            if (selectedEntry > 0) {
                selectedEntry -= 1;
            } else {
                selectedEntry = (entryCount - 1);
            }
            // States 61 and 64 leave the variant untouched. Elsewhere the variant count is the
            // frame count of the entry's sprite, worked out inline on the other branch in the same
            // way as getEntryWidth.
            if ((gameState != 61) && (gameState != 64)) {
                variantIndex = defaultVariants[selectedEntry];
                variantCount = getEntryWidth(selectedEntry);
            }
            // Marks the matching side arrow as pressed: slot 0 for back and slot 1 for forward.
            selectSlot(0);
            needsRepaint = true;
            return true;
        }

        if ((keyStates[14] > 0) || (keyStates[7] > 0)) {
            if (selectedEntry < entryCount - 1) {
                selectedEntry += 1;
            } else {
                selectedEntry = 0;
            }
            if ((gameState != 61) && (gameState != 64)) {
                int entry = entryOffsets[selectedEntry];
                int spriteIndex = entryData[entry + 3];
                variantIndex = defaultVariants[selectedEntry];
                variantCount = sprites[spriteIndex].frameCount;
            }
            selectSlot(1);
            needsRepaint = true;
            return true;
        }

        // Variants can cycle only outside state 64, and only in detail mode with options for this
        // entry, or in options mode with the entry's option id available.
        if ((gameState != 64) && (((detailMode) && (hasOptions(selectedEntry))) || ((optionsMode) && (entryOffsets != null) && (isOptionAvailable(entryData[entryOffsets[selectedEntry] + 2]))))) {
            if ((keyStates[11] > 0) || (keyStates[3] > 0)) {
                variantIndex -= 1;
                if (variantIndex < 0) {
                    variantIndex = (variantCount - 1);
                }
                needsRepaint = true;
                return true;
            }
            if ((keyStates[12] > 0) || (keyStates[9] > 0)) {
                variantIndex += 1;
                if (variantIndex > variantCount - 1) {
                    variantIndex = 0;
                }
                needsRepaint = true;
                return true;
            }
        } else {
            variantIndex = 0;
        }

        // With no navigation, any pressed arrow is released.
        return cancelSelection();
    }

    private static int getEntryWidth(int index) {
        int entry = entryOffsets[index];
        int spriteIndex = entryData[entry + 3];
        return sprites[spriteIndex].frameCount;
    }

    /**
     * Returns a pressed slot to idle and clears pressedSlot. It is true only on the frame a
     * release happens, and it adds the frame time to slotHoldTime.
     */
    private static boolean cancelSelection() {
        if (pressedSlot != -1) {
            slotHoldTime += (long) frameDelta;
            slotStates[pressedSlot] = 2;

            pressedSlot = -1;

            return true;
        }

        return false;
    }

    /**
     * Out-of-range slots are ignored. Pressing the same slot again keeps its hold timer, while a
     * different slot idles the old one and restarts the timer at 0.
     */
    private static void selectSlot(int slot) {
        if ((slot >= slotStates.length) || (slot < 0)) {
            return;
        }

        if (slot != pressedSlot) {
            if (pressedSlot != -1) {
                slotStates[pressedSlot] = 2;
            }

            pressedSlot = slot;
            slotStates[pressedSlot] = 1;

            slotHoldTime = 0L;
        }
    }

    /**
     * Out-of-range slots read as 0, so drawing code treats unknown slots as disabled.
     */
    private static int getSlotState(int slot) {
        if ((slot >= slotStates.length) || (slot < 0)) {
            return 0;
        }

        return slotStates[slot];
    }

    private static void drawIconSlot(int slot, int index, int baseFrame, int x, int extra) {
        // States 0, 2 and 1 pick frames baseFrame, +2 and +1, so each arrow needs three
        // consecutive frames.
        sprites[30].draw(screenGraphics, baseFrame + getSlotState(slot), x, 123, 0);
    }

    private static void setSlotState(int slot, boolean on) {
        if ((slot >= slotStates.length) || (slot < 0)) {
            return;
        }

        // Enabling a slot always sets it to idle (2), never to pressed.
        slotStates[slot] = (on ? 2 : 0);
    }

    private static void drawCursorArrow(int x, int y, int frame, boolean left) {
        // The left arrow's offset is negated so the pair moves apart and together symmetrically.
        int offset = left ? -DataReader.stepValue(arrowOffset) : DataReader.stepValue(arrowOffset);

        arrowSprite.draw(screenGraphics, frame, x + offset, y, 0);
    }

    private static void setMessageText(int id) {
        // The text is replaced only when there is exactly one subtitle.
        if ((subtitles != null) && (subtitles.length == 1)) {
            subtitles[0] = DataReader.getString(id);
        }
    }

    /**
     * Draws header frames 0 and 1, the second shifted by headerOffset. An optional icon is centred
     * in a 16-pixel band, and the title starts 6 pixels after the icon, or at x 12 with no icon.
     * The subtitle is drawn only when the argument is true.
     */
    private static void drawHeader(boolean b) {
        sprites[28].draw(screenGraphics, 0, 0, 0, 0);
        sprites[28].draw(screenGraphics, 1, headerOffset, 0, 0);

        int textX = 12;
        if (headerIcon != -1) {
            int iconY = 16 - sprites[27].getFrameHeight(headerIcon) >> 1;
            Sprite icon;
            (icon = sprites[27]).setFrame(0);
            sprites[27].draw(screenGraphics, headerIcon, 1, iconY, 0);

            textX = sprites[27].getFrameWidth(headerIcon) + 1 + 6;
        }

        fonts[0].drawString(screenGraphics, headerTitle, textX, 5, 20);

        if (b) {
            fonts[0].drawString(screenGraphics, subtitles[subtitleIndex], 34, 29, 20);
        }
    }

    /**
     * Detail screen for one entry. Each levelData record gives: +0 a subtitle text id, +1 a
     * preview image index, +2 a sprite 29 frame, +3 a message id, and +4 an index into the item
     * arrays. Confirm on an unlocked item sets the transition and goes to state 62, and back goes
     * to state 18.
     */
    private static void updateDetailScreen(int dt) {
        if (initialized) {
            setMessageIndexFromState(screenParams[1]);
            setTitleFromState(screenParams[2]);

            // The last entry is restored only if it is still unlocked; otherwise the list starts
            // at 0.
            if ((lastEntry != -1) && (isUnlocked(lastEntry))) {
                selectedEntry = lastEntry;
            } else {
                selectedEntry = 0;
            }
            selectedSlot = selectedEntry;
            int listIndex = 0;
            detailPage = 0;
            setScrollState(2, 0, false);
            nextState = -1;

            // levelData holds five values per entry
            int base = 5 * selectedEntry;
            setupSingleItem(6, 39, levelData[base]);
            setMessage(levelData[(base + 3)]);

            setLevelList(selectedEntry, levelData.length / 5);

            setSlotStates(true);

            // Both overlay images are created once here and reused on every redraw.
            shadeImage = createColorImage(176, 6, 872415232);

            lightImage = createColorImage(176, 30, 889192447);

            needsRepaint = true;

            detailMode = true;
        }

        scrollMenu(false, 0);

        int listIndex = 0;
        // Navigation refreshes the subtitle and message from the new entry's record before this
        // frame's redraw.
        if (handleInput()) {
            needsRepaint = true;

            int base = 5 * selectedEntry;
            setMessageText(levelData[base]);
            setMessage(levelData[(base + 3)]);

            int unusedFlag = 1;

            detailPage = 1;
        } else if ((keyStates[18] <= 0) && (keyStates[15] <= 0) && (keyStates[6] <= 0)) {
            if (keyStates[19] > 0) {
                nextState = 18;
            }
        } else {
            try {
                if ((DataReader.isMusicOn(0) != true) && (isUnlocked(selectedItem))) {
                    DataReader.playSound(6, 0, 1);
                }
            } catch (Exception ex) {
            }

            int base = 5 * selectedEntry;
            // A locked item makes the method return with no state change and nothing drawn this
            // frame.
            if (!isUnlocked(selectedItem = levelData[(base + 4)])) {
                return;
            }

            transitionStep = 0;
            transitionParam = 13097;

            nextState = 62;
        }

        if (nextState != -1) {
            setScreen(nextState);
            return;
        }

        boolean redraw;
        // Drawing happens only when a repaint was requested or the dirty flag is set.
        if (redraw = (needsRepaint | dirty)) {
            int unusedIndex = 0;

            int base = 5 * selectedEntry;
            int itemIndex = levelData[(base + 4)];

            drawHeader(true);

            int headerH = 0 + sprites[28].getFrameHeight(0);

            DataReader.drawPanel(screenGraphics, 0, headerH, 176, 208 - headerH, 4653570, 15155778);

            screenGraphics.setColor(16711680);
            drawLine(0, 54, 176, 54);

            switch (detailPage) {
                case 0:
                    drawImage(previewImages[levelData[(base + 1)]], 0, 55, 20);
                    break;
                case 1:
                    drawImage(previewImages[levelData[(base + 1)]], 0, 55, 20);
                    break;
                default:
                    break;
            }

            // The preview sits between two divider lines, with the shade strip just below. The
            // stat lines follow at y 95, 105 and 115.
            int lineY = 55 + previewImages[levelData[(base + 1)]].getHeight();
            drawLine(0, lineY, 176, lineY);
            drawImage(shadeImage, 0, lineY + 1, 20);

            fonts[0].drawString(screenGraphics, new StringBuffer().append(DataReader.getString(218)).append(" ").append(DataReader.getString(itemNameIds[itemIndex])).toString(), 20, 95, 20);

            // A nonzero item value picks the value and cost layout. Otherwise the score and time
            // bonus are shown, using text 223 for a positive bonus and 224 for zero or negative.
            if (itemValues[itemIndex] != 0) {
                fonts[0].drawString(screenGraphics, new StringBuffer().append(DataReader.getString(219)).append(" ").append(itemValues[itemIndex]).toString(), 20, 105, 20);

                appendCompactNumber(itemCosts[itemIndex], '.');
                fonts[0].drawString(screenGraphics, new StringBuffer().append(DataReader.getString(220)).append(" ").append(textBuffer).append(" ").append(DataReader.getString(24)).toString(), 20, 115, 20);
            } else {
                appendCompactNumber(itemScores[itemIndex], ',');
                fonts[0].drawString(screenGraphics, new StringBuffer().append(DataReader.getString(222)).append(" ").append(textBuffer).toString(), 20, 105, 20);

                String amount = new StringBuffer().append("").append(DataReader.toSeconds(itemTimeBonus[itemIndex])).toString();
                String bonusText = formatMessage(DataReader.getString(itemTimeBonus[itemIndex] > 0 ? 223 : 224), amount);
                fonts[0].drawString(screenGraphics, bonusText, 20, 115, 20);
            }

            drawImage(lightImage, 0, 125, 20);

            sprites[29].draw(screenGraphics, levelData[(base + 2)], 88, 140, 0);

            // A locked item shows sprite 32 and sets scroll state -1; an unlocked one sets scroll
            // state 0.
            if (!isUnlocked(itemIndex)) {
                sprites[32].draw(screenGraphics, 0, 88, 150, 0);
                setScrollState(2, -1, false);
            } else {
                setScrollState(2, 0, false);
            }

            sprites[28].draw(screenGraphics, 2, 0, 179, 0);
            fonts[0].drawString(screenGraphics, DataReader.getString(225), 88, 182, 17);

            // The arrows sit at x 35 and 176 - 35 = 141.
            drawSideArrows(35, 132);

            fonts[0].drawString(screenGraphics, DataReader.getString(225), 88, 182, 17);
        }
    }

    // Writes the time as mm:ss into textBuffer and returns it rounded to whole seconds in milliseconds.
    private static int formatTimeMillis(int value, boolean showH, boolean showM, boolean showS) {
        int ticks;
        // The low 12 bits of value are dropped before toSeconds, as in fixed point with 12
        // fractional bits. For example, if toSeconds gives 75, the text becomes "01:15" and the
        // result is 75000. Minutes from 100 up print three digits.
        int seconds = DataReader.toSeconds(ticks = value >> 12);

        textBuffer.delete(0, textBuffer.length());

        int minutes;
        if ((minutes = seconds / 60) < 10) {
            textBuffer.append('0');
        }
        textBuffer.append(minutes);
        textBuffer.append(':');

        int secs;
        if ((secs = seconds % 60) < 10) {
            textBuffer.append('0');
        }
        textBuffer.append(secs);

        // The result is also kept in lastTimeMillis for later reads.
        return lastTimeMillis = (minutes * 60 * 1000 + secs * 1000);
    }
}
