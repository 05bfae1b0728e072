package my.garlelio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import my.maru2.R;

/**
 * Shows the files of one archive (extra "file"). A nested archive row opens and closes in place;
 * its files are listed below it as kind 2 rows. Rows are handled by StructureItemClickListener.
 */
public class StructureActivity extends Activity {
    static StructureActivity instance;
    /**
     * The archive whose structure is shown.
     */
    File rootDir;
    /**
     * The archive's files in the viewer's page order; OpenItemRunnable counts positions over it.
     */
    final List<ListItem> items = new ArrayList<>();
    /**
     * The rows on screen: folder headers (kind 0), the archive's files (kind 1) and the files of
     * opened nested archives (kind 2).
     */
    final List<ListItem> rows = new ArrayList<>();
    /**
     * Nested archive path to its entry in the archive, as ArchiveListing gives it.
     */
    final HashMap<String, Object> entryPaths = new HashMap<>();
    final HashMap<String, Boolean> openedFlags = new HashMap<>();
    /**
     * Nested archive path to the rows of its files, filled by setCachedFile.
     */
    final HashMap<String, List<ListItem>> nestedItems = new HashMap<>();
    /**
     * The nested archive being opened; the list scrolls to it after the next refresh.
     */
    String pendingPath;
    ListView listView;
    final RowAdapter adapter = new RowAdapter();

    static class ListItem {
        int kind;
        boolean invalid;
        /**
         * The name inside the archive (kind 2: inside the nested archive).
         */
        String path;
        /**
         * Kind 2 only: the path of the nested archive holding this file.
         */
        String entryName;
        long size;

        ListItem(int kind, String path, String entryName, long size) {
            this.kind = kind;
            this.path = path;
            this.entryName = entryName;
            this.size = size;
        }
    }

    static class ItemViewHolder {
        ListItem item;
        TextView titleView;
        TextView sizeView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        rootDir = (File) getIntent().getSerializableExtra("file");
        long size = getIntent().getLongExtra("size", -1);
        int width = getIntent().getIntExtra("width", 0);
        setContentView(R.layout.structure_view);
        if (width > 0)
            getWindow().setLayout(width, WindowManager.LayoutParams.MATCH_PARENT);
        if (rootDir == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.title)).setText(rootDir.getName() + "  "
                + AppUtils.formatFileSize(size >= 0 ? size : rootDir.length()));
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new StructureItemClickListener(this));
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<ListItem> list = new ArrayList<>();
                try {
                    for (Object e : new ArchiveListing(rootDir, -1, StructureActivity.this).entries()) {
                        ListItem item = new ListItem(1, ArchiveListing.nameOf(e), null, ArchiveListing.sizeOf(e));
                        list.add(item);
                        if (MainActivity.fileTypeOf(item.path) == 4)
                            entryPaths.put(item.path, e);
                    }
                } catch (IOException | RuntimeException ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(StructureActivity.this, R.string.ziperror, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        items.clear();
                        items.addAll(list);
                        refreshList();
                    }
                });
            }
        }, this);
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * Rebuilds the rows: a header row where the folder changes, each file, and under each opened
     * nested archive the files setCachedFile listed.
     */
    void refreshList() {
        rows.clear();
        String folder = "";
        int target = -1;
        for (ListItem item : items) {
            int slash = item.path.lastIndexOf('/');
            String dir = slash > 0 ? item.path.substring(0, slash) : "";
            if (!dir.equals(folder)) {
                rows.add(new ListItem(0, dir, null, 0));
                folder = dir;
            }
            if (item.path.equals(pendingPath)) target = rows.size();
            rows.add(item);
            Boolean opened = openedFlags.get(item.path);
            List<ListItem> nested = nestedItems.get(item.path);
            if (opened != null && opened && nested != null)
                rows.addAll(nested);
        }
        adapter.notifyDataSetChanged();
        if (target >= 0) listView.setSelection(target);
    }

    /**
     * Unpacks a nested archive's entry to the cache and returns the file, or null when it cannot be
     * unpacked; the row is then marked invalid.
     */
    File resolveFile(Object entry) {
        if (entry == null) return null;
        try {
            return ArchiveListing.extract(rootDir, entry, this);
        } catch (IOException | RuntimeException e) {
            ListItem item = findItem(ArchiveListing.nameOf(entry));
            if (item != null) item.invalid = true;
            return null;
        }
    }

    /**
     * Keeps the unpacked nested archive of path and lists its files as kind 2 rows.
     */
    void setCachedFile(String path, File file) {
        List<ListItem> list = new ArrayList<>();
        try {
            for (Object e : new ArchiveListing(file, -1, this).entries())
                list.add(new ListItem(2, ArchiveListing.nameOf(e), path, ArchiveListing.sizeOf(e)));
        } catch (IOException | RuntimeException e) {
            ListItem item = findItem(path);
            if (item != null) item.invalid = true;
        }
        nestedItems.put(path, list);
    }

    /**
     * With a name: the page index of that image among the nested archive's images in viewer order,
     * or -1 when it is not there. Without: the number of images in it. Null when the nested archive
     * cannot be read.
     */
    Integer findPageIndex(Object entry, String name) {
        File file = resolveFile(entry);
        if (file == null) return null;
        List<String> images = new ArrayList<>();
        try {
            for (Object e : new ArchiveListing(file, -1, this).entries()) {
                String n = ArchiveListing.nameOf(e);
                if (MainActivity.fileTypeOf(n) == 1) images.add(n);
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
        if (name == null) return images.size();
        return images.indexOf(name);
    }

    private ListItem findItem(String path) {
        for (ListItem item : items)
            if (item.path.equals(path)) return item;
        return null;
    }

    /**
     * Drops the shown archive, for when its volume goes away.
     */
    void closeContent() {
        items.clear();
        rows.clear();
        entryPaths.clear();
        nestedItems.clear();
        openedFlags.clear();
        pendingPath = null;
        adapter.notifyDataSetChanged();
    }

    class RowAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.structure_row, parent, false);
                holder = new ItemViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.label);
                holder.sizeView = (TextView) convertView.findViewById(R.id.size);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            ListItem item = rows.get(position);
            holder.item = item;
            holder.titleView.setText(item.path);
            holder.sizeView.setText(item.kind == 0 ? "" : AppUtils.formatFileSize(item.size));
            return convertView;
        }
    }
}
