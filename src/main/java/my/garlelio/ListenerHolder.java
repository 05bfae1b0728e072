/*
 * Runs a text-to-speech setup dialog for two reader activity types. Building a ListenerHolder
 * builds a TtsDialog, whose constructor fills this class's view fields. The host then loads voice
 * names in the background and passes them to a ListCallback, which fills the language choice and
 * turns on the execute buttons. Executing calls applySettings, which rewrites the colon-separated
 * MainActivity.speechInfo, saves preferences, starts reading in the host and may show a voice
 * notice. The settings menu edits the same speechInfo fields, and shared state lives in
 * MainActivity statics such as speechInfo, lastLang and noticeFlags.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import my.maru2.R;

/**
 * The TtsDialog constructor assigns the view fields, so they are null until that dialog is built
 * and are reassigned whenever reopenWithPage builds a new one; each method here that touches them
 * depends on that order.
 */
public class ListenerHolder {
	Spinner langspinner, startpos;
	Button langbutton, startbutton;
	View prev, faq;

	SeekBar speedBar;
	TextView spspeed, txt4,ttsDesc, txt5;
	Activity activity;
	/**
	 * Seek bar progress, kept as the first field of speechInfo and shown to the user as (speed +
	 * 2) / 5.
	 */
	private int speed;
	Dialog dialog;
	View bg3, bg6;
	/**
	 * Zero-based page numbers offered as start positions; their labels show each page plus one.
	 */
	int[] startPages;
	/**
	 * At most one choice popup is kept; opening another closes the old one first.
	 */
	private Dialog popupDialog;
	/**
	 * Voice names from the last load; an empty list means no successful load yet, which
	 * reopenWithPage and the dialog constructor check.
	 */
	private ArrayList<String> languageNames = new ArrayList<String>();
	private ArrayList<String> startPosNames = new ArrayList<String>();
	String info;
	/**
	 * True when buttons with popup choice lists are used instead of the two spinners; decides
	 * which views applySettings reads.
	 */
	boolean useButtons;
	/**
	 * Index into the start position labels; set by the spinner listener or recomputed from the
	 * button text in applySettings.
	 */
	private int selectedStartPos;
	ViewGroup garlelio;
	AdBannerManager am;
	static int statusCode;

	/**
	 * The notice shows only when the default engine is the Google TTS package, its major version
	 * is above 24 and ShareUtils.languageIndex gives 0 for the current language; any exception
	 * while checking leaves it off.
	 */
	static void showTtsVoicePrompt(final Activity activity, TextToSpeech tts) {
		boolean showNotice = false;
		try {
			if ("com.google.android.tts".equals(tts.getDefaultEngine()) && getVersionMajor(activity, "com.google.android.tts") > 24
					&& ShareUtils.languageIndex(tts.getLanguage()) == 0) {
				showNotice = true;
			}
		} catch (Exception e) {
		}
		if (showNotice) {
			new MessageDialog(activity, activity.getString(R.string.ttsvoice), activity.getString(R.string.ttsvoice_desc), activity.getString(R.string.info), false, true, true, null, false) {
				@Override
				public void onCancelled() {
					// Bit 0x00080000 of noticeFlags is set and saved only when
					// isShowAgainUnchecked returns false; once set, applySettings stops showing
					// this prompt.
					if (!this.isShowAgainUnchecked()) {
						MainActivity.noticeFlags = MainActivity.noticeFlags | 0x00080000;
						MainActivity.savePreferences(activity);
					}
				}

				@Override
				public void onConfirmed() {
					if (!this.isShowAgainUnchecked()) {
						MainActivity.noticeFlags = MainActivity.noticeFlags | 0x00080000;
						MainActivity.savePreferences(activity);
					}
					// Confirming also opens the URI in a viewer activity, flagged so it is not
					// kept in the back stack.
					Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/tts-voice"));
					intent1.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
					activity.startActivity(intent1);
				}
			}.resizeDialog();
		}
	}

	/**
	 * Maps the app locale's country to a localized language name and returns its position in the
	 * list, e.g. country KR looks up R.string.korean. China and Taiwan both map to Chinese, every
	 * other country maps to English, and a name not in the list gives 0.
	 */
	static int defaultLangIndex(List<String> languageNames, Context context) {
		int lang;
		String country = AppUtils.getLocale().getCountry();
		// Locks the list itself, the same monitor the voice-list callback holds while passing its
		// result here.
		synchronized (languageNames) {
			if (Locale.KOREA.getCountry().equals(country))
				lang = languageNames.indexOf(context.getString(R.string.korean));
			else if (Locale.JAPAN.getCountry().equals(country))
				lang = languageNames.indexOf(context.getString(R.string.japanese));
			else if (Locale.CHINA.getCountry().equals(country) || Locale.TAIWAN.getCountry().equals(country))
				lang = languageNames.indexOf(context.getString(R.string.chinese));
			else
				lang = languageNames.indexOf(context.getString(R.string.english));
		}
		if (lang < 0)
			return 0;
		else
			return lang;
	}

	/**
	 * Returns the integer before the first dot of the package's versionName, e.g. "25.1.3" gives
	 * 25. A missing package, a null name, a name without a dot (substring with end -1 throws) or a
	 * non-numeric prefix all give 0.
	 */
	static int getVersionMajor(final Context context, String pckgName) {
		try {
			PackageInfo ti = context.getPackageManager().getPackageInfo(pckgName, 0);
			String ver = ti.versionName;
			if (ver != null) {
				return Integer.parseInt(ver.substring(0, ver.indexOf('.')));
			}
		} catch (Exception e1) {
		}
		return 0;
	}

	/**
	 * Reads the speed from the first speechInfo field, builds the dialog and asks the host to load
	 * voices; the dialog stays in its initializing state until the callback runs.
	 */
	public ListenerHolder(final Activity activity0, String inf, boolean startPosOption, int[] startpg, boolean hasTextView) {
		activity = activity0;
		info = inf;
		useButtons = hasTextView;
		final String oldSetting = MainActivity.speechInfo;
		final String[] ss = oldSetting.split(":");
		speed = Integer.parseInt(ss[0]);
		// Must come before any view field is used, because the TtsDialog constructor assigns prev,
		// bg6 and the other views.
		dialog = new TtsDialog(startPosOption, startpg);

		ListCallback l = new ListCallback() {
			@Override
			public void onLoaded(final ArrayList<String> result) {
				try {
					synchronized (result) {
						if (result.size() == 0) {
							close();
							ShareUtils.showTtsErrorDialog(activity);
						} else {
							updateActionButtons(true);
							// A negative lastLang means no saved choice yet.
							if (MainActivity.lastLang < 0)
								MainActivity.lastLang = defaultLangIndex(result, activity);
							setupLanguage(result.toArray(new String[result.size()]), MainActivity.lastLang);
						}
						languageNames.clear();
						languageNames.addAll(result);
					}
				} catch (Throwable e) {
					close();
					ShareUtils.showTtsErrorDialog(activity);
				}
			}
		};
		// prev exists only in the full layout; it and the settings button stay hidden until the
		// voice list arrives and updateActionButtons may show them.
		if (prev != null)
			prev.setVisibility(View.GONE);
		bg6.setVisibility(View.GONE);
		// Only these two host types load voices; the Runnable given to each closes the dialog when
		// the host runs it.
		if (activity0 instanceof TextViewActivity) {
			TextViewActivity act = (TextViewActivity) activity0;
			if (act.isEmbeddedFontActive())
				showTtsDesc(activity0);
			act.textView.loadVoiceList(activity0, l, new Runnable() {
				@Override
				public void run() {
					close();
				}
			});
		} else if (activity0 instanceof TextRecycleViewActivity) {
			TextRecycleViewActivity act = (TextRecycleViewActivity) activity0;
			if (act.isEmbedFont()) {
				showTtsDesc(activity0);
			}
			act.loadPagesAsync(activity0, l, new Runnable() {
				@Override
				public void run() {
					close();
				}
			});
		}
	}

	/**
	 * Cancels any pending ad and drops the manager so startAd makes a new one, then dismisses the
	 * popup and the dialog.
	 */
	public void close() {
		if (am != null) {
			am.cancelPending();
			am = null;
		}
		if (popupDialog != null)
			AppUtils.dismissQuietly(popupDialog);
		AppUtils.dismissQuietly(dialog);
	}

	/**
	 * Reads the chosen language and start position, rewrites speechInfo and starts reading in the
	 * host. speechInfo must hold at least three fields here, since the third is copied through
	 * unchanged.
	 */
	void applySettings() {
		MainActivity.lastLang = useButtons ? languageNames.indexOf(langbutton.getText().toString()) : langspinner.getSelectedItemPosition();
		final String[] ss = MainActivity.speechInfo.split(":");
		int mode;
		// Bits 0x10, 8, 4 and 2 of the flags field are cleared and the rest kept, e.g. 1047
		// (0x417) becomes 1025 (0x401); with fewer than four fields the flags start at 0.
		if (ss.length > 3)
			mode = Integer.parseInt(ss[3]) & (~0x00000010) & (~8) & (~4) & (~2);
		else
			mode = 0;

		// startPos holds the chosen label, compared below with the startpos4 and startpos5 strings
		// to pick where reading begins.
		Object startPos;
		if (useButtons) {
			startPos = startbutton.getText().toString();
			selectedStartPos = startPosNames.indexOf(startPos);
		} else {
			startPos = startpos.getSelectedItem();
		}

		// stored as speed:startPosition:skipSpecial:flags
		MainActivity.speechInfo = speed + ":" + selectedStartPos + ":" + ss[2] + ":" + mode;
		MainActivity.savePreferences(activity);

		if (activity instanceof TextViewActivity) {
			TextViewActivity act = (TextViewActivity) activity;
			// If checkSilentMode returns false nothing starts, though the new settings are already
			// saved.
			if (!act.checkSilentMode())
				return;
			act.readAloud = true;
			act.ttsActive = false;
			// startpos5 starts from the first visible page, startpos4 prepares speech with false,
			// and a page entry with true.
			if (activity.getString(R.string.startpos5).equals(startPos)) {
				act.lastPage = act.textView.getVisibleFirst();
				act.lastLayout = 0;
			} else if (activity.getString(R.string.startpos4).equals(startPos))
				act.textView.prepareSpeech(false, null);
			else
				act.textView.prepareSpeech(true, null);
			act.startVolumeKeys();

			act.actionQueue = null;
			// Once the notice bit is set, the voice prompt is skipped.
			if ((MainActivity.noticeFlags & 0x80000) != 0)
				return;

			showTtsVoicePrompt(activity, TextPageView.tts);
		} else if (activity instanceof TextRecycleViewActivity) {
			TextRecycleViewActivity act = (TextRecycleViewActivity) activity;
			if (!act.checkSilentMode())
				return;
			act.ttsActive = true;
			act.ttsHideUi = true;
			act.ttsPaused = false;
			// startpos5 saves the current page and passes -1; startpos4 uses the first listed
			// page; a page entry uses its own page, valid because page entries fill indices 0 to
			// startPages.length - 1 of the labels.
			if (activity.getString(R.string.startpos5).equals(startPos)) {
				act.savedPage = act.computeCurrentPage();
				act.savedLine = 0;
				act.startTts(false, -1, null);
			} else if (activity.getString(R.string.startpos4).equals(startPos))
				act.startTts(false, startPages[0], null);
			else
				act.startTts(true, startPages[selectedStartPos], null);
			act.initTtsTimer();
			act.ttsPlayer = null;
			if ((MainActivity.noticeFlags & 0x80000) != 0)
				return;
			showTtsVoicePrompt(activity, TextRecycleViewActivity.tts);
		}
	}

	/**
	 * The dropdown layout depends on whether the second byte of showLast equals 1; an index
	 * outside the list falls back to 0.
	 */
	void setupLangSpinner(String[] lang, int idx) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.simple_spinner, R.id.text1, lang);
		adapter.setDropDownViewResource((MainActivity.showLast & 0xff00) == 256 ? R.layout.simple_spinner_dropdown_w : R.layout.simple_spinner_dropdown);
		langspinner.setAdapter(adapter);
		if (idx < 0 || idx >= lang.length)
			idx = 0;
		langspinner.setSelection(idx);
	}

	/**
	 * Both execute buttons come here after setting lastDisplayMode; the dialog is dismissed before
	 * the settings are applied.
	 */
	void confirmAndApply() {
		AppUtils.dismissQuietly(dialog);
		applySettings();
	}

	/**
	 * On success bg3 executes with display mode 1, prev with mode 2, and the settings button is
	 * shown. prev appears only when autoNextBlock is negative, bit 31 of showLast is clear and the
	 * full layout is in use. Without success bg3 just closes.
	 */
	void updateActionButtons(boolean isSuccess) {
		View.OnClickListener ck;
		View v;
		if (isSuccess) {
			txt4.setText(R.string.execute);
			bg3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextViewView.lastDisplayMode = 1;
					confirmAndApply();
				}
			});
			bg6.setVisibility(View.VISIBLE);
			v = prev;
			ck = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextViewView.lastDisplayMode=2;
					confirmAndApply();
				}
			};
			LinearLayout.LayoutParams parms;
			// ~0xffff00 is 0xFF0000FF, which keeps bit 31. The result is therefore non-negative
			// exactly when bit 31 of showLast is clear.
			if (MainActivity.autoNextBlock < 0 && (MainActivity.showLast & ~0xffff00) >= 0 && prev != null) {
				prev.setVisibility(View.VISIBLE);
				prev.setBackgroundResource(AppUtils.getPrimaryDrawable());
				txt5.setText(R.string.autonext);
				txt5.setTypeface(null, Typeface.BOLD);
			} else {
				if (prev != null)
					prev.setVisibility(View.GONE);
				parms = (LinearLayout.LayoutParams) bg6.getLayoutParams();
				parms.weight = 2;
				bg6.setLayoutParams(parms);
				// Returning here skips wiring prev, which is null in the compact layout, while bg6
				// takes its space with weight 2.
				return;
			}
		} else {
			txt4.setText(R.string.closefile);
			v = bg3;
			ck = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
				}
			};
		}
		v.setOnClickListener(ck);
	}

	/**
	 * Builds one label per page with {0} replaced by page + 1, then startpos4 only when
	 * startPosOption is false, then startpos5. E.g. pages {4, 9} without the option give labels
	 * for pages 5 and 10, startpos4, startpos5.
	 */
	void setupStartPosition(boolean startPosOption) {
		final String[] st;
		if (!startPosOption) {
			st = new String[startPages.length + 2];
			for (int i = 0; i < startPages.length; i++)
				st[i] = activity.getString(R.string.startpos3).replace("{0}", String.valueOf(startPages[i] + 1));
			st[startPages.length] = activity.getString(R.string.startpos4);
			st[1 + startPages.length] = activity.getString(R.string.startpos5);
		} else {
			st = new String[startPages.length + 1];
			for (int i = 0; i < startPages.length; i++)
				st[i] = activity.getString(R.string.startpos3).replace("{0}", String.valueOf(startPages[i] + 1));
			st[startPages.length] = activity.getString(R.string.startpos5);
		}
		// The saved index is the second speechInfo field; an index outside the new list, such as
		// after a shorter list, is reset to 0.
		final String ss = MainActivity.speechInfo;
		int start = 0;
		if (ss != null) {
			start = Integer.parseInt(ss.split(":")[1]);
			if (start < 0 || start >= st.length)
				start = 0;
		}
		if (useButtons) {
			// startPosNames mirrors the labels so applySettings can turn the button text back into
			// an index.
			startPosNames.clear();
			for (String item : st)
				startPosNames.add(item);
			startbutton.setText(st[start]);
			startbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (popupDialog != null)
						AppUtils.dismissQuietly(popupDialog);
					popupDialog = ShareUtils.showChoiceDialog(activity, st, startbutton);
				}
			});
		} else {
			ArrayAdapter<String> startadapter = new ArrayAdapter<String>(activity, R.layout.simple_spinner, R.id.text1, st);
			startadapter.setDropDownViewResource((MainActivity.showLast & 0xff00) == 256 ? R.layout.simple_spinner_dropdown_w : R.layout.simple_spinner_dropdown);
			startpos.setAdapter(startadapter);
			startpos.setSelection(start);
			// The spinner path keeps selectedStartPos in step with each selection change.
			startpos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					selectedStartPos = position;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}

	/**
	 * In button mode the button shows the chosen name and opens a choice popup; applySettings
	 * later maps the button text back through languageNames.
	 */
	void setupLanguage(final String[] lang, int idx) {
		if (useButtons) {
			if (idx < 0 || idx >= lang.length)
				idx = 0;
			langbutton.setText(lang[idx]);
			langbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (popupDialog != null)
						AppUtils.dismissQuietly(popupDialog);
					popupDialog = ShareUtils.showChoiceDialog(activity, lang, langbutton);
				}
			});
		} else {
			setupLangSpinner(lang, idx);
		}
	}

	/**
	 * Rebuilds the dialog for one page only while it is showing and voices have loaded; with
	 * startPosOption true the labels are that page and startpos5.
	 */
	void reopenWithPage(int ss) {
		if (dialog.isShowing() && languageNames.size() > 0) {
			AppUtils.dismissQuietly(dialog);
			dialog = new TtsDialog(true, new int[]{ss});
			resizeDialog();
		}
	}

	/**
	 * Creates the banner manager on first use, bound to the garlelio container, then resumes it.
	 */
	public void startAd() {
		if (am == null)
			am = AdBannerManager.getInstance(activity, garlelio, true);
		am.resume();
	}

	/**
	 * Fills the desc view with the TTS description and a second line, in the warning color at 0.9
	 * size.
	 */
	void showTtsDesc(Context context) {
		ttsDesc.setText(AppUtils.styleSpanWithSize(context.getString(R.string.tts_desc)
				+ "\n:" + context.getString(R.string.notsearch3), context.getResources().getColor(R.color.warn_text), 0.9f));
	}

	/**
	 * Its constructor assigns and wires the outer class's view fields, so it must be built before
	 * ListenerHolder uses them.
	 */
	class TtsDialog extends AlertDialog {
		View dialogView;

		@SuppressLint("InlinedApi")
		public TtsDialog(boolean startPosOption, int[] startpg) {
			super(activity, THEME_HOLO_DARK);
			setCancelable(true);
			dialogView = View.inflate(activity, R.layout.mydialog_layout, null);
			setView(dialogView);

			int darkColor = AppUtils.getThemeBackgroundColor();
			View divider = dialogView.findViewById(R.id.titleDivider);
			divider.setBackgroundColor(darkColor);
			TextView title = (TextView) dialogView.findViewById(R.id.alertTitle);
			title.setTextColor(darkColor);
			title.setText(R.string.tts);

			// Multi-window mode uses the compact layout, which has no prev view; that is why prev
			// is null-checked elsewhere.
			ViewGroup parent = (ViewGroup) dialogView.findViewById(R.id.customPanel);
			View container;
			if (activity.isInMultiWindowMode())
				container = View.inflate(activity, R.layout.tts_dialog_min, null);
			else {
				container = View.inflate(activity, R.layout.tts_dialog, null);
				prev = container.findViewById(R.id.bg5);
			}
			ttsDesc=container.findViewById(R.id.desc);
			parent.addView(container);
			bg6 = container.findViewById(R.id.bg6); //settings
			bg6.setVisibility(View.VISIBLE);
			bg6.setBackgroundResource(AppUtils.getPrimaryDrawable());
			// Settings closes this dialog before opening the settings list.
			bg6.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
					openTtsSettings();
				}
			});
			speedBar = (SeekBar) container.findViewById(R.id.sb1);
			spspeed = (TextView) container.findViewById(R.id.lvl1);
			bg3 = container.findViewById(R.id.bg3); // execute
			txt4 = (TextView) container.findViewById(R.id.detail4);
			bg3.setBackgroundResource(AppUtils.getCoverDrawableId());
			txt4.setTextColor(AppUtils.getHighlightColor());
			txt4.setText(R.string.initing);
			// Until voices load, the execute button only closes the dialog; updateActionButtons
			// replaces this listener.
			bg3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
				}
			});
			langspinner = (Spinner) container.findViewById(R.id.lang);
			langbutton = (Button) container.findViewById(R.id.lang2);
			startpos = (Spinner) container.findViewById(R.id.startpos);
			startbutton = (Button) container.findViewById(R.id.startpos2);
			faq = container.findViewById(R.id.faq);
			faq.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/tts-faq"));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
					activity.startActivity(intent);
				}
			});
			if (startPosOption)
				selectedStartPos = 0;
			TextViewView.lastDisplayMode=0;
			final String oldSetting = MainActivity.speechInfo;
			final String[] ss = oldSetting.split(":");
			txt5 = (TextView) container.findViewById(R.id.detail5);
			setupSpeedBar();
			// If an earlier load filled languageNames, as with reopenWithPage, choices are filled
			// at once; otherwise the only entry is the initializing text until the callback runs.
			if (languageNames.size() > 0) {
				updateActionButtons(true);
				if (MainActivity.lastLang < 0)
					MainActivity.lastLang = defaultLangIndex(languageNames, activity);

				setupLanguage(languageNames.toArray(new String[languageNames.size()]), MainActivity.lastLang);
			} else
				setupLanguage(new String[]{activity.getString(R.string.initing)}, 0);
			// startPages must be set before setupStartPosition reads its length.
			startPages = startpg;
			if (useButtons) {
				langspinner.setVisibility(View.GONE);
				langbutton.setVisibility(View.VISIBLE);
				startpos.setVisibility(View.GONE);
				startbutton.setVisibility(View.VISIBLE);
				int bgid;
				if ((MainActivity.showLast & 0xff00) == 256)
					bgid = R.drawable.q_dark2_w;
				else
					bgid = R.drawable.q_dark2;
				langbutton.setBackgroundResource(bgid);
				startbutton.setBackgroundResource(bgid);
				// Dismissing the dialog also closes any open choice popup.
				setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (popupDialog != null)
							AppUtils.dismissQuietly(popupDialog);
					}
				});
			}
			setupStartPosition(startPosOption);
			garlelio = container.findViewById(R.id.garlelio);
			garlelio.setVisibility(View.VISIBLE);
			// In multi-window mode the title gets a fixed 50 dp height and the action buttons 40
			// dp.
			if (activity.isInMultiWindowMode()) {
				int h = AppUtils.dpToPixels(activity, 40);
				ViewGroup.LayoutParams lp = title.getLayoutParams();
				lp.height = AppUtils.dpToPixels(activity, 50);
				title.setLayoutParams(lp);

				lp = bg3.getLayoutParams();
				lp.height = h;
				bg3.setLayoutParams(lp);
				if (prev != null) {
					lp = prev.getLayoutParams();
					lp.height = h;
					prev.setLayoutParams(lp);
				}

				lp = bg6.getLayoutParams();
				lp.height = h;
				bg6.setLayoutParams(lp);
			}
		}

		@Override
		@SuppressLint("NewApi")
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// With fullscreenMode 2 the window is made non-focusable and copies the activity's
			// system UI visibility flags, so both windows match.
			boolean hide = MainActivity.fullscreenMode == 2;
			if (hide) {
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
			}
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			// Each time focus returns, focus moves to the execute button and the ad manager is
			// cancelled and recreated.
			if (hasFocus) {
				bg3.requestFocus();
				if (am != null) {
					am.cancelPending();
					am = null;
				}
				startAd();
			}
		}
	}

	/**
	 * Offers five items; only items 0 and 4 reach the startActivity call at the end, the others
	 * handle themselves and return.
	 */
	void openTtsSettings() {
		new ListDialog(activity, activity.getString(R.string.tts) + ' ' + activity.getString(R.string.settings), new String[]{
				activity.getString(R.string.ttsengines), activity.getString(R.string.moveplay), activity.getString(R.string.skipspecial)
				, activity.getString(R.string.lockscreen), activity.getString(R.string.textopt)}, -1) {
			@Override
			public void onChosen() {
				Intent intent=null;
				if (selectedIndex == 0) {
					intent = new Intent();
					intent.setAction("com.android.settings.TTS_SETTINGS");
				} else if (selectedIndex == 1) {
					if (activity instanceof TextViewActivity) {
						((TextViewActivity) activity).toggleTts();
					} else if (activity instanceof TextRecycleViewActivity)
						((TextRecycleViewActivity) activity).toggleMenuButtons();
					return;
				} else if (selectedIndex == 2) {
					new MessageDialog(activity, activity.getString(R.string.skipspecial), activity.getString(R.string.skipspecial_desc), activity.getString(R.string.ook), activity.getString(R.string.noo)) {
						@Override
						public void onCancelled() {
							// Only a secondary-button cancel writes 1 into the third field; other
							// cancels leave it, and confirming writes 0.
							if (secondaryClicked) {
								String[] ss = MainActivity.speechInfo.split(":");
								ss[2] = "1";
								// A missing fourth field is written as 0.
								MainActivity.speechInfo = ss[0] + ':' + ss[1] + ':' + ss[2] + ':' + (ss.length > 3 ? ss[3] : "0");
								MainActivity.savePreferences(activity);
							}
						}

						@Override
						public void onConfirmed() {
							String[] ss = MainActivity.speechInfo.split(":");
							ss[2] = "0";
							MainActivity.speechInfo = ss[0] + ':' + ss[1] + ':' + ss[2] + ':' + (ss.length > 3 ? ss[3] : "0");
							MainActivity.savePreferences(activity);
						}
					}.resizeDialog();
					return;
				} else if (selectedIndex == 3) {
					// Bit 1 of the flags field is checked before 0x400, so it decides the shown
					// status when both are set.
					final String[] ss = MainActivity.speechInfo.split(":");
					String status = "- " + activity.getString(R.string.notuseit);
					if (ss.length > 3) {
						if ((Integer.parseInt(ss[3]) & 1) != 0) {
							status = "- " + activity.getString(R.string.lockscreen2);
						} else if ((Integer.parseInt(ss[3]) & 0x400) != 0) {
							status = "- " + activity.getString(R.string.lockscreen3);
						}
					}
					DirectionDialog dialog2 = new DirectionDialog(activity, activity.getString(R.string.lockscreen), AppUtils.styleParagraphs(activity.getString(R.string.lockscreen_desc) + "\n\n" + status), activity.getString(R.string.lockscreen2), activity.getString(R.string.lockscreen3), activity.getString(R.string.notuseit), false, true) {
						@Override
						public void onDefaultDismiss() {
							if (neutralClicked) {
								if (ss.length > 3) {
									// Neutral clears both lock bits; a missing flags field is
									// written as 0.
									ss[3] = String.valueOf(Integer.parseInt(ss[3]) & ~1 & ~0x400);
									MainActivity.speechInfo = ss[0] + ":" + ss[1] + ":" + ss[2] + ":" + ss[3];
								} else
									MainActivity.speechInfo = ss[0] + ":" + ss[1] + ":" + ss[2] + ":0";
								MainActivity.savePreferences(activity);
							}
						}

						@Override
						public void onYesDismissed() {
							if (ss.length > 3) {
								// Yes sets bit 1 without clearing 0x400, e.g. 1024 becomes 1025; a
								// missing field becomes 1.
								ss[3] = String.valueOf(Integer.parseInt(ss[3]) | 1);
								MainActivity.speechInfo = ss[0] + ":" + ss[1] + ":" + ss[2] + ":" + ss[3];
							} else
								MainActivity.speechInfo = ss[0] + ":" + ss[1] + ":" + ss[2] + ":1";
							MainActivity.savePreferences(activity);
						}

						@Override
						public void onNoDismissed() {
							if (ss.length > 3) {
								// & binds tighter than |, so this is (flags & ~1) | 0x400, e.g. 1
								// becomes 1024; a missing field is written as 1024.
								ss[3] = String.valueOf(Integer.parseInt(ss[3]) & ~1 | 0x400);
								MainActivity.speechInfo = ss[0] + ":" + ss[1] + ":" + ss[2] + ":" + ss[3];
							} else
								MainActivity.speechInfo = ss[0] + ":" + ss[1] + ":" + ss[2] + ":" + 0x400;
							MainActivity.savePreferences(activity);
						}
					};
					dialog2.expandNeutralButton();
					dialog2.adjustDialogSize();
					return;
				} else if (selectedIndex == 4) {
					intent = new Intent(activity, PrefActivity.class);
					intent.putExtra("popup", "dorvitra_textopt");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
				} else
					return;
				activity.startActivity(intent);
			}
		}.showDialog();
	}

	/**
	 * Shows the saved speed and keeps speed and its label in step with the bar; only applySettings
	 * saves the new value.
	 */
	private void setupSpeedBar() {
		updateSpeedLabel();
		speedBar.setProgress(speed);
		speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				speed = progress;
				updateSpeedLabel();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	private void updateSpeedLabel() {
		// Progress 3 shows 1.0 and progress 8 shows 2.0.
		spspeed.setText(activity.getString(R.string.speed_suffix).replace("{0}", String.valueOf((speed + 2) / 5f)));
	}

	/**
	 * Receives the loaded voice names; an empty list is treated as a failure.
	 */
	interface ListCallback {
		void onLoaded(ArrayList<String> result);
	}

	/**
	 * Landscape, or MainActivity.orientation 0 or 8, gets 700 dp above 7 inches, 560 dp outside
	 * multi-window mode and wrap content otherwise; portrait wraps content.
	 */
	public void resizeDialog() {
		int theme = activity.getResources().getConfiguration().orientation;
		if (theme == Configuration.ORIENTATION_LANDSCAPE || MainActivity.orientation == 0 || MainActivity.orientation == 8) {
			if (MainActivity.screenInches > 7)
				ShareUtils.fitDialogWidth(dialog, activity, AppUtils.dpToPixels(activity, 700));
			else if (!activity.isInMultiWindowMode())
				ShareUtils.fitDialogWidth(dialog, activity, AppUtils.dpToPixels(activity, 560));
			else
				ShareUtils.fitDialogWidth(dialog, activity, -2/* wrap content */);
		} else {
			ShareUtils.fitDialogWidth(dialog, activity, -2/* wrap content */);
		}
	}
}
