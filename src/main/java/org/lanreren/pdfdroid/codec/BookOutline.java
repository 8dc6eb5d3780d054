/*
 * Builds a flat list of outline entries from a JSON file. parseHtmlData reads the file at the
 * given path, and parseData walks its nested "pages" arrays depth-first, turning each leaf object
 * into a BookOutline with a title, file and sequential page number. The page counter is static
 * state shared by both methods and is reset to 1 at the start of each parse.
 */
package org.lanreren.pdfdroid.codec;

import android.text.TextUtils;

import com.calterio.utility.FileUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookOutline implements Serializable
{
    private byte mLevel;
    private String mTitle;

    private short mDestPageNum;

    /**
     * Content file for this entry, taken from the leaf object's "file" key during parsing.
     */
    private String mFile;

    public BookOutline(byte mLevel, String mTitle, short mDestPageNum)
    {
        this.mLevel = mLevel;
        this.mTitle = mTitle;
        this.mDestPageNum = mDestPageNum;
    }
    
    public BookOutline()
    {
    }
    
    public byte getLevel()
    {
        return mLevel;
    }
    
    public String getTitle()
    {
        return mTitle;
    }

    public String getFile()
    {
        return mFile;
    }
    
    public short getDestPageNum()
    {
        return mDestPageNum;
    }
    
    public void setLevel(byte level)
    {
        this.mLevel = level;
    }
    
    public void setTitle(String title)
    {
        this.mTitle = title;
    }
    
    public void setDestPageNum(short destPageNum)
    {
        this.mDestPageNum = destPageNum;
    }

    public void setFile(String file) {
        mFile = file;
    }
    /**
     * The argument is a file path, not the JSON text. Returns null if reading the file or parsing
     * the JSON throws.
     */
    public static ArrayList<BookOutline> parseHtmlData(String content) {
        try {
            ArrayList<BookOutline> pages = new ArrayList<BookOutline>();
            String dataJson = FileUtils.readTextFromFile(new File(content));
            JSONArray data = new JSONArray(dataJson);
            _sPageNum = 1;
            for(int i = 0; i < data.length(); i++) {
                parseData(data.optJSONObject(i), pages, 1, null);
            }
            return pages;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    // Running page counter assigned to leaf entries during parsing
    private static int _sPageNum;
    /**
     * An object with a "pages" key only recurses and passes its own title down, while any other
     * object becomes an entry. For example, [{title:"A",pages:[{file:"a"},{title:"B",file:"b"}]}]
     * yields A on page 1 and B on page 2.
     */
    private static void parseData(JSONObject data, ArrayList<BookOutline> pages, int level, String title) {
        if(data.has("pages")) {
            JSONArray array = data.optJSONArray("pages");
            for(int i = 0; i < array.length(); i++) {
                parseData(array.optJSONObject(i), pages, level + 1, data.optString("title"));
            }
        } else {
            BookOutline model = new BookOutline();
            if(!TextUtils.isEmpty(data.optString("title"))) {
                model.setTitle(data.optString("title"));
            } else {
                // An untitled leaf inherits its parent's title, which is null for a top-level
                // leaf.
                model.setTitle(title);
            }
            model.setFile(data.optString("file"));
            model.setLevel((byte)1);
            model.setDestPageNum((short)_sPageNum);
            _sPageNum++;
            pages.add(model);
        }
    }
}
