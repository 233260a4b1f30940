package lorratec.entity.tmpc;

import java.util.Vector;

import javax.swing.JFrame;

import lorratec.awt.ViewerManager;
import lorratec.entity.tmp.Media;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.ArrayUtilities;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.properties.PropertiesObjects;

/**
 * This class encapsulates the medias in the TMPC tree, so that only short 
 * messages are displayed. 
 */ 

public class TreeItemMedia {
  
  /**
   * List of the properties of the media that must be displayed in the tree table.
   */
   
  private static Vector contentList = null; 
  
  /**
   * The media of this tree item.
   */
  
  private Media media = null;

  /**
   * Constructor. Does nothing else than set the internal reference to the passed parameter.
   * 
   * @param theMedia The media of this tree item.
   */
   
  public TreeItemMedia(Media theMedia) {
    this.media = theMedia;
  }
  
  /**
   * Sets the property in which the organization of the medias in the tree view is stored. 
   */
   
  public static void initFromConfigFile() {
    String errorString = null;
    
    // Each entry is expected to be an int[] property path, which toString passes to
    // getFormattedPropertyValue.
    contentList = PropertiesObjects.getPropertiesFromList(thisLorratecApplication.getProperties("contentMediaTree"), 2);
    // A bad configuration leaves contentList null; the error is reported but not recovered from.
    if (contentList==null) errorString = "The content list of the medias tree contains incorrect values";
    
    if (errorString!=null) {
      System_Out_Display.addSaveError("TreeItemMedia.initFromConfigFile: "+errorString);
      LorratecDialog.dialog(Language.translate("Configuration error"), Language.translate("There is an error in your configuration.")+":\n"+errorString+
                           "\n"+Language.translate("Your application could become unstable if you don't correct this."), Language.translate("OK"), null, 
                           (JFrame)ViewerManager.getReferenceBrowser(), LorratecDialog.ICON_ERROR);
    }
  }

  /**
   * This method returns a short message of the contained media object.
   * 
   * @return The media content initialized previously.
   */
  
  public String toString() {
    String s = "";
    if (media==null) return s;
    // initFromConfigFile must have succeeded before this runs; otherwise contentList is null and
    // this loop throws. A property that fails to format is logged and skipped, so the label still
    // shows the remaining properties, each followed by a space.
    for (int i=0; i<contentList.size(); i++) { 
      try { s += media.getFormattedPropertyValue((int[])contentList.elementAt(i), 0)+" "; }
      catch (Exception ee) { System_Out_Display.addSaveError("TreeItemMedia.toString: column("+i+"), property = ["+ArrayUtilities.intArrayToString((int[])contentList.elementAt(i))+": "+ee.toString()); }
    }
    return s;
  }
 
  /**
   * Returns the media object of this TreeItemMedia.
   * 
   * @return The Media of this object.
   */ 
   
  public Media getMedia() {
    return media;
  }
}
