/*
 * Decodes a list of Sunraster rough infos into one study. For each entry it finds the image file
 * from the header's name, decodes it, gives it a small pseudo header taken from the header's
 * key/value pairs, and adds it as a slice. Study-level fields come afterwards from the first entry
 * and fixed values, followed by numbers and uids. closeStream holds no stream and only returns
 * true.
 */
package telvetro.entity.tmas.sunraster;

import java.util.Calendar;
import java.util.Vector;

import lorratec.db.Patient;
import lorratec.entity.tmas.RoughInfo;
import lorratec.om.DicomImageLoader;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;
import lorratec.util.System_Out_Display;

import telvetro.entity.tmas.coloredImage.ImportColoredImage;

public class ImportSunraster{
	
	/**
	 * An optional progress receiver; when null, no progress is reported.
	 */
	DicomImageLoader dil = null;
	Vector roughs = null; 
	/**
	 * When true, each header name goes through checkFileName to reach its image file.
	 */
	boolean convertFlag = false;
	String imageExtension = null; 

public ImportSunraster(Vector rou,boolean convertF,String imageExt){
 roughs = rou;
 convertFlag = convertF;
 imageExtension = imageExt;
}

public void setDicomImageLoader(DicomImageLoader di){
  dil = di;
}

public dicomStudy loadSunRaster(){
  return loadSunRaster(null);
}

public dicomStudy loadSunRaster(dicomStudy ds){

	  // A null study is replaced by a fresh one, which is how the no-argument overload works.
	  if (ds == null){
	    ds = new dicomStudy();
	  }
	  System.out.println(" load Sun Raster " + ds.toString());
	  String name = null; 
	  dicomImage di = null;
	  for (int i = 0;i < roughs.size();i++){
	    name = ((SunrasterRoughInfo)roughs.elementAt(i)).getRealName();
	    
	    if (convertFlag)
		   name = checkFileName(name);
		
	    // The size is logged only for a file that decoded.
	    di = ImportColoredImage.uncodeThisSunraster(name);
	    // A file that fails to decode adds no slice, but the progress report still moves on.
	    if (di != null){
	     System_Out_Display.addMsg("importSunRaster load the file " + name + 
		 " " + di.getWidth() + " " + di.getHeight());
	    	createPseudoDicomHeader(di,(SunrasterRoughInfo)roughs.elementAt(i));
	      ds.addThisSliceToStudy(di);
	      
	    } 
	    if (dil != null){
	      // Progress uses i before the file counts as done, so four files report 0, 25, 50 and 75,
	      // and 100 is never sent here.
	      dil.slicePercentageChanged((i*100)/roughs.size());
	    }
	  }

	    System_Out_Display.addMsg("importSunRaster file loaded ");
	  
	  
	  // set all the non dicom caratteristics
	  
	  
	  ds.computeHW();
	  System_Out_Display.addMsg("importSunRaster file loaded HW ");
	  // The list must hold at least one SunrasterRoughInfo; an empty vector makes elementAt(0)
	  // throw.
	  SunrasterRoughInfo refinfo = (SunrasterRoughInfo)roughs.elementAt(0);
	  ds.setPatient(new Patient(refinfo.getPatientName(),refinfo.getPrimaryId(),null));
	  	  // Modality, exam index and orientation are fixed values, whatever the files contain.
	  	  ds.setModality("NM");
	  ds.setExamIndex("unknown");
	  ds.setExamOrientation("");
	  System_Out_Display.addMsg("importSunRaster file loaded bef date ");
	  Calendar cc= refinfo.getAcquisitionDate();
	  ds.setAcquisitionDate(cc);
	  System_Out_Display.addMsg("importSunRaster file loaded after date " + ds.toString());
	  
	  ds.createDicomNumbersAndUids(null);
	  
	  return ds;
	
	}

	/**
	 * Builds a header of five entries: the two dimension sizes as shorts, "Last,First" as one
	 * string, the D.O.B. value, and the fixed text "NM Static". A missing or non-numeric size
	 * throws NumberFormatException out to the caller.
	 */
	public static boolean createPseudoDicomHeader(dicomImage di,RoughInfo ish){
	  
	  dicomHeader dh = new dicomHeader();
	  dicomTLV w = new dicomTLV();
	  // Integer.decode also reads hex and octal, so "010" gives 8 and not 10, and values above
	  // 32767 wrap when cast to short.
	  w.createFromShort(2621457,(short)(Integer.decode(ish.getValue("Size of dimension[2]"))).intValue());
	  dh.addATLV(w);
	  w = new dicomTLV();
	  w.createFromShort(2621456,(short)(Integer.decode(ish.getValue("Size of dimension[1]"))).intValue());
	  dh.addATLV(w);
	  w = new dicomTLV();
	  // Missing name keys give "", so an empty header yields just ",".
	  w.createFromString(1048592,ish.getValue("Last name") + 
											   "," + 
											   ish.getValue("First name"));	  
	  dh.addATLV(w);
	  w = new dicomTLV();
	  w.createFromString(1048624,ish.getValue("D.O.B."));
	  dh.addATLV(w);
	  w = new dicomTLV();
	  w.createFromString(524416,"NM Static");
	  
	  
	  dh.addATLV(w);
	  di.setDicomHeader(dh);
	  return true;
	}


/**
 * Swaps the extension of the base name for the image extension, so "a.b.hdr" becomes "a.b.rs".
 */
public String checkFileName(String temp){
  int pos = 0;
  String dest = null;
  if (temp != null){
    // A dot counts only if it comes after the last slash or backslash, so "dir.v2/scan" has no
    // extension and becomes "dir.v2/scan.rs"; null input returns null.
    pos = temp.lastIndexOf('.');
    if (pos < Math.max(temp.lastIndexOf('/'),temp.lastIndexOf('\\')))
      pos = -1;
    if (pos == -1)
      															// file name without extension
      pos = temp.length();
      
    if (pos != -1)
      dest = temp.substring(0,pos) + "." + imageExtension; 
  }
  return dest;
}

public boolean closeStream(){
  return true;
}

}
