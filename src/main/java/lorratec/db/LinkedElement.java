package lorratec.db;

/**
 * 
 * class to manage links between elements. Links may be established using document id or 
 * element id, and actions can be deferred on the linked element using a listener. This listener
 * is implemented by the implementor of this interface (this is an implementation of the application
 * of the vvisitor design pattern to element links)<br><br>
 * Instances of links are only means to connect elements in a document.
 * 
 */
public class LinkedElement extends ILinkedElement
{
    // ---------------------------------------------- static and instance variables -----------------------------------
    
    // the element
    private ElMM element=null;
    
    // ---------------------------------------------- constructors ----------------------------------------------------
    
    public LinkedElement()
    {
    }
    
    /**
     * This wraps a live element. Ids and lists are read from it and written to it, not copied.
     */
    public LinkedElement(ElMM element)
    {
        this.element=element;
    }
    
    // ---------------------------------------------- accessors and mutators ------------------------------------------
    
    /**
     * getter for element Id
     * @return the id 
     */
    @Override
    public String getElId()
    {
        if (element!=null)
        {
            return element.getId();
        }
        else
        {
            return null;
        }
    }
    
    /**
     * getter for doc Id
     * @return the id
     */
    @Override
    public String getDocId()
    {
        // The document is taken from the element's document reference, so it is null when there is
        // no element.
        if (getDocument()!=null)
        {
            return getDocument().getId();
        }
        else
        {
            return null;
        }
    }
    
    /**
     * getter for linked element
     * @return the linked Element
     */
    @Override
    public LinkedElementList getLinkedElements()
    {
        if (element!=null)
        {
            return element.getLinkedElements();
        }
        else
        {
            return null;
        }
    }
    
    /**
     * setter for element id
     * @param elId the id of the linked element
     */
    @Override
    public void setElId(String elId)
    {
        if (element!=null)
        {
            // Setters change the wrapped element itself, and they do nothing when no element is
            // set.
            element.setId(elId);
        }
    }

    /**
     * setter for doc id
     * @param docId id the dcoument
     */
    @Override
    public void setDocId(String docId)
    {
        // This changes the id of the document the element refers to.
        if (getDocument()!=null)
        {
            getDocument().setId(docId);
        }
    }
    
    /**
     * setter for linked elements
     * @param linkedElements linked elements
     */
    @Override
    public void setLinkedElements(LinkedElementList linkedElements)
    {
        if (element!=null)
        {
            element.setLinkedElements(linkedElements);
        }
    }
    
    /**
     * elementl accessor
     * @return the element
     */
    public ElMM getElement()
    {
        return element;
    }
    
    /**
     * doc accessor
     * @return the document
     */
    public DocMM getDocument()
    {
        if (element!=null)
        {
            return element.getDmRef();
        }
        return null;
    }
    
    /**
     * elemlent mutator
     * @param element the element to set
     */
    public void setElement(ElMM element)
    {
        this.element=element;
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
        DocMM doc=getDocument();
        if (doc!=null)
        {
            // This returns false when the element has no document.
            return doc.processMeAndLinks(action, true, true, linksFirst, onUninit);
        }
        else return false;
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
        ElMM elem=getElement();
        if (elem!=null)
        {
            // This returns false when no element is wrapped.
            return elem.processMeAndLinks(action, true, true, linksFirst, onUninit);
        }
        else return false;
    }
}
