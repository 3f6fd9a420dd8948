package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.IIdentifier;

/**
 * 
 * Extension of IIdentifier that allows additional properties to be set.
 */
public interface IEngVIdentifier extends IIdentifier
{
	/** 
	 * Sets the human readable identifier label.
	 * @param label readable identifier.
	 */
	public void setLabel(String label);

	/** 
	 * Gets the human readable identifier label.
	 * @return readable identifier.
	 */
	public String getLabel();
	
	/**
	 * Sets the local id. See {@link #getId()}
	 * @param localId the local id
	 */
	public void setLocalId(int localId);
}
