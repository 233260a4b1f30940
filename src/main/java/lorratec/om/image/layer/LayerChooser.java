/*
 * Dialog that lists the study layers of one category in a table and, on confirmation, captures the
 * selected rows as StudyLayer objects. The selection mode is passed to the table factory. If no
 * row is selected, validation fails with a translated message.
 */
package lorratec.om.image.layer;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import lorratec.awt.AbstractDialogOld;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class LayerChooser extends AbstractDialogOld{

	private LayersTableModel myModel=null;

	private StudyLayer[] chosenLayers=null;

	private LayersTableModel.LayersTable myTable=null;

	public LayerChooser(StudyLayerList sll,ImageSliceViewer myImageWindow,StudyLayerList.LayerCategory type,int selectionMode) {

		super(myImageWindow,Language.translate("Choose a layer"),Language.translate("Select"));
		// buildMainPane must come first because buildGUI fills getMainPanel, and the model must
		// exist before buildGUI calls tableFactory on it.
		buildMainPane();

		myModel=new LayersTableModel(sll,type,LayersTableModel.propertiesBasic);
		
		buildGUI( selectionMode);
	}
	private void buildGUI(int selectionMode) {

		JPanel contentPane=getMainPanel();
		contentPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		contentPane.setLayout(new BorderLayout());

		myTable=myModel.tableFactory(selectionMode);
		JScrollPane myScrollPane=new JScrollPane(myTable.panelFactory(null,null));
		contentPane.add(myScrollPane,BorderLayout.CENTER);
	}


	/**
	 * The rows are copied into chosenLayers only here, so getChosenLayers stays null until a
	 * validation succeeds.
	 */
	protected boolean validateInput() throws Exception {
		int[] rows=myTable.getSelectedRows();
		if (rows.length>0){
			chosenLayers=new StudyLayer[rows.length];
			for (int i=0;i<rows.length;i++)
				chosenLayers[i]=myModel.getLayer(rows[i]);
			return true;
		}
		else throw new Exception(Language.translate("Please click on a layer first."));
	}
	
	public int getNumberOfLayers(){
		return myTable.getRowCount();
	}
	
	public StudyLayer getLayerAt(int i){
		return myModel.getLayer(i);
	}
	
	public StudyLayer[] getChosenLayers(){
		return chosenLayers;
	}
	
	/**
	 * Safe to call before the table is built; otherwise releases it through its own finish method.
	 */
	public void finish(){
		if (myTable!=null)
			myTable.finish();
	}

}
