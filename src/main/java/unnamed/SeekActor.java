/*
 * Runs a short-lived actor that moves until it meets a wall, then touches the player for 80 scaled
 * frames and removes itself. While moving, it checks living type-1 sprites on its hit frame. For
 * each one it collides with, it sets a flag and syncs stats from it. On removal it unlinks itself
 * as the player's partner.
 */
package unnamed;

public final class SeekActor extends Enemy {

    private void updateSeeker() {
        if (this.hasFlag(1074266112)) {
            this.clearFlag(1074266112);
            this.hitHistory[0] = 80;
            this.setMode(0);
            return;
        }

        Sprite player = Game.player;
        this.move();
        this.delay += this.getSpeedScale();
        switch (this.mode) {
            case 0:
                this.attackNearby();
                if (this.wallAhead) {
                    this.setMode(1);
                    this.playAction(0);
                }
                break;
            case 1:
                // Calls the player's contact handler on every frame of mode 1.
                Game.player.onContact(this);
                if (this.delay > this.hitHistory[0] * this.getSpeedScale()) {
                    this.setMode(2);
                    this.playAction(1);
                    break;
                }
                break;
            case 2:
                if (this.hasFlag(1140850688)) {
                    // Clears the partner link only if it still points here, leaving any other
                    // partner untouched.
                    if (player.partner == this) {
                        player.partner = null;
                    }
                    this.kill(false);
                    break;
                }
                break;
            default:
                break;
        }
    }

    private void attackNearby() {
        int index = Game.firstSprite;

        // Walks the active sprite chain from Game.firstSprite through Game.nextSprite until an
        // index is negative.
        for (Sprite other = null; index >= 0; index = Game.nextSprite[index]) {
            other = Game.pool[index];
            if (other.matchesType(1)
                    && other != this
                    && other.hasFlag(-2147483640) == true
                    && other.stats[0] > 0) {
                // The hit-frame test does not depend on the sprite, so the first qualifying sprite
                // off the hit frame ends the whole scan.
                if (!this.atHitFrame()) {
                    return;
                }
                if (this.collidesWith(other)) {
                    other.setFlag(1082130432);
                    this.syncStatsFrom(other);
                    this.syncHold();
                }
            }
        }

    }

    public final void update() {
        this.updateSeeker();
    }
}
