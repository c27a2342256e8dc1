/**
 * Checked exception with a message, caught when a thumbnail load fails.
 */
public class TransferException extends Exception
{
    public TransferException(String message)
    {
        super(message);
    }
}
