/*
 * A settings screen built on PreferenceActivity. It loads the shared static settings held in
 * MainActivity, shows their packed bit fields as list values, and on each change decodes the
 * choice back into those fields, saves them, and flags whichever live viewer named by the "class"
 * extra must reload or refresh. Many changes start a chain of follow-up dialogs, and each step
 * reads paging2 or paging3 bits to pick the next dialog. The "popup" extra names a preference or
 * dialog to open the first time the window gains focus. An ad banner is attached to garleLio on
 * focus gain and dropped on focus loss. Most changes save at once, and onDestroy saves again, so
 * values changed without their own save are persisted there.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import java.net.HttpURLConnection;

import my.maru2.R;

@SuppressLint("NewApi")
public class PrefActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	/**
	 * The home directory preference. Its summary shows MainActivity.homeDir and is updated by
	 * onActivityResult when the directory picker returns a path.
	 */
	Preference defaultPref;
	/**
	 * Switch for the lock screen. onResume sets its checked state from the PIN state on every
	 * resume, so the switch follows that state rather than its own stored value.
	 */
	Preference lockScreenPref;
	/**
	 * The "popup" intent extra: a preference key, or a key prefix such as "dorvitra_fileopt2_",
	 * that onWindowFocusChanged opens once.
	 */
	String popupTarget;
	/**
	 * The "class" intent extra naming the viewer that opened this screen. It is compared as a
	 * plain string to decide which live viewer gets a reload or refresh flag, and it is forwarded
	 * to the option activities.
	 */
	String targetClass;
	/**
	 * Gate for startAd in onWindowFocusChanged: the banner starts on focus gain only while this is
	 * at most 0, and that branch resets it to 0.
	 */
	int adAttempts;
	/**
	 * The brightness seekbar. It is re-synced with the window brightness when focus returns after
	 * a focus loss.
	 */
	SeekbarPreference brightPref;
	/**
	 * Set once popupTarget has been recognised and opened, so later focus gains do not open it
	 * again.
	 */
	private boolean popupHandled;
	/**
	 * Last window focus state. onConfigurationChanged restarts the banner only when this is true.
	 */
	boolean hasFocus;
	/**
	 * Ad container from setuplayout. It is made visible at the end of onCreate's preference setup
	 * and handed to AdBannerManager by startAd.
	 */
	ViewGroup garleLio;
	/**
	 * The current banner. It is cancelled on focus loss, before a new one is fetched, and in
	 * onDestroy.
	 */
	AdBannerManager adView;
	/**
	 * Cleared on focus loss. The next focus gain then re-syncs brightPref. It starts true, so the
	 * first focus gain does not sync.
	 */
	boolean active=true;
	
	/**
	 * Maps paging2 back to the animation name that applyPagingSettings encodes. Each animation
	 * has its own bit per input (tap, drag, arrow, volume): 0x2000/0x10/0x20/0x40 for curl2,
	 * 0x4000/0x80/0x100/0x200 for slide and 0x8000/0x400/0x800/0x1000 for push. The scroll bit
	 * 0x100000 wins over all of them. With only the plain bits 1, 2, 4 and 8 the result is "none";
	 * for example 0x4080 gives "slide".
	 */
	static String animationType(int settings) {
		// With the scroll animation, applyPagingSettings stores only the plain input bits (1, 2,
		// 4, 8) next to 0x100000, so this bit alone identifies scroll. For example, 0x100003 gives
		// "scroll".
		if ((settings&0x100000)!=0) return "scroll";
		// applyPagingSettings sets the bits of only one animation at a time, so the order of these
		// checks matters only for values it would not write.
		if ((settings&0x2000)!=0 || (settings&0x10)!=0 || (settings&0x20)!=0 || (settings&0x40)!=0) return "curl2";
		if ((settings&0x4000)!=0 || (settings&0x80)!=0 || (settings&0x100)!=0 || (settings&0x200)!=0) return "slide";
		if ((settings&0x8000)!=0 || (settings&0x400)!=0 || (settings&0x800)!=0 || (settings&0x1000)!=0) return "push";
		return "none";
	}
	
	/**
	 * Builds the "|"-joined value for the dorvitra_paging2 list from paging2 and leftRight,
	 * always in the order arrow, volume, drag, tap. An input counts as on if any of its four
	 * animation bits is set. The leading "|" is dropped, and no input at all gives "".
	 */
	static String buildPagingValue(int paging2, int paging4) {
		StringBuilder sb=new StringBuilder();
		// Example: paging2=0x4100 (slide arrow plus slide tap) first builds "|arrow|tap" and
		// returns "arrow|tap".
		if ((paging2&4)!=0 || (paging2&0x20)!=0 || (paging2&0x100)!=0 || (paging2&0x800)!=0) sb.append("|arrow");
		if ((paging2&8)!=0 || (paging2&0x40)!=0 || (paging2&0x200)!=0 || (paging2&0x1000)!=0) sb.append("|volume");
		// "&&" binds tighter than "||", so the scroll bit 0x100000 alone is enough for "drag". The
		// other drag bits count only when leftRight has bit 1 or 2. Example: paging2=0x3 with
		// paging4=1 gives "drag|tap", but with paging4=0 it gives just "tap".
		if ((paging2&0x100000)!=0 || ((paging2&2)!=0 || (paging2&0x10)!=0 || (paging2&0x80)!=0 || (paging2&0x400)!=0)
				&& ((paging4&2)!=0 || (paging4&1)!=0))
			sb.append("|drag");
		if ((paging2&1)!=0 || (paging2&0x2000)!=0 || (paging2&0x4000)!=0 || (paging2&0x8000)!=0) sb.append("|tap");
		return sb.length()>0 ? sb.substring(1) : "";
	}
	
	/**
	 * Builds the dorvitra_paging3 value from paging3 (4 arrow, 1 drag, 8 volume, 2 tap) and
	 * leftRight3. It also reads MainActivity.ani2, so the result depends on more
	 * than its arguments.
	 */
	final String buildPaging3Value(int paging3, int paging4) {
		StringBuilder sb=new StringBuilder();
		// Tokens are fixed strings matching the dorvitra_paging3 entries: "4" arrow, "11" drag,
		// "8" volume, "2" tap. applyImagePagingSettings parses them back the same way.
		if ((paging3&4)!=0) sb.append("|4");
		// Drag counts only when leftRight3 holds one of the directions 1, 2 or 4. Example:
		// paging3=5 with leftRight3=4 and an ani2 low byte of 0 gives "4|11". With leftRight3=0 it
		// gives just "4".
		if ((paging3&1)!=0 && ((paging4&2)!=0 || (paging4&1)!=0 || (paging4&4)!=0)) sb.append("|11");
		// A non-zero low byte of ani2 (an image animation) puts the drag token in whatever paging3
		// holds, matching showAniSpeedDialog, which forces drag on for those types.
		if ((MainActivity.ani2&0xff)>0) sb.append("|11");
		if ((paging3&8)!=0) sb.append("|8");
		if ((paging3&2)!=0) sb.append("|2");
		return sb.length()>0 ? sb.substring(1) : "";
	}
	
	/**
	 * Fetches a short text for this app. The URL is the base, then the package name, then postfix.
	 * A status outside 200..299 throws IOException. The body is read with a single read of at most
	 * 256 bytes and decoded with the platform default charset. The connection is disconnected in
	 * the finally block on both success and failure.
	 */
	static String fetchRemoteText(Activity a, String postfix) throws IOException {
		// The system property maru.config.url (a base URL ending in /) replaces the config host.
		String urlString=System.getProperty("maru.config.url", "https://config.example/")+a.getApplicationContext().getPackageName()+postfix;
		HttpURLConnection conn=(HttpURLConnection)new URL(urlString).openConnection();
		try {
			// Only the connect timeout is set, to 5000 ms.
			conn.setConnectTimeout(5000);
			// Integer division turns the status into its hundreds digit. For example, 204/100 is 2
			// and passes, while 404/100 is 4 and throws.
			if (conn.getResponseCode()/100 != 2) throw new IOException("reponse code="+conn.getResponseCode());
			InputStream istream=(InputStream)conn.getContent();
			byte[] bytes=new byte[256];
			int actual=istream.read(bytes);
			istream.close();
			// read returns -1 on an empty body. Math.max turns that into length 0, giving "".
			return new String(bytes, 0, Math.max(actual, 0));
		} finally {
			conn.disconnect();
		}
	}
	
	/**
	 * Image variant of the minimum-size picker. imageMin uses 0..4, but only 0, 2, 3 and 4 are
	 * offered (entries sz[0], sz[2], sz[3], sz[4]). The branches below map the stored value to its
	 * list position; any other value maps to position 0.
	 */
	private void showImageMinSizeDialog(final String title) {
		final String[] sz=getResources().getStringArray(R.array.setminsize);
		// oldVal is taken before the size-1 reset below. So after a reset from 1, picking the
		// first entry (0) still counts as a change, 1 to 0, and sets needsReopen.
		final int oldVal=MainActivity.imageMin;
		int ani;
		// Size 1 has no entry in this list, so it is reset to 0 and saved before the list opens.
		// The toast still shows sz[1], because imageMin changes only after the toast text is built.
		if (oldVal==1) {
			Toast.makeText(this, getString(R.string.filterlimit5).replace("{0}", sz[MainActivity.imageMin]), Toast.LENGTH_SHORT).show();
			MainActivity.imageMin=0;
			MainActivity.savePreferences(PrefActivity.this);
			ani=0;
		}
		else if (oldVal==2) ani=1;
		else if (oldVal==3) ani=2;
		else if (oldVal==4) ani=3;
		else ani=0;
		// Each dialog here is built only while the activity is not finishing, and every follow-up
		// dialog repeats this check before it shows.
		if (!isFinishing()) ShareUtils.createDialogBuilder(PrefActivity.this)
			.setTitle(title+getString(R.string.setminsize_title))
			.setSingleChoiceItems(new String[] { sz[0], sz[2], sz[3], sz[4] }, ani, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The list dialog is dismissed before the follow-up dialog is built, so only one
				// dialog stays on screen.
				AppUtils.dismissQuietly(dialog);
				if (which == 1)
					MainActivity.imageMin = 2;
				else if (which == 2) MainActivity.imageMin=3;
				else if (which == 3) MainActivity.imageMin=4;
				else MainActivity.imageMin=0;
				MainActivity.savePreferences(PrefActivity.this);
				// Only ImageRecycleViewHorizontal is flagged here, and only when the stored size
				// changed and it is the calling viewer.
				if (oldVal!=MainActivity.imageMin && "ImageRecycleViewHorizontal".equals(targetClass)) {
					ImageRecycleViewHorizontal a=ImageRecycleViewHorizontal.instance;
					if (a!=null) a.needsReopen=true;
				}
				// Bits 8..15 of statusBar hold where the status line is drawn. The old byte
				// is kept so the buttons below reopen the view only on a real change.
				final int oldSets=MainActivity.statusBar&0xff00;
				// A second dialog asks where the status line goes. "At status" stores 0x100 in
				// bits 8..15 and "every page" clears them. Their reopen checks differ: at status
				// reopens only from 0, every page only from 0x100. So an old value of 0x1100
				// changed to every page is cleared without a reopen.
				if (!isFinishing()) ShareUtils.createDialogBuilder(PrefActivity.this)
					.setTitle(title+getString(R.string.pageopt))
					.setMessage(R.string.ani_desc_limit3)
					.setPositiveButton(R.string.atstatus, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clears the byte first, so a stored 0x1100 becomes 0x100; the reopen check
						// looks only for a previous value of 0.
						MainActivity.statusBar&=0xffff00ff;
						MainActivity.statusBar|=0x100;
						MainActivity.savePreferences(PrefActivity.this);
						if (oldSets==0) {
							ImageRecycleViewHorizontal a=ImageRecycleViewHorizontal.instance;
							if (a!=null) a.needsReopen=true;
						}
					}
				})
					.setNegativeButton(R.string.everypage, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.statusBar&=0xffff00ff;
						MainActivity.savePreferences(PrefActivity.this);
						if (oldSets==0x100) {
							ImageRecycleViewHorizontal a=ImageRecycleViewHorizontal.instance;
							if (a!=null) a.needsReopen=true;
						}
					}
				}).show();
			}
		})
			.setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
			}
		}).show();
	}
	/**
	 * Used for animation type 255, which allows only size 1. It forces imageMin to 1 and saves
	 * without asking, then shows a guide. OK sets resumeSlideshow on a live
	 * ImageRecycleViewActivity whatever targetClass is.
	 */
	private void showImageMinSizeGuide(final String title) {
		MainActivity.imageMin=1;
		MainActivity.savePreferences(PrefActivity.this);
		if (!isFinishing()) ShareUtils.createDialogBuilder(PrefActivity.this)
			.setTitle(title+getString(R.string.guide))
			.setMessage(R.string.ani_desc_limit4)
			.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ImageRecycleViewActivity a=ImageRecycleViewActivity.instance;
				if (a!=null) a.resumeSlideshow=true;
			}
		}).show();
	}
	/**
	 * Picker for animation type 1. It offers sizes 1, 3 and 4 (sz[1], sz[3], sz[4]) at positions
	 * 0, 1 and 2. Stored 3 preselects 1 and stored 4 preselects 2. Stored 1, or a value outside
	 * 0..4, preselects 0.
	 */
	private void showTextMinSizeDialog(final String title) {
		final String[] sz=getResources().getStringArray(R.array.setminsize);
		final int oldVal=MainActivity.imageMin;
		int ani=0;
		// Sizes 0 and 2 are not offered here, so they are replaced by 3 and saved, and position 1
		// is preselected. The toast names the old size because imageMin changes after the toast
		// text is built.
		if (oldVal==0 || oldVal==2) {
			Toast.makeText(this, getString(R.string.limit).replace("{0}", sz[MainActivity.imageMin]), Toast.LENGTH_SHORT).show();
			ani=1;
			MainActivity.imageMin=3;
			MainActivity.savePreferences(PrefActivity.this);
		}
		else if (oldVal==3) ani=1;
		else if (oldVal==4) ani=2;
		if (!isFinishing()) ShareUtils.createDialogBuilder(PrefActivity.this)
			.setTitle(title+getString(R.string.setminsize_title))
			.setSingleChoiceItems(new String[] { sz[1], sz[3], sz[4] }, ani, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
				// Positions map back as 1→3 and 2→4, and anything else to 1. Example: picking the
				// last entry stores 4.
				if (which == 1)
					MainActivity.imageMin = 3;
				else if (which == 2) MainActivity.imageMin=4;
				else MainActivity.imageMin=1;
				MainActivity.savePreferences(PrefActivity.this);
				// Only ImageRecycleViewActivity is flagged, and only when it is the calling viewer
				// and the size changed from the value read on entry.
				if (oldVal!=MainActivity.imageMin && "ImageRecycleViewActivity".equals(targetClass)) {
					ImageRecycleViewActivity a=ImageRecycleViewActivity.instance;
					if (a!=null) a.resumeSlideshow=true;
				}
				// Unlike the image variant, this dialog has three choices: at status (0x100),
				// every page (0) and no line (0x1100). Each one flags a resume only when its new
				// byte differs from oldSets.
				final int oldSets=MainActivity.statusBar&0xff00;
				if (!isFinishing()) ShareUtils.createDialogBuilder(PrefActivity.this)
					.setTitle(title+getString(R.string.pageopt))
					.setMessage(R.string.ani_desc_limit)
					.setNeutralButton(R.string.atstatus, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.statusBar&=0xffff00ff;
						MainActivity.statusBar|=0x100;
						MainActivity.savePreferences(PrefActivity.this);
						if (oldSets!=0x100) {
							ImageRecycleViewActivity a=ImageRecycleViewActivity.instance;
							if (a!=null) a.resumeSlideshow=true;
						}
					}
				})
					.setNegativeButton(R.string.everypage, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.statusBar&=0xffff00ff;
						MainActivity.savePreferences(PrefActivity.this);
						if (oldSets!=0) {
							ImageRecycleViewActivity a=ImageRecycleViewActivity.instance;
							if (a!=null) a.resumeSlideshow=true;
						}
					}
				})
					.setPositiveButton(R.string.noline, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.statusBar&=0xffff00ff;
						MainActivity.statusBar|=0x1100;
						MainActivity.savePreferences(PrefActivity.this);
						if (oldSets!=0x1100) {
							ImageRecycleViewActivity a=ImageRecycleViewActivity.instance;
							if (a!=null) a.resumeSlideshow=true;
						}
					}
				}).show();
			}
		})
			.setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
			}
		}).show();
	}
	
	/**
	 * MainActivity.latestVer holds "yyyyMMdd/version". The version part is returned only when the
	 * date part equals today's local date, so one check result is reused for the rest of that day.
	 * Otherwise the result is null and onCreate starts a background check. The value must contain
	 * '/', because substring(0, -1) throws.
	 */
	private String getTodayValue() {
		if (MainActivity.latestVer==null) return null;
		int pos=MainActivity.latestVer.indexOf('/');
		String date=MainActivity.latestVer.substring(0,pos);
		String latestVersion=MainActivity.latestVer.substring(pos+1);
		// The format uses the default time zone, so "today" follows the device clock.
		String today=new SimpleDateFormat("yyyyMMdd").format(new Date());
		if (date.equals(today)) return latestVersion;
		return null;
	}
	
	/**
	 * flag is the page animation type chosen in dorvitra_ani2 (1, 2 or 255), passed through
	 * showAniSpeedDialog and PagingOptionClickListener. Any other value shows nothing. The extra
	 * question is asked only when image tap paging (2) or volume paging (8) is on.
	 */
	final void showSizeConfirmDialog(final String title, final int flag) {
		if (flag==1) {
			// With neither image tap paging (2) nor volume paging (8), there is nothing to ask, so
			// the size picker opens directly.
			if ((MainActivity.paging3&2)==0 && (MainActivity.paging3&8)==0) {
				showTextMinSizeDialog(title);
				return;
			}
			// "No" clears the bits 8..15 of showStartEnd, and the button labelled with the option
			// sets 0x100. Both then go on to the text-style size picker.
			if (!isFinishing()) ShareUtils.createDialogBuilder(PrefActivity.this)
				.setTitle(title+getString(R.string.linearmove))
				.setMessage(getString(R.string.linearmove_desc))
				.setPositiveButton(R.string.noo, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Bits 8..15 of showStartEnd. The change is not saved here but by the next
					// savePreferences call, at the latest in onDestroy.
					MainActivity.showStartEnd&=0xffff00ff;
					showTextMinSizeDialog(title);
				}
			})
				.setNegativeButton(R.string.linearmove, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.showStartEnd|=0x100;
					showTextMinSizeDialog(title);
				}
			}).show();
		}
		else if (flag==2) {
			if ((MainActivity.paging3&2)==0 && (MainActivity.paging3&8)==0) {
				showImageMinSizeDialog(title);
				return;
			}
			// Same question as above for type 2, kept in bits 16..23 of showStartEnd. Both answers
			// then open the image size picker.
			if (!isFinishing()) ShareUtils.createDialogBuilder(PrefActivity.this)
				.setTitle(title+getString(R.string.duplicate))
				.setMessage(getString(R.string.duplicate_desc2))
				.setPositiveButton(R.string.noo, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Bits 16..23 of showStartEnd carry this choice, with 0x10000 meaning on.
					MainActivity.showStartEnd&=0xff00ffff;
					showImageMinSizeDialog(title);
				}
			})
				.setNegativeButton(R.string.duplicate, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.showStartEnd|=0x10000;
					showImageMinSizeDialog(title);
				}
			}).show();
		}
		else if (flag==255) {
			if ((MainActivity.paging3&2)==0 && (MainActivity.paging3&8)==0) {
				showImageMinSizeGuide(title);
				return;
			}
			// Type 255 asks the same duplicate question with its own message, then goes to the
			// size-1 guide instead of a picker.
			if (!isFinishing()) ShareUtils.createDialogBuilder(PrefActivity.this)
				.setTitle(title+getString(R.string.duplicate))
				.setMessage(getString(R.string.duplicate_desc))
				.setPositiveButton(R.string.noo, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.showStartEnd&=0xff00ffff;
					showImageMinSizeGuide(title);
				}
			})
				.setNegativeButton(R.string.duplicate, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.showStartEnd|=0x10000;
					showImageMinSizeGuide(title);
				}
			}).show();
		}
	}
	
	/**
	 * Bits 16..23 of statusBar hold 0, 0x10000 or 0x20000. Each button clears the byte first,
	 * and TextRecycleViewActivity is locked only when the stored value actually changes.
	 */
	private void showPageOptionDialog() {
		// oldSets is read when the dialog opens. Example: stored 0x10000 and "no line" pressed
		// gives 0x20000, which differs, so a live TextRecycleViewActivity is locked.
		final int oldSets=MainActivity.statusBar&0xff0000;
		if (!isFinishing()) ShareUtils.createDialogBuilder(this)
			.setTitle(R.string.pageopt)
			.setMessage(R.string.ani_desc_limit2)
			.setNeutralButton(R.string.atstatus, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.statusBar&=0xff00ffff;
				MainActivity.statusBar|=0x10000;
				MainActivity.savePreferences(PrefActivity.this);
				if (oldSets!=0x10000) {
					TextRecycleViewActivity a=TextRecycleViewActivity.instance;
					if (a!=null) a.locked=true;
				}
			}
		})
			.setPositiveButton(R.string.noline, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.statusBar&=0xff00ffff;
				MainActivity.statusBar|=0x20000;
				MainActivity.savePreferences(PrefActivity.this);
				if (oldSets!=0x20000) {
					TextRecycleViewActivity a=TextRecycleViewActivity.instance;
					if (a!=null) a.locked=true;
				}
			}
		})
			.setNegativeButton(R.string.everypage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.statusBar&=0xff00ffff;
				MainActivity.savePreferences(PrefActivity.this);
				if (oldSets!=0) {
					TextRecycleViewActivity a=TextRecycleViewActivity.instance;
					if (a!=null) a.locked=true;
				}
			}
		})
			.show();
	}
	/**
	 * The bars of the live viewers are refreshed first. Bits 8..15 of arrowType hold the chosen
	 * list position: 0 for normal, 1 for reversed. Both choosing and cancelling continue to the
	 * volume dialog when image volume paging (8) is on.
	 */
	private void showArrowDirectionDialog() {
		// The bars are refreshed before the choice is made, so live viewers show arrow paging at
		// once.
		if (TextViewActivity.instance!=null) TextViewActivity.instance.textView.adjustTopBar(true);
		if (ImageViewActivity.instance!=null) ImageViewActivity.instance.viewer.updateSeekBar(true);
		final String[] items=new String[] { getString(R.string.arrownormal), getString(R.string.arrowreverse) };
		// keeps every bit except the direction byte
		final int oldSets=MainActivity.arrowType&~0xff00;
		final int sel=(MainActivity.arrowType>>8)&0xff;
		if (!isFinishing()) ShareUtils.createDialogBuilder(this)
			.setTitle(R.string.arrowdirect)
			.setSingleChoiceItems(items, sel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The list position goes into bits 8..15. Example: position 1 with other bits 0x3
				// gives 0x103. Nothing is saved here; the next savePreferences call stores it, at
				// the latest in onDestroy.
				MainActivity.arrowType=oldSets|(which<<8);
				AppUtils.dismissQuietly(dialog);
				if ((MainActivity.paging3&8)!=0) showVolumeWayDialog();
			}
		})
			.setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
				if ((MainActivity.paging3&8)!=0) showVolumeWayDialog();
			}
		})
			.show();
	}
	/**
	 * leftRight 1 means left-right and 2 means up-down; any other stored value preselects
	 * left-right. Both buttons continue to the volume dialog when andThenKeyVolume is set.
	 */
	private void showDragDirectionDialog(final boolean andThenKeyVolume) {
		final String[] items=new String[2];
		items[0]=getString(R.string.drageleftright);
		items[1]=getString(R.string.drageupdown);
		if (!isFinishing()) ShareUtils.createDialogBuilder(this)
			.setTitle(R.string.dragdirect)
			.setSingleChoiceItems(items, MainActivity.leftRight==2 ? 1 : 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
				// Only positions 0 and 1 are written, and leftRight is not saved here.
				if (which == 0)
					MainActivity.leftRight = 1;
				else if (which == 1)
					MainActivity.leftRight = 2;
				if (andThenKeyVolume) showVolumeWayDialog();
			}
		})
			.setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
				if (andThenKeyVolume) showVolumeWayDialog();
			}
		})
			.show();
	}
	/**
	 * leftRight3 stores 1 for left-right, 4 for right-left and 2 for up-down, which
	 * differs from the list positions 0, 1 and 2. Cancel ends the chain here; choosing continues
	 * with showMoveInImageDialog.
	 */
	private void showDragDirectionDialog3() {
		final String[] items=new String[3];
		items[0]=getString(R.string.drageleftright);
		items[1]=getString(R.string.dragerightleft);
		items[2]=getString(R.string.drageupdown);
		int sel=0;
		if (MainActivity.leftRight3==4) sel=1;
		else if (MainActivity.leftRight3==2) sel=2;
		if (!isFinishing()) ShareUtils.createDialogBuilder(this)
			.setTitle(R.string.dragdirect)
			.setSingleChoiceItems(items, sel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Positions map to the stored codes 0→1, 1→4 and 2→2. The value is not saved here.
				if (which == 0)
					MainActivity.leftRight3 = 1;
				else if (which == 1)
					MainActivity.leftRight3 = 4;
				else if (which == 2)
					MainActivity.leftRight3 = 2;
				AppUtils.dismissQuietly(dialog);
				showMoveInImageDialog();
			}
		})
			.setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
			}
		})
			.show();
	}
	/**
	 * Sets moveInImage, which holds the list position itself (0..3) and is also the preselection.
	 * Choosing or cancelling goes on to the arrow dialog when arrow paging (4) is on, otherwise to
	 * the volume dialog when volume paging (8) is on. The value is not saved here.
	 */
	private void showMoveInImageDialog() {
		final String[] items=new String[4];
		items[0]=getString(R.string.fastmoveinimage);
		items[1]=getString(R.string.draginimage);
		items[2]=getString(R.string.draginimage2);
		items[3]=getString(R.string.draginimage3);
		if (!isFinishing()) ShareUtils.createDialogBuilder(this)
			.setTitle(R.string.moveinimage)
			.setSingleChoiceItems(items, MainActivity.moveInImage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.moveInImage=which;
				AppUtils.dismissQuietly(dialog);
				if ((MainActivity.paging3&4)!=0) showArrowDirectionDialog();
				else if ((MainActivity.paging3&8)!=0) showVolumeWayDialog();
			}
		})
			.setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
				if ((MainActivity.paging3&4)!=0) showArrowDirectionDialog();
				else if ((MainActivity.paging3&8)!=0) showVolumeWayDialog();
			}
		})
			.show();
	}
	/**
	 * Bits 8..15 of menuButton hold the menu type; bits 16..23 hold the menu position.
	 */
	private void showMenuTypeDialog() {
		if (!isFinishing()) {
			int sel=(MainActivity.menuButton>>8)&0xff;
			// the list shows types 1 and 2 swapped
			if (sel==1) sel=2;
			else if (sel==2) sel=1;
			ShareUtils.createDialogBuilder(this)
			.setTitle(R.string.menutype)
			.setSingleChoiceItems(R.array.menutype, sel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppUtils.dismissQuietly(dialog);
					// The list position is swapped back before storing. Example: position 1 gives
					// which=2, stored as 0x200 in bits 8..15.
					if (which==1) which=2;
					else if (which==2) which=1;
					MainActivity.menuButton=(MainActivity.menuButton&0xffff00ff)|(which<<8);
					MainActivity.savePreferences(PrefActivity.this);
					// Stored types 0 and 2 have a position setting as well, so a second list opens
					// for bits 16..23.
					if (which==0 || which==2) {
						ShareUtils.createDialogBuilder(PrefActivity.this)
						.setTitle(R.string.menupos)
						.setSingleChoiceItems(R.array.menupos, MainActivity.menuButton>>16&0xff, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AppUtils.dismissQuietly(dialog);
								MainActivity.menuButton=(MainActivity.menuButton&0xff00ffff)|(which<<16);
								MainActivity.savePreferences(PrefActivity.this);
							}
						})
						.setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AppUtils.dismissQuietly(dialog);
							}
						})
						.show();
					}
				}
			})
			.setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppUtils.dismissQuietly(dialog);
				}
			})
			.show();
		}
	}
	/**
	 * In keyFlags, bit 0x40000000 means one-side and bit 0x1000000 means reversed. The two are
	 * kept exclusive, and one-side is checked first when preselecting.
	 */
	final void showVolumeWayDialog() {
		final String[] items=new String[3];
		items[0]=getString(R.string.volupdown);
		items[1]=getString(R.string.voldownup);
		items[2]=getString(R.string.oneside);
		if (!isFinishing()) {
			// One-side is tested first, so a value with both bits set preselects position 2.
			int sel=(MainActivity.keyFlags&0x40000000)!=0 ? 2 : (MainActivity.keyFlags&0x1000000)!=0 ? 1 : 0;
			ShareUtils.createDialogBuilder(this)
			.setTitle(R.string.volway)
			.setSingleChoiceItems(items, sel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 0xfeffffff clears the reversed bit 0x1000000 and 0xbfffffff clears the
					// one-side bit 0x40000000. Each choice clears the other bit, and position 0
					// clears both.
					if (which==2) MainActivity.keyFlags=(MainActivity.keyFlags&0xfeffffff)|0x40000000;
					else if (which==1) MainActivity.keyFlags=(MainActivity.keyFlags&0xbfffffff)|0x1000000;
					else MainActivity.keyFlags=(MainActivity.keyFlags&0xfeffffff)&0xbfffffff;
					AppUtils.dismissQuietly(dialog);
					MainActivity.savePreferences(PrefActivity.this);
					// The sensitivity question follows both a choice and a cancel. "Sensitivity"
					// clears bit 0x2000 and "no sensitivity" sets it. Neither button saves; the
					// change is stored by a later savePreferences.
					if (!isFinishing()) ShareUtils.createDialogBuilder(PrefActivity.this)
					.setTitle(R.string.volumesense)
					.setMessage(R.string.volumesense_desc)
					.setNeutralButton(R.string.sensitivity, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.keyFlags&=0xffffdfff;
						}
					})
						.setPositiveButton(R.string.nosensitivity, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.keyFlags|=0x2000;
						}
					}).show();
				}
			})
				.setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppUtils.dismissQuietly(dialog);
					if (!isFinishing()) ShareUtils.createDialogBuilder(PrefActivity.this)
					.setTitle(R.string.volumesense)
					.setMessage(R.string.volumesense_desc)
					.setNeutralButton(R.string.sensitivity, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.keyFlags&=0xffffdfff;
						}
					})
						.setPositiveButton(R.string.nosensitivity, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.keyFlags|=0x2000;
						}
					}).show();
				}
			}).show();
		}
	}
	/**
	 * Rebuilds paging2 from scratch out of the chosen inputs and the animation; only the
	 * scroll bit 0x100000 comes from the animation alone. textAnimationFlags bit 0x100 ends up set
	 * when any input uses curl2. horz is true when the input set changed (dorvitra_paging2) and
	 * false when the animation changed (dorvitra_ani). It selects which follow-up dialogs run.
	 */
	private void applyPagingSettings(String newSets, String ani, boolean horz) {
		// vert records whether scroll was on before the rebuild, so a switch into or out of scroll
		// can be detected afterwards.
		boolean vert = (MainActivity.paging2 & 0x100000) != 0;
		if ("scroll".equals(ani))
			MainActivity.paging2 = 0x100000;
		else
			MainActivity.paging2 = 0;
		// The curl2 flag is cleared first and set again for each input that uses curl2.
		MainActivity.textAnimationFlags &= ~0x100;
		boolean hasTap=false, hasDrag=false, hasKey=false;
		// An empty newSets splits into one empty token that matches no input, so paging2 ends as 0
		// or 0x100000.
		for (String str : newSets.split("\\|")) {
			if ("tap".equals(str)) {
				if ("curl2".equals(ani)) {
					MainActivity.paging2 |= 0x2000;
					MainActivity.textAnimationFlags |= 0x100;
				}
				else if ("slide".equals(ani))
					MainActivity.paging2 |= 0x4000;
				else if ("push".equals(ani))
					MainActivity.paging2 |= 0x8000;
				else
					MainActivity.paging2 |= 1;
				hasTap=true;
			} else if ("drag".equals(str)) {
				if ("curl2".equals(ani)) {
					MainActivity.paging2 |= 0x10;
					MainActivity.textAnimationFlags |= 0x100;
				}
				else if ("slide".equals(ani))
					MainActivity.paging2 |= 0x80;
				else if ("push".equals(ani))
					MainActivity.paging2 |= 0x400;
				else
					MainActivity.paging2 |= 2;
				hasDrag=true;
			} else if ("arrow".equals(str)) {
				if ("curl2".equals(ani)) {
					MainActivity.paging2 |= 0x20;
					MainActivity.textAnimationFlags |= 0x100;
				}
				else if ("slide".equals(ani))
					MainActivity.paging2 |= 0x100;
				else if ("push".equals(ani))
					MainActivity.paging2 |= 0x800;
				else
					MainActivity.paging2 |= 4;
				// The bars are refreshed as soon as arrow paging is included.
				if (TextViewActivity.instance!=null) TextViewActivity.instance.textView.adjustTopBar(true);
				if (ImageViewActivity.instance!=null) ImageViewActivity.instance.viewer.updateSeekBar(true);
			} else if ("volume".equals(str)) {
				if ("curl2".equals(ani)) {
					MainActivity.paging2 |= 0x40;
					MainActivity.textAnimationFlags |= 0x100;
				}
				else if ("slide".equals(ani))
					MainActivity.paging2 |= 0x200;
				else if ("push".equals(ani))
					MainActivity.paging2 |= 0x1000;
				else
					MainActivity.paging2 |= 8;
				hasKey=true;
			}
		}
		// Switching scroll on or off changes the layout. TextRecycleViewActivity is locked if it
		// is the caller; otherwise a live TextViewActivity gets showingHelp.
		if (vert != ((MainActivity.paging2&0x100000)!=0)) {
			if ("TextRecycleViewActivity".equals(targetClass)) {
				if (TextRecycleViewActivity.instance!=null) TextRecycleViewActivity.instance.locked=true;
			}
			else if (TextViewActivity.instance!=null)
				TextViewActivity.instance.showingHelp=true;
		}
		if (horz) {
			// Scroll needs drag. Example: "tap" with scroll gives 0x100001 and hasDrag false, so
			// the warning shows. Its reconf reopens the list with buildPagingValue(0x100001) =
			// "drag|tap", because the scroll bit alone counts as drag.
			if ((MainActivity.paging2&0x100000)!=0) {
				AlertDialog.Builder d;
				if (!isFinishing() && !hasDrag) {
					d=ShareUtils.createDialogBuilder(this)
					.setTitle(R.string.warning)
					.setMessage(R.string.notexcludedrag2)
					.setPositiveButton(R.string.reconf, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final MultiSelectListPreference paging2=(MultiSelectListPreference)findPreference("dorvitra_paging2" );
							paging2.setValue(buildPagingValue(MainActivity.paging2, MainActivity.leftRight));
							paging2.show();
						}
					});
				}
				else if (hasTap) {
					if (isFinishing()) return;
					d=ShareUtils.createDialogBuilder(this)
					.setTitle(R.string.tabsetup)
					.setMessage(R.string.ani_paging_tap_guide)
					.setPositiveButton(R.string.ook, new TapGuideClickListener(this, hasDrag, hasKey));
				}
				else if (!hasDrag) {
					if (hasKey) showVolumeWayDialog();
					return;
				}
				else {
					if (isFinishing()) return;
					final boolean withKey=hasKey;
					d=ShareUtils.createDialogBuilder(this)
					.setTitle(R.string.dragdirect)
					.setMessage(R.string.ani_paging_drag_guide)
					.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppUtils.dismissQuietly(dialog);
							if (withKey) showVolumeWayDialog();
						}
					});
				}
				d.show();
			}
			else if (!hasTap) {
				if (hasDrag) showDragDirectionDialog(hasKey);
				else if (hasKey) showVolumeWayDialog();
			}
			else {
				// Tap-side positions map to oneWayMode as 0→0, 1→3, 2→2, 3→4 and 4→1; the
				// preselection below uses the reverse mapping.
				final String[] items=new String[5];
				items[0] = getString(R.string.bothside);
				items[1] = getString(R.string.bothside5);
				items[2] = getString(R.string.bothside2);
				items[3] = getString(R.string.bothside4);
				items[4] = getString(R.string.oneside);
				int temp=0;
				if (MainActivity.oneWayMode==1) temp=4;
				else if (MainActivity.oneWayMode==4) temp=3;
				else if (MainActivity.oneWayMode==2) temp=2;
				else if (MainActivity.oneWayMode==3) temp=1;
				if (isFinishing()) return;
				// Copies of the flags for the anonymous listeners, which need effectively final
				// values.
				final boolean withDrag=hasDrag, withKey=hasKey;
				AlertDialog.Builder d=ShareUtils.createDialogBuilder(this)
				.setTitle(R.string.tabsetup)
				.setSingleChoiceItems(items, temp, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 1)
							MainActivity.oneWayMode = 3;
						else if (which == 2)
							MainActivity.oneWayMode = 2;
						else if (which == 3)
							MainActivity.oneWayMode = 4;
						else if (which == 4)
							MainActivity.oneWayMode = 1;
						else
							MainActivity.oneWayMode = 0;
						AppUtils.dismissQuietly(dialog);
						// Choosing and cancelling both continue the same chain, so a cancel keeps
						// the current tap mode and still asks the next question.
						if (withDrag) showDragDirectionDialog(withKey);
						else if (withKey) showVolumeWayDialog();
					}
				})
					.setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
						if (withDrag) showDragDirectionDialog(withKey);
						else if (withKey) showVolumeWayDialog();
					}
				});
				d.show();
			}
		}
		else {	// vertical
			// Without any curl2 input there is no speed to set. The next dialog depends only on
			// whether scroll was chosen.
			if ((MainActivity.textAnimationFlags & 0x100)==0) {
				if ("scroll".equals(ani))
					showPagingMultiDialog();
				else
					showTextScrollDialog();
			}
			else if (isFinishing()) {
				// While finishing, no dialog is shown, but the live text view still resets its
				// animation to match the new flags.
				if (TextViewActivity.instance!=null && TextViewActivity.instance.textView!=null) TextViewActivity.instance.textView.resetAnimation();
			}
			else {
				// Speed bits: 0x200 preselects position 1 and 0x400 position 2. If neither is set,
				// position 0 is preselected.
				int temp=0;
				if ((MainActivity.textAnimationFlags & 0x200)!=0) temp=1;
				else if ((MainActivity.textAnimationFlags & 0x400)!=0) temp=2;
				final boolean isScroll="scroll".equals(ani);
				AlertDialog.Builder d=ShareUtils.createDialogBuilder(this)
				.setTitle(R.string.speed2)
				.setSingleChoiceItems(R.array.anispeed, temp, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
						// Each position leaves at most one of the two speed bits set. Example:
						// position 2 clears 0x200 and sets 0x400.
						if (which == 0) {
							MainActivity.textAnimationFlags&=~0x200;
							MainActivity.textAnimationFlags&=~0x400;
						} else if (which == 1) {
							MainActivity.textAnimationFlags|=0x200;
							MainActivity.textAnimationFlags&=~0x400;
						} else if (which == 2) {
							MainActivity.textAnimationFlags&=~0x200;
							MainActivity.textAnimationFlags|=0x400;
						}
						MainActivity.savePreferences(PrefActivity.this);
						if (TextViewActivity.instance!=null && TextViewActivity.instance.textView!=null) TextViewActivity.instance.textView.resetAnimation();
						// After the speed, scroll goes to the paging input dialog and the other
						// animations to the text scroll mode dialog.
						if (isScroll) showPagingMultiDialog();
						else showTextScrollDialog();
					}
				})
					.setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
					}
				});
				d.show();
			}
		}
	}
	/**
	 * Rebuilds paging3 from the dorvitra_paging3 value: "2" tap, "4" arrow, "8" volume,
	 * "11" or "12" drag (bit 1). Unknown tokens are ignored.
	 */
	private void applyImagePagingSettings(String newSets) {
		MainActivity.paging3=0;
		for (String str : newSets.split("\\|")) {
			if ("2".equals(str))
				MainActivity.paging3 |= 2;
			else if ("4".equals(str))
				MainActivity.paging3 |= 4;
			else if ("8".equals(str))
				MainActivity.paging3 |= 8;
			else if ("11".equals(str) || "12".equals(str))
				MainActivity.paging3 |= 1;
		}
		AlertDialog.Builder d;
		// A non-zero low byte of ani2 marks an image animation type, which needs drag. Without it,
		// a warning offers to reopen the list, preset with buildPaging3Value of the new paging3.
		if ((MainActivity.ani2&0xff)>0) {
			if (!isFinishing() && (MainActivity.paging3&1)==0) {
				d=ShareUtils.createDialogBuilder(this)
				.setTitle(R.string.warning)
				.setMessage(R.string.notexcludedrag3)
				.setPositiveButton(R.string.reconf, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final MultiSelectListPreference paging3=(MultiSelectListPreference)findPreference("dorvitra_paging3" );
						paging3.setValue(buildPaging3Value(MainActivity.paging3, MainActivity.leftRight3));
						paging3.show();
					}
				});
			}
			else {
				String desc;
				String desc2;
				// For type 2, pageGravity decides the direction: 2 is right-to-left and any other
				// low byte is treated as 1. The {1} and {2} page names are swapped to match the
				// direction.
				if ((MainActivity.ani2&0xff)==2) {
					byte gravity=(byte)MainActivity.pageGravity;
					if (gravity!=1 && gravity!=2) gravity=1;
					if (gravity==2) {
						desc=getString(R.string.ani_paging_tap_guide3).replace("{0}", getString(R.string.right_left)).replace("{1}", getString(R.string.nextpage)).replace("{2}", getString(R.string.prevpage));
						desc2=getString(R.string.ani_paging_drag_guide3).replace("{0}", getString(R.string.right_left)).replace("{1}", getString(R.string.nextpage)).replace("{2}", getString(R.string.prevpage));
					}
					else {
						desc=getString(R.string.ani_paging_tap_guide3).replace("{0}", getString(R.string.left_right)).replace("{1}", getString(R.string.prevpage)).replace("{2}", getString(R.string.nextpage));
						desc2=getString(R.string.ani_paging_drag_guide3).replace("{0}", getString(R.string.left_right)).replace("{1}", getString(R.string.prevpage)).replace("{2}", getString(R.string.nextpage));
					}
				}
				else if ((MainActivity.ani2&0xff)==255) {
					desc=getString(R.string.ani_paging_tap_guide2);
					desc2=getString(R.string.ani_paging_drag_guide2);
				}
				else {
					desc=getString(R.string.ani_paging_tap_guide);
					desc2=getString(R.string.ani_paging_drag_guide);
				}
				// With tap, the tap guide shows first. Its OK shows the drag guide when drag is
				// on, and that guide's OK opens the volume dialog when volume is on.
				if ((MainActivity.paging3&2)!=0) {
					if (isFinishing()) return;
					final String dragDesc=desc2;
					d=ShareUtils.createDialogBuilder(this)
					.setTitle(R.string.tabsetup)
					.setMessage(desc)
					.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppUtils.dismissQuietly(dialog);
							if ((MainActivity.paging3&1)!=0) {
								ShareUtils.createDialogBuilder(PrefActivity.this)
								.setTitle(R.string.dragdirect)
								.setMessage(dragDesc)
								.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if ((MainActivity.paging3&8)!=0) showVolumeWayDialog();
									}
								})
								.show();
							}
						}
					});
				}
				else {
					// Without drag, only the volume dialog can follow, so nothing more is built
					// here.
					if ((MainActivity.paging3&1)==0) {
						if ((MainActivity.paging3&8)!=0) showVolumeWayDialog();
						return;
					}
					if (isFinishing()) return;
					d=ShareUtils.createDialogBuilder(this)
					.setTitle(R.string.dragdirect)
					.setMessage(R.string.ani_paging_drag_guide)
					.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppUtils.dismissQuietly(dialog);
							if ((MainActivity.paging3&8)!=0) showVolumeWayDialog();
						}
					});
				}
			}
			d.show();
		}
		else if ((MainActivity.paging3&2)!=0) {
			final String[] items=new String[5];
			items[0] = getString(R.string.bothside);
			items[1] = getString(R.string.bothside3);
			items[2] = getString(R.string.bothside2);
			items[3] = getString(R.string.bothside4);
			items[4] = getString(R.string.oneside);
			int temp=0;
			if (MainActivity.oneWayMode3==1) temp=4;
			else if (MainActivity.oneWayMode3==4) temp=3;
			else if (MainActivity.oneWayMode3==2) temp=2;
			else if (MainActivity.oneWayMode3==3) temp=1;
			if (!isFinishing()) {
				d=ShareUtils.createDialogBuilder(this)
				.setTitle(R.string.tabsetup)
				.setSingleChoiceItems(items, temp, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 1)
							MainActivity.oneWayMode3 = 3;
						else if (which == 2)
							MainActivity.oneWayMode3 = 2;
						else if (which == 3)
							MainActivity.oneWayMode3 = 4;
						else if (which == 4)
							MainActivity.oneWayMode3 = 1;
						else
							MainActivity.oneWayMode3 = 0;
						AppUtils.dismissQuietly(dialog);
						// After the tap mode, only the first enabled of drag direction, arrow
						// direction and volume way is opened directly. The drag chain goes on to
						// arrows or volume itself.
						if ((MainActivity.paging3&1)!=0) showDragDirectionDialog3();
						else if ((MainActivity.paging3&4)!=0) showArrowDirectionDialog();
						else if ((MainActivity.paging3&8)!=0) showVolumeWayDialog();
					}
				})
					.setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissQuietly(dialog);
						if ((MainActivity.paging3&1)!=0) showDragDirectionDialog3();
						else if ((MainActivity.paging3&4)!=0) showArrowDirectionDialog();
						else if ((MainActivity.paging3&8)!=0) showVolumeWayDialog();
					}
				});
				d.show();
			}
		}
		else if ((MainActivity.paging3&1)!=0) showDragDirectionDialog3();
		else if ((MainActivity.paging3&4)!=0) showArrowDirectionDialog();
		else if ((MainActivity.paging3&8)!=0) showVolumeWayDialog();
	}
	/**
	 * The low byte of scrollFlags is the scroll mode. Position 0 clears it here; other positions go
	 * through applyScrollMode with no preference to reset.
	 */
	private void showTextScrollDialog() {
		if (!isFinishing()) ShareUtils.createDialogBuilder(this)
			.setTitle(R.string.scroll_old)
			.setSingleChoiceItems(getResources().getStringArray(R.array.textscroll), MainActivity.scrollFlags&0xff, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
				if (which>0) {
					applyScrollMode(null, which);
				}
				else {
					MainActivity.scrollFlags&=0xffffff00;
					MainActivity.savePreferences(PrefActivity.this);
				}
			}
		})
			.setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
			}
		})
			.show();
	}
	/**
	 * Shown after an image animation type is picked in dorvitra_ani2. It forces image drag
	 * (paging3 bit 1) on and offers tap, drag and volume as checkboxes; entry 2 of the paging3
	 * array is left out. The ticks are recorded in items, which PagingOptionClickListener reads on
	 * OK together with prefix and the chosen type passed as oldSettings. Info opens a web page in
	 * a browser.
	 */
	final void showAniSpeedDialog(String prefix, final int oldSettings) {
		// Drag is set before the dialog shows and stays set even if the dialog is not shown. It is
		// saved by a later savePreferences.
		MainActivity.paging3|=1;
		// The checkbox order is tap, drag, volume. Drag always starts checked because of the line
		// above.
		final boolean[] items={(MainActivity.paging3&2)!=0, true, (MainActivity.paging3&8)!=0};
		String[] items2=getResources().getStringArray(R.array.paging3);
		if (!isFinishing()) ShareUtils.createDialogBuilder(this)
			.setTitle(prefix+getString(R.string.paging))
			.setMultiChoiceItems(new String[] { items2[0], items2[1], items2[3] }, items, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				items[which]=isChecked;
			}
		})
			.setNeutralButton(R.string.info, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
				Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example/app/221270961697"));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		})
			.setPositiveButton(R.string.ook, new PagingOptionClickListener(this, items, prefix, oldSettings))
			.show();
	}
	/**
	 * CLEAR_TOP brings back an existing FileOptActivity in this task and closes anything above it,
	 * instead of stacking a second one.
	 */
	private void openFileOptActivity() {
		Intent intent = new Intent(PrefActivity.this, FileOptActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	/**
	 * targetClass is forwarded so the option screen can flag the same viewer.
	 */
	private void openImageOptActivity() {
		Intent intent = new Intent(this, ImageOptActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("class", targetClass);
		startActivity(intent);
	}
	/**
	 * Paging input dialog for the scroll animation. It forces text drag (paging2 bit 2) and offers
	 * tap, drag and volume; the arrow entry is left out. OK without drag shows a warning whose
	 * reconf reopens this dialog. Otherwise the plain tap bit 1 and volume bit 8 are written, the
	 * paging2 list is updated, and the page option dialog follows.
	 */
	private void showPagingMultiDialog() {
		// Drag is set before the isFinishing check, so it is applied even when no dialog is shown.
		MainActivity.paging2|=2;
		if (isFinishing()) return;
		String[] items2=getResources().getStringArray(R.array.paging2);
		final boolean[] items={(MainActivity.paging2&1)!=0, true, (MainActivity.paging2&8)!=0};
		ShareUtils.createDialogBuilder(this)
		.setTitle(R.string.paging)
		.setMultiChoiceItems(new String[] { items2[0], items2[1], items2[3] }, items, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				items[which]=isChecked;
			}
		})
			.setNeutralButton(R.string.info, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
				Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example/app/221270961697"));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		})
			.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
				// items[1] is the drag checkbox. Unticking it is refused and the choice is asked
				// again.
				if (!items[1]) {
					if (isFinishing()) return;
					ShareUtils.createDialogBuilder(PrefActivity.this)
					.setTitle(R.string.warning)
					.setMessage(R.string.notexcludedrag2)
					.setPositiveButton(R.string.reconf, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showPagingMultiDialog();
						}
					})
					.show();
				}
				else {
					// Both branches set or clear the volume bit the same way and differ only in
					// the tap bit 1.
					if (items[0]) {
						MainActivity.paging2|=1;
						if (!items[2]) MainActivity.paging2&=~8;
						else MainActivity.paging2|=8;
					}
					else {
						MainActivity.paging2&=~1;
						if (!items[2]) MainActivity.paging2&=~8;
						else MainActivity.paging2|=8;
					}
					((ListPreference)findPreference("dorvitra_paging2")).setValue(buildPagingValue(MainActivity.paging2, MainActivity.leftRight));
					showPageOptionDialog();
				}
			}
		})
			.show();
	}
	private void openTextOptActivity() {
		Intent intent = new Intent(this, TextOptActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("class", targetClass);
		startActivity(intent);
	}
	
	/** 버전 설명 갱신 */
	final void updateVersionSummary(Preference versionPref, String appVersion, String latestVersion) {
		// A negative comparison means the installed version is older than the latest one. The
		// summary then shows the update text in opaque red (0xffff0000), and a click sets
		// MainActivity.estimated, saves, and opens the app's store page.
		if (AppUtils.compareAppVersions(appVersion, latestVersion)<0) {
			SpannableString content = new SpannableString(getString(R.string.updatenow).replace("{0}", latestVersion));
			content.setSpan(new ForegroundColorSpan(0xffff0000), 0, content.length(), 0);
			versionPref.setSummary(content);
			versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					MainActivity.estimated=true;
					MainActivity.savePreferences(PrefActivity.this);
					AppUtils.openMarketPage(PrefActivity.this);
					// Returning false leaves the click to default handling after the page is
					// opened.
					return false;
				}
			});
		}
		else {
			// When up to date, the summary says so and a click opens an information web page
			// instead.
			versionPref.setSummary(getString(R.string.latestver));
			versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example/app/222929229754"));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					return false;
				}
			});
		}
	}
	
	/**
	 * A scrollFlags value of 2 in bits 8..15 cannot be combined with scrolling. In that case a
	 * dialog clears the scroll mode and, when a preference was given, sets it back to "0".
	 * Otherwise the low byte takes T, which must fit in 0..255 because it is ORed in unmasked.
	 * Up-down drag (leftRight bit 2) is switched off, since it conflicts with scrolling.
	 * Nothing is saved here.
	 */
	private void applyScrollMode(final Preference list, final int T) {
		// Example: scrollFlags=0x0203 has alignment byte 2, so the conflict dialog shows instead
		// of applying T.
		if (((MainActivity.scrollFlags>>8)&0xff)==2) {
			if (!isFinishing()) ShareUtils.createDialogBuilder(PrefActivity.this)
				.setTitle(R.string.scroll)
				.setMessage(R.string.textalign_limit)
				.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.scrollFlags&=0xffffff00;
					MainActivity.savePreferences(PrefActivity.this);
					if (list!=null) ((ListPreference)list).setValue("0");
				}
			})
				.show();
		}
		else {
			// Example: scrollFlags=0x0100 with T=1 gives 0x0101.
			MainActivity.scrollFlags=(MainActivity.scrollFlags&0xffffff00)|T;
			// Only bit 2 of leftRight is cleared, and the paging2 list is rebuilt so its drag
			// entry matches the new leftRight.
			if ((MainActivity.leftRight&2)!=0) {
				MainActivity.leftRight&=~2;
				((ListPreference)findPreference("dorvitra_paging2")).setValue(buildPagingValue(MainActivity.paging2, MainActivity.leftRight));
				Toast.makeText(this, R.string.offupdown, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Shows a hint when the menu type changes into 2 or 4 from another value, then runs ook after
	 * OK. In every other case, including a finishing activity, ook runs at once. Example: old 2
	 * and new 2 shows no hint. The hint dialogs have only OK, so ook does not run if such a dialog
	 * is closed without OK.
	 */
	private void maybeShowHowToDialog(final int oldVal, final int newVal, final Runnable ook) {
		if (oldVal!=2 && newVal==2) {
			if (!isFinishing()) {
				ShareUtils.createDialogBuilder(PrefActivity.this)
					.setTitle(R.string.howtoshow)
					.setMessage(R.string.howtoshow_desc)
					.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (ook!=null) ook.run();
						}
					})
					.show();
				// The return keeps ook from running twice; it runs later from the OK button.
				return;
			}
		}
		else if (oldVal!=4 && newVal==4 && !isFinishing()) {
			ShareUtils.createDialogBuilder(PrefActivity.this)
				.setTitle(R.string.howtoshow)
				.setMessage(R.string.centertap_menu)
				.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (ook!=null) ook.run();
					}
				})
				.show();
			return;
		}
		if (ook!=null) ook.run();
	}
	
	/**
	 * The low byte of statusBar is the status bar mode. Turning the bar on or off needs the
	 * open viewers reloaded, while moving between two non-zero modes only needs a refresh. The new
	 * byte is written after these checks, and then the live view for targetClass is updated.
	 * Nothing is saved here unless a follow-up button is pressed.
	 */
	private void applyStatusBarMode(int newVal) {
		int oldVal=MainActivity.statusBar&0xff;
		if (newVal!=oldVal) {
			// XOR is true only when the bar goes on or off. Example: 0→3 reloads, while 1→3 takes
			// the refresh path.
			if ((oldVal==0) ^ (newVal==0)) {
				if (TextViewActivity.instance!=null) TextViewActivity.reloadRequested=true;
				if ("ImageViewActivity".equals(targetClass) && ImageViewActivity.instance!=null) ImageViewActivity.reloadRequested=true;
				if ("TextRecycleViewActivity".equals(targetClass)) {
					TextRecycleViewActivity a=TextRecycleViewActivity.instance;
					if (a!=null) a.reloadPending=true;
				}
				if ("ImageRecycleViewActivity".equals(targetClass)) {
					ImageRecycleViewActivity a=ImageRecycleViewActivity.instance;
					if (a!=null) a.resumeSlideshow=true;
				}
				if ("ImageRecycleViewHorizontal".equals(targetClass)) {
					ImageRecycleViewHorizontal a=ImageRecycleViewHorizontal.instance;
					if (a!=null) a.needsReopen=true;
				}
			}
			else {
				TextViewActivity textActivity=TextViewActivity.instance;
				if (textActivity!=null) {
					textActivity.clockChanged=true;
					if (textActivity.textView!=null) textActivity.textView.refreshStatusBar();
				}
				if ("TextRecycleViewActivity".equals(targetClass) && TextRecycleViewActivity.instance!=null) TextRecycleViewActivity.pendingRefresh=true;
			}
			// Both image list viewers are flagged on any change of the mode byte, whether the bar
			// was toggled or only moved.
			if ("ImageRecycleViewActivity".equals(targetClass) && ImageRecycleViewActivity.instance!=null) ImageRecycleViewActivity.pendingRecreate=true;
			if ("ImageRecycleViewHorizontal".equals(targetClass) && ImageRecycleViewHorizontal.instance!=null) ImageRecycleViewHorizontal.refreshPending=true;
		}
		// newVal is ORed in unmasked, so it must fit in 0..255.
		MainActivity.statusBar = (MainActivity.statusBar & 0xffffff00) | newVal;
		ImageViewActivity imageActivity;
		ImageRecycleViewActivity recycleActivity;
		// The instance is read once into a local inside the condition.
		if ("ImageViewActivity".equals(targetClass) && (imageActivity=ImageViewActivity.instance)!=null) {
			imageActivity.updateStatusBar();
			if (newVal!=0) {
				if (ImageViewActivity.instance.viewer!=null) {
					ImageViewActivity.instance.viewer.prepareStatusBar();
					ImageViewActivity.instance.viewer.setPageNo(true);
					ImageViewActivity.instance.viewer.redraw();
				}
			}
		}
		else if ("ImageRecycleViewActivity".equals(targetClass) && (recycleActivity=ImageRecycleViewActivity.instance)!=null) {
			recycleActivity.updateHeaderVisibility();
			if (newVal!=0) {
				ImageRecycleViewActivity.instance.updateHeaderColors();
				ImageRecycleViewActivity.instance.refreshPageLabels();
			}
		}
		else if (TextViewActivity.instance!=null) {
			if (newVal!=0) TextViewActivity.instance.textView.loadBitmap(0);
		}
		else if ("TextRecycleViewActivity".equals(targetClass)) {
			TextRecycleViewActivity a=TextRecycleViewActivity.instance;
			if (a!=null) {
				a.updateStatusBar();
				if (newVal!=0) {
					TextRecycleViewActivity.instance.prepareStatusBar();
					TextRecycleViewActivity.instance.setBatteryBitmap(0);
				}
			}
		}
		// The layout follow-up runs only when a bar is shown.
		if (newVal!=0 && !isFinishing()) {
			final int oldSets = MainActivity.statusBar & 0xff00;
			AlertDialog.Builder b;
			DialogInterface.OnClickListener everyPage;
			// For ImageRecycleViewActivity with animation type 1, three layouts are offered: no
			// line, at status and every page. Each flags all three list viewers when its byte
			// differs from oldSets, as in the checks below.
			if (((MainActivity.ani2 & 0xff) == 1 && "ImageRecycleViewActivity".equals(targetClass))) {
				if (isFinishing()) return;
				b = ShareUtils.createDialogBuilder(this).setTitle(R.string.statusbar).setMessage(R.string.statusopt)
						.setPositiveButton(R.string.noline, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MainActivity.statusBar &= 0xffff00ff;
								MainActivity.statusBar |= 0x1100;
								MainActivity.savePreferences(PrefActivity.this);
								if (oldSets == 0) {
									ImageRecycleViewActivity a = ImageRecycleViewActivity.instance;
									if (a != null)
										a.resumeSlideshow = true;
									ImageRecycleViewHorizontal b = ImageRecycleViewHorizontal.instance;
									if (b != null)
										b.needsReopen = true;
									TextRecycleViewActivity c = TextRecycleViewActivity.instance;
									if (c != null)
										c.locked = true;
								}
								showStatusBarResetDialog();
							}
						}).setNeutralButton(R.string.atstatus, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MainActivity.statusBar &= 0xffff00ff;
								MainActivity.statusBar |= 0x100;
								MainActivity.savePreferences(PrefActivity.this);
								if (oldSets != 0x100) {
									ImageRecycleViewActivity a = ImageRecycleViewActivity.instance;
									if (a != null)
										a.resumeSlideshow = true;
									ImageRecycleViewHorizontal b = ImageRecycleViewHorizontal.instance;
									if (b != null)
										b.needsReopen = true;
									TextRecycleViewActivity c = TextRecycleViewActivity.instance;
									if (c != null)
										c.locked = true;
								}
								showStatusBarResetDialog();
							}
						});
				everyPage = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.statusBar&=0xffff00ff;
						MainActivity.savePreferences(PrefActivity.this);
						if (oldSets==0x100) {
							ImageRecycleViewActivity a=ImageRecycleViewActivity.instance;
							if (a!=null) a.resumeSlideshow=true;
							ImageRecycleViewHorizontal b=ImageRecycleViewHorizontal.instance;
							if (b!=null) b.needsReopen=true;
							TextRecycleViewActivity c=TextRecycleViewActivity.instance;
							if (c!=null) c.locked=true;
						}
						showStatusBarResetDialog();
					}
				};
			}
			else if ((MainActivity.ani2&0xff)==1 || (MainActivity.ani2&0xff)==2 || (MainActivity.paging2&0x100000)!=0) {
				if (isFinishing()) return;
				b = ShareUtils.createDialogBuilder(this)
						.setTitle(R.string.statusbar)
						.setMessage(R.string.statusopt)
						.setPositiveButton(R.string.atstatus, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MainActivity.statusBar &= 0xffff00ff;
								MainActivity.statusBar |= 0x100;
								MainActivity.savePreferences(PrefActivity.this);
								if (oldSets == 0) {
									ImageRecycleViewHorizontal b = ImageRecycleViewHorizontal.instance;
									if (b != null)
										b.needsReopen = true;
								}
								showStatusBarResetDialog();
							}
						});
				everyPage = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.statusBar&=0xffff00ff;
						MainActivity.savePreferences(PrefActivity.this);
						if (oldSets==0x100) {
							ImageRecycleViewActivity a=ImageRecycleViewActivity.instance;
							if (a!=null) a.resumeSlideshow=true;
							ImageRecycleViewHorizontal b=ImageRecycleViewHorizontal.instance;
							if (b!=null) b.needsReopen=true;
						}
						showStatusBarResetDialog();
					}
				};
			}
			else {
				showStatusBarResetDialog();
				return;
			}
			// Both branches share the every-page button built above.
			b.setNegativeButton(R.string.everypage, everyPage).show();
		}
	}
	
	/**
	 * Bits 24..31 of statusBar hold 0 for automatic colors or 0x1000000 for the text color.
	 * Every open viewer repaints after either choice.
	 */
	private void showStatusBarResetDialog() {
		if (!isFinishing()) ShareUtils.createDialogBuilder(PrefActivity.this)
			.setTitle(R.string.statusbar)
			.setMessage(R.string.statusbar_desc3)
			.setNegativeButton(R.string.auto2, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The top byte is cleared before the choice is written, so only 0 or 0x1000000
					// remains there.
					MainActivity.statusBar&=0x00ffffff;
					MainActivity.savePreferences(PrefActivity.this);
					if (TextViewActivity.instance!=null) TextViewActivity.instance.textView.applyStatusColors();
					if (TextRecycleViewActivity.instance!=null) TextRecycleViewActivity.instance.updateTextColors();
					if (ImageViewActivity.instance!=null) ImageViewActivity.instance.applyColors();
					if (ImageRecycleViewActivity.instance!=null) ImageRecycleViewActivity.instance.updateHeaderColors();
					if (ImageRecycleViewHorizontal.instance!=null) ImageRecycleViewHorizontal.instance.applyTheme();
				}
			})
			.setPositiveButton(R.string.usetextcolor, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.statusBar&=0x00ffffff;
					MainActivity.statusBar|=0x1000000;
					MainActivity.savePreferences(PrefActivity.this);
					if (TextViewActivity.instance!=null) TextViewActivity.instance.textView.applyStatusColors();
					if (TextRecycleViewActivity.instance!=null) TextRecycleViewActivity.instance.updateTextColors();
					if (ImageViewActivity.instance!=null) ImageViewActivity.instance.applyColors();
					if (ImageRecycleViewActivity.instance!=null) ImageRecycleViewActivity.instance.updateHeaderColors();
					if (ImageRecycleViewHorizontal.instance!=null) ImageRecycleViewHorizontal.instance.applyTheme();
				}
			})
			.show();
	}
	
	/**
	 * Listener for the OK button of the tap guide in applyPagingSettings. It keeps the activity
	 * and the chosen inputs so it can go on to the drag guide and then the volume dialog. It holds
	 * the activity until the dialog and its listener are released.
	 */
	static class TapGuideClickListener implements DialogInterface.OnClickListener {
		final PrefActivity activity; final boolean hasDrag; final boolean hasKey;
		TapGuideClickListener(PrefActivity activity, boolean hasDrag, boolean hasKey) { this.activity=activity; this.hasDrag=hasDrag; this.hasKey=hasKey; }
		@Override
		public void onClick(DialogInterface dialog, int which) {
			AppUtils.dismissQuietly(dialog);
			if (hasDrag) {
				// The drag guide is built on the stored activity, so it checks isFinishing on that
				// activity.
				if (activity.isFinishing()) return;
				ShareUtils.createDialogBuilder(activity)
				.setTitle(R.string.dragdirect)
				.setMessage(R.string.ani_paging_drag_guide)
				.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (hasKey) activity.showVolumeWayDialog();
					}
				})
				.show();
			}
			else if (hasKey) activity.showVolumeWayDialog();
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent pickedIntent) {
		try {
			super.onActivityResult(requestCode, resultCode, pickedIntent);
			// Request code 0 is the directory picker started from dorvitra_default, and the picked
			// path arrives in the "home" extra. Any exception in here is swallowed.
			if (pickedIntent!=null && resultCode==RESULT_OK && requestCode==0) {
				// A null "home" extra leaves homeDir and the summary unchanged.
				String str = (pickedIntent.getStringExtra("home"));
				if (str==null) return;
				MainActivity.homeDir = new File(str);
				defaultPref.setSummary(str);
				MainActivity.savePreferences(PrefActivity.this);
			}
		}
		catch (Throwable ex) {
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtils.applyLocale(this);
		// Ads are restarted once the next layout has run, and only while the window has focus.
		// Below screenInches 10, cached banners are released first.
		if (hasFocus) AppUtils.runOnLayout(getWindow().getDecorView(), new Runnable() {
			@Override
			public void run() {
				if (MainActivity.screenInches<10)
					AdBannerManager.releaseInstances();
				startAd();
			}
		});
	}
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// requestWindowFeature must run before any content is added, so it comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		MainActivity.initStorage(this);
		// Settings are loaded from the "guelga-pref" shared preferences into MainActivity's static
		// fields before any preference reads them.
		MainActivity.loadSettings(getSharedPreferences("guelga-pref", 0));

		AppUtils.applyTheme(this, false);
		setContentView(R.layout.setuplayout);
		// Both extras may be null. popupTarget is checked for null before use, and targetClass is
		// only used in equals calls on string literals.
		popupTarget=getIntent().getStringExtra("popup");
		targetClass=getIntent().getStringExtra("class");
		if (MainActivity.homeDir==null) {
			MainActivity.loadSettings(getSharedPreferences("guelga-pref", 0));
			if (!MainActivity.homeDir.canRead()) {
				Toast.makeText(this, getString(R.string.homeerror).replace("{0}", MainActivity.homeDir.getAbsolutePath()), Toast.LENGTH_SHORT).show();
				MainActivity.homeDir=Environment.getExternalStorageDirectory();
			}
		}
		// Any positive fullscreen mode hides the status bar on this screen too.
		if (MainActivity.fullscreenMode>0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		addPreferencesFromResource(R.xml.pref);
		// All preference setup is in one try block. A Throwable sends an error report, and the
		// preferences after the failing one keep no value or listener.
		try {
		final ListPreference oritation=(ListPreference)
				findPreference("dorvitra_orientation2" );
		oritation.setValue(String.valueOf(MainActivity.orientation));
		oritation.setOnPreferenceChangeListener(this);
		
		final ListPreference lockbright=(ListPreference)
				findPreference("dorvitra_lockbright2" );
		lockbright.setValue(String.valueOf(MainActivity.lockBright));
		lockbright.setOnPreferenceChangeListener(this);
		
		final ListPreference paging2=(ListPreference)
				findPreference("dorvitra_paging2" );
		// Each list shows a value derived from MainActivity's fields, not its own stored value,
		// and gets this activity as change listener.
		paging2.setValue(buildPagingValue(MainActivity.paging2, MainActivity.leftRight));
		paging2.setOnPreferenceChangeListener(this);
		
		final ListPreference paging3=(ListPreference)
				findPreference("dorvitra_paging3" );
		paging3.setValue(buildPaging3Value(MainActivity.paging3, MainActivity.leftRight3));
		paging3.setOnPreferenceChangeListener(this);
		
		final ListPreference minSize=(ListPreference)
				findPreference("dorvitra_setminsize" );
		minSize.setValue(String.valueOf(MainActivity.imageMin));
		minSize.setOnPreferenceChangeListener(this);
		
		final ListPreference fullscreen2=(ListPreference)
				findPreference("dorvitra_fullscreen2" );
		fullscreen2.setValue(String.valueOf(MainActivity.fullscreenMode));
		fullscreen2.setOnPreferenceChangeListener(this);
		
		final ListPreference longclickm=(ListPreference)
				findPreference("dorvitra_longclickm" );
		longclickm.setValue(String.valueOf(MainActivity.magnifier));
		longclickm.setOnPreferenceChangeListener(this);
		
		brightPref=(SeekbarPreference)findPreference("dorvitra_bright");
		
		ListPreference ani=(ListPreference)findPreference("dorvitra_ani");
		// The animation list is derived from paging2 bits, so it always matches the current paging
		// inputs.
		ani.setValue(animationType(MainActivity.paging2));
		ani.setOnPreferenceChangeListener(this);
		
		final ListPreference longclickt=(ListPreference)
				findPreference("dorvitra_longclickt" );
		longclickt.setValue(String.valueOf(MainActivity.longClickText));
		longclickt.setOnPreferenceChangeListener(this);
		
		ListPreference statusbar=(ListPreference)findPreference("dorvitra_statusbar");
		// Only the low byte of statusBar is the mode shown by this list.
		statusbar.setValue(String.valueOf(MainActivity.statusBar & 0xff));
		statusbar.setOnPreferenceChangeListener(this);
		
		// After removal, findPreference("dorvitra_scroll2") returns null, which the text alignment
		// dialog checks for.
		ListPreference textscroll=(ListPreference)findPreference("dorvitra_scroll2");
		((PreferenceCategory)findPreference("textviewer")).removePreference(textscroll);
		
		final ListPreference reslvl=(ListPreference)
				findPreference("dorvitra_reslvl" );
		reslvl.setValue(String.valueOf(MainActivity.resolution));
		reslvl.setOnPreferenceChangeListener(this);
		
		final ListPreference back=(ListPreference)
				findPreference("dorvitra_back" );
		back.setValue(String.valueOf(MainActivity.backspace));
		back.setOnPreferenceChangeListener(this);
		
		final ListPreference fstype=(ListPreference)
				findPreference("dorvitra_fstype" );
		fstype.setValue(String.valueOf(MainActivity.fsType));
		fstype.setOnPreferenceChangeListener(this);
		
		final ListPreference showdelete=(ListPreference)
				findPreference("dorvitra_showdelete2" );
		showdelete.setValue(String.valueOf(MainActivity.showDelete));
		showdelete.setOnPreferenceChangeListener(this);
		
		Preference imageopt=findPreference("dorvitra_imageopt");
		imageopt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				openImageOptActivity();
				return true;
			}
		});

		lockScreenPref=findPreference("dorvitra_lockscreen");
		
		defaultPref=findPreference("dorvitra_default");
		defaultPref.setSummary(MainActivity.homeDir.getAbsolutePath());
		defaultPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference paramPreference) {
				// The directory picker is started with request code 0, which onActivityResult
				// checks for. The current window width is passed along.
				Intent intent = new Intent(PrefActivity.this, SelectDirActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY 
						|Intent.FLAG_ACTIVITY_CLEAR_TOP 
						|Intent.FLAG_ACTIVITY_NO_ANIMATION 
						);
				intent.putExtra("width", getWindow().getDecorView().getWidth());
				startActivityForResult(intent, 0);
				// Returning false leaves the click to default handling as well.
				return false;
			}
		});
		
		String appVersion=AppUtils.getAppVersion(PrefActivity.this);
		Preference versionPref=findPreference("dorvitra_version");
		// {0} is the app version and {1} the exact screen diagonal from AppUtils.
		versionPref.setTitle(getString(R.string.versioninfo).replace("{0}", appVersion).replace("{1}", String.valueOf(AppUtils.getScreenDiagonalExact(getWindowManager().getDefaultDisplay()))));
		// A result cached for today avoids the network. Otherwise VersionCheckTask runs in the
		// background.
		String latestVersion = getTodayValue();
		if (latestVersion != null) {
			updateVersionSummary(versionPref, appVersion, latestVersion);
		} else {
			AppUtils.runInBackground(new VersionCheckTask(PrefActivity.this, versionPref, appVersion), PrefActivity.this);
		}
		
		final ListPreference menu=(ListPreference)
				findPreference( "dorvitra_menu");
		menu.setValue(String.valueOf(MainActivity.menuButton&0xff));
		menu.setOnPreferenceChangeListener(this);
		menu.setTitle(R.string.menubutton_type);
		
		Preference fileopt=findPreference("dorvitra_fileopt");
		fileopt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				openFileOptActivity();
				return true;
			}
		});
		
		final ListPreference nextAlg=(ListPreference)
				findPreference( "dorvitra_nextalg");
		// &~0xffff00 keeps bits 0..7 and 24..31. Example: nextAlg=0x0102 shows "2".
		nextAlg.setValue(String.valueOf(MainActivity.nextAlg&~0xffff00));
		nextAlg.setOnPreferenceChangeListener(this);
		
		Preference openpopup=findPreference("dorvitra_openpopup");
		openpopup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(PrefActivity.this, OpenPopupActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				return true;
			}
		});
		
		ListPreference p2=(ListPreference)findPreference("dorvitra_ani2");
		// Only the low byte of ani2, the animation type, is shown.
		p2.setValue(String.valueOf(MainActivity.ani2&0xff));
		p2.setOnPreferenceChangeListener(this);
		
		ListPreference textsearch=(ListPreference)findPreference("dorvitra_textsearch");
		textsearch.setValue(String.valueOf(MainActivity.searchType));
		textsearch.setOnPreferenceChangeListener(this);
		
		ListPreference values=(ListPreference)findPreference("dorvitra_textalign");
		// Bits 8..15 of scrollFlags are the text alignment, the same byte applyScrollMode checks.
		values.setValue(String.valueOf((MainActivity.scrollFlags>>8)&0xff));
		values.setOnPreferenceChangeListener(this);
		
		Preference fileopt2=findPreference("dorvitra_fileopt2");
		fileopt2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(PrefActivity.this, FileOpt2Activity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				return true;
			}
		});
		
		Preference textopt=findPreference("dorvitra_textopt");
		textopt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				openTextOptActivity();
				return true;
			}
		});

		// The ad container is made visible only when every preference above was set up.
		garleLio = (ViewGroup)findViewById(R.id.garlelio);
		garleLio.setVisibility(View.VISIBLE);
		}
		catch (Throwable ex) {
			AppUtils.sendErrorReport(this, AppUtils.getStackTraceString(ex), R.string.errormail_title);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The pending banner is cancelled before the final save.
		if (adView!=null) adView.cancelPending();
		// This save persists values that dialogs changed without saving, such as leftRight,
		// moveInImage or the keyFlags sensitivity bit.
		MainActivity.savePreferences(PrefActivity.this);
		System.gc();
	}
	@Override
	public boolean onPreferenceChange(final Preference preference, Object newValue) {
		// Dispatches on the preference key and writes the new value into MainActivity. The common
		// path saves at the end and returns true, so the list keeps newValue. Branches that return
		// early skip that save.
		if (preference.getKey().equals("dorvitra_orientation2")) {
			// Orientation 4 maps to SCREEN_ORIENTATION_FULL_SENSOR, and a live TextViewActivity is
			// switched too. Other values are passed straight to setRequestedOrientation as
			// ActivityInfo constants.
			final int T=Integer.parseInt(String.valueOf(newValue));
			MainActivity.orientation=T;
			if (T==4) {
				if (TextViewActivity.instance!=null) TextViewActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}
			else {
				setRequestedOrientation(T);
			}
		}
		else if (preference.getKey().equals("dorvitra_paging2")) {
			final ListPreference anipref=(ListPreference)findPreference("dorvitra_ani");
			// The new input set is passed in with the current animation, because the list's stored
			// value is not updated until this method returns.
			applyPagingSettings(String.valueOf(newValue), anipref.getValue(), true);
		}
		else if (preference.getKey().equals("dorvitra_paging3")) {
			applyImagePagingSettings(String.valueOf(newValue));
			if (ImageViewActivity.instance!=null) ImageViewActivity.instance.refreshView();
		}
		else if (preference.getKey().equals("dorvitra_ani")) {
			// Here the animation is the new value and the inputs come from the paging2 list.
			// horz=false picks the speed and scroll follow-ups.
			applyPagingSettings(((ListPreference)findPreference("dorvitra_paging2")).getValue(), String.valueOf(newValue), false);
		}
		else if (preference.getKey().equals("dorvitra_longclickt")) {
			MainActivity.longClickText=Integer.parseInt(String.valueOf(newValue));
			// Value 256 gets an explanation dialog. Other values are only stored.
			if (MainActivity.longClickText==256) {
				AlertDialog.Builder b=ShareUtils.createDialogBuilder(PrefActivity.this)
				.setTitle(R.string.fastskip)
				.setMessage(R.string.fastskip_desc)
				.setPositiveButton(R.string.ook, null);
				b.show();
			}
		}
		else if (preference.getKey().equals("dorvitra_statusbar")) {
			// The battery display type is asked first. Both choosing and cancelling then apply the
			// mode T.
			final int T=Integer.parseInt(String.valueOf(newValue));
			final String[] items=new String[3];
			items[0]=getString(R.string.hide);
			items[1]=getString(R.string.battery_img);
			items[2]=getString(R.string.battery_txt);
			if (!isFinishing()) ShareUtils.createDialogBuilder(this)
				.setTitle(R.string.batterytype)
				.setSingleChoiceItems(items, MainActivity.batteryType, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.batteryType=which;
					AppUtils.dismissQuietly(dialog);
					applyStatusBarMode(T);
				}
			})
				.setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppUtils.dismissQuietly(dialog);
					applyStatusBarMode(T);
				}
			})
				.show();
		}
		else if (preference.getKey().equals("dorvitra_scroll2")) {
			// Same split as showTextScrollDialog, except that the preference is passed on so the
			// conflict dialog can reset it to "0".
			int ret=Integer.parseInt(String.valueOf(newValue));
			if (ret>0) {
				applyScrollMode(preference, ret);
			}
			else {
				MainActivity.scrollFlags&=0xffffff00;
			}
		}
		else if (preference.getKey().equals("dorvitra_longclickm")) {
			MainActivity.magnifier=Integer.parseInt(String.valueOf(newValue));
			if (MainActivity.magnifier==1 && ImageViewActivity.instance!=null && ImageViewActivity.instance.viewer!=null) {}
			else if (MainActivity.magnifier==256) {
				AlertDialog.Builder b=ShareUtils.createDialogBuilder(PrefActivity.this)
				.setTitle(R.string.fastskip)
				.setMessage(R.string.fastskip_desc)
				.setPositiveButton(R.string.ook, null);
				b.show();
			}
		}
		else if (preference.getKey().equals("dorvitra_setminsize")) {
			// The allowed sizes depend on the animation type in ani2: type 1 refuses 0 and 2, type
			// 2 refuses 1, and type 255 allows only 1. A refusal returns true at once, so the list
			// takes the new value until OK sets it back to oldSize, or to 1 for type 255. imageMin
			// is left unchanged and nothing is saved.
			final int oldSize=MainActivity.imageMin;
			int T=Integer.parseInt(String.valueOf(newValue));
			if ((MainActivity.ani2&0xff)==1 && (T==0 || T==2)) {
				if (!isFinishing()) ShareUtils.createDialogBuilder(PrefActivity.this)
					.setTitle(R.string.setminsize_title)
					.setMessage(R.string.resetwidth)
					.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						((ListPreference)preference).setValue(String.valueOf(oldSize));
					}
				}).show();
				return true;
			}
			else if ((MainActivity.ani2&0xff)==2 && T==1) {
				if (!isFinishing()) ShareUtils.createDialogBuilder(PrefActivity.this)
					.setTitle(R.string.setminsize_title)
					.setMessage(R.string.resetwidth2)
					.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						((ListPreference)preference).setValue(String.valueOf(oldSize));
					}
				}).show();
				return true;
			}
			else if ((MainActivity.ani2&0xff)==255 && T!=1) {
				if (!isFinishing()) ShareUtils.createDialogBuilder(PrefActivity.this)
					.setTitle(R.string.setminsize_title)
					.setMessage(R.string.resetwidth3)
					.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						((ListPreference)preference).setValue(String.valueOf(1));
					}
				}).show();
				return true;
			}
			else if ((MainActivity.ani2&0xff)==0 && T==0) {
				// state records whether bit 0x80 was set, so each button refits the image viewer
				// only when its choice changes the bit.
				final int state=MainActivity.keepRatio&0x80;
				ShareUtils.createDialogBuilder(PrefActivity.this)
					.setTitle(R.string.setminsize_title)
					.setMessage(R.string.keepsmallsize)
					.setNegativeButton(R.string.keepsmallsize2, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.keepRatio|=0x80;
						MainActivity.savePreferences(PrefActivity.this);
						if (state==0 && "ImageViewActivity".equals(targetClass) && ImageViewActivity.instance!=null) ImageViewActivity.instance.pendingFitView=true;
					}
				})
					.setPositiveButton(R.string.keepsmallsize3, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.keepRatio&=0xffffff7f;
						MainActivity.savePreferences(PrefActivity.this);
						if (state!=0 && "ImageViewActivity".equals(targetClass) && ImageViewActivity.instance!=null) ImageViewActivity.instance.pendingFitView=true;
					}
					}).show();
			}
			// The size is stored even while the keep-small dialog is open, and it is saved by the
			// common save at the end.
			MainActivity.imageMin=T;
			if (oldSize!=T) {
				if ("ImageRecycleViewActivity".equals(targetClass) && ImageRecycleViewActivity.instance!=null) ImageRecycleViewActivity.instance.resumeSlideshow=true;
				else if ("ImageRecycleViewHorizontal".equals(targetClass) && ImageRecycleViewHorizontal.instance!=null) ImageRecycleViewHorizontal.instance.needsReopen=true;
				else if ("ImageViewActivity".equals(targetClass) && ImageViewActivity.instance!=null) ImageViewActivity.instance.pendingFitView=true;
			}
		}
		else if (preference.getKey().equals("dorvitra_lockbright2")) {
			MainActivity.lockBright=Integer.parseInt(String.valueOf(newValue));
		}
		else if (preference.getKey().equals("dorvitra_reslvl")) {
			int oldlvl=MainActivity.resolution;
			MainActivity.resolution=Integer.parseInt(String.valueOf(newValue));
			// A viewer is flagged only on a real change, and only the one named by targetClass.
			if (oldlvl!=MainActivity.resolution) {
				if ("ImageViewActivity".equals(targetClass) && ImageViewActivity.instance!=null) ImageViewActivity.instance.viewer.reopenNeeded=true;
				else if ("ImageRecycleViewActivity".equals(targetClass) && ImageRecycleViewActivity.instance!=null) ImageRecycleViewActivity.instance.resumeSlideshow=true;
			}
		}
		else if (preference.getKey().equals("dorvitra_fullscreen2")) {
			int T=Integer.parseInt(String.valueOf(newValue));
			if (T==2 && !isFinishing()) ShareUtils.createDialogBuilder(PrefActivity.this)
				.setTitle(R.string.fullscreen)
				.setMessage(R.string.fullscreen_desc2)
				.setPositiveButton(R.string.ook, null).show();
			// The comparison uses the old mode, so the assignment comes after it. Example: 1 to 1
			// flags nothing, while 1 to 2 flags the calling viewer.
			if (T!=MainActivity.fullscreenMode) {
				if ("ImageViewActivity".equals(targetClass) && ImageViewActivity.instance!=null) ImageViewActivity.instance.viewer.reopenNeeded=true;
				else if ("ImageRecycleViewActivity".equals(targetClass) && ImageRecycleViewActivity.instance!=null) ImageRecycleViewActivity.instance.resumeSlideshow=true;
				else if (TextViewActivity.instance!=null) TextViewActivity.instance.showingHelp=true;
				else if (TextRecycleViewActivity.instance!=null) TextRecycleViewActivity.instance.locked=true;
			}
			MainActivity.fullscreenMode=T;
		}
		else if (preference.getKey().equals("dorvitra_back")) {
			MainActivity.backspace=Integer.parseInt(String.valueOf(newValue));
		}
		else if (preference.getKey().equals("dorvitra_menu")) {
			final int oldVal=MainActivity.menuButton&0xff;
			final int T=Integer.parseInt(String.valueOf(newValue));
			// Only the low byte is replaced. The menu type and position bits set by
			// showMenuTypeDialog are kept.
			MainActivity.menuButton=(MainActivity.menuButton&0xffffff00)|T;
			if ("ImageViewActivity".equals(targetClass) && ImageViewActivity.instance!=null) {
				ImageViewActivity.instance.viewer.setupBars();
			}
			else if ("ImageRecycleViewActivity".equals(targetClass) && ImageRecycleViewActivity.instance!=null) {
				ImageRecycleViewActivity.instance.updateMenuButtons();
			}
			else if (TextViewActivity.instance!=null) {
				TextViewActivity.instance.textView.recomputeLayout();
			}
			// Modes other than 2 go on to the menu type dialog after any hint. Mode 2 gets only
			// the hint.
			if (T!=2) {
				maybeShowHowToDialog(oldVal, T, new Runnable() {
					@Override
					public void run() {
						showMenuTypeDialog();
					}
				});
			}
			else
				maybeShowHowToDialog(oldVal, T, null);
		}
		else if (preference.getKey().equals("dorvitra_fstype")) {
			MainActivity.fsType=Integer.parseInt(String.valueOf(newValue));
		}
		else if (preference.getKey().equals("dorvitra_showdelete2")) {
			MainActivity.showDelete=Integer.parseInt(String.valueOf(newValue));
		}
		else if (preference.getKey().equals("dorvitra_lockscreen")) {
			// Starts LockScreenActivity with setting 1 to enable and 2 to disable, plus the
			// current display rotation. It returns before the common save, and onResume later sets
			// the switch from the PIN state.
			Intent intent=new Intent(PrefActivity.this, LockScreenActivity.class);
			if (Boolean.parseBoolean(String.valueOf(newValue)))
				intent.putExtra("setting", 1);
			else
				intent.putExtra("setting", 2);
			intent.putExtra("orient", getWindowManager().getDefaultDisplay().getRotation());
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY 
					|Intent.FLAG_ACTIVITY_CLEAR_TOP 
					|Intent.FLAG_ACTIVITY_NO_ANIMATION 
					);
			startActivity(intent);
			return true;
		}
		else if (preference.getKey().equals("dorvitra_nextalg")) {
			// Bits 8..23 are kept and the new value is ORed in. Example: nextAlg=0x030002 and "1"
			// gives 0x030001. The dialog's reset1 then makes it 0x000101, and reset2 makes it
			// 0x000001.
			MainActivity.nextAlg=(MainActivity.nextAlg&0xffff00)|Integer.parseInt(String.valueOf(newValue));
			if ((MainActivity.nextAlg&~0xffff00)>=0 && !isFinishing()) ShareUtils.createDialogBuilder(this)
				.setTitle(R.string.nextalg)
				.setMessage(R.string.nextalg_reset)
				.setNeutralButton(R.string.nextalg_reset2, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.nextAlg&=~0xffff00;
					MainActivity.savePreferences(PrefActivity.this);
				}
			})
				.setPositiveButton(R.string.nextalg_reset1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.nextAlg=(MainActivity.nextAlg&~0xffff00)|0x0100;
					MainActivity.savePreferences(PrefActivity.this);
				}
			})
				.show();
		}
		else if (preference.getKey().equals("dorvitra_ani2")) {
			int T=Integer.parseInt(String.valueOf(newValue));
			// Viewers are flagged only when the type changes. Types 1 and 255 flag the first live
			// viewer in the order image view, horizontal list, image list.
			if (T!=(MainActivity.ani2&0xff)) {
				if (T!=1 && T!=255) {
					if (T==2) {
						if ("ImageViewActivity".equals(targetClass) && ImageViewActivity.instance!=null) ImageViewActivity.instance.viewer.reopenNeeded=true;
						else if ("ImageRecycleViewActivity".equals(targetClass) && ImageRecycleViewActivity.instance!=null) ImageRecycleViewActivity.instance.resumeSlideshow=true;
					}
					else if ("ImageRecycleViewActivity".equals(targetClass) && ImageRecycleViewActivity.instance!=null) ImageRecycleViewActivity.instance.resumeSlideshow=true;
					else if ("ImageRecycleViewHorizontal".equals(targetClass) && ImageRecycleViewHorizontal.instance!=null) ImageRecycleViewHorizontal.instance.needsReopen=true;
				}
				else if ("ImageViewActivity".equals(targetClass) && ImageViewActivity.instance!=null) ImageViewActivity.instance.viewer.reopenNeeded=true;
				else if ("ImageRecycleViewHorizontal".equals(targetClass) && ImageRecycleViewHorizontal.instance!=null) ImageRecycleViewHorizontal.instance.needsReopen=true;
				else if ("ImageRecycleViewActivity".equals(targetClass) && ImageRecycleViewActivity.instance!=null) ImageRecycleViewActivity.instance.resumeSlideshow=true;
			}
			// Only the low byte is replaced, so the higher bits of ani2 are kept.
			MainActivity.ani2=(MainActivity.ani2&0xffffff00)|T;
			if (T>0 && !isFinishing()) {
				String desc="";
				String[] items=getResources().getStringArray(R.array.ani2);
				// The prefix names the chosen type from the ani2 array: entry 3 for 255, entry 2
				// for 1 and entry 1 for 2. Any other positive T gets an empty prefix.
				if (T==255)
					desc=items[3]+" - ";
				else if (T==1)
					desc=items[2]+" - ";
				else if (T==2)
					desc=items[1]+" - ";
				showAniSpeedDialog(desc, T);
			}
		} else if (preference.getKey().equals("dorvitra_textsearch")) {
			MainActivity.searchType = Integer.parseInt(String.valueOf(newValue));
		} else if (preference.getKey().equals("dorvitra_textalign")) {
			int oldVal = (MainActivity.scrollFlags >> 8) & 0xff;
			String newVal = String.valueOf(newValue);
			// The values are compared as strings, so a change is acted on only when the text
			// differs from the stored byte.
			if (!newVal.equals(String.valueOf(oldVal))) {
				if ("2".equals(newVal)) {
					MainActivity.scrollFlags = (MainActivity.scrollFlags & 0xffff00ff) | 0x0200;
					// Alignment 2 cannot be combined with scrolling. If a scroll mode is set, OK
					// clears it and shows a toast.
					if (!isFinishing() && (MainActivity.scrollFlags&0xff)>0)
						ShareUtils.createDialogBuilder(PrefActivity.this)
						.setTitle(R.string.textalign)
						.setMessage(R.string.textalign_limit2)
						.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MainActivity.scrollFlags &= 0xffffff00;
								ListPreference scroll=(ListPreference) findPreference("dorvitra_scroll2");
								// The scroll list was removed in onCreate, so findPreference may
								// return null here.
								if (scroll!=null) scroll.setValue("0");
								Toast.makeText(PrefActivity.this, R.string.offscroll, Toast.LENGTH_SHORT).show();
								MainActivity.savePreferences(PrefActivity.this);
							}
						})
						.show();
				}
				else
					MainActivity.scrollFlags = "1".equals(newVal) ? (MainActivity.scrollFlags & 0xffff00ff) | 0x0100
							: (MainActivity.scrollFlags & 0xffff00ff);
				if ("TextRecycleViewActivity".equals(targetClass)) {
					if (TextRecycleViewActivity.instance != null) TextRecycleViewActivity.instance.reloadPending = true;
				}
				else if (TextViewActivity.instance != null)
					TextViewActivity.reloadRequested = true;
			}
		}
		// Common save for every branch that does not return early.
		MainActivity.savePreferences(this);
		return true;
	}
	@Override
	public void onResume() {
		super.onResume();
		// The stored orientation and brightness are applied each time the screen resumes, with 4
		// mapped to full sensor as in onPreferenceChange.
		setRequestedOrientation(MainActivity.orientation==4 ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : MainActivity.orientation);
		AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
		active=true;
		if (lockScreenPref!=null) {
			// The switch is set from ShareUtils.isFourDigitPin() with its listener detached, then
			// the listener is attached again, so only user toggles reach onPreferenceChange.
			lockScreenPref.setOnPreferenceChangeListener(null);
			((SwitchPreference)lockScreenPref).setChecked(ShareUtils.isFourDigitPin());
			lockScreenPref.setOnPreferenceChangeListener(this);
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		this.hasFocus=hasFocus;
		if (hasFocus) {
			// active is false only after a focus loss, so the slider is re-synced with the window
			// brightness only when focus comes back.
			if (!active) {
				brightPref.syncProgress(getWindow());
				active=true;
			}
			// popupTarget is opened at most once. Exact keys open their list or dialog, and the
			// two prefixes are forwarded with targetClass to their option activities.
			if (!popupHandled && popupTarget!=null) {
				boolean known=true;
				if ("dorvitra_paging3".equals(popupTarget)) {
					MultiSelectListPreference paging3 = (MultiSelectListPreference) findPreference("dorvitra_paging3");
					if (paging3 != null)
						paging3.show();
				}
				else if ("dorvitra_paging2".equals(popupTarget)) {
					MultiSelectListPreference paging2 = (MultiSelectListPreference) findPreference("dorvitra_paging2");
					if (paging2 != null)
						paging2.show();
				}
				else if ("dorvitra_orientation2".equals(popupTarget)) {
					MyListPreference orientation = (MyListPreference)findPreference("dorvitra_orientation2");
					if (orientation!=null) orientation.show();
				}
				else if ("dorvitra_fileopt".equals(popupTarget)) {
					openFileOptActivity();
				}
				else if ("dorvitra_reslvl".equals(popupTarget)) {
					MyListPreference orientation = (MyListPreference)findPreference("dorvitra_reslvl");
					if (orientation!=null) orientation.show();
				}
				else if ("dorvitra_setminsize".equals(popupTarget)) {
					MyListPreference orientation = (MyListPreference)findPreference("dorvitra_setminsize");
					if (orientation!=null) orientation.show();
				}
				else if ("dorvitra_longclickm".equals(popupTarget)) {
					MyListPreference orientation = (MyListPreference)findPreference("dorvitra_longclickm");
					if (orientation!=null) orientation.show();
				}
				else if ("dorvitra_ani2".equals(popupTarget)) {
					MyListPreference ani2 = (MyListPreference)findPreference("dorvitra_ani2");
					if (ani2!=null) ani2.show();
				}
				else if ("dorvitra_fstype".equals(popupTarget)) {
					MyListPreference ani2 = (MyListPreference)findPreference("dorvitra_fstype");
					if (ani2!=null) ani2.show();
				}
				else if ("dorvitra_menutype".equals(popupTarget)) {
					showMenuTypeDialog();
				}
				else if (popupTarget.startsWith("dorvitra_fileopt2_")) {
					Intent intent=new Intent(this, FileOpt2Activity.class);
					intent.putExtra("class", targetClass);
					intent.putExtra("popup", popupTarget);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}
				else if ("dorvitra_ani#last".equals(popupTarget)) {
					showPageOptionDialog();
				}
				else if ("dorvitra_textopt".equals(popupTarget)) {
					openTextOptActivity();
				}
				else if ("dorvitra_ani".equals(popupTarget)) {
					MyListPreference ani2 = (MyListPreference)findPreference("dorvitra_ani");
					if (ani2!=null) ani2.show();
				}
				else if (popupTarget.startsWith("dorvitra_imageopt_")) {
					Intent intent=new Intent(this, ImageOptActivity.class);
					intent.putExtra("class", targetClass);
					intent.putExtra("popup", popupTarget);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}
				else known=false;
				// an unknown target stays pending
				if (known) popupHandled=true;
			}
			// adAttempts is reset to 0 here, so a banner starts on every focus gain that passes
			// this check.
			if (adAttempts<=0) {
				adAttempts=0;
				startAd();
			}
		}
		else {
			// On focus loss the banner is cancelled and dropped, and active is cleared for the
			// brightness re-sync above.
			active=false;
			if (adView!=null) { adView.cancelPending(); adView=null; }
		}
	}
	public void startAd() {
		// The previous banner is cancelled before a new one is taken for garleLio.
		if (adView!=null) adView.cancelPending();
		// garleLio must already be set by onCreate. The returned banner is resumed at once.
		adView = AdBannerManager.getBannerForGroup(garleLio, this);
		adView.resume();
	}
}
