/*
 * Lets the user pick a directory and exports the window's video into it on a new thread, so the
 * Swing event thread stays free while the save runs.
 */
package telvetro.video2.actions;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;

import lorratec.om.image.action.window.impl.ImageWindowAction;
import lorratec.util.Language;

import telvetro.video2.gui.VideoImageWindow;

public class SaveVideoAsAction extends ImageWindowAction {
  
  /**
   * Static, so the last chosen directory is shared by all instances and opens the next chooser;
   * while it is null, the chooser starts at its default directory.
   */
  private static File        lastExportPath  = null;
  private static final long  serialVersionUID   = 1L;
  
  
  VideoImageWindow videoImageWindow;

  public SaveVideoAsAction(VideoImageWindow iw) {
    super(iw, "SaveVideoAs", Language.translate("Save video as") + " ...");
    this.videoImageWindow = iw;
  }

  public void actionPerformed( ActionEvent event ) {
    JFileChooser fc = new JFileChooser( lastExportPath );

    fc.setDialogTitle( Language.translate( "Select directory to export document to" ) );
    fc.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
    
    int returnVal = fc.showSaveDialog( videoImageWindow );
    
    if ( returnVal == JFileChooser.APPROVE_OPTION ){
      final File destinationFile = fc.getSelectedFile();
      lastExportPath = destinationFile;
      
      new Thread(new Runnable() {  
          public void run() {
            videoImageWindow.saveVideoAs( destinationFile );
          }
        }).start();
    }
  }

}
