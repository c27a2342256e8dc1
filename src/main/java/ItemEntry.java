import java.util.Vector;

public class ItemEntry 
{
    public Item item;
    public int idx;
    public Object action;
    public String message;
    public Vector extras;
    
    public boolean popup=false;
    public boolean collapsable=false;
    
    public ItemEntry(
        Item s /* item */, int c /* idx */, 
        Object p /* action */, String m /* message */ )
    {
        this.item=s;
        this.idx=c;
        this.action=p;
        this.message=m;
        this.extras=null;
    }

    public ItemEntry(
        Item s /* item */, int c /* idx */, 
        Object p /* action */, String m /* message */, Vector e /* extras */ )
    {
        this.item=s;
        this.idx=c;
        this.action=p;
        this.message=m;
        this.extras=e;
    }

}
