package lorratec.om.image.activitycurve;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomTlvTags;
import lorratec.om.image.DicomTlvTags.DicomTlvDefinition;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomTLV;

/**
 * Resolves the acquisition time of one image for enhancement/activity curves, choosing which DICOM
 * time tags to read from a per-manufacturer and per-modality configuration.
 */
public class EnhancementCurveTimeCalculation {
	// Constants definition.
	/** Category of logger. */
	public static final String LOGGER_SUBCATEGORY_FOUR_D = "4d";
			
	private final static String TIME_TAGS_PROPERTY = "mpr.4d.time.tags";
	
	private final static String TIME_TAGS_DEFAULT_ENTRY_KEY = "DEFAULT";
	
	/**
	 * Used only when the configuration has neither a matching rule nor a DEFAULT entry.
	 */
	private final static List<DicomTlvDefinition> DEFAULT_DICOM_TAGS = parseDicomTlvString("TriggerTime,ContentTime,InstanceCreationTime");
	
	/** Logger original. */
	public static Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR, ()->LOGGER_SUBCATEGORY_FOUR_D);
	
	
	private static class TimeParameters {
		ManufacturerKey key;
		List<DicomTlvDefinition> dicomTagList;

		public TimeParameters(ManufacturerKey key, List<DicomTlvDefinition> dicomTagList) {
			this.key = key;
			this.dicomTagList = dicomTagList;
		}

		public List<DicomTlvDefinition> getDicomTagList() {
			return dicomTagList;
		}

		public boolean matches(String manufacturer, String modality) {
			return key.matches(manufacturer, modality);
		}
		@Override
		public String toString() {
			return "Key: " + key + " => dicom headers: " 
					+ (dicomTagList == null ? "<none>" : dicomTagList.stream().map(t -> t.toString()).collect(Collectors.joining(", ")));
				
		}
	}
	/**
	 * Manufacturer is matched case-insensitively against the whole value, with '*' acting as a
	 * wildcard; a null or empty modality matches any modality.
	 */
	private static class ManufacturerKey {
		Pattern manufacturerPattern;
		String modality;
		
		public ManufacturerKey(String manufacturerPattern, String modality) {
			// Only '*' is translated, so other regex characters in the pattern keep their regex
			// meaning.
			this.manufacturerPattern = Pattern.compile("(?i)" + manufacturerPattern.replaceAll("\\*", ".*"));
			this.modality = (modality);
		}

			
		public boolean matches(String manufacturer, String modality) {
			boolean matches = false;
			if (manufacturer != null) { 
				matches = manufacturerPattern.matcher(manufacturer).matches();
			}
			if (matches) {
				if (this.modality != null && this.modality.length() > 0) {
					matches = this.modality.equalsIgnoreCase(modality);
				}
			}
			return matches;
		}
		@Override
		public String toString() {
			return "Pattern: " + manufacturerPattern + " Modality: " + (modality!=null?modality:"<all>");
				
		}
	}  
	
	/**
	 * Gets the time of the image, using the first configured time tag that has a value.
	 * 
	 * @param di the image
	 * @return the time in second
	 * @throws Exception when it cannot be calcuated.
	 */
	public static float computeTimeInSec(dicomImage di) throws Exception {
		// The first tag in the list that yields a value other than -1 wins.
		List<DicomTlvDefinition> timeTags = getTimeTags(di);
		
		float contentTime = 0f;
		
		for (DicomTlvDefinition tag : timeTags) {
			contentTime = getTlvTagInSecond(di, tag.getTag());
			// -1 marks a missing, empty or unreadable value; if every tag gives -1, -1 is returned to the caller.
			if (Double.compare(contentTime, -1.0) == 0) {
				continue; // try again
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Enhancement/Activity curve: using tag: " + tag + " value: " + contentTime);
			}
			break; // we are done
		}
		return contentTime;
	}

	/**
	 * Resolution order: first configured rule matching manufacturer and modality, then the
	 * configured DEFAULT entry, then the hardcoded tag list. The result is never null.
	 */
	private static List<DicomTlvDefinition> getTimeTags(dicomImage di) throws Exception {
		dicomTLV tlvManufacturer = di.getDicomHeader().findATLV(0x080070);
		String manufacturer;
		if (tlvManufacturer == null) {
			manufacturer = null;
			LOGGER.warn("Enhancement/Activity curve: The field manufacturer of the serie doesn't exist.");
		}
		else {
			manufacturer = tlvManufacturer.getValueAsString();
		}
		
		dicomTLV tlvModality = di.getDicomHeader().findATLV(0x080060);
		String modality;
		if (tlvModality == null) {
			modality = null;
			LOGGER.warn("Enhancement/Activity curve: The field modality of the serie doesn't exist.");
		}
		else {
			modality = tlvModality.getValueAsString();
		}
		
		
		List<TimeParameters> timeTagList = null;
		String timeTags = thisLorratecApplication.getProperties(TIME_TAGS_PROPERTY);
		
		if (!StringUtils.isEmpty(timeTags) && !StringUtils.isBlank(timeTags)) {
			timeTagList = parseTimeTagsString(timeTags);
		}
		
		List<DicomTlvDefinition> result = null;
		
		if (timeTagList != null) {
			// Without both fields no rule can be tested, so the lookup falls through to the
			// DEFAULT entry.
			if (manufacturer == null || modality == null) {
				LOGGER.warn("Enhancement/Activity curve: Time tags default value will be used due to needed field(s) not found in the series");
			}
			else {
				Optional<TimeParameters> param = timeTagList.stream()
						.filter(dt -> dt.matches(manufacturer, modality))
						.findFirst(); 
				if (param.isPresent()) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Enhancement/Activity curve: Timing parameter rule match " + param.get());
					}
					result = param.get().getDicomTagList();
				}
			}
		}
		if (result == null) {
			LOGGER.info("Enhancement/Activity curve: Time tags default value will be used as no configured rule match");
			if (timeTagList != null) {
				Optional<TimeParameters> defaultParameters = timeTagList.stream()
						.filter(dt -> dt.matches(TIME_TAGS_DEFAULT_ENTRY_KEY, null))
						.findFirst();
				if (defaultParameters.isPresent()) {
					result = defaultParameters.get().getDicomTagList();
				}
			}
		}
		if (result== null) {
			LOGGER.warn("Enhancement/Activity curve: Time tags, default configuration missing from propety, using default hardcoded ones");
			result = DEFAULT_DICOM_TAGS;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Enhancement/Activity curve: dicom tag that will be used: " + result);
		}
		return result;
		
	}

	/**
	 * Expected format: "manufacturer[-modality]:tag,tag;...", for example
	 * "GE*-MR:TriggerTime;DEFAULT:ContentTime". Entries without exactly one ':' are skipped with a
	 * warning.
	 */
	private static List<TimeParameters> parseTimeTagsString(String timeTags) {
		List<TimeParameters> result = new ArrayList<TimeParameters>();
				
		String[] tagsByModalities = timeTags.split(";");
		for (String tagsByModality : tagsByModalities) {
			String[] modalityAndTags = tagsByModality.split(":");
			if (modalityAndTags.length != 2) {
				LOGGER.warn("Enhancement/Activity curve: Configuration issue, incorrect format for '" + TIME_TAGS_PROPERTY +"': " + tagsByModality);
				continue;
			}
			String manufactuerAndModality = modalityAndTags[0].trim();
			String manufacturerPattern;
			String modality;
			
			// The last '-' splits off the modality, so a manufacturer may itself contain dashes. A
			// trailing '-' is dropped and leaves the modality unset; a leading '-' keeps the whole
			// string as the pattern.
			int pos = manufactuerAndModality.lastIndexOf("-");
			if (pos > 0 && pos < manufactuerAndModality.length() -1) {
				manufacturerPattern = manufactuerAndModality.substring(0, pos);
				modality = manufactuerAndModality.substring(pos+1);
			}
			else {
				manufacturerPattern =(pos < 0 ? manufactuerAndModality : manufactuerAndModality.substring(0, pos));
				modality = null;
			}
			
			List<DicomTlvDefinition> tags = parseDicomTlvString(modalityAndTags[1]);
			ManufacturerKey key = new ManufacturerKey(manufacturerPattern, modality);
			result.add(new TimeParameters(key , tags));
		}
		
		return result;
	}
	
	/**
	 * Unconvertible tags are dropped, so the list can be empty; an empty list makes
	 * computeTimeInSec return 0.
	 */
	private static List<DicomTlvDefinition> parseDicomTlvString(String tagString) {
		List<DicomTlvDefinition> tags = 
				Arrays.stream(tagString.split(","))
				.map(str -> convertTag(str))
				.filter(tag -> tag != null)
				.collect(Collectors.toList());
		return tags;
	}
	/**
	 * Accepts either a decimal tag number or a known tag name; values that are not positive are
	 * rejected.
	 */
	private static DicomTlvDefinition convertTag(String tag) {
		int tagInt = -1;
		tag = tag.trim();
		
		try { // try int
			tagInt = Integer.parseInt(tag);
		}
		catch (Exception e1) {
			try { // try forName
				tagInt = DicomTlvTags.forName(tag);
			}
			catch (Exception e2) {
				LOGGER.error("The tag value is neither a integer or a known name");
			}
		}
		if (tagInt > 0) {
			return DicomTlvTags.getDefinition(tagInt);
		}
		LOGGER.error("Unable to convert string in Dicom tag");
		return null;
	}
	
	
	/**
	 * Gets the TLV value.
	 * 
	 * @param di
	 *            the dicom image that contains all of the TLVs.
	 * @param dicomTlvTags
	 *            the dicom tag.
	 * @return the tlv value in seconds, -1 when the tag is missing, the value is
	 *         empty or cannot be parsed, 0 when its format is unsupported.
	 */
	private static float getTlvTagInSecond(dicomImage di, int dicomTlvTags) {
		float timeInSecond = 0;
		try {
			// the tag may be nested in other tags, hence recursive
			dicomTLV tlv = di.getDicomHeader().getTLVRecursive(dicomTlvTags);
			// value (a missing tag comes back as an empty TLV of another tag)
			if (tlv != null && tlv.getTag() == dicomTlvTags) {
				String value = tlv.getValueAsString(); 
				// Known TM tags and the millisecond DS tag are converted directly; any other tag
				// is accepted only when its implicit VR is TM.
				switch (tlv.getTag()) {
					case 0x080013:
					case 0x080032:
					case 0x080033: {
						// An empty TM value gives -1 here, which makes the caller try the next
						// tag.
						timeInSecond = (float) getTmVrInSeconds(value);
						break;
					}
					case 0x181060: {
						timeInSecond = getMilliDsVrInSeconds(value);
						break;
					}
					default: {
						// if we don't know it, what is the nature of the field
						// hopefully TM like all our tags we want ... 
						
						String vr = tlv.getVRImplicit();
						if ("TM".equals(vr)) {
							timeInSecond = (float) getTmVrInSeconds(value);
						}
						else {
							LOGGER.error("Cannot convert TLV in time unit, unsupported format: "+tlv);
							//by default we return 0 
							timeInSecond = 0f;
						}
						
						break;
					}
				}
			} else {
				LOGGER.error("Cannot get TLV: " + tlv + " enhancement curve won't be correctly calculated.");
				timeInSecond = -1f;
			}

		} catch (NumberFormatException ex) {
			LOGGER.error("Cannot convert TLV in time unit: " + ex);
			timeInSecond = -1f;
		}

		return timeInSecond;
	}

	/**
	 * Gets the MILLIDS vr in seconds.
	 * 
	 * @param valueInMilli
	 *            the formated MILLI as string
	 * @return the decimal datas in second
	 */
	private static float getMilliDsVrInSeconds(String valueInMilli) {
		float timeInMilli = Float.parseFloat(valueInMilli);
		return timeInMilli / 1000.0f;// convert milli to second
	}

	/**
	 * Gets the TM vr in seconds.
	 * 
	 * @param time TM DICOM time formatted string: HHMMSS.FFFFFF
	 * @return the time in seconds when valid or -1.0 if null or empty string
	 * @throws NumberFormatException in case of an incorrect format TM (incorrect number of characters and or non numeric characters)
	 */
	private static double getTmVrInSeconds(String time) {
		// For example, "123045.5" gives 12*3600 + 30*60 + 45 + 0.5 = 45045.5 s. A shorter "1230"
		// gives 45000 s.
		if (time != null && !time.isEmpty()) {
			int h = 0;
			int m = 0;
			int s = 0;
			double micros = 0;
			
			if (time.length() < 2) throw new NumberFormatException("DICOM TM VR with only hours must have at least 2 characters HH");
			
			h = Integer.parseInt( time.substring( 0,2 ) );

			if (time.length() > 2) {
				if (time.length() < 4) throw new NumberFormatException("DICOM TM VR with hours and minutes must have 4 characters HHMM");
				m = Integer.parseInt( time.substring( 2,4 ) );
			}
			if (time.length() > 4) {
				if (time.length() < 6) throw new NumberFormatException("DICOM TM VR with hours, minutes and seconds must have 6 characters HHMMSS");
				s = Integer.parseInt( time.substring( 4,6 ) );
			}
			if (time.length() > 6) {
				// The length limit of 13 caps the fraction at six digits after "HHMMSS.".
				if (time.length() < 8 || time.length() > 13) throw new NumberFormatException("DICOM TM VR with hours, minutes, seconds and milliseconds must have at least 8 characters and at most 13 HHMMSS.FFFFFF");
				
				// The substring keeps its leading '.', so ".5" parses as 0.5 s, which becomes 500
				// ms.
				micros = Double.parseDouble(time.substring(6));
				micros *= 1000; // the parsed fraction is seconds, we need milli
			}

			double timeInMilli = TimeUnit.HOURS.toMillis(h) + TimeUnit.MINUTES.toMillis(m) + TimeUnit.SECONDS.toMillis(s) + micros;	
			return timeInMilli / 1000;// convert milli to second
		}
		return -1.0;
	}
}
