/*
 * Holds the descriptive fields of one media track. The fields are filled in one at a time through
 * the final setters, and toString renders them as a single line of text. A field that is still
 * unset is left out of that text.
 */
package com.nordara.media.muxer.containers.flv.metadata;

import com.nordara.sockets.protocols.rtmp.amf.Amf0Object;
import com.nordara.storm.streaming.containers.StreamMetaData;

public class RawTrackData {

	/**
	 * Zero marks the time scale as unset, and toString leaves it out in that case.
	 */
	private int timeScale = 0;
	private String language;
	private TrackType type;
	private String profileLevelID;
	private String spropParameterSets;
	private String description;
	
	public RawTrackData(Amf0Object amfObject, StreamMetaData rawMetaData) {
		
	}
	
	public final void setTimeScale(int timeScale) {
		this.timeScale = timeScale;
	}
	
	public final void setLanguage(String language) {
		this.language = language;
	}
	
	public final void setType(TrackType type) {
		this.type = type;
	}
	
	public final void setProfileLevelID(String profileLevelID) {
		this.profileLevelID = profileLevelID;
	}
	
	public final void setSpropParameterSets(String spropParameterSets) {
		this.spropParameterSets = spropParameterSets;
	}
	
	public final void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * The output starts with "type: X | ", and each set field is added with its own " | " prefix.
	 * For example, VIDEO with timeScale 90000 and nothing else set gives "type: VIDEO |  |
	 * timeScale: 90000".
	 */
	@Override public String toString() {
		String output = "type: " + this.type + " | ";
		output += (timeScale != 0) ? " | timeScale: " + this.timeScale : "";
		output += (language != null) ?  " | language: " + this.language : "";
		output += (profileLevelID != null) ? " | profileLevelID: " + this.profileLevelID : "";
		output += (spropParameterSets != null) ? " | spropParameterSets: " + this.spropParameterSets : "";
		return output;
	}
	
}
