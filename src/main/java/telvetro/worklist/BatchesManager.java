/*
 * Entry point that builds one BatchManager for each BATCH child of an XML file's root element.
 * Each manager is configured and initialised in document order, and then all of them are started
 * as threads. main fixes the log directory and the file path, and prints any failure, which stops
 * the remaining steps.
 */
package telvetro.worklist;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.Element;

import lorratec.util.XmlUtilities;

public class BatchesManager {

	String logDirectory = null;
	
	public static void main(String[] args) {
		try {
			BatchesManager bm = new BatchesManager();
			bm.logDirectory = "c:";
			bm.loadFromFile("c:\\batches.xml");
			bm.startAll();
		} catch (Throwable exception) {
			exception.printStackTrace();
		}
	}
	
	/**
	 * logDirectory must be set before this runs, because each manager copies it when it is
	 * constructed. Loading stops at the first element that fails, and the managers already added
	 * are kept.
	 */
	private void loadFromFile(String file) 
                                throws IOException, 
                                       XmlUtilities.XMLParsingException {
		XmlUtilities xml = new XmlUtilities(new File(file) , false);
		Element batchElem = xml.getDocumentElement();
		Vector batches = xml.GetChildNodesByTagName(batchElem, "BATCH");
		for (int i=0; i<batches.size(); i++) {
			Element elem = (Element)batches.elementAt(i);
			BatchManager manager = new BatchManager(logDirectory);
			manager.loadFromElement(xml, elem);
			manager.init();
			batchManagers.addElement(manager);
		}
	}
	
	Vector batchManagers = new Vector();
	
	private void startAll() {
		for (int i=0; i<batchManagers.size(); i++) {
			BatchManager manager = (BatchManager)batchManagers.elementAt(i);
			manager.start();
		}
	}

        /**
         * Asks each manager in list order to exit; each one destroys its process and sets the flag
         * its check loop tests.
         */
        private void stopAll() 
        {

            for (int i=0; i<batchManagers.size(); i++) 
            {
			BatchManager manager = (BatchManager)batchManagers.elementAt(i);
			manager.exit();
            }
        }	
}
