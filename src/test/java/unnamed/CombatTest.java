/*
 * Exercises fists, guns, the stake and taking damage on level 1 in the emulated phone. Each test
 * starts a new game, places the player, presses or holds keys, and checks his action and mode ids,
 * his ammo counters and the stats of other sprites. The checks on firing wait in real time between
 * shots, because a second shot comes only after a sleep.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

// fists, guns, the stake, and getting hurt
@RunWith(Phone.class)
public class CombatTest {
    private Player2 p;

    @Before
    public void newGame() {
        p = Phone.newGame();
    }

    @Test
    public void meleeFromBehindComboKickAndRunningAttack() {
        place(880, 415);
        hold(4, RIGHT);
        Sprite soldier = find(1);
        press(FIRE);
        assertEquals("attack from behind", 124, p.actionId);
        tick(4);
        assertTrue("the hit hurts the soldier", soldier.stats[0] < 30);
        assertFalse("and its damage floats up", soldier.labels.isEmpty());
        // A second FIRE while the first hit still plays moves the combo on to action 123.
        press(FIRE);
        tick(6);
        assertEquals("the combo's next hit", 123, p.actionId);
        tick(20);
        press(48);
        assertEquals("kick", 125, p.actionId);
        tick(10);
        place(300, 415);
        // With reserve and clip at zero, FIRE while running (mode 2) cannot shoot and gives the
        // running attack.
        p.stats[4] = 0;
        p.stats[5] = 0;
        keyDown(RIGHT);
        tickUntil(2, 30);
        hold(1, FIRE);
        keyUp(RIGHT);
        assertEquals("attack while running, out of ammo", 126, p.actionId);
    }

    @Test
    public void aTurnMirrorsTheAttackBoxAsTheFrameFacingTheOtherWay() {
        place(300, 415);
        // Poses frame 1 of action 123, mirrors it and copies attack box 2. Posing the same frame
        // again after the turn must yield the same box, so a turn alone must already mirror the
        // box.
        p.playAction(123);
        p.frameIndex = 1;
        p.applyAnimFrame();
        p.mirror();
        short[] turned = new short[4];
        p.copyBox(2, turned);
        p.applyAnimFrame();
        short[] drawn = new short[4];
        p.copyBox(2, drawn);
        assertArrayEquals(drawn, turned);
    }

    @Test
    public void gunsAimFireRateReloadSwitch() throws Exception {
        place(300, 415);
        // Column 4 of the current weapon's row (stats[7]) is the clip size, and it must equal
        // stats[6].
        assertEquals("the clip is the current weapon's", GameData.weaponTable[p.stats[7]][4], p.stats[6]);
        int clip = p.stats[5];
        int reserve = p.stats[4];
        press(FIRE);
        tick(1);
        assertEquals("aims", 37, p.mode);
        assertEquals("and fires", clip - 1, p.stats[5]);
        assertNotNull("a shot", find(7));
        tick(6);
        hold(2, FIRE);
        assertEquals("no second shot before the weapon's rate", clip - 1, p.stats[5]);
        // With stats[12] at 1, this sleeps 350 ms. After the sleep, holding FIRE shoots again.
        Thread.sleep(p.stats[12] * 300 + 50);
        hold(4, FIRE);
        assertEquals(clip - 2, p.stats[5]);
        tick(4);
        press(57);
        tick(12);
        assertEquals("reloaded", clip, p.stats[5]);
        // The reload refills the clip from the reserve. Two shots were spent, so the reserve is 2
        // lower.
        assertEquals(reserve - 2, p.stats[4]);
        int weapon = p.stats[7];
        press(55);
        tick(12);
        assertTrue("switched weapon", p.stats[7] != weapon);
        assertEquals(37, p.mode);
        press(DOWN);
        assertEquals("aims crouched", 38, p.mode);
        hold(3, RIGHT);
        assertEquals("walks while aiming", 40, p.mode);
        tick(10);
        // An empty clip makes the game reload by itself (action 117). Emptying the reserve as well
        // then holsters the gun (mode 4).
        p.stats[5] = 0;
        tick(2);
        assertEquals("reloads when empty", 117, p.actionId);
        tick(12);
        p.stats[5] = 0;
        p.stats[4] = 0;
        tick(14);
        assertEquals("holsters when out of ammo", 4, p.mode);
    }

    @Test
    public void stakeFliesSticksHoldsVanishes() {
        place(120, 415);
        hold(1, LEFT);
        tick(2);
        press(35);
        press(35); // the throw opened the minimap; this closes it
        tick(3);
        Sprite stake = find(22);
        assertNotNull("the stake flies", stake);
        tick(15);
        assertEquals("sticks in the wall", 1, stake.mode);
        place(30, 300);
        tick(20);
        // Placed above the stuck stake, he falls onto it and stands with his y 2 pixels above the
        // stake's.
        assertEquals("can be stood on", y(stake) - 2, y(p));
        tick(80);
        assertNull("vanishes", find(22));
    }

    @Test
    public void hurtDeathAndRestart() {
        place(880, 415);
        // With health at 5, the soldier's blows at 880 kill him within 300 ticks.
        p.stats[0] = 5;
        tickUntil(11, 300);
        assertEquals("dies", 11, p.mode);
        assertTrue(p.stats[0] <= 0);
        // A restart shows as Game.player being replaced. The new player starts at x 48 with 100
        // health.
        for (int i = 0; i < 100 && Game.player == p; i++) {
            tick(1);
        }
        assertEquals("and plays on from the level's start", 48, x(Game.player));
        assertEquals(100, Game.player.stats[0]);
    }
}
