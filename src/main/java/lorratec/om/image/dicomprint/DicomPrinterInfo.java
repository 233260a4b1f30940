/*
 * Holds one DICOM print server's connection details, film size, option strings, resolution limits
 * and mammography densities. getPropertyValue and setPropertyValue map the same integer property
 * codes to these fields, and the setter matches names against Correspondancies.getTypeName for
 * each code. write hands a list of those codes to a ConfigurationFile together with this object,
 * and read loads this object through a ConfigurationFile built on the reader. Numeric fields use
 * -1 for unknown, and DicomPrintOptions checks for this before it uses the printer's limits.
 */
package lorratec.om.image.dicomprint;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.BufferedWriter;

import org.apache.commons.lang3.StringUtils;

import lorratec.db.Correspondancies;
import lorratec.generic.ConfigurationFile;
import lorratec.om.image.Info;
import lorratec.om.image.dicomprint.enums.FilmSize;
import lorratec.om.image.dicomprint.ui.component.DicomPrinterPropertiesDialog;
import lorratec.util.LorratecProperties;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.ISettableProperties;
import lorratec.util.properties.PropertiesException;

public class DicomPrinterInfo extends Info implements ISettableProperties, IProperties
{
	/**
	 * These stay null until the full constructor, copy or setPropertyValue sets them.
	 */
	private String aetitle, address, port;
	
	private String description;

	private String printerSection = "PRINTSCP";
	
	private FilmSize filmSize;

	/**
	 * They default to empty strings rather than null.
	 */
	private String psPrtOptions="";
	private String prScuOptions="";
	
	/**
	 * DicomPrintOptions counts only a positive value as known when it chooses the magnification
	 * for TRUE_SIZE.
	 */
	private int resolutionInMicrons = -1;
	
	/**
	 * A negative limit makes DicomPrintOptions fall back to the film size at its default
	 * resolution.
	 */
	private int maxPrintResolutionWidth = -1;
	private int maxPrintResolutionHeight = -1;
	
	/**
	 * DicomPrintOptions.configureForLightbox copies these into the print options for the Mammo
	 * lightbox.
	 */
	private int minDensityForMammo = -1;
	private int maxDensityForMammo = -1;
	
	private int imgRequestSize = -1;
	
	/**
	 * DicomPrintOptions uses this film size for its default resolution when it has no printer
	 * info.
	 */
	public static FilmSize DEFAULT_FILM_SIZE  = FilmSize.IN8X10;
	
	
	public DicomPrinterInfo()
	{
		super();
	}

	/**
	 * Width comes before height in the parameter list, and the image request size is not a
	 * parameter, so it stays -1.
	 */
	public DicomPrinterInfo(String name, String aetitle, String address,
			String port, String description, String printerSection,
			FilmSize filmSize, String psPrtOptions, String prScuOptions,
			int maxPrintResolutionWidth, int maxPrintResolutionHeigth, int minDensityForMammo, int maxDensityForMammo, int resolutionInMicrons)
	{
		super(name);
		this.aetitle = aetitle;
		this.address = address;
		this.port = port;
		this.description = description;
		this.printerSection = printerSection;
		this.filmSize = filmSize;
		this.psPrtOptions = psPrtOptions;
		this.prScuOptions = prScuOptions;

		this.maxPrintResolutionHeight = maxPrintResolutionHeigth;
		this.maxPrintResolutionWidth = maxPrintResolutionWidth;
		this.minDensityForMammo = minDensityForMammo;
		this.maxDensityForMammo = maxDensityForMammo;
		this.resolutionInMicrons = resolutionInMicrons;
	}


		/**
		 * Overwrites every field with those of info, name and site name included, so both objects
		 * then save and report the same values.
		 */
		public void copy(final DicomPrinterInfo info)
	{
		name = info.name;
		aetitle = info.aetitle;
		address = info.address;
		port = info.port;
		description = info.description;
		printerSection = info.printerSection;
		filmSize = info.filmSize;
		psPrtOptions = info.psPrtOptions;
		prScuOptions = info.prScuOptions;
		maxPrintResolutionWidth = info.maxPrintResolutionWidth;
		maxPrintResolutionHeight = info.maxPrintResolutionHeight;
		minDensityForMammo = info.minDensityForMammo;
		maxDensityForMammo = info.maxDensityForMammo;
		this.resolutionInMicrons = info.resolutionInMicrons;
		this.imgRequestSize = info.imgRequestSize;
		setSiteName(info.getSiteName());
	}


	public String getAddress()
	{
		return address;
	}

	public String getPort()
	{
		return port;
	}


	public String getDescription()
	{
		return description;
	}


	public String getAetitle()
	{
		return aetitle;
	}

	/**
	 * Wraps the reader in a ConfigurationFile and passes this object to its load.
	 */
	protected void read(BufferedReader inFile) throws Exception
	{
		ConfigurationFile file = new ConfigurationFile(inFile);		
		file.load(this);
	}

	public String toString()
	{
		return "DicomPrinterInfo " + name + " " + address + " " + port;
	}

	
	protected void write(BufferedWriter writer) throws Exception
	{
		ConfigurationFile f = new ConfigurationFile((BufferedReader) null);
		// Only these codes are saved, and each one has a case in getPropertyValue and
		// setPropertyValue, so a new persistent field must be added in all three places.
		int[] persistentProperties =
		{
				101, // name
				762, // AE title
				760, // address
				761, // port
				103, // description
				763, // printer section
				764, // film size
				765, // ps prt options
				766, // pr scu options
				770, // max print resolution width
				771, // max print resolution height
				772, // min density for mammo
				773, // max density for mammo
				774, // resolution in microns
				775  // image request size
		};
		
		f.save(this,persistentProperties,writer);
	}


	public String getCategory()
	{
		return "PrinterInfo";
	}


	/**
	 * Reads only the code at position, and unlike DicomPrintOptions it throws instead of returning
	 * this when the index is past the end. Numeric fields come back as decimal text, so -1 gives
	 * "-1", except the image request size, which is returned as an int.
	 */
	public Object getPropertyValue(final int[] propertyDescription,
			final int position) throws PropertiesException
	{
		if(propertyDescription == null || propertyDescription.length == 0 || 
				position>=propertyDescription.length || position<0)
		{
			throw new IllegalArgumentException(
					"propertyDescription cannot be null or empty, position must be in the range of propertyDescription");
		}
		switch(propertyDescription[position])
		{
		case 101: 
			return name;
			
		case 762: 
			return aetitle;
			
		case 760: 
			return address;
			
		case 761: 
			return port;

		case 103: 
			return description;
			
		case 763: 
			return printerSection;
			
		case 764: 
			// A null film size is reported as an empty string, and any other film size as its id.
			return filmSize == null ? "" : filmSize.getId();  
					
		case 765: 
			return psPrtOptions;
			
		case 766: 
			return prScuOptions;

		case 770: 
			return "" + maxPrintResolutionWidth;

		case 771: 
			return "" + maxPrintResolutionHeight;

		case 772: 
			return "" + minDensityForMammo;

		case 773: 
			return "" + maxDensityForMammo;

		case 774: 
			return "" + resolutionInMicrons;

		case 775: 
            return imgRequestSize;
			
		default: throw new PropertiesException(this,propertyDescription);
		}
	}

	/**
	 * A blank name or a null value throws IllegalArgumentException, and a value that is not a
	 * String throws ClassCastException at the cast below.
	 */
	public void setPropertyValue(String propertyName, Object propertyValue_o)
	throws PropertiesException
	{
		if(StringUtils.isBlank(propertyName) || propertyValue_o == null)
			throw new IllegalArgumentException(
					"propertyName cannot be null or empty, propertyValue cannot be null");
		propertyName=propertyName.toLowerCase();
		String propertyValue = (String) propertyValue_o;

		// Each branch sets the field for one code, comparing the lower-cased name with that code's
		// type name. The film size text is upper-cased before FilmSize.getFilmSize looks it up,
		// and a name that matches no branch is ignored without error.
		if(propertyName.equals(Correspondancies.getTypeName(101))) 
			name = propertyValue; 
		else if(propertyName.equals(Correspondancies.getTypeName(762))) 
			aetitle = propertyValue;
		else if(propertyName.equals(Correspondancies.getTypeName(760))) 
			address = propertyValue;
		else if(propertyName.equals(Correspondancies.getTypeName(761)))
			port = propertyValue;
		else if(propertyName.equals(Correspondancies.getTypeName(103))) 
			description= propertyValue;
		else if(propertyName.equals(Correspondancies.getTypeName(763))) 
			printerSection = propertyValue;
		else if(propertyName.equals(Correspondancies.getTypeName(764))) 
			filmSize = FilmSize.getFilmSize(propertyValue.toUpperCase());
		else if(propertyName.equals(Correspondancies.getTypeName(765))) 
			psPrtOptions = propertyValue;
		else if(propertyName.equals(Correspondancies.getTypeName(766))) 
			prScuOptions= propertyValue ;

		else if(propertyName.equals(Correspondancies.getTypeName(770))) 
		{
			try 
			{
				maxPrintResolutionWidth = Integer.parseInt(propertyValue);
			} 
			catch (NumberFormatException e) 
			{
				// Text that is not an integer, such as "12a", is reported with the lower-cased
				// name and the raw value, and the field keeps its previous value. The numeric
				// branches below work the same way.
				throw new LorratecProperties.PropertyNumberFormatException(propertyName, propertyValue);
			}
		}
		else if(propertyName.equals(Correspondancies.getTypeName(771))) 
		{
			try 
			{
				maxPrintResolutionHeight = Integer.parseInt(propertyValue);
			} 
			catch (NumberFormatException e) 
			{
				throw new LorratecProperties.PropertyNumberFormatException(propertyName, propertyValue);
			}
		}
		else if(propertyName.equals(Correspondancies.getTypeName(772))) 
		{
			try 
			{
				minDensityForMammo = Integer.parseInt(propertyValue);
			} 
			catch (NumberFormatException e) 
			{
				throw new LorratecProperties.PropertyNumberFormatException(propertyName, propertyValue);
			}
		}
		else if(propertyName.equals(Correspondancies.getTypeName(773))) 
		{
			try 
			{
				maxDensityForMammo = Integer.parseInt(propertyValue);
			} 
			catch (NumberFormatException e) 
			{
				throw new LorratecProperties.PropertyNumberFormatException(propertyName, propertyValue);
			}
		}
		else if(propertyName.equals(Correspondancies.getTypeName(774))) 
		{
			try 
			{
				this.resolutionInMicrons = Integer.parseInt(propertyValue);
			} 
			catch (NumberFormatException e) 
			{
				throw new LorratecProperties.PropertyNumberFormatException(propertyName, propertyValue);
			}
		}
		else if(propertyName.equals(Correspondancies.getTypeName(775))) 
		{
			try 
			{
				this.imgRequestSize = Integer.parseInt(propertyValue);
			} 
			catch (NumberFormatException e) 
			{
				throw new LorratecProperties.PropertyNumberFormatException(propertyName, propertyValue);
			}
		}
	}	

	public String getPrinterSection()
	{
		return printerSection;
	}

	public void setPrinterSection(final String printerSection)
	{
		this.printerSection = printerSection;
	}


		public FilmSize getFilmSize()
	{
		return filmSize;
	}


		public void setFilmSize(final FilmSize filmSize)
	{
		this.filmSize = filmSize;
	}
	


	public String getPrScuOptions()
	{
		return prScuOptions;
	}

	public String getPsPrtOptions()
	{
		return psPrtOptions;
	}

	public void setPrScuOptions(final String prScuOptions)
	{
		this.prScuOptions = prScuOptions;
	}

	public void setPsPrtOptions(final String psPrtOptions)
	{
		this.psPrtOptions = psPrtOptions;
	}

	/**
	 * This is -1 unless configured, and DicomPrintOptions then works from the film size instead.
	 */
	public int getMaxPrintResolutionWidth()
	{
		return maxPrintResolutionWidth;
	}
	

	public void setMaxPrintResolutionWidth(final int value)
	{
		this.maxPrintResolutionWidth = value;
	}
	
	public int getMaxPrintResolutionHeight()
	{
		return maxPrintResolutionHeight;
	}
	
	public void setMaxPrintResolutionHeight(final int value)
	{
		this.maxPrintResolutionHeight = value;
	}

	/**
	 * Shows a properties dialog built with owner as its parent frame and this object as the
	 * printer info.
	 */
	public void openDialog(final Frame owner)
	{
		new DicomPrinterPropertiesDialog(owner,this).setVisible(true);
	}

	/**
	 * This is -1 unless configured, and configureForLightbox copies it into the print options
	 * unchanged.
	 */
	public int getMinDensityForMammo()
	{
		return minDensityForMammo;
	}

	public void setMinDensityForMammo(final int minDensityForMammo)
	{
		this.minDensityForMammo = minDensityForMammo;
	}

	public int getMaxDensityForMammo()
	{
		return maxDensityForMammo;
	}

	public void setMaxDensityForMammo(final int maxDensityForMammo)
	{
		this.maxDensityForMammo = maxDensityForMammo;
	}

	public int getResolutionInMicrons()
	{
		return resolutionInMicrons;
	}

	public void setResolutionInMicrons(final int resolutionInMicrons)
	{
		this.resolutionInMicrons = resolutionInMicrons;
	}

	/**
	 * This is -1 unless set; copy carries it over, and write saves it as code 775.
	 */
	public int getImgRequestSize() {
		return imgRequestSize;
	}

	public void setImgRequestSize(int imgRequestSize) {
		this.imgRequestSize = imgRequestSize;
	}

}
