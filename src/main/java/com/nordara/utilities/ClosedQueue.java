/*
 * Keeps a fixed-size ring of doubles and reports the mean of the slots filled so far, rounded to
 * two decimals; add overwrites the oldest slot once the ring is full and returns true on each wrap
 * back to slot zero.
 */
package com.nordara.utilities;

public class ClosedQueue
{
	private double[] items;
	private int position = 0;
	private int reach = 0;
	
	public ClosedQueue(int size)
	{
		this.items = new double[size];

		for(int i = 0 ; i< this.items.length; i++)
		{
			this.items[i] = 0;
		}
	}

	public boolean add(double newValue)
	{
		boolean isLoopReached = false;
		
		this.items[this.position] = newValue;
		this.position = this.position + 1;
		this.reach = this.reach + 1;
		
		if(this.position >= this.items.length)
		{
			this.position = 0;	
			isLoopReached = true;
		}
		
		if(this.reach >= this.items.length)
		{
			this.reach = 	this.items.length;
		}
		
		return isLoopReached;
		
	}

	public double getMean()
	{
		double sum = 0;
		for(int i = 0 ; i< this.reach; i++ )
		{
			sum = sum + this.items[i];
		}
		// With nothing added, reach is 0, so 0.0/0 is NaN and Math.round(NaN) is 0, giving a mean
		// of 0.0.
		return Math.round(sum/this.reach*100.0)/100.0;
	}
	
}
