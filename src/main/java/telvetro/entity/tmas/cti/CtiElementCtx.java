/*
 * Element-level context for CTI files: it reuses the document-level matching rules and receiver
 * parsing, clones itself for each matching file, and builds a description from header fields or
 * fixed text. The `RoughInfo` overloads return false or null, so matching and cloning go through
 * the `ImportManager` overloads that `associateAFolder` calls. `setName` joins, in configuration
 * order, the name parts that `setForceName` stored.
 */
package telvetro.entity.tmas.cti;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.entity.tmas.Ctx;
import lorratec.entity.tmas.DocCtx;
import lorratec.entity.tmas.ElementCtx;
import lorratec.entity.tmas.Folder;
import lorratec.entity.tmas.RoughInfo;
import lorratec.om.cti.ImportManager;
import lorratec.util.System_Out_Display;
import lorratec.util.triple;

public class CtiElementCtx extends ElementCtx implements Cloneable, Serializable {



	@Override
	public boolean setMatching(String name ) {
		// Rules are parsed by the shared `DocCtx` helper into the same `matching` vector that
		// `isMatching` reads.
		return DocCtx.setMatchingHelper(name, matching);
		
	}

	@Override
	public Ctx associateAFolder( Folder f, RoughInfo ri ) {
		
		ImportManager df = null;
		try {
		df = new ImportManager(ri.getRealName());
		// The stream is closed whether or not the file matches, and also on an exception.
		if (isMatching(df)) {
			Ctx c = createElementCtx(df);
			f.addContext(c);
		df.closeStream();
		return c;		
		}
		df.closeStream();
		return null;
		} catch ( Exception e ) {
			if(df!=null) df.closeStream();

			return null;
		}
	}
	
	
@Override
public boolean isMatching( RoughInfo df ) {
	return false;
	}


	public boolean isMatching( ImportManager df ) {
	return CtiDocCtx.isMatchingHelper(df,extension,matching);
	}
	
	@Override
	public ElementCtx createElementCtx( RoughInfo df ){
		return null;
	}

	
	/**
	 * Each matching file gets its own clone of this configured context, with its touch counter
	 * reset; a failed clone is logged and gives null.
	 */
	public CtiElementCtx createElementCtx( ImportManager df ) {
	CtiElementCtx newddc=null;
		
		try {
		newddc = (CtiElementCtx)this.clone();
		if (newddc != null) {
			newddc.resetTouchCounter();
		} 
		} catch (Exception e ) {
			System_Out_Display.addSaveError("CtiElementCtx.createElementCtx: e"+e.toString());
		}
		
		return newddc;
	}
	
	@Override
	public void setForceName( String n ) {
		// Accepts "DESCRIPTION\tparse\tpos\tlength\ttype[\tbefore[\tafter[\tpostprocess]]]" or
		// "DESCRIPTION\tset\ttext[\tbefore[\tafter[\tpostprocess]]]". The type is matched after
		// trimming and lowercasing, and other types add nothing. Missing optional fields are
		// stored as "" to keep the four vectors aligned.
		StringTokenizer st = new StringTokenizer(n,"\t");
		if(st.nextToken().compareTo("DESCRIPTION")!=0) {
			System_Out_Display.addSaveError("Error in downsample coding "+n);
		}
		if (st.countTokens()>=2) {
			String type = st.nextToken();
			if(type.toLowerCase().trim().compareTo("parse")==0) {
			String pos = st.nextToken();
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
			
			} else if (type.toLowerCase().trim().compareTo("set")==0) {
				String information = st.nextToken();
				
				// position -1 marks a fixed text instead of a value read from the file
				triple t = new triple("-1","-1",information);
				// The strings "-1" decode to -1 in `setName`, which then uses the third field as
				// literal text.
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

	}
	
	
	@Override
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
			// A fixed part is used as is. For example, "Brain" with before "[" and after "]" gives
			// "[Brain] ".
			if(pos==-1) insideName=type;
			else insideName = dfi.getStringFromCti(pos,length, type).trim();
			
			insideName = postProcessingName(insideName,(String) postProcessingFile.elementAt(k));
			specificFoundName+=(String)beforeName.elementAt(k)+insideName+(String)afterName.elementAt(k);
			specificFoundName+=" ";
			}
			this.name = specificFoundName;
		}
		
		
		
		return true;		
	}

	
	public boolean setReceivers(ImportManager df) {
		return setReceiversHelper(df,toParseReceiver,receiver);		
	}

	/**
	 * For each PARSE rule, the header field is split on spaces, and each word is lowercased and
	 * post-processed before it is appended. For example, "Smith Jones" adds the converted "smith"
	 * and "jones". An empty field adds nothing. A failing rule is logged while the rest still run,
	 * and the result is always true.
	 */
	public static boolean setReceiversHelper(ImportManager df,Vector toParseReceiver,Vector receiver) {
		String value=null;
		String type=null;
		String converter=null;
		for ( int i =0;i<toParseReceiver.size();i++) {
			
			try {
			
			Vector r = (Vector)toParseReceiver.elementAt(i);
			
			int pos = Integer.decode((String)r.elementAt(0)).intValue();
			int length = Integer.decode((String)r.elementAt(1)).intValue();
			type = (String)r.elementAt(2);
			converter = (String)r.elementAt(3);
			value = df.getStringFromCti(pos,length,type);
			
			if(!value.isEmpty()) {
			StringTokenizer st = new StringTokenizer(value," ");
			String svalue = null;
			while(st.hasMoreTokens()) {
				svalue =st.nextToken();
				receiver.addElement(postProcessingName(svalue.toLowerCase(),converter));
			}
			}
			
			} catch ( Exception e ){
				System_Out_Display.addSaveError("CtiElementCtx.createElementCtx: Exception in set receivers ctidocctx "+e.toString());
			}
		}
			return true;
	}

	@Override
	public boolean notifyHandling(Folder f) {
		return true;
	}
	
	public String getName() {
		return name;
	}
	
}
