/*
 * Reads and writes laws in the personal database through AplicationDataContextPersonal, and checks
 * law content files in the activity's internal files directory. The find-by-id and list methods
 * copy the row id into tempId, and the list methods also set personal to true. removeLaw and
 * TabProvider depend on tempId, since removeLaw deletes by tempId. Database calls sit in try
 * blocks, so their failures come back as null, false or an empty list rather than an exception.
 */
package com.evremex.vademecum.provider;

import android.app.Activity;

import com.desandroid.framework.ada.Entity;
import com.evremex.vademecum.model.datacontexts.AplicationDataContextPersonal;
import com.evremex.vademecum.model.entities.Law;
import com.evremex.vademecum.util.FileOperations;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LawPersonalProvider {
	
	private static final String TAG = LawPersonalProvider.class.getSimpleName();
	private AplicationDataContextPersonal dataContextPersonal;
	private Activity activity;
	
	public LawPersonalProvider(AplicationDataContextPersonal pDataContextPersonal, Activity pActivity){
		dataContextPersonal = pDataContextPersonal;
		activity = pActivity;
	}

	public Law findLawById(Long pId) {
		Law lawToReturn = null;
		// When no law comes back, setting tempId throws and the catch returns null, so callers get
		// null for a missing id.
		try {
			lawToReturn = this.dataContextPersonal.LawSet.getElementByID(pId);
			lawToReturn.tempId = pId;
		}
		catch (Exception e) {
			lawToReturn = null;
		}
		return lawToReturn;
	}
	
	public Law findLawByName(String pName) {
		Law lawToReturn = null;
		try {
			// This is a prefix match: "Cod" becomes the pattern "Cod%". The first row is returned,
			// or null when the list is empty.
			List<Law> l = this.dataContextPersonal.LawSet.search(null, "name LIKE ?", 
					new String[]{pName + "%"}, null, null, null, null, null);
			lawToReturn = l.get(0);
		}
		catch (Exception e) {
			
		}
		return lawToReturn;
	}
	
	public boolean insertLaw(Law pLaw){
		boolean toReturn = false;
		try {
			this.dataContextPersonal.LawSet.add(pLaw);			
			this.dataContextPersonal.LawSet.save();
			toReturn = true;
		}
		catch(Exception e){
			
		}
		return toReturn;
	}
	
	/**
	 * pLaw.tempId must already hold the row id, as the find and list methods set it. The result is
	 * false only when the delete throws, and true even if no row matched.
	 */
	public boolean removeLaw(Law pLaw){
		boolean toReturn = true;
		try {
			this.dataContextPersonal.executeDelete("law", "ID == ?", new String[]{String.valueOf(pLaw.tempId)});
		}
		catch(Exception e){
			toReturn = false;
		}
		return toReturn;
	}
	
	public boolean updateLaw(Law pLaw){
		boolean toReturn = false;
		try {			
			pLaw.setStatus(Entity.STATUS_UPDATED);
			this.dataContextPersonal.LawSet.save(pLaw);
			toReturn = true;
		}
		catch(Exception e){
			
		}
		return toReturn;
	}		
	
	public List<Law> getAllAvailableLawsOrderedByName() {
		List<Law> itensToReturn = new ArrayList<Law>();
		
		String fileNames = "";
		List<String> f = FileOperations.readAvailableLawFilenamesFromMapFile(this.activity);
		for(String s : f){
			// Builds a quoted SQL list: for example, a.html and b.html become 'a.html','b.html',
			// once the trailing comma is cut.
			fileNames += "'" + s + "',";
		}
		if(fileNames.length() < 1)
			return itensToReturn;
		
		fileNames = fileNames.substring(0, fileNames.length() - 1);
		
		try {
			// The order puts rows with a name first, since (name is null) sorts 0 before 1, and
			// then sorts by name.
			itensToReturn = this.dataContextPersonal.LawSet.search(false, "filename IN (" + fileNames + ")", 
					null, " (name is null), name ASC", null, null, null, null);
		}
		catch (Exception e) {
			
		}
		
		if(itensToReturn == null)
			return new ArrayList<Law>();
		
		for (Law l : itensToReturn){				
			l.tempId = l.getID();
			l.personal = true;
		}
		return itensToReturn;
	}
	
	public List<Law> getAllLawsOrderedByName() {
		List<Law> itensToReturn = new ArrayList<Law>();
		List<Law> allSearch = null;
		
		try {
			allSearch = this.dataContextPersonal.LawSet.search(false, 
					null, null, " (name is null), name ASC", null, null, null, null);
			if(allSearch != null && allSearch.isEmpty() == false){
				for (Law l : allSearch){
					if(l != null){
						l.tempId = l.getID();
						l.personal = true;
						itensToReturn.add(l);
					}
				}				
			}
		}
		catch (Exception e) {
			
		}						
		return itensToReturn;
	}
	
	public boolean isLawContentAvailable(String pFilename){
		return new File(this.activity.getFilesDir(), pFilename).exists();
	}
	
	public Date lastModifiedLawContent(String pFilename){		
		File f = new File(this.activity.getFilesDir(), pFilename);
		return new Date(f.lastModified());		
	}

	public AplicationDataContextPersonal getDataContextPersonal() {
		return dataContextPersonal;
	}

	public void setDataContextPersonal(AplicationDataContextPersonal dataContextPersonal) {
		this.dataContextPersonal = dataContextPersonal;
	}
}
