/*
 * Groups any number of child boxes under the udta type, adding them through addBox in argument
 * order; with no arguments no box is added.
 */
package com.nordara.media.muxer.containers.mp4.iso.moov;

import com.nordara.media.muxer.containers.mp4.iso.AbstractBox;
import com.nordara.media.muxer.containers.mp4.iso.AbstractBoxCollection;

public class UserDataBox extends AbstractBoxCollection
{
	public UserDataBox(AbstractBox... boxes)
	{
		super("udta");
		
		for (int i = 0; i < boxes.length; i++)
		{
			this.addBox(boxes[i]);
		}
	}
}
