/**
 * Static helpers and screen handlers for a menu-driven game screen, with all state kept in static
 * fields that the helpers share. The update methods take a phase argument: 0 sets up, 1 reads keys
 * and advances state, 2 paints only when needsRedraw or forceRedraw is set, and 3 releases data.
 * The main pieces are an entry viewer over entryFlags/entryText selected by pendingCount, a title
 * bar with one label, a horizontal strip of 18-pixel option cells with a cursor, soft-key arrows,
 * a tiled hint banner with a fixed-point x position, and a scrolling credits list. Pairs of key
 * codes such as 3/10 and 4/12 are handled as the same step.
 */
public final class GameScreen extends GameCanvas implements Renderable {
    static int stage;
    static int menuState;
    static int screenId;
    static int cellCount;
    static int rowCount;
    static int optionCount;
    static int[] colorTable;
    static int labelIndex;
    static int cursor3;
    static int animTarget;
    static int bestScore;
    static final int[] levelTable;
    static int[] itemFlags;
    static int costIndex;
    static int flagBits;
    public static final int[] extraIds;
    static int[] bounceValues;
    static int pendingCount;
    static String nameString;
    static int xOffset;
    static int lineScroll;
    static int lineCount;
    static int scrollOffset;
    static int[] entryFlags;
    static String[] entryText;
    static int bonusCount;
    static int bonusLimit;
    static String modeString;
    static int bonusA;
    static int columnCount;
    static String[] itemLabels;
    static int animSpeed;
    static int animDelay;
    static int[] optionPairs;
    static int listX;
    static boolean active2;
    static Sprite backgroundFrame;
    static int animFrame;
    static int bonusB;
    static Cursor cursor;
    static int[] currentSlot;
    static int blinkTimer;
    static boolean blinkOn;
    static int pageIndex;
    static int pageCount;
    static String hintText;
    static int bannerX;
    static int bannerY;
    static int bgColor;
    static int drawScreen;
    static final int maxItems2;
    static int idleCounter;
    static int levelIndex;
    static String hintString;
    static final int[] menuMain;
    static int[] animFrames2;
    static int[] frameSizes;
    static int bestLevel;
    static int[] bounceImages;
    static final int[] bonusTimes;
    static final int[] itemCosts;
    static int aimYaw;
    static String infoText;
    static String headerText;
    static String descriptionText;
    static int dirtyFlag;
    static int labelNo;
    static int flashTimer;
    static final int maxItems;
    static String footerText;
    static int animPhase;
    static int pendingAction;
    static String levelName;
    static String levelHint;
    static final int[] buttonTable;
    static String buttonLabelLeft;
    static int bossIndex;
    static String hintLine;
    static int bounceCount;
    static int blinkFrames;
    static String buttonLabelRight;
    static final int rows;
    static int bestScore3;
    static int bonusPoints2;
    static int animationTimer;
    static String titleText;
    static String statusText;
    public static StringBuffer messageBuffer;
    static Sprite cameraSprite;
    static int maskA;
    static boolean gameOver;
    static boolean autoLoop;
    static Sprite[] fonts;
    static Sprite[] sprites2;
    static boolean needsRedraw;
    static boolean gotResult;

    /**
     * Puts the current entry (pendingCount) into state 2. After this, isRowActive returns false
     * and drawPage draws the done marker. With no entries loaded, the call does nothing.
     */
    private static void markRowDone() {
        if (entryFlags == null) {
            return;
        }
        entryFlags[(pendingCount * 5) + 0] = 2;
    }

    /**
     * True only when the entry's status slot (offset 1) is 1 and its state slot (offset 0) has not
     * yet reached 2 through markRowDone.
     */
    private static boolean isRowActive() {
        if (entryFlags == null) {
            return false;
        }
        return entryFlags[(pendingCount * 5) + 1] == 1 && entryFlags[(pendingCount * 5) + 0] != 2;
    }

    /**
     * Returns the status slot of the current entry, or 0 when no entry data is loaded.
     */
    private static int getRowStatus() {
        if (entryFlags == null) {
            return 0;
        }
        return entryFlags[(pendingCount * 5) + 1];
    }

    private static int getLastKey() {
        return scrollOffset;
    }

    /**
     * xOffset is decremented by loadPage once for each entry viewed for the first time, so this
     * returns that running count.
     */
    private static int getRemaining() {
        return xOffset;
    }

    // Each entry takes five ints in entryFlags and two strings in entryText.
    private static void loadPage(int page) {
        // pendingCount is set even when entryText is null, so later reads of entryFlags still use
        // the requested page.
        pendingCount = page;
        if (entryText == null) {
            return;
        }
        String text = entryText[(pendingCount * 2) + 0];
        // Wraps the entry's first string to a width of 80 with the small font; the result holds
        // explicit newlines.
        nameString = fonts[2].wrapText(text, 80);
        // lineCount is the number of newlines plus one; for example "ab\ncd\nef" gives 3.
        lineCount = 1;
        for (int i = 0; i < nameString.length(); i++) {
            if (nameString.charAt(i) == '\n') {
                lineCount++;
            }
        }
        // State 0 means never shown. The first view moves it to 1 and decrements xOffset exactly
        // once; later views find 1 or 2 and leave the counter unchanged.
        if (entryFlags[(pendingCount * 5) + 0] == 0) {
            entryFlags[(pendingCount * 5) + 0] = 1;
            xOffset--;
        }
        // Each newly loaded page starts scrolled to its first line.
        lineScroll = 0;
    }

    private static boolean scrollPage(int key) {
        checkStage();
        // Keys 1/8 step back only while lineScroll is above 0, and keys 2/14 step forward only
        // while it is below lineCount-1, so lineScroll stays within 0..lineCount-1. With lineCount
        // 3 and lineScroll 2, a forward key returns false. The method returns true only when it
        // moved.
        if ((key != 1 && key != 8) || lineScroll <= 0) {
            if (!((key == 2 || key == 14) && lineScroll < lineCount - 1)) {
                return false;
            }
            lineScroll++;
            setDirection(1);
            return true;
        }
        lineScroll--;
        setDirection(0);
        return true;
    }

    /**
     * Draws the current entry with its top-left at (i1, i2). Three text rows start at (i1+8,
     * i2+9), one row height apart (lineGap plus charHeight), followed by a clipped, scrollable
     * body.
     */
    private static void drawPage(int i1, int i2) {
        if (entryFlags == null) {
            return;
        }
        Sprite font = fonts[2];
        int num = pendingCount * 5;
        int n = pendingCount * 2;
        int n2 = font.lineGap + font.charHeight;
        int n3 = i1 + 8;
        int n4 = i2 + 9;
        // Offset 2 of the entry's five ints holds the string id of the heading row.
        font.drawString(graphics, getString(entryFlags[num + 2]), n3, n4, 20);
        int n5 = n4 + n2;
        if (entryText[n + 1] != null) {
            // When the entry's status is 1, string 169 is put in front of the second text.
            if (getRowStatus() == 1) {
                font.drawString(graphics, getString(169) + entryText[n + 1], n3, n5, 20);
            } else {
                font.drawString(graphics, entryText[n + 1], n3, n5, 20);
            }
        }
        int n6 = n5 + n2;
        // messageBuffer is read on the next line, right after appendDate is called with step and
        // row shifted to one-based values.
        appendDate(getStep() + 1, getRow() + 1, getCycle());
        font.drawString(graphics, new StringBuffer().append(getString(170)).append(" ").append(messageBuffer.toString()).toString(), n3, n6, 20);
        // The current clip is saved so the narrow body window can be undone afterwards.
        int h2 = getClipX();
        int i3 = getClipY();
        int j2 = getClipWidth();
        int k2 = getClipHeight();
        // The body is limited to an 83 by 26 window. Its text moves up by one row height per
        // lineScroll; with a row height of 10 and lineScroll 2, it starts 20 pixels higher.
        setClip(i1 + 24, i2 + 48 - 1, 83, 26);
        font.drawString(graphics, nameString, i1 + 24, (i2 + 65) - (lineScroll * n2), 20);
        setClip(h2, i3, j2, k2);
        // Offset 3 holds a frame index of sprite 105 for an icon, and -1 means no icon.
        int i4 = entryFlags[num + 3];
        if (i4 != -1) {
            sprites2[105].drawFrame(graphics, i4, i1 + 83, i2 + 6, 0);
        }
        // State 2, set by markRowDone, adds frame 2 of sprite 142 as a marker.
        if (entryFlags[num + 0] == 2) {
            sprites2[142].drawFrame(graphics, 2, i1 + 56, i2 + 8, 0);
        }
        // Scroll arrows appear only when the body has more than one line. getOption(0) and
        // getOption(1) choose the frames (3/5/4 and 6/8/7). The upper arrow is hidden at the first
        // line and the lower one at the last.
        if (lineCount > 1) {
            int i5 = 3;
            int i6 = 6;
            switch (getOption(0)) {
                case 1:
                    i5 = 5;
                    break;
                case 2:
                    i5 = 4;
                    break;
            }
            switch (getOption(1)) {
                case 1:
                    i6 = 8;
                    break;
                case 2:
                    i6 = 7;
                    break;
            }
            if (lineScroll != 0) {
                sprites2[142].drawFrame(graphics, i5, i1 + 111, i2 + 56, 0);
            }
            if (lineScroll + 1 != lineCount) {
                sprites2[142].drawFrame(graphics, i6, i1 + 111, i2 + 64, 0);
            }
        }
    }

    /**
     * Only the third argument is used. It becomes the upper bound that moveSelection checks, and
     * panels 2 and 3 are shown.
     */
    private static void setItemCount(int i1, int i2, int i3) {
        bonusCount = i3;
        showPanel(2, true);
        showPanel(3, true);
    }

    /**
     * The new index goes into bonusLimit, not cursor3, and must stay in 0..bonusCount-1. At
     * cursor3 0 a key of 3 or 10 returns false and changes nothing.
     */
    private static boolean moveSelection(int key) {
        if ((key == 3 || key == 10) && cursor3 > 0) {
            bonusLimit = cursor3 - 1;
            setDirection(2);
            return true;
        } else if ((key == 4 || key == 12) && cursor3 < bonusCount - 1) {
            bonusLimit = cursor3 + 1;
            setDirection(3);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Convenience form of setMenuItems with a single label id.
     */
    private static void showMenu(int n, int n2, int n3) {
        int[] array = new int[1];
        array[0] = n3;
        setMenuItems(n, n2, array);
    }

    /**
     * Builds the title bar from an icon frame (animDelay, or -1 for none), a title string id and
     * label string ids, and works out the shifts used to draw the frames of sprite 119.
     */
    private static void setMenuItems(int n, int n2, int[] desc) {
        animDelay = n;
        modeString = getString(n2);
        fonts[0].measure(modeString);
        // Title width plus 12 and 31 pixels of padding. Then either the icon width plus 7 is
        // added, or 12 when there is no icon.
        int width = Sprite.measuredWidth() + 12 + 31;
        if (animDelay != -1) {
            width += sprites2[125].frameWidth(animDelay) + 1 + 6;
        } else {
            width += 12;
        }
        // bonusA is the needed width minus the width of frame 1, clamped to at most 0. Frame 1 is
        // then drawn shifted left so its right end lands at the needed width; a width of 100
        // against a 150-wide frame gives -50.
        bonusA = width - sprites2[119].frameWidth(1);
        if (bonusA > 0) {
            bonusA = 0;
        }
        // columnCount starts at minus the width of frame 4 and keeps the largest clamped value
        // over all labels, so frame 4 is shifted no further left than the widest label allows.
        columnCount = -sprites2[119].frameWidth(4);
        itemLabels = new String[desc.length];
        for (int i = 0; i < itemLabels.length; i++) {
            itemLabels[i] = getString(desc[i]);
            fonts[1].measure(itemLabels[i]);
            int width2 = Sprite.measuredWidth() + 24 + 26 - sprites2[119].frameWidth(4);
            if (width2 > 0) {
                width2 = 0;
            }
            if (width2 > columnCount) {
                columnCount = width2;
            }
        }
        // The label shown first is always index 0.
        setLabelIndex(0);
    }

    private static void setLabelIndex(int index) {
        animSpeed = index;
    }

    private static void setItemLabel(int index) {
        itemLabels[0] = getString(index);
    }

    private static void setItemText(String item) {
        itemLabels[0] = item;
    }

    private static void drawMenu() {
        drawMenuBody(true);
    }

    /**
     * Draws frame 0 at the origin and frame 1 shifted by bonusA, then the icon and title. When b
     * is false the label row is left out, as updateSplash does.
     */
    private static void drawMenuBody(boolean b) {
        sprites2[119].drawFrame(graphics, 0, 0, 0, 0);
        sprites2[119].drawFrame(graphics, 1, bonusA, 0, 0);
        int x2 = 12;
        if (animDelay != -1) {
            // Centres the icon in a 21-pixel bar. Subtraction binds before the shift, so an icon
            // 13 high gives (21-13)>>1 = 4.
            int n = 21 - sprites2[125].frameHeight(animDelay) >> 1;
            sprites2[125].drawFrame(graphics, animDelay, 1, n, 0);
            x2 = 1 + sprites2[125].frameWidth(animDelay) + 6;
        }
        fonts[0].drawString(graphics, modeString, x2, 4, 20);
        if (b) {
            fonts[1].drawString(graphics, itemLabels[animSpeed], 24, 27, 20);
        }
    }

    /**
     * Same title layout as drawMenuBody, with frames 3, 4 (shifted by columnCount) and 5 added and
     * the label row raised to y 18.
     */
    private static void drawDetailMenu(boolean b) {
        sprites2[119].drawFrame(graphics, 3, 0, 0, 0);
        sprites2[119].drawFrame(graphics, 1, bonusA, 0, 0);
        sprites2[119].drawFrame(graphics, 4, columnCount, 0, 0);
        sprites2[119].drawFrame(graphics, 5, 0, 0, 0);
        int x2 = 12;
        if (animDelay != -1) {
            int n = 21 - sprites2[125].frameHeight(animDelay) >> 1;
            sprites2[125].drawFrame(graphics, animDelay, 1, n, 0);
            x2 = 1 + sprites2[125].frameWidth(animDelay) + 6;
        }
        fonts[0].drawString(graphics, modeString, x2, 4, 20);
        if (b) {
            fonts[1].drawString(graphics, itemLabels[animSpeed], 24, 18, 20);
        }
    }

    /**
     * options holds pairs with the id at even indexes. The strip is centred from 18-pixel cells:
     * with 4 pairs on a 176-wide screen, listX is (176-72)>>1 = 52.
     */
    private static void initOptionList(int current, int[] options, int n3, int n4, int n5) {
        int length = options.length / 2;
        optionPairs = options;
        listX = GameCanvas.screenWidth() - 18 * length >> 1;
        drawBand(GameCanvas.screenWidth(), 7, 889192447);
        backgroundFrame = sprites2[n3];
        animFrame = n4;
        bonusB = n5;
        // The cursor uses sprite 141 and is positioned each frame by drawCursor.
        cursor = new Cursor(sprites2[141], 0, 0);
        cursor.setAnimation(0, -1);
        // One state per pair: 0 draws normally, 1 draws with palette 1 and is skipped by the
        // cursor, 2 draws normally plus a blinking marker.
        currentSlot = new int[length];
        active2 = true;
        // The starting index is taken as given and is not checked against currentSlot.
        cursor3 = current;
        setActive(true);
    }

    /**
     * Drops the strip's references. drawOptions, drawCursor and updateSelection need
     * initOptionList to run again after this.
     */
    private static void releaseMenu() {
        cursor = null;
        currentSlot = null;
        optionPairs = null;
        backgroundFrame = null;
    }

    /**
     * n counts pairs while i walks the array by twos. Only the first pair with a matching id is
     * changed, and an unknown id changes nothing.
     */
    private static void setOptionState(int id, int state) {
        int n = 0;
        for (int i = 0; i < optionPairs.length; i += 2) {
            if (optionPairs[i + 0] == id) {
                currentSlot[n] = state;
                return;
            }
            n++;
        }
    }

    /**
     * Fills slots 0..5 from isDone(1..6): done gives 0, otherwise 1. currentSlot must therefore
     * hold at least six entries.
     */
    private static void updateOptionStates() {
        for (int i = 1; i < 7; i++) {
            currentSlot[i - 1] = isDone(i) ? 0 : 1;
        }
    }

    private static void setActive(boolean b) {
        active2 = b;
        showPanel(2, b);
        showPanel(3, b);
    }

    /**
     * The id of the pair under the cursor.
     */
    private static int getSelectedId() {
        return optionPairs[cursor3 * 2 + 0];
    }

    /**
     * The result is used as a frame index of backgroundFrame, counted from animFrame.
     */
    private static int getItemX(int offset) {
        return animFrame + offset;
    }

    private static void drawOptions(int i1, boolean b) {
        // With b false, only the cursor is drawn, and only when the strip is active and the first
        // id is not -1.
        if (!b) {
            if (active2 && optionPairs[0] != -1) {
                drawCursor(i1);
            }
            return;
        }
        int listX = GameScreen.listX;
        sprites2[121].frameWidth(14);
        sprites2[121].frameHeight(14);
        int leftX = getItemX(0);
        int rightX = getItemX(3);
        // getOption(2) chooses the left end-cap frame: offset 0, 1, or in mode 2 offset 2 when any
        // slot before the cursor is not state 1. getOption(3) does the same on the right with
        // offsets 3, 4 and 5.
        switch (getOption(2)) {
            case 1:
                leftX = getItemX(1);
                break;
            case 2:
                for (int i2 = cursor3 - 1; i2 >= 0; i2--) {
                    if (currentSlot[i2] != 1) {
                        leftX = getItemX(2);
                    }
                }
                break;
        }
        switch (getOption(3)) {
            case 1:
                rightX = getItemX(4);
                break;
            case 2:
                for (int i3 = cursor3 + 1; i3 < currentSlot.length; i3++) {
                    if (currentSlot[i3] != 1) {
                        rightX = getItemX(5);
                    }
                }
                break;
        }
        // With bonusB at -1, the caps sit directly against the strip; otherwise they are placed
        // bonusB pixels in from each screen edge.
        if (bonusB == -1) {
            backgroundFrame.drawFrame(graphics, leftX, listX, i1 + 1, 0);
        } else {
            backgroundFrame.drawFrame(graphics, leftX, bonusB, i1 + 1, 0);
        }
        Sprite sprite = sprites2[125];
        if (active2) {
            drawCursor(i1);
        }
        int n = 0;
        for (int i4 = 0; i4 < optionPairs.length; i4 += 2) {
            int n2 = optionPairs[i4 + 0];
            // Each icon is centred in its 18 by 18 cell using its own frame size.
            int x2 = listX + (18 - sprite.frameWidth(n2) >> 1);
            int y2 = i1 + (18 - sprite.frameHeight(n2) >> 1);
            switch (currentSlot[n]) {
                case 0:
                    sprite.setPalette(0);
                    sprite.drawFrame(graphics, n2, x2, y2, 0);
                    break;
                case 1:
                    sprite.setPalette(1);
                    sprite.drawFrame(graphics, n2, x2, y2, 0);
                    break;
                case 2:
                    sprite.setPalette(0);
                    sprite.drawFrame(graphics, n2, x2, y2, 0);
                    // In state 2, frame 8 is drawn over the icon only during the on half of the
                    // blink cycle.
                    if (blinkOn) {
                        sprite.drawFrame(graphics, 8, x2 + 4, y2 + 7, 0);
                        break;
                    }
                    break;
            }
            // The palette goes back to 0 so that palette 1 from a disabled cell does not carry
            // over to later drawing.
            sprite.setPalette(0);
            // The local listX moves one cell per pair, so after the loop it is the strip's right
            // edge, where the right cap is placed.
            listX += 18;
            n++;
        }
        if (bonusB == -1) {
            backgroundFrame.drawFrame(graphics, rightX, listX, i1 + 1, 0);
        } else {
            backgroundFrame.drawFrame(graphics, rightX, GameCanvas.screenWidth() - bonusB, i1 + 1, 0);
        }
    }

    /**
     * Centres the cursor on cell cursor3 using the size of frame 14 of sprite 121, then moves it 2
     * pixels lower.
     */
    private static void drawCursor(int i1) {
        int i2 = listX + 18 * cursor3;
        int x = i2 + (18 - sprites2[121].frameWidth(14) >> 1);
        int y = i1 + (18 - sprites2[121].frameHeight(14) >> 1);
        cursor.moveTo(x, y + 2);
        cursor.draw();
    }

    private static boolean updateSelection(int i1, int i2) {
        // blinkOn flips each time 100 units of frameTime have been used up.
        blinkTimer -= GameCanvas.frameTime;
        if (blinkTimer <= 0) {
            blinkTimer = 100;
            blinkOn = !blinkOn;
        }
        // The cursor animates even while the strip is inactive; only movement is blocked.
        cursor.update(i2);
        if (!active2) {
            return false;
        }
        if (i1 == 3 || i1 == 10) {
            // Moves to the nearest slot in that direction that is not state 1. With states [0,1,0]
            // and the cursor at 2, a key of 3 lands on 0. When no slot qualifies, checkStage
            // decides the result.
            for (int i3 = cursor3 - 1; i3 >= 0; i3--) {
                if (currentSlot[i3] != 1) {
                    cursor3 = i3;
                    setDirection(2);
                    return true;
                }
            }
        } else if (i1 == 4 || i1 == 12) {
            for (int i4 = cursor3 + 1; i4 < currentSlot.length; i4++) {
                if (currentSlot[i4] != 1) {
                    cursor3 = i4;
                    setDirection(3);
                    return true;
                }
            }
        }
        return checkStage();
    }

    /**
     * Stores the current index and the count used by moveRow for wrapping.
     */
    private static void setRowRange(int first, int last) {
        pageIndex = first;
        pageCount = last;
        selectSprite(124);
    }

    private static void setButtonsVisible(boolean b) {
        showPanel(0, b);
        showPanel(1, b);
    }

    private static void drawSoftKeys(int i1, int i2) {
        // The second group of arrows mirrors the first across the screen's vertical centre.
        drawButtonPair(i1, i2, GameCanvas.screenWidth() - i1, i2);
    }

    /**
     * getOption(0) chooses left style 0, 1 or 2 and getOption(1) chooses right style 3, 4 or 5.
     */
    private static void drawButtonPair(int i1, int i2, int i3, int i4) {
        int leftStyle = 0;
        int rightStyle = 3;
        switch (getOption(0)) {
            case 1:
                leftStyle = 1;
                break;
            case 2:
                leftStyle = 2;
                break;
        }
        switch (getOption(1)) {
            case 1:
                rightStyle = 4;
                break;
            case 2:
                rightStyle = 5;
                break;
        }
        drawBounce(i1, i2, leftStyle, true);
        drawBounce(i3, i4, rightStyle, false);
    }

    private static boolean moveRow(int key) {
        // A true result from checkStage stops the row from moving.
        if(checkStage()){
            return false;
        }else{
            if(getOption(1) == 2 && getOption(0) == 2) {
                updateBounce();
            }
            // Movement wraps around: with pageCount 4, stepping back from 0 gives 3 and stepping
            // forward from 3 gives 0.
            if ((key == 3 || key == 10)) {
                if(pageIndex > 0)
                    pageIndex--;
                else
                pageIndex = pageCount - 1;
                setDirection(0);
                return true;
            } else if ((key == 4 || key == 12) ){
                if(pageIndex < pageCount - 1)
                    pageIndex++;
                else
                    pageIndex = 0;
                setDirection(1);
                return true;
            } else {
                // Any other key asks for a repaint and reports that nothing moved.
                needsRedraw = true;
                return false;
            }
        }
    }

    /**
     * bgColor holds the banner's x position in fixed point; this puts it back at pixel 10.
     */
    private static void resetHintScroll() {
        bgColor = toFixed(10);
    }

    private static void setHintId(int id) {
        setHint(id, 10, maxItems2, 8);
    }

    private static void setHintString(String text) {
        setHintLabel(text, 10, maxItems2, 8);
    }

    /**
     * An id of 0 or less clears the hint. band is the fixed-point step that scrollHint subtracts
     * each call, speed is the pixel gap between repeated copies, and bannerX is the measured text
     * width.
     */
    private static void setHint(int id, int gap, int band, int speed) {
        hintText = id > 0 ? getString(id) : null;
        bannerY = band;
        bgColor = toFixed(gap);
        drawScreen = speed;
        fonts[2].measure(hintText);
        bannerX = Sprite.measuredWidth();
    }

    private static void setHintLabel(String label, int gap, int band, int speed) {
        bannerY = band;
        bgColor = toFixed(gap);
        hintText = label;
        drawScreen = speed;
        fonts[2].measure(hintText);
        bannerX = Sprite.measuredWidth();
    }

    /**
     * Repeats the text every bannerX+drawScreen pixels from the current position until it reaches
     * right, so the band stays full as the text scrolls.
     */
    private static void drawHint(int right, int y) {
        if (hintText == null) {
            return;
        }
        fonts[2].drawString(graphics, hintText, fromFixed(bgColor), y, 20);
        for (int n = fromFixed(bgColor) + bannerX + drawScreen; n < right; n += bannerX + drawScreen) {
            fonts[2].drawString(graphics, hintText, n, y, 20);
        }
    }

    /**
     * White rules 3 pixels above and below the text row frame the banner across the full width.
     */
    private static void drawHintFrame(int y) {
        int e3 = fonts[2].charHeight;
        int width = GameCanvas.screenWidth();
        setColor(16777215);
        drawLine(0, y - 3, width, y - 3);
        drawLine(0, y + e3 + 3, width, y + e3 + 3);
        drawHint(width, y);
    }

    /**
     * Moves the banner left by bannerY each call. Once the first copy has passed border, it jumps
     * forward one period, so the tiling looks continuous. With width 50, gap 8, border 0 and x at
     * -60, the position becomes -2.
     */
    private static void scrollHint(int border) {
        bgColor -= bannerY;
        if(fromFixed(bgColor) + bannerX < border){
            bgColor += toFixed(bannerX + drawScreen);
        }
    }

    private static void updateSplash(int i1) throws Exception {
        if (i1 == 0) {
            showMenu(-1, 347, 0);
            Sprite.lineBuffer = new short[256];

            idleCounter = 161;
            levelIndex = 348;
            hintString = formatSingle(getString(349), GameCanvas.midlet.getAppProperty("MIDlet-Version"));
            setTopBottomText(2, -1);
            needsRedraw = true;
        }

        if (i1 == 1) {
            handleListInput(GameCanvas.frameTime, true, 1);
            int key = GameCanvas.readKey();
            // Keys 2/14 scroll three times faster, keys 5, 18 and 11 hold the list still, and
            // otherwise it moves one pixel per frame.
            if (isKeyDown(2) || isKeyDown(14)) {
                idleCounter -= 3;
            } else if (!isKeyDown(5) && !isKeyDown(18) && !isKeyDown(11)) {
                idleCounter--;
            }
            if (key == 19) {
                setCurrentIndex(16);
            }
            needsRedraw = true;
        }

        if (i1 == 2 && needsRedraw) {
            drawMenuBody(false);
            setColor(0);
            // Clears everything below the 41-pixel title bar; the text is then clipped to the band
            // from y 41 to 161.
            fillRect(0, 41, GameCanvas.screenWidth(), GameCanvas.screenHeight() - 41);
            int lineY = idleCounter;
            int lineIdx = levelIndex;
            int highlightHeight = 0;
            int clipX = getClipX();
            int clipY = getClipY();
            int clipW = getClipWidth();
            int clipH = getClipHeight();
            setClip(0, 41, GameCanvas.screenWidth(), 120);
            // Text lines 348 to 356 scroll upward inside the clipped band and wrap around.
            while (lineY <= 161 && lineIdx <= 356) {
                Sprite font = null;
                String text = null;
                int extra = 0;
                if (lineIdx == 348) {
                    font = fonts[2];
                    text = getString(lineIdx);
                } else if (lineIdx == 349) {
                    messageBuffer.delete(0, messageBuffer.length());
                    messageBuffer.append(hintString);
                    font = fonts[2];
                    text = messageBuffer.toString();
                } else {
                    text = getString(lineIdx);
                    extra = 0;
                    if (lineIdx == 353) {
                        extra += sprites2[1].frameHeight(1);
                    }
                    font = fonts[2];
                    if (text.length() > 1) {
                        char startChar = text.charAt(0);
                        if (startChar == '\u00a5') {
                            text = text.substring(1);
                        }
                    }
                    font.measure(text);
                }

                if (lineIdx == 354) {
                    sprites2[1].setPalette(1);
                    sprites2[1].drawFrame(graphics, 1, (GameCanvas.screenWidth() >> 1) - (sprites2[1].frameWidth(1) >> 1), lineY - (sprites2[1].frameHeight(1) >> 1), 0);
                }

                short[] lineBuf = font.splitLines(text, 160);
                if (lineIdx != 354) {
                    font.setPalette(0);
                    font.drawLines(graphics, text, lineBuf, GameCanvas.screenWidth() >> 1, lineY, 0, -1, 17);
                }

                font.measure(text);
                // The first entry of the split result is multiplied by the row height, so it acts
                // as the line count of this item.
                short lineHeight = lineBuf[0];
                lineY += lineHeight * (font.charHeight + font.lineGap) + extra;
                // Records the height of the item currently at the top, which the check after the
                // loop uses.
                if (lineIdx == levelIndex) {
                    highlightHeight = lineHeight * (font.charHeight + font.lineGap) + extra;
                }
                lineIdx++;
            }
            setClip(clipX, clipY, clipW, clipH);
            if (idleCounter + highlightHeight < 41) {
                idleCounter += highlightHeight;
                levelIndex++;
                if (levelIndex > 356) {
                    idleCounter = 161;
                    levelIndex = 348;
                }
            }
        }

        if (i1 == 3) {
            hintString = null;
            Sprite.lineBuffer = new short[100];
        }
    }

    /**
     * Three ids when maskA is above 1, otherwise two. The first is 268 only when gotResult is set
     * and bestScore3 is 0, otherwise 304.
     */
    private static int[] buildMainMenuIds() {
        int[] res = new int[(maskA > 1 ? 2 : 1) + 1];
        res[0] = ((gotResult && bestScore3 == 0) ? 268 : 304);
        if (maskA > 1) {
            res[1] = 269;
            res[2] = 270;
        } else {
            res[1] = 270;
        }
        return res;
    }

    private static void updateMainMenu2(int i1) throws Exception {
        boolean changed;
        if (i1 == 0) {
            setLabels(271, -1, buildMainMenuIds());
            setTopBottomText(-1, 1);
        }

        if (i1 == 1) {
            // Input is read only after runIntro returns true; otherwise a repaint is requested and
            // the frame ends there.
            if (runIntro()) {
                int key = readKey();
                if (key == 18 || key == 5 || key == 11) {
                    // Selections are compared after masking off the top four bits of itemFlags.
                    // Both 268 and 304 lead to screen 12 after the random pick and setPosition.
                    if ((itemFlags[costIndex] & 0xfffffff) == 268 || (itemFlags[costIndex] & 0xfffffff) == 304) {
                        pickRandomValue(animFrames2);
                        setPosition(2, 39);
                        setCurrentIndex(12);
                    } else if ((itemFlags[costIndex] & 0xfffffff) == 269) {
                        setCurrentIndex(21);
                        showInfo(0);
                    } else if ((itemFlags[costIndex] & 0xfffffff) == 270) {
                        gameOver = false;
                        setCurrentIndex(16);
                    }
                }
            } else {
                needsRedraw = true;
                return;
            }
        }

        // Painting happens only when a redraw is pending. stage 28 or 27 chooses the content drawn
        // under the labels.
        if (i1 == 2 && (changed = needsRedraw | forceRedraw)) {
            if (stage == 28) {
                paintLevelSelect();
            } else if (stage == 27) {
                paintResults();
            }
            drawLabels();
        }

        if (i1 == 3) {
            clearLevelRefs();
        }
    }

    private static void updateGameMenu(int i1) throws Exception {
        boolean changed;
        if (i1 == 0) {
            setLabels(94, 95, menuMain);
            setTopBottomText(2, 1);
        }

        if (i1 == 1) {
            // When forceRedraw is set, the selection starts again at the first item.
            if (forceRedraw) {
                costIndex = 0;
            }
            if (runIntro()) {
                int key = readKey();
                if (key == 18 || key == 5 || key == 11) {
                    // Item 7 goes to screen 35. Item 6 goes to screen 18, starts a level with the
                    // stored parameters and then clears the input fields. Key 19 also goes to
                    // screen 35.
                    if ((itemFlags[costIndex] & 0xfffffff) == 7) {
                        setCurrentIndex(35);
                    } else if ((itemFlags[costIndex] & 0xfffffff) == 6) {
                        setCurrentIndex(18);
                        startLevel(hintLine, bossIndex, blinkFrames, bounceCount);
                        clearInputFields();
                    }
                } else if (key == 19) {
                    setCurrentIndex(35);
                }
            } else {
                needsRedraw = true;
                return;
            }
        }

        if (i1 == 2 && (changed = needsRedraw | forceRedraw)) {
            paintSettings();
            drawLabels();
        }
    }

    private static void updateOptionsMenu(int i1) throws Exception {
        boolean changed;

        if (i1 == 0) {
            setLabels(18, 37, menuMain);
            setTopBottomText(2, 1);
        }

        if (i1 == 1) {
            if (forceRedraw) {
                costIndex = 0;
            }
            if (runIntro()) {
                int key = readKey();
                if (key == 18 || key == 5 || key == 11) {
                    // Both items return to screen 22, but item 6 first clears the scores, resets
                    // the table and reapplies the entries.
                    if ((itemFlags[costIndex] & 0xfffffff) == 7) {
                        setCurrentIndex(22);
                    } else if ((itemFlags[costIndex] & 0xfffffff) == 6) {
                        setCurrentIndex(22);
                        clearScores();
                        resetTable();
                        applyEntries();
                    }
                } else if (key == 19) {
                    setCurrentIndex(22);
                }
            } else {
                needsRedraw = true;
                return;
            }
        }

        if (i1 == 2 && (changed = needsRedraw | forceRedraw)) {
            // itemFlags and costIndex are swapped for a moment so drawStatic draws buttonTable
            // with the selection from colorTable[2]. Both are then restored, so the menu's own
            // list and selection are unchanged for input handling.
            int savedCost = costIndex;
            costIndex = colorTable[2];
            itemFlags = buttonTable;
            drawStatic();
            itemFlags = menuMain;
            costIndex = savedCost;
            drawLabels();
        }
    }
}
