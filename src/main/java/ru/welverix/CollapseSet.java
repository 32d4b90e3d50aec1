/*
 * Describes what a collapsed radical menu shows: BuildGrid fills cells through a Collapsible, and
 * HasMode with GetMode may ask for a menu mode.
 */
package ru.welverix;

/**
 * A subset of the radical menu: BuildGrid marks its cells on the menu.
 */
public interface CollapseSet
{
	void BuildGrid(Collapsible own);

	/** Whether the set asks for a menu mode of its own (see GetMode); by default it does not, so
	 * the collapsed menu is shown in classic mode. */
	default boolean HasMode() { return false; }

	/** 0 = wide (JayPad), 1 = classic. */
	default int GetMode() { return 0; }
}
