/*
 * A ListView with a "load more" footer that the user can pull up or tap. While the last row is
 * visible, moving a finger up stretches the footer. Releasing after more than 60dp of pull starts
 * a load through OnRefreshListener. mCurPullUpState tracks the states -1 none, 0 idle, 1 armed and
 * 2 loading. The refreshing flag blocks further loads until onRefreshComplete resets both. The
 * footer only exists if the network was up at construction.
 */
package com.calterio.roadbook.tv.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calterio.roadbook.tv.R;
import com.calterio.roadbook.tv.global.RoadBookConfig;
import com.calterio.roadbook.tv.util.helper.NetStatusHelper;

public class RoadBookListView extends ListView implements
		AbsListView.OnScrollListener, View.OnClickListener {
	private static final String TAG = "listview";

	/**
	 * Starts at -1 so the first updatePullUpState call, whatever its state, is applied.
	 */
	private int mCurPullUpState = -1;
	private boolean mPullUp;
	private float mPullUpY;
	private float mStartY;
	private int mFooterHeight;
	private int mItemIndex;

	private LinearLayout mFooter;
	private ProgressBar mFooterProgress;
	private TextView mFooterText;
	private Context context;
	private boolean loadMoreDisabled = false;
	public boolean isLoadMoreDisabled() {

		return loadMoreDisabled;
	}
	/**
	 * true removes the footer, and false puts it back. The footer-count checks stop it being
	 * removed twice or added twice; a list made without a network has no footer to put back.
	 */
	public void setLoadMoreDisabled(boolean loadMoreDisabled) {
		this.loadMoreDisabled = loadMoreDisabled;
		if(loadMoreDisabled&&this.getFooterViewsCount()>0){
			this.removeFooterView(mFooter);
		}else if(!loadMoreDisabled&&this.getFooterViewsCount()==0&&mFooter!=null){
			this.addFooterView(mFooter);
		}
	}
	public RoadBookListView(Context context) {
		super(context);
		this.context = context;
		init(context);
	}
	public RoadBookListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context);
	}
	private void addFooter(Context context) {
		mFooter = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.roadbook_list_footer, null);
		mFooterProgress = (ProgressBar) mFooter.findViewById(R.id.footer_progress);
		mFooterText = (TextView) mFooter.findViewById(R.id.footer_text);
		mFooter.setOnClickListener(this);
		addFooterView(mFooter);
	}
	private void init(Context context) {
		// the "load more" footer is only added when a network is available
		if ( NetStatusHelper.checkNetwork(context)) {
			addFooter(context);
		}
	}

	private OnRefreshListener refreshListener;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mItemIndex = getLastVisiblePosition();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Pull handling runs only when the network is up and loading more is enabled; scrolling
		// still goes to the ListView in both cases.
		if ( NetStatusHelper.checkNetwork(context) && !loadMoreDisabled) {
		
			
			switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:

				// A pull starts only once the last item is visible and the footer's bottom is
				// within the list. The start Y and the 60dp base height are recorded, and the
				// gesture is not resized on this event.
				if (!mPullUp && getLastVisiblePosition() == (getCount() - 1) && mFooter != null
						&& (mFooter.getBottom() <= getBottom() ) ) {
					mPullUpY = ev.getY();
					mPullUp = true;
					mFooterHeight = (int) (RoadBookConfig.DENSITY * 60);
					break;
				}

				if (mPullUp && mCurPullUpState != 2) {
					// pos is how far the finger has moved up. For example, with DENSITY 2 the base
					// height is 120px; moving from y=500 to y=350 gives pos 150, which exceeds
					// 120, so the state becomes 1 and the footer is 270px tall.
					int pos = -(int) (ev.getY() - mPullUpY);
					
					if (pos >= 0) {
						mFooter.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, mFooterHeight + pos));
						if (pos > RoadBookConfig.DENSITY * 60) {
							updatePullUpState(1);
						} else {
							updatePullUpState(0);
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:

				// Releasing while armed (state 1) starts the load. Any other state except loading
				// snaps the footer back to its base height.
				if (mPullUp) {
					mPullUp = false;
					if (mCurPullUpState == 1) {
						updatePullUpState(2);
					} else if (mCurPullUpState != 2) {
						mFooter.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, mFooterHeight));
					}
				}
				break;
			default:
				break;
			}
			return super.onTouchEvent(ev);
		}
		return super.onTouchEvent(ev);
	}
	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}
	private boolean refreshing = false;
	private void onRefresh() {
		
		// Repeated pulls or taps are ignored until onRefreshComplete clears the flag, so the
		// listener fires once per load.
		if (!refreshing) {
			refreshing = true;
			mFooterText.setText("正在加载...");
			mFooterProgress.setVisibility(View.VISIBLE);
			// A click can come before any pull has set the footer's height.
			mFooterHeight = (int) (RoadBookConfig.DENSITY * 60);
			mFooter.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, mFooterHeight));
			if (refreshListener != null) {
				refreshListener.onRefresh();
			}
		}
	}

	private void updatePullUpState(int state) {

		// A repeated state is ignored, so text and layout are set only on transitions. State 1
		// changes no views and is only recorded.
		if (state != mCurPullUpState) {

			switch (state) {
			case 0:
				
				mFooterText.setText("点击加载更多");
				mFooterProgress.setVisibility(View.GONE);
				break;
			case 2:
				
				mFooterText.setText("正在加载...");
				mFooterProgress.setVisibility(View.VISIBLE);
				mFooter.setLayoutParams(new AbsListView.LayoutParams(
						LayoutParams.FILL_PARENT, mFooterHeight));
				// Moving to state 2 sets mCurPullUpState to 2, which stops further footer resizing
				// until onRefreshComplete sets it back to 0.
				onRefresh();
				break;
			default:
				break;
			}

			mCurPullUpState = state;
		}
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * The listener's owner must call this when its load ends; otherwise refreshing stays true and
	 * the footer cannot load again.
	 */
	public void onRefreshComplete() {
	
		mFooterProgress.setVisibility(View.GONE);
		mFooterText.setText("点击加载更多");
		mCurPullUpState = 0;
		refreshing = false;
	}
	@Override
	public void onClick(View arg0) {
		try {
			onRefresh();
		} catch (Exception e) {
		}
		
	}
}
