package lorratec.em.image;

import lorratec.db.Correspondancies;
import lorratec.util.ArrayUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDBException;

/**
 * Regroup compression info as stored in the file (or intended to be store).
 *
 * Several quantities of information are needed to define a compression,
 * and in some cases not all fields are relevant (for example
 * the single compression quality has only a sense for the JPEG and MR lossy compressions).
 * For this reason the definition of the compression is turned into an object CompressionDefinition,
 * containing all the info.
 *
 * IMPORTANT!: this definition is not really valid
 * until the function checkValidityAndCompleteIfNeeded() was called.
 */

public class CompressionDefinition
{
    private int compressionType = 0;
    private int compressionVersion = -1;
    private int singleCompressionQuality = -1; // no quality defined

    /**
     * Null when not defined.
     */
    private float[] compressionRatios = null;
    private float[] compressionPSNRs = null;

    public float[] getCompressionPSNRs()
    {
        return compressionPSNRs;
    }

    public void setCompressionPSNRs(float[] compressionPSNRs)
    {
        this.compressionPSNRs = compressionPSNRs;
        updateLosslessLossyStatus(compressionPSNRs);
    }

    /**
     * Only for JPEG 2000 versions: a last rate of 0 marks the set lossless, anything else lossy.
     * Lookup failures are logged, not thrown.
     */
    private void updateLosslessLossyStatus(float[] rates)
    {
        if( rates == null || rates.length==0)
            return ;
        // declaring the compression lossy or lossless from quality
        try
        {
            // Depends on compressionVersion, so the version must be set before ratios or PSNRs for
            // the type to be derived.
            if( compressionVersion ==
                Correspondancies.getIFromCompressionVersion("JPEG 2000"))
            {
                // a last rate of 0 means lossless
                if( rates[rates.length-1] == 0.0F)
                    setCompressionType(Correspondancies.getIFromCompressionType("Lossless"));
                else
                    setCompressionType(Correspondancies.getIFromCompressionType("Lossy"));
            }
        } catch( Exception e )
        {
            System_Out_Display.addSaveError(e,"for object "+this);
        }
    }

    public float[] getCompressionRatios()
    {
        return compressionRatios;
    }

    /** Remember to call checkValidityAndCompleteIfNeeded() once all param are set */
    public void setCompressionRatios(float[] compressionRatios)
    {
        this.compressionRatios = compressionRatios;
        updateLosslessLossyStatus(compressionRatios);
    }

    /** Compression type id as given by Correspondancies */
    public int getCompressionType()
    {
        return compressionType;
    }

    /** Remember to call checkValidityAndCompleteIfNeeded() once all param are set */
    public void setCompressionType(int compressionType)
    {
        this.compressionType = compressionType;
    }

    /**
     * If not set while asking for, a default is returned according to the
     * compression type:
     * Zip 6.0 for lossless
     * JPEG for lossy
     */
    public int getCompressionVersion() {
        try {
            if( compressionVersion != -1)
                return compressionVersion;
            // else :  default compressions
            if( compressionType ==
                    Correspondancies.getIFromCompressionType(
                            "Lossless") )
                return Correspondancies.getIFromCompressionVersion(
                        "Zip 6.0");

            if( compressionType ==
                    Correspondancies.getIFromCompressionType(
                            "Lossy") )
                return Correspondancies.getIFromCompressionVersion(
                        "JPEG");
        } catch( Exception e )
        {
            System_Out_Display.addSaveError(e);
        }
        return compressionVersion;
    }

    /** Remember to call checkValidityAndCompleteIfNeeded() once all param are set */
    public void setCompressionVersion(int compressionVersion)
    {
        this.compressionVersion = compressionVersion;
    }

    public int getSingleCompressionQuality()
    {
        return singleCompressionQuality;
    }

    /**
     * Set the single quality factor that may apply for MR Lossy and JPEG.
     * If value unknown, set it to -1.
     * @param q single factor to set: only value from 1 to 99 are authorized (except -1)
     * @return a String representing a warning that could be displayed to the user OR null if none
     * @throws IllegalArgumentException if the single argument is not valid or can be used in the current usage.
     */
    public String setSingleCompressionQuality(int q) throws IllegalArgumentException
    {
        if( q == -1 )
        {
            singleCompressionQuality = q;
            return null;
        }

        try
        {
        // Rejects every type other than Lossy and every Lossy version other than JPEG and MRlossy
        // 1.0.
        if( compressionType != Correspondancies.getIFromCompressionType("Lossy") ||
            compressionType == Correspondancies.getIFromCompressionType("Lossy") &&
            (compressionVersion != Correspondancies.getIFromCompressionVersion("JPEG") &&
             compressionVersion != Correspondancies.getIFromCompressionVersion("MRlossy 1.0"))
          )
            throw new IllegalArgumentException(
                    "SingleCompressionQuality has only a sense with JPEG and MRLossy compression");
        if( compressionVersion == Correspondancies.getIFromCompressionVersion("JPEG") )
        {
            if( q>=1 && q<=99 )
            {
                singleCompressionQuality = q;
                // JPEG values 1..59 are stored but return a warning for the user.
                if( q < 60 )
                    return "WARNING: Filter.setCompressionQuality: JPEG quality lower than 60";
                else
                    return null;
            }
            else
                throw new IllegalArgumentException(
                        "JPEG quality must be in [1, 99]");
        } // end case JPEG quality

        if( compressionVersion == Correspondancies.getIFromCompressionVersion("MRlossy 1.0"))
        {
            if( q<1 || q>99 )
                throw new IllegalArgumentException(
                        "MRLossy compression quality must be in [1, 99]");
            else
            {
                singleCompressionQuality = q;
                // For MRlossy 1.0 a lower value is treated as safer: values 26..99 are stored with
                // a warning.
                if( q>25 )
                    return "WARNING: Filter.setCompressionQuality: MR lossy 1.0 parameter higher than 25";
                else
                    return null;
            }
        } // end case MR lossy quality parameter

        // else : we check nothing
        }
        catch (LorratecDBException e)
        {
            // A lookup failure becomes an IllegalArgumentException, so callers see one exception
            // type.
            throw new IllegalArgumentException("Impossible to set the compression quality value : "+e);
        }
        return null;
    }


    /**
     * Complete parameter of the compression once all fields have been set.
     * Must be called before checking compressionType and before compressing any image.
     * Sets the lossless type when no type is defined and a default single quality
     * for MR lossy and JPEG when none is defined.
    */
    public void checkValidityAndCompleteIfNeeded()
    {
        try
        {
            // Type 0 means unset and is completed to Lossless.
            if( compressionType==0 )
                compressionType =
                        Correspondancies.getIFromCompressionType(
                                "Lossless");

            if(
              singleCompressionQuality==-1 &&
              compressionType ==
              Correspondancies.getIFromCompressionType("Lossy") &&
             (
              (compressionVersion ==
              Correspondancies.getIFromCompressionVersion("MRlossy 1.0")) ||
              (compressionVersion ==
              Correspondancies.getIFromCompressionVersion("JPEG"))
             )
        )
            {
            // Defaults are 20 for MRlossy 1.0 and 90 for JPEG, only when no quality was set.
            if( compressionVersion ==
                Correspondancies.getIFromCompressionVersion("MRlossy 1.0") )
             // default MR lossy quality is 20
                singleCompressionQuality = 20;
            else if( compressionVersion ==
                     Correspondancies.getIFromCompressionVersion("JPEG") )
                 singleCompressionQuality = 90;
        }

        }
        catch (Throwable t)
        {
            System_Out_Display.addSaveError(t,"Chceking validity of ["+this+"]");
        }
    }

    /**
     * Type 0 prints UNKNOWN; quality details appear for Lossy types and for JPEG 2000 of any type.
     */
    public String toString()
    {
        if( compressionType==0 )
            return "UNKNOWN";

        String s = "COMPRESSION "+
                   Correspondancies.getCompressionTypeFromI(compressionType)+
                   " "+
                   Correspondancies.getCompressionVersionFromI(compressionVersion);

            try
            {
        if( compressionType == Correspondancies.getIFromCompressionType("Lossy") ||
            compressionVersion == Correspondancies.getIFromCompressionVersion("JPEG 2000"))
        {
            if( singleCompressionQuality != -1)
                s += " (Quality "+singleCompressionQuality+")";
            if( compressionPSNRs != null )
                s += " (PSNRs "+ArrayUtilities.toString(compressionPSNRs)+")";
            if( compressionRatios != null )
                s += " (ratios "+ArrayUtilities.toString(compressionRatios)+")";
            if( singleCompressionQuality == -1 && compressionPSNRs == null && compressionRatios == null )
                s += " (no quality defined)";
        }
            }
            catch (Throwable e)
            {
                return "Impossible to display compression: "+e.toString();
            }

        return s;
    }

    /**
     * A centralized way for creating compression definition.<BR>
     * Notice that no version is set.
     */
    public static CompressionDefinition createCompressionDefinitionLossless()
    {
        CompressionDefinition compression = new CompressionDefinition();
        try
        {
            compression.setCompressionType(
                    Correspondancies.getIFromCompressionType(
                            "Lossless"));
        } catch (Throwable t)
        {
            System_Out_Display.addSaveError(t);
        }
        return compression;
    }

    /**
     * A centralized way for creating compression definition
     */
    public static CompressionDefinition createCompressionDefinitionLossyBasic()
    {
        CompressionDefinition compression = new CompressionDefinition();
        try
        {
            compression.setCompressionType(
                    Correspondancies.getIFromCompressionType(
                            "Lossy"));
            // default JPEG standard compression
            compression.setCompressionVersion(
                    Correspondancies.getIFromCompressionVersion("JPEG"));
            // Requires type and version already set, since the quality check reads both.
            compression.setSingleCompressionQuality(99);
       } catch (Throwable t)
        {
            System_Out_Display.addSaveError(t);
        }

        return compression;
    }

    /**
     * Create CompressionDefinition for lossless ZIP 6.0 compression.
     */
    public static CompressionDefinition createLosslessZip()
    {
        CompressionDefinition def = createCompressionDefinitionLossless();
        try
       {
            def.setCompressionVersion(
                    Correspondancies.getIFromCompressionVersion("Zip 6.0"));
        } catch (Throwable t)
        {
            System_Out_Display.addSaveError(t);
        }
        return  def;
    }

    /**
     * Define if the compression allows color frames.<BR>
     * Only lossless ZIP 6.0 and JPEG 2000 allow color frames.
     */
    public boolean isColorAllowed()
    {
        try
        {
            // Lossless Zip 6.0, or JPEG 2000 of any type, allows color; lookup failures count as
            // not allowed.
            if( (compressionType ==
                Correspondancies.getIFromCompressionType("Lossless") &&
                compressionVersion==
                Correspondancies.getIFromCompressionVersion("Zip 6.0")) ||
                compressionVersion ==
                Correspondancies.getIFromCompressionVersion("JPEG 2000"))
                return true;
            else
                return false;
        } catch (Throwable t)
        {
            System_Out_Display.addSaveError(t);
        }
        return  false;
    }

    public boolean equals(Object otherCompression)
    {
        if( !(otherCompression instanceof CompressionDefinition) )
            return false;

        CompressionDefinition otherComp = (CompressionDefinition)otherCompression;

        // Reads the version field directly, so an unset version is not replaced by the default
        // that getCompressionVersion returns.
        if( this.compressionType == otherComp.getCompressionType() &&
            this.compressionVersion == otherComp.compressionVersion &&
            this.singleCompressionQuality == otherComp.getSingleCompressionQuality() &&
            ArrayUtilities.equals(this.compressionRatios,otherComp.getCompressionRatios()) &&
            ArrayUtilities.equals(this.compressionPSNRs,otherComp.getCompressionPSNRs())
            )
            return true;
        else
            return false;
    }

    /**
     * Ratios and PSNRs are truncated to int, so values differing only in their fraction hash
     * alike; equal objects still hash equal.
     */
    public int hashCode()
    {
        int hash = 31*compressionType;
        // Stays consistent with equals because it also uses the raw version field.
        hash = 29*hash+compressionVersion;
        hash = 31*hash+singleCompressionQuality;
        if( compressionRatios != null )
            for (float compressionRatio : compressionRatios)
                hash = 17*hash+(int)compressionRatio;
        if( compressionPSNRs != null )
            for (float compressionPSNR : compressionPSNRs)
                hash = 17*hash+(int)compressionPSNR;

        return hash;
    }

    public boolean isLossy()
    {
        try
        {
            if( compressionType == Correspondancies.getIFromCompressionType("Lossy") )
                return true; // lossy compression type
        } catch (Throwable e)
        {
            // An unknown correspondence is treated as not lossy.
            return false;  // case of unknown correspondancy
        }
        return false;
    }

    /**
     * @return a complete copy, or null if definitionToCopy is null
     */
    public static CompressionDefinition copy(CompressionDefinition definitionToCopy)
    {
        if( definitionToCopy == null )
            return null;

        CompressionDefinition result = new CompressionDefinition();
        // Type and version are copied before the quality so that setSingleCompressionQuality's
        // checks see them.
        result.setCompressionType(definitionToCopy.getCompressionType());
        // The getter turns an unset version into its default, so the copy may not equal the
        // source.
        result.setCompressionVersion(definitionToCopy.getCompressionVersion());
        result.setSingleCompressionQuality(definitionToCopy.getSingleCompressionQuality());
        // The arrays are shared with the source, not cloned.
        result.setCompressionRatios(definitionToCopy.getCompressionRatios());
        result.setCompressionPSNRs(definitionToCopy.getCompressionPSNRs());
        return result;
    }
}
