/*
 * Keeps one shared map from host names to replacement names, loaded from a configuration file, and
 * shows it as a read-only Swing table. getInstance creates the instance on first use and loads the
 * file, recording whether loading succeeded. initConvertTable empties the map, stores each
 * property read from the file, and then tells the table model to refresh. convert falls back to
 * the given name when no non-empty replacement is stored.
 */
package lorratec.net;

import java.io.File;
import java.util.Enumeration;

import javax.swing.table.AbstractTableModel;

import lorratec.generic.ConfigurationFile;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.ConfigurationFileCommon.IConfigurationFileListener;
import lorratec.util.ConfigurationFileCommon.IConfigurationFileListener.Property;
import lorratec.util.ConfigurationFileCommon.ParsingException;
import lorratec.util.Language;
import lorratec.util.NoCaseHashtable;
import lorratec.util.System_Out_Display;

/**
 * Table reading from the configuration file "hostConverter.lorratec.cfg" situated in the configuration directory.
 * It contains a list of conversion on the fly depending of the connection process to perform.
 * 
 */
public class HostnameConvertTable
{
	
	////////////////////////////////////////////////////////
	//   Member variables                                 //
	////////////////////////////////////////////////////////
	private NoCaseHashtable<Property> values = new NoCaseHashtable<Property>();
	
	private HostConverterInfoTableModel tableModel = new HostConverterInfoTableModel(); /* Model for the shown table*/
	/**
	 * Static and set only in getInstance, so it keeps the result of the first load; later calls to
	 * initConvertTable do not change it.
	 */
	private static boolean isConfigured = false;
	public static HostnameConvertTable instance = null;
	
	
	public static HostnameConvertTable getInstance()
	{
		if(instance == null){
			instance = new HostnameConvertTable();
			isConfigured = instance.initConvertTable(true);
		}
		return(instance);
	}

	public boolean isConfigured(){
		return isConfigured;
	}
	
	public synchronized boolean initConvertTable(boolean reload)
	{
		
		System_Out_Display.addSaveMsg("hostnameConverter.init");
		// Cleared before reading, so entries removed from the file also disappear on reload. A
		// load that fails partway leaves the map empty or partly filled.
		values.clear();
		
		String path = thisLorratecApplication.getProperties("localCfgPath");
		String filename = "hostConverter.lorratec.cfg";
		// Without the localCfgPath property, the bare file name is resolved against the process
		// working directory.
		String file = ( path != null ? path + File.separator + filename : filename );
		
		ConfigurationFile configFile;
		try{
			configFile = new ConfigurationFile( new File(file) );
			configFile.load( new IConfigurationFileListener()
			{
				
				@Override
				public boolean onPropertyDefinition(Property prop)
						throws ParsingException
						{
					String tempProp = prop.getName();
					String tempValue = prop.getValue();

					// Properties with a null or empty name are skipped. A repeated name replaces
					// the earlier entry, so the last definition in the file wins.
					if( tempProp != null && !tempProp.isEmpty() ){
						HostnameConvertTable.this.values.put(tempProp, prop);
						System_Out_Display.addSaveMsg("hostConverter.lorratec.cfg: convert "+tempProp+" -> "+tempValue+" # "+ prop.getComment());
					}
					return(true);
						}
			});
			return(true);
		}
		catch(Exception t){
			System_Out_Display.addSaveMsg("HostnameConvertTable.host converter ("+filename+") at path ["+path+"]"+t.toString());
			return(false);
		}finally{
			// Runs after both success and failure, so an attached table always redraws with the
			// current map contents.
			tableModel.fireTableDataChanged();
		}
	}

	public Property getProperty( final String hostname ){
		Property property = values.get(hostname);
		
		return( property );
		
	}
	
	public String get( final String hostname )
	{
		Property property = getProperty( hostname );
		
		if( property == null ){
			return( null );
		}
		else{
			return property.getValue();
		}
		
	}

	public String convert(String hostname){
		String convertedHostname = get(hostname);
		
		// Unlike get, this trims the stored value: a value of " host-b " gives "host-b". A missing
		// or empty value returns the input unchanged.
		if( convertedHostname == null || convertedHostname.isEmpty() ){
			return(hostname); /* no convertion */
		}else{
			return( convertedHostname.trim() );
		}
		
	}

	////////////////////////////////////////////////////////
	//    Table model (for configuration user interface)  //
	////////////////////////////////////////////////////////

	public class HostConverterInfoTableModel extends AbstractTableModel{

		private static final long serialVersionUID = 230272995015026752L;

		@Override
		public Class getColumnClass( int columnIndex ) {
			return( String.class );
		}

		@Override
		public int getColumnCount() {
			return( 3 );
		}

		@Override
		public String getColumnName( int columnIndex ) {
			switch( columnIndex ) {
				case 0:
					return( Language.translate("IP / Hostname 1") );
					
				case 1:
					return( Language.translate("IP / Hostname 2") );
					
				case 2:
					return( Language.translate("Comment") );
					
				// Out-of-range columns reuse the first column's heading.
				default:
					return( Language.translate("IP / Hostname 1") );
			}
			
		}


		@Override
		public int getRowCount() {
			return( values.size() );
		}


		@Override
		public Object getValueAt(int rowIndex, int columnIndex){
			
			// Each cell walks the key enumeration from the start, so rows follow the table's
			// enumeration order and row 2 is the third key. A lookup takes time proportional to
			// rowIndex.
			Enumeration<String> keys = values.keys();
			String hostname = keys.nextElement();
			
			//Goto the row required
			for( int row = 0 ; row < rowIndex ; row++ ){
				hostname = keys.nextElement();
			}
			
			switch( columnIndex ) {
			case 0:
				return( hostname );

			case 1:
				return( get(hostname) );
				
			// Any column other than 0 and 1 shows the comment, or an empty string when the
			// property is missing.
			default:
			{
				Property property = getProperty(hostname);
				
				if( property != null ){
					return( property.getComment() );
				}
				else{
					return( "" );
				}
				
			}
				
			}
		}
		
		
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return false;
		}

	}
	
	public HostConverterInfoTableModel getTableModel(){
		return( tableModel );
	}
	
	
}
