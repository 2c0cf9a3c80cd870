/*
 * Holds the main law database context with one object set for Cat and one for Law, which
 * LawProvider reads through. Its update hook hands the asset "initial.jpg" and the writable
 * database to restoreFromAssets. The two execute helpers forward raw deletes and queries to the
 * ObjectContext versions, with the writable database filled in.
 */
package com.evremex.vademecum.model.datacontexts;

import android.content.Context;
import android.database.Cursor;

import com.desandroid.framework.ada.ObjectContext;
import com.desandroid.framework.ada.ObjectSet;
import com.desandroid.framework.ada.exceptions.AdaFrameworkException;
import com.evremex.vademecum.model.entities.Cat;
import com.evremex.vademecum.model.entities.Law;

public class AplicationDataContext extends ObjectContext{
	private static final String TAG = AplicationDataContext.class.getSimpleName();	
	
    public ObjectSet<Cat> CatSet;
    public ObjectSet<Law> LawSet;
        
    /**
     * Returns restoreFromAssets' result; if it throws, the exception is caught and the method
     * returns false.
     */
    @Override
	public boolean update() {
    	boolean toReturn = false;
    	try {
    		toReturn = restoreFromAssets("initial.jpg", this.getWritableDatabase());
    	} catch (Exception e) {
    		
    	}
		return toReturn;		
	}

	public AplicationDataContext(Context pContext) throws AdaFrameworkException {        
    	super(pContext);
    	
        // Both sets are bound to this context, and the providers search them through these public
        // fields.
        this.CatSet = new ObjectSet<Cat>(Cat.class, this);
        this.LawSet = new ObjectSet<Law>(Law.class, this);
    }
	
	public Integer executeDelete(String pTable, String pWhereClause,
			String[] pWhereArgs) {
		return super.executeDelete(this.getWritableDatabase(), pTable, pWhereClause, pWhereArgs);		
	}
	
	public Cursor executeQuery(final Boolean pDistinct, final String pTable, final String[] pColumns,
            final String pSelection, final String[] pSelectionArgs, final String pGroupBy,
            final String pHaving, final String pOrderBy, final String pLimit) {
		return super.executeQuery(this.getWritableDatabase(), pDistinct, pTable, pColumns, pSelection, pSelectionArgs, 
				pGroupBy, pHaving, pOrderBy, pLimit);
	}
}
