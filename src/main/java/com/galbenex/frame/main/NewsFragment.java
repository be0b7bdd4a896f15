/*
 * Shows three news pages in a ViewPager led by a RadioGroup tab strip and keeps the two in step
 * both ways. onCreateView only inflates the layout; onActivityCreated then looks up the views,
 * sets a child-fragment adapter and installs both listeners. Tapping a tab logs a Umeng event and
 * moves the pager, and a swipe checks the matching tab.
 */
package com.galbenex.frame.main;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.galbenex.finance.R;
import com.galbenex.frame.base.BaseFragment;
import com.galbenex.frame.navi.BtmNaviSwitchAdapter;
import com.umeng.analytics.MobclickAgent;

public class NewsFragment extends BaseFragment {
	// 界面控件
	private RadioGroup mSwitcher;
	private ViewPager mNewsVp;
	private View view;
	// 页面逻辑相关
	private BtmNaviSwitchAdapter bsaAdapter;
	/**
	 * Pager positions that both listeners map tab ids to and from.
	 */
	private final int CB_INDEX_HP = 0, CB_INDEX_LV = 1,
			CB_INDEX_VP = 2;
	// 切换监听
	private RadioGroup.OnCheckedChangeListener mCheckedChgListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// An unmatched checked id, such as -1 after the check is cleared, leaves cur at the
			// first page.
			int cur = CB_INDEX_HP;
			switch (checkedId) {
			case R.id.navi_switcher_item_hp:
				cur = CB_INDEX_HP;
				MobclickAgent.onEvent(getActivity(), "焦点");
				break;
			case R.id.navi_switcher_item_lv:
				cur = CB_INDEX_LV;
				MobclickAgent.onEvent(getActivity(), "观点");
				break;
			case R.id.navi_switcher_item_vp:
				cur = CB_INDEX_VP;
				MobclickAgent.onEvent(getActivity(), "延伸");
				break;
			}
			// Moves the pager only when it is on another page, so a tab checked from
			// onPageSelected stops here.
			if (mNewsVp.getCurrentItem() != cur)
				mNewsVp.setCurrentItem(cur);
		}
	};
	// 切换页面
	private ViewPager.OnPageChangeListener mPageChgListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		@Override
		public void onPageSelected(int position) {
			// Checking a tab here fires mCheckedChgListener, which logs that tab's event and then
			// finds the pager already on the page, so swipes are logged too.
			int vpItem = mNewsVp.getCurrentItem();
			switch (vpItem) {
			case CB_INDEX_HP:
				mSwitcher.check(R.id.navi_switcher_item_hp);
				break;
			case CB_INDEX_LV:
				mSwitcher.check(R.id.navi_switcher_item_lv);
				break;
			case CB_INDEX_VP:
				mSwitcher.check(R.id.navi_switcher_item_vp);
				break;
			}
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept so getViews can find children once onActivityCreated runs.
		view = inflater.inflate(R.layout.main_frg_home, container, false);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getViews();
		MobclickAgent.setDebugMode(true);  
		MobclickAgent.openActivityDurationTrack(false);
	}
	/**
	 * 获取控件
	 */
	private void getViews() {
		mSwitcher = (RadioGroup) view.findViewById(R.id.navi_switcher);
		mSwitcher.setOnCheckedChangeListener(mCheckedChgListener);
		mNewsVp = (ViewPager) view.findViewById(R.id.navi_view_pager);
		// Made once per fragment and reused if the view is rebuilt; the child fragment manager
		// nests the pages inside this fragment.
		if (bsaAdapter == null)
			bsaAdapter = new BtmNaviSwitchAdapter(getChildFragmentManager());
		mNewsVp.setAdapter(bsaAdapter);
		mNewsVp.setOnPageChangeListener(mPageChgListener);
		// A limit of 3 keeps all three pages alive, so switching tabs never rebuilds them.
		mNewsVp.setOffscreenPageLimit(3);
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("News"); // 手动统计页面
		MobclickAgent.onResume(getActivity()); // 友盟统计
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("News");
		// 手动统计页面
		MobclickAgent.onPause(getActivity());
	}
}
