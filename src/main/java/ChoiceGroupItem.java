import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceGroupItem
   extends FormItem {

	
	private int selectedIndex;
   private boolean exclusive;
  private boolean multipleSelect;
  private boolean popup;
	private Command selectCommand;
	  private static Image markerImage;
	  private int foreColor = 0x000000;
	  private int backColor = 0xffffff;
	  private IconItem popupItem;
	  private boolean expanded;
	  private int savedScroll;
	  private int baseX;
	  private int baseY;
	  private int type;
	  /** Set by ListScreen, whose list is its screen's root: it scrolls itself and keeps its size. */
	  public boolean scrollable, fixedSize;
	  /** Whether focus moves on from the last row to the first; FormChoiceField turns it off. */
	  public boolean wrapAround;

   public ChoiceGroupItem(String paramString, int paramInt,
                          String[] paramArrayOfString, Image[] paramArrayOfImage,
                          GameConfig paramGameConfig, boolean allowMultiple) {
      this( paramString, paramInt,
          createItems( paramArrayOfString, paramArrayOfImage,
          paramInt, paramGameConfig ), paramGameConfig, allowMultiple );
   }

 

   /**
    * Type 1 plain, 2 exclusive, 4 popup, 3 only when allowMultiple is set; any other value throws.
    */
   public ChoiceGroupItem(String paramString, int paramInt,  ChoiceElement[] items,
                          GameConfig paramGameConfig, boolean allowMultiple) {
      super( paramString, false, paramGameConfig, -1);
      
      switch (paramInt) {
      case 1:
    	  break;
      
      case 2:
          this.exclusive = true;
          break;
          
      case 4:
    	 // A popup starts with expanded true, which in this class marks the collapsed state
    	 // showing one line; expandPopup sets it false to open the list.
    	 this.popup = true;
    	 this.expanded = true;

  	  	this.popupItem = new IconItem(null, null, paramGameConfig);
    	 this.popupItem.setListType(8);
    	 this.popupItem.setMode(2);
    	 this.popupItem.parent = this;
    	 break;
    
      default:
    		  if (paramInt==3 && allowMultiple) {
  	    	 this.multipleSelect = true;
  	    	  // Makes the first layout apply focus, so focusIndex is ready for getSelectedIndex;
  	    	  // rows appended once the list is on its screen focus the first row at once.
  	    	  this.focusPending = true;
  	    	  this.focusFirst = true;
    		  }
    		  else
    		  throw new IllegalArgumentException( );
   }
      this.type = paramInt;
      
      for( int i = 0; i < items.length; i++ ) {
         appendItem( items[i] );
      }
   }

   
   
   public static ChoiceElement[] createItems(String[] paramArrayOfString, Image[] paramArrayOfImage, int paramInt, GameConfig paramGameConfig) {
     
	  // Images are optional, but when given there must be one per label.
	  if( paramArrayOfImage != null && paramArrayOfImage.length != paramArrayOfString.length )
         throw new IllegalArgumentException();

     ChoiceElement[] localItemOptionArray = new ChoiceElement[ paramArrayOfString.length ];

      for( int i = 0; i < paramArrayOfString.length; i++ ) {
         Image localImage = null;

         if( paramArrayOfImage != null )
            localImage = paramArrayOfImage[i];

         localItemOptionArray[i] = new ChoiceElement( paramArrayOfString[i], localImage,
                                          paramInt, paramGameConfig );
      }

      return localItemOptionArray;
   }

   

   /**
    * Create the marker image shown on a popup choice
    */

   public Image createMarkerImage() {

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
         g.drawLine( 3, 3, 3,  9);
         g.drawLine( 4, 3, 4, 10);
         g.drawLine( 5, 3, 5,  9);
         g.drawLine( 2, 8, 6,  8);
         g.drawLine( 1, 7, 7,  7);

      }

      return markerImage;
   }
   
   public String getLabel(int paramInt) {
      return( (ChoiceElement)this.items.get( paramInt ) ).getText();
   }

   

   public int appendLabel(String paramString, Image paramImage, GameConfig paramGameConfig) {
      return appendItemStyled(
          new ChoiceElement( paramString, paramImage, type,
              paramGameConfig ), paramGameConfig );
   }

 

   public int appendItem(ChoiceElement paramItemOption) {
      return appendItemStyled( paramItemOption, null );
   }

 

   public int appendItemStyled(ChoiceElement paramItemOption, GameConfig paramGameConfig) {
      add( paramItemOption );

      if( paramGameConfig != null )
         paramItemOption.setForm( paramGameConfig );

      // The first item added to a popup with nothing chosen becomes its shown text and selection
      // 0.
      if( popup && this.expanded && selectedIndex == -1 ) {
    	this.popupItem.setText( paramItemOption.text );
		this.selectedIndex =0;
      }
      
      return this.items.size() - 1;
   }

   

   public void resetSelection() {
      clear();
      selectedIndex = -1;
   }

   
  

   public boolean isSelected(int paramInt) {
      return((ChoiceElement)items.get(paramInt)).selected;
   }


   
   public int getSelectedIndex() {
      // Exclusive groups return -1 because each element holds its own flag; use getSelectedFlags
      // instead.
      if( exclusive || this.items.size() == 0)
          return -1;
   
      if( multipleSelect )   
    	  return this.focusIndex;
      
      return selectedIndex;
   }

   

   /** The selected row, as ItemList reads it through ListScreen. */
   public int getSelectType() {
      return getSelectedIndex();
   }

   public int getSelectedFlags(boolean flags[]) {

      if( flags.length < this.items.size() )
         throw new IllegalArgumentException();

      ChoiceElement[] itemOptions = (ChoiceElement[])this.items.toArray(
          new ChoiceElement[this.items.size()] );

      int i = 0;

      for( int j = 0; j < itemOptions.length; j++ ) {

         // In multiple-select mode the focused row counts as selected even if its flag is unset.
         if( itemOptions[j].selected ||  (multipleSelect && j == focusIndex ) ) {
            flags[j] = true;
            i++;
         } else {
            flags[j] = false;
         }
      }

      return i;
   }

   public void setItemSelected(int paramInt, boolean paramBoolean) {
   
	   if( exclusive ) {
          ((ChoiceElement)this.items.get(paramInt)).setSelected(paramBoolean);
      } else if( paramBoolean ) {
         // Single choice: the previous item is cleared first, so at most one stays selected.
         if(selectedIndex != -1)
             ((ChoiceElement)this.items.get( selectedIndex )).setSelected(false);

          ChoiceElement item = ((ChoiceElement)this.items.get( paramInt ));

          item.setSelected(true);
          selectedIndex = paramInt;
          
          // move focus to selected item
          if (visible && layoutValid) {
          this.focusElement (paramInt, item, 0);
          }
          else {
        	 this.focusPending = true;
        	 this.pendingFocusIndex = paramInt;
          }
          
          if( popup )
             popupItem.setText(item.getText() );
      } else {
         // Clearing a non-exclusive item does nothing; selection changes only by choosing another
         // item.
         return;
      }

      if( layoutValid ) {
          layoutValid = false;
          requestLayout();
       }
   
   }

   
  
   public  void collapseIfNeeded() {
	   if (popup && !expanded)
		   collapsePopup();
   }

   
   public void paintItem(int paramInt1, int paramInt2, int paramInt3, int paramInt4, Graphics paramGraphics) {
	   if (this.delegate!=null) {
		   super.paintItem(paramInt1, paramInt2, paramInt3, paramInt4, paramGraphics);
		   return;
	   }
	   if (popup && expanded) {
		   popupItem.paintItem(paramInt1, paramInt2, paramInt3, paramInt4, paramGraphics);
	   }
	   else	   super.paintItem(paramInt1, paramInt2, paramInt3, paramInt4, paramGraphics);

   }

  
   public void shiftLayout(int paramInt1, int paramInt2) {
	   super.shiftLayout(paramInt1, paramInt2);
	   if (this.delegate!=null)
			return;
	   
	   // move a collapsed popup item 
	   if (popup && !expanded) {
		   // Restores the offsets saved in updateSize so the collapsed popup does not drift with
		   // the form's scroll.
		   this.x+=this.baseX-this.offsetX;
		   this.y+=this.baseY-this.offsetY;
	   }
	   
   }

 
   public void updateSize(int freeWidth, int freeHeight) {
	   super.updateSize(freeWidth, freeHeight);

		if (delegate != null)
			return;

		if (popup) {
			if (popupItem.icon == null)
				this.popupItem.setImage(createMarkerImage());

			if (expanded) {
				
				 if( this.popupItem.getText()  == null && items.size() > 0) {
			   		ChoiceElement img = (ChoiceElement)this.items.get( 0 );
			    			this.popupItem.setText(img.getText());
			    	}

				if (!popupItem.layoutValid) {

					// Places the inner popup item inside this item's decorations: margin, both
					// borders, padding, indent and gap.
					int offset = marginLeft + borderWidth + paddingLeft + indent + borderWidth + paddingHorizontal;

					popupItem.shiftLayout(freeWidth + offset, freeHeight + offset);
				}
			} else {
				// remember the current offsets
				this.baseX = offsetX;
				this.baseY = offsetY;
			}

			// The item takes the inner popup's vertical offset so both scroll together.
			offsetY = popupItem.offsetY;
		}
	}
   
 
   
   public String getTypeName() {
	      return "choicegroup";
	   }
   
   private void collapsePopup() {
		// Sets expanded true, the closed state, and restores the form scroll saved by expandPopup.
		expanded = true;

		if (parent instanceof FormItem) {
			((FormItem) parent).setScrollOffset( savedScroll );
			// Sentinel top that clears the focus rectangle kept while open.
			visibleY = NO_POSITION;
		}
	}
   
   private void expandPopup() {

	   if (parent instanceof FormItem) {
		   savedScroll = ((FormItem)parent).getScrollOffset();
	   }
	   
		expanded = false;
		
		// Assumes selectedIndex is a valid row; -1 would index panels out of bounds.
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
			// Before layout, the focus box is estimated from this item's own size, 20 pixels
			// taller.
			visibleHeight = height + 20;
			visibleWidth = width;
		}

	}
   
   public boolean handleKeyEvent( int keyCode, int type ) {
	   
	   if (items.size()==0)
		   return super.handleKeyEvent(keyCode, type);
	   
	   // FIRE runs the item command directly unless an open popup list must take it first.
	   if( type == Canvas.FIRE && (!popup || expanded ) && this.itemCommand != null && commandListener != null ) {
	           commandListener.handleCommand( itemCommand, this );
	           return true;
	     }
	   
	   
       

	   boolean handled=false;

	
	   
	   if (!popup || !expanded)
		   handled=super.handleKeyEvent( keyCode, type );

	   if (!handled) {

		   // FIRE raised by key 5 is left unhandled here, so it falls through to the number-key
		   // branch below and selects the fifth item.
		   if( type == Canvas.FIRE &&  keyCode!=Canvas.KEY_NUM5	) {



		      switch( this.type ) {		      
		      case 2:
		    	  ((ChoiceElement)focusedItem).toggle();
		         break;
		      
		      case 4:
		    	  // On the closed popup FIRE opens the list; on the open list it commits the
		    	  // focused row and closes.
		    	  if ( expanded ) 
		    		  expandPopup();
			    	  else {
		    		  	this.setItemSelected(this.focusIndex, true);
		    		  	collapsePopup();
			    	  }
		    		  requestLayout();
		    	  
		         break;

		      case 3:
		    	  this.setItemSelected(this.focusIndex, true);
		    	  if ( multipleSelect ) {
		           
		         ContentForm form = this.getForm();
		      
		         if (form!=null) {
			          Command cmd = selectCommand;
			          if (cmd == null)
			        	  cmd = ListScreen.SELECT_COMMAND;
			         form.fireCommand( cmd );
			      }
		         }
		         break;
		      
		      case 1:
		    	  this.setItemSelected(this.focusIndex, true );
		    	  break;
		       }
		      
		      if (this.type!=3  && (!popup || expanded) && getForm() instanceof ItemForm )
		    		  notifyStateChanged();
		      
		      return true;
		   }

		   if( keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9 ) {

		      // Keys 1 to 9 choose rows 0 to 8; rows beyond 9 cannot be reached this way.
		      int i = keyCode - Canvas.KEY_NUM1;
		      if( i < this.items.size() &&  (!popup || !expanded )) {
		         setItemSelected( i, true );
		         
		         if( popup ) {
		         }
		         
		         if (this.type!=3  && getForm() instanceof ItemForm )
		    		  notifyStateChanged();
		         
		         if( multipleSelect ) {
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
		   else if (popup && !expanded ) {		   
			   // While the list is open, arrow keys are swallowed; any other unhandled key commits
			   // the current selection and closes.
			   if( type == Canvas.LEFT || type == Canvas.RIGHT || type == Canvas.UP || type == Canvas.DOWN ) {	
				   return true;
		   
			   }   
			   
			   setItemSelected( this.selectedIndex, true );
			   collapsePopup();	
			   return true;
		   }   
		   
		   
	   }
	   
	
	   return handled;
	}
   
   public  void onAttach(GameConfig paramInt) {
	   if (popup) {
		   this.focused = false;
		   // update styling of sub-item
		   if (expanded) {
			   popupItem.setForm( paramInt );
		   }
		   else {
			   // force item to be laid out again			
			   expanded = true;
			   
			   requestLayout();
		   }
		   
		   	setForm( paramInt );
	   	ContentForm localForm = getForm();
	   	if( localForm != null ) {			
			localForm.styleApplied( this );
		}
	   	
	   	GameConfig s = null;
	   	
		if (paramInt!=null)
			s = (GameConfig) (paramInt).getObject( 3 );
		  
		 if (s==null)
			   s = StyleRegistry.defaultStyle;
		 
		 if (scrollBar != null && s!=null && scrollBar.style!=s ) {
			scrollBar.setForm(s);
		}
		  
	   	
	   } else {
	   super.onAttach(paramInt);
	   }
   }
   
   public GameConfig traverse(GameConfig style, int index) {
	   if (popup) {
		   if (expanded) {      
			  this.focused = true;
			  if( ownStyle != null ) {
		            // An item-level style overrides the style passed in.
		            style = ownStyle; // item might have an own style, override style-argument
		         }
			  
			   // update styling of sub-item
			   GameConfig config=this.style;	
			   popupItem.setForm( style );
			   
			   // store new style
			   super.setForm( style );
			   
		   	ContentForm localForm = getForm();
		   	if( localForm != null ) {			
				localForm.styleApplied( this );
			}
		   	
		   	if (scrollBar!=null) {
				GameConfig sc = (GameConfig)style.getObject(3);
				if (sc!=null) {	// only if we have sub-config
					savedScrollStyle = scrollBar.style;
					scrollBar.setForm( sc );		// change the style of the scrollbar
				}
		   	}
		   	// Returns the previous style so the caller can swap it back.
		   	return config;
		   }
		   else
			   return super.traverse(style, index);
	   } 

	   else {
	   return super.traverse(style, index);
	   }
   }
   
   public void setForm( GameConfig config ) {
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
 
   public  void requestLayout() {
		if (this.popupItem!=null)
			this.popupItem.requestLayout();
		super.requestLayout();
   }
   
}
