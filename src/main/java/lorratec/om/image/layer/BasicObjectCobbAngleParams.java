package lorratec.om.image.layer;

/**
 * Parameters of a Cobb angle: those of an angle, with the Cobb text style and without the arc
 * and lines, which belong to the measured lines.
 */
public class BasicObjectCobbAngleParams extends BasicObjectAngleParams {

	private static final long serialVersionUID = 20100401150212L;

	public BasicObjectCobbAngleParams() {
		setTextStyle(AngleTextStyle.COBB);
		setDisplayArc(false);
		setDisplayLines(false);
		// The defaults set above must not mark a new params object as changed.
		setChanged(false);
	}

	@Override
	public BasicObjectCobbAngleParams createNewBasicObjectParams() {
		return new BasicObjectCobbAngleParams();
	}

	@Override
	protected BasicObjectCobbAngleParams getCopy(ComplexObject objectOverlay) {
		return (BasicObjectCobbAngleParams) super.getCopy(objectOverlay);
	}
}
