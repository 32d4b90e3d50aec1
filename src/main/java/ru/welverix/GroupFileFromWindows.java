/*
 * Reads a text export of study groups into this GroupFile. The File overload only opens a stream
 * and hands it to the stream overload. That overload clears existing state with InitBlank, picks
 * UTF-8 if a byte order mark is present and CP1251 otherwise, and accepts only one of three header
 * lines. It then builds groups from ".name" lines, each followed by a description line and by
 * comma-separated item lines up to a line ending in a period. Any exception reports the current
 * line through app and returns false.
 */
package ru.welverix;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import ru.welverix.util.Util;

public class GroupFileFromWindows extends GroupFile
{
	public boolean Import(Context ctxt, File src, App app)
	{
		FileInputStream fis = null;
		
		try
		{
			fis = new FileInputStream(src);
			return Import(ctxt, fis, app);
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			Util.SafeClose(fis);
		}
	}
	public boolean Import(Context ctxt, InputStream src, App app)
	{
		InitBlank();

		BufferedInputStream bis = null;
		BufferedReader br = null;
		InputStreamReader isr = null;
		String line = null;
		
		try
		{
			bis = new BufferedInputStream(src);
			//read BOM if present
			bis.mark(10);

			byte[] maybe_bom = new byte[3];
			// The read must return exactly three bytes that match the UTF-8 mark; inputs shorter
			// than three bytes fall back to reset, which mark(10) permits.
			boolean has_bom = bis.read(maybe_bom) == 3 && maybe_bom[0] == (byte)0xef && maybe_bom[1] == (byte)0xbb && maybe_bom[2] == (byte)0xbf;
			if (!has_bom)
				bis.reset(); //nope, reset file pointer

			isr = has_bom
				? new InputStreamReader(bis, Util.s_UTF8)
				: new InputStreamReader(bis, Util.s_CP1251);

			br = new BufferedReader(isr);
			line = br.readLine();
			if (line != null && (line.equals("JISHOP FLASHCARD GROUPS") || line.equals("JISHOP DRILL GROUPS") || line.equals("УЧЕБНЫЕ ГРУППЫ ЯРКСИ")))
			{
				int group = -1;

				for (;;)
				{
					line = br.readLine();
					if (line == null)
						break;
						
					if (line.length() <= 0)
						continue;

					// A lone "." is not a group header; it falls through to item parsing and only
					// closes the current group.
					if (line.charAt(0) == '.' && line.length() > 1)
					{
						String grpName = line.substring(1);
						String desc = br.readLine();
						if (desc == null)
							return false;

						// Escaped backslashes are parked as NUL first, so a raw x\\ny ends up as a
						// literal backslash followed by n rather than a newline.
						group = AddGroup(grpName, desc.replace("\\\\", "\0").replace("\\n", "\n").replace("\0", "\\"));
					}
					else if (group >= 0)
					{
						//a trailing period closes the current group
						boolean last_line = line.charAt(line.length()-1) == '.';
						if (last_line)
							line = line.substring(0, line.length()-1);

						// Item lines are handled only while a group is open, so lines before any
						// header or after a closing period are ignored.
						String[] items = line.split("\\,");
						for (String item : items)
						{
							item = item.trim();
							if (item.length() <= 0)
								continue;

							// '#' marks an item Easy and '*' marks it Hard; with neither it stays
							// Normal.
							GroupFile.Fave.Flags flags = GroupFile.Fave.Flags.Normal;
							if (item.charAt(0) == '#')
							{
								flags = GroupFile.Fave.Flags.Easy;
								item = item.substring(1);
							}
							else if (item.charAt(0) == '*')
							{
								flags = GroupFile.Fave.Flags.Hard;
								item = item.substring(1);
							}

							// A bare "#" or "*" leaves an empty item, so charAt throws and the
							// outer catch fails the whole import. A 'T' prefix means a long tango
							// id; anything else must parse as a short kanji id.
							if (item.charAt(0) == 'T')
								AddTango(group, Long.parseLong(item.substring(1)), flags, GroupFile.Fave.Origin.ImportedWindows);
							else
								AddKanji(group, Short.parseShort(item), flags, GroupFile.Fave.Origin.ImportedWindows);
						}

						if (last_line)
							group = -1;
					}
				}

				// Returns true even when no group was found after the header.
				return true;
			}
			else
				return false;
		}
		catch (Exception e)
		{
			app.SendExceptionReport(new Exception("Error parsing Windows group file: line: "+(line == null ? "(null)" : line), e));
			return false;
		}
		finally
		{
			Util.SafeClose(br, isr, bis);
		}
	}
}
