/*
 * Shows a dialog of shortcuts to local storage and to four cloud storage apps, and opens whichever
 * one is tapped. The constructor lists storage roots into the static files list and builds the
 * dialog. The list has five rows when any root exists and four otherwise, and the adapter and
 * click handler must map positions the same way. A tap dismisses the dialog, then either browses a
 * root through openLocalFile or calls a confirm method. That method checks the app is installed,
 * may show a warning with a show-again box, and launches the app by explicit component. An ad
 * banner starts on each focus gain and is cancelled on dismissal; callers construct the chooser,
 * then call show2.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import app.archive.UsbVolumes;
import my.maru2.R;

public class DriveChooser {
    private TextView title;
    private ListView list;
    ViewGroup adContainer;
    AdBannerManager ad;
    private MainActivity activity;
    private Dialog dialog;
    /**
     * Static and replaced by every constructor, so openLocalFile and the adapter see the roots
     * from the latest chooser; it is null until one is constructed.
     */
    public static List<File> files;

    public DriveChooser(MainActivity activity) {
        this.activity = activity;

        // Must run before the dialog is built, since DriveAdapter sizes its row count from files.
        files = BookmarkChecker.listStorageRoots(activity);

        dialog = new DriveChooserDialog();
    }

    static void openDropbox(MainActivity activity) {
        Intent intent = new Intent();

        // NEW_TASK lets the launched app run in its own task rather than in the caller's.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.setComponent(new ComponentName("com.dropbox.android", "com.dropbox.android.activity.DropboxBrowser"));

        activity.startActivity(intent);
    }

    static void openGoogleDrive(Activity activity) {
        Intent intent = new Intent();

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // The view action, browsable category and web address travel with an explicit component,
        // so only that app's proxy activity receives the intent.
        intent.setData(Uri.parse("http://drive.google.com/"));

        intent.setComponent(new ComponentName("com.google.android.apps.docs", "com.google.android.apps.docs.app.NewMainProxyActivity"));

        activity.startActivity(intent);
    }

    private static void openNdrive(Activity activity, String activityClass) {
        Intent intent = new Intent();

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The activity class is passed in because confirmNdrive picks whichever of two known
        // classes resolves.
        intent.setComponent(new ComponentName("com.nhn.android.ndrive", activityClass));

        activity.startActivity(intent);
    }

    static void openOneDrive(MainActivity activity) {
        Intent intent = new Intent();

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.setComponent(new ComponentName("com.microsoft.skydrive", "com.microsoft.skydrive.MainActivity"));

        activity.startActivity(intent);
    }

    static boolean isAppInstalled(Context context, String packageName, String activityName) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, activityName));

        // With an explicit component the query can match only that activity, so a non-empty result
        // means it is installed and resolvable; null or empty gives false.
        List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);

        if (activityList != null) {
            if (activityList.size() > 0) {
                return true;
            }
        }

        return false;
    }

    static void confirmDropbox(final MainActivity activity) {
        // All four confirm methods share this pattern: when the app is not installed, an info
        // message is shown; when it is installed and showDriveWarn is set, a confirmation comes
        // first; otherwise the app opens directly.
        if (!isAppInstalled(activity, "com.dropbox.android", "com.dropbox.android.activity.DropboxBrowser")) {
            new MessageDialog(activity, activity.getString(R.string.info), activity.getString(R.string.dropbox_error), false, false).resizeDialog();
        } else if (MainActivity.showDriveWarn) {
            new MessageDialog(activity, activity.getString(R.string.confirmexecute),
                    activity.getString(R.string.ndrive_warn), null, false, false, true, null, false) {
                @Override
                public void onConfirmed() {
                    // showDriveWarn takes the value of isShowAgainUnchecked, which every later
                    // confirm call tests before warning again.
                    MainActivity.showDriveWarn = isShowAgainUnchecked();
                    openDropbox(activity);
                }
            }.resizeDialog();
        } else
            openDropbox(activity);
    }

    static void confirmGoogleDrive(final Activity activity) {
        if (!isAppInstalled(activity, "com.google.android.apps.docs", "com.google.android.apps.docs.app.NewMainProxyActivity")) {
            new MessageDialog(activity, activity.getString(R.string.info), activity.getString(R.string.gdrive_error), false, false).resizeDialog();
        } else if (MainActivity.showDriveWarn) {
            new MessageDialog(activity, activity.getString(R.string.confirmexecute),
                    activity.getString(R.string.ndrive_warn), null, false, false, true, null, false) {
                @Override
                public void onConfirmed() {
                    MainActivity.showDriveWarn = isShowAgainUnchecked();
                    openGoogleDrive(activity);
                }
            }.resizeDialog();
        } else openGoogleDrive(activity);
    }

    static void confirmNdrive(final Activity activity) {
        String c;

        // The first activity class is tried first and the second only if it does not resolve; if
        // neither does, an error is shown and nothing opens.
        if (!isAppInstalled(activity, "com.nhn.android.ndrive", "com.nhn.android.ndrive.ui.SplashActivity")) {
            if (!isAppInstalled(activity, "com.nhn.android.ndrive", "com.nhn.android.naver.ndrive.ui.explore.NaverFileExploreActivity")) {
                new MessageDialog(activity, activity.getString(R.string.info), activity.getString(R.string.ndrive_error), false, false).resizeDialog();
                return;
            } else
                c = "com.nhn.android.naver.ndrive.ui.explore.NaverFileExploreActivity";
        } else
            c = "com.nhn.android.ndrive.ui.SplashActivity";

        // A final copy is needed so the anonymous MessageDialog can capture the chosen class.
        final String className = c;

        if (MainActivity.showDriveWarn) {
            new MessageDialog(activity, activity.getString(R.string.confirmexecute),
                    activity.getString(R.string.ndrive_warn), null, false, false, true, null, false) {
                @Override
                public void onConfirmed() {
                    MainActivity.showDriveWarn = isShowAgainUnchecked();
                    openNdrive(activity, className);
                }
            }.resizeDialog();
        } else openNdrive(activity, className);
    }

    static void confirmOneDrive(final MainActivity activity) {
        if (!isAppInstalled(activity, "com.microsoft.skydrive", "com.microsoft.skydrive.MainActivity")) {
            new MessageDialog(activity, activity.getString(R.string.info), activity.getString(R.string.oned_error), false, false).resizeDialog();
        } else if (MainActivity.showDriveWarn) {
            new MessageDialog(activity, activity.getString(R.string.confirmexecute),
                    activity.getString(R.string.ndrive_warn), null, false, false, true, null, false) {
                @Override
                public void onConfirmed() {
                    MainActivity.showDriveWarn = isShowAgainUnchecked();
                    openOneDrive(activity);
                }
            }.resizeDialog();
        } else openOneDrive(activity);
    }

    static void openLocalFile(final MainActivity activity) {
        try {
            // Null and empty both end with a toast.
            if (files == null || files.size() == 0) {
                Toast.makeText(activity, activity.getText(R.string.nosdcard), Toast.LENGTH_LONG).show();
                return;
            }

            // With a single root no list is offered: the pager moves to page 0 and that root is
            // handled directly.
            if (files.size() == 1) {
                MainActivity.viewPager.setCurrentItem(0);
                File dir = files.get(0);

                // USB roots go through requestWritePermission; any other root is passed, in
                // readable form, to fileBrowser.deleteFile.
                if (UsbVolumes.isUsbPath(dir.getAbsolutePath())) {
                    BookmarkChecker.requestWritePermission(dir, activity);
                }
                else {
                    MainActivity.fileBrowser.deleteFile(activity.resolveReadable(dir));
                }
            } else {
                // Relies on one label per root in files order, since the loop below indexes files
                // by label position.
                String[] labels = BookmarkChecker.getVolumeLabels(activity, DriveChooser.files);
                // Remembers each row's kind so the choice handler need not test the path again.
                final boolean[] usb = new boolean[labels.length];

                for (int a = 0; a < labels.length; a++) {
                    File dir = files.get(a);

                    if (UsbVolumes.isUsbPath(dir.getAbsolutePath())) {
                        usb[a] = true;
                        // A USB label becomes the volume label, a tab and "USB OTG", plus ": " and
                        // the mount value in upper case when one is found.
                        labels[a] += "\t" + "USB OTG";

                        String mount = BookmarkChecker.findMountValue(UsbVolumes.getRootPath());

                        if (mount != null) {
                            labels[a] += ": " + mount.toUpperCase();
                        }
                    } else {
                        // Other roots show the path first: "/storage/sdcard1" with label "SD"
                        // becomes "/storage/sdcard1\tSD".
                        labels[a] = dir.getAbsolutePath() + "\t" + labels[a];
                        usb[a] = false;
                    }
                }
                new ListDialog(activity, activity.getString(R.string.selectpath), labels, -1, null, false, true) {
                    @Override
                    public void onChosen() {
                        MainActivity.viewPager.setCurrentItem(0);
                        // files may have been replaced by another constructor since the labels
                        // were built; an index past its end is ignored.
                        if (selectedIndex >= DriveChooser.files.size())
                            return;
                        File dir = DriveChooser.files.get(selectedIndex);

                        if (usb[selectedIndex]) {
                            BookmarkChecker.requestWritePermission(dir, activity);
                        }
                        else {
                            MainActivity.fileBrowser.deleteFile(activity.resolveReadable(dir));
                        }
                    }
                }.showDialog();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The banner is cancelled before the dialog goes, so no pending ad request outlives it.
     */
    public void dismiss() {
        if (ad != null) {
            ad.cancelPending();
            ad = null;
        }
        AppUtils.dismissQuietly(dialog);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    private class DriveAdapter extends ArrayAdapter<String> {
        private final Context context;

        @SuppressWarnings("unchecked")
        public DriveAdapter(MainActivity activity) {
            // The backing array holds only nulls; its length, 5 with storage roots and 4 without,
            // sets the row count, and getView never reads the items.
            super(activity, R.layout.drive_row, new String[files.size() > 0 ? 5 : 4]);
            this.context = activity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows already carry a DriveRowHolder tag, so only new rows are inflated and
            // looked up.
            View rowView = convertView;

            // reuse views
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.drive_row, parent, false);

                TextView label = (TextView) rowView.findViewById(R.id.label);
                ImageView icon = (ImageView) rowView.findViewById(R.id.icon);

                DriveRowHolder viewHolder = new DriveRowHolder(label, icon);
                rowView.setTag(viewHolder);
            }

            // fill data
            DriveRowHolder holder = (DriveRowHolder) rowView.getTag();
            TextView label = holder.label;
            ImageView icon = holder.icon;

            // Row order must match the click handler in DriveChooserDialog: with roots, local
            // storage takes row 0 and the four apps move down by one.
            if (files.size() > 0) {
                if (position == 0) {
                    icon.setImageResource(R.drawable.folder_orange_72);
                    label.setText(R.string.gosdcard);
                } else if (position == 1) {
                    icon.setImageResource(R.drawable.ndrive4);
                    label.setText(R.string.ndrive);
                } else if (position == 2) {
                    icon.setImageResource(R.drawable.gdrive_r);
                    label.setText(R.string.gdrive);
                } else if (position == 3) {
                    icon.setImageResource(R.drawable.drop_1);
                    label.setText(R.string.dropbox);
                } else if (position == 4) {
                    icon.setImageResource(R.drawable.onedrive1);
                    label.setText(R.string.onedrive);
                }
            } else {
                if (position == 0) {
                    icon.setImageResource(R.drawable.ndrive4);
                    label.setText(R.string.ndrive);
                } else if (position == 1) {
                    icon.setImageResource(R.drawable.gdrive_r);
                    label.setText(R.string.gdrive);
                } else if (position == 2) {
                    icon.setImageResource(R.drawable.drop_1);
                    label.setText(R.string.dropbox);
                } else if (position == 3) {
                    icon.setImageResource(R.drawable.onedrive1);
                    label.setText(R.string.onedrive);
                }
            }

            return rowView;
        }
    }

    class DriveChooserDialog extends AlertDialog {
        View dialogView;

        @SuppressLint("InlinedApi")
        public DriveChooserDialog() {
            super(activity, AlertDialog.THEME_HOLO_DARK);
            setCancelable(true);

            setView(dialogView = View.inflate(activity, R.layout.mydialog_layout, null));

            int accentColor = AppUtils.getThemeBackgroundColor();

            dialogView.findViewById(R.id.titleDivider).setBackgroundColor(accentColor);

            // title, adContainer and list are the outer chooser's fields, filled here during
            // construction.
            title = (TextView) dialogView.findViewById(R.id.alertTitle);
            title.setTextColor(accentColor);

            ViewGroup contents = (ViewGroup) dialogView.findViewById(R.id.customPanel);

            View root = View.inflate(activity, R.layout.drives, null);

            contents.addView(root);

            title.setText(R.string.shortcut2);
            adContainer = (ViewGroup) root.findViewById(R.id.garlelio);
            adContainer.setVisibility(View.VISIBLE);
            list = (ListView) root.findViewById(R.id.dlist);
            list.setAdapter(new DriveAdapter(activity));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Dismisses first, which also cancels the banner, then routes the tap; the
                    // confirm methods may open their own dialogs afterwards.
                    DriveChooser.this.dismiss();

                    // Same position mapping as getView: with roots, 0 is local storage and 1 to 4
                    // are the apps; without, 0 to 3 are the apps.
                    if (files.size() > 0) {
                        if (position == 0)
                            openLocalFile(activity);
                        else if (position == 1)
                            confirmNdrive(activity);
                        else if (position == 2)
                            confirmGoogleDrive(activity);
                        else if (position == 3)
                            confirmDropbox(activity);
                        else if (position == 4)
                            confirmOneDrive(activity);
                    } else {
                        if (position == 0)
                            confirmNdrive(activity);
                        else if (position == 1)
                            confirmGoogleDrive(activity);
                        else if (position == 2)
                            confirmDropbox(activity);
                        else if (position == 3)
                            confirmOneDrive(activity);
                    }
                }
            });

            // In multi-window mode only the title height changes, to 50dp.
            if (activity.isInMultiWindowMode()) {
                ViewGroup.LayoutParams p = title.getLayoutParams();
                p.height = AppUtils.dpToPixels(activity, 50);
                title.setLayoutParams(p);
            }
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Each focus gain replaces any earlier banner manager with a fresh one.
            if (hasFocus) {
                if (ad != null) {
                    ad.cancelPending();
                    ad = null;
                }
                startAd();
            }
        }
    }

    public void startAd() {
        // Created once, then resumed on each call.
        if (ad == null)
            ad = AdBannerManager.getInstance(activity, adContainer, true);
        ad.resume();
    }

    public void show2() {
        // Delegates to ShareUtils.fitDialog with the dialog built in the constructor.
        ShareUtils.fitDialog(dialog, activity);
    }

    /**
     * Holds one row's views so getView skips findViewById on recycled rows.
     */
    static class DriveRowHolder {
        TextView label;
        ImageView icon;

        public DriveRowHolder(TextView label, ImageView icon) {
            this.label = label;
            this.icon = icon;
        }
    }
}
