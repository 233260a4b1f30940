package telvetro.entity.tmaa;

import java.io.File;

import lorratec.entity.tms.ServiceClassResponder;
import lorratec.entity.tms.ServiceClassRspGenerator;

/**
 * Listens for 'MPPS*' request files and hands them to the MPPSManager
 * 
 *
 */
class MPPSListener extends ServiceClassResponder {
	/**
	 * Single listener thread shared by all calls to start.
	 */
	private static Thread myThread=null;
	
	/**
	 * Private: the single instance is created by start().
	 */
	private MPPSListener() {super(false);}
	
	/**
	 * return true if the file name refers to a 'MPPS*' file
	 */
    @Override
	protected boolean isInScope(String fileName) {
		File f=new File(fileName);
		String requestName=f.getName();
		// Only the file name is tested, not the directory; any name beginning with "MPPS" is
		// accepted.
		if (requestName.startsWith("MPPS")) return true;
		return false;
	}
	
	/**
	 * Treat the message by passing the file to the MPPSManager.
	 */
    @Override
	protected void treatRequest(String fileName) throws ServiceClassRspGenerator.ServiceClassRspException {
		try {
			// onRequestFinished runs even when the manager throws, so the request is always
			// released.
			if (fileName!=null) MPPSManager.getInstance().treatMessage(new File(fileName));
		}
		finally {onRequestFinished(fileName);}
	}
	
	/**
	 * Start the listener thread if it is not running yet.
	 * See @see {@link ServiceClassResponder}
	 */
	protected static void start() {
		// A thread that has already ended cannot be restarted; calling start again then throws
		// IllegalThreadStateException.
		if (myThread==null) myThread=new Thread(new MPPSListener(),"MPPSListener");
		if (!myThread.isAlive()) myThread.start();
	}
	
	/**
	 * Abort the request. Nothing is done here.
	 * <p>
	 * This always return true
	 */
    @Override
	protected boolean abortRequest(String fileName) throws ServiceClassRspGenerator.ServiceClassRspException {
		return true;
	}
}
