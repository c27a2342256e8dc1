/*
 * Turns keypad presses into text for a MultitapListener. Each digit key cycles through its own
 * character list, and the shown character is committed when another key is pressed or when a
 * background thread finds the keys idle for 750 ms. setFocus must run first: it builds the key
 * tables and starts that thread, and reset stops it by clearing running. The key handlers and the
 * thread share currentChars, charIndex and lastKeyTime under this object's monitor. '#' cycles
 * four modes (lower case, one capital, all capitals, digits), holding a key types its digit, and
 * the listener receives text only while enabled.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class MultitapInputManager
    implements InputHandler, Runnable
{
    /**
     * Loop flag for run; once reset clears it, the thread ends after its current wait, up to 750
     * ms later.
     */
    public boolean running = true; 
    /**
     * Gates every listener text call; while false, presses still advance and commit sequences but
     * nothing is typed.
     */
    public boolean enabled = false;
    public MultitapListener listener;
    /**
     * Maps the Integer char value of each digit key to the Vector of one-character strings it
     * cycles through.
     */
    private Hashtable keyToChars;
    /**
     * Maps the same keys to their digit, used in digit mode and when a key is held.
     */
    private Hashtable keyToDigit;
    /**
     * List of the key being cycled, or null when no character is pending; charIndex is the shown
     * position in it.
     */
    private Vector currentChars = null;
    private int charIndex = -1;
    // the key methods are synchronized on this too, so the timer thread and the keys take turns
    // with currentChars and charIndex
    private Object timerLock = this;
    private long lastKeyTime = 0;
    /**
     * Set once a held key has typed its digit, so further repeats of that hold type nothing until
     * release.
     */
    private boolean pendingCommit = false;
    private boolean t9Mode = false;
    /**
     * Index into modeLabels: 0 lower, 1 single capital, 2 all capitals, 3 digits.
     */
    private int mode = 0;
    private String []modeLabels = new String [] {"abc", "Abc", "ABC", "123"};
    private Object mapLock = new Object();
    private boolean started = false;

    public MultitapInputManager(MultitapListener listener)
    {
        this.listener = listener;
    }

    /**
     * Every call rebuilds the tables and starts another timer thread.
     */
    public void setFocus(boolean t9Mode, int widgetType)
    {
        this.t9Mode = t9Mode;
        
        synchronized(this.mapLock)
        {
            this.initKeyMaps();
        }
        this.running = true;
        Thread thread = new Thread(this);
        thread.start();

        // the mode label shows once the field takes the keys (enable())
        this.started = true;
    }
    
    public void reset()
    {
        // Forwards null as the mode label, then stops the timer loop.
        M2Active.getInstance().forwardToForm(null);
        this.running = false;
        this.started = false;
    }

    
	/**
	 * Unmapped keys act as editing commands; mapped keys type a digit in mode 3 or advance the
	 * multitap sequence, and the timer is woken after each press in the letter modes.
	 */
	public synchronized boolean onKeyPressed(int keyCode, int gameAction)
	{
		boolean result = false;
		
        // keyToChars is built by setFocus, so this throws if a key arrives before setFocus.
        if (this.keyToChars.containsKey(new Integer(keyCode)) == false)
        {
            if (this.t9Mode && keyCode != 53 && keyCode != ' ' && gameAction == Canvas.FIRE)
            {
                // Each editing command drops the pending sequence with no commit call and ends a
                // single-capital mode.
                this.resetSequence();
                if (this.enabled) this.listener.insertNewline();
                return true;
            }
            else if (keyCode != 52 && gameAction == Canvas.LEFT)
            {
                this.resetSequence();
                if (this.enabled) this.listener.deleteChar(Canvas.LEFT);
                return true;
            }
            else if (keyCode == -8)
            {
                this.resetSequence();
                if (this.enabled) this.listener.deleteChar(Canvas.LEFT);
                return true;
            }
            else if (keyCode != 54 && gameAction == Canvas.RIGHT)
            {
                this.resetSequence();
                if (this.enabled) this.listener.moveCaret(1);
                return true;
            }
            else if (keyCode == '#')
            {
                // Example: from mode 3, ++ gives 4, which equals the label count, so it wraps to
                // mode 0.
                this.mode++;
                
                if (this.mode == modeLabels.length)
                {
                    this.mode = 0;
                }
                
                this.updateModeLabel();
                
                return true;
            }
        }

        // Digit mode types the key's digit at once and keeps no sequence; a key with no digit
        // returns false.
        if (this.mode == 3)
        {
            String seq = (String)this.keyToDigit.get(new Integer(keyCode));
            if (this.enabled)
            {
                if (seq != null)
                {
                    this.listener.typeCharacter(seq.charAt(0));
                    result = true;
                }
            }
        }
        else
        {
            if (this.currentChars == null)
            {
                synchronized(this.mapLock)
                {
                    // Read under mapLock so it cannot see the tables half-built by a concurrent
                    // setFocus.
                    this.currentChars = (Vector)this.keyToChars.get(new Integer(keyCode));
                }

                if (this.currentChars != null)
                {
                    this.charIndex = 0;
                    result = true;
                }
            }
            else if (this.currentChars == this.keyToChars.get(new Integer(keyCode)))
            {
                if (this.charIndex < this.currentChars.size()-1)
                {
                    this.charIndex++;
                }
                else
                {
                    this.charIndex = 0;
                }
                result = true;
            }
            else
            {
                // A different key commits the pending character first; a key with no list, such as
                // '*', only commits and returns false.
                this.commitChar();

                this.currentChars = (Vector)this.keyToChars.get(new Integer(keyCode));

                if (this.currentChars != null)
                {
                    this.charIndex = 0;
                    result = true;
                }
            }

            if (this.currentChars != null)
            {
                // Shown but not committed: typeNewCharacter previews it, upper-cased in modes 1
                // and 2.
                String seq = (String)this.currentChars.elementAt(this.charIndex);
                if (this.mode == 2 || this.mode == 1) seq = seq.toUpperCase();
                
                if (this.enabled)
                {
                    this.listener.typeNewCharacter(seq.charAt(0));
                }
            }

            // The timestamp plus notify make the timer restart its 750 ms wait from this press, so
            // a commit comes only after 750 ms with no key.
            this.lastKeyTime = System.currentTimeMillis();
            synchronized(timerLock)
            {
                timerLock.notify();
            }
        }

		return result;
	}
	
    /**
     * Clearing pendingCommit lets the next hold type its digit again; releases are always reported
     * as handled.
     */
    public boolean onKeyReleased(int keyCode, int gameAction)
    {
        if (this.pendingCommit)
        {
            this.pendingCommit = false;
        }
       
        return true;
    }

    /**
     * Holding '2' while 'a' is previewed types '2' once through typeCharacterAt and clears
     * currentChars, so the timer never commits the 'a'.
     */
    public synchronized boolean onKeyRepeated(int keyCode, int gameAction)
    {
        if (this.pendingCommit == false)
        {
            String seq = (String)this.keyToDigit.get(new Integer(keyCode));
            if (seq != null)
            {
                this.pendingCommit = true;
                
                if (this.enabled)
                {
                    this.listener.typeCharacterAt(seq.charAt(0), true);
                }
                
                this.currentChars = null;
            }
        }
        
        return true;
    }
     
    /**
     * wait releases the monitor, so synchronized key handlers can run while the thread sleeps.
     */
    public void run()
    {
        try
        {
            while (this.running)
            {
                synchronized(this.timerLock)
                {
                    // Interrupts are ignored; the loop just checks the idle condition again.
                    try {timerLock.wait(750);} catch (InterruptedException e) {}
                    
                    // commit the pending character once the key has been idle long enough
                    if (this.currentChars != null && this.lastKeyTime + 750 <= System.currentTimeMillis())
                    {
                        // Commits and ends the typing state even when the wake-up came from
                        // notify, as long as 750 ms have passed since the last press.
                        this.commitChar();
                        this.listener.setTypingState(false);
                    }
                }
            }
        }
        catch (Throwable e)
        {
            // Any throwable is logged and ends the thread; running is left as it was.
            Log.log("error", "com.service2media.m2active.MultitapInputManager", 222, "Throwable in MultitapInputManager run ", e.getClass().getName());
        }
    }
     
    private void updateModeLabel()
    {
        M2Active.getInstance().forwardToForm(this.modeLabels[this.mode]);
    }
     
    /**
     * Drops the pending sequence and returns a single-capital mode to lower case.
     */
    private void resetSequence()
    {
        this.currentChars = null;
        
        if (this.mode == 1)
        {
            this.mode = 0;
            this.updateModeLabel();
        }
    }
    
    /**
     * Requires a pending sequence, so currentChars must be non-null here.
     */
    private void commitChar()
    {
        String seq = (String)this.currentChars.elementAt(this.charIndex);
        if (this.mode == 2 || this.mode == 1) seq = seq.toUpperCase();
        
        char c = seq.charAt(0);
        if (this.enabled)
        {
            this.listener.typeCharacter(c);
        }
        
        // Mode 1 capitalises one character only: with label "Abc", committing 'A' switches back to
        // "abc".
        if (this.mode == 1)
        {
            this.mode = 0;
            this.updateModeLabel();
        }
        this.currentChars = null;
    }
    
    /**
     * The first entry of each list is what the first press shows, and the digit's position varies
     * by key, for example fourth on '2' and fifth on '7'.
     */
    private void initKeyMaps()
	{
        this.keyToChars = new Hashtable();
        this.keyToDigit = new Hashtable();

        Vector v0 = new Vector();
        v0.addElement(" ");
        v0.addElement("€");
        v0.addElement("0");
        this.keyToChars.put(new Integer('0'), v0);
        this.keyToDigit.put(new Integer('0'), "0");

        Vector v1 = new Vector();
        v1.addElement(".");
        v1.addElement(",");
        v1.addElement("?");
    	v1.addElement("!");
    	v1.addElement("1");
    	v1.addElement("(");
    	v1.addElement(")");
    	v1.addElement("@");
    	v1.addElement("$");
    	v1.addElement("&");
    	v1.addElement("_");
    	v1.addElement("+");
    	v1.addElement("-");
    	v1.addElement("'");
    	v1.addElement("\"");
        v1.addElement("/");
        v1.addElement("\\");
        v1.addElement("$");
        v1.addElement(":");
        v1.addElement(";");
        v1.addElement("<");
        v1.addElement(">");
        v1.addElement("«");
        v1.addElement("»");
        v1.addElement("°");
        this.keyToChars.put(new Integer('1'), v1);
        this.keyToDigit.put(new Integer('1'), "1");

    	Vector v2 = new Vector();
    	v2.addElement("a");
    	v2.addElement("b");
    	v2.addElement("c");
    	v2.addElement("2");
        v2.addElement("à");
        v2.addElement("á");
        v2.addElement("ä");
        this.keyToChars.put(new Integer('2'), v2);
        this.keyToDigit.put(new Integer('2'), "2");

    	Vector v3 = new Vector();
    	v3.addElement("d");
    	v3.addElement("e");
    	v3.addElement("f");
    	v3.addElement("3");
        v3.addElement("è");
        v3.addElement("é");
        v3.addElement("ë");
        this.keyToChars.put(new Integer('3'), v3);
        this.keyToDigit.put(new Integer('3'), "3");

        Vector v4 = new Vector();
        v4.addElement("g");
        v4.addElement("h");
        v4.addElement("i");
        v4.addElement("4");
        v4.addElement("ì");
        v4.addElement("í");
        v4.addElement("ï");
        this.keyToChars.put(new Integer('4'), v4);
        this.keyToDigit.put(new Integer('4'), "4");

        Vector v5 = new Vector();
        v5.addElement("j");
        v5.addElement("k");
        v5.addElement("l");
        v5.addElement("5");
        this.keyToChars.put(new Integer('5'), v5);
        this.keyToDigit.put(new Integer('5'), "5");

        Vector v6 = new Vector();
        v6.addElement("m");
        v6.addElement("n");
    	v6.addElement("o");
    	v6.addElement("6");
        v6.addElement("ò");
        v6.addElement("ó");
        v6.addElement("ö");
        this.keyToChars.put(new Integer('6'), v6);
        this.keyToDigit.put(new Integer('6'), "6");

        Vector v7 = new Vector();
        v7.addElement("p");
        v7.addElement("q");
        v7.addElement("r");
        v7.addElement("s");
        v7.addElement("7");
        this.keyToChars.put(new Integer('7'), v7);
        this.keyToDigit.put(new Integer('7'), "7");

        Vector v8 = new Vector();
        v8.addElement("t");
        v8.addElement("u");
        v8.addElement("v");
        v8.addElement("8");
        v8.addElement("ù");
        v8.addElement("ú");
        v8.addElement("ü");
        this.keyToChars.put(new Integer('8'), v8);
        this.keyToDigit.put(new Integer('8'), "8");

        Vector v9 = new Vector();
        v9.addElement("w");
        v9.addElement("x");
        v9.addElement("y");
        v9.addElement("z");
        v9.addElement("9");
        this.keyToChars.put(new Integer('9'), v9);
        this.keyToDigit.put(new Integer('9'), "9");
    }

    /**
     * Shows the current mode label as soon as the field takes the keys.
     */
    public void enable()
    {
        this.enabled = true;
        this.updateModeLabel();
    }

    public void disable()
    {
        this.enabled = false;
    }
    
    public String toString()
    {
        return "MultitapInputManeger without T9";
    }

    public boolean isActive()
    {
        return this.started;
    }

    /**
     * The value indexes modeLabels, so only 0 to 3 are valid.
     */
    public void setMode(int keyCode)
    {
        this.mode = keyCode;
        this.updateModeLabel();
    }
}
