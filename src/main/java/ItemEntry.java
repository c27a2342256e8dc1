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
        Item s /* item */, int c /* idx */, 
        Object p /* action */, String m /* commandLabel */ )
    {
        this.item=s;
        this.idx=c;
        this.action=p;
        this.commandLabel=m;
        this.commands=null;
    }

    public ItemEntry(
        Item s /* item */, int c /* idx */, 
        Object p /* action */, String m /* commandLabel */, Vector e /* commands */ )
    {
        this.item=s;
        this.idx=c;
        this.action=p;
        this.commandLabel=m;
        this.commands=e;
    }

}
