// Actor state, damage handling, visibility, rectangle/entry/path tables and the per-action handlers.
public final class Actor {
    static Actor activeActor;
    static short[] boundsA = new short[4];
    static short[] boundsB = new short[4];
    public int visibility = 3;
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
    public int animTick;
    public int kind;
    public int category;
    public static short noTarget = 9999;
    private int pathEntry;
    public int[] params = null;
    public int phase;
    public int timer = 0;
    private Actor towObject;
    public int statFlags = 1;
    static int doneFlags;
    static int raisedFlags;
    public int userData1;
    public int userData2;
    public int userData3;
    public int[] userTable;
    static int[] slots = new int[7];
    static int lastMode = -1;
    static int actionTicks;
    static int count;
    static int levelIndex;
    static int flagMask;
    static int pendingMode = -1;
    static Actor focus;
    static int idleFrame = 7;
    static Actor player;
    static int bestDistance;
    static int score;
    static int seqC;
    static int seqD;
    static int[] seqE;
    static boolean alerted;
    static boolean bonusActive;
    static boolean enabledC;
    static int countdown = -1;
    static int lastHit2 = -1;
    static int comboCount;
    static int selectedIndex;
    static int difficulty;
    static int focusIndex2 = -1;
    static boolean airborne;
    static boolean dying;
    static Actor lastHit3;
    static int lastA;
    static int lastB;
    private static int count2;
    private static int comboCount2;
    private short[] tmpBounds = new short[4];
    private static short[] limitBounds = new short[4];
    private static boolean clipping;
    public int drawFlags;
    private static int blockFlags;
    private static Actor hitSprite;
    private static int[] newPos = new int[4];
    private static int[] oldPos = new int[4];
    private static short[] scratchBounds = new short[4];
    int index = -1;
    boolean active;
    public static boolean active2;
    int action = -1;
    int aimX;
    int aimY;
    int delayC;
    int animIdx;
    int delayE;
    private static int[] scratch = new int[4];
    private static final short[] allowedFlags = { 1, 1, 0, 0 };
    static int shownMask;
    static int specialParam = 0;
    private static int[] rectIds = new int[64];
    private static short[] rectData = new short[128];
    private static int rectCount;
    public static short[] currentRect = new short[4];
    private static int entryCount = 0;
    private static short[] entryData = new short[576];
    private static int[] entryIds = new int[64];
    private static short[] pathIds = new short[40];
    private static short[] pathData = new short[200];
    private static int pathCount;
    private static int[] currentPath = new int[5];
    static boolean enabled = true;
    static int eyeShift = 0;
    private static int eyeBaseX = 3;
    static int nextState = 0;
    static int[] rangeTable;
    public static int[] rangeIndex;

    private boolean hurtFrom(Actor source, int damage, boolean force) {
        // Overlap is shifted by 8 into the motion fixed-point scale and a base push is added,
        // larger when vertical (5120 against 2560). For example, an overlap of 3 gives 768 + 2560
        // = 3328 when not vertical.
        int pushX = (overlapX(source) << 8) + (isVertical() ? 5120 : 2560);
        // The push points away from the source; at equal X the actor is pushed toward negative X.
        if (posX <= source.posX) {
            pushX = -pushX;
        }
        int pushY = 0;
        if (isVertical()) {
            pushY = (overlapY(source) << 8) + 5120;
            if (posY <= source.posY) {
                pushY = -pushY;
            }
            // Within 5 units on an axis the push on that axis is dropped, so a near-centred hit
            // does not fling the actor sideways.
            if (Math.abs(posX - source.posX) <= 5) {
                pushX = 0;
            }
            if (Math.abs(posY - source.posY) <= 5) {
                pushY = 0;
            }
        }
        return hurt(pushX, pushY, damage, force);
    }

    private boolean hurt(int pushX, int pushY, int damage, boolean force) {
        // No damage while already in mode 9 or once value 3 has reached zero; the return value
        // tells whether the hit counted at all, even when invulnerability absorbed it.
        if (lastMode != 9 && GameCanvas.getValue(3) > 0) {
            if (!isInvulnerable() || force) {
                applyDamage(damage, 32);
                // In mode 34 the hit only swaps the sequence and plays a sound; no knockback
                // action is started.
                if (lastMode == 34) {
                    setSequenceFlipped(9, 70, false);
                    GameCanvas.playSound(28);
                } else {
                    // The slots must be filled before setAction(9), whose handler reads them as
                    // target X, sequence, follow-up action and target Y.
                    slots[0] = motion[4] + pushX;
                    if (isVertical()) {
                        slots[1] = 34;
                        slots[2] = 13;
                        slots[3] = motion[5] + pushY;
                    } else {
                        slots[1] = sequenceFor(9);
                        // The follow-up action is 0 when the ground is free, otherwise 4.
                        slots[2] = isGroundFree() ? 0 : 4;
                        slots[3] = motion[5];
                    }
                    setAction(9);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Damage is skipped when invulnerable or when the amount is zero, so a zero hit never restarts
     * the hero cooldown timer.
     */
    static void applyDamage(int amount, int cooldown) {
        if (!isInvulnerable() && amount != 0) {
            GameCanvas.hero.timer = cooldown;
            // The amount passes through scaleDamage before it is subtracted, so the loss in value
            // 3 can differ from amount.
            GameCanvas.setValue(3, GameCanvas.getValue(3) - GameCanvas.scaleDamage(amount, true), false);
        }
    }

    static void setDoneFlag(int mask) {
        doneFlags |= mask;
    }

    private static boolean hasDoneFlag(int mask) {
        return (doneFlags & mask) != 0;
    }

    private static void setRaisedFlag(int mask) {
        raisedFlags |= mask;
    }

    private void setStat(int mask) {
        statFlags |= mask;
    }

    private boolean isStatSet(int mask) {
        return (statFlags & mask) != 0;
    }

    // Tests the stat bits and clears them when set.
    private boolean hasStat(int mask) {
        if ((statFlags & mask) != 0) {
            statFlags &= ~mask;
            return true;
        }
        return false;
    }

    private static boolean isDead() {
        return GameCanvas.getValue(3) <= 0;
    }

    /**
     * Only acts on a live hero value, so repeated kills do not replay the death handling.
     */
    final void kill() {
        if (!isDead()) {
            GameCanvas.setValue(3, 0, false);
            die();
        }
    }

    /**
     * Only the hero runs the full death sequence; any other actor just moves to phase 1.
     */
    private void die() {
        if (GameCanvas.hero == this) {
            GameCanvas.setValue(3, 0, false);
            setBoundsX(0, 0);
            setBoundsY(0, 0);
            clearSpeed();
            dying = false;
            GameCanvas.setValue(2, 0, false);
            GameCanvas.setFocus(-1);
            GameCanvas.playSound(9);
            // The timer is set to 0 and then to 32 in the same block, so only the 32 takes effect.
            if (category == 0) {
                triggerEvent(paused ? 34 : 7, 16777234);
                GameCanvas.hero.timer = 0;
                setDoneFlag(2);
                GameCanvas.hero.timer = 32;
                GameCanvas.pendingIndex = -1;
            }
            // Clears bits 0x2 and 0x200 of the hero flags.
            flags &= ~0x202;
            GameCanvas.refreshHud();
            return;
        }
        phase = 1;
    }

    // Returns 0 when the box is on screen, 1 when within the kind's extended range, 2 when near it, 3 otherwise.
    public static int getVisibility(int kind, short[] box, int boxFlags, int unused) {
        // Kind 81 always counts as on screen, whatever its box.
        if (kind == 81) {
            return 0;
        }
        int halfW = box[2] - box[0] >> 1;
        int halfH = box[3] - box[1] >> 1;
        int centerX = box[0] + halfW;
        int centerY = box[1] + halfH;
        int viewX = GameCanvas.viewCenterX();
        int viewY = GameCanvas.viewCenterY();
        int dx = viewX - centerX;
        int dy = viewY - centerY;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // rangeIndex[kind] points at an X,Y pair in rangeTable, so every kind passed in needs an
        // entry there.
        int rangeX = rangeTable[rangeIndex[kind] + 0];
        int rangeY = rangeTable[rangeIndex[kind] + 1];
        int nearX = rangeX + 44;
        int nearY = rangeY + 45;
        // Flag 0x40000 makes the vertical distance irrelevant, so only X decides the result.
        boolean ignoreY = (boxFlags & 0x40000) != 0;
        // The gaps measure edge distance: the centre distance minus half the box size.
        int gapX = dx - halfW;
        int gapY = dy - halfH;
        if (gapX < nearX && (ignoreY || gapY < nearY)) {
            // The 138 and 141 limits are the on-screen test and are checked before the kind range,
            // so a range smaller than these never yields 1.
            if (gapX < 138 && (ignoreY || gapY < 141)) {
                return 0;
            }
            if (gapX < rangeX && (ignoreY || gapY < rangeY)) {
                return 1;
            }
            return 2;
        }
        return 3;
    }

    final void updateVisibility() {
        boolean visible;
        if ((flags & 0x400) != 0) {
            int width = getWidth();
            int height = getHeight();
            // Flag 0x400 switches to a screen-space test on posX and posY against fixed limits,
            // with posY taken as the bottom edge.
            visible = posX + (width >> 1) > 0 && posX - (width >> 1) < 176 && posY > 26 && posY - height < 208;
        } else {
            // Category 6 tests its targetBounds when present instead of its own bounds.
            short[] box = category == 6 && targetBounds != null ? targetBounds : bounds;
            int halfW = box[2] - box[0] >> 1;
            int halfH = box[3] - box[1] >> 1;
            int centerX = box[0] + halfW;
            int centerY = box[1] + halfH;
            int viewX = GameCanvas.viewCenterX();
            int viewY = GameCanvas.viewCenterY();
            int dx = viewX - centerX;
            int dy = viewY - centerY;
            if (dx < 0) {
                dx = -dx;
            }
            if (dy < 0) {
                dy = -dy;
            }
            visible = dx < 138 + halfW;
            if ((flags & 0x40000) == 0) {
                visible = visible && dy < 141 + halfH;
            }
            int rangeX = rangeTable[rangeIndex[kind] + 0];
            int rangeY = rangeTable[rangeIndex[kind] + 1];
            // The extended range is only consulted when it reaches past the screen limits.
            if (!visible && (rangeX > 138 || rangeY > 141)) {
                boolean near = dx < rangeX + halfW;
                if ((flags & 0x40000) == 0) {
                    near = near && dy < rangeY + halfH;
                }
                visibility = near ? 1 : 3;
            } else {
                visibility = visible ? 0 : 3;
            }
        }
        // This final assignment overrides both branches above, so visibility only ever ends as 0
        // or 3; the near-range value 1 computed there never survives.
        visibility = visible ? 0 : 3;
    }

    private static boolean heroLocked() {
        return (GameCanvas.hero.flags & 0x10000000) != 0;
    }

    final boolean isHeroLocked() {
        return heroLocked();
    }

    static void copyBox(short[] source, short[] target) {
        target[0] = source[0];
        target[1] = source[1];
        target[2] = source[2];
        target[3] = source[3];
    }

    private static void setBox(short[] box, int left, int top, int right, int bottom) {
        box[0] = (short) left;
        box[1] = (short) top;
        box[2] = (short) right;
        box[3] = (short) bottom;
    }

    private static void offsetBox(short[] box, int dx, int dy) {
        box[0] += (short) dx;
        box[1] += (short) dy;
        box[2] += (short) dx;
        box[3] += (short) dy;
    }

    final int getWidth() {
        return bounds[2] - bounds[0];
    }

    final int getHeight() {
        return bounds[3] - bounds[1];
    }

    private static boolean notShown(int mask) {
        return (shownMask & mask) == 0;
    }

    private static void markShown(int mask) {
        shownMask |= mask;
    }

    private static boolean notShownGlobally(int mask) {
        return (GameCanvas.shownFlags & mask) == 0;
    }

    private static void markShownGlobally(int mask) {
        GameCanvas.shownFlags |= mask;
    }

    private void moveTo(int x, int y) {
        // Coordinates are shifted by 8 into fixed point before setPosition.
        setPosition(x << 8, y << 8);
        if (this == GameCanvas.hero) {
            GameCanvas.hero.dropTow();
            setAction(0);
        }
    }

    /**
     * Stages 1 and 2 are ignored; only stage 3 runs commands: 0 teleports, 1 walks to the point.
     */
    final void handleCommand(int command, int x, int y, int stage) {
        if (stage == 1) {
            return;
        }
        if (stage == 2) {
            return;
        }
        if (stage == 3) {
            switch (command) {
                case 0:
                    GameCanvas.idleTimer = 0;
                    moveTo(x, y);
                    return;
                case 1:
                    walkTo((short) x, (short) y);
                    break;
                default:
                    break;
            }
        }
    }

    static void clearRects() {
        rectCount = 0;
    }

    /**
     * There is no capacity check: rectData holds 32 rects, four shorts each, even though rectIds
     * has room for 64. The return value is the new rect index.
     */
    static int addRect(int left, int top, int right, int bottom, int id) {
        int base = rectCount * 4;
        rectData[base + 0] = (short) left;
        rectData[base + 1] = (short) top;
        rectData[base + 2] = (short) right;
        rectData[base + 3] = (short) bottom;
        rectIds[rectCount] = id;
        return rectCount++;
    }

    /**
     * Loads into the shared currentRect, so each rect getter overwrites the previous result.
     */
    static void loadRect(int rect) {
        int base = rect * 4;
        for (int n = 0; n < 4; n++) {
            currentRect[n] = rectData[base + n];
        }
    }

    private static int rectLeft(int rect) {
        loadRect(rect);
        return currentRect[0];
    }

    private static int rectTop(int rect) {
        loadRect(rect);
        return currentRect[1];
    }

    private static int rectRight(int rect) {
        loadRect(rect);
        return currentRect[2];
    }

    private static int rectBottom(int rect) {
        loadRect(rect);
        return currentRect[3];
    }

    /**
     * Ids of zero or below are never looked up, so 0 can serve as "no rect". The first matching id
     * wins.
     */
    static int findRect(int id) {
        if (id <= 0) {
            return -1;
        }
        for (int n = 0; n < rectCount; n++) {
            if (rectIds[n] == id) {
                return n;
            }
        }
        return -1;
    }

    static void clearEntries() {
        entryCount = 0;
    }

    /**
     * Each entry takes 9 shorts; entryData holds 64 entries, matching entryIds, and no bounds
     * check is made.
     */
    static int addEntry(short x, short y, short layer, short type, short subtype, short param, short arg1, short arg2, short arg3, short id) {
        int base = entryCount * 9;
        entryData[base + 0] = x;
        entryData[base + 1] = y;
        entryData[base + 2] = layer;
        entryData[base + 3] = type;
        entryData[base + 4] = subtype;
        entryData[base + 5] = param;
        entryData[base + 6] = arg1;
        entryData[base + 7] = arg2;
        entryData[base + 8] = arg3;
        GameCanvas.registerEntry(type, subtype);
        // The param of any type-2, subtype-4 entry is kept in specialParam; a later such entry
        // replaces it.
        if (type == 2 && subtype == 4) {
            specialParam = param;
        }
        entryIds[entryCount] = id;
        return entryCount++;
    }

    private static int entryX(int entry) {
        return entryData[entry * 9 + 0];
    }

    private static int entryY(int entry) {
        return entryData[entry * 9 + 1];
    }

    private static int entryLayer(int entry) {
        return entryData[entry * 9 + 2];
    }

    private static int entryType(int entry) {
        return entryData[entry * 9 + 3];
    }

    private static int entrySubtype(int entry) {
        return entryData[entry * 9 + 4];
    }

    private static int entryParam(int entry) {
        return entryData[entry * 9 + 5];
    }

    private static int entryArg1(int entry) {
        return entryData[entry * 9 + 6];
    }

    private static int entryArg2(int entry) {
        return entryData[entry * 9 + 7];
    }

    private static int entryArg3(int entry) {
        return entryData[entry * 9 + 8];
    }

    private static int findEntry(int id) {
        if (id <= 0) {
            return -1;
        }
        for (int n = 0; n < entryCount; n++) {
            if (entryIds[n] == id) {
                return n;
            }
        }
        return -1;
    }

    private static int pathOffset(int path) {
        return path * 5;
    }

    static void clearPaths() {
        pathCount = 0;
    }

    /**
     * Each path node takes 5 shorts; pathData and pathIds hold 40 nodes, and nothing checks
     * pathCount against that.
     */
    static int addPath(int x, int y, int nextId, int arg3, int arg4, int id) {
        int base = pathOffset(pathCount);
        pathData[base + 0] = (short) x;
        pathData[base + 1] = (short) y;
        pathData[base + 2] = (short) nextId;
        pathData[base + 3] = (short) arg3;
        pathData[base + 4] = (short) arg4;
        pathIds[pathCount] = (short) id;
        return pathCount++;
    }

    private static void loadPath(int path) {
        int base = pathOffset(path);
        for (int n = 0; n < 5; n++) {
            currentPath[n] = pathData[base + n];
        }
    }

    /**
     * An index outside the loaded paths stores -1 instead.
     */
    private void setPathEntry(int entry) {
        this.pathEntry = -1;
        if (isValidPath(entry)) {
            this.pathEntry = entry;
        }
    }

    private static boolean isValidPath(int path) {
        return path >= 0 && path < pathCount;
    }

    private static int pathX(int path) {
        loadPath(path);
        return currentPath[0];
    }

    private static int pathY(int path) {
        loadPath(path);
        return currentPath[1];
    }

    private boolean moveAlongPath(int path) {
        loadPath(path);
        return steerTo(currentPath[0] << 8, currentPath[1] << 8);
    }

    // Corrects the speed when the next step would pass the target; true once the target is reached.
    private boolean steerTo(int targetX, int targetY) {
        int dx = targetX - (motion[4] + motion[2]);
        int dy = targetY - (motion[5] + motion[3]);
        boolean overshoot;
        if (Math.abs(dx) < Math.abs(dy) && (drawFlags & 1) == 0) {
            overshoot = motion[3] > 0 && dy < 0 || motion[3] < 0 && dy > 0;
        } else {
            overshoot = motion[2] > 0 && dx < 0 || motion[2] < 0 && dx > 0;
        }
        if (overshoot) {
            // When overshooting, the speed is rewritten so that position + speed + acceleration
            // lands exactly on the target.
            motion[2] = targetX - motion[4] - motion[0];
            motion[3] = targetY - motion[5] - motion[1];
        }
        // Arrival is tested on the integer position, so a target with nonzero low 8 bits is never
        // reported as reached.
        return posX << 8 == targetX && posY << 8 == targetY;
    }

    /**
     * A zero speed counts as arrived. Without snap, passing the target also counts as arrived;
     * with snap the speed is trimmed so the next step lands on the target.
     */
    private boolean reachAxis(int target, int speedSlot, int posSlot, boolean snap) {
        if (motion[speedSlot] == 0) {
            return true;
        }
        int accelSlot = speedSlot == 2 ? 0 : 1;
        int next = motion[posSlot] + motion[speedSlot] + motion[accelSlot];
        if (motion[speedSlot] < 0 && next < target || motion[speedSlot] > 0 && next > target) {
            if (!snap) {
                return true;
            }
            motion[speedSlot] = target - motion[posSlot] - motion[accelSlot];
        }
        return target == motion[posSlot];
    }

    private boolean clampX(int target, boolean snap) {
        return reachAxis(target, 2, 4, snap);
    }

    private boolean clampY(int target, boolean snap) {
        return reachAxis(target, 3, 5, snap);
    }

    private static int findPath(int id) {
        if (id <= 0) {
            return -1;
        }
        for (int n = 0; n < pathCount; n++) {
            if (pathIds[n] == id) {
                return n;
            }
        }
        return -1;
    }

    private static int pathLink() {
        return currentPath[2];
    }

    /**
     * Follows a node's link field by id, not by index; a link of 0 or less gives -1.
     */
    private static int nextPathIndex(int path) {
        return findPath(pathData[pathOffset(path) + 2]);
    }

    static void setIdleAction() {
        // While dying, the idle action becomes action 16, with 1536 in slots[0].
        if (dying) {
            slots[0] = 1536;
            GameCanvas.hero.setAction(16);
            return;
        }
        GameCanvas.hero.setAction(0);
    }

    private void handleSlide(int stage) {
        if (stage == 1) {
            // Holding either key group shifts the slide speed by 1024 in that direction.
            int limit = slots[0];
            if (GameCanvas.isKeyDown(4240)) {
                limit -= 1024;
            } else if (GameCanvas.isKeyDown(8768)) {
                limit += 1024;
            }
            setBoundsX(limit, limit);
            return;
        }
        if (stage == 0) {
            facingLeft = slots[0] < 0;
            setBoundsX(slots[0], slots[0]);
        }
    }

    /**
     * Does nothing once value 3 is at or below zero. slots[0] holds the duration and must be set
     * before setAction(10). Acceleration opposes the horizontal speed.
     */
    private void startBounce(int dir, int duration, int speedX, int speedY, int accelX, int accelY) {
        if (GameCanvas.getValue(3) <= 0) {
            return;
        }
        slots[0] = duration;
        setAction(10);
        if (dir == -1) {
            motion[2] = -speedX;
            motion[0] = accelX;
            setBoundsX(-speedX, 0);
        } else {
            motion[2] = speedX;
            motion[0] = -accelX;
            setBoundsX(0, speedX);
        }
        motion[3] = -speedY;
        motion[1] = accelY;
        setBoundsY(-speedY, speedY);
    }

    private void handleFall(int stage) {
        if (stage == 1) {
            if (onGround()) {
                setIdleAction();
                return;
            }
        } else {
            if (stage == 0) {
                setSequence(slots[0]);
                dropTow();
                clearLeader();
                return;
            }
            if (stage == 2) {
                clearSpeed();
            }
        }
    }

    private void handleWait(int stage) {
        if (stage == 1) {
            if (tryCrouch()) {
                GameCanvas.confirmAction();
                return;
            }
            if (tryRetreat()) {
                return;
            }
            if (checkFall(false, false)) {
                return;
            }
        } else if (stage == 0) {
            clearSpeed();
            dropTow();
        }
    }

    /**
     * Keeps the run duration at least 4 ticks past the current tick count.
     */
    private static void clampSpeedFloor() {
        int floor = actionTicks + 4;
        if (slots[0] < floor) {
            slots[0] = floor;
        }
    }

    private void handleRun(int stage) {
        if (stage == 1) {
            if (tryJump()) {
                return;
            }
            if (tryAttack()) {
                return;
            }
            if (checkFall(false, false)) {
                return;
            }
            if (!hasInput(128) && hasInput(256)) {
                setAction(6);
                return;
            }
            if (canClimb()) {
                startHop(41, 99);
                return;
            }
            if (actionTicks >= slots[0]) {
                setAction(6);
                return;
            }
            int runSpeed;
            // On cells with bit 0x1000000 the run speed builds from the current speed in steps of
            // 469, capped at ±2816; elsewhere it jumps straight to full speed.
            if ((cellAt(0) & 0x1000000) != 0) {
                runSpeed = (facingLeft ? -469 : 469) + motion[2];
                if (runSpeed > 2816) {
                    runSpeed = 2816;
                }
                if (runSpeed < -2816) {
                    runSpeed = -2816;
                }
            } else {
                runSpeed = facingLeft ? -2816 : 2816;
            }
            // Consuming stat 1 reverses the direction to a slow ±234 and extends the run.
            if (hasStat(1)) {
                GameCanvas.hero.setSequence(4);
                clampSpeedFloor();
                runSpeed = facingLeft ? 234 : -234;
                flags &= ~0x40;
            }
            setBoundsX(runSpeed, runSpeed);
            updateSlope();
            if (isBlockedAhead()) {
                startBounce(facingLeft ? 1 : -1, 16, 512, 2560, 0, 512);
                return;
            }
        } else if (stage == 0) {
            slots[0] = 10;
            // Called only to clear stat 1, so a stale bit cannot reverse the first run tick.
            hasStat(1);
            int runSpeed;
            if ((cellAt(0) & 0x1000000) != 0) {
                runSpeed = (facingLeft ? -469 : 469) + motion[2];
                if (runSpeed > 2816) {
                    runSpeed = 2816;
                }
                if (runSpeed < -2816) {
                    runSpeed = -2816;
                }
            } else {
                runSpeed = facingLeft ? -2816 : 2816;
            }
            setBoundsX(runSpeed, runSpeed);
            setSubState(0);
        }
    }

    private void handleReverse(int stage) {
        if (stage == 1) {
            if (this.tryJab()) {
                return;
            }

            if (this.kind == 51) {
                if (this.tryStep(358, 1126, false, true)) {
                    this.motion[0] = this.facingLeft ? -153 : 153;
                }
            } else if (this.tryStep(1642, 1642, false, true)) {
                this.motion[0] = this.facingLeft ? -234 : 234;
            }

            if (this.onGround()) {
                if (!this.isFalling() && hasInput(3)) {
                    this.setAction(1);
                } else if (this.motion[2] == 0) {
                    this.setBoundsX(0, 0);
                    this.setAction(0);
                } else {
                    // Leftover speed is limited to ±256 before switching to action 6.
                    this.motion[2] = GameCanvas.clamp(this.motion[2], -256, 256);
                    this.setAction(6);
                }
            }

            if (this.kind == 51) {
                if (this.motion[2] != 0) {
                    this.setSequence(3);
                } else {
                    this.setSequence(10);
                }
            }
        } else if (stage == 0) {
            if (this.kind != 51 && enabled) {
                GameCanvas.shakeLevel = 8;
            }

            this.dropTow();
            this.setSubState(0);
            if (this.kind == 51) {
                this.drawFlags &= ~1;
                this.motion[1] = 256;
                this.motion[3] = 0;
                this.setBoundsY(0, 2048);
                if (this.motion[2] != 0) {
                    this.setSequence(3);
                } else {
                    this.setSequence(10);
                }
            }
        } else if (stage == 2) {
            enabled = true;
            GameCanvas.shakeLevel = 0;
            this.motion[3] = 0;
        }

    }

    private void handleDrift(int stage) {
        if (stage == 1) {
            if (hasInput(1)) {
                this.facingLeft = true;
            } else if (hasInput(2)) {
                this.facingLeft = false;
            }

            if (hasInput(3)) {
                this.motion[0] = this.facingLeft ? -704 : 704;
            } else {
                this.motion[0] = 0;
                this.motion[2] = 0;
            }

            // countdown is static, so it is shared across actors and must be reset to -1 on exit.
            --countdown;
            if (countdown <= 0) {
                this.setAction(this.isGroundFree() ? 0 : 4);
            }
        } else if (stage == 0) {
            this.drawFlags &= ~1;
            this.motion[0] = this.facingLeft ? -704 : 704;
            this.motion[1] = -469;
            this.motion[3] = 0;
            this.motion[2] = 0;
            this.setBoundsX(-1408, 1408);
            this.setBoundsY(-821, -704);
            GameCanvas.playSound(3);
        } else if (stage == 2) {
            GameCanvas.setValue(2, 0, false);
            countdown = -1;
            this.clearSpeed();
            // Restores the wide vertical bounds that entry narrowed.
            this.setBoundsY(-25600, 25600);
        }

    }

    private void handleCarry(int stage) {
        if (stage == 1) {
            // Vertical speed covers half the remaining distance each tick; speeds under 256 drop
            // to zero.
            int distanceY = slots[3] - this.motion[5];
            this.motion[2] = 0;
            this.motion[3] = distanceY / 2;
            if (Math.abs(this.motion[2]) < 256) {
                this.motion[2] = 0;
            }

            if (Math.abs(this.motion[3]) < 256) {
                this.motion[3] = 0;
            }

            // With flag 0x10000000 the targets follow the current position, so the carry ends as
            // soon as the cycle finishes.
            if ((this.flags & 0x10000000) != 0) {
                slots[0] = this.motion[4];
                slots[3] = this.motion[5];
            }

            boolean reachedX = this.clampX(slots[0], true) || (blockFlags & 4) != 0 || this.hasStat(16);
            boolean reachedY = this.clampY(slots[3], true) || (blockFlags & 8) != 0 || this.hasStat(32);
            // A skip or time-up ends the carry even when the target has not been reached. slots[2]
            // equal to 0 means the default idle action.
            if (reachedX && reachedY && this.isCycleDone() || GameCanvas.isSkipPressed()
                    || GameCanvas.isTimeUp()) {
                if (slots[2] == 0) {
                    setIdleAction();
                } else {
                    this.setAction(slots[2]);
                }
            }
        } else if (stage == 0) {
            clearLeader();
            this.drawFlags &= ~0x201;
            this.setSequence(slots[1]);
            this.clearSpeed();
            this.setBoundsX(-4096, 4096);
            this.setBoundsY(-4096, 4096);
            this.dropTow();
            GameCanvas.playSound(28);

        } else if (stage == 2) {
            this.motion[2] = 0;
        }

    }

    public final void reset() {
        resetVelocity(0, 0);
        timer = 0;

        clearDirection();

        // Refills value 3 from value 8 and takes one from value 5, the count getLives reports.
        GameCanvas.setValue(3, GameCanvas.getValue(8), false);
        GameCanvas.setValue(5, GameCanvas.getValue(5) - 1, false);

        clearHeldKeys(Integer.MAX_VALUE);

    }

    public static int getLives() {
        return GameCanvas.getValue(5);
    }

    private void dropTow() {
        if (hasLeader()) {
            finishPhase();
        }
        if (towObject != null) {
            // Kind 112 is launched away in the facing direction; any other towed actor is flagged
            // 0x20000 and put into phase 27.
            if (towObject.kind == 112) {
                towObject.launch(0, facingLeft ? -1 : 1, 0, 0);
                towObject = null;
                clearLeader();
            } else {
                towObject.flags |= 0x20000;
                towObject.phase = 27;
                towObject = null;
            }
        }

        clearHeldKeys(Integer.MAX_VALUE);

        // Restores the walk or idle sequence for modes 1 and 0, since dropping the tow can leave a
        // carrying sequence.
        if (lastMode == 1) {
            setSequence(walkSequence(0));
            return;
        }
        if (lastMode == 0) {
            setSequence(idleSequence());
        }
    }
}
