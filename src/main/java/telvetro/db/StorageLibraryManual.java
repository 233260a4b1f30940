/*
 * Manages a storage library whose media are directories on disk that an operator finalises by
 * hand. Commands arrive through execute as a couple of parameters and a String[] name, and are
 * dispatched to the store, naming and checking methods. Content files and document headers are
 * written into the directory of the current medium, with the inherited currentMediaIndex and
 * currentMediaOccupation tracking where and how much has been written. When the next file would
 * not fit, increaseCurrentMediaIndex builds a listing of the full medium and mails it before
 * moving on. The synchronized store methods serialise updates to that shared counter state.
 */
package telvetro.db;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.DBmaintenance;
import lorratec.db.DocMM;
import lorratec.db.StorageLibrary;
import lorratec.db.LorratecSQL;
import lorratec.db.TmRequest;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.generic.searchperiod.SearchPeriodFactory;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.FileRO;
import lorratec.util.FileUtilities;
import lorratec.util.MailSender;
import lorratec.util.StorageUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.couple;
import lorratec.util.mail.MailProperties;

public class StorageLibraryManual extends StorageLibrary 
{
	//for watchdog
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	
	/**
	 * Target urls whose library root directory was missing when a write was attempted. An url is
	 * added once, at most, when the emergency is raised, and removed when its root reappears, so
	 * the recovery notice is sent only for urls that were reported.
	 */
	private List<String> emergencyFiles = new ArrayList<String>();

	
    
/**
 * Process important commands
 * 
 * @param com
 *      Should be an object 'couple': first = command parameters, second is a
 *      String[] whose first entry is the command name
 * @return Boolean or String... If success : Boolean or String (depending on specific command)
 * 
 * 
 */
@Override
public Object execute( Object com )
{
	if( !( com instanceof couple ) )
	{ System_Out_Display.addSaveError( "storageLibraryManual.execute: bad command format: class = "+com.getClass() ); return null; }
	if( !( ((couple)com).getSecond() instanceof String[] ) )
	{ System_Out_Display.addSaveError( "storageLibraryManual.execute: bad command format: second argument should be String[] type and is = "+((couple)com).getFirst().getClass() ); return null; }

	String[] argument = (String[])((couple)com).getSecond();
	if( argument[0]==null )
	{ System_Out_Display.addSaveError( "storageLibraryManual.execute: bad command format: second argument contains a null command" ); return null; }

    System_Out_Display.addSaveMsg("storageLibraryManual.execute("+argument[0]+")");

	// Dispatch is by exact string equality on the command name; an unknown name falls to the final
	// else and yields null.
	if( argument[0].compareTo("CHECK_MEDIA_FINALISATION")==0 )
	{
        checkLibraryMediaBurned();
        return null;
    }
    else if( argument[0].compareTo("STORE_CONTENT")==0 )
	{
		// STORE_CONTENT expects a Vector of String original url, Long size and Boolean move. Wrong
		// element types raise ClassCastException, which is logged below; any failure returns null
		// instead of the new url.
		if( !( ((couple)com).getFirst() instanceof Vector ) )
			{ System_Out_Display.addSaveError( "storageLibraryManual.execute: 'STORE_CONTENT': bad command format: first argument should be 'Vector' type and is = "+((couple)com).getFirst().getClass() ); return null; }
		try
		{
			Vector v = (Vector)((couple)com).getFirst();
			String origUrl = (String)v.elementAt(0);
			long blobSize = ((Long)v.elementAt(1)).longValue();
			boolean move = ((Boolean)v.elementAt(2)).booleanValue();
			String newUrl = storeContentIntoLibrary( origUrl, blobSize, move );
			return newUrl;
		}
		catch( ClassCastException cce )
		{ System_Out_Display.addSaveError( "storageLibraryManual.execute: 'STORE_CONTENT': bad command format: parameter Vector must contain String, Long, Boolean" ); return null; }
		catch( Throwable t )
		{ System_Out_Display.addSaveError( t, "" ); return null; }
	}
	else if( argument[0].compareTo("CLEAN")==0 )
	{
		// CLEAN performs no work here and always reports zero.
		return new Integer( 0 );
	}
	else if( argument[0].compareTo("IS_REAL_TAPES")==0 )
	{
		// IS_REAL_TAPES is true only when a content-listing column description has been
		// configured.
		return new Boolean( isRealTapes() );
	}
    else if( argument[0].compareTo("GET_MEDIUM_NAME")==0 )
   	{
   		// GET_MEDIUM_NAME takes the url itself as the first element and returns the medium
   		// directory name found in it, or null.
   		if( !( ((couple)com).getFirst() instanceof String ) )
   			{ System_Out_Display.addSaveError( "StorageLibraryManual.execute: 'GET_MEDIUM_NAME': bad command format: first argument should be 'String' type and is = "+((couple)com).getFirst().getClass() ); return null; }
   		try
   		{
   			String url = (String)((couple)com).getFirst();
   			return getMediaName(url);
   		}
   		catch( ClassCastException cce )
   		{ System_Out_Display.addSaveError( "StorageLibraryManual.execute: 'GET_MEDIUM_NAME': bad command format: parameter Vector must contain String, Long, Boolean" ); return null; }
   		catch( Throwable t )
   		{ System_Out_Display.addSaveError( t, "" ); return null; }
   	}
       else if( argument[0].compareTo("STORE_HEADER")==0 )
   	{
   		// STORE_HEADER expects a Vector of DocMM and String backup url and returns the document
   		// url on success, null otherwise.
   		if( !( ((couple)com).getFirst() instanceof Vector ) )
   			{ System_Out_Display.addSaveError( "storageLibraryManual.execute: 'STORE_HEADER': bad command format: first argument should be 'Vector' type and is = "+((couple)com).getFirst().getClass() ); return null; }
   		try
   		{
   			Vector v = (Vector)((couple)com).getFirst();
   			DocMM doc = (DocMM)v.elementAt(0);
   			String backupUrl = (String)v.elementAt(1);
   			String newUrl = storeHeaderIntoLibrary( doc, backupUrl );
   			return newUrl;
   		}
   		catch( ClassCastException cce )
   		{ System_Out_Display.addSaveError( "storageLibraryManual.execute: 'STORE_HEADER': bad command format: parameter Vector must contain String, Long, Boolean" ); return null; }
   		catch( Throwable t )
   		{ System_Out_Display.addSaveError( t, "" ); return null; }
   	}
	else if (argument[0].compareTo("CHECK_WHAT_TO_BACKUP") == 0) {
     // CHECK_WHAT_TO_BACKUP expects String document id, String element id and Long size, and
     // returns whatever the inherited checkWhatToBackup gives.
     if (!( ((couple)com).getFirst() instanceof Vector ) )
       { System_Out_Display.addSaveError( "storageLibraryAuto.execute: 'CHECK_WHAT_TO_BACKUP': bad command format: first argument should be 'Vector' type and is = "+((couple)com).getFirst().getClass() ); return null; }
     try
     {
       Vector v = (Vector)((couple)com).getFirst();
       String docId = (String)v.elementAt(0);
       String elId = (String)v.elementAt(1);
       long blobSize = ( (Long)v.elementAt(2)).longValue();
       return checkWhatToBackup( docId, elId, blobSize );
     }
     catch( ClassCastException cce )
     { System_Out_Display.addSaveError( "storageLibraryAuto.execute: 'CHECK_WHAT_TO_BACKUP': bad command format: parameter Vector must contain String, String, Long" ); return null; }
     catch( Throwable t )
     { System_Out_Display.addSaveError( t, "" ); return null; }
	}
   else if( argument[0].compareTo("DAILY_ACTIONS_LOADED")==0 )
    {
        // Accepted so that it is not reported as unknown, but nothing is done for it.
        return null;
    }


	else
	{ System_Out_Display.addSaveError( "storageLibraryManual.execute: bad command format: second argument contains unknown command ["+argument[0]+"]" ); return null; }

}
/**
 * True when emailContentOfMedia holds at least one column description; null and empty both give
 * false.
 */
private boolean isRealTapes()
{
	if( (emailContentOfMedia==null) || (emailContentOfMedia.isEmpty()))
		return false;
	else
		return true;
}

/**
 * Delegates each property to the two-argument overload. Result 3 stops the parsing by returning
 * false, and 0 means accepted. Any other code is logged as an unexpected variable, but parsing
 * still continues; an exception also stops it.
 */
public boolean onPropertyDefinition( ConfigurationFileCommon.IConfigurationFileListener.Property prop ) throws ConfigurationFileCommon.ParsingException 
{ 
  try
  {
    String name = prop.getName().toLowerCase();
    String value = prop.getValue();

    int basicLoaderResult = onPropertyDefinition( name, value );
    if( basicLoaderResult==3 ) return false;
    else if (basicLoaderResult==0 ) return true;
    else System_Out_Display.addSaveError("WARNING: StorageLibrary("+libraryName+"): unexpected variable in configuration file ["+name+"]");
    
    return true; // continue to analyse the following positions

  }
  catch( Exception e ) { System_Out_Display.addSaveError("StorageLibrary.onPropertyDefinition: troubles during loading ("+prop+") "+e.toString() ); return false;}
	  
  
}



/**
 * After the superclass checks pass, ensures the directory of the current medium exists. mkdir
 * creates only the last level. A failure is reported to the watchdog or as an emergency but the
 * method still returns true, so startup is not blocked by a missing medium directory.
 */
protected boolean checkVariables() throws Exception
{
  if( !super.checkVariables() ) return false;
  try
  {
	String firstDirectory = getMediaDirectory( currentMediaIndex );
    File f = new File( firstDirectory );
    if (!f.exists())
    {
    	if (!f.mkdir())
    	{
    		String error = "StorageLibrary("+libraryName+"): impossible to create the directory for the first media ["+firstDirectory+"]";
    		if (WatchdogManager.getInstance().isEnabled())
			{
				LOGGER.error(error);
				WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage-check", "mkdir-lib-"+libraryName, error);
			}
			else
			{
				System_Out_Display.addEmergency(error);
			}

    	}
    }
  }
  catch (Throwable e )
  {
	  System_Out_Display.addSaveError( e, "StorageLibrary("+libraryName+").checkVariables : Exception creating first directory" );
  }
  return true;
}





/**
 * Stores one content file on the current medium and returns its new url in slash form. Any failure
 * surfaces as an Exception, which execute turns into null.
 */
public synchronized String storeContentIntoLibrary( String origUrl, long blobSize, boolean move ) throws Exception
{
  String newUrl = null;
  try {
	  
    // is there enough place on the current medium ?
    if( currentMediaOccupation + FileUtilities.roundFileSizeToBlockSize(blobSize, mediaBlockSize) >= mediaMaxSize )
    {
      increaseCurrentMediaIndex();
      setCurrentMediaOccupation( 0 );
    }

    // build the url where to write the new file
    newUrl = buildNewUrl( origUrl, currentMediaIndex );


    if (!checkDirectoryAndCreateIfNeeded(newUrl))
    	throw new Exception("Error with Library medium directory");
    
    FileRO original = StorageUtilities.getFileFromUrl( origUrl );
    FileRO destination = StorageUtilities.getFileFromUrl( newUrl );

    // move or copy the original to the new storage file
    if( !original.exists() && destination.exists() && destination.length()==blobSize ) // the file is still in the database and the destination has already the correct length
    {
    	System_Out_Display.addSaveMsg( "WARNING: original file ["+original+"] doesn't exist anymore but destination ["+destination+"] exists with the correct length. I'll suppose it has already been moved and I won't try to move it again." );
    }
    else
    if( !original.exists() )
    {
    	boolean ok = false;
    	// on regarde dans la base si on ne trouve pas un lien avec une url commune et l'emplacement de destination a la meme taille...
        LorratecSQL tSQL = DBmaintenance.getInstance().getLorratecSQL();
        String elID = null;
        // on recherche l'elId correspondant
    	int i = origUrl.lastIndexOf( "/" );
    	// The element id is the last path segment without its final four characters, e.g.
    	// ".../123.dat" gives "123".
    	if( i!=-1 ) elID = origUrl.substring( i+1, origUrl.length()-4 );
    	if( elID!=null )
    	{
    		// Accepted as already moved only if the database url's file exists with exactly
    		// blobSize bytes and that url, lowercased, starts with "lib:" followed by libraryName.
    		String urlInDB = tSQL.getUrl(elID);
    		File originalInDB = StorageUtilities.getFileFromUrl( urlInDB );
    		if( originalInDB!=null )
    			if( originalInDB.exists() && (originalInDB.length() == blobSize) )
    				if( urlInDB.toLowerCase().startsWith( "lib:"+libraryName ) )
    				{
    					ok = true;
    			        System_Out_Display.addSaveMsg( "WARNING: original file ["+original+"] doesn't exist anymore but the database url ["+originalInDB+"] exists with the correct length. I'll suppose it has already been moved and I won't try to move it again." );
    				}
    	}
    	
    	if( !ok )
    	{
	      	System_Out_Display.addSaveError( "StorageLibrary("+libraryName+").storeContentIntoLibrary: impossible to move ["+origUrl+"] to ["+newUrl+"]" );
	      	throw new IOException( "StorageLibrary("+libraryName+").storeContentIntoLibrary: impossible to move ["+origUrl+"] to ["+newUrl+"]" );
    	}
    }
    else
    {
	    boolean copyOK = true;
	    if (move) 
	    {
	    	
	    	// Moving refuses a read-only original; moveFile reports failure by returning false,
	    	// while a copy exception is converted into copyOK=false so both paths end in the same
	    	// IOException.
	    	FileRO.throwIOExceptionIfReadOnly(original, origUrl);
	    	copyOK = FileUtilities.moveFile( origUrl, newUrl, false );
	    	
	    }
	    else 
	    {
	    	try{FileUtilities.copyFile( origUrl, newUrl, false ); }
	    	catch(Throwable t){System_Out_Display.addSaveError( t, "Copying ["+origUrl+"] to ["+newUrl+"]" );copyOK=false;} 
	    }
	    if( !copyOK )
	    {
	      System_Out_Display.addSaveError( "StorageLibrary("+libraryName+").storeContentIntoLibrary: impossible to move ["+origUrl+"] to ["+newUrl+"]" );
	      throw new IOException( "StorageLibrary("+libraryName+").storeContentIntoLibrary: impossible to move ["+origUrl+"] to ["+newUrl+"]" );
	    }
    }
    // Reached in every successful case, including the two "already moved" ones, so occupation is
    // charged once per stored file.
    incrementCurrentMediaOccupation( FileUtilities.roundFileSizeToBlockSize(blobSize, mediaBlockSize) );

  }
  catch(Throwable t)
  {
    // Wraps every failure, including the IOExceptions above, into a plain Exception carrying the
    // target url.
    throw new Exception("StorageLibrary("+libraryName+")( newUrl was ["+newUrl+"]) :"+t.toString());
  }
  return FileUtilities.convertPathToSlash( newUrl );
}


/**
 * Returns true if the parent directory of newUrl exists or could be created. It creates only that
 * one level, and only when the level above it exists. For an url a/b/c.dat the medium directory is
 * a/b and the root checked is a.
 */
private boolean checkDirectoryAndCreateIfNeeded(String newUrl) 
{
	File f = new File( newUrl );
	if (f==null) return true;
	File parent = f.getParentFile();
	if (parent==null) return false;
	if (!parent.exists())
	{
		File root = parent.getParentFile();
		if ((root!=null) && root.exists())
		{
			// The root was reported missing before and is back, so the earlier emergency is
			// cleared under the same newUrl key before forgetting it.
			if (emergencyFiles.contains(newUrl))
			{
				String msg = "The root directory ["+root+"] in now available.";
				if (WatchdogManager.getInstance().isEnabled())
				{
					WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "storage-check", "tape-directory-"+newUrl, msg);
				}
				else
				{
					System_Out_Display.removeEmergency(newUrl, msg);
				}
				emergencyFiles.remove( newUrl );
			}
			
			//le root directory existe, donc on peut creer l'autre
			if (parent.mkdir())
			{
				
				// Waits two seconds after creating the directory before it is written to, and logs
				// the creation as an error because the medium directory is expected to exist
				// already.
				try {Thread.sleep( 2000 );} catch (InterruptedException e) {}//on attend 2 seondes pour s'assurer que le repertoire existe bien
				System_Out_Display.addSaveError( "TAPE directory ["+parent+"] doesn't exist. I've created it. BUT THIS IS NOT NORMAL !!!!" );
				return true;
			}
			else
			{
				String error = "TAPE directory ["+parent+"] doesn't exist and impossible to create it";

				if (WatchdogManager.getInstance().isEnabled())
				{
					LOGGER.error(error);
					WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage-check", "tape-directory-"+parent.getAbsolutePath(), error);
				}
				else
				{
					System_Out_Display.addEmergency( error );
				}
				return false;
			}
		}
		else
		{
			//erreur impossible de creer le tape speicifique
			String error = "Impossible to create TAPE directory for file ["+newUrl+"]: root directory ["+root+"] doesn't exist";

			if (WatchdogManager.getInstance().isEnabled())
			{
				LOGGER.error(error);
				WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "storage-check", "tape-directory-"+newUrl, error);
			}
			else
			{
				// Keyed by newUrl, the same key later given to removeEmergency when the root
				// returns.
				System_Out_Display.addEmergency( newUrl, error );
			}

			// The contains check keeps one entry per url even when the same missing root is hit
			// repeatedly.
			if (!emergencyFiles.contains( newUrl ))
				emergencyFiles.add( newUrl );
			return false; 
		}
	}
	else
	{
		return true; //directory existe
	}
}



/**
 * Lists the medium being closed while currentMediaIndex still designates it. If mail is enabled,
 * it sends the listing to each comma-separated address. Mail failures are only logged, and when no
 * listing is produced no mail is sent; in every case the superclass still advances the index.
 */
protected void increaseCurrentMediaIndex() throws IOException 
{
	String contentOfMedia = getListOfMediaContent( (int)currentMediaIndex );
	if( contentOfMedia != null )
	{
	    String text = "Media index "+util_2.zeroPrepend( (int)currentMediaIndex, 5 )+" is full."+
	                  "\nThe directory temporary holding the media is ["+FileUtilities.convertPathToFileSeparator(getMediaDirectory(currentMediaIndex))+"]"+
	                  "\nCould you manually finalise the media and empty the directory ?";
	    text += "\nThe content of the media is provided in the attached file\n";
    	try
        {
    		if( MailProperties.isMailEnabled())
    		{
    			// Tokens are used as they are, so spaces around commas stay part of the addresses.
    			StringTokenizer st = new StringTokenizer(emailAddressForWarnings,",");
    		    while( st.hasMoreTokens() )
                {
    		        String result = MailSender.sendMailTo( st.nextToken(), thisLorratecApplication.getName()+" - STORAGE LIBRARY ("+libraryName+") - MEDIA FULL",
    			                                      text, contentOfMedia!=null ? new File(contentOfMedia):null, "normal" );
    		        System_Out_Display.addMsg( "StorageLibraryManual.increaseCurrentMedia : email : "+result );
    		    }
            }
        }
        catch( Throwable e )
        {
            System_Out_Display.addSaveError( e, "StorageLibrary("+libraryName+").increaseCurrentMediaIndex : Exception in email sending" );
        }
	}
    super.increaseCurrentMediaIndex();
}

/**
 * Writes a text file with one tab-separated line per element stored on the given medium and
 * returns its path. It returns null when no columns are configured or on any failure, which also
 * reports to the watchdog or emergency display.
 */
private String getListOfMediaContent( int mediaIndex )
{
    if( emailContentOfMedia==null ) return null;

    String outputFileName = null;
    DataOutputStream dos = null;

    try
    {
    	TmRequest request = new TmRequest();
    	request.setMatchingAny( true );
    	request.setLimitNumberOfAnswers( false );
    	request.setResultType( 1 );
        request.setSearchPeriod(SearchPeriodFactory.ALL_TIMES);
        // Prefix of urls on this medium: LIB:, library name, root path, library name, the index
        // through util_2.zeroPrepend with 5, then a trailing %.
        String startOfUrl = FileUtilities.convertPathToSlash( "LIB:"+libraryName+":"+libraryRootPath+"/"+libraryName+ util_2.zeroPrepend(mediaIndex,5 )+"%" );
        // match documents whose url or original url lies on this medium
        request.addCriteria(15, false, null, startOfUrl, null );
        request.addCriteria(32, false, null, startOfUrl, null );
      
        LorratecSQL tSQL = DBmaintenance.getInstance().getLorratecSQL();
        Vector docHeaders = new Vector();
        // Pages through matching documents 500 ids at a time, with start advancing by 500 per
        // pass. The loop ends only when getDocHeaders returns null or an exception escapes.
        int start = 0;
        int size = 500;
      	outputFileName = thisLorratecApplication.getProperties( "localTempPath" )+File.separator+
      	                                         "Content_of_"+libraryName+"_"+mediaRootName+ util_2.zeroPrepend(mediaIndex,5 )+".txt";
      	dos = new DataOutputStream( new FileOutputStream( outputFileName ));
      	if( dos==null ) throw new IOException( "impossible to open output file ["+outputFileName+"]" );
      	DocMM doc = null;
        String line = null;
      	while( docHeaders!=null )
        {
    	    // get the first block of document ids
    	    System_Out_Display.addSaveMsg( "StorageLibraryManual.getListOfMediaContent: getting documents "+start+" to "+(start+size) );
    	    Vector docIds = tSQL.getDocIDList( request, UserIdentification.getAdminUserIdentification(), true, start, size, null );
            start += size;

            // transform the id into headers
    	    docHeaders = tSQL.getDocHeaders( docIds, UserIdentification.getAdminUserIdentification(), true, false );
            if( docHeaders==null ) break;
    	    for( int i=0; i<docHeaders.size(); i++ )
            {
                doc = (DocMM)docHeaders.elementAt( i );
                // loop on elements
                for( basicElHeader bel : doc.getElementsVector() ) {
            	    line = "";
            	    // Each configured column is an int[] property path read from the element. A
            	    // leading 1 is skipped only to test whether the property is 139, and a null
            	    // value for 139 falls back to the path {1, 121}. Null values of other columns
            	    // are appended as the text "null".
            	    for( int k=0; k<emailContentOfMedia.size(); k++ )
            	    {
            		    if( k>0 ) line += "\t";
            		    int pos = 0;
            		    int[] descr = (int[])emailContentOfMedia.elementAt( k );
            		    if( descr[pos]==1 ) pos++;
            		    if( descr[pos]==139 )
            		    {
            		        // fall back on another property when this one has no value
            		        if(bel.getPropertyValue( descr, 0 )==null)
            		            line += bel.getPropertyValue( new int[] {1, 121}, 0 );
                    		else
                    		    line += bel.getPropertyValue( descr, 0 );
            		    }
            		    else
            		    {
               			    line += bel.getPropertyValue( descr, 0 );
            		    }
            	    }
            	    dos.writeBytes( line+"\n" );
                }
            }
        }
        // Reports success under the medium index, the same task key used for the failure notice
        // below.
        if( WatchdogManager.getInstance().isEnabled())
        {
            WatchdogManagerHelper.notifyTaskCompleted( WatchdogManager.getInstance(),
                "media_storage", Integer.toString(mediaIndex), null );
        }
        return outputFileName;
    }
    catch( Throwable t )
    {
        String error = "Impossible to create content list for storage media "+mediaIndex;
        if (WatchdogManager.getInstance().isEnabled())
        {
        	LOGGER.error(error,t);
        	WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "media_storage", Integer.toString(mediaIndex), error, t);
        }
        else
        {
        	System_Out_Display.addEmergency(t, error );
        }
        return null;
    }
    finally
    {
    	// Closes the stream in all paths so the listing is complete before it is attached to the
    	// mail.
    	if( dos!=null ) try { dos.flush(); dos.close(); } catch( Throwable tt ) { System_Out_Display.addSaveError( tt, "Impossible to close ["+outputFileName+"]"); }
    }
}



/**
 * Intentionally empty, so CHECK_MEDIA_FINALISATION has no effect for manually finalised media.
 */
public void checkLibraryMediaBurned()
{
}









/**
 * Single-string summary of configuration and current occupation for logs.
 */
public String toString()
{
  StringBuffer sb = new StringBuffer("STORAGE LIBRARY AUTO(");
  sb.append(libraryName).append("): ")
    .append( "mediaRootPath = ").append(libraryRootPath).append(File.separator).append( mediaRootName ).append("XXXXXX")
    .append( ", currentMediaIndex = ").append(currentMediaIndex)
  .append("\n==== mediaMaxSize = ").append(mediaMaxSize).append(", mediaBlockSize = ").append(mediaBlockSize).append(" bytes, currentMediaOccupation = ").append(currentMediaOccupation).append(" bytes")
  .append("\n==== nbMediasInLibraries = ").append(nbMediasInLibraries).append(", nbMediasInLibrariesThreshold = ").append(nbMediasInLibrariesThreshold)
  .append( ", emailAddressForWarnings = [").append(emailAddressForWarnings).append(" bytes,\n====emailContentOfMedia = ").append(emailContentOfMedia);
  
  return sb.toString();
}



/**
 * Nothing is held open between calls, so there is nothing to release.
 */
public boolean finish()
{
    return true;
}

/**
 * Saves the header of doc into a "header" directory beside backupUrl and returns the document url.
 * The medium is charged one block, whatever the header size. For example, a backupUrl of
 * ".../dir/file.dat" yields ".../dir/header".
 */
private synchronized String storeHeaderIntoLibrary( DocMM doc, String backupUrl )
{
	long blobSize = mediaBlockSize; // approx a block
	String newUrl = null;

	// Checked before the next test because that test's error message reads doc.getId().
	if( doc==null )
		return null;
	basicElHeader bel = doc.getFirstElement();
	if( bel==null || backupUrl==null )
	{
		System_Out_Display.addSaveError( "StorageLibrary("+libraryName+")( "+doc.getId( )+") no elements in document" );
		return null;
	}

	try
	{
		// build the url where to write the new file
		int i = FileUtilities.convertPathToSlash( backupUrl ).lastIndexOf("/");
		if( i==-1 )
		{
			System_Out_Display.addSaveError("StorageLibrary("+libraryName+").storeHeaderIntoLibrary: impossible to store header of ["+doc.getId()+"]" );
			return null;
		}
		newUrl = backupUrl.substring( 0, i )+"/header";
		
		File f = StorageUtilities.getFileFromUrl( newUrl );
		if( !f.exists() )
		{
			if( !f.mkdirs() )
			{
				System_Out_Display.addSaveError("StorageLibrary("+libraryName+").storeHeaderIntoLibrary: impossible to create directory ["+newUrl+"]" );
				return null;
			}
			// Same two-second wait as for medium directories, applied only when the directory was
			// just created.
			Thread.sleep( 2000 );//on attend 2 seondes pour s'assurer que le repertoire existe bien
		}
		doc.saveHeaderOnlyToDisk( f.getAbsolutePath(), 2);
		updateMediaOccupation( newUrl, blobSize );
		return doc.getUrl();
	}
	catch(Throwable t)
	{
		System_Out_Display.addSaveError( t, "StorageLibrary("+libraryName+")( "+doc.getId()+") storeHeaderIntoLibrary)" );
		return null;
	}
}


/**
 * Adds value to the occupation only when the directory belongs to the current medium; any other
 * index is logged and ignored. Exceptions are logged here and never propagate to the caller.
 */
protected synchronized void updateMediaOccupation( String directory, long value ) throws IOException, NumberFormatException
{
  try
  {
    // get index of media from directory name
	int index = (int)extractMediaIndexFromDirectoryName( directory );
	if( index==currentMediaIndex )
	  incrementCurrentMediaOccupation ( value );
	else
	  System_Out_Display.addSaveError( "StorageLibrary.updateMediaOccupation ("+libraryName+"): media index "+index+" is neither the current ("+currentMediaIndex+") nor the previous media index" );
	  
  }
  catch( Throwable e )
  {
    System_Out_Display.addSaveError( e, "StorageLibrary.updateMediaOccupation ("+libraryName+")" );
  }
}


/**
 * Returns the medium directory name within url: mediaRootName plus the five characters after it,
 * searched only after the library root path. For example, with root "/data" and media root "M",
 * ".../data/M00012/x" gives "M00012". An url too short after the match throws, and execute turns
 * that into null.
 */
private String getMediaName( String url )
{
	int i = url.indexOf( FileUtilities.convertPathToSlash( libraryRootPath ) );
	if( i==-1 )
	{
		System_Out_Display.addSaveError( "StorageLibraryManual.getMediaName: impossible to find libraryRootPath ["+libraryRootPath+"] for url ["+url+"]" );
		return null;
	}
	int j = url.indexOf( mediaRootName, i+libraryRootPath.length() );
	if( j==-1 )
	{
		System_Out_Display.addSaveError( "StorageLibraryManual.getMediaName: impossible to find mediaRootName ["+mediaRootName+"] for url ["+url+"]" );
		return null;
	}
	return url.substring( j, j+(mediaRootName).length()+5 );
}




}
//End-Of-File
