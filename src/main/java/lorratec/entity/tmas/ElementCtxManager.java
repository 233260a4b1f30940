package lorratec.entity.tmas;

import java.util.Vector;

/**
 * A process-wide singleton that holds the ElementCtx prototypes offered every new rough info.
 */
public class ElementCtxManager {

    private static ElementCtxManager instance;
    //private informations
    private Vector data ;

    /**
     * Lazy instantiation of the Manager
     *
     * @return the newly or previous created manager
     */
    public static ElementCtxManager getInstance () {
        // The lazy creation is not synchronized; two threads calling it first at the same time
        // could each create an instance.
        if (instance == null) {
            instance = new ElementCtxManager ();
        }
        return instance;
    }//EO getInstance

    /** Create the manager.<p>
     */
    private ElementCtxManager (){
        data = new Vector ();
    }//EO Constructor

    public void addElementCtx(ElementCtx s){
        data.addElement(s);
    }//EO addElementCtx

    /* To the element Vector.
     * @return the Vector.
     */
    public Vector getElementCtxs(){
        // Returns the live Vector, not a copy.
        return data;
    }//EO getElementCtxs
    /**
     * To launch an Element associate a given rough
     * to this element.
     * They decide themself to associate or not.
     *@param f the folder whom to associate
     *@param ri the rough info to associate
     *@return Always true
     */
    public boolean associateTheElementCtx(Folder f,RoughInfo ri){
        // Every registered context is tried and each one decides for itself, so a single rough
        // info may attach several contexts to the folder.
        for(int i=0;i<data.size();i++){
            //do it for each filter
            ((ElementCtx)data.elementAt(i)).associateAFolder(f,ri);
        }//EO for i which filter
        return true;
    }//EO associateTheElementCtx

}//EO CLASS ElementCtxManager
