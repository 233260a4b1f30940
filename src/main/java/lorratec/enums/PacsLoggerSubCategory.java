package lorratec.enums;

import com.lorratec.log.factory.resolver.enums.LoggerSubCategory;

/**
 * Loggers used to log PACS specific behaviour
 *
 */
public enum PacsLoggerSubCategory implements LoggerSubCategory 
{
	/**
	 * Used for the scale application
	 */
	PACS_JAI_SCALE("scale"),
	
	/**
	 *Used for Dicom QR client
	 */
	PACS_DICOM_QR("qr");

	/**
	 * Short name passed to the logging framework, e.g. "qr" for the DICOM query/retrieve client.
	 */
	private String subCategoryName;
	
	private PacsLoggerSubCategory( String loggerName )
	{
		this.subCategoryName = loggerName;
	}

	public String getSubCategoryName() 
	{
		return subCategoryName;
	}

}
