/*
 * A form item that shows a list of ChoiceElement rows as an exclusive, multiple, popup or implicit
 * choice. The chosen row is kept in selectedIndex for single choice, in each element's own flag
 * for multiple choice, and read from focusIndex for implicit lists. A popup shows one IconItem
 * line with a marker image while collapsed. FIRE opens it and saves the parent form's scroll; a
 * second FIRE selects the focused row, closes the list and restores the scroll. handleKeyEvent
 * routes FIRE and number keys by type, and implicit lists fire a select command on their form.
 * onAttach, traverse and setForm give popupItem the same style as this item.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceGroupItem
   extends FormItem {

	
	/**
	 * The chosen row for single-choice types, where -1 means none; multiple-choice groups keep
	 * their choices in each element instead.
	 */
	private int selectedIndex;
   private boolean multiple;
  private boolean implicit;
  private boolean popup;
	private Command selectCommand;
	  /**
	   * Static, so every instance shares it: createMarkerImage builds it once, in the colours of
	   * whichever instance asks first.
	   */
	  private static Image markerImage;
	  private int foreColor = 0x000000;
	  private int backColor = 0xffffff;
	  private IconItem popupItem;
	  private boolean collapsed;
	  /**
	   * The parent form's scroll offset, saved by expandPopup and put back by collapsePopup.
	   */
	  private int savedScroll;
	  /**
	   * Offsets that updateSize records while the popup is open and that shiftLayout reads back.
	   */
	  private int baseX;
	  private int baseY;
	  /**
	   * The Choice constant given to the constructor; appendLabel also passes it to each
	   * ChoiceElement it creates.
	   */
	  private int type;
	  /** Set by ListScreen, whose list is its screen's root: it scrolls itself and keeps its size. */
	  public boolean scrollable, fixedSize;
	  /** Whether focus moves on from the last row to the first; FormChoiceField turns it off. */
	  public boolean wrapAround;

   /**
    * Builds the rows from parallel label and image arrays, then continues in the main constructor.
    */
   public ChoiceGroupItem(String label, int type,
                          String[] labels, Image[] images,
                          Style style, boolean allowImplicit) {
      this( label, type,
          createItems( labels, images,
          type, style ), style, allowImplicit );
   }

 

   /**
    * Type Choice.EXCLUSIVE, MULTIPLE or POPUP, IMPLICIT only when allowImplicit is set; any other value throws.
    */
   public ChoiceGroupItem(String label, int type,  ChoiceElement[] items,
                          Style style, boolean allowImplicit) {
      super( label, false, style, -1);
      
      switch (type) {
      case Choice.EXCLUSIVE:
    	  break;
      
      case Choice.MULTIPLE:
          this.multiple = true;
          break;
          
      case Choice.POPUP:
    	 // A popup starts collapsed, showing one line; expandPopup sets collapsed false to open
    	 // the list.
    	 this.popup = true;
    	 this.collapsed = true;

  	  	// The single line that paintItem draws while the popup is collapsed.
  	  	this.popupItem = new IconItem(null, null, style);
    	 this.popupItem.setListType(Graphics.RIGHT);
    	 this.popupItem.setMode(2);
    	 this.popupItem.parent = this;
    	 break;
    
      default:
    		  // IMPLICIT has no case of its own and lands here; without allowImplicit it is
    		  // rejected like any unknown type.
    		  if (type==Choice.IMPLICIT && allowImplicit) {
  	    	 this.implicit = true;
  	    	  // Makes the first layout apply focus, so focusIndex is ready for getSelectedIndex;
  	    	  // rows appended once the list is on its screen focus the first row at once.
  	    	  this.focusPending = true;
  	    	  this.focusFirst = true;
    		  }
    		  else
    		  throw new IllegalArgumentException( );
   }
      // Set before any row is appended; appendItemStyled already relies on popup and collapsed
      // from the switch.
      this.type = type;
      
      for( int i = 0; i < items.length; i++ ) {
         appendItem( items[i] );
      }
   }

   
   
   /**
    * Pairs labels[i] with images[i] and gives every row the same type and style. A null images
    * array gives rows without icons; a length mismatch throws.
    */
   public static ChoiceElement[] createItems(String[] labels, Image[] images, int type, Style style) {
     
	  if( images != null && images.length != labels.length )
         throw new IllegalArgumentException();

     ChoiceElement[] elements = new ChoiceElement[ labels.length ];

      for( int i = 0; i < labels.length; i++ ) {
         Image image = null;

         if( images != null )
            image = images[i];

         elements[i] = new ChoiceElement( labels[i], image,
                                          type, style );
      }

      return elements;
   }

   

   /**
    * Create the marker image shown on a popup choice
    */

   public Image createMarkerImage() {

      // Built only once; later calls from any instance return the cached image.
      if( markerImage == null ) {
         int xLen = 9;
         int yLen = 12;

         markerImage = Image.createImage( 9,12);

         Graphics g = markerImage.getGraphics();

         g.setColor( backColor );
         g.fillRect(0, 0, xLen + 1, yLen + 1);

         g.setColor( foreColor );

         // draw the marker
         
         g.drawLine( 0, 0, 9,0);
         // These strokes form a shaft down the middle, widened by the rows at y 7 and 8 into a
         // head that points down.
         g.drawLine( 3, 3, 3,  9);
         g.drawLine( 4, 3, 4, 10);
         g.drawLine( 5, 3, 5,  9);
         g.drawLine( 2, 8, 6,  8);
         g.drawLine( 1, 7, 7,  7);

      }

      return markerImage;
   }
   
   public String getLabel(int index) {
      return( (ChoiceElement)this.items.get( index ) ).getText();
   }

   

   /**
    * The new element takes this group's type, and the style is also applied through
    * appendItemStyled.
    */
   public int appendLabel(String label, Image image, Style style) {
      return appendItemStyled(
          new ChoiceElement( label, image, type,
              style ), style );
   }

 

   public int appendItem(ChoiceElement element) {
      return appendItemStyled( element, null );
   }

 

   /**
    * Returns the new row's index, which is the size minus one after the add.
    */
   public int appendItemStyled(ChoiceElement element, Style style) {
      add( element );

      if( style != null )
         element.setForm( style );

      // In a collapsed popup with no row chosen, the first row appended becomes the selection and
      // its text appears on the collapsed line.
      if( popup && this.collapsed && selectedIndex == -1 ) {
    	this.popupItem.setText( element.text );
		this.selectedIndex =0;
      }
      
      return this.items.size() - 1;
   }

   

   /**
    * Removes all rows and marks none as chosen, so the next row appended to a collapsed popup is
    * selected again.
    */
   public void resetSelection() {
      clear();
      selectedIndex = -1;
   }

   
  

   public boolean isSelected(int index) {
      // Reads the element's own flag; unlike getSelectedFlags, it does not count the focused row
      // of an implicit list.
      return((ChoiceElement)items.get(index)).selected;
   }


   
   public int getSelectedIndex() {
      // Multiple-choice groups return -1 because each element holds its own flag; use getSelectedFlags
      // instead.
      if( multiple || this.items.size() == 0)
          return -1;
   
      // Implicit lists select by focus, so the focused row is the answer rather than the stored
      // index.
      if( implicit )   
    	  return this.focusIndex;
      
      return selectedIndex;
   }

   

   /** The selected row, as ItemList reads it through ListScreen. */
   public int getSelectedRow() {
      return getSelectedIndex();
   }

   /**
    * Fills one flag per row and returns how many are true. flags may be longer than the row count,
    * and entries past it are left as they were. Example: three rows with only row 1 set give
    * {false,true,false} and return 1.
    */
   public int getSelectedFlags(boolean flags[]) {

      if( flags.length < this.items.size() )
         throw new IllegalArgumentException();

      ChoiceElement[] itemOptions = (ChoiceElement[])this.items.toArray(
          new ChoiceElement[this.items.size()] );

      int i = 0;

      for( int j = 0; j < itemOptions.length; j++ ) {

         // In an implicit list the focused row counts as selected even if its flag is unset.
         if( itemOptions[j].selected ||  (implicit && j == focusIndex ) ) {
            flags[j] = true;
            i++;
         } else {
            flags[j] = false;
         }
      }

      return i;
   }

   /**
    * Multiple-choice rows change on their own. Single-choice groups unset the old row, set the new
    * one and focus it, at once when laid out and visible, or else through pendingFocusIndex. The
    * chosen row's text is also copied to the popup line.
    */
   public void setItemSelected(int index, boolean selected) {
   
	   if( multiple ) {
          ((ChoiceElement)this.items.get(index)).setSelected(selected);
      } else if( selected ) {
         if(selectedIndex != -1)
             ((ChoiceElement)this.items.get( selectedIndex )).setSelected(false);

          ChoiceElement item = ((ChoiceElement)this.items.get( index ));

          item.setSelected(true);
          selectedIndex = index;
          
          // move focus to selected item
          if (visible && layoutValid) {
          this.focusElement (index, item, 0);
          }
          else {
        	 this.focusPending = true;
        	 this.pendingFocusIndex = index;
          }
          
          if( popup )
             popupItem.setText(item.getText() );
      } else {
         // Clearing an item of a single choice does nothing; selection changes only by choosing another
         // item.
         return;
      }

      // Any change marks the layout stale and asks for a new one; no request is made when it is
      // already stale.
      if( layoutValid ) {
          layoutValid = false;
          requestLayout();
       }
   
   }

   
  
   /**
    * Closes an open popup and restores the form scroll; in every other case it does nothing.
    */
   public  void collapseIfNeeded() {
	   if (popup && !collapsed)
		   collapsePopup();
   }

   
   public void paintItem(int x, int y, int leftBorder, int rightBorder, Graphics g) {
	   // With a delegate set, normal painting applies whatever the popup state.
	   if (this.delegate!=null) {
		   super.paintItem(x, y, leftBorder, rightBorder, g);
		   return;
	   }
	   // A collapsed popup draws only its one-line popupItem instead of the rows.
	   if (popup && collapsed) {
		   popupItem.paintItem(x, y, leftBorder, rightBorder, g);
	   }
	   else	   super.paintItem(x, y, leftBorder, rightBorder, g);

   }

  
   public void shiftLayout(int firstLineWidth, int lineWidth) {
	   super.shiftLayout(firstLineWidth, lineWidth);
	   if (this.delegate!=null)
			return;
	   
	   // move a collapsed popup item 
	   if (popup && !collapsed) {
		   // Restores the offsets saved in updateSize so the collapsed popup does not drift with
		   // the form's scroll.
		   this.x+=this.baseX-this.offsetX;
		   this.y+=this.baseY-this.offsetY;
	   }
	   
   }

 
   /**
    * After the base sizing, a popup gets the marker as its icon if none is loaded. While collapsed
    * it shows the first row's text when no text is set and lays out popupItem if stale. While open
    * it records the offsets for shiftLayout. In both cases offsetY is taken from popupItem.
    */
   public void updateSize(int freeWidth, int freeHeight) {
	   super.updateSize(freeWidth, freeHeight);

		if (delegate != null)
			return;

		if (popup) {
			if (popupItem.icon == null)
				this.popupItem.setImage(createMarkerImage());

			if (collapsed) {
				
				 if( this.popupItem.getText()  == null && items.size() > 0) {
			   		ChoiceElement img = (ChoiceElement)this.items.get( 0 );
			    			this.popupItem.setText(img.getText());
			    	}

				if (!popupItem.layoutValid) {

					// Adds the left-side spacing (margin, borders, paddings, indent) to both sizes
					// passed to popupItem.
					int offset = marginLeft + borderWidth + paddingLeft + indent + borderWidth + paddingHorizontal;

					popupItem.shiftLayout(freeWidth + offset, freeHeight + offset);
				}
			} else {
				// remember the current offsets
				this.baseX = offsetX;
				this.baseY = offsetY;
			}

			offsetY = popupItem.offsetY;
		}
	}
   
 
   
   public String getTypeName() {
	      return "choicegroup";
	   }
   
   private void collapsePopup() {
		// Sets collapsed true and restores the form scroll saved by expandPopup.
		collapsed = true;

		if (parent instanceof FormItem) {
			((FormItem) parent).setScrollOffset( savedScroll );
			visibleY = NO_POSITION;
		}
	}
   
   /**
    * Saves the parent's scroll and opens the list. The visible area is set to the selected row's
    * panel, or, when that panel is not laid out yet, to the item's top with its height plus 20.
    */
   private void expandPopup() {

	   if (parent instanceof FormItem) {
		   savedScroll = ((FormItem)parent).getScrollOffset();
	   }
	   
		collapsed = false;
		
		ensurePanel( selectedIndex);
		Item focus = panels[ selectedIndex ];
		if (focus.layoutValid) {
		visibleX = focus.x;
		visibleHeight = focus.itemHeight;
		visibleY = focus.y;
		visibleWidth = focus.itemWidth;
		}
		else {
			visibleY = 0;
			visibleX = 0;
			visibleHeight = height + 20;
			visibleWidth = width;
		}

	}
   
   /**
    * Empty groups pass the key straight to the superclass. FIRE with an item command runs that
    * command unless a popup is open. Otherwise the superclass sees the key first, except for a
    * collapsed popup. Unhandled FIRE then acts by type, keys 1 to 9 choose rows 0 to 8, and an
    * open popup swallows arrow keys and closes on any other key.
    */
   public boolean handleKeyEvent( int keyCode, int gameAction ) {
	   
	   if (items.size()==0)
		   return super.handleKeyEvent(keyCode, gameAction);
	   
	   if( gameAction == Canvas.FIRE && (!popup || collapsed ) && this.itemCommand != null && commandListener != null ) {
	           commandListener.handleCommand( itemCommand, this );
	           return true;
	     }
	   
	   
       

	   boolean handled=false;

	
	   
	   if (!popup || !collapsed)
		   handled=super.handleKeyEvent( keyCode, gameAction );

	   if (!handled) {

		   // FIRE that came from key 5 is skipped here and left to the number-key branch below.
		   if( gameAction == Canvas.FIRE &&  keyCode!=Canvas.KEY_NUM5	) {



		      switch( this.type ) {		      
		      case Choice.MULTIPLE:
		    	  ((ChoiceElement)focusedItem).toggle();
		         break;
		      
		      case Choice.POPUP:
		    	  // The first FIRE opens the list; the second selects the focused row and closes
		    	  // it.
		    	  if ( collapsed ) 
		    		  expandPopup();
			    	  else {
		    		  	this.setItemSelected(this.focusIndex, true);
		    		  	collapsePopup();
			    	  }
		    		  // Layout is redone after both opening and closing.
		    		  requestLayout();
		    	  
		         break;

		      // Type IMPLICIT is stored only when allowImplicit was set, so the implicit check
		      // below holds here. It then fires the select command on the form.
		      case Choice.IMPLICIT:
		    	  this.setItemSelected(this.focusIndex, true);
		    	  if ( implicit ) {
		           
		         ContentForm form = this.getForm();
		      
		         if (form!=null) {
			          // Falls back to ListScreen.SELECT_COMMAND when selectCommand is null.
			          Command cmd = selectCommand;
			          if (cmd == null)
			        	  cmd = ListScreen.SELECT_COMMAND;
			         form.fireCommand( cmd );
			      }
		         }
		         break;
		      
		      case Choice.EXCLUSIVE:
		    	  this.setItemSelected(this.focusIndex, true );
		    	  break;
		       }
		      
		      // A state change is reported only for non-implicit types inside an ItemForm, and
		      // never while a popup is still open.
		      if (this.type!=Choice.IMPLICIT  && (!popup || collapsed) && getForm() instanceof ItemForm )
		    		  notifyStateChanged();
		      
		      return true;
		   }

		   if( keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9 ) {

		      // KEY_NUM1 maps to row 0. Example: KEY_NUM3 gives i = 2, which is chosen only if at
		      // least three rows exist.
		      int i = keyCode - Canvas.KEY_NUM1;
		      // A collapsed popup ignores number keys; they work only once the list is open.
		      if( i < this.items.size() &&  (!popup || !collapsed )) {
		         setItemSelected( i, true );
		         
		         if( popup ) {
		         }
		         
		         if (this.type!=Choice.IMPLICIT  && getForm() instanceof ItemForm )
		    		  notifyStateChanged();
		         
		         if( implicit ) {
			        ContentForm form = this.getForm();
			      
			         if (form!=null) {
			          Command cmd = selectCommand;
			          if (cmd == null)
			        	  cmd = ListScreen.SELECT_COMMAND;
			         form.fireCommand( cmd );
			         }
			      }
		         
		         return true;
		      }
		   }
		   else if (popup && !collapsed ) {		   
			   // With the popup open, arrow keys are consumed. Any other unhandled key selects the
			   // current row again and closes the list, so the choice stays as it was.
			   if( gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT || gameAction == Canvas.UP || gameAction == Canvas.DOWN ) {	
				   return true;
		   
			   }   
			   
			   setItemSelected( this.selectedIndex, true );
			   collapsePopup();	
			   return true;
		   }   
		   
		   
	   }
	   
	
	   return handled;
	}
   
   /**
    * For popups it drops focus, then either restyles popupItem or, if the popup was open, forces
    * it collapsed with a relayout. It then applies the style and tells the form. The scrollbar
    * gets the style object at index 3 of originalStyle, or the registry default.
    */
   public  void onAttach(Style originalStyle) {
	   if (popup) {
		   this.focused = false;
		   // update styling of sub-item
		   if (collapsed) {
			   popupItem.setForm( originalStyle );
		   }
		   else {
			   // force item to be laid out again			
			   collapsed = true;
			   
			   requestLayout();
		   }
		   
		   	setForm( originalStyle );
	   	ContentForm localForm = getForm();
	   	if( localForm != null ) {			
			localForm.styleApplied( this );
		}
	   	
	   	Style s = null;
	   	
		if (originalStyle!=null)
			s = (Style) (originalStyle).getObject( 3 );
		  
		 if (s==null)
			   s = StyleRegistry.defaultStyle;
		 
		 if (scrollBar != null && s!=null && scrollBar.style!=s ) {
			scrollBar.setForm(s);
		}
		  
	   	
	   } else {
	   super.onAttach(originalStyle);
	   }
   }
   
   /**
    * Focusing a collapsed popup marks it focused, prefers ownStyle, and styles both popupItem and
    * this item. When the style holds a sub-style, the scrollbar switches to it and
    * savedScrollStyle keeps the old one. Open popups and other types use the superclass.
    */
   public Style traverse(Style style, int index) {
	   if (popup) {
		   if (collapsed) {      
			  this.focused = true;
			  if( ownStyle != null ) {
		            style = ownStyle; // item might have an own style, override style-argument
		         }
			  
			   // update styling of sub-item
			   Style config=this.style;	
			   popupItem.setForm( style );
			   
			   // store new style
			   super.setForm( style );
			   
		   	ContentForm localForm = getForm();
		   	if( localForm != null ) {			
				localForm.styleApplied( this );
			}
		   	
		   	if (scrollBar!=null) {
				Style sc = (Style)style.getObject(3);
				if (sc!=null) {	// only if we have sub-config
					savedScrollStyle = scrollBar.style;
					scrollBar.setForm( sc );		// change the style of the scrollbar
				}
		   	}
		   	return config;
		   }
		   else
			   return super.traverse(style, index);
	   } 

	   else {
	   return super.traverse(style, index);
	   }
   }
   
   /**
    * Copies the style onto popupItem. When a popup has no icon yet, it loads the one named by the
    * style's string at index 13; updateSize later fills any icon still missing with the marker.
    */
   public void setForm( Style config ) {
	   super.setForm(config);
	   if( this.popup &&  this.popupItem!=null)
		     this.popupItem.setForm( config);
	   
	   if( popup &&  this.popupItem.icon == null ) {
		   String icon=config.getString( 13 );
		   if (icon!=null) {
		   this.popupItem.loadIcon(icon);
		   }
	   }
   }
 
   /**
    * Keeps popupItem's layout in step with this item's.
    */
   public  void requestLayout() {
		if (this.popupItem!=null)
			this.popupItem.requestLayout();
		super.requestLayout();
   }
   
}
