/*
 * Moves a platform back and forth along one axis between two endpoints set from its reset
 * position, waiting in state 0 until delay passes 10 scaled ticks, and carries the player while
 * the player's partner is this sprite. params[3] picks the axis and the first direction; params[4]
 * and params[5] hold the high and low endpoints unshifted, and params[6] is the direction sign.
 */
package unnamed;

public final class Walker extends ScriptedSprite {

    @Override
    public final void update() {
        runState();
    }

    private void runState() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            params[0] = readData(16398);
            params[1] = readData(16399); // speed
            params[2] = readData(16400); // range distance
            params[3] = readData(16401); // direction side
            // Example: params[3] 0 with reset y 100 and range 40 gives params[4] 100, params[5] 60
            // and direction -1, so the platform first moves toward 60.
            if (params[3] == 0) {
                params[6] = -1;
                params[4] = resetY >> 8;
                params[5] = (resetY >> 8) + (params[2] * params[6]);
            } else if (params[3] == 1) {
                params[6] = 1;
                params[5] = resetY >> 8;
                params[4] = (resetY >> 8) + (params[2] * params[6]);
            } else if (params[3] == 2) {
                params[6] = -1;
                params[4] = resetX >> 8;
                params[5] = (resetX >> 8) + (params[2] * params[6]);
            } else if (params[3] == 3) {
                params[6] = 1;
                params[5] = resetX >> 8;
                params[4] = (resetX >> 8) + (params[2] * params[6]);
            }
            setMode(0);
            return;
        }
        Game.player.onContact(this);
        delay += getSpeedScale();
        switch (state) {
            case 0: // Idle
                if (delay > (10 * getSpeedScale())) {
                    setMode(1);
                    // Speed is made positive, signed by params[6], and shifted by 8 into position
                    // units. Example: speed 2 heading -1 gives velY -512.
                    if (params[3] == 1 || params[3] == 0) {
                        velY = (Math.abs(params[1]) * params[6]) << 8;
                    } else {
                        velX = (Math.abs(params[1]) * params[6]) << 8;
                    }
                }
                break;
            case 1: // Moving

                step();
                // On reaching or passing an endpoint the position snaps to it, the direction flips
                // and the state returns to 0, so a large speed never carries the platform past its
                // range.
                if (params[6] == 1) {
                    if (params[3] == 1 || params[3] == 0) {
                        if (posY >= params[4] << 8) {
                            posY = params[4] << 8;
                            params[6] *= -1;
                            setMode(0);
                        }
                    } else {
                        if (posX >= params[4] << 8) {
                            posX = params[4] << 8;
                            params[6] *= -1;
                            setMode(0);
                        }
                    }
                } else {
                    if (params[3] == 1 || params[3] == 0) {
                        if (posY <= params[5] << 8) {
                            posY = params[5] << 8;
                            params[6] *= -1;
                            setMode(0);
                        }
                    } else {
                        if (posX <= params[5] << 8) {
                            posX = params[5] << 8;
                            params[6] *= -1;
                            setMode(0);
                        }
                    }
                }
                break;
        }
        if (Game.player.partner != null && Game.player.partner == this) {
            // The carried player's y is set to this sprite's y plus box[1]. On horizontal paths
            // the player also takes velX as drift, which is cleared while the platform waits in
            // state 0.
            Game.player.posY = posY + (box[1] << 8);
            if (params[3] == 2 || params[3] == 3) {
                Game.player.drift = velX;
            }
            if (state == 0) {
                Game.player.drift = 0;
            }
        }
    }
}
