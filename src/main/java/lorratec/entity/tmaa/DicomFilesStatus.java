package lorratec.entity.tmaa;

/**
 * Processing states recorded for DICOM files. The per-constant comments describe meanings that the
 * code here does not act on.
 */
public enum DicomFilesStatus {

    DELETED /** files deleted */
    ,
    MOVED /** files moved */
    ,
    FINISH_ERROR /** file in error */
    ,
    WAITING_FOR_SYNCHRO /** already in database, waiting for first result */
    ,
    COPIED
    ,
    KEPT
    ,
    EMERGENCY_MET_BUT_OK /** keyword added to file if we know that for all of the instances of the same series,
     * the compression failed but we decided to
     * keep temptimageXX.dcm as the correct imageXX.dcm file. The problem is that the correct file can sometimes contain some corruption
     * because we don't know if the original file was reconstructed before or after the generation of the mif file.
     */
}
