package jp.co.soltavex.gangroad;

public class DownloadEntry {
    public String scheme;
    public String host;
    public String path;
    public String md5;
    public String error;

    public String buildUrl() {
        return this.scheme + "://" + this.host + "/" + this.path;
    }
}
