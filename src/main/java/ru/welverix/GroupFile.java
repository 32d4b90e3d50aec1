package ru.welverix;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

import ru.welverix.util.DummyStringLog;
import ru.welverix.util.StringLog;
import ru.welverix.util.Util;

public class GroupFile
{
	private static final int[] Masks = new int[]{1, 2, 4, 7, 6, 5, 3};
	public static class Fave
	{
		public enum Origin
		{
			AddedFromEntry,
			AddedFromResults,
			AddedFromCompounds,
			AddedFromLookup,
			Loaded,
			ImportedPreset,
			ImportedOverAir,
			ImportedSD,
			ImportedWindows,
			Imported,
			Pasted,
			Drill
		}
		public Origin Where;
		public enum Flags
		{
			Normal,
			Hard,
			Easy
		}
		public short Nomer;
		public Flags Flag;
		private boolean _Tango;	
		public long Hash;
		public Fave(int packed, boolean ex, Origin where)
		{
			Where = where;
			if (ex)
			{
				Nomer = (short)(packed & 0xFFFF);
				Flag = (packed & 0x40000) != 0 ? Flags.Hard : (packed & 0x20000) != 0 ? Flags.Easy : Flags.Normal;
				_Tango = (packed & 0x10000) != 0;
			} else
			{
				Nomer = (short)(packed & 0x1FFF);
				Flag = (packed & 0x8000) != 0 ? Flags.Hard : (packed & 0x4000) != 0 ? Flags.Easy : Flags.Normal;
				_Tango = (packed & 0x2000) != 0;
			}
		}
		public int Pack()
		{
			return Nomer | (Flag == Flags.Hard ? 0x40000 : 0) | (Flag == Flags.Easy ? 0x20000 : 0) | (_Tango ? 0x10000 : 0);
		}
		public Fave(short nomer, Flags flag, Origin where)
		{
			Where = where;
			Nomer = nomer;
			Flag = flag;
			_Tango = false;
		}
		public Fave(long hash, Flags flag, Origin where)
		{
			Where = where;
			Hash = hash;
			Flag = flag;
			_Tango = true;
		}
		
		public boolean InDifficultyFilter(Filter filter)
		{
			return filter == Filter.All || (filter == Filter.NotEasy && Flag != Flags.Easy) || (filter == Filter.HardOnly && Flag == Flags.Hard);
		}		
		
		public boolean InFilter(Filter filter, int bitmask)
		{			
			if (!InDifficultyFilter(filter))
				return false;
			if (!Tango() && (Nomer <= 0 || (DB.GetKanjiDataMask(Nomer) & bitmask) == 0))
				return false;
			return true;
		}
		public boolean Tango() { return _Tango; }
	}
	public static class HashNick
	{
		public long Hash;
		String Nick;
		public HashNick(long hash, String nick) { Hash = hash; Nick = nick;}
		@Override
		public String toString()
		{
			return Long.toString(Hash)+'\1'+Nick;
		}
		public static HashNick FromString(String s)
		{
			int i = s.indexOf(1);
			return new HashNick(Long.parseLong(s.substring(0, i)), s.substring(i+1));
		}
	}
	public static class Group
	{
		public String Name;
		public String Desc;
		public ArrayList<Fave> m_Kanji;
		public Object Data;		
		private Group(int numElem)
		{
			m_Kanji = new ArrayList<Fave>(numElem);
		}
	}
	private ArrayList<Group> m_Groups;	

	public GroupFile()
	{
	}
	public GroupFile(String name, Fave[] faves)
	{
		m_Groups = new ArrayList<Group>(1);
		int gr = AddGroup(name);
		ArrayList<Fave> grp = m_Groups.get(gr).m_Kanji;
		grp.ensureCapacity(faves.length + grp.size());
		for (Fave f : faves)
			grp.add(f);
	}

	private static String ReadString(InputStream s, int n) throws IOException
	{
		if (n == 0)
			return "";
		byte[] a = new byte[n*2];
		Util.ReadBuffer(s, a);
		String r = new String(a, "UTF-16LE");
		int i = r.indexOf('\0');
		if (i >= 0)
			return r.substring(0, i);
		return r;
	}
	private static void WriteInt(OutputStream s, int n) throws IOException
	{
		s.write(n & 0xff);
		s.write((n >> 8) & 0xff);
		s.write((n >> 16) & 0xff);
		s.write((n >> 24) & 0xff);
	}
	private static void WriteTriple(OutputStream s, int n) throws IOException
	{
		s.write(n & 0xff);
		s.write((n >> 8) & 0xff);
		s.write((n >> 16) & 0xff);
	}
	private static void WriteLong(OutputStream s, long n) throws IOException
	{
		WriteInt(s, (int)n);
		WriteInt(s, (int)(n >> 32));
	}
	private static void WriteShort(OutputStream s, short n) throws IOException
	{
		s.write(n & 0xff);
		s.write((n >> 8) & 0xff);
	}
	private static void WriteString(OutputStream s, String str) throws IOException
	{
		if (str != null && str != "")
			s.write(str.getBytes("UTF-16LE"));
	}
	private static Group ReadGroup(int version, InputStream s, StringLog slog, Fave.Origin ori) throws IOException
	{
		short n = Util.ReadShort(s);
		if (n < 0)
		{
			slog.append("Group read: n=").append(n);
			return null;
		}
		Group g = new Group(n);
		if (version > 1)
		{
			short sn = Util.ReadShort(s), sl = Util.ReadShort(s);
			if (sn < 0 || sl < 0)
			{
				slog.append("Group read: sn=").append(sn).append(" sl=").append(sl);
				return null;
			}
			g.Name = ReadString(s, sn);
			g.Desc = ReadString(s, sl);
		} else
		{
			g.Name = ReadString(s, (version > 1) ? 100 : 50);	
			g.Desc = "";
		}
		int sz = (version > 3) ? 3 : 2;
		if (n > 0)
		{
			byte[] data = new byte[sz*n];
			Util.ReadBuffer(s, data);
			for (int i = 0; i < n; i++)
			{
				int w;
				if (version > 3)
					w = (data[i*3]&0xFF) | ((data[i*3+1]&0xFF) << 8) | ((data[i*3+2]&0xFF) << 16);
				else w = (data[i*2]&0xFF) | ((data[i*2+1]&0xFF) << 8);
				g.m_Kanji.add(new Fave(w, version > 3, ori));
			}
		}
		return g;
	}
	public boolean Load(InputStream s, StringLog slog, boolean makedat, Fave.Origin ori) throws IOException
	{
		int v = Util.ReadInt(s);		
		if (v > 0 && v <= 4)
		{
			if (v > 1)	
			{				
				Util.ReadInt(s);
			}
			int nHash = (v > 2) ? Util.ReadInt(s) : 0, nGrp = Util.ReadInt(s);
			if (nHash < 0 || nGrp < 0)
			{
				slog.append("G read: bad counts ").append(nHash).append(' ').append(nGrp);
				return false;
			}
			
			Log.d("Groups", String.format("Loading groups: %d hashes", nHash));
			
			m_Groups = new ArrayList<Group>();
			
			for (int i = 0; i < nGrp; i++)
			{
				Group g = ReadGroup(v, s, slog, ori);
				if (g == null)
				{
					m_Groups = null;
					slog.append("G read: error reading group #").append(i);
					return false;
				}
				m_Groups.add(g);
			}
			
			long[] hash = new long[Math.min(nHash, 1024)];
			for (int i = 0; i < nHash; i++)
			{
				if (i == hash.length)
					hash = Arrays.copyOf(hash, (int)Math.min((long)nHash, 2L * hash.length));
				hash[i] = Util.ReadLong(s);
			}
			
			{
				short hashNo = 0;
				for (Group g : m_Groups)
				{
					if (makedat)
					//Renumber hash ID's
						for (Fave f : g.m_Kanji)
						{
							if (f.Tango())
							{
								if (hashNo != f.Nomer && f.Nomer == (hashNo & 0x1FFF))
					    			f.Nomer = hashNo;
								hashNo++;
							}
						}
					for (int i = g.m_Kanji.size()-1; i >= 0; i--)
					{
						Fave f = g.m_Kanji.get(i);
						if (f.Tango())
						{
							if (f.Nomer >= 0 && f.Nomer < nHash && DB.CheckTHash(hash[f.Nomer]))
							{
								f.Hash = hash[f.Nomer];
							} else
								g.m_Kanji.remove(i);
						} else
							if (f.Nomer < 1 || f.Nomer > DB.NUM_ALL_KANJI)
								g.m_Kanji.remove(i);
					}
				}
			}
			return true;			
		} else
		{			
			slog.append("G read: unsupported version ").append(v);
			return false;			
		}
	}
	public boolean Load(File f, boolean makedat, Fave.Origin ori)
	{
		FileInputStream s = null;
		try		
		{
			s = new FileInputStream(f);
			boolean result = Load(s, DummyStringLog.Dummy(), makedat, ori);
			s.close();
			return result;
		} catch (IOException e)
		{			
			Util.SafeClose(s);
			m_Groups = null;
			return false;
		}
	}
	private static void WriteGroup(OutputStream s, Group g) throws IOException
	{
		WriteShort(s, (short)g.m_Kanji.size());
		WriteShort(s, (short)(g.Name == null ? 0 : g.Name.length()));
		WriteShort(s, (short)(g.Desc == null ? 0 : g.Desc.length()));
		if (g.Name != null && g.Name != "")
			WriteString(s, g.Name);
		if (g.Desc != null && g.Desc != "")
			WriteString(s, g.Desc);
		final int n = g.m_Kanji.size();
		if (n > 0)
		{
			byte[] data = new byte[n*3];
			for (int i = 0; i < n; i++)
			{
				int pi = g.m_Kanji.get(i).Pack();				
				data[i*3] = (byte)(pi & 0xff);
				data[i*3+1] = (byte)((pi >> 8) & 0xff);
				data[i*3+2] = (byte)((pi >> 16) & 0xff);
			}
			s.write(data);
		}		
	}
	private void Save(OutputStream s) throws IOException /* does NOT close the stream */
	{
		int nhash = 0;
		for (Group g : m_Groups)
			for (Fave f : g.m_Kanji)
				if (f.Tango())
					nhash++;
		long[] hash = new long[nhash];
		int i = 0;
		for (Group g : m_Groups)
			for (Fave f : g.m_Kanji)
				if (f.Tango())
				{
					hash[i] = f.Hash;
					f.Nomer = (short)i;
					i++;
				}
		
		Log.d("Groups", String.format("Saving group: %d faves in 0, %d hashes", m_Groups.get(0).m_Kanji.size(), nhash));
		
		WriteInt(s, 4 /*version*/);
		WriteInt(s, 0);
		WriteInt(s, nhash);
		{
			WriteInt(s, m_Groups.size());
			for (int j = 0; j < m_Groups.size(); j++)
				WriteGroup(s, m_Groups.get(j));
		}
		for (i = 0; i < nhash; i++)
			WriteLong(s, hash[i]);
	}
	public void Save(File f) throws IOException
	{
		FileOutputStream s = new FileOutputStream(f);
		try
		{
			Save(s);
		}
		finally
		{
			s.close();
		}
	}
	public void CreateNew(Context ctx)
	{
		m_Groups = new ArrayList<Group>(1);
		Group g = new Group(20);
		g.Name = ctx.getString(R.string.IDS_GROUP1);
		m_Groups.add(g);
	}
	public int NumGroups()
	{
		return m_Groups.size();
	}
	public String GroupName(int idx)
	{
		return m_Groups.get(idx).Name;
	}
	public int GetKanjiCount(int idx)
	{
		return m_Groups.get(idx).m_Kanji.size();
	}
	public final Fave GetFave(int gr, int i)
	{
		return m_Groups.get(gr).m_Kanji.get(i);
	}
	public void AddKanji(int gr, short nomer, Fave.Flags flag, Fave.Origin where)
	{
		ArrayList<Fave> grp = m_Groups.get(gr).m_Kanji;
		for (int i = 0; i < grp.size(); i++)
			if (!grp.get(i).Tango() && grp.get(i).Nomer == nomer)
				return;
		grp.add(new Fave(nomer, flag, where));
	}
	public void AddTango(int gr, long hash, Fave.Flags flag, Fave.Origin where)
	{
		ArrayList<Fave> grp = m_Groups.get(gr).m_Kanji;
		for (int i = 0; i < grp.size(); i++)
			if (grp.get(i).Tango() && grp.get(i).Hash == hash)
				return;
		grp.add(new Fave(hash, flag, where));
	}
	public void Mark(int gr, int idx, Fave.Flags flag)
	{
		m_Groups.get(gr).m_Kanji.get(idx).Flag = flag;
	}
	public void Delete(int gr, int idx)
	{
		m_Groups.get(gr).m_Kanji.remove(idx);
	}
	public void Clear(int gr)
	{
		m_Groups.get(gr).m_Kanji.clear();
	}
	public void DeleteGroup(int gr)
	{
		m_Groups.remove(gr);
	}
	public void RenameGroup(int gr, String newName)
	{
		m_Groups.get(gr).Name = newName;
	}
	public int AddGroup(String name, String desc)
	{
		Group g = new Group(20);
		g.Name = name;
		g.Desc = desc;
		m_Groups.add(g);
		return m_Groups.size() - 1;
	}	
	public int AddGroup(String name)
	{
		return AddGroup(name, null);
	}
	public final Group GetGroup(int i)
	{
		return m_Groups.get(i);
	}
	public String[] GetGroupNames(boolean withCnt)
	{
		String[] names = new String[m_Groups.size()];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = m_Groups.get(i).Name;
			if (withCnt)
				names[i] += " ("+Integer.toString(m_Groups.get(i).m_Kanji.size())+")";
		}
		return names;
	}
	public Fave[] GetFaveArray(int gr, Filter filter, ContentFilter cFilter)
	{
		ArrayList<Fave> grp = m_Groups.get(gr).m_Kanji;
		int i, n = 0;
		final int cfMask = Masks[cFilter.ordinal()]; 
		for (i = 0; i < grp.size(); i++)
		{
			if (grp.get(i).InFilter(filter, cfMask))
				n++;
		}
		Fave[] result = new Fave[n];
		for (i = n = 0; i < grp.size(); i++)
		{
			Fave f = grp.get(i);
			if (f.InFilter(filter, cfMask))
				result[n++] = f;
		}
		return result;
	}
	public Fave[] GetFaveArray(int grp) /* no filter */
	{
		ArrayList<Fave> a = m_Groups.get(grp).m_Kanji;
		return a.toArray(new Fave[a.size()]);
	}
	public long[] GetGroupHashes(int gr)
	{
		ArrayList<Fave> grp = m_Groups.get(gr).m_Kanji;	
		final int n = grp.size();
		int t = 0; 
		for (int i = 0; i < n; i++)
			if (grp.get(i).Tango())
				t++;
		if (t == 0)
			return null;
		long[] result = new long[t];
		for (int i = t = 0; i < n; i++)
		{
			Fave f = grp.get(i);
			if (f.Tango())
				result[t++] = f.Hash;
		}
		return result;
	}	
	private static void SaveNicks(OutputStream w, UserDB db) throws IOException /* does NOT close the stream */
	{		
		HashNick[] hns = db.GetAllNicks();
		byte[] data = TextUtils.join("\2", hns).getBytes(Util.s_UTF8);
		
		WriteInt(w, 1 /*version*/);
		WriteInt(w, 0 /* reserved */);
		WriteInt(w, hns.length); /* dict_size */
		WriteInt(w, data.length); /* data_size */
		if (data.length > 0)
		{
			w.write(data);			
		}
	}
	public void SaveEx(OutputStream s, UserDB db) throws IOException
	{
		Save(s);
		SaveNicks(s, db);
	}

	public boolean LoadEx(InputStream s, HashNickSet hnset, StringLog slog, Fave.Origin ori) throws IOException
	{
		if (!Load(s, slog, false, ori))
		{
			slog.append("Error during Load()");
			return false;
		}
		
		int version = Util.ReadInt(s), reserved = Util.ReadInt(s), dict_size = Util.ReadInt(s), data_size = Util.ReadInt(s);
		
		if (version == -1)
		{
			slog.append("No HNS");
			hnset.nicks = new HashNick[0];
			return true;
		}
		
		if (version != 1)
		{
			slog.append("HNS version ").append(version);
			return false;
		}
		
		if (data_size > 0)
		{	
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[Math.min(data_size, 8192)];
			int r = 0, got;
			while (r < data_size && (got = s.read(chunk, 0, Math.min(chunk.length, data_size - r))) > 0)
			{
				buf.write(chunk, 0, got);
				r += got;
			}
			if (r != data_size)
			{
				slog.append("HNS Read data size mismatch, got ").append(r).append(" expected ").append(data_size);
				return false;
			}
			byte[] data = buf.toByteArray();
			
			String[] dict = TextUtils.split(new String(data, Util.s_UTF8), "\2");
			if (dict.length != dict_size)
			{
				slog.append("HNS data block array count mismatch, got ").append(dict.length).append(" expected ").append(dict_size);
				return false;
			}
			hnset.nicks = new HashNick[dict_size];
			int i = 0;
			for (String entry : dict)
				hnset.nicks[i++] = HashNick.FromString(entry);
			
		} else
			hnset.nicks = new HashNick[0];
		return true;
	}
	public void Exchange(int gr, int i, int j)
	{
		ArrayList<Fave> grp = m_Groups.get(gr).m_Kanji;
		Fave f = grp.get(i);
		grp.set(i, grp.get(j));
		grp.set(j, f);		
	}
	public void Merge(GroupFile gFile, StringLog slog)
	{
		for (Group gn : gFile.m_Groups)
		{
			Group xgn = FindGroup(gn.Name);
			if (xgn != null)
			{
				slog.append("Merging group ").append(gn.Name).append('\n');
				MergeGroup(xgn, gn);
			} else
			{
				slog.append("Adding group ").append(gn.Name).append('\n');
				m_Groups.add(gn);
			}
		}
	}
	private Group FindGroup(String name)
	{
		for (Group gn : m_Groups)
			if (gn.Name.equalsIgnoreCase(name))
				return gn;
		return null;
	}
	private static void MergeGroup(Group xgn, Group gn)
	{
		for (Fave f : gn.m_Kanji)
		{
			Fave sf = FindFave(xgn, f);
			if (sf != null)
				sf.Flag = MergeFlag(sf.Flag, f.Flag);
			else
				xgn.m_Kanji.add(f);
		}
	}
	private static Fave.Flags MergeFlag(Fave.Flags oldFlag, Fave.Flags newFlag)
	{
		if (newFlag == Fave.Flags.Easy || (newFlag == Fave.Flags.Hard && oldFlag != Fave.Flags.Easy))
			return newFlag;
		return oldFlag;
	}
	private static Fave FindFave(Group gn, Fave f)
	{
		for (Fave sf : gn.m_Kanji)
			if (f.Tango() == sf.Tango() && ((f.Tango() && f.Hash == sf.Hash) || (!f.Tango() && f.Nomer == sf.Nomer)))
				return sf;
		return null;
	}
	protected void InitBlank()
	{
		m_Groups = new ArrayList<Group>(1);
	}
	public void SetGroupData(int i, Object data)
	{
		if (i < m_Groups.size())
			m_Groups.get(i).Data = data;
	}
	public Object GetGroupData(int i)
	{
		return i < m_Groups.size() ? m_Groups.get(i).Data : null;
	}
	public boolean HasNonemptyGroups()
	{
		for (Group gn : m_Groups)
			if (gn.m_Kanji.size() > 0)
				return true;
		return false;
	}
	public static class HashNickSet
	{
		public HashNick[] nicks;
		public HashNickSet() { nicks = null; }
	}
	public static enum Filter
	{
		All,
		NotEasy,
		HardOnly
	};
	public static enum ContentFilter
	{
		NICK,  //  n
		KUN,   //   r 
		ON,    //      k
		ALL,   //     <any>
		READINGS, // rk
		ONNICK,   //  nk
		KUNNICK   // nr
	};
	public void SaveForWindows(PrintWriter stream) throws IOException /* NOT close the stream */
	{		
		stream.printf(App.LANG(
				"\uFEFF" + /*(RU)*/ "УЧЕБНЫЕ ГРУППЫ ЯРКСИ\r\n\r\n" + "Не редактируйте этот файл вручную!\r\n\r\n",
				"\uFEFF" + /*(EN)*/ "JISHOP DRILL GROUPS\r\n\r\n" + "Please do not edit this file!\r\n\r\n"));
		for (Group gr : m_Groups)
		{
			stream.print('.');
			stream.print(gr.Name);
			stream.print("\r\n");
			if (gr.Desc != null)
				stream.print(gr.Desc.replace("\r", "").replace("\\", "\\\\").replace("\n", "\\n"));
			stream.print("\r\n");
			// Words are left out, so the comma goes after each kanji but the group's last one.
			int j = -1, i = 0;
			for (Fave f : gr.m_Kanji)
				if (!f.Tango())
					j++;
			for (Fave f : gr.m_Kanji)
			{
				if (f.Tango())
					continue;
				if (f.Flag == Fave.Flags.Easy)
					stream.print('#');
					else
				if (f.Flag == Fave.Flags.Hard)
					stream.print('*');
				stream.print((int)f.Nomer);
				if (i < j)
				{
					stream.print(',');
					if (i % 10 == 9)
						stream.print("\r\n");					
				}
				i++;
			}
			stream.print(".\r\n");
		}
		stream.print("END\r\n");
	}
}
