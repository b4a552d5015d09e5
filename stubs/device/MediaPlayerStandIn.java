// Stand-in for a piece of the device: its speaker, which plays a sound in real time. Robolectric's
// player ends a sound only when the main looper runs on to its end; one awaited on the main thread
// itself (a busy wait on isPlaying), whose clock then stands still, ends here by the wall clock.
package device;

import android.media.MediaPlayer;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class MediaPlayerStandIn extends ShadowMediaPlayer {

    private long clockSeen = -1;
    private long clockStillSince;

    @Implementation
    @Override
    protected boolean isPlaying() {
        long now = SystemClock.uptimeMillis();
        if (now != clockSeen) {
            clockSeen = now;
            clockStillSince = System.currentTimeMillis();
        }
        // While the clock stands still, what is left of the sound passes on the wall clock
        return super.isPlaying() && System.currentTimeMillis() - clockStillSince < getDuration() - getCurrentPosition();
    }
}
