package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.Parcel;

import com.briridor.virtuososdk.internal.interfaces.IEngVIdentifier;

import java.util.UUID;

/**
 * Identifier implementation. 
 */
public class VirtuosoIdentifier implements IEngVIdentifier
{
	/**
	 * The type of identifier created.
	 */
	public int type;
	/**
	 * The globally unique identifier string.
	 */
	public String uuid;
	/**
	 * Creates an identifier with a new random, upper-case UUID.
	 * @param type the type of identifier to create.
	 * @param flags flags for the identifier
	 */
	public VirtuosoIdentifier(int type, int flags) {
		// The uuid is never null after this constructor, while label stays null and localId stays
		// -1 until set. The value is upper-cased, so comparisons against other UUID strings must
		// match that case.
		this.uuid = UUID.randomUUID().toString().toUpperCase();
		this.type = type;
		this.flags = flags;
	}
	/** Constructor. Creates an identifier from the contents of a parcel.
	 * @param in The parcel with which to fill the object.
	 */
	public VirtuosoIdentifier(Parcel in) {
		// The localId = -1 initializer runs before this body, and readFromParcel then overwrites
		// every field from the parcel.
		readFromParcel(in);
	}

	/**
	 * A set of flags for the identifier.
	 */
	public int flags;	
	/** The identifier label. */
	public String label;
	/**
	 * The local id of this identifier
	 */
	public int localId = -1;
	
	@Override
	public void setLabel(String label)
	{
		this.label = label;
	}
	@Override
	public void setLocalId(int localId)
	{
		this.localId = localId;
	}
	@Override
	public String getLabel()
	{
		return label;
	}	
	@Override
	public int describeContents() {
		// 0 declares that the parcel holds no special objects such as file descriptors.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags /* ignored*/)
		{
		// The write order must match readFromParcel exactly: type, flags, uuid, localId, label.
		// The flags parameter is not written; this.flags is.
		dest.writeInt(type);
		dest.writeInt(this.flags);
		writeOptionalString(dest,uuid);
		dest.writeInt(localId);
		writeOptionalString(dest,label);
		}
	/** Helper routine to fill the object from the contents of a parcel. 
	 * @param in The parcel from which to build the object
	 */
	public void readFromParcel(Parcel in)
	{
		type = in.readInt();
		this.flags = in.readInt();
		uuid = readOptionalString(in);
		localId = in.readInt();
		label = readOptionalString(in);
	}
	/**
	 * Helper routine to read an optional string from a parcel.
	 * <p>
	 * See {@link #writeOptionalString(Parcel, String)} for the convention used for 
	 * writing strings and nulls to a parcel to represent a nullable string. 
	 * @param in the parcel to read the optional string from.
	 * @return returns a String if one was in the parcel, otherwise null.
	 */
	public String readOptionalString(Parcel in) {
		String s = in.readString();
		// "null" is the null sentinel and is matched ignoring case. A uuid or label whose text is
		// "null" or "NULL" therefore reads back as null.
		if(s != null && "null".equalsIgnoreCase(s))
			s = null;
		return s;
	}
	/**
	 * Helper routine to write an optional string to a parcel; a <code>null</code> string is written as "null".
	 * @param out the parcel to write the string to.
	 * @param string the string to write to the parcel. It is safe to pass a <code>null</code> string to this method.
	 */
	public void writeOptionalString(Parcel out, String string) {
		if(string == null)
			string = "null";
		out.writeString(string);
	}

	@Override
	public int getId() {
		// This returns localId, which is -1 until setLocalId or a parcel sets it.
		return localId;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public String getUuid() {
		return uuid;
	}
}
