/**
 * A form that keeps an ordered list of items and reports item changes to an optional ItemVisitor.
 * addItem claims the item, can style it, repaints a visible form and returns the item's index.
 * queueItemChange records a changed item only while changeListener is set. flushQueue, alone or
 * through flushIfPending, later drains the queue in order and visits each run of repeats once. The
 * queue is created on first use and locked for each single add or remove.
 */
public class ItemForm
    extends ContentForm
{
    private ItemQueue pendingItems;
    public ItemVisitor changeListener;

    public ItemForm(String title, Style listener)
    {
        // Delegates with no initial items.
        this(title, null, listener);
    }

    /**
     * Constructor items are appended in array order straight into the collection; unlike addItem,
     * they get no owner, no style and no repaint.
     */
    public ItemForm(String title, Item[] items, Style listener)
    {
        super(title, listener, true);

        if (items != null)
        {
            for (int i=0; i<items.length; i++)
            {
                Item item = items[i];
                
                this.items.add(item);
            }
        }
    }

    
    public int addItem(Item item)
    {
    	return this.addItem(item, null);
	}
    
    
    public int addItem(Item item, Style listener)
    {
        // Owner is set before the add so the item already points at this form when it joins the
        // list.
        item.owner = this;
        items.add(item);

        if (listener != null)
        {
            item.setForm(listener);
        }
        if (isShown())
        {
            repaint();
        }
        
        // The new item is always last, so its index is size minus one; the third item added to an
        // empty form returns 2.
        return this.items.size()-1;
    }
    
    
    public int addTextItem(String val, Style listener)
    {
    	// Wraps val in a TextItem, handing listener to its constructor rather than to setForm.
    	return this.addItem(new TextItem(null, val, listener), null);
    }
    
    
    public void clearItems()
    {
        items.clear();
        if (isShown())
        {
            repaint();
        }
    }

    /**
     * Unlike addItem and clearItems, inserting does not repaint.
     */
    public void insertItem(int i, Item item)
    {
        items.insert(i, item);
    }
    public Item getItem(int i)
    {
    	return this.items.getItem(i);
    }

    public int size()
    {
    	return this.items.size();
    }
    
    public String getTypeName()
    {
        return "form";
    }

    public void queueItemChange(Item item)
    {
    	if (this.changeListener != null)
    	{
    		// Queue is created lazily; with no listener set, changes are dropped and no queue is
    		// ever made.
    		if (pendingItems == null) pendingItems = new ItemQueue();
    		
    		synchronized(pendingItems)
    		{
    			pendingItems.add(item);
    		}
        }
    }
    
    public void flushQueue()
    {
        if (pendingItems != null && changeListener != null)
        {
        	Item last = null;
            // The size check is outside the lock and each remove is locked on its own, so items
            // queued while flushing are also delivered in this same call.
            while (pendingItems.size() > 0)
            {
            	Item item;
            	
            	synchronized(pendingItems)
            	{
                    item = (Item)pendingItems.remove(0);
            	}

                // consecutive duplicates are reported only once
                if (item != last) 
                {
                	// Example: a queue of A, A, B, A visits A, B, A.
                	changeListener.visit(item);
                	last = item;
                }
            }
        }
    }

    public boolean flushIfPending()
    {
    	boolean flushed = false;

    	if (this.changeListener != null && pendingItems != null && pendingItems.size() > 0)
    	{
    		this.flushQueue();
    		flushed = true;
    	}
        
        // Non-short-circuit | so the superclass flush runs even when this form already flushed.
        return flushed |  super.flushIfPending();
    }

    public Item []getItems()
	{
		Item items[] = new Item[1];
		items[0] = this.items;
		
		return items;
	}
}
