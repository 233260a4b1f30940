/*
 * Builds the tree label of one media item by joining configured property columns with " - ".
 * initFromConfigFile fills the static contentList shared by all instances and must run first,
 * because toString reads it without a null check. Each instance looks up its element header in
 * TMPCGUI.headersHash by the media item's element id. toString then reads each column either from
 * that header or from the media item itself.
 */
package lorratec.entity.tmpc;

import java.util.Vector;

import javax.swing.JFrame;

import lorratec.awt.ViewerManager;
import lorratec.db.basicElHeader;
import lorratec.entity.tmp.MediaItem;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.ArrayUtilities;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.PropertiesObjects;

public class TreeItemMediaItem {

	/**
	 * Shared list of int arrays, one per displayed column; null until initFromConfigFile runs, and
	 * also when the configured value cannot be parsed.
	 */
	private static Vector contentList=null;
	private MediaItem mediaItem=null;
	private basicElHeader bel = null;
	private boolean severalPatients = false;

	public TreeItemMediaItem(MediaItem theMediaItem, boolean isSeveralPatients) {
		mediaItem=theMediaItem;
		severalPatients = isSeveralPatients;
		// Stays null when the hash holds no header for the id; columns read from the header then
		// fail, and toString logs them.
		bel=(basicElHeader)TMPCGUI.headersHash.get(mediaItem.getElementID());
	}

	@Override
	protected void finalize() throws Throwable {
		bel = null;
		super.finalize();
	}
	
	public basicElHeader getElement() { return bel; }
	public MediaItem getMediaItem() { return mediaItem; }

	public static void initFromConfigFile() {
		String errorString=null;

		contentList=PropertiesObjects.getPropertiesFromList(thisLorratecApplication.getProperties("contentMediaItemTree"), 1);
		if(contentList==null) {
			errorString="The content list of the media items tree contains incorrect values";
		}
	
		// Put a dialog if there is an error
		if(errorString!=null) {
			System_Out_Display.addSaveError("TreeItemMediaItem.initFromConfigFile: "+errorString);
			LorratecDialog.dialog(Language.translate("Configuration error"),
								Language.translate("There is an error in your configuration.")+":\n"+errorString+"\n"+Language.translate("Your application could become unstable if you don't correct this."),
								Language.translate("OK"),
								null,
								(JFrame)ViewerManager.getReferenceBrowser(),
								LorratecDialog.ICON_ERROR
			);

		}			
	}

	/**
	 * Return the string of the Item
	 */
	@Override
	public String toString() {
		if(mediaItem==null) return "";
	
		StringBuilder sb=new StringBuilder();
		int[] property=null;
		int position=0;
		
		for(int i=0;i<contentList.size();i++) {
			try {
				// The separator is added before the value is read, so a column that fails still
				// leaves its " - " in the text.
				if(i>0) { sb.append(" - "); }
				
				property=(int [])contentList.elementAt(i);
			
				// when the first value is 1, the property itself starts at position 1
				if(property[0]==1) {
					if(property.length>1) {
						position=1;
					} else {
						// A lone {1} has no property to read; the exception is logged by the catch
						// below and the loop goes on.
						throw new PropertiesException("TableModelPatient", property);
					}
				} else {
					position=0;
				}
				// With column {1, 107} position is 1, 107 matches and "exam " is prefixed to the
				// header's value; with column {2, 107} position is 0, the check sees 2, so there
				// is no prefix and the value comes from the media item.
				if(property[position]==107) {
					sb.append(Language.translate("exam")+" ");
				}
			
				// Columns whose first value is neither 1 nor 2 add nothing but their separator.
				if(property[0]==1) {
					sb.append(bel.getPropertyValue(property, 1));
				} else if(property[0]==2) {
					sb.append(mediaItem.getPropertyValue(property, 1));
				}
			}
			catch(Exception ee) {
				System_Out_Display.addSaveError("TreeItemMediaItem.toString: column("+i+"), property = ["+ArrayUtilities.intArrayToString(property)+": "+ee.toString());
			}
		}
		
		if(severalPatients) {
			try {
				String patientName =  mediaItem.getPropertyValue(new int[] {1, 106, 101}, 0).toString();
				sb.append(" - ").append(patientName);
			} catch (PropertiesException e) {
			} catch (NullPointerException e) {}
		}

		return sb.toString();
	}
}
