/*
 * Runs an enemy that patrols near its start point and turns toward or attacks the player when
 * close. In one behavior mode it jumps beside the player and strikes. Each tick adds the speed
 * scale to delay, moves, and runs the health and stagger checks in onHit, then dispatches on
 * state. runPatrolState and runMoveState hold the patrol and attack sequences. Every state change
 * pairs setMode with playAction, and params[8] carries between actions whether the enemy is
 * returning to its saved spot.
 */
package unnamed;

public final class ChaseAI extends ScriptedSprite {

    @Override
    public final void update() {
        runState();
    }

    private void runState() {
        // This tick loads stats and params from data, sets the stagger threshold, grounds the
        // sprite and enters state 1, returning before any movement.
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            stats[0] = readData(16398); // HP
            stats[17] = readData(16399);
            params[0] = readData(16402);
            params[1] = readData(16400); // Chase distance
            params[2] = readData(16401); // Attack distance
            params[3] = readData(16403); // Patrol range
            params[11] = readData(16404); // Behavior mode
            params[10] = 20; // Stagger threshold
            dropToGround();
            setMode(1);
            return;
        }
        // Because delay grows by the speed scale each tick, a threshold written as N times
        // getSpeedScale is passed after about N ticks while the scale stays the same.
        delay += getSpeedScale();
        move();
        onHit(Game.player);
        switch (state) {
            case 0: // Free
                // Mode 0 attacks only after more than 10 scaled ticks and with the player within
                // chase distance; any other mode turns after 5 scaled ticks, wherever the player
                // is.
                if (params[11] == 0) {
                    if (delay > (10 * getSpeedScale()) && isNearPlayer(params[1], true)) {
                        setMode(3);
                        playAction(11);
                        return;
                    }
                } else {
                    if (delay >= 5 * getSpeedScale()) {
                        setMode(4);
                        playAction(4);
                        return;
                    }
                }
                break;
            case 1: // Patrol
                // Patrol falls back to state 0 outside the patrol range or at a ledge or wall, but
                // runPatrolState still runs this tick and may change state again.
                if (!isWithinRange(params[3]) || !groundAhead || wallAhead) {
                    setMode(0);
                    playAction(2);
                }
                runPatrolState();
                break;
            case 3: // Moving
                runMoveState();
                break;
            case 4: // Turning
                if (hasFlag(1140850688)) {
                    setMode(1);
                    playAction(3);
                    mirror();
                }
                break;
            case 5: // Hit
                if (hasFlag(1140850688)) {
                    setMode(1);
                    playAction(3);
                }
                break;
            case 6: // Dead
                if (hasFlag(1140850688)) {
                    kill(false);
                }
                break;
        }
    }

    private void runMoveState() {
        // Mode 0 has one attack, action 11. On its hit frame, a zero-size box 2 (both corners
        // equal) ends the tick early; when the action finishes the enemy returns to state 0.
        if (params[11] == 0) {
            if (atHitFrame()) {
                fillBox(2, Sprite.sharedBoxA);
                if (Sprite.sharedBoxA[0] == Sprite.sharedBoxA[2] && Sprite.sharedBoxA[1] == Sprite.sharedBoxA[3]) {
                    return;
                }
            }
            if (actionId == 11) {
                if (hasFlag(1140850688)) {
                    setMode(0);
                    playAction(2);
                }
            }
        } else {
            // Mode 1 cycles actions 2, 6, 7, 8, 9, 10 and back to 6. Action 2 stores a destination
            // 35 units ahead of the player along this sprite's facing, and its own x, both
            // unshifted.
            if (actionId == 2) {
                if (delay > (5 * getSpeedScale())) {
                    setFlag(1074003968);
                    playAction(6);
                    params[4] = (Game.player.posX >> 8) + (facing() * 35);
                    params[6] = posX >> 8;
                }
            } else if (actionId == 6) {
                faceTowards(Game.player);
                if (hasFlag(1140850688)) {
                    // On the outbound jump the enemy lands at params[4], clamped to the patrol
                    // range around resetX, and goes back to resetX if the terrain check finds no
                    // ground there. Example: resetX 200 with range 50 and target 270 gives a right
                    // limit of 250, so it appears at 250.
                    if (params[8] == 0) {
                        playAction(7);
                        setPosition(params[4], posY >> 8);
                        int rightLimit = resetX + (params[3] << 8);
                        int leftLimit = resetX - (params[3] << 8);
                        if ((params[4] << 8) >= rightLimit) {
                            setPosition(rightLimit >> 8, posY >> 8);
                        } else if ((params[4] << 8) <= leftLimit) {
                            setPosition(leftLimit >> 8, posY >> 8);
                        }
                        fillBox(1, Sprite.sharedBoxA);
                        checkTerrain(Sprite.sharedBoxA, Game.player.facing());
                        if (!onGround) {
                            setPosition(resetX >> 8, posY >> 8);
                        }
                    } else {
                        playAction(7);
                        setPosition(params[6], posY >> 8);
                    }
                }
            } else if (actionId == 7) {
                faceTowards(Game.player);
                if (hasFlag(1140850688)) {
                    // After a return, params[8] is cleared and patrol resumes; otherwise the
                    // strike actions 8, 9 and 10 follow.
                    if (params[8] == 1) {
                        params[8] = 0;
                        setMode(1);
                        playAction(3);
                        clearFlag(1074003968);
                    } else {
                        playAction(8);
                        clearFlag(1074003968);
                    }
                }
            } else if (actionId == 8) {
                faceTowards(Game.player);
                if (hasFlag(1140850688)) {
                    playAction(9);
                }
            } else if (actionId == 9) {
                if (hasFlag(1140850688)) {
                    playAction(10);
                }
            } else if (actionId == 10) {
                if (hasFlag(1140850688)) {
                    // Setting params[8] to 1 makes the next pass through actions 6 and 7 go back
                    // to the saved spot instead of striking again.
                    params[8] = 1;
                    setFlag(1074003968);
                    playAction(6);
                }
            }
        }
    }

    private void runPatrolState() {
        // Within attack distance the enemy attacks, using action 8 when within 40 and action 2
        // otherwise. Within chase distance only, it turns to state 4 when isBehind returns false.
        if (isNearPlayer(params[1], false)) {
            if (isNearPlayer(params[2], true)) {
                setMode(3);
                if (isNearPlayer(40, true)) {
                    playAction(8);
                    return;
                }
                playAction(2);
                return;
            }
            if (!isBehind(Game.player)) {
                setMode(4);
                playAction(4);
            }
        }
    }

    /**
     * Death is checked first. Each flagged hit adds the player's stats[16] to params[9]; reaching
     * params[10] resets the count and staggers the enemy. Example: three hits of 8 give 24, which
     * passes the threshold of 20. attackTarget runs every tick with stats[17].
     */
    private void onHit(Sprite player) {
        if (state != 6 && stats[0] <= 0) {
            setMode(6);
            playAction(15);
        }
        if (hasFlag(1074790400)) {
            params[9] += player.stats[16];
            clearFlag(1074790400);
        }
        if (params[9] >= params[10]) {
            params[9] = 0;
            setMode(5);
            playAction(0);
        }
        attackTarget(player, stats[17]);
    }

}
