/*
 * Element-level counterpart of the DICOM document context. Configuration lines set matching rules,
 * forced-name parts and an optional date tag. associateAFolder opens a file, tests it and attaches
 * a fresh clone to the folder. isMatchingHelper is static and also serves DicomDocCtx, so both
 * context types match files the same way.
 */
package telvetro.entity.tmas.dicom;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.entity.tmas.Ctx;
import lorratec.entity.tmas.DocCtx;
import lorratec.entity.tmas.ElementCtx;
import lorratec.entity.tmas.Folder;
import lorratec.entity.tmas.RoughInfo;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomTLV;
import lorratec.util.System_Out_Display;
import lorratec.util.triple;

public class DicomElementCtx extends ElementCtx implements Cloneable, Serializable
{
	/**
	 * Tag codes set by setDate; they stay -1 until a DATE line with two codes is parsed.
	 */
	int dateGroup=-1;
	int dateSGroup=-1;
	Vector nameGroup=new Vector();
	Vector nameSGroup=new Vector();
	public DicomElementCtx(){}
	/**
	 * Same line format as the document version, but keywords are compared untrimmed. An unknown
	 * matching type is skipped without a log entry and still returns true.
	 */
	public boolean setMatching(String name)
	{
		
		StringTokenizer st=new StringTokenizer(name,"\t");
		if (st.nextToken().compareTo("MATCHING")!=0)
		{
			System_Out_Display.addSaveError("DELCTX : Error in receiver coding "+name);
			return false;
		}
		try
		{
			String type=st.nextToken();
			if (type.compareTo("EQUALS")==0)
			{
				String g=st.nextToken();
				String sg=st.nextToken();
				Vector v=new Vector();
				v.addElement(st.nextToken());
				triple t=new triple(g,sg,v);
				matching.addElement(t);
			}
			else
			if (type.compareTo("ISIN")==0)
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
			return true;
		}
		catch (Exception e)
		{
			System_Out_Display.addSaveError("DELCTX : Error in receiver coding "+name);
			return false;
		}	
	}
	
	public boolean setReceiver(String name)
	{
		StringTokenizer st=new StringTokenizer(name,"\t");
		if (st.nextToken().compareTo("RECEIVER")!=0)
		{
			System_Out_Display.addSaveError("Error in receiver coding "+name);
			return false;
		}
		try
		{
			// receivers are only checked for syntax here, not stored
			if (st.nextToken().compareTo("PARSE")==0)
			{
				if (st.nextToken().compareTo("NAME")!=0)
				{
					st.nextToken();
				}
			}
			return true;
		}
		catch (Exception e)
		{
			System_Out_Display.addSaveError("Error in receiver coding "+name);
			return false;
		}	
	}
//	 !!!!!!!!!!!PUBLIC HIGH LEVEL FUNCS!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!

	public Ctx associateAFolder(Folder f,RoughInfo ri)
	{
		try
		{
			// A throw from opening the file or from matching ends in null.
			dicomFileManager df=new dicomFileManager(ri.getRealName());
			
			if (!isMatching(df))
			{
				return null;
			}	
			Ctx c=createElementCtx(df);
			f.addContext(c);
			return c;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
 
	public boolean isMatching(dicomFileManager df)
	{	
		return isMatchingHelper(df, matching);
	}

	// every (group, subgroup, allowed values) triple must match the file's TLV value
	public static boolean isMatchingHelper(dicomFileManager df, Vector matching) 
	{
		dicomTLV t=null;
		Vector val=null;
		boolean res=false;
		String group=null;
		String sgroup=null;
		// Rules combine as AND across triples and OR within each value list, and an empty rule
		// list matches every file. Example: the rule ("0x0008","0x0060",["CT","MR"]) passes a file
		// whose tag reads "MR" and fails one reading "US".
		for (int i=0;i<matching.size();i++)
		{
			val=(Vector)((triple)matching.elementAt(i)).getThird();
			
			group=(String)((triple)matching.elementAt(i)).getFirst();
			sgroup=(String)((triple)matching.elementAt(i)).getSecond();
			

			t=df.findATLV(Integer.decode(group.trim()).intValue(),
					Integer.decode(sgroup.trim()).intValue());
		
			
			res=false;
			for (int j=0;j<val.size();j++)
			{
				// The comparison is exact and case-sensitive on the raw tag string.
				if (((String)val.elementAt(j)).compareTo(t.getString())==0)
				{
					res=true;
					break;
				}
			}	
			if (res==false)
				return false;
		}
		return true;	
	}


	/**
	 * Clones this template and resets the copy's touch counter; unlike the document context, no
	 * file values are copied in. An exception is printed and leaves the result null.
	 */
	public DicomElementCtx createElementCtx(dicomFileManager df)
	{
		DicomElementCtx newddc=null;
		try
		{
			newddc=(DicomElementCtx)clone();
			if (newddc==null)
				System.out.print("ddc null ");
			else
				newddc.resetTouchCounter();
		}
		catch (Exception e){System.out.println("exception e"+e.toString());}
		
		return newddc;
					
	}
	
	/**
	 * Same FORCENAME parsing as the document context, padding missing optional parts with "" so
	 * the five vectors stay aligned.
	 */
	public void setForceName(String n)
	{
		StringTokenizer st=new StringTokenizer(n,"\t");
		if (st.nextToken().compareTo("FORCENAME")!=0)
		{
			System_Out_Display.addSaveError("Error in downsample coding "+n);
		}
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

	public boolean notifyHandling(Folder f)
	{
		return true;
	}
	public boolean canANewSubFolderBeAdded(Folder f)
	{
		return true;
	}
	/**
	 * Reads "DATE<tab>group<tab>subgroup". Codes are decoded at once, so a non-numeric code throws
	 * out of this method. With fewer than two codes, the previous values are kept.
	 */
	public void setDate(String n)
	{
		StringTokenizer st=new StringTokenizer(n,"\t");
		if (st.nextToken().compareTo("DATE")!=0)
		{
			System_Out_Display.addSaveError("Error in downsample coding "+n);
		}
		if (st.countTokens()>=2)
		{	
			dateGroup=Integer.decode(st.nextToken().trim()).intValue();
			dateSGroup=Integer.decode(st.nextToken().trim()).intValue();
		}
			
	}

	/**
	 * These RoughInfo overloads return null and false; associateAFolder relies on the
	 * dicomFileManager versions instead.
	 */
	public ElementCtx createElementCtx(RoughInfo df) 
	{
		
		return null;
	}
	public boolean isMatching(RoughInfo df)
	{	
		
		return false;
	}
}
