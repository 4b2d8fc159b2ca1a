package com.torbedor.iReader.dict;

import android.view.View;

/** Receives a dictionary's answer: the parsed meanings, a view that the dictionary drew, or an error. */
public interface TranslateWordListener {
    void TranslateOk(DictParaphrasisInfo info);

    /**
     * For a dictionary that draws its own result.
     */
    void TranslateOk(View view);

    /**
     * Carries no reason. DictWrapper calls it when no entry matches.
     */
    void TranslateError();
}
