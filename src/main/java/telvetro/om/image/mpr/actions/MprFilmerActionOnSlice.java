/*
 * Filmer action bound to one slice. Before printing, it makes that slice the window's last clicked
 * slice, which the inherited actionPerformed reads, and the selection stays changed afterwards.
 */
package telvetro.om.image.mpr.actions;

import java.awt.event.ActionEvent;

import telvetro.om.image.mpr.MprImageWindowSlice;

public class MprFilmerActionOnSlice extends MprFilmerAction {
	private MprImageWindowSlice slice;
	
	public MprFilmerActionOnSlice(MprImageWindowSlice slice) {
		super(slice.getMprImageWindow());
		this.slice = slice;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getMprImageWindow().setLastClickedImageSlice(slice);
		super.actionPerformed(e);
	}
}
