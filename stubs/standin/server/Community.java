/*
 * Stand-in for the app's community server (client/CompositionAPI: users and sessions, posts,
 * likes, bookmarks, reposts, comments, follows, abuse reports, feeds and search), its similar
 * and batch search (search-api.example, feed-api.example) and the image search of the photo
 * chooser (search.images.example, client/ImageSearchAPI). Everything is kept in memory; JSON
 * field names follow the app's Gson (lower case with underscores).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Community {

    private static final int PAGE = 20;
    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");

    static final class User {
        int uid;
        String provider;
        String providerToken;
        String name;
        String pushToken;
        boolean isNew = true;
        final Set<Integer> following = new LinkedHashSet<>();
    }

    static final class Doc {
        long id;
        int owner;
        long parentId;
        long originalId;
        String resultUrl;
        int width;
        int height;
        String description;
        JsonElement steps = JsonNull.INSTANCE;
        JsonElement content = JsonNull.INSTANCE;
        JsonElement contentPreview = JsonNull.INSTANCE;
        final Set<Integer> likes = new LinkedHashSet<>();
        final Set<Integer> bookmarks = new LinkedHashSet<>();
    }

    static final class Comment {
        int id;
        long docId;
        int user;
        String text;
        int parentId;
    }

    static final class Activity {
        long id;
        int toUser;
        int fromUser;
        String type;
        long docId;
        int commentId;
        boolean seen;
    }

    private final ImageStore images;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<Long, Doc> docs = new LinkedHashMap<>();
    private final Map<Integer, Comment> comments = new LinkedHashMap<>();
    private final List<Activity> activities = new ArrayList<>();
    private final List<String> abuseReports = new ArrayList<>();
    private int nextUserId = 1;
    private long nextDocId = 1;
    private int nextCommentId = 1;
    private long nextActivityId = 1;

    Community(ImageStore images) {
        this.images = images;
    }

    // region routing
    synchronized void handle(StandInServer.Exchange ex) throws IOException {
        String[] s = ex.path.replaceAll("^/+|/+$", "").split("/");
        String m = ex.method;
        User me = viewer(ex);
        int n = s.length;

        if (m.equals("POST") && n == 1 && (s[0].equals("auth") || s[0].equals("new-auth"))) {
            auth(ex);
            return;
        }
        if (s[0].equals("feed")) {
            feeds(ex, s, me);
            return;
        }
        if (m.equals("GET") && n == 3 && s[0].equals("template") && s[2].equals("feed")) {
            long templateId = Long.parseLong(s[1]);
            page(ex, sorted(d -> usesTemplate(d, templateId), recent()), me);
            return;
        }
        if (m.equals("GET") && s[0].equals("community-effects")) {
            ex.sendJson(200, new JsonArray());
            return;
        }
        if (s[0].equals("search")) {
            search(ex, s, me);
            return;
        }
        if (s[0].equals("user") && n >= 2) {
            User user = users.get(Integer.parseInt(s[1]));
            if (user == null) {
                ex.sendJson(404, StandInServer.error("No such user"));
            } else if (m.equals("GET") && n == 2) {
                ex.sendJson(200, userResult(user, me));
            } else if (m.equals("GET") && n == 3) {
                userLists(ex, s[2], user, me);
            } else if (m.equals("POST") && n == 3) {
                if (requireUser(ex, me)) userAction(ex, s[2], user, me);
            } else {
                ex.sendJson(404, StandInServer.error("Not found"));
            }
            return;
        }
        if (s[0].equals("me")) {
            if (!requireUser(ex, me)) return;
            if (n == 1 && m.equals("GET")) {
                ex.sendJson(200, userResult(me, me));
                for (Activity a : activities) if (a.toUser == me.uid) a.seen = true;
                me.isNew = false;
            } else if (n == 1 && m.equals("DELETE")) {
                deleteUser(me);
                ex.send(200, "text/plain", new byte[0]);
            } else if (n == 2 && m.equals("POST") && s[1].equals("push_token")) {
                me.pushToken = ex.form().get("push_token");
                ex.send(200, "text/plain", new byte[0]);
            } else if (n == 2 && m.equals("GET") && s[1].equals("activities")) {
                List<JsonElement> list = new ArrayList<>();
                for (int i = activities.size() - 1; i >= 0; i--) {
                    Activity a = activities.get(i);
                    if (a.toUser == me.uid && docs.containsKey(a.docId)) list.add(activityJson(a, me));
                }
                ex.sendJson(200, StandInServer.array(pageAfter(list, ex.query.get("offset_id"))));
            } else if (n == 2 && m.equals("GET")) {
                userLists(ex, s[1], me, me);
            } else {
                ex.sendJson(404, StandInServer.error("Not found"));
            }
            return;
        }
        if (s[0].equals("doc")) {
            docs(ex, s, me);
            return;
        }
        ex.sendJson(404, StandInServer.error("Not found"));
    }

    private boolean requireUser(StandInServer.Exchange ex, User me) throws IOException {
        if (me == null) {
            ex.sendJson(401, StandInServer.error("Unauthorized"));
            return false;
        }
        return true;
    }

    private User viewer(StandInServer.Exchange ex) {
        String auth = ex.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        Integer uid = sessions.get(auth.substring(7).trim());
        return uid == null ? null : users.get(uid);
    }
    // endregion

    // region users
    private void auth(StandInServer.Exchange ex) throws IOException {
        Map<String, String> form = ex.form();
        String provider = form.get("provider");
        String token = form.get("provider_token");
        if (provider == null || provider.isEmpty() || token == null || token.isEmpty()) {
            ex.sendJson(400, StandInServer.error("provider and provider_token are required"));
            return;
        }
        User user = null;
        for (User u : users.values()) {
            if (provider.equals(u.provider) && token.equals(u.providerToken)) user = u;
        }
        if (user == null) {
            user = new User();
            user.uid = nextUserId++;
            user.provider = provider;
            user.providerToken = token;
            user.name = "User " + user.uid;
            users.put(user.uid, user);
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, user.uid);
        JsonObject result = new JsonObject();
        result.addProperty("token", session);
        result.add("me", userJson(user, user));
        ex.sendJson(200, result);
    }

    private void userLists(StandInServer.Exchange ex, String list, User user, User me) throws IOException {
        switch (list) {
            case "followers":
            case "following": {
                List<JsonElement> result = new ArrayList<>();
                for (User u : users.values()) {
                    boolean match = list.equals("following") ? user.following.contains(u.uid) : u.following.contains(user.uid);
                    if (match) result.add(userJson(u, me));
                }
                ex.sendJson(200, StandInServer.array(pageAfterUid(result, ex.query.get("offset_id"))));
                break;
            }
            case "feed": {
                boolean exclusive = "EXCLUSIVE".equals(ex.query.get("mode"));
                page(ex, sorted(d -> d.owner == user.uid && (!exclusive || d.parentId == 0), recent()), me);
                break;
            }
            case "collection":
                page(ex, sorted(d -> d.bookmarks.contains(user.uid), recent()), me);
                break;
            case "effects":
                ex.sendJson(200, new JsonArray());
                break;
            default:
                ex.sendJson(404, StandInServer.error("Not found"));
        }
    }

    private void userAction(StandInServer.Exchange ex, String action, User user, User me) throws IOException {
        switch (action) {
            case "follow":
                if (user.uid != me.uid && me.following.add(user.uid)) addActivity(user.uid, me.uid, "follow", 0, 0);
                break;
            case "unfollow":
                me.following.remove(user.uid);
                break;
            case "abuse":
                abuseReports.add("user " + user.uid + " by " + me.uid + ": " + ex.form().get("text"));
                break;
            default:
                ex.sendJson(404, StandInServer.error("Not found"));
                return;
        }
        ex.send(200, "text/plain", new byte[0]);
    }

    private void deleteUser(User user) {
        users.remove(user.uid);
        sessions.values().removeIf(uid -> uid == user.uid);
        docs.values().removeIf(d -> d.owner == user.uid);
        comments.values().removeIf(c -> c.user == user.uid || !docs.containsKey(c.docId));
        activities.removeIf(a -> a.toUser == user.uid || a.fromUser == user.uid);
        for (User u : users.values()) u.following.remove(user.uid);
        for (Doc d : docs.values()) {
            d.likes.remove(user.uid);
            d.bookmarks.remove(user.uid);
        }
    }

    private JsonObject userJson(User u, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", u.uid);
        o.addProperty("name", u.name);
        o.addProperty("first_name", "User");
        o.addProperty("last_name", Integer.toString(u.uid));
        o.addProperty("share_url", "https://community.api.example/u/" + u.uid);
        int likes = 0;
        for (Doc d : docs.values()) if (d.owner == u.uid) likes += d.likes.size();
        o.addProperty("likes", likes);
        int followers = 0;
        for (User other : users.values()) if (other.following.contains(u.uid)) followers++;
        o.addProperty("followers", followers);
        o.addProperty("following", u.following.size());
        o.addProperty("is_new", u.isNew);
        o.addProperty("community_effects", false);
        JsonObject me = new JsonObject();
        me.addProperty("is_owner", viewer != null && viewer.uid == u.uid);
        me.addProperty("is_following", viewer != null && viewer.following.contains(u.uid));
        me.addProperty("is_followed", viewer != null && u.following.contains(viewer.uid));
        o.add("me", me);
        JsonObject item = new JsonObject();
        item.addProperty("id", Integer.toString(u.uid));
        item.addProperty("username", u.name);
        item.addProperty("fullname", u.name);
        JsonObject social = new JsonObject();
        social.add(socialKey(u.provider), item);
        o.add("social", social);
        return o;
    }

    private static String socialKey(String provider) {
        switch (provider.toLowerCase(Locale.US)) {
            case "google":
                return "gl";
            case "huawei":
                return "hw";
            case "instagram":
                return "ig";
            default:
                return "fb";
        }
    }

    private JsonObject userResult(User user, User viewer) {
        JsonObject o = new JsonObject();
        o.add("user", userJson(user, viewer));
        int newLikes = 0, newFollowers = 0, sumLikes = 0, sumDocs = 0;
        boolean self = viewer != null && viewer.uid == user.uid;  // unread counts go to the user alone
        for (Activity a : activities) {
            if (self && a.toUser == user.uid && !a.seen && a.type.equals("like")) newLikes++;
            if (self && a.toUser == user.uid && !a.seen && a.type.equals("follow")) newFollowers++;
        }
        List<Doc> own = sorted(d -> d.owner == user.uid, recent());
        for (Doc d : own) {
            sumLikes += d.likes.size();
            sumDocs++;
        }
        o.addProperty("new_likes", newLikes);
        o.addProperty("new_followers", newFollowers);
        o.addProperty("sum_likes", sumLikes);
        o.addProperty("sum_docs", sumDocs);
        o.add("feed", docsJson(own.subList(0, Math.min(PAGE, own.size())), viewer));
        return o;
    }
    // endregion

    // region docs
    private void docs(StandInServer.Exchange ex, String[] s, User me) throws IOException {
        String m = ex.method;
        int n = s.length;
        if (n == 1 && m.equals("POST")) {
            if (requireUser(ex, me)) createDoc(ex, me);
            return;
        }
        Doc doc = n >= 2 ? docs.get(Long.parseLong(s[1])) : null;
        if (doc == null) {
            ex.sendJson(404, StandInServer.error("No such doc"));
            return;
        }
        if (n == 2 && m.equals("GET")) {
            ex.sendJson(200, docJson(doc, me));
            return;
        }
        if (n == 3 && m.equals("GET") && s[2].equals("comments")) {
            commentFeed(ex, doc, me);
            return;
        }
        if (n == 4 && m.equals("GET") && s[2].equals("comment")) {
            Comment c = comments.get(Integer.parseInt(s[3]));
            if (c == null || c.docId != doc.id) ex.sendJson(404, StandInServer.error("No such comment"));
            else ex.sendJson(200, commentJson(c, me));
            return;
        }
        if (!requireUser(ex, me)) return;
        if (n == 2 && m.equals("PUT")) {
            if (doc.owner != me.uid) {
                ex.sendJson(403, StandInServer.error("Not the owner"));
                return;
            }
            JsonObject data = JsonParser.parseString(String.valueOf(ex.form().get("data"))).getAsJsonObject();
            doc.description = data.has("description") && !data.get("description").isJsonNull() ? data.get("description").getAsString() : null;
        } else if (n == 2 && m.equals("DELETE")) {
            if (doc.owner != me.uid) {
                ex.sendJson(403, StandInServer.error("Not the owner"));
                return;
            }
            docs.remove(doc.id);
            comments.values().removeIf(c -> c.docId == doc.id);
            activities.removeIf(a -> a.docId == doc.id);
        } else if (n == 3 && m.equals("POST")) {
            switch (s[2]) {
                case "like":
                    if (doc.likes.add(me.uid)) addActivity(doc.owner, me.uid, "like", doc.id, 0);
                    break;
                case "unlike":
                    doc.likes.remove(me.uid);
                    break;
                case "bookmark":
                    doc.bookmarks.add(me.uid);
                    break;
                case "unbookmark":
                    doc.bookmarks.remove(me.uid);
                    break;
                case "abuse":
                    abuseReports.add("doc " + doc.id + " by " + me.uid + ": " + ex.form().get("text"));
                    break;
                case "comment": {
                    Map<String, String> form = ex.form();
                    String text = form.get("text");
                    if (text == null || text.trim().isEmpty()) {
                        ex.sendJson(400, StandInServer.error("Empty comment"));
                        return;
                    }
                    Comment c = new Comment();
                    c.id = nextCommentId++;
                    c.docId = doc.id;
                    c.user = me.uid;
                    c.text = text;
                    c.parentId = form.containsKey("parent_id") ? Integer.parseInt(form.get("parent_id")) : 0;
                    comments.put(c.id, c);
                    addActivity(doc.owner, me.uid, "new_comment", doc.id, c.id);
                    break;
                }
                default:
                    ex.sendJson(404, StandInServer.error("Not found"));
                    return;
            }
        } else if (n == 5 && s[2].equals("comment") && m.equals("POST") && s[4].equals("abuse")) {
            abuseReports.add("comment " + s[3] + " by " + me.uid);
        } else if (n == 4 && s[2].equals("comment") && m.equals("DELETE")) {
            Comment c = comments.get(Integer.parseInt(s[3]));
            if (c == null || c.docId != doc.id) {
                ex.sendJson(404, StandInServer.error("No such comment"));
                return;
            }
            if (c.user != me.uid && doc.owner != me.uid) {
                ex.sendJson(403, StandInServer.error("Not the author"));
                return;
            }
            comments.remove(c.id);
        } else {
            ex.sendJson(404, StandInServer.error("Not found"));
            return;
        }
        ex.send(200, "text/plain", new byte[0]);
    }

    /**
     * POST doc, data = the app's NewDoc (description, content, steps, parent_id, result_url).
     */
    private void createDoc(StandInServer.Exchange ex, User me) throws IOException {
        JsonObject data = JsonParser.parseString(String.valueOf(ex.form().get("data"))).getAsJsonObject();
        String resultUrl = data.has("result_url") && !data.get("result_url").isJsonNull() ? data.get("result_url").getAsString() : null;
        ImageStore.Stored result = images.get(resultUrl);
        if (result == null) {
            ex.sendJson(400, StandInServer.error("Unknown result_url"));
            return;
        }
        Doc doc = new Doc();
        doc.id = nextDocId++;
        doc.owner = me.uid;
        doc.resultUrl = resultUrl;
        try {
            BufferedImage image = ImageOps.decode(result.bytes);
            doc.width = image.getWidth();
            doc.height = image.getHeight();
        } catch (IOException e) {
            ex.sendJson(400, StandInServer.error("result_url is not an image"));
            return;
        }
        doc.description = data.has("description") && !data.get("description").isJsonNull() ? data.get("description").getAsString() : null;
        if (data.has("steps")) doc.steps = data.get("steps");
        if (data.has("content")) doc.content = data.get("content");
        doc.contentPreview = contentPreview(doc.content);
        long parentId = data.has("parent_id") ? data.get("parent_id").getAsLong() : 0;
        Doc parent = docs.get(parentId);
        if (parent != null) {
            doc.parentId = parent.id;
            doc.originalId = parent.originalId != 0 ? parent.originalId : parent.id;
            addActivity(parent.owner, me.uid, "repost", doc.id, 0);
        }
        docs.put(doc.id, doc);
        ex.sendJson(200, docJson(doc, me));
    }

    private void addActivity(int toUser, int fromUser, String type, long docId, int commentId) {
        if (toUser == fromUser) return;
        Activity a = new Activity();
        a.id = nextActivityId++;
        a.toUser = toUser;
        a.fromUser = fromUser;
        a.type = type;
        a.docId = docId;
        a.commentId = commentId;
        activities.add(a);
    }

    private JsonObject activityJson(Activity a, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        User from = users.get(a.fromUser);
        if (from != null) o.add("user", userJson(from, viewer));
        o.addProperty("type", a.type);
        o.add("doc", docJson(docs.get(a.docId), viewer));
        Comment c = comments.get(a.commentId);
        if (c != null) o.add("comment", commentJson(c, viewer));
        o.addProperty("is_new", !a.seen);
        return o;
    }

    private JsonObject docJson(Doc d, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        User owner = users.get(d.owner);
        if (owner != null) o.add("user", userJson(owner, viewer));
        o.addProperty("likes", d.likes.size());
        // the description, sent with the comments as comment_owner, counts as one (as the app counts them)
        int children = 0, commentCount = hasOwnerComment(d, owner) ? 1 : 0;
        for (Doc other : docs.values()) if (other.parentId == d.id) children++;
        for (Comment c : comments.values()) if (c.docId == d.id) commentCount++;
        o.addProperty("amount_children", children);
        o.addProperty("amount_comments", commentCount);
        o.addProperty("parent_id", d.parentId);
        o.addProperty("original_id", d.originalId);
        o.addProperty("result_url", d.resultUrl);
        JsonObject size = new JsonObject();
        size.addProperty("width", d.width);
        size.addProperty("height", d.height);
        o.add("result_size", size);
        o.addProperty("description", d.description);
        o.addProperty("share_url", "https://community.api.example/d/" + d.id);
        o.add("steps", d.steps);
        o.add("content", d.content);
        o.add("content_preview", d.contentPreview);
        JsonObject me = new JsonObject();
        me.addProperty("liked", viewer != null && d.likes.contains(viewer.uid));
        me.addProperty("bookmarked", viewer != null && d.bookmarks.contains(viewer.uid));
        me.addProperty("is_owner", viewer != null && d.owner == viewer.uid);
        o.add("me", me);
        return o;
    }

    /** The post's first photo (the first entry of its content with a url) and its size: the original that a post's screen shows. */
    private JsonElement contentPreview(JsonElement content) {
        if (!content.isJsonArray()) return JsonNull.INSTANCE;
        for (JsonElement c : content.getAsJsonArray()) {
            JsonElement url = c.isJsonObject() ? c.getAsJsonObject().get("url") : null;
            if (url == null || !url.isJsonPrimitive()) continue;
            JsonObject preview = new JsonObject();
            preview.add("url", url);
            ImageStore.Stored stored = images.get(url.getAsString());
            if (stored != null) try {
                BufferedImage image = ImageOps.decode(stored.bytes);
                JsonObject size = new JsonObject();
                size.addProperty("width", image.getWidth());
                size.addProperty("height", image.getHeight());
                preview.add("original_size", size);
            } catch (IOException e) {
                // not an image: the preview goes without its size
            }
            return preview;
        }
        return JsonNull.INSTANCE;
    }

    private JsonArray docsJson(List<Doc> list, User viewer) {
        JsonArray array = new JsonArray();
        for (Doc d : list) array.add(docJson(d, viewer));
        return array;
    }

    /** A post's description, when it has one and its owner is known, is sent with its comments as comment_owner. */
    private static boolean hasOwnerComment(Doc doc, User owner) {
        return doc.description != null && !doc.description.isEmpty() && owner != null;
    }

    private void commentFeed(StandInServer.Exchange ex, Doc doc, User me) {
        List<JsonElement> list = new ArrayList<>();
        for (Comment c : comments.values()) if (c.docId == doc.id) list.add(commentJson(c, me));
        JsonObject feed = new JsonObject();
        feed.add("comments", StandInServer.array(pageAfter(list, ex.query.get("offset_id"))));
        User owner = users.get(doc.owner);
        if (hasOwnerComment(doc, owner)) {
            JsonObject ownerComment = new JsonObject();
            ownerComment.addProperty("id", 0);
            ownerComment.addProperty("doc_id", doc.id);
            ownerComment.addProperty("text", doc.description);
            ownerComment.add("user", userJson(owner, me));
            feed.add("comment_owner", ownerComment);
        }
        try {
            ex.sendJson(200, feed);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject commentJson(Comment c, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("doc_id", c.docId);
        o.addProperty("text", c.text);
        User author = users.get(c.user);
        if (author != null) o.add("user", userJson(author, viewer));
        JsonObject me = new JsonObject();
        me.addProperty("is_owner", viewer != null && viewer.uid == c.user);
        o.add("me", me);
        Comment parent = comments.get(c.parentId);
        if (parent != null) o.add("parent", commentJson(parent, viewer));
        return o;
    }
    // endregion

    // region feeds
    private void feeds(StandInServer.Exchange ex, String[] s, User me) throws IOException {
        String kind = s.length > 1 ? s[1] : "";
        switch (kind) {
            case "": {
                JsonObject feed = new JsonObject();
                feed.addProperty("type", "trending");
                List<Doc> list = sorted(d -> true, trending());
                feed.add("feed", docsJson(list.subList(0, Math.min(PAGE, list.size())), me));
                ex.sendJson(200, feed);
                return;
            }
            case "best":
                page(ex, sorted(d -> true, best()), me);
                return;
            case "recent":
                page(ex, sorted(d -> true, recent()), me);
                return;
            case "trending":
                page(ex, sorted(d -> true, trending()), me);
                return;
            case "teaser": {
                List<Doc> list = sorted(d -> true, best());
                ex.sendJson(200, docsJson(list.subList(0, Math.min(5, list.size())), me));
                return;
            }
            case "children": {
                Doc self = s.length > 2 ? docs.get(Long.parseLong(s[2])) : null;
                if (self == null) {
                    ex.sendJson(404, StandInServer.error("No such doc"));
                    return;
                }
                JsonObject result = new JsonObject();
                result.add("self", docJson(self, me));
                Doc original = docs.get(self.originalId != 0 ? self.originalId : self.id);
                User author = original == null ? null : users.get(original.owner);
                if (author != null) result.add("original_author", userJson(author, me));
                List<Doc> children = sorted(d -> d.parentId == self.id, recent());
                result.add("feed", docsJson(pageAfterDoc(children, ex.query.get("offset_id")), me));
                ex.sendJson(200, result);
                return;
            }
            default:
                ex.sendJson(404, StandInServer.error("Not found"));
        }
    }

    private void page(StandInServer.Exchange ex, List<Doc> list, User me) throws IOException {
        ex.sendJson(200, docsJson(pageAfterDoc(list, ex.query.get("offset_id")), me));
    }

    /**
     * The PAGE docs after the one with id offsetId (from the start without it).
     */
    private static List<Doc> pageAfterDoc(List<Doc> list, String offsetId) {
        int start = 0;
        if (offsetId != null && !offsetId.isEmpty()) {
            long id = Long.parseLong(offsetId);
            for (int i = 0; i < list.size(); i++) if (list.get(i).id == id) start = i + 1;
        }
        return new ArrayList<>(list.subList(Math.min(start, list.size()), Math.min(start + PAGE, list.size())));
    }

    private static List<JsonElement> pageAfter(List<JsonElement> list, String offsetId) {
        int start = 0;
        if (offsetId != null && !offsetId.isEmpty()) {
            long id = Long.parseLong(offsetId);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getAsJsonObject().get("id").getAsLong() == id) start = i + 1;
            }
        }
        return new ArrayList<>(list.subList(Math.min(start, list.size()), Math.min(start + PAGE, list.size())));
    }

    private static List<JsonElement> pageAfterUid(List<JsonElement> list, String offsetId) {
        int start = 0;
        if (offsetId != null && !offsetId.isEmpty()) {
            long id = Long.parseLong(offsetId);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getAsJsonObject().get("uid").getAsLong() == id) start = i + 1;
            }
        }
        return new ArrayList<>(list.subList(Math.min(start, list.size()), Math.min(start + PAGE, list.size())));
    }

    private List<Doc> sorted(Predicate<Doc> filter, Comparator<Doc> order) {
        List<Doc> list = new ArrayList<>();
        for (Doc d : docs.values()) if (filter.test(d)) list.add(d);
        list.sort(order);
        return list;
    }

    private static Comparator<Doc> recent() {
        return (a, b) -> Long.compare(b.id, a.id);
    }

    private static Comparator<Doc> best() {
        return Comparator.<Doc>comparingInt(d -> -d.likes.size()).thenComparing(recent());
    }

    private Comparator<Doc> trending() {
        return Comparator.<Doc>comparingInt(d -> -(d.likes.size() + commentsOf(d) + childrenOf(d))).thenComparing(recent());
    }

    private int commentsOf(Doc d) {
        int count = 0;
        for (Comment c : comments.values()) if (c.docId == d.id) count++;
        return count;
    }

    private int childrenOf(Doc d) {
        int count = 0;
        for (Doc other : docs.values()) if (other.parentId == d.id) count++;
        return count;
    }

    private static boolean usesTemplate(Doc d, long templateId) {
        if (!d.steps.isJsonArray()) return false;
        for (JsonElement step : d.steps.getAsJsonArray()) {
            JsonObject o = step.getAsJsonObject();
            if (o.has("type") && "template".equals(o.get("type").getAsString()) && o.has("id") && o.get("id").getAsLong() == templateId) {
                return true;
            }
        }
        return false;
    }
    // endregion

    // region search
    private static boolean matches(Doc d, String q) {
        if (q == null || q.isEmpty()) return true;
        String query = q.startsWith("#") ? q.substring(1) : q;
        return d.description != null && d.description.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    /**
     * Hashtags of the descriptions, with the number of docs having each, most used first.
     */
    private List<Map.Entry<String, Integer>> tags(Comparator<Doc> weight) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Doc d : sorted(x -> x.description != null, weight)) {
            Set<String> seen = new LinkedHashSet<>();
            Matcher matcher = HASHTAG.matcher(d.description);
            while (matcher.find()) seen.add(matcher.group(1).toLowerCase(Locale.ROOT));
            for (String tag : seen) counts.merge(tag, 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> list = new ArrayList<>(counts.entrySet());
        list.sort((a, b) -> b.getValue() - a.getValue());
        return list;
    }

    private void search(StandInServer.Exchange ex, String[] s, User me) throws IOException {
        String kind = s.length > 1 ? s[1] : "";
        String q = ex.query.get("q");
        if (kind.equals("feed") && s.length > 2) {
            page(ex, sorted(d -> matches(d, q), s[2].equals("best") ? best() : recent()), me);
            return;
        }
        if (!kind.equals("hints") && !kind.equals("trending") && !kind.equals("best")) {
            ex.sendJson(404, StandInServer.error("Not found"));
            return;
        }
        JsonArray result = new JsonArray();
        String prefix = q == null ? "" : q.replace("#", "").toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Integer> tag : tags(kind.equals("best") ? best() : trending())) {
            if (!kind.equals("hints") || tag.getKey().startsWith(prefix)) {
                JsonObject t = new JsonObject();
                t.addProperty("term", tag.getKey());
                t.addProperty("amount_results", tag.getValue());
                result.add(t);
            }
        }
        ex.sendJson(200, result);
    }

    /**
     * search-api.example (similar: docs whose result looks most like the photo, by mean colour)
     * and feed-api.example (batch: docs by ids).
     */
    synchronized void handleSearch(StandInServer.Exchange ex) throws IOException {
        User me = viewer(ex);
        if (ex.path.endsWith("/api/v1/search/batch")) {
            List<Doc> list = new ArrayList<>();
            String ids = ex.query.get("ids");
            if (ids != null) {
                for (String id : ids.split(",")) {
                    Doc d = id.trim().isEmpty() ? null : docs.get(Long.parseLong(id.trim()));
                    if (d != null) list.add(d);
                }
            }
            ex.sendJson(200, docsJson(list, me));
            return;
        }
        if (!ex.path.endsWith("/api/v1/search/similar") || !ex.method.equals("POST")) {
            ex.sendJson(404, StandInServer.error("Not found"));
            return;
        }
        Map<String, String> form = ex.form();
        ImageStore.Stored content = images.get(form.get("content_url"));
        if (content == null) {
            ex.sendJson(400, StandInServer.error("Unknown content_url"));
            return;
        }
        float[] crop = null;
        String cropArr = form.get("crop");
        if (cropArr != null && !cropArr.isEmpty()) {
            // "left,top,right,bottom", normalized
            String[] values = cropArr.replaceAll("[\\[\\] ]", "").split(",");
            if (values.length == 4) {
                crop = new float[]{Float.parseFloat(values[0]), Float.parseFloat(values[1]), Float.parseFloat(values[2]), Float.parseFloat(values[3])};
            }
        }
        int rotate = form.containsKey("rotate") ? Integer.parseInt(form.get("rotate")) : 0;
        final int target = ImageOps.averageColor(ImageOps.cropAndRotate(ImageOps.decode(content.bytes), crop, rotate, 0));
        final Map<Long, Integer> distance = new HashMap<>();
        for (Doc d : docs.values()) {
            ImageStore.Stored result = images.get(d.resultUrl);
            if (result != null) {
                distance.put(d.id, ImageOps.colorDistance(target, ImageOps.averageColor(ImageOps.decode(result.bytes))));
            }
        }
        List<Doc> list = sorted(d -> distance.containsKey(d.id), Comparator.comparingInt(d -> distance.get(d.id)));
        ex.sendJson(200, docsJson(list.subList(0, Math.min(PAGE, list.size())), me));
    }

    /**
     * search.images.example: images/search over the result images of the docs whose description
     * matches q; tags lists the hashtags held.
     */
    synchronized void handleImageSearch(StandInServer.Exchange ex) throws IOException {
        if (ex.path.endsWith("/tags")) {
            JsonArray result = new JsonArray();
            for (Map.Entry<String, Integer> tag : tags(trending())) {
                JsonObject t = new JsonObject();
                t.addProperty("tag", tag.getKey());
                result.add(t);
            }
            ex.sendJson(200, result);
            return;
        }
        if (!ex.path.endsWith("/images/search")) {
            ex.sendJson(404, StandInServer.error("Not found"));
            return;
        }
        String q = ex.query.get("q");
        int offset = ex.query.containsKey("offset") ? Integer.parseInt(ex.query.get("offset")) : 0;
        int count = ex.query.containsKey("count") ? Integer.parseInt(ex.query.get("count")) : PAGE;
        List<Doc> found = sorted(d -> matches(d, q), recent());
        JsonArray value = new JsonArray();
        for (int i = offset; i < Math.min(found.size(), offset + count); i++) {
            Doc d = found.get(i);
            ImageStore.Stored stored = images.get(d.resultUrl);
            JsonObject item = new JsonObject();
            item.addProperty("contentUrl", d.resultUrl);
            item.addProperty("thumbnailUrl", d.resultUrl);
            if (stored != null) {
                item.addProperty("accentColor", String.format(Locale.US, "%06X", ImageOps.averageColor(ImageOps.decode(stored.bytes))));
            }
            value.add(item);
        }
        JsonObject result = new JsonObject();
        result.add("value", value);
        result.addProperty("nextOffset", offset + count < found.size() ? offset + count : 0);
        ex.sendJson(200, result);
    }
    // endregion
}
