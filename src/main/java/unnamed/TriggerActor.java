/*
 * A switch actor. Touch by the player, or by the actor in slot hitHistory[1], makes the actor in
 * slot hitHistory[0] play action 1. The switch then moves to action 1 and, when that ends, to
 * action 2. In action 3, pressing input 16384 while touching it puts the player into mode 8,
 * retriggers the target, and moves the switch to action 4 and then 5.
 */
package unnamed;

public final class TriggerActor extends Enemy {

    public final void update() {
        this.updateTrigger();
    }

    private void updateTrigger() {
        if (this.hasFlag(1074266112)) {
            this.clearFlag(1074266112);
            this.dropToGround();
            this.hitHistory[0] = this.readData(16398);
            this.hitHistory[1] = this.readData(16399);
            return;
        } else if (this.actionId == 0) {
            // -1 in hitHistory[1], or in its slot, means there is no second actor to watch.
            if (this.hitHistory[1] != -1 && Game.actorSlots[this.hitHistory[1]] != -1) {
                if (this.overlapsWith(Game.pool[Game.actorSlots[this.hitHistory[1]]])) {
                    Game.pool[Game.actorSlots[this.hitHistory[0]]].playAction(1);
                    this.playAction(1);
                }
            }

            // Both checks can fire in the same frame, and each one replays action 1.
            if (this.overlapsWith(Game.player)) {
                Game.pool[Game.actorSlots[this.hitHistory[0]]].playAction(1);
                this.playAction(1);
            }
        }

        if (this.actionId == 1 && this.hasFlag(1140850688)) {
            this.playAction(2);
        }

        if (this.actionId == 3 && this.overlapsWith(Game.player) && InputState.isPressed(16384)) {
            Game.player.setMode(8);
            Game.player.playAction(ActionTables.actionTable[8][0]);
            Game.pool[Game.actorSlots[this.hitHistory[0]]].playAction(1);
            this.playAction(4);
        }

        if (this.actionId == 4 && this.hasFlag(1140850688)) {
            this.playAction(5);
        }
    }
}
