/*
 * Shows a suggestion form prefilled with the name and e-mail saved in the "leidebolso"
 * preferences, with an optional "info" extra as the message hint. On send, RevisionTask disables
 * the button and returns false when offline. Otherwise it builds a URL whose query carries the
 * URL-encoded name, e-mail and message, and loads it in a new WebView created on the UI thread. A
 * true result thanks the user and closes the form; false re-enables the button for a retry.
 */
package com.evremex.vademecum;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.net.URLEncoder;

public class RevisionActivity extends SherlockActivity {
	private static final String TAG = "RevisionActivity";

	public static int THEME = R.style.Theme_Sherlock_Light;
	
	private Button sendButton, cancelButton;
	
	private EditText textName, textEmail, textSuggest;
	
	/**
	 * Stays empty unless the launching intent supplies an "info" extra; when present it also
	 * begins the message that is sent.
	 */
	private String info = "";
	
	private SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(THEME);
		setContentView(R.layout.dialog_suggest);
		
		prefs = getSharedPreferences("leidebolso", MODE_PRIVATE);
		
		sendButton = (Button) findViewById(R.id.sendButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		
		textName = (EditText) findViewById(R.id.textName);
		textEmail = (EditText) findViewById(R.id.textEmail);
		textSuggest = (EditText) findViewById(R.id.textSuggest);
		
		
		textName.setText(prefs.getString("name", ""));
		textEmail.setText(prefs.getString("email", ""));
		
		// Extras may be absent, so the bundle and the key are both checked before toString is
		// called.
		if(getIntent().getExtras() != null 
				&& getIntent().getExtras().get("info") != null){
			info = getIntent().getExtras().get("info").toString();
			textSuggest.setHint(info);
		}
		
		// Only warns: the form stays usable, and the send task checks connectivity again.
		if(!isOnline()){
			Toast.makeText(getApplicationContext(), "Oops! Parece que você não está conectado na internet.", Toast.LENGTH_LONG).show();	
			Toast.makeText(getApplicationContext(), "Verifique a sua conexão com a internet antes de regidir sua opinião e clicar em enviar.", Toast.LENGTH_LONG).show();	
			Toast.makeText(getApplicationContext(), "Você também pode enviar diretamente um e-mail para android@feedback.example", Toast.LENGTH_LONG).show();	
		}
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Executa o envio do comentário 
				RevisionTask revisionTask = new RevisionTask();
				// doInBackground ignores this argument and reads the text fields directly.
				revisionTask.execute("");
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

	public class RevisionTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected void onPreExecute() {

		}

		protected void onPostExecute(Boolean result) {
			if (result == true) {
				Toast.makeText(getApplicationContext(), "Obrigado!", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "Oops! Parece que você não está conectado na internet.", Toast.LENGTH_SHORT).show();
				sendButton.setText("tentar de novo");
				sendButton.setEnabled(true);
			}
		}

		protected Boolean doInBackground(final String... args) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sendButton.setText("aguarde...");
					sendButton.setEnabled(false);
				}
			});
			
			if (!isOnline()) {
				return false;
			} 

            // Each value is UTF-8 URL-encoded so spaces, & or = in user text cannot break the
            // query; for example "a&b" becomes "a%26b". The message joins info and the suggestion
            // with a colon padded by spaces.
            try {             	
            	// Os valores informados pelo usuário são codificados para a query string
            	final String url = "https://www.feedback.example/agora/opiniao.php?package=com.evremex.vademecum&name="	+ URLEncoder.encode(textName.getText().toString(), "UTF-8")
                		+ "&email=" + URLEncoder.encode(textEmail.getText().toString(), "UTF-8")
                		+ "&message=" + URLEncoder.encode(info + "       :       " + textSuggest.getText(), "UTF-8");
 
                // The WebView is created and loaded on the UI thread, where Android requires it;
                // the page load is what sends the data, and its response is not read.
                runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WebView webView = new WebView(getApplicationContext());
						webView.loadUrl(url);
					}
                });
            }
            catch(Exception e) {
                // URLEncoder.encode declares UnsupportedEncodingException; returning false makes
                // onPostExecute show the offline message and re-enable the button.
                return false;
            }
			// True means the load was posted to the UI thread, not that the server received the
			// message.
			return true;
		}
	}

}
