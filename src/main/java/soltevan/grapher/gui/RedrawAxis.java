/*
 * Levels of axis redrawing, from none up to all.
 */
package soltevan.grapher.gui;

public enum RedrawAxis {None, Refresh, Axis, All};
