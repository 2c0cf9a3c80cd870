/*
 * Maps one row of the law table to fields through @TableField annotations, and is serializable.
 * The getters for name, number, numbertosort and articlecount turn null into a default ("" or
 * "0"), while info, file and filename pass null through. Two unannotated public fields carry
 * provider state: tempId holds the row id, and personal is set to true by LawPersonalProvider for
 * laws it loads.
 */
package com.evremex.vademecum.model.entities;

import com.desandroid.framework.ada.Entity;
import com.desandroid.framework.ada.annotations.Table;
import com.desandroid.framework.ada.annotations.TableField;

import java.io.Serializable;

@Table(name = "law")
public class Law extends Entity implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Shows the law number, or an empty string when the number is null.
	 */
	public String toString(){
		return this.getNumber();
	}
	
	@TableField(datatype = 6, name="name")
	private String name;
	
	/**
	 * A non-empty personal name wins, and null or "" falls back to the stored name; for example,
	 * getName("") on a row with a null name returns "".
	 */
	public String getName(String pPersonalName) {
		if (pPersonalName == null || pPersonalName.length() <= 0)
			return this.getName();
		else
			return pPersonalName;
	}
	
	public String getName() {		
		return name != null ? name : "";
	}
	public void setName(String name) {
		this.name = name;
	}
	
	@TableField(datatype = 6, name="info")
	private String info;
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	
	@TableField(datatype = 6, name="file")
	private String file;
	public String getFile() {
		return file;
	}
	public void setFile(String file) {
		this.file = file;
	}
	
	@TableField(datatype = 6, name="articlecount")
	private String articlecount;	
	public String getArticlecount() {
		return articlecount != null ? articlecount : "0";
	}
	
	public void setArticlecount(String articlecount) {
		this.articlecount = articlecount;		
	}
		
	@TableField(datatype = 6, name="number")
	private String number;
	public String getNumber() {
		return number == null ? "" : number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	
	@TableField(datatype = 6, name="numbertosort")
	private String numbertosort = "";
	public String getNumbertosort() {
		return numbertosort == null ? "" : numbertosort;
	}
	public void setNumbertosort(String numbertosort) {
		this.numbertosort = numbertosort;
	}
	
	public long tempId;
	
	public boolean personal = false;
	
	@TableField(datatype = 6, name="filename")
	private String filename;
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
}
