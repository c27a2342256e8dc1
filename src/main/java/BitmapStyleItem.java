import java.util.Hashtable;

/**
 * <p>Description: Text item that switches to a selected bitmap when focused.</p>
 */
public class BitmapStyleItem extends WrappedTextItem
{
    public ContentCommand style;
    public String label;
    public Bitmap defaultImage;
    public Bitmap selectedImage;
    
    /**
     * The focused bitmap is loaded from "/<imageUrl>.bmf"; the unfocused one is the font set by
     * the superclass.
     */
    public BitmapStyleItem(Hashtable attribs, ContentCommand lyr, String title, String imageUrl, String text)
    {
        super(attribs, text, title);
        this.style = lyr;
        this.defaultImage = this.font;
        // bitmap used while focused; without a selected font the default one stays
        this.selectedImage = (imageUrl != null) ? Bitmap.load("/"+imageUrl+".bmf") : this.font;
    }

    public ContentCommand getCommand()
    {
        return style;
    }

    /**
     * true selects the focused bitmap and false restores the default one.
     */
    public void setFocus(boolean clear)
    {
        focused = clear;
        if (clear == true)
        {
            font = this.selectedImage;
        }
        else
            font = this.defaultImage;
    }

    public boolean isSelectable()
    {
        return true;
    }

    public void clearAttributes()
    {
        super.clearAttributes();
        this.style = null;
        this.label=null;
        this.defaultImage= null;
        this.selectedImage=null;
    }
}
