/*
 * Reads Sun raster image files named by a list of rough infos into a dicomStudy. loadSunRaster
 * decodes each file with uncodeThisSunraster, which parses the big-endian header, the optional
 * colour map and 8 or 16 bit pixels. It gives each slice a pseudo DICOM header and reports
 * progress to the loader, if one was set beforehand through setDicomImageLoader. Finally it sets
 * patient, modality and acquisition date from the first rough info. When the convert flag is set,
 * each file name's extension is replaced before reading.
 */
package telvetro.entity.tmas.coloredImage;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;

import lorratec.db.Patient;
import lorratec.om.DicomImageLoader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.mammo.factory.DicomImageFactory;
import lorratec.util.SentinelRandomAccessFile;
import lorratec.util.System_Out_Display;

import telvetro.entity.tmas.sunraster.ImportSunraster;

public class ImportColoredImage{

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    DicomImageLoader dil=null;
	List<ColoredImageRoughInfo> roughs=null;

    boolean convertFlag=false;
    String imageExtension=null;

    public ImportColoredImage(List<ColoredImageRoughInfo> rou,boolean convertF, String imageExt){
        roughs=rou;
        convertFlag=convertF;
        imageExtension=imageExt;
    }

    public void setDicomImageLoader(DicomImageLoader di){
        dil=di;
    }


	/** loads and returns a new dicomStudy from Sunraster files
	 */
  public dicomStudy loadSunRaster(){
   return loadSunRaster(null);
  }

  /** loads Sunraster files into the given dicomStudy, or a new one if null
	*/
  public dicomStudy loadSunRaster(dicomStudy ds){
    if(ds==null) ds=new dicomStudy();
 LOGGER.info(" load Sun Raster "+ds.toString());
	String name=null;
	dicomImage di=null;
	for(int i=0;i<roughs.size();i++){
		name=roughs.get(i).getRealName();
      // With conversion on, the renamed file is read, e.g. scan.ras with extension png becomes
      // scan.png.
      if(convertFlag) name=checkFileName(name);
	  di=uncodeThisSunraster(name);
      	// Files that fail to decode are skipped, and progress is still reported.
      	if(di!=null){
      		System_Out_Display.addMsg("importSunRaster load the file "+name+" "+di.getWidth()+" "+di.getHeight());
			ImportSunraster.createPseudoDicomHeader(di,roughs.get(i));
	  		ds.addThisSliceToStudy(di);
		}
        // Progress is computed before the file counts as done: with 4 files it reports 0, 25, 50
        // and 75.
        if(dil!=null) dil.slicePercentageChanged(i*100/roughs.size());
	}
    System_Out_Display.addMsg("importSunRaster file loaded ");
	ds.computeHW();
    System_Out_Display.addMsg("importSunRaster file loaded HW ");
	// The first rough info supplies patient and date for the whole study, so an empty list throws
	// IndexOutOfBoundsException here.
	ColoredImageRoughInfo refinfo=roughs.get(0);
	ds.setPatient(new Patient(refinfo.getPatientName(),refinfo.getPrimaryId(),null));
	ds.setModality("NM");
	ds.setExamIndex("unknown");
	ds.setExamOrientation("");
    System_Out_Display.addMsg("importSunRaster file loaded bef date ");
	Calendar cc=refinfo.getAcquisitionDate();
	ds.setAcquisitionDate(cc);
    System_Out_Display.addMsg("importSunRaster file loaded after date "+ds.toString());
	return ds;
  }

	/** returns a new dicomImage from a Sunraster
	 */
	public  static dicomImage uncodeThisSunraster(String file){
		RandomAccessFile raf=null;
		try{
			int mapType,mapLength;
			byte[] red,green,blue;
			dicomImage di=null;

			raf=new SentinelRandomAccessFile(file,"r");
			// The header is eight big-endian ints: magic, width, height, depth, two skipped
			// fields, map type and map length; magic is only logged.
			int magic=readInt(raf);
			int width=readInt(raf);
			int height=readInt(raf);
			int depth=readInt(raf);
			LOGGER.info("read "+magic+" "+width+" "+height+" "+depth);

			long fileLength=raf.length();
			// Rejects non-positive dimensions and pixel data larger than the file; the product is
			// computed in long so it cannot overflow. For example, 512x512 at depth 16 needs
			// 524288 bytes.
			if(width<=0||height<=0||depth<=0
					||(long)width*(long)height*depth/8L>fileLength){
				throw new IOException("invalid raster dimensions "+width+"x"+height+"x"+depth);
			}

			// skip the two next header fields
			readInt(raf);
			readInt(raf);
			mapType=readInt(raf);
			mapLength=readInt(raf);
			// The colour map must fit in the bytes left after the header.
			if(mapLength<0||mapLength>fileLength-raf.getFilePointer()){
				throw new IOException("invalid raster color map length "+mapLength);
			}

			di=DicomImageFactory.getInstance().getDicomImage(width, height, depth);
			// Map type 1 holds red, green and blue planes of mapLength/3 bytes each, e.g. 768
			// gives 256 entries; at most 256 go into the 8-bit IndexColorModel. Any other map is
			// skipped.
			if(mapType==1){
				red=new byte[mapLength/3];
				raf.read(red);
				green=new byte[mapLength/3];
				raf.read(green);
				blue=new byte[mapLength/3];
				raf.read(blue);
				IndexColorModel icm=new IndexColorModel(8,Math.min(256,mapLength/3),red,green,blue);
    			di.setColorModel(icm);
			}
			else raf.skipBytes(mapLength);

			// Depth 8 is read straight into the pixel buffer; depth 16 is read as big-endian byte
			// pairs, so bytes 0x01 0x02 give 258. Other depths leave the pixels unread.
			if(depth==8){
				byte[] temp=di.getPixelsByte();
				raf.read(temp);
			}
			else if(depth==16){
				short[] temp=di.getPixelsShort();
                byte[] temp2=new byte[width*height*2];
                raf.read(temp2);
				for(int y=0;y<temp.length;y++){
					temp[y]=(short)(((temp2[2*y]&0xff)<<8)+(temp2[2*y+1]&0xff));
				}
			}
			raf.close();
			di.fix();
			return di;
		}catch(Exception e) {
			// Any failure logs, closes the file if it was opened, and returns null.
			System_Out_Display.addSaveError("Importsunraster.uncodeThisSunRaster: exception in closing file when erren in importSunraster "+e.toString());
			if(raf!=null){
				try{raf.close();}catch(Exception ce){}
			}
		}
		return null;
	}

	/** portable reading of an integer in a RandomAccessFile
	 */
  	public static int readInt(RandomAccessFile raf){
    	// Builds a big-endian int from 4 bytes, e.g. 00 00 02 00 gives 512; end of file or an
    	// exception gives 0.
    	int num=4;
    	byte[] temp=new byte[num];
    	int tem,i;
    	try{
      		if(raf.read(temp)!=-1){
        		tem=0;
        		for(i=0;i<4;i++){
          			tem+=(temp[i]&0xff)<<(8*(3-i));
        		}
        		return tem;
      		}
    	}catch(Exception e) {
      		System_Out_Display.addSaveError("ImportSunraster.readInt: exception in reading int (importSunRaster) "+e.toString());
      		return 0;
		}
    	return 0;
  	}






	/** if User selected convert file toward rgb both file names must be adjusted
	 */
  public String checkFileName(String temp){
	// Replaces the extension in the last path segment with imageExtension, or appends one: with
	// png, /a/img.tif gives /a/img.png and /a/b.c/img gives /a/b.c/img.png. A null name returns
	// null.
	int pos=0;
	String dest=null;
	if(temp!=null){
		pos=temp.lastIndexOf('.');
		if(pos<Math.max(temp.lastIndexOf('/'),temp.lastIndexOf('\\'))) pos=-1;
		// With no dot in the base name, the new extension is added after the whole name.
		if(pos==-1) pos=temp.length();

		if(pos!=-1) dest=temp.substring(0,pos)+ "."+imageExtension;
	}
	return dest;
  }




	/** closes the streams on files read
	@return true if ok
	*/
  public boolean closeStream(){
    // Closes nothing; uncodeThisSunraster closes each file itself.
    return true;
  }

}
