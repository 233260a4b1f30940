/*
 * Runs an administrator dialog that copies the files of MMel rows, chosen by a typed SQL WHERE
 * clause, into an 'em' folder under a local directory picked by the user. When a copy ends with a
 * destination file of the source's length, the row's urlBackup is set to the 'FILE:' prefix plus
 * the slash-converted destination path, and the document header can be saved beside it. Each
 * outcome line goes both to DBadmin.report and to an in-memory list that validateInput writes to
 * the optional report file at the end; the 'test SQL' button only counts matching rows.
 */
package lorratec.db;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import lorratec.awt.AbstractDialogOld;
import lorratec.entity.admin.DBadmin;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.FileUtilities;
import lorratec.util.StorageUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

public class AdminBackupElementsManually extends AbstractDialogOld
{
	/**
	 * Columns are read by name in validateInput, so their order in this prefix does not matter.
	 */
	private static final String
		SQL_FIRST_PART="SELECT elId,url,urlBackup,blobSize FROM MMel WHERE ";

	/**
	 * Both stay null until chosen with their Select buttons; a null backupPath blocks validation,
	 * and a null reportFile means no report is written.
	 */
	private File
		backupPath=null,
		reportFile=null;
	private LorratecSQL
		mLorratecSQL=null;
	private String
		SQLerror=null;
	private DBadmin
		mDBadmin=null;
	
	JTextArea
		textSQL=null;
	/**
	 * Read-only field whose 'FILE:' text is stored in front of each destination path in urlBackup.
	 */
	JTextField
		textType=null;
	final JLabel
		labelDestinationPath=new JLabel(""),
		labelReportFile=new JLabel("");
	JComboBox
		includeHeaderCB=null;

	/** Creates new form AdminBackupElements */
	public AdminBackupElementsManually(Frame parent,LorratecSQL pLorratecSQL,DBadmin pDBadmin)
	{
		super(parent,"Manually Backup Elements to a file system");
		buildMainPane();
		mDBadmin=pDBadmin;

		mLorratecSQL=pLorratecSQL;

		buildTheGUI();

		mDBadmin.report("Enter the SQL query. ATTENTION: don't backup elements that are already backed-up ! They would be backed-up a second time !!",2);
	}

	//-------------
	private void buildTheGUI()
	{
		Container contentPane=getContentPane();
		JPanel panel=new JPanel();
		contentPane.add(panel);
		panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);

		JLabel
			labelSQL=new JLabel("Select elements");
		labelSQL.setHorizontalAlignment(JLabel.LEFT);
		panel.add(labelSQL);


		textSQL=new JTextArea(SQL_FIRST_PART,4,50);
		textSQL.setLineWrap(true);
		textSQL.setCaretPosition(SQL_FIRST_PART.length());
		JScrollPane scroll=new JScrollPane(textSQL,
										JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
										JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		panel.add(scroll);

		JLabel
			labelType=new JLabel("Backup type");
		textType=new JTextField("FILE:");
		textType.setEditable(false);
		JPanel
			reportTypePanel=new JPanel(new FlowLayout());
		reportTypePanel.add(labelType);
		reportTypePanel.add(textType);
		panel.add(reportTypePanel);
		
		
		JLabel
			labelBackup=new JLabel("Backup destination");
		JButton
			chooseBackupDestinationButton=new JButton("Select ...");
		chooseBackupDestinationButton.addActionListener(new java.awt.event.ActionListener()
			{
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					// Opens at the last chosen directory, or at the localBasePath application
					// property when none has been chosen yet.
					JFileChooser
						fileChooser=new JFileChooser(!labelDestinationPath.getText().isEmpty()? labelDestinationPath.getText():
																								thisLorratecApplication.getProperties("localBasePath"));
					fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
					fileChooser.setDialogTitle("Select the backup directory");
					fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

					int
						returnedValue=fileChooser.showDialog(AdminBackupElementsManually.this,"Select");
					if (returnedValue==JFileChooser.APPROVE_OPTION
						&& fileChooser.getSelectedFile()!=null)
					{
						labelDestinationPath.setText(fileChooser.getSelectedFile().getPath());
						labelDestinationPath.repaint();
						// The label shows the path, while backupPath keeps the File that
						// validateInput uses.
						backupPath=fileChooser.getSelectedFile();
					}
				}
			});

			JPanel
				backupDestPanel=new JPanel(new FlowLayout());
			backupDestPanel.add(labelBackup);
			backupDestPanel.add(labelDestinationPath);
		backupDestPanel.add(chooseBackupDestinationButton);
		panel.add(backupDestPanel);

		JLabel
			labelIncludeHeaders=new JLabel("Also backup headers ?");
		// Index 0 is "Yes"; validateInput backs up headers only when that index is selected.
		includeHeaderCB=new JComboBox(new String[]{"Yes","No"});
		includeHeaderCB.setSelectedIndex(0);

		JPanel
			includeHeaderPanel=new JPanel(new FlowLayout());
		includeHeaderPanel.add(labelIncludeHeaders);
		includeHeaderPanel.add(includeHeaderCB);
		panel.add(includeHeaderPanel);
		

		JLabel
			labelReport=new JLabel("Report file (leave blank for no report)");
		JButton
			chooseReportFileButton=new JButton("Select ...");
		chooseReportFileButton.addActionListener(new java.awt.event.ActionListener()
			{
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					// The default suggests manualBackupReport.txt under the localSysInfoPath
					// property; nothing is written until validation has run.
					JFileChooser
						fileChooser=new JFileChooser(!labelReportFile.getText().isEmpty()? labelReportFile.getText():
																								thisLorratecApplication.getProperties("localSysInfoPath") + File.separator + "manualBackupReport.txt");
					fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
					fileChooser.setDialogTitle("File that will contain the report");
					fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					
					
					int
						returnedValue=fileChooser.showDialog(AdminBackupElementsManually.this,"Select");
					if (returnedValue==JFileChooser.APPROVE_OPTION
						&& fileChooser.getSelectedFile()!=null)
					{
						labelReportFile.setText(fileChooser.getSelectedFile().getPath());
						labelReportFile.repaint();
						reportFile=fileChooser.getSelectedFile();
					}
				}
			});

			JPanel
				reportPanel=new JPanel(new FlowLayout());
			reportPanel.add(labelReport);
			reportPanel.add(labelReportFile);
			reportPanel.add(chooseReportFileButton);
		panel.add(reportPanel);
		pack();
		positionRelativeToOwner();
	}

	/** Implemented for adding the button 'Test SQL query' */
	@Override
	protected void addButtonsBeforeOKCancel(JPanel buttonsPanel)
	{
		//-- Test SQL Button -----------------------------------------------------
		JButton testButton=new JButton("test SQL");
		testButton.addActionListener(new java.awt.event.ActionListener()
			{
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					buttonTestSQLPressed();
				}
			});
		buttonsPanel.add(testButton);
	}

	//===========
	public String getSQLerror()
	{
		return SQLerror;
	}

	//************   Actions   *****************

	//-------------
	private void buttonTestSQLPressed()
	{
		try
		{
			ResultSet
				rs=mLorratecSQL.executeQuery(textSQL.getText());
			int
				nbResults=0;
			while (rs.next())
			{
				nbResults++;
			}
			mDBadmin.report("SQL query OK: number of returned lines = "+nbResults,1);
		}
		catch (Throwable t)
		{
			mDBadmin.report("SQL query error:\n"+t.toString(),0);
		}
	}


	//************  Overwritten methods from parent *************

	//-------------
	@Override
	protected boolean validateInput() throws Exception
	{
		// Without a destination nothing can be copied, so validation fails before any query runs.
		if (backupPath==null)
		{
			mDBadmin.report("Please select a backup destination directory",0);
			return false;
		}
		try
		{
			ResultSet rs = mLorratecSQL.executeQuery(textSQL.getText());
			Vector check = new Vector();
			// First pass: collects the elIds whose urlBackup is already non-empty; the list is
			// shown only for 30 ids or fewer, and a dialog result of 1 returns false.
			while (rs.next())
			{
				if (rs.getString("urlBackup")!=null && !rs.getString("urlBackup").isEmpty())
				{
					check.addElement(rs.getString("elId"));
				}
			}
			if (! check.isEmpty())
			{
				if (LorratecDialog.dialog("Already backed-up","Some of the elements selected already have a backup.\n"+
													"Do you want to overload this backup and backup these elements a second time ?"+
													(check.size()>30? "" : "\n"+check.toString()),
													"OK","Cancel",mDBadmin,LorratecDialog.ICON_QUESTION)==1) return false;
			}
			SQLerror=null;
			Vector<String>
				report=new Vector();
			// Run again because the first pass consumed the result set.
			rs=mLorratecSQL.executeQuery(textSQL.getText());
			// backupPath has been chosen (checked above), and the "em" folder is created under it.
			File backupPathEm=new File(backupPath,"em");
			if (! backupPathEm.exists())
			{
				// mkdirs also creates any missing parent directories of the em folder.
				backupPathEm.mkdirs();
			}
			boolean backupHeaders = includeHeaderCB.getSelectedIndex()==0;
			boolean errors=false;
			while (rs.next())
			{
				try
				{
					String elId=rs.getString("elId");
					String url=rs.getString("url");
					File
						f=StorageUtilities.getFileFromUrl(url);
					if (f != null && f.exists())
					{
						// Files keep their source name inside em, so two sources with the same
						// name map to the same destination path.
						File destinationFile= new File(backupPathEm, f.getName());
						FileUtilities.copyFile(f.getAbsolutePath(), destinationFile.getAbsolutePath(), true);
						boolean copySuccessfull=false;
						// A copy counts as successful only when the destination exists and its
						// length equals the source's; contents are not compared.
						if (destinationFile.exists() && destinationFile.length() == f.length())
						{
							copySuccessfull=true;
						}
						// On success urlBackup becomes 'FILE:' followed by the destination path
						// with slashes, so the next run's first pass sees the element as already
						// backed up.
						if (copySuccessfull)
						{
							// Store the backup url in the DB
							mLorratecSQL.executeUpdate("UPDATE MMel SET urlBackup="+util_2.Quote(textType.getText()+FileUtilities.convertPathToSlash(destinationFile.getAbsolutePath()))+
							" WHERE elId="+util_2.Quote(elId)+";");
							// The report line gives the size in whole kilobytes by integer
							// division, e.g. a blobSize of 5000 bytes gives 4 kbytes, and mentions
							// the header only when it was saved.
							boolean headerHasBeenBackuped=false;
							// Headers are read with the admin identity, icons are loaded before
							// saveHeaderOnlyToDisk, and the header goes to backupPath itself
							// rather than into em.
							if (backupHeaders)
							{
								// Backuping headers - extra option 
								DocMM doc = mLorratecSQL.getDocHeaders(DocMM.getDocIdFromElId(elId), 
										UserIdentification.getAdminUserIdentification(), true, true);
								if (doc != null)
								{
									// Load icons before saving the header
									mLorratecSQL.getIcons(doc);
									doc.saveHeaderOnlyToDisk(backupPath.getAbsolutePath());
									headerHasBeenBackuped=true;
								}
							}
							// Add to the report
							report(report,elId+" ; url=["+url+"] ; size = "+(int)(rs.getLong("blobSize")/1024)+" kbytes ; backuped up to ["+destinationFile+"]"+
								(headerHasBeenBackuped ? " ; header backuped to ["+backupPath+"]" : ""),false);
						}
						else
						{
							// A failed copy leaves urlBackup unchanged and is reported as an
							// error, but does not set errors.
							report(report,elId+" ; url=["+url+"]. Erroneous copy. Source and destination files are different",true);
						}	
					}
					else
					{		
						// A missing source is logged and reported but, like a failed copy, leaves
						// errors false; only an exception thrown while handling the row sets it.
						report(report,elId+" ; url=["+url+"]. Impossible to find the file. Impossible to backup.",true);
						System_Out_Display.addSaveError("Impossible to manually backup ["+elId+"]: url ["+url+" doesn't correspond to a file");
					}
				}
				catch (Throwable e)
				{
					// An exception skips only this row; the loop goes on with the next one.
					System_Out_Display.addSaveError(e);
					errors=true;
				}
			}
			// Write report, if instructed to do so
			if (reportFile!=null  
					&& reportFile.getParent() !=null 
					&& reportFile.getParentFile().exists())
			{
				// Written only when a report file was chosen and its parent directory exists; a
				// write failure is logged without changing the final message.
				try
				{
					FileWriter
						file=new FileWriter(reportFile);
					for (String reportLine : report)
					{
						file.write(reportLine+"\n");
					}
					file.close();
				}
				catch (Throwable t)
				{
					System_Out_Display.addSaveError(t," writing report file ["+reportFile+"]");
				}
			}
			// The final message is an error only if some row threw an exception.
			if (errors) mDBadmin.report("Manual backup terminated with errors",0);
			else mDBadmin.report("Manual backup terminated correctly",1);
		}
		catch (Throwable t)
		{
			mDBadmin.report("SQL query error:\n"+t.toString(),0);
		}
		// Returns true whenever a destination is set, also after an SQL error caught by the outer
		// try.
		return true;
	}
	
	/**
	 * Keeps each line for the report file and shows it at level 0 for errors or 2 otherwise.
	 */
	private void report(Vector<String> reportVector,String string, boolean isError)
	{
		reportVector.addElement(string);
		mDBadmin.report(string,isError? 0: 2);
	}

}
