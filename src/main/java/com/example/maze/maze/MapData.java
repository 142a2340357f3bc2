/*
 * Holds one map's name, its maze list, a numeric index and its background music file name. Only
 * the name is set by the constructor; the rest come through setters.
 */
package com.example.maze.maze;

import android.util.Log;

public class MapData {

	private String name;
	private MazeData[] mazeData;
	private int index;
	private String bgmFileName;
	public MapData(String name){
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setMazeData(MazeData[] mazeData) {
		this.mazeData = mazeData;
	}
	public MazeData[] getMazeData() {
		return mazeData;
	}

	public void setBGMFileName(String bgmName){
		bgmFileName = bgmName;
	}
	public String getBgmFileName(){
		return bgmFileName;
	}

	public void setIndex(int ind) {
		this.index = ind;
	}
	
	public int getIndex() {
		return index;
	}
	
	/**
	 * Needs setMazeData first, because it walks the maze array.
	 */
	public void print() {
		Log.i(""+MapData.class.getName()+" print","name: "+name+"--------");
		for(int i=0;i<mazeData.length;i++){
			mazeData[i].print();
		}
		Log.i(""+MapData.class.getName()+" print","--------");
	}
}
