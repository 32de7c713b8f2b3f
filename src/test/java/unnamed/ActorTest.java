/*
 * Drives level 2's enemies, hazards and objects through the real game loop inside the emulated
 * phone. Each test starts a game, loads level index 1 and keeps the new player. It then places him
 * at a pixel position so the actors near him load, and ticks or holds keys until a sprite reaches
 * an awaited action or mode. Sprites are looked up by class id in the active list, so a lookup
 * that returns null is how a test sees that an actor was destroyed or broken.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

// the enemies, hazards and objects of level 2
@RunWith(Phone.class)
public class ActorTest {
    /**
     * Reassigned after every loadLevel call, because loading a level replaces Game.player.
     */
    private Player2 p;

    @Before
    public void levelTwo() {
        Phone.newGame();
        // Level indices start at 0, as MoveTest reads level 0 at the start, so index 1 is level 2.
        // It replaces whichever level newGame left running.
        Game.loadLevel(1);
        p = Game.player;
    }

    @Test
    public void shooterFiresAndIsShotDeadEvenWhenHitWhileFiring() throws Exception {
        place(250, 415);
        Sprite shooter = find(2);
        // A known health of 40 lets the later check see that the player's shot took something off.
        shooter.stats[0] = 40;
        for (int i = 0; i < 200 && shooter.actionId != 6; i++) {
            tick(1);
        }
        hold(1, FIRE);
        tick(6);
        assertTrue("its shot hurt", p.stats[0] < 100);
        assertEquals("hit while it fires", 0, shooter.actionId);
        assertTrue(shooter.stats[0] < 40);
        for (int i = 0; i < 3 && find(2) != null; i++) {
            // Shots are limited by real time, not by ticks. With stats[12] at 2, the sleep is 2 *
            // 300 + 50 = 650 ms. The loop stops early once no class-2 sprite remains.
            Thread.sleep(p.stats[12] * 300 + 50);
            hold(1, FIRE);
            tick(20);
        }
        assertNull("destroyed", find(2));
    }

    @Test
    public void shooterWalksOnLeftAfterFiringWithinItsRange() {
        place(400, 415);
        Sprite shooter = find(2);
        // facing() is 1 or -1, so one mirror from 1 leaves the shooter facing left.
        if (shooter.facing() == 1) {
            shooter.mirror();
        }
        // Sets the mode and action directly instead of waiting for them, so only what follows the
        // firing is tested.
        shooter.setMode(6);
        shooter.playAction(3);
        int x = x(shooter);
        tick(4);
        assertEquals("still facing left", -1, shooter.facing());
        assertTrue("and walking left", x(shooter) < x);
    }

    @Test
    public void reversedActionWrapsToItsLastFrame() {
        // a shooter hit while it fires keeps its reverse flag and plays its fall backwards
        place(160, 415);
        Sprite shooter = find(2);
        shooter.setFlag(0x48000000);
        shooter.playAction(10);
        // Thirty steps are far more than the action's frames, so the index must wrap many times
        // and stay within 0 and 1 every time.
        for (int i = 0; i < 30; i++) {
            shooter.advanceFrame();
            assertTrue(shooter.frameIndex >= 0 && shooter.frameIndex < 2);
        }
    }

    @Test
    public void chargerRunsAtThePlayerAndBlowsUp() {
        place(420, 415);
        Sprite charger = find(3);
        for (int i = 0; i < 200 && charger.mode != 4; i++) {
            tick(1);
        }
        assertEquals("blew up", 4, charger.mode);
        assertNotNull("its explosion", find(91));
        // The three extra ticks let the explosion (class 91) reach the player.
        tick(3);
        assertTrue(p.stats[0] < 100);
    }

    @Test
    public void heavyTeleportsNextToThePlayerAndStrikes() {
        place(680, 415);
        Sprite heavy = find(4);
        for (int i = 0; i < 200 && heavy.actionId != 7; i++) {
            tick(1);
        }
        // The player stays at 680, so the heavy ending within 60 pixels of that x shows it moved
        // to him.
        assertTrue("appears near the player", Math.abs(x(heavy) - 680) < 60);
        for (int i = 0; i < 60 && p.stats[0] == 100; i++) {
            tick(1);
        }
        assertTrue("its club hurts", p.stats[0] < 100);
    }

    @Test
    public void kickedBarrelRollsIntoTheSoldier() {
        place(900, 415);
        // With reserve and clip at zero, FIRE cannot shoot. At 900, away from the barrel, FIRE
        // must not start the kick (mode 50).
        p.stats[4] = 0;
        p.stats[5] = 0;
        press(FIRE);
        assertTrue("no kick away from it", p.mode != 50);
        tickUntil(0, 40);
        place(946, 415);
        Sprite soldier = find(1);
        press(FIRE);
        assertEquals("the kick", 50, p.mode);
        // Forty-five ticks let the kicked barrel reach the soldier and break; afterwards no
        // class-5 sprite is left.
        tick(45);
        assertTrue("the soldier is hit", soldier.stats[0] <= 0);
        assertNull("the barrel broke", find(5));
    }

    @Test
    public void trapWarnsThenStrikes() {
        place(1240, 415);
        hold(14, RIGHT);
        assertEquals("triggered", 1, find(6).mode);
        tick(12);
        assertTrue("struck", p.stats[0] < 100);
    }

    @Test
    public void beamsAndVentHurtInTurn() {
        place(1320, 415);
        // A tap followed by a held RIGHT runs, so tickUntil can catch the wall run (mode 14). The
        // 14 further ticks carry him up to the ledge.
        press(RIGHT);
        keyDown(RIGHT);
        tickUntil(14, 30);
        tick(14);
        keyUp(RIGHT);
        assertEquals("ran up the wall to its ledge", 13, p.mode);
        press(UP);
        tick(10);
        hold(30, RIGHT);
        assertTrue("over the wall", x(p) > 1392);
        Sprite beam = find(8);
        for (int i = 0; i < 100 && beam.actionId != 1; i++) {
            tick(1);
        }
        hold(30, RIGHT);
        assertTrue("crossed the beam while it was off", x(p) > 1480);
        assertEquals(100, p.stats[0]);
        for (int i = 0; i < 100 && beam.actionId != 3; i++) {
            tick(1);
        }
        hold(20, LEFT);
        assertTrue("it hurts while it is on", p.stats[0] < 100);
        // A fresh level 2 brings a new player at full health, so the vent's damage is not mixed
        // with the beam's.
        Game.loadLevel(1);
        p = Game.player;
        place(1692, 415);
        for (int i = 0; i < 60 && p.stats[0] == 100; i++) {
            tick(1);
        }
        assertEquals("the vent", 0, find(16).actionId);
        assertTrue(p.stats[0] < 100);
    }

    @Test
    public void containerDropsLootAndPickupsRaiseStats() {
        place(1790, 415);
        press(FIRE);
        press(FIRE);
        tick(20);
        assertNull("broken", find(19));
        place(1826, 415);
        tick(8);
        // Health at 50 and an empty clip leave room for every pickup to show. The health pickup
        // must bring health to exactly 70.
        p.stats[0] = 50;
        p.stats[5] = 0;
        place(1880, 415);
        hold(14, RIGHT);
        tick(1);
        hold(14, RIGHT);
        tick(1);
        hold(14, RIGHT);
        tick(1);
        hold(14, RIGHT);
        tick(1);
        hold(10, RIGHT);
        tick(10);
        assertEquals("health", 70, p.stats[0]);
        assertEquals("money and the special", 101, p.stats[10]);
        assertEquals("ammo, up to the clip", p.stats[6], p.stats[5]);
    }

    @Test
    public void containerDropsItsLootWhenTheLootIsNotLoaded() {
        place(1790, 415);
        int loot = ((Shooter) find(19)).params[0];
        // Giving the loot actor a region away from the player keeps it from loading, so its slot
        // reads -1 after a tick. Breaking the container must then create the loot itself.
        Game.actorRegions[loot] = new short[] {0, 0, 16, 16}; // its record lies elsewhere in the level
        tick(1);
        assertEquals(-1, Game.actorSlots[loot]);
        press(FIRE);
        press(FIRE);
        tick(20);
        assertNull("broken", find(19));
        Sprite dropped = null;
        // Walks the active list from firstSprite through nextSprite. The dropped loot must appear
        // as a class-20 sprite with a negative actorId.
        for (int i = Game.firstSprite; i >= 0; i = Game.nextSprite[i]) {
            if (Game.pool[i].classId == 20 && Game.pool[i].actorId < 0) {
                dropped = Game.pool[i];
            }
        }
        assertNotNull("its loot", dropped);
    }

    @Test
    public void propPlateAndDoors() {
        place(2060, 415);
        press(FIRE);
        tick(4);
        assertEquals("the prop breaks on one shot", 1, find(21).mode);
        place(2150, 415);
        hold(14, RIGHT);
        tick(10);
        // The plate's hitHistory[0] holds an actor id, and actorSlots maps it to a pool index,
        // which gives the door it switched.
        Sprite switched = Game.pool[Game.actorSlots[find(24).hitHistory[0]]];
        assertEquals("the plate opened its door", 2, switched.actionId);
        place(2330, 415);
        press(FIRE);
        assertEquals(8, p.mode);
        tick(10);
        assertEquals("opened with '5'", 4, Game.pool[Game.actorSlots[switched.actorId + 2]].actionId);
    }
}
