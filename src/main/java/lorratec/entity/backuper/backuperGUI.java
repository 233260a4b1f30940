/*
 * Main window of the backuper: the job table on top and a backup form below with a batch file
 * choice, target path, mail flag and address. Choosing a batch loads it into a
 * BackuperExec.BackupCommand on a background thread and fills the form from it. Backup Now copies
 * the loaded command, applies the form values and hands the copy to myExec on another thread. The
 * last successfully loaded command, kept in currentBackupCommand, is the only state shared between
 * loading and backup.
 */
package lorratec.entity.backuper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lorratec.awt.EntityGUI;
import lorratec.entity.dcmtkManager.gui.VerticalBagLayout;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.System_Out_Display;

public class backuperGUI extends EntityGUI {

	JComboBox chooseBatch = null;
	JTextField destinationPath = null;
	JCheckBox isMail = null;
	JTextField mailAddress = null;

	BackuperExec myExec = null;

	/**
	 * Only replaced when a load succeeds, so a failed load keeps the previous batch; null until
	 * some batch has loaded.
	 */
	BackuperExec.BackupCommand currentBackupCommand = null;
	
	private JobListTable table;
	
	public backuperGUI(JobList list) {
		super(420, 220, 100, 100);
		// table and myExec are created before buildTheGUI because it adds the table and may load
		// the first batch through myExec.
		this.table = new JobListTable(list);
		myExec = new BackuperExec(this);
		buildTheGUI();
	}

	/* (non-Javadoc)
	 * @see lorratec.awt.EntityGUI#getButtons()
	 */
	@Override
	protected Vector<JButton> getButtons() {
		// Four buttons, each delegating to a do method: show log, backup now, exit and restart.
		Vector<JButton> buttons = new Vector<>();
		
		JButton button_showlog = null;
		button_showlog = new JButton("Show Log");
		button_showlog.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				doShowLog();	
			}
		});
		buttons.addElement(button_showlog);
		
		JButton button_backup = null;
		button_backup = new JButton("Backup Now");
		button_backup.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				doBackup();
			}
		});
		buttons.addElement(button_backup);

		JButton button_exit = null;
		button_exit = new JButton("Exit");
		button_exit.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				doExit();
			}
		});
		buttons.addElement(button_exit);

		JButton button_restart = null;
		button_restart = new JButton("Restart");
		button_restart.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				doRestart();
			}
		});
		buttons.addElement(button_restart);

		return buttons;
	}

	private void buildTheGUI() {
		getExtendedPanel().setLayout(new VerticalBagLayout());
		
		/* table panel*/
		this.table.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Job list"));
		getExtendedPanel().add(this.table);

		/* info panel */
		JPanel infoPanel = null;
		infoPanel = new JPanel();
		infoPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Backup options"));
		getExtendedPanel().add(infoPanel);

		/* list panel */
		JPanel optionsPanel = null;
		optionsPanel = new JPanel();
		optionsPanel.setLayout(new BoxLayout (optionsPanel, BoxLayout.Y_AXIS));
		optionsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		infoPanel.add(optionsPanel);

		GridBagLayout listLayout = null;
		listLayout = new GridBagLayout();
		optionsPanel.setLayout(listLayout);
		
		// One constraints object is reused for every form row; only gridy changes, 0 for the batch
		// row, 1 for target path, 2 for mail.
		GridBagConstraints labelConstraint = null;
		labelConstraint = new GridBagConstraints();
		labelConstraint.gridheight = 1;
		labelConstraint.gridwidth = 1;
		labelConstraint.fill = GridBagConstraints.HORIZONTAL;
		labelConstraint.gridx = 0;
		labelConstraint.gridy = 0;
		labelConstraint.weightx = 1;

		{		
			JPanel batchPanel = null;
			batchPanel = new JPanel(new GridLayout(1, 2));

			listLayout.setConstraints(batchPanel, labelConstraint);
			optionsPanel.add(batchPanel);

			
			JLabel chooseBatchL = null;
			chooseBatchL = new JLabel("Choose batch file");
			batchPanel.add(chooseBatchL);

			chooseBatch = new JComboBox<>();
			chooseBatchL.setLabelFor(chooseBatch);
			// Offers every file of the batchFolder property whose name ends in batch, e.g.
			// nightly.batch; other files are left out.
			String batchPath = thisLorratecApplication.getProperties("batchFolder");
			// list() returns null if the folder is missing or is not a directory; no batch is
			// offered then.
			String[] dir = batchPath == null ? null : (new File(batchPath)).list();
			for (String aDir : dir != null ? dir : new String[0]) {
				if (aDir.endsWith("batch")) {
					chooseBatch.addItem(aDir);
				}
			}
			batchPanel.add(chooseBatch);
		}

		{
			JPanel dirPanel = null;
			dirPanel = new JPanel(new GridLayout(1, 2));

			labelConstraint.gridy = 1;
			listLayout.setConstraints(dirPanel, labelConstraint);
			optionsPanel.add(dirPanel);

			JLabel destinationL = null;
			destinationL = new JLabel("Target Path");
			dirPanel.add(destinationL);

			destinationPath = new JTextField(20);
			dirPanel.add(destinationPath);
		}

		{
			JPanel mailPanel = null;
			mailPanel = new JPanel(new GridLayout(1, 2));

			labelConstraint.gridy = 2;
			listLayout.setConstraints(mailPanel, labelConstraint);
			optionsPanel.add(mailPanel);

			isMail = new JCheckBox(" Send backup to", false);
			mailPanel.add(isMail);

			mailAddress = new JTextField(20);
			mailPanel.add(mailAddress);
		}



		// The listener is attached after the combo is filled, so filling it starts no loads; each
		// later selection loads on a thread named Backuper.load, keeping the window responsive,
		// and shows a dialog if loading fails.
		chooseBatch.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				Runnable r = new Runnable() {
					public void run() {
						setBasicInfo("Loading batch...");
						if (!loadBatch((String) chooseBatch.getSelectedItem())) {
							LorratecDialog.dialog("Error",
								"Error while loading batch.\nSee error log for more details.",
								"Ok", null,
								thisLorratecApplication.getReferenceFrame(),
								LorratecDialog.ICON_ERROR);
						}
						// Clears the status text once loading ends, whatever the result.
						setBasicInfo(" ");
					}
				};

				new Thread(r, "Backuper.load").start();
			}
		});

		// The first batch is loaded by a direct call on the constructing thread, so the form is
		// filled when the constructor returns; a failure here shows no dialog.
		if (chooseBatch.getItemCount() > 0) {
			chooseBatch.setSelectedIndex(0);
			loadBatch((String) chooseBatch.getSelectedItem());
		}
	}

	public void addBatch(String name) {
		chooseBatch.addItem(name);
	}

	protected void doBackup() {
		Runnable r = new Runnable() {
			public void run() {
				// The window is disabled while startBackup runs and enabled again when it returns,
				// blocking input to it meanwhile.
				setEnabled(false);
				startBackup();
				setEnabled(true);
			}
		};

		new Thread(r, "Backuper.start").start();
	}

	class MyWindowListener extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			// Only closing of this window leads to doExit.
			if (e.getSource() == backuperGUI.this) {
				doExit();
			}
		}
	}

	private boolean loadBatch(String batchName) {
		// Loads into a fresh command so a failed load leaves currentBackupCommand and the form
		// untouched; on success the form shows the batch's target path, mail flag and address.
		BackuperExec.BackupCommand loaded = myExec.new BackupCommand();
		if (!loaded.loadBatch(batchName)) {
			return false;
		}
		currentBackupCommand = loaded;
		
		destinationPath.setText(currentBackupCommand.getDestinationPath());
		isMail.setSelected(currentBackupCommand.isEmail());
		mailAddress.setText(currentBackupCommand.getEmailTo());
		return true;
	}

	private boolean startBackup() {
		// Works on a clone so that the form values do not overwrite the loaded batch. If no batch
		// has loaded, nothing is queued and the error is shown.
		if (currentBackupCommand == null) {
			System_Out_Display.addSaveError("backuperGUI.startBackup: no batch loaded");
			setBasicInfo(Language.translate("error in backup"));
			return false;
		}
		BackuperExec.BackupCommand thisBackup = currentBackupCommand.cloneThis();
		thisBackup.setDestinationPath(destinationPath.getText());
		thisBackup.setEmail(isMail.isSelected());
		thisBackup.setEmailTo(mailAddress.getText());
		myExec.backup(thisBackup);
		return true;
	}
}
