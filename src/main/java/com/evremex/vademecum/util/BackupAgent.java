/*
 * Android backup agent that backs up the app's shared preferences and the laws.zip archive in the
 * files directory. On restore it unpacks that archive back into the same directory. The zip itself
 * is built by FileOperations.createBackupFile, so this agent only sends an archive that already
 * exists.
 */
package com.evremex.vademecum.util;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class BackupAgent extends BackupAgentHelper {

	private static final String TAG = "BackupAgent";
    
	@Override
	public void onCreate() {
		Log.d(TAG,"onCreate");
		
		super.onCreate();

        // Allocate a helper and add it to the backup agent
		SharedPreferencesBackupHelper helperPreferences = new SharedPreferencesBackupHelper(this, Cons.PREFERENCES_APP);
		// The helper keys identify each data set within the backup stream, and on restore the same
		// keys route the data back to the matching helper.
		addHelper("backup_prefs", helperPreferences);
        
		FileBackupHelper helperlawList = new FileBackupHelper(this, Cons.FILE_BACKUP);
		addHelper("backup_lawlist", helperlawList);	
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		Log.d(TAG,"onRestore");
		Log.d(TAG,"data: " + data);
		Log.d(TAG,"appVersionCode: " + appVersionCode);
		Log.d(TAG,"newState: " + newState);
		
		super.onRestore(data, appVersionCode, newState);
		
		// By this point super.onRestore has written laws.zip into the files directory. Extracting
		// the archive also deletes it, and if no zip is present there is nothing to unpack.
		File backupFile = new File(getApplicationContext().getFilesDir(), Cons.FILE_BACKUP);
	    if(backupFile.exists()) {
	    	FileOperations.unzipAndDeleteBackupFile(getApplicationContext());
	    }
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		Log.d(TAG,"onBackup");
		Log.d(TAG,"oldState: " + oldState);
		Log.d(TAG,"data: " + data);
		
		super.onBackup(oldState, data, newState);
	}
}
