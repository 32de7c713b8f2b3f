/*
 * Runs a periodic hazard. Action 1 counts params[0] down each tick and reloads it from data on
 * reaching 0. During action 0, touching the player sets the player's mode 10, plays params[3] in
 * the air or params[2] on the ground, and passes readData(16398) to takeDamage every overlapping
 * tick. A player at 0 health gets mode 11. params[2] -1 disables the effect.
 */
package unnamed;

public final class Spawner extends ScriptedSprite {

    @Override
    public final void update() {
        runState();
    }

    private void runState() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            params[0] = readData(16399); // attack rate
            params[1] = readData(16398);
            params[2] = readData(16400); // action to play on attack
            params[3] = readData(16401); // action if no collision
            return;
        }
        if (actionId == 1) {
            params[0]--;
            if (params[0] <= 0) {
                playAction(0);
                params[0] = readData(16399);
            }
        }
        if (actionId == 0) {
            if (overlapsWith(Game.player) && params[2] != -1) {
                Game.player.setMode(10);
                if (!Game.player.onGround)
                    Game.player.playAction(params[3]);
                else
                    Game.player.playAction(params[2]);
                Game.player.takeDamage(readData(16398));
                if (Game.player.stats[0] <= 0)
                    Game.player.setMode(11);
            }
            if (hasFlag(1140850688))
                playAction(1);
        }
    }
}
