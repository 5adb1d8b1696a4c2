/*
 * Syncs two sets of downloaded files in external storage with lists fetched by DownloadService.
 * Sound files go to /download/gangroad/info and images to its ei subfolder, each saved with its
 * md5 as the file name, and that md5 is recorded in legendPrefs or gangroadPrefs under the entry
 * path minus its extension. An entry is downloaded when no md5 is stored, the stored file is
 * missing, or the file's computed md5 differs. Local files whose names are not listed are then
 * deleted. service.enabled tracks success for onDownloadFinished.
 */
package jp.co.soltavex.gangroad;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.soltavex.gangroad.tasks.AppLog;
import jp.co.soltavex.gangroad.tasks.AppUtils;

class DownloadTask extends AsyncTask<Void, Integer, Void> {
    final DownloadService service;

    DownloadTask(DownloadService service){
        this.service = service;
    }

    @Override
    protected Void doInBackground(Void... args) {
        return downloadFiles(args);
    }

    @Override
    protected void onPostExecute(Void result) {
        onDownloadFinished(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so DownloadServiceConnection sees
        // serviceRunning as true before any work begins.
        DownloadService.serviceRunning = true;
    }

    protected Void downloadFiles(Void... args) {
        // 対象ディレクトリ作成
        String dir = AppUtils.getExternalStoragePath() +"/download/gangroad/info/ei";
        AppUtils.ensureDirectory(dir);
        // Reset on every run; a server error or any failed download below sets it false.
        service.enabled = true;

        AppLog.debug("------------ download start !!!! --------", "start");
        AppLog.debug("--------- keyList --------", ""+service.getLegendKeys(service.context));
        AppLog.debug("--------- keyListImg --------", ""+service.getGangroadKeys(service.context));

        // ------------------------------------------------------
        //  戦闘BGM
        // ------------------------------------------------------
        
        ArrayList musicEntries = service.fetchResourceList();

        // A null or empty sound list skips the whole sound step, including its deletion pass, and
        // moves on to images.
        if(musicEntries == null || musicEntries.size() <= 0){

        }else if (((DownloadEntry) musicEntries.get(0)).error != null && !"".equals(((DownloadEntry) musicEntries.get(0)).error)) {
            // A server error in the first entry ends the whole run here, so images are not
            // processed either.
            service.enabled = false;
            return null;
        } else {
        	
            if(musicEntries != null && musicEntries.size()>0){
        	
        		//ファイルリスト
        		HashMap<String, String> fileList = new HashMap<String, String>();
                
                for(int i=0; i<musicEntries.size(); i++){
                	
                    //md5リストを作成
            		DownloadEntry entry = (DownloadEntry) musicEntries.get(i);
            		// Local files are named by md5, so this set of listed md5 values drives the
            		// deletion pass below.
            		fileList.put(entry.md5, "exist");
            		
                    if(entry.path == null){
                        // A null path becomes empty so the replace call works; all such entries
                        // share one empty preference key.
                        entry.path = "";
                    }

                  //プリファレンスから値をとってくる
                    String storedMd5 = service.legendPrefs.getString(entry.path.replace(".ogg", ""), "");
                    if(storedMd5 == null || "".equals(storedMd5)){
			            AppLog.debug(DownloadService.TAG, "A file does not exist in DB fileName:"+entry.path);
			            
			            //データーダウンロード
			            saveBgmEntry(entry);

                    }else if(AppUtils.checkFileExists(AppUtils.getExternalStoragePath() +"/download/gangroad/info/"+storedMd5)){
                    	
                    	//md5チェック
            			try{            				
            				// The stored md5 names the local file, so this catches a changed
            				// server md5. A file saved as md5 A hashes to A, which differs from
            				// the new md5 B, so B is downloaded, and the deletion pass later
            				// removes A. A read or hash failure is only logged, and the entry is
            				// left as is.
            				byte[]file=AppUtils.readFileBytes(AppUtils.getExternalStoragePath() +"/download/gangroad/info/"+storedMd5);
            				String realMD5Str=AppUtils.computeMd5(file);

                            if(!entry.md5.equals(realMD5Str)){
                            	AppLog.debug(DownloadService.TAG, "md5 difference !! downloading fileName:"+entry.path);
					    		
					            //データーダウンロード
					            saveBgmEntry(entry);

                            }
            				
            			}catch(Exception e){
            				
            				AppLog.error(DownloadService.TAG,e.getMessage(),e);
            			}
                    	
                    }else{
			            AppLog.debug(DownloadService.TAG, "file does not exist fileName:"+entry.path);
			            
			            //データーダウンロード
			            saveBgmEntry(entry);

                    }
                }

                // Names found under the info folder are checked against the listed md5 values.
                ArrayList list=AppUtils.listFileNames("/download/gangroad/info");
                
                
                if(list!=null && list.size()>0){//ローカルファイル削除
                	for(int j=0;j<list.size();j++){
                		String key=(String)list.get(j);

                		String file=(String) fileList.get(key);
                		// Every listed md5 maps to "exist", so a null lookup means the name is not
                		// in the server list.
                		if(file==null || "".equals(file)){//リストにないファイルをさがす

                			//eiフォルダは残す
                			if("ei".equals(list.get(j))){
                				// The ei folder holds the images and is kept.
                				continue;
                			}
                			
                			AppUtils.deleteFile(AppUtils.getExternalStoragePath() +"/download/gangroad/info/"+list.get(j));
                			AppLog.debug("--------- delete file -----------", "del.bgm:"+list.get(j));
                		}
                	}
                }
            }

        }
        
        // ------------------------------------------------------
        //  イベント画像
        // ------------------------------------------------------

        ArrayList entryList=service.fetchImageResourceList();
        if (entryList == null || entryList.size() <= 0) {

        } else if( ((ImageEntry) entryList.get(0)).error != null && !"".equals(((ImageEntry) entryList.get(0)).error)) {
            // Unlike the sound step this does not return, but nothing else follows, so the run
            // ends the same way.
            service.enabled = false;

        }else if (entryList != null && entryList.size() > 0) {
        	//ファイルリスト
    		HashMap<String, String> fileList = new HashMap<String, String>();
            final int listSize = entryList.size();
            
            String path=AppUtils.getExternalStoragePath() +"/download/gangroad/info/ei";
            
            for (int i = 0; i < listSize; i++) {
            	
                //md5リストを作成
        		ImageEntry entry = (ImageEntry) entryList.get(i);
        		fileList.put(entry.md5, "exist");

                if(entry.path == null){
                    entry.path = "";
                }

                //プリファレンスから値をとってくる
                String md5=service.gangroadPrefs.getString(AppUtils.removeImageExtensions(entry.path),"");
                if(md5==null || "".equals(md5)){
                    
			        AppLog.debug(DownloadService.TAG, "A file does not exist in DB fileName:"+entry.path);
		            
		            //データーダウンロード
		            saveImageEntry(entry);
                    
                }else if(AppUtils.checkFileExists(path + "/" + md5)){

            		//md5チェック
        			try{            				
        				// Same check as for sounds: the file is named by the stored md5, and its
        				// content hash must equal the entry's md5.
        				byte[]file=AppUtils.readFileBytes(path + "/" + md5);
        				String realMD5Str=AppUtils.computeMd5(file);
        				
        				if(!entry.md5.equals(realMD5Str)){
		                	AppLog.debug(DownloadService.TAG, "md5 difference !! downloading fileName:"+entry.path + " real md5:"+realMD5Str);
				    		//データーダウンロード
				            saveImageEntry(entry);
		                }
        				
        			}catch(Exception e){
        				AppLog.error(DownloadService.TAG,e.getMessage(),e);
        			}
        			
                }else
                {
			        AppLog.debug(DownloadService.TAG, "file does not exist fileName:"+entry.path);
		            
		            //データーダウンロード
		            saveImageEntry(entry);
                }
            }
            
            //イメージ削除
            File targetDir=new File(path);
            // listFiles returns null when the folder is missing or cannot be read, and then no
            // deletion happens.
            File delFiles[]=targetDir.listFiles();
            
            if(delFiles!=null){
		        for(File del:delFiles){
		        	// Any file in ei whose name is not a listed md5 is deleted.
		        	String check=(String) fileList.get(del.getName());
		            if(check!=null && !"".equals(check)){
		            	//ok
		            }else{
		            	//del
		            	del.delete();
		            }
		        }
            }
        }

        return null;


    }

    /**
     * Runs on the UI thread. On success it stops the service and sets downloadCompleted, which
     * keeps DownloadServiceConnection from starting another download.
     */
    protected void onDownloadFinished(Void result) {
        // On failure the service keeps running and downloadCompleted stays false, so a later
        // connection can start another run.
        if (!service.enabled) {
        } else {
            AppLog.debug(DownloadService.TAG, "download compleate !!");

        	service.stopSelf();
            MainActivity.downloadCompleted=true;

        }

        // Cleared on both outcomes so DownloadServiceConnection is not blocked from starting
        // again.
        DownloadService.serviceRunning = false;
    }

    /**
     * Downloads one sound entry to info/<md5>. Only on success does it record the md5 under the
     * path-derived key, so a failed download is retried next run.
     */
    private void saveBgmEntry(DownloadEntry entry) {
        String url = entry.buildUrl();
        String targetDir=AppUtils.getExternalStoragePath() +"/download/gangroad/info";
        // An md5 that does not resolve to a direct child of the folder, such as ../x or a/b, is
        // skipped without changing enabled.
        if(!isDirectChild(targetDir, entry.md5)){
            AppLog.debug(DownloadService.TAG, "invalid file name:"+entry.md5);
            return;
        }
        String targetFileName=targetDir+"/"+entry.md5;
        //ダウンロードする
        if(AppUtils.downloadFile(url, targetFileName)){

            SharedPreferences.Editor editor = service.legendPrefs.edit();
            String dataName = entry.path.replace(".ogg", "");
            editor.putString(dataName, entry.md5);
            editor.commit();

            AppLog.debug("----- file path -----", "filePath:"+entry.host);
            AppLog.debug("----- data name -----", "dataName:"+dataName);
            AppLog.debug("----- md5 ------", "md5:"+entry.md5);

        }else{
            // One failed download marks the whole run unsuccessful, while the loop goes on with
            // the other entries.
            service.enabled = false;
        }
        
    				
    }
    
    /**
     * Image counterpart of saveBgmEntry: it writes to info/ei and keys gangroadPrefs by the path
     * without image extensions.
     */
    private void saveImageEntry(ImageEntry entry) {
        String url = entry.buildUrl();
        String targetDir=AppUtils.getExternalStoragePath() +"/download/gangroad/info/ei";
        if(!isDirectChild(targetDir, entry.md5)){
            AppLog.debug(DownloadService.TAG, "invalid file name:"+entry.md5);
            return;
        }
        String targetFileName=targetDir+"/"+entry.md5;
        //ダウンロードする
        if(AppUtils.downloadFile(url, targetFileName)){
        
        	SharedPreferences.Editor editor=service.gangroadPrefs.edit();
        	String dataName=AppUtils.removeImageExtensions(entry.path);
        	editor.putString(dataName, entry.md5);
        	editor.commit();
        	
            AppLog.debug("----- file path -----", "filePath:"+entry.host);
            AppLog.debug("----- data name -----", "dataName:"+dataName);
            AppLog.debug("----- md5 ------", "md5:"+entry.md5);

        }else{
        	service.enabled = false;
        }
        
    				
    }

    /**
     * Canonicalizes both paths and compares the target's parent with the folder. With folder
     * /s/info, abc gives parent /s/info and returns true, while ../abc resolves to /s/abc with
     * parent /s and returns false. A null name becomes the text "null". An IOException returns
     * false.
     */
    private static boolean isDirectChild(String dir, String fileName) {
        try {
            File base = new File(dir).getCanonicalFile();
            File target = new File(base, String.valueOf(fileName)).getCanonicalFile();
            return base.equals(target.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

}
