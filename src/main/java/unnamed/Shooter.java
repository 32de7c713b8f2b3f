/*
 * Runs a breakable object: a flagged hit that leaves stats[0] at 0 or below moves it from its
 * starting action to the next one, e.g. 2 to 3. When action 1, 3 or 5 finishes, the sprite kills
 * itself and spawns params[0] in its place unless that is -1. The child faces by its own flag.
 */
package unnamed;

public final class Shooter extends ScriptedSprite {

    public int breakAction = 0;

    @Override
    public final void update() {
        runState();
    }

    private void runState() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            stats[0] = 1;
            breakAction = actionId;
            dropToGround();
            params[0] = readData(16398); // child sprite to spawn
            return;
        }
        claimTarget();
        move();
        applyPending();
        if (actionId == 1 || actionId == 3 || actionId == 5) {
            if (hasFlag(1140850688)) {
                kill(false);
                if (params[0] == -1) {
                    return;
                }
                Sprite spawned = Sprite.spawn(params[0], posX, posY, false);
                spawned.setFacing(spawned.hasFlag(-2147483647) ? -1 : 1);
            }
        } else if (hasFlag(1074790400)) {
            clearFlag(1074790400);
            if (stats[0] <= 0) {
                breakAction += 1;
                playAction(breakAction);
            }
        }
    }
}
