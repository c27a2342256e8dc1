/*
 * Holds a form's value table and raw data bytes, both initially null.
 */
import java.util.Hashtable;

public class FormState {
    public Hashtable values = null;
    public byte[] data = null;
}
