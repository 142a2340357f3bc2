/*
 * Holds one maze's fixed layout: its position on its map, its start and goal cells and its order
 * index. For a map's final maze it also holds the next map's name and a finish cut scene. Asset
 * paths and the map index come from the owning MapData. makeFinishCutScene builds the scene
 * through DataManager from values stored by setFinalMazeData, so until that call it passes a null
 * name.
 */
package com.example.maze.maze;

import android.app.Activity;
import android.util.Log;

import com.example.maze.util.DataManager;

public class MazeData {
    private int orderIndex = -1;
    private String name;
    private MapData mapData;
    private int xOnMap, yOnMap;
    private int startX, startY;
    private int goalX, goalY;
    private MazeData[] nextMazes;
    private String finishCutSceneName;
    private int finishCutSceneNum;
    private String nextMapName;
    private boolean isCleared;
    public MazeData(String name, MapData mapData, int orderIndex,  int xOnMap, int yOnMap, int startX, int startY, int goalX, int goalY) {
        super();
        this.name = name;
        this.mapData = mapData;
        this.orderIndex = orderIndex;
        this.xOnMap = xOnMap;
        this.yOnMap = yOnMap;
        this.startX = startX;
        this.startY = startY;
        this.goalX = goalX;
        this.goalY = goalY;
    }
    
    public String getName() {
        return this.name;
    }
    
    /**
     * Throws NullPointerException if the maze was built with a null name; a null argument just
     * returns false.
     */
    public boolean isNameEquals(String n) {
        return this.name.equals(n);
    }
    
    /**
     * Takes the folder from the owning map, not from this maze's own name: a map named "house"
     * gives "maze/house/".
     */
    public String getFolderPath() {
        return "maze/" + mapData.getName() + "/";
    }
    
    public int getxOnMap() {
        return xOnMap;
    }
    
    public int getyOnMap() {
        return yOnMap;
    }
    
    public int getStartX() {
        return startX;
    }
    
    public int getStartY() {
        return startY;
    }

    public int getGoalX() {
        return goalX;
    }

    public int getGoalY() {
        return goalY;
    }

    public MazeData[] getNextMazes() {
        return nextMazes;
    }
    
    /**
     * nmn becomes the next map's name, and fcsn and fcsi become the cut scene name and number that
     * makeFinishCutScene later passes on.
     */
    public void setFinalMazeData(String nmn, String fcsn, int fcsi) {
        this.nextMapName = nmn;
        this.finishCutSceneName = fcsn;
        this.finishCutSceneNum = fcsi;
    }
    
    public CutScene makeFinishCutScene(Activity a, CutScene.ClearCB clearCallback) {
        // Builds a new CutScene on every call rather than caching one.
        return DataManager.makeCutScene(finishCutSceneName, finishCutSceneNum, a, clearCallback, 0);
    }
    
    public String getNextMapName() {
        return nextMapName;
    }

    public int getOrderIndex() {
        return orderIndex;
    }
    
    public int getMapIndex() {
        return this.mapData.getIndex();
    }
    
    public void print() {
        Log.i(MazeData.class.getName() + " print", "name: " + name + 
                "\nx, yOnMap: " + xOnMap + ", " + yOnMap + 
                "\nstart x, y: " + startX + ", " + startY + 
                "\norderIndex: " + orderIndex);
    }
}
