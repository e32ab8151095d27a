package im.weshine.stickers.ui.activity.imagepackage;

/**
 * The item of the end row of a package's image grid (ImagePackageBinder); it holds nothing.
 */
public class ImagePackageItem {

}
