/*
 * A modal settings dialog over a Config_t. main() copies the current values into the widgets and
 * blocks until the dialog closes. OK writes every widget back through Config's setters, calls
 * apply() and disposes the dialog. Cancel or the window's close box disposes it without touching
 * Config. Nothing here writes the settings file; that is left to Config.save(). The cache-folder
 * field is guarded by a PathVerifier_t, which must exist before the widgets are built.
 */
package SelneLin.pkg;

import java.awt.Toolkit;

import javax.swing.JFrame;

/**
 * Modal dialog editing the general settings. OK hands them to Config and applies them, Cancel
 * leaves them as they were.
 */
public class ConfigDisplay_t extends javax.swing.JDialog {

	/**
	 * The caller's own object, kept by reference: OK changes it in place, so the caller sees the
	 * new values once main() returns.
	 */
	private Config_t Config;

	public ConfigDisplay_t(JFrame parent, Config_t Config) {
		// true makes the dialog modal, which is why setVisible(true) in main() blocks until
		// dispose().
		super(parent, true);
		this.Config = Config;
		// Built before initComponents(), which installs it on the cache field; in the other order
		// the field would receive a null verifier.
		CacheVerifier = new PathVerifier_t(this);
		initComponents();
		// Centres the dialog on the screen, which needs the size that pack() gave it in
		// initComponents(); e.g. a 500 px wide dialog on a 1920 px screen sits at x = (1920 - 500)
		// / 2 = 710.
		setLocation((int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() - getWidth()) / 2,
				(int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() - getHeight()) / 2);
	}

	private void initComponents() {

		jLabel1 = new javax.swing.JLabel();
		jCachePath = new javax.swing.JTextField();
		jLabel2 = new javax.swing.JLabel();
		jThreadDelay = new javax.swing.JSpinner();
		jLabel3 = new javax.swing.JLabel();
		jNbGoogleSat = new javax.swing.JSpinner();
		jLabel4 = new javax.swing.JLabel();
		jNbGoogle = new javax.swing.JSpinner();
		jLabel5 = new javax.swing.JLabel();
		jNbOMS = new javax.swing.JSpinner();
		jLabel6 = new javax.swing.JLabel();
		jNbYahoo = new javax.swing.JSpinner();
		jLabel7 = new javax.swing.JLabel();
		jNbVE = new javax.swing.JSpinner();
		jLabel8 = new javax.swing.JLabel();
		jProxyList = new javax.swing.JTextField();
		jLabel9 = new javax.swing.JLabel();
		jMainProxy = new javax.swing.JTextField();
		jLabel10 = new javax.swing.JLabel();
		jDisplayUnit = new javax.swing.JComboBox();
		jLabel11 = new javax.swing.JLabel();
		jSaveFormat = new javax.swing.JComboBox();
		jLabel12 = new javax.swing.JLabel();
		jSaveQuality = new javax.swing.JSpinner();
		jDither = new javax.swing.JCheckBox();
		jFixMaps = new javax.swing.JCheckBox();
		jSubSampling = new javax.swing.JCheckBox();
		jOK = new javax.swing.JButton();
		jCancel = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Configuration");
		// Any number of rows, two columns, 4 px and 2 px gaps. Components fill the grid row by
		// row, so each label must be followed by its widget, and a lone widget needs a filler to
		// keep the pairs aligned.
		getContentPane().setLayout(new java.awt.GridLayout(0, 2, 4, 2));

		jLabel1.setText("Cache folder");
		getContentPane().add(jLabel1);

		// The verifier runs when focus leaves the field and can keep the focus there while it
		// refuses the path.
		jCachePath.setInputVerifier(CacheVerifier);
		jCachePath.setPreferredSize(new java.awt.Dimension(250, 20));
		getContentPane().add(jCachePath);

		jLabel2.setText("Thread delay (ms)");
		getContentPane().add(jLabel2);

		// Range 0 to 10000 in steps of 100; the 500 is only the starting value, replaced by main()
		// before the dialog shows.
		jThreadDelay.setModel(new javax.swing.SpinnerNumberModel(500, 0, 10000, 100));
		getContentPane().add(jThreadDelay);

		jLabel3.setText("Downloads per proxy: Google satellite");
		getContentPane().add(jLabel3);

		// Each per-source spinner allows 1 to 32; which Config slot it feeds is set only by the
		// GMMap_t.FROM_* constant used for it in main() and jOKActionPerformed.
		jNbGoogleSat.setModel(new javax.swing.SpinnerNumberModel(4, 1, 32, 1));
		getContentPane().add(jNbGoogleSat);

		jLabel4.setText("Downloads per proxy: Google");
		getContentPane().add(jLabel4);

		jNbGoogle.setModel(new javax.swing.SpinnerNumberModel(4, 1, 32, 1));
		getContentPane().add(jNbGoogle);

		jLabel5.setText("Downloads per proxy: OpenStreetMap");
		getContentPane().add(jLabel5);

		jNbOMS.setModel(new javax.swing.SpinnerNumberModel(4, 1, 32, 1));
		getContentPane().add(jNbOMS);

		jLabel6.setText("Downloads per proxy: Yahoo");
		getContentPane().add(jLabel6);

		jNbYahoo.setModel(new javax.swing.SpinnerNumberModel(4, 1, 32, 1));
		getContentPane().add(jNbYahoo);

		jLabel7.setText("Downloads per proxy: Virtual Earth");
		getContentPane().add(jLabel7);

		jNbVE.setModel(new javax.swing.SpinnerNumberModel(4, 1, 32, 1));
		getContentPane().add(jNbVE);

		jLabel8.setText("Proxy list (host:port ...)");
		getContentPane().add(jLabel8);
		getContentPane().add(jProxyList);

		jLabel9.setText("Main proxy (host:port)");
		getContentPane().add(jLabel9);
		getContentPane().add(jMainProxy);

		jLabel10.setText("Display unit");
		getContentPane().add(jLabel10);

		// The selected index is stored as the unit code, so the order of these entries is what the
		// stored number means; setSelectedIndex in main() throws IllegalArgumentException for a
		// stored value outside 0..2.
		jDisplayUnit.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Metric", "Anglo-saxon", "Marine" }));
		getContentPane().add(jDisplayUnit);

		jLabel11.setText("Save format");
		getContentPane().add(jLabel11);

		// The chosen index goes straight into Config's save format, which later indexes
		// GMImage_t's SAVEFORMAT_EXT and SAVEFORMAT_NAME tables.
		jSaveFormat.setModel(new javax.swing.DefaultComboBoxModel(GMImage_t.SAVEFORMAT_NAME));
		getContentPane().add(jSaveFormat);

		jLabel12.setText("Jpeg quality (%)");
		getContentPane().add(jLabel12);

		// Range 1 to 100 in steps of 5.
		jSaveQuality.setModel(new javax.swing.SpinnerNumberModel(85, 1, 100, 5));
		getContentPane().add(jSaveQuality);

		jDither.setText("Dither (BMP 8b)");
		getContentPane().add(jDither);

		jFixMaps.setText("FixMaps (linear latitude)");
		getContentPane().add(jFixMaps);

		jSubSampling.setText("Sub-sampling");
		getContentPane().add(jSubSampling);
		// Empty cell beside the sub-sampling box, so that OK and Cancel share the last row.
		getContentPane().add(new javax.swing.JLabel());

		jOK.setText("OK");
		jOK.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jOKActionPerformed(evt);
			}
		});
		getContentPane().add(jOK);

		jCancel.setText("Cancel");
		// Lets Cancel be clicked while the cache field holds a path its verifier refuses; without
		// this, focus could not leave the field to reach the button.
		jCancel.setVerifyInputWhenFocusTarget(false);
		jCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jCancelActionPerformed(evt);
			}
		});
		getContentPane().add(jCancel);

		pack();
	}

	/**
	 * Spinner values come back as Integer because their models were built from ints, hence the
	 * casts. apply() then passes the cache path, URL templates and main proxy on to the classes
	 * that use them.
	 */
	private void jOKActionPerformed(java.awt.event.ActionEvent evt) {
		Config.setCachePath(jCachePath.getText());
		Config.setThreadDelay((Integer) jThreadDelay.getValue());
		Config.setNbDownloadPerFromType(GMMap_t.FROM_GOOGLE_SAT, (Integer) jNbGoogleSat.getValue());
		Config.setNbDownloadPerFromType(GMMap_t.FROM_GOOGLE, (Integer) jNbGoogle.getValue());
		Config.setNbDownloadPerFromType(GMMap_t.FROM_OMS, (Integer) jNbOMS.getValue());
		Config.setNbDownloadPerFromType(GMMap_t.FROM_YAHOO, (Integer) jNbYahoo.getValue());
		Config.setNbDownloadPerFromType(GMMap_t.FROM_VE, (Integer) jNbVE.getValue());
		// setProxyList splits on spaces and ';' and setMainProxyName trims, so the text shown next
		// time may differ from what was typed.
		Config.setProxyList(jProxyList.getText());
		Config.setMainProxyName(jMainProxy.getText());
		Config.setDisplayUnit(jDisplayUnit.getSelectedIndex());
		Config.setSaveFormat(jSaveFormat.getSelectedIndex());
		Config.setSaveQuality((Integer) jSaveQuality.getValue());
		Config.setDither(jDither.isSelected());
		Config.setFixMaps(jFixMaps.isSelected());
		Config.setSubSamplingAllowed(jSubSampling.isSelected());
		// apply() also creates the cache folder when it does not exist.
		Config.apply();
		dispose();
	}

	/**
	 * Config stays as it was; the next main() refills every widget from Config anyway.
	 */
	private void jCancelActionPerformed(java.awt.event.ActionEvent evt) {
		dispose();
	}

	/** Shows the dialog with the current settings; returns once it is closed. */
	public void main() {
		// Refilled on every call, so reopening the dialog shows Config's current values rather
		// than the last edits.
		jCachePath.setText(Config.getCachePath());
		jThreadDelay.setValue(Config.getThreadDelay());
		jNbGoogleSat.setValue(Config.getNbDownloadPerFromType(GMMap_t.FROM_GOOGLE_SAT));
		jNbGoogle.setValue(Config.getNbDownloadPerFromType(GMMap_t.FROM_GOOGLE));
		jNbOMS.setValue(Config.getNbDownloadPerFromType(GMMap_t.FROM_OMS));
		jNbYahoo.setValue(Config.getNbDownloadPerFromType(GMMap_t.FROM_YAHOO));
		jNbVE.setValue(Config.getNbDownloadPerFromType(GMMap_t.FROM_VE));
		jProxyList.setText(Config.getProxyListAsText());
		jMainProxy.setText(Config.getMainProxyName());
		jDisplayUnit.setSelectedIndex(Config.getDisplayUnit());
		jSaveFormat.setSelectedIndex(Config.getSaveFormat());
		jSaveQuality.setValue(Config.getSaveQuality());
		jDither.setSelected(Config.isDither());
		jFixMaps.setSelected(Config.isFixMaps());
		jSubSampling.setSelected(Config.isSubSamplingAllowed());
		// Blocks here, since the dialog is modal, until OK, Cancel or the close box disposes it.
		setVisible(true);
	}

	private PathVerifier_t CacheVerifier;
	// Variables declaration - do not modify
	private javax.swing.JTextField jCachePath;
	private javax.swing.JButton jCancel;
	private javax.swing.JCheckBox jDither;
	private javax.swing.JComboBox jDisplayUnit;
	private javax.swing.JCheckBox jFixMaps;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel10;
	private javax.swing.JLabel jLabel11;
	private javax.swing.JLabel jLabel12;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JLabel jLabel6;
	private javax.swing.JLabel jLabel7;
	private javax.swing.JLabel jLabel8;
	private javax.swing.JLabel jLabel9;
	private javax.swing.JTextField jMainProxy;
	private javax.swing.JSpinner jNbGoogle;
	private javax.swing.JSpinner jNbGoogleSat;
	private javax.swing.JSpinner jNbOMS;
	private javax.swing.JSpinner jNbVE;
	private javax.swing.JSpinner jNbYahoo;
	private javax.swing.JButton jOK;
	private javax.swing.JTextField jProxyList;
	private javax.swing.JComboBox jSaveFormat;
	private javax.swing.JSpinner jSaveQuality;
	private javax.swing.JCheckBox jSubSampling;
	private javax.swing.JSpinner jThreadDelay;
	// End of variables declaration
}
