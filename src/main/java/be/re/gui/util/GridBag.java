/*
 * Static shortcuts for GridBagConstraints with zero insets and zero padding. The shortest overload
 * gives a component one cell at the given position, full weight on both axes, centered placement
 * and fill in both directions. The longer overloads let the caller set span, weights, anchor and
 * fill in turn.
 */
package be.re.gui.util;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class GridBag
{
    /**
     * Weight 1.0 on both axes, so the cell shares extra space equally with other full-weight
     * cells.
     */
    public static GridBagConstraints constraints(int gridx, int gridy)
    {
        // Each call builds its own Insets, so changing the insets of one returned constraint does
        // not affect another.
        return new GridBagConstraints(gridx,
                                      gridy,
                                      1,
                                      1,
                                      1.0,
                                      1.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.BOTH,
                                      new Insets(0, 0, 0, 0),
                                      0,
                                      0);
    }

    /**
     * Same as the two-argument form, but spanning gridwidth columns and gridheight rows.
     */
    public static GridBagConstraints constraints(int gridx, int gridy, int gridwidth, int gridheight)
    {
        return new GridBagConstraints(gridx,
                                      gridy,
                                      gridwidth,
                                      gridheight,
                                      1.0,
                                      1.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.BOTH,
                                      new Insets(0, 0, 0, 0),
                                      0,
                                      0);
    }

    /**
     * Weights are the caller's; a weight of 0 keeps the cell from taking extra space along that
     * axis, while span stays one cell and fill stays BOTH.
     */
    public static GridBagConstraints constraints(int gridx, int gridy, double weightx, double weighty)
    {
        return new GridBagConstraints(gridx,
                                       gridy,
                                       1,
                                       1,
                                       weightx,
                                       weighty,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.BOTH,
                                       new Insets(0, 0, 0, 0),
                                       0,
                                       0);
    }

    /**
     * Adds a caller-set anchor to the weights, while the fill stays BOTH and the span stays one
     * cell wide and high.
     */
    public static GridBagConstraints constraints(int gridx,
                                                 int gridy,
                                                 double weightx,
                                                 double weighty,
                                                 int anchor)
    {
        return new GridBagConstraints(gridx,
                                      gridy,
                                      1,
                                      1,
                                      weightx,
                                      weighty,
                                      anchor,
                                      GridBagConstraints.BOTH,
                                      new Insets(0, 0, 0, 0),
                                      0,
                                      0);
    }

    /**
     * The fullest form, where weights, anchor and fill are all the caller's, while the span stays
     * one cell and insets and padding stay zero.
     */
    public static GridBagConstraints constraints(int gridx,
                                                 int gridy,
                                                 double weightx,
                                                 double weighty,
                                                 int anchor,
                                                 int fill)
    {
        return new GridBagConstraints(gridx,
                                      gridy,
                                      1,
                                      1,
                                      weightx,
                                      weighty,
                                      anchor,
                                      fill,
                                      new Insets(0, 0, 0, 0),
                                      0,
                                      0);
    }
}
