/*
 * Hosts the history list and, whenever its layout contains a ViewPager, a pager of
 * HistoryEntryDetailFragment pages kept in step with the list. The list fragment reports
 * selection, loading and content changes through its Callbacks. A selection pages the pager and
 * broadcasts the position. A single-pane list instance receives that broadcast and scrolls to the
 * position when it returns to the foreground. The mReady flag controls whether detail pages fill
 * their views. In two-pane mode the options menu offers share, pin, open-in-browser and delete
 * actions on the entry at the last broadcast position, mLastId.
 */
package eu.chainfire.firepaper.fivehundredpx;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.chainfire.firepaper.fivehundredpx.api.API;
import eu.chainfire.firepaper.fivehundredpx.data.Database;

import java.io.File;

/**
 * An activity representing a list of History entries.
 */
public class HistoryEntryListActivity extends FragmentActivity implements HistoryEntryListFragment.Callbacks {
	private boolean mTwoPane = false;
	private boolean mDetailOnlyView = false;

	private ViewPager mPager = null;
	private FragmentStatePagerAdapter mAdapter = null;
	private HistoryEntryListFragment mList = null;
	
	/**
	 * Sent on every pager selection. Single-pane list instances receive it to learn which position
	 * to scroll to.
	 */
	private static final String ACTION_UPDATE_SELECTED = "eu.chainfire.firepaper.fivehundredpx.ACTION_UPDATE_SELECTED";
	private static final String EXTRA_POSITION = "eu.chainfire.firepaper.fivehundredpx.EXTRA_POSITION";
	private static final String EXTRA_ID = "eu.chainfire.firepaper.fivehundredpx.EXTRA_ID";
	/**
	 * Position from the last received broadcast, or -1 when none is pending. It is consumed in
	 * onStart.
	 */
	private int mPositionToShow = -1;
	/**
	 * Id of the entry at the last broadcast position. Every menu action uses it, and detail-only
	 * view saves it. It becomes null after a delete.
	 */
	private String mLastId = null;
	/**
	 * The pager adapter is first attached on the first selection, inside onItemSelected.
	 */
	private boolean mFirstSelection = true;
	private boolean mReady = false;
	/**
	 * Entry id the activity was started or restored with, or null for a plain list launch.
	 */
	private String mLoadId = null;
	private boolean mShouldWait = true;
	
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mPositionToShow = intent.getIntExtra(EXTRA_POSITION, -1);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // A saved id overrides the intent extra, so a recreated detail-only activity reopens on
	    // the entry last paged to rather than the one it was launched with.
	    String id = getIntent().getStringExtra("item_id");
        if (savedInstanceState != null) {
        	if (savedInstanceState.containsKey(EXTRA_ID)) {
        		id = savedInstanceState.getString(EXTRA_ID);
        	}
        }
        mLoadId = id;
	    
		super.onCreate(savedInstanceState);
		mDetailOnlyView = false;
		if ((id == null) || (getResources().getBoolean(R.bool.twopane))) {
			setContentView(R.layout.activity_historyentry_list);
		} else {
			// launched with an ID on a single-pane device: show only the detail pane
			setContentView(R.layout.activity_historyentry_twopane);
			getSupportFragmentManager().beginTransaction().hide(
					getSupportFragmentManager().findFragmentById(R.id.historyentry_list)
			).commit();
			mDetailOnlyView = true;
		}
		
		mList = ((HistoryEntryListFragment)getSupportFragmentManager().findFragmentById(R.id.historyentry_list));
		mPager = ((ViewPager)findViewById(R.id.historyentry_detail_container));

		// mTwoPane depends only on the layout containing the pager. A detail-only activity
		// therefore also takes this branch, with its list hidden.
		if (mPager != null) {
			// two-pane available
			mTwoPane = true;
			
			mList.setActivateOnItemClick(true);
			
			if (id != null) {
				// let the list select this entry
				mList.setWantedId(id);
			}
			
			// Pages map one-to-one to list positions through the list fragment. A position with no
			// id yields a null fragment.
			mAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
				@Override
				public int getCount() {
					return mList.getCount();
				}

				@Override
				public Fragment getItem(int position) {
					Long id = mList.getIdFromPosition(position);
					if (id != null) {
						return getItemFragment(String.valueOf(id));
					} else {
						return null;
					}
				}
				
				// POSITION_NONE makes every notifyDataSetChanged rebuild all pages, so deleted or
				// reordered entries keep no stale fragments.
				@Override
		        public int getItemPosition(Object object) {
		            return PagerAdapter.POSITION_NONE;
		        }
			};
			
			// onItemSelected compares the first target position against this limit of two pages on
			// each side.
			mPager.setOffscreenPageLimit(2);
			mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {				
				@Override
				public void onPageSelected(int position) {
					mReady = true;
					mList.setActivatedPosition(position);
					broadcastPosition(position);
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
				
				@Override
				public void onPageScrollStateChanged(int state) { }
			});
		} else {
			// Only a layout without the pager listens for broadcasts. onDestroy unregisters under
			// the same mTwoPane test.
			registerReceiver(mUpdateReceiver, new IntentFilter(ACTION_UPDATE_SELECTED));
		}
	}
	
	@Override
	protected void onDestroy() {
		if (!mTwoPane) {
			unregisterReceiver(mUpdateReceiver);
		}
		super.onDestroy();
		// After the activity is gone, a moderate trim level is passed to the shared downloader.
		UIImageDownloader.getInstance().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
	}

	private Fragment getItemFragment(String id) {
		Bundle arguments = new Bundle();
		arguments.putString(HistoryEntryDetailFragment.ARG_ITEM_ID, id);
		HistoryEntryDetailFragment fragment = new HistoryEntryDetailFragment();
		fragment.setArguments(arguments);
		return fragment;
	}
	
	private void broadcastPosition(int position) {
		// Every menu action works on this remembered id.
		mLastId = String.valueOf(mList.getIdFromPosition(position));
		
		Intent i = new Intent(ACTION_UPDATE_SELECTED);
		i.putExtra(EXTRA_POSITION, position);
		sendBroadcast(i);
	}
	
	@Override
	public void onItemSelected(int position, String id) {
		// The activity becomes ready on the selection that matches what it was opened for:
		// position 0 for a plain launch, the launch id otherwise, or any selection in detail-only
		// view. No code path sets mReady back to false except the brief reset during the first
		// selection below.
		if ((mLoadId == null) && (position == 0)) mReady = true;
		if ((mLoadId != null) && (id != null) && (id.equals(mLoadId))) mReady = true;
		if (mDetailOnlyView) mReady = true;
		
		if (mTwoPane) {
			// In two-pane mode, page to the selected entry
			if (mFirstSelection) {
				// On the first selection, setAdapter runs with mReady forced false when the target
				// lies beyond the offscreen limit. For example, with a limit of 2, position 5
				// gives false, so pages built around position 0 stay empty, while position 1 keeps
				// true. The saved value is restored afterwards, so the target page and later pages
				// fill in.
				boolean readyState = mReady;
				mReady = !readyState ? false : ((position > mPager.getOffscreenPageLimit()) ? false : true);
				mPager.setAdapter(mAdapter);
				mFirstSelection = false;
				mReady = readyState;
			}
			
			// Jumps without animation, and only when the pager is not already on that position.
			if (mPager.getCurrentItem() != position) {
				mPager.setCurrentItem(position, false);
			}
			broadcastPosition(position);
		} else {
			// A single-pane list opens the entry in a separate detail activity.
			Intent detailIntent = new Intent(this, HistoryEntryDetailActivity.class);
			detailIntent.putExtra(HistoryEntryDetailFragment.ARG_ITEM_ID, id);
			startActivity(detailIntent);
		}
	}

	@Override
	public void onListLoaded() {
		if (mAdapter != null) {
			// After the list reloads, the pages are rebuilt from its new positions, and the
			// adapter is re-attached to the pager.
			mAdapter.notifyDataSetChanged();
			mPager.setAdapter(mAdapter);
		}
	}

	@Override
	public void onContentChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A single-pane list that was covered by a detail activity scrolls to the position that
		// activity last broadcast, then clears it.
		if (!mTwoPane) {
			if (mPositionToShow >= 0) {
				mList.getListView().smoothScrollToPosition(mPositionToShow);
				mPositionToShow = -1;
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
        // Only detail-only view saves the current id, so recreation reopens on the entry last
        // shown.
        if (mDetailOnlyView && (mLastId != null)) {
        	outState.putString(EXTRA_ID, mLastId);
        }
        super.onSaveInstanceState(outState);
	}
	
	public boolean isReady() {
		return mReady;
	}
	
	/**
	 * Returns true exactly once per activity instance and false on every later call.
	 */
	public boolean shouldWait() {
		if (mShouldWait) {
			mShouldWait = false;
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	@SuppressLint("AlwaysShowAction")
	public boolean onCreateOptionsMenu(Menu menu) {
		// All four actions are added only in two-pane mode, which includes detail-only view, and
		// each does nothing while mLastId is null.
		if (mTwoPane) {
			MenuItem mi = menu.add(R.string.history_share);
			final HistoryEntryListActivity activity = this;
			mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if ((mList != null) && (mLastId != null)) {
						// Title, author and photo id are read under the database lock. The share
						// text, with the photo page URL for that id, is built after the lock is
						// released.
						long id = Long.parseLong(mLastId, 10);
						String title = null;
						String author = null;
						long idPX = -1;
						Database.Helper dbHelper = Database.Helper.getInstance(activity);
				        dbHelper.acquireLock();
						try {
							Database.History h = Database.History.getById(dbHelper, id, null);
							idPX = h.getIdPX();
	        				title = h.getTitle();
	        				author = h.getAuthor();
						} finally {
							dbHelper.releaseLock();
						}
						try {
							Intent i = new Intent(Intent.ACTION_SEND);
							i.putExtra(Intent.EXTRA_TEXT, getString(R.string.history_share_format, title, author, "http://500px.com/photo/" + String.valueOf(idPX)));
							i.setType("text/plain");
							startActivity(Intent.createChooser(i, getString(R.string.history_share_send_to)));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return true;
				}
			});
			mi.setIcon(R.drawable.ic_action_share);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			mi.setVisible(true);
		}
		
		if (mTwoPane) {
			MenuItem mi = menu.add(R.string.history_pin);
			final HistoryEntryListActivity activity = this;
			mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if ((mList != null) && (mLastId != null)) {
						long id = Long.parseLong(mLastId, 10);
						final Database.Helper dbHelper = Database.Helper.getInstance(activity);
				        dbHelper.acquireLock();
						try {
							final Database.History history = Database.History.getById(dbHelper, id, null);
							if (history != null) {
								// An image that is already in the database with its file on disk
								// goes straight to the pin dialog. Otherwise it is downloaded on a
								// worker thread behind a cancelable spinner.
								final Database.Image presentImage = Database.Image.getByIdPX(dbHelper, history.getIdPX(), null);
								if ((presentImage != null) && (new File(Database.Image.getFilename(activity, presentImage)).exists())) {
									showPinDialog(presentImage);
								} else {
									final ProgressDialog dialog = new ProgressDialog(activity);
									dialog.setMessage(getString(R.string.downloading));
									dialog.setCancelable(true);
									dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									dialog.setIndeterminate(true);
									dialog.show();
									new Thread(new Runnable() {
										public void run() {
											Database.Image img = presentImage;
											boolean showing;
							        		// The worker holds the database lock for the whole
							        		// insert and download.
							        		dbHelper.acquireLock();
											try {
												// An entry without an image row gets one built from
												// the history record, saved before the download
												// starts.
												if (img == null) {
													img = new Database.Image();
													img.loadFromHistory(history);
													img.saveToDatabase(dbHelper);
												}
												// A failed download deletes the cached file and the
												// image row, so there is nothing to pin.
												if (!ImageManager.downloadImage(activity, new API(), img)) {
											    	Database.Image.deleteCachedImage(activity, dbHelper, img, false);
													Database.Image.delete(dbHelper, img.getId());
													img = null;
												}
												// The dialog state is read before dismiss, which
												// tells a user cancel during the download apart from
												// a normal finish.
												showing = dialog.isShowing();
											} finally {
												dbHelper.releaseLock();
												dialog.dismiss();
											}
											// the dialog was cancelled
											if (!showing) {
												img = null;
											}
											if (img != null) {
												final Database.Image pinImage = img;
												// The pin dialog is built and shown on the UI
												// thread.
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														showPinDialog(pinImage);
													}
												});
											}
										}
									}).start();
								}
							}
						} finally {
							dbHelper.releaseLock();
						}
					}
					return true;
				}
			});
			mi.setIcon(R.drawable.ic_action_pin);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			mi.setVisible(true);
		}

		if (mTwoPane) {
			MenuItem mi = menu.add("500px");
			final HistoryEntryListActivity activity = this;
			mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if ((mList != null) && (mLastId != null)) {
						long id = Long.parseLong(mLastId, 10);
						long idPX = -1;
						Database.Helper dbHelper = Database.Helper.getInstance(activity);
				        dbHelper.acquireLock();
						try {
							Database.History h = Database.History.getById(dbHelper, id, null);
		        			idPX = h.getIdPX();
						} finally {
							dbHelper.releaseLock();
						}
						try {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse("http://500px.com/photo/" + String.valueOf(idPX)));
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							HistoryEntryListActivity.this.startActivity(i);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return true;
				}
			});
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			mi.setVisible(true);
		}
		
		if (mTwoPane) {
			MenuItem mi = menu.add(R.string.history_delete);
			final HistoryEntryListActivity activity = this;
			mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if ((mList != null) && (mLastId != null)) {
						long id = Long.parseLong(mLastId, 10);
						// The entry after the deleted one is selected next, or the one before it
						// when the last entry is deleted. For example, deleting position 4 of 5
						// selects position 3, and deleting the only entry selects nothing.
						int pos = mList.getPositionFromId(id);
						if (pos >= 0) {
							int nextPos = (pos + 1);
							if (nextPos >= mList.getCount()) {
								nextPos = pos - 1;
							}
							
							if ((pos >= 0) && (nextPos >= 0)) {
								mList.setActivatedIdForDeletion(mList.getIdFromPosition(nextPos));
							} 
							
							Database.Helper dbHelper = Database.Helper.getInstance(activity);
					        dbHelper.acquireLock();
							try {
								Database.History.delete(dbHelper, id);
							} finally {
								dbHelper.releaseLock();
							}
							// The deleted entry is no longer selected; the reloaded list selects
							// the next one, if any.
							mLastId = null;
						}
					}
					return true;
				}
			});
			mi.setIcon(R.drawable.ic_action_delete);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			mi.setVisible(true);
		}
		return super.onCreateOptionsMenu(menu);
	}

	private void showPinDialog(final Database.Image image) {
		View v = getLayoutInflater().inflate(R.layout.dialog_pin, null);
		final CheckBox checkPortrait = (CheckBox) v.findViewById(R.id.checkPortrait);
		final CheckBox checkLandscape = (CheckBox) v.findViewById(R.id.checkLandscape);
		final SeekBar slider = (SeekBar) v.findViewById(R.id.slider);
		final TextView label = (TextView) v.findViewById(R.id.label);
		
		// Each checkbox starts checked, and is enabled only when the image suits that orientation,
		// so an orientation that does not suit it cannot be chosen.
		checkPortrait.setChecked(image.isPortrait());
		checkPortrait.setEnabled(image.isPortrait());
		checkPortrait.setText(checkPortrait.isEnabled() ? R.string.portrait : R.string.portrait_disabled);

		checkLandscape.setChecked(image.isLandscape());
		checkLandscape.setEnabled(image.isLandscape());
		checkLandscape.setText(checkLandscape.isEnabled() ? R.string.landscape : R.string.landscape_disabled);
		
		boolean is7Days = Settings.allow7Days(this);
		// The pin length is 1 to 7 days when allow7Days is set, and 1 to 24 hours otherwise. The
		// slider runs from 0 to max-1 and starts at the maximum.
		final long multiplier = is7Days ? 24 : 1;
		int singularFormat = is7Days ? R.string.format_day : R.string.format_hour;
		int pluralFormat = is7Days ? R.string.format_days : R.string.format_hours;
		int max = is7Days ? 7 : 24;
		label.setText(getString(pluralFormat, max));
		slider.setMax(max - 1);
		slider.setProgress(max - 1);
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Slider progress is zero-based, so progress 0 shows as 1 with the singular
				// format.
				progress++;
				if (progress > 1) {
					label.setText(getString(pluralFormat, progress));
				} else {
					label.setText(getString(singularFormat, progress));
				}
			}
		});
		
		new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_pin_title)
			.setView(v)
			.setCancelable(true)
			.setNegativeButton(R.string.generic_cancel, null)
			.setPositiveButton(R.string.history_pin, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					long until = System.currentTimeMillis();
					// The expiry is now plus the chosen count of hours or days. For example,
					// slider 2 in day mode adds 3 × 24 hours.
					until += (slider.getProgress() + 1) * multiplier * DateUtils.HOUR_IN_MILLIS;
					boolean any = false;
					// Each checked orientation is pinned on its own: false in the portrait branch,
					// true in the landscape branch. The pin is applied only if at least one was
					// set.
					if (checkPortrait.isChecked()) {
						Settings.setPinnedImage(getApplicationContext(), false, image.getId(), until);
						any = true;
					}
					if (checkLandscape.isChecked()) {
						Settings.setPinnedImage(getApplicationContext(), true, image.getId(), until);
						any = true;
					}
					if (any) Settings.updatePinnedImage(getApplicationContext());
				}
			})
			.show();
	}
	
    @Override
    public void onTrimMemory(int level) {
    	// Passes each trim level on to the shared downloader before the framework handles it.
    	UIImageDownloader.getInstance().onTrimMemory(level);
    	super.onTrimMemory(level);
    }
}
