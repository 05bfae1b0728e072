/*
 * Re-runs the fragment's filter on the tapped folder entry; ItemClickListener schedules it through
 * AppUtils.runInBackground.
 */
package my.garlelio;

class ReloadRunnable implements Runnable {

    ReloadRunnable(ItemClickListener listener__) {
        listener = listener__;
    }

    final ItemClickListener listener;

    @Override
    public void run() {
        ItemClickListener clickListener = listener;
        clickListener.adapter.fragment.applyFilter(clickListener.entry, true, false, true);
    }

}
