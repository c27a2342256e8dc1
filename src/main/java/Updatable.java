/**
 * Contract with a single method, update, taking and returning nothing.
 */
public interface Updatable
{
    public void update();
}
