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
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public Phone(Class<?> testClass) throws Exception {
        super(loadInPhone(testClass));
    }

    private static Class<?> loadInPhone(Class<?> testClass) throws Exception {
        Headless.main(new String[] {"unnamed.GameMidlet"});
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        String[] shared = {"org.junit.Test", "org.junit.Test$None", "org.junit.Before", "org.junit.After", "org.junit.runner.RunWith",
            "org.microemu.MIDletBridge", "org.microemu.MicroEmulator"};
        for (int i = 0; i < shared.length; i++) {
            loader.disableClassPreporcessing(shared[i]);
        }
        Class<?> canvas = loader.loadClass("unnamed.MainCanvas");
        Object instance = canvas.getField("instance").get(null);
        java.lang.reflect.Field running = canvas.getDeclaredField("running");
        running.setAccessible(true);
        running.setBoolean(instance, false);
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
        hold(keyCode, 1);
        tick(1);
    }

    public static void hold(int keyCode, int ticks) {
        MainCanvas.instance.keyPressed(keyCode);
        tick(ticks);
        MainCanvas.instance.keyReleased(keyCode);
    }

    public static int[] screen() {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        MainCanvas.instance.paint(g);
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }
}
