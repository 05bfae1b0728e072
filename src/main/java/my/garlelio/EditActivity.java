/*
 * Edits a window of a text document opened in one of two viewer activities and writes the result
 * back to the same file. onCreate takes the line list and encoding information by reference from
 * whichever viewer launched it, joins the layout lines around the current line into one EditText,
 * and remembers that range in startIndex and endIndex. Saving starts from the close button or the
 * back prompt and runs writeFile on a background thread. writeFile rewrites every layout line into
 * a temporary file, putting the edited text in place of the range, and that file then replaces the
 * original.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import my.garlelio.CharsetNames;
import my.garlelio.DetectedText;

import app.archive.DocumentFile;

import my.maru2.R;

public class EditActivity extends Activity {

    View decorView;

    EditText editText;
    /**
     * currentLine and linesPerPage are copied from the launching viewer and fix the edited range;
     * modified is set by the text watcher and decides whether back asks to save.
     */
    int currentLine, linesPerPage;
    boolean modified;

    /**
     * Target of the save, taken from the intent's "file" extra; its directory also receives the
     * temporary file.
     */
    File file;
    String sourceClass;

    /**
     * Both are the launching viewer's own objects, not copies; each layout line has a text and a
     * paragraph number, and charsetInfo decides the BOM and charset used when writing.
     */
    TextLayouter textLines;
    DocumentSource charsetInfo;

    /**
     * Inclusive layout-line range loaded into the editor; writeFile replaces exactly these lines
     * with the editor contents.
     */
    int startIndex, endIndex;

    AdBannerManager adManager;
    ViewGroup adContainer;

    /**
     * Saves with waiting dialog and background thread.
     */
    private void saveWithProgress() {
        // The background save starts only once the waiting dialog is showing, so the dialog it
        // must dismiss already exists.
        AppUtils.showWaitingDialog(EditActivity.this, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                AppUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        final boolean success;
                        try {
                            success = writeFile();
                        } finally {
                            AppUtils.dismissQuietly(dialog);
                        }
                        // The toast, result and error dialog touch views and the activity, so they
                        // run back on the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    Toast.makeText(EditActivity.this, R.string.editcomplete3, Toast.LENGTH_SHORT).show();
                                    // RESULT_OK tells the caller that the file on disk has
                                    // changed.
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    MessageDialog dialog = new MessageDialog(EditActivity.this, getString(R.string.edittext), getString(R.string.editcomplete4), false, false);
                                    dialog.resizeDialog();
                                }
                            }
                        });
                    }
                }, EditActivity.this);
            }
        });
    }

    /**
     * Writes edited text to a temporary file, then replaces the original with it.
     */
    private boolean writeFile() {
        // previews holds the whole editor contents, which take the place of layout lines
        // startIndex through endIndex.
        final String previews = editText.getText().toString();
        Writer writer = null;
        OutputStream out = null;
        DocumentFile temp = null;
        // The temporary file sits in the target's own directory, named with the current time in
        // milliseconds plus "_" and the original name, so the later rename stays within that
        // directory.
        File tempfile = new File(file.getParentFile(), System.currentTimeMillis() + "_" + file.getName());
        try {
            // For paths BookmarkChecker reports as external the file is written through
            // DocumentFile; temp then stays non-null, which later selects the DocumentFile delete
            // and rename branches.
            if (BookmarkChecker.isExternalPath(file.getAbsolutePath())) {
                temp = DocumentFile.fromFile(tempfile, this);
                out = temp.openOutputStream2();
            } else {
                out = new FileOutputStream(tempfile);
                temp = null;
            }
            // An empty source has no detected encoding to keep, so only the editor text is
            // written, after the default BOM and in the default charset.
            if (textLines.cacheSize() == 0) {
                // empty file: add BOM
                out.write(DetectedText.bom());
                out.flush();
                writer = new OutputStreamWriter(out, CharsetNames.DEFAULT);
                writer.write(previews);
            } else {
                // Encoding type 1, and a detected charset without a BOM, write no BOM. Otherwise the detected BOM is kept only when both
                // charset and BOM are known, else the default BOM and charset are used.
                if (charsetInfo.getStatus() == 1 || charsetInfo.getStatus() == 0 && charsetInfo.getBom() == null) {
                    writer = new OutputStreamWriter(out, charsetInfo.getEncoding());
                } else {
                    String charset = charsetInfo.getEncoding();
                    byte[] bom = charsetInfo.getBom();
                    if (charset != null && bom != null) {
                        out.write(bom);
                        out.flush();
                        writer = new OutputStreamWriter(out, charset);
                    } else {
                        out.write(DetectedText.bom());
                        out.flush();
                        writer = new OutputStreamWriter(out, CharsetNames.DEFAULT);
                    }
                }
                // Layout lines with the same paragraph number are joined with no separator, and a
                // '\n' is written each time the number changes; curpindex starts at 0, so a first
                // line in paragraph 0 gets no leading newline.
                int max = textLines.cacheSize();
                int curpindex = 0;
                for (int i = 0; i < max; i++) {
                    int pindex = textLines.getNumber(i);
                    if (i < startIndex || i > endIndex) {
                        if (pindex == curpindex) {
                            writer.write(textLines.getText(i));
                        } else {
                            writer.write('\n');
                            writer.write(textLines.getText(i));
                            curpindex = pindex;
                        }
                    } else {
                        if (i == startIndex) {
                            // A newline comes before the edited text only when the first replaced
                            // line is in a different paragraph from the last line written.
                            if (pindex != curpindex) writer.write('\n');
                            writer.write(previews);
                            curpindex = textLines.getNumber(endIndex);
                            i = endIndex; // skip edited region
                        }
                    }
                }
            }
            writer.flush();
            writer.close();
        } catch (Throwable ex) {
            Log.e("P2", "error", ex);
            // Closing the writer also closes the stream it wraps, so the stream is closed on its
            // own only when no writer was created.
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                }
            } else if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
            // The partial temporary file is removed through the same API that created it, and the
            // original file is not touched on this path.
            if (temp != null) temp.delete();
            else tempfile.delete();
            return false;
        }
        // rename
        try {
            // The original is deleted first and the temporary file is then renamed to its name;
            // false is returned if the rename reports failure.
            if (temp != null) {
                DocumentFile.fromFile(file, this).delete();
                if (!temp.rename(file.getName())) return false;
            } else {
                file.delete();
                if (!tempfile.renameTo(file)) return false;
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Opens the help page in whatever app handles ACTION_VIEW for that address.
     */
    public void goHelp(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://docs.example/edit-help"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Without edits, back behaves as usual; with edits, the dialog's confirm button saves and
        // closes.
        if (modified) {
            MessageDialog dialog = new MessageDialog(this, getString(R.string.edittext), getString(R.string.editcomplete2), getString(R.string.editcomplete), getString(R.string.igonore)) {
                @Override
                public void onConfirmed() {
                    saveClose(null);
                }

                @Override
                public void onCancelled() {
                    // Cancelling closes the editor without saving only when secondaryClicked is
                    // set; otherwise the editor stays open.
                    if (secondaryClicked) EditActivity.this.finish();
                }
            };
            dialog.resizeDialog();
        } else super.onBackPressed();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        AppUtils.applyTheme(this, false);
        decorView = getWindow().getDecorView();
        // fullscreenMode above 0 hides the status bar; mode 2 also keeps navigation hidden by
        // applying the immersive flags again whenever the system reports it visible.
        if (MainActivity.fullscreenMode > 0) this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (MainActivity.fullscreenMode == 2) decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int flags) {
                if ((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        });
        setContentView(R.layout.edittext);
        editText = (EditText) findViewById(R.id.editid);
        Intent intent = getIntent();
        sourceClass = intent.getStringExtra("class");
        // "line" is the layout index where the cursor goes, and "index" is an offset inside that
        // line.
        int targetIndex = intent.getIntExtra("line", 0);
        int currentView = intent.getIntExtra("index", 0);
        file = (File) intent.getSerializableExtra("file");
        TextView header = (TextView) findViewById(R.id.header1);
        TextView footer = (TextView) findViewById(R.id.footer1);
        header.setText(file.getName());
        if (TextPageView.sansTypeface != null) editText.setTypeface(TextPageView.sansTypeface);
        else editText.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

        float textSize;
        int textColor, bgColor;

        // Any class value other than "TextRecycleViewActivity", including a missing extra, reads
        // from TextViewActivity's page view; with no live viewer there is nothing to edit, so the
        // activity finishes.
        if (!"TextRecycleViewActivity".equals(sourceClass)) {
            TextViewActivity viewer = TextViewActivity.activeInstance;
            if (viewer == null) {
                finish();
                return;
            }
            TextPageView viewView = viewer.textView;
            if (viewView == null) {
                finish();
                return;
            }
            textLines = viewView.lineSource;
            charsetInfo = viewView.document;
            linesPerPage = viewView.linesPerPage;
            currentLine = viewView.currentLine;
            textSize = viewView.textPaint2.getTextSize();
            textColor = TextViewActivity.activeInstance.textView.textPaint2.getColor();
            String strc = TextViewActivity.activeInstance.textView.colorSpec;
            // The hex color is parsed as a long and then narrowed to int, so an opaque value such
            // as ff102030, above Integer.MAX_VALUE, keeps its alpha byte; a "hsv#" prefix strips
            // four characters, otherwise one is stripped.
            if (strc.startsWith("hsv#")) bgColor = (int) Long.parseLong(TextViewActivity.activeInstance.textView.colorSpec.substring(4), 16);
            else bgColor = (int) Long.parseLong(TextViewActivity.activeInstance.textView.colorSpec.substring(1), 16);
        } else {
            TextRecycleViewActivity viewer = TextRecycleViewActivity.instance;
            if (viewer == null) {
                finish();
                return;
            }
            textLines = viewer.textLines;
            charsetInfo = viewer.textSource;
            linesPerPage = viewer.linesPerPage;
            currentLine = viewer.currentLine;
            textSize = viewer.paint.getTextSize();
            textColor = TextRecycleViewActivity.instance.paint.getColor();
            bgColor = TextRecycleViewActivity.instance.bgColor;
        }
        editText.setTextColor(textColor);
        editText.setBackgroundColor(bgColor);

        if (textLines.cacheSize() > 0) {
            // The editor text is never smaller than 16sp, even when the viewer draws smaller.
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(textSize, AppUtils.applySpDimension(this, 16.0F)));
            // Example: currentLine 100, linesPerPage 20 and 1000 cached lines give startIndex
            // max(0, -100) = 0 and endIndex min(999, 319) = 319, so the footer shows pages 1 to
            // 16.
            startIndex = Math.max(0, currentLine - linesPerPage * 10);
            endIndex = Math.min(textLines.cacheSize() - 1, currentLine + linesPerPage * 11 - 1);
            int untilStart = startIndex / linesPerPage;
            int untilEnd = endIndex / linesPerPage;
            footer.setText(getString(R.string.editfromto).replace("{0}", String.valueOf(untilStart + 1)).replace("{1}", String.valueOf(untilEnd + 1)));
            StringBuilder text = new StringBuilder();
            int previousIndex = textLines.getNumber(startIndex);
            text.append(textLines.getText(startIndex));
            int selection = 0;
            for (int i = startIndex + 1; i <= endIndex; i++) {
                int currentIndex = textLines.getNumber(i);
                // selection is taken before line i is appended, so it is the text length so far
                // plus the intent's offset into that line; the loop starts at startIndex + 1, so a
                // target equal to startIndex leaves it at 0.
                if (i == targetIndex) selection = text.length() + currentView;
                if (currentIndex == previousIndex) text.append(textLines.getText(i));
                else {
                    text.append('\n');
                    text.append(textLines.getText(i));
                    previousIndex = currentIndex;
                }
            }
            editText.setText(text, TextView.BufferType.EDITABLE);
            if (text.length() > 0) {
                // The offset is clamped to the text length, and a result of 0 puts the cursor at 1
                // instead.
                selection = Math.min(text.length(), selection);
                if (selection == 0) editText.setSelection(1);
                else editText.setSelection(selection);
            }
        } else {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.applySpDimension(this, 16.0F));
            footer.setText(R.string.editfromto2);
        }

        // The watcher is attached after setText, so filling the editor does not mark it modified,
        // but any later change does.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                modified = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        Button close = (Button) findViewById(R.id.close);
        close.setTextColor(AppUtils.getHighlightColor());
        close.setBackgroundResource(AppUtils.getCoverDrawableId());
        adContainer = (ViewGroup) findViewById(R.id.garlelio);
        adContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending banner request is cancelled so it does not outlive the activity.
        if (adManager != null) {
            adManager.cancelPending();
            adManager = null;
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        super.onResume();
        try {
            // An orientation value of 4 locks the current rotation through AppUtils; any other
            // value is requested directly.
            if (MainActivity.orientation != 4) setRequestedOrientation(MainActivity.orientation);
            else AppUtils.lockRotation(this);
            AppUtils.setWindowBrightness(getWindow(), MainActivity.brightness);
            if (MainActivity.fullscreenMode == 2) decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } catch (Exception e) {
            // A failure while applying the window settings is sent as an error report instead of
            // escaping onResume.
            AppUtils.sendErrorReport(this, AppUtils.getStackTraceString(e), R.string.errormail_title);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // A banner is requested each time the window gains focus; on loss of focus the pending
        // request is cancelled and the manager dropped.
        if (hasFocus) startAd();
        else {
            if (adManager != null) {
                adManager.cancelPending();
                adManager = null;
            }
        }
    }

    /**
     * Saves and closes the editor.
     */
    public void saveClose(View v) {
        // With an empty source and an empty editor there is nothing to write, so the editor just
        // closes.
        if (textLines.cacheSize() == 0 && editText.getText().toString().length() == 0) finish();
        else {
            // If a "bm-txt-" entry for this path exists in the "guelga-pref" preferences, a
            // warning must be confirmed before the save starts; otherwise saving starts at once.
            if (getSharedPreferences("guelga-pref", 0).getString("bm-txt-" + file.getAbsolutePath(), null) != null) {
                MessageDialog dialog = new MessageDialog(this, getString(R.string.edittext), getString(R.string.bookmarkwarn), getString(R.string.cont)) {
                    @Override
                    public void onConfirmed() {
                        saveWithProgress();
                    }
                };
                dialog.resizeDialog();
            } else saveWithProgress();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    // ADS                                                                          //
    //////////////////////////////////////////////////////////////////////////////////

    public void startAd() {
        // Pending work of any earlier banner manager is cancelled before a new one is obtained for
        // the container.
        if (adManager != null) adManager.cancelPending();
        adManager = AdBannerManager.getBannerForGroup(adContainer, this);
        adManager.resume();
    }

}
