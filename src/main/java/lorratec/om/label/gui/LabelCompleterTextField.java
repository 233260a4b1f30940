package lorratec.om.label.gui;

import java.util.List;
import java.util.regex.Pattern;

import javax.swing.text.PlainDocument;

import lorratec.awt.completer.CompleterTextField;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.om.label.LabelNameTextFieldDocument;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.VectorUtilities;

public class LabelCompleterTextField extends CompleterTextField
{
	/**
	 * Constructor
	 */
	public LabelCompleterTextField()
	{
		// Starts with no matches; updateLabelList fills them.
		super( new String[0],true );
		setColumns( 20 );
		setTip( Language.translate( "Label name" ) );
		setCompleterMatchCondition( new LabelCompleterMatchCondition() );
	}

	/**
	 * Updates the label list
	 */
	public void updateLabelList( LabelList labelList )
	{
		List<String> labelNames=VectorUtilities.collect( labelList,
			new Operation<Label,String>() {
				public String perform( Label object )
				{
					return object.getDisplayName();
				}
			} );
		// Completion works on display names, so a picked entry must be mapped back to a label by
		// name.
		setCompleterMatches( labelNames.toArray() );
	}

	/**
	 * Creates and returns a default document.
	 * @return the Document
     */
	@Override
	protected PlainDocument newDocument()
	{
		return new LabelNameTextFieldDocument( true );
	}

/*
 TOP-LEVEL INNER CLASSES
 */
	/**
	 * Private condition for label matches. Accepts ":" character as name separator.
	 */
	private static class LabelCompleterMatchCondition implements CompleterMatchCondition
	{
		/**
		 * A display name is split on ":" so each part can match, e.g. "a:Name" matches typed
		 * "name".
		 */
		private static final java.util.regex.Pattern pattern=java.util.regex.Pattern.compile( ":" );

		/**
		 * Compares two strings.
		 * @param typedText a String.
		 * @param completerText a String.
		 * @return true if one of the parts of completerText equals typedText ignoring the cases.
		 */
		@Override
		public boolean equals( String typedText, String completerText )
		{
			String[] tokens=pattern.split( completerText );
			for ( String string : tokens ) {
				// Only typed text is trimmed; parts of completerText are compared as they are.
				if ( string.equalsIgnoreCase( typedText.trim() ) ) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns true if one of the parts of completerText starts with typedText ignoring the cases.
		 * @param typedText a String.
		 * @param completerText a String.
		 * @return true if one of the parts of completerText starts with typedText ignoring the cases.
		 */
		@Override
		public boolean matches( String typedText, String completerText )
		{
			String[] tokens=pattern.split( completerText );
			for ( String string : tokens ) {
				if ( string.toLowerCase().startsWith( typedText.trim().toLowerCase() ) ) {
					return true;
				}
			}
			return false;
		}
	}
}
