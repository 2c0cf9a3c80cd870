/*
 * Installs, updates or deletes the single law passed in the "law" extra. It can be opened on its
 * own or from the batch screen with "updateDirect" set. onCreate shows the law, reflects the
 * "credits" and "buy" preferences in the counter and install button, and may start the download at
 * once. DownloadLawTask writes law.getFile() to a ".part" file in the app files dir and renames it
 * to law.getFilename(). onPostExecute charges a credit on success, sets "preferencesChanged" and
 * finishes after a short delay. Each outcome reaches the caller as one of the RESULT_* codes.
 */
package com.evremex.vademecum;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.evremex.vademecum.model.datacontexts.AplicationDataContext;
import com.evremex.vademecum.model.datacontexts.AplicationDataContextPersonal;
import com.evremex.vademecum.model.entities.Law;
import com.evremex.vademecum.provider.LawPersonalProvider;
import com.evremex.vademecum.provider.LawProvider;
import com.evremex.vademecum.util.Server;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class UpdateLawActivity extends SherlockActivity {

	private static final String TAG = "UpdateLawActivity";
	/**
	 * Codes 1 to 5 differ from Activity.RESULT_OK (-1) and Activity.RESULT_CANCELED (0).
	 */
	public static final int RESULT_UPDATED = 1;
	public static final int RESULT_FAILED = 2;
	/**
	 * This constant hides Activity.RESULT_CANCELED (0) inside this class, so
	 * setResult(RESULT_CANCELED) here sends 3. The batch screen therefore checks for both values.
	 */
	public static final int RESULT_CANCELED = 3;
	public static final int RESULT_DELETED = 4;
	public static final int RESULT_NOCREDIT = 5;
	private Button cancelButton;
	private Button installButton;
	private Button deleteButton;
	private TextView lawDescription;
	private TextView textStatus;
	private TextView textCount;
	private TextView textCountLabel;
	private Law law;
	private AplicationDataContextPersonal dataContextPersonal;
	private AplicationDataContext dataContext;
	private LawPersonalProvider lawPersonalProvider;
	private LawProvider lawProvider;
	private RelativeLayout progressLayout;
	private RelativeLayout instructionsLayout;
	private SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_Sherlock_Light);
		setContentView(R.layout.dialog_update);
		
		prefs = getSharedPreferences("leidebolso", MODE_PRIVATE);
		
		// Only the personal database is opened here; it is used to remove a personal law.
		try {
			dataContextPersonal = new AplicationDataContextPersonal(this);
			lawPersonalProvider = new LawPersonalProvider(dataContextPersonal, this);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Erro ao iniciar banco de dados.", Toast.LENGTH_SHORT).show();
		}
		
		int currentOrientation = getResources().getConfiguration().orientation;
	    if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
	        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	    }
	    else {
	        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	    }
       
		progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
		instructionsLayout = (RelativeLayout) findViewById(R.id.instructionsLayout);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		installButton = (Button) findViewById(R.id.installButton);
		deleteButton = (Button) findViewById(R.id.deleteButton);
		lawDescription = (TextView) findViewById(R.id.lawDescription);
		textStatus = (TextView) findViewById(R.id.textStatus);
		textCount = (TextView) findViewById(R.id.textCount);
		textCountLabel = (TextView) findViewById(R.id.textCountLabel);

		Intent i = getIntent();
		law = (Law) i.getSerializableExtra("law");
		// Without a law the screen finishes before any result is set, so the caller gets
		// Activity.RESULT_CANCELED; the return skips the rest of the setup.
		if (law == null) {
			finish();
			return;
		}
		
		setTitle(law.getNumber());
		
		progressLayout.setVisibility(View.GONE);

		installButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				progressLayout.setVisibility(View.VISIBLE);
				instructionsLayout.setVisibility(View.GONE);
				DownloadLawTask downloadLawTask = new DownloadLawTask();
				// The target path is the files dir plus law.getFilename(). The delete button and
				// the "Atualizar" check look at the same file.
				downloadLawTask.execute(new String[] { law.getFile(),
						getFilesDir() + "/" + law.getFilename() });
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The "__"-prefixed temp file is removed first. A downloaded file is then deleted;
				// only when none exists and the law is personal is the database entry removed. A
				// personal law that has a file therefore keeps its entry. The "map" file is
				// deleted and "preferencesChanged" is set, as after a download.
				File lawTemp = new File(getFilesDir(), "__" + law.getFilename());

				if (lawTemp.exists()) {
					lawTemp.delete();
				}

				File lawFile = new File(getFilesDir(), law.getFilename());
				if (lawFile.exists()) {
					lawFile.delete();
				} else {
					if (law.personal) {
						lawPersonalProvider.removeLaw(law);
					}
				}
				
				prefs.edit().putBoolean("preferencesChanged", true).commit();
				File f = new File(getFilesDir(), "map");
				f.delete();

				setResult(RESULT_DELETED);
				finish();
			}
		});
		
		// Replaces the full number set above with its text before the first comma, so "A, B"
		// becomes "A".
		if (law.getNumber() != null) {
			setTitle(law.getNumber().split(",")[0]);
		}
		lawDescription.setText(law.getInfo());
		
		// With no stored value the user has 20 credits. The counter shows only at 10 or fewer and
		// without "buy": 7 shows "7", 15 hides it. At 0 or below without "buy", the counter reads
		// "zero" and install is disabled.
		int credits = prefs.getInt("credits", 20);
    	if (credits <= 10 && !prefs.getBoolean("buy", false)) {
    		textCount.setText(Integer.toString(credits));
    	} else {
    		textCount.setVisibility(View.GONE);
    		textCountLabel.setVisibility(View.GONE);
    	}
		
    	if (!prefs.getBoolean("buy", false) && credits <= 0) {
    		textCount.setText("zero");
    		installButton.setEnabled(false);
    	}
		
		// If the file exists, the button reads "Atualizar" and the delete button keeps its layout
		// visibility. Otherwise, only a personal law shows the delete button, labelled "remover".
		File laf = new File(getFilesDir(), law.getFilename());
		if (laf.exists()) {
			installButton.setText("Atualizar");
		} else {
			if (law.personal) {
				deleteButton.setText("remover");
				deleteButton.setVisibility(View.VISIBLE);
			} else {
				deleteButton.setVisibility(View.GONE);
			}
		}
		
		// In direct mode the instructions are skipped and the download starts at once when "buy"
		// is set or credits are above 0. Otherwise RESULT_NOCREDIT ends the screen, and the batch
		// stops there.
		if (i.getBooleanExtra("updateDirect", false)) {
			if (prefs.getBoolean("buy", false) || credits > 0) {
				progressLayout.setVisibility(View.VISIBLE);
				instructionsLayout.setVisibility(View.GONE);
				DownloadLawTask downloadLawTask = new DownloadLawTask();
				downloadLawTask.execute(new String[] { law.getFile(),
						getFilesDir() + "/" + law.getFilename() });
			} else {
				setResult(RESULT_NOCREDIT);
				finish();
			}
		}
	}

	/**
	 * doInBackground runs on a worker thread, while onPreExecute and onPostExecute run on the UI
	 * thread. The first parameter is the URL and the second is the target path.
	 */
	public class DownloadLawTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			textStatus.setText("Iniciando download da lei...");
		}

		@Override
		protected void onCancelled() {
			// A cancelled download removes the ".part" file it was writing; the law stays as it was.
			File lawFile = new File(getFilesDir(), law.getFilename() + ".part");
			if (lawFile.exists())
				lawFile.delete();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The screen closes 100 ms after success, or 1400 ms after a failure so the red
			// message stays readable.
			int wait = 100;
			
			Editor e = prefs.edit();
			if (success) {
				textStatus.setText("Concluído!");
				// A credit is taken on every success, even with "buy" set; starting from the
				// default of 20 it becomes 19.
				int credits = prefs.getInt("credits", 20);
				credits--;
				e.putInt("credits", credits);
				setResult(RESULT_UPDATED);
			} else {
				textStatus.setText("Não foi possível conectar ao servidor! ");
				textStatus.setTextColor(Color.RED);
				wait += 1300;
				setResult(RESULT_FAILED);
			}
			
			// "preferencesChanged" is set whether the download succeeded or failed.
			e.putBoolean("preferencesChanged", true);
			e.commit();
			
			// The Handler is created in onPostExecute, so on the UI thread, and finish runs there
			// after the delay.
			Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		    	public void run() {
		    		finish();
		    	}
		    }, wait);
		}
		
		protected Boolean doInBackground(String... sUrl) {
			InputStream input = null;
			OutputStream output = null;
			try {
				// The length comes from this first connection; the data is then read through
				// url.openStream, which opens its own stream.
				URL url = new URL(sUrl[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				// this will be useful so that you can show a typical 0-100%
				// progress bar
				int fileLength = connection.getContentLength();

				// download the file
				input = new BufferedInputStream(url.openStream());
				// The law is written to a ".part" file beside the target, which replaces any
				// earlier copy of the law only once the whole file has been written.
				output = new FileOutputStream(sUrl[1] + ".part");

				byte data[] = new byte[1024];
				long total = 0;
				int count;

				while ((count = input.read(data)) != -1) {
					total += count;
					output.write(data, 0, count);
					// the server may not report the content length
					if (fileLength > 0) {
						// The math is done in long so total * 100 cannot overflow; 51200 of 204800
						// bytes gives 25. The text is posted with runOnUiThread because views
						// can't be touched from the worker thread.
						final int percent = (int) (total * 100 / fileLength);
						UpdateLawActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								textStatus.setText("Executando download da lei... "
										+ percent + "%");
							}
						});
					}
					publishProgress();
				}
				output.flush();
				output.close();
				input.close();
				// renameTo reports failure by returning false. Throwing sends it to the catch,
				// which deletes the ".part" file and returns false.
				if (!new File(sUrl[1] + ".part").renameTo(new File(sUrl[1])))
					throw new IOException("rename failed");

				// After a successful rename, the "__" temp file and the "map" file are removed.
				File lawTemp = new File(getFilesDir(), "__" + law.getFilename());
				if (lawTemp.exists()) {
					lawTemp.delete();
				}
				File f = new File(getFilesDir(), "map");
				f.delete();

				// Statistics are sent only for non-personal laws, and only while "send_statistics"
				// is not false (it defaults to true). If sendLaw throws, the catch reports failure
				// even though the new file is already in place.
				if (!law.personal) {
					if (prefs.getBoolean("send_statistics", true)) {
						Server.sendLaw(law);
					}
				}
				
				return true;
			} catch (Exception e) {
				// A failed download closes its streams and drops the ".part" file, keeping the
				// law as it was.
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ioe) {
				}
				new File(sUrl[1] + ".part").delete();
				return false;
			}
		}
	}
}
