/*
 * Loads one map description from an XML asset into a MapData. The asset is parsed into a DOM, and
 * each maze element becomes a MazeData indexed by its order in the document. The map-wide bgm and
 * mapindex values are then copied onto the MapData. parseMapData is the single entry point, and
 * mapdata's name must be set beforehand because it selects the file.
 */
package com.example.maze.util;

import android.content.res.AssetManager;

import com.example.maze.activity.GameActivity;
import com.example.maze.maze.MapData;
import com.example.maze.maze.MazeData;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 *マップデータのxmlファイルを読み込む
 */
public class XmlParser {
    /**
     * Asset path prefix ending in a separator: a map named m1 is read from map/m1.xml. It is a
     * public static that is not final, so changing it affects every later parse.
     */
    public static String MAP_FOLDER_PATH_WITH_SEP = "map/";

    private XmlParser(){}

    //@param cont ゲームアクティビティのコンテキスト
    public static boolean parseMapData(GameActivity cont, MapData mapdata){
        AssetManager manager = cont.getAssets();

        try {
            //DOM Documentを作成する
            DocumentBuilderFactory dbfactry = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbfactry.newDocumentBuilder();
            //xmlファイルをパースする
            InputStream mapStream = manager.open(
                                MAP_FOLDER_PATH_WITH_SEP+mapdata.getName()+".xml");
            Document doc;
            // The finally closes the asset stream whether parsing succeeds or throws.
            try {
                doc = docBuilder.parse(mapStream);
            } finally {
                mapStream.close();
            }
            // normalize merges adjacent text nodes so each getTextContent call reads its value as
            // one string.
            doc.getDocumentElement().normalize();

            /* DocumentElementはおそらくMapData.
             * MapData要素の下にはMaze要素がいっぱい並んでいる.
             * Mazeひとつひとつには,<name>,<x>,<y>,<startX>,<startY>,<goalX>,<goalY>
             * というように座標の情報を保持する.
             */

            //[全部のmaze要素を兄弟とするノード]  の番地をnodeにとりだした.
            NodeList mazeNodList = doc.getElementsByTagName("maze");
            //マップデータが引き受けるマップのデータの原型を作る
            MazeData[] mazedata = new MazeData[mazeNodList.getLength()];



            //個々のmaze要素ノードについての作業
            for (int s = 0; s < mazeNodList.getLength(); s++) {
                //[個々の迷路]の一つをとりだした
                Element mazeEle = (Element)mazeNodList.item(s);
                //[各個の迷路]の番地から[名前]のノードをとりだして，そこに含まれている[テキストノード]をとりだす.
                String mazeName_str = mazeEle.getElementsByTagName("name").item(0).getTextContent();
                //そのエレメントの下にある<x>...</x>のx座標値を取り出す
                int x_onmap = Integer.valueOf(mazeEle.getElementsByTagName("x").item(0).getTextContent());
                // Each coordinate element must exist and hold a decimal integer; a missing tag or
                // other text throws an unchecked exception that none of the catch blocks below
                // handles.
                int y_onmap = Integer.valueOf(mazeEle.getElementsByTagName("y").item(0).getTextContent());
                int startx = Integer.valueOf(mazeEle.getElementsByTagName("startX").item(0).getTextContent());
                int starty = Integer.valueOf(mazeEle.getElementsByTagName("startY").item(0).getTextContent());
                int goalx = Integer.valueOf(mazeEle.getElementsByTagName("goalX").item(0).getTextContent());
                int goaly = Integer.valueOf(mazeEle.getElementsByTagName("goalY").item(0).getTextContent());


                //そのエレメントから作った座標などの情報一式を当てはめたMazeDataを作ってデータ郡に保持させる
                mazedata[s] = new MazeData(
                        mazeName_str, mapdata, //名前,このmapのデータ
                        s,
                        x_onmap, y_onmap, //このなかの一つ一つについて, マップ上での位置座標を予め設定する.
                        startx, starty,
                        goalx, goaly
                );

                //このエレメントの下にnextMapというエレメントがある場合
                if(mazeEle.getElementsByTagName("nextMap").getLength()>0) {
                    // now only jumping to next map supported
                    String nextMapName =
                            mazeEle.getElementsByTagName("nextMap").item(0).getTextContent();
                    // Once nextMap is present, cutsceneName and cutsceneNum are read as well and
                    // must also be present.
                    String cutsceneName =
                            mazeEle.getElementsByTagName("cutsceneName").item(0).getTextContent();
                    int cutsceneNum =
                            Integer.valueOf(mazeEle.getElementsByTagName("cutsceneNum").item(0).getTextContent());
                    //対応する配列データにその情報を記録する.
                    mazedata[s].setFinalMazeData(nextMapName, cutsceneName, cutsceneNum);
                }
            }

            // The maze array is stored before bgm and mapindex are read, so if those reads throw,
            // mapdata already holds the new mazes.
            mapdata.setMazeData(mazedata);
            //audioファイルの名前
            String bgmname =             doc.getElementsByTagName("bgm").item(0).getTextContent();
            //このマップデータのMapIndex
            int index =        Integer.valueOf(doc.getElementsByTagName("mapindex").item(0).getTextContent());

            mapdata.setBGMFileName(bgmname);
            mapdata.setIndex(index);

            /*
             * mapdataの名前とmapファイルから読み込んだ名前が一致しない場合の
             * 再用意をすべきか?
             */
        } catch (ParserConfigurationException e) {
            // Parser configuration, XML syntax, asset I/O and memory failures each print their
            // trace and return false.
            e.printStackTrace();
            return false;
        } catch (SAXException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }catch(OutOfMemoryError e){
            e.printStackTrace();
            return false;
        }

        // True means every maze, the BGM file name and the map index were stored on mapdata.
        return true;
    }
}
