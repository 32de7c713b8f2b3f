/*
 * Holds item counts and turns a reward actor's data into a list shown through the game menu.
 * loadRewardItems reads the sprite stored by setInstance, so setInstance must be called first. It
 * builds rewardItems and picks a start phase. paint advances that phase each frame: phase 0 counts
 * a title delay, then phase 1 runs and draws the menu stack. Instances are inert sprites whose
 * per-frame methods do nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemMenu extends Sprite {
    private static int titleTicks;
    /**
     * -1 shows nothing, 0 counts the title delay, and 1 runs the menu; paint ignores any other
     * value.
     */
    private static byte phase = -1;
    public static short[] itemCounts = new short[10];
    public static final String[] itemNames = new String[]{
            "重生勋章",
            "双倍经验卡片",
            "三倍经验卡片",
            "金币",
            "命运之刃",
            "红药水",
            "兰药水",
            "力量之书"};
    /**
     * Indexed in step with itemNames.
     */
    public final static boolean[] canCarryMore = new boolean[]{true, true, true, true, false, false, false, true};

    public static Vector rewardItems;
    public static String rewardName;
    public static ItemMenu instance;
    public byte dataLength;

    public ItemMenu() {
    }

    public static void loadRewardItems() {
        rewardItems = new Vector();
        rewardName = null;
        phase = -1;
        // stats[1] is an index into Game.stringTable, and -1 means there is no reward name.
        if (instance.stats[1] != -1) {
            rewardName = Game.stringTable[instance.stats[1]];
        }

        int index;
        // Reads triples of item index and two numbers, starting at index 2 while below dataLength,
        // and skips a triple whose item index is -100. With dataLength 8, the triples start at 2
        // and 5. Each entry stores the name, the two numbers, then the item index, all as strings.
        for (index = 2; index < instance.dataLength; index += 3) {
            if (instance.stats[index] != -100) {
                Vector entry = new Vector();
                entry.addElement(itemNames[instance.stats[index]]);
                entry.addElement(Integer.toString(instance.stats[index + 1]));
                entry.addElement(Integer.toString(instance.stats[index + 2]));
                entry.addElement(Integer.toString(instance.stats[index]));
                rewardItems.addElement(entry);
                titleTicks = 0;
                // If every triple is skipped, phase stays -1 and paint draws nothing.
                phase = (byte) (rewardName != null ? 0 : 1);
            }
        }
        return;
    }

    public static void paint(Graphics graphics) {
        switch (phase) {
            case 0:
                tick();
                if (phase == 0) {
                    return;
                }
                break;
            case 1:
                GameMenu.update();
                // Draws only if the menu update left the phase unchanged.
                if (phase == 1) {
                    GameMenu.renderStack(graphics);
                }
        }
        return;
    }

    private static void tick() {
        ++titleTicks;
        // After 40 calls the title delay ends and the item menu state is pushed once, since phase
        // then leaves 0.
        if (titleTicks >= 40) {
            phase = 1;
            GameMenu.pushState(GameMenu.STATE_ITEMS);
        }

    }

    public static final void setInstance(ItemMenu menu) {
        instance = menu;
    }

    public final byte[][] getFrames() {
        return null;
    }

    public final void update() {
    }

    public final boolean receiveHit(int value) {
        return true;
    }

    public final void render(Graphics graphics) {
    }

    public final void reset() {
    }

    public static void addItem(int item, int amount) {
        if (!canCarryMore[item]) {
            itemCounts[item] = (short) (itemCounts[item] + amount);
        }

    }

}
