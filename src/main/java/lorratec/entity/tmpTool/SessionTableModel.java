package lorratec.entity.tmpTool;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.BoundedRangeModel;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.slf4j.Logger;

import lorratec.awt.ImageIconManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;
import lorratec.util.properties.PropertiesException;

/**
 * The model for the JTable that displays session
 * statuses. The required TableModel functions are implemented here.
 */
class SessionTableModel
    implements IPublishToolListener, TableModel {
	
	private static final Logger LOGGER = LoggerFactory
			.getInstance().getDefaultLogger();
	
	/**
	 * A reference to the JTable that this model is used with.
	 */
	private JTable table;

	/**
	 * The Vector of all rows in the table, each row's data
         * is represented by a SessionInfo instance.
	 */
	private Vector sessions = new Vector();

	/**
	 * The icons for success or failure in the table.
	 */
	ImageIcon failedIcon, succeededIcon, busyIcon;

	/**
	 * The number of sessions to allow in the table. After
         * this number is reached, the oldest session that is finished
         * is removed to make room for the newest one.
	 */
	int displayedSessionCount = 50;

	/**
	 * The Vector of TableModelListeners currently interested
         * in updates.
	 */
	Vector tableModelListeners = new Vector();

	/**
	 * Column indices.
	 */
	final static int COLUMN_ICON = 0;
	final static int COLUMN_ID = 1;
	final static int COLUMN_START = 2;
	final static int COLUMN_END = 3;
	final static int COLUMN_NAME = 4;
	final static int COLUMN_DOCTOR = 5;
	final static int COLUMN_STATUS=6;
	final static int COLUMN_PROGRESS=7;
	final static int COLUMN_COUNT=COLUMN_PROGRESS+1;



	////////////////////////////////////////////////////////////////////////////////
	/**
	 * Constructor.
	 *
	 * @param tool the tmpTool used to transmit sessions, which
   * this model should register with, in order to
   * receive status updates.
	 * @param table the JTable instance that this model will be used with.
	 */
	SessionTableModel(tmpTool tool, JTable table) {
		this.table = table;

		failedIcon = ImageIconManager.getInstance().retrieveDefaultIcon("cancel_16.png");
		succeededIcon = ImageIconManager.getInstance().retrieveDefaultIcon("succeeded.gif");
		busyIcon = ImageIconManager.getInstance().retrieveDefaultIcon("busy.gif");

		
		try{
		  // If the property is missing or not a number, the message is logged and the default of
		  // 50 stays in force.
		  displayedSessionCount=thisLorratecApplication.getIntProperty("displayedSessionCount", displayedSessionCount);
		} catch(LorratecProperties.PropertyNumberFormatException pev){
		  System_Out_Display.addSaveMsg("Invalid (or unspecified) property \""+pev.getProperty()+"\"");
		}

		
		
		// Registration happens last, so every field is set before the tool can deliver the first
		// callback.
		tool.addListener(this);
	}


	
	/**
	 * Computes the row number in the table for a Session.
	 *
	 * @param session the Session instance to find
         *
	 * @return the row index for the Session.
	 */
	private int getSessionRow(Session session) {
		for (int i = 0; i < sessions.size(); i++) {
			SessionInfo info = (SessionInfo)sessions.elementAt(i);
			if (info.id.equals(session.getId()))
				return i;
		}

		// -1 means the session is not shown, either because it was never added or because it was
		// evicted.
		return -1;
	}



	/**
	 * Get the SessionInfo instance for a Session instance.
	 *
	 * @param session the Session instance to use.
	 *
	 * @return the SessionInfo instance that stores the Session's data.
	 */
	private SessionInfo getSessionInfo(Session session) {
		int row = getSessionRow(session);
		if (row >= 0)
			return (SessionInfo)sessions.elementAt(row);
		return null;
	}



	/**
	 * Get a SessionInfo instance for a specific table row.
	 *
	 * @param row the row number to use.
	 *
	 * @return the SessionInfo instance at the specified row.
	 */
	public SessionInfo getSessionInfo(int row) {
		return (SessionInfo)sessions.elementAt(row);
	}



	/**
	 * Get the row index for a SessionInfo instance.
	 *
	 * @param info the SessionInfo instance to look up.
	 *
	 * @return the row index for the SessionInfo instance.
	 */
	private int getSessionInfoRow(SessionInfo info) {
        for (int i = 0; i < sessions.size(); i++) {
			// Match by identity, not equals, because the same SessionInfo may sit at a different
			// index by the time a queued runnable runs.
			if (info == sessions.elementAt(i)) {
				return i;
			}
		}

		return -1;
    }



	/**
	 * Adds a new session to the table. If the limit of
         * sessions to display is reached, this method tries to
         * replace the oldest finished session.
	 *
	 * @param session the Session instance to add.
	 */
	private synchronized void addSession(Session session) {
		// Rows are kept newest first, so scanning from the end finds the oldest finished session.
		// Each pass removes at most one row, and the loop repeats until the size is below the
		// limit or no finished row is left.
		while (sessions.size() >= displayedSessionCount) {
			boolean isFound = false;

			//find the oldest session that is finished
			for (int i = sessions.size() - 1; i >= 0 && !isFound; i--) {
				SessionInfo info = (SessionInfo)sessions.elementAt(i);
				// A row counts as finished here once it has succeeded, failed or been canceled.
				isFound = info.isFinished;
				if (isFound) {
					// The delete event is fired before the element is removed, while the index
					// still names the row that is going away.
					fireTableRowsDeleted(i);
					sessions.removeElementAt(i);
				}
			}

			// With every row still in progress nothing can be evicted, so the table is allowed to
			// grow past displayedSessionCount.
			if (!isFound) {
				//All the elements in the list are currently in progress,
                //so we can't remove any. Rather than violate the maximum
                //number of displayed sessions as a configuration parameter,
                //let this get too big.
				break;
			}
		}

		//add the session in the list
		SessionInfo info = new SessionInfo(session);
		// Inserting at index 0 keeps the newest session on top and shifts every existing row index
		// up by one.
		sessions.insertElementAt(info, 0);

		//refresh the row when the session's progress changes
		session.getProgressModel().addChangeListener(new ProgressChangeListener(info));
	}


	/**
	 * Sets the widths of the table columns.
	 */
	public void setColumnWidth() {
		for (int i = 0; i < COLUMN_COUNT; i++) {
			int width = getColumnWidth(i);
			table.getColumnModel().getColumn(i).setPreferredWidth(width);
		}

		//can't resize the error icon
		table.getColumnModel().getColumn(COLUMN_ICON).setResizable(false);
	}



	/**
	 * Returns the width for a specific column.
	 *
	 * @param col the column number to use
	 *
	 * @return the column width in pixels.
	 */
	protected int getColumnWidth(int col) {
		switch (col) {
			case COLUMN_ICON:
				return 20;
			case COLUMN_ID:
				return 90;
			case COLUMN_NAME:
				return 150;
			case COLUMN_DOCTOR:
				return 80;
			case COLUMN_STATUS:
				return 150;
			case COLUMN_START:
				return 80;
			case COLUMN_END:
				return 50;
			case COLUMN_PROGRESS:
				return 50;
		}

		return 150;
	}



        /////////////////////////////////////////////////////////
        //ToolListener methods

	/**
         * Called when the tool's status changes. Reports the
         * given error messages, if any.
	 *
         * @param newStatus the new status of the tool.
	 * @param errorMessages an optional Vector of error messages,
         * which are reported to the user or to the watchdog.
	 */
	public void onToolStatusChanged(int newStatus, Vector errorMessages) {
		if (errorMessages != null) {
			for (int i = 0; i < errorMessages.size(); i++) {
				// The property is read again for each message. When it is true, the message is
				// only saved; otherwise it goes to the watchdog if that is enabled, or else is
				// shown as an emergency.
				if(thisLorratecApplication.getBooleanProperty("deviceErrorsAsEmergencies",false))
			System_Out_Display.addSaveMsg(errorMessages.elementAt(i).toString());
				else{
			String error = errorMessages.elementAt(i).toString();
            if(WatchdogManager.getInstance().isEnabled()){
              LOGGER.error(error);
              WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "system_check", "session_table", error);
            }else{
            	System_Out_Display.addEmergency(error);
            }

			}
			}
		}
	}



    /**
     * Called when a Session instance is created. Adds
     * the Session to the list for processing and display
     * on the table.
     *
     * @param session the Session instance that has been created.
     */
    public void onSessionCreated(Session session) {
		addSession(session);

		// The row is looked up again inside invokeLater because later inserts or evictions may
		// change its index before the event fires on the Swing thread.
		SessionInfo info = getSessionInfo(session);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
		int row = getSessionInfoRow(info);
		if (row >= 0)
			fireTableRowsInserted(row);
			}});
	}


	public synchronized void onSessionStarted(Session session) {
	}



    /**
     * Update the status for a Session.
     *
     * @param session the Session instance to change.
     * @param status the new text to display in the
     * status column of the table for the Session.
     */
    public void onSessionStatusChanged(Session session, String status) {
        SessionInfo info = getSessionInfo(session);
        // Once a session has finished, later status text is ignored so the final result text is
        // not overwritten.
        if (info != null && !info.isFinished) {
            info.status = status;
        }

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
		int row = getSessionInfoRow(info);
		// Here row can be -1, and info can be null, when the session is not in the table.
		if (row >= 0)
			fireTableRowsUpdated(row);
			}});
	}



    /**
     * Indicates that a session was successfully transmitted.
     * Marks the Session as succeeded and updates its row
     * in the table.
     *
     * @param session the Session instance to update.
     */
    public synchronized void onSessionSucceeded(Session session) {
        SessionInfo info = getSessionInfo(session);
        if (info != null) {
			//don't keep the instance around - it could be heavyweight
			info.session = null;
			info.isFinished = true;
			info.isSucceeded = true;
			info.status = "Succeeded";
			// Marking the row finished also makes it eligible for eviction in addSession.
			info.endDate = Calendar.getInstance();

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					int row = getSessionInfoRow(info);
					if (row >= 0)
						fireTableRowsUpdated(row);
				}});
		}
	}


    
    /**
     * Updates the status and the variable that is
     * displayed in the 'Success?' icon column.
     *
     * @param session the Session instance to change.
     * @param isTransient true if the failure cause
     * was temporary and may work if the user tries again,
     * false if the cause of the failure is unlikely to
     * be fix by trying the session transmission again.
     * @param message a short description of the cause
     * of the error.
     */
    public synchronized void onSessionFailed(Session session, boolean isTransient, String message) {
        SessionInfo info = getSessionInfo(session);
        if (info != null) {
			//don't keep the instance around - it could be heavyweight
			info.session = null;
			info.isFinished = true;
			info.isSucceeded = false;
			info.status = "Failed : " + message;

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					int row = getSessionInfoRow(info);
					if (row >= 0)
						fireTableRowsUpdated(row);
				}});
        }
	}



    /**
     * Updates the status and the variable that is
     * displayed in the 'Success?' icon column
     * when a Session is cancelled.
     *
     * @param session the Session instance to change.
     */
    public void onSessionCanceled(Session session) {
        SessionInfo info = getSessionInfo(session);
        if (info != null) {
    		//don't keep the instance around - it could be heavyweight
    		info.session = null;
    		info.isFinished = true;
    		info.isSucceeded = false;
    		info.status = "Canceled";

    		SwingUtilities.invokeLater(new Runnable() {
    			public void run() {
    				int row = getSessionInfoRow(info);
    				if (row >= 0)
    					fireTableRowsUpdated(row);
    			}});
        }
    }
	



    /**
     * Adds a warning message to the status for a Session. This
     * currently does nothing for the SessionTableModel, but
     * it could be used.
     *
     * @param session the Session instance to examine.
     * @param message the warning message.
     */
    public void onSessionWarning(Session session, String message) {
    }



	////////////////////////////////////////////////////////////////////////////////
	//TableModel methods

	/**
     * Get the number of columns in the table.
     *
     * @return the number of columns in the table.
     */
    public int getColumnCount() { return COLUMN_COUNT; }



	/**
     * Get the name of a column in the table. The icon
     * column is named "!".
     *
	 * @param col the column number to use.
	 *
	 * @return the String column name.
	 */
    public String getColumnName(int col) {
		switch (col) {
			case COLUMN_ICON:
                return "!";
			case COLUMN_ID:
                return "Id";
			case COLUMN_NAME:
				return "Name";
			case COLUMN_DOCTOR:
				return "Recipient";
			case COLUMN_START:
				return "start";
			case COLUMN_END:
				return "end";
			case COLUMN_STATUS:
				return "Status";
			case COLUMN_PROGRESS:
				return "Progress";
		}

		return null;        
    }



	/**
     * Get the number of rows displayed by the table.
     *
     * @return the current row count in the table.
     */
    public int getRowCount() {
        return (sessions == null) ? 0 : sessions.size();
    }

	/**
     * Get the data at a particular cell in the table, for display.
	 *
     * @param row the row number to use.
	 * @param col the column number to use.
	 *
	 * @return the data at the location in the table.
     */
    public synchronized Object getValueAt(int row, int col) {
        // A row past the end can be requested while a queued event still names a row that was
        // since removed; an empty string is returned instead of throwing.
        if (row >= sessions.size())
            return "";

		SessionInfo info = (SessionInfo)sessions.elementAt(row);
		switch (col) {
			case COLUMN_ICON:
				if (info.isFinished && info.isSucceeded)
					return succeededIcon;
				if (info.isFinished && !info.isSucceeded)
					return failedIcon;
				return busyIcon;
			case COLUMN_ID:
				String id = info.mediaId;
		
				// Only the part after the last '-' is shown, for example "ab-12-345" becomes
				// "345". If the only '-' is at index 0, nothing is cut.
				int last = id.lastIndexOf('-');
				
				if (last > 0)
					id = id.substring(last + 1);
		
				return id;
			case COLUMN_START:
				// The hh pattern gives a 12-hour clock with no AM/PM marker, so 13:05 shows as
				// 01:05.
				return new SimpleDateFormat("MM/dd hh:mm:ss").format(info.startDate.getTime());
			case COLUMN_END: 		if (info.endDate == null){
						return "";
					}
				return new SimpleDateFormat("hh:mm:ss").format(info.endDate.getTime());
				
			case COLUMN_NAME:
				return info.name;
			case COLUMN_DOCTOR:
				return info.doctor;
			case COLUMN_STATUS:
				return info.status;
			case COLUMN_PROGRESS:
				return info.progress;
		}

        return null;
    }

	/**
     * Disables user editing.
	 *
     * @param row the row number to use.
     * @param col the column number to use.
	 *
	 * @return 'false'.
     */
    public boolean isCellEditable(int row, int col) { return false; }

	/**
     * Returns the class for a specific column - for any Icon column, this indicates
     * an ImageIcon object, and the Progress bar column returns the generic Object
     * class. All other objects display as String data.
	 *
     * @param col the column number to use.
	 *
	 * @return the data type for the column.
     */
    public Class getColumnClass(int col) {
		switch (col) {
			case COLUMN_ICON:
                return ImageIcon.class;
			case COLUMN_PROGRESS:
				return Object.class;
		}

        return String.class;
    }

	/**
     * This method is not used for components other than the table, so it is
     * ignored here.
	 *
     * @param obj the displayed table object.
     * @param row the row number to use.
     * @param col the column number to use.
	 */
    public void setValueAt(Object obj, int row, int col) {
	}



	////////////////////////////////////////////////////////////////////////////////
	/**
     * Information about a Session instance, for display on the table.
	 */
	static class SessionInfo {
		/**
       * The Session instance.
		 */
		Session session;

		/**
       * Text status shown to the user.
		 */
		String status;

		/**
       * Indicates if the session has finished processing. Use this to
       * eliminate an if(info.endDate==null) check every time.
       */
		boolean isFinished = false;

		/**
       * Indicates if the session has succeeded.
		 */
		boolean isSucceeded = false;

		/**
       * The starting date, when the session was created.
		 */
		Calendar startDate;

		/**
       * The date that the session ended. This is null while the session
       * is in progress.
		 */
		Calendar endDate;

		/**
       * Display-only info
		 */
		String id, mediaId, name, doctor;

		/**
       * The Session's progress - this is saved apart from the Session
       * instance so that the session can get garbage-collected and the
       * extraneous data isn't stored here.
		 */
		SessionProgressModel progress;

		/**
       * Constructor - creates all the internal data from
       * the specified Session instance.
       *
       * @param session the Session instance to use.
		 */
		SessionInfo(Session session) {
			this.session = session;
            mediaId=session.getMediaId();
            id=session.getId();
			progress = session.getProgressModel();
			startDate = Calendar.getInstance();
            name=session.getName();
			if(session.getDoctor()!=null){
			//property id of the doctor's name
			int []nameIds={101};
			try{
			doctor=session.getDoctor().getPropertyValue(nameIds,0).toString();
			} catch(PropertiesException e){
			doctor=session.getDoctor().toString();
			}
			}else{
				// With no doctor, the literal text "null" is shown.
				doctor="null";
			}
			name=session.getName();
		}

		public void cancelSession() {
			if (progress.isCancelable())
				progress.setCanceled(true);
		}

		public boolean isCancelable() {
			return progress.isCancelable();
		}
	}



	////////////////////////////////////////////////////////////////////////////////
	/**
	 * Handles events from session progress for 'live' updates on the progress
   * of a session.
	 */
	private class ProgressChangeListener implements ChangeListener {
		/**
		 * This starts at construction time, so the first progress change after creation is already
		 * past it and gets through.
		 */
		Calendar nextUpdateTime = Calendar.getInstance();
		SessionInfo info;

		/**
       * Constructor
       *
       * @param info the SessionInfo instance to update, using
       * this listener.
		 */
		public ProgressChangeListener(SessionInfo info) {
			this.info = info;
		}



		/**
       * Handles receiving an event and updates the view for
       * this session's progress at most every 250 ms, or when
       * the progress is complete.
		 */
		public void stateChanged(ChangeEvent evt) {
			BoundedRangeModel model = (BoundedRangeModel) evt.getSource();
			// Repaints are throttled to one per 250 ms. Reaching the maximum always forces a
			// repaint, so the final value is shown.
			if (!model.getValueIsAdjusting() && (Calendar.getInstance().after(nextUpdateTime) ||
				model.getValue() == model.getMaximum())) {
				// The event is fired on the Swing thread through invokeLater.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						int row = getSessionInfoRow(info);
						if (row >= 0)
							fireTableRowsUpdated(row);
					}});

				nextUpdateTime = Calendar.getInstance();
				nextUpdateTime.add(Calendar.MILLISECOND, 250);
			}
		}
	}



	////////////////////////////////////////////////////////////////////////////////
	/**
	 * Register to receive TableModel events when data in this model
   * changes, so that the JTable can repaint.
	 */
	public void addTableModelListener(TableModelListener listener) {
		tableModelListeners.addElement(listener);
	 }



	/**
	 * Unregister the specific TableModelListener instance so it won't
   * get further updates.
	 */
	public void removeTableModelListener(TableModelListener listener) {
		tableModelListeners.removeElement(listener);
	 }



	/**
	 * Fires a TableModelEvent to TableModel listeners when the status
   * for a Session changes.
	 */
	public void fireTableRowsUpdated(int row) {
		// Listeners are notified on the calling thread. Callers in this class mostly wrap this in
		// invokeLater.
		for(int i=0; i < tableModelListeners.size(); i++) {
			TableModelListener listener = (TableModelListener)tableModelListeners.elementAt(i);
			listener.tableChanged(new TableModelEvent(this, row));
		}
	}



	/**
	 * Fires a TableModelEvent to TableModel listeners when a row is deleted
   * from the table.
	 */
	public void fireTableRowsDeleted(int row) {
		for(int i=0; i < tableModelListeners.size(); i++) {
			TableModelListener listener = (TableModelListener)tableModelListeners.elementAt(i);
			// The column value -1 equals TableModelEvent.ALL_COLUMNS, so the whole row is
			// affected.
			listener.tableChanged(new TableModelEvent(this, row, row, -1, TableModelEvent.DELETE));
		}
	}



	/**
	 * Fires a TableModelEvent to TableModel listeners when a row is inserted
   * into the table.
	 */
	public void fireTableRowsInserted(int row) {
		for(int i=0; i < tableModelListeners.size(); i++) {
			TableModelListener listener = (TableModelListener)tableModelListeners.elementAt(i);
			listener.tableChanged(new TableModelEvent(this, row, row, -1, TableModelEvent.INSERT));
		}
	}
}
