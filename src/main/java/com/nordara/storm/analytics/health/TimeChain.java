/*
 * Collects start, end and duration records as TimeRing entries in insertion order and renders them
 * as text with <br> line breaks.
 */
package com.nordara.storm.analytics.health;

import java.util.ArrayList;
import java.util.List;

public class TimeChain {
	private List<TimeRing> timeRingList; 
	private long totalTime = 0;
	
	public TimeChain() {
		timeRingList = new ArrayList<TimeRing>();
	}
	
	public void addTimeRing(long startTime, long endTime, int duration) {
		timeRingList.add(new TimeRing(startTime, endTime, duration));
	}
	
	/**
	 * Emits one block per ring, a separator then s, d and e lines; an empty chain gives an empty
	 * string.
	 */
	public String print() {
		String output = "";
		
		int totalLength = timeRingList.size();
		
		for(int i=0; i<totalLength; i++) {
			long startTime = timeRingList.get(i).getStartTime();
			long endTime = timeRingList.get(i).getEndTime();
			long duration = timeRingList.get(i).getDuration();
			output+= "==================<br>";
			output+= "s: "+ startTime + "<br>";
			output+= "d: "+ duration + "<br>";
			output+= "e: "+ endTime + "<br>";
			
		}
		return output;
	}
	/**
	 * Example: 125042 ms gives minutes 2, seconds 5 and milliseconds 42, so "02:05:042"; minutes
	 * wrap at 60.
	 */
	private String convertToMS(long timestamp) {
		long minutes = (timestamp / (1000 * 60)) % 60;
		long seconds = (timestamp / 1000) % 60;
		long milliseconds = timestamp % 1000;

		return String.format("%02d:%02d:%03d", minutes, seconds, milliseconds);
	}
	
}
