/*
 * Presents the manager's positions to a Swing table as two read-only columns, Name and ID, with
 * the most recently added entry in the top row. The constructor registers the model with the
 * manager, so adding or removing an entry redraws the table.
 */
package SelneLin.pkg;

import javax.swing.table.AbstractTableModel;

public class SharedPositionTable_t extends AbstractTableModel{
    private String []columnNames = new String[]{"Name","ID"};
    private SharedPositionManager_t SharedPosMgr=null;

    public SharedPositionTable_t(SharedPositionManager_t SharedPosMgr){
      this.SharedPosMgr=SharedPosMgr;
      this.SharedPosMgr.setSharedPositionTable(this);
    }

    public int getColumnCount(){ return(columnNames.length);}

    // One extra empty row after the shared positions
    public int getRowCount(){ return(SharedPosMgr.size()+1);}

    public String getColumnName(int col){ return(columnNames[col]); }

    public Object getValueAt(int row,int col){
      // Reverses the order: with 3 entries, row 0 shows index 2 and row 2 shows index 0, while the
      // extra row 3 gives -1 and is shown empty.
      int trow=SharedPosMgr.size()-row-1;
      if (trow>=0){
        SharedPosition_t spos=SharedPosMgr.get(trow);
        switch(col){
          // Stores the displayed row on the entry for getFromRow; this happens only when the name
          // column is drawn.
          case 0: spos.setRow(row); return spos.getName();
          case 1: return spos.getID();
        }
      }
      return "";
    }

    public boolean isCellEditable(int row, int col){
      return(false);
    }
  }
