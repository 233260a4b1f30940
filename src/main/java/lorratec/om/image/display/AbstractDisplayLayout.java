/*
 * Keeps a display layout as a map from property keys to string values, and converts between that
 * map, a KEY=value text form and an ImageWindowParam. getPropsFromImageWindowParam fills the map
 * from myParam. write emits the map as lines sorted by key. The static setImageWindowParam parses
 * one key and value back into an ImageWindowParam. showDisplay runs a dialog and pushes each
 * returned property into both the map and the subclass's setImageWindowParam. Paired values such
 * as dimensions are stored as two-element arrays, and they come back as a space-separated string
 * that getIntCoupleValue parses. Each setter here first asks isAllowedToSetProperty, which drops
 * mammography-only keys unless Capabilities reports mammo.
 */
package lorratec.om.image.display;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.generic.Capabilities;
import lorratec.om.image.CBPreset;
import lorratec.om.image.FilteringKernelManager;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.Info;
import lorratec.om.image.JAIRenderedImage;
import lorratec.om.image.MipMethod;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.anatomicalcomparison.v3.registration.RegistrationManager;
import lorratec.om.image.colorInfo;
import lorratec.om.image.enums.DecorateOption;
import lorratec.om.image.enums.ImageFlip;
import lorratec.om.image.enums.ImageRotation;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.suv.SUVContrastParameters;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.util.couple;

/**
 * Subclasses provide the instance setImageWindowParam and the myParam object; this base holds the
 * key/value map and the conversions shared by every layout.
 */
public abstract class
AbstractDisplayLayout
	extends
		Info
{

	public interface
	IDisplayUpdater
	{
		public String[]
		getPropertiesName();
		
		public String[]
		getPropertiesValue();
	}

	/**
	 * These strings are the keys of propertyValues and the left side of each KEY=value line that
	 * write produces; the switch in setImageWindowParam dispatches on the exact same strings, so
	 * renaming one changes the stored format.
	 */
	public static final String P_NAME = "NAME";
	public static final String P_MODALITY = "MODALITY";
	public static final String P_VIEWER_TYPE = "VIEWER_TYPE";
	public static final String P_VIEWER_LAYOUT = "VIEWER_LAYOUT";
	public static final String P_CINEMODE = "CINEMODE";
	public static final String P_CLUT_NAME = "CLUT_NAME";
	public static final String P_CLUT_INVERT = "CLUT_INVERT";
	public static final String P_DIMENSION = "DIMENSION";
	public static final String P_DISPLAY_POSITION = "DISPLAY_POSITION";
	public static final String P_WINDOW_DIMENSION = "WINDOW_DIMENSION";
	public static final String P_MAXIMAL_SIZE = "MAXIMAL_SIZE";
	public static final String P_USE_ALL_SCREENS = "USE_ALL_SCREENS";
	public static final String P_SCREEN_NUMBER = "SCREEN_NUMBER";
	public static final String P_ABSOLUTE_COORDINATE = "ABSOLUTE_COORDINATE";
	public static final String P_ZOOM_FACTOR = "ZOOM_FACTOR";
	public static final String P_ZOOM_FACTOR_FOR_WINDOW_DIMENSION = "ZOOM_FACTOR_FOR_WINDOW_DIMENSION";
	/**
	 * Private, yet still written by getPropsFromImageWindowParam and read back by
	 * setImageWindowParam like the public keys.
	 */
	private static final String P_ZOOM_OFFSET = "ZOOM_OFFSET";
	public static final String P_DISPLAY_TEXT = "DISPLAY_TEXT";
	public static final String P_SHARED_CB = "SHARE_CB";
	public static final String P_SHARED_ZOOM = "SHARE_ZOOM";
	public static final String P_SHARED_NAV = "SHARE_NAV";
	public static final String P_SHARED_HIST = "SHARE_HIST";
	public static final String P_DISPLAY_CLUT = "DISPLAY_CLUT";
	public static final String P_DISPLAY_REFERENCEGRID = "DISPLAY_REFERENCEGRID";
	public static final String P_TOOLS_APPLICATION_DOMAIN = "TOOLS_APPLICATION_DOMAIN";
	public static final String P_CALIBRATION = "CALIBRATION";
	public static final String P_CBPRESETS = "CBPRESETS";

	public static final String P_SUV_CBPRESETS = "SUV_CBPRESETS";
	public static final String P_MPR_SCROLLBAR = "MPR_SCROLLBAR";

	public static final String P_IMAGE_COMMENT_TL = "IMAGE_COMMENT_TL";
	public static final String P_IMAGE_COMMENT_TR = "IMAGE_COMMENT_TR";
	public static final String P_IMAGE_COMMENT_BL = "IMAGE_COMMENT_BL";
	public static final String P_IMAGE_COMMENT_BR = "IMAGE_COMMENT_BR";
	public static final String P_VIEWER_TITLE = "VIEWER_TITLE";
	public static final String P_MENU = "MENU";
	public static final String P_TOOLBAR = "TOOLBAR";
	public static final String P_CUSTOM_TOOLBAR = "CUSTOM_TOOLBAR";
	/**
	 * Read by setImageWindowParam but never written by getPropsFromImageWindowParam, so it only
	 * takes effect when it is present in the input.
	 */
	private static final String P_DISPLAY_TOOLS = "DISPLAY_TOOLS";
	public static final String P_MODE = "MODE";
	public static final String P_FILTERING_KERNEL = "FILTERING_KERNEL";
	public static final String P_IMAGE_ORIENTATION = "IMAGE_ORIENTATION";
	public static final String P_IMAGE_FOCUSPOINT = "IMAGE_FOCUSPOINT";
	public static final String P_EXPORT_REF_PANEL = "EXPORT_REFERENCE_PANEL";
	public static final String P_EXPORT_EXP_PANEL = "EXPORT_EXPORT_PANEL";
	public static final String P_EXPORT_TYPE = "EXPORT_TYPE";
	public static final String P_EXPORT_UP_SCOPE = "EXPORT_UP_SCOPE";
	public static final String P_EXPORT_DOWN_SCOPE = "EXPORT_DOWN_SCOPE";
	public static final String P_EXPORT_SPACE_BETWEEN_SLICES = "EXPORT_SPACE_BETWEEN_SLICES";
	public static final String P_EXPORT_LOCK_MODE = "EXPORT_LOCK_MODE";
	public static final String P_EXPORT_RADIAL_FOCUSPOINT = "EXPORT_RADIAL_FOCUSPOINT";
	public static final String P_EXPORT_ROTATE_ANGLE = "EXPORT_ROTATE_ANGLE";
	public static final String P_EXPORT_ROTATE_AXE = "EXPORT_ROTATE_AXE";
	public static final String P_EXPORT_DIRECTION = "EXPORT_DIRECTION";

	/** use INDEX_NAMES.*/
	@Deprecated
	private static final String P_FIRST_SLICE = "FIRST_SLICE";
	public static final String P_AUTO_CONTRAST = "AUTO_CONTRAST";
	
	/** store the slice index */
	private static final String P_INDEX_NAMES = "INDEX_NAMES";
	
	public static final String P_DECORATE = "DECORATE";
	public static final String P_DISPLAY_IMAGE_OLDNESS_MINIMUM = "DISPLAY_IMAGE_OLDNESS_MINIMUM";
	public static final String P_CONTEXT_MENU_ACTIONS = "CONTEXT_MENU_ACTIONS";
	public static final String P_MIN_MAX_CB = "MIN_MAX_CB";
	public static final String P_MIN_MAX_SUV = "MIN_MAX_SUV";
	public static final String P_MPR_MIP_TYPE = "MPR_MIP_TYPE";
	public static final String P_MPR_MIP_SIZE = "MPR_MIP_SIZE";
	private static final String P_MPR_MIP_WHOLE_BODY = "MPR_MIP_WHOLE_BODY";
	public static final String P_MPR_MIP_BACKGROUND_COMPUTATION = "MPR_MIP_BACKGROUND_COMPUTATION";
	public static final String P_MPR_HIDE_TOOLBAR = "MPR_HIDE_TOOLBAR";
	public static final String P_LAST_RENDERING_OP = "LAST_RENDERING_OP";
	public static final String P_SLICE_ID = "SLICE_ID";
	public static final String P_REGISTRATION_ALGORITHM = "REGISTRATION_ALGORITHM";
	public static final String P_4D_ADDITIONAL_DICOM_FIELD = "4D_ADDITIONAL_DICOM_FIELD";
	public static final String P_4D_SEQUENCE_SELECTION = "4D_SEQUENCE_SELECTION";
	public static final String P_VRT_CLUT_NAME = "VRT_CLUT";
	public static final String P_VRT_CLUT_PARAMS = "VRT_CLUT_PARAMS";


	public static final String P_PLAYBACK_CARDVIEW = "PLAYBACK_CARDVIEW";
	public static final String P_FLIP = "FLIP";
	public static final String P_ROTATION = "ROTATION";

	

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Orders couples by their key with String.compareTo, which is case-sensitive; write uses it so
	 * the output order does not depend on HashMap iteration order.
	 */
	private static Comparator<couple<String,String>> comparator
		= new Comparator<couple<String,String>>()
		{
			@Override
			public int
			compare(couple<String,String> object1, couple<String,String> object2) 
			{
				return object1.getFirst().compareTo(object2.getFirst());
			}
		};

	/**
	 * ImageWindowParam
	 */
	protected ImageWindowParam myParam;

	/**
	 * Each key maps to one value, or to two for pairs such as DIMENSION, which getPropertyValue
	 * joins with a space. The field is initialized here, so it is null only while the superclass
	 * constructor is still running.
	 */
	private final Map<String, String[]> propertyValues = new HashMap<>();

	public AbstractDisplayLayout()
	{
	}

	/**
	 * Overide of parent method.<br>
	 * Get the name of the "object".
	 *
	 * @return the name of the "object".
	 */
	@Override
	public String 
	getName()
	{
		// Covers calls made before this class's field initializers have run, such as one from the
		// Info constructor; once the map exists, an unset NAME gives null rather than an empty
		// string.
		if(this.propertyValues == null)
		{
			return "";
		}
		
		return this.getPropertyValue(P_NAME);
	}

	@Override
	public void 
	setName(final String name)
	{
		// Passes the name to Info first and then records it as the NAME property, which is what
		// getName reads back and write persists.
		super.setName(name);
		if(this.propertyValues == null)
		{
			return; // may happen during object construction
		}
		this.setPropertyValue(P_NAME, name);
	}

	/**
	 * Return the ImageWindowParam of this Display Layout.
	 * @return the ImageWindowParam of this Display Layout.
	 */
	public ImageWindowParam 
	getImageWindowParam()
	{
		return this.myParam;
	}

	/**
	 * Returns false only when Capabilities.isMammo() is false and the key is FIRST_SLICE or
	 * INDEX_NAMES, or the key is MODE with a value equal to the MAMMO mode name. With mammo
	 * capability every key is allowed. Example: without mammo, MODE with the MAMMO name gives
	 * false, while MODE with any other name gives true.
	 */
	public static boolean 
	isAllowedToSetProperty(String propertyName, Object value)
	{
		if
		(
			!Capabilities.isMammo() &&

			(
				(propertyName.equals(P_MODE) && value.equals(ViewerMode.MAMMO.getName()))

				|| propertyName.equals(P_FIRST_SLICE)
				|| propertyName.equals(P_INDEX_NAMES)
			)			
		)
		{
			return false;
		}

		return true;
	}
	
	/**
	 * Returns true whether or not the value was stored. A key refused by isAllowedToSetProperty is
	 * dropped silently and any earlier value for it stays in the map. A stored value replaces the
	 * previous one as a one-element array.
	 */
	public boolean 
	setPropertyValue(String propertyName, String value)
	{
		if(!AbstractDisplayLayout.isAllowedToSetProperty(propertyName, value))
		{
			return true;
		}

		this.propertyValues.put(propertyName,new String[]{value});
		return true;
	}
	
	/**
	 * Stores a multi-part value, such as a width and a height, as the given array. The array is
	 * kept by reference, so later changes to it show through.
	 */
	private void 
	setPropertyValue(String propertyName, String[] value)
	{
		if(!AbstractDisplayLayout.isAllowedToSetProperty(propertyName, value))
		{
			return;
		}

		this.propertyValues.put(propertyName,value);
	}

	/**
	 * Returns null for an absent key. For a multi-part value only the first two elements are
	 * joined, with a single space. For example {"1024", "768"} gives "1024 768", the form
	 * getIntCoupleValue parses back into a Point; a third element would not appear.
	 */
	public String 
	getPropertyValue(String propertyName)
	{
		if(this.propertyValues.containsKey(propertyName))
		{
			// rebuild the value for the property, as a list of values can be mapped to a single property.
			if(propertyValues.get(propertyName).length > 1)
			{
				return this.propertyValues.get(propertyName)[0] + " " + this.propertyValues.get(propertyName)[1];
			}

			return this.propertyValues.get(propertyName)[0];
		}

		return null;
	}

	/**
	 * Return the properties of this Display Layout.
	 * @return the properties of this Display Layout.
	 */
	public Map<String, String[]> 
	getPropertyValues()
	{
		// A read-only view backed by the live map, so later setPropertyValue calls show through
		// it; the String[] values inside can still be modified.
		return Collections.unmodifiableMap(this.propertyValues);
	}


	/**
	 * Write the Layout content to the provided writer.
	 */
	@Override
	protected void 
	write(BufferedWriter raf) throws Exception
	{
		// Holds one couple per key, so values.size() equals propertyValues.size(). Each couple is
		// inserted with the key comparator, so lines come out in key order.
		List<couple<String,String>> values = new ArrayList<>();
		for(String propName : propertyValues.keySet())
		{
			String propValue = getPropertyValue(propName);
			VectorUtilities.addInSortedVector(
				values,
				new couple<String,String>(propName,propValue),
				comparator);
		}

		// write all Display properties
		for(int i = 0; i < values.size(); i++)
		{
			String propName = values.get(i).getFirst();
			String propValue = values.get(i).getSecond();
			// CINEMODE is held under its mode name but written in the file spelling;
			// getCineModeFromFileValue maps it back when reading.
			if(propName.equals(P_CINEMODE))
			{
				propValue = getCineModeFileValue(propValue);
			}
			// A null value, which comes from a stored array whose only element is null, is written
			// as the key and "=" with nothing after it.
			raf.write(propName + "=" + (propValue == null ? "" : propValue));
			// The newline goes only between lines, so the output has no trailing newline; for
			// three properties the writer receives two "\n".
			if(i < propertyValues.size() - 1)
			{
				raf.write("\n");
			}
		}
	}

	/**
	 * Matches the mode name case-insensitively; a value that matches no CineModes entry is written
	 * unchanged.
	 */
	private static String 
	getCineModeFileValue(String value)
	{
		for(ImageWindowParam.CineModes cine : ImageWindowParam.CineModes.values())
		{
			if(value.equalsIgnoreCase(cine.getName()))
			{
				return cine.getFilePropertyValue();
			}
		}
		// default
		return value;
	}

	/**
	 * The reverse of getCineModeFileValue: it maps a file spelling back to the mode name
	 * case-insensitively and passes unknown values through.
	 */
	protected static String
	getCineModeFromFileValue(String value)
	{
		for(ImageWindowParam.CineModes cine : ImageWindowParam.CineModes.values())
		{
			if(value.equalsIgnoreCase(cine.getFilePropertyValue()))
			{
				return cine.getName();
			}
		}
		// default
		return value;
	}
	
	/**
	 * Returns -1 for any text Integer.parseInt rejects, null included, so callers cannot tell a
	 * literal -1 from bad input.
	 */
	public static int
	getIntValue(String propValue)
	{
		try
		{
			return Integer.parseInt(propValue);
		}
		catch(NumberFormatException nfe)
		{
			return -1;
		}
	}

	/**
	 * Follows the getIntValue convention: -1 when the text is not a valid double.
	 */
	private static double
	getDoubleValue(String propValue)
	{
		try
		{
			return Double.parseDouble(propValue);
		}
		catch(NumberFormatException nfe)
		{
			return -1;
		}
	}


	/**
	 * Parses two space-separated integers into a Point and ignores any tokens after the second.
	 * "800 600" gives (800, 600). "800" logs a warning and gives null. "800 abc" throws inside, is
	 * logged as an error and gives null. Null or blank input returns null without logging.
	 */
	public static Point
	getIntCoupleValue(String propValue)
	{
		if(propValue == null || propValue.trim().isEmpty())
		{
			return null;
		}

		try
		{
			StringTokenizer stringTokenizer = new StringTokenizer(propValue, " ");
			String x = null, y = null;
			if(stringTokenizer.hasMoreElements())
			{
				x = stringTokenizer.nextToken();
			}
			if(stringTokenizer.hasMoreElements())
			{
				y = stringTokenizer.nextToken();
			}

			if(x == null || y == null)
			{
				LOGGER.warn("Couple with only one side [" + x +", " + y + "]");
				return null;
			}
			
			return new Point(Integer.parseInt(x),Integer.parseInt(y));
		}
		catch (Throwable e)
		{
			LOGGER.error("Problem while getting IntCoupleValue",e);
		}
		
		return null;
	}

	// Sets default image comments for the corners left unset by the loaded properties
	public void
	concludeLoadFromFile()
	{
		// Dereferences myParam with no null check, so a subclass must have set it before calling
		// this; each corner is checked on its own.
		if(myParam.getImageCommentBL() == null)
		{
			myParam.setDefaultImageCommentBL();
		}
		if(myParam.getImageCommentBR() == null)
		{
			myParam.setDefaultImageCommentBR();
		}
		if(myParam.getImageCommentTL() == null)
		{
			myParam.setDefaultImageCommentTL();
		}
		if(myParam.getImageCommentTR() == null)
		{
			myParam.setDefaultImageCommentTR();
		}

	}

	/**
	 * Trims and lowercases the tools application domain name, then maps it to a code from 0 to 3.
	 * For example " AllSlices " becomes "allslices", which gives 2. Unknown text is logged and
	 * falls back to 2, the same code AllSlices gives.
	 */
	private static int
	readTADFromParam(String param)
	{
		int result;

		param = param.trim().toLowerCase();
		if ("sliceonly".equals(param))
		{
			result = 0;
		}
		else if ("selectedslices".equals(param))
		{
			result = 1;
		}
		else if ("allslices".equals(param))
		{
			result = 2;
		}
		else if ("linkedviewers".equals(param))
		{
			result = 3;
		}
		else
		{
			LOGGER.error("Display.readTADFromParam: ToolsApplicationDomain parameter value [" + param + "] incorrect");
			result = 2;
		}

		return result;
	}

	/**
	 * The inverse of readTADFromParam; each name it produces reads back to the same code. A code
	 * outside 0 to 3 is written as AllSlices and so reads back as 2.
	 */
	private static String
	getTADFromValue(int value)
	{
		String result;

		switch (value)
		{
			case 0:
				result = "SliceOnly";
				break;

			case 1:
				result = "SelectedSlices";
				break;

			case 2:
				result = "AllSlices";
				break;

			case 3:
				result = "LinkedViewers";
				break;

			default:
				result = "AllSlices";
				break;
		}

		return result;
	}

	/**
	 * The per-layout handler for one property; showDisplay calls it for each value the dialog
	 * returns and logs anything it throws.
	 */
	public abstract 
	boolean setImageWindowParam(String propName, String propValue) throws ConfigurationFileCommon.ParsingException;

	/**
	 * Applies one key and value to the given ImageWindowParam. An empty value, or a key refused by
	 * isAllowedToSetProperty, leaves the parameters untouched. A key with no case of its own falls
	 * through to the mouse tool sides in the default branch.
	 */
	public static void
	setImageWindowParam(String propName, String propValue, ImageWindowParam myParam) throws ConfigurationFileCommon.ParsingException
	{
		if(propValue.isEmpty() || !isAllowedToSetProperty(propName,propValue))
		{
			return;
		}

		// handle properties.
		switch (propName)
		{
			case P_CLUT_NAME:
				myParam.setClutName(propValue);
				break;
			case P_CALIBRATION:
				myParam.setCalibration(propValue);
				break;
			case P_IMAGE_COMMENT_TL:
				myParam.setImageCommentTL(propValue);
				break;
			case P_IMAGE_COMMENT_TR:
				myParam.setImageCommentTR(propValue);
				break;
			case P_IMAGE_COMMENT_BL:
				myParam.setImageCommentBL(propValue);
				break;
			case P_IMAGE_COMMENT_BR:
				myParam.setImageCommentBR(propValue);
				break;
			case P_VIEWER_TITLE:
				myParam.setViewerTitle(propValue);
				break;
			// Only Viewer_3D, in any letter case, selects the 3D viewer; every other value gives
			// the 2D viewer.
			case P_VIEWER_TYPE:
				if (StringUtils.equalsIgnoreCase(propValue,"Viewer_3D"))
				{
					myParam.setViewerType(ViewerType.VIEWER_3D);
				}
				else
				{
					myParam.setViewerType(ViewerType.VIEWER_2D);
				}
				break;
			case P_VIEWER_LAYOUT:
				myParam.setViewerLayout(propValue);
				break;
			case P_TOOLS_APPLICATION_DOMAIN:
				myParam.setToolsApplicationDomain(readTADFromParam(propValue));
				break;
			case P_CINEMODE:
				myParam.setDynamicViewerType(propValue);
				break;
			// For these boolean keys getPropsFromImageWindowParam writes Yes or No, which
			// LorratecProperties.getBoolean turns back into a flag here.
			case P_DISPLAY_TEXT:
				myParam.setDisplayText(LorratecProperties.getBoolean(propValue));
				break;
			case P_SHARED_CB:
				myParam.setShareCB(LorratecProperties.getBoolean(propValue));
				break;
			case P_SHARED_ZOOM:
				myParam.setShareZoom(LorratecProperties.getBoolean(propValue));
				break;
			case P_SHARED_HIST:
				myParam.setShareHistory(LorratecProperties.getBoolean(propValue));
				break;
			case P_DISPLAY_CLUT:
				myParam.setDisplayClut(LorratecProperties.getBoolean(propValue));
				break;
			case P_DISPLAY_REFERENCEGRID:
				myParam.setDisplayReferenceGrid(LorratecProperties.getBoolean(propValue));
				break;
			case P_MAXIMAL_SIZE:
				myParam.setMaximalSpaceUse(LorratecProperties.getBoolean(propValue));
				break;
			case P_USE_ALL_SCREENS:
				myParam.setUseAllScreens(LorratecProperties.getBoolean(propValue));
				break;
			case P_ABSOLUTE_COORDINATE:
				myParam.setAbsoluteCoordinatesXY(LorratecProperties.getBoolean(propValue));
				break;
			// Unparseable text reaches setNumberOfTheScreen as -1, since getIntValue returns that
			// instead of throwing.
			case P_SCREEN_NUMBER:
				myParam.setNumberOfTheScreen(getIntValue(propValue));
				break;
			case P_ZOOM_FACTOR:
				// A zoom of zero, a negative number, or unparseable text (which becomes -1) leaves
				// the current zoom factor as it is.
				int zoom = getIntValue(propValue);
				if (zoom > 0)
				{
					myParam.setZoomFactor(zoom);
				}
				break;			
			case P_ZOOM_FACTOR_FOR_WINDOW_DIMENSION:
				// A positive zoom means the window size is derived from this zoom. Zero or
				// unparseable text switches to the explicit window dimension instead. Example: "2"
				// sets zoom 2 and useWindowDimension false, while "0" only sets useWindowDimension
				// true.
				zoom = getIntValue(propValue);
				if (zoom > 0)
				{
					myParam.setZoomFactorToSetWindowDim(zoom);
					myParam.setUseWindowDimension(false);
				}
				else
				{
					myParam.setUseWindowDimension(true);
				}
			break;
			case P_ZOOM_OFFSET:
				// The Point only carries the parsed pair; a malformed pair leaves the zoom offset
				// unchanged.
				Point p = getIntCoupleValue(propValue);
				if (p != null)
				{
					myParam.setZoomOffset(new Dimension(p.x, p.y));
				}
				break;
			case P_DIMENSION:
				// The same Dimension becomes both the current and the original matrix size. A zero
				// side, as in "0 4", turns on matrix optimization after 0x4 has been stored. A
				// value that is not a valid pair turns it on without storing any size.
				p = getIntCoupleValue(propValue);
				if (p != null)
				{
					Dimension dimension = new Dimension(p.x, p.y);
					myParam.setMatrixDimension(dimension);
					myParam.setOriginalMatrixDimension(dimension);
					if (p.x == 0 || p.y == 0)
					{
						myParam.setOptimizeMatrixDim(true);
					}
				}
				else
				{
					myParam.setOptimizeMatrixDim(true);
				}
				break;
			// For both this key and DISPLAY_POSITION, a malformed pair is ignored, keeping the
			// previous window size or position.
			case P_WINDOW_DIMENSION:
				p = getIntCoupleValue(propValue);
				if (p != null)
				{
					myParam.setWindowDimension(new Dimension(p.x, p.y));
				}
				break;
			case P_DISPLAY_POSITION:
				p = getIntCoupleValue(propValue);
				if (p != null)
				{
					myParam.setOffSetWindow(p);
				}
				break;
			// USER goes straight to a named preset, so getIntCoupleValue never logs it as a
			// one-sided couple. Other text that is not an integer pair is logged by
			// getIntCoupleValue and then also becomes a named preset, trimmed. A pair such as "40
			// 400" becomes a colorInfo built from its two numbers with an empty label.
			case P_CBPRESETS:
				if("USER".equals(propValue))
				{
					p = null;
				}
				else
				{
					p = getIntCoupleValue(propValue);
				}
				if (p != null)
				{
					myParam.setCBPreset(new colorInfo(p.x, p.y, ""));
				}
				else
				{
					myParam.setCBPreset(new CBPreset.StudyCBPreset(propValue.trim()));
				}
				break;
			case P_SUV_CBPRESETS:
					myParam.setSUVContrast(new SUVContrastParameters(propValue));
					break;
			case P_FILTERING_KERNEL:
				// The stored name is the one the preset manager returns for the trimmed lookup
				// text, not the raw property value.
				myParam.setFilteringKernelName(FilteringKernelManager.getPresetManager().getPreset(propValue.trim()).getName());
				break;
			case P_MENU:
				myParam.setMenuDisplayed(LorratecProperties.getBoolean(propValue));
				break;
			case P_TOOLBAR:
				myParam.setToolbarDisplayed(LorratecProperties.getBoolean(propValue));
				break;
			case P_DISPLAY_TOOLS:
				myParam.setDisplayTools(propValue);
				break;
			case P_AUTO_CONTRAST:
				myParam.setAutoContrast(LorratecProperties.getBoolean(propValue));
				break;
			case P_PLAYBACK_CARDVIEW:
				myParam.setPlaybackCardview(LorratecProperties.getBoolean(propValue));
				break;
			case P_MODE:
				if (Capabilities.isMammo() || !propValue.equals(ViewerMode.MAMMO.getName()))
				{
					myParam.setMode(propValue);
				}
				break;
			case P_CLUT_INVERT:
				myParam.setColorInverted(LorratecProperties.getBoolean(propValue));
				break;
			case P_REGISTRATION_ALGORITHM:
				String algorithmVersion = propValue.toUpperCase();
				// "Default", which getPropsFromImageWindowParam writes when no algorithm is set,
				// leaves the algorithm unset.
				if ("DEFAULT".equals(algorithmVersion))
				{
					break;
				}
				// valueOf throws IllegalArgumentException for any other name outside the enum.
				RegistrationManager.AnatomicalComparisonVersion anatomicalComparisonVersion = RegistrationManager.AnatomicalComparisonVersion.valueOf(algorithmVersion);
				myParam.setRegistrationAlgorithm(anatomicalComparisonVersion);
				break;
			// Both the deprecated FIRST_SLICE key and INDEX_NAMES set the slice index. They only
			// reach this point when Capabilities.isMammo() is true, since isAllowedToSetProperty
			// has refused them otherwise.
			case P_FIRST_SLICE:
			case P_INDEX_NAMES:
				myParam.setSliceIndex(propValue);
				break;
			case P_DECORATE:
				myParam.setDecorateOption(DecorateOption.get(propValue));
				break;
			case P_DISPLAY_IMAGE_OLDNESS_MINIMUM:
				myParam.setDisplayImageOldnessMinimum(propValue);
				break;
			case P_CONTEXT_MENU_ACTIONS:
				myParam.setContextMenuActions(propValue);
				break;
			case P_MIN_MAX_CB:
				myParam.setMinMaxCB(LorratecProperties.getBoolean(propValue));
				break;
			case P_MIN_MAX_SUV:
				myParam.setMinMaxSUV(LorratecProperties.getBoolean(propValue));
				break;
			// An unparseable size becomes -1 through getDoubleValue and is applied as it is.
			case P_MPR_MIP_SIZE:
				myParam.setMprMipSize(getDoubleValue(propValue));
				break;
			case P_MPR_MIP_WHOLE_BODY:
				myParam.setMprMipWholeBody(LorratecProperties.getBoolean(propValue));
				break;
			case P_MPR_MIP_BACKGROUND_COMPUTATION:
				if (!propValue.isEmpty())
				{
					myParam.setMprMipBackgroundComputation(LorratecProperties.getBoolean(propValue));
				}
				break;
			case P_MPR_MIP_TYPE:
				// Get MipMethod
				for(MipMethod method : MipMethod.values())
				{
					if(method.getPropertyValue().equalsIgnoreCase(propValue.trim()))
					{
						myParam.setMprMipMethod(method);
						return;
					}
				}
				break;
			case P_MPR_SCROLLBAR:
				myParam.setMprScrollBar(LorratecProperties.getBoolean(propValue));
				break;
			case P_MPR_HIDE_TOOLBAR:
					myParam.setMprHideToolbar(LorratecProperties.getBoolean(propValue));
					break;				
			case P_LAST_RENDERING_OP:
				JAIRenderedImage.Operator operator = JAIRenderedImage.Operator.getOperator(propValue);
				myParam.setLastRenderingOperation(operator);
				break;
			case P_SLICE_ID:
				// Splits the SLICE_ID text back into a list; the writing side builds that text
				// with StringUtilities.getListAsString.
				myParam.setSliceIDs(StringUtilities.getListString(propValue));
				break;
			case P_4D_SEQUENCE_SELECTION:
				myParam.setSelectedSequenceNumber(propValue);
				break;
			case P_4D_ADDITIONAL_DICOM_FIELD:
				myParam.setAdditionalDicomFieldSplit(propValue);
				break;
			case P_VRT_CLUT_NAME:
				myParam.setVrtClutName(propValue);
				break;
			case P_VRT_CLUT_PARAMS:
				myParam.setVrtClutParameters(propValue);
				break;
	        // FLIP and ROTATION are written with getName by getPropsFromImageWindowParam and
	        // parsed back here with fromString.
	        case P_FLIP:
	            myParam.setImageFlip(ImageFlip.fromString(propValue));
	            break;

	        case P_ROTATION:
	            myParam.setImageRotation(ImageRotation.fromString(propValue));
	            break;


			// Compares any other key with each mouse tool side's property name. A match sets that
			// side's tool unless the value is default in any letter case, so the Default written
			// for an unset tool leaves it unset on reload. A key that matches no side is ignored.
			default:
				for (MouseToolsManager.ToolSides side : MouseToolsManager.ToolSides.values())
				{
					if (propName.equals(side.getDisplayLayoutProperty())
						&& ((propValue != null) && !propValue.isEmpty())
						&& !"default".equalsIgnoreCase(propValue))
					{
						myParam.setTool(side, propValue);
					}
				}
				break;
		}
	}

	/**
	 * Rebuilds the map from myParam as the reverse of setImageWindowParam. It adds or overwrites
	 * keys but never removes any, so a key such as CLUT_NAME that is null in myParam keeps its
	 * earlier value. getMode, getDecorateOption, getMprMipMethod, getImageFlip and
	 * getImageRotation are dereferenced directly, so their results must be non-null.
	 */
	public void 
	getPropsFromImageWindowParam()
	{
		// Properties values
		if (this.getImageWindowParam().getViewerType() == ViewerType.VIEWER_2D)
		{
			this.setPropertyValue(P_VIEWER_TYPE, "Viewer_2D");
		}
		else
		{
			this.setPropertyValue(P_VIEWER_TYPE, "Viewer_3D");
		}
		if (this.getImageWindowParam().getViewerLayout() != null)
		{
			this.setPropertyValue(P_VIEWER_LAYOUT, this.getImageWindowParam().getViewerLayout());
		}

		this.setPropertyValue(
			P_CINEMODE, this.getImageWindowParam().getDynamicViewerType());

		if (this.getImageWindowParam().getClutName() != null)
		{
			this.setPropertyValue(P_CLUT_NAME, this.getImageWindowParam().getClutName());
		}

		// Pairs go in as two-element arrays through the private overload, so getPropertyValue and
		// write render them as "width height". For example a 3 by 2 matrix gives "3 2", which
		// getIntCoupleValue reads back.
		if (this.getImageWindowParam().getMatrixDimension() != null)
		{
			this.setPropertyValue(
				P_DIMENSION,
				new String[]{
					Integer.toString(this.getImageWindowParam().getMatrixDimension().width),
					Integer.toString(this.getImageWindowParam().getMatrixDimension().height)});
		}

		if (this.getImageWindowParam().getOffsetPosition() != null)
		{
			this.setPropertyValue(P_DISPLAY_POSITION,
			                      new String[]{Integer.toString(this.getImageWindowParam().getOffsetPosition().x),
			                                   Integer.toString(this.getImageWindowParam().getOffsetPosition().y)});
		}
		if (this.getImageWindowParam().getWindowDimension() != null)
		{
			this.setPropertyValue(P_WINDOW_DIMENSION,
			                      new String[]{Integer.toString(this.getImageWindowParam().getWindowDimension().width),
			                                   Integer.toString(this.getImageWindowParam().getWindowDimension().height)});
		}


		// The array from getStringArray is stored as is; when it has more than one entry, only its
		// first two are written, joined by a space.
		if (this.getImageWindowParam().getCBPreset() != null)
		{
			this.setPropertyValue(P_CBPRESETS, this.getImageWindowParam().getCBPreset().getStringArray());
		}
		if (this.getImageWindowParam().getSUVContrast() != null)
		{
			this.setPropertyValue(P_SUV_CBPRESETS, this.getImageWindowParam().getSUVContrast().saveToString() );
		}
		if (this.getImageWindowParam().getFilteringKernelName() != null)
		{
			this.setPropertyValue(P_FILTERING_KERNEL, this.getImageWindowParam().getFilteringKernelName());
		}


		// A corner comment is written only when both the comment object and its configuration
		// string exist; otherwise any value already in the map stays.
		if (this.getImageWindowParam().getImageCommentTL() != null)
		{
			if (this.getImageWindowParam().getImageCommentTL().getConfigurationString() != null)
			{
				this.setPropertyValue(P_IMAGE_COMMENT_TL, this.getImageWindowParam().getImageCommentTL().getConfigurationString());
			}
		}
		if (this.getImageWindowParam().getImageCommentTR() != null)
		{
			if (this.getImageWindowParam().getImageCommentTR().getConfigurationString() != null)
			{
				this.setPropertyValue(P_IMAGE_COMMENT_TR, this.getImageWindowParam().getImageCommentTR().getConfigurationString());
			}
		}

		if (this.getImageWindowParam().getImageCommentBL() != null)
		{
			if (this.getImageWindowParam().getImageCommentBL().getConfigurationString() != null)
			{
				this.setPropertyValue(P_IMAGE_COMMENT_BL, this.getImageWindowParam().getImageCommentBL().getConfigurationString());
			}
		}

		if (this.getImageWindowParam().getImageCommentBR() != null)
		{
			if (this.getImageWindowParam().getImageCommentBR().getConfigurationString() != null)
			{
				this.setPropertyValue(P_IMAGE_COMMENT_BR, this.getImageWindowParam().getImageCommentBR().getConfigurationString());
			}
		}

		if (this.getImageWindowParam().getViewerTitle() != null)
		{
			if (this.getImageWindowParam().getViewerTitle().getConfigurationString() != null)
			{
				this.setPropertyValue(P_VIEWER_TITLE, this.getImageWindowParam().getViewerTitle().getConfigurationString());
			}
		}
		
		if (this.getImageWindowParam().getDisplayImageOldnessMinimum() != null)
		{ 
			this.setPropertyValue(P_DISPLAY_IMAGE_OLDNESS_MINIMUM, this.getImageWindowParam().getDisplayImageOldnessMinimum());
		}
		if (this.getImageWindowParam().getContextMenuActions() != null)
		{ 
			this.setPropertyValue(P_CONTEXT_MENU_ACTIONS, this.getImageWindowParam().getContextMenuActions());
		}

		if (this.getImageWindowParam().getZoomOffset() != null)
		{
			this.setPropertyValue(P_ZOOM_OFFSET,
				new String[]{Integer.toString(this.getImageWindowParam().getZoomOffset().width),
					Integer.toString(this.getImageWindowParam().getZoomOffset().height)});
		}

		// From here on, booleans are written as Yes or No and read back through
		// LorratecProperties.getBoolean in setImageWindowParam.
		this.setPropertyValue(P_MAXIMAL_SIZE, this.getImageWindowParam().isMaximalSpaceUsed() ? "Yes" : "No");
		this.setPropertyValue(P_USE_ALL_SCREENS, this.getImageWindowParam().getUseAllScreens() ? "Yes" : "No");
		this.setPropertyValue(P_ZOOM_FACTOR, Integer.toString(this.getImageWindowParam().getZoomFactor()));
		this.setPropertyValue(P_ZOOM_FACTOR_FOR_WINDOW_DIMENSION, Integer.toString(this.getImageWindowParam().getZoomFactorToSetWindowDim()));
		this.setPropertyValue(P_DISPLAY_TEXT, this.getImageWindowParam().getDisplayText() ? "Yes" : "No");
		this.setPropertyValue(P_SHARED_CB, this.getImageWindowParam().getShareCB() ? "Yes" : "No");
		this.setPropertyValue(P_DISPLAY_CLUT, this.getImageWindowParam().isDisplayClut() ? "Yes" : "No");
		this.setPropertyValue(P_DISPLAY_REFERENCEGRID, this.getImageWindowParam().isDisplayReferenceGrid() ? "Yes" : "No");
		this.setPropertyValue(
				P_TOOLS_APPLICATION_DOMAIN,
				getTADFromValue(this.getImageWindowParam().getToolsApplicationDomain()));
		// Float.toString writes, for example, 1.5f as "1.5".
		this.setPropertyValue(P_CALIBRATION, Float.toString(this.getImageWindowParam().getCalibration()));
		this.setPropertyValue(P_SCREEN_NUMBER, Integer.toString(this.getImageWindowParam().getScreenNumber()));
		this.setPropertyValue(P_ABSOLUTE_COORDINATE, this.getImageWindowParam().isAbsoluteCoordinatesXY() ? "Yes" : "No");
		this.setPropertyValue(P_MENU, this.getImageWindowParam().getMenuDisplayed() ? "Yes" : "No");
		this.setPropertyValue(P_TOOLBAR, this.getImageWindowParam().getToolbarDisplayed() ? "Yes" : "No");
		this.setPropertyValue(P_AUTO_CONTRAST, this.getImageWindowParam().getAutoContrast() ? "Yes" : "No");
		this.setPropertyValue(P_PLAYBACK_CARDVIEW, this.getImageWindowParam().isPlaybackCardview() ? "Yes" : "No");
		this.setPropertyValue(P_CLUT_INVERT, this.getImageWindowParam().isColorInverted() ? "Yes" : "No");
		this.setPropertyValue(P_MODE, this.getImageWindowParam().getMode().getName());
		this.setPropertyValue(P_DECORATE, this.getImageWindowParam().getDecorateOption().getValue());
		this.setPropertyValue(P_MIN_MAX_CB, this.getImageWindowParam().isMinMaxCB() ? "Yes" : "No");
		this.setPropertyValue(P_MIN_MAX_SUV, this.getImageWindowParam().isMinMaxSUV() ? "Yes" : "No");
		this.setPropertyValue(P_MPR_MIP_TYPE, this.getImageWindowParam().getMprMipMethod().getPropertyValue());
		this.setPropertyValue(P_MPR_MIP_SIZE, "" + this.getImageWindowParam().getMprMipSize());
		this.setPropertyValue(P_MPR_MIP_WHOLE_BODY, this.getImageWindowParam().isMprMipWholeBody() ? "Yes" : "No");
		this.setPropertyValue(P_MPR_SCROLLBAR, this.getImageWindowParam().isMprScrollBar() ? "Yes" : "No");
		this.setPropertyValue(P_MPR_HIDE_TOOLBAR, this.getImageWindowParam().isMprHideToolbar() ? "Yes" : "No");
		this.setPropertyValue(P_SLICE_ID, StringUtilities.getListAsString(this.getImageWindowParam().getSliceIDs()));
		Boolean mprMipBackgroundComputation = this.getImageWindowParam().isMprMipBackgroundComputation();
		if (mprMipBackgroundComputation != null)
		{
			this.setPropertyValue(
				P_MPR_MIP_BACKGROUND_COMPUTATION,
				"" + (this.getImageWindowParam().isMprMipBackgroundComputation() ? "Yes" : "No"));
		}
		else
		{
			// "Default" is not empty, so on reload it passes to LorratecProperties.getBoolean
			// rather than restoring a null setting.
			this.setPropertyValue(P_MPR_MIP_BACKGROUND_COMPUTATION, "Default");
		}
		if (this.getImageWindowParam().getRegistrationAlgorithm() != null)
		{
			// The reader uppercases this text and passes it to
			// AnatomicalComparisonVersion.valueOf, so it only reads back if it spells a constant
			// name.
			this.setPropertyValue(P_REGISTRATION_ALGORITHM, this.getImageWindowParam().getRegistrationAlgorithm().toString());
		}
		else
		{
			this.setPropertyValue(P_REGISTRATION_ALGORITHM, "Default");
		}

		if (this.getImageWindowParam().getLastRenderingOperation() != null)
		{
			this.setPropertyValue(P_LAST_RENDERING_OP, this.getImageWindowParam().getLastRenderingOperation().id);
		}

		// The 4D keys are skipped when the selection is null or empty, so no empty text is written
		// for them.
		if (this.getImageWindowParam().getSelectedSequenceNumber() != null
		    && !this.getImageWindowParam().getSelectedSequenceNumber().isEmpty())
		{
			this.setPropertyValue(P_4D_SEQUENCE_SELECTION, this.getImageWindowParam().getSelectedSequenceNumberAsString());
		}
		if (this.getImageWindowParam().getAdditionalDicomFieldSplit() != null
		    && !this.getImageWindowParam().getAdditionalDicomFieldSplit().isEmpty())
		{
			this.setPropertyValue(P_4D_ADDITIONAL_DICOM_FIELD, this.getImageWindowParam().getAdditionalDicomFieldSplitAsString());
		}

		this.setPropertyValue(P_FLIP, this.getImageWindowParam().getImageFlip().getName());
		this.setPropertyValue(P_ROTATION, this.getImageWindowParam().getImageRotation().getName());

		if (this.getImageWindowParam().getVrtClutName() != null)
		{
			this.setPropertyValue(P_VRT_CLUT_NAME,this.getImageWindowParam().getVrtClutName());
		}
		if (this.getImageWindowParam().getVrtClutParameters() != null)
		{
			this.setPropertyValue(P_VRT_CLUT_PARAMS,this.getImageWindowParam().getVrtClutParameters());
		}


		// Every tool side gets a value, with Default when no tool is set, which the reader's
		// default branch skips.
		for (MouseToolsManager.ToolSides side : MouseToolsManager.ToolSides.values())
		{
			String tool = this.getImageWindowParam().getTool(side);
			this.setPropertyValue(side.getDisplayLayoutProperty(), tool != null ? tool : "Default");
		}
	}
	/**
	 * Opens the layout dialog. On confirmation, each returned property is stored in the map and
	 * then applied through the subclass's setImageWindowParam. When the dialog is not confirmed,
	 * it returns false and changes nothing.
	 */
	public boolean 
	showDisplay(Frame owner, boolean isAModificationDialog)
	{
		DisplayLayoutGui gui = new DisplayLayoutGui(this);
		if (gui.showDisplay(owner, isAModificationDialog))
		{
			for (String propName : gui.getPropertyNames())
			{
				String value = gui.getPropertyValue(propName);
				this.setPropertyValue(propName, value);
				// Failures are caught and logged per property, so one bad value does not stop the
				// rest from being applied; the bad value has already been stored in the map by
				// then.
				try
				{
					this.setImageWindowParam(propName, value);
				}
				catch (Throwable exception)
				{
					LOGGER.error(exception.getMessage(), exception);
				}
			}

			return true;
		}
		return false;
	}

}
