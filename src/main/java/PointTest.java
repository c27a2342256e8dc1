/**
 * Tells whether a point lies inside a shape or on its edge.
 */
public interface PointTest {

    public boolean isInside(int x, int y);

    public boolean isOnEdge(int x, int y);

}
