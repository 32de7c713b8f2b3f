/*
 * An Enemy with two modes: in mode 0 it launches its overlapping partner player with a fixed
 * negative vertical velocity, then stays in mode 1 until flag 1140850688 is set.
 */
package unnamed;

public final class TransitionHandlerB extends Enemy {
    public final void update() {
        updateState();
    }

    private void updateState() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            return;
        }

        Sprite player = Game.player;
        // Runs on every update that passes the early return, before the mode checks.
        Game.player.onContact(this);

        switch (mode) {
            case 0:
                // Only a player whose partner field is this object triggers the launch.
                if (overlapsWith(player) && player.partner == this) {
                    setMode(1);
                    playAction(1);
                    player.setMode(5);
                    player.playAction(ActionTables.actionTable[5][3]);
                    player.setFlag(1107296256);
                    player.velY = -7936;
                }
                break;

            case 1:
                if (hasFlag(1140850688)) {
                    setMode(0);
                    playAction(0);
                }
                break;
        }
    }
}
