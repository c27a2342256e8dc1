/*
 * Builds and runs a form screen whose items come from ItemEntry records: setItems sorts the
 * entries by idx, has the host prepare each one, restores or clears remembered field values and
 * appends the items. Key presses and releases that the form's own items do not handle go to the
 * MixScene host until dispose marks the form closed, and the closed flag is read and written under
 * the form's lock. Field values are kept in the shared M2Active attributes table under keys of the
 * form formId-name. validate and dispose write them and setItems reads them back. create reuses
 * one precached instance when one is available, then starts a background task that builds the next
 * one.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>Description: Combined form screen.</p>
 */
public class MixForm extends ItemForm
{
    /**
     * Entries from the last setItems call, in ascending idx order; dispose and pause walk this
     * array rather than the form's current item list.
     */
    private ItemEntry[] items;
    private MixScene host;
    /**
     * Set by dispose; once true, pressed, released and paint no longer reach the host or draw
     * anything.
     */
    private boolean closed = false;
    private String formId;
    private String missingMessage;
    /**
     * When true, setItems deletes remembered values for text and typeahead fields instead of
     * restoring them.
     */
    private boolean removeEntries;
    /**
     * Form built ahead of time by MixFormPrecacheTask; create hands it out once and then clears
     * it, so a precached form goes to at most one caller.
     */
    private static MixForm cachedInstance;

    public MixForm(MixScene host, Style form, String label, String formId, String missingMessage, boolean removeEntries, boolean insertLog)
    {
        super(label, form);
        // the root container (ContentForm's items, made by super) takes <specialkeypress/>
        super.items.setFlag(insertLog);
        this.host = host;
        this.formId = formId;
        this.missingMessage = missingMessage;
        this.removeEntries = removeEntries;
        Logger.logMessage(formId);
    }

    /**
     * Resolves the named style and falls back to the mixformstyle style when the name is null or
     * unknown; if that one is missing too, the form gets a null style. Example: a name with no
     * registered style logs one error and uses mixformstyle.
     */
    public static MixForm create(String style, MixScene host, String label, String formId, 
            String missingMessage, boolean removeEntries, boolean insertLog)
    {
        Style gc = null;
        if (null != style)
        {
            gc = StyleRegistry.getStyle(style);
        }
        if (null == gc)
        {
            if (null != style)
                Log.log("error", "com.service2media.m2active.MixForm", 69, "Style ".concat(style), " doesn't exist, falling back to default");
            gc = StyleRegistry.getStyle("mixformstyle");
            if(null == gc)
            {
                Log.log("error", "com.service2media.m2active.MixForm", 74, "MixFormStyle not found!!");
            }
        }

        MixForm f = null;
        // With no precached form a new one is built; otherwise the cached one is given every
        // constructor argument again and reset.
        if (cachedInstance == null)
        {
            f = new MixForm(host, gc, label, formId, missingMessage, removeEntries, insertLog);
        }
        else
        {
            // reuse the precached form
            cachedInstance.host = host;
            cachedInstance.setStyle(gc);
            cachedInstance.setTitle(label);
            cachedInstance.formId = formId;
            cachedInstance.missingMessage = missingMessage;
            cachedInstance.removeEntries = removeEntries;
            ((ItemForm) cachedInstance).items.setFlag(insertLog);
            cachedInstance.reset();
            f = cachedInstance;
            // Cleared so that a second create cannot return the same instance.
            cachedInstance = null;
        }

        // start thread to precache next MixForm
        new Thread(new MixFormPrecacheTask()).start();
        // Every call schedules a replacement, including calls that built a fresh form.
        return f;
    }

    /**
     * Finds the slot by identity; the host re-prepares the entry, whose item then takes that slot.
     * Every MultiValueField in the form is also told about the change, since the item may be one
     * of its children.
     */
    public void updateItem(ItemEntry entry, Item item)
    {
        for (int i = 0; i < this.size(); i++)
        {
            if (this.getItem(i) == item)
            {
            	host.prepareItem(entry);
                super.items.setItem(i, entry.item);
            }
            else if (getItem(i) instanceof MultiValueField)
            {
                MultiValueField mf = (MultiValueField) getItem(i);
                mf.notifyChild(host, entry, item);
            }
        }
        repaint();
    }

    public void setItems(Vector vec)
    {
    	items = new ItemEntry[vec.size()];

        for (int i = 0; i < vec.size(); i++)
        {
            ItemEntry entry = (ItemEntry)vec.elementAt(i);
            items[i] = entry;
        }

        // sort elements
        for (int i = vec.size() - 1; i > 0; i--)
        	for (int j = 0; j < i; j++)
        		if (items[j + 1].idx < items[j].idx)
        		{
        			// Bubble sort by idx that swaps only when strictly smaller, so entries with
        			// equal idx keep their Vector order. Example: idx 3, 1, 1 becomes 1, 1, 3 with
        			// the two 1s in their original order.
        			ItemEntry tmp = items[j + 1];
        			items[j + 1] = items[j];
        			items[j] = tmp;
        		}

        for (int i = 0; i < items.length; i++)
        {
            ItemEntry entry = items[i];
            host.prepareItem(entry);

            if (entry.item instanceof FormTextField)
            {
                Hashtable t = M2Active.getInstance().attributes;
                // Same key format that storeValues writes, so a value stored for subtitle name in
                // form f is found here as f-name.
                String key = this.formId + "-" + ((FormTextField)entry.item).getSubtitle();
                if (removeEntries)
                {
                    t.remove(key);
                }
                else
                {
                    // restore previously entered value
                    String stored = (String)t.get(key);
                    // Only an empty field takes the stored value; a value already set on the item
                    // is kept.
                    if (stored != null && ((FormTextField)entry.item).getValue() == null)
                    {
                        ((FormTextField)entry.item).setValue(stored);
                    }
                }
            }
            
            if (entry.item instanceof TypeaheadList)
            {
                Hashtable t = M2Active.getInstance().attributes;
                String key = this.formId + "-" + ((TypeaheadList)entry.item).getSubtitle();
                if (removeEntries)
                {
                    t.remove(key);
                }
                else
                {
                    // restore previously entered value
                    String stored = (String)t.get(key);
                    ((TypeaheadList)entry.item).toString();
                    // Typeahead text counts as empty when its string form is the empty string.
                    if (stored != null && ((TypeaheadList)entry.item).toString().equals(""))
                    {
                        ((TypeaheadList)entry.item).setText(stored);
                    }
                }
            }
            
            // special-case to inform choicegroups they have been added to mixform
            if (entry.item instanceof FormChoiceField)
            {
            	// Choice fields send their commands to the host.
            	entry.item.setCommandHandler(host);
            }
            
            // insert at end of screen
            addItem(entry.item);
        }
    }

    /**
     * The form's own items get the key first. An unhandled key reaches the host only while the
     * form is open, and the check runs inside the same lock dispose uses to set closed, so no key
     * reaches the host after that point.
     */
    public boolean pressed(int code, int state)
    {
        boolean handled = super.pressed(code, state);
        if (false == handled)
        {
            synchronized (this)
            {
                if (!closed)
                {
                    handled = host.handleKey(code, state);
                }
            }
        }
        return handled;
    }

    /**
     * Same routing as pressed, for key releases.
     */
    public boolean released(int code, int state)
    {
        boolean handled = super.released(code, state);
        if (false == handled)
        {
            synchronized (this)
            {
                if (!closed)
                {
                    handled = host.handleKey(code, state);
                }
            }
        }
        return handled;
    }

    public void paint(Graphics g)
    {
        // Once closed, nothing is painted, not even the log overlay.
        if (!closed)
        {
            super.paint(g);
            // display log for current form
            Logger.drawLog(formId, g, getWidth(), getHeight());
        }
    }

    /**
     * Closes the form first so that key events stop reaching the host. It then saves field values
     * to the shared attributes, drops the images held by image labels, detaches the host and
     * clears the items.
     */
    public void dispose()
    {
        synchronized (this)
        {
            closed = true;
        }
        this.storeValues(M2Active.getInstance().attributes);
        for (int i = 0; i < items.length; i++)
        {
            ItemEntry item = items[i];
            if (item.item instanceof ImageLabel)
        		((ImageLabel)item.item).setImage((Image)null);
        }
        host = null;
        clearItems();
    }

    public void pause()
    {
    	// Cancels pending thumbnail loads and saves choice-field selections, walking the entries
    	// from last to first.
    	for (int i = items.length - 1; i >= 0; i--)
        {
            ItemEntry e = items[i];
            if (e.item instanceof ThumbListItem)
            {
            	((ThumbListItem)e.item).cancelLoad();
            }
            if (e.item instanceof FormChoiceField)
            {
            	((FormChoiceField)e.item).storeSelection();
            }
        }

    }

    /**
     * Joins the titles of the labelled items with &, and any labelled item without a title makes
     * the result null. Example: titles a=1 and b=2 give a=1&b=2, and a form with no labelled items
     * gives the empty string.
     */
    public String getQueryString()
    {
        String result = "";
        for (int i = 0; i < size(); i++)
        {
            if (getItem(i) instanceof LabeledItem)
            {
                String code = ((LabeledItem)getItem(i)).getTitle();
                if (code == null)
                    return null;
                if (!result.equals(""))
                    result += "&";
                result += code;
            }
        }
        return result;
    }

    /**
     * Returns missingMessage at the first labelled item that lacks a value. For a MultiValueField
     * that means any key whose first value is null; for other items it means a null detail. Values
     * are stored and null returned only when every item passes.
     */
    public String validate(Hashtable attributes)
    {
        for (int i = 0; i < size(); i++)
        {
            if (getItem(i) instanceof LabeledItem)
            {
                if (getItem(i) instanceof MultiValueField)
                {
                    Hashtable t = ((MultiValueField)getItem(i)).toHashtable();
                    if (t != null)
                    {
                        for (Enumeration e = t.keys(); e.hasMoreElements(); )
                        {
                            String k = (String)e.nextElement();
                            String[] v = (String[])t.get(k);
                            if (v[0] == null)
                                return missingMessage;
                        }
                    }
                }
                else if (((LabeledItem)getItem(i)).getDetail() == null)
                    return missingMessage;
            }
        }
        storeValues(attributes);
        return null;
    }

    /**
     * Writes each labelled item's detail under formId-subtitle, and for a MultiValueField each
     * key's first value under formId-key. Pairs with a null key or value are skipped. Data sources
     * are stored under formId-name as a ByteCursor over their bytes.
     */
    private void storeValues(Hashtable attributes)
    {
        for (int i = 0; i < size(); i++)
        {
            if (getItem(i) instanceof LabeledItem)
            {
                if (getItem(i) instanceof MultiValueField)
                {
                    Hashtable t = ((MultiValueField)getItem(i)).toHashtable();
                    if (t != null)
                    {
                        for (Enumeration e = t.keys(); e.hasMoreElements(); )
                        {
                            String k = (String)e.nextElement();
                            String[] v = (String[])t.get(k);
                            if (k != null && v[0] != null)
                                attributes.put(formId + "-" + k, v[0]);
                        }
                    }
                }
                else
                {
                    String k = ((LabeledItem)getItem(i)).getSubtitle();
                    String v = ((LabeledItem)getItem(i)).getDetail();
                    if (k != null && v != null)
                        attributes.put(formId + "-" + k, v);
                }
            }
            else if (getItem(i) instanceof DataSource)
            {
                String k = ((DataSource)getItem(i)).getName();
                byte[] v = ((DataSource)getItem(i)).getData();
                ByteCursor b = new ByteCursor(v);
                if (k != null)
                    attributes.put(formId + "-" + k, b);
            }
        }
    }

    /**
     * Selects the first labelled item after the current selection; if none follows, the selection
     * stays as it is.
     */
    public void focusNext()
    {
        int sel = ScreenHelper.getSelectedIndex(this);
        for (int i = sel + 1; i < size(); i++)
        {
            if (getItem(i) instanceof LabeledItem)
            {
                ScreenHelper.setMode(this, i);
                return;
            }
        }
    }

	/**
	 * Reports pending work whenever logging is on for this form, in addition to what the
	 * superclass reports.
	 */
	public boolean flushIfPending()
	{
		boolean logFlag = Logger.isLogEnabled(formId);
		return super.flushIfPending() || logFlag;
	}

    /**
     * Called by MixFormPrecacheTask; replaces any precached form not yet handed out.
     */
    public static MixForm setCachedInstance(MixForm form)
    {
        cachedInstance = form;
        return form;
    }

}
