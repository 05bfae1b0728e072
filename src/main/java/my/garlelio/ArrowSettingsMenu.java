/*
 * Shows a three-entry list whose choice opens one follow-up dialog, and all three read or write
 * the shared static MainActivity.arrowType. The move entry first sets a flag on the anchor view,
 * then shows a message dialog: confirming repaints the primary and secondary arrows and brings the
 * controls back, while cancelling calls resume or resetSpeech on the anchor. The position and
 * shape entries each open a list preselected from their byte of arrowType and write only that byte
 * back.
 */
package my.garlelio;

import android.app.Activity;
import android.view.View;

import my.maru2.R;

/**
 * Three entries. 0 moves the arrows, 1 picks their position and 2 picks their shape. arrowType
 * holds the shape in bits 0–7 and the position in bits 16–23.
 */
class ArrowSettingsMenu extends ListDialog{
	final View anchor, primaryView, secondaryView, thirdView;
	final Activity hostActivity;
	
	ArrowSettingsMenu(Activity _context, String _title, 
			String[] _items, int _selected, 
			View _anchor, Activity _activity, 
			View _primaryView, View _secondaryView, View _thirdView) {
		super(_context, _title, _items, _selected);
		anchor = _anchor;
		hostActivity = _activity;
		primaryView = _primaryView;
		secondaryView = _secondaryView;
		thirdView = _thirdView;
	}

	@Override
	public void onChosen() {
		switch(selectedIndex){
		case 0:
			// The anchor is checked by type, so an anchor of any other type gets no flag here and
			// nothing on cancel either.
			if(anchor instanceof ImageViewView){
				((ImageViewView)anchor).swipeLocked = true; 
			}else if(anchor instanceof TextPageView){
				((TextPageView)anchor).dragLeft = true; 
			}
			new MessageDialog(hostActivity,
					hostActivity.getString(R.string.movearrow),
					hostActivity.getString(R.string.movearrow_desc),
					false, false){
				@Override
				public void onConfirmed(){
					// Only the shape byte picks the drawable, so the position bits never affect
					// it; 0 and any value outside 1–4 fall back to prev2_m.
					int type = MainActivity.arrowType & 0xff;
					int background;
					switch(type){
					case 1:
						background = R.drawable.leaf_m;
						break;
					case 2:
						background = R.drawable.clover_m;
						break;
					case 3:
						background = R.drawable.circle2_m;
						break;
					case 4:
						background = R.drawable.square_m;
						break;
					case 0:
					default:
						background = R.drawable.prev2_m;
					}
					// Only the primary and secondary views are repainted; thirdView keeps its
					// background.
					primaryView.setBackgroundResource(background);
					secondaryView.setBackgroundResource(background);
					if(hostActivity instanceof TextViewActivity) ((TextViewActivity)hostActivity).showControls(true);
					else if(hostActivity instanceof ImageViewActivity) ((ImageViewActivity)hostActivity).fadeButtons(true);
				}
				public void onCancelled(){
					if(anchor instanceof ImageViewView){
						((ImageViewView)anchor).resume();
					}else if(anchor instanceof TextPageView){
						((TextPageView)anchor).resetSpeech();
					}
				}
			}.resizeDialog();
			break;
		case 1:
			new ArrowPositionDialog(this, hostActivity, 
					hostActivity.getString(R.string.arrowpos), new String[]{
					hostActivity.getString(R.string.arrowpos1),
					hostActivity.getString(R.string.arrowpos2),
					hostActivity.getString(R.string.arrowpos3),
					hostActivity.getString(R.string.arrowpos4)
					}, (MainActivity.arrowType >> 16) & 0xff)
			.showDialog();
			break;
		case 2:
			// Arrow type settings
			new ListDialog(hostActivity, 
					hostActivity.getString(R.string.arrowtype), 
					new String[]{
					hostActivity.getString(R.string.arrow1),
					hostActivity.getString(R.string.arrow_leaf),
					hostActivity.getString(R.string.arrow_clover),
					hostActivity.getString(R.string.arrow_circle),
					hostActivity.getString(R.string.arrow_square),
					}, 
					MainActivity.arrowType & 0xff){
				public void onChosen() {
					// The mask clears bits 0–7 and keeps the position byte, e.g. 0x00020003 with
					// entry 1 chosen becomes 0x00020001.
					MainActivity.arrowType = (MainActivity.arrowType & 0xffffff00) | selectedIndex;
					if(anchor instanceof ImageViewView){
						((ImageViewView)anchor).resume();
					}else if(anchor instanceof TextPageView){
						((TextPageView)anchor).resetSpeech();
					}
				}
			}.showDialog();
			break;
		}
	}
	/**
	 * Being a static nested class, it holds the menu explicitly so onChosen can reach its three
	 * views and host activity.
	 */
	static class ArrowPositionDialog extends ListDialog{
		ArrowSettingsMenu menu;
		ArrowPositionDialog(ArrowSettingsMenu _menu, Activity _activity, 
				String _title, String[] _items, int _selected){
			super(_activity, _title, _items, _selected);
			menu = _menu;
		}
		public void onChosen() {
			// The mask clears bits 16–23 and keeps the shape byte, e.g. 0x00020003 with entry 3
			// chosen becomes 0x00030003, and then the buttons are rearranged at once for the new
			// position.
			MainActivity.arrowType = (MainActivity.arrowType & 0xff00ffff) | (selectedIndex << 16);
			ImageViewView.arrangeButtons(selectedIndex, 
					menu.primaryView, menu.secondaryView, menu.thirdView, menu.hostActivity);
		}
	}
}
