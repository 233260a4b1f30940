/*
 * Shows one lesion position as a call-out panel with a name label, an evolution chart and text
 * figures for the percentage change, the absolute change and, for volume lesions, the doubling
 * time. The constructor stores the name and builds the layout. Building ends with updateEvolution,
 * so the figures are filled before the panel is first shown. updateEvolution reads the lesion type
 * manager and the evolution manager's computer for this position, hides the chart or the figures
 * when they cannot be produced, and stores a MeasureEvolution that the prototype-only save button
 * reads through getMeasureEvolution. updateDisplayingStatus switches the border, opacity and
 * colours between the target and non-target looks.
 */
package com.lorratec.gui.evolution;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.client.MeasureTrackerEvolutionManager;
import com.lorratec.client.MeasureTrackerLesionTypeManager;
import com.lorratec.evolution.EvolutionComputer;
import com.lorratec.gui.MeasureTrackerLookAndFeel;
import com.lorratec.model.MeasureEvolution;
import com.lorratec.model.MeasureTrackerLesionTypeIdentifier;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lorratec.awt.CallOutBorder;
import lorratec.awt.GBC;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

/**
 * A GUI component for the evolution chart of the selected lesion
 */
public class IndividualEvolutionView extends EvolutionView {

	// evolution panel UI components
	private String name;
	private JLabel labelName;
	/**
	 * Created only in prototype builds, so it stays null otherwise.
	 */
	private JButton indexInRegistryButton;

	/**
	 * Nested grid that holds the three figure labels; it is hidden as a whole whenever the figures
	 * cannot be computed.
	 */
	private JPanel evolutionPanel;
	private JLabel labelEvolutionPercentage;
	private JLabel labelEvolutionDifference;
	private JLabel labelVolumeDoublingTime;

	// individual evolution chart
	private IndividualEvolutionChart chart;

	/**
	 * Rebuilt by updateEvolution on its computing path and set to null when the manager, its
	 * computer or the lesion's computability is missing.
	 */
	private MeasureEvolution measureEvolution;

	/**
	 * Creates an evolution view panel
	 */
	public IndividualEvolutionView(MeasureTrackerEvolutionManager evolutionManager,
			MeasureTrackerLesionTypeManager lesionTypeManager, int position, String name) {
		// buildGUI reads the inherited position and manager fields, so the superclass constructor
		// has to run first.
		super(position, evolutionManager, lesionTypeManager);

		// Must be assigned before buildGUI, which copies it into the name label.
		this.name = name;

		// build GUI
		buildGUI();
	}

	/**
	 * Builds the GUI component
	 */
	private void buildGUI() {

		// Non-target positions get a grey border, a disabled foreground and a transparent panel.
		boolean isHided = MeasureTrackerClient.getInstance().isNonTargetPosition(position);

		setBorder(new CallOutBorder(CallOutBorder.PinPosition.LEFT, 10, 10, 5,
				isHided ? Color.GRAY : MeasureTrackerLookAndFeel.BORDER_COLOR, 1));
		setBackground(Color.DARK_GRAY);
		setLayout(new GridBagLayout());
		// Only target panels paint their dark grey background; non-target panels let the parent
		// show through.
		setOpaque(!isHided);

		Color foreground = isHided ? MeasureTrackerLookAndFeel.DISABLED_FOREGROUND : MeasureTrackerLookAndFeel.FOREGROUND;

		// Column 0, row 0 takes all extra width, so the centred name stays centred as the panel
		// widens.
		GBC gbc = new GBC(0, 0).setFill(GridBagConstraints.HORIZONTAL).setWeight(1.0, 0.0);

		this.labelName = new JLabel();
		this.labelName.setFont(MeasureTrackerLookAndFeel.FONT.deriveFont(20f));
		this.labelName.setVerticalAlignment(JLabel.CENTER);
		this.labelName.setHorizontalAlignment(JLabel.CENTER);
		this.labelName.setText(name);
		this.labelName.setForeground(foreground);

		add(this.labelName, gbc);

		// Prototype builds add a second column for the save button, which is why the lower rows
		// span two columns in that mode.
		if (thisLorratecApplication.isPrototype()) {
			gbc = new GBC(1, 0).setFill(GridBagConstraints.LINE_END).setWeight(0.0, 0.0);
			this.indexInRegistryButton = new JButton("Save this evolution");
			this.indexInRegistryButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Saves whatever the last updateEvolution left in measureEvolution at the
					// moment of the click.
					MeasureTrackerClient.getInstance().saveEvolutionInRegistry(getMeasureEvolution());

				}
			});
			add(indexInRegistryButton, gbc);
		}

		// the evolution chart
		if (thisLorratecApplication.isPrototype()) {
			// Row 1 takes all extra height (vertical weight 1.0), so the chart absorbs resizing
			// while the text rows keep their natural height.
			gbc = new GBC(0, 1).setSpan(2, 1).setFill(GridBagConstraints.BOTH).setWeight(1.0, 1.0).setAnchor(GridBagConstraints.PAGE_START);
		} else {
			gbc = new GBC(0, 1).setFill(GridBagConstraints.BOTH).setWeight(1.0, 1.0).setAnchor(GridBagConstraints.PAGE_START);
		}

		this.chart = new IndividualEvolutionChart(evolutionManager, this.lesionTypeManager, position);
		add(this.chart, gbc);

		this.evolutionPanel = new JPanel();
		this.evolutionPanel.setLayout(new GridBagLayout());
		// Transparent so the call-out background shows behind the figures.
		this.evolutionPanel.setOpaque(false);

		if (thisLorratecApplication.isPrototype()) {
			gbc = new GBC(0, 2).setSpan(2, 1).setFill(GridBagConstraints.HORIZONTAL).setWeight(1.0, 0.0).setInsets(10, 0, 3, 0);
		} else {
			gbc = new GBC(0, 2).setFill(GridBagConstraints.HORIZONTAL).setWeight(1.0, 0.0).setInsets(10, 0, 3, 0);
		}

		add(this.evolutionPanel, gbc);

		this.labelEvolutionPercentage = new JLabel();
		this.labelEvolutionPercentage.setFont(this.labelEvolutionPercentage.getFont().deriveFont(18f));
		this.labelEvolutionPercentage.setForeground(foreground);
		// A JLabel paints its background only when it is opaque; here that background is white
		// with alpha 25 of 255, a faint highlight.
		this.labelEvolutionPercentage.setOpaque(true);
		this.labelEvolutionPercentage.setBackground(new Color(255, 255, 255, 25));

		if (thisLorratecApplication.isPrototype()) {
			gbc = new GBC(0, 0).setSpan(1, 1).setWeight(0.5, 0.0).setAnchor(GridBagConstraints.CENTER);
		} else {
			gbc = new GBC(0, 0).setWeight(0.5, 0.0).setAnchor(GridBagConstraints.CENTER);
		}
		this.evolutionPanel.add(labelEvolutionPercentage, gbc);

		this.labelEvolutionDifference = new JLabel();
		this.labelEvolutionDifference.setFont(this.labelEvolutionDifference.getFont().deriveFont(16f));
		this.labelEvolutionDifference.setForeground(foreground);

		if (thisLorratecApplication.isPrototype()) {
			// Reuses the constraints of the percentage label and moves them to column 1, keeping
			// the half-width weight.
			gbc = gbc.setGrid(1, 0).setSpan(2, 1).setWeight(0.5, 0.0).setAnchor(GridBagConstraints.CENTER);
		} else {
			gbc = gbc.setGrid(1, 0).setWeight(0.5, 0.0).setAnchor(GridBagConstraints.CENTER);
		}

		this.evolutionPanel.add(labelEvolutionDifference, gbc);

		this.labelVolumeDoublingTime = new JLabel();
		this.labelVolumeDoublingTime.setFont(this.labelVolumeDoublingTime.getFont().deriveFont(16f));
		this.labelVolumeDoublingTime.setForeground(foreground);

		if (thisLorratecApplication.isPrototype()) {
			// The doubling time goes on a second row under both figures, 5 pixels below them.
			gbc = gbc.setGrid(0, 1).setSpan(3, 1).setAnchor(GridBagConstraints.CENTER).setInsets(5, 0, 0, 0);
		} else {
			gbc = gbc.setGrid(0, 1).setSpan(2, 1).setAnchor(GridBagConstraints.CENTER).setInsets(5, 0, 0, 0);
		}

		this.evolutionPanel.add(this.labelVolumeDoublingTime, gbc);

		// display the first evolution
		updateEvolution();

	}

	/**
	 * Updates the evolution
	 */
	@Override
	public void updateEvolution() {

		// Computed once; it gates both the chart and the figure panel.
		boolean isComputable = lesionTypeManager.isLesionComputable(position);

		// swap viewer
		if (MeasureTrackerClient.getInstance().getEntries().size() > 1 && isComputable) {
			this.setPreferredSize(new Dimension(256, 256));
			this.chart.updateEvolution();
			this.chart.setVisible(true);
		} else {
			this.setPreferredSize(null);
			this.chart.setVisible(false);
		}

		// the individual evolution panel
		if (this.evolutionManager != null && this.evolutionManager.isEvolutionAvailable()
				&& this.evolutionManager.getEvolutionComputer() != null && isComputable) {
			// An IllegalArgumentException from the computer is taken to mean not enough data.
			// Other exceptions are not caught here.
			try {

				// if no exception the computation can be performed

				EvolutionComputer computer = this.evolutionManager.getEvolutionComputer();

				// Both figures use the lesion type manager's current identifier for the same
				// position.
				double evolutionValue = computer.getIndividualEvolution(this.position,
						lesionTypeManager.getCurrentIdentifier());
				double differenceValue = computer.getAbsoluteIndividualEvolution(this.position,
						lesionTypeManager.getCurrentIdentifier());

				measureEvolution = new MeasureEvolution();

				// TODO now one base measure for compared evolution even if the
				// measure used is different ...
				measureEvolution.setBaseMeasure(
						computer.getBaseEntry(lesionTypeManager.getCurrentIdentifier()).getLesionAtPosition(position).getMeasure());

				measureEvolution.setTargetMeasure(computer.getComparedEntry().getLesionAtPosition(position).getMeasure());

				measureEvolution.setValuePercent(evolutionValue);
				measureEvolution.setValueAbsolute(differenceValue);
				// NaN by default, so non-volume lesions record no doubling time.
				measureEvolution.setDoublingTimeDays(Double.NaN);

				// A plus sign is added only for strictly positive values and the double is printed
				// unrounded: 12.5 gives "+12.5%", -3.0 gives "-3.0%" and 0.0 gives "0.0%".
				this.labelEvolutionPercentage.setText((evolutionValue > 0 ? "+" : "") + evolutionValue + "%");
				this.labelEvolutionDifference
						.setText((differenceValue > 0 ? "+" : "") + differenceValue + evolutionManager.getMeasureUnit(position));

				this.evolutionPanel.setVisible(true);
				this.labelEvolutionPercentage.setVisible(true);
				this.labelEvolutionDifference.setVisible(true);

				// Volume doubling time
				if (MeasureTrackerClient.getInstance().getLesionTypeAtPosition(position) == MeasureTrackerLesionTypeIdentifier.VOLUME) {

					// A result of 0 shows "Infinite" and records positive infinity, a negative
					// result shows "N/A" and records NaN, and a positive result such as 45 shows
					// "Doubling time : 45 days" and records 45.
					long volumeDoublingTime = computer.computeVolumeDoublingtime(this.position);

					// The days text is built first and then replaced in the two special cases
					// below.
					String displayedvolumeDoublingTime = Language.translateMessage("{0} days",
							Long.toString(volumeDoublingTime));

					if (volumeDoublingTime == 0) {
						displayedvolumeDoublingTime = Language.translate("Infinite");
						measureEvolution.setDoublingTimeDays(Double.POSITIVE_INFINITY);
					} else if (volumeDoublingTime < 0) {
						displayedvolumeDoublingTime = Language.translate("N/A");
						measureEvolution.setDoublingTimeDays(Double.NaN);
					} else {
						measureEvolution.setDoublingTimeDays(volumeDoublingTime);
					}

					this.labelVolumeDoublingTime.setText(Language.translate("Doubling time") + " : " + displayedvolumeDoublingTime);

					this.labelVolumeDoublingTime.setVisible(true);
				}

				this.evolutionPanel.setVisible(true);

			} catch (IllegalArgumentException e) {

				// if exception there is not enough data to perform the
				// computation
				this.labelEvolutionPercentage.setVisible(false);
				// Hides every figure and the panel, so stale text from an earlier update is not
				// left on screen.
				this.labelEvolutionDifference.setVisible(false);
				this.labelVolumeDoublingTime.setVisible(false);

				this.evolutionPanel.setVisible(false);
			}
		} else {

			// Reached when the manager is null, no evolution is available, there is no computer or
			// the lesion isn't computable; the stored evolution is cleared as well.
			this.labelEvolutionPercentage.setVisible(false);
			this.labelEvolutionDifference.setVisible(false);
			this.labelVolumeDoublingTime.setVisible(false);

			this.evolutionPanel.setVisible(false);

			this.measureEvolution = null;

		}
	}

	/**
	 * Updates the displaying status of the GUI component
	 */
	public void updateDisplayingStatus(boolean isNonTarget) {
		// Label colours come from the client's current non-target state for this position, while
		// opacity and border follow the isNonTarget argument.
		Color foreground = MeasureTrackerClient.getInstance().isNonTargetPosition(position)
				? MeasureTrackerLookAndFeel.DISABLED_FOREGROUND : MeasureTrackerLookAndFeel.FOREGROUND;

		this.setOpaque(!isNonTarget);
		this.setBorder(new CallOutBorder(CallOutBorder.PinPosition.LEFT, 10, 10, 5,
				isNonTarget ? Color.GRAY : MeasureTrackerLookAndFeel.BORDER_COLOR, 1));

		this.labelName.setForeground(foreground);
		this.labelEvolutionPercentage.setForeground(foreground);

		// The chart applies the same target or non-target styling to itself.
		this.chart.updateDisplayingStatus(isNonTarget);
	}

	/**
	 * Sets the lesion name
	 * 
	 * @param name
	 *            The name
	 */
	public void setLesionName(String name) {
		// Keeps the field and the visible label in step.
		this.name = name;
		this.labelName.setText(name);
	}

	public MeasureEvolution getMeasureEvolution() {
		return measureEvolution;
	}

}
