package rtf;

import android.content.res.Resources;
import android.graphics.Point;

import app.dialogs.ThemeActivity;
import app.logs.Debug2;
import rtf.Walker.Context;
import rtf.Walker;
import app.ads2.TimestampHolder;

import java.util.Vector;

public class LineBoxLayout extends LayoutBox {
    public static class LineInfo {
        /**
         * Height of the line; paint, hitTest and the height sum in breakLines step down by it.
         */
        public int height;

        /**
         * Horizontal extent in pixels of what has been placed on the line.
         */
        public int advance;

        /**
         * Number of characters on the line; hitTest and getCursorRect sum these to turn line
         * numbers into offsets.
         */
        public int length;

        /**
         * Height above the baseline, the part of height that content ascents are compared
         * against; when it grows, height grows by the same amount, and breakLines asserts height
         * is never below it.
         */
        public int ascent;

        /// <summary>
        /// Copy the contents of another entry.
        /// </summary>
        /// <param name="other">   Entry to copy. </param>
        public void copyFrom(LineInfo other) {
            height = other.height;
            advance = other.advance;
            length = other.length;
            ascent = other.ascent;
        }

    }

    /**
     * Null until the first breakLines; getLineCount treats null as zero lines.
     */
    public Vector lines;

    // Set once some text of this box needs the walker's special handling.
    boolean hyphenated = false;


    /// <summary>
    /// Create a line box for the given document.
    /// </summary>
    LineBoxLayout(Document node) {
        super(node);
    }


    /// <summary>
    /// Construct a new line box layout.
    /// </summary>
    /// <param name="node"> Document owning layout. </param>
    /// <returns> Line box layout. </returns>
    public static LineBoxLayout create(Document node) {
        return new LineBoxLayout(node);
    }


    /// <summary>
    /// Paint the lines that intersect the clipping area.
    /// </summary>
    /// <param name="clip">        Clipping area. </param>
    /// <param name="painter">     Painting helper. </param>
    /// <param name="mousePoint">  Receives the start of the selection box, if any. </param>
    /// <param name="cursorPoint"> Receives the end of the selection box, if any. </param>
    @Override
    void paint(Rect2 clip, StorageLocations painter, Point mousePoint, Point cursorPoint) {
        // Type 2 nodes get the base class paint before their lines.
        if (getNode() != null && getNode().kind() == 2) {
            super.paint(clip, painter, mousePoint, cursorPoint);
        }

        if (getLineCount() == 0) {
            return;
        }
        TimestampHolder left = new TimestampHolder();
        TimestampHolder right = new TimestampHolder();
        measureBounds(painter, left, right);

        // A non-positional painter gives equal values here, so the selection length is zero.
        int startX = (int) left.value;
        int endX = (int) right.value;
        Document container = getNode();

        // The tint search in refreshArea stops at container: the node itself for type 2, else its
        // parent.
        if (container.kind() != 2) {
            container = container.getParent();
        }

        DecorationPainter decorator = new DecorationPainter(startX, endX - startX, painter, container);
        Walker walker = new Walker(this, painter, decorator, !hyphenated);
        decorator.setContext(walker.getContext());

        // Skip the lines above the clipping area.
        int firstVisible = getY();
        int i;
        for (i = 0; i < getLineCount(); i++) {
            // Skips lines whose bottom edge is at or above clip.top.
            if (firstVisible + ((LineInfo) lines.elementAt(i)).height > clip.top) {
                break;
            }
            firstVisible += ((LineInfo) lines.elementAt(i)).height;
        }

        // Count the lines up to the bottom of the clipping area.
        int lastVisible;
        for (lastVisible = 0; i + lastVisible < getLineCount(); lastVisible++) {
            firstVisible += ((LineInfo) lines.elementAt(i + lastVisible)).height;
            if (firstVisible >= clip.bottom) {
                lastVisible++;
                break;
            }
        }

        // When every line lies above the clip, i equals the line count and nothing is painted.
        if (i < getLineCount()) {
            walker.paintRange(i, lastVisible, mousePoint, cursorPoint);
        }
    }


    /// <summary>
    /// Break document into lines.
    /// </summary>
    /// <param name="painter"> Painter is not actually used for its paint but for its ability to
    ///                measure text. </param>
    /// <returns> False if a child box could not be broken into lines. </returns>
    @Override
    public boolean breakLines(StorageLocations painter) {
        prepare(painter);

        // The vector is reused so a repeated break keeps no old lines.
        if (lines != null) {
            lines.removeAllElements();
        } else {
            lines = new Vector();
        }
        // length is rebuilt from every node's length, including line-end nodes and child boxes.
        length = 0;

        Document node = this.node;
        Document end = getEndNode();

        LineInfo current = new LineInfo();
        LineInfo line = new LineInfo();
        TextProperties properties = new TextProperties();

        applyProperties(node, properties, 2049, painter);

        // Indent of the first line.
        int indent = 0;
        if ((properties.presentFlags & 1) != 0) {
            indent = indentFor(properties.fontNumber);
        }

        // Line height scaling.
        int outlineTreatment = 0;
        // A value of 1 scales every line's height by half again, 2 doubles it; other values leave
        // heights as they are.
        if ((properties.presentFlags & 0x800) != 0) {
            outlineTreatment = properties.outlineLevel;
        }

        // Only a shadingPattern of exactly 1 passes false to scanText.
        boolean leftToRight = (1 != properties.shadingPattern);
        int viewWidth = getWidth();
        // Indent still to be taken off the width of the current line.
        int lineIndent = indent;

        while (node != null) {
            length += node.getLength();

            // Grow the line so that it fits this node's font.
            if (node.getLength() != 0) {
                int shift = Walker.baselineShift(node, painter);

                properties.reset();
                applyProperties(node, properties, 69840, painter);

                // This font also supplies getDescent and getLineHeight for the starting height and
                // ascent of the next new line.
                painter.setFont(properties.borderWidth, properties.alignment, properties.styleFlags, properties.borderStyle);

                // Example: with height 20 and ascent 15, an availableHeight of 18 makes height 23
                // and ascent 18, keeping height minus ascent at 5.
                int availableHeight = painter.getLineHeight() - painter.getDescent() - shift;

                int spaceAbove = painter.getDescent() + shift;

                if (availableHeight > 0) {
                    // Add the space.
                    if (availableHeight > line.ascent) {
                        // We just add enough space to line up and cover the
                        // current line.
                        line.height = line.height - line.ascent + availableHeight;
                        line.ascent = availableHeight;
                    }
                }

                // Only the part of height outside ascent is raised here. Example: height 23, ascent
                // 18 and spaceAbove 7 give height 25.
                if (spaceAbove > 0) {
                    if (spaceAbove > line.height - line.ascent) {
                        Debug2.assertTrue(line.height >= line.ascent);
                        line.height = spaceAbove + line.ascent;
                    }
                }
            }

            // Find the next node before handling this one.
            Document traverse = nextNode(node, end);
            if (node.kind() == 10) {
                line.length += node.getLength();

                // The line object itself is stored and then replaced, so no stored entry shares an
                // object with line or current.
                lines.addElement(line);

                // Start a new line.
                line = new LineInfo();
                line.length = 0;
                line.advance = 0;
                line.height = painter.getLineHeight();
                line.ascent = painter.getLineHeight() - painter.getDescent();

                current.length = 0;
                current.advance = 0;
            } else if (findChildBox(node) != null) {
                Debug2.assertTrue(node.kind() == 13);

                LayoutBox subBox = findChildBox(node);
                subBox.setPosition(getWidth(), getHeight());
                // A failing child stops immediately; lines then holds only the lines finished so
                // far.
                if (subBox.breakLines(painter) == false) {
                    return false;
                }

                // Only wrap if there's already something on the line, so that
                // a box wider than the view can't wrap forever.
                if (line.length != 0) {
                    // If we're out of room according to the width available presently.
                    if (line.advance + subBox.getAdvance() > viewWidth - lineIndent) {
                        // A copy is stored and line is reset in place, so the stored entry does
                        // not alias line.
                        current.copyFrom(line);
                        // Break here to force this node to move to the next line.
                        lines.addElement(current);
                        current = new LineInfo();
                        line.length = 0;
                        line.advance = 0;
                        line.height = painter.getLineHeight();
                        line.ascent = painter.getLineHeight() - painter.getDescent();
                    }
                }
                // If this node requires more vertical space than the current line, we must adjust.
                if (subBox.getAscent() > line.ascent) {
                    line.height += subBox.getAscent() - line.ascent;
                    line.ascent = subBox.getAscent();
                }

                line.length += node.getLength();
                line.advance += subBox.getAdvance();
                // After a box, current matches line, so a later overflow in text can break right
                // after the box.
                current.copyFrom(line);

            } else {
                // A text node is broken into lines at its break points.
                if (node.kind() == 1 && node.getText() != null) {
                    char[] text = node.getText();
                    int availableLength = text.length;
                    scanText(leftToRight, text, 0, availableLength);
                    for (int index = 0; ; ) {
                        // Next break point, or -1 if there is none.
                        int spaceIndex = findBreakIndex(text, index);

                        // span runs from index up to and including the break character, or to the
                        // end of the text when there is none.
                        int remaining = availableLength - index;
                        int span = remaining;
                        if (spaceIndex != -1) {
                            span = spaceIndex - index;
                        }

                        // Add as much of the text as we can fit onto the current line.
                        // It might not all fit.
                        int viewAdvance = viewWidth - lineIndent;
                        int copied = fitText(painter, text, index, span, line, viewAdvance);
                        if (copied == span) {
                            if (spaceIndex != -1) {
                                // Remember the line up to this break point.
                                current.copyFrom(line);
                            } else {
                                // This last piece is not recorded in current, so a later overflow
                                // falls back to the previous break point and carries the piece
                                // over.
                                spaceIndex = availableLength;
                            }
                        } else {
                            // A zero length in current means no break point was recorded on this
                            // line, so the line is cut wherever fitText stopped, even mid-word.
                            if (current.length == 0) {
                                // On an empty line where nothing fits, one character is forced on
                                // with a width equal to its own measure, so fitText always accepts
                                // it and the loop always advances.
                                if (line.length == 0) {
                                    // Nothing fits on an empty line: take one character anyway.
                                    copied = fitText(painter, text, index, 1, line, painter.measureText(text, index, 1));
                                }

                                current.copyFrom(line);
                            }

                            // Stores the line only up to the last recorded break point; whatever
                            // was added after it stays in line and carries over. Example: line
                            // holds 12 characters at advance 120 and current holds 8 at 80, so the
                            // new line starts with 4 characters at 40.
                            lines.addElement(current);

                            // Carry what didn't fit over to the new line.
                            line.length -= current.length;
                            line.advance -= current.advance;
                            line.height = painter.getLineHeight();
                            line.ascent = painter.getLineHeight() - painter.getDescent();

                            current = new LineInfo();
                            // Continue after the text that was placed.
                            spaceIndex = index + copied;

                            // Indent only applies to the first line.
                            lineIndent = 0;
                        }
                        // A copied count of zero leaves spaceIndex at index, so the same text is
                        // retried on the fresh line, where the forced single character guarantees
                        // progress.
                        if (spaceIndex >= availableLength) {
                            break;
                        } else {
                            index = spaceIndex;
                        }
                    }
                } else {
                    line.length += node.getLength();
                }
            }

            node = traverse;
        }

        // If anything is left on the line at the end, we must write it out.
        if (line.length != 0 || line.height != 0) {
            lines.addElement(line);
        }

        // adjust line heights based on outline levels, and find the widest line.
        int widest = getWidth();
        int height = 0;
        for (int index = 0; index < lines.size(); index++) {
            LineInfo it = (LineInfo) (lines.elementAt(index));
            switch (outlineTreatment) {
                case 0:
                default:
                    break;
                case 1:
                    // Expanded by 50%.
                    it.height += it.height >> 1;
                    break;
                case 2:
                    it.height <<= 1;
                    break;
            }
            height += it.height;
            // widest never drops below the view width; it grows to the widest line, counting
            // the indent only on the first line.
            if (it.advance + indent > widest) {
                widest = it.advance + indent;
            }
            indent = 0;
        }

        setAdvance(widest);

        setHeight(height);

        // Place the child boxes. If there are none then don't bother.
        if (getFirstChild() != null) {
            CaretTracker tracker = new CaretTracker(this);
            Walker walker = new Walker(this, painter, tracker, !hyphenated);

            tracker.setContext(walker.getContext());

            walker.walk(0, lines.size());
        }

        return true;
    }


    /// <summary>
    /// Add as much of a span of text to the line as fits into the given width.
    /// </summary>
    /// <param name="painter"> Measuring painter. </param>
    /// <param name="text">    Text. </param>
    /// <param name="start">   Start of the span. </param>
    /// <param name="count">   Length of the span. </param>
    /// <param name="line">    Line that receives the text. </param>
    /// <param name="width">   Available width. </param>
    /// <returns> Number of characters that fit. </returns>
    int fitText(StorageLocations painter, char[] text, int start, int count, LineInfo line,
                int width) {
        // Returns how many characters were added; line.advance and line.length already include
        // them, so callers must not add them again.
        int lineWidth = painter.measureText(text, start, count);
        if (lineWidth + line.advance <= width) {
            // Whole span fits onto line.
            line.advance += lineWidth;
            line.length += count;
            return count;
        }

        int endIndex = start + count;
        int offset;
        int nominatedSize;
        for (offset = start; offset < endIndex; ) {
            int increment = 1;
            if (count > 1 && text[offset] >= 0xd800 && text[offset] <= 0xdfff) {
                // Measure a surrogate together with the following character.
                increment = 2;
            }

            nominatedSize = painter.measureText(text, offset, increment);
            // A single character is taken only if it leaves the advance strictly below width,
            // while a whole span may fill it exactly. Example: width 100, advance 90 and a
            // 10-pixel character pass the whole-span test but fail this one.
            if (nominatedSize + line.advance >= width) {
                break;
            }
            line.advance += nominatedSize;
            line.length += increment;
            offset += increment;
        }

        return offset - start;

    }


    /// <summary>
    /// Check text for characters that need the walker's special handling.
    /// </summary>
    /// <param name="leftToRight"> Layout flag. </param>
    /// <param name="buffer">      Text. </param>
    /// <param name="start">       Start region. </param>
    /// <param name="count">       Length of region. </param>
    void scanText(boolean leftToRight, char[] buffer, int start, int count) {
        // Once set, the flag stays set and later scans are skipped; walkers built afterwards
        // receive false.
        if (!hyphenated) {
            if (Walker.hasSpecialChars(leftToRight, buffer, start, count)) {
                this.hyphenated = true;
            }
        }
    }


    // Find the child layout box that belongs to the given document.
    public LayoutBox findChildBox(Document node) {
        // Linear search of this box's children; null when no child belongs to node.
        LayoutBox next = getFirstChild();
        while (next != null && next.getNode() != node) {
            next = next.getNextSibling();
        }
        return next;
    }


    // Find the next break point: after a space, or after a run of ':' or
    // ideographic commas. Returns -1 if there is none.
    int findBreakIndex(char[] text, int start) {
        // Scans to the end of the array, not to the node's length. The result is always above
        // start, or -1. Examples: "ab cd" from 0 gives 3; "a::b" gives 3, the index of b; text
        // ending in ':' gives -1.
        int count = text.length;
        boolean stop = false;
        for (int index = start; index < count; index++) {
            switch (text[index]) {
                default:
                    if (stop) {
                        return index;
                    }
                    break;
                case ' ':
                    return index + 1;
                case ':':
                case 0x3001:
                    stop = true;
                    break;
            }
        }

        return -1;
    }

    /**
     * Turns the painter's start and end positions into offsets relative to this box. When the
     * painter is not positional, or the range ends before this box, both become getSize(), an
     * empty range at the box's end.
     */
    void measureBounds(StorageLocations painter, TimestampHolder left, TimestampHolder right) {
        if (!painter.isPositional()) {
            left.value = getSize();
            right.value = getSize();
            return;
        }

        left.value = painter.getStartPos();
        right.value = painter.getEndPos();

        int offset = 0;

        // Sum up everything that comes before this box. We terminate
        // on out of range.
        for (LayoutBox layout = this; ; layout = layout.getParent()) {
            while (layout.getPreviousSibling() != null) {
                layout = layout.getPreviousSibling();
                offset += layout.getSize();

                if (offset > right.value) {
                    // We know at this point that everything is beyond range.
                    left.value = getSize();
                    right.value = getSize();
                    return;
                }
            }

            if (layout.getParent() != null) {
                // Count the parent's documents that come before this box.
                Document node = layout.getParent().getNode();
                // Relies on layout's node being reachable from the parent's node through
                // getNextSibling.
                while (node != layout.getNode()) {
                    offset += node.getLength();
                    node = node.nextSibling();

                    if (offset > right.value) {
                        // We know at this point that everything is beyond range.
                        left.value = getSize();
                        right.value = getSize();
                        return;
                    }
                }
            }

            // Stop at the root.
            if (layout.getParent() == null) {
                break;
            }
        }

        // Make the range relative to this box.
        if (offset < left.value) {
            left.value -= offset;
        } else {
            left.value = 0;
        }

        right.value -= offset;
    }


    void onChildRemoved(Document after) {
    }


    /// <summary>
    /// Measure this. The widest line is added to the first holder, the width of all
    /// lines together to the second.
    /// </summary>
    /// <param name="painter">    Painter. </param>
    /// <param name="maxWidth">   Widest line. </param>
    /// <param name="totalWidth"> Total width. </param>
    @Override
    public void measure(StorageLocations painter, TimestampHolder maxWidth, TimestampHolder totalWidth) {
        // Adds to the holders rather than replacing them; super.measure contributes first.
        prepare(painter);

        super.measure(painter, maxWidth, totalWidth);

        Document node = this.node;
        Document last = getEndNode();
        TextProperties properties = new TextProperties();


        applyProperties(node, properties, 1, painter);

        // The first line starts out with the indent.
        int width = 0;
        int total = 0;
        int current = 0;
        if ((properties.presentFlags & 1) != 0
                && properties.fontNumber > 0) {
            width = indentFor(properties.fontNumber);
            total = width;
        }

        // current is the width of the run since the last break point; each run is folded into
        // width as a maximum and into total as a sum. Example: runs of 30 and 50, then 20 pending
        // at a line end, give a widest of 50 and a total of 100 plus the indent.
        for (; node != null; node = nextNode(node, last)) {
            if (node.kind() == 1) {
                properties.reset();
                applyProperties(node, properties, 69840, painter);

                painter.setFont(properties.borderWidth, properties.alignment, properties.styleFlags, properties.borderStyle);

                char[] text = node.getText();
                int len = node.getLength();
                // len counts the characters still to measure; findBreakIndex never returns x
                // itself, so need is at least 1.
                for (int x = 0; len != 0; ) {
                    // Find the next break point.
                    int index = findBreakIndex(text, x);

                    if (index == -1) {
                        // No next break. The rest continues the current run.
                        current += painter.measureText(text, x, len);
                        break;
                    } else {
                        int need = index - x;

                        int run = current + painter.measureText(text, x, need);
                        if (width < run) {
                            // We have found a new high-water mark.
                            width = run;
                        }
                        total += run;

                        len -= need;
                        current = 0;
                        x = index;
                    }
                }
            } else if (node.endsLine()) {
                if (width < current) {
                    width = current;
                }
                total += current;
                current = 0;
            }
        }

        // The pending run counts in both results.
        int widest = width < current ? current : width;
        maxWidth.value += widest;
        totalWidth.value += total + current;
    }


    /// <summary>
    /// Run through all the lines and see which one is closest to the given X/Y
    /// from above.
    /// </summary>
    /// <param name="painter">   Measuring stick. </param>
    /// <param name="x">         Horizontal coordinate. </param>
    /// <param name="y">         Vertical coordinate. </param>
    /// <param name="result">    Receives the node and offset. </param>
    /// <param name="placement"> Only accept an exact hit. </param>
    /// <returns> Target layout, or null. </returns>
    @Override
    public LayoutBox hitTest(StorageLocations painter, int x, int y, HitResult result, boolean placement) {
        // With placement, points outside the box are rejected; the edges count as inside.
        if (placement) {
            if (x < getX() || x > getX() + getWidth() || y < getY() || y > (getY() + getHeight())) {
                return null;
            }
        }

        // A child box containing the point takes the hit entirely.
        LayoutBox next = getFirstChild();
        while (next != null) {
            if (next.containsPoint(x, y)) {
                return next.hitTest(painter, x, y, result, placement);
            }
            next = next.getNextSibling();
        }

        if (getLineCount() != 0) {
            int line;
            if ((getY() + getHeight() < y)) {
                // Below all lines: use the last one.
                line = getLineCount() - 1;
            } else {
                line = 0;
                int accumulator = getY();
                for (; line < getLineCount(); line++) {
                    accumulator += ((LineInfo) lines.elementAt(line)).height;
                    if (accumulator >= y) {
                        break;
                    }
                }
            }

            HitFinder finder = new HitFinder(painter, x, y, placement);
            Walker walker = new Walker(this, painter, finder, !hyphenated);

            finder.setContext(walker.getContext());
            // Only the chosen line is walked, so x is matched within that line alone.
            walker.walk(line, 1);

            if (finder.isFound()) {

                result.node = finder.getResultNode();
                result.offset = finder.getResultOffset();
                return this;
            }

            if (placement) {
                return null;
            }

            // Fall back to the end of the line.
            Context c = new Context();
            c.begin(getNode(), null);
            for (int q = 0; q <= line; q++) {
                c.advance(getLineLength(q));
            }
            result.node = c.getNode();
            result.offset = c.getOffset();
            return this;
        } else {
            // A box without lines must be empty; the hit is at its start.
            Debug2.assertTrue(getSize() == 0);
            result.node = getNode();
            result.offset = 0;
            return this;
        }
    }

    @Override
    public void release() {
    }


    /// <summary>
    /// Move a seek pointer into our area of the tree.
    /// </summary>
    /// <param name="seek">   Seek offset. </param>
    /// <param name="absRem"> Receives the relative remainder. </param>
    /// <returns> This layout. </returns>
    @Override
    public LayoutBox positionAt(int seek, TimestampHolder absRem) {
        // The whole seek stays with this box; nothing is passed on to children.
        Debug2.assertTrue(seek <= getSize());
        absRem.value = seek;
        return this;
    }

    // Find the cursor position of an offset: use the line lengths to find the
    // line, then walk that line.
    @Override
    public Position getCursorRect(StorageLocations painter, int offset) {
        // Offsets at or past the box's size get the box's bottom-right corner.
        Position result = new Position(getX() + getWidth(), getY() + getHeight());

        if (offset < getSize()) {
            OffsetFinder finder = new OffsetFinder(offset, painter);
            Walker walker = new Walker(this, painter, finder, !hyphenated);

            finder.setContext(walker.getContext());
            for (int i = 0; i < getLineCount(); i++) {
                int size = ((LineInfo) lines.elementAt(i)).length;
                if (size > offset) {
                    walker.walk(i, 1);
                    finder.getPosition(result);
                    break;
                }
                offset -= size;
            }

        }

        return result;
    }


    /// <summary>
    /// Get the number of lines in the line box.
    /// </summary>
    /// <returns> Number of lines. </returns>
    @Override
    public int getLineCount() {
        if (lines == null) {
            return 0;
        }
        return lines.size();
    }


    /// <summary>
    /// Get the height of a line.
    /// </summary>
    /// <param name="which"> Line number. </param>
    /// <returns> Line height. </returns>
    @Override
    public int getLineHeight(int which) {
        Debug2.assertTrue(which < getLineCount());
        return ((LineInfo) (lines.elementAt(which))).height;
    }


    /// <summary>
    /// Get the number of characters on a line.
    /// </summary>
    /// <param name="which"> Line number. </param>
    /// <returns> Line length. </returns>
    @Override
    public int getLineLength(int which) {
        Debug2.assertTrue(which < getLineCount());
        return ((LineInfo) (lines.elementAt(which))).length;
    }

    /**
     * Walker callback used by breakLines to move each child box to where its span lands.
     */
    private static class CaretTracker implements Walker.Callback {
        private LineBoxLayout owner;
        private Context target;

        /// <summary>
        /// Construct the helper. Record the layout.
        /// </summary>
        /// <param name="owner">    Line box layout we are operating on. </param>
        public CaretTracker(LineBoxLayout owner) {
            this.owner = owner;
            this.target = null;
        }


        /// <summary>
        /// Place the child box of the current span.
        /// </summary>
        /// <param name="properties"> Properties that this span is painted with. </param>
        /// <param name="rect">       Bounds of span. </param>
        /// <param name="baseline">   Baseline offset. </param>
        /// <param name="ltr">        True if painting was left to right. </param>
        @Override
        public void onSpan(TextProperties properties, Rect2 rect, int baseline, char[] text,
                           int textOffset, int textCount, boolean ltr, Point hotClick,
                           Point caretPoint) {
            scrollToRect(rect.topLeft(), baseline);
        }


        /// <summary>
        /// Move the child box of the current node to the given position.
        /// </summary>
        /// <param name="topLeft">  Top-left corner. </param>
        /// <param name="baseline"> Baseline. </param>
        public void scrollToRect(Position topLeft, int baseline) {
            // setContext must be called before the walk.
            Debug2.assertTrue(target != null);

            LayoutBox child = owner.findChildBox(target.getNode());
            if (child != null) {
                // Puts the child's ascent on the line's baseline. Example: top 100, baseline 12
                // and ascent 10 place the child at 102.
                int top = topLeft.y + baseline - child.getAscent();
                int left = topLeft.x;
                child.placeCaret(left, top);
            }
        }


        /// <summary>
        /// Set the context of the given walker.
        /// </summary>
        /// <param name="context"> Walker context. </param>
        public void setContext(Context context) {
            this.target = context;
        }
    }


    /**
     * Paints each span's text, decoration lines and selection. start and length are the selection
     * relative to this box; a zero length draws no selection.
     */
    static class DecorationPainter implements Walker.Callback {
        int start;
        int length;
        Context context;
        StorageLocations painter;
        Document lineNode;

        public DecorationPainter(int start, int length, StorageLocations painter,
                                 Document lineNode) {
            this.start = start;
            this.length = length;
            this.painter = painter;
            this.lineNode = lineNode;
        }

        @Override
        public void onSpan(TextProperties properties, Rect2 textBounds, int baseline, char[] text,
                           int textOffset, int textCount, boolean leftToRight, Point hotPos,
                           Point cursorPos) {
            int hilightWidth = 0;

            // The background tint goes first so text and lines are drawn over it.
            refreshArea(textBounds.left, textBounds.top, textBounds.right, textBounds.bottom);

            //
            // First compose the span in layout order as requested.
            //
            properties.textColor = ThemeActivity.mapDarkColor(painter.isDarkMode(),
                    properties.textColor);
            // The mapped colour was written back into properties, so the selection blends below
            // use it too.
            painter.setColor(properties.textColor);
            painter.drawText(text, textOffset, textCount, textBounds.left,
                    textBounds.top + baseline);

            if (hasDecoration(1)) {
                int position = textBounds.top + baseline + decorationOffset(1);
                painter.drawLine(textBounds.left, position, textBounds.right, position);

                // Extra lines thicken mode 1 by the integer part of the density: 2.75 adds two
                // lines, below 1 adds none.
                int dp = (int) Resources.getSystem().getDisplayMetrics().density;
                for (int x = 0; x < dp; x++) {
                    painter.drawLine(textBounds.left, position + x + 1, textBounds.right,
                            position + x + 1);
                }
            }

            if (hasDecoration(2)) {
                int position = textBounds.top + baseline + decorationOffset(2);
                painter.drawLine(textBounds.left, position, textBounds.right, position);
            }

            if (hasDecoration(4)) {
                int position = textBounds.top + baseline + decorationOffset(4);
                painter.drawLine(textBounds.left, position, textBounds.right, position);
            }
            //
            // Now move on to compose the selection.
            //
            if (length != 0) {
                // Clips the selection to this span. Example: selection 3 to 13 and a span of 4
                // characters starting at 5 give offsets 5 to 9, selectionOffset 0 and
                // selectionSpan 4.
                int endpoint = start + length;
                if (endpoint > context.getStart() + textCount) {
                    endpoint = context.getStart() + textCount;
                }

                int offset2 = start;
                if (offset2 < context.getStart()) {
                    offset2 = context.getStart();
                }
                if (offset2 < endpoint) {
                    if (offset2 >= context.getStart()
                            && offset2 < context.getStart() + textCount) {
                        int selectionSpan = endpoint - offset2;
                        int selectionOffset = offset2 - context.getStart();
                        int hilightLeft = textBounds.left;
                        int hilightTop = textBounds.top;
                        if (text != null && selectionSpan > 0) {
                            hilightWidth = painter.measureText(text, textOffset + selectionOffset,
                                    selectionSpan);
                            // Measuring through the selected character and subtracting its width
                            // gives the width of the text before it.
                            if (leftToRight) {
                                hilightLeft += painter.measureText(text, textOffset,
                                        selectionOffset + 1) - painter.charWidth(
                                        text[textOffset + selectionOffset]);
                            } else {
                                hilightLeft =
                                        textBounds.right - hilightWidth - painter.measureText(text,
                                                textOffset, selectionOffset + 1) + painter.charWidth(
                                                text[textOffset + selectionOffset]);
                            }
                        }
                        long selectedTextColor =
                                painter.blendFg(properties.textColor, properties.backgroundColor);

                        long selectionBackground = painter.blendBg(properties.textColor,
                                properties.backgroundColor);

                        int hilightFlags = painter.getDecoration();

                        // Fill the selection background.
                        if ((hilightFlags & 4) != 0) {
                            painter.setStrokeColor(selectionBackground);
                            if ((hilightFlags & 2) != 0) {
                                painter.setFillColor(selectionBackground);
                            } else {
                                painter.setFillColor(properties.backgroundColor);
                            }
                            painter.fillRect(hilightLeft, hilightTop, hilightLeft + hilightWidth,
                                    hilightTop + textBounds.height());
                            // Figure out where to set the selection/cursor rect for this span.

                            if (hotPos != null) {
                                // hotPos keeps the first span's values, since only zero
                                // coordinates are replaced; cursorPos is overwritten on every span
                                // and ends at the last one.
                                if (hotPos.x == 0) {
                                    hotPos.x = hilightLeft;
                                }
                                if (hotPos.y == 0) {
                                    hotPos.y = hilightTop + textBounds.height();
                                }
                            }

                            if (cursorPos != null) {
                                cursorPos.x = hilightLeft + hilightWidth;
                                cursorPos.y = hilightTop + textBounds.height();
                            }
                        } else if ((hilightFlags & 2) != 0) {
                            // Draw a frame around the selection.
                            painter.setFillColor(selectionBackground);

                            int right = hilightLeft + hilightWidth;
                            int lowRow = hilightTop + textBounds.height();
                            int bottom = lowRow;
                            int top = hilightTop;

                            painter.drawLine(hilightLeft - 1, top, right + 1, top);
                            painter.drawLine(hilightLeft - 1, lowRow, right + 1, lowRow);

                            // The left edge is drawn only on the span where the selection begins,
                            // the right edge only where it ends.
                            if (context.getStart() <= start) {
                                painter.drawLine(hilightLeft - 1, top, hilightLeft - 1, bottom + 1);
                            }

                            if (context.getStart() + textCount >= start + length) {
                                painter.drawLine(right, top, right, bottom + 1);
                            }
                        }

                        if (((hilightFlags & 1) != 0)
                                && (text != null)) {
                            painter.setColor(selectedTextColor);
                            painter.drawText(text, textOffset + selectionOffset, selectionSpan,
                                    hilightLeft, hilightTop + baseline);
                        }
                    }
                }
            }

        }


        /// <summary>
        /// Get the offset of a decoration line from the baseline.
        /// </summary>
        /// <param name="mode"> Which mode. </param>
        /// <returns> Offset of the line. </returns>
        int decorationOffset(int mode) {
            // Offset from the baseline for modes 1, 2 and 4; any other mode gives 0.
            switch (mode) {
                case 1:
                    if (painter.getDescent() < 2) {
                        return 1;
                    } else {
                        return 2;
                    }

                case 2:
                    return painter.getDescent() - painter.getLineHeight();
                case 4:
                    return (painter.getDescent() - painter.getLineHeight()) / 3;
                default:
                    return 0;
            }
        }


        /// <summary>
        /// Fill the area with the background of the nearest tinted node.
        /// </summary>
        /// <param name="left">   Left coordinate. </param>
        /// <param name="top">    Top coordinate. </param>
        /// <param name="right">  Right coordinate. </param>
        /// <param name="bottom"> Bottom coordinate. </param>
        void refreshArea(int left, int top, int right, int bottom) {
            // Zero-width areas are skipped. The search climbs from the span's node and stops
            // before lineNode; the first node with flag 0x400 paints its colour and ends the
            // search.
            if (left != right) {
                for (Document node = context.getNode(); node != null; node = node.getParent()) {
                    if (node == lineNode) {
                        break;
                    }
                    TextProperties properties = node.getProperties();
                    if (properties != null && (properties.presentFlags
                            & 0x400) != 0) {
                        // Use the color of the node.
                        long pattern = ThemeActivity.mapDarkColor(painter.isDarkMode(),
                                properties.backgroundColor);
                        painter.setFillColor(pattern);
                        painter.setStrokeColor(pattern);
                        painter.fillRect(left, top, right, bottom);
                        break;
                    }
                }
            }
        }

        public void setContext(Context context) {
            this.context = context;
        }

        /// <summary>
        /// See whether the current node or one of its parents has a given decoration.
        /// If so, its colour becomes the fill colour.
        /// </summary>
        /// <param name="mask"> Mask to seek. </param>
        /// <returns> True if there's decoration. </returns>
        boolean hasDecoration(int mask) {
            // Changes the fill colour as a side effect; the nearest matching node wins.
            TextProperties properties;
            for (Document node = context.getNode(); node != null; node = node.getParent()) {
                properties = node.getProperties();

                if (properties == null) {
                    continue;
                }

                if ((properties.presentFlags & 0x2000) == 0) {
                    continue;
                }

                if ((properties.tabFlags & mask) != 0) {
                    // Draw the line in the node's colour.
                    properties = new TextProperties();
                    node.readProperties(properties, 512);
                    painter.setFillColor(properties.textColor);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Walker callback for getCursorRect; only the first span that reaches targetOffset is used.
     */
    static class OffsetFinder implements Walker.Callback {
        int resultX;
        int resultY;
        Context context;
        int targetOffset;
        boolean found;
        StorageLocations painter;


        /// <summary>
        /// Create a target.
        /// </summary>
        /// <param name="offset">  Offset to find. </param>
        /// <param name="painter"> Measuring painter. </param>
        public OffsetFinder(int offset, StorageLocations painter) {
            this.painter = painter;
            this.targetOffset = offset;
            this.found = false;
        }


        /// <summary>
        /// Record the position of the target offset once the span containing it is reached.
        /// </summary>
        /// <param name="properties"> Properties to paint this with. </param>
        /// <param name="rect">       Bounds of span. </param>
        /// <param name="baseline">   Baseline offset. </param>
        /// <param name="ltr">        True if painting was left-to-right. </param>
        @Override
        public void onSpan(TextProperties properties, Rect2 rect, int baseline, char[] text,
                           int offset, int count, boolean ltr, Point points, Point points2) {
            if (found) {
                return;
            }

            // A span ending exactly at the target still matches, so an offset at a span's end
            // lands after its last character. Example: start 10, count 5 and target 15 give x as
            // left plus the width of 5 characters.
            if (context.getStart() + count < targetOffset) {
                return;
            }

            found = true;
            resultX = rect.left;
            resultY = rect.top + baseline;
            // y is moved from the baseline by getDescent minus getLineHeight.
            resultY += painter.getDescent() - painter.getLineHeight();

            if (context.getStart() < targetOffset) {
                int size = targetOffset - context.getStart();
                if (text != null) {
                    resultX += painter.measureText(text, offset, size);
                }
            }
        }


        /// <summary>
        /// Copy the found position.
        /// </summary>
        /// <param name="result"> Resulting cursor position. </param>
        /// <returns> True if found. </returns>
        public boolean getPosition(Position result) {
            result.x = resultX;
            result.y = resultY;
            return found;
        }


        /// <summary>
        /// Track current offset.
        /// </summary>
        /// <param name="context"> Hierarchy context. </param>
        public void setContext(Context context) {
            this.context = context;
        }


    }

    /**
     * Walker callback for hitTest; only x is used.
     */
    static class HitFinder implements Walker.Callback {
        boolean found = false;
        int targetPos;
        Document resultNode;
        int resultOffset;
        Context context;
        boolean horizontal;
        StorageLocations painter;

        public HitFinder(StorageLocations painter, int x, int y, boolean horizontal) {
            this.targetPos = x;
            this.horizontal = horizontal;
            this.painter = painter;
        }

        @Override
        public void onSpan(TextProperties properties, Rect2 rect, int baseline, char[] text,
                           int offset, int count, boolean ltr, Point points, Point points2) {
            if (found) {
                return;
            }

            // Only with placement are spans lying wholly before x, in reading order, rejected up
            // front.
            if (horizontal) {
                if (ltr) {
                    // Check if out of range.
                    if (targetPos < rect.left) {
                        return;
                    }
                } else {
                    // Out of range.
                    if (targetPos > rect.right) {
                        return;
                    }
                }
            }

            // Spans without text never match.
            if (text == null) {
                return;
            }

            // Shrinks the span from its end until x lies past the prefix; the last character
            // dropped is the one under x. Example: four 10-pixel characters from left 0 with x 25
            // give offset 2.
            while (count > 0) {
                int av = painter.measureText(text, offset, count);
                if (ltr) {
                    if (targetPos > rect.left + av) {
                        return;
                    }
                } else {
                    if (targetPos < rect.right - av) {
                        return;
                    }
                }

                found = true;
                count--;
                resultOffset = context.getOffset() + count;
                resultNode = context.getNode();
            }
        }

        public Document getResultNode() {
            return resultNode;
        }

        public int getResultOffset() {
            return resultOffset;
        }

        boolean isFound() {
            return found;
        }

        public void setContext(Context context) {
            this.context = context;
        }
    }
}
