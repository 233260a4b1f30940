/*
 * Shows upgrade progress in a dialog holding a logo, a task title, a progress bar and a message
 * line, all driven by one SimpleProgressModel. The bar reads its range straight from the model. A
 * change listener copies the model's message into the label on each state change, whether it comes
 * from setMessage or from a value change. The constructor shows the dialog at once, and close
 * hides and disposes it.
 */
package lorratec.upgrade;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.util.ImageIconManagerCommon;

public class UpgradeProgressDialog extends JDialog {

	/**
	 * The labels and bar must be created before DefaultLayout, because its constructor attaches
	 * constraints to those fields.
	 */
	private class ProgressPanel extends JPanel {

		private JLabel titleLabel;
		private JLabel iconLabel;
		private JProgressBar progressBar;
		private JLabel messageLabel;

		public ProgressPanel(SimpleProgressModel progressModel, String title) {
			super();
			setOpaque(true);
			setMinimumSize(new Dimension(100, 100));
			ImageIcon icon = ImageIconManagerCommon.getInstance().retrieveIconFromName("lorratecLogoText.gif");
			iconLabel = new JLabel("");
			iconLabel.setIcon(icon);
			iconLabel.setVisible(true);
			add(iconLabel);

			titleLabel = new JLabel(title);
			titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
			add(titleLabel);

			progressBar = new JProgressBar(progressModel);
			progressBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 10));
			add(progressBar);
			messageLabel = new JLabel(" ");
			messageLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
			messageLabel.setPreferredSize(new Dimension(250, 50));
			add(messageLabel);
			setLayout(new DefaultLayout());
			// A null message is treated as empty, and an empty one is shown as a single space,
			// likely so the label keeps its height. The text is set only when it differs from the
			// current label.
			progressModel.addChangeListener(new ChangeListener() {

				public void stateChanged(ChangeEvent e) {
					String msg = progressModel.getMessage();
					if (msg == null)
						msg = "";
					if (!msg.equals(messageLabel.getText()))
						messageLabel.setText(msg.length() == 0 ? " " : msg);
				}
			});
		}

		/**
		 * The logo sits in column 0 and spans rows 0 to 2. Column 1 holds the title in row 0, the
		 * bar in row 1 and the message in row 2. Only the bar stretches horizontally.
		 */
		private class DefaultLayout extends GridBagLayout {

			public DefaultLayout() {
				GridBagConstraints iconConstraints = new GridBagConstraints();
				{
					iconConstraints.gridx = 0;
					iconConstraints.gridy = 0;
					iconConstraints.gridheight = 3;
					iconConstraints.insets = new Insets(0, 20, 0, 20);
				}

				setConstraints(iconLabel, iconConstraints);

				GridBagConstraints progressBarConstraints = new GridBagConstraints();
				{
					progressBarConstraints.gridx = 1;
					progressBarConstraints.gridy = 1;
					progressBarConstraints.fill = GridBagConstraints.HORIZONTAL;
					progressBarConstraints.weightx = 1.0;
					progressBarConstraints.weighty = 1.0;
					progressBarConstraints.insets = new Insets(4, 8, 8, 8);
				}

				setConstraints(progressBar, progressBarConstraints);

				GridBagConstraints messageConstraints = new GridBagConstraints();
				{
					messageConstraints.gridx = 1;
					messageConstraints.gridy = 2;
					messageConstraints.gridwidth = 2;
					messageConstraints.fill = GridBagConstraints.BOTH;
					messageConstraints.weighty = 1.0;
					messageConstraints.insets = new Insets(4, 8, 4, 8);
					messageConstraints.anchor = GridBagConstraints.NORTHWEST;
				}

				setConstraints(messageLabel, messageConstraints);

				GridBagConstraints titleConstraints = new GridBagConstraints();
				{
					titleConstraints.gridx = 1;
					titleConstraints.gridy = 0;
					titleConstraints.gridwidth = 2;
					titleConstraints.fill = GridBagConstraints.BOTH;
					titleConstraints.weighty = 1.0;
					titleConstraints.insets = new Insets(4, 8, 4, 8);
				}

				setConstraints(titleLabel, titleConstraints);
			}
		}
	}

	/**
	 * Modèle simple de progression possédant une propriété message.
	 */
	public static class SimpleProgressModel extends DefaultBoundedRangeModel {

		protected String message;

		public SimpleProgressModel() {
			super();
		}

		/**
		 * The extent is fixed at 0. DefaultBoundedRangeModel rejects a value outside min to max:
		 * (5, 0, 10) is accepted, while (12, 0, 10) throws IllegalArgumentException.
		 */
		public SimpleProgressModel(int value, int min, int max) {
			super(value, 0, min, max);
		}

		public String getMessage() {
			return message;
		}

		/**
		 * Firing a state change makes the panel's listener refresh the label even when the range
		 * values are unchanged.
		 */
		public void setMessage(String message) {
			this.message = message;
			fireStateChanged();
		}
	}

	/**
	 * JDialog's (Frame, String) constructor makes a non-modal dialog, so setVisible returns at
	 * once and the caller can go on updating the model. Passing null to setLocationRelativeTo
	 * centres the dialog on the screen.
	 */
	public UpgradeProgressDialog(Frame refFrame, SimpleProgressModel progressModel, String titleDialog, String titleTask) {
		super(refFrame, titleDialog);

		add(new ProgressPanel(progressModel, titleTask));
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
		setAlwaysOnTop(true);
	}

	public void close() {
		setVisible(false);
		dispose();
	}
}
