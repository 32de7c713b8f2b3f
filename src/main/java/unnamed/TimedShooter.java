/*
 * A trap that waits for the player to overlap it and then counts down hitHistory[1] updates. When
 * the count runs out, it damages the player if they are still overlapping, plays the feedback
 * action, and removes itself once that action ends.
 */
package unnamed;

public final class TimedShooter extends Enemy {

    private void updateTimer() {
        if (this.hasFlag(1074266112)) {
            this.hitHistory[0] = this.readData(16398);
            this.hitHistory[1] = this.readData(16399); // 准备时间
            this.hitHistory[2] = this.readData(16400); // 攻击效果
            this.setMode(0);
            this.playAction(1);
            this.clearFlag(1074266112);
        } else {
            switch (this.mode) {
                case 0: // 待命
                    if (this.overlapsWith(Game.player)) {
                        this.setMode(1);
                        this.playAction(2);
                    }
                    break;
                case 1: // 攻击
                    // Decrements once per update regardless of speed scale, so a stored time of 0
                    // or less fires on the first update of mode 1.
                    this.hitHistory[1] = (short)(this.hitHistory[1] -1);
                    if (this.hitHistory[1] <= 0) {
                        this.playAction(0);
                        this.setMode(2); // 反馈
                        if (this.overlapsWith(Game.player))
                        {
                            // Damage uses the value read again from data slot 16398. The player
                            // then plays the action id stored in hitHistory[2].
                            Game.player.takeDamage(this.readData(16398));
                            Game.player.playAction(this.hitHistory[2]);
                        }
                    }
                    break;

                case 2: // 反馈
                    if (this.hasFlag(1140850688)) {
                        this.kill(false);
                    }
                    break;
            }
        }
    }

    public final void update() {
        this.updateTimer();
    }
}
