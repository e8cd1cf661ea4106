/*
 * A modal editor for a SharedPositionManager_t. The table shows the manager through a
 * SharedPositionTable_t, and selecting a row copies that entry into the Name, ID and key fields.
 * Add, Update and Remove act on the manager from those fields. Add and Update both go through
 * getChecked, which refuses an empty name, a duplicate ID or whatever SharedPosition_t.check()
 * reports, showing an error box in each case. Set pseudo stores the typed name and asks the
 * manager for a user ID. Every change reaches the manager at once; Close only disposes.
 */
package SelneLin.pkg;

import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Modal dialog editing the pseudo and the list of shared positions. Positions are checked on the
 * shared-position service before they are added or changed.
 */
public class SharePositionListDisplay_t extends javax.swing.JDialog {

	/**
	 * The caller's manager, kept by reference; each button edits it directly, so Close undoes
	 * nothing.
	 */
	private SharedPositionManager_t SharedPosMgr;

	public SharePositionListDisplay_t(JFrame parent, SharedPositionManager_t SharedPosMgr) {
		// Modal, so main() blocks in setVisible until Close or the close box disposes the dialog.
		super(parent, true);
		this.SharedPosMgr = SharedPosMgr;
		initComponents();
		// Centred on the screen once pack() in initComponents() has sized the dialog.
		setLocation((int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() - getWidth()) / 2,
				(int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() - getHeight()) / 2);
	}

	private void initComponents() {

		jPanel1 = new javax.swing.JPanel();
		jLabel1 = new javax.swing.JLabel();
		jPseudo = new javax.swing.JTextField();
		jSetPseudo = new javax.swing.JButton();
		jScrollPane1 = new javax.swing.JScrollPane();
		jTable = new javax.swing.JTable();
		jPanel2 = new javax.swing.JPanel();
		jLabel2 = new javax.swing.JLabel();
		jName = new javax.swing.JTextField();
		jLabel3 = new javax.swing.JLabel();
		jID = new javax.swing.JTextField();
		jLabel4 = new javax.swing.JLabel();
		jCrypt = new javax.swing.JTextField();
		jAdd = new javax.swing.JButton();
		jEdit = new javax.swing.JButton();
		jRemove = new javax.swing.JButton();
		jClose = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Shared positions");

		jLabel1.setText("Pseudo");
		jPanel1.add(jLabel1);

		jPseudo.setPreferredSize(new java.awt.Dimension(150, 20));
		jPanel1.add(jPseudo);

		jSetPseudo.setText("Set pseudo");
		jSetPseudo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jSetPseudoActionPerformed(evt);
			}
		});
		jPanel1.add(jSetPseudo);

		getContentPane().add(jPanel1, java.awt.BorderLayout.NORTH);

		jTable.setModel(new SharedPositionTable_t(SharedPosMgr));
		// One row at a time, so getSelectedRow() is the row that Update and Remove act on, or -1
		// when none is selected.
		jTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		jTable.getSelectionModel().addListSelectionListener(new javax.swing.event.ListSelectionListener() {
			public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
				jTableValueChanged(evt);
			}
		});
		jScrollPane1.setPreferredSize(new java.awt.Dimension(350, 150));
		jScrollPane1.setViewportView(jTable);

		getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

		// Two columns: the label and field pairs first, then Add and Update, then Remove and Close
		// on the last row.
		jPanel2.setLayout(new java.awt.GridLayout(0, 2, 4, 2));

		jLabel2.setText("Name");
		jPanel2.add(jLabel2);
		jPanel2.add(jName);

		jLabel3.setText("ID");
		jPanel2.add(jLabel3);
		jPanel2.add(jID);

		jLabel4.setText("Crypt key");
		jPanel2.add(jLabel4);
		jPanel2.add(jCrypt);

		jAdd.setText("Add");
		jAdd.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jAddActionPerformed(evt);
			}
		});
		jPanel2.add(jAdd);

		jEdit.setText("Update");
		jEdit.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jEditActionPerformed(evt);
			}
		});
		jPanel2.add(jEdit);

		jRemove.setText("Remove");
		jRemove.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jRemoveActionPerformed(evt);
			}
		});
		jPanel2.add(jRemove);

		jClose.setText("Close");
		jClose.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				dispose();
			}
		});
		jPanel2.add(jClose);

		getContentPane().add(jPanel2, java.awt.BorderLayout.SOUTH);

		pack();
	}

	private void showError(String msg) {
		JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	private void jSetPseudoActionPerformed(java.awt.event.ActionEvent evt) {
		// The trimmed text is stored before updateUId runs, and a non-null result from updateUId
		// is an error message.
		SharedPosMgr.setUser(jPseudo.getText().trim());
		String msg = SharedPosMgr.updateUId();
		if (msg != null)
			showError(msg);
		// Shows the user name the manager holds afterwards, which need not be the text that was
		// typed.
		jPseudo.setText(SharedPosMgr.getUser());
	}

	/** The position typed in the fields; null, after a message, when the service refuses it. */
	private SharedPosition_t getChecked(SharedPosition_t ignore) {
		SharedPosition_t SharedPos = new SharedPosition_t();
		SharedPos.setName(jName.getText().trim());
		SharedPos.setID(jID.getText().trim());
		// The key is kept as typed, unlike the name and ID, which are trimmed.
		SharedPos.setCrypt(jCrypt.getText());
		// Checks run cheapest first: the name, then the local ID list, and only then check(), so a
		// refused name or a duplicate never reaches check().
		if (SharedPos.getName().isEmpty()) {
			showError("The name is missing!");
			return null;
		}
		// ignore is left out of the duplicate test, so Update may keep the selected entry's own
		// ID; Add passes null, so any entry with this ID counts.
		if (SharedPosMgr.exists(SharedPos.getID(), ignore)) {
			showError("ID " + SharedPos.getID() + " is already in the list!");
			return null;
		}
		String msg = SharedPos.check();
		if (msg != null) {
			showError("Invalid shared position " + SharedPos.getID() + ": " + msg);
			return null;
		}
		return SharedPos;
	}

	private void jAddActionPerformed(java.awt.event.ActionEvent evt) {
		SharedPosition_t SharedPos = getChecked(null);
		if (SharedPos != null)
			SharedPosMgr.add(SharedPos);
	}

	private void jEditActionPerformed(java.awt.event.ActionEvent evt) {
		// When getFromRow gives null, nothing usable is selected and Update does nothing.
		SharedPosition_t Selected = SharedPosMgr.getFromRow(jTable.getSelectedRow());
		if (Selected == null)
			return;
		SharedPosition_t SharedPos = getChecked(Selected);
		if (SharedPos != null) {
			// Copies the checked values into the held entry rather than swapping objects, so the
			// manager keeps the same instance; updateTable then refreshes the rows.
			Selected.set(SharedPos);
			// A new key is tried again on the next update.
			Selected.setInvalidCrypt(false);
			SharedPosMgr.updateTable();
		}
	}

	private void jRemoveActionPerformed(java.awt.event.ActionEvent evt) {
		SharedPosition_t Selected = SharedPosMgr.getFromRow(jTable.getSelectedRow());
		if (Selected != null)
			SharedPosMgr.remove(Selected);
	}

	private void jTableValueChanged(javax.swing.event.ListSelectionEvent evt) {
		// A cleared selection leaves the fields as they were, so they can still be added as a new
		// entry.
		SharedPosition_t Selected = SharedPosMgr.getFromRow(jTable.getSelectedRow());
		if (Selected != null) {
			jName.setText(Selected.getName());
			jID.setText(Selected.getID());
			jCrypt.setText(Selected.getCrypt());
		}
	}

	/** Shows the dialog; returns once it is closed. */
	public void main() {
		// Only the pseudo is refreshed; the table reads the manager through its model.
		jPseudo.setText(SharedPosMgr.getUser());
		setVisible(true);
	}

	// Variables declaration - do not modify
	private javax.swing.JButton jAdd;
	private javax.swing.JButton jClose;
	private javax.swing.JTextField jCrypt;
	private javax.swing.JButton jEdit;
	private javax.swing.JTextField jID;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JTextField jName;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JTextField jPseudo;
	private javax.swing.JButton jRemove;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JButton jSetPseudo;
	private javax.swing.JTable jTable;
	// End of variables declaration
}
