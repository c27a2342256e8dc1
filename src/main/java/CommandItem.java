import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>Represents a unit of nested command.</p>
 * <p>If the item has child command items, the field <code>hasChildren</code> is set to true.</p>
 */
public class CommandItem extends IconItem {
    
	public final Command command;
	private FormItem subCommands;
	public boolean hasChildren;
	
	// settings
	private int indicatorWidth =5;// width & height defined by the indicator image or font height
	private int indicatorY;
	private int indicatorHeight = 5;
	private Image indicatorImage;
	
	private boolean opened;
	
	/**
	 * Creates a new command item.
	 * 
	 * @param command The command that should be invoked with this item
	 * @param parent The parent item
	 * @param config The configuration that should be used for this item
	 */
	public CommandItem(Command command, Item parent, Style config ) {

		super( null, command.getLabel(), null, config);
		this.mode = 3;

		this.command = command;
		this.parent = parent;
	}

    /**
     * Children are kept in ascending priority; a child with equal priority goes after the existing
     * ones.
     */
    public void addSubCommand( CommandItem pSub  )
    {   
    	boolean inserted = false;
    	if (this.subCommands != null) {
    		// insert sorted
    		int index = 0;
    		int prio = pSub.command.getPriority();
    		while (index < subCommands.size()) {
				if (((CommandItem)subCommands.getItem(index)).command.getPriority() > prio) {
					subCommands.insert(index, pSub);
					inserted = true;
					break;
				}
    			index++;
    		}
    		
    	} else {
            // Every depth case builds the same FormItem, so the null branch that uses parent.owner
            // never runs.
            int depth = getDepth();
            if( depth == 0 )
            {
                this.subCommands = new FormItem(true);
            }
            else if( depth == 1 )
            {
                this.subCommands = new FormItem(true);
            }
            else if( depth == 2 )
            {
                this.subCommands = new FormItem(true);
            }
            if( this.subCommands == null ) {
                this.subCommands = new FormItem(true, this.parent.owner);
            } else {
            	if (this.subCommands.owner == null) {
            		this.subCommands.owner = parent.owner; 
            	}
            }
            	
            
            // The first child only creates the list; the add below puts it in.
            this.hasChildren = true;
            this.subCommands.parent = this;    		
    	}
    	if (!inserted) {
    		this.subCommands.add( pSub );
    	}
    }
    
    
    /**
     * Retrieves the depth or nesting level of this item.
     * @return
     *          the number of parent items that are of type CommandItem,
     *          0 if there are none.
     */
    public int getDepth()
    {
        // Counts the CommandItem ancestors, skipping any other kind of item in between.
        Item p = this.parent;
        int depth = 0;
        while (p != null)
        {
            while( ! (p instanceof CommandItem) )
            {
                p = p.parent;
                if( p == null )
                {
                    return depth;
                }
            }
            if( p == null )
            {
                return depth;
            }
            p = p.parent;
            depth++;
        }
        return depth;
    }
    
	public void updateSize(int itemWidth, int itemHeight) {
		if (this.hasChildren) {
			// Indicator room is reserved before the parent class lays out, then added back to the
			// width. The height is reduced by indicatorWidth, which equals indicatorHeight when
			// both come from the font.
			itemWidth -= indicatorWidth + paddingHorizontal;
			itemHeight -= indicatorWidth + paddingHorizontal;
		}
		super.updateSize(itemWidth, itemHeight);
		if (this.hasChildren) {
			this.width += indicatorWidth + paddingHorizontal;
			
			// The indicator is centred vertically only when it fits; a taller indicator makes the
			// item grow to its height instead.
			if (this.indicatorHeight > this.height) {
				this.height = this.indicatorHeight;
			} else {
				this.indicatorY = (this.height - this.indicatorHeight) / 2;
			}
		}	
	}
	
	public void paintItem(int x, int y, int leftBorder, int rightBorder, Graphics g) {
		super.paintItem(x,y,leftBorder,rightBorder,g);
		if (this.hasChildren) {
			if (this.indicatorImage != null) {
				int indicatorY = this.indicatorImage.getHeight();
				g.drawImage(this.indicatorImage, rightBorder, y + ((this.height - indicatorY) / 2), Graphics.RIGHT |Graphics.TOP );
			} else {
				int nx = rightBorder - this.indicatorWidth;
				int ny = y + this.indicatorY;
				g.fillTriangle(nx,ny,rightBorder,ny + this.indicatorHeight / 2, nx, ny + this.indicatorHeight);
			}
			
			if (this.opened) {
				int oriY = y;
				x = g.getClipX();
				int clipWidth = g.getClipWidth();
				int maxWidth = clipWidth;
				int clipY = g.getClipY() - 1; // there's an 1 ugly px over the item...
				int clipHeight = g.getClipHeight();
				
				int itemWidth = this.subCommands.layoutWidth(maxWidth, maxWidth);
				int itemHeight = this.subCommands.itemHeight;
				
				
				int myRightBorder = rightBorder + paddingHorizontal;
							
				// The submenu goes right of the item if it fits in the clip; otherwise it is
				// shifted left to the clip edge, and as a last resort it is clamped to the clip's
				// left edge.
				if (myRightBorder + itemWidth < x + clipWidth) {
					// everything fine - render over the command item
				} else if (x + clipWidth - itemWidth > leftBorder + 10){
					// adjust rightBorder on the screen
					myRightBorder = x + clipWidth - (itemWidth + 1);
				} else {
					// adjust size, no choice, set x to clip x start. 
					myRightBorder = Math.max(leftBorder - itemWidth,x);
				}				
				
				// not enough room below: move up, but not above the clip area
				if (y + itemHeight > clipY + clipHeight) {
					// adjust y
					y -= (y + itemHeight - (clipY + clipHeight));
					if (y < clipY) {
						y = clipY;
					}
				}
				 
				// The offsets record where the submenu sits relative to this item.
				this.subCommands.offsetX = (myRightBorder - leftBorder);
				this.subCommands.offsetY = (y - oriY);
			
				// pre-render
				this.subCommands.setHeight(clipHeight);				
				// render subCommands over myRightBorder, y;
				this.subCommands.paint(myRightBorder, y, myRightBorder, myRightBorder + itemWidth, g );
			}
		}
	}
	
	public boolean handleKeyEvent(int keyCode, int gameAction) {
		// While open, LEFT closes the submenu, and any key it does not use also closes it; every
		// key is consumed.
		if (this.opened) {
			if ( gameAction == Canvas.LEFT) {
				this.setOpened(false);
			} else {
				
				if (!this.subCommands.handleKeyEvent(keyCode, gameAction)) {
					this.setOpened(false);
				}
				
			}
			return true;
			
		} else {
			// Mode 0 blocks opening the submenu and dispatching the command.
			if (this.hasChildren && this.mode != 0) {
				if (gameAction == Canvas.FIRE || gameAction == Canvas.RIGHT ) {
					this.setOpened(true);
					return true;
				}
			} else {
				// check for standard command
				if (gameAction == Canvas.FIRE && this.mode != 0 ) {
					ContentForm screen = getForm();
					// A null screen is only logged, and the key is left unhandled.
					if (screen == null) {
						Log.log("error", "de.enough.polish.ui.CommandItem", 334, "Unable to retrieve screen for " + this + ", parent=", parent);
						return false;
					}
					screen.fireCommand(this.command);
					return true;
				}
			}
		}
		
		return false;
	}
	
	public void setOpened(boolean value) {
		this.opened = value;
		
		// Opening needs subCommands to exist; only the close path checks for null.
		if (value) {
			this.subCommands.open(this.getX(),0);
		} else if (this.subCommands != null) {
            this.subCommands.setScrollOffset(0);
            this.subCommands.setFocusIndex(0);
        }
        
	}
	
	public void setForm(Style config) {
		super.setForm(config);
		if (this.hasChildren) {
			// load image...
			String filePath = config.getString(146);
			if (filePath != null ) {
				try {
					this.indicatorImage = StyleRegistry.loadImage(filePath, this, true);
					this.indicatorWidth = this.indicatorImage.getWidth();
					this.indicatorHeight = this.indicatorImage.getHeight();
				} catch (IOException e) {
					Log.log("error", "de.enough.polish.ui.CommandItem", 424, "Unable to load command-child-indicator[ " + filePath + "] ",e);
				}
			}
		}
		// Without an indicator image, a square of the font height is used.
		if (this.hasChildren && this.indicatorImage == null) {
			this.indicatorWidth = this.font.getHeight();
			this.indicatorHeight = this.indicatorWidth;
		}
		
		// Needs parent to be set, so init must run after the constructor has stored it.
		this.indent = parent.indent;
	}
	
	public boolean animate() {
		boolean result = super.animate();
		if (this.opened && this.focused) {
			// A non-short-circuit OR, so the submenu always animates.
			return (result | this.subCommands.animate());
		}
		return result;
	}
	
	public void close() {
		if (this.hasChildren) {
			subCommands.close();
			if (this.opened) {
				this.setOpened(false);
			}
		}
		super.close();
		
	}
	
}
