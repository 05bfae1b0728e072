/*
 * Manages one ad slot inside a container view by walking a step list of codes and delays: each
 * step shows a banner, a native ad from a shared pool, or a bundled promo image. getInstance hands
 * out one of two static instances, one for normal slots and one for dialogs, and on a Korean
 * locale loads or fetches a remote config that replaces the step list. resume and start draw a
 * background, then runCurrentStep loads the current step. A successful load shows the ad and calls
 * scheduleRefresh, which returns to step 0 after that step's delay. A failed load calls
 * advanceOnFailure, which runs the next step. Rewarded ads are handled by separate static methods
 * that share only the request and the SDK-initialised flag.
 */
package my.garlelio;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.nativead.AdChoicesView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import my.maru2.R;

public class AdBannerManager {
	/**
	 * A Runnable that can be disarmed. Code that replaces pendingTask calls stop() as well as
	 * removeCallbacks, so a run() that still reaches the queue does nothing.
	 */
	interface ScheduledTask extends Runnable {
		void stop();
	}

	/**
	 * bannerLoaded is set and cleared by the banner listener. placeholderLoaded records that
	 * loadPlaceholder has been tried once, whether or not it worked, and destroyViews clears it.
	 */
	private boolean inDialog, bannerLoaded, placeholderLoaded;
	static String sdkTagA = "DAN-PLACEHOLDER-1", sdkTagB = "DAN-PLACEHOLDER-2", sdkTagC = "DAN-PLACEHOLDER-3";
	static boolean adsInitialized;
	/**
	 * Runs at most once: resume() or a finished config fetch posts it to the handler and clears it
	 * first.
	 */
	Runnable pendingAction;
	/**
	 * One request object is reused for every banner, native and rewarded load.
	 */
	static AdRequest adRequest = new AdRequest.Builder().build();
	private NativeAdView nativeView;
	private ViewGroup container, buttonGroup;
	private Application application;
	private Activity activity;
	private AdLoader nativeLoader;
	/**
	 * Uptime of the last banner loadAd. runCurrentStep reloads an existing banner only if it is
	 * not loaded or is older than the current step's delay.
	 */
	private long lastLoadTime;
	private AdView bannerView;
	private MediaView mediaView;
	private TextView headlineText, bodyText, ctaText;
	private ImageView iconView, promoImage;
	/**
	 * Handler() binds to the looper of the thread that builds the instance, so instances are
	 * expected to be created on the main thread.
	 */
	private Handler handler = new Handler();
	/**
	 * At most one step task is pending at a time; every scheduler cancels the old one before
	 * posting a new one.
	 */
	private ScheduledTask pendingTask;
	/**
	 * The native ad now bound to nativeView. It is destroyed only when a replacement is taken from
	 * the pool, or in destroyViews.
	 */
	private CachedNativeAd currentNative;

	/**
	 * adTypeFlags bits: 0x10 (AD_BANNER_ADAPTIVE) picks an anchored adaptive banner, and 0x20 or
	 * 0x40 picks a full-width auto-height banner outside dialogs. Bit 0x20 also turns off tablet
	 * scaling in showBanner. paddingPx is 5 dp, set together with density.
	 */
	public static int adTypeFlags = 0x10, paddingPx;
	/**
	 * Slot height in pixels from sizeContainer or the caller. Zero or less, or a dialog slot,
	 * makes getTargetHeight use the dialog dimension minus 2.
	 */
	private int heightPx;
	/**
	 * Zero means no width limit is known, and getTargetWidth then uses the container, window or
	 * display width.
	 */
	private int maxWidth;
	/**
	 * Stays 0 until sizeContainer or applyBackground reads the display metrics. createBannerView's
	 * fixed-height branch checks it is above 0 first.
	 */
	static float density;
	/**
	 * codes and delays are parallel arrays indexed by stepIndex. Codes are matched modulo 100 in
	 * runCurrentStep, and delays are in milliseconds.
	 */
	private int[] codes;
	private int[] delays;
	private int stepIndex;
	private boolean finishOnClick;


	/**
	 * DEFAULT_DELAY is the wait before an online unknown-code step moves on. ERROR_DELAY is the
	 * retry interval while offline.
	 */
	static final int DEFAULT_DELAY = 500, ERROR_DELAY = 5000;
	/**
	 * True while a background fetch runs; getInstance then applies the cached config string
	 * instead of starting a second fetch.
	 */
	static boolean configLoading;
	/**
	 * Only a Korean language or country uses the remote config; other locales always get
	 * defaultCodesB and defaultDelaysB.
	 */
	static boolean isKorean;
	/**
	 * Worked cycle: step 0 is a banner for 30 s. If it fails, advanceOnFailure(2) moves to step 1,
	 * code 10, which is no ad type. Online, that step waits 500 ms and calls advanceOnFailure(10),
	 * stepIndex becomes 2, and runCurrentStep wraps it back to 0, so the banner is tried again.
	 */
	static final int[] defaultCodes = {2, 10},
			defaultDelays = {30000, DEFAULT_DELAY};
	static final int[] spareCodes = {2, 10},
			spareDelays = {30000, DEFAULT_DELAY};
	static final int[] defaultCodesB = {2, 10},
			defaultDelaysB = {50000, DEFAULT_DELAY};
	/**
	 * instance serves normal slots and topInstance serves dialog slots; releaseInstances clears
	 * both.
	 */
	private static AdBannerManager instance, topInstance;
	/**
	 * Shared by both instances. Multi-step reads and removals also lock on the list itself so that
	 * they happen as one unit.
	 */
	private static List<CachedNativeAd> nativeAdPool = Collections.synchronizedList(new ArrayList<AdBannerManager.CachedNativeAd>());
	/**
	 * Placeholder bitmaps keyed by "WxH"; a weak reference lets an unused bitmap be collected and
	 * drawn again later.
	 */
	static HashMap<String, WeakReference<Bitmap>> placeholderCache = new HashMap<String, WeakReference<Bitmap>>();
	/**
	 * Null when no rewarded ad is loaded. rewardEarned is reset by each load, set by the reward
	 * listener, and read when the ad is dismissed.
	 */
	static RewardedAd rewardedAd;
	static boolean rewardEarned;

	// step codes (compared modulo 100) and the adaptive-banner flag of adTypeFlags
	final static int BANNER = 2, NATIVE = 20, PLACEHOLDER = 9, TOO_MANY_REQUEST = 10, AD_BANNER_ADAPTIVE = 16;

	static {
		Locale locale = AppUtils.getLocale();
		// Either the language "ko" or the country "kr" is enough, compared without case.
		isKorean = "ko".equalsIgnoreCase(locale.getLanguage()) || "kr".equalsIgnoreCase(locale.getCountry());
	}

	/**
	 * A native ad plus its load time. Its lifetime is the delay of the step that was current when
	 * it loaded; for example, 30000 ms loaded at uptime 100000 expires after 130000.
	 */
	private static final class CachedNativeAd {
		NativeAd nativeAd;
		long loadedAt;
		long lifetime;
		CachedNativeAd(NativeAd adObject, long timeLimit) {
			nativeAd = adObject;
			lifetime = timeLimit;
			touch();
		}
		boolean isExpired() {
			return SystemClock.uptimeMillis() - loadedAt > lifetime;
		}
		/**
		 * A fixed age limit, apart from lifetime, used by pruneNativePool to drop pooled ads.
		 */
		boolean isStale() {
			return SystemClock.uptimeMillis() - loadedAt > 3000000L;  // ~50분 이상 경과시 폐기
		}
		/**
		 * 만료 타이머를 리셋한다 (현재 시간부터 다시 lifetime만큼 유효).
		 */
		void touch() {
			loadedAt = SystemClock.uptimeMillis();
		}

		/**
		 * 같은 내용의 광고인지 판별하기 위한 키 (headline + body).
		 */
		String key() {
			// A missing headline or body is concatenated as the text "null", so two ads without a
			// body still compare by headline alone.
			return nativeAd.getHeadline() + "\t" + nativeAd.getBody();
		}
	}

	/**
	 * Starts on the Korean default steps; getInstance overwrites both arrays on each call.
	 */
	private AdBannerManager() {
		codes = defaultCodes;
		delays = defaultDelays;
	}

	/**
	 * Inflated with no parent, so the view has no layout params and applyLayoutParams builds ones
	 * matching the container's type. The media view and call-to-action text live inside
	 * buttonGroup, so hiding the group hides both.
	 */
	private void inflateNativeView() {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		nativeView = (NativeAdView) inflater.inflate(R.layout.nativead, null);
		AdChoicesView adChoicesView = nativeView.findViewById(R.id.adchoice);
		nativeView.setAdChoicesView(adChoicesView);
		headlineText = (TextView) nativeView.findViewById(R.id.headline);
		iconView = (ImageView) nativeView.findViewById(R.id.icon);
		bodyText = (TextView) nativeView.findViewById(R.id.body);
		buttonGroup = (ViewGroup) nativeView.findViewById(R.id.btngrp);
		ctaText = (TextView) buttonGroup.findViewById(R.id.btn);
		mediaView = buttonGroup.findViewById(R.id.media);
	}

	/**
	 * The banner is detached and resized, then reattached, because a view can have only one
	 * parent.
	 */
	private void showBanner() {
		detachFromParent(bannerView);
		applyLayoutParams(bannerView, false, 0);
		bannerView.setScaleX(1f);
		bannerView.setScaleY(1f);
		// Tablet scaling applies only to fixed-size banners, not to adaptive or full-width ones.
		if ((adTypeFlags & AD_BANNER_ADAPTIVE) == 0 && (adTypeFlags & 0x20) == 0 && MainActivity.screenInches >= 10) {
			int dispWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
			// Shrinks to fit the display. For example, maxWidth 1456 on a 1200 px display gives a
			// scale of about 0.824.
			if (maxWidth > dispWidth) {
				float scale = (dispWidth * 1f) / maxWidth;
				bannerView.setScaleX(scale);
				bannerView.setScaleY(scale);
			} else if (inDialog) {
				int viewWidth = container.getWidth();
				int viewHeight = container.getHeight();
				if (viewWidth == 0 || viewHeight == 0) {
					View rootView = rootView(container);
					viewWidth = rootView.getWidth();
					viewHeight = rootView.getHeight();
				}
				float scale = Math.min((viewWidth * 1f) / (getTargetWidth()),
						(viewHeight * 1f) / (getTargetHeight()));
				if (scale > 1f) {
					bannerView.setScaleX(scale);
					bannerView.setScaleY(scale);
				}
			}
		} else if (MainActivity.screenInches < 10) {
			AdSize size = bannerView.getAdSize();
			if (size != null) {
				int aw = parseAdWidth(size);
				if (aw != 50) {
					if (aw > 50) {
						// Shrinks only. For example, target height 150 px, density 3 and aw 90
						// give 150/270, about 0.556. The params are then set to 270 px so that the
						// unscaled view keeps its full height while it draws smaller.
						float scale = (getTargetHeight() * 1f) / (density * aw);
						if (scale < 1f) {
							bannerView.setScaleX(scale);
							bannerView.setScaleY(scale);
							detachFromParent(bannerView);
							applyLayoutParams(bannerView, true, (int) (aw * density));
						}
					}
				} else {
					// For aw equal to 50, the banner grows to the smaller of the height and width
					// ratios. For example, a 1080x168 slot at density 3 gives min(168/150,
					// 1080/960) = 1.12.
					float scale = Math.min((getTargetHeight() * 1f) / AppUtils.dpToPixels(activity, 50f), ((getTargetWidth() * 1f) / AppUtils.dpToPixels(activity, 320f)));
					if (scale > 1f) {
						bannerView.setScaleX(scale);
						bannerView.setScaleY(scale);
					}
				}
			}
		}
		// Adds the view when the container is empty and replaces any other view; if the banner is
		// already the child, the container only re-lays it out.
		if (container.getChildCount() == 0) {
			container.addView(bannerView);
		} else if (container.getChildAt(0) != bannerView) {
			container.removeAllViews();
			container.addView(bannerView);
		} else {
			container.requestLayout();
		}
		bannerView.resume();
	}

	/**
	 * Always replaces the container's content with the promo image sized to a 320:50 box.
	 */
	private void showPlaceholder() {
		detachFromParent(promoImage);
		applyPlaceholderLayout(promoImage);
		container.removeAllViews();
		container.addView(promoImage);
		container.requestLayout();
	}

	private void showNativeAd() {
		// The pool is rotated only when there is no current ad or it has expired; a valid current
		// ad is shown again as it is.
		if (currentNative == null || currentNative.isExpired()) {
				synchronized (nativeAdPool) {
					if (nativeAdPool.size() > 0) {
						CachedNativeAd popCandidate = nativeAdPool.remove(0);
						if (currentNative != null) {
							// If the next pooled ad has the same headline and body as the current
							// one and another ad is waiting, the duplicate is destroyed and the
							// next one is taken.
							if (nativeAdPool.size() > 0 && popCandidate.key().equals(currentNative.key())) {
								popCandidate.nativeAd.destroy();
								popCandidate = nativeAdPool.remove(0);
							}
							// The old ad is destroyed only once a replacement has been taken. With
							// an empty pool, an expired current ad keeps showing.
							currentNative.nativeAd.destroy();
						}
						currentNative = popCandidate;
						currentNative.touch();
					}
				}
		}
        // With no ad at all this returns before scheduleRefresh, so no refresh is queued from
        // here.
        if (currentNative == null) {
            return;
        }
		AdBannerManager.CachedNativeAd adObject = currentNative;
		NativeAd.Image icon = adObject.nativeAd.getIcon();
		String advertiser = adObject.nativeAd.getAdvertiser();
		String body = adObject.nativeAd.getBody();
		// Dialog slots, and slots no taller than the dialog height, show only text: media and the
		// call-to-action button are hidden and the body is kept to one line.
		boolean needOneLineOnly = inDialog || getTargetHeight() <= activity.getResources().getDimensionPixelSize(R.dimen.maru_garlelio_height_dialog);
		boolean mediaUsed = false;
		MediaContent mediaContent = currentNative.nativeAd.getMediaContent();
		if (mediaContent != null && !needOneLineOnly) {
			boolean hasMedia = mediaContent.hasVideoContent() || mediaContent.getMainImage() != null;
			if (hasMedia) {
				VideoController vc = mediaContent.getVideoController();
				if (vc != null) {
					vc.mute(true);
				}
				mediaView.setMediaContent(mediaContent);
				buttonGroup.setVisibility(View.VISIBLE);
				mediaView.setVisibility(View.VISIBLE);
				nativeView.setMediaView(mediaView);
				LinearLayout.LayoutParams mvParams = (LinearLayout.LayoutParams)mediaView.getLayoutParams();
				mvParams.rightMargin = 1;
				mvParams.height = getTargetHeight() - 2;
				float ar = mediaContent.getAspectRatio();
				// Media width follows the aspect ratio. For example, height 166 px and ratio 1.91
				// give 317 px.
				mvParams.width = (int)(mvParams.height * ar);
				// Landscape media (ratio above 1) counts as used and hides the icon below unless
				// the slot is one-line.
				mediaUsed = ar > 1;
				mediaView.setLayoutParams(mvParams);
			} else {
				mediaView.setVisibility(View.GONE);
			}
			String cta = currentNative.nativeAd.getCallToAction();
			if (cta != null && cta.length() > 0) {
				nativeView.setCallToActionView(ctaText);
				cta = formatCallToAction(cta);
				ctaText.setText(cta);
				buttonGroup.setVisibility(View.VISIBLE);
				ctaText.setVisibility(View.VISIBLE);
				ctaText.setBackgroundResource(AppUtils.getCoverDrawableId());
			} else {
				ctaText.setVisibility(View.GONE);
			}
		} else {
			buttonGroup.setVisibility(View.GONE);
		}
		if (icon == null) {
			iconView.setVisibility(View.GONE);
		}
		headlineText.setText(adObject.nativeAd.getHeadline());
		nativeView.setHeadlineView(headlineText);
		headlineText.setVisibility(View.VISIBLE);
		if (body != null && body.trim().length() > 0) {
			nativeView.setBodyView(bodyText);
			bodyText.setText(body);
			bodyText.setVisibility(View.VISIBLE);
			if (needOneLineOnly) {
				bodyText.setMaxLines(1);
				bodyText.setEllipsize(TextUtils.TruncateAt.END);
			} else {
				bodyText.setMaxLines(2);
			}
		} else {
			// Without a body, the advertiser fills the body line. If that is empty too, the
			// preview_detail string with " >>" is used.
			if (advertiser == null || advertiser.trim().length() <= 0) advertiser = activity.getString(R.string.preview_detail) + " >>";
			nativeView.setAdvertiserView(bodyText);
			bodyText.setText(advertiser);
			bodyText.setVisibility(View.VISIBLE);
			bodyText.setMaxLines(1);
		}
		if (icon != null && (!mediaUsed || needOneLineOnly)) {
			int h = getTargetHeight();
			// The icon is 90% of the target height with 10% left padding. For example, 168 px
			// gives a padding of 16 and a size of 151.
			iconView.setPadding(h/10, 0, 0, 0);
			iconView.setImageDrawable(icon.getDrawable());
			iconView.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams ivParams = iconView.getLayoutParams();
			ivParams.width = ivParams.height = h * 9 / 10;
			iconView.setLayoutParams(ivParams);
			nativeView.setIconView(iconView);
		} else {
			iconView.setVisibility(View.GONE);
		}
		// Bound after every asset view has been registered on the NativeAdView.
		nativeView.setNativeAd(adObject.nativeAd);
		detachFromParent(nativeView);
		applyLayoutParams(nativeView, true, 0);
		// As with banners, on tablets the view shrinks when maxWidth exceeds the display width.
		if (MainActivity.screenInches >= 10) {
			int dispWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
			if (maxWidth > dispWidth) {
				float scale = (dispWidth * 1f) / maxWidth;
				nativeView.setScaleX(scale);
				nativeView.setScaleY(scale);
			}
		}
		if (container.getChildCount() == 0) {
			container.addView(nativeView);
		} else if (container.getChildAt(0) != nativeView) {
			container.removeAllViews();
			container.addView(nativeView);
		} else {
			container.requestLayout();
		}
		// Forced, so a native ad always schedules a return to step 0 after the current step's
		// delay.
		scheduleRefresh(NATIVE, true);
	}

	private void detachFromParent(View v) {
		if (v == null) return;
		ViewGroup parent = (ViewGroup) v.getParent();
		if (parent != null) parent.removeView(v);
	}

	/**
	 * Destroys the views and timers of both slot instances, but keeps the shared native pool.
	 */
	public static void releaseInstances() {
		if (instance != null) {
			instance.destroyViews();
			instance = null;
		}
		if (topInstance != null) {
			topInstance.destroyViews();
			topInstance = null;
		}
	}

	/**
	 * Also destroys every pooled native ad and empties the pool.
	 */
	public static void releaseAllAds() {
		/* 네이티브 광고도 해제 */
		releaseInstances();
		for (CachedNativeAd obj : nativeAdPool) {
			obj.nativeAd.destroy();
		}
		nativeAdPool.clear();
	}

	private int getTargetHeight() {
		// Dialogs and unset heights use the dialog dimension minus 2 px.
		if (inDialog || heightPx <= 0) return activity.getResources().getDimensionPixelSize(R.dimen.maru_garlelio_height_dialog) - 2;
		return heightPx;
	}

	/**
	 * Never below maru_garlelio_minwidth. Dialogs get exactly that. With no maxWidth, the
	 * container width is used, then the decor view width, then the display width.
	 */
	private int getTargetWidth() {
		int minWidth = activity.getResources().getDimensionPixelSize(R.dimen.maru_garlelio_minwidth);
		int viewWidth = container == null ? 0 : container.getWidth();
		if (inDialog) {
			return minWidth;
		} else if (maxWidth <= 0) {
			if (viewWidth > 0) return Math.max(minWidth, viewWidth);
			int winWidth = activity.getWindow().getDecorView().getWidth();
			return Math.max(minWidth, winWidth > 0 ? winWidth : activity.getWindowManager().getDefaultDisplay().getWidth());
		} else if (viewWidth > 0) {
			// inDialog has already returned above, so this branch gives max(minWidth, viewWidth,
			// maxWidth).
			return Math.max(minWidth, inDialog ? Math.min(viewWidth, maxWidth) : Math.max(viewWidth, maxWidth));
		} else {
			return Math.max(minWidth, maxWidth);
		}
	}

	private AdSize buildAdaptiveSize() {
		// The adaptive size takes dp. For example, 1080 px at density 3 asks for 360 dp.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (int)(getTargetWidth() / density));
	}

	/**
	 * Sets and returns the container height. On large screens or in portrait the height keeps the
	 * 320:50 ratio to the display width, capped at 91 dp. For example, 1080 px at density 3 gives
	 * 1080*50/320 = 168 by integer division, which is 56 dp and so 168 px. Phones in landscape use
	 * maru_garlelio_height.
	 */
	public static final int sizeContainer(ViewGroup container, Activity activity) {
		// The first caller sets density and paddingPx; for example, density 3 gives paddingPx 15.
		if (density == 0f) {
			density = activity.getResources().getDisplayMetrics().density;
			paddingPx = (int)(density * 5);
		}
		int height;
		ViewGroup.LayoutParams params;
		if (MainActivity.screenInches >= 10 || activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			int width = activity.getWindowManager().getDefaultDisplay().getWidth();
			params = container.getLayoutParams();
			params.width = width;
			params.height = Math.round(Math.min(91, Math.round(width * 50 / 320 / density)) * density);
		} else {
			params = container.getLayoutParams();
			height = activity.getResources().getDimensionPixelSize(R.dimen.maru_garlelio_height);
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = height;
		}
		container.setLayoutParams(params);
		return params.height;
	}

	/**
	 * Returns 0 when there is no 'x' after the first character, no '_' after it, or the text
	 * between them is not a number.
	 */
	private int parseAdWidth(AdSize size) {
		int adWidth = 0;
		if (size == null) return 0;
		String sizeStr = size.toString();
		int x = sizeStr.indexOf('x');
		int underBar = sizeStr.indexOf('_');
		if (x > 0 && underBar > x) adWidth = AppUtils.parseIntOrDefault(sizeStr.substring(x + 1, underBar), 0);
		return adWidth;
	}

	/**
	 * Climbs parents while they are Views and returns the topmost View, whose own parent is not a
	 * View.
	 */
	private View rootView(View v)
	{
	    ViewParent parent = v.getParent();
	    if (parent != null && parent instanceof View) {
	        return rootView( (View) parent );
	    } else {
	        return v;
	    }
	}

	/**
	 * Returns the dialog or normal singleton. It rebinds the singleton to this activity and
	 * container, and resets the steps for the locale, on every call.
	 */
	public static final AdBannerManager getInstance(Activity activity, ViewGroup container, boolean inDialog) {
		AdBannerManager returnInstance;
		if (inDialog) {
			if (topInstance == null) {
				topInstance = new AdBannerManager();
				topInstance.initState(activity);
			} else {
				// A singleton is rebuilt when the application differs or it is part-way through
				// its steps (stepIndex not 0), so the caller always starts from step 0. A reused
				// dialog instance drops its maxWidth.
				if (topInstance.application != activity.getApplication() || topInstance.stepIndex != 0) {
					topInstance.destroyViews();
					topInstance = new AdBannerManager();
					topInstance.initState(activity);
				} else {
					topInstance.maxWidth = 0;
				}
			}
			returnInstance = topInstance;
			returnInstance.inDialog = true;
		} else {
			if (instance == null) {
				instance = new AdBannerManager();
				instance.initState(activity);
			} else if (instance.application != activity.getApplication() || instance.stepIndex != 0){
				instance.destroyViews();
				instance = new AdBannerManager();
				instance.initState(activity);
			}
			returnInstance = instance;
		}
		returnInstance.application = activity.getApplication();
		if (!isKorean) {
			returnInstance.codes = defaultCodesB;
			returnInstance.delays = defaultDelaysB;
		} else {
			returnInstance.codes = defaultCodes;
			returnInstance.delays = defaultDelays;
			// The first caller starts a fetch. While a fetch is running, the cached config after
			// the "/" is applied, and a bad cached string leaves the default steps in place.
			if (configLoading == false) {
				returnInstance.fetchConfig(activity);
			} else if (MainActivity.latestAd != null) {
				try {
					returnInstance.applyConfig(MainActivity.latestAd.split("/")[1]);
				} catch (Exception e) {
				}
			}
		}
		returnInstance.bindActivity(activity, container, inDialog);
		// An intent extra "width" above 0 sets maxWidth: the display width capped at 728 dp on
		// tablets, or the extra itself on phones.
		int mupWidth = activity.getIntent().getIntExtra("width", 0);
		if (mupWidth > 0) {
			if (MainActivity.screenInches >= 10) {
				returnInstance.maxWidth = Math.min(activity.getWindowManager().getDefaultDisplay().getWidth(), (int)(density * 728));
			} else {
				returnInstance.maxWidth = mupWidth;
			}
		}
		return returnInstance;
	}

	/**
	 * Forced calls always queue a return to step 0. Otherwise a task is queued only when the
	 * current step is not 0, its code differs from codes[0], and it equals match. For example,
	 * with codes {20,2} a banner loading at step 1 queues one, while a banner at step 0 of {2,10}
	 * queues none.
	 */
	private void scheduleRefresh(final int match, boolean force) {
		if (pendingTask != null) {
			pendingTask.stop();
			handler.removeCallbacks(pendingTask);
			pendingTask = null;
		}
		if (activity.isFinishing() || activity.isDestroyed()) return;
		// After this reset stepIndex is always in range, so the stepIndex >= codes.length test
		// below is never true.
		if (stepIndex < 0 || stepIndex >= codes.length)
			stepIndex = 0;
		if (force || (stepIndex != 0 && (stepIndex >= codes.length
				|| codes[stepIndex] != codes[0]) && codes[stepIndex] == match)) {
			// The delay is read from the step current at scheduling time; the task itself always
			// restarts at step 0.
			final int t = stepIndex;
			pendingTask = new ScheduledTask() {
				private boolean stopped;
				@Override
				public void run() {
					if (stopped) {
						return;
					}
					stepIndex = 0;
					runCurrentStep();
				}
				@Override
				public void stop() {
					stopped = true;
				}
			};
			handler.postDelayed(pendingTask, delays[t]);
		}
	}

	/**
	 * Moves on only if the current step's code equals match, so a late failure from another step's
	 * loader is ignored. The next step runs at once, and an index past the end wraps to 0 in
	 * runCurrentStep.
	 */
	private void advanceOnFailure(final int match) {
		if (pendingTask != null) {
			pendingTask.stop();
			handler.removeCallbacks(pendingTask);
			pendingTask = null;
		}
		if (activity.isFinishing() || activity.isDestroyed()) return;
		if (stepIndex < 0 || stepIndex >= codes.length)
			stepIndex = 0;
		if (codes[stepIndex] != match) return;
		++stepIndex;
		runCurrentStep();
	}

	private void bindActivity(Activity activity, ViewGroup container, boolean inDialog) {
		this.activity = activity;
		this.container = container;
		if (container != null) {
			// Black shows until applyBackground replaces it with the placeholder bitmap.
			container.setBackgroundColor(Color.BLACK);
		}
		this.inDialog = inDialog;
	}

	/**
	 * Creates and starts loading a banner; the load result arrives through the listener.
	 */
	private AdView createBannerView() {
		if (adsInitialized == false) {
			adsInitialized = true;
			MobileAds.initialize(activity);
		}
		AdView bannerView = new AdView(activity);
		// Size order: adaptive flag, then full-width flags, then dialog, then fixed sizes from
		// heightPx, and BANNER as the fallback.
		if ((adTypeFlags & AD_BANNER_ADAPTIVE) != 0) {
			bannerView.setAdSize(buildAdaptiveSize());
		} else if ((adTypeFlags & 0x20) != 0 || (adTypeFlags & 0x40) != 0) {
			bannerView.setAdSize(inDialog ? AdSize.BANNER : new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT));
		} else if (inDialog) {
			bannerView.setAdSize(AdSize.BANNER);
		} else if (heightPx > 0 && density > 0) {
			// For example, 168 px at density 3 is 56 dp, below 60, so BANNER is used.
			int heightDp = Math.round(heightPx / density);
			if (MainActivity.screenInches >= 10) {
				bannerView.setAdSize(AdSize.LEADERBOARD);
				// Tablets get LEADERBOARD, and maxWidth is set to the display width capped at 728
				// dp so that showBanner can scale it down.
				maxWidth = Math.min(activity.getWindowManager().getDefaultDisplay().getWidth(), (int)(density * 728));
			} else if (heightDp >= 60) {
				int widthPx = getTargetWidth();
				// A slot at least 60 dp tall and narrower than 468 dp gets BANNER scaled by
				// width/320. For example, 400 dp gives 1.25. Wider slots get FULL_BANNER.
				if (widthPx > 0 && widthPx / density < 468) {
					final float btnScale = (widthPx / density) / 320f;
					bannerView.setAdSize(AdSize.BANNER);
					bannerView.setScaleX(btnScale);
					bannerView.setScaleY(btnScale);
				} else {
					bannerView.setAdSize(AdSize.FULL_BANNER);
				}
			} else {
				bannerView.setAdSize(AdSize.BANNER);
			}
		} else {
			bannerView.setAdSize(AdSize.BANNER);
		}
		// Dialog and normal slots load from separate ad unit IDs.
		bannerView.setAdUnitId(inDialog ? "ca-app-pub-0000000000000000/0000000001" : "ca-app-pub-0000000000000000/0000000002");
		AdListener adListener = new AdListener() {

			@Override
			public void onAdClicked() {
				// Finishing on click applies only when start(true) was used and the activity is a
				// MainActivity.
				if (finishOnClick && activity instanceof MainActivity) activity.finish();
			}

			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				// Moves to the next step only if a banner step is still current.
				advanceOnFailure(BANNER);
				bannerLoaded = false;
			}

			@Override
			public void onAdLoaded() {
				bannerLoaded = true;
				// Without a container the banner loads but is not shown; runCurrentStep shows it
				// later once bannerLoaded is true.
				if (container != null) showBanner();
				scheduleRefresh(BANNER, false);
			}
		};
		bannerView.setAdListener(adListener);
		bannerView.loadAd(adRequest);
		// Recorded when the load is started, not when it succeeds.
		lastLoadTime = SystemClock.uptimeMillis();
		return bannerView;
	}

	/**
	 * Starts a native load of up to five ads. The loader calls the listener once per ad.
	 */
	private void loadNativeAd() {
		if (adsInitialized == false) {
			adsInitialized = true;
			MobileAds.initialize(activity);
		}
		String adUnitId = inDialog ? "ca-app-pub-0000000000000000/0000000003" : "ca-app-pub-0000000000000000/0000000004";
		AdLoader.Builder builder = new AdLoader.Builder(activity, adUnitId);
		NativeAd.OnNativeAdLoadedListener nativeAdListener = new NativeAd.OnNativeAdLoadedListener() {

			@Override
			public void onNativeAdLoaded(NativeAd adObject) {
				// The first ad becomes current with the delay of the step current at arrival as
				// its lifetime. Later ads go to the shared pool and are shown only if the current
				// ad has expired.
				if (currentNative == null) {
					currentNative = new CachedNativeAd(adObject, delays[stepIndex]);
					// With no container, the ad is kept and shown by a later step.
					if (container == null) return;
					if (nativeView == null) inflateNativeView();
				} else {
					nativeAdPool.add(new CachedNativeAd(adObject, delays[stepIndex]));
					if (!currentNative.isExpired() || container == null) return;
					if (nativeView == null) inflateNativeView();
				}
				showNativeAd();
			}
		};
		builder.forNativeAd(nativeAdListener);
		AdListener adListener = new AdListener() {

			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				advanceOnFailure(NATIVE);
			}
		};
		nativeLoader = builder.withAdListener(adListener).build();
		// A batch of five fills the pool so that later refreshes can rotate without a new load.
		nativeLoader.loadAds(adRequest, 5);
	}

	/**
	 * Builds the promo ImageView. Any failure leaves promoImage null, which runCurrentStep treats
	 * as a reason to go back to step 0.
	 */
	private void loadPlaceholder() {
		InputStream is = null;
		try {
			promoImage = new ImageView(activity);
			promoImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
							"market://details?id=com.example.promo")
					);
					// A missing store app is caught and shown as a toast, and the click still
					// finishes MainActivity when finishOnClick is set.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					try {
						activity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(activity, R.string.est_error, Toast.LENGTH_SHORT).show();
					}
					try {
						if (finishOnClick && activity instanceof MainActivity) activity.finish();
					} catch (Exception e) { }
				}
			});
			final BitmapFactory.Options options = new BitmapFactory.Options();
			Resources res = activity.getResources();
			is = res.openRawResource(R.drawable.myad5);
			// Two-pass decode: first read only the bounds, then subsample to the container height.
			// For example, a 400 px image in a 168 px container gives inSampleSize 2. The first
			// pass consumed the stream, so it is reset or reopened.
			if (container.getHeight() > 0) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, options);
				if (!is.markSupported()) {
					is.close();
					is = res.openRawResource(R.drawable.myad5);
				} else
					is.reset();
				options.inSampleSize = Math.max(1, options.outHeight / container.getHeight());
			}
			options.inJustDecodeBounds = false;
			// RGB_565 uses 2 bytes per pixel and has no alpha.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			promoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			promoImage.setBackgroundResource(R.drawable.selector_myad5);
			promoImage.setImageBitmap(BitmapFactory.decodeStream(is, null, options));
		} catch (Throwable e) {
			promoImage = null;
		} finally {
			if (is != null) {
				try { is.close(); } catch (Exception e) { }
			}
		}
	}

	/**
	 * Replaces rewardedAd on success and clears it on failure; showRewarded checks it for null.
	 */
	static void loadRewarded(final Activity activity) {
		initSdk(activity);
		rewardEarned = false;
		RewardedAd.load(activity, "ca-app-pub-0000000000000000/0000000005",
				adRequest, new RewardedAdLoadCallback() {
					@Override
					public void onAdLoaded(RewardedAd ad) {
						rewardedAd = ad;
					}

					@Override
					public void onAdFailedToLoad(LoadAdError error) {
						rewardedAd = null;
					}
				});
	}

	/**
	 * One static flag guards SDK initialisation for banners, native ads and rewarded ads alike.
	 */
	static void initSdk(Context context) {
		if (!adsInitialized) {
			adsInitialized = true;
			MobileAds.initialize(context);
		}
	}

	/**
	 * Removes pooled ads past the isStale age and returns true when the pool is then empty,
	 * meaning a new load is needed.
	 */
	private boolean pruneNativePool() {
		synchronized (nativeAdPool) {
			if (nativeAdPool.size() > 0) {
				for (Iterator<AdBannerManager.CachedNativeAd> it = nativeAdPool.iterator(); it.hasNext();) {
					if (it.next().isStale())
						it.remove();
				}
				return nativeAdPool.size() == 0;
			}
			return true;
		}
	}

	ConnectivityManager connectivityManager;

	/**
	 * The ConnectivityManager is looked up once per instance. No active network counts as offline.
	 */
	private boolean isNetworkConnected(Context context) {
		if (connectivityManager == null)
			connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		if (netInfo != null) {
			return netInfo.isConnected();
		}
		return false;
	}

	/**
	 * Resumes the normal slot with no container, so ads load but are not shown until a container
	 * is bound.
	 */
	private static void showInstance(Activity activity) {
		AdBannerManager adManager = AdBannerManager.getInstance(activity, null, false);
		adManager.resume();
	}

	private static void runInstance(AdBannerManager inst) {
		inst.resume();
	}

	/**
	 * Pending steps are cancelled first so that none runs against destroyed views. The loader is
	 * dropped, so the next native step builds a new one.
	 */
	private void destroyViews() {
		cancelPending();
		if (bannerView != null) {
			bannerView.destroy();
			bannerView = null;
		}
		if (currentNative != null) {
			currentNative.nativeAd.destroy();
			currentNative = null;
		}
		if (nativeView != null) {
			nativeView.destroy();
			nativeView = null;
		}
		nativeLoader = null;
		placeholderLoaded = false;
	}

	/**
	 * Draws the placeholder bitmap as the container background. If it can't be made, the
	 * background is a light grey when the second byte of MainActivity.showLast is 1, and black
	 * otherwise.
	 */
	private void applyBackground() {
		try {
			Bitmap mkt = null;
			Resources res = activity.getResources();
			if (density == 0f) {
				density = res.getDisplayMetrics().density;
				paddingPx = (int)(density * 5);
			}
			mkt = createPlaceholderBitmap(activity, maxWidth, getTargetHeight());
			if (mkt != null && container != null) {
				container.setBackground(new BitmapDrawable(res, mkt));
				return;
			}
		} catch (Throwable th) {}
		if (container != null)
			container.setBackground((MainActivity.showLast & 0xFF00) == 0x100 ?
					new ColorDrawable(0xFFCFCFCF) : new ColorDrawable(Color.BLACK));
	}

	/**
	 * Runs the step at stepIndex, picked by code modulo 100, so 102 acts as a banner. Any
	 * throwable is swallowed, which leaves the cycle where it stopped.
	 */
	private void runCurrentStep() {
		if (stepIndex < 0 || stepIndex >= codes.length)
			stepIndex = 0;
		if (container != null)
			container.setPadding(0, 0, 0, 0);
		try {
			if (codes[stepIndex] % 100 == BANNER) {
				if (bannerView == null) {
					bannerView = createBannerView();
				} else if (!bannerLoaded || SystemClock.uptimeMillis() - lastLoadTime > delays[stepIndex]) {
					bannerView.loadAd(adRequest);
					lastLoadTime = SystemClock.uptimeMillis();
				}
				if (bannerLoaded && container != null) showBanner();
			} else if (codes[stepIndex] % 100 == NATIVE) {
				if (nativeView == null) {
					inflateNativeView();
				}
				// The non-short-circuit | runs pruneNativePool every time. A load is needed when
				// the pool is empty or there is no current ad.
				boolean ensureLoad = pruneNativePool();
				if (ensureLoad | currentNative == null) {
					if (currentNative != null) {
						currentNative.nativeAd.destroy();
						currentNative = null;
					}
					if (nativeLoader == null)
						loadNativeAd();
					else {
						// A loader that was built before is reused for a new batch.
						nativeLoader.loadAds(adRequest, 5);
					}
				} else if (container != null) {
					showNativeAd();
				}
			} else if (codes[stepIndex] % 100 == PLACEHOLDER) {
				if (!placeholderLoaded) {
					placeholderLoaded = true;
					loadPlaceholder();
				}
				if (promoImage != null) {
					showPlaceholderAndSchedule();
				} else {
					// A promo image that could not be built sends the cycle straight back to step
					// 0.
					stepIndex = 0;
					runCurrentStep();
				}
			} else {
				// offline: show the placeholder and retry later; online: move on to the next step
				if (!isNetworkConnected(activity)) {
					if (!placeholderLoaded) {
						placeholderLoaded = true;
						loadPlaceholder();
					}
					if (promoImage != null) {
						showPlaceholderAndSchedule();
					}
					// Offline, this step is rerun every ERROR_DELAY. Once online, the task
					// restarts from step 0 instead.
					if (pendingTask != null) {
						pendingTask.stop();
						handler.removeCallbacks(pendingTask);
						pendingTask = null;
					}
					pendingTask = new ScheduledTask() {
						private boolean stopped;
						@Override
						public void run() {
							if (stopped) return;
							if (isNetworkConnected(activity)) {
								stepIndex = 0;
							}
							runCurrentStep();
						}
						@Override
						public void stop() {
							stopped = true;
						}
					};
					handler.postDelayed(pendingTask, ERROR_DELAY);
					return;
				}
				if (pendingTask != null) {
					pendingTask.stop();
					handler.removeCallbacks(pendingTask);
					pendingTask = null;
				}
				// Online, a step whose code is unknown is skipped after DEFAULT_DELAY through
				// advanceOnFailure, which then runs the next step.
				pendingTask = new ScheduledTask() {
					private boolean stopped;
					@Override
					public void run() {
						if (stopped) return;
						advanceOnFailure(TOO_MANY_REQUEST);
					}
					@Override
					public void stop() {
						stopped = true;
					}
				};
				handler.postDelayed(pendingTask, DEFAULT_DELAY);
			}
		} catch (Throwable th) {
		}
	}

	/**
	 * Cached config is stored as "<yyyyMMddHH>/<config>", or "/-" when there is none. It is
	 * refetched in the background only if isConfigExpired says so for the current hour; otherwise
	 * the cached part is applied at once.
	 */
	private void fetchConfig(final Activity activity) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH");
		final String now = formatter.format(new Date());
		if (MainActivity.latestAd == null || isConfigExpired(MainActivity.latestAd.split("/")[0], now)) {
			configLoading = true;
			AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					try {
						String text = PrefActivity.fetchRemoteText(activity, "/1.0.3.txt");
						// A "-" reply is stored so that the hourly check sees a fresh entry
						// without changing the steps.
						if ("-".equals(text)) {
							MainActivity.latestAd = now + "/-";
							MainActivity.savePreferences(activity);
							return;
						}
						final String fetched = text;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									// Applied on the UI thread. The pending action is posted even
									// when the first code is unchanged, and the cycle restarts at
									// step 0 only when it changed.
									boolean unchanged = applyConfig(fetched);
									MainActivity.latestAd = now + "/" + fetched;
									MainActivity.savePreferences(activity);
									if (pendingAction != null) {
										Runnable r = pendingAction;
										pendingAction = null;
										handler.post(r);
									}
									if (unchanged) return;
									stepIndex = 0;
									runCurrentStep();
								} catch (Exception e) {
									MainActivity.latestAd = now + "/-";
									MainActivity.savePreferences(activity);
								}
							}
						});
					} catch (Exception e) {
						MainActivity.latestAd = now + "/-";
						MainActivity.savePreferences(activity);
					} finally {
						// Cleared on the background thread once the UI work has been queued, not
						// once it has run.
						configLoading = false;
					}
				}
			}, activity);
		} else {
			try {
				applyConfig(MainActivity.latestAd.split("/")[1]);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Parses "code:seconds:code:seconds..." and returns true when the first code stays the same.
	 */
	private boolean parseIntervals(String text) {
		String[] strings = text.split(":");
		boolean unchanged = false;
		// An odd count is rejected and leaves the steps as they were. A non-number throws
		// NumberFormatException to the caller.
		if (strings.length % 2 != 0) return false;
		int[] array = new int[strings.length / 2];
		int[] array2 = new int[strings.length / 2];
		for (int i = 0; i < strings.length; i += 2) {
			array[i / 2] = Integer.parseInt(strings[i]);
			// Seconds become milliseconds. For example, "2:30:10:1" gives codes {2,10} and delays
			// {30000,1000}.
			array2[i / 2] = Integer.parseInt(strings[i + 1]) * 1000;
		}
		// Compared with the old first code before the arrays are replaced.
		if (codes[0] == array[0])
			unchanged = true;
		codes = array;
		delays = array2;
		return unchanged;
	}

	/**
	 * Forced scheduling, so a promo image is followed by a return to step 0 after the step's
	 * delay.
	 */
	private void showPlaceholderAndSchedule() {
		showPlaceholder();
		scheduleRefresh(PLACEHOLDER, true);
	}

	/**
	 * A zero width or height falls back to the display width or to maru_garlelio_height. Bitmaps are
	 * cached per "WxH" through weak references, so a collected one is simply drawn again. Returns
	 * null on failure, and the caller then uses a plain colour.
	 */
	static Bitmap createPlaceholderBitmap(Activity activity, int width, int height) {
		try {
			if (height == 0)
				height = (int)activity.getResources().getDimension(R.dimen.maru_garlelio_height);
			if (width == 0)
				width = activity.getWindowManager().getDefaultDisplay().getWidth();
			WeakReference<Bitmap> ref = placeholderCache.get(width + "x" + height);
			if (ref != null) {
				Bitmap cached = ref.get();
				if (cached != null)
					return cached;
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			canvas.drawColor(0xFF5F5F5F);
			paint.setColor(0xFFA0A0A0);
			final float textSize = activity.getResources().getDimension(R.dimen.maru_row_icon_narrow);
			paint.setTextSize(textSize);
			String EAST = "●      ●      ●      ●";
			// The dots are centred horizontally, with the baseline at (height + textSize)/2 to
			// centre them roughly vertically.
			canvas.drawText(EAST, (width - paint.measureText(EAST)) / 2, (height + textSize) / 2, paint);
			placeholderCache.put(width + "x" + height, new WeakReference<>(bitmap));
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Only the hour digits count within a day. For example, with the same eight leading
	 * characters, old hour 07 and new 09 return true, 09 and 17 return false, and 17 and 18 return
	 * true. Any difference in the first eight characters, or a string shorter than eight, returns
	 * true.
	 */
	static boolean isConfigExpired(String oldCfg, String newCfg) {
		if (oldCfg == null || newCfg == null
				|| oldCfg.length() < 8 || newCfg.length() < 8
				|| !oldCfg.substring(0, 8).equals(newCfg.substring(0, 8))) return true;
		// An old value of only eight characters is read as hour 00.
		if (oldCfg.length() == 8) oldCfg += "00";
		return Integer.parseInt(oldCfg.substring(8)) < 8
				&& Integer.parseInt(newCfg.substring(8)) >= 8
				|| Integer.parseInt(oldCfg.substring(8)) < 18
				&& Integer.parseInt(newCfg.substring(8)) >= 18;
	}

	/**
	 * Sizes the container with sizeContainer and keeps its height as the slot height. On tablets
	 * it also sets the 728 dp width cap.
	 */
	public static final AdBannerManager getBannerForGroup(ViewGroup container, Activity activity) {
		AdBannerManager adManager = AdBannerManager.getInstance(activity, container, false);
		adManager.heightPx = AdBannerManager.sizeContainer(container, activity);
		if (MainActivity.screenInches >= 10) {
			adManager.maxWidth = Math.min(activity.getWindowManager().getDefaultDisplay().getWidth(), (int)(density * 728));
		}
		return adManager;
	}

	/**
	 * Static synchronized, so calls lock on the class. The width comes from the parent's current
	 * width, which is 0 before layout, and the parent must be a ViewGroup.
	 */
	public static final synchronized AdBannerManager getBannerForGroupWithPadding(ViewGroup container, Activity activity, int heightPx) {
		AdBannerManager adManager = AdBannerManager.getInstance(activity, container, false);
		ViewGroup.LayoutParams params = container.getLayoutParams();
		params.width = ((ViewGroup)container.getParent()).getWidth();
		container.setLayoutParams(params);
		adManager.maxWidth = MainActivity.screenInches >= 10 ? Math.min(activity.getWindowManager().getDefaultDisplay().getWidth(), (int)(density * 728)) : params.width;
		adManager.heightPx = heightPx;
		return adManager;
	}

	/**
	 * Format "flags#stepsA#stepsB#ratio#tags…", with flags in hex. Ratio 10 picks stepsA and 0
	 * picks stepsB. Any other ratio picks stepsA when the last digit of uptime is below it; for
	 * example, ratio 3 picks stepsA for digits 0 to 2. Text with no '#' sets flags to 1 and is
	 * read as steps.
	 */
	private boolean applyConfig(String text) {
		boolean unchanged = false;
		String[] parts = text.split("#");
		if (parts.length > 1) {
			adTypeFlags = Integer.parseInt(parts[0], 16);
			if (parts.length >= 4) {
				// Seven or more parts set the three tags separately; five or six set all three to
				// parts[4].
				if (parts.length > 6) {
					sdkTagA = parts[4];
					sdkTagB = parts[5];
					sdkTagC = parts[6];
				} else if (parts.length > 4) {
					sdkTagA = sdkTagB = sdkTagC = parts[4];
				}
				int apply_ratio = 10;
				try {
					apply_ratio = Integer.parseInt(parts[3], 10);
				} catch (Exception e) { }
				text = apply_ratio == 0 ? parts[2] : apply_ratio == 10 ? parts[1]
						: SystemClock.uptimeMillis() % 10 < apply_ratio ? parts[1] : parts[2];
			} else {
				text = parts[2];
			}
		} else {
			adTypeFlags = 1;
		}
		if (parseIntervals(text)) unchanged = true;
		return unchanged;
	}

	/**
	 * Runs only while there is no dialog instance. It builds one with no container; if no normal
	 * instance exists, it queues one as pendingAction. After one second it resumes the dialog
	 * instance, which posts that action.
	 */
	static void preloadInstance(final Activity activity) {
		if (topInstance == null) {
			final AdBannerManager adManager = AdBannerManager.getInstance(activity, null, true);  // top, i.e., dialog
			if (instance == null) {
				adManager.setPendingAction(() -> showInstance(activity));
			}
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(() -> runInstance(adManager), 1000);
		}
	}

	static void clearPlaceholderCache() {
		placeholderCache.clear();
	}

	 /**
	  * Existing params are resized in place; otherwise new params of the container's type are
	  * made. A container that is not a RelativeLayout is cast to LinearLayout. -1 is
	  * RelativeLayout.TRUE for CENTER_IN_PARENT.
	  */
	 private void applyLayoutParams(View view, boolean matchParent, int heightPx) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			params.width = matchParent ? ViewGroup.LayoutParams.MATCH_PARENT : getTargetWidth();
			params.height = heightPx <= 0 ? getTargetHeight() : heightPx;
			view.setLayoutParams(params);
			if (container instanceof RelativeLayout) {
				((RelativeLayout) container).setGravity(Gravity.CENTER);
			} else {
				((LinearLayout) container).setGravity(Gravity.CENTER);
			}
		} else if (container instanceof RelativeLayout) {
			int width = matchParent ? ViewGroup.LayoutParams.MATCH_PARENT : getTargetWidth();
			int height = heightPx <= 0 ? getTargetHeight() : heightPx;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			((RelativeLayout) container).setGravity(Gravity.CENTER);
			view.setLayoutParams(lp);
		} else {
			int width = matchParent ? ViewGroup.LayoutParams.MATCH_PARENT : getTargetWidth();
			int height = heightPx <= 0 ? getTargetHeight() : heightPx;
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
			lp.gravity = Gravity.CENTER;
			((LinearLayout) container).setGravity(Gravity.CENTER);
			view.setLayoutParams(lp);
		}
	}

	/**
	 * Fits the largest 320:50 box in the slot. For example, 1080x168 gives min(3.375, 3.36) =
	 * 3.36, so the box is 1075x168.
	 */
	private void applyPlaceholderLayout(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		Resources res = activity.getResources();
		int viewWidth, viewHeight;
		if (inDialog) {
			viewWidth = res.getDimensionPixelSize(R.dimen.maru_garlelio_minwidth);
			viewHeight = res.getDimensionPixelSize(R.dimen.maru_garlelio_height);
		} else {
			viewWidth = getTargetWidth();
			viewHeight = getTargetHeight();
		}
		final float scale = Math.min(viewWidth / 320f, viewHeight / 50f);
		final int w = (int)(320 * scale), h = (int)(50 * scale);
		if (params != null) {
			params.width = w;
			params.height = h;
			view.setLayoutParams(params);
			if (container instanceof RelativeLayout) {
				((RelativeLayout) container).setGravity(Gravity.CENTER);
			} else {
				((LinearLayout) container).setGravity(Gravity.CENTER);
			}
		} else if (container instanceof RelativeLayout) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			((RelativeLayout) container).setGravity(Gravity.CENTER);
			view.setLayoutParams(lp);
		} else {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
			lp.gravity = Gravity.CENTER;
			((LinearLayout) container).setGravity(Gravity.CENTER);
			view.setLayoutParams(lp);
		}
	}

	/**
	 * Returns false when no ad is loaded, and true once show has been called. The outcome arrives
	 * later through the callbacks.
	 */
	static boolean showRewarded(final Activity activity, final Runnable onRewarded,
								final Runnable onCancelled, final boolean loadNext) {
		if (rewardedAd == null) {
			return false;
		}
		rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdClicked() {}
			@Override
			public void onAdDismissedFullScreenContent() {
				rewardedAd = null;
				// Closing without a reward runs onCancelled if given, starts a new load and shows
				// a toast. After a reward, onRewarded must be non-null, and the next ad loads only
				// if loadNext is set.
				if (!rewardEarned) {
					if (onCancelled != null) onCancelled.run();
					AdBannerManager.loadRewarded(activity);
					Toast.makeText(activity, R.string.cancelled, Toast.LENGTH_SHORT).show();
				} else {
					onRewarded.run();
					if (loadNext) {
						AdBannerManager.loadRewarded(activity);
					}
				}
			}
			@Override
			public void onAdFailedToShowFullScreenContent (AdError error) {
				// A failed show clears the ad and starts a new load without calling either
				// runnable.
				rewardedAd = null;
				AdBannerManager.loadRewarded(activity);
			}
			@Override
			public void onAdImpression() {}
			@Override
			public void onAdShowedFullScreenContent() {}
			});
		rewardedAd.show(activity, new OnUserEarnedRewardListener() {
			@Override
			public void onUserEarnedReward(RewardItem item) {
				rewardEarned = true;
			}
		});
		return true;
	}

	/**
	 * Four characters, or five with a space at index 2, split into two lines of two characters.
	 * For example, "ABCD" and "AB CD" both become "AB" and "CD".
	 */
	private String formatCallToAction(String cta) {
		if (cta == null || cta.length() == 0) return cta;
		if (cta.length() == 4 || (cta.length() == 5 && cta.charAt(2) == ' '))
			return cta.substring(0, 2) + "\n" + cta.substring(cta.length() - 2);
		return cta;
	}

	public void cancelPending() {
		if (pendingTask != null) {
			pendingTask.stop();
			handler.removeCallbacks(pendingTask);
			pendingTask = null;
		}
	}

	/**
	 * Only resets the step; the activity argument is not read.
	 */
	void initState(Activity activity) {
		stepIndex = 0;
	}

	/**
	 * Runs the current step without finish-on-click, then posts any pending action once.
	 */
	public void resume() { start(false); Runnable r = pendingAction; if (r != null) { pendingAction = null; handler.post(r); } }

	/**
	 * Draws the background before the first step so that the slot is not empty while ads load.
	 */
	public void start(boolean forceFinishOnClick) {
		this.finishOnClick = forceFinishOnClick;
		applyBackground();
		runCurrentStep();
	}

	public void setPendingAction(Runnable r) { pendingAction = r; }
}
