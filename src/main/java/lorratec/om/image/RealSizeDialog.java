package lorratec.om.image;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lorratec.awt.AbstractDialogOld;
import lorratec.awt.ScreenUtilities;
import lorratec.awt.WholeNumberField;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

/**
 * Dialog where the user indicates the real size (in mm) of a ruler displayed on the screen whose size in screen pixels is known. Allows to compute the number of screen
 * pixels corresponding to an actual meter.
 */
public class RealSizeDialog extends AbstractDialogOld {

    private static final String PIXELS_IN_AXMETER_PROPERTY_NAME = "pixelsInAXMeter";
    /**
     * Field allowing the user to enter the real size (in mm) of the ruler displayed on the screen.
     */
    private WholeNumberField measure = null;

    /**
     * Number of pixels corresponding to the ruler displayed on the screen.
     */
    private int numberOfPixels = 0;
    
    /**
     * Number of pixels corresponding to a real meter (1m).
     */
    private int pixelsInARealMeter = 0;
    
    /**
     * constructor
     * 
     * @param is image slice
     * @param iw parent window
     */
    public RealSizeDialog(ImageSlice is, ImageWindow iw) {
	super(iw, Language.translate("Real size displayer"));

	buildMainPane();
	setResizable(false);

	JPanel contentPane = getMainPanel();
	contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	contentPane.setLayout(new BorderLayout());

	JPanel rulerPane = new JPanel();
	rulerPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), Language
	    .translate("What is the size of the ruler drawn below?")));
	rulerPane.setLayout(new BoxLayout(rulerPane, BoxLayout.Y_AXIS));

	// The ruler spans half the width of one screen, so the pixel count the user measures depends
	// on that screen, e.g. 1920 wide gives 960 pixels.
	numberOfPixels = (ScreenUtilities.getOneScreenSize().width / 2);
	Ruler rule = new Ruler(numberOfPixels);
	rulerPane.add(rule);

	JPanel measurePane = new JPanel();
	try {	    
	    // A stored value of -1 is treated as "nothing saved" and, like any failure to read the
	    // property, falls back to an empty field.
	    int prevPix = thisLorratecApplication.getProperties().getIntProperty(PIXELS_IN_AXMETER_PROPERTY_NAME);
	    if (prevPix == -1) {
		throw new Exception();
	    }
	    // Converts the saved pixels-per-metre back into the millimetres this ruler should measure,
	    // e.g. 960 pixels at 3780 pixels per metre gives 253 mm.
	    int prevDist = (int)(numberOfPixels * 1000f / prevPix);
	    measure = new WholeNumberField(prevDist, 5);
	} catch (Throwable e) {
	    measure = new WholeNumberField(5);
	}
	measure.setEditable(true);
	JLabel measureUnit = new JLabel(" mm");
	measureUnit.setLabelFor(measure);
	measurePane.add(measure);
	measurePane.add(measureUnit);

	rulerPane.add(measurePane);
	contentPane.add(rulerPane, BorderLayout.NORTH);

	pack();
    }

    /**
     * Method returning true and checking whether what the user entered in the field was a valid number or not.
     */
    protected boolean validateInput() throws Exception {
	if ("".equals(measure.getText())) {
	    throw new Exception(Language.translate("Please specify a number"));
	}

	// A value of 0 is rejected as well, since the division below would yield infinity, which
	// the int cast turns into Integer.MAX_VALUE.
	int realDist = measure.getValue();
	if (realDist <= 0) {
	    throw new Exception(Language.translate("Please specify a number"));
	}
	// compute the number of pixels corresponding to a meter
	pixelsInARealMeter = (int) (((float) numberOfPixels / realDist) * 1000f);
	
	// save result in properties. It should be global for the client machine
	thisLorratecApplication.setProperty(PIXELS_IN_AXMETER_PROPERTY_NAME, "" + pixelsInARealMeter);
	// The property is set in memory first and then persisted under the same key, so the next
	// dialog opens prefilled with this calibration.
	thisLorratecApplication.saveThisEntityParameter((Frame) getOwner(), "pixelsInAXMeter");
	return true;
    }

    /**
     * Part of the dialog showing the ruler whose size is expected by the user.
     */
    private static class Ruler extends JPanel {

	/**
	 * the distance (in pixels) that is drawn with fixed ends.
	 */
	int distance = 0;
	int height = 40;
	int width = 0;

	/**
	 * constructor
	 * 
	 * @param dist the distance (in pixels) that is drawn in the ruler displayed
	 */
	public Ruler(int dist) {
	    distance = dist;
	    // The panel is wider than the measured distance by one height, leaving a half-height
	    // margin on each side of the ruler.
	    width = dist + height;
	    setSize(new Dimension(width, height));
	    setMinimumSize(new Dimension(width, height));
	    setPreferredSize(new Dimension(width, height));
	}

	public void paint(Graphics g) {
	    super.paint(g);

	    g.setColor(Color.white);
	    int border = height / 4;
	    // The white background leaves a quarter-height margin at left and right, so it covers the
	    // ruler line that starts at half the height.
	    g.fillRect(border, border / 2, width - 2 * border, height - border);

	    g.setColor(Color.black);

	    int border2 = height / 2;
	    g.drawLine(border2, border2, border2 + distance, border2);

	    int nbPortions = 20;
	    // Twenty ticks over the distance; every fifth is longer and every tenth (ends and middle)
	    // longest, giving 21 marks including both ends.
	    float portion = (float) distance / (float) nbPortions;

	    for (int i = 0; i <= nbPortions; i++) {
		int fence = 2;
		if (i % 5 == 0) {
		    fence = 4;
		}
		if (i % 10 == 0) {
		    fence = 6;
		}
		g.drawLine((int) (border2 + i * portion), border2 - fence, (int) (border2 + i * portion), border2 + fence);
	    }
	}

    }
}
