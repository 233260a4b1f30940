/*
 * Holds the key/value pairs read from a Sunraster header text file and answers lookups with "" for
 * missing keys. Patient name and acquisition date are built from fixed keys.
 */
package telvetro.entity.tmas.sunraster;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Calendar;
import java.util.Properties;
import java.util.StringTokenizer;

import lorratec.entity.tmas.RoughInfo;
import lorratec.util.System_Out_Display;

/*
 *  Key/value information read from a sunraster header file
 *  (lines of the form key:=value).
 */



public class SunrasterRoughInfo extends RoughInfo {

/**
 * Keys are stored as found before ":=", while values are trimmed.
 */
Properties information = null;

public SunrasterRoughInfo() {
	super(telvetro.entity.tmas.dicom.CreateADocument.class);
	information = new Properties();
}

public SunrasterRoughInfo(String st) {
	super(telvetro.entity.tmas.dicom.CreateADocument.class);
	information = new Properties();
  readFrom(st);
}
/**
@param coded : the filename containing the desired information
*/
public boolean readFrom(String coded){

  // The real name is recorded before opening, so it is kept even when reading fails.
  setRealName(coded);

  BufferedReader br = null; 
  String temp = null;
  int splitPos = -1;
  try {
    br = new BufferedReader(new FileReader(coded));
    while (br.ready()){
      temp = br.readLine();
     // Lines are split at the first ":=". "Last name := X" stores key "Last name " with its
     // trailing space, which a lookup of "Last name" will not find.
     splitPos = temp.indexOf(":=");  
      
      if (splitPos != -1){

        information.put(temp.substring(0,splitPos),temp.substring(splitPos+2,temp.length()).trim());
      }
      else
        System_Out_Display.addSaveError("SRI : can not read param" + temp + " ");
    }
    br.close();
    return true;
  }
  catch (Exception e)
	{
		System_Out_Display.addSaveError("SunrasterRoughInfo : Impossible to read " + coded + " " + e.toString());
		// If opening the file failed, br is still null; the resulting exception on close is caught
		// and logged.
		try {
			br.close();
		} catch (Exception f){
			System_Out_Display.addSaveError("SunrasterRoughInfo : impossible to close file in error " + f.toString());
		}
		return false;
  }
}

/**
returns the value of key if existing, "" otherwise...
@param key : string representing the value of the key requested...
@return String : the value of the element or an empty string if not up to date...
*/
@Override
public String getValue(String key){
  String val = information.getProperty(key);
  if (val == null)
    val = "";
  return val;
}

@Override
public void dump(){
  information.list(System.out);
}

/**
 * Both tokenizers split on "/" and ":". Date tokens 5 and 3 plus a year set day 5 and Calendar
 * month 2, because the month is made zero-based. Missing parts stay 0, and milliseconds keep the
 * current time's value. A non-numeric token is logged, and the current time is returned unchanged.
 */
public Calendar getAcquisitionDate(){
  // date is day/month/year, time is hour:min:sec
  Calendar d = Calendar.getInstance();
  try {
  StringTokenizer date = new StringTokenizer(getValue("Date of file"),"/:");
  StringTokenizer time = new StringTokenizer(getValue("Time of file"),"/:");
  int day = 0,month = 0,year = 0,hour = 0, min = 0, sec = 0;

  if (date != null){
    if (date.hasMoreTokens())          
	  day = Integer.valueOf(date.nextToken()).intValue();	
    if (date.hasMoreTokens())          
	  month = Integer.valueOf(date.nextToken()).intValue() - 1;	
    if (date.hasMoreTokens())          
	  year = Integer.valueOf(date.nextToken()).intValue();	

  }

  if (time != null){
    if (time.hasMoreTokens())          
	  hour = Integer.valueOf(time.nextToken()).intValue();	
    if (time.hasMoreTokens())          
	  min = Integer.valueOf(time.nextToken()).intValue();	
    if (time.hasMoreTokens())          
	  sec = Integer.valueOf(time.nextToken()).intValue();	
  }


  d.set(year,month,day,hour,min,sec);
  }
  catch (Exception e){
    System_Out_Display.addSaveError("SunrasterRI : impossible to get acq. date " + e.toString());
  }

  return d;
}

@Override
public String getPatientName(){
  String name = null;
  
  // A missing part reads as "", so a header with no names gives a single space.
  name = getValue("Last name") + 
                          " " + 
         getValue("First name");
  
  return name;
}


}
