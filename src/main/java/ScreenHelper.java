/*
 * Static helpers that, apart from two, forward each call to the same-named method of the given
 * ContentForm, Item or TextInput. The private constructor means the class is never instantiated.
 */
import javax.microedition.lcdui.Command;

public final class ScreenHelper
{
    private ScreenHelper()
    {
    }

    public static int getSelectedIndex(ContentForm screen)
    {
        // Returns -1 when the form has no items collection, and otherwise the collection's own
        // selected index.
        return screen.items != null ? screen.items.getSelectedIndex() : -1;
    }

    public static Item getCurrent(ContentForm screen)
    {
        return screen.getCurrent();
    }

    public static void setStyle(ContentForm screen, Style style)
    {
        screen.setStyle(style);
    }

    public static Style getStyle(ContentForm screen)
    {
        // Reads the style field directly instead of calling a getter.
        return screen.style;
    }
    
    public static boolean handleKey(Item screen, int keyCode, int gameAction)
    {
    	return screen.handleKeyEvent(keyCode, gameAction);
    }

    public static void moveTo(TextInput screen, int value)
    {
    	screen.moveTo(value);
    }
    
    public static void setCommands(Command cancel, Command options, ContentForm screen)
    {
    	screen.setCommands(cancel, options);
    }
    
    public static void setCommands(Command cancel, Command options, ContentForm screen,Style style)
    {
        screen.setCommands(cancel, options, style);
    }
    
    public static void refresh(ContentForm item)
    {
    	item.refresh();
    }
    
    public static void setMode(ContentForm item, int mode)
    {
    	// The mode value is passed on as the form's focused index.
    	item.setFocusedIndex(mode);
    }
    
    public static void attachItem(ContentForm item, Item labeledItem)
    {
    	item.attachItem(labeledItem);
    }
}
