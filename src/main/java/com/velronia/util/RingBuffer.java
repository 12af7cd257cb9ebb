package com.velronia.util;

import com.velronia.errors.ServiceException;
import com.velronia.license.log.PerfLog;

import unnamed.StringDecoder;

public class RingBuffer<T> {
	private Object[] buffer;
	private int      head; 			// index of the head of the ring
	private boolean  full = false;	// Indicates whether the buffer is full
	private int capacity;
	
	/**
	 * Creates a new ring buffer with the specified number of elements
	 * @param n The maximum size of the ring
	 * 
	 * @throws ServiceException if n < 1
	 */
	public RingBuffer(int n) throws ServiceException {
		if (n < 1) {
			throw new ServiceException(StringDecoder.decode(""));
		} else {
			this.capacity = n;
			buffer        = new Object[n];
			head          = 0;
		}
	}
	


	/**
	 * Returns the last element of the ring buffer or null if there are no elements in it. 
	 * 
	 * @return T The last element of the ring buffer
	 */
	public T last(){
		
		try {
			if (head == 0) {
				return null;
			} else {
				return (T)buffer[head-1];
			}
		} catch (Throwable t) {
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + head + StringDecoder.decode("") + buffer.length);
			return null;
		}
	}
	
	
	/**
	 * Adds a new object to the buffer
	 * 
	 * @param object The object to add
	 */
	public synchronized void add(T object){
		buffer[head] = object;
		head++;
		
		if (head>=capacity) {
			head = 0;
			full = true;
		}
	}
	
	
	
	/**
	 * Returns the real index in the buffer based on the specified offset. The offset is relative to the oldest item 
	 * in the ring buffer. 
	 * 
	 * @param i The pseudo index
	 * @return The real index in the buffer
	 */
	private int index(int i) {
		if (!full) {
			return i;
		} else {
			if (head + i < capacity) {
				return head + i;
			} else {
				return head + i - capacity;
			}
		}
	}
	
	
	
	/**
	 * Returns the contents of the buffer as an array. The array is guaranteed to have the same order as 
	 * the ring buffer, with the tail at the array's start and head at it's end.
	 * @return The elements of the ring, oldest first
	 */
	public synchronized Object[] toArray() {
		Object retval[] = new Object[size()];
		for (int i=0; i<retval.length; i++) {
			retval[i] = get(i);
		}
		return retval;
	}


	/**
	 * Sets the specified object at the specified index relative the tail of the ring buffer (oldest element index=0)
	 * 
	 * @param object The object to add
	 * @param index The index relative to the tail of the ring buffer
	 */
	public synchronized void set(T object, int index){
		index      = index(index);
		buffer[index] = object;
	}
	
	/**
	 * Resizes the buffers. 
	 * 
	 * @param n The new size of the buffer
	 */
	public synchronized void resize(int n) {
		if (n < 1) {
			throw new IndexOutOfBoundsException(StringDecoder.decode(""));
		} else {
			
			Object[] new_buffer = new Object[n];
			
			// We need to get the elements in the appropriate order in the array.  
			Object[] old_array = toArray();

			int j = 0;
			for (int i=0; i<new_buffer.length && j < old_array.length; i++, j++) {
				if (n < old_array.length) {
					// This means that we are making the array smaller and need to copy the last n elements
					new_buffer[j] = old_array[j +  (old_array.length - new_buffer.length)];
				} else {
					// This means we are making the array bigger
					new_buffer[j] = old_array[j];
				}
			}
			this.head     = j; // Head is placed right after the last copied element
			this.capacity = n;
			this.buffer    = new_buffer;
			// A completely filled buffer wraps around to the start
			this.full     = head >= n;
			if (full) {
				this.head = 0;
			}
		}
	}
	
	
	/**
	 * Returns the specified index relative from the tail of the ring buffer (oldest element index=0)
	 * 
	 * @param index The index to retrieve
	 * @return The object at the specified index.
	 */
	public T get(int index){
		if (index >= capacity) {
			throw new ArrayIndexOutOfBoundsException(StringDecoder.decode(""));
		} else {
			return (T)buffer[index(index)];
		}
	}
	
	/**
	 * Returns the number of elements in the ring. If the ring isn't fully, populated, the function
	 * will return the number of elements from the last item in the ring to the latest filled item. 
	 * If the ring is full, the function will return the total number of elemnts in the ring. 
	 * 
	 * @return The number of elements in the ring
	 */
	public int size() {
		if (full) {
			return capacity;
		} else {
			return head;
		}
	}

	
	public static void main (String args[]) {
		RingBuffer<String> ring;
		
		
		try {
			int initial_size = 10;
			int capacity     = 12;
			int additional	 = 15;
			ring = new RingBuffer<String>(initial_size);
			for (int i=1; i<=capacity; i++) {
				ring.add(i+"");
			}
			
			Object[] objects = ring.toArray();
			
			for (int i=0; i<objects.length; i++) {
				System.out.println(StringDecoder.decode("") + i + StringDecoder.decode("") + ring.get(i));
			}

			System.out.println(StringDecoder.decode(""));
			
			ring.resize(capacity);
			for (int i=capacity+1; i<additional; i++) {
				ring.add(i+"");
			}
			objects = ring.toArray();
			
			for (int i=0; i<objects.length; i++) {
				System.out.println(StringDecoder.decode("") + i + StringDecoder.decode("") + ring.get(i));
			}
			
			
			System.out.println(StringDecoder.decode(""));

			ring.resize(5);
			ring.set(StringDecoder.decode(""), 1);
			
			objects = ring.toArray();
			
			for (int i=0; i<objects.length; i++) {
				System.out.println(StringDecoder.decode("") + i + StringDecoder.decode("") + ring.get(i));
			}

			
			
		} catch (ServiceException e) {
			System.out.println(e.getMessage());
		}
	}
}
