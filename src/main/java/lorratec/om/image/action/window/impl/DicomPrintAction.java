/*
 * Prints the current study to film. A print dialog, the mammo variant when the mammo capability is
 * on, collects options and slices. On OK, a DicomPrint job runs with a progress model tied to the
 * window. Any exception is logged rather than propagated.
 */
package lorratec.om.image.action.window.impl;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import org.slf4j.Logger;

import lorratec.entity.tmr.ControlerProgressModelAdapter;
import lorratec.entity.tmr.tmr;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.dicomprint.DicomPrint;
import lorratec.om.image.dicomprint.ui.component.DicomPrintDialog;
import lorratec.om.image.dicomprint.ui.component.mammo.MammoDicomPrintDialog;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.ProgressModelProgressMonitorAdapter;

@SuppressWarnings("serial")
public class DicomPrintAction extends ImageWindowAction
{
  /** Class LOGGER. */
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  public DicomPrintAction(ImageWindow iw)
  {
    super(iw, "DicomPrint", Language.translate("Film (Print on film)"), "print-dcm_32.png");
    // The shortcut is the platform menu key plus Shift plus P, for example Ctrl+Shift+P on Windows
    // or Cmd+Shift+P on macOS.
    setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | java.awt.Event.SHIFT_MASK));
  }

  public void actionPerformed(ActionEvent event) 
  {
  	try {
	    DicomPrintDialog dlg;
	    if(Capabilities.isMammo()){
	    	dlg = new MammoDicomPrintDialog(getImageWindow());
	    }else {
	    	dlg = new DicomPrintDialog(getImageWindow());
	    }
	    
	    dlg.setVisible(true);
	    
	    if (dlg.isOkResult())
	    {
	      ProgressModel model = new ControlerProgressModelAdapter(getImageWindow());
	      // No reference to the monitor adapter is kept; it is created around the same model that
	      // is later passed to DicomPrint.
	      new ProgressModelProgressMonitorAdapter(model);
	      // The image ratio is read from the window at confirmation time, together with the
	      // dialog's options and selected slices.
	      DicomPrint dicomPrint = new DicomPrint(dlg.getOptions(), getImageWindow().getCurrentDisplayedStudy(), dlg.getSlicesToPrint(), getImageWindow(), model, getImageWindow().getImageRatioToPrint());
	      dicomPrint.print();
	    }
    } catch(Exception e) {
    	LOGGER.error(e.getMessage(), e);
    }
  }
  
  public boolean isValid() 
  {
  	// dicomPermission defaults to false, so printing stays hidden unless the property is set.
  	return tmr.isTmrHE() && thisLorratecApplication.getBooleanProperty("dicomPermission", false);
  }
  
  public boolean isActionEnabled() 
  {
    return getImageWindow().isDecompressionFinished();
  }
}
