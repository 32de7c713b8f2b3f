/*
 * Checks the main menu's screen, its music and its navigation in the emulated phone, plus how the
 * animation file is read. Screens are grabbed by painting the canvas into a 240 by 320 image.
 * differsIn tells a blank band of rows from one with something drawn in it. There is no setup
 * method, and the cursor tests count from wherever the cursor stands.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class MenuTest {
    @Test
    public void startsOnTheMainMenuWithItsMusic() {
        assertEquals(Game.STATE_MENU, Game.state);
        assertEquals(GameMenu.STATE_MAIN_MENU, GameMenu.currentState);
        assertEquals(0, SoundPlayer.currentTrack);
        int[] screen = Phone.screen();
        // Pixel (10, 10) sits at index 10 * 240 + 10 = 2410. The mask drops the alpha before the
        // colour is compared.
        assertEquals(0x203050, screen[10 * 240 + 10] & 0xFFFFFF);
        assertTrue("the selected entry's label is drawn", differsIn(screen, 290, 310));
    }

    @Test
    public void anotherTrackReleasesThePlayerBeforeItAndTheMenuMusicComesBack() throws Exception {
        // activePlayer is private, so reflection reads the Player that holds the menu music.
        Field active = SoundPlayer.class.getDeclaredField("activePlayer");
        active.setAccessible(true);
        Player menuMusic = (Player) active.get(null);
        // Starting track 3 must close the Player that came before it. Track 0 with -1 must then
        // start the menu music again.
        SoundPlayer.play(3, 1);
        assertEquals(Player.CLOSED, menuMusic.getState());
        SoundPlayer.play(0, -1);
        assertEquals(0, SoundPlayer.currentTrack);
        assertEquals(Player.STARTED, ((Player) active.get(null)).getState());
    }

    @Test
    public void animationsReadWhateverTheStreamDeliversAtATime() throws Exception {
        // The filter passes at most one byte per read, so readFrom is checked against a stream
        // that delivers a byte at a time. Its result is compared with the animations the game
        // loaded.
        DataInputStream in = new DataInputStream(new FilterInputStream(getClass().getResourceAsStream("/bin/anim.bin")) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        // The file's first byte is the number of animations that follow.
        assertEquals(Game.animations.length, in.readByte());
        for (int i = 0; i < Game.animations.length; i++) {
            TileMap anim = TileMap.readFrom(in);
            assertArrayEquals(Game.animations[i].actionFrameCounts, anim.actionFrameCounts);
            assertArrayEquals(Game.animations[i].motionData, anim.motionData);
        }
    }

    @Test
    public void leftAndRightCycleTheEntries() {
        int first = GameMenu.mainCursor[0];
        for (int i = 1; i <= 5; i++) {
            Phone.press(Phone.RIGHT);
            // The five entries wrap. From entry 4, RIGHT goes to 0.
            assertEquals((first + i) % 5, GameMenu.mainCursor[0]);
        }
        Phone.press(Phone.LEFT);
        assertEquals((first + 4) % 5, GameMenu.mainCursor[0]);
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        assertEquals("Up and Down leave it", (first + 4) % 5, GameMenu.mainCursor[0]);
        Phone.press(Phone.RIGHT);
        assertEquals(first, GameMenu.mainCursor[0]);
    }

    @Test
    public void helpScrollsAndBackReturns() {
        scrollsAndReturns(2, GameMenu.STATE_CONTROLS_HELP);
    }

    @Test
    public void aboutScrollsAndBackReturns() {
        scrollsAndReturns(3, GameMenu.STATE_CREDITS);
    }

    private static void scrollsAndReturns(int entry, int screenState) {
        // With five entries, at most four RIGHT presses reach any entry.
        while (GameMenu.mainCursor[0] != entry) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertEquals(screenState, GameMenu.currentState);
        // No tick runs between the two grabs, so the text scrolls as the screen is painted.
        int[] before = Phone.screen();
        int[] after = Phone.screen();
        assertTrue("text is drawn", differsIn(after, 20, 300));
        assertFalse("text scrolls", Arrays.equals(before, after));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(GameMenu.STATE_MAIN_MENU, GameMenu.currentState);
        assertEquals(Game.STATE_MENU, Game.state);
    }

    // true when rows top..bottom hold more than one colour
    static boolean differsIn(int[] screen, int top, int bottom) {
        // Each pixel is compared with the band's first pixel. The range stops before row bottom,
        // so rows 20 to 299 cover indices 4800 to 71999.
        for (int i = top * 240; i < bottom * 240; i++) {
            if (screen[i] != screen[top * 240]) {
                return true;
            }
        }
        return false;
    }
}
