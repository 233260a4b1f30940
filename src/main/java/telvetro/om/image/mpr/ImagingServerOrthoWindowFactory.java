/*
 * Extension that opens a dm document for a displayed study, given a document-loaded callback and
 * the documents manager window.
 */
package telvetro.om.image.mpr;

import lorratec.entity.tmr.DMManager;
import lorratec.extension.Extension;
import lorratec.om.dm;
import lorratec.om.image.DisplayedStudy;
import lorratec.util.Controlable;

public interface ImagingServerOrthoWindowFactory extends Extension {
	public dm openDocument(DisplayedStudy displayedStudy, DMManager.DocumentLoadedCallback documentLoadedCallback, Controlable documentsManagerWindow);
	
}
