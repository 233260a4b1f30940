/*
 * Returns a downloaded jar's bytes together with the CRC and length the server states for them, so
 * the receiver can verify the transfer. Absent slots read as null or -1.
 */
package lorratec.upgrade;

public class BEUDownloadNewJarAnswerMessage
   extends BEUMessage
{
	private static final long serialVersionUID = -1506570237777912126L;
	
	public BEUDownloadNewJarAnswerMessage(byte[] jarFile, long crc, long fileSize)
	{
		addElement(jarFile);  // 0
		addElement(crc);      // 1
		addElement(fileSize); // 2
	}

	public byte[] getJarFile()
	{
		if (size() >= 1)
			return ((byte[]) get(0));
		else
			return (null);
	}

	public long getCrc()
	{
		if (size() >= 2)
			return ((Long) get(1));
		else
			return (-1);
	}

	public long getFileLength()
	{
		if (size() >= 3)
			return ((Long) get(2));
		else
			return (-1);
	}
}
