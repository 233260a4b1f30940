package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;

/** For information see parent class ComplexObjectParams.
 *
 * @serial ComplexObjectCircle Parameters are kept here.
 */
public class ComplexObjectCircleParams extends ComplexObjectCircleWithoutEraserParams {

	/**
	 * The serial version ties saved streams to this class layout; changing it makes earlier
	 * serialized instances unreadable.
	 */
	private static final long serialVersionUID = 20100507140951L;

	/**
	 * Start and end tags are built as "s" and "e" plus this name, so renaming it breaks reading of
	 * streams already written.
	 */
	static final String SERIAL_TAG_NAME = "ComplexObjectCircleParams";

	public ComplexObjectCircleParams() {
		super();
	}

	// *****************************************************************
	// String
	// *****************************************************************

	@Override
	public String toString() {
		// Wraps the parent text so the class chain shows as nested brackets.
		return "ComplexObjectCircleParams" + "[" + super.toString() + "]";
	}

	// *****************************************************************
	// Saving methods to serial stream
	// *****************************************************************
	/** Export of this object to an <code>ObjectOutputStream</code> is done here. <code>MyObjectOutputStream</code> the object to which to write the stream of objects.
	 * @throws Exception when the complexObjectParams fields couldn't be saved
	 */
	@Override
	public void writeToOOS(ObjectOutputStream oos, final int streamingMethod) throws IOException, Exception {
		try {
			// The parent fields go first; fillFromOIS reads in the same order, so both sides must
			// keep parent data ahead of these tags.
			super.writeToOOS(oos, streamingMethod);
			oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_TAG_NAME));
			// No fields of its own yet, so the tag pair is empty; it still marks where later
			// fields would sit.
			oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_TAG_NAME));
		} catch (IOException ioe) {
			// The error is recorded for the save report and then rethrown so the caller still sees
			// the failure.
			System_Out_Display.addSaveError("ComplexObjectCircleParams.writeToOOS - exception occurred:" + ioe.getMessage());
			throw ioe;
		} catch (Exception e) {
			System_Out_Display.addSaveError("ComplexObjectCircleParams.writeToOOS - Exception occurred: " + e.getMessage());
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
	public void fillFromOIS(ObjectInputStream ois, String version, String headerPath, final int streamingMethod) throws IOException, ClassNotFoundException, Exception {

		try {
			// Parent data is read first, matching the write order in writeToOOS.
			super.fillFromOIS(ois, version, headerPath, streamingMethod);
			// seek to the start tag.
			TMSerialiser.seek(ois, "s" + SERIAL_TAG_NAME);
			// data after the start tag
			String endTag = "e" + SERIAL_TAG_NAME;

			// data before the end tag.
			TMSerialiser.seek(ois, endTag);

		} catch (IOException ioe) {
			// Each failure is reported and rethrown, except an end tag, which is treated as the
			// end of this block.
			System_Out_Display.addSaveError("ComplexObjectCircleParams.fillFromOIS - IOException occurred: " + ioe.getMessage());
			throw ioe;
		} catch (ClassNotFoundException cnfe) {
			System_Out_Display.addSaveError("ComplexObjectCircleParams.fillFromOIS - ClassNotFoundException occurred: " + cnfe.getMessage());
			throw cnfe;
		} catch (TMSerialiser.EndTAGException ete) {
			// An end tag met while seeking is logged as a message, not an error, and loading
			// carries on without rethrowing.
			System_Out_Display.addSaveMsg("ComplexObjectCircleParams.fillFromOIS - End tag reached! " + ete.getMessage());
		} catch (Exception e) {
			System_Out_Display.addSaveError("ComplexObjectCircleParams.fillFromOIS - Exception occurred: " + e.getMessage());
			throw e;
		}

	}

	// *****************************************************************
	// Complex Object factory
	// *****************************************************************
	@Override
	public ComplexObjectCircleParams createNewComplexObjectParams() {
		// Factory returns an empty params object of this exact type so a loader can fill it from a
		// stream.
		return new ComplexObjectCircleParams();
	}

	/**
	 * The new circle takes this params instance itself, so later changes to it show on that
	 * circle.
	 */
	@Override
	public ComplexObjectCircle generateNewComplexObject() {
		ComplexObjectCircle complexCircle = new ComplexObjectCircle();
		complexCircle.setParams(this);
		return complexCircle;
	}

	/**
	 * Identifies this params kind to the factory when choosing which class to create.
	 */
	@Override
	public ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
		return ComplexObjectParamsFactory.ComplexObjectParamsType.CIRCLE;
	}

}
