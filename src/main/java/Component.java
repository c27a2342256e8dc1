/*
 * Abstract base for the content pieces that RichTextFlow lays out. Each subclass places itself
 * through handle, makes its own copy and reports its length. The defaults here give no selection,
 * no focus handling, empty show and hide hooks, no command and an empty string.
 */
import java.util.Hashtable;

public abstract class Component
{
    public boolean enabled;
    public Hashtable attributes;
    
    public boolean selected;
    public boolean focused;
    
    public Component()
    {
        enabled = false;
    }
    
    public void disable()
    {
        enabled = false;
    }
    
    public void enable()
    {
        enabled = true;
    }
    
    public abstract boolean handle( int availableWidth, int lineWidth, RichTextFlow flow );
    
    public abstract Component copy();
    
    public abstract int getLength();
    
    public boolean isEnabled()
    {
        return( enabled );
    }
    
    public Hashtable getAttributes()
    {
        return( attributes );
    }
        
    public void clearAttributes()
    {
        // Drops the whole table, so getAttributes returns null afterwards.
        attributes = null;
    }
    
    public boolean isSelectable()
    {
    	return( false );
    }
    
    public void setFocus( boolean enable )
    {
    }
    
    public void onHide()
    {
        
    }
    
    public void onShow()
    {
        
    }
    
    public ContentCommand getCommand()
    {
        return( null );
    }
    
    public String toString()
    {
    	return "" ;
    }
}
