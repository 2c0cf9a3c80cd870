/*
 * Shared names for the preferences, the files kept in the app's private files directory, the
 * bundled database assets, and the lock held while the backup zip is built.
 */
package com.evremex.vademecum.util;

public class Cons {

	public static final String[] BUY_MESSAGES = {
		"Colabore conosco",
		"Compre agora mesmo",
		"Seja um colaborador",
		"Ajude o aplicativo!",
		"Que tal colaborar?",
		"Contribua com o projeto!",
		"Junte-se nós!"
	};
	
	public static final String PREFERENCES_APP = "leidebolso";
	public static final String PREFERENCES_DATABASES_APP = "database_preferences";
	
	public static final String FILE_BACKUP = "laws.zip";
	public static final String FILE_MAP = "map";
	public static final String FILE_SCRIPT = "funcs.script";
	public static final String FILE_STYLE = "style.css";


	/**
	 * A law's comment file is "_" + filename + ".comment" and its processed copy is "__" +
	 * filename, so the processed prefix also starts with the comment prefix.
	 */
	public static final String FILE_COMMENT_START = "_";
	public static final String FILE_PROCESSEDLAW_START = "__";
	
	public static final String FILE_COMMENT_END = ".comment";
	
	public static final String FILE_TEMP_EXPORT = "anexo.html";

	public static final String DATABASE_INITIAL = "database.db";
	public static final String DATABASE_INITIAL_ASSETS = "initial.jpg";
	
	public static final String DATABASE_PERSONAL = "personal.db";
	public static final String DATABASE_PERSONAL_ASSETS = "personal.jpg";
	
	/**
	 * Used as the monitor by FileOperations.createBackupFile.
	 */
	public static final Object[] backupLock = new Object[] {};
	
	public final static boolean LOG = false;

}
