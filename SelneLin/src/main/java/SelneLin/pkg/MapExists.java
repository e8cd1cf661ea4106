/*
 * Shows a modal dialog that asks whether to replace an existing item whose name the caller
 * supplies, and returns the answer as an int code. Each of the four buttons stores its code in
 * result, then hides and disposes the dialog. Hiding it ends the blocking setVisible(true) inside
 * main, which then returns that code. The window's close box does nothing, so the user has to pick
 * a button. The constructor builds and packs the layout first, then fills in the message and
 * centers the dialog.
 */
package SelneLin.pkg;

import java.awt.Toolkit;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

public class MapExists extends JDialog {

    /**
     * Creates new form MapExists
     */
    public MapExists(String name) {
        // A null owner makes the dialog free-standing; true makes it modal.
        super((java.awt.Frame) null, true);
        this.name = name;
        initComponents();
        // Must follow initComponents, which creates jMessage.
        jMessage.setText(name + "\nalready exists, do you want to replace?");
        // Centers the dialog on the screen; getWidth and getHeight are valid because pack already
        // ran in initComponents.
        setLocation((int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() - getWidth()) / 2,
                (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() - getHeight()) / 2);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jYes = new javax.swing.JButton();
        jAlways = new javax.swing.JButton();
        jNever = new javax.swing.JButton();
        jNo = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jMessage = new javax.swing.JTextArea();

        // With this, the close box neither hides the dialog nor changes result.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setModal(true);
        setName("Map Exists");
        setResizable(false);

        // The 50x23 preferred sizes are overridden by the GroupLayout sizes given below.
        jYes.setText("Yes");
        jYes.setPreferredSize(new java.awt.Dimension(50, 23));
        jYes.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jYesActionPerformed(evt);
            }
        });

        jAlways.setLabel("Always");
        jAlways.setPreferredSize(new java.awt.Dimension(50, 23));
        jAlways.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jAlwaysActionPerformed(evt);
            }
        });

        jNever.setLabel("Never");
        jNever.setPreferredSize(new java.awt.Dimension(50, 23));
        jNever.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jNeverActionPerformed(evt);
            }
        });

        jNo.setLabel("No");
        jNo.setPreferredSize(new java.awt.Dimension(50, 23));
        jNo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jNoActionPerformed(evt);
            }
        });

        jMessage.setColumns(20);
        jMessage.setEditable(false);
        jMessage.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        jMessage.setLineWrap(true);
        jMessage.setRows(2);
        jMessage.setWrapStyleWord(true);
        jScrollPane1.setViewportView(jMessage);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The text area spans the full width above one button row in the order Yes, Always, No,
        // Never. Yes is fixed at 79 px wide, and the other three start at 79 and may grow.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 334, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jYes, javax.swing.GroupLayout.PREFERRED_SIZE, 79, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jAlways, javax.swing.GroupLayout.DEFAULT_SIZE, 79, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jNo, javax.swing.GroupLayout.DEFAULT_SIZE, 79, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jNever, javax.swing.GroupLayout.DEFAULT_SIZE, 79, Short.MAX_VALUE)))
                .addContainerGap())
        );

        // Always, Never and No get equal widths; Yes is not linked and keeps its fixed size.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {jAlways, jNever, jNo});

        // The message sits above a 10 px gap and then the baseline-aligned buttons, where Yes is
        // 31 px high and the others 29.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(10, 10, 10)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jAlways, javax.swing.GroupLayout.PREFERRED_SIZE, 29, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jYes, javax.swing.GroupLayout.PREFERRED_SIZE, 31, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jNo, javax.swing.GroupLayout.PREFERRED_SIZE, 29, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jNever, javax.swing.GroupLayout.PREFERRED_SIZE, 29, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the dialog now so that the constructor can center it.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Storing result before hiding matters: hiding the modal dialog releases main, which reads
     * result immediately.
     */
    private void jNoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jNoActionPerformed
        result = NO;
        setVisible(false);
        dispose();
    }//GEN-LAST:event_jNoActionPerformed

    private void jYesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jYesActionPerformed
        result = YES;
        setVisible(false);
        dispose();
    }//GEN-LAST:event_jYesActionPerformed

    private void jAlwaysActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jAlwaysActionPerformed
        result = ALWAYS;
        setVisible(false);
        dispose();
    }//GEN-LAST:event_jAlwaysActionPerformed

    private void jNeverActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jNeverActionPerformed
        result = NEVER;
        setVisible(false);
        dispose();
    }//GEN-LAST:event_jNeverActionPerformed

    /**
     * Blocks in setVisible(true) until a button hides the dialog, then returns that button's code.
     * The listener added here does nothing on close and is added again on every call.
     */
    public int main() {
        this.addWindowListener(new java.awt.event.WindowAdapter() {

            public void windowClosing(WindowEvent e) {
            }
        });
        setVisible(true);
        return result;
    }

    /**
     * Positive codes (Yes, Always) mean replace and negative codes (No, Never) mean keep;
     * magnitude 2 marks the Always/Never answers.
     */
    public static int UNKNOWN = 0;
    public static int YES = 1;
    public static int NO = -1;
    public static int ALWAYS = 2;
    public static int NEVER = -2;
    /**
     * Stays UNKNOWN unless a button handler runs.
     */
    private int result = UNKNOWN;
    private String name;

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jAlways;
    private javax.swing.JTextArea jMessage;
    private javax.swing.JButton jNever;
    private javax.swing.JButton jNo;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JButton jYes;
    // End of variables declaration//GEN-END:variables
}
