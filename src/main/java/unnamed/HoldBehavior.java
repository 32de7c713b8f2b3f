/*
 * Moves a sprite that ends on its first strike. Actions 27 to 31 only sweep living type-1 sprites
 * and the player with damage 10 each tick. Other actions hit the player, forcing the first action
 * of ActionTables.byteTable[0], or hit colliding type-1 sprites. They are also removed on terrain
 * contact or when leaving bounds.
 */
package unnamed;

public final class HoldBehavior extends Enemy {
    public final void update() {
        tickHold();
    }

    private void tickHold() {
        if (hasFlag(1074266112)) {
            resetMotion();
            moveFlags |= 16777216;
            clearFlag(1074266112);
            return;
        }
        if (actionId == 27 || actionId == 28 || actionId == 30 || actionId == 29 || actionId == 31) {
            if (hasFlag(1140850688)) {
                kill(false);
            }
            Sprite o;
            for (int i = Game.firstSprite; i >= 0; i = Game.nextSprite[i]) {
                if (((o = Game.pool[i]).matchesType(1) || o == Game.player) && o != this && o.hasFlag(-2147483640) && o.stats[0] > 0) {
                    // The result of attackTarget is ignored, and the return stops these actions
                    // from moving or expiring here.
                    attackTarget(o, 10);
                }
            }
            return;
        }
        if (attackTarget(Game.player, 10)) {
            Game.player.playAction(ActionTables.byteTable[0][0]);
            Game.player.clearFlag(1509949440);
            kill(false);
        }
        // The loop keeps going after kill(false), so several overlapping sprites can each take 10
        // damage in one tick.
        for (int i = Game.firstSprite; i >= 0; i = Game.nextSprite[i]) {
            Sprite o;
            if ((o = Game.pool[i]).matchesType(1) && o != this && o.hasFlag(-2147483640) && o.stats[0] > 0 && collidesWith(o)) {
                o.takeDamage(10);
                o.playAction(0);
                kill(false);
            }
        }
        move();
        if (wallAhead || ceilingAbove || onGround) {
            kill(false);
        }
        if (!insideBounds()) {
            kill(false);
        }
    }
}
