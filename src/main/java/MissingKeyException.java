/**
 * Checked exception whose message names the given key as missing in the jad.
 */
public class MissingKeyException extends Exception
{
    public MissingKeyException( String pKeyName)
    {
        super("Key missing in jad: " + pKeyName);
    }
}
