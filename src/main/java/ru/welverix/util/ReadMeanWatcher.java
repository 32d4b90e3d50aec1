/*
 * Forwards every text change in an edit field to a host, tagged with the id given at construction.
 * This lets one host tell apart several fields that share the same handler.
 */
package ru.welverix.util;

import android.text.Editable;
import android.text.TextWatcher;

public class ReadMeanWatcher implements TextWatcher
{

	private ReadMeanHost m_Host;
	private int m_ID;
	
	public ReadMeanWatcher(int id, ReadMeanHost host)
	{
		m_ID = id;
		m_Host = host;
	}
	
	@Override
	public void afterTextChanged(Editable s)
	{
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// This fires once per change, before afterTextChanged. The host receives only the id and
		// must read the text itself.
		m_Host.OnReadMeanChange(m_ID);
	}
	
	public interface ReadMeanHost
	{
		void OnReadMeanChange(int id);
	}

}
