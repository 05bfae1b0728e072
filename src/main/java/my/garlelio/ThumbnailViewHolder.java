/*
 * RecyclerView holder that keeps direct references to the thumbnail image and the title and
 * subtitle text views of a RelativeLayout row, so binding need not look them up.
 */
package my.garlelio;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ThumbnailViewHolder extends RecyclerView.ViewHolder {
	public ImageView thumbnail;
	public TextView titleView;
	public TextView subtitleView;
	public ThumbnailViewHolder(RelativeLayout v, ImageView thumbnail, TextView titleView, TextView subtitleView) {
		super(v);
		this.thumbnail = thumbnail;
		this.titleView = titleView;
		this.subtitleView = subtitleView;
	}
}
