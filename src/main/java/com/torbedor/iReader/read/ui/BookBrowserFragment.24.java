package com.torbedor.iReader.read.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.AccountRequestBase;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.uploadicon.UploadIconManager;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

	public static final String DICT_DIR = "dict";
	public static final String DICT_FILE_NAME = "dict.utf8.xdb";
	public static boolean sEnabled;
	public static boolean sGlobalSwitch = false;
	public String bookPath;
	public MotionEvent touchEvent = null;
	public String bookType = "";
	public LayoutCore layoutCore;
	public BookView bookView;
	public BookModel book;
	public ConfigChanger configChanger;
	public boolean isBookOpened;

	private String bookId;

	class BundleKeys {
		static final String callbackKey = "callback";
		static final String dataKey = "data";
		static final String beforeCloseKey = "before_close";
		static final String locationKey = "location";
	}

	private static class IdeaHolder {
		public ViewGroup container;
		public TextView contentView;
		public TextView upCountText;
		public ImageView authorIcon;
		public TextView levelText;
		public AnimateCircleImageView avatarView;
		public ImageView permissionIcon;
		public ImageView upIcon;
		public TextView nickNameText;
		public ImageView vipIcon;
		public TextView countAnimView;
		public View divider;
		public String avatarPath;
	}

	/**
	 * Cancelling ends with fail code 2 and then closes the host activity. The code is set before
	 * finish.
	 */
	class CancelExitListener implements APP.OnDialogCancelListener {
		@Override
		public void onCancel(Object obj) {
			finishWithFailCode(2);
			getActivity().finish();
		}
	}

	// 设置屏幕亮度 for 按键
	static class ButtonBrightnessHelper {
		private static Field buttonBrightnessField;

		/**
		 * The field is looked up once and cached. It returns true if it is cached or was just
		 * found, and false if the platform has no such class or field.
		 */
		static boolean loadButtonBrightnessField() {
			if (buttonBrightnessField == null) {
				try {
					Class<?> layoutParamsClazz = Class.forName("android.view.WindowManager$LayoutParams");
					buttonBrightnessField = layoutParamsClazz.getField("buttonBrightness");
					return true;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
				return false;
			}
			return true;
		}

		static void setButtonBrightness(WindowManager.LayoutParams params, float buttonBrightness) {
			// This does nothing unless loadButtonBrightnessField has succeeded. Reflection errors
			// are printed and otherwise ignored.
			if (buttonBrightnessField != null) {
				try {
					buttonBrightnessField.setFloat(params, buttonBrightness);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public class IdeaListAdapter extends BaseAdapter {

		private ArrayList<IdeaItem> ideaList;
		private AvatarClickListener clickListener = new AvatarClickListener();
		private boolean isNight;
		private boolean isFromParagraphClick;

		class AvatarClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				// The view's tag must hold the IdeaItem for the row being clicked.
				IdeaItem poplistItem = (IdeaItem) v.getTag();

				Bundle b = new Bundle();
				b.putString("userName", poplistItem.getUserId());
				// Others' ideas send that user's icon and frame; the user's own ideas send the
				// account avatar and the current upload frame.
				b.putString("userIcon",
						poplistItem.isOrthersIdea() ? poplistItem.getUserIcon() : Account.getInstance().getAvatar());
				b.putString("avatarFrame",
						poplistItem.isOrthersIdea() ? poplistItem.getUserAvatarUrl() : UploadIconManager.getInstance().getCurrent().frameUrl);
				PluginLauncher.launch(getActivity(), PluginLauncher.getPluginBaseUrl("pluginwebdiff_djbookdetail") + "/PersonalFragment", b, -1, true);
			}
		}

		private void initViewHolder(IdeaHolder holder, View view) {
			holder.container = (ViewGroup) view.findViewById(R.id.layoutRoot);
			holder.nickNameText = (TextView) view.findViewById(R.id.tv_user);
			holder.avatarView = (AnimateCircleImageView) view.findViewById(R.id.iv_avatar);
			holder.permissionIcon = (ImageView) view.findViewById(R.id.iv_permission);
			holder.upCountText = (TextView) view.findViewById(R.id.tv_up);
			holder.upIcon = (ImageView) view.findViewById(R.id.iv_up);
			holder.vipIcon = (ImageView) view.findViewById(R.id.iv_vip);
			holder.levelText = (TextView) view.findViewById(R.id.tv_level);
			holder.authorIcon = (ImageView) view.findViewById(R.id.iv_author);
			holder.contentView = (TextView) view.findViewById(R.id.tv_content);
			holder.divider = view.findViewById(R.id.divide_line);
			holder.countAnimView = (TextView) view.findViewById(R.id.tv_count_anim);

			// Every new holder starts with the default avatar wrapped in a DrawableCover, before
			// any item is bound.
			final Bitmap bitmap = VolleyLoader.getInstance().get(BookBrowserFragment.this.getActivity(), R.drawable.idea_default_avatar);
			DrawableCover drawable = new DrawableCover(BookBrowserFragment.this.getActivity(), null, bitmap, null, -1);
			holder.avatarView.setImageDrawable(drawable);

			// The holder is stored on the view so recycled rows can reuse their looked-up
			// children.
			view.setTag(holder);
		}

		private void bindIdeaToHolder(final IdeaHolder holder, IdeaItem poplistItem) {
			String avatar = poplistItem.isOrthersIdea() ? poplistItem.getUserIcon() : Account.getInstance().getAvatar();
			String frameUrl = poplistItem.isOrthersIdea() ? poplistItem.getUserAvatarUrl() : UploadIconManager.getInstance().getCurrent().frameUrl;
			holder.avatarPath = PATH.getUsrHeadPicPath(avatar);
			// Reset to the default avatar first so a recycled row never shows the previous item's
			// picture while the new one loads.
			holder.avatarView.setImageResource(R.drawable.idea_default_avatar);
			holder.avatarView.setFrame(frameUrl);
			// Others' ideas load whenever an icon exists; the user's own icon loads only while the
			// account has a session.
			if (!StringUtil.isEmpty(avatar) && (poplistItem.isOrthersIdea() ? true : Account.getInstance().hasSession())) {
				VolleyLoader.getInstance().get(avatar, holder.avatarPath, new ImageListener() {

					@Override
					public void onErrorResponse(ErrorVolley arg0) {

					}

					@Override
					public void onResponse(final ImageContainer response, boolean arg1) {
						if (!BitmapUtil.isInvalid(response.mBitmap)) {
							// The holder may have been rebound to another item while the download
							// ran, so the bitmap is applied only if its cache key still matches
							// this holder's current avatar path.
							if (response.mCacheKey.equals(holder.avatarPath)) {
								holder.avatarView.setImageBitmap(response.mBitmap);
							}
						}
					}
				});
			}
		}

		private void setupLikeButton(final ImageView ivUp, final TextView tvUpCount, final TextView tvCountAnim, final IdeaItem poplistItem, final int position) {
			ivUp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A network type of -1 ends the tap here, before any change to the view, so
					// there is nothing to roll back.
					if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
						APP.showToast(APP.getString(R.string.booklist_detail_do_like_fail));
						return;
					}
					// Further taps are blocked until the request reports back, so the visible
					// count can only be one step from likeNum. Both handled event types post a
					// task that makes the button clickable again.
					ivUp.setClickable(false);
					// The count and icon change right away from the item's state before the
					// request. The item itself keeps its old liked flag and likeNum until the
					// server answers, so those still describe the state before this tap. For
					// example, with likeNum 12 and liked true, the row shows 11 now and the item
					// keeps 12 until success.
					if (poplistItem.liked) {
						tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum - 1));
						ivUp.setImageResource(R.drawable.up_default);
						tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
					} else {
						tvCountAnim.setVisibility(View.VISIBLE);
						tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum + 1));
						ivUp.setImageResource(R.drawable.up_press);
						tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_accent));

						final int translationY = Util.dipToPixel2(APP.getAppContext(), 20);
						ValueAnimator animAlphator = ValueAnimator.ofFloat(0, 1);
						animAlphator.setDuration(300);
						animAlphator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animation) {
								// The animated value goes from 0 to 1 over 300 ms, so the "+1"
								// label rises 20 dp and fades out fully. Halfway through it is 10
								// dp up at alpha 0.5.
								tvCountAnim.setTranslationY(-translationY * (Float) animation.getAnimatedValue());
								tvCountAnim.setAlpha(1 - (Float) animation.getAnimatedValue());
							}
						});
						animAlphator.addListener(new AnimatorListenerAdapter() {
							public void onAnimationEnd(Animator animation) {
								// It is hidden at the end, so the next like can show it again from
								// its start position.
								tvCountAnim.setVisibility(View.INVISIBLE);
							}
						});
						animAlphator.start();
					}

					Map<String, String> map = new HashMap<String, String>();
					map.put("circleId", poplistItem.getCycleId()); // 圈子id
					map.put("topicId", poplistItem.getTopicId()); // 话题Id
					// The circle and topic ids are signed into the map before it is sent.
					// URL_PRAISE_IDEA is built without a signature and relies on these signed
					// params.
					AccountRequestBase.sign(map);
					HttpChannel channel = new HttpChannel();
					channel.setListener(new HttpEventListener() {

						@Override
						public void onHttpEvent(HttpClientHandle channel, int eventType, final Object obj) {
							switch (eventType) {
							case 0:
								IreaderApplication.getInstance().getHandler().post(new Runnable() {
									@Override
									public void run() {
										ivUp.setClickable(true);
									}
								});

								// liked has not been flipped yet, so true here means the tap was
								// an unlike attempt.
								if (poplistItem.liked) {
									PluginRely.showToast(R.string.detail_vote_cancel_fail);
								} else {
									PluginRely.showToast(R.string.detail_vote_fail);
								}
								break;
							case 5:
								IreaderApplication.getInstance().getHandler().post(new Runnable() {
									@Override
									public void run() {
										ivUp.setClickable(true);
									}
								});

								// With event 5 and no payload, the button is re-enabled but the
								// optimistic count and icon stay as they are.
								if (obj == null) {
									return;
								}
								final String strData = (String) obj;
								// JSON parsing and all view and item changes run on the
								// application handler, and so they run in order after the
								// re-enable task posted above.
								IreaderApplication.getInstance().getHandler().post(new Runnable() {
									@Override
									public void run() {
										try {
											JSONObject object = new JSONObject(strData);
											int code = object.optInt("code");
											// Only code 0 commits the change. The flag flips and
											// likeNum moves by one, so the item now matches what
											// the row already shows.
											if (code == 0) {
												if (poplistItem.liked) {
													poplistItem.liked = false;
													APP.showToast(R.string.detail_vote_cancel_success);
													poplistItem.likeNum -= 1;
													ArrayMap<String, String> map = new ArrayMap<String, String>();
													map.put("page_type", "reading");
													map.put("page_name", "书籍阅读页");
													// The click event carries the book id as page_key,
													// the idea id, and the row position given when the
													// button was set up.
													map.put("page_key", String.valueOf(book.getBookInfo().mBookID));
													map.put("cli_res_type", "unlike");
													map.put("cli_res_name", "取消点赞");
													map.put("cli_res_id", poplistItem.getId());
													map.put("cli_res_pos", String.valueOf(position));
													map.put("block_type", "window");
													map.put("block_name", "想法弹窗");
													BEvent.clickEvent(map, true, null);
												} else {
													poplistItem.liked = true;
													APP.showToast(R.string.detail_vote_success);
													poplistItem.likeNum += 1;
													ArrayMap<String, String> map = new ArrayMap<String, String>();
													map.put("page_type", "reading");
													map.put("page_name", "书籍阅读页");
													map.put("page_key", String.valueOf(book.getBookInfo().mBookID));
													map.put("cli_res_type", "like");
													map.put("cli_res_name", "点赞");
													map.put("cli_res_pos", String.valueOf(position));
													map.put("cli_res_id", poplistItem.getId());
													map.put("block_type", "window");
													map.put("block_name", "想法弹窗");
													BEvent.clickEvent(map, true, null);
												}
											} else {
												// Any nonzero code resets the count, icon and colour
												// from the item's unchanged state, which undoes the
												// change made at tap time.
												tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum));
												if (poplistItem.liked) {
													ivUp.setImageResource(R.drawable.up_press);
													tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_accent));
													APP.showToast(R.string.detail_vote_cancel_fail);
												} else {
													ivUp.setImageResource(R.drawable.up_default);
													tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
													APP.showToast(R.string.detail_vote_fail);
												}
											}
										} catch (Exception e) {
											// A body that will not parse is treated like a
											// rejected request and rolls back the same way.
											tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum));
											if (poplistItem.liked) {
												ivUp.setImageResource(R.drawable.up_press);
												tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_accent));
												APP.showToast(R.string.detail_vote_cancel_fail);
											} else {
												ivUp.setImageResource(R.drawable.up_default);
												tvUpCount.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
												APP.showToast(R.string.detail_vote_fail);
											}
										}

									}
								});

								break;
							}
						}
					});
					channel.request(URL.appendURLParamNoSign(URL.URL_PRAISE_IDEA), map);
				}

			});
		}
	}

	boolean isFromDrm = false;
}
