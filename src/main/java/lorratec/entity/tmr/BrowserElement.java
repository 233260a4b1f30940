/*
 * Wraps one element header and its document as a browser table row. Property lookups mostly go to
 * the element, and a change of read status fires an event.
 */
package lorratec.entity.tmr;

import java.awt.Image;
import java.util.Vector;

import lorratec.awt.actions.ActionList;
import lorratec.db.DocMM;
import lorratec.db.IIconProvider;
import lorratec.db.basicElHeader;
import lorratec.notes.MessagesPermission;
import lorratec.om.image.ImageUtilities;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;

public class BrowserElement extends BrowserTableObject<BrowserExam> implements IProperties{

	basicElHeader myElement=null;
	DocMM myDocMM=null;
	private boolean isRead = false;
	
	public BrowserElement(DocMM doc, basicElHeader element) {
		super();
		
		myDocMM=doc;
		myElement=element;
	}
	
	public basicElHeader getElement() { return myElement; }

	public String getKey() {
		return getKey(myElement);
	}
	
	/**
	 * A null header gives a null key rather than an exception.
	 */
	public static String getKey(basicElHeader basicElementHeader) {
		if (basicElementHeader == null) {
			return null;
		}
		return basicElementHeader.getId();
	}
	
	public DocMM getDoc() { return myDocMM; }

	/**
	 * Null when the element provides no icon; otherwise the icon bytes are decoded as JPEG.
	 */
	public Image getPreviewImage() {
		if (myElement instanceof IIconProvider) {
			byte[] icon = ((IIconProvider)myElement).getIcon();
			if (icon != null){
				return ImageUtilities.createImageFromJPEGByteArray(icon);
			}
		}
		return null;
	}
	
	
	public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
		// The codes 106 then 100, or 1, 106, 100, give a MultiplePatientIdsCell of the patient's
		// identifiers; a 106 not followed by 100 falls through to the case 1 check. Example: {106,
		// 101} at position 0 fails both checks and goes to the element.
		switch(propertyDescription[position]) { 
			case 106 :
				if (position + 1 < propertyDescription.length && propertyDescription[position+1]==100) {
					return new MultiplePatientIdsCell(this.getElement().getPatient().getPersonIdentifiers());
				}
			case 1:
				if (position + 2 < propertyDescription.length && propertyDescription[position+1] == 106 && propertyDescription[position+2] == 100) {
					return new MultiplePatientIdsCell(this.getElement().getPatient().getPersonIdentifiers());
				}
				break;
			// The element's note count plus the number of note threads left after filtering for
			// the current user.
			case 184 : return getElement().getNotes().size() + MessagesPermission.filterNoteMessageThreadsForCurrentUser(getElement().getNoteMessageThreads()).size();
			case 999 : return new ActionList();
			default:
				break;
		}
		return getElement().getPropertyValue(propertyDescription, position);
	}

	public  String getCategory() {
		return getElement().getCategory();
	}


	public Vector getElements() {
		Vector result = new Vector();
		result.addElement(this);
		return result;
	}

	public boolean getReadStatus() {
		return isRead;
	}
	
	public void setReadStatus(boolean read) {
		// The event fires only on an actual change, so setting the same value twice notifies
		// listeners once.
		if (read != isRead) {
			isRead = read;
			getEventProducer().fireEvent(new BrowserTableObjectChangedEvent(this));
		}
	}

	public boolean isGlobalDummy() {
		return false;
	}
}
