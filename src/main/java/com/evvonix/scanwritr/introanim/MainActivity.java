/*
 * Runs an intro pager with three animation pages when the intent's animType extra is 0 and two
 * pages otherwise. onCreate creates or restores the page fragments, gives each one its layout,
 * sets pageCount, then wires the buttons, adapter and page listener. On each page change the
 * listener records the page, tints the indicator circles, runs only the selected page's animation
 * and shows the Next button or, on the last page, the close button. highlightHashtags is a
 * separate static helper that styles #-delimited text.
 */
package com.evvonix.scanwritr.introanim;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import anim.AnimationFragment;
import com.evvonix.scanwritr.AppUtils;
import androidx.core.content.ContextCompat;
import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutRes;

public class MainActivity extends FragmentActivity
{
	public static final String	EXTRA_ANIMATION_TYPE	= "ANIMTYPE";
		
	public int		pageCount			= 3;
	public int		animType			= 1;			// 0 = three pages, otherwise two pages
	public int		currentPage			= 0;
	
	public int		selectedTint		= 0;
	public int		unselectedTint		= 0;

	public ViewPager viewPager;
	public Button	  nextButton, thankYouButton;
	public AnimationFragment	animFragment1, animFragment2, animFragment3;
	public AppCompatImageView[] pageCircles = new AppCompatImageView[3];
	
	public IntroPagerAdapter	pagerAdapter;

	// === CLICK EVENTS

	public View.OnClickListener nextClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				// The page listener hides this button on the last page, so the step to currPage +
				// 1 normally stays within the pages.
				int currPage = currentPage;
				if (currPage < pageCount)
					viewPager.setCurrentItem(currPage + 1, true);
			}
			catch (Throwable t)
			{
				AppUtils.logError(t);
			}
		}
	};

	public View.OnClickListener closeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				finish();
			}
			catch (Throwable t)
			{
				AppUtils.logError(t);
			}
		}
	};

	// === METHODS

	/**
	 * Read the animType from our calling intents extras, if present
	 * 
	 */
	public final void readAnimType()
	{
		try
		{
			Intent activityIntent = getIntent();

			if (activityIntent == null)
				return;

			// If the extra is missing, the current value (1, two pages) is kept.
			this.animType = activityIntent.getIntExtra(EXTRA_ANIMATION_TYPE, this.animType);
		}
		catch (Throwable t)
		{
			AppUtils.logError(t);
		}
	}

	// === PAGE PAGE CHANGE EVENTS

	public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{
		public int	lastSelected	= 0;

		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageSelected(int position)
		{
			try
			{
				// Stored so the Next button knows which page to advance from.
				currentPage = position;

				int selectedCircle = position;
				// All three circles are tinted, even the third one that is hidden in two-page
				// mode.
				for (int i = 0; i < pageCircles.length; i++)
					pageCircles[i].setColorFilter((i == selectedCircle ? selectedTint : unselectedTint));

				// Each fragment starts only when its own index is selected and lies within
				// pageCount; otherwise it stops, so at most one animation runs at a time.
				if (animFragment1 != null)
				{
					if (position == 0 && position < pageCount && animFragment1 != null)
						animFragment1.startAnimation();
					else
						animFragment1.stopAnimation();
				}

				if (animFragment2 != null)
				{
					if (position == 1 && position < pageCount && animFragment2 != null)
						animFragment2.startAnimation();
					else
						animFragment2.stopAnimation();
				}

				if (animFragment3 != null)
				{
					if (position == 2 && position < pageCount)
						animFragment3.startAnimation();
					else
						animFragment3.stopAnimation();
				}

				// For example, with pageCount 2, position 1 is the last page, so Next is hidden
				// and the close button appears.
				if (position < pageCount - 1)
				{
					nextButton.setVisibility(View.VISIBLE);
					thankYouButton.setVisibility(View.GONE);
				}
				else
				{
					nextButton.setVisibility(View.GONE);
					thankYouButton.setVisibility(View.VISIBLE);
				}
			}
			catch (Throwable t)
			{
				AppUtils.logError(t);
			}
		}
	};

	// === NAVIGATION EVENTS
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			readAnimType();

			// On recreation, fragments come back under the keys written in onSaveInstanceState.
			// The third is saved only when it was attached, so it may be missing and must be
			// created again.
			if (savedInstanceState != null) // in case of orientation change
			{
				animFragment1 = (AnimationFragment) getSupportFragmentManager().getFragment(savedInstanceState, "mAnim1");
				animFragment2 = (AnimationFragment) getSupportFragmentManager().getFragment(savedInstanceState, "mAnim2");
				if (animType == 0)
					animFragment3 = (AnimationFragment) getSupportFragmentManager().getFragment(savedInstanceState, "mAnim3");
				if (animType == 0 && animFragment3 == null)
					animFragment3 = new AnimationFragment();
			}

			else
			{
				animFragment1 = new AnimationFragment();
				animFragment2 = new AnimationFragment();
				if (animType == 0)
					animFragment3 = new AnimationFragment();
			}
			
			// Layouts are set on restored fragments too. pageCount is set here, before the adapter
			// is attached, because getCount reads it.
			if (animType == 0)
			{
				animFragment1.setLayout(LayoutRes.anim_layout_1,animType);
				animFragment2.setLayout(LayoutRes.anim_layout_2,animType);
				animFragment3.setLayout(LayoutRes.anim_layout_3,animType);
				pageCount = 3;
			}
			else
			{
				// In two-page mode the first page reuses the third layout of the three-page set.
				animFragment1.setLayout(LayoutRes.anim_layout_3,animType);
				animFragment2.setLayout(LayoutRes.anim_layout_welcome_2,animType);
				pageCount = 2;
			}
				
			setContentView(LayoutRes.activity_intro_anim_main);
			
			nextButton = (Button) findViewById(IdRes.btnGoNext);
			nextButton.setOnClickListener(nextClickListener);

			thankYouButton = (Button) findViewById(IdRes.btnThankYou);
			thankYouButton.setOnClickListener(closeClickListener);
			
			pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());	
			viewPager = (ViewPager) findViewById(IdRes.introAnimPager);
			viewPager.addOnPageChangeListener(pageChangeListener);
			viewPager.setAdapter(pagerAdapter);

			pageCircles[0] = (AppCompatImageView) findViewById(IdRes.page1Circle);
			pageCircles[1] = (AppCompatImageView) findViewById(IdRes.page2Circle);
			pageCircles[2] = (AppCompatImageView) findViewById(IdRes.page3Circle);
			// In two-page mode only the first two indicator circles stay visible.
			pageCircles[2].setVisibility((animType == 0 ? View.VISIBLE : View.GONE));

			selectedTint = ContextCompat.getColor (this, ColorRes.generalTint);
			unselectedTint = ContextCompat.getColor (this, ColorRes.lightBlackNoAlpha);
						
			AppUtils.putStringAppPref("show_introduction", "no");
			AppUtils.putStringAppPref("show_whatsnew", "no");

		}
		catch (Throwable t)
		{
			AppUtils.logError(t);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		try
		{
			// Only the first page restarts its animation here. On other pages, animations are
			// started only by page selection.
			if (viewPager.getCurrentItem() == 0)
			{
				animFragment1.startAnimation();
				animFragment2.stopAnimation();
				if (animType == 0)
					animFragment3.stopAnimation();
			}
		}
		catch (Throwable t)
		{
			AppUtils.logError(t);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		try
		{
			super.onSaveInstanceState(savedInstanceState);
			
			getSupportFragmentManager().putFragment(savedInstanceState, "mAnim1", animFragment1);
			getSupportFragmentManager().putFragment(savedInstanceState, "mAnim2", animFragment2);
			// putFragment needs a fragment that belongs to a FragmentManager, so an unattached
			// third fragment is skipped.
			if (animType == 0 && animFragment3.getFragmentManager() != null)
				getSupportFragmentManager().putFragment(savedInstanceState, "mAnim3", animFragment3);
		}
		catch (Throwable t)
		{
			// If saving state fails, the activity is closed rather than left to be rebuilt from
			// partial state.
			AppUtils.logError(t);

			try
			{
				finish();
			}
			catch (Throwable t2)
			{
				AppUtils.logError(t2);
			}
		}
	}

	// === ADAPTER

	public class IntroPagerAdapter extends FragmentPagerAdapter
	{
		// page count
		@Override
		public int getCount()
		{
			// Read at call time, so the count follows the pageCount that onCreate chose.
			return pageCount;
		}

		public IntroPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		// fragment shown at the given page
		@Override
		public Fragment getItem(int index)
		{
			try
			{
				switch (index)
				{
				case 0:
					return animFragment1;

				case 1:
					return animFragment2;

				case 2:
					return animFragment3;
				}
			}
			catch (Throwable t)
			{
				AppUtils.logError(t);
			}

			// Returned for any index other than 0, 1 or 2, or after an exception.
			return animFragment1;
		}
	}

	// === UTILITITY

	/**
	 * Make hashtags within text spannable
	 * 
	 * @param stringWithHashtags
	 * @return
	 */
	public static SpannableStringBuilder highlightHashtags(String stringWithHashtags)
	{
		try
		{
			SpannableStringBuilder spannable = new SpannableStringBuilder();
			
			// Text without '#' is returned with no styling.
			if (!stringWithHashtags.contains("#")) // no hash tags to highlight
			{
				spannable.append(stringWithHashtags.replace("#", ""));
				return spannable;
			}
			
			int alpha = 100;
			int mediumYellowColor = Color.argb(alpha, 255, 255, 0);
			// Splitting on '#' turns every second part into hashtag content. For example, "Try
			// #scan# now" gives "Try ", "scan" and " now", and only "scan" is highlighted.
			// Trailing empty parts are dropped by String.split.
			String[] stringsWithHashtags = stringWithHashtags.split("#");
			boolean lastPartWasHighlighted = false;

			int charPosition = 0;
			for (int i = 0; i < stringsWithHashtags.length; i++)
			{
				// Highlighted parts get a space on each side. Both spans cover the padded length,
				// so " scan " spans 4 to 10 in the example.
				if (lastPartWasHighlighted == true)
				{
					// pad highlighted parts with spaces
					stringsWithHashtags[i] = " " + stringsWithHashtags[i] + " ";
					
					spannable.append(stringsWithHashtags[i]);
					spannable.setSpan(new BackgroundColorSpan(mediumYellowColor), charPosition, charPosition + stringsWithHashtags[i].length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(new StyleSpan(Typeface.BOLD), charPosition, charPosition + stringsWithHashtags[i].length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else
					spannable.append(stringsWithHashtags[i]);

				// Highlighting alternates between parts, and charPosition advances by each
				// appended part's length so that span offsets match the builder's contents.
				lastPartWasHighlighted = !lastPartWasHighlighted;
				charPosition += stringsWithHashtags[i].length();
			}

			return spannable;
		}
		catch (Throwable t)
		{
			AppUtils.logError(t);
		}

		// Null is returned only when an exception was caught, for example a null input.
		return null;
	}

}
