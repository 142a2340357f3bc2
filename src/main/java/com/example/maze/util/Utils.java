/*
 * Collects stateless static helpers that the rest of the app calls on their own. They cover string
 * checks and XML escaping, reading streams into byte arrays, and debug logging of streams, DOM
 * nodes and cursors. Others handle external-storage folders, display and dp-to-pixel sizes,
 * media-store image rows, bitmap decoding and resizing, and FrameLayout layout parameters. No
 * state is shared between calls. The bitmap decoder works in two passes: bounds first to pick a
 * subsample factor, then the full decode scaled with a Matrix; the two cvt...Bitmap methods
 * recycle their input whenever they return a new bitmap.
 */
package com.example.maze.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import jp.velrito.android.R;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * アプリ全体で使うかもしれない便利メソッドをここにまとめておく
 */
public class Utils {
    /**
     * The private constructor means the class is used only through its static methods.
     */
    private Utils(){}

    /**
     * Returns true as soon as any argument is null or exactly empty; a string of spaces counts as
     * filled, and a call with no arguments returns false.
     */
    public static boolean areStringsNullOrBlank(String ... strs){
        for(int i=0; i<strs.length; i++){
            if(strs[i]==null || strs[i].equals("")){
                return true;
            }
        }
        return false;
    }

    // Closableを安全にCloseする
    public static void closeClosables(Closeable ... closeables){
        // Each non-null entry is closed in its own try, so an exception from one is logged and the
        // rest are still closed; null entries are skipped.
        for(int i=0; i<closeables.length; i++){
            if(closeables[i]!=null){
                try {
                    closeables[i].close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("Utils closeClosable", "Exception");
                }
            }
        }
    }

    //Xmlタグに使ってもよい文字列のみからなる文字列をつくる
    //文中に&, <, >, ", ' をいれる場合は原則 &amp; &lt; &gt; &quot; &apos;
    // で置換える必要があるのだ
    public static String makeSanitizedXmlStr(String str){
        // "&" has to be replaced first. If it came later, the "&" inside "&lt;" would become
        // "&amp;lt;". Example: a<b gives a&lt;b.
        String[] fromstrs = {"&" ,"<",   ">",   "\"",    "'"  };
        // The two arrays are paired by index, so entry i of fromstrs is replaced by entry i of
        // tostrs; both must keep the same length and this order.
        String[] tostrs   = {"&amp;", "&lt;","&gt;","&quot;","&apos;"};
        for (int i=0; i<tostrs.length; i++){
            str = str.replace(fromstrs[i], tostrs[i]);
        }
        return str;
    }

    // 与えられたバイト列をXmlデータが格納されているはずの文字列に変換する.
    // BOMがはいっていたら削除して変換する.
    // 引数に和文をバイト列にしただけの配列を与えても文字列になってはくれない.
    public static String makeXmlStringFromBytes(byte[] xmlData){
        // The BOM test needs at least three bytes; shorter or BOM-less data is decoded with the
        // platform default charset rather than explicit UTF-8.
        String xmlStr = null;
    /******* BOMの削除 *******/
    // if the first three bytes are EFBBBF, it is BOM.
        if(xmlData.length>=3 && xmlData[0]==(byte) 0xEF && xmlData[1]==(byte) 0xBB && xmlData[2]==(byte) 0xBF){
            try {
                xmlStr = new String(xmlData, 3, xmlData.length-3, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Log.w("", "trim BOM with Xml");
        } else {
            xmlStr = new String(xmlData);
        }
        Log.i("xmlStr", ""+xmlStr);
        // trim drops any whitespace left before the XML declaration, which an XML parser would
        // otherwise reject, and any trailing whitespace too.
        return xmlStr.trim();
    }

    // InputStreamをバイト配列で返す. 読み込みに失敗したらnullを返す
    // 使い終わったあとはclose()してあげましょう
    public static byte[] makeBytesFromIS(InputStream iras)  {
        // Reads 1024-byte chunks until read returns a negative count, then returns everything
        // collected; on an IOException it returns null, and only the byte buffer is closed here,
        // never iras itself.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len = 0;
        try {
            while (true) {
                len = iras.read(buf);
                if (len<0){return baos.toByteArray();}
                baos.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            Utils.closeClosables(baos);
        }
        return null;
    }

    /**
     * Debug helper: the stream is read to its end and logged as one string; it is not closed, and
     * on an IOException whatever was read before the failure is still logged.
     */
    public static void printInputStreamAsString(InputStream is) {
        String lt = "printInputStreamAsString";
        byte[] reqBuffer = new byte[1024];
        int reqBufferLen = reqBuffer.length;
        StringBuilder result = new StringBuilder();
        try {
            for ( ; ; ) {
                int rllen = is.read(reqBuffer, 0, reqBufferLen);
                if (rllen < 0) {
                    break;
                }
                result.append(new String(reqBuffer, 0, rllen));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    /* 確認 */
        Log.i(lt, result.toString());
    }

    // Nodeリストを表示する
    public static void printNodeList(NodeList nodes){
        // Walks depth-first, logging each node's descendants before the node itself, so the
        // deepest text nodes appear first and each element's text content repeats the text of its
        // children.
        int len = nodes.getLength();
        for (int i=0; i<len; i++){
            printNodeList(nodes.item(i).getChildNodes());
            Node n = nodes.item(i);
            Log.i("printNodeList", "name:  "+n.getNodeName()
                    +", value: "+n.getNodeValue()
                    +", text:  "+n.getTextContent()+"\n" );
        }
    }

    // Cursorを表示する(デバッグ用)
    public static void printCursor(Cursor c){
        // An empty cursor logs one line and returns; otherwise the cursor is rewound to before the
        // first row so every row is logged whatever position it held, and it is left after the
        // last row.
        String lt = "printCursor";
        int recordnum = c.getCount();
        if (recordnum<=0){
            Log.i(lt, "count <= 0");
            return;
        }
        c.moveToPosition(-1);
        String[] colname = c.getColumnNames();
        while(c.moveToNext()){
            for (int i=0; i<c.getColumnCount(); i++){
                String logl = "ColumnNum, Name";
                String logr = i +", "+colname[i];
                // Each column of each row gets one log line with its index, name, storage type and
                // value; an unrecognised type logs an error and still prints the line without a
                // value.
                switch (c.getType(i)){
                    case Cursor.FIELD_TYPE_NULL:
                        logl += ", NULL  ";
                        logr += ", NULL";
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        logl += ", Int   ";
                        logr += ", "+c.getInt(i);
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        logl += ", Float  ";
                        logr += ", "+c.getFloat(i);
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        logl += ", String";
                        logr += ", "+c.getString(i);
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        logl += ", Blob  ";
                        logr += ", "+c.getBlob(i);
                        break;
                    default:
                        Log.e(lt, "unknown field type");
                        break;
                }
                Log.i(lt, logl+": "+logr);
            }
        }
    }

    // SDCard上のアプリ専用セーブフォルダを書き出し/読み込み用に作成する
    // もしフォルダが存在しなければつくる
    // IOExceptionなどでエラーが出る可能性も念頭にいれる (たとえば外部ストレージが存在しない場合かもしれない)
    public static File getSaveFolder(Context cont){
        // The folder is named after the app_name string resource directly under the external
        // storage root; mkdir creates only that last level, and the File object is returned in
        // either case.
        File destFile;
        String destPath = Environment.getExternalStorageDirectory().getPath()
                +"/"
                +cont.getResources().getString(R.string.app_name);
        destFile=new File(destPath);
        if(!destFile.exists()){
            destFile.mkdir();
        }
        return destFile;
    }

    // テスト用フォルダ
    public static File getTestFolder(Context cont){
        // Same steps as getSaveFolder with a fixed folder name; the Context argument is not used.
        File destFile;
        String destPath = Environment.getExternalStorageDirectory().getPath()
                +"/"
                +"zzztest";
        destFile=new File(destPath);
        if(!destFile.exists()){
            destFile.mkdir();
        }
        return destFile;
    }

    // ディスプレイのサイズを取得する
    @SuppressWarnings("deprecation")
    public static Point getDisplaySize(Activity act) {
        // From API level 13 (HONEYCOMB_MR2) the size comes from Display.getSize; older versions
        // fill the Point from getWidth and getHeight instead.
        Point size = new Point();
        int sdkInt = Build.VERSION.SDK_INT;
        Display disp = act.getWindowManager().getDefaultDisplay();
        if(sdkInt>=Build.VERSION_CODES.HONEYCOMB_MR2){
            disp.getSize(size);
        }else{
            size.x = disp.getWidth(); //これはAPIレベル13で非推奨になった
            size.y = disp.getHeight();
        }
        return size;
    }

    /**
     * DPをPXに変換する.
     * @param context
     * @param dp dp値
     * @return px値
     */
    public static int convertDPtoPX(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values: 3dp at
        // density 1.5 gives 4.5 + 0.5 = 5.0, so 5px.
        int px = (int) (dp * scale + 0.5f);
        return px;
    }

    //DBに画像情報を保存して利用可能にさせる
    //@param title  The title of this picture
    //@param resPath  画像データのパス(String)
    public static void registAndroidDB(Context context, String title, String resPath) {
        // Inserts one media-store row that points at the given file path; the MIME type is always
        // written as image/jpeg, and the Uri returned by insert is discarded.
        ContentValues values = new ContentValues();
        ContentResolver contentResolver = context.getContentResolver();
        values.put(MediaStore.Images.Media.TITLE,      title);
        values.put(MediaStore.Images.Media.MIME_TYPE,  "image/jpeg") ;
        values.put(MediaStore.Images.ImageColumns.DATA,resPath);
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    //DBのメディア情報からメディアのファイルパスを取得する
    public static String makeMediaPathFromUri(Context cont, Uri uri){
        // The cursor is closed before returning, so only the path string leaves this method.
        ContentResolver cr = cont.getContentResolver();
        String[] columns = {MediaStore.Images.Media.DATA};
        // Reads column 0 of the first row, or gives null when the query finds no row.
        Cursor c = cr.query(uri, columns, null, null, null);
        String path = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return path;
    }

    // registers a new jpeg image entry in DB
    // @param filename = if left to null, will be a formatted name based on current time
    //返値=画像のUri
    public static Uri makeCameraImageJpgUri(Context cont, String filename){
        // With no filename the title becomes the current time in milliseconds followed by .jpg;
        // only the title and MIME type are set, and the Uri of the inserted row is returned.
        if (filename==null){
            filename=System.currentTimeMillis()+".jpg";
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri mImageUri = cont.getContentResolver().insert
                (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return mImageUri;
    }

    //データベースに登録された画像Uriのうち、最新のものを返す。
    //@param cont アプリケーションのコンテキスト
    //@return  最新の画像Uri, or null when the media store holds no image
    public static Uri makeLatestRegistedCameraImageUri(Context cont) {
        //とりあえずギャラリーから一番上の写真を持ってくるやり方
        ContentResolver cr = cont.getContentResolver();
        // Sorting by DATE_TAKEN descending puts the most recently taken image first; only its _ID
        // is read, and the cursor is closed on both paths before the content Uri is rebuilt from
        // that ID.
        Cursor c =
                MediaStore.Images.Media.query(
                        cr,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null, null,
                        MediaStore.Images.Media.DATE_TAKEN+" DESC");
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }
        final String id = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
        c.close();
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        return uri;
    }

    /**
     * Reads 512-byte chunks until read returns -1; unlike makeBytesFromIS, an IOException during
     * flush or close of the byte buffer also returns null, and the input stream is left open.
     */
    public static byte[] cvtInputStream2ByteArray(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];

        while (true) {
            try {
                int length = is.read(buffer, 0, buffer.length);
                if (length==-1)break;
                baos.write(buffer, 0, length);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        try {
            baos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        byte[] raw = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return raw;
    }

    //バイト列から指定の枠に収まる大きさの画像をつくる．
    //そのファイルサイズがheapmemoryには大きすぎるようならnullを返す
    public static Bitmap createBitmapWithinSpecificSize(byte[] data, int outsideWidth, int outsideHeight, boolean hiddenscale){
        // The first pass decodes only the bounds into options, filling outWidth and outHeight
        // without allocating pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);
        // The subsample factor is the larger of the integer width and height ratios, floored at 1,
        // and a non-positive bound is ignored. Example: 1000x800 into 300x300 gives 1000/300 = 3
        // and 800/300 = 2, so scale 3.
        int scale = 1;
        if (outsideWidth>0){
            scale = options.outWidth/outsideWidth;
        }
        if (outsideHeight>0){
            scale = scale>options.outHeight/outsideHeight ? scale
                   : options.outHeight/outsideHeight;
        }
        if (scale<1){scale = 1;}

        // The second pass reuses the same options with real decoding turned on, so the sample size
        // takes effect.
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        //bitmap取得
        Bitmap exactBm;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            exactBm = BitmapFactory.decodeStream(bais, null, options);
            bais.close();

            // A decoded image strictly smaller than every positive bound is returned unscaled
            // unless hiddenscale is set; otherwise it falls through to exact Matrix scaling.
            if(hiddenscale||
                    (outsideWidth>0&&outsideWidth<=exactBm.getWidth()) ||
                    (outsideHeight>0&&outsideHeight<=exactBm.getHeight())){
                //以上,App内で利用可能な画像サイズの範囲内で最大かつ,App内の枠にふさわしい大きさの画像を得た.
            }else{
                System.out.println("image-w, h: "+exactBm.getWidth()+", "+exactBm.getHeight());
                return exactBm;
            }

            Matrix mtx = new Matrix();
            float matscale = 1;
            float scalew = 1;
            float scaleh = 1;
            if (outsideWidth>0) {scalew = (float)outsideWidth / exactBm.getWidth();}
            if (outsideHeight>0){scaleh = (float)outsideHeight / exactBm.getHeight();}
            // Comparing aspect ratios picks the limiting side: an image relatively wider than the
            // box, or any image when there is no height bound, scales by width, otherwise by
            // height. Example: 500x400 into 300x300 has ratio 1.25 >= 1.0, so matscale 0.6 gives
            // 300x240.
            float boundration = (float)outsideWidth / outsideHeight;
            float imgratio = (float)exactBm.getWidth() / exactBm.getHeight();
            if(outsideWidth>0 && (imgratio >= boundration || outsideHeight<=0)){
                matscale = scalew;
            }else if (outsideHeight>0){
                matscale = scaleh;
            }
            mtx.setScale(matscale, matscale);
            exactBm = Bitmap.createBitmap(exactBm,
                    0, 0,
                    exactBm.getWidth(), exactBm.getHeight(),
                    mtx, true);
        } catch ( java.io.IOException e) {
            e.printStackTrace();
            return null; //ファイルサイズが大きすぎて問題がでなくなるまでここでカット
        }catch (OutOfMemoryError e){
            // An OutOfMemoryError in the full decode or the scaled copy becomes null, the same as
            // an IOException.
            e.printStackTrace();
            return null; //ファイルサイズが大きすぎて問題がでなくなるまでここでカット
        }
        return exactBm;
    }

    /**
     * 画像を変換する。
     * @param src 変換元のBitmap
     * @param outsideWidth Bitmapの最大横幅
     * @param outsideHeight Bitmapの最大縦幅
     * @param hiddenscale 枠に収まっていても拡大縮小するかどうか
     * @return 変換後のBitmap
     */
    public static Bitmap cvtBitmapWithinSpecificSize(Bitmap src, int outsideWidth, int outsideHeight, boolean hiddenscale){
        // Scaling runs when either side exceeds its bound or hiddenscale is set, and the factor is
        // the smaller of the two ratios so both sides fit. Example: 800x600 into 400x400 gives 0.5
        // and 0.667, so 0.5 yields 400x300. A bound of 0 or less is skipped when choosing the
        // factor.
        int w = src.getWidth(),
            h = src.getHeight();
        if(w>outsideWidth || h>outsideHeight || hiddenscale){
            float scale=1;
            if (outsideWidth>0){
                scale = (float)outsideWidth/w;
            }
            if (outsideHeight>0){
                scale = scale<(float)outsideHeight/h ? scale
                        : (float)outsideHeight/h;
            }
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            // The final false turns off bilinear filtering for the scaled copy.
            Bitmap rsrc = Bitmap.createBitmap(src,
                    0, 0,
                    w, h,
                    matrix, false);
            // src is recycled after scaling unless it comes back unscaled, so callers must use
            // only the returned bitmap. When src is returned unchanged it stays usable.
            if (rsrc != src) {
                src.recycle();
            }
            return rsrc;
        }else {
            return src;
        }
    }

    // ビットマップを拡大縮小する.
    public static Bitmap cvtScaledBitmap(Bitmap src, float scale){
        // Sizes are rounded to the nearest pixel. src is recycled unless it comes back unscaled,
        // so the caller must use only the result.
        Bitmap re = Bitmap.createScaledBitmap(src,
                (int)(src.getWidth()*scale+0.5f),
                (int)(src.getHeight()*scale+0.5f),
                true);
        if (re != src) {
            src.recycle();
        }
        return re;
    }
    /**
     * Decodes only the bounds into a new options object, then switches inJustDecodeBounds back off
     * so the options can drive a full decode; that decode needs a fresh stream, because this pass
     * has already read from the given one.
     */
    public static BitmapFactory.Options makeBmpOptionsLoadedDecodeBounds(InputStream bmpInputStream){
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(bmpInputStream, null, opt);
        opt.inJustDecodeBounds = false;
        return opt;
    }

    /**
     * The cast requires the view's LayoutParams to be FrameLayout params; only their width and
     * height fields change here, with no requestLayout call, so the new size applies at the next
     * layout pass.
     */
    public static void setViewSizeOnFrameLayout(View v, int paramwidth, int paramheight){
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
        params.width = paramwidth;
        params.height = paramheight;
    }

    //@param left は表示部品の画面の左から何PXにしたいか
    //@param top  は表示部品の画面の上から何PXにしたいか
    //gravity = このへんに親ビューの中でのマージンを左上からやるか中央からやるかというのが決まっている
    public static void setViewMarginOnFrameLayout(View v, int left, int top){
        // Right and bottom margins are set to 0, and gravity TOP anchors the view so the top
        // margin counts from the parent's top edge; requestLayout makes the change take effect.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
        params.setMargins(left, top, 0, 0);
        params.gravity = Gravity.TOP;
        v.requestLayout();  //レイアウトの更新
    }
}
