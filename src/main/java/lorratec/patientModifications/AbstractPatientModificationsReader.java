package lorratec.patientModifications;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import lorratec.util.FileUtilities;
import lorratec.util.XmlUtilities;

public abstract class AbstractPatientModificationsReader {
	/**
	 * the logger
	 */
	private static final Logger LOGGER  = LoggerFactory.getInstance().getDefaultLogger();
	/** list of currently read object URLs: to check whether something has already been read */
	protected Hashtable objectURLs = new Hashtable();

    abstract public void initialise(XmlUtilities config, Element listeners) ;

    /**
     * Fills a table with the list of different things to edit
     * @param model standard model on which the editing deals with the table models
     */
    abstract public void fillTableModel(DefaultTableModel model);

    /**
     * Allows to check the values and to return the modifications
     * @return Vector of edited PM_ObjectURL
     */
    abstract public Vector checkNewInfo();

	protected String readStringFromNode(XmlUtilities config,
			Element listeners,
			String requestedNodeName,
			boolean isMandatory)
	throws XmlUtilities.XMLParsingException {
		Vector v = config.GetChildNodesByTagName(listeners,requestedNodeName);
		// Zero matches are accepted only for an optional node; more than one match is always an
		// error.
		if((v.size()>1) || (isMandatory && v.isEmpty())) {
			throw  new XmlUtilities.XMLParsingException(config.getFile(),listeners.getNodeName() + ": One <" + requestedNodeName + "> must be defined");
		}
		if (v.size() == 1) {
		return config.getElementCData((Element)(v.firstElement()));
		}
		// Null means an optional node is absent.
		return null;
	}

	/**
	 * Method which allows to move the files from one directory to another and to filter those that have to be moved
	 * @param filter FilenameFilter 
	 * @param inputDirName name of the input directory
	 * @param destDirName name of the destination directory
	 * @return the number of files that have been moved (-1 for an error)
	 */
	protected int moveFiles(FilenameFilter filter, 
			String inputDirName, 
			String destDirName) {
		File inputDir = new File(inputDirName);
		if (!inputDir.exists()) {
			LOGGER.error("Impossible to find input directory [" + inputDirName + "]");
			return -1;
		}
		File destDir = new File(destDirName);
		if (!destDir.exists()) {
			LOGGER.error("Impossible to find destination directory [" + destDirName + "]");
			return -1;
		}
		String[] newOne;
		// 1. list
		if (filter == null) {
			// A null filter moves every entry in the directory, subdirectories included.
			newOne = inputDir.list();
		} else {
			newOne = inputDir.list(filter);
		}
		// not a directory or not readable
		if (newOne == null) {
			LOGGER.error("Impossible to list input directory [" + inputDirName + "]");
			return -1;
		}
		if (newOne.length == 0) {
			LOGGER.info("Nothing new to move from [" + inputDirName + "]");
			return 0;
		}

		int counter = 0;
		String origName = null;
		String destName = null;
		// A file that fails to move is logged and skipped, so the count returned can be lower than
		// the number listed.
		for (int i=0;i < newOne.length;i++) {
			origName = inputDirName + File.separator + newOne[i];
			destName = destDirName + File.separator +newOne[i];
			if (!FileUtilities.moveFile(origName,destName)) {
				LOGGER.error("Impossible to move [" + newOne[i] + "]");
			} else {
				counter++;
			}
		}
		return counter;
	}
	
	/**
	 * Method which allows to remove an object to the inner tables used for the processing
	 * must be redefined in order to remove hashtables of classes inherited from PM_ObjectURL
	 * @param pmo PM_Object to remove
	 * @return true if it can be deleted (i.e., if it is not used anymore
	 */
	public boolean removeFromTables(PM_ObjectURL pmo) {
		if (pmo == null) {
			return false;
		}
		// 1. It has to be used
		if (pmo.getObjectURL() != null) {
			// This assumes the URL was registered by the reader; an unknown URL makes get return
			// null and the unboxing throws.
			int number = ((Integer)objectURLs.get(pmo.getObjectURL())).intValue();
			// With several users left, only the count drops and the object must be kept. The last
			// user removes the entry and allows deletion.
			if (number > 1) {
				objectURLs.put(pmo.getObjectURL(),Integer.valueOf(number - 1));
				return false;
			} else {
				objectURLs.remove(pmo.getObjectURL());
				return true;
			}
		}

		// An object without a URL is never tracked, so it is reported as not deletable.
		return false;
	}
		
	
	/**
	 * Method which extract the string associated to a tagName or to the concatenation of tagName
	 * @param xml the XmlDocument
	 * @param name tagname or concatenation of tagName (node1.node2 will take node2 under node 1)
	 * @throws XmlUtilities.XMLParsingException
	 * @return the value of the node
	 */
    protected String findNodeValue(XmlUtilities xml, String name) 
    throws XmlUtilities.XMLParsingException       {
		Element e = findNode(xml, name);
		if (e == null) {
			return null;
		}
		return xml.getElementCData(e);
    }

    
    /**
     * Method which extract the node associated to a tagName or to the concatenation of tagName
     * @param xml the XmlDocument
     * @param name tagname or concatenation of tagName (node1.node2 will take node2 under node 1)
     * @throws XmlUtilities.XMLParsingException
     * @return the searched node
     */
    protected Element findNode(XmlUtilities xml, String name)  
    throws XmlUtilities.XMLParsingException {
        StringTokenizer st = new StringTokenizer(name,".");
        String t = null;
        Element e = xml.getDocumentElement();
        NodeList n = null;

        // An empty name or a name made only of dots has no tokens and yields null.
        if (!st.hasMoreTokens()) {
            return null;
        }
        t = st.nextToken();
        // The first token must name the root element itself, so "root.a.b" looks for a under root,
        // then b under a.
        if (!e.getNodeName().equals(t)) {
            return null;
        }
        while (st.hasMoreTokens()) {
            t = st.nextToken();
            n = e.getElementsByTagName(t);
            // getElementsByTagName searches all descendants, not only direct children, and more
            // than one match gives null instead of picking one.
            if (n.getLength() == 1) {
                e = (Element)n.item(0);
            } else {
                return null;
            }
        }
        return e;

    }

}
