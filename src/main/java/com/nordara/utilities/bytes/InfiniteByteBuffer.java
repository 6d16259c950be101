/*
 * Allocates a heap ByteBuffer whose starting size is looked up by type name in a map shared by
 * every instance. A name not seen before is recorded with the default of 100 bytes. With IS_DEBUG
 * a compile-time true, each construction prints a line to standard output.
 */
package com.nordara.utilities.bytes;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class InfiniteByteBuffer {

	private final static boolean IS_DEBUG = true;
	private final static int DEFAULT_SIZE = 100;
	
    private ByteBuffer buffer;
    private static HashMap<String, Integer> startingSizeMap = new HashMap<>();
    
    public InfiniteByteBuffer(String typeName)
    {
    	int startingSize = DEFAULT_SIZE;
    	// checking if even in hash map this type also exsits
    	if(startingSizeMap.get(typeName)==null)
    	{
    		if(IS_DEBUG)
    			System.out.println("InfiniteByteBuffer :: nie znaleziono typu");
    		startingSizeMap.put(typeName, startingSize);
    	}
    	else
    	{
    		startingSize = startingSizeMap.get(typeName);
    		if(IS_DEBUG)
    			System.out.println("InfiniteByteBuffer :: znaleziono typ i wynosi on: "+startingSize);
    	}
    	
    	buffer = ByteBuffer.allocate(startingSize);
    	
    }
    
}
