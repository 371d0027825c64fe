/*
 * Pins down the StringUtils text helpers: escaping and unescaping, truncation, joining names, id
 * parsing, null handling and writing to a file.
 */
package com.norberia.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StringUtilsTest {

    @Test
    void normalizeAndDenormalize() {
        String text = "<a href=\"x\">&</a>\r\n";
        // With true, CR and LF become numeric references as well; with false, as in the apostrophe
        // case below, the newline stays as is.
        String canonical = StringUtils.normalize(text, true);
        assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&lt;/a&gt;&#13;&#10;", canonical);
        assertEquals(text, StringUtils.denormalize(canonical));
        assertEquals("&#039;\n", StringUtils.normalize("'\n", false));
        // an escaped ampersand is decoded once only
        assertEquals("&lt;", StringUtils.denormalize("&amp;lt;"));
    }

    @Test
    void htmlEncode() {
        assertEquals("&lt;b&gt;bold&lt;/b&gt;<br>next", StringUtils.htmlEncode("<b>bold</b>\nnext"));
        assertEquals("", StringUtils.htmlEncode(null));
        // An ampersand already in the input is escaped again, so "&amp;" becomes "&amp;amp;".
        assertEquals("&lt;a title=&quot;Tom &amp;amp; Jerry&quot;&gt;", StringUtils.htmlEncode("<a title=\"Tom &amp; Jerry\">"));
    }

    @Test
    void getLimited() {
        // A longer string is cut to the limit and gets " ..." appended: "abcdef" at 3 gives "abc
        // ...", while "abc" fits and comes back unchanged.
        assertEquals("abc ...", StringUtils.getLimited("abcdef", 3));
        assertEquals("abc", StringUtils.getLimited("abc", 3));
        assertNull(StringUtils.getLimited(null, 3));
        // The one-argument form uses MAX_STRING_SIZE, so 50 characters return at that size plus
        // the four characters of " ...", provided the constant is under 50.
        assertEquals(StringUtils.MAX_STRING_SIZE + 4, StringUtils.getLimited("x".repeat(50)).length());
    }

    @Test
    void getCompositeName() {
        assertEquals("Ann | Anne | Annie", StringUtils.getCompositeName(List.of("Ann", "Anne", "Annie")));
        // An empty list yields the fallback; several names are joined with " | ".
        assertEquals("nobody", StringUtils.getCompositeName(List.of(), "nobody"));
        assertEquals("Ann", StringUtils.getCompositeName(List.of("Ann"), "nobody"));
    }

    @Test
    void parseStringId() {
        assertEquals(42, StringUtils.parseStringId("42"));
        assertEquals("Could not parse id - 4x",
                assertThrows(RuntimeException.class, () -> StringUtils.parseStringId("4x")).getMessage());
        // An empty id is reported with the null message.
        assertEquals("ID was null",
                assertThrows(RuntimeException.class, () -> StringUtils.parseStringId("")).getMessage());
    }

    @Test
    void noNullAndIsEmpty() {
        assertEquals("", StringUtils.noNull((String) null));
        assertEquals("x", StringUtils.noNull((Object) "x"));
        assertTrue(StringUtils.isEmpty(new StringBuffer()));
    }

    @Test
    void writeToFile(@TempDir Path dir) throws Exception {
        File file = dir.resolve("out.txt").toFile();
        StringUtils.writeToFile(file.getPath(), "first");
        // The second write replaces the content instead of appending to it.
        StringUtils.writeToFile(file.getPath(), "second");
        assertEquals("second", Files.readString(file.toPath()));
    }
}
