/*
 * Overlay actor that draws the curved-export path on an MPR slice and finds the marker under the
 * mouse. It first hears export start events from the manager, then subscribes to the started
 * export for its end and parameter-change events. It draws only between those start and end
 * events, and only for CURVED exports. Each paint rebuilds one inner mark actor per stored marker,
 * draws them as yellow squares and links consecutive markers with lines. getScopePriority uses the
 * list from the last paint to pick the mark that cursor and popup requests are then passed to. The
 * event handlers call imageSlice, so setImageSlice must run before any export starts.
 */
package telvetro.om.image.mpr.export;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.actors.ISliceActor;
import lorratec.om.image.export.MprExportType;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.VoxelPosition3D;

import telvetro.om.image.mpr.MprFocusPointManager;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.export.events.MprExportEndEvent;
import telvetro.om.image.mpr.export.events.MprExportParamChangedEvent;
import telvetro.om.image.mpr.export.events.MprExportStartEvent;
import telvetro.om.image.mpr.util.ScreenPosition2D;

public class MprExportCurvedMarksActor extends MprExportAbstractActor implements ISliceActor,IEventListener
    {
    /**
     * True only from a start event until the matching end event, so paint and picking are off
     * outside an export.
     */
    private boolean show = false;
    private boolean isCurrent;
    /**
     * Null until the first paint; replaced on every paint.
     */
    private List<MprExportCurvedMarkActor> markActors = null;
    /**
     * Set as a side effect of getScopePriority; buildPopupMenu and getActorCursor rely on that
     * call having run for the current mouse position.
     */
    private MprExportCurvedMarkActor scopedMarkActor = null;

    public MprExportCurvedMarksActor(MprExportManager manager, MprFocusPointManager referenceFocusPointManager)
        {
        super(referenceFocusPointManager);
        // The manager also relays the end event of its own export, so the same end event can
        // arrive twice; the second copy finds export already null and is ignored.
        manager.addEventListener(this);
        }

    public void buildPopupMenu(JComponent menu, MouseEvent me)
        {
        if (scopedMarkActor != null)
            scopedMarkActor.buildPopupMenu(menu, me);
        }

    public void cleanMemory()
        {
        }

    public Cursor getActorCursor(MouseEvent e)
        {
        if (scopedMarkActor != null)
            {
            return scopedMarkActor.getActorCursor(e);
            }
        return null;
        }

    public MouseListener getMouseListener()
        {
        return null;
        }

    public MouseMotionListener getMouseMotionListener()
        {
        return null;
        }

    public double getPaintPriority()
        {
        return 1.0;
        }

    public double getScopePriority(MouseEvent e)
        {
        // Cleared first, so a failed pick leaves no stale mark for the cursor or popup.
        scopedMarkActor = null;
        // Picking is also off while the export has a progress model.
        if (export != null && show && markActors != null && export.getParameters().getExportType() == MprExportType.CURVED && export.getProgressModel() == null)
            {
            // identify nearest active mark under mouse cursor
            double maxPriority = 0.0;
            MprExportCurvedMarkActor scopeMark = null;
            // markActors is rebuilt only by paint; before the first paint there is nothing to pick.
            for (MprExportCurvedMarkActor mark : markActors)
                {
                double scopePriority = mark.getScopePriority(e);
                // Strict comparison: on a tie the earlier marker in list order keeps the scope,
                // and a priority of 0 never wins.
                if (scopePriority > maxPriority)
                    {
                    maxPriority = scopePriority;
                    scopeMark = mark;
                    }
                }
            if (maxPriority > 0)
                {
                scopedMarkActor = scopeMark;
                return maxPriority;
                }
            }
        return 0.0;
        }

    public void paint(Graphics g)
        {
        if (show && export != null && export.getParameters().getExportType() == MprExportType.CURVED)
            {
            // paint all markers and link with lines
            List<VoxelPosition3D> curvedMprMarkers = export.getParameters().getCurvedMprMarkers();
            // Rebuilt from the parameter list each time, so a newly added marker becomes pickable
            // only after the next repaint.
            markActors = new ArrayList<MprExportCurvedMarkActor>();
            for (VoxelPosition3D voxelPosition3D : curvedMprMarkers)
                {
                markActors.add(new MprExportCurvedMarkActor(voxelPosition3D));
                }
            g.setColor(Color.yellow);
            MprExportCurvedMarkActor previousDisplayedMark = null;
            for (MprExportCurvedMarkActor mark : markActors)
                {
                mark.paint(g);
                // Only the previous mark's visibility is checked: for markers A visible, B hidden,
                // C visible, the segment A–B is drawn but B–C is not.
                if (previousDisplayedMark != null && previousDisplayedMark.isVisible())
                    {
                    ScreenPosition2D previousScreenPosition = previousDisplayedMark.getScreenPosition();
                    ScreenPosition2D thisScreenPosition = mark.getScreenPosition();
					g.drawLine((int) previousScreenPosition.getX(), (int) previousScreenPosition.getY(), (int) thisScreenPosition.getX(), 
							(int) thisScreenPosition.getY());
                    }
                previousDisplayedMark = mark;
                }
            }
        }

    public void setCurrent(boolean b)
        {
        // Repaints only on an actual change of state.
        if (isCurrent != b)
            {
            isCurrent = b;
            imageSlice.repaint();
            }
        }

    public boolean isCurrent()
        {
        return isCurrent;
        }

    public void setImageSlice(ImageSlice imageSlice)
        {
        this.imageSlice = (MprImageWindowSlice) imageSlice;
        }

    private void onParametersChanged()
        {
        imageSlice.refresh();
        }

    private void onEndExport()
        {
        // Detaches from the ending export so its later events no longer reach this actor.
        if (export != null)
            export.getEventProducer().removeEventListener(this);
        export = null;
        show = false;
        imageSlice.refresh();
        }

    private void onNewExport(MprExport export)
        {
        // A repeated start for the same export is ignored; a different export first ends the old
        // one, then takes its place.
        if (this.export != export)
            {
            if (this.export != null)
                onEndExport();
            this.export = export;
            this.export.getEventProducer().addEventListener(this);
            show = true;
            imageSlice.refresh();
            }
        }

    public void eventReceived(Event event)
        {
        if (event instanceof MprExportStartEvent)
            {
            MprExportStartEvent evt = (MprExportStartEvent) event;
            onNewExport(evt.getExport());
            }
        else if (event instanceof MprExportEndEvent)
            {
            MprExportEndEvent evt = (MprExportEndEvent) event;
            // End events for any other export are ignored.
            if (evt.getExport() == export)
                onEndExport();
            }
        else if (event instanceof MprExportParamChangedEvent)
            onParametersChanged();
        }

    /**
     * {@link ISliceActor} to render a curved MPR export mark as a little square
     * 
     */
    private class MprExportCurvedMarkActor implements ISliceActor
        {
        /**
         * Every mark shows a crosshair cursor while it is in scope.
         */
        private Cursor cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        private boolean isCurrent = false;
        private final VoxelPosition3D voxelPosition3D;

        public MprExportCurvedMarkActor(VoxelPosition3D voxelPosition3D)
            {
            this.voxelPosition3D = voxelPosition3D;
            }

        public void buildPopupMenu(JComponent menu, MouseEvent me)
            {
            }

        public void cleanMemory()
            {
            }

        public Cursor getActorCursor(MouseEvent e)
            {
            return cursor;
            }

        public MouseListener getMouseListener()
            {
            return null;
            }

        public MouseMotionListener getMouseMotionListener()
            {
            return null;
            }

        public double getPaintPriority()
            {
            return 1.0;
            }

        public double getScopePriority(MouseEvent e)
            {
            // A marker off the displayed plane can never be picked.
            if (!isVisible())
                return 0.0;
            ScreenPosition2D mousePosition = new ScreenPosition2D(imageSlice, e);
            double distance = mousePosition.computeDistanceTo(getScreenPosition());
            // Priority falls linearly from 1 at distance 3 to 0 at distance 10. For example, at
            // distance 6.5 it is 1 - 3.5/7 = 0.5.
            if (distance < 3)
                {
                return 1.0;
                }
            else if (distance < 10)
                {
                return 1.0 - (distance - 3) / 7;
                }
            else
                {
                return 0.0;
                }
            }

        public void paint(Graphics g)
            {
            if (isVisible())
                {
                // Integer halving keeps the square centred: a width of 4 is offset by 2 and a
                // width of 6 by 3.
                int width = isCurrent ? 6 : 4;
                ScreenPosition2D position = getScreenPosition();
                g.fillRect((int) (position.getX() - width / 2), (int) (position.getY() - width / 2), width, width);
                }
            }

        private ScreenPosition2D getScreenPosition()
            {
            // Uses the outer actor's slice; this inner setImageSlice does nothing.
            return imageSlice.computeScreenPosition(voxelPosition3D);
            }

        private boolean isVisible()
            {
            // Visible only when the marker's Z coordinate in the slice's space position is within
            // 0.05 of zero, meaning it lies on the displayed plane.
            return Math.abs(imageSlice.computeSpacePosition3D(voxelPosition3D).getZ()) < 0.05;
            }

        public void setCurrent(boolean b)
            {
            isCurrent = b;
            }

        public boolean isCurrent()
            {
            return isCurrent;
            }

        public void setImageSlice(ImageSlice imageSlice)
            {
            }

        public VoxelPosition3D getVoxelPosition3D()
            {
            return voxelPosition3D;
            }
        }
    }
