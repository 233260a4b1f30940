/*
 * A named contrast preset holding a fixed center and width. It returns that window for any image
 * and saves itself as three text lines: name, width, center.
 */
package lorratec.om.image;

import java.io.BufferedReader;
import java.io.BufferedWriter;

public class colorInfo extends CBPreset {
	float cbCenter;
	float cbWidth;

	public colorInfo(float center, float width, String nameP) {
		super(nameP);
		cbCenter = center;
		cbWidth = width;
		name = nameP;
	}

	public colorInfo() {
		super();
	}


	protected void read(BufferedReader inFile) throws Exception {
		name = inFile.readLine();
		// Width is read before center, matching the order in write, so a saved preset reads back
		// unchanged; a non-numeric line throws NumberFormatException.
		cbWidth = new Float(inFile.readLine()).floatValue();
		cbCenter = new Float(inFile.readLine()).floatValue();
	}

	public String toString() {
		return "Color info " + name + " " + cbWidth + " " + cbCenter;
	}


	protected void write(BufferedWriter raf) throws Exception {
		raf.write(name + "\n");
		raf.write(String.valueOf(cbWidth) + "\n");
		raf.write(String.valueOf(cbCenter) + "\n");
	}


	public CBCenterWidth getCenterWidth(dicomImage di) {
		return (new CBCenterWidth(cbWidth, cbCenter));
	}


	public CBPreset cloneMe() {
		colorInfo ci = new colorInfo(cbCenter, cbWidth, getName());
		ci.setRealName(getRealName());
		return ci;
	}


	public String[] getStringArray() {
		// The display order is center then width, each rounded to the nearest integer, which is
		// the reverse of the stored order.
		return new String[] {"" + Math.round(cbCenter), "" + Math.round(cbWidth)};
	}

}
