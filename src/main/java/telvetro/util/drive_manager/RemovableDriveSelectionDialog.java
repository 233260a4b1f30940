/*
 * Modal dialog that lists the drives reported by MobileDeviceManager as buttons. Pressing a button
 * stores that drive and closes the dialog through onOk. setVisible reads the list again on each
 * call. If setVisible(true) finds exactly one drive that is not a local drive, it selects that
 * drive without showing anything. If the list is null or empty, the dialog is not shown at all and
 * getDriveInfo stays null.
 */
package telvetro.util.drive_manager;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.TinyButton;
import lorratec.entity.tmr.mobile.MobileDeviceManager;
import lorratec.util.DriveInfo;
import lorratec.util.IDriveListManager;
import lorratec.util.Language;

/**
Modal dialog for selection a removable drive among the available ones. 
If only one drive is found and it is not a local drive, it is instantly returned.

Otherwise, a button per drive is shown on the dialog.

 */
public class RemovableDriveSelectionDialog extends AbstractOkCancelDialog {
	
	public RemovableDriveSelectionDialog(IDriveListManager driveManager, Frame owner) {
		super(owner, Language.translate("Select removable drive"));
		this.driveManager = driveManager;
	}
	
	@Override
	protected boolean validateInput() throws Exception {
		return true;
	}

	@Override
	protected void initDialog() {
		super.initDialog();
		
		// The OK button is hidden because pressing a drive button already confirms the choice.
		getOkButton().setVisible(false);
		
		JLabel label = new JLabel(Language.translate("Select drive")+":");
		label.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		
		JPanel bottomPanel = new JPanel();
		getMainPanel().setLayout(new BorderLayout());
		getMainPanel().add(label, BorderLayout.NORTH);
		getMainPanel().add(bottomPanel, BorderLayout.CENTER);
		
		// Adds one button per drive, labelled with its display name and system icon, with the text
		// centred under the icon.
		for (final DriveInfo driveInfo : this.removableDriveInfos) {
			JButton but = new TinyButton(driveInfo.getDisplayName(),driveInfo.getSystemIcon());
			but.setVerticalTextPosition(SwingConstants.BOTTOM);
			but.setHorizontalTextPosition(SwingConstants.CENTER);
			but.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onDriveSelected(driveInfo);
				}
			});
			bottomPanel.add(but);
		}
		
	}
	
	/**
	 * The choice is stored before onOk so that getDriveInfo returns it once the dialog has closed.
	 */
	protected void onDriveSelected(DriveInfo driveInfo) {
		this.driveInfo = driveInfo;
		onOk();
	}

	public DriveInfo getDriveInfo() {
		return this.driveInfo;
	}
	
	@Override
	public void setVisible(boolean b) {
		// List removable drives
		this.removableDriveInfos = MobileDeviceManager.getMobileDrivesList();
		// Example: a single removable drive is chosen at once, but a single LOCAL_DRIVE still
		// opens the dialog so the user must confirm it.
		if (b && this.removableDriveInfos != null && this.removableDriveInfos.size() == 1 && this.removableDriveInfos.get(0).getType() != DriveInfo.DriveType.LOCAL_DRIVE) {
			onDriveSelected(this.removableDriveInfos.get(0));
			return;
		}
		// With no drives, super.setVisible is never called, so the dialog neither opens nor hides.
		if (this.removableDriveInfos != null && !this.removableDriveInfos.isEmpty()) {
			super.setVisible(b);
		}
	}
	
	private List<DriveInfo> removableDriveInfos;
	
	private DriveInfo driveInfo;
	
	private final IDriveListManager driveManager;
	
}
