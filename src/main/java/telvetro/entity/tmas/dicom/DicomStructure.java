package telvetro.entity.tmas.dicom;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.entity.tmas.DocCtx;
import lorratec.entity.tmas.Folder;
import lorratec.entity.tmas.FolderInfo;
import lorratec.entity.tmas.RoughInfo;
import lorratec.entity.tmas.interfaces.ASDBMain;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomTLV;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.System_Out_Display;
import lorratec.util.triple;

public class DicomStructure extends lorratec.entity.tmas.Structure {

	final static String creatorExtensionName = "telvetro.entity.tmas.dicom.CreateADocument";
	
	/** The statuses of the different levels 0 for a folder 1 for an element	 */
	private Vector 	levelStatus		= null;
    
    /**
     * Holds at most one file: testAndCreate clears it before caching a new path, so only repeated
     * calls for the same file hit it. A null value means the file was already found not to be a
     * valid DICOM file. Static, so shared by every DicomStructure instance.
     */
    private static Map<String, dicomFileManager> loadedDicomFileManagerCache = new HashMap<>();

	/** 
	 * Default constructor. All members are initialised.  
	 */	
	public DicomStructure() {
		super();
		matching		= new Vector();
		levelDescVect	= new Vector();
		levelStatus		= new Vector();
	}
	

	
	/** 
	 * Load the writer directives from a file.
	 * @param  filename The name of the file containing the writer description file
	 * @return True if the parameters are correctly set - false otherwise
	*/
	@Override
    public boolean loadFromFile(String filename){

    	DataInputStream 	inFileSpec 		= null 	;
    	
    	try {
    		inFileSpec = new DataInputStream(
							new BufferedInputStream(
								new SentinelFileInputStream(filename), 128)
            );
        }
		catch(FileNotFoundException e) {
			System_Out_Display.addSaveError("Impossible to open " +
                      		lorratec.generic.thisLorratecApplication.getProperties("localCfgPath") + 
                      		java.io.File.separator + "dicom.spec" + e.toString());
			return false;
		}

		String n 	= null;
		boolean done	= false;

		while (done == false) {

			try {

				n = inFileSpec.readLine();

				if (n != null) {

					if(n.startsWith("MATCHING"))
						setMatching(n);
					else
						if(n.startsWith("LEVEL"))
							setLevel(n);
						else
							if(n.startsWith("PUT_AT_THE_END"))
								putAtTheEnd=true;
							else
								if(n.startsWith("EXTENSION_TO_IGNORE"))
									addExtensionToIgnore(n);
				}
				else
					done = true;
			} catch (Exception e) {
				done = true;
			}
		}
		
		try {	
			inFileSpec.close();
			return true;
		} catch(Exception e) {
			System_Out_Display.addSaveError("Impossible to open " +
                      		lorratec.generic.thisLorratecApplication.getProperties("localCfgPath") +
                      		java.io.File.separator + "dicom.spec" +  e.toString());
			return false;
		}
    }

	@Override
	public RoughInfo testAndCreate(String file) {
		
		try {
			// A cached entry answers the call without reopening the file; a null entry or a
			// non-matching dataset both return null.
			if(loadedDicomFileManagerCache.containsKey(file)) {
				dicomFileManager dicomfilemanager = loadedDicomFileManagerCache.get(file);
				if(dicomfilemanager==null || !isMatching(dicomfilemanager))
					return null;
				return createRoughInfoAndFolder(dicomfilemanager);
			}
			// Clear first, then store null before parsing, so a file whose parsing throws or is
			// invalid stays marked as non-DICOM on the next call.
			loadedDicomFileManagerCache.clear();
			loadedDicomFileManagerCache.put(file,null);
			dicomFileManager df = new dicomFileManager(file);
			if(!df.isValid()) // in cache => non dicom
				return null;
			loadedDicomFileManagerCache.put(file,df);
			if(isMatching(df)==false) // cached even when it does not match
				return null;
			return createRoughInfoAndFolder(df);
		}catch (Throwable e) {
			return null;
		}
	}
	
	
	public RoughInfo createRoughInfoAndFolder(dicomFileManager ds) {

		RoughInfo ri 	= createRoughInfo(ds);
		dicomTLV  l  	= null;

		if(ri==null)
        	return null;

		// One empty slot per level up to maxLevel, so a LEVEL line with level n can write index
		// n-1 even when levels are declared out of order.
		for(int j=0;j<maxLevel;j++)
			ri.getFolderDescription().addElement("");


		LevelDescriptor ld 		= null;
		String			current	= null;

		for(int i=0;i<levelDescVect.size();i++) {

			ld		= (LevelDescriptor)(levelDescVect.elementAt(i));

            // Group and subgroup go through Integer.decode, so both decimal and 0x-prefixed hex
            // are accepted, e.g. "0x0010" gives 16.
            l		= ds.findATLV(Integer.decode(ld.getGroup().trim()).intValue(),
								  Integer.decode(ld.getSgroup().trim()).intValue());

            current	= (String)(ri.getFolderDescription().elementAt(ld.getLevel()-1));

            // Several descriptors may share a level; their parts are appended in declaration
            // order, each followed by a space, e.g. pre "[", value "DOE", post "]" gives "[DOE] ".
            current	= current + ld.getPre() +
							postProcessingName(l.getString(), ld.getConvert()) +
							ld.getPost() + " ";

            ri.getFolderDescription().setElementAt(current,ld.getLevel()-1);
		}

		return ri;
	}

	
	/**
	 * Compare all the matching tlv with their corresponding value.
	 * In case one of them is not equal to its matching value  it returns false.
	 * @param ds The the dataset
	 */ 
	public boolean isMatching(dicomFileManager ds) {

		dicomTLV 	t 		= null;
		Vector 		val 	= null;
		boolean 	res		= false;
        String 		group 	= null;
        String 		sgroup 	= null;

		// Every MATCHING rule must hold (AND), while within one rule any listed value is enough
		// (OR). With no rules every dataset matches.
		for(int i=0;i<matching.size();i++) {

			val 		= (Vector)(((triple)(matching.elementAt(i))).getThird());

			group		= (String)(((triple)(matching.elementAt(i))).getFirst());

			sgroup		= (String)(((triple)(matching.elementAt(i))).getSecond());

        	t = ds.findATLV(Integer.decode(group.trim()).intValue(),
						 	Integer.decode(sgroup.trim()).intValue());

			res	= false;

			// Loops throught all values which match
			for(int j=0;j<val.size();j++) {

				// Comparison is exact and case-sensitive against the tag's string value.
				if(((String)val.elementAt(j)).compareTo(t.getString())==0) {

					res=true;
					break;
				}
			}

			// Returns false if nothing has been found
			if(res==false)
				return false;
		}

        return true;
    }
	
	/** Constructs a rough info from a dicom file.
	 *           @param file The dicom file to interpret
	 *           @return The rough information related to the file
	 */
    public RoughInfo createRoughInfo(String file) {

		dicomFileManager dfm 	= new dicomFileManager(file	);
        return createRoughInfo(dfm);
    }

    /** Constructs a rough info from a dicom ds.
	 *           @param dfm The dicom ds to interpret
	 *           @return The rough info related to the dicom dataset
	 */
    public RoughInfo createRoughInfo(dicomFileManager dfm) {

		DicomRoughInfo ri = new DicomRoughInfo();

		try {

			Integer n = dfm.getInstanceNumber();
			// A missing instance number becomes 0, used both as descriptor and image number.
			int instanceNumber = (n!=null) ? n.intValue() : 0;
            ri.setPatientName				(dfm.getName()	);
            ri.setDescriptor				(""+instanceNumber			);
            ri.setModality					(dfm.getModality()			);
            ri.setSliceLocation				(dfm.getSliceLocation()		);
            ri.setImagePosition				(dfm.getImagePosition()	);
            ri.setImageOrientation			(dfm.getImageOrientation());
			ri.setSeriesInstanceUID			(dfm.getSeriesIUID()		);
			ri.setInstanceNumber			(n							);

			ri.setRealName(dfm.getDicomName());

			// The date is the file's last-modified time in milliseconds, stored as text.
			ri.setDate(String.valueOf(new File(dfm.getDicomName()).lastModified()));

			ri.setNumberOfInternalImages(dfm.getNumberOfInternalFrames());

		    // Failures here only leave sequence and acquisition numbers unset; the rough info is
		    // still returned.
		    try {
		    	int number = 0;
		    	/* Just to be sure it is a number and not a "string" */
			   	String seq = dfm.getSequence();
			   	// An empty value stays 0; a non-numeric one throws and is logged.
			   	if(!seq.isEmpty())
			      	number = Integer.valueOf(seq );
		    	ri.setSequenceNumber(number);
	    	
		       	number = 0;
			   	String acq =  dfm.getAcquisitionNumber();
			   	if(!acq.isEmpty())
			   	 	number = Integer.valueOf(acq);
		    	ri.setAcquisitionNumber(number); 
		    	/* Instance is already an int */
		    	ri.setImageNumber(instanceNumber);
		    } catch(Exception f) {
				System_Out_Display.addSaveError( "createRoughInfo2 (acq. numbers) (" + dfm.getDicomName() +  ") " + f.toString());
		    }
		    return ri;
		}
		catch(Exception e) {
			System_Out_Display.addSaveError( "createRoughInfo2 (" + dfm.getDicomName() +  ") " + e.toString());
		}

		return null;
    }

    @Override
    public boolean createHierarchy(RoughInfo ri, Vector Folders, ASDBMain asdb) {
		return createHierarchy(ri, Folders,asdb, new Vector()/* just an empty list*/);
    }
    
	/**
	 * Finds or creates the folder path described by ri and adds ri to the last folder.
	 * Folders listed in notToFollow are skipped.
	 * @param ri            		The RoughInfo holding the folder description
	 * @param Folders        	 	The top level folders
	 * @param asdb        	     	Receives the new top level folders
	 * @param notToFollow        	Folders that must not be reused
	 * @return  True
	 */ 
    public boolean createHierarchy(RoughInfo ri, Vector Folders, ASDBMain asdb, Vector notToFollow) {

		Vector current = Folders;
		boolean res=false;
        Folder lastFolder = null;
        boolean deadLink = false;
        int t = 0;

		for(int i=0;i<ri.getFolderDescription().size();i++) {

			res=false;

			// Locks the folder list being scanned, since other threads may add folders to it.
			synchronized(current) {

	            for(int j=0;j<current.size();j++) {

	            	deadLink = false;
	            	for (t=0; t<notToFollow.size(); t++) 
	            		if (current.elementAt(j) == notToFollow.elementAt(t)) deadLink = true;
	            	
		            // Folders already marked ready to go and folders in notToFollow are never
		            // reused, so a new sibling is created instead.
		            if ((!deadLink) & !((Folder)current.elementAt(j)).isReadyToGo())
						if(ri.getFolderDescription().elementAt(i).
			               compareTo(((Folder)current.elementAt(j)).getFolderInfo().getName())==0) {
			                   res=true;
			                   lastFolder = (Folder)current.elementAt(j);
			                   current = lastFolder.getRefFolder();
				               break;
				}
			} // end for on current
		} // end synchronise
			
			if(!res) {
				// a new folder must be added

				if (lastFolder!=null && !lastFolder.canANewSubFolderBeAdded()) {
					notToFollow.addElement(lastFolder);
					return createHierarchy(ri,Folders,asdb,notToFollow);
				}

					Folder tem = new Folder();
					// FolderInfo gets the zero-based index, while the structure type is looked up
					// with the one-based level.
					FolderInfo fi = new FolderInfo(	i,
						getStructureTypeForThisLevel(i + 1),
						ri.getFolderDescription().elementAt(i));

					tem.setFolderInfo(fi);

					if (lastFolder!=null)
						lastFolder.addASubFolder(tem);
					else
						asdb.addFolder(tem);
	                current = tem.getRefFolder();
	                lastFolder = tem;

					// 0: document context level
					if(fi.getStructureType()==0) {

						createTheDocContext(ri,tem);
						createTheFolderManager(ri,tem);
					}

					// 1: element context level
					if(fi.getStructureType()==1) {

						createTheElementContext(ri,tem);
					}
			}
		}

		// Assumes the folder description has at least one level; with none lastFolder stays null.
		lastFolder.setCreatorExtension(creatorExtensionName);
		lastFolder.addARoughInfo(ri);
		return true;
    }

    
	/**  
	 * Translates the string format to the object format
	 * @param name The name of the matching parameter
	 * @return returns false in case of failure
	 */ 
	@Override
	public boolean setMatching(String name) {

		// Fields are tab-separated: MATCHING, operator, group, subgroup, then values (EQUALS) or a
		// file name (ISIN).
		StringTokenizer st 	= new StringTokenizer(name,"\t");

		if(st.nextToken().trim().compareTo("MATCHING")!=0) {
			System_Out_Display.addSaveError("DicomStructure Matching : Error in receiver coding " + name);
			return false;
		}

		try {

			Vector		v;
			String		g;
			String		sg;
			String		stt	= st.nextToken();

			triple	t;

			if(stt.trim().compareTo("EQUALS")==0) {

				g	= st.nextToken();
				sg	= st.nextToken();
				v	= new Vector();

				while(st.hasMoreTokens())
					v.addElement(st.nextToken());

				t = new triple(g,sg,v);
				matching.addElement(t);
			}
			else
				if(stt.trim().compareTo("ISIN")==0) {

	        		g		= st.nextToken();
					sg		= st.nextToken();
					// ISIN reads its allowed values from a file; if that yields null the rule is
					// silently dropped and true is still returned.
					Vector ve = DocCtx.putAFileInVector(st.nextToken());

					if(ve!=null) {

	    		    	t = new triple(g,sg,ve);
    		    		matching.addElement(t);
    		    	}
    		    }

            return true;

		} catch(Exception e) {

			System_Out_Display.addSaveError("DicomStructure error matching end : Error in receiver coding " + name + " " + e.toString());
    	    return false;
       	}
       }


	/**
	 * Set a level from a string written in a file to the format defined in the LevelDescriptor class
	 * @param  name	   The description of the level
	 * @return False in case of failure, true otherwise
	 */ 
	@Override
	public boolean setLevel(String name) {

		StringTokenizer 	st = new StringTokenizer(name,"\t");
		LevelDescriptor		ld = new LevelDescriptor();

		if(st.nextToken().trim().compareTo("LEVEL")!=0) {
			System_Out_Display.addSaveError("DicomStructure error level : Error in receiver coding " + name);
			return false;
		}

		try {

			// Line format: LEVEL, level number (1-based), status, group, subgroup, then optional
			// prefix, suffix and conversion, each defaulting to "".
			ld.setLevel(Integer.valueOf(st.nextToken()));

	        // maxLevel grows to the highest level seen and decides how many slots each folder
	        // description gets.
	        maxLevel 	= java.lang.Math.max(ld.getLevel(), maxLevel);

			setTheStatus(ld.getLevel(),st.nextToken());

			ld.setGroup(st.nextToken());
			ld.setSgroup(st.nextToken());

			if(st.hasMoreTokens()) ld.setPre(st.nextToken());  else ld.setPre("");
			if(st.hasMoreTokens()) ld.setPost(st.nextToken()); else ld.setPost("");
			if(st.hasMoreTokens()) ld.setConvert(st.nextToken());  else ld.setConvert("");

			levelDescVect.addElement(ld);

        } catch(Exception e)  {
	          System_Out_Display.addSaveError("DicomStructure error level end : Error in receiver coding " + name);
    	      return false;
       	}
       	return true;
	}
}
