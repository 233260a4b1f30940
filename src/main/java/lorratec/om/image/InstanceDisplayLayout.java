/*
 * Reads an XML preset that decides how instances matching one condition are laid out for display.
 * Depending on which sections exist, the preset yields an applicability test, an analysis order
 * index, and first-match rules for laterality and CLUT name. It can also hold an index-name
 * ordering and naming conditions that build an instance's indexing name. qualifyImage applies the
 * rules to one instance and adds a number suffix until the name is unique among the given data.
 * The static helpers strip such suffixes again for display and comparison.
 */
package lorratec.om.image;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.om.image.enums.Side;
import lorratec.om.image.mammo.builder.IndexNameBuilder;
import lorratec.om.image.mammo.condition.ConditionalValue;
import lorratec.om.image.mammo.condition.NamingCondition;
import lorratec.om.image.mammo.condition.enums.NamingConditionName;
import lorratec.util.Archivable;
import lorratec.util.StringUtilities;
import lorratec.util.XmlUtilities;

public class InstanceDisplayLayout extends Info {

    /**
     * Set only by read(), so isApplicable needs read() to have run first.
     */
    private Archivable applicableCondition;
    /**
     * Stays -1 until read() parses ANALYSE_ORDER.
     */
    private int index = -1;
    private List<NamingCondition> indexingNamers = new ArrayList<NamingCondition>();
    private List<String> indexingOrder;

	/**
	 * Rules are checked in XML order, and either list stays null when its section is missing.
	 */
	private List<ConditionalValue<Side>> sideConditions;
	private List<ConditionalValue<String>> clutConditions;


	/**
	 * Default constructor
	 */
	public InstanceDisplayLayout() {
		super();
	}

	boolean isApplicable(DicomInstance di) {
        return (applicableCondition.isToBeArchived(null, di));
	}

	public int getIndex() {
	    return index;
	}

    /* (non-Javadoc)
     * @see lorratec.om.image.Info#read(java.io.BufferedReader)
     */
    protected void read(BufferedReader inFile) throws Exception {
        XmlUtilities xml = new XmlUtilities(inFile, false);
        Element mainElem = xml.getDocumentElement();

        // ANALYSE_ORDER, NAME and ADVANCED_CONDITION are read with required = false, while
        // LATERALITY, CLUT and INSTANCE_INDEX are read as optional sections. A non-numeric
        // ANALYSE_ORDER makes parseInt throw and abort the read.
        index = Integer.parseInt(xml.getElementCData(mainElem, "ANALYSE_ORDER", false));

        name = xml.getElementCData(mainElem, "NAME", false);

        applicableCondition = new Archivable();

        applicableCondition.addTest(xml.getElementCData(mainElem, "ADVANCED_CONDITION", false));

        // Sides contextual tables
        Element sidesElem = xml.getElement(mainElem, NamingConditionName.LATERALITY.getValue(), true);
        if(sidesElem != null) {
	    	List<ConditionalValue<String>> sideConditionsString = readConditionalValues(sidesElem, xml);
	
	    	sideConditions = new ArrayList<ConditionalValue<Side>>();
	    	for (ConditionalValue<String> cValueString : sideConditionsString) {
	    		ConditionalValue<Side> cValueSide = new ConditionalValue<Side>();
				cValueSide.setConditions(cValueString.getConditions());
				// Only the exact texts "LEFT" and "RIGHT" set a side. Any other value leaves the
				// rule's conditions in place with no value set.
				if("LEFT".equals(cValueString.getValue()))
					cValueSide.setValue(Side.LEFT);
				else if("RIGHT".equals(cValueString.getValue()))
					cValueSide.setValue(Side.RIGHT);
				sideConditions.add(cValueSide);
			}
        }

	    // CLUT contextual tables
        Element clutElem = xml.getElement(mainElem, "CLUT", true);
        // CLUT rules live in CLUT/CLUT_NAME, and a CLUT element without CLUT_NAME leaves
        // clutConditions null.
        if(clutElem != null) {
        	Element clutNameElem = xml.getElement(clutElem, "CLUT_NAME", true);
        	if(clutNameElem != null)
        		clutConditions = readConditionalValues(clutNameElem, xml);
        }

        Element instIndexElem = xml.getElement(mainElem, "INSTANCE_INDEX", true);
        // ORDER is an optional comma list kept as is. Each SUBVALUE under VALUE names a
        // NamingCondition by VALUE_NAME, with its own conditional values.
        if (instIndexElem != null) {
            String orderStr = xml.getElementCData(instIndexElem, "ORDER", true);
            if (orderStr != null)
                indexingOrder = StringUtilities.getTokensList(orderStr, ",", false);
            Element indexConditionsElem = xml.getElement(instIndexElem, "VALUE", false);
            List<Node> indexSubConditionsElem =  xml.GetChildNodesByTagName(indexConditionsElem, "SUBVALUE");
            indexingNamers = new ArrayList<NamingCondition>();
            for (Node indexSubCondNode : indexSubConditionsElem) {
                Element indexSubCondElem = (Element) indexSubCondNode;
                String name = xml.getElementCData(indexSubCondElem, "VALUE_NAME", false);
                List<ConditionalValue<String>> indexSubConditions = readConditionalValues(indexSubCondElem, xml);
                NamingCondition subType = new NamingCondition();
                subType.setName(NamingConditionName.get(name));
                subType.setConditions(indexSubConditions);
                indexingNamers.add(subType);
            }

        }
    }

    /**
     * Always return a valid List<ConditionalValue<String>>
     * @param cValuesElem
     * @param xml
     * @return List<ConditionalValue<String>>
     * @throws Exception
     */
    private List<ConditionalValue<String>> readConditionalValues(Element cValuesElem, XmlUtilities xml) throws Exception {
		// Each CVALUE yields one rule whose CONDITION texts are all added as tests of one
		// Archivable. A CVALUE with no CONDITION is dropped, and the result is empty rather than
		// null when nothing is present.
		List<ConditionalValue<String>> cValues = new ArrayList<ConditionalValue<String>>();

		List<Node> cValuesVector = xml.GetChildNodesByTagName(cValuesElem, "CVALUE");
		for (Node cValueNode : cValuesVector) {
			Element cValueElem = (Element)cValueNode;
			String value = xml.getElementCData(cValueElem, "VALUE", false);
			List<Node> conditionsVector = xml.GetChildNodesByTagName(cValueElem, "CONDITION");

	    	if (! conditionsVector.isEmpty()) {
	    		Archivable conditions = new Archivable();
	    		for (Node conditionNode : conditionsVector) {
	    			 Element conditionElem = (Element)conditionNode;
	    			conditions.addTest(xml.getElementCData(conditionElem));
	    		}

	    		ConditionalValue<String> cValue = new ConditionalValue<String>();
	    		cValue.setValue(value);
	    		cValue.setConditions(conditions);
	    		cValues.add(cValue);
			}
		}

		return cValues;
	}

	/**
	 * Run through the side conditional values and apply the first parameter that matches
	 * @param di
	 * @return side
	 */
	public Side getSide(DicomInstance di) {
		// The first rule whose conditions apply gives the side. With no rules or no match the
		// result is UNKNOWN.
		if (sideConditions == null) {
			return Side.UNKNOWN;
		}
		for(ConditionalValue<Side> cond : sideConditions) {
			if (cond.isApplicable(di)) {
				return cond.getValue();
			}
		}
		return Side.UNKNOWN;
	}

	/**
	 * Same first-match lookup as getSide, with "" when there is no rule or no match.
	 */
	public String getClutName(DicomInstance di) {
		if (clutConditions == null) {
			return "";
		}
		for(ConditionalValue<String> cond : clutConditions) {
			if (cond.isApplicable(di)) {
				return cond.getValue();
			}
		}
		return "";
	}



    /**
     * Sets the CLUT name and side of the instance and gives it an indexing name
     * that no other instance of the given data uses yet.
     * @param di
     */
    public void qualifyImage(DicomInstance di, DicomOriginated ds) {

    	// CLUT name and side are set only on dicomImage instances, while every instance gets an
    	// indexing name.
    	if(di instanceof dicomImage) {
    		((dicomImage) di).getSliceParam().setClutName(getClutName(di));
    		((dicomImage) di).setLeftRight(getSide(di));
    	}

        int increment = 0;
        String indexingNameOfInstance = getIndexNameOfInstance(di);
        String nameToCheck = indexingNameOfInstance;
        // Starting with the flag set forces at least one full scan of the data.
        boolean indexNameTaken = true; // simulates the existence of a dicomImage with indexingNameOfInstance
        while (indexNameTaken) { // keep looping until we find a free one
            indexNameTaken = false;
            // Each pass rescans all other instances of ds, whose data must all be DicomInstance.
            // If the base "LCC" and "LCC1" are both taken, the passes try "LCC", "LCC1" and
            // "LCC2", and "LCC2" is set.
            for (Object o : ds.getData()) {
                DicomInstance otherImage = (DicomInstance) o;
                if (otherImage != di) {
                    if(otherImage.getIndexingName() != null && otherImage.getIndexingName().equals(nameToCheck)) {
                        indexNameTaken =true;
                    }
                }
            }
            if (indexNameTaken) {
                increment++;
                nameToCheck = indexingNameOfInstance + increment;
            }
        }
        if (!indexNameTaken) {
            di.setIndexingName(nameToCheck);
        }
    }

    public String getIndexNameOfInstance(DicomInstance dicomInstance) {
	    // The global builder has priority. Only if it gives a blank name are the subnames from
	    // indexingNamers joined in list order.
	    String name = IndexNameBuilder.getInstance().build(dicomInstance);

	    if(StringUtils.isBlank(name)){

            name= "";
            for (NamingCondition sub : indexingNamers) {
                name += sub.findSubname(dicomInstance);
            }
        }

	    // If both give blank, a dicomImage keeps its current indexing name.
	    if(StringUtils.isBlank(name) && dicomInstance instanceof dicomImage){
	        name = dicomInstance.getIndexingName();	        
	     }

        return name;
    }

    public List<String> getIndexingOrder() {
        return indexingOrder;
    }

    /**
     * Strips every trailing digit, undoing the uniqueness suffix: "LCC2" becomes "LCC". Digits
     * that belong to the base name are stripped too, so "VIEW12" becomes "VIEW". Null stays null.
     */
    public static String getDisplayIndexName(String indexingName){
        while (indexingName != null &&
                !indexingName.isEmpty() &&
                Character.isDigit(indexingName.charAt(indexingName.length()-1))) {
            indexingName = indexingName.substring(0,indexingName.length()-1);
        }
        return indexingName;
    }

    /**
     * Compares names after stripping trailing digits, so "LCC" and "LCC3" count as the same.
     */
    static boolean sameIndexName(dicomImage di1, dicomImage di2) {
        final String name1 = di1.getIndexingName();
        final String name2 = di2.getIndexingName();
        if (name1 != null && name2 != null) {
            String i1Name =  name1;
            while (!i1Name.isEmpty() && Character.isDigit(i1Name.charAt(i1Name.length()-1))) {
                i1Name = i1Name.substring(0,i1Name.length()-1);
            }
            String i2Name =  name2;
            while (!i2Name.isEmpty() && Character.isDigit(i2Name.charAt(i2Name.length()-1))) {
                i2Name = i2Name.substring(0,i2Name.length()-1);
            }
            return i1Name.equals(i2Name);
        } else {
            // When a name is missing, the result is true only if both are null.
            return name1 == null && name2 ==null;
        }
    }
}
