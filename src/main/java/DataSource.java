/**
 * Supplies a name and a byte array of data through two getters.
 */
public interface DataSource 
{
	public String getName();
	public byte[] getData();
}
