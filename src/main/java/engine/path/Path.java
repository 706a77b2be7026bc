package engine.path;

import engine.core.Point;
import java.util.Vector;

/**
 * A closed polyline (the last point joins the first) sampled into evenly spaced points, one
 * every step pixels along the line. Walkers move along the sampled points.
 */
public class Path {

    private final Vector corners = new Vector();
    private int step = 1;
    private Point[] points;

    public void addPoint(int x, int y) {
        corners.addElement(new Point(x, y));
    }

    public void setStep(int step) {
        this.step = step;
    }

    /** Samples the outline; call after the last addPoint. */
    public void build() {
        Vector all = new Vector();
        int n = corners.size();
        for (int i = 0; i < n; i++) {
            Point a = (Point) corners.elementAt(i);
            Point b = (Point) corners.elementAt((i + 1) % n);
            int dx = b.x - a.x;
            int dy = b.y - a.y;
            int len = Math.max(Math.abs(dx), Math.abs(dy));
            for (int t = 0; t < len; t++) {
                all.addElement(new Point(a.x + dx * t / len, a.y + dy * t / len));
            }
        }
        points = new Point[(all.size() + step - 1) / step];
        for (int i = 0; i < points.length; i++) {
            points[i] = (Point) all.elementAt(i * step);
        }
    }

    /** Number of sampled points. */
    public int length() {
        return points.length;
    }

    public Point pointAt(int index) {
        return points[index];
    }

    public PathWalker createWalker() {
        return new PathWalker(this);
    }
}
