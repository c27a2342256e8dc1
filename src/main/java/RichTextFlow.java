/*
 * Keeps an ordered list of components, lays them out as positioned boxes across a given width,
 * paints those boxes, and lets the user move a selection among selectable items or edit the
 * content at a cursor. relayout walks the items and asks each component to handle a suggested
 * width; components then call back into layoutBox, deferItem or queueItem. layoutBox places each
 * box with the shared LayoutCursor and its per-column slot table, and flushPendingItems moves the
 * pending boxes into laidOutBoxes, aligns them vertically and re-queues deferred items. The
 * editing methods map cursorPosition, counted over the sum of item lengths, onto one item and an
 * offset inside it, change the list and then tell listeners. The static parse methods build the
 * item list from the reader's tag events, and layoutBox and computeAvailableWidth expect relayout
 * to have created the LayoutCursor first.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Lays out a list of items from left to right and paints them. Supports commands on the items and
 * cursor based editing of the content.
 *
 */
public class RichTextFlow implements Focusable {
    /**
     * Rebuilt by each relayout from items; entries are taken from the front, and queueItem and
     * flushPendingItems insert at the front, so re-queued items are handled next.
     */
    private Vector pendingItems; // in-flux working queue
    /**
     * Public and shared; most mutating methods lock on this vector, and several places cast its
     * entries to Component.
     */
    public Vector items; // selectable and other items
    /**
     * deferItem inserts at index 0, so this holds the newest deferral first; flushPendingItems
     * reverses that back when it re-queues.
     */
    private Vector deferredItems; // Stacked up items which should be re enqueued after a flush
    /**
     * Boxes that have been flushed; paint, anyBoxActive and the focus search in relayout read
     * them, and the vector also serves as the lock shared by paint and relayout.
     */
    private Vector laidOutBoxes;
    /**
     * A list of items which have been laid out but not flushed in the framebuffer
     */
    private Vector pendingBoxes;

    /**
     * Number of selectable items and the selected index among them
     */
    private int selectableCount = 0;
    /**
     * Rank among the selectable items in list order, or -1 for none; relayout, getSelectedItem and
     * getSelectedCommand count selectable items the same way to find this rank.
     */
    private int selectedIndex = -1;

    /**
     * Peak height of the last layout pass; relayout notifies listeners only when this changes.
     */
    private int contentHeight;
    /**
     * Width passed to the last relayout.
     */
    private int layoutWidth;
    /**
     * dispose sets this to null, and for that reason notifyListeners checks for null.
     */
    private Vector listeners = new Vector();

    /**
     * These four fields hold the bounds of the focused box found after the last relayout;
     * handleNavigation copies them into the caller's array.
     */
    private int focusX = 0;
    private int focusY = 0;
    private int focusWidth = 0;
    private int focusHeight = 0;

    /**
     * Layout state of the current layout pass
     */
    private LayoutCursor layout;

    private int scrollOffset = 0;

    /**
     * Cursor position within the editable content
     */
    private int cursorPosition = -1;
    /**
     * The end of the content
     */
    private int totalLength = -1;

    /**
     * While true, layoutBox hands the caret to the box that covers cursorPosition; show and hide
     * switch it around a list overlay.
     */
    private boolean caretShown = false;
    /**
     * Once dispose sets this, relayout returns at once and a second dispose does nothing.
     */
    private boolean disposed = false;
    /**
     * Answer from the last Focusable item that accept asked; it keeps its old value when no item
     * is Focusable.
     */
    private boolean lastKeyHandled = true;
    /**
     * Only the constructor sets this and only relayout reads and clears it.
     */
    private boolean dirty = false;
	/**
	 * Length cap that insertChar checks against the edited text item; the default -1, or any value
	 * of zero or below, means no cap.
	 */
	private int maxLength = -1;


    /**
     * Contructs a richtextflow with a ordered available items vector
     *
     * @param items ordered list of available items 
     */
    public RichTextFlow(Vector items) {
        // The caller's vector is stored by reference, so later changes the caller makes to it show
        // up here as well.
        this.items = items;
        this.deferredItems = new Vector();

        this.laidOutBoxes = new Vector();
        this.pendingBoxes = new Vector();

        Enumeration e = this.items.elements();
        // dispose and resetItems remove this observer again.
        ImageCache.addObserver(this);
        // Counts the selectable components so navigation knows how many ranks exist; entries that
        // are not Components are skipped.
        while (e.hasMoreElements()) {
            Object b = e.nextElement();
            if (b instanceof Component) {
                Component checkItem = (Component) b;
                if (checkItem.isSelectable()) {
                    selectableCount++;
                }
            }
            // dirty is set inside the loop, so an empty list leaves it false and the first
            // relayout does not move the cursor to the end.
            dirty = true;
        }
    }

    /**
     * Items are inserted from the last one to the first so they keep their order at the front;
     * selectedIndex moves with each selectable item so the same item stays selected.
     */
    public void prependItems(Vector nitems) {
        // Prepend all the new items to the list of items
        synchronized (items) {
            // Walking backwards and inserting each item at 0 keeps nitems in its own order: for
            // [A, B], B goes in first and then A lands ahead of it.
            for (int i = nitems.size() - 1; i >= 0; i--) {
                Component x = (Component) nitems.elementAt(i);
                items.insertElementAt(x, 0);
                if (x.isSelectable()) {
                    selectableCount++;
                    selectedIndex++;
                }
            }
        }
        // Listeners are told after the lock is released; no relayout happens here.
        notifyListeners();
    }

    /**
     * Adds the components at the end in their given order and counts the selectable ones;
     * selectedIndex needs no change because every new item ranks after the existing ones.
     */
    public void appendItems(Vector nitems) {
        synchronized (items) {
            for (int i = 0; i < nitems.size(); i++) {
                Component x = (Component) nitems.elementAt(i);
                items.addElement(x);
                if (x.isSelectable()) {
                    selectableCount++;
                }
            }
        }
        notifyListeners();
    }

    /**
     * (Re)layout an adopted free floating box
     */
    public void layoutBox(LayoutBox x) {
        // flushPendingItems locks the same vector and is called inside this block at the end; Java
        // monitors are reentrant, so the nested lock does not block.
        synchronized (pendingBoxes) {
            // A box without attributes is not placed, but it still takes part in the caret check
            // and consumes its length below.
            if (x.getAttributes() != null) {
                Hashtable attributes = x.getAttributes();

                // Resolve the display and alignment attributes
                String display = (String) attributes.get("display");
                if (display == null) {
                    display = "inline";
                }
                String align = (String) attributes.get("align");
                if (align == null) {
                    align = "left";
                }
                String as = null;
                // The 'margin' value is parsed as a decimal int and is used only by the
                // float-center, centred and right-aligned branches; a non-numeric value throws
                // NumberFormatException.
                int margins = 0;
                as = (String) attributes.get("margin");
                if (as != null) {
                    margins = Integer.parseInt(as);
                }

                // Any background box is added to pendingBoxes here, ahead of this box, so it is
                // flushed and painted first and ends up underneath.
                applyBoxAttributes(x);
                // Left-flowing boxes (inline with left align, block, float-left) sit at the
                // cursor's current position on the base line and push it right by their width. For
                // example, current 40 and width 30 give x 40 and a new current of 70.
                if ((display.equals("inline") && align.equals("left")) || display.equals("block") || display.equals("float-left")) {
                    pendingBoxes.addElement(x);
                    x.setX(layout.getCurrent());
                    x.setY(layout.getBase());
                    layout.setCurrent(x.getX() + x.getWidth());
                    // The columns under the box now hold its bottom edge, and
                    // computeAvailableWidth treats them as taken until the base line reaches that
                    // value.
                    reserveFloatSpace(x);
                    
                    // Only inline boxes raise the line's max height, and flushPendingItems uses
                    // that height to bottom-align or centre them.
                    if (display.equals("inline")) {
                    	layout.updateMax(x.getHeight());
                    }
                }  else if (display.equals("float-right")) {
                    pendingBoxes.addElement(x);
                    // Right floats hug the right edge: size 240 and width 60 give x 180. Setting
                    // current to size makes the check at the end of this method flush the line.
                    x.setX(layout.getSize() - x.getWidth());
                    x.setY(layout.getBase());
                    layout.setCurrent(layout.getSize()); // Take all the remainder
                    reserveFloatSpace(x);
                }  else if (display.equals("float-center")) {
                    pendingBoxes.addElement(x);
                    // Centred on the full size: size 240 and width 60 give x 90, and current moves
                    // to the right edge plus margins, 150 + margins.
                    x.setX((layout.getSize() / 2) - (x.getWidth() / 2));
                    x.setY(layout.getBase());
                    layout.setCurrent((layout.getSize() / 2) - (x.getWidth() / 2) + x.getWidth() + margins);
                    reserveFloatSpace(x);
                } else {
                    // Reached by inline boxes with a non-left align, or by an unknown display
                    // value; only center and right are placed, both within the limit that
                    // computeAvailableWidth set.
                    if (align.equals("center")) {

                        pendingBoxes.addElement(x);
                        int bbp = layout.getCurrent();
                        // Example: current 20, limit 200 and width 60 give x 20 + 70 = 90, and
                        // current then jumps past the whole limit to 220.
                        x.setX(layout.getCurrent() + (layout.getLimit() - x.getWidth())/2);
                        x.setY(layout.getBase());
                        layout.setCurrent(layout.getCurrent() + layout.getLimit());

                        layout.updateMax(x.getHeight() + margins);

                        // Mark the slots chunk taken
                        for (int i = bbp; i < layout.getCurrent() && i < layout.getSize(); i++) {
                            layout.getSlots()[i] = x.getY() + x.getHeight() - margins;
                        }
                    } else if (align.equals("right")) {
                        pendingBoxes.addElement(x);
                        int bbp = layout.getCurrent();
                        // Right-aligned within the limit: current 20, limit 200 and width 60 give
                        // x 160, and current advances by the limit plus twice the margins.
                        x.setX(layout.getCurrent() + layout.getLimit() - x.getWidth());
                        x.setY(layout.getBase());
                        layout.setCurrent(layout.getCurrent() + layout.getLimit() + 2 * margins);

                        layout.updateMax(x.getHeight() + margins);

                        // Mark the slots chunk taken
                        for (int i = bbp; i < layout.getCurrent() && i < layout.getSize(); i++) {
                            layout.getSlots()[i] = x.getY() + x.getHeight();
                        }
                    }
                }
            }
            // While the caret shows, the box that holds the caret position gets it, at the offset
            // left over; once the count has gone negative the caret has been placed already.
            if (caretShown && (x.getLength() >= layout.getRemaining()) && (layout.getRemaining() >= 0)) {
                x.setCaret(layout.getRemaining());
            }
            // Each box's length is consumed whether or not it was placed, which keeps the
            // remaining count that the caret check reads in step with the content.
            layout.consume(x.getLength());
            // A full line is flushed before control returns to the component.
            if (layout.getCurrent() >= layout.getSize()) {
                flushPendingItems();
            }
        }
    }

    /**
     * Adds a background box for a 'background' attribute and applies margins; 'margins' sets both
     * directions and takes precedence over the separate horizontal and vertical keys.
     */
    private void applyBoxAttributes(final LayoutBox b) {
        Hashtable attributes = b.getAttributes();
        if (attributes != null) {
            if (attributes.get("background") != null) {
                // The colour is parsed as hexadecimal, so 'FF0000' gives 16711680.
                final int color = Integer.parseInt((String) attributes.get("background"), 16);
                // This anonymous box paints a filled rectangle with the owner's bounds, which it
                // copies at paint time, so it follows any y change that flushPendingItems makes to
                // the owner. It reports no length or height, is never active or focused, and so
                // anyBoxActive and the focus search pass over it.
                pendingBoxes.addElement(new LayoutBox(b.item) {{
                    // An empty table rather than null, because flushPendingItems reads each
                    // pending box's attributes directly.
                    this.attributes = new Hashtable();                      
                }                    	
                	
                    public void paint(Graphics g) {
                        this.x = b.getX();
                        this.y = b.getY();
                        this.width = b.getWidth();
                        this.height = b.getHeight();
                        g.setColor(color);
                        g.fillRect(x, y, width, height);
                    }

                    public boolean isActive() {
                        return false;
                    }

                    public int computeHeight(int width) {
                        return 0;
                    }

                    public int getLength() {
                        return 0;
                    }

                    public boolean isFocused() {
                        return false;
                    }
                });
            }

            if (attributes.get("margins") != null) {
                int hmargin = Integer.parseInt((String) attributes.get("margins"));
                b.setMargins(hmargin, hmargin);
            } else {
                if ((attributes.get("margin-horizontal") != null)
                        || (attributes.get("margin-vertical") != null)) {
                    // A missing key counts as zero, so setting only 'margin-vertical' to 4 gives
                    // margins of 0 and 4.
                    int hmargin = 0;
                    if (attributes.containsKey("margin-horizontal")) {
                        hmargin = Integer.parseInt((String) attributes.get("margin-horizontal"));
                    }
                    int vmargin = 0;
                    if (attributes.containsKey("margin-vertical")) {
                        vmargin = Integer.parseInt((String) attributes.get("margin-vertical"));
                    }
                    b.setMargins(hmargin, vmargin);
                }
            }
        }
    }

    /**
     * Writes the box's bottom edge into each column it covers, clipped to the layout size.
     * Example: a box at y 0 with height 50 marks its columns 50, and they count as free again once
     * the base reaches 50.
     */
    private void reserveFloatSpace(LayoutBox x) {
        for (int i = x.getX(); i < x.getX() + x.getWidth() && i < layout.getSize(); i++) {
            layout.getSlots()[i] = x.getY() + x.getHeight();
        }
    }

    /**
     * Empties the list, clearing each component's attributes, and resets the cursor and selection
     * counters; it neither relayouts nor notifies listeners, and totalLength keeps its old value
     * until the next relayout.
     */
    public void clearItems() {
        synchronized (items) {
            while (items.size() > 0) {
                Object x = items.elementAt(0);
                items.removeElementAt(0);
                if (x instanceof Component) {
                    Component icx = (Component) x;
                    icx.clearAttributes();
                }
            }
            this.cursorPosition = 0;
            this.selectableCount = 0;
            this.selectedIndex = -1;
        }
    }

    /**
     * Do the actual layout
     *
     * @param width available width
     */
    public void relayout(int width) {
        // A disposed flow keeps the state dispose left behind.
        if (disposed) {
            return;
        }
        // Kept so listeners are told only when the height actually changes.
        int oldHeight = contentHeight;
        synchronized (laidOutBoxes) {
        	// Old boxes are released first, and the whole box list is rebuilt from the items on
        	// each pass.
        	clearLayoutBoxes();

	        int total = 0;
	        // A fresh queue each pass, sized to the item count.
	        pendingItems = new Vector(items.size());
	        synchronized (items) {
                Enumeration e = this.items.elements();
                while (e.hasMoreElements()) {
                    Object icx = e.nextElement();
                    if (icx instanceof Component) {
                        Component cx = (Component) icx;
                        // getLength() is summed as each item's length in cursor units; totalLength
                        // is the sum, so with items of 3, 0 and 5 the cursor ranges over 0..8.
                        total += cx.getLength();
                        // Every item is disabled first so the enable check below can tell which
                        // selectable items still have to receive their focus state in this pass.
                        cx.disable();
                        pendingItems.addElement(cx);
                    }
                }
            }

	        // moveCursor and the clamp below use this total as the upper bound of the cursor.
	        this.totalLength = total;

	        // A dirty flow (set by the constructor whenever the item list is non-empty) moves the
	        // cursor to the end once, on its first layout; otherwise the cursor is only clamped so it
	        // never points past totalLength.
	        if (cursorPosition > totalLength || this.dirty) {
	            cursorPosition = totalLength;
	            this.dirty = false;
	        }

            // Rank of the next selectable item met in this pass, compared against selectedIndex.
            int cp = 0;
            // Layout every item that's contained
            layout = new LayoutCursor(width, cursorPosition);
            // The outer loop runs again after the final flush, because flushPendingItems may push
            // deferred items back into pendingItems.
            while (this.pendingItems.size() > 0) {
                while (this.pendingItems.size() > 0) {
                    Component ix = (Component) this.pendingItems.elementAt(0);
                    this.pendingItems.removeElementAt(0);
                    // cp counts selectable items in list order, so the one whose rank equals
                    // selectedIndex gets focus; the !isEnabled() check stops a re-queued deferred
                    // item from being counted twice.
                    if (ix.isSelectable() && !ix.isEnabled()) {
                        if (selectedIndex == cp) {
                            ix.setFocus(true);
                        } else {
                            ix.setFocus(false);
                        }
                        cp = cp + 1;
                        ix.enable();
                    }

                    // A width of zero or below skips handle; the -1 results have already deferred
                    // the item, so it returns at the next flush.
                    int suggested = computeAvailableWidth(ix);
                    layout.setLimit(suggested);
                    // When handle returns true, the boxes gathered so far are flushed at once.
                    if ((suggested > 0) && ix.handle(suggested, width, this)) {
                        flushPendingItems();
                    }
                }
                // Flushes the last partial line, which also brings deferred items back for another
                // round of the outer loop.
                flushPendingItems();
            }

            // The peak is read after every line has been flushed.
            contentHeight = layout.getPeak();
            layoutWidth = width;
        }
        // If several boxes report focus, the last one wins; if none does, the previous focus
        // bounds are kept.
        synchronized (laidOutBoxes) {
            for (int i = 0; i < laidOutBoxes.size(); i++) {
                Object cx = laidOutBoxes.elementAt(i);
                LayoutBox cbx = (LayoutBox) cx;
                if (cbx.isFocused()) {
                    focusX = cbx.getX();
                    focusY = cbx.getY();
                    focusWidth = cbx.getWidth();
                    focusHeight = cbx.getHeight();
                }
            }
        }

        if (oldHeight != contentHeight) {
            notifyListeners();
        }
    }

    /**
     * Returns the width an item may use on the current line, or -1 after deferring it; items
     * without attributes get the full size. It moves the cursor to the first free column and then
     * measures the free run from there. Example: size 240, base 0 and columns 0..59 holding 50
     * move current to 60, and with no taken column after that the limit is 180.
     */
    private int computeAvailableWidth(Component ix) {
        if (ix.getAttributes() != null) {
            Hashtable attributes = ix.getAttributes();
            String display = (String) attributes.get("display");
            if (display == null) {
                display = "inline";
            }

            // A column is free when its slot is at or above the base line, so this scan skips
            // columns still covered by a float from an earlier line.
            int floatSlot = layout.getCurrent();
            for (int k = layout.getCurrent(); k < layout.getSize(); k++) {
                floatSlot = k;
                if (layout.getSlots()[k] <= layout.getBase()) {
                    break;
                }
            }
            layout.setCurrent(floatSlot);

            // Check the size of the freefloat and distribute the pool to the correct component
            int start = floatSlot;
            int end = layout.getSize();
            int limit = -1;
            // end stops before the first column that is still taken; if none is found, the run
            // reaches the full size.
            for (int k = start; k < layout.getSize(); k++) {
                if (layout.getSlots()[k] > layout.getBase()) {
                    end = k - 1;
                    break;
                }
            }
            if (end > start) {
                limit = end - start;
            }

            // Reduce the limit by the margins
            if (attributes.get("margin") != null) {
                // The margin is taken off once for each side: limit 180 with margin 10 gives 160.
                limit -= 2 * Integer.parseInt((String) attributes.get("margin"));
            }

            // With no room left on this line, the item waits in deferredItems until the next
            // flush.
            if (limit <= 0) {
                deferItem(ix);
                return -1;
            }

            if (display.equals("inline") || display.equals("block")) {
                return (limit);
            } else if (display.equals("float-left")) {
                // Left floats start only at column 0; otherwise they are deferred until the next
                // flush.
                if (layout.getCurrent() == 0) {
                    return (limit);
                } else {
                    deferItem(ix);
                    return -1;
                }
            } else if (display.equals("float-right")) {
                // Right floats need the last column to be free on this base line.
                if (layout.getSlots()[layout.getSize() - 1] <= layout.getBase()) {
                    return (limit);
                } else {
                    deferItem(ix);
                    return -1;
                }
            } else if (display.equals("float-center")) {
                // A centre float needs the cursor at or left of the middle, and its width is twice
                // the distance to the middle: size 240 and current 40 give (120 - 40) * 2 = 160.
                if (layout.getCurrent() > layout.getSize() / 2) {
                    deferItem(ix);
                    return -1;
                }

                int elayout = (layout.getSize() / 2) - layout.getCurrent();
                return (elayout * 2);
            }
        }
        // Items without attributes, or with a display value that no branch matches, get the full
        // size.
        return layout.getSize();
    }

    /**
     * Flush the working box area
     */
    private void flushPendingItems() {
        // Push pendingBoxes to the laid out boxes
        synchronized (pendingBoxes) {
            // Boxes move to laidOutBoxes in pending order, which is also the order paint uses.
            Enumeration e = pendingBoxes.elements();
            while (e.hasMoreElements()) {
                LayoutBox b = (LayoutBox) e.nextElement();
                laidOutBoxes.addElement(b);
                // Each pending box must have an attribute table, since it is read here without a
                // null check.
                String display = (String) b.getAttributes().get("display");
                if (display == null) {
                    display = "inline";
                }

                String valign = null;
                if (b.getAttributes().get("valign") != null) {
                    valign = (String) b.getAttributes().get("valign");
                } else {
                    valign = "bottom";
                }
                // Inline boxes align against the line's max height, while top keeps the y that
                // layoutBox set. Example: base 100, max 30 and height 12 give y 118 for bottom and
                // 109 for center.
                if (display.equals("inline") && !valign.equals("top")) {
                    if (valign.equals("center")) {
                        b.setY(layout.getBase() + (layout.getMax() / 2) - (b.getHeight() / 2));
                    } else if (valign.equals("bottom")) {
                        b.setY(layout.getBase() + layout.getMax() - b.getHeight());
                    }
                }
            }
            pendingBoxes.removeAllElements();
        }
        layout.reset();
        // Re-queues deferred items ahead of the rest in the order they were deferred: deferring A
        // and then B leaves [B, A] here, and the loop produces [A, B, ...] in pendingItems.
        while (deferredItems.size() > 0) {
            Object icx = deferredItems.elementAt(0);
            deferredItems.removeElementAt(0);
            pendingItems.insertElementAt(icx, 0);
        }
    }

    /**
     * Paints the flushed boxes in flush order; while relayout holds the same lock, painting waits.
     */
    public void paint(Graphics g) {
        synchronized (laidOutBoxes) {
            Enumeration e = laidOutBoxes.elements();
            while (e.hasMoreElements()) {
                LayoutBox boxLayout = (LayoutBox) e.nextElement();
                boxLayout.paint(g);
            }
            g = null;
        }
    }

    /**
     * Items placed here return to pendingItems at the next flushPendingItems.
     */
    public void deferItem(Object icx) {
        deferredItems.insertElementAt(icx, 0);
    }

    /**
     * Puts an item at the front of the current pass's queue so it is handled next; pendingItems
     * exists only after relayout has run.
     */
    public void queueItem(Object icx) {
        pendingItems.insertElementAt(icx, 0);
    }

    /**
     * Reads item tags until the closing content tag and returns the items in document order. Each
     * sub-parser consumes events up to its own closing tag, so this loop resumes after it. Unknown
     * tags are skipped, br becomes an InlineStyle and clean becomes a CleanItem.
     */
    public static Vector parseContent(Scene target, XmlReader xpp) throws ProcessException, IOException {
        Vector items = new Vector();
        String tag;
        int eventType = xpp.nextEvent();
        // Event 2 opens a tag, event 3 closes one
        while (!(eventType == 3 && xpp.getName().equals("content"))) {
            if (2 == eventType) {
                tag = xpp.getName();
                if (tag.equals("text")) {
                    WrappedTextItem tix = parseText(xpp);
                    if (tix != null) {
                        items.addElement(tix);
                    }
                } else if (tag.equals("datetime")) {
                    DateTextBlock dix = parseDatetime(xpp);
                    if (dix != null) {
                        items.addElement(dix);
                    }
                } else if (tag.equals("link")) {
                    BitmapStyleItem lix = parseLink(target, xpp);
                    if (lix != null) {
                        items.addElement(lix);
                    }
                } else if (tag.equals("image")) {
                    ImageLink iix = parseImage(target, xpp);
                    if (iix != null) {
                        items.addElement(iix);
                    }
                } else if (tag.equals("br")) {
                    items.addElement(new InlineStyle());
                } else if (tag.equals("clean")) {
                    items.addElement(new CleanItem());
                }
            }
            eventType = xpp.nextEvent();
        }
        return items;
    }

    /**
     * Collects content, font and style children until the closing text tag; missing parts default
     * to empty text, a null font selector and an empty style table.
     */
    private static WrappedTextItem parseText(XmlReader xpp) throws ProcessException, IOException {
        String tag;
        int eventType;
        eventType = xpp.nextEvent();
        String content = "";
        String fontSelector = null;
        Hashtable styles = new Hashtable();
        while (!(eventType == 3 && xpp.getName().equals("text"))) {
            if (2 == eventType) {
                tag = xpp.getName();
                if (tag.equals("content")) {
                    // The event after the start tag is taken as the tag's text value.
                    xpp.nextEvent();
                    content = xpp.getText();
                } else if (tag.equals("font")) {
                    xpp.nextEvent();
                    fontSelector = xpp.getText();
                } else if (tag.equals("style")) {
                    styles = parseStyles(xpp);
                }
            }
            eventType = xpp.nextEvent();
        }
        return new WrappedTextItem(styles, content, fontSelector);
    }

    /**
     * Collects format, tzoffset, font and style children until the closing datetime tag; the
     * offset defaults to 0 and the format to empty text.
     */
    private static DateTextBlock parseDatetime(XmlReader xpp) throws ProcessException, IOException {
        String tag;
        int eventType;
        eventType = xpp.nextEvent();
        String content = "";
        String fontSelector = null;
        Hashtable styles = new Hashtable();
        int tzoffset = 0;

        while (!(eventType == 3 && xpp.getName().equals("datetime"))) {
            if (2 == eventType) {
                tag = xpp.getName();
                if (tag.equals("format")) {
                    xpp.nextEvent();
                    content = xpp.getText();
                } else if (tag.equals("tzoffset")) {
                    xpp.nextEvent();
                    // tzoffset must be a decimal integer; any other text throws
                    // NumberFormatException.
                    tzoffset = Integer.parseInt(xpp.getText());
                } else if (tag.equals("font")) {
                    xpp.nextEvent();
                    fontSelector = xpp.getText();
                } else if (tag.equals("style")) {
                    styles = parseStyles(xpp);
                }
            }
            eventType = xpp.nextEvent();
        }
        return new DateTextBlock(styles, fontSelector, content, tzoffset);
    }

    /**
     * Collects content, command, font, selected font and style children until the closing link
     * tag; a link without a command child gets a null command.
     */
    private static BitmapStyleItem parseLink(Scene target, XmlReader xpp) throws ProcessException, IOException {
        String tag;
        int eventType;
        eventType = xpp.nextEvent();

        ContentCommand cs = null;
        String content = "";
        String fontSelector = null;
        String selectedFontSelector = null;
        Hashtable styles = new Hashtable();
        while (!(eventType == 3 && xpp.getName().equals("link"))) {
            if (2 == eventType) {
                tag = xpp.getName();
                if (tag.equals("content")) {
                    xpp.nextEvent();
                    content = xpp.getText();
                } else if (tag.equals("command")) {
                    // The Scene parses the command child and consumes its events.
                    cs = target.parseCommand(xpp);
                } else if (tag.equals("font")) {
                    xpp.nextEvent();
                    fontSelector = xpp.getText();
                } else if (tag.equals("selectedfont")) {
                    xpp.nextEvent();
                    selectedFontSelector = xpp.getText();
                } else if (tag.equals("style")) {
                    styles = parseStyles(xpp);
                }
            }
            eventType = xpp.nextEvent();
        }
        return new BitmapStyleItem(styles, cs, fontSelector, selectedFontSelector, content);
    }

    /**
     * src, srcselected and output fill the image's normal source, selected source and output path;
     * the selected source stays null when absent, while the other two default to empty text.
     */
    private static ImageLink parseImage(Scene target, XmlReader xpp) throws ProcessException, IOException {
        String tag;
        int eventType;
        eventType = xpp.nextEvent();

        ContentCommand cs = null;
        String content = "";
        String selectedContent = null;
        String realPath = "";
        Hashtable styles = new Hashtable();
        while (!(eventType == 3 && xpp.getName().equals("image"))) {
            if (2 == eventType) {
                tag = xpp.getName();
                if (tag.equals("src")) {
                    xpp.nextEvent();
                    content = xpp.getText();
                } else if (tag.equals("srcselected")) {
                    xpp.nextEvent();
                    selectedContent = xpp.getText();
                } else if (tag.equals("output")) {
                    xpp.nextEvent();
                    realPath = xpp.getText();
                } else if (tag.equals("command")) {
                    cs = target.parseCommand(xpp);
                } else if (tag.equals("style")) {
                    styles = parseStyles(xpp);
                }
            }
            eventType = xpp.nextEvent();
        }
        return new ImageLink(styles, content, selectedContent, realPath, cs);
    }

    /**
     * Turns each child tag into a name-to-text entry, so a child named align with text center maps
     * align to center; a repeated tag keeps its last value.
     */
    private static Hashtable parseStyles(XmlReader xpp) throws ProcessException, IOException {
        String tag;
        int eventType;
        eventType = xpp.nextEvent();
        Hashtable styles = new Hashtable();
        while (!(eventType == 3 && xpp.getName().equals("style"))) {
            if (2 == eventType) {
                tag = xpp.getName();
                xpp.nextEvent();
                styles.put(tag, xpp.getText());
            }
            eventType = xpp.nextEvent();
        }
        return styles;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public Vector getItems() {
        return this.items;
    }

    /**
     * Moves the selection one step and relayouts, so that the focused box's bounds can be handed
     * back. At either end, or with no selectable items, nothing changes and false is returned;
     * with nothing selected, the first step picks an end as the comment below describes.
     */
    public boolean handleNavigation(int action, int width, int height, int[] focusBox) {
        boolean relayoutNeeded = false;

        if (selectableCount > 0) {
            // With nothing selected, down or right selects the first selectable item and up or
            // left the last one.
            if (selectedIndex == -1) {
                if (action == Canvas.DOWN || action == Canvas.RIGHT) {
                    this.selectedIndex = 0;
                } else {
                    this.selectedIndex = selectableCount - 1;
                }
                relayoutNeeded = true;
            } else if ((action == Canvas.DOWN || action == Canvas.RIGHT) && selectedIndex < selectableCount - 1) {
                selectedIndex++;
                relayoutNeeded = true;
            } else if ((action == Canvas.UP || action == Canvas.LEFT) && selectedIndex > 0) {
                selectedIndex--;
                relayoutNeeded = true;
            }
        }

        // The bounds are copied into focusBox as x, y, width and height only when relayout runs
        // with a positive width, so focusBox needs at least four entries.
        if (relayoutNeeded && width > 0) {
            if (width == 0) {
                width = 1;
            }

            relayout(width);
            focusBox[0] = focusX;
            focusBox[1] = focusY;
            focusBox[2] = focusWidth;
            focusBox[3] = focusHeight;
        }
        return relayoutNeeded; // Is a relayout needed
    }

    /**
     * Only the index is reset; the focus flags on items change at the next relayout.
     */
    public void clearSelection() {
        this.selectedIndex = -1;
    }

    public ContentCommand getSelectedCommand() {
        // Selectable items are counted in list order, to match the index relayout uses.
        int selectIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            Component co = (Component) items.elementAt(i);
            if (co.isSelectable()) {
                if (selectedIndex == selectIndex) {
                    return co.getCommand();
                }
                selectIndex++;
            }
        }
        // Reached when selectedIndex is -1 or lies beyond the last selectable item.
        return null;
    }

    /**
     * Uses the same counting as getSelectedCommand; returns null when nothing is selected or the
     * index lies past the last selectable item.
     */
    public Component getSelectedItem() {
        int selectIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            Component co = (Component) items.elementAt(i);
            if (co.isSelectable()) {
                if (selectedIndex == selectIndex) {
                    return co;
                }
                selectIndex++;
            }
        }
        return null;
    }

    public void addListener(Updatable l) {
        this.listeners.addElement(l);
    }

    /**
     * Calls update on each listener on the calling thread, in the order the listeners were added.
     */
    public void notifyListeners() {
        if (listeners == null) {
            return;
        }
        Enumeration e = listeners.elements();
        while (e.hasMoreElements()) {
            Updatable l = (Updatable) e.nextElement();
            l.update();
        }
    }

    /**
     * True if at least one flushed box reports itself active; every box is asked rather than
     * stopping at the first.
     */
    public boolean anyBoxActive() {
        boolean active = false;
        synchronized (laidOutBoxes) {
            Enumeration e = laidOutBoxes.elements();
            while (e.hasMoreElements()) {
                LayoutBox boxLayout = (LayoutBox) e.nextElement();
                active |= boxLayout.isActive();
            }
            e = null;
        }
        return active;
    }

    /**
     * Unregisters from the image cache, empties and releases the items and boxes, and drops the
     * listeners; the disposed flag turns a second call and any later relayout into no-ops.
     */
    public void dispose() {
        if (disposed) {
            return;
        }
        ImageCache.removeObserver(this);
        synchronized (items) {
            disposed = true;
            // Release constructed items from memory
            while (items.size() > 0) {
                Object x = items.elementAt(0);
                items.removeElementAt(0);
                if (x instanceof Component) {
                    Component icx = (Component) x;
                    icx.clearAttributes();
                }
            }
        }

        synchronized (laidOutBoxes) {
            clearLayoutBoxes();
        }

        if (listeners != null) {
            listeners.removeAllElements();
        }
        listeners = null;
        if (pendingItems != null) {
            pendingItems.removeAllElements();
        }
        // Only a hint to the VM to reclaim the released objects.
        System.gc();

    }

    /**
     * Releases each box in both the pending and the flushed lists; relayout and dispose call this
     * while holding the laidOutBoxes lock.
     */
    private void clearLayoutBoxes() {
        synchronized (pendingBoxes) {
            while (pendingBoxes.size() > 0) {
                Object o = pendingBoxes.elementAt(0);
                pendingBoxes.removeElementAt(0);
                if (o instanceof LayoutBox) {
                    LayoutBox boxLayout = (LayoutBox) o;
                    boxLayout.release();
                }
            }
        }
        synchronized (laidOutBoxes) {
            while (laidOutBoxes.size() > 0) {
                Object o = laidOutBoxes.elementAt(0);
                laidOutBoxes.removeElementAt(0);
                if (o instanceof LayoutBox) {
                    LayoutBox boxLayout = (LayoutBox) o;
                    boxLayout.release();
                }
            }
        }
    }

    /**
     * Tells each component it is hidden and stops image cache notifications, while leaving the
     * list itself unchanged.
     */
    public void resetItems() {
        ImageCache.removeObserver(this);
        synchronized (items) {
            Enumeration e = items.elements();
            while (e.hasMoreElements()) {
                Object x = e.nextElement();
                if (x instanceof Component) {
                    Component icx = (Component) x;
                    icx.onHide();
                }
            }
        }
    }

    /**
     * Passes the masking setting to each WrappedTextItem; other components are left alone.
     */
    public void setMasking(boolean masked, boolean showLastChar) {
        synchronized (items) {
            Enumeration e = items.elements();
            while (e.hasMoreElements()) {
                Object x = e.nextElement();
                if (x instanceof WrappedTextItem) {
                    WrappedTextItem wia = (WrappedTextItem) x;
                    wia.setMasking(masked, showLastChar);
                }
            }
        }
    }

    /**
     * Clamps the cursor to 0..totalLength from the last relayout: with totalLength 8 and cursor 6,
     * an offset of 5 gives 8 and an offset of -10 gives 0.
     */
    public void moveCursor(int offset) {
        cursorPosition += offset;
        if (cursorPosition > totalLength) {
            cursorPosition = totalLength;
        }
        if (cursorPosition < 0) {
            cursorPosition = 0;
        }
        notifyListeners();
    }

    /**
     * For an empty list, one empty medium text item is added so that insertChar finds an item to
     * edit.
     */
    public void resetCursor() {
        this.cursorPosition = 0;
        if (items.size() == 0) {
            items.addElement(new WrappedTextItem(new Hashtable(), "", "medium"));
        }
    }

    public void showCaret() {
        caretShown = true;
    }

    public void hideCaret() {
        caretShown = false;
    }

    /** A list shows over the text (TypeaheadList): the caret goes until hide(). */
    public void show() {
        caretShown = false;
        notifyListeners();
    }

    /** The list is closed: the caret is back. */
    public void hide() {
        caretShown = true;
        notifyListeners();
    }

    /**
     * Finds the item at cursorPosition by subtracting item lengths until the count goes negative,
     * with the last match winning. With lengths 3 and 5, cursor 4 picks the second item at offset
     * 1, and cursor 3 also picks the second at offset 0, because that item matches after the
     * first.
     */
    public void insertChar(char c) {
        int tempCursor = this.cursorPosition;
        synchronized (items) {
            Component selectedObject = null;
            int focussedIndex = 0;
            for (int i = 0; i < items.size() && tempCursor >= 0; i++) {
                Object o = items.elementAt(i);
                if (o instanceof Component) {
                    Component ix = (Component) o;
                    if (ix.getLength() >= tempCursor) {
                        selectedObject = ix; // Guess we found the right object to edit
                        focussedIndex = tempCursor;
                    }
                    tempCursor -= ix.getLength();
                }
            }
            // Fall back to a neighbouring item when the found one is not editable
            if (!(selectedObject instanceof Editable)) {
                int focussedObjectIndex = this.items.indexOf(selectedObject);
                // An offset of 0 falls back to the item before, at its end; otherwise the item
                // after is used, at its start.
                if (focussedObjectIndex > 0 && focussedIndex == 0) {
                    selectedObject = (Component) (this.items.elementAt(focussedObjectIndex - 1));
                    focussedIndex = selectedObject.getLength();
                } else if (focussedObjectIndex < items.size() - 1) {
                    selectedObject = (Component) items.elementAt(focussedObjectIndex + 1);
                    focussedIndex = 0;
                }
            }


            // Insert the character at the right position
            if (selectedObject instanceof Editable) {
            	// When a cap is set and the text item is already full, the character is dropped
            	// and listeners are not told.
            	if (maxLength > 0 && selectedObject instanceof WrappedTextItem && ((WrappedTextItem)selectedObject).text.length() >= maxLength) {
            		return;
            	}
                Editable ii = (Editable) selectedObject;
                ii.insertChar(c, focussedIndex);
                this.cursorPosition++;
            } else {
                // With no editable item near the cursor, the character becomes a new medium text
                // item that insertItem places and counts into the cursor.
                insertItem(new WrappedTextItem(new Hashtable(), c + "", "medium"));
            }
        }
        notifyListeners();
    }

    /**
     * Inserts an InlineStyle break at the cursor and moves the cursor one step past it. The lookup
     * stops once the count reaches 0, so at a boundary the earlier item wins: lengths 3 and 5 with
     * cursor 3 pick the first item at offset 3. At cursor 0 no item is found, indexOf gives -1,
     * and the last branch puts an empty text item and the break at the front.
     */
    public void insertNewline() {
        int tempCursor = this.cursorPosition;
        synchronized (items) {
            Component selectedObject = null;
            int focussedIndex = 0;
            for (int i = 0; i < items.size() && tempCursor > 0; i++) {
                Object o = items.elementAt(i);
                if (o instanceof Component) {
                    Component ix = (Component) o;
                    if (ix.getLength() >= tempCursor) {
                        selectedObject = ix; // Guess we found the right object to edit
                        focussedIndex = tempCursor;
                    }
                    tempCursor -= ix.getLength();
                }
            }

            boolean glue = true;
            int focussedObjectIndex = this.items.indexOf(selectedObject);
            // Insert the line break at the cursor position
            if (selectedObject instanceof Editable) {
                if (focussedObjectIndex == -1) {
                    focussedObjectIndex = 0;
                }
                // Mid-item, the item is split, and the break and then the part that split returns
                // are inserted right after it.
                if (focussedIndex > 0 && focussedIndex < selectedObject.getLength()) {
                    Editable split = ((Editable) selectedObject).split(focussedIndex);
                    items.insertElementAt(new InlineStyle(), focussedObjectIndex + 1);
                    items.insertElementAt(split, focussedObjectIndex + 2);
                    this.cursorPosition++;
                } else if (focussedIndex == 0) {
                    // insert before object
                    items.insertElementAt(new InlineStyle(), focussedObjectIndex);
                    // The empty text item is inserted at the same index after the break, so the
                    // order becomes empty text, break, then the item.
                    if (glue) {
                        items.insertElementAt(new WrappedTextItem(new Hashtable(), "", "medium"), focussedObjectIndex);
                    }
                    this.cursorPosition++;
                } else {
                    // At the item's end the break follows it, and if the break is now the last
                    // entry, an empty text item is appended after it.
                    items.insertElementAt(new InlineStyle(), focussedObjectIndex + 1);
                    if (focussedObjectIndex == items.size() - 2) {
                        items.addElement(new WrappedTextItem(new Hashtable(), "", "medium"));
                    }
                    this.cursorPosition++;
                }
            } else {
                // The break goes after the found item; at cursor 0, or after a break or clean
                // item, an empty text item is placed between them.
                items.insertElementAt(new InlineStyle(), focussedObjectIndex + 1);
                if (this.cursorPosition == 0 || selectedObject instanceof InlineStyle || selectedObject instanceof CleanItem) {
                    items.insertElementAt(new WrappedTextItem(new Hashtable(), "", "medium"), focussedObjectIndex + 1);
                }
                if (focussedObjectIndex == items.size() - 2) {
                    items.addElement(new WrappedTextItem(new Hashtable(), "", "medium"));
                }
                this.cursorPosition++;
            }
        }
        notifyListeners();
    }

    /**
     * Places a component at the cursor the same way insertNewline places a break, then moves the
     * cursor by the component's length.
     */
    public void insertItem(Component item) {
        int tempCursor = this.cursorPosition;
        synchronized (items) {
            Component selectedObject = null;
            int focussedIndex = 0;
            for (int i = 0; i < items.size() && tempCursor > 0; i++) {
                Object o = items.elementAt(i);
                if (o instanceof Component) {
                    Component ix = (Component) o;
                    if (ix.getLength() >= tempCursor) {
                        selectedObject = ix; // Guess we found the right object to edit
                        focussedIndex = tempCursor;
                    }
                    tempCursor -= ix.getLength();
                }
            }

            boolean glue = true;
            int focussedObjectIndex = this.items.indexOf(selectedObject);
            // Insert the item at the cursor position
            if (selectedObject instanceof Editable) {
                if (focussedObjectIndex == -1) {
                    focussedObjectIndex = 0;
                }
                // Mid-item, the new component goes between the item and the part that split
                // returns.
                if (focussedIndex > 0 && focussedIndex < selectedObject.getLength()) {
                    Editable split = ((Editable) selectedObject).split(focussedIndex);
                    items.insertElementAt(item, focussedObjectIndex + 1);
                    items.insertElementAt(split, focussedObjectIndex + 2);
                    this.cursorPosition += item.getLength();
                } else if (focussedIndex == 0) {
                    // insert before object
                    items.insertElementAt(item, focussedObjectIndex);
                    if (glue) {
                        items.insertElementAt(new WrappedTextItem(new Hashtable(), "", "medium"), focussedObjectIndex);
                    }
                    this.cursorPosition += item.getLength();
                } else {
                    items.insertElementAt(item, focussedObjectIndex + 1);
                    if (focussedObjectIndex == items.size() - 2) {
                        items.addElement(new WrappedTextItem(new Hashtable(), "", "medium"));
                    }
                    this.cursorPosition += item.getLength();
                }
            } else {
                items.insertElementAt(item, focussedObjectIndex + 1);
                if (this.cursorPosition == 0 || selectedObject instanceof InlineStyle || selectedObject instanceof CleanItem) {
                    items.insertElementAt(new WrappedTextItem(new Hashtable(), "", "medium"), focussedObjectIndex + 1);
                }
                if (focussedObjectIndex == items.size() - 2) {
                    items.addElement(new WrappedTextItem(new Hashtable(), "", "medium"));
                }
                this.cursorPosition += item.getLength();
            }
        }
        notifyListeners();
    }

    /**
     * Only LEFT is acted on, and it deletes before the cursor.
     */
    public void handleEvent(int action) {
        if (action == Canvas.LEFT) {
            deleteChar();
        }
    }

    /**
     * Delete a character at the cursor position
     */
    private void deleteChar() {
        // At the start there is nothing before the cursor to delete.
        if (cursorPosition == 0) {
            return;
        }
        int tempCursor = this.cursorPosition;
        synchronized (items) {
            Component focussedObject = null;
            Component lastCoItem = null;
            int focussedIndex = 0;
            // Uses the same lookup as insertNewline: lengths 3 and 5 with cursor 3 pick the first
            // item at offset 3.
            for (int i = 0; i < items.size() && tempCursor > 0; i++) {
                Object o = items.elementAt(i);
                if (o instanceof Component) {
                    Component ix = (Component) o;
                    if (ix.getLength() >= tempCursor) {
                        if (tempCursor == 0) {
                            focussedObject = lastCoItem; // Guess we found the right object to edit
                            focussedIndex = focussedObject.getLength();
                        } else {
                            focussedObject = ix;
                            focussedIndex = tempCursor;
                        }
                    }
                    tempCursor -= ix.getLength();
                    lastCoItem = ix;
                }
            }
            if (focussedObject instanceof Editable) {
                // Use the editable interface
                Editable ii = (Editable) focussedObject;
                ii.deleteChar(focussedIndex);
                cursorPosition--;
            } else {
                // A non-editable item is removed whole, with its attributes cleared, and counts as
                // one cursor step; if it had no length, deleteChar runs again from the new cursor.
                this.items.removeElement(focussedObject);
                focussedObject.clearAttributes();

                cursorPosition--;
                if (focussedObject.getLength() == 0) {
                    deleteChar();
                }
            }
            focussedObject = null; // Not needed, just to make sure
        }
        notifyListeners();
    }

    /**
     * Joins each item's own toString in list order.
     */
    public String toString() {
        String mix = "";
        synchronized (items) {
            Enumeration e = items.elements();
            while (e.hasMoreElements()) {
                Object mi = e.nextElement();
                mix += mi.toString();
            }
        }
        return mix;
    }

    /**
     * Removes amount entries starting at index; later entries shift down, so the same index is
     * removed each time, and removing 2 at index 1 from [A, B, C, D] leaves [A, D]. An index or
     * amount past the end makes Vector throw ArrayIndexOutOfBoundsException.
     */
    public void removeItems(int index, int amount) {
        synchronized (items) {
            // the selectable rank of the removed items: the selectable items before index
            int rank = 0;
            for (int i = 0; i < index; i++) {
                if (((Component) items.elementAt(i)).isSelectable()) {
                    rank++;
                }
            }
            for (int i = 0; i < amount; i++) {
                Object o = items.elementAt(index);
                if (o instanceof Component) {
                    Component mi = (Component) o;
                    if (mi.isSelectable()) {
                        selectableCount--;
                        // The selection moves back when a selectable item before it, by rank, is
                        // removed.
                        if (selectedIndex > rank) {
                        	selectedIndex--;
                        }
                    }
                    mi.clearAttributes();
                }
                items.removeElementAt(index);
            }
        }
        notifyListeners();
    }

    /**
     * Offers the matcher to each Focusable item in list order and stops at the first one that
     * accepts; when none accepts, lastKeyHandled holds the last refusal.
     */
    public boolean accept(TextMatcher matcher) {
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            if (o instanceof Focusable) {
                Focusable h = (Focusable) o;
                lastKeyHandled = h.accept(matcher);
                if (lastKeyHandled) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean getLastKeyHandled() {
        return lastKeyHandled;
    }

	/**
	 * insertChar reads this; a positive value caps the length of the text item being edited.
	 */
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public int getCursorPosition() {
		return cursorPosition;
	}

}
