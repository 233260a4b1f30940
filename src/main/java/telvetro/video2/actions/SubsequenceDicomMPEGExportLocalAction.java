/*
 * Turns an exported MPEG subsequence into a DICOM file. After the parent writes the subsequence,
 * patient and study fields are taken from the first image's DICOM header and gaps are filled from
 * the open study. The user then reviews these fields in a demographics dialog, and the MPEG is
 * converted to a file at the same path with a .dcm extension. The intermediate file is deleted
 * afterwards in every case.
 */
package telvetro.video2.actions;

import java.io.File;

import lorratec.awt.ChangeDemographicsDialog;
import lorratec.om.image.dicomStudy;
import lorratec.util.ProgressModel;
import lorratec.worklist.WkObject;

import telvetro.video2.gui.VideoControlsPanel;
import telvetro.video2.launchers.TMAbstractVideoController;
import telvetro.video2.utils.MpegWko2Dcm;

public class SubsequenceDicomMPEGExportLocalAction extends
                                                  SubsequenceMPEGExportLocalAction {

  private static final long serialVersionUID = 1L;

  public SubsequenceDicomMPEGExportLocalAction(TMAbstractVideoController tmAbstractLauncher,
                                           VideoControlsPanel imageControlsPanel) {
    super(tmAbstractLauncher, imageControlsPanel);
  }

  @Override
  protected void processGeneratedSubsequence(File subsequence, ProgressModel aProgressModel) {
    // The study must hold at least one data entry, since the header is read from index 0.
    WkObject wko = WkObject.createWkObjectFromDicomHeader( imageControlsPanel.getVideoImageWindow().getDicomStudy().getData().get( 0 ).dh );
    wko = fillWkObjectFromDicomStudy(wko, imageControlsPanel.getVideoImageWindow().getDicomStudy());
    // A null result from the dialog skips the conversion, but the MPEG is still deleted below.
    if (wko != null) {
      aProgressModel.setValue(90);
      // The new name drops the last four characters of the path, so /tmp/clip.mpg becomes
      // /tmp/clip.dcm; this relies on a three-letter extension.
      MpegWko2Dcm.convert2dcm(subsequence,
                              new File(subsequence.getAbsolutePath().substring( 0, subsequence.getAbsolutePath().length() - 4 ) + ".dcm" ),
                              wko);
    }
    subsequence.delete();
 
  }
 
  private WkObject fillWkObjectFromDicomStudy(WkObject wko, dicomStudy ds) {
    // Only null fields are filled, so values from the header always take precedence over the
    // study's values.
    if ( (wko.getPatientName() == null) )
      wko.setPatientName( ds.getPatient().getName() );

    if (wko.getPersonIdentifiers() == null) {
      wko.setPersonIdentifiers( ds.getPatient().getPersonIdentifiers() );
    }
    if (wko.getPatientBirthdateCalendar() == null) {
      wko.setPatientBirthdate( ds.getPatient().getBirthDate() );
    }
    if (wko.getPatientSex() == null) {
      wko.setPatientSex( ds.getPatient().getSex() );
    }
    if (wko.getPatientBirthPlace() == null) {
      wko.setPatientBirthPlace( ds.getPatient().getBirthPlace() );
    }
    if (wko.getDescription() == null) {
      wko.setDescription( ds.getDescription() );
    }
    if (wko.getModality() == null) {
      wko.setModality( ds.getModality() );
    }

    ChangeDemographicsDialog demoDialog = new ChangeDemographicsDialog(getVideoController().getImageWindow());
    
    demoDialog.setAdditionalDisplayedProperties(new int[] {7, 8});
        
    demoDialog.fillFromWkObject( wko );
    demoDialog.setVisible( true );
    
    // Returns whatever the dialog yields once the user closes it; the caller treats a null result
    // as nothing to convert.
    return demoDialog.getWorkListObject();
  
  }
}
