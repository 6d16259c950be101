/*
 * Static helpers for copying bytes between ByteBuffers and streams, printing buffers, and reading
 * or writing fixed-width integers and doubles. Most readers and writers are big-endian and use
 * relative get or put, so each call advances the position by the width it handles. The
 * little-endian pair, readUnsignedInt32/writeUnsignedInt32 and readDouble/writeDouble each mirror
 * one another's byte order.
 */
package com.nordara.utilities.bytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ByteBufferUtilities {
   /**
    * Transfers as many bytes as possible from source to dest
    * and returns the number of bytes transferred. The position
    * of each buffer will be advanced by the number of bytes
    * transferred.
    */
   public static int transferByteBuffer(ByteBuffer source, ByteBuffer dest)
   {
      // A null source or destination throws IllegalArgumentException.
      if ( source != null && dest != null )
      {
         int fremain = source.remaining();
         int toremain = dest.remaining();
         // For example, 10 bytes left in source and 4 free in dest copies 4 bytes and leaves 6
         // readable in source; with 3 left and 4 free, all 3 move.
         if ( fremain > toremain )
         {
            int limit = Math.min(fremain, toremain);
            // Shrinks the source limit so put copies only what fits instead of overflowing, then
            // restores it so the rest of the source stays readable.
            int sourceLimit = source.limit();
            source.limit(source.position() + limit);
            dest.put(source);
            source.limit(sourceLimit);
            return limit; // all dest has "moved"
         }
         else
         {
            dest.put(source);
            return fremain; // all source has "moved"
         }
      }
      else
      {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Creates and returns new ByteBuffer just like the one passed as parameter except that it ends when
    * the given end limit position is met. Position 0 on the returned parameter is going to correspond to
    * the given starting point in this method's parameters
    */
   public static ByteBuffer getNewByLimit(ByteBuffer buffer, int from, int limit) throws Exception
   {
      
   	
   	// For example, from 2 and limit 6 give a 4-byte buffer holding source bytes 2 to 5 at
   	// positions 0 to 3. The source is left with its limit set to limit and its position moved up
   	// to limit, and a limit past its capacity makes limit() throw.
   	if(from>limit){
         throw new Exception("from cannot be bigger then limit");
      }

      if(from<0 || limit<0){
         throw new Exception("from or limit cannot be smaller than zero");
      }

      ByteBuffer temp = ByteBuffer.allocate(limit - from);
      buffer.limit(limit);
      buffer.position(from);
      temp.put(buffer);
      // The result is rewound to position 0 with limit equal to capacity, so all copied bytes are
      // readable.
      return temp.position(0);
   }
   
   public static ByteBuffer getEmptyByteBuffer(){
   	return ByteBuffer.allocate(0);
   }

   public static void printByteBufferAsDEC(ByteBuffer buff){
      // Reads by absolute index starting at 0, so the buffer position is not moved.
      for(int i=0;i<buff.remaining();i++){
         System.out.print(buff.get(i)+" ");
      }
   }

   public static void printByteBufferAsHEX(ByteBuffer buff)
   {
      // Relative get consumes the buffer, so its position ends at its limit.
      while (buff.hasRemaining())
      {
         System.out.print(String.format("0x%02X", buff.get() ) + " ");
      }
   }

   public static void printByteBufferAsHEX(ByteBuffer buff, int count){

      // Reads by absolute index from 0 up to count, capped at capacity, and starts a new line
      // after every 30 bytes.
      if(count>buff.capacity()){
         count=buff.capacity();
      }

      int newLine = 0;
      for(int i=0;i<count;i++)
      {
         System.out.print(String.format("%02X", buff.get(i) ) + " ");
         newLine++;

         if(newLine==30){
            System.out.println("\r");
            newLine=0;
         }
      }
      System.out.println("\n\r");
   }
      
   public static int readUnsignedInt16(ByteBuffer in)
   {
      // Java evaluates operands left to right, so the first byte read becomes the high byte: 0x01
      // 0x02 gives 258. The 0xFF mask stops negative bytes from sign-extending.
      return ((in.get() & 0xFF) << 8)
      | (in.get() & 0xFF);
   }
   
   public static int readUnsignedInt24(ByteBuffer in)
   {
   	byte first = in.get();
   	byte second = in.get();
   	byte third = in.get();

      // 0x01 0x00 0x00 gives 65536; the result always lies between 0 and 16777215.
      return ((first & 0xFF) << 16) |
      ((second & 0xFF) << 8)  |
      (third & 0xFF);
   }

   public static int readUnsignedInt24_2(ByteBuffer in)
   {
      byte first = in.get();
      byte second = in.get();
      byte third = in.get();

      // Works like readUnsignedInt24 but also echoes the three bytes in hex to standard output.
      System.out.println( String.format("%02X ", first ) + " " + String.format("%02X ", second ) + " " + String.format("%02X ", third ));

      return ((first & 0xFF) << 16) |
              ((second & 0xFF) << 8)  |
              (third & 0xFF);
   }

   public static int readInt24(ByteBuffer in) {
      byte first = in.get();
      byte second = in.get();
      byte third = in.get();

      System.out.println( String.format("%02X ", first ) + " " + String.format("%02X ", second ) + " " + String.format("%02X ", third ));

      // The first byte is not masked, so its sign spreads into the upper bits: 0xFF 0xFF 0xFE
      // gives -2 rather than 16777214.
      return (first << 16) |
              ((second & 0xFF) << 8)  |
              (third & 0xFF);
   }
   
   
   /**
    * The result stays an int, so the bytes 0x80 0x00 0x00 0x00 give Integer.MIN_VALUE rather than
    * 2147483648.
    */
   public static int readUnsignedInt32(ByteBuffer in)
   {
      return ((in.get() & 0xFF) << 24) |
             ((in.get() & 0xFF) << 16) |
             ((in.get() & 0xFF) << 8)  |
              (in.get() & 0xFF);
   }
   
   public static int toUnsignedInt32LittleEndian(ByteBuffer in) {
   	byte[] tempByteArray = new byte[4];
   	for(int i=0 ; i<4 ; i++) {
   		tempByteArray[i] = in.get();
   	}
   	// The first byte read is the lowest: 0x01 0x00 0x00 0x00 gives 1.
   	return ((tempByteArray[3] & 0xFF) << 24) |
             ((tempByteArray[2] & 0xFF) << 16) |
             ((tempByteArray[1] & 0xFF) << 8)  |
              (tempByteArray[0] & 0xFF);
   }
 
   public static void writeUnsignedInt16(ByteArrayOutputStream out, int value)
   {
      // ByteArrayOutputStream.write keeps only the low 8 bits, so 0x1234 goes out as 0x12 then
      // 0x34 and anything above 16 bits is dropped.
      out.write((byte)(value >>> 8));
      out.write((byte)value);
   }
   
   public static void writeUnsignedInt24(ByteBuffer buffer, int value)
   {
   	// Bits above the low 24 are dropped; readUnsignedInt24 reads back values from 0 to 16777215
   	// unchanged.
   	buffer.put((byte) (value >>> 16));
   	buffer.put((byte) (value >>> 8));
   	buffer.put((byte) value);
   }

   public static void writeUnsignedInt32LittleEndian(ByteBuffer buffer, int value)
   {
   	// Lowest byte first, so 1 becomes 01 00 00 00, the layout toUnsignedInt32LittleEndian reads.
   	buffer.put((byte) value);
   	buffer.put((byte) (value>>>8));
   	buffer.put((byte) (value>>>16));
   	buffer.put((byte) (value>>>24));
   }
   
   public static void writeUnsignedInt32(ByteArrayOutputStream out, int value)
   {
      out.write((byte)(value >>> 24));
      out.write((byte)(value >>> 16));
      out.write((byte)(value >>> 8));
      out.write((byte)(value));
   }
   
   /**
    * Needs at least targetBuffer.length bytes remaining; otherwise get throws
    * BufferUnderflowException after the earlier bytes have already been consumed.
    */
   public static void readBytesUntilFull(ByteBuffer in, byte[] targetBuffer){
      for(int i=0;i<targetBuffer.length;i++){
         targetBuffer[i]=in.get();
      }
   }
   
   public static ByteBuffer readBytesUntilFull(InputStream in) throws IOException{
   	ByteArrayOutputStream temp = new ByteArrayOutputStream();
   	// Reads until the end of the stream; available() can report 0 before the rest has arrived.
   	int value;
   	while((value = in.read()) != -1){
   		temp.write(value);
   	}
   	
   	// The wrapped buffer starts at position 0, with every byte read from the stream readable.
   	return ByteBuffer.wrap(temp.toByteArray());
   }
   
   public static double readDouble(ByteBuffer in)
   {
   	// The last three terms are int shifts of masked bytes, at most 0x00FF0000, so widening them to
   	// long adds no sign bits.
   	long bits = ((long)(in.get() & 0xFF) << 56) |
                ((long)(in.get() & 0xFF) << 48) |
                ((long)(in.get() & 0xFF) << 40) |
                ((long)(in.get() & 0xFF) << 32) |
                ((long)(in.get() & 0xFF) << 24) |
                (    (in.get() & 0xFF) << 16) |
                (    (in.get() & 0xFF) << 8)  |
                (    (in.get() & 0xFF));
   	return Double.longBitsToDouble(bits);
   }
   
   public static void writeDouble(ByteArrayOutputStream out, double number) throws IOException{
   	// Raw bits keep NaN payloads as they are, and the bytes go out most significant first, the
   	// order readDouble expects.
   	long l = Double.doubleToRawLongBits(number);
   	out.write(new byte[]{
   	 		(byte)((l >> 56) & 0xff),
   	 		(byte)((l >> 48) & 0xff),
   	 		(byte)((l >> 40) & 0xff),
   	 		(byte)((l >> 32) & 0xff),
   	 		(byte)((l >> 24) & 0xff),
   	 		(byte)((l >> 16) & 0xff),
   	 		(byte)((l >> 8) & 0xff),
   	 		(byte)((l >> 0) & 0xff),
   	 	});
   }
   
   public static byte[] unsignedInt32ToByteArray(int value) throws IOException{
   	// Same byte order as writeUnsignedInt32: most significant byte first.
   	return new byte[]{
   			(byte)(value >>> 24),
   			(byte)(value >>> 16),
   			(byte)(value >>> 8),
   			(byte)value
   	};
   }
   
   public static ByteBuffer copy(ByteBuffer buffer)
   {
      // Copies the whole backing array regardless of position and limit, so the buffer must be
      // array-backed. The copy has position 0 and limit equal to capacity.
      ByteBuffer copyBuffer = ByteBuffer.allocate(buffer.capacity());
      copyBuffer.put(buffer.array());
      copyBuffer.position(0);
      return copyBuffer;
   }
}
