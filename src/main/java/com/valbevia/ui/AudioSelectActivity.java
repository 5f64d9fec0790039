/*
 * Lets the user pick music tracks from the device's media store and passes the chosen files on as
 * an event. onCreate builds the toolbar, list, progress view and bottom bar in code, then calls
 * loadAudio. loadAudio queries the media store on a background queue and swaps the result into
 * audioEntries on the UI thread. Taps toggle entries in selectedAudios, keyed by media id; the
 * adapter reads it for check marks and the bottom bar for its count. Done posts the selected paths
 * as File objects on the default EventBus and closes; cancel or back just closes.
 */
package com.valbevia.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valbevia.R;
import com.valbevia.event.ObserverEvent;
import com.valbevia.model.MediaController;
import com.valbevia.utils.AndroidUtils;
import com.valbevia.utils.LocaleController;
import com.valbevia.utils.TrackerScreen;
import com.valbevia.utils.Utilities;
import com.valbevia.views.cells.AudioCell;
import com.valbevia.views.components.EmptyTextProgressView;
import com.valbevia.views.components.LayoutHelper;
import com.valbevia.views.components.PickerBottomLayout;
import com.valbevia.views.components.RecyclerListView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AudioSelectActivity extends BaseActivity {

	ListAdapter listViewAdapter;

	ArrayList<MediaController.AudioEntry> audioEntries = new ArrayList<MediaController.AudioEntry>();
	/**
	 * Keyed by media id, so each track is counted once; iteration order of this HashMap sets the
	 * order of the files posted on Done.
	 */
	HashMap<Long, MediaController.AudioEntry> selectedAudios = new HashMap<Long, MediaController.AudioEntry>();

	PickerBottomLayout bottomLayout;
	RecyclerListView listView;
	CoordinatorLayout coordinatorLayout;
	EmptyTextProgressView progressView;

	/**
	 * Set when loading starts; onCreate reads it before calling loadAudio to choose the first
	 * state of progressView.
	 */
	boolean loadingAudio;

	private void loadAudio() {
		loadingAudio = true;
		// progressView is created in onCreate, so this check covers a call made before the views
		// exist.
		if (progressView != null) {
			progressView.showProgress();
		}
		// The query runs off the UI thread and fills a local list, which is only published to
		// audioEntries on the UI thread, so the adapter never sees a half-filled list.
		Utilities.globalQueue.postRunnable(new Runnable() {
			@Override
			public void run() {
				String[] projectionAudio = { MediaStore.Audio.Media._ID,
						MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
						MediaStore.Audio.Media.DURATION,
						MediaStore.Audio.Media.ALBUM };
				final ArrayList<MediaController.AudioEntry> newAudioEntries = new ArrayList<MediaController.AudioEntry>();
				Cursor cursor = null;
				try {
					// Only rows whose IS_MUSIC flag is non-zero are returned, sorted by title; the
					// column indexes read below follow the projection order.
					cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							projectionAudio, MediaStore.Audio.Media.IS_MUSIC + " != 0", null,
							MediaStore.Audio.Media.TITLE);
					while (cursor.moveToNext()) {
						MediaController.AudioEntry audioEntry = new MediaController.AudioEntry();
						audioEntry.id = cursor.getInt(0);
						audioEntry.author = cursor.getString(1);
						audioEntry.title = cursor.getString(2);
						audioEntry.path = cursor.getString(3);
						// The duration is read in milliseconds and stored in whole seconds,
						// truncated: 215900 becomes 215.
						audioEntry.duration = (int) (cursor.getLong(4) / 1000);
						// The album column is stored in the genre field.
						audioEntry.genre = cursor.getString(5);
						newAudioEntries.add(audioEntry);
					}
				} catch (Exception e) {
				} finally {
					// The cursor is closed even when the query or a read throws; after an error
					// newAudioEntries keeps the rows read before it.
					if (cursor != null) {
						cursor.close();
					}
				}
				AndroidUtils.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						// The list reference is replaced rather than changed in place. The
						// progress view then switches to its text, so the no-audio message shows
						// when no rows came back.
						audioEntries = newAudioEntries;
						progressView.showTextView();
						listViewAdapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	private void updateBottomLayoutCount() {
		// Shows how many distinct tracks are selected.
		bottomLayout.updateSelectedCount(selectedAudios.size(), true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TrackerScreen.open(this , "AudioSelectActivity");
		coordinatorLayout  = new CoordinatorLayout(this);
		CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT,
				CoordinatorLayout.LayoutParams.MATCH_PARENT);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(layoutParams);
		AppBarLayout appBarLayout = new AppBarLayout(this);
		Toolbar toolbar = new Toolbar(this);
		toolbar.setTitle(R.string.attach_audio_title);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		toolbar.setNavigationIcon(R.drawable.sc_nav_back_shadow);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		AppBarLayout.LayoutParams toolBarLayoutParams = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT);
		toolBarLayoutParams.height =  (int)getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
		appBarLayout.addView(toolbar, toolBarLayoutParams);
		layout.addView(appBarLayout);
		FrameLayout frameLayout = new FrameLayout(this);
		layout.addView(frameLayout);
		coordinatorLayout.addView(layout);
		setContentView(coordinatorLayout);
		progressView = new EmptyTextProgressView(this);
		progressView.setText(LocaleController.getString("NoAudio", R.string.no_audio));
		frameLayout.addView(progressView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
		listView = new RecyclerListView(this);
		// The progress view is also the list's empty view, showing either a spinner or the
		// no-audio text.
		listView.setEmptyView(progressView);
		listView.setVerticalScrollBarEnabled(false);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		listView.setLayoutManager(layoutManager);
		listView.setAdapter(listViewAdapter = new ListAdapter(this));
		listView.setVerticalScrollbarPosition(LocaleController.isRTL ? RecyclerListView.SCROLLBAR_POSITION_LEFT : RecyclerListView.SCROLLBAR_POSITION_RIGHT);

		// The bottom margin of 48 leaves room for the 48-high bottom bar added below, so the last
		// rows are not covered.
		frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, 0, 0, 0, 48));
		listView.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				AudioCell cell = (AudioCell) view;
				MediaController.AudioEntry audioEntry = cell.getAudioEntry();
				// A tap toggles selection. An id already selected is removed and unchecked;
				// otherwise it is added and checked. The count is refreshed either way.
				if (selectedAudios.containsKey(audioEntry.id)) {
					selectedAudios.remove(audioEntry.id);
					cell.setChecked(false);
				} else {
					selectedAudios.put(audioEntry.id, audioEntry);
					cell.setChecked(true);
				}
				updateBottomLayoutCount();
			}
		});

		bottomLayout = new PickerBottomLayout(this, false);
		frameLayout.addView(bottomLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.BOTTOM));
		bottomLayout.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bottomLayout.doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ArrayList<File> files = new ArrayList<File>();
				// Each selected entry becomes a File built from its stored path, in HashMap order
				// rather than list order.
				for (Map.Entry<Long, MediaController.AudioEntry> entry : selectedAudios.entrySet()) {
                    Log.e("Simple" , entry.getValue().path);
					files.add(new File( entry.getValue().path ));
				}
				// Subscribers on the default EventBus receive the files, tagged with the string
				// "file", before the activity closes.
				EventBus.getDefault().post(new ObserverEvent.FileSelectActivityDelegate("file" , files));

				finish();
			}
		});

		View shadowView = new View(this);
		shadowView.setBackgroundResource(R.drawable.header_shadow_reverse);
		// A 3-high shadow sits just above the bottom bar, using the same 48 offset.
		frameLayout.addView(shadowView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, 3.0f, Gravity.BOTTOM | Gravity.LEFT, 0, 0, 0, 48));

		// At this point loadAudio has not run yet, so the text state is normally chosen first;
		// loadAudio then switches to progress.
		if (loadingAudio) {
			progressView.showProgress();
		} else {
			progressView.showTextView();
		}

		updateBottomLayoutCount();

		// Started last, so progressView and listViewAdapter exist before the background callback
		// uses them.
		loadAudio();
	}



	/**
	 * Reads straight from the activity's audioEntries and selectedAudios; every row is an
	 * AudioCell of view type 0.
	 */
	private class ListAdapter extends RecyclerListView.SelectionAdapter {

		private Context mContext;

		public ListAdapter(Context context) {
			mContext = context;
		}

		public Object getItem(int position) {
			return audioEntries.get(position);
		}

		@Override
		public int getItemCount() {
			return audioEntries.size();
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they shift whenever the list is replaced.
			return position;
		}

		@Override
		public boolean isEnabled(RecyclerView.ViewHolder holder) {
			return true;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = new AudioCell(mContext);
			return new RecyclerListView.Holder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			switch (holder.getItemViewType()) {
				case 0: {
					// The second argument to setAudio is true for every row but the last, and the
					// third checks the row when its id is in selectedAudios.
					MediaController.AudioEntry audioEntry = audioEntries.get(position);
					((AudioCell) holder.itemView).setAudio(audioEntries.get(position), position != audioEntries.size() - 1, selectedAudios.containsKey(audioEntry.id));
					break;
				}
			}
		}

		@Override
		public int getItemViewType(int i) {
			// The single view type matches the only case handled in onBindViewHolder.
			return 0;
		}
	}
}
