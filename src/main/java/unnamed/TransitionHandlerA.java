/*
 * An Enemy whose update reacts to the player: at action 6, overlap plus input 16384 moves it and
 * the player into paired actions.
 */
package unnamed;

public final class TransitionHandlerA extends Enemy {
    public final void update() {
        updateMovement();
    }

    private void updateMovement() {
        // This flag is consumed here, sets stats[0] to 1 and ends the update early.
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            stats[0] = 1;
            return;
        }

        Player2 player = Game.player;
        this.delay += getSpeedScale();

        if (actionId == 1 && hasFlag(1140850688)) {
            playAction(2);
            return;
        }

        // Action 6 moves to 5 and puts the player in mode 8 with action 123; 5 then moves to 4
        // once flag 1140850688 is set.
        if (actionId == 6 && overlapsWith(player) && InputState.isPressed(16384)) {
            playAction(5);
            Game.player.setMode(8);
            Game.player.playAction(123);
        }

        if (actionId == 5 && hasFlag(1140850688)) {
            playAction(4);
        }
    }
}
