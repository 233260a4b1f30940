/*
 * Shows one dicomImage in a window w+10 by h+10 pixels: an ImageSlice from ImageSliceFactory holds
 * the image, and the content pane's paint call is handed to it.
 */
package lorratec.om.image.anatomicalcomparison.result.gui;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JFrame;
import javax.swing.JPanel;

import lorratec.om.image.DisplayedImage;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.dicomImage;
import lorratec.om.image.mammo.factory.ImageSliceFactory;

public class ResultDisplayerFrame extends JFrame{

	ImageSlice sv2;
	public ResultDisplayerFrame(final dicomImage di, int w, int h) {
	    super("My Frame");
	    setContentPane(new DrawPane());
	    setSize(w+10, h+10);

		ImageWindow imageWindow = new ImageWindow();
	    sv2 = ImageSliceFactory.getInstance().getImageSlice(imageWindow, false, false);	    
		sv2.setSize(new Dimension(w, h));

		sv2.setDisplayedImage(new DisplayedImage(di));
		
		// The slice is fully set up before setVisible, so the first paint finds sv2 ready.
		sv2.specialPaintMode=true;

	    setVisible(true);
	}
 
	class DrawPane extends JPanel{
	    @Override
	    public void paintComponent(Graphics g) {
	    	sv2.paint(g);
	    }
	}
}
