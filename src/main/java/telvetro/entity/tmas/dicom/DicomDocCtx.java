/*
 * Builds DICOM document contexts from tab-separated configuration lines, then makes per-file
 * copies of them. setMatching, setReceiver and setForceName each parse one line into inherited
 * vectors. associateAFolder opens a file and checks it against the matching rules. For a matching
 * file it clones this template, fills the clone's name and receivers from the file's tags, and
 * attaches the clone to the folder.
 */
package telvetro.entity.tmas.dicom;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.entity.tmas.Ctx;
import lorratec.entity.tmas.DocCtx;
import lorratec.entity.tmas.Folder;
import lorratec.entity.tmas.RoughInfo;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomTLV;
import lorratec.util.System_Out_Display;
import lorratec.util.triple;

/**
 * Comme son nom l'indique, le DicomDocCtx est un contexte document
 * qui peut être utilisé dans une hiérarchie
 * pour les images médicales codées en DICOM.
 */
public class DicomDocCtx extends DocCtx implements Cloneable, Serializable
{
	/**
	 * Tag group codes for the forced name, kept as strings and index-aligned with nameSGroup and
	 * the inherited beforeName, afterName and postProcessingFile vectors.
	 */
	Vector nameGroup=new Vector();
	Vector nameSGroup=new Vector();
	public DicomDocCtx(){}
	/**
	 * Accepts "MATCHING<tab>EQUALS<tab>group<tab>subgroup<tab>value", or the ISIN form, whose last
	 * token names a file of allowed values. Returns false on a wrong keyword or a missing token.
	 * Returns true for an unknown type, or when the value file yields null, but then adds no rule.
	 */
	public boolean setMatching(String name)
	{
		StringTokenizer st=new StringTokenizer(name,"\t");
		// name must hold at least one token, because this first read sits outside the try.
		if (st.nextToken().trim().compareTo("MATCHING")!=0)
		{
			
			System_Out_Display.addSaveError("DicomDocCtx : set matching Error in receiver coding "+name);
			return false;
		}
		try
		{
			String type=st.nextToken();
			if (type.trim().compareTo("EQUALS")==0)
			{
				String g=st.nextToken();
				String sg=st.nextToken();
				Vector v=new Vector();
				// EQUALS is stored as a one-element list, so isMatchingHelper treats both forms as
				// lists of allowed values.
				v.addElement(st.nextToken());
				triple t=new triple(g,sg,v);
				matching.addElement(t);
			}
			else
			if (type.trim().compareTo("ISIN")==0)
			{
				String g=st.nextToken();
				String sg=st.nextToken();
				Vector ve=DocCtx.putAFileInVector(st.nextToken());
				if (ve!=null)
				{
					triple t=new triple(g,sg,ve);
					matching.addElement(t);
				}
			}
			else
				System_Out_Display.addSaveError("DicomDocCtx : unknown matching type");		
			return true;
		}
		catch (Exception e)
		{
			System_Out_Display.addSaveError("DicomDocCtx : set matching end Error in receiver coding "+name+" "+e.toString());
			return false;
		}	
		
		
	}
	/**
	 * "PARSE" stores a (group, subgroup, converter) triple that setReceivers resolves per file.
	 * "NAME" adds a fixed receiver at once. Any other keyword is ignored but still returns true.
	 */
	public boolean setReceiver(String name)
	{
		StringTokenizer st=new StringTokenizer(name,"\t");
		if (st.nextToken().trim().compareTo("RECEIVER")!=0)
		{
			System_Out_Display.addSaveError("DicomDocCtx : set receiver Error in receiver coding "+name);
			return false;
		}
		try
		{
			String nextToken=st.nextToken();
			if (nextToken.compareTo("PARSE")==0)
			{
				String g=st.nextToken();
				String sg=st.nextToken();
				String convert=st.nextToken();
				triple t=new triple(g,sg,convert);
				toParseReceiver.addElement(t);
			}
			else
				if (nextToken.compareTo("NAME")==0)
				{
					String t=st.nextToken();
					receiver.addElement(t);
				}
			return true;
		}
		catch (Exception e)
		{
			System_Out_Display.addSaveError("DicomDocCtx : set receiver end Error in receiver coding "+name+" "+e.toString());
			return false;
		}	
	}
//	 !!!!!!!!!!!PUBLIC HIGH LEVEL FUNCS!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!

	public Ctx associateAFolder(Folder f,RoughInfo ri)
	{
		try
		{
			// A failure in reading, matching or cloning ends in null, so null does not tell a
			// non-matching file from an unreadable one.
			dicomFileManager df=new dicomFileManager(ri.getRealName());
			if (!isMatching(df))
				return null;
			DocCtx dc=createDocCtx(df);
			if (dc==null)
				return null;
			f.addContext(dc);
			return dc;	
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
 
	public boolean isMatching(dicomFileManager df)
	{
		return DicomElementCtx.isMatchingHelper(df, matching);
	}


	public DicomDocCtx createDocCtx(dicomFileManager df)
	{
		DicomDocCtx newddc=null;
		try
		{
			// Per-file values are written into the copy rather than into this configured template.
			newddc=(DicomDocCtx)clone();
	
			newddc.setName(df);

			newddc.setReceivers(df);
			

		
		}
		catch (Exception e){System_Out_Display.addSaveError("ddc : cloning error "+e.toString());newddc=null;}
		
		// On failure this is null; the error is logged.
		return newddc;
					
	}
	
	public boolean setName(dicomFileManager dfi)
	{
		
		if (!nameGroup.isEmpty())
		{
			dicomTLV e=null;
			String specificFoundName="";
			for (int k=0;k<nameGroup.size();k++)
			{
				// Codes go through Integer.decode, so "0x0010" and "16" name the same tag.
				e=dfi.findATLV(Integer.decode(((String)nameGroup.elementAt(k)).trim()).intValue(),
					Integer.decode(((String)nameSGroup.elementAt(k)).trim()).intValue());
		
				String insideName=e.getString();
				insideName=postProcessingName(insideName,(String)postProcessingFile.elementAt(k));
				// Example: before "ID_", a post-processed tag value "1234" and after "" give
				// "ID_1234 ". Every part, the last included, ends with a space.
				specificFoundName=specificFoundName+(String)beforeName.elementAt(k)+insideName+(String)afterName.elementAt(k);
				specificFoundName+=" ";	
				
			}	
			name=specificFoundName;	
		}
			
		return true;	
	}
	
	
	public boolean setReceivers(dicomFileManager dfi)
	{
	
		for (int i=0;i<toParseReceiver.size();i++)
		{
			// Integer.decode is used as for matching, so hex codes are accepted here.
			int group=Integer.decode(((String)((triple)toParseReceiver.elementAt(i)).getFirst()).trim()).intValue();
			int sgroup=Integer.decode(((String)((triple)toParseReceiver.elementAt(i)).getSecond()).trim()).intValue();
			String converter=(String)((triple)toParseReceiver.elementAt(i)).getThird();
			String value=dfi.findATLV(group,sgroup).getString();
			if (!value.isEmpty())
			{	
				// A tag reading "Dr SMITH" yields two receivers, "dr" and "smith", each lowercased
				// and then passed through the converter.
				StringTokenizer st=new StringTokenizer(value," ");
				String svalue=null;
				while (st.hasMoreTokens()) 
				{
					svalue=st.nextToken();
					receiver.addElement(postProcessingName(svalue.toLowerCase(),converter));
				}	
			}
		}
		return true;	
	}
//	 !!!!!!!!!!!NUMBER OF SUBFOLDERS!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
 public boolean canANewSubFolderBeAdded(Folder f)
	{
		// A negative limit means unlimited. With a limit of 3, a folder already holding 3
		// referenced folders refuses another.
		if (numberOfEm<0)
			return true;
		if ((f.getRefFolder().size())>=numberOfEm)
			return false;
		return true;
	}
	public boolean isReadyToGo(Folder f)
	{
		
		return true;
	}
	public boolean notifyHandling(Folder f)
	{
		return true;
	}
	public boolean isFull(Folder f)
	{
		return false;
	}
	public void setForceName(String n)
	{
		StringTokenizer st=new StringTokenizer(n,"\t");
		if (st.nextToken().compareTo("FORCENAME")!=0)
		{
			System_Out_Display.addSaveError("Error in downsample coding "+n);
		}
		// With fewer than two tokens after the keyword, nothing is added. Otherwise each missing
		// optional part is padded with "", so all five vectors stay the same length.
		if (st.countTokens()>=2)
		{	
			nameGroup.addElement(st.nextToken());
			nameSGroup.addElement(st.nextToken());
			if (!st.hasMoreTokens()) 
			{
				beforeName.addElement("");
				afterName.addElement("");
				postProcessingFile.addElement("");
				return;
			}
			beforeName.addElement(st.nextToken());
			if (!st.hasMoreTokens()) 
			{
				afterName.addElement("");
				postProcessingFile.addElement("");
				return;
			}
			afterName.addElement(st.nextToken());
			if (!st.hasMoreTokens()) 
			{
				postProcessingFile.addElement("");
				return;
			}
			postProcessingFile.addElement(st.nextToken());

		}			
	}
}
