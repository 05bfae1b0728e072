/*
 * Edits the packed MainActivity.showLast word and bit 0x80 of MainActivity.optionFlags through two
 * spinners and a checkbox. onCreate loads the stored values into the widgets and keeps a working
 * copy in selectedValue, which theme changes rewrite through showButtonColorDialog. confirm
 * compares the widgets with the stored values and writes, saves and reports a change only when one
 * of them differs.
 */
package my.garlelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import my.maru2.R;

/**
 * Lets the user pick language, theme and button colour. All three are packed into
 * MainActivity.showLast: bits 16–23 hold the language index, bits 8–15 the theme and bits 0–7
 * the button colour.
 */
public class InitSettings extends Activity{
	Spinner langSpinner, themeSpinner;
	CheckBox naviCheckBox;
	/**
	 * Working copy whose low 16 bits confirm stores; it starts equal to showLast, so an untouched
	 * theme spinner reports no change.
	 */
	int selectedValue;
	/**
	 * Starts false so the listener drops the first selection event; every later event reaches
	 * showButtonColorDialog.
	 */
	boolean ignoreNextSelection;

	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        setContentView(isInMultiWindowMode()?R.layout.initsettings_mini:R.layout.initsettings);
		langSpinner = (Spinner) findViewById(R.id.lang);
		themeSpinner = (Spinner) findViewById(R.id.theme);
		naviCheckBox = (CheckBox) findViewById(R.id.navi);
		
		// The spinner position is the language byte: setSelection below reads it and confirm
		// writes it, so this order must match the stored index.
		String[] langs = {"("+getString(R.string.auto2)+")", getString(R.string.korean), getString(R.string.english), getString(R.string.japanese), getString(R.string.chinese2), getString(R.string.chinese3)};
		ArrayAdapter<String> langAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner3, R.id.text1, langs);
		langAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown3);
		langSpinner.setAdapter(langAdapter);
		langSpinner.setSelection((MainActivity.showLast>>16)&0xff);
		
		ArrayAdapter<String> themeAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner3, R.id.text1, getResources().getStringArray(R.array.theme));
		themeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown3);
		themeSpinner.setAdapter(themeAdapter);
		themeSpinner.setSelection((MainActivity.showLast>>8)&0xff);
		if(themeSpinner.getSelectedItemPosition()==0){
			naviCheckBox.setVisibility(View.VISIBLE);
			if((MainActivity.optionFlags&0x80)!=0){
				naviCheckBox.setChecked(true);
			}else{
				naviCheckBox.setChecked(false);
			}
		}
		selectedValue = MainActivity.showLast;

		themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id){
				// the first call comes from the initial setSelection
				if(!ignoreNextSelection){
					ignoreNextSelection = true;
					return;
				}
				showButtonColorDialog(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0){
			}
			
		});
	}
	
	void showButtonColorDialog(int position){
		String[] color = getResources().getStringArray(R.array.lastopen2);
		if(position == 0){
			// Maps the stored low byte to a list index: 0 preselects the last colour and any other
			// value n preselects n-1, so a byte of 3 preselects index 2.
			int theme = MainActivity.showLast&0xff;
			int colNo = (theme==0? (color.length-1) : (theme-1));
			selectedValue = MainActivity.showLast&0xff00ff;
			AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog)
			.setTitle(getString(R.string.buttoncolor))
			.setSingleChoiceItems(color, colNo, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppUtils.dismissQuietly(dialog);
					int vAux = MainActivity.showLast&0xff0000;
					// This is the inverse of the mapping above, and the theme byte ends up 0. If
					// the dialog is cancelled, selectedValue keeps theme 0 with the stored colour set above.
					selectedValue = which==(color.length-1)? vAux : (vAux|(which+1));
				}
			})
			.setPositiveButton(R.string.cnl, null)
			.create();
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.show();
			// Theme 0 shows the navigation checkbox ticked, so confirm will set bit 0x80 unless
			// the user unticks it.
			naviCheckBox.setVisibility(View.VISIBLE);
			naviCheckBox.setChecked(true);
		}else{
			// Every non-zero position stores middle byte 1 with low byte 0, e.g. language 2 gives
			// 0x20100, whichever theme position was picked.
			selectedValue = (MainActivity.showLast&0xff0000)|0x100;
			naviCheckBox.setVisibility(View.INVISIBLE);
			naviCheckBox.setChecked(false);
		}
	}
	
	public void confirm(View v){
		// A change is any difference in the language byte, in the low 16 bits of the working copy,
		// or between the stored 0x80 flag and the checkbox.
		if(((MainActivity.showLast>>16)&0xff) != langSpinner.getSelectedItemPosition() || (MainActivity.showLast&0xffff) != (selectedValue&0xffff)
				|| (((MainActivity.optionFlags&0x80)!=0)^naviCheckBox.isChecked())){
			MainActivity.showLast = (langSpinner.getSelectedItemPosition()<<16)|(selectedValue&0xffff);
			if(naviCheckBox.isChecked()) MainActivity.optionFlags |= 0x80; else MainActivity.optionFlags &= (~0x80);
			MainActivity.savePreferences(InitSettings.this);
			
			Intent i=new Intent();
			// Only this path adds the "changed" extra; the unchanged path returns RESULT_OK with
			// no Intent.
			i.putExtra("changed", true);
			setResult(RESULT_OK,i);
			AdBannerManager.clearPlaceholderCache();
		}else{
			setResult(RESULT_OK);
		}
		finish();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		ShareUtils.applyRequestedOrientation(this, MainActivity.instance);
	}
}
