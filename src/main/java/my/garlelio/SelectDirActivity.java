/*
 * Lets the user browse storage folders and either choose the folder being shown, which is returned
 * under "home", or, when a "findfile" extension list is given, tap a matching file, which is
 * returned under "file". Each listing refills the shared static items list that FileListAdapter
 * reads. Ordinary paths are read through showDir with File.listFiles, while USB paths go through
 * showNode, resolveNode and loadEntries using DocumentFile2 entries. Moving to a different folder
 * pushes the old one onto history, which Back walks when backspace mode is 2. Most navigation
 * handlers then call updatePath to refresh the path and status text.
 */
package my.garlelio;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.archive.CloudFile;
import app.archive.DocumentFile2;
import app.archive.EntryFilter;
import app.archive.UsbVolumes;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import my.maru2.R;

public class SelectDirActivity extends ListActivity {
	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while a screen is alive.
	 */
	static SelectDirActivity instance;
	
   /**
    * Static list shared by every listing method and by the adapter, which wraps this list itself;
    * callers clear and refill it, then install a new adapter so the rows show the new contents.
    */
   static final List<FileItem> items = new ArrayList<FileItem>();  

    View emptyView;
    ListView listView;
    LayoutInflater inflater;

    
    ViewGroup adContainer;
    
    /**
     * Static, so it outlives the activity; it is read when the intent asks for "last", and it is
     * updated when a folder or file is chosen.
     */
    static File lastDir;
    File currentDir;
    /**
     * Stack of previously shown folders; it gets a push only when the folder really changes and
     * the caller asks for history, and Back pops it.
     */
    ArrayList<File> history = new ArrayList<File>();
    
    /**
     * Null means folder-picking mode: files are left out of every listing and the choose and
     * cancel buttons stay visible.
     */
    String[] filterNames;
    String helpUrl;
    String action;
    boolean writeOnly;

    TextView pathView;      
    TextView statusView;
    /**
     * Counts every file seen during the last scan, matched or not; updatePath shows it next to
     * items.size().
     */
    int scanCount;  
    
    AdBannerManager ad;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance=this;
        
        // Any Throwable during setup, OutOfMemoryError included, is passed to sendErrorReport
        // instead of crashing the screen.
        try {
	        AppUtils.applyTheme(this, false);
	        setContentView(R.layout.dirlayout);

	        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
	        listView = getListView();	        
	        pathView = (TextView) findViewById(R.id.currpath_name2);
	        statusView = (TextView) findViewById(R.id.bottomstatus);
	        // The status line is shown only when this fileOpt bit is set; otherwise
	        // setVisibility(8), which is View.GONE, hides it.
	        if((MainActivity.fileOpt & 0x10000000) != 0){
	        }else{
	        	statusView.setVisibility(8);
	        }
	        
			// The same showLast test in getView picks the matching row drawables and text colour.
			if((MainActivity.showLast & 0xff00) == 0x100){
				pathView.setBackgroundResource(R.drawable.yellowb_w);
			}
			
			pathView.setSelected(true);
	        emptyView = findViewById(R.id.nocontent);
	        
	        Intent i =getIntent();
	        
	        String str=i.getStringExtra("findfile");
	        if( str != null){
	        	// Entries are compared with equals against AppUtils.getExtension, so "zip,cbz"
	        	// becomes {"zip","cbz"} and the match is case-sensitive.
	        	filterNames = str.split(",");
	        }	        
	        str=i.getStringExtra("title");
	        if( str != null )
	        	((TextView) findViewById(R.id.currpath_title)).setText(str);
	        
	        helpUrl = i.getStringExtra("help");
	        action  = i.getStringExtra("action");
	        writeOnly = i.getBooleanExtra("onlywrite", false);
	        
	        // Search starts at searchFolder or homeDir, leaves lastDir untouched and skips the
	        // write check below.
	        if("search".equals(action)){
	        	// 시작위치 지정
		        currentDir = (MainActivity.searchFolder != null ? new File(MainActivity.searchFolder) : MainActivity.homeDir);
	        }else{
		        // Start folder order: the explicit "file" extra, then lastDir when "last" is true,
		        // otherwise homeDir; the first and third also update lastDir.
		        str=i.getStringExtra("file");
		        if(str != null){
		        	currentDir = new File(str);
	        		lastDir = currentDir;
		        }else if( i.getBooleanExtra("last", false) && lastDir != null ){
		        	currentDir = lastDir;
		        }else{
		        	currentDir = MainActivity.homeDir;
	        		lastDir = currentDir;
		        }
		        // In write-only mode an unwritable start folder is replaced by the external
		        // storage root, and lastDir follows.
		        if( writeOnly && !currentDir.canWrite() ){
		        	lastDir = currentDir = Environment.getExternalStorageDirectory();
		        }
		        
	        }
	        
	        // 알림바 안보이게
	        if(MainActivity.fullscreenMode>0){
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,     
	                    WindowManager.LayoutParams.FLAG_FULLSCREEN);	        
	        }
	        
        	View v1 = findViewById(R.id.bg30);
        	View v2 = findViewById(R.id.bg50);
        	// When picking a file, both buttons are hidden and the choice is made by tapping a
        	// file in onListItemClick.
        	if( filterNames != null ){
        		v1.setVisibility(View.GONE);
        		v2.setVisibility(View.GONE);
        	}else{
	        	v1.setOnClickListener(new View.OnClickListener() {
				    public void onClick(View v2) {
				    	// 이 폴더를 선택    	
				    	String path = currentDir.getAbsolutePath();
						// Outside search, USB paths cannot be chosen, and write-only mode also
						// needs a writable folder; each refusal shows a toast and keeps the screen
						// open.
						if( !"search".equals(action) && UsbVolumes.isUsbPath(path)){
							Toast.makeText(SelectDirActivity.this, getString(R.string.notexist).replace("{0}", "USB"),Toast.LENGTH_LONG).show();
							return;
						}
				    	if( writeOnly && !currentDir.canWrite() ){
				        	Toast.makeText(SelectDirActivity.this, getString(R.string.notexist).replace("{0}", currentDir.getName()),Toast.LENGTH_LONG).show();
				    		return;
				        }
				    	lastDir = currentDir; 
				        Intent intent = new Intent();
				        // The launching intent's extras are copied into the result, so the caller
				        // gets its own parameters back together with "home".
				        intent.putExtras(getIntent());
						intent.putExtra("home", path);
						setResult(RESULT_OK, intent);
						finish();
				  	  }
	        	});
	        	
	        	v2.setOnClickListener(new View.OnClickListener() {
				    public void onClick(View v2) {
				    	// 취소
				        finish();
				  	  }
	        	});
        	}
	        
	        // If listing the roots fails, DriveChooser.files keeps whatever value it had before.
	        try{
	        	DriveChooser.files = BookmarkChecker.listStorageRoots(this);
	        }catch(Exception ignore){}
	        // Passing null lists currentDir as it is, with no folder change and no history push.
	        navigateTo(null);
	        
        	adContainer = (ViewGroup) findViewById(R.id.garlelio);
        	adContainer.setVisibility(View.VISIBLE);
        	
        } catch (OutOfMemoryError oom){
        	AppUtils.sendErrorReport(this, AppUtils.getStackTraceString(oom), R.string.oom);
        } catch (Throwable e) {					
        	AppUtils.sendErrorReport(this, AppUtils.getStackTraceString(e), R.string.errormail_title);
		}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any pending banner load before the instance reference is dropped.
        if(ad != null){
        	ad.cancelPending();
        	ad = null;
        }
        instance=null;
        System.gc();
    }
    	
    /**
     * When f is null the current folder is listed again. chDir is true only when f differs from
     * currentDir, and only then can history grow or the scroll reset.
     */
    void showDir(File f, boolean addHistory){
    	boolean chDir=false;
    	if( f != null ){
    		chDir = !f.equals(currentDir);
	    	if( chDir && addHistory )
	    		history.add(currentDir);
	    	currentDir = f;
    	}
        
        items.clear();
        scanCount=0;
    	// Folders pass unless hidden; files are counted and pass only when their extension is in
    	// filterNames, so folder-picking mode lists folders alone.
    	File files[] = currentDir.listFiles( new FileFilter(){
    		@Override
    		public boolean accept(File file){
    			if( file.isDirectory()){
    				// hidden folders only when enabled in the options
    				return (MainActivity.fileFilter & 0x200000)!=0 || !file.getName().startsWith(".");
    			}else{
    				scanCount++;
    		    	if( filterNames == null ) 
    		    		return false;
    		    	
    		    	String ext  = AppUtils.getExtension(file.getName());
		        	for(String name : filterNames ){
		        		if( name.equals(ext) )
		        			return true;
		        	}
    			}
    			
    			return false;
    		}
    	});

        // listFiles returns null for an unreadable path or a non-folder, and that is treated the
        // same as an empty folder.
        if( files==null || files.length==0 ) {
          emptyView.setVisibility(View.VISIBLE);
          listView.setVisibility(View.GONE);
          return;
        }
        
        listView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        
        ArrayList<File> all = new ArrayList<File>();
        for (File f1 : files) {
        	all.add(f1);
        }
        try {
	    	// Folders sort before files, then names go through compareNames; if the sort throws,
	    	// the list keeps whatever order it has.
	    	Collections.sort(all, new Comparator<File>() {
	    		public int compare(File f1, File f2){
	    			boolean d1=f1.isDirectory();
	    			boolean d2=f2.isDirectory();
	    			if( d1 && !d2 ) return -1;
	    			if( !d1 && d2 ) return 1;
					return AppUtils.compareNames(f1.getName(), f2.getName());
				}
	    	});
        }catch(Exception ignore){}

        for (File f2 : all) {
          items.add(new FileItem.SelectableFileItem(f2, null));
        }
        // When the same folder is shown again, the first visible row and its pixel offset are
        // saved before the adapter is replaced and then restored, so index 12 at top -30 puts row
        // 12 back 30 px above the edge.
        if( !chDir ){
	        int index = listView.getFirstVisiblePosition();
	        View v = listView.getChildAt(0);
	        int top = (v == null) ? 0 : v.getTop();
	        setListAdapter(new FileListAdapter(this));
	        // Restore the position of listView
	        listView.setSelectionFromTop(index, top);
        }else{
	        setListAdapter(new FileListAdapter(this));
        }
    }
    
    /**
     * Returns the document node for a USB folder. With a root attached it matches the root or
     * looks up the entry. Without one it converts the folder to a tree URI and attaches it if
     * permission can be taken. Otherwise it shows a guide and returns null.
     */
    private DocumentFile2 resolveNode(File dir){    	
    	
    	DocumentFile2 node = UsbVolumes.getRoot();
    	if(node != null){
	        // A folder named X also counts as the root when the root's document id is "X:".
	        if( dir.getAbsolutePath().equals(MainActivity.usbRoot) || UsbVolumes.getRoot().getDocumentId().equals(dir.getName() + ":")){
	        	return node;
	        }
	        return UsbVolumes.findEntry(dir,false);
    	}
	        
    	Uri uri = BookmarkChecker.toTreeUri(dir);
	    if( uri == null ) return null;
	    
	    if( BookmarkChecker.takeUriPermission(this, uri )){
	    	return UsbVolumes.attach(this, uri);
	    }else{
    		// The guide is kept in MainActivity.currentPageView and cleared by either button.
    		// Confirm opens the tree picker, whose result comes back to onActivityResult with
    		// request code 44. Cancel opens the help page only when the secondary button was used.
    		MainActivity.currentPageView = new GuideDialog(SelectDirActivity.this, getString(R.string.guide_needperm2).replace("{0}", dir.getName()), R.drawable.perm_guide2, R.string.info){
  		      @Override                
  		      public void onConfirmed(){
  		    	MainActivity.currentPageView =null;
  		        BookmarkChecker.requestTreePicker(SelectDirActivity.this, uri, 44);
  		      }
  		      @Override
  		      public void onCancelled() {
  		    	MainActivity.currentPageView =null;
  		    	if( secondaryClicked )
  		    		BookmarkChecker.openHelpPage(SelectDirActivity.this);
  		      } 	      
  		    };
    		MainActivity.currentPageView.resizeDialog();	    		
	    }
	    
	    return null;
    }
    
    void navigateTo(File f){
    	showDir(f, true);
    }
    
	/**
	 * Rows reuse their views through a ViewHolder kept in the view's tag, so findViewById runs
	 * only for newly inflated rows.
	 */
	public class FileListAdapter extends ArrayAdapter<FileItem> {
		public FileListAdapter(Context context) {
			super(context, R.layout.file_row5, items);			
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
            ViewHolder holder;
            
            if (convertView == null) { 
            	view = inflater.inflate(R.layout.file_row5, parent, false);
            	TextView label = (TextView) view.findViewById(R.id.fileno);
            	ImageView icon = (ImageView) view.findViewById(R.id.icon);
            	holder = new ViewHolder(icon, label);
            	view.setTag(holder);
			}else{
				view = convertView;
				holder = (ViewHolder)convertView.getTag();
			}
			
            // Height and ellipsizing are applied on every call, so recycled rows get them too.
            ShareUtils.setScaledHeight(view,getResources().getDimension(R.dimen.maru_row_height2));	    		
			ShareUtils.applyEllipsize(holder.label,false);
			
			int TEXT_COLOR; 
			
			File f=items.get(position).get();
			if((MainActivity.showLast & 0xff00) == 0x100){
				view.setBackgroundResource(R.drawable.dialog_list_selector_w);  
				// A file icon is used only for files in file-picking mode; every other row gets a
				// folder icon matching the theme.
				if( filterNames != null && f.isFile() )	
					BookmarkStore.setFileIcon(SelectDirActivity.this, holder.icon, f.getName(), 0);
				else
					holder.icon.setImageBitmap(IconCache.getGrayFolderIcon(SelectDirActivity.this));
				TEXT_COLOR = 0xff3f3f3f;
	    	}else{
	    		view.setBackgroundResource(R.drawable.dialog_list_selector);   
	    		if( filterNames != null && f.isFile() )	    	
	    			BookmarkStore.setFileIcon(SelectDirActivity.this, holder.icon, f.getName(), 0);
	    		else
	    			holder.icon.setImageBitmap(IconBitmaps.getFolderIcon(SelectDirActivity.this));
				TEXT_COLOR = 0xffc0c0c0;
	    	}
	    	
			holder.label.setTextColor(TEXT_COLOR);
            holder.label.setText(f.getName());

			return view;
		}

		public class ViewHolder {
			TextView label;
			ImageView icon;
			
			public ViewHolder(ImageView icon, TextView label) {
				this.icon = icon;
				this.label = label;
			}
		}
	}

    @Override 
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// In file-picking mode, tapping a file ends the screen at once with the File as a
    	// Serializable "file" extra, and its parent becomes lastDir.
    	FileItem fi=(FileItem)l.getItemAtPosition(position);

    	File file = fi.get();
    	if( filterNames != null && file.isFile() ){
    		lastDir = file.getParentFile(); 
	        Intent intent = new Intent();
			intent.putExtra("file", file);
			setResult(RESULT_OK, intent);
			finish();
    		return;
    	}
    	
		// A USB path is opened through its document node when a root is attached; otherwise the
		// list goes back to homeDir.
		if( UsbVolumes.isUsbPath(file.getAbsolutePath())){
			if( UsbVolumes.getRoot() != null)
				showNode(file,true);
			else
				navigateTo(MainActivity.homeDir);
		}else{
		    if( !file.canRead()){
				Toast.makeText(this, getString(R.string.notexist).replace("{0}", file.getName()), Toast.LENGTH_LONG).show();
				updatePath();
				return;
		    }
		    if( writeOnly && !file.canWrite() ){
		    	Toast.makeText(this, getString(R.string.notexist).replace("{0}", file.getName()), Toast.LENGTH_LONG).show();
				return;
		    }
			navigateTo(file);
		}
		updatePath();
	}    
    
    public void goHelp(View view) {
    	Intent intent;
        // Uses the caller's "help" extra when given, else a fixed help page.
        if(helpUrl!=null){
        	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
        }else{
        	intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/selectdir"));
    	}
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }
    
    public void goParent(View view) {
    	File p;
    	
    	// On USB, going up uses the entry's parent node: currentDir moves to its parent before
    	// that parent is listed, and nothing is pushed to history. At the root, or when the entry
    	// is not found, only the path is refreshed.
    	if( UsbVolumes.isUsbPath(currentDir.getAbsolutePath())){
    		if( UsbVolumes.getRoot() != null ){
		    	// 상위폴더
		    	DocumentFile2 ents = UsbVolumes.findEntry(currentDir,false);
		    	if( ents != null && ents != UsbVolumes.getRoot() ){
			    	items.clear();
			    	currentDir = currentDir.getParentFile();
			    	loadEntries(ents.getParentEntry(),true);
			    	updatePath();
		    	}
		    	updatePath();
		    	return;
    		}
		    // A USB path with no root attached falls back to homeDir.
		    p = MainActivity.homeDir;			        
        }else{
	    	p = currentDir.getParentFile();
	    	// The parent must exist and be readable, and in write-only mode also writable, or a
	    	// toast explains and nothing changes.
	    	if( p == null || !p.canRead()){
	  			Toast.makeText(this, getString(R.string.notexist).replace("{0}", p == null ? "?" : p.getName()), Toast.LENGTH_LONG).show();
	  			return;
	  	    }
	    	if( writeOnly && !p.canWrite() ){
	        	Toast.makeText(this, getString(R.string.notexist).replace("{0}", p.getName()),Toast.LENGTH_LONG).show();
	            return;
	        }
        }
	    navigateTo(p);
    	updatePath();
    }
    
    public void goRoot(View view) {
    	navigateTo(Environment.getExternalStorageDirectory());
    	updatePath();
    }
    
    public void goSDcard(View v1) {
    	// Re-reads the storage roots. With none a toast appears, with exactly one the list goes
    	// straight there, and with several a chooser dialog opens.
    	List<File> l=BookmarkChecker.listStorageRoots(this); 
    	DriveChooser.files=l;
    	if( l == null || l.size() == 0 ){
		    Toast.makeText(this, getText( R.string.nosdcard ), Toast.LENGTH_LONG).show();
		    return;
    	}
    	
    	if (DriveChooser.files.size() == 1) {
    		File f = DriveChooser.files.get(0);
    		if( UsbVolumes.isUsbPath(f.getAbsolutePath())){
    			showNode(f,true);
    		}else{
    			navigateTo(fallbackDir(DriveChooser.files.get(0)));
    		}
			updatePath();
            return;
        }
    	int size = DriveChooser.files.size();
    	final String[] itemList = new String[size];
    	final boolean[] usbItem = new boolean[size];
    	// itemList and usbItem are parallel by index. An entry is labelled as USB OTG only when it
    	// is a USB path and a root is attached, so the click handler opens it as a node.
    	for( int i=0; i<size; i++){
    		File f = DriveChooser.files.get(i);
    		if(UsbVolumes.isUsbPath(f.getAbsolutePath()) && UsbVolumes.getRoot() != null){
    			usbItem[i] = true;
    			itemList[i] = "USB OTG ("+f.getName()+")";
    		}else{
    			itemList[i] = f.getAbsolutePath();
    			usbItem[i] = false;
    		}
    	}

    	new AlertDialog.Builder(this).setTitle(R.string.selectpath).setSingleChoiceItems(itemList, -1, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int item) {
    			AppUtils.dismissQuietly(dialog);
    			// The tapped index is checked against the static list, which other handlers may
    			// have replaced while the dialog was open.
    			if(item>= DriveChooser.files.size()) return;
				if(usbItem[item]){
					showNode(DriveChooser.files.get(item),true);
				}else{
					navigateTo(fallbackDir(DriveChooser.files.get(item)));
				}
				updatePath();
    		}
            
    	}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	AppUtils.dismissQuietly(dialog);
            }
        }).show();
    }

    public void refresh2(View view) {
    	// Lists the current folder again without touching history; an unreadable local folder is
    	// swapped for a fallback through fallbackDir.
    	DriveChooser.files=BookmarkChecker.listStorageRoots(this);
    	
    	String path= currentDir.getAbsolutePath();
		if( UsbVolumes.isUsbPath(path)){
			if( UsbVolumes.getRoot() != null )
				showNode(currentDir,false);
			else
				navigateTo(MainActivity.homeDir);
		}else{
			showDir(fallbackDir(currentDir),false);
		}
    	updatePath();
    	return;
    }

    void updatePath(){
    	String name = currentDir.getAbsolutePath(); 

    	// USB folders are shown in their URI form instead of the file path.
    	if( UsbVolumes.isUsbPath(name)){
			pathView.setText(UsbVolumes.toUsbUri(currentDir));      		
		}else{
			pathView.setText(name);
		}
		pathView.setSelected(true);		
		// For example, 10 files scanned with 3 rows listed puts "10" in {0} and "3" in {1}.
		if((MainActivity.fileOpt & 0x10000000) != 0)
			statusView.setText(getString(R.string.statusf3).replace("{0}", String.valueOf(scanCount)).replace("{1}",String.valueOf(items.size())));
    }    
    
    /**
     * Returns f when readable. Otherwise it returns f's parent when that exists and is executable,
     * toasting "notexist". Failing that, it returns the external storage root with a "moveinitial"
     * toast, using "?" for a null f.
     */
    private File fallbackDir(File f){
        if( f != null && f.canRead() ){
			return f;
        }
        String path;
        if( f != null ){
        	path = f.getName();
	    	File tmp = f.getParentFile();
	    	if( tmp!=null && tmp.exists() && tmp.canExecute() ){
	      		Toast.makeText(this, getString(R.string.notexist).replace("{0}", path),Toast.LENGTH_LONG).show();
	      		return tmp;
	    	}
        }else{
        	path = "?";
        }
    	Toast.makeText(this, getString(R.string.moveinitial).replace("{0}", path),Toast.LENGTH_LONG).show();
        return Environment.getExternalStorageDirectory();
    }
    
    /**
     * Applies the same extension rule as showDir, but every folder passes, hidden or not. Entries
     * are appended to items, so callers such as showNode and goParent clear it first.
     */
    private void loadEntries(CloudFile parent, boolean chDir){
    	scanCount=0;
    	List<CloudFile> all = parent.listEntries(new EntryFilter(){
			@Override
			public boolean accept(String name, boolean chk, boolean isFile) {
				if(isFile){
    				scanCount++;
			    	if( filterNames == null ) return false;
			    	
			    	String ext  = AppUtils.getExtension(name);
		        	for(String n: filterNames ){
		        		if( n.equals(ext) )
		        			return true;
		        	}
		        	return false;
    			}
    			return true;
			}
    	});
        // When no entry passed and no file was seen, the adapter is simply replaced and the method
        // returns.
        if( all.size()==0 && scanCount==0 ) {
        	setListAdapter(new FileListAdapter(SelectDirActivity.this));
          return;
        }
        
        listView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        
        try {
	    	Collections.sort(all, new Comparator<CloudFile>() {
	    		public int compare(CloudFile e1, CloudFile e2){
	    			boolean d1 = e1.isFolder();
	    			boolean d2 = e2.isFolder();
	    			if( d1 && !d2 ) return -1;
	    			if( !d1 && d2 ) return 1;
					return AppUtils.compareNames(e1.name(), e2.name());
				}
				
	    	});
        }catch(Exception ignore){}
    	
        for(CloudFile e : all ){
        	// Each entry becomes a File from its absolute path, so the adapter and the click
        	// handling treat USB entries like local files.
        	items.add(new FileItem.SelectableFileItem(new File(e.getAbsolutePath()),null));
        }
        
        if( !chDir ){
	        int index = listView.getFirstVisiblePosition();
	        View v = listView.getChildAt(0);
	        int top = (v == null) ? 0 : v.getTop();
	        setListAdapter(new FileListAdapter(SelectDirActivity.this));
	        listView.setSelectionFromTop(index, top);
        }else{
        	setListAdapter(new FileListAdapter(SelectDirActivity.this));
        }
    }
    
	/**
	 * currentDir and history change before the node is resolved, so a null node still leaves the
	 * new path shown, over an empty adapter.
	 */
	void showNode(File dir, boolean addHistory){
    	boolean chDir  = !dir.equals(currentDir);
        if( chDir && addHistory ){
    		history.add(currentDir);
        }
        currentDir = dir;
        items.clear();
    	DocumentFile2 node = resolveNode(currentDir);
        if( node == null ){
          	setListAdapter(new FileListAdapter(SelectDirActivity.this));
          	return;
        }
        
        loadEntries(node,chDir);
	}

	/**
	 * Removes every USB path from history, for example after the USB root is no longer usable.
	 */
	void pruneHistory(){
		for (Iterator<File> it = history.iterator(); it.hasNext(); ){
			if( UsbVolumes.isUsbPath(it.next().getAbsolutePath()))
				it.remove();
		}
	}
	
	/**
	 * With backspace 2, Back walks the folder history and closes the screen only when the
	 * history runs out; any other mode closes at once.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if( MainActivity.backspace==2){
	            if( history.size()==0 ){
	            	finish();
	            	return true;
	            }
	        	// Pops the last folder and shows it without pushing. With history [A] and current
	        	// B, Back shows A, and the next Back finds history empty and closes.
	        	File f = history.remove(history.size()-1);
	        	if( history.size()==0 && f.equals(currentDir) ){
	        		finish();
	            	return true;
	        	}
	        	if( UsbVolumes.isUsbPath(f.getAbsolutePath())){
	        		showNode(f,false);
	        	}else{
	        		showDir(f,false);
	        	}
			}else{
				finish();
				return true;
			}
	    	updatePath();
          	return true;
		}
		return super.onKeyDown(keyCode, msg);
	}
	
    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Request code 44 matches the tree picker opened from resolveNode. Once permission is
    	// taken, the returned tree is attached and listed as a folder change.
    	if( requestCode == 44 && data != null && resultCode == RESULT_OK){
			Uri treePath = data.getData();
			if (treePath == null) return;

			if( BookmarkChecker.takeUriPermission(this, treePath) ){
				DocumentFile2 node =  UsbVolumes.attach(this, treePath);
				loadEntries(node,true);
			}
    	}
	}

    
    @Override
    public void onResume() {
        super.onResume();
		// Any orientation other than 4 is requested directly; 4 calls lockRotation instead.
		if( MainActivity.orientation !=4 ){
			setRequestedOrientation(MainActivity.orientation);
		}else{
			AppUtils.lockRotation(this);
		}
        
		AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
        
		// Refreshes the path and status text each time the screen returns to the foreground.
		updatePath();
    }
    
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The banner is started when the window gains focus and cancelled and dropped when it
		// loses focus.
		if( hasFocus)
			startAd();
		else{			
			if(ad!=null){
	    		ad.cancelPending();
	    		ad = null;
	    	}
		}
	}

    public void startAd(){
    	// Any earlier banner is cancelled first, so only the newest one stays active.
    	if(ad!= null) 
    		ad.cancelPending();
		ad = AdBannerManager.getBannerForGroup(adContainer,this);
		
		ad.resume();
    }    
}
