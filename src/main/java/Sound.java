import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Music and effects through MMAPI: the tracks are /snd<N>.wav; slot 0 plays music, slot 1 effects.
public final class Sound {

    public static boolean enabled;
    private static final int TRACKS = 8;
    private static final Player[] players = new Player[TRACKS];
    /**
     * Track index each slot is playing: index 0 is music, 1 is effects, and -1 means nothing.
     */
    private static final int[] slotTrack = {-1, -1};

    // Loads the tracks into prefetched players; a track that fails stays silent
    public static final void init() {
        for (int track = 0; track < TRACKS; track++) {
            // Players already loaded are kept, so calling init() after a track was cleared reloads
            // only that track.
            if (players[track] != null)
                continue;
            Player p = null;
            try {
                InputStream in = Sound.class.getResourceAsStream(new StringBuffer("/snd").append(track).append(".wav").toString());
                if (in != null) {
                    p = Manager.createPlayer(in, "audio/x-wav");
                    p.prefetch();
                    players[track] = p;
                }
            } catch (Exception ex) {
                // A player that was created but failed to prefetch is closed, and its entry stays
                // null, so play() skips that track.
                if (p != null)
                    p.close();
            }
        }
    }

    // Plays music track; loops = times to play, 0 = endless
    public static final void play(int track, int loops) {
        play(0, track, loops, 100);
    }

    // Plays track in slot (0 music, 1 effects) at volume level 0..100
    public static final void play(int slot, int track, int loops, int level) {
        Player p;
        if (!enabled || track < 0 || track >= TRACKS || players[track] == null)
            return;
        // stopTrack also sets the slot to -1, so the slot reads as idle until the new start
        // succeeds.
        stopTrack(slot);
        // a player the platform closed (at its end or stop) is loaded again
        if (players[track].getState() == Player.CLOSED) {
            players[track].close();
            players[track] = null;
            // init() fills only the null entries, so only this track is loaded again.
            init();
        }
        if ((p = players[track]) == null)
            return;
        try {
            p.setMediaTime(0);
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null)
                vc.setLevel(level);
            // MMAPI takes -1 for endless looping and refuses a loop count of 0, so 0 is mapped to
            // -1.
            p.setLoopCount(loops == 0 ? -1 : loops);
            p.start();
            // This is reached only after start() returns, so a failed start leaves the slot at -1
            // and busy() false.
            slotTrack[slot] = track;
        } catch (Exception ex) {
        }
    }

    // True while slot plays
    public static final boolean busy(int slot) {
        int track = slotTrack[slot];
        return track >= 0 && players[track] != null && players[track].getState() == Player.STARTED;
    }

    // Stops what slot plays
    public static final void stopTrack(int slot) {
        int track = slotTrack[slot];
        // The slot is cleared before stop(), so it reads as free even if stop() throws.
        slotTrack[slot] = -1;
        if (track < 0 || players[track] == null)
            return;
        try {
            players[track].stop();
        } catch (Exception ex) {
        }
    }

    public static final void stop() {
        stopTrack(0);
        stopTrack(1);
    }

    // Frees every player (sound off); init() loads them again
    public static final void release() {
        stop();
        for (int track = 0; track < TRACKS; track++) {
            if (players[track] != null)
                players[track].close();
            players[track] = null;
        }
    }
}
