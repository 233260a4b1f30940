package lorratec.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * This is a progress bar which restarts to zero automatically when the value reaches the end value (100)
 * 
 */
public class IndeterminateProgressBar extends JProgressBar implements ActionListener {

    /**
     * Animation position, stepping 0..99 by 3 and wrapping to 0.
     */
    private int   index      = 0;

    private Timer timer;

    private int   blockWidth = -1;

    public IndeterminateProgressBar() {

        setMinimumSize(new Dimension(100, 14));
        setPreferredSize(getMinimumSize());

        timer = new Timer(100, this);
        timer.setInitialDelay(100);
        timer.setCoalesce(true);
        timer.setRepeats(true);
    }

    /**
     * Draws one block sliding left to right; its position is set by index rather than by the
     * progress value.
     */
    @Override
    protected void paintComponent(Graphics g) {
        Dimension size = getSize();

        g.setColor(getBackground());
        g.fillRect(0, 0, size.width, size.height);

        g.setColor(getForeground());
        g.drawRect(0, 0, size.width, size.height);

        g.setColor(Color.darkGray);
        // Default width is one eighth of the bar, capped at 100 pixels.
        int bWidth = blockWidth == -1 ? Math.min(size.width / 8, 100) : blockWidth;
        // Integer division happens first. For example, a width of 200 and block 25 give 225 / 99 =
        // 2 per step, so at index 0 the block starts at -25 and is fully hidden.
        int x = (size.width + bWidth) / 99 * index - bWidth;
        // While the block enters from the left, it is clipped at 0 by shortening its width.
        g.fillRect(Math.max(0, x), 2, x < 0 ? bWidth + x : bWidth, size.height - 4);
    }

    private void incrementIndex() {
        index += 3;
        if (index > 99) {
            index = 0;
        }
        repaint();
    }

    /**
     * @return Returns the blockWidth.
     */
    public int getBlockWidth() {
        return blockWidth;
    }

    /**
     * @param blockWidth
     *            The blockWidth to set. Set to -1 to use the default which is based on the component's size.
     */
    public void setBlockWidth(int blockWidth) {
        this.blockWidth = blockWidth;
    }

    /**
     * Start the progress bar
     */
    public void start() {
        timer.start();
    }

    /**
     * Stop the progress bar
     */
    public void stop() {
        if (timer != null) {
            timer.stop();
        }
    }

    public void actionVoid() {

    }

    /**
     * @see javax.swing.JComponent#removeNotify()
     */
    @Override
    public void removeNotify() {
        // Stops the timer so a removed bar no longer repaints; start() restarts it.
        super.removeNotify();
        stop();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        incrementIndex();
    }

}
