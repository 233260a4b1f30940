/*
 * Checks that DICOM headers survive a round trip through the header's own stream encoding and file
 * writing. For every file under an input directory, the header is read, serialized to bytes with
 * toStream, rebuilt with fromStream, written to a temporary file, and both files are dumped with
 * the external dcmdump tool. The dumps are compared line by line from the data set marker,
 * skipping pixel data and group length lines and tolerating a few known encoding differences.
 */
package lorratec.om.image;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import lorratec.runtime.ExitCode;
import lorratec.util.FileUtilities;
import lorratec.util.ProcessOutputStreamReader;

/**
 * Simple application testing encoding-decoding of DICOM data.
 * 
 */
public final class DicomHeaderComparison {

    private DicomHeaderComparison() {
        // Only static methods here
    }

    /**
     * With no arguments only the usage text is printed, and the process exits with the OK code.
     */
    public static void main(String[] args) {
        if ( (args == null) ||(args.length == 0 ) ) {
            System.out
                .println( "For all the DICOM files in the input directory and subdirectories, check if the header" );
            System.out
                .println( " is correctly read - compressed - decompressed - stored.\n" );
            System.out.println( "Parameters:" );
            System.out
                .println( "\tdcmdump=\"path to the DCMTK dcmdump.exe file\"" );
            System.out
                .println( "\tinputDir=\"path to the directory containing the DICOM files\"" );
            System.out.println( "\ttempDir=\"path to the temporary directory where the fiels will be temporarily exported\"" );
            System.out.println( "\t\t(Optional: if not specified, the user temp directory is used)" );
            System.out.println( "\nExample: XXX dcmdump=\"D:\\dicom\\dcmtk\\dcmdump.exe\" inputDir=\"D:\\dicom_db\\ok\"" );
            System.exit( ExitCode.OK.getExitCode() );
        }

        String dcmDumpExe = null;
        File inputDir = null;
        File tempDir = null;
        // Keys are matched ignoring case while values keep theirs; unknown arguments are ignored
        // and a repeated key keeps its last value.
        for ( String arg : args ) {
            if ( arg.toLowerCase().startsWith( "dcmdump=" ) ) {
                dcmDumpExe = arg.substring( "dcmdump=".length() );
            } else
            if ( arg.toLowerCase().startsWith( "inputdir=" ) ) {
                inputDir = new File( arg.substring( "inputdir=".length() ) );
            } else
            if ( arg.toLowerCase().startsWith( "tempdir=" ) ) {
                tempDir = new File( arg.substring( "tempdir=".length() ) );
            }
        }

        if ( ( dcmDumpExe == null ) || !new File( dcmDumpExe ).exists() ) {
            System.err
                .println( "DcmDump [" + dcmDumpExe + "] not specified or doesn't exist" );
            System.exit( ExitCode.UNDEFINED.getExitCode() );
        }

        if ( ( inputDir == null ) || !inputDir.exists()|| !inputDir.isDirectory()) {
            System.err.println( "Input directory must be defined and exist: ["
                + inputDir + "]" );
            System.exit( ExitCode.UNDEFINED.getExitCode() );
        }

        // An absent or unusable tempDir falls back to java.io.tmpdir instead of ending the run.
        if ( ( tempDir == null ) || !tempDir.exists() || !tempDir.isDirectory()) {
            tempDir = new File( System.getProperty( "java.io.tmpdir" ) );
            System.out.println("  Using ["+tempDir+"] as temporary directory.");
        }
        
        List<File> listofFiles = new ArrayList<File>();
        FileUtilities.findAllFiles( inputDir, listofFiles );
        System.out.println("Testing "+listofFiles.size()+" files");
        for ( File file : listofFiles ) {
            try{
	            System.out.print( "Testing [" + file + "] (" + (int)(file.length() / 1024)+" kB): " );
                // Every file is exported to the same file "a" in the temp directory; only
                // IOException is caught here, so such a failure is printed and the loop goes on
                // with the next file.
                testLoadSaveDicomHeader(file, new File( tempDir, "a" ),dcmDumpExe, true);
            } catch (IOException e) {
                System.err.println( "ERROR for [" + file + "]: "+e );
            }
        }
    }


    /**
     * Load the DCM file, encode-decode its header, save it in a temp file
     * and compare both files
     * 
     * @throws IOException
     */
    static boolean testLoadSaveDicomHeader(File inputDcmFile, File exportDcmFile,
        String dcmdump,boolean log)
        throws IOException {

        dicomFileManager dfm = new dicomFileManager( inputDcmFile, false );
        // With log set, main has already printed the file name on the current line, so only the
        // reason is added.
        if ( !dfm.isValid()) {
            if (log) System.err.println( "Not a DICOM file" );
            else System.err.println( "Not a DICOM file ["+inputDcmFile+ "]" );
            return false;
        }
        dicomHeader origDh = dfm.getDicomHeader();
        dicomHeader encDecDh = encodeDecode( origDh );
        try (FileOutputStream fos = new FileOutputStream( exportDcmFile )){
        	// The round-tripped header, not the original, is written, so any field lost by
        	// toStream or fromStream shows up as a dump difference.
        	encDecDh.writeToDicomFile( fos, DicomInstanceSaver.getValueRepresentationForImage( encDecDh ), 0, true );
        }
        boolean result = compareDicomFiles( inputDcmFile, exportDcmFile, dcmdump,log );
        // Deletion runs only after the comparison returns; an IOException from the dump skips it.
        exportDcmFile.delete();
        return result;
    }
 

    /**
     * Compare Dicom headers with DCMTK
     * 
     * @param f1 Input file compared file
     * @param f2 Exported file generated with lorratec
     * @param dcmdump Dcmtk executable (dcmdump)
     * @throws IOException 
     */
    public static boolean compareDicomFiles(File f1, File f2, String dcmdump,boolean log) throws IOException {
        List<String> output1 = getOutputOfCommand( new String[] { dcmdump,
            f1.getPath() } );
        List<String> output2 = getOutputOfCommand( new String[] { dcmdump,
            f2.getPath() } );

        // The file meta part printed before the "# Dicom-Data-Set" line is not compared; without
        // the marker both dumps are compared from their first line.
        int start1 = getLineOfDataSet( output1, "# Dicom-Data-Set" );
        int start2 = getLineOfDataSet( output2, "# Dicom-Data-Set" );
        int index1 = start1;
        int index2 = start2;
        // The loop stops when either dump runs out, so trailing lines of the longer dump are not
        // compared.
        while ( (index1 < output1.size())
            && (index2 < output2.size())) {
            // For a skipped line of the original dump, index2 is decremented here and incremented
            // below, so only index1 moves on. Example: original A, GenericGroupLength, B against
            // export A, B compares A with A, skips the group length line with index2 held at 1,
            // then compares B with B.
            if (output1.get(index1).startsWith("(7fe0,0010)")
            	||output1.get(index1).contains("GenericGroupLength")
            	||output1.get(index1).contains("PrivateGroupLength")) {
                //pixel data will be different, that's OK!
                //counter 2 is kept in place to reduce the offset
            	//group length will be randomly different
                index2--;
            } else{
            	if (!output1.get(index1).equals( output2.get( index2 ) )
            			&& !moreOrLessEqual(output1.get(index1),output2.get( index2 )) ) {
            		System.err.println( "Original and encoded-decoded DICOM headers "
            				+ "differ at line " + index1 + " (" + f1 + ")" );
            		// The report shows up to seven lines around the difference side by side,
            		// starred from the differing line on; positions outside a dump print as empty
            		// brackets, and the first difference ends the comparison.
            		int line2 = index2 - 3;
            		for ( int line1 = index1 - 3; line1 < index1 + 4; line1++, line2++ ) {
            			if ( (line2 >= index2 + 4 )
            					|| ( (line1 >= output1.size() ) && (line2 >= output2
            							.size() ) ) ) {
            				break;
            			}
            			System.err.println( ( line1 >= index1 ? "*" : " " ) + line1
            					+ ": ["
            					+ ( line1 >= 0 && line1 < output1.size() ? output1.get( line1 ) : "" )
            					+ "]\t["
            					+ ( line2 >= 0 && line2 < output2.size() ? output2.get( line2 ) : "" )
            					+ "]" );
            		}

            		return false;
            	}
            }
            index1++;
            index2++;
        }
        if(log)System.out.println( "DICOM header compare OK" );
        return true;
    }

    /**
     * Returns if both strings are equal or one string is equal,
     * except the text order length which are defined (T) or undefined (U) length
     */
    private static boolean moreOrLessEqual(String original, String modified){
    	if(original==null || modified==null){
    		return false;
    	}else{
    		// The common prefix length sets the split point for every tolerated case. Example:
    		// "(0008,1111) SQ (Sequence with undefined length #=1)" and the same line with
    		// "explicit length" share a prefix up to "with ", so the remainders start with those
    		// phrases and the lines count as equal.
    		int firstPosDiff=0;
    		while(firstPosDiff<Math.min(original.length(), modified.length()) &&
    				original.charAt(firstPosDiff)==modified.charAt(firstPosDiff)) firstPosDiff++;
    		if(original.substring(firstPosDiff).startsWith("undefined length") && modified.substring(firstPosDiff).startsWith("explicit length")){
    			return true;
            }if(original.substring(0, firstPosDiff).endsWith("ItemDelimitationItem")){
            	return true;
            }if(original.substring(0, firstPosDiff).endsWith("SequenceDelimitationItem")){
            	//It seems that sq without defined size are often replaced
            	//with a delimitation item with size 0.
            	return true;
            }if("(0040,0253) ".equals(original.substring(0, firstPosDiff)) && 
            		"CS".equals(original.substring(firstPosDiff,firstPosDiff+2)) && 
            		"SH".equals(modified.substring(firstPosDiff,firstPosDiff+2))){
            	return true;
            }else{
    			return false;
    		}
    	}
    }

    /**
     * returns the number of the line with the following first
     * characters.
     * 
     * @param list
     *            String list to check
     * @return Line number of the first occurrence of the string, 0 if not found
     */
    private static int getLineOfDataSet(List<String> list, String searchedString) {
        for ( int i = 0; i < list.size(); i++ ) {
            if ( ( list.get( i ) != null )
                    && ( list.get( i ).startsWith( searchedString ) ) ) { return i; }
        }
        // A return of 0 means either not found or a match on the first line; both start comparing
        // at the top.
        return 0;
    }

    private static List<String> getOutputOfCommand(String[] command)
        throws IOException {
        Process myProcess = Runtime.getRuntime().exec( command );
        final List<String> output = new ArrayList<String>();

        // A reader thread collects lines through the listener; the list is returned only after the
        // process ends and the thread is joined, and an interrupt returns whatever was collected.
        ProcessOutputStreamReader outputReader = new ProcessOutputStreamReader(
            "dcmdump", myProcess, false );
        outputReader
            .setListener( new ProcessOutputStreamReader.IProcessOutputStreamListener() {
                public void onNewLine(ProcessOutputStreamReader reader, String line) {
                    output.add( line );
                }
            } );

        outputReader.start();
        try {
            myProcess.waitFor();
            outputReader.join();
        } catch ( InterruptedException ex ) {
            // Nothing to do
        }
        return output;
    }

    /**
     * Load object, Save object and load it back into a new object. Return this
     * object.
     * 
     * @param inputDh
     *            Header to load from
     * @return From inputDh load object to save object, then save in byte array,
     *         then load back into new object outputDh.
     * @throws IOException
     */
    private static dicomHeader encodeDecode(dicomHeader inputDh)
        throws IOException {
        /* Save */
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Closing the ObjectOutputStream before toByteArray flushes its buffered data into the
        // byte array, so the encoded bytes are complete.
        ObjectOutputStream oos = new ObjectOutputStream( baos );
        inputDh.toStream( oos );
        oos.close();
        byte[] encoded = baos.toByteArray();
        baos.close();

        /* Load */
        dicomHeader outputDh = new dicomHeader();
        // Decoding into a newly built header means any state toStream does not write keeps the new
        // header's defaults, which the file comparison then exposes.
        ByteArrayInputStream in = new ByteArrayInputStream( encoded );
        ObjectInputStream ois = new ObjectInputStream( in );
        outputDh.fromStream( ois );
        ois.close();
        in.close();

        return outputDh;
    }

}
