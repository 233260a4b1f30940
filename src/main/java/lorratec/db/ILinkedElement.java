package lorratec.db;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;

import lorratec.entity.tmr.BorneGUI;

/**
 * base class to manage links between elements. Links may be established using document id or 
 * element id, and actions can be deferred on the linked element using a listener. This listener
 * is implemented by the implementor of this class (this is an implementation of the application
 * of the visitor design pattern to element links)<br><br>
 * Instances of links are only means to connect elements in a document.
 * 
 */
public abstract class ILinkedElement extends TMSerialiser
{
    // ---------------------------------------------- I/O methods ---------------------------------
    
    static final long serialVersionUID = 654321L;
    
    /**
     * getter for element Id
     * @return the id
     */
    public abstract String getElId();
    
    /**
     * getter for doc Id
     * @return the id
     */
    public abstract String getDocId();
    
    /**
     * getter for linked element
     * @return the linked Element
     */
    public abstract LinkedElementList getLinkedElements();
    
    /**
     * setter for element id
     * @param elId the id of the linked element
     */
    public abstract void setElId(String elId);

    /**
     * setter for doc id
     * @param docId id the dcoument
     */
    public abstract void setDocId(String docId);
    
    /**
     * setter for linked elements
     * @param linkedElMMs linked elements
     */
    public abstract void setLinkedElements(LinkedElementList linkedElMMs);
   
    /**
     * writes the link into the OOS
     * @param oos the data stream
     * @param streamingMethod the streaming method
     * @throws Exception
     */
    public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws Exception
    {
        // Write TAG for start of linked element
        oos.writeObject(new TAG("sLElId"));
        
        // write linked element & doc IDs
        oos.writeObject(getElId());
        // The write order is start tag, element id, document id, linked list, end tag. fillFromOIS
        // reads in the same order, so a change to one must be matched in the other.
        oos.writeObject(getDocId());
        
        // write linked elements
        getLinkedElements().writeToOOS(oos, streamingMethod);
        
        // Write TAG for end of linked element
        oos.writeObject(new TAG("eLElId"));
    }
    
    /**
     * reads the content of a link from a stream, and returns a new instance of such
     * @param ois the data stream
     * @param version the stream version (4 or 5)
     * @param streamingMethod the streaming method
     * @return the LinkedElementId
     * @throws Exception
     */
    public static LinkedElementId fillFromOIS (ObjectInputStream ois, String version, int streamingMethod) throws Exception
    {
        // A non-numeric version throws NumberFormatException before anything is read.
        int versionInt = Integer.valueOf(version).intValue();
        if (versionInt!=4 && versionInt!=5)
        {
            throw new Exception("LinkedElMM.fillFromOIS: invalid version ["+version+"]");
        }
        
        Object obj=null;
        LinkedElementId link=null;
        String elId=null;
        String docId=null;
        
        try
        {
            // seek for the start TAG
            seek(ois, "sLElId");
            // Get the rest
            String tag = "eLElId";
            // element & doc ids
            obj=getNextObject(ois, tag);
            // Both ids may be null. The cast fails if the stream holds another type at this
            // position.
            elId=(String)obj;
            obj=getNextObject(ois, tag);
            docId=(String)obj;
            
            // The new link starts with an empty list, which is then filled from the stream.
            link = new LinkedElementId(elId, docId);
            
            // linked element list
            link.getLinkedElements().fillFromOIS(ois, version, streamingMethod, tag);
            
            // look for ending TAG
            seek(ois, tag);
        }
        catch (EOFException | OptionalDataException eof)
        {
            // A stream that ends, or holds primitive data, before the tags are found is reported
            // as ClassNotFoundException.
            throw new ClassNotFoundException("TAG [LElId] not found in input stream");
        }
        catch (EndTAGException eTag){}
        // When EndTAGException is raised, the link built so far is returned. It is null if the
        // exception came before both ids were read.
        return link;
    }
    
    // ---------------------------------------------- private methods -----------------------------
    
    /**
     * tells if the element is an element linked by this object
     * @param elem the element
     * @return true if the link concerns the element, false otherwise
     */
    protected boolean link(ElMM elem)
    {
        // A null id never matches, even when the element's id is also null.
        if (getElId()!=null)
        {
            return getElId().equals(elem.getId());
        }
        return false;
    }
    
    /**
     * tells if the document is a document linked by this object
     * @param doc the document
     * @return true if the link concerns the document, false otherwise
     */
    protected boolean link(DocMM doc)
    {
        if (getDocId()!=null)
        {
            return getDocId().equals(doc.getId());
        }
        return false;
    }
    
    /**
     * gets the header of the linked element
     * @param bg the BorneGUI where the elemement is resident
     * @return the header
     */
    protected ElMM getHeader(BorneGUI bg)
    {
        // The lookup uses only the element id, and the document id plays no part.
        return bg.getElMMfromElId(getElId());
    }
    
    // ---------------------------------------------- actions' processing -------------------------
    
    /**
     * executes an action on the DocMM 
     * @param action to launch on the DocMM
     * @param linksFirst whether links are processed first
     * @param onUninit to be launched on uninitialized doc/elements or not
     * @return true if the processing went fine, false otherwise
     */
    protected abstract boolean processDoc(DocMM.ActionOnDocMM action, boolean linksFirst, boolean onUninit);
    
    /**
     * executes an action on the ElMM 
     * @param action to launch on the ElMM
     * @param linksFirst whether links are processed first
     * @param onUninit to be launched on uninitialized doc/elements or not
     * @return true if the processing went fine, false otherwise
     */
    protected abstract boolean processElem(ElMM.ActionOnElMM action, boolean linksFirst, boolean onUninit);
    
}
