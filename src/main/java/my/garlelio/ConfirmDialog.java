/*
 * Builds a three-button close-file prompt for one file and turns its outcome into calls on
 * overridable hooks. The button listeners only set a flag and dismiss, and the single dismiss
 * listener reads those flags, so the result is decided once, after the dialog is gone. handleClose
 * then branches on the static MainActivity.showDelete: 1 asks to delete the file through one of
 * three confirmation paths, and 2 calls onRewind. The ad banner is rebuilt whenever the window
 * gains focus and cancelled on dismiss. The static showCloseChoice lets the user change
 * showDelete.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import my.maru2.R;
import app.archive.UsbVolumes;

/**
 * Close-file prompt for one file. Button1 leads to onYesDismissed, button2 to handleClose (delete
 * or rewind per showDelete), and anything else to onThirdDismissed.
 */
public class ConfirmDialog {
	private Activity activity;
	ViewGroup adContainer;
	/**
	 * Outcome flags set by the button listeners just before dismissal. The dismiss listener tests
	 * clicked, then rclicked; with neither set it calls onThirdDismissed(clicked3), so clicked3 is
	 * false whenever the dialog closes without the third button.
	 */
	private boolean clicked, rclicked, clicked3;
	/**
	 * Assigned while FileCloseDialog is built, and given focus on every window-focus gain.
	 */
	private View button1;
	/**
	 * Assigned in the constructor, before the dialog can be shown, so FileCloseDialog.onCreate can
	 * already use it to reach its own window.
	 */
	private Dialog dialog;
	AdBannerManager adHelper;
	private File filename;

	/**
	 * Inner class, so it reads and writes the outer flags, button1, adContainer and adHelper
	 * directly.
	 */
	class FileCloseDialog extends AlertDialog
	{
		@SuppressLint("InlinedApi") @SuppressWarnings("deprecation")
		public FileCloseDialog(String title, String desc)
		{
			super(activity, AlertDialog.THEME_HOLO_DARK);
			setCancelable(true);
			View dv = View.inflate(activity, R.layout.mydialog_layout, null);
			setView(dv);
			int color2 = AppUtils.getThemeBackgroundColor();
			dv.findViewById(R.id.titleDivider).setBackgroundColor(color2);
			TextView titleView = (TextView) dv.findViewById(R.id.alertTitle);
			titleView.setTextColor(color2);
			ViewGroup frame = (ViewGroup) dv.findViewById(R.id.customPanel);
			View innerview = View.inflate(activity, R.layout.questionactivity3, null);
			
			frame.addView(innerview);

			// A null title falls back to the standard close-file string, and a null desc keeps the
			// layout's own text.
			if (title!=null)
				titleView.setText(title);
			else
				titleView.setText(R.string.fileclose);
			
			TextView detailView1 = (TextView) innerview.findViewById(R.id.detail1);
			detailView1.setFocusable(false);
			TextView detailView3 = (TextView) innerview.findViewById(R.id.detail3);
			TextView detailView4 = (TextView) innerview.findViewById(R.id.detail4);
			TextView detailView5 = (TextView) innerview.findViewById(R.id.detail5);
			button1 = innerview.findViewById(R.id.bg3);
			View button2 = innerview.findViewById(R.id.bg4);
			View button3 = innerview.findViewById(R.id.bg5);
			if (desc != null)
				detailView1.setText(desc);
			button3.setBackgroundResource(AppUtils.getPrimaryDrawable());
			// A positive keyboard value swaps in the alternate labels for all three rows.
			// Otherwise only the rewind label changes, when showDelete is 2.
			if (MainActivity.keyboard>0)
			{
        	    detailView3.setText(R.string.closefile2);
        	    detailView4.setText(MainActivity.showDelete == 2 ? R.string.yes_rewind2 : R.string.yes_delete2);
        	    detailView5.setText(R.string.setup2);
			} else {
			    if (MainActivity.showDelete == 2) {
        		    detailView4.setText(R.string.yes_rewind);
			    }
			}
			button2.setBackgroundResource(AppUtils.getCoverDrawableId());
			
			// Display.getWidth is in pixels, so a display narrower than 500 px gets smaller text:
			// 12 for the third row and 16 for the rest.
			if (activity.getWindowManager().getDefaultDisplay().getWidth() < 500) {
				detailView1.setTextSize(16);
				detailView3.setTextSize(16);
				detailView4.setTextSize(16);
				detailView5.setTextSize(12);
			}
			// Only made visible here; the banner itself is attached by startAd once the window has
			// focus.
			adContainer = (ViewGroup) innerview.findViewById(R.id.garlelio);
			adContainer.setVisibility(View.VISIBLE);
			
			
			detailView4.setTextColor(AppUtils.getHighlightColor());
			button3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					clicked3=true;
					
					AppUtils.dismissQuietly(FileCloseDialog.this);
				}
			});
			button2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					rclicked=true;
					
					AppUtils.dismissQuietly(FileCloseDialog.this);
				}
			});
			button1.setBackgroundResource(AppUtils.getCoverDrawableId());
			detailView3.setTextColor(AppUtils.getHighlightColor());
			button1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					clicked=true;
					
					AppUtils.dismissQuietly(FileCloseDialog.this);
				}
			});
			
			// Runs on each dismissal and picks exactly one hook by the flags.
			setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (clicked)
						onYesDismissed();
					else if (rclicked)
						handleClose();
					else
						onThirdDismissed(clicked3);
					// Dropping the reference after cancelling makes the next startAd build a fresh
					// banner instead of resuming this one.
					if (adHelper!=null) {
						adHelper.cancelPending();
						adHelper = null;
					}
				}
			});
			
			// In multi-window mode the title is fixed at 50 dp and each button row at 40 dp.
			if (activity.isInMultiWindowMode()) {
				//CONTROL HEIGHT OF TITLE, DIVIDER AND BUTTONS
				int h2 = AppUtils.dpToPixels(activity, 40);
				ViewGroup.LayoutParams lp01 = titleView.getLayoutParams();
				lp01.height = AppUtils.dpToPixels(activity, 50);
				titleView.setLayoutParams(lp01);
				ViewGroup.LayoutParams lp01a = button1.getLayoutParams();
				lp01a.height = h2;
				button1.setLayoutParams(lp01a);
				ViewGroup.LayoutParams lp01b = button2.getLayoutParams();
				lp01b.height = h2;
				button2.setLayoutParams(lp01b);
				ViewGroup.LayoutParams lp01c = button3.getLayoutParams();
				lp01c.height = h2;
				button3.setLayoutParams(lp01c);
			}
		}
		
		/**
		 * With blockVolumeKeys set, both the down and the up events of the volume keys are
		 * consumed, so neither half reaches the default handling.
		 */
		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			if (blockVolumeKeys && (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN || keyCode==KeyEvent.KEYCODE_VOLUME_UP)) {
				return true;
			}
			return super.onKeyUp(keyCode, event);
		}
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (blockVolumeKeys && (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN || keyCode==KeyEvent.KEYCODE_VOLUME_UP)) {
				return true;
			}
			// Back sets no flag before dismissQuietly, so if the dialog closes this way the
			// listener calls onThirdDismissed(false).
			if (keyCode==KeyEvent.KEYCODE_BACK) {
				AppUtils.dismissQuietly(this);
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
		
		@Override
		public void onWindowFocusChanged(boolean hasFocus) 
		{
			// Every focus gain moves focus back to the first button, drops any existing banner and
			// creates a new one through startAd.
			if (hasFocus) {
				button1.requestFocus();
				if (adHelper!=null) {
					adHelper.cancelPending();
					adHelper = null;
				}
				startAd();
			}
		}
		@SuppressLint("NewApi") @Override
		public void onCreate (Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// In fullscreen mode 2 the dialog window is made non-focusable and given the
			// activity's current system UI visibility flags. It uses the outer dialog field, which
			// refers to this same instance.
			if (MainActivity.fullscreenMode==2) {
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
		                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	
				dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
			}
		}
		
	}

	private boolean blockVolumeKeys;

	public ConfirmDialog(final Activity activity, final File filename, boolean blockVolumeKeys)
	{
		this.activity = activity;
		this.blockVolumeKeys = blockVolumeKeys;
		this.filename  = filename;
		// Builds the dialog with the default title and description but does not show it; start
		// does that.
		dialog = new FileCloseDialog(null, null);
	}
	
	/**
	 * Plain delete confirmation, used when neither the USB path nor the permission path applies.
	 * It deletes nothing itself: confirming calls onDeleteCancelled and cancelling calls
	 * onYesDismissed, both hooks for subclasses. str is the confirm button label.
	 */
	private void showDeleteConfirm(final int str)
	{
		MessageDialog msg = new MessageDialog(activity, activity.getString(R.string.deletefile3), AppUtils.styleParagraphs(activity.getString(R.string.delete) + "\n\n" + filename.getName()), activity.getString(str), false, true, false, null, false) {
			
			@Override
			public void onConfirmed() {
				ConfirmDialog.this.onDeleteCancelled();
			}

			@Override
			public void onCancelled() {
				ConfirmDialog.this.onYesDismissed();
			}
		};
		msg.blinkDesc();
		msg.resizeDialog();
	}
	
	/**
	 * Called for every close that comes from neither button1 nor button2; thirdclicked tells a
	 * button3 press apart from Back or cancel.
	 */
	public void onThirdDismissed(boolean thirdclicked) {
	}
	/**
	 * Static picker for MainActivity.showDelete. Every exit refreshes the host's controls, but
	 * only for ImageViewActivity, TextViewActivity and ImageRecycleViewActivity; other hosts get
	 * no refresh.
	 */
	public static void showCloseChoice(final Activity hostActivity, final boolean warnDeletion)
	{
		Resources resources = hostActivity.getResources();
		final String[] strings = resources.getStringArray(R.array.closebutton);
		// The initial selection uses the same +2 offset as onChosen; for example,
		// showDelete 1 preselects position 3.
		ListDialog ld = new ListDialog(hostActivity, hostActivity.getString(R.string.showdelete), strings, MainActivity.showDelete+2) {
			@Override
			public void onCancelled() {
				if (hostActivity instanceof ImageViewActivity) {
					((ImageViewActivity)hostActivity).controller.refreshControls(false, null);
				} else if (hostActivity instanceof TextViewActivity) {
					((TextViewActivity)hostActivity).controller.refreshControls(false);
				} else if (hostActivity instanceof ImageRecycleViewActivity) {
					((ImageRecycleViewActivity)hostActivity).refreshControls(false, null);
				}
				
			}
			@Override
			public void onChosen() {
				
				// list positions are offset by 2 from the close action value
				MainActivity.showDelete = selectedIndex-2;
				// Picking position 3 gives showDelete 1. With warnDeletion set, an info message is
				// shown first and the refresh waits until it closes.
				if (MainActivity.showDelete==1 && warnDeletion) {
					MessageDialog dlg = new MessageDialog(hostActivity, hostActivity.getString(R.string.info), hostActivity.getString(R.string.nodeletebutton), false, false) {
						
						@Override
						public void onConfirmed() {
							if (hostActivity instanceof ImageViewActivity) {
								((ImageViewActivity)hostActivity).controller.refreshControls(false, null);
							} else if (hostActivity instanceof TextViewActivity) {
								((TextViewActivity)hostActivity).controller.refreshControls(false);
							} else if (hostActivity instanceof ImageRecycleViewActivity) {
								((ImageRecycleViewActivity)hostActivity).refreshControls(false, null);
							}
						}

						@Override
						public void onCancelled() {
							if (hostActivity instanceof ImageViewActivity) {
								((ImageViewActivity)hostActivity).controller.refreshControls(false, null);
							} else if (hostActivity instanceof TextViewActivity) {
								((TextViewActivity)hostActivity).controller.refreshControls(false);
							} else if (hostActivity instanceof ImageRecycleViewActivity) {
								((ImageRecycleViewActivity)hostActivity).refreshControls(false, null);
							}
						}
					};
					dlg.resizeDialog();
					// Returning here keeps the refresh below from running before the info message
					// is answered.
					return;
				}
				if (hostActivity instanceof ImageViewActivity) {
					((ImageViewActivity)hostActivity).controller.refreshControls(false, null);
				} else if (hostActivity instanceof TextViewActivity) {
					((TextViewActivity)hostActivity).controller.refreshControls(false);
				} else if (hostActivity instanceof ImageRecycleViewActivity) {
					((ImageRecycleViewActivity)hostActivity).refreshControls(false, null);
				}
				
			}
		};
		ld.showDialog();
	}
	
	public void onYesDismissed() {
	}

	public void onDeleteCancelled() {
		
	}
	/**
	 * Runs after button2. showDelete 1 starts a delete confirmation, 2 calls onRewind, and any
	 * other value calls no hook at all.
	 */
	public void handleClose() {
		if (MainActivity.showDelete==1) {
			// The confirm label is the alternate string when MainActivity.keyboard is positive.
			final int str;
			if (MainActivity.keyboard>0) {
				str = R.string.ook2;
			} else {
				str = R.string.ook;
			}
			String path = filename.getAbsolutePath();
			// Files on a USB volume are deleted through the UsbVolumes entry rather than
			// java.io.File. Success also removes the file's bookmarks and failure shows a toast.
			// onYesDismissed runs on confirm and on cancel alike.
			if (UsbVolumes.isUsbPath(path)) {
				MessageDialog msg = new MessageDialog(activity, activity.getString(R.string.deletefile3), AppUtils.styleParagraphs(activity.getString(R.string.delete) + "\n\n" + filename.getName()), activity.getString(str), false, true, false, null, false) {
					
					@Override
					public void onConfirmed() {
						if (UsbVolumes.findEntry(ConfirmDialog.this.filename,true).delete()) {
							AppUtils.deleteBookmarks(ConfirmDialog.this.filename, ConfirmDialog.this.activity);
						} else {
							Toast.makeText(ConfirmDialog.this.activity, R.string.notdeleted, Toast.LENGTH_SHORT).show();
						}
						ConfirmDialog.this.onYesDismissed();
					}

					@Override
					public void onCancelled() {
						ConfirmDialog.this.onYesDismissed();
					}
				};
				msg.blinkDesc();
				msg.resizeDialog();
				return;
			}
			// Paths in DriveChooser.files need write access first. A result above 1 ends
			// handleClose here and leaves the prompt to the callback. Any other result, or a path
			// not in the list, falls through to showDeleteConfirm.
			if (BookmarkChecker.isPathInList(path, DriveChooser.files)) {
				if (BookmarkChecker.checkWritePermission(filename, activity, 0, new BookmarkChecker.PermissionCallback() {
					
					@Override
					public void onUriResolved(Uri uri, String path) {
						// Once a URI resolves, the file is deleted with File.delete after
						// confirmation. Bookmarks, the toast and onYesDismissed are handled the
						// same way as on the USB path.
						MessageDialog msg = new MessageDialog(activity, activity.getString(R.string.deletefile3), AppUtils.styleParagraphs(activity.getString(R.string.delete) + "\n\n" + filename.getName()), activity.getString(str), false, true, false, null, false) {
								
								@Override
								public void onConfirmed() {
									if (ConfirmDialog.this.filename.delete()) {
										AppUtils.deleteBookmarks(ConfirmDialog.this.filename, ConfirmDialog.this.activity);
									} else {
										Toast.makeText(ConfirmDialog.this.activity, R.string.notdeleted, Toast.LENGTH_SHORT).show();
									}
									ConfirmDialog.this.onYesDismissed();
								}

								@Override
								public void onCancelled() {
									ConfirmDialog.this.onYesDismissed();
								}
							};
							msg.blinkDesc();
							msg.resizeDialog();
					}
					
					@Override
					public void onUriUnresolved(String path) {
						
					}
				})>1) {
					return;
				}
			}
			showDeleteConfirm(str);
		} else if (MainActivity.showDelete==2) {
			onRewind();
		}
	}
			
	public void onRewind() {
	}

	// Shows the dialog built by the constructor; fitDialogWidth calls show().
	public void start() {
		adjustDialogSize();
	}

	/**
	 * Chooses the dialog width. In landscape, or when MainActivity.orientation is 0 or 8, it uses
	 * 700 dp on screens over 7 inches, 560 dp on smaller screens outside multi-window mode, and
	 * WRAP_CONTENT in multi-window mode. Every other case uses WRAP_CONTENT. For example, at 2.5
	 * px per dp, 560 dp is 1400 px.
	 */
	@SuppressLint("NewApi") public void adjustDialogSize() {
		int orientation = activity.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE || MainActivity.orientation==0 || MainActivity.orientation==8) {
			if(MainActivity.screenInches > 7) {
				ShareUtils.fitDialogWidth(dialog, activity,AppUtils.dpToPixels(activity, 700));
			} else if (!activity.isInMultiWindowMode()) {
				ShareUtils.fitDialogWidth(dialog, activity,AppUtils.dpToPixels(activity, 560));
			} else {
				ShareUtils.fitDialogWidth(dialog, activity,ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		} else {
			ShareUtils.fitDialogWidth(dialog, activity,ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * Creates a banner only when none is held, then resumes it. onWindowFocusChanged clears
	 * adHelper before calling this, so on that path a new instance is requested each time.
	 */
	public void startAd() {
		if (adHelper==null) {
			adHelper = AdBannerManager.getInstance(activity, adContainer, true); 			
		}
		adHelper.resume();
	}
}
