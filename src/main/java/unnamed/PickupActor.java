/*
 * A pickup that adds to one player stat on contact, shows a label, then plays its collect action
 * at the player and removes itself when that action ends. hitHistory[2] picks the kind and the
 * effectTable row, and hitHistory[1] holds the amount.
 */
package unnamed;

public final class PickupActor extends Enemy {

    /**
     * Row k holds the idle and collect action ids for kind k, so the kind must lie between 0 and
     * 3.
     */
    public static byte[][] effectTable = new byte[][]{{0, 1}, {2, 3}, {4, 5}, {6, 7}};

    private void applyPickup() {
        if (this.hasFlag(1074266112)) {
            this.clearFlag(1074266112);
            this.hitHistory[0] = this.readData(16398);
            this.hitHistory[1] = this.readData(16399); // 数值
            this.hitHistory[2] = this.readData(16400);
        } else {
            Sprite player = Game.player;
            if (this.actionId == effectTable[this.hitHistory[2]][0]) {
                // The grant happens only while the idle action plays. Switching to the collect
                // action right after keeps it from repeating on later frames.
                if (this.overlapsWith(player)) {
                    if (this.hitHistory[2] == 1) {
                        player.stats[10] += this.hitHistory[1]; // 金钱
                        this.addLabel(0, "金钱 + " + String.valueOf(this.hitHistory[1]), (byte) 0);
                    } else if (this.hitHistory[2] == 0) {
                        player.stats[0] += this.hitHistory[1]; // 血量
                        // Health is capped at stats[1]; for example, 25 plus 10 with a cap of 30
                        // gives 30.
                        if (player.stats[0] >= player.stats[1]) {
                            player.stats[0] = player.stats[1];
                        }
                        this.addLabel(0, "生命值 + " + String.valueOf(this.hitHistory[1]), (byte) 0);
                    } else if (this.hitHistory[2] == 2) {
                        player.stats[5] += this.hitHistory[1]; // 弹药
                        // Ammo is capped at stats[6] in the same way.
                        if (player.stats[5] >= player.stats[6]) { // 已达限度
                            player.stats[5] = player.stats[6];
                        }
                        this.addLabel(0, "弹量 + " + String.valueOf(this.hitHistory[1]), (byte) 0);
                    } else if (this.hitHistory[2] == 3) {
                        // Adds to the same stat as kind 1 but shows a different label.
                        player.stats[10] += this.hitHistory[1];
                        this.addLabel(0, "得到特殊技能", (byte) 0);
                    }
                    this.playAction(effectTable[this.hitHistory[2]][1]);
                    this.setPosition(player.posX >> 8, (player.posY >> 8) + player.box[1]);
                }
            } else if (this.actionId == effectTable[this.hitHistory[2]][1]) {
                // Sets flag -2147483392 on every frame of the collect action, and is removed once
                // flag 1140850688 shows the action has ended.
                this.setFlag(-2147483392);
                if (this.hasFlag(1140850688)) {
                    this.kill(false);
                }
            }

        }
    }

    public final void update() {
        this.applyPickup();
    }
}
