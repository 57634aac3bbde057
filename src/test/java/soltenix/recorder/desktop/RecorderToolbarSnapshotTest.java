/*
 * Pins how RecorderToolbarSnapshot.fromHealth reads a health JSON object: the toolbar mode taken
 * from the recording state, the event count, elapsed time, capture target and browser name, with
 * their fallbacks for missing or bad values.
 */
package soltenix.recorder.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RecorderToolbarSnapshotTest {

    /**
     * org.json accepts the unquoted keys and single-quoted strings that the test literals below
     * use.
     */
    private static RecorderToolbarSnapshot snapshot(String health) {
        return RecorderToolbarSnapshot.fromHealth(new JSONObject(health));
    }

    @Test
    void modesFollowTheRecordingState() {
        assertEquals(RecorderToolbarSnapshot.Mode.RECORDING,
                snapshot("{recording:{state:'recording'}}").mode());
        assertEquals(RecorderToolbarSnapshot.Mode.PAUSED,
                snapshot("{recording:{state:'paused'}}").mode());
        assertEquals(RecorderToolbarSnapshot.Mode.IDLE, snapshot("{recording:{state:'stopped'}}").mode());
        // A null health object still yields a snapshot in IDLE mode. So does any state other than
        // recording or paused, such as stopped.
        assertEquals(RecorderToolbarSnapshot.Mode.IDLE, RecorderToolbarSnapshot.fromHealth(null).mode());
    }

    @Test
    void recordingBlockGivesCountElapsedTimeAndTarget() {
        RecorderToolbarSnapshot value = snapshot("{recording:{state:'recording', eventCount:-2,"
                + " startedAt:'2026-01-01T00:00:00Z', context:{captureTarget:{label:' Screen 1 '}}}}");

        // The negative count -2 is expected to read as 0.
        assertEquals(0, value.eventCount());
        // From 00:00:00 to 00:01:05.900 is 65.9 seconds, expected as 65, so part seconds are
        // dropped. A time before the start gives 0, not a negative value.
        assertEquals(65, value.elapsedSeconds(Instant.parse("2026-01-01T00:01:05.900Z")));
        assertEquals(0, value.elapsedSeconds(Instant.parse("2025-12-31T00:00:00Z")));
        // The label is expected trimmed of its spaces. With no mode in the context, the capture
        // mode is expected to be browser.
        assertEquals("Screen 1", value.captureTargetLabel());
        assertEquals("browser", value.captureMode());
    }

    @Test
    void browserFallsBackToTheOnlyExtensionClient() {
        // A lone extension client is used when the recording names no browser, with chrome shown
        // as Google Chrome. Two clients give an empty name. A browser named in the recording
        // context wins over the clients.
        assertEquals("Google Chrome",
                snapshot("{extensionClients:[{browserName:'chrome'}]}").browserName());
        assertEquals("", snapshot("{extensionClients:[{browserName:'chrome'},"
                + "{browserName:'edge'}]}").browserName());
        assertEquals("Microsoft Edge", snapshot("{recording:{context:{browserName:'Edge'}},"
                + " extensionClients:[{browserName:'chrome'}]}").browserName());
    }
}
