import javax.microedition.lcdui.Graphics;

public final class Actor {
    static Actor current;
    static short[] scratchBox = new short[4];
    static short[] hitBox = new short[4];
    static short[] probeBox = new short[4];
    public int x;
    public int y;
    public short[] bounds = new short[4];
    public short[] senseBox;
    public int param;
    public int[] motion;
    public int flags;
    public boolean facingLeft;
    public static boolean freezeAll;
    public static boolean hideAll;
    public static boolean lockInput;
    public static boolean lockSpawn;
    public int id;
    public int subtype;
    public int kind;
    public int[] vars = null;
    public int timer = 0;
    private int stepCount = 0;
    private boolean grounded;
    private Actor carried;
    public int health;
    public int[] params;
    static int playerAction = -1;
    static int viewX;
    static int viewY;
    static int lastIndex = -1;
    static Actor selected;
    static int spawnCount;
    static int aliveCount;
    private static int movedX;
    private static int movedY;
    private short[] box = new short[4];
    private static short[] limitRect = new short[4];
    private static boolean clampToLimits;
    public int collisionFlags;
    private static int moveResult;
    private static int standingOnId;
    private static Actor tileActor;
    private static int[] newBox = new int[4];
    private static int[] oldBox = new int[4];
    private static short[] targetBox = new short[4];
    int linkIndex = -1;
    boolean visible;
    int animation;
    int drawFlags;
    int frame;
    boolean animDone;
    static Graphics graphics;
    private static final short[] edgeOffset = {1, 1, 0, 0};
    static int frameCount;
    static Actor focus = null;
    static int focusTimer = 0;
    byte[][] spriteData;
    public static int bonus;
    public static short[] viewRect = new short[4];
    static final int[] slotItems = {-1, -1, 29};
    static int[] slotCounts = {2, 2, 1};
    static boolean bossActive = false;
    static boolean spawningEnabled = true;
    private int lastTile;
    static Actor boss = null;
    static Actor target = null;
    static int heldIndex = -1;
    static Actor held = null;
    static int waveIndex = 0;
    static int waveTimer = 0;
    static int[][] layoutTable;
    static int[][] pathTable;
    static int[][] spawnTable;
    static int[][] triggerTable;
    static int[][] waveTable;
    static int[][] patrolTable;
    static int[][] dropTable;
    static int[][] scriptTable;
    static int[][] doorTable;
    static int[][] itemTable;
    static int[] lookup;
    public static int[] scores;
    static int[] slotX = new int[5];
    static int[] slotY = new int[5];
    static int[] slotType = new int[5];

    // Moves the leading edges of "from" towards "to" through the tile map and clips them at solid tiles.
    private int collideTiles(short[] from, short[] to, int xSide, int ySide) {
        // Returns a bit set: 4 = blocked sideways, 8 = blocked vertically, 0x40000 / 0x80000 =
        // passed through a passable side or floor tile. On a blocked edge "to" is rewritten in
        // place to the tile boundary; kind 45 is never clipped and always gets 0 back.
        int result = 0;
        if (to[xSide] == from[xSide] && to[ySide] == from[ySide]) {
            return 0;
        }
        // With clamping on, a target outside limitRect is snapped to the limit edge on the same
        // side, which relies on xSide being 0 or 2 and ySide being 1 or 3.
        if (clampToLimits && kind != 45) {
            if (to[xSide] < limitRect[0] || to[xSide] > limitRect[2]) {
                to[xSide] = limitRect[xSide];
                result = 4;
            }
            if (to[ySide] < limitRect[1] || to[ySide] > limitRect[3]) {
                to[ySide] = limitRect[ySide];
                result |= 8;
            }
        }
        // Leading edges on the right or bottom (side 2 or 3) are exclusive, so they are pulled in
        // by one pixel before the division by 16; left and top edges stay as they are.
        int xInset = xSide >> 1;
        int yInset = ySide >> 1;
        int frontX = from[xSide] - xInset;
        int frontY = from[ySide] - yInset;
        // The trailing edge on the other axis, also made inclusive, so the scan covers every row
        // or column the box spans.
        int backX = from[2 - xSide] - 1 + xInset;
        int backY = from[4 - ySide] - 1 + yInset;
        int targetX = to[xSide] - xInset;
        int targetY = to[ySide] - yInset;
        int frontCol = frontX / 16;
        int backCol = backX / 16;
        int targetCol = targetX / 16;
        int frontRow = frontY / 16;
        int backRow = backY / 16;
        int targetRow = targetY / 16;
        // Turns the side index into a tile step: xSide 0 gives -1 and 2 gives +1; ySide 1 gives -1
        // and 3 gives +1.
        int stepX = xSide - 1;
        int stepY = ySide - 2;
        int blockedRow = -1;
        int checkSide;
        // If the move does not change row, the columns the leading edge already touches need no
        // check, so the scan starts one column ahead. Otherwise it starts at the back column so
        // floor tiles under the whole width are checked.
        int col = (checkSide = frontRow == targetRow ? 1 : 0) != 0 ? frontCol + stepX : backCol;
        int endCol = targetCol + stepX;
        int endRow = targetRow + stepY;
        for (; col != endCol; col += stepX) {
            if (checkSide == 0) {
                checkSide = col == frontCol + stepX ? 1 : 0;
            }
            // Floor checks cover every row the box enters; side checks start only once the leading
            // column is reached.
            int checkFloor = checkSide == 0 ? 1 : 0;
            int nextRow = checkSide != 0 ? backRow : frontRow + stepY;
            while (true) {
                int row = nextRow;
                if (nextRow == endRow) {
                    break;
                }
                if (checkFloor == 0) {
                    checkFloor = row == frontRow + stepY ? 1 : 0;
                }
                int cell = tileFlags(col, row);
                // While moving up (motion[3] < 0), tiles flagged 0x40000000 lose their floor bit,
                // so the actor passes up through them.
                if (motion[3] < 0 && (cell & 0x40000000) != 0) {
                    cell &= ~8;
                }
                int cellFlags = cell & ~0x100000;
                if (checkFloor != 0 && (cellFlags & 8) != 0) {
                    // Floor tiles flagged 0x80000 may only be passed by actors with collisionFlags
                    // 0x8000, and only at the first row beyond the front edge.
                    if ((cellFlags & 0x80000) != 0 && (collisionFlags & 0x8000) != 0) {
                        if (row == frontRow + stepY) {
                            if (canPassTile(col, row)) {
                                result |= 0x80000;
                                if (motion[3] < 0) {
                                    result |= 8;
                                } else if (blockedRow != row && motion[3] > 0 && kind != 45) {
                                    row += stepY;
                                }
                            } else {
                                result |= 8;
                            }
                        }
                    } else {
                        blockedRow = row;
                        result |= 8;
                    }
                    if (kind != 45) {
                        // Snaps the vertical edge to the tile boundary. edgeOffset adds one tile
                        // for the top side, so moving up stops under the blocking row. For
                        // example, row 5 moving up gives (5 + 1) * 16 = 96.
                        to[ySide] = (short) ((row + edgeOffset[ySide]) * 16);
                        // Shortens the row range for the remaining columns so later columns cannot
                        // clip past this row.
                        endRow = row + stepY;
                        break;
                    }
                } else if (checkSide != 0 && (cellFlags & 4) != 0) {
                    if ((cellFlags & 0x40000) != 0 && (collisionFlags & 0x8000) != 0) {
                        if (canPassTile(col, row)) {
                            result |= 0x40000;
                            // Skips to the next row without touching "to", so the actor moves on
                            // through the passable side tile.
                            nextRow = row + stepY;
                            continue;
                        }
                        result |= 4;
                    } else {
                        result |= 4;
                    }
                    // Kind 2 with var 12 equal to 4 is flagged as blocked but keeps its horizontal
                    // target.
                    if (kind != 45 && (kind != 2 || getVar(12) != 4)) {
                        // Same snapping as for rows. For example, col 3 moving left gives (3 + 1)
                        // * 16 = 64.
                        to[xSide] = (short) ((col + edgeOffset[xSide]) * 16);
                        return result;
                    }
                }
                nextRow = row + stepY;
            }
        }
        if (kind != 45) {
            return result;
        }
        return 0;
    }

    // Clips the move from "from" to "to" against other solid actors.
    private int collideActors(short[] from, short[] to, int xSide, int ySide) {
        // Returns 0x28 when landing on another actor (standingOnId is set), 0x14 when blocked
        // sideways, and 0x200 for a non-solid contact. "to" is clipped in place.
        int result = 0;
        int dx = to[xSide] - from[xSide];
        int dy = to[ySide] - from[ySide];
        standingOnId = -1;
        // Flag 0x100000 forces the scan even when there is no movement, so contacts are still
        // reported while standing still.
        if (dx == 0 && dy == 0 && (collisionFlags & 0x100000) == 0) {
            return 0;
        }
        Actor other = nextContact(true, to);
        while (other != null) {
            int contact;
            if (((contact = contactFlags(other, to)) & 0x400) != 0) {
                int gapY;
                if ((contact & 0x20) != 0 && dy != 0
                        && ((gapY = other.box[4 - ySide] - from[ySide]) < dy && gapY >= 0 || gapY > dy && gapY <= 0 || (contact & 0x20000) != 0)) {
                    dy = gapY;
                    to[ySide] = (short) (from[ySide] + dy);
                    result |= 0x28;
                    standingOnId = other.id;
                }
                int gapX;
                // The side clip is skipped for an actor this one just landed on, so standing on it
                // does not also block horizontal movement.
                if (standingOnId != other.id && (contact & 0x10) != 0 && dx != 0
                        && ((gapX = other.box[2 - xSide] - from[xSide]) < dx && gapX >= 0 || gapX > dx && gapX <= 0)) {
                    dx = gapX;
                    to[xSide] = (short) (from[xSide] + dx);
                    result |= 0x14;
                }
            } else if ((contact & 0x200) != 0) {
                result |= 0x200;
            }
            // Stops after the player; nextContact is not called again once the player has been
            // handled.
            if (other != Game.player) {
                other = nextContact(false, to);
                continue;
            }
            other = null;
        }
        return result;
    }

    /**
     * Works out the pixel delta for this frame from motion[2..3], which are in 1/256 pixel units,
     * clipped by tiles and, if enabled, actors. The result goes to movedX/movedY and moveResult.
     */
    private void resolveMove() {
        moveResult = 0;
        // A box with no size cannot collide. It is rebuilt for subtype 0 or 113; otherwise the
        // move is skipped.
        if (box[0] == box[2] || box[1] == box[3]) {
            if (subtype != 0 && subtype != 113) {
                return;
            }
            initBox(0);
        }
        int vx = motion[2];
        int vy = motion[3];
        // Collision flag 1 pins the fall speed to 3072, which is 12 pixels per frame, unless time
        // is stopped.
        if (motion[3] >= 0 && (collisionFlags & 1) != 0 && !Game.isTimeStopped()) {
            moveResult |= 1;
            vy = 3072;
            motion[3] = 3072;
        }
        int xSide = vx >= 0 ? 2 : 0;
        int ySide = vy >= 0 ? 3 : 1;
        // Whole pixels only; the fraction below 256 is dropped for this collision step.
        int stepX = Math.abs(vx) >> 8;
        int stepY = Math.abs(vy) >> 8;
        if (xSide == 0) {
            stepX = -stepX;
        }
        if (ySide == 1) {
            stepY = -stepY;
        }
        System.arraycopy(box, 0, targetBox, 0, 4);
        targetBox[xSide] += stepX;
        targetBox[ySide] += stepY;
        int tileHits = collideTiles(box, targetBox, xSide, ySide);
        moveResult |= tileHits;
        newBox[0] = targetBox[0];
        newBox[1] = targetBox[1];
        newBox[2] = targetBox[2];
        newBox[3] = targetBox[3];
        if ((collisionFlags & 0x300) != 0) {
            int actorHits = collideActors(box, targetBox, xSide, ySide);
            moveResult |= actorHits;
        }
        oldBox[0] = box[0];
        oldBox[1] = box[1];
        oldBox[2] = box[2];
        oldBox[3] = box[3];
        newBox[0] = targetBox[0];
        newBox[1] = targetBox[1];
        newBox[2] = targetBox[2];
        newBox[3] = targetBox[3];
        int dx = newBox[xSide] - oldBox[xSide];
        int dy = newBox[ySide] - oldBox[ySide];
        // Bit 1 survives only if the full fall was made. With collision flag 8 such a fall is
        // cancelled and reported as bit 2 instead.
        if ((moveResult & 1) != 0) {
            if (dy == vy >> 8) {
                if ((collisionFlags & 8) != 0) {
                    dx = 0;
                    dy = 0;
                    moveResult &= ~1;
                    moveResult |= 2;
                }
            } else {
                moveResult &= ~1;
            }
        }
        if (motion[3] >= 0) {
            // The shift pair keeps the low 24 bits and sign-extends them.
            int footX = (x << 8 >> 8) + dx;
            int footY = (y << 8 >> 8) + dy;
            int slope;
            // With flag 1 the actor is pulled onto the slope whether it is above or below it;
            // otherwise it is only pushed up out of it.
            if ((slope = slopeY(footX, footY)) >= 0 && ((collisionFlags & 1) != 0 || (collisionFlags & 1) == 0 && slope < footY)) {
                dy += slope - footY;
                moveResult |= 8;
            }
        }
        if (collisionFlags != 0) {
            movedX = dx << 8;
            movedY = dy << 8;
        }
        // 0x100000 marks landing while moving down.
        if ((moveResult & 8) != 0 && vy > 0) {
            moveResult |= 0x100000;
        }
    }

    // Scans downwards from the given point to the first tile with any of the mask bits set.
    private int groundY(int px, int py, int mask) {
        // Returns the top y of the first matching row, or Game.rows * 16 if there is none. With
        // mask 8 a slope height takes precedence.
        int col = px / 16;
        int row = py / 16;
        for (; row < Game.rows && (tileFlags(col, row) & mask) == 0; row++) {}
        int result = row * 16;
        int slope;
        if (mask == 8 && (slope = slopeY(col * 16, row * 16)) != -1) {
            result = slope;
        }
        return result;
    }

    private boolean overlaps(short[] rect) {
        fillBox(box);
        if (box[0] < rect[2] && box[1] < rect[3] && box[2] > rect[0] && box[3] > rect[1]) {
            return true;
        }
        return false;
    }

    private int tileActorFlags(int col, int row) {
        Actor occupant;
        // Actor tiles map to fixed flag sets; kind 4 also enables passable-tile handling through
        // collisionFlags 0x8000.
        tileActor = occupant = Game.actorAt(Game.tileAt(col, row, 0));
        switch (occupant.kind) {
            case 4:
                collisionFlags |= 0x8000;
                if (occupant.subtype == 151) {
                    return 19660812;
                }
                return 2883596;
            default:
                return 12;
        }
    }

    // Translates the tile at the given cell into collision flags.
    private int tileFlags(int col, int row) {
        int layer = 1;
        // While transformed or floating, the player collides against layer 3 instead of layer 1.
        if (this == Game.player && isPlayerTransformed()) {
            layer = 3;
        }
        if (this == Game.player && isPlayerFloating()) {
            layer = 3;
        }
        int tile = Game.tileAt(col, row, layer);
        int tileBit = 1 << tile;
        int result = 0;
        // The tileBit > 0 test leaves out tile 31, whose shift gives a negative value, and tiles
        // of 32 or more, which wrap around the shift count.
        if (Game.hasActorTile(col, row) && tileBit > 0) {
            return tileActorFlags(col, row);
        }
        if ((tileBit & 0) != 0) {
            result = 0xc0000;
        }
        if ((tileBit & 0x380c0) != 0) {
            result |= 4;
        }
        // Tile 15 is a floor only for the player.
        if ((tileBit & 0x38140) != 0 && (this == Game.player || tile != 15)) {
            result |= 8;
        }
        if ((tileBit & 0x40400000) != 0) {
            result |= 0x40000008;
        }
        if ((tileBit & 0x20000000) != 0) {
            result |= 0x400000;
        }
        if ((tileBit & 0x3e00) != 0) {
            result |= 0x800000;
        }
        if ((tileBit & 0x100000) != 0) {
            result |= 0x80000000;
        }
        if ((tileBit & 0x800000) != 0) {
            result |= 0x41000008;
        }
        if ((tileBit & 0x200000) != 0) {
            result |= 0x4000000;
        }
        return result;
    }

    // Returns the ground height on a slope or step at the given point, or -1 if there is none.
    private static int slopeY(int px, int py) {
        // row uses py - 1 so a point exactly on a tile boundary reads the tile above it.
        int col = px / 16;
        int row = (py - 1) / 16;
        int tile = Game.tileAt(col, row, 1);
        int tileBit;
        if (((tileBit = 1 << tile) & 0x1e0c01bf) == 0) {
            int offsetY;
            // Away from a tile boundary (offset 2..14) a non-slope tile means there is no slope.
            // Within 1 pixel of the boundary the tile below is tried as well.
            if ((offsetY = py % 16) > 1 && offsetY < 15) {
                return -1;
            }
            row = (py + 1) / 16;
            tile = Game.tileAt(col, row, 1);
            if (((tileBit = 1 << tile) & 0x1e0c01bf) == 0) {
                return -1;
            }
        } else if ((tileBit & 0x100) != 0) {
            row--;
            tile = Game.tileAt(col, row, 1);
            if (((tileBit = 1 << tile) & 0x1e0c01bf) == 0) {
                row++;
                tile = Game.tileAt(col, row, 1);
                tileBit = 1 << tile;
            }
        }
        int result;
        if ((tileBit & 0x1e0c00bf) != 0) {
            int offsetX = px % 16;
            if (Game.mirrored) {
                offsetX = 16 - offsetX;
                // Bits 0x40 and 0x80 record the slope direction in moveResult as a side effect.
                moveResult |= 0x40;
            } else {
                moveResult |= 0x80;
            }
            if ((tileBit & 0x1e00000f) != 0) {
                // Shallow slope: rises 4 pixels per tile index step. For example, tile 1 at
                // offsetX 8 gives row * 16 + (16 + 8) / 4 = row * 16 + 6.
                result = row * 16 + ((tile - ((tileBit & 0xf) != 0 ? 0 : 25)) * 16 + offsetX) / 4;
            } else if ((tileBit & 0xc0030) != 0) {
                // Steeper slope at half rate, marked with 0x100.
                result = row * 16 + ((tile - ((tileBit & 0x30) != 0 ? 4 : 18)) * 16 + offsetX) / 2;
                moveResult |= 0x100;
            } else {
                result = row * 16 + 8;
            }
        } else {
            result = row * 16;
        }
        return result;
    }

    // part: 0 = above the top, 1 = middle, otherwise the bottom of the bounds
    private int rowAt(int part) {
        int py;
        if (part == 0) {
            py = this.bounds[1] - 8;
        } else if (part == 1) {
            py = this.bounds[1] + (this.bounds[3] - this.bounds[1] >> 1);
        } else {
            py = this.bounds[3];
        }
        return py / 16;
    }

    // side: 1 = front edge, -1 = back edge, otherwise the x position
    private int columnAt(int side) {
        int x = this.x;
        if (side == 1) {
            x = facingLeft ? this.bounds[0] : this.bounds[2];
        } else if (side == -1) {
            x = facingLeft ? this.bounds[2] : this.bounds[0];
        }
        return x / 16;
    }

    private int tileAtSide(int side, int part) {
        return Game.tileAt(columnAt(side), rowAt(part), 1);
    }

    private int footTileAt(int side) {
        return tileAtSide(side, 2);
    }

    private int footFlagsAt(int side) {
        return tileFlags(columnAt(side), rowAt(2));
    }

    final void refresh() {
        updateBounds();
        updateBox();
        if (facingLeft) {
            drawFlags |= 1;
            return;
        }
        drawFlags &= ~1;
    }

    final void update() {
        if (!Game.paused) {
            tickAnimation();
        }
        if (canMove()) {
            moveResult = 0;
            applyGravity();
            updateVelocity();
            int useMoved;
            // Actors with flag 0x1000000 and without 0x40 move by the collision-resolved delta
            // instead of their raw velocity. The delta is cleared after use so it applies only
            // once.
            int vx = (useMoved = (collisionFlags & 0x1000000) != 0 && (collisionFlags & 0x40) == 0 ? 1 : 0) != 0 ? movedX : motion[2];
            int vy = useMoved != 0 ? movedY : motion[3];
            movedY = 0;
            movedX = 0;
            int x = this.x;
            int y = this.y;
            moveBy(vx, vy);
            // Move flags 16 and 32 replace the velocity with the displacement actually made, so a
            // carried actor follows the clipped motion.
            if (hasMoveFlag(16)) {
                vx = this.x - x << 8;
            }
            if (hasMoveFlag(32)) {
                vy = this.y - y << 8;
            }
            // the carried actor follows this one's movement
            if (carried != null) {
                if (carried == Game.player && !Game.isPlayerLocked()) {
                    carried.pushBy(vx, vy);
                    // Corrects any drift between the sub-pixel remainders of carrier and carried,
                    // so they do not slowly separate.
                    int driftX = motion[4] - (this.x << 8) - (carried.motion[4] - (carried.x << 8));
                    int offsetY = motion[5] - fixedY();
                    int driftY = carried.motion[5] - offsetY;
                    if (driftX != 0 || driftY != 0) {
                        carried.pushBy(driftX, driftY);
                    }
                } else {
                    carried.moveBy(vx, vy);
                    int driftX = motion[4] - (this.x << 8) - (carried.motion[4] - (carried.x << 8));
                    int driftY = motion[5] - (this.y << 8) - (carried.motion[5] - (carried.y << 8));
                    if (driftX != 0 || driftY != 0) {
                        carried.moveBy(driftX, driftY);
                    }
                }
            }
        }
        switch (kind) {
            case 0:
                updateKind0();
                break;
            case 2:
                updateKind2();
                break;
            case 3:
                updateKind3();
                break;
            case 4:
                updateKind4();
                break;
            case 6:
                updateKind6();
                break;
            case 8:
                updateKind8();
                break;
            case 9:
                updateKind9();
                break;
            case 10:
                updateKind10();
                break;
            case 11:
                updateKind11();
                break;
            case 12:
                updateKind12();
                break;
            case 14:
            case 15:
            case 16:
            case 18:
            case 26:
            case 34:
            case 35:
            case 36:
            case 50:
            case 53:
            case 59:
                updateCommon();
                break;
            case 17:
                updateKind17();
                break;
            case 25:
                updateKind25();
                break;
            case 27:
                updateKind27();
                break;
            case 28:
                updateKind28();
                break;
            case 30:
                updateKind30();
                break;
            case 31:
                updateKind31();
                break;
            case 32:
                updateKind32();
                break;
            case 37:
                updateKind37();
                break;
            case 38:
                updateKind38();
                break;
            case 39:
                updateKind39();
                break;
            case 40:
                updateKind40();
                break;
            case 41:
                updateKind41();
                break;
            case 44:
                updateKind44();
                break;
            case 45:
                updateKind45();
                break;
            case 46:
                updateKind46();
                break;
            case 47:
                updateKind47();
                break;
            case 48:
                updateKind48();
                break;
            case 49:
                updateKind49();
                break;
            case 51:
                updateKind51();
                break;
            case 52:
                updateKind52();
                break;
            case 54:
                updateKind54();
                break;
            case 56:
                updateKind56();
                break;
            case 57:
                updateKind57();
                break;
            case 58:
                updateKind58();
                break;
            default:
                break;
        }
        if (facingLeft) {
            drawFlags |= 1;
        } else {
            drawFlags &= ~1;
        }
        // The carried actor copies this one's facing unless it is falling, except for kind 8 or
        // when flag 0x4000000 is set.
        if (carried != null && (kind == 8 || (moveResult & 1) == 0) && (flags & 0x4000000) == 0) {
            carried.setFacing(facingLeft);
        }
    }

    private void setFacing(boolean left) {
        turn(left);
        if (left) {
            drawFlags |= 1;
            return;
        }
        drawFlags &= ~1;
    }

    private boolean tickTimer() {
        updateSprite();
        updatePosition();
        timer--;
        // When the timer runs out, the state resets and vars[9] is re-rolled to 3..5, given
        // Game.random(3) returns 0..2.
        if (timer == 0) {
            vars[12] = 0;
            vars[11] = Game.variantAnims[spriteSet()][0];
            resetSprite();
            vars[9] = 3 + Game.random(3);
            return true;
        }
        if (intersects(senseBox, Game.player.bounds)) {
            facePlayer();
            if (inState(8)) {
                setState(0);
                return true;
            }
            if (!playerGrounded()) {
                setState(0);
                return true;
            }
            if (playerAction != 7) {
                setState(0);
                return true;
            }
            // Exits when the player overlaps this actor's bounds horizontally.
            if (Game.player.bounds[2] >= bounds[0] && Game.player.bounds[0] <= bounds[2]) {
                setState(0);
                return true;
            }
        }
        return false;
    }
}
