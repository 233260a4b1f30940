/*
 * Builds the list of search criteria offered for a TMR search. Stand-alone mode uses the short ID
 * set and other modes the full one. Each ID is looked up in the shared SearchCriteriaDictionary,
 * and definitions that are not valid are dropped. The rest are sorted by display text. In
 * prototype mode the static block appends IDs 92 and 93 to the full set.
 */
package lorratec.entity.tmr;

import java.util.Comparator;
import java.util.Vector;

import org.apache.commons.lang3.ArrayUtils;

import lorratec.generic.SearchCriteriaDefinition;
import lorratec.generic.SearchCriteriaDictionary;
import lorratec.generic.SearchEngine;
import lorratec.generic.SearchModel;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.VectorUtilities;

public class TmrSearchModel extends SearchModel
{
	// search criteria IDs offered for a TMR search
	private static int tmrFields[] = { 0, 1, 2, 41, 40, 3, 64, 4, 5, 6, 7, 8, 12, 21, 10, 38, 45, 48, 49, 22, 17, 19, 18,
	                                   34, 35, 47, 53, 52, 54, 55, 20, 24, 26, 50, 46, 36, 37, 57, 33 };

	private static int tmrFieldsStandalone[] = { 0, 1, 3, 4, 10 };

	static
	{
		// Runs once at class load, so the prototype flag is read only then.
		if ( thisLorratecApplication.isPrototype() )
		{
			tmrFields = ArrayUtils.addAll( tmrFields, new int[] { 92, 93 } );
		}

	}

	public TmrSearchModel( final SearchEngine searchEngine )
	{
		super( searchEngine );

	}

	@Override
	public Vector<SearchCriteriaDefinition> getPossibleFields()
	{
		final int fields[];

		// The mode is checked on every call, so the offered set follows the current stand-alone
		// state.
		if ( tmr.isStandAlone() )
		{
			fields = tmrFieldsStandalone;
		}
		else
		{
			fields = tmrFields;
		}
		Vector<SearchCriteriaDefinition> result = new Vector<SearchCriteriaDefinition>();
		for ( int criteriaID : fields )
		{
			SearchCriteriaDefinition criteriaDefinition = SearchCriteriaDictionary.getInstance().getCriteriaDefinition( criteriaID );
			// An ID whose definition is not valid is left out, so the result can be shorter than
			// the ID array.
			if ( criteriaDefinition.isValid() )
				result.add( criteriaDefinition );
		}

		result = VectorUtilities.sort( result, new Comparator<SearchCriteriaDefinition>()
		{
			@Override
			public int compare( final SearchCriteriaDefinition o1, final SearchCriteriaDefinition o2 )
			{
				int ret = 0;
				// A fresh comparator is built for each comparison; ordering depends only on
				// getText().
				VectorUtilities.StringComparator scomp = new VectorUtilities.StringComparator( true );
				ret = scomp.compare( o1.getText(), o2.getText() );
				return ret;
			}
		} );

		return result;

	}
}
