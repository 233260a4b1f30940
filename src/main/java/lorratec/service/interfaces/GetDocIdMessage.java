/*
 * Requests a document id using seven values stored at indexes 0 to 6: forceNew, creator TM
 * address, series instance UID, number of images, SOP instance CRC, compression type and
 * compression version. Each getter checks size() against its own index, throws a plain Exception
 * if that slot is missing, and then casts to the boxed type the constructor stored. toString calls
 * all seven getters. If any of them fails, it logs through System_Out_Display and returns null
 * instead of a description.
 */
package lorratec.service.interfaces;

import lorratec.net.Message;
import lorratec.util.System_Out_Display;

public class GetDocIdMessage extends Message
{
    static final long serialVersionUID = 123456L;

    public GetDocIdMessage(String        ident,
                           boolean       forceNew,
                           String        creatorTmAddress,
                           String        seriesIUID,
                           int           numberOfImages,
                           long          sopInstanceCRC,
                           int           compressionType,
                           int           compressionVersion)
    {
        super(ident);
        put(forceNew);
        put(creatorTmAddress);
        put(seriesIUID);
        put(numberOfImages);
        // Boxed explicitly as Long so the cast in getSopInstanceCRC matches; the int values are
        // autoboxed to Integer.
        put(new Long(sopInstanceCRC));
        put(compressionType);
        put(compressionVersion);
    }

    public boolean getForceNew() throws Exception
    {
        // Each guard tests size() against its own index plus one; for example, with size 3
        // getSeriesIUID succeeds but getNumberOfImages throws.
        if (size() < 1)
            throw new Exception ("GetDocIdMessage.getForceNew: size of data = " + size() +
                                 " while minimum size is 7");
        // A non-Boolean at index 0 throws ClassCastException rather than the guard's Exception.
        return ((Boolean) get(0)).booleanValue();
    }
    public String getCreatorTmAddress() throws Exception
    {
        if (size() < 2)
            throw new Exception ("GetDocIdMessage.getCreatorTmAddress: size of data = " + size() +
                                 " while minimum size is 7");
        return ((String) get(1));
    }
    public String getSeriesIUID() throws Exception
    {
        if (size() < 3)
            throw new Exception ("GetDocIdMessage.getSeriesIUID: size of data = " + size() +
                                 " while minimum size is 7");
        return ((String) get(2));
    }
    public int getNumberOfImages() throws Exception
    {
        if (size() < 4)
            throw new Exception ("GetDocIdMessage.getNumberOfImages: size of data = " + size() +
                                 " while minimum size is 7");
        return ((Integer) get(3)).intValue();
    }
    public long getSopInstanceCRC() throws Exception
    {
        if (size() < 5)
            throw new Exception ("GetDocIdMessage.getSopInstanceCRC: size of data = " + size() +
                                 " while minimum size is 7");
        return ((Long) get(4)).longValue();
    }
    public int getCompressionType() throws Exception
    {
        if (size() < 6)
            throw new Exception ("GetDocIdMessage.getCompressionType: size of data = " + size() +
                                 " while minimum size is 7");
        return ((Integer) get(5)).intValue();
    }
    public int getCompressionVersion() throws Exception
    {
        if (size() < 7)
            throw new Exception ("GetDocIdMessage.getCompressionVersion: size of data = " + size() +
                                 " while minimum size is 7");
        return ((Integer) get(6)).intValue();
    }
    /**
     * The text lists the creator, the force flag, the series UID, the image count and the CRC,
     * then the compression as type-version, for example "compression = 2-1".
     */
    public String toString()
    {
        try
        {
            return "GetDocIdMessage[creator=\"" + getCreatorTmAddress() + "\" " +
                    (getForceNew() ? "force new" : "don't force new") +
                    ", seriesIUID=\"" + getSeriesIUID() +
                    "\", #images=" + getNumberOfImages() +
                    ", SOPinstanceCRC=\"" + getSopInstanceCRC() +
                    "\", compression = " + getCompressionType() + "-" + getCompressionVersion() +
                    "]";
        }
        catch (Throwable t)
        {
            // Catches Throwable, so cast failures end here as well as the size Exceptions; the
            // method then returns null.
            System_Out_Display.addSaveError(t, "Impossible to display content of GetDocIdMessage");
        }
        return null;
    }
}
