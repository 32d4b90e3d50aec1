/*
 * Tracks positions in a browser-style history of at most 20 entries kept in a ring of slots.
 * m_nTail, m_nPos and m_nHead are counters whose value modulo HISTORY_LEN gives a slot index. Add
 * records a new entry after the current one, Back and Forward move between entries, and Save and
 * Restore carry the counters through a Bundle.
 */
package ru.welverix.util;

import android.os.Bundle;

public class HistoryBase
{
	private int m_nPos = 0;
	private int m_nHead = 0;
	private int m_nTail = 0;
	
	public static final int HISTORY_LEN = 20;

	public int Add()
	{
		// When the ring is full the oldest entry is dropped. When the tail wraps, both counters
		// shift down by 20 to stay small: tail 19 and pos 39 become tail 0 and pos 19.
		if ( m_nPos - m_nTail == HISTORY_LEN )
		{
			if ( ++ m_nTail >= HISTORY_LEN )
			{
				m_nTail -= HISTORY_LEN;
				m_nPos -= HISTORY_LEN;
			}
		}
		
		final int r = m_nPos;
		// Head moves to the new position, so entries that Forward could have reached are
		// discarded.
		m_nHead = ++ m_nPos;
		return r % HISTORY_LEN;
	}
	
	public int Back()
	{
		-- m_nPos;
		return (m_nPos -1) % HISTORY_LEN;
	}
	
	public int Forward()
	{
		return (m_nPos ++) % HISTORY_LEN;
	}
	
	public boolean CanGoBack()
	{
		return m_nPos > m_nTail + 1;
	}

	public boolean CanGoForward()
	{
		return m_nPos < m_nHead;
	}
	
	public boolean NotEmpty()
	{
		return m_nHead != m_nTail;
	}
	
	public int Current()
	{
		// Slot of the current entry, one behind m_nPos; adding 20 keeps the result non-negative
		// when m_nPos is 0.
		return (m_nPos + HISTORY_LEN -1) % HISTORY_LEN;
	}
	
	public int Tail()
	{
		return m_nTail % HISTORY_LEN;
	}
	
	public void Save(Bundle savedInstanceState)
	{
		savedInstanceState.putInt("HistoryPos", m_nPos);
		savedInstanceState.putInt("HistoryHead", m_nHead);
		savedInstanceState.putInt("HistoryTail", m_nTail);
	}
	
	public void Restore(Bundle savedInstanceState)
	{
		m_nPos = savedInstanceState.getInt("HistoryPos", 0);
		m_nHead = savedInstanceState.getInt("HistoryHead", 0);
		m_nTail = savedInstanceState.getInt("HistoryTail", 0);
	}
}
