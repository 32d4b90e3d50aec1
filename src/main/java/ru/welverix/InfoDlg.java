/*
 * Shows details of one kanji chosen by its number: stroke count with a language-dependent plural
 * word, one or two radicals, and buttons that open nested dialogs for character-set codes,
 * dictionary codes and, on API 29 and later, the fonts that contain it. DB.GetMiscKanjiInfo fills
 * m_Info once, and the inner dialogs read m_Info and m_Nomer through the outer instance.
 */
package ru.welverix;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.welverix.util.Util;

public class InfoDlg extends Dialog
{
	private int m_Nomer;
	private DB.MiscInfo m_Info;
	private boolean m_xhdpi;

	public InfoDlg(Context context, int nomer)
	{
		super(context);
		m_xhdpi = Util.Density() >= 2;
		m_Nomer = nomer;
		m_Info = new DB.MiscInfo();
		DB.GetMiscKanjiInfo(nomer, m_Info);
		setTitle(R.string.IDS_INFOTITLE);
		setContentView(R.layout.kanjiinfo);
		((TextView)findViewById(R.id.TheKanji)).setText(DB.StringByNomer(nomer));
		Util.SetJFont(this, R.id.TheKanji);
		int nStrokes = m_Info.nStrokes;
		String sStrokes;
		// Language 1 uses English plurals: only 1 is singular.
		if (App.GetLanguage() == 1) {
			boolean bSing = nStrokes == 1;
			sStrokes = String.format("%d stroke%s", nStrokes, bSing ? "" : "s");
		} else {
			// 10 to 20 always take the plural word; otherwise a last digit of 1 is singular, 2 to
			// 4 the IDS_STRGEN form, and the rest plural. For example 21 gives singular, 12
			// plural, 23 IDS_STRGEN and 25 plural.
			boolean bFew = nStrokes >= 10 && nStrokes <= 20;
			int nLast = nStrokes % 10;
			boolean bPl = nLast >= 2 && nLast <= 4;
			sStrokes = String.format("%d %s", nStrokes,
				getContext().getString(bFew ? R.string.IDS_STRPL :
					(nLast == 1 ? R.string.IDS_STRSING :
						(bPl ? R.string.IDS_STRGEN : R.string.IDS_STRPL))));
		}
		((TextView)findViewById(R.id.Strokes)).setText(sStrokes);
		RenderRad(m_Info.Bushu1, R.id.RadText1, R.id.RadName1, R.id.RadStroke1);
		// The second radical panel stays in its layout state unless a second radical exists.
		if (m_Info.Bushu2 != null) {
			findViewById(R.id.RadPanel2).setVisibility(View.VISIBLE);
			RenderRad(m_Info.Bushu2, R.id.RadText2, R.id.RadName2, R.id.RadStroke2);
		}
		if (m_Info.DictCodes != null)
			((Button)findViewById(R.id.DictCodes)).setOnClickListener(v ->
				new DictCodesDlg(getContext()).show());
		else
			findViewById(R.id.DictCodes).setEnabled(false);
		((Button)findViewById(R.id.Codes)).setOnClickListener(v ->
			new CodesDlg(getContext()).show());
		View inFonts = findViewById(R.id.InFonts);
		if (Util.SDKLevel() >= Build.VERSION_CODES.Q)
			inFonts.setOnClickListener(v ->
				new InFontsDlg(getContext(), m_Nomer).show());
		else
			inFonts.setVisibility(View.GONE);
	}

	/**
	 * Shows the radical number with its quoted name, then "n.k" where k is the kanji's strokes
	 * minus the radical's; radical 9 with 2 strokes in a 7-stroke kanji gives "9.5". The glyph is
	 * built from the code point rad.Uni.
	 */
	private void RenderRad(DB.BushuInfo rad, int iChar, int iName, int iStrokes)
	{
		((TextView)findViewById(iName)).setText(String.format("%d (\"%s\")", rad.n,
			rad.Name));
		((TextView)findViewById(iStrokes)).setText(String.format("%d.%d", rad.n,
			m_Info.nStrokes - rad.nStrokes));
		((TextView)findViewById(iChar)).setText(new String(Character.toChars(rad.Uni)));
		Util.SetupTextViewForRadical((TextView)findViewById(iChar), rad.Uni);
	}

	/**
	 * Shared layout for the code dialogs; SetCodes keeps the adapter in m_Adapter so a subclass
	 * can edit the array in place and notify it.
	 */
	abstract class CodesBase extends Dialog
	{
		protected ArrayAdapter<String> m_Adapter;

		public CodesBase(Context context)
		{
			super(context);
			setContentView(R.layout.infocodes);
		}

		protected void SetCodes(String [] codes)
		{
			((ListView)findViewById(R.id.TheList)).setAdapter(m_Adapter = new ArrayAdapter(getContext(),
				R.layout.codeitem, R.id.TheText, codes));
		}
	};

	class CodesDlg extends CodesBase
	{
		private String [] m_Codes;

		public CodesDlg(Context context)
		{
			super(context);
			setTitle(R.string.IDSC_CODES);
			// Numbers up to 6355 get six rows (JIS, Kuten, Shift-JIS, EUC, Unicode, UTF-8); larger
			// numbers get only Unicode and UTF-8.
			m_Codes = new String[m_Nomer <= 6355 ? 6 : 2];
			UpdateCodes(m_Codes, true);
			SetCodes(m_Codes);
			((RadioGroup)findViewById(R.id.CodeBase)).
				setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
						// Refilling the same array the adapter holds and notifying it redraws the
						// rows without a new adapter.
						UpdateCodes(m_Codes, checkedId == R.id.Hex);
						m_Adapter.notifyDataSetChanged();
					}
				});
		}

		private void UpdateCodes(String [] codes, boolean bHex)
		{
			if (m_Nomer <= 6355) {
				// Hex prints JIS_c1 and JIS_c2 as the two digits of the row byte and the column as
				// JIS_n + 0x20; with c1=3, c2=0, n=1 it gives "3021". Decimal prints the same
				// bytes, "48-33".
				codes[0] = bHex ?
					String.format("JIS:    %X%X%X%X", m_Info.JIS_c1,
						m_Info.JIS_c2, m_Info.JIS_n / 16 + 2, m_Info.JIS_n % 16) :
					String.format("JIS:    %d-%d", m_Info.JIS_c1 * 16 + m_Info.JIS_c2,
						m_Info.JIS_n + 32);
				// Kuten subtracts 32 from the row byte and pads both parts to two digits, so the
				// example above gives "1601".
				codes[1] = String.format("JIS (Kuten):    %02d%02d",
					m_Info.JIS_c1 * 16 + m_Info.JIS_c2 - 32, m_Info.JIS_n);
				codes[2] = bHex ?
					String.format("Shift-JIS:    %02X%02X",
						m_Info.SJIS_c1, m_Info.SJIS_c2) :
					String.format("Shift-JIS:    %d-%d", m_Info.SJIS_c1,
						m_Info.SJIS_c2);
				codes[3] = String.format(bHex ? "EUC:    %02X%02X" : "EUC:    %d-%d",
					m_Info.EUC_c1, m_Info.EUC_c2);
				codes[4] = String.format(bHex ? "Unicode:    %X" : "Unicode:    %d",
					DB.UniFromNomerEx(m_Nomer));
				byte[] utf8 = DB.StringByNomer(m_Nomer).getBytes(Util.s_UTF8);
				// Only the first three UTF-8 bytes are shown in this branch.
				codes[5] = String.format("UTF-8:    %02X %02X %02X",
					(int) utf8[0] & 0xFF,
					(int) utf8[1] & 0xFF,
					(int) utf8[2] & 0xFF);
			} else {
				codes[0] = String.format(bHex ? "Unicode:    %X" : "Unicode:    %d",
					DB.UniFromNomerEx(m_Nomer));
				byte[] utf8 = DB.StringByNomer(m_Nomer).getBytes(Util.s_UTF8);
				String s = "";
				// Every byte is printed as two hex digits, separated by single spaces.
				for (int i = 0; i < utf8.length; i++)
					s += (s.length() > 0 ? " " : "") +
						String.format("%02X", (int) utf8[i] & 0xFF);
				codes[1] = String.format("UTF-8:    %s", s);
			}
		}
	}

	class DictCodesDlg extends CodesBase
	{
		public DictCodesDlg(Context context)
		{
			super(context);
			setTitle(R.string.IDSC_DICTCODES);
			findViewById(R.id.CodeBase).setVisibility(View.GONE);
			// Each short keeps its dictionary index in the top 3 bits and the number in the low
			// 13. Index 7 is dropped, which also keeps DictNames in range. Index 2 uses the next
			// short too (the ++i skips it): a leading number from its bits 6-9, a letter from bits
			// 8-12 of the first short added to 'a', the first short's low byte, then its own low 6
			// bits and "-2" if bit 10 is set. For example (2<<13)|(1<<8)|5 followed by (3<<6)|4
			// gives "S&H:    3b5.4".
			int entries = m_Info.DictCodes.length;
			final String [] DictNames = {
				"Nelson", "New Nelson", "S&H", "Halpern", "Gakken", "Heisig", "Henshall"
			};
			List<String> lCodes = new ArrayList<>();
			for (int i = 0; i < entries; i++) {
				short code = m_Info.DictCodes[i];
				int type = (code >> 13) & 7;
				if (type < 7) {
					lCodes.add(type == 2 ?
						String.format("%s:    %d%c%d.%d%s", DictNames[type],
							(m_Info.DictCodes[++i] >> 6) & 0xF,
							((code >> 8) & 0x1F) + 'a',
							code & 0xFF,
							m_Info.DictCodes[i] & 0x3F,
							(m_Info.DictCodes[i] & 0x400) != 0 ? "-2" : "") :
						String.format("%s:    %d", DictNames[type], code & 0x1FFF));
				}
			}
			SetCodes(lCodes.toArray(new String[0]));
		}
	}
}
