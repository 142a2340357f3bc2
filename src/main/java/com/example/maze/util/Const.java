/*
 * Fixed lists of the names of maps, cut scenes and map-select scenes, each written in the order
 * the game uses them, with no instances allowed.
 */
package com.example.maze.util;

/**
 * Constのクラスにはいわゆる定数のみを定義します
 */
public class Const {
	public final static String[] ALL_MAP_NAMES_ORDERED = new String[]{
	        "house",
	        "outside", 
	        "world", 
	        "ancient", 
	        "fairytale"
	        }; //各mapの名前
    public final static String[] ALL_CUTSCENE_NAMES_ORDERED = new String[]{
        "intro",
        "drain",
        "ship", 
        "hole", 
        "sky", 
        "bed"
        }; //各cutsceneの名前
    public final static String[] ALL_MAPSELECTSCENE_NAMES_ORDERED = new String[]{
        "ship"
        }; //各マップセレクトシーンの名前
    
	private Const(){}

}
