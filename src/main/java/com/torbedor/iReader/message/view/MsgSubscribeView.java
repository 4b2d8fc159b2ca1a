/*
 * Builds a message list row entirely in code: a vertical LinearLayout that stacks a header row
 * (avatar, single-line title, weighted subtitle, tag badge), a content block, a time and source
 * row, and a thin indented divider. Callers fill the public child views directly and call
 * loadAvatar with an image url. A touch listener records where the latest touch landed without
 * consuming it, and the two getters expose those coordinates afterwards.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.tools.Util;

import image.ListenerBinder;

public class MsgSubscribeView extends LinearLayout {

	/**
	 * Assigned only once, in initViews during construction, so references that callers keep stay
	 * valid for the view's lifetime.
	 */
	public AvatarWithPointView avatar;
	public TextView titleView;
	public TextView subtitleView;
	public TextView tagView;
	public TextView contentView;
	public TextView timeView;
	public TextView sourceView;
	public View divider;

	/**
	 * Overwritten on every touch event, whether down, move or up, so after a click they hold the
	 * last event's position. touchX is relative to this view and touchRawY to the screen.
	 */
	private int touchX;
	private int touchRawY;

	public MsgSubscribeView(Context context) {
		this(context, null);
	}

	public MsgSubscribeView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MsgSubscribeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);

		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				touchX = (int) motionEvent.getX();
				touchRawY = (int) motionEvent.getRawY();
				// Returning false leaves the event unconsumed, so the row's normal click and
				// long-click handling still runs after the coordinates are saved.
				return false;
			}
		});
	}

	/**
	 * These static constants are declared after the constructor but are set when the class loads,
	 * before any instance exists, so initViews already sees their values. Adding 0.5 before the
	 * int cast rounds to the nearest pixel instead of truncating: a converted height of 0.8
	 * becomes 1.3 and then 1, where a plain cast would give a divider with zero height.
	 */
	private final static int DIVIDER_HEIGHT = (int) (Util.dipToPixel4(0.33f) + 0.5f);
	private final static int PADDING_SMALL = Util.dipToPixel2(4);
	private final static int LINE_SPACING = Util.dipToPixel2(7);
	private final static int PADDING_TOP = Util.dipToPixel2(8);
	private final static int PADDING_MEDIUM = Util.dipToPixel2(10);
	private final static int PADDING_LARGE_TOP = Util.dipToPixel2(14);
	private final static int PADDING_XLARGE = Util.dipToPixel2(20);
	private final static int AVATAR_SIZE = Util.dipToPixel2(28);
	/**
	 * In dp, 18 left padding plus 28 avatar plus 10 title margin equals 56, so the content, the
	 * time row and the divider all start under the title's left edge.
	 */
	private final static int CONTENT_INDENT = Util.dipToPixel2(56);
	private final static int TAG_PADDING_H = (int) Util.dipToPixel4(4.67f);
	private final static int TAG_PADDING_V = (int) Util.dipToPixel4(3.33f);
	private final static int TIME_BOTTOM_PADDING = Util.dipToPixel2(16);
	private final static int LEFT_PADDING = Util.dipToPixel2(18);
	private final static int TIME_RIGHT_PADDING = Util.dipToPixel2(12);

	private void initViews(Context context) {
		LinearLayout llTop = new LinearLayout(context);
		llTop.setOrientation(HORIZONTAL);
		llTop.setPadding(LEFT_PADDING, PADDING_LARGE_TOP, PADDING_XLARGE, 0);
		llTop.setGravity(Gravity.CENTER_VERTICAL);
		llTop.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		avatar = new AvatarWithPointView(context);
		avatar.setLayoutParams(new LayoutParams(AVATAR_SIZE, AVATAR_SIZE));
		avatar.setPadding(PADDING_SMALL, PADDING_SMALL, PADDING_SMALL, PADDING_SMALL);

		titleView = new TextView(context);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		titleView.setTextColor(0xFF222222);
		titleView.setMaxLines(1);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		// LayoutParams here is LinearLayout.LayoutParams, inherited from the superclass, which is
		// why the margin casts that follow succeed. They must come after this call, because
		// getLayoutParams returns null on a fresh view.
		titleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		((LayoutParams) titleView.getLayoutParams()).leftMargin = PADDING_MEDIUM;
		((LayoutParams) titleView.getLayoutParams()).rightMargin = PADDING_SMALL;

		subtitleView = new TextView(context);
		subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		subtitleView.setTextColor(0x59222222);
		subtitleView.setMaxLines(1);
		subtitleView.setEllipsize(TextUtils.TruncateAt.END);
		// Weight 1 gives the subtitle whatever width the title leaves, which pushes the tag to the
		// right end of the row.
		subtitleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		((LayoutParams) subtitleView.getLayoutParams()).weight = 1;

		tagView = new TextView(context);
		tagView.setTextColor(0xFFFFFFFF);
		tagView.setBackgroundResource(R.drawable.message_item_tag_bg);
		tagView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		tagView.setIncludeFontPadding(false);
		tagView.setPadding(TAG_PADDING_H, TAG_PADDING_V, TAG_PADDING_H, TAG_PADDING_V);
		tagView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		((LayoutParams) tagView.getLayoutParams()).leftMargin = PADDING_SMALL;

		llTop.addView(avatar);
		llTop.addView(titleView);
		llTop.addView(subtitleView);
		llTop.addView(tagView);

		contentView = new TextView(context);
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		contentView.setTextColor(0xFF222222);
		contentView.setLineSpacing(LINE_SPACING, 1f);
		contentView.setIncludeFontPadding(false);
		contentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		contentView.setPadding(CONTENT_INDENT, PADDING_TOP, PADDING_XLARGE, PADDING_MEDIUM);

		LinearLayout llTime = new LinearLayout(context);
		llTime.setGravity(Gravity.CENTER_VERTICAL);
		llTime.setOrientation(HORIZONTAL);
		llTime.setPadding(CONTENT_INDENT, 0, PADDING_XLARGE, TIME_BOTTOM_PADDING);
		llTime.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		timeView = new TextView(context);
		timeView.setTextColor(0x59222222);
		timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		timeView.setPadding(0, 0, TIME_RIGHT_PADDING, 0);

		sourceView = new TextView(context);
		sourceView.setTextColor(0x59222222);
		sourceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

		llTime.addView(timeView);
		llTime.addView(sourceView);

		divider = new View(context);
		divider.setBackgroundColor(0x1A222222);
		divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, DIVIDER_HEIGHT));
		((LayoutParams) divider.getLayoutParams()).leftMargin = CONTENT_INDENT;

		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setOrientation(VERTICAL);
		addView(llTop);
		addView(contentView);
		addView(llTime);
		addView(divider);
		setBackgroundResource(R.drawable.message_list_item_bg);
	}

	public void loadAvatar(String url) {
		// Both size arguments get 20, which matches the avatar's inner area: 28 minus 4 padding on
		// each side.
		ListenerBinder.loadImage(avatar, url, PADDING_XLARGE, PADDING_XLARGE);
	}

	public int getTouchX() {
		return touchX;
	}

	public int getTouchRawY() {
		return touchRawY;
	}
}
