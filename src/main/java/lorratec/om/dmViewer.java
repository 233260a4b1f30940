package lorratec.om;

import java.io.Serializable;
import java.util.Vector;

import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ViewerURL;
import lorratec.om.image.dicomStudy;

/**
 * fill a doc viewer
 * This class fill the shell give by the doc manager.
 */
public class dmViewer implements Serializable {
    dm thisDm = null;

    /**
     * constructor
     *
     * @param thisDmP theDocument
     */
    public dmViewer(dm thisDmP) {
        thisDm = thisDmP;
        fillIt();
    }

    /**
     * fill the doc
     *
     * @return boolean true if ok
     */
    public boolean fillIt() {
        basicElHeader e = null;
        int j;
        Vector tempVe = thisDm.getElementsVector();

        if (tempVe == null) {
            return false;
        }

        for (j = 0; j < tempVe.size(); j++) {
            e = (basicElHeader) tempVe.elementAt(j);

            // if current element is a dicomStudy
            if (e instanceof dicomStudy) {
                if ((thisLorratecApplication.getProperties("stepByStep").compareTo("yes") != 0) && (thisLorratecApplication.getProperties("autoOpenFirstEm").compareTo("yes") == 0)) {
                    openEm((ElMM) e, j);
                    break;
                }
            }
            // if current element is an ElMm
            else if (e instanceof ElMM) {
                if (thisLorratecApplication.getProperties("autoOpenFirstEm").compareTo("yes") == 0) {
                    openEm((ElMM) e, j);
                    break;
                }
            }
        }

        return true;
    }

    /**
     * Each call draws a new instance number from dicomStudy.getIncrement(). That number appears
     * both in the URL and in the title with index j, so two openings of the same element get
     * distinct URLs.
     */
    public void openEm(ElMM e, int j) {
        String inst = String.valueOf(dicomStudy.getIncrement());
        ViewerURL v =
            new ViewerURL(thisLorratecApplication.getName(), thisDm.getId(), e.getId(), inst,
                thisDm.getName() + " me n°" + j + " (n°" + inst + ")");
        e.playIt(v, "");
    }
}
