/*
 * Opens a second ObjectContext on the database named "personal.db" with a single Law set.
 * LawPersonalProvider uses it for laws kept apart from the main context, and it exposes a delete
 * helper that runs against its writable database.
 */
package com.evremex.vademecum.model.datacontexts;

import android.content.Context;

import com.desandroid.framework.ada.ObjectContext;
import com.desandroid.framework.ada.ObjectSet;
import com.desandroid.framework.ada.exceptions.AdaFrameworkException;
import com.evremex.vademecum.model.entities.Law;

public class AplicationDataContextPersonal extends ObjectContext{
	private static final String TAG = AplicationDataContextPersonal.class.getSimpleName();	
    public ObjectSet<Law> LawSet;
        
    public AplicationDataContextPersonal(Context pContext) throws AdaFrameworkException {        
    	super(pContext, "personal.db");
    	
        this.LawSet = new ObjectSet<Law>(Law.class, this);
    }
	
	/**
	 * LawPersonalProvider.removeLaw calls this with an ID filter.
	 */
	public Integer executeDelete(String pTable, String pWhereClause,
			String[] pWhereArgs) {
		return super.executeDelete(this.getWritableDatabase(), pTable, pWhereClause, pWhereArgs);		
	}
	
}
