package com.briridor.virtuososdk.client;

import android.os.Parcelable;

import internal.entity.model.local.creators.EventFactory;

/**
 * Required interface representing a primary key for an indexable item.
 */
public interface IIdentifier extends Parcelable {
    /** Parcelable.Creator interface for Virtuoso Parceables */
    Parcelable.Creator<IIdentifier> CREATOR = EventFactory.CREATOR;
    /** The index id of a given item */
    int getId();
    /** The uuid of a given item */
    String getUuid();
    /** The type of the given item represented by this interface */
    int getType();
}
