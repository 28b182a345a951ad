/*
 * Builds article bytes by hand, feeds them through Buffer into a DocumentBuilder, and checks the
 * resulting tree, run properties, attributes and rendered markup, plus the RtfException codes for
 * malformed input. The helpers bytes, value and text assemble the grammar, and parse drives a
 * whole article. Every test attaches a listener with setListener before any bytes go in. Bytes go
 * in either whole through parse or in pieces through process after reset.
 */
package rtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The byte grammar of articles (see Buffer) read into a Document, and the faults it rejects. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BufferTest {

    /** Concatenates ints (as bytes), strings (UTF-8) and byte arrays. */
    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof Integer) {
                // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so 0x180 is written
                // as 0x80; callers must pass byte-sized ints.
                out.write((Integer) part);
            } else {
                // Any part that is neither an Integer nor a String must be a byte[], or the cast
                // throws ClassCastException.
                byte[] b = part instanceof String ? ((String) part).getBytes(StandardCharsets.UTF_8) : (byte[]) part;
                out.write(b, 0, b.length);
            }
        }
        return out.toByteArray();
    }

    /** A value element: code, 16-bit length, then the bytes. */
    static byte[] value(int code, Object... parts) {
        byte[] body = bytes(parts);
        // The length goes out big-endian in two bytes, so text("cat") gives 0x81, 0, 3, 'c', 'a',
        // 't'. A body over 65535 bytes would lose its high bits through write(int).
        return bytes(code, body.length >> 8, body.length & 0xFF, body);
    }

    static byte[] text(String s) {
        return value(0x81, s);
    }

    static Document parse(byte[] article) {
        DocumentBuilder builder = new DocumentBuilder(new PropertyTable());
        Buffer buffer = new Buffer();
        buffer.setListener(builder);
        // parse answers false for a complete, well-formed article; the later tests expect true for
        // a truncated article or one nested too deeply.
        assertFalse(buffer.parse(article));
        return builder.getDocument();
    }

    @Test
    public void articleBytesBecomeTheDocumentWithStyledRunsAndLinks() {
        // 0 opens the root and each 0x80 closes the innermost group. The group opened by 64 holds
        // one entry opened by 65 that defines style "HW". The span opened by 3 selects it with
        // value 77 "hw", which differs in case, and the run asserts below show the style's values
        // arriving. Group 10 is empty.
        byte[] article = bytes(0,
                64, 65, value(77, "HW"), value(84, 2), value(72, 3), 0x80, 0x80,
                2,
                    3, value(77, "hw"), text("cat"), 0x80,
                    text(" n. see "),
                    7, value(17, "rec://120/35"), value(19, "en"), value(75, 0, 0, 0xFF), text("felines"), 0x80,
                0x80,
                10,  0x80,
            0x80);

        Document root = parse(article);
        assertEquals(0, root.kind());
        Document para = root.firstChild();
        assertEquals(2, para.kind());
        assertEquals(10, para.nextSibling().kind());

        Document span = para.firstChild();
        assertEquals(3, span.kind());
        TextProperties run = new TextProperties();
        span.firstChild().readProperties(run, 0x50);
        assertEquals(2, run.styleFlags);
        assertEquals(3, run.alignment);
        assertEquals("cat", span.firstChild().toString());

        Document plain = span.nextSibling();
        assertEquals(" n. see ", plain.toString());

        Document link = plain.nextSibling();
        assertEquals(7, link.kind());
        // Attribute 1 comes from the value with code 17 and attribute 3 from code 19.
        assertEquals("rec://120/35", link.getAttribute(1));
        assertEquals("en", link.getAttribute(3));
        // The three bytes 0, 0, 0xFF are read as one big-endian number, 0x0000FF = 255.
        assertEquals(0xFF, link.getProperties().textColor);
        assertEquals("felines", link.firstChild().toString());
        // The empty group of kind 10 renders as <br> after the paragraph's closing tag.
        assertEquals("<p><span>cat</span> n. see <a href=\"rec://120/35\">felines</a></p><br>", root.toString());
    }

    @Test
    public void groupsNestedTooDeepOrClosedTwiceAreFaults() {
        // Bytes 0 to 32 open 33 nested groups of kind 3, and bytes 33 to 65 close them, so the
        // nesting itself is balanced.
        byte[] deep = new byte[66];
        for (int i = 0; i < 33; i++) {
            deep[i] = 3;
            deep[65 - i] = (byte) 0x80;
        }
        Buffer buffer = new Buffer();
        buffer.setListener(new DocumentBuilder(new PropertyTable()));
        // true here marks the rejected depth, not missing bytes, since every group is closed.
        assertTrue(buffer.parse(deep));

        // reset drops whatever state the previous parse left, so the lone end marker below is read
        // with no group open.
        buffer.reset();
        try {
            // An end marker with no open group gives RtfException code 4.
            buffer.process(bytes(0x80), 1);
            throw new AssertionError("an end with no group open was read");
        } catch (RtfException ex) {
            assertEquals(4, ex.code);
        }
    }

    @Test
    public void unknownControlWordIsAFault() {
        Buffer buffer = new Buffer();
        buffer.setListener(new DocumentBuilder(new PropertyTable()));
        try {
            // The count 5 covers the root opener 0 and the four bytes of value(40, 1): 40, 0, 1,
            // 1. The unknown code 40 gives RtfException code 3.
            buffer.process(bytes(0, value(40, 1)), 5);
            throw new AssertionError("code 40 was read");
        } catch (RtfException ex) {
            assertEquals(3, ex.code);
        }
    }

    @Test
    public void truncatedBlockIsReportedAndWaitsForTheRest() {
        byte[] article = bytes(0, text("cat"), 0x80);
        Buffer buffer = new Buffer();
        DocumentBuilder builder = new DocumentBuilder(new PropertyTable());
        buffer.setListener(builder);
        // The first 4 bytes are 0, 0x81, 0, 3: a text header whose 3 body bytes are missing, so
        // parse answers true.
        assertTrue(buffer.parse(java.util.Arrays.copyOf(article, 4)));

        buffer.reset();
        // After reset, process keeps the incomplete block pending and answers true. The next call
        // supplies the remaining bytes and answers false. The builder keeps its state across both
        // calls, so "cat" still lands in the first child.
        assertTrue(buffer.process(article, 4));
        assertFalse(buffer.process(java.util.Arrays.copyOfRange(article, 4, article.length), article.length - 4));
        assertEquals("cat", builder.getDocument().firstChild().toString());
    }
}
