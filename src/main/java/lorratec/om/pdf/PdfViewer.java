/*
 * Shows a PDF file in a window tied to a displayed study, and tells registered listeners when the
 * window is closed, iconified or deiconified. Both constructors set the viewer URL before loading
 * the PDF. finish and forceFinish both notify the finish listeners and then drop every listener,
 * so later events reach no one. finish releases memory only when the superclass agrees to close.
 */
package lorratec.om.pdf;

import java.io.File;

import javax.swing.JRootPane;

import lorratec.awt.PreviewDispositionUpdater.WindowFinishListener;
import lorratec.awt.PreviewDispositionUpdater.WindowPositionListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ViewerURL;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.dicomStudy;

public class PdfViewer extends AbstractPdfViewer
{

  public PdfViewer(DisplayedStudy displayedStudy, File pdfFile)
  {
    super(displayedStudy);
    // The URL is set before the PDF is loaded; the other constructor keeps the same order.
    setURL(buildViewerUrl());
    putPdfInViewer(pdfFile);
  }

  /**
   * Builds the URL from static dicomStudy accessors rather than from displayedStudy, so with an
   * increment of 7 the label reads "<name> me 1 (n°7)", since num is fixed at 1.
   */
  private ViewerURL buildViewerUrl() {
    String inst = dicomStudy.getIncrement() + "";
    int num = 1;
    ViewerURL v = new ViewerURL(
        thisLorratecApplication.getName(),
        dicomStudy.getDmRef().getId(),
        dicomStudy.getId(),
        inst,
        dicomStudy.getDmRef().getName() + " me " + num + " (n°" + inst + ")");

    return v;
  }

  public PdfViewer(DisplayedStudy displayedStudy, File pdfFile, boolean visible)
  {
    super(displayedStudy);
    // Visibility is applied here, before the URL and the PDF are set.
    super.setVisible(visible);
    setURL(buildViewerUrl());
    putPdfInViewer(pdfFile);

  }

  @Override
  public void addWindowFinishListener(WindowFinishListener listener) {
    // Duplicate registrations are ignored, so each listener is notified at most once per event.
    if(!windowFinishListeners.contains(listener)) {
      windowFinishListeners.add(listener);
    }
  }

  @Override
  public void removeWindowFinishListener(WindowFinishListener listener) {
    windowFinishListeners.remove(listener);
  }

  @Override
  public void addWindowPositionListener(WindowPositionListener listener) {
    if(!windowPositionListeners.contains(listener)) {
      windowPositionListeners.add(listener);
    }
  }

  @Override
  public void removeWindowPositionListener(WindowPositionListener listener) {
    windowPositionListeners.remove(listener);
  }

  @Override
  public boolean finish(boolean force) {
    // Listeners are told of the finish before the superclass decides, so they are notified and
    // cleared even when super.finish returns false.
    for (WindowFinishListener windowFinishListener : windowFinishListeners) {
      windowFinishListener.onWindowFinish(this);
    }
    windowFinishListeners.clear();
    windowPositionListeners.clear();

    boolean res = true;
    res = super.finish(force);

    // Memory is released only when the superclass actually finished.
    if(res) {
      cleanMemory();
    }

    return res;
  }

  @Override
  public boolean forceFinish(boolean renumberContinuous)
  {
    // Unlike finish, the superclass runs before the listeners are notified, and the result is
    // always true.
    super.forceFinish(renumberContinuous);
    for (WindowFinishListener windowFinishListener : windowFinishListeners) {
      windowFinishListener.onWindowFinish(this);
    }
    windowFinishListeners.clear();
    windowPositionListeners.clear();

    // Empties both panes, drops the menu bar and installs a fresh root pane, leaving no references
    // to the old Swing components.
    getRootPane().removeAll();
    getContentPane().removeAll();
    setJMenuBar(null);
    setRootPane( new JRootPane());
    return true;
  }

  @Override
  protected void onWindowIconified() {
    // Iconify and deiconify both report a position change to every position listener.
    for (WindowPositionListener windowPositionListener : windowPositionListeners) {
      windowPositionListener.onWindowPositionned(this);
    }
  }

  @Override
  protected void onWindowDeiconified() {
    for (WindowPositionListener windowPositionListener : windowPositionListeners) {
      windowPositionListener.onWindowPositionned(this);
    }
  }
}
