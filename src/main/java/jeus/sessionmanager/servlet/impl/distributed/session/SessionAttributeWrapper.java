/*
 * Pairs a session attribute name with its value and a byte size. A null value marks the attribute
 * as removed. Equality and hashing use the name alone, so two wrappers for one name match whatever
 * their values.
 */
package jeus.sessionmanager.servlet.impl.distributed.session;

import java.io.Serializable;

public class SessionAttributeWrapper implements Serializable {
	private String attributeName;
	Object value;
	private int attributeSize;
	
	SessionAttributeWrapper(String attributeName, Object value) {
		this.attributeName = attributeName;
		this.value = value;
		// The size starts at zero here; callers can set it later through setAttributeSize.
		this.attributeSize = 0;
	}
	
	public SessionAttributeWrapper(String attributeName, Object value, int attributeSize) {
		this.attributeName = attributeName;
		this.value = value;
		this.attributeSize = attributeSize;
	}

	String getAttributeName() {
		return attributeName;
	}

	public Object getValue() {
		return value;
	}

	public int getAttributeSize() {
		return attributeSize;
	}
	
	public int setAttributeSize(int updatedAttributeSize) {
		// Returns the change so a caller can adjust a running total; for example, moving from 40
		// to 100 returns 60.
		int diff = updatedAttributeSize - attributeSize;
		this.attributeSize = updatedAttributeSize;
		return diff;
	}

	boolean removed() {
		return value == null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o == null || getClass() != o.getClass()) {
			return false;
		}

		SessionAttributeWrapper that = (SessionAttributeWrapper) o;

		return attributeName.equals(that.attributeName);

	}

	@Override
	public int hashCode() {
		return attributeName.hashCode();
	}
}
