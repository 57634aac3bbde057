/*
 * Checks the toolbar's localized texts. One test scans the desktop main sources for every quoted
 * message key and requires each to resolve in English and Simplified Chinese. The other checks the
 * map that ToolbarMessages.setLocale returns when the language changes.
 */
package soltenix.recorder.desktop;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ToolbarMessagesTest {
    /**
     * Matches a double-quoted literal that starts with one of the listed prefixes and has at least
     * one dot-separated part made only of letters, and captures it without the quotes.
     * "action.finish" matches, while "action" and "action.step2" do not.
     */
    private static final Pattern KEY = Pattern.compile(
            "\"((?:action|brand|connection|status|panel|steps|error|working|evidence|event|target)"
                    + "(?:\\.[A-Za-z]+)+)\"");

    @Test
    void everyKeyTheCodeReadsResolvesInBothLanguages() throws IOException {
        Set<String> keys = new TreeSet<>();
        // The path is relative to the working directory, so the test must run from the project
        // root. Files.walk throws if the folder is missing.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java/soltenix/recorder/desktop"))) {
            for (Path file : files.filter(path -> path.toString().endsWith(".java")).toList()) {
                Matcher matcher = KEY.matcher(Files.readString(file));
                while (matcher.find()) {
                    keys.add(matcher.group(1));
                }
            }
        }
        // Guards against the scan quietly finding too few keys, for example if the pattern no
        // longer matches the code's literals. That would let the loop below pass with nothing
        // checked.
        assertTrue(keys.size() > 60, "keys found: " + keys);
        for (Locale locale : new Locale[] {Locale.ENGLISH, Locale.SIMPLIFIED_CHINESE}) {
            ToolbarMessages messages = new ToolbarMessages(locale);
            for (String key : keys) {
                // Only requires that the lookup does not throw; the resolved text itself is not
                // checked.
                assertDoesNotThrow(() -> messages.text(key), key + " in " + locale);
            }
        }
    }

    @Test
    void setLocaleReturnsTheChangedTextsBothWays() {
        ToolbarMessages messages = new ToolbarMessages(Locale.US);

        // The returned map goes from each text that changed, in the old language, to its new text.
        // So "Finish" maps to the Chinese text that action.finish now returns.
        Map<String, String> toChinese = messages.setLocale(Locale.forLanguageTag("zh-CN"));
        assertEquals(messages.text("action.finish"), toChinese.get("Finish"));
        // Moving from zh-CN to zh-TW is expected to change no text, which gives an empty map.
        assertEquals(Map.of(), messages.setLocale(Locale.forLanguageTag("zh-TW")));

        Map<String, String> toEnglish = messages.setLocale(Locale.ENGLISH);
        // Switching back reverses the mapping, so the Chinese text maps to "Finish" again.
        assertEquals("Finish", toEnglish.get(toChinese.get("Finish")));
        // Arguments are filled into the text, as 3 becomes "Start (3)".
        assertEquals("Start (3)", messages.text("action.startNow", 3));
    }
}
