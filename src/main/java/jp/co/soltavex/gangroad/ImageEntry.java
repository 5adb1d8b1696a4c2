package jp.co.soltavex.gangroad;

/**
 * Used for the image list in DownloadTask. It has the same fields and URL form as DownloadEntry.
 */
public class ImageEntry {
    public String scheme;
    public String host;
    public String path;
    public String md5;
    public String error;
    
    public String buildUrl(){
    	return this.scheme + "://" + this.host +"/"+this.path;
    }
}
