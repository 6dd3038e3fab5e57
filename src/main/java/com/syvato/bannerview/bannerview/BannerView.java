/*
 * Looping image carousel: a ViewPager whose pages wrap the real items between a copy of the last
 * item in front and a copy of the first at the end, with a row of dot indicators below. Pages come
 * either from a BannerViewAdapter through setAdapter or from image URLs loaded by Universal Image
 * Loader through setBannerList, and both build the same page list and page listener. When
 * scrolling rests on a padding page, the pager jumps without animation to the matching real page,
 * so swiping seems endless. For auto-play, a Timer task posts to a Handler every 5 seconds, and
 * the Handler moves to the page index held in what.
 */
package com.syvato.bannerview.bannerview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import evsavan.youmeng.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Banner view
 *
 */
public class BannerView extends LinearLayout {

	private BannerViewAdapter adapter;
	public ViewPager viewPager;
	private ViewGroup viewGroup;
	private OnItemClickListener listener;

	/**
	 * Copy of the URLs last given to setBannerList; setAdapter only clears it.
	 */
	private ArrayList<String> picArrayList = new ArrayList<String>();
	/**
	 * Pages in pager order: index 0 copies the last item, 1..n are the real items, and n+1 copies
	 * the first.
	 */
	private ArrayList<View> imageViewArrayList = new ArrayList<View>();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * One dot per real item; dot i is lit when pager page i+1 is selected.
	 */
	private ArrayList<ImageView> imageViewIcons = new ArrayList<ImageView>();
	/**
	 * Page the next auto-play tick moves to, set to the selected page plus one in onPageSelected.
	 */
	private AtomicInteger what = new AtomicInteger(1);
	public BannerAdapter pagerAdapter;
	/**
	 * bannerStartPlay does nothing while this is null, that is, between detach and reattach.
	 */
	private Timer bannerTimer;
	Context context;
	LayoutInflater inflater;
	DisplayImageOptions options;
	private BannerTimerTask bannerTimerTask;

	public BannerView(Context context) {
		super(context);
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_banner, this);
		initView();
		bannerTimer = new Timer();
	}

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_banner, this);
		initView();
		bannerTimer = new Timer();
	}

	private void initView() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewGroup = (ViewGroup) findViewById(R.id.viewGroup);
	}

	/**
	 * With a count of 0 it returns right after clearing picArrayList, leaving the earlier pages
	 * and dots in place. With a count of 3 the pages are item 2, items 0, 1, 2, then item 0: five
	 * pages.
	 */
	public void setAdapter(final BannerViewAdapter adapter) {
		this.adapter = adapter;

		picArrayList.clear();

		if (adapter.getCount() <= 0) {
			return;
		}

		imageViewArrayList.clear();
		// The front padding page comes from an extra getView call for the last index; its click
		// shows a toast instead of calling the listener.
		View imageView = adapter.getView(adapter.getCount() - 1);
		ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(imageParams);
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(context, "第-1图", Toast.LENGTH_SHORT).show();
			}
		});
		imageViewArrayList.add(imageView);

		for (int i = 0; i < adapter.getCount(); i++) {
			// The 0-based item index is captured, so the listener gets the real position and not
			// the pager position.
			final int j = i;
			final View view = adapter.getView(i);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			view.setLayoutParams(layoutParams);
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(listener != null) {
						listener.onClicked(view, j);
					}
				}
			});
			imageViewArrayList.add(view);
		}

		imageView = adapter.getView(0);
		imageParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(imageParams);
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(context, "第0图", Toast.LENGTH_SHORT).show();
			}
		});
		imageViewArrayList.add(imageView);

		pagerAdapter = new BannerAdapter(context, imageViewArrayList);
		viewPager.setAdapter(pagerAdapter);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int item) {
				// Stores item+1: selecting page 2 sets what to 3, so the next tick moves on one
				// page.
				what.getAndSet(item);
				what.incrementAndGet();

				for (int i = 0; i < adapter.getCount(); i++) {

					// Pager page item maps to dot item-1, so on padding page 0 or n+1 no dot
					// matches and all are off until the jump.
					if (i + 1 == item)
						imageViewIcons.get(i).setImageResource(R.drawable.doton);
					else
						imageViewIcons.get(i).setImageResource(R.drawable.dotoff);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// The jump waits until the offset is 0, when the pager rests on the page. With
				// n=3, resting on page 0 jumps to page 3 and resting on page 4 jumps to page 1;
				// passing false skips the animation, so the swap can't be seen.
				if (position < 1 && positionOffsetPixels == 0) {
					viewPager.setCurrentItem(adapter.getCount(), false);
				} else if (position > adapter.getCount() && positionOffsetPixels == 0) {
					viewPager.setCurrentItem(1, false);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		imageViewIcons.clear();
		viewGroup.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			ImageView imageIcon = new ImageView(context);
			LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = 5;
			layoutParams.rightMargin = 5;
			imageIcon.setLayoutParams(layoutParams);
			if (i == 0)
				imageIcon.setImageResource(R.drawable.doton);
			else
				imageIcon.setImageResource(R.drawable.dotoff);
			imageViewIcons.add(imageIcon);
			viewGroup.addView(imageViewIcons.get(i));
		}

		// Page 1 is the first real item, which matches dot 0 lit above.
		viewPager.setCurrentItem(1);
	}

	public void setBannerList(final ArrayList<String> picStringList) {
		picArrayList.clear();
		picArrayList.addAll(picStringList);


		// No placeholder images for loading, an empty URI or a failure; images are cached in
		// memory and on disk.
		options = new DisplayImageOptions.Builder().showImageOnLoading(null)
				.showImageForEmptyUri(null).showImageOnFail(null)
				.cacheInMemory(true).cacheOnDisc(true)
				.build();

		// An empty list leaves the previous pages and dots as they were.
		if (picArrayList.size() > 0) {

			imageViewArrayList.clear();
			ImageView imageView = new ImageView(context);
			ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			imageView.setLayoutParams(imageParams);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The front padding page loads the last URL, and the end padding page loads the first.
			imageLoader.displayImage(picStringList.get(picStringList.size() - 1), imageView,options);
			imageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Toast.makeText(context, "第-1图", Toast.LENGTH_SHORT).show();
				}
			});
			imageViewArrayList.add(imageView);

			for (int i = 0; i < picStringList.size(); i++) {
				final int j = i;
				final ImageView itemView = new ImageView(context);
				imageParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				itemView.setLayoutParams(imageParams);
				itemView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageLoader.displayImage(picStringList.get(j), itemView,options);
				itemView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(listener != null) {
							listener.onClicked(itemView, j);
						}
					}
				});
				imageViewArrayList.add(itemView);
			}

			imageView = new ImageView(context);
			imageParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			imageView.setLayoutParams(imageParams);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageLoader.displayImage(picStringList.get(0), imageView,options);
			imageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Toast.makeText(context, "第0图", Toast.LENGTH_SHORT).show();
				}
			});
			imageViewArrayList.add(imageView);

			pagerAdapter = new BannerAdapter(context, imageViewArrayList);
			viewPager.setAdapter(pagerAdapter);

			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int item) {
					what.getAndSet(item);
					what.incrementAndGet();

					// This listener reads the caller's picStringList, not the copy in
					// picArrayList, so the dot loop and wrap bounds follow that list's size.
					for (int i = 0; i < picStringList.size(); i++) {

						if (i + 1 == item)
							imageViewIcons.get(i).setImageResource(R.drawable.doton);
						else
							imageViewIcons.get(i).setImageResource(R.drawable.dotoff);
					}
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					if (position < 1 && positionOffsetPixels == 0) {
						viewPager.setCurrentItem(picStringList.size(), false);
					} else if (position > picStringList.size() && positionOffsetPixels == 0) {
						viewPager.setCurrentItem(1, false);
					}
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});

			imageViewIcons.clear();
			viewGroup.removeAllViews();
			for (int i = 0; i < picStringList.size(); i++) {
				ImageView imageIcon = new ImageView(context);
				LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.leftMargin = 5;
				layoutParams.rightMargin = 5;
				imageIcon.setLayoutParams(layoutParams);
				if (i == 0)
					imageIcon.setImageResource(R.drawable.doton);
				else
					imageIcon.setImageResource(R.drawable.dotoff);
				imageViewIcons.add(imageIcon);
				viewGroup.addView(imageViewIcons.get(i));
			}

			viewPager.setCurrentItem(1);
		}
	}

	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Uses the pager's default smooth scroll; moving onto page n+1 then sets off the wrap
			// jump in onPageScrolled.
			viewPager.setCurrentItem(what.get());
		}
	};

	public void bannerStartPlay() {

		if (bannerTimer != null) {
			// The running task is cancelled first so repeated calls don't stack ticks; the first
			// tick comes after 5000 ms, then one every 5000 ms.
			if (bannerTimerTask != null)
				bannerTimerTask.cancel();
			bannerTimerTask = new BannerTimerTask();
			bannerTimer.schedule(bannerTimerTask, 5000, 5000);
		}
	}

	/**
	 * The Timer itself stays alive, so play can be started again; it ends when the view leaves its
	 * window, and a new one is made should the view be attached again.
	 */
	public void bannerStopPlay() {

		if (bannerTimerTask != null) {
			bannerTimerTask.cancel();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Play is not resumed here; bannerStartPlay must be called again after reattaching.
		if (bannerTimer == null)
			bannerTimer = new Timer();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		bannerTimer.cancel();
		// A cancelled Timer throws IllegalStateException on schedule, so nulling it makes
		// bannerStartPlay skip it instead.
		bannerTimer = null;
	}

	class BannerTimerTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer thread, so it only posts a message; the handler touches the pager
			// on its own thread.
			handler.sendEmptyMessage(1);
		}
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Holds its own copy of the page list, so a later refill in the view leaves this adapter's
	 * pages as they were until the pager lets them go.
	 */
	static class BannerAdapter extends PagerAdapter {
		Context context;
		private ArrayList<View> imageViewArrayList;

		public BannerAdapter(Context c, ArrayList<View> arrayList) {
			context = c;
			imageViewArrayList = new ArrayList<View>(arrayList);
		}

		@Override
		public int getCount() {
			return imageViewArrayList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page view is its own key, since instantiateItem returns the view it adds.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(imageViewArrayList.get(position), 0);
			return imageViewArrayList.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes by position from this adapter's own list, the same view instantiateItem
			// added.
			container.removeView(imageViewArrayList.get(position));
		}
	}
}
