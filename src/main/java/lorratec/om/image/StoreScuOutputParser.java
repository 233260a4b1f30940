/*
 * Parses the stdout and stderr lines of a store client, gathers error text and fires a
 * StoreScuImageSend event for each store response line found. The first line starting with "I: "
 * or "F: " fixes the output layout: Dcmtk360 if it comes on stdout, Dcmtk361 if it comes on
 * stderr. Once an "f: " or "e: " line appears, isError stays true, and every later line in
 * treatLine is added to the error text.
 */
package lorratec.om.image;

import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;

public class StoreScuOutputParser {
	private final DefaultEventProducer eventProducer = new DefaultEventProducer();
	private final StringBuffer strErrOutput = new StringBuffer();
	private boolean isError = false;
	private int imageId = 0;
	private enum DctmkVersion {Dcmtk360,Dcmtk361};
	private DctmkVersion dcmtkVersion = null;
	
	public static class StoreScuImageSend extends Event<StoreScuOutputParser> {
		private final int imageId;

		public StoreScuImageSend(StoreScuOutputParser source, int imageId) {
			super(source);
			this.imageId = imageId;
		}

		public int getImageId() {
			return imageId;
		}
	}

	public void onNewStdOut(String line) {
		if (dcmtkVersion==null)
			if (line.startsWith("I: ") || line.startsWith("F: "))
				dcmtkVersion=DctmkVersion.Dcmtk360;
		
		treatLine(line);		
	}
	
	private void treatLine(String line){
		// Prefixes are compared in lower case, so "F: " and "f: " both count as errors.
		String lowCaseLine = line.toLowerCase();
		if (lowCaseLine.startsWith("f: ") // FATAL ERROR
				|| lowCaseLine.startsWith("e: ") // ERROR
				|| isError // ERROR message is "a multiline message"
		) {
			strErrOutput.append(line + "\n");
			isError = true;
		} else if ((dcmtkVersion == DctmkVersion.Dcmtk360 && line.startsWith("I: Received Store Response")) ||
				   (dcmtkVersion == DctmkVersion.Dcmtk361 && line.startsWith("I: Received Store Response (Success)"))) {
			{
				// Post-increment: the first event carries id 0, the next id 1, and so on.
				int id = imageId++;
				getEventProducer().fireEvent(new StoreScuImageSend(this, id));
			}
		}
	}

	public void onNewStdErr(String line) {
		if (dcmtkVersion==null)
			if (line.startsWith("I: ") || line.startsWith("F: "))
				dcmtkVersion=DctmkVersion.Dcmtk361;
		// Every stderr line goes into the error text, whether or not it marks an error.
		strErrOutput.append(line + "\n");
		treatLine(line);
	}


	public DefaultEventProducer getEventProducer() {
		return eventProducer;
	}

	public boolean isError() {
		return isError;
	}

	public StringBuffer getStrErrOutput() {
		return strErrOutput;
	}
}
