/*
 * Contract for elements whose patient demographics are updated from a WkObject, optionally with a
 * database-accessibility flag or in a local variant. It also covers changing demographics from a
 * parent Frame; one overload gives bounds and flags for showing the name, DDN, ID and sex.
 */
package lorratec.om.image;

import java.awt.Frame;
import java.awt.Rectangle;

import lorratec.worklist.WkObject;

public interface DemographicElement
        {
                public void updateDemographicsParameters(lorratec.worklist.WkObject demographics); 
                public void updateDemographicsParameters(lorratec.worklist.WkObject demographics, boolean isDatabaseAccessible);
                public void updateDemographicsParametersLocal(lorratec.worklist.WkObject demographics);
                public void updateDemographicsParametersLocal(lorratec.worklist.WkObject demographics, boolean isDatabaseAccessible);
                public WkObject changeDemographics(Frame fenetre);
                public WkObject changeDemographics(Frame fenetre,Rectangle r,boolean showName,boolean showDDN,boolean showID,boolean showSex);
        }
