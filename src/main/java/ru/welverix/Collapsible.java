package ru.welverix;

/**
 * The radical menu as a CollapseSet sees it.
 */
public interface Collapsible
{
	/** Shows the cell holding this radical id. */
	void AddButtonFromDBID(short dbID);

	/** Shows the cell at position (column << 8) + row. */
	void AddButtonFromID(short id);

	/** Highlights the cell at this column and row. */
	void SetCenter(int x, int y);
}
