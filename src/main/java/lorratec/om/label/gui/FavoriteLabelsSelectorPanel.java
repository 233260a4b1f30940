/*
 * Stacks a categorized panel of favorite labels above an ExtendedLabelSearchPanel used to reach
 * any other label, and registers itself as both children's LabelSelector. refreshGUI shows
 * favorites plus extraLabels in the top panel, where extraLabels are non-favorites picked through
 * the search field. It gives the full list to the search panel's completer. The selection is read
 * from the favorites panel, and every change is pushed to both children so that they stay in step.
 */
package lorratec.om.label.gui;

import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.commons.collections4.CollectionUtils;

import lorratec.awt.GBC;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.util.VectorUtilities;

public class FavoriteLabelsSelectorPanel extends LabelListPanel
{
	/**
	 * Non-favorite labels that have been selected; this class only ever adds to this list, so they
	 * stay shown among the favorites.
	 */
	private LabelList extraLabels=new LabelList();
	private CategorizedLabelListPanel favoriteLabels;	// favorite labels, on top
	private LabelListPanel otherLabels;
	private boolean displayCategoryNames=true;

/*
 CONSTRUCTORS
 */
	/*
	 * Constructor.
	 * @param parent the parent Window.
	 */
	public FavoriteLabelsSelectorPanel( Window parent, boolean displayCatNames )
	{
		this.parent=parent;
		this.displayCategoryNames=displayCatNames;
		// Makes getConsolidateLabelList return labels sorted by name.
		this.labelSortComparator=new LabelNameComparator();
		buildGUI();
	}

/*
 INITIALIZATION
 */
	/**
	 * Builds the GUI
	 */
	private void buildGUI()
	{
		setLayout( new GridBagLayout() );
		setOpaque( false );

		favoriteLabels=new CategorizedLabelListPanel( null, true, displayCategoryNames, false );
		favoriteLabels.setLabelSelector( this );

		GBC gbc=new GBC( 0,0 ).setWeight( 1f,1f ).setFill( GBC.BOTH );
		add( favoriteLabels, gbc );

		// Receives this panel's parent window, which the search panel casts to Dialog when it
		// opens dialogs.
		otherLabels=new ExtendedLabelSearchPanel( true, parent );
		otherLabels.setLabelSelector( this );

		gbc=new GBC( 0,1 ).setWeight( 1f,0f ).setFill( GBC.HORIZONTAL );
		add( otherLabels, gbc );
	}

	@Override
	public void refreshGUI()
	{
		if ( !SwingUtilities.isEventDispatchThread() ) {
			SwingUtilities.invokeLater( new Runnable() { public void run()
			{
				refreshGUI();
			} } );
			return;
		}

		LabelList allLabels=getConsolidateLabelList();
		LabelList favorites=new LabelList( allLabels.getFavoritesLabels() );
		// The picked non-favorites are appended after the favorites, so a label selected via
		// search appears, and can be unchecked, in the top panel.
		VectorUtilities.addUniqueElements( favorites, extraLabels );

		favoriteLabels.displayLabelList( favorites );
		// Reapplied after each redisplay, since displayLabelList rebuilds the favorites panel.
		favoriteLabels.preselectLabels( preselection );
		otherLabels.displayLabelList( allLabels );

		revalidate();
		repaint();
		// validate and doLayout force an immediate relayout of the host, because the top panel may
		// have grown with new extra labels.
		if ( getParent()!=null ) {
			getParent().invalidate();
			getParent().validate();
			getParent().doLayout();
		}
	}

	@Override
	public LabelList getSelectedLabels()
	{
		// Reading only the favorites panel works because any selected non-favorite is moved into
		// extraLabels and shown there.
		return favoriteLabels.getSelectedLabels();
	}

	@Override
	public void selectLabels( LabelList labels )
	{
		favoriteLabels.selectLabels( labels );
		otherLabels.selectLabels( labels );
	}

	@Override
	public void selectLabels( LabelList labels, boolean isForcedSelection )
	{
		favoriteLabels.selectLabels( labels, isForcedSelection );
		otherLabels.selectLabels( labels, isForcedSelection );
	}

	@Override
	public void preselectLabels( LabelList labels )
	{
		// Also kept on this panel, because refreshGUI reapplies it to the favorites panel on every
		// refresh.
		super.preselectLabels( labels );

		favoriteLabels.preselectLabels( labels );
		otherLabels.preselectLabels( labels );
	}

	@Override
	public void clearSelection()
	{
		favoriteLabels.clearSelection();
		otherLabels.clearSelection();
	}

	@Override
	public void labelSelectionChanged( LabelList labels )
	{
		// Subtracts favorites only; for example, a selection {A (favorite), X} yields news {X}, so
		// X joins extraLabels and the panel refreshes before the selection is pushed down.
		LabelList allLabels=getConsolidateLabelList().getFavoritesLabels();
		List<Label> news = (List<Label>) CollectionUtils.subtract( labels, allLabels );

		if ( news!=null && !news.isEmpty() ) {
			VectorUtilities.addUniqueElements( extraLabels, news );
			refreshGUI();
		}

		// Pushed after the refresh, so the favorites panel already contains X and can mark it.
		favoriteLabels.selectLabels( labels );
		otherLabels.selectLabels( labels );
	}

	@Override
	public void labelSelectionChanged( Label label, boolean isSelected )
	{
		// The toggled label itself is not used; the favorites panel's whole selection is re-pushed
		// to both children to keep them aligned.
		LabelList selection=getSelectedLabels();
		selectLabels( selection );
	}

	@Override
	public void forceSelectedLabels( boolean force )
	{
		if ( favoriteLabels!=null ) {
			favoriteLabels.forceSelectedLabels( force );
		}
		if ( otherLabels!=null ) {
			otherLabels.forceSelectedLabels( force );
		}
	}


	/**
	 * Sets the max width of labels.
	 */
	public void setMaxWidth( int maxWidth )
	{
		// Only the favorites panel takes a width limit; the search row keeps its own layout.
		if ( favoriteLabels!=null ) {
			favoriteLabels.setMaxWidth( maxWidth );
		}
	}
}
