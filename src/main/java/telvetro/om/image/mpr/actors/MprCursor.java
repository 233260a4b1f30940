/*
 * Builds the custom cursors for MPR interactions. Each method draws white, 2-pixel, antialiased
 * shapes onto a transparent ARGB image and registers that image as a cursor whose hotspot is the
 * image center. The image size is the toolkit's best size near 32x32. The drawing methods follow
 * one order: build shapes around the center, rotate them about the center with an AffineTransform,
 * draw them, dispose the graphics, then create the cursor. All methods are static and share no
 * state, and getSliceHorizontalRotationCursor takes its image from
 * createHorizontalRotationCursorImage.
 */
package telvetro.om.image.mpr.actors;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import lorratec.util.geometry.Line2D;

import telvetro.om.image.mpr.util.ScreenPosition2D;

/**
 * Custom cursors used for the MPR interactions.
 */
public class MprCursor
{
   	/**
   	 * Orients the symbol along the given line by taking its slope in degrees.
   	 */
   	public static Cursor getMoveCursor(Line2D<ScreenPosition2D> line, MouseEvent e)
   	{
   		Toolkit tk = Toolkit.getDefaultToolkit();
   		Dimension dim = tk.getBestCursorSize(32,32);
   		// Integer division places the center on a whole pixel, for example (16,16) for a 32x32
   		// image, or 15 for an odd width of 31.
   		Point2D center = new Point2D.Float(dim.width / 2, dim.height / 2);
   		BufferedImage image = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
   		
   		// two parallel lines with an arrow pointing away on each side
   		int lineLength = 15;
   		int arrowLength = 12;
   		int arrowHeadLength = 4;
   		int space       =  2;
   		
   		// lineLength/2 is integer division, 15/2 = 7, so each bar spans 14 px. With center 16 the
   		// bars run from x 9 to 23 at y 14 and y 18, which is space above and below the center.
   		Shape line1       = new java.awt.geom.Line2D.Double(center.getX() - lineLength/2, center.getY() - space, center.getX() + lineLength/2, center.getY() - space);
   		Shape line2       = new java.awt.geom.Line2D.Double(center.getX() - lineLength/2, center.getY() + space, center.getX() + lineLength/2, center.getY() + space);
   		// Each shaft starts at its bar and runs 12 px outward. With center 16 the upper shaft goes
   		// from y 14 to y 2, and its head strokes end at (12,6) and (20,6).
   		Shape arrowLine1  = new java.awt.geom.Line2D.Double(center.getX(), center.getY() - space, center.getX(), center.getY() - space - arrowLength);
   		Shape arrowLine1l = new java.awt.geom.Line2D.Double(center.getX(), center.getY() - space - arrowLength, center.getX() - arrowHeadLength, center.getY() - space - arrowLength + arrowHeadLength);
   		Shape arrowLine1r = new java.awt.geom.Line2D.Double(center.getX(), center.getY() - space - arrowLength, center.getX() + arrowHeadLength, center.getY() - space - arrowLength + arrowHeadLength);
   		Shape arrowLine2  = new java.awt.geom.Line2D.Double(center.getX(), center.getY() + space, center.getX(), center.getY() + space + arrowLength);
   		Shape arrowLine2l = new java.awt.geom.Line2D.Double(center.getX(), center.getY() + space + arrowLength, center.getX() - arrowHeadLength, center.getY() + space + arrowLength - arrowHeadLength);
   		Shape arrowLine2r = new java.awt.geom.Line2D.Double(center.getX(), center.getY() + space + arrowLength, center.getX() + arrowHeadLength, center.getY() + space + arrowLength - arrowHeadLength);

   		// rotate according to axis
   		double angle = line.getSlopeInDegrees();
   		// getRotateInstance expects radians, so 45 degrees becomes PI/4.
   		angle = angle/180d * Math.PI;

   		// Rotating about the image center keeps the symbol centered. A positive angle turns +x
   		// toward +y, which is clockwise on screen.
   		AffineTransform rotation = AffineTransform.getRotateInstance(angle, center.getX(), center.getY());
   		
   		line1 = rotation.createTransformedShape(line1);
   		line2 = rotation.createTransformedShape(line2);
   		arrowLine1 = rotation.createTransformedShape(arrowLine1);
   		arrowLine1l = rotation.createTransformedShape(arrowLine1l);
   		arrowLine1r = rotation.createTransformedShape(arrowLine1r);
   		arrowLine2 = rotation.createTransformedShape(arrowLine2);
   		arrowLine2l = rotation.createTransformedShape(arrowLine2l);
   		arrowLine2r = rotation.createTransformedShape(arrowLine2r);

   		Graphics2D g = image.createGraphics();
   		   		
   		g.setStroke(new BasicStroke(2)); 
 		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

 		g.setColor(Color.WHITE);
   		g.draw(line1);
   		g.draw(line2);

   		g.draw(arrowLine1);
   		g.draw(arrowLine1l);
   		g.draw(arrowLine1r);

   		g.draw(arrowLine2);
   		g.draw(arrowLine2l);
   		g.draw(arrowLine2r);
   		
   		// Disposing releases the graphics context before the image is handed to the toolkit.
   		g.dispose();

   		// The hotspot is the image center, so the middle of the symbol marks the pointer position.
   		Cursor cursor = tk.createCustomCursor(image, new Point((int)center.getX(), (int)center.getY()), 
   					   "rotation");
   		
   		return cursor;
   	}
   	
   	/**
   	 * angle is already in radians because it goes straight into getRotateInstance.
   	 */
   	protected static Cursor getRotateCursor(double angle, MouseEvent e)
   	{
   		Toolkit tk = Toolkit.getDefaultToolkit();
   		Dimension dim = tk.getBestCursorSize(32,32);
   		BufferedImage image = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
   		
   		Point2D center = new Point2D.Float(dim.width / 2, dim.height / 2);
   		
   		// half circle with two short lines and an arrow at each end
   		int length = 2;
   		int space  = 2;
   		int padding = 5;
   		int lineLength = 8;
   		
   		// The arc starts at 90 degrees and spans 180, giving the left half of a circle inset by
   		// padding. For 32 px the bounds run from 5 to 27 (radius 11), from the top point (16,5)
   		// around to the bottom point (16,27).
   		Shape arc         = new Arc2D.Float(padding, padding, dim.width-2*padding, dim.height-2*padding, 90, 180, Arc2D.OPEN); 
   		// Both bars are centered on x = padding, the arc's leftmost point. With half-length 4 they
   		// span x 1 to 9 at center y minus and plus space.
   		Shape line1       = new java.awt.geom.Line2D.Double(padding - lineLength/2, center.getY() - space, padding + lineLength/2, center.getY() - space);
   		Shape line2       = new java.awt.geom.Line2D.Double(padding - lineLength/2, center.getY() + space, padding + lineLength/2, center.getY() + space);
   		// Each arrow sits at one end of the arc (y = padding at the top, dim.height - padding at
   		// the bottom). It has a 2 px shaft toward +x, and its head strokes go back to y plus and
   		// minus length.
   		Shape arrowLine1  = new java.awt.geom.Line2D.Double(center.getX(), padding, center.getX() + length, padding);
   		Shape arrowLine1l = new java.awt.geom.Line2D.Double(center.getX() + length, padding, center.getX(), padding - length);
   		Shape arrowLine1r = new java.awt.geom.Line2D.Double(center.getX() + length, padding, center.getX(), padding + length);
   		Shape arrowLine2  = new java.awt.geom.Line2D.Double(center.getX(), dim.height - padding, center.getX() + length, dim.height - padding);
   		Shape arrowLine2l = new java.awt.geom.Line2D.Double(center.getX() + length, dim.height - padding, center.getX(), dim.height - padding - length);
   		Shape arrowLine2r = new java.awt.geom.Line2D.Double(center.getX() + length, dim.height - padding, center.getX(), dim.height - padding + length);
   		
   		AffineTransform rotation = AffineTransform.getRotateInstance(angle, center.getX(), center.getY());

   		arc = rotation.createTransformedShape(arc);
   		line1 = rotation.createTransformedShape(line1);
   		line2 = rotation.createTransformedShape(line2);
   		arrowLine1 = rotation.createTransformedShape(arrowLine1);
   		arrowLine1l = rotation.createTransformedShape(arrowLine1l);
   		arrowLine1r = rotation.createTransformedShape(arrowLine1r);
   		arrowLine2 = rotation.createTransformedShape(arrowLine2);
   		arrowLine2l = rotation.createTransformedShape(arrowLine2l);
   		arrowLine2r = rotation.createTransformedShape(arrowLine2r);
   		
   		Graphics2D g = image.createGraphics();
   		
   		g.setStroke(new BasicStroke(2)); 
 		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

   		g.setColor(Color.WHITE);
   		g.draw(arc);
   		g.draw(line1);
   		g.draw(line2);

   		g.draw(arrowLine1);
   		g.draw(arrowLine1l);
   		g.draw(arrowLine1r);

   		g.draw(arrowLine2);
   		g.draw(arrowLine2l);
   		g.draw(arrowLine2r);
   		
   		g.dispose();

   		Cursor cursor = tk.createCustomCursor(image, new Point((int)center.getX(), (int)center.getY()), 
   					   "rotation");
   		
   		return cursor;
   	}
   	
   	protected static Cursor getSliceRotationCursor(double angle, MouseEvent e, ScreenPosition2D screenCenter)
   	{
   		Toolkit tk = Toolkit.getDefaultToolkit();
   		Dimension dim = tk.getBestCursorSize(32,32);
   		BufferedImage image = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
   		
   		Point2D center = new Point2D.Float(dim.width / 2, dim.height / 2);
   		
   		ScreenPosition2D cursorPos = new ScreenPosition2D(e.getX(), e.getY());
   		// The radius is the distance from the given screen center to the mouse position, and it
   		// sets how curved the drawn segment is.
   		double radius = screenCenter.computeDistanceTo(cursorPos);
   		
   		// arc angle for cursor depending on radius
   		// --> Fit cursor to dimension
   		double arcAngle = Math.atan(Math.sqrt(2)*dim.width / radius);
   		arcAngle *= 180 / Math.PI;
   		
   		// arc segment with a filled arrow head on each side of the center
   		int lengthX = 7;
   		int lengthY = 5;
   		int space   = 2;

   		int factorX = 1;

   		// distance to center according to radius
   		int offsetX = (int)-radius/2; // view center to the left
   		
   		// The box is centered horizontally at about dim.width/2 (-50 + 132/2 = 16 for radius 100),
   		// and its top edge lies at dim.height/2. The arc is centered on 90 degrees, the top, so
   		// the segment passes through the hotspot and curves downward on both sides.
   		Shape arc         = new Arc2D.Float(offsetX, dim.height / 2, factorX * (int)radius + dim.width, dim.height + (int)radius, (float)(90 - arcAngle/2), (float)arcAngle, Arc2D.OPEN); 

   		// A filled triangle left of the center with its tip outward. For center 16 its corners are
   		// (14,11), (7,16) and (14,21). arrow2 mirrors it to the right.
   		GeneralPath arrow1 = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 3);
   		arrow1.moveTo(center.getX()-space, center.getY()-lengthY);
   		arrow1.lineTo(center.getX()-(lengthX+space), center.getY());
   		arrow1.lineTo(center.getX()-space, center.getY()+lengthY);
   		arrow1.closePath(); 

   		GeneralPath arrow2 = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 3);
   		arrow2.moveTo(center.getX()+space, center.getY()-lengthY);
   		arrow2.lineTo(center.getX()+(lengthX+space), center.getY());
   		arrow2.lineTo(center.getX()+space, center.getY()+lengthY);
   		arrow2.closePath(); 

   		float margin = 0.01f;
   		
   		// shift the angle by -90 degree
   		angle -= Math.PI / 2; 

   		// snap angles close to multiples of 90 degree
   		if (Math.abs(angle - Math.PI) < margin)
   		{
   			// 180 degree
   			angle = Math.PI;
   		}
   		else if (Math.abs(angle) < margin)
   		{
   			// 0 degree
   			angle = 0;
   		}
   		else if (Math.abs(angle - Math.PI/2) < margin)
   		{
   			// 90 degree
   			angle = Math.PI/2;
   		}
   		else if (Math.abs(angle + Math.PI/2) < margin)
   		{
   			// -90 degree
   			angle = -Math.PI/2;
   		}
   		
   		AffineTransform rotation = AffineTransform.getRotateInstance(angle, center.getX(), center.getY());

   		arc = rotation.createTransformedShape(arc);
   		Shape arrowShape1 = rotation.createTransformedShape(arrow1);
   		Shape arrowShape2 = rotation.createTransformedShape(arrow2);
   		
   		Graphics2D g = image.createGraphics();
   		
   		g.setStroke(new BasicStroke(2)); 
 		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

   		g.setColor(Color.WHITE);
   		g.draw(arc);
   		
   		g.fill(arrowShape1);
   		g.fill(arrowShape2);
   		
   		g.dispose();

   		Cursor cursor = tk.createCustomCursor(image, new Point((int)center.getX(), (int)center.getY()), 
   					   "slice rotation");
   		
   		return cursor;
   	}
   	

   	/**
   	 * Cursor showing the image of {@link #createHorizontalRotationCursorImage(Dimension)}.
   	 */
   	protected static Cursor getSliceHorizontalRotationCursor()
   	{
   		Toolkit tk = Toolkit.getDefaultToolkit();
   		Dimension dim = tk.getBestCursorSize(32,32);
   		
   		// The image is built from the same best size that then places the hotspot at its center.
   		BufferedImage image = createHorizontalRotationCursorImage(dim);

   		Cursor cursor = tk.createCustomCursor(image, new Point(dim.width/2, dim.height/2), 
   					   "slice rotation");
   		
   		return cursor;
   	}

   	/**
   	 * Vertical line, circle and two filled arrow heads.
   	 */
   	public static BufferedImage createHorizontalRotationCursorImage(Dimension dim)
   	{
   		Point2D center = new Point2D.Float(dim.width / 2, dim.height / 2);
   		BufferedImage image = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
   		
   		java.awt.geom.Line2D verticalLine = new java.awt.geom.Line2D.Float(dim.width/2, 0, dim.width/2, dim.height); 
   		java.awt.geom.Line2D horizontalLine = new java.awt.geom.Line2D.Float(0, dim.height/2, dim.width, dim.height/2); 
   		
   		// The radius is half the image diagonal, about 22.63 for 32x32.
   		float radius = (float)Math.sqrt((Math.pow(dim.width/2, 2) + Math.pow(dim.getHeight()/2, 2)));
   		
   		// The full circle is centered on the top-edge midpoint (dim.width/2, 0), so only its lower
   		// part falls inside the image. With that radius it meets the left and right edges at
   		// mid-height, for example (0,16) and (32,16).
   		Shape arc = new Arc2D.Float(dim.width/2 - radius, -radius, 2*radius, 2*radius, 0, 360, Arc2D.OPEN); 

   		int lengthX = 7;

   		GeneralPath arrow1 = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 3);
   		// Right-angled triangle flush with the left edge where the circle leaves the image. For
   		// center 16 its corners are (0,15), (7,15) and (0,22). arrow2 is its mirror at the right
   		// edge.
   		arrow1.moveTo(0, center.getY()-1);
   		arrow1.lineTo(lengthX, center.getY()-1);
   		arrow1.lineTo(0, center.getY()+lengthX-1);
   		arrow1.closePath(); 
   		
   		GeneralPath arrow2 = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 3);
   		arrow2.moveTo(dim.getWidth(), center.getY()-1);
   		arrow2.lineTo(dim.getWidth()-lengthX, center.getY()-1);
   		arrow2.lineTo(dim.getWidth(), center.getY()+lengthX-1);

   		arrow2.closePath(); 

   		Graphics2D g = image.createGraphics();
   		
   		g.setStroke(new BasicStroke(2)); 
 		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

   		g.setColor(Color.WHITE);  
   		// The vertical line and the circle are stroked, and the two arrow heads are filled.
   		g.draw(verticalLine);
   		g.draw(arc);
   		g.fill(arrow1);
   		g.fill(arrow2);
   		
   		
   		g.dispose();

   		return image;
   	}

}
