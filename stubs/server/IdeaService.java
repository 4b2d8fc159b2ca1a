// Stand-in for the app server's idea service (part of StandInServer): other readers' public ideas on a book's
// paragraphs, read from data/idea/ideas.txt on first use and kept in memory with the users' likes.
// "ca=Idea.Count" gives a chapter's idea count per paragraph, "ca=Idea.List" a page of a paragraph's ideas
// (without the uniques in "uuids": the asker's own, which the app lists itself), each with its likes and
// whether the asker liked it; "ca=Circle.Praise" (POST circleId, topicId) likes an idea, or unlikes one that
// the user liked. Requests are signed; an idea that is gone answers code 2.
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IdeaService {

    private static class Idea {
        String topicId;
        int bookId;
        int chapterId;
        int paragraph;
        String userName;
        String nick;
        int level;
        boolean vip;
        boolean author;
        int likes;
        String remark;
        final Set<String> likers = new HashSet<>();
    }

    private final File mFile;
    private List<Idea> mIdeas;

    IdeaService(File dataDir) {
        mFile = new File(dataDir, "idea/ideas.txt");
    }

    static boolean handles(HttpExchange ex) {
        String ca = StandInServer.parseParams(ex.getRequestURI().getRawQuery(), true).get("ca");
        return ca != null && (ca.startsWith("Idea.") || ca.equals("Circle.Praise"));
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = StandInServer.parseParams(ex.getRequestURI().getRawQuery(), true);
        Map<String, String> params = "POST".equals(ex.getRequestMethod()) ? StandInServer.requestParams(ex)
                : StandInServer.parseParams(ex.getRequestURI().getRawQuery(), false);
        try {
            JSONObject reply;
            if (!AccountService.signed(params)) {
                reply = new JSONObject().put("code", 1).put("msg", "bad sign");
            } else {
                reply = handle(query.get("ca"), query, params);
            }
            StandInServer.sendJson(ex, reply.toString());
        } catch (JSONException | RuntimeException e) {
            StandInServer.send(ex, 500, "text/plain", e.toString().getBytes());
        }
    }

    private synchronized JSONObject handle(String ca, Map<String, String> query, Map<String, String> params)
            throws IOException, JSONException {
        String user = params.get("usr") == null ? "" : params.get("usr");
        if ("Idea.Count".equals(ca)) {
            Map<Integer, Integer> counts = new LinkedHashMap<>();
            for (Idea idea : ideas()) {
                if (idea.bookId == intOf(query, "bid") && idea.chapterId == intOf(query, "cid")) {
                    counts.merge(idea.paragraph, 1, Integer::sum);
                }
            }
            JSONArray list = new JSONArray();
            for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
                list.put(new JSONObject().put("pid", e.getKey()).put("count", e.getValue()));
            }
            return new JSONObject().put("code", 0).put("body", new JSONObject().put("list", list));
        } else if ("Idea.List".equals(ca)) {
            List<String> own = Arrays.asList((query.get("uuids") == null ? "" : query.get("uuids")).split(","));
            List<Idea> found = new ArrayList<>();
            for (Idea idea : ideas()) {
                if (idea.bookId == intOf(query, "bid") && idea.chapterId == intOf(query, "cid")
                        && idea.paragraph == intOf(query, "pid") && !own.contains(idea.topicId)) {
                    found.add(idea);
                }
            }
            int page = Math.max(1, intOf(query, "page"));
            int size = Math.max(1, intOf(query, "size"));
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
                Idea idea = found.get(i);
                list.put(new JSONObject().put("unique", idea.topicId).put("topicId", idea.topicId)
                        .put("circleId", "c" + idea.bookId).put("userName", idea.userName).put("nick", idea.nick)
                        .put("avatar", "").put("avatarFrame", "").put("level", idea.level).put("is_vip", idea.vip)
                        .put("isAuthor", idea.author).put("likeNum", idea.likes + idea.likers.size())
                        .put("liked", idea.likers.contains(user)).put("remark", idea.remark));
            }
            JSONObject body = new JSONObject().put("list", list).put("page", page)
                    .put("total", Math.max(1, (found.size() + size - 1) / size));
            return new JSONObject().put("code", 0).put("body", body);
        } else if ("Circle.Praise".equals(ca)) {
            if (user.isEmpty()) {
                return new JSONObject().put("code", MessageService.CODE_NEED_LOGIN).put("msg", "not logged in");
            }
            for (Idea idea : ideas()) {
                if (idea.topicId.equals(params.get("topicId")) && ("c" + idea.bookId).equals(params.get("circleId"))) {
                    if (!idea.likers.remove(user)) {
                        idea.likers.add(user);
                    }
                    JSONObject body = new JSONObject().put("liked", idea.likers.contains(user))
                            .put("likeNum", idea.likes + idea.likers.size());
                    return new JSONObject().put("code", 0).put("body", body);
                }
            }
            return new JSONObject().put("code", 2).put("msg", "idea deleted");
        }
        return new JSONObject().put("code", 404).put("msg", "no endpoint " + ca);
    }

    /** An idea's likes (the data file's and the users'), or -1 when there is no such idea. */
    public synchronized int likes(String topicId) throws IOException {
        for (Idea idea : ideas()) {
            if (idea.topicId.equals(topicId)) {
                return idea.likes + idea.likers.size();
            }
        }
        return -1;
    }

    /** Its writer deleted the idea. */
    public synchronized void delete(String topicId) throws IOException {
        ideas().removeIf(idea -> idea.topicId.equals(topicId));
    }

    private static int intOf(Map<String, String> params, String key) {
        try {
            return Integer.parseInt(params.get(key));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private List<Idea> ideas() throws IOException {
        if (mIdeas == null) {
            mIdeas = new ArrayList<>();
            for (String line : Files.readAllLines(mFile.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\\|", -1);
                if (line.startsWith("#") || f.length < 10) {
                    continue;
                }
                Idea idea = new Idea();
                idea.topicId = "t" + (mIdeas.size() + 1);
                idea.bookId = Integer.parseInt(f[0]);
                idea.chapterId = Integer.parseInt(f[1]);
                idea.paragraph = Integer.parseInt(f[2]);
                idea.userName = f[3];
                idea.nick = f[4];
                idea.level = Integer.parseInt(f[5]);
                idea.vip = "1".equals(f[6]);
                idea.author = "1".equals(f[7]);
                idea.likes = Integer.parseInt(f[8]);
                idea.remark = f[9];
                mIdeas.add(idea);
            }
        }
        return mIdeas;
    }
}
