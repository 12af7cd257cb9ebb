/*
 * Queue on a LinkedList where add, removeFirst and clear lock on the instance, while size,
 * isEmpty, getFirst, contains and iterator take no lock. On an empty queue, reading or removing
 * the head throws ConfigurationException.
 */
package com.velronia.util;

import com.velronia.errors.ConfigurationException;

import java.util.LinkedList;
import java.util.ListIterator;

import unnamed.StringDecoder;

public class SyncQueue<E extends Object> {
	private LinkedList<E> items = new LinkedList<E>();	

	public int size() {
		return items.size();
	}
	
	public synchronized E removeFirst() {
		if (items.size() == 0) {
			throw new ConfigurationException(StringDecoder.decode(""));
		}
		return items.removeFirst();
	}
	
	public synchronized void clear() {
		items.clear();
	}
	

	/**
	 * The returned iterator works on the live list, so it can remove or set elements, and it takes
	 * no lock.
	 */
	public ListIterator<E> iterator() {
		return items.listIterator();
	}
	
	/**
	 * Returns the size after the add, e.g. 3 when the queue held two.
	 */
	public synchronized int add(E e) {
		items.add(e);
		return items.size();
	}

	public boolean isEmpty() {
		if (this.size() == 0) return true;
		return false;
	}
	
	public E getFirst() {
		if (items.size() == 0) {
			throw new ConfigurationException(StringDecoder.decode(""));
		}
		return items.getFirst();
	}
	
	public boolean contains(E o) {
		// A null argument always gives false, even if a null element was added.
		if (o == null) return false;
		return this.items.contains(o);
	}
	
}
