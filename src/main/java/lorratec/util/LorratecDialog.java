/*
 * Builds the project's standard dialogs on top of the inherited dialog helpers: fixed disk-full,
 * out-of-memory, error and info messages, plus countdown dialogs. One countdown polls a
 * ProgressMonitor in a sleep loop, while the two others run a Swing Timer that ticks once per
 * second. Those two either ask the reference entity to stop or call ExitDoor.exit with distinct
 * exit codes. When the application has no reference frame, the timer dialogs use a new JFrame
 * covering the primary screen as their owner. The setVisible override moves modal display onto the
 * event dispatch thread.
 */
package lorratec.util;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import lorratec.awt.ScreenInformation;
import lorratec.generic.thisLorratecApplication;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;

/**
 * 
 * Classe réellement utilisée pour les dialogues standards du projet.
 * 
 *
 */
public class LorratecDialog extends LorratecDialogCommon {

	public LorratecDialog(String title, String text, Frame frame, boolean modal) {
		super(title, text, frame, modal);
	}

	public LorratecDialog(String title, String text, Window frame, Dialog.ModalityType modalityType) {
		super(title, text, frame, modalityType);
	}

	/** 
	 * If visible and modal and called by another thread, we have to use invokeAndWait
	 * in order to prevent a dead lock.
	 */
	@Override
	public void setVisible(final boolean visible) {
		// Only a modal show from a non-dispatch thread goes through invokeAndWait, so that caller
		// still blocks until the dialog closes. Hiding, modeless display and calls already on the
		// dispatch thread go straight to setVisibleNow.
		if (visible && isModal() && !SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						setVisibleNow(visible);
					}
				});
			} catch (InterruptedException | InvocationTargetException e) {
				// An interruption or a failure inside setVisibleNow is only logged, and the caller
				// carries on as if the dialog had closed.
				System_Out_Display.addSaveError(e);
			}
		} else {
			setVisibleNow(visible);
		}
	}
	
	/**
	 * Display the message disk full.
	 * 
	 * @param owner
	 *            Dialog's owner.
	 * @return OK Result value.
	 */
	public static int diskFullDialog(Frame owner) {
		// Passes through whatever forceDialog returns for its single OK button, shown with the
		// error icon.
		return forceDialog(Language.translate("Disk full"),
				Language.translate("An error occured during a disk writing operation.") + "\n" + Language.translate("Your hard disk is probably full.")
						+ Language.translate("Clean your disk and if you can't recover enough free space, lower the disk cache size."), Language
						.translate("OK"), null, owner, ICON_ERROR);
	}

	/**
	 * Displays the OutOfMemory dialog.
	 */
	public static void outOfMemoryDialog(Frame owner) {
		// Falls back to the application's reference frame when no owner is given.
		okDialog(Language.translate("Memory problem"), Language.translate("Memory configuration problem.") + "\n"
				+ Language.translate("Try to restart this Lorratec application or contact your I.T. Manager."), owner != null ? owner
				: thisLorratecApplicationCommon.getReferenceFrame(), ICON_ERROR);
	}

	/**
	 * Displays a temporized dialog
	 */
	public static boolean timeOutDialog(final String title, int delayInSeconds, boolean isCancelExitNow) {
		// The monitor counts in tenths of a second, so a 5-second delay gives a maximum of 50
		// steps of 100 ms each.
		ProgressMonitor monitor = new ProgressMonitor(thisLorratecApplicationCommon.getReferenceFrame(), title, " ", 0, delayInSeconds * 10);

		String cancelMessage = "";
		if (isCancelExitNow) {
			cancelMessage = Language.translate("Press Cancel to exit immediately.");
		}
		// The loop ends early once the user presses Cancel. The note shows delayInSeconds - i/10
		// with integer division, so for 5 seconds it reads 5 while i is 0 to 9, then 4, and so on
		// down to 1 at i = 49.
		for (int i = 0; i < delayInSeconds * 10 && !monitor.isCanceled(); i++) {
			monitor.setProgress(i);
			monitor.setNote(Language.translateMessage("Exiting within {0} seconds.", delayInSeconds - (i / 10)) + " " + cancelMessage);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		// True only if Cancel was pressed before the countdown ran out.
		return monitor.isCanceled();
	}

	public static boolean timeOutDialog(final String title, int delayInSeconds) {
		// Defaults to showing the press-Cancel-to-exit hint.
		return timeOutDialog(title, delayInSeconds, true);
	}

	public static boolean timeOutOkCancelDialog(final String title, int delayInSeconds, String[] comments) {
		// The button texts and the countdown pattern are passed on untranslated; only the pattern
		// goes through translateMessage.
		return timeOutOkCancelDialog(title, delayInSeconds, comments, "Stop now", "Cancel", "Exiting within {0} seconds.");
	}

	public static boolean timeOutOkCancelDialog(final String title, int delayInSeconds, String[] comments, String okButtonText,
			String cancelButtonText, String timeoutString) {
		// A fresh JFrame sized to the primary screen becomes the owner when the application has no
		// reference frame.
		JFrame refFrame = thisLorratecApplication.getReferenceFrame();
		if (refFrame == null) {
			refFrame = new JFrame();
			ScreenInformation.Screen primary = ScreenInformation.getInstance().getPrimaryScreen();
			refFrame.setBounds(new Rectangle(primary.getPosition(), primary.getDimension()));
		}

		// The local class reads the enclosing method's effectively final parameters directly. Its
		// isCanceled flag is what the method finally returns.
		class StopOrCancelDialogCommon extends AbstractDialogCommon {
			private Timer timer;
			private boolean isCanceled = false;

			public StopOrCancelDialogCommon(JFrame referenceFrame) {
				super(referenceFrame, title);
			}

			private boolean isCanceled() {
				return isCanceled;
			}

			@Override
			protected void initDialog() {
				// buttons
				JButton stopButton = new JButton(okButtonText);
				getButtonPanel().add(stopButton);
				stopButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Stop only asks the reference entity to stop; the dialog is neither
						// hidden nor disposed here.
						thisLorratecApplication.getReferenceEntity().stop();
					}
				});

				JButton cancelButton = new JButton(cancelButtonText);
				getButtonPanel().add(cancelButton);
				cancelButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						System_Out_Display.addSaveMsg("Cancel stop");
						// The flag is set before hiding, so the value read after setVisible(true)
						// reflects the cancel.
						isCanceled = true;
						setVisible(false);
						dispose();

					}
				});
				getMainPanel().setLayout(new BoxLayout(getMainPanel(), BoxLayout.Y_AXIS));
				if (comments != null) {
					for (String comment : comments) {
						getMainPanel().add(new JLabel(comment));
					}
				}

				final JLabel label = new JLabel(Language.translateMessage(timeoutString, delayInSeconds));
				getMainPanel().add(Box.createVerticalStrut(10));
				getMainPanel().add(label);
				// The bar's maximum is the delay and each tick adds one, so the label shows the
				// seconds left: with 10 seconds, it reads 7 after 3 ticks.
				final JProgressBar progressBar = new JProgressBar(0, delayInSeconds);
				progressBar.setValue(0);
				getMainPanel().add(progressBar);
				// A Swing Timer fires on the event dispatch thread, so it may update the label and
				// bar directly.
				timer = new Timer(1000, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						progressBar.setValue(progressBar.getValue() + 1);
						label.setText(Language.translateMessage("Exiting within {0} seconds.", (progressBar.getMaximum() - progressBar.getValue())));
						// The timer keeps repeating, and the bar's model holds its value at the
						// maximum, so this branch is taken again on every later tick.
						if (progressBar.getValue() == progressBar.getMaximum()) {
							// only stop while the dialog is still shown
							if (isVisible())
								thisLorratecApplication.getReferenceEntity().stop();
						}
					}
				});

				timer.setRepeats(true);
				timer.start();

			}

		}

		// The cancel flag is read as soon as setVisible(true) returns.
		StopOrCancelDialogCommon stopOrRestartDialog = new StopOrCancelDialogCommon(refFrame);
		stopOrRestartDialog.setVisible(true);
		return stopOrRestartDialog.isCanceled();
	}

	public static void stopOrRestartDialog(final String title, final int delayInSeconds, final String comment) {
		JFrame refFrame = thisLorratecApplication.getReferenceFrame();
		if (refFrame == null) {
			refFrame = new JFrame();
			ScreenInformation.Screen primary = ScreenInformation.getInstance().getPrimaryScreen();
			refFrame.setBounds(new Rectangle(primary.getPosition(), primary.getDimension()));
		}

		// Here the Stop and Restart buttons and the timeout all call ExitDoor.exit, with STOP_NOW,
		// RESTART_NOW and RESTART_DIALOG respectively, instead of stopping the reference entity.
		class StopOrRestartDialogCommon extends AbstractDialogCommon {
			private Timer timer;

			public StopOrRestartDialogCommon(JFrame referenceFrame) {
				super(referenceFrame, title);
			}

			@Override
			protected void initDialog() {
				// buttons
				JButton stopButton = new JButton("Stop now");
				getButtonPanel().add(stopButton);
				stopButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						ExitDoor.exit(ExitCode.STOP_NOW.getExitCode(), LorratecDialog.class.getName(), null, "Stopped by the restart dialog");
					}
				});

				JButton restartButton = new JButton("Restart now");
				getButtonPanel().add(restartButton);
				restartButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						ExitDoor.exit(ExitCode.RESTART_NOW.getExitCode(), LorratecDialog.class.getName(), null, "Restart by the restart dialog");
					}
				});
				getMainPanel().setLayout(new BoxLayout(getMainPanel(), BoxLayout.Y_AXIS));
				if (comment != null) {
					getMainPanel().add(new JLabel(comment));
				}

				// Unlike the stop-or-cancel dialog, these texts and the button labels are not
				// translated.
				final JLabel label = new JLabel("Restarting within " + delayInSeconds + " seconds.");
				getMainPanel().add(label);
				final JProgressBar progressBar = new JProgressBar(0, delayInSeconds);
				progressBar.setValue(0);
				getMainPanel().add(progressBar);
				timer = new Timer(1000, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						progressBar.setValue(progressBar.getValue() + 1);
						label.setText("Restarting within " + (progressBar.getMaximum() - progressBar.getValue()) + " seconds.");
						if (progressBar.getValue() == progressBar.getMaximum()) {
							// Reached after delayInSeconds ticks of one second each.
							ExitDoor.exit(ExitCode.RESTART_DIALOG.getExitCode(), LorratecDialog.class.getName(), null, "Restarted by the restart dialog timeout");
						}
					}
				});

				timer.setRepeats(true);
				timer.start();

			}

		}
		final StopOrRestartDialogCommon stopOrRestartDialog = new StopOrRestartDialogCommon(refFrame);

		// On the dispatch thread the dialog is shown directly and nothing follows. From another
		// thread it is shown through invokeAndWait.
		if (SwingUtilities.isEventDispatchThread()) {
			stopOrRestartDialog.setVisible(true);
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						stopOrRestartDialog.setVisible(true);
					}
				});
			} catch (InterruptedException | InvocationTargetException e) {
				System_Out_Display.addSaveError(e);
			} finally {
				// The finally block calls ExitDoor.exit with RESTART_DIALOG once invokeAndWait
				// returns, and also when it fails.
				ExitDoor.exit(ExitCode.RESTART_DIALOG.getExitCode(), LorratecDialog.class.getName(), null, "Restarted by the restart dialog");
			}
		}

	}

	public static void timeOutDialog(final String title) {
		// Uses a 5-second countdown with the cancel hint; whether the user cancelled is discarded.
		timeOutDialog(title, 5);
	}

	public static void errorDialog(final String title, Window f) {
		// Uses a generic translated message pointing to the error log.
		String msg = Language.translate("An error occurred.") + "\n" + Language.translate("See error log for more details");
		errorDialog(f, title, msg);
	}

	public static void errorDialog(Window f, String title, String msg) {
		// Shows a single OK button with the error icon; the dialog result is not returned.
		dialog(title, msg, Language.translate("OK"), null, f, ICON_ERROR);
	}

	public static void errorDialog(Window f, LorratecDialogMessageContent content) {
		errorDialog(f, content.getTitle(), content.getMessage());
	}

	public static void infoDialog(Window f, String title, String msg) {
		dialog(title, msg, Language.translate("OK"), null, f, ICON_INFORMATION);
	}

}
