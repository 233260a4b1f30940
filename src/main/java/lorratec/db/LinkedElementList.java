package lorratec.db;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import lorratec.awt.ViewerManager;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserInterface;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Controler;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;

/**A list of linked ILinkedElement (LinkedElement or LinkedElementId)<br>
The list is two level:<br>
LinkedElementIds are uninitialised links while LinkedElements are initialised links.<br>
Uninitalised links are simple representation of a link: (Id of the elem, id of the doc)<br>
while initialised links contain all the informations about the linked doc.<br>
When you are using a linked element you have to check if its initialised order to ensure that
all necessary informations are present (the list of linked elements will be probably empty)<br>
*/
public class LinkedElementList extends TMSerialiser {

	/**Lock used while waiting for the linked elements to be loaded; null when nobody waits.*/
	private transient Object synchroLoadElements = null;

	/**Lock used while waiting for the headers of the linked elements to be loaded; null when nobody waits.
	@see #synchroLoadElements*/
	private transient Object synchroLoadHeaders = null;

	public LinkedElementList() {
	}

	/**Copies the links of original, all as uninitialised links.*/
	public LinkedElementList(LinkedElementList original) {
		if (original == null) {
			return;
		}
		// Each source array is a snapshot taken by a getter, so the loops never see later changes
		// to original's vectors.
		LinkedElement[] init = original.getInitialisedElements();
		for (LinkedElement anInit : init) {
			// Initialised links are reduced to their ids here, so the copy never holds initialised
			// links and must be loaded again.
			this.addUninitialisedElement(new LinkedElementId(anInit));
		}
		LinkedElementId[] uninit = original.getUninitialisedElements();
		for (LinkedElementId anUninit : uninit) {
			this.addUninitialisedElement(new LinkedElementId(anUninit));
		}
	}

	/**Method used to simplify the generic process: initialised links followed by uninitialised ones.*/
	ILinkedElement[] getElements() {
		ILinkedElement[] init = getInitialisedElements();
		ILinkedElement[] uninit = getUninitialisedElements();
		// Initialised links come first and uninitialised ones after; serialisation and the
		// recursive id collectors rely on this order.
		ILinkedElement[] result = new ILinkedElement[init.length + uninit.length];
		for (int i = 0; i < init.length; i++) {
			result[i] = init[i];
		}

		for (int i = 0; i < uninit.length; i++) {
			result[init.length + i] = uninit[i];
		}
		return result;
	}
	private Vector<LinkedElement> initialisedElements = new Vector<LinkedElement>();
	private Vector<LinkedElementId> uninitialisedElements = new Vector<LinkedElementId>();

	public LinkedElement[] getInitialisedElements() {
		LinkedElement[] result = new LinkedElement[initialisedElements.size()];
		for (int i = 0; i < initialisedElements.size(); i++) {
			result[i] = initialisedElements.elementAt(i);
		}
		return result;
	}

	public LinkedElementId[] getUninitialisedElements() {
		LinkedElementId[] result = new LinkedElementId[uninitialisedElements.size()];
		for (int i = 0; i < uninitialisedElements.size(); i++) {
			result[i] = uninitialisedElements.elementAt(i);
		}
		return result;
	}

	/**@return true if this Id is an Id of an uninitialised linked element of this list
	@see #addInitialisedElement
	@see #removeInitialisedElement
	@see #getInitialisedElements*/
	public boolean hasUninitialisedElement(String elId) {
		for (int i = 0; i < uninitialisedElements.size(); i++) {
			LinkedElementId link = uninitialisedElements.elementAt(i);
			if (link.getElId().equals(elId)) {
				return true;
			}
		}

		return false;
	}

	/**@return all the uninitialised elements which are present: in the element themselves and the linkedElements of the elements
	Used to discover the link which are waiting a full load.
	*/
	public Vector getAllUninitialisedElements() {
		LinkedElementId[] myUninit = getUninitialisedElements();
		Vector all = VectorUtilities.toVector(myUninit);
		LinkedElement[] myInit = getInitialisedElements();
		for (int i = 0; i < myInit.length; i++) {
			all.addAll(myInit[i].getLinkedElements().getAllUninitialisedElements());
		}

		return all;
	}

	/**
	@see #addInitialisedElement
	@see #addUninitialisedElement
	@see #removeInitialisedElement
	@see #getInitialisedElements*/
	public void addLinkedElement(String elId, String docId) {
		LinkedElementId link = new LinkedElementId(elId, docId);
		this.addUninitialisedElement(link);
	}

	/**@see #addLinkedElement*/
	void addLinkedElement(ElMM elem) {
		LinkedElement link = new LinkedElement(elem);
		this.addInitialisedElement(link);
	}

	public void addInitialisedElement(LinkedElement link) {
		boolean alreadyIn = false;
		LinkedElement[] init = this.getInitialisedElements();
		for (int i = 0; i < init.length; i++) {
			// Only the element id counts for duplicates; a second link with the same id but
			// another doc id is dropped silently.
			if (init[i].getElId().equals(link.getElId())) {
				alreadyIn = true;
				break;
			}
		}

		if (!alreadyIn) {
			initialisedElements.addElement(link);
			// An id lives in at most one of the two vectors: adding it as initialised removes any
			// uninitialised twin.
			this.removeUninitialisedElement(link.getElId());
		}
	}

	public void addUninitialisedElement(LinkedElementId link) {
		boolean alreadyIn = false;
		LinkedElementId[] uninit = this.getUninitialisedElements();
		for (int i = 0; i < uninit.length; i++) {
			if (uninit[i].getElId().equals(link.getElId())) {
				alreadyIn = true;
				break;
			}
		}

		if (!alreadyIn) {
			uninitialisedElements.addElement(link);
			// Symmetric rule: demoting an id to uninitialised removes the initialised version, so
			// a link can lose its loaded data.
			this.removeInitialisedElement(link.getElId());
		}
	}
	private boolean removeInitialisedElement(String elId) {
		LinkedElement[] init = this.getInitialisedElements();
		for (int i = 0; i < init.length; i++) {
			String tempElId = init[i].getElId();
			// An initialised link whose id is still null is skipped instead of throwing, unlike
			// the uninitialised search.
			if (tempElId != null && tempElId.equals(elId)) { //problem ID uninitialised
				this.removeInitialisedElement(init[i]);
				return true;
			}
		}

		return false;
	}

	private boolean removeUninitialisedElement(String elId) {
		LinkedElementId[] uninit = this.getUninitialisedElements();
		for (int i = 0; i < uninit.length; i++) {
			if (uninit[i].getElId().equals(elId)) {
				this.removeUninitialisedElement(uninit[i]);
				return true;
			}
		}

		return false;
	}

	public void removeInitialisedElement(LinkedElement link) {
		initialisedElements.removeElement(link);
	}

	void removeUninitialisedElement(LinkedElementId link) {
		uninitialisedElements.removeElement(link);
	}

	public boolean hasLinks() {
		return getElements().length > 0;
	}

	public boolean hasUninitialisedLinks() {
		return getUninitialisedElements().length > 0;
	}

	public boolean hasInitialisedLinks() {
		return getInitialisedElements().length > 0;
	}

	/**Writes the number of links followed by each link.*/
	public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws Exception {
		ILinkedElement[] links = getElements();
		// The count goes out as a boxed Integer object, and fillFromOIS reads it back with
		// getNextObject and a cast, so both sides must keep this form.
		oos.writeObject(new Integer(links.length));
		for (ILinkedElement link : links) {
			link.writeToOOS(oos, streamingMethod);
		}
	}

	/**Fills with uninitialised linked elements.*/
	public void fillFromOIS(ObjectInputStream ois, String version, int streamingMethod, String tag) throws Exception {
		int numberOfLinks = 0;
		Object obj = getNextObject(ois, tag);
		// A stream whose next object is not an Integer fails here with a ClassCastException; a
		// count of zero yields no links.
		numberOfLinks = ((Integer) obj).intValue();
		for (int i = 0; i < numberOfLinks; i++) {
			LinkedElementId leid = ILinkedElement.fillFromOIS(ois, version, streamingMethod);
			// Every link read from a stream comes back uninitialised, whatever its state was when
			// written.
			this.addUninitialisedElement(leid);
		}
	}

	/**One of the useful methods of the list: retrieve all the Ids of the documents*/
	public Vector getAllDocIds() {
		Vector ids = new Vector();
		ILinkedElement[] elems = getElements();
		for (ILinkedElement elem : elems) {
			ids.addElement(elem.getDocId());
			// The ids of nested links are appended depth first; duplicates are kept, so one doc
			// may appear more than once.
			ids.addAll(elem.getLinkedElements().getAllDocIds());
		}

		return ids;
	}

	/**One of the useful methods of the list: retrieve all the Ids of the elements*/
	public Vector getAllElemIds() {
		Vector ids = new Vector();
		ILinkedElement[] elems = getElements();
		for (ILinkedElement elem : elems) {
			ids.addElement(elem.getElId());
			ids.addAll(elem.getLinkedElements().getAllElemIds());
		}

		return ids;
	}

	public boolean link(DocMM docTo) {
		boolean linkFound = false;
		ILinkedElement[] links = getElements();
		for (ILinkedElement link : links) {
			if (link.link(docTo)) {
				linkFound = true;
			}
			// The recursive call runs for every link, so nested lists are linked even after a
			// match is found.
			linkFound = link.getLinkedElements().link(docTo) || linkFound;
		}

		return linkFound;
	}

	public boolean link(ElMM elemTo) {
		boolean linkFound = false;
		ILinkedElement[] links = getElements();
		for (ILinkedElement link : links) {
			if (link.link(elemTo)) {
				linkFound = true;
			}
			linkFound = link.getLinkedElements().link(elemTo) || linkFound;
		}

		return linkFound;
	}

	/**Requests the headers of the linked elements which are not yet known by the browser.
	@return true if all headers are loaded, false if some are still loading or on error*/
	public boolean loadLinkHeaders(ElMM owner, boolean wait) {
		if (wait) {
			// A fresh lock is created per waiting call; onHeaderLoaded only notifies while this
			// field is non-null.
			this.synchroLoadHeaders = new Object();
		}

		BrowserInterface bi = ViewerManager.getReferenceBrowser();
		if (bi instanceof BorneGUI) {
			BorneGUI bg = (BorneGUI) bi;
			LinkedElementId[] linked = this.getUninitialisedElements();
			Vector stillToLoad = new Vector();
			for (int i = 0; i < linked.length; i++) {
				ElMM elemTo = bg.getElMMfromElId(linked[i].getElId());
				if (elemTo != null) {
					// Headers already known to the browser are handled at once and need no
					// request.
					this.onHeaderLoaded(owner, elemTo);
				} else {
					VectorUtilities.addElementUnique(stillToLoad, linked[i].getDocId());
					// The doc ids of nested links are requested too, so a single round trip can
					// bring in the whole chain.
					VectorUtilities.addUniqueElements(stillToLoad, linked[i].getLinkedElements().getAllDocIds());
				}
			}

			if (!stillToLoad.isEmpty()) {
				// Registering owner before the request lets the browser call back into this list
				// when the docs arrive.
				bg.addElementWaitingForLink(owner);
				bg.setMailboxSummary(stillToLoad, null, null, null); //load docs not headers!!!
				bg.mailboxSummaryFinished(stillToLoad, false);
				if (wait) {
					synchronized (synchroLoadHeaders) {
						try {
							while (!this.areAllHeadersLoaded(bg)) {
								// The one second timeout makes the loop check again even when a
								// notification is missed, so it does not rely only on notifyAll.
								synchroLoadHeaders.wait(1000);
							}

							// Clearing the lock tells onHeaderLoaded that nobody waits any more.
							synchroLoadHeaders = null;
							return true;
						} catch (Exception e) {
							System_Out_Display.addSaveError("LinkedElementList.loadLinkHeaders: " + e);
							return false;
						}
					}
				} else {
					// Without wait the request is only sent; false means the headers are still
					// loading.
					return false;
				}
			}
		}

		synchroLoadHeaders = null;
		return true;
	}

	/**Called to initiate the load of loadedElem, warns the browser that loadedElem is waiting for a load*/
	public boolean loadLinkElement(ElMM owner, ElMM loadedElem) {
		if (owner != null && loadedElem != null) {
			BrowserInterface bi = ViewerManager.getReferenceBrowser();
			if (bi instanceof BorneGUI) {
				BorneGUI bg = (BorneGUI) bi;
				loadedElem.addLinkedFatherId(owner.getId());
				bg.loadLinkedElement(loadedElem);
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**Called locally*/
	public void onHeaderLoaded(ElMM owner, ElMM loadedElem) {
		loadedElem.addLinkedFatherId(owner.getId());
		if (synchroLoadHeaders != null) {
			synchronized (synchroLoadHeaders) {
				synchroLoadHeaders.notifyAll();
			}
		} else if (synchroLoadElements != null) {
			this.loadLinkElement(owner, loadedElem);
		} else {
			// With no lock set this always passes null; subclasses react through the protected
			// overload.
			this.onHeaderLoaded(owner, loadedElem, synchroLoadElements);
		}
	}

	protected void onHeaderLoaded(ElMM owner, ElMM loadedElem, Object synchroLoad) {
	}

	public void onElementLoaded(ElMM owner, ElMM loadedElem) {
		loadedElem.addLinkedFatherId(owner.getId());
		if (synchroLoadElements != null) {
			synchronized (synchroLoadElements) {
				// The element is added under the lock, so the waiting loop checks the vectors only
				// after the insert is done.
				this.addLinkedElement(loadedElem);
				synchroLoadElements.notifyAll();
			}
		} else {
			this.onElementLoaded(owner, loadedElem, synchroLoadElements);
		}
	}

	protected void onElementLoaded(ElMM owner, ElMM loadedElem, Object synchroLoad) {
	}

	/**This method loads a linked element and loads also the linked elements of the recently loaded element (it loads all recursively).
	It uses synchroLoadElements*/
	public boolean loadLinkElements(ElMM owner, boolean wait) {
		if (ViewerManager.getReferenceBrowser() instanceof Controler) {
			Controler bg=(Controler) ViewerManager.getReferenceBrowser();
			bg.setInfoLine(Language.translate("Loading links"),1);
		}
		try {
			if (wait) {
				synchroLoadElements = new Object();
			}

			// Only headers are requested here, without waiting; loading of the full elements then
			// goes on through onHeaderLoaded callbacks.
			loadLinkHeaders(owner, false);
			if (wait) {
				synchronized (synchroLoadElements) {
					System_Out_Display.addMsg("LinkedELementList.loadAll: waiting for synchro");
					// The check covers nested links too, so the wait ends only when the whole tree
					// is initialised; an exception here skips clearing the info line.
					while (!getAllUninitialisedElements().isEmpty()) {
						synchroLoadElements.wait(1000);
						System_Out_Display.addMsg("LinkedELementList.loadAll: ack synchro");
					}

					synchroLoadElements = null;
				}
			}
		} catch (Exception e) {
			System_Out_Display.addSaveError("LinkedElementList.loadAllLinkedElements: " + e);
			return false;
		}
		System_Out_Display.addMsg("LinkedELementList.loadAll: all loaded...");
		if (ViewerManager.getReferenceBrowser() instanceof Controler) {
			Controler bg=(Controler) ViewerManager.getReferenceBrowser();
			bg.setInfoLine("",1);
		}
		return true;
	}

	/**This method is static: it loads all the links and links of links for all the docs of the this vector
	If force=false a dialog is used to ask to the user if he really wants to load the elements (ask only for the first doc).
	returns false if the user refused the load*/
	public static boolean loadLinkElements(Vector docs, boolean force, boolean wait) {
		if (!force) {
			for (int i = 0; i < docs.size(); i++) {
				if (((DocMM) docs.elementAt(i)).hasUninitialisedLinks()) {
					int ans = LorratecDialog.dialog(Language.translate("Load links"), Language.translate("Do you want to load the links of the selected documents?"),
							Language.translate("OK"), Language.translate("Cancel"), thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_QUESTION);
					// Answer 1 means Cancel; the question is asked once, for the first doc with
					// uninitialised links.
					if (ans == 1) {
						return false;
					}
					break;
				}
			}
		}
		for (int i = 0; i < docs.size(); i++) {
			DocMM doc = (DocMM) docs.elementAt(i);
			doc.loadLinkedElements(true, wait);
		}

		return true;
	}

	/**This method is static: it loads the headers of the links for all the elements of all the docs of this list
	If force=false a dialog is used to ask to the user if he really wants to load the links (ask only for the first doc).
	returns false if the user refused the load*/
	public static boolean loadLinkHeaders(List docs, boolean force, boolean wait) {
		if (!force) {
			for (Iterator it = docs.iterator(); it.hasNext();) {

				DocMM doc = (DocMM) it.next();
				if (doc.hasUninitialisedLinks()) {
					int ans = LorratecDialog.dialog(Language.translate("Load links"), Language.translate("Do you want to load the links of the selected documents?"),
							Language.translate("OK"), Language.translate("Cancel"), thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_QUESTION);
					if (ans == 1) {
						return false;
					}
					break;
				}
			}
		}

		for (Iterator it = docs.iterator(); it.hasNext();) {
			DocMM doc = (DocMM) it.next();
			Vector elements = doc.getElementsVector();
			for (int j = 0; j < elements.size(); j++) {
				ElMM elem = (ElMM) elements.elementAt(j);
				elem.getLinkedElements().loadLinkHeaders(elem, wait);
			}
		}

		return true;
	}

	/**@return the linked elements already known by the browser*/
	private Vector getHeaders(BorneGUI bg) {
		Vector result = new Vector();
		ILinkedElement[] linked = this.getElements();
		for (int i = 0; i < linked.length; i++) {
			ElMM elem = bg.getElMMfromElId(linked[i].getElId()); //present?
			if (elem != null) {
				result.addElement(elem);
			}
		}

		return result;
	}

	public boolean areAllHeadersLoaded(BorneGUI bg) {
		// Only counts are compared, so duplicate ids in the lists could make this give a wrong
		// result.
		return this.getHeaders(bg).size() == getElements().length;
	}

	/**Applies action to docMM corresponding to all the  linked elements.*/
	protected boolean processLinkedDocs(DocMM.ActionOnDocMM action, boolean linksFirst, boolean onUninit) {
		boolean result = true;
		ILinkedElement[] links = null;
		// Without onUninit only initialised links are visited; otherwise all links are,
		// initialised first.
		if (onUninit == false) {
			links = this.getInitialisedElements();
		} else {
			links = this.getElements();
		}

		for (ILinkedElement link : links) {
			// Short-circuit: after the first failure the remaining links are not processed.
			result = result && link.processDoc(action, linksFirst, onUninit);
		}

		return result;
	}

	/**Applies action to elemMM corresponding to all the initialised linked elements*/
	protected boolean processLinkedElems(ElMM.ActionOnElMM action, boolean linksFirst, boolean onUninit) {
		boolean result = true;
		LinkedElement[] links = this.getInitialisedElements();
		for (LinkedElement link : links) {
			// Uninitialised links are never visited here, whatever onUninit says; it is only
			// passed down.
			result = result && link.processElem(action, linksFirst, onUninit);
		}

		return result;
	}

	/**Changes the fatherId of all the linked elements*/
	protected void changeFatherId(String oldId, String newId) {
		LinkedElement[] links = this.getInitialisedElements();
		for (LinkedElement link : links) {
			link.getElement().changeLinkedFatherId(oldId, newId);
		}
	}
}
