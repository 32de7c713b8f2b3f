/*
 * Runs a per-frame state machine for an enemy that paces around its reset point and fires when the
 * player is in view. On the frame flag 1074266112 is raised, it loads health, attack and timing
 * values from actor data. On later frames it advances the delay counter, moves, checks hits from
 * the player, then branches on mode. Modes hand over through setMode plus playAction, and many
 * transitions wait for flag 1140850688, which the code treats as the end of the current action.
 * Hit value gathered in hitHistory[5] can interrupt any mode with a stagger.
 */
package unnamed;

public final class EnemyActor extends Enemy {

    private void onHit(Sprite target) {
        // Death is checked first. The mode test keeps a dying enemy from restarting the
        // destruction action every frame.
        if (this.mode != 9 && this.stats[0] <= 0) { // 执行破坏
            this.setMode(9);
            this.playAction(10);
        }

        // Each hit adds the target's stats[16] to the tally. For example, three hits of 7 give 21,
        // which reaches 20 below, so the tally resets to 0 and the stagger starts.
        if (this.hasFlag(1074790400)) {
            this.hitHistory[5] += target.stats[16];
            this.clearFlag(1074790400);
        }

        if (this.hitHistory[5] >= 20) {
            this.hitHistory[5] = 0;
            this.setFlag(1074003968);
            this.setMode(8);
            this.playAction(9);
        }

        this.attackTarget(target, this.stats[17]);
    }

    private void tryFire() {
        // Enters firing mode only when the player is within the view range in hitHistory[1]. Flag
        // 1207959552 lets mode 4 tell the first firing action 6 apart from a later one.
        if (this.isNearPlayer(this.hitHistory[1], true)) {
            this.setMode(4); // 射击
            this.setFlag(1207959552);
            this.playAction(6);
        }

    }

    private void updateEnemy() {
        // Setup branch runs once each time the flag is set, because it clears the flag before
        // reading parameters.
        if (this.hasFlag(1074266112)) {
            this.clearFlag(1074266112);
            this.stats[0] = this.readData(16405);
            this.stats[17] = this.readData(16406);
            this.hitHistory[0] = this.readData(16398); // 横移
            this.hitHistory[1] = this.readData(16399); // 视野
            this.hitHistory[2] = this.readData(16402); // 停留时间
            this.hitHistory[3] = this.readData(16403); // 启动时间
            this.hitHistory[4] = this.readData(16404); // 定位时间
            this.hitHistory[6] = this.readData(16407); // 强制停留时间
            // Starts the hit tally from zero for a freshly set up enemy.
            this.hitHistory[5] = 0;
            this.dropToGround();
            this.setMode(1); // 定位位置
        } else {
            Player2 player = Game.player;
            // Delay grows by the speed scale, and every wait below multiplies its stored value by
            // the same scale. While the scale stays constant, a stored wait of 30 lasts 30 frames.
            this.delay += this.getSpeedScale();
            this.move();
            this.onHit(player);
            switch (this.mode) {
                case 0:
                    if (this.delay >= this.hitHistory[4] * this.getSpeedScale()) {
                        this.setMode(3); // start
                        this.playAction(4);
                    }
                    this.tryFire();
                    break;

                case 1: // 定位位置
                    // Leaves positioning as soon as the actor strays past its sideways range, runs
                    // out of floor ahead, or meets a wall.
                    if (!this.isWithinRange(this.hitHistory[0]) || !this.groundAhead || this.wallAhead) {
                        this.setMode(0);
                        this.playAction(2);
                    }
                    this.tryFire();
                    break;

                case 3: // start
                    if (this.hasFlag(1140850688)) {
                        this.setMode(1);
                        this.playAction(3);
                        this.mirror();
                    }
                    break;

                case 4: // 持续射击
                    if (this.hasFlag(1207959552) && this.actionId == 6) {
                        if (this.hasFlag(1140850688)) {
                            this.clearFlag(1207959552);
                            this.playAction(5);
                            this.delay = 0;
                        }
                    } else {
                        if (this.actionId == 5) {
                            if (this.wallAhead || !this.groundAhead) {
                                this.mirror();
                            }

                            // During the loop action 5, the actor turns at walls or ledges and
                            // fires again after hitHistory[2] scaled frames. Delay was zeroed when
                            // action 5 started.
                            if (this.delay >= this.hitHistory[2] * this.getSpeedScale()) {
                                this.playAction(6);
                            }
                        } else if (this.actionId == 6) {
                            if (this.hasFlag(1140850688)) {
                                this.setMode(5); // 战后准备
                                this.playAction(7);
                            }
                        }
                    }
                    break;

                case 5: // 战后准备
                    if (this.delay >= this.hitHistory[3] * this.getSpeedScale()) {
                        this.setMode(6);
                        this.playAction(3);
                    }
                    break;
                case 6:
                    this.tryFire();
                    if (this.isWithinRange(this.hitHistory[0])) {
                        this.setMode(1); // 定位位置
                        this.playAction(3);
                    }

                    // The range in hitHistory[0] is in whole units while positions carry 8
                    // fraction bits, so a range of 10 allows posX within 2560 of resetX. The actor
                    // mirrors only while still heading outward, so it turns back toward its reset
                    // point.
                    if (this.posX >= this.resetX + (this.hitHistory[0] << 8)) {
                        if (this.velX > 0) {
                            this.mirror();
                        }
                    } else if (this.posX <= this.resetX - (this.hitHistory[0] << 8)) {
                        if (this.velX < 0) {
                            this.mirror();
                        }
                    }
                    break;

                case 7: // 停留
                    // Uses a strict comparison, unlike the other waits, so this wait needs one
                    // more delay step.
                    if (this.delay > this.hitHistory[6] * this.getSpeedScale()) {
                        // Drops the flag set when the stagger began, before firing resumes.
                        this.clearFlag(1074003968);
                        this.setMode(4);
                        this.setFlag(1207959552);
                        this.playAction(6);
                    }
                    break;

                case 8: // 硬直
                    if (this.hasFlag(1140850688)) {
                        this.setMode(7); // 停留
                        this.playAction(8);
                    }
                    break;

                case 9: // 执行破坏
                    // The enemy is removed only after the destruction action has finished.
                    if (this.hasFlag(1140850688)) {
                        this.kill(false);
                    }
                    break;
            }

        }
    }

    public final void update() {
        this.updateEnemy();
    }
}
