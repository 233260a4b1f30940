/*
 * Shows a dialog in which an SQL query selecting docId values is edited, can be test-run, and is
 * then handed with the backup destination directory to DBadminExecute.setCommand as command 20.
 * The constructor builds the main pane, stores the collaborators, takes the LorratecSQL wrapper
 * from DBadminExecute and then lays out a label, the query area and a destination label. The test
 * SQL button runs the query through that wrapper and reports the row count. Validation keeps the
 * query text in a static field so the next dialog starts from it. Outcomes are reported through
 * DBadmin.report rather than thrown.
 */
package lorratec.db;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import lorratec.awt.AbstractDialogOld;
import lorratec.entity.admin.DBadminExecute;

public class AdminDBtoHeaders extends AbstractDialogOld {
	/**
	 * Shared by every instance: it starts as a prefix joining MMdoc, JoinDocEl and MMel and ending
	 * in AND, so only the remaining conditions need typing; validateInput overwrites it with the
	 * last submitted query, which later dialogs then show.
	 */
	private static String SQL_FIRST_PART=null;

	private LorratecSQL mLorratecSQL = null;
	private DBadminExecute mDBAdminExecute = null;
	private String SQLerror = null;
	private lorratec.entity.admin.DBadmin mDBadmin = null;
    private String destinationDir = null;
	
	// GUI
	JTextArea	textSQL = null;
	JComboBox comboBackup = null;
	
	/** Creates a new instance of AdminDBtoHeaders */
    public AdminDBtoHeaders(Frame parent, DBadminExecute dbAdminExec, String destinationDir, lorratec.entity.admin.DBadmin pDBadmin) {
        super(parent, "DB to Headers");
        if (SQL_FIRST_PART==null){
          SQL_FIRST_PART = "SELECT docId FROM MMdoc,JoinDocEl,MMel WHERE MMdoc.docI=JoinDocEl.docI AND JoinDocEl.elI=MMel.elI AND ";
        }
          
        // Runs before the fields below are assigned, so anything it builds cannot rely on
        // mDBadmin, destinationDir or mLorratecSQL.
        buildMainPane();
        
        this.mDBadmin = pDBadmin;
        this.destinationDir = destinationDir;
        this.mDBAdminExecute = dbAdminExec;
        
        // dbAdminExec must be non-null here; the wrapper taken from it is the one the test button
        // queries.
        this.mLorratecSQL = mDBAdminExecute.getLorratecSQL();
        
        buildTheGUI();
        mDBadmin.report("Enter the SQL query.", 2);
    }

    private void buildTheGUI(){
        Container contentPane = getContentPane();

        JPanel panel = new JPanel();
        contentPane.add(panel);
        
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        JLabel labelSQL = new JLabel("Select elements:");
        labelSQL.setAlignmentX(Component.LEFT_ALIGNMENT);
        labelSQL.setHorizontalAlignment(SwingConstants.LEFT);
        panel.add(labelSQL);
        
        textSQL = new JTextArea(SQL_FIRST_PART, 4 , 50);
        textSQL.setLineWrap(true);
        // Puts the caret after the prefix so typing continues the WHERE clause.
        textSQL.setCaretPosition(SQL_FIRST_PART.length());
        JScrollPane scroll = new JScrollPane(textSQL, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        panel.add(scroll);
        
        // Reads destinationDir, so buildTheGUI has to run after the constructor assigns it.
        JLabel labelBackup = new JLabel("Backup destination : [" + destinationDir + "]");
        labelBackup.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(labelBackup);
        
        pack();

        positionRelativeToOwner();
    }
    protected void addButtonsBeforeOKCancel(JPanel buttonsPanel){
        JButton testButton = new JButton("test SQL");
        testButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e){
                buttonTestSQLPressed();
            }
        });
        buttonsPanel.add(testButton);
    }

    public String getSQLerror(){
    	return SQLerror;
    }
    private void buttonTestSQLPressed(){
		try {
			ResultSet rs = mLorratecSQL.executeQuery(textSQL.getText());
			int nbResults=0;
			// Rows are read only to count them: three matching rows report 3.
			while (rs.next()){
				nbResults++;
			}
			
			mDBadmin.report("SQL query OK: number of returned lines = " + nbResults, 1);
		} catch (Throwable t){
			mDBadmin.report("SQL query error:\n" + t.toString(), 0);
		}
    }
    protected boolean validateInput() throws Exception {
        try {
        	SQLerror=null;
        	Vector<String> params = new Vector<String>();

        	// Parameter order is fixed: the query text first, then the backup destination.
        	params.addElement(textSQL.getText());
        	params.addElement(destinationDir);
        	
            mDBAdminExecute.setCommand(20, params);
            SQL_FIRST_PART=textSQL.getText();
            mDBadmin.report("Performing the operation ...", 2);
        } catch (Throwable t){
			mDBadmin.report("SQL query error:\n" + t.toString(), 0);
        }    	
        
        // Returns true even when setCommand throws; that error is only reported.
        return true;
    }
}
