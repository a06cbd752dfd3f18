package device;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Device stand-in for the real clock's {@code SystemClock.sleep}: on a device it blocks the thread
 * while time runs on. Robolectric's own returns at once and moves its clock, which would make the
 * freeze watchdog spin; this one blocks for real time and leaves the clock to Robolectric.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealTimeSystemClock extends ShadowPausedSystemClock {
    @Implementation protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
