package telvetro.entity.tmr.dicomheaderexport;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.om.image.dicomHeader;

/**
 * {@link DicomHeaderExportCSV} handles export of one or several {@link dicomHeader} to a csv file.
 *
 */
public class DicomHeaderExportCSV extends DicomHeaderExport  {

	/** Logger Init */
        private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	
	/**
	 * Initialises a new {@link DicomHeaderExportCSV} for managing export of dicom headers.
	 */
	public DicomHeaderExportCSV(File exportFile, List<String> fields,boolean displayHeader) {
		super(exportFile,fields,displayHeader);
	}
	/**
	 * Two header lines are written: the hex tags, then the dictionary names.
	 */
	private void printHeader(Map<String,List<String>> header) {
		printOneLine(TAG_COLUMN,header);
		printOneLine(NAME_COLUMN,header);
	}
	private void printOneLine(String categoryName, Map<String,List<String>> datas) {
		// Opens the file in append mode for each line, so the output builds up across headers and
		// calls.
		try (FileWriter writer= new FileWriter(this.exportFile,true);
			PrintWriter out = new PrintWriter(writer)) {
				List<String> line  = datas.get(categoryName);
				for (String cell : line) {
					out.print(cell);
					// Every cell, including the last, ends with ";".
					out.print(";");
				}
				out.println("");
		}
		catch (java.io.IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Append the content of a {@link dicomHeader} to the content file.
	 * @param header the {@link dicomHeader} that we want to export
	 */
	@Override
	public synchronized void appendDocument(dicomHeader header) {
	    try {
	    	Map<String,List<String>> headerMap = constructValues(header.getTlvs());
	    	if (this.displayHeader) {
	    		printHeader(headerMap);
	    		// Cleared after the first header, so only the first header's tags and names become
	    		// column titles; later rows are assumed to follow the same field order.
	    		this.displayHeader=false;
	    	}
	    	printOneLine(VALUE_COLUMN,headerMap);

	    }
	    catch(IOException e){
	    	LOGGER.error(e.getMessage(),e);
	    }
	}
	
}
