package lorratec.om.image.suv;

/**
 * Exception thrown when a global SUV computation has failed
 */
public class SUVComputationException extends Exception {
    
    /**
     * Constructor
     * @param msg Message of the exception
     */
    public SUVComputationException(String msg) {
    	super(msg);
    }
}
