package lorratec.entity.tms.dailyactions;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.db.DocMM;
import lorratec.db.LorratecSQL;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.generic.SearchCriteriaDefinition;
import lorratec.generic.SearchCriteriaDictionary;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;
import lorratec.util.properties.PropertiesObjects;

/*
    <daily_action class="lorratec.entity.tms.dailyactions.UpdateDBFieldDailyAction">
        <key_words keywords="..."/>

        <nb_extra_days value="10"/>

        <document modality="DX" ><a_tag name="...." value="..."/></document>

        <db_field_to_update name="Site" text_to_prepend="***" text_to_postpend="..."/>
        <db_field_to_update name="Site" text_to_prepend="..."/>
    </daily_action>
*/
public class UpdateDBFieldDailyAction extends DailyActionOnDocument
{
    public class FieldToUpdate
    {
        SearchCriteriaDefinition field = null;
        int[] property = null;
        String textToPrepend = null;
        String textToPostpend = null;

        public SearchCriteriaDefinition getField() {
            return field;
        }

        public void setField(SearchCriteriaDefinition field) {
            this.field = field;
            Vector<int[]> properties = PropertiesObjects.getPropertiesFromList(field.getDefaultParameterName(), 1);
            if (properties != null && ! properties.isEmpty()) {
                this.property = properties.firstElement();
            }
        }

        public int[] getProperty() {
            return property;
        }

        public String getTextToPrepend() {
            return textToPrepend;
        }

        public void setTextToPrepend(String textToPrepend) {
            this.textToPrepend = textToPrepend;
        }

        public String getTextToPostpend() {
            return textToPostpend;
        }

        public void setTextToPostpend(String textToPostpend) {
            this.textToPostpend = textToPostpend;
        }


        public boolean isValid() {
            if (field == null) {
                return false;
            }
            
            return (textToPrepend != null && ! textToPrepend.isEmpty())
                || ((textToPostpend != null && ! textToPostpend.isEmpty()));
        }

        public void addToTableModel (DefaultTableModel model) {
            if (! isValid()) {
                return;
            }
            
            model.addRow(new String[] {"DB_update", getName()});
            model.addRow(new String[] {"    pre_pend", getTextToPrepend()});
            model.addRow(new String[] {"    post_pend", getTextToPostpend()});
        }
        
        @Override
        public String toString() {
            return "FIELD: " + field + ", pre-pend=[" + textToPrepend + "]"
                        + ", post-pend=[" + textToPostpend + "]";
        }
        
    }

    Vector<FieldToUpdate> fieldsToUpdate = new Vector<>();

    public UpdateDBFieldDailyAction(final XmlUtilities xml) throws XmlUtilities.XMLParsingException
    {
        super(xml);

        final Element actionNode = (Element) findActionNode(xml);
        final Vector<Node> childNodes = xml.GetChildNodesByTagName(actionNode, "db_field_to_update");
        for (final Node node : childNodes) {
            if (node instanceof Element == false) {
                continue;
            }
            final Element element = (Element) node;

            FieldToUpdate update = new FieldToUpdate();
            update.setField(SearchCriteriaDictionary.getInstance().getCriteriaDefinition(element.getAttribute("name")));
            if (element.getAttribute("text_to_prepend") != null) {
                update.setTextToPrepend(element.getAttribute("text_to_prepend"));
            }
            if (element.getAttribute("text_to_postpend") != null) {
                update.setTextToPostpend(element.getAttribute("text_to_postpend"));
            }

            if (! update.isValid()) {
                continue;
            }
            if ("MMel".equalsIgnoreCase(update.getField().getDbTable())) {
                this.fieldsToUpdate.addElement(update);
            } else {
                System_Out_Display.addSaveError("Field ["+update+"] not taken into account: "
                                + "only the fields concerning the table MMel are up to know managed.");
            }
        }

        if (this.fieldsToUpdate.isEmpty()) {
            throw new XmlUtilities.XMLParsingException("No fields to update are correctly defined.");
        }
    }

    @Override
    public TableModel getTableModel() {
        DefaultTableModel model = (DefaultTableModel) super.getTableModel();

        for (final FieldToUpdate field: this.fieldsToUpdate) {
            field.addToTableModel(model);
        }

        return model;
    }

    @Override
    protected boolean perform() throws Exception
    {
        final Vector docIds = this.retrieveDocumentIds();

        // treat the objects in slices of 1000 items
        final Vector<String> sqls = new Vector<>();
        if (docIds != null) {

            int positionInDocIDList = 0;
            final int MAX_NB_HEADERS_IN_A_TIME = 1000;
            while (positionInDocIDList < docIds.size()) {

                // recuperation of the list of docIds to convert to DocMM objects;
                final Vector partialDocIdList = new Vector();
                for (int split = positionInDocIDList;
                    split < Math.min(docIds.size(), positionInDocIDList + MAX_NB_HEADERS_IN_A_TIME);
                    split++) {
                    partialDocIdList.addElement(docIds.elementAt(split));
                }

                System_Out_Display.addSaveMsg("CleanUpDailyAction: SQL DOC (" + positionInDocIDList + " to "
                        + Math.min(docIds.size(), positionInDocIDList + MAX_NB_HEADERS_IN_A_TIME) + ")");
                System.out.println("CleanUpDailyAction: SQL DOC (" + positionInDocIDList + " to "
                        + Math.min(docIds.size(), positionInDocIDList + MAX_NB_HEADERS_IN_A_TIME) + ")");


                positionInDocIDList += MAX_NB_HEADERS_IN_A_TIME;

                // Conversion of the partialDocIdList on a DocMM list
                final Vector<DocMM> docs = retrieveDocumentHeaders(partialDocIdList);

                // build the update statements for all these docs
                for (DocMM doc : docs) {
                    for (FieldToUpdate field : this.fieldsToUpdate) {
                        basicElHeader bel = doc.getFirstElement();
                        final String sql = "UPDATE MMel SET "
                                + field.getField().getDbField()
                                + "= CONCAT("
                                + util_2.Quote(field.getTextToPrepend()) + ","
                                + util_2.Quote(bel.getPropertyValue(field.getProperty(), 0).toString()) + ","
                                + util_2.Quote(field.getTextToPostpend())
                                + ") WHERE elId='" + bel.getId() + "';";

                        sqls.addElement(sql);
                    }
                }

            }

        }

        // execute the SQL statements
        LorratecSQL mLorratecSQL = DailyActionManager.getLorratecSQL();

        for (final String sql : sqls) {
            mLorratecSQL.executeUpdate(sql);
        }

        return true;
    }

}
