package com.velronia.text;

/**
 * A Spinner that can wait forever. It spins in a separate thread.
 * You can call stopSpinning to stop spinning.
 */
public class Spinner extends Thread
{
	private volatile boolean running;		// Cleared to stop spinning
	private char spinChar= '*';
	
	@Override
	public void run(){
		int priority= Thread.currentThread().getPriority();
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		try {
			this.running = true;
			while(this.running){
				// Print the spin character repeatedly
				System.out.print(unnamed.A.F("")+this.spinChar);
				try {
					sleep(10L);
				} catch (InterruptedException e){
					Thread.currentThread().interrupt();
					break;
				}
			}
		} finally {
			Thread.currentThread().setPriority(priority);
		}
	}
	
	public void stopSpinning() {
		this.running = false;
	}
	
	
	public Spinner(String prompt) {
		System.out.print(prompt);
	}
}
