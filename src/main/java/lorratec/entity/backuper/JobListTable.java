/*
 * Panel showing a JobList's table model in a scrolled JTable, with the status column drawn by
 * JobStatusRenderer; with a null list the panel stays empty.
 */
package lorratec.entity.backuper;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class JobListTable extends JPanel {
        
    private JTable table;
    private JobList list;
    
    public JobListTable(JobList list) {
        super();
        super.setPreferredSize(new Dimension(300, 120));
        
        this.list = list;

        this.setLayout(new BorderLayout());
        
        
        if (list != null) {
            this.list = list;
            table = new JTable(this.list.getTableModel());
            table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            // Registered by class, which works because the model reports JobStatus as column 0's
            // class.
            table.setDefaultRenderer(Job.JobStatus.class, new JobStatusRenderer());
            table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
       
            
            JScrollPane	scrollPane = new JScrollPane(table);
            this.add(scrollPane, BorderLayout.CENTER);
        }
    }
}
