/*
 * Static screen logic for a MIDP canvas: it formats numbers, times and dates into text, draws an
 * inventory grid, a paged record viewer and a route-picking map, and reads keys to change them.
 * The methods share static fields rather than instance state. keyStates supplies input,
 * screenGraphics receives drawing, and textBuilder is a scratch buffer that each formatting helper
 * clears and refills. The update methods are called repeatedly with frameDelta. While initialized
 * is set, each one fills its own fields. It then lets advanceMessage play any message sequence
 * before accepting keys, redraws when needsRepaint or dirty is set, and passes nextState to
 * setScreen once it is no longer -1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
        extends Canvas
        implements Runnable {

    private static int[] bufferA;
    private static int[] bufferB;
    private static int animTimer2;
    private static int countdown;
    private static int buildingCount;
    /**
     * Entries in keyStates are treated as pressed when greater than zero; every input test in this
     * code uses that rule.
     */
    private static int[] cursorOffsets;
    /**
     * Index of the selected entry, shared by the inventory grid (slot 0..34) and the record viewer
     * (record 0..pageCount-1), so each screen resets it on entry.
     */
    private static int cursor;
    static Graphics screenGraphics;
    private static Graphics backGraphics;
    static byte[] keyStates;
    private static int frameDelta;
    static boolean soundOn;
    private static boolean soundOn3;
    private static boolean dirty;
    private static boolean fastForward;
    private static boolean initialized;
    private static boolean[] flags;
    private static byte[] tileData;
    static int gameState2;
    private static int colorIndex;
    private static String title;
    private static int keyRepeat;
    /**
     * The sentinel -1 means no screen change is pending; setScreen is called only when it differs.
     */
    private static int lastCommand;
    private static int pageIndex;
    /**
     * Holds a value from 0 to 2 and selects which page of the record viewer is shown;
     * applyPageCursor and updateMenu4 keep it consistent with cursor.
     */
    private static int queuedCommand;
    private static byte[][][] levelData;
    private static int[] entryValues;
    private static int routeStep;
    static Sprite[] sprites;
    private static byte[][] levelData2;
    private static Sprite[] fonts;
    private static short[][] curveTable;
    static int centerY;
    static int lastCommand2;
    static int[] heights;
    static int[] colOffsets;
    private static short[] actorFrames;
    private static String messageA;
    private static String messageB;
    private static String codeText;
    private static int pageStart;
    private static int[] dataCounters;
    static boolean bassEnabled;
    private static int currentLevel2;
    static boolean debugMode;
    /**
     * Holds the first entry index of page 1 and page 2 in the record viewer. A cursor at or past
     * threshold2 is on page 2, at or past threshold1 on page 1, otherwise on page 0.
     */
    private static int[] choiceList;
    static final int[] bonusTable;
    private static String labelText;
    private static int nextState;
    private static int leftIcon;
    private static boolean needsRepaint;
    private static int lastTrackId;
    static int carEngineVal;
    private static String playerName;
    private static int gearIndex;
    private static int levelB;
    private static int gameMode2;
    /**
     * Stores two ints per inventory slot. The first is tested by isSlotValid, and the second is a
     * base offset into eventTable, so slot s uses cellCodes[2s] and cellCodes[2s+1].
     */
    private static int[] cellCodes;
    private static int carBody;
    private static int carSpoiler;
    private static int carInterior;
    private static int carNumber;
    /**
     * Holds records reached through a base offset from cellCodes. Base+0 is the kind passed to
     * getTileFrame, base+5 is a shown number, and base+6..base+9 are optional keys that use -1 for
     * none.
     */
    private static int[] eventTable;
    private static int[] messageFrames;
    private static int menuMode2;
    private static int itemCount;
    private static String detailText;
    /**
     * Holds records of 10 ints each. Record r starts at r*10, and its fields 1, 3, 5, 6, 7, 8 and
     * 9 are shown by updateMenu4.
     */
    private static int[] menuData;
    private static int[] alertIds;
    private static int pageCount;
    private static int pageState;
    private static int threshold1;
    private static int threshold2;
    private static int[] hintIds;
    /**
     * Holds three ints per map node: field 0 is a frame of nextSprite, field 1 is the text id of
     * the node name, and field 2 is the value passed to isLocked and used as the node level.
     */
    private static int[] nodePositions;
    private static int[] tileIds;
    /**
     * Holds triples indexed as an N by N matrix of node pairs, where N is nodeCount2. Field 1 of a
     * triple is a start index into routeIndices and field 2 is how many indices follow.
     */
    private static int[] routeSegments;
    private static int[] routeIndices;
    /**
     * Lists the route stops in the order they were chosen, at most five. visitedCount tells how
     * many are valid, and startNode mirrors the first stop or holds -1 when the route is empty.
     */
    private static int[] visitedNodes;
    private static int nodeCount2;
    private static int visitedCount;
    private static int startNode;
    private static int currentNode;
    private static int mapX;
    private static int mapY;
    private static int offsetX2;
    private static int offsetY2;
    private static Sprite mapBackground;
    private static Sprite nextSprite;
    private static final int maxCoins;
    private static int scrollSteps;
    private static int scrollCenter;
    private static int scrollTarget;
    private static int scrollSpeed2;
    /**
     * Shared output of the formatting helpers; callers must read or copy it before the next helper
     * call clears it.
     */
    private static StringBuffer textBuilder;
    private static int chosenNode;

    /**
     * Writes day/month/year into textBuilder, padding each value below 10 with one zero. For
     * example (5, 3, 7) gives "05/03/07", while values of 100 or more print in full.
     */
    private static void formatDate(final int day, final int month, final int year) {
        GameCanvas.textBuilder.delete(0, GameCanvas.textBuilder.length());
        if (day < 10) {
            GameCanvas.textBuilder.append("0");
        }
        GameCanvas.textBuilder.append(day);
        GameCanvas.textBuilder.append("/");
        if (month < 10) {
            GameCanvas.textBuilder.append("0");
        }
        GameCanvas.textBuilder.append(month);
        GameCanvas.textBuilder.append("/");
        if (year < 10) {
            GameCanvas.textBuilder.append("0");
        }
        GameCanvas.textBuilder.append(year);
    }

    /**
     * Converts a count of seconds into minutes:seconds in textBuilder, padding each part below 10.
     * For example 125 gives "02:05" and 3605 gives "60:05"; minutes are never capped.
     */
    private static void formatTime(final int n) {
        GameCanvas.textBuilder.delete(0, GameCanvas.textBuilder.length());
        final int n2;
        if ((n2 = n / 60) < 10) {
            GameCanvas.textBuilder.append(0);
        }
        GameCanvas.textBuilder.append(n2);
        GameCanvas.textBuilder.append(":");
        final int n3;
        if ((n3 = n % 60) < 10) {
            GameCanvas.textBuilder.append(0);
        }
        GameCanvas.textBuilder.append(n3);
    }

    /**
     * Maps a kind from 0 to 5 to text ids 196 to 201. Any other kind returns 0, which
     * drawInventory still passes to Util.getText.
     */
    private static int getStatIcon(final int n) {
        switch (n) {
  		case 0:
 			return 196;
  		case 1:
 			return 197;
  		case 2:
 			return 198;
  		case 3:
 			return 199;
  		case 4:
 			return 200;
  		case 5:
 			return 201;
 		default:
 			return 0;
 		}
    }

    /**
     * Maps an eventTable kind to a frame of sprites[38]. Kinds 6 and anything outside the listed
     * cases return -1, which drawInventory treats as no icon in the grid.
     */
    private static int getTileFrame(final int n) {
        switch (n) {
            case 0: {
                return 1;
            }
            case 1: {
                return 2;
            }
            case 2: {
                return 4;
            }
            case 3: {
                return 6;
            }
            case 4: {
                return 5;
            }
            case 5: {
                return 0;
            }
            case 7: {
                return 5;
            }
            case 8: {
                return 5;
            }
            case 9: {
                return 5;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Draws a 5 by 7 grid of 35 cells, each 27 by 17 pixels, starting near (10, 45). Only the
     * first itemCount cells get a number and icon. A red two-pixel frame marks the cursor cell,
     * and when menuMode2 is 2 a detail panel is drawn for that slot.
     */
    private static void drawInventory(final int n, final int n2) {
        // The clip starts below the header frame height of sprites[28], so the background frame
        // drawn next cannot cover the header.
        GameCanvas.screenGraphics.setClip(0, GameCanvas.sprites[28].getFrameHeight(0), 176, 208);
        GameCanvas.sprites[39].drawFrame(GameCanvas.screenGraphics, 0, 87, 96, 0);
        GameCanvas.screenGraphics.setClip(0, 0, 176, 208);
        int n3 = 0;
        int intValue = 0;
        int n4 = 10;
        int n5 = 45;
        int i = 0;
        int n6 = 0;
        // n4 and n5 are the cell's top-left corner, and i walks cellCodes two ints per cell.
        while (n6 < 35) {
            if (n6 < GameCanvas.itemCount) {
                GameCanvas.fonts[0].drawString(GameCanvas.screenGraphics, new StringBuffer().append("").append(n6 + 1).toString(), n4 + 14, n5 + 5, 20);
                int tileFrame = -1;
                final int intValue2 = GameCanvas.cellCodes[i];
                final int n7 = GameCanvas.cellCodes[i + 1];
                if (isSlotValid(intValue2)) {
                    tileFrame = getTileFrame(GameCanvas.eventTable[n7]);
                }
                if (tileFrame != -1) {
                    final int c = GameCanvas.sprites[38].getFrameWidth(tileFrame);
                    final int d = GameCanvas.sprites[38].getFrameHeight(tileFrame);
                    // Centres the icon inside the 27 by 17 cell: (27 - width) / 2 and (17 -
                    // height) / 2, shifted by the cell's inner margin.
                    GameCanvas.sprites[38].drawFrame(GameCanvas.screenGraphics, tileFrame, n4 + (27 - c >> 1) + 16, n5 + (17 - d >> 1) + 4, 0);
                }
            }
            // After every fifth cell n4 is set to -17, so the += 27 below brings it back to 10 for
            // the next row, while n5 drops by one cell height.
            if ((n6 + 1) % 5 == 0) {
                n4 = -17;
                n5 += 17;
            }
            ++n6;
            n4 += 27;
            i += 2;
        }
        GameCanvas.screenGraphics.setColor(16711680);
        // The cursor frame uses the same grid arithmetic as the loop. Cursor 7 is column 2, row 1,
        // so the frame sits at x = 10 + 54 + 11 = 75 and y = 45 + 17 + 3 = 65.
        final int n8 = 10 + GameCanvas.cursor % 5 * 27 + 11;
        final int n9 = 45 + GameCanvas.cursor / 5 * 17 + 3;
        // Drawing a box one pixel larger around the cell-sized box gives a frame two pixels thick.
        drawBox(n8 - 1, n9 - 1, 29, 19);
        drawBox(n8, n9, 27, 17);
        drawPopup();
        if (GameCanvas.menuMode2 == 2) {
            final int n10 = GameCanvas.cursor << 1;
            final int n11 = GameCanvas.cellCodes[n10];
            final int n12 = GameCanvas.cellCodes[n10 + 1];
            int n13 = 0;
            final int n14 = GameCanvas.fonts[0].getTop() + GameCanvas.fonts[0].getHeight();
            // An invalid slot keeps kind 0, so the panel still shows the kind-0 icon and label,
            // and the number below shows "-".
            if (isSlotValid(n11)) {
                n13 = GameCanvas.eventTable[n12];
            }
            GameCanvas.sprites[38].drawFrame(GameCanvas.screenGraphics, getTileFrame(n13), 12, 70, 0);
            GameCanvas.fonts[0].drawString(GameCanvas.screenGraphics, Util.getText(getStatIcon(n13)), 31, 71, 20);
            GameCanvas.fonts[0].drawString(GameCanvas.screenGraphics, Util.getText(202), 31, 87, 20);
            String s = new String("-");
            if (isSlotValid(n11)) {
                int n16;
                // Negative stored values are shown as 0.
                if ((n16 = GameCanvas.eventTable[n12 + 5]) < 0) {
                    n16 = 0;
                }
                s = new StringBuffer().append("").append(n16).toString();
            }
            GameCanvas.fonts[0].drawString(GameCanvas.screenGraphics, new StringBuffer().append(Util.getText(203)).append(" ").toString(), 31, n14 + 87, 20);
            GameCanvas.fonts[0].drawString(GameCanvas.screenGraphics, s, 31 + Sprite.getAdvance(), n14 + 87, 20);
            // The detailText set by buildDetailText is drawn only when it is non-null, which means
            // the slot has at least one linked item.
            if (GameCanvas.detailText != null) {
                GameCanvas.fonts[0].drawString(GameCanvas.screenGraphics, GameCanvas.detailText, 31, 87 + (n14 << 1), 20);
            }
        }
    }

    /**
     * Builds detailText for the slot under the cursor. Starting from label text 204, it adds the
     * name of each non -1 key at eventTable[base+6..base+9] and separates names with ", ". With no
     * keys the text is null; otherwise wrapText wraps it to width 113.
     */
    private static void buildDetailText() {
        final int n = GameCanvas.cursor << 1;
        final int n2 = GameCanvas.cellCodes[n + 1];
        String s = new StringBuffer().append(Util.getText(204)).append(" ").toString();
        boolean b = true;
        for (int i = 0; i < 4; ++i) {
            int intValue;
            if ((intValue = GameCanvas.eventTable[n2 + 6 + i]) != -1) {
                // The flag b is true until the first name is added, so the comma separator is
                // placed only between names.
                s = (b ? s : new StringBuffer().append(s).append(", ").toString());
                b = false;
                s = new StringBuffer().append(s).append(" ").append(Util.getText(findItemByKey(intValue))).toString();
            }
        }
        if (b) {
            GameCanvas.detailText = null;
            return;
        }
        GameCanvas.detailText = wrapText(s, 0, 113);
    }

    /**
     * Formats n with appendCompactNumber, using the first character of text 27 as the group
     * separator. When n2 is not -1 it appends a space and text n2, so the result stays in
     * textBuilder.
     */
    private static void appendLabel(final int n, final int n2) {
        appendCompactNumber(n, Util.getText(27).toCharArray()[0]);
        final String s = GameCanvas.textBuilder.toString();
        final int n3 = n2;
        final String s2 = s;
        GameCanvas.textBuilder.delete(0, GameCanvas.textBuilder.length());
        GameCanvas.textBuilder.append(s2);
        if (n3 != -1) {
            GameCanvas.textBuilder.append(new StringBuffer().append(" ").append(Util.getText(n3)).toString());
        }
    }

    /**
     * Keys 13 or 5 step the cursor back and keys 14 or 7 step it forward, clamped to
     * 0..pageCount-1. selectSlot(2) or selectSlot(3) runs even when the cursor is at a limit. The
     * method returns true whenever one of those keys is down, so callers repaint.
     */
    private static boolean stepCursorVertical() {
        if (GameCanvas.keyStates[13] > 0 || GameCanvas.keyStates[5] > 0) {
            if (GameCanvas.cursor > 0) {
                --GameCanvas.cursor;
            }
            selectSlot(2);
            return true;
        }
        if (GameCanvas.keyStates[14] > 0 || GameCanvas.keyStates[7] > 0) {
            if (GameCanvas.cursor < GameCanvas.pageCount - 1) {
                ++GameCanvas.cursor;
            }
            selectSlot(3);
            return true;
        }
        return false;
    }

    /**
     * Picks the arrow frames from the states of slots 2 and 3, the same slots that
     * stepCursorVertical selects: base frames 8 and 11, with state 1 or 2 choosing the next
     * frames, so slot 2 in state 2 gives frame 10. Each arrow is drawn only when the cursor can
     * still move that way.
     */
    private static void drawScrollArrows() {
        int n = 8;
        int n2 = 11;
        switch (getSlotState(2)) {
            case 1: {
                n = 9;
                break;
            }
            case 2: {
                n = 10;
                break;
            }
        }
        switch (getSlotState(3)) {
            case 1: {
                n2 = 12;
                break;
            }
            case 2: {
                n2 = 13;
                break;
            }
        }
        if (GameCanvas.cursor > 0) {
            GameCanvas.sprites[33].drawFrame(GameCanvas.screenGraphics, n, 25, 179, 0);
        }
        if (GameCanvas.cursor < GameCanvas.pageCount - 1) {
            GameCanvas.sprites[33].drawFrame(GameCanvas.screenGraphics, n2, 150, 179, 0);
        }
    }

    /**
     * Moves the cursor to the first record of the current page: 0, threshold1 or threshold2. This
     * is the inverse of the page lookup updateMenu4 performs after vertical moves.
     */
    private static void applyPageCursor() {
        switch (GameCanvas.pageState) {
            case 0: {
                GameCanvas.cursor = 0;
                break;
            }
            case 1: {
                GameCanvas.cursor = GameCanvas.threshold1;
                break;
            }
            case 2: {
                GameCanvas.cursor = GameCanvas.threshold2;
                break;
            }
        }
    }

    /**
     * Runs the paged record viewer. Page 0 shows the player's own name, gear and level entry, and
     * pages 1 and 2 show fields of the record under the cursor. Vertical keys move the cursor and
     * recompute the page, horizontal keys jump between pages, and key 19 requests screen 60.
     */
    private static void updateMenu4(final int n) {
        if (GameCanvas.initialized) {
            setupSingleItem(7, 99, 100);
            setScrollState(2, -1, false);
            GameCanvas.nextState = -1;
            GameCanvas.cursor = 0;
            GameCanvas.pageState = 0;
            GameCanvas.threshold1 = 1;
            // With thresholds 1 and 5, record 0 is on page 0, records 1 to 4 are on page 1 and
            // records 5 onward are on page 2.
            GameCanvas.threshold2 = 5;
            // Each record is 10 ints, so a 60-int menuData gives 6 records.
            final int n2 = GameCanvas.menuData.length / 10;
            final int cursor = 495;
            final int cursor2 = 496;
            GameCanvas.pageCount = n2;
            startMenuSequence(5, GameCanvas.alertIds);
            GameCanvas.needsRepaint = true;
        }
        if (GameCanvas.needsRepaint | GameCanvas.dirty) {
            final Sprite sprite = GameCanvas.fonts[0];
            final int cursor3 = GameCanvas.cursor;
            // n3 is the record's offset in menuData; fields are read as menuData[n3 + k].
            final int n3 = cursor3 * 10;
            drawHeader(true);
            GameCanvas.sprites[28].getFrameHeight(0);
            GameCanvas.sprites[40].drawFrame(GameCanvas.screenGraphics, 0 + GameCanvas.pageState, 88, 134, 0);
            sprite.drawString(GameCanvas.screenGraphics, new StringBuffer().append(Util.getText(83)).append(" ").append((GameCanvas.pageState == 0) ? GameCanvas.playerName : Util.getText(GameCanvas.menuData[n3 + 1])).toString(), 44, 58, 20);
            sprite.drawString(GameCanvas.screenGraphics, new StringBuffer().append(Util.getText(86)).append(" ").append((GameCanvas.pageState == 0) ? GameCanvas.gearIndex : GameCanvas.menuData[n3 + 3]).toString(), 44, 71, 20);
            // On page 0 the level text comes from the record at levelB, not from the record under
            // the cursor.
            sprite.drawString(GameCanvas.screenGraphics, new StringBuffer().append(Util.getText(101)).append(" ").append((GameCanvas.pageState == 0) ? Util.getText(GameCanvas.menuData[GameCanvas.levelB * 10 + 5]) : Util.getText(GameCanvas.menuData[n3 + 5])).toString(), 44, 84, 20);
            if (GameCanvas.pageState != 0) {
                GameCanvas.textBuilder.delete(0, GameCanvas.textBuilder.length());
                final int n4;
                // Field 6 may be -1, which leaves the value after label 102 empty.
                if ((n4 = GameCanvas.menuData[n3 + 6]) != -1) {
                    GameCanvas.textBuilder.append(Util.getText(n4));
                }
                sprite.drawString(GameCanvas.screenGraphics, new StringBuffer().append(Util.getText(102)).append(" ").append((Object) GameCanvas.textBuilder).toString(), 44, 97, 20);
                sprite.drawString(GameCanvas.screenGraphics, new StringBuffer().append(Util.getText(103)).append(" ").append(GameCanvas.menuData[n3 + 7]).append("/5").toString(), 44, 110, 20);
                sprite.drawString(GameCanvas.screenGraphics, new StringBuffer().append(Util.getText(104)).append(" ").append(GameCanvas.menuData[n3 + 8]).append("%").toString(), 44, 123, 20);
                // Field 9 is an offset added to text id 111.
                sprite.drawString(GameCanvas.screenGraphics, new StringBuffer().append(Util.getText(105)).append(" ").append(Util.getText(111 + GameCanvas.menuData[n3 + 9])).toString(), 44, 136, 20);
            }
            GameCanvas.sprites[28].drawFrame(GameCanvas.screenGraphics, 2, 0, 179, 0);
            drawScrollArrows();
            drawMessage();
        }
        // While advanceMessage reports the message sequence is still running, only the header and
        // message are redrawn and keys are ignored for this frame.
        if (!advanceMessage(toSeconds(GameCanvas.frameDelta))) {
            GameCanvas.needsRepaint = true;
            drawHeader(true);
            drawMessage();
            return;
        }
        // Vertical keys take priority. Page keys 11/3 (back) and 12/9 (forward) are read only when
        // none of the vertical keys is down, and key 19 is read only when no page key is down
        // either.
        if (GameCanvas.keyStates[13] <= 0 && GameCanvas.keyStates[5] <= 0 && GameCanvas.keyStates[14] <= 0 && GameCanvas.keyStates[7] <= 0) {
            if (GameCanvas.keyStates[11] > 0 || GameCanvas.keyStates[3] > 0) {
                if (GameCanvas.pageState > 0) {
                    --GameCanvas.pageState;
                    applyPageCursor();
                    GameCanvas.needsRepaint = true;
                }
            } else if (GameCanvas.keyStates[12] <= 0 && GameCanvas.keyStates[9] <= 0) {
                if (GameCanvas.keyStates[19] > 0) {
                    GameCanvas.nextState = 60;
                }
            } else if (GameCanvas.pageState < 2) {
                ++GameCanvas.pageState;
                applyPageCursor();
                GameCanvas.needsRepaint = true;
            }
        } else if (stepCursorVertical()) {
            // Recomputes the page from the new cursor, so scrolling through the records also flips
            // the page.
            if (GameCanvas.cursor >= GameCanvas.threshold2) {
                GameCanvas.pageState = 2;
            } else if (GameCanvas.cursor >= GameCanvas.threshold1) {
                GameCanvas.pageState = 1;
            } else {
                GameCanvas.pageState = 0;
            }
            GameCanvas.needsRepaint = true;
        }
        if (cancelSelection()) {
            GameCanvas.needsRepaint = true;
        }
        if (GameCanvas.nextState != -1) {
            setScreen(GameCanvas.nextState);
        }
    }

    /**
     * Reads resource "/8" entry 0 after skipping two values. It then reads four blocks, each with
     * a count first: node triples, tileIds, route segment triples and routeIndices. Counts of the
     * triple blocks are numbers of ints, so nodeCount2 is that count / 3.
     */
    private static void loadMap(final int n) {
        Util.openFile("/8");
        Util.selectFile(0);
        Util.readValue();
        Util.readValue();
        GameCanvas.mapBackground = GameCanvas.sprites[44];
        GameCanvas.nextSprite = GameCanvas.sprites[35];
        final int nodeCount2;
        GameCanvas.nodeCount2 = (nodeCount2 = Util.readValue()) / 3;
        if (nodeCount2 > 0) {
            GameCanvas.nodePositions = new int[nodeCount2];
            // Reads three values per node, so the loop steps by 3 through an array sized to the
            // int count.
            for (int i = 0; i < nodeCount2; i += 3) {
                GameCanvas.nodePositions[i] = Util.readValue();
                GameCanvas.nodePositions[i + 1] = Util.readValue();
                GameCanvas.nodePositions[i + 2] = Util.readValue();
            }
        }
        final int nodeCount3;
        if ((nodeCount3 = Util.readValue()) > 0) {
            GameCanvas.tileIds = new int[nodeCount3];
            for (int j = 0; j < nodeCount3; ++j) {
                GameCanvas.tileIds[j] = Util.readValue();
            }
        }
        final int nodeCount4;
        if ((nodeCount4 = Util.readValue()) > 0) {
            GameCanvas.routeSegments = new int[nodeCount4];
            for (int k = 0; k < nodeCount4; k += 3) {
                GameCanvas.routeSegments[k] = Util.readValue();
                GameCanvas.routeSegments[k + 1] = Util.readValue();
                GameCanvas.routeSegments[k + 2] = Util.readValue();
            }
        }
        final int nodeCount5;
        if ((nodeCount5 = Util.readValue()) > 0) {
            GameCanvas.routeIndices = new int[nodeCount5];
            for (int l = 0; l < nodeCount5; ++l) {
                GameCanvas.routeIndices[l] = Util.readValue();
            }
        }
        Util.closeFile();
    }

    /**
     * Returns field 1 of node n, which the route screen passes to Util.getText as the node name.
     */
    private static int getNodeX(final int n) {
        return GameCanvas.nodePositions[n * 3 + 1];
    }

    /**
     * Returns field 2 of node n, which the route screen uses as the level of a stop.
     */
    private static int getNodeY(final int n) {
        return GameCanvas.nodePositions[n * 3 + 2];
    }

    /**
     * Draws the map background clipped below the header, then draws each node whose field 2
     * isLocked accepts. Next come the route tiles between consecutive stops and a marker at each
     * later stop, then the start marker (frame 17) and the current-node marker (frame 18). All
     * node parts are offset by (offsetX2, offsetY2) from the map origin.
     */
    private static void drawMapView() {
        final int mapX = GameCanvas.mapX;
        final int mapY = GameCanvas.mapY;
        GameCanvas.screenGraphics.setClip(0, 16, 176, 192);
        GameCanvas.mapBackground.drawFrame(GameCanvas.screenGraphics, 0, mapX, mapY, 0);
        GameCanvas.screenGraphics.setClip(0, 0, 176, 208);
        final int n = mapX + GameCanvas.offsetX2;
        final int n2 = mapY + GameCanvas.offsetY2;
        for (int i = 0; i < GameCanvas.nodePositions.length / 3; ++i) {
            if (isLocked(GameCanvas.nodePositions[i * 3 + 2])) {
                GameCanvas.nextSprite.drawFrame(GameCanvas.screenGraphics, GameCanvas.nodePositions[i * 3], n, n2, 0);
            }
        }
        for (int j = 1; j < GameCanvas.visitedCount; ++j) {
            final int n3 = GameCanvas.visitedNodes[j - 1];
            final int n4 = GameCanvas.visitedNodes[j];
            // Indexes the pair matrix of segment triples. With 4 nodes, the leg from stop 1 to
            // stop 2 uses 3 * (4 * 1 + 2) = 18, so its start is at 19 and its length at 20.
            final int n5 = 3 * (GameCanvas.nodeCount2 * n3 + n4);
            final int n6 = GameCanvas.routeSegments[n5 + 1];
            for (int n7 = GameCanvas.routeSegments[n5 + 2], k = n6; k < n6 + n7; ++k) {
                // Each route index picks a tileIds entry, which is the nextSprite frame drawn for
                // that piece of the leg.
                GameCanvas.nextSprite.drawFrame(GameCanvas.screenGraphics, GameCanvas.tileIds[GameCanvas.routeIndices[k]], n, n2, 0);
            }
            final int pixelX = n4 * 3;
            // Markers are placed at the offset of part 0 of the node's own frame, so they follow
            // the node artwork.
            final int c = GameCanvas.nextSprite.getPartOffsetX(GameCanvas.nodePositions[pixelX], 0);
            final int d = GameCanvas.nextSprite.getPartOffsetY(GameCanvas.nodePositions[pixelX], 0);
            GameCanvas.nextSprite.drawFrame(GameCanvas.screenGraphics, 20, n + c, n2 + d, 0);
        }
        if (GameCanvas.startNode != -1) {
            final int pixelX2 = GameCanvas.startNode * 3;
            final int c2 = GameCanvas.nextSprite.getPartOffsetX(GameCanvas.nodePositions[pixelX2], 0);
            final int d2 = GameCanvas.nextSprite.getPartOffsetY(GameCanvas.nodePositions[pixelX2], 0);
            GameCanvas.nextSprite.drawFrame(GameCanvas.screenGraphics, 17, n + c2, n2 + d2, 0);
        }
        final int pixelX3 = GameCanvas.currentNode * 3;
        final int c3 = GameCanvas.nextSprite.getPartOffsetX(GameCanvas.nodePositions[pixelX3], 0);
        final int d3 = GameCanvas.nextSprite.getPartOffsetY(GameCanvas.nodePositions[pixelX3], 0);
        GameCanvas.nextSprite.drawFrame(GameCanvas.screenGraphics, 18, n + c3, n2 + d3, 0);
    }

    /**
     * Runs the route picker. Up to five stops are chosen from the map nodes, key 16 starts play
     * once at least two are chosen, and key 19 requests screen 60. The selected node cycles over
     * nodes that isLocked accepts, and node 0 is always reachable.
     */
    private static void updateRouteMenu(final int n) {
        if (GameCanvas.initialized) {
            setupSingleItem(5, 93, 94);
            GameCanvas.nextState = -1;
            GameCanvas.currentNode = 0;
            resetMapView(0);
            final int n2 = 0 + GameCanvas.sprites[28].getFrameHeight(0) + 55;
            final int n3 = 48;
            final int n4 = 0;
            final int n5 = n2;
            final int n6 = 88;
            final int n7 = -1;
            final int n8 = 5;
            // The route can hold at most five stops; the append step later checks this length.
            GameCanvas.visitedNodes = new int[5];
            GameCanvas.startNode = -1;
            GameCanvas.mapX = 88;
            GameCanvas.mapY = n5;
            GameCanvas.offsetX2 = 0;
            GameCanvas.offsetY2 = 48;
            GameCanvas.visitedCount = 0;
            GameCanvas.currentNode = 0;
            setScrollState(-1, -1, false);
            startMenuSequence(4, GameCanvas.hintIds);
            GameCanvas.messageA = null;
            GameCanvas.messageB = null;
            GameCanvas.needsRepaint = true;
        }
        final int left;
        final int right;
        // While a message sequence is showing, the soft keys are set to -1 and 1. Otherwise the
        // right soft key is offered only once two stops exist, which matches the key-16 start
        // check.
        if (GameCanvas.messageFrames != null) {
            left = -1;
            right = 1;
        } else {
            left = 2;
            right = GameCanvas.visitedCount >= 2 ? 0 : -1;
        }
        setScrollState(left, right, false);
        scrollMenu(false, 7);
        if (!advanceMessage(toSeconds(GameCanvas.frameDelta))) {
            GameCanvas.needsRepaint = true;
            int n2 = 0 + GameCanvas.sprites[28].getFrameHeight(0);
            Util.drawGradientRect(GameCanvas.screenGraphics, 0, n2, 176, 208 - n2, 4653570, 15155778);
            drawMapView();
            drawHeader(true);
            drawMessage();
            return;
        }
        if (GameCanvas.keyStates[13] > 0 || GameCanvas.keyStates[5] > 0) {
            --GameCanvas.currentNode;
            if (GameCanvas.currentNode < 0) {
                GameCanvas.currentNode = GameCanvas.nodePositions.length / 3 - 1;
            }
            // The backward search stops at node 0 whether or not isLocked accepts it, so node 0 is
            // the fallback when no earlier node qualifies.
            while (GameCanvas.currentNode > 0 && !isLocked(GameCanvas.nodePositions[GameCanvas.currentNode * 3 + 2])) {
                if (GameCanvas.currentNode < 0) {
                    GameCanvas.currentNode = GameCanvas.nodePositions.length / 3;
                }
                --GameCanvas.currentNode;
            }
            if (GameCanvas.currentNode < 0) {
                GameCanvas.currentNode = GameCanvas.nodePositions.length / 3 - 1;
            }
            GameCanvas.needsRepaint = true;
        } else if (GameCanvas.keyStates[14] > 0 || GameCanvas.keyStates[7] > 0) {
            ++GameCanvas.currentNode;
            if (GameCanvas.currentNode >= GameCanvas.nodePositions.length / 3) {
                GameCanvas.currentNode = 0;
            }
            // The forward search may run past the last node, and the check after the loop then
            // wraps it to 0.
            while (GameCanvas.currentNode < GameCanvas.nodePositions.length / 3 && !isLocked(GameCanvas.nodePositions[GameCanvas.currentNode * 3 + 2])) {
                if (GameCanvas.currentNode >= GameCanvas.nodePositions.length / 3) {
                    GameCanvas.currentNode = -1;
                }
                ++GameCanvas.currentNode;
            }
            if (GameCanvas.currentNode >= GameCanvas.nodePositions.length / 3) {
                GameCanvas.currentNode = 0;
            }
            GameCanvas.needsRepaint = true;
        } else if (GameCanvas.keyStates[16] > 0 && GameCanvas.visitedCount >= 2) {
            GameCanvas.currentLevel2 = getNodeY(GameCanvas.visitedNodes[0]);
            GameCanvas.gameState2 = 5;
            GameCanvas.pageStart = 0;
            GameCanvas.dataCounters = new int[GameCanvas.visitedCount];
            for (int i = 0; i < GameCanvas.visitedCount; ++i) {
                GameCanvas.dataCounters[i] = getNodeY(GameCanvas.visitedNodes[i]);
            }
            final int n3 = GameCanvas.dataCounters[0];
            // In mode 4, chosenNode keeps the first stop's level only when the matching car part
            // value (level 0 body, 1 interior, 2 spoiler, 3 number) is below 7. Any other level
            // leaves the value 0 and also keeps it.
            if (GameCanvas.gameMode2 == 4) {
                int carBody = 0;
                switch (n3) {
                    case 0: {
                        carBody = GameCanvas.carBody;
                        break;
                    }
                    case 1: {
                        carBody = GameCanvas.carInterior;
                        break;
                    }
                    case 2: {
                        carBody = GameCanvas.carSpoiler;
                        break;
                    }
                    case 3: {
                        carBody = GameCanvas.carNumber;
                        break;
                    }
                }
                if (carBody < 7) {
                    GameCanvas.chosenNode = n3;
                } else {
                    GameCanvas.chosenNode = -1;
                }
            } else {
                GameCanvas.chosenNode = -1;
            }
            pickRandom(GameCanvas.choiceList);
            GameCanvas.nextState = 41;
            GameCanvas.bassEnabled = true;
            GameCanvas.lastTrackId = 2;
            GameCanvas.carEngineVal = 12414;
            final int carEngineVal = 0x307E & ~2;
            GameCanvas.carEngineVal = carEngineVal;
        } else if (GameCanvas.keyStates[18] > 0 || GameCanvas.keyStates[15] > 0 || GameCanvas.keyStates[6] > 0) {
            // The record is written only while entry 0 is absent, and any exception from the
            // record store is ignored so the key press still takes effect.
            try {
                if (!Util.hasEntry(0)) {
                    Util.writeRecord(6, 0, 1);
                }
            } catch (Exception ex) {}
            boolean b2 = true;
            // Toggle rule: pressing on the last stop removes it, and pressing on an earlier stop
            // changes nothing. Removing the only stop also clears startNode.
            for (int j = 0; j < GameCanvas.visitedCount; ++j) {
                if (GameCanvas.currentNode == GameCanvas.visitedNodes[j]) {
                    if (j == GameCanvas.visitedCount - 1) {
                        GameCanvas.visitedCount = j;
                        if (j == 0) {
                            GameCanvas.startNode = -1;
                        }
                    }
                    b2 = false;
                    if (GameCanvas.visitedCount <= 1) {
                        GameCanvas.leftIcon = -1;
                        break;
                    }
                    break;
                }
            }
            // A node not yet in the route is appended when there is room, and the first stop
            // appended becomes startNode.
            if (b2 && GameCanvas.visitedCount < GameCanvas.visitedNodes.length) {
                if (GameCanvas.visitedCount == 0) {
                    GameCanvas.startNode = GameCanvas.currentNode;
                }
                GameCanvas.visitedNodes[GameCanvas.visitedCount] = GameCanvas.currentNode;
                ++GameCanvas.visitedCount;
            }
            GameCanvas.needsRepaint = true;
        } else if (GameCanvas.keyStates[19] > 0) {
            GameCanvas.nextState = 60;
        }
        if (GameCanvas.nextState != -1) {
            setScreen(GameCanvas.nextState);
            return;
        }
        // n8 equals visitedCount only when the current node is not a stop, and in that case the
        // left action is offered because it would add the node.
        int n8 = 0;
        for (int k = 0; k < GameCanvas.visitedCount; ++k) {
            if (GameCanvas.currentNode == GameCanvas.visitedNodes[k]) {
                --n8;
            } else {
                ++n8;
            }
        }
        if (n8 == GameCanvas.visitedCount) {
            GameCanvas.leftIcon = 0;
        } else {
            // Only the last loop pass decides the value, so leftIcon is 0 exactly when the current
            // node is the last stop. With route [3, 5], node 5 gives 0 and node 3 gives -1,
            // matching what the toggle allows.
            for (int l = 0; l < GameCanvas.visitedCount; ++l) {
                if (GameCanvas.currentNode == GameCanvas.visitedNodes[l]) {
                    GameCanvas.leftIcon = 0;
                } else {
                    GameCanvas.leftIcon = -1;
                }
            }
        }
        if (GameCanvas.needsRepaint | GameCanvas.dirty) {
            GameCanvas.needsRepaint = false;
            int n11 = 0 + GameCanvas.sprites[28].getFrameHeight(0);
            Util.drawGradientRect(GameCanvas.screenGraphics, 0, n11, 176, 208 - n11, 4653570, 15155778);
            drawMapView();
            drawHeader(true);
            if (GameCanvas.visitedCount != 0) {
                final int[] visitedNodes = GameCanvas.visitedNodes;
                final int visitedCount2 = GameCanvas.visitedCount;
                final int[] array = visitedNodes;
                final int n12 = visitedCount2;
                GameCanvas.screenGraphics.setColor(4341806);
                fillBox(5, 108, 73, 70);
                GameCanvas.screenGraphics.setColor(16387082);
                drawBox(2, 105, 73, 70);
                GameCanvas.screenGraphics.setColor(2498335);
                fillBox(3, 106, 72, 69);
                GameCanvas.fonts[0].drawString(GameCanvas.screenGraphics, Util.getText(95), 12, 112, 20);
                int n13 = 112 + GameCanvas.fonts[0].getLineHeight();
                int n14 = n13 + 10;
                // Each stop name is drawn with a leading "-", spaced two line heights apart.
                for (int n15 = 0, n16 = n14; n15 < n12; ++n15, n16 += GameCanvas.fonts[0].getLineHeight() << 1) {
                    GameCanvas.fonts[0].drawString(GameCanvas.screenGraphics, new StringBuffer().append("-").append(Util.getText(getNodeX(array[n15]))).toString(), 12, n16, 20);
                }
            }
            GameCanvas.sprites[28].drawFrame(GameCanvas.screenGraphics, 2, 0, 179, 0);
            GameCanvas.sprites[33].drawFrame(GameCanvas.screenGraphics, 10, 25, 179, 0);
            GameCanvas.sprites[33].drawFrame(GameCanvas.screenGraphics, 13, 150, 179, 0);
            GameCanvas.fonts[0].drawString(GameCanvas.screenGraphics, Util.getText(497), 28, 183, 20);
            GameCanvas.fonts[0].drawString(GameCanvas.screenGraphics, Util.getText(498), 148, 183, 24);
            GameCanvas.screenGraphics.setColor(2498335);
            GameCanvas.screenGraphics.fillRect(2, 44, 35, 15);
            GameCanvas.screenGraphics.setColor(16387082);
            GameCanvas.screenGraphics.drawRect(2, 44, 34, 14);
            GameCanvas.fonts[0].drawString(GameCanvas.screenGraphics, Util.getText(getNodeX(GameCanvas.currentNode)), 19, 51, 3);
            drawMessage();
        }
    }

    /**
     * Sets a scroll toward target n at maxCoins / n2 per step, negated when n is below
     * scrollCenter; with n2 of 4 each step is a quarter of maxCoins. n2 must not be 0.
     */
    private static void startScroll(final int n, final int n2) {
        GameCanvas.scrollSpeed2 = GameCanvas.maxCoins / n2;
        if (n < GameCanvas.scrollCenter) {
            GameCanvas.scrollSpeed2 = -GameCanvas.scrollSpeed2;
        }
        GameCanvas.scrollTarget = n;
    }

    /**
     * Keys 11/3 and 12/9 change scrollSteps under their guard conditions and select slots 4 or 5.
     * The method returns true only when scrollSteps actually changed, so callers repaint only
     * then.
     */
    private static boolean updateScrollVertical() {
        if (GameCanvas.keyStates[11] > 0 || GameCanvas.keyStates[3] > 0) {
            if (GameCanvas.scrollSteps > 0) {
                --GameCanvas.scrollSteps;
                selectSlot(4);
                return true;
            }
        } else if (GameCanvas.keyStates[12] > 0 || GameCanvas.keyStates[9] > 0) {
            if (GameCanvas.scrollSteps < -3) {
                ++GameCanvas.scrollSteps;
                selectSlot(5);
                return true;
            }
        }
        return false;
    }

    /**
     * Pads a value from 0 to 999 to three digits, so 7 becomes "007" and 45 becomes "045".
     */
    private static void appendThreeDigits(final int n) {
        if (n < 100) {
            GameCanvas.textBuilder.append(0);
        }
        if (n < 10) {
            GameCanvas.textBuilder.append(0);
        }
        GameCanvas.textBuilder.append(n);
    }

    /**
     * Writes n into textBuilder with separator c between groups of thousands, for non-negative n.
     * The leading group is unpadded and later groups are padded to three digits: 1234567 gives
     * "1,234,567" and 5007 gives "5,007".
     */
    private static void appendCompactNumber(int n, final char c) {
        GameCanvas.textBuilder.delete(0, GameCanvas.textBuilder.length());
        final int n3;
        if ((n3 = n / 1000000) != 0) {
            GameCanvas.textBuilder.append(n3);
            GameCanvas.textBuilder.append(c);
            n -= n3 * 1000000;
        }
        final int n5;
        if ((n5 = n / 1000) != 0) {
            // A thousands group that follows a millions group must keep its leading zeros, so
            // 1005000 shows as "1,005,000".
            if (n3 != 0) {
                appendThreeDigits(n5);
            } else {
                GameCanvas.textBuilder.append(n5);
            }
            GameCanvas.textBuilder.append(c);
            n -= n5 * 1000;
        }
        // Values below 1000 have no group, so they are appended as-is without padding.
        if (n5 == 0 && n3 == 0) {
            GameCanvas.textBuilder.append(n);
            return;
        }
        appendThreeDigits(n);
    }
}
