package telvetro.om.image.mpr.actors;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.actors.ISliceActor;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.layer.fusion.FusionCorregistrationChangeEvent;
import lorratec.om.image.layer.fusion.FusionCorregistrationResetEvent;
import lorratec.om.image.suv.measure.SUVSphereRadiusChangeEvent;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.MprImageWindowSliceParam;
import telvetro.om.image.mpr.util.ScreenPosition2D;

public  class SUVSphereActor implements ISliceActor, IEventListener {
	/**
	 * Dash pattern of 5 on, 5 off; the second stroke's phase of 5 shifts its dashes into the first
	 * stroke's gaps, so the circle alternates red and yellow segments.
	 */
	private static final Stroke FIRST_STROKE = new BasicStroke(1,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER, 5.0f, new float[]{5},0.0F);
	private static final Color FIRST_COLOR = Color.RED;
	private static final Stroke SECOND_STROKE = new BasicStroke(1,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER, 5.0f, new float[]{5},5.0F);
	private static final Color SECOND_COLOR = Color.YELLOW;

	/**
	 * Whether the actor is already registered on the fusion corregistration controller
	 */
	private boolean isListenerRegistered = false;


	/**
	 * The size of the resize scope.
	 */
	private static int RESIZE_SCOPE_SIZE = 10;
	/**
	 * Maximum radius size allowed
	 * If value is <= 0 then size is unlimited
	 */
	private static int MAX_RADIUS_SIZE = 100;
	/**
	 * The image slice on which the sphere is displayed
	 */
	private MprImageWindowSlice imageSlice = null;
    /**
     * The dicom study associated
     */
    private dicomStudy dicomStudy = null;
    private ScreenPosition2D center = new ScreenPosition2D(0, 0);
    private double radius = 0;
	private boolean isResizing = false;
	/**
	 * Build a new <code>ISliceActor</code> instance.
	 *
	 * @param imageSlice the <code>ImageSlice</code> on which the actor works.
	 */
	public SUVSphereActor(MprImageWindowSlice imageSlice) {
		this.imageSlice = imageSlice;
		if (imageSlice.getImageSliceViewer().getBestSUVDisplayedStudy() != null) {
			dicomStudy = imageSlice.getImageSliceViewer().getBestSUVDisplayedStudy().getDicomStudy();
			// The starting radius comes from the study's SUV parameters. The same parameters then keep
			// it in sync through radius change events.
			radius = dicomStudy.getSUVParam().getSuvLengthInMM();
			dicomStudy.getSUVParam().getEventProducer().addEventListener(new WeakEventListener(this));
		}
	}

	/**
	 * Detect if repaint is required from changes in the slice. Some actor don't need
	 * any repaint when slice is modified and their paint functions are already compliant
	 * with the real geometry.
	 * @return the overall priority (between 0.0 and 1.0, place it in the list or not
	 */
	public double getPaintPriority() {
		// This actor always asks to be repainted.
		return 1;
	}

    /**
     * Return the priority to work on a mouse event between 0.0 (no priority) and 1.0 (should be the first)
     */
    public double getScopePriority(MouseEvent e)
    {
    	if(isInResizeScope(e))
    	{
    		// Inside the resize band this actor claims the mouse event first. Elsewhere it claims
    		// no priority.
    		return 1;
    	}
    	return 0;
    }


	public void setImageSlice(ImageSlice imageSlice) {
		if (imageSlice instanceof MprImageWindowSlice) {
			this.imageSlice = (MprImageWindowSlice) imageSlice;
		}
	}

	/**
	 * The real painting method.
	 * @param g The Graphics context provided by the parent
	 */
	public void paint(Graphics g) {
		if (!isValid() || !isVisible() )
			return;
		// Registration is done lazily, only once, at the first paint where the fusion controller
		// exists. It is not done in the constructor.
		if (!isListenerRegistered && imageSlice.getImageSliceViewer() != null && imageSlice.getImageSliceViewer().getFusionCorregistrationController() != null) {
			// On ajoute l'actor aux listeners du contrôler de fusion
	    	imageSlice.getImageSliceViewer().getFusionCorregistrationController().addFusionCorregistrationListener(new WeakEventListener(this));
	    	isListenerRegistered = true;
	    }
        Graphics2D g2 = (Graphics2D) g;
        Stroke originalStroke = g2.getStroke();

		// The center is recomputed on every paint. Mouse hit tests and radius computations use the
		// center from the last paint.
		center = imageSlice.computeScreenPosition(imageSlice.getFocusPoint());

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        dicomImage di = imageSlice.getDicomImage();
        MprImageWindowSliceParam params = imageSlice.getSliceParam();
		// Converts the radius from mm to screen pixels. For example, 20 mm with 2 mm spacing, last
		// ratio 1 and zoom 10000 gives 20 / 2 * 1 * 10000 / 10000 = 10 pixels.
		double radius = 	this.radius / di.getPixelSpacingX() *
							params.getLastRatio() *
							params.getZoomInside()/10000.0;
		int x = (int) (center.getX()-radius);
		int y = (int) (center.getY()-radius);
		int xSize = (int) (radius*2);
		int ySize = (int) (radius*2);
		g2.setColor(FIRST_COLOR);
		g2.setStroke(FIRST_STROKE);
		g2.drawOval(x, y, xSize, ySize);
		g2.setColor(SECOND_COLOR);
		g2.setStroke(SECOND_STROKE);
		g2.drawOval(x, y, xSize, ySize);
		// Only the stroke is restored. The color is left as yellow on the caller's Graphics.
		g2.setStroke(originalStroke);
	}

	/**
	 * Recherche du rayon du point d'écran 'point' par rapport au centre de projection
	 * @param point Le point dont le rayon est à chercher
	 * @return la distance à l'écran entre le point et le centre
	 */
	private double computeDisplayedRadius(Point point)
	{
		double x0 = center.getX();
		double y0 = center.getY();
		double x1 = point.getX();
		double y1 = point.getY();

		return Math.sqrt(Math.pow(x0-x1,2)+Math.pow(y0-y1,2));
	}
	/**
	 * Retourne le rayon en mm exact pour un point d'écran. Dépend de l'échelle, et de la taille de pixel (spacing)
	 * @param point Le point à analyser
	 */
	private double computeRealRadiusInMM(Point point)
	{
		double displayedRadius = computeDisplayedRadius(point);
        dicomImage di = imageSlice.getDicomImage();
        MprImageWindowSliceParam params = imageSlice.getSliceParam();
		// This is the inverse of the mm-to-pixel formula in paint. For example, 10 pixels with 2
		// mm spacing, ratio 1 and zoom 10000 gives 20 mm.
		return displayedRadius * di.getPixelSpacingX()*10000 / params.getLastRatio() / params.getZoomInside();
	}

	/**
	 * Détecteur si le point de l'écran analysé se trouve ou non dans les environs de la sphère
	 * @param e L'évènement souris dont le point est à analyser
	 * @return vrai si point se trouve dans les environs de la sphère
	 */
	private boolean isInResizeScope(MouseEvent e)
	{

		// Distance à l'écran entre le point et le centre
		double actualRadius = computeDisplayedRadius(e.getPoint());

        dicomImage di = imageSlice.getDicomImage();
        MprImageWindowSliceParam params = imageSlice.getSliceParam();
		// Rayon de la sphère converti de mm en pixels d'écran
		double definedRadius = 	this.radius/di.getPixelSpacingX() *
								params.getLastRatio() *
								params.getZoomInside() / 10000f;


		// The point counts as grabbing the circle when it lies within RESIZE_SCOPE_SIZE pixels of
		// the drawn outline, on either side. Points near the center do not count.
		return (Math.abs(definedRadius-actualRadius) <= RESIZE_SCOPE_SIZE);
	}

	private void startResize(MouseEvent e) {
		if(isInResizeScope(e))
		{
			isResizing = true;
			// The event is consumed once a press starts a resize, which keeps other listeners from
			// acting on it too.
			e.consume();
		}
	}
	private void duringResize(MouseEvent e) {
		if (isResizing)  {
			// While dragging, the radius follows the pointer's distance from the center, converted
			// to mm. The change is sent on to the study.
			setRadius(computeRealRadiusInMM(e.getPoint()), true);
			e.consume();
		}
	}
	private void stopResize(MouseEvent e){
		if (isResizing)  {
			isResizing = false;
			e.consume();
		}
	}

	/**
	 * Changement du rayon pour la sphere de SUV (en mm), puis notification par transmission d'event
	 * @param radius le nouveau rayon en mm
	 * @param notify vrai pour transmettre le nouveau rayon aux paramètres SUV de l'étude
	 */
	private void setRadius(double radius, boolean notify)
	{
		// A radius above MAX_RADIUS_SIZE is ignored entirely. The old radius stays, nothing is
		// sent, and nothing is repainted. A limit of zero or less accepts any radius.
		if(MAX_RADIUS_SIZE <= 0 || radius <= MAX_RADIUS_SIZE) {
			this.radius = radius;
			if (notify)
				dicomStudy.getSUVParam().setSUVLengthInMM((int) radius, imageSlice.getImageSliceViewer());
			imageSlice.repaint();
		}
	}

	/**
	 * Indique si le comportement de l'action est valide.
	 * @return vrai si le comportement de l'action est valide
	 */
	public boolean isValid() {
		return imageSlice.getImageSliceViewer().isSUVValid();
	}

	/**
	 * Indique si le comportement de l'action est visible
	 * @return vrai si le comportement de l'action est visible
	 */
	public boolean isVisible(){
		return imageSlice.isSUVSphereDisplayed() && imageSlice.getImageSliceViewer().isSUVEnabled();
	}

	/**
	 * Return the Mouse event behavior
	 * @return the mouse motion listener, or null if no mouse motion is necessary
	 */
	public MouseMotionListener getMouseMotionListener() {
		MouseMotionAdapter mma = new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				SUVSphereActor.this.duringResize(e);
			}
		};
		return mma;
	}
	public MouseListener getMouseListener() {
		MouseAdapter ma = new MouseAdapter() {
			// A click also ends any resize, as a release does.
			public void mouseClicked(MouseEvent e){SUVSphereActor.this.stopResize(e);}
			public void mousePressed(MouseEvent e) {SUVSphereActor.this.startResize(e);}
			public void mouseReleased(MouseEvent e) {SUVSphereActor.this.stopResize(e);}
		};
		return ma;
	}
	/**
	 * Mark the actor as the current one
	 */
	public void setCurrent(boolean b)
	{
	}

	/**
	 * @see ISliceActor interface definition
	 */
	public boolean isCurrent() {
		return false;
	}

	/**
	 * @see ISliceActor interface definition
	 */
	public Cursor getActorCursor(MouseEvent me) {
		return null;
	}

	/**
	 * @see ISliceActor interface definition
	 */
	public void buildPopupMenu(JComponent target,
			MouseEvent me) {
	}

	public void eventReceived(Event event) {
		if (event instanceof SUVSphereRadiusChangeEvent) {
			SUVSphereRadiusChangeEvent event2 = (SUVSphereRadiusChangeEvent) event;
			// Notify is false so that a radius received from the SUV parameters is not sent back
			// to them.
			setRadius(event2.getNewRadiusInMM(), false);
		} else if (event instanceof FusionCorregistrationChangeEvent || event instanceof FusionCorregistrationResetEvent) {
			// A change or reset of the fusion coregistration makes the study recompute all its SUV
			// data.
			dicomStudy.getSUVParam().computeAllSUVData(imageSlice.getImageSliceViewer());
		}
	}
	
	public void cleanMemory() {
		if (dicomStudy != null)
			dicomStudy.getSUVParam().getEventProducer().removeEventListener(this);
		// The slice and study are dropped after cleanup, so the actor must not be painted or used
		// after this call.
		dicomStudy = null;
		imageSlice = null;
	}
} // class SUVSphereActor
