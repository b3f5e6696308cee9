/*
 * Plain record of one download entry; Ads marks rows that DownloadAdapter draws as banners.
 */
package alvavo.shahid.Download;

public class DownloadItem {
    public Quality quality;
    public String Image;
    public String Duration;
    public String Size;
    public String Path;
    public String Time;
    public boolean Ads=false;
}
