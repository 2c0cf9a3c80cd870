/*
 * Stand-in for the ADA framework's ObjectContext: an SQLiteOpenHelper over one database file
 * ("database.db" unless named). The file is opened only on first use, so it can be replaced
 * before that. update() is the hook a subclass overrides to refresh the database.
 */
package com.desandroid.framework.ada;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.desandroid.framework.ada.exceptions.AdaFrameworkException;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ObjectContext extends SQLiteOpenHelper {
	private static final String DEFAULT_DATABASE = "database.db";

	private final Context context;
	private final String databaseName;

	public ObjectContext(Context pContext) throws AdaFrameworkException {
		this(pContext, DEFAULT_DATABASE);
	}

	public ObjectContext(Context pContext, String pDatabaseName) throws AdaFrameworkException {
		super(pContext, pDatabaseName, null, 1);
		context = pContext;
		databaseName = pDatabaseName;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public boolean update() {
		return true;
	}

	/**
	 * Writes the asset over this context's database file; the next use opens the copy.
	 */
	protected boolean restoreFromAssets(String pAsset, SQLiteDatabase pDatabase) throws Exception {
		if (pDatabase != null)
			pDatabase.close();
		close();
		SQLiteDatabase.deleteDatabase(context.getDatabasePath(databaseName));
		InputStream in = context.getAssets().open(pAsset);
		OutputStream out = new FileOutputStream(context.getDatabasePath(databaseName));
		byte[] buffer = new byte[8192];
		int length;
		while ((length = in.read(buffer)) > 0)
			out.write(buffer, 0, length);
		out.close();
		in.close();
		return true;
	}

	public Integer executeDelete(SQLiteDatabase pDatabase, String pTable, String pWhereClause, String[] pWhereArgs) {
		return pDatabase.delete(pTable, pWhereClause, pWhereArgs);
	}

	public Cursor executeQuery(SQLiteDatabase pDatabase, Boolean pDistinct, String pTable, String[] pColumns,
			String pSelection, String[] pSelectionArgs, String pGroupBy, String pHaving, String pOrderBy,
			String pLimit) {
		return pDatabase.query(pDistinct != null && pDistinct, pTable, pColumns, pSelection, pSelectionArgs,
				pGroupBy, pHaving, pOrderBy, pLimit);
	}
}
