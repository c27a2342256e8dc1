import java.util.Vector;

public class ItemEntry 
{
    public Item screen;
    public int code;
    public Object payload;
    public String message;
    public Vector extras;
    
    public boolean popup=false;
    public boolean collapsable=false;
    
    public ItemEntry(
        Item s /* screen */, int c /* code */, 
        Object p /* payload */, String m /* message */ )
    {
        this.screen=s;
        this.code=c;
        this.payload=p;
        this.message=m;
        this.extras=null;
    }

    public ItemEntry(
        Item s /* screen */, int c /* code */, 
        Object p /* payload */, String m /* message */, Vector e /* extras */ )
    {
        this.screen=s;
        this.code=c;
        this.payload=p;
        this.message=m;
        this.extras=e;
    }

}
