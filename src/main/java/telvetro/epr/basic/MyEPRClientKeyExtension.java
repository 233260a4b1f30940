/*
 * Locks and unlocks the station depending on whether a .myProfile file is present in the
 * privateKeyPath folder. run waits until the commander exists and is ready, then loops until
 * exitOrder is set. The first time a key file is seen, analyseKeyContain shows and maximizes the
 * frame. When the file is missing, lockStation closes the connection and all documents and hides
 * the frame; askForTheKey then shows a prompt, and the loop polls every second until the file
 * returns. currentMyProfileFilename is shared by these methods as a cache of the file found.
 */
package telvetro.epr.basic;

import java.io.File;
import java.io.FilenameFilter;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.TMRCommander;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.memo;

/**
 * <h1>MyEPRClientKeyExtension</h1> class which handle client end KEY plugin EPR events
 */
public class MyEPRClientKeyExtension extends EPRClientExtension
{

    /**
     * Full path of the .myProfile file found last; null means the folder must be searched again.
     */
    String currentMyProfileFilename = null;

    /**
     * Prompt dialog shown while the station is locked; null when no dialog is shown.
     */
    memo td = null;

    public void run()
    {
        // MyProfilePath is pointed at the same folder that isTheKeyThere searches.
        thisLorratecApplication.setProperty( "MyProfilePath",
                thisLorratecApplication.getProperties( "privateKeyPath" ) );

        // Both waits poll every half second with no timeout: first until the commander exists,
        // then until its entity is ready.
        while (myTMRCommander == null)
        {
            System_Out_Display.addMsg( "MyEPRClientKeyExtension.executeCommands: myTMRCommander is null" );
            try
            {
                sleep( 500 );
            }
            catch (Exception e)
            {
            }
        }
        while (!myTMRCommander.isEntityReady())
        {
            System_Out_Display.addMsg( "MyEPRClientKeyExtension.executeCommands: myTMRCommander is null" );
            try
            {
                sleep( 500 );
            }
            catch (Exception e)
            {
            }
        }

        try
        {
            // Tracks whether the current key was already processed, so analyseKeyContain runs once
            // per insertion and later passes only sleep two seconds.
            boolean isTheKeyAlreadyInside = false;
            while (!exitOrder)
            {
                if( isTheKeyThere() )
                {
                    if( isTheKeyAlreadyInside )
                    {
                        sleep( 2000 );
                    }
                    else
                    {
                        analyseKeyContain();
                        isTheKeyAlreadyInside = true;
                    }
                }
                else
                {
                    isTheKeyAlreadyInside = false;
                    lockStation();
                    askForTheKey();
                    // After the key returns, the next pass sees isTheKeyAlreadyInside false and
                    // unlocks the station through analyseKeyContain.
                    while (!isTheKeyThere() && !exitOrder)
                    {
                        sleep( 1000 );
                    }
                    if( td != null )
                    {
                        td.setVisible( false );
                        td = null;
                    }
                }
            }
        }
        catch (Exception e)
        {
            System_Out_Display.addSaveError(
                "MyEPRClientExtension.run: an exception occured in handling new connection..." + e.toString() );
        }
        // Reached when exitOrder ends the loop or an exception escapes it.
        stop();
    }

    private void askForTheKey()
    {
        if( myTMRCommander != null )
        {
            myTMRCommander.getTheFrame();
            td = new memo( Language.translate( "Authentication" ),
                    Language.translate( "Insert your key to start" ) + "!", "" );
            td.setVisible( true );
        }
    }

    /**
     * Acts only when the commander is a TMRCommander; any other commander leaves the station as it
     * is.
     */
    private void lockStation()
    {
        if( myTMRCommander != null && myTMRCommander instanceof TMRCommander )
        {
            ( (TMRCommander) myTMRCommander ).closeConnection();
            ( (TMRCommander) myTMRCommander ).closeAllDocuments();
            ( (TMRCommander) myTMRCommander ).getTheFrame().setVisible( false );
        }
    }

    /**
     * The first call lists the folder; later calls only check that the cached file still exists.
     */
    private boolean isTheKeyThere()
    {
        File f = null;
        try
        {
            if( currentMyProfileFilename == null )
            {
                f = new File( thisLorratecApplication.getProperties( "privateKeyPath" ) );
                String[] storedMyProfile = f.list( new FilenameFilter()
                {
                    public boolean accept(File dir, String file)
                    {
                        return file.endsWith( ".myProfile" );
                    };
                } );
                // If the folder is missing, File.list returns null and reading length throws; the
                // catch turns that into false.
                if( storedMyProfile.length < 1 )
                    return false;
                else if( storedMyProfile.length >= 1 )
                {
                    // Takes the first name listed. File.list gives no order, so when several
                    // profiles exist, which one is used is not fixed.
                    currentMyProfileFilename = f.getPath() + File.separator + storedMyProfile[0];
                    return true;
                }
                else
                    return false;
            }
            else
            {
                f = new File( currentMyProfileFilename );
                boolean res = f.exists();
                // Clearing the cache when the file is removed makes the next call search the
                // folder again, so a different key file can be picked up.
                if( !res )
                    currentMyProfileFilename = null;
                return res;
            }
        }
        catch (Exception e)
        {
            System_Out_Display.addMsg( "Exception in KeyExtension.isTheKeyThere " + e.toString() );
            return false;
        }
    }

    /**
     * Unlocks the station: shows and maximizes the frame, and on a BorneGUI frame also calls
     * restartMomo on its manager.
     */
    private void analyseKeyContain()
    {
        System_Out_Display.addMsg( "KeyExtension : Analyse Key Contain " + currentMyProfileFilename );
        if( currentMyProfileFilename == null )
            return;

        if( myTMRCommander != null )
        {
            myTMRCommander.getTheFrame().setVisible( true );
            myTMRCommander.maximizeBrowser();
            if( myTMRCommander.getTheFrame() instanceof BorneGUI )
            {
                ( (BorneGUI) myTMRCommander.getTheFrame() ).getDMManager().restartMomo();
            }
        }
    }
}
