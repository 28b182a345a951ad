/*
 * Feeds a style table through Buffer into an RtfHandler backed by a PropertyTable, then checks the
 * TextProperties stored for each style. The parse replaces the table's earlier contents, so "old"
 * is gone, and each name is stored lowercased, so "Head" is read back as "head".
 */
package rtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import static rtf.BufferTest.bytes;
import static rtf.BufferTest.value;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A style table in the byte grammar fills the PropertyTable with the properties RtfHandler reads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RtfHandlerTest {

    @Test
    public void styleTableSetsTheProperties() {
        PropertyTable table = new PropertyTable();
        table.put("old", new TextProperties());
        Buffer buffer = new Buffer();
        buffer.setListener(new RtfHandler(table));

        // Multi-byte values are big-endian: 74 with 0x01, 0x2C gives 0x012C = 300 twips, 75 with
        // 0x12, 0x34, 0x56 gives 0x123456, and 88 with 0, 6 gives 6.
        assertFalse(buffer.parse(bytes(64,
                65, value(77, "Head"), value(66, 1), value(72, 2), value(74, 0x01, 0x2C),
                    value(75, 0x12, 0x34, 0x56), value(82, 5), value(86, 4), value(92, 8), 0x80,
                65, value(77, "ex"), value(85, 4), value(88, 0, 6), 0x80,
                0x80)));

        assertNull(table.get("old"));
        TextProperties head = table.get("head");
        assertEquals(1, head.fontNumber);
        assertEquals(2, head.alignment);
        assertEquals(300, head.sizeTwips);
        assertEquals(0x123456, head.textColor);
        assertEquals(4, head.styleFlags);
        assertEquals(5, head.tabFlags);
        assertEquals(8, head.borderWidth);
        // The expected masks work out to 0x33D1 for head and 0x1002 for ex. They differ because
        // the two styles set different codes.
        assertEquals(0x1 | 0x10 | 0x100 | 0x200 | 0x3040 | 0x80, head.presentFlags);

        TextProperties ex = table.get("ex");
        assertEquals(4, ex.styleFlags);
        assertEquals(6, ex.topSpacing);
        assertEquals(0x1000 | 2, ex.presentFlags);
    }
}
