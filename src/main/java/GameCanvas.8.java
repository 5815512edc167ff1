/*
 * Renders a pseudo-3D road view onto a MIDP canvas, using static track tables and static per-frame
 * buffers that every phase of drawFrame shares. drawFrame first projects the next eight track
 * points from the camera into screen x, y, width and scale. It then paints road surfaces, walls
 * and verges from near to far, shrinking a visible window and a ground line so that farther parts
 * only fill space nearer parts left open. Next it draws the scrolling backdrop inside the last
 * open window. Finally it draws trackside objects, bands and cars from far to near, each clipped
 * to the window recorded for its segment. Each phase reads arrays written by the earlier ones, so
 * the phases must run in this order within one call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
implements Runnable
{
    private static int[] tileCodes;

    static Graphics screenGraphics;
    private static byte flags2;
    private static byte[] tileData;
    static int gameState2;
    static boolean firstRun2;
    private static Image backgroundImage;
    static int baseSpeed;
    private static int camOffsetX;
    private static int angleBase;
    private static int angleStep;
    private static int baseAngle;
    private static int noteIndex;
    private static int angleDelta;
    private static int amplitude;
    private static int altitudeOffset;
    static int angle;
    private static Image background;
    private static Sprite currentSprite;
    private static int carShift;
    private static int bufferP;
    private static int countQ;
    private static int bufferS;
    private static int camOffsetY;
    private static int bgColor;
    private static int borderColor;
    private static int roadColor;
    private static int fogColor;
    /**
     * Depth at which fog begins. The fog weight grows linearly from 0 here to 256 at depth 8192,
     * and 8192 - fogStart is a divisor, so this must stay below 8192.
     */
    private static int fogStart;
    private static Image[][] buttonImages;
    private static int hudColor;
    private static int hudShadowColor;
    /**
     * Half the road width in track units: projection offsets the left edge by cellWidth and uses
     * cellWidth << 1 as the full width.
     */
    static int cellWidth;
    private static int titleColor;
    private static int markerColorB;
    private static int accentColor;
    /**
     * Number of equal units the road width is split into when lane bits trim it. It is also a
     * divisor when the marker quads are built.
     */
    static byte byteValue;
    private static short[] imageOffsets;
    static int carLevel;
    static int lastCommand2;
    static int[] mapIndex;
    static int[] mapData;
    static byte[] levelBytes;
    private static byte[] compressedA;
    private static short[][][] maps;
    private static int[] edgeWeights;
    private static int[][] edgeColors;
    private static byte[] compressedB;
    static int[] spriteOffsets;
    static int[] frameCounts;
    static int[] cueIndices;
    static byte[] itemIndex;
    static short[] enemyData;
    static short[] itemData;
    static byte[] animBytes;
    /**
     * Track index of each projected point, written during projection and read by the far-to-near
     * object pass.
     */
    private static int[] indexBase;
    /**
     * Camera-relative lateral position of each projected point, in track units, before
     * perspective.
     */
    static int[] listY;
    /**
     * Camera-relative depth of each projected point; only values of 500 or more are in front of
     * the near plane.
     */
    static int[] costTable;
    /**
     * Camera-relative height of each projected point.
     */
    static int[] listH;
    static int[] levelFlags;
    /**
     * Depth component of the step direction at each point, before the >> 2 step scaling; the
     * marker quads use it to push their far edge deeper.
     */
    static int[] heights;
    static int[] colOffsets;
    /**
     * Perspective scale of each projected point in 1/4096 units. Zero marks a point that was not
     * projected, and the dependent drawing checks for it.
     */
    private static int[] actorHp;
    /**
     * Bottom clip row for each segment's objects, taken from the road rows already covered nearer
     * the camera.
     */
    private static int[] actorAtk;
    /**
     * Left edge of the open horizontal window for each segment; index 8 holds the window left
     * after all road painting.
     */
    private static int[] actorDef;
    /**
     * Width of that window; zero or less hides the segment's objects, and at index 8 it also hides
     * the backdrop.
     */
    private static int[] actorSpeed;
    /**
     * Count of entries in actorSprites for each segment; reset to zero during projection and read
     * in the object pass.
     */
    private static short[] actorAnim;
    private static Sprite2[][] actorSprites;
    /**
     * Count of entries in cardsB for each segment, reset and read the same way as actorAnim.
     */
    private static short[] actorFrames;
    private static Sprite2[][] cardsB;
    /**
     * Screen row above which the road is still unpainted. It starts at 184 each frame and moves up
     * as nearer segments fill rows, and both farther road rows and the backdrop stop at it.
     */
    private static int groundBottom;
    /**
     * Screen x of the left road edge at each projected point.
     */
    private static int[] bulletX;
    /**
     * Screen y of each projected point, rounded to an even row.
     */
    private static int[] bulletY;
    /**
     * Screen road width at each projected point, clamped to 22..518; zero means the point was not
     * projected.
     */
    private static int[] bulletDir;
    private static int rate;
    private static int delay;
    /**
     * Weight for blending a roadside box's side face toward black when its inner side shows.
     */
    private static int glowB;
    /**
     * Weight for blending that side face toward white when the outer side shows.
     */
    private static int glowC;
    private static int[] bulletLife;
    private static short[] bulletAnim;
    private static short[] bulletFrame;
    private static int bannerColorA;
    private static int bannerColorB;
    private static int highlightColor;
    private static int stripeColorB;
    private static int alertColor;
    private static int arrowWidthScale;
    private static int arrowOffsetScale;
    private static int arrowBaseOffset;
    private static int glowColor;
    private static int glowAltColor;
    static Sprite2 player;
    static Sprite2 aiCar;
    static Sprite2 ghostCar;
    /**
     * Five pairs read by the last drawing step: the first is an angle index into sineTable, and
     * the second adds to the line length.
     */
    private static int[][] cloudPositions;
    private static int cloudSpacing;
    /**
     * Horizontal offset subtracted from full-panel x coordinates, so the 176-pixel panel spans
     * -menuPage to 176 - menuPage.
     */
    private static int menuPage;
    /**
     * Vertical shift of the backdrop. Positive values expose a band above row 36 filled with
     * bgColor; negative values expose a band below row 184 filled with accentColor.
     */
    private static int menuRow;
    private static int centerLeft;
    private static int centerRight;
    private static boolean bossActive;
    static boolean hasGhost;
    static boolean bassEnabled;
    static boolean soundOn2;
    /**
     * Draws one frame into screenGraphics. It needs screenGraphics set and the track tables
     * filled; it rewrites the per-frame buffers and cloudSpacing, and calls update on the listed
     * cardsB sprites.
     */
    private static void drawFrame()
    {
        int rx1 = 0;
        int ry1 = 0;
        int rz1 = 0;
        int rx2 = 0;
        int ry2 = 0;
        int rz2 = 0;
        // Projection starts at track index noteIndex, with angle2 as the running heading and rx as
        // the pitch relative to baseAngle. Both index sineTable after wrapping to 0..2047 with the
        // 0x7ff mask; reading at 512 minus an angle gives the value a quarter of that range away.
        int nMapPos = noteIndex;
        int angle2 = angleStep;
        int rx = mapData[nMapPos] - baseAngle;
        // Camera-relative start point: lateral -amplitude, depth -angleDelta, height -camOffsetX.
        int x = -amplitude;
        int y = -angleDelta;
        int z = -camOffsetX;
        // Eye height correction: player speed times the quarter-offset table value at the player's
        // pitch, in 1/4096 units. When the player is on a different index than noteIndex, a
        // quarter of the table value at noteIndex's pitch is added (<< 10 >> 12 divides by 4). The
        // total is subtracted from the start height along with altitudeOffset.
        int pitchOffset = player.speed * DataReader.sineTable[512 - (mapData[player.mapPos] - baseAngle) & 0x7ff] >> 12;
        if(player.mapPos != noteIndex)
            pitchOffset += DataReader.sineTable[512 - (mapData[noteIndex] - baseAngle) & 0x7ff] << 10 >> 12;
        z -= pitchOffset + altitudeOffset;
        int homeScale = cellWidth << 1;
        int ny = 0;
        // Project the next 8 road segments
        for(int i = 0; i < 8; i++)
        {
            actorAnim[i] = 0;
            actorFrames[i] = 0;
            // Step direction: nx lateral from the heading, ny depth from heading times pitch in
            // 12-bit fixed point, nz height from the pitch. The >> 2 below makes each step a
            // quarter of this vector.
            int nx = -DataReader.sineTable[512 - angle2 & 0x7ff];
            ny = (DataReader.sineTable[angle2 & 0x7ff] * DataReader.sineTable[rx & 0x7ff]) >> 12;
            int nz = DataReader.sineTable[512 - rx & 0x7ff];
            indexBase[i] = nMapPos;
            listY[i] = x;
            costTable[i] = y;
            listH[i] = z;
            levelFlags[i] = nx;
            heights[i] = ny;
            colOffsets[i] = nz;
            // The segment's start and end are kept relative to the road's left edge. The final end
            // values outlive the loop and feed the sentinel point at index 8.
            rx1 = x - cellWidth;
            ry1 = y;
            rz1 = z;
            x += nx >> 2;
            y += ny >> 2;
            z += nz >> 2;
            rx2 = x - cellWidth;
            ry2 = y;
            rz2 = z;
            // Width 0 and scale 0 mark the point as not projected unless the segment end reaches
            // depth 500.
            bulletDir[i] = 0;
            actorHp[i] = 0;
            if(ry2 >= 500)
            {
                // Clip the segment against the near plane
                if(ry1 < 500)
                {
                    // Slides the start along the segment to depth 500 by linear interpolation,
                    // e.g. ry1 400, ry2 600, rx1 0, rx2 100 gives rx1 = 100*100/200 = 50. The
                    // divisor is positive because ry2 >= 500 > ry1.
                    rx1 += ((rx2 - rx1) * (500 - ry1)) / (ry2 - ry1);
                    rz1 += ((rz2 - rz1) * (500 - ry1)) / (ry2 - ry1);
                    ry1 = 500;
                }
                // Perspective scale in 1/4096 units; ry1 is at least 500, so the divisor is never
                // zero. With baseSpeed 100 and ry1 1000 the scale is 409600/1000 = 409, so a
                // 200-unit offset maps to 200*409 >> 12 = 19 pixels.
                int nScale = (baseSpeed << 12) / ry1;
                // Screen y is the horizon row angle minus the projected height; screen x is
                // centred on 88, half the 176-pixel panel.
                int scaleY = angle - ((rz1 * nScale) >> 12);
                int scaleX = 88 + ((rx1 * nScale) >> 12);
                int w = (homeScale * nScale) >> 12;
                // Rounds odd rows up to the next even row (101 becomes 102, 100 stays 100), so the
                // two-row strips drawn later line up.
                scaleY++;
                scaleY &= ~1;
                int minWidth = 22;
                // Narrow roads are widened to 22 and shifted left by half the increase to stay
                // centred: w 16 moves x by (16-22) >> 1 = -3. 22 is also the base of the strip
                // image index.
                if(w < minWidth)
                {
                    scaleX += ((w - minWidth) >> 1);
                    w = minWidth;
                } else if(w > 518)
                {
                	// Wide roads are capped at 518, shifting x by half the excess plus a share
                	// scaled by amplitude over the full road width. The cap keeps the strip image
                	// index at most (518-22) >> 3 = 62.
                	int over = w - 518;
                    scaleX += ((over >> 1) + ((over * amplitude) / (cellWidth << 1)));
                    w = 518;
                }
                bulletX[i] = scaleX;
                bulletY[i] = scaleY;
                bulletDir[i] = w;
                actorHp[i] = nScale;
            }
            // Track indexes wrap at lastCommand2. The heading accumulates mapIndex at each new
            // index, while the pitch is recomputed from mapData at each index.
            if(++nMapPos >= lastCommand2)
                nMapPos = 0;
            angle2 += mapIndex[nMapPos];
            rx = mapData[nMapPos] - baseAngle;
        }

        // Index 8 is an end point for segment 7. It is projected only when the last end is past
        // the near plane and the last step moved deeper (ny > 0); otherwise it stays unprojected,
        // and segment 7 is skipped in the road pass.
        bulletDir[8] = 0;
        actorHp[8] = 0;
        if(ry2 >= 500 && ny > 0)
        {
            int nScale1 = (baseSpeed << 12) / ry2;
            int scaleY1 = angle - ((rz2 * nScale1) >> 12);
            int scaleX1 = 88 + ((rx2 * nScale1) >> 12);
            int w1 = (homeScale * nScale1) >> 12;
            scaleY1++;
            scaleY1 &= ~1;
            listY[8] = x;
            costTable[8] = y;
            listH[8] = z;
            int minWidth1 = 22;
            if(w1 < minWidth1)
            {
                scaleX1 += (w1 - minWidth1) >> 1;
                w1 = minWidth1;
            }
            bulletX[8] = scaleX1;
            bulletY[8] = scaleY1;
            bulletDir[8] = w1;
            actorHp[8] = nScale1;
        }
        setPanelClip();
        // nLeft and nRight remember the previous segment's lane bits. flag marks a wall or verge
        // run in progress, so side flags and edge positions carry across segments until the run
        // ends.
        int nLeft = 0;
        int nRight = 0;
        int edgeLeftX = 0;
        int edgeRightX = 0;
        boolean flag = false;
        boolean leftEdge = false;
        boolean rightEdge = false;
        // idx walks the track from noteIndex in step with i.
        int idx = noteIndex;
        groundBottom = 184;
        int topY = 184;

        // Open window, which starts as the full panel and narrows as walls cover columns; cr is
        // its right edge.
        int cx = 0 - menuPage;
        int cw = 176;
        int cr = cx + cw;
        screenGraphics.setColor(0xff0000);
        setPanelClip();
        for(int i = 0; i < 8; i++)
        {
            boolean leftFilled = false;
            boolean rightFilled = false;
            // A segment is painted only with both ends projected; otherwise only idx advances,
            // keeping it aligned with i.
            if(bulletDir[i] == 0 || bulletDir[i + 1] == 0)
            {
                if(++idx >= lastCommand2)
                    idx = 0;
                continue;
            }
            // Records the window and bottom row as they stand before this segment is painted, for
            // the far-to-near object pass.
            actorAtk[i] = topY;
            actorDef[i] = cx;
            actorSpeed[i] = cw;
            int x1 = bulletX[i];
            int y1 = bulletY[i];
            int w1 = bulletDir[i];
            int x2 = bulletX[i + 1];
            int y2 = bulletY[i + 1];
            int w2 = bulletDir[i + 1];
            // Bits 2-3 and 4-5 of the track byte give how many width units are trimmed from the
            // left and right of the road.
            int nLeftL = (levelBytes[idx] >> 2) & 3;
            int nRightL = (levelBytes[idx] >> 4) & 3;
            int nWLeft;
            int nXRight;
            int nWRight;
            int nXLeft;
            if(nLeftL > 0 || nRightL > 0)
            {
                // If the trimming covers the whole width, the road collapses to zero width at its
                // centre. Otherwise, e.g. w1 120, byteValue 6, nLeftL 1, nRightL 2: unit 20, start
                // x1 + 20, width 120 - 60 = 60.
                if(nLeftL + nRightL >= byteValue)
                {
                    nXLeft = x1 + (w1 >> 1);
                    nXRight = x2 + (w2 >> 1);
                    nWLeft = 0;
                    nWRight = 0;
                } else
                {
                    int unitsPerLeft = w1 / byteValue;
                    int unitsPerRight = w2 / byteValue;
                    int leftShiftFactor = unitsPerLeft * nLeftL;
                    int rightShiftFactor = unitsPerRight * nLeftL;
                    nXLeft = x1 + leftShiftFactor;
                    nWLeft = w1 - (leftShiftFactor + (unitsPerLeft * nRightL));
                    nXRight = x2 + rightShiftFactor;
                    nWRight = w2 - (rightShiftFactor + (unitsPerRight * nRightL));
                }
            } else
            {
                nXLeft = x1;
                nXRight = x2;
                nWLeft = w1;
                nWRight = w2;
            }
            // A change of lane bits ends the current run, so the next wall or verge reads its side
            // flags again.
            if(nLeftL != nLeft || nRightL != nRight)
                flag = false;
            nLeft = nLeftL;
            nRight = nRightL;
            // The top two bits of the track type pick the kind: 128 (0x80) walls, 64 (0x40) edged
            // verges, and 192 (0xC0) bands drawn in the object pass. Bit 0x20 ends a run after
            // this segment.
            int segType = animBytes[idx];
            // Painting needs the near row at or below 36 and the far row at or above 184.
            if(y1 >= 36 && y2 <= 184)
            {
                int nZ;
                // Fog intensity
                int nFog;
                // Example: fogStart 4096 and depth 6144 give ((2048) << 8) / 4096 = 128, half the
                // full weight of 256.
                if((nZ = costTable[i]) > fogStart)
                    nFog = ((nZ - fogStart) << 8) / (8192 - fogStart);
                else
                    nFog = 0;

                // Walls fill from row 36 down to groundBottom on the sides flagged by bits 0 and
                // 1, then narrow the window to the span between them. Even and odd indexes
                // alternate colours.
                if((segType & 0xc0) == 128)
                {
                    if(!flag)
                    {
                        leftEdge = (segType & 1) != 0;
                        rightEdge = (segType & 2) != 0;
                    }
                    int wallColor = (idx & 1) == 0 ? glowColor : glowAltColor;
                    wallColor = blendColor(fogColor, wallColor, nFog);
                    screenGraphics.setColor(wallColor);
                    int yb = groundBottom;

                    // The left wall covers up to the larger of the two edge x values. When the
                    // edge moves left going away, this segment's recorded window is also moved to
                    // that edge.
                    if(leftEdge)
                    {
                        int minX;
                        int maxX;
                        if(nXLeft < nXRight)
                        {
                            minX = nXLeft;
                            maxX = nXRight;
                        } else
                        {
                            minX = nXRight;
                            maxX = nXLeft;
                            if(nXLeft > cx)
                            {
                                actorSpeed[i] += actorDef[i] - maxX;
                                actorDef[i] = maxX;
                            }
                        }
                        if(maxX > cr)
                            maxX = cr;
                        if(maxX > cx)
                        {
                            // At the start of a run, or at the nearest segment, the wall reaches
                            // the panel's left edge so nothing shows beyond the road side.
                            if(!flag || i == 0)
                                minX = 0 - menuPage;
                            if(minX < cx)
                                minX = cx;
                            screenGraphics.fillRect(minX, 36, maxX - minX, yb - 36);
                            cw += cx - maxX;
                            cx = maxX;
                        }
                        leftFilled = true;
                    }
                    // Mirror of the left wall: it covers from the smaller right edge x to the
                    // window's right side and shrinks the window width to stop there.
                    if(rightEdge)
                    {
                        int maxX = nXLeft + nWLeft;
                        int minX;
                        if((minX = nXRight + nWRight) > maxX)
                        {
                            int swap = maxX;
                            maxX = minX;
                            minX = swap;
                            if(swap < cr)
                                actorSpeed[i] = minX - actorDef[i];
                        }
                        if(minX < cx)
                            minX = cx;
                        if(minX < cr)
                        {
                            if(!flag || i == 0)
                                maxX = 176 - menuPage;
                            if(maxX > cr)
                                maxX = cr;
                            screenGraphics.fillRect(minX, 36, maxX - minX, yb - 36);
                            cw = minX - cx;
                        }
                        rightFilled = true;
                    }
                    flag = true;
                }
                cr = cx + cw;
                // When the far end sits lower on screen than the near end, the segment faces away
                // and is not painted. topY is instead raised to that row, limiting object clipping
                // for this segment.
                if(y1 < y2)
                {
                    if(y1 < topY)
                        topY = y1 + 1;
                    actorAtk[i] = topY;
                } else
                {
                    if(y1 >= y2)
                    {
                        int fillStartY = y1;
                        // Painting starts no lower than just above groundBottom, so rows painted
                        // for nearer segments are not painted again; the far row is held at 36 or
                        // below.
                        if(y1 >= groundBottom)
                            fillStartY = groundBottom - 2;
                        else if(fillStartY >= 184)
                            fillStartY = 182;
                        if(y2 < 36)
                            y2 = 36;
                        // Rows are painted only if some remain and the window still has width.
                        if(fillStartY >= y2 && actorSpeed[i] > 0)
                        {
                            // Base fill alternates between hudColor and hudShadowColor by index
                            // parity, blended toward roadColor by the fog weight.
                            int roadFill = ((idx & 1) == 0 ? hudColor : hudShadowColor);
                            roadFill = blendColor(roadColor, roadFill, nFog);
                            if((segType & 0xc0) == 64)
                            {
                                // hType picks the verge colour pair, the verge width in track
                                // units (edgeWeights), and the sides (compressedB bits 0 and 1).
                                // At the start of a run, the near edges are placed from this
                                // segment's scale. Each segment then moves them to its far end, so
                                // consecutive verges join.
                                int hType = segType & 0xf;
                                int edgeColor = blendColor(fogColor, edgeColors[hType][idx & 1], nFog);
                                int edgeWidth = edgeWeights[hType];
                                int nextScale = actorHp[i + 1];
                                if(!flag)
                                {
                                    leftEdge = false;
                                    rightEdge = false;
                                    byte edgeFlags = compressedB[hType];
                                    int startOffset = edgeWidth * actorHp[i] >> 12;
                                    if((edgeFlags & 1) != 0)
                                    {
                                        edgeLeftX = nXLeft - startOffset;
                                        leftEdge = true;
                                    }
                                    if((edgeFlags & 2) != 0)
                                    {
                                        edgeRightX = nXLeft + nWLeft + startOffset;
                                        rightEdge = true;
                                    }
                                    flag = true;
                                }
                                int endOffset = edgeWidth * nextScale >> 12;
                                int leftLimit = 0;
                                if(leftEdge)
                                {
                                    int prevEdge = edgeLeftX;
                                    int newEdge;
                                    // The left verge between the previous and new edge x is a
                                    // triangle. If its near corner lies left of the window, it is
                                    // moved along the triangle's edge to the window side, and its
                                    // row is interpolated to match.
                                    edgeLeftX = newEdge = nXRight - endOffset;
                                    int farX = newEdge;
                                    int nearX = prevEdge;
                                    int nearY = y1;
                                    int cornerX;
                                    int cornerY;
                                    int innerX;
                                    if(farX > nearX)
                                    {
                                        if(nearX < cx)
                                        {
                                            nearY = y2 + (y1 - y2) * (cx - farX) / (nearX - farX) + 1;
                                            nearX = cx;
                                        }
                                        cornerX = nearX;
                                        cornerY = y2;
                                        innerX = farX;
                                    } else
                                    {
                                        if(farX < cx)
                                            farX = cx;
                                        cornerX = farX;
                                        cornerY = y1;
                                        innerX = nearX;
                                    }
                                    int max;
                                    // Road fill runs from the triangle's corner to 4 pixels inside
                                    // the road. Verge colour covers the triangle and the rectangle
                                    // from the window's left edge to the corner.
                                    if((max = Math.max(nXLeft + 4, nXRight + 4)) > cx)
                                    {
                                        if(max > innerX)
                                        {
                                            screenGraphics.setColor(roadFill);
                                            screenGraphics.fillRect(cornerX, y2, max - cornerX, y1 - y2);
                                        }
                                        screenGraphics.setColor(edgeColor);
                                        if(innerX > cx)
                                            screenGraphics.fillTriangle(nearX, nearY, farX, y2, cornerX, cornerY);
                                        if(cornerX > cx)
                                            screenGraphics.fillRect(cx, y2, cornerX - cx, y1 - y2);
                                    }
                                    leftFilled = true;
                                    // leftLimit keeps the right side's road fill from painting
                                    // over the left verge.
                                    leftLimit = Math.max(nXLeft, nXRight);
                                }
                                if(rightEdge)
                                {
                                    int prevEdge = edgeRightX;
                                    int newEdge;
                                    // Right verge, mirrored against the window's right edge cr.
                                    edgeRightX = newEdge = nXRight + nWRight + endOffset;
                                    int farX = newEdge;
                                    int nearX = prevEdge;
                                    int nearY = y1;
                                    int cornerX;
                                    int innerX;
                                    int cornerY;
                                    if(farX < nearX)
                                    {
                                        if(nearX > cr)
                                        {
                                            nearY = y2 + (y1 - y2) * (cr - farX) / (nearX - farX) + 1;
                                            nearX = cr;
                                        }
                                        cornerX = nearX;
                                        innerX = farX;
                                        cornerY = y2;
                                    } else
                                    {
                                        if(farX > cr)
                                            farX = cr;
                                        cornerX = farX;
                                        innerX = nearX;
                                        cornerY = y1;
                                    }
                                    int min;
                                    if((min = Math.min(nXLeft + nWLeft - 4, nXRight + nWRight - 4)) < cr)
                                    {
                                        if(min < innerX)
                                        {
                                            screenGraphics.setColor(roadFill);
                                            if(min < leftLimit)
                                                min = leftLimit;
                                            screenGraphics.fillRect(min, y2, cornerX - min, y1 - y2);
                                        }
                                        screenGraphics.setColor(edgeColor);
                                        if(innerX < cr)
                                            screenGraphics.fillTriangle(nearX, nearY, farX, y2, cornerX, cornerY);
                                        if(cornerX < cr)
                                            screenGraphics.fillRect(cornerX, y2, cr - cornerX, y1 - y2);
                                    }
                                    rightFilled = true;
                                }
                            }
                            // Sides without a wall or verge get the base fill between the window
                            // edge and 4 pixels inside the road edge, limited to the window.
                            if(!leftFilled)
                            {
                                int min = Math.min(Math.max(nXLeft, nXRight) + 4, cr);
                                if(cx < min)
                                {
                                    screenGraphics.setColor(roadFill);
                                    screenGraphics.fillRect(cx, y2, min - cx, y1 - y2);
                                }
                            }
                            if(!rightFilled)
                            {
                                int max = Math.max(Math.min(nXLeft + nWLeft, nXRight + nWRight) - 4, cx);
                                if(cr > max)
                                {
                                    screenGraphics.setColor(roadFill);
                                    screenGraphics.fillRect(max, y2, cr - max, y1 - y2);
                                }
                            }
                            // 16.16 fixed-point steps per screen row
                            int f10 = (x2 - x1 << 16) / (y2 - y1 - 1);
                            // y1 >= y2 here, so the divisor y2 - y1 - 1 is at most -1. The steps
                            // are negative, and subtracting them while the row moves up makes x
                            // and width move from the near end toward the far end.
                            int f11 = (w2 - w1 << 16) / (y2 - y1 - 1);
                            // Start values are shifted from the near end to fillStartY, which may
                            // sit above y1 when groundBottom cut it.
                            int xStart = (x1 << 16) + ((fillStartY - y1) * f10);
                            int wStart = (w1 << 16) + ((fillStartY - y1) * f11);
                            int deltaX = f10 << 1;
                            int deltaW = f11 << 1;
                            // Textured rows are drawn only when lane trimming leaves some width;
                            // otherwise the segment just lifts groundBottom to its far row.
                            if(nLeftL + nRightL < byteValue)
                            {
                                // Strip images alternate by index parity. Each row draws a 2-pixel
                                // band from image (width - 22) >> 3; width 100 uses image 9. The
                                // band is centred on the road and trimmed by imageOffsets units
                                // per lane bit.
                                Image busImages[] = buttonImages[idx & 1];
                                while(fillStartY >= y2)
                                {
                                    int rowWidth = wStart >> 16;
                                    int _imageIndex = rowWidth - 22 >> 3;
                                    int _width = busImages[_imageIndex].getWidth();
                                    int rowX = (xStart >> 16) - (_width - rowWidth >> 1);
                                    int _srcX = imageOffsets[_imageIndex] * nLeftL;
                                    int _drawX = rowX + _srcX;
                                    int _drawWidth = _width - (_srcX + imageOffsets[_imageIndex] * nRightL);
                                    int overflow;
                                    // Cuts the band to this segment's window: overflow on the left
                                    // moves the source start right, overflow on the right shortens
                                    // the band.
                                    if((overflow = _drawX - actorDef[i]) < 0)
                                    {
                                        _drawWidth += overflow;
                                        _srcX -= overflow;
                                        _drawX = actorDef[i];
                                    }
                                    if((overflow = actorDef[i] + actorSpeed[i] - (_drawX + _drawWidth)) < 0)
                                        _drawWidth += overflow;
                                    if(_drawWidth > 0)
                                        screenGraphics.drawRegion(busImages[_imageIndex], _srcX, 0, _drawWidth, 2, 0, _drawX, fillStartY, 20);
                                    fillStartY -= 2;
                                    xStart -= deltaX;
                                    wStart -= deltaW;
                                }
                                // groundBottom becomes the last painted row, so the next, farther
                                // segment paints above it.
                                groundBottom = fillStartY + 2;
                            } else
                            {
                                groundBottom = y2;
                            }
                        }
                    }
                }
            }
            if(++idx >= lastCommand2)
                idx = 0;
            if((segType & 0x20) != 0)
                flag = false;
        }
        // The window left after all road painting bounds the backdrop.
        actorDef[8] = cx;
        actorSpeed[8] = cw;

        setPanelClip();
        int spriteh = currentSprite.heightAt(0);
        int carBase;
        // The currentSprite band at row bufferS is cut so it never reaches below groundBottom.
        if((carBase = bufferS + spriteh) > groundBottom)
        {
            spriteh = groundBottom - bufferS;
            carBase = groundBottom;
        }
        if(actorSpeed[8] > 0)
        {
            setPanelClip();
            if(menuRow > 0)
            {
                screenGraphics.setColor(bgColor);
                screenGraphics.fillRect(0 - menuPage, 36 - menuRow, 176, menuRow);
            } else
            if(menuRow < 0)
            {
                screenGraphics.setColor(accentColor);
                screenGraphics.fillRect(0 - menuPage, 184, 176, -menuRow);
            }
            // Everything after this clip is limited to the final window.
            screenGraphics.clipRect(actorDef[8], 36, actorSpeed[8], 148);
            int bgh = background.getHeight();
            int bgBase;
            // The background band from row bufferP is cut at groundBottom. A gap between its
            // bottom and the sprite band's bottom gets borderColor; otherwise the background is
            // cut at the sprite band's bottom.
            if((bgBase = bufferP + bgh) > groundBottom)
            {
                bgh = groundBottom - bufferP;
                bgBase = groundBottom;
            }
            if(bufferP > 36)
            {
                screenGraphics.setColor(bgColor);
                screenGraphics.fillRect(0 - menuPage, 36, 176, Math.min(bufferP, groundBottom) - 36);
            }
            if(bgBase < carBase)
            {
                screenGraphics.setColor(borderColor);
                fillClippedRect(0 - menuPage, bgBase, 176, carBase - bgBase);
            } else
            {
                bgh = carBase - bufferP;
            }
            if(bgh > 0)
            {
                // Horizontal wrap: with carShift 40, source columns 0..135 go to x 40 and columns
                // 136..175 go to x 0.
                screenGraphics.drawRegion(background, 0, 0, 176 - carShift, bgh, 0, carShift - menuPage, bufferP, 0);
                screenGraphics.drawRegion(background, 176 - carShift, 0, carShift, bgh, 0, -menuPage, bufferP, 0);
            }
            if(spriteh > 0)
            {
                int nx1;
                int nw1;
                // The sprite is drawn twice, at countQ and 176 pixels to its left, each clipped to
                // its part of the window, so the scrolling view wraps.
                if(menuPage + 176 < actorDef[8])
                {
                    nx1 = actorDef[8];
                    nw1 = 0;
                } else
                {
                    nx1 = Math.max(actorDef[8], countQ - menuPage);
                    nw1 = Math.min(actorDef[8] + actorSpeed[8], menuPage + 176) - nx1;
                }
                screenGraphics.setClip(nx1, bufferS, nw1, spriteh);
                if(nw1 > 0)
                    currentSprite.drawAt(screenGraphics, 0, countQ - menuPage + 88, bufferS, 0);
                int nx;
                int nw;
                if(countQ - menuPage < actorDef[8])
                {
                    nx = actorDef[8];
                    nw = 0;
                } else
                {
                    nx = Math.max(actorDef[8], -menuPage);
                    nw = Math.min(actorDef[8] + actorSpeed[8], countQ - menuPage) - nx;
                }
                screenGraphics.setClip(nx, bufferS, nw, spriteh);
                if(nw > 0)
                    currentSprite.drawAt(screenGraphics, 0, -176 + countQ - menuPage + 88, bufferS, 0);
                screenGraphics.setClip(actorDef[8], 36, actorSpeed[8], 148);
            }
            // Rows between the sprite band and groundBottom are filled with roadColor.
            if(carBase < groundBottom)
            {
                screenGraphics.setColor(roadColor);
                screenGraphics.fillRect(0 - menuPage, carBase, 176, groundBottom - carBase);
            }
        }
        // Cars are registered with addSegment after every window is final and before the pass that
        // reads the per-segment sprite lists. aiCar and ghostCar are added only when their flags
        // are set and gameState2 is not 3.
        if(bassEnabled && gameState2 != 3)
            addSegment(aiCar);
        if(bossActive && gameState2 != 3)
            addSegment(ghostCar);
        addSegment(player);
        int edgeLeftCur = 0;
        int edgeRightCur = 0;
        int lastTileY = 0;
        boolean useColorA = false;
        // Horizontal offset for the line ends drawn at the very end of the frame.
        cloudSpacing = (listY[3] - listY[0]) / 10;
        // Draw segments back to front
        for(int i = 7; i >= 0; i--)
        {
            setPanelClip();
            // Each segment is clipped to the window and bottom row recorded in the road pass, so
            // objects behind nearer walls or rises are hidden.
            screenGraphics.clipRect(actorDef[i], 36, actorSpeed[i], actorAtk[i] - 36);
            int segIndex = indexBase[i];
            int tileX = listY[i];
            int tileZ = costTable[i];
            int tileH = listH[i];
            int projScale = actorHp[i];
            int nFog;
            if(tileZ > fogStart)
                nFog = ((tileZ - fogStart) << 8) / (8192 - fogStart);
            else
                nFog = 0;
            // Marker quads across the road at index 0 (unless gameState2 is 5), and at centerLeft
            // and centerRight in green and red, beyond depth 500.
            if((gameState2 != 5 && segIndex == 0 || segIndex == centerLeft || segIndex == centerRight) && tileZ > 500)
            {
                int color;
                if(segIndex == centerLeft)
                    color = 0x00ff00;
                else
                if(segIndex == centerRight)
                    color = 0xff0000;
                else
                    color = 0xbbbdc5;
                if(nFog > 0)
                    color = blendColor(fogColor, color, nFog);
                // The quad spans lane positions from the lane bits times the lane width. Its near
                // edge is at depth costTable[i], and its far edge is pushed deeper by
                // toPixels(heights[i] * 30).
                int half = byteValue >> 1;
                int laneLeft = levelBytes[i] & 3;
                int laneRight = levelBytes[i] >> 2 & 3;
                int laneWidth = (cellWidth << 1) / byteValue;
                int ux1 = listY[i] + (half - laneLeft) * -laneWidth;
                int ux2 = listY[i] + (half - laneRight) * laneWidth;
                int sc1;
                // Depth zero is replaced by 1 so it can serve as a divisor.
                if((sc1 = costTable[i]) == 0)
                    sc1 = 1;
                int scale1 = DataReader.scaleFor(baseSpeed) / sc1;
                int sx11 = 88 + DataReader.toPixels(ux1 * scale1);
                int sx12 = 88 + DataReader.toPixels(ux2 * scale1);
                int sy1 = angle - DataReader.toPixels(listH[i] * scale1);
                int sx21;
                if((sx21 = DataReader.toPixels(heights[i] * 30) + costTable[i]) == 0)
                    sx21 = 1;
                int scale2 = DataReader.scaleFor(baseSpeed) / sx21;
                int sx21b = 88 + DataReader.toPixels(ux1 * scale2);
                int sx22 = 88 + DataReader.toPixels(ux2 * scale2);
                int sy2 = angle - DataReader.toPixels(listH[i] * scale2);
                screenGraphics.setColor(color);
                // With player.shield below 1, the marker at index 0 is drawn 20 pixels higher.
                if(gameState2 != 5 && segIndex == 0 && player.shield < 1)
                {
                    screenGraphics.fillTriangle(sx11, sy1 - 20, sx21b, sy2 - 20, sx22, sy2 - 20);
                    screenGraphics.fillTriangle(sx11, sy1 - 20, sx22, sy2 - 20, sx12, sy1 - 20);
                } else
                {
                    screenGraphics.fillTriangle(sx11, sy1, sx21b, sy2, sx22, sy2);
                    screenGraphics.fillTriangle(sx11, sy1, sx22, sy2, sx12, sy1);
                }
            }
            if(segIndex == 0 && tileZ > 500)
            {
                // Two black vertical lines at both road edges, rising 800 height units above the
                // road surface.
                int shadowTop = tileH + 800;
                int shadowX1 = bulletX[i];
                int shadowX2 = shadowX1 + bulletDir[i];
                int shadowY = angle - ((shadowTop * projScale) >> 12);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(shadowX1, shadowY, shadowX1, bulletY[i]);
                screenGraphics.drawLine(shadowX2, shadowY, shadowX2, bulletY[i]);
            }
            byte type;
            // Band segments. The pass runs far to near, so edgeLeftCur, edgeRightCur and lastTileY
            // hold the previous, farther band, and useColorA says one exists to join.
            if((type = animBytes[segIndex]) != 0 && (type & 0xc0) == 192)
            {
                int bx1;
                int bx2;
                int by;
                // At the nearest segment the band spans the whole panel and starts at row 36.
                if(i == 0)
                {
                    bx1 = 0 - menuPage;
                    bx2 = 176 - menuPage;
                    by = 36;
                } else
                {
                    bx1 = bulletX[i];
                    bx2 = bx1 + bulletDir[i];
                    by = angle - (((tileH + arrowBaseOffset) * projScale) >> 12);
                }
                if(useColorA)
                {
                    int color1;
                    int color2;
                    if((segIndex & 1) == 0)
                    {
                        color1 = bannerColorA;
                        color2 = bannerColorB;
                    } else
                    {
                        color1 = highlightColor;
                        color2 = stripeColorB;
                    }
                    if(nFog > 0)
                    {
                        color1 = blendColor(fogColor, color1, nFog);
                        color2 = blendColor(fogColor, color2, nFog);
                    }
                    // Fills the top strip between this band's and the farther band's heights, plus
                    // the side strips outside the farther band down to the next point's row.
                    int edge = bulletY[i + 1];
                    screenGraphics.setColor(color2);
                    fillClippedRect(bx1, by, bx2 - bx1, lastTileY - by);
                    screenGraphics.setColor(color1);
                    fillClippedRect(bx1, lastTileY, edgeLeftCur - bx1, edge - lastTileY);
                    fillClippedRect(edgeRightCur, lastTileY, bx2 - edgeRightCur, edge - lastTileY);
                }
                edgeLeftCur = bx1;
                edgeRightCur = bx2;
                lastTileY = by;
                useColorA = true;
                // Flag 0x10 adds two side posts and a top beam extended by arrowOffsetScale
                // relative to arrowBaseOffset. It clears useColorA, so the next band does not join
                // to this one.
                if((type & 0x10) != 0)
                {
                    int wtop = ((bx2 - bx1) * arrowWidthScale) >> 10;
                    int by2 = bulletY[i];
                    int poleTop = by - ((by2 - by) * arrowOffsetScale) / arrowBaseOffset;
                    int color3 = alertColor;
                    if(nFog > 0)
                        color3 = blendColor(fogColor, color3, nFog);
                    screenGraphics.setColor(color3);
                    fillClippedRect(bx1 - wtop, poleTop, wtop, by2 - poleTop);
                    fillClippedRect(bx2, poleTop, wtop, by2 - poleTop);
                    fillClippedRect(bx1, poleTop, bx2 - bx1, by - poleTop);
                    useColorA = false;
                }
            }
            short cell;
            if((cell = itemData[segIndex]) != 0 && tileZ > 500)
            {
                // High nibble 0x3000 draws a vector model. The low 11 bits pick maps[idxIn] with
                // compressedA[idxIn] lines, and bit 0x800 mirrors every x offset.
                if((cell & 0xf000) == 0x3000 && i != 0 && i < 15)
                {
                    boolean mirror = (cell & 0x800) != 0;
                    int idxIn = cell & 0x7ff;
                    int color = 0x0;
                    for(int cy = 0; cy < compressedA[idxIn]; cy++)
                    {
                        short line[];
                        if((line = maps[idxIn][cy])[0] == 0)
                        {
                            // Line kind 0 sets the colour from line[1], line[2], line[3] as red,
                            // green and blue bytes.
                            color = line[3] + (line[2] << 8) + (line[1] << 16);
                            if(nFog != 0)
                                color = blendColor(fogColor, color, nFog);
                        } else
                        if(line[0] == 1)
                        {
                            int bx1;
                            int bx2;
                            int bz1;
                            int bz2;
                            // Line kind 1 is a rectangle placed relative to this segment's point
                            // and projected with its scale.
                            bz1 = line[2] + tileH;
                            bz2 = bz1 + line[4];
                            if(mirror)
                            {
                                bx2 = -line[1];
                                bx1 = bx2 - line[3];
                                bx2 += tileX;
                                bx1 += tileX;
                            } else
                            {
                                bx1 = line[1];
                                bx2 = bx1 + line[3];
                                bx1 += tileX;
                                bx2 += tileX;
                            }
                            bx1 = 88 + ((bx1 * projScale) >> 12);
                            bx2 = 88 + ((bx2 * projScale) >> 12);
                            bz1 = angle - ((bz1 * projScale) >> 12);
                            bz2 = angle - ((bz2 * projScale) >> 12);
                            screenGraphics.setColor(color);
                            fillClippedRect(bx1, bz2, bx2 - bx1, bz1 - bz2);
                        } else
                        if(line[0] == 2)
                        {
                            int off1 = line[2];
                            int off2 = line[4];
                            int off3 = line[6];
                            // Line kind 2 is a triangle whose vertices can sit on other segments.
                            // The bits from 14 up give a segment offset added to i, and the low 13
                            // bits a height above that segment. Each vertex needs an index below 8
                            // and a nonzero scale.
                            int idxA = i + (off1 >> 14);
                            int idxB = i + (off2 >> 14);
                            int idxC = i + (off3 >> 14);
                            if(idxA < 8 && idxB < 8 && idxC < 8)
                            {
                                int sA = actorHp[idxA];
                                int sB = actorHp[idxB];
                                int sC = actorHp[idxC];
                                if(sA != 0 && sB != 0 && sC != 0)
                                {
                                    int aBX = off1 & 0x1fff;
                                    int aBZ = off2 & 0x1fff;
                                    int aCX = off3 & 0x1fff;
                                    aBX += listH[idxA];
                                    aBZ += listH[idxB];
                                    aCX += listH[idxC];
                                    int xA;
                                    int xB;
                                    int xC;
                                    if(mirror)
                                    {
                                        xA = -line[1];
                                        xB = -line[3];
                                        xC = -line[5];
                                        xA += listY[idxA];
                                        xB += listY[idxB];
                                        xC += listY[idxC];
                                    } else
                                    {
                                        xA = line[1];
                                        xB = line[3];
                                        xC = line[5];
                                        xA += listY[idxA];
                                        xB += listY[idxB];
                                        xC += listY[idxC];
                                    }

                                    xA = 88 + ((xA * sA) >> 12);
                                    xB = 88 + ((xB * sB) >> 12);
                                    xC = 88 + ((xC * sC) >> 12);
                                    aBX = angle - ((aBX * sA) >> 12);
                                    aBZ = angle - ((aBZ * sB) >> 12);
                                    aCX = angle - ((aCX * sC) >> 12);
                                    screenGraphics.setColor(color);
                                    drawTriangle(xA, aBX, xB, aBZ, xC, aCX);
                                }
                            }
                        } else
                        if(line[0] == 3)
                        {
                            int off1 = line[2];
                            int off2 = line[4];
                            // Line kind 3 is a line between two such vertices, which may also use
                            // the end point at index 8.
                            int idxA = i + (off1 >> 14);
                            int idxB = i + (off2 >> 14);
                            if(idxA <= 8 && idxB <= 8)
                            {
                                int sA = actorHp[idxA];
                                int sB = actorHp[idxB];
                                if(sA != 0 && sB != 0)
                                {
                                    int aBX = off1 & 0x1fff;
                                    int aCX = off2 & 0x1fff;
                                    aBX += listH[idxA];
                                    aCX += listH[idxB];
                                    int xA;
                                    int xB;
                                    if(mirror)
                                    {
                                        xA = -line[1];
                                        xB = -line[3];
                                        xA += listY[idxA];
                                        xB += listY[idxB];
                                    } else
                                    {
                                        xA = line[1];
                                        xB = line[3];
                                        xA += listY[idxA];
                                        xB += listY[idxB];
                                    }

                                    xA = 88 + ((xA * sA) >> 12);
                                    xB = 88 + ((xB * sB) >> 12);
                                    aBX = angle - ((aBX * sA) >> 12);
                                    aCX = angle - ((aCX * sB) >> 12);
                                    screenGraphics.setColor(color);
                                    screenGraphics.drawLine(xA, aBX, xB, aCX);
                                }
                            }
                        }
                    }
                }
                if((cell & 0xf000) == 8192)
                {
                    if(i >= 7)
                        continue;
                    boolean mirror = (cell & 0x800) != 0;
                    int idxIn = cell & 0x7ff;
                    // High nibble 0x2000 is a box beside the road, offset by cellWidth + rate,
                    // with width bulletAnim and height bulletFrame. Its base colour bulletLife is
                    // darkened by delay.
                    int bx1 = cellWidth + rate;
                    int bx2 = bulletAnim[idxIn];
                    if(mirror)
                        bx1 = -bx1 - bx2;
                    bx2 += bx1;
                    int scrX1 = 88 + (((tileX + bx1) * projScale) >> 12);
                    int scrX2 = 88 + (((tileX + bx2) * projScale) >> 12);
                    int scrY1 = angle - (((tileH + bulletFrame[idxIn]) * projScale) >> 12);
                    int scrY2 = angle - ((tileH * projScale) >> 12);
                    int nextProj = actorHp[i + 1];
                    int nextZ = listH[i + 1];
                    int nextScrY1 = angle - (((nextZ + bulletFrame[idxIn]) * nextProj) >> 12);
                    int nextScrY2 = angle - ((nextZ * nextProj) >> 12);
                    int color = blendColor(bulletLife[idxIn], 0, delay);
                    if(nFog != 0)
                        color = blendColor(fogColor, color, nFog);
                    screenGraphics.setColor(color);
                    fillClippedRect(scrX1, scrY1, scrX2 - scrX1, scrY2 - scrY1);
                    int nextX1 = 88 + (((listY[i + 1] + bx2) * nextProj) >> 12);
                    int nextX2 = 88 + (((listY[i + 1] + bx1) * nextProj) >> 12);
                    // Which side face shows depends on whether the next segment's outer x lies
                    // beyond this one's; each face is drawn as two triangles.
                    if(nextX1 > scrX2)
                    {
                        color = blendColor(bulletLife[idxIn], 0xffffff, glowC);
                        if(nFog != 0)
                            color = blendColor(fogColor, color, nFog);
                        screenGraphics.setColor(color);
                        drawTriangle(scrX2, scrY1, nextX1, nextScrY1, scrX2, scrY2);
                        drawTriangle(nextX1, nextScrY1, scrX2, scrY2, nextX1, nextScrY2);
                    } else
                    {
                        color = blendColor(bulletLife[idxIn], 0, glowB);
                        if(nFog != 0)
                            color = blendColor(fogColor, color, nFog);
                        screenGraphics.setColor(color);
                        drawTriangle(nextX2, nextScrY1, scrX1, scrY1, nextX2, nextScrY2);
                        drawTriangle(scrX1, scrY1, nextX2, nextScrY2, scrX1, scrY2);
                    }
                }
                if(hasGhost && (cell & 0xf000) == 0x1000)
                {
                    boolean mirror = (cell & 0x800) != 0;
                    int idxIn = cell & 0x7ff;
                    // Sprite items (0x1000 with hasGhost, 0x4000 with soundOn2) sit at an
                    // enemyData offset and a spriteOffsets height for their frame.
                    short ghostX = enemyData[idxIn];
                    int frame = itemIndex[idxIn] & 0xff;
                    int bx1 = ghostX + tileX;
                    int bx2 = spriteOffsets[frame] + tileH;
                    // Scale is capped at 4096, which is full size. With angleBase 0 and tileZ 1280
                    // it is (640 << 12) / 1280 = 2048, half size. tileZ is above 500 here, so the
                    // divisor is nonzero.
                    int spriteScale = Math.min(4096, (640 + angleBase << 12) / tileZ);
                    int sx = 88 + ((bx1 * projScale) >> 12);
                    int sy = angle - ((bx2 * projScale) >> 12);
                    int slot = frameSlot(cell & 0x7ff);
                    // The sprite is drawn only while the count at its slot is zero.
                    if(frameCounts[slot] == 0)
                        drawSprite(frame + 10, spriteScale, sx, sy, mirror ? 1 : 0);
                }
                if(soundOn2 && (cell & 0xf000) == 0x4000)
                {
                    boolean mirror = (cell & 0x800) != 0;
                    int idxIn = cell & 0x7ff;
                    short ghostX = enemyData[idxIn];
                    int frame = itemIndex[idxIn] & 0xff;
                    int bx1 = ghostX + tileX;
                    int bx2 = spriteOffsets[frame] + tileH;
                    int spriteScale = Math.min(4096, (640 + angleBase << 12) / tileZ);
                    int sx = 88 + ((bx1 * projScale) >> 12);
                    int sy = angle - ((bx2 * projScale) >> 12);
                    int slot = cueIndex(cell & 0x7ff);
                    if(cueIndices[slot] == 0)
                        drawSprite(frame + 10, spriteScale, sx, sy, mirror ? 1 : 0);
                }
            }
            if(i <= 12)
            {
                // Calls update on this segment's cardsB entries, then draw on its actorSprites
                // entries, inside the segment's clip.
                Sprite2[] n = cardsB[i];
                short n4 = actorFrames[i];
                for(int n2 = 0; n2 < n4; n2++)
                    n[n2].update();

                Sprite2[] front = actorSprites[i];
                short n5 = actorAnim[i];
                for(int n3 = 0; n3 < n5; n3++)
                    front[n3].draw();
            }

        }

        setPanelClip();
        // Once the player's progress reaches scaleSpeed(210) or the lap exceeds 1, five lines are
        // drawn inside a panel inset by one pixel.
        if(player.progress >= scaleSpeed(210) || player.lap > 1)
        {
            setPanelClip();
            screenGraphics.clipRect(1 - menuPage, 37 - menuRow, 174, 146);
            for(int j = 0; j < 5; j++)
            {
                int dirX = DataReader.sineTable[512 - cloudPositions[j][0] & 0x7ff] << 4;
                int dirY = DataReader.sineTable[cloudPositions[j][0] & 0x7ff] << 4;
                int length = (60 - camOffsetY + cloudPositions[j][1]) / 10;
                // Lines whose angle index lies in 624..1416 use titleColor; the rest use
                // markerColorB.
                if(cloudPositions[j][0] >= 624 && cloudPositions[j][0] <= 1416)
                    screenGraphics.setColor(titleColor);
                else
                    screenGraphics.setColor(markerColorB);
                // Each line runs from radius 20 around (88, 114 + camOffsetY) out to its length,
                // with the far end shifted by cloudSpacing.
                screenGraphics.drawLine(88 + ((dirX * 20) >> 12), 114 + camOffsetY + ((dirY * 20) >> 12), 88 + cloudSpacing + ((dirX * length) >> 12),
                        114 + camOffsetY + ((dirY * length) >> 12));
            }
        }
    }



}
