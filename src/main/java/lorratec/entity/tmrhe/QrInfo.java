/*
 * Preset describing one query/retrieve peer: IP, port, and local, database and move AE titles,
 * with the preset name held by the Info base. write() stores the name and then the five fields,
 * one per line, and read() takes the same six lines back in the same order, so the two must change
 * together. The no-argument constructor gives an empty instance for read() to fill.
 */
package lorratec.entity.tmrhe;

import java.io.BufferedReader;
import java.io.BufferedWriter;

import lorratec.om.image.Info;

public class QrInfo extends Info
{
	String ip;
	String port;
	private String myAeTitle;
	private String hisAeTitle;
	private String moveAeTitle;

	public String getIp()
	{
		return ip;
	}

	public String getPort()
	{
		return port;
	}

	public String getMyAeTitle()
	{
		return myAeTitle;
	}

	public String getHisAeTitle()
	{
		return hisAeTitle;
	}

	public String getMoveAeTitle()
	{
		return moveAeTitle;
	}

	public QrInfo(String ip, String port, String myAeTitle, String hisAeTitle, String moveAeTitle, String presetName)
	{
		super(presetName);
		this.ip = ip;
		this.port = port;
		this.myAeTitle = myAeTitle;
		this.hisAeTitle = hisAeTitle;
		this.moveAeTitle = moveAeTitle;
	}

	public QrInfo(String ip, String port, String myAeTitle, String hisAeTitle, String moveAeTitle, String presetName, String siteName)
	{
		this(ip, port, myAeTitle, hisAeTitle, moveAeTitle, presetName);
		// The site name is applied through the base setter after the six-argument constructor has
		// run.
		this.setSiteName(siteName);
	}

	public QrInfo()
	{
	}

	protected void read(BufferedReader inFile) throws Exception
	{
		// readLine returns null at end of input, so a short file leaves the remaining fields null;
		// write() would then store them as the text "null".
		this.name = inFile.readLine();
		this.ip = inFile.readLine();
		this.port = inFile.readLine();
		myAeTitle = inFile.readLine();
		hisAeTitle = inFile.readLine();
		moveAeTitle = inFile.readLine();
	}

	public String toString()
	{
		// The preset name is not part of this text.
		return "QrInfo " +
						ip + " " +
						port + " " +
						myAeTitle + " " +
						hisAeTitle + " " +
						moveAeTitle;
	}

	protected void write(BufferedWriter raf) throws Exception
	{
		raf.write(getName() + "\n");
		raf.write(ip + "\n");
		raf.write(port + "\n");
		raf.write(myAeTitle + "\n");
		raf.write(hisAeTitle + "\n");
		raf.write(moveAeTitle + "\n");
	}
}
