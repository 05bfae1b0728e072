/*
 * Lets the user pick one of eight image effects and one of eight background colours, and applies
 * each choice at once to the viewer that opened this screen. The chosen effect is stored in the
 * low byte of the shared MainActivity.invert2 and the colour in MainActivity.backgroundColor.
 * onCreate first checks that the caller's static instance exists, then works out which effects are
 * blocked and resets a stored effect that is blocked. The two grid adapters build cells whose
 * click handlers write those statics, save preferences and push a refresh into the caller.
 * border() and filter() switch flipper pages and record the page in the top byte of invert2, which
 * onCreate reads back on the next launch.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter;

import my.maru2.R;

@SuppressLint("NewApi") 
public class ColorSetupActivity2 extends Activity {
	/**
	 * effectIcons and effectLabels are parallel arrays indexed by the effect number that is stored
	 * in the low byte of invert2, so both need the same length and order.
	 */
	private static final int[] effectIcons = {R.drawable.none, R.drawable.invert, R.drawable.grey, R.drawable.contrast, R.drawable.darken, R.drawable.gama,
			R.drawable.sketch, R.drawable.sepia};
	static final int[] effectLabels = {R.string.gpu_none, R.string.invert, R.string.gpu_grey, R.string.gpu_contrast, R.string.gpu_darken, R.string.gpu_gama, R.string.gpu_sketch, R.string.gpu_sepia};
	/**
	 * Indexed by grid position in ColorAdapter; the clicked entry is copied into
	 * MainActivity.backgroundColor.
	 */
	static final int[] filterColors = {Color.BLACK, 0xFF323232, 0xFF808080, 0xFFD9D9DB, 0xFFFFFFFF, 0xFFCCFFFF, 0xFFFFCCFF, 0xFFFFF2D1};
	/**
	 * Stays null when the layout's flipper view is not a ViewFlipper; ColorAdapter passes whether
	 * it was found to each ColorButtonView.
	 */
	ViewFlipper flipper;
	View decorView;
	GridView effectGrid, filterGrid;
	/**
	 * Name of the calling activity: "ImageRecycleViewActivity", "ImageRecycleViewHorizontal", otherwise ImageViewActivity.
	 */
	String sourceClass;
	/** Content type 11; blocks the GPU filters when shown in the recycler views. */
	boolean restrictedContent;
	ViewGroup garleLio;
	AdBannerManager adBanner;
	/**
	 * True for either recycler caller; it selects the refresh calls made after a click.
	 */
	boolean fromRecycleView;
	/**
	 * Set only on the ImageViewActivity path, so it stays false for the recycler callers.
	 */
	boolean fromGifSource;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		// A missing or unknown extra falls through to the ImageViewActivity branch.
		sourceClass = getIntent().getStringExtra("class");
		// Each branch finishes with a toast when the caller's static instance is gone, because the
		// rest of onCreate and the click handlers dereference it. The return skips setContentView
		// and all later setup.
		if("ImageRecycleViewActivity".equals(sourceClass)) {
			if(ImageRecycleViewActivity.instance == null) {
				Toast.makeText(this, R.string.noimageactivity, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		} else if("ImageRecycleViewHorizontal".equals(sourceClass)) {
			if(ImageRecycleViewHorizontal.instance == null) {
				Toast.makeText(this, R.string.noimageactivity, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		} else if(ImageViewActivity.instance ==null || ImageViewActivity.instance.viewer == null) {
			Toast.makeText(this, R.string.noimageactivity, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		// The theme is applied before setContentView so the layout inflates with it.
		AppUtils.applyTheme(this, true);
	    setContentView(R.layout.colorsheme2);
		
	    fromRecycleView = ("ImageRecycleViewActivity".equals(sourceClass) || "ImageRecycleViewHorizontal".equals(sourceClass));
		if(fromRecycleView) {
			restrictedContent = ("ImageRecycleViewActivity".equals(sourceClass) && ImageRecycleViewActivity.instance.content.getContentType() == 11) ||
				("ImageRecycleViewHorizontal".equals(sourceClass) && ImageRecycleViewHorizontal.instance.content.getContentType() == 11);
		} else {
			restrictedContent = ImageViewActivity.instance.viewer.content.getContentType() == 11;
			fromGifSource = ImageViewActivity.instance.viewer.isAnimatedGif();
		}
		
		// filters 5 and 6 are unavailable here, so reset them
		int filterCode = MainActivity.invert2 & 0xFF;
		// This three-part condition is repeated in EffectAdapter.getView, so changing one copy
		// means changing the others. Example: a stored low byte of 6 on an animated GIF shows the
		// toast, clears the byte to effect 0, saves, and removes the viewer's filter.
		if((MainActivity.fileOpt2 & 0x10000000) != 0 || fromGifSource || (fromRecycleView && restrictedContent)) {
			if(filterCode == 5 || filterCode == 6) {
				// Recycler callers name animation plus PDF; the viewer path names either the GIF
				// string or the softacc string.
				String content = fromRecycleView? getString(R.string.ani) + "+PDF" : getString(fromGifSource? R.string.gifani : R.string.softacc);
				Toast.makeText(this, getString(R.string.filter_reset).replace("{0}", content), Toast.LENGTH_SHORT).show();
				// Only the low byte is cleared, so the flipper page kept in the top byte survives.
				MainActivity.invert2 &= ~0xFF;
				MainActivity.savePreferences(this);
				// Guarded because a recycler caller may run without an ImageViewActivity instance.
				if(ImageViewActivity.instance != null)
					ImageViewActivity.instance.viewer.setFilter(null, true);
			}
		}
		
		decorView = getWindow().getDecorView();
		// Any positive mode sets the window flags (same value and mask, so the bits are turned
		// on). Mode 2 also hides the navigation bar again whenever the system shows it, and
		// onResume reapplies that.
		if(MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(1024, 1024);
			if(MainActivity.fullscreenMode == 2) {
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					}
				});
			}
		}
		
		effectGrid = (GridView) findViewById(R.id.gridview);
		effectGrid.setAdapter(new EffectAdapter(this));
		filterGrid = (GridView) findViewById(R.id.gridview2);
		filterGrid.setAdapter(new ColorAdapter(this));
		
		View flipV = findViewById(R.id.flipper);
		if(flipV != null && (flipV instanceof ViewFlipper)) {
			flipper = (ViewFlipper)flipV;
			// Shift binds tighter than the mask, so this reads the top byte of invert2: 0
			// after filter(), 1 after border().
			flipper.setDisplayedChild(MainActivity.invert2 >> 24 & 0xFF);
		}
		// A second byte of showLast equal to 1 selects the _w drawables. updateSelection and
		// EffectAdapter use the same test for their colours.
		if((MainActivity.showLast & 0xFF00) == 0x100) {
			View v = findViewById(R.id.filter);
			if(v != null)
				v.setBackgroundResource(R.drawable.greyb6_w);
			v = findViewById(R.id.bordercolor);
			if(v != null)
				v.setBackgroundResource(R.drawable.greyb6_w);
		}
		// The container is made visible here, but the banner is attached only in startAd once the
		// window has focus.
		garleLio = (ViewGroup)findViewById(R.id.garlelio);
		garleLio.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(adBanner != null) adBanner.cancelPending();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Preferences are also saved on every click; this catches the flipper page written by
		// border() and filter().
		MainActivity.savePreferences(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Orientation follows the calling activity, chosen by the same sourceClass test as in
		// onCreate.
		ShareUtils.applyRequestedOrientation(this, "ImageRecycleViewActivity".equals(sourceClass)? ImageRecycleViewActivity.instance : "ImageRecycleViewHorizontal".equals(sourceClass)? ImageRecycleViewHorizontal.instance : ImageViewActivity.instance);
		AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
		if(MainActivity.fullscreenMode == 2)
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}
	
	/**
	 * Gaining focus starts a new banner. Losing it cancels the banner and drops the reference, so
	 * the next focus builds a fresh one.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindow) {
		if(hasWindow) {
			startAd();
		} else {
			if(adBanner != null) {
				adBanner.cancelPending();
				adBanner = null;
			}
		}
	}
	
	public void startAd() {
		// Any previous manager is cancelled first, so two managers never hold pending work at the
		// same time.
		if(adBanner != null)
			adBanner.cancelPending();
		adBanner = AdBannerManager.getInstance(this, garleLio, true);
		adBanner.resume();
	}
	
	public void border(View v) {
		Animation flipR, flipL;
		// Landscape uses the _y animation variants; border and filter use mirrored sets so the two
		// pages turn in opposite directions.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			flipR = AnimationUtils.loadAnimation(this, R.anim.flipin_y);
			flipL = AnimationUtils.loadAnimation(this, R.anim.flipout_y);
		} else {
			flipR = AnimationUtils.loadAnimation(this, R.anim.flipin);
			flipL = AnimationUtils.loadAnimation(this, R.anim.flipout);
		}
		flipper.setInAnimation(flipR);
		flipper.setOutAnimation(flipL);
		flipper.showNext();
		// the top byte remembers the displayed flipper page
		MainActivity.invert2 = MainActivity.invert2 & 0xFFFFFF | (1 << 24);
	}
	
	public void filter(View v) {
		Animation flipL, flipR;
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			flipR = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse_y);
			flipL = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse_y);
		} else {
			flipR = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse);
			flipL = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse);
		}
		flipper.setInAnimation(flipR);
		flipper.setOutAnimation(flipL);
		flipper.showNext();
		// Clearing the top byte records page 0, which onCreate restores through setDisplayedChild.
		MainActivity.invert2 &= 0xFFFFFF;
	}
	
	/**
	 * The index is an adapter position, but the grid's children are only the visible cells, so the
	 * first visible position is subtracted. Example: first visible 3 and index 5 gives child 2. If
	 * the chosen cell is scrolled away, no child matches and all visible cells are drawn
	 * unselected.
	 */
	void updateSelection(int index) {
		int cnt = effectGrid.getChildCount();
		index -= effectGrid.getFirstVisiblePosition();
		for(int i=0; i<cnt; i++) {
			// The casts rely on EffectAdapter's cell layout: the image at child 0 and the label at
			// child 1.
			LinearLayout linear = (LinearLayout)effectGrid.getChildAt(i);
			TextView text = (TextView)linear.getChildAt(1);
			View view = linear.getChildAt(0);
			if((MainActivity.showLast & 0xFF00) == 0x100) {
				if(i == index) {
					view.setBackgroundResource(R.drawable.highlight_w);
					text.setTextColor(Color.BLACK);
					text.setTypeface(null, Typeface.BOLD);
				} else {
					view.setBackgroundColor(Color.TRANSPARENT);
					text.setTextColor(0xFF666666);
					text.setTypeface(null, Typeface.NORMAL);
				}
			} else {
				if(i == index) {
					view.setBackgroundResource(R.drawable.highlight);
					text.setTextColor(0xFFFFD387);
					text.setTypeface(null, Typeface.BOLD);
				} else {
					view.setBackgroundColor(Color.TRANSPARENT);
					text.setTextColor(Color.WHITE);
					text.setTypeface(null, Typeface.NORMAL);
				}
			}
		}
	}
	
	public void cls(View v) {
		finish();
	}
	
	/**
	 * Cell sizes come from the first effect icon, so colour cells match the effect cells.
	 */
	class ColorAdapter extends BaseAdapter {
		private ColorSetupActivity2 parent;
		private int cellWidth, cellHeight;
	    
	    public ColorAdapter(ColorSetupActivity2 father) {
	        parent = father;
			Bitmap img = BitmapFactory.decodeResource(getResources(), effectIcons[0]);
			// Below 7 inches the height is 1.2 times the icon height; for example, a 100 px icon
			// gives 120 px. The width is the icon width in landscape and otherwise fills the cell.
			if(MainActivity.screenInches < 7) {
				cellWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE? img.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT;
				cellHeight = (int)(img.getHeight() * 1.2f);
			} else {
				cellWidth = ViewGroup.LayoutParams.MATCH_PARENT;
				cellHeight = img.getHeight();
			}
	    }

	    @Override
		public int getCount() {
	        return filterColors.length;
	    }

	    @Override
		public Object getItem(int i) {
	        return null;
	    }

	    @Override
		public long getItemId(int i) {
	        return 0;
	    }

	    @Override
		public View getView(final int index, View cellView, ViewGroup parent) {
	        ColorButtonView view;
	        if (cellView == null) {
	            // The view is created once and then reused for other positions. onClick therefore
	            // reads the tag, which is reset on every bind, instead of a captured index.
	            view = new ColorButtonView(this.parent, flipper != null, false, cellWidth, cellHeight) {
					@Override
					public void onClick(View v) {
						MainActivity.backgroundColor = filterColors[(Integer)getTag()];
						MainActivity.savePreferences(ColorSetupActivity2.this);
						// Each caller exposes different refresh methods. The recycler views
						// recolour their visible items, while the single viewer recolours its own
						// views directly.
						if(fromRecycleView) {
							if("ImageRecycleViewHorizontal".equals(sourceClass)) {
								ImageRecycleViewHorizontal.instance.refreshVisibleColors();
								ImageRecycleViewHorizontal.instance.applyTheme();
							} else if("ImageRecycleViewActivity".equals(sourceClass)) {
								ImageRecycleViewActivity.instance.refreshColors();
								ImageRecycleViewActivity.instance.updateHeaderColors();
							}
						} else {
							ImageViewActivity.instance.applyColors();
							ImageViewActivity.instance.viewer.invalidate();
							ImageViewActivity.instance.viewer.setBackgroundColor(MainActivity.backgroundColor);
							// The webp view is recoloured only while visible.
							if(ImageViewActivity.instance.webpView.getVisibility() == View.VISIBLE)
								ImageViewActivity.instance.webpView.setBackgroundColor(MainActivity.backgroundColor);
						}
					}
				};
	        } else {
	            view = (ColorButtonView)cellView;
	        }
	        int bColor = filterColors[index];
	        view.setColors(bColor, Color.WHITE);
	        view.setTag(index);
	        return view;
	    }
	}
	
	/**
	 * Every call builds a new cell and ignores cellView, so each bind reflects the current invert2
	 * and the current restriction flags.
	 */
	class EffectAdapter extends BaseAdapter {
		private ColorSetupActivity2 parent;
	    
	    public EffectAdapter(ColorSetupActivity2 father) {
	        parent = father;
	    }

	    @Override
		public int getCount() {
	        return effectIcons.length;
	    }

	    @Override
		public Object getItem(int i) {
	        return null;
	    }

	    @Override
		public long getItemId(int i) {
	        return 0;
	    }

	    @Override
		public View getView(final int index, View cellView, ViewGroup parent) {
			LinearLayout group = new LinearLayout(this.parent);
			group.setOrientation(LinearLayout.VERTICAL);
			group.setGravity(Gravity.CENTER);
			ImageView button = new ImageView(this.parent);
			Bitmap image;
			// Blocked effects 5 and 6 show the g_none icon in place of their own.
			if((MainActivity.fileOpt2 & 0x10000000) != 0 || fromGifSource || (fromRecycleView && restrictedContent)) {
				if(index == 5 || index == 6) {
					image = BitmapFactory.decodeResource(this.parent.getResources(), R.drawable.g_none);
				} else
					image = BitmapFactory.decodeResource(this.parent.getResources(), effectIcons[index]);
			} else
				image = BitmapFactory.decodeResource(this.parent.getResources(), effectIcons[index]);
			button.setImageBitmap(image);
			button.setScaleType(ImageView.ScaleType.FIT_XY);
			// The image height is fixed to the bitmap's pixel height, with the width wrapping.
			ViewGroup.LayoutParams iParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, image.getHeight());
			button.setLayoutParams(iParam);
			group.addView(button);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click on a blocked effect only shows a dialog and leaves invert2
					// unchanged. When several restrictions apply, the check order picks the
					// message: recycler content first, then GIF, then the fileOpt2 bit.
					if(index == 5 || index == 6) {
						if(fromRecycleView && restrictedContent) {
							MessageDialog md = new MessageDialog(ColorSetupActivity2.this, getString(R.string.gpu_filter), getString(R.string.filterlimit2).replace("{0}", getString(effectLabels[index])), false, false);
							md.resizeDialog();
							return;
						} else if(fromGifSource) {
							MessageDialog md = new MessageDialog(ColorSetupActivity2.this, getString(R.string.gpu_filter), getString(R.string.animatedgif_error).replace("{0}", getString(effectLabels[index])), false, false);
							md.resizeDialog();
							return;
						} else if((MainActivity.fileOpt2 & 0x10000000) != 0) {
							MessageDialog md = new MessageDialog(ColorSetupActivity2.this, getString(R.string.gpu_filter), getString(R.string.filterlimit).replace("{0}", getString(effectLabels[index])), false, false);
							md.resizeDialog();
							return;
						}
					}
					// Only the low byte is replaced. Example: 0x01000003 with index 5 becomes
					// 0x01000005, keeping page 1.
					MainActivity.invert2 = MainActivity.invert2 & ~0xFF | index;
					MainActivity.savePreferences(ColorSetupActivity2.this);
					if(fromRecycleView) {
						if("ImageRecycleViewHorizontal".equals(sourceClass)) {
							ImageRecycleViewHorizontal.instance.refreshTheme();
						} else if("ImageRecycleViewActivity".equals(sourceClass)) {
							ImageRecycleViewActivity.instance.refreshAdapter();
						}
					} else {
						// The viewer gets the filter built by createFilter (null for most
						// effects), while recycler callers just refresh.
						ImageViewActivity.instance.viewer.setFilter(createFilter(index), true);
						ImageViewActivity.instance.updateArrowIcons();
					}
					// The highlight is moved in place, because the grid is not rebuilt after a
					// click.
					updateSelection(index);
				}
			});
			TextView text = new TextView(this.parent);
			text.setGravity(Gravity.CENTER);
			text.setTypeface(null, Typeface.NORMAL);
			text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
			text.setTextColor(Color.WHITE);
			ViewGroup.LayoutParams tParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			text.setLayoutParams(tParam);
			group.addView(text);
			// Blocked cells get a plain label and are never highlighted, even if the stored byte
			// matches them.
			if(((MainActivity.fileOpt2 & 0x10000000) != 0 || fromGifSource || (fromRecycleView && restrictedContent)) && (index == 5 || index == 6)) {
				text.setText(getString(effectLabels[index]));
				if((MainActivity.showLast & 0xFF00) == 0x100)
					text.setTextColor(0xFF666666);
				else
					text.setTextColor(Color.WHITE);
				button.setBackgroundColor(Color.TRANSPARENT);
				return group;
			}
			text.setText(effectLabels[index]);
			if((MainActivity.showLast & 0xFF00) == 0x100) {
				// The highlighted cell is the one whose position equals the stored low byte.
				if((MainActivity.invert2 & 0xFF) != index) {
					button.setBackgroundColor(Color.TRANSPARENT);
					text.setTextColor(0xFF666666);
					return group;
				}
				button.setBackgroundResource(R.drawable.highlight_w);
				text.setTextColor(Color.BLACK);
			} else {
				if((MainActivity.invert2 & 0xFF) != index) {
					button.setBackgroundColor(Color.TRANSPARENT);
					text.setTextColor(Color.WHITE);
					return group;
				}
				button.setBackgroundResource(R.drawable.highlight);
				text.setTextColor(0xFFFFD387);
			}
			text.setTypeface(null, Typeface.BOLD);
			return group;
	    }
	}
	
	public void goHelp(View v) {
		// The help page opens in whatever app handles a view intent for the parsed address.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/help/colorsetup"));
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    startActivity(intent);
	}
	
	/**
	 * Only 5 and 6 produce a GPU filter. Every other index, including values outside 0 to 7,
	 * leaves the filter null, because the switch has no default that creates one.
	 */
	static GPUImageFilter createFilter(int index) {
		GPUImageFilter filter = null;
		switch(index) {
		case 0: case 1: case 2: case 3: case 4:
			break;
		case 5:
			filter = new GPUImageGammaFilter();
			break;
		case 6:
			filter = new GPUImageSketchFilter();
			break;
		case 7:
			break;
		}
		return filter;
	}
}
