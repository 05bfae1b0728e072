/*
 * Shows an image, archive or PDF full screen and ties its navigation, menus and settings dialogs
 * to one ImageViewView. parseIntent turns the launching Intent into an OpenResult: a PageSource, a
 * start position, a page mode (way), a half part, and crop settings taken from the most recent
 * matching record in MainActivity.lastFiles. onCreate binds the views and gets that result, then
 * showFile picks the position, hands the content to the viewer, starts a 200 ms tick thread and
 * registers a battery receiver. Settings live in MainActivity statics and are written back through
 * the shared preference file whenever a dialog changes them. onWindowFocusChanged runs a one-time
 * chain of guide dialogs, and each dialog's handlers hand on to the next one. onPause and
 * onDestroy save the current position as the newest recent-file record.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore.MediaColumns;
import android.provider.OpenableColumns;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipException;

import my.maru2.R;
import app.archive.UsbVolumes;
import my.garlelio.StringSplitter;

@SuppressLint("NewApi")
public class ImageViewActivity extends Activity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
     * newer instance created before the old one is destroyed keeps its reference.
     */
    public static ImageViewActivity instance;
    /**
     * Read from preference "iarrow" with -1 as default; saveState writes the same value back under
     * two keys.
     */
    int arrowIndex;
	/**
	 * Wall-clock time at which the arrows were last made opaque; the tick fades them once 1200 ms
	 * have passed since then.
	 */
	long lastFadeTime;
	/**
	 * Half part belonging to pendingPage; it is shown as a side label in the last-file dialog and
	 * passed to openPage when the user confirms.
	 */
	int lastPart;
	/**
	 * Tracks window focus; rescaling on configuration changes and restarting the slideshow in
	 * waitAndRefresh both wait for it.
	 */
	boolean windowFocused;
	/**
	 * Ends the tick thread's loop; set in onDestroy and when the inactivity timeout closes the
	 * viewer.
	 */
	boolean destroyed;
	boolean controlsVisible;
	ImageViewView viewer;
	ImageViewView2 webpView;
	/**
	 * refreshView handles at most one of these per call, preferring the fit reload over the
	 * overlay refresh, and clears only the flag it handled; pendingRewind is consumed in
	 * onWindowFocusChanged.
	 */
	boolean pendingOverlay, pendingFitView, pendingRewind;
	View headerView;
	View decorView;
	View keyboardDummy;
	boolean fromMain;
	boolean fromNext;
	TextView pageText;
	TextView timeText;
	TextView fileNameView;
	boolean fromLauncher;
	/**
	 * lastInteraction is an uptimeMillis stamp, and 0 turns the inactivity timeout off;
	 * lastKeyTime is -1 while a debounced volume-key page turn is running.
	 */
	long lastInteraction, lastKeyTime;
	ImageButton nextButton;
	ImageButton prevButton;
	ImageButton menuButton;
	ImageButton menuButton2;
	ImageView batteryIcon;
	/**
	 * Once true, later focus gains skip the guide-dialog chain in onWindowFocusChanged.
	 */
	boolean dialogShown;
	View helpBar;
	View buttonBar;
	Button helpButton1;
	Button helpButton2;
	/**
	 * autoNext means a slideshow is running; stopRequested keeps startSlide from being called
	 * again.
	 */
	boolean autoNext, stopRequested;
	/**
	 * When false and the viewer was not opened from MainActivity, onResume opens the lock screen
	 * instead of resuming.
	 */
	boolean allowResume;
	/**
	 * Page index to offer in the last-file dialog, or -1 when there is nothing to offer.
	 */
	int pendingPage=-1;
    /**
     * Copied from OpenResult.reopen; when true, the orientation and page-order prompts are
     * skipped.
     */
    boolean reopened;
	/**
	 * Frame waiting for the destination chooser; request 55 consumes it and always clears it, even
	 * when the chooser is cancelled.
	 */
	static PageSource.ImageFrame pendingExport;
	/**
	 * On the next focus gain the bars are rebuilt and the flag cleared; while set, the estimate
	 * dialog is not offered.
	 */
	static boolean reloadRequested;
    /**
     * Copies the battery broadcast's level, scale and status into MainActivity statics and raises
     * batteryChanged for the info bar; missing extras read as 0. showFile registers it and
     * onDestroy unregisters it.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if(intent==null)return;
            int level = intent.getIntExtra("level", 0);
            MainActivity.batteryScale=intent.getIntExtra("scale", 0);
            int status=intent.getIntExtra("status", 0);
            MainActivity.batteryChanged=true;
            MainActivity.batteryLevel=level;
            MainActivity.batteryStatus=status;
        }
    };

    /**
     * Carries everything parseIntent learned to showFile: position/part/way say where to open, the
     * prev fields hold the page of a different file found in the same folder, and the saved fields
     * hold the source's own starting point. -1 in prevIdx, prevSplit, prevCount or savedSplit
     * means the value was never set.
     */
    static class OpenResult{
    	@Override
		public String toString() {
			// Builds a one-line summary of the fields, headed by the content class's simple name.
			return content.getClass().getSimpleName()+":same="+same+",reopen="+reopen+",idx="+position+",part="+part+",split="+split+",pIdx="+prevIdx+",pPart="+prevPart+",pSplit="+prevSplit+",sIdx="+savedPosition+",sPart="+savedPart+",sSplit="+savedSplit;
		}
		PageSource content;
    	boolean same, exactMatch, reopen, notFoundShown, accessDenied;
    	BookmarkPosition position;
    	int part, way, split, prevIdx=-1, prevPart, prevSplit=-1, prevCount=-1, savedPart, savedSplit=-1;
    	BookmarkPosition savedPosition;
    }
	/**
	 * In ways 0 to 2 no page is split, so a stored part of 2 becomes a flip-scroll request and the
	 * part drops to 0. For example way 1 with part 2 opens part 0 with flipScroll set, while way 3
	 * passes part 2 through unchanged.
	 */
	private void setViewState(PageSource content, int way, BookmarkPosition page, int part) {
		boolean flipScroll=false;
		if(way<=2) {
			flipScroll=part==2;
			part=0;
		}
		viewer.setContent(content, page, way, part, flipScroll);
	}
	/**
	 * Returns null when nothing could be opened; with manualOpen it first shows a toast and
	 * finishes the activity. A URI that was refused for permission comes back as a result with
	 * null content, so a permission failure can be told apart from a missing file.
	 */
	static OpenResult parseIntent(Activity act, Intent intent, boolean manualOpen, boolean matchExact) {
		Bundle extra=intent.getExtras();
		File file=null;
		OpenResult result=new OpenResult();
		String type=intent.getType();
		String start=null;
		if(extra!=null) {
			// A "file" extra takes precedence; the intent's data URI is used only when it is
			// absent.
			file=(File)extra.get("file");
			start=extra.getString("start");
		}
		Uri uri=intent.getData();
		PageSource source=null;
		String uriStr=null;
		try{
			if(file!=null) {
				boolean usb=UsbVolumes.isUsbPath(file.getAbsolutePath());
				// Opening goes ahead for an existing non-empty file, or when a viewer is already
				// held, or for a USB path, where the existence check is skipped.
				if(file.exists()&&file.length()>0||MainActivity.activeViewer!=null||usb) {
					String ext=AppUtils.getExtension(file.getName());
					if("pdf".equals(ext)) {
						source=PdfDocumentSource.getInstance(file, act, false, usb);
						if(source==null) {
							if(manualOpen) {
								Toast.makeText(act, act.getString(R.string.pdferror), Toast.LENGTH_LONG).show();
								act.finish();
							}
							return null;
						}
					}
					else if(MainActivity.activeViewer!=null&&Uri.fromFile(file).equals(MainActivity.activeViewer.getUri())) {
						source=MainActivity.activeViewer;
						MainActivity.activeViewer=null;
					}
					else source=(MainActivity.ani2&0xff)==0xff ? 
								(usb?new SplitPageSource(new ArchiveImageSource(file, null, act, 1, true)):new SplitPageSource(new ArchiveReader(file, act, null, MainActivity.isFileListed(file.getParentFile())))):
							(AppUtils.isImageExtension(ext)? 
							(((MainActivity.fileOpt2&0x400)!=0)&& StorageUtils.isRemotePath(act, file.getAbsolutePath()) ? 
								(MainActivity.archiveMode==1? new ArchiveReader(file, act, null,false):new ArchiveImageSource(file, null, act, 1, usb))
							:new ArchiveReader(file, act, null, MainActivity.isFileListed(file.getParentFile()))):new ArchiveReader(file, act, null, false));
					// uriStr is the key compared with the first field of each recent-file record.
					uriStr=file.getAbsolutePath();
				}
			}
			else {
				// Share intents carry the URI in EXTRA_STREAM rather than in the data field.
				if(uri==null&&extra!=null)uri=(Uri)extra.get(Intent.EXTRA_STREAM);
				if(uri!=null) {
					source=openUri(act, uri, type, result);
					if(source!=null) {
						Uri sourceUri=source.getUri();
						// File-scheme sources use their bare path, so they compare equal to the
						// keys produced by the file branch above.
						uriStr="file".equals(sourceUri.getScheme()) ? sourceUri.getPath() : sourceUri.toString();
					}
					else uriStr=uri.toString();
				}
			}
		}catch (ZipException e) {
			if(manualOpen) {
				Toast.makeText(act, act.getString(R.string.ziperror), Toast.LENGTH_LONG).show();
				act.finish();
			}
			return null;
		}catch (Exception e) {
		}
		if(source==null) {
			if(result.accessDenied&&uri!=null)return result;
			if(manualOpen) {
				// notFoundShown keeps a toast already shown by openUri from appearing twice.
				if(!result.notFoundShown)Toast.makeText(act, act.getString(R.string.nofile), Toast.LENGTH_LONG).show();
				act.finish();
			}
			return null;
		}
		// The low byte of pageOrderState is read as a signed byte, so 0xff becomes -1; merge modes
		// are negative.
		int way=(byte)MainActivity.pageOrderState;
		int part=ImageViewView.toLayerType(way);
		// The source's split count doubles as the start page when no "start" extra is given.
		int idx=source.getSplitCount();
		boolean split=source.getContentType()==2;
		// Single-level sources record their own start as savedPosition; showFile relies on it in
		// every branch that uses it, and those branches are only reached for single-level content.
		if(source.getLevelCount()==1) {
			result.savedPosition=new BookmarkPosition();
			result.savedPosition.segment=source.size();
			result.savedPosition.page=result.savedPosition.tag=idx;
		}
		BookmarkPosition idx1;
		if(start!=null) {
			// A "start" value starting with a tab holds a BookmarkPosition after the tab. Any
			// other value is read after its first comma as "index[:part]", so "x,5:2" gives page 5
			// and part 2. With no comma, indexOf returns -1 and the whole string is parsed.
			if(start.charAt(0)=='\t') {
				idx1=BookmarkPosition.parse(start.substring(1), source.size());
			}
			else {
				String[] ar=start.substring(start.indexOf(',')+1).split(":");
				idx=AppUtils.parseIntOrDefault(ar[0], 0);
				if(ar.length>1) {
					part=AppUtils.parseIntOrDefault(ar[1], 0);
					// For split sources, the number of splits before that page is computed so the
					// viewer lands on the right split.
					if(split)result.split=((SplitPageSource)source).countSplits(idx, false);
				}
				idx1=source.getPage(idx);
			}
		}
		else {
			// Without a start, split sources map the index through getPageAt; other sources get a
			// plain position on that page spanning all pages.
			if(split){
				result.savedSplit=idx;
				idx1=source.getPageAt(idx);
			}
			else {
				idx1=new BookmarkPosition();
				idx1.segment = source.size();
				idx1.page=idx;
			}
			result.savedPart=part;
		}
		// Records are newline-separated, and their fields are tab-separated: [0] path, [1]
		// "page:offset[:segment]/tileW/tileH[/split]", [2] "way[:part]", and optionally [4] the
		// crop. Records are newest first, so the break below keeps only the most recent match.
		if(MainActivity.lastFiles!=null&&uriStr!=null) {
			String foldername=null;
			String[] folder=new String[2];
			if(source.getLevelCount()==1) {
				// The folder is used only for single-level sources; for others foldername stays
				// null and only the exact file can match.
				splitPath(uriStr,folder);
				foldername=folder[0];
			}
			String recent=MainActivity.lastFiles, p;
			StringTokenizer st=new StringTokenizer(recent, "\n");
			while(st.hasMoreTokens()) {
				p=st.nextToken();
				try{
					boolean v2=p.startsWith("v2:");
					String[] ar;
					// Prefixed records drop their three-character tag; unprefixed ones must pass
					// isImageRecord or they are skipped.
					if(v2||p.startsWith("v3:"))ar=p.substring(3).split("\t");
					else {
						ar=p.split("\t");
						if(!isImageRecord(ar))continue;
					}
					if(v2) {
						// v2 records go through fillSlotEntry before any of their fields are read.
						MainActivity.fillSlotEntry(ar);
					}
					boolean same=uriStr.equals(ar[0]);
					if(!same) {//different file but same folder
						// A different file counts only when matches need not be exact, the folder
						// is known, the record's name has a separator and is an image file, and it
						// lies in the same folder.
						if(matchExact||foldername==null)continue;
						if(!splitPath(ar[0], folder))continue;
						if(!AppUtils.isImageFileName(folder[1]))continue;
						if(!folder[0].equals(foldername))continue;
					}
					String[] opt=ar[2].split(":");
					String[] pages=ar[1].split("/");
					if(same) {
						result.same=true;
						result.exactMatch=matchExact;
						// The stored position applies only when no explicit start was given.
						// "12:300:40" gives page 12, offset 300, segment 40. A page of -1 on a
						// single-level source of 20 pages gives page 19, the last one.
						if(start==null) {
							String[] ar1=pages[0].split(":");
							idx1.page=AppUtils.parseIntOrDefault(ar1[0], 0);
							idx1.offset=AppUtils.parseIntOrDefault(ar1[1], 0);
							idx1.segment = ar1.length>2?AppUtils.parseIntOrDefault(ar1[2], 0):source.size();
							if(idx1.page<0&&source.getLevelCount()==1)idx1.page=source.size()-1;
							if(opt.length>1) {
								part=AppUtils.parseIntOrDefault(opt[1],0);
							}
							if(split){
								// Field 3 holds the split index, and "-" or a missing field means
								// it is computed from the position.
								if(pages.length>3&&!pages[3].equals("-"))result.split=Integer.parseInt(pages[3]);
								else result.split=((SplitPageSource)source).getSplitCountFor(idx1);
							}
							else if(pages.length>3&&!pages[3].equals("-"))result.split=Integer.parseInt(pages[3]);
						}
						if(source.getLevelCount()==1) {
							// Tile width and height come from fields 1 and 2 of the pages part.
							source.setTileSize(Integer.parseInt(pages[1]),Integer.parseInt(pages[2]));
						}
					}
					else {
						// For a sibling file only the prev fields are filled, and the chosen
						// position is left as it is.
						String[] ar1=pages[0].split(":");
						result.prevIdx=AppUtils.parseIntOrDefault(ar1[0], 0);
						result.prevCount=ar1.length>2?AppUtils.parseIntOrDefault(ar1[2], 0):-1;
						if(result.prevIdx<0&&source.getLevelCount()==1)result.prevIdx=source.size()-1;
						if(split)result.prevSplit=pages.length>3&&!pages[3].equals("-")?Integer.parseInt(pages[3]):((SplitPageSource)source).getSplitCountFor(idx1);
						if(opt.length>1)result.prevPart=AppUtils.parseIntOrDefault(opt[1],0);
					}
					// The way is stored either as a boolean (true gives 2, false gives 1) or as an
					// integer, with 1 as the default.
					if(opt[0].equals("true")||opt[0].equals("false"))way=Boolean.parseBoolean(opt[0])?2:1;
					else way=AppUtils.parseIntOrDefault(opt[0], 1);
					// A part of 0 in a split way (above 2) is replaced by that way's default half.
					if(way>2&&part==0)part=ImageViewView.toLayerType(way);
					String[] crop=null;
					if(ar.length>4) {
						crop=ar[4].split(":");
						// A crop field with a single value throws out of bounds here, which ends
						// in the error-report handler below.
						CropImageActivity.cropLeft=AppUtils.parseIntOrDefault(crop[0], 0);
						CropImageActivity.cropRight=AppUtils.parseIntOrDefault(crop[1], 0);
					}
					// Crop values are "left:right[:top:bottom[:center:fixed]]". With four values, the
					// uniform crop is inferred only when all four match, so "8:8:8:8" gives
					// uniform 8 with the flag set.
					if(crop!=null&&crop.length>3) {
						CropImageActivity.cropTop=AppUtils.parseIntOrDefault(crop[2], 0);
						CropImageActivity.cropBottom=AppUtils.parseIntOrDefault(crop[3], 0);
						if(crop.length>5) {
							CropImageActivity.cropCenter=AppUtils.parseIntOrDefault(crop[4], 0);
							CropImageActivity.rateFixed=AppUtils.parseIntOrDefault(crop[5], 0);
						}
						else if(CropImageActivity.cropLeft==CropImageActivity.cropRight&&CropImageActivity.cropLeft==CropImageActivity.cropTop&&CropImageActivity.cropLeft==CropImageActivity.cropBottom) {
							CropImageActivity.rateFixed=1;
							CropImageActivity.cropCenter=CropImageActivity.cropLeft;
						}
						else {
							CropImageActivity.rateFixed=0;
							CropImageActivity.cropCenter=0;
						}
					}
					else {
						// without top and bottom values, they repeat left and right
						CropImageActivity.cropTop=CropImageActivity.cropLeft;
						CropImageActivity.cropBottom=CropImageActivity.cropRight;
						// This branch also runs when the record has no crop field at all, and then
						// re-derives top, bottom and center from the crop values CropImageActivity
						// already holds.
						if(CropImageActivity.cropLeft!=CropImageActivity.cropRight) {
							CropImageActivity.rateFixed=0;
							CropImageActivity.cropCenter=0;
						}
						else {
							CropImageActivity.rateFixed=1;
							CropImageActivity.cropCenter=CropImageActivity.cropLeft;
						}
					}
					// A matching record was found, so showFile may offer or restore its position.
					result.reopen=true;
					break;
				}catch (ArrayIndexOutOfBoundsException e) {
					final String s = p;
					final Activity act1=act;
					final String msg = act.getClass().getName()+":InitResult init(...):ArrayIndexOutOfBoundsException:"+Base64.encodeToString(
							ShareUtils.toUtf8Bytes(s),Base64.URL_SAFE|Base64.NO_WRAP);
					act.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							AppUtils.sendErrorReport(act1, msg, R.string.errormail_title);
						}
					});
				}
			}
		}
		result.content=source;
		result.part=part;
		result.way=way;
		result.position=idx1;
		return result;
	}
	/**
	 * A record is rejected only when its path has an archive extension and its last field has a
	 * text extension; "a.zip ... x.txt" is rejected, while any image path passes.
	 */
	static boolean isImageRecord(String[] ar) {
		String ext=AppUtils.getExtension(ar[0]);
		return !AppUtils.isArchiveExtension(ext)||!AppUtils.isTextExtension(AppUtils.getExtension(ar[ar.length-1]));
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The locale is applied on every change, but rescaling waits until the window has focus.
		AppUtils.applyLocale(this);
		if(!windowFocused)return;
		if(viewer!=null) {
			if(newConfig.orientation== Configuration.ORIENTATION_PORTRAIT) {
				// Turning to portrait resets the scaler and frees the decoded page before the
				// scale is applied again.
				viewer.scaler.reset(true);
				viewer.decodedPage.release();
			}
			viewer.clearSavedTranslation();
			viewer.applyScale(true);
		}
	}
	/**
	 * Decides by extension first and falls back to sniffing the first 16 bytes. For an empty file
	 * read returns -1, and detectFileType then returns null because every length check fails.
	 */
	static PageSource openFile(Activity act, File file, OpenResult result) throws IOException{
		String ext=AppUtils.getExtension(file.getName());
		if("pdf".equals(ext))return PdfDocumentSource.getInstance(file, act, false, false);
		if(AppUtils.isArchiveOrImage(ext))return new ArchiveReader(file, act);
		InputStream in = new FileInputStream(file);
		byte[] b = new byte[16];
		int read=in.read(b);
		in.close();
		String binary=detectFileType(b,read);
		if("pdf".equals(binary))return PdfDocumentSource.getInstance(file, act, false, false);
		if(AppUtils.isArchiveOrImage(binary))return new ArchiveReader(file, act);
		return null;
	}
	/**
	 * keepScreenOn is in minutes: with 5, the viewer times out 300000 ms after the last
	 * interaction. 0 in either value turns the timeout off.
	 */
	static boolean isTimedOut(long lastInteraction) {
		return MainActivity.keepScreenOn> 0&&lastInteraction>0&&SystemClock.uptimeMillis()-lastInteraction>MainActivity.keepScreenOn*1000*60;
	}
	/**
	 * Merge orders are pageModes -1 to -4, shown as items 0 to 3 through index -pageMode-1. When
	 * the current mode is not a merge, it is switched to -1 and saved first, the low byte 0xff
	 * being -1 as a signed byte.
	 */
	private void showPageOrderDialog() {
		final int w=viewer.pageMode;
		int idx;
		if(w<0)idx=-w-1;
		else {
			viewer.pageMode=-1;
			MainActivity.pageOrderState=MainActivity.pageOrderState & (~0xff) | 0xff;
			MainActivity.savePreferences(this);
			idx=0;
		}
		String[] set =new String[]{getString(R.string.pagemerge_1_23_45),getString(R.string.pagemerge_1_32_54),getString(R.string.pagemerge_12_34),
			getString(R.string.pagemerge_21_43)};
		final ChoiceDialogHelper dialog=new ChoiceDialogHelper(this, getString(R.string.pageorder3), set, idx, (MainActivity.fileOpt&0x200)!=0) {
			@Override
			public void onChosen() {
				// Item i maps back to mode -(i+1), so the second item gives -2.
				int n=-(selectedIndex+1);
				if((MainActivity.fileOpt&0x800)!=0) {
					showDirectionDialog(n);
				}
				else {
					if((MainActivity.fileOpt&0x400)!=0) {
						// Modes -2 and -4 (the second and fourth entries) set the right-hand
						// paging values; the others set the left-hand ones, before the order is
						// applied.
						boolean right = n==-4||n==-2;
						if(right) {
							MainActivity.leftRight3=4;
							MainActivity.arrowType|=0x100;
							MainActivity.oneWayMode3=3;
						}
						else {
							MainActivity.leftRight3=1;
							MainActivity.arrowType&=0xffff00ff;
							MainActivity.oneWayMode3=0;
						}
			    	}
					changeRotation(w, n);
				}
			}
		};
		dialog.showDialog();
	}
	/**
	 * Opens a fixed web page in whichever activity handles ACTION_VIEW.
	 */
	static void openBlogLink(Activity act) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example/author/221807471784"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        act.startActivity(intent);
	}
	private void showOrientationDialog() {
		String[] orientations=this.getResources().getStringArray(R.array.orient);
		final String[] values=this.getResources().getStringArray(R.array.orientValues);
		int initialIndex;
		// If the current orientation is not among the values, the index ends at values.length.
		for(initialIndex=0;initialIndex<values.length;initialIndex++)if(values[initialIndex].equals(String.valueOf(MainActivity.orientation)))break;
		final int initialIndex1=initialIndex;
		ListDialog dialog=new ListDialog(this, this.getString(R.string.orientation), orientations, initialIndex) {
			@Override
			public void onChosen() {
				// The orientation changes only when a different entry is picked; value 4 means the
				// full sensor.
				if(initialIndex1!=selectedIndex) {
					MainActivity.orientation=Integer.parseInt(values[selectedIndex]);
					if(MainActivity.orientation==4)setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
					else setRequestedOrientation(MainActivity.orientation);
				}
				// Both choosing and cancelling move on along the same chain: page-order menu, then
				// last-file dialog, then the estimate dialog.
				if(!reopened&&!fromNext&&(MainActivity.menuFlags&4)>0) {
					showPageOrderMenu();
				}
				else if(pendingPage>=0)showLastFileDialog();
				else if(!MainActivity.estimated)MainActivity.estimated=AppUtils.checkEstDialog(ImageViewActivity.this);
			}
			@Override
			public void onCancelled() {
				if(!reopened&&!fromNext&&(MainActivity.menuFlags&4)>0) {
					showPageOrderMenu();
				}
				else if(pendingPage>=0)showLastFileDialog();
				else if(!MainActivity.estimated)MainActivity.estimated=AppUtils.checkEstDialog(ImageViewActivity.this);
			}
		};
		dialog.setHelpUrl("https://blog.example/author/221056570936");
		dialog.showDialog();
	}
	/**
	 * "/a/b/c.jpg" gives ["/a/b", "c.jpg"] and true; a name with no separator fills both slots
	 * with itself and returns false.
	 */
	static boolean splitPath(String s, String[] ar) {
		int j=s.lastIndexOf(File.separatorChar);
		if(j<0) {
			ar[0]=s;
			ar[1]=s;
			return false;
		}
		ar[0]=s.substring(0, j);
		ar[1]=s.substring(j+1, s.length());
		return true;
	}
	@Override
	public void onPause() {
		super.onPause();
		// The slideshow is stopped before saving, so the saved position is the page on screen.
		if(autoNext) {
			autoNext=false;
			viewer.stopSlide();
		}
		saveState();
		if(viewer!=null&&viewer.swipeLocked) viewer.resume();
		// 0 turns the timeout off while paused; onResume sets the timestamp again and re-adds the
		// keep-screen-on flag.
		lastInteraction=0;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	private void saveLastFile(){
		// Camera-folder launches and a viewer in the middle of reopening write no record.
		if(viewer==null||getIntent().getBooleanExtra("dcim", false)||viewer.reopening)return;
		String lastInfo=viewer.getLastInfo();
		if(lastInfo!=null) {
			addRecentFile(lastInfo, this);
		}
	}
	/**
	 * The new record goes first, then every older record whose path differs, ignoring any v2:/v3:
	 * tag. The total is capped at maxRecentEntries, the new record included. Adding a newer A to
	 * [A, B] gives [new A, B].
	 */
	static void addRecentFile(String fileAndIdx, Context context) {
		if(fileAndIdx==null)return;
		if(MainActivity.lastFiles==null)MainActivity.lastFiles=fileAndIdx;
		else {
			List<String> ar=StringSplitter.split(MainActivity.lastFiles, '\n', 100);
			StringBuilder sb=new StringBuilder(fileAndIdx);
			int count=1;
			String filePath=fileAndIdx.split("\t")[0];
			if(filePath.startsWith("v2:")||filePath.startsWith("v3:"))filePath=filePath.substring(3);
			String empPath;
			for(String s:ar) {
				empPath=s.split("\t")[0];
				if(empPath.startsWith("v2:")||empPath.startsWith("v3:"))empPath=empPath.substring(3);
				if(filePath.equals(empPath))continue;
				if(count<maxRecentEntries()) {
					sb.append('\n').append(s);
					count++;
				}
			}
			MainActivity.lastFiles=sb.toString();
		}
		BookmarkStore.markFile(fileAndIdx, context);
	}
	private boolean handleKey(int keyCode, KeyEvent event) {
		// Every key resets the inactivity timer, even keys that end up ignored.
		lastInteraction=SystemClock.uptimeMillis();
		if(0!=(MainActivity.paging3&8)){
			// Volume down (25) and up (24) turn pages when paging3 flag 8 is set. They are always
			// consumed so the volume does not change, and presses during decoding are dropped.
			if(keyCode==25||keyCode==24){
				if(viewer.isDecoding())return true;
				boolean down=keyCode==25;
				if((MainActivity.keyFlags&0x2000)!=0){
					// With key flag 0x2000, a press turns a page only when more than 400 ms have
					// passed since the last turn; -1 blocks turns while one is running. The
					// field's start value of 0 lets the first press through.
					if(lastKeyTime>=0&&SystemClock.uptimeMillis()-lastKeyTime>400) {
						lastKeyTime=-1;
						int flags=MainActivity.keyFlags;
						// Flag 0x40000000 makes both volume keys go forward. Otherwise, with flag
						// 0x1000000 clear, volume down goes forward and volume up goes back, and
						// setting the flag swaps them.
						if((flags&0x40000000)!=0||((flags&0x1000000)==0)==down)viewer.swipeNext();
						else viewer.swipePrev();
						lastKeyTime=SystemClock.uptimeMillis();
					}
				}
				else {
					int flags=MainActivity.keyFlags;
					if((flags&0x40000000)!=0||((flags&0x1000000)==0)==down)viewer.swipeNext();
					else viewer.swipePrev();
				}
				return true;
			}
		}
		// Key code 4 first stops a running slideshow; only a press with no slideshow closes the
		// viewer with a "closed" result.
		if(keyCode==4) {
			if(autoNext) {
				autoNext=false;
				ImageViewView.autoNextMode=0;
				viewer.stopSlide();
				return true;
			}
			Intent intent = new Intent();
			intent.putExtra("closed",true);
			setResult(RESULT_OK, intent);
			finish();
			return true;
		}
		if(keyCode==79) {//headset
			// The headset key toggles pause only during a slideshow; otherwise it falls through to
			// the default handling.
			if(autoNext) {
				viewer.togglePause();
				return true;
			}
		}
		else {
			// The shared keyboard handler gets the first chance at every other key.
			if(AppUtils.handleKeyEvent(this, event, R.string.keyboarddesc_viewer))return true;
			// With volumeKeyMode on, the d-pad and page keys turn pages, left and up going back.
			if(MainActivity.volumeKeyMode>0) {
				if(keyCode==21||keyCode==19||keyCode==92){//dpad left
					viewer.swipePrev();
					return true;
				}
				if(keyCode==22||keyCode==20||keyCode==93){//dpad right
					viewer.swipeNext();
					return true;
				}
			}
			// Key code 61 is always consumed, but it opens the options menu only with Ctrl held.
			if(keyCode==61) {
				if(event.isCtrlPressed())this.showOpt(null);
				return true;
			}
			// Ctrl with key 42 goes forward, or toggles pause during a slideshow; while input is
			// blocked the key is consumed with no action.
			if(event.isCtrlPressed()&&keyCode==42) {
				if(StorageUtils.isInputBlocked(this))return true;
				if(autoNext) {
					viewer.togglePause();
				}
				else viewer.swipeNext();
				return true;
			}
			if(event.isCtrlPressed()&&keyCode==44) {
				if(StorageUtils.isInputBlocked(this))return true;
				if(autoNext) {
					viewer.togglePause();
				}
				else viewer.swipePrev();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	private void showDirectionDialog(final int direction) {
		// Modes whose absolute value is 2 or 4 get the right-to-left explanation, all others the
		// left-to-right one.
		final boolean twoPageSplit= direction==2||direction==4||direction==-4||direction==-2;
		if(twoPageSplit) {
			String info=getString(R.string.changedirection1)+"\n\n  ";
			// Each offset is taken just before a parenthesized note, so the accent span runs from
			// its opening parenthesis to the next newline; the last span runs to the end.
			int off=info.length();
			info+=getString(R.string.onetap);
			int o1=info.length();
			info+="("+getString(R.string.bothside3)+")\n  ";
			info+=getString(R.string.arrow);
			int o2=info.length();
			info+="("+getString(R.string.arrowreverse)+")\n  "+getString(R.string.drag);
			int o3=info.length();
			info+="("+getString(R.string.dragerightleft)+")";
			SpannableStringBuilder ssb=new SpannableStringBuilder(info);
			// 17 is Spanned.SPAN_INCLUSIVE_EXCLUSIVE.
			int style=17;
			int color=AppUtils.getThemeAccentColor();
			ssb.setSpan(new ForegroundColorSpan(color), o1, info.indexOf('\n', o1+1), style);
			ssb.setSpan(new ForegroundColorSpan(color), o2, info.indexOf('\n', o2+1), style);
			ssb.setSpan(new ForegroundColorSpan(color), o3, info.length(), style);
			ssb.setSpan(new RelativeSizeSpan(0.9f),off,info.length(),style);
			DirectionDialog dialog=new DirectionDialog(this, getString(R.string.changedirection), ssb,
					getString(R.string.lefthand), getString(R.string.righthand),getString(R.string.keepcurrent),false, true) {
	
				// Keeping the current settings applies the order with the direction fields
				// untouched, and the other two buttons first write one of two fixed sets of
				// direction values.
				@Override
				public void onDefaultDismiss() {
					applyPageOrder(direction);
				}
	
				@Override
				public void onYesDismissed() {
					MainActivity.leftRight3=4;
					MainActivity.arrowType|=0x100;
					MainActivity.oneWayMode3=3;
					applyPageOrder(direction);
				}
	
				@Override
				public void onNoDismissed() {
					MainActivity.leftRight3=1;
					MainActivity.arrowType&=0xffff00ff;
					MainActivity.oneWayMode3=0;
					applyPageOrder(direction);
				}
			};
			dialog.expandNeutralButton();
			dialog.adjustDialogSize();
		}
		else {
			// For non-split orders only one direction can be chosen: confirming writes the
			// left-to-right values, and cancelling keeps the current ones.
			String info=getString(R.string.changedirection2)+"\n\n"+getString(R.string.onetap);
			int o1=info.length();
			info+="("+getString(R.string.bothside)+")\n"+getString(R.string.arrow);
			int o2=info.length();
			info+="("+getString(R.string.arrownormal)+")\n"+getString(R.string.drag);
			int o3=info.length();
			info+="("+getString(R.string.drageleftright)+")";
			SpannableStringBuilder ssb=new SpannableStringBuilder(info);
			int color=AppUtils.getThemeAccentColor();
			ssb.setSpan(new ForegroundColorSpan(color), o1, info.indexOf('\n', o1+1), 17);
			ssb.setSpan(new ForegroundColorSpan(color), o2, info.indexOf('\n', o2+1), 17);
			ssb.setSpan(new ForegroundColorSpan(color), o3, info.length(), 17);
			MessageDialog dialog=new MessageDialog(this, getString(R.string.changedirection),
					ssb, getString(R.string.righthand), getString(R.string.keepcurrent)) {
	
				@Override
				public void onCancelled() {
					applyPageOrder(direction);
				}
	
				@Override
				public void onConfirmed() {
					MainActivity.leftRight3=1;
					MainActivity.arrowType&=0xffff00ff;
					MainActivity.oneWayMode3=0;
					applyPageOrder(direction);
				}
			};
			dialog.onShown();
			dialog.resizeDialog();
		}
	}
	private void applyPageOrder(int n) {
		// The viewer's current pageMode is passed as the old mode.
		changeRotation(viewer.pageMode, n);
	}
	private void changeRotation(int o, int n) {
		// Three cases. Crossing between split ways (above 2) and the rest, such as 2 to 3, goes
		// through saveRotation. A change of sign, or a change between two merge modes, such as -1
		// to 2 or -1 to -3, goes through applyRotation. Everything else, such as 1 to 2, only
		// updates the mode and reloads if the split state changed.
		if((o>2)^(n>2)){
			saveRotation(n);
		}
		else if(((o<0&&n<0)&&o!=n)||((o<0)^(n<0))) {
			applyRotation(n,getSharedPreferences("guelga-pref", MODE_PRIVATE).edit());
		}
		else{
			// A pageBits result above 0 marks a mode whose pages are split, which decides whether
			// the rotation notice applies.
			boolean lastIsSplit=viewer.pageBits(o)>0, nowIsSplit=viewer.pageBits(n)>0;
			viewer.pageMode=n;
			String res=null;
			if(lastIsSplit&&!nowIsSplit) {
				viewer.loadPage(ImageViewView.reloadCode);
				viewer.updateMatrixIfChanged(true);
				res=this.getString(R.string.rotate_notapplied);
				Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
			}
			else if(!lastIsSplit&&nowIsSplit){
				viewer.loadPage(ImageViewView.reloadCode);
				viewer.updateMatrixIfChanged(true);
				// Bits 8 to 11 of cropViewState count quarter turns. A value of 3 shows 270, and a
				// value of 5 shows 450 % 360 = 90.
				res=this.getString(R.string.rotate_applied).replace("{0}", String.valueOf((int)(((MainActivity.cropViewState>>8)&0xf)*90%360)));
				Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
			}
			// Only the low byte of pageOrderState changes: n = -3 stores 0xfd.
			MainActivity.pageOrderState=MainActivity.pageOrderState & (~0xff) |(0xff&n);
			MainActivity.savePreferences(this);
		}
	}
	private void showDirectionInfo(final int direction) {
		final boolean twoPageSplit=direction==2||direction==4||direction==-4||direction==-2;
		// The target direction values are computed first: split orders want 4, bit 0x100 set and
		// 3, the others 1, bit 0x100 cleared and 0.
		int d=4, f=0x100|MainActivity.arrowType, s=3;
		if(!twoPageSplit) {
			d=1;
			f=MainActivity.arrowType&0xffff00ff;
			s=0;
		}
		// The dialog is skipped, and the target applied at once, when its "don't show again" flag
		// is set or the settings already match the target.
		if(0!=(MainActivity.dialogFlags&0x4000000)||(d==MainActivity.leftRight3&&f==MainActivity.arrowType&&s==MainActivity.oneWayMode3)) {
			MainActivity.leftRight3=d;
			MainActivity.arrowType=f;
			MainActivity.oneWayMode3=s;
			applyPageOrder(direction);
			return;
		}
		CharSequence msg=AppUtils.highlightTwoSegments(getString(R.string.paging4));
		String info="\n\n  "+getString(R.string.onetap);
		if(twoPageSplit) {
			info+="("+getString(R.string.bothside3)+")\n  "+getString(R.string.arrow)+
			"("+getString(R.string.arrowreverse)+")\n  "+getString(R.string.drag)+
			"("+getString(R.string.dragerightleft)+")";
		}
		else {
			info+="("+getString(R.string.bothside)+")\n  "+getString(R.string.arrow)+
					"("+getString(R.string.arrownormal)+")\n  "+getString(R.string.drag)+
					"("+getString(R.string.drageleftright)+")";
		}
		SpannableStringBuilder ssb=new SpannableStringBuilder(info);
		ssb.setSpan(new RelativeSizeSpan(0.9f), 0, info.length(),17);
		ssb=ssb.insert(0, msg);
		final int d1=d, f1=f, s1 = s;
		MessageDialog dialog=new MessageDialog(this, getString(R.string.info), ssb, getString(R.string.ook),false, true, true,
				getString(R.string.keepcurrent), false) {

			@Override
			public void onCancelled() {
  				if(!this.isShowAgainUnchecked()) {
					MainActivity.dialogFlags|=0x4000000;
					MainActivity.savePreferences(ImageViewActivity.this);
				}
				// The secondary button switches the paging option to 0x1000 (clearing 0x400 and
				// 0x800) and applies the order without touching the direction; a plain cancel
				// changes nothing more.
				if(secondaryClicked) {
					MainActivity.fileOpt=(MainActivity.fileOpt&~0x400&~0x800)|0x1000;
					applyPageOrder(direction);
				}
			}

			@Override
			public void onConfirmed() {
				if(!this.isShowAgainUnchecked()) {
					MainActivity.dialogFlags|=0x4000000;
					MainActivity.savePreferences(ImageViewActivity.this);
				}
				MainActivity.leftRight3=d1;
				MainActivity.arrowType=f1;
				MainActivity.oneWayMode3=s1;
				applyPageOrder(direction);
			}
		};
		dialog.onShown();
		dialog.resizeDialog();
		
	}
	
	private void openMenu(boolean b) {
		// Bits 8 to 15 of menuButton choose the menu: 0x100 and 0x300 open the file-info activity
		// in menu mode, and any other value opens the menu activity with a bottom or top layout.
		// The chosen action returns under request 11.
		int style=MainActivity.menuButton&0xff00;
		Intent intent;
		int flags;
		if(style==0x100||style==0x300) {
			intent =new Intent(this, FSImageActivity.class);
			intent.putExtra("menu", Boolean.TRUE);
			intent.putExtra("file", viewer.content.getUri());
			flags=Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
		}else {
			intent=new Intent(this,V14MenuActivity.class);
			intent.putExtra("layout", b?R.layout.imagemenu_bottom:R.layout.imagemenu);
			flags=Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION;
		}
		intent.setFlags(flags);
		intent.putExtra("class", "ImageViewActivity");
		intent.putExtra("width", decorView.getWidth());
		startActivityForResult(intent,11);
	}
	private void applyRotation(int n,SharedPreferences.Editor editor) {
		// Writes the new mode to preferences right away through the given editor.
		boolean lastIsSplit=viewer.pageBits(viewer.pageMode)>0, nowIsSplit=false;
		viewer.pageMode=n;
		MainActivity.pageOrderState=MainActivity.pageOrderState & (~0xff) |(0xff&n);
		MainActivity.writePreferences(editor);
		editor.apply();
		boolean pan=false;
		// In split ways a shown half becomes the whole page, remembering whether it was half 2 so
		// it can pan there. A whole page picks half 2 when panned left and half 1 otherwise.
		// Non-split ways always clear halfPart.
		if(viewer.pageMode>2) {
			if(viewer.halfPart!=0)
			{	
				pan= (viewer.halfPart==2);
				viewer.halfPart=0;
			}
			else {
				if(viewer.isPannedLeft())viewer.halfPart=2;
				else viewer.halfPart=1;
			}
		}else viewer.halfPart=0;
		viewer.setView(ImageViewView.reloadCode);
		nowIsSplit=viewer.pageBits(n)>0;
		String res=null;
		if(lastIsSplit==false&&nowIsSplit==true) {
			viewer.updateMatrixIfChanged(true);
			res=this.getString(R.string.rotate_applied).replace("{0}", String.valueOf((int)(((MainActivity.cropViewState>>8)&0xf)*90%360)));
		}
		else if(lastIsSplit==true&&nowIsSplit==false){
			viewer.updateMatrixIfChanged(true);
			res=this.getString(R.string.rotate_notapplied);
		}
		else {
			// With no change in split state, no toast is shown, and the view only pans if it was
			// showing half 2.
			if(pan)viewer.scrollHorizontal(true);
			return;
		}
		Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
	}
	private void saveRotation(int n) {
		applyRotation(n,getSharedPreferences("guelga-pref", MODE_PRIVATE).edit());
	}
	static PageSource openUri(Activity activity, Uri uri, String type, OpenResult result) throws IOException {
	    String scheme = uri.getScheme();
	    // File URIs go straight to openFile; schemes other than file and content return null.
	    if (scheme.equals("file")) {
	        String filename = uri.getSchemeSpecificPart();
	        File file = new File(filename);
	        return openFile(activity, file, result);
	    }

	    if (scheme.equals("content")) {
	    	String displayName=null,filename;
	    	// One content host is opened directly as a single image item by path.
	    	if (uri.getHost().equals("mms")) { return new ImageItem(uri.getPath(), uri, activity);}
	    	Cursor cursor=null;
	    	try{
	    	cursor = activity.getContentResolver().query(uri,
	                new String[] { OpenableColumns.DISPLAY_NAME, MediaColumns.DATA }, null, null, null);
		        if (cursor != null&&cursor.moveToFirst()) {
		        	int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		        	if(nameIndex>=0) 
		        		displayName=cursor.getString(nameIndex);
		            int dataIndex = cursor.getColumnIndex(MediaColumns.DATA);
		            if(dataIndex>=0)
		            	filename = cursor.getString(dataIndex);
		            else filename=null;
		            cursor.close();
		            // A readable DATA path opens as a file, and an unreadable one is reported as
		            // access denied.
		            if(filename!=null) {
			            File file = new File(filename);
		            	if(!file.canRead()) {
		            		result.accessDenied=true;
		    	            return null;
		            	}
		            	return openFile(activity, file, result);
		            }
		            if(displayName!=null) {
		            	displayName=AppUtils.decodeMimeHeader(displayName);
		            	String ext=AppUtils.getExtension(displayName);
		            	// Without a path, documents and archive MIME types need file access and
		            	// are reported as denied, while images are streamed from the URI itself.
		            	if(AppUtils.isDocumentExtension(ext)||AppUtils.isArchiveMimeType(type)) {
		            		result.accessDenied=true;
		    	            return null;
		            	}
						if(AppUtils.isImageExtension(ext))return new ImageItem(displayName, uri, activity);
		            }
		        }
		        else {//ASTRO
		        	filename=uri.getPath();
		        	if("com.metago.astro.filecontent".equals(uri.getHost())&&filename.startsWith("/file"))filename=filename.substring(5);
		            File file = new File(filename);
		            if(!file.canRead()) {
	            		result.accessDenied=true;
	    	            return null;
	            	}
		            return openFile(activity, file, result);
		        }
	    	}catch (SecurityException e) {
	    		result.accessDenied=true;
	    	}catch (Exception e) {
	    	}finally {
	    		if(cursor!=null&&!cursor.isClosed())cursor.close();
	    	}
	    }
	    return null;
	}
    /**
     * Matches the magic bytes at the start of a file and returns a lowercase format name, or null.
     * Each test checks len first, so bytes that were never read are never compared.
     */
    public static String detectFileType(byte[] b, int len)
    {
        if (len > 7&&(b[0]&0xff) == 0x89 && b[1] == 0x50 && b[2] == 0x4E && b[3] == 0x47 &&
            b[4] == 0x0D && b[5] == 0x0A && b[6] == 0x1A && b[7] == 0x0A)
        {
            return "png";
        }
        if (len > 3&&b[0] == 0x47 && b[1] == 0x49 && b[2] == 0x46 && b[3] == 0x38)
        {
            return "gif";
        }
        // JPEG matches three fixed bytes plus a fourth byte above 0xDF.
        if (len > 3&&(b[0]&0xff) == 0xFF && (b[1]&0xff) == 0xD8 && (b[2]&0xff) == 0xFF && (b[3]&0xff) > 0xDF)
        {
            return "jpg";
        }
        if (len > 1&&b[0] == 0x42 && b[1] == 0x4D)
        {
            return "bmp";
        }
        // WebP needs 12 bytes: a four-byte container header at 0 to 3 and a format tag at 8 to 11.
        if (len > 11&&b[0] == 0x52 && b[1] == 0x49 && b[2] == 0x46 && b[3] == 0x46 &&
                b[8] == 0x57 && b[9] == 0x45 && b[10] == 0x42 && b[11] == 0x50)
            {
                return "webp";
            }

        // The first four bytes are combined big-endian into one int and compared with the archive
        // signature.
        if(len > 3&&(b[0]&0xff) * 256 * 256 * 256 + (b[1]  & 0xff) * 256 * 256 +(b[2] & 0xff) * 256 +(b[3] & 0xff) == 0x504b0304)
        {
            return "zip";
        }
        if (len > 6&&b[0] == 0x52 && b[1] == 0x61 && b[2] == 0x72 && b[3] == 0x21 &&
            b[4] == 0x1A && b[5] == 0x07 && b[6] == 0x00)
        {
            return "rar";
        }
        if (len > 5&&b[0] == 0x37 && b[1] == 0x7A && (b[2]&0xff) == 0xBC && (b[3]&0xff) == 0xAF &&
            b[4] == 0x27 && b[5] == 0x1C)
        {
        	return "7z";
        }
        if (len > 3&&b[0] == 0x25 && b[1] == 0x50 && b[2] == 0x44 && b[3] == 0x46)
        {
        	return "pdf";
        }
        // TIFF is accepted in both byte orders.
        if (len > 3&&(b[0] == 0x49 && b[1] == 0x49 && b[2] == 0x2A && b[3] == 0x00 || b[0] == 0x4D && b[1] == 0x4D && b[2] == 0x00 && b[3] == 0x2A))
        { 
        	return "tif"; 
        }
        return null;
    }
	/**
	 * Caps the recent list in addRecentFile, the newest record included.
	 */
	static int maxRecentEntries() {
		return 200;
	}
	static int getTextColor() {
		// On either of the first two filter backgrounds, statusBar bit 0x1000000 chooses between
		// two text colors; every other background uses a single default.
		if(MainActivity.backgroundColor==ColorSetupActivity2.filterColors[0]||MainActivity.backgroundColor==ColorSetupActivity2.filterColors[1]) {
			return (MainActivity.statusBar&0x1000000)!=0?-1052689:-11385;
		}
		return -15724528;
	}
	void openHelpBlog() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example/author/221306968249"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
	}
	/**
	 * Opens the preferences screen as a popup for the resolution setting.
	 */
	void openResolutionPrefs() {
		Intent intent;
		int flags;
		intent=new Intent(this,PrefActivity.class);
		intent.putExtra("class","ImageViewActivity");
		intent.putExtra("popup", "dorvitra_reslvl");
		intent.putExtra("width", decorView.getWidth());
		flags=Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION;
		intent.setFlags(flags);
		startActivity(intent);
	}
	void showFile(OpenResult opts, boolean savedState) {
		Intent intent=getIntent();
		// force-last, dcim, an exact match or a restored state open the given position directly,
		// with no resume prompt.
		boolean skip=intent.getBooleanExtra("force-last", false),dcim=intent.getBooleanExtra("dcim", false);
		// menuFlags bit 0x20 or a launcher start means the viewer asks before jumping to the
		// recorded page.
		boolean skipResume = 0!=(MainActivity.menuFlags&0x20)||fromLauncher;
		pendingPage=-1;
		PageSource content=opts.content;
		// The later branches all read savedPosition, which parseIntent sets only for single-level
		// content; multi-level content never reaches them.
		if(content.getLevelCount()!=1||skip||dcim||opts.exactMatch||savedState) {
			setViewState(content, opts.way, opts.position, opts.part);
		}
		else if(opts.reopen&&skipResume){
			// The recorded page is offered only if it still lies within the content and differs
			// from the start: starting at page 0 with page 7 recorded gives pendingPage 7 while
			// the view opens at 0.
			if(opts.same&&opts.position.page<content.size()) {
				int idx=opts.position.page;
				if(idx!=opts.savedPosition.page||(opts.way>2&&opts.part!=opts.savedPart)) {
					pendingPage=idx;
					lastPart=opts.part;
				}
			}
			if(!opts.same&&opts.prevIdx<content.size()) {
				int idx=opts.prevIdx;
				if(idx!=opts.savedPosition.page||(opts.way>2&&opts.prevPart!=opts.savedPart)) {
					pendingPage=idx;
					lastPart=opts.prevPart;
				}
			}
			setViewState(content, opts.way, opts.savedPosition, opts.savedPart);
		}
		else if(0==(MainActivity.menuFlags&0x80)) {
			if(opts.prevIdx>=0) {
				boolean flipScroll=false;
				if(opts.way<=2){
					flipScroll=opts.prevPart==2;
					opts.prevPart=0;
				}
				BookmarkPosition idx = new BookmarkPosition();
				idx.segment = content.size();
				idx.page=idx.tag=opts.prevIdx;
				viewer.setContent(content, idx, opts.way, opts.prevPart, flipScroll);
			}
			else {
				setViewState(content, opts.way, opts.position, opts.part);
			}
		}
		else{	
			setViewState(content, opts.way, opts.savedPosition, opts.savedPart);
		}
		if(!fromMain) MainActivity.lastActionTime = System.currentTimeMillis();
		// Posts tickRunnable every 200 ms until destroyed is set; the loop checks the flag only
		// after sleeping.
		new Thread() {

			@Override
			public void run() {
				do {
					ImageViewActivity.this.runOnUiThread(tickRunnable);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				}while(!destroyed);
			}
			
		}.start();
		// Newer SDKs require the export flag; the battery broadcast is sticky, so the receiver
		// gets current values as soon as it is registered.
		if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU)
     		registerReceiver(this.batteryReceiver, 
     	            new IntentFilter(Intent.ACTION_BATTERY_CHANGED), android.content.Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(this.batteryReceiver, 
	            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	
	final Runnable tickRunnable = new Runnable() {

		@Override
		public void run() {
			try {
			if(viewer==null)return;
			// Arrows fade 1200 ms after they were last made opaque, unless swiping is locked.
			if(!viewer.swipeLocked&&controlsVisible&&(System.currentTimeMillis()-lastFadeTime)>1200)fadeButtons(false);
			viewer.updateInfoBar();
			// The slideshow advances on each tick except in display mode 7.
			if(autoNext&&viewer.displayMode!=7)viewer.tickSlide();
			if(isTimedOut(lastInteraction)) {
				Toast.makeText(ImageViewActivity.this, R.string.timerfinish, Toast.LENGTH_SHORT).show();
				finish();
				// Setting destroyed stops the tick thread right after the timeout closes the
				// viewer; exceptions are swallowed so that one bad tick cannot crash the viewer.
				destroyed=true;
			}
			}catch (Exception e) {}
		}
		
	};

	void refreshView() {
		if(viewer==null)return;
		if(buttonBar!=null) {
			// paging3 bit 4 shows the arrow bar, and controlsVisible follows it.
			if(0!=(MainActivity.paging3&4)){
				buttonBar.setVisibility(View.VISIBLE);
				this.controlsVisible=true;
			}
			else {
				buttonBar.setVisibility(View.GONE);
				this.controlsVisible=false;
			}
		}
		if(viewer.reopenNeeded) {
			viewer.clearSavedTranslation();
			viewer.applyScale(true);
		}
		else if(pendingFitView){
			viewer.loadPage(ImageViewView.reloadCode);
			pendingFitView=false;
		}
		else if(pendingOverlay){
			viewer.loadPage(ImageViewView.refreshCode);
			pendingOverlay=false;
		}
	}
	boolean isControlsShown() {
		return buttonBar!=null&&buttonBar.isShown();
	}
	
	void showPageOrderMenu(){
			int s=viewer.pageMode;
			// The menu item comes from pageMode: 0 gives 0, any merge mode gives 1, and a positive
			// mode s gives s+1, so mode 3 gives item 4. Picking item k of 2 or more maps back to
			// mode k-1.
			int item=s==0 ? 0 :s<0 ? 1 : s+1;
			String[] set =new String[]{getString(R.string.pageorder_none),getString(R.string.pagemerge),getString(R.string.left_right),getString(R.string.right_left),
				getString(R.string.left_right_crop),getString(R.string.right_left_crop)};
			
			final ChoiceDialogHelper dialog=new ChoiceDialogHelper(this, getString(R.string.pageorder2), set, item, (MainActivity.fileOpt&0x200)!=0) {
				@Override
				public void onChosen() {
					// fileOpt decides the flow: 0x800 asks for a direction, 0x400 shows the
					// direction info, and 0x1000 applies the order directly. With none of these
					// set, the choice is ignored.
					int flags=MainActivity.fileOpt;
					if((flags&0x800)!=0) {
						if(selectedIndex==0) {
							showDirectionDialog(0);
							return;
						}
						if(selectedIndex!=1) {
							showDirectionDialog(selectedIndex-1);
							return;
						}
					}
					else if((flags&0x400)!=0){
						if(selectedIndex==0) {
							showDirectionInfo(0);
							return;
						}
						if(selectedIndex!=1) {
							showDirectionInfo(selectedIndex-1);
							return;
						}
					}
					else if((flags&0x1000)!=0) {
						if(selectedIndex==0) {
							applyPageOrder(0);
							return;
						}
						if(selectedIndex!=1) {
							applyPageOrder(selectedIndex-1);
							return;
						}
					}
					else return;
					// the merge item opens the merge order choice
					showPageOrderDialog();
				}
			};
			dialog.showDialog();
		
	}
	public void fadeButtons(boolean b) {
		if(!this.isControlsShown())return;
		Drawable bg;
		// Opaque arrows reset the fade timer; faded arrows are drawn at alpha 0x40, about a
		// quarter. Nothing happens while the bar is hidden.
		if(b||viewer.swipeLocked) {
			this.lastFadeTime=System.currentTimeMillis();
			this.controlsVisible=true;
			bg =prevButton.getBackground();
			if(bg!=null) {
				bg.setAlpha(0xff);
				prevButton.setBackgroundDrawable(bg);
			}
			bg=nextButton.getBackground();
			if(bg==null)return;
			bg.setAlpha(0xff);
			nextButton.setBackgroundDrawable(bg);
		}
		else {
			this.controlsVisible=false;
			bg =prevButton.getBackground();
			if(bg!=null) {
				bg.setAlpha(0x40);
				prevButton.setBackgroundDrawable(bg);
			}
			bg=nextButton.getBackground();
			if(bg==null)return;
			bg.setAlpha(0x40);
			nextButton.setBackgroundDrawable(bg);
		}
	}
	void updateStatusBar() {
		// Low byte of statusBar: 0 hides the header, 4 hides the time and shows the file name, 1
		// to 3 show the time and keep the name's space empty, and above 4 show both.
		int vis=MainActivity.statusBar&0xff;
		if(vis==0)headerView.setVisibility(View.GONE);
		else {
			headerView.setVisibility(View.VISIBLE);
			applyColors();
			if(vis==4)timeText.setVisibility(View.GONE);
			else {
				timeText.setVisibility(View.VISIBLE);
				if(vis<4){
					fileNameView.setVisibility(View.INVISIBLE);
					return;
				}
			}
			fileNameView.setVisibility(View.VISIBLE);
		}
	}

	void showSettingsDialog() {
		BrightnessController dialog = new BrightnessController(this) {
			@Override
			public void onFinished() {
				// The checkbox is stored as menuFlags bit 0x10 before the chain moves on to
				// orientation, page order, last file and estimate.
				MainActivity.menuFlags=isShowAgainChecked()?MainActivity.menuFlags|0x10:MainActivity.menuFlags&(~0x10);
				MainActivity.savePreferences(ImageViewActivity.this);
				if(!reopened&&!fromNext&&(MainActivity.menuFlags&2)>0) {
					showOrientationDialog();
				}
				else if(!reopened&&!fromNext&&(MainActivity.menuFlags&4)>0) {
					showPageOrderMenu();
				}
				else if(pendingPage>=0)showLastFileDialog();
				else if(!MainActivity.estimated)MainActivity.estimated=AppUtils.checkEstDialog(ImageViewActivity.this);
			}
			@Override
			public void applyPreset(int i) {
				super.applyPreset(i);
				MainActivity.menuFlags=isShowAgainChecked()?MainActivity.menuFlags|0x10:MainActivity.menuFlags&(~0x10);
				MainActivity.savePreferences(ImageViewActivity.this);
				if(!reopened&&!fromNext&&(MainActivity.menuFlags&2)>0) {
					showOrientationDialog();
				}
				else if(!reopened&&!fromNext&&(MainActivity.menuFlags&4)>0) {
					showPageOrderMenu();
				}
				else if(pendingPage>=0)showLastFileDialog();
				else if(!MainActivity.estimated)MainActivity.estimated=AppUtils.checkEstDialog(ImageViewActivity.this);
			}
		};
		dialog.showDialog();
	}
	void openCrop() {
		// Animated images cannot be cropped; a warning is shown instead. Request 12 refreshes the
		// matrix on return.
		if(viewer.isAnimated()) {
			new MessageDialog(this, getString(R.string.warning), getString(R.string.notsupportcrop2),false, false).resizeDialog();
			return;
		}
		Intent intent= new Intent(this,CropImageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("class", "ImageViewActivity");
		intent.putExtra("way", viewer.pageMode);
		intent.putExtra("pos", viewer.content.getPageNumber(viewer.currentPage));
		intent.putExtra("part", viewer.halfPart);
		intent.putExtra("width", decorView.getWidth());
		startActivityForResult(intent,12);
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent extra){
		// Every Throwable from a result handler is swallowed.
		try{
		super.onActivityResult(reqCode, resultCode, extra);
		switch (reqCode) {
		case 12:
			viewer.updateMatrixIfChanged(true);
			break;
		case 11:
			if(extra!=null) {
				// The menu activity returns an action code, each opening one follow-up screen;
				// unknown codes are ignored.
				int act=extra.getIntExtra("action", 0);
				if(act==1) {
					openFileInfo();
				}
				else if(act==2) {
					openCrop();
				}
				else if(act==3) {
					openColorSetup();
				}
				else if(act==4) {
					showPageOrderMenu();
				}
				else if(act==9) {
					openBlogLink(this);
				}
				else if(act==5) {
					V14MenuActivity.showOrientationDialog(this, new Runnable() {
						
						@Override
						public void run() {
							int orientation=MainActivity.orientation;
							setRequestedOrientation(orientation==4?ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:orientation);
						}
					});
				}
				else if(act==10) {
					showMore(null);
				}
				else if(act==12) {
					// The slideshow is stopped before its settings dialog opens.
					if(autoNext) {
						autoNext=false;
						viewer.stopSlide();
					}
					new SlideShowDialog(this, false, false, R.string.slide_desc, viewer.getPageNumberText()).resizeDialog();
				}
			}
			break;
		case 44:
			// The current file's path is offered for deletion, and the viewer finishes with that
			// URI once it is deleted.
			final Uri uri = viewer.content.getUri();
			FileActions.showDeleteDialog(Collections.singletonList(new File(uri.getPath()))
					, this,true, new Runnable() {
						
						@Override
						public void run() {
							viewer.finishWithResult(uri, true);
						}
					});
			break;
		case 55:
			if(extra!=null&&resultCode==RESULT_OK&&pendingExport!=null)
			{	String dest=extra.getStringExtra("home");
				if(dest!=null) {
					ShareUtils.shareOrSaveImage(this, pendingExport, new File(dest), extra.getBooleanExtra("convert", false), new int[]{0x00});
				}
			}
			pendingExport = null;
			break;
		// A successful unlock lets onResume and focus handling go ahead.
		case 100:
			this.allowResume=true;
			break;
		default:break;
		}
		}catch (Throwable e) {}
	}
	void openFileInfo() {
		Intent intent=new Intent(this,FSImageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("width", decorView.getWidth());
		intent.putExtra("file",viewer.content.getUri());
		startActivity(intent);
	}
	void showHelp() {
		Configuration config=this.getResources().getConfiguration();
		// The help image is shown only in portrait, sized to the window.
		if(config.orientation==Configuration.ORIENTATION_PORTRAIT) {
			View decorView=getWindow().getDecorView();
			Intent i = new Intent(this,HelpActivity.class);
			if(decorView!=null) {
				i.putExtra("w", decorView.getWidth());
				i.putExtra("h", decorView.getHeight());
			}
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			i.putExtra("src", R.drawable.help_image);
			i.putExtra("width", this.decorView.getWidth());
			startActivity(i);
		}
	}
	void showLastFileDialog() {
		final int page=pendingPage;
		// pendingPage is cleared before the dialog is shown, so a later focus gain cannot offer it
		// again.
		pendingPage=-1;
		String str =viewer.content.getPagePath(viewer.content.getPage(page));
		if(lastPart!=0)
			str+="("+ImageViewView.sideLabel(lastPart)+")";
		MessageDialog dialog=new MessageDialog(this, getString(R.string.lastfile2), getString(R.string.showreopen).replace("{0}",str), getString(R.string.movelast),false, true, !fromLauncher, getString(R.string.noo), false) {

			@Override
			public void onCancelled() {
  				if(!this.isShowAgainUnchecked()) {
					// With "don't ask again" checked, cancelling stores always-start (0x80) and
					// confirming stores always-jump (0x40), clearing 0x20 either way. On later
					// opens showFile then uses the start page or the recorded page directly.
					MainActivity.menuFlags=(MainActivity.menuFlags&(~0x20)&(~0x40))|0x80;
					MainActivity.savePreferences(ImageViewActivity.this);
				}
				if(!reopened&&!fromNext&&(MainActivity.menuFlags&2)>0) {
					showOrientationDialog();
				}
				else if(!reopened&&!fromNext&&(MainActivity.menuFlags&4)>0) {
					showPageOrderMenu();
				}
				else if(!MainActivity.estimated)MainActivity.estimated=AppUtils.checkEstDialog(ImageViewActivity.this);
			}

			@Override
			public void onConfirmed() {
				if(!this.isShowAgainUnchecked()) {
					MainActivity.menuFlags=(MainActivity.menuFlags&(~0x20)&(~0x80))|0x40;
					MainActivity.savePreferences(ImageViewActivity.this);
				}
				boolean pan=false;
				int part=lastPart;
				// In non-split modes half 2 cannot be opened, so the whole page opens and pans
				// horizontally instead.
				if(part==2&&viewer.pageMode<=2) {
					part=0;
					pan=true;
				}
				viewer.openPage(page, part);
				if(pan)viewer.scrollHorizontal(true);
				// Sources of content type 100 restart loading from the page that was jumped to.
				if(viewer.content.getContentType()==100) ((ArchiveImageSource)viewer.content).restartLoading(page);
				if(!reopened&&!fromNext&&(MainActivity.menuFlags&2)>0) {
					showOrientationDialog();
				}
				else if(!reopened&&!fromNext&&(MainActivity.menuFlags&4)>0) {
					showPageOrderMenu();
				}
				else if(!MainActivity.estimated)MainActivity.estimated=AppUtils.checkEstDialog(ImageViewActivity.this);
			}
			
		};
		dialog.onShown();
		dialog.resizeDialog();
	}
	void showRewindDialog() {
		// Offered only while menuFlags bit 0x100 is set, and only for content of at least two
		// pages.
		if((MainActivity.menuFlags&0x100)==0||(viewer!=null&&viewer.content.size()<2))return;
		dialogShown = true;
		new MessageDialog(this, getString(R.string.guide), getString(R.string.rewindclosed), getString(R.string.rewindall),false, true, true, null, false) {

			@Override
			public void onCancelled() {
				if(secondaryClicked&&!this.isShowAgainUnchecked()) {
					MainActivity.menuFlags&=~0x100;
					MainActivity.savePreferences(ImageViewActivity.this);
				}
			}

			@Override
			public void onConfirmed() {
				if(!this.isShowAgainUnchecked()) {
					MainActivity.menuFlags&=~0x100;
					MainActivity.savePreferences(ImageViewActivity.this);
				}
				// Rewinding opens page 0 with the default half for the saved page order.
				viewer.openPage(0, ImageViewView.toLayerType((byte)MainActivity.pageOrderState));
				
			}
		}.resizeDialog();
	}
	void saveState() {
		try{
			// The current position is added to lastFiles before the list is written, so the stored
			// list includes it.
			saveLastFile();
			SharedPreferences.Editor editor = getSharedPreferences("guelga-pref", MODE_PRIVATE).edit();
			editor.putInt("iarrow", arrowIndex);
			editor.putInt("tarrow", arrowIndex);
			editor.putString("lastfiles", MainActivity.lastFiles);
			MainActivity.writePreferences(editor);
			editor.apply();
		}catch (Exception e) {}
	}
	public void goSoft(View v) {
		Intent intent=new Intent(this,PrefActivity.class);
		intent.putExtra("class","ImageViewActivity");
		intent.putExtra("popup", "dorvitra_imageopt_softacc2");
		intent.putExtra("width", decorView.getWidth());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	void showImageInfo(PageSource.DecodedPage page) {
		if(page!=null) {
			webpView.setVisibility(View.VISIBLE);
			webpView.setBackgroundColor(MainActivity.backgroundColor);
			webpView.setImageInfo(page);
			int flags=MainActivity.fileOpt2;
			// The animation-limit guide shows once; its flag is saved before the dialog opens.
			if((flags&0x800000)==0) {
				MainActivity.fileOpt2=flags|0x800000;
				MainActivity.savePreferences(this);
				new MessageDialog(this, getString(R.string.guide), getString(R.string.gifani_limit), false, false).isShowAgainUnchecked();
			}
		}
		else {
			webpView.setImageDrawable(null);
			webpView.setVisibility(View.GONE);
		}
	}
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Mouse-wheel scrolls turn pages: negative vertical values go forward and positive ones
		// back. A zero scroll is consumed with no action.
		if(viewer!=null&&(event.getSource()& InputDevice.SOURCE_CLASS_POINTER)!=0&&event.getAction()==MotionEvent.ACTION_SCROLL) {
			float amount = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
			if(amount<0)viewer.swipeNext();
			else if(amount>0)viewer.swipePrev();
			return true;
		}
		else return super.onGenericMotionEvent(event);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try{
			return handleKey(keyCode, event);
		}catch (NullPointerException e) {
			String stack=AppUtils.getStackTraceString(e);
			AppUtils.sendErrorReport(this, stack, R.string.errormail_title);
			return super.onKeyDown(keyCode, event);
		}
	}

	void updateArrowIcons() {
		if(viewer==null)return;
		// The low byte of arrowType picks one of four shapes for values 1 to 4, or the default;
		// both buttons use the same resource.
		int pageFlags=MainActivity.arrowType&255,resId = pageFlags==1 ? R.drawable.leafx : 
			pageFlags==2 ? R.drawable.cloverx : pageFlags==3 ? R.drawable.circlex :
				pageFlags==4 ? R.drawable.squarex : R.drawable.prevx;
		prevButton.setBackgroundResource(resId);
		nextButton.setBackgroundResource(resId);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
		instance = this;
		// Settings and display metrics load before the theme and layout, because the views read
		// them.
		MainActivity.initStorage(this);
		SharedPreferences pref=getSharedPreferences("guelga-pref", MODE_PRIVATE);
		MainActivity.initDisplayMetrics(this);
		MainActivity.loadSettings(pref);
		ImageViewView.maxBitmapWidth=pref.getInt("transient-bitmap-max", 0);
		ImageViewView.softMaxWidth=pref.getInt("transient-bitmap-soft", 0);
		Intent intent=getIntent();
        fromMain=intent.getBooleanExtra("fromMain", false);
        fromLauncher=intent.getBooleanExtra("fromlauncher", false);
        if(intent.getBooleanExtra("unlocked", false))this.allowResume=true;
		else allowResume=!ShareUtils.isFourDigitPin();
		AppUtils.applyTheme(this, false);
		setContentView(R.layout.imageactivity);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        fromNext=intent.getBooleanExtra("next", false);
        MainActivity.estimated=false;
		// Only auto-next mode 4 starts a slideshow.
		int autoNextMode = ImageViewView.autoNextMode=intent.getIntExtra("autonext", 0);
		autoNext=autoNextMode==4;
		// The recent list is migrated only for direct launches, not those from MainActivity or the
		// launcher.
		if(!fromMain&&!fromLauncher)MainActivity.migrateRecentList(pref, false, this);
		decorView = getWindow().getDecorView();
		if(MainActivity.fullscreenMode>0) {
			// 0x00000400 is FLAG_FULLSCREEN; mode 2 also re-hides the navigation bar whenever it
			// reappears.
			getWindow().setFlags(0x00000400, 0x00000400);
			if(MainActivity.fullscreenMode==2) {
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

					@Override
					public void onSystemUiVisibilityChange(int flags) {
						 if ((flags&View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)==0) {
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					}


				});

			}
		}
		arrowIndex=pref.getInt("iarrow", -1);
		headerView=findViewById(R.id.ihead);
        keyboardDummy = findViewById(R.id.dummy4keyboard);
		if(AppUtils.isAvailable())headerView.setPadding(AppUtils.dpToPixels(this, 12.0f), headerView.getPaddingTop(), AppUtils.dpToPixels(this, 12.0f), headerView.getPaddingBottom());
		timeText=(TextView)findViewById(R.id.itime);
		pageText=(TextView)findViewById(R.id.ipage);
		fileNameView=(TextView)findViewById(R.id.ifile);
		ShareUtils.applyEllipsize(fileNameView, true);
		batteryIcon=(ImageView)findViewById(R.id.ibattery);
		viewer=(ImageViewView) findViewById(R.id.curlview);
		webpView = (ImageViewView2)findViewById(R.id.webp);
		updateStatusBar();
		buttonBar=findViewById(R.id.buttons);
		prevButton=(ImageButton)buttonBar.findViewById(R.id.prevb2);
		prevButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				lastInteraction=SystemClock.uptimeMillis();
				if(v==prevButton ) {
					fadeButtons(true);
					if(viewer.isDecoding())return;
					// A nonzero value in arrowType bits 8 to 15 swaps the buttons, so prev goes
					// forward; no page is turned while decoding.
					if(((MainActivity.arrowType>>8)&0xff)==0)viewer.swipePrev();
					else viewer.swipeNext();
				}
			}
		});
		nextButton=(ImageButton)buttonBar.findViewById(R.id.nextb2);
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				lastInteraction=SystemClock.uptimeMillis();
				if(v==nextButton) {
					fadeButtons(true);
					if(viewer.isDecoding())return;
					if(((MainActivity.arrowType>>8)&0xff)==0)viewer.swipeNext();
					else viewer.swipePrev();
				}
				
			}
		});
		menuButton=(ImageButton) this.findViewById(R.id.menub);
		menuButton2=(ImageButton) this.findViewById(R.id.menub2);
		helpBar=findViewById(R.id.helpbtns);
		helpButton1=(Button)helpBar.findViewById(R.id.helpbtns1);
    	helpButton2=(Button)helpBar.findViewById(R.id.helpbtns2);
		OpenResult opts;
		boolean skipResume;
		if(fromLauncher){
			// The launcher's result is taken once and cleared; without it the activity closes.
			opts =ImageViewLauncher.lastResult;
			ImageViewLauncher.lastResult=null;
			if(opts==null) { finish();return; }
		}else {
			opts = parseIntent(this, intent, true, intent.getBooleanExtra("match-exact", false));
			// parseIntent has already shown a message and finished the activity for manual opens.
			if(opts==null){
				return;
			}
		}
		if(savedInstanceState!=null) {
			// A nonzero destroy-temp stamp means the activity was recreated, so showFile reopens
			// directly without prompting.
			skipResume=savedInstanceState.getLong("destroy-temp", 0)>0;
			StateRestorer.preloadInstance(this);
		}
		else skipResume=false;
		// Next-file and slideshow launches open page 0 with the default half, unless nextAlg bits
		// 8 to 23 are set.
		if(!skipResume&&0==(MainActivity.nextAlg&0xffff00)&&(fromNext||autoNext)) {
			opts.exactMatch=true;
			opts.position.page=0;
			opts.position.offset=0;
			opts.part=ImageViewView.toLayerType(opts.way);
		}
		reopened=opts.reopen;
		MainActivity.usbUri=opts.content.getUri();
		showFile(opts, skipResume);
		}catch (Throwable e) {
			final String stack = AppUtils.getStackTraceString(e);
			AppUtils.sendErrorReport(this, stack,R.string.errormail_title);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the menu key reach onPrepareOptionsMenu, which opens the custom menu
		// and returns false so no system menu appears.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		lastInteraction=SystemClock.uptimeMillis();
		openMenu(true);
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A locked viewer opens the lock screen and skips the rest of resuming.
		if(!this.fromMain&&!allowResume) {
			AppUtils.startLockScreen(this);
			return;
		}
		try{
			if(MainActivity.orientation==4)setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			else setRequestedOrientation(MainActivity.orientation);
	        AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
	        if(MainActivity.fullscreenMode==2)decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	        // The keep-screen-on flag is re-added and the inactivity timer restarted, both of
	        // which onPause cleared.
	        if(MainActivity.keepScreenOn!=0) {
	        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        	lastInteraction=SystemClock.uptimeMillis();
	        }
	        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			refreshView();
		}catch (Exception e) {
			String stack=AppUtils.getStackTraceString(e);
			AppUtils.sendErrorReport(this, stack, R.string.errormail_title);
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The timestamp tells onCreate that the activity is being recreated.
		outState.putLong("destroy-temp", System.currentTimeMillis());
		PrefsBackup.writeBackup(this, false, false);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		lastInteraction=SystemClock.uptimeMillis();
		return super.onTouchEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		windowFocused=hasFocus;
		if(hasFocus){
			if(!this.fromMain&&!allowResume)return;
			if(MainActivity.volumeKeyMode>0)keyboardDummy.requestFocus();
			// The first-run help is shown once; this focus gain then returns, and the guide chain
			// waits for the next focus.
			if((MainActivity.dialogFlags&1)==0) {
				showHelp();
				MainActivity.dialogFlags|=1;
				MainActivity.savePreferences(this);
				return;
			}
			ImageViewView.arrangeButtons((MainActivity.arrowType>>16)&0xff, prevButton, nextButton, buttonBar,this);
			if(viewer==null||viewer.content==null)return;
			// A viewer that needs reopening counts as a shown dialog, so the chain is skipped.
			dialogShown=viewer.reopenNeeded|dialogShown;
			if(!dialogShown){
				// An empty source that is still decoding offers to reopen it in the text viewer.
				if(viewer.content.size()==0&&viewer.content.isDecoding()&&!fromLauncher) {
					dialogShown=true;
					MessageDialog dialog = new MessageDialog(this, getString(R.string.guide), getString(R.string.launchastext),
							getString(R.string.textviewer),getString(R.string.closefile)) {

						@Override
						public void onCancelled() {
							if(this.secondaryClicked)ImageViewActivity.this.finish();
						}

						@Override
						public void onConfirmed() {
							Intent res = new Intent();
							res.putExtra("file", viewer.content.getUri().getPath());
							res.putExtra("force-textviewer", true);
							ImageViewActivity.this.setResult(RESULT_OK, res);
							ImageViewActivity.this.finish();
						}
					};
					dialog.resizeDialog();
				}
				else
				if((MainActivity.menuFlags&1)>0&&((MainActivity.menuFlags&0x10)==0)||((MainActivity.menuFlags&0x10)>0&&BrightnessController.isReshowDue())) {
					dialogShown=true;
					showSettingsDialog();
				}
				else if(!this.reopened&&!fromNext&&(MainActivity.menuFlags&2)>0) {
					dialogShown=true;
					showOrientationDialog();
				}
				else if(pendingRewind) {
					pendingRewind=false;
					showRewindDialog();
				}
				else if(!reopened&&!fromNext&&(MainActivity.menuFlags&4)>0) {
					dialogShown=true;
					if(viewer.content.size()>0)showPageOrderMenu();
				}
				else if(pendingPage>=0){
					dialogShown=true;
					showLastFileDialog();
				}
				else
				if(0==(MainActivity.dialogFlags&0x80)&&(this.viewer.decodedPage.width*3<this.viewer.decodedPage.height||this.viewer.decodedPage.height*3<this.viewer.decodedPage.width)){
					dialogShown=true;
					MainActivity.dialogFlags|=0x80;
					MainActivity.savePreferences(this);
					MessageDialog dialog = new MessageDialog(this, getString(R.string.setminsize_title),
							getString(R.string.longimage5), getString(R.string.showsetting),false, true, false, null, false) {
						@Override
						public void onConfirmed() {
							Intent intent=new Intent(ImageViewActivity.this,PrefActivity.class);
							intent.putExtra("class","ImageViewActivity");
							intent.putExtra("popup", "dorvitra_setminsize");
							intent.putExtra("width", decorView.getWidth());
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivity(intent);
						}
					};
					dialog.resizeDialog();
				}
				else 
					if(0==(MainActivity.dialogFlags&0x4000)&&(MainActivity.paging3&4)!=0){
					dialogShown=true;
					MainActivity.dialogFlags|=0x4000;
					MainActivity.savePreferences(this);
					MessageDialog dialog = new MessageDialog(this, getString(R.string.selectact2), 
							getString(R.string.guide_arrow), 
							getString(R.string.showsetting),getString(R.string.info)) {
	
						@Override
						public void onCancelled() {
							if(this.secondaryClicked) {
								Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/author/221053971554"));
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
								startActivity(intent);
							}
						}
	
						@Override
						public void onConfirmed() {
							ImageViewView.showArrowMenu(ImageViewActivity.this,viewer, prevButton, nextButton, buttonBar);
						}
					};
					dialog.resizeDialog();
				}
				else if(!reloadRequested&&!MainActivity.estimated) {
					dialogShown=MainActivity.estimated=AppUtils.checkEstDialog(this);
				}
				// Any guide dialog stops a starting slideshow, so pages do not turn behind it.
				if(autoNext&&dialogShown) {
					autoNext=false;
					ImageViewView.autoNextMode=0;
					viewer.stopSlide();
				}
				// Set whatever was shown, so the chain runs only once for each activity.
				dialogShown=true;
			}
			if(reloadRequested) {
				reloadRequested=false;
				viewer.setupBars();
			}
			if(autoNext) 
				synchronized (viewer) {
					// The slideshow starts only while no stop was requested.
					if(!stopRequested) viewer.startSlide();
				}
		}
	}
	void applyColors() {
		headerView.setBackgroundColor(MainActivity.backgroundColor);
		int textcolor=ImageViewActivity.getTextColor();
		timeText.setTextColor(textcolor);
		fileNameView.setTextColor(textcolor);
		pageText.setTextColor(textcolor);
		// The viewer reloads its icons so they follow the new colors.
		viewer.loadIcon();
	}
	void openAnimationPrefs(){
		Intent intent=new Intent(this,PrefActivity.class);
		intent.putExtra("class","ImageViewActivity");
		intent.putExtra("popup", "dorvitra_ani2");
		intent.putExtra("width", decorView.getWidth());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	void openColorSetup() {
		Intent intent=new Intent(this,ColorSetupActivity2.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("width", decorView.getWidth());
		startActivity(intent);
	}
	public void showMore(View v) {
		if(viewer!=null)viewer.showMenu(false);
	}
	public void showOpt(View v) {
			lastInteraction=SystemClock.uptimeMillis();
			openMenu(false);
	}
	public void showOpt2(View v) {
		lastInteraction=SystemClock.uptimeMillis();
		openMenu(true);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
		// Unregistering throws if showFile never registered the receiver, and that exception is
		// ignored.
		unregisterReceiver(this.batteryReceiver);
		}catch (Exception e) {
		}
		saveState();
        PrefsBackup.writeBackup(this, false, false);
        // Setting destroyed ends the tick thread on its next check.
        destroyed=true;
		if(instance==this)instance=null;
		if(viewer!=null)viewer.releaseResources();
		System.gc();
       }
	final ImageViewActivity controller=this;
	/**
	 * After a close-choice dialog the arrow buttons are shown (or faded), then after runs.
	 */
	void refreshControls(boolean show, Runnable after) {
		fadeButtons(show);
		// The arrows are shown or faded before the follow-up runs.
		if(after!=null)after.run();
	}
	/**
	 * After the brightness dialog its level is applied, and full-screen mode 2 hides the
	 * navigation bar again.
	 */
	void onDialogDismissed() {
		AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
		// Restores brightness and re-hides the navigation bar in full-screen mode 2.
		if(MainActivity.fullscreenMode==2)decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}
    void closeContent() {
    	if(viewer!=null&&viewer.content!=null)viewer.content.close();
    }
	/**
	 * Sleeps on the calling thread, then polls up to 30 times at 100 ms, about 3 s in all, for
	 * window focus. Once focused it posts startSlide to the UI thread. It stops early on a stop
	 * request, on destruction or when the slideshow ends.
	 */
	void waitAndRefresh(int wait) {
		try {
			Thread.sleep(wait);
		} catch (Exception e1) {
		}
		for(int i=0;i<30&&!stopRequested&&!destroyed&&autoNext;i++){
			if(!windowFocused)try {
				Thread.sleep(100);
			} catch (Exception e1) {
			}
			else {
				synchronized (viewer) {
					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							viewer.startSlide();
						}
					});
				}
				break;
			}
		}
	}
}
