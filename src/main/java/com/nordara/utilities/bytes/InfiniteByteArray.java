package com.nordara.utilities.bytes;

/**
 * Growable array: pos counts written bytes, and byteArray.length is the capacity.
 */
public class InfiniteByteArray {
    
    private byte[] byteArray;
    private int pos = 0;
    private int currMaxLength = 100;
    
    public InfiniteByteArray(int capacity)
    {
        byteArray = new byte[capacity];
    }
    
    public InfiniteByteArray()
    {
        byteArray = new byte[currMaxLength];
    }
    
    /**
     * When data does not fit, capacity becomes exactly pos + data.length, so the next overflowing
     * put copies everything again.
     */
    public void put(byte[] data)
    {
        if(data.length<=(byteArray.length-pos))
        {
            // simple add new byte array from chain
            
            for(int i=0;i<data.length;i++){
                byteArray[pos]=data[i];
                pos++;
            }  
        }
        else
        {
            // expand byte array because it goes out of bounds
            
            // create new bigger byte array
            byte[] newByteArray = new byte[data.length+pos];
            
            // set new max length of capacity
            currMaxLength = newByteArray.length;
            
            // first fill using old byte array
            int i=0;
            for(i=0; i<pos; i++)
            {
                newByteArray[i] = byteArray[i];
            }
            
            // now appent new byte array chain
            for(i=0; i<data.length; i++)
            {
                newByteArray[pos]=data[i];
                pos++;
            }
            
            //set and forget new byte array, and clear old, try to allow garbage collector to collect old.
            byteArray = newByteArray;
        }
    }
    
    /**
     * Grows by 10 when full, e.g. a full 100-byte array becomes 110.
     */
    public void put(byte data)
    {
        if((pos+1)<=byteArray.length)
        {
            // simple put a single byte inside byte array
            byteArray[pos]=data;
            pos++;
        }
        else
        {
            // expand byte array because it goes out of bounds
            
            // create new bigger byte array
            byte[] newByteArray = new byte[pos+10];
            
            // set new max length of capacity
            currMaxLength = newByteArray.length;
            
            // first fill using old byte array
            int i=0;
            for(i=0; i<pos; i++)
            {
                newByteArray[i] = byteArray[i];
            }
            
            // now cosume just one new byte from chain
            newByteArray[pos]=data;
            pos++;
            
            //set and forget new byte array, and clear old, try to allow garbage collector to collect old.
            byteArray = newByteArray;
        } 
    }
    
    public void reset(int capacity)
    {
        byteArray = new byte[capacity];
        pos=0;
    }
    
    public void reset()
    {
        // Reallocates at the last grown size. reset(int) leaves currMaxLength unchanged.
        byteArray = new byte[currMaxLength];
        pos=0;
    }
    
    public byte[] getByteArray()
    {
        // Copies only the written bytes, not the spare capacity.
        byte[] returnArray = new byte[pos];
        
        for(int i=0;i<pos;i++)
        {
            returnArray[i]=byteArray[i];
        }
        
        return returnArray;
    }
}
