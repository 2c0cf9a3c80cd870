/*
 * Shows a four-question survey dialog and sends the chosen answers to a remote form as an HTTP
 * POST. The greeting depends on the "buy" flag in the "leidebolso" preferences. The send listener
 * turns each group of radio buttons into a score from "1" to "4" and passes the four scores to
 * SendOpinionTask. The task checks connectivity through isOnline and posts the form in the
 * background. On a true result it records "newFuncs", adds 10 to "credits" and closes the
 * activity; on false it re-enables the send button for a retry.
 */
package com.evremex.vademecum;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class NewFuncsActivity extends SherlockActivity {
	private static final String TAG = "NewFuncsActivity";

	/**
	 * Public and static, so code elsewhere can change it before launch; onCreate applies whatever
	 * value it holds at that moment.
	 */
	public static int THEME = R.style.Theme_Sherlock_Light;
	
	private TextView text;
	/**
	 * Four groups of four buttons: the first digit is the question (1 to 4) and the second is the
	 * option, with option 0 scoring highest.
	 */
	private RadioButton radio10, radio11, radio12, radio13, radio20, radio21,
			radio22, radio23, radio30, radio31, radio32, radio33, radio40,
			radio41, radio42, radio43;
	private Button closeButton, sendButton ;
	
	/**
	 * The "leidebolso" store is read here for "buy" and "credits" and written by the task after a
	 * successful send.
	 */
	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setTheme comes before setContentView so the inflated layout picks up the chosen theme.
		setTheme(THEME);
		setContentView(R.layout.dialog_newfuncs);
		
		prefs = getSharedPreferences("leidebolso", MODE_PRIVATE);
		
		text = (TextView) findViewById(R.id.text);

		radio10 = (RadioButton) findViewById(R.id.radio10);
		radio11 = (RadioButton) findViewById(R.id.radio11);
		radio12 = (RadioButton) findViewById(R.id.radio12);
		radio13 = (RadioButton) findViewById(R.id.radio13);

		radio20 = (RadioButton) findViewById(R.id.radio20);
		radio21 = (RadioButton) findViewById(R.id.radio21);
		radio22 = (RadioButton) findViewById(R.id.radio22);
		radio23 = (RadioButton) findViewById(R.id.radio23);

		radio30 = (RadioButton) findViewById(R.id.radio30);
		radio31 = (RadioButton) findViewById(R.id.radio31);
		radio32 = (RadioButton) findViewById(R.id.radio32);
		radio33 = (RadioButton) findViewById(R.id.radio33);

		radio40 = (RadioButton) findViewById(R.id.radio40);
		radio41 = (RadioButton) findViewById(R.id.radio41);
		radio42 = (RadioButton) findViewById(R.id.radio42);
		radio43 = (RadioButton) findViewById(R.id.radio43);

		closeButton = (Button) findViewById(R.id.closeButton);
		sendButton = (Button) findViewById(R.id.sendButton);
		
		if(!prefs.getBoolean("buy", false)) {
			text.setText("O que você quer ver nas próximas atualizações? Responda a pesquisa e ganhe créditos do Lei de Bolso!");
		} else {
			text.setText("Nossa equipe está muito feliz por você ter contribuído com o Passe Livre! O que você quer ver nas próximas atualizações do Lei de Bolso?");
		}

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each answer starts at "2", so a question left unanswered is sent with the same
				// score as its third option.
				String a1 = "2";
				String a2 = "2";
				String a3 = "2";
				String a4 = "2";
				
				// The mapping is the same for every question: option 0 gives "4", 1 gives "3", 2
				// gives "2" and 3 gives "1"; for example, radio11 checked sends a1 = "3". The
				// else-if chain keeps the first checked button of a group.
				if (radio10.isChecked()) {
					a1 = "4";
				} else if (radio11.isChecked()) {
					a1 = "3";
				} else if (radio12.isChecked()) {
					a1 = "2";
				} else if (radio13.isChecked()) {
					a1 = "1";
				}
				if (radio20.isChecked()) {
					a2 = "4";
				} else if (radio21.isChecked()) {
					a2 = "3";
				} else if (radio22.isChecked()) {
					a2 = "2";
				} else if (radio23.isChecked()) {
					a2 = "1";
				}
				if (radio30.isChecked()) {
					a3 = "4";
				} else if (radio31.isChecked()) {
					a3 = "3";
				} else if (radio32.isChecked()) {
					a3 = "2";
				} else if (radio33.isChecked()) {
					a3 = "1";
				}
				if (radio40.isChecked()) {
					a4 = "4";
				} else if (radio41.isChecked()) {
					a4 = "3";
				} else if (radio42.isChecked()) {
					a4 = "2";
				} else if (radio43.isChecked()) {
					a4 = "1";
				}

				// Executa o envio das respostas
				SendOpinionTask sendOpinionTask = new SendOpinionTask();
				// A fresh task is built on each click because an AsyncTask instance can be
				// executed only once.
				sendOpinionTask.execute(a1, a2, a3, a4);
			}
		});

	}

	/**
	 * A null active network, or one that is neither connected nor connecting, yields false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public class SendOpinionTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {

		}

		/**
		 * Runs on the UI thread with the value returned by doInBackground, which is false only
		 * when isOnline reported no network.
		 */
		protected void onPostExecute(Boolean result) {
			if (result == true) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("newFuncs", true);
				// Credits default to 20 when none are stored, so a first successful send stores
				// 30.
				int credits = prefs.getInt("credits", 20) + 10;
				editor.putInt("credits", credits);
				editor.commit();
				Toast.makeText(getApplicationContext(), "Obrigado!", Toast.LENGTH_SHORT).show();

				// The credits toast is shown only to users without the "buy" flag, matching the
				// greeting chosen in onCreate.
				if(!prefs.getBoolean("buy", false)) {
					Toast.makeText(getApplicationContext(), "Parabéns! Você ganhou 10 créditos!", Toast.LENGTH_SHORT).show();
				}
				
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "Oops! Parece que você não está conectado na internet.", Toast.LENGTH_SHORT).show();
				// doInBackground disabled the button, so re-enabling it here is what allows
				// another attempt.
				sendButton.setText("tentar de novo");
				sendButton.setEnabled(true);
			}
		}

		protected Boolean doInBackground(final String... args) {
			// doInBackground runs off the UI thread, so the button change is posted back to it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sendButton.setText("aguarde...");
					sendButton.setEnabled(false);
				}
			});

			if (!isOnline())
				return false;

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					"https://spreadsheets.google.com/spreadsheet/formResponse?hl=en_US&formkey=dG44X21FUHJ4bFFpSDA4MXp2VGh6bEE6MQ");

			List<BasicNameValuePair> formparams = new ArrayList<BasicNameValuePair>();

			// The four scores go to form fields entry.0, entry.1, entry.2 and entry.4, in answer
			// order.
			formparams.add(new BasicNameValuePair("entry.0.single", args[0])); // CAMPO 1
			formparams.add(new BasicNameValuePair("entry.1.single", args[1])); // CAMPO 2
			formparams.add(new BasicNameValuePair("entry.2.single", args[2])); // CAMPO 3
			formparams.add(new BasicNameValuePair("entry.4.single", args[3])); // CAMPO 4

			// Encoding and request errors are only logged under TAG; the method still reaches
			// return true.
			try {
				httppost.setEntity(new UrlEncodedFormEntity(formparams));
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}

			try {
				httpclient.execute(httppost);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}

			return true;
		}
	}

}
