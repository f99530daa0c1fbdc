/*
 * Shows one history entry as a pager page: its title, its author and an image fetched through the
 * shared UIImageDownloader. The entry id comes from the fragment arguments or, failing that, from
 * saved state. It is looked up in the database in onCreate, and onSaveInstanceState writes it
 * back. The view is filled only once the hosting HistoryEntryListActivity reports ready. Each
 * download request also passes on the activity's one-shot shouldWait flag, so only the first
 * request made in that activity gets true.
 */
package eu.chainfire.firepaper.fivehundredpx;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.chainfire.firepaper.fivehundredpx.data.Database;

/**
 * A fragment representing a single History detail screen. This
 * fragment is contained in the pager of a {@link HistoryEntryListActivity}.
 */
public class HistoryEntryDetailFragment extends Fragment {
    public static final String ARG_ITEM_ID = "item_id";

    private Database.History mItem = null;
    private Handler handler = new Handler();
    private HistoryEntryListActivity activity = null;
    
    public HistoryEntryDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        
        activity = (HistoryEntryListActivity)getActivity();

        // Arguments take precedence over saved state. The id travels as a decimal string, for
        // example "42", which is parsed in base 10 to 42L.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            mItem = Database.History.getById(Database.Helper.getInstance(getActivity()), Long.valueOf(getArguments().getString(ARG_ITEM_ID), 10), null);
        } else if ((savedInstanceState != null) && savedInstanceState.containsKey(ARG_ITEM_ID)) {
            mItem = Database.History.getById(Database.Helper.getInstance(getActivity()), Long.valueOf(savedInstanceState.getString(ARG_ITEM_ID), 10), null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_historyentry_detail, container, false);

        if (mItem != null) {
            // Until the activity reports ready, the page stays as the bare inflated layout and no
            // download is started.
            if (activity.isReady()) {
                ((TextView) rootView.findViewById(R.id.detail_title)).setText(mItem.getTitle());
                ((TextView) rootView.findViewById(R.id.detail_author)).setText(mItem.getAuthor());
                
                Bitmap bmp = UIImageDownloader.getInstance().getHistory(getActivity(),
        				mItem,
        				4,
        				handler,
        				new UIImageDownloader.Callback() {
							@Override
							public void callback(Bitmap bitmap, Object tag) {
								// Any exception here is dropped, so a callback that arrives after
								// getActivity() has started returning null does not crash.
								try {
									rootView.findViewById(R.id.progressContainer).setVisibility(View.GONE);
									
									final ImageView iv = ((ImageView)rootView.findViewById(R.id.image));
									iv.setImageBitmap(bitmap);
									
									// kinda lame check, but it works
									if (iv.getVisibility() == View.INVISIBLE) {
										iv.setVisibility(View.VISIBLE);
										// Lollipop and later reveal the image as a circle that
										// grows from its centre to a radius of its full width.
										// Older releases fade it in over the platform's short
										// animation time.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
											// Centre in the view's own coordinates, for example
											// width 400 gives cx 200.
											final int cx = iv.getWidth() / 2;
											final int cy = iv.getHeight() / 2;
											ViewAnimationUtils.createCircularReveal(iv, cx, cy, 0, iv.getWidth()).start();
										} else {
											iv.setAlpha(0f);
											iv.animate().alpha(1f).setDuration(getActivity().getResources().getInteger(android.R.integer.config_shortAnimTime));
										}
									} else {
										// The view was already visible, so it is shown at full
										// opacity without animation.
										iv.setVisibility(View.VISIBLE);
										iv.setAlpha(1f);
									}
								} catch (Exception e) {
									// ignore
								}
							}        		
        				},
        				mItem.getTitle(),
        				activity.shouldWait()
				);
                // A null return hides the image, so the callback's INVISIBLE test later picks the
                // reveal animation.
                if (bmp == null) {
                	ImageView iv = ((ImageView)rootView.findViewById(R.id.image));
                	iv.setVisibility(View.INVISIBLE);
                }
            }
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Nothing is saved when no entry was loaded, so a recreated fragment without arguments
    	// stays empty.
    	if (mItem != null) {
    		outState.putString(ARG_ITEM_ID, String.valueOf(mItem.getId()));
    	}
        super.onSaveInstanceState(outState);
    }
    
    public Database.History getItem() {
    	return mItem;
    }
}
