package unnamed;

/**
 * Base of the actors driven by a small parameter block: params holds what
 * their init reads from the level data, state the behaviour state that
 * setMode sets.
 */
public abstract class ScriptedSprite extends Enemy {
    public int[] params = new int[12];
    public int state;

    /**
     * state follows the mode only when the parent accepts it; a refused mode leaves state
     * unchanged.
     */
    public boolean setMode(int mode) {
        if (!super.setMode(mode)) {
            return false;
        }
        state = mode;
        return true;
    }
}
