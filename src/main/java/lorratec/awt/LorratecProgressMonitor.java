package lorratec.awt;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import lorratec.runtime.ExitCode;
import lorratec.util.ICancelMonitor;
import lorratec.util.Language;

/**
 * Una ventana que contiene una barra de progreso que muestra el progreso
 * de un proceso. Translation: A window that contains a progress bar,
 * which indicates the progress of a process.
 */
public class LorratecProgressMonitor extends AbstractOkCancelDialog implements ICancelMonitor
{

	protected JLabel noteLabel = null;
	protected IndeterminateProgressBar myProgressBar = null;

	protected boolean autoStartProgress = true;

	// used as as a field because the caller could want to check also after
	// dialog closed
	private boolean isCanceled = false;

	// monitor can be either cancelable or not. Must be set via
	// #setCancelable accordingly
	private boolean isCancelable = false;

	/**
	 * Non-modal by default so the caller's work can run while the dialog shows; the single visible
	 * button is the OK button labelled "Cancel".
	 */
	public LorratecProgressMonitor(Frame owner, String title)
	{
		super(owner, title);
		setModal(false);
		// A null name drops the real cancel button; cancelling goes through onOk instead.
		setCancelButtonName(null);
		setOkButtonName(Language.translate("Cancel"));
		setButtonsLayout(BUTTONS_LAYOUT_CENTER);
		noteLabel = new JLabel("  ");
		myProgressBar = new IndeterminateProgressBar();
	}

	/**
	 * Arranca el progreso de la barra de progreso. El caller tiene que asegurar
	 * que esta llamado en el Event Dispatch Thread. Translation: It
	 * starts the progress of the progress bar. The caller must ensure that this
	 * call is in the Event Dispatch Thread.
	 */
	public void startProgress()
	{
		myProgressBar.start();
	}

	/**
	 * It stops the progress of the progress bar. The caller must ensure that
	 * this call is in the Event Dispatch Thread.
	 */
	public void stopProgress()
	{
		myProgressBar.stop();
	}

	/**
	 * Se establecen anotaciones para mostrar en el di?logo progress monitor
	 * Translation: Sets the note shown in the progress monitor dialog.
	 * 
	 * @param note
	 */
	public void setNote(String note)
	{
		noteLabel.setText(note);
	}

	/**
	 * If true, the progress bar starts as soon as the dialog is shown
	 * (see setVisible(boolean)).
	 * 
	 * @param autoStartProgress
	 */
	public void setAutoStartProgress(boolean autoStartProgress)
	{
		this.autoStartProgress = autoStartProgress;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Component#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean b)
	{
		// Shows the dialog before starting, so the bar animates only once it is visible; a modal
		// dialog blocks here until closed.
		super.setVisible(b);
		if (b && autoStartProgress)
		{
			startProgress();
		}
	}

	@Override
	protected void initDialog()
	{
		super.initDialog();
		getMainPanel().setLayout(new BoxLayout(getMainPanel(), BoxLayout.Y_AXIS));
		getMainPanel().add(noteLabel);
		noteLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		noteLabel.setHorizontalAlignment(SwingConstants.CENTER);
		// Vertical gap as tall as the bar keeps the note and the bar apart.
		getMainPanel().add(Box.createVerticalStrut(myProgressBar.getPreferredSize().height));
		getMainPanel().add(myProgressBar);
		// Button visibility is applied here because setCancelable may have been called before the
		// dialog was built.
		getOkButton().setVisible(isCancelable());
	}

	@Override
	protected boolean validateInput() throws Exception
	{
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.AbstractDialog#onCancel()
	 */
	@Override
	protected void onCancel()
	{
		super.onCancel();
		isCanceled = true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.awt.AbstractDialog#onOk()
	 */
	@Override
	protected void onOk()
	{
		super.onOk();
		// The OK button is the visible "Cancel" button, so pressing it marks the monitor as
		// canceled just like onCancel.
		isCanceled = true;
	}

	public static void main(String[] args)
	{
		LorratecProgressMonitor dlg = new LorratecProgressMonitor(null, "LorratecProgressMonitor Test");
		dlg.setModal(true);
		dlg.setVisible(true);
		System.exit(ExitCode.OK.getExitCode());

	}

	@Override
	public boolean isCancelable()
	{
		return isCancelable;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.util.ICancelMonitor#isCanceled()
	 */
	@Override
	public boolean isCanceled()
	{
		return isCanceled;
	}

	/**
	 * @param isCancelable
	 *            True to enable the cancel button and enable the monitor to be cancelable.
	 */ 
	@Override
	public void setCancelable(boolean isCancelable)
	{
		this.isCancelable = isCancelable;
		// set the button visibility only if already initialized. 
		// If not, it will call isCancelable() later. See #initDialog
		JButton cancelButton = getOkButton();
		// Null before initDialog has created the buttons; initDialog then applies the stored flag.
		if (cancelButton != null)
		{
			cancelButton.setVisible(isCancelable);
		}
	}

}
