import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Sound
{
    public static boolean soundEnabled = true;
    public static boolean vibrateEnabled = true;

    private static Player currentPlayer = null;
    private static Hashtable players = null;

    /**
     * Media id 0 means no sound and is ignored. A player is created once per id; on success the
     * source resource is released, so the cached player is the only holder of the data.
     */
    public static void cachePlayer(int media)
    {
        if (media == 0) {
            return;
        }

        if (players == null) {
            players = new Hashtable();
        }

        Integer key = new Integer(media);
        if (players.get(key) == null) {
            Player player = createPlayer(media);
            // A failed creation stores nothing, so the next call for this id retries creation.
            if (player != null) {
                players.put(key, player);
            }
            Localisation.release(media);
        }
    }

    private static Player createPlayer(int media)
    {
        Player player = null;
        String contentType;

        // The high bits of the media id select the content type
        int type = media & 0x1F000000;
        // Any type that matches neither constant, including 0, falls back to WAV.
        if (type == 184549376) {
            contentType = "audio/midi";
        } else if (type == 167772160) {
            contentType = "audio/mpeg";
        } else {
            contentType = "audio/x-wav";
        }

        try {
            player = Manager.createPlayer(Localisation.loadStream(media), contentType);
        } catch (Exception e) {
            player = null;
        }
        return player;
    }

    public static void play(int media)
    {
        if (soundEnabled && media != 0) {
            startPlayback(media, false);
        }
    }

    public static void startPlayback(int media, boolean loop)
    {
        if (!soundEnabled || media == 0) {
            return;
        }

        // Only one sound plays at a time; the previous player is stopped and deallocated first.
        stopPlayback();

        Player player;
        if (players != null) {
            Integer key = new Integer(media);
            player = (Player)players.get(key);
        } else {
            player = null;
        }

        if (player == null) {
            player = createPlayer(media);
        }

        // The loop flag is not used here, so playback runs once.
        currentPlayer = player;

        try {
            // A null player from a failed creation throws here and is silently ignored.
            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Deallocate keeps a cached player reusable but frees its media resources; a player made for
     * an uncached id is closed, since nothing else holds it. currentPlayer is cleared even if
     * stop fails.
     */
    public static void stopPlayback()
    {
        if (currentPlayer == null) {
            return;
        }

        try {
            currentPlayer.stop();
            if (players != null && players.contains(currentPlayer)) {
                currentPlayer.deallocate();
            } else {
                currentPlayer.close();
            }
        } catch (Exception e) {
        }

        currentPlayer = null;
    }

    public static void vibrate()
    {
        if (!vibrateEnabled) {
            return;
        }
        GameCore.display.vibrate(800);
    }

    public static void releaseAll()
    {
        // The current player is stopped first, so one made for an uncached id is closed too.
        stopPlayback();

        if (players == null) {
            return;
        }

        Enumeration keys = players.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            // release() removes entries while the key enumeration is live, so the loop depends on
            // Hashtable's enumeration tolerating removal.
            release(key.intValue());
        }

        players = null;
    }

    public static void release(int media)
    {
        if (media == 0) {
            return;
        }

        if (players == null) {
            return;
        }

        Integer key = new Integer(media);
        Player player = (Player)players.remove(key);
        if (player != null) {
            player.close();
        }
    }
}
