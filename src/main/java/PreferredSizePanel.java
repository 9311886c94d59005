/*
 * A JPanel whose maximum size is its preferred size, so layouts that honor maximum size never
 * stretch it.
 */
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

final class PreferredSizePanel extends JPanel {
	PreferredSizePanel(App app, LayoutManager layout){ super(layout); }
	@Override
	public final Dimension getMaximumSize(){ return this.getPreferredSize(); }
}
