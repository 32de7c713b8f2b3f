/*
 * Checks the checkpoint, Continue and the level exits in the emulated phone. Walking through the
 * checkpoint removes its class-25 sprite, a death then restarts at x 1008, and choosing main-menu
 * entry 1 resumes there with the checkpoint still taken. Walking off level 1's exit loads level 2,
 * and level 2's exit returns to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// the checkpoint, Continue, and the exits
@RunWith(Phone.class)
public class ProgressTest {
    @Test
    public void checkpointSavesDeathAndContinueResumeThere() {
        Player2 p = Phone.newGame();
        place(990, 415);
        hold(10, RIGHT);
        tick(3);
        assertNull("the checkpoint is taken", find(25));
        p.stats[0] = 0;
        // Zero health together with this flag value brings on death, and the 80 ticks cover both
        // the death and the restart.
        p.setFlag(0x40100000);
        tick(80);
        assertEquals("died and came back at the checkpoint", 1008, x(Game.player));
        playsOn();
        // Sets the menu state directly, so Continue can be chosen without playing to the end.
        MainCanvas.setState(Game.STATE_MENU);
        press(RIGHT);
        assertEquals(1, GameMenu.mainCursor[0]);
        press(FIRE);
        assertEquals(Game.STATE_PLAY, Game.state);
        assertEquals("Continue resumes at the checkpoint", 1008, x(Game.player));
        assertNull("which stays taken", find(25));
        playsOn();
    }

    // the player is in the active list, so he is drawn, and keys move him
    private static void playsOn() {
        // assertSame checks that the first class-0 sprite in the active list is the current
        // Game.player.
        assertSame(Game.player, find(0));
        hold(6, RIGHT);
        assertTrue(x(Game.player) > 1008);
    }

    @Test
    public void exitsLeadToLevelTwoThenTheMenu() {
        Phone.newGame();
        place(2600, 415);
        hold(10, RIGHT);
        tick(2);
        assertEquals(1, Game.level);
        assertTrue("at its start", x(Game.player) < 100);
        place(2520, 415);
        hold(14, RIGHT);
        tick(2);
        assertEquals("the last exit returns to the main menu", Game.STATE_MENU, Game.state);
        assertEquals(GameMenu.STATE_MAIN_MENU, GameMenu.currentState);
    }
}
