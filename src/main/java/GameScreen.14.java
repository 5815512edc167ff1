/*
 * Builds a seven-segment view of a branching, looping track ahead of the camera, then clips,
 * projects, fogs and fills the triangles drawn from it, all in integer fixed point.
 * buildTrackSlots steps from a start position one segment at a time and records each step in the
 * per-slot arrays: 0..6 for the primary route, 8..14 for the alternative route, and 7 and 15 for
 * the projected end point. walkTrack follows branch and merge links to move a position onto the
 * other route and leaves its result in the alt fields. addToSlot files actors into the slot whose
 * segment matches their own. drawTriangle feeds renderTriangle, which clips at depth 150, projects
 * with focalLength and hands screen triangles to drawScreenTriangle.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Renderable {
    static boolean isRunning;
    static String currentText;
    static int[] lookupTable;
    static boolean isReady;
    private static Image[] images;
    static String titleText;
    static String statusText;
    static boolean isVisible;
    static String[] textLines;
    static int[] offsetTable;
    static int[] sizeTable;
    static int[] positionTable;
    static Scene scene;
    static int[] colorTable;
    /**
     * Cleared at the start of every primary pass of buildTrackSlots and set when a branch or merge
     * lies within the last seven segments or the next seven.
     */
    static boolean hasAltPath;
    /**
     * True when the camera's route goes through the A side, meaning exit A of a branch or entry A
     * of a merge.
     */
    static boolean onFirstPath;
    static int branchSlot;
    /**
     * The alternative route's segment, heading and position. walkTrack writes its result here, and
     * buildTrackSlots may swap these values with the primary start.
     */
    static int altSegment;
    static int altHeading;
    static int altX;
    static int altY;
    static int altZ;
    /**
     * Horizontal screen origin for projection: screenX = centerX + x * focalLength / depth.
     */
    static final int centerX = 88;
    static boolean isLoaded;
    static String messageText;
    static int focalLength;
    static int cameraPitch;
    static int cameraSegment;
    /**
     * An actor in the last slot of a run is filed only if its segmentOffset is below this value.
     */
    static int drawLimitOffset;
    static int cameraHeight;
    static int centerY;
    static int fogColorAlt;
    static int fogColor;
    /**
     * Fog rises linearly from 0 at this depth to 256 at depth 7168.
     */
    static int fogStart;
    /**
     * Subtracted from X positions before they are projected. Twice this value is projected as the
     * width of the end slot.
     */
    static int cameraX;
    static int segmentCount;
    /**
     * Indexed by segment number. Headings add up each segment's turn, while pitch is absolute and
     * is taken relative to cameraPitch.
     */
    static int[] segmentTurn;
    static int[] segmentPitch;
    // four entries per branch: two entry segments, then two exit segments
    static int[] branchLinks;
    // four entries per merge: two entry segments, then two exit segments
    static int[] mergeLinks;
    /**
     * Per-slot arrays. Slots 0..6 hold the primary run, 8..14 hold the alternative run, and 7 and
     * 15 hold each run's end point.
     */
    static int[] slotSegment;
    static int[] slotX;
    static int[] slotY;
    static int[] slotZ;
    static int[] slotDirX;
    static int[] slotDirY;
    static int[] slotDirZ;
    static int[] slotScale;
    static short[] slotActorCount;
    /**
     * Each slot's actors sorted by descending segmentOffset. slotActorCount never exceeds the
     * array length.
     */
    static Actor[][] slotActors;
    static int[] slotScreenX;
    static int[] slotScreenY;
    static int[] slotScreenWidth;
    static int[] slotHeading;
    static Actor player;
    /**
     * Holds x, depth and height for three vertices at offsets 0, 3 and 6. renderTriangle also
     * reads and copies index 9.
     */
    static int[] triangleBuffer;
    static int[] clipBuffer;
    /**
     * Index 9 holds the colour and index 10 holds flag bits. renderTriangle reads both for the
     * polygon being drawn.
     */
    static int[] polygonInfo;
    /**
     * Record of the previous polygon. renderTriangle compares against it to skip recomputing fog,
     * colour and projected vertices.
     */
    static int[] lastPolygon;
    /**
     * Scratch values for edge interpolation: x, depth and height differences along two edges, and
     * the depth distance to the near plane.
     */
    static int clipDx1;
    static int clipDx2;
    static int clipDd1;
    static int clipDd2;
    static int clipDh1;
    static int clipDh2;
    static int clipDepth;
    static int shadeColor;
    static int fogAmount;
    /**
     * Projected vertices kept between calls, so a vertex that matches lastPolygon reuses its
     * earlier value.
     */
    static int screenX1;
    static int screenX2;
    static int screenX3;
    static int screenY1;
    static int screenY2;
    static int screenY3;

    /**
     * Fills one run of seven slots, starting from the given segment, heading and position. The
     * primary pass also finds branches and merges and leaves the other route's start in the alt
     * fields. Each slot stores its start point and direction, then moves one segment on. The slot
     * after the run gets the projected end point.
     */
    private static void buildTrackSlots(boolean primaryPath, int fromSegment, int fromHeading, int fromX, int fromY,
            int fromZ) {
        int endX = 0;
        int endY = 0;
        int endZ = 0;
        int segment = fromSegment;
        int heading = fromHeading;
        // Pitch is always taken relative to the camera, so a camera-level segment has pitch 0.
        int pitch = segmentPitch[segment] - cameraPitch;
        int posX = fromX;
        int posY = fromY;
        int posZ = fromZ;
        if (primaryPath) {
            hasAltPath = false;
            // look back a few segments for a branch exit that was just passed
            for (int back = 0; back < 7; back++) {
                int candidate;
                // Wraps backwards past segment 0, so with 100 segments and segment 2, back 4 gives
                // candidate 98.
                if ((candidate = segment - back) < 0) {
                    candidate += segmentCount;
                }
                int branch;
                if ((branch = findBranchByExit(candidate)) != -1) {
                    hasAltPath = true;
                    onFirstPath = candidate == branchExitA(branch);
                    // Walks back from the start to the branch's entry A, then forward along the
                    // other exit to altStart. For example, back 2 with exits 20 and 40 and the
                    // camera past exit A gives altStart 42. The second walk starts from the alt
                    // position that the first walk left.
                    walkTrack(fromX, fromY, fromZ, fromHeading, fromSegment, branchEntryA(branch), cameraPitch,
                            onFirstPath);
                    int altStart = onFirstPath ? branchExitB(branch) + back : branchExitA(branch) + back;
                    walkTrack(altX, altY, altZ, altHeading, branchEntryA(branch), altStart, cameraPitch, !onFirstPath);
                    altSegment = altStart;
                    // When the camera is on the B side, the routes are swapped. The primary slots
                    // then follow the A route, and the alt fields hold the camera's own start.
                    if (!onFirstPath) {
                        // swap the current start with the alternative one
                        fromSegment = segment;
                        fromHeading = heading;
                        fromX = posX;
                        fromY = posY;
                        fromZ = posZ;
                        segment = altSegment;
                        heading = altHeading;
                        pitch = segmentPitch[segment] - cameraPitch;
                        posX = altX;
                        posY = altY;
                        posZ = altZ;
                        altSegment = fromSegment;
                        altHeading = fromHeading;
                        altX = fromX;
                        altY = fromY;
                        altZ = fromZ;
                    }
                    break;
                }
            }
        }
        // The player's offset along its segment times the sine of its pitch gives a height. A
        // further term is added when the player and camera segments differ. Subtracting this
        // height and cameraHeight makes relZ relative to the camera.
        int lift = GameCanvas.fromFixed(player.segmentOffset * GameCanvas.sin(pitch));
        if (player.segment != cameraSegment) {
            lift += GameCanvas.fromFixed(GameCanvas.sin(segmentPitch[cameraSegment] - cameraPitch) << 10);
        }
        int relZ = posZ - (lift + cameraHeight);
        int dirY = 0;
        int firstSlot;
        int slot;
        // slots 0..6 hold the primary path, slots 8..14 the alternative one
        for (slot = firstSlot = primaryPath ? 0 : 8; slot < firstSlot + 7; slot++) {
            slotActorCount[slot] = 0;
            slotHeading[slot] = heading;
            int dirX = -GameCanvas.sin(heading);
            dirY = GameCanvas.cos(pitch);
            int dirZ = GameCanvas.sin(pitch);
            slotSegment[slot] = segment;
            slotX[slot] = posX;
            slotY[slot] = posY;
            slotZ[slot] = relZ;
            slotDirX[slot] = dirX;
            slotDirY[slot] = dirY;
            slotDirZ[slot] = dirZ;
            int startRelX = posX - cameraX;
            int startY = posY;
            int startZ = relZ;
            posX += scaleBy(dirX, 12, 10);
            posY += scaleBy(dirY, 12, 10);
            relZ += scaleBy(dirZ, 12, 10);
            endX = posX - cameraX;
            endY = posY;
            endZ = relZ;
            storeSlotSegment(slot, posY, dirY, startRelX, startY, startZ, endX, endY, endZ);
            int branch;
            // At a branch entry the primary run takes exit A and the alternative run takes exit B.
            // The primary pass also saves its start in the alt fields so the alternative pass can
            // begin there. The decrement cancels the increment in nextSegment.
            if ((branch = findBranchByEntry(segment)) != -1) {
                if (primaryPath) {
                    hasAltPath = true;
                    altSegment = fromSegment;
                    altHeading = fromHeading;
                    altX = fromX;
                    altY = fromY;
                    altZ = fromZ;
                }
                if (primaryPath) {
                    segment = branchExitA(branch);
                } else {
                    segment = branchExitB(branch);
                }
                segment--;
            } else {
                int merge;
                if ((merge = findMergeByEntry(segment)) != -1) {
                    // Skipped when the merge is met in the last slot. altStart is the segment on
                    // the other entry that lies as far before its merge as the start lies before
                    // this one. For example, at slot 3 with entries 50 and 80, the start is 47 and
                    // altStart is 77.
                    if (primaryPath && slot + 1 < 7) {
                        hasAltPath = true;
                        onFirstPath = segment == mergeEntryA(merge);
                        branchSlot = slot;
                        walkTrack(fromX, fromY, fromZ, fromHeading, fromSegment, mergeExitA(merge), cameraPitch,
                                onFirstPath);
                        int altStart = onFirstPath ? mergeEntryB(merge) - slot : mergeEntryA(merge) - slot;
                        walkTrack(altX, altY, altZ, altHeading, mergeExitA(merge), altStart, cameraPitch, !onFirstPath);
                        altSegment = altStart;
                    }
                    // Both routes continue from exit A after a merge.
                    segment = mergeExitA(merge);
                    segment--;
                }
            }
            // The turn of the segment just entered is added after the move, so it first affects
            // the next slot's direction.
            segment = nextSegment(segment);
            heading += segmentTurn[segment];
            pitch = segmentPitch[segment] - cameraPitch;
        }
        // After the loop, slot is 7 or 15. Its width and scale stay 0 unless the end point can be
        // projected.
        slotScreenWidth[slot] = 0;
        slotScale[slot] = 0;
        // 150 is the near clipping depth
        if (endY >= 150 && dirY > 0) {
            int scale = GameCanvas.toFixed(focalLength) / endY;
            int screenY = centerY - GameCanvas.fromFixed(endZ * scale);
            int screenX = centerX + GameCanvas.fromFixed(endX * scale);
            int width = GameCanvas.fromFixed((cameraX << 1) * scale);
            // Rounds up to an even row, so 37 becomes 38 and 38 stays 38.
            int evenY = screenY + 1 & ~1;
            slotX[slot] = posX;
            slotY[slot] = posY;
            slotZ[slot] = relZ;
            // The width is widened to at least 35 and kept centred. For example, width 21 moves
            // screenX by (21-35)>>1 = -7.
            if (width < 35) {
                screenX += width - 35 >> 1;
                width = 35;
            }
            slotScreenX[slot] = screenX;
            slotScreenY[slot] = evenY;
            slotScreenWidth[slot] = width;
            slotScale[slot] = scale;
        }
    }

    /**
     * Moves a copy of the start position, held in the alt fields, segment by segment until
     * targetSegment is reached. At a branch or merge it takes the A or B link chosen by useFirst.
     * The direction is picked by comparing raw segment numbers, and the walk never wraps. Going
     * back undoes each step, going forward adds it.
     */
    private static void walkTrack(int startX, int startY, int startZ, int startHeading, int segment, int targetSegment,
            int basePitch, boolean useFirst) {
        altX = startX;
        altY = startY;
        altZ = startZ;
        altSegment = segment;
        altHeading = startHeading;
        if (segment > targetSegment) {
            while (segment > targetSegment) {
                int branch = findBranchByExit(segment);
                int merge = findMergeByExit(segment);
                if (branch != -1) {
                    segment = useFirst ? branchEntryA(branch) : branchEntryB(branch);
                } else if (merge != -1) {
                    segment = useFirst ? mergeEntryA(merge) : mergeEntryB(merge);
                } else {
                    segment--;
                }
                int pitch = segmentPitch[segment] - basePitch;
                // Going backwards, each step subtracts the turn and reverses the movement of the
                // segment arrived at.
                altHeading -= segmentTurn[segment];
                altX += scaleBy(GameCanvas.sin(altHeading), 12, 10);
                altY -= scaleBy(GameCanvas.cos(pitch), 12, 10);
                altZ -= scaleBy(GameCanvas.sin(pitch), 12, 10);
            }
        } else if (segment < targetSegment) {
            while (segment < targetSegment) {
                int branch = findBranchByEntry(segment);
                int merge = findMergeByEntry(segment);
                if (branch != -1) {
                    segment = useFirst ? branchExitA(branch) : branchExitB(branch);
                } else if (merge != -1) {
                    segment = useFirst ? mergeExitA(merge) : mergeExitB(merge);
                } else {
                    segment++;
                }
                int pitch = segmentPitch[segment] - basePitch;
                altHeading += segmentTurn[segment];
                altX -= scaleBy(GameCanvas.sin(altHeading), 12, 10);
                altY += scaleBy(GameCanvas.cos(pitch), 12, 10);
                altZ += scaleBy(GameCanvas.sin(pitch), 12, 10);
            }
        }
    }

    /**
     * Wraps to 0 at the end of the track, so with 100 segments, 99 becomes 0.
     */
    private static int nextSegment(int segment) {
        segment++;
        if (segment >= segmentCount) {
            segment = 0;
        }
        return segment;
    }

    /**
     * Scans the groups of four for a branch whose entry A or B is this segment. It returns the
     * group's base index for the accessors below, or -1 when there is no match or no table.
     */
    static int findBranchByEntry(int segment) {
        if (branchLinks == null) {
            return -1;
        }
        for (int index = 0; index < branchLinks.length; index += 4) {
            if (branchLinks[index + 0] == segment || branchLinks[index + 1] == segment) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Same scan as findBranchByEntry, but matches either exit of a branch.
     */
    private static int findBranchByExit(int segment) {
        if (branchLinks == null) {
            return -1;
        }
        for (int index = 0; index < branchLinks.length; index += 4) {
            if (branchLinks[index + 2] == segment || branchLinks[index + 3] == segment) {
                return index;
            }
        }
        return -1;
    }

    static int findMergeByEntry(int segment) {
        if (mergeLinks == null) {
            return -1;
        }
        for (int index = 0; index < mergeLinks.length; index += 4) {
            if (mergeLinks[index + 0] == segment || mergeLinks[index + 1] == segment) {
                return index;
            }
        }
        return -1;
    }

    private static int findMergeByExit(int segment) {
        if (mergeLinks == null) {
            return -1;
        }
        for (int index = 0; index < mergeLinks.length; index += 4) {
            if (mergeLinks[index + 2] == segment || mergeLinks[index + 3] == segment) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The accessors below add a fixed offset to a base index returned by the find methods, and do
     * no checks.
     */
    private static int branchEntryA(int index) {
        return branchLinks[index + 0];
    }

    private static int branchEntryB(int index) {
        return branchLinks[index + 1];
    }

    static int branchExitA(int index) {
        return branchLinks[index + 2];
    }

    static int branchExitB(int index) {
        return branchLinks[index + 3];
    }

    static int mergeEntryA(int index) {
        return mergeLinks[index + 0];
    }

    static int mergeEntryB(int index) {
        return mergeLinks[index + 1];
    }

    static int mergeExitA(int index) {
        return mergeLinks[index + 2];
    }

    private static int mergeExitB(int index) {
        return mergeLinks[index + 3];
    }

    /**
     * slotIndex is set to -1 if the actor is hidden or no slot in the run has its segment.
     * Otherwise it records the matching slot even when the actor is not filed there. An actor is
     * filed only if acceptsSlot agrees, and in the last slot only if its offset is below
     * drawLimitOffset. A full slot drops the actor.
     */
    private static void addToSlot(Actor actor, boolean primaryPath) {
        actor.slotIndex = -1;
        if (!actor.visible) {
            return;
        }
        int firstSlot = primaryPath ? 0 : 8;
        int slot = -1;
        for (int index = firstSlot; index < firstSlot + 7; index++) {
            if (actor.segment == slotSegment[index]) {
                slot = index;
                break;
            }
        }
        if (slot < 0) {
            return;
        }
        actor.slotIndex = slot;
        if ((slot < firstSlot + 7 - 1 || slot == firstSlot + 7 - 1 && actor.segmentOffset < drawLimitOffset)
                && actor.acceptsSlot(slot)) {
            short count = slotActorCount[slot];
            Actor[] actors = slotActors[slot];
            int insertAt = 0;
            if (count < actors.length) {
                // keep the slot sorted by descending offset
                for (; insertAt < count && actors[insertAt].segmentOffset >= actor.segmentOffset; insertAt++) {}
                for (int k = count; k > insertAt; k--) {
                    actors[k] = actors[k - 1];
                }
                actors[insertAt] = actor;
                slotActorCount[slot]++;
            }
        }
    }

    /**
     * Packs the three vertices into triangleBuffer and the colour and flags into polygonInfo, then
     * draws. Index 9 of triangleBuffer is not written here.
     */
    private static void drawTriangle(int x1, int depth1, int height1, int x2, int depth2, int height2, int x3,
            int depth3, int height3, int color, int flags, boolean clip) {
        triangleBuffer[0] = x1;
        triangleBuffer[1] = depth1;
        triangleBuffer[2] = height1;
        triangleBuffer[3] = x2;
        triangleBuffer[4] = depth2;
        triangleBuffer[5] = height2;
        triangleBuffer[6] = x3;
        triangleBuffer[7] = depth3;
        triangleBuffer[8] = height3;
        polygonInfo[9] = color;
        polygonInfo[10] = flags;
        renderTriangle(triangleBuffer, clip);
    }

    private static void renderTriangle(int[] vertices, boolean clip) {
        int x1 = vertices[0];
        int x2 = vertices[3];
        int x3 = vertices[6];
        int depth1 = vertices[1];
        int depth2 = vertices[4];
        int depth3 = vertices[7];
        int height1 = vertices[2];
        int height2 = vertices[5];
        int height3 = vertices[8];
        // Flag 0x800 turns off both rejection and near-plane clipping for this triangle.
        if ((polygonInfo[10] & 0x800) != 0) {
            clip = false;
        }
        if (clip) {
            // drop triangles that are too far away or entirely behind the near plane
            if (depth1 > 7168 && depth2 > 7168 && depth3 > 7168 || depth1 <= 150 && depth2 <= 150 && depth3 <= 150
                    || (polygonInfo[10] & 0x80) != 0 && depth1 > 3584 && depth2 > 3584 && depth3 > 3584
                    || (polygonInfo[10] & 0x100) != 0 && depth1 > 5376 && depth2 > 5376 && depth3 > 5376) {
                return;
            }
            // Flag 0x1000 clamps depths to 150 instead of clipping. When depth3 is clamped, depth2
            // is set to 150 as well.
            if ((polygonInfo[10] & 0x1000) != 0) {
                if (depth1 < 150) {
                    depth1 = 150;
                }
                if (depth3 < 150) {
                    depth2 = 150;
                    depth3 = 150;
                }
            } else if (depth1 < 150 && depth2 < 150) {
                clipDx1 = x1 - x3;
                clipDx2 = x2 - x3;
                clipDd1 = depth1 - depth3;
                clipDd2 = depth2 - depth3;
                clipDh1 = height1 - height3;
                clipDh2 = height2 - height3;
                clipDepth = 150 - depth3;
                x1 = x3 + ((clipDx1 << 12) / clipDd1 * clipDepth >> 12);
                x2 = x3 + ((clipDx2 << 12) / clipDd2 * clipDepth >> 12);
                height1 = height3 + ((clipDh1 << 12) / clipDd1 * clipDepth >> 12);
                height2 = height3 + ((clipDh2 << 12) / clipDd2 * clipDepth >> 12);
                depth1 = 150;
                depth2 = 150;
            } else if (depth2 < 150 && depth3 < 150) {
                clipDx1 = x2 - x1;
                clipDx2 = x3 - x1;
                clipDd1 = depth2 - depth1;
                clipDd2 = depth3 - depth1;
                clipDh1 = height2 - height1;
                clipDh2 = height3 - height1;
                clipDepth = 150 - depth1;
                x2 = x1 + ((clipDx1 << 12) / clipDd1 * clipDepth >> 12);
                x3 = x1 + ((clipDx2 << 12) / clipDd2 * clipDepth >> 12);
                height2 = height1 + ((clipDh1 << 12) / clipDd1 * clipDepth >> 12);
                height3 = height1 + ((clipDh2 << 12) / clipDd2 * clipDepth >> 12);
                depth2 = 150;
                depth3 = 150;
            } else if (depth1 < 150 && depth3 < 150) {
                clipDx1 = x1 - x2;
                clipDx2 = x3 - x2;
                clipDd1 = depth1 - depth2;
                clipDd2 = depth3 - depth2;
                clipDh1 = height1 - height2;
                clipDh2 = height3 - height2;
                clipDepth = 150 - depth2;
                x1 = x2 + ((clipDx1 << 12) / clipDd1 * clipDepth >> 12);
                x3 = x2 + ((clipDx2 << 12) / clipDd2 * clipDepth >> 12);
                height1 = height2 + ((clipDh1 << 12) / clipDd1 * clipDepth >> 12);
                height3 = height2 + ((clipDh2 << 12) / clipDd2 * clipDepth >> 12);
                depth1 = 150;
                depth3 = 150;
            } else if (depth1 < 150) {
                // one vertex behind the near plane: split into two triangles
                clipDx1 = x2 - x1;
                clipDx2 = x3 - x1;
                clipDd1 = depth2 - depth1;
                clipDd2 = depth3 - depth1;
                clipDh1 = height2 - height1;
                clipDh2 = height3 - height1;
                clipDepth = 150 - depth1;
                clipBuffer[0] = x1 + ((clipDx1 << 12) / clipDd1 * clipDepth >> 12);
                clipBuffer[3] = x1 + ((clipDx2 << 12) / clipDd2 * clipDepth >> 12);
                clipBuffer[6] = x3;
                clipBuffer[2] = height1 + ((clipDh1 << 12) / clipDd1 * clipDepth >> 12);
                clipBuffer[5] = height1 + ((clipDh2 << 12) / clipDd2 * clipDepth >> 12);
                clipBuffer[8] = height3;
                clipBuffer[1] = 150;
                clipBuffer[4] = 150;
                clipBuffer[7] = depth3;
                clipBuffer[9] = vertices[9];
                x1 = clipBuffer[0];
                depth1 = clipBuffer[1];
                height1 = clipBuffer[2];
                renderTriangle(clipBuffer, false);
            } else if (depth2 < 150) {
                clipDx1 = x1 - x2;
                clipDx2 = x3 - x2;
                clipDd1 = depth1 - depth2;
                clipDd2 = depth3 - depth2;
                clipDh1 = height1 - height2;
                clipDh2 = height3 - height2;
                clipDepth = 150 - depth2;
                clipBuffer[0] = x2 + ((clipDx1 << 12) / clipDd1 * clipDepth >> 12);
                clipBuffer[3] = x2 + ((clipDx2 << 12) / clipDd2 * clipDepth >> 12);
                clipBuffer[6] = x3;
                clipBuffer[2] = height2 + ((clipDh1 << 12) / clipDd1 * clipDepth >> 12);
                clipBuffer[5] = height2 + ((clipDh2 << 12) / clipDd2 * clipDepth >> 12);
                clipBuffer[8] = height3;
                clipBuffer[1] = 150;
                clipBuffer[4] = 150;
                clipBuffer[7] = depth3;
                clipBuffer[9] = vertices[9];
                x2 = clipBuffer[0];
                depth2 = clipBuffer[1];
                height2 = clipBuffer[2];
                renderTriangle(clipBuffer, false);
            } else if (depth3 < 150) {
                clipDx1 = x1 - x3;
                clipDx2 = x2 - x3;
                clipDd1 = depth1 - depth3;
                clipDd2 = depth2 - depth3;
                clipDh1 = height1 - height3;
                clipDh2 = height2 - height3;
                clipDepth = 150 - depth3;
                clipBuffer[0] = x3 + ((clipDx1 << 12) / clipDd1 * clipDepth >> 12);
                clipBuffer[3] = x3 + ((clipDx2 << 12) / clipDd2 * clipDepth >> 12);
                clipBuffer[6] = x2;
                clipBuffer[2] = height3 + ((clipDh1 << 12) / clipDd1 * clipDepth >> 12);
                clipBuffer[5] = height3 + ((clipDh2 << 12) / clipDd2 * clipDepth >> 12);
                clipBuffer[8] = height2;
                clipBuffer[1] = 150;
                clipBuffer[4] = 150;
                clipBuffer[7] = depth2;
                clipBuffer[9] = vertices[9];
                x3 = clipBuffer[0];
                depth3 = clipBuffer[1];
                height3 = clipBuffer[2];
                renderTriangle(clipBuffer, false);
            }
        }
        // Wall quads are drawn only if every depth is at least 150. A triangle with clipping off
        // that still lies nearer than that is dropped. If needed, the corners are swapped so left
        // is not greater than right, with the last argument flagging the swap.
        if ((polygonInfo[10] & 0x1000) != 0) {
            if (depth1 < 150) {
                return;
            }
            if (depth2 < 150) {
                return;
            }
            if (depth3 < 150) {
                return;
            }
            int left = centerX + x1 * focalLength / depth1;
            int leftTop = centerY - height1 * focalLength / depth1;
            int right = centerX + x2 * focalLength / depth2;
            int rightTop = centerY - height2 * focalLength / depth2;
            int bottomA = centerY - height3 * focalLength / depth3;
            int bottomB = centerY - height3 * focalLength / depth1;
            int flipped = 0;
            if (left > right) {
                flipped = 1;
                int swapX = left;
                left = right;
                right = swapX;
                int swapTop = leftTop;
                leftTop = rightTop;
                rightTop = swapTop;
                int swapBottom = bottomA;
                bottomA = bottomB;
                bottomB = swapBottom;
            }
            drawWallQuad(29 + (polygonInfo[9] & 0xff), left, leftTop, right, rightTop, bottomA, bottomB,
                    flipped != 0 ? 1 : 0);
            return;
        }
        // Fog is recomputed only when depth1 changes, scaled 0..256. For example, fogStart 3072
        // and depth 5120 give (2048<<8)/4096 = 128.
        if (depth1 != lastPolygon[1]) {
            if (depth1 > fogStart) {
                fogAmount = (depth1 - fogStart << 8) / (7168 - fogStart);
            } else {
                fogAmount = 0;
            }
        }
        // The colour is reset when it differs from the last polygon, when fog applies, or when
        // flag 8 is set. Flag 0x200 or 0x80 selects fogColorAlt as the fog colour.
        if (polygonInfo[9] != lastPolygon[9] || fogAmount != 0 || (polygonInfo[10] & 8) != 0) {
            shadeColor = polygonInfo[9];
            if (fogAmount != 0) {
                if ((polygonInfo[10] & 0x200) == 0 && (polygonInfo[10] & 0x80) == 0) {
                    shadeColor = blendColor(fogColor, shadeColor, fogAmount);
                } else {
                    shadeColor = blendColor(fogColorAlt, shadeColor, fogAmount);
                }
            }
            GameCanvas.setColor(shadeColor);
        }
        // only reproject vertices that changed since the previous polygon
        if (x1 != lastPolygon[0] || depth1 != lastPolygon[1]) {
            screenX1 = centerX + x1 * focalLength / depth1;
        }
        if (height1 != lastPolygon[2] || depth1 != lastPolygon[1]) {
            screenY1 = centerY - height1 * focalLength / depth1;
        }
        if (x2 != lastPolygon[3] || depth2 != lastPolygon[4]) {
            screenX2 = centerX + x2 * focalLength / depth2;
        }
        if (height2 != lastPolygon[5] || depth2 != lastPolygon[4]) {
            screenY2 = centerY - height2 * focalLength / depth2;
        }
        // Flag 4 uses only the first two vertices and draws a line between them, so the third
        // vertex is not projected.
        if ((polygonInfo[10] & 4) == 0) {
            if (x3 != lastPolygon[6] || depth3 != lastPolygon[7]) {
                screenX3 = centerX + x3 * focalLength / depth3;
            }
            if (height3 != lastPolygon[8] || depth3 != lastPolygon[7]) {
                screenY3 = centerY - height3 * focalLength / depth3;
            }
        }
        if ((polygonInfo[10] & 4) != 0) {
            GameCanvas.drawLine(screenX1, screenY1, screenX2, screenY2);
        } else if ((screenX1 >= 0 || screenX2 >= 0 || screenX3 >= 0)
                && (screenX1 <= GameCanvas.screenWidth() || screenX2 <= GameCanvas.screenWidth()
                        || screenX3 <= GameCanvas.screenWidth())
                && (screenY1 >= 0 || screenY2 >= 0 || screenY3 >= 0)
                && (screenY1 <= GameCanvas.screenHeight() || screenY2 <= GameCanvas.screenHeight()
                        || screenY3 <= GameCanvas.screenHeight())) {
            drawScreenTriangle(screenX1, screenY1, screenX2, screenY2, screenX3, screenY3);
        }
        try {
            // Saves the ten-entry input record for the next call's comparisons. Any exception from
            // the copy is ignored.
            GameCanvas.arrayCopy(vertices, 0, lastPolygon, 0, 10);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * The triangle is skipped if its bounding box lies fully off screen or if it is degenerate,
     * with all x equal or all y equal. A triangle inside the inclusive screen bounds is filled
     * directly. Any other triangle goes to drawClippedTriangle.
     */
    private static void drawScreenTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        int height = GameCanvas.screenHeight();
        int width = GameCanvas.screenWidth();
        int minY = GameCanvas.min(y1, GameCanvas.min(y2, y3));
        int maxY = GameCanvas.max(y1, GameCanvas.max(y2, y3));
        int minX = GameCanvas.min(x1, GameCanvas.min(x2, x3));
        int maxX;
        if ((maxX = GameCanvas.max(x1, GameCanvas.max(x2, x3))) < 0) {
            return;
        }
        if (minX > width) {
            return;
        }
        if (maxY < 0) {
            return;
        }
        if (minY > height) {
            return;
        }
        if (x1 == x2 && x2 == x3 || y1 == y2 && y2 == y3) {
            return;
        }
        // fully on screen: draw directly, otherwise let the clipping path handle it
        if (y1 >= 0 && y2 >= 0 && y3 >= 0 && y1 <= height && y2 <= height && y3 <= height && x1 >= 0 && x2 >= 0
                && x3 >= 0 && x1 <= width && x2 <= width && x3 <= width) {
            GameCanvas.fillTriangle(x1, y1, x2, y2, x3, y3);
            return;
        }
        drawClippedTriangle(x1, y1, x2, y2, x3, y3);
    }
}
