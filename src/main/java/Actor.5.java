public final class Actor {
    static Actor sharedActor;
    static short[] scratchBounds = new short[4];
    static short[] overlapBounds = new short[4];
    static short[] testBounds = new short[4];
    public int delay2 = 3;
    public int posX;
    public int posY;
    public short[] bounds = new short[4];
    public short[] targetBounds;
    public int speed;
    public int[] motion;
    public int flags;
    public boolean facingLeft;
    public static boolean frozen;
    public static boolean debugMode;
    public static boolean attackRequested;
    public int animTick;
    public int animFrame;
    public int kind;
    public int category;
    public static short emptyValue = 9999;
    public int damage2;
    private int m_animIndex;
    public int[] params = null;
    public Actor[] children = null;
    public int phase;
    public int timer = 0;
    private boolean pathPending;
    private Actor linkedActor;
    public int repeatCount = 1;
    static int MonsterAnim;
    static int[] m_dirNumbers = new int[7];
    static int prevClock = -1;
    static int stageValue;
    static int restartCountdown = -1;
    static Actor focusActor;
    static boolean stateFlag;
    static boolean eventFlag;
    static boolean triggerFlag;
    static boolean lockFlag;
    static Actor lastActor;
    private static int savedIndex;
    private static int comboCount2;
    private static short[] savedBounds = new short[4];
    public int drawFlags;
    int lastAction = -1;
    int action = -1;
    Sprite sprite;
    static Actor cachedActor = null;
    static Sprite sharedSprite = null;
    static int activeCount = 0;
    static int totalCount = 0;
    static int pendingCount = 0;
    static int[] slotValues = new int[5];
    private int localCounter;
    public static short[] sharedBounds = new short[4];
    private static int cachedStance;
    private static int[] counters = new int[5];
    private static boolean initialized = false;
    private boolean marked;
    static int nextState = 0;
    private static int stanceTimer = 0;
    static boolean alertOn = false;
    static boolean forceOff = false;

    // ---- Main update dispatch ----

    private void update() {
        MonsterAnim = 0;
        timer--;
        Game.beginFrame();
        setHitbox(50, 38, 0);
        if (Game.checkFlag(10)) {
            clearFlagA();
        }
        readInput();
        // The countdown runs before any other check, and once it reaches zero the frame ends
        // there.
        if (restartCountdown > 0) {
            restartCountdown--;
            if (restartCountdown == 0) {
                checkTimeUp();
                return;
            }
        }

        // States 9, 10 and 19 are exempt from the zero-stat check, so those states finish before
        // resolveDepthHit runs.
        if (prevClock != 9 && prevClock != 10 && prevClock != 19 && Game.getStat(3) <= 0) {
            resolveDepthHit();
            return;
        }

        if (timeUp()) {
            tickAction();
            return;
        }

        int edgeDir = tileIndexAt(0, 2);
        int edgeBit = 1 << edgeDir;

        // 0x18000 covers tile indices 15 and 16; any other index in this mask only ends the frame
        // without acting.
        if ((edgeBit & 0x18000) != 0) {
            if (edgeDir == 15) {
                int buf = action;
                // action is saved before reload and startRoll because both may replace it; only
                // actions 19 and 36 are put back afterwards.
                Game.reload();
                startRoll();
                if (buf == 19 || buf == 36) {
                    setSequence(buf);
                }
                // Six frames later the countdown at the top of update reaches zero and calls
                // checkTimeUp.
                restartCountdown = 6;
                return;
            }
            if (edgeDir == 16) {
                checkTimeUp();
            }
            return;
        }

        if ((edgeBit & 0x20000) != 0 && !canStartAction()) {
            moveBy(0, 0, 2, true);
        }

        if (!isStuck() && !isDashing() && !isJumping() && !isFiring()) {
            // Each tile test shifts 1 by the tile index, so an index must stay below 32 or the
            // shift wraps and another bit is tested.
            if ((1 << tileIndexAt(0, 1) & 0x3e00) != 0 && motion[3] >= 0) {
                startSpecialA();
                return;
            } else if ((1 << tileIndexAt(0, 1) & 0x100000) != 0 && motion[3] >= 0) {
                startSpecialB();
                return;
            } else {
                int ground = tileIndexAt(0, 1);
                if (kind != 113 && (1 << ground & 0x200000) != 0) {
                    startSpecialC();
                    return;
                }
            }
            // Bit 0x1000000 of the cell starts special D, except when one of the listed states is
            // already running.
            if ((cellAt(0) & 0x1000000) != 0 && prevClock != 3 && prevClock != 19
                    && prevClock != 5 && prevClock != 11 && prevClock != 4
                    && prevClock != 15 && prevClock != 17) {
                startSpecialD();
                return;
            }
            int stance = classifyStance();
            // 196611 and 196612 only change the third direction number (4693 or 3520); both put
            // the actor into action 8.
            if (stance == 196611 || stance == 196612) {
                // comboCount2 must be zero and the actor must not already be in a committed state,
                // so action 8 is not started again while running.
                if (comboCount2 == 0 && prevClock != 8 && prevClock != 3 && prevClock != 19 && prevClock != 10 && prevClock != 9) {
                    if (stance == 196611) {
                        m_dirNumbers[0] = 58; m_dirNumbers[1] = 469; m_dirNumbers[2] = 4693;
                    } else {
                        m_dirNumbers[0] = 58; m_dirNumbers[1] = 469; m_dirNumbers[2] = 3520;
                    }
                    if (prevClock == 5) nextState = 10; else nextState = 0;
                    setAction(8);
                }
                if (stance == 196611) {
                    if (Game.leftPressed) addHeldKeys(16); else addHeldKeys(8);
                }
            } else if ((stance == 65537 || stance == 196610) && stance != 0
                    && Game.leftPressed == facingLeft && tryDash(true, Game.leftPressed)) {
                return;
            }
        }

        // Firing ends as soon as the cell under the actor loses bit 0x1000000, the same bit that
        // starts special D.
        if (isFiring() && (cellAt(0) & 0x1000000) == 0) {
            attackRequested = false;
            setAction(1);
        }

        // Jumping ends when the tile below drops bit 0x200000, the bit that starts special C.
        if (isJumping() && (1 << tileIndexAt(0, 1) & 0x200000) == 0) {
            debugMode = false;
            setAction(1);
        }

        // The prevClock test keeps action 26 from being set again while it is already active.
        if (alertOn && prevClock != 26) {
            alertOn = false;
            setAction(26);
        }
        if (forceOff) {
            forceOff = false;
            setAction(27);
        }

        // Every branch that falls through ends on tickAction, and the timeUp branch calls it as
        // well.
        tickAction();
    }

    // ---- Misc helpers ----

    private boolean isAirAttack() {
        return kind == 27 || kind == 41 || kind == 71 || kind == 64 ||
               kind == 55 || kind == 86 || kind == 87 || kind == 97 ||
               kind == 150 || kind == 118 || kind == 119 || kind == 124 ||
               kind == 155 || kind == 59 || kind == 148 || kind == 93 ||
               isStanding();
    }

    private boolean isGroundAttack() {
        return kind == 41 || kind == 71 || kind == 64 || kind == 55 ||
               kind == 86 || kind == 87 || kind == 97 || kind == 150 ||
               kind == 118 || kind == 119 || kind == 124 || kind == 155 ||
               kind == 59 || kind == 148 || kind == 93;
    }

    final boolean isStanding() {
        return kind == 20 || kind == 66 || kind == 104 || kind == 122;
    }

    private boolean collidesBottom(Actor other) {
        return overlaps(targetBounds, other.bounds);
    }

    private boolean collidesTop(Actor other) {
        return overlaps(bounds, other.bounds);
    }

    private void setDelay(int ticks) {
        // A zero or negative count leaves both timer and phase unchanged.
        if (ticks > 0) {
            timer = ticks;
            phase = 5;
        }
    }

    private void updateLandState() {
        // Phase 3 when the current path index is valid, otherwise phase 2; case 55 uses the same
        // rule.
        phase = isValidPath(m_animIndex) ? 3 : 2;
    }

    private void moveToward(int targetX, int targetY, int followSpeed, int maxSpeed) {
        int dx = targetX - posX;
        int dy = targetY - posY;
        // Squared distance in int; a component difference above about 46340 overflows the sum, so
        // callers must keep targets that close.
        int lengthSq = dx * dx + dy * dy;
        clearSpeed();
        // Zero length returns after clearSpeed, so an actor already on the target stops instead of
        // dividing by zero below.
        if (lengthSq == 0) return;
        int sqrt = Game.isqrt(lengthSq);
        // Unit direction in 8.8 fixed point: for dx=30, dy=40 the length is 50, giving dirX=153
        // and dirY=204, close to 0.6 and 0.8 times 256.
        int dirX = (dx << 8) / sqrt;
        int dirY = (dy << 8) / sqrt;
        // Speeds scale by the 8.8 direction, so followSpeed 128 along (153,204) gives motion 76
        // and 102.
        motion[0] = followSpeed * dirX >> 8;
        motion[1] = followSpeed * dirY >> 8;
        // Each axis gets a clamp proportional to its share of the direction, so diagonal motion
        // keeps the same overall cap as straight motion.
        int clampX = Math.abs(maxSpeed * dirX >> 8);
        int clampY = Math.abs(maxSpeed * dirY >> 8);
        setBoundsX(-clampX, clampX);
        setBoundsY(-clampY, clampY);
    }

    // The big action dispatcher
    private int runAction(int prevState, int actionType, int data) {
        int nextState = 0x3F;
        switch (actionType) {
            case 2:
                Game.player.aimAt(this, data, false);
                break;
            case 3:
                // Bit 8 of prevState applies effect 99 and plays sound 6, except for kind 27.
                if ((prevState & 8) != 0 && kind != 27) {
                    Game.player.applyEffect(99);
                    Game.playSound(6);
                }
                // Children are released whether or not the effect above ran.
                if (children != null) {
                    for (int index = 0; index < children.length; index++) {
                        if (children[index] != null) {
                            markFree(children[index]);
                        }
                    }
                }
                break;
            case 4:
                if (!isMovementState() && prevClock != 8) {
                    if (phase == 8) break;
                    // The second byte of data sets the aim parameter; when it is zero the actor
                    // reacts instead.
                    int param = (data >> 8) & 0xFF;
                    if (param > 0) {
                        // Calls itself with action type 2, which only aims the player, so this
                        // recursion goes one level deep.
                        runAction(prevState, 2, param);
                    } else {
                        react(0);
                    }
                    break;
                }
                // During state 11 a positive count in params[2] leaves the hit unhandled.
                if (prevClock == 11 && params != null && params[2] > 0) break;
                clearSpeed();
                nextState = 1;
                if (prevClock == 5) clampSpeedFloor();
                if (kind == 41 || kind == 71) {
                    setSequenceFlipped(8, 9, false);
                } else if (kind == 97 || kind == 150) {
                    setSequenceFlipped(8, 9, false);
                } else if (kind == 119) {
                    setSequenceFlipped(8, 9, false);
                } else if (kind == 27) {
                    setSequenceFlipped(3, 4, false);
                } else if (kind == 155 || kind == 59) {
                    setSequenceFlipped(7, 8, false);
                }
                break;
            case 22:
                nextState = tickSequence();
                break;
            case 8: {
                int targetX = Game.player.posX;
                int targetY = isStuck() ? Game.player.posY : posY;
                // params must already hold at least two entries; this case writes the target into
                // them.
                params[0] = targetX;
                params[1] = targetY;
                // A data value of 0 picks the default cap of 1024.
                int maxSpd = data != 0 ? data : 1024;
                moveToward(targetX, targetY, 128, maxSpd);
                break;
            }
            case 16: {
                flags |= 0x20000;
                // The spawn point is 18 units outside the leading edge of bounds: the right edge
                // when facing left, the left edge otherwise.
                int px = facingLeft ? bounds[2] + 18 : bounds[0] - 18;
                int py = posY;
                params[0] = px;
                params[1] = py;
                break;
            }
            case 19: {
                flags |= 0x20000;
                Actor entity = createByType(46, posX, posY);
                // The spawned type-46 actor keeps this actor as its only child, so its children
                // array links back to its owner.
                entity.params = new int[1];
                entity.params[0] = 0;
                entity.children = new Actor[1];
                entity.children[0] = this;
                entity.facingLeft = facingLeft;
                Game.playSound(8);
                break;
            }
            case 48:
                if (collidesBottom(Game.player)) {
                    runAction(prevState, 2, 1);
                }
                break;
            case 35: {
                flags |= 0x20000;
                Actor entity = createByType(65, posX, posY + 40);
                entity.facingLeft = facingLeft;
                break;
            }
            case 14:
                flags |= 0x20000;
                // The target is always 800 units to the right, whatever way the actor faces.
                params[0] = posX + 800;
                params[1] = posY;
                moveToward(posX + 800, posY, 512, 4096);
                break;
            case 49:
                if (collidesBottom(Game.player)) {
                    runAction(prevState, 2, 1);
                }
                break;
            case 50:
                if (collidesBottom(Game.player)) {
                    runAction(prevState, 2, 1);
                }
                break;
            case 51:
                if (collidesBottom(Game.player)) {
                    runAction(prevState, 2, 1);
                }
                break;
            case 52: {
                flags |= 0x20000;
                Actor entity = createByType(120, posX, posY);
                entity.facingLeft = facingLeft;
                Game.playSound(8);
                break;
            }
            case 46:
                drawFlags |= 4;
                break;
            case 47:
                drawFlags &= ~4;
                break;
            case 7: {
                int createType = data;
                int prevAction = 0;
                if (kind == 64) prevAction = 1;
                if ((kind == 41 || kind == 71) && action == 7) prevAction = 1;
                if ((kind == 97 || kind == 150) && action == 7) prevAction = 1;
                if (kind == 118 && action == 7) prevAction = 1;
                if (kind == 119 && action == 7) prevAction = 1;
                if (kind == 124 && action == 7) prevAction = 1;
                if (prevAction != 0) {
                    // Puts the sprite on the last frame of the current action, then shifts the
                    // actor by half that frame's width plus its offset, in 8.8 units.
                    Game.setFrame(sprite, action, sprite.getFrameCount(action) - 1);
                    if (facingLeft) {
                        move(-Game.frameBox[0] - (Game.frameBox[2] >> 1) << 8, 0);
                    } else {
                        move(Game.frameBox[0] + (Game.frameBox[2] >> 1) << 8, 0);
                    }
                }
                Actor child = createByType(createType, posX, posY);
                setupByType(child, 0);
                if (createType == 29) {
                    child.facingLeft = facingLeft;
                }
                break;
            }
            case 43:
                // Only children[1] is checked for null, so children[2] must be present whenever
                // children[1] is.
                if (children[1] != null) {
                    children[1].recycle();
                    children[2].recycle();
                }
                break;
            case 44:
                Game.eventSide = (posX > Game.player.posX) ? 1 : -1;
                Game.startEvent(40, 30000);
                break;
            case 45:
                // eventSide 66 marks the event as already started, so it runs only once after case
                // 44 sets the side to 1 or -1.
                if (Game.eventSide == -1 || Game.eventSide == 1) {
                    Game.eventSide = 66;
                    Game.startEvent(30001, 30000);
                }
                break;
            case 38: {
                // The upper 16 bits of data choose the trigger slot and the low byte is the value
                // tested.
                int slot = data >> 16 & 0xFFFF;
                if (isTriggerSet(slot)) {
                    int setVal = data >> 0 & 0xFF;
                    if (canTrigger(setVal)) {
                        clearTrigger(slot);
                    }
                }
                break;
            }
            case 23:
                motion[0] = 0;
                motion[1] = 0;
                // The upper half of data goes to motion[2] and the lower 16 bits, unsigned, to
                // motion[3].
                motion[2] = data >> 16;
                motion[3] = data & 0xFFFF;
                break;
            case 10:
                drawFlags = 16777479;
                break;
            case 34:
                if (action != data) {
                    setSequenceFlipped(data, action, false);
                }
                break;
            case 5:
            case 6:
                facingLeft = (posX < Game.player.posX);
                if (actionType == 6) facingLeft = !facingLeft;
                break;
            case 28:
                // Because && binds tighter than ||, this breaks when the actor is neither moving
                // nor in state 8, or when the player is not facing it.
                if (!isMovementState() && prevClock != 8 || Game.player.facingLeft != (Game.player.posX > posX)) break;
                if (prevClock == 11) {
                    if ((prevState & 2048) != 0) {
                        facingLeft = Game.player.facingLeft;
                        if (kind != 155 && kind != 59) {
                            if (facingLeft) {
                                // 3840 is 15 units in 8.8 fixed point; the shift is skipped for
                                // kinds 155 and 59.
                                move(-3840, 0);
                            } else {
                                move(3840, 0);
                            }
                        }
                        if (checkCounter(getCounter())) {
                            if (kind == 41 || kind == 71) {
                                setSequenceFlipped(8, 9, false);
                            } else if (kind == 97 || kind == 150) {
                                setSequenceFlipped(8, 9, false);
                            } else if (kind == 118) {
                                setSequenceFlipped(8, 9, false);
                            } else if (kind == 124) {
                                setSequenceFlipped(14, 15, false);
                            } else if (kind == 55 || kind == 86 || kind == 87) {
                                setSequenceFlipped(2, 3, false);
                            }
                            nextState = 1;
                        } else {
                            if (kind == 41 || kind == 71) {
                                setSequenceFlipped(7, 0, false);
                            } else if (kind == 97 || kind == 150) {
                                setSequenceFlipped(7, 1, false);
                            } else if (kind == 118 || kind == 124) {
                                setSequenceFlipped(7, 1, false);
                            } else if (kind == 55 || kind == 86 || kind == 87) {
                                setSequenceFlipped(27, 0, false);
                            }
                            // After a failed counter in phase 6, the timer is set to 24 through
                            // case 12 and state 9 is returned.
                            if (phase == 6) {
                                nextState = 9;
                                runAction(prevState, 12, 24);
                            }
                        }
                    }
                } else {
                    if (kind == 41 || kind == 71) {
                        setSequenceFlipped(8, 9, false);
                    } else if (kind == 97 || kind == 150) {
                        setSequenceFlipped(8, 9, false);
                    } else if (kind == 118) {
                        setSequenceFlipped(8, 9, false);
                    } else if (kind == 124) {
                        setSequenceFlipped(14, 15, false);
                    } else if (kind == 55 || kind == 86 || kind == 87) {
                        setSequenceFlipped(2, 3, false);
                    }
                    nextState = 1;
                }
                break;
            case 25:
                if ((prevState & 4) != 0) {
                    if (prevClock != 10 && prevClock != 11) {
                        int dir = Game.player.facingLeft ? -1 : 1;
                        Game.player.launch(dir, 16, 938, 3072, 0, 512);
                    }
                } else {
                    int dir;
                    // A player standing still is pushed away from this actor; a moving player
                    // keeps the sign of their own motion.
                    if (Game.player.motion[2] == 0) {
                        dir = (Game.player.posX > posX) ? 1 : -1;
                    } else {
                        dir = Game.player.motion[2] > 0 ? 1 : -1;
                    }
                    m_dirNumbers[0] = dir;
                    m_dirNumbers[1] = 768;
                    m_dirNumbers[2] = 768;
                    m_dirNumbers[3] = 64;
                    m_dirNumbers[4] = 64;
                    Game.player.setAction(3);
                }
                break;
            case 29:
                if (collidesBottom(Game.player)) {
                    runAction(prevState, 2, 1);
                }
                break;
            case 18: {
                int tx = readLookup(6);
                int ty = readLookup(7);
                setTargetPos(tx, ty);
                break;
            }
            case 9: {
                // follow path nodes until the next node points away from the player
                int dx = Game.player.posX - posX;
                int dy = Game.player.posY - posY;
                boolean stop = false;
                setTarget(findPathById(boundAt(0)));
                int current = m_animIndex;
                while (!stop) {
                    loadPath(m_animIndex);
                    stop = (counters[0] - posX) * dx + (counters[1] - posY) * dy < 0;
                    if (!stop) {
                        int res = findPathById(counters[2]);
                        // Stops when the chain loops back to its first node or ends at -1, so a
                        // cyclic path cannot loop forever.
                        stop = res == current || res == -1;
                        if (!stop) {
                            setTarget(res);
                        }
                    }
                }
                loadPath(m_animIndex);
                moveToward(counters[0], counters[1], 128, 512);
                break;
            }
            case 17:
                react(0);
                clearLeader();
                break;
            case 54: {
                flags |= 0x20000;
                Actor entity = createByType(156, posX, posY);
                entity.facingLeft = facingLeft;
                Game.playSound(8);
                break;
            }
            case 53:
                setSequenceFlipped(8, 9, false);
                phase = 1;
                break;
            case 13:
                setSequence(data);
                break;
            case 55:
                pathPending = false;
                nextState = isValidPath(m_animIndex) ? 3 : 2;
                break;
            case 21:
                // The actor is removed before its children are released; the child loop does not
                // use this actor's list position.
                Game.removeActor(this);
                if (children != null) {
                    for (int index = 0; index < children.length; index++) {
                        if (children[index] != null) {
                            markFree(children[index]);
                        }
                    }
                }
                break;
            case 12: {
                int seqIdx = data >> 16 & 0xFFFF;
                int triggerVal = data & 0xFFFF;
                // When bit 0x8000 is set in the low half, the value is read from params at the
                // index held in the lower 15 bits.
                if ((triggerVal & 0x8000) != 0) {
                    triggerVal = params[triggerVal & 0x7FFF];
                }
                if (seqIdx == 1) {
                    params[8] = triggerVal;
                } else {
                    timer = triggerVal;
                }
                break;
            }
            default:
                break;
        }
        return nextState;
    }

    private int tickSequence() {
        // params[2] counts down once per call; when it reaches zero or below, the done sequence
        // plays and the actor turns to face the same way as the player.
        params[2]--;
        int waitSeq = 7;
        int waitNext = 0;
        int doneSeq = 8;
        int doneNext = 9;
        if (kind == 119) {
            waitSeq = 7;
            waitNext = 7;
            doneSeq = 8;
            doneNext = 9;
        } else if (kind == 155 || kind == 59) {
            doneNext = 8;
            waitSeq = 5;
            waitNext = 6;
            doneSeq = 7;
        }
        if (params[2] <= 0) {
            facingLeft = Game.player.facingLeft;
            setSequenceFlipped(doneSeq, doneNext, false);
            return 1;
        } else {
            setSequenceFlipped(waitSeq, waitNext, false);
            return 8;
        }
    }

    static int slotLimit() {
        return 12;
    }
}
