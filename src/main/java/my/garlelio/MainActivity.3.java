package my.garlelio;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.GoogleAuthUtil;

import app.archive.CloudFile;
import app.archive.DocumentFile;
import app.archive.DropboxHelper;
import app.archive.GoogleDriveHelper;
import app.archive.PathFile;
import app.archive.StorageConstants;
import archive.StorageItem;
import app.archive.UsbVolumes;
import my.dorvitra.ext.FloatingActionsMenu;
import my.onedrive.AccountHelper;
import my.onedrive.DropboxFile;
import my.onedrive.FtpFile;
import my.onedrive.OneDriveFile;
import my.onedrive.RemoteFile;
import my.onedrive.RemoteStorage;
import my.onedrive.SshFile;
import my.onedrive.WebDavFile;
import my.onedrive.WebDavUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class MainActivity extends FragmentActivity {
	static int leftRight3;
	static String latestAd;
	static int sortFlags;
	static int oneWay2;
	static int oneWay3;
	static int showProgress;
	static int fsType;
	static int colorIdx;
	static Activity usbActivity;
	static int fontIdx;
	static Uri usbUri;
	static String lastFiles;
	static int showDelete;
	static String favorites;
	static int moveInImage;
	static File homeDir;
	static int fileOpt;
	static int division;
	static StorageItem currentItem;
	static int nextAlg;
	static int batteryType;
	public static int orientation;
	static int pendingFlags;
	public static int resolution;
	public static int backspace;
	static boolean excludeChanged;
	public static int menuButton;
	static int slide;
	static int showStartEnd;
	static boolean contentChanged;
	public static int fullscreen2;
	static int guide;
	public static int recentFile2;
	static int arrowType;
	public static int textGuide;
	static int lastLang;
	static Intent pendingIntent;
	public static int openPopup;
	static int arrangeImage;
	public static int expand;
	static int bright2;
	static int keyboard;
	static int textScroll;
	static boolean estimated;
	static int borderColor;
	static boolean showArar;
	static int expandInfo;
	static boolean showBookmark;
	static int fileFilter;
	static boolean showPath;
	static int searchType;
	static boolean showDriveWarn;
	static int lockBright;
	static boolean warnCircle;
	static FileBrowser fileBrowser;
	static FileListAdapter recentFragment;
	static FileListAdapter2 searchFragment;
	public static boolean pendingDropboxAdd;
	static String lockPass;
	public static MainActivity instance;
	static String pendingPath;
	public static int showLast;
	static String speechInfo;
	public static int fileOpt2;
	static String brightSet;
	public static int keepRatio;
	static String searchFolder;
	public static int ani2;
	static String currentVersion;
	public static int invert2;
	static String lastDest;
	public static int displayMode;
	public static String remoteInfo;
	static int paging2;
	public static String usbRoot;
	static int paging3;
	public static String usbRootPrefix;
	static int statusBar;
	public static String backupAccount;
	static int imageMin;
	static boolean resumeLast;
	static int longClickText;
	static int longClickMenu;
	static int runCount;
	static ViewPager viewPager;
	static int leftRight;
	static String latestVer;
	static List<File> cameraDirs=new ArrayList<>();
	boolean busy;
	int errorCount;
	boolean started;
	private MainPagerAdapter pagerAdapter;
	private Object lock;
	boolean destroyed;
	private boolean pagerReady;
	SlidingTabLayout tabLayout;
	FloatingActionsMenu floatingMenu;
	boolean searching;
	boolean pendingLaunch;
	Handler handler=new Handler();

	static class ClipData{
		List<CloudFile> files;
		int index;

		ClipData(List<CloudFile> files2,int mode) {
			files=files2;index=mode;
		}
	}

	final void showPreviewFolderDialog(final int level,final int levelMask){
		new MessageDialog(this,getString(my.maru2.R.string.preview),getString(my.maru2.R.string.previewfolder_desc),getString(my.maru2.R.string.previewfolder_yes),false,true,false,getString(my.maru2.R.string.noo),false){
			@Override
			public void onCancelled(){
				savePreferences(MainActivity.this);
				// level and levelMask are captured before the dialog opens. Bits 24–27 of
				// sortFlags hold the level and the top nibble is compared as a whole. A changed
				// level turns multi-select on. Otherwise a changed top nibble turns it off.
				if(level!=((sortFlags>>24)&0xf))fileBrowser.setMultiSelect(true);
				else if(levelMask!=(sortFlags&0xf0000000))fileBrowser.setMultiSelect(false);
			}
			@Override
			public void onConfirmed(){
				// Bit 0x10000000 lies in the top nibble, so setting it can trip the levelMask test
				// below. For example, sortFlags 0x03000000 with levelMask 0 becomes 0x13000000,
				// and multi-select is switched off.
				sortFlags|=0x10000000;
				savePreferences(MainActivity.this);
				if(level!=((sortFlags>>24)&0xf))fileBrowser.setMultiSelect(true);
				else if(levelMask!=(sortFlags&0xf0000000))fileBrowser.setMultiSelect(false);
			}
		}.resizeDialog();
	}

	final void showRemoteRestoreDialog(){
		new MessageDialog(this,getString(my.maru2.R.string.remoterestore),AppUtils.styleParagraphs(getString(my.maru2.R.string.will_restore)+"\n\n"+getString(my.maru2.R.string.backupacc)+": "+backupAccount.split("\t")[0].split(StorageConstants.SEPARATOR)[2]+"\n "+"\n"+getString(my.maru2.R.string.remoteback_warn)),getString(my.maru2.R.string.ook), getString(my.maru2.R.string.changeacc)){
			@Override
			public void onCancelled(){
				if(secondaryClicked){
					GoogleDriveHelper.requestSignIn(MainActivity.this,32);
				}
			}
			@Override
			public void onConfirmed(){
				MainActivity.this.showRestoreDialogSimple();
			}
		}.resizeDialog();
	}

	// favorites holds one "path\t..." entry per line
	static void removeShortcut(String path,Context ctx){
		if(favorites==null)return;
		StringBuilder bld=new StringBuilder();
		for(String favor:favorites.split("\n")){
			// Every entry must contain a tab, or substring(0,-1) throws. Every matching entry is
			// dropped, and each one shows its own toast.
			if(!path.equals(favor.substring(0,favor.indexOf('\t'))))bld.append("\n" + favor);
			else	Toast.makeText(ctx,my.maru2.R.string.shortcut_deleted,Toast.LENGTH_SHORT).show();
		}
		// Each kept entry was prefixed with "\n", so the first character is cut. An empty result
		// is stored as null rather than "".
		favorites=bld.length()==0?null:bld.substring(1);
		savePreferences(ctx);
		if(fileBrowser!=null)fileBrowser.onDone();
	}
	static void removeLastFiles(SharedPreferences pref,String p,boolean isDir){
		if(lastFiles==null||lastFiles.length()<=0)return;
		StringBuilder builder=new StringBuilder();
		SharedPreferences.Editor editor=pref.edit();
		StringTokenizer st=new StringTokenizer(lastFiles,"\n");
		while(st.hasMoreTokens()){
			String token=st.nextToken();
			// A "v2:" or "v3:" prefix is stripped before the first tab field is read as the path.
			String[] info=(token.startsWith("v2:")||token.startsWith("v3:"))?token.substring(3).split("\t"):token.split("\t");
			// For directories this is a plain string prefix test, so every entry whose path starts
			// with p is removed.
			if((!isDir&&info[0].equals(p))||(isDir&&info[0].startsWith(p))){
				editor.remove("bm-img-"+info[0]);
				editor.remove("bm-txt-"+info[0]);
				ReadStateCache.unmarkPath(info[0],true);
			}else builder.append('\n').append(token);
		}
		lastFiles=builder.length()>0?builder.substring(1):null;
		// The removals and the rewritten lastfiles go into the same editor, so the single apply
		// below commits them together.
		writePreferences(editor);
		if(!isDir){
			// For an image file the cache entry cleared is its parent folder, not the file.
			if(AppUtils.isImageFileName(AppUtils.getExtension(p))){
				p=new File(p).getParent();
				ArchiveReader.clearCacheEntry(p);
			}
		}
		else ArchiveReader.clearCacheEntry(p);
		editor.apply();
	}

	private void applyStartupState(){
		destroyed=false;
		// A stored value of 4 is requested as 10 (full sensor). Other values are passed through
		// unchanged.
		setRequestedOrientation((orientation == 4) ? 10 : orientation);
		AppUtils.setWindowBrightness(getWindow(), bright2);
		File dir=pickStorageFile(true);
		if(dir!=null){
			StorageHelper2.handleUsbRemoved(this,dir);
			pickStorageFile(false);
		}
		// The shared static list is cleared and rebuilt under its own lock. A reader that also
		// locks on it sees either the old list or the complete new one.
		synchronized(cameraDirs){
			cameraDirs.clear();
			cameraDirs.add(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"));
			if(DriveChooser.files.size()>0){
				for(File drive:DriveChooser.files)
					cameraDirs.add(new File(drive,Environment.DIRECTORY_DCIM+File.separator+"Camera"));
			}
		}
		refreshStorageShortcuts();
		// expand 0 or 1 hides the panel. Any other value hides the storage bar instead.
		if(expand==1||expand==0)setPanelVisible(false);else setStorageBarVisible(false);
		if(!started){
			started=true;
			// During the first runs the help screen takes precedence over a pending launch or
			// resume. pendingLaunch is still cleared afterwards.
			if(runCount<3)showHelpOnce();
			else if(pendingLaunch){
				pendingLaunch=false;
				if(pendingIntent!=null){
					Intent intent=pendingIntent;
					// The intent is cleared before it is started so that a later start cannot
					// launch it again.
					pendingIntent=null;
					startActivityForResult(intent, 0);
				}
			}else if(resumeLast){
				// bit 0x1000000 of guide: initial settings already shown
				if((guide&0x1000000)==0){guide|=0x1000000;savePreferences(this);startInitSettings();}
				else {
					restoreLastOpened();
				}
			}
			pendingLaunch=false;
		}else{
			if(pendingDropboxAdd){pendingDropboxAdd=false;DropboxHelper.startAddDrop(this);}
			// Index 0 is the browser, 1 the recent list and 2 the search tab. Only the visible tab
			// is refreshed.
			if(viewPager.getCurrentItem()==0&&fileBrowser!=null) {
				if(excludeChanged)fileBrowser.deleteFile(null);
			}
			else if(viewPager.getCurrentItem()==1&&recentFragment!=null)recentFragment.moveFiles(null, null);
			else if(viewPager.getCurrentItem()==2&&searchFragment!=null&&contentChanged){contentChanged=false;searchFragment.clearSelection();searchFragment.setBusy(false);searchFragment.apply();}
			if((guide&0x1000000)==0){guide|=0x1000000;savePreferences(this);startInitSettings();}
		}
	}

	public static void removeFromList(String p){
		if(fileBrowser==null)return;
		// Removing through the iterator avoids a ConcurrentModificationException on the selection
		// list.
		for(Iterator<Object>it=fileBrowser.getSelectedItems().iterator();it.hasNext();){
			Object item=it.next();
			if(item instanceof CloudFile)
			{CloudFile lastItem=(CloudFile) item;
				// && binds tighter than ||. An item is removed when it is a USB item and p is a
				// USB path, or when it is a remote item matching p.
				if(lastItem.type()==StorageConstants.TYPE_USB&&UsbVolumes.isUsbPath(p)
						||lastItem.type()>StorageConstants.TYPE_LAST_LOCAL&&StorageUtils.matchesByType(lastItem.type(),p,lastItem.getAbsolutePath()))
					it.remove();
			}
		}
	}

	final void showDeleteDialog(final String p,final boolean otherApp){
		MessageDialog dialog=new MessageDialog(this,getString(otherApp?my.maru2.R.string.delotherapp:my.maru2.R.string.delstorage3),getString(otherApp?my.maru2.R.string.delotherapp_desc:my.maru2.R.string.delstorage3_desc).replace("{0}",p),null,false,true){
			@Override
			public void onConfirmed(){
				final String remoteUrl=StorageUtils.lookupRemoteUrl(p);
				// Background cleanup runs only for a remote storage that is not another app's.
				// refreshStorageShortcuts below runs on every confirm and may finish before the
				// background work.
				if(!otherApp&&remoteUrl!=null){
					AppUtils.runInBackground(new Runnable(){
						@Override
						public void run(){
							File remoteFile;
							if(remoteUrl.startsWith("smb://")){
								remoteFile=new RemoteFile(remoteUrl,true).resolveFile(MainActivity.this);
							}else if(remoteUrl.startsWith("ftp://")){
								remoteFile=new FtpFile(remoteUrl,true).resolveFile(MainActivity.this);
							}else if(remoteUrl.startsWith("ssh://")){
								remoteFile=new SshFile(remoteUrl,true).resolveFile(MainActivity.this);
							}else if(remoteUrl.startsWith("dbx://")||remoteUrl.startsWith("db2://")||remoteUrl.startsWith("db3://")){
								remoteFile=new DropboxFile(remoteUrl,true).resolveFile(MainActivity.this);
							}else if(remoteUrl.startsWith("gdrv://")||remoteUrl.startsWith("gdr2://")||remoteUrl.startsWith("gdr3://")){
								remoteFile=new RemoteStorage(remoteUrl,true,MainActivity.this).resolveFile(MainActivity.this);
							}else if(remoteUrl.startsWith("odrv://")){
								remoteFile=new PathFile(remoteUrl,true,MainActivity.this).resolveFile(MainActivity.this);
							}else if(remoteUrl.startsWith("mso://")||remoteUrl.startsWith("ms2://")||remoteUrl.startsWith("ms3://")||remoteUrl.startsWith("ms5://")||remoteUrl.startsWith("ms6://")){
								remoteFile=new OneDriveFile(remoteUrl,true,MainActivity.this).resolveFile(MainActivity.this);
								// Field 2 of the URL is passed as the account prefix to remove.
								AccountHelper.removeAccountsWithPrefix(MainActivity.this,remoteUrl.split(StorageConstants.SEPARATOR)[2]);
							}else if(remoteUrl.startsWith("dav://")){
								remoteFile=new WebDavFile(remoteUrl,true,MainActivity.this).resolveFile(MainActivity.this);
								// Field 5 of the URL identifies the certificate to drop.
								WebDavUtil.removeCertificate(remoteUrl.split(StorageConstants.SEPARATOR)[5],MainActivity.this);
							}else return;
							ShareUtils.removeBookmark(MainActivity.this,remoteUrl);
							ReadStateCache.unmarkPath(remoteFile.getAbsolutePath(),true);
							if(recentFragment!=null)recentFragment.moveFiles(null, null);
							// A remote currentItem is a CloudFile. If it belongs to the deleted
							// storage, browsing falls back to homeDir.
							if(currentItem.type()>StorageConstants.TYPE_LAST_LOCAL&&StorageUtils.matchesByType(currentItem.type(),remoteUrl,((CloudFile)currentItem).getAbsolutePath())){
								currentItem=new DocumentFile(homeDir);
								if(fileBrowser!=null)fileBrowser.deleteFile(null);
							}
						}
					},MainActivity.this);
				}
				MainActivity.this.refreshStorageShortcuts();
			}
		};
		dialog.resizeDialog();
	}

	static void fetchDriveToken(Context context,String account){
		try{
			// GoogleAuthUtil.getToken blocks, so this must not be called on the main thread.
			String token=GoogleAuthUtil.getToken(
					context.getApplicationContext(), new Account(account,"com.google"),"oauth2:profile email");
			String separator=StorageConstants.SEPARATOR;
			String driveUrl="gdrv:///"+separator+token+separator+account;
			String accId=new RemoteStorage(driveUrl,true,context).fetchMetadata(RemoteBackup.fileName,null);
			// Only the first tab field is parsed elsewhere. Any failure, including missing
			// metadata, leaves backupAccount null, and the finally block saves either way.
			if(accId!=null)backupAccount=driveUrl+"\t-\t-\t"+accId;
			else backupAccount=null;
		}catch(Exception e){backupAccount=null;
		}finally{
			savePreferences(context);
		}
	}
	public static void savePreferences(Context context){
		// Readers must use the same preference file name.
		SharedPreferences.Editor editor=context.getSharedPreferences("guelga-pref",
				Context.MODE_PRIVATE).edit();
		writePreferences(editor);
		editor.apply();
	}

	public static void writePreferences(SharedPreferences.Editor editor){
		editor.putInt("orientation", orientation);
		editor.putInt("paging3",paging3);
		editor.putInt("paging2", paging2);
		editor.putInt("leftright", leftRight);
		editor.putInt("leftright3", leftRight3);
		// Old keys are removed so that only their renamed successors remain.
		editor.remove("bright");
		editor.putInt("bright2", bright2);
		editor.remove("bookmark");
		editor.remove("magnifier");
		editor.remove("lockbright");
		editor.putInt("lockbright2", lockBright);
		editor.remove("tscroll");
		editor.putInt("tscroll2", textScroll);
		editor.putInt("statusbar", statusBar);
		editor.remove("statusbar2");
		editor.putInt("imagemin", imageMin);
		editor.putInt("longclickT",longClickText);
		editor.putInt("longclickM",longClickMenu);
		editor.putInt("runcount",runCount);
		editor.putBoolean("estimated", estimated);
		editor.putInt("showlast", showLast);
		editor.putInt("division", division);
		editor.putInt("resolution",resolution);
		editor.remove("fullscreen");
		editor.putInt("fullscreen2",fullscreen2);
		editor.putInt("sort", sortFlags);
		editor.putInt("oneway2",oneWay2);
		editor.putInt("oneway3",oneWay3);
		editor.remove("expand");
		editor.putInt("expand2",expand);
		editor.putString("lastfiles",lastFiles);
		editor.remove("recentfile");
		// The low two bits hold the current tab index. For example, recentFile2 0x14 on tab 2 is
		// stored as 0x16.
		if(viewPager!=null)editor.putInt("recentfile2",(recentFile2&~3)|viewPager.getCurrentItem());
		editor.putBoolean("firststart2",false);
		editor.putBoolean("showpath", showPath);
		editor.putBoolean("showbookmark", showBookmark);
		editor.putInt("showprogress", showProgress);
		editor.putBoolean("showdrivewarn", showDriveWarn);
		editor.putInt("backspace", backspace);
		if(homeDir!=null)editor.putString("homedir", homeDir.getAbsolutePath());
		editor.putInt("menubutton", menuButton);
		editor.putInt("fstype",fsType);
		editor.remove("showdelete");
		editor.putInt("showdelete2", showDelete);
		editor.remove("showpageorder");
		editor.putInt("coloridx",colorIdx);
		editor.putInt("fontidx", fontIdx);
		editor.remove("invert");
		editor.putInt("invert2",invert2);
		ShareUtils.sync();
		editor.putString("lockpass", lockPass);
		editor.putString("latestver", latestVer);
		editor.putString("latestad", latestAd);
		editor.remove("autosearch");
		editor.remove("autosearchd");
		editor.putBoolean("warncircle", warnCircle);
		editor.putInt("cropwrate", CropImageActivity.cropLeft);
		editor.putInt("crophrate", CropImageActivity.cropTop);
		editor.putInt("cropright", CropImageActivity.cropRight);
		editor.putInt("cropbottom", CropImageActivity.cropBottom);
		editor.putBoolean("showarar", showArar);
		editor.putInt("keepratio", keepRatio);
		editor.putInt("moveinimage", moveInImage);
		editor.remove("iconcolor");
		// bits 2 and 8 of fileOpt are not persisted
		editor.putInt("fileopt",fileOpt & ~8 & ~2 );
		editor.putInt("nextalg",nextAlg);
		editor.putInt("batterstype", batteryType);
		editor.putInt("slide", slide);
		editor.putInt("showstartend",showStartEnd);
		editor.putInt("guide",guide);
		editor.putInt("arrowtype",arrowType);
		editor.putString("speechinfo",speechInfo);
		editor.putInt("lastlang",lastLang);
		editor.putInt("arrangeimage",arrangeImage);
		editor.putInt("textguide", textGuide);
		editor.putInt("openpopup",openPopup);
		editor.putString("brightset",brightSet);
		editor.putInt("keyboard", keyboard);
		editor.putInt("bordercolor",borderColor);
		editor.putInt("expandinfo",expandInfo);
		editor.putInt("ani2",ani2);
		editor.putInt("filefilter",fileFilter);
		editor.putInt("searchtype", searchType);
		editor.putString("searchfolder",searchFolder);
		editor.putString("favorites",favorites);
		editor.putString("currver",currentVersion);
		editor.putString("remoteinfo",remoteInfo);
		editor.putString("backupacc",backupAccount);
		editor.putInt("fileopt2",fileOpt2);
		editor.putInt("showlast", showLast);
		editor.putString("lastdest",lastDest);
		// A zero width is not written, so any previously stored value is kept.
		if(ImageViewView.maxBitmapWidth>0)editor.putInt("transient-bitmap-max",ImageViewView.maxBitmapWidth);
		if(ImageViewView.softMaxWidth>0)editor.putInt("transient-bitmap-soft",ImageViewView.softMaxWidth);
	}

	private void setSearchFolder(String folder) {
		String lastFolder=searchFolder;
		searchFolder=folder;
		searchFragment.reset();
		// This is true when exactly one of the two is null, or when both are set and differ. reset
		// always runs, but the error view appears only on a real change.
		if((lastFolder==null)^(searchFolder==null)||(lastFolder!=null&&!lastFolder.equals(searchFolder)))
			searchFragment.showError();
	}

	static void initStorage(Activity activity) {
		usbActivity=activity;
		usbUri=null;
		usbRoot=StorageUtils.getStorageRoot(activity)+"usb";
		// The trailing slash keeps prefix checks from matching sibling names such as "usb2".
		usbRootPrefix=usbRoot+"/";
	}

	private void showManageBackupDialog() {
		String[] choices=new String[]{getString(my.maru2.R.string.backup),getString(my.maru2.R.string.restore),getString(my.maru2.R.string.remotebackup),getString(my.maru2.R.string.remoterestore)};
		new BackupChoiceDialog(this,this,getString(my.maru2.R.string.managebackup),choices,-1,choices).show();
	}
}
