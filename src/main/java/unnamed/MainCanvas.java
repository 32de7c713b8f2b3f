/*
 * Runs the game on a loop of about 50 ms. Key events build a bitmask for InputState. Each tick
 * dispatches on Game.state to the menu, the game update or the reward screen, and paint draws the
 * matching screen. tick and paint are synchronized, so an update never overlaps a repaint.
 * setState switches states and restarts the menu and its sound when the menu is entered.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen and the game loop: keys go into InputState, each tick advances
 * the input and updates the current state, then repaints it.
 */
public final class MainCanvas extends Canvas implements Runnable {
    public static final int TICK_MS = 50;

    // custom transforms of the art data (4 = flip horizontally) as MIDP's Sprite transforms
    private static final int[] transforms = {0, 5, 3, 6, 2, 1, 7, 4};

    public static MainCanvas instance;
    final GameMidlet midlet;
    volatile boolean running = true;
    private int keys;
    /**
     * Set once the reward's item list has opened, so play resumes only after it closes.
     */
    private static boolean itemListShown;

    public MainCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        new SoundPlayer();
        // Tables load before setState opens the menu.
        Game.init();
        setState(Game.STATE_MENU);
    }

    public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y, int anchor, int transform) {
        g.drawRegion(image, srcX, srcY, width, height, transforms[transform & 7], x, y, anchor);
    }

    public static void exitGame() {
        // The loop ends after its current pass.
        instance.running = false;
        Game.state = -1;
        SoundPlayer.stop();
        instance.midlet.notifyDestroyed();
    }

    public static void setState(int state) {
        Game.state = state;
        itemListShown = false;
        if (state == Game.STATE_MENU) {
            GameMenu.pushState(GameMenu.STATE_MAIN_MENU);
            SoundPlayer.play(0, -1);
        }
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // A tick that overran 50 ms still sleeps 1 ms before the next one.
            long left = TICK_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 0 ? left : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public synchronized void tick() {
        InputState.advance();
        if (Game.state == Game.STATE_MENU) {
            GameMenu.update();
            // A negative menu state means the menu has closed. Re-checking Game.state skips
            // starting a game if the menu changed state itself; cursor 1 continues, anything else
            // starts anew.
            if (GameMenu.currentState < 0 && Game.state == Game.STATE_MENU) {
                SoundPlayer.stop();
                if (GameMenu.mainCursor[0] == 1) {
                    Game.continueGame();
                } else {
                    Game.newGame();
                }
            }
        } else if (Game.state == Game.STATE_PLAY || Game.state == Game.STATE_RESTART) {
            Game.update();
        } else if (Game.state == Game.STATE_REWARD) {
            // OK closes the item list by popping it, Back by setting play itself
            if (GameMenu.currentState == GameMenu.STATE_ITEMS) {
                itemListShown = true;
            } else if (itemListShown) {
                setState(Game.STATE_PLAY);
            }
        }
    }

    protected synchronized void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (Game.state == Game.STATE_MENU) {
            GameMenu.renderStack(g);
        } else {
            Game.render(g);
            if (Game.state == Game.STATE_REWARD) {
                // The reward name shows over the game until the item list opens.
                if (GameMenu.currentState != GameMenu.STATE_ITEMS && ItemMenu.rewardName != null) {
                    Game.drawText(ItemMenu.rewardName, 120, 160, 0xFFFFFF, 0, Graphics.BASELINE | Graphics.HCENTER);
                }
                ItemMenu.paint(g);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        // Sets this key's bits and leaves any keys still held.
        setKeys(keys | InputState.keyCodeToMask(keyCode));
    }

    protected void keyReleased(int keyCode) {
        setKeys(keys & ~InputState.keyCodeToMask(keyCode));
    }

    /**
     * Every change is both queued and stored as the current mask.
     */
    private void setKeys(int newKeys) {
        keys = newKeys;
        InputState.enqueue(keys);
        InputState.currentKeys = keys;
    }
}
