import javax.microedition.lcdui.Graphics;

public final class Actor {
    static Actor effect;
    static short[] tmpBounds = new short[4];
    public int layer = 3;
    public int x;
    public int y;
    public short[] bounds = new short[4];
    public short[] hitBounds;
    public int speed;
    public int[] dynamics;
    public int flags;
    public boolean facingLeft;
    public static boolean exitFlag;
    public static boolean moveFlag;
    public static boolean jumpFlag;
    public static boolean attackFlag;
    public int status;
    public int actorType;
    public int objectType;
    public static short maxValue = 9999;
    public int[] stats = null;
    private Actor heldActor;
    static int sceneTimer;
    public int[] params;
    static int[] moveParams = new int[7];
    static int stateTicks;
    static int prevState;
    static Actor target;
    static int gameMode = 7;
    static Actor focusActor;
    static int jumpSpeed;
    static int jumpStep;
    static int jumpSteps;
    static int[] jumpCurve;
    static boolean fastJumpX;
    static boolean fastJumpY;
    static boolean jumpPeaked;
    static int grabIndex = -1;
    static int comboStep;
    static int comboHit = -1;
    static boolean comboQueued;
    static Actor linkedActor;
    static int swingAngle;
    static int swingDir;
    private static boolean lockFlag;
    public int statusBits;
    private static int collisionBits;
    private static int auxValue;
    private static Actor leftPartner;
    private static Actor rightPartner;
    private static int[] workRect = new int[4];
    private static int[] otherRect = new int[4];
    private static short[] workShorts = new short[4];
    int animation = -1;
    int frame;
    int frameTime;
    boolean looping;
    Sprite sprite;
    static short[] shapeData;
    private static Actor[] pool = new Actor[64];
    int nextAnimation = -1;
    static Graphics graphics;
    private static int poolCount;
    private static final short[] defaultBounds = {1, 1, 0, 0};
    static int spawnCount = 0;
    static int originX;
    static int originY;
    static Actor lastActor = null;
    static Sprite lastSprite = null;
    static int clipX = 0;
    static int clipY = 0;
    static int clipWidth = 0;
    static int clipHeight = 0;
    static int[] slots = new int[5];
    byte[][] frameData;
    public static int activeCount;
    private static int poolIndex = 0;
    private static int poolSize;
    private static int bufferPos = 0;
    private static short[] buffer = new short[576];
    private static short[] smallBuffer = new short[40];
    private static short[] mediumBuffer = new short[200];
    static int[] comboAnims = {25, 26, 27};
    static int[] comboHitFrames = {2, 2, 1};
    static boolean edgeSnapped = false;
    private static boolean jumpLocked = false;
    private boolean wallJumpReady;
    static boolean jumpEffect = true;
    static int dashMin = 0;
    static int dashMax = 0;
    static boolean dashLeft;
    static int dashDelay = 0;
    private static int releaseTicks = 0;
    private static int releaseDelay = 3;
    static Actor markedActor = null;
    static int markCount = 0;
    static int[][] routeTable;
    static int[][] pathTable;

    // phase: 0 = enter, 1 = update, 2 = exit
    private void updateIdle(int phase) {
        if (phase == 1) {
            if (tryAttack()) {
                return;
            }
            if (tryJump()) {
                return;
            }
            if (tryInteract()) {
                return;
            }
            if (tryCrouch()) {
                return;
            }
            if (isFalling()) {
                enterFall(99);
                return;
            }
            // Walking is checked before edge handling, so pressing a direction leaves idle before
            // any snap nudge runs.
            if (!isWalkBlocked() && isKeyDown(3075)) {
                setState(1);
                return;
            }
            if (actorType == 0 || actorType == 113) {
                // Runs only for actor types 0 and 113. If exactly one side of the bounds lands on
                // a matching tile and the center does not, the actor is nudged fully onto or off
                // that tile.
                if (needsEdgeAlign()) {
                    if (rightTileMatches(1590657535)) {
                        // Snaps right to the next 16-pixel tile boundary, shifted into 8.8 fixed
                        // point. Example: x = 37 gives 16 - 5 = 11 pixels, so 2816.
                        moveBy(16 - (x - x / 16 * 16) << 8, 0);
                    } else if (leftTileMatches(1590657535)) {
                        // Snaps left to one pixel before the current tile's left edge. Example: x
                        // = 37 gives 32 - 37 - 1 = -6 pixels, so -1536.
                        moveBy(x / 16 * 16 - x - 1 << 8, 0);
                    }
                }
                // edgeSnapped keeps the teeter nudge to once per idle entry. It resets only when
                // the idle phase 0 runs again.
                if (!edgeSnapped && isTeetering(-1)) {
                    setAnimation(edgeAnimation(true));
                    if (isAnimationDone()) {
                        edgeSnapped = true;
                        // After the teeter animation ends, the left bound is pushed to the next
                        // 16-pixel boundary, so the actor steps back onto solid ground.
                        moveBy(16 - (this.bounds[0] - this.bounds[0] / 16 * 16) << 8, 0);
                    }
                } else if (!edgeSnapped && isTeetering(1)) {
                    setAnimation(edgeAnimation(false));
                    if (isAnimationDone()) {
                        edgeSnapped = true;
                        // This mirrors the left case. The right bound is moved to one pixel before
                        // its own tile start.
                        moveBy(this.bounds[2] / 16 * 16 - this.bounds[2] - 1 << 8, 0);
                    }
                } else if (animation == 71 || animation == 73 || animation == 72 || animation == 74) {
                    setAnimation(idleAnimation());
                }
            }
            int longIdle = idleLongAnimation(0);
            // The long idle restarts every 120 ticks while it is showing. A stateTicks of 0 is
            // excluded, so it never fires on the entry tick.
            if (animation == longIdle && stateTicks > 0 && stateTicks % 120 == 0 && !GameCanvas.isBusy()) {
                startAnimation(1, longIdle, false);
                return;
            }
        } else if (phase == 0) {
            exitFlag = false;
            moveFlag = false;
            jumpFlag = false;
            attackFlag = false;
            setAnimation(idleAnimation());
            resetMotion();
            setSpeedLimitsX(0, 0);
            setSpeedLimitsY(-25600, 25600);
            setPhysicsMode(0);
            edgeSnapped = false;
        }
    }

    /**
     * Picks a teeter pose. 71 or 72 is used when facing the edge being leaned over, 73 or 74 when
     * facing away. Game mode 3 uses the 72/74 pair.
     */
    private int edgeAnimation(boolean leftEdge) {
        if (gameMode == 3) {
            if (leftEdge && facingLeft || !leftEdge && !facingLeft) {
                return 72;
            }
            return 74;
        }
        if (leftEdge && facingLeft || !leftEdge && !facingLeft) {
            return 71;
        }
        return 73;
    }

    /**
     * Tests whether the tile under a pixel point, in layer 1, has its type bit set in mask. Pixel
     * coordinates map to 16-pixel tiles. Tile types of 32 or more wrap in the int shift.
     */
    private static boolean tileMatches(int px, int py, int mask) {
        if (((1 << GameCanvas.tileAt(px / 16, py / 16, 1)) & mask) != 0) {
            return true;
        }
        return false;
    }

    private boolean leftTileMatches(int mask) {
        return tileMatches(this.bounds[0], y, mask);
    }

    private boolean centerTileMatches(int mask) {
        return tileMatches(x, y, mask);
    }

    private boolean rightTileMatches(int mask) {
        return tileMatches(this.bounds[2], y, mask);
    }

    /**
     * This is false when flag 0x10000000 is set, when the center tile matches, or when both side
     * tiles match.
     */
    private boolean needsEdgeAlign() {
        if ((flags & 0x10000000) == 0 && !centerTileMatches(1590657535) && (!leftTileMatches(1590657535) || !rightTileMatches(1590657535))) {
            return true;
        }
        return false;
    }

    /**
     * side < 0 asks about the left edge and side > 0 about the right edge. It is true only when
     * the other side still stands on a matching tile and this side does not. It is false in the
     * air and when the center sits on a 504103103-type tile.
     */
    private boolean isTeetering(int side) {
        if ((flags & 0x10000000) != 0) {
            return false;
        }
        if (centerTileMatches(504103103)) {
            return false;
        }
        boolean leftSolid = leftTileMatches(1590657535);
        boolean rightSolid = rightTileMatches(1590657535);
        if (!leftSolid && !rightSolid) {
            return false;
        }
        if (side < 0 && !leftSolid || side > 0 && !rightSolid) {
            return true;
        }
        return false;
    }

    private void updateSkid(int phase) {
        if (phase == 1) {
            if (tryAttack()) {
                return;
            }
            if (tryJump()) {
                return;
            }
            if (startAnimation(false, false)) {
                return;
            }
            if (isFalling()) {
                enterFall(99);
                return;
            }
            if (!isWalkBlocked() && isKeyDown(3)) {
                setState(1);
                return;
            }
            // Skidding decelerates against the current direction. The step is 234 per tick, and
            // the acceleration is capped at 1877 in magnitude.
            if (dynamics[2] > 0) {
                dynamics[0] -= 234;
                if (dynamics[0] < -1877) {
                    dynamics[0] = -1877;
                }
            } else {
                dynamics[0] += 234;
                if (dynamics[0] > 1877) {
                    dynamics[0] = 1877;
                }
            }
            // The skid ends once speed drops to 938 or less, or when the tile below lacks flag 8.
            if (Math.abs(dynamics[2]) <= 938) {
                setState(0);
                return;
            }
            if ((tileFlagsAt(tileColumn(1), tileRow(2)) & 8) == 0) {
                setState(0);
                return;
            }
        } else if (phase == 0) {
            // Skid entry sets a small opposing acceleration. The speed window runs from the
            // current speed down to 938 in the same direction, so the skid cannot reverse the
            // actor.
            if (dynamics[2] > 0) {
                dynamics[0] = -117;
                setSpeedLimitsX(938, dynamics[2]);
                return;
            }
            dynamics[0] = 117;
            setSpeedLimitsX(dynamics[2], -938);
        }
    }

    // table entry scaled by a 8.8 fixed-point factor, 0 past the end
    private static int scaledEntry(int[] table, int index, int scale) {
        int value = 0;
        if (index < table.length) {
            value = table[index];
        }
        // Example: entry 1000 with scale 384, which is 1.5 in 8.8, gives 1500.
        return value * scale >> 8;
    }

    private void applyJumpCurve(boolean held) {
        // moveParams[3] scales the curve for a released, slow jump. moveParams[4] scales it while
        // held or after a fast start.
        int scale = !held && !fastJumpY ? moveParams[3] : moveParams[4];
        dynamics[3] = scaledEntry(jumpCurve, jumpStep, scale);
    }

    private void applyJumpSpeed(boolean held) {
        // 2201 in both speed slots marks a fixed-speed jump. In that mode only acceleration and
        // the speed window change. Otherwise horizontal speed is set directly from the params.
        if (moveParams[1] == 2201 && moveParams[2] == 2201 && moveParams[0] != 0) {
            if (dynamics[3] < 0) {
                if (held) {
                    dynamics[0] = 0 * moveParams[0];
                }
            } else if (held) {
                dynamics[0] = -(0 * moveParams[0]);
            } else {
                dynamics[0] = -(768 * moveParams[0]);
            }
            int baseSpeed;
            if (!held && !fastJumpX) {
                baseSpeed = moveParams[1];
            } else {
                baseSpeed = moveParams[2];
            }
            // Example: baseSpeed 2201 plus jumpSpeed 0 gives 2201, well inside the 2816 clamp.
            int limit = GameCanvas.clamp(baseSpeed + jumpSpeed, -2816, 2816);
            if (moveParams[0] < 0) {
                setSpeedLimitsX(-limit, -256);
                return;
            }
            if (moveParams[0] > 0) {
                setSpeedLimitsX(256, limit);
                return;
            }
        } else {
            dynamics[2] = !held && !fastJumpX ? moveParams[1] : moveParams[2];
            dynamics[2] += jumpSpeed;
            // moveParams[0] acts as a direction sign of -1, 0 or 1. A value of 0 gives a
            // straight-up jump.
            dynamics[2] *= moveParams[0];
            dynamics[0] = 0;
        }
    }

    private boolean applySteering(int minSpeed, int maxSpeed, boolean wide) {
        int leftKey = 1;
        int rightKey = 2;
        if (wide) {
            leftKey = 9;
            rightKey = 18;
        }
        // When both keys are down, the side already matching the current velocity sign wins, so
        // steering never flips direction mid-air.
        boolean steerLeft = isKeyDown(leftKey) && (!isKeyDown(rightKey) || dynamics[2] <= 0);
        boolean steerRight = isKeyDown(rightKey) && (!isKeyDown(leftKey) || dynamics[2] >= 0);
        if (steerLeft) {
            facingLeft = true;
            if (dynamics[2] < -maxSpeed) {
                return false;
            }
            // A window upper bound of the current positive speed lets the actor slow from
            // rightward motion without jumping to -minSpeed.
            setSpeedLimitsX(-maxSpeed, dynamics[2] > 0 ? dynamics[2] : -minSpeed);
        } else {
            if (!steerRight) {
                return false;
            }
            facingLeft = false;
            if (dynamics[2] > maxSpeed) {
                return false;
            }
            setSpeedLimitsX(dynamics[2] < 0 ? dynamics[2] : minSpeed, maxSpeed);
        }
        return true;
    }

    private void updateJump(int phase) {
        if (phase == 1) {
            if (jumpEffect) {
                GameCanvas.statusIcon = 8;
            }
            if (checkJumpInterrupt()) {
                return;
            }
            // The held test counts jump keys plus the direction key matching the launch side.
            // Animations 9 and 19 always count as held.
            boolean held = isKeyDown(0x80004 | (moveParams[0] == 0 ? 0 : moveParams[0] < 0 ? 8 : 16));
            if (animation == 9 || animation == 19) {
                held = true;
            }
            boolean ceiling;
            // The rise ends on hitting a ceiling, or when the key is released after at least 3
            // ticks. This gives a short hop on a quick tap.
            if (!jumpPeaked && ((ceiling = hitsCeiling()) || stateTicks >= 3 && !held)) {
                if (ceiling) {
                    dynamics[3] = 0;
                }
                jumpPeaked = true;
            }
            if (!held) {
                wallJumpReady = true;
            }
            // Steering is possible only after the key has been released once. It is blocked while
            // moveParams[6] is nonzero. Successful steering drops the launch direction to 0.
            if (wallJumpReady && moveParams[6] == 0 && applySteering(1642, 1642, true)) {
                dynamics[0] = this.facingLeft ? -234 : 234;
                moveParams[0] = 0;
                if (isKeyDown(524316)) {
                    onJumpStart();
                }
            }
            if (jumpPeaked && !jumpLocked) {
                if (moveParams[0] < 0) {
                    setSpeedLimitsX(-moveParams[1], -256);
                } else if (moveParams[0] > 0) {
                    setSpeedLimitsX(256, moveParams[1]);
                }
                if (wallJumpReady) {
                    dynamics[0] = -(512 * moveParams[0]);
                }
                dynamics[1] = 768;
            } else {
                applyJumpSpeed(jumpLocked || held);
                applyJumpCurve(held);
            }
            jumpStep++;
            if (dynamics[3] > 0 && moveParams[5] == -1) {
                setAnimation(10);
            }
            if (dynamics[3] < 0 && hitsCeiling()) {
                // On hitting a ceiling while rising, horizontal speed keeps 192/256, or 75%.
                // Example: 2000 becomes 1500.
                dynamics[2] = dynamics[2] * 192 >> 8;
                setSpeedLimitsY(0, 25600);
            }
            // The jump ends when the curve runs out, or when descending with collision bit
            // 0x100000 set.
            if (jumpStep > jumpSteps || dynamics[3] > 0 && (collisionBits & 0x100000) != 0) {
                if (!isOnGround()) {
                    setState(2);
                    if (moveParams[5] != -1) {
                        setAnimation(moveParams[5]);
                    }
                    return;
                }
                if (!isWalkBlocked() && isKeyDown(3)) {
                    jumpEffect = true;
                    setState(1);
                    return;
                }
                if (dynamics[2] == 0) {
                    jumpEffect = true;
                    setSpeedLimitsX(0, 0);
                    setState(0);
                    return;
                }
                jumpEffect = true;
                // Any leftover speed is clamped to ±256 before state 6, so landing slides stay
                // short.
                dynamics[2] = GameCanvas.clamp(dynamics[2], -256, 256);
                setState(6);
                return;
            }
        } else {
            if (phase == 0) {
                jumpLocked = false;
                wallJumpReady = false;
                setSpeedLimitsX(0, 0);
                if (moveParams[5] != -1) {
                    setAnimation(moveParams[5]);
                }
                onJumpStart();
                fastJumpX = false;
                fastJumpY = false;
                jumpPeaked = false;
                if (Math.abs(dynamics[2]) > 1792) {
                    fastJumpX = true;
                    fastJumpY = true;
                }
                jumpCurve = GameCanvas.jumpTable;
                jumpSpeed = Math.abs(dynamics[2]);
                // jumpSpeed is an absolute value, so this always resets it to 0. The speed bonus
                // in applyJumpSpeed is therefore always zero.
                if (jumpSpeed > 0) {
                    jumpSpeed = 0;
                }
                jumpStep = 0;
                jumpSteps = jumpCurve.length;
                statusBits &= ~1;
                dynamics[0] = 0;
                dynamics[1] = 0;
                setPhysicsMode(0);
                if (moveParams[1] == 2201 && moveParams[2] == 2201) {
                    dynamics[2] = 2201 * moveParams[0];
                } else {
                    setSpeedLimitsX(-25600, 25600);
                }
                // The curve and speed are applied for step 0 on entry, then jumpStep advances. The
                // first update then reads step 1.
                applyJumpCurve(true);
                applyJumpSpeed(true);
                jumpStep++;
                if (jumpEffect) {
                    GameCanvas.statusIcon = 8;
                }
                setSpeedLimitsY(-25600, 25600);
                resetActionFlags();
                clearStateTicks();
                return;
            }
            if (phase == 2) {
                GameCanvas.statusIcon = 0;
                // endJump runs only if the jump reached its peak.
                if (jumpPeaked) {
                    endJump();
                }
            }
        }
    }

    private void updateCarried(int phase) {
        if (phase == 1) {
            if (isOnGround()) {
                setGlobalMode(1);
                if (leftPartner != null) {
                    leftPartner.notifyEvent(131072);
                }
                if (rightPartner != null) {
                    rightPartner.notifyEvent(131072);
                }
                startCooldown(20, 0);
                return;
            }
            // Once a grab index is set and no right partner exists, the carry drops into state 2.
            if (grabIndex != -1 && rightPartner == null) {
                setState(2);
                return;
            }
        } else {
            if (phase == 0) {
                grabIndex = -1;
                setSpeedLimitsX(0, 0);
                dynamics[3] = 5866;
                startAnimation(18, 19, false);
                return;
            }
            if (phase == 2) {
                dynamics[3] = 0;
            }
        }
    }

    private void startCombo() {
        comboHit = -1;
        comboStep = 0;
        // The combo starts further in when the target already has 1 or 2 in stats[2]. The stat
        // value 1 starts at step 2 and 2 starts at step 1. Sound ids follow the step.
        if (target != null && target.actorType != 46 && target.stats != null && target.stats[2] > 0 && target.stats[2] < 3) {
            comboStep = 3 - target.stats[2];
        }
        GameCanvas.playSound(4 + comboStep);
        setState(11);
    }

    private boolean continueCombo() {
        if (comboQueued && frameChanged()) {
            comboStep++;
            // Past the last entry of comboAnims the combo ends, and updateCombo returns to idle.
            if (comboStep >= comboAnims.length) {
                return false;
            }
            GameCanvas.playSound(4 + comboStep);
            setState(11);
            return true;
        }
        return false;
    }

    private void updateCombo(int phase) {
        if (phase == 1) {
            if (GameCanvas.isKeyPressed(65568)) {
                comboQueued = true;
            }
            if (frameChanged()) {
                if (frame == comboHitFrames[comboStep]) {
                    // comboHit stops a hit frame from notifying the target twice within the same
                    // step.
                    if (comboStep != comboHit) {
                        target.notifyEvent(2048);
                        comboHit = comboStep;
                    }
                    resetActionFlags();
                }
            } else if (targetMoved()) {
                faceTarget();
            }
            if (isAnimationDone() && !continueCombo()) {
                resetActionFlags();
                setState(0);
                return;
            }
        } else {
            if (phase == 0) {
                setSpeedLimitsX(-1642, 1642);
                if (target != null) {
                    int gap;
                    if (x < target.x) {
                        // The gap is the distance between facing bounds, so the move below closes
                        // it exactly.
                        gap = target.bounds[0] - this.bounds[2];
                    } else {
                        gap = target.bounds[2] - this.bounds[0];
                    }
                    int heightDiff = Math.abs(this.y - target.y);
                    int floorY = this.y;
                    // A floor search is done only when heights differ by more than 2 pixels.
                    if (heightDiff > 2) {
                        floorY = findFloor(x + gap, this.bounds[1], 8);
                    }
                    if ((GameCanvas.player.flags & 0x10000000) == 0) {
                        moveBy(gap << 8, floorY - this.y << 8);
                    }
                }
                resetMotion();
                setAnimation(comboAnims[comboStep]);
                comboQueued = false;
                return;
            }
            if (phase == 2) {
                dynamics[0] = 0;
                dynamics[2] = 0;
            }
        }
    }

    private void updateSlide(int phase) {
        if (phase == 1) {
            GameCanvas.slideTicks++;
            if (GameCanvas.slideTicks == 5 && !GameCanvas.hintsDisabled) {
                GameCanvas.showHint = false;
            }
            int accel = 0;
            boolean braking = false;
            boolean grounded;
            if ((grounded = touchesGround()) || dynamics[0] == 0) {
                int contact;
                int push;
                if ((contact = contactType()) == 0) {
                    push = -140;
                    braking = true;
                } else {
                    // Braking happens when the actor faces away from the last input direction.
                    braking = facingLeft != GameCanvas.lastDirLeft;
                    if ((contact & 0x10000) != 0) {
                        push = braking ? -58 : 1408;
                    } else {
                        push = braking ? -58 : 1877;
                    }
                }
                accel = facingLeft ? -push : push;
            }
            if (isKeyDown(1)) {
                if (dynamics[0] > 0) {
                    dynamics[0] = -dynamics[0];
                }
                if (dynamics[2] > 0) {
                    dynamics[2] = -dynamics[2];
                }
                facingLeft = true;
            } else if (isKeyDown(2)) {
                if (dynamics[0] < 0) {
                    dynamics[0] = -dynamics[0];
                }
                if (dynamics[2] < 0) {
                    dynamics[2] = -dynamics[2];
                }
                facingLeft = false;
            }
            dynamics[0] = accel;
            // Below 768 the braking slide stops. The actor goes to idle on the ground, else to
            // state 4.
            if (braking && Math.abs(dynamics[2]) < 768) {
                dynamics[2] = 0;
                if (grounded) {
                    setState(0);
                    return;
                }
                setState(4);
                return;
            }
            if (GameCanvas.isKeyPressed(16398) && grounded) {
                GameCanvas.clearKeys();
                dynamics[2] = 0;
                setState(0);
                return;
            }
            if (hitsWall()) {
                dynamics[2] = 0;
                return;
            }
        } else {
            if (phase == 0) {
                int startSpeed;
                // Entry keeps the faster of the current speed and the direction-signed
                // moveParams[0].
                if (Math.abs(startSpeed = facingLeft ? -moveParams[0] : moveParams[0]) > Math.abs(dynamics[2])) {
                    dynamics[2] = startSpeed;
                }
                setSpeedLimitsX(-2816, 2816);
                setPhysicsMode(1);
                clearStateTicks();
                if (!GameCanvas.hintsDisabled) {
                    GameCanvas.showHint = true;
                }
                GameCanvas.slideTicks = 0;
                return;
            }
            if (phase == 2) {
                GameCanvas.hintTimer = 0;
                GameCanvas.showHint = false;
            }
        }
    }

    private void updateStrike(int phase) {
        if (phase == 1) {
            if (frameChanged() && frame == 3) {
                target.notifyEvent(64);
                resetActionFlags();
            }
            if (isAnimationDone()) {
                resetActionFlags();
                setState(0);
                return;
            }
        } else if (phase == 0) {
            resetMotion();
            setSpeedLimitsX(0, 0);
            setSpeedLimitsY(0, 0);
            clearStateTicks();
            faceTarget();
            GameCanvas.playSound(35);
            setPhysicsMode(0);
        }
    }

    private void updateSwing(int phase) {
        if (phase == 1) {
            if (isKeyDown(128)) {
                target.launch(2, facingLeft ? -1 : 1, linkedActor.x, linkedActor.y);
                startCooldown(30, 0);
                heldActor = null;
                resetActionFlags();
                return;
            }
            if (!isWalkBlocked() && isKeyDown(3075)) {
                setState(1);
                return;
            }
            // swings back and forth between -60 and 60
            if (swingDir == 0) {
                swingAngle -= 5;
                if (swingAngle == -60) {
                    swingDir = 2;
                    return;
                }
            } else if (swingDir == 2) {
                swingAngle += 5;
                if (swingAngle == 60) {
                    swingDir = 0;
                }
            }
            return;
        }
        if (phase == 0) {
            resetMotion();
            setSpeedLimitsX(0, 0);
            setSpeedLimitsY(0, 0);
            swingAngle = 0;
            swingDir = 0;
            GameCanvas.clearKeys();
            setAnimation(32);
            return;
        }
        if (phase == 2 && linkedActor != null) {
            linkedActor.remove();
            linkedActor = null;
        }
    }

    private void updateUse(int phase) {
        if (phase == 1) {
            if (frameChanged() && frame == 3) {
                target.takeHit();
                resetActionFlags();
            }
            // Animations 0, 27 and 20 run the scene branch. Only animation 60 finishes an object
            // use and clears heldActor.
            if (animation != 0 && animation != 27 && animation != 20) {
                if (animation == 60 && isAnimationDone()) {
                    if (heldActor.objectType == 2) {
                        heldActor.setActive(false);
                    } else if (heldActor.objectType == 39) {
                        heldActor.activate();
                    }
                    heldActor = null;
                    resetActionFlags();
                    setState(0);
                    return;
                }
            } else if (isAnimationDone()) {
                GameCanvas.beginScene();
                setAnimation(0);
                return;
            }
        } else {
            if (phase == 0) {
                resetMotion();
                setSpeedLimitsX(0, 0);
                setSpeedLimitsY(0, 0);
                flags |= 0x4000000;
                GameCanvas.playSound(11);
                return;
            }
            if (phase == 2) {
                // This clears the 0x4000000 flag set on entry.
                flags &= 0xfbffffff;
                GameCanvas.endScene();
            }
        }
    }

    private void updateRide(int phase) {
        if (phase == 1) {
            if (isKeyDown(32)) {
                setAnimation(36);
            }
            int forwardKey = dashLeft ? 1 : 2;
            int backKey = dashLeft ? 2 : 1;
            if (isKeyDown(128)) {
                dynamics[0] = facingLeft ? -234 : 234;
                setSpeedLimitsX(-2112, 2112);
                dashDelay = 10;
            }
            if (dashDelay < 1) {
                if (isKeyDown(forwardKey)) {
                    facingLeft = dashLeft;
                    setAnimation(15);
                    // Holding forward gives 7/5 of the dash window. Example: 1500 becomes 2100.
                    setSpeedLimitsX(dashMin * 7 / 5, dashMax * 7 / 5);
                }
                if (isKeyDown(backKey)) {
                    facingLeft = !dashLeft;
                    setAnimation(runAnimation(dynamics[2]));
                    dynamics[0] = dashLeft ? 234 : -234;
                    setSpeedLimitsX(-2112, 2112);
                } else {
                    facingLeft = dashLeft;
                    setAnimation(15);
                    setSpeedLimitsX(dashMin, dashMax);
                }
            } else {
                setAnimation(5);
                dashDelay--;
            }
            if (isFalling()) {
                enterFall(99);
                return;
            }
            // Without the back key, acceleration grows by moveParams[0] per tick toward the motion
            // direction, capped at 938.
            if (!isKeyDown(backKey) && dashDelay < 1) {
                if (dynamics[2] > 0) {
                    dynamics[0] += moveParams[0];
                    dynamics[0] = GameCanvas.clamp(dynamics[0], 0, 938);
                } else {
                    dynamics[0] -= moveParams[0];
                    dynamics[0] = GameCanvas.clamp(dynamics[0], -938, 0);
                }
            }
            int contact;
            // Riding continues only on contact types 196611 or 196612. Anything else drops to
            // state 6.
            if ((contact = contactType()) != 196611 && contact != 196612) {
                setState(6);
                return;
            }
        } else {
            if (phase == 0) {
                contactType();
                setStep(0);
                int minSpeed = GameCanvas.lastDirLeft ? -moveParams[2] : moveParams[1];
                int maxSpeed = GameCanvas.lastDirLeft ? -moveParams[1] : moveParams[2];
                dashLeft = GameCanvas.lastDirLeft;
                setSpeedLimitsX(minSpeed, maxSpeed);
                dashMin = minSpeed;
                dashMax = maxSpeed;
                GameCanvas.showEffect(25);
                if (dashDelay > 0) {
                    dynamics[0] = facingLeft ? -234 : 234;
                    setSpeedLimitsX(-2112, 2112);
                    return;
                }
                facingLeft = dashLeft;
                return;
            }
            if (phase == 2) {
                releaseKey(8);
                releaseKey(16);
                dashDelay = 0;
            }
        }
    }

    private void updateSwim(int phase) {
        if (phase == 1) {
            int tile = tileTypeAt(0, 1);
            // tiles 12 and 13 push sideways, 10 and 11 push up and down
            boolean horizontalCurrent = (1 << tile & 0x3000) != 0;
            boolean verticalCurrent = (1 << tile & 0xc00) != 0;
            if (!horizontalCurrent && !verticalCurrent && isKeyDown(128)) {
                GameCanvas.playSound(4);
                setState(14);
                return;
            }
            setSpeedLimitsY(-1642, 1642);
            setSpeedLimitsX(-1642, 1642);
            if (verticalCurrent) {
                setSpeedLimitsY(-3520, 3520);
                if (tile == 10) {
                    dynamics[1] = -938;
                } else if (tile == 11) {
                    dynamics[1] = 938;
                }
            } else if (isKeyDown(8192) && !horizontalCurrent) {
                dynamics[1] = 469;
            } else if (isKeyDown(4096) && !horizontalCurrent) {
                dynamics[1] = -469;
            } else if (dynamics[0] == 0) {
                setSpeedLimitsY(-1642, 704);
                if (dynamics[1] < 0) {
                    dynamics[1] = 0;
                }
                dynamics[1] += 117;
            } else {
                dynamics[1] = dynamics[3] = 0;
            }
            if (horizontalCurrent) {
                setSpeedLimitsX(-3520, 3520);
                if (tile == 13) {
                    dynamics[0] = -938;
                } else if (tile == 12) {
                    dynamics[0] = 938;
                }
                if (Math.abs(dynamics[2]) == 3520 || !isKeyDown(61440)) {
                    facingLeft = dynamics[2] < 0;
                }
            } else if (isKeyDown(16384) && !verticalCurrent) {
                facingLeft = true;
                dynamics[0] = -469;
                // Sinks when the tile ahead is not type 9, unless the matching direction key is
                // also down.
                if (GameCanvas.tileAt(tileColumn(0) - 1, tileRow(1), 1) != 9 && !isKeyDown(8)) {
                    dynamics[1] = 938;
                }
            } else if (isKeyDown(32768) && !verticalCurrent) {
                facingLeft = false;
                dynamics[0] = 469;
                if (tileTypeAt(1, 1) != 9 && !isKeyDown(16)) {
                    dynamics[1] = 938;
                }
            } else {
                boolean movingRight = dynamics[2] > 0;
                int absSpeed;
                // Drift at 1/6 of speed opposes motion until speed is 128 or less, then stops.
                if ((absSpeed = Math.abs(dynamics[2])) > 128) {
                    dynamics[0] = absSpeed / 6;
                    dynamics[0] = movingRight ? -dynamics[0] : dynamics[0];
                } else {
                    dynamics[0] = dynamics[2] = 0;
                }
            }
            // The actor leaves the water only at a type-31 tile, while not rising, with a jump key
            // down.
            if (tileTypeAt(0, 0) == 31 && dynamics[3] <= 0 && isKeyDown(524316)) {
                exitFlag = false;
                exitWater();
                return;
            }
        } else if (phase == 0) {
            setAnimation(33);
            statusBits &= ~1;
            setSpeedLimitsX(-1642, 1642);
            setSpeedLimitsY(-1642, 1642);
            setPhysicsMode(2);
            GameCanvas.showEffect(41);
            clearStateTicks();
        }
    }

    private void updateDive(int phase) {
        if (phase == 1) {
            int oppositeKey = facingLeft ? 32768 : 16384;
            // Hitting something with bit 4 but without bit 0x10 stops the dive.
            if ((collisionBits & 4) != 0 && (collisionBits & 0x10) == 0) {
                resetMotion();
            }
            if (stateTicks >= 13 || isKeyDown(oppositeKey)) {
                setState(13);
                return;
            }
        } else if (phase == 0) {
            statusBits &= ~1;
            setPhysicsMode(3);
            GameCanvas.showEffect(41);
            resetMotion();
            dynamics[2] = facingLeft ? -1536 : 1536;
            setSpeedLimitsX(-1536, 1536);
            setSpeedLimitsY(0, 0);
        }
    }

    private void updatePaddle(int phase) {
        if (phase == 1) {
            if (!isKeyDown(128) && !isKeyDown(16384)) {
                releaseTicks++;
                // After releaseDelay idle ticks, speed decays toward 0 by at most 256 per tick
                // without crossing zero.
                if (releaseTicks >= releaseDelay) {
                    if (facingLeft && dynamics[2] < 0) {
                        dynamics[2] += Math.min(-dynamics[2], 256);
                    } else if (!facingLeft && dynamics[2] > 0) {
                        dynamics[2] -= Math.min(dynamics[2], 256);
                    }
                }
            } else {
                releaseTicks = 0;
                dynamics[2] += facingLeft ? -1280 : 1280;
                GameCanvas.clearKeys();
            }
            if (effect == null) {
                // The effect is shared static state. It is spawned once and then follows at offset
                // (15, -65). Exit removes it.
                effect = spawn(GameCanvas.loadSprite(14, 2), 25, x + 15, y - 65, 1);
                return;
            }
            effect.moveTo(x + 15, y - 65);
            return;
        }
        if (phase == 0) {
            setAnimation(33);
            statusBits &= ~1;
            setSpeedLimitsX(-2346, -1280);
            setSpeedLimitsY(0, 0);
            setPhysicsMode(2);
            releaseDelay = 2;
            dynamics[2] = -1280;
            return;
        }
        if (phase == 2) {
            GameCanvas.showEffect(9);
            GameCanvas.setControlsEnabled(true);
            if (effect != null) {
                effect.remove();
                effect = null;
            }
        }
    }
}
