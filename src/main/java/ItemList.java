/*
 * Builds an implicit list screen from a Vector of ImplicitListItem objects, one ChoiceElement per
 * item, with the element style chosen from the compact flag, whether the item has an icon, and the
 * item's own style. Row icons follow the selection: showNotify refreshes every row, while key and
 * pointer handlers call updateSelection, which refreshes only the previously and newly selected
 * rows and remembers the selection in selectedIndex. The select command runs the selected item's
 * action through the command listener or the browser. showNotify, the event handlers,
 * commandAction and dispose all read items, so setItems has to run first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * List screen whose entries are built from ImplicitListItem objects (ImplicitListScene).
 */
public class ItemList extends ListScreen
{

    /**
     * Holds the Vector passed to setItems; list row i corresponds to element i.
     */
    public Vector items;

    public M2Active browser;

    public Scene commandListener;

    /**
     * Picks the compact or the plain set of default styles in setItems.
     */
    public boolean compact;


	/**
	 * Row whose icon was last refreshed for the selected state; -1 until showNotify records the
	 * first selection.
	 */
	private int selectedIndex = -1;


    public ItemList( Scene cl, M2Active browser )
    {
    	super("", Choice.IMPLICIT, StyleRegistry.LIST_STYLE);
        this.browser = browser;
        this.commandListener = cl;
        this.compact = false;
    }

    /**
     * Uses the compact list style and, through the compact flag, the compact item styles.
     */
    public ItemList( Scene cl, M2Active browser, boolean compact )
    {
    	super("", Choice.IMPLICIT, StyleRegistry.LIST_STYLE_COMPACT);
        this.browser = browser;
        this.commandListener = cl;
        this.compact = true;
    }

    /**
     * Appends one ChoiceElement per ImplicitListItem, in the same order, so list indexes match
     * indexes into items. Calling it twice appends a second set of elements.
     */
    public void setItems( Vector items )
    {
        this.items = items;
        
        for ( int i = 0; i < items.size(); i++ )
        {
            ImplicitListItem li = (ImplicitListItem) items.elementAt( i );
            li.setOwner(this);
            
            ChoiceElement el;

            if ( compact )
            {
            	// Items without an icon use their style as the element's style when present; items
            	// with an icon take the Style returned by getObject(-1). Otherwise a compact
            	// or plain default style is used, with or without an icon.
            	if (!hasIcon(li)) {
            		if (li.style != null) {
            			el = new ChoiceElement( li.line.text, null, Choice.IMPLICIT, li.style );
            		}
            		else {
            			el = new ChoiceElement( li.line.text, null, Choice.IMPLICIT, StyleRegistry.ITEM_STYLE );
            		}
            	}
            	else {
            		if (li.style != null && li.style.getObject(-1) != null) {
            			Style iconObj = (Style) li.style.getObject(-1);
             			el = new ChoiceElement( li.line.text, null, Choice.IMPLICIT, iconObj );
            		}
            		else {
            			el = new ChoiceElement( li.line.text, null, Choice.IMPLICIT, StyleRegistry.ITEM_STYLE_ICON );
            		}
            	}
            }
            else
            {
                if ( !hasIcon(li) )
                {
                	if (li.style != null) {
                		el = new ChoiceElement( li.line.text, null, Choice.IMPLICIT, li.style );
                	}
                	else {
                		el = new ChoiceElement( li.line.text, null, Choice.IMPLICIT, StyleRegistry.ITEM_STYLE_PLAIN );
                	}
                }
                else {
                	if (li.style != null && li.style.getObject(-1) != null) {
                		Style iconObj = (Style) li.style.getObject(-1);
                		el = new ChoiceElement( li.line.text, null, Choice.IMPLICIT, iconObj );
                	}
                	else {
                		el = new ChoiceElement( li.line.text, null, Choice.IMPLICIT, StyleRegistry.ITEM_STYLE_PLAIN_ICON );
                	}
                }
            }
            // A text colour of -1 and null backgrounds keep the element's default colors; the
            // line's color holds its colour (see Scene.parseText).
            if ( li.line.color != -1 )
            {
                el.setTextColor( li.line.color );
            }

            // notSelBackground becomes the row's normal background, while selBackground further
            // down is used only while the row is selected.
            if ( li.notSelBackground != null )
            {
                el.setBackground( li.notSelBackground );
            }
            if ( li.line.font != null )
            {
                el.setRowFont(li.line.font );
            }

            if ( li.line.bitmapFont != null )
            {
                el.setRowTextStyle( li.line.bitmapFont );
            }
            
            if ( li.selBackground != null )
            {
                el.setRowSelectedBackground( li.selBackground );
            }

            // Appending in loop order is what keeps list indexes aligned with items.
            this.append( el );
        }
    }

    /** True when the item has an image or sprite for either state. */
    private static boolean hasIcon( ImplicitListItem li )
    {
        // Only decides which icon style variant setItems picks; the image or sprite itself is
        // attached later by updateItem.
        return li.notSelImage != null || li.notSelSprite != null || li.selImage != null || li.selSprite != null;
    }

    public void showNotify()
    {
        super.showNotify();
        // Runs after super.showNotify so every row's icon matches the selection the list currently
        // has.
        for ( int i = 0; i < items.size(); i++ )
            updateItem( i, (ImplicitListItem) items.elementAt( i ) );

        // Recording the selection here lets updateSelection detect the first change after the
        // screen appears.
        selectedIndex = getSelectedRow();
    }

    /**
     * For the selected row the selected image wins over the selected sprite; other rows use the
     * not-selected image, then sprite; with neither, both are cleared so an icon from the other
     * state does not remain.
     */
    private void updateItem( int i, ImplicitListItem li )
    {
    	// This local selection shadows the field, so the comparison uses the list's current
    	// selection, not the last refreshed one.
    	int selectedIndex = getSelectedRow();
        ChoiceElement el = getItem( i );
        if ( selectedIndex == i )
        {
            if ( li.selImage != null )
            {
                el.setImage( li.selImage );
            }
            else if ( li.selSprite != null )
            {
                el.setSprite( li.selSprite, -1 );
            }
            else
            {
                el.setImage( (Image) null );
                el.setSprite( (Sprite) null,  -1);
            }

        }
        else
        {
            if ( li.notSelImage != null )
            {
                el.setImage( li.notSelImage );
            }
            else if ( li.notSelSprite != null )
            {
                el.setSprite( li.notSelSprite, -1 );
            }
            else
            {
                el.setImage( (Image) null );
                el.setSprite( (Sprite) null, -1 );
            }
        }

    }

    public boolean commandAction( Command c, Displayable d )
    {
        if ( c == SELECT_COMMAND )
        {
        	int selectedIndex = getSelectedRow();
            // The selected row is used directly as an index into items, relying on rows and items
            // being aligned by setItems.
            ImplicitListItem li = (ImplicitListItem) items.elementAt( selectedIndex );
            if ( null != li.action )
            {
                if (li.action instanceof ContentCommand) {
                    this.commandListener.commandAction((ContentCommand) li.action, this);
                }
                else if ( ((String)li.action).startsWith( "cmd://" ) )
                {
                    this.browser.handleCommand( ((String)li.action).substring( "cmd://".length() ) );
                }
                else
                {
                    this.browser.loadUrl( (String)li.action );
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Lets the command listener handle the pointer press first, then the list.
     */

    public boolean onPointerPressed(final int x, final int y)
    {
        // The command listener sees the press coordinates first; the list only handles the press
        // when the listener declines it.
        boolean handled = this.commandListener.handleKey(x,y);
        if (false == handled)
            handled = super.onPointerPressed( x, y );
        // the rows' images follow the new selection
        updateSelection();
        return handled;
    }

    /**
     * Does nothing unless the selection moved; moving from row 2 to row 3 refreshes exactly rows 2
     * and 3 and then stores 3.
     */
    private void updateSelection() {
    	int selectedIndex = getSelectedRow();
        if (selectedIndex != this.selectedIndex) {
        	// Bounds are checked against items.size(), and only entries inside them are
        	// refreshed.
        	if (this.selectedIndex >= 0 && this.selectedIndex < items.size()) {
        		updateItem(this.selectedIndex, (ImplicitListItem)items.elementAt(this.selectedIndex));
        	}
        	if (selectedIndex >= 0 && selectedIndex < items.size()) {
        		updateItem(selectedIndex, (ImplicitListItem)items.elementAt(selectedIndex));
        	}
        	this.selectedIndex = selectedIndex;
        }
    }

	public void keyPressed(int keyCode) {
		// The superclass moves the selection first, so updateSelection afterwards sees the new
		// row.
		super.keyPressed(keyCode);

		updateSelection();
	}

    public void keyRepeated(int keyCode) {
    	// Same order as keyPressed, so held keys that scroll the list keep the icons in step.
    	super.keyRepeated(keyCode);
    	
    	updateSelection();
    }

    /**
     * Disposes every item and drops items, so none of the methods that read items can be used
     * after this.
     */
    public void dispose()
    {
        this.browser = null;
        this.commandListener = null;
        for ( int i = 0; i < items.size(); i++ )
            ((ImplicitListItem) items.elementAt( i )).dispose();
        items = null;
        super.releaseCore();
    }
}
