/*
 * Builds a table of display properties for one treatment beam from a parsed header item and serves
 * the values by label or by index. The constructor fills every label with an empty string, so
 * lookups made before initFromHeader return "" rather than null. initFromHeader reads the item and
 * the first element of its per-point sequence, then derives the combined values: quality,
 * technique, field size, collimator type and bolus name. It keeps the item, so getOutlinePanel
 * must be called after it. The order of the properties array fixes the indexes used by the indexed
 * getters and by toString.
 */
package lorratec.om.image.layer;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;

import org.slf4j.Logger;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomHeader;
import lorratec.util.Language;

public class RTBeam  {
	
	/**
	 * Used only by initFromHeader, which goes from the plan to its referenced structure object to
	 * turn a bolus reference into a name.
	 */
	private RTPlan myPlan=null;
	

	
	/**
	 * Maps each label in properties to its value. After initFromHeader a value may be a String,
	 * Integer or Float, so callers get Object back.
	 */
	private Hashtable myProperties = new Hashtable();
	
	private static final String keyBeamNumber = "Beam number";
	private static final String keyBeamName = "Beam label";
	private static final String keyTreatmentUnit = "TreatmentUnit";
	private static final String keyQuality = "Quality";
	private static final String keyRadiationType = "Radiation type";
	private static final String keyEnergy = "Energy";
	private static final String keyGantryAngle = "Gantry angle";
	private static final String keyTableAngle = "Table angle";
	private static final String keyTrTechnique = "Tr.technique";
	private static final String keySSD = "SSD";
	private static final String keyCollimatorType = "Collimator type";
	private static final String keyCollimatorAngle = "Collimator angle";
	private static final String keyBeamWidth = "Beam width";
	private static final String keyBeamLength = "Beam length";
	private static final String keyWedge = "Wedge";
	private static final String keyBlocked = "Blocked";
	private static final String keyBolus = "Bolus";


	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_RT);
	
	
	/**
	 * Header item stored by initFromHeader and read again by getOutlinePanel. It is null until
	 * initFromHeader runs.
	 */
	Vector beamItem = null;
	
	/**
	 * The position in this array is the index accepted by getPropertyValueAt(int) and
	 * getPropertyNameAt. Reordering it changes what every index-based caller shows.
	 */
	private static final String[] properties = { keyBeamNumber, keyBeamName, keyTreatmentUnit, keyQuality, keyRadiationType, keyEnergy, keyGantryAngle, keyTableAngle, keyTrTechnique, keySSD, keyCollimatorType, keyCollimatorAngle, keyBeamWidth, keyBeamLength, keyWedge, keyBlocked, keyBolus };


	public RTBeam(RTPlan plan, ImageSliceViewer isv) {
		myPlan = plan;
		for (String property : properties) {
			myProperties.put(property, "");
		}
	}
	
	void initFromHeader(Vector pBeamItem)
	{
		beamItem=pBeamItem;
		// Only element 0 of this sequence is used. Energy, angles, SSD and the limiting positions
		// below all come from it rather than from the beam item itself.
		Vector ctrlPoints1=(Vector)((Vector) dicomHeader.getTlvValue(0x300A0111, beamItem)).elementAt(0);
		Vector wedges = (Vector)dicomHeader.getTlvValue(0x300A00D1, beamItem);
		Vector blocks = (Vector)dicomHeader.getTlvValue(0x300A00F4, beamItem);
		Vector bolus = (Vector)dicomHeader.getTlvValue(0x300C00B0, beamItem);
 	   
		Integer myBeamNumber = (Integer)dicomHeader.getTlvValue(0x300A00C0, beamItem);	
		String myBeamName = (String)dicomHeader.getTlvValue(0x300A00C2, beamItem);
		String myTreatmentUnit = (String)dicomHeader.getTlvValue(0x300A00B2, beamItem);
		String myRadiationType = (String)dicomHeader.getTlvValue(0x300A00C6, beamItem);

				
		Float myEnergy = (Float)dicomHeader.getTlvValue(0x300A0114, ctrlPoints1);
		// For example, a radiation type "PHOTON" with energy 6.0 gives "PHOTON 6.0 MV".
		String myQuality = myRadiationType + " " + myEnergy + " MV";
		
		
		Float myGantryAngle = (Float)dicomHeader.getTlvValue(0x300A011E, ctrlPoints1);
		Float myTableAngle = (Float)dicomHeader.getTlvValue(0x300A0122, ctrlPoints1);
		Float mySSD = (Float)dicomHeader.getTlvValue(0x300A0130, ctrlPoints1);
		String myTrTechnique = null;
		if (mySSD!=null)
		{
			// Scaled by one tenth, like the jaw sizes below. A header value of 1000 becomes 100
			// and gives "SSD"; 950 becomes 95 and gives "Iso".
			mySSD = mySSD/10;
			if (mySSD.floatValue()!=100)
				myTrTechnique = "Iso";
			else
				myTrTechnique = "SSD";
		}
		else
		{
			LOGGER.warn("Could not find 'source to surface distance' header field in document, RT exported files may be incorrect");
			// Zero and an empty technique still leave a value in the table for this beam.
			mySSD = 0.0f;
			myTrTechnique = "";
		}
		
		
		boolean multiLeaf = false;
		boolean asym = false;
		float myWidth = 0;
		float myLength = 0;
		
		Vector limPos = (Vector)dicomHeader.getTlvValue(0x300A011A, ctrlPoints1);
		for (int i = 0; i < limPos.size(); i++)
		{
			String limType = (String)dicomHeader.getTlvValue(0x300A00B8, (Vector)limPos.elementAt(i));
			// Matched by substring, so a type such as "MLCX" sets multiLeaf and "ASYMY" sets asym.
			// Both flags are sticky across the loop.
			if (limType.contains("MLC"))
				multiLeaf = true;
			if (limType.contains("ASYM"))
			{
				asym = true;
				// An ASYMX entry sets the length and an ASYMY entry sets the width. For example,
				// positions -50 and 70 give |70 - (-50)| = 120, then 12.0. Each stays 0 when there
				// is no such entry or it has fewer than two positions.
				if ("ASYMX".equals(limType))
				{
					Vector temp = (Vector)dicomHeader.getTlvValue(0x300A011C, (Vector)limPos.elementAt(i));
					if (temp!=null && temp.size()>=2)
					{
						float value1 = (Float)temp.elementAt(0);
						float value2 = (Float)temp.elementAt(1);
						myLength = Math.abs(value2-value1); //[mm]
						myLength/=10; //->[cm]
					}
				}
				else if ("ASYMY".equals(limType))
				{
					Vector temp = (Vector)dicomHeader.getTlvValue(0x300A011C, (Vector)limPos.elementAt(i));
					if (temp!=null && temp.size()>=2)
					{
						float value1 = (Float)temp.elementAt(0);
						float value2 = (Float)temp.elementAt(1);
						myWidth = Math.abs(value2-value1); //[mm]
						myWidth/=10; //->[cm]
					}
				}
			}
		}
		String myCollimatorType = null;
		// Multileaf takes precedence and never gets a block suffix. Otherwise the first block's
		// type adds a suffix, for example "Asym + aperture" or "Sym + shielding".
		if (multiLeaf) //MLC
			myCollimatorType = RTBeam.MULTILEAF;//"Multileaf";
		else
		{
			if (asym)
				myCollimatorType = RTBeam.ASYM;//"Asym";
			else
				myCollimatorType = RTBeam.SYM;//"Sym";
			if (blocks!=null && !blocks.isEmpty())
			{
				String blockType = (String)dicomHeader.getTlvValue(0x300A00F8, (Vector)blocks.elementAt(0));
				if (blockType.contains("APERTURE"))
					myCollimatorType+=" + "+RTBeam.APERTURE;//aperture
				else
					myCollimatorType+=" + "+RTBeam.SHIELDING;//shielding
			}
		}
		
		Float myCollimatorAngle = (Float)dicomHeader.getTlvValue(0x300A0120, ctrlPoints1);
		
		
		
		String myWedge="";
		// Only the first wedge item is consulted. The name stays "" when there are no wedges or
		// that item lacks the value.
		if (wedges!=null && !wedges.isEmpty() && dicomHeader.getTlvValue(0x300A00D4, (Vector)wedges.elementAt(0))!=null)
			myWedge = (String)dicomHeader.getTlvValue(0x300A00D4, (Vector)wedges.elementAt(0));

		
		String myBlocked="";
		if (blocks!=null && !blocks.isEmpty()) 
			myBlocked = (String)dicomHeader.getTlvValue(0x300A00E1, (Vector)blocks.elementAt(0));
			
		String myBolus="";
		// Resolves the bolus by taking the ROI number from the first bolus item and scanning the
		// referenced structure header's ROI list for the same number. The first match supplies the
		// name; the name stays "" if any link is absent or nothing matches.
		if (bolus!=null && !bolus.isEmpty())
		{
			int refROI = (Integer)dicomHeader.getTlvValue(0x30060084, (Vector)bolus.elementAt(0));//referenced ROI number
			StudyLayerObjects refSS = myPlan.getStudyLayerList().getRefStruct();
			if (refSS!=null)
			{
				dicomHeader dhss = refSS.getDicomHeader();
				if (dhss!=null)
				{
					Vector rois = (Vector)dicomHeader.getTlvValue(0x30060020, dhss);
					if (rois!=null)
					{
						for (int i=0; i<rois.size();i++)
						{
							int roi = (Integer)dicomHeader.getTlvValue(0x30060022, (Vector)rois.elementAt(i));//ROI number
							if (roi==refROI)
							{
								myBolus = (String)dicomHeader.getTlvValue(0x30060026, (Vector)rois.elementAt(i));
								break;
							}
						}
					}
				}
			}
		}

		// Every label is written again here, replacing the empty strings set by the constructor.
		// Width and length are stored as boxed Floats.
		myProperties.put(keyBeamNumber, myBeamNumber);
		myProperties.put(keyBeamName, myBeamName);
		myProperties.put(keyTreatmentUnit, myTreatmentUnit);
		myProperties.put(keyRadiationType, myRadiationType);
		myProperties.put(keyEnergy, myEnergy);
		myProperties.put(keyQuality, myQuality);		
		myProperties.put(keyGantryAngle, myGantryAngle);
		myProperties.put(keyTableAngle, myTableAngle);
		myProperties.put(keyTrTechnique, myTrTechnique);
		myProperties.put(keySSD, mySSD);
		myProperties.put(keyCollimatorType, myCollimatorType);
		myProperties.put(keyCollimatorAngle, myCollimatorAngle);
		myProperties.put(keyBeamWidth, myWidth);
		myProperties.put(keyBeamLength, myLength);
		myProperties.put(keyWedge, myWedge);
		myProperties.put(keyBlocked, myBlocked);
		myProperties.put(keyBolus, myBolus);
		
	}
	
	/**
	 * Requires initFromHeader first because it reads beamItem. Any limiting type containing "MLC"
	 * wins and returns a multileaf panel. Failing that, a block panel is built for the number of
	 * the first block. With neither, the result is null.
	 */
	public JPanel getOutlinePanel() {
		JPanel result = null;
		Vector ctrlPoints1=(Vector)((Vector) dicomHeader.getTlvValue(0x300A0111, beamItem)).elementAt(0);
		Vector limPos = (Vector)dicomHeader.getTlvValue(0x300A011A, ctrlPoints1);
		for (int i = 0; i < limPos.size(); i++)
		{
			String limType = (String)dicomHeader.getTlvValue(0x300A00B8, (Vector)limPos.elementAt(i));
			if (limType.contains("MLC"))
			{
				return new RTMultiLeafPanel(limType, beamItem);
			}
		}
		Vector blocks = (Vector)dicomHeader.getTlvValue(0x300A00F4, beamItem);
		if (blocks!=null && !blocks.isEmpty())
		{
			int blockNumber = (Integer)dicomHeader.getTlvValue(0x300A00FC, (Vector)blocks.elementAt(0));
			return new RTBlockPanel(blockNumber, beamItem);
		}
		return result;
	}

	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		// Entries are appended as "label: value" with no separator between them.
		for (String prop : properties)
			s.append(prop+": "+myProperties.get(prop));
		
		return s.toString();
	}

	public Object getPropertyValueAt(String propName) {
		return myProperties.get(propName);
	}
	
	public Object getPropertyValueAt(int propNumber)
	{
		// An index at or past the end returns null instead of throwing.
		if (propNumber >= properties.length)
			return null;
		return  myProperties.get(properties[propNumber]);
	}
	
	public static String getPropertyNameAt(int propNumber)
	{
		if (propNumber >= properties.length)
			return "";
		// Returns the translated label, or "" for an index at or past the end. It is static
		// because labels do not depend on any beam.
		return Language.translate(properties[propNumber]);
	}
	
	public static int getNumberOfProperties()
	{
		return properties.length;
	}
	
	//collimator type names
	private static final String ASYM="Asym";
	private static final String SYM="Sym";
	private static final String MULTILEAF="Multileaf";
	private static final String SHIELDING="shielding";
	private static final String APERTURE="aperture";
	
}
