/*
 * Plays sound tracks through the MIDP media API. When the track changes, its bytes are taken from
 * AppTHQpuqu.slots and wrapped in one Player, which is realized and prefetched ahead of playback.
 * The other overrides start, stop, close and set the volume on that player. The class also listens
 * for audio-device events so that the track's channel is refreshed once the device is available
 * again.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer2 extends SoundPlayer implements PlayerListener {
    private Player player;

    protected final void onTrackChanged() {
        // The cast runs before the try block, so a slot that does not hold a byte array throws out
        // of this method.
        byte[] data = (byte[])AppTHQpuqu.slots[super.track.getIndex()];

        try {
            ByteArrayInputStream is = new ByteArrayInputStream(data);
            Player pl = Manager.createPlayer(is, super.track.getMimeType());
            // A loop count of -1 repeats the track indefinitely, and 1 plays it once.
            int loopCount = super.track.isLooped() ? -1 : 1;
            pl.setLoopCount(loopCount);
            pl.addPlayerListener(this);

            // Realize and prefetch failures are ignored and the player is still stored, so
            // startPlayback's own prefetch tries again.
            try {
                pl.realize();
                pl.prefetch();
            } catch (Exception e) {
            }

            is.close();
            player = pl;
        } catch (Exception e) {
        }

    }

    protected final void release() {
        // Setting player to null after closing makes writeLevel skip it.
        if (player != null && player.getState() != Player.CLOSED) {
            player.close();
            player = null;
        }

    }

    protected final Object openStream() {
        return player;
    }

    protected final boolean startPlayback() {
        try {
            // Prefetch is repeated here because reset deallocates the player.
            player.prefetch();
            player.start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    protected final void reset() {
        try {
            player.stop();
            player.deallocate();
        } catch (Exception e) {
        }

    }

    protected final void writeLevel(int level) {
        // An unrealized player may not expose controls, so no volume is set until it is realized.
        if (player != null && player.getState() != Player.UNREALIZED) {
            Control cont = player.getControl("VolumeControl");
            if (cont != null) {
                VolumeControl vc = (VolumeControl)cont;
                vc.setLevel(level);
            }
        }

    }

    protected final boolean isReady() {
        // Requires a player to exist.
        return player.getState() == Player.STARTED;
    }

    public final void playerUpdate(Player source, String event, Object eventData) {
        boolean available;
        if ("deviceAvailable".equals(event)) {
            available = true;
        } else {
            if (!"deviceUnavailable".equals(event)) {
                return;
            }

            available = false;
        }

        // A deviceUnavailable event is recognized but changes nothing.
        if (available) {
            AppTHQpuqu.refreshChannel(super.track.getChannel());
        }

    }
}
