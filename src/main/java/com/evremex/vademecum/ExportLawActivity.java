/*
 * Offers law export in two modes chosen by the "requestCode" extra. In format-selection mode, the
 * two checkboxes are turned into one of four result codes and the dialog closes at once. In e-mail
 * mode, the checkboxes are hidden and the button starts ExportLawTask. That task reads the
 * temporary export file through FileOperations, parses its HTML into styled text and opens a
 * chooser with a send intent. The intent carries the law number as the subject and attaches
 * anexo.html from the app's files directory. Neither file is written here, so both must exist
 * before this path runs.
 */
package com.evremex.vademecum;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.evremex.vademecum.model.entities.Law;
import com.evremex.vademecum.util.FileOperations;

import java.io.File;

/**
 * Export dialog for a law. With REQUEST_CODE_EXPORT_SELECT_METHOD it only reports the chosen
 * format back to the caller. With REQUEST_CODE_EXPORT it builds and opens an e-mail.
 */
public class ExportLawActivity extends SherlockActivity {
	
	private ImageButton cancelButton;
	private Button exportButton;
	private CheckBox checkBoxHightlight;
	private CheckBox checkBoxFormatted;
	private TextView instructionText;
	private int requestCode;
	private static final String TAG = "ExportLawActivity";
	public static int THEME = R.style.Theme_Sherlock_Light;
	public static final int RESULT_TEXTONLY = 1;
	public static final int RESULT_TEXTONLY_HIGH = 2;
	public static final int RESULT_HTML = 3;
	public static final int RESULT_HTML_HIGH = 4;
	public static final int RESULT_CANCEL = 9;
	public static final int RESULT_EXPORTED = 8;
	private SharedPreferences prefs;
	private Law law;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(THEME);
		setContentView(R.layout.dialog_exportlaw);
		
		prefs= getSharedPreferences("leidebolso", MODE_PRIVATE);
		
		exportButton = (Button) findViewById(R.id.exportButton);
		cancelButton = (ImageButton) findViewById(R.id.cancelButton);
		checkBoxHightlight = (CheckBox) findViewById(R.id.checkBoxHightlight);
		checkBoxFormatted = (CheckBox) findViewById(R.id.checkBoxFormatted);
		instructionText = (TextView) findViewById(R.id.instructionText);
		
		
		Intent intent = getIntent();
		// The law is used only for the e-mail subject, through getNumber().
		law = (Law) intent.getSerializableExtra("law");
		// When no request code is given, it defaults to the e-mail path.
		requestCode = intent.getIntExtra("requestCode", BaseLawArticleActivity.REQUEST_CODE_EXPORT);


		
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCEL);
				finish();
			}
		});
		
		
		exportButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Mapping: formatted and highlight give RESULT_HTML_HIGH, highlight alone gives
				// RESULT_TEXTONLY_HIGH, and neither gives RESULT_TEXTONLY.
				if (requestCode == BaseLawArticleActivity.REQUEST_CODE_EXPORT_SELECT_METHOD) {
					if (checkBoxFormatted.isChecked() && checkBoxHightlight.isChecked()) {
						setResult(RESULT_HTML_HIGH);
					}
					else if (!checkBoxFormatted.isChecked() && checkBoxHightlight.isChecked()) {
						setResult(RESULT_TEXTONLY_HIGH);
					}
					else if (!checkBoxFormatted.isChecked() && !checkBoxHightlight.isChecked()) {
						setResult(RESULT_TEXTONLY);
					}
					else {
						// Reached only with formatted checked and highlight unchecked.
						setResult(RESULT_HTML);
					}
					finish();
				}
				else if (requestCode == BaseLawArticleActivity.REQUEST_CODE_EXPORT) {
					ExportLawTask exportLawTask = new ExportLawTask();
					// The string argument is not read by doInBackground.
					exportLawTask.execute("");
				}
				else {
					Toast.makeText(ExportLawActivity.this, "Erro na requisição.", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
		
		// In e-mail mode the format choice plays no part, so the checkboxes are hidden and the
		// text explains the possible delay.
		if (requestCode == BaseLawArticleActivity.REQUEST_CODE_EXPORT) {
			exportButton.setText("Gerar e-mail");
			checkBoxFormatted.setVisibility(View.GONE);
			checkBoxHightlight.setVisibility(View.GONE);
			instructionText.setText("Clique no botão abaixo para gerar o e-mail. O processo pode demorar um pouco caso a lei seja muito extensa e/ou a opção de texto formatado tenha sido escolhida.");
		}
	}
	
	
	/**
	 * Runs the slow HTML parsing off the UI thread. The export button is disabled while the task
	 * runs, so it cannot be started twice. It is enabled again afterwards, whether or not the
	 * export succeeded.
	 */
	public class ExportLawTask extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog dialog = new ProgressDialog(ExportLawActivity.this);
		private Spanned body;
		
		@Override
		protected void onPreExecute() {
			exportButton.setEnabled(false);
			exportButton.setText("aguarde...");
			dialog.setMessage("Convertendo lei para formato de e-mail... Caso a lei seja extensa, isto pode demorar alguns minutos.");
			// Skips showing the dialog when the activity is already finishing, since a dialog
			// cannot be attached to a closing window.
			if (!isFinishing()) {
                 dialog.show();
			}
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			if (dialog.isShowing()) {
				dialog.dismiss();
            }
			exportButton.setEnabled(true);
			// The new label reflects that the chooser was already offered, whatever success is;
			// the flag itself is not read.
			exportButton.setText("enviar de novo");

		}
		
		@Override
		protected Boolean doInBackground(String... args) {
			try{
				// Html.fromHtml over a long law can take minutes, which is why this runs in
				// doInBackground rather than on the UI thread.
				body = Html.fromHtml(FileOperations.readTempExportFile(ExportLawActivity.this));
				
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
		        emailIntent.setType("text/html");
		        emailIntent.putExtra(Intent.EXTRA_SUBJECT, law.getNumber());
		        // The limit applies to the parsed plain text. A body of 90000 characters is
		        // replaced by a short note pointing to the attachment, while 50000 goes inline.
		        // Toasts must be posted to the UI thread from here.
		        if (body.toString().length() > 80000) {
			        runOnUiThread(new Runnable() {
			            public void run() {
							Toast.makeText(ExportLawActivity.this, "Impossível inserir texto diretamente no e-mail pois o mesmo excede o limite máximo de e-mail!", Toast.LENGTH_LONG).show();
		        			Toast.makeText(ExportLawActivity.this, "Arquivo anexado ao e-mail.", Toast.LENGTH_SHORT).show();
			            }
			        });

			        emailIntent.putExtra(Intent.EXTRA_TEXT, "Lei exportada em anexo.");
		        }
		        else {
		        	// The Spanned body is passed as a CharSequence, so its formatting travels with
		        	// the text.
		        	emailIntent.putExtra(Intent.EXTRA_TEXT, body );
		        }
		        // The anexo.html attachment from the files directory is added in both cases, not
		        // only for long bodies. The file stays private: the mail app is granted reading it.
		        emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ExportLawActivity.this, "com.evremex.vademecum.files", new File(getFilesDir(), "anexo.html")));
		        // Lets the receiving app read the content URI from the FileProvider authority.
		        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		        startActivity(Intent.createChooser(emailIntent, "Enviar e-mail"));
			        
			}
			catch (Exception ex) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(ExportLawActivity.this, "Erro ao exportar lei via e-mail!", Toast.LENGTH_LONG).show();
					}
				});
				return false;
			}
		    
			
			return true;
		}
		
	}
}
