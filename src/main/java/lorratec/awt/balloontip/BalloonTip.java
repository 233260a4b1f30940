package lorratec.awt.balloontip;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import lorratec.awt.balloontip.positioners.BalloonTipPositioner;
import lorratec.awt.balloontip.positioners.BelowOrAbovePositioner;
import lorratec.awt.balloontip.styles.BalloonTipStyle;

/**
 * A balloon showing a component (usually a label) next to another component, in the popup layer
 * of its window. It is shown when made and follows its component until {@link #closeBalloon()}.
 */
public class BalloonTip extends JComponent
{
	/** The usual colours of the information balloons. */
	public static final Color BALLOON_BACKGROUND = color("Lorratec.BalloonTip.background", new Color(255, 255, 225));
	public static final Color BALLOON_BORDER_COLOR = color("Lorratec.BalloonTip.bordercolor", Color.GRAY);
	public static final Color BALLOON_FOREGROUND = color("Lorratec.BalloonTip.foreground", Color.BLACK);

	private final JComponent attachedComponent;
	private final JComponent contents;
	private final BalloonTipStyle style;
	private final JButton closeButton;
	private BalloonTipPositioner positioner = new BelowOrAbovePositioner();
	private JLayeredPane layer;

	private final ComponentListener follower = new ComponentAdapter()
	{
		@Override
		public void componentMoved(ComponentEvent e)
		{
			refreshLocation();
		}

		@Override
		public void componentResized(ComponentEvent e)
		{
			refreshLocation();
		}

		@Override
		public void componentHidden(ComponentEvent e)
		{
			// super.setVisible skips this class's override, which would reinstall a closed
			// balloon.
			BalloonTip.super.setVisible(false);
		}

		@Override
		public void componentShown(ComponentEvent e)
		{
			refreshLocation();
		}
	};

	private static Color color(String key, Color defaultColor)
	{
		Color color = UIManager.getColor(key);
		return color != null ? color : defaultColor;
	}

	/**
	 * Shows a balloon next to a component.
	 *
	 * @param attachedComponent the component the balloon points at
	 * @param contents what the balloon shows
	 * @param style the look of the balloon
	 * @param useCloseButton whether the balloon has a button to close it
	 */
	public BalloonTip(JComponent attachedComponent, JComponent contents, BalloonTipStyle style, boolean useCloseButton)
	{
		this.attachedComponent = attachedComponent;
		this.contents = contents;
		this.style = style;
		// No layout manager: refreshLocation sets the bounds of the contents and the close button
		// by hand.
		setLayout(null);
		setOpaque(false);
		contents.setOpaque(false);
		add(contents);
		if (useCloseButton)
		{
			closeButton = new JButton("\u00d7");
			closeButton.setMargin(new Insets(0, 2, 0, 2));
			closeButton.setBorderPainted(false);
			closeButton.setContentAreaFilled(false);
			closeButton.setFocusable(false);
			closeButton.setForeground(style.getBorderColor());
			closeButton.addActionListener(e -> closeBalloon());
			add(closeButton);
		}
		else
		{
			closeButton = null;
		}
		attachedComponent.addComponentListener(follower);
		install();
	}

	private void install()
	{
		JRootPane rootPane = SwingUtilities.getRootPane(attachedComponent);
		// A component not yet in a window has no root pane; the balloon then stays uninstalled
		// until setVisible(true) tries again.
		if (rootPane == null)
		{
			return;
		}
		layer = rootPane.getLayeredPane();
		// The popup layer puts the balloon above the window's ordinary content.
		layer.add(this, JLayeredPane.POPUP_LAYER);
		refreshLocation();
	}

	/**
	 * Changes how the balloon is placed.
	 *
	 * @param positioner the positioner
	 */
	public void setPositioner(BalloonTipPositioner positioner)
	{
		this.positioner = positioner;
		refreshLocation();
	}

	/**
	 * Lets a click on the balloon close it, or only hide it until the component moves.
	 *
	 * @param closeOnClick true to close the balloon on a click, false to hide it
	 */
	public void addDefaultMouseListener(final boolean closeOnClick)
	{
		MouseAdapter listener = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (closeOnClick)
				{
					closeBalloon();
				}
				else
				{
					// Hidden but still in the layer and still following, so the next move, resize
					// or show of the component makes it visible again through refreshLocation.
					BalloonTip.super.setVisible(false);
				}
			}
		};
		addMouseListener(listener);
		contents.addMouseListener(listener);
	}

	/**
	 * Removes the balloon from its window for good.
	 */
	public void closeBalloon()
	{
		// The follower is removed first, so no later event of the component places the balloon
		// again.
		attachedComponent.removeComponentListener(follower);
		if (layer != null)
		{
			// The bounds are taken before removal so the area the balloon covered gets repainted.
			Rectangle bounds = getBounds();
			layer.remove(this);
			layer.repaint(bounds);
			// A null layer marks the balloon as closed; setVisible(true) then reinstalls it.
			layer = null;
		}
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (visible && layer == null)
		{
			// Remove before add keeps exactly one follower registered, whatever the earlier state.
			attachedComponent.removeComponentListener(follower);
			attachedComponent.addComponentListener(follower);
			install();
		}
		super.setVisible(visible);
	}

	private Dimension computeSize()
	{
		Insets insets = style.getContentInsets();
		Dimension content = contents.getPreferredSize();
		// E.g. contents 100x20, insets 5 on each side and a 15x18 close button give 125x30; a tail
		// of 8 makes it 125x38.
		int width = content.width + insets.left + insets.right;
		int height = content.height + insets.top + insets.bottom;
		if (closeButton != null)
		{
			Dimension close = closeButton.getPreferredSize();
			width += close.width;
			height = Math.max(height, close.height + insets.top + insets.bottom);
		}
		if (positioner.hasTail())
		{
			height += style.getTailHeight();
		}
		return new Dimension(width, height);
	}

	private void refreshLocation()
	{
		// Nothing is placed while closed or while the component is off screen.
		if (layer == null || !attachedComponent.isShowing())
		{
			return;
		}
		// getBounds is in the parent's coordinates, hence the conversion from the parent to the
		// layer.
		Rectangle attached = SwingUtilities.convertRectangle(attachedComponent.getParent(),
				attachedComponent.getBounds(), layer);
		Dimension size = computeSize();
		setBounds(positioner.determineBounds(attached, size, layer.getSize()));

		Insets insets = style.getContentInsets();
		// The contents move down by the tail height only when the last placement has a tail and it
		// is on top.
		int top = insets.top + (positioner.getTailX() >= 0 && positioner.isTailOnTop() ? style.getTailHeight() : 0);
		Dimension content = contents.getPreferredSize();
		contents.setBounds(insets.left, top, content.width, content.height);
		if (closeButton != null)
		{
			Dimension close = closeButton.getPreferredSize();
			closeButton.setBounds(insets.left + content.width, top, close.width, close.height);
		}
		// super.setVisible shows the balloon without the reinstall path of the override.
		super.setVisible(true);
		revalidate();
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		try
		{
			style.paintBalloon(g2, getWidth(), getHeight(), positioner.getTailX(), positioner.isTailOnTop());
		}
		finally
		{
			g2.dispose();
		}
	}

	/**
	 * @return the component the balloon points at
	 */
	public JComponent getAttachedComponent()
	{
		return attachedComponent;
	}
}
