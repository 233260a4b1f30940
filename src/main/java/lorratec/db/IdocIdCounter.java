package lorratec.db;

import lorratec.util.LorratecDBException;

/**
 * This interface is to be implemented by anything able to count the next id of the doc to store
 * is to be listener to the StoreDoc listener
 */
public interface IdocIdCounter 
{
    /**
     * Each call yields the id to use for the next document stored.
     */
    public int getNextDocIdCounter() throws NoDBconnectionException, LorratecDBException;
}
