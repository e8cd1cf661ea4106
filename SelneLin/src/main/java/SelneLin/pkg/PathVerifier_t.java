/*
 * Swing input verifier that keeps focus in a text field until its text names an existing
 * directory, showing an error dialog, parented on the optional dialog, whenever the check fails.
 */
package SelneLin.pkg;

import java.io.File;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

// Test in the focus state if the path exists
public class PathVerifier_t extends InputVerifier {

    private JDialog MainFrame = null;

    public PathVerifier_t() {
    }

    public PathVerifier_t(JDialog MainFrame) {
        this.MainFrame = MainFrame;
    }

    /**
     * Runs the same check as verify, so the error dialog also appears when focus is refused.
     */
    public boolean shouldYieldFocus(JComponent input) {
        if (verify(input)) {
            return true;
        }
        return false;
    };

    /**
     * Rejects both missing paths and paths that are plain files.
     */
    public boolean verify(String input) {
        File fld;
        fld = new File(input);
        if ((fld.exists() == false) || (fld.isDirectory() == false)) {
            JOptionPane.showMessageDialog(MainFrame, input + " does not exists", "Invalid path!", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Casts to JTextField, so any other component type throws ClassCastException.
     */
    public boolean verify(JComponent input) {
        return (verify(((JTextField) input).getText()));
    }
}
