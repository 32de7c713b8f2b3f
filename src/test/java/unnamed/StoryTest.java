/*
 * Checks the scripted story parts of level 1 in the emulated phone. These are a cutscene that
 * steers the player by its own keys, a dialogue that pauses play until FIRE, a chest's reward
 * screen with its item list, and the minimap that key 35 toggles. The item list reads keys only
 * while painted, so those tests grab the screen after each tick, as the phone's own loop paints
 * after every tick.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

// the cutscene, the dialogue, the chest's reward, the minimap
@RunWith(Phone.class)
public class StoryTest {
    private Player2 p;

    @Before
    public void newGame() {
        p = Phone.newGame();
    }

    @Test
    public void cutsceneMovesThePlayerByItsKeysThenPlayResumes() {
        place(2466, 415);
        // The jump with key 51 enters the scene's trigger in the air, which the first assertion
        // requires.
        press(51);
        tick(2);
        assertEquals("the scene runs, entered in the air", 0, Game.sceneId);
        hold(20, LEFT);
        // After 20 ticks of LEFT he is still past 2480, so the held key did not decide where he
        // went.
        assertTrue("keys move the player, not the player's keys", x(p) > 2480);
        tick(80);
        assertEquals(-1, Game.sceneId);
        // After 80 ticks the scene has ended (sceneId -1) with him at 2544.
        assertEquals("left at the last key", 2544, x(p));
        assertEquals("and on his feet", 0, p.mode);
    }

    @Test
    public void dialogueWaitsForItsKey() {
        place(2536, 415);
        tick(2);
        // Two ticks at 2536 start the dialogue. wrappedLines holds its text already split into
        // lines.
        assertTrue("play waits", Player2.paused);
        assertArrayEquals(new String[] {"前面就是出口了。", "按5键继续。"}, Game.wrappedLines);
        Sprite bubble = find(26);
        // The bubble is a class-26 sprite placed at the player's x.
        assertEquals("the bubble is on the player", x(p), x(bubble));
        hold(5, RIGHT);
        assertEquals("other keys do nothing", 2536, x(p));
        press(FIRE);
        assertFalse(Player2.paused);
        tick(10);
        assertNull("the bubble leaves", find(26));
    }

    @Test
    public void chestRewardListsItemsAndOkUsesOne() {
        place(2560, 415);
        hold(4, RIGHT);
        assertEquals(Game.STATE_REWARD, Game.state);
        assertEquals("宝箱", ItemMenu.rewardName);
        // Forty-one painted ticks carry the reward screen through to the item list.
        for (int i = 0; i < 41; i++) {
            tick(1);
            screen();
        }
        assertEquals("then the item list", GameMenu.STATE_ITEMS, GameMenu.currentState);
        assertEquals(2, ItemMenu.rewardItems.size());
        int before = ItemMenu.itemCounts[6];
        // DOWN selects the second of the two listed items, and using it raises count 6 by 2.
        pressPainted(DOWN);
        pressPainted(FIRE);
        tick(1);
        assertEquals("OK uses the chosen item", before + 2, ItemMenu.itemCounts[6]);
        assertEquals("and play goes on", Game.STATE_PLAY, Game.state);
    }

    @Test
    public void rewardBackReturnsToPlayUnused() {
        place(2560, 415);
        hold(4, RIGHT);
        for (int i = 0; i < 41; i++) {
            tick(1);
            screen();
        }
        short used = ItemMenu.itemCounts[5];
        // SOFT_RIGHT leaves for play without using an item, so count 5 stays the same.
        pressPainted(SOFT_RIGHT);
        assertEquals(Game.STATE_PLAY, Game.state);
        assertEquals(used, ItemMenu.itemCounts[5]);
    }

    // the item list reads its keys while it is painted, as on the phone after every tick
    private static void pressPainted(int keyCode) {
        keyDown(keyCode);
        tick(1);
        screen();
        keyUp(keyCode);
        tick(1);
        screen();
    }

    @Test
    public void hashOpensAndClosesTheMinimap() {
        place(300, 415);
        int[] play = screen();
        press(35);
        assertTrue(Game.mapOpen);
        int[] map = screen();
        assertFalse("the map is drawn", java.util.Arrays.equals(play, map));
        int x = x(p);
        // While the map is open, held keys do not move him.
        hold(5, RIGHT);
        assertEquals("play waits under the map", x, x(p));
        press(35);
        assertFalse(Game.mapOpen);
    }
}
