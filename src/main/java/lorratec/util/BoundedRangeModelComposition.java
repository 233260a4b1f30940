/*
 * Splits one parent progress model into consecutive slices. Each sub-model starts at the sum of
 * the ranges handed out before it, and each change to a sub-model is mapped onto the parent's
 * minimum-to-maximum span.
 */
package lorratec.util;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BoundedRangeModelComposition {
	
	private class BoundedRangeSubModel extends DefaultProgressModel {
		private int range;
		private int startValue;

		protected BoundedRangeSubModel(int startValue, int range) {
			super(0,0,0,100);
			this.range = range;
			this.startValue = startValue;
			addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Sub-values are read on a 0..100 scale: with slices of 30 and 70, the second
					// slice at 50 reports 30 + 50*70/100 = 65.
					BoundedRangeModelComposition.this.onSubProgressIncremented( 
							startValue + getValue() * BoundedRangeSubModel.this.range / 100);
				} 
			});
		}
	}
	
	private ProgressModel model;
	private final Vector subModels = new Vector();
	private int totalRange = 0;
	
	public BoundedRangeModelComposition(ProgressModel model) {
		this.model = model;
	}
	
	public BoundedRangeSubModel getNewSubprogressModel(int range) {
		BoundedRangeSubModel submodel = new BoundedRangeSubModel(totalRange,range);
		subModels.addElement(submodel);
		totalRange += range;
		return submodel;
	}
	
	private void onSubProgressIncremented(int value) {
		// Divides by the total at call time, so adding slices later rescales earlier progress.
		// With a total of 100 and a parent of 0..200, 65 becomes 130.
		if (model != null)
			model.setValue(value * (model.getMaximum() - model.getMinimum()) / totalRange + model.getMinimum());
	}
}
