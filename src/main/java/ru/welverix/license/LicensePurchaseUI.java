/*
 * Shows three buttons in a column; each dismisses the dialog, then runs its action: Main's
 * web-shop purchase, or InApp.RequestPurchase with the semester flag false or true.
 */
package ru.welverix.license;

import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;

import ru.welverix.Main;
import ru.welverix.R;

/**
 * Ways to buy a licence (JiShop variant): the web shop, or an in-app purchase of a permanent or
 * a semester licence.
 */
public class LicensePurchaseUI extends Dialog
{
	public LicensePurchaseUI(Main main)
	{
		super(main);
		setTitle(R.string.IDSM_BUYLICENSE);

		LinearLayout ll = new LinearLayout(main);
		ll.setOrientation(LinearLayout.VERTICAL);
		AddButton(ll, R.string.IDSC_BUYWEBSHOP, () -> main.BuyLicense(false));
		AddButton(ll, R.string.IDSC_BUYINAPP, () -> InApp.RequestPurchase(main.App(), main, false));
		AddButton(ll, R.string.IDSC_BUYINAPPSEMESTER, () -> InApp.RequestPurchase(main.App(), main, true));
		setContentView(ll);
	}

	/**
	 * Buttons appear in the order they are added, each dismissing the dialog before its action.
	 */
	private void AddButton(LinearLayout ll, int text, Runnable action)
	{
		Button b = new Button(getContext());
		b.setText(text);
		b.setOnClickListener(v -> {
			dismiss();
			action.run();
		});
		ll.addView(b);
	}
}
