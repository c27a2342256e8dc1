import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lays out cells cut from one image into lines and draws each cell by clipping that image.
 * cellSpans holds per-cell state: a positive width, 0 for a skipped cell, -2 for a hard break and
 * -3 for a wrap set by layout.
 */
public class ImageTextLayout {

    private final Image image;
    private final short[] offsets;
    private final byte[] cellSpans;
    private final int rowHeight;
    private int rowGap;
    private final int breakMarker;
    private int totalHeight;
    private int maxWidth;
    private int lineCount;
    private short[] lineWidths;
    private final int[] cellIndexes;
    private final byte[] spanWidths;
    private int alignment;

    /**
     * Create a text cell
     * @param image image
     * @param cellIndexes character cell indexes
     * @param offsets x offsets
     * @param spanWidths widths.
     * @param rowHeight row height
     * @param breakMarker cell index to use as a break marker for soft visavis hard wrapping
     * @param rowGap row gap
     */
    public ImageTextLayout(Image image, int[] cellIndexes, short[] offsets, byte[] spanWidths, int rowHeight, int breakMarker, int rowGap) {
        this.image = image;
        this.cellIndexes = cellIndexes;
        this.spanWidths = spanWidths;
        this.breakMarker = breakMarker;
        // Starts with room for 20 lines and grows by 10 whenever the count reaches the length, so
        // lineWidths[lineCount] can always be written.
        this.lineWidths = new short[20];
        this.rowGap = rowGap;
        // The offsets parameter is indexed by cell index, while this.offsets and cellSpans are
        // indexed by position in cellIndexes.
        this.offsets = new short[cellIndexes.length];
        this.cellSpans = new byte[cellIndexes.length];
        int cellIndex;
        int maxWidth = 0;
        int lineCount = 0;
        int lineWidth = 0;
        for (int i = 0; i < cellIndexes.length; i++) {
            cellIndex = cellIndexes[i];
            // A -1 entry is skipped and keeps span 0, so draw passes over it.
            if (cellIndex != -1) {
                if (cellIndex == -2) {
                    if (lineWidth > maxWidth) {
                        maxWidth = lineWidth;
                    } // fi
                    lineWidths[lineCount] = (short) lineWidth;
                    lineWidth = 0;

                    cellSpans[i] = (byte) -2;
                    lineCount++;
                    if (lineCount >= lineWidths.length) {
                        lineWidths = grow(lineWidths, (byte) 10);
                    } // fi
                } else {
                    this.offsets[i] = offsets[cellIndex];
                    byte span = spanWidths[cellIndex];
                    cellSpans[i] = span;
                    lineWidth += span;
                } // fi
            } // fi
        } // rof
        // complete last line

        lineWidths[lineCount] = (short) lineWidth;
        if (lineWidth > maxWidth) {
            maxWidth = lineWidth;
        } // fi
        this.lineCount = lineCount + 1;
        // There is no gap after the last row. For example, 3 lines of height 10 with gap 2 give 3
        // * 12 - 2 = 34.
        this.totalHeight = this.lineCount * (rowHeight + rowGap) - rowGap;
        this.maxWidth = maxWidth;
        this.rowHeight = rowHeight;
    } // ImageTextLayout

    /**
     * Draw the text into the graphics
     * @param x x position of anchor
     * @param y y position of the first row
     * @param graphics graphics to draw into
     */
    public void draw(int x, int y, Graphics graphics) {
        final int CLIP_X = graphics.getClipX();
        final int CLIP_Y = graphics.getClipY();
        final int CLIP_W = graphics.getClipWidth();
        final int CLIP_H = graphics.getClipHeight();
        final int BOUND_X = CLIP_X + CLIP_W;
        int lineIndex = 0;
        int offset;
        int width;
        byte span;
        final int STRT_X = x;
        boolean rightJust = alignment == Graphics.RIGHT;
        boolean centerJust = alignment == Graphics.HCENTER;
        if (centerJust) {
            x = STRT_X - (lineWidths[0] / 2);
        } else if (rightJust) {
            x = STRT_X - lineWidths[0];
        } // fi
        for (int i = 0; i < offsets.length; i++) {
            span = cellSpans[i];
            // past the clip only the line breaks are taken, so the later lines are still drawn
            if (span != 0 && (x < BOUND_X || span < 0)) {
                boolean newLine = false;
                if (span < 0) { // newline flagged
                    // A hard break holds -2 in cellIndexes, so its span stays negative and the
                    // clip has no area. A -3 wrap gets back its real width and is drawn at the end
                    // of its line.
                    int targetIndex = cellIndexes[i];
                    if (targetIndex > 0) {
                        span = spanWidths[targetIndex];
                    }
                    newLine = true;
                } // fi
                // Only this cell is visible. The whole image is shifted so the cell's offset lands
                // at x, and the full clip is restored after every cell.
                graphics.clipRect(x, y, span, rowHeight);
                offset = x - offsets[i];
                graphics.drawImage(image, offset, y, Graphics.TOP | Graphics.LEFT);

                x += span;
                graphics.setClip(CLIP_X, CLIP_Y, CLIP_W, CLIP_H);
                if (newLine) {
                    lineIndex++;
                    if (centerJust) {
                        x = STRT_X - (lineWidths[lineIndex] / 2);
                    } else if (rightJust) {
                        x = STRT_X - lineWidths[lineIndex];
                    } else {
                        x = STRT_X;
                    } // fi

                    y += rowHeight + rowGap;
                } // fi
            } // fi
        } // rof
    } // draw

    public int getMaxWidth() {
        return maxWidth;
    } // getMaxWidth

    public int getLastLineWidth() {
        return lineWidths[lineCount - 1];
    } // getLastLineWidth

    public int getTotalHeight() {
        return totalHeight;
    } // getTotalHeight

    /**
     * Wrap the cells into lines.
     * @param xlimit first line limit
     * @param xlimit2 x limit after first line
     * @param rowGap rowgap
     * @param alignment alignment
     */
    public void layout(int xlimit, int xlimit2, int rowGap, int alignment) {
        // alignment stays 0 until layout is called, so draw starts every line at x until then.
        this.alignment = alignment;
        this.rowGap = rowGap;
		// cellSpans flagged with -3 by an earlier layout get their span value back
        // from spanWidths; cellSpans flagged with -2 are hard line breaks.
        byte span;
        int maxWidth = 0;
        int lineWidth = 0;
        int count = 0;
        int breakIndex = -1;
        int breakWidth = 0;
        int startIndex = 0;
        for (int i = 0; i < cellSpans.length; i++) {
            span = cellSpans[i];
            if (span == -3) {
                span = spanWidths[cellIndexes[i]];
                cellSpans[i] = span;
            } else if (span == -2) {
                lineWidths[count] = (short) lineWidth;
                if (lineWidth > maxWidth) {
                    maxWidth = lineWidth;
                }
                startIndex = i + 1;
                count++;
                if (count >= lineWidths.length) {
                    lineWidths = grow(lineWidths, (byte) 10);
                }
                lineWidth = 0;
                continue;
            } // fi
			// find wrap points
            // remember the farthest wrap point
            if (cellIndexes[i] == breakMarker) {
                // breakIndex is never cleared. The check against startIndex below ignores markers
                // from earlier lines and a marker that opens the line.
                breakIndex = i;
                breakWidth = lineWidth;
            }
            lineWidth += span;
            // if the maxwidth has been exceeded, then change cellSpans to
            // a -3 so the line is broken there during draw.
            if (lineWidth > xlimit) {
                // If there was a wrap point and it is to the right of the last
                // line start, then flag the wrap point's cellSpan with -3,
                // and close the line at the wrap point width.
                if (breakIndex > startIndex) {
                    cellSpans[breakIndex] = -3;
                    startIndex = breakIndex + 1;
                    lineWidths[count] = (short) breakWidth;
                    if (breakWidth > maxWidth) {
                        maxWidth = breakWidth;
                    }
					// Set the lineWidth to the new remainder width
                    lineWidth -= breakWidth + spanWidths[breakMarker];
                    count++;
                    if (count >= lineWidths.length) {
                        lineWidths = grow(lineWidths, (byte) 10);
                    }
                } else if (i > startIndex) {
                    // Advance to the previous cell and put a wrap in front
                    // of the word that was too long to fit; a cell that starts
                    // its line stays on it, however wide.
                    cellSpans[--i] = -3;
                    // Stepping i back makes the loop read the overflowing cell again as the first
                    // cell of the next line.
                    startIndex = i + 1;
                    lineWidths[count] = (short) lineWidth;
                    if (lineWidth > maxWidth) {
                        maxWidth = lineWidth;
                    }
                    lineWidth = 0;
                    count++;
                    if (count >= lineWidths.length) {
                        lineWidths = grow(lineWidths, (byte) 10);
                    }
                } // fi

                // From the first overflow on, lines are measured against xlimit2. Hard breaks
                // before that leave xlimit in force.
                xlimit = xlimit2;
            } // fi
        } // rof
        lineWidths[count] = (short) lineWidth;
        if (lineWidth > maxWidth) {
            maxWidth = lineWidth;
        }

        // lineCount is at least 1, so getLastLineWidth always has an entry.
        this.lineCount = count + 1;
        this.maxWidth = maxWidth;
        this.totalHeight = lineCount * (rowHeight + rowGap) - rowGap;
    } // layout

    /**
     * get row height
     * @return row height
     */
    public int getRowHeight() {
        return rowHeight;
    } // getRowHeight

    /**
     * Grow an array
     * @param offsets target array
     * @param newRegion extra amount
     * @return grown array.
     */
    private short[] grow(short[] offsets, byte newRegion) {
        short[] newOffsets = new short[offsets.length + newRegion];
        System.arraycopy(offsets, 0, newOffsets, 0, offsets.length);
        return newOffsets;
    } // grow
} // ImageTextLayout
