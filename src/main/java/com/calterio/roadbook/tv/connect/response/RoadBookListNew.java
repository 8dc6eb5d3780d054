/*
 * Turns each element of the response's "message" array into a RoadBookItemNew and reconciles it
 * with the record stored locally under the same id. Version and size come from the package fields
 * when a package file is present, or from the plain fields otherwise. The local record decides the
 * download state and whether the server item or the stored item goes into the list.
 */
package com.calterio.roadbook.tv.connect.response;

import android.text.TextUtils;

import com.calterio.roadbook.tv.database.DataBaseManager;
import com.calterio.roadbook.tv.database.RoadBookItemNew;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RoadBookListNew extends ResponseDataNew
{
    /**
     * Stays null if "message" was not an array, because the hook is never called then.
     */
    private ArrayList<RoadBookItemNew> mBookList;
    
    /**
     * Declared as throwing Exception because NumberFormatException from the numeric fields escapes
     * the base class's JSONException handling.
     */
    public RoadBookListNew(String jsonStr) throws Exception
    {
        super(jsonStr);
    }
    
    public ArrayList<RoadBookItemNew> getBookList()
    {
        return mBookList;
    }
    
    @Override
    protected void processJsonMessage(JSONArray message) throws NumberFormatException, JSONException
    {
        if (mBookList == null)
        {
            mBookList = new ArrayList<RoadBookItemNew>();
        }
        
        for (int i = 0; i <= message.length() - 1; i++)
        {
            RoadBookItemNew roadBook = new RoadBookItemNew();
            // optString returns "" for a missing key, and Integer.parseInt("") then throws
            // NumberFormatException.
            String zipFile = message.getJSONObject(i).optString("srb_pkg_file");
            roadBook.setId(Integer.parseInt(message.getJSONObject(i).optString("id")));
            roadBook.setType(message.getJSONObject(i).optString("type"));
            roadBook.setName(message.getJSONObject(i).optString("name"));
            roadBook.setDownload(Integer.parseInt(message.getJSONObject(i).optString("download")));
            // A non-empty "srb_pkg_file" selects "srb_pkg_ver"/"srb_pkg_size". Otherwise
            // "ver"/"size" are used.
            if (!TextUtils.isEmpty(zipFile))
            {
                roadBook.setVer(message.getJSONObject(i).optString("srb_pkg_ver"));
                roadBook.setSize(Long.valueOf(message.getJSONObject(i).optString("srb_pkg_size")));
                
            }
            else
            {
                roadBook.setVer(message.getJSONObject(i).optString("ver"));
                roadBook.setSize(Long.parseLong(message.getJSONObject(i).optString("size")));
            }
            roadBook.setZipFile(zipFile);
            roadBook.setLasttime(Integer.parseInt(message.getJSONObject(i).optString("utime")));
            roadBook.setmIconUrl(message.getJSONObject(i).optString("icon"));
            roadBook.setmFile(message.getJSONObject(i).optString("file"));
            roadBook.setmMddId(Integer.parseInt(message.getJSONObject(i).optString("mddid")));
            roadBook.setmMddName(message.getJSONObject(i).optString("mddname"));
            RoadBookItemNew bookFromDb = DataBaseManager.getInstance().getBookFormDb(roadBook.getId());
            // Compares versions numerically: server "12" against local "9" counts as newer,
            // although as strings "12" < "9". It is also treated as an update when the server adds
            // a package file the local record lacks.
            if (bookFromDb != null && bookFromDb.exist())
            {
                // 有更新
                if (Integer.valueOf(roadBook.getVer()) > Integer.valueOf(bookFromDb.getVer())
                        || (TextUtils.isEmpty(bookFromDb.getZipFile()) && !TextUtils.isEmpty(roadBook.getZipFile())))
                {
                    roadBook.setDownState(3);
                    roadBook.setExist("1");
                }
            }
            
            // A stored download state of 3 carries over to the fresh item.
            if(bookFromDb != null){
                if(bookFromDb.getDownState() == 3){
                    roadBook.setDownState(3);
                }
            }
            
            //对比是否有更新版本
            if(bookFromDb != null && 
                    Integer.valueOf(roadBook.getVer()) > Integer.valueOf(bookFromDb.getVer()) && 
                    ((bookFromDb.getDownState() == 3 || 
                            (bookFromDb.getDownState() == 1)))){
                // When the server version is newer and the local state is 1 or 3, the stored
                // record replaces the server item. For example, local ver 5 with state 1 and
                // server ver 6 puts the local record in the list.
                mBookList.add(bookFromDb);
            }else{
                mBookList.add(roadBook);
            }
            
        }
    }
    
}
