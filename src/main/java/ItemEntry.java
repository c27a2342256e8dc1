/*
 * Plain holder tying an Item to its index, action object and command label, with an optional
 * Vector of commands; popup and collapsable start false.
 */
import java.util.Vector;

public class ItemEntry 
{
    public Item item;
    public int idx;
    public Object action;
    public String commandLabel;
    public Vector commands;
    
    public boolean popup=false;
    public boolean collapsable=false;
    
    public ItemEntry(
        Item item, int idx, 
        Object action, String commandLabel )
    {
        this.item=item;
        this.idx=idx;
        this.action=action;
        this.commandLabel=commandLabel;
        // This form leaves commands null.
        this.commands=null;
    }

    public ItemEntry(
        Item item, int idx, 
        Object action, String commandLabel, Vector commands )
    {
        this.item=item;
        this.idx=idx;
        this.action=action;
        this.commandLabel=commandLabel;
        this.commands=commands;
    }

}
