/*
 * Non-modal progress dialog driven by a FileSetProgressModel. A change listener copies the model's
 * message, range and value into a label and a progress bar, and hides or shows the dialog as the
 * model stops or runs. initDialog lays out the note, the bar and a remaining-time label fed by a
 * TaskDurationHelper. The single visible button acts as Cancel and sets the flag that callers poll
 * through ICancelMonitor.
 */
package lorratec.util;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.GBC;

public class FtpProgressMonitor extends AbstractOkCancelDialog implements ICancelMonitor{

	private static final long serialVersionUID = 1L;

	

	protected JLabel noteLabel=null;
	protected JProgressBar progressBar=null;
	
	private boolean isCanceled=false;
	private boolean isCancelable=false;
	
	protected FileSetProgressModel progressModel;

	protected TaskDurationHelper taskDurationHelper;

	protected JLabel timeLabel;
	
	public FtpProgressMonitor(Frame owner, String title, FileSetProgressModel progressModel) {
		super(owner, title);
		
		// The OK button is relabelled Cancel and the cancel button gets no name, so one button
		// serves to cancel.
		setModal(false);
		setCancelButtonName(null);
		setOkButtonName(Language.translate("Cancel"));
		setButtonsLayout(BUTTONS_LAYOUT_CENTER);
		
		// A non-breaking space gives the label a text line's height before the first note arrives;
		// its width is fixed at 400.
		noteLabel=new JLabel("\u00a0");
		progressBar=new JProgressBar();
		
		noteLabel.setPreferredSize(new Dimension(
				400,
				noteLabel.getPreferredSize().height
				));
		
		this.progressModel=progressModel;
		
		progressModel.addChangeListener(new ChangeListener() {
			
			

			public void stateChanged(ChangeEvent e) {
				
				setNote( progressModel.getMessage());
				
				
				
				progressBar.setMinimum(progressModel.getMinimum());
				progressBar.setMaximum(progressModel.getMaximum());
				progressBar.setValue(progressModel.getValue());
			
				// The dialog hides itself when the model reports stopped and reappears when it
				// runs again.
				boolean visible = !progressModel.isStopped();
					if(visible != isVisible()) {
						setVisible(visible);
				}
			}
		});
		
		
	}

	
	
	public void setNote(String note){
		noteLabel.setText(note);
	}
	
	
	
	@Override
	protected void initDialog() {
		super.initDialog();
				
		getMainPanel().setLayout(new GridBagLayout());
		
		GBC gbc;
		
		
		gbc=new GBC(0, 0).setFill(GridBagConstraints.NONE).setWeight(1.0, 0.0).setAnchor(GridBagConstraints.CENTER);
		gbc.setInsets(5, 0, 10, 0);
		
		getMainPanel().add(noteLabel,gbc);
		
		gbc=new GBC(0, 1).setFill(GridBagConstraints.HORIZONTAL).setWeight(1.0, 0.0).setAnchor(GridBagConstraints.CENTER);
		gbc.setInsets(0, 5, 0, 5);
		
		getMainPanel().add(progressBar,gbc);
		
		// Estimates from the model replace the "calculating" text set just below.
		taskDurationHelper=new TaskDurationHelper(progressModel,new TaskDurationHelper.TaskDurationHelperListner() {

			public void updateRemainingTime(final long remaningTime) {
				timeLabel.setText(Language.translate("Time remaining")+": "+TaskDurationHelper.getShortDurationString(remaningTime));

			}
		
		});
		
		timeLabel = new JLabel(Language.translate("Time remaining")+": "+Language.translate("calculating")+" ...");
		timeLabel.setAlignmentX(0.0f);
		timeLabel.setHorizontalAlignment(SwingConstants.LEFT);
		

		gbc=new GBC(0, 2).setFill(GridBagConstraints.NONE).setWeight(1.0, 0.0).setAnchor(GridBagConstraints.WEST);
		gbc.setInsets(5, 5, 5, 0);
		
		getMainPanel().add(timeLabel,gbc);
		
		// The button shows only when cancelable; setCancelable updates it again after the dialog
		// is built.
		getOkButton().setVisible(isCancelable());
	}

	@Override
	protected boolean validateInput() throws Exception {
		
		return true;
	}

	@Override
	protected void onCancel() {
		super.onCancel();
		
		isCanceled=true;
	}
	
	
	
	/**
	 * The relabelled OK button marks the transfer canceled, just as onCancel does.
	 */
	@Override
	protected void onOk() {
		super.onOk();
		
		isCanceled=true;
	}



	public boolean isCancelable() {
		return isCancelable;
	}



	public boolean isCanceled() {
		return isCanceled;
	}



	public void setCancelable(boolean isCancelable) {
		this.isCancelable = isCancelable;
		JButton cancelButton=getOkButton();
		if(cancelButton!=null){
			cancelButton.setVisible(isCancelable);
		}
	}

	
}
