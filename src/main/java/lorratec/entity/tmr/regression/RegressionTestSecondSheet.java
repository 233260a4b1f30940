/*
 * Checks that the menu entries, toolbar buttons and mouse tools listed on the second sheet of a
 * regression workbook exist in the current image slice viewer, and writes the workbook back to its
 * file. constructMap reads the sheet into four linked maps that form a tree: category label,
 * option, then up to three sub-option levels. executeRegression walks the categories in sheet
 * order and sends each one to a checker that matches the cell text against live action names. Each
 * match passes its cell to testSucceed. The file is overwritten only after every category has been
 * checked.
 */
package lorratec.entity.tmr.regression;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.ss.usermodel.Cell;
import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionGroup;
import lorratec.awt.actions.ActionGroupItem;
import lorratec.om.image.ActionManager;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.action.slice.ImageSliceViewerActions;
import lorratec.om.image.action.slice.group.CBPresetActionGroup;
import lorratec.om.image.action.window.ImageWindowActions;
import lorratec.om.image.action.window.group.MatrixActionGroup;
import lorratec.om.image.toolbar.SingleToolbarManager;

public class RegressionTestSecondSheet extends RegressionTest {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Category label to its option cells. A LinkedHashMap keeps the sheet's row order, so
     * categories are checked top to bottom.
     */
    private Map<String,List<Cell>> category = new LinkedHashMap<>();
    /**
     * Option cell to the cells of the next column that belong under it. Every option cell gets an
     * entry, possibly empty, so lookups for parsed options never return null.
     */
    private Map<Cell,List<Cell>> option = new LinkedHashMap<>();
    /**
     * Sub-option cell to its second-level cells. Filled the same way as option, one column further
     * right.
     */
    private Map<Cell,List<Cell>> subOption1 = new LinkedHashMap<>();
    /**
     * Second-level cell to its third-level cells, which are always leaves.
     */
    private Map<Cell,List<Cell>> subOption2 = new LinkedHashMap<>();

    /**
     * Read once at construction, so isActionExist keeps checking this viewer's actions even if the
     * current viewer changes later. The matrix, preset and mouse checks query the current viewer
     * again on each call.
     */
    private ImageSliceViewerActions actions = ViewerManager.getCurrentImageSliceViewer().getActions();

    public RegressionTestSecondSheet(File file) {
        super(file);
        // Index 1 selects the second sheet; the base constructor's sheet choice is replaced.
        worksheet = workbook.getSheetAt(1);
        parsingExcel();
    }

    @Override
    public void executeRegression(){
        // Labels are matched exactly, case included. A category that matches no case is skipped
        // without being reported.
        for(String categoryKey : category.keySet()){
            switch (categoryKey){
                case "Embedded vertical toolbar + Single toolbar":
                    testExistenceActionToolbar(category.get(categoryKey));
                    break;
                case "Menu [File]" :
                    testExistenceMenu(category.get(categoryKey), "File");
                    break;
                case "Menu [Display]" :
                    testExistenceMenu(category.get(categoryKey), "Display");
                    break;
                case "Menu [Edit]" :
                    testExistenceMenu(category.get(categoryKey), "Edit");
                    break;
                case "Menu [Tools]" :
                    testExistenceMenu(category.get(categoryKey), "Tools");
                    break;
                case "Menu [Image Processing]" :
                    testExistenceMenu(category.get(categoryKey), "Image Processing");
                    break;
                case "Menu [Layers]" :
                    testExistenceMenu(category.get(categoryKey), "Layers");
                    break;
                case "Menu [Window]" :
                    testExistenceMenu(category.get(categoryKey), "Window");
                    break;
                case "Menu [Options]" :
                    testExistenceMenu(category.get(categoryKey), "Options");
                    break;
                case "Menu [Help]" :
                    testExistenceMenu(category.get(categoryKey), "Help");
                    break;
            }
        }
        // The workbook is written after all checks, so whatever testSucceed recorded in the cells
        // is saved. An I/O failure is only logged and is not rethrown.
        try(FileOutputStream fileOut = new FileOutputStream(file)){
            workbook.write(fileOut);
        }catch (IOException e){
            LOGGER.error(e.getMessage(),e);
        }
    }

    /**
     * Each option cell's text chooses how it is checked. Named groups (Matrix, C&B presets, the
     * four mouse sides, the toolbar popup) check the option's child cells rather than the option
     * itself.
     */
    private void testExistenceActionToolbar(List<Cell> categoryValues){
        for(Cell option : categoryValues){
            switch (option.getStringCellValue()) {
                case "Matrix":
                    testExistenceMatrixAction(this.option.get(option));
                    break;
                case "C&B presets":
                    testExistenceCBAction(this.option.get(option));
                    break;
                case "Left":
                    testExistenceMouseAction(this.option.get(option), MouseToolsManager.ToolSides.LEFT);
                    break;
                case "Right":
                    testExistenceMouseAction(this.option.get(option), MouseToolsManager.ToolSides.RIGHT);
                    break;
                case "Center":
                    testExistenceMouseAction(this.option.get(option), MouseToolsManager.ToolSides.CENTER);
                    break;
                case "Wheel":
                    testExistenceMouseAction(this.option.get(option), MouseToolsManager.ToolSides.WHEEL);
                    break;
                case "Right click on toolbar":
                    testExistenceActionRightClickOnToolbar(this.option.get(option));
                    break;
                default:
                    // Any other option is treated as a toolbar button and looked up among the user
                    // actions stored under the "DEFAULT" key. If that key is absent, nothing is
                    // marked.
                    List<Action> defaultAction = SingleToolbarManager.getInstance().getActionsManager().getUserActions().get("DEFAULT");
                    if (defaultAction == null)
                        break;
                    for(Action action : defaultAction){
                        if(option.getStringCellValue().equalsIgnoreCase(action.getToolbarButtonName())){
                            testSucceed(option);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Every non-null toolbar descriptor is searched, so a name found on several toolbars passes
     * its cell to testSucceed several times. For a popup entry that is an ActionGroup, the child
     * cells of o are matched against the group's members.
     */
    private void testExistenceActionRightClickOnToolbar(List<Cell> option){
        SingleToolbarManager.SingleToolbarDescriptor[] descriptors = SingleToolbarManager.getInstance().getSingleToolbarDescriptors();
        for (SingleToolbarManager.SingleToolbarDescriptor descriptor : descriptors) {
            if (descriptor == null) continue;
            for (Cell o : option) {
                for (Action a : descriptor.getToolbar().getPopupMenuActionList().getActions()) {
                    if (a instanceof ActionGroup) {
                        ActionGroup actionGroup  = (ActionGroup)a;
                        for (Cell subOption : subOption1.get(o)) {
                            for (Action action : actionGroup.getActions()) {
                                // The single ellipsis character from the sheet is turned into
                                // three dots before comparing, because the action names use three
                                // dots. Matching ignores case.
                                if (action.getToolbarButtonName().equalsIgnoreCase(subOption.getStringCellValue().replace("…", "..."))) {
                                    testSucceed(subOption);
                                }
                            }
                        }
                    }
                    if(a.getToolbarButtonName().equalsIgnoreCase(o.getStringCellValue().replace("…", "..."))){
                        testSucceed(o);
                    }
                }
            }
        }
    }

    private void testExistenceMatrixAction(List<Cell> cellList){
        // The cast assumes the current viewer's actions are ImageWindowActions. Any other type
        // throws ClassCastException, which this class does not catch.
        MatrixActionGroup matrixActionGroup = ((ImageWindowActions) ViewerManager.getCurrentImageSliceViewer().getActions()).getMatrixActionGroup();
        for(Cell e : cellList){
            for(Action action : matrixActionGroup.getActions()){
                // This check is exact and case-sensitive, unlike the mouse and popup checks.
                if(e.getStringCellValue().equals(action.getToolbarButtonName())){
                    testSucceed(e);
                }
            }
        }
    }

    private void testExistenceCBAction(List<Cell> cellList){
        // Same lookup as the matrix check, but it reads the preset group. The local name refers to
        // that preset group.
        CBPresetActionGroup matrixActionGroup = ((ImageWindowActions) ViewerManager.getCurrentImageSliceViewer().getActions()).getPresetActionGroup();
        for(Cell e : cellList){
            for(Action action : matrixActionGroup.getActions()){
                if(e.getStringCellValue().equals(action.getToolbarButtonName())){

                    testSucceed(e);
                }
            }
        }
    }

    private void testExistenceMouseAction(List<Cell> cell, MouseToolsManager.ToolSides toolSides){
       // Picks the tool bound to the given mouse side and compares each cell with its action
       // managers' button names, ignoring case.
       MouseToolsManager.Tool tool  = ViewerManager.getCurrentImageSliceViewer().getMouseToolsManager().getTool(toolSides);
       List<ActionManager> actionManagers = tool.getActionManagers();
        for(Cell e : cell){
            for(ActionManager actionManager : actionManagers){
                if(e.getStringCellValue().equalsIgnoreCase(actionManager.getToolbarButtonName())){
                    testSucceed(e);
                }
            }
        }
    }

    /**
     * Only leaf cells are checked: a cell with children is never looked up itself, only its
     * descendants are. Example: option "Export" with sub-option "PNG" and no deeper cells leads to
     * a single isActionExist("PNG") call.
     */
    private void testExistenceMenu(List<Cell> categoryValues, String file){
        for(Cell optionCell : categoryValues){
                if(option.get(optionCell).isEmpty()){
                    if(isActionExist(optionCell.getStringCellValue())){
                        testSucceed(optionCell);
                    }
                }else {
                    for(Cell subOptionCell : option.get(optionCell)){
                        if(subOption1.get(subOptionCell).isEmpty()){
                            if(isActionExist(subOptionCell.getStringCellValue())){
                                testSucceed(subOptionCell);
                            }
                        }else {
                            for(Cell subOption2Cell : subOption1.get(subOptionCell)){
                                if(subOption2.get(subOption2Cell).isEmpty()){
                                    if(isActionExist(subOption2Cell.getStringCellValue())){
                                        testSucceed(subOption2Cell);
                                    }
                                }else {
                                    for(Cell subOption3Cell : subOption2.get(subOption2Cell)){
                                        if(isActionExist(subOption3Cell.getStringCellValue())){
                                            testSucceed(subOption3Cell);
                                        }
                                    }
                                }
                            }
                        }
                    }
            }
        }
    }

    /**
     * Returns at the first hit. Members of an ActionGroup and top-level actions must match a
     * toolbar button name or action name exactly. An ActionGroupItem also matches when its submenu
     * item name ends with the text. For example, a submenu name that ends in "Save As..." matches
     * the text "Save As…" once the ellipsis is converted.
     */
    private boolean isActionExist(String currentAction){
        currentAction = currentAction.replace("…", "...");
        for(Action action : actions.getActions()){
            if(action instanceof ActionGroup){
                ActionGroup group = (ActionGroup) action;
                for(Action actionGroup : group.getActions()){
                    if(actionGroup.getToolbarButtonName().equals(currentAction) || actionGroup.getName().equals(currentAction))
                     return true;
                }
            }
            if(action instanceof ActionGroupItem){
                ActionGroupItem actionGroupItem = (ActionGroupItem) action;
                if(actionGroupItem.getSubmenuItemName().endsWith(currentAction)){
                    return true;
                }
            }
            if(action.getToolbarButtonName().equals(currentAction) || action.getName().equals(currentAction)){
                return true;
            }
        }
        return false;
    }

    @Override
    protected void constructMap(){
        // These locals outlive each row, so a blank cell inherits the parent from an earlier row.
        // For example, row 5 has category "Menu [File]" and option "Open", and row 6 has only the
        // sub-option "Recent"; "Recent" is then added under the "Open" cell from row 5.
        String categoryValue = "";
        HSSFCell cell = null;
        HSSFCell cell1 = null;
        HSSFCell cell2 = null;
        Cell subOption3Cell = null;

        // Rows start just after the header row. Missing rows are skipped, and cells left empty
        // leave the current parents unchanged.
        for (int i = super.HEADER_ROW+1; i <= worksheet.getLastRowNum(); i++) {
            try {
                if (worksheet.getRow(i) == null)
                    continue;
                // Category and option cells are read with getStringCellValue directly, so a
                // non-string cell there throws. The catch below logs it and moves on to the next
                // row.
                if (worksheet.getRow(i).getCell(super.CATEGORY_COLUMN) != null
                        && !"".equals(worksheet.getRow(i).getCell(super.CATEGORY_COLUMN).getStringCellValue())) {
                    categoryValue = worksheet.getRow(i).getCell(super.CATEGORY_COLUMN).getStringCellValue();
                    category.put(categoryValue, new ArrayList<>());
                }
                if (worksheet.getRow(i).getCell(super.OPTION_COLUMN) != null
                        && !"".equals(worksheet.getRow(i).getCell(super.OPTION_COLUMN).getStringCellValue())) {
                    cell = worksheet.getRow(i).getCell(super.OPTION_COLUMN);
                    // If an option appears before any category, the lookup under "" returns null
                    // and the add throws. That row is logged and dropped, and any changes made
                    // earlier in the same row remain.
                    List<Cell> options = category.get(categoryValue);
                    options.add(cell);
                    category.put(categoryValue, options);
                    option.put(cell, new ArrayList<>());
                }
                if (worksheet.getRow(i).getCell(super.SUB_OPTION_COLUMN) != null
                        && !"".equals(getValue(i,SUB_OPTION_COLUMN))) {
                    cell1 = worksheet.getRow(i).getCell(super.SUB_OPTION_COLUMN);
                    // Uses the most recent option cell, even if it came from an earlier row.
                    List<Cell> subOption = option.get(cell);
                    subOption.add(cell1);
                    option.put(cell, subOption);
                    subOption1.put(cell1, new ArrayList<>());
                }
                if (worksheet.getRow(i).getCell(super.SUB_OPTION2_COLUMN) != null
                        && !"".equals(getValue(i, SUB_OPTION2_COLUMN))) {
                    cell2 =  worksheet.getRow(i).getCell(super.SUB_OPTION2_COLUMN);
                    List<Cell> subOption1Cell = subOption1.get(cell1);
                    subOption1Cell.add(cell2);
                    subOption1.put(cell1, subOption1Cell);
                    subOption2.put(cell2, new ArrayList<>());
                }
                if (worksheet.getRow(i).getCell(super.SUB_OPTION3_COLUMN) != null
                        &&!"".equals(getValue(i, SUB_OPTION3_COLUMN))) {
                    subOption3Cell = worksheet.getRow(i).getCell(super.SUB_OPTION3_COLUMN);
                    List<Cell> subOption2Cell = subOption2.get(cell2);
                    subOption2Cell.add(subOption3Cell);
                    subOption2.put(cell2, subOption2Cell);
                }
            } catch (Throwable e) {
                LOGGER.error(e.getMessage(),e);
            }
        }
    }

    /**
     * Converts a cell to text using POI's legacy integer cell types: 0 is numeric, 1 is string, 3
     * is blank. A numeric 5 becomes "5.0". Formula, boolean and error cells give "", so those rows
     * add nothing at that level.
     */
    public String getValue(Integer i, Integer option) {
        HSSFCell cell = worksheet.getRow(i).getCell(option);
        if(cell == null)
            return "";
        switch(cell.getCellType()) {
            case 0:
                return String.valueOf(cell.getNumericCellValue());
            case 1:
                return cell.getStringCellValue();
            case 3:
                return cell.getStringCellValue();
        }
        return "";
    }
}
