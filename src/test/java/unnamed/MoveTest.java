/*
 * Moves the player around level 1 in the emulated phone. Each test starts a new game, places him
 * at a pixel position, drives keys for counted ticks, and checks his mode, action id, facing and
 * position. Positions hold 8 fraction bits, so x and y read whole pixels. The game starts him at y
 * 415, and he lands back there after jumps.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

// moving about level 1
@RunWith(Phone.class)
public class MoveTest {
    private Player2 p;

    @Before
    public void newGame() {
        p = Phone.newGame();
    }

    @Test
    public void newGameStartsAtLevelOnesStart() {
        assertEquals(Game.STATE_PLAY, Game.state);
        assertEquals(0, Game.level);
        assertEquals(48, x(p));
        assertEquals(415, y(p));
        assertEquals(0, p.mode);
    }

    @Test
    public void standTurnIdleWalkRunSkid() {
        place(400, 415);
        // Sixty-five ticks standing still bring the idle animation (action 5).
        tick(65);
        assertEquals("idle animation", 5, p.actionId);
        tick(15);
        hold(3, LEFT);
        assertEquals(-1, p.facing());
        assertTrue("walks left", x(p) < 400);
        hold(10, RIGHT);
        assertEquals("walk", 1, p.mode);
        // Holding for up to 30 more ticks turns the walk into a run (mode 2). Letting go then
        // skids (mode 3) within 6 ticks.
        holdUntil(2, 30, RIGHT);
        assertEquals("run after holding", 2, p.mode);
        tickUntil(3, 6);
        assertEquals("skid", 3, p.mode);
        int x = x(p);
        tick(10);
        assertEquals(0, p.mode);
        assertTrue("slides on", x(p) > x);
        // A tap and then a hold runs at once, within 2 ticks.
        press(RIGHT);
        hold(2, RIGHT);
        assertEquals("run on a double tap", 2, p.mode);
    }

    @Test
    public void crouchCrawlRollAndTheCeiling() {
        // From 110, crawling right for 60 ticks takes him past x 160 into the tunnel, where UP
        // cannot stand him up.
        place(110, 415);
        press(DOWN);
        assertEquals(4, p.mode);
        hold(60, RIGHT);
        assertEquals("crawls into the tunnel", 12, p.actionId);
        assertTrue(x(p) > 160);
        press(UP);
        assertEquals("stays down under the ceiling", 4, p.mode);
        // Two taps of RIGHT while crouched start a roll (action 13).
        press(RIGHT);
        press(RIGHT);
        assertEquals("roll", 13, p.actionId);
        tick(12);
        place(300, 415);
        press(DOWN);
        press(UP);
        assertEquals("stands up in the open", 0, p.mode);
    }

    @Test
    public void jumpsFallAndTheFatalFall() {
        place(400, 415);
        press(UP);
        assertEquals(5, p.mode);
        tick(6);
        // Six ticks into the jump, he is more than 35 pixels above 415.
        assertTrue(y(p) < 380);
        tick(20);
        assertEquals("landed", 415, y(p));
        // Number keys use their character codes, so 51 is the '3' that the message names.
        press(51);
        assertEquals("forward jump with '3'", 5, p.mode);
        tick(30);
        place(300, 415);
        keyDown(RIGHT);
        tick(20);
        hold(2, UP);
        keyUp(RIGHT);
        assertEquals("running jump", 21, p.actionId);
        tick(30);
        // Walking right from 1100 drops him into a pit. The fall kills him and restarts him at x
        // 48.
        place(1100, 415);
        hold(16, RIGHT);
        tick(40);
        assertEquals("the fall into the pit killed and restarted", 48, x(Game.player));
    }

    @Test
    public void ledgesHangClimbDropAndLowerFromTheEdge() {
        // At 118, UP catches the block's ledge (mode 13), and a second UP climbs him to y 335, 80
        // pixels up.
        place(118, 415);
        press(UP);
        tick(3);
        assertEquals("hangs on the block's ledge", 13, p.mode);
        press(UP);
        tick(8);
        assertEquals(0, p.mode);
        assertEquals("climbed on top", 335, y(p));
        // DOWN at the block's edge lowers him to hang from it, and a second DOWN drops him back to
        // 415.
        place(216, 335);
        press(DOWN);
        tick(8);
        assertEquals("lowered onto the ledge", 13, p.mode);
        press(DOWN);
        tick(15);
        assertEquals(415, y(p));
    }

    @Test
    public void ladderClimbAttackStepOffBackOnJumpClear() {
        place(276, 415);
        Sprite box = find(19);
        keyDown(UP);
        // Climbs for up to 60 ticks until he is on the ladder (mode 28) above y 304, so that his
        // attack reaches the container.
        for (int i = 0; i < 60 && !(p.mode == 28 && y(p) < 304); i++) {
            tick(1);
        }
        keyUp(UP);
        press(FIRE);
        tick(6);
        assertTrue("hits the container beside the ladder", box.stats[0] <= 0);
        // Holding UP until mode 0 steps him off at the platform's height of 287.
        holdUntil(0, 40, UP);
        assertEquals("steps off at the platform's height", 287, y(p));
        tick(10);
        assertEquals(0, p.mode);
        assertEquals(287, y(p));
        press(DOWN);
        tick(6);
        assertEquals("back on from the top", 28, p.mode);
        hold(10, DOWN);
        assertTrue(y(p) > 300);
        tick(8);
        // RIGHT on the ladder jumps off (action 45), and he lands right of 296.
        press(RIGHT);
        assertEquals("jumps off", 45, p.actionId);
        tick(30);
        assertEquals("clear of the ladder, on the floor", 0, p.mode);
        assertEquals(415, y(p));
        assertTrue(x(p) > 296);
    }

    @Test
    public void wallRunAndKickOff() {
        place(1000, 415);
        press(RIGHT);
        // A tap then a hold runs him into the wall at 1000 and up it (mode 14). RIGHT and UP
        // together then kick him off with a leftward velocity.
        holdUntil(14, 20, RIGHT);
        assertEquals("runs up the wall at " + x(p), 14, p.mode);
        hold(2, RIGHT, UP);
        tick(8);
        assertEquals(5, p.mode);
        assertTrue("kicked off backwards", p.velX < 0);
    }
}
