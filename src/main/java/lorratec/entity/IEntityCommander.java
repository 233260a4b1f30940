package lorratec.entity;

import javax.swing.JFrame;

/**
 * Every Entity must implements this interface in order to receive command from EntityBrowser. The first thing a command must do is to extract
 * from parameters String only the important data to execute it
 */
public interface IEntityCommander {
	/**
	 * return the frame in which the Entity display its data and Components. It's particularly useful to retreive the status of the window
	 * (maximized or iconifated) examples : getJFrame().getExtendedState() == JFrame.ICONIFIED getJFrame().getExtendedState()==
	 * JFrame.MAXIMIZED_BOTH getJFrame().getExtendedState() == JFrame.MAXIMIZED_VERT
	 */
	public JFrame getTheFrame();
	
	/**
	 * The interface gives no meaning to the returned flag; each implementation defines it.
	 */
	public boolean minimizeBrowser();
	
	public boolean maximizeBrowser();
	
	/*
	 * executeCommand():is called when a command is sent by an external program It is a means to start software remotely or you simulate the fact
	 * that your are directly utilizing it. @param objCommand : the String format is dataLabel,bill... @return : return a boolean whether the
	 * command was OK or not
	 */
	public boolean executeCommand(String[] objCommand);
	
	/**
	 * Callers can check this before sending commands; the value is whatever setEntityReady last
	 * stored.
	 */
	public boolean isEntityReady();
	
	public void setEntityReady(boolean value);
	
	/**
	 * Records whether the latest command came over a socket rather than from inside the
	 * application.
	 */
	public void setCommandReceivedViaSocket(boolean receivedValue);
	
}
