/*
 * Holds a sprite still in mode 0 until flag 1074790400 appears. It then switches to mode 1 and
 * action 1, moving until it leaves bounds.
 */
package unnamed;

public final class IdleBehavior extends Enemy {
    public final void update() {
        tickIdle();
    }

    private void tickIdle() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            // Resets stats[0] to 1 so the sprite counts as living again.
            stats[0] = 1;
            setMode(0);
            return;
        }
        checkHit();
        switch (mode) {
            case 0:
                break;
            case 1:
                move();
                if (!insideBounds()) {
                    kill(false);
                }
                break;
        }
    }

    private void checkHit() {
        if (hasFlag(1074790400)) {
            clearFlag(1074790400);
            setMode(1);
            playAction(1);
        }
    }
}
