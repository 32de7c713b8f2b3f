/*
 * Runs an enemy fighter through modes 0 to 4, as labelled on the cases. Actors with a non-negative
 * actorId load health and timings from data. Negative ids get fixed values and are removed once
 * far off camera. After setup, each frame handles a pending hit, moves, and treats a loss of
 * footing as a fall. It then samples sight, touch and action end, and runs the mode switch.
 * Nothing after setup runs unless flag -2147483640 is set.
 */
package unnamed;

public final class PlayerActor extends Enemy {

    private void updateFighter() {
        if (hasFlag(1074266112)) {
            if (this.actorId >= 0) {
                this.stats[0] = this.readData(16398); // 血量
                this.hitHistory[1] = this.readData(16399);
                this.hitHistory[2] = this.readData(16400);
                this.hitHistory[3] = this.readData(16401);
                this.hitHistory[4] = this.readData(16402);
                this.hitHistory[5] = this.readData(16403);
                this.hitHistory[6] = this.readData(16404);
                // Starting in action 10 sets hitHistory[11]. Mode 0 then keeps cycling actions 10
                // and 11, and mode 1 returns to action 10, instead of the patrol action 12.
                if (this.actionId == 10) {
                    this.hitHistory[11] = 1;
                }
            } else {
                // Fixed values used for actors without an id. hitHistory[6] ends at 1, so a later
                // alert skips action 22.
                this.hitHistory[1] = 50;
                this.hitHistory[2] = 10;
                this.hitHistory[3] = 30;
                this.hitHistory[4] = 30;
                this.hitHistory[5] = 25;
                this.hitHistory[6] = 70;
                this.stats[0] = 30;
                this.playAction(12);
                this.hitHistory[6] = 1;
            }
            this.dropToGround();
            this.setMode(0);
            this.clearFlag(1074266112);
        } else {
            if (this.actorId < 0) {
                // Actors without an id are removed once they are 150 by 100 outside the camera,
                // before any other work that frame.
                if (this.isOutsideCam(150, 100)) {
                    this.kill(false);
                    return;
                }
            }
            if (!this.hasFlag(-2147483640)) {
                return;
            }
            // A pending hit is handled once. At zero health the actor starts dying and spawns
            // effect 91 at the point taken from box 2. Otherwise it enters mode 3 with flag
            // 1107296256, which is cleared when the hurt action ends.
            if (this.hasFlag(1074790400)) {
                this.clearFlag(1074790400);
                if (this.stats[0] <= 0) { // 死亡
                    this.setMode(4);
                    this.playAction(16);
                    this.fillBox(2, Sprite.sharedBoxA);
                    Sprite effect = Sprite.spawnAt(91, 31, Sprite.sharedBoxA[0] << 8,
                            Sprite.sharedBoxA[1] << 8, true);
                    effect.layer = 100;
                } else {
                    this.setMode(3); // 伤害
                    this.setFlag(1107296256);
                    if (this.actionId == 4) {
                        // The mask 0xfeffffff clears bit 24 of moveFlags; the fall case below
                        // clears the same bit.
                        this.moveFlags &= 0xfeffffff;
                    }
                }
            }
            this.move();
            // Losing ground, outside of ladders, turning and actions 4 and 5, forces the fall
            // action 5 with zero health. Excluding action 5 keeps this from firing again on the
            // next frames.
            if (!this.onGround && !this.ladderBelow && !this.turned
                    && this.actionId != 4 && this.actionId != 5) {
                this.setMode(3); // 伤害
                this.playAction(5);
                this.moveFlags &= 0xfeffffff;
                this.stats[0] = 0;
            }
            this.delay += this.getSpeedScale();
            // The sight check passes 48 with the facing. All three results are taken before the
            // switch, so every case sees the same frame's values.
            boolean seesPlayer = this.spotsPlayer(this.facing(), 48);
            final Player2 player = Game.player;
            boolean touchingPlayer = this.overlapsWith(player);
            boolean animDone = this.hasFlag(1140850688);
            // Claims the target only while alive.
            if (this.stats[0] > 0) {
                this.claimTarget();
            }
            switch (this.mode) {
                case 0: // 待命
                    if (this.actionId == 12) {
                        // From patrol action 12, a true shouldRetreat for hitHistory[1] switches
                        // to action 10, marks hitHistory[12] and zeroes delay. Once an action has
                        // ended with delay at 90 or more, the actor turns and resumes action 12.
                        if (this.shouldRetreat(this.hitHistory[1])) {
                            this.playAction(10);
                            this.hitHistory[12] = 1;
                            this.delay = 0;
                        }
                    }

                    if (!animDone) {
                        break;
                    }
                    if (this.actionId == 10) {
                        if (this.hitHistory[11] > 0) {
                            this.clearFlag(1140850688);
                            // Switches to action 11 when a random value from 0 to 100 exceeds 85;
                            // action 11 always returns to 10 when it ends.
                            if (Indicator.randomInt(0, 100) > 85) {
                                this.playAction(11);
                            }
                        } else if (this.hitHistory[12] > 0) {
                            if (animDone) {
                                if (this.delay >= 90) {
                                    this.mirror();
                                    this.playAction(12);
                                    this.hitHistory[12] = 0;
                                }
                            }
                        }
                    } else if (this.actionId == 11) {
                        this.playAction(10);
                    }
                    if (this.actionId == 21) {
                        this.setMode(0); // 待命
                        this.playAction(10);
                        this.faceTowards(player);
                        this.hitHistory[6] = 1;
                    } else if (!(Game.alertTimer <= 0 && !touchingPlayer && !seesPlayer)) {
                        this.faceTowards(player);
                        this.setMode(1); // go
                        if (this.hitHistory[6] != 0) {
                            this.playAction(10);
                        } else {
                            this.playAction(22);
                            this.hitHistory[6] = 1;
                        }
                    }
                    break;
                case 1: // go
                    if (!this.isBehind(player)) {
                        this.faceTowards(player);
                    }
                    if (!animDone) {
                        break;
                    }
                    // Action 22 leads to 14. Losing sight with no alert returns to mode 0, turning
                    // first if there is no ground ahead. Otherwise action 10 leads to 14, and the
                    // end of 14 starts mode 2 with action 13.
                    if (this.actionId == 22) {
                        this.playAction(14);
                    } else {
                        if (!seesPlayer && Game.alertTimer <= 0) {
                            this.setMode(0); // 待命
                            if (this.hitHistory[11] > 0) {
                                this.playAction(10);
                            } else if (this.groundAhead) {
                                this.playAction(12);
                            } else {
                                this.mirror();
                                this.playAction(12);
                            }
                        } else if (this.actionId == 10) {
                            this.playAction(14);
                        } else if (this.actionId == 14) {
                            this.setMode(2); // stop
                            this.playAction(13);
                        }
                    }
                    break;
                case 2: // stop
                    boolean outOfRange = this.isOutsideArea();
                    // Any listed condition ends mode 2 in death. hitHistory[6] times 3 is the time
                    // limit, so with hitHistory[6] at 1 the mode ends once delay reaches 3.
                    if (outOfRange || this.wallAhead || !this.groundAhead || this.delay >= this.hitHistory[6] * 3 || touchingPlayer) {
                        this.stats[0] = 0;
                        this.setMode(4);
                        this.playAction(16);
                        this.fillBox(2, Sprite.sharedBoxA);
                        Sprite effect = Sprite.spawnAt(91, 31,
                                Sprite.sharedBoxA[0] << 8, Sprite.sharedBoxA[1] << 8, true);
                        effect.layer = 100;
                    }
                    break;
                case 3: // 伤害
                    // Marking hitHistory[6] here means the next alert in mode 0 skips action 22.
                    this.hitHistory[6] = 1;
                    if (this.actionId == 4 || this.actionId == 5) {
                        if (this.isOutsideCam(0, 0)) {
                            this.kill(false);
                        }
                    }
                    if (!animDone) {
                        break;
                    }
                    this.clearFlag(1107296256);
                    // prevMode 2 resumes mode 2. During the fall actions 4 and 5, the actor waits
                    // until it is off camera and is then removed. Otherwise it returns to mode 1.
                    if (this.prevMode == 2) {
                        this.setMode(2);
                        this.playAction(13);
                    } else if (this.actionId == 4 || this.actionId == 5) {
                        if (this.isOutsideCam(0, 0)) {
                            this.kill(false);
                        }
                    } else {
                        this.setMode(1); // go
                        this.playAction(10);
                    }
                    break;

                case 4: // 死亡
                    if (animDone) {
                        // Dying plays action 16 then 17, and the actor is removed when any action
                        // other than 16 ends.
                        if (this.actionId == 16) {
                            this.playAction(17);
                        } else {
                            this.kill(false);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }

    // true when this actor's x lies outside the box of the linked actor
    private boolean isOutsideArea() {
        boolean outside;
        if (this.actorId >= 0) {
            // readBox overwrites the shared sharedBoxA. Mode 2 refills it with fillBox before
            // spawning its effect. An x equal to either compared entry already counts as outside.
            Sprite.readBox(this.actorId, Sprite.sharedBoxA);
            outside = this.posX >> 8 <= Sprite.sharedBoxA[0] || this.posX >> 8 >= Sprite.sharedBoxA[2];
        } else {
            outside = false;
        }

        return outside;
    }

    public final void update() {
        this.updateFighter();
    }
}
