/*
 * Message holding a list of measure data models in slot 0 and the fromTmr flag in slot 1.
 */
package lorratec.measure.message;

import com.lorratec.core.measure.model.MeasureDataModel;

import java.util.List;

import lorratec.net.Message;

public class AddMeasuresMessage extends Message {

	private static final long serialVersionUID = -1916357854194443176L;

	public AddMeasuresMessage(List<MeasureDataModel> measureDataModel, boolean fromTmr) {
		put(measureDataModel);
		put(fromTmr);
	}

	@SuppressWarnings("unchecked")
	public List<MeasureDataModel> getMeasuresDataModel() {
		return (List<MeasureDataModel>) get(0);
	}

	public boolean isFromTmr() {
		return (Boolean) get(1);
	}

}
