/*
 * Replays a fixed list of position ids on a Collapsible, one cell per id, then sets the highlight.
 */
package ru.welverix;

/**
 * A collapse set given as menu position ids ((column << 8) + row), centred on one of them.
 */
public class CollapseSetImpl implements CollapseSet
{
	private final short[] m_PosIDs;
	private final short m_Center;

	/**
	 * posIDs may be null; a center of -1 (radical not in the menu) highlights nothing.
	 */
	public CollapseSetImpl(short[] posIDs, short center)
	{
		m_PosIDs = posIDs;
		m_Center = center;
	}

	public void BuildGrid(Collapsible own)
	{
		if (m_PosIDs != null)
			for (short id : m_PosIDs)
				own.AddButtonFromID(id);

		// The centre packs the column in the high byte and the row in the low byte, e.g. 0x0305
		// gives column 3, row 5.
		if (m_Center != -1)
			own.SetCenter((m_Center >> 8) & 0xFF, m_Center & 0xFF);
	}
}
