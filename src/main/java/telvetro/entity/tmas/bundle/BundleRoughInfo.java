/*
 * Describes one bundle file on disk as a RoughInfo, filling its fields from the file and from
 * fixed defaults.
 */
package telvetro.entity.tmas.bundle;

import java.io.File;

import lorratec.db.util_2;
import lorratec.entity.tmas.RoughInfo;
import lorratec.util.Language;

public class BundleRoughInfo extends RoughInfo
{

    static final long serialVersionUID = -8904720598384635464L;

    public BundleRoughInfo()
    {
        super(CreateADocument.class);
    }

    public BundleRoughInfo(String st)
    {
        super(CreateADocument.class);
        this.readFrom(st);
    }

    /**
     * Returns false and sets nothing when the path does not exist; otherwise size, real name,
     * descriptor and date come from the file, lastModified being formatted by util_2, and the
     * numbering, modality and patient fields get fixed values.
     */
    private boolean readFrom(String coded)
    {
        File f = new File(coded);
        if (!f.exists())
        {
            return false;
        }
        setFileLength(f.length());
        setRealName(coded);
        setAcquisitionNumber(1);
        setDate(util_2.getStringFromCalendar(util_2.getCalendarFromMilliSeconds(f.lastModified()), 0));
        setDescriptor(coded);
        setImageNumber(1);
        setNumberOfInternalImages(1);
        setModality("OT");
        setPrimaryIdValue(Language.translate("unknown"));
        setPatientName(Language.translate("unknown"));
        setSequenceNumber(1);
        return true;
    }

    @Override
    public String toString()
    {
        return "BUNDLE [" + getRealName() + ", date=" + getDate() + ", fileSize=" + getFileLength() + "]";
    }
}
