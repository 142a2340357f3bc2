/*
 * A button that also carries the MazeData it stands for, so a click handler can read it back.
 */
package com.example.maze.util;

import android.graphics.Bitmap;

import com.example.maze.maze.MazeData;

public class MazeBtn  extends Btn{

	private MazeData mazeData;

	public MazeBtn(MazeData mazeData,Bitmap btnBm,float x, float y, float width, float height) {
		super(btnBm,x, y, width, height);
		this.mazeData = mazeData;
	}
	public MazeData getMazeData() {
		return mazeData;
	}
}
