/*
 * Holds the options for one CD burn: the destination folder, media name, layout name, media
 * language, the single patient and anonymization info. The no-argument constructor picks the
 * destination from application properties. The list constructor also derives the media name and
 * patient from the given documents.
 */
package lorratec.om.image;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import lorratec.db.DocMM;
import lorratec.db.Patient;
import lorratec.generic.AnonymousInfo;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

/**
 * **************************************************************
 * Burn CD Options Entity.
 *
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class BurnCDOptions
{
    private File destination;
    private String mediaName = "";
    private String layoutName;
    private String mediaLanguage = Language.translate("ENG");
    private Patient patient = null;
    private AnonymousInfo anonymousInfo = null;

    public BurnCDOptions()
    {
        // On macOS, a cdWriterPath containing ":" is replaced by a folder "CD" five levels above
        // the working directory, and that resolved path is written back to the property. An empty
        // cdWriterPath falls back to localBasePath plus "CD", so "/data" gives "/data/CD".
        if (thisLorratecApplication.isMacOsX()
                && (thisLorratecApplication.getProperties("cdWriterPath")).contains(":"))
        {
            destination = new File("../../../../../CD");
        	try {
        		thisLorratecApplication.setProperty("cdWriterPath", destination.getCanonicalPath());
        	} catch (IOException e) {
        		thisLorratecApplication.setProperty("cdWriterPath", destination.getAbsolutePath());
        	}
        }
        else if ((thisLorratecApplication.getProperties("cdWriterPath")).isEmpty()) {
            destination = new File(thisLorratecApplication.getProperties("localBasePath")
                    +File.separator+"CD");
        }
        else {
            destination = new File(thisLorratecApplication.getProperties("cdWriterPath"));
        }
    }

    public BurnCDOptions(List docMMs)
    {
        this();
        String burnedCdLanguage = thisLorratecApplication.getProperties("language");
        // A blank language property keeps the translated "ENG" default.
        if (StringUtils.isNotBlank(burnedCdLanguage))
        {
            mediaLanguage = burnedCdLanguage;
        }

        // Each element must be a DocMM, or the cast throws. The first document with a patient sets
        // the name and patient. A later patient whose name differs, ignoring case, clears both and
        // stops the scan, so "DOE" then "doe" keeps "DOE", but "DOE" then "SMITH" ends with "" and
        // null. Documents without a patient are skipped.
        for (Object docMM : docMMs)
        {
            DocMM doc = (DocMM) docMM;
            Patient docPatient = doc.getUniquePatient();
            if (mediaName != null
                    && !"".equals(mediaName)
                    && docPatient != null
                    && !mediaName.toLowerCase().equals(docPatient.getName().toLowerCase()))
            {
                // les patients sont différents
                mediaName = "";
                patient = null;
                break;
            }
            if (docPatient != null)
            {
                mediaName = docPatient.getName();
                patient = docPatient;
            }
        }
    }

    public Patient getPatient()
    {
        return patient;
    }

    public File getDestination()
    {
        return destination;
    }

    public void setDestination(File destination)
    {
        this.destination = destination;
    }

    public String getLayoutName()
    {
        return layoutName;
    }

    public void setLayoutName(String layoutName)
    {
        this.layoutName = layoutName;
    }

    public String getMediaName()
    {
        return mediaName;
    }

    public void setMediaName(String mediaName)
    {
        this.mediaName = mediaName;
    }

    public String getMediaLanguage()
    {
        return mediaLanguage;
    }

    public AnonymousInfo getAnonymousInfo()
    {
        return anonymousInfo;
    }

    public void setAnonymousInfo(AnonymousInfo anonymousInfo)
    {
        this.anonymousInfo = anonymousInfo;
    }
}
