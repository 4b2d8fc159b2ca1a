package audiobook;

import com.torbedor.iReader.voice.entity.Relation;

/**
 * Plays a book's narrated edition from a chapter. The audio player is a plug-in that isn't here,
 * so nothing plays; the answer says whether the narration could start.
 */
public class RelationPlayer {
    private static final RelationPlayer sInstance = new RelationPlayer();

    public static RelationPlayer getInstance() {
        return sInstance;
    }

    public boolean play(Relation relation, int type, int chapterId) {
        // True only for a relation with a positive audioId while the audio plug-in is installed.
        return relation != null && relation.audioId > 0 && com.torbedor.iReader.plugin.PluginUtil.isInstalled("pluginwebdiff_audio");
    }
}
