/*
 * Fills a polygon given as parallel x and y arrays by cutting off ear triangles one at a time.
 * When a vertex lies inside a candidate ear, the polygon is split in two, and both halves are
 * queued on a stack that fillPolygon drains until it is empty.
 */
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public class PolygonTriangulator {

    public static void fillPolygon(Graphics g, int[] x, int[] y) {
        Stack stack = new Stack();
        triangulate(g, x, y, stack);
        while (!(stack.isEmpty())) {
            // Arguments are evaluated left to right, so the first pop is the x array, matching the
            // push order in triangulate.
            triangulate(g, (int[]) stack.pop(), (int[]) stack.pop(), stack);
        }
    }

    private static void triangulate(Graphics g, int[] x, int[] y, Stack stack) {
        while (x.length > 2) {
            // Find an ear of the polygon
            int i = GeometryUtil.findEarCandidate(x);
            int next = (i + 1) % x.length;
            int prev = i > 0 ? i - 1 : x.length - 1;

            // Check if there is a point inside the triangle of the ear
            int splitVertex = -1;
            boolean foundSplit = false;
            if (x.length > 3) {
                // Among the vertices inside the ear triangle, the one with the smallest x is
                // chosen as the split point.
                for (int j = 0; j < x.length; j++) {
                    if ((j != i) && (j != next) && (j != prev)
                            && (GeometryUtil.isInsideTriangle(x[j], y[j], x[i],
                            y[i], x[next], y[next], x[prev], y[prev]))
                            && (!foundSplit || (x[j] < x[splitVertex]))) {
                        splitVertex = j;
                        foundSplit = true;
                    }
                }
            }

            if (foundSplit == false) {
                // Finally! We found an ear.
                g.fillTriangle(x[i], y[i], x[next], y[next], x[prev],
                        y[prev]);

                // Remove the ear
                int[][] xy = GeometryUtil.removeVertex(x, y, i);
                x = xy[0];
                y = xy[1];

            } else {
                // Found a vertex inside: split into 2 polygons at it and triangulate each
                int[][][] xy = GeometryUtil.splitPolygon(x, y, i, splitVertex);
                int[][] first = xy[0];
                int[][] second = xy[1];

                // Pushing y before x leaves the first half's x array on top, so the first half is
                // filled first.
                stack.push(second[1]);
                stack.push(second[0]);
                stack.push(first[1]);
                stack.push(first[0]);
                break;
            }
        }
    }

}
