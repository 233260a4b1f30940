/*
 * Extends the shared media creation settings with the element IDs destined for each medium, one
 * inner vector per medium, so the outer vector's size is the media count.
 */
package lorratec.entity.tmp;

import java.util.Vector;

public class MediaInCreationInfo extends AbstractMediaCreationInfo {

    static final long serialVersionUID = 123456L;
    Vector<Vector<String>> elIdss;    // list of eIds per medium

    /**
     * The only constructor; the audit info set here can still be replaced through setAuditInfo.
     */
    public MediaInCreationInfo(MediaAuditInfo auditInfo) {
        this.auditInfo = auditInfo;
    }

    public Vector<Vector<String>> getElIdsForEachMedium() {
        return elIdss;
    }

    public void setElIdsForEachMedium(Vector<Vector<String>> elIdsForEachMedium) {
        elIdss = elIdsForEachMedium;
    }

    public int getNbMedia() {
        // With no list set the count is zero, so toString then prints no MEDIUM entries.
        if (elIdss == null)
            return 0;
        return elIdss.size();
    }

    public String toString() {
        String result = "FUTURE MEDIA: "
                + super.toString()
                + ", elements=";
        for (int i = 0; i < getNbMedia(); i++)
            result += "MEDIUM #" + i + ": ["
                    + elIdss.elementAt(i)
                    + "]";

        return result;
    }

}
