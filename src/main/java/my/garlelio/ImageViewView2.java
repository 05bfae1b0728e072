/*
 * Shows one decoded page in an ImageView, scaled to fit the view and centred by an explicit image
 * matrix. Both a size change and a new page run fitImage, and fitImage does nothing until the page
 * has a drawable and positive dimensions.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class ImageViewView2 extends ImageView{
	int viewWidth, viewHeight;
	PageSource.DecodedPage imageInfo;
	Matrix imageMatrix = new Matrix();
	
	public ImageViewView2(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	private void init() {
	}
	private void fitImage(){
		if(imageInfo != null){ if(imageInfo.width > 0 && imageInfo.height > 0){
			if(imageInfo.drawable != null){
				// For a 1080×1920 view and a 200×300 image, the scale is min(5.4, 6.4) = 5.4,
				// capped to 3.0, and the image is shifted by (1080 − 600)/2 = 240 and (1920 −
				// 900)/2 = 510.
				float scale = Math.min(
						viewWidth * 1.f / imageInfo.width, 
						viewHeight * 1.f / imageInfo.height
						);
				// 大きすぎる時は制限
				if(scale > 3.0f) scale = 3.0f;
				imageMatrix.reset();
				imageMatrix.setScale(scale, scale);
				imageMatrix.postTranslate((viewWidth - imageInfo.width * scale) / 2.f,
						(viewHeight - imageInfo.height * scale) / 2.f);
				setImageMatrix(imageMatrix);
				setImageDrawable(imageInfo.drawable);
				// Animatable drawables are started each time the image is fitted.
				if(imageInfo.drawable instanceof Animatable) ((Animatable)imageInfo.drawable).start();
			}
		}}
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		viewWidth = w;
		viewHeight = h;
		fitImage();
	}
	public void setImageInfo(PageSource.DecodedPage info){
		// The old drawable is cleared first, so a page that cannot be fitted leaves the view
		// empty.
		setImageDrawable(null);
		imageInfo = info;
		fitImage();
	}
}
