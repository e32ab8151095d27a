/*
 * Declares an empty class with no fields, methods or supertype of its own.
 */
package im.weshine.stickers.bean.home;

public class Category {}
