package common.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

/**
 * Static view helpers: toasts, snackbars, drawn backgrounds and animations.
 */
public class ViewU {

	/** isLong chooses the long toast duration. */
	public static void toast(Context ctx, boolean isLong, int strRes) {
		// The durations are the Toast constants, not milliseconds.
		Toast.makeText(ctx, strRes, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/** Without args the text is shown as given; otherwise it is a format pattern. */
	public static void toast(Context ctx, boolean isLong, String fmt, Object... args) {
		// Without args the text is not formatted, so a literal % is shown as is. With args,
		// numbers follow BaseStatic.numberFormatLocale.
		String msg = args.length == 0 ? fmt : String.format(BaseStatic.numberFormatLocale, fmt, args);
		Toast.makeText(ctx, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/** The action gets the clicked view; cb may be null. */
	public static void showSnack(View anchor, int msgRes, int actionRes, int durationMs, I onAction, Snackbar.Callback cb) {
		// durationMs goes to Snackbar.make as its duration. The action callback receives the
		// clicked View.
		Snackbar snackbar = Snackbar.make(anchor, msgRes, durationMs).setAction(actionRes, onAction::run);
		if (cb != null) {
			snackbar.addCallback(cb);
		}
		snackbar.show();
	}

	/** Corner flags in the order top-left, top-right, bottom-right, bottom-left. */
	private static GradientDrawable makeRoundRect(float radius, int color, boolean tl, boolean tr, boolean br, boolean bl) {
		float a = tl ? radius : 0, b = tr ? radius : 0, c = br ? radius : 0, d = bl ? radius : 0;
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		// Two radii (x, y) per corner, clockwise from top-left. Radius 8 with only tl set gives
		// {8,8,0,0,0,0,0,0}.
		drawable.setCornerRadii(new float[]{a, a, b, b, c, c, d, d});
		return drawable;
	}

	public static void injectGradientDrawable(View v, float radius, int color, boolean tl, boolean tr, boolean br, boolean bl) {
		v.setBackground(makeRoundRect(radius, color, tl, tr, br, bl));
	}

	/** The pressed colour shows while the view is pressed, the normal one otherwise. */
	public static void injectStateListDrawable(View v, float radius, int normalColor, int pressedColor, boolean tl, boolean tr, boolean br, boolean bl) {
		StateListDrawable states = new StateListDrawable();
		// The pressed entry must come first: the first matching state wins, and the empty state
		// set below matches every state.
		states.addState(new int[]{android.R.attr.state_pressed}, makeRoundRect(radius, pressedColor, tl, tr, br, bl));
		states.addState(new int[]{}, makeRoundRect(radius, normalColor, tl, tr, br, bl));
		v.setBackground(states);
	}

	/**
	 * Recolours a shape background in place (keeping its form) or sets a plain colour. An alpha
	 * of 1 or more leaves the colour's own alpha as it is.
	 */
	public static void changeViewBackgroundColor(View v, int color, float alpha, boolean mutate) {
		Drawable bg = v.getBackground();
		if (bg instanceof GradientDrawable) {
			((GradientDrawable) (mutate ? bg.mutate() : bg)).setColor(color);
		} else {
			v.setBackgroundColor(color);
		}
		// Alpha 0.5 gives 127. Any alpha of 1 or more gives 255.
		v.getBackground().setAlpha((int) (255 * Math.min(1f, alpha)));
	}

	public static void decorateProgressBar(ProgressBar pb, int color) {
		// MULTIPLY tints the drawable while keeping its transparency.
		pb.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	/** Calls back with {width, height} once the view has been measured, at once if it has. */
	public static void getViewDimension(final View v, final I onReady) {
		// Both sides positive means the view has already been laid out.
		if (v.getWidth() > 0 && v.getHeight() > 0) {
			onReady.run(new int[]{v.getWidth(), v.getHeight()});
			return;
		}
		v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Layout passes can report a zero size. The listener waits for a real size, then
				// removes itself so the callback runs once.
				if (v.getWidth() > 0 && v.getHeight() > 0) {
					v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					onReady.run(new int[]{v.getWidth(), v.getHeight()});
				}
			}
		});
	}

	/** onEnd, if given, gets the animation when it ends. */
	public static void startAnimation(View v, Animation anim, long durationMs, I onEnd) {
		// Overrides any duration already set on the animation.
		anim.setDuration(durationMs);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (onEnd != null) {
					onEnd.run(animation);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
		v.startAnimation(anim);
	}

	/** A one-shot highlight: the background goes from one colour to the other and back. */
	public static void startColorAnimator(View v, int fromColor, int toColor, long durationMs, I onEnd) {
		ValueAnimator animator = ValueAnimator.ofArgb(fromColor, toColor);
		// Half each way: 400 ms gives 200 ms towards toColor and 200 ms back.
		animator.setDuration(durationMs / 2);
		// One repeat in REVERSE mode plays forward once and then backward once.
		animator.setRepeatCount(1);
		animator.setRepeatMode(ValueAnimator.REVERSE);
		animator.addUpdateListener(a -> v.setBackgroundColor((int) a.getAnimatedValue()));
		if (onEnd != null) {
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Receives the Animator, not the view.
					onEnd.run(animation);
				}
			});
		}
		animator.start();
	}
}
