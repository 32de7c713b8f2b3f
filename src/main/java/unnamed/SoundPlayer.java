/*
 * Plays one of four bundled sound tracks through a single shared MMAPI Player, with all state held
 * in static fields. play loads a track from the "/bin/" resource folder and picks a MIME type from
 * the file's suffix. It replaces the previous player only when the track index changes; replaying
 * the current track just calls start again. stop halts the active player without closing it, so a
 * later play of the same track reuses it.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer {
    /**
     * Indexed by the track number passed to play: index 0 is the MIDI file, and 1 to 3 are AMR
     * files.
     */
    private static final String[] trackFiles = new String[]{"menu.mid", "machinegun.amr", "handgun.amr", "boom2.amr"};

    private static final int trackCount;

    private static Player activePlayer;

    /**
     * -1 when no player is loaded; play compares against this to decide whether a new player must
     * be created.
     */
    public static int currentTrack;

    public static int currentLoop;

    private static final String[][] mimeTypes;

    public SoundPlayer() {
        super();
        // Sets the shared static field, not per-instance state.
        currentTrack = -1;
    }

    /**
     * Matches the file name's suffix against mimeTypes, scanning from the last row, so "menu.mid"
     * gives "audio/midi"; returns null when no suffix matches.
     */
    private static String getMimeType(final String s) {
        for (int i = SoundPlayer.mimeTypes.length; --i >= 0; ) {
            if (s.endsWith(SoundPlayer.mimeTypes[i][0])) {
                return SoundPlayer.mimeTypes[i][1];
            }
        }
        return null;
    }

    private static Player getPlayer(final int track) throws Exception {
        final InputStream stream = "".getClass().getResourceAsStream("/bin/" + SoundPlayer.trackFiles[track]);
        final Player player = Manager.createPlayer(stream, getMimeType(SoundPlayer.trackFiles[track]));
        // Realizing and prefetching here acquires the media resources up front, so the start in
        // play has less left to do.
        player.realize();
        player.prefetch();
        return player;
    }

    private static boolean isSoundDisabled() {
        return false;
    }

    public static void play(final int track, final int loopCount) {
        if (!Game.soundEnabled) {
            return;
        }
        // Valid tracks are 0 to trackCount-1, that is 0..3; anything else is ignored silently.
        if (0 > track || track > SoundPlayer.trackCount - 1) {
            return;
        }
        if (SoundPlayer.activePlayer != null && !isSoundDisabled() && isSoundDisabled()) {
            return;
        }
        try {
            if (track != SoundPlayer.currentTrack) {
                if (SoundPlayer.activePlayer != null && SoundPlayer.activePlayer.getState() == Player.STARTED) {
                    SoundPlayer.activePlayer.stop();
                }
                if (SoundPlayer.activePlayer != null) {
                    SoundPlayer.activePlayer.close();
                    // Reset before loading so that if getPlayer throws, currentTrack stays -1 and
                    // the next call reloads the track instead of starting the closed player.
                    SoundPlayer.currentTrack = -1;
                }
                SoundPlayer.activePlayer = getPlayer(track);
                SoundPlayer.currentTrack = track;
                SoundPlayer.currentLoop = loopCount;
                SoundPlayer.activePlayer.addPlayerListener(new PlayerListener() {
                    public final void playerUpdate(final Player player, final String event, final Object eventData) {
                        if (event.equals(PlayerListener.STOPPED) && SoundPlayer.isPlaying(SoundPlayer.currentTrack)) {
                            SoundPlayer.currentTrack = -1;
                            SoundPlayer.currentLoop = -1;
                        }
                    }
                });
                // In MMAPI a loop count of -1 repeats indefinitely.
                SoundPlayer.activePlayer.setLoopCount(loopCount);
            }
            SoundPlayer.activePlayer.start();
        }
        catch (Exception ex) {
            // Failures are printed and swallowed, so callers never see an exception and the game
            // keeps running without sound.
            ex.printStackTrace();
        }
    }

    public static void stop() {
        try {
            if (SoundPlayer.activePlayer != null && SoundPlayer.activePlayer.getState() == Player.STARTED) {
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
