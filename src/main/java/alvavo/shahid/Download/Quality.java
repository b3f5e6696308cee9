/*
 * Plain holder for one quality option's strings; QualityAdapter shows Resolution and Text.
 */
package alvavo.shahid.Download;

public class Quality {
    public String Resolution;
    public String Height;
    public String Width;
    public String Title;
    public String Image;
    public String Text;
    public String Url;

}
