/*
 * Reads one multileaf collimator's leaf layout from an RT beam item and draws its outline.
 * initPoints finds the device whose type matches the constructor's type string in both the beam's
 * limiting-device definitions and the first control point's positions. It stores the leaf
 * boundaries and the two banks of leaf positions, then narrows the drawn range to the leaves that
 * are not at zero. updateMinMax widens the inherited bounds over that range, and paintPoints
 * traces each bank as a stepped line through getXY and getDisplayCoord. A type ending in X puts
 * leaf positions on x and boundaries on y; any other type swaps the axes.
 */
package lorratec.om.image.layer;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Vector;

import lorratec.om.image.dicomHeader;

public class RTMultiLeafPanel extends RTBeamLimitPanel {
	/**
	 * Compared for equality with each item's device type, so it has to match the header's type
	 * text exactly.
	 */
	private String myType = "";

	public RTMultiLeafPanel(String type, Vector beamItem) {
		// Assigned before init because initPoints reads the type to choose the device and the
		// axis.
		myType = type;
		init(beamItem);
	}

	private static final int X_MODE = 0;
	private static final int Y_MODE = 1;
	/**
	 * Stays -1 until initPoints accepts an MLC type.
	 */
	private int mode = -1;

	private int myNbPairs = 0;
	private int startLeaf = 0;
	private int stopLeaf = 0;
	/**
	 * Leaf i lies between boundaries i and i + 1, so at least nbPairs + 1 values are kept.
	 */
	private float[] myBoundaries = null;
	/**
	 * Row 0 holds the first bank and row 1 the second, each with one position per leaf pair.
	 */
	private float[][] myPositions = null;

	protected boolean initPoints(Vector beamItem) {
		// Types that are not MLC return false before any field is changed.
		if (!myType.startsWith("MLC")) {
			return false;
		}
		if (myType.endsWith("X")) {
			mode = X_MODE;
		}
		else {
			mode = Y_MODE;
		}
		//MLC Device in beam limiting device
		Vector myLimDev = null;
		// (300A,00B6) Beam Limiting Device Sequence
		Vector limDevs = (Vector)
			dicomHeader.getTlvValue(805961910,
									beamItem);
		if (limDevs == null || limDevs.isEmpty()) {
			return false;
		}
		for (int i = 0; i < limDevs.size(); i++) {
			Vector tmpLimDev = (Vector) limDevs.elementAt(i);
			// (300A,00B8) RT Beam Limiting Device Type
			String tmpType = (String) dicomHeader.getTlvValue(
				805961912, tmpLimDev);
			// The first item with a matching type is used and later duplicates are ignored.
			if (tmpType.equals(myType)) { //Found
				myLimDev = tmpLimDev;
				break;
			}
		}
		//MLC Device in beam control point
		Vector myPos = null;
		// (300A,0111) Control Point Sequence
		Vector ctrlPts = (Vector)
			dicomHeader.getTlvValue(805962001, beamItem);
		if (ctrlPts == null || ctrlPts.isEmpty()) {
			return false;
		}
		// (300A,011A) Beam Limiting Device Position Sequence
		Vector positions = (Vector)
			dicomHeader.getTlvValue(
				805962010,
				(Vector)ctrlPts.elementAt(0));
		// Positions are taken from the first control point only.
		if (positions == null || positions.isEmpty()) {
			return false;
		}
		for (int i = 0; i < positions.size(); i++) {
			Vector tmpPos = (Vector) positions.elementAt(i);
			String tmpType = (String) dicomHeader.getTlvValue(
				805961912, tmpPos);
			if (tmpType.equals(myType)) { //Found
				myPos = tmpPos;
				break;
			}
		}
		if (myLimDev == null || myPos == null) {
			return false;
		}
		//boundaries
		// (300A,00BC) Number of Leaf/Jaw Pairs
		Integer nbPairsValue = (Integer) dicomHeader.getTlvValue(
			805961916, myLimDev);
		if (nbPairsValue == null) {
			return false;
		}
		int nbPairs = nbPairsValue.intValue();
		// (300A,00BE) Leaf Position Boundaries
		Vector boundaries = (Vector) dicomHeader.getTlvValue(
			805961918,
			myLimDev);
		// (300A,011C) Leaf/Jaw Positions
		Vector values = (Vector) dicomHeader.getTlvValue(
			805962012,
			myPos);
		// For example 60 pairs need at least 61 boundaries and 120 positions; anything shorter
		// fails without storing data.
		if (nbPairs <= 0 || boundaries == null || values == null
			|| boundaries.size() <= nbPairs || values.size() / 2 < nbPairs) {
			return false;
		}
		myNbPairs = nbPairs;
		myBoundaries = new float[boundaries.size()];
		for (int i = 0; i < boundaries.size(); i++) {
			Object value = boundaries.elementAt(i);
			myBoundaries[i] = ( (Float) value).floatValue();
		}
		myPositions = new float[2][myNbPairs];
		// The first nbPairs values fill bank 0 and the next nbPairs fill bank 1.
		for (int i = 0; i < myNbPairs; i++) {
			myPositions[0][i] = ( (Float) values.elementAt(i)).floatValue();
		}
		for (int i = 0; i < myNbPairs; i++) {
			myPositions[1][i] = ( (Float) values.elementAt(i + myNbPairs)).
				floatValue();
		}
		//initialise start and stop
		startLeaf = myNbPairs;
		// startLeaf ends as the lower of the two banks' first non-zero indices. For example, bank
		// 0 first non-zero at 5 and bank 1 at 3 gives 3. If every position is zero it stays at
		// myNbPairs.
		for (int i = 0; i < myPositions[0].length; i++) {
			if (myPositions[0][i] != 0 && i < startLeaf) {
				startLeaf = i;
				break;
			}
		}
		for (int i = 0; i < myPositions[1].length; i++) {
			if (myPositions[1][i] != 0 && i < startLeaf) {
				startLeaf = i;
				break;
			}
		}
		// stopLeaf ends as the higher of the two banks' last non-zero indices, or 0 if all
		// positions are zero.
		stopLeaf = 0;
		for (int i = myPositions[0].length - 1; i >= 0; i--) {
			if (myPositions[0][i] != 0 && i > stopLeaf) {
				stopLeaf = i;
				break;
			}
		}
		for (int i = myPositions[1].length - 1; i >= 0; i--) {
			if (myPositions[1][i] != 0 && i > stopLeaf) {
				stopLeaf = i;
				break;
			}
		}
		return true;
	}

	/**
	 * Boundaries widen the axis across the leaves and positions widen the axis of leaf travel. The
	 * method only enlarges the inherited bounds, so earlier values are never narrowed.
	 */
	protected void updateMinMax() {
		for (int i = startLeaf; i <= stopLeaf; i++) {
			float value = myBoundaries[i];
			if (mode == X_MODE) {
				minY = Math.min(value, minY);
				maxY = Math.max(value, maxY);
			}
			else {
				minX = Math.min(value, minX);
				maxX = Math.max(value, maxX);
			}
		}
		for (int i = startLeaf; i <= stopLeaf; i++) {
			float value = myPositions[0][i];
			if (mode == Y_MODE) {
				minY = Math.min(value, minY);
				maxY = Math.max(value, maxY);
			}
			else {
				minX = Math.min(value, minX);
				maxX = Math.max(value, maxX);
			}
		}
		for (int i = startLeaf; i <= stopLeaf; i++) {
			float value = myPositions[1][i];
			if (mode == Y_MODE) {
				minY = Math.min(value, minY);
				maxY = Math.max(value, maxY);
			}
			else {
				minX = Math.min(value, minX);
				maxX = Math.max(value, maxX);
			}
		}
	}

	protected void paintPoints(Graphics g) {
		// No pairs means initPoints failed or was never completed, so nothing is drawn.
		if (myNbPairs == 0) {
			return;
		}
		g.setColor(Color.black);
		//join both banks at the first leaf
		float[] c1 = getXY(startLeaf, 0);
		float[] c2 = getXY(startLeaf, 1);
		int[] p1 = getDisplayCoord(c1[0], c1[1]);
		int[] p2 = getDisplayCoord(c2[0], c2[1]);
		g.drawLine(p1[0], p1[1], p2[0], p2[1]);
		//outline of the first leaf bank
		for (int i = startLeaf; i <= stopLeaf; i++) {
			float[] c11 = getXY(i, 0);
			// At i = stopLeaf, getXY returns the opposite bank's last position, so the final step
			// crosses over and closes the outline against the other bank.
			float[] c21 = getXY(i + 1, 0);
			int[] p11 = getDisplayCoord(c11[0], c11[1]);
			int[] p3 = getDisplayCoord(c21[0], c21[1]);
			int[] p21 = null;
			if (mode == X_MODE) {
				p21 = getDisplayCoord(c11[0], c21[1]);
			}
			else {
				p21 = getDisplayCoord(c21[0], c11[1]);
			}
			g.drawLine(p11[0], p11[1], p21[0], p21[1]);
			g.drawLine(p21[0], p21[1], p3[0], p3[1]);
		}
		//outline of the second leaf bank
		for (int i = startLeaf; i <= stopLeaf; i++) {
			float[] c11 = getXY(i, 1);
			float[] c21 = getXY(i + 1, 1);
			int[] p11 = getDisplayCoord(c11[0], c11[1]);
			int[] p3 = getDisplayCoord(c21[0], c21[1]);
			int[] p21 = null;
			if (mode == X_MODE) {
				p21 = getDisplayCoord(c11[0], c21[1]);
			}
			else {
				p21 = getDisplayCoord(c21[0], c11[1]);
			}
			g.drawLine(p11[0], p11[1], p21[0], p21[1]);
			g.drawLine(p21[0], p21[1], p3[0], p3[1]);
		}
	}

	/**
	 * Returns the corner of a leaf; past the last leaf the opposite bank closes the outline.
	 */
	private float[] getXY(int offset, int pos) {
		float x = 0;
		float y = 0;
		if (mode == X_MODE) {
			// stopLeaf is at most nbPairs - 1, so offset stopLeaf + 1 still indexes a valid
			// boundary.
			if (offset <= stopLeaf) {
				x = myPositions[pos][offset];
			}
			else {
				// For example, in X mode with stopLeaf 9, getXY(10, 0) gives x from bank 1's leaf
				// 9 and y from boundary 10.
				x = (pos == 0) ? myPositions[1][stopLeaf] : myPositions[0][
					stopLeaf];
			}
			y = myBoundaries[offset];
		}
		else {
			x = myBoundaries[offset];
			if (offset <= stopLeaf) {
				y = myPositions[pos][offset];
			}
			else {
				y = (pos == 0) ? myPositions[1][stopLeaf] : myPositions[0][
					stopLeaf];
			}
		}
		float[] result = {
			x, y};
		return result;
	}

}
