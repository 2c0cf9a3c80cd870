/*
 * Stand-in for the ADA framework's Entity: a row with an "ID" primary key and a pending status
 * (new, updated or deleted) that ObjectSet.save() writes. Two entities are equal when their IDs are.
 */
package com.desandroid.framework.ada;

import java.io.Serializable;

public abstract class Entity implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int STATUS_NOTHING = 0;
	public static final int STATUS_NEW = 1;
	public static final int STATUS_UPDATED = 2;
	public static final int STATUS_DELETED = 3;

	private Long ID;
	private int status = STATUS_NOTHING;

	public Long getID() {
		return ID;
	}

	public void setID(Long pID) {
		ID = pID;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int pStatus) {
		status = pStatus;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || o.getClass() != getClass() || ID == null)
			return false;
		return ID.equals(((Entity) o).ID);
	}

	@Override
	public int hashCode() {
		return ID == null ? System.identityHashCode(this) : ID.hashCode();
	}
}
