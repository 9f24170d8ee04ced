/*
 * Caches one realized, prefetched MIDI Player per sound id and plays at most one at a time through
 * current. play always stops the previous sound first. It then records in loopingId any sound
 * asked to loop forever, even while disabled, and setEnabled reads that id to restart the loop
 * when sound comes back on. Players are created lazily, on the first preload or play of an id.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds: id n is the resource "/n.mid". One sound plays at a time; nothing plays
 * while disabled, and a looping sound stopped by disabling starts again when enabled.
 */
public class SoundManager {
    /**
     * Sound ids must lie in 0..63, since players is indexed by id directly.
     */
    private static final int SLOTS = 64;
    private Player[] players = new Player[SLOTS];
    private Player current = null;
    private boolean enabled = true;
    private int loopingId = -1;

    public void preload(int id) {
        if (players[id] != null) {
            return;
        }
        try {
            InputStream in = getClass().getResourceAsStream("/" + id + ".mid");
            players[id] = Manager.createPlayer(in, "audio/midi");
            players[id].realize();
            players[id].prefetch();
        } catch (Exception ex) {
            // A null slot makes play return quietly and lets a later preload try again.
            players[id] = null;
            System.out.println("SoundManager.preload " + id + " error:" + ex);
        }
    }

    /**
     * loops -1 plays forever.
     */
    public void play(int id, int loops) {
        stop();
        // Kept even while disabled: play(3, -1) when off stores 3, and setEnabled(true) then calls
        // play(3, -1).
        loopingId = loops == -1 ? id : -1;
        if (!enabled) {
            return;
        }
        preload(id);
        if (players[id] == null) {
            return;
        }
        try {
            current = players[id];
            current.setLoopCount(loops);
            current.start();
        } catch (Exception ex) {
            System.out.println("SoundManager.play " + id + " error:" + ex);
        }
    }

    public void stop() {
        if (current != null) {
            try {
                current.stop();
                // Rewinding lets the same cached player start from the beginning on its next play.
                current.setMediaTime(0);
            } catch (Exception ex) {
                System.out.println("SoundManager.stop error:" + ex);
            }
            current = null;
        }
        loopingId = -1;
    }

    public void setEnabled(boolean on) {
        if (on == enabled) {
            return;
        }
        // stop clears loopingId, so the id is saved here and put back when disabling.
        int looping = loopingId;
        if (!on) {
            stop();
        }
        enabled = on;
        if (looping != -1) {
            if (on) {
                play(looping, -1);
            } else {
                loopingId = looping;
            }
        }
    }
}
