/*
 * Drives a pushable block: update runs the state logic only when classId is 11, and each tick the
 * block either grounds itself on a flagged tick or moves, then tells the player whether it is a
 * push target.
 */
package unnamed;

public final class Attacker extends ScriptedSprite {

    @Override
    public final void update() {
        switch (classId) {
            case 11:
                runState();
                break;
        }
    }

    private void runState() {
        // When flag 1074266112 is set, the tick only clears it and calls dropToGround, so the
        // state switch is skipped for that tick.
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            dropToGround();
            return;
        }
        if (matchesType(2)) {
            move();
        }
        switch (state) {
            case 0: // On the ground, where the player can push or pull it
                copyBox(1, Sprite.sharedBoxB);
                if (!onGround) {
                    setMode(2);
                    playAction(2);
                    // While the block is off the ground the player always gets push target mode 2.
                    Game.player.setPushTarget(2, this);
                } else {
                    // Mode 1 is given only while the player overlaps sharedBoxB, which copyBox
                    // filled from box 1, with the extra argument 16; otherwise the mode is 2.
                    if (Game.player.overlapsRect(posX, posY, Sprite.sharedBoxB, 16)) {
                        Game.player.setPushTarget(1, this);
                    } else {
                        Game.player.setPushTarget(2, this);
                    }
                }
                break;
            case 2: // Falling until it lands
                if (onGround) {
                    setMode(0);
                    playAction(0);
                }
                break;
        }
    }
}
