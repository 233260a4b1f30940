/*
 * A non-resizable frame that displays a BufferedImage for an InteractiveSlave and removes itself
 * from that slave when the user closes the window. setImage swaps the image and repaints. paint
 * resizes the frame to fit the image plus the top inset and draws the image below that inset.
 */
package lorratec.interactivity.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import lorratec.awt.AbstractFrame;
import lorratec.interactivity.tmr.InteractiveSlave;
import lorratec.util.System_Out_Display;

public class InteractiveViewer extends AbstractFrame
{
	private	InteractiveSlave	interactiveServer;
	private	BufferedImage		image = null;

	public InteractiveViewer(InteractiveSlave slaveServer, BufferedImage img)
	{
		super("Interactive Viewer");
		AbstractFrame.setFrameIcon(this);
		this.interactiveServer = slaveServer;
		this.image = img;
		this.setResizable(false);

		this.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent event)
			{
				onClose();
			}
		});

		this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
	}

	public InteractiveViewer(InteractiveSlave slaveServer, BufferedImage img, Point location, Dimension dimension)
	{
		this(slaveServer, img);

		this.setLocation(location);
		this.setSize(dimension);
		System_Out_Display.addSaveMsg("Set dimension : "+dimension.getWidth()+" / "+dimension.getHeight());
	}

	protected void onClose()
	{
		this.interactiveServer.removeViewer(this);
	}

	public void paint(Graphics g)
	{
		if (image != null)
		{
			// The top inset is added so the image sits below the title bar, e.g. an 800x600 image
			// with a 30-pixel inset gives an 800x630 frame.
			this.setSize(image.getWidth(), image.getHeight()+getInsets().top);
			g.drawImage(image, 0,getInsets().top, null);
		}
	}

	public void setImage(BufferedImage img)
	{
		image = img;
		repaint();
	}

	protected boolean validateInput() throws Exception
	{
		return false;
	}
}
