/*
 * Projects a chain of path points into screen rows and paints them as fogged trapezoids with
 * optional side walls, textured edge strips, scrolling HUD layers and depth-sorted sprites.
 * drawFrame lays out up to two banks of rows: entries 0–7 come from the anchor layout, entries
 * 8–15 from the cursor layout when doubleBuffered is set. projectEnemy fills screenXs, screenYs,
 * screenWidths and enemyRange for one entry; a width of 0 marks an entry the draw passes skip. The
 * draw passes then walk each bank from near to far, sharing clipLimitY and the per-row clip
 * arrays. Each row spans an entry and the next one, so every bank needs one more entry than it has
 * rows.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Renderable
{
    static int frameCounter;
    static int frameCount3;
    static final int[] levelTable;
    static String helpText;
    static Cursor[] itemSlots;
    static int spanCursorA;
    static int maxRows;
    static Cursor activeTile;
    static int boostTime;
    static boolean doubleBuffered;
    /**
     * Reset to -1 at the start of drawFrame; any other value after the layouts means entries 8
     * onward must be rebuilt from entry lastKey + 1.
     */
    static int lastKey;
    static int leftEdgeLimit;
    static int leftEdgeSpan;
    static int cursorX;
    static int cursorY;
    static int cursorZ;
    static final int horizonLimit;
    static final int originX;
    static Sprite[] sprites2;
    static int cameraDistance;
    static int cameraTilt;
    static int cameraHeight;
    static int baseOffset2;
    static int anchorIndex;
    static int dropDelta;
    static int anchorZ;
    static int horizonY;
    static int currentLevel;
    static int fogNear;
    static int fogColor;
    static int fogStart;
    static Image[][] frameImages;
    static int halfTrackWidth;
    /**
     * Number of cells a row's width is split into; trims in cellFlags are counted in these cells.
     */
    static byte cellSize;
    /**
     * Per-frame width of one cell in the matching edge image, used to skip trimmed cells in the
     * source.
     */
    static short[] frameWidths;
    static int cellWidth;
    /**
     * Per tile: bits 0–1 give the cells trimmed from the left and bits 2–3 the cells trimmed from
     * the right.
     */
    static byte[] cellFlags;
    static int[] activeIds;
    static int[] enemyAtk;
    static int[] enemyDef;
    static int[] enemySpeed;
    static int[] enemyGold;
    static int[] enemyExp;
    static int[] enemyDrop;
    /**
     * Per-entry scale from projectEnemy, multiplied by a wall width to get the wall's reach in
     * pixels; 0 when the entry was too near.
     */
    static int[] enemyRange;
    /**
     * Per-row lower screen bound, recorded before the row's own y is applied.
     */
    static int[] enemyCooldown;
    /**
     * enemyTargetX and enemyTargetY hold each row's clip left and clip width; entry rowStart + 7
     * is also written so the far end has a value.
     */
    static int[] enemyTargetX;
    static int[] enemyTargetY;
    /**
     * Topmost line already filled by a nearer row; later rows start drawing two lines above it to
     * avoid overdraw.
     */
    static int clipLimitY;
    static int[] segmentScreenScale;
    static int[] leftEdgeTable;
    static int[] rightEdgeTable;
    /**
     * Entries 0–7 belong to the first layout and 8–15 to the second; y is always rounded up to an
     * even line.
     */
    static int[] screenXs;
    static int[] screenYs;
    static int[] screenWidths;
    static int[] soundIds;

    static int[][] animTable;

    /**
     * Per side style: bit 0 enables a left wall, bit 1 a right wall.
     */
    static byte[] paletteData;

    /**
     * Per tile: bits 6–7 equal to 01 mark a walled row, bits 0–3 pick the side style, and bit 5
     * forces wall edges to restart on the following row.
     */
    static byte[] bgData;

    static int[] enemyLevel;

    /**
     * Maps a tile to its set in frameImages.
     */
    static byte[] glyphOffsets;
    static int playerSprite;
    static int rightHudX;
    static int rightHudOffsetY;
    static int rightHudY;
    static int playerFrameCount;
    static int leftHudLayer;
    static int currentHealth;
    static int hitX;
    static int bossTimer;
    static int leftHudStep;
    static Actor[] sprites;
    static Actor camera;
    static int originX2;
    static int clipWidth;
    static int viewBottom;
    static int savedViewTop;
    static int savedViewLeft;
    static int gameState;

    // Fills the sloped right-hand edge between two rows, clipped to maxX.
    private static void drawEdgeSpan(
        int x1, int x2, int px, int py, int bottomY,
        int topY, int minX, int maxX, int color1, int color2)
    {
        // The interpolated edge row is only needed when the narrowing edge runs past maxX;
        // otherwise it stays bottomY and no extra rect is drawn.
        int edgeBottom = bottomY;
        int startX;
        int fromX;
        int fromY;

        // x2 < x1 means the edge moves inward towards the far row. Clipping example: topY 100,
        // bottomY 140, x2 150, x1 250, maxX 200 gives 100 + 40*50/100 + 1 = 121, then 120 after
        // the decrement, which is where the edge crosses x 200.
        if (x2 < x1)
        {
            if (x1 > maxX)
            {
                edgeBottom = topY + (bottomY - topY) * (maxX - x2) / (x1 - x2) + 1;
                x1 = maxX;
                edgeBottom--;
            }
            startX = x1;
            fromX = x2;
            fromY = edgeBottom;
        } else
        {
            if (x2 > maxX)
            {
                x2 = maxX;
            }
            startX = x2;
            fromX = x1;
            fromY = topY;
        }

        int clipX;
        // clipX is the inner boundary of the row surface (the nearer of the two offset inner
        // edges); nothing is drawn when it is already past the right clip.
        if ((clipX = GameCanvas.min(px, py)) < maxX)
        {
            // magenta means no fill colour
            if ((color2 & 0xffffff) != 0xff00ff)
            {
                GameCanvas.setColor(color2);
                if (fromX < maxX)
                {
                    fillClippedRect(fromX, topY, maxX - fromX, bottomY - topY);
                }
            }
            GameCanvas.setColor(color1);
            if (fromX < maxX)
            {
                // Slanted part of the wall between the old and new edge; the rect below covers the
                // part that was cut off at maxX.
                drawTriangle(fromX, edgeBottom, x2, topY, x1, fromY);
                if (edgeBottom != bottomY)
                {
                    fillClippedRect(x2, edgeBottom, startX - fromX, bottomY - edgeBottom);
                }
            }
            // Fills the gap between the row surface and the wall with the surface colour, never
            // left of minX.
            if (clipX < fromX)
            {
                if (clipX < minX)
                {
                    clipX = minX;
                }
                fillClippedRect(clipX, topY, fromX - clipX, bottomY - topY);
            }
        }
    }

    /**
     * Fills from minX up to four pixels inside the row's left edge in color1, and from four pixels
     * inside its right edge to maxX in color2, each skipped when that side already drew a wall.
     * The 4-pixel inset matches the ±4 offsets passed to the wall spans, so caps and walls meet.
     */
    private static void drawCaps(
        boolean skipLeft, boolean skipRight, int x, int y,
        int dx, int dy, int topY, int bottomY,
        int minX, int maxX, int color1, int color2)
    {
        if (!skipLeft)
        {
            int leftX;
            // max of the near and far left edges is the inner left boundary of the trapezoid.
            int clipX = GameCanvas.min(leftX = GameCanvas.max(x, y) + 4, maxX);
            if (minX < clipX)
            {
                GameCanvas.setColor(color1);
                fillClippedRect(minX, topY, clipX - minX, bottomY - topY);
            }
        }

        if (!skipRight)
        {
            int rightX;
            // min of the near and far right edges is the inner right boundary; clamped so the fill
            // never starts left of minX.
            int clipRight = GameCanvas.max(rightX = GameCanvas.min(x + dx, y + dy) - 4, minX);
            if (maxX > clipRight)
            {
                GameCanvas.setColor(color2);
                fillClippedRect(clipRight, topY, maxX - clipRight, bottomY - topY);
            }
        }
    }

    /**
     * Paints the flat colours of each visible row in one bank: surface caps, fogged colours and
     * side walls. fullRedraw picks bank 0 (rows 0–6); otherwise it picks bank 1 (rows 8–14) and
     * skips rows whose tile matches the bank 0 row at the same position. Wall edges carry over
     * from row to row in leftStart and rightStart, so neighbouring rows share one continuous edge.
     */
    private static void drawEnemyRow(boolean fullRedraw)
    {
        int halfAccY = 0, halfAccX = 0, accumY = 0, accumX = 0;
        int prevShadeA = 0;
        int prevShadeB = 0;
        int leftStart = 0;
        int rightStart = 0;
        int capDirty = 0;
        int capLeft = 0;
        int capRight = 0;
        // Resets the shared clip for this pass, so values left by clipScan or an earlier pass do
        // not carry over.
        clipLimitY = viewBottom;
        int rowBottom = viewBottom;
        int baseX = savedViewLeft - originX2;
        int clipW = clipWidth;
        int spare5 = 0;
        int rowStart, row;
        for (row = rowStart = fullRedraw ? 0 : 8; row < rowStart + 7; row++)
        {
            boolean drewLeft = false;
            boolean drewRight = false;

            // A row needs both ends projected and enemyLevel within horizonLimit.
            if (screenWidths[row] != 0 && screenWidths[row + 1] != 0 &&
                GameCanvas.abs(enemyLevel[row]) < horizonLimit &&
                (fullRedraw || activeIds[row] != activeIds[row - rowStart]))
            {
                int tileId = activeIds[row];
                enemyCooldown[row] = rowBottom;
                enemyTargetX[row] = baseX;
                enemyTargetY[row] = clipW;

                int x0 = screenXs[row];
                int y0 = screenYs[row];
                int w0 = screenWidths[row];
                int x1 = screenXs[row + 1];
                int y1 = screenYs[row + 1];
                int w1 = screenWidths[row + 1];

                int cellLeft = cellFlags[tileId] & 3;
                int cellRight = cellFlags[tileId] >> 2 & 3;
                int xStart, yStart, wStart, hStart;

                // Untrimmed rows use the full width. If the trims cover every cell, the row
                // collapses to zero width at its centre and the edge tables keep their old values.
                if (cellLeft <= 0 && cellRight <= 0)
                {
                    xStart = x0;
                    yStart = x1;
                    wStart = w0;
                    hStart = w1;
                    leftEdgeTable[row] = -halfTrackWidth;
                    rightEdgeTable[row] = halfTrackWidth;
                } else
                if (cellLeft + cellRight >= cellSize)
                {
                    xStart = x0 + (w0 >> 1);
                    yStart = x1 + (w1 >> 1);
                    wStart = 0;
                    hStart = 0;
                } else
                {
                    // Example: cellSize 4, w0 80, cellLeft 1, cellRight 1 gives cellW 20, xStart
                    // x0 + 20 and wStart 40. yStart and hStart are the far row's left x and width,
                    // trimmed the same way.
                    int cellW = w0 / cellSize;
                    int cellH = w1 / cellSize;
                    int offX = cellW * cellLeft;
                    int offY = cellH * cellLeft;
                    xStart = x0 + offX;
                    wStart = w0 - (offX + cellW * cellRight);
                    yStart = x1 + offY;
                    hStart = w1 - (offY + cellH * cellRight);
                    leftEdgeTable[row] = -halfTrackWidth + cellWidth * cellLeft;
                    rightEdgeTable[row] = halfTrackWidth - cellWidth * cellRight;
                }

                // A change in trim breaks wall continuity, so the next walled row recomputes its
                // start reach.
                if (cellLeft != prevShadeA || cellRight != prevShadeB)
                {
                    capDirty = 0;
                }
                prevShadeA = cellLeft;
                prevShadeB = cellRight;

                if (y0 >= savedViewTop && y1 <= viewBottom)
                {
                    int depth;
                    int fogAmount;
                    if ((depth = enemyDef[row]) > fogStart)
                    {
                        // Fog ramps linearly from 0 at fogStart to 256 at depth 7168. Example:
                        // fogStart 3072, depth 5120 gives 2048*256/4096 = 128.
                        fogAmount = (depth - fogStart << 8) / (7168 - fogStart);
                    } else
                    {
                        fogAmount = 0;
                    }

                    int rightEdge = baseX + clipW;

                    // A near end above its far end is not painted; it only pulls rowBottom up to
                    // just below y0.
                    if (y0 < y1)
                    {
                        if (y0 < rowBottom)
                        {
                            rowBottom = y0 + 1;
                        }
                        enemyCooldown[row] = rowBottom;
                    } else
                    if (y0 >= y1)
                    {
                        // The near line is kept two lines inside whichever bound is lower, and the
                        // far line is held at the view top.
                        int clampY = y0;
                        if (y0 >= clipLimitY)
                        {
                            clampY = clipLimitY - 2;
                        } else
                        if (clampY >= viewBottom)
                        {
                            clampY = viewBottom - 2;
                        }
                        if (y1 < savedViewTop)
                        {
                            y1 = savedViewTop;
                        }
                        if (clampY >= y1 && enemyTargetY[row] > 0)
                        {
                            // Tile parity picks one of two colour variants, which gives
                            // alternating stripes.
                            int side = (tileId & 1) == 0 ? 0 : 1;
                            int rawTop = tileColor(2, tileId, side);
                            int rawBottom = tileColor(1, tileId, side);
                            int blendTop = blendColor(fogNear, rawTop, fogAmount);
                            int blendBottom = blendColor(fogNear, rawBottom, fogAmount);

                            // Walls are drawn only for tiles whose top two bgData bits are 01. A
                            // magenta side colour is kept unfogged so the wall code can still
                            // recognise it.
                            if ((bgData[tileId] & 0xc0) == 64)
                            {
                                int sideIndex = bgData[tileId] & 0xf;
                                int sideColor;
                                if (((sideColor = animTable[sideIndex][tileId & 1]) & 0xffffff) != 0xff00ff)
                                {
                                    sideColor = blendColor(fogColor, sideColor, fogAmount);
                                }

                                int sideWidth = soundIds[sideIndex];
                                int nextRange = enemyRange[row + 1];
                                int topFill = 0;

                                // Wall start positions at the near end are computed once per run
                                // of walled rows; later rows reuse the far edge of the row before.
                                if (capDirty == 0)
                                {
                                    capLeft = 0;
                                    capRight = 0;
                                    byte flagsB = paletteData[sideIndex];
                                    int reach = GameCanvas.fromFixed(sideWidth * enemyRange[row]);

                                    if ((flagsB & 1) != 0)
                                    {
                                        leftStart = xStart - reach;
                                        capLeft = 1;
                                    }
                                    if ((flagsB & 2) != 0)
                                    {
                                        rightStart = xStart + wStart + reach;
                                        capRight = 1;
                                    }
                                    capDirty = 1;
                                }

                                int oldEdge, newEdge;
                                // The far-end reach uses the next entry's scale, so the wall
                                // narrows with distance.
                                int reachNext = GameCanvas.fromFixed(sideWidth * nextRange);

                                if (capLeft != 0)
                                {
                                    oldEdge = leftStart;
                                    leftStart = newEdge = yStart - reachNext - 1;
                                    int sidePrev = baseX;
                                    if (!fullRedraw)
                                    {
                                        // In bank 1 the left wall is clipped to the right end of
                                        // bank 0's entry one step further along (row 8 looks at
                                        // entry 1).
                                        sidePrev = GameCanvas.max(baseX, screenXs[row - 7] + screenWidths[row - 7]);
                                    }
                                    drawTriangleSpan(oldEdge, newEdge,
                                        xStart + 4, yStart + 4, y0, y1, sidePrev, blendBottom, sideColor);
                                    drewLeft = true;
                                    topFill = GameCanvas.max(xStart, yStart);
                                }

                                if (capRight != 0)
                                {
                                    oldEdge = rightStart;
                                    rightStart = newEdge = yStart + hStart + reachNext;
                                    drawEdgeSpan(oldEdge, newEdge,
                                        xStart + wStart - 4, yStart + hStart - 4,
                                        y0, y1, topFill, rightEdge, blendTop, sideColor);
                                    drewRight = true;
                                }
                            }

                            // Caps fill whatever part of the row beside the surface no wall
                            // covered.
                            drawCaps(drewLeft, drewRight,
                                xStart, yStart, wStart, hStart, y1, y0,
                                baseX, rightEdge, blendBottom, blendTop);
                        }
                    }
                }

                // The last row has no next tile inside the bank, so its own tile decides the
                // reset.
                if (row + 1 < rowStart + 7)
                {
                    tileId = activeIds[row + 1];
                }
                if ((bgData[tileId] & 32) != 0)
                {
                    capDirty = 0;
                }
            }
        }

        enemyTargetX[rowStart + 7] = baseX;
        enemyTargetY[rowStart + 7] = clipW;
    }

    /**
     * Draws textured edge strips for one bank two lines at a time, from the near line up to the
     * far line. It uses the same row selection and clipping as drawEnemyRow. Each strip uses an
     * image picked by row width and is trimmed by cellLeft and cellRight. After each row,
     * clipLimitY moves up so farther rows do not redraw lines already covered.
     */
    private static void drawEdgeImages(boolean fullRedraw)
    {
        int halfAccY = 0, halfAccX = 0, accumY = 0, accumX = 0;
        int spare5 = 0, spare6 = 0, spare7 = 0;

        clipLimitY = viewBottom;
        int rowBottom = viewBottom;
        int baseX = savedViewLeft - originX2;
        int clipW = clipWidth;
        int rowStart, row;
        for (row = rowStart = fullRedraw ? 0 : 8; row < rowStart + 7; row++)
        {
            if (screenWidths[row] == 0 || screenWidths[row + 1] == 0 ||
                GameCanvas.abs(enemyLevel[row]) >= horizonLimit ||
                !fullRedraw && activeIds[row] == activeIds[row - rowStart])
            {
                continue;
            }

            int tileId = activeIds[row];
            enemyCooldown[row] = rowBottom;
            enemyTargetX[row] = baseX;
            enemyTargetY[row] = clipW;

            int x0 = screenXs[row];
            int y0 = screenYs[row];
            int w0 = screenWidths[row];
            int x1 = screenXs[row + 1];
            int y1 = screenYs[row + 1];
            int w1 = screenWidths[row + 1];

            int cellLeft = cellFlags[tileId] & 3;
            int cellRight = cellFlags[tileId] >> 2 & 3;

            if (y0 < savedViewTop || y1 > viewBottom)
            {
                continue;
            }

            if (y0 < y1)
            {
                if (y0 < rowBottom)
                {
                    rowBottom = y0 + 1;
                }
                enemyCooldown[row] = rowBottom;
                continue;
            }
            if (y0 < y1)
            {
                continue;
            }

            int clampY = y0;
            if (y0 >= clipLimitY)
            {
                clampY = clipLimitY - 2;
            } else
            if (clampY >= viewBottom)
            {
                clampY = viewBottom - 2;
            }
            if (y1 < savedViewTop)
            {
                y1 = savedViewTop;
            }
            if (clampY < y1 || enemyTargetY[row] <= 0)
            {
                continue;
            }

            // 16.16 fixed-point x and width, stepped two lines at a time
            int stepX = (x1 - x0 << 16) / (y1 - y0 - 1);
            int stepW = (w1 - w0 << 16) / (y1 - y0 - 1);
            // Start from clampY rather than y0, since the near line may have been pulled up by the
            // clip.
            int srcX = (x0 << 16) + (clampY - y0) * stepX;
            int srcW = (w0 << 16) + (clampY - y0) * stepW;
            int stepX2 = stepX << 1;
            int stepW2 = stepW << 1;

            if (cellLeft + cellRight < cellSize)
            {
                Image[] images = frameImages[glyphOffsets[tileId]];
                while (clampY >= y1)
                {
                    int sampleX;
                    // Image choice by row width: width 150 gives 75 - 35 = 40, and 40 >> 3 gives
                    // frame 5, clamped to the set's range.
                    int sampleW = sampleX = srcW >> 16;
                    int halfW = sampleX >> 1;
                    halfW -= 35;

                    int frameIndex;
                    if ((frameIndex = halfW >> 3) >= images.length - 1)
                    {
                        frameIndex = images.length - 1;
                    } else
                    if (frameIndex < 0)
                    {
                        frameIndex = 0;
                    }

                    Image image;
                    int imgW2;
                    // The image is treated as twice its width and centred on the row span.
                    int drawX = (srcX >> 16) - (
                        (imgW2 = (image = images[frameIndex]).getWidth() << 1) - sampleW >> 1);
                    // Skips cellLeft cells of the source so trimmed cells are not drawn.
                    int srcOffset = frameWidths[frameIndex] * cellLeft;
                    int drawLeft = drawX + srcOffset;
                    int drawWidth = imgW2 - srcOffset;

                    int overflow;
                    // Clips the strip to the row's clip rectangle on both sides, shifting the
                    // source offset when the left side is cut.
                    if ((overflow = drawLeft - enemyTargetX[row]) < 0)
                    {
                        drawWidth += overflow;
                        srcOffset -= overflow;
                        drawLeft = enemyTargetX[row];
                    }
                    int tail;
                    if ((tail = (enemyTargetX[row] + enemyTargetY[row]) - (drawLeft + drawWidth)) < 0)
                    {
                        drawWidth += tail;
                    }
                    if (drawWidth > 0)
                    {
                        if (srcOffset + drawWidth > image.getWidth())
                        {
                            drawWidth = image.getWidth() - srcOffset;
                        }
                        if (drawWidth > 0)
                        {
                            GameCanvas.drawRegion(image, srcOffset, 0, drawWidth, 2, 0, drawLeft, clampY, 20);
                        }
                        // Second piece drawn just past the first with transform 2; its width is
                        // half the cells minus the right trim.
                        GameCanvas.drawRegion(image, 0, 0, ((cellSize >> 1) - cellRight) * frameWidths[frameIndex], 2, 2, drawLeft + drawWidth, clampY, 20);
                    }

                    // Moving up two lines moves x and width by two steps of the per-line slope.
                    clampY -= 2;
                    srcX -= stepX2;
                    srcW -= stepW2;
                }

                // The loop leaves clampY two below the last drawn line, so this is the topmost
                // line painted.
                clipLimitY = clampY + 2;
            } else
            {
                // Rows trimmed to nothing still count as covering up to their far line.
                clipLimitY = y1;
            }
        }

        enemyTargetX[rowStart + 7] = baseX;
        enemyTargetY[rowStart + 7] = clipW;
    }

    /**
     * Repeats the clip walk of drawEdgeImages for bank 0 without drawing, leaving clipLimitY and
     * enemyCooldown as that pass would. It reads enemyTargetY as the previous draw passes left it.
     */
    private static void clipScan()
    {
        int halfAccY = 0, halfAccX = 0, accumY = 0;
        clipLimitY = viewBottom;
        int rowBottom = viewBottom;
        for (int row = 0; row < 7; row++)
        {
            if (screenWidths[row] == 0 || screenWidths[row + 1] == 0 ||
                GameCanvas.abs(enemyLevel[row]) >= horizonLimit)
            {
                continue;
            }

            int tileId = activeIds[row];
            enemyCooldown[row] = rowBottom;

            int y0 = screenYs[row];
            int y1 = screenYs[row + 1];
            int cellLeft = cellFlags[tileId] & 3;
            int cellRight = cellFlags[tileId] >> 2 & 3;

            if (y0 < savedViewTop || y1 > viewBottom)
            {
                continue;
            }

            if (y0 < y1)
            {
                if (y0 < rowBottom)
                {
                    rowBottom = y0 + 1;
                }
                continue;
            }
            if (y0 < y1)
            {
                continue;
            }

            int clampY = y0;
            if (y0 >= clipLimitY)
            {
                clampY = clipLimitY - 2;
            } else
            if (clampY >= viewBottom)
            {
                clampY = viewBottom - 2;
            }
            if (y1 < savedViewTop)
            {
                y1 = savedViewTop;
            }
            if (clampY < y1 || enemyTargetY[row] <= 0)
            {
                continue;
            }

            if (cellLeft + cellRight < cellSize)
            {
                // Walks down in steps of two to find where drawing would stop. Example: clampY
                // 121, y1 100 ends at 99, so clipLimitY becomes 101.
                for (; clampY >= y1; clampY -= 2) { }

                clipLimitY = clampY + 2;
            } else
            {
                clipLimitY = y1;
            }
        }
    }

    /**
     * Builds and paints one frame. It lays out bank 0 from the anchor values and, when
     * doubleBuffered, bank 1 from the cursor values, optionally rebuilding bank 1 backwards. It
     * then draws the background, scrolling HUD layers, row colours, edge images and sorted
     * sprites, in that order, and finally the overlays. The later draw passes depend on the screen
     * and clip arrays filled earlier in this method.
     */
    private static void drawFrame(boolean skipOverlays)
    {
        lastKey = -1;

        // Anchor values are passed negated for bank 0; the cursor layout below uses them as they
        // are.
        layoutPath(true, anchorIndex, cameraHeight, -anchorZ, -dropDelta, -cameraTilt);

        if (doubleBuffered)
        {
            layoutPath(false, leftEdgeLimit, leftEdgeSpan, cursorX, cursorY, cursorZ);

            // The reverse walk starts from entry lastKey + 1 and fills bank 1 entries 8 + lastKey
            // down to 8.
            if (lastKey != -1)
            {
                int unused1 = 0;
                {
                    int scanIdx = lastKey + 1;
                    int nextScreenY = scanIdx + 8;
                    // Copies the start entry to index lastKey + 9, so the far end of the last
                    // rebuilt row has valid screen data.
                    screenXs[nextScreenY] = screenXs[scanIdx];
                    screenYs[nextScreenY] = screenYs[scanIdx];
                    screenWidths[nextScreenY] = screenWidths[scanIdx];
                    int atk = enemyAtk[scanIdx];
                    int def = enemyDef[scanIdx];
                    int spd = enemySpeed[scanIdx];
                    int baseOffset = baseOffset2;
                    // Each step moves the point back by a fixedScale step of the sines and
                    // cosines, then projects the segment between the new and previous point. The
                    // deltas are stored in enemyGold, enemyExp and enemyDrop.
                    for (int idx = 8 + lastKey; idx >= 8; idx--)
                    {
                        int prevAtk = atk - halfTrackWidth;
                        int prevDef = def;
                        int prevSpd = spd;
                        int levelIdx;
                        int atkDelta = -GameCanvas.sin(levelIdx = enemyLevel[idx]);
                        int defDelta = GameCanvas.cos(baseOffset);
                        int spdDelta = GameCanvas.sin(baseOffset);
                        atk -= fixedScale(atkDelta, 12, 10);
                        def -= fixedScale(defDelta, 12, 10);
                        spd -= fixedScale(spdDelta, 12, 10);
                        projectEnemy(idx, def, defDelta, atk - halfTrackWidth, def, spd, prevAtk, prevDef, prevSpd);
                        enemyAtk[idx] = atk;
                        enemyDef[idx] = def;
                        enemySpeed[idx] = spd;
                        enemyGold[idx] = atkDelta;
                        enemyExp[idx] = defDelta;
                        enemyDrop[idx] = spdDelta;
                    }
                }
            }
        }

        // Runs before any drawing so clipLimitY and enemyCooldown hold this frame's values.
        clipScan();

        drawRectRelative(savedViewLeft, savedViewTop, clipWidth, screenYs[7] - savedViewTop);

        // Each layer is painted once at its offset and again one step left or right, so a
        // horizontally scrolled layer has no gap at the screen edge.
        sprites2[leftHudLayer].paint(GameCanvas.graphics, currentHealth, hitX, bossTimer, 0);
        if (hitX > 0)
        {
            sprites2[leftHudLayer].paint(GameCanvas.graphics, currentHealth, hitX - leftHudStep, bossTimer, 0);
        } else
        if (hitX + leftHudStep < GameCanvas.screenWidth())
        {
            sprites2[leftHudLayer].paint(GameCanvas.graphics, currentHealth, hitX + leftHudStep, bossTimer, 0);
        }

        sprites2[playerSprite].paint(GameCanvas.graphics, rightHudX, rightHudOffsetY, rightHudY, 0);
        if (rightHudOffsetY > 0)
        {
            sprites2[playerSprite].paint(GameCanvas.graphics, rightHudX, rightHudOffsetY - playerFrameCount, rightHudY, 0);
        } else
        if (rightHudOffsetY + playerFrameCount < GameCanvas.screenWidth())
        {
            sprites2[playerSprite].paint(GameCanvas.graphics, rightHudX, rightHudOffsetY + playerFrameCount, rightHudY, 0);
        }

        fillRectRelative(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());

        // Colours go down before edge images, and both before sprites, so each layer covers the
        // one before.
        drawEnemyRow(true);

        if (doubleBuffered)
        {
            drawEnemyRow(false);
        }
        drawEdgeImages(true);

        if (doubleBuffered)
        {
            drawEdgeImages(false);
        }

        // The camera actor is left out in state 3; in every other state it is sorted with the
        // rest.
        if (gameState != 3)
        {
            insertSorted(camera, true);

            if (doubleBuffered)
            {
                insertSorted(camera, false);
            }
        }

        for (int spriteIdx = 0; spriteIdx < sprites.length; spriteIdx++)
        {
            insertSorted(sprites[spriteIdx], true);

            if (doubleBuffered)
            {
                insertSorted(sprites[spriteIdx], false);
            }
        }

        // Paints whatever insertSorted queued, in sorted order.
        renderScene(doubleBuffered);

        if (currentLevel == 1)
        {
            drawLevelOverlay();
        }

        if (!skipOverlays)
        {
            drawStatusBars();
        }
    }

    // Projects a segment to screen space; a near point closer than 200 is clipped to that plane.
    private static void projectEnemy(int idx, int baseHeight, int heightDelta, int worldX, int worldZ, int worldY, int worldX2, int worldZ2, int worldY2)
    {
        // Cleared first so an entry that fails both depth tests stays marked as not projected.
        screenWidths[idx] = 0;
        enemyRange[idx] = 0;

        if (worldZ2 >= 200)
        {
            if (worldZ < 200)
            {
                // Example: worldZ 100, worldZ2 300, worldX 0, worldX2 400 gives 400*100/200 = 200,
                // so the point becomes x 200 at depth 200.
                worldX = (worldX2 - worldX) * (200 - worldZ) / (worldZ2 - worldZ) + worldX;
                worldY = (worldY2 - worldY) * (200 - worldZ) / (worldZ2 - worldZ) + worldY;
                worldZ = 200;
            }

            // Perspective scale is cameraDistance over depth, so farther points sit closer to
            // horizonY and originX and come out narrower.
            int scale = GameCanvas.toFixed(cameraDistance) / worldZ;
            int screenBottom = horizonY - GameCanvas.fromFixed(worldY * scale);
            int screenX = originX + GameCanvas.fromFixed(worldX * scale);
            int width = GameCanvas.fromFixed((halfTrackWidth << 1) * scale);
            // Rounds y up to an even line (37 becomes 38, 38 stays 38), matching the two-line
            // stepping of the draw passes.
            int screenTop = screenBottom + 1 & ~1;

            // Width is clamped to 35..2000 about the centre. Example: width 25 adds (25 - 35) >> 1
            // = -5 to x. Above 2000, x also shifts by a share of the excess in proportion to
            // anchorZ.
            if (width < 35)
            {
                screenX += width - 35 >> 1;
                width = 35;
            } else
            if (width > 2000)
            {
                int over = width - 2000;
                screenX += (over >> 1) + over * anchorZ / (halfTrackWidth << 1);
                width = 2000;
            }

            screenXs[idx] = screenX;
            screenYs[idx] = screenTop;
            screenWidths[idx] = width;
        }

        if (worldZ2 >= 150)
        {
            int sz;
            // Depth is taken one more fixedScale step past baseHeight. Zero is replaced by 1
            // before dividing, and the range uses a depth of at least 150 so the wall reach stays
            // bounded.
            if ((sz = baseHeight - fixedScale(heightDelta, 12, 10)) == 0)
            {
                sz = 1;
            }
            segmentScreenScale[idx] = GameCanvas.abs(GameCanvas.toFixed(cameraDistance) / sz);

            if (sz < 150)
            {
                sz = 150;
            }
            enemyRange[idx] = GameCanvas.toFixed(cameraDistance) / sz;
        }
    }
}
