/*
 * Params for a text label; they add no fields and only put their own tag pair after the parent's
 * serialised block. Writing and reading must stay in step: the parent block comes first, then this
 * class's start and end tags with nothing between them. The factory and getCopy return this type,
 * so copies keep the text-label kind.
 */
package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;

/**
 * @invisible
 */
public class BasicObjectLabelTextParams extends BasicObjectLabelParams {

	private static final long serialVersionUID = 20100401090049L;
	
	/**
	 * This hides the parent's constant, so the tags built here read "sBasicObjectLabelTextParams"
	 * and "eBasicObjectLabelTextParams" and differ from the parent's tags.
	 */
	static final String SERIAL_TAG_NAME = "BasicObjectLabelTextParams";

	public BasicObjectLabelTextParams createNewBasicObjectParams() {
		return new BasicObjectLabelTextParams();
	}

	protected BasicObjectLabelTextParams getCopy(final ComplexObject objectOverlay) {
		// The cast relies on the parent copy producing an instance of this class.
		final BasicObjectLabelTextParams copy = (BasicObjectLabelTextParams) super.getCopy(objectOverlay);
	
		return copy;
	}

	public String toString() {
		return "BasicObjectLabelTextParams[" + super.toString() + "]";
	}

	public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws IOException, Exception {
		try {
			super.writeToOOS(oos, streamingMethod);
			
			oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_TAG_NAME)); // Start serialising object
	
			// The end tag comes right after the start tag because this class stores no values of
			// its own.
			oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_TAG_NAME));

		} catch (final IOException ioe) {
			System_Out_Display.addSaveError("BasicObjectLabelTextParams.writeToOOS - exception occurred:" + ioe.getMessage());
			throw ioe;
		} catch (final Exception e) {
			System_Out_Display.addSaveError("BasicObjectLabelTextParams.writeToOOS - Exception occurred: " + e.getMessage());
			throw e;
		}
	}

	public void fillFromOIS(ObjectInputStream ois, String version, String headerPath, int streamingMethod) throws IOException, ClassNotFoundException, Exception {
		try {
			super.fillFromOIS(ois, version, headerPath, streamingMethod);
			TMSerialiser.seek(ois, "s" + SERIAL_TAG_NAME);

			String endTag = "e" + SERIAL_TAG_NAME;

			// Seeking to the end tag skips any objects found between the two tags.
			TMSerialiser.seek(ois, endTag);

		} catch (final IOException ioe) {
			System_Out_Display.addSaveError("BasicObjectLabelTextParams.fillFromOIS - IOException occurred: " + ioe.getMessage());
			throw ioe;
		} catch (final ClassNotFoundException cnfe) {
			System_Out_Display.addSaveError("BasicObjectLabelTextParams.fillFromOIS - ClassNotFoundException occurred: " + cnfe.getMessage());
			throw cnfe;
		} catch (TMSerialiser.EndTAGException ete) {
			System_Out_Display.addSaveMsg("BasicObjectLabelTextParams.fillFromOIS - End tag reached! " + ete.getMessage());
		} catch (final Exception e) {
			System_Out_Display.addSaveError("BasicObjectLabelTextParams.fillFromOIS - Exception occurred: " + e.getMessage());
			throw e;
		}
	}
	
	
}
