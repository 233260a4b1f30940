/*
 * Opens the PDF built from the first DICOM instance of a set of objects, either in an internal
 * viewer created through the study or in an external program started through the shell. refresh
 * does the work. The constructor takes forced viewer parameters and a load callback from dssp when
 * dssp is given, and setDocumentLoadedCallback can replace that callback later. The internal path
 * stores the viewer so that closeAll and getViewers can reach it, while the external path leaves
 * the field unset.
 */
package lorratec.om.pdf;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

import lorratec.db.ElObjects;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ViewerURL;
import lorratec.om.Viewer;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.WindowSpy;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dssParam;
import lorratec.util.DicomUtilities;
import lorratec.util.VectorUtilities;

public class PdfWindowSpy implements WindowSpy
{
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  /**
   * Set only by instantiateViewer; stays null after an external open or when no file is produced.
   */
  Viewer viewer;
  private DMManager.DocumentLoadedCallback documentLoadedCallback;

  /**
   * Null unless dssp supplies forced parameters; passed unchanged to playItOverview.
   */
  private ImageWindowParam imageWindowParam = null;

  private ElObjects objects = null;

  public PdfWindowSpy( ElObjects objects, dssParam dssp )
  {
    this.objects = objects;
    if ( dssp != null )
    {
      imageWindowParam = dssp.getForcedViewerParams();
      documentLoadedCallback = dssp.getDocumentLoadedCallback();
    }
  }

  @Override
  public boolean refresh( WindowSpy.RefreshInfo refreshInfo )
  {
    // Only the header of the first instance is used to build the PDF.
    DicomInstance dicomInstance = objects.getData().get( 0 );
    dicomHeader dicomHeader = dicomInstance.getDicomHeader();

    dicomStudy ds = DicomUtilities.toDicomStudy( objects );

    // The property defaults to true, so the internal viewer is used unless the property is set to
    // false.
    final boolean useInternalPdfViewer = thisLorratecApplication.getBooleanProperty(
        "viewer.pdf.useInternalViewer", true
    );
    File pdfFile = DicomPdfFileGenerator.getInstance().getFile( dicomHeader, ds.getId() );

    // With no PDF file nothing is opened, yet refresh still reports true.
    if ( pdfFile == null )
    {
      return true;
    }

    if ( useInternalPdfViewer )
    {
      instantiateViewer( ds );
      (( DicomPdfViewer )viewer).onCompressionFinished( pdfFile );
    }
    else
    {
      openExternally( pdfFile );
    }
    return true;

  }

  private void instantiateViewer( dicomStudy ds )
  {
    String inst = String.valueOf( dicomStudy.getIncrement() );
    // num is the zero-based position of the study in its parent's element vector, so the third
    // element gives " me 2 ", and a study that is not found gives -1.
    int num = ds.getDmRef().getElementsVector().indexOf( ds );
    ViewerURL v = new ViewerURL(
        thisLorratecApplication.getName(),
        ds.getDmRef().getId(),
        ds.getId(),
        inst,
        ds.getDmRef().getName() + " me " + num + " (n°" + inst + ")"
    );

    // The viewer is shown only after playItOverview returns it.
    viewer = ds.playItOverview( v, "", imageWindowParam, false );
    viewer.setVisible( true );

    // The callback gets a one-element set, first as opened and then as loaded.
    if ( documentLoadedCallback != null )
    {
      Set<Viewer> viewers = new HashSet<>();
      viewers.add( viewer );
      documentLoadedCallback.onViewerOpened( viewers );
      documentLoadedCallback.onDocumentLoaded( viewers );
    }
  }

  /**
   * Runs on its own thread so that waiting for the external program never blocks the caller; any
   * exception or error is only logged.
   */
  private static void openExternally( final File pdfFile )
  {
    new Thread( "DicomPdfViewer" )
    {
      @Override
      public void run()
      {
        try
        {
          String shellExecute = thisLorratecApplication.getShellExecuteCommand();
          // The array form passes the canonical path as one argument, so spaces in the path do not
          // split it.
          Process process = Runtime.getRuntime().exec(
              new String[]{ shellExecute, pdfFile.getCanonicalPath() }
          );
          process.waitFor();
        }
        catch ( Throwable e )
        {
          LOGGER.error( e.getMessage(), e );
        }
      }
    }.start();
  }


  @Override
  public void increaseNumberOfDicomStudySpies()
  {
  }

  /**
   * Does nothing here; disposing the viewer is done by closeAll.
   */
  @Override
  public void finish()
  {
  }


  /**
   * Disposes the internal viewer if refresh created one. After an external open or a missing
   * file, viewer is still null.
   */
  @Override
  public void closeAll()
  {
    if ( viewer != null )
    {
      viewer.dispose();
    }
  }

  @Override
  public List<? extends Viewer> getViewers()
  {
    return VectorUtilities.newVector( viewer );
  }

  @Override
  public boolean isOutOfMemory()
  {
    // Always false; this spy keeps no memory state.
    return false;
  }

  @Override public void setDocumentLoadedCallback( DMManager.DocumentLoadedCallback documentLoadedCallback )
  {
    // Replaces any callback taken from dssp; only internal opens that come later use the new one.
    this.documentLoadedCallback = documentLoadedCallback;

  }
}
