package lorratec.entity.tmr.regression;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.table.TableColumn;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.ss.usermodel.Cell;
import org.slf4j.Logger;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionGroup;
import lorratec.awt.actions.ActionGroupItem;
import lorratec.awt.actions.ActionMenuItem;
import lorratec.awt.badgebutton.BadgeButtonPanel;
import lorratec.awt.search.IPresetComponent;
import lorratec.awt.search.SearchFieldElement;
import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.SearchCriteriaDefinition;
import lorratec.generic.thisLorratecApplication;

/**
 * Regression test for the first sheet of the workbook: reads a category, option and sub-option
 * hierarchy, then marks each option found in the live main frame through testSucceed.
 */
public class RegressionTestFirstSheet extends RegressionTest {

	private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	/** map containing data of the sheet */
	private Map<String, Map<Cell, List<Cell>>> map = new LinkedHashMap<>();
	
	/**
	 * Constructor of RegressionTestFirstSheet
	 * @param file : the file to get all data 
	 */
	public RegressionTestFirstSheet(File file){
		super(file);				
		// The worksheet must be set before parsingExcel, because constructMap reads it.
		worksheet = workbook.getSheetAt(0);	
		//Construct the map
		parsingExcel();
	}
	
	/**
	 * construct the map for the first sheet
	 */
	@Override
	protected void constructMap()
	{
		// Carries over from row to row, so option rows with an empty category column attach to the
		// nearest category above them.
		String categoryValue = "";
		// Holds the last option cell seen, so sub-option rows attach to the option above them.
		HSSFCell cell = null;		
		for(int i = HEADER_ROW+1; i <= worksheet.getLastRowNum(); i++)
		{
			// Each row is guarded on its own: a row that throws is logged and parsing goes on with
			// the next row.
			try {

				//If there is no line, pass to the next one
				if(worksheet.getRow(i) != null)
				{
					// Category level
					if(worksheet.getRow(i).getCell(CATEGORY_COLUMN)!= null && !"".equals(worksheet.getRow(i).getCell(CATEGORY_COLUMN).getStringCellValue()))
					{
						//Get the category name on the line
						categoryValue = worksheet.getRow(i).getCell(CATEGORY_COLUMN).getStringCellValue();
						// A category name that appears again replaces the earlier entry with a new
						// empty map, so the options gathered under the first occurrence are lost.
						map.put(categoryValue, new LinkedHashMap<>());
					}
					//Option is not null                                                                                    
					if(worksheet.getRow(i).getCell(OPTION_COLUMN)!= null && !"".equals(worksheet.getRow(i).getCell(OPTION_COLUMN).getStringCellValue()))
					{
						cell = worksheet.getRow(i).getCell(OPTION_COLUMN);
						// Options are keyed by their cell, not their text, so testSucceed can mark
						// that exact cell in the sheet.
						map.get(categoryValue).put(worksheet.getRow(i).getCell(OPTION_COLUMN), new ArrayList<>());
					}
					//Sub option is not null
					if(worksheet.getRow(i).getCell(SUB_OPTION_COLUMN)!= null && !"".equals(worksheet.getRow(i).getCell(SUB_OPTION_COLUMN).getStringCellValue()))			
					{ 
						// The list is changed in place, so the put below stores the same list
						// again.
						List<Cell> cells = map.get(categoryValue).get(cell);
						cells.add(worksheet.getRow(i).getCell(SUB_OPTION_COLUMN));
						map.get(categoryValue).put(cell, cells);
					} 
				}	
			}catch (Throwable e) {
				LOGGER.error(e.getMessage(), e);				
			}	
		}
	}
		
	/**
	 * to execute the regression test for the first sheet
	 */
	@Override
	public void executeRegression()
	{
		// The map is a LinkedHashMap, so categories are tested in sheet order.
		for(String category : map.keySet() ) {
			//Get all options
			Set<Cell> cells = map.get(category).keySet();
			//Run the test matching the category
			switch (category) {
				case "Default buttons of upper horizontal toolbar":     testExistenceDefaultButton(cells); break;
				case "Five default search filters":     				testExistenceDefaultSearchFilter(cells); break;
				case "Default search buttons":     						testExistenceDefaultSearchButton(cells); break;
				case "Tab [Patients]":     								testExistenceTabPatient(cells); break;
				case "Tab [Studies] (The patient name is selected in the tab [Patients])":   testExistenceTabStudies(cells); break;
				case "Tab [Series] (The study is selected in the tab [Studies])":     testExistenceTabSeries(cells); break;
				case "Search filters":     testExistenceSearchFilter(cells); break;
				case "searchPeriod":     testExistenceSearchPeriod(cells); break;
				case "searchTarget":     	testExistenceSearchTarget(cells); break;
				case "Report status":     	testExistenceReportStatus(cells); break;
				case "Check box [Limit search]":     testExistenceLimitSearch(cells); break;
				// Menu categories get the whole option map rather than the key set, because
				// sub-options are checked inside submenus.
				case "Menu [Local]":     	testExistenceMenu(map.get(category), ((BorneGUI)thisLorratecApplication.getReferenceFrame()).getMenuLocal()); break;
				case "Menu [Network]":     	testExistenceMenu(map.get(category), ((BorneGUI)thisLorratecApplication.getReferenceFrame()).getMenuNetwork()); break;            	 
				case "Menu [Document]": 	testExistenceMenu(map.get(category), ((BorneGUI)thisLorratecApplication.getReferenceFrame()).getMenuDocument()); break;
				case "Menu [Options]":  	testExistenceMenu(map.get(category), ((BorneGUI)thisLorratecApplication.getReferenceFrame()).getMenuOptions()); break;
				case "Menu [Window]":   	testExistenceMenu(map.get(category), ((BorneGUI)thisLorratecApplication.getReferenceFrame()).getMenuWindow()); break;  
				case "Menu [Help]":     	testExistenceMenu(map.get(category), ((BorneGUI)thisLorratecApplication.getReferenceFrame()).getMenuHelp()); break;  
			}
		}	
		// Results are written back into the same file only after every category has run. A write
		// failure is only logged.
		try (FileOutputStream fileOut = new FileOutputStream(file)) {
			// Write the file
			workbook.write(fileOut);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}	
	}
	
	/**
	 * To test the existence of each item in the menu of the main frame
	 * @param map : map containing all data 
	 * @param menu : the menu that is tested
	 */
	private void testExistenceMenu(Map<Cell, List<Cell>> map, JMenu menu)
	{
		// Each option is compared with every top-level component of the menu. A cell may be marked
		// more than once if several checks match.
		for(Cell cell : map.keySet())
		{
			for(Component component : menu.getMenuComponents()) {
				// Test if the option is an ActionMenuItem
				if(component instanceof ActionMenuItem && ((ActionMenuItem)component).getText().equalsIgnoreCase(cell.getStringCellValue().replace("…", "..."))) {
					testSucceed(cell);
				}
				// Test if the option is a JMenuItem
				if(component instanceof JMenuItem  && ((JMenuItem)component).getText().equalsIgnoreCase(cell.getStringCellValue().replace("…", "..."))) {
					testSucceed(cell);
				}
				// Test if the option is a GroupMenu
				if(component instanceof ActionGroup.ActionGroupMenu) {
					// The sub-options of the current option are looked for in every group menu,
					// not only in the one whose text matches the option.
					ActionGroup.ActionGroupMenu jMenu = (ActionGroup.ActionGroupMenu)component;

					for(Cell menuCell : map.get(cell))
					{
						for (int i = 0; i < jMenu.getActionGroup().getActions().size(); i++) {
							String actionName = "";
							Action actionMenu = jMenu.getActionGroup().getActions().get(i);
							// Group items are compared by their submenu item name and other
							// actions by their toolbar button name. Both kinds also match on
							// getName.
							if(actionMenu instanceof ActionGroupItem) {
								actionName = ((ActionGroupItem)actionMenu).getSubmenuItemName();
							}else {
								actionName = actionMenu.getToolbarButtonName();
							}
							if((actionName != null && actionName.equalsIgnoreCase(menuCell.getStringCellValue().replace("…", "...")))
									|| (actionMenu.getName() != null && actionMenu.getName().equalsIgnoreCase(menuCell.getStringCellValue().replace("…", "...")))) {
								testSucceed(menuCell);
							}
						}	
					}	
				}
				
				// Test if the option is a JMenu
				if(component instanceof JMenu) {
					JMenu jMenu = (JMenu)component;
					for(Cell menuCell : map.get(cell))
					{
						// Only the direct children of the submenu are checked. Deeper levels are
						// not visited.
						for(int i = 0; i < jMenu.getMenuComponents().length; i++)
						{
							Component comp = jMenu.getMenuComponent(i);									
							if(comp instanceof JMenuItem && ((JMenuItem)comp).getText().equalsIgnoreCase(menuCell.getStringCellValue().replace("…", "..."))) {
								testSucceed(menuCell);
							}	

							if(comp instanceof ActionMenuItem && ((ActionMenuItem) comp).getText().equalsIgnoreCase(menuCell.getStringCellValue().replace("…", "..."))) {
								testSucceed(menuCell);
							}
						}
					}	
				}
			}	
		}	
	}

	/**
	 * To test the existence of the button limit search 
	 * @param cells : the set of elements that you need to test
	 */
	private void testExistenceLimitSearch(Set<Cell> cells) {

		BorneGUI borne = ((BorneGUI)thisLorratecApplication.getReferenceFrame());
		for(Cell cell : cells)
		{	
			// Here and in the other list checks below, matching ignores case but does not replace
			// the ellipsis character.
			if(borne.getSearchGui().getLimitButton().getText().equalsIgnoreCase(cell.getStringCellValue())) {
				testSucceed(cell);
			}
		}

	}

	/**
	 * To test the existence of the Report status dropdown button
	 * @param cells : the set of elements that you need to test
	 */
	private void testExistenceReportStatus(Set<Cell> cells) {

		BorneGUI borne = ((BorneGUI)thisLorratecApplication.getReferenceFrame());
		for(Cell cell : cells)
		{	
			// The model is read again for each cell, so each cell sees the current contents of the
			// dropdown.
			ComboBoxModel model = borne.getSearchGui().getReportStatus().getModel();
			for(int i =0; i < model.getSize(); i++) {
				if(model.getElementAt(i).toString().equalsIgnoreCase(cell.getStringCellValue())) {
					testSucceed(cell);
				}
			}
		}

	}

	/**
	 * To test the existence of each item in the search target dropdown button
	 * @param cells : the set of elements that you need to test
	 */
	private void testExistenceSearchTarget(Set<Cell> cells) {

		BorneGUI borne = ((BorneGUI)thisLorratecApplication.getReferenceFrame());
		for(Cell cell : cells)
		{	
			ComboBoxModel model = borne.getSearchGui().getSearchTarget().getModel();
			for(int i =0; i < model.getSize(); i++) {
				if(model.getElementAt(i).toString().equalsIgnoreCase(cell.getStringCellValue())) {
					testSucceed(cell);
				}
			}
		}

	}

	/**
	 * To test the existence of each item in the search period dropdown button
	 * @param cells : the set of elements that you need to test
	 */
	private void testExistenceSearchPeriod(Set<Cell> cells) {

		BorneGUI borne = ((BorneGUI)thisLorratecApplication.getReferenceFrame());
		for(Cell cell : cells)
		{	
			ComboBoxModel model = borne.getSearchGui().getSearchPeriod().getModel();
			for(int i =0; i < model.getSize(); i++) {
				if(model.getElementAt(i).toString().equalsIgnoreCase(cell.getStringCellValue())) {
					testSucceed(cell);
				}
			}
		}
	}

	/**
	 * To test the existence of each possible search filter of the main frame
	 * @param cells : the set of elements that you need to test
	 */
	private void testExistenceSearchFilter(Set<Cell> cells) {

		BorneGUI borne = ((BorneGUI)thisLorratecApplication.getReferenceFrame());
		for(Cell cell : cells)
		{	
			// Compared with every possible field, not only with the filters shown by default.
			for(SearchCriteriaDefinition searchCriteriaDefinition : borne.getSearchModel().getPossibleFields()) {
				if(searchCriteriaDefinition.getText().equalsIgnoreCase(cell.getStringCellValue())) {
					testSucceed(cell);
				}
			}	
		}

	}

	/**
	 * To test the existence of each column in the tab Series of the main frame
	 * @param cells : the set of elements that you need to test
	 */
	private void testExistenceTabSeries(Set<Cell> cells) {

		BorneGUI borne = ((BorneGUI)thisLorratecApplication.getReferenceFrame());
		for(Cell cell : cells)
		{	
			Enumeration<TableColumn> columns = borne.getSeriesTable().getColumnModel().getColumns();
			for(TableColumn column : Collections.list(columns)) {
				// The column is matched by the string form of its header value.
				if(column.getHeaderValue().toString().equalsIgnoreCase(cell.getStringCellValue())) {
					testSucceed(cell);
				}
			}	
		}
	}

	/**
	 * To test the existence of each column in the tab Studies of the main frame
	 * @param cells : the set of elements that you need to test
	 */
	private void testExistenceTabStudies(Set<Cell> cells) {

		BorneGUI borne = ((BorneGUI)thisLorratecApplication.getReferenceFrame());
		for(Cell cell : cells)
		{	
			Enumeration<TableColumn> columns = borne.getExamsTable().getColumnModel().getColumns();
			for(TableColumn column : Collections.list(columns)) {
				if(column.getHeaderValue().toString().equalsIgnoreCase(cell.getStringCellValue())) {
					testSucceed(cell);
				}
			}	
		}
	}

	/**
	 * To test the existence of each column in the tab Patients of the main frame
	 * @param cells : the set of elements that you need to test
	 */
	private void testExistenceTabPatient(Set<Cell> cells) {

		BorneGUI borne = ((BorneGUI)thisLorratecApplication.getReferenceFrame());
		for(Cell cell : cells)
		{	
			Enumeration<TableColumn> columns = borne.getPatientsTable().getColumnModel().getColumns();
			for(TableColumn column : Collections.list(columns)) {
				if(column.getHeaderValue().toString().equalsIgnoreCase(cell.getStringCellValue())) {
					testSucceed(cell);
				}
			}	
		}
	}

	/**
	 * To test the existence of each button in the default search buttons 
	 * @param cells : the set of elements that you need to test
	 */
	private void testExistenceDefaultSearchButton(Set<Cell> cells) {
		BorneGUI borne = ((BorneGUI)thisLorratecApplication.getReferenceFrame());

		// A button counts as found if it appears as a BadgeButtonPanel, a plain JButton in the
		// presets panel, or a preset name.
		for(Cell cell : cells)	{
			//Get from the component panel in the search menu
			for(Component component : borne.getSearchGui().getPresetsPanel().getComponents()) {
				//Get from on the buttons BadgeButtonPanel
				if(component instanceof BadgeButtonPanel && ((BadgeButtonPanel)component).getButton().getText().equalsIgnoreCase(cell.getStringCellValue())) {
					testSucceed(cell);
				}

			}
			for(Component component : borne.getSearchGui().getPresetsPanel().getComponents()) {
				//Get from on the buttons JButton
				if(component instanceof JButton && ((JButton)component).getText().equalsIgnoreCase(cell.getStringCellValue())) {
					testSucceed(cell);
				}
			}
			//Get from the search GUI's preset buttons list, and test if the preset has the same name
			for(IPresetComponent presetComponent : borne.getSearchGui().getPresetButtons()) {
				if(presetComponent.getPreset().getName().equalsIgnoreCase(cell.getStringCellValue())) {
					testSucceed(cell);
				}
			}
		}

	}

	/**
	 * To test the existence of each button in the default button of the upper horizontal toolbar of the main frame
	 * @param cells : the set of elements that you need to test
	 */
	private void testExistenceDefaultButton(Set<Cell> cells) {	

		BorneGUI borne = ((BorneGUI)thisLorratecApplication.getReferenceFrame());
		List<Action> toolBarAction = borne.getMainToolbar().getActions();

		for(Cell cell : cells)	{
			for(Action action : toolBarAction) {
				// Either name may be null, so each is checked before comparing. A match on either
				// marks the cell.
				if((action.getToolbarButtonName() != null && action.getToolbarButtonName().equalsIgnoreCase(cell.getStringCellValue()))
						|| (action.getName() != null && action.getName().equalsIgnoreCase(cell.getStringCellValue()))) {
					testSucceed(cell);
				}
			}	
		}		
	}

	/**
	 * To test the existence of each filter of the 5 default search filters of the main frame
	 * @param cells : the set of elements that you need to test
	 */
	private void testExistenceDefaultSearchFilter(Set<Cell> cells) {
		BorneGUI borne = ((BorneGUI)thisLorratecApplication.getReferenceFrame());

		for(Cell cell : cells)	{
			for(SearchFieldElement searchFieldElement : borne.getSearchGui().getSearchFieldElement()) {
				// Only the criterion currently selected in each search field is compared, so the
				// result depends on the field's current selection.
				if(searchFieldElement.getSelectedCriteriaDefinition().getText().equalsIgnoreCase(cell.getStringCellValue())) {
					testSucceed(cell);
				}
			}
		}
	}

}
