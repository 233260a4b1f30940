/*
 * Keeps jobs in order, listens to each one's event producer, and serves them through an inner
 * read-only table model that reads the job list directly, so row i is job i. When a JobEvent
 * arrives, every row whose description matches the job's is told to repaint.
 */
package lorratec.entity.backuper;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class JobList implements IEventListener {
    
    private List<Job> array = new ArrayList<>();
    private JobListTableModel model = new JobListTableModel();
    
    public TableModel getTableModel() {
        return model;
    }
    
    /**
     * Clear and delete the TableModel of the List
     */
    public void clear() {
        for (Job job : array) {
            job.getEventProducer().removeEventListener(this);
        }
        array.clear();
        // After clear() the model is null, and the jobs no longer send their events to this list.
        model = null;
    }
    
    /**
     * Add a Job into the List
     * @param job
     */
    public void add(Job job) {
        array.add(job);
        job.getEventProducer().addEventListener(this);
    }
    
    /**
     * Unsubscribes before removing; the job thread itself keeps running.
     */
    public void remove(int index) {
        array.get(index).getEventProducer().removeEventListener(this);
        array.remove(index);
    }
    
    /**
     * Out-of-range indexes, negative ones included, give null instead of an exception.
     */
    public Job get(int index) {
        if ((index >= 0) & (index < array.size()))
            return array.get(index);
        else
            return null;
    }
    
    public int size() {
        return array.size();
    }
    
    /**
     * Start job into list
     */
    public void start() {
    	// Thread.start throws for a job already started, so a second call fails on its first job.
    	for (Job anArray : array) {
			anArray.start();
		}
    }
    
    @Override
    public void eventReceived(Event event) {
        // Rows are matched by trimmed description, not by identity, so jobs sharing a description
        // are refreshed together.
        Job job = ((JobEvent)event).getJob();
        String description = "";
        for (int i = 0; i < model.getRowCount(); i++) {
            description = "" + model.getValueAt(i, 1);
            if (description.trim().compareTo(job.getDescription().trim()) == 0) {
            	model.fireTableRowsUpdated(i, i);
            }
        }
    }
	
	/**
	 * Job List TableModel
	 */
	private class JobListTableModel extends DefaultTableModel {
		
		private String[] columnsName = new String[]{"Status", "Description", "Last Success"};
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Column 0 reports JobStatus so a renderer registered for that class draws it; the
			// other columns use the default.
			if (columnIndex == 0)
				return Job.JobStatus.class;
			else
				return Object.class;
		}

		@Override
		public int getColumnCount() {
			return columnsName.length;
		}

		@Override
		public String getColumnName(int columnIndex) {
			return columnsName[columnIndex];
		}

		@Override
		public int getRowCount() {
			// No rows are stored in the model itself; count and values come from the job list on
			// each call.
			return array.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0:
				return array.get(rowIndex).getStatus();
			case 1:
				return array.get(rowIndex).getDescription();
			case 2:
				return array.get(rowIndex).getLastSuccess();	
			}
			// Any column outside 0 to 2 shows Error.
			return "Error";
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		}
	}
}
