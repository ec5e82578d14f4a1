import javax.microedition.lcdui.Graphics;

public final class Actor {
    static Actor current;
    static short[] hitBox = new short[4];
    static short[] hurtBox = new short[4];
    static short[] testBox = new short[4];
    public int delay2 = 3;
    public int posX;
    public int posY;
    public short[] bounds = new short[4];
    public short[] targetBounds;
    public int speed;
    public int angle;
    public int[] motion;
    public int flags;
    public boolean facingLeft;
    public static boolean paused;
    public static boolean lowFx;
    public int animTick;
    public int phase;
    public int kind;
    public int category;
    public static short actorIdCounter = 9999;
    public int hitFrame;
    private short[] extraData;
    private int delayC;
    public int[] params = null;
    public Actor[] children = null;
    public int targetX;
    public int targetY;
    public int timer = 0;
    private int cooldown2 = 0;
    private Actor owner;
    public int repeatCount = 1;
    static int baseCombo;
    static int groundLevel;
    public int prevX;
    public int prevY;
    public int[] animFrames;
    static int mode = -1;
    static int actionTicks;
    static int curColor;
    static Actor leader;
    static int bossPhase = 7;
    static Actor hit;
    static int hitType;
    static int offImg;
    static int[] stateTable;
    static boolean particleFx;
    static int selectedIndex = -1;
    static int hoverIndex = -1;
    static int cursorX;
    static int cursorY;
    static int cursorTimer;
    static int lockedIndex = -1;
    static boolean terrainBlock;
    static boolean groundBlocked;
    static Actor focusActor;
    static int focusX;
    static int focusY;
    private static int hitCount;
    private static int comboCount;
    private short[] tmpBounds = new short[4];
    public int drawFlags;
    private static Actor attacker;
    private static Actor lastVictim;
    int index = -1;
    boolean active;
    int action = -1;
    int aimX;
    int aimY;
    int animFrame;
    int animIdx;
    int animCount;
    int animDelay;
    Sprite sprite;
    private static int[] scratch = new int[4];
    static Graphics screenGraphics;
    private static int scanIndex;
    byte[][] grid;
    public static int globalTick;
    private static int bufSize = 0;
    static int[] stepCounts = {2, 2, 1};
    static boolean initialized = false;
    static boolean redrawPending;
    static Actor alertSource = null;
    static boolean alerting = false;
    static int alertTimer = 0;
    static boolean forceOff = false;
    static Actor clearTarget = null;
    static Actor lastBlocker = null;
    static int currentLevel = -1;
    static int ringRadius = 0;
    static int[][] pathTable;
    static int[][] waveTable;
    static int[] indexTable;
    public static int[] indexTable2;

    final void reset2() {
        delay2 = 3;
        animFrames = null;
        delayC = 0;
        drawFlags = 0;
        posX = 0;
        posY = 0;
        // The three locals are all the same array, so the four bounds slots are simply set to
        // zero.
        short[] bounds = this.bounds;
        short[] bounds1 = this.bounds;
        short[] bounds2 = this.bounds;
        this.bounds[3] = 0;
        bounds2[2] = 0;
        bounds1[1] = 0;
        bounds[0] = 0;
        targetBounds = null;
        motion = null;
        flags = 0;
        extraData = null;
        params = null;
        children = null;
        timer = 0;
        cooldown2 = 0;
        owner = null;
        // The field starts at 1, but reset sets it to 0.
        repeatCount = 0;
        targetX = 0;
        targetY = 0;
        phase = 0;
        index = -1;
        action = -1;
        aimX = 0;
        aimY = 0;
        animFrame = 0;
        animIdx = 0;
        animCount = 0;
        animDelay = 0;
        sprite = null;
    }

    private static short generateActorId() {
        // Ids count up from 10000. A short wraps to negative after 32767.
        return ++actorIdCounter;
    }

    // Builds the spawn record for the given actor type and creates the actor from it.
    private static Actor createActor(int mapType, int x, int y) {
        switch (mapType) {
            case 2: {
                short[] data = {
                    2, generateActorId(), (short) x, (short) y, 0, 0, 160, 1, 0,
                    (short) globalTick
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 7: {
                short[] data = {
                    7, generateActorId(), (short) x, (short) y, 0, 0, 160, 3, 3, 10
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 8: {
                short[] data = {
                    8, generateActorId(), (short) x, (short) y, 0, 0, 160, 1, 0, 0
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 11: {
                short[] data = {
                    11, generateActorId(), (short) x, (short) y, 0, 1, 160
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 13: {
                short[] data = {
                    13, generateActorId(), (short) x, (short) y, 0, 0, 160, 3, 0, 0
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 19: {
                short[] data = {
                    19, generateActorId(), (short) x, (short) y, 0, 0, 160, 1, 0, 0
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 29: {
                short[] data = {
                    29, generateActorId(), (short) x, (short) y, 0, 6, 160, 3, 0, -1
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 32: {
                short[] data = {
                    32, generateActorId(), (short) x, (short) y, 0, 10, 160, 3, 0, 0
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 44: {
                short[] data = {
                    44, generateActorId(), (short) x, (short) y, 0, 0, 160, -1, 0, 0
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 46: {
                short[] data = {
                    46, generateActorId(), (short) x, (short) y, 0, 5, 160, 9, 8, -4, -8, 0
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 50: {
                short[] data = {
                    50, generateActorId(), (short) x, (short) y, 0, 78, 160, 100, 20, -50, -20
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 65: {
                short[] data = {
                    65, generateActorId(), (short) x, (short) y, 0, 2, 160, 18, 7, -9, -7, 0
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 67: {
                short[] data = {
                    67, generateActorId(), (short) x, (short) y, 0, 9, 160, 11, 10, -5, -10, 0
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 105: {
                short[] data = {
                    105, generateActorId(), (short) x, (short) y, 0, 3, 160, 11, 10, -5, -10, 0
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 120: {
                short[] data = {
                    120, generateActorId(), (short) x, (short) y, 0, 5, 160, 20, 20, -10, -20, 0
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 126: {
                short[] data = {
                    (short) mapType, generateActorId(), (short) x, (short) y, 0,
                    (short) (mapType == 126 ? 9 : 0), 176
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 129: {
                short[] data = {
                    129, generateActorId(), (short) x, (short) y, 0, 0, 160, 50, 5000, -1
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 153: {
                short[] data = {
                    (short) mapType, generateActorId(), (short) x, (short) y, 0, 0, 176
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 156: {
                short[] data = {
                    156, generateActorId(), (short) x, (short) y, 0, 9, 160, 11, 10, -5, -10, 0
                };
                return GameCanvas.spawnActor(data, data.length);
            }
        }
        return null;
    }

    private int readLookup(int i) {
        // indexTable2 holds each kind's start offset into the flat indexTable. Slot i is read at
        // that offset, without a bounds check per kind.
        return indexTable[indexTable2[kind] + i];
    }

    public static int readLookupAt(int i, int j) {
        return indexTable[indexTable2[i] + j];
    }

    private void fillExtra(int i, int j, int k) {
        if (animFrames == null) {
            animFrames = new int[7];
        }
        animFrames[1] = i;
        animFrames[2] = j;
        animFrames[3] = k;
        // Slot 0 is set to -1 and slots 1 to 3 hold the arguments. Slots 4 to 6 save the category,
        // facing and speed in use when the call is made.
        animFrames[5] = facingLeft ? 1 : 0;
        animFrames[6] = speed;
        animFrames[4] = category;
        animFrames[0] = -1;
    }

    private void registerCells() {
        // Walks a linked chain of entries: each entry's Y field holds the id of the next one, and
        // the walk stops when findEntryById returns a negative index. Each entry is stored in the
        // grid cell found from its offset to the top-left of bounds.
        int i = findEntryById(readShort(5));
        int j = readLookup(6);
        int k = readLookup(7);
        if (i > -1) {
            do {
                if (i < bufSize) {
                    // Cell size comes from lookup slots 6 and 7 of this kind. For example, with
                    // bounds[0] = 100, a cell width of 16 and an entry value of 148, the column is
                    // (148 - 100) / 16 = 3.
                    int col = (entryType(i) - bounds[0]) / j;
                    int row = (entryX(i) - bounds[1]) / k;
                    // Only indexes that are too large are rejected. A negative column or row still
                    // reaches the array access, and the grid stores the entry index cut down to a
                    // byte.
                    if (col < grid.length
                            && row < grid[col].length) {
                        grid[col][row] = (byte) i;
                    }
                }
            } while ((i = findEntryById(entryY(i))) > -1);
        }
    }

    final void updateSprite() {
        short i;
        // Kinds 2, 82, 83 and 84 take their sprite from a stored sprite index. For 83 and 84,
        // mapStateGroup returns group 0. Kind 15 uses the level's sprite, and all other kinds use
        // lookup slots 2 and 3.
        if (kind != 83 && kind != 84 && kind != 2 && kind != 82) {
            int j;
            if (kind == 15) {
                j = GameCanvas.levelSpriteIds[GameCanvas.levelIndex];
            } else {
                j = readLookup(2);
            }
            if (j >= 0) {
                sprite = GameCanvas.loadSprite(j, readLookup(3));
            }
        } else if ((i = readShort(mapStateGroup(kind))) >= 0) {
            sprite = GameCanvas.sprites[i];
        }
        // A negative width or height means the size is not set yet, so the actor snaps to its cell
        // once a sprite exists.
        if ((getWidth() < 0 || getHeight() < 0) && sprite != null) {
            snapToCell();
        }
        updateState();
        if (category == 4) {
            initGrid(true);
            registerCells();
            addId(animTick);
            drawMarked();
        } else if (category == 2
                && (readShort(1) & 8) != 0) {
            setSequence(3);
        }
    }

    private static void countStat(int i, int j) {
        switch (i) {
            case 0:
                // Type 0 counts toward stat 7 except for sub-types 4 and 8.
                if (j != 4 && j != 8) {
                    GameCanvas.stats[7]++;
                }
                break;

            case 5:
                GameCanvas.stats[8]++;
                break;
        }
    }

    private void alignToGround() {
        int i = getHeight();
        // Probes from the vertical middle of the actor. The actor is moved only when the surface
        // is within 3 pixels above or below, so larger gaps are left to falling or other movement
        // code.
        int j = posY - (i >> 1);
        int k;
        if ((k = findSurfaceY(posX, j, -2122317816) - posY)
                != 0
                && Math.abs(k) < 4) {
            // move takes 8.8 fixed-point units, so the pixel difference is shifted left by 8.
            move(0, k << 8);
        }
    }

    public static int mapStateGroup(int i) {
        if (i == 2) {
            return 2;
        }
        if (i == 82) {
            return 7;
        }
        return 0;
    }

    private void renderFrame() {
        sprite.getFrameBounds(scratch, action, aimX, 0, 0,
                facingLeft ? 1 : 0, 0, 0);
        applyBounds(scratch);
    }

    private void applyBounds(int[] rect) {
        // The sprite's frame rectangle is in 8.8 fixed point relative to the actor's origin.
        // Shifting right by 8 turns it into pixels before adding the position. The results are cut
        // down to short.
        bounds[0] = (short) ((rect[0] >> 8) + posX);
        bounds[1] = (short) ((rect[1] >> 8) + posY);
        bounds[2] = (short) ((rect[2] >> 8) + posX);
        bounds[3] = (short) ((rect[3] >> 8) + posY);
    }

    private static void trackNearest(Actor actor, int j) {
        // Keeps the smallest value seen so far. hitType should be set high before scanning.
        if (j < hitType) {
            hitType = j;
            hit = actor;
        }
    }

    private static void setTarget(Actor actor, int j) {
        hitType = j;
        hit = actor;
    }

    static boolean isPhaseThree() {
        if (bossPhase == 3) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean hasLeader() {
        if (leader != null) {
            return true;
        } else {
            return false;
        }
    }

    static void clearLeader() {
        bossPhase = 7;
        leader = null;
    }

    private static void restoreTarget() {
        // Reuses hit and hitType as the saved leader and phase.
        bossPhase = hitType;
        leader = hit;
    }

    private static void finishPhase() {
        switch (bossPhase) {
            case 3:
                clearLeader();
                break;
        }
    }

    final void paint() {
        // action is saved first and restored at the end, so any change made to it while drawing
        // does not last past this call.
        int tmpAction = action;
        int i = posX;
        int j = posY;
        if (category == 28) {
            drawParticles();
        } else if (category == 29) {
            paintCompanion();
        } else if (delay2 <= 0 && (flags & 0x80) != 0) {
            if (sprite == null) {
                return;
            }
            if (category == 51) {
                drawSegments();
                return;
            }
            if (category == 31) {
                drawRing();
                return;
            }
            if (category == 30) {
                drawTrail();
                return;
            }
            if ((flags & 0x800) != 0) {
                // Flag 0x800 moves the actor by the scroll speed as part of painting, so drawing
                // changes the position as well.
                move(GameCanvas.scrollSpeed << 8, 0);
            }
            if ((flags & 0x40000) != 0) {
                i = GameCanvas.cameraY();
                GameCanvas.measureFrame(sprite, action, aimX);
                j += GameCanvas.frameBounds[3] >> 1;
            }
            int k = i;
            int l = j;
            // Flag 0x400 keeps the actor in screen coordinates. Without it, the world position is
            // shifted by the camera and the fixed screen offsets in offsetX and offsetY.
            if ((flags & 0x400) == 0) {
                k = offsetX(k, 0);
                l = offsetY(l, 0);
            }
            l += (flags & 0x100000) != 0 ? GameCanvas.shakeY : 0;
            int i1;
            // An explicit index of 0 or more overrides the palette. Otherwise the palette comes
            // from the low byte of lookup slot 4. That value is masked to 0 to 255, so the -1
            // check only stops a negative explicit index, and index falls back to the lookup
            // whenever it is negative.
            if ((i1 = index) < 0) {
                i1 = readLookup(4) & 0xff;
            }
            if (i1 != -1) {
                sprite.setActivePalette(i1);
            }
            int j1 = sprite.getPaletteIndex();
            // The high byte of lookup slot 4 picks the palette index only while this actor is
            // drawn. The previous value is put back afterwards because the sprite may be shared.
            sprite.setPaletteIndex((readLookup(4) & 0xff00) >> 8);
            if (category == 4) {
                renderTiles(i - posX,
                        j - posY);
            } else {
                draw(k, l, animIdx);
                if (GameCanvas.player == this
                        && mode == 33) {
                    // Spinning two-coloured ring around the player
                    int k1 = k - (ringRadius >> 8) + 0;
                    int l1 = l - (ringRadius >> 8) - 99;
                    // ringRadius is 8.8 fixed point. The box is the diameter in pixels minus one,
                    // for example 2 * 20 - 1 = 39 for a radius of 5120.
                    int i2 = 2 * (ringRadius >> 8) - 1;
                    // The start angle turns 2000/256 (about 7.8) degrees per frame and wraps at
                    // 360.
                    int arcStart = (2000 * GameCanvas.frameCount >> 8) % 360;
                    // Each pass draws 27 degrees in red and then 45 degrees in a colour that
                    // alternates each frame. Five passes of 72 degrees cover the full 360-degree
                    // circle.
                    for (int segment = 0; segment < 5; segment++) {
                        GameCanvas.graphics.setColor(0xff0000);
                        GameCanvas.graphics.drawArc(k1, l1, i2, i2, arcStart, 27);
                        int next = arcStart + 27;
                        GameCanvas.graphics.setColor(
                                GameCanvas.frameCount % 2 == 0
                                        ? 0xffff00
                                        : 65280);
                        GameCanvas.graphics.drawArc(k1, l1, i2, i2, next, 45);
                        arcStart = next + 45;
                    }
                }
            }
            sprite.setPaletteIndex(j1);
        }
        action = tmpAction;
    }

    private void paintCompanion() {
        // The result is the remainder after dividing by posX, so posX acts as the tile spacing
        // here. A zero posX would throw. The second draw, one spacing to the left, fills the gap
        // the wrap leaves.
        int i = (GameCanvas.bgOffset - 88 - GameCanvas.cameraX()) % posX;
        int j = posY - GameCanvas.cameraY();
        draw(i, j, 0);
        draw(i - posX, j, 0);
    }

    private static int offsetX(int i, int j) {
        // 88 and 91 are the screen anchor offsets, and offsetY adds 26 more. Both ignore their
        // second argument.
        return i - (GameCanvas.cameraX() - 88)
                + 0;
    }

    private static int offsetY(int i, int j) {
        return i - (GameCanvas.cameraY() - 91)
                + 26;
    }

    private boolean checkCollision(int i, int j) {
        Actor actor = GameCanvas.actorAt(
                GameCanvas.cellAt(i, j, 0));
        if (actor.canMoveInto(this, i, j)) {
            return true;
        }
        return false;
    }

    private static void applyHitEffect(Actor wolf, Actor target) {
        if (wolf == GameCanvas.player) {
            if (mode == 5) {
                target.addMask(0x100000);
            } else if (mode == 15) {
                target.addMask(0x400000);
            } else {
                target.clearPending();
                if (target.hasStat(8)) {
                    if (mode == 7) {
                        target.addMask(0x20000);
                    } else {
                        target.addMask(0x200000);
                    }
                }
            }
        }
    }

    private int tryHit(Actor target, short[] box) {
        int result = 0;

        // Only targets with flag 0x80 can take part. A hit on the player by a category 8 actor is
        // rated the other way round as well.
        if ((target.flags & 0x80) != 0) {
            if (target == GameCanvas.player) {
                switch (category) {
                case 8:
                    rateTarget(target, this);
                    break;
                default:
                    break;
                }
            }
            switch (target.category) {
                case 6:
                case 21:
                case 24:
                case 33:
                    if (this == GameCanvas.player) {
                        if (target.isStanding()) {
                            applyHitEffect(this, target);
                        } else {
                            target.clearPending();
                        }
                    }
                    result = missScore();
                    break;

                case 8:
                    result = rateTarget(this, target);
                    break;

                case 18:
                    // Y grows downward, so this fires only when the target is above the player's
                    // vertical middle.
                    if (this == GameCanvas.player
                            && target.posY < GameCanvas.player.posY
                            - (GameCanvas.player.getHeight() >> 1)) {
                        target.finishAttack(true);
                    }
                    break;

                case 41:
                    result = scoreTarget(target);
                    break;

                case 49:
                    // Because && binds tighter than ||, this reads as (player and mode not 27) or
                    // a different target or level above 5.
                    if (GameCanvas.player == this && mode != 27
                            || clearTarget != target || currentLevel > 5) {
                        lastBlocker = target;
                        forceOff = true;
                    }
                    break;

                default:
                    result = missScore();
                    break;
            }
        }
        // Any nonzero result records the target, not this actor, in attacker.
        if (result != 0) {
            attacker = target;
        }
        return result;
    }

    private static int rateTarget(Actor mover, Actor carrier) {
        // The mover lands on the carrier only if it is not rising faster than the carrier and its
        // Y is at or above the carrier's top, posY minus the carrier's vertical speed in pixels.
        // The claim must also succeed. If any test fails, the carrier's claim is released.
        if ((mover.motion[3] >= 0 || mover.motion[3] >= carrier.motion[3])
                && mover.posY <= carrier.posY - (carrier.motion[3] >> 8)
                && carrier.tryClaimCarrier()) {
            return 1056;
        } else {
            carrier.releaseCarrier();
            return 0;
        }
    }

    private static int missScore() {
        return 1072;
    }

    private int scoreTarget(Actor actor) {
        if (actor.cooldown2 > 0) {
            return 0;
        }
        long l = GameCanvas.cos(actor.angle);
        long l1 = GameCanvas.sin(actor.angle);
        // A cross product sign test. Only motion that points to one side of the target's facing
        // direction, given by angle, can raise the alert.
        if (motion[3] * l - motion[2] * l1 > 0L) {
            int i = motion[4] + motion[2] - (actor.posX << 8);
            int j = motion[5] + motion[3] - (actor.posY << 8);
            // Rotates the offset (i, j) into the target's own frame. cos and sin are treated as
            // fixed point with 14 fraction bits, so shifting right by 14 leaves the result in 8.8
            // units, the same as i and j.
            int k = (int) ((i * l + j * l1) >> 14);
            int i1 = (int) ((-i * l1 + j * l) >> 14);
            int j1 = actor.readLookup(6) / 2;
            int k1 = actor.readLookup(7) / 2;
            // The half-extents come from lookup slots 6 and 7 in whole pixels and are shifted into
            // 8.8 before comparing. For example, a width of 20 gives a half-width of 10, and k
            // must be under 2560.
            if (Math.abs(k) < j1 << 8
                    && Math.abs(i1) < k1 << 8) {
                alerting = true;
                alertSource = actor;
            }
        }
        // The score is always 0, so this path never sets attacker. Its only effect is setting the
        // static alert fields.
        return 0;
    }

    private Actor findHelper(boolean flag, short[] box) {
        if (flag) {
            scanIndex = 0;
        }
        // drawFlags bit 0x100 allows checking the player. Bit 0x200 allows scanning the actor
        // list. A category 41 actor is returned without any overlap test.
        if ((drawFlags & 0x100) != 0
                && (GameCanvas.player.intersects(box))) {
            return GameCanvas.player;
        }
        if ((drawFlags & 0x200) != 0) {
            // scanIndex is static and keeps its value between calls, so repeated calls with flag
            // false carry on the same scan. Only flag true starts it again.
            while (scanIndex < GameCanvas.actorCount) {
                Actor actor = GameCanvas.actors[scanIndex++];
                if (actor != null && actor != this) {
                    if (actor.category == 41) {
                        return actor;
                    }
                    if ((actor.drawFlags & 4) != 0
                            && actor.intersects(box)) {
                        return actor;
                    }
                    if (actor.category == 8
                            && this == GameCanvas.player) {
                        // While the player scans, each category 8 actor it passes over has its
                        // carrier claim released.
                        actor.releaseCarrier();
                    }
                }
            }
        }
        return null;
    }

    private void copyBounds(short[] box) {
        box[0] = bounds[0];
        box[1] = bounds[1];
        box[2] = bounds[2];
        box[3] = bounds[3];
    }

    private void resetFrame() {
        alerting = false;
        // Per-frame hit tracking is reset only for actors with drawFlags bit 0x1000000, and the
        // current bounds are saved for later comparison.
        if ((drawFlags & 0x1000000) != 0) {
            attacker = null;
            lastVictim = null;
            hitCount = 0;
            comboCount = 0;
            copyBounds(tmpBounds);
            if (!active) {
                computeMove();
            }
        }
    }
}
