/*
 * Keeps an ordered list of DcmtkHandler objects and shows them through an inner read-only Swing
 * table model, with one row per handler. Adding a handler initializes it, starts it and subscribes
 * this list to its events; removing a handler stops its port and unsubscribes. When a handler
 * fires an event, eventReceived finds the rows with the same port and asks the table to refresh
 * just those rows. The model reads the list directly, so row indexes are list indexes.
 */
package lorratec.entity.dcmtkManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import lorratec.awt.TableModelWithValue;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class DcmtkList implements IEventListener {
	private List<DcmtkHandler> array = new ArrayList<DcmtkHandler>();
	private DcmtkListTableModel model = new DcmtkListTableModel();
	
	
	
	
	public DcmtkList(){
		super();
	}
	
	
	/**
	 * Copies the handlers from the vector without initializing them, starting them or listening to
	 * them, unlike add.
	 */
	public DcmtkList(Vector<DcmtkHandler> v){
		super();
		for (DcmtkHandler handler : v) {
			array.add(handler);
		}
	}
	
	
	public TableModel getTableModel(){
		return model;
	}
	
	
	public void clear(){
		array.clear();
		model = null;
	}
	
	
	public boolean isStillActiveProcess(){
		for (DcmtkHandler handler : array) {
			if(handler.isON())
				return true;
		}
		return false;
	}
	
	
	public void update(){
		model.fireTableDataChanged();
	}
	
	
	/**
	 * A handler that fails initialize is neither stored nor started, and false is returned.
	 */
	public boolean add(DcmtkHandler dcmtkProcessHandler){
		if(dcmtkProcessHandler.initialize()){
			array.add(dcmtkProcessHandler);
			dcmtkProcessHandler.start();
			dcmtkProcessHandler.getEventProducer().addEventListener(this);
			model.fireTableDataChanged();
			return true;
		}
		return false;
	}
	
	
	/**
	 * Stops the port and unsubscribes before dropping the handler, so it sends no more events to
	 * this list.
	 */
	public void remove(int i){
		array.get(i).stopPort();
		array.get(i).getEventProducer().removeEventListener(this);
		array.remove(i);
		model.fireTableDataChanged();
	}
	
	public void remove(DcmtkHandler dcmtk){
		for (int i = 0; i < array.size(); i++) {
			if(array.get(i).getPort() == dcmtk.getPort()){
				// The decrement cancels the loop's increment, so the element shifted into slot i
				// is checked too. For example, matches at 1 and 2 are both removed.
				remove(i--);
			}
		}
	}
	
	/**
	 * Matches the same way as remove(DcmtkHandler), but by a plain port number, so every handler
	 * on that port is removed.
	 */
	public void removePort(int port){
		for (int i = 0; i < array.size(); i++) {
			if(array.get(i).getPort() == port){
				remove(i--);
			}
		}
	}
	
	
	
	
	public void setOnOffPort(DcmtkHandler dcmtk){
		dcmtk.setOn();
	}
	
	public void openCfgFile(int i){
		array.get(i).openCfgFile();
	}
	
	
	public DcmtkHandler get(int index){
		// An out-of-range index gives null instead of an exception.
		if((index>=0) & (index<array.size())){
			return array.get(index);
		}
		return null;
	}
	
	
	public DcmtkHandler getPort(int port){
		for (Iterator<DcmtkHandler> iterator = array.iterator(); iterator.hasNext();) {
			DcmtkHandler dcmtkProcessHandler = iterator.next();
			if(dcmtkProcessHandler.getPort()==port)
				return dcmtkProcessHandler;
		}
		return null;
	}
	
	
	public int size() {
		return array.size();
	}
	
	
	
	public boolean containsProcessName(String processName){
		for (Iterator<DcmtkHandler> iterator = array.iterator(); iterator.hasNext();) {
			DcmtkHandler dcmtkProcessHandler = iterator.next();
			// Only the argument is trimmed, and the names must match exactly, with case counted.
			if(dcmtkProcessHandler.getProcessName().compareTo(processName.trim())==0)
				return true;
		}
		return false;
	}
	
	
	
	private class DcmtkListTableModel extends AbstractTableModel implements TableModelWithValue<DcmtkHandler> {
		/**
		 * This column order fixes the indexes used in getColumnClass and getValueAt, and the port
		 * column at 2 that eventReceived reads.
		 */
		private String[] columnsName = { "Status", "Activity", "Port", "Options", "Modality", "Brand", "Room", "Description", "DicomPath", "LastEcho" };
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// The enum classes for the status, activity and echo columns let the table choose a
			// renderer by type; the other columns fall back to Object.
			if(columnIndex == 0)
				return DcmtkHandler.PortStatus.class;
			else if(columnIndex == 1)
				return DcmtkHandler.PortActivity.class;
			else if(columnIndex == 9)
				return DcmtkHandler.EchoStatus.class;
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
			return array.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0: return array.get(rowIndex).getStatus();
			case 1: return array.get(rowIndex).getActivity();
			case 2: return array.get(rowIndex).getPort();
			case 3: return array.get(rowIndex).getOptions();
			case 4: return array.get(rowIndex).getModality();
			case 5: return array.get(rowIndex).getBrand();
			case 6: return array.get(rowIndex).getRoom();
			case 7: return array.get(rowIndex).getDescription();
			// Column 8 shows the canonical path of the dicom directory, or "Error" if resolving it
			// throws IOException.
			case 8: try {
						return array.get(rowIndex).getDicomDir().getCanonicalPath();
					} catch (IOException e) {
						return "Error";
					}
			case 9: return array.get(rowIndex).getLastEchoStatus();
			}
			// Any column outside 0 to 9 reads as "Error".
			return "Error";
		}
		
		
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {}

		@Override
		public DcmtkHandler getValueAtRow(int row) {
			return array.get(row);
		}
	}


	@Override
	public void eventReceived(Event event) {
		DcmtkHandler dcmtk = ((DcmtkHandlerEvent)event).getDcmtkHandler();
		for (int i = 0; i < model.getRowCount(); i++) {
			// The port is read back from column 2 through its string form, so an Integer 104
			// becomes "104" and parses back to 104. Every matching row is refreshed, not just the
			// first.
			int port = Integer.parseInt(""+model.getValueAt(i, 2));
			if(port == dcmtk.getPort()){
				model.fireTableRowsUpdated(i, i);
			}
		}
	}
	
}
