/*
 * Pairs an array of attribute resource ids with named index constants into it, the shape used when
 * reading a styled attribute set with Context.obtainStyledAttributes.
 */
package unnamed;

public final class CustomImageViewAttrs {
    /**
     * The order of these twelve ids matters: each index constant below is a position in this
     * array, so reordering or inserting an id shifts the constants after it.
     */
    public static final int[] CustomImageView = {
        0x7f040066, 0x7f040067, 0x7f04010f, 0x7f040110,
        0x7f040111, 0x7f040112, 0x7f040113, 0x7f0401d6,
        0x7f0401d7, 0x7f0401db, 0x7f0401dc, 0x7f04025d
    };
    /**
     * Indices run from 0 to 11, one per array entry; for example CustomImageView_is_circle = 9
     * selects the tenth id.
     */
    public static final int CustomImageView_border_color = 0;
    public static final int CustomImageView_border_width = 1;
    public static final int CustomImageView_corner_bottom_left_radius = 2;
    public static final int CustomImageView_corner_bottom_right_radius = 3;
    public static final int CustomImageView_corner_radius = 4;
    public static final int CustomImageView_corner_top_left_radius = 5;
    public static final int CustomImageView_corner_top_right_radius = 6;
    public static final int CustomImageView_inner_border_color = 7;
    public static final int CustomImageView_inner_border_width = 8;
    public static final int CustomImageView_is_circle = 9;
    public static final int CustomImageView_is_cover_src = 10;
    public static final int CustomImageView_mask_color = 11;
}
