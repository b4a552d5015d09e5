/*
 * Process-wide first-in, first-out queue of Products, reached through a lazily created singleton.
 * Items are added at the tail and read or removed at the head.
 */
package com.mellavia.shop.model;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class ProductQueue {
	
	private static ProductQueue instance=null;
	
	private LinkedList<Product> queue;
	
	public static int downloadProgress;
	public static int lastReportedProgress;
	
	private ProductQueue() {
		queue = new LinkedList<Product>();
	}

	public static ProductQueue getInstance() {
		if (instance==null) instance = new ProductQueue();
		return instance;
	}

	/**
	 * Returns the live list, so changes made through it affect the queue.
	 */
	public LinkedList<Product> getQueue() {
		return queue;
	}
	
	public boolean hasItems(){
		return (queue.size()>0);
	}
	
	public void enqueue( Product item ){
		queue.add(item);
	}


	public Product peek(){
		Product product = null;
		try{
			// getFirst throws on an empty list; catching it makes peek return null instead.
			product = queue.getFirst();
		}catch(NoSuchElementException e){
			product=null;
		}
		return product;
	}

	public Product poll(){
		Product product = null;
		try{
			product = queue.removeFirst();
		}catch(NoSuchElementException e){
			product=null;
		}
		return product;
	}

}
