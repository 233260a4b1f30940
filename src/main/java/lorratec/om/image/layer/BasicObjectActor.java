/*
 * Base for actors that draw one BasicObject on one ImageSlice and react to its events. Wiring
 * needs setRelatedBasicObject first, which subscribes basicObjectEventListener to the object. Then
 * setImageSlice stores the slice and registers the actor with the object, and cleanMemory undoes
 * both. paint lets the object's rendering strategy decide visibility before delegating to the
 * subclass, and applyStrategy sets the object's color and a stroke scaled by slice size, focus and
 * width style. Enablement and priority checks combine the object's params, its references, and the
 * multi-slice object and study layer state.
 */
package lorratec.om.image.layer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.commons.lang3.StringUtils;

import lorratec.awt.ScreenUtilities;
import lorratec.measure.tmr.MeasureManager;
import lorratec.om.image.ActionManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.actors.ISliceActorWithActions;
import lorratec.om.image.layer.actions.ActionObjectDrawOrMeasure;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;
import lorratec.util.geometry.ImagePoint;

public abstract  class BasicObjectActor  implements ISliceActorWithActions {

    /**
     * Reference slice size; a slice no larger than 1600 by 1000 gets a scale ratio of 1.
     */
    public static final int IMAGESLICE_BASE_WIDTH = 1600;

    public static final int IMAGESLICE_BASE_HEIGHT = 1000;

    public static final int LARGE_THICKNESS = 4;

    private Cursor cursor = new Cursor(Cursor.DEFAULT_CURSOR );

    protected  BasicObject relatedBasicObject;


    protected static int HANDLE_DISTANCE = 20;

    /**
     * Base stroke width before scaling; the focused stroke starts from twice this value.
     */
    protected int widthWithoutFocus = 2;

    /**
     * Example: width 2 on a 3200 by 1000 slice gives ratio max(2, 1) = 2, so 4, or 8 with BOLD
     * style.
     */
    public float getWidthWithoutFocusDrawing() {
        return (float) computeDisplayedWidth(widthWithoutFocus);
    }

    protected static int selectSquareWidth = 6;

    /**
     * reference to parent slice.
     */
    protected ImageSlice imageSlice = null;

    protected boolean isCurrent = false;

    protected boolean enabledActor = true;

    protected Color eraserBurnedColor = Color.BLUE;

    protected boolean isBeingDragged = false;

    protected boolean hasJustBeenDragged = false;

    protected DefaultEventProducer eventProducer = new DefaultEventProducer();

    @Override
    public Cursor getActorCursor(MouseEvent e) {
        return this.cursor;
    }

    @Override
    public void setImageSlice(ImageSlice specificImageSlice) {
        this.imageSlice  = specificImageSlice;
        // relatedBasicObject must already be set, so setRelatedBasicObject has to be called before
        // this.
        relatedBasicObject.addActor(this);
    }

    /**
     * Scales the width by the slice ratio, then doubles it for BOLD; NORMAL and any other style
     * keep the scaled value.
     */
    private double computeDisplayedWidth(double widthWithoutFocus) {
        double displayedWidth = widthWithoutFocus * computeMaxRatioImageSliceSize();

        switch (relatedBasicObject.getWidthStyle()) {
            case NORMAL:
                return displayedWidth;
            case BOLD:
                return displayedWidth * 2;
            default:
                return displayedWidth;
        }
    }

    /**
     * Result is never below 1.0: it is 1.0 with no slice or on a screen larger than 5,000,000
     * pixels, otherwise the larger of width/1600 and height/1000, floored at 1; a 2400 by 900
     * slice gives max(1.5, 0.9) = 1.5.
     */
    public  double computeMaxRatioImageSliceSize() {
        if (this.getImageSlice() == null) {
            return 1.0;
        }

        Dimension  screenSize = ScreenUtilities.getOneScreenSize();

        if (screenSize.getWidth() * screenSize.getHeight() > 5000000) {
            return 1.0;
        }

        double widthRatio = this.getImageSlice().getWidth() / ((double) IMAGESLICE_BASE_WIDTH);
        double heightRatio = this.getImageSlice().getHeight() / ((double) IMAGESLICE_BASE_HEIGHT);
        return  Math.max(1.0, Math.max(widthRatio, heightRatio));
    }

    public float getWidthWhenFocusDrawing() {
        return (float) computeDisplayedWidth(2*widthWithoutFocus) ;
    }

    @Override
    public void paint(Graphics g) {
        IRenderingStrategy iRenderingStrategy = relatedBasicObject.getRenderingStrategy();
        if (iRenderingStrategy!=null) {
            // Context is set before isVisible so visibility is judged for this slice and complex
            // object.
            iRenderingStrategy.setContext(this.getImageSlice(), relatedBasicObject.getComplexObject());
        }
        // With no strategy the object is always painted.
        if (iRenderingStrategy == null || iRenderingStrategy.isVisible()) {
            paint(g, iRenderingStrategy);
        }
    }

    public abstract void paint(Graphics g, IRenderingStrategy iRenderingStrategy);

    protected void applyStrategy(Graphics2D g2, IRenderingStrategy s) {
        // Drawn as focused when this actor is current or the basic object is selected in its
        // params.
        final boolean focused = isCurrent || relatedBasicObject.getParams().isSelected();
        applyStrategy(g2, s, focused);
    }

    protected void applyStrategy( Graphics2D g2, final IRenderingStrategy s, final boolean focused ) {
        g2.setColor(relatedBasicObject.getComplexObject().getColor());

       g2.setStroke(new BasicStroke(focused?this.getWidthWhenFocusDrawing():this.getWidthWithoutFocusDrawing()));
        // Runs on every paint while current, so the complex object is refocused, and reported
        // complete when it is, each time it is drawn.
        if (isCurrent) {
            ComplexObject co = relatedBasicObject.getComplexObject();
            co.focus();
            if (co.isComplete()) {
                co.measureCompleted(true);
            }
        }
        if (s!=null) {
            s.applyStrategy(g2, focused);
        }
    }


    @Override
    public void setCurrent(boolean current) {
        isCurrent = current;
        // Repaints so the change between focused and unfocused stroke shows at once.
        relatedBasicObject.getComplexObject().repaintSlices();
    }

    @Override
	public boolean isCurrent() {
        return isCurrent;
    }

    /**
     * Method for drawing a popup menu above the related image slice under the point where the user has right-clicked.
     *
     * @param menu the popup menu.
     */
    @Override
    public void buildPopupMenu(JComponent menu, MouseEvent me) {
        JPopupMenu popupMenu = (JPopupMenu) menu;
        List<Action> actions = getActions();

        // Entries whose Name values match ignoring case are treated as duplicates, since the
        // comparator returns 0 only then; every action needs a Name value for toString.
        VectorUtilities.removeDoubleEntries(actions, new Comparator<Action>() {
            @Override
            public int compare(Action o1, Action o2) {
                if (StringUtils.equalsIgnoreCase(o1.getValue("Name").toString(), o2.getValue("Name").toString())) {
                    return 0;
                }
                return -1;
            }
        });

        for (Action commonAction : actions) {
            // Project actions supply their own menu item and are skipped when it is null; plain
            // Swing actions let the menu build the item.
            if (commonAction instanceof lorratec.awt.actions.Action) {
                JMenuItem actionItem = ((lorratec.awt.actions.Action)commonAction).getMenuItem();
                if (actionItem!=null) {
                    popupMenu.add(actionItem);
                }
            } else {
                popupMenu.add(commonAction);
            }
        }


        // Shown at the click position in the coordinates of the component that received the event.
        popupMenu.show(me.getComponent(), me.getX(), me.getY());
    }

    public ImageSlice getImageSlice() {
        return imageSlice;
    }

    public BasicObject getRelatedBasicObject() {
		return this.relatedBasicObject;
	}

	public void setRelatedBasicObject(BasicObject relatedBasicObject) {
		// Register before storing the object so cleanMemory can remove the same listener later.
		relatedBasicObject.getEventProducer().addEventListener(basicObjectEventListener);
        this.relatedBasicObject = relatedBasicObject;
	}

    /**
     * Change events repaint every slice of the complex object; select events pass the complex
     * object and the force flag to MeasureManager.
     */
    public IEventListener basicObjectEventListener = new IEventListener() {
        @Override
        public void eventReceived(Event event) {
                if (event instanceof BasicObjectEvent.BasicObjectEventChange) {
                    relatedBasicObject.getComplexObject().repaintSlices();
                }
                if (event instanceof BasicObjectEvent.BasicObjectEventSelect) {
                    BasicObjectEvent.BasicObjectEventSelect eventSelect = (BasicObjectEvent.BasicObjectEventSelect) event;
                    MeasureManager.getInstance().select(relatedBasicObject.getComplexObject(), eventSelect.isForceSelection());
                }
        }
    };

	/**
	 * True only when the study layer exists, is modifiable and current, the object shows on this
	 * slice, and the actor flag is on.
	 */
	public boolean isEnabledActor() {
		return relatedBasicObject.getComplexObject().getMultiSliceObject() != null
				&& relatedBasicObject.getComplexObject().getMultiSliceObject().getStudyLayer() != null
				&& relatedBasicObject.getComplexObject().getMultiSliceObject().getStudyLayer().isModifiable()
				&& displayedOnThisSlice()
				&& this.relatedBasicObject.getComplexObject().getMultiSliceObject().getStudyLayer().isCurrent() && enabledActor;
	}

	public boolean displayedOnThisSlice() {
		// An explicit slice match wins before the hidden and display checks below.
		if (relatedBasicObject.isSliceToDisplay(imageSlice)) {
			return true;
		}

		if (relatedBasicObject.getComplexObject().getObjectOverlayParams().isHidden()) {
			return false;
		}

		BasicObjectParams params = this.relatedBasicObject.getParams();

		if (this.relatedBasicObject.getComplexObject().getMultiSliceObject() == null) {
			return false;
		}

		if (!this.relatedBasicObject.getComplexObject().getMultiSliceObject().isDisplayed()) {
			return false;
		}

		// Needs the object visible and either on all slices or with references matching this
		// slice; a null study layer counts as displayed.
		if (((params.isOnAllSlice() && params.isVisible())) || areReferencesOK() && params.isVisible()) {
			StudyLayerObjects studyLayer = relatedBasicObject.getComplexObject().getMultiSliceObject().getStudyLayer();
			if (studyLayer == null) {
				return true;
			}else{
				return studyLayer.isDisplayed();
			}
		} else {
			return false;
		}
	}

	protected boolean areReferencesOK() {
		// Any missing link or missing references means no match, before the static check runs.
		if (relatedBasicObject == null || relatedBasicObject.getComplexObject() == null || relatedBasicObject.getComplexObject().getParams().getObjectReferences() == null) {
			return false;
		}
		return ObjectReferences.areReferencesOK(imageSlice, relatedBasicObject.getComplexObject());
	}

	@Override
	public  List<Action> getActions(){
		return relatedBasicObject.getActions();
	}

	@Override
	public double getPaintPriority() {
		// OUTSIDEHIDDEN mode forces priority 0 whatever the params hold.
		if (this.relatedBasicObject.getParams().getMode() == BasicObjectParams.BasicObjectMode.OUTSIDEHIDDEN) {
			return 0;
		} else {
			return this.relatedBasicObject.getParams().getPaintPriority();
		}
	}

	/**
	 * Subtracts pt2 from pt1 after mapping pt2 into rotated axes: unrotated slices use a plain
	 * difference, a 270 degree rotation maps pt2 (3, 5) to (-5, 3), and any other rotation swaps
	 * it to (5, 3).
	 */
	public static ImagePoint postProcessedMinus(ImagePoint pt1, ImagePoint pt2, ImageSlice imageSlice) {
		if (!imageSlice.getSliceParam().isDimensionRotated()) {
			return pt1.minus(pt2);
		} else {
			if ((imageSlice.getSliceParam().computeRotationAngle()%360)==270) {
				return pt1.minus(new ImagePoint( -pt2.getY(), pt2.getX()));
			}
			return pt1.minus(new ImagePoint( pt2.getY(), pt2.getX()));
		}
	}

	@Override
	public void cleanMemory() {
        // Detaches the actor from its basic object, undoing what setImageSlice and
        // setRelatedBasicObject registered.
        relatedBasicObject.removeActor(this);
        relatedBasicObject.getEventProducer().removeEventListener(basicObjectEventListener);
		// Also releases listeners on the actor's own producer.
		eventProducer.cleanMemory();
	}

	/**
	 * True when the actor should yield: references don't match, the actor is disabled, or the
	 * current draw or measure tool says it is not selectable; other tools give false.
	 */
	protected boolean noPriority(MouseEvent e, BasicObject obj) {
		if (!areReferencesOK()) {
			return true;
		}
		if (!isEnabledActor()) {
			return true;
		}
		ActionManager am = getImageSlice().getCurrentTool();
		if (am instanceof ActionObjectDrawOrMeasure) {
			return !((ActionObjectDrawOrMeasure)am).isSelectable(this);
		}else {
			return false;
		}
	}

    /**
     * The actor's own producer, separate from the one on its basic object.
     */
    public IEventProducer getEventProducer() {
        return eventProducer;
    }
}
