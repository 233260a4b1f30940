/*
 * Holds one filter read from a text configuration file. loadFromDisk passes each property line to
 * a dispatcher, which parses it into criteria, specific fields, linked filter names, layouts, a
 * publishing policy with its parameter, weekly do-not-publish periods and several flags. isInScope
 * tests an element header against every stored criterion through findIfMatches, and rejects at
 * once any element whose status carries [DUMMY]. Bad criteria, policies, analysis orders or life
 * durations abort the load with InvalidTmpFilterException, while bad layouts, bad periods and
 * unknown instructions are only logged. The filter also shows itself as text, as a read-only table
 * and as a popup for the online info view, and it serializes through custom writeObject and
 * readObject, which must read fields in the order they were written.
 */
package lorratec.entity.tmp;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.db.Correspondancies;
import lorratec.db.ElMM;
import lorratec.db.IModality;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.entity.tmpTool.LayoutLight;
import lorratec.generic.ConfigurationFile;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.om.label.LabelList;
import lorratec.util.ArrayUtilities;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.FileActions;
import lorratec.util.Language;
import lorratec.util.StringTokenizerHE;
import lorratec.util.couple;
import lorratec.util.properties.PropertiesException;
import lorratec.util.triple;

/**
 * Settings are filled through the private add* methods, called from the loadFromDisk listener, or
 * restored by readObject; the public getters only read them.
 */
public class TMPFilter implements Serializable, IOnlineInfo, IOnlineInfoPopupListener
{

    /**
     * Custom exception to detect the invalid TMP Files Filter.
     */
    public static class InvalidTmpFilterException extends Exception
    {

        /**
         * The constructor is protected, so only code in this package or a subclass creates it;
         * loadFromDisk and the add* parsers throw it to reject a filter file.
         */
        protected InvalidTmpFilterException(String message)
        {

            super(message);
        }
    }

    /**
     * A weekly time window on one day, parsed from text such as "2,08:00,12:00". The
     * do-not-publish list holds these, and isCalendarIncluded tests one moment against one window.
     */
    public static class PublishingPeriod implements Serializable
    {

        /**
         * day uses Calendar day-of-week numbers, from 1 (SUNDAY) to 7 (SATURDAY), and stays -1 if
         * it cannot be parsed; both times stay null until they are parsed successfully.
         */
        int day = -1;
        String time1 = null, time2 = null;

        /**
         * Never throws for bad input: each part that fails is logged and left at its default, so
         * callers must check isValid. Example: "2,08:00,12:00" gives day 2 (Monday), time1 "08:00"
         * and time2 "12:00".
         */
        public PublishingPeriod(String dayHHMMHHMM)
        {

            StringTokenizer st = new StringTokenizer(dayHHMMHHMM, ",");
            Calendar cal;
            // Exactly three comma-separated tokens are required; any other count logs an error and
            // leaves every field at its default.
            if (st.countTokens() != 3)
            {

                LOGGER.error("[{}] has not the correct format D,HH:MM,HH:MM", dayHHMMHHMM);
            }
            else
            {

                try
                {

                    // day is assigned before the range test, so an out-of-range number such as 9
                    // is still stored after the exception is caught; isValid then rejects it.
                    day = Integer.parseInt(st.nextToken());
                    if (day < Calendar.SUNDAY || day > Calendar.SATURDAY)
                    {
                        throw new IllegalArgumentException("Day must be in the range [" + Calendar.SUNDAY
                                                           + ',' + Calendar.SATURDAY + "] (" + Calendar.SUNDAY + " = Sunday)");
                    }
                }
                catch (Throwable t)
                {

                    LOGGER.error("[{}] invalid day", dayHHMMHHMM, t);
                }
                // The time tokens are parsed even when the day failed; a null Calendar is the
                // failure branch, and the time stays null in that case.
                cal = util_2.getCalendarFromTimeString(st.nextToken(), 0);
                if (cal != null)
                {
                    // The time is rebuilt from the Calendar, so time1, time2 and the moment tested
                    // in isCalendarIncluded all share the text form util_2 produces.
                    time1 = util_2.getStringHHMMFromCalendar(cal, 0);
                }
                else
                {
                    LOGGER.error("[{}] invalid first time", dayHHMMHHMM);
                }
                cal = util_2.getCalendarFromTimeString(st.nextToken(), 0);
                if (cal != null)
                {
                    time2 = util_2.getStringHHMMFromCalendar(cal, 0);
                }
                else
                {
                    LOGGER.error("[{}] invalid second time", dayHHMMHHMM);
                }
            }
        }

        public int getDay()
        {

            return day;
        }

        public String getFirstTime()
        {

            return time1;
        }

        public String getSecondTime()
        {

            return time2;
        }

        /**
         * A period is usable only with a day in 1..7 and two five-character times. The numeric
         * check reads the hour from characters 0-1 and the minute from characters 3-4 of the first
         * time; a parse error such as "ab:cd" makes the period invalid.
         */
        public boolean isValid()
        {

            if (day < Calendar.SUNDAY || day > Calendar.SATURDAY)
            {
                return false;
            }
            if (time1 == null || time2 == null)
            {
                return false;
            }
            if (time1.length() != 5 || time2.length() != 5)
            {
                return false;
            }
            boolean valid = true;
            try
            {

                int hour = Integer.parseInt(time1.substring(0, 2));
                int minute = Integer.parseInt(time1.substring(3, 5));
                if (hour < 0 || hour > 23)
                {
                    valid = false;
                }
                if (minute < 0 || minute > 59)
                {
                    valid = false;
                }
            }
            catch (Throwable t)
            {

                valid = false;
            }
            return valid;
        }

        /**
         * Matches only on the same weekday, with a time between both ends inclusive. Example: the
         * window Monday 08:00-12:00 includes a Monday at 12:00, because "12:00" equals time2, but
         * not a Monday at 12:01 or a Tuesday at 09:00. A null calendar is never included.
         */
        public boolean isCalendarIncluded(Calendar calendar)
        {

            if (calendar == null)
            {
                return false;
            }
            String time;
            if (calendar.get(Calendar.DAY_OF_WEEK) != day)
            {
                return false;
            }
            time = util_2.getStringHHMMFromCalendar(calendar, 0);
            // The lexical comparison orders zero-padded HH:MM strings the same way as clock times,
            // which is why both ends are kept in that fixed form.
            if (time1.compareTo(time) <= 0 && time2.compareTo(time) >= 0)
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        @Override
        public String toString()
        {

            // Produces a translated weekday abbreviation, then both times joined by a colon. For
            // example, Monday 08:00-12:00 gives "Mon 08:00:12:00" before translation;
            // getCompletePublishingPolicy joins these into its summary.
            if (isValid())
            {
                String result = "";
                switch (day)
                {
                    case Calendar.SUNDAY:
                        result += Language.translate("Sun");
                        break;
                    case Calendar.MONDAY:
                        result += Language.translate("Mon");
                        break;
                    case Calendar.TUESDAY:
                        result += Language.translate("Tue");
                        break;
                    case Calendar.WEDNESDAY:
                        result += Language.translate("Wed");
                        break;
                    case Calendar.THURSDAY:
                        result += Language.translate("Thu");
                        break;
                    case Calendar.FRIDAY:
                        result += Language.translate("Fri");
                        break;
                    case Calendar.SATURDAY:
                        result += Language.translate("Sat");
                        break;
                    default:
                        // isValid already limits day to 1..7, so this branch is not reached once
                        // that check has passed.
                        result += "???";
                        break;
                }
                return result + " " + time1 + ":" + time2;
            }
            else
            {
                return "Invalid period";
            }
        }
    }

    private static final long serialVersionUID = -1981264450226814238L;

    /**
     * Public so that the nested PublishingPeriod class, and other code, log through the same
     * default logger.
     */
    public static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    // Different kind of publishing policies
    /**
     * After order, wait for protocol
     */
    public static final int PUBLISHING_POLICY_AFTER_PROTOCOLS = 0;
    /**
     * After order, wait for a certain period of time
     */
    public static final int PUBLISHING_POLICY_TIME_OUT = 1;
    /**
     * After order, wait for user action
     */
    public static final int PUBLISHING_POLICY_MANUALLY = 2;
    /**
     * All exams will be published at a certain time every day
     */
    public static final int PUBLISHING_POLICY_DAILY = 3;
    /**
     * All exams will be published at a certain time every week
     */
    public static final int PUBLISHING_POLICY_WEEKLY = 4;

    /**
     * Indexed by the PUBLISHING_POLICY_* values. addPublishingPolicy turns a keyword's index into
     * the policy, and getPublishingPolicyNickname and toString look the keyword up by policy, so
     * the order must match the constants. Example: "daily" sits at index 3, which is
     * PUBLISHING_POLICY_DAILY.
     */
    public static final String[] PUBLISHING_POLICIES =
    {
        "afterprotocols",
        "aftertimeout",
        "manually",
        "daily",
        "weekly"
    };

    /**
     * Starting value of lifeDuration, kept when the file has no life duration line.
     */
    public static final int DEFAULT_LIFE_DURATION = 48;

    // LineFiltres possible
    public static final String[] TYPES =
    {
        "study.id",
        "study.creationdate",
        "study.description",
        "study.elementtype",
        "study.acquisitiondate",
        "study.patient.name",
        "study.acquisitiondate.date",   // today, -today
        "study.patient.id",
        "study.patient.birthdate",
        "study.examindex",
        "study.orderingphysician",
        "study.performingphysician",
        "study.compression",
        "study.modality",
        "study.examtype",
        "study.examorientation",
        "study.examsize.xyz",
        "study.examsize.kbytes",
        "study.icon",
        "study.recipients",
        "study.state",
        "study.location",
        "study.site",
        "study.room",
        "study.manufacturermodelname",
        "study.technician",
        "study.filtername",
        "study.labels",
    };

    /**
     * Set by the name line. It is also embedded in exception and log messages, so an instruction
     * parsed before the name line reports null there.
     */
    private String name = null;
    /**
     * Each entry is a triple of an int[] field id path, a String value and a Boolean equal flag,
     * built by addCriterion; isInScope requires all of them to match.
     */
    private Vector criteria = new Vector();
    /**
     * Holds int[] field id paths from specific lines; this class only stores them, lists them in
     * the table and serializes them.
     */
    private Vector specific = new Vector();
    /**
     * Raw filter-name tokens from linked filters lines, appended in file order.
     */
    private Vector linkedFilters = new Vector();
    /**
     * couple entries, each pairing a LayoutLight with the media index resolved for it in
     * addLayout.
     */
    private Vector layouts = new Vector();
    /**
     * layoutReferring is set by the mere presence of a layout referring line. waitForProtocols is
     * set only by the afterprotocols policy.
     */
    private boolean layoutReferring = false, waitForProtocols = false;
    /**
     * Stays at manually, with no parameter, when the file has no publishing policy line.
     */
    private int publishingPolicy = PUBLISHING_POLICY_MANUALLY;
    // waiting period or publishing date. Examples: (Integer)5 or (Calendar)...
    // Be sure to always use an Integer or Calendar!
    private Object publishingPolicyParameter = null;
    private String language = null;
    /**
     * -1 until an analysis order line supplies an integer.
     */
    private int analysisOrder = -1;
    /**
     * Defaults: merge false, automatic true, always create false, exclusive false. Each loader can
     * only move its flag away from this default, never back.
     */
    private boolean mergeWithPrinted = false, automaticFilter = true, alwaysCreate = false, exclusiveFilter = false;
    private String mediaName = null;
    private int lifeDuration = DEFAULT_LIFE_DURATION;

    // publishing criteria
    private Vector publishingCriteria = new Vector();

    /**
     * The path given to loadFromDisk, recorded before parsing. The table view shows it and
     * buildPopup uses it to open the file; it stays null for the default constructor.
     */
    private String filename;

    // do not publish periods
    private Vector<PublishingPeriod> doNotPublishPeriods = null;

    /**
     * Leaves every setting at its default with no criteria, so isInScope accepts any element that
     * is not marked dummy and buildPopup returns an empty menu.
     */
    public TMPFilter()
    {

    }

    /**
     * Creates the filter and loads it in one step; layoutLights is the list that addLayout
     * searches by name.
     */
    public TMPFilter(String filename, Vector layoutLights) throws FileNotFoundException, InvalidTmpFilterException
    {

        loadFromDisk(filename, layoutLights);
    }

    /**
     * Check if the order including the patient belongs to the scope of the filter.<BR>
     * @param bel The order or folder of interest
     * @return true if it belongs to the filter scope
     */
    public boolean isInScope(basicElHeader bel)
    {

        // Criteria are combined with AND: the first failing criterion returns false, and an empty
        // list accepts the element.
        boolean match = true;
        int i = 0;
// filter out all elements marked DUMMY
        if (StringUtils.isNotEmpty(bel.getStatus()))
        {
            // The status test is case-insensitive, so "[dummy]" is excluded too, before any
            // criterion runs.
            if (bel.getStatus().toUpperCase().contains("[DUMMY]"))
            {
                return false;
            }
        }
        try
        {

            for (i = 0; i < criteria.size(); i++)
            {

                match = findIfMatches((triple) criteria.elementAt(i), bel);
                if (!match)
                {
                    return false;
                }
            }
            return true;
        }
        catch (Throwable t)
        {

            // i is declared outside the loop so this log names the criterion that threw; after
            // logging, the element is treated as in scope rather than rejected.
            LOGGER.error("TMPFilter [" + getName()
                         + "], criteria " + i + ", bel=["
                         + (bel == null ? "null" : bel.getId()) + "]", t);
            return true;
        }
    }

    /**
     * Tests one criterion against one element: match starts true and a case can only clear it.
     * Criterion values were lowercased at load, and each text case lowercases the element's field
     * or compares ignoring case. Field ids without a case fall to default and never reject. A null
     * element or criterion returns false.
     */
    static boolean findIfMatches(triple criterion, basicElHeader bel)
            throws PropertiesException
    {

        if (bel == null || criterion == null)
        {
            return false;
        }
        int position = 0;
        String acquisitionDate;
        int[] field = (int[]) criterion.getFirst();
        boolean equal = true, match = true;
// if the field can be both for the patient and the study,
// compute first against the study properties.
// So compute the position to use
        if (field[0] == 1 && field.length > 1)
        {
            // Example: a path {1, 105} is keyed on 105, while {105} or {2, 105} is keyed on its
            // first entry.
            position = 1;
        }
        String value = (String) criterion.getSecond();
        // The third member is the equal flag; it is false when the file value started with '-'.
        equal = ((Boolean) criterion.getThird()).booleanValue();
        switch (field[position])
        {

            case 103: // description
                // With equal set, only a non-null description that lacks the value rejects, so a
                // null description passes. With equal cleared, the element passes only when it has
                // a description and that description lacks the value. Example: the value "knee"
                // against "Left Knee" matches, and -knee rejects it.
                if (equal)
                {
                    if (bel.getDescription() != null)
                    {
                        if (!bel.getDescription().toLowerCase().contains(value.toLowerCase()))
                        {
                            match = false;
                        }
                    }
                }
                else
                {
                    if (!(bel.getDescription() != null && !bel.getDescription().toLowerCase().contains(value.toLowerCase())))
                    {
                        match = false;
                    }
                }
                break;

            case 104: // element type
                // Needs an exact match ignoring case. A null element type passes an equal
                // criterion and fails a negated one.
                if (equal)
                {
                    if (bel.getElementType() != null)
                    {
                        if (bel.getElementType().toLowerCase().compareTo(value.toLowerCase()) != 0)
                        {
                            match = false;
                        }
                    }
                }
                else
                {
                    if (!(bel.getElementType() != null && bel.getElementType().toLowerCase().compareTo(value.toLowerCase()) != 0))
                    {
                        match = false;
                    }
                }
                break;

            case 105: // acquisition date
                // Only the value today is acted on, and any other value leaves match true. The
                // element's date text is compared with today's date formatted by util_2, and a
                // negated criterion inverts the outcome.
                if ("today".equalsIgnoreCase(value))
                {
                    acquisitionDate = bel.getPropertyValue(field, position).toString();
                    Calendar now = Calendar.getInstance();
                    boolean equalsToday = (acquisitionDate != null && acquisitionDate.equals(util_2.getStringFromDateCalendar(now, 0)));
                    if (equal != equalsToday)
                    {
                        match = false;
                    }
                }
                break;

            case 107: // exam index
                // An empty value requires an ElMM to have a non-empty exam index, whatever the
                // equal flag says. Elements that are not ElMM pass.
                if (value.isEmpty())
                {
                    if (bel instanceof ElMM
                            && (((ElMM) bel).getExamIndex() == null || ((ElMM) bel).getExamIndex().isEmpty()))
                    {
                        match = false;
                    }
                }
                else
                {
                    if (bel instanceof ElMM)
                    {
                        String evalAgainst = ((ElMM) bel).getExamIndex();
                        // Rejects when a hit disagrees with equal: an equal criterion rejects a
                        // null index or one without the value, and a negated criterion rejects an
                        // index that contains it. Elements that are not ElMM pass.
                        if (equal == (evalAgainst == null || !evalAgainst.toLowerCase().contains(value.toLowerCase())))
                        {
                            match = false;
                        }
                    }
                }
                break;

            case 108: // ordering physician
                // Pattern shared by the next cases: the test is true only for an ElMM (or an
                // IModality, for modality) whose field contains the value, and the criterion fails
                // when that test differs from equal. Other element types therefore fail equal
                // criteria and pass negated ones.
                if (equal != (bel instanceof ElMM
                              && ((ElMM) bel).getOrderingPhysician() != null
                              && ((ElMM) bel).getOrderingPhysician().getName().toLowerCase().contains(value.toLowerCase())))
                {
                    match = false;
                }
                break;

            case 109: // performing physician
                if (equal != (bel instanceof ElMM
                              && ((ElMM) bel).getPerformingPhysician() != null
                              && ((ElMM) bel).getPerformingPhysician().getName().toLowerCase().contains(value.toLowerCase())))
                {
                    match = false;
                }
                break;

            case 111: // modality
                // Modality needs the whole value to match ignoring case, not just contain it.
                if (equal != (bel instanceof IModality
                              && ((IModality) bel).getModality() != null
                              && ((IModality) bel).getModality().toLowerCase().compareTo(value.toLowerCase()) == 0))
                {
                    match = false;
                }
                break;

            case 112: // exam type
                if (equal != (bel instanceof ElMM
                              && ((ElMM) bel).getExamType() != null
                              && ((ElMM) bel).getExamType().toLowerCase().contains(value.toLowerCase())))
                {
                    match = false;
                }
                break;

            case 113: // exam orientation
                if (equal != (bel instanceof ElMM
                              && ((ElMM) bel).getExamOrientation() != null
                              && ((ElMM) bel).getExamOrientation().toLowerCase().contains(value.toLowerCase())))
                {
                    match = false;
                }
                break;

            case 116: // recipients
                // A hit means the recipients text contains the value ignoring case, and a negated
                // criterion needs it to be absent.
                String recipients = bel.getPropertyValue(field, position).toString();
                boolean contains = recipients != null && recipients.toLowerCase().contains(value.toLowerCase());
                if (equal != contains)
                {
                    match = false;
                }
                break;

            case 177: // site
                // A null site counts as a hit, so it passes an equal criterion and fails a negated
                // one.
                if (equal != ((!(bel.getSite() != null && !bel.getSite().toLowerCase().contains(value.toLowerCase())))))
                {
                    match = false;
                }
                break;

            case 175: // room
                // The room, model name, technician and filter-name cases expect an ElMM element
                // and need a whole-value match ignoring case. A null field never equals the value,
                // and the result is inverted for negated criteria.
                match = false;
                String room = ((ElMM) bel).getRoom();
                if (value.equalsIgnoreCase(room))
                {
                    match = true;
                }
                if (!equal)
                {
                    match = !match;
                }
                break;

            case 141: // manufacturer model name
                match = false;
                String manufacturerModelName = ((ElMM) bel).getManufacturerModelName();
                if (value.equalsIgnoreCase(manufacturerModelName))
                {
                    match = true;
                }
                if (!equal)
                {
                    match = !match;
                }
                break;

            case 178: // technician
                match = false;
                String technician = ((ElMM) bel).getTechnician();
                if (value.equalsIgnoreCase(technician))
                {
                    match = true;
                }
                if (!equal)
                {
                    match = !match;
                }
                break;

            case 179: // filter name
                match = false;
                String filterName = ((ElMM) bel).getFilterName();
                if (value.equalsIgnoreCase(filterName))
                {
                    match = true;
                }
                if (!equal)
                {
                    match = !match;
                }
                break;

            case 165: // labels
                // Accepts when any label's name equals the value ignoring case; a negated
                // criterion accepts only when no label does.
                match = false;
                LabelList labels = ((ElMM) bel).getLabels();
                for (int i = 0; i < labels.size(); i++)
                {
                    if (labels.get(i).getName().equalsIgnoreCase(value))
                    {
                        match = true;
                    }
                }
                if (!equal)
                {
                    match = !match;
                }
                break;
            default:
                break;
        }
        return match;
    }

    /**
     * Load Filter from disk.
     * @param filename File name to load from
     * @return True
     * @throws InvalidTmpFilterException
     */
    public boolean loadFromDisk(String filename, final Vector layoutLights) throws InvalidTmpFilterException, FileNotFoundException
    {

        try
        {

            // Stored first, so the table view and popup know the file even if parsing fails.
            this.filename = filename;

            ConfigurationFile file = new ConfigurationFile(new File(filename));
            // Each property line is dispatched by its lowercased name. Most values are lowercased
            // too; layout, language, name and media name keep their case.
            file.load(new ConfigurationFileCommon.IConfigurationFileListener()
            {

                @Override
                public boolean onPropertyDefinition(ConfigurationFileCommon.IConfigurationFileListener.Property prop)
                        throws ConfigurationFileCommon.ParsingException
                {

                    String instruction = prop.getName().toLowerCase();
                    String value = prop.getValue();

                    try
                    {

                        // Instructions are applied in file order on top of the current state.
                        // Criterion, specific, linked filters, layout and publishing criterion
                        // lines add entries; scalar lines overwrite; a do not publish periods line
                        // replaces the earlier list.
                        if ("criterion".equals(instruction))
                        {
                            addCriterion(value.toLowerCase());
                        }
                        else if ("specific".equals(instruction))
                        {
                            addSpecific(value.toLowerCase());
                        }
                        else if ("linked filters".equals(instruction))
                        {
                            addLinkedFilters(value.toLowerCase());
                        }
                        else if ("layout".equals(instruction))
                        {
                            addLayout(value, layoutLights);
                        }
                        else if ("layout referring".equals(instruction))
                        {
                            // The values of layout referring and always create lines are ignored;
                            // the presence of the line sets the flag.
                            addLayoutReferring();
                        }
                        else if ("publishing policy".equals(instruction))
                        {
                            addPublishingPolicy(value.toLowerCase());
                        }
                        else if ("do not publish periods".equals(instruction))
                        {
                            addDoNotPublishPeriods(value.toLowerCase());
                        }
                        else if ("language".equals(instruction))
                        {
                            addLanguage(value);
                        }
                        else if ("analysis order".equals(instruction))
                        {
                            addAnalysisOrder(value.toLowerCase());
                        }
                        else if ("merge with printed".equals(instruction))
                        {
                            addMergeWithPrinted(value.toLowerCase());
                        }
                        else if ("name".equals(instruction))
                        {
                            addName(value);
                        }
                        else if ("media name".equals(instruction))
                        {
                            addMediaName(value);
                        }
                        else if ("automatic".equals(instruction))
                        {
                            addAutomatic(value.toLowerCase());
                        }
                        else if ("always create".equals(instruction))
                        {
                            addAlwaysCreate();
                        }
                        else if ("exclusive filter".equals(instruction))
                        {
                            addExclusiveFilter(value.toLowerCase());
                        }
                        else if ("life duration".equals(instruction))
                        {
                            addLifeDuration(value.toLowerCase());
                        }
                        else if (instruction.startsWith("publishing criterion contains"))
                        {
                            addPublishingCriterion(value.toLowerCase());
                        }
                        else
                        {
                            // Unknown instructions are only logged, so a misspelled name drops
                            // that setting while the rest of the file still loads.
                            LOGGER.error("TMPFitler.loadFromDisk(" + filename + "): bad instruction [" + instruction + "] in line [" + prop.getLine() + "]");
                        }
                        return true;

                    }
                    catch (InvalidTmpFilterException e)
                    {
                        // The listener may throw only ParsingException, so the validation error is
                        // wrapped here; the outer catch turns it back into
                        // InvalidTmpFilterException with the same message.
                        throw new ConfigurationFileCommon.ParsingException(e.getMessage());
                    }
                }
            });

        }
        catch (FileNotFoundException e)
        {
            LOGGER.error("Impossible to open [{}]", filename);
            // Rethrown unchanged, so callers can tell a missing file from a malformed one.
            throw e;
        }
        catch (ConfigurationFileCommon.ParsingException e)
        {
            LOGGER.error("Failed to parse file [{}]: {}", filename, e.getMessage());
            throw new InvalidTmpFilterException(e.getMessage());
        }
        catch (Throwable e)
        {
            // Any other Throwable that reaches here is also reported as InvalidTmpFilterException
            // with its message.
            LOGGER.error("Failed processing [{}]: {}", filename, e.getMessage());
            throw new InvalidTmpFilterException(e.getMessage());
        }
        // On success the full parsed state is logged through toString; the method returns true or
        // throws.
        LOGGER.info("Filter loaded: {}", this.toString());
        return true;

    }

    private void addName(String param)
    {

        name = param;
    }

    private void addMediaName(String param)
    {

        mediaName = param;
    }

    /**
     * Parses "field,value": a leading '-' negates, then one pair of surrounding quotes is
     * stripped, in that order. Example: study.modality,-"ct" gives the field study.modality, the
     * value ct and equal false. Without a comma the whole parameter is the field and the value is
     * empty.
     */
    private void addCriterion(String param) throws InvalidTmpFilterException
    {
        int i;
        String field;
        String value;
        boolean equal = true;
        int[] fieldI = null;

        i = param.indexOf(",");
        if (i == -1)
        {
            field = param;
            value = "";
        }
        else
        {
            field = param.substring(0, i).trim().toLowerCase();
            value = param.substring(i + 1).trim();
            if (value.startsWith("-"))
            {
                equal = false;
                value = value.substring(1);
            }
            if (value.startsWith("\""))
            {
                value = value.substring(1);
            }
            if (value.endsWith("\""))
            {
                value = value.substring(0, value.length() - 1);
            }
        }

        // The field must equal a TYPES entry exactly, and Correspondancies must also return an id
        // path for it; otherwise fieldI stays null and the filter is rejected.
        for (i = 0; i < TYPES.length; i++)
        {
            if (field.equals(TYPES[i]))
            {
                fieldI = Correspondancies.getCompleteIDFromProperty(field, 1);
                break;
            }
        }
        if (fieldI == null)
        {
            throw new InvalidTmpFilterException("TMPFilter.addCriterion(" + name
                                                + "): bad parameter [" + param
                                                + "]: field not valid");
        }

        // Checked after the '-' is removed, so both today and -today are accepted for
        // study.acquisitiondate.date and anything else rejects the filter.
        if ("study.acquisitiondate.date".equalsIgnoreCase(field)
                && !"today".equalsIgnoreCase(value))
        {
            throw new InvalidTmpFilterException("TMPFilter.addCriterion(" + name
                                                + "): bad value [" + value
                                                + "]: must be today or -today");
        }

        // Triple order (id path, value, equal) is what findIfMatches, toString and getTableModel
        // read back.
        criteria.addElement(new triple(fieldI, value, equal));
    }

    // Publishing criteria
    private void addPublishingCriterion(String param) throws InvalidTmpFilterException
    {
        // Same parsing and field check as addCriterion, without the acquisition-date value rule.
        // Results go to publishingCriteria, which this class only stores, prints and serializes.
        int i;
        String field;
        String value;
        boolean equal = true;
        int[] fieldI = null;

        i = param.indexOf(",");
        if (i == -1)
        {
            field = param;
            value = "";
        }
        else
        {
            field = param.substring(0, i).trim().toLowerCase();
            value = param.substring(i + 1).trim();
            if (value.startsWith("-"))
            {
                equal = false;
                value = value.substring(1);
            }
            if (value.startsWith("\""))
            {
                value = value.substring(1);
            }
            if (value.endsWith("\""))
            {
                value = value.substring(0, value.length() - 1);
            }
        }

        for (i = 0; i < TYPES.length; i++)
        {
            if (field.equals(TYPES[i]))
            {
                fieldI = Correspondancies.getCompleteIDFromProperty(field, 1);
                break;
            }
        }
        if (fieldI == null)
        {
            throw new InvalidTmpFilterException("TMPFilter.addPublishingCriterion(" + name
                                                + "): bad parameter [" + param
                                                + "]: field not valid");
        }
        publishingCriteria.addElement(new triple(fieldI, value, equal));
    }

    private void addSpecific(String param) throws InvalidTmpFilterException
    {
        int i;
        String field;
        int[] fieldI = null;

        field = param.trim().toLowerCase();
        // Unlike criteria, the field only has to start with a TYPES entry, so a longer property
        // path passes this check; Correspondancies must still resolve the full text to an id path
        // or the filter is rejected.
        for (i = 0; i < TYPES.length; i++)
        {
            if (field.startsWith(TYPES[i]))
            {
                fieldI = Correspondancies.getCompleteIDFromProperty(field, 1);
                break;
            }
        }
        if (fieldI == null)
        {
            throw new InvalidTmpFilterException("TMPFilter.addSpecific(" + name
                                                + "): bad parameter [" + param
                                                + "]");
        }

        specific.addElement(fieldI);
    }

    /**
     * Only "yes" sets the flag. Any other value, or null, leaves it unchanged, so a later line
     * cannot clear it.
     */
    private void addMergeWithPrinted(String param)
    {

        String field;

        if (param == null)
        {
            return;
        }

        field = param.trim().toLowerCase();
        if ("yes".equals(field))
        {
            mergeWithPrinted = true;
        }
    }

    /**
     * Only "no" clears the flag. Any other value, or null, leaves it true.
     */
    private void addAutomatic(String param)
    {

        String field;

        if (param == null)
        {
            return;
        }

        field = param.trim().toLowerCase();
        if ("no".equals(field))
        {
            automaticFilter = false;
        }
    }

    /**
     * Only "yes" sets the flag. Other values, or null, leave it unchanged.
     */
    private void addExclusiveFilter(String param)
    {

        String field;

        if (param == null)
        {
            return;
        }

        field = param.trim().toLowerCase();
        if ("yes".equals(field))
        {
            exclusiveFilter = true;
        }
    }

    private void addLinkedFilters(String param)
    {

        String filter;
        // Splits on commas and appends each token without trimming, so "a, b" stores "a" and " b".
        StringTokenizer st = new StringTokenizer(param, ",");

        while (st.hasMoreTokens())
        {
            filter = st.nextToken();
            linkedFilters.addElement(filter);
        }
    }

// Layouts and Media are separeted with a ","
    private void addLayout(String param, Vector layoutLights)
    {

        // Errors here are logged and the layout is skipped rather than thrown, so a bad layout
        // line does not reject the filter. Only the first two comma tokens are read.
        StringTokenizer st = new StringTokenizer(param, ",");
        String layoutName, media = null;
        LayoutLight layout = null;
        int mediaI = -1, i;

        layoutName = st.nextToken().trim();
        if (st.hasMoreTokens())
        {
            media = st.nextToken().trim();
        }

        // Linear search by exact, case-sensitive name in the list passed to loadFromDisk; the
        // first match wins.
        for (i = 0; i < layoutLights.size(); i++)
        {
            if (((LayoutLight) layoutLights.elementAt(i)).getName().compareTo(layoutName) == 0)
            {
                layout = (LayoutLight) layoutLights.elementAt(i);
                break;
            }
        }
        if (layout == null)
        {
            LOGGER.error("Filter {}: bad parameter [{}]: layout name not valid", name, param);
            return;
        }
        if (media != null)
        {
            try
            {
                // An explicit media token overrides the layout's own media type, and an unknown
                // name drops the layout.
                mediaI = Correspondancies.getIFromExportMedia(media);
            }
            catch (Exception e)
            {
                LOGGER.error("Filter {}: bad parameter [{}]: media name not valid: {}", new Object[]
                        {
                            name, param, e.getMessage()
                        });
                return;
            }
        }
        else
        {
            mediaI = layout.getMediaType();
        }

        // -1 marks that no media is usable, for example a layout whose own media type is -1 and no
        // media token was given.
        if (mediaI == -1)
        {
            LOGGER.error("Filter {}: bad parameter [{}]: media name not valid and no default media", name, param);
            return;
        }
        layouts.addElement(new couple(layout, mediaI));
    }

    private void addLayoutReferring()
    {

        layoutReferring = true;
    }

    private void addAlwaysCreate()
    {

        alwaysCreate = true;
    }

    /**
     * Reads a keyword and an optional value separated by spaces, such as "aftertimeout 30" or
     * "daily 18:00"; only the first two tokens are used. The keyword's index in
     * PUBLISHING_POLICIES becomes the policy, and the value becomes publishingPolicyParameter as
     * an Integer or a Calendar.
     */
    private void addPublishingPolicy(String param) throws InvalidTmpFilterException
    {

        StringTokenizer st = new StringTokenizer(param, " ");
        String field, value = null, error = "";
        int i, fieldI = -1;
        Calendar cal = null;

        field = st.nextToken().trim().toLowerCase();
        if (st.hasMoreTokens())
        {
            value = st.nextToken().trim();
        }

        for (i = 0; i < PUBLISHING_POLICIES.length; i++)
        {
            if (field.compareTo(PUBLISHING_POLICIES[i]) == 0)
            {
                fieldI = i;
                break;
            }
        }
        if (fieldI == -1)
        {
            throw new InvalidTmpFilterException("TMPFilter.addPublishingPolicies(" + name
                                                + "): bad parameter [" + param
                                                + "]: field [" + field + "] not valid");
        }

        switch (fieldI)
        {

            case PUBLISHING_POLICY_AFTER_PROTOCOLS:
                // "afterprotocols 10" stores Integer 10, and a non-numeric value rejects the
                // filter. Only this branch sets waitForProtocols, and no branch clears it.
                publishingPolicy = PUBLISHING_POLICY_AFTER_PROTOCOLS;
                // default waiting period, overridden by the optional value
                publishingPolicyParameter = 4;
                if (StringUtils.isNotEmpty(value))
                {
                    try
                    {
                        publishingPolicyParameter = Integer.valueOf(value);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new InvalidTmpFilterException("TMPFilter.addPublishingPolicies(" + name
                                                            + "): bad parameter [" + param
                                                            + "]: value [" + value + "] not valid ");
                    }
                }
                waitForProtocols = true;
                break;

            case PUBLISHING_POLICY_TIME_OUT:
                // -1 also serves as the failure marker, so a missing value, a non-number and the
                // literal -1 all reject the filter; "aftertimeout 30" stores Integer 30.
                i = -1;
                if (value != null)
                {
                    try
                    {
                        i = Integer.valueOf(value).intValue();
                    }
                    catch (Exception e)
                    {
                        error = "(" + e.toString() + ")";
                    }
                }
                if (i == -1)
                {
                    throw new InvalidTmpFilterException("TMPFilter.addPublishingPolicies(" + name
                                                        + "): bad parameter [" + param
                                                        + "]: value [" + value + "] not valid " + error);
                }
                else
                {

                    publishingPolicy = PUBLISHING_POLICY_TIME_OUT;
                    publishingPolicyParameter = i;
                }
                break;

            case PUBLISHING_POLICY_MANUALLY:
                // publishingPolicyParameter keeps whatever an earlier policy line stored.
                publishingPolicy = PUBLISHING_POLICY_MANUALLY;
                break;

            case PUBLISHING_POLICY_DAILY:
                try
                {
                    // A missing value is passed on as null. A null result or an exception from
                    // util_2 rejects the filter, with the exception text added to the message.
                    cal = util_2.getCalendarFromTimeString(value, 0);
                }
                catch (Exception e)
                {
                    error = "(" + e.toString() + ")";
                }
                if (cal == null)
                {
                    throw new InvalidTmpFilterException("TMPFilter.addPublishingPolicies(" + name
                                                        + "): bad parameter [" + param
                                                        + "]: value [" + value + "] not valid " + error);
                }
                else
                {
                    publishingPolicy = PUBLISHING_POLICY_DAILY;
                    publishingPolicyParameter = cal;
                }
                break;

            case PUBLISHING_POLICY_WEEKLY:
                try
                {
                    // Same handling as daily, but the value is parsed by util_2's day-and-time
                    // reader.
                    cal = util_2.getCalendarFromDayTimeString(value, 0);
                }
                catch (Exception e)
                {
                    error = "(" + e.toString() + ")";
                }
                if (cal == null)
                {
                    throw new InvalidTmpFilterException("TMPFilter.addPublishingPolicies(" + name
                                                        + "): bad parameter [" + param
                                                        + "]: value [" + value + "] not valid " + error);
                }
                else
                {
                    publishingPolicy = PUBLISHING_POLICY_WEEKLY;
                    publishingPolicyParameter = cal;
                }
                break;

            default:
                // fieldI is always 0..4 after the lookup above, so this branch only guards the
                // switch.
                throw new InvalidTmpFilterException("TMPFilter.addPublishingPolicies(" + name
                                                    + "): bad parameter [" + param
                                                    + "]");
        }
    }

    /**
     * Entries are separated by ';' and each follows PublishingPeriod's D,HH:MM,HH:MM form, for
     * example "2,08:00,12:00;6,13:00,14:00". A new list replaces any earlier one, so only the last
     * such line counts. Malformed periods are still stored, because the constructor only logs.
     * Errors from the tokenizer are logged and may leave a partly filled list.
     */
    private void addDoNotPublishPeriods(String param)
    {

        try
        {
            StringTokenizerHE valueST = new StringTokenizerHE(param, ";");
            doNotPublishPeriods = new Vector<PublishingPeriod>();
            while (valueST.hasMoreElements())
            {
                PublishingPeriod period = new PublishingPeriod(valueST.nextToken());
                if (period != null)
                {
                    doNotPublishPeriods.addElement(period);
                }
            }
        }
        catch (Throwable t)
        {

            LOGGER.error("Filter {}, error in addDoNotPublishPeriods", name, t);
        }
    }

    private void addLanguage(String param)
    {

        language = param;
    }

    private void addAnalysisOrder(String param) throws InvalidTmpFilterException
    {

        // A non-integer rejects the whole filter; without this line the order stays -1.
        try
        {
            analysisOrder = Integer.valueOf(param).intValue();
        }
        catch (Exception e)
        {
            throw new InvalidTmpFilterException("TMPFilter.addAnalyseOrder(" + name
                                                + "): bad parameter value [" + param
                                                + "]");
        }
    }

    private void addLifeDuration(String param) throws InvalidTmpFilterException
    {

        // A non-integer rejects the whole filter; without this line DEFAULT_LIFE_DURATION stays in
        // force.
        try
        {
            lifeDuration = Integer.valueOf(param).intValue();
        }
        catch (Exception e)
        {
            throw new InvalidTmpFilterException("TMPFilter.addLifeDuration(" + name
                                                + "): bad parameter value [" + param
                                                + "]");
        }
    }

    public boolean getLayoutReferring()
    {

        return layoutReferring;
    }

    public boolean mustAlwaysCreate()
    {

        return alwaysCreate;
    }

    /**
     * Returns the live Vector rather than a copy, so changes made by a caller alter this filter;
     * the next three getters behave the same way.
     */
    public Vector getLayouts()
    {

        return layouts;
    }

    public Vector getSpecifics()
    {

        return specific;
    }

    public Vector getPublishingCriteria()
    {

        return publishingCriteria;
    }

    public Vector getLinkedFilters()
    {

        return linkedFilters;
    }

    @Override
    public String getName()
    {

        return name;
    }

    public String getLanguage()
    {

        return language;
    }

    public String getMediaName()
    {

        return mediaName;
    }

    public int getPublishingPolicy()
    {

        return publishingPolicy;
    }

    /**
     * Indexes PUBLISHING_POLICIES directly, which relies on publishingPolicy staying within 0..4
     * as the default and addPublishingPolicy ensure.
     */
    public String getPublishingPolicyNickname()
    {

        return PUBLISHING_POLICIES[getPublishingPolicy()];
    }

    /**
     * True only after an afterprotocols policy line has been loaded.
     */
    public boolean waitsForProtocols()
    {

        return waitForProtocols;
    }

    public boolean isAutomaticFilter()
    {

        return automaticFilter;
    }

    public boolean isExclusiveFilter()
    {

        return exclusiveFilter;
    }

    public boolean getMergeWithPrinted()
    {

        return mergeWithPrinted;
    }

    public int getAnalysisOrder()
    {

        return analysisOrder;
    }

    public int getLifeDuration()
    {

        return lifeDuration;
    }

    /**
     * Integer for afterprotocols and aftertimeout, Calendar for daily and weekly, null until a
     * policy with a parameter is loaded; manually leaves any earlier value.
     */
    public Object getPublishingPolicyParameter()
    {
        return publishingPolicyParameter;
    }

    @Override
    public String toString()
    {

        // Describes every setting on one line for the load log. A criterion prints as its id path
        // text from ArrayUtilities followed by =="ct" or !="ct". Publishing criteria appear only
        // when present, and unset do-not-publish periods print "/".
        StringBuffer sb = new StringBuffer("TMPFILTER[");
        int i;

        sb.append(" Name = [").append(name).append("]");
        sb.append(", criteria = ");
        for (i = 0; i < criteria.size(); i++)
        {

            if (i > 0)
            {
                sb.append(",");
            }
            sb.append("[").append(ArrayUtilities.intArrayToString((int[]) ((triple) criteria.elementAt(i)).getFirst()));
            if (((Boolean) ((triple) criteria.elementAt(i)).getThird()).booleanValue())
            {
                sb.append("==\"");
            }
            else
            {
                sb.append("!=\"");
            }
            sb.append(((triple) criteria.elementAt(i)).getSecond()).append("\"]");
        }
        sb.append(", specific = ");
        for (i = 0; i < specific.size(); i++)
        {
            if (i > 0)
            {
                sb.append(",");
            }
            sb.append(ArrayUtilities.intArrayToString((int[]) specific.elementAt(i)));
        }
        sb.append(", linkedFilters = ").append(linkedFilters);
        sb.append(", layouts = ").append(layouts);
        sb.append(", layoutReferring = ").append(layoutReferring);
        sb.append(", waitForProtocols = ").append(waitForProtocols);
        sb.append(", publishing policy = ").append(PUBLISHING_POLICIES[publishingPolicy].toUpperCase());
        sb.append(", publishingPolicyParameter = ").append(publishingPolicyParameter);
        sb.append(", language = ").append(language);
        sb.append(", merge with printed = ").append(mergeWithPrinted);
        sb.append(", media name = [").append(mediaName).append("]");
        sb.append(", life duration = ").append(lifeDuration);
        sb.append(", analysis order = ").append(analysisOrder);
        sb.append(", do not publish periods = ").append(doNotPublishPeriods != null ? (Object) doNotPublishPeriods : "/");
        if (!publishingCriteria.isEmpty())
        {

            sb.append(", publishing criteria = ");
            for (i = 0; i < publishingCriteria.size(); i++)
            {

                if (i > 0)
                {
                    sb.append(",");
                }
                sb.append("[").append(ArrayUtilities.intArrayToString((int[]) ((triple) publishingCriteria.elementAt(i)).getFirst()));
                if (((Boolean) ((triple) publishingCriteria.elementAt(i)).getThird()).booleanValue())
                {
                    sb.append("==\"");
                }
                else
                {
                    sb.append("!=\"");
                }
                sb.append(((triple) publishingCriteria.elementAt(i)).getSecond()).append("\"]");
            }
        }
        return sb.toString();
    }

// To write
    private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException
    {

        // Fields are written in a fixed order that readObject mirrors exactly, so adding or
        // reordering one here needs the same change there or the stream will not read back.
        oos.writeObject(name);
        oos.writeObject(criteria);
        oos.writeObject(specific);
        oos.writeObject(linkedFilters);
        oos.writeBoolean(waitForProtocols);
        oos.writeInt(publishingPolicy);
        // A Calendar parameter is written as text through util_2, and null is written as a null
        // String; other values such as an Integer are written as objects. readObject turns any
        // String back into a Calendar.
        if (publishingPolicyParameter == null)
        {
            oos.writeObject((String) null);
        }
        else if (publishingPolicyParameter instanceof Calendar)
        {
            oos.writeObject(util_2.getStringFromCalendar((Calendar) publishingPolicyParameter, 0));
        }
        else
        {
            oos.writeObject(publishingPolicyParameter);
        }
        oos.writeObject(language);
        oos.writeObject(mediaName);
        oos.writeInt(lifeDuration);
        oos.writeObject(publishingCriteria);
        oos.writeObject(doNotPublishPeriods);
    }

    // To read
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {

        // Reads in exactly the order writeObject wrote.
        name = (String) ois.readObject();
        criteria = (Vector) ois.readObject();
        specific = (Vector) ois.readObject();
        linkedFilters = (Vector) ois.readObject();
        waitForProtocols = ois.readBoolean();
        publishingPolicy = ois.readInt();
        publishingPolicyParameter = ois.readObject();
        // A String marks a Calendar policy parameter; Integer values and null pass through
        // unchanged.
        if (publishingPolicyParameter instanceof String)
        {
            publishingPolicyParameter = util_2.getCalendarFromString((String) publishingPolicyParameter, 0);
        }
        language = (String) ois.readObject();
        mediaName = (String) ois.readObject();
        lifeDuration = ois.readInt();
        publishingCriteria = (Vector) ois.readObject();
        doNotPublishPeriods = (Vector) ois.readObject();
    }

    /**
     * Builds a short readable summary of when the filter publishes. Manually gives the translated
     * "Waiting order". Time-out and daily give "> " plus deadLine formatted by util_2 with 307,
     * and weekly with 308. After-protocols starts empty.
     */
    public String getCompletePublishingPolicy(Calendar deadLine)
    {

        String result = "";
        PublishingPeriod period;

        try
        {

            switch (getPublishingPolicy())
            {

                case PUBLISHING_POLICY_AFTER_PROTOCOLS:
                    break;

                case PUBLISHING_POLICY_MANUALLY:
                    result += Language.translate("Waiting order");
                    break;

                case PUBLISHING_POLICY_TIME_OUT:
                    result += "> " + util_2.getStringFromCalendar(deadLine, new int[]
                            {
                                307
                            }, 0);
                    break;

                case PUBLISHING_POLICY_DAILY:
                    result += "> " + util_2.getStringFromCalendar(deadLine, new int[]
                            {
                                307
                            }, 0);
                    break;

                case PUBLISHING_POLICY_WEEKLY:
                    result += "> " + util_2.getStringFromCalendar(deadLine, new int[]
                            {
                                308
                            }, 0);
                    break;

                default:
                    break;
            }

            // Do not publish periods
            if (getDoNotPublishPeriods() != null)
            {
                // Each period's toString is followed by a comma, and the final character is cut
                // off. Example: Monday 08:00-12:00 and Saturday 13:00-14:00 give " EXCEPT DURING
                // Mon 08:00:12:00,Sat 13:00:14:00" before translation; an empty list cuts the
                // trailing space instead.
                result += " " + Language.translate("EXCEPT DURING") + " ";
                for (PublishingPeriod doNotPublishPeriod : doNotPublishPeriods)
                {
                    period = doNotPublishPeriod;
                    result += period.toString() + ",";
                }
                result = result.substring(0, result.length() - 1);
            }

            // Protocol waiting is added last: after other text as " / protocols", or alone as
            // "Waiting for protocols" when nothing else was written, as for after-protocols with
            // no periods.
            if (getPublishingPolicy() == PUBLISHING_POLICY_AFTER_PROTOCOLS || waitForProtocols)
            {
                if (!result.isEmpty())
                {
                    result += " / " + Language.translate("protocols");
                }
                else
                {
                    result += Language.translate("Waiting for protocols");
                }
            }

        }
        catch (PropertiesException pe)
        {
            // A PropertiesException from any step makes the whole summary null, so callers must
            // handle null.
            LOGGER.error("Internal error", pe);
            return null;
        }
        return result;
    }

    @Override
    public Vector getPath()
    {
        // The same fixed two-element path is returned for every filter, whatever its name.
        Vector path = new Vector(2);
        path.addElement("Lorratec");
        path.addElement("TMPFilters");
        return path;
    }

    @Override
    public TableModel getTableModel()
    {
        int i;
        DefaultTableModel model;
        // Builds one read-only row per setting in a fixed order. Specifics, criteria and
        // publishing criteria get one row each, numbered from 0, and Correspondancies turns their
        // id paths into type names. Example: a negated modality criterion shows as "Criteria 0"
        // with the type name followed by " not equals ct".
        model = new DefaultReadOnlyTableModel(new String[]
        {
            "Name", "value"
        }, 0);
        model.addRow(new String[]
        {
            "Name", getName()
        });
        model.addRow(new String[]
        {
            "Analysis order", "" + getAnalysisOrder()
        });
        model.addRow(new String[]
        {
            "File Name", filename
        });
        for (i = 0; i < specific.size(); i++)
        {
            int[] field = (int[]) specific.elementAt(i);
            model.addRow(new String[]
            {
                "Specific " + i, Correspondancies.getTypeName(field)
            });
        }
        for (i = 0; i < criteria.size(); i++)
        {
            triple criterion = (triple) criteria.elementAt(i);
            int[] field = (int[]) criterion.getFirst();
            String value = (String) criterion.getSecond();
            boolean equal = ((Boolean) criterion.getThird()).booleanValue();
            model.addRow(new String[]
            {
                "Criteria " + i, Correspondancies.getTypeName(field) + " " + (equal ? "equals" : "not equals") + " " + value
            });
        }
        model.addRow(new String[]
        {
            "MediaName", getMediaName()
        });
        model.addRow(new String[]
        {
            "Language", getLanguage()
        });
        model.addRow(new String[]
        {
            "Layouts referring", "" + getLayoutReferring()
        });
        model.addRow(new String[]
        {
            "Life duration", "" + getLifeDuration()
        });
        model.addRow(new String[]
        {
            "Merge with printed", "" + getMergeWithPrinted()
        });
        model.addRow(new String[]
        {
            "Publishing policy", getPublishingPolicyNickname()
        });
        model.addRow(new String[]
        {
            "Is automatic", "" + isAutomaticFilter()
        });
        model.addRow(new String[]
        {
            "Is exclusive", "" + isExclusiveFilter()
        });
        model.addRow(new String[]
        {
            "Always create", "" + mustAlwaysCreate()
        });
        model.addRow(new String[]
        {
            "Wait for protocol", "" + waitsForProtocols()
        });
        // Shows the Vector's toString, or "null" when no periods were loaded.
        model.addRow(new String[]
        {
            "Do not publish periods", "" + getDoNotPublishPeriods()
        });
        for (i = 0; i < publishingCriteria.size(); i++)
        {
            triple publishingCriterion = (triple) publishingCriteria.elementAt(i);
            int[] field = (int[]) publishingCriterion.getFirst();
            String value = (String) publishingCriterion.getSecond();
            boolean equal = ((Boolean) publishingCriterion.getThird()).booleanValue();
            model.addRow(new String[]
            {
                "publishing criteria " + i, Correspondancies.getTypeName(field) + " " + (equal ? "equals" : "not equals") + " " + value
            });
        }
        return model;
    }

    @Override
    public int[] getColumnWidth()
    {

        return null;
    }

    @Override
    public JPopupMenu buildPopup(TableModel model, int[] selectedRows, int selectedCol, Frame parentFrame)
    {
        // The selection arguments are not used. The menu offers open-file and open-folder actions
        // for the loaded file, and it is empty when no file was loaded.
        JPopupMenu popupMenu = new JPopupMenu();
        File file = (filename != null) ? new File(filename) : null;
        if (file != null)
        {
            popupMenu.add(new JMenuItem(new FileActions.OpenFileAction(file)));
            popupMenu.add(new JMenuItem(new FileActions.OpenContainingFolderAction(file)));
        }
        return popupMenu;
    }

    public Vector<PublishingPeriod> getDoNotPublishPeriods()
    {

        // Stays null until a do not publish periods line is parsed, which is why
        // getCompletePublishingPolicy and toString test for null.
        return doNotPublishPeriods;
    }
}
