/*
 * Provides the shared state and mechanics for game actors. Each actor keeps an 8.8 position with
 * velocity and acceleration, a stateBits flag word, animation playback state, and a 12-entry box
 * cache that is rebuilt from the current animation frame. Persistent per-actor records live in
 * Game.actorData at Game.actorOffsets[actorId]: load reads a record in, readData and writeDataAt
 * access it, and kill writes state bits back. A tick of motion runs move, then resolveMovement and
 * slideAlong against tile flags, then checkTerrain to set sensor booleans, then applyDrift to
 * commit the step. The static sharedBoxA and sharedBoxB scratch rectangles are reused by most
 * collision helpers, so each result must be read before the next helper runs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
  /**
   * A negative id means the sprite has no record of its own: load skips reading data, and readData
   * falls back to sourceId.
   */
  public int actorId;
  public int classId;
  public int group;
  /**
   * Only used by readData while actorId is negative. At -1, readDataOf returns 0 for every field.
   */
  public int sourceId = -1;
  // positions and velocities are 8.8 fixed point
  public int posX;
  public int posY;
  /**
   * Captured from the position in reset. isWithinRange measures travel from this point.
   */
  public int resetX;
  public int resetY;
  public int velX;
  public int velY;
  public int accelX;
  public int accelY;
  public int lastFrame = -1;
  public int frameIndex;
  public int frameTick;
  /**
   * Layout as filled by applyAnimFrame: 0..3 body rect (left, top, right, bottom) relative to the
   * position; 4..7 hit rect; 8 front body edge; 9 back body edge; 10 horizontal body centre; 11
   * vertical body centre.
   */
  public short box[] = new short[12];
  /**
   * Scratch rects shared by every sprite. fillBox, copyBox and the overlap helpers overwrite them,
   * so a caller must finish with one result before calling another helper.
   */
  public static short sharedBoxA[] = new short[4];
  public static short sharedBoxB[] = new short[4];
  /**
   * Cleared in reset. spawnHitEffect reads entry 6 as an action id, and inheritSpeed reads entry 7
   * as a whole-pixel speed.
   */
  public int hitHistory[] = new int[23];
  /**
   * Entry 0 is the health value that takeDamage lowers and checks.
   */
  public short stats[] = new short[18];
  /**
   * While positive, takeDamage ignores every hit.
   */
  public int hurtTimer;
  public static byte eventCount;
  /**
   * Extra duration units added to the current frame's length in advanceFrame. Cleared whenever the
   * frame changes.
   */
  public byte frameHold;
  /**
   * Negative means the sprite is not in the pool. load refuses a sprite whose slot is
   * non-negative, and deactivate and kill do nothing for a negative slot.
   */
  public int poolSlot;
  /**
   * Read and written only through hasFlag, setFlag and clearFlag, which use the low 30 bits. Field
   * 2 of the record persists it.
   */
  public int stateBits;
  /**
   * Index into the current scene's script list. -1 means the sprite is not driven by a script.
   */
  public int scriptTrack;
  public int scriptIndex = 0;
  /**
   * Displacement for this tick. move or resolveMovement computes it, and applyDrift adds it to the
   * position.
   */
  public int pendingX;
  public int pendingY;
  /**
   * World body rect captured at the start of a collision move. resolveMovement uses it as the
   * origin of the sweep.
   */
  public short startBox[] = new short[4];
  /**
   * Limits applied by slideAlong when hasBounds is set. setBound(null) widens them to ±32767.
   */
  public short moveBounds[] = new short[4];
  public boolean hasBounds;
  /**
   * One-shot push that resolveMovement adds to the velocity and then clears.
   */
  public int extraVelX;
  public int extraVelY;
  /**
   * Chooses the direction of the 20 px probe in resolveMovement: up when true, down when false.
   */
  public boolean facingLeft;
  /**
   * Bits rebuilt each collision move: 4 for an x clip, 8 for a floor or ground hit, 1 or 2 from
   * the probe, and 0x40, 0x80 or 0x100 from groundY's height rules.
   */
  public int collisionFlags;
  private short targetBox[] = new short[4];
  /**
   * Cleared on the player by detach when this sprite leaves the pool.
   */
  public Sprite attachedA;
  public Sprite attachedB;
  public Sprite blockingSprite;
  /**
   * Per box edge index, slideAlong places a clipped edge at ((tile + perpX) << 4) + perpY. For a
   * right edge (index 2) blocked at column 5 this gives 5*16 - 1 = 79, one pixel short of the
   * tile. For a left edge (index 0) it gives 6*16 = 96, the tile's far side.
   */
  private static final short perpX[] = { 1, 1, 0, 0 };
  private static final short perpY[] = { 0, 0, -1, -1 };
  /**
   * Bit sets over tile attribute values. tileFlags tests 1 << attr against them, and it rewrites
   * wallMask on every call.
   */
  public static int floorMask = 232576;
  public static int wallMask = 101376;
  public static int oneWayMask = 0x20000;
  /**
   * Static, so it is shared by all sprites. slideAlong sets it near one-way tiles. While it is
   * true, move re-applies the full velY and checkTerrain never reports ground.
   */
  public static boolean passThrough = false;
  /**
   * Sensors for the current tick. clearStatus resets them and checkTerrain sets them.
   */
  public boolean deadly;
  public boolean wallAhead;
  public boolean wallBehind;
  public boolean ceilingAbove;
  public boolean onGround;
  public boolean groundCenter;
  public boolean groundAhead;
  public boolean groundBehind;
  public boolean ledgeAhead;
  /**
   * Static outputs of the last checkTerrain call, in 8.8. Any sprite's next call overwrites them.
   */
  public static int stopX;
  public static int stopY;
  public static int climbX;
  public static int viewRectSize;
  public boolean ledgeBelow;
  public boolean ladderAtHead;
  public boolean ladderBelow;
  public static int wallX;
  public static int wallY;
  public static int wallDir;
  public boolean wallRunAhead;
  public static int wallRunX;
  public boolean pursuing;
  public boolean bounced;
  public boolean turned;
  public static int scanDepth;
  /**
   * Contact results from bumpWith and blockedBy: 10 on a blocked side, -1 otherwise.
   */
  public byte blockedLeft;
  public byte blockedAbove;
  public byte blockedRight;
  public byte blockedBelow;
  /**
   * Counter used by tickCounter. A negative value, which setMode sets, restarts the period.
   */
  public int tickCount = -1;
  /**
   * Point where the last traceHit stopped, in 8.8.
   */
  public int traceX;
  public int traceY;
  public short pathBuf[];
  public byte frameTable[][];
  public byte frameTable2[][];
  public short spawnDelay;
  public short waitTicks = 0;
  public byte dataBuf[];
  public boolean consumed;
  public static final byte actionCodes[] = { 
    2, 3, 8, 9, 7
  };
  /**
   * Per-byte fallback for pendingFlags in updateView, used when the matching pendingFlags byte is
   * zero.
   */
  public int fallbackFlags;
  public static int camX;
  public static int camY;
  /**
   * Camera target y. It keeps its last value while updateView's hold bit 0x10000000 is set.
   */
  public int viewY;
  /**
   * Entries: damage, reaction or action code, signed push, and frame hold. syncStatsFrom fills
   * them; applyPending and syncHold consume them.
   */
  public byte hitEvent[] = new byte[4];
  /**
   * Each element is a String[3] of text, age and style. drawLabels ages the entries and removes
   * them.
   */
  public Vector labels = new Vector();

  public void reset() {
    velX = 0;
    velY = 0;
    accelX = 0;
    accelY = 0;
    // Zeroing the timer means takeDamage is no longer suppressed after a reset.
    hurtTimer = 0;
    layer = Game.classLayers[classId];
    delay = 0;
    // Setting this bit before playAction makes playAction zero the pending motion and load the
    // action's start velocity.
    setFlag(0x41000000);
    resetX = posX;
    resetY = posY;
    sourceId = -1;
    drift = 0;
    for (int index = 0; index < hitHistory.length; index++)
      hitHistory[index] = 0;

    scriptTrack = -1;
    partner = null;
    // Only the player carries a blockingSprite, so a respawned player starts unblocked.
    if (Game.player == this)
      Game.player.blockingSprite = null;
    playAction(actionId);
    // Registers with Game before setting the final bit, after the action, velocity and box are in
    // place.
    Game.register(this);
    setFlag(0x40080000);
  }

  public final boolean load(int newSlot, int id, boolean force) {
    // A sprite that already holds a slot is not reloaded.
    if (poolSlot >= 0)
      return false;
    actorId = id;
    if (actorId >= 0) {
      stateBits = readData(2);
      // Bit 2 is the one kill persists. Without force, an actor whose record shows that bit stays
      // unloaded.
      if (!force && hasFlag(0x80000002))
        return false;
      classId = readData(0);
      // Record fields 8 and 9 are whole-pixel coordinates, so they are shifted into 8.8.
      posX = readData(8) << 8;
      posY = readData(9) << 8;
      group = readData(5);
      animId = Game.classAnims[classId];
      // Debug-only diagnostic for a class that needs an animation whose slot is still empty.
      if (Config.debug && hasFlag(0x80000008) && animId > 0 && Game.animations[animId] == null) {
        System.out.println("you are a foolish pig");
        System.out.println((new StringBuffer()).append("m_classID>>=").append(classId).append("   Animationsi's flag is not seleceted").toString());
      }
      actionId = readData(7);
      mode = readData(3);
    } else {
      // With no record, flags are set directly. Only bits 4 and 8 count, because hasFlag drops the
      // top two bits.
      stateBits = 0x8000000C;
    }
    poolSlot = newSlot;
    return true;
  }

  public final void detach() {
    if (Game.player.attachedA == this)
      Game.player.attachedA = null;
    if (Game.player.attachedB == this)
      Game.player.attachedB = null;
    if (partner != null)
      partner = null;
    if (Game.player.partner == this)
      Game.player.partner = null;
  }

  public final void mirror() {
    short h1 = box[0];
    short h2 = box[2];
    // Shifts posX by left+right so the world body rect does not move. Example: posX 100 px with
    // box -4..12 spans 96..112; after the flip, posX is 108 and the box is -12..4, which still
    // spans 96..112.
    posX += h1 + h2 << 8;
    setBoxValue(0, -h2);
    setBoxValue(2, -h1);
    h1 = box[8];
    h2 = box[9];
    setBoxValue(8, -h1);
    setBoxValue(9, -h2);
    // The hit rect is negated about the origin after posX has moved, so unlike the body rect it
    // does not stay fixed in world space.
    h1 = box[4];
    h2 = box[6];
    setBoxValue(4, -h2);
    setBoxValue(6, -h1);
    setFacing(-facing());
    velX = -velX;
    accelX = -accelX;
  }

  /**
   * Overridable default that accepts every hit.
   */
  public boolean receiveHit(int value) {
    return true;
  }

  public boolean takeDamage(int damage) {
    // A hurt sprite and a sprite with no health left both ignore damage.
    if (hurtTimer > 0 || stats[0] <= 0)
      return false;
    // Roughly half of all hits take the normal branch. The other half are doubled and use label
    // style 1.
    if (Indicator.randomInt(0, 100) < 50) {
      addLabel(damage, null, (byte)0);
      // Health can go below zero here. The short cast keeps the stored value 16-bit.
      stats[0] = (short)(stats[0] - damage);
    } else {
      // critical hit: double damage
      addLabel(2 * damage, null, (byte)1);
      stats[0] = (short)(stats[0] - 2 * damage);
    }
    // Bit 0x00100000 records that a hit landed.
    setFlag(0x40100000);
    return true;
  }

  public final boolean attackTarget(Sprite sprite, int damage) {
    if (sprite != null) {
      // Compares this sprite's hit rect (kind 2) with the target's body rect (kind 1), so only the
      // attacking frame's hit area counts.
      fillBox(2, sharedBoxA);
      sprite.fillBox(1, sharedBoxB);
      if (Indicator.rectsOverlap(sharedBoxA, sharedBoxB))
        return sprite.takeDamage(damage);
    }
    return false;
  }

  public final boolean collidesWith(Sprite sprite) {
    if (sprite != null) {
      fillBox(2, sharedBoxA);
      sprite.fillBox(1, sharedBoxB);
      return Indicator.rectsOverlap(sharedBoxA, sharedBoxB);
    } else {
      return false;
    }
  }

  /**
   * -1 is the sentinel for no mode and changes nothing.
   */
  public boolean setMode(int mode) {
    if (mode == -1)
      return false;
    tickCount = -1;
    // The mode goes into record field 3, which load reads back into mode, so it survives a reload.
    writeDataAt((short)3, mode);
    prevMode = this.mode;
    this.mode = mode;
    delay = 0;
    return true;
  }

  public final void applyAction(int action, int frame, int flagBits) {
    // The flags are set first so that playAction sees them, for example the reverse bit that
    // starts the action on its last frame.
    setFlag(flagBits);
    playAction(action);
    if (frame != -1)
      frameIndex = frame;
  }

  public final boolean playAction(int action) {
    if (animId < 0 || action < 0)
      return false;
    TileMap anim = Game.animations[animId];
    actionId = action;
    // A reversed action (bit 0x08000000) starts on its last frame; otherwise playback starts at
    // frame 0.
    frameIndex = hasFlag(0x48000000) ? anim.actionFrameCounts[actionId] - 1 : 0;
    // A frozen action (bit 0x10000000) starts at tick -1.
    frameTick = hasFlag(0x50000000) ? -1 : 0;
    // Clears the end-reached bit that advanceFrame sets.
    clearFlag(0x44000000);
    applyAnimFrame();
    if (hasFlag(0x41000000)) {
      pendingY = pendingX = 0;
      loadVelocity();
    }
    // Set again unconditionally, so every later playAction keeps reloading velocity until a caller
    // clears this bit.
    setFlag(0x41000000);
    return true;
  }

  public final void advanceFrame() {
    if (animId < 0 || actionId < 0)
      return;
    TileMap anim = Game.animations[animId];
    // The forward and reverse branches share one timing rule. A frame lasts (duration field +
    // frameHold) * 3 tick units. The duration field is bits 10..14 of that frame's entry in
    // frameData. Example: a field of 4 with no hold needs 12 units, which is 4 calls at speed
    // scale 3 or 12 calls at scale 1.
    if (!hasFlag(0x48000000)) {
      // A frozen action does not advance; each call only sets the end bit.
      if (!hasFlag(0x50000000))
        frameTick += getSpeedScale();
      else
        setFlag(0x44000000);
      short offset = anim.actionOffsets[actionId];
      try {
        if (frameTick < ((anim.frameData[offset + (frameIndex << 1)] >> 10 & 0x1f) + frameHold) * 3) {
          return;
        }
      } catch (Exception e) {
        e.printStackTrace();
        System.out.println((new StringBuffer()).append("classID===").append(classId).append(
            "&&&m_animationID=").append(animId).append("***m_actionID=").append(actionId).append(
            "$$$m_actorID==").append(actorId).toString());
        System.out.println((new StringBuffer()).append("m_actionSequenceID =").append(frameIndex).toString());
        System.out.println((new StringBuffer()).append("offset =").append(offset).toString());
        System.out.println((new StringBuffer()).append("count=").append(anim.actionFrameCounts[actionId]).toString());
      }
      frameTick = 0;
      frameHold = 0;
      if (++frameIndex < anim.actionFrameCounts[actionId]) {
        applyAnimFrame();
        return;
      }
      // Past the last frame the end bit is set. With bit 0x02000000 playback holds on the last
      // frame; otherwise it wraps to 0.
      setFlag(0x44000000);
      if (hasFlag(0x42000000)) {
        frameIndex--;
        return;
      } else {
        frameIndex = 0;
        applyAnimFrame();
        return;
      }
    }
    // reversed playback
    if (!hasFlag(0x50000000))
      frameTick += getSpeedScale();
    else
      setFlag(0x44000000);
    short offset = anim.actionOffsets[actionId];
    try {
      if (frameTick < ((anim.frameData[offset + (frameIndex << 1)] >> 10 & 0x1f) + frameHold) * 3) {
        return;
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println((new StringBuffer()).append("classID===").append(classId).append(
          "&&&m_animationID=").append(animId).append("***m_actionID=").append(actionId).append(
          "$$$m_actorID==").append(actorId).toString());
      System.out.println((new StringBuffer()).append("m_actionSequenceID =").append(frameIndex).toString());
      System.out.println((new StringBuffer()).append("offset =").append(offset).toString());
      System.out.println((new StringBuffer()).append("count=").append(anim.actionFrameCounts[actionId]).toString());
    }
    frameTick = 0;
    frameHold = 0;
    if (--frameIndex >= 0) {
      applyAnimFrame();
      return;
    }
    setFlag(0x44000000);
    // Mirrors the forward branch: the hold bit keeps frame 0, otherwise playback wraps to the last
    // frame.
    if (hasFlag(0x42000000)) {
      frameIndex++;
    } else {
      frameIndex = anim.actionFrameCounts[actionId] - 1;
      applyAnimFrame();
    }
  }

  public final boolean deactivate() {
    if (poolSlot < 0)
      return false;
    // A sprite that is playing a track of the active scene cannot leave.
    if (Game.sceneId >= 0 && scriptTrack >= 0)
      return false;
    if (hasFlag(0x80000100))
      return false;
    // Only the slot index is cleared here. kill is what removes the sprite from Game's pool.
    poolSlot = -1;
    return true;
  }

  /**
   * Bit 1 set means facing left. A direction of 0 leaves the facing unchanged.
   */
  public final void setFacing(int direction) {
    if (direction < 0) {
      setFlag(0x80000001);
      return;
    }
    if (direction > 0)
      clearFlag(0x80000001);
  }

  public final void faceTowards(Sprite sprite) {
    // Uses the sign of the x difference, so equal x keeps the current facing.
    setFacing(sprite.posX - posX);
  }

  public final int facing() {
    return !hasFlag(0x80000001) ? 1 : -1;
  }

  /**
   * Maps 0 to 1 and any other value to -1.
   */
  public static int flipDir(int value) {
    return value != 0 ? -1 : 1;
  }

  public final void setPosition(int x, int y) {
    posX = x << 8;
    posY = y << 8;
  }

  public final boolean isBehind(Sprite sprite) {
    // XOR with ±1 keeps the sign of dx when facing right and flips it when facing left. The result
    // is true when the other sprite lies on the side this one faces, and also at equal x while
    // facing left.
    return ((posX - sprite.posX) ^ facing()) < 0;
  }

  // the top two bits of a flag value are ignored
  public final boolean hasFlag(int mask) {
    // Requires every remaining bit of the mask. A mask with only top bits becomes 0 and always
    // matches.
    mask &= 0x3fffffff;
    return (stateBits & mask) == mask;
  }

  public final void setFlag(int mask) {
    stateBits |= mask & 0x3fffffff;
  }

  public final void clearFlag(int mask) {
    stateBits &= ~(mask & 0x3fffffff);
  }

  public final boolean matchesType(int mask) {
    // True if the class's type bits share any bit with the mask.
    return (Game.classTypes[classId] & mask) != 0;
  }

  public final short readData(int field) {
    if (actorId < 0)
      return readDataOf(field, sourceId);
    else
      return Game.actorData[Game.actorOffsets[actorId] + (field & 0xff)];
  }

  public static short readDataOf(int field, int id) {
    if (id < 0)
      return 0;
    else
      return Game.actorData[Game.actorOffsets[id] + (field & 0xff)];
  }

  /**
   * Field 0 of a record is what load and spawn use as the class id.
   */
  public static short readBaseData(int id) {
    if (id < 0)
      return 0;
    else
      return Game.actorData[Game.actorOffsets[id] + 0];
  }

  public final void claimFocus() {
    // Proceeds only if the player is alive and either bit 0x200 is set or the player's body
    // overlaps this actor's stored region.
    if (!hasFlag(0x80000200) && !canSee(Game.player) || Game.player.stats[0] <= 0)
      return;
    if (Game.sceneActor != null && Game.sceneActor != this) {
      // Clears the previous scene actor's track first, then kills it, before this actor takes
      // over.
      Game.sceneActor.scriptTrack = -1;
      Game.sceneActor.kill(false);
    }
    // Bit 2 is persisted by kill and then blocks an unforced load.
    setFlag(0x80000002);
    Game.sceneId = Game.findScene(actorId);
    Game.sceneActorId = actorId;
    Game.sceneActor = this;
    // -1 makes the scene clock start before the first key.
    Game.sceneTime = -1;
  }

  // script keys are 9 bytes: time(2), action, unused, x(2), y(2), flags
  public final void runScript() {
    // The loop moves scriptIndex until the current key's time is at or before sceneTime and the
    // next key's time is after it. A key applies only when its time equals sceneTime exactly and
    // sceneTicks is a multiple of 3.
    byte script[] = Game.sceneScripts[Game.sceneId][scriptTrack];
    int keyCount = script.length / 9;
    int offset;
    while (true) {
      offset = scriptIndex * 9;
      byte keyFlags = script[offset + 8];
      if (Game.sceneTime == Game.readShort(script[offset], script[offset + 1])) {
        if (Game.sceneTicks % 3 == 0) {
          // Key flag 2 clears bit 8 and otherwise sets it. Key flag 1 sets the facing-left bit.
          if ((keyFlags & 2) == 2)
            clearFlag(0x80000008);
          else
            setFlag(0x80000008);
          if ((keyFlags & 1) == 1)
            setFlag(0x80000001);
          else
            clearFlag(0x80000001);
          // Flag 8 ends the track. Flag 4 also kills any actor other than the scene's owner.
          if ((keyFlags & 8) == 8) {
            scriptTrack = -1;
            return;
          }
          if ((keyFlags & 4) == 4 && actorId != Game.sceneActorId) {
            scriptTrack = -1;
            kill(false);
            return;
          }
          int action = script[offset + 2] & 0xff;
          posX = Game.readShort(script[offset + 4], script[offset + 5]) << 8;
          posY = Game.readShort(script[offset + 6], script[offset + 7]) << 8;
          // Class 10 actions drive the scene state kept in Game instead of only animating the
          // sprite.
          if (classId == 10) {
            if (action == 1)
              Game.setCinematic(true);
            else if (action == 2)
              Game.setCinematic(false);
            else if (action == 3)
              Game.sceneParam = 0;
            else if (action == 7)
              Game.sceneTarget = null;
            if (action == 9)
              Game.setSceneMode(1);
            else if (action == 10)
              Game.setSceneMode(2);
            else if (action == 11)
              Game.setSceneMode(0);
            else if (action == 12)
              Game.sceneFlag = false;
            else if (action == 13)
              Game.sceneFlag = true;
            else if (animId == 3)
              Game.endScene();
          }
          playAction(action);
        }
        break;
      }
      // Stops after the last key's time, or when sceneTime sits strictly between this key and the
      // next.
      if (Game.sceneTime > (Game.readShort(script[script.length - 9], script[script.length - 8]) & 0xffff)
          || Game.sceneTime > Game.readShort(script[offset], script[offset + 1])
          && Game.sceneTime < Game.readShort(script[offset + 9], script[offset + 10])) {
        break;
      }
      if (Game.sceneTime < Game.readShort(script[offset], script[offset + 1])) {
        // Before the first key, bit 8 is cleared and the index is pinned at 0.
        scriptIndex--;
        if (scriptIndex < 0) {
          clearFlag(0x80000008);
          scriptIndex = 0;
          return;
        }
        continue;
      }
      if (Game.sceneTime >= Game.readShort(script[offset + 9], script[offset + 10]))
        scriptIndex++;
    }
    // A sprite without motion is placed by linear interpolation between this key and the next.
    // Example: key A at time 10 with x 100, key B at time 12 with x 130; steps = 2*3 = 6, and at
    // sceneTicks 33, stepIndex = 33 - 30 = 3, so x = 100 + 30*3/6 = 115.
    if (velX == 0 && velY == 0 && accelX == 0 && accelY == 0) {
      if (scriptIndex >= keyCount - 1)
        return;
      // interpolate between the current key and the next one
      short fx1 = Game.readShort(script[offset + 4], script[offset + 5]);
      // Coordinates come from byte pairs: offsets 4 to 7 of this key and offsets 13 to 16, which
      // are the next key's x and y.
      short fy1 = Game.readShort(script[offset + 6], script[offset + 7]);
      short fx2 = Game.readShort(script[offset + 13], script[offset + 14]);
      short fy2 = Game.readShort(script[offset + 15], script[offset + 16]);
      int steps = (Game.readShort(script[offset + 9], script[offset + 10]) - Game.readShort(script[offset], script[offset + 1])) * 3;
      int stepIndex = Game.sceneTicks - Game.readShort(script[offset], script[offset + 1]) * 3;
      posX = fx1 + (fx2 - fx1) * stepIndex / steps << 8;
      posY = fy1 + (fy2 - fy1) * stepIndex / steps << 8;
    } else {
      // A key that set velocities lets the sprite move freely, scaled for slow motion.
      velX += scaleSpeed(accelX);
      velY += scaleSpeed(accelY);
      posX += scaleSpeed(velX);
      posY += scaleSpeed(velY);
    }
  }

  public final boolean overlapsWith(Sprite sprite) {
    fillBox(1, sharedBoxA);
    sprite.fillBox(1, sharedBoxB);
    return Indicator.rectsOverlap(sharedBoxA, sharedBoxB);
  }

  public final boolean canSee(Sprite sprite) {
    // The other sprite's body is tested against this actor's stored region from record fields
    // 10..13, not against its live box. This requires a non-negative actorId.
    sprite.fillBox(1, sharedBoxA);
    readBox(actorId, sharedBoxB);
    return Indicator.rectsOverlap(sharedBoxA, sharedBoxB);
  }

  public final void applyAnimFrame() {
    TileMap anim = Game.animations[animId];
    short bodyBox[] = anim.getBox((byte)1, actionId, frameIndex);
    short hitBox[] = anim.getBox((byte)2, actionId, frameIndex);
    // Vertical values never depend on facing. Entry 11 is the integer mid-point of top and bottom.
    setBoxValue(1, bodyBox[1]);
    setBoxValue(3, bodyBox[3]);
    setBoxValue(5, hitBox[1]);
    setBoxValue(7, hitBox[3]);
    setBoxValue(11, bodyBox[1] + bodyBox[3] >> 1);
    // Facing left negates and swaps the x edges. Example: a body of -4..12 becomes box[0] = -12
    // and box[2] = 4, with front edge 8 = -12, back edge 9 = 4 and centre 10 = -4; facing right,
    // the centre is (12 - 4) >> 1 = 4.
    if (facing() == -1) {
      setBoxValue(0, -bodyBox[2]);
      setBoxValue(2, -bodyBox[0]);
      setBoxValue(4, -hitBox[2]);
      setBoxValue(6, -hitBox[0]);
      setBoxValue(8, -bodyBox[2]);
      setBoxValue(9, -bodyBox[0]);
      setBoxValue(10, -(bodyBox[2] + bodyBox[0] >> 1));
    } else {
      setBoxValue(0, bodyBox[0]);
      setBoxValue(2, bodyBox[2]);
      setBoxValue(4, hitBox[0]);
      setBoxValue(6, hitBox[2]);
      setBoxValue(8, bodyBox[2]);
      setBoxValue(9, bodyBox[0]);
      setBoxValue(10, bodyBox[2] + bodyBox[0] >> 1);
    }
  }

  public final void setBoxValue(int index, int value) {
    box[index] = (short)value;
  }

  public final void fillBox(int kind, short rect[]) {
    // Kind 1 selects the body rect; every other kind selects the hit rect. The result is offset to
    // whole-pixel world coordinates.
    int start = kind != 1 ? 4 : 0;
    System.arraycopy(box, start, rect, 0, 4);
    Indicator.offsetRect(rect, posX >> 8, posY >> 8);
  }

  public final void copyBox(int kind, short rect[]) {
    // Same selection as fillBox, but left relative to the sprite's origin.
    int start = kind != 1 ? 4 : 0;
    System.arraycopy(box, start, rect, 0, 4);
  }

  public final void loadVelocity() {
    TileMap anim = Game.animations[animId];
    byte data[] = anim.motionData;
    // Motion entries are 5 bytes. The first four are whole-pixel velX, velY, accelX and accelY,
    // shifted into 8.8.
    int actionIndex = anim.actionMotion[actionId] * 5;
    velX = data[actionIndex + 0] << 8;
    velY = data[actionIndex + 1] << 8;
    accelX = data[actionIndex + 2] << 8;
    accelY = data[actionIndex + 3] << 8;
    // Horizontal motion is mirrored for a left-facing sprite.
    if (hasFlag(0x80000001)) {
      velX = -velX;
      accelX = -accelX;
    }
  }

  public static short[] readBox(int id, short rect[]) {
    // Fields 10..13 of the record hold the actor's stored region. The same array is returned.
    System.arraycopy(Game.actorData, Game.actorOffsets[id] + 10, rect, 0, 4);
    return rect;
  }

  public static void writeData(int id, short field, int value) {
    if (id < 0)
      return;
    // Negative ids are ignored. The field is masked to 8 bits.
    Game.actorData[Game.actorOffsets[id] + (field & 0xff)] = (short)value;
  }

  public final void writeDataAt(short field, int value) {
    if (actorId < 0)
      return;
    if (actorId >= 0)
      Game.actorData[Game.actorOffsets[actorId] + (field & 0xff)] = (short)value;
  }

  public final void kill(boolean flag) {
    if (poolSlot < 0)
      return;
    // Bits 0x80 and 2 are set and bit 0x100 cleared. Bit 0x100 is the bit that stops deactivate,
    // and bit 2 makes a later load refuse unless forced.
    setFlag(0x80000080);
    clearFlag(0x80000100);
    setFlag(0x80000002);
    if (flag)
      setFlag(0x80000040);
    velX = 0;
    if (actorId >= 0)
      writeDataAt((short)2, stateBits & 0x300000ff);
    // The next link is read before removal, so that Game's iteration cursor can move past this
    // sprite if it was current.
    int index = poolSlot;
    int next = Game.nextSprite[index];
    if (Game.removeFromPool(poolSlot) != null) {
      detach();
      if (Game.listCursor == index)
        Game.listCursor = next;
    }
    writeDataAt((short)2, stateBits & 0x300000ff);
  }

  public abstract void update();

  public abstract void render(Graphics g);

  public Sprite partner;
  public int flags;
  public static Sprite focus;
  public int animId;
  public int actionId;
  public int lookOffset;
  public static int climbY;
  public static int attackX;
  public int prevMode;
  public int moveFlags;
  public int delay;
  public int mode;
  public int drift;
  public int layer;

  public void updateView() {
    // The top byte always comes from pendingFlags. Each of the two low bytes comes from
    // pendingFlags when nonzero, otherwise from fallbackFlags.
    int mode = pendingFlags & ~0xffffff;
    mode |= ((pendingFlags & 0xff) != 0 ? pendingFlags : fallbackFlags) & 0xff;
    mode |= ((pendingFlags & 0xff00) != 0 ? pendingFlags : fallbackFlags) & 0xff00;
    // The low byte offsets the view 20 px per step from 8. Example: 10 gives viewY = y - 40. Bit
    // 0x10000000 keeps the previous viewY.
    if ((mode & 0x10000000) == 0)
      viewY = (posY >> 8) - ((mode & 0xff) - 8) * 20;
    if ((mode & 0x20000000) != 0)
      viewY = Game.defaultViewY;
    // The second byte offsets 15 px per step from 8. Example: 0x0600 gives (0x600 - 0x800) >> 8 =
    // -2, so viewX = x + 30.
    int viewX = (posX >> 8) - ((mode & 0xff00) - 2048 >> 8) * 15;
    // Bits 0x02000000, 0x04000000 and 0x08000000 pin x, y or both to camX/camY and keep the sprite
    // inside the visible span.
    if ((mode & 0x2000000) != 0) {
      viewX = camX;
      clampToScreen();
    } else if ((mode & 0x4000000) != 0) {
      viewY = camY;
      clampToScreen();
    } else if ((mode & 0x8000000) != 0) {
      viewX = camX;
      viewY = camY;
      clampToScreen();
    }
    Game.moveCameraTo(viewX, viewY);
    // pendingFlags is cleared only when no pin or hold bit is set, so those modes last across
    // calls until a caller changes them.
    if ((mode & 0x2000000) == 0 && (mode & 0x4000000) == 0 && (mode & 0x8000000) == 0
        && (mode & 0x10000000) == 0)
      pendingFlags = 0;
  }

  public void clampToScreen() {
    // Half the absolute sum of the body's left and right edges sets the inset from the ±120 px
    // span around Game.cameraX.
    int offsetX = Math.abs(box[0] + box[2]) / 2;
    // A sprite is clamped only when it is at or past an edge and not moving back inward; its
    // velocity and acceleration are then zeroed.
    if (posX <= Game.cameraX - 120 + offsetX << 8 && velX <= 0) {
      posX = Game.cameraX - 120 + offsetX << 8;
      accelX = velX = 0;
    } else if (posX >= Game.cameraX + 120 - offsetX << 8 && velX >= 0) {
      posX = Game.cameraX + 120 - offsetX << 8;
      accelX = velX = 0;
    }
  }

  public final void syncStatsFrom(Sprite sprite) {
    TileMap anim = Game.animations[animId];
    // Both sprites receive the current frame's hit data. The push is multiplied by facing so that
    // it points the way this sprite faces.
    hitEvent[0] = sprite.hitEvent[0] = (byte)anim.getHitDamage(actionId, frameIndex);
    hitEvent[1] = sprite.hitEvent[1] = (byte)anim.getHitReaction(actionId, frameIndex);
    hitEvent[2] = sprite.hitEvent[2] = (byte)(anim.getHitPush(actionId, frameIndex) * facing());
    hitEvent[3] = sprite.hitEvent[3] = (byte)anim.getHitHold(actionId, frameIndex);
    // The hit sprite's frame is held for the hit's hold length.
    sprite.frameHold = hitEvent[3];
  }

  public final boolean atHitFrame() {
    TileMap anim = Game.animations[animId];
    // Requiring tick 0 makes a hit frame report once, on its first tick, and not on every tick.
    if (anim.hasHitEvent(actionId, frameIndex) && frameTick == 0)
      return true;
    return false;
  }

  public final void applyPending() {
    // Consumes bit 0x00800000. The hurt timer is zeroed before takeDamage so that this hit is not
    // ignored.
    if (hasFlag(0x40800000)) {
      clearFlag(0x40800000);
      hurtTimer = 0;
      // Reactions 10..14 select an action from a table row, and 15 keeps the current action. Any
      // other value is used as an action id; for the player it is first mapped through byteTable,
      // and the mapped action is what ends up playing.
      if (hitEvent[1] >= 10 && hitEvent[1] < 15) {
        int extraIndex = hitEvent[1] - 10;
        playAction(ActionTables.emptyBytes[extraIndex][0]);
      } else if (hitEvent[1] != 15) {
        actionId = hitEvent[1];
        if (equals(Game.player))
          playAction(ActionTables.byteTable[hitEvent[1]][0]);
        playAction(actionId);
      }
      takeDamage(hitEvent[0]);
      syncOffset();
    }
  }

  public final void syncHold() {
    frameHold = hitEvent[3];
    syncOffset();
  }

  public final void syncOffset() {
    // The push is in whole pixels. It becomes an 8.8 impulse that the next resolveMovement applies
    // once.
    extraVelX = hitEvent[2] << 8;
  }

  public final int sideContact(Sprite sprite, int sides) {
    // Side bits: 4 front, 8 back, 1 and 2 vertical, 0x10 test even when not approaching. It
    // returns 0 at once unless bit 1, 2 or 4 is set.
    int result = 0;
    if ((sides & 7) == 0)
      return 0;
    sprite.fillBox(1, sharedBoxA);
    fillBox(1, sharedBoxB);
    boolean always = (sides & 0x10) != 0;
    if ((sides & 4) == 4) {
      boolean moving;
      int otherEdge;
      int ownEdge;
      // Which rect edge is front depends on facing. The approach test fails when the two are not
      // closing on each other along x.
      if (!hasFlag(0x80000001)) {
        moving = !(sprite.velX >= 0 && velX <= 0 || sprite.posX < posX);
        otherEdge = 0;
        ownEdge = 2;
      } else {
        moving = !(sprite.velX <= 0 && velX >= 0 || sprite.posX > posX);
        otherEdge = 2;
        ownEdge = 0;
      }
      if (always || moving) {
        // While closing, both leading edges are pushed out by one tick of velocity before the
        // overlap test and restored after it, which keeps sharedBoxA and sharedBoxB equal to the
        // filled rects.
        if (moving) {
          sharedBoxA[otherEdge] += sprite.velX >> 8;
          sharedBoxB[ownEdge] += velX >> 8;
        }
        if (Indicator.rectsOverlap(sharedBoxA, sharedBoxB))
          result = 4;
        if (moving) {
          sharedBoxA[otherEdge] -= sprite.velX >> 8;
          sharedBoxB[ownEdge] -= velX >> 8;
        }
      }
    }
    if ((sides & 8) == 8) {
      boolean moving;
      int otherEdge;
      int ownEdge;
      if (!hasFlag(0x80000001)) {
        moving = !(sprite.velX <= 0 && velX >= 0 || sprite.posX > posX);
        otherEdge = 2;
        ownEdge = 0;
      } else {
        moving = !(sprite.velX >= 0 && velX <= 0 || sprite.posX < posX);
        otherEdge = 0;
        ownEdge = 2;
      }
      if (always || moving) {
        if (moving) {
          sharedBoxA[otherEdge] += sprite.velX >> 8;
          sharedBoxB[ownEdge] += velX >> 8;
        }
        if (Indicator.rectsOverlap(sharedBoxA, sharedBoxB))
          result |= 8;
        if (moving) {
          sharedBoxA[otherEdge] -= sprite.velX >> 8;
          sharedBoxB[ownEdge] -= velX >> 8;
        }
      }
    }
    if ((sides & 1) == 1) {
      // The approach test compares this sprite's vertical centre with the other's bottom edge,
      // along with the two y velocities.
      boolean moving = !(sprite.velY <= 0 && velY >= 0
          || (posY >> 8) + (box[1] + box[3]) / 2 < (sprite.posY >> 8) + sprite.box[3]);
      if (always || moving) {
        if (moving) {
          sharedBoxA[3] += sprite.velY >> 8;
          sharedBoxB[1] += velY >> 8;
        }
        if (Indicator.rectsOverlap(sharedBoxA, sharedBoxB))
          result |= 1;
        if (moving) {
          sharedBoxA[3] -= sprite.velY >> 8;
          sharedBoxB[1] -= velY >> 8;
        }
      }
    }
    if ((sides & 2) == 2) {
      boolean moving = !(sprite.velY >= 0 && velY <= 0
          || (posY >> 8) + (box[3] + box[1]) / 2 > (sprite.posY >> 8) + sprite.box[1]);
      if (always || moving) {
        if (moving) {
          sharedBoxA[1] += sprite.velY >> 8;
          sharedBoxB[3] += velY >> 8;
        }
        if (Indicator.rectsOverlap(sharedBoxA, sharedBoxB))
          result |= 2;
        if (moving) {
          sharedBoxA[1] -= sprite.velY >> 8;
          sharedBoxB[3] -= velY >> 8;
        }
      }
    }
    return result;
  }

  public final boolean isWithinRange(int distance) {
    // True while moving away from resetX and still less than distance px from it; a sprite that is
    // not moving is never in range. Example: resetX 100 px, distance 50, moving right: true until
    // x reaches 150 px.
    if (velX > 0 && posX < resetX + (distance << 8) || velX < 0 && posX > resetX - (distance << 8))
      return true;
    return false;
  }

  public final boolean isNearPlayer(int range, boolean facingOnly) {
    Sprite sprite = Game.player;
    int ownX = posX >> 8;
    int ownY = posY >> 8;
    int playerX = sprite.posX >> 8;
    int playerY = sprite.posY >> 8;
    // The line-of-sight origin sits 30 px above this sprite's position.
    ownY -= 30;
    // With facingOnly, the player has to be on the side this sprite faces.
    if (facingOnly && ownX > playerX != hasFlag(0x80000001))
      return false;
    // A vertical gap of 63 px or more rules the player out before any tile sampling.
    if (Math.abs(playerY - ownY) >= 63)
      return false;
    // Sight needs a clear line to the player's y offset by either record field 3 or field 1.
    if (!lineClear(ownX, ownY, playerX, playerY + sprite.readData(3))
        && !lineClear(ownX, ownY, playerX, playerY + sprite.readData(1)))
      return false;
    if (Math.abs(ownX - playerX) <= range)
      return true;
    return false;
  }

  public final boolean insideBounds() {
    fillBox(1, sharedBoxA);
    if (Indicator.rectsOverlap(sharedBoxA, Game.viewBounds))
      return true;
    return false;
  }

  public final Sprite spawnHitEffect(Sprite sprite, Sprite sprite1) {
    sprite1.fillBox(1, sharedBoxA);
    // x is the struck body's edge nearest the attacker: its left edge when the attacker moves
    // right. y is the middle of the attacker's hit rect, since (top + bottom) << 7 is their
    // average in 8.8; top 10 and bottom 30 give 20 px.
    int hitX = (sprite.velX > 0 ? sharedBoxA[0] : sharedBoxA[2]) << 8;
    sprite.fillBox(2, sharedBoxA);
    int hitY = sharedBoxA[1] + sharedBoxA[3] << 7;
    // Class 7 is spawned with the action stored in hitHistory[6] and drawn on layer 100.
    Sprite effect = spawnAt(7, hitHistory[6], hitX, hitY, hasFlag(0x80000001));
    effect.layer = 100;
    return effect;
  }

  public final void inheritSpeed(Sprite sprite) {
    int speedX = sprite.hitHistory[7];
    // The other sprite's stored speed is signed by that sprite's facing and becomes an 8.8
    // impulse.
    speedX = sprite.facing() != 1 ? -speedX : speedX;
    extraVelX = speedX << 8;
  }

  public final void addLabel(int value, String s, byte style) {
    // With no text, the label shows the negated value, so damage 14 reads "-14". Age starts at 0.
    String label[] = {
        s != null ? s : String.valueOf(-value), String.valueOf(0), String.valueOf(style)
    };
    labels.addElement(label);
  }

  public final void drawLabels(Graphics g, int drawX, int drawY) {
    // Each call draws every label and ages it by one. A label whose age reaches 10 is dropped;
    // otherwise it is reinserted at the same index to keep the order.
    for (int index = 0; index < labels.size(); index++) {
      String label[] = (String[])labels.elementAt(index);
      int age = Integer.parseInt(label[1]);
      int style = Integer.parseInt(label[2]);
      // Numbers starting with "-" rise 2 px per age above the body top. They are centred at 8 px
      // per character for style 0 and 9 px otherwise: "-14" in style 0 is 24 px wide, so it starts
      // 12 px left of drawX.
      if (label[0].startsWith("-")) {
        age++;
        if (style == 0) {
          int halfWidth = String.valueOf(label[0]).length() * 8 >> 1;
          Indicator.drawNumberString(g, Game.smallDigits, String.valueOf(label[0]), new int[] {
              0, drawX - halfWidth, drawY + box[1] - 2 * age - 7, halfWidth << 1, 7
          });
        } else {
          int halfWidth = String.valueOf(label[0]).length() * 9 >> 1;
          Indicator.drawNumberString(g, Game.largeDigits, String.valueOf(label[0]), new int[] {
              0, drawX - halfWidth, drawY + box[1] - 2 * age - 10, halfWidth << 1, 10
          });
        }
      } else if (++age > 0) {
        Game.drawText(label[0], 120, 180 - age * 2, 0xf3d55e, 0, 33);
      }
      labels.removeElementAt(index);
      if (age < 10) {
        label[1] = String.valueOf(age);
        label[2] = String.valueOf(style);
        labels.insertElementAt(label, index);
      } else {
        // After a removal the next label has moved into this index, so the index steps back to
        // avoid skipping it.
        index--;
      }
    }
  }

  public final void resetMotion() {
    moveFlags = 0;
    extraVelX = 0;
    extraVelY = 0;
    collisionFlags = 0;
    // Clearing collisionFlags and the bounds means the next move starts with no clip state carried
    // over.
    setBound(null);
  }

  public final void setBound(short bounds[]) {
    if (bounds == null) {
      // ±32767 are the short limits, so slideAlong's bound check can never trigger.
      moveBounds[0] = -32767;
      moveBounds[1] = -32767;
      moveBounds[2] = 32767;
      moveBounds[3] = 32767;
      hasBounds = false;
    } else {
      // The caller's values are copied, so later edits to that array do not move the bounds.
      System.arraycopy(bounds, 0, moveBounds, 0, 4);
      hasBounds = true;
    }
  }

  private void saveStartBox() {
    fillBox(1, startBox);
  }

  public final void move() {
    // With bit 0x1000000, the sweep through tiles limits the motion, and checkTerrain runs on the
    // body rect shifted by the resulting step. Without it, the raw velocity is taken as the step
    // and no terrain sensors update.
    if ((moveFlags & 0x1000000) != 0) {
      saveStartBox();
      resolveMovement();
      fillBox(1, sharedBoxA);
      if (pendingX != 0) {
        sharedBoxA[0] += scaleSpeed(pendingX) >> 8;
        sharedBoxA[2] += scaleSpeed(pendingX) >> 8;
      }
      if (pendingY != 0) {
        sharedBoxA[1] += scaleSpeed(pendingY) >> 8;
        sharedBoxA[3] += scaleSpeed(pendingY) >> 8;
      }
      checkTerrain(sharedBoxA, facing());
    } else {
      collisionFlags = 0;
      pendingX = scaleSpeed(velX);
      pendingY = scaleSpeed(velY);
    }
    // While a one-way tile is involved, the vertical step ignores the sweep's clip.
    if (passThrough)
      pendingY = scaleSpeed(velY);
    // Contact with the partner and the player's push/pull target runs only while Game option 1 is
    // enabled.
    if (Game.isEnabled((byte)1)) {
      checkAboveBlock();
      checkSideBlock();
    }
    applyDrift();
  }

  public final void applyDrift() {
    // Bit 0x20 freezes the sprite: neither position nor velocity changes. Position moves before
    // velocity, so acceleration affects the next tick.
    if ((moveFlags & 0x20) == 0) {
      posX += scaleSpeed(pendingX);
      posY += scaleSpeed(pendingY);
      velX += scaleSpeed(accelX);
      velY += scaleSpeed(accelY);
      posX += scaleSpeed(drift);
    }
  }

  public final void step() {
    // Plain integration without pending steps, drift or the freeze bit.
    posX += scaleSpeed(velX);
    posY += scaleSpeed(velY);
    velX += scaleSpeed(accelX);
    velY += scaleSpeed(accelY);
  }

  public final void resolveMovement() {
    collisionFlags = 0;
    // A zero-width or zero-height start box skips collision handling and leaves the pending motion
    // as it was.
    if (startBox[0] == startBox[2] || startBox[1] == startBox[3])
      return;
    int moveX = velX + extraVelX;
    int moveY = velY + extraVelY;
    // With bit 1 and no vertical speed, a 20 px probe (down unless facingLeft) checks for a
    // surface.
    if (velY == 0 && (moveFlags & 1) != 0) {
      collisionFlags |= 1;
      moveY = facingLeft ? -20 << 8 : 20 << 8;
    }
    // The leading x and y edges are chosen from the direction of motion; a motion of zero counts
    // as right or down.
    int edgeX = moveX >= 0 ? 2 : 0;
    int edgeY = moveY >= 0 ? 3 : 1;
    System.arraycopy(startBox, 0, targetBox, 0, 4);
    targetBox[edgeX] += moveX >> 8;
    targetBox[edgeY] += moveY >> 8;
    int slideFlags = slideAlong(startBox, targetBox, edgeX, edgeY);
    collisionFlags |= slideFlags;
    int deltaX = targetBox[edgeX] - startBox[edgeX];
    int deltaY = targetBox[edgeY] - startBox[edgeY];
    // With bit 0x10, a clipped move keeps its direction. ratio = intended / achieved, where 256
    // means nothing was clipped. If both axes were cut, the less-cut axis is scaled by the
    // stronger cut. Example: moveX 10 px with deltaX 5 gives 512, moveY 8 px with deltaY 2 gives
    // 1024, so deltaX becomes 2560 / 1024 = 2. Otherwise all motion stops.
    if ((moveFlags & 0x10) != 0 && (collisionFlags & 0xc) != 0) {
      if (deltaX != 0) {
        if (deltaY == 0)
          deltaX = 0;
        else {
          int ratioX = moveX / deltaX;
          int ratioY = moveY / deltaY;
          if (ratioX > 256 && ratioY > 256) {
            if (ratioX < ratioY)
              deltaX = moveX / ratioY;
            else if (ratioX > ratioY)
              deltaY = moveY / ratioX;
          } else
            deltaY = deltaX = 0;
        }
      } else
        deltaY = 0;
    }
    // If the probe went its full distance with nothing found and bit 8 is set, the sprite stops
    // and bit 2 replaces bit 1. If the probe was clipped, bit 1 is cleared.
    if ((collisionFlags & 1) != 0)
      if (deltaY == moveY >> 8) {
        if ((moveFlags & 8) != 0) {
          deltaY = 0;
          deltaX = 0;
          collisionFlags &= -2;
          collisionFlags |= 2;
        }
      } else
        collisionFlags &= -2;
    // When falling or still, the origin is dropped onto any height tile at the destination, one
    // pixel above the ground value. Example: posY 100, deltaY 3, ground 101: deltaY becomes 3 +
    // 101 - 103 - 1 = 0.
    if (velY >= 0) {
      int targetY = (posY >> 8) + deltaY;
      int ground = groundY((posX >> 8) + deltaX, targetY);
      if (ground >= 0) {
        deltaY += ground - targetY - 1;
        collisionFlags |= 8;
      }
    }
    // A clipped axis gets its whole-pixel result. An unclipped one keeps the full 8.8 move, so its
    // fraction is not lost.
    pendingX = moveX >> 8 != deltaX ? deltaX << 8 : moveX;
    pendingY = moveY >> 8 != deltaY ? deltaY << 8 : moveY;
    extraVelX = 0;
    extraVelY = 0;
  }

  // walks the tiles swept by the moving box edges and clips the target box
  public final int slideAlong(short from[], short to[], int edgeX, int edgeY) {
    // Box values are in pixels and tiles are 16 px (>> 4). stepX and stepY are ±1 toward the
    // leading edges. Columns run from the trailing x edge to the target. Rows are tested for
    // floors only beyond the leading y edge, and for walls only once the column is past the
    // leading x edge.
    int result = 0;
    if (to[edgeX] == from[edgeX] && to[edgeY] == from[edgeY])
      return 0;
    // The bounds are applied before the tile walk, so a tile can clip the edge further but not
    // past a bound.
    if (hasBounds) {
      if (to[edgeX] < moveBounds[0] || to[edgeX] > moveBounds[2]) {
        to[edgeX] = moveBounds[edgeX];
        result = 4;
      }
      if (to[edgeY] < moveBounds[1] || to[edgeY] > moveBounds[3]) {
        to[edgeY] = moveBounds[edgeY];
        result |= 8;
      }
    }
    int fromX = from[edgeX] >> 4;
    int fromY = from[edgeY] >> 4;
    int backX = from[2 - edgeX] >> 4;
    int backY = from[4 - edgeY] >> 4;
    int toX = to[edgeX] >> 4;
    int toY = to[edgeY] >> 4;
    int stepX = edgeX - 1;
    int stepY = edgeY - 2;
    boolean inRange = fromY == toY;
    int col = inRange ? fromX + stepX : backX;
    int colEnd = toX + stepX;
    int rowEnd = toY + stepY;
    while (col != colEnd) {
      if (!inRange)
        inRange = col == fromX + stepX;
      boolean checkFloor = !inRange;
      int row = inRange ? backY : fromY + stepY;
      while (row != rowEnd) {
        if (!checkFloor)
          checkFloor = row == fromY + stepY;
        int flagsHere = tileFlags(col, row);
        // A one-way tile in the next row sets passThrough even without a floor hit.
        if ((tileFlags(col, row + stepY) & 0x200) != 0)
          passThrough = true;
        // A floor hit clips the y edge and shortens the row range for later columns. A one-way
        // floor met while moving up sets passThrough instead of clipping.
        if (checkFloor && (flagsHere & 8) != 0) {
          result |= 8;
          if (stepY == -1 && (flagsHere & 0x200) != 0) {
            passThrough = true;
          } else {
            passThrough = false;
            to[edgeY] = (short)((row + perpX[edgeY] << 4) + perpY[edgeY]);
            rowEnd = row + stepY;
          }
          break;
        }
        // The first wall found clips the x edge and ends the walk.
        if (inRange && (flagsHere & 4) != 0) {
          to[edgeX] = (short)((col + perpX[edgeX] << 4) + perpY[edgeX]);
          return result | 4;
        }
        row += stepY;
      }
      col += stepX;
    }
    return result;
  }

  public final int tileFlags(int col, int row) {
    int attrBit = 1 << TileMap2.getTileAttr(col, row);
    // Rewritten on every call: attribute value 1 (bit 2) counts as a wall only for class 11.
    wallMask = classId != 11 ? wallMask & -3 : wallMask | 2;
    // Result bits: 4 wall, 8 floor, 0x200 one-way.
    int result = (attrBit & wallMask) == 0 ? 0 : 4;
    if ((attrBit & floorMask) != 0)
      result |= 8;
    if ((attrBit & oneWayMask) != 0)
      result |= 0x200;
    return result;
  }

  public final int groundY(int x, int y) {
    // Returns the ground height in pixels at x near y, or -1. Attributes in mask 0x13f0 have a
    // height. If the tile at y has none, the tile at y+1 is tried. For attribute 7 (bit 0x80), the
    // tile above is used when it has a height.
    int col = x >> 4;
    int row = y >> 4;
    int attr = TileMap2.getTileAttr(col, row);
    int attrBit = 1 << attr;
    if ((attrBit & 0x13f0) == 0) {
      row = y + 1 >> 4;
      attr = TileMap2.getTileAttr(col, row);
      attrBit = 1 << attr;
      if ((attrBit & 0x13f0) == 0)
        return -1;
    } else if ((attrBit & 0x80) != 0) {
      row--;
      attr = TileMap2.getTileAttr(col, row);
      attrBit = 1 << attr;
      if ((attrBit & 0x13f0) == 0) {
        row++;
        attr = TileMap2.getTileAttr(col, row);
        attrBit = 1 << attr;
      }
    }
    int result;
    if ((attrBit & 0x1370) != 0) {
      // slope tiles: height depends on the position inside the tile
      int inTile = x & 0xf;
      // The slope direction comes from bit 0x80 of the last attribute read; without it, the offset
      // within the tile is mirrored and bit 0x40 is set.
      if ((TileMap2.lastAttr & 0x80) == 0) {
        inTile = 16 - inTile;
        collisionFlags |= 0x40;
      } else {
        collisionFlags |= 0x80;
      }
      // Attributes 4..6 rise across three tiles. Example: attribute 5, offset 8, row 10: 176 - (16
      // + 8) / 3 = 168.
      if ((attrBit & 0x70) != 0) {
        result = ((row + 1) << 4) - (((6 - attr) << 4) + inTile) / 3;
        return result;
      }
      // Attributes 8 and 9 rise across two tiles and set bit 0x100.
      if ((attrBit & 0x300) != 0) {
        result = ((row + 1) << 4) - (((9 - attr) << 4) + inTile) / 2;
        collisionFlags |= 0x100;
        return result;
      }
      // The remaining height tile (attribute 12) rises one pixel per pixel. Attribute 7 falls
      // through to the tile's top edge.
      result = ((row + 1) << 4) - inTile;
    } else {
      result = row << 4;
    }
    return result;
  }

  public final void dropToGround() {
    // A 100 px downward step in one move. On the collision path the sweep clips it at the first
    // floor, and velY is zeroed after.
    velY = 100 << 8;
    move();
    velY = 0;
  }

  public final void clearStatus() {
    deadly = false;
    wallAhead = false;
    wallBehind = false;
    ceilingAbove = false;
    onGround = false;
    groundCenter = false;
    groundAhead = false;
    groundBehind = false;
    ledgeBelow = false;
    ledgeAhead = false;
    wallRunAhead = false;
    pursuing = false;
    ladderAtHead = false;
    ladderBelow = false;
    bounced = false;
    turned = false;
  }

  public final void checkTerrain(short bounds[], int dir) {
    clearStatus();
    // The body bottom has to be inside the map's inner rows. Otherwise every sensor stays false
    // except deadly. dir must be ±1 because it is also used as a cell offset.
    if (bounds[3] < TileMap2.mapPixelHeight - 1 && bounds[3] >= 1) {
      // Clamping the top modifies the caller's array.
      if (bounds[1] < 1)
        bounds[1] = 1;
      // The map edges act as walls: ahead or behind depending on dir.
      if (bounds[0] <= 1) {
        if (dir > 0)
          wallBehind = true;
        else
          wallAhead = true;
      }
      if (bounds[2] >= TileMap2.mapPixelWidth - 1) {
        if (dir < 0)
          wallBehind = true;
        else
          wallAhead = true;
      }
      int left = bounds[0] / 16;
      int right = bounds[2] / 16;
      int top = bounds[1] / 16;
      int bottom = bounds[3] / 16;
      // Tile indices: body edges, the body centre, and the cells one pixel outside each edge.
      int centerCol = (bounds[0] + bounds[2]) / 32;
      int centerRow = (bounds[1] + bounds[3]) / 32;
      int outLeft = (bounds[0] - 1) / 16;
      int outRight = (bounds[2] + 1) / 16;
      int outTop = (bounds[1] - 1) / 16;
      int outBottom = (bounds[3] + 1) / 16;
      int front;
      int back;
      int frontOut;
      int backOut;
      int edge;
      if (dir > 0) {
        front = right;
        back = left;
        frontOut = outRight;
        backOut = outLeft;
        edge = 15;
      } else {
        front = left;
        back = right;
        frontOut = outLeft;
        backOut = outRight;
        edge = 0;
      }
      int topRowStart = top * TileMap2.mapCols;
      int bottomRowStart = bottom * TileMap2.mapCols;
      // Attribute 14 under the centre marks the sprite deadly and skips every other sensor.
      if ((TileMap2.attrLayer[bottomRowStart + centerCol] & 0x3f) == 14) {
        deadly = true;
        return;
      }
      int cell = bottomRowStart + front;
      // Attribute 3 at the front foot, with a solid cell beyond it, reports a wall run ending at
      // that tile's front pixel.
      if ((TileMap2.attrLayer[cell] & 0x3f) == 3 && (TileMap2.attrLayer[cell + dir] & 0x7f) >= 10) {
        wallRunAhead = true;
        wallRunX = front * 16 + edge << 8;
      }
      // column in front of the box
      cell = topRowStart + frontOut;
      // Any solid cell (attribute ≥ 10) in the column just ahead, from the top row to the bottom
      // row, means a wall ahead.
      int row = top - 1;
      while (row != bottom) {
        row++;
        if ((TileMap2.attrLayer[cell] & 0x7f) >= 10)
          wallAhead = true;
        cell += TileMap2.mapCols;
      }
      cell = topRowStart + frontOut;
      row = top - 1;
      while (row != centerRow) {
        row++;
        byte attr = TileMap2.attrLayer[cell];
        // An attribute 11 or 16 cell in that column's upper half, with an open cell above it,
        // gives stop coordinates at the tile's top front. Only attribute 11 also sets ledgeAhead.
        if ((attr & 0x3f) == 11) {
          if ((TileMap2.attrLayer[cell - TileMap2.mapCols] & 0x7f) < 10) {
            ledgeAhead = true;
            stopX = front * 16 + edge << 8;
            stopY = row * 16 - 1 << 8;
          }
        } else if ((attr & 0x3f) == 16 && (TileMap2.attrLayer[cell - TileMap2.mapCols] & 0x7f) < 10) {
          stopX = front * 16 + edge << 8;
          stopY = row * 16 - 1 << 8;
        }
        cell += TileMap2.mapCols;
      }
      // row under the box, from front to back
      cell = bottomRowStart + front;
      // If the pixel below the body is in the next row, that row is the one scanned.
      if (outBottom > bottom)
        cell += TileMap2.mapCols;
      // Starting at front+dir and stepping first visits every column from front to back inclusive.
      int col = front + dir;
      while (col != back) {
        col -= dir;
        byte attr = TileMap2.attrLayer[cell];
        if ((attr & 0x3f) == 11) {
          ledgeBelow = true;
          wallDir = (TileMap2.attrLayer[cell + dir] & 0x3f) < 10 ? -dir : dir;
          wallY = outBottom * 16 - 1 << 8;
          wallX = col * 16 + (wallDir > 0 ? -1 : 16) << 8;
        }
        if ((attr & 0x3f) == 2) {
          ladderBelow = true;
          stopX = col * 16 + 8 << 8;
          stopY = bottom * 16 + 16 - 1 << 8;
        }
        // Solid or in-tile height attributes count as ground unless passThrough is set.
        if (((attr & 0x7f) >= 10 || isSolidType(attr)) && !passThrough) {
          onGround = true;
          if (col == front)
            groundAhead = true;
          if (col == back)
            groundBehind = true;
          if (col == centerCol)
            groundCenter = true;
          if ((attr & 0x3f) == 14)
            deadly = true;
        }
        cell -= dir;
      }
      // column behind the box
      cell = topRowStart + backOut;
      // Any solid cell in the column just behind means a wall behind.
      row = top - 1;
      while (row != bottom) {
        row++;
        if ((TileMap2.attrLayer[cell] & 0x7f) >= 10)
          wallBehind = true;
        cell += TileMap2.mapCols;
      }
      int lastRow;
      // The loop leaves lastRow equal to bottom.
      for (lastRow = top - 1; lastRow != bottom; lastRow++)
        ;
      // row above the box, from front to back
      int aboveCell = topRowStart + front;
      int topCell = topRowStart + front;
      // If the pixel above the body is in the row above, that row is checked for ceilings.
      if (outTop < top)
        aboveCell -= TileMap2.mapCols;
      col = front + dir;
      while (col != back) {
        col -= dir;
        byte above = TileMap2.attrLayer[aboveCell];
        byte inside = TileMap2.attrLayer[topCell];
        // Attribute 11 above, with a solid cell beyond it, reports a ledge to climb at that cell's
        // edge.
        if ((above & 0x3f) == 11 && (TileMap2.attrLayer[aboveCell + dir] & 0x3f) >= 10 && col != back) {
          ledgeAhead = true;
          stopY = outTop * 16 - 1 << 8;
          stopX = col * 16 + (dir > 0 ? -1 : 16) << 8;
        }
        if ((inside & 0x3f) == 2) {
          ladderAtHead = true;
          stopX = col * 16 + 8 << 8;
          stopY = (lastRow + 1) * 16 - 1 << 8;
        }
        // Any solid attribute other than 17 counts as a ceiling.
        if ((above & 0x7f) >= 10 && (above & 0x7f) != 17)
          ceilingAbove = true;
        aboveCell -= dir;
        topCell -= dir;
      }
      // A ledge is dropped when the ceiling continues beyond the last scanned cell.
      if (ceilingAbove && ledgeAhead && (TileMap2.attrLayer[aboveCell + dir] & 0x7f) >= 10)
        ledgeAhead = false;
      return;
    }
    deadly = true;
  }

  private static boolean isSolidType(int attr) {
    // Attributes 4..9 count as ground in checkTerrain even though they are below the solid
    // threshold of 10.
    return (attr & 0x3f) >= 4 && (attr & 0x3f) <= 9;
  }

  public final int edgeX(short ownEdge, Sprite sprite, short otherEdge) {
    // Returns an 8.8 posX that puts this sprite's ownEdge on the other sprite's otherEdge.
    // Example: other at 200 px, its edge -8, own edge 6: 186 px, so both edges sit at 192.
    return (sprite.posX + ((sprite.box[otherEdge] - box[ownEdge]) << 8));
  }

  public final int gapTo(Sprite sprite) {
    // Picks front or back edges (8 or 9) from each sprite's isBehind result.
    short ownEdge = !isBehind(sprite) ? (short)9 : (short)8;
    short otherEdge = !sprite.isBehind(this) ? (short)9 : (short)8;
    return edgeX(ownEdge, sprite, otherEdge);
  }

  public final boolean overlapsRect(int x, int y, short rect[], int margin) {
    // A zero-width rect never overlaps.
    if (rect[0] == rect[2])
      return false;
    copyBox(1, sharedBoxA);
    short ownBox[] = sharedBoxA;
    int dx = x - posX >> 8;
    int dy = y - posY >> 8;
    // The rect is relative to (x, y) and the body is grown by margin on every side. The
    // comparisons are inclusive, so edges that only touch still count.
    if (dx + rect[0] <= ownBox[2] + margin && dy + rect[1] <= ownBox[3] + margin
        && dx + rect[2] >= ownBox[0] - margin && dy + rect[3] >= ownBox[1] - margin)
      return true;
    else
      return false;
  }

  public final Sprite findActorAt(int reach, int wantedClass) {
    for (int index = Game.firstSprite; index >= 0; index = Game.nextSprite[index]) {
      Sprite sprite = Game.pool[index];
      // (reach ^ dx) >= 0 keeps only sprites on the side given by reach's sign; a reach of 0 keeps
      // dx ≥ 0. Candidates must also have type bit 4, bit 8, and the wanted class or -1.
      if (sprite.matchesType(4) && sprite != this && (reach ^ sprite.posX - posX) >= 0
          && sprite.hasFlag(0x80000008) && (sprite.classId == wantedClass || wantedClass == -1)) {
        fillBox(1, sharedBoxA);
        sprite.fillBox(1, sharedBoxB);
        // The body is stretched by reach on that side only before the overlap test.
        if (reach <= 0) {
          sharedBoxA[0] += reach;
        } else {
          sharedBoxA[2] += reach;
        }
        if (Indicator.rectsOverlap(sharedBoxA, sharedBoxB))
          return sprite;
      }
    }

    return null;
  }

  public static Sprite spawn(int sourceId, int x, int y, boolean flipped) {
    // The class comes from field 0 of the source record and is set in Game before obtainSprite is
    // called.
    Game.spawnClass = readBaseData(sourceId);
    Sprite spawned = Game.obtainSprite(-1, true);
    Sprite source = null;
    if (Game.actorSlots[sourceId] != -1)
      source = Game.pool[Game.actorSlots[sourceId]];
    spawned.posX = x;
    spawned.posY = y;
    spawned.classId = Game.spawnClass;
    // A loaded source supplies its live action; otherwise record field 7 is used.
    spawned.actionId = source != null ? source.actionId : Game.actorData[Game.actorOffsets[sourceId] + 7];
    spawned.group = -1;
    spawned.animId = spawned.classId >= 0 ? Game.classAnims[spawned.classId] : -1;
    spawned.setFacing(flipped ? -1 : 1);
    // reset sets sourceId to -1, so sourceId has to be assigned after it.
    spawned.reset();
    spawned.sourceId = sourceId;
    if (spawned.actionId != -1)
      spawned.playAction(spawned.actionId);
    // Bit 4 marks spawns made from a source record; spawnAt does not set it.
    spawned.setFlag(0x80000008);
    spawned.setFlag(0x80000004);
    return spawned;
  }

  /**
   * Positions are 8.8. No source record is tied to the spawned sprite.
   */
  public static Sprite spawnAt(int newClass, int action, int x, int y, boolean flipped) {
    Game.spawnClass = newClass;
    Sprite spawned = Game.obtainSprite(-1, true);
    spawned.posX = x;
    spawned.posY = y;
    spawned.classId = newClass;
    spawned.actionId = action;
    spawned.group = -1;
    spawned.animId = newClass >= 0 ? Game.classAnims[spawned.classId] : -1;
    spawned.setFacing(flipped ? -1 : 1);
    spawned.reset();
    if (action != -1)
      spawned.playAction(action);
    spawned.setFlag(0x80000008);
    return spawned;
  }

  public final Sprite findNearest(int wantedClass, int typeMask, int maxDistance, int dirX, int dirY) {
    Sprite nearest = null;
    // A maxDistance of 0 or less means no limit.
    int best = maxDistance > 0 ? maxDistance : Integer.MAX_VALUE;
    int minX = 0;
    int maxX = 0;
    int minY = 0;
    int maxY = 0;
    // A positive dirX keeps only candidates with dx > 0, a negative one only dx < 0, and 0 allows
    // either; dirY works the same way.
    if (dirX >= 0)
      maxX = Integer.MAX_VALUE;
    if (dirX <= 0)
      minX = Integer.MIN_VALUE;
    if (dirY >= 0)
      maxY = Integer.MAX_VALUE;
    if (dirY <= 0)
      minY = Integer.MIN_VALUE;
    for (int index = Game.firstSprite; index >= 0; index = Game.nextSprite[index]) {
      Sprite candidate = Game.pool[index];
      // A candidate qualifies by exact class or by any shared type bit.
      if (candidate.classId != wantedClass && (typeMask & Game.classTypes[candidate.classId]) == 0)
        continue;
      int dx = candidate.posX - posX;
      int dy = candidate.posY - posY;
      if (dx > minX && dx < maxX && dy > minY && dy < maxY) {
        int distance = Indicator.approxHypot(dx >> 8, dy >> 8);
        if (distance < best) {
          nearest = candidate;
          best = distance;
        }
      }
    }

    return nearest;
  }

  public final boolean bumpWith(Sprite sprite) {
    if (sprite == null)
      return false;
    // Returns true whenever sprite is non-null. The flags bits request the kind of contact: 2 land
    // on top while falling, 1 bounce off the underside while rising, 4 and 8 side pushes chosen by
    // facing. Bits 2, 4 and 8 are cleared when used.
    blockedBelow = blockedRight = blockedAbove = blockedLeft = -1;
    int dy = posY - sprite.posY >> 8;
    sprite.copyBox(1, sharedBoxA);
    short otherBox[] = sharedBoxA;
    if (velY > 0) {
      if ((flags & 2) != 0) {
        flags &= -3;
        posY = sprite.posY + (otherBox[1] << 8);
        blockedBelow = 10;
        pendingX = 0;
        velX = 0;
        pendingY = 0;
        velY = 0;
        accelY = 0;
        return true;
      }
    } else if (velY < 0) {
      if ((flags & 1) != 0) {
        posY = sprite.posY + (otherBox[3] << 8);
        blockedBelow = 10;
        velY = pendingY = -velY;
        blockedAbove = 10;
        return true;
      }
    } else if (dy + box[3] == otherBox[1]) {
      blockedBelow = 10;
      return true;
    } else if (dy + box[1] == otherBox[3]) {
      blockedAbove = 10;
      return true;
    }
    if ((flags & 4) != 0) {
      flags &= -5;
      if (hasFlag(0x80000001))
        blockedLeft = 10;
      else
        blockedRight = 10;
      if (blockedLeft == 10) {
        // Side contacts snap the body flush against the other's edge, one pixel clear, and stop
        // horizontal motion.
        posX = sprite.posX + (sprite.box[2] - box[0] << 8);
        posX += 256;
      } else {
        if (blockedRight != 10)
          return true;
        posX = sprite.posX + (sprite.box[0] - box[2] << 8);
        posX -= 256;
      }
      pendingX = 0;
      velX = 0;
      return true;
    }
    if ((flags & 8) != 0) {
      flags &= -9;
      if (!hasFlag(0x80000001))
        blockedLeft = 10;
      else
        blockedRight = 10;
      if (blockedLeft == 10) {
        posX = sprite.posX + (sprite.box[2] - box[0] << 8);
        posX += 256;
      } else {
        if (blockedRight != 10)
          return true;
        posX = sprite.posX + (sprite.box[0] - box[2] << 8);
        posX -= 256;
      }
      pendingX = 0;
      velX = 0;
      return true;
    }
    return true;
  }

  public final boolean tickCounter(int period) {
    // Returns true on every period-th call. Example: period 3 gives false, false, true. A negative
    // count restarts the period.
    if (tickCount < 0)
      tickCount = 0;
    if (++tickCount < period)
      return false;
    tickCount = 0;
    return true;
  }

  // returns the actor id hit, -1 when blocked by a wall or the view edge, -2 when nothing was hit
  public final int traceHit(int fromX, int fromY, int toX, int toY, boolean checkActors) {
    // Returns the actor id hit, or a negative code. The ray moves in about 2 px steps: steps =
    // (max axis distance / 2) >> 8. Example: a 40 px by 10 px ray takes 20 steps of 512 (2 px) in
    // x. With 0 steps nothing is sampled and -2 comes back.
    int stepX = 0;
    int stepY = 0;
    int lastCol = -1;
    int lastRow = -1;
    int result = -2;
    int steps = Math.max(Math.abs(toX - fromX), Math.abs(toY - fromY)) / 2 >> 8;
    if (steps > 0) {
      stepX = (toX - fromX) / steps;
      stepY = (toY - fromY) / steps;
    }
    for (int step = 0; step < steps; step++) {
      int col = (fromX >> 8) / 16;
      int row = (fromY >> 8) / 16;
      // Tile and view checks run only on entering a new cell. The view rect is 240 by 320 px from
      // Game.viewX/viewY, and a point on its edge counts as outside.
      if (col != lastCol || row != lastRow) {
        if (TileMap2.getTileAttr(col, row) >= 10 || (fromX >> 8) <= Game.viewX
            || (fromX >> 8) >= Game.viewX + 240 || (fromY >> 8) <= Game.viewY
            || (fromY >> 8) >= Game.viewY + 320) {
          result = -1;
          break;
        }
        lastCol = col;
        lastRow = row;
      }
      if (checkActors) {
        for (int index = Game.firstSprite; index >= 0; index = Game.nextSprite[index]) {
          Sprite sprite = Game.pool[index];
          // An actor is hit when the point is inside its body rect, whose bottom is extended by
          // one pixel. Only type bit 8 and never this sprite.
          if (!sprite.matchesType(8) || sprite == this || fromX < sprite.posX + (sprite.box[0] << 8)
              || fromX > sprite.posX + (sprite.box[2] << 8)
              || fromY < sprite.posY + (sprite.box[1] << 8)
              || fromY > sprite.posY + ((sprite.box[3] + 1) << 8))
            continue;
          traceX = fromX;
          traceY = fromY;
          return sprite.actorId;
        }

      }
      fromX += stepX;
      fromY += stepY;
    }

    traceX = fromX;
    traceY = fromY;
    return result;
  }

  public final Sprite pickTarget(int dirX, int dirY, boolean checkActors, int traceEffect) {
    if (dirX == 0 && dirY == 0)
      return null;
    fillBox(1, sharedBoxA);
    // The body centre in 8.8, since (a + b) << 7 is the average shifted by 8.
    int centerX = sharedBoxA[0] + sharedBoxA[2] << 7;
    int centerY = sharedBoxA[1] + sharedBoxA[3] << 7;
    int length = Indicator.approxHypot(dirX, dirY);
    // The direction is normalised to length 256 and shifted by 9, so the ray is 512 px long.
    int hit = traceHit(centerX, centerY, centerX + ((dirX << 8) / length << 9), centerY + ((dirY << 8) / length << 9), checkActors);
    // The trace is drawn when anything stopped the ray, a wall included.
    if (hit != -2 && traceEffect >= 0)
      Game.drawTrace(traceEffect, centerX >> 8, centerY >> 8, traceX >> 8, traceY >> 8);
    if (hit >= 0)
      return Game.pool[Game.actorSlots[hit]];
    else
      return null;
  }

  public final Sprite getOrLoad(int id, boolean flag) {
    // An actor that is not loaded is obtained and reset. Its stored region becomes the union of
    // its region and this actor's, and the region index is recorded.
    if (Game.actorSlots[id] < 0) {
      Sprite loaded = Game.obtainSprite(id, flag);
      if (loaded == null)
        return null;
      loaded.reset();
      readBox(id, sharedBoxA);
      readBox(actorId, sharedBoxB);
      Indicator.unionRect(sharedBoxA, sharedBoxB);
      loaded.setBox(sharedBoxA);
      Game.actorRegions[loaded.actorId] = Game.regionOf(sharedBoxA);
    }
    // Null is returned only when obtainSprite fails.
    return Game.pool[Game.actorSlots[id]];
  }

  public final void setBox(short rect[]) {
    // A sprite with no record ignores these writes.
    writeDataAt((short)10, rect[0]);
    writeDataAt((short)11, rect[1]);
    writeDataAt((short)12, rect[2]);
    writeDataAt((short)13, rect[3]);
  }

  public final int getSpeedScale() {
    // Mode 1 slows every sprite, mode 2 every class but 0, mode 0 only class 0. Slow motion slows
    // everything. Otherwise the scale is 3, which advances a frame's duration by one unit per
    // call.
    if (Game.speedMode == 1)
      return 1;
    if (Game.speedMode == 2) {
      if (classId != 0)
        return 1;
    } else if (Game.speedMode == 0 && classId == 0)
      return 1;
    if (Game.slowMotion)
      return 1;
    return 3;
  }

  public final void checkAboveBlock() {
    // Contact with the partner can set ceiling and ground sensors.
    if (partner != null && bumpWith(partner)) {
      if (blockedAbove == 10)
        ceilingAbove = true;
      if (blockedBelow == 10)
        onGround = true;
    }
  }

  public final void checkSideBlock() {
    // Only the player's own call checks its push/pull target.
    if (Game.player.pushPullTarget != null && Game.player == this && blockedBy(Game.player.pushPullTarget)) {
      if (blockedAbove == 10)
        ceilingAbove = true;
      if (blockedBelow == 10)
        onGround = true;
    }
  }

  public final boolean blockedBy(Sprite sprite) {
    if (sprite == null)
      return false;
    blockedBelow = blockedRight = blockedAbove = blockedLeft = -1;
    int dx = posX - sprite.posX >> 8;
    int dy = posY - sprite.posY >> 8;
    sprite.copyBox(1, sharedBoxA);
    short otherBox[] = sharedBoxA;
    int overlap;
    // Returns false unless the bodies overlap; vertically a one-pixel gap below still counts.
    if (dx + box[0] > otherBox[2] || dx + box[2] < otherBox[0])
      return false;
    if (dy + box[1] > otherBox[3] || dy + box[3] + 1 < otherBox[1])
      return false;
    // A falling body is placed above only when it sank by at most this tick's fall. Example:
    // bottom 52, other top 50, velY 3 px: overlap 512 ≤ 768, so posY drops by 768 and the bottom
    // ends at 49.
    if (velY > 0) {
      if (dy + box[3] >= otherBox[1]) {
        overlap = (dy + box[3]) - otherBox[1] << 8;
        if (overlap <= velY) {
          posY -= overlap;
          posY -= 256;
          blockedBelow = 10;
          pendingX = 0;
          velX = 0;
          pendingY = 0;
          velY = 0;
          accelY = 0;
          return true;
        }
      }
    } else if (velY < 0) {
      if (dy + box[1] <= otherBox[3]) {
        overlap = (dy + box[1]) - otherBox[3] << 8;
        if (overlap >= velY) {
          posY -= overlap;
          posY += 256;
          blockedAbove = 10;
          return true;
        }
      }
    } else if (dy + box[3] + 1 == otherBox[1]) {
      blockedBelow = 10;
      return true;
    } else if (dy + box[1] == otherBox[3]) {
      blockedAbove = 10;
      return true;
    }
    // Otherwise the side comes from which edge sticks out past the other, with facing deciding a
    // full overlap. The body is pushed out one pixel clear and horizontal motion stops.
    if (dx + box[0] < otherBox[0]) {
      if (dx > otherBox[2])
        blockedLeft = 10;
      else
        blockedRight = 10;
    } else if (dx + box[2] > otherBox[2]) {
      if (dx >= otherBox[0])
        blockedLeft = 10;
      else
        blockedRight = 10;
    } else if (hasFlag(0x80000001))
      blockedLeft = 10;
    else
      blockedRight = 10;
    if (blockedLeft == 10) {
      if (blockedRight > 10)
        return true;
      overlap = (dx + box[0]) - otherBox[2] << 8;
      posX -= overlap;
      posX += 256;
    } else {
      if (blockedRight != 10 || blockedLeft > 10)
        return true;
      overlap = (dx + box[2]) - otherBox[0] << 8;
      posX -= overlap;
      posX -= 256;
    }
    pendingX = 0;
    velX = 0;
    return true;
  }

  public static int scaleSpeed(int value) {
    // Integer division truncates toward zero; 256 becomes 85.
    if (Game.slowMotion)
      return value / 3;
    else
      return value;
  }

  public static boolean lineClear(int fromX, int fromY, int toX, int toY) {
    int dx = toX - fromX;
    int dy = toY - fromY;
    // Two samples per 16 px tile along the longer axis, at least one. The start point is not
    // sampled but the end is. Example: dx 64 and dy 10 give 8 steps of 8 px in x.
    int steps = Math.max(Math.abs(dx / 16), Math.abs(dy / 16));
    steps <<= 1;
    if (steps < 1)
      steps = 1;
    int stepX = (dx << 8) / steps;
    int stepY = (dy << 8) / steps;
    int x = fromX << 8;
    int y = fromY << 8;
    for (int step = 0; step < steps; step++) {
      x += stepX;
      y += stepY;
      int col = (x >> 8) / 16;
      int row = (y >> 8) / 16;
      int attr = TileMap2.getTileAttr(col, row);
      if (attr >= 10)
        return false;
    }

    return true;
  }

  public final void drawAt(int action, int boxX, int boxY) {
    // The position is offset by a box entry before playAction rebuilds the box, then un-offset by
    // the new entry, which keeps that edge in place. Example: entry 10 before and 6 after gives a
    // net +4, so the edge stays at posX + 10.
    if (boxX != -1)
      posX += box[boxX] << 8;
    if (boxY != -1)
      posY += box[boxY] << 8;
    playAction(action);
    if (boxX != -1)
      posX -= box[boxX] << 8;
    if (boxY != -1)
      posY -= box[boxY] << 8;
  }

  public final boolean isOutsideCam(int marginX, int marginY) {
    int x = posX >> 8;
    int y = posY >> 8;
    // The margins widen Game.viewBounds, and the bounds are inclusive.
    if (x >= Game.viewBounds[0] - marginX && x <= Game.viewBounds[2] + marginX
        && y >= Game.viewBounds[1] - marginY && y <= Game.viewBounds[3] + marginY)
      return false;
    return true;
  }

  public final boolean tryPickup() {
    // Only a grouped sprite with a record that has not already been consumed can be picked up. The
    // result reports whether Game.pickUp marked it consumed.
    if (group > -1 && !consumed && actorId >= 0) {
      Game.pickUp(this);
      if (consumed)
        return true;
    }
    return false;
  }

  public final void triggerEvent(int first, int second, int third, boolean count) {
    // Sets mode 101 and, when count is true, bumps the static byte counter shared by all sprites.
    setMode(101);
    if (count)
      eventCount++;
  }

  public abstract byte[][] getFrames();

  /**
   * Camera request bits read by updateView, which clears them unless a pin or hold bit is set.
   */
  public int pendingFlags;

}
