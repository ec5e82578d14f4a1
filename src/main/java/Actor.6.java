public final class Actor {
    static Actor attachedActor;
    static short[] sharedBounds = new short[4];
    static short[] sharedShape = new short[4];
    static short[] sharedOffsets = new short[4];
    public int health = 3;
    public int posX;
    public int posY;
    public short[] bounds = new short[4];
    public short[] attackBounds;
    public int variant;
    public int group;
    public int[] motion;
    public int flags;
    public boolean facingRight;
    public static boolean frozen;
    public static boolean busy;
    public int lifeTime;
    public int rewardType;
    public int kind;
    public int category;
    public static short noTarget = 9999;
    public int spawnIndex;
    private short[] extraData;
    private int pathIndex;
    public int[] patrolArea = null;
    public int phase;
    public int timer = 0;
    private int bounceCount = 0;
    private boolean altBehavior;
    private Actor blockingActor;
    public int conditions = 1;
    static int spawnCount;
    public int originX;
    public int[] params;
    static int[] slots = new int[7];
    static int activeCount;
    static int layerCount = 7;
    static Actor focusActor;
    static int score;
    static boolean inputLocked;
    static boolean dying;
    static Actor lastHit3;
    private short[] tmpBounds = new short[4];
    private static boolean clipping;
    public int drawFlags;
    private static int hitFlags;
    private static Actor contactActor;
    int index = -1;
    int sequence = -1;
    int frame;
    boolean flipped;
    SpriteFont sprite;
    static short[] sprAnim;
    private static final short[] allowedFlags = {1, 1, 0, 0};
    static SpriteFont counterSprite = null;
    static int lastFrame = 0;
    static int counterCount = 0;
    static int counterTimer = 0;
    static int counterFrame = 0;
    static int[] counterIcons = new int[5];
    byte[][] frameData;
    public static int totalScore;
    static short[] shapeTable;
    static int[] levelIndex2;
    static int focusIndex = -1;
    private static int[] pathPoint = new int[5];
    static int[][] rules27;
    static int[][] rules41;
    static int[][] rules55;
    static int[][] rules86Alt;
    static int[][] rules86;
    static int[][] rules87;
    static int[][] rules97;
    static int[][] rules148;
    static int[][] rules64;
    static int[][] rules118;
    static int[][] rules124;
    static int[][] rules119;
    static int[][] rules155;
    static int[][] stateAnimations;

    /**
     * Runs one tick of the rule-driven behaviour: gather condition bits, pick the first rule group
     * they match, run its actions, then act on the resulting phase. The conditions word is reset
     * to 1 at the end, so every bit set here lasts one tick only.
     */
    private void updateBehavior() {
        updateFromInputs(getSlotValue(3), getSlotValue(4), getSlotValue(1), getSlotValue(2));
        // Standing actors in phase 30 and all actors during a pause skip the rule machine
        // entirely, though the input slots above are still applied.
        if (isStanding() && phase == 30 || GameCanvas.isPaused()) {
            return;
        }
        int behavior;
        int[] rules;
        // Each kind maps to a behaviour column of stateAnimations and to its own rule table
        // indexed by phase. Kinds not listed return here without changing state.
        if (kind == 27) {
            behavior = 0;
            rules = rules27[phase];
        } else if (kind != 41 && kind != 71) {
            if (kind == 64) {
                behavior = 5;
                rules = rules64[phase];
            } else if (kind == 55) {
                behavior = 2;
                rules = rules55[phase];
            } else if (kind == 86) {
                // Kind 86 uses behaviour 3 and the alternate table only while altBehavior is set.
                if (altBehavior) {
                    behavior = 3;
                    rules = rules86Alt[phase];
                } else {
                    behavior = 2;
                    rules = rules86[phase];
                }
            } else if (kind == 87) {
                behavior = 2;
                rules = rules87[phase];
            } else if (kind != 97 && kind != 150) {
                if (kind == 118) {
                    behavior = 6;
                    rules = rules118[phase];
                } else if (kind == 119) {
                    behavior = 7;
                    rules = rules119[phase];
                } else if (kind == 124) {
                    behavior = 10;
                    rules = rules124[phase];
                } else if (kind != 148 && kind != 93) {
                    if (kind != 155 && kind != 59) {
                        return;
                    }
                    behavior = 9;
                    rules = rules155[phase];
                } else {
                    behavior = 8;
                    rules = rules148[phase];
                }
            } else {
                behavior = 4;
                rules = rules97[phase];
            }
        } else {
            behavior = 1;
            rules = rules41[phase];
        }
        if (collidesBottom(GameCanvas.player)) {
            conditions |= 2;
        }
        // Only melee-type kinds within 136 horizontally and 80 vertically of the player get action
        // 44, and never in phase 1.
        if (phase != 1 && Math.abs(posX - GameCanvas.player.posX) < 136 && Math.abs(posY - GameCanvas.player.posY) < 80 && kind != 41 && kind != 71 && kind != 55 && kind != 86
                && kind != 87 && kind != 97 && kind != 150 && kind != 118 && kind != 124 && kind != 64) {
            runAction(1, 44, 0);
        }
        if (collidesTop(GameCanvas.player)) {
            reactToPlayer();
        }
        // The timer counts down once per tick. Bit 0x20 means it has run out and bit 0x80 means it
        // is still running, so exactly one of the two is always set.
        if (--timer <= 0) {
            conditions |= 0x20;
            if (isStanding() && attachedActor != null) {
                attachedActor.recycle();
                attachedActor = null;
            }
        } else {
            conditions |= 0x80;
        }
        if (!isPathActive(pathIndex)) {
            conditions |= 0x400;
        }
        if (this.patrolArea != null) {
            // Targets are measured from the position one step ahead, using the fixed-point
            // velocity shifted down by 8.
            int dx = this.patrolArea[0] - (posX + (motion[2] >> 8));
            int dy = this.patrolArea[1] - (posY + (motion[3] >> 8));
            // Only the dominant axis is tested. Bit 0x1000 is set when the velocity on that axis
            // points away from the target or is zero at zero distance.
            if (Math.abs(dx) >= Math.abs(dy)) {
                if (motion[2] > 0 && dx < 0 || motion[2] < 0 && dx > 0 || motion[2] == 0 && dx == 0) {
                    conditions |= 0x1000;
                }
            } else if (motion[3] > 0 && dy < 0 || motion[3] < 0 && dy > 0 || motion[3] == 0 && dy == 0) {
                conditions |= 0x1000;
            }
        }
        int distance;
        if ((distance = posX - GameCanvas.cameraX) < 0) {
            distance = -distance;
        }
        // 91 plus half the width means the actor's centre is off the visible horizontal range
        // around the camera.
        if (distance > 91 + (getWidth() >> 1)) {
            conditions |= 0x4000;
        }
        if (isPathActive(pathIndex) && pathForSlot(currentPathSlot()) == pathIndex) {
            conditions |= 0x8000;
        }
        int nextX;
        // The patrol bounds are in whole pixels and motion is in 1/256 units, hence the shifts by
        // 8. Bit 0x40000 marks the next position outside [patrolArea[5], patrolArea[6]]. It is
        // also set when the actor is already stopped exactly on either edge.
        if (this.patrolArea != null && ((nextX = motion[4] + motion[2] + motion[0]) < this.patrolArea[5] << 8 || nextX > this.patrolArea[6] << 8
                || nextX == motion[4] && (nextX == this.patrolArea[5] << 8 || nextX == this.patrolArea[6] << 8))) {
            conditions |= 0x40000;
        }
        if (isOnGround()) {
            conditions |= 0x80000;
        }
        int aheadX;
        // The player-direction test uses motion[4] plus half a pixel (128), so an actor exactly
        // level with the player sets neither side.
        if (this.patrolArea != null
                && ((aheadX = motion[4] + 128) > GameCanvas.player.posX << 8 && aheadX > this.patrolArea[5] << 8 || aheadX < GameCanvas.player.posX << 8 && aheadX < this.patrolArea[6] << 8)) {
            conditions |= 0x200;
        }
        // Phase 0 is initialisation. The path is picked from slot 0, and if the land state leaves
        // the actor on a path (phase 3) it snaps to the first point with zero speed.
        if (phase == 0) {
            // 16777220 is 0x1000004, i.e. bits 0x1000000 and 4. The 0x1000000 bit is dropped below
            // unless the actor starts on a path.
            drawFlags = 16777220;
            if (behavior == 5) {
                drawFlags &= ~4;
            }
            selectPath(pathForSlot(getSlotValue(0)));
            updateLandState();
            if (phase == 3) {
                loadPath(pathIndex);
                moveTo(pathPoint[0] << 8, pathPoint[1] << 8);
                clearSpeed();
            } else {
                drawFlags &= 0xfeffffff;
            }
            int animation;
            if ((animation = stateAnimations[behavior][phase]) != -1) {
                setSequence(animation);
            }
        }
        int offsetX = 0;
        int offsetY = 0;
        int offsetZ = 0;
        int previousPhase = phase;
        int ruleIndex;
        // Rules come in pairs; the first word's high bits hold the conditions that trigger it.
        for (ruleIndex = 0; ruleIndex < rules.length && (conditions & (rules[ruleIndex] >> 12 & 0xfffff)) == 0; ruleIndex += 2) {}
        if (ruleIndex < rules.length) {
            int nextPhase;
            // Pairs are executed in order while the next phase reads 63, which acts as "continue
            // to the next pair". runAction may override the encoded next phase with any result
            // other than 63. Each rule word packs the action in bits 6 to 11 and the next phase in
            // bits 0 to 5.
            do {
                int rule;
                int action = (rule = rules[ruleIndex]) >> 6 & 0x3f;
                nextPhase = rule & 0x3f;
                int rawArgument;
                int argument = rawArgument = rules[ruleIndex + 1];
                int result;
                if ((result = runAction(conditions, action, argument)) != 63) {
                    nextPhase = result;
                }
                ruleIndex += 2;
            } while (nextPhase == 63);
            // Behaviour 3 is used only while altBehavior is still set after the actions ran.
            // Otherwise the plain behaviour-2 animation column applies to kind 86.
            if (behavior == 3 && !altBehavior) {
                behavior = 2;
            }
            phase = nextPhase;
            int nextAnimation;
            if ((nextAnimation = stateAnimations[behavior][nextPhase]) != -1) {
                setSequence(nextAnimation);
            }
            // Entering phase 1 (defeat) happens only on the transition. It marks flag 0x20000,
            // drops draw bit 4, runs action 3 once, and plays the kind-specific sounds only if a
            // reward is given.
            if (previousPhase != nextPhase && nextPhase == 1) {
                flags |= 0x20000;
                drawFlags &= ~4;
                runAction(conditions, 3, -1);
                if (givesReward()) {
                    if (kind != 41 && kind != 71 && kind != 97 && kind != 150) {
                        if (kind != 148 && kind != 93) {
                            if (kind != 155 && kind != 59) {
                                GameCanvas.playSound(4);
                                GameCanvas.playSound(16);
                            } else {
                                GameCanvas.playSound(4);
                            }
                        } else {
                            GameCanvas.playSound(4);
                            GameCanvas.playSound(25);
                        }
                    } else {
                        GameCanvas.playSound(4);
                        GameCanvas.playSound(30);
                    }
                }
            }
        }
        // Phase 1 awards the reward item on every tick spent in this phase, not just on entry.
        if (phase == 1) {
            flags &= ~0xa0010;
            clearSpeed();
            GameCanvas.awardItem(rewardType, 1, false);
            // Behaviours 6 and 7 spawn a kind-32 actor when sequence 8 reaches its last frame.
            if ((behavior == 6 || behavior == 7) && sequence == 8 && isLastFrame()) {
                Actor spawned = createByType(32, posX, posY);
                Actor spawnedCopy = spawned;
                spawned.flags |= 0x20000;
            }
            int counter = 0;
            boolean finished;
            // Every behaviour from 0 to 10 except 3 is excluded, so only behaviour 3 with no
            // phase-1 animation finishes immediately. All others wait for their animation cycle.
            if (stateAnimations[behavior][phase] == -1 && behavior != 1 && behavior != 4 && behavior != 5 && behavior != 2 && behavior != 6 && behavior != 10 && behavior != 0 && behavior != 7
                    && behavior != 9 && behavior != 8) {
                finished = true;
                runAction(conditions, 3, -1);
            } else {
                finished = isCycleDone();
            }
            if (finished) {
                if (isStanding()) {
                    destroy();
                    return;
                }
                // After the cycle ends, standing actors are destroyed. Others are removed unless
                // health is at most 1 and the top flag bit is set.
                if (this.health > 1 || (flags & 0x80000000) == 0) {
                    GameCanvas.removeActor(this);
                }
            }
            return;
        }
        if (phase != 5 && phase != 4) {
            if (phase == 3) {
                // When the current path point is reached, the next path comes from pathPoint[2].
                // If the actor is still on a path it approaches the new point. Otherwise
                // pathPoint[4] becomes a duration, scaled by 12/1000 and rounded: 1000 gives
                // (12000+500)/1000 = 12.
                if (moveToPath(pathIndex)) {
                    selectPath(pathForSlot(pathPoint[2]));
                    updateLandState();
                    if (phase == 3) {
                        loadPath(pathIndex);
                        int rangeX = 128;
                        int rangeY = 512;
                        // Kind 27 moves with wider approach ranges than other kinds.
                        if (kind == 27) {
                            rangeX = 352;
                            rangeY = 1173;
                        }
                        approach(pathPoint[0], pathPoint[1], rangeX, rangeY);
                    } else {
                        setDuration((pathPoint[4] * 12 + 500) / 1000);
                        int phaseAnimation;
                        if ((phaseAnimation = stateAnimations[behavior][phase]) != -1) {
                            setSequence(phaseAnimation);
                        }
                    }
                } else if (previousPhase != 3) {
                    loadPath(pathIndex);
                    if (kind != 27) {
                        approach(pathPoint[0], pathPoint[1], 128, 512);
                    } else {
                        approach(pathPoint[0], pathPoint[1], 352, 1173);
                    }
                }
            }
        } else {
            clearSpeed();
        }
        // Facing keeps its last value while horizontal speed is zero.
        if (motion[2] != 0) {
            facingRight = motion[2] > 0;
        }
        conditions = 1;
        // The player's attack box damages the actor by 1 each tick it overlaps, except when
        // defeated or standing.
        if (GameCanvas.player.attackBounds != null && overlaps(this.bounds, GameCanvas.player.attackBounds) && phase != 1 && !isStanding()) {
            applyHit(this, 1);
        }
    }

    /**
     * Subtracts amount from the remaining patrol budget. Returns true when the budget is
     * exhausted, and also when there is no patrol area.
     */
    private boolean drainPatrol(int amount) {
        if (patrolArea != null) {
            patrolArea[2] -= amount;
            if (patrolArea[2] <= 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    private static int unitValue() {
        return 1;
    }

    private void reactToPlayer() {
        // The player's reference height is one third of the way from bounds[3] to bounds[1]. For
        // example, bounds 30 and 60 give (30+120)/3 = 50.
        int playerLevel = (GameCanvas.player.bounds[1] + 2 * GameCanvas.player.bounds[3]) / 3;
        // An attack takes priority over position. After that the player counts as above only when
        // falling or still (motion[3] >= 0), and as below only when rising.
        if (isPlayerAttacking()) {
            addMask(8192);
            return;
        }
        if (playerLevel <= this.bounds[1] && GameCanvas.player.motion[3] >= 0) {
            addMask(8);
            return;
        }
        if (playerLevel >= this.bounds[3] && GameCanvas.player.motion[3] < 0) {
            addMask(16);
            return;
        }
        addMask(4);
    }

    private boolean tryAutoDrop(int slot) {
        if (GameCanvas.autoDrop) {
            return dropSlot(slot);
        }
        return false;
    }

    /**
     * A slot value of -1 means empty and nothing is dropped.
     */
    private boolean dropSlot(int slot) {
        short value;
        if ((value = getSlotValue(slot)) != -1) {
            GameCanvas.dropItem(value);
            GameCanvas.showDrop(value);
            return true;
        }
        return false;
    }

    private void updateState() {
        switch (phase) {
            case 5:
                // While thrown (phase 5), touching another actor ends the flight. A kind-144
                // projectile hitting kind 148 or 93 is grabbed instead and starts phase 41.
                if (contactActor != null) {
                    contactActor.onContact(this);
                    if (kind == 144) {
                        if (contactActor.kind != 148 && contactActor.kind != 93) {
                            if (kind == 144) {
                                GameCanvas.heldActor = null;
                            }
                            escape();
                        } else {
                            clearSpeed();
                            moveTo(contactActor.posX << 8, contactActor.posY << 8);
                            phase = 41;
                            setSequence(7);
                            GameCanvas.grabActive = true;
                            GameCanvas.inputBlocked = true;
                            Actor effect;
                            (effect = createByType(8, posX, posY - 60)).facingRight = facingRight;
                        }
                    } else {
                        escape();
                    }
                    contactActor = null;
                    return;
                }
                // Any hit bit other than 0xc0000 ends the flight, unless bit 0x200000 is among
                // them.
                if ((hitFlags & ~0xc0000) != 0) {
                    if ((hitFlags & 0x200000) == 0) {
                        if (kind == 144) {
                            GameCanvas.heldActor = null;
                        }
                        escape();
                        return;
                    }
                    return;
                }
                // A thrown actor escapes after travelling 180 pixels from its launch point.
                if (Math.abs(posX - originX) >= 180) {
                    if (kind == 144) {
                        GameCanvas.heldActor = null;
                    }
                    escape();
                    return;
                }
                return;
            case 6:
                return;
            // Homes on the player at up to 1792 (7 pixels per tick in 1/256 units). The step is
            // capped by the remaining distance so the actor does not overshoot.
            case 7:
                {
                    int step = 0;
                    if (posX > GameCanvas.player.posX) {
                        int distance = posX - GameCanvas.player.posX << 8;
                        motion[2] = -Math.min(1792, distance);
                    } else {
                        int distance = GameCanvas.player.posX - posX << 8;
                        motion[2] = Math.min(1792, distance);
                    }
                    if (posY > GameCanvas.player.posY) {
                        int distance = posY - GameCanvas.player.posY << 8;
                        motion[3] = -Math.min(1792, distance);
                    } else {
                        int distance = GameCanvas.player.posY - posY << 8;
                        motion[3] = Math.min(1792, distance);
                    }
                    update(true);
                    return;
                }
            case 9:
                // Sequence 1 pushes left and any other sequence pushes right, then the actor falls
                // in phase 18.
                if (isCycleDone()) {
                    int pushX;
                    if (sequence == 1) {
                        pushX = -3840;
                    } else {
                        pushX = 3840;
                    }
                    move(pushX, 1280);
                    setSequence(3);
                    ensureTransform();
                    drawFlags = 16777217;
                    phase = 18;
                    return;
                }
                return;
            case 18:
                break;
            // Same homing as phase 7 at 1536, aiming 54 pixels above the player. Once both speeds
            // reach zero the actor blocks the player and switches to phase 2.
            case 19:
                {
                    int step = 0;
                    if (posX > GameCanvas.player.posX) {
                        int distance = posX - GameCanvas.player.posX << 8;
                        motion[2] = -Math.min(1536, distance);
                    } else {
                        int distance = GameCanvas.player.posX - posX << 8;
                        motion[2] = Math.min(1536, distance);
                    }
                    int targetY = GameCanvas.player.posY - 54;
                    if (posY > targetY) {
                        int distance = posY - targetY << 8;
                        motion[3] = -Math.min(1536, distance);
                    } else {
                        int distance = targetY - posY << 8;
                        motion[3] = Math.min(1536, distance);
                    }
                    if (motion[2] == 0 && motion[3] == 0) {
                        clearSpeed();
                        GameCanvas.player.blockingActor = this;
                        GameCanvas.player.setSequence(60);
                        phase = 2;
                        return;
                    }
                    return;
                }
            case 25:
                {
                    int attack;
                    // When the actor is within 26 pixels of the camera's top reference row and
                    // lookup 13 yields an attack, it starts that attack. Bit 4 of slot 1 also adds
                    // it to the on-screen counter.
                    if (posY - (GameCanvas.cameraY - 91) <= 26 && (attack = readLookup(13)) >= 0) {
                        short slot;
                        if (((slot = getSlotValue(1)) & 4) != 0) {
                            drawFlags &= 0xfeffffff;
                            showCounter(sprite, sequence);
                        }
                        prepareAttack();
                        startAttack(attack);
                        return;
                    }
                    // This flies toward screen point (143, 26) relative to the camera corner. The
                    // dominant axis moves at a fixed 10240 (40 px per tick), and the other axis is
                    // divided by the step count plus 1, which avoids division by zero.
                    int relX = posX - (GameCanvas.cameraX - 88);
                    int relY = posY - (GameCanvas.cameraY - 91);
                    int dx = 143 - relX;
                    int dy = 26 - relY;
                    if (Math.abs(dx) > Math.abs(dy)) {
                        motion[2] = (dx < 0 ? -1 : 1) * 10240;
                        motion[3] = (dy << 8) / ((Math.abs(dx) << 8) / 10240 + 1);
                        return;
                    }
                    motion[2] = (dx << 8) / ((Math.abs(dy) << 8) / 10240 + 1);
                    motion[3] = (dy < 0 ? -1 : 1) * 10240;
                    return;
                }
            case 27:
                if (motion == null) {
                    ensureTransform();
                }
                drawFlags = 16777217;
                phase = 28;
                return;
            case 28:
                // The actor keeps falling while airborne with health at most 1. On landing, the
                // kind decides whether it resets, escapes or just stops.
                if (!isOnGround() && this.health <= 1) {
                    break;
                }
                clearSpeed();
                phase = 2;
                drawFlags &= ~1;
                if (kind == 7) {
                    phase = 0;
                    drawFlags = 0;
                    break;
                }
                if (kind == 144) {
                    setSequenceFlipped(4, 0, false);
                    phase = 0;
                    drawFlags = 0;
                    timer = 0;
                    break;
                }
                if (kind == 13) {
                    escape();
                    return;
                }
                if (kind == 32) {
                    timer = 0;
                }
                break;
            case 36:
                // Phase 36 mirrors phase 5, but the grab only starts when onContact reports
                // success.
                if (contactActor != null) {
                    if (contactActor.onContact(this)) {
                        clearSpeed();
                        moveTo(contactActor.posX << 8, contactActor.posY << 8);
                        phase = 41;
                        setSequence(7);
                        GameCanvas.grabActive = true;
                        GameCanvas.inputBlocked = true;
                        Actor effect;
                        (effect = createByType(19, posX, posY - 60)).facingRight = facingRight;
                        return;
                    }
                    return;
                }
                if ((hitFlags & ~0xc0000) != 0) {
                    if ((hitFlags & 0x200000) == 0) {
                        GameCanvas.heldActor = null;
                        escape();
                        return;
                    }
                    return;
                }
                if (Math.abs(posX - originX) >= 180) {
                    GameCanvas.heldActor = null;
                    escape();
                    return;
                }
                return;
            case 40:
                // Wall hits reverse horizontal speed to a fixed 1689. Each floor or ceiling bounce
                // adds 459 to the vertical speed: the first bounce is -2907 and the tenth is
                // -7038.
                if ((hitFlags & 4) != 0) {
                    if (motion[2] > 0) {
                        motion[2] = -1689;
                    } else {
                        motion[2] = 1689;
                    }
                }
                if ((hitFlags & 8) != 0) {
                    bounceCount++;
                    int speedY = -2448 + bounceCount * -459;
                    if (motion[3] > 0) {
                        motion[3] = speedY;
                    } else {
                        motion[3] = -speedY;
                    }
                    setBoundsY(-10240, 10240);
                }
                // After ten bounces the motion ends on the next tick that is moving downward.
                if (bounceCount >= 10 && motion[3] > 0) {
                    finishBounce();
                    return;
                }
                update(true);
                return;
            case 41:
                // The sound is tied to frame 24 of the grab animation. Once the cycle ends, the
                // grab and input locks clear.
                if (sequence == 7 && frame == 24) {
                    GameCanvas.playSound(26);
                }
                if (sequence == 7 && isCycleDone()) {
                    phase = 18;
                    drawFlags = 16777216;
                    clearSpeed();
                    GameCanvas.heldActor = null;
                    GameCanvas.grabActive = false;
                    GameCanvas.inputBlocked = false;
                    setSequence(0);
                    return;
                }
                return;
            case 42:
                // Phase 42 relaunches the actor horizontally at 5120 opposite to its facing.
                if (sequence == 5 && isCycleDone()) {
                    setBoundsX(-5120, 5120);
                    motion[2] = facingRight ? -5120 : 5120;
                    drawFlags = 16777734;
                    originX = posX;
                    GameCanvas.heldActor = this;
                    phase = 36;
                    setSequence(8);
                    return;
                }
                return;
            default:
                // A lifetime of 9999 or more with flag 32 removes the actor.
                if (hasFlag(32) && lifeTime >= 9999) {
                    GameCanvas.removeActor(this);
                    return;
                }
                // Kind 32 escapes once its timer passes 72 ticks.
                if (kind == 32) {
                    timer++;
                    if (timer > 72) {
                        escape();
                    }
                }
                flags &= ~0x20000;
                if (GameCanvas.boss != null && GameCanvas.boss.kind == 104 && kind == 13 && getSlotValue(2) < 0) {
                    phase = 27;
                    GameCanvas.player.releaseGrab();
                    return;
                }
                if (phase != 8) {
                    update(true);
                }
                if (kind == 144) {
                    updateProjectile();
                }
                return;
        }
        update(true);
        if (kind == 144) {
            updateProjectile();
            return;
        }
    }

    /**
     * Item 3 is added (converted) only when the count is already positive. Otherwise it falls into
     * the default case. Item 5 adds one less than amount, because one unit is handled by the
     * notification. Item 7 only fires an event.
     */
    private static void grantReward(int item, int amount) {
        switch (item) {
            case 3:
                {
                    int count;
                    if ((count = GameCanvas.getItemCount(3)) > 0) {
                        if (count < GameCanvas.getItemCount(8)) {
                            GameCanvas.notifyItem(3);
                        }
                        GameCanvas.setItemCount(item, GameCanvas.getItemCount(item) + GameCanvas.convertAmount(amount, false), true);
                        return;
                    }
                    break;
                }
            case 5:
                GameCanvas.notifyItem(1);
                if (amount > 1) {
                    GameCanvas.setItemCount(item, GameCanvas.getItemCount(item) + amount - 1, true);
                    return;
                }
                break;
            case 7:
                GameCanvas.triggerEvent(9);
                return;
            default:
                GameCanvas.setItemCount(item, GameCanvas.getItemCount(item) + amount, true);
                break;
        }
    }

    /**
     * Saves the actor's pre-grab position, then snaps it to the holder's fixed-point position with
     * a kind-specific carried pose and shape. Kinds without a case are left unattached.
     */
    private void attachTo(Actor holder) {
        GameCanvas.grabX = posX;
        GameCanvas.grabY = posY;
        short[] shape;
        switch (kind) {
            case 13:
                {
                    moveTo(holder.motion[4] + 0, holder.motion[5] + 0);
                    setSequenceFlipped(4, sequence, true);
                    drawFlags &= ~1;
                    setShapeBuffer(GameCanvas.player.kind == 0 ? GameCanvas.grabShapeDefault : GameCanvas.grabShapeAlt);
                    return;
                }
            case 29:
                {
                    moveTo(holder.motion[4] + 0, holder.motion[5] + 0);
                    setSequenceFlipped(7, 8, true);
                    shape = GameCanvas.grabShapeCarry;
                    break;
                }
            case 32:
            case 33:
                {
                    timer = 0;
                    moveTo(holder.motion[4] + 0, holder.motion[5] + 0);
                    setSequenceFlipped(11, sequence, true);
                    phase = 6;
                    setMaskE(2);
                    drawFlags &= ~1;
                    shape = GameCanvas.player.kind == 0 ? GameCanvas.grabShapeDefault : GameCanvas.grabShapeAlt;
                    break;
                }
            case 112:
                {
                    moveTo(holder.motion[4] + 0, holder.motion[5] + 0);
                    setSequenceFlipped(4, sequence, true);
                    drawFlags &= ~1;
                    setShapeBuffer(GameCanvas.player.kind == 0 ? GameCanvas.grabShapeDefault : GameCanvas.grabShapeAlt);
                    return;
                }
            case 144:
                {
                    timer = 0;
                    moveTo(holder.motion[4] + 0, holder.motion[5] + 0);
                    setSequenceFlipped(1, 2, true);
                    drawFlags &= ~1;
                    setShapeBuffer(GameCanvas.player.kind == 0 ? GameCanvas.grabShapeDefault : GameCanvas.grabShapeAlt);
                    return;
                }
            default:
                return;
        }
        setShapeBuffer(shape);
    }

    /**
     * Mode 1 throws horizontally from 28 pixels above the player. Mode 2 aims at a target, taking
     * one step per 20 horizontal pixels plus one, so equal X still takes one step. Any other mode
     * only places the actor on the player.
     */
    private void launch(int mode, int direction, int targetX, int targetY) {
        flags &= ~0x200;
        GameCanvas.playSound(8);
        if (mode == 1) {
            moveTo(GameCanvas.player.posX << 8, GameCanvas.player.posY - 28 << 8);
            setBoundsX(-5120, 5120);
            motion[2] = direction == -1 ? -5120 : 5120;
            drawFlags = 16777734;
            GameCanvas.onThrow();
            phase = 5;
            originX = posX;
            flags |= 0x20000;
            if (kind == 144) {
                GameCanvas.heldActor = this;
            }
        } else if (mode == 2) {
            setBoundsX(-10000, 10000);
            setBoundsY(-10000, 10000);
            // For example, targetX 100 pixels away gives 6 steps, so motion[2] = 25600/6 = 4266.
            int steps = Math.abs(targetX - posX) / 20 + 1;
            motion[2] = (targetX - posX << 8) / steps;
            motion[3] = (targetY - posY << 8) / steps;
            drawFlags = 16777734;
            GameCanvas.onThrow();
            phase = 5;
            originX = posX;
            flags |= 0x20000;
        } else {
            moveTo(GameCanvas.player.posX << 8, GameCanvas.player.posY << 8);
            GameCanvas.throwX = posX;
            GameCanvas.throwY = posY;
        }
        drawFlags |= 0x200;
        if (kind == 29) {
            setSequence(9);
            return;
        }
        if (kind == 144) {
            setSequence(3);
            return;
        }
        if (kind == 33 || kind == 32) {
            setMaskE(4);
        }
    }

    private boolean onContact(Actor other) {
        if (category == 6) {
            if (kind == 148 || kind == 93) {
                facingRight = other.facingRight;
            }
            addMask(8192);
            return true;
        }
        addMask(65536);
        return true;
    }

    private void escape() {
        switch (kind) {
            case 13:
                if (GameCanvas.boss != null && GameCanvas.boss.kind == 104 && kind == 13 && getSlotValue(2) < 0) {
                    startSpecial(7);
                    params[0] = -1;
                    return;
                }
                clearSpeed();
                setAnim(getSlotValue(2) + sprite.getBaseFrame(5));
                startSpecial(5);
                return;
            case 29:
                startAttack(5);
                return;
            case 32:
                clearSpeed();
                startAttack(12);
                break;
            case 33:
                clearSpeed();
                setAnim(getSlotValue(2) + sprite.getBaseFrame(12));
                startSpecial(12);
                return;
            case 144:
                clearSpeed();
                setAnim(getSlotValue(2) + sprite.getBaseFrame(4));
                startSpecial(4);
                return;
            default:
                break;
        }
    }

    private static void showCounter(SpriteFont iconSprite, int icon) {
        // When five icons are already shown, the counter restarts from the first slot.
        if (counterCount >= 5) {
            counterCount = 0;
        }
        counterSprite = iconSprite;
        counterIcons[counterCount++] = icon;
        counterTimer = 36;
        counterFrame = 0;
    }

    static void drawCounter() {
        // Runs for 36 frames after the last icon. The row width counts each icon with a 2-pixel
        // overlap.
        if (--counterTimer > 0 && counterSprite != null) {
            GameCanvas.prepareSprite(counterSprite, 0, 0, 0);
            counterFrame = (counterFrame + 1) % counterSprite.getFrameCount(0);
            int width = GameCanvas.iconMetrics[2] * counterCount + -2 * (counterCount - 1);
            int x = GameCanvas.iconMetrics[0] + 140 - width / 2;
            // A partial set shows the icons with an n/5 label. The text colour blinks every 3
            // frames.
            if (counterCount < 5) {
                String label = new StringBuffer().append(counterCount).append("/").append(5).toString();
                for (int index = 0; index < counterCount; index++) {
                    counterSprite.drawFrame(GameCanvas.graphics, counterIcons[index], counterFrame, x, 52, 0, 0, 0);
                    x += GameCanvas.iconMetrics[2] - 2;
                }
                GameCanvas.fonts[0].setColor(counterTimer % 6 < 3 ? 3 : 6);
                GameCanvas.fonts[0].drawText(GameCanvas.graphics, label.getBytes(), 140, 72, 33);
                return;
            }
            // A full set of five icons slides together before the combined icon is shown.
            if (counterTimer > 18) {
                for (int index = 0; index < counterCount; index++) {
                    int iconX = GameCanvas.interpolate(x, x, 140, GameCanvas.ramp(counterTimer, 18, 36), 36, 18);
                    counterSprite.drawFrame(GameCanvas.graphics, counterIcons[index], counterFrame, iconX, 52, 0, 0, 0);
                    x += GameCanvas.iconMetrics[2] - 2;
                }
            } else {
                int column = 0;
                int row = 0;
                GameCanvas.drawSpriteFrame(counterSprite, 0, counterFrame, 140, 52, 0, 100, 0);
            }
            GameCanvas.fonts[0].setColor(counterTimer % 4 < 2 ? 3 : 6);
            GameCanvas.fonts[0].drawText(GameCanvas.graphics, GameCanvas.getText(31), 140, 72, 33);
            // On the last frame of a complete set, item 5 is incremented once.
            if (counterTimer == 1) {
                GameCanvas.playSound(14);
                GameCanvas.setItemCount(5, GameCanvas.getItemCount(5) + 1, false);
            }
        }
    }
}
