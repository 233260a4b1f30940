package lorratec.awt;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.util.Language;
import lorratec.util.ProgressModel;

/**
 * A glass pane that dims its window and shows the progress of a long work: a message, a progress
 * bar following a {@link ProgressModel} (indeterminate without one) and a cancel button for
 * cancelable models. The pane hides itself when the model stops.
 */
public class ProgressGlassPane extends JComponent
{
	private final Component owner;
	private final JLabel messageLabel = new JLabel();
	private final JProgressBar progressBar = new JProgressBar();
	private final JButton cancelButton = new JButton(Language.translate("Cancel"));
	private final JPanel box = new JPanel(new GridBagLayout());

	private ProgressModel progressModel;
	private String message;

	/**
	 * The model may notify from any thread; the Swing widgets are only updated on the event
	 * dispatch thread.
	 */
	private final ChangeListener modelListener = new ChangeListener()
	{
		@Override
		public void stateChanged(ChangeEvent e)
		{
			if (SwingUtilities.isEventDispatchThread())
			{
				updateFromModel();
			}
			else
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						updateFromModel();
					}
				});
			}
		}
	};

	/**
	 * A pane with no owner that lets the input through.
	 */
	public ProgressGlassPane()
	{
		this(null, false);
	}

	/**
	 * A pane that lets the input through to the window.
	 *
	 * @param owner the window or component the pane covers
	 */
	public ProgressGlassPane(Component owner)
	{
		this(owner, false);
	}

	/**
	 * @param owner the window or component the pane covers
	 * @param blockInput true to keep mouse and keys from the window while the pane shows
	 */
	public ProgressGlassPane(Component owner, boolean blockInput)
	{
		this.owner = owner;
		setOpaque(false);
		setLayout(new GridBagLayout());

		box.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
				BorderFactory.createEmptyBorder(10, 15, 10, 15)));
		box.add(messageLabel, new GBC(0, 0).setAnchor(GBC.CENTER).setInsets(0, 0, 5, 0));
		box.add(progressBar, new GBC(0, 1).setFill(GBC.HORIZONTAL).setWeight(1, 0));
		box.add(cancelButton, new GBC(0, 2).setAnchor(GBC.CENTER).setInsets(5, 0, 0, 0));
		add(box, new GBC(0, 0));

		// Disabled after the first click so the cancel is sent once; setProgressModel enables it
		// again.
		cancelButton.addActionListener(e -> {
			if (progressModel != null)
			{
				progressModel.setCanceled(true);
				cancelButton.setEnabled(false);
			}
		});

		if (blockInput)
		{
			// Having mouse listeners at all makes the pane the target of the mouse events over it,
			// so the components below get none; presses are also consumed.
			MouseAdapter eater = new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					e.consume();
				}
			};
			addMouseListener(eater);
			addMouseMotionListener(eater);
			addMouseWheelListener(eater);
			addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyPressed(KeyEvent e)
				{
					e.consume();
				}
			});
			// Tab and Shift+Tab go to the key listener instead of moving the focus out from under
			// the pane.
			setFocusTraversalKeysEnabled(false);
		}
		// With no model yet: indeterminate bar, no cancel button, and the default message.
		updateFromModel();
	}

	/**
	 * @return the window or component the pane covers, may be null
	 */
	public Component getOwner()
	{
		return owner;
	}

	/**
	 * Follows another model; null shows an indeterminate bar.
	 *
	 * @param model the model, may be null
	 */
	public void setProgressModel(ProgressModel model)
	{
		// The listener moves from the old model to the new one, so the old model no longer updates
		// the pane.
		if (progressModel != null)
		{
			progressModel.removeChangeListener(modelListener);
		}
		progressModel = model;
		if (progressModel != null)
		{
			progressModel.addChangeListener(modelListener);
		}
		// Re-enabled in case the previous model was canceled from the button.
		cancelButton.setEnabled(true);
		updateFromModel();
	}

	/**
	 * @return the model followed, may be null
	 */
	public ProgressModel getProgressModel()
	{
		return progressModel;
	}

	/**
	 * Sets the message shown when the model gives none.
	 *
	 * @param message the message, may be null
	 */
	public void setMessage(String message)
	{
		this.message = message;
		updateFromModel();
	}

	/**
	 * Hides the pane and stops following the model.
	 */
	public void stop()
	{
		setProgressModel(null);
		setVisible(false);
	}

	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		// Key listeners exist only when the input is blocked; the pane takes the focus so those
		// keys reach it.
		if (visible && getKeyListeners().length > 0)
		{
			requestFocusInWindow();
		}
	}

	private void updateFromModel()
	{
		// Read once so the whole update uses the same model, even if setProgressModel runs
		// meanwhile.
		ProgressModel model = progressModel;
		// The model's message comes first, then the one set on the pane, then "Please wait...".
		String text = model != null && model.getMessage() != null ? model.getMessage() : message;
		messageLabel.setText(text == null ? Language.translate("Please wait") + "..." : text);
		if (model == null)
		{
			progressBar.setIndeterminate(true);
			cancelButton.setVisible(false);
			return;
		}
		progressBar.setIndeterminate(false);
		// The bar shares the model itself; it is set only when it differs, so a repeated update
		// does not set it again.
		if (progressBar.getModel() != model)
		{
			progressBar.setModel(model);
		}
		cancelButton.setVisible(model.isCancelable());
		// A stopped model is no longer listened to and the pane hides; setProgressModel does not
		// show the pane again, that needs setVisible(true).
		if (model.isStopped())
		{
			model.removeChangeListener(modelListener);
			setVisible(false);
		}
	}

	/**
	 * Dims what lies under the pane.
	 */
	@Override
	protected void paintComponent(Graphics g)
	{
		// Paints on a copy so the translucent composite does not carry over to the box painted on
		// top.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
		g2.setColor(Color.BLACK);
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.dispose();
	}
}
