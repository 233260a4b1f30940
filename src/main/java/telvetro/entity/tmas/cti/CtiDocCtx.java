/*
 * Document-level context for CTI files. It reads tab-separated configuration lines for receivers
 * and forced names, tests a file against an extension and matching rules, and clones itself for
 * each matching file, with a name and receivers read from the file header. `associateAFolder` ties
 * these steps together: open the file, test it, clone, attach the clone to the folder, and close
 * the stream. Folder fullness compares the subfolder count with `numberOfEm`, where a negative
 * value means no limit; the matching and receiver helpers are shared with `CtiElementCtx`.
 */
package telvetro.entity.tmas.cti;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.entity.tmas.Ctx;
import lorratec.entity.tmas.DocCtx;
import lorratec.entity.tmas.Folder;
import lorratec.entity.tmas.RoughInfo;
import lorratec.om.cti.ImportManager;
import lorratec.util.System_Out_Display;
import lorratec.util.couple;
import lorratec.util.triple;

public class CtiDocCtx extends DocCtx implements Cloneable,Serializable{

	@Override
	public boolean setReceiver( String name) {
		
		// Expected lines are "RECEIVER\tPARSE\tpos\tlength\ttype\tconverter" or
		// "RECEIVER\tNAME\tname". The first token is read outside the try, so an empty string
		// throws out of this method.
		StringTokenizer st = new StringTokenizer(name,"\t");
		if(st.nextToken().compareTo("RECEIVER")!=0) {
			System_Out_Display.addSaveError("CtiDocCtx : set receiver Error in receiver coding "+name);
			return false;
		}
		try {
			String typ = st.nextToken();
			// A PARSE line with fewer than four fields throws before the vector is stored and
			// returns false. An unknown type adds nothing but still returns true.
			if(typ.compareTo("PARSE")==0) {
				Vector v = new Vector();
				v.addElement( st.nextToken());
			v.addElement( st.nextToken());
			v.addElement( st.nextToken());
			v.addElement( st.nextToken());
			toParseReceiver.addElement(v);
			} else if (typ.compareTo("NAME")==0) {
				String t = st.nextToken();
				receiver.addElement(t);			
			}
			return true;
			
		} catch ( Exception e) {
			System_Out_Display.addSaveError("CtiDocCtx : set receiver end Error in receiver coding "+name);

			return false;		
		}
	}
	
	@Override
	public Ctx associateAFolder( Folder f, RoughInfo ri ) {
		
		ImportManager df = null;
		try {
		df = new ImportManager(ri.getRealName());
		// The stream is closed on every path, including a failed clone and an exception.
		if (isMatching(df)) {
			System_Out_Display.addMsg("    Matched ");
		DocCtx dc = createDocCtx(df);
		if (dc == null) {
			df.closeStream();
			return null;
		}
		f.addContext(dc);
		df.closeStream();
		return dc;		
		}
		df.closeStream();
		return null;
		} catch ( Exception e ) {
			if(df!=null) df.closeStream();
			return null;
		}
	}

	
	public boolean isMatching(ImportManager df) {
		return isMatchingHelper(df,extension,matching);
		
	}
	/**
	 * Checks that the trimmed file name ends with the trimmed extension; a null extension skips
	 * this check. Each rule is a couple of (pos, length, type) and a vector of accepted values.
	 * Positions go through `Integer.decode`, so "0x10" reads offset 16. Values are compared
	 * exactly and case-sensitively, and an empty rule list matches any file that passes the
	 * extension check.
	 */
	public static boolean isMatchingHelper(ImportManager df, String extension, Vector matching) {

		Vector val = null;
		boolean res = false;

		int pos=0;
		int length=0;
		String type=null;
		triple t=null;
		String value = null;
		

		try {
			if( extension!=null ) {
				if(!df.getNameOfTheCtiFile().trim().endsWith(extension.trim())) {
				return false;		
		}
				
			}

		// every matching rule must find its value among the accepted ones
		for ( int i =0 ; i< matching.size();i++) {
			
			t = (triple)((couple)matching.elementAt(i)).getFirst();
			pos = Integer.decode((String)t.getFirst()).intValue();
			length = Integer.decode((String)t.getSecond()).intValue();
			type = (String)t.getThird();
			value = df.getStringFromCti(pos,length,type);
						
			val = 	(Vector)((couple)matching.elementAt(i)).getSecond();
			res = false;
			for(int j=0;j<val.size();j++) {
				if(((String)val.elementAt(j)).compareTo(value)==0) {
					res =true;
					break;
				}
			}			
			if(!res) {
				return false;
				}
		}
		
		return true;
		} catch ( Exception e ) {
			System_Out_Display.addSaveError("CtiDocCTx.isMatching: in cti read "+e.toString());
		}
		// A read error logs and counts as no match, so a file that cannot be parsed is
		// rejected.
		return false;

		
	}

	
	/**
	 * The configured context is the template: each match gets a clone carrying its own name and
	 * receivers, and a failure gives null.
	 */
	public CtiDocCtx createDocCtx(ImportManager df) {

		CtiDocCtx newddc=null;
		
		try {
		newddc= (CtiDocCtx)this.clone();
		newddc.setName(df);
		newddc.setReceivers( df);
		System_Out_Display.addMsg("create doc ctx "+newddc.toString());
		} catch (Exception e ) {
			System_Out_Display.addSaveError("ddc : cloning error "+e.toString());
			newddc = null;
		}
		
		return newddc;
		
	}

	
	
	/**
	 * Each name part is before text, the trimmed and post-processed header field, then after text,
	 * followed by a space. For example, before "PET ", field "Doe" and after "" give "PET Doe ",
	 * with the trailing space kept. The four vectors are indexed together, and `setForceName`
	 * keeps them the same length. With no name parts, the name is unchanged and the extension
	 * suffix is not applied.
	 */
	public boolean setName( ImportManager dfi ) {
		if(!nameData.isEmpty()) {
			String type=null;
			String specificFoundName="";
			
			for(int k =0; k < nameData.size();k++) {
				String insideName=null;
				triple t = (triple)nameData.elementAt(k);
				int pos = Integer.decode((String)t.getFirst()).intValue();
				int length = Integer.decode((String)t.getSecond()).intValue();
				type = (String)t.getThird(); 
			insideName = dfi.getStringFromCti(pos,length, type).trim();
			
			insideName = postProcessingName(insideName,(String) postProcessingFile.elementAt(k));
			specificFoundName+=(String)beforeName.elementAt(k)+insideName+(String)afterName.elementAt(k);
			specificFoundName+=" ";
			}
			this.name = specificFoundName;
			if(nameCheckExtension!=null&&dfi.getNameOfTheCtiFile().endsWith(nameCheckExtension)) {
				name=name+nameCheckExtensionToAdd; 
			}
		}
		
		
		
		return true;		
	}

	
	public boolean setReceivers( ImportManager df) {
		return CtiElementCtx.setReceiversHelper(df,toParseReceiver,receiver);		
	}

	@Override
	public boolean isReadyToGo(Folder f) {
		// Always true; once the subfolder count reaches `numberOfEm`, the folder's status is set
		// to 7 as a side effect.
		if (numberOfEm < 0) return true;
		if(f.getRefFolder().size()>=numberOfEm) f.getFolderInfo().setStatus(7);		
		return true;
	}
	
	@Override
	public void setForceName( String n ) {
		
		
			// Accepts "FORCENAME\tEXTENSION\tsuffixToTest\ttextToAdd" or
			// "FORCENAME\tpos\tlength\ttype[\tbefore[\tafter[\tpostprocess]]]". A missing optional
			// field is stored as "" so the name vectors stay aligned. A wrong keyword is logged,
			// but parsing goes on, and fewer than two further tokens add nothing.
			StringTokenizer st = new StringTokenizer(n,"\t");
			if(st.nextToken().compareTo("FORCENAME")!=0) {
				System_Out_Display.addSaveError("Error in downsample coding "+n);
			}
			if (st.countTokens()>=2) {
			String pos = st.nextToken();
			if(pos.compareTo("EXTENSION")==0) {
				nameCheckExtension = st.nextToken();
				nameCheckExtensionToAdd = st.nextToken();
				return;
			}
			String length = st.nextToken();
			String ttype = st.nextToken();
			triple t = new triple(pos,length,ttype);
			nameData.addElement(t);
			
			if(!st.hasMoreTokens()){
				beforeName.addElement("");
				afterName.addElement("");
				postProcessingFile.addElement("");
				return;
			}
			beforeName.addElement(st.nextToken());
			if(!st.hasMoreTokens()){
				afterName.addElement("");
				postProcessingFile.addElement("");
				return;
			}
			afterName.addElement(st.nextToken());
			
			if(!st.hasMoreTokens()){
				postProcessingFile.addElement("");
				return;
			}
			postProcessingFile.addElement(st.nextToken());
			
			}
	}


	@Override
	public boolean notifyHandling(Folder f) {
		return true;
	}

	@Override
	public boolean isFull( Folder f ) {
		// A negative `numberOfEm` never fills a folder. With 3, a third subfolder makes it full
		// and sets its status to 7.
		if (numberOfEm < 0) return false;
		if(f.getRefFolder().size()>=numberOfEm) {
			f.getFolderInfo().setStatus(7);
			return true;
		}
		return false;
	}

	@Override
	public boolean canANewSubFolderBeAdded(Folder f) {
		return true;
	}



}
