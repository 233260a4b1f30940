/*
 * Status-bar label that shows, for one DicomStudyViewer, the colour pattern a displayed preview
 * frame assigns to the viewer's study, and hides itself when there is none. It computes the icon
 * at construction and again after each PreviewFrameManagerEvent from PreviewFramesManager.
 */
package lorratec.om.image.previewer;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import lorratec.db.DocMM;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.dicomStudy;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

/**
 * This class make sure that the color icon showed in the study viewer footer is the same shown in the previewer
 */
public class PreviewFrameStatusBarIcon extends JLabel implements IEventListener {

  private final DicomStudyViewer studyViewer;

  public PreviewFrameStatusBarIcon(DicomStudyViewer studyViewer) {
    this.studyViewer = studyViewer;
    updateIcon();
    PreviewFramesManager.getInstance().addEventListener(new WeakEventListener(this));
  }

  void updateIcon() {

    // get the color to use for this window
    PreviewPatternIcon patternIcon = getPatternIcon();
    if (patternIcon != null) {
      // Matches the icon background to the label's own background before showing it.
      patternIcon.setBackgroundColor(getBackground());
      setIcon(patternIcon);
      setToolTipText(Language
          .translate("This color tag refers to the same color shown in the previewer. Each color represents a different study"));
      this.setVisible(true);
    } else
      this.setVisible(false);
  }

  private dicomStudy getDicomStudy() {
    return studyViewer.getDicomStudy();
  }

  private PreviewPatternIcon getPatternIcon() {
    // the dicom study may not be initialized
    if (getDicomStudy() != null) {

      DocMM dmRef = getDicomStudy().getDmRef();
      if (dmRef != null) {
        // The first displayed frame with a pattern for this DocMM id wins; no study, no DocMM or
        // no match returns null and hides the label.
        for (PreviewFrame pf : PreviewFramesManager.getInstance().getListOfDisplayedPreviewFrames()) {
          final PatientStudyPattern colorTag = pf.getColorPatternForDocMM(dmRef.getId());
          if (colorTag != null) {
            return new PreviewPatternIcon(colorTag, 20, 20);
          }
        }
      }
    }

    return null;
  }

  @Override
  public void eventReceived(Event event) {
    if (event instanceof PreviewFramesManager.PreviewFrameManagerEvent) {
      // Deferred with invokeLater so the label is updated on the Swing event thread, whatever
      // thread sends the event.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          updateIcon();
        }
      });
    }

  }

}
