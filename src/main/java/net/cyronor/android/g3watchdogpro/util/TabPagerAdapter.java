package net.cyronor.android.g3watchdogpro.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;

/**
 * This helper class helps with the implementation of an action bar that uses a tab navigation mode
 * and where each tab maps to a ViewPager page (i.e. fragment).
 */
public final class TabPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener{

	protected FragmentActivity activity;
	protected ViewPager viewPager;
	protected ActionBar actionBar;
	protected ArrayList tabInfos = new ArrayList();

	/**
	 * Registers itself as both the pager's adapter and its page-change listener, so swiping a page
	 * and picking a tab keep each other in step.
	 */
	public TabPagerAdapter(FragmentActivity activity, ActionBar actionBar, ViewPager viewPager) {
		super(activity.getSupportFragmentManager());
		this.activity = activity;
		this.actionBar = actionBar;
		this.viewPager = viewPager;
		viewPager.setAdapter(this);
		viewPager.setOnPageChangeListener(this);
	}
	
	public void addTab(ActionBar.Tab tab, Class clazz, Bundle args) {
		TabInfo tabInfo = new TabInfo(clazz, args);
		// The tag is the TabInfo instance itself; onTabSelected finds the page by identity on this
		// tag, so it must not be replaced.
		tab.setTag(tabInfo);
		tab.setTabListener(this);
		// Listed before the tab reaches the action bar, so a selection callback fired by addTab
		// can already find its page.
		tabInfos.add(tabInfo);
		actionBar.addTab(tab);
		notifyDataSetChanged();
	}
	
	//-- FragmentPagerAdapter methods
	
	@Override
	public final int getCount() {
		return tabInfos.size();
	}

	@Override
	public final Fragment getItem(int position) {
		TabInfo tabInfo = (TabInfo)tabInfos.get(position);
		// Builds a new fragment on each call; FragmentPagerAdapter calls this only when it holds
		// no fragment for that position.
		return Fragment.instantiate(activity, tabInfo.clazz.getName(), tabInfo.args);		
	}
	
	//-- ViewPager.OnPageChangeListener
	
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// This method is called when the user goes through a transient scroll of a page ("rubber-band" effect)
	}
	@Override
	public final void onPageSelected(int position) {
		// This method is called when the user turns the page, i.e. when the scrolling end and the new page
		// is fully apparent.
		actionBar.setSelectedNavigationItem(position);
		// Rebuilds the options menu so it can reflect the page now shown.
		activity.supportInvalidateOptionsMenu();
	}
	@Override
	public final void onPageScrollStateChanged(int state) {
	}
	
	//-- ActionBar.TabListener
	
	@Override
	public final void onTabSelected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction fragmentTransaction) {
		Object o = tab.getTag();
		for (int i = 0; i < tabInfos.size(); ++i) {
			// Reference comparison against the tag set in addTab; a tab whose tag matches no entry
			// leaves the pager where it is.
			if (tabInfos.get(i) == o) {
				viewPager.setCurrentItem(i);
				break;
			}
		}
	}
	@Override
	public final void onTabUnselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction fragmentTransaction) {
	}
	@Override
	public final void onTabReselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction fragmentTransaction) {
	}
	
}
