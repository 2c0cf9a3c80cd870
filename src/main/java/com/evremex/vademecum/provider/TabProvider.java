/*
 * Persists the set of open law tabs as one SharedPreferences string under "tab_oppened", with the
 * ids joined by "-" and each followed by a dash. Ids are read back sorted ascending. getLaws
 * resolves ids below 10000 against the main provider and all others against the personal provider,
 * dropping any id that neither finds.
 */
package com.evremex.vademecum.provider;

import android.content.SharedPreferences;

import com.evremex.vademecum.model.entities.Law;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TabProvider {
	
	public static List<Long> getIds(SharedPreferences pPreferences){
		
		List<Long> ids = new ArrayList<Long>();
		String idsPreference = pPreferences.getString("tab_oppened", "");
		if(idsPreference == null || idsPreference.length() <= 0)
			return ids;
		
		// For "12-3-x-", the tokens "12" and "3" are kept, while "x" fails to parse and is
		// skipped, giving [3, 12] after sorting.
		String[] splitted = idsPreference.split("-");
		for (String s : splitted){
			if(s.length() > 0){
				try{
					ids.add(Long.parseLong(s));
				}
				catch (Exception e) {}
			}
		}
		
		Collections.sort(ids);
		
		return ids;
	}
	
	public static List<Law> getLaws(SharedPreferences pPreferences, LawProvider pLawProvider, LawPersonalProvider pLawPersonalProvider){
		List<Law> toReturn = new ArrayList<Law>();
		
		for (Long l: getIds(pPreferences)){
			 Law r = null;
			 if (l < 10000)
				 r = pLawProvider.findLawById(l);
			 else
				 r = pLawPersonalProvider.findLawById(l);
			 
			 if (r != null)
				 toReturn.add(r);
		}
				
		return toReturn;
	}
	
	public static void removeLaw(SharedPreferences pPreferences, Law pLaw){
		if(pLaw != null){
			StringBuilder newIdsPreference = new StringBuilder();
			List<Long> ids = getIds(pPreferences);
									
			// Every id except pLaw.tempId is written back, so removing an id that is not stored
			// leaves the list unchanged.
			for (Long id : ids){
				if(id.equals(pLaw.tempId) == false)
					newIdsPreference.append(id + "-");
			}
			
			SharedPreferences.Editor editor = pPreferences.edit();		
			editor.putString("tab_oppened", newIdsPreference.toString());
			editor.commit();
		}		
	}
	
	public static void addLaw(SharedPreferences pPreferences, Law pLaw){
		if(pLaw != null){
			StringBuilder newIdsPreference = new StringBuilder();
			List<Long> ids = getIds(pPreferences);
									
			// Adding an id already present changes nothing, while a new id goes to the end:
			// "5-20-" plus 7 becomes "5-20-7-", which getIds later sorts.
			if (ids.contains(pLaw.tempId) == false)
				ids.add(pLaw.tempId);
			
			for (Long id : ids){
				newIdsPreference.append(id + "-");
			}
			
			SharedPreferences.Editor editor = pPreferences.edit();		
			editor.putString("tab_oppened", newIdsPreference.toString());
			editor.commit();
		}		
	}
	
	public static void removeAllLaws(SharedPreferences pPreferences){
		SharedPreferences.Editor editor = pPreferences.edit();	
		editor.remove("tab_oppened");		
		editor.commit();
	}
}
