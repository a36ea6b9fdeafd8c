/*
 * Lists the files known to the DownloadManager in one flat order: the file now downloading, then
 * the queued paths, then the finished downloads. initData copies these three views from the
 * manager into fields. Every count, lookup and row comes from that snapshot until update() reloads
 * it and notifies the list. The downloading row starts a one-second timer that refreshes its
 * progress text and bar on the UI thread, and triggers a reload once the manager's current file
 * changes or ends. Tapping a row opens its file only when the entry has a local path, and only
 * finished rows show a selection checkbox.
 */
package com.talreria.core.ui.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.ToolsActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.resources.DownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Adapter for the list of downloading, queued and downloaded files.
 */
public class FilesListAdapter extends BaseToolsAdapter {

	/**
	 * Downloaded items for displaying.
	 */
	private List<DownloadedFile> downloadedFiles;
	/**
	 * Paths of files waiting to be downloaded for displaying.
	 *
	 */
	private List<String> queuedFiles;

	/**
	 * Holds the path of the file that was downloading at the last initData, or null. It is
	 * compared against the manager's live value to notice when that download ends.
	 */
	private String currentlyDownloadingFile;

	private ApplicationConfiguration ac;

	public FilesListAdapter(ToolsActivity activity) {
		super(activity);
        ac = activity.getApplicationConfiguration();
		// The snapshot must be loaded before the list asks for a count or a row.
		initData();

	}

	public DownloadManager getFilesManager() {
		// The manager singleton is looked up on every call rather than cached.
		return DownloadManager.getInstance(getToolsActivity());
	}

	@Override
	public int getCount () {
		// There is one extra row only while the snapshot has a download in progress.
		return downloadedFiles.size() + queuedFiles.size() + (currentlyDownloadingFile == null ? 0 : 1);
	}
	
	@Override
	public DownloadedFile getItem (int position) {
        // The combined list is rebuilt on every call, and the downloading and queued entries are
        // new DownloadedFile objects holding only a path. With A downloading, B and C queued and D
        // finished, position 0 is A, 2 is C and 3 is D.
        List<DownloadedFile> allFiles = new ArrayList<>();
        if(currentlyDownloadingFile != null) {
            final DownloadedFile df = new DownloadedFile();
            df.setPath(currentlyDownloadingFile);
            allFiles.add(df);
        }
        for(final String queuedFile : queuedFiles) {
            final DownloadedFile df = new DownloadedFile();
            df.setPath(queuedFile);
            allFiles.add(df);
        }
        allFiles.addAll(downloadedFiles);
        return allFiles.get(position);
	}

	@Override
	public long getItemId (int position) {
		return position;
	}

	@Override
    @SuppressWarnings("deprecation")
    public View getView (final int position, View convertView, ViewGroup parent) {
		LinearLayout v = (LinearLayout) super.getView(R.layout.file_item, position, convertView, parent);
		
        final DownloadedFile item = getItem(position);

        //TextViews handling
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
        Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
        if (tf != null)
            title.setTypeface(tf);
        if (ac.getTableCellPrimaryFontPoints() != 0)
            title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
        title.setText(item.getFileName());


        TextView summary = (TextView) v.findViewById(R.id.summary);
        summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
        Typeface stf = Utils.getTypeface(getContext(), ac.getTableCellSecondaryFontName());
        if (stf != null)
            summary.setTypeface(stf);
        if (ac.getTableCellSecondaryFontPoints() != 0)
            summary.setTextSize((float) ac.getTableCellSecondaryFontPoints());

		CheckBox selectionCheckbox = (CheckBox) v.findViewById(R.id.check);
		
		// The downloading row is recognised by its path matching the snapshot's downloading path.
		if(currentlyDownloadingFile != null && item.getPath().equals(currentlyDownloadingFile)) {
			selectionCheckbox.setVisibility(View.GONE);
            // These view references are kept so that updateProgress can redraw this row from the
            // timer without rebinding it.
            downloadItemSummary = summary;
			summary.setVisibility(View.VISIBLE);
			downloadProgress = (ProgressBar) v.findViewById(R.id.downloadProgress);
			downloadProgress.setVisibility(View.VISIBLE);
			v.findViewById(R.id.listItemImage).setVisibility(View.GONE);
			Utils.disableThreadPolicy();

            // Only one timer task runs at a time; it cancels itself and its timer once no file is
            // downloading.
            if (downloadingTask == null) {
                final Timer timer = new Timer();
                downloadingTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (getFilesManager().getCurrentlyDownloadingFile() == null) {
                            this.cancel();
                            timer.cancel();
                            downloadingTask = null;
                        }

                        getToolsActivity().runOnUiThread(updateProgress);
                    }
                };
                // The first tick comes after 100 ms, then one every 1000 ms, and each tick posts
                // updateProgress to the UI thread. The final tick, the one that cancels, still
                // posts once, so the list reloads.
                timer.schedule(downloadingTask, 100, 1000);
            }

			v.setClickable(true);
		} else if(queuedFiles.contains(item.getPath())) {
            // Queued rows show a waiting message instead of progress and have no checkbox.
            selectionCheckbox.setVisibility(View.GONE);
            summary.setVisibility(View.VISIBLE);
            v.findViewById(R.id.listItemImage).setVisibility(View.GONE);
            summary.setText(R.string.waitingForDownload);
            v.findViewById(R.id.downloadProgress).setVisibility(View.GONE);
            v.setClickable(true);
        } else {
			// Finished rows are the only selectable ones: the checkbox is shown and the summary
			// and progress bar are hidden.
			selectionCheckbox.setVisibility(View.VISIBLE);
            summary.setVisibility(View.GONE);
            v.findViewById(R.id.downloadProgress).setVisibility(View.GONE);
            v.findViewById(R.id.listItemImage).setVisibility(View.VISIBLE);
			v.setClickable(false);
		}
		return v;
	}

	@Override
	public void addNew() {
	}

	@Override
	public boolean isAddingPossible() {
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		super.onItemClick(parent, v, position, id);
		final DownloadedFile df = getItem(position);
		// open downloaded file
		if(df.getLocalPath() != null) {
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        Uri uri = Uri.fromFile(new File(df.getLocalPath()));

            Log.i("open", df.getLocalPath() + " " + uri.toString());
            Log.i("scheme", " " + uri.getScheme());
            Log.i("segments", " " + uri.getPathSegments());

	        intent.setDataAndType(uri, df.getMimeType());
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        // The chooser offers apps that can view the file's MIME type.
	        getToolsActivity().startActivity(Intent.createChooser(intent, getToolsActivity().getString(R.string.open_title)));
	
			//clear checked items
			for(int i = 0; i < parent.getChildCount(); i++) {
				// Only rows currently attached to the list are visited, and rows whose layout has
				// no checkbox are skipped.
				CheckBox cb = (CheckBox) parent.getChildAt(i).findViewById(R.id.check);
				if(cb != null)
					cb.setChecked(false);
			}
		}
	}

    private TextView downloadItemSummary;
    private ProgressBar downloadProgress;

    /**
     * Non-null while a progress timer runs, so rebinding the downloading row does not start a
     * second timer. It is written from both the UI thread and the timer thread.
     */
    private TimerTask downloadingTask = null;

    private final Runnable updateProgress = new Runnable() {

        @Override
        public void run() {
            // A reload happens when the manager has no current download, or a different one from
            // the snapshot, since rows then move between sections.
            if (getFilesManager().getCurrentlyDownloadingFile() == null || !currentlyDownloadingFile.equals(getFilesManager().getCurrentlyDownloadingFile())) {
                update();
            } else {
                // The percent is computed in long arithmetic and truncated, so 512 of 2048 gives
                // 25.
                int downloadedPercent = (int) (getFilesManager().getAlreadyDownloaded() * 100L / getFilesManager().getCurrentlyDownloadingFileSize());
                downloadItemSummary.setText(getToolsActivity().getString(R.string.downloading, downloadedPercent));
                downloadProgress.setProgress(downloadedPercent);
            }
        }
    };

	@Override
	public void update () {
		// The data is reloaded before notifying, so the list reads the new counts and rows.
		initData();
		this.notifyDataSetChanged();
	}
	
	private void initData() {
		// All three values are read from the manager here and are not refreshed until the next
		// update().
		downloadedFiles = getFilesManager().getDownloadedFiles();
		queuedFiles = getFilesManager().getQueuedFiles();
		currentlyDownloadingFile = getFilesManager().getCurrentlyDownloadingFile();
	}

	@Override
	public void removeItem(Integer entryPos) {
		// entryPos is a position in the combined order, so only positions in the finished section
		// point at an object held in downloadedFiles.
		DownloadedFile file = getItem(entryPos);
		getFilesManager().removeFile(file);
		// The local snapshot is trimmed directly, and nothing here calls notifyDataSetChanged, so
		// the list redraws only when the caller triggers it.
		downloadedFiles.remove(file);
	}

	public void close() {
	}

	@Override
	public String getSelectedEntryName() {
		// This uses the first checked position, so it expects at least one item to be checked.
		return getItem(getCheckedItems().get(0)).getFileName();
	}



 }
