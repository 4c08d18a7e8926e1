/*
 * A vertical LinearLayout whose first child is a clickable header (title, arrow icon, bottom
 * divider) built in code, followed by any children added from XML. Clicking the header or arrow
 * toggles the expanded flag and runs an ExpandCollapseAnimation that moves the layout height
 * between collapsedHeight (the header alone) and expandedHeight (the sum of all children). Both
 * heights are computed once: the collapsed one while the header is built, the expanded one in a
 * posted task after XML children are present. The isAnimating flag blocks new toggles until the
 * running animation ends, and removeViewAt keeps expandedHeight in step with removed children.
 */
package com.huawei.ahdp.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.huawei.ahdp.core.R;

public class ExpandableView extends LinearLayout implements View.OnClickListener {
	public interface OnExpandStateChangeListener {
	}

	protected ImageView arrowImage;
	private Context context;

	private Drawable expandDrawable;
	private Drawable collapseDrawable;

	/**
	 * The duration of the expand / collapse animation.
	 */
	private int animDuration;

	private TextView titleView;

	/**
	 * Whether the view is expanded.
	 */
	private boolean expanded;
	/**
	 * The header height in pixels from the attribute, defaulting to 100 px; it is applied as the
	 * header's layout height.
	 */
	private float titleHeight;
	private String titleText;
	private float titleSize;
	private int titleColor;
	private int titleLineColor;

	private RelativeLayout headerLayout;

	/**
	 * Whether an expand / collapse animation is running.
	 */
	private boolean isAnimating;


	/**
	 * Total of the children's measured heights, filled in by the posted task in the constructor
	 * and reduced by removeViewAt; stays 0 until that task runs.
	 */
	private int expandedHeight;
	/**
	 * Height of the header alone, taken from its measured height in the constructor.
	 */
	private int collapsedHeight;

	/**
	 * Reads all styling from the ExpandableView attributes, builds the header and its divider,
	 * records collapsedHeight, and posts the expandedHeight computation.
	 */
	public ExpandableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandableView);
		animDuration = typedArray.getInt(R.styleable.ExpandableView_animDuration, 300);
		// alpha start is read but not used
		typedArray.getFloat(R.styleable.ExpandableView_animAlphaStart, 0);
		expandDrawable = typedArray.getDrawable(R.styleable.ExpandableView_expandDrawable);
		collapseDrawable = typedArray.getDrawable(R.styleable.ExpandableView_collapseDrawable);
		// The initial expanded state comes from the viewTitleShow attribute and decides both the
		// starting arrow drawable and whether the divider is visible.
		expanded = typedArray.getBoolean(R.styleable.ExpandableView_viewTitleShow, false);
		titleHeight = typedArray.getDimension(R.styleable.ExpandableView_viewTitleHeight, 100);
		titleText = typedArray.getString(R.styleable.ExpandableView_viewTitleText);
		titleSize = typedArray.getDimension(R.styleable.ExpandableView_viewTitleSize, 50);
		// The dimension comes back in pixels and setTextSize(float) treats its argument as scaled
		// units, so the size is converted through DisplayUtil.px2dip first.
		titleSize = DisplayUtil.px2dip(context, titleSize);
		titleColor = typedArray.getColor(R.styleable.ExpandableView_viewTitleColor, getResources().getColor(R.color.color_909090));
		titleLineColor = typedArray
				.getColor(R.styleable.ExpandableView_viewTitleLineColor, getResources().getColor(R.color.color_bbbbbb));

		if (expandDrawable == null) {
			expandDrawable =
					getContext().getResources().getDrawable(R.drawable.up_arrow, getContext().getTheme());
		}
		if (collapseDrawable == null) {
			collapseDrawable =
					getContext().getResources().getDrawable(R.drawable.down_arrow, getContext().getTheme());
		}

		// enforce vertical orientation
		setOrientation(VERTICAL);

		headerLayout = new RelativeLayout(context);
		LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		headerLayoutParams.height = (int) titleHeight;
		headerLayout.setLayoutParams(headerLayoutParams);
		typedArray.getColor(R.styleable.ExpandableView_viewTitleBacColor, Color.WHITE);
		headerLayout.setOnClickListener(this);
		headerLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);

		int margin = DisplayUtil.dip2px(this.context, 25);

		TextView titleTextView = new TextView(this.context);
		RelativeLayout.LayoutParams titleTextViewLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleTextViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		titleTextView.setLayoutParams(titleTextViewLayoutParams);
		titleTextView.setTextSize(titleSize);
		titleTextView.setTextColor(titleColor);
		titleTextView.setText(titleText);
		int paddingy = DisplayUtil.dip2px(this.context, 10);
		titleTextView.setPadding(margin, paddingy, 0, paddingy);
		headerLayout.addView(titleTextView);

		// create arrow image view
		arrowImage = new ImageView(this.context);
		arrowImage.setId(R.id.ex_expandableView_image_view);
		arrowImage.setImageDrawable(expanded ? expandDrawable : collapseDrawable);
		// The arrow box is square, using the expand drawable's minimum height for both width and
		// height, so both drawables are shown at that size.
		int wrapWidth = expandDrawable.getMinimumHeight();
		ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(wrapWidth, wrapWidth);
		margins.setMargins(0, 0, margin, 0);
		RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(margins);
		imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imageViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		arrowImage.setLayoutParams(imageViewLayoutParams);
		arrowImage.setOnClickListener(this);
		headerLayout.addView(arrowImage);


		titleView = new TextView(this.context);
		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		relativeLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.ex_expandableView_image_view);
		relativeLayoutParams.setMargins(0, 0, margin, 0);
		titleView.setLayoutParams(relativeLayoutParams);
		titleView.setTextSize(titleSize);
		titleView.setTextColor(titleColor);
		headerLayout.addView(titleView);

		View viewLine = new View(this.context);
		viewLine.setId(R.id.ex_expandableView_line);
		viewLine.setBackgroundColor(titleLineColor);
		int lineHeight = DisplayUtil.dip2px(this.context, 1);
		ViewGroup.MarginLayoutParams lineLayoutParams =
				new ViewGroup.MarginLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						lineHeight);
		// Measures the header with unspecified size specs so a height is known before any layout
		// pass; the divider and collapsedHeight both depend on it.
		headerLayout.measure(0,0);
		lineLayoutParams
				.setMargins(0, headerLayout.getMeasuredHeight() - lineHeight, 0, 0);
		RelativeLayout.LayoutParams linerRelativeLayoutParam = new RelativeLayout.LayoutParams(lineLayoutParams);
		viewLine.setLayoutParams(linerRelativeLayoutParam);
		headerLayout.addView(viewLine);
		if(expanded) {
			viewLine.setVisibility(VISIBLE);
		} else {
			viewLine.setVisibility(GONE);
		}

		// The header was measured before the divider was added, so this is the header's content
		// height.
		collapsedHeight = headerLayout.getMeasuredHeight();

		addView(headerLayout);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int topPadding = DisplayUtil.dip2px(context, 10);

		linearLayoutParams.setMargins(0, topPadding, 0, 0);
		setLayoutParams(linearLayoutParams);


		// cleanup
		typedArray.recycle();

		// Posted so it runs after the constructor returns, when children inflated from XML have
		// been added; it sums the measured heights of every child, header included.
		post(() -> {
			int height = 0;
			for (int i = 0; i < getChildCount(); ++i) {
				View child = getChildAt(i);
				height += child.getMeasuredHeight();
			}
			expandedHeight = height;
		});
	}

	public void setOnExpandStateChangeListener(@Nullable OnExpandStateChangeListener
			listener) {
	}

	public TextView getTitleView() {
		return titleView;
	}

	@Override
	public void onClick(View view) {

		// Clicks during an animation are dropped, so the expanded flag and the arrow cannot get
		// out of step with the height being animated.
		if (isAnimating) {
			return;
		}
		// toggle expand / collapse
		expanded = !expanded;

		// change arrow drawable
		arrowImage.setImageDrawable(expanded ? expandDrawable : collapseDrawable);

		// perform expand / collapse animation
		isAnimating = true;

		Animation animation;
		// Expanding animates from the header-only height up to the full height; collapsing runs
		// the same range in reverse.
		if (expanded) {
			animation =
					new ExpandCollapseAnimation(this, collapsedHeight, expandedHeight);
		} else {
			animation =
					new ExpandCollapseAnimation(this, expandedHeight, collapsedHeight);
		}
		// Fill-after keeps the final height once the animation ends, and onAnimationEnd then
		// clears the animation and releases the click lock.
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				ExpandableView.this.clearAnimation();
				isAnimating = false;
				// The divider is hidden only after a collapse finishes, so it stays visible while
				// the content shrinks.
				if(!expanded) {
					View viewLine = findViewById(R.id.ex_expandableView_line);
					viewLine.setVisibility(GONE);
				}
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationStart(Animation animation) {
				// On expansion the divider appears at the first frame, before the content has
				// grown.
				if(expanded) {
					View viewLine = findViewById(R.id.ex_expandableView_line);
					viewLine.setVisibility(VISIBLE);
				}
			}
		});
		clearAnimation();
		startAnimation(animation);
	}


	/**
	 * Animates a view's layout height linearly between two pixel values over animDuration,
	 * requesting a layout on every frame.
	 */
	class ExpandCollapseAnimation extends Animation {
		private final View view;
		private final int startHeight;
		private final int endHeight;

		public ExpandCollapseAnimation(View view, int startHeight, int endHeight) {
			this.view = view;
			this.startHeight = startHeight;
			this.endHeight = endHeight;
			setDuration(animDuration);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Linear interpolation: from 120 to 520 at interpolatedTime 0.25 gives 120 + 400 *
			// 0.25 = 220.
			final int newHeight = (int) (startHeight + (endHeight - startHeight) * interpolatedTime);
			// setMinimumHeight is the enclosing ExpandableView's, so the outer layout's minimum
			// height follows the animated height too.
			setMinimumHeight(newHeight);
			this.view.getLayoutParams().height = newHeight;
			for (int i = 0; i < getChildCount(); ++i) {

				// Child 1, the first child after the header, is shown from the start of an
				// expansion but hidden on collapse only once the height reaches endHeight.
				if(expanded) {
					getChildAt(1).setVisibility(VISIBLE);
				} else if(newHeight == endHeight) {
					getChildAt(1).setVisibility(GONE);
				}
			}

			this.view.requestLayout();
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Subtracts the removed child's measured height so a later expand animates to the smaller
	 * total; a child that was never measured subtracts 0.
	 */
	@Override
	public void removeViewAt(int index) {
		View removed = getChildAt(index);
		if (removed != null) {
			expandedHeight -= removed.getMeasuredHeight();
		}
		super.removeViewAt(index);
	}

	/**
	 * Any orientation other than HORIZONTAL is passed on; this is also reached when LinearLayout's
	 * constructor applies an orientation attribute from XML, so a horizontal value there fails
	 * during inflation.
	 */
	@Override
	public void setOrientation(int orientation) {
		if (orientation == LinearLayout.HORIZONTAL) {
			throw new IllegalArgumentException("ExpandableView only supports Vertical Orientation.");
		}
		super.setOrientation(orientation);
	}


}
