import java.util.Hashtable;

/**
 * <p>Description: Text item that switches to a selected bitmap when focused.</p>
 */
public class BitmapStyleItem extends WrappedTextItem
{
    public ContentCommand command;
    public String label;
    public Bitmap defaultFont;
    public Bitmap selectedFont;
    
    /**
     * The focused bitmap is loaded from "/<selectedFontName>.bmf"; the unfocused one is the font set by
     * the superclass.
     */
    public BitmapStyleItem(Hashtable attribs, ContentCommand command, String fontName, String selectedFontName, String text)
    {
        super(attribs, text, fontName);
        this.command = command;
        this.defaultFont = this.font;
        // bitmap used while focused; without a selected font the default one stays
        this.selectedFont = (selectedFontName != null) ? Bitmap.load("/"+selectedFontName+".bmf") : this.font;
    }

    public ContentCommand getCommand()
    {
        return command;
    }

    /**
     * true selects the focused bitmap and false restores the default one.
     */
    public void setFocus(boolean focus)
    {
        focused = focus;
        if (focus == true)
        {
            font = this.selectedFont;
        }
        else
            font = this.defaultFont;
    }

    public boolean isSelectable()
    {
        return true;
    }

    public void clearAttributes()
    {
        super.clearAttributes();
        this.command = null;
        this.label=null;
        this.defaultFont= null;
        this.selectedFont=null;
    }
}
