package lorratec.om.image.layer;

import com.lorratec.log.factory.LoggerFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;

import lorratec.db.TMSerialiser;

/**
 * Adds the ROI params to the circle params, written inside their own tag pair after the parent
 * data.
 */
public class ComplexObjectCircleROIParams extends ComplexObjectCircleParams {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Changing this number makes earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = 20100508153312L;

	/**
	 * Start and end tags are "s" and "e" plus this name; renaming it breaks existing streams.
	 */
	static final String SERIAL_TAG_NAME = "ComplexObjectCircleROIParams";

	// --------------------------------------------------------------------------------------------
	// ATTRIBUTEs
	// --------------------------------------------------------------------------------------------

	/**
	 * the ROI built on the circle
	 */
	private BasicObjectCircleROI circleROI;

	// ---------------------------------------------------------------------
	// BEGIN Constructors
	// ---------------------------------------------------------------------
	public ComplexObjectCircleROIParams() {
		// circleROI stays null until setCircleROI is called, and writeToOOS relies on it being
		// set.
		super();
	}

	// *****************************************************************
	// String
	// *****************************************************************

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "ComplexObjectCircleROIParams" + "[" + super.toString() + "]";
	}

	// *****************************************************************
	// Saving methods to serial stream
	// *****************************************************************
	/** Export of this object to an <code>ObjectOutputStream</code> is done here. <code>MyObjectOutputStream</code> the object to which to write the stream of objects.
	 * @throws Exception when the complexObjectParams fields couldn't be saved
	 */
	@Override
	public final void writeToOOS(ObjectOutputStream oos, final int streamingMethod) throws IOException, Exception {
		// Writing order is parent data, start tag, ROI params, end tag; fillFromOIS reads in the
		// same order.
		try {
			super.writeToOOS(oos, streamingMethod);
			oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_TAG_NAME));
			// ADDING GLOBAL ROI INFORMATION
			circleROI.getParams().writeToOOS(oos, streamingMethod);
			oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_TAG_NAME));
		} catch (IOException ioe) {
			// Logged with the stack trace, then rethrown to the caller.
			LOGGER.error("ComplexObjectCircleROIParams.writeToOOS - exception occurred:" + ioe.getMessage(), ioe);
			throw ioe;
		} catch (Exception e) {
			LOGGER.error("ComplexObjectCircleROIParams.writeToOOS - Exception occurred: " + e.getMessage(), e);
			throw e;
		}
	}

	// ********************************************
	// Loading methods from serial stream
	// ********************************************
	/** Import of this object from an <code>ObjectInputStream</code> is done here. It is not saved. Just fill the parameters of this object which was created on
	 * this side of the stream.
	 * 
	 * @param ois object to which fill this objects parameters.
	 * @param version the version of the save file.
	 * @throws ClassNotFoundException
	 * @throws Exception when the complexObjectParams fields couldn't be loaded.
	 */
	@Override
	public final void fillFromOIS(ObjectInputStream ois, String version, String headerPath, final int streamingMethod) throws IOException, ClassNotFoundException, Exception {

		// Reads the parent first, then the ROI params between this object's tags.
		try {
			super.fillFromOIS(ois, version, headerPath, streamingMethod);

			// seek to the start tag.
			TMSerialiser.seek(ois, "s" + SERIAL_TAG_NAME);
			// data after the start tag
			String endTag = "e" + SERIAL_TAG_NAME;

			// circleROIParams contained in the TAG
			BasicObjectCircleROIParams circleROIParams = new BasicObjectCircleROIParams();
			// ROI params are read straight after the start tag, matching the write order.
			circleROIParams.fillFromOIS(ois, version, headerPath, streamingMethod);
			// Params are bound to the owning object from the stream, which must already be a
			// ComplexObjectCircleROI with its circle ROI created, or the cast and setParams fail.
			circleROIParams.finishParamsForThisComplexObject(this.getMyComplexObjectFromOIS());
			((ComplexObjectCircleROI) this.getMyComplexObjectFromOIS()).getParams().getCircleROI().setParams(circleROIParams);

			// data before the end tag.
			TMSerialiser.seek(ois, endTag);

		} catch (IOException ioe) {
			// Every failure except an end tag is logged and rethrown.
			LOGGER.error("ComplexObjectCircleROIParams.fillFromOIS - IOException occurred: " + ioe.getMessage(), ioe);
			throw ioe;
		} catch (ClassNotFoundException cnfe) {
			LOGGER.error("ComplexObjectCircleROIParams.fillFromOIS - ClassNotFoundException occurred: " + cnfe.getMessage(), cnfe);
			throw cnfe;
		} catch (TMSerialiser.EndTAGException ete) {
			// An end tag is logged as an error but swallowed, so loading continues with whatever
			// was read.
			LOGGER.error("ComplexObjectCircleROIParams.fillFromOIS - End tag reached! " + ete.getMessage(), ete);
		} catch (Exception e) {
			LOGGER.error("ComplexObjectCircleROIParams.fillFromOIS - Exception occurred: " + e.getMessage(), e);
			throw e;
		}

	}

	// *****************************************************************
	// Complex Object factory
	// *****************************************************************
	@Override
	public ComplexObjectCircleROIParams createNewComplexObjectParams() {
		// Empty instance for the factory to fill from a stream.
		return new ComplexObjectCircleROIParams();
	}

	/**
	 * The new ROI object shares this params instance.
	 */
	@Override
	public ComplexObjectCircleROI generateNewComplexObject() {
		ComplexObjectCircleROI complexCircleROI = new ComplexObjectCircleROI();
		complexCircleROI.setParams(this);
		return complexCircleROI;
	}

	@Override
	public ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
		// Identifies this params kind to the factory.
		return ComplexObjectParamsFactory.ComplexObjectParamsType.CIRCLE_ROI;
	}

	public BasicObjectCircleROI getCircleROI() {
		return circleROI;
	}

	/**
	 * Protected so that only classes in this package or subclasses replace the ROI.
	 */
	protected void setCircleROI(BasicObjectCircleROI circleROI) {
		this.circleROI = circleROI;
	}

}
