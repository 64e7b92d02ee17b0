/*
 * Gallery subclass with only the two-argument constructor that inflating it from a layout
 * requires.
 */
package Index;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 首页广告图的Gallery（布局index）
 */
public class IndexGallery extends Gallery {
	public IndexGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
