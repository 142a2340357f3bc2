/*
 * Callback that receives one string message.
 */
package com.example.maze.util;

public interface MyRunnable {
	public void run(String msg);
}
