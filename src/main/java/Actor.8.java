public final class Actor
{
  static Actor          current;
  static short[]        boundsA = new short[4];
  static short[]        boundsB = new short[4];
  static short[]        boundsC = new short[4];

  public int            posX, posY;
  public short[]        bounds = new short[4];
  public short[]        targetBounds;
  public int            speed;
  public int            angle;
  public int[]          motion;
  public int            flags;

  public boolean        facingLeft;
  public static boolean paused = false;
  public static boolean frozen;

  public int            animTick;
  public int            kind;
  public int            category;
  public int            damage2;

  private short[]       extraData;
  private int           direction;
  public int[]          params = null;

  public Actor[]        children = null;

  public int            phase;
  public int            timer = 0;
  private int           cooldown2 = 0;
  private Actor         owner;
  public int            repeatCount = 1;

  static int            counter;
  public int            homeX;
  public int            delay;
  public int            counter2;
  public int[]          specialTimers;
  static int[]          globalValues = new int[7];
  static int            lastMode = -1;
  static int            modeArg;
  static int            pendingIndex = -1;
  static int            slotCount = 7;
  static Actor          focusActor;
  static int            sharedValue;
  static boolean        holdFlag;
  static boolean        releaseFlag;
  static Actor          linkedActor;

  static void initBuffers()
  {
    // Allocated once on first use and reused afterwards; only the count is reset, so ids from an
    // earlier call are dropped while the arrays keep their size of 64.
    if( idList == null )       idList = new short[64];
    if( levelIndex2 == null )  levelIndex2 = new int[64];
    idCount = 0;
  }

  static void clearIds()
  {
    // Zeroes only the masks of slots in use before dropping them, so the next addId starts each
    // slot with an empty mask.
    for( int k = 0; k < idCount; k++ ) levelIndex2[ k ] = 0;
    idCount = 0;
  }

  private static void addId( final int id )
  {
    int idx;
    // An id already in the list is ignored, so every id owns at most one slot. There is no bound
    // check, so a 65th distinct id runs past the 64-entry arrays.
    if( (idx = getStat( id )) == -1 ) { idList[ idCount ] = (short) id; levelIndex2[ idCount ] = 0; idCount++; }
  }

  private void drawCell( int col, int row )
  {
    // The cell width and height come from lookup entries 6 and 7. The cell at col, row covers a
    // rectangle of that size offset from the actor's top-left corner, for example col 2 with width
    // 16 starts at bounds[0] + 32.
    int cw = readLookup( 6 ), chh = readLookup( 7 );
    int x0 = bounds[0] + col * cw;
    int y0 = bounds[1] + row * chh;
    setBounds( boundsB, x0, y0, x0+cw, y0+chh );
    Game.redrawArea( 1, readLookup( 12 ), boundsB );
  }

  // Restores the cells recorded in this actor's stored bit mask.
  private void drawMarked()
  {
    // Bits are numbered row-major, so on a 3-wide grid the cell at row 1, col 2 uses bit 5. Only
    // 32 cells fit in the int mask. drawCell receives row and col in that order, which is the
    // reverse of its parameter names.
    int slot = getStat( animTick );
    int mask = levelIndex2[ slot ];
    int bit = 0;
    for( int row = 0; row < grid.length; row++ )
    for( int col = 0; col < grid[row].length; col++, bit++ )
      if( (mask & (1 << bit)) != 0 ) { grid[row][col] = -3; drawCell( row, col ); }
  }

  // Stores the cells marked -2 or -3 as a bit mask.
  private void resetBody()
  {
    int slot;
    // An actor whose animTick has no slot stores nothing.
    if( (slot = getStat( animTick )) == -1 ) return;
    levelIndex2[ slot ] = 0; int bit = 0;
    for( int row = 0; row < grid.length; row++ )
    for( int col = 0; col < grid[row].length; col++, bit++ )
    { int cellBit = 1 << bit; if( grid[row][col] == -2 || grid[row][col] == -3 ) { levelIndex2[ slot ] |= cellBit; } }
  }

  private static int getStat( final int id )
  {
    for( int k = 0; k < idCount; k++ ) if( idList[ k ] == id ) return k;
    return -1;
  }

  private void update3()
  {
    if( isBlocked() ) releaseCarrier();
    if( isDashing() || isJumping() ) releaseCarrier();

    int pathId;
    loadPath( direction );
    pathId = findPathById( bossTimers[ 2 ] );
    // The top bit of phase flags a carried actor, and the low 24 bits hold the state. While it is
    // carried, outside states 9 and 13, cooldown2 counts down and then starts the flash or the
    // slide, depending on the flag bits.
    if( (phase & 0x80000000) != 0 && (phase & 0xffffff) != 9 && (phase & 0xffffff) != 13 )
    {
      cooldown2--;
      if( cooldown2 <= 0 )
      {
        if( (flags & 0x2000000) != 0 ) startFlash();
        else if( (flags & 0x10000) != 0 ) startSlide();
      }
    }

    switch( phase & 0xffffff )
    {
      case 0:
        drawFlags = 0;
        drawFlags |= 0x40;
        drawFlags |= 4;
        int pathIdx = findPathById( readStat( 1 ) );
        clearSpeed();

        if( isValidPath( pathIdx ) ) { setTarget( pathIdx ); startMove(); }
        else { phase = 2; }

        // These cooldowns, 12 frames for the flash variant and 6 for the slide variant, are what
        // the carried countdown above consumes.
        if( (flags & 0x2000000) != 0 ) cooldown2 = 12;
           else if( (flags & 0x10000) != 0 ) cooldown2 = 6;

        fillExtra( posX, posY, action );
        if( params == null ) params = new int[] { action };
        break;

      case 2:
        drawFlags |= 4;
        clearSpeed();
        return;

      case 3:
        drawFlags |= 0x100;
        drawFlags |= 0x1000000;
        if( moveToPath( direction ) )
        {
          clearSpeed();
          setTarget( pathId );
          // bossTimers[4] looks like milliseconds and is rounded to 12 ticks per second: 1000
          // gives (12000+500)/1000, which is 12 frames. Anything under 42 rounds to 0 and restarts
          // the move at once.
          startCountdown( (bossTimers[ 4 ] * 12 + 500) / 1000 );
          drawFlags &= ~0x100;
          drawFlags &= ~0x1000000;
        }
        break;

      case 4: timer--; if( timer <= 0 ) { startMove(); } break;

      case 9:
        setSequence( 4 );
        setBoundsY( -1, 1 );

        // Any body contact makes the player the attacker, so reactTo below runs only for a
        // non-player attacker stored earlier.
        if( touchesPlayerBody( this ) ) { attacker = Game.player; drawFlags &= ~0x100; }
        if( attacker != null && attacker != Game.player ) reactTo( attacker );
        if( isInAir() ) { drawFlags &= ~4; resetToIdle(); }
        break;

      case 13: if( isInAir() ) resetToIdle(); if( motion[3] <= 0 ) { startBlowup(); } break;
      // counter2 holds the Y recorded when the slide started. Upward motion is clamped so the
      // actor lands exactly on that Y instead of passing it. motion[3] is 8.8 fixed point, so a
      // gap of 3 pixels becomes 768.
      case 14: if( posY == counter2 ) { clearSpeed(); setState( 0, false ); }
               else if( (posY + (motion[3] >> 8)) <= counter2 ) { clearSpeed(); motion[3] = (counter2 - posY) << 8; setState( 0, false ); }

               else if( posY <= (counter2 + bounds[3] - bounds[1]) )
               { setSequenceFlipped( params[0] + 2, params[0] + 0, false ); }
               break;
    }
  }

  private void startMove()
  {
    clearSpeed();
    if( isValidPath( direction ) )
    {
      loadPath( direction );
      // Path stat 0 is a speed in whole units and becomes 8.8 fixed point here. It is used both as
      // the symmetric velocity limit and as the step size for moveToward.
      int i = readStat( 0 ) << 8;
      setBoundsY( -i, i ); setBoundsX( -i, i ); moveToward( bossTimers[0], bossTimers[1],
                                                            256, i );

      int dist;
      // With no wait time, the velocity is rescaled to length i along the same direction. The long
      // cast keeps motion*i from overflowing. The distance check skips the division when motion is
      // zero.
      if( bossTimers[ 4 ] == 0 && (dist = Game.sqrt( motion[0] * motion[0] + motion[1] * motion[1] )) != 0 )
      { motion[ 2 ] = (int)( (long)motion[0] * i / dist ); motion[ 3 ] = (int)( (long)motion[1] * i / dist );
        motion[ 0 ] = motion[ 1 ] = 0; }

      setState( 3, false );
    }
    else { setState( 2, false ); }
  }

  private void startCountdown( int frames )
  { if( frames > 0 ) { timer = frames; setState( 4, false ); } else { startMove(); } }

  private void startFlash()
  { drawFlags = 0x1000107;
    // Passing true clears the carried bit along with the old state, since the whole phase word is
    // replaced.
    setBoundsY( -2560, 2560 ); setState( 9, true ); clearSpeed(); flags |= 0x20000; }

  private void startSlide()
  { setSequenceFlipped( params[0] + 1, params[0] + 3, false );
    clearSpeed(); drawFlags = 0x000044;
    // The carried bit is cleared explicitly here even though setState(13, true) replaces the word
    // anyway. counter2 records the start Y that state 14 later lands back on.
    setBoundsY( -5120, 5120 ); setBoundsX( 0, 0 ); motion[3] = 0x600; motion[1] = -0x40; phase &= ~0x80000000; setState( 13, true );
    counter2 = posY; }

  private void startBlowup()
  { clearSpeed(); drawFlags = 0x000040; setBoundsY( -1024, 1024 ); setBoundsX( 0, 0 );
    // Negative values start an upward pop of -4 pixels per tick in 8.8 units. State 14 then brings
    // the actor down to counter2.
    motion[3] = -1024; motion[1] = -1024; setState( 14, true ); }

  private void releaseCarrier()
  { if( owner != null ) { owner = null; Game.player.flags &= ~0x10000000; } }

  private boolean isIdleState()
  { int state; if( (state = phase & 0xffffff) != 9 && state != 13 && state != 14 ) return true; return false; }

  private boolean tryClaimCarrier()
  {
    // Only category 8 actors standing on the ground can be claimed. A second claimant is refused
    // while owner is set. The carried bit is set only when the state is 2 or 3.
    if ( category == 8 && !isInAir() )
    {
      int state = phase & 0xffffff; if ( owner == null && isIdleState() ) { owner = Game.player; Game.player.flags |= 0x10000000;
        if ( (flags & 0x2000000) != 0 && (state == 2 || state == 3) ) { phase |= 0x80000000; setSequence( 1 ); }
        else if ( (flags & 0x10000) != 0 && (state == 2 || state == 3) ) phase |= 0x80000000; } }
    if ( owner == Game.player ) return true; return false;
  }

  private void resetToIdle()
  { releaseCarrier(); specialTimers[0] = sprite.getSequenceExtent( 2 ) + 12; this.startSpecial( 2 ); }

  private static boolean isInsideRegion( short[] r )
  { if( overlaps( r, scratchBounds ) && Game.player.posY <= r[1] ) return true; return false; }

  private static boolean touchesPlayerBody(Actor other)
  { other.copyBounds( other.tmpBounds ); return containsPoint( other.tmpBounds, Game.player.posX, Game.player.bounds[1] ); }

  private void reactTo( Actor other )
  {
    switch ( other.category )
    {
      case 0 : if( (this.flags & 0x40000000) != 0 ) other.aimAt( this, 1, false ); resetToIdle(); break;
      case 6: other.addMask( 8 ); break;
    }
  }

  // immediate replaces the whole state word, otherwise only the low 24 bits change
  private void setState(int state, boolean immediate)
  { if (immediate) phase = state; else phase = (phase & ~0xffffff) | state; }

  public static void computeBounds( short[] src, int off, short[] dst, Actor ref, int dirBits )
  {
    int cx, cy;
    if( ref != null ) { cx = ref.posX; cy = ref.posY; }
    else { cx = src[ off + 2 ]; cy = src[ off + 3 ]; }
    int wd = readLookupAt( dirBits, 13 ), ht = readLookupAt( dirBits, 12 );
    // A box of lookup width and height is anchored bottom-centre on the reference point. An odd
    // width loses one pixel, for example width 15 gives -7 to +7.
    dst[0] = (short) (cx - (wd >> 1)); dst[1] = (short) (cy - ht);
    dst[2] = (short) (cx + (wd >> 1)); dst[3] = (short) cy;
  }


  private void stepIdle()
  {
    switch ( phase )
    {
      case 0: alignToGround(); ensureTransform();
        drawFlags = 0x1100200; phase = 2; attackIndex = action;
        break;

      case 2:
        if( !Game.isLocked() )
        {
          // Bounce only when the player is at or above this actor, not in action 7, overlapping
          // it, and not moving upward.
          if( Game.player.posY <= posY && Game.player.action != 7 &&
              overlaps( bounds, Game.player.bounds ) && Game.player.motion[3] >= 0 ) { chase( Game.player ); }

          else if( attacker != null && attacker.category == 2 &&
              attacker.readLookup( 12 ) == 4 )
          { chase( attacker ); }
        }
        break;

      case 27: if( motion == null ) ensureTransform(); drawFlags |= 1; phase = 28; break;
      case 28: if( this.isInAir() ) { clearSpeed(); this.setVelocity( 0, -256 ); drawFlags &= ~1; phase = 2; } break;
    }

    if( action == attackIndex + 1 && isCycleDone() ) setSequence( attackIndex );
  }

  private void chase( Actor target )
  {
    // Sequence attackIndex+1 is the firing animation. Re-entering it is refused so one bounce
    // cannot restart while it is still playing. stepIdle returns to the base sequence once the
    // cycle ends.
    if( action == attackIndex + 1 ) return;
    setSequence( attackIndex + 1 );
    short dirX = readStat( 0 );
    short dirY = readStat( 1 );

    Game.playSound( 15 );

    if( Game.player.kind != 51 && target.category != 2 && (target.flags & 0x202) == 0 )
    { target.moveTo( (bounds[0] + bounds[2]) / 2 << 8, (bounds[1] + bounds[3]) / 2 << 8 ); }
    target.clearSpeed();

    if ( target == Game.player ) target.applySpring( dirX, dirY );
    else
    {

      switch ( dirX )
      {
        // Direction 0 launches straight up. Directions 2 and 3 add a horizontal push of 1877 to
        // the left or right. Any other value leaves the target with zero speed.
        case 0: target.setBoundsX(0, 0); target.setBoundsY(-204 * 8, 204 * 8); target.motion[3] = -204 * 8; break;
        case 2: target.setBoundsX(-1877, 1877); target.motion[2] = -1877;
                target.setBoundsY(-204 * 8, 204 * 8); target.motion[3] = -204 * 8; break;
        case 3: target.setBoundsX(-1877, 1877); target.motion[2] = 1877;
                target.setBoundsY(-204 * 8, 204 * 8); target.motion[3] = -204 * 8; break;
      }

    }
  }

  private void steerAway()
  {
    if( Game.isLocked() ||
        !overlaps( bounds, Game.player.bounds ) ) return;
    short dir;
    switch( dir = readStat( 0 ) )
    {
      case 0: Game.player.motion[ 1 ] = -0x80; break;
      case 1: Game.player.motion[ 1 ] = 0x80;  break;
      case 2: Game.player.motion[ 0 ] = -0x80; break;
      case 3: Game.player.motion[ 0 ] = 0x80;  break;
    }

    // The action is set again only when lastMode differs, so the player action is not restarted
    // every frame while inside.
    if( lastMode != 30 ) Game.player.setAction( 30 );
  }

  private void patrol()
  {
    if( Game.isLocked() ) return;

    if( phase == 0 ) { timer = 0; phase = 2; setSequence( 0 );
                       drawFlags = 0x000004; }


    if( phase == 2 )
    {
      if( overlaps( bounds, Game.player.bounds ) && Game.player.posY > (bounds[1] + 20) )
      { Game.player.drawFlags &= ~1; Game.player.clearSpeed(); Game.player.checkTimeUp(); }

      timer++; if( timer > readStat( 0 ) )
      {
        setSequenceFlipped( 1, 3, false );
        phase = 3; timer = 0;
        drawFlags = 0;
      }
    }

    if( phase == 3 )
    {
      timer++; if( timer > readStat( 0 ) )
      {
        setSequenceFlipped( 2, 0, false );
        phase = 2; timer = 0;
        drawFlags = 0x000004;
      }
    }
  }

  private void checkTrigger()
  {
    flags &= ~0x80;
    boolean fire = false;
    // Contact is tested at the player's vertical midpoint, not at the feet.
    boolean touch = containsPoint( bounds, Game.player.posX, Game.player.posY - (Game.player.getHeight() >> 1) );

    if( phase == 6 )
    {
      if( !Game.isLocked() )
      {
        Game.resetEvent( readStat( 3 ) );
        phase = 2;
        return;
      }
    }
    else
    {
      short mode = readStat( 2 );
      if( touch )
      {
        // 99999 marks that no key is required. Modes that set a real key fire only when that key
        // is pressed during contact, and then clear all keys.
        int key = 99999; // no key needed
        switch( mode )
        {
          case 0: fire = true; break;
          case 1: key = 327712; break;
          case 2: if( lastMode == 0 || lastMode == 6 ) key = 16388; break;
          case 3: fire = hasGameFlag( 1 ); break;
          case 5: fire = !facingLeft; break;
          case 6: fire = lastMode == 5; break;
          case 7: fire = lastMode == 10; break;
          // Pointer coordinates are consumed, reset to -1, whenever contact is present, so one tap
          // is evaluated at most once.
          case 8: if( Game.pointerX != -1 ) { fire = containsPoint( bounds, Game.pointerX, Game.pointerY ); Game.pointerX = -1; Game.pointerY = -1; } break;
          case 9: if( Game.releaseX != -1 ) { fire = containsPoint( bounds, Game.releaseX, Game.releaseY ); Game.releaseX = -1; Game.releaseY = -1; } break;
          case 10: if( Game.player.action == 25 || Game.player.action == 26 || Game.player.action == 27 ) fire = true; break;
        }

        if( key != 99999 && (fire = Game.isKeyPressed( key )) ) Game.clearKeys();
      }
      else if( mode == 4 ) fire = facingLeft;
      // facingLeft stores the previous frame's contact state. Modes 4 and 5 use it to fire on
      // leaving or entering the area.
      facingLeft = touch;

      if( fire )
      {
        short lockFlag;
        if( (lockFlag = readStat( 5 )) == 1 && !Game.featureUnlocked ) return;
        if( timeUp() ) return;
        if( Game.isLocked() ) return;
        Game.triggerEvent( readStat( 3 ) );
        phase = 6;

        short rawDelay;
        int frames;
        // A positive delay in ms is converted at 12 frames per second, so 250 becomes 3. A
        // negative delay instead posts a message and waits for an unlimited time.
        if( (frames = ((rawDelay = readStat( 4 )) * 12 + 500) / 1000) > 0 ) { startTriggerDelay( frames ); return; }
        if( rawDelay < 0 )
        {
          Game.postMessage( animTick, 160 );
          startTriggerDelay( -1 );
        }
      }
    }
  }

  private void initBody()
  {
    short dw = readStat( 0 );
    short dh = readStat( 1 );
    setBounds( bounds, posX, posY, posX + dw, posY + dh );
    // The position moves from the top-left corner to the bottom-centre of the box.
    posX += dw >> 1; posY +=  dh;
    setAttackTimer( 3, Game.eventState( readStat( 3 ) ) );
    Game.resetEvent( readStat( 3 ) );
    phase = 2;
  }

  private void rotatePath()
  {
    short segments = extraData[0];
    short radius   = extraData[1];
    short spin     = extraData[2];
    short spacing  = extraData[3];
    // Each of the segments+1 joints uses three ints: x, y and angle. The array is regrown only
    // when it is too small.
    if( params == null || params.length < 3*(segments+1) ) params = new int[ 3*(segments+1) ];
    int base  =  radius * Game.sin( angle );
    int mid   =     Game.interpolate(      0, base, spacing, 100, 0 );
    int diff  =  (base - mid );
    int step  = (diff / segments);
    int sinS  = Game.sinFine( step );
    int cosS  = Game.cosFine( step );
    // The chain is built in 14-bit fixed point. Each link of length 10 is rotated by the
    // per-segment step and accumulated, then the whole chain is rotated by mid. The final >>14
    // returns to pixels.
    long radius64 = 10 << 14;
    long px = 0, py = 0;
    for( int k = 0; k < segments + 1; k++ )
    { params[3 * k+0] = (int) px; params[3 * k+1] = (int) py;
      params[3 * k+2] = Game.interpolate( mid, base, k, 0, segments ) >> 14;

      long nx = px * cosS - ( radius64 + py) * sinS;
      long ny = ( radius64 + py) * cosS + px * sinS;
      px = nx >> 14;
      py = ny >> 14;
    }
    int sinA = Game.sinFine( mid );
    int cosA = Game.cosFine( mid );
    for( int k = 0; k < segments + 1; k++ )
    { long nx = params[3 * k + 0], ny = params[3 * k+ 1];
      long rx = ( nx * cosA - ny * sinA) >> 14;
      long ry = ( ny * cosA + nx * sinA) >> 14;
      params[3 * k+0] = (int)( rx >> 14 ); params[3 * k + 1] = (int)( ry >> 14 ); }
    angle = (angle + spin) % 360;
    Game.measureFrame( sprite, 0, 0 );
    int pX = Game.sin( params[3*segments+2] ), qX = Game.cos( params[3*segments+2] );
    int cx = Game.frameRect[ 0 ] + Game.frameRect[ 2 ] / 2;
    int cy = Game.frameRect[ 1 ] + Game.frameRect[ 3 ] / 2;
    bounds[ 0 ] = (short)( posX + params[ 3 * segments + 0 ] + ((cx * qX - cy * pX) >> 14) - Game.frameRect[ 2 ] / 2 );
    bounds[ 1 ] = (short)( posY + params[ 3 * segments + 1 ] + ((cx * pX + cy * qX) >> 14) - Game.frameRect[ 2 ] / 2 );
    bounds[ 2 ] = (short)( bounds[ 0 ] + Game.frameRect[ 2 ] );
    bounds[ 3 ] = (short)( bounds[ 1 ] + Game.frameRect[ 2 ] );
    if( overlaps( Game.player.bounds, bounds ) ) { Game.player.aimAt( this, 1, false ); }
  }

  private void drawTrail()
  {
    int baseX = offsetX( posX, damage2 );
    int baseY = offsetY( posY, damage2 );
    short count;
    // Nothing is drawn when the stored chain is shorter than the current segment count.
    if( (count = extraData[0]) + 1 > params.length / 3 ) return;
    int x0 = baseX + params[ 3 * count + 0 ];
    int y0 = baseY + params[ 3 * count + 1 ];
    int zero = 0;
    Game.drawFrame( sprite, 0, 0, x0, y0, (int) 0, 100, (int) 0 );
    for( int k = count - 2; k >= 0; k -= 2 )
    { int px = baseX + params[ 3 * k + 0 ], py = baseY + params[ 3 * k + 1 ];
      Game.drawFrame( sprite, 2, 0, px, py, zero, 100, zero ); }

    for( int k = count - 1; k >= 0; k -= 2 )
    { int px = baseX + params[ 3 * k + 0 ],
          py = baseY + params[ 3 * k + 1 ]; int shade = (19 * (90 - params[ 3 * k + 2 ])) / 180; Game.drawFrame( sprite, 5, shade, px, py, zero, 100, zero ); }
  }

  private void buildRing()
  {
    short arm      = extraData[0];
    short speedMul = extraData[1];
    short count    = extraData[2];
    short gap      = extraData[3];
    this.angle = ((Game.tick * speedMul) % 360);
    if( params == null || params.length < 2 * count )
    { params = new int[ 2 * count ]; }

    // count+gap equal slots around 360 degrees with only count filled. For example count 6 with
    // gap 2 gives a 45 degree spacing.
    int step = 360 / ( count + gap );
    long cx = arm * Game.cos( angle ), cy = arm * Game.sin( angle );
    long stepC = Game.cos( step );
    long stepS = Game.sin( step );

    for( int k = 0; k < count; k++ )
    { params[2 * k + 0] = (int)( cx >> 14 ); params[2 * k + 1] = (int)( cy >> 14 ); long nx = cx * stepC - cy * stepS; long ny = cy * stepC + cx * stepS; cx = nx >> 14; cy = ny >> 14; }

    int pw = readLookup(6), ph = readLookup(7); Game.measureFrame( sprite, action, animIdx );
    for( int k = 0; k < count; k++ )
    {
      bounds[ 0 ] = (short)( posX + params[ 2 * k + 0 ] - ( pw >> 1 ) );
      bounds[ 1 ] = (short)( posY + params[ 2 * k + 1 ] - ( ph ) );
      bounds[ 2 ] = (short)( bounds[ 0 ] + pw ); bounds[ 3 ] = (short)( bounds[ 1 ] + ph );
      // Only the first hit counts, with one sound and one hit per frame. Note that bounds is left
      // as the last box tested.
      if( overlaps( Game.player.bounds, bounds ) ) { Game.playSound( 27 ); Game.player.aimAt( this, 1, false ); return; }
    }
  }

  private void drawRing()
  {
    int baseX = offsetX( posX, damage2 );
    int baseY = offsetY( posY, damage2 );
    short count;
    if( (count = extraData[2]) > params.length / 2 ) return;
    for( int k = 0; k < count; k++ )
    { int px = baseX + params[ 2 * k + 0 ]; int py = baseY + params[ 2 * k + 1 ];
      Game.drawFrame( sprite, action, animIdx, px, py, aimX, 100, 0 ); }
  }

  private void animateWheel()
  {
    if( params == null ) params = new int[] { action };
    short onLen  = extraData[0];
    short offLen = extraData[1];
    short phase  = extraData[2];
    // The cycle length is onLen+offLen, shifted by the phase offset. Its first onLen ticks are the
    // on sequence, and only those ticks can hurt.
    boolean on = ((Game.tick + phase) % (onLen + offLen)) < onLen;
    setSequence( on ? params[0] : params[0] + 1 );

    Game.measureFrame(sprite, action, animIdx);
    bounds[0] = (short)(posX + Game.frameRect[0]);
    bounds[1] = (short)(posY + Game.frameRect[1]);
    bounds[2] = (short)(bounds[0] + Game.frameRect[2]);
    bounds[3] = (short)(bounds[1] + Game.frameRect[3]);

    boolean need_clc = true;
    if( action == 21 && delayC < 8 ) need_clc = false;

    if( need_clc && on && overlaps( Game.player.bounds, bounds ) )
    { Game.player.aimAt( this, 1, false ); }
  }

  private void animateCycle()
  {
    if( params == null ) params = new int[] { action };
    int f0 = params[0], f1 = f0 + 1, f2 = f1 + 1, f3 = f2 + 1;
    int w3 = sprite.getSequenceWidth( f3 );
    int w1 = sprite.getSequenceWidth( f1 );
    int midLen = extraData[0] - w1 - w3;
    short lenA = extraData[1];
    short cyc  = extraData[2];
    // One period is lenA idle, then sequence f3, a middle hold, and sequence f1. midLen goes
    // negative when extraData[0] is shorter than the two sequences, which breaks the ranges.
    int tpos = (Game.tick + cyc) % (lenA + w3 + midLen + w1);
    boolean inA = tpos < lenA;

    if(tpos < lenA) { playSteps( f2, tpos ); }
    else
    if(tpos < lenA + w3) { playSteps( f3, tpos - lenA ); }
    else
    if(tpos < lenA + w3 + midLen) { playSteps( f0, tpos - lenA - w3 ); }
    else { playSteps( f1, tpos - lenA - w3 - midLen ); }

    Game.measureFrame(sprite, action, animIdx);
    bounds[0] = (short)(posX + Game.frameRect[0]);
    bounds[1] = (short)(posY + Game.frameRect[1]);
    bounds[2] = (short)(bounds[0] + Game.frameRect[2]);
    bounds[3] = (short)(bounds[1] + Game.frameRect[3]);
    if( !inA && overlaps( Game.player.bounds, bounds ) ) { Game.player.aimAt( this, 2, false ); }
  }

  private short[] tmpBounds = new short[4];

  public int drawFlags;
  private static Actor attacker;
  private static short[] scratchBounds = new short[4];

  int action = -1;
  int animIdx;
  int delayC;
  int aimX;
  SpriteFont sprite;
  private static final short[] allowedFlags = new short[]{ 1,1,0,0 };

  byte[][] grid;

  static short[] idList;
  static int[] levelIndex2;
  private static int idCount = 0;

  private int attackIndex;

  private static int[] bossTimers = new int[5];
  static boolean bossAlive;
  static int nextState = 0;
  static Actor hitTarget = null;
  static int nextIndex = 0;

  static int damage = 0;
  static boolean alertOn = false;
  static int spawnCount = 0;
  static int endCount = 0;
  static int lifeCount = 0;
  static boolean forceOff = false;
  static Actor clearTarget = null;
  static Actor lastBlocker = null;

  static int currentLevel = -1;
  static Actor lastHitter = null;
  static int hitCount = 0;
  static int colCount = 0;
  static int pointCount = 0;
  static int[][] tileMap;
  static int[][] layerMap;
  static int[][] overlayMap;
  static int[][] collisionMap;
  static int[][] triggerMap;

}
