/*
 * Loads an audio resource into an MMAPI Player at construction, realizing it and setting loop
 * count and volume, then plays it on a separate thread through startAsync, where run prefetches
 * and starts it. stop halts playback and close releases the player; once close succeeds player is
 * null and every other method does nothing.
 */
package game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer
        implements Runnable {
    public Player player;
    private String         mediaPath;
    private String mimeType;
    private int           loopCount;
    private int           volume;

    public SoundPlayer(String mediaPath, String mimeType, int loopCount, int volume) {
        this.mediaPath = mediaPath;
        this.mimeType = mimeType;
        // The loop count is fixed at 100 and the volume at level 50 on VolumeControl's 0 to 100
        // scale, whatever the arguments.
        this.loopCount = 100;
        this.volume = 50;
        player = null;
        System.gc();
        try {
            // If createPlayer throws, the exception is printed and player stays null, so later
            // calls are skipped.
            player = Manager.createPlayer(getClass().getResourceAsStream(this.mediaPath), this.mimeType);
            player.realize();
            player.setLoopCount(this.loopCount);
            VolumeControl volumecontrol;
            // getControl returns null when the device offers no VolumeControl; the device's
            // default volume then stays.
            if ((volumecontrol = (VolumeControl) player.getControl("VolumeControl")) != null) {
                volumecontrol.setLevel(this.volume);
            }
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("Exception: ").append(exception).toString());
            exception.printStackTrace();
        }
    }

    public final void startAsync() {
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception exception) {
                System.out.println(new StringBuffer().append("Exception: ").append(exception).toString());
                exception.printStackTrace();
            }
        }
    }

    public final void close() {
        if (player != null) {
            try {
                player.close();
                // player is cleared only after close succeeds, so a failed close leaves it set.
                player = null;
                System.gc();
            } catch (Exception exception) {
                System.out.println(new StringBuffer().append("Exception: ").append(exception).toString());
                exception.printStackTrace();
            }
        }
    }

    public final void run() {
        if (player != null) {
            try {
                // realize is ignored on an already realized player; prefetch and start then begin
                // playback off the caller's thread.
                player.realize();
                player.prefetch();
                player.start();
            } catch (Exception exception) {
                System.out.println(new StringBuffer().append("Exception: ").append(exception).toString());
                exception.printStackTrace();
            }
        }
    }
}
