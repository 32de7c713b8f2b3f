/*
 * Runs the player character as a mode-driven state machine over fixed-point positions: values are
 * in 1/256 pixel, so >> 8 gives pixels, and tile rows and columns divide pixels by 16. In play,
 * update() calls updatePlay(), which does targeting, movement, pending flags, hit reaction, combo
 * input, death and weapon checks in a fixed order and then dispatches on mode to one state method.
 * That method reads InputState and moves on with setMode followed by playAction or drawAt, mostly
 * once hasFlag(1140850688) holds, and mode numbers double as rows of ActionTables.actionTable. The
 * stats array carries health, the current weapon and its ammunition, which loadSlot, cycleSlot and
 * reloadClip exchange with weaponStats. Static fields share combo progress, the last shot time and
 * the aim step count, updateView steers the camera after each play frame, and render draws the
 * current action frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Player2 extends Sprite
{
  /**
   * Candidate melee targets read by findAttackType and, when sweepEnabled is zero, by hitEnemies;
   * update() nulls both after every play frame, so the next frame starts with both null.
   */
  public Enemy leftTarget;
  public Enemy rightTarget;
  /**
   * Object currently pushed or pulled. setPushTarget assigns and releases it, followPushTarget
   * copies velX onto it, and setMode keeps moveFlags bit 0 cleared while it is non-null.
   */
  public Sprite pushPullTarget;
  /**
   * posY, in 1/256 pixel units, captured by setMode when entering mode 5, 6 or 14; stateLanding
   * measures the drop from here.
   */
  public int fallStartY;
  /**
   * receiveHit ignores damage while this is true; stateDash sets it on every frame of the dash and
   * updatePlay clears it in every other mode.
   */
  public boolean dashing = false;
  public static int hurtCooldown;
  /**
   * When true, updatePlay returns at once, so no movement, input or state logic runs for the
   * player.
   */
  public static boolean paused;
  /**
   * Frames spent walking since the last setMode, which zeroes it; stateWalk switches to running
   * once it passes 16 with the forward key held.
   */
  public static byte walkTicks;
  /**
   * Nonzero makes hitEnemies test every sprite in Game.pool; zero limits it to leftTarget or
   * rightTarget, chosen by the facing flag.
   */
  public static int sweepEnabled;
  /**
   * Read by stateReturn once Game.sceneId is 30: true asks for Game.STATE_RESTART, false respawns
   * at respawnX and respawnY.
   */
  public boolean restartPending;
  /**
   * Respawn position in 1/256 pixel units, copied straight into posX and posY by stateReturn.
   */
  public int respawnX;
  public int respawnY;
  /**
   * Cleared, along with inZone and ropeInReach, at the end of every updatePlay, so it only
   * triggers a snap if raised again during the frame that reads it.
   */
  public boolean diveReady;
  /**
   * Pixel row: stateClimb stops upward climbing once box 1's bottom is above it, and
   * checkReactions snaps to it instead of diveY when falling and it is the nearer row.
   */
  public int altDiveY;
  /**
   * Pixel row, shifted << 8 when assigned to posY; diveX, by contrast, is added to posX without a
   * shift, so it is already in 1/256 units.
   */
  public int diveY;
  public int diveX;
  /**
   * Facing applied when snapping to the dive point; the snap also shifts posX one pixel right when
   * this facing is -1.
   */
  public int diveFacing;
  /**
   * True for the current frame only; zoneKind chooses the reaction in checkReactions: 0 enters
   * mode 19, 1 mode 18, 2 mode 20, 3 mode 30, and stateAnchor also reacts to kind 4.
   */
  public boolean inZone;
  public int zoneKind;
  /**
   * Snap point in 1/256 units; zoneY is copied to posY by the cling, water and zone-entry code.
   */
  public int zoneX;
  public int zoneY;
  public int zoneFacing;
  /**
   * Horizontal bounds in 1/256 units: checkReactions clamps posX to them, stateCling keeps box 1's
   * edges inside them and stateWater ends swimming when posX reaches the one in the facing
   * direction.
   */
  public int limitLeft;
  public int limitRight;
  /**
   * Smallest posY allowed when checkReactions enters mode 18.
   */
  public int minY;
  /**
   * Limit in pixels for ropeLength; climbing down to it drops the player into mode 6.
   */
  public int ropeMaxLength;
  /**
   * Enables climbing up and down the rope in stateRope; horizontal pumping works without it.
   */
  public boolean ropeClimbable;
  /**
   * Distance from the rope anchor in pixels; climbing up never takes it below 5.
   */
  public int ropeLength;
  /**
   * Signed change of swingAngle per updateSwing call, clamped to plus or minus swingMax.
   */
  public int swingSpeed;
  /**
   * Added to swingSpeed on each updateSwing call; its sign flips when the swing passes angle 64
   * with speed above 2, so the speed first drains to zero and then builds the other way.
   */
  public int swingStep = 2;
  public int ropeAnchorX;
  public int ropeAnchorY;
  /**
   * Kept within 0..128; 64 is the angle setMode(24) starts from, with posX on ropeAnchorX, and the
   * angle a stopped swing is recentred at.
   */
  public int swingAngle;
  /**
   * Per-frame flag like inZone; checkReactions grabs the rope when it is set.
   */
  public boolean ropeInReach;
  public int ropeId;
  /**
   * True while the rope hangs still; updateSwing does nothing then, and stateRope's first pump
   * restarts the swing.
   */
  public boolean swingStopped = true;
  /**
   * Each allows one pump in its direction; stateRope clears it on use and updateSwing sets both
   * again at every reversal or stop.
   */
  public boolean canSwingLeft;
  public boolean canSwingRight;
  /**
   * Side the swing is heading to; updateSwing flips it when swingSpeed runs out, that is, reaches
   * zero or the sign opposite the heading.
   */
  public boolean swingLeft;
  /**
   * Set at each reversal and cleared when the angle next passes 64, so updateSwing handles that
   * crossing once per half swing.
   */
  public boolean swingTurned;
  /**
   * Ceiling for the size of swingSpeed; swingAccel is the size of swingStep.
   */
  public int swingMax = 15;
  public int swingAccel = 2;
  /**
   * Count handed to tickCounter while idle before the second idle action 0[1] plays.
   */
  public int idleAnimDelay = 60;
  /**
   * Stow action stateWeaponSwitch waits on before playing the draw; -1 means nothing is queued.
   */
  public int queuedAction = -1;
  /**
   * The aim states call fireShot only while this is non-negative; stateLadder sets it to -1 when
   * the climber stops.
   */
  public int frameEvent;
  /**
   * Lets a held up or jump key turn a rising jump into mode 15; stateHold drops out as soon as it
   * is false.
   */
  public boolean canGlide;
  /**
   * Set by stateWater on each frame of action 30[8]; true means posX reached limitRight or
   * limitLeft in the facing direction.
   */
  public boolean edgeReached;
  /**
   * Frames left for advanceCombo to read the next combo key; -1 after a key is matched, which
   * stops further reading until startCombo or fireCombo sets it to 10 again.
   */
  public int comboTimer;
  /**
   * One row per combo listing the key expected at each step: combo 0 is key 16384 twice, combo 1
   * is key 16 once. startCombo(1) and startCombo(2) select them by mask bit.
   */
  public static final int[][] comboKeys;
  /**
   * Action for each step of the matching combo; fireCombo plays comboOutputs[comboHit][comboStep]
   * and retires the combo once comboStep reaches the row length.
   */
  public static final int[][] comboOutputs;
  public static final int comboCount;
  /**
   * Bit i set while combo i is still a candidate; startCombo seeds it, advanceCombo drops rivals
   * and fireCombo clears finished combos.
   */
  public static int comboMask;
  /**
   * Step reached in the active combo, shared by all combos and reset to 0 by startCombo.
   */
  public static byte comboStep;
  /**
   * Index of the combo whose key was matched in the current window, or -1; fireCombo consumes it.
   */
  public static int comboHit;
  /**
   * Game.frameTime of the last shot or aim start, -1 at load; a new shot needs more than stats[12]
   * * 300 of frameTime since this value.
   */
  public static long lastShotTime;
  /**
   * Advance cycles finished in the aim walking modes; three in a row with the key held stow the
   * weapon.
   */
  public static byte aimSteps;
  /**
   * Weapon number per slot in column 0; initSlots fills weaponStats from it and loadSlot uses the
   * stored number as the weaponStats row.
   */
  public static byte[][] weaponSlots;
  /**
   * Saved weapon state per slot: [0] weapon number, [1] value loaded into stats[6], [2] into
   * stats[4], [3] into stats[5], [4] into stats[12]. cycleSlot writes the outgoing weapon back
   * here before loading the next row.
   */
  public short[][] weaponStats = new short[2][5];
  // Each method runs only while its guard matches IntegrityTable.values[8..13]
  public static int guard0 = 15698;
  public static int guard1 = 21527;
  public static int guard2 = 39456;
  public static int guard3 = 58907;
  public static int guard4 = 37549;
  public static int guard5 = 52923;

  static {
    Player2.sweepEnabled = 1;
    comboKeys = new int[][] { { 16384, 16384 }, { 16 } };
    comboOutputs = new int[][] { { 123, 124 }, { 125 } };
    // Two rows, so advanceCombo checks mask bits 0 and 1 only.
    comboCount = Player2.comboKeys.length;
    Player2.lastShotTime = -1L;
    // Slot 0 holds weapon 0 and slot 1 weapon 1, so the weapon numbers loadSlot uses as
    // weaponStats rows match the slot rows.
    Player2.weaponSlots = new byte[][] { { 0 }, { 1 } };
  }

  private void initHealth() {
    if (Player2.guard3 != IntegrityTable.values[11]) {
      return;
    }
    // Both stats[0] and stats[1] start from the same readData(16398) value; stats[0] is the one
    // receiveHit lowers and reactToHit tests.
    this.stats[0] = this.readData(16398);
    this.stats[1] = this.readData(16398);
  }

  public void reset() {
    if (Player2.guard1 != IntegrityTable.values[9]) {
      return;
    }
    super.reset();
    this.initHealth();
    this.setMode(0);
    this.playAction(ActionTables.actionTable[0][0]);
    // Sets moveFlags bits 0 and 24; setMode(24) clears bit 24 for the rope and stateRope sets it
    // again on letting go.
    this.moveFlags |= 0x1000001;
    // initSlots must precede loadSlot, which reads the rows it fills; loadSlot(0) then copies slot
    // 0 into stats[4], [5], [6], [7] and [12].
    this.initSlots();
    this.loadSlot((byte)0);
    // Snaps to the ground after the weapon setup, and the final steps clear the aim count, partner
    // link and turned flag left from before the reset.
    this.dropToGround();
    Player2.aimSteps = 0;
    this.partner = null;
    this.turned = false;
  }

  public boolean setMode(final int mode) {
    if (Player2.guard1 != IntegrityTable.values[9]) {
      return false;
    }
    // Nothing below runs when the base class rejects the mode, and callers such as stateIdle and
    // stateWalk test this result before playing the new action.
    if (!super.setMode(mode)) {
      return false;
    }
    // moveFlags bit 0 stays set only in modes 0 to 4 with neither partner nor pushPullTarget;
    // every other mode, or any attachment, clears it.
    if ((mode != 1 && mode != 0 && mode != 2 && mode != 3 && mode != 4) || this.partner != null || this.pushPullTarget != null) {
      this.moveFlags &= 0xFFFFFFFE;
    }
    else {
      this.moveFlags |= 0x1;
    }
    // Every accepted change resets the same flag groups, the default camera offsets in
    // fallbackFlags and walkTicks before the per-mode cases override them.
    this.clearFlag(1509949440);
    this.fallbackFlags = 1548;
    this.setFlag(1073750016);
    Player2.walkTicks = 0;
    switch (mode) {
      case 19: {
        // Camera sits 20 pixels above the player in mode 19: low byte 9 gives (9 - 8) * 20 in
        // updateView, against 80 pixels for the default 1548.
        this.fallbackFlags = 1545;
        break;
      }
      case 28: {
        // Mode 28 uses low byte 8 and high byte 0x800, which updateView turns into zero vertical
        // and zero horizontal offset, centring the camera on the climber.
        this.fallbackFlags = 2056;
        this.clearFlag(1073750016);
        break;
      }
      case 24: {
        // Hangs the player straight below the anchor: ropeLength 40 puts posY 10240 units, 40
        // pixels, under ropeAnchorY, together with swingAngle 64 below.
        this.posX = this.ropeAnchorX;
        this.posY = this.ropeAnchorY + (this.ropeLength << 8);
        this.swingLeft = (this.facing() == -1);
        this.swingAngle = 64;
        this.swingTurned = true;
        this.swingStopped = false;
        this.canSwingLeft = true;
        this.canSwingRight = true;
        // Initial swing speed is 8 with swingLeft true when facing -1 and -8 otherwise; since
        // swingAngle is 64 and swingTurned is true, the first updateSwing call flips swingStep
        // before applying it.
        this.swingSpeed = ((this.facing() == -1) ? 8 : -8);
        this.swingStep = ((this.facing() == -1) ? this.swingAccel : (-this.swingAccel));
        // Bit 24 off and bit 5 on for the rope; stateRope restores both when the player lets go or
        // runs out of rope.
        this.moveFlags &= 0xFEFFFFFF;
        this.moveFlags |= 0x20;
        break;
      }
      case 5:
      case 6:
      case 14: {
        // Entering any of these modes marks the height used by stateLanding's fall check.
        this.fallStartY = this.posY;
        break;
      }
      case 13:
      case 26: {
        this.clearFlag(1073750016);
        break;
      }
      case 37:
      case 39: {
        // Entering standing or walking aim restarts the three-step stow count.
        Player2.aimSteps = 0;
        break;
      }
    }
    return true;
  }

  public void updateView() {
    if (Player2.guard4 != IntegrityTable.values[12]) {
      return;
    }
    // No camera movement at all while Sprite.focus is set.
    if (Sprite.focus != null) {
      return;
    }
    // Each byte of pendingFlags wins over fallbackFlags only when it is nonzero, and bits 24 and
    // up come from pendingFlags alone.
    final int lowBits = ((this.pendingFlags & 0xFF) != 0x0) ? this.pendingFlags : this.fallbackFlags;
    final int highBits = ((this.pendingFlags & 0xFF00) != 0x0) ? this.pendingFlags : this.fallbackFlags;
    final int flags = (this.pendingFlags & ~0xFFFFFF) | (lowBits & 0xFF) | (highBits & 0xFF00);
    // Low byte 8 is neutral and each unit above it lifts the target 20 pixels; with the default
    // 1548 the low byte is 12, so targetY is the player's pixel y minus 80.
    int targetY = (this.posY >> 8) - ((flags & 0xFF) - 8) * 20;
    // Subtraction binds before >> 8: high byte 0x600 gives (1536 - 2048) >> 8 = -2, offsetX = -30,
    // so targetX is the player's pixel x plus 30.
    int offsetX = ((flags & 0xFF00) - 2048 >> 8) * 15;
    // Mirrors the lead for a left-facing player, but only when the high byte came from
    // fallbackFlags; an explicit pendingFlags offset keeps its sign.
    if (this.facing() == -1 && (this.pendingFlags & 0xFF00) == 0x0) {
      offsetX = -offsetX;
    }
    int targetX = (this.posX >> 8) - offsetX;
    // Lock bits: 0x2000000 holds x at Sprite.camX, 0x4000000 holds y at Sprite.camY, 0x8000000
    // holds both, and each keeps the player inside the view with clampToScreen.
    if ((flags & 0x2000000) != 0x0) {
      targetX = Sprite.camX;
      this.clampToScreen();
    }
    else if ((flags & 0x4000000) != 0x0) {
      targetY = Sprite.camY;
      this.clampToScreen();
    }
    else if ((flags & 0x8000000) != 0x0) {
      targetX = Sprite.camX;
      targetY = Sprite.camY;
      this.clampToScreen();
    }
    Game.moveCameraTo(targetX, targetY);
    // pendingFlags is consumed only when no lock bit is present, so a lock stays in effect on
    // later frames until pendingFlags changes.
    if ((flags & 0x2000000) == 0x0 && (flags & 0x4000000) == 0x0 && (flags & 0x8000000) == 0x0) {
      this.pendingFlags = 0;
    }
  }

  public void clampToScreen() {
    if (Player2.guard3 != IntegrityTable.values[11]) {
      return;
    }
    // Offset of box 1's horizontal centre, abs(box[0] + box[2]) / 2, pulled in from each side of
    // the 120-pixel band around Game.cameraX.
    final int offsetX = Math.abs(this.box[0] + this.box[2]) / 2;
    // Clamps only when standing still or moving further out: posX at or left of (cameraX - 120 +
    // offset) << 8 with velX <= 0 is put on that line; the right side mirrors this.
    if (this.posX <= Game.cameraX - 120 + offsetX << 8 && this.velX <= 0) {
      this.posX = Game.cameraX - 120 + offsetX << 8;
    }
    else if (this.posX >= Game.cameraX + 120 - offsetX << 8 && this.velX >= 0) {
      this.posX = Game.cameraX + 120 - offsetX << 8;
    }
    else {
      return;
    }
    // Reached only after a clamp; horizontal acceleration and velocity are zeroed so the player
    // rests on the bound.
    this.accelX = 0;
    this.velX = 0;
  }

  public void update() {
    if (Player2.guard2 != IntegrityTable.values[10]) {
      return;
    }
    // Mode 100 is a free-move mode: one held direction per frame moves 4096 units, 16 pixels, with
    // right (8) taking priority over left (4), up (1) and down (2), and no physics or state logic
    // runs.
    if (this.mode == 100) {
      if (InputState.isHeld(8)) {
        this.posX += 4096;
      }
      else if (InputState.isHeld(4)) {
        this.posX -= 4096;
      }
      else if (InputState.isHeld(1)) {
        this.posY -= 4096;
      }
      else if (InputState.isHeld(2)) {
        this.posY += 4096;
      }
      this.updateView();
      return;
    }
    // Outside Game.STATE_PLAY nothing runs, not even the camera update.
    if (Game.state == Game.STATE_PLAY) {
      this.updatePlay();
      // Targets are nulled after the frame so the next frame starts without them.
      this.leftTarget = null;
      this.rightTarget = null;
      this.updateView();
    }
  }

  private void reactToHit() {
    if (Player2.guard3 != IntegrityTable.values[11]) {
      return;
    }
    // Flag 1074790400 is raised by receiveHit; it is handled here once and cleared at the end
    // whatever branch ran.
    if (this.hasFlag(1074790400)) {
      // Health at or below zero means death: receiveHit can take stats[0] negative, so the test
      // uses <=.
      if (this.stats[0] <= 0) {
        this.setMode(11);
        this.drawAt(ActionTables.actionTable[11][0], -1, 3);
        this.setFlag(1107296256);
      }
      else if (this.mode != 5 && this.mode != 6) {
        // Climbing and other special modes play their own hurt action in place instead of leaving
        // the mode.
        if (this.mode == 13) {
          this.playAction(ActionTables.actionTable[13][2]);
        }
        else if (this.mode == 28) {
          // On a ladder with flag 1073774592 the hit knocks the player off: mode 5 with action
          // 5[11], 40 pixels (10240 units) lower.
          if (this.hasFlag(1073774592)) {
            this.setMode(5);
            this.playAction(ActionTables.actionTable[5][11]);
            this.posY += 10240;
            this.setFlag(1107296256);
          }
          else {
            this.playAction(ActionTables.actionTable[28][6]);
          }
        }
        else if (this.mode == 30) {
          if (this.hasFlag(1073872896)) {
            this.playAction(ActionTables.actionTable[30][3]);
          }
          else {
            this.playAction(ActionTables.actionTable[30][10]);
          }
        }
        else if (this.mode == 19) {
          this.playAction(ActionTables.actionTable[19][3]);
        }
        else if (this.mode == 24) {
          this.playAction(ActionTables.actionTable[24][0]);
        }
        else if (this.mode == 14) {
          this.playAction(ActionTables.actionTable[14][1]);
        }
        else {
          // Remaining modes flinch: crouching modes 4 and 38 first play the crouch action, then
          // mode 10 is entered, and an airborne player also gets velY 2048, 8 pixels per frame
          // downward.
          if (this.mode == 4 || this.mode == 38) {
            this.playAction(ActionTables.actionTable[4][0]);
          }
          if (this.mode != 10) {
            if (!this.onGround) {
              this.velY = 2048;
            }
            this.setMode(10);
          }
        }
      }
      else {
        // Hits in modes 5 and 6 only switch to action 5[11], which stateAir treats as a falling
        // action that lands in mode 7.
        this.playAction(ActionTables.actionTable[5][11]);
      }
      this.clearFlag(1074790400);
    }
  }

  public void updatePlay() {
    if (Player2.guard4 != IntegrityTable.values[12]) {
      return;
    }
    // Skips the whole frame while Game has an active slot whose actor reports readData(16398) of 0
    // or 1.
    if (Game.activeSlot >= 0 && (Game.stateActor.readData(16398) == 0 || Game.stateActor.readData(16398) == 1)) {
      return;
    }
    if (Player2.paused) {
      return;
    }
    // dashing survives only while mode 36 continues, so the damage immunity ends with the dash.
    if (this.mode != 36) {
      this.dashing = false;
    }
    // delay counts up by the speed scale every frame; state methods compare it with multiples of
    // getSpeedScale() for their cool-downs.
    this.delay += this.getSpeedScale();
    // Reads Game.player rather than this; drift is zeroed whenever that player has no partner.
    if (Game.player.partner == null) {
      this.drift = 0;
    }
    // Fixed order: targeting, movement and pending flags come before hit reaction, so reactToHit
    // sees this frame's damage, and combo input is advanced before the state method, which then
    // decides whether to fire the next step.
    this.findNearestTarget();
    this.move();
    this.applyPending();
    this.reactToHit();
    this.advanceCombo();
    this.checkDeadly();
    this.checkSwitchWeapon();
    this.checkStakeAndKickKeys();
    // Modes without a case here, such as 18 and 35 which other code enters, run no state method
    // and get only the shared steps above.
    switch (this.mode) {
      case 0: {
        this.stateIdle();
        break;
      }
      case 1: {
        this.stateWalk();
        break;
      }
      case 2: {
        this.stateRun();
        break;
      }
      case 3: {
        this.stateSkid();
        break;
      }
      case 4: {
        this.stateCrouch();
        break;
      }
      case 5: {
        this.stateAir();
        break;
      }
      case 6: {
        this.stateFalling();
        break;
      }
      case 7: {
        this.stateLanding();
        break;
      }
      case 8:
      case 9: {
        this.stateMelee();
        break;
      }
      case 10: {
        this.stateFlinch();
        break;
      }
      case 11: {
        this.stateDying();
        break;
      }
      case 12: {
        this.stateLedgeClimb();
        break;
      }
      case 13: {
        this.stateLedgeHang();
        break;
      }
      case 14: {
        this.stateWallRun();
        break;
      }
      case 15: {
        this.stateHold();
        break;
      }
      case 16: {
        this.stateLaunch();
        break;
      }
      case 19: {
        this.stateCling();
        break;
      }
      case 20: {
        this.stateAnchor();
        break;
      }
      case 23: {
        this.stateClimb();
        break;
      }
      case 24: {
        this.stateRope();
        break;
      }
      case 26: {
        this.statePush();
        break;
      }
      case 27: {
        this.stateClimbOnto();
        break;
      }
      case 28: {
        this.stateLadder();
        break;
      }
      case 29: {
        this.stateLand();
        break;
      }
      case 30: {
        this.stateWater();
        break;
      }
      case 34: {
        this.stateThrow();
        break;
      }
      case 36: {
        this.stateDash();
        break;
      }
      case 37: {
        this.stateAim();
        break;
      }
      case 38: {
        this.stateAimLow();
        break;
      }
      case 39: {
        this.stateAimWalk();
        break;
      }
      case 40: {
        this.stateAimLowWalk();
        break;
      }
      case 45: {
        this.stateReturn();
        break;
      }
      case 46: {
        this.stateVictory();
        break;
      }
      case 47: {
        this.stateWeaponSwitch();
        break;
      }
      case 48: {
        this.stateRecover();
        break;
      }
      case 49: {
        this.stateThrowStake();
        break;
      }
      case 50: {
        this.stateKick();
        break;
      }
    }
    // Per-frame contact flags are cleared after the state method, so they only count for the frame
    // in which they were raised.
    this.inZone = false;
    this.ropeInReach = false;
    this.diveReady = false;
  }

  public boolean receiveHit(final int amount) {
    if (Player2.guard5 != IntegrityTable.values[13]) {
      return false;
    }
    // Damage lands only if the hurt timer has run out, health is positive, no dash is running and
    // the mode is not 48; otherwise nothing changes and false is returned.
    if (this.hurtTimer <= 0 && this.stats[0] > 0 && !this.dashing && this.mode != 48) {
      // Unclamped, so a hit larger than health leaves stats[0] negative; the flag defers the
      // reaction to reactToHit.
      this.stats[0] -= amount;
      this.setFlag(1074790400);
      return true;
    }
    return false;
  }

  public boolean takeDamage(final int amount) {
    if (Player2.guard4 != IntegrityTable.values[12]) {
      return false;
    }
    super.takeDamage(amount);
    // After the base damage handling, any push or pull by Game.player is released with contact
    // code 2.
    if (Game.player.pushPullTarget != null) {
      Game.player.setPushTarget(2, Game.player.pushPullTarget);
    }
    return true;
  }

  private void stateIdle() {
    if (Player2.guard3 != IntegrityTable.values[11]) {
      return;
    }
    // Standing inside a kind 3 zone switches to mode 30 at the zone row, action 30[7], before
    // anything else.
    if (this.inZone && this.zoneKind == 3) {
      this.posY = this.zoneY;
      this.setMode(30);
      this.playAction(ActionTables.actionTable[30][7]);
      return;
    }
    // These may change mode, action or facing; once fallIfUnsupported has switched the action to
    // 6[0], the actionId tests below no longer match.
    this.fallIfUnsupported();
    this.checkFireKey();
    this.checkTurnAround();
    if (this.actionId == ActionTables.actionTable[0][0]) {
      // After idleAnimDelay ticks without input the alternate idle 0[1] plays; it returns to 0[0]
      // when it ends.
      if (this.tickCounter(this.idleAnimDelay) && !InputState.anyPressed()) {
        this.playAction(ActionTables.actionTable[0][1]);
      }
      // Down: a ladder below starts climbing down at Sprite.stopX/stopY, a ledge below starts
      // hanging at the wall point facing Sprite.wallDir, otherwise the player crouches.
      if (InputState.isPressed(2)) {
        if (this.ladderBelow) {
          this.setMode(28);
          this.posX = Sprite.stopX;
          this.posY = Sprite.stopY;
          this.setFlag(1241513984);
          this.playAction(ActionTables.actionTable[28][2]);
        }
        else if (this.ledgeBelow) {
          this.setMode(12);
          this.posX = Sprite.wallX;
          this.posY = Sprite.wallY;
          this.setFacing(Sprite.wallDir);
          this.playAction(ActionTables.actionTable[12][1]);
          return;
        }
        else if (this.setMode(4)) {
          this.playAction(ActionTables.actionTable[4][0]);
          // 5 is the value stateCrouch compares with 5 * getSpeedScale() before allowing action
          // 4[1].
          this.delay = 5;
          return;
        }
      }
      // Priority: a forward tap runs, holding or pressing forward walks, then up at a ladder
      // climbs, held up at a climbable target climbs onto it, up after turning dashes, and a plain
      // up or the jump key jumps.
      if (InputState.isTapped(this.directionKey(true)) && this.setMode(2)) {
        this.playAction(ActionTables.actionTable[2][0]);
        this.clearFlag(1107296256);
      }
      else if (InputState.isHeld(this.directionKey(true)) || InputState.isPressed(this.directionKey(true))) {
        this.setMode(1);
        this.playAction(ActionTables.actionTable[1][0]);
        this.clearFlag(1107296256);
      }
      else if (InputState.isPressed(1) && this.ladderAtHead) {
        this.setMode(28);
        this.posX = Sprite.stopX;
        this.posY = Sprite.stopY;
        this.setFlag(1241513984);
        this.playAction(ActionTables.actionTable[28][1]);
      }
      else if (InputState.isHeld(1) && this.canClimbOnto()) {
        this.posX = Sprite.climbX;
        this.posY = Sprite.climbY;
        this.setMode(27);
        this.setFlag(1107296256);
        this.playAction(ActionTables.actionTable[27][0]);
      }
      else if (this.turned && (InputState.isPressed(1) || InputState.isHeld(1))) {
        this.setMode(36);
        this.playAction(ActionTables.actionTable[36][0]);
        // The dash starts from Sprite.attackX rather than the current position.
        this.posX = Sprite.attackX;
      }
      else if (InputState.isPressed(1)) {
        // Up jumps clear flag 1073743872 and the jump key sets it; stateAir reads that flag at the
        // end of 5[0] to choose the 5[1] or the 5[3] branch. Both lift posY one pixel and release
        // the push target.
        this.setMode(5);
        this.playAction(ActionTables.actionTable[5][0]);
        this.setFlag(1107296256);
        this.clearFlag(1073743872);
        this.posY -= 256;
        this.setPushTarget(2, this.pushPullTarget);
      }
      else if (InputState.isPressed(this.jumpKey(true))) {
        this.setMode(5);
        this.playAction(ActionTables.actionTable[5][0]);
        this.setFlag(1107296256);
        this.setFlag(1073743872);
        this.posY -= 256;
        this.setPushTarget(2, this.pushPullTarget);
      }
    }
    else if (this.actionId == ActionTables.actionTable[0][1] && this.hasFlag(1140850688)) {
      this.playAction(ActionTables.actionTable[0][0]);
    }
  }

  private void stateCrouch() {
    if (Player2.guard0 != IntegrityTable.values[8]) {
      return;
    }
    // Sliding off an edge while crouched falls, mirroring first for the two listed combinations of
    // missing ground, facing and velX sign.
    if (!this.onGround) {
      this.setMode(6);
      if ((!this.groundBehind && this.facing() == 1 && this.velX < 0) || (!this.groundAhead && this.facing() == -1 && this.velX > 0)) {
        this.mirror();
      }
      this.playAction(ActionTables.actionTable[6][0]);
    }
    this.checkFireKey();
    if (this.actionId == ActionTables.actionTable[4][0]) {
      // The back key only turns around this call; the crouch continues facing the other way.
      if (InputState.isPressed(this.directionKey(false))) {
        this.mirror();
        return;
      }
      // A forward tap needs delay above 5 * getSpeedScale() before 4[1] can start; holding forward
      // plays 4[2] instead.
      if (InputState.isTapped(this.directionKey(true)) && this.delay > 5 * this.getSpeedScale()) {
        this.playAction(ActionTables.actionTable[4][1]);
        return;
      }
      if (InputState.isPressed(this.directionKey(true)) || InputState.isHeld(this.directionKey(true))) {
        this.clearFlag(1107296256);
        this.playAction(ActionTables.actionTable[4][2]);
        return;
      }
      if (InputState.isPressed(2)) {
        if (this.ladderBelow) {
          this.setMode(28);
          this.posX = Sprite.stopX;
          this.posY = Sprite.stopY;
          this.setFlag(1241513984);
          this.playAction(ActionTables.actionTable[28][2]);
        }
        else if (this.ledgeBelow) {
          this.setMode(12);
          this.posX = Sprite.wallX;
          this.posY = Sprite.wallY;
          this.setFacing(Sprite.wallDir);
          this.playAction(ActionTables.actionTable[12][1]);
          return;
        }
      }
      // Up leaves the crouch through standUp, which crouches again if a ceiling is above.
      if (InputState.isPressed(1)) {
        this.standUp();
      }
    }
    else if (this.actionId == ActionTables.actionTable[4][2]) {
      // 4[2] ends when it finishes without forward held; a forward tap goes to 4[1] and pursuing
      // switches to mode 34.
      if (this.hasFlag(1140850688) && !InputState.isHeld(this.directionKey(true))) {
        this.playAction(ActionTables.actionTable[4][0]);
        return;
      }
      if (InputState.isTapped(this.directionKey(true)) && this.delay > 5 * this.getSpeedScale()) {
        this.playAction(ActionTables.actionTable[4][1]);
        return;
      }
      if (this.pursuing) {
        this.setMode(34);
        this.playAction(ActionTables.actionTable[34][0]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[4][1] && this.hasFlag(1140850688)) {
      // The delay is zeroed after 4[1], so another 4[1] needs the full wait again.
      this.delay = 0;
      this.playAction(ActionTables.actionTable[4][0]);
    }
  }

  private void stateWalk() {
    if (Player2.guard1 != IntegrityTable.values[9]) {
      return;
    }
    ++Player2.walkTicks;
    // Any zone kind other than 3 enters swimming at once; kind 3 waits until delay reaches 3 *
    // getSpeedScale().
    if (this.inZone && (this.zoneKind != 3 || this.delay >= 3 * this.getSpeedScale())) {
      this.posY = this.zoneY;
      this.setMode(30);
      this.playAction(ActionTables.actionTable[30][8]);
      return;
    }
    if (!this.onGround) {
      this.setMode(6);
      this.playAction(ActionTables.actionTable[6][0]);
    }
    this.checkFireKey();
    // Running starts on a forward tap or after more than 16 walking frames with forward held;
    // walkTicks is zeroed either way.
    if (InputState.isTapped(this.directionKey(true)) || (InputState.isHeld(this.directionKey(true)) && Player2.walkTicks > 16)) {
      Player2.walkTicks = 0;
      if (this.setMode(2)) {
        this.playAction(ActionTables.actionTable[2][0]);
        this.clearFlag(1107296256);
        return;
      }
    }
    if (InputState.isPressed(1)) {
      this.setMode(5);
      this.playAction(ActionTables.actionTable[5][0]);
      this.setFlag(1107296256);
      this.posY -= 256;
      // The walking jump releases partner as push target, which only has an effect if partner
      // equals pushPullTarget.
      this.setPushTarget(2, this.partner);
    }
    else if (!InputState.isHeld(this.directionKey(true)) && this.delay > 3) {
      this.setMode(0);
      this.playAction(ActionTables.actionTable[0][0]);
    }
  }

  private void stateRun() {
    if (Player2.guard4 != IntegrityTable.values[12]) {
      return;
    }
    this.fallIfUnsupported();
    this.checkFireKey();
    // Down drops straight into the crouch action 4[1].
    if (InputState.isPressed(2)) {
      this.setMode(4);
      this.playAction(ActionTables.actionTable[4][1]);
      return;
    }
    if (InputState.isPressed(1)) {
      this.setMode(5);
      // Tries the running jump 5[5]; if playAction refuses it, falls back to 5[0] with flag
      // 1073743872 so stateAir takes the 5[1] branch.
      if (!this.playAction(ActionTables.actionTable[5][5])) {
        this.playAction(ActionTables.actionTable[5][0]);
        this.setFlag(1073743872);
      }
      this.setFlag(1107296256);
      return;
    }
    // Letting go of forward at the end of the run action calls standUp, which turns mode 2 into
    // skid mode 3.
    if (this.hasFlag(1140850688) && !InputState.isHeld(this.directionKey(true))) {
      this.standUp();
    }
    // A wall ahead while forward is held starts the wall run, placed so box[8] lines up with
    // Sprite.wallRunX.
    if (this.wallRunAhead && InputState.isHeld(this.directionKey(true))) {
      this.setMode(14);
      this.posX = Sprite.wallRunX - (this.box[8] << 8);
      this.drawAt(ActionTables.actionTable[14][0], 8, -1);
    }
  }

  private void stateLedgeHang() {
    if (Player2.guard2 != IntegrityTable.values[10]) {
      return;
    }
    // Up climbs onto the ledge through mode 12, down lets go with zero horizontal speed.
    if (InputState.isPressed(1)) {
      this.setMode(12);
      this.playAction(ActionTables.actionTable[12][0]);
      this.setFlag(1107296256);
    }
    else if (InputState.isPressed(2)) {
      this.setMode(6);
      this.drawAt(ActionTables.actionTable[6][0], 8, 1);
      this.velX = 0;
    }
    else if (this.actionId == ActionTables.actionTable[13][1]) {
      // On action 13[1] the player lets go once delay reaches 30.
      if (this.delay >= 30) {
        this.setMode(6);
        this.drawAt(ActionTables.actionTable[6][0], 8, 1);
        this.velX = 0;
      }
    }
    else if (this.actionId == ActionTables.actionTable[13][2] && this.hasFlag(1140850688)) {
      this.playAction(ActionTables.actionTable[13][0]);
    }
  }

  private void stateLand() {
    if (Player2.guard5 != IntegrityTable.values[13]) {
      return;
    }
    // Attacks during the landing action until it ends, then idles and clears the hit flag
    // 1073807360.
    this.hitEnemies();
    if (this.hasFlag(1140850688)) {
      this.setMode(0);
      this.playAction(ActionTables.actionTable[0][0]);
      this.clearFlag(1073807360);
    }
  }

  private void stateMelee() {
    if (Player2.guard3 != IntegrityTable.values[11]) {
      return;
    }
    // If the attack ends in the air, the player falls instead of chaining.
    if (!this.onGround && this.hasFlag(1140850688)) {
      this.setMode(6);
      this.clearFlag(1090519040);
      this.playAction(ActionTables.actionTable[6][0]);
    }
    else {
      this.hitEnemies();
      if (this.hasFlag(1140850688)) {
        // At the end of the attack fireCombo may start the next combo step, and if it does not the
        // player idles; flag 1073807360, set by hitEnemies on contact, is cleared afterwards so
        // each step must land its own hit.
        if (!this.fireCombo()) {
          this.setMode(0);
          this.playAction(ActionTables.actionTable[0][0]);
        }
        this.clearFlag(1073807360);
      }
    }
  }

  private void hitEnemies() {
    if (Player2.guard3 != IntegrityTable.values[11]) {
      return;
    }
    // Box 2 collapsed on an axis means the current frame has no attack area.
    this.fillBox(2, Sprite.sharedBoxA);
    if (Sprite.sharedBoxA[0] == Sprite.sharedBoxA[2] || Sprite.sharedBoxA[1] == Sprite.sharedBoxA[3]) {
      return;
    }
    // Damage applies only on the animation's hit frame.
    if (!this.atHitFrame()) {
      return;
    }
    if (Player2.sweepEnabled != 0) {
      // Walks the sprite list from Game.firstSprite through Game.nextSprite until -1.
      int next = Game.firstSprite;
      while (true) {
        if (next == -1) {
          break;
        }
        final Sprite enemy = Game.pool[next];
        // Hits living sprites whose class has bit 0 in Game.classTypes, flag -2147483640 set and a
        // collision with the player; each hit sets 1073807360 on the player, which fireCombo needs
        // for later steps.
        if ((Game.classTypes[enemy.classId] & 0x1) != 0x0 && enemy.stats[0] > 0 && enemy.hasFlag(-2147483640) && this.collidesWith(enemy)) {
          this.setFlag(1073807360);
          enemy.setFlag(1082130432);
          this.syncStatsFrom(enemy);
          this.syncHold();
        }
        next = Game.nextSprite[next];
      }
    }
    else {
      // Without the sweep, the single target is picked by the facing flag: leftTarget when
      // -2147483647 is set, else rightTarget.
      final Sprite target = this.hasFlag(-2147483647) ? this.leftTarget : this.rightTarget;
      if (this.collidesWith(target)) {
        target.setFlag(1082130432);
        this.syncStatsFrom(target);
        this.syncHold();
      }
    }
  }

  private void stateLedgeClimb() {
    if (Player2.guard5 != IntegrityTable.values[13]) {
      return;
    }
    // 12[1] is the hang-down action entered from standing, crouch and aim; when it ends the player
    // hangs in mode 13, while 12[0] climbs up and ends in standUp.
    if (this.actionId == ActionTables.actionTable[12][1]) {
      if (this.hasFlag(1140850688)) {
        this.setMode(13);
        this.setFacing(this.facing());
        this.playAction(ActionTables.actionTable[13][0]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[12][0] && this.hasFlag(1140850688)) {
      this.standUp();
    }
  }

  private void stateAir() {
    if (Player2.guard0 != IntegrityTable.values[8]) {
      return;
    }
    // Zones, ropes, dive points, ledges and ladders are checked first; when checkReactions claims
    // the frame the rest is skipped.
    if (this.checkReactions()) {
      return;
    }
    if (InputState.isPressed(this.directionKey(false))) {
      this.mirror();
    }
    // A ledge is grabbed only below two tiles per frame of fall speed: tileHeight << 9 is
    // tileHeight * 2 * 256, 8192 for 16-pixel tiles. The prevMode/delay test stops an immediate
    // re-grab after letting go.
    if (this.ledgeAhead && (this.prevMode != 13 || this.delay > 5 * this.getSpeedScale()) && this.velY < TileMap2.tileHeight << 9) {
      this.posX = Sprite.stopX;
      this.posY = Sprite.stopY;
      this.setMode(13);
      this.playAction(ActionTables.actionTable[13][0]);
      return;
    }
    // Holding up or the jump key while still rising (velY <= 0) enters mode 15 when gliding is
    // allowed.
    if (this.canGlide && InputState.isHeld(1 | this.jumpKey(true)) && this.velY <= 0) {
      this.setMode(15);
      this.playAction(ActionTables.actionTable[15][0]);
      this.clearFlag(1107296256);
    }
    // Jump chain: 5[0] goes to 5[1] or 5[3]; 5[1] goes to 5[2] at the apex (velY >= 0); 5[3] goes
    // to 5[4] at its end; 5[4], 5[11] and 5[10] land in mode 7 with 7[0]; 5[8] and 5[9] lead to
    // 5[10].
    if (this.actionId == ActionTables.actionTable[5][0]) {
      if (this.hasFlag(1140850688)) {
        if (this.hasFlag(1073743872)) {
          this.playAction(ActionTables.actionTable[5][1]);
        }
        else {
          this.playAction(ActionTables.actionTable[5][3]);
        }
      }
    }
    else if (this.actionId == ActionTables.actionTable[5][1]) {
      if (this.velY >= 0) {
        this.clearFlag(1090519040);
        this.playAction(ActionTables.actionTable[5][2]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[5][3]) {
      if (this.hasFlag(1140850688)) {
        this.clearFlag(1090519040);
        this.playAction(ActionTables.actionTable[5][4]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[5][4] || this.actionId == ActionTables.actionTable[5][11]) {
      if (this.onGround) {
        this.setMode(7);
        this.playAction(ActionTables.actionTable[7][0]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[5][8]) {
      if (this.hasFlag(1140850688)) {
        this.playAction(ActionTables.actionTable[5][9]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[5][9]) {
      if (this.velY >= 0) {
        this.clearFlag(1090519040);
        this.playAction(ActionTables.actionTable[5][10]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[5][10] && this.onGround) {
      this.setMode(7);
      this.playAction(ActionTables.actionTable[7][0]);
    }
    // The running-jump chain is tested separately: 5[5] to 5[6], to 5[7] at the apex, landing with
    // 7[1].
    if (this.actionId == ActionTables.actionTable[5][5]) {
      if (this.hasFlag(1140850688)) {
        this.playAction(ActionTables.actionTable[5][6]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[5][6]) {
      if (this.velY >= 0) {
        this.clearFlag(1090519040);
        this.playAction(ActionTables.actionTable[5][7]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[5][7] && this.onGround) {
      this.setMode(7);
      this.playAction(ActionTables.actionTable[7][1]);
    }
  }

  private void stateFalling() {
    if (Player2.guard5 != IntegrityTable.values[13]) {
      return;
    }
    // Falling only watches for reactions and the ground, landing in mode 7.
    if (this.checkReactions()) {
      return;
    }
    if (this.onGround) {
      this.setMode(7);
      this.playAction(ActionTables.actionTable[7][0]);
    }
  }

  private void stateDash() {
    if (Player2.guard1 != IntegrityTable.values[9]) {
      return;
    }
    // Raised on every frame of the dash; updatePlay clears it once the mode changes.
    this.dashing = true;
    if (this.actionId == ActionTables.actionTable[36][0]) {
      if (this.hasFlag(1140850688)) {
        this.playAction(ActionTables.actionTable[36][1]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[36][1]) {
      // Down during the dash loop plays the end action 36[3], which returns to idle when it
      // finishes.
      if (InputState.isPressed(2) || InputState.isHeld(2)) {
        this.playAction(ActionTables.actionTable[36][3]);
        return;
      }
      if (InputState.isPressed(16384)) {
        return;
      }
    }
    else if (this.actionId == ActionTables.actionTable[36][2]) {
      if (this.hasFlag(1140850688)) {
        this.playAction(ActionTables.actionTable[36][1]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[36][3] && this.hasFlag(1140850688)) {
      this.setMode(0);
      this.playAction(ActionTables.actionTable[0][0]);
    }
  }

  private void stateLanding() {
    if (Player2.guard2 != IntegrityTable.values[10]) {
      return;
    }
    // A landing more than 32768 units (128 pixels) below fallStartY is fatal: receiveHit is asked
    // to remove all remaining health, and Game.resetScene() runs whether or not the hit was
    // accepted.
    if (this.posY - this.fallStartY > 32768) {
      this.receiveHit(this.stats[0]);
      Game.resetScene();
    }
    // Leaving the ground again during landing goes back to falling; otherwise standUp runs when
    // the landing action ends.
    if (!this.onGround) {
      this.setMode(6);
      this.playAction(ActionTables.actionTable[6][0]);
    }
    else if (this.hasFlag(1140850688)) {
      this.standUp();
    }
  }

  private void stateThrow() {
    if (Player2.guard5 != IntegrityTable.values[13]) {
      return;
    }
    // 34[0] leads into 34[1]; the checks below run during either action.
    if (this.actionId == ActionTables.actionTable[34][0] && this.hasFlag(1140850688)) {
      this.playAction(ActionTables.actionTable[34][1]);
    }
    if (!this.onGround) {
      this.setMode(6);
      this.playAction(ActionTables.actionTable[6][0]);
    }
    else if (InputState.isPressed(this.directionKey(false)) || InputState.isHeld(this.directionKey(false))) {
      this.mirror();
    }
    else if (InputState.isPressed(1) && this.pursuing) {
      this.setMode(35);
      this.playAction(ActionTables.actionTable[35][0]);
      this.setFlag(1107296256);
    }
    else if (InputState.isPressed(1)) {
      this.setMode(0);
      this.playAction(ActionTables.actionTable[0][0]);
    }
    else if ((InputState.isHeld(this.directionKey(true)) || InputState.isPressed(this.directionKey(true))) && !this.wallAhead) {
      this.setMode(1);
      this.playAction(ActionTables.actionTable[1][0]);
      this.clearFlag(1107296256);
    }
  }

  private void stateReturn() {
    if (Player2.guard4 != IntegrityTable.values[12]) {
      return;
    }
    if (this.actionId == ActionTables.actionTable[45][0] && this.hasFlag(1140850688)) {
      this.playAction(ActionTables.actionTable[45][1]);
    }
    // Scene 30 ends the return: either a restart, or a respawn at respawnX/respawnY with 45[2], a
    // ground snap, an immediate camera update and the camera unlocked.
    if (Game.sceneId == 30) {
      if (this.restartPending) {
        Game.setScene(Game.STATE_RESTART);
      }
      else {
        this.playAction(ActionTables.actionTable[45][2]);
        this.posX = this.respawnX;
        this.posY = this.respawnY;
        this.dropToGround();
        this.updateView();
        Game.setCameraLock(false);
      }
    }
    if (this.actionId == ActionTables.actionTable[45][2] && this.hasFlag(1140850688)) {
      this.setMode(0);
      this.playAction(ActionTables.actionTable[0][0]);
    }
  }

  private void stateFlinch() {
    if (Player2.guard0 != IntegrityTable.values[8]) {
      return;
    }
    // When the flinch ends, idle and crouch return to their own mode and base action; any other
    // earlier mode goes through standUp.
    if (this.hasFlag(1140850688)) {
      this.clearFlag(1509949440);
      if (this.prevMode == 0) {
        this.setMode(this.prevMode);
        this.playAction(ActionTables.actionTable[0][0]);
      }
      else if (this.prevMode == 4) {
        this.setMode(this.prevMode);
        this.playAction(ActionTables.actionTable[4][0]);
      }
      else {
        this.standUp();
      }
    }
  }

  private void stateVictory() {
    if (Player2.guard2 != IntegrityTable.values[10]) {
      return;
    }
    if (this.actionId == ActionTables.actionTable[46][0] && this.hasFlag(1140850688)) {
      this.setMode(0);
      this.playAction(ActionTables.actionTable[0][0]);
    }
  }

  private void stateDying() {
    if (Player2.guard5 != IntegrityTable.values[13]) {
      return;
    }
    // Two phases: 11[0] waits until finished and grounded before 11[1]; when any other action
    // finishes the player is killed and the scene restarts.
    if (this.actionId == ActionTables.actionTable[11][0]) {
      if (this.hasFlag(1140850688) && this.onGround) {
        this.playAction(ActionTables.actionTable[11][1]);
      }
    }
    else if (this.hasFlag(1140850688)) {
      this.setFlag(1075838976);
      this.kill(false);
      Game.setScene(Game.STATE_RESTART);
    }
  }

  private void stateSkid() {
    if (Player2.guard1 != IntegrityTable.values[9]) {
      return;
    }
    // Skid falls if unsupported and idles when its action ends.
    if (!this.onGround) {
      this.setMode(6);
      this.playAction(ActionTables.actionTable[6][0]);
    }
    else if (this.hasFlag(1140850688)) {
      this.setMode(0);
      this.playAction(ActionTables.actionTable[0][0]);
    }
  }

  private void stateClimb() {
    if (Player2.guard0 != IntegrityTable.values[8]) {
      return;
    }
    // A ledge reached with up held or pressed pulls the player onto it through mode 12 at
    // Sprite.stopX/stopY; the action checks below still run in the same call.
    if (this.ledgeAhead && (InputState.isPressed(1) || InputState.isHeld(1))) {
      this.posX = Sprite.stopX;
      this.posY = Sprite.stopY;
      this.setMode(12);
      this.playAction(ActionTables.actionTable[12][0]);
      this.setFlag(1107296256);
    }
    if (this.actionId == ActionTables.actionTable[23][0] && this.hasFlag(1140850688)) {
      this.playAction(ActionTables.actionTable[23][1]);
    }
    // 23[1] waits on the wall: up starts 23[2] and down starts 23[3].
    if (this.actionId == ActionTables.actionTable[23][1]) {
      if (InputState.isPressed(1)) {
        this.playAction(ActionTables.actionTable[23][2]);
      }
      if (InputState.isPressed(2)) {
        this.playAction(ActionTables.actionTable[23][3]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[23][2]) {
      if (!InputState.isHeld(1)) {
        this.playAction(ActionTables.actionTable[23][1]);
        return;
      }
      this.fillBox(1, Sprite.sharedBoxA);
      // Climbing up stops vertical motion once box 1's bottom edge is above altDiveY.
      if (Sprite.sharedBoxA[3] < this.altDiveY) {
        this.velY = 0;
      }
    }
    else if (this.actionId == ActionTables.actionTable[23][3]) {
      if (!InputState.isHeld(2)) {
        this.playAction(ActionTables.actionTable[23][1]);
      }
      this.fillBox(1, Sprite.sharedBoxA);
      // Climbing down past diveY lets go into mode 6.
      if (Sprite.sharedBoxA[3] > this.diveY) {
        this.setMode(6);
        this.drawAt(ActionTables.actionTable[6][0], -1, 1);
      }
    }
  }

  private void stateWallRun() {
    if (Player2.guard5 != IntegrityTable.values[13]) {
      return;
    }
    // Snaps onto the climb mode 23 when a dive point is ready and posY is at most 10 pixels below
    // diveY, with the same prevMode/delay guard as checkReactions; + binds before <<, so the bound
    // is (diveY + 10) << 8.
    if (this.diveReady && (this.prevMode != 23 || this.delay > 10 * this.getSpeedScale()) && this.posY <= this.diveY + 10 << 8) {
      this.posY = this.diveY << 8;
      this.setFacing(this.diveFacing);
      // The climbing posX is diveX plus one pixel when facing -1.
      this.posX = this.diveX + (((this.facing() == -1) ? 1 : 0) << 8);
      this.drawAt(ActionTables.actionTable[23][0], -1, 3);
      this.setMode(23);
      this.clearFlag(1107296256);
      this.setFacing(this.diveFacing);
    }
    // 14[0]: up launches off the wall into mode 16, a ledge becomes a hang, and releasing forward
    // or finishing the action turns the run into the falling 14[1].
    if (this.actionId == ActionTables.actionTable[14][0]) {
      if (InputState.isPressed(1)) {
        this.setMode(16);
        this.drawAt(ActionTables.actionTable[16][0], 8, -1);
      }
      else if (this.ledgeAhead) {
        this.posX = Sprite.stopX;
        this.posY = Sprite.stopY;
        this.setMode(13);
        this.playAction(ActionTables.actionTable[13][0]);
      }
      else if (!InputState.isHeld(this.directionKey(true)) || this.hasFlag(1140850688)) {
        this.setFlag(1107296256);
        this.playAction(ActionTables.actionTable[14][1]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[14][1]) {
      if (InputState.isPressed(1)) {
        this.setMode(16);
        this.drawAt(ActionTables.actionTable[16][0], 8, -1);
      }
      else if (this.onGround) {
        this.setMode(7);
        this.drawAt(ActionTables.actionTable[7][0], 8, -1);
      }
    }
    else if (this.actionId == ActionTables.actionTable[14][2] && this.hasFlag(1140850688)) {
      this.setMode(5);
      this.drawAt(ActionTables.actionTable[5][1], 8, -1);
      this.mirror();
    }
  }

  private void stateHold() {
    if (Player2.guard4 != IntegrityTable.values[12]) {
      return;
    }
    // The hold lasts only while gliding is allowed, there is no ceiling or ground ahead, and up or
    // the jump key is held.
    if (!this.canGlide || this.ceilingAbove || this.groundAhead || !InputState.isHeld(1 | this.jumpKey(true))) {
      this.setMode(6);
      this.playAction(ActionTables.actionTable[6][0]);
    }
  }

  private void stateCling() {
    if (Player2.guard4 != IntegrityTable.values[12]) {
      return;
    }
    // Keeps box 1 inside limitLeft..limitRight using the next position posX + velX; box[0] = -6
    // stops posX at limitLeft + 1536 units.
    this.copyBox(1, Sprite.sharedBoxA);
    if (this.posX + this.velX + (Sprite.sharedBoxA[0] << 8) < this.limitLeft) {
      this.posX = this.limitLeft - (Sprite.sharedBoxA[0] << 8);
      this.velX = 0;
    }
    else if (this.posX + this.velX + (Sprite.sharedBoxA[2] << 8) > this.limitRight) {
      this.posX = this.limitRight - (Sprite.sharedBoxA[2] << 8);
      this.velX = 0;
    }
    // Vertical position is pinned to the zone row every frame.
    this.posY = this.zoneY;
    if (this.actionId == ActionTables.actionTable[19][0]) {
      if (this.hasFlag(1140850688)) {
        this.playAction(ActionTables.actionTable[19][2]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[19][2]) {
      if (InputState.isPressed(this.directionKey(true)) || InputState.isHeld(this.directionKey(true))) {
        this.playAction(ActionTables.actionTable[19][1]);
      }
      else if (InputState.isPressed(this.directionKey(false)) || InputState.isHeld(this.directionKey(false))) {
        this.mirror();
        this.playAction(ActionTables.actionTable[19][1]);
      }
      else if (InputState.isPressed(16384)) {
        this.playAction(ActionTables.actionTable[19][4]);
      }
      else if (InputState.isPressed(2) || !this.inZone) {
        this.setMode(6);
        this.drawAt(ActionTables.actionTable[6][0], -1, 1);
      }
    }
    else if (this.actionId == ActionTables.actionTable[19][1]) {
      if (!InputState.isHeld(this.directionKey(true)) && !InputState.isHeld(this.directionKey(false))) {
        this.playAction(ActionTables.actionTable[19][2]);
      }
      else if (InputState.isPressed(16384)) {
        this.playAction(ActionTables.actionTable[19][4]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[19][4]) {
      this.hitEnemies();
      if (this.hasFlag(1140850688)) {
        this.playAction(ActionTables.actionTable[19][2]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[19][3] && this.hasFlag(1140850688)) {
      this.playAction(ActionTables.actionTable[19][2]);
    }
  }

  private void stateAnchor() {
    if (Player2.guard3 != IntegrityTable.values[11]) {
      return;
    }
    // Attacks while anchored; up jumps away with 5[1], and a wall ahead or zone kind 4 ends the
    // mode in a fall.
    this.hitEnemies();
    if (InputState.isPressed(1)) {
      this.setMode(5);
      this.drawAt(ActionTables.actionTable[5][1], 0, 1);
      this.setFlag(1107296256);
    }
    else if (this.wallAhead || this.zoneKind == 4) {
      this.setMode(6);
      this.drawAt(ActionTables.actionTable[6][0], 8, 3);
    }
  }

  private void stateWater() {
    if (Player2.guard5 != IntegrityTable.values[13]) {
      return;
    }
    // delay is advanced a second time here, so water cool-downs run at twice the rate of
    // updatePlay's increment alone.
    this.delay += this.getSpeedScale();
    // 30[4] is the entry action after a fall: tapping up without a ceiling rises with 30[5],
    // starts Game's timer and puts posY back on the zone row; otherwise the player drops out once
    // Game.isTimeUp() is true.
    if (this.actionId == ActionTables.actionTable[30][4]) {
      if (InputState.isTapped(1) && !this.ceilingAbove) {
        this.playAction(ActionTables.actionTable[30][5]);
        Game.startTimer();
        this.posY = this.zoneY;
      }
      else if (Game.isTimeUp()) {
        this.setMode(6);
        this.drawAt(ActionTables.actionTable[6][0], -1, 1);
      }
    }
    else if (this.actionId == ActionTables.actionTable[30][5]) {
      if (this.hasFlag(1140850688)) {
        this.playAction(ActionTables.actionTable[30][7]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[30][0]) {
      if (InputState.isPressed(this.directionKey(true)) || InputState.isHeld(this.directionKey(true))) {
        this.playAction(ActionTables.actionTable[30][1]);
      }
      else if (InputState.isPressed(this.directionKey(false))) {
        this.mirror();
      }
      else if (InputState.isPressed(2) || !this.inZone) {
        this.setMode(6);
        this.drawAt(ActionTables.actionTable[6][0], -1, 1);
      }
    }
    else if (this.actionId == ActionTables.actionTable[30][1]) {
      if (this.inZone) {
        if (!InputState.isHeld(this.directionKey(true))) {
          this.playAction(ActionTables.actionTable[30][0]);
        }
      }
      else {
        this.setMode(6);
        this.drawAt(ActionTables.actionTable[6][0], -1, 1);
      }
    }
    else if (this.actionId == ActionTables.actionTable[30][6]) {
      if (this.hasFlag(1140850688)) {
        this.playAction(ActionTables.actionTable[30][7]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[30][7]) {
      if (InputState.isPressed(this.directionKey(true)) || InputState.isHeld(this.directionKey(true))) {
        this.playAction(ActionTables.actionTable[30][8]);
      }
      else if (InputState.isPressed(this.directionKey(false))) {
        this.mirror();
      }
      else if (InputState.isPressed(2) || InputState.isHeld(2)) {
        // Down from 30[7] plays 30[9] and sets posY one pixel below the zone row; 30[9] then
        // settles into 30[0].
        this.playAction(ActionTables.actionTable[30][9]);
        this.posY = this.zoneY + 256;
      }
      else if (InputState.isPressed(1)) {
        this.setMode(5);
        this.playAction(ActionTables.actionTable[5][0]);
        this.setFlag(1107296256);
      }
    }
    else if (this.actionId == ActionTables.actionTable[30][8]) {
      // Swimming stops at the limit in the facing direction, posX >= limitRight facing right or
      // posX <= limitLeft otherwise, and the player walks out in mode 1.
      this.edgeReached = (this.facing() > 0) ? (this.posX >= this.limitRight) : (this.posX <= this.limitLeft);
      if (this.edgeReached) {
        this.setMode(1);
        this.playAction(ActionTables.actionTable[1][0]);
        this.clearFlag(1107296256);
      }
      else if (this.inZone) {
        if (!InputState.isHeld(this.directionKey(true))) {
          this.playAction(ActionTables.actionTable[30][7]);
        }
      }
      else {
        this.setMode(6);
        this.drawAt(ActionTables.actionTable[6][0], -1, 1);
      }
    }
    else if (this.actionId == ActionTables.actionTable[30][2]) {
      if (this.hasFlag(1140850688)) {
        this.playAction(ActionTables.actionTable[30][7]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[30][9]) {
      if (this.hasFlag(1140850688)) {
        this.playAction(ActionTables.actionTable[30][0]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[30][10]) {
      if (this.hasFlag(1140850688)) {
        this.playAction(ActionTables.actionTable[30][7]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[30][3] && this.hasFlag(1140850688)) {
      this.playAction(ActionTables.actionTable[30][0]);
    }
  }

  private void stateRope() {
    if (Player2.guard4 != IntegrityTable.values[12]) {
      return;
    }
    // Returns to the hanging action 24[0] when a direction action finishes and its key is no
    // longer held.
    if (this.hasFlag(1140850688) && ((this.actionId == ActionTables.actionTable[24][1] && !InputState.isHeld(4)) || (this.actionId == ActionTables.actionTable[24][2] && !InputState.isHeld(8)) || (this.actionId == ActionTables.actionTable[24][4] && !InputState.isHeld(2)) || (this.actionId == ActionTables.actionTable[24][3] && !InputState.isHeld(1)))) {
      this.playAction(ActionTables.actionTable[24][0]);
    }
    // The attack key lets go: mode 5 with 5[1], restoring moveFlags bit 24 and clearing bit 5 as
    // set up by setMode(24).
    if (InputState.isPressed(16384)) {
      this.setMode(5);
      this.drawAt(ActionTables.actionTable[5][1], 0, 1);
      this.setFlag(1107296256);
      this.moveFlags |= 0x1000000;
      this.moveFlags &= 0xFFFFFFDF;
      return;
    }
    // Climbing up shortens the rope 2 pixels per frame down to 5; climbing down lengthens it 5 per
    // frame and lets go once ropeMaxLength is reached.
    if (this.ropeClimbable && (InputState.isPressed(1) || InputState.isHeld(1))) {
      this.ropeLength -= 2;
      if (this.ropeLength < 5) {
        this.ropeLength = 5;
      }
      if (this.actionId != ActionTables.actionTable[24][3]) {
        this.playAction(ActionTables.actionTable[24][3]);
        this.clearFlag(1107296256);
      }
    }
    if (this.ropeClimbable && (InputState.isPressed(2) || InputState.isHeld(2))) {
      this.ropeLength += 5;
      if (this.actionId != ActionTables.actionTable[24][4]) {
        this.playAction(ActionTables.actionTable[24][4]);
        this.clearFlag(1107296256);
      }
      if (this.ropeLength >= this.ropeMaxLength) {
        this.setMode(6);
        this.drawAt(ActionTables.actionTable[6][0], -1, 3);
        this.moveFlags |= 0x1000000;
        this.moveFlags &= 0xFFFFFFDF;
        return;
      }
    }
    // A left pump from rest starts the swing with speed 8 and step -2; while swinging, a speed <=
    // 0 moves a further half of itself from zero (-6 becomes -9) and a positive speed gains 4 (6
    // becomes 10). canSwingLeft then blocks more left pumps until updateSwing's next reversal or
    // stop.
    if (InputState.isHeld(4) && this.canSwingLeft) {
      if (this.actionId != ActionTables.actionTable[24][1]) {
        this.playAction(ActionTables.actionTable[24][1]);
        this.setFlag(1107296256);
      }
      if (this.swingStopped) {
        this.swingSpeed = 8;
        this.swingStopped = false;
        this.swingLeft = true;
        this.swingTurned = false;
        this.swingStep = -this.swingAccel;
      }
      else {
        this.swingSpeed += (this.swingSpeed <= 0) ? -Math.abs(this.swingSpeed / 2) : 4;
      }
      this.canSwingLeft = false;
    }
    // Right pumps mirror the left ones: start at -8 with step +2, a non-negative speed gains half
    // again and a negative one loses 4.
    if (InputState.isHeld(8) && this.canSwingRight) {
      if (this.actionId != ActionTables.actionTable[24][2]) {
        this.playAction(ActionTables.actionTable[24][2]);
        this.setFlag(1107296256);
      }
      if (this.swingStopped) {
        this.swingSpeed = -8;
        this.swingStopped = false;
        this.swingLeft = false;
        this.swingTurned = false;
        this.swingStep = this.swingAccel;
      }
      else {
        this.swingSpeed += (this.swingSpeed >= 0) ? Math.abs(this.swingSpeed / 2) : -4;
      }
      this.canSwingRight = false;
    }
    // Position is recomputed from the anchor after the swing update, with offsets from scaledCos
    // and scaledSin of swingAngle on a radius of ropeLength << 8.
    this.updateSwing();
    final int offX = Indicator.scaledCos(this.ropeLength << 8, this.swingAngle);
    final int offY = Indicator.scaledSin(this.ropeLength << 8, this.swingAngle);
    this.posX = this.ropeAnchorX + offX;
    this.posY = this.ropeAnchorY + offY;
  }

  public void updateSwing() {
    if (Player2.guard0 != IntegrityTable.values[8]) {
      return;
    }
    if (this.swingStopped) {
      return;
    }
    // Reversal: speed has run out against swingLeft, so the heading flips, speed restarts from
    // zero and both pumps are re-enabled.
    if ((!this.swingLeft && this.swingSpeed >= 0) || (this.swingLeft && this.swingSpeed <= 0)) {
      this.swingLeft = !this.swingLeft;
      this.swingSpeed = 0;
      this.swingTurned = true;
      this.canSwingRight = true;
      this.canSwingLeft = true;
    }
    else if (((this.swingLeft && this.swingAngle >= 64) || (!this.swingLeft && this.swingAngle <= 64)) && this.swingTurned) {
      if (Math.abs(this.swingSpeed) <= 2) {
        this.swingStopped = true;
        this.swingSpeed = 0;
        if (this.mode == 24) {
          this.posX = this.ropeAnchorX;
        }
        this.canSwingRight = true;
        this.canSwingLeft = true;
        return;
      }
      this.swingStep = -this.swingStep;
      this.swingTurned = false;
      this.swingAngle = 64;
    }
    // Trace from a left pump at 64: speed 8, step -2 gives angles 70, 74, 76, 76; at speed 0 the
    // heading flips and speeds -2, -4, -6 bring the angle to 74, 70, 64, where the step flips to
    // +2 and speed decays toward the next reversal.
    this.swingSpeed += this.swingStep;
    // Speed is capped at swingMax (15) either way and the angle is held within 0..128.
    if (Math.abs(this.swingSpeed) >= this.swingMax) {
      this.swingSpeed = ((this.swingSpeed > 0) ? this.swingMax : (-this.swingMax));
    }
    this.swingAngle += this.swingSpeed;
    if (this.swingAngle < 0) {
      this.swingAngle = 0;
    }
    else if (this.swingAngle > 128) {
      this.swingAngle = 128;
    }
  }

  private boolean checkReactions() {
    if (Player2.guard5 != IntegrityTable.values[13]) {
      return false;
    }
    // Whenever inZone is set this claims the frame, returning true and clearing flag 1107296256
    // even if no branch matched. Each branch's prevMode/delay test keeps the player from
    // re-entering the mode it just left until delay passes 3 or 5 times getSpeedScale().
    if (this.inZone) {
      if (this.zoneKind == 0 && (this.prevMode != 19 || this.delay > 3 * this.getSpeedScale())) {
        this.posY = this.zoneY;
        if (this.posX < this.limitLeft) {
          this.posX = this.limitLeft;
        }
        else if (this.posX > this.limitRight) {
          this.posX = this.limitRight;
        }
        this.setMode(19);
        this.playAction(ActionTables.actionTable[19][0]);
      }
      else if (this.zoneKind == 2 && (this.prevMode != 20 || this.delay > 3 * this.getSpeedScale())) {
        this.posX = this.zoneX;
        this.posY = this.zoneY;
        this.setFacing(this.zoneFacing);
        this.setMode(20);
        this.playAction(ActionTables.actionTable[20][0]);
      }
      else if (this.zoneKind == 1 && (this.prevMode != 18 || this.delay > 3 * this.getSpeedScale())) {
        // Zone kind 1 aligns x only and keeps posY at or above minY.
        this.posX = this.zoneX;
        this.setMode(18);
        this.drawAt(ActionTables.actionTable[18][1], -1, 1);
        if (this.posY < this.minY) {
          this.posY = this.minY;
        }
      }
      else if (this.zoneKind == 3 && (this.prevMode != 30 || this.delay > 5 * this.getSpeedScale())) {
        this.posY = this.zoneY + 256;
        this.setMode(30);
        if (this.posX < this.limitLeft) {
          this.posX = this.limitLeft;
        }
        else if (this.posX > this.limitRight) {
          this.posX = this.limitRight;
        }
        // Entering while falling (velY - accelY >= 0) plays 30[4] and spawns an effect 30 pixels
        // left of the player; a rising entry uses 30[0].
        if (this.velY - this.accelY >= 0) {
          this.playAction(ActionTables.actionTable[30][4]);
          Game.spawnEffect(false, (this.posX >> 8) - 30, this.posY >> 8, 0, 1, 35, 6, 34, 5, 255, 2, 2, 1);
        }
        else {
          this.playAction(ActionTables.actionTable[30][0]);
        }
      }
      this.clearFlag(1107296256);
      return true;
    }
    if (this.ropeInReach && (this.prevMode != 24 || this.delay > 5 * this.getSpeedScale())) {
      this.drawAt(ActionTables.actionTable[24][0], -1, 1);
      this.setMode(24);
      this.clearFlag(1107296256);
      return true;
    }
    if (this.diveReady && (this.prevMode != 23 || this.delay > 10 * this.getSpeedScale())) {
      int target;
      // Falling snaps to the nearer of diveY and altDiveY: at 100 pixels with diveY 90 and
      // altDiveY 104 the distances are 10 and 4, so altDiveY is used; otherwise diveY.
      if (this.velY > 0 && Math.abs((this.posY >> 8) - this.diveY) > Math.abs((this.posY >> 8) - this.altDiveY)) {
        target = this.altDiveY;
      }
      else {
        target = this.diveY;
      }
      this.posY = target << 8;
      this.setFacing(this.diveFacing);
      this.posX = this.diveX + (((this.facing() == -1) ? 1 : 0) << 8);
      this.drawAt(ActionTables.actionTable[23][0], -1, 3);
      this.setMode(23);
      this.clearFlag(1107296256);
      return true;
    }
    if (this.ledgeAhead && (this.prevMode != 13 || this.delay > 5 * this.getSpeedScale())) {
      this.posX = Sprite.stopX;
      this.posY = Sprite.stopY;
      // When the running-jump actions 5[6] or 5[7] meet a ledge, 13[1] is tried, falling back to
      // 13[0], without calling setMode, so the mode stays unchanged here.
      if (this.actionId == ActionTables.actionTable[5][7] || this.actionId == ActionTables.actionTable[5][6]) {
        if (!this.playAction(ActionTables.actionTable[13][1])) {
          this.playAction(ActionTables.actionTable[13][0]);
        }
      }
      else {
        this.setMode(13);
        this.playAction(ActionTables.actionTable[13][0]);
      }
      return true;
    }
    // A ladder at head height is grabbed with posY one box height above Sprite.stopY, and
    // hitHistory[0] is primed so stateLadder reads input on its first frame.
    if (this.ladderAtHead && this.mode != 28) {
      this.setMode(28);
      this.setFlag(1342177280);
      this.hitHistory[0] = 1;
      this.playAction(ActionTables.actionTable[28][0]);
      this.posX = Sprite.stopX;
      this.posY = Sprite.stopY - (this.box[3] - this.box[1] << 8);
      return true;
    }
    // Hitting a ceiling while rising cancels the upward speed.
    if (this.ceilingAbove && this.velY < 0) {
      this.velY = 0;
    }
    return false;
  }

  private void stateRecover() {
    if (Player2.guard2 != IntegrityTable.values[10]) {
      return;
    }
    // Recovery falls if unsupported and idles when its action ends.
    this.fallIfUnsupported();
    if (this.hasFlag(1140850688)) {
      this.setMode(0);
      this.playAction(ActionTables.actionTable[0][0]);
    }
  }

  private void stateLaunch() {
    if (Player2.guard3 != IntegrityTable.values[11]) {
      return;
    }
    // When the launch ends the player turns away from the wall and leaves in mode 5 at 3072 units
    // (12 pixels) per frame in the new facing.
    if (this.hasFlag(1140850688)) {
      this.mirror();
      this.setMode(5);
      this.drawAt(ActionTables.actionTable[5][1], 8, -1);
      this.velX = ((this.facing() == 1) ? 3072 : (-3072));
    }
  }

  private void statePush() {
    if (Player2.guard5 != IntegrityTable.values[13]) {
      return;
    }
    if (!this.onGround) {
      this.setMode(6);
      this.playAction(ActionTables.actionTable[6][0]);
      return;
    }
    // 26[1] and 26[0] wait for a horizontal key: moving away from the target, left while at or
    // left of it or right while at or right of it, plays 26[3] only if canPush allows; moving
    // toward it plays 26[2]. followPushTarget then keeps the two attached.
    if (this.actionId == ActionTables.actionTable[26][1]) {
      if (InputState.isHeld(4) || InputState.isHeld(8)) {
        final boolean movingLeft = InputState.isHeld(4);
        if ((!movingLeft || this.posX <= this.pushPullTarget.posX) && (movingLeft || this.posX >= this.pushPullTarget.posX)) {
          if (!this.canPush()) {
            return;
          }
          this.playAction(ActionTables.actionTable[26][3]);
        }
        else {
          this.playAction(ActionTables.actionTable[26][2]);
        }
        this.followPushTarget();
      }
      else if (InputState.isPressed(16384) || InputState.isPressed(2)) {
        this.pushPullTarget.velX = 0;
        this.setMode(0);
        this.playAction(ActionTables.actionTable[0][0]);
      }
      else if (InputState.isHeld(1) && this.canClimbOnto()) {
        this.posX = Sprite.climbX;
        this.posY = Sprite.climbY;
        this.setMode(27);
        this.setFlag(1107296256);
        this.playAction(ActionTables.actionTable[27][0]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[26][0]) {
      if (InputState.isHeld(4) || InputState.isHeld(8)) {
        final boolean movingLeft = InputState.isHeld(4);
        if ((!movingLeft || this.posX <= this.pushPullTarget.posX) && (movingLeft || this.posX >= this.pushPullTarget.posX)) {
          if (!this.canPush()) {
            return;
          }
          this.playAction(ActionTables.actionTable[26][3]);
        }
        else {
          this.playAction(ActionTables.actionTable[26][2]);
        }
        this.followPushTarget();
      }
      else if (InputState.isHeld(1) && this.canClimbOnto()) {
        this.posX = Sprite.climbX;
        this.posY = Sprite.climbY;
        this.setMode(27);
        this.setFlag(1107296256);
        this.playAction(ActionTables.actionTable[27][0]);
      }
    }
    else {
      // While 26[2] runs the player stays attached; it ends in idle with the target stopped once
      // velX is zero or the key matching the facing is released, and it returns early if
      // followPushTarget released the target.
      if (this.actionId == ActionTables.actionTable[26][2]) {
        this.followPushTarget();
        if (this.pushPullTarget == null || (this.velX != 0 && (this.actionId != ActionTables.actionTable[26][2] || ((this.facing() != -1 || InputState.isHeld(4)) && (this.facing() != 1 || InputState.isHeld(8)))))) {
          return;
        }
        this.setMode(0);
        this.playAction(ActionTables.actionTable[0][0]);
      }
      else {
        // 26[3] continues while the key opposite the facing is held and canPush holds, otherwise
        // it falls back to 26[1] and the target is stopped; any other action returns without
        // change.
        if (this.actionId != ActionTables.actionTable[26][3] || this.actionId != ActionTables.actionTable[26][3] || ((this.facing() != 1 || InputState.isHeld(4)) && (this.facing() != -1 || InputState.isHeld(8)) && this.canPush())) {
          return;
        }
        this.playAction(ActionTables.actionTable[26][1]);
      }
      this.pushPullTarget.velX = 0;
    }
  }

  private void stateClimbOnto() {
    if (Player2.guard0 != IntegrityTable.values[8]) {
      return;
    }
    // After the climb action, side blocking is checked and the player stands in mode 0 through
    // drawAt.
    if (this.actionId == ActionTables.actionTable[27][0] && this.hasFlag(1140850688)) {
      this.clearFlag(1107296256);
      this.checkSideBlock();
      this.setMode(0);
      this.drawAt(ActionTables.actionTable[0][0], 8, 3);
      this.clearFlag(1107296256);
    }
  }

  private void stateLadder() {
    if (Player2.guard3 != IntegrityTable.values[11]) {
      return;
    }
    if (this.actionId == ActionTables.actionTable[28][0]) {
      // 28[0] is the ladder hold and climb action; each key flag combines held and just-pressed.
      final boolean holdUp = InputState.isHeld(1) | InputState.isPressed(1);
      boolean holdDown = InputState.isHeld(2) | InputState.isPressed(2);
      final boolean holdLeft = InputState.isHeld(4) | InputState.isPressed(4);
      final boolean holdRight = InputState.isHeld(8) | InputState.isPressed(8);
      // Rising past the ladder top without a ceiling snaps posY to the last pixel row of the tile
      // holding box 1's top (top 37 gives 37 / 16 * 16 + 15 = 47) and plays the exit action 28[2].
      if (this.velY < 0 && !this.ladderAtHead && !this.ceilingAbove) {
        this.fillBox(1, Sprite.sharedBoxA);
        this.posY = (Sprite.sharedBoxA[1] / 16 * 16 + 16 - 1 << 8);
        this.clearFlag(1241513984);
        this.playAction(ActionTables.actionTable[28][2]);
        return;
      }
      // Moving down onto ground forces the down path and flag 1140850688 so the step-off below
      // runs this frame; moving down with no ladder at head height falls.
      if (this.velY > 0 && this.onGround) {
        holdDown = true;
        this.setFlag(1140850688);
      }
      else if (this.velY > 0 && !this.ladderAtHead) {
        this.setMode(6);
        this.drawAt(ActionTables.actionTable[6][0], -1, 1);
      }
      this.clearFlag(1342177280);
      // A tap of down plays 28[4], which runs hitEnemies while it lasts.
      if (InputState.isTapped(2)) {
        this.clearFlag(1509949440);
        this.playAction(ActionTables.actionTable[28][4]);
        return;
      }
      // The attack key plays 28[3] only if findNearest returns a living sprite for the given
      // search arguments.
      if (InputState.isPressed(16384)) {
        this.copyBox(1, Sprite.sharedBoxA);
        final Sprite nearest = this.findNearest(-1, 1, 20, 0, -1);
        if (nearest != null && nearest.stats[0] > 0) {
          this.playAction(ActionTables.actionTable[28][3]);
        }
      }
      // hitHistory[0] == 1 is a one-shot marker left by ladder entries: it sets flag 1140850688
      // once so the movement block below runs on the first ladder frame.
      if (this.hitHistory[0] == 1) {
        this.setFlag(1140850688);
        this.hitHistory[0] = 0;
      }
      if (!this.hasFlag(1140850688)) {
        return;
      }
      // A climbing step runs when the held direction agrees with velY's sign or velY is zero; flag
      // 1207959552 records whether it started on frameIndex 0, and velY becomes 1024 units (4
      // pixels) per frame up or down.
      if ((holdUp && this.velY <= 0) || (holdDown && this.velY >= 0)) {
        if (!holdUp || !this.ceilingAbove) {
          if (this.frameIndex == 0) {
            this.setFlag(1107296256);
            this.clearFlag(1207959552);
            this.playAction(ActionTables.actionTable[28][0]);
          }
          else {
            this.setFlag(1107296256);
            this.setFlag(1207959552);
            this.playAction(ActionTables.actionTable[28][0]);
          }
          this.velY = (holdUp ? -1024 : 1024);
        }
        // Climbing down onto ground snaps the feet to the last pixel row of their tile and steps
        // off with 28[1]; climbing up past the ladder top exits with 28[2].
        if (holdDown) {
          if (this.onGround) {
            this.fillBox(1, Sprite.sharedBoxA);
            this.posY = (Sprite.sharedBoxA[3] / 16 * 16 + 16 - 1 << 8);
            this.clearFlag(1241513984);
            this.setFlag(1107296256);
            this.playAction(ActionTables.actionTable[28][1]);
          }
        }
        else if (holdUp && !this.ladderAtHead && !this.ceilingAbove) {
          this.fillBox(1, Sprite.sharedBoxA);
          this.posY = (Sprite.sharedBoxA[1] / 16 * 16 + 16 - 1 << 8);
          this.clearFlag(1241513984);
          this.playAction(ActionTables.actionTable[28][2]);
        }
      }
      else {
        // With no vertical input a side key turns and plays 28[5] to leave the ladder; no key at
        // all stops the climber and sets frameEvent to -1.
        if (holdLeft || holdRight) {
          if (holdLeft) {
            this.setFacing(-1);
            this.clearFlag(1509949440);
            this.playAction(ActionTables.actionTable[28][5]);
            return;
          }
          this.clearFlag(1509949440);
          this.setFacing(1);
          this.playAction(ActionTables.actionTable[28][5]);
          return;
        }
        this.frameEvent = -1;
        this.velY = 0;
      }
    }
    else if (this.actionId == ActionTables.actionTable[28][1]) {
      // 28[1] finishes into idle, or with flag 1207959552 set goes back onto the ladder box[3] + 1
      // pixels higher.
      if (this.hasFlag(1140850688)) {
        this.clearFlag(1107296256);
        if (!this.hasFlag(1207959552)) {
          this.setMode(0);
          this.playAction(ActionTables.actionTable[0][0]);
        }
        else {
          this.clearFlag(1207959552);
          this.setFlag(1342177280);
          this.playAction(ActionTables.actionTable[28][0]);
          this.posY -= this.box[3] + 1 << 8;
          this.hitHistory[0] = 1;
        }
      }
    }
    else if (this.actionId == ActionTables.actionTable[28][2]) {
      // 28[2] either regrabs, with flag 1207959552 set, or stands in idle.
      if (this.hasFlag(1207959552)) {
        if (this.hasFlag(1140850688)) {
          this.setFlag(1342177280);
          this.hitHistory[0] = 1;
          this.playAction(ActionTables.actionTable[28][0]);
        }
      }
      else if (this.hasFlag(1140850688)) {
        this.setMode(0);
        this.playAction(ActionTables.actionTable[0][0]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[28][4]) {
      // 28[4] hits enemies while moving, becomes a fall with no ladder at head height, and ends in
      // idle on ground with the feet snapped to their tile row.
      this.hitEnemies();
      if (this.velY > 0 && !this.ladderAtHead) {
        this.setMode(6);
        this.drawAt(ActionTables.actionTable[6][0], -1, 1);
      }
      if (this.onGround) {
        this.fillBox(1, Sprite.sharedBoxA);
        this.posY = (Sprite.sharedBoxA[3] / 16 * 16 + 16 - 1 << 8);
        this.setMode(0);
        this.playAction(ActionTables.actionTable[0][0]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[28][5]) {
      // 28[5] still checks zones, ropes and ledges; when finished it moves the player box[3]
      // pixels down and continues as the falling action 5[4] without leaving mode 28.
      this.checkReactions();
      if (this.hasFlag(1140850688)) {
        this.posY += this.box[3] << 8;
        this.setFlag(1107296256);
        this.playAction(ActionTables.actionTable[5][4]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[5][4]) {
      this.checkReactions();
      if (this.hasFlag(1140850688)) {
        this.setMode(6);
        this.clearFlag(1090519040);
        this.drawAt(ActionTables.actionTable[6][0], -1, 1);
        return;
      }
      if (this.onGround) {
        this.clearFlag(1107296256);
        this.setMode(7);
        this.playAction(ActionTables.actionTable[7][0]);
      }
      if (this.ladderAtHead) {
        this.setMode(28);
        this.setFlag(1342177280);
        this.hitHistory[0] = 1;
        this.playAction(ActionTables.actionTable[28][0]);
        this.posX = Sprite.stopX;
        this.posY = Sprite.stopY - (this.box[3] - this.box[1] << 8);
      }
    }
    else if (this.actionId == ActionTables.actionTable[28][6]) {
      if (this.hasFlag(1140850688)) {
        this.playAction(ActionTables.actionTable[28][0]);
      }
    }
    else if (this.actionId == ActionTables.actionTable[28][3]) {
      this.hitEnemies();
      if (this.hasFlag(1140850688)) {
        this.playAction(ActionTables.actionTable[28][0]);
      }
    }
  }

  public void render(final Graphics g) {
    if (Player2.guard4 != IntegrityTable.values[12]) {
      return;
    }
    // No animation assigned means nothing is drawn.
    if (this.animId < 0) {
      return;
    }
    final TileMap tileMap = Game.animations[this.animId];
    // World pixels (>> 8) minus the view origin give screen coordinates, and the facing flag
    // selects mirrored drawing.
    final int screenX = (this.posX >> 8) - Game.viewX;
    final int screenY = (this.posY >> 8) - Game.viewY;
    tileMap.paintWithStates(g, this.actionId, this.frameIndex, screenX, screenY, this.hasFlag(-2147483647), this.pathBuf);
    this.drawLabels(g, (this.posX >> 8) - Game.viewX, (this.posY >> 8) - Game.viewY);
  }

  private int directionKey(final boolean forward) {
    if (Player2.guard5 != IntegrityTable.values[13]) {
      return 0;
    }
    // Key 8 (right, as update's free-move shows) when forward differs from the facing flag, else
    // key 4: with the flag clear forward is 8 and back is 4; with it set forward is 4.
    if (forward ^ this.hasFlag(-2147483647)) {
      return 8;
    }
    return 4;
  }

  private int jumpKey(final boolean forward) {
    if (Player2.guard2 != IntegrityTable.values[10]) {
      return 0;
    }
    // Same rule with keys 64 and 32: the forward jump key is 64 when the facing flag is clear and
    // 32 when it is set.
    if (forward != this.hasFlag(-2147483647)) {
      return 64;
    }
    return 32;
  }

  private void followPushTarget() {
    if (Player2.guard1 != IntegrityTable.values[9]) {
      return;
    }
    if (this.pushPullTarget == null) {
      // A missing target is reported through Debug.assertTrue and nothing else is done.
      Debug.assertTrue(false, "m_pushPullObj is null(in followBox())");
      return;
    }
    // The target moves at the player's velX; the player is then placed flush against it.
    this.pushPullTarget.velX = this.velX;
    this.pushPullTarget.copyBox(1, Sprite.sharedBoxA);
    this.copyBox(1, Sprite.sharedBoxB);
    // With the facing flag set, the player's box left edge meets the target's right edge: target
    // box -8..8 and player box -6..6 give posX = target posX + 14 pixels; with it clear the right
    // edge meets the target's left edge. A wall ahead outside 26[0]/26[1] releases the target
    // instead.
    if (this.hasFlag(-2147483647)) {
      if (!this.wallAhead || this.actionId == ActionTables.actionTable[26][1] || this.actionId == ActionTables.actionTable[26][0]) {
        this.posX = this.pushPullTarget.posX + (Sprite.sharedBoxA[2] - Sprite.sharedBoxB[0] << 8);
      }
      else {
        this.setPushTarget(2, this.pushPullTarget);
      }
    }
    else if (!this.wallAhead || this.actionId == ActionTables.actionTable[26][1] || this.actionId == ActionTables.actionTable[26][0]) {
      this.posX = this.pushPullTarget.posX + (Sprite.sharedBoxA[0] - Sprite.sharedBoxB[2] << 8);
    }
    else {
      this.setPushTarget(2, this.pushPullTarget);
    }
  }

  private boolean canPush() {
    if (Player2.guard2 != IntegrityTable.values[10]) {
      return false;
    }
    // Moving backward with a target is allowed only when no wall is behind.
    if (!this.wallBehind) {
      return true;
    }
    return false;
  }

  private boolean canClimbOnto() {
    if (Player2.guard0 != IntegrityTable.values[8]) {
      return false;
    }
    // frontTileX is the tile 15 pixels beyond box 1's leading edge and tileX steps one tile back
    // toward the player: facing right at x 100 with box[2] 6 gives (100 + 21) / 16 = 7, so tileX
    // 6.
    final int frontTileX = ((this.posX >> 8) + ((this.facing() == -1) ? (this.box[0] - 15) : (this.box[2] + 15))) / 16;
    final int tileX = frontTileX + ((this.facing() == -1) ? 1 : -1);
    // With y 160 and box rows -32..0, bottomRow is 10 and topRow 8, so the scan covers rows 6 to
    // 10; any tile attribute 10 there blocks the climb.
    final int bottomRow = ((this.posY >> 8) + this.box[3]) / 16;
    final int topRow = ((this.posY >> 8) + this.box[1]) / 16;
    // Scan the column at the player's front edge, from one body height above the top row down to the bottom row
    for (int row = topRow - (bottomRow - topRow); row <= bottomRow; ++row) {
      if (TileMap2.getTileAttr(tileX, row) == 10) {
        return false;
      }
    }
    // Climbing needs a type 16 pushPullTarget at exactly the player's posY; the climb point is one
    // pixel above its box top, at its right edge when the facing flag is set and the player is
    // right of it, or its left edge when the flag is clear and the player is left of it.
    if (this.pushPullTarget != null && this.pushPullTarget.matchesType(16)) {
      this.pushPullTarget.copyBox(1, Sprite.sharedBoxA);
      final short[] boxA = Sprite.sharedBoxA;
      if (this.posY == this.pushPullTarget.posY) {
        if (this.hasFlag(-2147483647) && this.posX > this.pushPullTarget.posX) {
          Sprite.climbX = this.pushPullTarget.posX + (boxA[2] << 8);
          Sprite.climbY = this.pushPullTarget.posY + (boxA[1] << 8) - 256;
          return true;
        }
        if (!this.hasFlag(-2147483647) && this.posX < this.pushPullTarget.posX) {
          Sprite.climbX = this.pushPullTarget.posX + (boxA[0] << 8);
          Sprite.climbY = this.pushPullTarget.posY + (boxA[1] << 8) - 256;
          return true;
        }
      }
    }
    return false;
  }

  private void startCombo(final int mask) {
    if (Player2.guard1 != IntegrityTable.values[9]) {
      return;
    }
    // Opens a 10-frame input window with no matched combo and step 0; mask -1 allows every combo,
    // otherwise only the given bits.
    this.comboTimer = 10;
    Player2.comboHit = -1;
    Player2.comboMask = 0;
    if (mask == -1) {
      Player2.comboMask = -1;
    }
    else {
      Player2.comboMask |= mask;
    }
    Player2.comboStep = 0;
  }

  private void advanceCombo() {
    if (Player2.guard0 != IntegrityTable.values[8]) {
      return;
    }
    // Nothing happens once the window has run out or a key was matched (timer -1).
    if (this.comboTimer <= 0) {
      return;
    }
    --this.comboTimer;
    for (int i = 0; i < Player2.comboCount; ++i) {
      // The first candidate whose key for the current step is pressed wins; other candidates are
      // dropped if their key is not also pressed or this is already their last step, and timer -1
      // then waits for fireCombo.
      if ((Player2.comboMask & 1 << i) != 0x0 && InputState.isPressed(Player2.comboKeys[i][Player2.comboStep])) {
        Player2.comboHit = i;
        System.out.println("index = " + i);
        for (int j = 0; j < Player2.comboCount; ++j) {
          if (i != j && (Player2.comboMask & 1 << j) != 0x0 && (!InputState.isPressed(Player2.comboKeys[j][Player2.comboStep]) || Player2.comboStep >= Player2.comboKeys[j].length - 1)) {
            Player2.comboMask &= ~(1 << j);
          }
        }
        this.comboTimer = -1;
        break;
      }
    }
  }

  private boolean fireCombo() {
    if (Player2.guard0 != IntegrityTable.values[8]) {
      return false;
    }
    // Needs a matched combo, and any step past 0 also needs flag 1073807360 from a connecting hit.
    if (Player2.comboHit < 0) {
      return false;
    }
    if (!this.hasFlag(1073807360) && Player2.comboStep != 0) {
      return false;
    }
    // Plays the step's action and reopens the window: combo 0 from startCombo(1) plays 123, then
    // 124 if the first hit connected and key 16384 is pressed again within 10 frames, after which
    // its mask bit is cleared; combo 1 plays 125 and is cleared at once.
    this.playAction(Player2.comboOutputs[Player2.comboHit][Player2.comboStep]);
    this.comboTimer = 10;
    if (++Player2.comboStep >= Player2.comboOutputs[Player2.comboHit].length) {
      Player2.comboMask &= ~(1 << Player2.comboHit);
    }
    Player2.comboHit = -1;
    return true;
  }

  private void checkFireKey() {
    if (Player2.guard2 != IntegrityTable.values[10]) {
      return;
    }
    // The attack key, pressed or held, goes through handleAttackKey; a fresh press while still
    // running (mode 2) then becomes the running attack 8[5].
    if (InputState.isPressed(16384) || InputState.isHeld(16384)) {
      this.handleAttackKey();
    }
    if (InputState.isPressed(16384) && this.mode == 2) {
      this.setMode(8);
      this.playAction(ActionTables.actionTable[8][5]);
    }
  }

  private void checkStakeAndKickKeys() {
    if (Player2.guard4 != IntegrityTable.values[12]) {
      return;
    }
    // Key 2048 outside modes 49, 5, 6, 21 and 19 starts mode 49 and switches every class 22 sprite
    // in the pool to mode 2 with action 1.
    if (InputState.isPressed(2048) && this.mode != 49 && this.mode != 5 && this.mode != 6 && this.mode != 21 && this.mode != 19) {
      this.setMode(49);
      this.playAction(ActionTables.actionTable[49][0]);
      int next = Game.firstSprite;
      while (true) {
        if (next < 0) {
          break;
        }
        final Sprite actor = Game.pool[next];
        if (actor.classId == 22) {
          actor.setMode(2);
          actor.playAction(1);
        }
        next = Game.nextSprite[next];
      }
    }
    // Key 16, with mode 8 excluded in place of 49, starts combo 1 at once, which plays action 125
    // in mode 8.
    if (InputState.isPressed(16) && this.mode != 8 && this.mode != 5 && this.mode != 6 && this.mode != 21 && this.mode != 19) {
      this.setMode(8);
      this.startCombo(2);
      this.advanceCombo();
      this.fireCombo();
    }
  }

  private void stateThrowStake() {
    if (Player2.guard4 != IntegrityTable.values[12]) {
      return;
    }
    // On the hit frame a class 22 sprite spawns at box 2's centre ((a + b) << 7 is the average in
    // 1/256 units) and is shifted back by half its own box width, 1536 units or 6 pixels for width
    // 12 facing right; one move() call advances it immediately.
    if (this.atHitFrame()) {
      this.fillBox(2, Sprite.sharedBoxA);
      final int startX = Sprite.sharedBoxA[0] + Sprite.sharedBoxA[2] << 7;
      final Sprite shot = Sprite.spawnAt(22, 2, startX, Sprite.sharedBoxA[1] + Sprite.sharedBoxA[3] << 7, this.hasFlag(-2147483647));
      shot.fillBox(1, Sprite.sharedBoxB);
      shot.posX = startX - (this.facing() * Math.abs(Sprite.sharedBoxB[0] - Sprite.sharedBoxB[2]) << 7);
      shot.move();
    }
    if (this.hasFlag(1140850688)) {
      this.setMode(0);
      this.playAction(ActionTables.actionTable[0][0]);
    }
  }

  private void stateKick() {
    if (Player2.guard4 != IntegrityTable.values[12]) {
      return;
    }
    if (this.hasFlag(1140850688)) {
      this.setMode(0);
      this.playAction(ActionTables.actionTable[0][0]);
    }
  }

  private byte findAttackType() {
    if (Player2.guard1 != IntegrityTable.values[9]) {
      return 0;
    }
    // Box 1 is copied for the overlap tests against each target below.
    this.copyBox(1, Sprite.sharedBoxA);
    final short[] myBox = Sprite.sharedBoxA;
    // Only a fresh attack press is classified, otherwise -1. A target within 16 of box 1 for which
    // this.isBehind(target) holds gives 2 if it is not behind the player and 1 if it is; kind 2
    // from either target beats kind 1, and with neither the result is 3.
    if (InputState.isPressed(16384)) {
      return (byte)(((this.leftTarget != null && !this.leftTarget.isBehind(this) && this.leftTarget.overlapsRect(this.posX, this.posY, myBox, 16) && this.isBehind(this.leftTarget)) || (this.rightTarget != null && !this.rightTarget.isBehind(this) && this.rightTarget.overlapsRect(this.posX, this.posY, myBox, 16) && this.isBehind(this.rightTarget))) ? 2 : (((this.leftTarget != null && this.leftTarget.isBehind(this) && this.leftTarget.overlapsRect(this.posX, this.posY, myBox, 16) && this.isBehind(this.leftTarget)) || (this.rightTarget != null && this.rightTarget.isBehind(this) && this.rightTarget.overlapsRect(this.posX, this.posY, myBox, 16) && this.isBehind(this.rightTarget))) ? 1 : 3));
    }
    return -1;
  }

  private void handleAttackKey() {
    if (Player2.guard0 != IntegrityTable.values[8]) {
      return;
    }
    final byte grab = this.findAttackType();
    // 1 starts melee combo 0 in mode 8, 2 plays 9[0] in mode 9, 3 raises the weapon.
    if (grab == 1) {
      this.setMode(8);
      this.startCombo(1);
      this.advanceCombo();
      this.fireCombo();
    }
    else if (grab == 2) {
      this.setMode(9);
      this.playAction(ActionTables.actionTable[9][0]);
    }
    else if (grab == 3) {
      // weaponTable column 2 is a 1-based row into weaponActions; columns 4 and 5 of that row are
      // the standing and low aim actions.
      final int row = GameData.weaponTable[this.stats[7]][2] - 1;
      final short aimAction = GameData.weaponActions[row][4];
      final short lowAimAction = GameData.weaponActions[row][5];
      // Aiming needs a weapon number of 0 or more and reserve (stats[4]) or loaded (stats[5])
      // ammunition; idle or running aims in mode 37, crouching in 38, other modes return, and
      // lastShotTime restarts the fire delay.
      if (this.stats[7] >= 0 && (this.stats[4] > 0 || this.stats[5] > 0)) {
        if (this.mode == 0 || this.mode == 2) {
          this.setMode(37);
          this.setFlag(1107296256);
          this.playAction(aimAction);
        }
        else {
          if (this.mode != 4) {
            return;
          }
          this.setMode(38);
          this.setFlag(1107296256);
          this.playAction(lowAimAction);
        }
        Player2.lastShotTime = Game.frameTime;
      }
    }
  }

  public void standUp() {
    if (Player2.guard4 != IntegrityTable.values[12]) {
      return;
    }
    final int row = GameData.weaponTable[this.stats[7]][2] - 1;
    final short aimAction = GameData.weaponActions[row][4];
    final short lowAimAction = GameData.weaponActions[row][5];
    // From ledge-climb mode 12 the idle action is drawn through drawAt first.
    if (this.mode == 12) {
      this.drawAt(ActionTables.actionTable[0][0], 8, -1);
    }
    this.playAction(ActionTables.actionTable[0][0]);
    // Terrain is probed with box 1 and the facing before choosing: under a ceiling the player
    // stays low (38 keeps low aim, others crouch with delay 5); otherwise run becomes skid, low
    // aim becomes standing aim, and everything else idles.
    this.fillBox(1, Sprite.sharedBoxA);
    this.checkTerrain(Sprite.sharedBoxA, this.facing());
    if (this.ceilingAbove) {
      if (this.mode == 38) {
        if (this.setMode(38)) {
          this.applyAction(lowAimAction, 0, 1342177280);
        }
      }
      else {
        this.setMode(4);
        this.playAction(ActionTables.actionTable[4][0]);
        this.delay = 5;
      }
    }
    else if (this.mode == 2) {
      this.setMode(3);
      this.playAction(ActionTables.actionTable[3][0]);
    }
    else if (this.mode == 38 || this.mode == 40) {
      this.setMode(37);
      this.applyAction(aimAction, 0, 1342177280);
    }
    else {
      this.setMode(0);
      this.playAction(ActionTables.actionTable[0][0]);
    }
  }

  public byte[][] getFrames() {
    if (Player2.guard4 != IntegrityTable.values[12]) {
      return null;
    }
    return null;
  }

  private void checkDeadly() {
    if (Player2.guard4 != IntegrityTable.values[12]) {
      return;
    }
    // A deadly contact outside mode 11 goes straight to 11[1], the last dying action, and clears
    // all input.
    if (this.deadly && this.mode != 11) {
      this.setMode(11);
      this.setFlag(1107296256);
      this.playAction(ActionTables.actionTable[11][1]);
      InputState.reset();
    }
  }

  private void findNearestTarget() {
    if (Player2.guard3 != IntegrityTable.values[11]) {
      return;
    }
    // Search direction is velX in whole pixels, and the arithmetic shift keeps the sign: velX -100
    // gives -1, while velX 100 gives 0 and falls back to facing().
    int dir = this.velX >> 8;
    if (dir == 0) {
      dir = this.facing();
    }
    final Sprite e = this.findActorAt(dir, -1);
    if (e != null && e.stats[0] > 0) {
      // Near a wall, on a ladder, in ledge climb or melee the enemy's lookOffset is adjusted and
      // the player stops; otherwise the player's own lookOffset is set, one pixel further in the
      // direction of motion.
      if (this.wallBehind || this.wallAhead || this.mode == 28 || this.mode == 12 || this.mode == 8 || this.mode == 9) {
        e.lookOffset = e.gapTo(this) - this.posX;
        this.accelX = 0;
        this.velX = 0;
      }
      else {
        this.lookOffset = this.gapTo(e) - this.posX;
        this.lookOffset += ((this.velX > 0) ? 256 : -256);
      }
    }
  }

  private boolean fallIfUnsupported() {
    if (Player2.guard3 != IntegrityTable.values[11]) {
      return false;
    }
    // Returns true after switching to falling; in crouch the facing is mirrored first for the same
    // edge cases as stateCrouch.
    if (!this.onGround) {
      if (this.mode == 4 && ((!this.groundBehind && this.facing() == 1 && this.velX < 0) || (!this.groundAhead && this.facing() == -1 && this.velX > 0))) {
        this.mirror();
      }
      this.setMode(6);
      this.playAction(ActionTables.actionTable[6][0]);
      return true;
    }
    return false;
  }

  private void checkTurnAround() {
    if (Player2.guard4 != IntegrityTable.values[12]) {
      return;
    }
    // Any back-key input turns the player around.
    if (InputState.isPressed(this.directionKey(false)) || InputState.isHeld(this.directionKey(false))) {
      this.mirror();
    }
  }

  public void onContact(final Enemy other) {
    if (Player2.guard5 != IntegrityTable.values[13]) {
      return;
    }
    // Class 11 links as partner when sideContact with range 30 reports any bit of mask 0xE, and
    // unlinks once the boxes no longer overlap within margin 2.
    switch (other.classId) {
      case 11: {
        if (this.partner == null) {
          final int surface = this.sideContact(other, 30);
          if ((surface & 0xE) != 0x0) {
            this.flags = surface;
            this.partner = other;
          }
        }
        else {
          this.partner.fillBox(1, Sprite.sharedBoxA);
          this.fillBox(1, Sprite.sharedBoxB);
          if (this.partner == other && !Indicator.rectsOverlapMargin(Sprite.sharedBoxA, Sprite.sharedBoxB, 2, 0)) {
            this.flags = 0;
            this.partner = null;
          }
        }
        // With a type 16 partner under 1024 units (4 pixels) apart in height and isBehind true,
        // walking, running, crouching or aim walking plays 26[0]; idle plus a fresh attack press
        // plays 26[1] and resets input so the press is not reused.
        if (this.partner != null) {
          if ((this.mode == 1 || this.mode == 2 || this.mode == 4 || this.mode == 39 || this.mode == 40) && this.partner.matchesType(16)) {
            if (Math.abs(this.posY - this.partner.posY) < 1024 && this.isBehind(this.partner)) {
              this.setMode(26);
              this.playAction(ActionTables.actionTable[26][0]);
              this.followPushTarget();
            }
          }
          else if (this.mode == 0 && this.partner.matchesType(16) && InputState.isPressed(16384) && Math.abs(this.posY - this.partner.posY) < 1024 && this.isBehind(this.partner)) {
            this.setMode(26);
            this.playAction(ActionTables.actionTable[26][1]);
            this.followPushTarget();
            InputState.reset();
          }
        }
        break;
      }
      // Classes 12, 13, 14 and 22 link only on bit 1 of sideContact with range 2 and unlink once
      // the boxes stop overlapping.
      case 12:
      case 13:
      case 14:
      case 22: {
        if (this.partner == null) {
          final int surface = this.sideContact(other, 2);
          if ((surface & 0x2) != 0x0) {
            this.flags = surface;
            this.partner = other;
          }
        }
        else {
          this.partner.fillBox(1, Sprite.sharedBoxA);
          this.fillBox(1, Sprite.sharedBoxB);
          if (this.partner == other && !Indicator.rectsOverlap(Sprite.sharedBoxA, Sprite.sharedBoxB)) {
            this.flags = 0;
            this.partner = null;
          }
        }
        break;
      }
    }
  }

  private void stateAim() {
    if (Player2.guard2 != IntegrityTable.values[10]) {
      return;
    }
    // Actions come from the weapon's weaponActions row: column 2 advance, 4 aim, 5 low aim, 6
    // reload, 8 stow.
    final int row = GameData.weaponTable[this.stats[7]][2] - 1;
    final short aimAction = GameData.weaponActions[row][4];
    final short lowAimAction = GameData.weaponActions[row][5];
    final short advanceAction = GameData.weaponActions[row][2];
    final short reloadAction = GameData.weaponActions[row][6];
    final short stowAction = GameData.weaponActions[row][8];
    // Except during reload the player can fall, or break into a run with a forward tap.
    if (this.actionId != reloadAction) {
      this.fallIfUnsupported();
      if (InputState.isTapped(this.directionKey(true)) && this.setMode(2)) {
        this.clearFlag(1509949440);
        this.playAction(ActionTables.actionTable[2][0]);
        return;
      }
    }
    if (this.actionId == aimAction) {
      // With ammunition loaded, each end of the aim cycle allows a shot once more than stats[12] *
      // 300 frameTime has passed since lastShotTime and attack is down (stats[12] 2 needs a gap
      // above 600); key 512 reloads if canReload agrees.
      if (this.stats[5] > 0) {
        if (this.hasFlag(1140850688)) {
          if (Game.frameTime - Player2.lastShotTime > this.stats[12] * 300 && (InputState.isPressed(16384) || InputState.isHeld(16384))) {
            Player2.lastShotTime = Game.frameTime;
            this.clearFlag(1577058304);
            this.applyAction(aimAction, 0, 1107296256);
          }
          if ((InputState.isPressed(512) || InputState.isHeld(512)) && this.canReload()) {
            this.clearFlag(1509949440);
            this.playAction(reloadAction);
          }
        }
        else {
          // Mid-cycle a shot fires when box 2 is not a single point and frameEvent is
          // non-negative.
          this.fillBox(2, Sprite.sharedBoxA);
          if (Sprite.sharedBoxA[0] == Sprite.sharedBoxA[2] && Sprite.sharedBoxA[1] == Sprite.sharedBoxA[3]) {
            return;
          }
          if (this.frameEvent >= 0) {
            this.fireShot();
          }
        }
      }
      else if (this.stats[4] > 0) {
        this.clearFlag(1509949440);
        this.playAction(reloadAction);
      }
      else {
        this.clearFlag(1509949440);
        this.playAction(stowAction);
      }
      // Forward moves into aim walking, mode 39; the remaining keys repeat stateIdle's down, up,
      // dash, jump and turn handling.
      if (InputState.isHeld(this.directionKey(true)) || InputState.isPressed(this.directionKey(true))) {
        this.clearFlag(1509949440);
        this.setMode(39);
        this.setFlag(1107296256);
        this.playAction(advanceAction);
        return;
      }
      if (InputState.isPressed(2)) {
        if (this.ladderBelow) {
          this.setMode(28);
          this.posX = Sprite.stopX;
          this.posY = Sprite.stopY;
          this.setFlag(1241513984);
          this.playAction(ActionTables.actionTable[28][2]);
        }
        else {
          if (this.ledgeBelow) {
            this.setMode(12);
            this.posX = Sprite.wallX;
            this.posY = Sprite.wallY;
            this.setFacing(Sprite.wallDir);
            this.playAction(ActionTables.actionTable[12][1]);
            return;
          }
          if (this.setMode(38)) {
            this.applyAction(lowAimAction, 0, 1342177280);
            return;
          }
        }
      }
      if (InputState.isPressed(1) && this.ladderAtHead) {
        this.setMode(28);
        this.posX = Sprite.stopX;
        this.posY = Sprite.stopY;
        this.setFlag(1241513984);
        this.playAction(ActionTables.actionTable[28][1]);
        return;
      }
      if (InputState.isHeld(1) && this.canClimbOnto()) {
        this.posX = Sprite.climbX;
        this.posY = Sprite.climbY;
        this.setMode(27);
        this.setFlag(1107296256);
        this.playAction(ActionTables.actionTable[27][0]);
        return;
      }
      if (this.turned && (InputState.isPressed(1) || InputState.isHeld(1))) {
        this.setMode(36);
        this.playAction(ActionTables.actionTable[36][0]);
        return;
      }
      if (InputState.isPressed(1)) {
        this.setMode(5);
        this.playAction(ActionTables.actionTable[5][0]);
        this.setFlag(1107296256);
        this.clearFlag(1073743872);
        return;
      }
      if (InputState.isPressed(this.directionKey(false)) || InputState.isHeld(this.directionKey(false))) {
        this.mirror();
        return;
      }
      if (!this.onGround) {
        this.setMode(6);
        this.playAction(ActionTables.actionTable[6][0]);
      }
    }
    else if (this.actionId == stowAction) {
      if (this.hasFlag(1140850688)) {
        this.setMode(0);
        this.playAction(ActionTables.actionTable[0][0]);
      }
    }
    else if (this.actionId == reloadAction && this.hasFlag(1140850688)) {
      // A finished reload returns to the aim action and moves ammunition with reloadClip.
      this.applyAction(aimAction, 0, 1342177280);
      this.reloadClip();
    }
  }

  private void stateAimWalk() {
    if (Player2.guard3 != IntegrityTable.values[11]) {
      return;
    }
    final int row = GameData.weaponTable[this.stats[7]][2] - 1;
    final short aimAction = GameData.weaponActions[row][4];
    final short lowAimAction = GameData.weaponActions[row][5];
    final short advanceAction = GameData.weaponActions[row][2];
    final short stowAction = GameData.weaponActions[row][8];
    if (!this.onGround) {
      this.setMode(6);
      this.playAction(ActionTables.actionTable[6][0]);
      return;
    }
    if (InputState.isTapped(this.directionKey(true)) && this.setMode(2)) {
      this.playAction(ActionTables.actionTable[2][0]);
      this.clearFlag(1107296256);
      return;
    }
    // aimSteps counts finished advance cycles since setMode(39) zeroed it; the third with forward
    // still held plays stow, which then ends in walking or idle, and releasing forward returns to
    // aim mode 37.
    if (this.actionId == advanceAction) {
      if (this.hasFlag(1140850688)) {
        ++Player2.aimSteps;
        if (InputState.isHeld(this.directionKey(true))) {
          if (Player2.aimSteps == 3) {
            Player2.aimSteps = 0;
            this.clearFlag(1509949440);
            this.playAction(stowAction);
            return;
          }
          this.clearFlag(1509949440);
          this.setFlag(1107296256);
          this.playAction(advanceAction);
          return;
        }
        this.setMode(37);
        this.applyAction(aimAction, 0, 1342177280);
      }
      if (InputState.isPressed(2)) {
        if (this.ladderBelow) {
          this.setMode(28);
          this.posX = Sprite.stopX;
          this.posY = Sprite.stopY;
          this.setFlag(1241513984);
          this.playAction(ActionTables.actionTable[28][2]);
          return;
        }
        if (this.ledgeBelow) {
          this.setMode(12);
          this.posX = Sprite.wallX;
          this.posY = Sprite.wallY;
          this.setFacing(Sprite.wallDir);
          this.playAction(ActionTables.actionTable[12][1]);
          return;
        }
        if (this.setMode(38)) {
          this.applyAction(lowAimAction, 0, 1342177280);
        }
      }
    }
    else if (this.actionId == stowAction && this.hasFlag(1140850688)) {
      if (InputState.isHeld(this.directionKey(true))) {
        this.setMode(1);
        this.playAction(ActionTables.actionTable[1][0]);
      }
      else {
        this.setMode(0);
        this.playAction(ActionTables.actionTable[0][0]);
      }
    }
  }

  private void stateAimLow() {
    if (Player2.guard5 != IntegrityTable.values[13]) {
      return;
    }
    final int row = GameData.weaponTable[this.stats[7]][2] - 1;
    final short lowAimAction = GameData.weaponActions[row][5];
    final short lowAdvanceAction = GameData.weaponActions[row][3];
    final short lowReloadAction = GameData.weaponActions[row][7];
    final short lowStowAction = GameData.weaponActions[row][9];
    // Low counterpart of stateAim using columns 3, 5, 7 and 9; a forward tap goes to crouch action
    // 4[1], whose end returns to low aim.
    if (this.actionId != lowReloadAction) {
      if (!this.onGround) {
        this.clearFlag(1509949440);
        this.setMode(6);
        this.playAction(ActionTables.actionTable[6][0]);
        return;
      }
      if (InputState.isTapped(this.directionKey(true))) {
        this.clearFlag(1509949440);
        this.setMode(4);
        this.playAction(ActionTables.actionTable[4][1]);
        return;
      }
    }
    if (this.actionId == lowAimAction) {
      if (this.stats[5] > 0) {
        if (this.hasFlag(1140850688)) {
          if (Game.frameTime - Player2.lastShotTime > this.stats[12] * 300 && (InputState.isPressed(16384) || InputState.isHeld(16384))) {
            Player2.lastShotTime = Game.frameTime;
            this.clearFlag(1342177280);
            this.applyAction(lowAimAction, 0, 1107296256);
          }
          if ((InputState.isPressed(512) || InputState.isHeld(512)) && this.canReload()) {
            this.clearFlag(1509949440);
            this.playAction(lowReloadAction);
          }
        }
        else {
          this.fillBox(2, Sprite.sharedBoxA);
          if (Sprite.sharedBoxA[0] == Sprite.sharedBoxA[2] && Sprite.sharedBoxA[1] == Sprite.sharedBoxA[3]) {
            return;
          }
          if (this.frameEvent >= 0) {
            this.fireShot();
          }
        }
      }
      else if (this.stats[4] > 0) {
        this.clearFlag(1509949440);
        this.playAction(lowReloadAction);
      }
      else {
        this.clearFlag(1509949440);
        this.playAction(lowStowAction);
      }
      // Forward moves to low aim walking, mode 40, with the low advance action.
      if (InputState.isHeld(this.directionKey(true)) || InputState.isPressed(this.directionKey(true))) {
        this.clearFlag(1375731712);
        this.setMode(40);
        this.setFlag(1107296256);
        this.playAction(lowAdvanceAction);
        return;
      }
      if (InputState.isPressed(2)) {
        if (this.ladderBelow) {
          this.setMode(28);
          this.posX = Sprite.stopX;
          this.posY = Sprite.stopY;
          this.clearFlag(1342177280);
          this.setFlag(1241513984);
          this.playAction(ActionTables.actionTable[28][2]);
          return;
        }
        if (this.ledgeBelow) {
          this.setMode(12);
          this.posX = Sprite.wallX;
          this.posY = Sprite.wallY;
          this.setFacing(Sprite.wallDir);
          this.playAction(ActionTables.actionTable[12][1]);
          return;
        }
      }
      if (InputState.isTapped(this.directionKey(true))) {
        this.clearFlag(1509949440);
        this.playAction(ActionTables.actionTable[4][1]);
        return;
      }
      // Up stands through standUp, which turns mode 38 into 37 unless a ceiling is above.
      if (InputState.isPressed(1)) {
        this.standUp();
        return;
      }
      if (InputState.isPressed(this.directionKey(false)) || InputState.isHeld(this.directionKey(false))) {
        this.mirror();
      }
    }
    else if (this.actionId == ActionTables.actionTable[4][1]) {
      if (this.hasFlag(1140850688)) {
        this.applyAction(lowAimAction, 0, 1342177280);
      }
    }
    else if (this.actionId == lowStowAction) {
      if (this.hasFlag(1140850688)) {
        this.setMode(4);
        this.playAction(ActionTables.actionTable[4][0]);
        this.delay = 5;
      }
    }
    else if (this.actionId == lowReloadAction && this.hasFlag(1140850688)) {
      // A finished low reload returns to low aim and refills the clip.
      this.applyAction(lowAimAction, 0, 1342177280);
      this.reloadClip();
    }
  }

  private void stateAimLowWalk() {
    if (Player2.guard4 != IntegrityTable.values[12]) {
      return;
    }
    final int row = GameData.weaponTable[this.stats[7]][2] - 1;
    final short lowAimAction = GameData.weaponActions[row][5];
    final short lowAdvanceAction = GameData.weaponActions[row][3];
    final short lowStowAction = GameData.weaponActions[row][9];
    if (!this.onGround) {
      this.setMode(6);
      this.playAction(ActionTables.actionTable[6][0]);
    }
    else {
      if (InputState.isTapped(this.directionKey(true))) {
        this.clearFlag(1509949440);
        this.setMode(4);
        this.playAction(ActionTables.actionTable[4][1]);
        return;
      }
      // Same three-cycle count as stateAimWalk; the low stow ends in crouch, with 4[2] if forward
      // is still held.
      if (this.actionId == lowAdvanceAction) {
        if (this.hasFlag(1140850688)) {
          ++Player2.aimSteps;
          if (InputState.isHeld(this.directionKey(true))) {
            if (Player2.aimSteps == 3) {
              Player2.aimSteps = 0;
              this.clearFlag(1509949440);
              this.playAction(lowStowAction);
              return;
            }
            this.clearFlag(1509949440);
            this.setFlag(1107296256);
            this.playAction(lowAdvanceAction);
            return;
          }
          this.setMode(38);
          this.applyAction(lowAimAction, 0, 1342177280);
        }
        if (InputState.isPressed(1)) {
          this.standUp();
        }
      }
      else if (this.actionId == lowStowAction && this.hasFlag(1140850688)) {
        if (InputState.isHeld(this.directionKey(true))) {
          this.setMode(4);
          this.playAction(ActionTables.actionTable[4][2]);
        }
        else {
          this.setMode(4);
          this.playAction(ActionTables.actionTable[4][0]);
          this.delay = 5;
        }
      }
    }
  }

  private void stateWeaponSwitch() {
    if (Player2.guard2 != IntegrityTable.values[10]) {
      return;
    }
    final int row = GameData.weaponTable[this.stats[7]][2] - 1;
    final short drawAction = GameData.weaponActions[row][10];
    final short lowDrawAction = GameData.weaponActions[row][11];
    final short lowAimAction = GameData.weaponActions[row][5];
    final short aimAction = GameData.weaponActions[row][4];
    // While the queued stow plays, waits for it to end, then plays the draw for prevMode 37 or the
    // low draw; when that draw ends, enters aim mode 37 or 38. The row comes from stats[7],
    // already advanced by cycleSlot, so the draw belongs to the new weapon.
    if (this.queuedAction == -1 || this.actionId != this.queuedAction) {
      if ((this.actionId == drawAction || this.actionId == lowDrawAction) && this.hasFlag(1140850688)) {
        final short next = (this.actionId == drawAction) ? aimAction : lowAimAction;
        this.setMode((this.actionId == drawAction) ? 37 : 38);
        this.applyAction(next, 0, 1342177280);
      }
    }
    else if (this.hasFlag(1140850688)) {
      this.queuedAction = -1;
      this.playAction((this.prevMode == 37) ? drawAction : lowDrawAction);
    }
  }

  private boolean canReload() {
    if (Player2.guard0 != IntegrityTable.values[8]) {
      return false;
    }
    // Reload needs positive reserve and a loaded count below stats[6].
    if (this.stats[4] == 0) {
      return false;
    }
    if (this.stats[4] > 0 && this.stats[5] < this.stats[6]) {
      return true;
    }
    return false;
  }

  private void reloadClip() {
    if (Player2.guard2 != IntegrityTable.values[10]) {
      return;
    }
    if (this.stats[4] > 0) {
      final short loaded = this.stats[5];
      // Fills up to stats[6] when the reserve covers the gap, else moves the whole reserve in:
      // with capacity 6 and 2 loaded, reserve 10 gives 6 loaded and 6 left, reserve 4 gives 6 and
      // 0, reserve 3 gives 5 and 0.
      if (this.stats[4] / this.stats[6] > 0 || this.stats[4] + this.stats[5] >= this.stats[6]) {
        this.stats[5] += this.stats[6] - loaded;
        this.stats[4] = (short)(this.stats[4] - (this.stats[6] - loaded));
      }
      else {
        this.stats[5] += this.stats[4];
        this.stats[4] = 0;
      }
      // Reserve is clamped at zero after the subtraction.
      if (this.stats[4] < 0) {
        this.stats[4] = 0;
      }
    }
  }

  private void initSlots() {
    if (Player2.guard0 != IntegrityTable.values[8]) {
      return;
    }
    // Each slot row gets its weapon number and table columns 4, 5, 4 and 10, so [3] starts equal
    // to [1]; stats[7] ends as the last valid slot's weapon, and a -1 slot keeps only the -1
    // marker.
    for (int i = 0; i < this.weaponStats.length; ++i) {
      final short weapon = Player2.weaponSlots[i][0];
      if (weapon == -1) {
        this.weaponStats[i][0] = -1;
      }
      else {
        this.weaponStats[i][0] = weapon;
        this.weaponStats[i][1] = GameData.weaponTable[weapon][4];
        this.weaponStats[i][2] = GameData.weaponTable[weapon][5];
        this.weaponStats[i][3] = GameData.weaponTable[weapon][4];
        this.weaponStats[i][4] = GameData.weaponTable[weapon][10];
        this.stats[7] = this.weaponStats[i][0];
      }
    }
  }

  private void loadSlot(final byte slot) {
    if (Player2.guard5 != IntegrityTable.values[13]) {
      return;
    }
    // Negative slots are ignored; the weapon number in weaponSlots[slot][0] selects the
    // weaponStats row whose saved values go into stats.
    if (slot < 0) {
      return;
    }
    final byte weaponIndex = Player2.weaponSlots[slot][0];
    this.stats[7] = this.weaponStats[weaponIndex][0];
    this.stats[6] = this.weaponStats[weaponIndex][1];
    this.stats[4] = this.weaponStats[weaponIndex][2];
    this.stats[12] = this.weaponStats[weaponIndex][4];
    this.stats[5] = this.weaponStats[weaponIndex][3];
  }

  private void cycleSlot() {
    if (Player2.guard3 != IntegrityTable.values[11]) {
      return;
    }
    // Finds the row for the current stats[7], writes the current counters back and loads the next
    // row, wrapping to 0, so with two rows 0 and 1 alternate; with no match nothing changes.
    for (int i = 0; i < this.weaponStats.length; ++i) {
      if (this.stats[7] == this.weaponStats[i][0]) {
        this.weaponStats[i][1] = this.stats[6];
        this.weaponStats[i][2] = this.stats[4];
        this.weaponStats[i][3] = this.stats[5];
        this.weaponStats[i][4] = this.stats[12];
        final int next = i + 1 >= this.weaponStats.length ? 0 : (i + 1);
        this.stats[7] = this.weaponStats[next][0];
        this.stats[6] = this.weaponStats[next][1];
        this.stats[4] = this.weaponStats[next][2];
        this.stats[12] = this.weaponStats[next][4];
        this.stats[5] = this.weaponStats[next][3];
        break;
      }
    }
  }

  private void checkSwitchWeapon() {
    if (Player2.guard2 != IntegrityTable.values[10]) {
      return;
    }
    // Key 256 switches only in idle, crouch and the two aim modes; from aim the old weapon's stow
    // is queued and mode 47 entered before cycleSlot, so stateWeaponSwitch plays the stow first
    // and then draws the new weapon.
    if (InputState.isPressed(256) && (this.mode == 0 || this.mode == 4 || this.mode == 37 || this.mode == 38)) {
      final int row = GameData.weaponTable[this.stats[7]][2] - 1;
      final short lowStowAction = GameData.weaponActions[row][9];
      final short stowAction = GameData.weaponActions[row][8];
      if (this.mode == 37 || this.mode == 38) {
        this.queuedAction = (this.mode == 37) ? stowAction : lowStowAction;
        this.playAction(this.queuedAction);
        this.setMode(47);
      }
      this.cycleSlot();
    }
  }

  private Sprite fireShot() {
    if (Player2.guard2 != IntegrityTable.values[10]) {
      return null;
    }
    // Sprites of type 1 fire without spending loaded ammunition; others spend one and also eject a
    // casing below.
    if (!this.matchesType(1)) {
      --this.stats[5];
    }
    // weaponTable column 13 is a 1-based row into shotTable giving the shot, flash, wall-hit and
    // hit-effect actions; columns 12, 17, 7 and 16 carry the values handed to the shot.
    final int attackRow = GameData.weaponTable[this.stats[7]][13] - 1;
    final short shotAction = GameData.shotTable[attackRow][3];
    final short flashAction = GameData.shotTable[attackRow][0];
    final short wallHitAction = GameData.shotTable[attackRow][2];
    final short hitEffectAction = GameData.shotTable[attackRow][1];
    final short pierceChance = GameData.weaponTable[this.stats[7]][12];
    final short hitAction = GameData.weaponTable[this.stats[7]][17];
    final short damage = GameData.weaponTable[this.stats[7]][7];
    final short pushSpeed = GameData.weaponTable[this.stats[7]][16];
    this.fillBox(2, Sprite.sharedBoxA);
    // Spawn point is box 2's centre in 1/256 units: a box from 10 to 30 gives 40 << 7 = 5120,
    // pixel 20.
    final int centerX = Sprite.sharedBoxA[0] + Sprite.sharedBoxA[2] << 7;
    final int centerY = Sprite.sharedBoxA[1] + Sprite.sharedBoxA[3] << 7;
    final Sprite shot = Sprite.spawnAt(7, shotAction, centerX, centerY, this.hasFlag(-2147483647));
    // The shot carries its parameters in hitHistory slots 1, 2, 3, 5, 6 and 7.
    shot.hitHistory[2] = damage;
    shot.hitHistory[3] = pierceChance;
    shot.hitHistory[1] = hitAction;
    shot.hitHistory[5] = wallHitAction;
    shot.hitHistory[6] = hitEffectAction;
    shot.hitHistory[7] = pushSpeed;
    // A non-negative column 11 sets the shot's speed in pixels per frame, positive with the facing
    // flag clear and negative with it set.
    if (GameData.weaponTable[this.stats[7]][11] >= 0) {
      if (!this.hasFlag(-2147483647)) {
        shot.velX = GameData.weaponTable[this.stats[7]][11] << 8;
      }
      else {
        shot.velX = -GameData.weaponTable[this.stats[7]][11] << 8;
      }
    }
    if (flashAction >= 0) {
      Sprite.spawnAt(7, flashAction, centerX, centerY, this.hasFlag(-2147483647));
    }
    if (!this.matchesType(1)) {
      // The casing uses action 76 on layer 100 and flies against the shot direction at 180, 256 or
      // 512 units per frame by the random roll, with velY -768 and accelY 512.
      final Sprite casing = Sprite.spawnAt(7, 76, centerX, centerY, this.hasFlag(-2147483647));
      casing.layer = 100;
      final int roll = Indicator.randomInt(0, 2);
      casing.velX = ((!this.hasFlag(-2147483647)) ? ((roll == 1) ? -256 : ((roll == 2) ? -512 : -180)) : ((roll == 1) ? 256 : ((roll == 2) ? 512 : 180)));
      casing.velY = -768;
      casing.accelY = 512;
    }
    return shot;
  }

  public void setPushTarget(final int contact, final Sprite target) {
    if (Player2.guard5 != IntegrityTable.values[13]) {
      return;
    }
    // Contact 2 releases the given target if it is the current one, stopping it and leaving mode
    // 26 for idle.
    switch (contact) {
      case 2: {
        if (this.pushPullTarget != null && this.pushPullTarget.equals(target)) {
          this.pushPullTarget.velX = 0;
          this.pushPullTarget = null;
          if (this.mode == 26) {
            this.setMode(0);
            this.playAction(ActionTables.actionTable[0][0]);
          }
        }
        break;
      }
      case 1: {
        // Contact 1 adopts a new target unless the jump start 5[0] is playing, then checks side
        // blocking.
        if ((this.pushPullTarget == null || !this.pushPullTarget.equals(target)) && this.actionId != ActionTables.actionTable[5][0]) {
          this.pushPullTarget = target;
          this.checkSideBlock();
        }
        // With isBehind true, walking or running plays 26[0] when the heights differ by under 4
        // pixels and no wall is ahead or behind; idle plus a fresh attack press plays 26[1] and
        // resets input.
        if (target != null && this.isBehind(target)) {
          if ((this.mode == 1 || this.mode == 2) && target.matchesType(16)) {
            if (Math.abs(this.posY - target.posY) < 1024 && !this.wallAhead && !this.wallBehind) {
              this.setMode(26);
              this.playAction(ActionTables.actionTable[26][0]);
              this.followPushTarget();
            }
          }
          else if (this.mode == 0 && target.matchesType(16) && InputState.isPressed(16384) && Math.abs(this.posY - target.posY) < 1024) {
            this.setMode(26);
            this.playAction(ActionTables.actionTable[26][1]);
            this.followPushTarget();
            InputState.reset();
          }
        }
        break;
      }
    }
  }
}
