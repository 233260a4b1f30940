/*
 * A Point whose equals matches only other Offset instances with the same x and y, so an Offset
 * never equals a plain Point; hashCode uses the same coordinates.
 */
package lorratec.om.image;

public class Offset extends java.awt.Point {

    public Offset(int x, int y) {
        super(x, y);
    }

    public Offset(Offset p) {
        super(p);
    }

    public boolean equals(Object obj) {
        return (obj instanceof Offset) && (((Offset) obj).x == x) && (((Offset) obj).y == y);
    }

    public int hashCode() {
        int result;
        result = x;
        result = 31 * result + y;
        return result;
    }
}
