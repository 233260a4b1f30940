package lorratec.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lorratec.om.Viewer;
import lorratec.om.image.RelativeViewerBounds;
import lorratec.om.image.enums.ScreenPortionType;
import lorratec.util.Language;

/**
 * Small panel of a previewer drawing the viewers matrix of each screen: a cell is filled when a
 * visible viewer covers it. The previewer opens its documents in the free cells, and the viewers
 * tell the panel when they are positioned or closed so that it is drawn again.
 */
public class PreviewDisposition extends JPanel
	implements PreviewDispositionUpdater.WindowFinishListener, PreviewDispositionUpdater.WindowPositionListener
{
	private static final Color	FREE_CELL_COLOR		= Color.darkGray;
	private static final Color	USED_CELL_COLOR		= new Color(90, 160, 230);
	private static final Color	CELL_BORDER_COLOR	= Color.lightGray;

	/** viewers matrix (columns x rows) of each screen, the screen 1 first */
	private Dimension[]			nbViewersPerScreen;
	private ScreenPortionType	portionOfScreenToUse;

	public PreviewDisposition(Dimension[] nbViewersPerScreen, ScreenPortionType portionOfScreenToUse)
	{
		this.portionOfScreenToUse = portionOfScreenToUse;
		setNbViewers(nbViewersPerScreen);
		setToolTipText(Language.translate("Viewers disposition"));
		setPreferredSize(new Dimension(60, 40));
	}

	/**
	 * Sets the viewers matrix of each screen and draws the panel again.
	 */
	public void setNbViewers(Dimension[] nbViewersPerScreen)
	{
		// The array is kept without copying; changes the caller makes to it show at the next
		// paint.
		this.nbViewersPerScreen = nbViewersPerScreen;
		repaint();
	}

	/**
	 * @return the viewers matrix (columns x rows) of each screen
	 */
	public Dimension[] getNumberOfHorizAndVertViewerPerScreen()
	{
		return nbViewersPerScreen;
	}

	/**
	 * @return the number of viewers of all the screens
	 */
	public int getNbViewers()
	{
		int nb = 0;
		for (int screen = 1; screen <= nbViewersPerScreen.length; screen++)
			nb += getNumberOfViewersForScreen(screen);
		return nb;
	}

	/**
	 * @param screen the screen, numbered from 1
	 * @return the number of viewers of the matrix of this screen, 0 for a screen the matrix has not
	 */
	public int getNumberOfViewersForScreen(int screen)
	{
		// Screens are numbered from 1; any number outside the array gives 0 rather than an
		// exception.
		if (screen < 1 || screen > nbViewersPerScreen.length)
			return 0;
		return nbViewersPerScreen[screen - 1].width * nbViewersPerScreen[screen - 1].height;
	}

	public void setPortionOfScreenToUse(ScreenPortionType portionOfScreenToUse)
	{
		this.portionOfScreenToUse = portionOfScreenToUse;
		repaint();
	}

	/**
	 * @return the cells of the matrix of a screen, row by row, or of all the screens when screen is
	 *         -1
	 */
	public List<RelativeViewerBounds> getCells(int screen)
	{
		List<RelativeViewerBounds> cells = new ArrayList<>();
		for (int s = 1; s <= nbViewersPerScreen.length; s++)
		{
			// -1 means every screen; a screen number outside the array gives an empty list.
			if (screen != -1 && s != screen)
				continue;
			Dimension matrix = nbViewersPerScreen[s - 1];
			for (int y = 1; y <= matrix.height; y++)
				for (int x = 1; x <= matrix.width; x++)
					cells.add(new RelativeViewerBounds(new Point(x, y), new Point(matrix.width, matrix.height), s));
		}
		return cells;
	}

	/**
	 * @return the first cell, screen by screen and row by row, that no visible viewer covers, null
	 *         when every cell is used
	 */
	public RelativeViewerBounds getNextFreeTargetViewerBounds()
	{
		for (RelativeViewerBounds cell : getCells(-1))
		{
			// The order of getCells makes screen 1 fill first, row by row, left to right.
			if (ViewerManager.getViewersIntersecting(cell, portionOfScreenToUse).isEmpty())
				return cell;
		}
		return null;
	}

	@Override
	public void onWindowPositionned(Viewer viewer)
	{
		repaintLater();
	}

	@Override
	public void onWindowFinish(Viewer viewer)
	{
		repaintLater();
	}

	private void repaintLater()
	{
		// The repaint is queued on the event dispatch thread whatever thread the viewer notifies
		// from.
		SwingUtilities.invokeLater(this::repaint);
	}

	/**
	 * Draws the screens side by side, each split in its matrix; the cells covered by a viewer are
	 * filled.
	 */
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		int nbScreens = nbViewersPerScreen.length;
		if (nbScreens == 0)
			return;
		int gap = 3;
		// Width shared between the screens, with a gap on both sides and between them: 60 pixels
		// and 2 screens give (60 - 9) / 2 = 25 each.
		int screenWidth = (getWidth() - gap * (nbScreens + 1)) / nbScreens;
		int screenHeight = getHeight() - 2 * gap;
		// Too small to draw anything useful, so only the background is painted.
		if (screenWidth <= 0 || screenHeight <= 0)
			return;
		for (RelativeViewerBounds cell : getCells(-1))
		{
			Point matrix = cell.getViewerMatrix();
			Point position = cell.getViewerPosition();
			// Integer division leaves the remainder pixels unpainted at the right and bottom; a
			// matrix with no columns or rows gives no cells, so there is no division by zero.
			int cellWidth = screenWidth / matrix.x;
			int cellHeight = screenHeight / matrix.y;
			// Offset of the screen, then of the column within it: screen 2, column 2 with 25-pixel
			// screens and 12-pixel cells gives 3 + 28 + 12 = 43.
			int x = gap + (cell.getScreenIndex() - 1) * (screenWidth + gap) + (position.x - 1) * cellWidth;
			int y = gap + (position.y - 1) * cellHeight;
			boolean used = !ViewerManager.getViewersIntersecting(cell, portionOfScreenToUse).isEmpty();
			g.setColor(used ? USED_CELL_COLOR : FREE_CELL_COLOR);
			g.fillRect(x, y, cellWidth, cellHeight);
			g.setColor(CELL_BORDER_COLOR);
			// One pixel less so the border stays inside the cell it surrounds.
			g.drawRect(x, y, cellWidth - 1, cellHeight - 1);
		}
	}
}
