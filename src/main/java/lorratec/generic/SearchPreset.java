/*
 * Holds one saved search: parallel arrays of search criteria and three text values per criterion,
 * plus period, target, report status and several flags. A preset is filled either from a
 * SearchModel through updateFromModel or from key = value text through read, which hands each
 * property to ConfigurationFileListener and its private setters. Properties prefixed with UCP_ are
 * routed to a nested unread-counter preset, and write emits the same keys, prefixing the nested
 * preset's lines. Equality and hashing use the name alone, while equalsContent compares the search
 * content itself.
 */
package lorratec.generic;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;

import lorratec.awt.search.SearchPresetUnreadCounterChangedEvent;
import lorratec.entity.tmr.TmrSearchModel;
import lorratec.generic.searchperiod.SearchPeriod;
import lorratec.om.image.Info;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.Language;
import lorratec.util.StringMultiTokenizer;
import lorratec.util.event.DefaultEventProducer;

public class SearchPreset extends Info {

	private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	/**
	 * Count of entries in fields; index i of texts1, texts2 and texts3 belongs to fields[i], and
	 * write and the texts setters rely on all four arrays sharing this length.
	 */
	private int nbFields;
	private SearchCriteriaDefinition[] fields;    // list of search fields
	private String[] texts1;            // list of search field values - first texbox
	private String[] texts2;            // list of search field values - second textbox
	private String[] texts3;            // list of search field values - third texbox
	private SearchPeriod searchPeriod;
	private SearchModel.SearchTarget searchTarget = SearchModel.SearchTarget.TARGET_LOCAL;
	
	private int reportStatus = 0;
	private boolean limitNumberOfDoc = true;
	private boolean matchingAny = false;
	private boolean automaticSearch = true;
	private boolean isRemoteSearch;
	private boolean isCommunityInbox;
	private boolean isConnectedServerSearch = true;
	private String remoteSearchServers = "";
	private boolean isModifiable = true;
	private Color color;
	/**
	 * Stays -1 unless set or read from the tabtoselect property; it is written and parsed as a
	 * plain integer.
	 */
	private int tabToSelect = -1;
	/**
	 * Opaque value kept for callers; nothing in this class reads it.
	 */
	private Object refreshTimeStamp;
	private int unreadCounter;
	private final DefaultEventProducer eventProducer = new DefaultEventProducer();
	/**
	 * Set by the unreadcounter property; getUnreadCounterPreset returns null whenever this is
	 * false.
	 */
	private boolean isPresetWithUnreadCounter;
	/**
	 * Filled lazily by read from UCP_ properties; when absent but the flag is on, the preset
	 * serves as its own unread-counter preset.
	 */
	private SearchPreset unreadCounterPreset;
	/**
	 * Prefix added to every line of the nested preset by write and stripped again by read's
	 * dispatcher.
	 */
	private static final String UNREAD_COUNTER_PROPERTY_PREFIX = "UCP_";

	
	/**
	 * Any failure in read, including the final validity check, is logged and swallowed, so the new
	 * preset can be left with null fields or texts arrays.
	 */
	public SearchPreset(String name, String template){
		super(name);
		try {
			read(new BufferedReader(new StringReader(template)));
		} catch (Exception e) {
			LOGGER.error("SearchPreset.init: could not create preset from template: " + template, e);
		}
	}
	
	/**
	 * Takes its criteria from the model; color, flags and the remote settings keep their field
	 * defaults.
	 */
	public SearchPreset(final SearchModel model) {
		updateFromModel(model);
	}
	
	/**
	 * Leaves fields and texts arrays null; read uses this for the nested unread-counter preset
	 * before filling it.
	 */
	public SearchPreset(){
	}
	
	/**
	 * Two passes over the model: the first counts fields whose id is not 0 to size the arrays, the
	 * second copies them into a dense layout. Example: model ids 3, 0, 10, 0, 7 give three
	 * entries, and the id 10 field lands at index 1 with its second text stripped of edge
	 * wildcards.
	 */
	public void updateFromModel(final SearchModel model) {
		int nb = 0;
		int i;
		for (i = 0; i < model.getNbFields(); i++){
			if (model.getField(i).getId() != 0){
				nb++;
			}
		}
		
		this.nbFields = nb;
		this.fields = new SearchCriteriaDefinition[nb];
		this.texts1 = new String[nb];
		this.texts2 = new String[nb];
		this.texts3 = new String[nb];
		// nb is reset and reused as the write index into the new arrays, while i walks the model's
		// positions.
		for (i = 0, nb = 0; i < model.getNbFields(); i++){
			if (model.getField(i).getId() != 0){
				this.fields[nb] = model.getField(i);
				// convert the search values into the three text box strings
				final String [] tuple = model.convertSearchFieldValueToStringTuple(model.getFieldValuesList(i));
				this.texts1[nb] = tuple[0];
				// fields 10 and 38 (study and series keys) are stored without surrounding wildcards
				if (model.getField(i).getId() != 10 && model.getField(i).getId() != 38) {
					this.texts2[nb] = tuple[1];
				} else {
					//remove pre/post pending * || %
					texts2[nb] = removePreAndPostpendingWildcards(tuple[1]);
				}
				
				this.texts3[nb] = tuple[2];
				nb++;
			}
		}
		
		// Settings beyond the criteria; automatic search, tab, color and the remote flags are not
		// touched here.
		this.searchPeriod = model.getSearchPeriod();
		this.searchTarget = model.getSearchTarget();
		this.reportStatus = model.getReportStatus();
		this.matchingAny = model.getMatchingAny();
		this.limitNumberOfDoc = model.getLimitNumberOfDocuments();
	}

	/**
	 * Built from the name only so that it agrees with equals.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37).append(getName()).toHashCode();
	}

	/**
	 * Equality by name only: two presets with the same name but different criteria are equal, and
	 * two unnamed presets are equal too; use equalsContent to compare criteria.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof SearchPreset)) {
			return false;
		}
		
		final SearchPreset sp = (SearchPreset)obj;
		if (getName() == null && sp.getName() == null) {
			return true;
		} 
		if (getName() != null && sp.getName() != null && getName().equals(sp.getName())) {
			return true;
		}
		return false;
	}

	/**
	 * Compares the content of the SearchPreset without taking in account the name of the preset.
	 * @param preset
	 * @return if the content is the same
	 */
	public boolean equalsContent(final SearchPreset preset) {
		// Scalar settings and array lengths are checked first so the index loops below stay in
		// bounds on the other preset's arrays. Automatic search, color, tab to select and the
		// modifiable flag are not compared.
		if( nbFields != preset.nbFields
				|| isRemoteSearch != preset.isRemoteSearch
				|| isCommunityInbox != preset.isCommunityInbox
				|| isConnectedServerSearch != preset.isConnectedServerSearch
				|| limitNumberOfDoc != preset.limitNumberOfDoc
				|| !searchPeriod.equals(preset.searchPeriod)
				|| searchTarget != preset.searchTarget
				|| matchingAny != preset.matchingAny
				|| reportStatus != preset.reportStatus
				|| fields.length != preset.fields.length
				|| texts1.length != preset.texts1.length
				|| texts2.length != preset.texts2.length
				|| texts3.length != preset.texts3.length
				|| !remoteSearchServers.equals(preset.remoteSearchServers)
        ) {
			return false;
		}
		
		// Criteria are matched only by getType at each position, not by id.
		for( int i = 0; i < fields.length; i++ ) {
			if( fields[i].getType() != preset.fields[i].getType() ) {
				return false;
			}
		}
		
		for( int i = 0; i < texts1.length; i++ ) {
			// Null-aware text check: two nulls match, a single null differs. Example: "a" against
			// null passes the first test, then "a".equals(null) is false, so the method returns
			// false.
			if( (texts1[i] != null || preset.texts1[i] != null) && (texts1[i] == null || !texts1[i].equals( preset.texts1[i] )) ) {
				return false;
			}
		}

		for( int i = 0; i < texts2.length; i++ ) {
			if( (texts2[i] != null || preset.texts2[i] != null) && (texts2[i] == null || !texts2[i].equals( preset.texts2[i] )) ) {
				return false;
			}
		}

		for( int i = 0; i < texts3.length; i++ ) {
			if( (texts3[i] != null || preset.texts3[i] != null) && (texts3[i] == null || !texts3[i].equals( preset.texts3[i] )) ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the internal array itself, so changes by the caller alter this preset.
	 */
	public SearchCriteriaDefinition[] getFields() {
		return this.fields;
	}

	public String[] getTexts1() {
		return this.texts1;
	}

	public String[] getTexts2() {
		return this.texts2;
	}

	public String[] getTexts3() {
		return this.texts3;
	}

	public SearchPeriod getSearchPeriod() {
		return this.searchPeriod;
	}

	public SearchModel.SearchTarget getSearchTarget() {
		return this.searchTarget;
	}

	public int getReportStatus() {
		return this.reportStatus;
	}

	public boolean getMatchingAny() {
		return this.matchingAny;
	}

	public boolean getLimitNumberOfDocs() {
		return this.limitNumberOfDoc;
	}

	public Color getColor() {
		return color;
	}

	/**
	 * Sets nbFields as well, which the SearchTexts setters compare against, so SearchFields must
	 * be read before any SearchTexts line.
	 */
	private boolean setSearchFields(String param) {
		this.fields = SearchModelProperties.getSearchDefaultFieldsFromParameter(param);
		this.nbFields = this.fields.length;
		return true;
	}

	/**
	 * Splits the value on commas. No tokens yields one empty string per field; a token count other
	 * than nbFields returns false, which the listener turns into a ParsingException. Example: "a ,
	 * b" with two fields gives "a" and "b" after trimming.
	 */
	private boolean setSearchTexts1(String param) {
		final StringMultiTokenizer st = new StringMultiTokenizer(param, ",");
		int nb = st.countTokens();
		if (nb == 0) {
			this.texts1 = new String[this.nbFields];
			for (int i = 0; i < this.nbFields; i++) this.texts1[i] = "";
			return (true);
		} else if (nb != this.nbFields) {
			LOGGER.error("SearchPreset(" + getName() + ").setSearchTexts1: number of text fields doesn't match number of fields");
			return (false);
		}
		
		this.texts1 = new String[nb];
		for (int i = 0; i < nb; i++){
			this.texts1[i] = st.nextToken();
			if (this.texts1[i] != null) this.texts1[i] = this.texts1[i].trim();
		}
		return (true);
	}
	
	/**
	 * Same rules as setSearchTexts1, and also reads fields by index, so fields must already be
	 * set.
	 */
	private boolean setSearchTexts2(String param) {
		final StringMultiTokenizer st = new StringMultiTokenizer(param, ",");
		int nb = st.countTokens();
		if (nb == 0) {
			texts2 = new String[nbFields];
			for (int i = 0; i < nbFields; i++) texts2[i] = "";
			return (true);
		} else if (nb != nbFields) {
			LOGGER.error("SearchPreset(" + getName() + ").setSearchTexts2: number of text fields doesn't match number of fields");
			return (false);
		}
		
		this.texts2 = new String[nb];
		for (int i = 0; i < nb; i++) {
			this.texts2[i] = st.nextToken();
			if (this.texts2[i] != null) {
				this.texts2[i] = this.texts2[i].trim();
				// "///" is the stored form of "="
				if ("///".equals(this.texts2[i])) {
					this.texts2[i] = "=";
				}
			}
			// Applies the same wildcard stripping that updateFromModel applies to these two ids,
			// so both ways of filling a preset agree.
			if (getFields()[i].getId() == 10 || getFields()[i].getId() == 38) {
				//remove pre/post pending * || %
				this.texts2[i] = removePreAndPostpendingWildcards(texts2[i]);
			}
		}
		return (true);
	}

	/**
	 * Strips every leading, then every trailing, * or %, leaving inner ones alone. Examples:
	 * "**abc%" becomes "abc", "a*b" stays as is, and "*%*" becomes an empty string because the
	 * first loop consumes it all.
	 */
	private String removePreAndPostpendingWildcards(final String string) {
		if (string == null) {
			return null;
		}
		String tmpString = string;
		while (tmpString.startsWith("*") || tmpString.startsWith("%")) {
			tmpString = tmpString.substring(1);
		}
		
		while (tmpString.endsWith("*") || tmpString.endsWith("%")) {
			tmpString = tmpString.substring(0, tmpString.length() - 1);
		}
		
		return tmpString;
	}
	
	/**
	 * Same rules as setSearchTexts1, applied to the third text box.
	 */
	private boolean setSearchTexts3(String param) {
		final StringMultiTokenizer st = new StringMultiTokenizer(param, ",");
		int nb = st.countTokens();
		if (nb == 0) {
			this.texts3 = new String[this.nbFields];
			for (int i = 0; i < this.nbFields; i++) this.texts3[i] = "";
			return (true);
		} else if (nb != this.nbFields) {
			LOGGER.error("SearchPreset(" + getName() + ").setSearchTexts3: number of text fields doesn't match number of fields");
			return (false);
		}
		
		this.texts3 = new String[nb];
		for (int i = 0; i < nb; i++) {
			this.texts3[i] = st.nextToken();
			if (this.texts3[i] != null) this.texts3[i] = this.texts3[i].trim();
		}
		return (true);
	}
	
	/**
	 * This and the following parameter setters always return true, so the listener's exception
	 * branches for them never run; parsing of the value is left to SearchModelProperties.
	 */
	private boolean setSearchPeriod(String param) {
		this.searchPeriod = SearchModelProperties.getSearchPeriodFromParameter(param);
		return (true);
	}
	
	public boolean setSearchTarget(String param) {
		this.searchTarget = SearchModelProperties.getSearchTargetFromParameter(param);
		return (true);
	}
	
	private boolean setReportStatus(String param) {
		this.reportStatus = SearchModelProperties.getReportStatusFromParameter(param);
		return (true);
	}
	
	private boolean setMatchingAny(String param) {
		this.matchingAny = SearchModelProperties.getMatchingAnyFromParameter(param);
		return (true);
	}

	private boolean setLimitNumber(String param) {
		this.limitNumberOfDoc = SearchModelProperties.getLimitNumberFromParameter(param);
		return (true);
	}
	
	public void setColor(final Color color) {
		this.color = color;
	}
	
	/**
	 * Accepts only "yes" or "no" (the listener lowercases first); null, empty or any other value
	 * returns false, which the listener reports as a ParsingException.
	 */
	private boolean setAutomaticSearch(final String param) {
		if (param == null || param.isEmpty()) {
			return false;
		}
		
		switch (param) {
			case "yes":
				this.automaticSearch = true;
				break;
				
			case "no":
				this.automaticSearch = false;
				break;
				
			default:
				return false;
		}

		return true;
	}
	
	public void setAutomaticSearch(final boolean param) {
		this.automaticSearch =  param;
	}
	
	public boolean getAutomaticSearch(){
		return this.automaticSearch;
	}
	
	/**
	 * Writes this preset unprefixed, then the nested preset with the UCP_ prefix only when the
	 * flag is on and a nested preset exists; a preset that serves as its own counter writes
	 * nothing extra.
	 */
	@Override
	protected void write(final BufferedWriter file) throws Exception {
		write("", file);
		if (unreadCounterPreset != null && isPresetWithUnreadCounter) {
			unreadCounterPreset.write(UNREAD_COUNTER_PROPERTY_PREFIX, file);
		}
	}
	
	/**
	 * The prefix goes on every line so the nested preset's keys can be told apart on read.
	 */
	private void write(final String prefix, final BufferedWriter file) throws Exception {
		file.write(prefix + "Name = " + getName() + "\n");
		file.write(prefix + "SearchFields = " + SearchModelProperties.buildParameterFromSearchDefaultFields(this.fields) + "\n");
		
		// Commas inside values become spaces because comma separates entries on read; a null entry
		// leaves an empty slot. Example: "a,b", null, "c" is written as "SearchTexts1 = a b,,c".
		String line = "SearchTexts1 = ";
		for (int i = 0; i < this.nbFields; i++){
			if (i > 0) line += ",";
			if (this.texts1[i] != null) line += this.texts1[i].replace(',', ' ');
		}
		file.write(prefix + line + "\n");

		line = "SearchTexts2 = ";
		for (int i = 0; i < this.nbFields; i++){
			if (i > 0) line += ",";
			if (this.texts2[i] != null){
				// Both "=" and "*=*" are stored as "///", which setSearchTexts2 reads back as "=",
				// so "*=*" comes back as "=".
				if ("=".equals(this.texts2[i]) || "*=*".equals(this.texts2[i])) {
					line += "///";
				} else {
					line += this.texts2[i].replace(',', ' ');
				}
			}
		}
		file.write(prefix + line + "\n");
		
		line = "SearchTexts3 = ";
		for (int i = 0; i < this.nbFields; i++){
			if (i > 0) line += ",";
			if (this.texts3[i] != null) line += this.texts3[i].replace(',', ' ');
		}
		file.write(prefix + line + "\n");
		
		
		// Assumes searchPeriod is set; on read the value is lowercased before
		// SearchModelProperties parses it.
		file.write(prefix + "searchPeriod = " + this.searchPeriod.toSerialized() + "\n");
		file.write(prefix + "searchTarget = " + this.searchTarget.getParameterName() + "\n");
		file.write(prefix + "reportStatus = " + SearchModelProperties.buildParameterFromReportStatus(this.reportStatus) + "\n");
		file.write(prefix + "limitNumberOfHeader = " + (this.limitNumberOfDoc ? "yes" : "no") + "\n");
		file.write(prefix + "matchingAny = " + (this.matchingAny ? "yes" : "no") + "\n");
		file.write(prefix + "automaticSearch = " + (this.automaticSearch ? "yes" : "no") + "\n");
		file.write(prefix + "tabtoselect = " + this.tabToSelect + "\n");
		// The 1/0 form matches the listener, which treats only the integer 1 as true.
		file.write(prefix + "remotesearch = " + (this.isRemoteSearch ? 1 : 0) + "\n");
		file.write(prefix + "communityinbox = " + (this.isCommunityInbox ? 1 : 0) + "\n");
		file.write(prefix + "remoteSearchServers = " + this.remoteSearchServers + "\n");
		file.write(prefix + "modifiable = " + (this.isModifiable ? "yes" : "no") + "\n");
		file.write(prefix + "unreadcounter = " + (this.isPresetWithUnreadCounter ? "yes" : "no") + "\n");
		// Stored as the RGB integer; read rebuilds it with new Color(int), which yields an opaque
		// color, so any alpha is lost.
		if (color != null) file.write(prefix + "color = " + color.getRGB() + "\n");
		file.write( prefix + "connectedsearch = " + (this.isConnectedServerSearch ? 1 : 0) + "\n");
	}
	
	/**
	 * Maps one property to the matching field or setter of the preset it was built for; property
	 * names are lowercased, so keys are case-insensitive.
	 */
	private static final class ConfigurationFileListener implements ConfigurationFileCommon.IConfigurationFileListener {
		private final SearchPreset preset;

		public ConfigurationFileListener(final SearchPreset preset) {
			this.preset = preset;
		}

		@Override
		public boolean onPropertyDefinition(final ConfigurationFileCommon.IConfigurationFileListener.Property prop) throws ConfigurationFileCommon.ParsingException {
			final String command = prop.getName().toLowerCase();
			final String param = prop.getValue();

			// The name line sets the raw name through setLabel.
			if ("name".equals(command)) {
				preset.setLabel(param);
			} else if ("searchfields".equals(command)) {
				// Criteria and setting values are lowercased before parsing, while the SearchTexts
				// values keep their case.
				if (!preset.setSearchFields(param.toLowerCase())) {
					throw new ConfigurationFileCommon.ParsingException("Impossible to read search fields [" + param + "]");
				}
			} else if ("searchtexts1".equals(command)) {
				if (!preset.setSearchTexts1(param)) {
					throw new ConfigurationFileCommon.ParsingException("Impossible to set first text line [" + param + "]");
				}
			} else if ("searchtexts2".equals(command)) {
				if (!preset.setSearchTexts2(param)) {
					throw new ConfigurationFileCommon.ParsingException("Impossible to set second text line [" + param + "]");
				}
			} else if ("searchtexts3".equals(command)) {
				if (!preset.setSearchTexts3(param)) {
					throw new ConfigurationFileCommon.ParsingException("Impossible to set third text line [" + param + "]");
				}
			} else if ("searchperiod".equals(command)) {
				if (!preset.setSearchPeriod(param.toLowerCase())) {
					throw new ConfigurationFileCommon.ParsingException("Impossible to set the search period [" + param + "]");
				}
			} else if ("searchtarget".equals(command)) {
				if (!preset.setSearchTarget(param.toLowerCase())) {
					throw new ConfigurationFileCommon.ParsingException("Impossible to set the search target [" + param + "]");
				}
			} else if ("reportstatus".equals(command)) {
				if (!preset.setReportStatus(param.toLowerCase())) {
					throw new ConfigurationFileCommon.ParsingException("Impossible to set the report status[" + param + "]");
				}
			} else if ("matchingany".equals(command)) {
				if (!preset.setMatchingAny(param.toLowerCase())) {
					throw new ConfigurationFileCommon.ParsingException("Impossible to set the matching [" + param + "]");
				}
			} else if ("limitnumberofheader".equals(command)) {
				if (!preset.setLimitNumber(param.toLowerCase())) {
					throw new ConfigurationFileCommon.ParsingException("Impossible to set the number limitation [" + param + "]");
				}
			} else if ("automaticsearch".equals(command)) {
				if (!preset.setAutomaticSearch(param.toLowerCase())) {
					throw new ConfigurationFileCommon.ParsingException("Impossible to set the auto search [" + param + "]");
				}
			} else if ("remotesearch".equals(command)) {
				try {
					// Only the integer 1 means true; any other integer means false, and a
					// non-integer raises a ParsingException.
					preset.isRemoteSearch = (Integer.parseInt(param) == 1) ? true : false;
				} catch (final Exception e) {
					throw new ConfigurationFileCommon.ParsingException("Impossible to set the remote search select [" + param + "]");
				}
			} else if ("communityinbox".equals(command)) {
				try {
					preset.isCommunityInbox = (Integer.parseInt(param) == 1)  ? true:false;
				} catch (final Exception e) {
					throw new ConfigurationFileCommon.ParsingException("Impossible to set the community inbox search select [" + param + "]");
				}
			} else if ("connectedsearch".equals(command)) {
				try {
					preset.isConnectedServerSearch = (Integer.parseInt(param) == 1)  ? true:false;
				} catch (final Exception e) {
					throw new ConfigurationFileCommon.ParsingException("Impossible to set the connected server select [" + param + "]");
				}	
			} else if ("tabtoselect".equals(command)) {
				try {
					preset.tabToSelect = Integer.parseInt(param);
				} catch (final Exception e) {
					throw new ConfigurationFileCommon.ParsingException("Impossible to set the tab to select[" + param + "]");
				}
			} else if ("color".equals(command)) {
				try {
					// A bad color is only logged: parsing continues and the color keeps its
					// previous value.
					preset.color = new Color(Integer.parseInt(param));
				} catch (final Exception e) {
					LOGGER.error("Impossible to set the color[" + param + "]", e);
				}
			} else if ("modifiable".equals(command)) {
				// Only "no" or "false" clears the flag; any other value leaves it unchanged, so
				// the file can never turn it back on.
				if ("no".equals(param.toLowerCase()) ||"false".equals(param.toLowerCase())) preset.isModifiable =  false;
			} else if ("unreadcounter".equals(command)) {
				// "no" or "false" also drops any nested preset already built; this works with
				// write's order, which emits this line before the UCP_ lines.
				if ("no".equals(param.toLowerCase()) || "false".equals(param.toLowerCase())) {
					preset.isPresetWithUnreadCounter = false;
					preset.unreadCounterPreset = null;
				} else {
					preset.isPresetWithUnreadCounter = true;
				}
			} else if ("remoteSearchServers".equalsIgnoreCase(command)) {
				preset.setRemoteSearchServers(param.trim());
			}
			return true;
		}
	}

	@Override
	protected void read(final BufferedReader inFile) throws Exception {
		// Each property goes through the dispatcher below, which sends UCP_ properties to the
		// nested preset and all others to this listener.
		final ConfigurationFile configFile = new ConfigurationFile(inFile);
		final ConfigurationFileListener configurationFileListener = new ConfigurationFileListener(this);
		// properties with the unread counter prefix belong to the unread counter preset
		final ConfigurationFileCommon.IConfigurationFileListener dispatcherConfigurationFileLister = new ConfigurationFileCommon.IConfigurationFileListener() {

			@Override
			public boolean onPropertyDefinition(final ConfigurationFileCommon.IConfigurationFileListener.Property property) throws ConfigurationFileCommon.ParsingException {
				if (property.getName().startsWith(UNREAD_COUNTER_PROPERTY_PREFIX)) {
					if (unreadCounterPreset == null) {
						unreadCounterPreset = new SearchPreset();
					}

					// The property is renamed in place to its unprefixed key so the ordinary
					// listener recognizes it.
					property.setName(property.getName().substring(UNREAD_COUNTER_PROPERTY_PREFIX.length()));
					// A new listener is built per property, but all of them act on the same nested
					// preset, which builds up across lines.
					return new ConfigurationFileListener(unreadCounterPreset).onPropertyDefinition(property);
				}

				return configurationFileListener.onPropertyDefinition(property);
			}
		};
		configFile.load(dispatcherConfigurationFileLister);
		
		// Only this preset is checked; the nested preset is not validated.
		if (this.fields == null || (this.texts1 == null && this.texts2 == null && this.texts3 == null)) {
			throw new Exception("Invalid search preset: " + this.name);
		}
		
	}

	/**
	 * Returns the translated display name, whereas setLabel stores the raw name.
	 */
	public String getLabel() {
		return getDisplayName();
	}
	
	public void setLabel(final String label) {
		this.name = label;
	}
	
	public int getTabToSelect() {
		return tabToSelect;
	}

	public void setTabToSelect(final int tabToSelect) {
		this.tabToSelect = tabToSelect;
	}
	
	public boolean isRemoteSearch() {
		return isRemoteSearch;
	}

	public boolean isCommunityInbox() {
		return isCommunityInbox;
	}

	public void setRemoteSearch(final boolean isRemoteSearch) {
		this.isRemoteSearch = isRemoteSearch;
	}

	public boolean isModifiable() {
		return isModifiable;
	}

	/**
	 * True when field 1 or 2 has "=" as its second text.
	 */
	public boolean isPatientHistoryPreset() {
		
		final SearchCriteriaDefinition[] fieldsToTest = getFields();
		final String[] texts = getTexts2();
		
		 for (int i = 0; i < fieldsToTest.length; i++) {
			 
			 final long id = fieldsToTest[i].getId();
			 // fields 1 and 2 identify the patient
			 if ((id == 1 || id == 2) && "=".equals(texts[i])) {
				 return true;
			 }
		 }
		 
		return false;
	}
	
	/**
	 * True when any second text is "=", except for fields 53 and 52.
	 */
	public boolean isSelectionPreset() {
		final String[] texts2toTest = getTexts2();
		
		for( int j = 0; j < texts2toTest.length; j++ ) {
			final String txt = texts2toTest[ j ];
			// fields 53 and 52 are the message recipient and author
			if( "=".equals( txt ) && fields[j].getId() != 53
			&& fields[j].getId() != 52) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * True when field 53 or 52 has a non-empty second text.
	 */
	public boolean isMessageRecipientOrAuthorPreset() {
		final String[] texts2toTest = getTexts2();
		final SearchCriteriaDefinition[] fieldsToTest = getFields();
		
		for( int j = 0; j < texts2toTest.length; j++ ) {
			final String txt = texts2toTest[ j ];
			if( fieldsToTest[j].getId() == 53
					&& txt != null && !txt.isEmpty() ) {
				return true;
			} else if( fieldsToTest[j].getId() == 52
					&& txt != null && !txt.isEmpty() ) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Matches the raw, untranslated name exactly, and also needs a field with id 20.
	 */
	public boolean isCommunityIncomingPreset() {
		final SearchCriteriaDefinition[] fieldsToTest = getFields();
		if("TM-Community Inbox".equals(getName())) {
			for( final SearchCriteriaDefinition fieldToTest : fieldsToTest) {
				if( fieldToTest.getId() == 20 ) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public void setModifiable(final boolean isModifiable) {
		this.isModifiable = isModifiable;
	}
	
	/**
	 * Builds key = value template text listing every possible field of a TmrSearchModel with
	 * {$...$} placeholders, dots turned into underscores. Date fields also get _start in Texts1
	 * and _end in Texts3, while other fields leave empty slots so that all three lists keep one
	 * entry per field. Example: fields a.date and b give Texts2 "{$a_date$},{$b$}" and Texts1
	 * "{$a_date_start$},". The placeholders are not filled in here.
	 */
	public static String getTemplateForEPR() {
		String template = "";
		template += "Name = Template for EPR\n";
		
		// SearchFields
		String allFields = "";
		final TmrSearchModel searchModel = new TmrSearchModel(null);
		final List<SearchCriteriaDefinition> possibleFields = searchModel.getPossibleFields();
		final int nbOfFields = possibleFields.size();
		for (int i = 0; i < nbOfFields; i++){
			allFields += possibleFields.get(i).getDefaultParameterName();	  
			if (i < possibleFields.size() - 1) {
				allFields += ",";
			}
		}
		template += "SearchFields = " + allFields + "\n";
		
		// SearchTexts
		String lessThanFields = "";
		String equalFields = "";
		String moreThanFields = "";
		for (int i = 0; i < nbOfFields; i++){
			final String parameterName = possibleFields.get(i).getDefaultParameterName().replace(".", "_");
			equalFields += "{$" + parameterName + "$}";
			
			// ...and if field is a date, add also the "_start" and "_end"
			if (parameterName.toLowerCase().contains("date")) {
				lessThanFields += "{$" + parameterName + "_end$}";
				moreThanFields += "{$" + parameterName + "_start$}";
			}
			
			if (i < possibleFields.size() - 1) {
				equalFields += ",";
				lessThanFields += ",";
				moreThanFields += ",";
			}
		}
		
		template += "SearchTexts1 = " + moreThanFields + "\n";
		template += "SearchTexts2 = " + equalFields + "\n";
		template += "SearchTexts3 = " + lessThanFields + "\n";
		
		// ...and finally add all other fields with placeholders
		template += "searchPeriod = {$period$}\n";
		template += "searchTarget = {$target$}\n";
		template += "reportStatus = {$status$}\n";
		template += "limitNumberOfHeader = {$limit$}\n";
		template += "matchingAny = {$any$}\n";
		template += "automaticSearch = {$auto$}\n";
		template += "tabtoselect = {$tab$}\n";
		template += "remotesearch = {$remote$}\n";
		
		return template;
	}
	
	/**
	 * Only four fixed names go through Language.translate; all others are returned unchanged.
	 */
	private String translate(final String name){
		if ("Same patient".equals(name) || "Inbox".equals(name)  || "Sent Items".equals(name) || "TM-Community Inbox".equals(name)) {
			return Language.translate(name);
		}else{
			return name;
		}		
	}
	
	@Override
	public String getDisplayName() {
		return translate(getName());
	}
	
	/**
	 * Logs the EPR template so it can be inspected.
	 */
	public static void main(String[] args){
		LOGGER.info("SearchPreset:" + getTemplateForEPR());
	}
	
	public String getRemoteSearchServers() {
		return remoteSearchServers;
	}
	
	public void setRemoteSearchServers(final String remoteSearchServers) {
		this.remoteSearchServers = remoteSearchServers;
	}

	public boolean isConnectedServerSearch() {
		return isConnectedServerSearch;
	}

	public void setConnectedServerSearch(final boolean isConnectedServerSearch) {
		this.isConnectedServerSearch = isConnectedServerSearch;
	}
	
	/**
	 * True when every entry of all three text arrays is null or empty; unlike isValid, whitespace
	 * counts as content here.
	 */
	public boolean isEmptyFields(){
		for (final String text : getTexts1()) {
			if (text != null && !text.isEmpty()) {
				return false;
			}
		}
		
		for (final String text : getTexts2()) {
			if (text != null && !text.isEmpty()) {
				return false;
			}
		}
		
		for (final String text : getTexts3()) {
			if (text != null && !text.isEmpty()) {
				return false;
			}
		}
		
		return true;
	}

	public Object getRefreshTimeStamp() {
		return refreshTimeStamp;
	}
	
	public void setRefreshTimeStamp(final Object refreshTimeStamp) {
		this.refreshTimeStamp = refreshTimeStamp;
	}
	
	public int getUnreadCounter() {
		return unreadCounter;
	}
	
	/**
	 * Fires SearchPresetUnreadCounterChangedEvent only when the value changes; setting the same
	 * count again is silent.
	 */
	public void setUnreadCounter(final int unreadCounter) {
		if (unreadCounter != this.unreadCounter) {
			this.unreadCounter = unreadCounter;
			getEventProducer().fireEvent(new SearchPresetUnreadCounterChangedEvent(this));
		}
	}
	
	public DefaultEventProducer getEventProducer() {
		return eventProducer;
	}
	
	/**
	 * Rows whose three texts are all blank after trimming are skipped; any other row must pass
	 * fields[i].isValid. Example: an invalid field with no text leaves the preset valid.
	 */
	public boolean isValid() {
		for( int i = 0; i < fields.length; i++ ) {
			if( (texts1[i] == null || texts1[i].trim().isEmpty()) && (texts2[i] == null || texts2[i].trim().isEmpty()) && (texts3[i] == null || texts3[i].trim().isEmpty()) ) {
				continue;
			}
			
			if( !fields[i].isValid() ) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Returns null when the flag is off; when it is on but no nested preset exists, this preset is
	 * returned.
	 */
	public SearchPreset getUnreadCounterPreset() {
		if (!isPresetWithUnreadCounter) {
			return null;
		}
		return Objects.requireNonNullElse(unreadCounterPreset, this);
	}

	/**
	 * Same as the flag, because getUnreadCounterPreset returns a non-null preset whenever the flag
	 * is on.
	 */
	public boolean isPresetWithUnreadCounter() {
		return getUnreadCounterPreset() != null;
	}
}
