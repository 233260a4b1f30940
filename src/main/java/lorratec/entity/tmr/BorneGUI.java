package lorratec.entity.tmr;

import javax.swing.JFrame;

public class BorneGUI extends JFrame {
	public BorneGUI() {
	}
	public BorneGUI(boolean slaveMode) {
	}
}
