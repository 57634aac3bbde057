/*
 * Checks how RecorderToolbarEvent reads a recorded event's JSON: which type strings map to which
 * kind, the order of fallbacks for a target's name, how a page name comes from the title or the
 * URL, and where the application name, platform and screenshot outcome come from.
 */
package soltenix.recorder.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RecorderToolbarEventTest {

    private static RecorderToolbarEvent event(String json) {
        return RecorderToolbarEvent.fromJson(new JSONObject(json));
    }

    @Test
    void typesMapToKinds() {
        // Type matching is expected to trim and ignore case, so " Tab.Activated " gives
        // TAB_SWITCH; a type with no mapping gives OTHER.
        assertEquals(RecorderToolbarEvent.Kind.TAB_SWITCH, event("{type:' Tab.Activated '}").kind());
        assertEquals(RecorderToolbarEvent.Kind.OPEN, event("{type:'page'}").kind());
        assertEquals(RecorderToolbarEvent.Kind.FILL, event("{type:'input'}").kind());
        assertEquals(RecorderToolbarEvent.Kind.SELECT, event("{type:'change'}").kind());
        assertEquals(RecorderToolbarEvent.Kind.TAB_CLOSE, event("{type:'tab.closed'}").kind());
        assertEquals(RecorderToolbarEvent.Kind.OTHER, event("{type:'hover'}").kind());
    }

    @Test
    void targetNameFallsBackInOrder() {
        // accessibleName wins here; it is trimmed and inner runs of spaces collapse, so " Sign  in
        // " becomes "Sign in".
        assertEquals("Sign in", event("{target:{accessibleName:' Sign  in ', label:'x'}}").targetName());
        // A blank accessibleName is skipped in favour of label.
        assertEquals("Email", event("{target:{accessibleName:' ', label:'Email', name:'e'}}").targetName());
        // With no label, a placeholder attribute is expected to win over name.
        assertEquals("you@example.com",
                event("{target:{attributes:{placeholder:'you@example.com'}, name:'e'}}").targetName());
        assertEquals("email", event("{target:{name:'email'}}").targetName());
        // A 60-character name is expected to come back 54 characters long, so long names are
        // shortened.
        assertEquals(54, event("{target:{name:'" + "n".repeat(60) + "'}}").targetName().length());
    }

    @Test
    void pageNameComesFromTitleThenUrlHost() {
        assertEquals("Login", event("{title:'Login', url:'https://example.com/login'}").pageName());
        assertEquals("example.com", event("{url:'https://example.com/login'}").pageName());
        // Without a host the raw URL is expected as the page name, whether it is about:blank or
        // not a URL at all.
        assertEquals("about:blank", event("{url:'about:blank'}").pageName());
        assertEquals("not a url", event("{url:'not a url'}").pageName());
    }

    @Test
    void applicationAndEvidenceComeFromTheEvent() {
        // app.processName wins over target.processName, " FAILED " counts as failed once trimmed
        // with case ignored, and platform "Windows" is read as Windows.
        RecorderToolbarEvent value = event("{platform:'Windows', app:{processName:'notepad.exe'},"
                + " target:{processName:'other.exe'}, screenshotStatus:' FAILED '}");

        assertTrue(value.isWindows());
        assertEquals("notepad.exe", value.applicationName());
        assertTrue(value.screenshotFailed());
        // target.processName is expected to be used only when no app is given.
        assertEquals("other.exe", event("{target:{processName:'other.exe'}}").applicationName());
    }
}
