/*
 * Second step of choosing a sort. It turns the position p chosen in SortSelectDialog into a sort
 * code for setSortOrder. Confirming gives p+6 for p<2 and p+8 otherwise, so positions 0–7 become
 * 6, 7 and 10–15.
 */
package my.garlelio;

import android.app.Activity;

class SortOptionsDialog extends MessageDialog {
    final SortSelectDialog sortSelect;

    SortOptionsDialog(SortSelectDialog sortSelect, Activity activity, CharSequence title, CharSequence message, CharSequence item1, CharSequence item2) {
        super(activity, title, message, item1, item2);
        this.sortSelect = sortSelect;
    }

    @Override
    public void onCancelled() {
        // Cancelling through the secondary button gives p for p≤5 and p+2 above that, so 3 becomes
        // 3 and 6 becomes 8. Any other cancel uses the same code as confirming.
        sortSelect.menu.mainActivity.setSortOrder(
                secondaryClicked ? (sortSelect.selectedIndex > 5 ? sortSelect.selectedIndex + 2 : sortSelect.selectedIndex) : (
                        sortSelect.selectedIndex < 2 ? sortSelect.selectedIndex + 6 : sortSelect.selectedIndex + 8
                )
        );
    }

    @Override
    public void onConfirmed() {
        sortSelect.menu.mainActivity.setSortOrder(
                sortSelect.selectedIndex < 2 ? sortSelect.selectedIndex + 6 : sortSelect.selectedIndex + 8
        );
    }
}
