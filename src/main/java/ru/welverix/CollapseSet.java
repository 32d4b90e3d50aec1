package ru.welverix;

/**
 * A subset of the radical menu: BuildGrid marks its cells on the menu.
 */
public interface CollapseSet
{
	void BuildGrid(Collapsible own);

	/** Whether the set asks for a menu mode of its own (see GetMode). */
	boolean HasMode();

	/** 0 = wide (JayPad), 1 = classic. */
	int GetMode();
}
