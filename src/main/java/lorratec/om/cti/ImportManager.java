/*
 * Reads CTI PET files stored as 512-byte blocks and builds a dicomStudy from them. The file holds
 * a main header, then a chain of dictionary blocks; each dictionary entry points to a record that
 * holds an image sub header followed by its pixel data. loadCTI drives the work: it calls
 * loadMainHeader, then loadDictionnary and handleThisDictionnary for each dictionary block, and
 * all of these share one read position in raf. The save methods mirror every read into saveRAF, so
 * the copy follows the same byte layout in the same order.
 */
package lorratec.om.cti;

import com.lorratec.log.factory.LoggerFactory;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.Patient;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.DicomImageLoader;
import lorratec.om.MedicalFile;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;
import lorratec.om.image.mammo.factory.DicomImageFactory;
import lorratec.util.SentinelRandomAccessFile;
import lorratec.util.System_Out_Display;

/**
 * Holds the open input file, the parsed main header and the current dictionary block between
 * calls, so the load methods must run in file order on one instance.
 */
public class ImportManager {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    boolean saveAModifiedCopy = false;

    RandomAccessFile saveRAF = null;

    MainHeader mh = null;

    /**
     * The current dictionary block's entries. Entry 0 links to the next dictionary record, and
     * entries from index 1 onward point to data records.
     */
    List subHeadVector = null;

    int blockPosition = 0;

    RandomAccessFile raf = null;

    boolean readyToHandle = false;

    Vector dictEntryVect = null;

    /**
     * Despite its name, every sub header read overwrites this field, so after loadCTI it holds the
     * last sub header read.
     */
    ImageSubHeader ishFirst = null;

    String nameOfTheCtiFile = null;

    /**
     * The lowest and highest pixel values seen across every volume loaded by this instance;
     * loadVolume16 widens them and nothing resets them.
     */
    int mintot = Integer.MAX_VALUE;

    int maxtot = Integer.MIN_VALUE;

    /**
     * Optional progress listener; handleThisDictionnary reports progress through it only when it
     * is set.
     */
    DicomImageLoader dil = null;


    /**
     * Opens the file read-only. If opening fails, readyToHandle stays false and every load method
     * returns false or null without touching raf.
     */
    public ImportManager(String filename) {
        subHeadVector = new Vector();
        dictEntryVect = new Vector();
        nameOfTheCtiFile = filename;
        try {
            raf = new SentinelRandomAccessFile(filename, "r");
            readyToHandle = true;
        } catch (Exception | Error e) {
            System_Out_Display.addSaveError("Unable to load cti file " + filename + " due to " + e.toString());
            readyToHandle = false;
        }
        // The field starts false, so this block is skipped here and saveRAF stays null; every save
        // method then returns false or does nothing.
        if (saveAModifiedCopy) {
            try {
                saveRAF = new SentinelRandomAccessFile(filename + ".copy", "rw");
            } catch (Exception e) {
                System_Out_Display.addSaveError("cti.im: exception when opening the copy " + e.toString());
            }
        }
    }


    /**
     * Reads from the current file position, so it expects raf to be at offset 0. The fields add up
     * to 500 bytes, and the 12 skipped bytes bring the header to exactly one 512-byte block. The
     * dictionary therefore starts at offset 512.
     */
    public boolean loadMainHeader() {
        if (!isReadyToHandle())
            return false;
        mh = new MainHeader();
        try {
            mh.magic_number = readChars(14);
            mh.original_file_name = readChars(32);
            mh.sw_version = readShort();
            mh.system_type = readShort();
            mh.file_type = readShort();
            mh.serial_number = readChars(10);
            mh.scan_start_time = readInt();
            mh.isotope_code = readChars(8);
            mh.isotope_halflife = readFloat();
            mh.radiopharmaceutical = readChars(32);
            mh.gantry_tilt = readFloat();
            mh.gantry_rotation = readFloat();
            mh.bed_elevation = readFloat();
            mh.intrinsic_tilt = readFloat();
            mh.wobble_speed = readShort();
            mh.transm_source_type = readShort();
            mh.distance_scanned = readFloat();
            mh.transaxial_fov = readFloat();
            mh.angular_compression = readShort();
            mh.coin_samp_mode = readShort();
            mh.axial_samp_mode = readShort();
            mh.calibration_factor = readFloat();
            mh.calibration_units = readShort();
            mh.calibration_units_label = readShort();
            mh.compression_code = readShort();
            mh.study_name = readChars(12);
            mh.patient_id = readChars(16);
            mh.patient_name = readChars(32);
            mh.patient_sex = readChars(1);
            mh.patient_dexterity = readChars(1);
            mh.patient_age = readFloat();
            mh.patient_height = readFloat();
            mh.patient_weight = readFloat();
            mh.patient_birth_date = readInt();
            mh.physician_name = readChars(32);
            mh.operator_name = readChars(32);
            mh.study_description = readChars(32);
            mh.acquisition_type = readShort();
            mh.patient_orientation = readShort();
            mh.facility_name = readChars(20);
            mh.num_planes = readShort();
            mh.num_frames = readShort();
            mh.num_gates = readShort();
            mh.num_bed_pos = readShort();
            mh.init_bed_position = readFloat();
            // Fifteen floats, which is 60 bytes of the 512.
            for (int j = 0; j < 15; j++)
                mh.bed_offset[j] = readFloat();
            mh.plane_separation = readFloat();
            mh.lwr_sctr_thres = readShort();
            mh.lwr_true_thres = readShort();
            mh.upr_true_thres = readShort();
            mh.user_process_code = readChars(10);
            mh.acquisition_mode = readShort();
            mh.bin_size = readFloat();
            mh.branching_fraction = readFloat();
            mh.dose_start_time = readInt();
            mh.dosage = readFloat();
            mh.well_counter_factor = readFloat();
            mh.data_units = readChars(32);
            mh.septa_state = readShort();
            // skip over unused portion
            raf.skipBytes(12);
            return true;
        } catch (Throwable e) {
            System_Out_Display.addSaveError(e, "troubles when reading cti main header due to " + e.toString());
            return false;
        }
    }


    /**
     * Writes the fields in exactly the order and widths that loadMainHeader reads them, so a field
     * added to one method must be added to the other at the same place. The trailing 12 bytes are
     * written as zeros.
     */
    public boolean saveMainHeader() {
        if (saveRAF == null)
            return false;
        try {
            writeChars(mh.magic_number, 14);
            writeChars(mh.original_file_name, 32);
            writeShort(mh.sw_version);
            writeShort(mh.system_type);
            writeShort(mh.file_type);
            writeChars(mh.serial_number, 10);
            writeInt(mh.scan_start_time);
            writeChars(mh.isotope_code, 8);
            writeFloat(mh.isotope_halflife);
            writeChars(mh.radiopharmaceutical, 32);
            writeFloat(mh.gantry_tilt);
            writeFloat(mh.gantry_rotation);
            writeFloat(mh.bed_elevation);
            writeFloat(mh.intrinsic_tilt);
            writeShort(mh.wobble_speed);
            writeShort(mh.transm_source_type);
            writeFloat(mh.distance_scanned);
            writeFloat(mh.transaxial_fov);
            writeShort(mh.angular_compression);
            writeShort(mh.coin_samp_mode);
            writeShort(mh.axial_samp_mode);
            writeFloat(mh.calibration_factor);
            writeShort(mh.calibration_units);
            writeShort(mh.calibration_units_label);
            writeShort(mh.compression_code);
            writeChars(mh.study_name, 12);
            writeChars(mh.patient_id, 16);
            writeChars(mh.patient_name, 32);
            writeChars(mh.patient_sex, 1);
            writeChars(mh.patient_dexterity, 1);
            writeFloat(mh.patient_age);
            writeFloat(mh.patient_height);
            writeFloat(mh.patient_weight);
            writeInt(mh.patient_birth_date);
            writeChars(mh.physician_name, 32);
            writeChars(mh.operator_name, 32);
            writeChars(mh.study_description, 32);
            writeShort(mh.acquisition_type);
            writeShort(mh.patient_orientation);
            writeChars(mh.facility_name, 20);
            writeShort(mh.num_planes);
            writeShort(mh.num_frames);
            writeShort(mh.num_gates);
            writeShort(mh.num_bed_pos);
            writeFloat(mh.init_bed_position);
            for (int j = 0; j < 15; j++)
                writeFloat(mh.bed_offset[j]);
            writeFloat(mh.plane_separation);
            writeShort(mh.lwr_sctr_thres);
            writeShort(mh.lwr_true_thres);
            writeShort(mh.upr_true_thres);
            writeChars(mh.user_process_code, 10);
            writeShort(mh.acquisition_mode);
            writeFloat(mh.bin_size);
            writeFloat(mh.branching_fraction);
            writeInt(mh.dose_start_time);
            writeFloat(mh.dosage);
            writeFloat(mh.well_counter_factor);
            writeChars(mh.data_units, 32);
            writeShort(mh.septa_state);
            // skip over unused portion
            writeChars("", 12);

        } catch (Exception e) {
            System_Out_Display.addSaveError("troubles when writing cti main header due to " + e.toString());
            return false;
        }
        return true;
    }


    /**
     * Reads 32 entries of four big-endian ints, which is 16 bytes each and 512 bytes in all, one
     * full block. Entries are appended without clearing the vector, so a caller reading a later
     * block must empty dictEntryVect first, as loadCTI does. If an exception occurs, the entries
     * read so far stay in the vector.
     */
    public boolean loadDictionnary() {
        if (!isReadyToHandle())
            return false;
        try {
            DictEntry de = null;
            for (int i = 0; i < 32; i++) {
                de = new DictEntry(readInt(), readInt(), readInt(), readInt());

                dictEntryVect.addElement(de);
            } // for
            return true;
        } catch (Exception e) {
            System_Out_Display.addSaveError("troubles when reading cti dictionnary due to " + e.toString());
            return false;
        }
    }


    /**
     * Writes each entry as identifier, recordNumber, lastNumber and status, four ints each, so a
     * full dictionary takes 512 bytes.
     */
    public boolean saveDictionnary() {
        if (saveRAF == null)
            return false;
        try {
            DictEntry de = null;
            for (int i = 0; i < dictEntryVect.size(); i++) {
                de = (DictEntry) dictEntryVect.elementAt(i);
                writeInt(de.identifier);
                writeInt(de.recordNumber);
                writeInt(de.lastNumber);
                writeInt(de.status);
            }


        } catch (Exception e) {
            System_Out_Display.addSaveError("troubles when writing cti dictionnary due to " + e.toString());
            return false;
        }
        return true;
    }


    /**
     * Only reports whether the input file is open; it reads nothing.
     */
    public boolean loadSubHeader() {
        if (!isReadyToHandle())
            return false;
        return true;
    }


    /**
     * Reads one sub header from the current position. The fields take 240 bytes, and the 174 and
     * 98 skipped bytes make it exactly 512, so the pixel data starts right after it. On a read
     * error it still returns the partly filled object, and returns null only when the file is not
     * open.
     */
    public ImageSubHeader loadSubHeaderImage() {
        if (!isReadyToHandle())
            return null;
        ImageSubHeader isd = new ImageSubHeader();
        try {

            isd.data_type = readShort();

            isd.num_dimensions = readShort();
            isd.x_dimension = readShort(); // width
            isd.y_dimension = readShort(); // height
            isd.z_dimension = readShort();
            isd.z_offset = readFloat();
            isd.x_offset = readFloat();
            isd.y_offset = readFloat();
            isd.recon_zoom = readFloat();
            isd.scale_factor = readFloat();
            isd.image_min = readShort();
            isd.image_max = readShort();
            isd.x_pixel_size = readFloat();
            isd.y_pixel_size = readFloat();
            isd.z_pixel_size = readFloat();
            isd.frame_duration = readInt();
            isd.frame_start_time = readInt();
            isd.filter_code = readShort();
            isd.x_resolution = readFloat();
            isd.y_resolution = readFloat();
            isd.z_resolution = readFloat();
            isd.num_r_elements = readFloat();
            isd.num_angles = readFloat();
            isd.z_rotation_angle = readFloat();
            isd.decay_corr_fctr = readFloat();
            isd.processing_code = readInt();
            isd.gate_duration = readInt();
            isd.r_wave_offset = readInt();
            isd.num_accepted_beats = readInt();
            isd.filter_cutoff_frequency = readFloat();
            isd.filter_resolution = readFloat();
            isd.filter_ramp_slope = readFloat();
            isd.filter_order = readShort();
            isd.filter_scatter_fraction = readFloat();
            isd.filter_scatter_slope = readFloat();
            isd.annotation = readChars(40);
            isd.mt_1_1 = readFloat();
            isd.mt_1_2 = readFloat();
            isd.mt_1_3 = readFloat();
            isd.mt_2_1 = readFloat();
            isd.mt_2_2 = readFloat();
            isd.mt_2_3 = readFloat();
            isd.mt_3_1 = readFloat();
            isd.mt_3_2 = readFloat();
            isd.mt_3_3 = readFloat();
            isd.rfilter_cutoff = readFloat();
            isd.rfilter_resolution = readFloat();
            isd.rfilter_code = readShort();
            isd.rfilter_order = readShort();
            isd.zfilter_cutoff = readFloat();
            isd.zfilter_resolution = readFloat();
            isd.zfilter_code = readShort();
            isd.zfilter_order = readShort();
            isd.mt_1_4 = readFloat();
            isd.mt_2_4 = readFloat();
            isd.mt_3_4 = readFloat();
            isd.scatter_type = readShort();
            isd.recon_type = readShort();
            // The field count must stay in step with the skip sizes below; otherwise the pixel
            // reads that follow would start at the wrong offset.
            isd.recon_views = readShort();
            // skip over unused portion
            raf.skipBytes(174);
            // skip over spare
            raf.skipBytes(98);
        } catch (Exception e) {
            System_Out_Display.addSaveError("troubles when reading cti image sub header due to " + e.toString());
            return isd;
        }
        return isd;
    }


    /**
     * Mirror of loadSubHeaderImage; the two zero runs of 174 and 98 bytes pad the copy to the same
     * 512 bytes.
     */
    public boolean saveSubHeaderImage(ImageSubHeader isd) {
        if (saveRAF == null)
            return false;
        try {

            writeShort(isd.data_type);

            writeShort(isd.num_dimensions);
            writeShort(isd.x_dimension); // width
            writeShort(isd.y_dimension); // height
            writeShort(isd.z_dimension);
            writeFloat(isd.z_offset);
            writeFloat(isd.x_offset);
            writeFloat(isd.y_offset);
            writeFloat(isd.recon_zoom);
            writeFloat(isd.scale_factor);
            writeShort(isd.image_min);
            writeShort(isd.image_max);
            writeFloat(isd.x_pixel_size);
            writeFloat(isd.y_pixel_size);
            writeFloat(isd.z_pixel_size);
            writeInt(isd.frame_duration);
            writeInt(isd.frame_start_time);
            writeShort(isd.filter_code);
            writeFloat(isd.x_resolution);
            writeFloat(isd.y_resolution);
            writeFloat(isd.z_resolution);
            writeFloat(isd.num_r_elements);
            writeFloat(isd.num_angles);
            writeFloat(isd.z_rotation_angle);
            writeFloat(isd.decay_corr_fctr);
            writeInt(isd.processing_code);
            writeInt(isd.gate_duration);
            writeInt(isd.r_wave_offset);
            writeInt(isd.num_accepted_beats);
            writeFloat(isd.filter_cutoff_frequency);
            writeFloat(isd.filter_resolution);
            writeFloat(isd.filter_ramp_slope);
            writeShort(isd.filter_order);
            writeFloat(isd.filter_scatter_fraction);
            writeFloat(isd.filter_scatter_slope);
            writeChars(isd.annotation, 40);
            writeFloat(isd.mt_1_1);
            writeFloat(isd.mt_1_2);
            writeFloat(isd.mt_1_3);
            writeFloat(isd.mt_2_1);
            writeFloat(isd.mt_2_2);
            writeFloat(isd.mt_2_3);
            writeFloat(isd.mt_3_1);
            writeFloat(isd.mt_3_2);
            writeFloat(isd.mt_3_3);
            writeFloat(isd.rfilter_cutoff);
            writeFloat(isd.rfilter_resolution);
            writeShort(isd.rfilter_code);
            writeShort(isd.rfilter_order);
            writeFloat(isd.zfilter_cutoff);
            writeFloat(isd.zfilter_resolution);
            writeShort(isd.zfilter_code);
            writeShort(isd.zfilter_order);
            writeFloat(isd.mt_1_4);
            writeFloat(isd.mt_2_4);
            writeFloat(isd.mt_3_4);
            writeShort(isd.scatter_type);
            writeShort(isd.recon_type);
            writeShort(isd.recon_views);
            // skip over unused portion
            writeChars("", 174);
            // skip over spare
            writeChars("", 98);
        } catch (Exception e) {
            System_Out_Display.addSaveError("troubles when writing cti image sub header due to " + e.toString());
            return false;
        }
        return true;
    }


    /**
     * Only reports whether the input file is open.
     */
    public boolean getData() {
        if (!isReadyToHandle())
            return false;
        return true;
    }


    /**
     * Seeks to an absolute byte offset; a failure is logged and reported as false.
     */
    public boolean seek(int number) {
        if (!isReadyToHandle())
            return false;
        try {
            raf.seek(number);
        } catch (Exception e) {
            System_Out_Display.addSaveError("troubles when reading cti seek due to " + e.toString());
            return false;
        }
        return true;
    }


    /**
     * Block numbers here start at 0, so block 2 is offset 1024. The record numbers in the
     * dictionary start at 1, so record n corresponds to seekBlock(n - 1). The long cast keeps
     * large block numbers from overflowing int.
     */
    public boolean seekBlock(int number) {
        if (!isReadyToHandle())
            return false;
        try {
            raf.seek(((long) number) * 512);
        } catch (Exception e) {
            System_Out_Display.addSaveError("troubles when reading cti seekBlock due to " + e.toString());
            return false;
        }
        return true;
    }


    public boolean isReadyToHandle() {
        return readyToHandle;
    }


    public MainHeader getMainHeader() {
        return mh;
    }


    /**
     * Always returns exactly num characters, and each zero byte becomes a space. For example, the
     * bytes 'A','B',0,0 give "AB  ", so padded header strings keep their trailing spaces.
     */
    public String readChars(int num) throws IOException {
        char[] temp = new char[num];
        String tt = "";
        int o = 0;
        for (int i = 0; i < num; i++) {
            o = raf.readByte();

            tt = tt + o + " ";
            if (o == 0)
                o = ' ';
            temp[i] = (char) o;
            tt = tt + temp[i] + "//";
        }
        return String.valueOf(temp);
    }


    /**
     * Always writes exactly num bytes. It keeps the low 8 bits of each character, cuts longer
     * strings at num and pads shorter ones with zeros. A null or empty string yields num zero
     * bytes. The return value is always null.
     */
    public String writeChars(String g, int num) throws IOException {
        byte[] temp = new byte[num];
        if (g == null)
            g = "";
        char[] ttemp = g.toCharArray();
        if (ttemp == null)
            ttemp = new char[0];
        int i;
        for (i = 0; i < Math.min(ttemp.length, num); i++)
            temp[i] = (byte) ttemp[i];
        for (i = ttemp.length; i < num; i++)
            temp[i] = 0;
        saveRAF.write(temp);
        return null;
    }


    // read as big endian
    public short readShort() throws IOException {
        // The bytes are combined high byte first, and the compound assignment narrows to short.
        // For example, 0x01 0x02 gives 258, and 0xFF 0xFE gives 65534, which narrows to -2, so
        // signed values come out correctly.
        int num = 2;
        short tem = 0;
        byte[] temp = new byte[num];
        String tt = "";
        int o = 0;
        for (int i = 0; i < num; i++) {
            o = raf.readUnsignedByte();

            tem += (o << ((num - i - 1) * 8));
            temp[i] = (byte) o;
            tt = tt + o + " " + temp[i] + "//";
        }
        return tem;
    }


    /**
     * Writes the high byte and then the low byte, matching readShort. For example, 258 becomes
     * 0x01 0x02.
     */
    public short writeShort(short h) throws IOException {
        saveRAF.writeByte((byte) (h >> 8));
        saveRAF.writeByte((byte) (h & 0x00ff));
        return 0;
    }


    /**
     * Writes four bytes with the most significant first, matching readInt. For example, 256
     * becomes 00 00 01 00.
     */
    public short writeInt(int h) throws IOException {
        saveRAF.writeByte((byte) (h >> 24));
        saveRAF.writeByte((byte) ((h & 0x00ff0000) >> 16));
        saveRAF.writeByte((byte) ((h & 0x0000ff00) >> 8));
        saveRAF.writeByte((byte) (h & 0x000000ff));
        return 0;
    }


    /**
     * RandomAccessFile.writeFloat writes the IEEE 754 bits as four big-endian bytes, the same
     * layout that readFloat reads back.
     */
    public float writeFloat(float ff) throws IOException {
        saveRAF.writeFloat(ff);
        return 0;
    }


    /**
     * RandomAccessFile.readFloat reads four bytes, big-endian, as an IEEE 754 float.
     */
    public float readFloat() throws IOException {
        return raf.readFloat();
    }


    /**
     * Builds the value most significant byte first. For example, the bytes 00 00 01 00 give 256. A
     * first byte of 0x80 or more shifts into the sign bit and gives a negative int.
     */
    public int readInt() throws IOException {
        int num = 4;
        char[] temp = new char[num];
        int tem = 0;
        String tt = "";
        int o = 0;
        for (int i = 0; i < num; i++) {
            o = raf.readUnsignedByte();

            tt = tt + o + " ";


            tem += (o << ((num - i - 1) * 8));
            if (o == 0)
                o = ' ';
            temp[i] = (char) o;
            tt = tt + temp[i] + "//";
        }
        return tem;
    }


    /**
     * Maps control characters to a space. Because byte is signed, any byte of 0x80 or more is
     * negative and also becomes a space.
     */
    public char ascii(byte i) {
        if (i >= ' ')
            return (char) i;
        else
            return ' ';

    }


    /**
     * Checks that the given number of bytes remains between the current position and the end of
     * the file. For example, with a 10000-byte file at position 1024, 8976 bytes remain: a 64x64
     * 16-bit image (8192 bytes) fits and a 128x128 one (32768) does not.
     */
    private boolean fitsInFile(long bytes) {
        if (raf == null || bytes < 0)
            return false;
        try {
            return bytes <= raf.length() - raf.getFilePointer();
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Reads w*h big-endian 16-bit pixels from the current position, which ends up just past them.
     * The size check uses long so that large dimensions cannot overflow before the comparison.
     */
    public dicomImage loadImage16(int w, int h) {

        try {
            if (w < 0 || h < 0 || !fitsInFile((long) w * h * 2)) {
                System_Out_Display.addSaveError("error invalid cti image size " + w + "x" + h);
                return null;
            }
            dicomImage di = DicomImageFactory.getInstance().getDicomImage(w, h, 16);
            short[] te = di.getPixelsShort();
            byte[] temp = new byte[w * h * 2];
            short cur;
            raf.read(temp);
            for (int i = 0; i < w * h; i++) {
                // Joins the two bytes high byte first. For example, 0x01 0x2C gives 300, and 0xFF
                // 0x00 gives -256, which is clamped to 0 on the next line.
                cur = (short) (((short) (((short) (temp[(i * 2)] & (short) 0x00ff)) << 8) + (short) (temp[(i * 2) + 1] & 0x00ff)));
                if (cur < 0)
                    cur = 0;

                te[i] = cur;
            }


            di.fix();
            di.precomputeAnatomicalData();

            return di;
        } catch (Exception e) {
            System_Out_Display.addSaveError("error " + e.toString());
            return null;
        }
    }


    /**
     * Reads one unsigned byte per pixel directly into the image's byte raster, from the current
     * position.
     */
    public dicomImage loadImage8(int w, int h) {
        try {
            // The check covers one byte per pixel. As in loadImage16, fix() and
            // precomputeAnatomicalData() run after the pixels are read into the raster.
            if (w < 0 || h < 0 || !fitsInFile((long) w * h)) {
                System_Out_Display.addSaveError("error invalid cti image size " + w + "x" + h);
                return null;
            }
            dicomImage di = DicomImageFactory.getInstance().getDicomImage(w, h);
            byte[] te = di.getPixelsByte();
            raf.read(te);
            di.fix();
            di.precomputeAnatomicalData();

            return di;
        } catch (Exception e) {
            System_Out_Display.addSaveError("error " + e.toString());
            return null;
        }
    }


    /**
     * Reads n consecutive 16-bit slices of the same size. If any slice fails, the whole volume is
     * dropped and null is returned.
     */
    public dicomImage[] loadVolume16(int w, int h, int n) {
        try {
            System_Out_Display.addMsg("volume loaded @ " + raf.getFilePointer());
        } catch (Exception e) {
        }

        // Checks the total size of all n slices before any slice is read. For example, 128x128
        // with 47 slices needs 1540096 bytes from the current position.
        if (n < 0 || w < 0 || h < 0 || !fitsInFile((long) n * w * h * 2)) {
            System_Out_Display.addSaveError("error invalid cti volume size " + w + "x" + h + "x" + n);
            return null;
        }
        dicomImage[] dii = new dicomImage[n];
        for (int i = 0; i < n; i++) {
            dii[i] = loadImage16(w, h);
            if (dii[i] == null)
                return null;

            if (dii[i].getMin() < mintot)
                mintot = dii[i].getMin();
            if (dii[i].getMax() > maxtot)
                maxtot = dii[i].getMax();
        }
        // With the copy enabled, the volume is written only after every slice has loaded.
        if (saveAModifiedCopy)
            saveVolume16(dii);
        return dii;
    }


    /**
     * Does nothing unless saveRAF is open; otherwise it writes each slice in order.
     */
    public void saveVolume16(dicomImage[] di) {
        if (saveRAF == null)
            return;
        for (dicomImage aDi : di) {
            saveImage16(aDi);
        }
    }


    /**
     * Writes the two bytes 0 and 1 for each pixel, so every pixel in the copy holds the big-endian
     * value 1 and not the image's data. The byte count still matches the original slice.
     */
    public void saveImage16(dicomImage di) {
        try {
            int length = di.getPixelRaster().getNumberOfPixels();
            // Bidouille : decapitage brutal des images
            for (int i = 0; i < length; i++) {
                saveRAF.write(0);
                saveRAF.write(1);
            }
        } catch (Exception e) {
            System_Out_Display.addSaveError("error " + e.toString());
        }
    }


    /**
     * Has no size check of its own. Entries are null wherever loadImage8 failed, and a negative n
     * throws NegativeArraySizeException from the array creation.
     */
    public dicomImage[] loadVolume8(int w, int h, int n) {
        dicomImage[] dii = new dicomImage[n];
        for (int i = 0; i < n; i++) {
            dii[i] = loadImage8(w, h);
        }
        return dii;
    }


    /**
     * Loads into a new study.
     */
    public dicomStudy loadCTI() {
        return loadCTI(null);
    }


    /**
     * Sets the listener that receives progress percentages during handleThisDictionnary.
     */
    public void setDicomImageLoader(DicomImageLoader d) {
        dil = d;
    }


    /**
     * Returns null only if the main header cannot be read. A dictionary read failure is logged and
     * the method goes on with whatever entries were read.
     */
    public dicomStudy loadCTI(dicomStudy ds) {
        if (ds == null)
            ds = new dicomStudy();

        if (!loadMainHeader())
            return null;
        if (thisLorratecApplication.isDevModeEnabled())
            mh.dump();
        // The main header took exactly 512 bytes, so this reads the first dictionary from offset
        // 512, which is record 2.
        loadDictionnary();

        if (saveAModifiedCopy) {
            saveMainHeader();
            saveDictionnary();
        }
        // Processes the data records of the first dictionary block before the chain is followed.
        handleThisDictionnary(ds, mh.file_type);
        DictEntry next = (DictEntry) dictEntryVect.elementAt(0);
        boolean exit = true;
        // Entry 0 of each block gives the record of the next dictionary block. The chain ends when
        // it points back to record 2, the first block, or when a block meets an empty entry. For
        // example, entry 0 with recordNumber 9 moves to offset (9-1)*512 = 4096.
        while ((exit) && (next.recordNumber != 2)) {
            try {
                raf.seek((next.recordNumber - 1) * 512);
            } catch (Exception e) {
                System_Out_Display.addMsg("impossible to jump to next dico " + e.toString());
            }
            if (saveAModifiedCopy)
                try {
                    // Appends that many zero bytes to the copy at its current position, so the
                    // copy grows by the size of the records before that block.
                    writeChars("", (next.recordNumber - 1) * 512);

                } catch (Exception e) {
                }
            // The vector must be emptied first, because loadDictionnary appends.
            dictEntryVect.removeAllElements();
            loadDictionnary();
            if (saveAModifiedCopy)
                saveDictionnary();
            exit = handleThisDictionnary(ds, mh.file_type);
            if (!exit)
                System_Out_Display.addMsg("exit is null ");

            next = (DictEntry) dictEntryVect.elementAt(0);
        }
        // The slice count comes from the study's data list, so it counts only slices that loaded
        // successfully.
        ds.computeHW();
        // These sizes come from the most recent sub header, because handleThisDictionnary
        // overwrites ishFirst on every record.
        ds.setXSize(ishFirst.x_dimension);
        ds.setYSize(ishFirst.y_dimension);
        ds.setNbSlices(ds.data.size());
        Date d = new Date(1000 * mh.patient_birth_date);
        Calendar c = Calendar.getInstance();
        c.set(d.getYear(), d.getMonth(), d.getDate());
        ds.setPatient(new Patient(mh.patient_name, new PersonIdentifier(mh.patient_id), null));
        ds.setModality("PET");
        ds.setExamIndex(mh.study_name);
        ds.setExamOrientation("");
        c = Calendar.getInstance();
        // The value is multiplied as long to get milliseconds. Date.getYear counts years from
        // 1900, hence the +1900. With the default zone at UTC, a value of 86400 gives 2 January
        // 1970. The calendar keeps the current time of day, because only year, month and day are
        // set.
        d = new Date(1000 * (long) mh.scan_start_time);
        c.set(d.getYear() + 1900, d.getMonth(), d.getDate());
        System_Out_Display.addMsg("cti.importmanager : acquisition date is " + mh.scan_start_time + " " + d.toString() + " " + c.toString());
        ds.setAcquisitionDate(c);
        return ds;
    }


    /**
     * Works through entries 1 onward, always taking index 1 and removing it afterwards, until only
     * the link entry at index 0 remains. It returns false when an entry has recordNumber 0 or when
     * no sub header can be read, which also stops loadCTI's loop.
     */
    public boolean handleThisDictionnary(dicomStudy ds, int fileType) {
        DictEntry current = null;
        while (dictEntryVect.size() > 1) {
            current = (DictEntry) dictEntryVect.elementAt(1);
            if (current.recordNumber == 0)
                return false;
            try {
                // Record numbers start at 1, so record 3 is at offset 1024. A failed seek is only
                // logged, and the read then happens at the current position.
                raf.seek((current.recordNumber - 1) * 512);
            } catch (Exception e) {
                System_Out_Display.addSaveError("Exception in handle this Dictionary " + e.toString());
            }
            // Reading the sub header leaves raf positioned at the pixel data, so the image reads
            // below need no seek.
            ImageSubHeader ish = loadSubHeaderImage();
            ishFirst = ish;
            if (LOGGER.isDebugEnabled()) {
                System_Out_Display.addSaveMsg("tm.om.cto.IM.Handle this dict. " + fileType);
                ish.dump();
            }
            if (ish == null)
                return false;
            if (saveAModifiedCopy)
                saveSubHeaderImage(ish);
            // File type 2 holds one image per record, and types 7 and 9 hold a volume of
            // z_dimension slices. For any other type the sub header is read and the entry is
            // consumed, but no slice is added.
            if (fileType == 2) {
                dicomImage di = loadImage16(ish.x_dimension, ish.y_dimension);
                if (di != null) {
                    createPseudoDicomHeader(di, ish);

                    ds.addThisSliceToStudy(di);
                    if (dil != null && ish.z_dimension > 0) {
                        // Integer percentage over the total slice count. For example, 10 slices
                        // with z_dimension 40 gives 25. The z_dimension > 0 guard avoids a
                        // division by zero.
                        dil.framePercentageChanged((ds.getNbSlices() * 100) / ish.z_dimension);
                    }
                }
            } else if ((fileType == 7) || (fileType == 9)) {
                dicomImage[] dii = loadVolume16(ish.x_dimension, ish.y_dimension, ish.z_dimension);
                if (dii != null) {
                    System_Out_Display.addMsg("cti.im. handleThisDic.loadVolume16 " + dii.length);
                    for (int i = 0; i < dii.length; i++) {
                        createPseudoDicomHeader(dii[i], ish);
                        if (dil != null) {
                            // Reports progress before each slice is added. For example, slice 10
                            // of 47 gives 1000/47 = 21, so 100 is never reached inside this loop.
                            dil.framePercentageChanged((i * 100) / dii.length);
                        }
                        ds.addThisSliceToStudy(dii[i]);
                        System_Out_Display.addMsg("cti.im.handleThisDic." + i + " " + dii.length + " " + ds.data.size());
                    }
                }

            }

            // Removing index 1 moves the next data entry into that position for the next pass.
            dictEntryVect.removeElementAt(1);
        }
        return true;
    }


    /**
     * Builds a small DICOM header from the CTI main header and sub header, so the rest of the
     * application can read sizes, spacing and patient fields as it would from a DICOM file. It
     * always returns true.
     */
    public boolean createPseudoDicomHeader(dicomImage di, ImageSubHeader ish) {
        dicomHeader dh = new dicomHeader();
        dicomTLV w = new dicomTLV();
        // (0028,0011) Columns
        w.createFromShort(2621457, ish.x_dimension);
        dh.addATLV(w);

        w = new dicomTLV();
        // (0028,0010) Rows
        w.createFromShort(2621456, ish.y_dimension);
        dh.addATLV(w);

        w = new dicomTLV();
        // (0010,0010) Patient name
        w.createFromString(1048592, mh.patient_name);
        dh.addATLV(w);

        w = new dicomTLV();
        // (0010,0020) Patient ID
        w.createFromString(1048608, mh.patient_id);
        dh.addATLV(w);

        w = new dicomTLV();
        // (0028,0030) Pixel spacing, cm to mm
        w.createFromString(2621488, ish.x_pixel_size * 10 + "\\" + 10 * ish.y_pixel_size);
        dh.addATLV(w);

        w = new dicomTLV();
        // (0018,0088) Spacing between slices, cm to mm
        w.createFromString(1573000, String.valueOf(10 * ish.z_pixel_size));
        dh.addATLV(w);
        
        w = new dicomTLV();
        // (0008,0080) Institution name
        w.createFromString(524416, mh.facility_name);
        dh.addATLV(w);

        w = new dicomTLV();
        // (0028,1053) Rescale slope
        w.createFromString(2625619, String.valueOf(ish.scale_factor));
        dh.addATLV(w);

        w = new dicomTLV();
        // (0010,1030) Patient weight
        w.createFromString(1052720, String.valueOf(mh.patient_weight));
        dh.addATLV(w);
        
        // The header replaces any header already set on the image.
        di.setDicomHeader(dh);

        return true;
    }


    /**
     * Closes only the input file; saveRAF is not touched here.
     */
    public boolean closeStream() {
        try {
            raf.close();
        } catch (Exception e) {
            System_Out_Display.addMsg("impossible to close stream " + e.toString());
            return false;
        }
        return true;
    } // closeStream


    /**
     * Reads a few fields without parsing the whole header. By the byte layout of loadMainHeader,
     * patient_name starts at offset 182 (after 182 bytes of earlier fields) and facility_name at
     * 332. The facility name is what gets stored as the manufacturer.
     */
    public boolean extractMainItems(ctiFile cti) {
        try {
            raf.seek(182L);
            String patientName = readChars(32);
            if (MedicalFile.isLegalPatientName(patientName)) {
                cti.setPatientName(patientName);
            }
            raf.seek(332L);
            String manufacturer = readChars(20);
            if (MedicalFile.isLegalManufacturer(manufacturer)) {
                cti.setManufacturer(manufacturer);
            }
            // The seek below leaves the position at 1028, four bytes past the main header and
            // first dictionary blocks, which are 512 bytes each.
            cti.setModality("CTI");
            //On se positionne en 1028
            raf.seek(1028L);
            return true;
        } catch (Exception e) {
            System_Out_Display.addSaveError("Impossible to extract mai itmes from CTI " + e.toString());
            return false;
        }
    }


    /**
     * Reads one value at an absolute offset and returns it as text; the type name is compared
     * case-insensitively. An unknown type or a read error gives "". A failed seek is only logged,
     * so the read then happens from the current position. For example, (182, 32, "String") returns
     * the patient name.
     */
    public String getStringFromCti(int pos, int length, String type) {
        String value = "";
        seek(pos);
        try {
            if (type.toLowerCase().compareTo("string") == 0)
                value = readChars(length);
            if (type.toLowerCase().compareTo("float") == 0)
                value = String.valueOf(readFloat());
            if (type.toLowerCase().compareTo("int") == 0)
                value = String.valueOf(readInt());
            if (type.toLowerCase().compareTo("short") == 0)
                value = String.valueOf(readShort());
        } catch (Exception e) {
            System_Out_Display.addSaveError("exception in getStringFromCti " + e.toString());
        }

        // Exactly one of the branches above can match, so the value comes from at most one read.
        return value;
    }


    /**
     * Returns the path given to the constructor, whether or not the file opened.
     */
    public String getNameOfTheCtiFile() {
        return nameOfTheCtiFile;
    }
}
