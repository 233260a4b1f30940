package telvetro.om.image.action;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Vector;

import lorratec.om.image.ImageWindow;
import lorratec.om.image.action.window.impl.ImageWindowAction;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

/**
 * Subclasses supply only the export folder and executable; exporting the selection and building
 * the command line happen here.
 */
public abstract class AbstractLaunchPiePluginAction extends ImageWindowAction {
	
	/** The maximum number of images which can be exported and sent to the Pie plugin. */
	public static final int MAX_NUMBER_OF_SELECTED_IMAGES = 6;
	
	/**
	 * Creates a new AbstractLaunchPiePluginAction.
	 * @param imageWindow
	 * @param id
	 * @param name
	 * @param iconFile
	 */
	public AbstractLaunchPiePluginAction( ImageWindow imageWindow, String id, String name, String iconFile ) {
		super( imageWindow, id, name, iconFile );
	}
	
	/**
	 * Launch a Pie medical plugin with the selected dicomImages in the image window as a parameter. 
	 * @see #getDicomImagesExportPath()
	 */
	public void actionPerformed( ActionEvent e ) {
		
		// First export the selected dicomImages into the export path
		String[] exportedFileNames = exportSelectedFilesToDicomFiles( getImageWindow(), getDicomImagesExportPath() );
		
		// Next launch the command on those files
		if( exportedFileNames == null || exportedFileNames.length == 0 )
			return;
		// Reached only when at least one file was exported, so the plugin is never started with an
		// empty argument list.
		String fullLAunchCommand = getLaunchCommand( exportedFileNames );
		try{
			System_Out_Display.addSaveMsg( "Pie Medical plugin: " + fullLAunchCommand );
		    // The executable and each file are passed as separate arguments, so paths containing
		    // spaces stay intact.
		    String[] launchArguments = new String[exportedFileNames.length + 1];
		    launchArguments[0] = getLaunchCommandWithoutArguments();
		    System.arraycopy( exportedFileNames, 0, launchArguments, 1, exportedFileNames.length );
		    Runtime.getRuntime().exec( launchArguments );
		}
		catch( Exception ex ){
			// A failed launch is only logged; the user sees no dialog.
			System_Out_Display.addSaveError( ex );
		}
	}
	
	/**
	 * Returns the export path for the dicom images.
	 */
	public abstract String getDicomImagesExportPath();
	
	/**
	 * Returns the launch command. This is the Pie plugin command.
	 */
	public String getLaunchCommand( final String[] dicomFileNames ) {
		
		// Each file name is appended after a single space, for example "Launch_LVA.exe
		// C:\dir\telemisDicomImage_0.DCM C:\dir\telemisDicomImage_1.DCM".
		String result = getLaunchCommandWithoutArguments();
		for( String dicomFileName : dicomFileNames )
			result += " " + dicomFileName.trim();
		return result;
	}
	
	/**
	 * Returns the launch command without the list of files to process as arguments. This is the
	 * fully qualified executable file + its absolute path.  
	 */
	public abstract  String getLaunchCommandWithoutArguments();
	
	/**
	 * Exports the selected images of the image window's study to the export path.
	 * @param targetImageWindow
	 * @param exportPath
	 * @return An array of filenames, where each filename (string) represents an exported dicom file.
	 * Note: each filename is the absolute path of the file.
	 */
	private String[] exportSelectedFilesToDicomFiles( ImageWindow targetImageWindow, String exportPath ) {
		
		// Retrieve the selected dicomImages in the dicomStudy
		Vector savedFileNames = new Vector();
		dicomStudy targetStudy = targetImageWindow.getDicomStudy();
		if( targetStudy != null ) {
			// A null selection is treated as empty, so it leads to the "no images selected" dialog
			// instead of a NullPointerException.
			Vector selectedImages = (targetStudy.getSelectedImages() != null ? targetStudy.getSelectedImages() : new Vector() );
			int numberOfSelectedImages = selectedImages.size();		
			if( numberOfSelectedImages > 0 ) {
				
				// Notify the user of too many images selected if it is the case
				if( numberOfSelectedImages > MAX_NUMBER_OF_SELECTED_IMAGES )
					notifyTooManyImagesSelected();
				// With 9 images selected, the warning is shown and only the first 6 are exported.
				int numberOfImagesToExport = StrictMath.min( numberOfSelectedImages, MAX_NUMBER_OF_SELECTED_IMAGES );
			
				// For each selected DICOM images, export it to the correct place
				for( int imageIndex = 0; imageIndex < numberOfImagesToExport; imageIndex++ ) {
									 
					// Create the output file
					dicomImage di = (dicomImage)selectedImages.elementAt( imageIndex );
					// File names depend only on the index, so each export overwrites the files
					// from the previous run, and files with higher indexes from an earlier, larger
					// export stay on disk.
					File resultingFile = new File( exportPath, "lorratecDicomImage_" + imageIndex + ".DCM" );
					try {
						// The count passed here is the number actually exported, capped at 6, not
						// the number selected. It fits in a short because it never exceeds
						// MAX_NUMBER_OF_SELECTED_IMAGES.
						di.getDicomSaver().save(	targetStudy, 
													resultingFile, 
													imageIndex, 
													true, 
													(short)numberOfImagesToExport,
													null, 
													null );
					}
					catch( Throwable e ) {
						// A failed save is logged and the loop continues without adding that
						// file name, so the plugin only receives files that were written.
						System_Out_Display.addSaveError( e, "AbstractLaunchPiePluginAction: " + e );
						continue;
					}			
					
					// Add the name of the created file to the vector of saved file names			
					savedFileNames.addElement( resultingFile.getAbsolutePath() );
				}
			}
			else {
				// A null study returns an empty array without this dialog; only a study with an
				// empty selection shows it.
				notifyNoImagesSelected();
			}
		}
		
		// Return the saved file names as an array of string
		String[] result = new String[savedFileNames.size()];
		for( int fileIndex = 0; fileIndex < result.length; fileIndex++ ) {
			result[fileIndex] = (String)savedFileNames.elementAt( fileIndex );
		}
		return result;
	}
	
	/**
	 * Notifies the user that too many images are selected for the lauch command.
	 */
	private void notifyTooManyImagesSelected()
	{
		// The text is translated after the limit is concatenated in, so the translation key
		// contains the number 6.
		LorratecDialog.okDialog( 
								Language.translate( "Too many images selected" ), 
								Language.translate( "Too many images selected for analysis.\n" +
									"Only the first " + MAX_NUMBER_OF_SELECTED_IMAGES + " images will be taken into account." ), 
								getImageWindow(), 
								LorratecDialog.ICON_WARNING );
	}
	
	/**
	 * Not enough images are selected for the launch command.
	 */
	private void notifyNoImagesSelected()
	{
		LorratecDialog.okDialog( 
								Language.translate( "No images selected" ), 
								Language.translate( "No image selected for analysis.\n" +
					 				"Please select at least one image." ), 
								getImageWindow(), 
								LorratecDialog.ICON_ERROR );
	}
	
}
