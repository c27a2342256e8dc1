/**
 * Polygon helpers for PolygonTriangulator. Polygons are parallel x and y arrays; the arrays given
 * are never changed, results are new arrays.
 */
public class GeometryUtil {

	/**
	 * Index of the vertex with the smallest x (the first of equals). That vertex is convex, so its
	 * triangle with its two neighbours is a candidate ear.
	 */
	public static int findEarCandidate(int[] x) {
		int least = 0;
		for (int i = 1; i < x.length; i++) {
			// Strict < keeps the first of equal x values.
			if (x[i] < x[least]) {
				least = i;
			}
		}
		return least;
	}

	/**
	 * True if point p lies inside the triangle a, b, c or on its border; the triangle may be in
	 * either winding order.
	 */
	public static boolean isInsideTriangle(int px, int py, int ax, int ay, int bx, int by, int cx, int cy) {
		long d1 = cross(ax, ay, bx, by, px, py);
		long d2 = cross(bx, by, cx, cy, px, py);
		long d3 = cross(cx, cy, ax, ay, px, py);
		boolean negative = d1 < 0 || d2 < 0 || d3 < 0;
		boolean positive = d1 > 0 || d2 > 0 || d3 > 0;
		// A point on an edge gives a zero product and still counts as inside. Mixed signs mean
		// outside.
		return !(negative && positive);
	}

	/** Which side of the line from (x1,y1) to (x2,y2) the point (px,py) is on: the cross product. */
	private static long cross(int x1, int y1, int x2, int y2, int px, int py) {
		// The products are taken in long so int-sized differences cannot overflow.
		return (long) (x2 - x1) * (py - y1) - (long) (y2 - y1) * (px - x1);
	}

	/** The polygon without vertex i: {x, y}. */
	public static int[][] removeVertex(int[] x, int[] y, int i) {
		int n = x.length - 1;
		int[] nx = new int[n];
		int[] ny = new int[n];
		// i must be a valid index. With 5 vertices, removing 2 keeps 0, 1, 3 and 4.
		System.arraycopy(x, 0, nx, 0, i);
		System.arraycopy(y, 0, ny, 0, i);
		System.arraycopy(x, i + 1, nx, i, n - i);
		System.arraycopy(y, i + 1, ny, i, n - i);
		return new int[][] { nx, ny };
	}

	/**
	 * Cuts the polygon along the diagonal from vertex a to vertex b: the first part runs from a
	 * forward to b, the second from b forward (wrapping) to a; both keep a and b.
	 * Result: {{x1, y1}, {x2, y2}}.
	 */
	public static int[][][] splitPolygon(int[] x, int[] y, int a, int b) {
		return new int[][][] { part(x, y, a, b), part(x, y, b, a) };
	}

	/** Vertices from index 'from' forward to index 'to', both included: {x, y}. */
	private static int[][] part(int[] x, int[] y, int from, int to) {
		// With 6 vertices, from 4 to 1 gives (1-4+6)%6+1 = 4 vertices: 4, 5, 0 and 1. When from
		// equals to, it gives one vertex.
		int n = (to - from + x.length) % x.length + 1;
		int[] px = new int[n];
		int[] py = new int[n];
		for (int k = 0; k < n; k++) {
			px[k] = x[(from + k) % x.length];
			py[k] = y[(from + k) % y.length];
		}
		return new int[][] { px, py };
	}
}
