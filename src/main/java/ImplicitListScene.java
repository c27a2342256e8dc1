/*
 * Builds a list scene from XML. The title, the list type and a series of list items are parsed
 * into fields. Once parsing ends, the items are placed in an ItemList, which becomes the scene's
 * screen. The type element decides which ItemList is made, and without a recognised type onParsed
 * fails. Commands go to the list first and reach the base scene only when the list leaves them
 * unhandled.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class ImplicitListScene extends Scene implements CommandListener {
    public ItemList listView;

    /**
     * ImplicitListItem rows in document order; rows missing text or an action are never added.
     */
    public Vector items = new Vector();

    public String title = null;

    public ImplicitListScene(ResponseHandler responsehandler, String url, M2Active m2active) throws ProcessException, IOException {
        super(responsehandler, url, m2active);
    }

    /**
     * Dispatches on the element name; anything not specific to list scenes falls through to Scene.
     */
    public void parseElement(XmlReader reader) throws ProcessException, IOException {
        if (reader.getName().equals("implicitlistitem")) {
            ImplicitListItem item = parseListItem(reader);
            if (item != null) {
                items.addElement(item);
            }
        } else if (reader.getName().equals("title")) {
            // title, type and style take the text of the next event as their value.
            reader.next();
            title = reader.getText();
        } else if (reader.getName().equals("type")) {
            reader.next();
            String type = reader.getText();
            // menu and general are the only accepted types; any other value leaves listView null.
            if (type.equals("menu")) {
                listView = new ItemList(this, owner, true);
            } else if (type.equals("general")) {
                listView = new ItemList(this, owner);
            }
        } else {
            super.parseElement(reader);
        }
    }

    public void onParsed(FormItem item) throws ProcessException, IOException {
        // A scene whose type was missing or unknown is rejected here with ProcessException.
        if (listView != null) {
            if (null != title) {
                listView.setTitle(title);
            }
            listView.setItems(items);
            screen = listView;

            super.onParsed(item);
            pending = true;
        } else {
            throw new ProcessException("Invalid implicitlistscene");
        }
    }

    /**
     * Reads child elements until the END_TAG of this element arrives. Elements are handled
     * only on a START_TAG.
     */
    private ImplicitListItem parseListItem(XmlReader reader) throws ProcessException, IOException {
        Object action = null;
        ImplicitListItem item = null;
        boolean notSelAnimated = false;
        int notSelInterval = 0;
        // Frame counts stay -1 and intervals stay 0 unless the element carries sprite set to true.
        int notSelFrames = -1;
        String notSelImageUrl = null;

        String selImageUrl = null;
        boolean selAnimated = false;
        int selInterval = 0;
        int selFrames = -1;

        StyledText line = null;
        Colour notSelBackground = null;
        Colour selBackground = null;
        String styleName = null;

        int next = reader.next();
        while (next != XmlReader.END_TAG || !reader.getName().equals("implicitlistitem")) {
            if (XmlReader.START_TAG == next) {
                if (reader.getName().equals("line")) {
                    line = parseText(reader);
                } else if (reader.getName().equals("url")) {
                    reader.next();
                    // url and command both set action, so whichever comes later in the item wins.
                    action = reader.getText();
                } else if (reader.getName().equals("notselimg")) {
                    notSelAnimated = readBoolAttr(reader, "sprite");
                    if (notSelAnimated) {
                        notSelInterval = readIntAttr(reader, "interval");
                        notSelFrames = readIntAttr(reader, "frames");
                    }

                    reader.next();
                    notSelImageUrl = reader.getText();
                } else if (reader.getName().equals("selimg")) {
                    selAnimated = readBoolAttr(reader, "sprite");
                    if (selAnimated) {
                        selInterval = readIntAttr(reader, "interval");
                        selFrames = readIntAttr(reader, "frames");
                    }

                    reader.next();
                    selImageUrl = reader.getText();
                } else if (reader.getName().equals("notselbgcolor")) {
                    notSelBackground = parseColor(reader);
                } else if (reader.getName().equals("selbgcolor")) {
                    selBackground = parseColor(reader);
                } else if (reader.getName().equals("interesting")) {
                    // The element's presence alone marks the item; its content is not read.
                    requiresAction = true;
                } else if (reader.getName().equals("style")) {
                    reader.next();
                    styleName = reader.getText();
                } else if (reader.getName().equals("command")) {
                    action = parseCommand(reader);
                } else {
                    // Unknown child elements are handed to the base scene parser.
                    super.parseElement(reader);
                }
            }
            next = reader.next();
        }

        // An item needs both a line and an action; otherwise null is returned and the scene drops
        // it. A style name, if given, is resolved through StyleRegistry and passed to the styled
        // constructor.
        if ((null != line) && (null != action) && (styleName == null)) {
            item = new ImplicitListItem(line, action, requiresAction,
                    notSelImageUrl, notSelAnimated, notSelInterval, notSelFrames,
                    selImageUrl, selAnimated, selInterval, selFrames,
                    notSelBackground, selBackground);
        } else if ((null != line) && (null != action)) {
            Style style = StyleRegistry.getStyle(styleName);
            item = new ImplicitListItem(line, action, requiresAction,
                    notSelImageUrl, notSelAnimated, notSelInterval, notSelFrames,
                    selImageUrl, selAnimated, selInterval, selFrames,
                    notSelBackground, selBackground, style);
        }

        // Reset so that the interesting mark of this item does not carry into the next one.
        requiresAction = false;
        return item;
    }

    public void commandAction(Command command, Displayable displayable) {
        // The list gets the first chance at a command; only commands it reports as unhandled reach
        // the base scene.
        if (!listView.commandAction(command, displayable)) {
            super.commandAction(command, displayable);
        }
    }

    public void dispose() {
        // listView is null when <type> was invalid
        if (listView != null) {
            listView.dispose();
        }
        listView = null;
        super.dispose();
    }

    public void releaseResources() {
    }
}
