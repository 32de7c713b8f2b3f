/*
 * Checks the main menu's exit entry in the emulated phone. The emulator host is wrapped in a proxy
 * that forwards every call to the real host and records any notifyDestroyed call. LEFT from the
 * first entry wraps to entry 4, and FIRE draws a question in rows 140 to 170. SOFT_RIGHT removes
 * the question and stays on the main menu, while two presses of FIRE end the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

@RunWith(Phone.class)
public class ExitTest {
    /**
     * Static, so the anonymous handler can set it. Once set, it stays true.
     */
    private static boolean destroyed;

    @Test
    public void exitAsksBackStaysOkEnds() {
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(host.getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // The |= keeps later calls to other methods from clearing the flag.
                        destroyed |= method.getName().equals("notifyDestroyed");
                        return method.invoke(host, args);
                    }
                }));
        Phone.press(Phone.LEFT);
        assertEquals(4, GameMenu.mainCursor[0]);
        Phone.press(Phone.FIRE);
        assertTrue("退出游戏吗？ is asked", MenuTest.differsIn(Phone.screen(), 140, 170));
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(MenuTest.differsIn(Phone.screen(), 140, 170));
        assertEquals(GameMenu.STATE_MAIN_MENU, GameMenu.currentState);
        assertFalse(destroyed);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(destroyed);
    }
}
