/*
 * Plays MIDI tracks stored as class resources and keeps one Player at a time. play reuses the held
 * player only while it still plays the requested track; otherwise it releases it through
 * releasePlayer and builds a new one through loadPlayer. trackIndex records which track the held
 * player belongs to.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer {

    Player player;
    /**
     * -1 means no track is loaded, so the first play call with a non-negative id loads one.
     */
    int trackIndex = -1;
    boolean autoPlay = true;

    Player loadPlayer(String resName) {
        Player p = null;
        InputStream is = null;
        try {
            is = this.getClass().getResourceAsStream(resName);

            p = Manager.createPlayer(is, "audio/midi");
            // Realizing and prefetching here makes start cheaper; if a step throws, p is returned
            // as far as it got.
            p.realize();
            p.prefetch();
        } catch (Exception e) {
            System.err.println("error creating player " + e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception notProcessed) {
            }
        }
        return p;
    }

    void releasePlayer() {
        try {
            player.stop();
            player.deallocate();
            player.close();
            // Resetting trackIndex makes the next play call load a fresh player, even for the same
            // id.
            trackIndex = -1;
            System.gc();
        } catch (Exception notProcessed) {
            System.gc();
        }

    }

    void play(int trackId, int count) {
        try {
            // Restart when a different track is requested or the current one is no longer playing
            if (trackId != trackIndex
                    || player != null && player.getState() != Player.STARTED) {
                if (player != null) {
                    releasePlayer();
                }
                // trackId 3 gives "/midi/03.mid".
                player = loadPlayer("/midi/0" + trackId + ".mid");

                player.setLoopCount(count);
                if (autoPlay) {
                    player.start();
                }
                trackIndex = trackId;
            }
        } catch (Exception e) {
            System.err.println("error starting player " + e);
        }
    }
}
