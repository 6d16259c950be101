/*
 * Wraps exactly one data reference box as the only child of a dinf group, in a fresh list assigned
 * over the inherited collection.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov.data;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBoxCollection;

import java.util.ArrayList;

public class DataInformationBox extends AbstractBoxCollection
{
	public DataInformationBox(DataReferenceBox dataReferenceBox)
	{
		super("dinf");
		
		this.boxCollection = new ArrayList<>();
		
		this.boxCollection.add(dataReferenceBox);
	}
}
