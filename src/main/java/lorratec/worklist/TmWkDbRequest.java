/*
 * A database request for worklist entries that adds a list of wanted worklist statuses and a list
 * of dates to TmRequest. Custom serialization first lets the parent write or read its own state,
 * then writes each list as a count followed by its elements, with statuses sent as their SQL names
 * and dates as Calendar objects. readObject must consume the fields in exactly the order
 * writeObject produces them.
 */
package lorratec.worklist;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lorratec.db.TmRequest;
import lorratec.worklist.enums.WorklistStatus;

public class TmWkDbRequest extends TmRequest implements Serializable {
	static final long serialVersionUID = 123456L;

	private WorklistStatus[] statusList = {};

	private List<Calendar> dates = new ArrayList<Calendar>();

	public List<Calendar> getDates() {
		return dates;
	}

	public void setDates(List<Calendar> dates) {
		this.dates = dates;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		super.writeObj(out);
		// A null status list is written as a count of 0, so it comes back as an empty array rather
		// than null.
		if (statusList == null)
			out.writeInt(0);
		else {
			out.writeInt(statusList.length);
			for (WorklistStatus status : statusList)
				out.writeObject(status.getSqlName());
		}
		// The dates list must not be null here.
		out.writeInt(dates.size());
		for (Calendar date : dates)
			out.writeObject(date);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		super.readObj(in);

		int nbStatus = in.readInt();
		statusList = new WorklistStatus[nbStatus];
		for (int i = 0; i < nbStatus; i++)
			statusList[i] = WorklistStatus.getItemFromSqlName((String) in.readObject());
		dates = new ArrayList<Calendar>();
		int nbDates = in.readInt();
		for (int i = 0; i < nbDates; i++)
			dates.add((Calendar) in.readObject());
	}

	public WorklistStatus[] getStatusList() {
		return statusList;
	}

	public void setStatusList(WorklistStatus[] statusList) {
		this.statusList = statusList;
	}

	public void addCriteria(int type, String value) {
		// Null or empty values add no criterion; any other value is forwarded to the inherited
		// five-argument addCriteria with false and nulls for the remaining arguments.
		if (value != null && !value.isEmpty())
			addCriteria(type, false, null, value, null);
	}

}
