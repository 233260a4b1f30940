package lorratec.om.image.layer;

import java.awt.event.MouseEvent;

import lorratec.om.image.enums.LineOrientation;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

/**
 * The ComplexObjectHorizontalOrVerticalLine is a line which could be only horizontal or vertical.
 * <p>It is composed of :
 * <p>- 1 BasicObjectLine
 * <p>- 2 BasicObjectPoint
 * <p> The line is created in 2 clicks.
 * <br>First time, the user clicks to define the first BasicObjectPoint of the line.
 * <br>Second time, the user clicks again to define the second BasicObjectPoint. The line orientation
 * (horizontal or vertical) is chosen from the dominant mouse movement since the first click,
 * and the second point is constrained to it.
 * <br>It can deal with both horizontal or vertical line.
 */
public class ComplexObjectHorizontalOrVerticalLine extends ComplexObjectLine
{
	/*************************************************************************************************************/
	/**
	 * Declarations
	 */
	
	private Integer lastHorizontalAxisValue ;
	/**
	 * Despite its name, this holds the X of the first click; it fixes the X of a vertical line and
	 * is the reference for horizontal movement.
	 */
	private Integer lastVerticalAxisValue ;
	/**
	 * Null until the second click, and stays null when the movement from the first click was equal
	 * on both axes.
	 */
	private LineOrientation lineOrientation ;

	/*************************************************************************************************************/
	/**
	 * Logics
	 */

	public ComplexObjectHorizontalOrVerticalLine()
	{
		super() ;
		setParams(initialiseParams()) ;
		// Set after setParams so it applies to the params object created here; this line is never
		// infinite.
		getParams().setInfiniteLine(false);
	}

	protected ComplexObjectParams initialiseParams() {
		return new ComplexObjectHorizontalOrVerticalLineParams() ;
	}
	
	BasicObjectLine createBasicObjectLine(ImagePoint imagePoint) {
		return new BasicObjectHorizontalOrVerticalLine(imagePoint, this) ;
	}
	
	/**
	 * Snaps the mouse position to the chosen orientation: a vertical line keeps the first click's
	 * X and a horizontal one keeps its Y. With no orientation yet, the raw position is used.
	 */
	ImagePoint computeImagePoint(MouseEvent event){
		if (event == null){
			throw new IllegalArgumentException("Mouse event cannot be null") ;
		}
		ImagePoint imagePoint ;
		if (lineOrientation == LineOrientation.VERTICAL){
			imagePoint = toImagePoint(new ScreenPoint(lastVerticalAxisValue, event.getY()), currentImageSlice);
		} else if (lineOrientation == LineOrientation.HORIZONTAL){
			imagePoint = toImagePoint(new ScreenPoint(event.getX(), lastHorizontalAxisValue), currentImageSlice);
		} else {
			imagePoint = toImagePoint(new ScreenPoint(event.getX(), event.getY()), currentImageSlice);
		}
		return imagePoint ;
	}
	
	/**
	 * Compares the distance moved on each axis since the first click, e.g. first click at (100,
	 * 50), now (104, 90): 40 vertical against 4 horizontal gives VERTICAL. Equal distances give
	 * null, so the second point is left unconstrained.
	 */
	private LineOrientation computeLineOrientation(MouseEvent event){
		// Needs the first click's values; calling it before they are set would fail when unboxing
		// null.
		int moveOnVerticalAxis = Math.abs(lastVerticalAxisValue - event.getX()) ;
		int moveOnHorizontalAxis = Math.abs(lastHorizontalAxisValue - event.getY()) ;
		if (moveOnHorizontalAxis > moveOnVerticalAxis){
			return LineOrientation.VERTICAL ;
		} else if (moveOnHorizontalAxis < moveOnVerticalAxis){
			return LineOrientation.HORIZONTAL ;
		}
		return null ;
	}
	
	/**
	 * The stored values are set before super.actionWhenClick so that computeImagePoint, called
	 * from the parent, already sees them. Each is only set once.
	 */
	protected void actionWhenClick(MouseEvent event){
		if (currentImageSlice != null){
			if (nbClicks == 1){
				if (lastHorizontalAxisValue == null){
					lastHorizontalAxisValue = event.getY() ;
				}
				if (lastVerticalAxisValue == null){
					lastVerticalAxisValue = event.getX() ;
				}
			} else if (nbClicks == 2){
				if (lineOrientation == null){
					lineOrientation = computeLineOrientation(event) ;
				}
			}
		}
		super.actionWhenClick(event);
	}
	
	BasicObjectLine createBasicObjectLine(BasicObjectPoint basicObjectPoint1, BasicObjectPoint basicObjectPoint2) {
		return new BasicObjectHorizontalOrVerticalLine(basicObjectPoint1, basicObjectPoint2, this);
	}
	
	public ComplexObject newComplexObject() {

		return new ComplexObjectHorizontalOrVerticalLine();
	}
	
	public ComplexObjectHorizontalOrVerticalLineParams getParams() {
		return (ComplexObjectHorizontalOrVerticalLineParams) super.getParams();
	}

	/**
	 * Only accepts ComplexObjectHorizontalOrVerticalLineParams instances.
	 */
	public void setParams(ComplexObjectParams complexObjectParams) {
		// Any other params type is silently ignored, so getParams can always cast.
		if (complexObjectParams instanceof ComplexObjectHorizontalOrVerticalLineParams) {
			super.setParams(complexObjectParams);
		}
	}
	
	public LineOrientation getLineOrientation() {
		return lineOrientation;
	}
	
	public Integer getLastHorizontalAxisValue() {
		return lastHorizontalAxisValue ;
	}
	
	public Integer getLastVerticalAxisValue() {
		return lastVerticalAxisValue ;
	}
}
