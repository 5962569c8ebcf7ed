package anim;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.introanim.MainActivity;

/**
 * One page of the intro: shows its layout and, while the page is the selected one, brings the
 * layout's views in one after another. Texts with #hashtags# are shown highlighted.
 */
public class AnimationFragment extends Fragment
{
	public static final String	KEY_LAYOUT		= "layoutId";
	public static final String	KEY_ANIM_TYPE	= "animType";

	public int		layoutId	= 0;
	public int		animType	= 0;			// 0 = intro, otherwise the shorter what's new
	public View		rootView	= null;
	public boolean	running		= false;

	public void setLayout(int layoutId, int animType)
	{
		this.layoutId = layoutId;
		this.animType = animType;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && layoutId == 0)
		{
			layoutId = savedInstanceState.getInt(KEY_LAYOUT, 0);
			animType = savedInstanceState.getInt(KEY_ANIM_TYPE, 0);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_LAYOUT, layoutId);
		outState.putInt(KEY_ANIM_TYPE, animType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(layoutId, container, false);
		highlightTexts(rootView);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// a start asked for before the view existed runs now
		if (running)
			startAnimation();
	}

	@Override
	public void onDestroyView()
	{
		stopAnimation();
		rootView = null;
		super.onDestroyView();
	}

	/**
	 * The page's views fade in and rise into place one after another. Until the view exists, the
	 * start is kept for onViewCreated.
	 */
	public void startAnimation()
	{
		running = true;
		if (rootView == null)
			return;
		try
		{
			long duration = (animType == 0 ? 600 : 300);
			float density = rootView.getResources().getDisplayMetrics().density;
			View[] views = getAnimatedViews();
			for (int i = 0; i < views.length; i++)
			{
				View v = views[i];
				v.animate().cancel();
				v.setAlpha(0f);
				v.setTranslationY(40 * density);
				v.animate().alpha(1f).translationY(0f).setDuration(duration).setStartDelay(i * duration / 2).start();
			}
		}
		catch (Throwable t)
		{
			AppUtils.logError(t);
		}
	}

	/**
	 * Ends a running animation and leaves the views in place, so the page shows whole while it is
	 * swiped.
	 */
	public void stopAnimation()
	{
		running = false;
		if (rootView == null)
			return;
		try
		{
			for (View v : getAnimatedViews())
			{
				v.animate().cancel();
				v.setAlpha(1f);
				v.setTranslationY(0f);
			}
		}
		catch (Throwable t)
		{
			AppUtils.logError(t);
		}
	}

	/**
	 * The children of the layout's root, or the root itself when it has none.
	 */
	public View[] getAnimatedViews()
	{
		if (!(rootView instanceof ViewGroup) || ((ViewGroup) rootView).getChildCount() == 0)
			return new View[] { rootView };
		ViewGroup group = (ViewGroup) rootView;
		View[] views = new View[group.getChildCount()];
		for (int i = 0; i < views.length; i++)
			views[i] = group.getChildAt(i);
		return views;
	}

	public void highlightTexts(View view)
	{
		if (view instanceof TextView)
		{
			TextView textView = (TextView) view;
			String text = textView.getText().toString();
			if (text.contains("#"))
			{
				SpannableStringBuilder highlighted = MainActivity.highlightHashtags(text);
				if (highlighted != null)
					textView.setText(highlighted);
			}
		}
		else if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				highlightTexts(group.getChildAt(i));
		}
	}
}
