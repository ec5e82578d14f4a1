public final class Actor {
    static Actor current;
    static short[] boundsA = new short[4]; // scratch bounds (X0,Y0,X1,Y1)
    static short[] boundsB = new short[4]; // scratch bounds
    static short[] boundsC = new short[4]; // scratch bounds
    public int delay2 = 3;
    public int posX;
    public int posY;
    public short[] bounds = new short[4]; // entity bounds (X0,Y0,X1,Y1)
    public short[] targetBounds;
    public int speed;
    public int angle;
    public int[] motion; // [2] and [3] hold the X and Y velocity in 8-bit fixed point
    public int flags;
    public boolean facingLeft;
    public static boolean paused;
    public static boolean busy;
    public int animTick;
    public int animFrame;
    public int kind;
    public int category;
    public static short noTarget = 9999;
    public int damage2;
    private short[] extraData;
    public int[] params = null;
    public Actor[] children = null;
    public int phase; // state-machine step
    public int cooldown;
    public int timer = 0;
    private int cooldown2 = 0;
    private Actor owner;
    public int repeatCount = 1;
    static int animBank;
    public int homeX;
    public int delay;
    public int counter2;
    public int[] animFrames;
    static int lastMode = -1;
    static int actionTicks;
    static int levelIndex;
    static Actor focus;
    static int idleFrame = 7;
    static Actor player;
    static int score;
    static boolean bonusActive;
    static boolean enabledC;
    static int countdown = -1;
    static int lastHit2 = -1;
    static int comboCount;
    static int selectedIndex;
    public int drawFlags;
    int action = -1; // current action/animation id
    int aimX;
    boolean grounded;
    SpriteFont sprite2;
    byte[][] grid;
    static short[] idList;
    static int[] valueTable;
    static int focusIndex = -1;
    public static short[] cameraBox = new short[4];
    static int[] actionMap;
    static int[] dashSounds = {25, 26, 27};
    static final int[] dashExtras = {-1, -1, 29};
    static int[] dashCounts = {2, 2, 1};
    static boolean altMode = false;
    static boolean defaultEnabled = true;
    static int s_maxDistance = 0;
    static int s_defaultAttackDmg = 0;
    static int p_rightHitDmg = 0;

    private void update(boolean z) {
        if (this.kind == 144 && GameCanvas.hero.targetBounds != null && overlaps(this.bounds, GameCanvas.hero.targetBounds)
                && (this.phase == 18 || this.phase == 0) && !GameCanvas.isHeld(this) && this.hasTransform()
                && this.motion[2] == 0 && this.motion[3] == 0) {
            setTarget(this, 0);
        }

        copyBounds(GameCanvas.hero.bounds, boundsB);
        if (this.kind == 0) {
            // Takes only the lower part of the hero box: its top is set 44 (kind 0) or 25 (kind
            // 113) pixels above its bottom.
            boundsB[1] = (short) (boundsB[3] - 44);
        } else if (this.kind == 113) {
            boundsB[1] = (short) (boundsB[3] - 25);
        }

        // With z false the hit is handled without checking overlap; with z true the hero's bounds
        // must overlap, using a shortened box for kinds 0 and 113.
        if (!z || overlaps(this.bounds, boundsB)) {
            int hitType = readLookup(12);
            short hitFlags = readValue(1);

            if (hitType == 7 && z) {
                this.ensureTransform();
                this.setBoundsX(-1536, 1536);
                this.setBoundsY(-1536, 1536);
                this.setSequence(0);
                this.phase = 19;

                GameCanvas.hero.setAction(18);
                GameCanvas.notifyHit();
                GameCanvas.hero.setSequence(0);
                return;
            }

            // Flag 4 awards score directly instead of counting a stat; flag 8 bursts ten pieces,
            // each given a different start frame from 0 to 9.
            if ((hitFlags & 4) != 0) {
                GameCanvas.award(this.animFrame, 1, true);
            } else {
                countStat(hitType, hitFlags);
            }

            if (this.kind == 8 && GameCanvas.linkedActor != null
                    && (GameCanvas.linkedActor.kind == 66 || GameCanvas.linkedActor.kind == 104)) {
                GameCanvas.linkedActor.params[10]--;
            }

            if (hitType == 4) {
                if (this.phase != 5 && this.phase != 27 && this.phase != 28 && !GameCanvas.isHeld(this)
                        && this.hasTransform() && this.motion[2] == 0 && this.motion[3] == 0) {
                    if (this.kind == 144) {
                        this.setTarget(this, 3);
                        return;
                    }
                    this.trackNearest(this, 3);
                }
                return;
            }

            if ((hitFlags & 4) == 0) {
                if ((hitFlags & 8) != 0) {
                    for (int i = 0; i < 10; i++) {
                        Actor lb = Actor.createByType(2, posX, posY);
                        lb.drawFlags = 16777280;
                        lb.ensureTransform();
                        lb.setBoundsX(-1792, 1792);
                        lb.setBoundsY(-1792, 1792);
                        lb.flags |= 0xa0010;
                        lb.setFrameRange(i, 7);
                        GameCanvas.addActor(lb);
                    }
                } else {
                    spawnEffect(hitType, readValue(0));
                }
            }

            // Type 1 is consumed on contact: sound, award and removal, so nothing below runs for
            // it.
            if (hitType == 1) {
                GameCanvas.playSound(3);
                GameCanvas.award(this.animFrame, 1, hitType == 5);
                GameCanvas.remove(this);
                return;
            }

            if ((hitFlags & 2) != 0) {
                GameCanvas.hero.startStagger(GameCanvas.keyState(2));
            }

            if ((hitFlags & 1) != 0) {
                this.setAnim(this.readValue(2));
                this.updateExtra();
            } else {
                if (hitType != 1) {
                    // Type 0 is not removed; it is launched with a wide velocity range and parked
                    // in phase 25.
                    if (hitType == 0) {
                        if ((hitFlags & 4) == 0 && (hitFlags & 8) == 0) {
                            GameCanvas.playSound(2);
                        } else {
                            GameCanvas.playSound(3);
                            if ((hitFlags & 8) != 0) {
                                flags &= ~0x80;
                            }
                        }
                        this.ensureTransform();
                        this.setBoundsX(-10240, 10240);
                        this.setBoundsY(-10240, 10240);
                        this.drawFlags |= 0x40;
                        this.flags |= 0x20000;
                        this.phase = 25;
                        return;
                    }

                    int lookupVal;
                    // A negative lookup value means no follow-up attack, so the actor is awarded
                    // and removed instead.
                    if ((lookupVal = readLookup(13)) >= 0) {
                        resetAnimation();
                        this.startAttack(lookupVal);
                    } else {
                        GameCanvas.award(this.animFrame, 1, hitType == 5);
                        GameCanvas.remove(this);
                    }
                }

                if (hitType != 0) {
                    if (hitType == 5) {
                        GameCanvas.playSound(14);
                    } else {
                        GameCanvas.playSound(3);
                    }
                }
            }

            // Reached after the animation or attack branch; stops the actor and clears its draw
            // flags.
            this.clearSpeed();
            this.drawFlags = 0;
        }
    }

    static boolean canStartAction() {
        if (GameCanvas.hero.timer <= 0 && !isKeyHeld()) {
            return false;
        }
        return true;
    }

    private static boolean isKeyHeld() {
        if (GameCanvas.keyState(6) != 0) {
            return true;
        }
        return false;
    }

    final void startJump(int jumpType) {
        if (this.phase != 18) {
            this.flags |= 0x20000;
            this.phase = 9;
            this.setSequence(jumpType == 1 ? 2 : 1);
        }
    }

    private void startRetreat() {
        // Stat 64 gates the retreat; without it nothing changes.
        if (this.hasStat(64)) {
            GameCanvas.onRetreat();
            this.facingLeft = GameCanvas.hero.facingLeft;
            this.phase = 42;
            this.flags |= 0x20000;
            this.setSequence(5);
        }
    }

    private void updateStates() {
        short attrVal = this.readValue(2);
        if (GameCanvas.hero.targetBounds != null && overlaps(this.bounds, GameCanvas.hero.targetBounds)
                && this.kind == 49) {
            this.trackNearest(this, 0);
        }

        switch (this.phase) {
            case 0:
                this.clearSpeed();
                this.drawFlags = 16777220;
                this.phase = 2;
                return;

            case 32:
                // readValue(0) is a velocity in 8-bit fixed point; shifting by 8 gives whole
                // pixels, so delay moves left by that many pixels each tick until it reaches posX.
                this.delay -= this.readValue(0) >> 8;
                if (this.delay <= this.posX) {
                    this.phase = 7;
                }
                // fall through
            case 7: {
                if (this.kind == 49 && this.hasStat(64)) {
                    GameCanvas.triggerAlert();
                    this.setSequence(12);
                    this.phase = 36;
                    return;
                }
                short followRange = this.readValue(4);

                int targetX;
                if (this.phase == 32) {
                    // This simplifies to targetX = delay: the two centerX-88 terms cancel.
                    targetX = GameCanvas.centerX - 88 + (this.delay - (GameCanvas.centerX - 88));
                } else if (followRange == -1) {
                    targetX = GameCanvas.hero.posX;
                } else {
                    targetX = GameCanvas.centerX - 88 + followRange;
                }

                if (this.posX > targetX) {
                    // The step toward the target is the remaining distance in fixed point, clamped
                    // to the configured speed, so the actor never overshoots: 3 px away at speed
                    // 1024 (4 px) gives -768.
                    this.motion[2] = Math.max((targetX - this.posX) << 8, -this.readValue(0));
                } else {
                    this.motion[2] = Math.min((targetX - this.posX) << 8, this.readValue(0));
                    if (this.phase != 32) {
                        this.setFacing(true);
                    }
                }

                if (this.posY > GameCanvas.hero.posY) {
                    this.motion[3] = Math.max((GameCanvas.hero.posY - this.posY) << 8, -this.readValue(1));
                } else {
                    this.motion[3] = Math.min((GameCanvas.hero.posY - this.posY) << 8, this.readValue(1));
                }

                this.checkHitPlayer();

                if (attrVal >= 0) {
                    this.spawnTrail(attrVal);
                    this.followTrail(attrVal);
                }
                break;
            }

            case 31: // dash toward the target
                this.checkHitPlayer();
                this.delay -= this.readValue(0) >> 8;
                // Phase 31 runs for timer ticks from startDash, then switches to phase 32 and
                // clamps the X velocity range back to the normal speed.
                if (this.timer > 0) {
                    this.timer--;
                } else {
                    this.motion[0] = 0;
                    this.phase = 32;
                    this.setBoundsX(-this.readValue(0), this.readValue(0));
                    this.setSequence(2);
                }
                return;
            case 36:
                if (this.isCycleDone()) {
                    this.flags &= ~0x20;
                    this.flags &= ~0x80;
                    this.phase = 2;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void checkHitPlayer() {
        if (overlaps(this.bounds, GameCanvas.hero.bounds)) {
            this.onHitTile();
        }
    }

    private int getFrameX(int frameCounter) {
        int frameX;
        // Trail rows store pairs per step: even index is a wait time, odd index an X offset from
        // the left screen edge (centerX-88 for a 176 pixel wide view).
        frameX = GameCanvas.trailTable[frameCounter][(this.cooldown2 << 1) + 1] + (GameCanvas.centerX - 88);
        return frameX;
    }

    private void followTrail(int frameCounter) {
        // Only runs once spawnTrail has created the owner; cooldown2 advances one trail step each
        // time the timer reaches zero, so the table row must hold enough pairs for every step.
        if (this.owner != null && this.timer > 0) {
            if (GameCanvas.shouldTick()) {
                this.timer--;
            }

            if (this.timer == 0) {
                int frameX = this.getFrameX(frameCounter);
                int frameY = GameCanvas.centerY - 91;
                this.probeTile(frameX, GameCanvas.hero.posY, 8);
                this.owner.moveTo(frameX << 8, frameY << 8);
                this.cooldown2++;
            }
        }
    }

    private void spawnTrail(int frameCounter) {
        short[] ss = GameCanvas.trailTable[frameCounter];
        if (this.owner == null) {
            if (this.timer > 0) {
                if (GameCanvas.shouldTick()) {
                    this.timer--;
                }

                if (this.timer == 0) {
                    // The owner actor is created once and then repositioned by followTrail; timer
                    // 6 delays the first follow step.
                    this.owner = Actor.createByType(46, this.posX + 15, this.posY - 10);
                    this.owner.category = 18;
                    this.owner.flags |= 0x20000;
                    this.owner.sprite2 = GameCanvas.loadSprite(14, 2);
                    this.owner.setSequence(0);
                    int frameX = this.getFrameX(frameCounter);
                    int frameY = GameCanvas.centerY - 91;
                    GameCanvas.measureFrame(this.owner.sprite2, 0, 0);
                    // Places the spawned sprite so its frame bottom offset (frameBounds[3]) sits
                    // below the fixed Y line centerY-91.
                    int SpawnHeight = frameY + GameCanvas.frameBounds[3];
                    this.owner.moveTo(frameX << 8, SpawnHeight << 8);
                    this.timer = 6;
                    return;
                }
            } else {
                // A stored wait of 0 becomes 1 so that the decrement in the next branch reaches
                // zero and spawns, instead of re-reading the table forever.
                this.timer = ss[(this.cooldown2 << 1) + 0];
                if (this.timer == 0) {
                    this.timer = 1;
                }
            }
        }
    }

    final void startWalk() {
        this.flags |= 0xa0;
        this.phase = 7;
        if (this.kind == 49) {
            setSlot(0, this.readValue(0) << 8);
            setSlot(1, 0);
            if (this.readValue(2) == 0) {
                setSlot(2, GameCanvas.stageValues[GameCanvas.stage - 1]);
            } else {
                setSlot(2, -1);
            }
        }
        this.setBoundsX(-this.readValue(0), this.readValue(0));
        this.setBoundsY(-this.readValue(1), this.readValue(1));
        this.drawFlags |= 0x40;
        this.cooldown2 = 0;
        short appFrame;
        if ((appFrame = this.readValue(2)) >= 0) {
            this.spawnTrail(appFrame);
        }
    }

    final void stop() {
        this.phase = 2;
        this.clearSpeed();
        // Removes the trail actor spawned by spawnTrail so it does not stay in the scene after the
        // walker stops.
        if (this.owner != null) {
            GameCanvas.remove(this.owner);
            this.owner = null;
        }
    }

    private void onHitTile() {
        short tileType;
        // A negative tile type disables contact handling for this actor.
        if ((tileType = this.readValue(3)) < 0) {
            return;
        }
        if (this.kind == 49) {
            spendCoins(tileType, 32);
            GameCanvas.playSound(28);
            // The hero is launched only when lastMode is not 10; in mode 10 the coins are spent
            // without knockback.
            if (Actor.lastMode != 10) {
                GameCanvas.hero.launch(1, 9, 3072, 4096, 0, 512);
                return;
            }
        } else if (tileType > 0) {
            GameCanvas.hero.aimAt(this, tileType, false);
        }
    }

    private void startDash(int spreadFactor, int duration) {
        this.motion[0] = spreadFactor << 8;
        this.setBoundsX(-25600, 25600);
        this.timer = duration;
        this.delay = this.posX;
        this.phase = 31;
    }

    private void updateMovement() {
        if (GameCanvas.isFrozen()) {
            return;
        }

        switch (this.phase) {
            case 0: {
                short limit = this.readValue(0);
                int area = this.mapStateGroup(this.readValue(1));
                this.clearSpeed();
                // limit is in whole pixels; shifting by 8 turns it into the same 8-bit fixed point
                // as the velocities, so 6 becomes 1536 (6.0 px per tick).
                this.setBoundsX(-(limit << 8), limit << 8);
                this.setBoundsY(-(limit << 8), limit << 8);
                this.motion[2] = limit << 8;
                this.motion[3] = -(limit << 8);
                // targetBounds is allocated once and reused across restarts; when area is not
                // positive it keeps whatever it held, so case 3 relies on it being set before this
                // point.
                if (this.targetBounds == null) {
                    this.targetBounds = new short[4];
                }

                if (area > 0) {
                    // cameraBox holds x, y, width, height; turn it into bounds
                    loadCameraBox(area);
                    // Converts width and height into right and bottom edges in place, so cameraBox
                    // holds X0,Y0,X1,Y1 after these two lines; the cast to short wraps if the sum
                    // exceeds 32767.
                    Actor.cameraBox[2] = (short) (Actor.cameraBox[0] + Actor.cameraBox[2]);
                    Actor.cameraBox[3] = (short) (Actor.cameraBox[1] + Actor.cameraBox[3]);
                    this.setBounds(this.targetBounds, Actor.cameraBox[0], Actor.cameraBox[1], Actor.cameraBox[2], Actor.cameraBox[3]);
                }

                // homeX and counter2 save the spawn position so case 42 can move the actor back to
                // it.
                this.homeX = this.posX;
                this.counter2 = this.posY;
                this.flags |= 0x20000;
                this.phase = 3;
                return;
            }

            case 3: {
                if (Actor.overlaps(GameCanvas.hero.bounds, this.bounds)) {
                    GameCanvas.hero.aimAt(this, 1, false);
                }

                int xSide = (this.motion[2] >= 0) ? 2 : 0;
                int ySide = (this.motion[3] >= 0) ? 3 : 1;
                // Signs come from the edge index: 2-1 gives +1 and 0-1 gives -1 for X, 3-2 gives
                // +1 and 1-2 gives -1 for Y, so a positive overshoot always means the leading edge
                // is past the area edge.
                int xSign = xSide - 1;
                int ySign = ySide - 2;
                // Example: moving right with bounds[2]=130 and targetBounds[2]=120 gives xOver =
                // 1*(130-120) = 10, outside by 10; a value of 0 or less means still inside.
                int xOver = xSign * (this.bounds[xSide] - this.targetBounds[xSide]);
                int yOver = ySign * (this.bounds[ySide] - this.targetBounds[ySide]);
                if (xOver <= 0 && yOver <= 0) {
                    break;
                }

                // left the area: reverse the direction on the axis that overshot most
                if (xOver > yOver) {
                    this.motion[2] = -this.motion[2];
                    return;
                }

                this.motion[3] = -this.motion[3];
                return;
            }

            case 42:
                // Counts timer down once per update; when it goes below zero the actor resumes its
                // patrol from the saved home point with a fresh diagonal velocity.
                if (--this.timer < 0) {
                    short rate = this.readValue(0);
                    this.motion[2] = rate << 8;
                    this.motion[3] = -(rate << 8);
                    this.flags |= 0x80;
                    this.setSequence(0);
                    this.moveTo(this.homeX << 8, this.counter2 << 8);
                    this.phase = 3;
                }
                break;
            case 43:
                if (this.isCycleDone()) {
                    this.flags &= ~0x80;
                    this.phase = 2;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void startAttack(int aim) {
        this.flags |= 0x20000;
        this.setSequence(aim);
        this.category = 3;
        this.drawFlags = 0;
    }

    private void startSpecial(int s) {
        this.flags |= 0x20000;
        this.setSequence(s);
        this.category = 11;
        this.drawFlags = 0;
    }

    private void checkRemove() {
        if (this.isCycleDone()) {
            GameCanvas.remove(this);
        }
    }

    private void resumeAction() {
        if (this.isCycleDone()) {
            this.category = this.animFrames[4];
            this.updateExtra();
        }
    }

    private void setAnim(int aim) {
        this.animFrames[0] = aim;
    }

    // grid-based tile object update
    private void updateGrid() {
        if (this.phase == 0) {
            this.phase = 2;
        } else if (this.phase == 2) {
            short unitsW = this.readValue(3);
            short unitsH = this.readValue(4);
            int tileW = this.readLookup(6);
            int tileH = this.readLookup(7);
            for (int x = 0; x < unitsW; x++) {
                for (int y = 0; y < unitsH - 1; y++) {
                    // A cell that is still full (-1) above an emptied cell (-2) falls: it becomes
                    // empty and spawns a piece, but only when it does not touch the hero.
                    if (this.grid[x][y] == -1 && this.grid[x][y + 1] == -2) {
                        int left = this.bounds[0] + x * tileW;
                        int top = this.bounds[1] + y * tileH;
                        this.setBounds(boundsB, left, top, left + tileW, top + tileH);
                        if (!intersectsRect(GameCanvas.hero.bounds, boundsB) && !Actor.overlaps(GameCanvas.hero.bounds, boundsB)) {
                            this.grid[x][y] = -2;
                            GameCanvas.setCollision(1, this.readLookup(12), boundsB);
                            Actor lb;
                            GameCanvas.addActor(lb = Actor.createByType(11, left + (tileW >> 1), top + tileH));
                        }
                    }
                }
            }
        } else if (this.phase == 6) {
            short unitsW = this.readValue(3);
            short unitsH = this.readValue(4);
            boolean alive = false;
            for (int x = 0; x < unitsW; x++) {
                for (int y = 0; y < unitsH; y++) {
                    if (this.grid[x][y] == -2) {
                        this.markTile(x + 1, y);
                        this.markTile(x - 1, y);
                        this.markTile(x, y + 1);
                        this.markTile(x, y - 1);
                        // -3 marks a cell whose neighbours were already spread to, so each emptied
                        // cell spreads only once; phase 6 ends when a whole pass finds no -2 cell.
                        this.grid[x][y] = -3;
                        alive = true;
                    }
                }
            }
            if (!alive) {
                this.flags &= ~0xa0000;
                this.phase = 2;
            }
        }
    }

    private void markTile(int x, int y) {
        // Neighbour coordinates from the spread may fall outside the grid, so both axes are
        // range-checked before indexing.
        if (x >= 0 && x < this.readValue(3)) {
            if (y >= 0 && y < this.readValue(4)) {
                if (this.grid[x][y] == -1) {
                    if ((this.readValue(0) & 8) != 0) {
                        this.placeTile(x, y, 15, this.damage2);
                    } else {
                        this.placeTile(x, y, -1, 12);
                    }
                }
            }
        }
    }

    // returns true when the tile at the given cell may be crossed
    private boolean canMoveInto(Actor mo, int spawnX, int spawnY) {
        int tileW = this.readLookup(6);
        int tileH = this.readLookup(7);
        // Positions passed in are multiplied by 16 before subtracting the grid origin, so the
        // caller's units are 1/16 of a pixel; cells outside the grid are not range-checked here.
        int tileX = (spawnX * 16 - this.bounds[0]) / tileW;
        int tileY = (spawnY * 16 - this.bounds[1]) / tileH;
        if (this.grid[tileX][tileY] == -3) {
            return true;
        }

        short gridMode = this.readValue(0);
        if (mo == GameCanvas.hero) {
            if ((gridMode & 1) != 0 && Actor.isBreakMode()) {
                // A local array shadows the static boundsA scratch so this test does not overwrite
                // it.
                short[] boundsA = new short[4];
                int left = this.bounds[0] + tileX * tileW;
                int top = this.bounds[1] + tileY * tileH;
                this.setBounds(boundsA, left, top, left + tileW, top + tileH);
                if (!Actor.isInsideRegion(boundsA)) {
                    if (Actor.lastMode == 5) {
                        GameCanvas.hero.addMask(1);
                        GameCanvas.hero.flags |= 0x40;
                    }

                    this.placeTile(tileX, tileY, -1, 12);
                    return true;
                }
                return false;
            }

            if ((gridMode & 2) != 0 && this.isHazardTile(tileX, tileY)) {
                this.placeTile(tileX, tileY, -1, 12);
                return true;
            }

            if ((gridMode & 4) != 0 && mo.category == 0 && Actor.isMode7()) {
                Actor.lastHit2 = this.animTick;
                this.placeTile(tileX, tileY, -1, 12);
                return true;
            }
        }

        if (mo.kind != 13 && mo.kind != 29) {
            if (mo.kind == 92 || mo.kind == 147) {
                this.placeTile(tileX, tileY, -1, 12);
                return true;
            }
            if (mo.kind == 20 && this.action == 4) {
                this.placeTile(tileX, tileY, -1, 12);
                return true;
            }
        } else if (mo.phase == 5) {
            this.placeTile(tileX, tileY, -1, 12);
            return true;
        }

        // Only kinds 32 and 33 start a spreading clear from the hit cell; they still get false, so
        // they are blocked while the grid spreads.
        if (mo.kind != 33 && mo.kind != 32) {
            return false;
        }

        this.markTile(tileX, tileY);
        this.flags |= 0xa0000;
        this.phase = 6;
        mo.clearIdList();
        return false;
    }

    private static boolean isBreakMode() {
        return Actor.isMovementState();
    }

    private boolean isHazardTile(int col, int row) {
        boolean hazard = false;
        int tileW = this.readLookup(6);
        int tileH = this.readLookup(7);
        int tileX = this.bounds[0] + col * tileW;
        int tileY = this.bounds[1] + row * tileH;
        this.setBounds(boundsB, tileX, tileY, tileX + tileW, tileY + tileH);
        if (intersectsRect(GameCanvas.hero.bounds, boundsB) && GameCanvas.hero.motion[3] < 0) {
            hazard = true;
        } else {
            // Second test moves the hero box by one tick of X velocity (8-bit fixed point shifted
            // to pixels) to catch a cell the hero is about to enter while moving up.
            this.setBounds(boundsC, GameCanvas.hero.bounds[0] + (GameCanvas.hero.motion[2] >> 8),
                    GameCanvas.hero.bounds[1], GameCanvas.hero.bounds[2] + (GameCanvas.hero.motion[2] >> 8),
                    GameCanvas.hero.bounds[3]);
            if (intersectsRect(boundsC, boundsB) && GameCanvas.hero.motion[3] < 0) {
                hazard = true;
            }
        }
        return hazard;
    }

    private static boolean isMode7() {
        if (Actor.lastMode == 7) {
            return true;
        }
        return false;
    }

    // true when boundsA's top is not above boundsB's bottom and the two overlap horizontally
    private static boolean intersectsRect(short[] boundsA, short[] boundsB) {
        // Returns false when boundsA's top is above boundsB's bottom, so only boxes at or below
        // boundsB count.
        if (boundsA[1] < boundsB[3]) {
            return false;
        }

        int width = Math.max(boundsB[2] - boundsB[0], boundsA[2] - boundsA[0]);
        if (Math.abs(Math.max(boundsB[2] - boundsA[2], boundsB[0] - boundsA[0])) <= width) {
            return true;
        }
        return false;
    }

    private static boolean isAbove(short[] a, short[] b) {
        if (Actor.overlaps(a, b) && a[3] <= b[1]) {
            return true;
        }
        return false;
    }

    // clears a grid cell and spawns whatever the cell held
    private void placeTile(int col, int row, int tileId, int aimZDir) {
        if (GameCanvas.soundDelay <= 0) {
            GameCanvas.playSound(1);
            GameCanvas.soundDelay = 5;
        }

        int tileW = this.readLookup(6);
        int tileH = this.readLookup(7);
        int left = this.bounds[0] + col * tileW;
        int top = this.bounds[1] + row * tileH;
        int spawnX = left + (tileW >> 1);
        int spawnY = top + tileH;
        short speed = this.readValue(1);
        this.playEffect(this.sprite2, speed, spawnX, spawnY, aimZDir, 8192);
        this.setBounds(boundsB, left, top, left + tileW, top + tileH);
        GameCanvas.setCollision(1, this.readLookup(12), boundsB);

        byte tile = this.grid[col][row];
        // The cell is emptied before spawning, so a spawned actor can never be produced twice from
        // the same cell.
        this.grid[col][row] = -2;
        if (tile >= 0 && GameCanvas.checkSpawn(GameCanvas.spawnFlags, tile, -1)) {
            int enemyId;
            Actor lb1 = Actor.createByType(enemyId = typeOf(tile), spawnX, spawnY);
            lb1.setTint(1 << 25, tile);
            int subtype = subtypeOf(tile);
            Actor.setupByType(lb1, subtype);
            if (enemyId == 2 && subtype == 4) {
                lb1.extraData[1] = 4;
                lb1.extraData[2] = (short) spriteIndexOf(tile);
                lb1.sprite2 = GameCanvas.sprites[lb1.extraData[2]];
                lb1.setSequence(sequenceOf(tile));
            }
            if (enemyId == 2 && subtype == 8) {
                lb1.extraData[1] = 8;
                lb1.setSequence(3);
            }
            if (enemyId == 7) {
                lb1.extraData[1] = (short) subtype;
                lb1.extraData[0] = (short) extraFirstOf(tile);
                lb1.extraData[2] = (short) extraThirdOf(tile);
            }
        }
    }

    private static void setupCreature(Actor mo) {
        mo.setFrameRange(10, 40);
        mo.drawFlags = 16777216;
        mo.setBoundsX(-1689, 1689);
        mo.setBoundsY(-10240, 10240);
        // Roughly even chance of starting left or right at the same X speed; Y starts at -2448
        // (about -9.6 px per tick) with 326 of downward acceleration.
        if (GameCanvas.random(100) <= 50) {
            mo.motion[2] = 1689;
        } else {
            mo.motion[2] = -1689;
        }
        mo.motion[3] = -2448;
        mo.motion[0] = 0;
        mo.motion[1] = 326;
        mo.cooldown2 = 0;
        mo.flags |= 0xa0010;
    }

    private static void setupByType(Actor mo, int tileCode) {
        mo.ensureTransform();
        switch (mo.kind) {
            case 2:
                if ((tileCode & 8) != 0) {
                    Actor.setupCreature(mo);
                    break;
                }

                mo.setFrameRange(10, 7);
                mo.drawFlags = 16777280;
                mo.setBoundsX(-1792, 1792);
                mo.setBoundsY(-1792, 1792);
                mo.flags |= 0xa0010;
                break;
            case 7:
            case 8:
                mo.drawFlags = 16777217;
                break;
            case 19:
                Actor.setupCreature(mo);
                mo.setSequence(1);
                break;
            default:
                break;
        }
        mo.setCounterValue(6);
        mo.flags |= 0x80;
    }

    private void initGrid(boolean snap) {
        short unitsW = this.readValue(3);
        short unitsH = this.readValue(4);
        int tileW = this.readLookup(6);
        int tileH = this.readLookup(7);
        int totalW = unitsW * tileW;
        int totalH = unitsH * tileH;
        // Snaps position down to a tile multiple; Y is offset by half a tile first so it rounds to
        // the nearest row. Example: tileW 16, posX 37 gives snapX 32.
        int snapX = this.posX / tileW * tileW;
        int snapY = (this.posY - (tileH >> 1)) / tileH * tileH;
        if (snap) {
            this.posX = snapX + (totalW >> 1);
            this.posY = snapY + totalH;
        }

        // The grid hangs from posY: bounds span totalW centred on posX and totalH above posY.
        this.setBounds(this.bounds, this.posX - (totalW >> 1), this.posY - totalH, this.posX + (totalW >> 1), this.posY);

        if (snap) {
            if (this.readValue(0) != 0) {
                GameCanvas.setCollision(1, 0x4000 | this.animTick, this.bounds);
            }
            // Every cell starts full (-1); the grid is only built when snap is true.
            this.grid = new byte[unitsW][];
            for (int x = 0; x < unitsW; x++) {
                this.grid[x] = new byte[unitsH];
                for (int y = 0; y < unitsH; y++) {
                    this.grid[x][y] = -1;
                }
            }
        } else {
            GameCanvas.setCollision(1, 31, this.bounds);
        }
    }

    // draws the visible grid cells
    private void renderTiles(int deltaX, int deltaY) {
        // Bounds are shifted by the draw offset for this call and restored at the end, so the
        // shift must stay paired with the subtraction below.
        this.bounds[0] += deltaX;
        this.bounds[1] += deltaY;
        int tileW = this.readLookup(6);
        int tileH = this.readLookup(7);
        int startX = 0;
        int startY = 0;
        int endX = this.readValue(3);
        int endY = this.readValue(4);
        int camL = GameCanvas.viewLeft(1);
        int camR = GameCanvas.viewTop(1, true);
        int adjL = this.bounds[0] - camL;
        int adjR = this.bounds[1] - camR;
        // Cells left of or above the camera are skipped; the remainder keeps the partial offset of
        // the first visible cell. Kinds 82 and 151 always draw from row 0.
        if (adjL < 0) {
            startX = -adjL / tileW;
            adjL %= tileW;
        }
        if (adjR < 0 && this.kind != 82 && this.kind != 151) {
            startY = -adjR / tileH;
            adjR %= tileH;
        }
        int farX = this.bounds[2] - camL;
        int farY = this.bounds[3] - camR;
        // 176 and 182 are the visible width and height; cells past them are dropped from the loop
        // ends.
        if (farX > 176) { // screen width
            endX -= (farX - 176) / tileW;
        }
        if (farY > 182 && this.kind != 82 && this.kind != 151) {
            endY -= (farY - 182) / tileH;
        }

        adjL += 0;
        // Adds 26 to screen Y for the drawn area, so cells are drawn 26 pixels lower than their
        // bounds.
        adjR += 26;
        int drawX = adjL + (tileW >> 1);
        int drawY = adjR + tileH;
        int baseX = drawX;
        int baseY = drawY;
        int savedActionIdx = this.action;

        short ox = this.readValue(6);

        if (this.kind == 82) {
            int eagleActionIdx = this.action;
            int eagleAimX = this.aimX;
            int eagleFrameCount = this.sprite2.getFrameCount(eagleActionIdx);
            int eagleVariant = eagleAimX;

            for (int col = startX; col < endX; col++) {
                if (this.grid[col][0] >= -1) {
                    // Each column gets its own frame, stepping 3 frames per column and wrapping at
                    // the frame count; a column the hero stands on draws action 2 frame 0.
                    this.action = eagleActionIdx;
                    this.aimX = eagleVariant;
                    short[] gb = {
                            (short) (this.bounds[0] + col * tileW),
                            this.bounds[1],
                            (short) (this.bounds[0] + (col + 1) * tileW),
                            this.bounds[3]
                    };

                    if (Actor.isAbove(GameCanvas.hero.bounds, gb)) {
                        this.action = 2;
                        this.aimX = 0;
                    }

                    this.draw(drawX, drawY, 0);
                }

                eagleVariant = (eagleVariant + 3) % eagleFrameCount;
                drawX += tileW;
            }

            // Restores action and aimX changed per column so later updates see the original
            // values.
            this.action = eagleActionIdx;
            this.aimX = eagleAimX;

        } else {
            for (int col = startX; col < endX; col++) {
                int rowY = drawY;
                byte[] gridCol = this.grid[col];
                for (int row = startY; row < endY; row++) {
                    this.setSequence(row == 0 && ox != -1 ? ox : savedActionIdx);

                    if (gridCol[row] >= -1) {
                        this.draw(drawX, rowY, 0);
                    }
                    rowY += tileH;
                }
                drawX += tileW;
            }
        }

        if (this.kind == 151) {
            int pillarX = baseX;
            for (int col = startX; col < endX; col++) {
                if (this.grid[col][0] < -1) {
                    // Kind 151 draws an edge piece on each side of an empty top-row gap, including
                    // at the grid ends.
                    if ((col == 0 || this.grid[col - 1][0] >= -1)) {
                        this.setSequence(5);
                        this.draw(pillarX, baseY, 0);
                    }
                    if ((col == this.grid.length - 1 || this.grid[col + 1][0] >= -1)) {
                        this.setSequence(6);
                        this.draw(pillarX, baseY, 0);
                    }
                }
                pillarX += tileW;
            }
        }

        this.setSequence(savedActionIdx);
        this.bounds[0] -= deltaX;
        this.bounds[1] -= deltaY;
    }
}
