/*
 * Builds a list dialog of radical categories from two parallel static tables, one of names and one
 * of radical-number arrays, and keeps only the categories of which the dictionary knows at least
 * one radical. Tapping a row asks Main to collapse the radical menu, adds one cell per radical
 * number of that category, then closes the dialog.
 */
package ru.welverix;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists radical categories; picking one collapses the radical menu to its radicals.
 */
public class CategoriesDlg extends DialogBase
{
	// Categories of the classical (Kangxi) radicals, by radical number (the menu's RIDs).
	private static final String[] s_Names = { "People and body", "Nature", "Plants and food", "Animals",
		"Tools and things", "Actions", "Buildings and places", "Numbers, size and colour" };
	/**
	 * Row i belongs to s_Names[i], so both tables must keep the same length and order.
	 */
	private static final short[][] s_Rids = {
		{ 9, 10, 26, 29, 30, 37, 38, 39, 44, 61, 64, 109, 128, 130, 132, 158, 176, 181, 185, 188 },
		{ 15, 32, 36, 46, 47, 72, 74, 84, 85, 86, 112, 173, 182 },
		{ 75, 102, 115, 118, 119, 140, 184 },
		{ 93, 94, 123, 124, 141, 142, 152, 154, 172, 187, 195, 196, 198, 208, 212, 213 },
		{ 16, 18, 41, 50, 57, 62, 69, 98, 108, 111, 120, 121, 122, 137, 145, 159, 164, 167 },
		{ 11, 19, 60, 65, 66, 76, 77, 79, 117, 144, 147, 149, 156, 157, 162 },
		{ 27, 31, 40, 53, 63, 116, 163, 166, 169, 170 },
		{ 1, 7, 12, 24, 42, 106, 139, 155, 168, 174, 189, 201, 203 } };

	public CategoriesDlg(Main main)
	{
		super(main);
		setTitle("Radical categories");

		// Only categories with at least one radical in the dictionary are offered.
		final ArrayList<short[]> sets = new ArrayList<short[]>();
		// sets and names grow in step, so one list position indexes both; the click listener later
		// reads sets by the position the adapter reports.
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < s_Names.length; i++)
			if (AnyKnown(s_Rids[i]))
			{
				sets.add(s_Rids[i]);
				names.add(s_Names[i]);
			}

		ListView lv = new ListView(main);
		lv.setAdapter(new ArrayAdapter<String>(main, android.R.layout.simple_list_item_1, names));
		lv.setOnItemClickListener((parent, view, position, id) -> {
			// Shows the menu cells of the category's radicals, like Decomposition does for a kanji.
			short[] rids = sets.get(position);
			// Collapse hands the menu to this callback, which adds the cell of every radical
			// number in the chosen category, including numbers the dictionary may not know.
			Main().Collapse(own -> {
				for (short rid : rids)
					own.AddButtonFromDBID(rid);
			});
			dismiss();
		});
		setContentView(lv);
	}

	/**
	 * Returns true on the first number that DB.GetRadicalCharacter accepts; an unknown number
	 * surfaces as IllegalArgumentException, which is swallowed so the next one is tried. An empty
	 * array gives false.
	 */
	private static boolean AnyKnown(short[] rids)
	{
		for (short rid : rids)
			try
			{
				DB.GetRadicalCharacter(rid);
				return true;
			}
			catch (IllegalArgumentException ex)
			{
				// not a radical of this dictionary
			}
		return false;
	}
}
