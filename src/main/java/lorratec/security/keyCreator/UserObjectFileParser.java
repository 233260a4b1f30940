/*
 * Turns one tab-split line of four or five tokens into a UserParamPassword. The tokens are login,
 * server, skill level, display name and an optional password, and they fill the registered Fields.
 * The user's address is built as login@server, with the server also used as its reference. Any
 * other token count, or a skill level that is not a byte, throws a RuntimeException listing the
 * fields and their errors.
 */
package lorratec.security.keyCreator;

import java.util.Vector;

import lorratec.db.UserParam;

public class UserObjectFileParser extends ObjectFileParser
{
	/** Constants used to identify tokens (ie, parameters) as they appear in the file. */
	private static final int MIN_NB_EXPECTED_TOKENS = 4;
	private static final int MAX_NB_EXPECTED_TOKENS = 5;
	private static final int I_LOGIN = 0;
	private static final int I_SERVER = 1;
	private static final int I_SKILL_LEVEL = 2;
	private static final int I_DISPLAY_NAME = 3;
	private static final int I_PASSWORD = 4;

	@Override
	protected void initList()
	{
		fields.put(new Integer(I_LOGIN), new Field("Login", Field.Type.STRING));
		fields.put(new Integer(I_SERVER), new Field("Server", Field.Type.STRING));
		fields.put(new Integer(I_SKILL_LEVEL), new Field("Skill level Admin", Field.Type.BYTE));
		fields.put(new Integer(I_DISPLAY_NAME), new Field("Display name", Field.Type.STRING));
		fields.put(new Integer(I_PASSWORD), new Field("Password (Optional)", Field.Type.STRING));
	}

	@Override
	protected Object createObject(Vector tokens)
	{
		resetFields();

		int nbTabsFound = tokens.size() - 1;
		// A line such as "jdoe\tsrv\t1\tJohn" has four tokens (three tabs) and no password; a
		// fifth token supplies one.
		if(tokens.size() >= MIN_NB_EXPECTED_TOKENS && tokens.size() <= MAX_NB_EXPECTED_TOKENS)
		{
			boolean isValid = true;
			// Visits exactly the tokens present, so the password field is filled only on
			// five-token lines; after a failure, && skips the remaining fields.
			for(int i = 0; i <= nbTabsFound; i++)
			{
				isValid = isValid && fields.get(i).setValueAsString((String) tokens.elementAt(i));
			}

			if(isValid)
			{
				UserParam user = new UserParam();
				String login = fields.get(I_LOGIN).getValue();
				user.setTmAddress(login + "@" + fields.get(I_SERVER).getValue());
				user.setReferenceTms(fields.get(I_SERVER).getValue());
				// The Byte comes from the BYTE field's validation; "1" gives 1.
				user.setSkillLevelAdmin(((Byte) fields.get(I_SKILL_LEVEL).getTypedValue()));
				user.setName(fields.get(I_DISPLAY_NAME).getValue());
				String password = null;
				// On a four-token line the password passed on stays null, not the empty string
				// left by reset.
				if(tokens.size() == MAX_NB_EXPECTED_TOKENS)
				{
					password = fields.get(I_PASSWORD).getValue();
				}

				return new UserParamPassword(login, password, user);
			}
			else
			{
				throw new RuntimeException("Error while retrieving fields : \n" + getFieldsSummary());
			}
		}
		else
		{
			int minExpectedTabMinusOne = MIN_NB_EXPECTED_TOKENS - 1;
			int maxExpectedTabMinusOne = MAX_NB_EXPECTED_TOKENS - 1;
			// Records the tokens read so the error summary shows the partial line.
			for(int i = 0; i < nbTabsFound && i < MAX_NB_EXPECTED_TOKENS; i++)
			{
				fields.get(i).setValueAsString((String) tokens.elementAt(i));
			}
			throw new RuntimeException("Invalid number of tokens on line. " + nbTabsFound + " tabs found. Number of expected tabs must be " + minExpectedTabMinusOne + " or " + maxExpectedTabMinusOne + " if password is filled\n" +
										" Check if some spaces were used instead of tabs.\n" + getFieldsSummary());
		}
	}
}
