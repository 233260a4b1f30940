/*
 * Extension whose single method returns a Vector of look and feels.
 */
package lorratec.awt;

import java.util.Vector;

import lorratec.extension.Extension;

public interface ILookAndFeelFactory extends Extension {

    public Vector getLookAndFeels();

}
