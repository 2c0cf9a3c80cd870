/*
 * Collects a name and e-mail in a dialog and submits them to a remote form through RegisterTask.
 * The task disables the send button and returns false when offline. Otherwise it copies the two
 * values into the name and email fields, posts them unless the e-mail is empty, and returns true.
 * On true, onPostExecute saves "registered", "name" and "email" to the "leidebolso" preferences;
 * on false it shows an offline message. Both outcomes close the dialog.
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
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RegisterActivity extends SherlockActivity {
	private static final String TAG = "RegisterActivity";
	public static int THEME = R.style.Theme_Sherlock_Light;
	
	private Button closeButton, sendButton;
	private EditText nameEditText, emailEditText;
	/**
	 * Written by doInBackground on the worker thread and read by onPostExecute afterwards on the
	 * UI thread; both stay null until a task has run past the offline check.
	 */
	private String name, email;
	
	private SharedPreferences prefs;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(THEME);
		setContentView(R.layout.dialog_register);
		
		prefs = getSharedPreferences("leidebolso", MODE_PRIVATE);
		
		closeButton = (Button) findViewById(R.id.closeButton);
		sendButton = (Button) findViewById(R.id.sendButton);
		
        nameEditText = (EditText) findViewById(R.id.nameEditText);
		emailEditText = (EditText) findViewById(R.id.emailEditText);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Executa o envio do cadastro
				RegisterTask registerTask = new RegisterTask();
				// The text is read here on the UI thread and arrives as args[0] and args[1], so
				// the background thread takes its input from the arguments.
				registerTask.execute(nameEditText.getText().toString(), 
						emailEditText.getText().toString());
			}
		});

	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public class RegisterTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected void onPreExecute() {

		}

		/**
		 * Both branches end in finish, so a failed send closes the dialog instead of offering a
		 * retry.
		 */
		protected void onPostExecute(Boolean result) {
			if (result == true) {
				Toast.makeText(getApplicationContext(), "Obrigado!", Toast.LENGTH_SHORT).show();
				
				SharedPreferences.Editor editor = prefs.edit();
				// The saved name and email later prefill the fields in RevisionActivity.
				editor.putBoolean("registered", true);
				editor.putString("name", name);
				editor.putString("email", email);
				editor.commit();
				
			} else {
				Toast.makeText(getApplicationContext(), "Oops! Parece que você não está conectado na internet.", Toast.LENGTH_SHORT).show();
			}
			finish();
		}

		protected Boolean doInBackground(final String... args) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sendButton.setText("aguarde...");
					sendButton.setEnabled(false);
				}
			});

			if (!isOnline()) return false;

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					"https://spreadsheets.google.com/spreadsheet/formResponse?hl=en_US&formkey=dDVWRHdoRl8zUkFlZTVTaldmNEdDU0E6MQ");

			List<BasicNameValuePair> formparams = new ArrayList<BasicNameValuePair>();

			formparams.add(new BasicNameValuePair("entry.0.single", args[0])); // name
			formparams.add(new BasicNameValuePair("entry.1.single", args[1])); // email

			// Assigned before the empty-email check so onPostExecute can save them on either path.
			name = args[0];
			email = args[1];
			
			// An empty e-mail skips the request yet returns true, so onPostExecute still stores
			// "registered" along with the empty email.
			if(email == null || email.equals("")) return true;
			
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
