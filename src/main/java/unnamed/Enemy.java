/*
 * Holds behaviour shared by the AI sprite subclasses; positions are in 8-bit fixed point, so posX
 * >> 8 gives pixels. update acts only in the play state and dispatches on classId. Class 9 runs
 * updateCameraZone, which loads its zone parameters once and then, each tick the player overlaps
 * the zone box, writes camera-lock bits into the player's pendingFlags. The other methods are
 * range, retreat, sight and targeting tests that the subclass AI calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Enemy extends Sprite
{
    public final void reset()
    {
        super.reset();
        if (this.matchesType(2))
        {
            resetMotion();
            moveFlags |= 0x1000000;
        }
    }

    public void update()
    {
        // A successful pickup ends the tick before the class dispatch.
        if (Game.state != Game.STATE_PLAY) {
            return;
        }
        if (tryPickup()) {
            return;
        }
        switch (classId)
        {
            case 15:
                if (hasFlag(1140850688)) {
                    kill(false);
                }
                break;
            case 10:
                claimFocus();
                break;
            case 9:
                updateCameraZone();
        }
    }

    public final void updateCameraZone()
    {
        int i;

        // One-shot load into hitHistory: slots 0 and 1 switch the X and Y camera locks used below,
        // and slots 2 and 3 give nibbles for pendingFlags. Slot 5 enables the linked-actor check,
        // and slots 6 to 9 hold up to four linked actor ids.
        if (hasFlag(1074266112))
        {
            hitHistory[0] = readData(16398);
            hitHistory[1] = readData(16399);

            hitHistory[2] = readData(16400);
            hitHistory[3] = readData(16401);

            hitHistory[5] = readData(16402);
            hitHistory[6] = readData(16403);
            hitHistory[7] = readData(16404);
            hitHistory[8] = readData(16405);
            hitHistory[9] = readData(16406);

            clearFlag(1074266112);
        }

        // Zone is released once none of the linked actors is alive any more
        if (hitHistory[5] != 0)
        {
            boolean allDead = true;
            for (i = 0; i < 4; i++)
            {
                Sprite other;
                // A negative id or a null from getOrLoad counts as dead; only a loaded actor with
                // positive stats[0] keeps the zone.
                if ((hitHistory[(6 + i)] >= 0) && ((other = getOrLoad(hitHistory[(6 + i)], false)) != null) && (other.stats[0] > 0))
                {
                    allDead = false;
                    break;
                }
            }
            if (allDead)
            {
                kill(false);
                Game.player.pendingFlags = 0;
                Game.player.updateView();
                hitHistory[0] = (hitHistory[1] = 0);
                return;
            }
        }

        // The tested box is the region named by actorId, not this sprite's own box.
        Sprite.readBox(actorId, Sprite.sharedBoxA);
        Game.player.fillBox(1, Sprite.sharedBoxB);
        if (!Indicator.rectsOverlap(Sprite.sharedBoxA, Sprite.sharedBoxB))
        {
            // With no linked actors, leaving a zone that locks an axis clears every pending flag
            // of the player.
            if ((hitHistory[5] == 0) && ((hitHistory[0] != 0) || (hitHistory[1] != 0))) {
                Game.player.pendingFlags = 0;
            }
            return;
        }
        else if ((hitHistory[0] == 0) && (hitHistory[1] == 0))
        {
            // Neither axis locked: the low nibbles of slots 2 and 3 go into bits 8-11 and 0-3. For
            // example, slot 2 = 0x13 and slot 3 = 5 add 0x305.
            Game.player.pendingFlags |= (hitHistory[2] & 0xF) << 8;

            Game.player.pendingFlags |= hitHistory[3] & 0xF;
        }
        else if ((hitHistory[0] != 0) && (hitHistory[1] != 0))
        {
            // Both axes locked pins the camera to this sprite's pixel position and sets bit 27; X
            // alone sets bit 25 and Y alone sets bit 26.
            Sprite.camX = (posX >> 8);
            Sprite.camY = (posY >> 8);

            Game.player.pendingFlags |= 134217728;
        }
        else if (hitHistory[0] != 0)
        {
            Game.player.pendingFlags |= 33554432;

            Sprite.camX = (posX >> 8);
        }
        else if (hitHistory[1] != 0)
        {
            Game.player.pendingFlags |= 67108864;

            Sprite.camY = (posY >> 8);
        }

        // The action id is ORed in from bit 24 up on every overlapping tick.
        Game.player.pendingFlags |= actionId << 24;
    }

    public final void knockBack(Player2 target)
    {
        if ((atHitFrame()) && (collidesWith(target)))
        {
            target.setFlag(1082130432);

            syncStatsFrom(target);
            syncHold();
        }
    }

    public final boolean playerInReach(int range)
    {
        int targetX = Game.player.posX >> 8;
        int targetY = Game.player.posY >> 8;

        int myX = posX >> 8;
        int myY = posY >> 8;

        // XOR with facing() is a sign test. For facing -1 it gives ~dx, which is non-negative only
        // when dx < 0. A non-negative facing keeps dx's sign, so dx >= 0 passes. For example, dx =
        // -5 with facing -1 gives 4, which passes. The vertical slack is two tile heights.
        return (targetX - myX ^ facing()) >= 0 && (Math.abs(targetX - myX) <= range) && (Math.abs(targetY - myY) <= TileMap2.tileHeight * 2);
    }

    public final boolean shouldRetreat(int range)
    {
        if (range <= 0) {
            return false;
        }
        int myX = posX >> 8;
        int homeX = resetX >> 8;

        fillBox(1, Sprite.sharedBoxA);

        // Probes the tile just below the box's bottom edge at its leading side, with tiles 16
        // pixels wide; attribute 2, or 10 and above, counts as ground.
        int tx = Sprite.sharedBoxA[(facing() == -1 ? 0 : 2)] / 16;
        int ty = Sprite.sharedBoxA[3] / 16 + 1;

        int tileAttr = TileMap2.getTileAttr(tx, ty);

        boolean hasGround = (tileAttr >= 10) || (tileAttr == 2);

        // Example: home 100, x 160, range 50, facing 1. The distance 60 > 50 and (100 - 160) * 1 <
        // 0, so it retreats.
        return ((Math.abs(myX - homeX) > range) && ((homeX - myX) * facing() < 0)) || (wallAhead) || (!hasGround);
    }

    public final boolean spotsPlayer(int dir, int rangeY)
    {
        int myX = posX >> 8;
        int myY = posY >> 8;
        fillBox(1, Sprite.sharedBoxA);

        int targetX = Game.player.posX >> 8;
        int targetY = Game.player.posY >> 8;
        Game.player.fillBox(1, Sprite.sharedBoxB);

        // Rejects a player on the far side of dir, or one whose box centre is rangeY or more away
        // vertically.
        if (((targetX - myX) * dir < 0) || (Math.abs((Sprite.sharedBoxA[3] + Sprite.sharedBoxA[1]) / 2 - (Sprite.sharedBoxB[3] + Sprite.sharedBoxB[1]) / 2) >= rangeY)) {
            return false;
        }
        if ((Math.abs(targetX - myX) >= 240) || (Sprite.sharedBoxA[2] <= Game.viewBounds[0]) || (Sprite.sharedBoxA[0] >= Game.viewBounds[2])) {
            return false;
        }
        // Sight to either the player's bottom or top box edge is enough.
        if ((!Sprite.lineClear(myX, myY + this.box[1], targetX, targetY + Game.player.box[3])) && (!Sprite.lineClear(myX, myY + this.box[1], targetX, targetY + Game.player.box[1]))) {
            return false;
        }
        // Traces from this box's edge nearer the player; a result above 0, or exactly -1, means
        // not spotted.
        int traceResult = traceHit(posX > Game.player.posX ? Sprite.sharedBoxA[0] << 8 : Sprite.sharedBoxA[2] << 8, Sprite.sharedBoxA[1] << 8, Game.player.posX, Sprite.sharedBoxB[1] << 8, true);

        return (traceResult <= 0) && (traceResult != -1);
    }

    public final void claimTarget()
    {
        Player2 player = Game.player;

        // (box[2] + box[0]) << 7 is half the box's edge sum times 256, i.e. its horizontal centre
        // offset in fixed point, so the sides are judged by box centres.
        boolean leftOfPlayer = posX + (this.box[2] + this.box[0] << 7) < player.posX + (player.box[2] + player.box[0] << 7);

        // The player holds one target per side; approxHypot distances decide it, and only a
        // strictly closer sprite replaces the holder.
        Sprite current = leftOfPlayer ? player.leftTarget : player.rightTarget;

        // Keep the existing holder when it is at least as close to the player
        if ((current == null) || (Indicator.approxHypot(player.posX - current.posX, player.posY - current.posY) > Indicator.approxHypot(player.posX - posX, player.posY - posY)))
        {
            if (leftOfPlayer) {
                player.leftTarget = this;
            }
            else
                player.rightTarget = this;
        }
    }

    public void render(Graphics graphics)
    {
        if (animId < 0) {
            return;
        }
        TileMap map = Game.animations[animId];

        int drawX = (posX >> 8) - Game.viewX;
        int drawY = (posY >> 8) - Game.viewY;

        map.paint(graphics, actionId, frameIndex, drawX, drawY, hasFlag(-2147483647));

        drawLabels(graphics, (posX >> 8) - Game.viewX, (posY >> 8) - Game.viewY);
    }

    public final byte[][] getFrames()
    {
        // The first entry is the shared actionCodes array itself; the second is empty.
        return new byte[][] { Sprite.actionCodes, new byte[0] };
    }
}
