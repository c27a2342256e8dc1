/*
 * A text field with a pop-up list of labels. FIRE opens the list, which arrows move through and
 * typed letters search by prefix. Choosing a label either loads the URL that searchMap gives for
 * it, or puts the label in the field and remembers the values entry at the same index, which
 * getTitle appends. One indicator image, shared by all instances, is loaded once through
 * UrlImageLoader and arrives in onImageLoaded. The instance registers with UpdateScheduler on
 * construction, and release undoes that.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TypeaheadList
    extends SmileyPicker
    implements LabeledItem, ImageCallback
{
    /**
     * Displayed entries; values is read at the same index, so the two must stay the same length
     * and order.
     */
    private Vector labels = null;
    /**
     * Label to URL; a label found here loads its URL instead of being picked as text.
     */
    private Hashtable searchMap = null;
    private Vector values = null;
    private FormItem list = null;
    /**
     * True while the list is open; setSearching keeps the cancel command present exactly during
     * that time.
     */
    private boolean searching = false;
    private static Image indicatorImage = null;
    private UrlImageLoader imageLoader = null;
    
    /**
     * Value of the last picked label; cleared once the user edits the text.
     */
    private String currentValue = null;
    private int scrollOffset2;
    /**
     * Time of the last handled key or search letter, used for the 1100 ms prefix window.
     */
    public long lastKeyTime = -1;
    /**
     * Letters typed while searching, lower-cased; reset by navigation, selection, or 1100 ms
     * without input.
     */
    public String typedPrefix = "";
    /** The item that draws the label: the field itself, as TextInput's editor. */
    private final Item baseItem = this;
     
    //List Commands
    private final Command cancelCommand = new ListenerCommand("Cancel", Command.CANCEL, 2, this);

    /**
     * labels must be non-null, and each label becomes one ChoiceElement in the list, in the same
     * order.
     */
    public TypeaheadList(String caption, String name, String seed, Vector labels, Hashtable searchMap, Vector values, int cols, int rows, int size, MixScene scene, int style, Style listener)
    {
        super(caption, name, new Vector(), false, null, false, false, false, style, -1, listener);

        this.setText(seed);
        
        UpdateScheduler.getInstance().register(this);
        
        this.labels = labels;
        this.searchMap = searchMap;
        this.values = values;

        list = new FormItem(false, StyleRegistry.listStyle);
        for (int i2=0; i2<labels.size(); i2++)
        {
            ChoiceElement item = new ChoiceElement((String)labels.elementAt(i2), null, Choice.POPUP, StyleRegistry.itemStyle);
            list.add(item);
        }
        
        this.list.dirty = true;
        
        // Only loaded while no image exists; load failures are swallowed and leave it null, so
        // paint omits the indicator and the next construction tries again.
        if (TypeaheadList.indicatorImage == null)
        {
            try
            {
                String indicatorName = listener.getString(13);
                this.imageLoader = new UrlImageLoader();
                this.indicatorImage = this.imageLoader.loadImage(indicatorName, this);
            }
            catch (TransferException e)
            {
            }
            catch (IOException e)
            {
            }
        }
    }
    
    public boolean onKeyRepeated(int keyCode, int gameAction)
    {
        // Repeats are handled as presses, so holding an arrow keeps moving the focus.
        return this.handleKeyEvent(keyCode, gameAction);
    }

    public boolean handleKeyEvent(int keyCode, int gameAction)
    {
        boolean result = false;
        if (this.searching)
        {
            int cursorIndex = 0;
            if (gameAction == Canvas.UP || gameAction == Canvas.LEFT)
            {
                // Moving up from the first entry (index 0 to -1) closes the list instead of
                // moving.
                cursorIndex = this.list.focusIndex-1;
                if (cursorIndex < 0)
                {
                    this.setSearching(false);
                    if (this.textFlow != null) this.textFlow.hide();
                    this.repaint();
                }
                else
                {
                    this.list.setFocusIndex(cursorIndex);
                }
                result = true;
                this.typedPrefix = "";
            }
            else if (gameAction == Canvas.DOWN || gameAction == Canvas.RIGHT)
            {
                cursorIndex = this.list.focusIndex+1;
                // Clamps at the last entry: with five labels, DOWN on index 4 stays on 4.
                if (cursorIndex >= this.labels.size()) cursorIndex = this.labels.size()-1;
                this.list.setFocusIndex(cursorIndex);
                result = true;
                this.typedPrefix = "";
            }
            else if (gameAction == Canvas.FIRE && keyCode < 0)
            {
                // The list's selected index also indexes labels and values.
                String selectedLabel = (String)this.labels.elementAt(this.list.getSelectedIndex());
                if (this.searchMap.containsKey(selectedLabel))
                {
                    String url = (String)this.searchMap.get(selectedLabel);
                    M2Active.getInstance().loadUrl(url);
                }
                else
                {
                    setText(selectedLabel);
                    this.currentValue = (String)this.values.elementAt(this.list.getSelectedIndex());
                    this.setSearching(false);
                    this.repaint();
                }
                
                typedPrefix = "";
                result = true;
            }
            else
            {
                result = super.handleKeyEvent(keyCode, gameAction);
            }
        }
        else
        {
            // Only negative key codes open the list, and only when there are labels; the first
            // entry gets focus if none is selected.
            if (gameAction == Canvas.FIRE && keyCode != 53 && this.labels.size() > 0 && keyCode < 0)
            {
                if (this.list.getSelectedIndex() == -1)
                {
                    this.list.setFocusIndex(0);
                }
                
                this.setSearching(true);
                if (this.textFlow != null) this.textFlow.show();
                this.repaint();
                result = true;
            }
            else
            {
    			result = super.handleKeyEvent(keyCode, gameAction);
                // A handled key clears the picked value unless it is an UP, RIGHT, DOWN or LEFT
                // game action or key code '4', '6', '2' or '8'.
                if (result && gameAction != Canvas.UP && keyCode != '4'
                    && gameAction != Canvas.RIGHT && keyCode != '6'
                    && gameAction != Canvas.DOWN && keyCode != '2'
                    && gameAction != Canvas.LEFT && keyCode != '8')
                {
                    this.currentValue = null;
                }
            }
        }
        // Only handled keys refresh the timestamp that keeps the prefix alive.
        if (result) this.lastKeyTime = System.currentTimeMillis();

        return result;
    }

    private void setSearching(boolean value)
    {
        this.searching = value;
        if (this.searching)
        {
            this.addCommand(this.cancelCommand);
        }
        else
        {
            this.removeCommand(this.cancelCommand);
        }
    }
    
    public String getTitle()
    {
        // Example: title "city" with value "42" gives "city&42"; a null title gives just "42".
        String title = super.getTitle();
        
        if (this.currentValue != null)
        {
            if (title != null)
            {
                return title + "&" + this.currentValue;
            }
            else
            {
                return this.currentValue;
            }
        }
        else
        {
            return title;
        }
    }

    public void paintItem(int x, int y, int width, int height, Graphics g)
    {
        if (this.indicatorImage != null && this.labels.size() > 0)
        {
            super.paintItem(x, y, width, height, g);
            int indicatorY = y + this.paddingVertical;

            // When the 0x200 layout bit is set, the indicator is moved down by the current item's
            // y.
            if ((baseItem.getLayout() & 0x200) == 512)
            {
                Item currentItem = super.getCurrentItem();
                indicatorY += currentItem.y;
            }

            g.drawImage(this.indicatorImage, height - indicatorImage.getWidth() - this.paddingVertical - this.paddingRight - 1, indicatorY, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            super.paintItem(x, y, width, height, g);
        }
        
        if (this.searching && this.labels.size() > 0)
        {
            // The open list is drawn shifted up by its focused item's height and marked dirty
            // again after each paint.
            this.scrollOffset2 = 0;
            if (this.list.focusedItem != null) this.scrollOffset2 = this.list.focusedItem.height; 
            this.list.paint(x, y-this.scrollOffset2, width, height, g);
            this.list.dirty = true;
        }
        
        // Prefix expiry is checked at paint time: once 1100 ms pass with no key, the next search
        // letter starts a new prefix.
        if (this.lastKeyTime + 1100 < System.currentTimeMillis())
        {
            this.typedPrefix = "";
        }
    }
    
   public void paint(Graphics g)
    {
    }

     public void onError(int type, String src)
    {
    }
     
    public void onImageLoaded(Image img, String name)
    {
        // Image and loader change under this object's lock; the repaint runs after the lock is
        // released.
        synchronized(this)
        {
            this.indicatorImage = img;
            this.imageLoader = null;
        }
        this.repaint();
    }
     
     public void typeCharacter(char c)
     {
    	if (this.searching)
    	{
        	Item[] items = this.list.getItems();
    		
            // Letters within 1100 ms extend the prefix: 'b' then 'e' gives "be", while 'c' after a
            // pause restarts at "c".
            if (this.lastKeyTime + 1100 > System.currentTimeMillis())
            {
                typedPrefix += c;
            }
            else
            {
                typedPrefix = "" + c;
            }
            
            typedPrefix = typedPrefix.toLowerCase();
            this.lastKeyTime = System.currentTimeMillis();
            // A prefix with no match leaves the focus where it was.
            int index = TypeaheadList.findPrefixIndex(typedPrefix, items);
            if (index != -1)
            {
            	this.list.setFocusIndex(index);
            }
        }
        else
        {
            super.typeCharacter(c);
        }
     }
     
     public void typeCharacterAt(char c, boolean finished)
     {
    	 // While searching, multitap previews and held-key digits are ignored, so only committed
    	 // letters reach the prefix.
    	 if (this.searching == false) 
    	 {
    		 super.typeCharacterAt(c, finished);
    	 }
     }

     public void typeNewCharacter(char c)
     {
    	 if (this.searching == false) 
    	 {
    		 super.typeNewCharacter(c);
    	 }
     }

     public void deleteChar(int action)
     {
    	 if (this.searching)
    	 {
    		 // LEFT trims from the end and any other action from the start: "abc" becomes "ab" or
    		 // "bc"; an empty prefix stays empty.
    		 if (typedPrefix.length() > 0)
    		 {
    			 if (action == Canvas.LEFT)
    			 {
    				 typedPrefix = typedPrefix.substring(0, typedPrefix.length() - 1);
    			 }
    			 else
    			 {
    				 typedPrefix = typedPrefix.substring(1);
    			 }
    		 }
    	 }
    	 else
    	 {
    		 super.deleteChar(action);
    	 }
     }

     public void commandAction(Command c, Displayable d)
     {
    	 // Cancel closes the list and keeps the field's text and value.
    	 if (c == this.cancelCommand) 
    	 {
    		 setSearching(false);
    		 if (this.textFlow != null) this.textFlow.hide();
    		 this.repaint();
    	 }
     }
     
    public void release()
    {
        super.release();
        // Balances the registration made in the constructor.
        UpdateScheduler.getInstance().unregister(this);
        this.typedPrefix = "";
        this.labels = null;
        this.searchMap = null;
        this.values = null;
        this.list = null;
        // indicatorImage is static, so clearing it here affects every instance and makes the next
        // constructor load it again.
        this.indicatorImage = null;
        this.imageLoader = null;
        this.currentValue = null;
    }

    // binary search over the sorted labels, falling back to a prefix match
    public static int findPrefixIndex(String prefix, Item[] allItems) 
    { 
      // Requires a non-empty array of TextItem sorted by label ignoring case, since each label is
      // cast and compared upper-cased.
      int lo = 0; 
      int hi = allItems.length - 1; 

      String prefixUpper = prefix.toUpperCase();
      
      while (lo < hi) 
      { 
        int mid = (lo + hi)/2; 
        int cmp = prefixUpper.compareTo(((TextItem)allItems[mid]).getLabel().toUpperCase()); 
        if (cmp < 0) hi = mid - 1; 
        else if (cmp > 0) lo = mid + 1; 
        else if (cmp == 0) return mid; 
      } 
      
      // After the loop, lo or lo+1 is checked for a prefix match. With Apple, Banana, Cherry and
      // prefix "b": mid 1 compares below "BANANA", hi becomes 0, the loop ends at lo 0, "APPLE"
      // fails, and "BANANA" at index 1 is returned.
      if (((TextItem)allItems[lo]).getLabel().toUpperCase().startsWith(prefixUpper)) 
      { 
        return lo; 
      } 
      
      if (lo + 1 < allItems.length && ((TextItem)allItems[lo+1]).getLabel().toUpperCase().startsWith(prefixUpper)) 
      { 
        return lo + 1; 
      } 
      
      return -1;
    } 
}
