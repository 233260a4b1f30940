package lorratec.db;

import java.util.Vector;

import lorratec.util.LorratecDBException;

/**
 * This listener is used to act on TMSerialisation entites before they are
 * stored in the DB
 * 
 */
public interface IStoreDocListener{

    /**
     * Method called when doc is going to be stored on ttm table
     * @param doc the doc that is added
     * @param lesions the id of lesions associated to this doc
     * @param sql the sql connection
     * @throws LorratecDBException 
     * @throws NoDBconnectionException 
     */
    public void onDocStored(DocMM doc, Vector<Integer> lesions, LorratecSQL sql) throws NoDBconnectionException, LorratecDBException;
}
