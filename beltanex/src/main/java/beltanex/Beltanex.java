package beltanex;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * The launcher window: a status line and a progress bar, handed to the Starter that fetches,
 * probes and starts SelneLin.
 */
public class Beltanex extends JFrame {

	public static void main(String[] args) {
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				new Beltanex().setVisible(true);
			}
		});
	}

	public Beltanex() {
		JLabel jStatus = new JLabel("Starting...");
		JProgressBar jProgress = new JProgressBar();
		setTitle("SelneLin launcher");
		// Closing the window ends the whole launcher, the Starter thread included.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		getContentPane().add(jStatus, java.awt.BorderLayout.NORTH);
		getContentPane().add(jProgress, java.awt.BorderLayout.SOUTH);
		setSize(350, 80);
		setLocationRelativeTo(null);
		// The Starter sets the label and the bar from its own thread and ends the program itself
		// with System.exit.
		new Starter(jStatus, jProgress).start();
	}
}
