/*
 * Holds one roadbook row for DataBaseManager, together with a constant for each column name used
 * when it builds ContentValues. Most fields map to one column through their getter and setter
 * pair. The exist flag is kept as a boolean but stored as the text '1' or '0', and the download
 * progress has no column at all. The class implements Serializable with a fixed serialVersionUID.
 */
package com.calterio.roadbook.tv.database;

import java.io.Serializable;

public class RoadBookItemNew implements Serializable { 

	/**
	 * Fixing the UID keeps serialized items readable after compatible field changes; otherwise
	 * Java would compute a different one.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 *  分享到微博
	 */
	public static final int SHARE_WEIBO = 1;
	/**
	 *  分享到人人
	 */
	public static final int SHARE_RENREN = 2;
	/**
	 *  分享到所有
	 */
	public static final int SHARE_ALL = 3;
	
	///////////////////////////////db//////////////////////////
	public static final String DB_TABLE = "roadbook";
	/**
	 * Each of these names a column from the CREATE TABLE in DBHandler, except downloadTime, which
	 * is added later by the column upgrade.
	 */
	public static final String DB_FIELD_ID = "id";
	public static final String DB_FIELD_NAME = "name";
	public static final String DB_FIELD_ICON = "icon";
	public static final String DB_FIELD_ICONDATA = "icondata";
	public static final String DB_FIELD_VER = "ver";
	public static final String DB_FIELD_TYPE = "type";
	public static final String DB_FIELD_EXIST = "exist";
	public static final String DB_FIELD_DOWNLOADSTATE = "downstate";
	public static final String DB_FIELD_DOWNLOAD = "download";
	public static final String DB_FIELD_CTIME = "ctime"; 
	public static final String DB_FIELD_LASTTIME = "lasttime"; 
	public static final String DB_FIELD_MDDID = "mddid";
	public static final String DB_FIELD_MDDNAME = "mddname";
	public static final String DB_FIELD_P_MDDID = "p_mddid";
	public static final String DB_FIELD_P_MDD_NAME = "p_mddname";
	public static final String DB_FIELD_FILE = "file";
	public static final String DB_FIELD_SIZE = "size";
	/**
	 * zipFile has no constant; DataBaseManager writes it with the literal "zipFile", which has to
	 * match the column name added in DBHandler.
	 */
	public static final String DB_FIELD_DOWNLOADTIME = "downloadTime";
	////////////////////////////////////////////////////////////
	
	private int mId;
	private String mName;
	private String mIconUrl;
	private String mType;
	private String mFile;
	private String mVer;
	private boolean mExist;
	private int mLasttime; //专辑最后一次更新时间
	private int mCtime; //专辑创建时间
	private int mDownState;
	private int mDownLoad;
	private long mSize;
	private int mMddId; //目的地id
	private String mMddName;//目的地名称
	private int mP_MddId;//上一级目的地id
	private String mP_MddName; //上一级目的地名称
	private byte[]  mIconData;
	/**
	 * Not backed by any column, so it is lost whenever the item is reloaded from the database.
	 */
	private int mDownloadProgress;
	/**
	 * Holds the downloadTime column; updateRoadBookItemToDb writes it only when it is above 0.
	 */
	private int mDownloadTime;
	private String mZipFile;
	
	public int getmMddId() {
		return mMddId;
	}
	public void setmMddId(int mMddId) {
		this.mMddId = mMddId;
	}
	public String getmMddName() {
		return mMddName;
	}
	public void setmMddName(String mMddName) {
		this.mMddName = mMddName;
	}
	public int getmP_MddId() {
		return mP_MddId;
	}
	public void setmP_MddId(int mP_MddId) {
		this.mP_MddId = mP_MddId;
	}
	public String getmP_MddName() {
		return mP_MddName;
	}
	public void setmP_MddName(String mP_MddName) {
		this.mP_MddName = mP_MddName;
	}
	public String getmFile() {
		return mFile;
	}
	public void setmFile(String mFile) {
		this.mFile = mFile;
	}
	public void setId(int id){
		this.mId = id;
	}
	public void setDownloadProgress(int downloadProgress){
		this.mDownloadProgress = downloadProgress;
	}
	public int getDownloadProgress(){
		return mDownloadProgress;
	}
	
	public int getId(){
		return mId;
	}
	public void setType(String type){
		this.mType = type;
	}
	public String getType(){
		return mType;
	}
	public void setName(String name){
		this.mName = name;
	}
	public String getName(){
		return mName;
	}	
	public void setDownloadTime(int downloadtime){
		this.mDownloadTime = downloadtime;
	}
	public int getDownloadTime(){
		return mDownloadTime;
	}		
	
	public void setDownload(int download){
		this.mDownLoad = download;
	}
	
	public int getDownlaod(){
		return mDownLoad;
	}
	
	public void setVer(String ver){
		this.mVer = ver;
	}
	
	public String getVer(){
		return mVer;
	}
	
	public void setExist(String exist){ 
		// Only the exact text "1" gives true; null, "0" and "true" all give false, which matches
		// the "1" and "0" values DataBaseManager writes.
		if(exist != null && exist.equals("1")){
			mExist = true;
		} else {
			mExist = false;
		}
	}
	
	/**
	 * DataBaseManager turns this back into "1" or "0" when it writes the exist column.
	 */
	public boolean exist(){
		return mExist;
	}
	
	public void setDownState(int state){
		this.mDownState = state;
	}
	
	public int getDownState(){
		return mDownState;
	}
	
	public void setCtime(int time){
		this.mCtime = time;
	}
	
	public int getCtime(){
		return mCtime;
	}
	
	public void setLasttime(int lasttime){
		this.mLasttime = lasttime;
	}
	
	public int getLasttime(){
		return mLasttime;
	}
	
	public void setIconData(byte[] data){
		this.mIconData = data;
	}
	
	/**
	 * Returns the array itself, not a copy, so changes made by the caller alter this item's icon
	 * data.
	 */
	public byte[] getIconData(){
		return mIconData;
	}
	
	public void setSize(long size){
		this.mSize = size;
	}
	
	public long getSize(){
		return mSize;
	}
	
	public String getmIconUrl() {
		return mIconUrl;
	}
	public void setmIconUrl(String mIconUrl) {
		this.mIconUrl = mIconUrl;
	}
	
	public void setZipFile(String file){
		this.mZipFile = file;
	}
	
	public String getZipFile(){
		return this.mZipFile;
	}
}
