/*
 * Offers this sprite to the player as an anchor through the player's rope fields. hitHistory keeps
 * [0] the drawn angle, [1] the segment count, [2] the segments that follow the angle, and [3] the
 * segment height in pixels. A one-time setup sizes the segments. update hands anchor data to the
 * player while in mode 5 or 6. render draws the segment chain.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MoveBehavior extends Enemy {
    public final void update() {
        tickMove();
    }

    private void tickMove() {
        if (hasFlag(1074266112)) {
            fillBox(1, Sprite.sharedBoxA);
            hitHistory[3] = Sprite.sharedBoxA[3] - Sprite.sharedBoxA[1];
            Sprite.readBox(actorId, Sprite.sharedBoxA);
            // Segment count is the actorId box height over box 1 height. For example, 80 over 16
            // gives 5. Angle 64 is a quarter of the 256-step turn used by scaledCos and scaledSin.
            hitHistory[1] = (Sprite.sharedBoxA[3] - Sprite.sharedBoxA[1]) / hitHistory[3];
            hitHistory[0] = 64;
            clearFlag(1074266112);
        }
        Player2 p;
        if ((p = Game.player).mode != 24 && p.swingStopped) {
            clearFlag(-2147483392);
        } else {
            setFlag(-2147483392);
        }
        // Hand-over happens only once, while ropeInReach is still false.
        if (!p.ropeInReach && canSee(p) && (p.mode == 5 || p.mode == 6)) {
            p.ropeInReach = true;
            p.ropeId = actorId;
            p.ropeClimbable = readData(16398) == 1;
            // Reach is the segment count times the height. For example, 5 times 16 gives 80.
            p.ropeMaxLength = hitHistory[1] * hitHistory[3];
            p.ropeAnchorX = posX;
            p.ropeAnchorY = posY;
            // The length is left unchanged while in mode 24 or within 15 delay ticks after leaving
            // it.
            if (p.mode == 24 || p.prevMode == 24 && p.delay < 15) {
                return;
            }
            if (readData(16398) == 0) {
                p.ropeLength = p.ropeMaxLength;
            } else {
                p.fillBox(1, Sprite.sharedBoxA);
                // The gap from the anchor to the player's box top is rounded down to whole
                // segments. For example, 45 with 16-pixel segments gives 2 segments, a length of
                // 32.
                int distance = Sprite.sharedBoxA[1] - (posY >> 8);
                hitHistory[2] = distance / hitHistory[3];
                p.ropeLength = hitHistory[2] * hitHistory[3];
            }
        }
    }

    private void drawPath(Graphics g) {
        if (Game.player.mode == 24 && Game.player.ropeId == actorId) {
            hitHistory[0] = Game.player.swingAngle;
            hitHistory[2] = Game.player.ropeLength / hitHistory[3];
        } else if (Game.player.swingStopped || Game.player.mode == 24) {
            hitHistory[0] = 64;
        } else {
            if (Game.player.ropeId == actorId) {
                Game.player.updateSwing();
                hitHistory[0] = Game.player.swingAngle;
            }
        }
        TileMap tm = Game.animations[animId];
        g.setColor(65280);
        int px = posX;
        int py = posY;
        int i = 0;
        // Draws hitHistory[1] + 1 pieces. The first sits on the anchor, then hitHistory[2] pieces
        // follow the angle, and the rest hang straight down.
        for (; i <= hitHistory[1]; i++) {
            if (i == 0) {
                // the first segment is drawn at the anchor itself
            } else if (i <= hitHistory[2]) {
                px += Indicator.scaledCos(hitHistory[3] << 8, hitHistory[0]);
                py += Indicator.scaledSin(hitHistory[3] << 8, hitHistory[0]);
            } else {
                py += hitHistory[3] << 8;
            }
            tm.paint(g, i == 0 ? 1 : 0, 0, (px >> 8) - Game.viewX, (py >> 8) - Game.viewY, hasFlag(-2147483647));
        }
    }

    public final void render(Graphics g) {
        if (animId < 0) {
            return;
        }
        // classId 17 draws the segment chain instead of a single animation frame.
        if (classId == 17) {
            drawPath(g);
            return;
        }
        TileMap tm = Game.animations[animId];
        tm.paint(g, actionId, frameIndex, (posX >> 8) - Game.viewX, (posY >> 8) - Game.viewY, hasFlag(-2147483647));
    }
}
