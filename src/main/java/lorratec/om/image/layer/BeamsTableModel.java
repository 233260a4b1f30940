/*
 * Shows a list of RTBeam objects transposed: each row is one beam property, column 0 holds the
 * translated property names and each later column holds one beam. A null list gives an empty
 * table.
 */
package lorratec.om.image.layer;

import javax.swing.DefaultListModel;
import javax.swing.table.AbstractTableModel;

import lorratec.util.Language;

public class BeamsTableModel extends AbstractTableModel{

	private DefaultListModel myBeams=null;

	public BeamsTableModel(DefaultListModel beams){
		super();
		myBeams=beams;
	}

	public int getColumnCount(){
		if(myBeams==null)
			return 0;
		// One column per beam plus the property-name column; three beams give four columns.
		return myBeams.size()+1;
	}

	public int getRowCount(){
		if(myBeams==null)
			return 0;
		return RTBeam.getNumberOfProperties();
	}

	public Object getValueAt(int row,int column){
		if(myBeams==null)
			return null;
		if(column==0){
			return RTBeam.getPropertyNameAt(row);
		}else{
			RTBeam beam=(RTBeam)myBeams.elementAt(column-1);
			Object value=beam.getPropertyValueAt(row);
			if(value instanceof Float){
				// Rounds floats to one decimal: 12.345 becomes round(123.45) = 123, then 12.3.
				int temp=Math.round(((Float)value).floatValue()*10f);
				value=new Float(temp/10f);
			}
			return value;
		}
	}

	public String getColumnName(int column){
		if(column==0){
			return Language.translate("Property");
		}else{
			RTBeam beam=(RTBeam)myBeams.elementAt(column-1);
			// The header is the translated word followed by the beam's "Beam number" property.
			return Language.translate("Beam")+" "+beam.getPropertyValueAt("Beam number");
		}
	}
}
