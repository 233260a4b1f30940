/*
 * Draws one block outline, chosen by block number, as a closed polygon within the common
 * beam-limit view. The constructor stores the number before init, which calls initPoints to match
 * it.
 */
package lorratec.om.image.layer;

import java.awt.Graphics;
import java.util.Vector;

import lorratec.om.image.dicomHeader;

public class RTBlockPanel extends RTBeamLimitPanel {
	int myNumber = 0;
	int myNumberOfPoints = 0;
	float[] x = null;
	float[] y = null;
	
	public RTBlockPanel(int number, Vector beamItem)
	{
		myNumber = number;
		// myNumber must already be set here, because init calls initPoints, which searches for it.
		init(beamItem);
	}
	
	@Override
	protected boolean initPoints(Vector beamItem) {
		Vector myBlock = null;
		Vector blocks = (Vector)dicomHeader.getTlvValue(0x300A00F4, beamItem);
		if (blocks==null || blocks.isEmpty())
			return false;
		// The first block whose number matches is used.
		for (int i=0; i<blocks.size(); i++)
		{
			Vector tmpBlock = (Vector)blocks.elementAt(i);
			int tmpNumber = (Integer)dicomHeader.getTlvValue(0x300A00FC, tmpBlock);
			if (tmpNumber == myNumber)
			{
				myBlock = tmpBlock;
				break;
			}
		}
		myNumberOfPoints = (Integer)dicomHeader.getTlvValue(0x300A0104, myBlock);
		Vector points = (Vector)dicomHeader.getTlvValue(0x300A0106, myBlock);
		x = new float[myNumberOfPoints]; 
		y = new float[myNumberOfPoints];
		// Coordinates are interleaved: element 2i is x and element 2i+1 is y, so [1, 2, 3, 4]
		// gives (1, 2) and (3, 4).
		for(int i=0; i<myNumberOfPoints; i++)
		{
			x[i] = (Float)points.elementAt(2*i);
			y[i] = (Float)points.elementAt(2*i+1);
		}
		
		return true;
	}
	
	@Override
	protected void updateMinMax()
	{
		for (int i=0; i<myNumberOfPoints; i++)
		{
			minX = Math.min(minX, x[i]);
			maxX = Math.max(maxX, x[i]);
			minY = Math.min(minY, y[i]);
			maxY = Math.max(maxY, y[i]);
		}
	}
	
	@Override
	protected void paintPoints(Graphics g)
	{
		for (int i=0; i<myNumberOfPoints; i++)
		{
			int[] p1 = getDisplayCoord(x[i], y[i]);
			// The modulo wraps the last point back to the first, closing the polygon.
			int[] p2 = getDisplayCoord(x[(i+1)%myNumberOfPoints], y[(i+1)%myNumberOfPoints]);
			g.drawLine(p1[0], p1[1], p2[0], p2[1]);
		}
	}

}
