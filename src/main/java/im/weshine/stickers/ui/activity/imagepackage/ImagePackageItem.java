package im.weshine.stickers.ui.activity.imagepackage;

/**
 * Image package item
 */
public class ImagePackageItem {

}
