/*
 * Describes one local media item for a custom gallery and lets it pass between Android components
 * as a Parcelable. writeToParcel writes the ten fields in a fixed order, and
 * CREATOR.createFromParcel reads them back in that same order. equals treats two items as the same
 * when both type and id match.
 */
package im.weshine.stickers.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomGalleryBean implements Parcelable {
    public String id;          // id
    public String sdcardPath;  // 路径
    public String thumbPath;
    public long modified;      // modified time
    public int type;        // image:0, gif:1, video:2
    public int size;
    public long dur;            //video dur
    public int width;          //width
    public int height;         //height
    /**
     * Starts at -1, and that value travels through the parcel like any other field.
     */
    public int isSelected = -1;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in createFromParcel. Swapping two writes of
        // the same kind, such as width and height, would silently swap their values on the other
        // side.
        dest.writeString(this.id);
        dest.writeString(this.sdcardPath);
        dest.writeString(this.thumbPath);
        dest.writeLong(this.modified);
        dest.writeInt(this.type);
        dest.writeInt(this.size);
        dest.writeLong(this.dur);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.isSelected);
    }


    public static final Creator<CustomGalleryBean> CREATOR = new Creator<CustomGalleryBean>() {
        @Override
        public CustomGalleryBean createFromParcel(Parcel source) {

            // Builds the object with the no-arg constructor and fills each field in the order
            // writeToParcel wrote it.
            CustomGalleryBean model = new CustomGalleryBean();
            model.id = source.readString();
            model.sdcardPath = source.readString();
            model.thumbPath = source.readString();
            model.modified = source.readLong();
            model.type = source.readInt();
            model.size = source.readInt();
            model.dur = source.readLong();
            model.width = source.readInt();
            model.height = source.readInt();
            model.isSelected = source.readInt();
            return model;
        }

        @Override
        public CustomGalleryBean[] newArray(int size) {
            return new CustomGalleryBean[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // For example, two items with type 0 and id "a" are equal. Items of type 0 and type 1 with
        // the same id are not, because type is checked first.
        if (o instanceof CustomGalleryBean && type == ((CustomGalleryBean) o).type) {
            String otherId = ((CustomGalleryBean) o).id;
            // Calls id.equals, so this item's id must be non-null. A null otherId simply gives
            // false.
            if (id.equals(otherId)) {
                return true;
            }
        }
        return false;
    }
}
