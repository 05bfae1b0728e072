/*
 * Holds a bitmap with its position and size, scale factors that start at 1, and integer group,
 * flag and sort fields; matches compares all four geometry values by exact float equality.
 */
package my.garlelio;

import android.graphics.Bitmap;

public class BitmapItem {

    float x;
    float y;
    float width;
    float height;
    float scaleX = 1;
    float scaleY = 1;
    Bitmap bitmap;
    int groupId;
    int flags;
    int sortKey;

    public BitmapItem(Bitmap bitmap, float x, float y, float width, float height) {
        this.bitmap = bitmap;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean matches(float aX, float aY, float aWidth, float aHeight) {
        return x == aX && y == aY && width == aWidth && height == aHeight;
    }

}
