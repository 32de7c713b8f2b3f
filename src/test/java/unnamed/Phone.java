package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts the MIDlet in MicroEmulator's headless host as a phone would, stops
 * its loop thread, and runs the test class inside the MIDlet's class loader,
 * so that tests press keys on the real canvas and step it tick by tick.
 */
public final class Phone extends BlockJUnit4ClassRunner {
    /**
     * Key codes for the canvas. Digit keys use their character codes, e.g. 51 for '3' and 35 for
     * '#'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public Phone(Class<?> testClass) throws Exception {
        // JUnit gets the class loaded by the MIDlet's loader, so test statics are the running
        // game's own.
        super(loadInPhone(testClass));
    }

    private static Class<?> loadInPhone(Class<?> testClass) throws Exception {
        Headless.main(new String[] {"unnamed.GameMidlet"});
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // These classes are shared with the host. A copy loaded by the MIDlet's loader would be a
        // different class, and JUnit would not see its annotations.
        String[] shared = {"org.junit.Test", "org.junit.Test$None", "org.junit.Before", "org.junit.After", "org.junit.runner.RunWith",
            "org.microemu.MIDletBridge", "org.microemu.MicroEmulator"};
        for (int i = 0; i < shared.length; i++) {
            loader.disableClassPreporcessing(shared[i]);
        }
        Class<?> canvas = loader.loadClass("unnamed.MainCanvas");
        Object instance = canvas.getField("instance").get(null);
        // With the loop stopped, only tick() advances the game, one step per call.
        java.lang.reflect.Field running = canvas.getDeclaredField("running");
        running.setAccessible(true);
        running.setBoolean(instance, false);
        // Gives the loop thread time to finish its current pass before the tests step the game.
        Thread.sleep(200);
        return loader.loadClass(testClass.getName());
    }

    // the calls below run inside the phone

    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            MainCanvas.instance.tick();
        }
    }

    // presses a key for a tick, then lets it go for a tick
    public static void press(int keyCode) {
        // The key goes up before the extra tick, so press and release fall in separate ticks.
        hold(1, keyCode);
        tick(1);
    }

    // keys held together for a number of ticks
    public static void hold(int ticks, int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            MainCanvas.instance.keyPressed(keyCodes[i]);
        }
        tick(ticks);
        for (int i = 0; i < keyCodes.length; i++) {
            MainCanvas.instance.keyReleased(keyCodes[i]);
        }
    }

    public static void keyDown(int keyCode) {
        MainCanvas.instance.keyPressed(keyCode);
    }

    public static void keyUp(int keyCode) {
        MainCanvas.instance.keyReleased(keyCode);
    }

    // holds keys until the player reaches a mode, for at most maxTicks
    public static void holdUntil(int mode, int maxTicks, int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            MainCanvas.instance.keyPressed(keyCodes[i]);
        }
        tickUntil(mode, maxTicks);
        for (int i = 0; i < keyCodes.length; i++) {
            MainCanvas.instance.keyReleased(keyCodes[i]);
        }
    }

    public static void tickUntil(int mode, int maxTicks) {
        // Gives up silently after maxTicks, so callers assert the mode themselves.
        for (int i = 0; i < maxTicks && Game.player.mode != mode; i++) {
            tick(1);
        }
    }

    // a new game from the main menu, or level 1 anew when one runs
    public static Player2 newGame() {
        if (Game.state == Game.STATE_MENU) {
            press(FIRE);
        } else {
            Game.newGame();
        }
        return Game.player;
    }

    // puts the player at x, y (pixels) and lets the level around him load
    public static Player2 place(int x, int y) {
        // Positions carry 8 fraction bits: 400 px is 400 << 8 = 102400.
        Game.player.posX = x << 8;
        Game.player.posY = y << 8;
        // Three ticks let the sprites near the new spot load before any find.
        tick(3);
        return Game.player;
    }

    public static Sprite find(int classId) {
        // Walks the active list until a negative index. Returns the first match, or null when none
        // is active.
        for (int i = Game.firstSprite; i >= 0; i = Game.nextSprite[i]) {
            if (Game.pool[i].classId == classId) {
                return Game.pool[i];
            }
        }
        return null;
    }

    public static int x(Sprite sprite) {
        // Drops the 8 fraction bits: 102400 >> 8 = 400.
        return sprite.posX >> 8;
    }

    public static int y(Sprite sprite) {
        return sprite.posY >> 8;
    }

    public static int[] screen() {
        // The screen is 240 by 320. Row r, column c is pixels[r * 240 + c].
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        MainCanvas.instance.paint(g);
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }
}
