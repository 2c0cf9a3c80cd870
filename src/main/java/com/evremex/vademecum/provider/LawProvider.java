/*
 * Reads laws and categories from the main database through AplicationDataContext, copying each row
 * id into the law's tempId so later lookups and TabProvider work by that id. getAllCats loads the
 * categories and attaches each one's laws, sorted with named laws first and then by name. Database
 * failures are caught and come back as null, an empty list, or the categories gathered before the
 * failure.
 */
package com.evremex.vademecum.provider;

import android.app.Activity;

import com.evremex.vademecum.model.datacontexts.AplicationDataContext;
import com.evremex.vademecum.model.entities.Cat;
import com.evremex.vademecum.model.entities.Law;
import com.evremex.vademecum.util.FileOperations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LawProvider {
	
	private static final String TAG = LawProvider.class.getSimpleName();
	private AplicationDataContext dataContext;
	private Activity activity;
		
	public LawProvider(AplicationDataContext pDataContext, Activity pActivity){
		dataContext = pDataContext;
		activity = pActivity;
	}

	public Law findLawById(Long pId) {
		Law lawToReturn = null;
		try {
			lawToReturn = this.dataContext.LawSet.getElementByID(pId);
			lawToReturn.tempId = pId;
		}
		catch (Exception e) {
			lawToReturn = null;
		}
		return lawToReturn;
	}
	
	public Law findLawByFilename(String pFilename) {
		Law lawToReturn = null;
		// Matches the filename exactly and returns the first row, or null when none matches or the
		// search throws.
		try {
			List<Law> l = this.dataContext.LawSet.search(null, "filename == ?", 
					new String[]{pFilename}, null, null, null, null, null);
			lawToReturn = l.get(0);
		}
		catch (Exception e) {
			
		}
		return lawToReturn;
	}
	
	public List<Cat> getAllCats() {
		List<Cat> cats = new ArrayList<Cat>();		
		try {
			// CatSet is filled before its iterator is read, and each category then triggers its
			// own law search by FK_cat_ID.
			this.dataContext.CatSet.fill(); 			
			Iterator<Cat> i = this.dataContext.CatSet.iterator();
			while(i.hasNext()){
				Cat c = i.next();
				
				List<Law> laws = this.getLawsByCat(c);
				c.setLaws(laws);

				for (Law l : c.getLaws()){
					l.tempId = l.getID();
				}
				cats.add(c);
			}
		}
		catch (Exception e) {
			
		}		
		return cats;
	}
		
	private List<Law> getLawsByCat(Cat pCat) {
		List<Law> itensToReturn = new ArrayList<Law>();
		try {
			itensToReturn = this.dataContext.LawSet.search(false, "FK_cat_ID == ?", 
					new String[]{String.valueOf(pCat.getID())}, " (name is null), name ASC", null, null, null, null);
		}
		catch (Exception e) {
			
		}				
		return itensToReturn;
	}
	
	public List<Law> getAllAvailableLawsOrderedByName() {
		List<Law> itensToReturn = new ArrayList<Law>();
		
		String fileNames = "";
		List<String> f = FileOperations.readAvailableLawFilenamesFromMapFile(this.activity);
		for(String s : f){
			fileNames += "'" + s + "',";
		}
		// With no available filenames, no query runs and an empty list is returned.
		if(fileNames.length() < 1)
			return itensToReturn;
		
		fileNames = fileNames.substring(0, fileNames.length() - 1);
		
		try {
			itensToReturn = this.dataContext.LawSet.search(false, "filename IN (" + fileNames + ")", 
					null, " (name is null), name ASC", null, null, null, null);
		}
		catch (Exception e) {
			
		}				
		
		if(itensToReturn == null)
			return new ArrayList<Law>();		
		
		// Unlike in the personal provider, these laws keep personal at its default of false.
		for (Law l : itensToReturn){
			l.tempId = l.getID();
		}				
		return itensToReturn;
	}
	
	public AplicationDataContext getDataContext() {
		return dataContext;
	}

	public void setDataContext(AplicationDataContext dataContext) {
		this.dataContext = dataContext;
	}
}
