package lorratec.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.util.Language;
import lorratec.util.ProgressModel;

/**
 * Progress balloon panel.
 * <p>
 * Shows the progress of a ProgressModel with a title, a progress bar, a message and an optional cancel button.
 * 
 * <ul>
 *    <li>Create a ProgressModel</li>
 *    <li>Create a ProgressBalloon</li>
 *    <li>Set value of ProgressModel to tell progress</li>
 *    <li>Stop the ProgressModel to hide the balloon</li>
 * </ul>
 */
public class ProgressBalloon extends JPanel
{

  /**
   * The model for this ProgressBalloon
   */
  private final ProgressModel progressModel;

  /**
   * Indicate whether the balloon should stay visible or not when the progress is stopped or finished
   */
  private boolean visibleWhenStopped = false;


  /**
   * The title in a label
   */
  private JLabel titleLabel;
  
  /**
   * An icon label
   */
  private JLabel iconLabel;

	/**
	 * Title of the balloon progress
	 */
	private String title;

  /**
   * The progress bar
   */
  private JProgressBar progressBar;

  /**
   * The information to show in the balloon: the message of the progress model, or "Idle"
   */
  private JLabel messageLabel;  

  /**
   * A button to stop the progression
   */
  final JButton cancelButton;

  /**
   * How to display this balloon?
   */
  public enum ProgressBalloonStyle
  {
    STYLE_NONE,
    STYLE_DEFAULT,
    STYLE_TITLED,
    STYLE_COMPACT
  }

  /**
   * Create a new balloon with the default style
   * 
   *
	 * @param progressModel The model for this ProgressBalloon
	 * @param title  the title (or the short text) for this balloon
   */
  public ProgressBalloon(ProgressModel progressModel, String title)
  {
    this(progressModel, title, ProgressBalloonStyle.STYLE_DEFAULT);
  }

  /**
   * Create the Balloon to better see a progress
   *
	 * @param title  the title (or the short text) for this balloon
   * @param progressModel The model for this ProgressBalloon
   * @param style the style of this balloon
   */
  public ProgressBalloon(ProgressModel progressModel, String title, ProgressBalloonStyle style)
  {
    super();
    this.progressModel = progressModel;
		this.title = title;
    // The balloon is laid over other content, so it must paint its own background.
    setOpaque( true );

	  // Icon label
	  ImageIcon icon = ImageIconManager.getInstance().retrieveIconFromName("progress.png");;
	  iconLabel = new JLabel("");
	  iconLabel.setIcon(icon);
		// Only the compact layout shows the icon. There it is enabled only while progress is above
		// zero.
		iconLabel.setVisible(false);
	  add( iconLabel );

	  // set up the title Label
		titleLabel = new JLabel(title);
		titleLabel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		add( titleLabel );

		// set up the progress bar
    progressBar = new JProgressBar(progressModel);
    progressBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 10));
    add( progressBar );

    // The text panel
    messageLabel = new JLabel(" ");
		messageLabel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    add( messageLabel );

    cancelButton = new TinyButton(ImageIconManager.getInstance().retrieveIconFromName("cancel_16.png"));
    // Uses "X" as text if the icon resource is missing, so the button is never blank.
    if (cancelButton.getIcon() == null)
      cancelButton.setText("X");
    add( cancelButton );
    cancelButton.setVisible(progressModel.isCancelable());

    // The layout must be set after every child is added, because each layout sets constraints on
    // those fields.
    setBalloonLayout(style);
    
    // Observe the progress model to be able to redraw balloon on appropriate progress
    progressModel.addChangeListener(new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        String msg = progressModel.getMessage();
        
        if (msg == null)
          msg = "";
        
        // Icon with progress
				if (progressModel.getValue() > 0 && !iconLabel.isEnabled())
					iconLabel.setEnabled(true);
        else if (progressModel.getValue() <= 0 && iconLabel.isEnabled())
					iconLabel.setEnabled(false);

        if (!msg.equals(messageLabel.getText()))
					messageLabel.setText(msg.isEmpty() ? " " : msg);
        cancelButton.setVisible(progressModel.isCancelable());
        
        // The balloon stays shown while running and not at maximum. With visibleWhenStopped it
        // also stays shown at maximum, because a failed run can stop below maximum.
        if (progressModel.isStopped() == false && (progressModel.getValue() != progressModel.getMaximum() || visibleWhenStopped))
        {
          // When forcing the visible state, keep to always visible (progress with failure has value < max)
          setVisible(true);
        }
        else
        {
          if (visibleWhenStopped == false)
          {
            setVisible(false);
          }
          else
          {
            // When always showing, return to IDLE state
            progressBar.setEnabled(false);
            // Stopped with visibleWhenStopped set: the balloon stays on screen and goes back to an
            // idle state with an empty bar.
            progressBar.setValue(progressBar.getMinimum());
            messageLabel.setText(Language.translate("Idle"));
          }
        }
      }
    });

    cancelButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        progressModel.setCanceled(true);
      }
    });

  }

  public void setBalloonLayout(ProgressBalloonStyle style)
  {
    // Each case puts in a new GridBagLayout whose constructor sets constraints for the fields and
    // changes child visibility and the border. Switching styles does not undo hidden titles.
    switch (style)
    {
      case STYLE_DEFAULT:
      {
        BalloonDefaultLayout layout = new BalloonDefaultLayout();
        setLayout(layout);
        break;
      }
      case STYLE_COMPACT:
      {
        BalloonCompactLayout layout = new BalloonCompactLayout();
        setLayout(layout);
        break;
      }
      case STYLE_TITLED:
      {
        BalloonTitledLayout layout = new BalloonTitledLayout();
        setLayout(layout);
        break;
      }
      case STYLE_NONE:
      {
        BalloonNoneLayout layout = new BalloonNoneLayout();
        setLayout(layout);
        break;
      }
      default:
      {
        BalloonDefaultLayout layout = new BalloonDefaultLayout();
        setLayout(layout);
        break;
      }
    }
  }

  public ProgressModel getProgressModel()
  {
    return progressModel;
  }

  public void setVisibleWhenStopped(boolean visible)
  {
    visibleWhenStopped = visible;
  }

  public class BalloonDefaultLayout extends GridBagLayout
  {
    public BalloonDefaultLayout()
    {
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1;
      gbc.weighty = 1;
      gbc.insets = new Insets(2, 4, 2, 4);
      setConstraints(progressBar, gbc);

      GridBagConstraints messageConstraints = new GridBagConstraints();
      messageConstraints.gridx = 0;
      messageConstraints.gridy = 2;
      messageConstraints.gridwidth = 2;
      messageConstraints.fill = GridBagConstraints.BOTH;
      messageConstraints.weighty = 1;
      messageConstraints.insets = new Insets(2, 4, 2, 4);
      messageConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
      setConstraints(messageLabel, messageConstraints);

      GridBagConstraints titleConstraints = new GridBagConstraints();
      titleConstraints.gridx = 0;
      titleConstraints.gridy = 0;
      titleConstraints.gridwidth = 2;
      titleConstraints.fill = GridBagConstraints.BOTH;
      titleConstraints.weighty = 1;
      titleConstraints.insets = new Insets(2, 4, 2, 4);
      setConstraints(titleLabel, titleConstraints);

      // A white shadow on all four sides, with an etched border and padding inside it.
      DropShadowBorder dropShadowBorder = new DropShadowBorder(Color.white, 0, true);
      dropShadowBorder.setShowLeftShadow(true);
      dropShadowBorder.setShowRightShadow(true);
      dropShadowBorder.setShowBottomShadow(true);
      dropShadowBorder.setShowTopShadow(true);
      setBorder(BorderFactory.createCompoundBorder(dropShadowBorder, BorderFactory.createCompoundBorder(BorderFactory
              .createEtchedBorder(EtchedBorder.RAISED), BorderFactory.createEmptyBorder(3, 3, 3, 1))));

      GridBagConstraints cancelConstraints = new GridBagConstraints();
      // The cancel button sits at column 1 beside the bar; the title and message span both
      // columns.
      cancelConstraints.gridx = 1;
      cancelConstraints.gridy = 1;
      cancelConstraints.fill = GridBagConstraints.VERTICAL;
      cancelConstraints.insets = new Insets(2, 4, 2, 4);
      setConstraints(cancelButton, cancelConstraints);

    }
  }

  public class BalloonTitledLayout extends GridBagLayout
  {
    public BalloonTitledLayout()
    {
    	GridBagConstraints gbc = new GridBagConstraints();
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.weightx = 1;
      gbc.insets = new Insets(2, 0, 4, 0);
      setConstraints(progressBar, gbc);

      
      // Message will be in place of the title
			gbc = new GridBagConstraints();
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridx = 0;
      gbc.gridy = 1;
      gbc.weighty = 0;
      setConstraints(messageLabel, gbc);

      // The title is moved into the border, so the label is hidden. The cancel button gets no
      // constraints here.
      titleLabel.setVisible(false);
      TitledBorder titledBorder = BorderFactory.createTitledBorder(ProgressBalloon.this.title);
      setBorder(titledBorder);
    }
  }

  public class BalloonCompactLayout extends GridBagLayout
  {
    public BalloonCompactLayout()
    {
      iconLabel.setVisible(true);
      iconLabel.setEnabled(false);
      titleLabel.setVisible(true);
      // A fixed 100 px width keeps the bar from taking the width the title needs on the shared
      // row.
      progressBar.setPreferredSize(new Dimension(100, progressBar.getPreferredSize().height));
      
      setConstraints(iconLabel,      new GBC(0, 0).setInsets(0, 5, 0, 5));
      setConstraints(titleLabel,     new GBC(1, 0).setFill(GridBagConstraints.HORIZONTAL).setInsets(0, 0, 0, 5).setWeight(1, 1));
      setConstraints(progressBar,    new GBC(2, 0).setFill(GridBagConstraints.HORIZONTAL).setInsets(0, 0, 0, 5).setWeight(0, 1));
      setConstraints(messageLabel,   new GBC(1, 1).setSpan(2, 1).setFill(GridBagConstraints.HORIZONTAL).setInsets(0, 0, 0, 0));
      setBorder(BorderFactory.createEmptyBorder());
    }
  }

  public class BalloonNoneLayout extends GridBagLayout
  {
    public BalloonNoneLayout()
    {
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1;
      gbc.insets = new Insets(2, 0, 4, 0);
      setConstraints(progressBar, gbc);

			GridBagConstraints messageConstraints = new GridBagConstraints();
			messageConstraints.fill = GridBagConstraints.HORIZONTAL;
			messageConstraints.weighty = 0;
      setConstraints(messageLabel, messageConstraints);
      // This style shows only the bar and the message, with no title and no border.
      titleLabel.setVisible(false);
      setBorder(BorderFactory.createEmptyBorder());
    }
  }
}
