package im.weshine.stickers.bean;

import java.io.Serializable;

/**
 * Custom gallery 专用
 */
public class GalleryPathBean implements Serializable {
    /**
     * One folder of the custom gallery; name is logical, cover a real path.
     */
    public String name;        // logic path name
    public String cover;          //thumb realpath
    public int size;
    public long modified;
}
