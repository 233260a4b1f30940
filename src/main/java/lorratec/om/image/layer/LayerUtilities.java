/*
 * Static helpers for layer data: they convert backslash-separated strings to and from numbers and
 * RGB colours. Others unpack bit-packed bytes, truncate float coordinates, and sort a float list
 * while consuming it. The largest helper, paintArrow, draws a shadowed arrow whose head sits at
 * the first point, clipped so it avoids a given rectangle. decodeColor builds on decodeString, and
 * codeColor writes the format decodeColor reads.
 */
package lorratec.om.image.layer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang3.math.NumberUtils;

import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomTLV;

public final class LayerUtilities {
	public static final int AXIS_X = 0;
	public static final int AXIS_Y = 1;
	
	/**
	 * Selectors for decodeString and encodeString: TYPE_INTEGER parses tokens with Integer.valueOf
	 * and TYPE_FLOAT with Float.valueOf.
	 */
	public static final int TYPE_INTEGER = 0;
	public static final int TYPE_FLOAT = 1;
	
	private LayerUtilities() {}
	
	public static Vector decodeString(String str, int type) {
		Vector res = new Vector();
		
		// Backslash separates the values; StringTokenizer skips empty tokens, so an empty string
		// gives an empty Vector.
		StringTokenizer st = new StringTokenizer(str, "\\", false);
		
		if (type == TYPE_INTEGER) {
			while (st.hasMoreTokens()) {
				String trim = dicomTLV.removePlus(st.nextToken().trim());
				res.addElement(Integer.valueOf(trim));
			}
		} else if (type == TYPE_FLOAT) {
			while (st.hasMoreTokens()) {
				String trim = dicomTLV.removePlus(st.nextToken().trim());
				// Comma decimals are accepted: "1,5" fails isNumber, becomes "1.5" and parses to
				// 1.5f; a token that is still invalid throws NumberFormatException.
				if (!NumberUtils.isNumber(trim))
					trim = trim.replace(",", ".");
				
				res.addElement(Float.valueOf(trim));
			}
		}
		
		return res;
	}
	
	public static String encodeString(Vector values, int type) {
		StringBuilder result = new StringBuilder();
		
		for (Object value : values) {
			if (result.length() > 0)
				result.append('\\');
			
			// For a type other than the two constants, values are skipped but separators are still
			// appended.
			if ((type != TYPE_INTEGER) && (type != TYPE_FLOAT))
				continue;
			
			// Each value is written through its toString, so Integer 3 and Float 2.5f give
			// "3\2.5".
			result.append(value);
		}
		
		return result.toString();
	}
	
	/**
	 * Writes red, green and blue in that order, e.g. Color(255,128,0) gives "255\128\0"; alpha is
	 * dropped.
	 */
	static String codeColor(Color col) {
		StringBuilder res = new StringBuilder();
		res.append(String.valueOf(col.getRed()));
		res.append("\\");
		res.append(String.valueOf(col.getGreen()));
		res.append("\\");
		res.append(String.valueOf(col.getBlue()));
		
		return res.toString();
	}
	
	static Color decodeColor(String colStr) {
		Vector intCol = decodeString(colStr, TYPE_INTEGER);
		// Fewer than three values yields null; extra values are ignored, and components outside
		// 0-255 make the Color constructor throw.
		if (intCol != null && intCol.size() >= 3) {
			int red = ((Integer) intCol.elementAt(0)).intValue();
			int blue = ((Integer) intCol.elementAt(1)).intValue();
			int green = ((Integer) intCol.elementAt(2)).intValue();
			// Tokens 0, 1 and 2 go to Color's red, green and blue parameters in that order,
			// matching codeColor.
			return new Color(red, blue, green);
		} else {
			return null;
		}
	}
	
	static int[] floatArrayToIntArray(float[] coord) {
		if (coord == null)
			return null;
		
		int[] res = new int[coord.length];
		
		for (int i = 0; i < coord.length; i++)
			res[i] = (int) coord[i];
		
		return res;
	}
	
	// convert bit no matter padding data to byte
	static byte[] bitsToBytes(byte[] data, int size) {
		// Output bytes beyond the supplied bits stay 0, and bits past size are ignored.
		byte[] tempdata = new byte[size];
		int bytedata;
		int current = 0;
		for (int i = 0; i < data.length; i++) {
			bytedata = data[i];
			// each byte could have a value from 0-255 and have 8 value bit
			for (int j = 0; j < 8 && current < size; j++) {
				// Bits are read least significant first and each becomes 0 or -1 (0xFF); data
				// {0x05} with size 4 gives {-1,0,-1,0}.
				tempdata[current++] = (byte) -((bytedata >> j) & 0x01);
			}
		}
		return tempdata;
	}
	
	static void paintArrow(float x1, float y1, float x2, float y2, Rectangle excludeRect, Graphics g) {
		try {
			if (x2 == x1)
				x2 += 1;
			
			if (y2 == y1)
				y2 += 1;
			
			// This is len/sqrt(80), so (am,bm) below is the shaft direction scaled to length about
			// 8.94; for (0,0) to (30,40), percentage is about 5.59, am about 5.37 and bm about
			// 7.16.
			float percentage = (float) Math.sqrt((((x2 - x1) * (x2 - x1)) + ((y2 - y1) * (y2 - y1))) / 80f);
			
			float am = ((x2 - x1) / percentage);
			float bm = ((y2 - y1) / percentage);
			
			float firstx, firsty, secondx, secondy;
			// Each head wing is 30 degrees off the shaft.
			float differenceAngle = (float) (Math.PI / 6d);
			if (x1 == x2) {
				float alpha1 = differenceAngle;
				float alpha2 = -differenceAngle;
				
				firstx = x1 + (bm / (float) Math.tan(alpha1));
				secondx = x1 + (bm / (float) Math.tan(alpha2));
				firsty = y1 + bm;
				secondy = y1 + bm;
			} else {
				float angle = (float) Math.atan((double) (y2 - y1) / (double) (x2 - x1));
				float alpha1 = angle + differenceAngle;
				float alpha2 = angle - differenceAngle;
				
				if (alpha1 == (Math.PI / 2) && alpha1 == (-Math.PI / 2)) {
					firstx = x1;
					firsty = bm;
				} else {
					float coefAngul = (float) Math.tan(alpha1);
					
					if (angle == 0 || angle == Math.PI) {
						firstx = am;
						firsty = (int) (coefAngul * firstx);
						firstx += x1;
						firsty += y1;
					} else {
						// Intersects the wing ray y = coefAngul*x from the tip with the line
						// perpendicular to the shaft through (am,bm), giving the wing point
						// relative to (x1,y1).
						firstx = (float) (bm + (am / Math.tan(angle)))
						        / (float) (coefAngul + (1.0D / Math.tan(angle)));
						
						if (firstx == 0) {
							firstx = x1;
							firsty = y1 + bm;
						} else {
							firsty = (coefAngul * firstx) + 0;
							firstx += x1;
							firsty += y1;
						}
					}
				}
				
				if (alpha2 == (Math.PI / 2) && alpha2 == (-Math.PI / 2)) {
					secondx = x1;
					secondy = bm;
				} else {
					float coefAngul = (float) Math.tan(alpha2);
					
					if (angle == 0 || angle == Math.PI) {
						secondx = am;
						secondy = coefAngul * secondx;
						secondx += x1;
						secondy += y1;
					} else {
						secondx = (float) (bm + (am / Math.tan(angle)))
						        / (float) (coefAngul + (1.0D / Math.tan(angle)));
						
						if (secondx == 0) {
							secondx = x1;
							secondy = y1 + bm;
						} else {
							secondy = (coefAngul * secondx) + 0;
							secondx += x1;
							secondy += y1;
						}
					}
				}
			}
			
			Rectangle originalClipBounds = g.getClipBounds();
			Rectangle newClipBounds;
			// Without an existing clip, drawing is limited to the bounding box of the two points.
			if (originalClipBounds == null)
				newClipBounds = new Rectangle(Math.min((int) x1, (int) x2), Math.min((int) y1, (int) y2), Math
				        .abs((int) x2 - (int) x1), Math.abs((int) y2 - (int) y1));
			else
				newClipBounds = originalClipBounds;
			
			Area clip = new Area(newClipBounds);
			// Pixels inside excludeRect are cut from the clip so the arrow never draws over that
			// area.
			clip.subtract(new Area(excludeRect));
			
			((Graphics2D) g).clip(clip);
			
			// Point on the shaft about 9 px from the tip; the shaft runs from here to (x2,y2) and
			// meets the head's base.
			int lineExtremityX = (int) (x1 + am);
			int lineExtremityY = (int) (y1 + bm);
			
			Color originalColor = g.getColor();
			
			// Creation du effect 3D... 1/3
			{
				// Shadow colour is the darker shade at half opacity (alpha 128), drawn 2 px below
				// the head.
				Color backColor = new Color(originalColor.darker().getRed(), originalColor.darker().getGreen(),
				        originalColor.darker().getBlue(), 128);
				g.setColor(backColor);
				
				g.drawLine((int) x1, (int) y1 + 2, (int) firstx, (int) firsty + 2);
				g.drawLine((int) firstx, (int) firsty + 2, (int) secondx, (int) secondy + 2);
				g.drawLine((int) secondx, (int) secondy + 2, (int) x1, (int) y1 + 2);
				
				// The shaft shadow is shifted 2 px right when the horizontal gap is under 100 px,
				// otherwise 2 px down.
				if (Math.abs(x2 - lineExtremityX) < 100)
					g.drawLine((int) x2 + 2, (int) y2, lineExtremityX + 2, lineExtremityY);
				else
					g.drawLine((int) x2, (int) y2 + 2, lineExtremityX, lineExtremityY + 2);
			}
			
			// Creation du effect 3D... 2/3
			{
				g.setColor(originalColor);
				
				g.drawLine((int) x1, (int) y1, (int) firstx, (int) firsty);
				g.drawLine((int) firstx, (int) firsty, (int) secondx, (int) secondy);
				g.drawLine((int) secondx, (int) secondy, (int) x1, (int) y1);
				
				g.drawLine((int) x2, (int) y2, lineExtremityX, lineExtremityY);
			}
			
			// Restores the caller's clip, or clears it if there was none.
			if (originalClipBounds != null)
				g.setClip((int) originalClipBounds.getX(), (int) originalClipBounds.getY(), (int) originalClipBounds
				        .getWidth(), (int) originalClipBounds.getHeight());
			else
				g.setClip(null);
		} catch (Exception e) {
			// If any step throws, for example a Graphics that is not a Graphics2D, only a plain
			// line between the two points is drawn.
			g.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
		}
	}
	
	/**
	 * Selection sort into ascending order that empties the caller's list, e.g. [3,1,2] gives
	 * {1,2,3} and an empty list.
	 */
	static float[] sortFloatObjectVectorToFloatArray(List<Float> temp) {
		if (temp == null)
			return null;
		
		float[] res = new float[temp.size()];
		float minCross;
		float cross;
		
		int stop = temp.size();
		int offset = 0;
		for (int i = 0; i < stop; i++) {
			minCross = Float.MAX_VALUE;
			for (int j = 0; j < temp.size(); j++) {
				cross = temp.get(j).floatValue();
				// The strict comparison keeps the first of equal values, and duplicates all stay
				// in the result.
				if (cross < minCross) {
					minCross = cross;
					offset = j;
				}
			}
			res[i] = minCross;
			temp.remove(offset);
		}
		
		return res;
	}
	
	/**
	 *
	 * @param value
	 *            value unscaled
	 * @param di
	 *            image providing the scaling
	 * @return scaled value
	 */
	public static float getHoundsfieldValue(float value, dicomImage di) {
		// The scaling is delegated entirely to the image's contrastToCenter.
		return di.contrastToCenter(value);
	}
}
