package unnamed;

public final class TransitionHandlerA extends Enemy {
    public final void update() {
        updateMovement();
    }

    private void updateMovement() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            data[0] = 1;
            return;
        }

        Player2 player = Game.player;
        this.offset += getSpeed();

        if (currentAction == 1 && hasFlag(1140850688)) {
            playAction(2);
            return;
        }

        if (currentAction == 6 && overlaps(player) && Input.isPressed(16384)) {
            playAction(5);
            Game.player.setMode(8);
            Game.player.playAction(123);
        }

        if (currentAction == 5 && hasFlag(1140850688)) {
            playAction(4);
        }
    }
}
