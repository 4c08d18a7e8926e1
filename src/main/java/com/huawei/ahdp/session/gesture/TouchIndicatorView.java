/*
 * Draws touch feedback around a centre point. flash shows a filled dot that fades, and fadeOut
 * shows a circle outline that fades. showAt sweeps an arc a full turn over pressDuration, then
 * calls the listener's onRightClickGesture unless cancel came first. The idle flag gates flash and
 * fadeOut, so neither starts while another of these animations runs; showAt ignores it and clears
 * whatever is running. The methods only set show flags and the centre and then invalidate, and
 * onDraw paints from those fields alone.
 */
package com.huawei.ahdp.session.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * @apiNote This class is used to display touch indicator
 * 
 * 
 */
public class TouchIndicatorView extends View {
	
	public float centerX;
	public float centerY;
	/**
	 * Radius of the filled dot and the outline; ringRadius is the larger radius used for the arc
	 * and the full ring.
	 */
	public float circleRadius;
	public float ringRadius;
	public float strokeWidth;
	/**
	 * Fraction of the arc drawn, from 0 to 1, copied from the animation's interpolated time;
	 * onDraw turns 0.25 into a 90 degree sweep.
	 */
	public float arcProgress;
	public Animation currentAnimation;
	public int color;
	public Paint paint;
	public int pressDuration;
	public int fadeDuration;
	public boolean showFill;
	public boolean showStroke;
	public boolean showArc;
	/**
	 * No method here sets showRing, so the full ring draws only if a caller sets it.
	 */
	public boolean showRing;
	// 为true时才允许开始新的淡出动画
	public boolean idle;	
	public TouchIndicatorListener listener;
	/**
	 * Set by cancel and cleared by showAt; while true, the end of the arc does not notify the
	 * listener.
	 */
	public boolean cancelled;

	/**
	 * Notified when the progress arc animation ends without being cancelled.
	 */
	public interface TouchIndicatorListener {
		void onRightClickGesture();
	}


	 /**
	  * Sizes are given in density-independent units: at density 2.0 the dot radius is 24 px, the
	  * ring radius 56 px and the stroke 6 px.
	  */
	 public TouchIndicatorView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        this.circleRadius = 12 * density;
        this.ringRadius = 28 * density;
        this.strokeWidth = 3 * density;
        this.color = 0xC0167EFF;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.pressDuration = 600;
        this.fadeDuration = 300;
        this.idle = true;
     }

	/**
	 * Moves the indicator to a new centre without restarting its animation.
	 */
	public final void moveIndicator(float x, float y) {
		this.centerX = x;
		this.centerY = y;
		invalidate();
	}

    /**
	 * show the progress arc
	 * 
	 * @param x
	 *            : represent x value
	 * @param y
	 *            : represent y value
	 */
	public final void showAt(float x, float y) {
		// Stops any running fade or arc before the new arc starts, then shows only the arc.
		clearAnimation();
		setAlpha(1.0f);
		this.showFill = false;
		this.showStroke = false;
		this.showArc = true;
		this.idle = false;
		this.cancelled = false;

		this.arcProgress = 0;
		setAlpha(1.0f);
		
		this.centerX = x;
		this.centerY = y;

		this.currentAnimation = new Animation() {
			@Override
            public final void applyTransformation(final float interpolatedTime, final Transformation t) {
				// The animation transforms nothing; it only drives arcProgress and redraws on each
				// frame.
				TouchIndicatorView.this.arcProgress = interpolatedTime;
				invalidate();
			}
		};
		this.currentAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
            public void onAnimationStart(final Animation animation) {
			}

			@Override
            public void onAnimationEnd(final Animation animation) {
				// An arc replaced by a later showAt leaves the view and the listener alone.
				if (animation != TouchIndicatorView.this.currentAnimation) {
					return;
				}
				TouchIndicatorView.this.showArc = false;
				TouchIndicatorView.this.idle = true;
				invalidate();
				if ((listener != null) && !cancelled) {
					listener.onRightClickGesture();
				}
			}

			@Override
            public void onAnimationRepeat(final Animation animation) {
			}
		});

		currentAnimation.setDuration(this.pressDuration);
		startAnimation(currentAnimation);
	}

	public final void cancel() {
		// Set before clearAnimation, so an end callback raised while clearing still sees the
		// cancel and skips the listener.
		cancelled = true;
		clearAnimation();
		this.showFill = false;
		this.showStroke = false;
		this.showArc = false;
		this.idle = true;
		invalidate();
	}
	
	/**
	 * show a fading filled circle
	 * 
	 * @param x
	 *            : x value
	 * @param y
	 *            : y value
	 */
	public final void flash(float x, float y) {
		if (this.idle)  {
			this.centerX = x;
			this.centerY = y;
			this.idle = false;
			this.showFill = true;
			this.setAlpha(1.0f);
			this.invalidate();

			Animation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
                public void onAnimationStart(final Animation animation) {
				}

				@Override
                public void onAnimationEnd(final Animation animation) {
					TouchIndicatorView.this.showFill = false;
					TouchIndicatorView.this.idle = true;
					invalidate();
				}

				@Override
                public void onAnimationRepeat(final Animation animation) {
				}
			});

			animation.setDuration(this.fadeDuration);
			// The fade speeds up over time: halfway through, opacity is still about 0.75 with the
			// default accelerate curve.
			animation.setInterpolator(new AccelerateInterpolator());
			startAnimation(animation);
		}
	}

	/**
	 * show a fading circle outline at the current center
	 */
	public final void fadeOut() {
		float x = this.centerX;
		float y = this.centerY;
		if (this.idle) {
			this.centerX = x;
			this.centerY = y;
			this.idle = false;
			this.showStroke = true;
			this.setAlpha(1.0f);
			this.invalidate();

			Animation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
                public void onAnimationStart(final Animation animation) {
				}

				@Override
                public void onAnimationEnd(final Animation animation) {
					TouchIndicatorView.this.showStroke = false;
					TouchIndicatorView.this.idle = true;
					invalidate();
				}

				@Override
                public void onAnimationRepeat(final Animation animation) {
				}
			});

			animation.setDuration(this.fadeDuration);
			animation.setInterpolator(new AccelerateInterpolator());
			startAnimation(animation);
		}
	}

	@Override
	public final void onDraw(final Canvas canvas) {
		// One Paint serves every shape, so each block sets its own colour, style and stroke width
		// before it draws.
		int color = TouchIndicatorView.this.color;
		Paint paint = TouchIndicatorView.this.paint;

		super.onDraw(canvas);

		if (showFill) {
			canvas.save();

			paint.setColor(color);
			paint.setStyle(Paint.Style.FILL);

			canvas.drawCircle(centerX, centerY, circleRadius, paint);

			canvas.restore();
		}

		if (showStroke) {
			canvas.save();

			paint.setColor(color);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);

			canvas.drawCircle(centerX, centerY, circleRadius, paint);
			canvas.restore();
		}

		if (showArc) {
			canvas.save();

			paint.setColor(color);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);

			// Bounding square of the ring: centre (100, 100) with radius 56 gives 44 to 156 on
			// both axes.
			RectF rect = new RectF(centerX - ringRadius, centerY - ringRadius, centerX + ringRadius, centerY + ringRadius);
			// Starts at 180 degrees, the left of the circle, and sweeps clockwise; false leaves
			// out the lines to the centre.
			canvas.drawArc(rect, 180, arcProgress * 360, false, paint);

			canvas.restore();
		}

		if (showRing) {
			canvas.save();

			paint.setColor(color);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);

			canvas.drawCircle(centerX, centerY, ringRadius, paint);
			canvas.restore();
		}
	}
}
