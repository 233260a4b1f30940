/*
 * Builds a mammography index name for a DICOM instance by concatenating, in list order, the
 * subname that each naming condition finds, such as laterality followed by view. The list is
 * filled once, when the singleton is created. A custom XML file named by a property is read and
 * merged into the list. If that file is absent, cannot be parsed, or lacks a non-empty entry for
 * any naming condition name, the list is replaced by a hard-coded standard set. The standard view
 * condition also gains extra identifier codes taken from another property, and a static method
 * copies the raw custom file text into a property map.
 */
package lorratec.om.image.mammo.builder;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.mammo.condition.ConditionalValue;
import lorratec.om.image.mammo.condition.NamingCondition;
import lorratec.om.image.mammo.condition.enums.NamingConditionName;
import lorratec.util.Archivable;
import lorratec.util.XmlUtilities;

/**
 * Builder of indexName for Mammo images.
 * 
 * 
 */
public final class IndexNameBuilder {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Created eagerly when the class loads, so the cfg file and properties are read once. Later
     * edits to them are not seen by build.
     */
    private static final IndexNameBuilder INSTANCE = new IndexNameBuilder();

    /**
     * The order of this list is the order of segments in the built name. Custom namers follow the
     * order in which their names first appear in the file. The standard set is laterality,
     * magnification, spot compression, view, then implant displaced.
     */
    private final List<NamingCondition> indexingNamers;

    /**
     * Holds extra view identifiers in the form name(code,code),name(code).
     * fetchCustomMammoIndexnameIdentifier parses it.
     */
    public static final String MAMMO_INDEXNAME_IDENTIFIERS_PROPERTY = "mammo.indexname.identifiers";

    /**
     * Key under which addDefaultInstanceDisplayPresetToProperties stores the custom file text. It
     * has the same string value as the file-name property below.
     */
    public static final String MAMMO_INDEXNAME_CUSTOM_NAMERS_PROPERTY = "mammo.indexname.customNamers";

    /**
     * Property giving the custom namers file name, relative to the cfg folder of the working
     * directory. It is read with MG passed as the second argument.
     */
    public static final String MAMMO_INDEXNAME_CUSTOM_NAMERS = "mammo.indexname.customNamers";

    private IndexNameBuilder() {

        this.indexingNamers = new ArrayList<>();

        // look for a custom namers file
        String customNamersFilePath = thisLorratecApplication.getProperties(MAMMO_INDEXNAME_CUSTOM_NAMERS, "MG");
        // .xml is appended only when it is missing, so MG and MG.xml name the same file.
        if (!customNamersFilePath.endsWith(".xml")) {
            customNamersFilePath = customNamersFilePath + ".xml";
        }
        // The folder path is joined with a backslash, so the property MG resolves to <working
        // dir>\cfg\MG.xml.
        File customNamersFile = new File(System.getProperty("user.dir") + "\\cfg", customNamersFilePath);
        boolean customNamersAreValid = false;

        // A missing file is not an error. It simply leads to the standard namers below.
        if (customNamersFile.exists()) {
            try {
                // Parsing adds directly to indexingNamers, so a failure part-way through can leave
                // a partial list behind.
                readCustomIndexingNamers(customNamersFile);

                // Check custom namers validity
                customNamersAreValid = checkIndexNamersValidity();

            } catch (Exception e) {
                LOGGER.error("Unable to parse file " + customNamersFilePath, e);
            }
        }
        // If no file is defined, is invalid or has a missing part => use standard namers
        if (!customNamersAreValid) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("No custom namers file => create standard namers");
            }
            // Clearing discards whatever a partial or invalid custom read added, so standard and
            // custom namers are never mixed.
            this.indexingNamers.clear();
            this.indexingNamers.addAll(createStandardIndexingNamers());
        }

    }

    /**
     * Getter of the instance.
     * 
     * @return the instance of class {@link IndexNameBuilder}
     */
    public static IndexNameBuilder getInstance() {
        return INSTANCE;
    }

    /**
     * Build the indexName for the given dicomInstance of the mammo modality. Return null if the laterality or the
     * view could not be determined.
     * 
     * @param dicomInstance the dicomInstance for which the indexName will be built
     * @return String, the indexName.
     */
    public String build(final DicomInstance dicomInstance) {
        // Starting from an empty string means an empty namer list yields "" rather than null.
        // DecompressionListener treats both as having no index name.
        String name = "";

        // Example with the standard namers: laterality R, no magnification, no spot, view MLO and
        // no implant give R+""+""+MLO+"" = RMLO. With magnification the result would be RMMLO.
        for (NamingCondition sub : indexingNamers) {
            String subName = sub.findSubname(dicomInstance);
            name += subName;
            // LATERALITY & VIEW are mandatory
            if (subName.isEmpty() && (sub.getName() == NamingConditionName.LATERALITY || sub.getName() == NamingConditionName.VIEW)) {
                name = null;
                break;
            }
        }
        return name;

    }

    /**
     * Create the NamingConditions
     * 
     * @return {@link List<NamingCondition>}
     */
    private List<NamingCondition> createStandardIndexingNamers() {
        // Namers are added in the order their subnames appear in the name. An exception stops
        // construction and returns the namers added so far.
        List<NamingCondition> result = new ArrayList<>();
        try {
            // Laterality: right or left breast
            NamingCondition laterality = new NamingCondition();
            laterality.setName(NamingConditionName.LATERALITY);
            laterality.setConditions(new ArrayList<>());
            laterality.getConditions()
                    .add(createConditionalValue(
                            "R",
                            "CHECK (image.dicomHeader.0x0020.0x0062,'R') OR (image.dicomHeader.0x0020.0x0060,'R') OR (image.dicomHeader.0x5200.0x9229.0x0020.0x9071.0x0020.0x9072,'R') OR"
                                    + " (image.dicomHeader.0x0018.0x1400,'*DROIT*') OR (image.dicomHeader.0x0018.0x1030,'*\\(R\\)*') OR"
                                    + " (image.dicomHeader.0x0008.0x103e,'*Dr.*') OR (image.dicomHeader.0x0008.0x103e,'*D.*') OR"
                                    + " (image.dicomHeader.0x5200.0x9229.0x0020.0x9071.0x0020.0x9072,'R')"));
            laterality.getConditions()
                    .add(createConditionalValue(
                            "L",
                            "CHECK (image.dicomHeader.0x0020.0x0062,'L') OR (image.dicomHeader.0x0020.0x0060,'L') OR (image.dicomHeader.0x5200.0x9229.0x0020.0x9071.0x0020.0x9072,'L') OR"
                                    + " (image.dicomHeader.0x0018.0x1400,'*GAUCHE*') OR (image.dicomHeader.0x0018.0x1030,'*\\(L\\)*') OR"
                                    + " (image.dicomHeader.0x0008.0x103e,'*G.*') OR (image.dicomHeader.0x5200.0x9229.0x0020.0x9071.0x0020.0x9072,'L')"));

            result.add(laterality);

            NamingCondition magnification = new NamingCondition();
            magnification.setName(NamingConditionName.MAGNIFICATION);
            magnification.setConditions(new ArrayList<>());
            magnification.getConditions().add(
                    createConditionalValue(
                            "M",
                            "CHECK (image.dicomHeader.0x0054.0x0220.0x0054.0x0222.0x0008.0x0100,\"R-102D6\") "
                                    + "OR (image.dicomHeader.0x0018.0x1030,'*aggr*','*agr*') OR (image.dicomHeader.0x0018.0x1400,'*AGR*')"));
            result.add(magnification);

            NamingCondition spot = new NamingCondition();
            spot.setName(NamingConditionName.SPOT_COMPRESSION);
            spot.setConditions(new ArrayList<>());
            spot.getConditions().add(
                    createConditionalValue("S", "CHECK (image.dicomHeader.0x0054.0x0220.0x0054.0x0222.0x0008.0x0100,\"R-102D7\") "
                            + "or (image.dicomHeader.0x0054.0x0220.0x0054.0x0222.0x0008.0x0100,\"R-102CA\")"));
            result.add(spot);

            // The view namer is built by a separate method because it also appends the
            // configurable identifiers. An exception there also means the implant namer is never
            // added.
            result.add(getNamingCondition());

            NamingCondition implant = new NamingCondition();
            implant.setName(NamingConditionName.IMPLANT_DISPLACED);
            implant.setConditions(new ArrayList<>());
            implant.getConditions().add(
                    createConditionalValue("ID", "CHECK (image.dicomHeader.0x0054.0x0220.0x0054.0x0222.0x0008.0x0100,\"R-102D5\")"));
            result.add(implant);

        } catch (Exception e) {
            LOGGER.error("Impossible to create standard indexing names", e);
        }
        return result;
    }

    /**
     * Get a preconfigured namingCondition.
     * 
     * @return the namingCondition
     * @throws Exception some problem occurred
     */
    private NamingCondition getNamingCondition() throws Exception {
        NamingCondition view = new NamingCondition();
        view.setName(NamingConditionName.VIEW);
        view.setConditions(new ArrayList<>());
        view.getConditions()
                .add(createConditionalValue(
                        "CC",
                        "CHECK (image.dicomHeader.0x0054.0x0220.0x0008.0x0100,\"R-10242\") OR"
                                + " (image.dicomHeader.0x0018.0x1030,'*CC *') OR (image.dicomHeader.0x0018.0x1400,'*SEIN*') OR (image.dicomHeader.0x0008.0x103e,'*C.C.*')"));
        view.getConditions()
        .add(createConditionalValue(
                "MLO",
                "CHECK (image.dicomHeader.0x0054.0x0220.0x0008.0x0100,\"R-10226\") OR"
                        + " (image.dicomHeader.0x0018.0x1030,'*Axilaire*') OR (image.dicomHeader.0x0018.0x1030,'*MLO *')"
                        + " OR (image.dicomHeader.0x0018.0x1400,'*OBLIQUE*')"));
        view.getConditions()
                .add(createConditionalValue(
                        "ML",
                        "CHECK (image.dicomHeader.0x0054.0x0220.0x0008.0x0100,\"R-10224\") OR (image.dicomHeader.0x0018.0x1030,'*Profil*')"
                                + " OR (image.dicomHeader.0x0018.0x1030,'*ML *') OR (image.dicomHeader.0x0018.0x1400,'*LAT*') "
                                + "OR (image.dicomHeader.0x0018.0x1400,'*PROFIL*'))"));
        view.getConditions()
                .add(createConditionalValue(
                        "FB",
                        "CHECK (image.dicomHeader.0x0054.0x0220.0x0008.0x0100,\"R-10244\") OR"
                                + " (image.dicomHeader.0x0018.0x1030,'*FB *') OR (image.dicomHeader.0x0008.0x103e,'*F.B.*')"));
        view.getConditions()
                .add(createConditionalValue("LMO",
                        "CHECK (image.dicomHeader.0x0054.0x0220.0x0008.0x0100,\"R-10230\") OR"
                                + " (image.dicomHeader.0x0018.0x1030,'*LMO *')"));
        view.getConditions()
        .add(createConditionalValue("LM",
                        "CHECK (image.dicomHeader.0x0054.0x0220.0x0008.0x0100,\"R-10228\") OR"
                                + " (image.dicomHeader.0x0018.0x1030,'*LM *')"));
        view.getConditions()
                .add(createConditionalValue("SIO",
                        "CHECK (image.dicomHeader.0x0054.0x0220.0x0008.0x0100,\"R-102D0\") OR"
                                + " (image.dicomHeader.0x0018.0x1030,'*SIO *')"));
        view.getConditions()
                .add(createConditionalValue("ISO",
                        "CHECK (image.dicomHeader.0x0054.0x0220.0x0008.0x0100,\"R-40AAA\") OR"
                                + " (image.dicomHeader.0x0018.0x1030,'*ISO *')"));
        view.getConditions()
                .add(createConditionalValue("XCC",
                        "CHECK (image.dicomHeader.0x0054.0x0220.0x0008.0x0100,\"R-102CF\") OR"
                                + " (image.dicomHeader.0x0018.0x1030,'*XCC *')"));
        view.getConditions()
        .add(createConditionalValue(
                "XCCL",
                "CHECK (image.dicomHeader.0x0054.0x0220.0x0008.0x0100,\"R-1024A\") OR"
                + " (image.dicomHeader.0x0018.0x1030,'*XCCL *')"));
        view.getConditions()
        .add(createConditionalValue(
                "XCCM",
                "CHECK (image.dicomHeader.0x0054.0x0220.0x0008.0x0100,\"R-1024B\") OR"
                + " (image.dicomHeader.0x0018.0x1030,'*XCCM *')"));

        view.getConditions()
                .add(createConditionalValue(
                        "Specimen",
                        "CHECK (image.dicomHeader.0x0054.0x0220.0x0008.0x0100,\"G-8310\")"));

        // Each custom entry becomes one more view value whose CHECK lists all of its codes joined
        // by commas. These values come after the standard ones, in HashMap iteration order, which
        // is not fixed.
        Map<String, Set<String>> results = fetchCustomMammoIndexnameIdentifier();
        for (String indexname : results.keySet()) {
            view.getConditions()
                    .add(createConditionalValue(
                            indexname,
                            "CHECK (image.dicomHeader.0x0054.0x0220.0x0008.0x0100," + StringUtils.join(results.get(indexname), ',') + ")"));
        }

        return view;
    }

    /**
     * Create a ConditionalValue.
     * 
     * @param value the value to hold
     * @param condition the condition to write in the value
     * @throws Exception if an exception occurred
     * @return the ConditionalValue
     */
    private ConditionalValue<String> createConditionalValue(final String value, final String condition) throws Exception {
        // General purpose condition
        Archivable conditions = new Archivable();
        // The whole condition string becomes a single test of the Archivable.
        conditions.addTest(condition);

        ConditionalValue<String> cvalue = new ConditionalValue<>();
        cvalue.setValue(value);
        cvalue.setConditions(conditions);
        return cvalue;
    }

    /**
     * Parses the custom identfiers.
     * 
     * @return a list of custom mammo identifiers
     */
    private Map<String, Set<String>> fetchCustomMammoIndexnameIdentifier() {

        String mammoIndexnameIdentifiers = thisLorratecApplication.getProperties(MAMMO_INDEXNAME_IDENTIFIERS_PROPERTY);

        // Worked example: "XYZ(A1,B2),Q(C3)" splits on the two-character separator ")," into
        // "XYZ(A1,B2" and "Q(C3)". These become XYZ -> {A1,B2} and Q -> {C3}. An empty property
        // gives no entries.
        List<String> firstSplitMammoIndexnameIdentifiers = Arrays.asList(StringUtils.splitByWholeSeparator(
                mammoIndexnameIdentifiers, "),"));
        Map<String, Set<String>> results = new HashMap<>();
        for (String firstSplitMammoIndexnameIdentifier : firstSplitMammoIndexnameIdentifiers) {

            // Splitting on "(" puts the entry name first and the code list second. Both pieces are
            // stripped of ")" and split on commas into one set.
            List<String> secondSplitMammoIndexnameIdentifiers = Arrays.asList(StringUtils.split(firstSplitMammoIndexnameIdentifier, "("));

            Set<String> identifiers = new HashSet<>();
            for (String secondSplitMammoIndexnameIdentifier : secondSplitMammoIndexnameIdentifiers) {

                secondSplitMammoIndexnameIdentifier = StringUtils.remove(secondSplitMammoIndexnameIdentifier, ")");

                Collections.addAll(identifiers, StringUtils.split(secondSplitMammoIndexnameIdentifier, ","));
            }

            // The name was collected into the set along with the codes and is removed here. A code
            // equal to the name is removed too, so A(A,B) gives A -> {B}. A later entry with the
            // same name replaces an earlier one.
            identifiers.remove(secondSplitMammoIndexnameIdentifiers.get(0));
            results.put(secondSplitMammoIndexnameIdentifiers.get(0), identifiers);
        }
        return results;
    }

    /**
     * Creation of IndexingNamers from a custom definition file.
     * 
     * @param customNamersFile the customNamerFile
     * @throws Exception general Exception
     */
    private void readCustomIndexingNamers(final File customNamersFile) throws Exception {

        XmlUtilities xml = new XmlUtilities(customNamersFile, false);

        Element instIndexElem = xml.getDocumentElement();
        if (instIndexElem != null) {

            // Expected layout: root element, then INSTANCE_INDEX, then VALUE holding SUBVALUE
            // elements, each with a VALUE_NAME and CVALUE children. A missing root or
            // INSTANCE_INDEX adds nothing, and the validity check then rejects the result.
            Element instanceIndexElem = xml.getElement(instIndexElem, "INSTANCE_INDEX", false);

            if (instanceIndexElem != null) {

                Element indexConditionsElem = xml.getElement(instanceIndexElem, "VALUE", false);
                List<Node> indexSubConditionsElem = xml.GetChildNodesByTagName(indexConditionsElem, "SUBVALUE");
                for (Node indexSubCondNode : indexSubConditionsElem) {

                    Element indexSubCondElem = (Element) indexSubCondNode;
                    String name = xml.getElementCData(indexSubCondElem, "VALUE_NAME", false);
                    List<ConditionalValue<String>> newConditionalValues = readConditionalValues(indexSubCondElem, xml);

                    // Looking up by name first means two SUBVALUEs with the same VALUE_NAME are
                    // merged into one namer rather than producing a second name segment.
                    NamingCondition namingCondition = getNamingCondition(NamingConditionName.get(name));
                    List<ConditionalValue<String>> conditionalValues;

                    // if this naming condition does not already exist => create it
                    if (namingCondition == null) {
                        namingCondition = new NamingCondition();
                        namingCondition.setName(NamingConditionName.get(name));
                        conditionalValues = new ArrayList<>();
                        namingCondition.setConditions(conditionalValues);
                        indexingNamers.add(namingCondition);

                    }
                    // else, update it
                    else {
                        conditionalValues = namingCondition.getConditions();
                    }

                    // Add the new conditional values to the naming condition (if they are not already added)
                    for (ConditionalValue<String> newConditionalValue : newConditionalValues) {
                        boolean alreadyExist = false;
                        for (ConditionalValue<String> existingConditionnalValue : conditionalValues) {
                            // Duplicates are detected with ConditionalValue.equals. A value
                            // repeated within or across same-named SUBVALUEs is therefore kept
                            // once, at its first position.
                            if (existingConditionnalValue.equals(newConditionalValue)) {
                                alreadyExist = true;
                                break;
                            }
                        }

                        if (!alreadyExist) {
                            conditionalValues.add(newConditionalValue);
                        }
                    }
                }

            }

        }

    }

    /**
     * Get the NamingCondition which has the give name and which is already contained in indexingNamers. Null if not
     * found
     * 
     * @param name the name of the NamingCondition to retrieve
     * @return the NamingCondition with the given name and already contains in th indexing namers. Null if not found
     */
    private NamingCondition getNamingCondition(final NamingConditionName name) {

        for (NamingCondition namingCondition : indexingNamers) {

            if (namingCondition.getName() == name) {
                return namingCondition;
            }
        }

        return null;
    }

    /**
     * Creation of a list of ConditionalValue<String> from the sub Elements of the XML file.
     * 
     * @param cValuesElem the Element to retrieve the values
     * @param xml the XmlUtilities adapted to the file
     * @return The list of ConditionalValue<String> created
     * @throws Exception multiples
     */
    private List<ConditionalValue<String>> readConditionalValues(final Element cValuesElem, final XmlUtilities xml)
            throws Exception {
        List<ConditionalValue<String>> cValues = new ArrayList<>();
        List<Node> cValuesVector = xml.GetChildNodesByTagName(cValuesElem, "CVALUE");

        for (Node cValueNode : cValuesVector) {
            Element cValueElem = (Element) cValueNode;
            String value = xml.getElementCData(cValueElem, "VALUE", false);

            List<Node> conditionsVector = xml.GetChildNodesByTagName(cValueElem, "CONDITION");
            // A CVALUE with no CONDITION child is dropped and cannot make a namer non-empty.
            // Several CONDITION texts become separate tests of one Archivable.
            if (!conditionsVector.isEmpty()) {
                Archivable conditions = new Archivable();
                for (Node conditionNode : conditionsVector) {
                    Element conditionElem = (Element) conditionNode;
                    conditions.addTest(xml.getElementCData(conditionElem));
                }

                ConditionalValue<String> cValue = new ConditionalValue<>();
                cValue.setValue(value);
                cValue.setConditions(conditions);

                cValues.add(cValue);
            }
        }

        return cValues;
    }

    /**
     * Add to the properties the mamo indexname configuration a TMRHEe needs.
     * 
     * @param properties the properties where we add the configuration
     */
    public static void addDefaultInstanceDisplayPresetToProperties(final Map<String, String> properties) {

        // Reads the same file-name property as the constructor, but appends .xml to the full path
        // rather than to the bare name.
        String customNamersFilePath = thisLorratecApplication.getProperties(MAMMO_INDEXNAME_CUSTOM_NAMERS, "MG");
        
        try {
            String filePath = System.getProperty("user.dir") + "\\cfg\\" + customNamersFilePath;
            if (!filePath.endsWith(".xml")) {
                filePath = filePath + ".xml";
            }
            // The bytes are decoded with the platform default charset.
            String xmlContent = new String( Files.readAllBytes(Paths.get(filePath)) );
            properties.put(MAMMO_INDEXNAME_CUSTOM_NAMERS_PROPERTY, xmlContent);
        } catch (IOException e) {
            // A missing or unreadable file is only logged at info level, and the map is left
            // without the entry.
            LOGGER.info("No Instance Display Preset to transfert to TMRHE");
        }

    }

    /**
     * Check that the index namers are valid.
     * @return False if one naming condition is missing or empty
     */
    private boolean checkIndexNamersValidity() {

        // Checks each NamingConditionName constant in turn and returns false at the first one
        // whose namer is missing or has a null or empty condition list. It logs a warning before
        // returning.
        boolean result = true;

        for (NamingConditionName namingConditionName : NamingConditionName.values()) {

            boolean exist = false;

            for (NamingCondition namingCondition : indexingNamers) {
                if (namingConditionName == namingCondition.getName()) {
                    // A namer whose CVALUEs all lacked a CONDITION child has an empty list and
                    // fails here.
                    if (namingCondition.getConditions() != null && !namingCondition.getConditions().isEmpty()) {
                        exist = true;
                    } else {
                        result = false;
                        LOGGER.warn("The custom index namers file is not valid. The NamingCondition '" + namingCondition.getName() + "' is empty.");
                    }
                    // Only the first namer with a matching name is examined.
                    // readCustomIndexingNamers merges entries by name, so it does not create two
                    // namers with the same name.
                    break;
                }
            }
            if (!exist) {
                LOGGER.warn("The custom index namers does not contain the NamingCondition '" + namingConditionName.toString() + "'.");
                result = false;
            }
            
            if (!result) {
                return result;
            }
        }

        return result;
    }

}
