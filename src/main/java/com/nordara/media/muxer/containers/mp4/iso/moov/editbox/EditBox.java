/*
 * Wraps one edit list box as the only child of an edts group, in a fresh list assigned over the
 * inherited collection.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov.editbox;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBoxCollection;

import java.util.ArrayList;

public class EditBox extends AbstractBoxCollection
{
	/**
	 * Constructor
	 * 
	 * @param editListBox Edit list box
	 */
	public EditBox(EditListBox editListBox)
	{
		super("edts");
		
		this.boxCollection = new ArrayList<>();
		
		this.boxCollection.add(editListBox);
	}
}
