/*
 * Abstract Swing panel that draws a beam outline scaled to fit the panel, rotated by the
 * collimator angle. A subclass supplies the outline through initPoints, updateMinMax and
 * paintPoints. init reads the jaws, wedges and collimator angle from the same header item and
 * computes the extent to show. paint recomputes the zoom from the current size and then draws the
 * outline, centre cross, jaw rectangle and wedge marks. Every drawn point passes through
 * getDisplayCoord, so init must have run for the mapping to use real extents.
 */
package lorratec.om.image.layer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.JPanel;

import lorratec.om.image.dicomHeader;

public abstract class RTBeamLimitPanel extends JPanel {
	/**
	 * Start at extreme values so the first Math.min and Math.max calls replace them. updateMinMax
	 * widens them with outline points and initJaws with jaw positions.
	 */
	float minX = Integer.MAX_VALUE;
	float minY = Integer.MAX_VALUE;
	float maxX = Integer.MIN_VALUE;
	float maxY = Integer.MIN_VALUE;
	
	/**
	 * Keep these extreme values if no jaw entry with positions is found.
	 */
	private float jawX1 = Integer.MAX_VALUE;
	private float jawY1 = Integer.MAX_VALUE;
	private float jawX2 = Integer.MIN_VALUE;
	private float jawY2 = Integer.MIN_VALUE;
	
	private int numberOfWedges = 0;
	private float wedgeAngles[] = new float[0]; //[deg]
	
	private float collimatorAngle = 0; //[deg]
	
	/**
	 * Recomputed from the panel size at every paint.
	 */
	private float zoomFactor = 0;
	
	private float width0;
	private float height0;
	/**
	 * Bounding size after rotation by the collimator angle, used both to centre and to scale the
	 * drawing.
	 */
	private float widthR;//rotated size
	private float heightR;
	
	private int border = 10; //px
	
	//returns true if the outline points could be read
	public boolean init(Vector beamItem)
	{
		// When the subclass cannot read its points, jaws, wedges, angle and sizes are left at
		// their defaults.
		boolean res = initPoints(beamItem);
		if (res)
		{
			updateMinMax();
			initJaws(beamItem);
			initWedges(beamItem);
			initCollimatorAngle(beamItem);
			// Extents are made symmetric about the origin so it stays at the centre. For example,
			// minX -30 and maxX 50 give width0 100.
			width0 = 2*Math.max(Math.abs(maxX), Math.abs(minX));
			height0 = 2*Math.max(Math.abs(maxY), Math.abs(minY));
			double angle = collimatorAngle*Math.PI/180;
			double cos = Math.abs(Math.cos(angle));
			double sin = Math.abs(Math.sin(angle));
			// Bounding box of the rotated rectangle. Width0 100 and height0 60 at 90° give widthR
			// 60 and heightR 100; at 45° both are about 113.1.
			widthR = (float) (width0*cos+height0*sin);
			heightR = (float) (width0*sin+height0*cos);
		}	
		return res;
	}
	
	protected abstract boolean initPoints(Vector beamItem);
	
	protected abstract void updateMinMax();

	private void initCollimatorAngle(Vector beamItem)
	{
		Vector ctrlPts = (Vector)dicomHeader.getTlvValue(0x300A0111, beamItem);
		if (ctrlPts == null || ctrlPts.isEmpty())
			return;
		collimatorAngle = (Float)dicomHeader.getTlvValue(0x300A0120, (Vector)ctrlPts.elementAt(0));
	}
	private void initJaws(Vector beamItem) 
	{
		Vector jawX=null;
		Vector jawY=null;
		Vector ctrlPts = (Vector)dicomHeader.getTlvValue(0x300A0111, beamItem);
		if (ctrlPts == null || ctrlPts.isEmpty())
			return;
		Vector positions  = (Vector)dicomHeader.getTlvValue(0x300A011A, (Vector)ctrlPts.elementAt(0));
		if (positions == null || positions.isEmpty())
			return;
		// Both "X" and "ASYMX" count as the X jaw, and the Y jaw likewise. If several entries
		// match, the last one wins.
		for (int i=0; i<positions.size(); i++)
		{
			Vector tmpPos=(Vector)positions.elementAt(i);
			String tmpType = (String)dicomHeader.getTlvValue(0x300A00B8, tmpPos);
			if ("ASYMX".equals(tmpType)||"X".equals(tmpType))
				jawX=tmpPos;
			else if ("ASYMY".equals(tmpType)||"Y".equals(tmpType))
				jawY=tmpPos;
		}
		Vector jawXPos = jawX == null ? null : (Vector)dicomHeader.getTlvValue(0x300A011C, jawX);
		if (jawXPos != null)
		{
			jawX1 = (Float)jawXPos.elementAt(0);
			jawX2 = (Float)jawXPos.elementAt(1);
		}
		Vector jawYPos = jawY == null ? null : (Vector)dicomHeader.getTlvValue(0x300A011C, jawY);
		if (jawYPos != null)
		{
			jawY1 = (Float)jawYPos.elementAt(0);
			jawY2 = (Float)jawYPos.elementAt(1);
		}
		
		// Element 0 is taken as the low edge and element 1 as the high edge when widening the
		// bounds.
		if (jawXPos != null)
		{
			minX = Math.min(minX, (Float)jawXPos.elementAt(0));
			maxX = Math.max(maxX, (Float)jawXPos.elementAt(1));
		}
		if (jawYPos != null)
		{
			minY = Math.min(minY, (Float)jawYPos.elementAt(0));
			maxY = Math.max(maxY, (Float)jawYPos.elementAt(1));
		}
		
	}

	private void initWedges(Vector beamItem)
	{
		numberOfWedges = (Integer)dicomHeader.getTlvValue(0x300A00D0, beamItem); //Number of Wedges
		// Sized from the stated count. Angles stay 0 for wedges that have no matching entry or are
		// not "IN".
		wedgeAngles = new float[numberOfWedges];
		if (numberOfWedges == 0)
			return;
		Vector wedges1 = (Vector)dicomHeader.getTlvValue(0x300A00D1, beamItem); 
		if (wedges1 == null || wedges1.isEmpty())
			return;
		Vector ctrlPts = (Vector)dicomHeader.getTlvValue(0x300A0111, beamItem); //Control Point
		if (ctrlPts == null || ctrlPts.isEmpty())
			return;
		Vector wedges2 = (Vector)dicomHeader.getTlvValue(0x300A0116, (Vector)ctrlPts.elementAt(0)); //Wedge Position Sequence
		// Each wedge is paired with position entries by wedge number. Its angle is set only when
		// the matched position is "IN".
		for (int i=0; i<wedges1.size(); i++)
		{
			Vector wedge1 = (Vector)wedges1.elementAt(i);
			int number1 = (Integer)dicomHeader.getTlvValue(0x300A00D2, wedge1); //Wedge Number
			for (int j=0; j<wedges2.size(); j++)
			{
				Vector wedge2 = (Vector)wedges2.elementAt(j);
				int number2 = (Integer)dicomHeader.getTlvValue(0x300C00C0, wedge2); //Referenced Wedge Number
				if (number1==number2)
				{
					String position = (String)dicomHeader.getTlvValue(0x300A0118, wedge2); //Wedge Position
					if ("IN".equals(position))
						wedgeAngles[i] = (Float)dicomHeader.getTlvValue(0x300A00D8, wedge1); //Wedge Angle
				}
			}
		}
	}

	@Override
	public void paint(Graphics g)
	{
		// The zoom is computed before anything is drawn so that a resize rescales everything.
		// Later calls draw over earlier ones.
		setZoomFactor();
		
		paintPoints(g);
		
		paintCenter(g);
		
		paintJaws(g);
		
		paintWedges(g);
	}
	
	protected abstract void paintPoints(Graphics g);
	
	private void paintCenter(Graphics g)
	{
		g.setColor(Color.blue);
		int cross = 3; //[px]
		int[] p1=getDisplayCoord(0,-cross);
		int[] p2=getDisplayCoord(0, cross);
		int[] p3=getDisplayCoord(-cross, 0);
		int[] p4=getDisplayCoord(cross, 0);
		g.drawLine(p1[0], p1[1], p2[0], p2[1]);
		g.drawLine(p3[0], p3[1], p4[0], p4[1]);
	}
	
	private void paintJaws(Graphics g)
	{
		g.setColor(Color.red);
		int[] p1=getDisplayCoord(jawX1,jawY1);
		int[] p2=getDisplayCoord(jawX1,jawY2);
		int[] p3=getDisplayCoord(jawX2, jawY2);
		int[] p4=getDisplayCoord(jawX2, jawY1);
		g.drawLine(p1[0], p1[1], p2[0], p2[1]);
		g.drawLine(p2[0], p2[1], p3[0], p3[1]);
		g.drawLine(p3[0], p3[1], p4[0], p4[1]);
		g.drawLine(p4[0], p4[1], p1[0], p1[1]);
	}
	
	private void paintWedges(Graphics g)
	{
		g.setColor(Color.magenta);
		for (int i=0; i<numberOfWedges; i++)
		{
			// A fixed triangle in outline units is first rotated about the origin by the wedge
			// angle. getDisplayCoord then rotates it again by the collimator angle.
			float x11=-5;
			float y11=-5;
			float x12= 5;
			float y12=-5;
			float x13= 0;
			float y13=15;
			double angle = wedgeAngles[i]*Math.PI/180;
			double cos = Math.cos(angle);
			double sin = Math.sin(angle);
			float x21, y21, x22, y22, x23, y23;
			x21=(float) (x11*cos-y11*sin);
			y21=(float) (x11*sin+y11*cos);
			x22=(float) (x12*cos-y12*sin);
			y22=(float) (x12*sin+y12*cos);
			x23=(float) (x13*cos-y13*sin);
			y23=(float) (x13*sin+y13*cos);
			int[] p1=getDisplayCoord(x21,y21);
			int[] p2=getDisplayCoord(x22,y22);
			int[] p3=getDisplayCoord(x23, y23);
			g.drawLine(p1[0], p1[1], p2[0], p2[1]);
			g.drawLine(p2[0], p2[1], p3[0], p3[1]);
			g.drawLine(p3[0], p3[1], p1[0], p1[1]);
		}
	}

	protected int[] getDisplayCoord(float x, float y)
	{
		double angle = collimatorAngle*Math.PI/180;
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		float lastX=x;
		float lastY=y;
		// Rotates by the collimator angle, shifts by half the rotated extent so the origin lands
		// at the centre, scales, and flips y so larger values go up. With border 10, zoom 2,
		// widthR 100, heightR 100 and panel height 300, the origin maps to rx 120 and ry 180.
		x=(float) (lastX*cos-lastY*sin);
		y=(float) (lastX*sin+lastY*cos);
		x+=widthR/2;
		y+=heightR/2;
		int rx=(int)((border+x)*zoomFactor);
		int ry=getSize().height-(int)((border+y)*zoomFactor);
		return new int[]{rx,ry};
	}
	
	private void setZoomFactor()
	{
		Dimension dim = this.getSize();
		
		// Takes the smaller of the two fits so the whole rotated extent plus the border on each
		// side stays visible. A 240x240 panel with widthR 100 and heightR 60 gives 2 and 3, so the
		// zoom is 2.
		float factorX=dim.width/(widthR+2*border);
		float factorY = dim.height/(heightR+2*border);
		
		zoomFactor = Math.min(factorX, factorY);
	}

}
