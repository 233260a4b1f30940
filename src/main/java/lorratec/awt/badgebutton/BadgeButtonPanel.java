package lorratec.awt.badgebutton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A button with a badge: a red disc at its upper right corner showing a count (unread messages,
 * new documents, ...). A count of zero shows no badge.
 */
public class BadgeButtonPanel extends JPanel
{
	private static final int BADGE_MARGIN = 6;

	private final AbstractButton button;
	private int badgeCount = 0;

	/**
	 * @param button the button shown
	 */
	public BadgeButtonPanel(AbstractButton button)
	{
		super(new BorderLayout());
		this.button = button;
		setOpaque(false);
		// room for the part of the badge sticking out of the button
		setBorder(BorderFactory.createEmptyBorder(BADGE_MARGIN, 0, 0, BADGE_MARGIN));
		add(button, BorderLayout.CENTER);
	}

	/**
	 * @return the button shown
	 */
	public AbstractButton getButton()
	{
		return button;
	}

	public int getBadgeCount()
	{
		return badgeCount;
	}

	/**
	 * @param count the count shown in the badge, none when zero or less
	 */
	public void setBadgeCount(int count)
	{
		// Repaints only on a real change.
		if (count != badgeCount)
		{
			badgeCount = count;
			repaint();
		}
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		button.setEnabled(enabled);
	}

	@Override
	public void setToolTipText(String text)
	{
		// The tooltip goes on the button, which covers the panel but for the badge margin and gets
		// the mouse events; the panel keeps none.
		button.setToolTipText(text);
	}

	@Override
	protected void paintChildren(Graphics g)
	{
		// The badge is drawn after the children so it lies over the button.
		super.paintChildren(g);
		if (badgeCount <= 0)
		{
			return;
		}
		// A copy, so the hints, font and colour set here do not leak into later painting.
		Graphics2D g2 = (Graphics2D) g.create();
		try
		{
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Counts above 99 show "99+" to keep the badge narrow.
			String text = badgeCount > 99 ? "99+" : Integer.toString(badgeCount);
			g2.setFont(getFont().deriveFont(Font.BOLD, Math.max(9f, getFont().getSize2D() - 2)));
			FontMetrics metrics = g2.getFontMetrics();
			int height = metrics.getHeight();
			// At least as wide as high, so one digit gives a disc; longer text adds half a height
			// of padding, e.g. height 14 and text width 20 give 27.
			int width = Math.max(height, metrics.stringWidth(text) + height / 2);
			// The badge's right edge is BADGE_MARGIN past the button's right edge and its top
			// BADGE_MARGIN above it, inside the border room.
			int x = button.getX() + button.getWidth() - width + BADGE_MARGIN;
			int y = button.getY() - BADGE_MARGIN;
			g2.setColor(button.isEnabled() ? new Color(220, 30, 30) : Color.GRAY);
			g2.fillRoundRect(x, y, width, height, height, height);
			g2.setColor(Color.WHITE);
			g2.drawString(text, x + (width - metrics.stringWidth(text)) / 2, y + metrics.getAscent());
		}
		finally
		{
			g2.dispose();
		}
	}
}
