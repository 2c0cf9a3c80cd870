/*
 * Shows the Passe Livre offer and buys it. On open, the screen reads the shared "leidebolso"
 * preferences: if "buy" is set it shows a thank-you and disables the buy button, otherwise it
 * shows the remaining "credits". A click on buy asks BillingService to purchase the SKU. Only a
 * RESULT_OK answer stores "buy" = true and closes the screen; any other answer shows a toast and
 * leaves the screen open.
 */
package com.evremex.vademecum;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.android.vending.billing.BillingService;

/**
 * Offers the Passe Livre: unlimited installs instead of credits, and no ads. The purchase goes
 * through the store's billing service; "buy" is stored only when the purchase was paid.
 */
public class BuyActivity extends SherlockActivity {

	private static final String SKU_PASSE_LIVRE = "passe_livre";
	/**
	 * Public and not final, so whatever value it holds when onCreate runs is the theme applied.
	 */
	public static int THEME = R.style.Theme_Sherlock_Light;

	private Button buyButton, closeButton;
	private TextView textCredits;

	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(THEME);
		setContentView(R.layout.dialog_buy);

		prefs = getSharedPreferences("leidebolso", MODE_PRIVATE);

		buyButton = (Button) findViewById(R.id.buyButton);
		closeButton = (Button) findViewById(R.id.closeButton);
		textCredits = (TextView) findViewById(R.id.textCredits);

		// Once bought, the credit count no longer matters, and the disabled button stops a second
		// purchase from this screen.
		if (prefs.getBoolean("buy", false)) {
			textCredits.setText("Você já tem o Passe Livre. Obrigado!");
			buyButton.setEnabled(false);
		} else {
			// 20 is the count shown when no credits were ever stored.
			textCredits.setText("Créditos restantes: " + prefs.getInt("credits", 20));
		}

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any result other than RESULT_OK leaves "buy" untouched and keeps the screen
				// open, so the user can try again; passeLivreBuysOnlyWhenPaid checks both
				// outcomes.
				if (BillingService.purchase(SKU_PASSE_LIVRE) == BillingService.RESULT_OK) {
					SharedPreferences.Editor e = prefs.edit();
					e.putBoolean("buy", true);
					// commit() writes synchronously, so the flag is stored before finish() returns
					// the user to the calling screen.
					e.commit();
					Toast.makeText(getApplicationContext(), "Obrigado! Seu Passe Livre está ativo.", Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "A compra não foi concluída.", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
