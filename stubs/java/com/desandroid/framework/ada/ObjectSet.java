/*
 * Stand-in for the ADA framework's ObjectSet: the rows of one entity's table as a list. Entities
 * are read and written through their @Table and @TableField annotations plus the "ID" key; added,
 * updated or deleted entities are written by save().
 */
package com.desandroid.framework.ada;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.desandroid.framework.ada.annotations.Table;
import com.desandroid.framework.ada.annotations.TableField;
import com.desandroid.framework.ada.exceptions.AdaFrameworkException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ObjectSet<T extends Entity> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;

	private final Class<T> type;
	private final ObjectContext context;
	private final String table;

	public ObjectSet(Class<T> pType, ObjectContext pContext) throws AdaFrameworkException {
		type = pType;
		context = pContext;
		table = pType.getAnnotation(Table.class).name();
	}

	@Override
	public boolean add(T pEntity) {
		if (pEntity.getID() == null)
			pEntity.setStatus(Entity.STATUS_NEW);
		return super.add(pEntity);
	}

	/**
	 * Replaces the set's contents with every row of the table.
	 */
	public void fill() throws AdaFrameworkException {
		clear();
		addAll(search(false, null, null, null, null, null, null, null));
	}

	public T getElementByID(Long pId) throws AdaFrameworkException {
		List<T> found = search(false, "ID = ?", new String[] { String.valueOf(pId) }, null, null, null, null, null);
		return found.isEmpty() ? null : found.get(0);
	}

	public List<T> search(Boolean pDistinct, String pSelection, String[] pSelectionArgs, String pOrderBy,
			String pGroupBy, String pHaving, Integer pOffset, Integer pLimit) throws AdaFrameworkException {
		String limit = null;
		if (pLimit != null)
			limit = (pOffset != null ? pOffset + "," : "") + pLimit;
		List<T> result = new ArrayList<T>();
		try {
			Cursor c = context.executeQuery(context.getReadableDatabase(), pDistinct, table, null, pSelection,
					pSelectionArgs, pGroupBy, pHaving, pOrderBy, limit);
			try {
				while (c.moveToNext())
					result.add(read(c));
			} finally {
				c.close();
			}
		} catch (Exception e) {
			throw new AdaFrameworkException(e);
		}
		return result;
	}

	/**
	 * Writes every entity of the set that has a pending status.
	 */
	public void save() throws AdaFrameworkException {
		for (T entity : this)
			save(entity);
	}

	public void save(T pEntity) throws AdaFrameworkException {
		try {
			SQLiteDatabase db = context.getWritableDatabase();
			switch (pEntity.getStatus()) {
			case Entity.STATUS_NEW:
				pEntity.setID(db.insertOrThrow(table, null, values(pEntity)));
				break;
			case Entity.STATUS_UPDATED:
				db.update(table, values(pEntity), "ID = ?", new String[] { String.valueOf(pEntity.getID()) });
				break;
			case Entity.STATUS_DELETED:
				db.delete(table, "ID = ?", new String[] { String.valueOf(pEntity.getID()) });
				break;
			default:
				return;
			}
			pEntity.setStatus(Entity.STATUS_NOTHING);
		} catch (Exception e) {
			throw new AdaFrameworkException(e);
		}
	}

	private T read(Cursor pCursor) throws Exception {
		T entity = type.newInstance();
		entity.setID(pCursor.getLong(pCursor.getColumnIndexOrThrow("ID")));
		for (Field f : type.getDeclaredFields()) {
			TableField column = f.getAnnotation(TableField.class);
			int index = column == null ? -1 : pCursor.getColumnIndex(column.name());
			if (index >= 0) {
				f.setAccessible(true);
				f.set(entity, pCursor.getString(index));
			}
		}
		return entity;
	}

	private ContentValues values(T pEntity) throws Exception {
		ContentValues values = new ContentValues();
		for (Field f : type.getDeclaredFields()) {
			TableField column = f.getAnnotation(TableField.class);
			if (column != null) {
				f.setAccessible(true);
				values.put(column.name(), (String) f.get(pEntity));
			}
		}
		return values;
	}
}
