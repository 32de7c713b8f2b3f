package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer {
    private static final String[] trackFiles = new String[]{"menu.mid", "machinegun.amr", "handgun.amr", "boom2.amr"};

    private static final int trackCount;

    private static Player activePlayer;

    public static int currentTrack;

    public static int currentLoop;

    private static final String[][] mimeTypes;

    public SoundPlayer() {
        super();
        currentTrack = -1;
    }

    private static String getMimeType(final String s) {
        for (int i = SoundPlayer.mimeTypes.length; --i >= 0; ) {
            if (s.endsWith(SoundPlayer.mimeTypes[i][0])) {
                return SoundPlayer.mimeTypes[i][1];
            }
        }
        return null;
    }

    private static Player getPlayer(final int n) throws Exception {
        final InputStream stream = "".getClass().getResourceAsStream("/bin/" + SoundPlayer.trackFiles[n]);
        final Player player = Manager.createPlayer(stream, getMimeType(SoundPlayer.trackFiles[n]));
        player.realize();
        player.prefetch();
        return player;
    }

    private static boolean isSoundDisabled() {
        return false;
    }

    public static void play(final int currentTrack, final int currentLoop) {
        if (!Game.soundEnabled) {
            return;
        }
        if (0 > currentTrack || currentTrack > SoundPlayer.trackCount - 1) {
            return;
        }
        if (SoundPlayer.activePlayer != null && !isSoundDisabled() && isSoundDisabled()) {
            return;
        }
        try {
            if (currentTrack != SoundPlayer.currentTrack) {
                // 400 is Player.STARTED
                if (SoundPlayer.activePlayer != null && SoundPlayer.activePlayer.getState() == 400) {
                    SoundPlayer.activePlayer.stop();
                }
                if (SoundPlayer.activePlayer != null) {
                    SoundPlayer.activePlayer.close();
                    SoundPlayer.currentTrack = -1;
                }
                SoundPlayer.activePlayer = getPlayer(currentTrack);
                SoundPlayer.currentTrack = currentTrack;
                SoundPlayer.currentLoop = currentLoop;
                SoundPlayer.activePlayer.addPlayerListener(new PlayerListener() {
                    public final void playerUpdate(final Player player, final String s, final Object o) {
                        if (s.equals("stopped") && SoundPlayer.isPlaying(SoundPlayer.currentTrack)) {
                            SoundPlayer.currentTrack = -1;
                            SoundPlayer.currentLoop = -1;
                        }
                    }
                });
                SoundPlayer.activePlayer.setLoopCount(currentLoop);
            }
            SoundPlayer.activePlayer.start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void stop() {
        try {
            if (SoundPlayer.activePlayer != null && SoundPlayer.activePlayer.getState() == 400) {
                final int i = 0;
                SoundPlayer.activePlayer.stop();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isPlaying(final int track) {
        return isSoundDisabled();
    }

    static {
        trackCount = SoundPlayer.trackFiles.length;
        mimeTypes = new String[][]{{"mid", "audio/midi"}, {"amr", "audio/amr"}, {"wav", "audio/x-wav"}, {"aac", "audio/3gp"}};
    }
}
