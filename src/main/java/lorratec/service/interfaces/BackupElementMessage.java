package lorratec.service.interfaces;

import java.util.Vector;

import lorratec.net.Message;

/**
 * Carries a vector of backup queue elements at field 0, sent with security level 4.
 */
public class BackupElementMessage extends Message
{
	static final long serialVersionUID = 123456L;

	public BackupElementMessage(String ident, Vector backupQueueElements)
	{
		super(ident);
		buildMessage(backupQueueElements);
	} // end of BackupElementMessage

	private void buildMessage(Vector backupQueueElements)
	{
		put(backupQueueElements); // contains a vector of BackupQueueElement objects
		setSecurityLevel(4);
	} // end of buildMessage

	public Vector getBackupQueueElements()
	{
		return (Vector) get(0);
	} // end of getBackupQueueElements

} // end of BackupElementMessage
