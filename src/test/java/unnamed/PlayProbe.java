package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class PlayProbe {
    static int watch = -1;
    static boolean at(int x) {
        for (int i = Game.firstSprite; i >= 0; i = Game.nextSprite[i]) { Sprite s = Game.pool[i]; if (s.classId == watch && Math.abs((s.posX >> 8) - x) <= 1) return true; }
        return false;
    }
    static void show(String what) {
        Player2 p = Game.player;
        String w = "";
        for (int i = Game.firstSprite; i >= 0; i = Game.nextSprite[i]) { Sprite s = Game.pool[i]; if (s.classId == watch) w += " [c" + s.classId + " m=" + s.speed + " a=" + s.actionId + " " + (s.posX >> 8) + "," + (s.posY >> 8) + " hp=" + s.stats[0] + "]"; }
        System.out.println("PROBE " + what + " mode=" + p.speed + " act=" + p.actionId + " x=" + (p.posX >> 8) + " y=" + (p.posY >> 8)
                + " vx=" + (p.velX >> 8) + " vy=" + (p.velY >> 8) + " hp=" + p.stats[0] + " ammo=" + p.stats[5] + "/" + p.stats[4] + " w=" + p.stats[7] + " ground=" + p.touchedAny + " cam=" + Game.viewX + "," + Game.viewY + " partner=" + (p.partner == null ? -1 : p.partner.classId) + w);
    }

    static java.util.Set held = new java.util.HashSet();
    static void run(String keys, int ticks, String what) {
        java.util.Set want = new java.util.HashSet(java.util.Arrays.asList(keys.split("\\+")));
        want.remove("0");
        for (Object k : new java.util.HashSet(held)) if (!want.contains(k)) { MainCanvas.instance.keyReleased(Integer.parseInt((String) k)); held.remove(k); }
        for (Object k : want) if (!held.contains(k)) { MainCanvas.instance.keyPressed(Integer.parseInt((String) k)); held.add(k); }
        for (int i = 0; i < ticks; i++) { Phone.tick(1); show(what + i); }
    }

    @Test
    public void probe() throws Exception {
        Phone.press(Phone.FIRE);
        System.out.println("PROBE state " + Game.state);
        show("start");
        String script = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("/tmp/script.txt"))).trim();
        String[] steps = script.split(";");
        for (int i = 0; i < steps.length; i++) {
            if (steps[i].length() == 0) continue;
            String[] kv = steps[i].split(":");
            if (kv[0].equals("pos")) { String[] xy = kv[1].split(","); Game.player.posX = Integer.parseInt(xy[0]) << 8; Game.player.posY = Integer.parseInt(xy[1]) << 8; continue; }
            if (kv[0].equals("shot")) { savePng(kv[1]); continue; }
            if (kv[0].equals("hp")) { Game.player.stats[0] = (short) Integer.parseInt(kv[1]); continue; }
            if (kv[0].equals("watch")) { watch = Integer.parseInt(kv[1]); continue; }
            if (kv[0].equals("wait")) { for (int n = 0; n < 400 && !at(Integer.parseInt(kv[1])); n++) Phone.tick(1); show("waited"); continue; }
            run(kv[0], Integer.parseInt(kv[1]), kv[0] + "/");
        }
    }

    static void savePng(String name) throws Exception {
        int[] px = Phone.screen();
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 240, 320, px, 0, 240);
        javax.imageio.ImageIO.write(img, "png", new java.io.File("/tmp/" + name + ".png"));
    }
}
