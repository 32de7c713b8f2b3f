/*
 * Drives an actor that waits in mode 0, moves in mode 2 once it has seen the player long enough,
 * then snaps back to its reset point. Tiles under box 1 are filled with 10 and flag true at setup
 * and on return to mode 0, and with -1 and flag false when mode 2 starts. Setup reads the sighting
 * wait and the moving time.
 */
package unnamed;

public final class PatrolActor extends Enemy {

    private void updatePatrol() {
        if (this.hasFlag(1074266112)) {
            this.clearFlag(1074266112);
            this.hitHistory[0] = this.readData(16398);
            this.hitHistory[1] = this.readData(16399);
            this.fillBox(1, Sprite.sharedBoxB);
            TileMap2.fillTiles(Sprite.sharedBoxB, 10, true);
            this.setMode(0);
        } else {
            Player2 player = Game.player;
            switch (this.mode) {
                case 0: // 待命
                    if (this.canSee(player)) { // 如果能够看到玩家
                        // Delay grows only while the player is visible, so losing sight pauses the
                        // count here rather than resetting it.
                        this.delay += this.getSpeedScale();
                        if (this.delay > this.hitHistory[0] * this.getSpeedScale()) {
                            this.setMode(1);
                            this.playAction(1);
                        }

                    }
                    break;
                case 1: // 发现敌人
                    this.delay += this.getSpeedScale();
                    // A fixed wait of 10 scaled frames passes between spotting the player and
                    // starting to move.
                    if (this.delay > 10 * this.getSpeedScale()) {
                        this.setMode(2);
                        this.playAction(2);
                        this.fillBox(1, Sprite.sharedBoxB);
                        TileMap2.fillTiles(Sprite.sharedBoxB, -1, false);
                    }
                    break;

                case 2: // 停留时间
                    delay += getSpeedScale();
                    move();
                    if (delay > hitHistory[1] * getSpeedScale()) {
                        setMode(0);
                        playAction(0);
                        // resetX and resetY carry 8 fraction bits, so they are shifted back to
                        // whole units for setPosition.
                        setPosition(resetX >> 8, resetY >> 8);
                        fillBox(1, Sprite.sharedBoxB);
                        TileMap2.fillTiles(Sprite.sharedBoxB, 10, true);
                    }
                    break;

            }

        }
    }

    public final void update() {
        this.updatePatrol();
    }
}
