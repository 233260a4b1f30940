package lorratec.db;

import lorratec.awt.ViewerManager;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserInterface;

/**
 * 
 * Class to manage links between elements. Links may be established using document id or
 * element id, and actions can be deferred on the linked element using a listener. This listener
 * is implemented by the implementor of this interface (this is an implementation of the application
 * of the visitor design pattern to element links)<br><br>
 * Instances of links are only means to connect elements in a document.
 * 
 */
public class LinkedElementId extends ILinkedElement
{
    // ---------------------------------------------- static and instance variables -----------------------------------
    
    // the IDs
    private String mElId=null;
    private String mDocId=null;
    /**
     * The list starts empty and is null only if setLinkedElements(null) is called.
     */
    private LinkedElementList linkedElMMs=new LinkedElementList();

    // ---------------------------------------------- constructors ----------------------------------------------------
    
    public LinkedElementId()
    {
    }
    
    /**
     * copy constructor
     * @param link the link to copy
     */
    public LinkedElementId(ILinkedElement link)
    {
        // The ids are copied, and a new LinkedElementList is built from the source's list. A
        // LinkedElement without an element supplies null here.
        setElId(link.getElId());
        setDocId(link.getDocId());
        setLinkedElements(new LinkedElementList(link.getLinkedElements()));
    }
    
    /**
     * The linked list stays empty.
     */
    public LinkedElementId(String elId, String docId)
    {
        mElId=elId;
        mDocId=docId;
    }
    
    // ---------------------------------------------- accessors and mutators ------------------------------------------
    
    /**
     * getter for element Id
     * @return the id
     */
    @Override
    public String getElId()
    {
        return mElId;
    }
    
    /**
     * getter for doc Id
     * @return the id
     */
    @Override
    public String getDocId()
    {
        return mDocId;
    }
    
    /**
     * getter for linked element
     * @return the linked Element
     */
    @Override
    public LinkedElementList getLinkedElements()
    {
        return linkedElMMs;
    }
    
    /**
     * setter for element id
     * @param elId the id of the linked element
     */
    @Override
    public void setElId(String elId)
    {
        mElId=elId;
    }

    /**
     * setter for doc id
     * @param docId id the dcoument
     */
    @Override
    public void setDocId(String docId)
    {
        mDocId=docId;
    }
    
    /**
     * setter for linked elements
     * @param linkedElements linked elements
     */
    @Override
    public void setLinkedElements(LinkedElementList linkedElements)
    {
        linkedElMMs=linkedElements;
    }
    
    // ---------------------------------------------- actions' processing -------------------------
    
    /**
     * executes an action on the DocMM 
     * @param action the action to launch on the DocMM
     * @param onUninit tells if the action should be launched on uninitialized element or not
     * @return true if the processing went fine, false otherwise
     */
    @Override
    protected boolean processDoc(DocMM.ActionOnDocMM action, boolean linksFirst, boolean onUninit)
    {
        // The target is resolved by element id at call time through the reference browser. It is
        // only found when that browser is a BorneGUI, and otherwise false is returned.
        BrowserInterface bi = ViewerManager.getReferenceBrowser(); 
        if (bi instanceof BorneGUI)
        {
            BorneGUI bg = (BorneGUI)bi;
            ElMM elem = bg.getElMMfromElId(getElId());
            if (elem!=null)
            {
                // The document comes from the element that was found, and mDocId is not used here.
                DocMM doc = elem.getDmRef();
                if (doc!=null)
                {
                    return doc.processMeAndLinks(action, true, true, linksFirst, onUninit);
                }
            }
        }
        return false;
    }
    
    /**
     * executes an action on the ElMM 
     * @param action the action to launch on the ElMM
     * @param onUninit tells if the action should be launched on uninitialized element or not
     * @return true if the processing went fine, false otherwise
     */
    @Override
    protected boolean processElem(ElMM.ActionOnElMM action, boolean linksFirst, boolean onUninit)
    {
        BrowserInterface bi = ViewerManager.getReferenceBrowser(); 
        if (bi instanceof BorneGUI)
        {
            BorneGUI bg = (BorneGUI)bi;
            // Elements are looked up by element id only, so a link with a null element id cannot
            // be resolved.
            ElMM elem = bg.getElMMfromElId(getElId());
            if (elem!=null)
            {
                return elem.processMeAndLinks(action, true, true, linksFirst, onUninit);
            }
        }
        return false;
    }
}
