/*
 * Shows one shared markup toolbox over an image slice viewer after a delay and hides it again
 * automatically. show arms a one-shot 500 ms timer, and when that fires the toolbox opens beside
 * the mouse, its bounds are kept, and a one-shot 2500 ms hide timer starts. The hide timer re-arms
 * while the pointer stays within 20 pixels of those bounds; otherwise the palette is closed and
 * the viewer forgotten. Only one viewer is tracked at a time.
 */
package lorratec.om.image;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.Timer;

import lorratec.annotation.AnnotationDocClientUtilities;
import lorratec.awt.MarkupToolbox;
import lorratec.awt.actions.Action;

public class MarkupToolboxManager implements ActionListener
{
	private static int SHOW_DELAY_MS = 500;
	private static int AUTO_HIDE_DELAY_MS = 2500;
	
	private static int OVER_TOOLBOX_TOLERANCE= 20;

	private static MarkupToolboxManager instance = null;

	private Timer showTimer = new Timer(SHOW_DELAY_MS, this);
	private Timer hideTimer;

	private ImageSliceViewer imageSliceViewer;
	private int mouseX;
	private int mouseY;
	private int fromX;
	private int toX;
	private int fromY;
	private int toY;
	
	/**
	 * Both timers fire once per start and report to actionPerformed, which tells them apart by
	 * event source.
	 */
	private MarkupToolboxManager()
	{
		showTimer.setRepeats(false);
		hideTimer = new Timer(AUTO_HIDE_DELAY_MS, this);
		hideTimer.setRepeats(false);
	}

	public static MarkupToolboxManager getInstance()
	{
		if (instance == null)
		{
			instance = new MarkupToolboxManager();
		}
		return instance;
	}

	/**
	 * Delays showing the markup toolbox.
	 */
	public void show(ImageSliceViewer mImageSliceViewer, int mMouseX, int mMouseY)
	{
		stopTimers();
		// Another viewer's open palette is closed before this viewer is tracked.
		if ((imageSliceViewer != mImageSliceViewer) && (imageSliceViewer != null))
		{
			imageSliceViewer.hidePalette();
		}
		imageSliceViewer = mImageSliceViewer;
		mouseX = mMouseX;
		mouseY = mMouseY;
		showTimer.start();
	}

	/**
	 * Delays hiding the markup toolbox.
	 * 
	 * @see #show(ImageSliceViewer, int, int)
	 */
	public void hide(ImageSliceViewer mImageSliceViewer)
	{
		stopTimers();
		if ((imageSliceViewer != mImageSliceViewer) && (imageSliceViewer != null))
		{
			imageSliceViewer.hidePalette();
		}
		imageSliceViewer = mImageSliceViewer;
		hideTimer.start();
	}

	/**
	 * Stops delayed show/hide actions.
	 */
	public void stopTimers()
	{
		showTimer.stop();
		hideTimer.stop();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		List<Action> markupToolboxactions = getMarkupToolboxActions();
		// With no actions the palette is closed, whichever timer fired.
		if ((markupToolboxactions == null) || (markupToolboxactions.isEmpty()))
		{
			imageSliceViewer.hidePalette();
			imageSliceViewer = null;
		}
		else if (e.getSource() == showTimer)
		{
			JPanel paletteContent = new MarkupToolbox(getMarkupToolboxActions(), 2);
			// The toolbox is placed half its width to the right of the mouse, e.g. mouse x 200 and
			// width 80 give a left edge of 240 and a right edge of 320.
			int offsetX = paletteContent.getWidth() / 2;
			imageSliceViewer.showPalette(paletteContent, mouseX + offsetX, mouseY);
			fromX = mouseX + offsetX;
			toX = fromX + paletteContent.getWidth();
			fromY = mouseY;
			toY = fromY + paletteContent.getHeight();
			// Starts the auto-hide countdown for the toolbox just shown.
			hide(imageSliceViewer);
		}
		else if (e.getSource() == hideTimer)
		{
			if (isOverToolbox())
			{				
				 hide(imageSliceViewer);
			}
			else
			{
			   imageSliceViewer.hidePalette();
			   imageSliceViewer = null;
			}
		}
	}
	
	private boolean isOverToolbox()
	{
		Point currentPos = imageSliceViewer.getMousePosition();
		int currentX = 0;
		int currentY = 0;
		// With no pointer over the viewer the position counts as 0,0, so the test fails unless the
		// toolbox lies within 20 pixels of that corner.
		if (currentPos != null)
		{
			currentX = (int) currentPos.getX();
			currentY = (int) currentPos.getY();
		}
		
		if(     ( currentX > this.fromX - OVER_TOOLBOX_TOLERANCE ) && 
				( currentX < this.toX + OVER_TOOLBOX_TOLERANCE ) && 
				( currentY > this.fromY - OVER_TOOLBOX_TOLERANCE ) &&
				( currentY < this.toY + OVER_TOOLBOX_TOLERANCE  ))
			{
			   return true;
			}
			else
			{
			   return false; 
			}
	}

	private List<Action> getMarkupToolboxActions()
	{
		List<Action> actions = AnnotationDocClientUtilities.getViewerContextMenuActions(imageSliceViewer);
		return actions;
	}
}
