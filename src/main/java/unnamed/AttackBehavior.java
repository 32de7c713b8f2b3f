/*
 * Runs a sprite whose behavior is picked by actionId. hitHistory holds its attack settings: [0]
 * chooses the target side (1 means the player), [1] is the action played on a victim, [2] is the
 * damage, [3] is the percent chance to survive a hit, and [5] is passed on to the spawned impact
 * effect. One group of actions flies, strikes, and ends on terrain or out of bounds. Another
 * damages whatever overlaps its box. Action 76 bounces and then becomes 77, which expires.
 */
package unnamed;

public final class AttackBehavior extends Enemy {
    public final void update() {
        applyAction();
    }

    private void applyAction() {
        if (hasFlag(1074266112)) {
            resetMotion();
            // Actions 39 to 41 skip the 16777216 bit of moveFlags; every other action gets it.
            if (actionId != 39 && actionId != 40 && actionId != 41) {
                moveFlags |= 16777216;
            }
            // Clearing the flag makes this reset run once per setting, and the return skips all
            // other handling for that tick.
            clearFlag(1074266112);
            return;
        }
        if (actionId == 34 || actionId == 36 || actionId == 38 || actionId == 74 || actionId == 39 || actionId == 40 || actionId == 41 || actionId == 43 || actionId == 37) {
            // kill(false) is not followed by return here, so action 74 still runs its hit scan and
            // movement in this tick.
            if (actionId == 74 && hasFlag(1140850688)) {
                kill(false);
            }
            // Any value other than 1 scans the sprite list for living type-1 sprites; 1 targets
            // only the player.
            if (hitHistory[0] != 1) {
                for (int i = Game.firstSprite; i >= 0; i = Game.nextSprite[i]) {
                    Sprite o;
                    if ((o = Game.pool[i]).matchesType(1) && o != this && o.hasFlag(-2147483640) && o.stats[0] > 0) {
                        if (o != null) {
                            // A target is skipped while its hitHistory[7] names this sprite's
                            // poolSlot and its hitHistory[8] is still positive.
                            if (o.hitHistory[7] == poolSlot && o.hitHistory[8] > 0) {
                                continue;
                            }
                            if (attackTarget(o, hitHistory[2])) {
                                spawnHitEffect(this, o);
                                o.inheritSpeed(this);
                                // The reaction action is played only if the hit left the target
                                // alive.
                                if (o.stats[0] > 0) {
                                    o.playAction(hitHistory[1]);
                                    o.update();
                                }
                                // Survives when the roll of 0 to 100 is at most hitHistory[3].
                                // With 30, rolls 31 to 100 remove it, so 70 of 101 outcomes remove
                                // it. The return stops it from hitting further sprites.
                                if (Indicator.randomInt(0, 100) > hitHistory[3]) {
                                    kill(false);
                                    return;
                                }
                            }
                        }
                    }
                }
            } else if (attackTarget(Game.player, hitHistory[2])) {
                if (Game.player.hasFlag(1073750016)) {
                    Game.player.inheritSpeed(this);
                }
                // The impact effect copies this attack's damage value.
                spawnHitEffect(this, Game.player).hitHistory[2] = hitHistory[2];
                Game.player.clearFlag(1509949440);
                if (Game.player.stats[0] > 0) {
                    Game.player.playAction(hitHistory[1]);
                }
                if (Indicator.randomInt(0, 100) > hitHistory[3]) {
                    kill(false);
                }
            }
            move();
            // Actions 74 and 39 to 41 pass through walls, ceilings and ground.
            if ((wallAhead || ceilingAbove || onGround) && actionId != 74 && actionId != 39 && actionId != 40 && actionId != 41) {
                kill(false);
                Sprite effect = null;
                // Action 43 places its effect at the right edge of box 1 when facing() is 1,
                // otherwise at the left edge. The edge is shifted by 8 to match the fixed-point
                // posX.
                if (actionId == 43) {
                    fillBox(1, Sprite.sharedBoxA);
                    effect = Sprite.spawnAt(7, hitHistory[5], facing() == 1 ? (Sprite.sharedBoxA[2] << 8) : (Sprite.sharedBoxA[0] << 8), posY, hasFlag(-2147483647));
                } else {
                    effect = Sprite.spawnAt(7, hitHistory[5], posX, posY, hasFlag(-2147483647));
                }
                effect.hitHistory[2] = hitHistory[2];
            }
            if (!insideBounds()) {
                kill(false);
            }
        }
        // These actions only end when flag 1140850688 is set.
        if ((actionId == 22 || actionId == 23 || actionId == 24 || actionId == 47 || actionId == 48 || actionId == 49 || actionId == 58 || actionId == 25 || actionId == 32 || actionId == 33 || actionId == 26) && hasFlag(1140850688)) {
            kill(false);
        }
        if (actionId == 27 || actionId == 28 || actionId == 30 || actionId == 29 || actionId == 31) {
            if (hasFlag(1140850688)) {
                kill(false);
            }
            Sprite o;
            for (int i = Game.firstSprite; i >= 0; i = Game.nextSprite[i]) {
                if (((o = Game.pool[i]).matchesType(1) || o == Game.player) && o != this && o.hasFlag(-2147483640) && o.stats[0] > 0) {
                    // The shared static boxes are refilled for each candidate, because every call
                    // overwrites them.
                    fillBox(2, Sprite.sharedBoxA);
                    o.fillBox(1, Sprite.sharedBoxB);
                    // When hitHistory[2] is zero or negative, a default damage of 10 is used.
                    if (Indicator.rectsOverlap(Sprite.sharedBoxA, Sprite.sharedBoxB) && o.receiveHit(hitHistory[2] > 0 ? hitHistory[2] : 10)) {
                        // A classId 0 target plays action 3 when isBehind reports this sprite, and
                        // action 2 otherwise.
                        if (o.classId == 0) {
                            if (!o.isBehind(this)) {
                                o.playAction(2);
                            } else {
                                o.playAction(3);
                            }
                        } else {
                            o.playAction(2);
                        }
                    }
                }
            }
        }
        if ((actionId == 0 || actionId == 12 || actionId == 6 || actionId == 16 || actionId == 17 || actionId == 18 || actionId == 2 || actionId == 4 || actionId == 14) && hasFlag(1140850688)) {
            kill(false);
        }
        if (actionId == 76) {
            move();
            // Hitting a wall reverses direction and halves horizontal speed.
            if (wallAhead) {
                mirror();
                velX /= 2;
            }
            if (velY > 0 && onGround && velX != 0) {
                // Integer division flips a falling speed upward: velY 12 becomes -4 or -3 at
                // random.
                velY /= (Indicator.randomInt(0, 1) == 1 ? -3 : -4);
                velX /= 2;
            }
            // After tickCounter(15), the sprite switches to action 77, which is removed after
            // tickCounter(10).
            if (tickCounter(15)) {
                playAction(77);
            }
        } else {
            if (actionId == 77) {
                if (tickCounter(10)) {
                    kill(false);
                }
            } else if (actionId == 61 || actionId == 62 || actionId == 63 || actionId == 64) {
                if (hasFlag(1140850688)) {
                    kill(false);
                }
            }
        }
    }
}
