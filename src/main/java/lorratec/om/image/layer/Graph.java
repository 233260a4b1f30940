/*
 * Draws a line chart of a GraphData series inside a Swing panel and re-reads the values on each
 * paint. paint first scans the Y range, then derives the axis geometry from the panel size, then
 * the pixel scales, in that order because each step uses the fields set by the one before. Points
 * are joined by lines and marked with small circles. Dashed grid lines, point values and a drop
 * line from the last point to the X axis are optional. The largest X and Y values, and a negative
 * minimum Y, are labelled on the axes.
 */
package lorratec.om.image.layer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import javax.swing.JPanel;

/**
 * Un graphique traçant les valeurs Y d'un GraphData en fonction des valeurs X.
 */
public class Graph extends JPanel {
	private GraphData myData = null;
	/**
	 * Captured once in the constructor. The data is re-read on each paint, but its point count is
	 * not.
	 */
	private int nbValues = 0;

	private static final String ZERO = "0"; // Uniquement utile pour donner une
											// taille à zéro
	private int xSize = 0;
	private int ySize = 0;
	private int xStart = 0;
	private int yStart = 0;
	private int xEnd = 0;
	private int yEnd = 0;
	private int borderY = 0;
	private int borderX = 0;
	private float spacingX = 0;
	private float spacingY = 0;

	/**
	 * maxX is taken from the last X value rather than from a scan. maxY and minY are rescanned in
	 * initMinMaxValues.
	 */
	private float maxX = Float.MIN_VALUE;
	private float maxY = Float.MIN_VALUE;
	private float minY = Float.MAX_VALUE;

	private Color color = Color.BLUE; // Par défaut

	private boolean plotLastLineToYAxis = true;
	private boolean displayPointValues = false;

	/**
	 * A value of zero or less turns the dashed grid off.
	 */
	private float gridSpacing = 0;

	/**
	 * Constructeur
	 */
	public Graph(GraphData graphData) {
		this.myData = graphData;
		nbValues = graphData.getNbValues();
	}

	/**
	 * Initialisation des variables de dimensionnement du graphique
	 */
	private void initDimensions() {
		Dimension size = getSize();

		// Both borders derive from the height. A 400x240 panel, for example, gets borderY 30,
		// borderX 34, xSize 331, ySize 179 and yStart 210.
		int side = size.height;
		int height = size.height;
		int width = size.width;
		borderY = side / 8;
		borderX = side / 7;
		xSize = width - 1 - 2 * borderX;
		ySize = height - 1 - 2 * borderY;
		xStart = borderX;
		yStart = height - borderY;
		// For example, minY -10 and maxY 30 lift the axis by 10/40 of ySize, which is 44 pixels
		// when ySize is 179.
		if (minY < 0) {
			// l'axe X est remonté pour laisser la place aux valeurs négatives
			yStart -= (int) ((Math.abs(minY) / (maxY - minY)) * ySize);
		}
		xEnd = xStart + xSize;
		yEnd = borderY;
	}

	/*
	 * Détermination des valeurs maxX, maxY et minY
	 */
	private void initMinMaxValues() {
		// les valeurs X sont supposées croissantes
		maxX = myData.getGraphX(nbValues - 1);
		// Reset before each scan so that values from an earlier paint do not widen the range.
		minY = Float.MAX_VALUE;
		maxY = Float.MIN_VALUE;
		for (int i = 0; i < nbValues; i++) {
			float y = myData.getGraphY(i);
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}
	}

	private void setSpacings() {
		// Pixels per X unit, measured from x = 0 at xStart rather than from the first X value. For
		// example, xSize 331 with maxX 10 gives 33.1.
		spacingX = xSize / maxX;
		// The Y range always includes zero. minY -10 and maxY 30 give a range of 40, so 179/40 =
		// 4.475 pixels per unit. An all-zero series gives spacingY 0, which puts every point on
		// the axis.
		float rangeY = Math.max(maxY, 0) - Math.min(minY, 0);
		spacingY = rangeY > 0 ? ySize / rangeY : 0;
	}

	private int xcoord(int offset) {
		return xStart + (int) (myData.getGraphX(offset) * spacingX);
	}

	private int ycoord(int offset) {
		// Screen Y grows downward, so the scaled value is subtracted from the axis row.
		return yStart - (int) (myData.getGraphY(offset) * spacingY);
	}

	private void labelAxis(Graphics g, float value, int axis, boolean corresp) {
		// axis : vaut 0 si selon x, 1 si selon y positif, -1 si selon y
		// negatif
		// Le paramètre 'corresp' définit si l'on fait toutes les
		// correspondances axe/courbe

		int offset = 0;
		// Finds the point whose Y (axis ±1) or X (axis 0) lies nearest to value. Ties keep the
		// earliest index because the comparison is strict.
		float dist = Float.MAX_VALUE;
		if (axis == 1 || axis == -1) {
			for (int i = 0; i < nbValues; i++) {
				float y = myData.getGraphY(i);
				if (Math.abs(y - value) < dist) {
					offset = i;
					dist = Math.abs(y - value);
				}
			}
		} else {
			for (int i = 0; i < nbValues; i++) {
				float x = myData.getGraphX(i);
				if (Math.abs(x - value) < dist) {
					offset = i;
					dist = Math.abs(x - value);
				}
			}
		}

		// Passage des floats aux strings avec deux chiffres après la virgule
		float xValue = myData.getGraphX(offset);
		float yValue = myData.getGraphY(offset);
		// Truncates rather than rounds: 3.14159 becomes 3.14 and -2.567 becomes -2.56.
		xValue = (int) (xValue * 100) / (float) 100;
		yValue = (int) (yValue * 100) / (float) 100;
		String xLabel = xValue + "";
		String yLabel = yValue + "";

		// When corresp is true, the other axis is labelled too and guide lines run from both axes
		// to the point. paint always passes false.
		if ((axis == 0) || corresp) {// X axis
			g.drawString(xLabel, xcoord(offset)
					- g.getFontMetrics().stringWidth(xLabel) / 2, yStart
					+ g.getFontMetrics().getHeight());
		}

		if ((axis == 1) || corresp) {// Y axis positive
			g.drawString(yLabel, xStart
					- g.getFontMetrics().stringWidth(yLabel) - 4,
					ycoord(offset));
		}

		if ((axis == -1)) {// Y axis < 0
			g.drawString(yLabel, xStart
					- g.getFontMetrics().stringWidth(yLabel) - 4,
					ycoord(offset));
		}

		if (corresp && xcoord(offset) != xStart) {
			g.drawLine(xcoord(offset), yStart, xcoord(offset), ycoord(offset));
		}
		if (corresp && ycoord(offset) != yStart)
			g.drawLine(xStart, ycoord(offset), xcoord(offset), ycoord(offset));
	}

	public void setColor(Color color) {
		this.color = color;
	}

	@Override
	public void paint(Graphics g) {
		// The panel's own painting runs first, and the chart is drawn over it.
		super.paint(g);
		// Order matters here: initDimensions uses minY and maxY for the axis shift, and
		// setSpacings uses the sizes that initDimensions sets.
		initMinMaxValues();

		initDimensions();
		// Dessin du système d'axes

		g.drawLine(xStart, yStart, xEnd + borderX / 2, yStart);
		g.drawLine(xStart, yStart, xStart, yEnd - borderY / 2);

		FontMetrics fm = g.getFontMetrics();
		String xLabel = myData.getEntityX() + "[" + myData.getUnitX() + "]";
		String yLabel = myData.getEntityY() + "[" + myData.getUnitY() + "]";

		g.drawString(xLabel,
				xEnd + borderX / 4 - fm.stringWidth(xLabel) / 2, yStart - 8);
		g.drawString(yLabel, xStart - fm.stringWidth(yLabel) / 2, yEnd - borderY
				/ 2 - 8);
		g.drawString(ZERO, xStart - fm.stringWidth(ZERO) * 2, yStart);

		setSpacings();

		// The grid reuses the current stroke's width, caps and joins with a 3-on/3-off dash, and
		// the original stroke is put back afterwards.
		Stroke stroke = ((Graphics2D) g).getStroke();
		if ((gridSpacing > 0) && (stroke instanceof BasicStroke)) {
			BasicStroke basicStroke = (BasicStroke) stroke;
			BasicStroke newStroke = new BasicStroke(basicStroke.getLineWidth(),
					basicStroke.getEndCap(), basicStroke.getLineJoin(),
					basicStroke.getMiterLimit(), new float[] { 3, 3 }, 0);
			((Graphics2D) g).setStroke(newStroke);
			// draw the dashed line
			g.setColor(Color.GRAY);
			// Vertical grid lines start one step after the first X value and stop at the last X
			// value.
			for (float i = myData.getGraphX(0) + gridSpacing; i <= myData
					.getGraphX(nbValues - 1); i += gridSpacing) {
				int x = (int) (xStart + i * spacingX);
				g.drawLine(x, yStart, x, yStart - ySize);
			}
			for (float i = gridSpacing; i <= myData.getGraphY(0); i += gridSpacing) {
				int y = (int) (yStart - i * spacingY);
				g.drawLine(xStart, y, xStart + xSize, y);
			}

			((Graphics2D) g).setStroke(basicStroke);
			g.setColor(this.color);
		}

		// Traçage de la courbe

		Color originalColor = g.getColor();
		g.setColor(this.color);
		int diam = 3;
		// Each pass joins point i to point i+1 and draws a 3-pixel circle at point i. The last
		// point starts no segment, so it is handled after the loop.
		for (int i = 0; i < nbValues - 1; i++) {
			int x1d = xcoord(i), y1d = ycoord(i), x2d = xcoord(i + 1), y2d = ycoord(i + 1);
			g.drawLine(x1d, y1d, x2d, y2d);
			g.drawOval(x1d - diam / 2, y1d - diam / 2, diam, diam);
			if (displayPointValues) {
				g.drawString(convertToString2Decimals((myData.getGraphY(i))), x1d, y1d);
			}	
		}

		int lastxd = xcoord(nbValues - 1), lastyd = ycoord(nbValues - 1);
		// With the default true, a vertical line drops from the last point to the X axis row.
		if(plotLastLineToYAxis) {
			g.drawLine(lastxd, lastyd, lastxd, yStart);
		}
		g.drawOval(lastxd - diam / 2, lastyd - diam / 2, diam, diam);
		if (displayPointValues) {
			g.drawString(convertToString2Decimals((myData.getGraphY(nbValues - 1))), lastxd, lastyd);
		}
		g.setColor(originalColor);

		// Each label is placed at the data point nearest the given value.
		labelAxis(g, maxY, 1, false);
		if (minY < 0) {
			labelAxis(g, minY, -1, false);
		}
		labelAxis(g, maxX, 0, false);
	}
	
	private String convertToString2Decimals(float f) {
		// Uses the same truncation as labelAxis but divides by a double, so the text is a double's
		// string form, such as 3.14.
		return (((int) (f * 100)) / 100.0 + "");
	}

	public void setGridSpacing(float gridSpacing) {
		this.gridSpacing = gridSpacing;
	}

}
