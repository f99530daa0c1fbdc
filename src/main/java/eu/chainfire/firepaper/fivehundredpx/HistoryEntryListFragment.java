/*
 * Shows saved history entries from the history content provider as a list, newest first, and
 * reports selections, load completion and content changes to its host activity through Callbacks.
 * A loader runs the query, and onLoadFinished swaps the cursor into a cursor adapter whose rows
 * show title, author and a thumbnail requested from UIImageDownloader. The activated entry is
 * tracked by database id in mActivatedId, which is kept across recreation through the saved state.
 * After each load in single-choice mode, the matching row, or else the first row, is activated and
 * reported. Content changes that arrive while the fragment is stopped are held in a flag and
 * reported on the next onStart.
 */
package eu.chainfire.firepaper.fivehundredpx;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eu.chainfire.firepaper.fivehundredpx.data.Database;
import eu.chainfire.firepaper.fivehundredpx.data.HistoryProvider;

/**
 * A list fragment representing a list of HistoryEntrys. This fragment also
 * supports tablet devices by allowing list items to be given an 'activated'
 * state upon selection. This helps indicate which item is currently being
 * viewed in a {@link HistoryEntryDetailFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class HistoryEntryListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Fixed view ids that the support ListFragment searches for in its content view.
     */
    private static final int INTERNAL_EMPTY_ID = 0x00ff0001;
    private static final int INTERNAL_PROGRESS_CONTAINER_ID = 0x00ff0002;
    private static final int INTERNAL_LIST_CONTAINER_ID = 0x00ff0003;
    
    /**
     * Bundle key for mActivatedId; written only when the id is 0 or greater.
     */
    private static final String STATE_ACTIVATED_ID = "activated_id";

    /**
     * Loader id; initLoader with the same id reconnects to an existing loader instead of creating
     * a new one.
     */
    private static final int LIST_LOADER = 1; 
    
    /**
     * Per-row state stored as the view's tag: the child views, the record currently bound, and
     * whether the thumbnail should be revealed with an animation when it arrives.
     */
    private class ViewHolder {
        public ImageView thumb = null;
        public TextView title = null;
        public TextView author = null;
        public Database.History history = null;
        public boolean animate = false;
    }
    
    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The id of the currently activated item.
     */
    private long mActivatedId = -1;

    private View mainView = null;
    private View internalEmpty = null;
    private View progressContainer = null;
    private View listContainer = null;
    private CursorAdapter adapter = null;
    /**
     * Bound to the looper of the thread that constructs the fragment, so posted runnables and the
     * thumbnail callbacks run on that thread.
     */
    private Handler handler = new Handler();
    
    /**
     * contentChanged records a change that arrived while active was false; active is true only
     * between onStart and onStop.
     */
    private boolean contentChanged = false;
    private boolean active = false;
    
    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(int position, String wantedId);
        
        /**
         * Callback for when list loading finishes
         */
        public void onListLoaded();
        
        /** 
         * Callback for when the list content has changed
         */
        public void onContentChanged();
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(int position, String wantedId) {
        }
        
        @Override
        public void onListLoaded() {
        }

        @Override
        public void onContentChanged() {
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public HistoryEntryListFragment() {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        
        // Starts the list loader or reconnects to it; results arrive in onLoadFinished.
        getLoaderManager().initLoader(LIST_LOADER, null, this);
        
        // Starts with no cursor; FLAG_REGISTER_CONTENT_OBSERVER makes the adapter's
        // onContentChanged run when the cursor's data changes.
        adapter = new CursorAdapter(getActivity(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
            private LayoutInflater inflater = null;
            
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                if (inflater == null) inflater = LayoutInflater.from(context);
                return inflater.inflate(R.layout.activity_historyentry_list_item, null);
            }
    
            @SuppressLint("NewApi")
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // Recycled views already carry their holder as tag, so findViewById runs only once
                // per view.
                ViewHolder holder = (ViewHolder)view.getTag();
                
                if (holder == null) {
                    holder = new ViewHolder();
                    holder.thumb = (ImageView)view.findViewById(R.id.thumb);
                    holder.title = (TextView)view.findViewById(android.R.id.text1);
                    holder.author = (TextView)view.findViewById(android.R.id.text2);
                    holder.history = new Database.History();
                    
                    view.setTag(holder);
                }
                
                // Comparing the record id before and after loading skips work when a view is bound
                // again to the same record; for example, a view showing id 7 that is rebound to id
                // 9 is refreshed, but a second bind to id 9 leaves the text and thumbnail request
                // alone.
                long id = holder.history.getId();
                holder.history.loadFromCursor(cursor);
                
                if (id != holder.history.getId()) {
                    ((View)holder.thumb.getParent()).setVisibility(View.VISIBLE);
                
                    holder.title.setText(holder.history.getTitle());
                    holder.author.setText(holder.history.getAuthor());
                    // Cleared before the request, so a callback that runs during getHistory sets
                    // the image without the reveal animation.
                    holder.animate = false;
                    
                    // Captured so the callback can tell whether this view still shows the same
                    // record.
                    final long idPX = holder.history.getIdPX();
                    if (UIImageDownloader.getInstance().getHistory(
                            getActivity(), holder.history, 2,
                            handler,
                            new UIImageDownloader.Callback() {
                                @Override
                                public void callback(Bitmap image, Object tag) {
                                    ViewHolder holder = (ViewHolder)tag;
                                    // The view may have been recycled to another record before the
                                    // image arrived; a mismatched idPX drops the stale bitmap.
                                    if (holder.history.getIdPX() == idPX) {
                                        holder.thumb.setImageBitmap(image);
                                        // createCircularReveal exists only from Lollipop (API 21)
                                        // onward.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            // Set only when getHistory returned null and the
                                            // placeholder was shown, so only images that arrive
                                            // later are revealed.
                                            if (holder.animate) {
                                                // The reveal grows from radius 0 at a center
                                                // computed from the thumbnail's left, right, top and
                                                // bottom to a radius equal to its width; any
                                                // exception from starting it is ignored and the
                                                // image stays set.
                                                int cx = (holder.thumb.getLeft() + holder.thumb.getRight()) / 2;
                                                int cy = (holder.thumb.getTop() + holder.thumb.getBottom()) / 2;
                                                int finalRadius = holder.thumb.getWidth();
                                                try {
                                                    Animator anim = ViewAnimationUtils.createCircularReveal(holder.thumb, cx, cy, 0, finalRadius);
                                                    anim.start();
                                                } catch(Exception e) {
                                                }
                                            }
                                        }
                                    }
                                }
                            }, holder, false) == null) {
                        // A null result shows the placeholder now and lets the later callback
                        // animate the real image in.
                        holder.animate = true;
                        holder.thumb.setImageResource(R.drawable.ic_image_placeholder);
                    }
                }
            }
    
            @Override
            protected void onContentChanged() {
                super.onContentChanged();
                // Only a started fragment notifies the host at once.
                if (active) {
                    mCallbacks.onContentChanged();
                } else {
                    // remember the change, callbacks are notified in onStart()
                    contentChanged = true;
                }
            }
        };
        
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates a custom layout instead of the base class's default content view.
        mainView = inflater.inflate(R.layout.fragment_historyentry_list, container, false);
        progressContainer = mainView.findViewById(R.id.progressContainer);
        listContainer = mainView.findViewById(R.id.listContainer);
        // Renaming these views lets the base class find the list container and empty view in this
        // custom layout.
        listContainer.setId(INTERNAL_LIST_CONTAINER_ID);
        internalEmpty = mainView.findViewById(R.id.internalEmpty);
        internalEmpty.setId(INTERNAL_EMPTY_ID);
        
        return mainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        if (savedInstanceState != null) {
            // Restore the previously serialized activated item id.
            if (savedInstanceState.containsKey(STATE_ACTIVATED_ID)) {
                // INVALID_POSITION clears any checked row, while the saved id is kept so the next
                // load can find and activate that record.
                setActivatedPosition(AdapterView.INVALID_POSITION, savedInstanceState.getLong(STATE_ACTIVATED_ID));
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        
        // In single-choice mode, a click on the already activated id does nothing; with
        // CHOICE_MODE_NONE every click is reported, even a repeat.
        if (id != mActivatedId || getListView().getChoiceMode() == ListView.CHOICE_MODE_NONE) {
            mActivatedId = id;
            mCallbacks.onItemSelected(position, String.valueOf(id));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // -1 means nothing is activated, so no key is written.
        if (mActivatedId >= 0) {
            outState.putLong(STATE_ACTIVATED_ID, mActivatedId);
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Checks a row, records id as the activated one and scrolls to the row; exceptions from the
     * list view calls are swallowed, so mActivatedId is set even when the list cannot be updated.
     */
    private void setActivatedPosition(int position, long id) {
        try {
            if (position == AdapterView.INVALID_POSITION) {
                // Checking and then unchecking row 0 leaves no row checked in single-choice mode.
                if (getListView().getAdapter().getCount() > 0) {
                    getListView().setItemChecked(0, true);
                    getListView().setItemChecked(0, false);
                }
            } else {
                getListView().setItemChecked(position, true);
            }
        } catch (Exception e) {
        }

        mActivatedId = id;
        try {
            getListView().smoothScrollToPosition(position);
        } catch (Exception e) {
        }
    }
    
    /**
     * Switches between the list container and the progress container; each step is wrapped
     * separately, so a missing view or a failure in the base class does not stop the other steps.
     */
    public void setListShown(boolean shown) {
        try {
            listContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
        }
        try {
            progressContainer.setVisibility(shown ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
        }
        try {
            super.setListShown(shown);
        } catch (Exception e) {
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Queries every column of the history provider, ordered by the added column descending, so
        // the newest entry is row 0.
        CursorLoader loader = new CursorLoader(
                getActivity(), 
                HistoryProvider.CONTENT_URI, 
                null, 
                null, null, 
                "added DESC");

        return loader;
    }
        
    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
        // The adapter takes the new cursor; swapCursor does not close the old cursor, whose
        // lifetime the loader manages.
        adapter.swapCursor(cursor);
        
        setListShown(true);
        mCallbacks.onListLoaded();
        
        if (getListView().getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
            // select the wanted item, or the first one if it is not found
            if ((cursor.getCount() > 0)) {
                cursor.moveToFirst();
                final int idx = cursor.getColumnIndex("_id");
                if (mActivatedId >= 0) {
                    do {
                        if (cursor.getLong(idx) == mActivatedId) break;
                        cursor.moveToNext();
                    } while (!cursor.isAfterLast());
                    if (cursor.isAfterLast()) {
                        cursor.moveToFirst();
                    }
                }
                final long _id = cursor.getLong(idx);
                final int _pos = cursor.getPosition();                

                // Posted so that activation and the selection callback run on a later message,
                // after onLoadFinished returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setActivatedPosition(_pos, _id);
                        mCallbacks.onItemSelected(_pos, String.valueOf(_id));
                    }
                });
            }
        }
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is releasing and shows the
        // progress view.
        adapter.swapCursor(null);
        setListShown(false);
    }

    /**
     * Returns the _id at position, or null when there is no adapter, no cursor, or the position is
     * out of range; the cursor position is restored in finally because the adapter shares this
     * cursor.
     */
    public Long getIdFromPosition(int position) {
        if (adapter != null) {
            Cursor c = adapter.getCursor();
            if (c != null) {
                int oldPosition = c.getPosition();
                try {
                    if (c.moveToPosition(position)) {
                        return c.getLong(c.getColumnIndex("_id"));
                    }
                } finally {
                    c.moveToPosition(oldPosition);
                }
            }
        }
        return null;
    }
    
    /**
     * Scans rows in order for one whose _id equals id and returns its position, or null if none
     * matches; the cursor position is restored as in getIdFromPosition.
     */
    public Integer getPositionFromId(long id) {
        if (adapter != null) {
            Cursor c = adapter.getCursor();
            if (c != null) {
                int oldPosition = c.getPosition();
                try {
                    int idx = c.getColumnIndex("_id");
                    if (c.moveToFirst()) {
                        while (!c.isAfterLast()) {
                            if (c.getLong(idx) == id) {
                                return c.getPosition();
                            }
                            c.moveToNext();
                        }
                    }
                } finally {
                    c.moveToPosition(oldPosition);
                }
            }
        }
        return null;
    }
    
    /**
     * Sets the id to activate on the next load; value must be decimal text, otherwise
     * Long.parseLong throws NumberFormatException.
     */
    public void setWantedId(String value) {
        mActivatedId = Long.parseLong(value, 10);
    }
    
    /**
     * Activates the item at the given position, unless it is already the
     * activated one.
     */
    public void setActivatedPosition(int position) {
        Long id = getIdFromPosition(position);
        // Does nothing when position is out of range or already holds the activated id.
        if ((id != null) && (id != mActivatedId)) setActivatedPosition(position, id);
    }
    
    /**
     * Only records the id and leaves the list unchanged; in single-choice mode, the next load
     * activates that record or, if it is gone, the first row.
     */
    public void setActivatedIdForDeletion(long id) {
        mActivatedId = id;
    }
    
    public int getCount() {
        // Returns 0 until onCreate has created the adapter.
        return (adapter == null) ? 0 : adapter.getCount();
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
        // A change deferred while stopped is reported once, posted so it runs after onStart
        // returns.
        if (contentChanged) {
            contentChanged = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mCallbacks.onContentChanged();
                }
            });
        }
    }

    @Override
    public void onStop() {
        // Cleared before super.onStop, so changes that arrive from this point on are deferred.
        active = false;
        super.onStop();
    }
    
}
