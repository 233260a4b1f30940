/*
 * On a report opening, writes the login, password, department and accession number to the file
 * named by reportDataFile, one value per line. The login and password are asked once per process
 * through a modal PassDialog and kept in static fields for later openings. Cancelled, closing and
 * assign events do nothing.
 */
package telvetro.epr.basic;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import lorratec.db.ReportDoctor;
import lorratec.db.basicElHeader;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.PassDialog;
import lorratec.util.System_Out_Display;

public class ReportLinkFile extends AbstractReportLink
{
    /**
     * Kept for the life of the process, so the user is asked only once; an empty login means not
     * asked yet or the dialog was cancelled.
     */
    private static String reportLogin = "";
    private static String reportPass = "";
    
    /**
     * Only openings write the file; the other events are ignored.
     */
    public void notifyCancelled(String tt, int newStatus, String comment, ReportDoctor doctor, basicElHeader elMM)
    {
    }

    public void notifyClosing(String tt, int newStatus, String comment, ReportDoctor doctor, basicElHeader elMM)
    {
    }

    public void notifyAssign(String tt, int newStatus, String comment, ReportDoctor doctor, basicElHeader elMM)
    {
    }
    
    /**
     * Ecriture dans un fichier de la creation d'un prise en compte d'un rapport, le login, le mot de passe
     * l'accession number
     * Le chemin du fichier et le departement sont lus dans les properties lorratec
     * reportDataFile
     * reportDepartment
     * Le login et le mot de passe sont demandes une seule fois a l'utilisateur
     */

	@Override
	public void notifyOpening( String tt , int newStatus , String comment , ReportDoctor doctor , basicElHeader elMM )
	{
		System_Out_Display.addSaveMsg("ReportLinkFile.notifyOpening: start notification " +tt );
	    String filePath = thisLorratecApplication.getProperties("reportDataFile");
	    String dpt = thisLorratecApplication.getProperties( "reportDepartment" );


	    // Pour etre synchronisé, si une seule requete login est déclenchée. prio sur le récent
	    synchronized(reportLogin)
        {
            if( reportLogin.isEmpty() )
            {
                // The remembered user name is cleared so the dialog opens blank, and it is
                // restored after a confirmed entry.
                String lastTyped = PassDialog.getLastTypedUserName();
                PassDialog.setLastTypedUserName("");
                PassDialog pass = new PassDialog(thisLorratecApplication.getReferenceFrame());
                pass.setTitle(Language.translate("Authentication for external reporting tool"));
                pass.setModal( true );
                pass.setVisible( true );
                // On cancel nothing is written and the login stays empty, so the next opening asks
                // again.
                if( !pass.result )
                {
                    return;
                }
                reportLogin = pass.getUserName();
                reportPass = pass.getPassword();
                PassDialog.setLastTypedUserName(lastTyped);
            }
        }
	    String userName = reportLogin;
	    String password = reportPass;
	    // Only a masked value reaches the logs; a blank password stays blank so the log shows that
	    // it is missing.
	    String maskedPassword = password.trim().equals( "" ) ? password : "***";
		
		// The file path, login, password and department must all be non-blank; otherwise only an
		// error listing the values is logged.
		if( !filePath.trim().equals( "" ) && !userName.trim().equals( "" ) && !password.trim().equals( "" ) && !dpt.trim().equals( "" ) )
		{
		    System_Out_Display.addSaveMsg("ReportLinkFile.notifyOpening: start write to \"" +filePath +"\" user \"" +userName +"\" password \"" +maskedPassword +"\" accessionNumber \"" +tt +"\"" );
		    File f = new File( filePath );
            try
            {
                FileUtilities.createParentDirectories( f );
            	// FileWriter replaces any existing content, so the file always holds only the
            	// latest opening: login, password, department, then the accession number.
            	BufferedWriter br = new BufferedWriter( new FileWriter( f ) );
            	br.write( userName );           // login du medecin
            	br.newLine();                   
            	br.write( password );           // mot de passe  du medecin
            	br.newLine();
            	if( !dpt.isEmpty() )
            	{
                	br.write( dpt );
                	br.newLine();
            	}
            	br.write( tt );                 // accession number
            	br.newLine();
            	br.close();
            	System_Out_Display.addSaveMsg("ReportLinkFile.notifyOpening: done write");
            }
            catch(Exception e)
            {
        		System_Out_Display.addSaveError("ReportLinkFile.notifyOpening: problem during write: "+e.toString());
            }
		}
		else
        {
		    System_Out_Display.addSaveError("ReportLinkFile.notifyOpening: reportDataFile=\""+filePath+"\", reportLogin=\""+userName+"\", reportPassword=\""+maskedPassword+"\", dpt=\""+dpt+"\" in reportLink.lorratec.cfg");
        }
	}
}
