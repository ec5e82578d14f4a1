public final class Actor {

    static Actor current;
    static short[] boundsA = new short[4];
    static short[] boundsB = new short[4];
    static short[] boundsC = new short[4];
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
    public static boolean busy;
    public int animFrame;
    public int kind;
    public int category;
    private short[] extraData;
    private int direction;
    public int[] params = null;
    public Actor[] children = null;
    public int phase;
    public int cooldown;
    public int timer = 0;
    private int cooldown2 = 0;
    private boolean dirty;
    public int repeatCount = 1;
    public int homeX;
    public int delay;
    public int counter2;
    public int[] animFrames;
    static int[] slots = new int[7];
    static int lastMode = -1;
    static Actor focus;
    static int idleFrame = 7;
    static Actor player;
    static int bestDistance;
    static boolean bonusActive;
    static boolean enabledC;
    static int countdown = -1;
    static int selectedIndex;
    static int difficulty;
    static int focusIndex2 = -1;
    static boolean airborne;
    static int lastA;
    static int lastB;
    public int drawFlags;
    private static int blockFlags;
    int index = -1;
    boolean active;
    int action = -1;
    int delayC;
    int animIdx;
    SpriteFont sprite;
    static int focusIndex = -1;
    private static short[] enemyTable = new short[200];
    static Actor hitTarget;
    static int[][] animFramesD;
    static int[][] animFramesE;
    static int[][] animFramesF;
    static int[][] animFramesC;
    static int[][] animFramesG;
    static int[][] animFramesH;
    static int[][] animFramesB;
    static int[][] animFramesI;
    static int[][] animFramesJ;
    static int[] indexTable;
    public static int[] indexTable2;
    static int[] cornerBuf1 = new int[5];
    static int[] cornerBuf2 = new int[5];
    static int[] cornerBuf3 = new int[5];
    

    private void updateSwing() {
        short hitPause = extraData[4];
        short restPause = extraData[5];
        int frame;
        Actor spawned;
        if (params == null) {
            params = new int[]{action};
        }
        frame = params[0];
        switch(phase) {
        case 0:
            // Hit box is placed once from the spawn position; later movement does not update it.
            bounds[0] = (short)(posX + (int)extraData[2]);
            bounds[1] = (short)(posY + (int)extraData[3]);
            bounds[2] = (short)(bounds[0] + (int)extraData[0]);
            bounds[3] = (short)(bounds[1] + (int)extraData[1]);
            phase = 2;
            return;
        case 2:
            setSequence(frame);
            if (overlaps(bounds, GameCanvas.hero.bounds)) {
                phase = 23;
                cooldown2 = hitPause;
            }
            return;
        case 9:
            setSequence(frame + 2);
            // Stays in the recovery state while cooldown runs and always while delay2 is zero.
            if (cooldown2-- > 0 || delay2 == 0) {
                return;
            }
            phase = 2;
            return;
        case 23:
            setSequence(frame + 1);
            // The spawn fires when the counter passes zero; starting from hitPause, this is
            // hitPause+1 ticks after contact.
            if (cooldown2-- == 0) {
                spawned = createByType(126, posX, posY);
                spawned.setSequence(frame + 3);
                spawned.renderFrame();
                phase = 9;
                cooldown2 = restPause;
            }
            return;
        default:
            return;
        }
    }

    private void updateSpawn() {
        boolean hit;
        if (params == null) {
            params = new int[]{action};
        }
        if (hasGameFlag(16)) {
            startAttack(action + 1);
            return;
        }
        switch(phase) {
        case 0:
            drawFlags |= 16777216;
            drawFlags |= 2;
            setBoundsX(-25600, 25600);
            setBoundsY(-25600, 25600);
            switch(action) {
            case 9:
                motion[2] = 0;
                // 4352 is 17 pixels per tick in 1/256 units; actions 9, 14 and 19 launch down,
                // right and left.
                motion[3] = 4352;
                break;
            case 14:
                motion[2] = 4352;
                motion[3] = 0;
                break;
            case 19:
                motion[2] = -4352;
                motion[3] = 0;
                break;
            }
            motion[1] = 0;
            motion[0] = 0;
            phase = 9;
            return;
        case 9:
            // The projectile stops on hero contact or when either collision bit is set in
            // blockFlags.
            if (!(hit = overlaps(bounds, GameCanvas.hero.bounds)) && (blockFlags
                & 1048576) == 0 && (blockFlags & 4) == 0) {
                return;
            }
            clearSpeed();
            startAttack(action + 1);
            if (hit) {
                GameCanvas.hero.aimAt(this, 1, false);
            }
            // The partner counter is capped at 3; each increment also spawns a type 8 actor.
            if (GameCanvas.partner != null && params != null && params[6] == 1 && GameCanvas.partner.params[10] < 3) {
                GameCanvas.partner.params[10]++;
                createByType(8, posX, posY);
            }
            return;
        default:
            return;
        }
    }

    private void updateChase() {
        short pause = extraData[2];
        switch(phase) {
        case 0:
            phase = 2;
            return;
        case 2:
            if (overlaps(bounds, GameCanvas.hero.bounds)) {
                startCountdown();
            }
            return;
        case 19:
            int dx;
            int zero = 0;
            if (posX > GameCanvas.hero.posX) {
                // Distance is shifted into 1/256 units and clamped to 1536, which is 6 pixels per
                // tick, so the actor stops exactly on the target instead of overshooting.
                dx = posX - GameCanvas.hero.posX << 8;
                motion[2] = -Math.min(1536, dx);
            } else {
                dx = GameCanvas.hero.posX - posX << 8;
                motion[2] = Math.min(1536, dx);
            }
            // Hovers 54 pixels above the hero's position.
            int targetY = GameCanvas.hero.posY - 54;
            if (posY > targetY) {
                int dy = posY - targetY << 8;
                motion[3] = -Math.min(1536, dy);
            } else {
                int dy = targetY - posY << 8;
                motion[3] = Math.min(1536, dy);
            }
            // Both axes reach zero only when the actor sits exactly on the target point; the hero
            // is then attached to it.
            if (motion[2] == 0 && motion[3] == 0) {
                clearSpeed();
                GameCanvas.hero.owner = this;
                GameCanvas.hero.setSequence(60);
                phase = 2;
            }
            return;
        case 23:
            if (cooldown2 > 0) {
                // Rounds up to whole seconds at 12 ticks per second; 13 ticks remaining shows 2,
                // and 12 ticks shows 1.
                focusIndex = (cooldown2 * 1000 / 12 + 999) / 1000;
            } else {
                focusIndex = 0;
            }
            setSequence(1);
            if (--cooldown2 == 0) {
                GameCanvas.applyEffect(GameCanvas.hero, params[0], 10);
                GameCanvas.triggerEvent(36);
                if (pause == -1) {
                    GameCanvas.remove(this);
                }
            }
            // After the effect fires, the counter keeps falling below zero; once the pause has
            // elapsed, rounded to ticks, the trap re-arms.
            if (pause != -1 && cooldown2 == -((pause * 12 + 500) / 1000)) {
                setSequence(0);
                phase = 2;
            }
            return;
        default:
            return;
        }
    }

    private void startCountdown() {
        short pause = extraData[0];
        // Converts milliseconds to ticks at 12 per second, rounded to the nearest tick; 1000 ms
        // gives 12 ticks and 40 ms gives 0.
        int duration = (extraData[1] * 12 + 500) / 1000;
        phase = 23;
        cooldown2 = duration;
        // Stores the hero's speed at trigger time so the timed effect at expiry applies that
        // value.
        params = new int[]{GameCanvas.hero.speed};
        for (int slot = 0; slot < 2; slot++) {
            if (GameCanvas.team[slot] != null) {
                GameCanvas.applyEffect(GameCanvas.team[slot], pause, 10);
            }
        }
    }

    private void updateHold() {
        short pause = extraData[0];
        switch(phase) {
        case 0:
            phase = 2;
            return;
        case 2:
            if (overlaps(bounds, GameCanvas.hero.bounds)) {
                slots[0] = 0;
                GameCanvas.hero.setAction(28);
                if (pause == -1) {
                    GameCanvas.remove(this);
                } else {
                    cooldown2 = 0;
                    phase = 23;
                }
            }
            return;
        case 19:
            int dx;
            int zero = 0;
            if (posX > GameCanvas.hero.posX) {
                dx = posX - GameCanvas.hero.posX << 8;
                motion[2] = -Math.min(1536, dx);
            } else {
                dx = GameCanvas.hero.posX - posX << 8;
                motion[2] = Math.min(1536, dx);
            }
            int targetY = GameCanvas.hero.posY - 54;
            if (posY > targetY) {
                int dy = posY - targetY << 8;
                motion[3] = -Math.min(1536, dy);
            } else {
                int dy = targetY - posY << 8;
                motion[3] = Math.min(1536, dy);
            }
            if (motion[2] == 0 && motion[3] == 0) {
                clearSpeed();
                GameCanvas.hero.owner = this;
                GameCanvas.hero.setSequence(60);
                phase = 2;
            }
            return;
        case 23:
            setSequence(1);
            cooldown2++;
            // A pause of -1 means the actor never re-arms.
            if (pause == -1 || cooldown2 != (pause * 12 + 500) / 1000) {
                return;
            }
            setSequence(0);
            phase = 2;
            return;
        default:
            return;
        }
    }

    private void updateGrab() {
        int entry;
        int entryWidth;
        int entryHeight;
        Actor spawned;
        short slot;
        switch(phase) {
        case 0:
            clearSpeed();
            // extraData[0] holds an id until it is resolved here into a table index; if the lookup
            // fails the raw value stays.
            if ((entry = findEntryById(getParam(0))) > -1) {
                setParam(0, entry);
            }
            setBoundsRect(getParam(3), getParam(4),
                getParam(1), getParam(2));
            if (entry >= 0) {
                entryWidth = entryW(entry);
                entryHeight = entryH(entry);
                // Entry type 6 whose bit is already set in flag word 1 counts as used, so the
                // actor goes straight to its spent state.
                if (entryWidth == 6 && (GameCanvas.getFlags(1) & 1 << entryHeight) != 0) {
                    drawFlags &= -5;
                    setSequence(2);
                    phase = 37;
                    return;
                }
            }
            if (entry >= 0 && !GameCanvas.isAvailable(GameCanvas.items, entry, -1)) {
                drawFlags &= -5;
                setSequence(2);
                phase = 37;
                return;
            }
            phase = 2;
            return;
        case 2:
            if ((repeatCount & 131072) != 0) {
                trackNearest(this, 2);
                restoreTarget();
                GameCanvas.hero.setAction(18);
                drawFlags &= -5;
            }
            if (overlaps(targetBounds, GameCanvas.hero.bounds)) {
                // Only one prompt actor exists at a time, held in the static current, so it is
                // created only if none is showing.
                if (current == null && isMaskClearE(1)) {
                    current = create(GameCanvas.loadSprite(14, 2), 12, posX,
                        posY - 65, 1);
                }
                trackNearest(this, 2);
                return;
            }
            if (current != null) {
                current.recycle();
                current = null;
            }
            return;
        case 6:
            // The item is released on exactly one animation step, step 2 of the opening sequence.
            if (delayC == 2 && (slot = getParam(0)) >= 0 && GameCanvas.isAvailable(GameCanvas.items, slot,
                -1)) {
                entryWidth = entryW(slot);
                entryHeight = entryH(slot);
                spawned = createByType(entryWidth, posX,
                    posY - 24);
                // Type 2, subtype 4 entries take their sprite sheet and sequence from the table
                // entry.
                if (entryWidth == 2 && entryHeight == 4) {
                    spawned.extraData[1] = 4;
                    spawned.extraData[2] = (short)entryFlags(slot);
                    spawned.sprite = GameCanvas.sprites[spawned.extraData[2]];
                    spawned.setSequence(entryExtra(slot));
                }
                spawned.setTint(33554432, slot);
                spawned.ensureTransform();
                spawned.setBoundsX(-1536, 1536);
                spawned.setBoundsY(-1536, 1536);
                spawned.phase = 19;
            }
            if (isCycleDone()) {
                GameCanvas.setSwitch(animFrame, 1, false);
                drawFlags &= -5;
                setSequence(2);
                phase = 37;
            }
            return;
        default:
            return;
        }
    }

    private void startGrab() {
        // Removes the shared prompt before the grab animation starts, so it does not stay drawn.
        if (current != null) {
            current.recycle();
            current = null;
        }
        setMaskE(1);
        setSequence(1);
        phase = 6;
    }

    // Node type 9 switches the sequence, type 10 changes the speed and steers on to the next node.
    private void steerToward(int entry, int speed) {
        int base = pathBase(entry);
        short x = enemyTable[base + 0];
        short y = enemyTable[base + 1];
        short kindOf;
        if ((kindOf = enemyTable[base + 3]) == 9) {
            setSequence(enemyTable[base + 4]);
        } else if (kindOf == 10) {
            extraData[2] = enemyTable[base + 4];
            // A speed-change node takes the new speed and immediately steers on to the node after
            // the current one.
            steerToward(findPathById(enemyTable[pathBase(direction) + 2]), extraData[2]);
            return;
        }
        setBoundsY(-(speed << 8), speed << 8);
        setBoundsX(-(speed << 8), speed << 8);
        motion[2] = x - posX << 8;
        motion[3] = y - posY << 8;
        int dist;
        // Velocity is normalised to speed pixels per tick in 1/256 units; a zero distance leaves
        // the raw zero vector.
        if ((dist = (int)GameCanvas.sqrt((long)motion[2] * motion[2] + (long)motion[3] * motion[3])) != 0) {
            motion[2] = (int)(((long)(speed * motion[2]) << 8) / dist);
            motion[3] = (int)(((long)(speed * motion[3]) << 8) / dist);
        }
    }

    private void updateChain() {
        short startId = extraData[0];
        short targetId = extraData[1];
        short speed = extraData[2];
        short pause = extraData[3];
        switch(phase) {
        case 0: {
            direction = findPathById(startId);
            int cIdx;
            // Records the anchor actor's position once, so later ticks can move the whole path by
            // its displacement.
            if (targetId != -1 && params == null && (cIdx = GameCanvas.findActorIndex(targetId)) >= 0) {
                Actor target = GameCanvas.actors[cIdx];
                params = new int[]{target.posX, target.posY};
            }
            if (kind != 146) {
                drawFlags = 16777220;
            }
            steerToward(direction, speed);
            phase = 2;
            return;
        }
        case 2: {
            int cIdx;
            if (targetId != -1 && (cIdx = GameCanvas.findActorIndex(targetId)) >= 0) {
                Actor target;
                int dx = (target = GameCanvas.actors[cIdx]).posX - params[0];
                int dy = target.posY - params[1];
                if (dx != 0 || dy != 0) {
                    move(dx << 8, dy << 8);
                    int node = direction;
                    int base;
                    // Moves every node of the path; the loop assumes the nodes form a cycle back
                    // to the current node.
                    do {
                        base = pathBase(node);
                        enemyTable[base + 0] += dx;
                        enemyTable[base + 1] += dy;
                    } while ((node = findPathById(enemyTable[base + 2])) != direction);
                    params[0] = target.posX;
                    params[1] = target.posY;
                }
            }
            // Captured before advancing, so the hit uses the pause value only while the path is
            // still being followed.
            int arrived = direction == -1 ? 1 : 0;
            if (direction != -1 && moveToPath(direction)) {
                direction = enemyTable[pathBase(direction) + 2];
                if (direction != -1) {
                    direction = findPathById(direction);
                    steerToward(direction, speed);
                } else {
                    motion[3] = 0;
                    motion[2] = 0;
                }
            }
            if (overlaps(bounds, GameCanvas.hero.bounds)) {
                GameCanvas.hero.aimAt(this, arrived == 0 ? (int)pause : 1, false);
            }
            if (kind == 149) {
                renderFrame();
                setFacingLeft(motion[2] > 0);
            }
            return;
        }
        default:
            return;
        }
    }

    private void decayLag() {
        cooldown2--;
        // The lag angle is held, not decayed, while this actor is the target in mode 26.
        if (lastMode != 26 || hitTarget != this) {
            if (angle > 0) {
                angle -= GameCanvas.decayStep(angle);
            }
            if (angle < 0) {
                angle += GameCanvas.decayStep(-angle);
            }
        }
    }

    private static int distance(int dx, int dy) {
        return (int)GameCanvas.sqrt((long)dx * dx + (long)dy * dy);
    }

    private void updateMoveTo() {
        if (phase == 0) {
            setBoundsX(-1000000, 1000000);
            setBoundsY(-1000000, 1000000);
            phase = 2;
        }
        setBoundsRect(extraData[2], extraData[3], extraData[0],
            extraData[1]);
        // Speed from extraData[4] is turned into 1/256 units per tick divided by 10; 20 gives 512.
        int step = (extraData[4] << 8) / 10;
        int len;
        // Limits drift velocity to 1024, four pixels per tick, keeping its direction.
        if ((len = distance(motion[2], motion[3])) > 1024) {
            motion[2] = (int)((long)1024 * motion[2] / len);
            motion[3] = (int)((long)1024 * motion[3] / len);
        }
        if (motion[2] != 0) {
            facingLeft = motion[2] > 0;
        }
        // The chase runs only while the hero faces away from this actor.
        boolean wrongSide = !GameCanvas.hero.facingLeft && GameCanvas.hero.posX < posX ||
            GameCanvas.hero.facingLeft && GameCanvas.hero.posX > posX;
        boolean inRange = overlaps(GameCanvas.hero.bounds, targetBounds);
        if (wrongSide == false && inRange) {
            setSequence(0);
            motion[0] = GameCanvas.hero.posX - posX << 8;
            motion[1] = GameCanvas.hero.posY - posY << 8;
            int len2 = distance(motion[0], motion[1]);
            if (len2 != 0) {
                motion[0] = (int)((long)step * motion[0] / len2);
                motion[1] = (int)((long)step * motion[1] / len2);
            }
        } else {
            setSequence(1);
            motion[3] = 0;
            motion[2] = 0;
            motion[1] = 0;
            motion[0] = 0;
        }
        if (overlaps(GameCanvas.hero.bounds, bounds)) {
            GameCanvas.hero.aimAt(this, 1, false);
        }
    }

    private void updateLoop() {
        short startId = extraData[0];
        short speed = extraData[1];
        short interval = extraData[2];
        switch(phase) {
        case 0:
            int pathA;
            int pathB;
            int pathC = pathIdOf(pathB = pathIdOf(pathA = findPathById(startId)));
            // Each position is shifted into 1/256 units before fitting, so the returned curve and
            // its end point are in those units.
            params = computeCurve(pathStartX(pathA) << 8, pathStartY(pathA) << 8, pathStartX(pathB) << 8, pathStartY(pathB) << 8, pathStartX(pathC) << 8, pathStartY(pathC) << 8, speed);
            cooldown2 = 0;
            phase = 2;
            return;
        case 2:
            // A projectile spawns every interval+1 ticks, because the counter must exceed interval
            // before it resets.
            if (++cooldown2 > interval) {
                cooldown2 = 0;
                Actor spawned;
                (spawned = createByType(kind + 1, params[0] >> 8, params[1] >> 8)).setBoundsX(-1000000, 1000000);
                spawned.setBoundsY(-1000000, 1000000);
                spawned.params = params;
            }
            return;
        default:
            return;
        }
    }

    private void updateOrbit() {
        int dy;
        switch(phase) {
        case 0:
            setSequence(1);
            // Aims the sprite along the initial velocity; the plus 90 turns the heading from
            // angleOf into the sprite's rotation frame.
            angle = GameCanvas.angleOf(params[2], params[3]) + 90;
            phase = 2;
            return;
        case 2:
            if (isCycleDone()) {
                setSequence(0);
                renderFrame();
                phase = 9;
                moveTo(params[0], params[1]);
                motion[2] = params[2];
                motion[3] = params[3];
                motion[0] = params[4];
                motion[1] = params[5];
            }
            return;
        case 9:
            angle = GameCanvas.angleOf(motion[2], motion[3]) + 90;
            if (overlaps(bounds, GameCanvas.hero.bounds)) {
                GameCanvas.hero.aimAt(this, 1, false);
            }
            // params[7] is the end Y of the curve in 1/256 units; once the actor has moved below
            // it while still moving down, the flight ends.
            if ((dy = (posY << 8) - params[7]) > 0 && motion[3] > 0) {
                // Flips the sprite around when it lands so it faces back along its fall.
                angle += 180;
                clearSpeed();
                startAttack(2);
            }
            return;
        default:
            return;
        }
    }

    // Fits a curve through three points in 1/256 units; returns start, velocity, acceleration and end point.
    private static int[] computeCurve(int x0, int y0, int x1, int y1, int x2, int y2, int speed) {
        int scale = speed << 8;
        long ax = (long)(x1 - x0);
        long ay = (long)(y1 - y0);
        long bx = (long)(x2 - x0);
        long by = (long)(y2 - y0);
        long cx = (long)(x2 - x1);
        long cy = (long)(y2 - y1);
        long len0 = GameCanvas.sqrt(ax * ax + ay * ay);
        // t is the share of the full time spent on the first segment, split by arc length; with
        // segments of length 30 and 10 and scale 2560, t is 30*2560/40 = 1920.
        long t = len0 * scale / (len0 + GameCanvas.sqrt(cx * cx + cy * cy));
        // Product of scale, scale minus t and t, shifted down 8 bits; it is zero when t is 0 or
        // equals scale, which happens when the first segment or the second segment has zero
        // length.
        long denom = scale * (scale - t) * t >> 8;
        // Initial velocity so the point passes the middle point at time t and the end point at
        // time scale under constant acceleration.
        long ox = (scale * scale * ax - t * t * bx) / denom;
        long oy = (scale * scale * ay - t * t * by) / denom;
        // Constant acceleration of the same quadratic; the extra shift by 8 keeps it in 1/256
        // units after the division.
        long ex = -2L * (scale * ax - t * bx << 8) / denom;
        long ey = -2L * (scale * ay - t * by << 8) / denom;
        return new int[]{x0, y0,
            (int)ox, (int)oy, (int)ex, (int)ey,
            x2, y2};
    }

    private void updateDelay() {
        if (phase == 0) {
            phase = 2;
            params = new int[]{0, extraData[9]};
            setDelayFlag(0, 0, false);
        }
    }

    private void updateNone() {
        switch(phase) {
        case 0:
            phase = 2;
            return;
        default:
            return;
        }
    }

    static void clearPlayer() {
        player = null;
        bestDistance = 7;
    }

    private void resetCounter(int value) {
        fillExtra(-1, -1, -1);
        clearFlagBits();
        animFrames[0] = value;
    }

    private void clearFlagBits() {
        flags &= -33;
        flags &= -129;
    }

    private void restoreState() {
        flags |= 0x20;
        flags |= 0x80;
        Actor saved = this;
        if (animFrames[1] != -1) {
            // Slots 1 and 2 hold the saved position in whole pixels, slot 3 the sequence, slot 5
            // the facing and slot 6 the speed; slot 1 set to -1 means there is nothing saved.
            moveTo(saved.animFrames[1] << 8, saved.animFrames[2] << 8);
            setSequence(saved.animFrames[3]);
            speed = saved.animFrames[6];
            facingLeft = saved.animFrames[5] != 0;
            setFacingLeft(facingLeft);
            clearSpeed();
            phase = 0;
            drawFlags = 0;
        }
        if (saved.animFrames != null) {
            saved.animFrames[0] = -1;
        }
        if (kind == 7) {
            if (motion == null) {
                ensureTransform();
            }
            drawFlags = 16777217;
            phase = 28;
        }
    }

    final boolean isProtected() {
        // An actor is protected while a restore countdown runs, while a wait timer is pending, or
        // while it is the focus or the player.
        if (animFrames != null && animFrames[0] >= 0 || category != 6 && phase == 8 && timer > 0 || this == focus || this == player) {
            return true;
        }
        return false;
    }

    private void updateSnapshot() {
        if (animFrames == null || animFrames[0] < 0) {
            return;
        }
        animFrames[0]--;
        if (animFrames[0] <= 0) {
            int width = bounds[2] - bounds[0];
            int height = bounds[3] - bounds[1];
            int absX = Math.abs(GameCanvas.cameraX - animFrames[1]);
            int absY = Math.abs(GameCanvas.cameraY - animFrames[2]);
            // Restores only once the saved spot is off camera by more than about half the view
            // plus half the actor; otherwise the countdown is held at one tick.
            if (absX > 88 + width / 2 || absY > 182 + height / 2) {
                restoreState();
            } else {
                animFrames[0]++;
            }
        }
    }

    private void updateTimer() {
        // Phase 8 is a timed wait that jumps to the phase stored in cooldown when it ends;
        // category 6 actors never leave it here.
        if (category != 6 && phase == 8 && --timer <= 0) {
            phase = cooldown;
        }
    }

    private void startWait(int time, int next) {
        timer = time;
        cooldown = next;
        phase = 8;
    }

    final void setFacingLeft(boolean left) {
        facingLeft = left;
        if (facingLeft) {
            // Bit 0 of animIdx carries the facing, so sequence indices come in right and left
            // pairs.
            animIdx |= 1;
        } else {
            animIdx &= -2;
        }
    }

    final short getParam(int index) {
        int unused = 0;
        short value;
        return value = extraData[index];
    }

    private void setParam(int index, int value) {
        extraData[index] = (short)value;
    }

    final void applyScaledSize(int width, int height) {
        int scaledW = width * speed / 100;
        int scaledH = height * speed / 100;
        int evenW;
        // The width is rounded up to even so it can be split equally between both sides; 15
        // becomes 16.
        int dw = (evenW = scaledW + scaledW % 2) - getWidth();
        int dh = scaledH - getHeight();
        if (category == 0 && getWidth() != 0) {
            // Growing moves the actor out both ways so the larger box does not start inside a
            // wall; the net horizontal offset is zero.
            if (dw > 0 && dh > 0) {
                moveByOffset(dw >> 1 << 8, -dh << 8);
                moveByOffset(-(dw >> 1) << 8, -dh << 8);
            } else {
                if (dw > 0) {
                    moveByOffset(dw >> 1 << 8, 0);
                    moveByOffset(-(dw >> 1) << 8, 0);
                } else if (dh > 0) {
                    moveByOffset(0, -dh << 8);
                }
            }
        }
        // The box grows around its centre horizontally and upward only, so the bottom edge stays
        // on the ground.
        bounds[0] -= (short)(dw >> 1);
        bounds[1] -= (short)dh;
        bounds[2] += (short)(dw >> 1);
    }

    private void setSizeForKind(int mode) {
        if (kind == 0 || kind == 50) {
            switch(mode) {
            case 0:
                applyScaledSize(18, 44);
                break;
            case 1:
                applyScaledSize(18, 30);
                break;
            case 2:
                applyScaledSize(18, 25);
                break;
            case 3:
                applyScaledSize(58, 14);
                break;
            case 4:
                applyScaledSize(19, 12);
            }
        } else if (kind == 113) {
            switch(mode) {
            case 0:
                applyScaledSize(17, 25);
                break;
            case 1:
                applyScaledSize(25, 16);
                break;
            case 2:
                applyScaledSize(40, 15);
                break;
            case 3:
                applyScaledSize(40, 15);
                break;
            case 4:
                applyScaledSize(19, 12);
            }
        } else if (kind == 51) {
            applyScaledSize(readLookup(6), readLookup(7));
        }
    }

    private void setBoundsRect(int x, int y, int boxW, int boxH) {
        if (targetBounds == null) {
            targetBounds = new short[4];
        }
        // The box is mirrored when the facing differs from flag bit 0, so offsets always point the
        // same way relative to facing.
        if (facingLeft != ((flags & 1) != 0)) {
            x = -boxW - x;
        }
        targetBounds[0] = (short)(posX + x);
        // Sits 3 pixels above the position, matching the centred variant.
        targetBounds[1] = (short)(posY + y - 3);
        targetBounds[2] = (short)(targetBounds[0] + boxW);
        targetBounds[3] = (short)(targetBounds[1] + boxH);
    }

    private void setBoundsCentered(int size, int height, int scale) {
        if (targetBounds == null) {
            targetBounds = new short[4];
        }
        int offset = scale == 0 ? 0 : size / scale + (getWidth() >> 1);
        if (facingLeft) {
            // Mirrors the offset when facing left so the box spans the same distance in front of
            // the actor on either side.
            offset = size - offset;
        }
        targetBounds[0] = (short)(posX - offset);
        targetBounds[1] = (short)(posY - height - 3);
        targetBounds[2] = (short)(targetBounds[0] + size);
        targetBounds[3] = (short)(targetBounds[1] + height);
    }

    /**
     * Edges count as inclusive, so boxes that just touch still overlap.
     */
    static boolean overlaps(short[] boxA, short[] boxB) {
        if (boxA[0] > boxB[2]) {
            return false;
        }
        if (boxA[2] < boxB[0]) {
            return false;
        }
        if (boxA[1] > boxB[3]) {
            return false;
        }
        if (boxA[3] < boxB[1]) {
            return false;
        }
        return true;
    }

    private int horizontalOverlap(Actor other) {
        int dx = posX - other.posX;
        int sum;
        // Positive when the half-widths together exceed the centre distance; this is the overlap
        // in pixels.
        return sum = (bounds[2] - bounds[0] >> 1) + (other.bounds[2] - other.bounds[0] >> 1) - Math.abs(dx);
    }

    private int verticalGap(Actor other) {
        int dy = posY - other.posY;
        int myH = bounds[3] - bounds[1];
        int otherH = other.bounds[3] - other.bounds[1];
        int gap = 0;
        // Measured as the height of whichever box is above, minus the vertical distance; zero when
        // both are at the same height.
        if (dy > 0) {
            gap = myH - Math.abs(dy);
        } else if (dy < 0) {
            gap = Math.abs(dy) - otherH;
        }
        return gap;
    }

    private static boolean containsPoint(short[] box, int x, int y) {
        if (box[0] <= x && box[2] >= x && box[1] <= y && box[3] >= y) {
            return true;
        }
        return false;
    }
}
