/**
 * Where RichTextFlow's layout stands: the x reached on the current line (current), the top of the
 * line (base) and its height so far (max), and the lowest y filled in each pixel column (slots).
 */
public class LayoutCursor
{
    private int current;
    private int base;
    private int[] slots;
    private int size;
    private int max;
    private int peak;
    private int limit;
    /**
     * Stays -1 until the constructor sets it; consume lowers it with no floor, so it can go
     * negative.
     */
    private int remaining = -1;
    
    public LayoutCursor( int size, int remaining )
    {
        this.size = size;
        this.remaining = remaining;
        slots = new int[ size ];
        for( int i = 0; i < size; i++ )
        {
            // -1 marks a pixel column in which nothing has been placed yet.
            slots[ i ] = -1;
        }
    }
    
    public int getCurrent()
    {
        return current;
    }
    
    public void setCurrent( int value )
    {
        this.current = value;
        // peak keeps the largest x ever passed in.
        if( value > peak )
        {
            peak = value;
        }
    }
    
    public int getBase()
    {
        return base;
    }

    public int[] getSlots()
    {
        return slots;
    }

    public int getSize()
    {
        return size;
    }

    public int getMax()
    {
        return max;
    }

    /**
     * Returns the greatest slot value, or base if that is larger: slots {-1, 12, 30} with base 20
     * give 30.
     */
    public int getPeak()
    {
        int result = 0;
        for( int i = 0; i < slots.length; i++ )
        {
            if( slots[ i ] > result ) result = slots[ i ];
        }
        if( base > result ) result = base;
        return result;
    }

    /**
     * Only grows the line height; smaller values are ignored.
     */
    public void updateMax( int value )
    {
        if( value > max )
        {
            max = value;
        }
    }
    
    /**
     * Starts a new line below the current one with a one pixel gap: base 0 and max 15 give base
     * 16.
     */
    public void reset()
    {
        current = 0;
        base += ( max + 1 );
        max = 0;
    }
    
    public int getLimit()
    {
        return limit;
    }
    
    public void setLimit( int value )
    {
        this.limit = value;
    }

    public int getRemaining()
    {
        return remaining;
    }

    public void consume( int amount )
    {
        this.remaining -= amount;
    }
}
