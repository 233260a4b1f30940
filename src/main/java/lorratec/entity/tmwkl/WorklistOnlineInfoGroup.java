/*
 * Builds the worklist pages of the online-info tree, all placed under the path Lorratec/Worklist,
 * and supplies their tables. registerOnlineinfos decides which pages exist. It adds nothing when
 * worklists are disabled and no local worklist server runs; otherwise it adds the searchable data
 * page, the rooms, modalities and database-server pages only when no WkManager exists, and a
 * Clients group when the reference entity is a tmwkl. The data page reuses one
 * WorklistInfoTableModel across searches and remembers the last criteria, so refresh can repeat
 * them. The other pages build a fresh read-only model on each getTableModel call, from
 * WorklistDbClient meta info or from the tmwkl client configs.
 */
package lorratec.entity.tmwkl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.table.TableModel;

import lorratec.awt.search.SearchFieldText;
import lorratec.db.util_2;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.generic.SearchFieldValue;
import lorratec.generic.onlineinfo.IOnlineAdvancedInfo;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.onlineinfo.OnlineInfoGui;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.WorklistDbServer;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.worklist.WkManager;
import lorratec.worklist.WkObject;
import lorratec.worklist.WorklistDbClient;
import lorratec.worklist.WorklistListener;

public final class WorklistOnlineInfoGroup
{
    /**
     * Only static members are used, so no instance is ever created.
     */
    private WorklistOnlineInfoGroup()
    {
    }

    public static void registerOnlineinfos()
    {
    	// Either an enabled worklist listener or a local WorklistDbServer instance is enough to go
    	// on; with neither, nothing is registered.
    	if (!WorklistListener.isWorklistEnabled() && WorklistDbServer.getInstance() == null)
    			return;
    	OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo(new WorklistDataTable());
    	// Rooms, modalities and database servers are read through WorklistDbClient, so these pages
    	// are registered only when no WkManager exists.
    	if (WkManager.getWkManager() == null)
    	{
    		OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo(new WorklistRoomsTable());
    		OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo(new WorklistModalitiesTable());
    		// The database-server page also needs the worklistDatabaseEntity property to be
    		// non-empty.
    		if (!thisLorratecApplication.getProperties("worklistDatabaseEntity").isEmpty())
    			OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo(new WorklistDBServersTable());
    	}
    	if (thisLorratecApplication.getReferenceEntity() instanceof tmwkl)
    		OnlineInfoManager.getOnlineInfoManager().registerOnlineInfoGroup(new WorklistClientsTable());

        // Notified last, so the tree reloads the Worklist branch once all its pages are
        // registered.
        OnlineInfoManager.getOnlineInfoManager().notifyTreeChanged(getWorlistPath());
    }

    /**
     * Builds a new Vector on each call, so callers such as WorklistClientOnlineInfo.getPath can
     * append to it without changing other pages' paths.
     */
    private static Vector getWorlistPath()
    {
        Vector path = new Vector();
        path.addElement("Lorratec");
        path.addElement("Worklist");
        return path;
    }

    public static class WorklistDataTable implements IOnlineAdvancedInfo, IOnlineInfoPopupListener
    {
        public class WorklistDataTableHeaderComponent extends JPanel
        {
        	private SearchFieldText patientName;
        	private SearchFieldText patientId;
        	private SearchFieldText examId;
        	private SearchFieldText modality;
        	private SearchFieldText date;
        	private SearchFieldText room;
        	
        	public WorklistDataTableHeaderComponent()
        	{
                init();
            }

            private void init()
            {
            	// When a WkManager exists the panel stays empty and the fields stay null; the
            	// Search button that reads them is created only in this branch.
            	if (WkManager.getWkManager() == null)
            	{
            		patientName = new SearchFieldText(0);
            		patientId = new SearchFieldText(0);
            		examId = new SearchFieldText(0);
            		modality = new SearchFieldText(2);
            		date = new SearchFieldText(1);
            		room = new SearchFieldText(0);
                    JPanel searchFieldsPanel = new JPanel();
                    // Two rows of three cells filled left to right: name, ID and date on the first
                    // row, then modality, study ID and room.
                    searchFieldsPanel.setLayout(new GridLayout(2,3, 5,5));
                    searchFieldsPanel.add(new SearchElement(Language.translate("Patient name"), patientName));
                    searchFieldsPanel.add(new SearchElement(Language.translate("Patient ID"), patientId));
                    searchFieldsPanel.add(new SearchElement(Language.translate("Study date"), date));
                    searchFieldsPanel.add(new SearchElement(Language.translate("Modality"), modality));
                    searchFieldsPanel.add(new SearchElement(Language.translate("Study ID"), examId));
                    searchFieldsPanel.add(new SearchElement(Language.translate("Study room"), room));

                    
                    setLayout(new FlowLayout());
                    add(searchFieldsPanel);

                    JPanel buttonsPanel = new JPanel();
                    buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.Y_AXIS));
                    JButton searchButton = new JButton(Language.translate("Search"));
                    searchButton.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                        	findWorklists();
                        }
                    });
                    buttonsPanel.add(searchButton);
                    buttonsPanel.add(Box.createVerticalStrut(10));

                    // The today button needs the local server, because findTodaysWorklistsReceived
                    // reads from it.
                    if (WorklistDbServer.getInstance() != null)
                    {
                    	
                        // button to display today's worklists received by the local server
                        JButton lastWkButton = new JButton(Language.translate("Today's worklists"));
                        lastWkButton.addActionListener(new ActionListener()
                        {
                            public void actionPerformed(ActionEvent e)
                            {
                            	findTodaysWorklistsReceived();
                            }
                        });
                        buttonsPanel.add(lastWkButton);                    	
	
                    }

                    add(buttonsPanel);
            	}
            }
            
            private void findWorklists()
            {
            	// Only the first value of each text field is used; the date field passes all its
            	// values, because the outer findWorklists may read a second one.
            	String patient = patientName.getTextValues()[0].getText();
            	String patientIdText = patientId.getTextValues()[0].getText();
                String examIdText = examId.getTextValues()[0].getText();
                String modalityId = modality.getTextValues()[0].getText();
                String roomText = room.getTextValues()[0].getText();
                SearchFieldValue[] dateArray = date.getTextValues();
                // Qualified call to the outer method, because this no-argument method has the same
                // name.
                WorklistDataTable.this.findWorklists(patient, patientIdText, examIdText, modalityId, roomText, dateArray);
            }
			
        }
        
        /**
         * One model for the data page, filled again by every search, so tables already showing it
         * are updated through setWorklists.
         */
        private WorklistInfoTableModel model = new WorklistInfoTableModel();
        
        /* last search values */
        private String lastPatientName;
        private String lastPatientId;
        private String lastExamId;
        private String lastModality;
        private String lastRoomText;
        private SearchFieldValue[] lastDateValues;
        /**
         * Chooses what refresh repeats: today's list when true, the stored criteria when false.
         */
        private boolean lastSearchIsToday;

        /** 
         * Small panel that contains the name of the search field and the field JComponent.
         */
        private static class SearchElement extends JPanel
        {
            public SearchElement(String name, SearchFieldText searchField)
            {
                setLayout(new BorderLayout());
                setBorder(BorderFactory.createEtchedBorder());
                add(new JLabel(name), BorderLayout.NORTH);
                add(searchField, BorderLayout.CENTER);
            }
        }

        public Vector getPath()
        {
            return WorklistOnlineInfoGroup.getWorlistPath();
        }

        public int[] getColumnWidth()
        {
            return null;
        }

        public String getName()
        {
            return "Data";
        }

        /**
         * With a WkManager, each call reloads its full worklist list into the shared model;
         * without one, the model keeps the last search result.
         */
        public TableModel getTableModel()
        {
        	if (WkManager.getWkManager() != null)
        		this.model.setWorklists(WkManager.getWkManager().getAllWorklists());
            return model;
        }

        protected void findTodaysWorklistsReceived()
		{
        	// Set before the lookup, so refresh keeps asking for today's list even when this
        	// lookup returns nothing.
        	lastSearchIsToday = true;
        	List <WkObject> totalWorklists = null;
        	if (WorklistDbServer.getInstance() != null)
        		totalWorklists = WorklistDbServer.getInstance().getTodaysWorklists();

        	// When there is no server, or no list comes back, the model keeps its previous rows.
        	if (totalWorklists != null)
        		model.setWorklists(totalWorklists);
		}
        
        public Component getHeaderComponent()
        {
            // A new header panel is built for each call.
            return new WorklistDataTableHeaderComponent();
        }

        public JPopupMenu buildPopup(final TableModel model,
                                     int[] selectedRows,
                                     int selectedCol,
                                     final Frame parentFrame)
        {
            JPopupMenu popupMenu = new JPopupMenu();
            // Captured as final so the Reload listener below can use the same instance.
            final WorklistDbServer server = WorklistDbServer.getInstance();
            if (server != null)
            {
            	// Open and delete act on one worklist's internal id, so they are offered only for
            	// a single selected row whose id is non-null.
            	if (selectedRows.length == 1)
	                {
	                   Integer wkI = ((WkObject)((WorklistInfoTableModel)model).getValueAtRow(selectedRows[0])).getInternalWkI();
	                   if (wkI != null)
	                   {
	                	   popupMenu.add(new JMenuItem(new WorklistDbServer.OpenWorklistFileAction(wkI.intValue(),OnlineInfoGui.getInstance())));
	                	   popupMenu.add(new JMenuItem(new WorklistDbServer.DeleteWorklistFromDBAction(wkI.intValue(), this)));
    
	                   }
                }
                // Forwarding takes the whole selection: one menu item is added for each remote
                // server configured to synchronize worklists, so none appear when no such server
                // is configured.
                if (selectedRows.length >= 1)
                {
                	ArrayList<WkObject> wkos = new ArrayList<WkObject>();
                	for (int selectionI : selectedRows){
                		WkObject wko = (WkObject)((WorklistInfoTableModel)model).getValueAtRow(selectionI);
                		wkos.add(wko);
                	}
                	if (!wkos.isEmpty())
                	{
		                // forward to another worklist server that is configured for synchronization
		                for (RemoteServer remoteServer : RemoteServersList.getInstance().getSynchronizeWorklistsServers())
		                   popupMenu.add(new JMenuItem(new WorklistDbServer.forwardWorklistAction(wkos, remoteServer.getLorratecName())));
                	}
                }
                // Reload is offered whenever the local server exists, whatever the selection.
                JMenuItem reload = new JMenuItem("Reload");
                reload.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // The user must confirm, because reloading puts every worklist from the
                        // backup path into the database.
                        boolean reload = LorratecDialog.okCancelDialog("Warning: long process",  
                        						"Worklist reloading will reload into the DB __ALL__ the worklists stored into the backup path.\n" +
                        						"This operation can be very long.\n" +
                        						"Are you sure you want to proceed?", parentFrame, LorratecDialog.ICON_WARNING);
                        if (reload)
                        	server.reload(parentFrame);
                    }
                });
                popupMenu.add(reload);
            }
            return popupMenu;
        }
        
        /**
         * Repeats the last search, or shows today's worklists again when they were shown last;
         * before any search all values are null, so no date criterion is applied.
         */
        public void refresh()
		{
			if (lastSearchIsToday)
				findTodaysWorklistsReceived();
			else
				findWorklists(lastPatientName, lastPatientId, lastExamId, lastModality, lastRoomText, lastDateValues);
		}


		void findWorklists(String patientName, String patientIdText, String examIdText,
				String modalityId, String roomText, SearchFieldValue[] textValues) {
        	// Criteria are stored before the WkManager check, so refresh repeats exactly this
        	// call.
        	lastPatientName = patientName;
        	lastPatientId = patientIdText;
        	lastExamId = examIdText;
        	lastModality = modalityId;
        	lastRoomText = roomText;
        	lastDateValues = textValues;
        	lastSearchIsToday = false;
			if (WkManager.getWkManager() == null)
			{
				// Serves as a query template: only the fields set below act as criteria.
				WkObject wko = new WkObject(true);
				// Non-empty text is sent with a trailing * wildcard; for example, Smi becomes
				// Smi*.
				if (patientName != null && !patientName.isEmpty())
					wko.setPatientName(patientName + "*");;
				if (patientIdText != null && !patientIdText.isEmpty())
					wko.setPatientId(patientIdText + "*");
				if (examIdText != null && !examIdText.isEmpty())
					wko.setAccessionNumber(examIdText + "*");
				// Modality goes in unchanged, without a wildcard, even when null or empty.
				wko.setModality(modalityId);
				if (roomText != null && !roomText.isEmpty())
					wko.setExamStationAET(roomText + "*");
				
				// Three date slots. Operator 0 fills slot 1, and operator 2 alone fills slot 2.
				// Operator 1 fills slot 0, plus slot 2 when a second value has operator 2; for
				// example, values with operators 1 then 2 fill slots 0 and 2 and leave slot 1
				// null.
				String[] dateCrit = new String[3];
				dateCrit[0] = null;	dateCrit[1] = null;	dateCrit[2] = null;
				
				// With null or no date values, all three slots stay null and no date criterion is
				// applied.
				if (textValues != null && textValues.length > 0){
					int operator = textValues[0].getOperator();
					if (operator == 0)
						dateCrit[1] = util_2.completeDateString(textValues[0].getText(), false).get(1);
					else if (operator == 1)
					{
						dateCrit[0] = util_2.completeDateString(textValues[0].getText(), false).get(1);
						if (textValues.length > 1 && textValues[1].getOperator() == 2)
							dateCrit[2] = util_2.completeDateString(textValues[1].getText(), false).get(1);		
					}
					else if (operator == 2)
						dateCrit[2] = util_2.completeDateString(textValues[0].getText(), false).get(1);
				}
				
				// The result replaces the model's rows; when a WkManager exists, no search runs
				// and the model keeps its rows.
				List<WkObject> result = WorklistDbClient.findWorklists(wko, dateCrit);
				model.setWorklists(result);
			}
			
		}
    }

    /**
     * Shared base that gives each secondary page the Worklist path and null column widths.
     */
    private static abstract class WorklistInfoTable implements IOnlineInfo
    {
        public Vector getPath()
        {
            return WorklistOnlineInfoGroup.getWorlistPath();
        }

        public int[] getColumnWidth()
        {
            return null;
        }
    }
    
    private static class WorklistRoomsTable extends WorklistInfoTable
    {
        public String getName()
        {
            return "Rooms";
        }
        
        public TableModel getTableModel()
        {
        	// The set's iteration order decides the row order; rows 0 to n-1 are filled in that
        	// order.
        	Set <String> rooms = WorklistDbClient.getMetaInfo().getRooms();
        	// Sized from the set first, so every row index used by setValueAt below is in range.
        	TableModel model = new lorratec.awt.DefaultReadOnlyTableModel(new String[]{"Rooms"},  rooms.size());
        	int i=0;
        	for (String room : rooms)
        	{
        		model.setValueAt(room, i, 0);
        		i++;
        	}
        	return model;
        }
       }

    private static class WorklistModalitiesTable extends WorklistInfoTable
    {
        public String getName()
        {
            return "Modalities";
        }

        public TableModel getTableModel()
        {
        	Set <String> mods = WorklistDbClient.getMetaInfo().getModalities();
        	TableModel model = new lorratec.awt.DefaultReadOnlyTableModel(new String[]{"Modalities"},  mods.size());
        	
        	int i=0;
        	for (String mod : mods)
        	{
        		model.setValueAt(mod, i, 0);
        		i++;
        	}
        	return model;

        }
    }

    private static class WorklistDBServersTable extends WorklistInfoTable
    {
        public String getName()
        {
            return "Database servers";
        }

        public TableModel getTableModel()
        {
        	WorklistDbClient.WorklistServers servers = WorklistDbClient.getInstance().getWorklistServersInfo();
        	// Two extra rows come before the list: row 0 holds the current server and row 1 a
        	// separator. Server k goes to row k+2 labelled "server #k"; for example, three servers
        	// give five rows.
        	TableModel model = new lorratec.awt.DefaultReadOnlyTableModel(new String[]{"",""},  2 + servers.getListOfServers().size());
        	// current server info
        	model.setValueAt("Current database server", 0, 0);
        	model.setValueAt(servers.getCurrentServer(), 0, 1);
        	// separation
        	model.setValueAt("-----------------", 1, 0);
        	// listing of databases
        	int i=0;
        	for (String server : servers.getListOfServers())
        	{
        		model.setValueAt("server #" + i, i+2, 0);
        		model.setValueAt(server, i+2, 1);
        		i++;
        	}
            return model;
        }
    }
    
    private static class WorklistClientsTable extends WorklistInfoTable
    implements IOnlineInfoGroup, IOnlineInfoPopupListener
    {
    	
    	/**
    	 * One page per configured client AET, listing that client's configuration properties.
    	 */
    	private static class WorklistClientOnlineInfo extends WorklistInfoTable implements IOnlineInfoPopupListener
    	{
    		String aet, description;
    		
    		public WorklistClientOnlineInfo(String aet, String description)
    		{
    			this.aet = aet;
    			this.description = description;
    		}
    		
    		@Override
    		public String getName() {
    			// Description first, then the AET in brackets; for example, "CT scanner" and CT1
    			// give "CT scanner (CT1)", and an empty description gives " (CT1)".
    			String name = "";
    			if (description != null && !description.isEmpty())
    				name = description;
    			name += " (" + aet + ")";
    			return name;
    		}

    		@Override
    		public Vector getPath() {
    			// The parent path is a fresh Vector, so appending Clients puts this page under
    			// Lorratec/Worklist/Clients without touching other pages.
    			Vector path = super.getPath();
    			path.add("Clients");
    			return path;
    		}

    		@Override
    		public TableModel getTableModel() {
    			// Read again on every call, so the table shows the configuration as last saved.
    			WorklistQueryingModality config = tmwkl.getConfig(aet);
    			String[] props = WorklistQueryingModality.PROPERTY_NAMES;
    			TableModel model = new lorratec.awt.DefaultReadOnlyTableModel(new String[]{"Property","Value"},  props.length);
    			
    			// One row for each name in PROPERTY_NAMES: the name in column 0 and this client's
    			// value in column 1.
    			for (int i=0; i<props.length; i++)
    			{
    				String propName = props[i];
    				model.setValueAt(propName, i, 0);
    				model.setValueAt(config.getProperty(propName), i, 1);
    			}
    			return model;
    		}

    		@Override
    		public JPopupMenu buildPopup(final TableModel model,
    				int[] selectedRows, int selectedCol, final Frame parentFrame) {
    			JPopupMenu popupMenu = new JPopupMenu();
    			// modify
    			JMenuItem modify = new JMenuItem("Modify");
    			modify.addActionListener(new ActionListener()
    			{
    				public void actionPerformed(ActionEvent e)
    				{
    					WorklistQueryingModality config = tmwkl.getConfig(aet);
    					WorklistQueryingModalityGUI gui = new WorklistQueryingModalityGUI(parentFrame, config);
    					gui.setVisible(true);
    					// Save errors are logged and shown in an error dialog; the tree is
    					// notified afterwards in both cases.
    					try {
							tmwkl.modifyConfig(config);
						} catch (IOException e1) {
							System_Out_Display.addSaveError(e1, "Error in writing worklist client configuration to file");
							LorratecDialog.errorDialog(parentFrame, "Error", "Could not save configuration. \nSee error logs for more details.");
						}
                        OnlineInfoManager.getOnlineInfoManager().notifyTreeChanged(getPath());
    				}
    			});
    			popupMenu.add(modify);
    			// remove
    			JMenuItem remove = new JMenuItem("Remove");
    			remove.addActionListener(new ActionListener()
    			{
    				public void actionPerformed(ActionEvent e)
    				{
    					// The configuration is removed and the tree reloaded only after the user
    					// confirms.
    					if (LorratecDialog.okCancelDialog("Confirmation", "Do you want to remove this client ?", parentFrame, LorratecDialog.ICON_QUESTION))
    					{
    						tmwkl.removeConfig(aet);
    						OnlineInfoManager.getOnlineInfoManager().notifyTreeChanged(getPath());
    					}
    				}
    			});
    			
    			popupMenu.add(remove);
    			return popupMenu;
    		}
    		
    	}
    	
    	@Override
    	public String getName() {
    		return "Clients";
    	}

    	@Override
    	public Vector getOnlineinfos() {
    		// Builds one child page for each configured AET, named from its config description.
    		Set <String> aets = tmwkl.getConfigAETList();
    		Vector result = new Vector();
    		for (String aet : aets)
    		{
    			result.add(new WorklistClientOnlineInfo(aet, tmwkl.getConfig(aet).getDescription()));
    		}
    		
    		// Sorted by display name, so clients appear in the order of their description-and-AET
    		// labels.
    		result = VectorUtilities.sort(result, new Comparator <WorklistClientOnlineInfo>(){
				@Override
				public int compare(WorklistClientOnlineInfo o1, WorklistClientOnlineInfo o2) {
					return o1.getName().compareTo(o2.getName());
				}
    		});    		

    		// Inserted after sorting, so the group page stays first instead of being ordered among
    		// the clients.
    		result.add(0, this);
    		return result;
    	}

		@Override
		public JPopupMenu buildPopup(final TableModel model, int[] selectedRows,
				int selectedCol, final Frame parentFrame) {
			JPopupMenu popupMenu = new JPopupMenu();
			JMenuItem defineNew = new JMenuItem("New");
			defineNew.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					WorklistQueryingModality config = new WorklistQueryingModality();
					WorklistQueryingModalityGUI gui = new WorklistQueryingModalityGUI(parentFrame, config);
					gui.setVisible(true);
					// When the dialog is not closed with OK, nothing is saved and the tree is not
					// notified.
					if (gui.isOkResult())
					{
						try
						{
							tmwkl.addConfig(config);
						}
						catch (IOException ioe)
						{
							System_Out_Display.addSaveError(ioe, "Error in writing worklist client configuration to file");
							LorratecDialog.errorDialog(parentFrame, "Error", "Could not save configuration. \nSee error logs for more details.");
						}
						Vector path = getPath();
						// Clients is appended to the shared path, so the notified branch is the
						// one holding the client pages.
						path.add("Clients");
	                    OnlineInfoManager.getOnlineInfoManager().notifyTreeChanged(path);
					}
				}
			});
			popupMenu.add(defineNew);
			return popupMenu;
		}

		@Override
		public TableModel getTableModel() {
			// The group page shows an empty table; its content is its child pages and the New item
			// of its popup.
			return new javax.swing.table.DefaultTableModel();
		}
    	
    }
    
            
}
