package telvetro.storageCommitment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Element;

import lorratec.om.routingDm.UpdateElementStatusInfo;
import lorratec.patientModifications.AbstractFilePatientModificationsReader;
import lorratec.util.ExtOnlyFilter;
import lorratec.util.FileUtilities;
import lorratec.util.StringTokenizerHE;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;

/**
 * A reader that reads ASCII files containing storage commitment info.<br>
 * Format of Ascii files:
 * <ul>
 * <li>all files are in the input directory and have the configured extension
 * <li>all files have the same set of attributes (number of fields and
 * corresponding meaning)
 * <li>each line is a successful storage commitment for the series whose
 * InstanceUID is in the line
 * </ul>
 * Example:<br>
 * <pre>
 * 3132ddd3|20110727|1615|1|1|2||
 * </pre>
 * 
 * Remarks:
 * <ul>
 * <li>file name has not meaning;
 * <li> seriesIUID =  3132ddd3
 * <li>[event_date ] = 20110727 (YYYYMMDD)
 * <li>[event_time ] = 1615 (HHMM)
 * <li>[numberOfImages] = 1, Num. Series related instances = 1, Num. Study related insatnces = 2
 * <li>[New status] = <i>not set</i>, i.e. <code>[ARCHD]</code>
 * </ul> 
 */
public class AsciiInLineStorageCommitment extends AbstractFilePatientModificationsReader {

	//-------------------------------------------------------------------------------------------------------------------
	/**
	 * How fields are separated in file.
	 */
	String fieldSeparator = null;
	
	//-------------------------------------------------------------------------------------------------------------------
	/** <code>event_date</code> field position: from 0<br>value either in format <code>scEventDateFormat</code> or String yyyyMMdd
	 * default is <code>-1</code> (not defined) */
	protected int posEventDate = -1;
	
	/** <code>event_date</code> format: default <code>null</code>, i.e. <code>yyyyMMdd</code> */
	protected String scEventDateFormat = null;
	
	//-------------------------------------------------------------------------------------------------------------------
	/** <code>event_time</code> field position: from 0<br>value either in format <code>scEventTimeFormat</code> or String HHmm
	 * default is <code>-1</code> (not defined) */
	protected int posEventTime = -1;
	
	/** <code>event_time</code> format: default <code>null</code>, i.e. <code>HHmm</code> */
	protected String scEventTimeFormat = null;
	
	//-------------------------------------------------------------------------------------------------------------------
	/** <code>seriesIUID</code> field position: from 0<br>
	 * default is <code>-1</code> (not defined) */
	protected int posSseriesIUID = -1;
	
	//-------------------------------------------------------------------------------------------------------------------
	/** <code>number of images</code> field position: from 0<br>
	 * default is <code>-1</code> (not defined) */
	protected int posNumberOfImages = -1;
	
	//-------------------------------------------------------------------------------------------------------------------
	/** <code>[New status]</code> field position: from 0: default is <code>-1</code> (not defined) */
	protected int posNewStatus = -1;
		
	
	//-------------------------------------------------------------------------------------------------------------------
	//				I N I T I A L I S E M E N T 
	
	//-------------------------------------------------------------------------------------------------------------------
	/**
	 * Initialisation from a <code>Plugin</code> in the form:
	 * 
	 * <pre>
    <patient-notification-plugin reader="telvetro.storageCommitment.AsciiInLineStorageCommitment">
        <input_directory value="storageCommitment/inline/input"/>
        <move_from_directory value="storageCommitment/inline/done" />
        <file_extension value="txt" />
        <storage_commitment 
            field_separator="|"
            event_date="0" event_date_format="yyyyMMdd" 
            event_time="1" event_time_format="HHmm" 
            seriesIUID="2"
            number_images="3"
            new_status="-1"
        />
    </patient-notification-plugin>
	 * </pre>
	 * 
	 * Format of Ascii files:
	 * <ul>
	 * <li>all files are in the input directory;
	 * <li>each line is a successful storage commitment 
	 * whose fields are at the positions given above.
	 * </ul>
	 * 
	 * @param xml The XmlUtilities that have read the xml file.
	 * @param node The properly opened node.
	 * @throws IllegalArgumentException If initialisation data are bad.
	 */
	public void initialise(XmlUtilities xml, Element node) throws IllegalArgumentException 
	{
		// Every XMLParsingException below is rethrown as IllegalArgumentException, so callers see
		// a single failure type.
		String value = null;
		
		
		try {
			// check for input_directory
			inputDirectory = readStringFromNode(xml, node, "input_directory", true);
			// A missing input directory is mandatory; checkFile returning null means it could not
			// be made available.
			inputDirectory = FileUtilities.checkFile(inputDirectory, true);
			if(inputDirectory == null) {
				throw new XmlUtilities.XMLParsingException("Input Directory impossible to create");
			} // if(inputDirectory == null) 

			// check for optional move_from_directory
			moveFromDirectory = readStringFromNode(xml, node, "move_from_directory", false);
			// The move-from directory is optional; an empty value counts as absent and is not
			// checked.
			if(moveFromDirectory != null && ! moveFromDirectory.isEmpty() ) {
				moveFromDirectory = FileUtilities.checkFile(moveFromDirectory, true);
				if(moveFromDirectory == null) {
					throw new XmlUtilities.XMLParsingException("Move From Directory impossible to create");
				} // if(moveFromDirectory == null) 
			} // if(moveFromDirectory != null && ! moveFromDirectory.isEmpty() ) 
			
			// check for file extension
			fileExtension = readStringFromNode(xml, node, "file_extension", true);

			// check for storage commitment
			Vector childNodes = xml.GetChildNodesByTagName(node, "storage_commitment");
			// Exactly one storage_commitment element is accepted; zero or several fail
			// initialisation.
			if( childNodes.size() != 1) {
				throw new XmlUtilities.XMLParsingException(xml.getFile(),node.getNodeName() + ": One <storage_commitment> must be defined");
			} // if( childNodes.size() != 1)

			// retrieve field separator
			Element sc = (Element) childNodes.firstElement();
			fieldSeparator = sc.getAttribute("field_separator");
			if(	fieldSeparator == null || 
					fieldSeparator.isEmpty() 
				) {
				throw new XmlUtilities.XMLParsingException(xml.getFile(),node.getNodeName() + ": <field_separator> must contain at least one character");				
			} // if(	fieldSeparator == null || 
			
			// event date
			value = sc.getAttribute("event_date");
			// Each position attribute must parse as an integer, so an absent attribute fails here
			// too; -1 is the way to mark a field as unused.
			try {
				posEventDate = Integer.valueOf(value);
			} // try 
			catch(Throwable t) {
				throw new XmlUtilities.XMLParsingException(xml.getFile(), 
						node.getNodeName() + 
						": <event_date> must contain a number corresponding to its position on the line of the input file"
					);
			} // catch(Throwable t) 
			// format of the event date
			scEventDateFormat = sc.getAttribute("event_date_format");
			
			// event time
			value = sc.getAttribute("event_time");
			try {
				posEventTime = Integer.valueOf(value);
			} // try 
			catch(Throwable t) {
				throw new XmlUtilities.XMLParsingException(xml.getFile(), 
						node.getNodeName() + 
						": <event_time> must contain a number corresponding to its position on the line of the input file"
					);
			} // catch(Throwable t) 
			// format of the event time
			scEventTimeFormat = sc.getAttribute("event_time_format");

			// seriesIUID
			value = sc.getAttribute("seriesIUID");
			try {
				posSseriesIUID = Integer.valueOf(value);
			} // try 
			catch(Throwable t) {
				throw new XmlUtilities.XMLParsingException(xml.getFile(), 
						node.getNodeName() + 
						": <seriesIUID> must contain a number corresponding to its position on the line of the input file"
					);
			} // catch(Throwable t) 
			// number of images
			value = sc.getAttribute("number_images");
			try {
				posNumberOfImages = Integer.valueOf(value);
			} // try 
			catch(Throwable t) {
				throw new XmlUtilities.XMLParsingException(xml.getFile(), 
						node.getNodeName() + 
						": <number_images> must contain a number corresponding to its position on the line of the input file"
					);
			} // catch(Throwable t)			
			
			// [New status]
			value = sc.getAttribute("new_status");
			try {
				posNewStatus = Integer.valueOf(value);
			} // try 
			catch(Throwable t) {
				throw new XmlUtilities.XMLParsingException(xml.getFile(), 
						node.getNodeName() + 
						": <new_status> must contain a number corresponding to its position on the line of the input file"
					);
			} // catch(Throwable t) 
			
			
		} // try
		catch(XmlUtilities.XMLParsingException e) {
			throw new IllegalArgumentException(e.getMessage());
		} // catch(XmlUtilities.XMLParsingException e) 

	} // initialise
	//-------------------------------------------------------------------------------------------------------------------


	//-------------------------------------------------------------------------------------------------------------------
	@Override
	public void fillTableModel(DefaultTableModel model) {
		
		model.addRow( new String[] { "Input directory", this.inputDirectory } );
		model.addRow( new String[] { "Move From directory", this.moveFromDirectory } );
		model.addRow( new String[] { "File format", this.fileExtension } );

		model.addRow( new String[] { "event date (format)", this.posEventDate + " (" + this.scEventDateFormat + ")" } );
		model.addRow( new String[] { "event time (format)", this.posEventTime +  " (" + this.scEventTimeFormat + ")" } );
		model.addRow( new String[] { "seriesIUID", this.posSseriesIUID + "" } );
		model.addRow( new String[] { "numberOfImages", this.posNumberOfImages + "" } );
		model.addRow( new String[] { "newStatus", this.posNewStatus + "" } );
		model.addRow( new String[] { "In-memory DB size", "" + this.objectURLs.size() } );
		
	} // fillTableModel

	
	//-------------------------------------------------------------------------------------------------------------------
	// R E A D I N G    N E W    F I L E S 
	//-------------------------------------------------------------------------------------------------------------------

	
	/**
	 * Checks for new update info into files.
	 * Checks if there are files to be loaded and updates the vector.<br>
	 * Files whose path is already known are not read again.<br>
	 * <b>Current convention</b>: file name is not important here.
	 * @return A vector containing the new ojbects to be sent to the storage committment, 
	 * or
	 * an empty vector is no files must be read, 
	 * or
	 * <code>null</code> if there is some error (i.e. an exception) that prevented
	 * checking for new files.
	 */
	@Override
	public Vector checkNewInfo() {
		
		Vector newOnes = new Vector();
		
		// first move files into the input directory if necessary (according to extension)
		if(	moveFromDirectory != null && 
			! moveFromDirectory.isEmpty()
			) {
			
			// Files are first moved in from the move-from directory, filtered by extension when
			// one is set.
			moveFiles(fileExtension == null ? null :new ExtOnlyFilter(fileExtension), moveFromDirectory, inputDirectory);
			
		} // if(	moveFromDirectory != null && 
		
		
		String[] list = null;
		try {
			// list its content
			File f = new File(inputDirectory);
			list = f.list( new ExtOnlyFilter(fileExtension) );
			// An empty or unlistable-but-non-throwing directory gives an empty vector; only an
			// exception gives null.
			if( list == null || list.length == 0 ) {
			 return newOnes;	
			} // if( list == null || list.length == 0 ) 
		} // try 
		catch(Throwable t) {
			System_Out_Display.addSaveError(t, 
				 "AsciiInLineStorageCommitmentReader.checkNewInfo: impossible to list input directory [" + inputDirectory + "]"
			);
			return null;
		} // catch(Throwable t) 
		
		File f = null;
		// for every file, see if it has already been read
		Vector objects = null;
		UpdateElementStatusInfo object = null;
		for (int i = 0; i < list.length; i++) {
			try {
				// Canonical paths keep one file from being read twice under different spellings of
				// its path.
				f = new File(new File(inputDirectory + File.separator + list[i]).getCanonicalPath());
				if(objectURLs.containsKey(f.getPath())) {
					continue;
				} // if(objectURLs.containsKey(f.getPath())) 
				// read the file
				objects = readFile(f.getPath());
				// Files yielding no records are not put in objectURLs, so they are read again on
				// every check.
				if( objects == null || objects.isEmpty() ) {
					continue;
				} // if( objects == null || objects.isEmpty() ) 
				for (int j = 0; j < objects.size(); j++) {
					// add them to objects to be processed
					object = (UpdateElementStatusInfo)objects.elementAt(j);
					/* 
					 * The object URL (the file name) is used as 
					 * the key to check for already read files
					 */
					objectURLs.put( object.getObjectURL(), objects.size() );
					newOnes.addElement(object);
				} // for (int j = 0; j < objects.size(); j++) 
			} // try
			catch(Throwable t) {
				// A failure on one file is logged and the loop goes on with the rest.
				System_Out_Display.addSaveError(t, "AsciiInLineStorageCommitmentReader.checkNewInfo: error in reading file #" + i);
			} // catch(Throwable t) 
		} // for i 
		
		return newOnes;
		
	} // checkNewInfo
	//-------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Reads an ASCII file containing successful storage commitments.
	 * Every line of the file (here called a record) is expected to correspond to one series.
	 * @param fileName The file to be read.
	 * @return A Vector of UpdateElementStatusInfo objects, one per readable line of the file,
	 * or <code>null</code> if the file cannot be read.
	 */
	@Override
	public Vector readFile(String fileName) 
	{
		BufferedReader bufr = null;
		String line = null;
		Vector file = new Vector();
		UpdateElementStatusInfo object = null;
		Vector result = new Vector();
		
		// read the full file into memory
		try {
			bufr = new BufferedReader(new FileReader(fileName));
			// ready() stops at the first point where no input is buffered, so reading ends at end
			// of file or earlier.
			while( bufr.ready() ) { 
				file.addElement(bufr.readLine());
			} // while( bufr.ready() ) 
			bufr.close();
			bufr = null;
		} // try 
		catch(Throwable e) {
			System_Out_Display.addSaveError(e, "Impossible to open [" + fileName + "]");
			return null;
		} // catch(Throwable e) 
		
		// for each line
		for (int lineIndex = 0; lineIndex < file.size(); lineIndex++) {
			line = (String) file.elementAt(lineIndex);
			
			object = new UpdateElementStatusInfo();
			try {
				Vector lineContent = new Vector();
				StringTokenizerHE st = new StringTokenizerHE(line, this.fieldSeparator);
				while(st.hasMoreElements()) {
					lineContent.addElement(st.nextToken());
				} // while(st.hasMoreElements())
				// Positions that are negative or beyond the tokens on this line are skipped,
				// leaving that field unset instead of failing.
				if(		posEventDate >= 0 &&
						posEventDate < lineContent.size() ) {
					// event date
					object.setNotificationDate( (String)lineContent.elementAt(posEventDate), this.scEventDateFormat);

				} // if(		posEventDate >= 0 &&
				if(		posEventTime >= 0 &&
						posEventTime < lineContent.size() ) {
					// event time
					object.setNotificationTime( (String)lineContent.elementAt(posEventTime), this.scEventTimeFormat);

				} // if(		posEventTime >= 0 &&
				if(		posSseriesIUID >= 0 &&
						posSseriesIUID < lineContent.size() ) {
					// series IUID
					object.setSeriesIUID( (String)lineContent.elementAt(posSseriesIUID) );
				} // if(		posSseriesIUID >= 0 &&
				if(		posNewStatus >= 0 &&
						posNewStatus < lineContent.size() ) {
					object.setUpdate( (String)lineContent.elementAt(posNewStatus) );
				} // if(		posNewStatus >= 0 &&
				
				// update info
				if( object.getUpdate() == null || 
						object.getUpdate().isEmpty() ) {
					// default new status "[ARCHD]"
					object.setUpdate("[ARCHD]");
				} // if( object.getUpdate == null || 
				if(! object.getUpdate().startsWith("[")) {
					object.setUpdate("[" + object.getUpdate());
				}
				if(! object.getUpdate().endsWith("]")) {
					object.setUpdate(object.getUpdate() + "]");
				} // if(! object.getUpdate().endsWith("]")) 

				// the series IUID is shown as the patient name
				object.setPatientName( 
					object.getSeriesIUID()
				);
				// the file name is the object URL, used as key of the object
				object.setObjectURL( fileName );
				object.setMyReader(this);
				
				// add this object to the result
				result.addElement(object);
			} // try
			catch(Throwable e) {
				// A bad line is logged and dropped; the other lines of the file are still
				// returned.
				System_Out_Display.addSaveError(e, "Error in reading [" + fileName + "], line " + lineIndex);
			} // catch(Throwable e) 		
			
		} // for lineIndex
	
		
		return result;
	} // readFile
	//-------------------------------------------------------------------------------------------------------------------


} // class AsciiInLineStorageCommitment
