/*
 * Paints a wireframe orientation cube with face letters into a corner of the slice's
 * displayed-text area, turned to match the current slice orientation. Eight corners at plus or
 * minus one in patient coordinates are mapped through the volume's patient orientation and the
 * slice projection, then scaled to fit an 80 by 80 box. The corners lying deepest are hidden,
 * together with every edge and face that touches them. Corners, edges and faces are built once and
 * share Point objects, whose ids index the per-paint screen arrays. The actor never takes mouse
 * input and must never become current; show switches it on or off and refreshes the slice.
 */
package telvetro.om.image.mpr.actors;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lorratec.awt.IActionProvider;
import lorratec.awt.actions.Action;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.displayedtexts.DisplayedTextActor;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.displayedtexts.DisplayedTextPainter;
import lorratec.util.VectorUtilities;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.SpacePosition2D;
import lorratec.util.geometry.SpacePosition3D;

import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.PatientOrientation;
import telvetro.om.image.mpr.actions.MprShowActorAction;
import telvetro.om.image.mpr.util.ScreenPosition2D;

public class MprOrientationActor extends DisplayedTextActor implements
                                                  MprShowActorAction.IShowableActor,
                                                  IActionProvider, DisplayedTextPainter
{
    /**
     * Cube corners; each Point's id equals its index in this array, and paint relies on that when
     * it looks up screen positions by id.
     */
    private Point[] points;
    /**
     * The twelve cube edges, each joining two corners that differ in one coordinate.
     */
    private Line[]  lines;
    /**
     * The six labelled faces, each bounded by four edges.
     */
    private Side[]  sides;

    private static final int FONT_SIZE = 15;

    private static final int CUBE_SIZE = 40;

    private boolean show = true;


    /**
     * Cube corner whose visibility flag is rewritten on every paint and read by Line and Side.
     */
    private class Point
    {
        private PatientPosition3D position;
        private int           id; // used for point matching
        private boolean       isVisible;

        /**
         * WARNING XYZ->LPF!!
         */
        public Point(int id, int x, int y, int z)
        {
            this.id = id;
            this.position = new PatientPosition3D(x, y, z);
        }

        public int getId()
        {
            return id;
        }

        public PatientPosition3D getPosition()
        {
            return position;
        }


        public void setVisible(boolean b)
        {
            isVisible = b;
        }

        public boolean isVisible()
        {
            return isVisible;
        }

        /**
         * Hash and equality use only the owning actor and the id; position and visibility are
         * ignored, and corners of different actors never match.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + id;
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Point other = (Point) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (id != other.id)
                return false;
            return true;
        }

        private MprOrientationActor getOuterType()
        {
            return MprOrientationActor.this;
        }
    }

    private class Line
    {
        private Point point1;
        private Point point2;

        protected Line(Point point1, Point point2)
        {
            this.point1 = point1;
            this.point2 = point2;
        }

        public Point getPoint1()
        {
            return point1;
        }

        public Point getPoint2()
        {
            return point2;
        }

        /**
         * An edge is drawn only when both of its ends are visible, so every edge touching a hidden
         * corner disappears.
         */
        public boolean isVisible()
        {
            return point1.isVisible() && point2.isVisible();
        }
    }

    private class Side
    {
        private final Line[]  lines;

        private final String label; // The side label displayed in the orientation cube

        /**
         * The edges are stored in a different order from the parameter list; neither isVisible nor
         * getPoints depends on that order.
         */
        protected Side(String label, Line line1, Line line3, Line line2, Line line4)
        {
            this.label = label;
            lines = new Line[]{line1, line2, line3, line4};
        }

        public boolean isVisible()
        {
            for (int i = 0; i < lines.length; i++)
                if (!lines[i].isVisible())
                    return false;
            return true;
        }

        /**
         * Collects the face's distinct corners; four edges name each corner twice, so the result
         * holds four Points.
         */
        public Vector getPoints()
        {
            Vector result = new Vector();
            for (int i = 0; i < lines.length; i++)
            {
                VectorUtilities.addElementUnique(result, lines[i].getPoint1());
                VectorUtilities.addElementUnique(result, lines[i].getPoint2());
            }
            return result;
        }

        public String getLabelText()
        {
            return label;
        }
    }

    public MprOrientationActor(ImageSlice imageSlice, DisplayedTextList.Corner corner)
    {
        this(imageSlice, corner, 0f);
    }

    public MprOrientationActor(ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority)
    {
        super(imageSlice, corner, priority);
        initialize();
        // initialize has to run before any paint, since paint reads points, lines and sides.
        setPainter(this);
    }

    private void initialize()
    {
        // Ids run 0 to 7 with x changing fastest, then y, then z.
        points = new Point[] {
                new Point(0, -1, -1, -1),
                new Point(1, +1, -1, -1),
                new Point(2, -1, +1, -1),
                new Point(3, +1, +1, -1),
                new Point(4, -1, -1, +1),
                new Point(5, +1, -1, +1),
                new Point(6, -1, +1, +1),
                new Point(7, +1, +1, +1)};

        // Edges 0 to 3 join the z = -1 corners, edges 4 to 7 join the z = +1 corners, and edges 8
        // to 11 join each pair of corners that differ only in z.
        lines = new Line[] {
                new Line(points[0], points[1]),
                new Line(points[0], points[2]),
                new Line(points[3], points[1]),
                new Line(points[3], points[2]),

                new Line(points[4], points[5]),
                new Line(points[4], points[6]),
                new Line(points[7], points[5]),
                new Line(points[7], points[6]),

                new Line(points[0], points[4]),
                new Line(points[1], points[5]),
                new Line(points[2], points[6]),
                new Line(points[3], points[7])};

        // Each face uses the four edges whose corners share one coordinate value; for example the
        // first face uses edges 0 to 3, all at z = -1, and the third uses corners 0, 1, 4 and 5,
        // all at y = -1.
        sides = new Side[] {
                new Side("F", lines[0], lines[1], lines[2], lines[3]),
                new Side("H", lines[4], lines[5], lines[6], lines[7]),
                new Side("A", lines[0], lines[4], lines[8],  lines[9]),
                new Side("R", lines[1], lines[5], lines[8], lines[10]),
                new Side("L", lines[2], lines[6], lines[9], lines[11]),
                new Side("P", lines[3], lines[7], lines[10], lines[11])};
    }

    protected MprImageWindowSlice getMprImageSlice()
    {
        return (MprImageWindowSlice) getImageSlice();
    }

    public Rectangle paint(Graphics g, Color color, DisplayedTextList.Corner corner, java.awt.Point position, Object value)
    {
        if (!isShown())
            return null;

        MprImageWindowSlice imageSlice = getMprImageSlice();
        PatientOrientation patientOrientation = imageSlice.getMprImageWindow().getCurrentVoxelData().getPatientOrientation();

        ScreenPosition2D[] screenPoints = new ScreenPosition2D[points.length];
        SpacePosition3D[] spacePoints = new SpacePosition3D[points.length];

        // The patient origin projected to the screen becomes the cube's center; each corner is
        // kept below as an offset from it, so the cube can then be moved into the corner box.
        SpacePosition3D spaceCenter = imageSlice.computeSpacePosition3D(
                patientOrientation.computeVoxelPosition3D(new PatientPosition3D(0, 0, 0)));
        ScreenPosition2D screenCenter = imageSlice.computeScreenPosition(spaceCenter);

        for (int i = 0; i < points.length; i++)
        {
            spacePoints[i] = imageSlice.computeSpacePosition3D(
                    patientOrientation.computeVoxelPosition3D(points[i].getPosition()));

            screenPoints[i] = imageSlice.computeScreenPosition(spacePoints[i]).minus(screenCenter);
        }

        // Space distance between corners 0 and 1, which is one edge length, converted to a screen
        // length by projecting a vertical segment of that length; the offsets are later divided by
        // this value.
        double dim = spacePoints[0].computeDistanceTo(spacePoints[1]);
        dim = imageSlice.computeScreenPosition(new SpacePosition2D(0, 0)).computeDistanceTo(
                imageSlice.computeScreenPosition(new SpacePosition2D(0, dim)));

        final Dimension size = new Dimension(80, 80);

        final Rectangle bounds = new Rectangle(position.x, position.y, size.width, size.height);

        // Right and bottom corners anchor the box by its far side; for position (500, 300) in a
        // bottom-right corner the box is (420, 220, 80, 80) with center (460, 260).
        if (!corner.isLeft())
            bounds.x -= bounds.width;
        if (!corner.isTop())
            bounds.y -= bounds.height;

        ScreenPosition2D screenPos = new ScreenPosition2D(bounds.getCenterX(), bounds.getCenterY());

        // Scales each offset by CUBE_SIZE / dim and moves it to the box center; if an edge spans
        // 200 screen pixels the factor is 40 / 200 = 0.2, so a corner 100 pixels out lands 20
        // pixels out and an edge facing the viewer draws 40 pixels long.
        for (int i = 0; i < screenPoints.length; i++)
            screenPoints[i] = ((ScreenPosition2D) screenPoints[i].multiply(CUBE_SIZE).divide(dim)).plus(screenPos);

        // Hide the back lines
        double maxZ = -Double.MAX_VALUE;
        for (SpacePosition3D spacePoint : spacePoints)
            maxZ = Math.max(maxZ, spacePoint.getZ());

        // Only corners strictly nearer than the deepest z stay visible; when a whole face lies at
        // that depth, its four corners and the edges running back to them are hidden, so only the
        // front square is drawn.
        for (int i = 0; i < spacePoints.length; i++)
            points[i].setVisible(spacePoints[i].getZ() < maxZ);

        g.setColor(color);

        for (Line line : lines)
            if (line.isVisible())
            {
                // Screen points are indexed by corner id, which matches the order of the points
                // array.
                final Point3D pt1 = screenPoints[line.getPoint1().getId()];
                final Point3D pt2 = screenPoints[line.getPoint2().getId()];
                g.drawLine((int) pt1.getX(), (int) pt1.getY(), (int) pt2.getX(), (int) pt2.getY());
            }

        g.setFont(g.getFont().deriveFont((float) FONT_SIZE));

        for (Side side : sides)
            if (side.isVisible())
            {
                Vector sidePoints = side.getPoints();
                ScreenPosition2D max = new ScreenPosition2D(0, 0);
                double minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
                double minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
                for (int j = 0; j < sidePoints.size(); j++)
                {
                    Point point = (Point) sidePoints.elementAt(j);
                    ScreenPosition2D screenPoint = screenPoints[point.getId()];
                    max = max.plus(screenPoint);

                    minX = Math.min(minX, screenPoint.getX());
                    maxX = Math.max(maxX, screenPoint.getX());
                    minY = Math.min(minY, screenPoint.getY());
                    maxY = Math.max(maxY, screenPoint.getY());
                }
                ScreenPosition2D pos = max.divide(sidePoints.size());

                // The label sits at the average of the face's four corners and is drawn only when
                // the face's screen extent exceeds 16.5 pixels in both width and height, so faces
                // seen nearly edge-on get no letter; the text is shifted 7 pixels left and 3 down
                // around that point.
                if ((maxX - minX) > FONT_SIZE * 1.1 && (maxY - minY) > FONT_SIZE * 1.1)
                    g.drawString(side.getLabelText(), (int) (pos.getX() - FONT_SIZE / 2), (int) (pos.getY() + FONT_SIZE / 5.));
            }
        // The full 80 by 80 box is returned as the area used whether or not any labels were drawn;
        // a hidden actor returns null instead.
        return bounds;
    }

    public Cursor getActorCursor(MouseEvent e)
    {
        return null;
    }

    /**
     * A scope priority of 0 and a null cursor mean the cube never competes for mouse events.
     */
    public double getScopePriority(MouseEvent e)
    {
        return 0;
    }

    public void setCurrent(boolean b)
    {
        // Making this actor current is treated as a caller error; every call throws, even with
        // false.
        throw new IllegalArgumentException("Actor should never be the current");
    }

    public boolean isShown()
    {
        return show;
    }

    public void show(boolean show)
    {
        // The slice refresh is requested only on a real change, and before the flag is updated.
        if (this.show != show)
        {
            getImageSlice().refresh();
            this.show = show;
        }
    }

    public List<Action> getActions()
    {
        return new ArrayList();
    }

    public KeyListener getKeyListener()
    {
        return null;
    }

    public Object getText()
    {
        // The text is just the class name plus the hash code; the visible content comes from
        // paint, registered as this actor's painter in the constructor.
        return "MprOrientationActor" + hashCode();
    }

    /**
     * Every check must pass. Any failure hides the cube, including a missing patient orientation,
     * which paint needs in order to map the corners.
     */
    public boolean isVisible()
    {
        ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
        if (!isShown()) return false;
        if (!isSliceLargeEnoughToDisplayText()) return false;
        if (getImageSlice().getSliceParam() == null) return false;
        if (imageSliceViewer == null) return false;
        if (!imageSliceViewer.getImageWindowParam().getDisplayText()) return false;
        // state 2 marks an image that cannot be used
        if (getImageSlice().getDicomImage() == null || getImageSlice().getDicomImage().getState() == 2)
            return false;
        if (getMprImageSlice().getMprImageWindow().getCurrentVoxelData().getPatientOrientation() == null) return false;
        return true;
    }

}
