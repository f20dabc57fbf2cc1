package reports;

import javax.swing.table.TableModel;

/**
 * A report table whose rows the Excel and XML writers export as shown, under these headers.
 */
public interface GeneralTableModel extends TableModel {

    /**
     * Needs an entry for every column, because WriteXML indexes it by column.
     */
    String[] getHeaders();
}
