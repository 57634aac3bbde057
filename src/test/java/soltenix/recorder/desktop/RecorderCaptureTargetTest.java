/*
 * Exercises capture targets parsed from the recorder's JSON catalog: how each kind turns into a
 * display label, how entries with a blank kind are dropped, and how the all-screens entry reads
 * with one screen versus two. It also covers which catalog fields reach the start payload, when a
 * browser application counts as degraded, and that only a JPEG data URL counts as a preview.
 * Expected texts are either literals valid for English or looked up through the same
 * ToolbarMessages, so they stay tied to the message bundle.
 */
package soltenix.recorder.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RecorderCaptureTargetTest {
    /**
     * The literal expectations such as "Screen 2" and "Notepad" hold only because this bundle is
     * English.
     */
    private final ToolbarMessages messages = new ToolbarMessages(Locale.ENGLISH);

    /**
     * org.json's JSONObject accepts unquoted keys and single-quoted strings, which is why the
     * fixtures are written that way.
     */
    private static RecorderCaptureTarget target(String json) {
        return RecorderCaptureTarget.fromJson(new JSONObject(json));
    }

    @Test
    void labelsFollowTheKind() {
        assertEquals("Screen 2", target("{kind:'screen', id:'screen-2'}").displayLabel(messages));
        // The application label is expected to come back trimmed, and a blank label to fall back
        // to the target.unnamed message.
        assertEquals("Notepad", target("{kind:'application', label:' Notepad '}").displayLabel(messages));
        assertEquals(messages.text("target.unnamed"),
                target("{kind:'application', label:' '}").displayLabel(messages));
        // A blank kind makes fromJson return null, and fromJsonArray is expected to skip such
        // entries, so only the screen of the two survives.
        assertNull(target("{kind:' ', id:'x'}"));
        assertEquals(1, RecorderCaptureTarget.fromJsonArray(
                new JSONArray("[{kind:''}, {kind:'screen', id:'screen-1'}]")).size());
    }

    @Test
    void allScreensFromTheCatalogKnowsWhenThereIsOneScreen() {
        JSONObject catalog = new JSONObject("{allScreens:{kind:'all_screens', id:'all-screens'},"
                + " screens:[{kind:'screen', id:'screen-1'}]}");

        assertEquals(messages.text("target.wholeScreen"),
                RecorderCaptureTarget.allScreens(catalog).displayLabel(messages));
        // The same catalog object gains a second screen, so the label switching from wholeScreen
        // to allScreens shows it depends on how many screens are listed.
        catalog.getJSONArray("screens").put(new JSONObject("{kind:'screen', id:'screen-2'}"));
        RecorderCaptureTarget all = RecorderCaptureTarget.allScreens(catalog);
        assertEquals(messages.text("target.allScreens"), all.displayLabel(messages));
        assertEquals(messages.text("target.behavior.allScreens"), all.behavior(messages, List.of()));
        // A catalog with no allScreens entry is expected to give null rather than a default
        // target.
        assertNull(RecorderCaptureTarget.allScreens(new JSONObject()));
    }

    @Test
    void startPayloadCarriesTheLocalizedLabelAndCatalogFields() {
        JSONObject payload = target("{kind:'screen', id:'screen-2', label:'DISPLAY2', deviceName:'d2',"
                + " bounds:{x:0, y:0, width:800, height:600}, selector:null}").toStartPayload(messages);

        assertEquals("Screen 2", payload.getString("label"));
        assertEquals("d2", payload.getString("deviceName"));
        assertEquals(800, payload.getJSONObject("bounds").getInt("width"));
        // An explicit null selector is expected to be left out of the payload, and a target
        // without browser:true carries no browser field.
        assertFalse(payload.has("selector"));
        assertFalse(payload.has("browser"));
    }

    @Test
    void browserApplicationsAreDegradedWithoutTheirExtension() {
        RecorderCaptureTarget edge = target("{kind:'application', browser:true,"
                + " application:{processName:'msedge.exe'}}");

        // The extension list is matched against the msedge.exe process: "chrome" leaves it
        // degraded, while "Edge" in any case counts as its extension.
        assertTrue(edge.isDegradedBrowser(List.of("chrome")));
        assertFalse(edge.isDegradedBrowser(List.of("Edge")));
        assertEquals(messages.text("target.behavior.browser"), edge.behavior(messages, List.of("edge")));
        assertTrue(edge.toStartPayload(messages).getBoolean("browser"));
    }

    @Test
    void previewDecodesOnlyAJpegDataUrl() {
        // A PNG data URL does not count as a preview at all.
        assertFalse(target("{kind:'screen', previewDataUrl:'data:image/png;base64,AAAA'}").hasPreview());
        RecorderCaptureTarget broken = target("{kind:'screen', previewDataUrl:'data:image/jpeg;base64,!!'}");
        // A JPEG data URL with undecodable base64 still reports hasPreview, yet preview() returns
        // null, so callers must check the decoded image, not just hasPreview.
        assertTrue(broken.hasPreview());
        assertNull(broken.preview());
    }
}
