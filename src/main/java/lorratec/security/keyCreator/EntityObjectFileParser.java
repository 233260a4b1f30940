/*
 * Turns one tab-split line of tokens into an EntityParam. The six tokens, in fixed order (kind,
 * tmAddress, TMP reference, IP, port, display name), go into the Field objects registered in
 * initList. Those fields check and convert the text, and their values are copied onto a new
 * entity. A wrong token count or a failed conversion throws a RuntimeException carrying a summary
 * of every field and its error. A rejected entity kind is only reported, and the entity is still
 * returned.
 */
package lorratec.security.keyCreator;

import java.util.Vector;

import lorratec.db.EntityParam;

public class EntityObjectFileParser extends ObjectFileParser
{
	/** Constants used to identify tokens (ie, parameters) as they appear in the file. */
	private static final int NB_EXPECTED_TOKENS = 6;
	private static final int I_ENTITY_KIND = 0;
	private static final int I_TM_ADDRESS = 1;
	private static final int I_TMP_REF = 2;
	private static final int I_IP = 3;
	private static final int I_PORT = 4;
	private static final int I_DISPLAY_NAME = 5;

	@Override
	protected void initList()
	{
		// Map keys equal token positions, so each index is the column number in the line; only the
		// port is typed INTEGER, the rest stay text.
		fields.put(new Integer(I_ENTITY_KIND), new Field("Kind of entity", Field.Type.STRING));
		fields.put(new Integer(I_TM_ADDRESS), new Field("tmAddress", Field.Type.STRING));
		fields.put(new Integer(I_TMP_REF), new Field("reference TMP", Field.Type.STRING));
		fields.put(new Integer(I_IP), new Field("IP", Field.Type.STRING));
		fields.put(new Integer(I_PORT), new Field("port", Field.Type.INTEGER));
		fields.put(new Integer(I_DISPLAY_NAME), new Field("display name", Field.Type.STRING));
	}

	@Override
	protected Object createObject(Vector tokens)
	{
		// The same Field objects serve every line, so values left by the previous line are cleared
		// first.
		resetFields();

		if(tokens.size() != NB_EXPECTED_TOKENS)
		{
			int nbTabsFound = tokens.size() - 1;
			int expectedTabs = NB_EXPECTED_TOKENS - 1;
			// Fills in what was read so the summary in the exception shows the partial line.
			for(int i = 0; i < nbTabsFound && i < NB_EXPECTED_TOKENS; i++)
			{
				fields.get(i).setValueAsString((String)tokens.elementAt(i));
			}
			throw new RuntimeException("Invalid number of tokens on line. " + nbTabsFound + " tabs found instead of " + expectedTabs +
										"\n Check if some spaces were used instead of tabs.\n" + getFieldsSummary());
		}

		boolean isValid = true;
		for(int i = 0; i < NB_EXPECTED_TOKENS; i++)
		{
			try
			{
				// After the first failing field, && skips parsing the later ones, so they stay
				// empty in the summary; a port such as "40a1" makes isValid false.
				isValid = isValid && fields.get(i).setValueAsString((String) tokens.elementAt(i));
			}
			catch(Exception e)
			{
				isValid = false;
			}
		}

		if(isValid)
		{
			EntityParam entity = new EntityParam();
			entity.setTmAddress(fields.get(I_TM_ADDRESS).getValue());
			entity.setReferenceTms(fields.get(I_TMP_REF).getValue());
			entity.setIp(fields.get(I_IP).getValue());
			// Uses the Integer made during validation, e.g. "4001" becomes 4001.
			entity.setPort(((Integer) fields.get(I_PORT).getTypedValue()));
			entity.setName(fields.get(I_DISPLAY_NAME).getValue());
			try
			{
				// The kind is upper-cased first, so "tms" and "TMS" are handled alike.
				entity.setEntityType(fields.get(I_ENTITY_KIND).getValue().toUpperCase());
			}
			catch(Exception e)
			{
				fields.get(I_ENTITY_KIND).setExceptionMessage(e.getMessage());
				System.out.println("Error while retrieving field " + fields.get(I_ENTITY_KIND).getName() + ".\n" + getFieldsSummary());
			}

			return entity;
		}
		else
		{
			throw new RuntimeException("Error while retrieving fields : \n" + getFieldsSummary());
		}
	}
}
