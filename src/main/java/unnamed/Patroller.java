/*
 * Runs a hazard that hurts the player through pickTarget probes, in a shape chosen by params[0].
 * One shape is a probe sliding back and forth along a line. Another is several probes spread
 * evenly around a rotating angle. The last is a fixed probe along x or y that can cycle through
 * timed actions. Every hit goes through hurtPlayer, which deals damage once per seven calls.
 */
package unnamed;

public final class Patroller extends ScriptedSprite {

    @Override
    public final void update() {
        runState();
    }

    private void runState() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            // {<type>,<range/width>,<wait ticks>,<direction/angle>,<current angle>,<amount>,<sweep direction>,<sweep offset>,<wait time>,<resume time>,<damage>}
            params[0] = readData(16398); // type
            params[1] = readData(16399); // range
            params[2] = readData(16400); // wait time
            params[5] = readData(16401); // amount
            params[7] = readData(16402); // y offset
            params[6] = readData(16403); // sweep direction
            params[8] = readData(16404); // wait time
            params[9] = readData(16405); // time to resume
            params[10] = readData(16406); // damage
            playAction(1);
        }
        if (actionId == 0) {
            playAction(1);
        }
        if (params[0] == 0 || params[0] == 1) { // Line
            // In line mode params[4] is the offset and runs between -range and +range. At either
            // end it holds action 2 until tickCounter(params[2]) returns true, then plays action 3
            // and sets params[3] so the offset heads back. Example: range 3 runs 3 down to -3 and
            // back up. The probe runs only between the ends.
            if (params[4] == -params[1] || params[4] == params[1]) {
                if (!tickCounter(params[2])) {
                    if (actionId != 2) {
                        playAction(2);
                    }
                    return;
                }
                if (actionId != 3) {
                    playAction(3);
                }
                params[3] = params[4] > 0 ? 1 : 0;
            } else if (pickTarget(params[4], params[7], true, 0xff00) == Game.player) {
                hurtPlayer();
            }
            if (params[3] == 1)
                params[4]--;
            else
                params[4]++;
        } else if (params[0] == 2) { // Rotate
            if (params[5] <= 0) {
                return;
            }
            // In rotate mode params[5] probes are spaced 360/params[5] degrees apart; a count of
            // zero or less returns first, which also avoids dividing by zero. Example: 4 probes at
            // base 30 sit at 30, 120, 210 and 300.
            int increment = 360 / params[5];
            Sprite hit;
            for (int i = 0; i < params[5]; i++) {
                int angle = params[4] + (i * increment);
                int x = Indicator.parabolicSinCos(1, angle);
                int y = -Indicator.parabolicSinCos(0, angle);
                hit = pickTarget(x, y, true, 0xff658d);
                if (hit != null && hit == Game.player) {
                    hurtPlayer();
                }
            }
            // The base angle moves by params[6] per tick and is wrapped back into 0 to 359 for
            // steps smaller than 360.
            params[4] += params[6];
            if (params[4] <= 0) {
                params[4] += 360;
            }
            if (params[4] >= 360) {
                params[4] -= 360;
            }
        } else if (params[0] == 3 || params[0] == 4) { // X/Y
            delay++;
            // With params[2] 0 the probe runs only in action 3. Action 1 waits until delay exceeds
            // params[8], action 2 waits for its flag, and action 3 lasts until delay exceeds
            // params[9]. Any other params[2] probes every tick.
            if (params[2] == 0) {
                if (actionId == 1) { // Static
                    if (delay > params[8]) {
                        playAction(2);
                    }
                    return;
                } else if (actionId == 2) { // Opening
                    if (hasFlag(1140850688)) {
                        delay = 0;
                        playAction(3);
                    }
                    return;
                } else if (actionId == 3) { // Open
                    if (delay > params[9]) {
                        delay = 0;
                        playAction(1);
                    }
                }
            }
            int x = 0;
            int y = 0;
            if (params[0] == 3) {
                // The probe is 0x100 along x or y, negative when flag -2147483647 is set.
                x = hasFlag(-2147483647) ? -0x100 : 0x100;
            } else if (params[0] == 4) {
                y = hasFlag(-2147483647) ? -0x100 : 0x100;
            }
            Sprite hit;
            hit = pickTarget(x, y, true, (Game.frameFlags & 1) == 0 ? -1 : 0xff0000);
            if (hit != null) {
                if (hit != Game.player || Game.player.poolSlot != 36) {
                    hurtPlayer();
                }
            }
        }
    }

    private void hurtPlayer() {
        // Player2.hurtCooldown is static, so every Patroller shares it. Each call counts it down,
        // clamped at 0, and only a call that reaches 0 deals params[10] damage and restarts it at
        // 7, so steady contact hurts once per seven calls. Action 0 plays only when takeDamage
        // returns true and health stays above 0.
        Player2.hurtCooldown--;
        if (Player2.hurtCooldown <= 0)
            Player2.hurtCooldown = 0;
        if (Player2.hurtCooldown == 0) {
            Player2.hurtCooldown = 7;
            if (Game.player.takeDamage(params[10])) {
                if (Game.player.stats[0] > 0) {
                    Game.player.playAction(0);
                }
            }
        }
    }
}
