package ru.welverix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import ru.welverix.license.Proto;
import ru.welverix.util.SafeThread;
import ru.welverix.util.Util;

public class ImportDlg extends DialogBase
{
	private View m_CatView;
	private ListView m_GroupList;
	private Category[] m_Catalog;
	private boolean m_OnGroups;
	private ProgressDialog m_pd;
	private View m_GroupView;
	private Runnable m_Sink;

	public ImportDlg(Main parent, Runnable sink)
	{
		super(parent, R.style.Theme_LargeDialog);

		m_GroupView = null;
		m_GroupList = null;
		m_OnGroups = false;
		m_Sink = sink;

		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setOnKeyListener(new OnCancel());
		setTitle(parent.getString(R.string.IDS_IMPORTTITLE));
		
		m_CatView = getLayoutInflater().inflate(R.layout.importcat, null);

		m_pd = new ProgressDialog(parent);
		m_pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_pd.setCancelable(false);

		setContentView(m_CatView);		
		
		CatalogDL cdl = new CatalogDL();
		Main().Post(()->cdl.Start(R.string.IDS_WAIT));
	}
	private abstract class DLThread implements Runnable
	{
		private String m_URL;
		private Charset m_Encoding;
		
		public DLThread(String URL, Charset encoding)
		{
			m_URL = URL;
			m_Encoding = encoding;
		}
		protected abstract void OnData(String data);
		protected abstract void OnError();


		
		public void Start(int waitmsg)
		{
			m_pd.setMessage(getContext().getString(waitmsg));
			m_pd.show();

			(new SafeThread(App(), this, "DLThread")).start();
		}
		private String m_Data;

		private boolean IssueRequest()
		{
			InputStreamReader isr = null;
			InputStream is = null;
			try
			{
				HttpURLConnection conn = (HttpURLConnection)((new URL(m_URL)).openConnection());
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					return false;
				
				is = conn.getInputStream();
				isr = new InputStreamReader(is, m_Encoding);
				
				{
					char[] cbuf = new char[512];
					int gotten;
					StringBuilder result = new StringBuilder();
					
					while ((gotten = isr.read(cbuf, 0, cbuf.length)) > 0)
						result.append(cbuf, 0, gotten);

					isr.close();

					m_Data = result.toString();
				}
			}
			catch (Exception e)
			{
				return false;
			}
			finally
			{
				Util.SafeClose(isr, is);
			}
			
			return true;
		}
		@Override
		public void run()
		{
			final boolean ok = IssueRequest();
			final String data = m_Data;
			
			Main().Post(()->
				{
				if (ok)
					OnData(data);
				else
					OnError();

				if (m_pd.isShowing())
					m_pd.dismiss();
				});
		}
	}
	private void OnDLError(final OnCancelListener onCancel)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		
		builder.setMessage(R.string.IDS_INETERROR).setCancelable(true).setIcon(android.R.drawable.ic_dialog_alert);
		
		if (onCancel != null)
			builder.setOnCancelListener(onCancel);

		AlertDialog error = builder.create();
		error.show();
	}
	private static class Group
	{
		public String Name;
		public int ID;
		public Boolean Got = false;
		
		@Override
		public String toString()
		{
			return Name;
		}
	}
	private static class Category
	{
		public String Name;
		public Group[] Groups;

		@Override
		public String toString()
		{
			return Name;
		}
	}
	class GroupDL extends DLThread
	{
		Group m_g;
		CheckedTextView m_vw;
		String m_Name;

		public GroupDL(View vw, Group g)
		{
			super(Proto.PresetGroupURL()+"group.php?ID="+Integer.toString(g.ID), Charset.forName("UTF-16LE"));
			
			m_g = g;
			m_vw = (CheckedTextView)vw;
		}

		@Override
		protected void OnData(String data)
		{
			Main().AddGroup(m_g.Name, data, GroupFile.Fave.Origin.ImportedPreset);
			m_g.Got = true;
			m_vw.setChecked(true);
			if (m_Sink != null)
				m_Sink.run();
		}

		@Override
		protected void OnError()
		{
			OnDLError(null);
		}
	}
	private class CatalogDL extends DLThread
	{
		public CatalogDL()
		{
			super(Proto.PresetGroupURL()+"catgroups.php?Proto=2&Lang="+Integer.toString(App.GetLanguage()), Util.s_UTF8);
		}
		@Override
		public void OnData(String data)
		{
			try
			{
				if (data.length() > 0)
				{
					String[] cats = data.split("\u0001");

					m_Catalog = new Category[cats.length];

					for (int i = 0; i < cats.length; ++i)
					{
						Category cat = new Category();
						String[] catf = cats[i].split("\u0002");

						cat.Name = catf[1];
						String strGroups;
						if (catf.length >= 3 && (strGroups = catf[2]).length() > 0)
						{
							String[] groups = strGroups.split("\u0003");

							cat.Groups = new Group[groups.length];

							for (int j = 0; j < groups.length; ++j)
							{
								String[] gf = groups[j].split("\u0004");

								Group group = new Group();
								group.ID = Integer.parseInt(gf[0]);
								group.Name = gf[1];

								cat.Groups[j] = group;
							}
						}
						else
							cat.Groups = new Group[0];

						m_Catalog[i] = cat;
					}
				}
				else
					m_Catalog = new Category[0];
			}
			catch (Exception e)
			{
				m_Catalog = new Category[0];
			}

			ListView lv = (ListView)m_CatView.findViewById(R.id.TheList);
			lv.setAdapter(new ArrayAdapter<Category>(getContext(), android.R.layout.simple_list_item_1, m_Catalog));
			lv.setOnItemClickListener(new OnCatItem());
		}
		@Override
		public void OnError()
		{
			OnDLError(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (ImportDlg.this.isShowing())
							ImportDlg.this.dismiss();
					}
				});
		}
	}

	private class GroupAdapter extends ArrayAdapter<Group>
	{
		public GroupAdapter(Context ctxt, int pos)
		{
			super(ctxt, android.R.layout.simple_list_item_checked, m_Catalog[pos].Groups);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View vw = super.getView(position, convertView, parent);
			((CheckedTextView)vw).setChecked(getItem(position).Got);
			return vw;
		}
	}
	private class OnGroupItem implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Group g = (Group)parent.getItemAtPosition(position);
			if (!g.Got)
				(new GroupDL(view, g)).Start(R.string.IDS_WAIT);
		}
	}
	private class OnCatItem implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View vw, int position, long id)
		{
			if (m_GroupView == null)
			{
				m_GroupView = getLayoutInflater().inflate(R.layout.importgroup, null);
				m_GroupList = (ListView)m_GroupView.findViewById(R.id.TheList);
				m_GroupList.setOnItemClickListener(new OnGroupItem());
				((Button)m_GroupView.findViewById(R.id.Done)).setOnClickListener((view)->dismiss());
			}

			m_GroupList.setAdapter(new GroupAdapter(getContext(), position));
			
			ImportDlg.this.setContentView(m_GroupView);

			m_OnGroups = true;
		}
	}
	private class OnCancel implements DialogInterface.OnKeyListener
	{
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
			{
				if (m_OnGroups)
				{
					m_OnGroups = false;
					ImportDlg.this.setContentView(m_CatView);
				}
				else
					dismiss();

				return true;
			}
			else
				return false;
		}
	}
}
