package com.torbedor.iReader.account;

/** The sync's news: the experience as it now stands, or a status (1 no user, 2 network or data error). */
public interface ExperienceListener {
    void onExperience(AccountExperienceResp experience);

    /**
     * Comes instead of onExperience when the sync has no experience to give.
     */
    void onStatus(int status);
}
