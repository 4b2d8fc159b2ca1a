/*
 * Static helpers that pack reading-position arguments into a Bundle and pass it to an ad proxy or
 * ad view. The query helpers send a COMMAND and read one boolean back, loading sets extras and
 * then triggers the load, and the HTML helper wraps the returned bytes in a JNIHtmlItem. A null
 * proxy or view never throws here: queries answer false or null, and the other helpers do nothing.
 */
package com.torbedor.iReader.module.idriver.ad;

import static com.torbedor.iReader.module.idriver.ad.ADConst.*;

import android.os.Bundle;

import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.module.proxy.AdProxy;

public class AdUtil {

    /**
     * 判断是否显示广告
     */
    public static boolean isShowAd(AdProxy adProxy, String positionId) {
        if (adProxy == null) {
            return false;
        }
        // Tags the query with BOOK_BROWSER as the init source, alongside the position id.
        Bundle params = new Bundle();
        params.putString(ADConst.PARAM_POSITION_ID, positionId);
        params.putString(ADConst.PARAM_INIT_SOURCE_FROM, ADConst.POSITION_INIT_FROM_BOOK_BROWSER);
        return adProxy.isShowAd(params);
    }

    public static boolean isLoadAd(IAdView adVIew, int chapterIndex, int pageIndex, boolean isChapterLastPage, boolean isNextFlip, String bookId) {
        boolean isLoadAd = false;
        if(adVIew != null){
            Bundle bundle = new Bundle();
            bundle.putString(ADConst.COMMAND, ADConst.COMMAND_IS_LOAD_AD);
            bundle.putString(PARAM_POSITION_ID, POSITION_ID_PAGES);
            bundle.putInt(PARAM_CHAPTER_INDEX, chapterIndex);
            bundle.putInt(PARAM_PAGE_INDEX, pageIndex);
            bundle.putBoolean(PARAM_IS_CHAPTER_LAST_PAGE, isChapterLastPage);
            bundle.putBoolean(PARAM_IS_NEXT_FLIP, isNextFlip);
            bundle.putString(PARAM_BOOK_ID, bookId);
            // A null reply leaves the result false. A reply without PARAM_IS_LOAD_AD also gives
            // false, because Bundle.getBoolean defaults to false.
            Bundle rtn = adVIew.transact(bundle, null);
            if (rtn != null) {
                isLoadAd = rtn.getBoolean(PARAM_IS_LOAD_AD);
            }
        }
        return isLoadAd;
    }

    public static void loadAd(IAdView adView, int chapterIndex, int pageIndex,
                              boolean isChapterLastPage, boolean isNextFlip,
                              String bookId,String bookName){
        if(adView != null){
            // No COMMAND key is set here; the bundle goes in as extras, and setExtras runs before
            // loadAd so the extras are in place when loading starts. Unlike the query helpers, it
            // carries the book name and no position id.
            Bundle bundle = new Bundle();
            bundle.putInt(ADConst.PARAM_CHAPTER_INDEX, chapterIndex);
            bundle.putInt(ADConst.PARAM_PAGE_INDEX, pageIndex);
            bundle.putBoolean(ADConst.PARAM_IS_CHAPTER_LAST_PAGE, isChapterLastPage);
            bundle.putBoolean(ADConst.PARAM_IS_NEXT_FLIP, isNextFlip);
            bundle.putString(ADConst.PARAM_BOOK_ID, bookId);
            bundle.putString(ADConst.PARAM_BOOK_NAME, bookName);
            adView.setExtras(bundle);
            adView.loadAd();
        }
    }

    public static boolean isShowAdInsert(IAdView adVIew, int chapterIndex, int pageIndex, boolean isChapterLastPage, boolean isNextFlip, String bookId) {
        boolean isShowAd = false;
        if(adVIew != null){
            Bundle bundle = new Bundle();
            // Works like isLoadAd except for the command and the result key: COMMAND_IS_SHOW_AD
            // goes in and PARAM_IS_SHOW_AD comes out.
            bundle.putString(ADConst.COMMAND, ADConst.COMMAND_IS_SHOW_AD);
            bundle.putString(PARAM_POSITION_ID, POSITION_ID_PAGES);
            bundle.putInt(PARAM_CHAPTER_INDEX, chapterIndex);
            bundle.putInt(PARAM_PAGE_INDEX, pageIndex);
            bundle.putBoolean(PARAM_IS_CHAPTER_LAST_PAGE, isChapterLastPage);
            bundle.putBoolean(PARAM_IS_NEXT_FLIP, isNextFlip);
            bundle.putString(PARAM_BOOK_ID, bookId);
            Bundle rtn = adVIew.transact(bundle, null);
            if (rtn != null) {
                isShowAd = rtn.getBoolean(PARAM_IS_SHOW_AD);
            }
        }
        return isShowAd;
    }

    public static JNIHtmlItem getAdInsertHtml(IAdView adView){
        JNIHtmlItem item = null;
        if(adView != null){
            Bundle bundle = new Bundle();
            bundle.putString(ADConst.COMMAND, ADConst.COMMAND_GET_HTML);
            Bundle ret = adView.transact(bundle, null);
            if(ret != null){
                byte[] htmlByte = ret.getByteArray(ADConst.PARAM_HTML);
                // A reply without HTML bytes returns null, just as a null view or a null reply
                // does, so callers need only one null check.
                if(htmlByte == null){
                    return item;
                }
                item = new JNIHtmlItem();
                item.htmlPath = "";
                // The HTML travels inline in htmlData and not through a file path.
                item.htmlData = htmlByte;
            }
        }
        return item;
    }

    public static void clickAd(IAdView adView, String msg){
        if(adView != null){
            Bundle bundle = new Bundle();
            bundle.putString(ADConst.PARAM_ACTION, msg);
            bundle.putString(ADConst.COMMAND, ADConst.COMMAND_CLICK_AD);
            // The reply is ignored, so a click cannot report failure to the caller.
            adView.transact(bundle, null);
        }
    }
}
