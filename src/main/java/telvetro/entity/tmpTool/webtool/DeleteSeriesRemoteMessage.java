/*
 * Remote service message that carries a list of series to delete, plus the name of the requesting
 * user. Only the series list goes through writeData and readData. A message rebuilt with the
 * no-argument constructor and readData therefore keeps userName as the empty string.
 */
package telvetro.entity.tmpTool.webtool;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import lorratec.db.DocMM;
import lorratec.db.TMSerialiser;
import lorratec.entity.tms.remoteService.userManagement.AbstractRemoteServiceMessage;

public class DeleteSeriesRemoteMessage extends AbstractRemoteServiceMessage
{
	private static final long serialVersionUID = 100L;
	private List<DocMM> series;
	private String userName = "";

	public DeleteSeriesRemoteMessage(List<DocMM> list, String userName)
	{
		series = list;
		this.userName = userName;
	}

	public DeleteSeriesRemoteMessage(List<DocMM> list)
	{
		series = list;
	}

	public DeleteSeriesRemoteMessage()
	{
	}

	protected void writeData(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(series);
	}

	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception
	{
		// Reads back the single object that writeData wrote, cast to a list of DocMM.
		series = (List<DocMM>) TMSerialiser.getNextObject(ois, serialTag);
	}

	public List<DocMM> getSeries()
	{
		return series;
	}

	public String getUserName()
	{
		return userName;
	}

	public String toString()
	{
		// Names the message after the first series only, or "EMPTY" when the list is null or
		// empty.
		String serieName = series == null || series.isEmpty() ? "EMPTY" : series.get(0).getName();
		return "#<" + getClass().getSimpleName() + " - " + serieName + ">";
	}
}
