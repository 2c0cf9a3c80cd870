package com.evremex.vademecum.model.entities;

import com.desandroid.framework.ada.Entity;
import com.desandroid.framework.ada.annotations.Table;
import com.desandroid.framework.ada.annotations.TableField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A category of the law database. Its laws are not a column: LawProvider fills them from the law
 * table's FK_cat_ID.
 */
@Table(name = "cat")
public class Cat extends Entity implements Serializable {

	private static final long serialVersionUID = 1L;

	@TableField(datatype = 6, name = "name")
	private String name;

	public String getName() {
		return name != null ? name : "";
	}

	private List<Law> laws = new ArrayList<Law>();

	public List<Law> getLaws() {
		return laws;
	}

	public void setLaws(List<Law> laws) {
		this.laws = laws;
	}
}
