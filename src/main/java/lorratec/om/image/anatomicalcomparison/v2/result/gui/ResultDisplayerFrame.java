/*
 * Shows one DICOM image in a window by delegating all drawing to an ImageSlice. The constructor
 * sizes the slice to w by h, loads the image into it and sets specialPaintMode. The content pane
 * then hands each repaint to that slice.
 */
package lorratec.om.image.anatomicalcomparison.v2.result.gui;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JFrame;
import javax.swing.JPanel;

import lorratec.om.image.DisplayedImage;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.dicomImage;
import lorratec.om.image.mammo.factory.ImageSliceFactory;

public class ResultDisplayerFrame extends JFrame {

	ImageSlice sv2;

	public ResultDisplayerFrame(dicomImage di, int w, int h) {
		super("My Frame");
		setContentPane(new DrawPane());
		// The frame is made 10 pixels larger each way than the slice, because Swing counts its
		// border and title bar inside this size.
		setSize(w + 10, h + 10);

		ImageWindow imageWindow = new ImageWindow();
		sv2 = ImageSliceFactory.getInstance().getImageSlice(imageWindow, false, false);
		sv2.setSize(new Dimension(w, h));
		sv2.setDisplayedImage(new DisplayedImage(di));
		sv2.specialPaintMode = true;
		// Shown only after sv2 is fully set up, since every repaint of DrawPane goes through sv2.
		setVisible(true);
	}

	class DrawPane extends JPanel {

		@Override
		public void paintComponent(Graphics g) {
			sv2.paint(g);
		}
	}

}
