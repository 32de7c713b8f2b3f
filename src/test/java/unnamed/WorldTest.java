/*
 * Checks what level 1 offers the player to use, in the emulated phone: a rope, a bar, an anchor,
 * water, a crate, camera zones with an arena, a moving platform, a spring and a crumbling floor.
 * Each test places the player, drives keys for counted ticks, and checks his mode, action, pixel
 * position or velocity, and the view's x. Riding is seen through p.partner, which holds the sprite
 * he stands on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

// what level 1 holds for the player to use
@RunWith(Phone.class)
public class WorldTest {
    private Player2 p;

    @Before
    public void newGame() {
        p = Phone.newGame();
    }

    @Test
    public void ropeCatchSwingClimbLetGo() {
        place(1080, 415);
        // The tap and hold run him toward the rope, UP jumps, and tickUntil waits up to 15 ticks
        // for the catch (mode 24).
        press(RIGHT);
        keyDown(RIGHT);
        tick(5);
        hold(2, UP);
        keyUp(RIGHT);
        tickUntil(24, 15);
        assertEquals("caught the rope", 24, p.mode);
        int y = y(p);
        hold(4, UP);
        assertTrue("climbs", y(p) < y);
        hold(4, DOWN);
        // Holds of 3 ticks with 3-tick pauses, 2 after the last hold, pump the swing past 1200.
        // FIRE then lets go, and he lands across the pit beyond 1232.
        int[] pump = {RIGHT, LEFT, RIGHT, LEFT, RIGHT};
        for (int i = 0; i < pump.length; i++) {
            hold(3, pump[i]);
            tick(i < 4 ? 3 : 2);
        }
        assertTrue("swings", x(p) > 1200);
        press(FIRE);
        assertEquals("lets go", 5, p.mode);
        tick(40);
        assertEquals("across the pit", 415, y(p));
        assertTrue(x(p) > 1232);
    }

    @Test
    public void zonesBarAnchorAndWater() {
        place(1600, 415);
        press(UP);
        tickUntil(19, 10);
        assertEquals("hangs from the bar", 19, p.mode);
        hold(10, RIGHT);
        assertTrue("moves along it", x(p) > 1610);
        press(DOWN);
        tick(15);
        assertEquals(415, y(p));
        place(1760, 415);
        // From 1760, 24 ticks of walking pass under the anchor without catching it. From 1770, UP
        // grabs it and holds him at 1784 (mode 20).
        hold(24, RIGHT);
        assertEquals("walks on under the anchor", 415, y(p));
        tick(20);
        place(1770, 415);
        press(UP);
        tickUntil(20, 10);
        assertEquals("held at the anchor", 20, p.mode);
        assertEquals(1784, x(p));
        press(UP);
        tick(10);
        assertEquals("jumps off", 5, p.mode);
        // A new game gives a fresh player. Placed at 2380 and y 300, he falls into the water (mode
        // 30, action 52).
        p = Phone.newGame();
        place(2380, 300);
        tickUntil(30, 30);
        assertEquals("fell into the water", 52, p.actionId);
        // Two UPs bring him to the surface (action 55). RIGHT swims (action 56) until he walks out
        // onto the bank at 415.
        press(UP);
        press(UP);
        tick(8);
        assertEquals("at the surface, low", 55, p.actionId);
        hold(5, RIGHT);
        assertEquals(30, p.mode);
        assertEquals(56, p.actionId);
        holdUntil(1, 100, RIGHT);
        assertEquals("walks out onto the bank", 1, p.mode);
        assertEquals(415, y(p));
    }

    @Test
    public void cratePushPullLetGoClimb() {
        place(480, 415);
        // Thirty ticks walking into the crate push it past 544. FIRE grabs it (action 79), and
        // LEFT then pulls it.
        hold(30, RIGHT);
        Sprite crate = find(11);
        assertTrue("pushed", x(crate) > 544);
        press(FIRE);
        assertEquals("grabbed", 79, p.actionId);
        int x = x(crate);
        hold(8, LEFT);
        assertTrue("pulled", x(crate) < x);
        tick(3);
        press(FIRE);
        assertEquals("let go", 0, p.mode);
        // Holding UP climbs him onto the crate, 25 pixels above the floor.
        hold(15, UP);
        tick(5);
        assertEquals("stands on the crate", 390, y(p));
    }

    @Test
    public void cameraZonesHoldXThenTheArena() {
        place(600, 415);
        hold(12, RIGHT);
        // From 600, 12 ticks right bring the view to 568, and the zone keeps it there while he
        // walks on.
        assertEquals(568, Game.viewX);
        hold(10, RIGHT);
        assertEquals("X held in the zone", 568, Game.viewX);
        place(800, 415);
        tick(4);
        // At 800 the arena fixes viewX at 744, and 60 ticks right stop him at 984.
        assertEquals("the arena holds the view", 744, Game.viewX);
        hold(60, RIGHT);
        assertEquals("and the player inside it", 984, x(p));
        Sprite soldier = find(1);
        // Killing its soldier directly releases the arena, so the view scrolls past 744 again.
        soldier.stats[0] = 0;
        tick(2);
        hold(20, RIGHT);
        assertTrue("released once its soldier is dead", Game.viewX > 744);
    }

    @Test
    public void platformSpringAndCrumblingFloor() {
        place(1366, 415);
        Sprite platform = find(12);
        // Waits for the platform to reach 1480 and then return to 1384, so he boards at the start
        // of its rightward trip.
        for (int i = 0; i < 200 && x(platform) != 1480; i++) {
            tick(1);
        }
        for (int i = 0; i < 200 && x(platform) != 1384; i++) {
            tick(1);
        }
        keyDown(RIGHT);
        for (int i = 0; i < 30 && p.partner == null; i++) {
            tick(1);
        }
        keyUp(RIGHT);
        assertSame("rides the platform", platform, p.partner);
        int x = x(p);
        tick(20);
        assertTrue("carried", x(p) > x + 20);
        place(1802, 415);
        press(UP);
        tick(21);
        // A negative velY is upward. Below -20 shows the spring's throw, and tickUntil mode 7
        // waits for him to settle on the ledge at 303.
        assertTrue("the spring throws him up", p.velY < -20);
        tickUntil(7, 80);
        assertEquals("onto the one-way ledge", 303, y(p));
        place(2100, 415);
        hold(14, RIGHT);
        tick(1);
        hold(14, RIGHT);
        tick(1);
        hold(6, RIGHT);
        Sprite floor = find(14);
        // Forty ticks let the floor (class 14) fall with him to 463. Up to 120 ticks later it is
        // back in mode 0 at 416, and his partner is cleared.
        tick(40);
        assertEquals("fell with the floor", 463, y(p));
        for (int i = 0; i < 120 && floor.mode != 0; i++) {
            tick(1);
        }
        assertEquals("the floor is back", 0, floor.mode);
        assertEquals(416, y(floor));
        assertNull(p.partner);
    }
}
