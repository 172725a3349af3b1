/*
 * Replacement for the app's REST API (api/) and photo storage (app-images/), which can't be had
 * here: one small HTTP server on a loopback port, its state in memory, seeded from a JSON file
 * (seed.json beside this file, with placeholder images in images/). Every reply is computed from
 * that state and the request. The tests start it in-process; README shows how to start it by
 * itself: server.ApiServer <port> <seed file>.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ApiServer {

    static class User {
        String guid, age, gender, locationCode;
        Set<String> seen = new HashSet<>();
    }

    static class Photo {
        String url, owner, disapprovalReason;
        Date inserted;
        int approved, order;
        boolean active, deleted;
    }

    static class Vote {
        String photoUrl, userGuid;
        List<String> tags;
        Date modified;
    }

    static class Comment {
        String photoUrl, userGuid, text;
        int approved;
        Date inserted;
    }

    private final HttpServer http;
    private final String baseUrl;
    private final JsonArray tags;
    private final Map<String, User> users = new HashMap<>();
    private final List<Photo> photos = new ArrayList<>();
    private final List<Vote> votes = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<String[]> appEvents = new ArrayList<>();
    private final Map<String, byte[]> blobs = new HashMap<>();

    public static void main(String[] args) throws IOException {
        ApiServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("api.url=" + server.apiUrl() + " photos.url=" + server.photosUrl());
    }

    /** Port 0 takes any free port. */
    public static ApiServer start(int port, String seedPath) throws IOException {
        return new ApiServer(port, new File(seedPath));
    }

    private ApiServer(int port, File seedFile) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://localhost:" + http.getAddress().getPort() + "/";
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        tags = seed.getAsJsonArray("tags");
        for (JsonElement element : seed.getAsJsonArray("users")) {
            addUser(element.getAsJsonObject());
        }
        for (JsonElement element : seed.getAsJsonArray("photos")) {
            JsonObject seeded = element.getAsJsonObject();
            String name = seeded.get("name").getAsString();
            blobs.put(name, Files.readAllBytes(new File(seedFile.getParentFile(), "images/" + name).toPath()));
            Photo photo = addPhoto(seeded.get("owner").getAsString(), photosUrl() + name, parseDate(seeded.get("date_inserted")));
            photo.approved = seeded.get("photo_approved").getAsInt();
            photo.active = seeded.get("active").getAsBoolean();
            photo.disapprovalReason = string(seeded, "disapproval_reason");
        }
        for (JsonElement element : seed.getAsJsonArray("votes")) {
            JsonObject seeded = element.getAsJsonObject();
            addVote(seeded.get("user").getAsString(), photosUrl() + seeded.get("photo").getAsString(),
                    new Gson().fromJson(seeded.get("tags"), String[].class), parseDate(seeded.get("date_modified")));
        }
        for (JsonElement element : seed.getAsJsonArray("comments")) {
            JsonObject seeded = element.getAsJsonObject();
            Comment comment = setComment(seeded.get("user").getAsString(), photosUrl() + seeded.get("photo").getAsString(),
                    seeded.get("text").getAsString(), parseDate(seeded.get("date_inserted")));
            comment.approved = seeded.get("approved").getAsInt();
        }
        http.createContext("/", this::handle);
        http.start();
    }

    public String apiUrl() {
        return baseUrl + "api/";
    }

    public String photosUrl() {
        return baseUrl + "app-images/";
    }

    public void stop() {
        http.stop(0);
    }

    /** A reply: an HTTP status and an optional body. */
    private static class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private static final Reply OK = new Reply(200, null, null);

    private static Reply fail(int status) {
        return new Reply(status, null, null);
    }

    private static Reply result(JsonArray result) {
        JsonObject body = new JsonObject();
        body.add("result", result);
        return new Reply(200, body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(exchange);
            }
        } catch (RuntimeException e) {
            reply = fail(400);
        }
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        exchange.sendResponseHeaders(reply.status, reply.body == null ? -1 : reply.body.length);
        if (reply.body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.startsWith("/app-images/")) {
            String name = path.substring("/app-images/".length());
            if (method.equals("PUT")) {
                if (!"BlockBlob".equals(exchange.getRequestHeaders().getFirst("x-ms-blob-type"))) {
                    return fail(400);
                }
                // Any PUT that carries the block-blob header is stored under the name from the
                // path, with no authorization checked and no other request header read. Azure Blob
                // Storage, whose Put Blob request uses this header, refuses a write without a
                // valid shared key or SAS signature.
                blobs.put(name, readAll(exchange.getRequestBody()));
                // Only the 201 status comes back. Azure also answers a Put Blob with 201, but it
                // adds headers such as ETag and Last-Modified, which this stub leaves out.
                return new Reply(201, null, null);
            }
            byte[] blob = blobs.get(name);
            // The content type comes from the name's ending: image/png for .png and image/jpeg for
            // anything else, whatever type the upload declared. Azure instead returns the
            // Content-Type that was stored with the blob when it was uploaded.
            return blob == null ? fail(404) : new Reply(200, blob, name.endsWith(".png") ? "image/png" : "image/jpeg");
        }
        if (!path.startsWith("/api/")) {
            return fail(404);
        }
        String endpoint = path.substring("/api/".length());
        if (method.equals("POST")) {
            JsonObject body = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            return post(endpoint, body);
        }
        return get(endpoint, query(exchange.getRequestURI().getRawQuery()));
    }

    private Reply post(String endpoint, JsonObject body) {
        if (endpoint.equals("create_update_user")) {
            String age = string(body, "age");
            if (string(body, "user_guid") == null || age == null || !age.matches("[0-9]{1,3}")) {
                return fail(400);
            }
            addUser(body);
            return OK;
        }
        User user = users.get(string(body, "user_guid"));
        if (user == null) {
            return fail(404);
        }
        if (endpoint.equals("add_app_event")) {
            appEvents.add(new String[] { user.guid, string(body, "app_event_name") });
            return OK;
        }
        String photoUrl = string(body, "photo_url");
        if (endpoint.equals("add_photo")) {
            if (photoUrl == null || findPhoto(photoUrl) != null) {
                return fail(400);
            }
            addPhoto(user.guid, photoUrl, new Date()).active = true;
            return OK;
        }
        Photo photo = findPhoto(photoUrl);
        if (photo == null) {
            return fail(404);
        }
        switch (endpoint) {
            case "add_user_photo_tags":
                addVote(user.guid, photo.url, new Gson().fromJson(body.get("tags"), String[].class), new Date());
                return OK;
            case "set_photo_properties":
                if (!photo.owner.equals(user.guid)) {
                    return fail(403);
                }
                photo.active = "1".equals(string(body, "active"));
                photo.deleted = "1".equals(string(body, "deleted"));
                return OK;
            case "add_photo_comment":
                setComment(user.guid, photo.url, string(body, "photo_comment_text"), new Date());
                return OK;
            default:
                return fail(404);
        }
    }

    private Reply get(String endpoint, Map<String, String> query) {
        if (endpoint.equals("get_tags")) {
            return result(tags);
        }
        User user = users.get(query.get("user_guid"));
        if (user == null) {
            return fail(404);
        }
        JsonArray result = new JsonArray();
        if (endpoint.equals("get_next_photo")) {
            String gender = query.getOrDefault("gender", "");
            int limit = Integer.parseInt(query.get("number_of_photos"));
            for (Photo photo : photos) {
                User owner = users.get(photo.owner);
                if (result.size() < limit && photo.approved == 1 && photo.active && !photo.deleted && !owner.guid.equals(user.guid)
                        && !user.seen.contains(photo.url) && (gender.isEmpty() || gender.equals(owner.gender))) {
                    JsonObject item = new JsonObject();
                    item.addProperty("photo_url", photo.url);
                    item.addProperty("gender_name", owner.gender);
                    result.add(item);
                }
            }
            return result(result);
        }
        if (endpoint.equals("get_user_photos")) {
            boolean includeDisapproved = "1".equals(query.get("include_disapproved"));
            for (Photo photo : photos) {
                if (photo.owner.equals(user.guid) && !photo.deleted && (photo.approved != 2 || includeDisapproved)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("photo_url", photo.url);
                    item.addProperty("date_inserted", formatDate(photo.inserted));
                    item.addProperty("photo_approved", photo.approved);
                    item.addProperty("photo_order", photo.order);
                    item.addProperty("number_of_voters", votesOn(photo.url).size());
                    item.addProperty("is_active_for_user", photo.active ? 1 : 0);
                    result.add(item);
                }
            }
            return result(result);
        }
        Photo photo = findPhoto(query.get("photo_url"));
        if (photo == null) {
            return fail(404);
        }
        switch (endpoint) {
            case "get_photo_tag_counts":
                return result(tagCounts(photo, Integer.parseInt(query.get("number_of_tags"))));
            case "get_photo_tags":
                return result(voters(photo, Integer.parseInt(query.get("number_of_users")), parseDate(query.get("start_date_modified"))));
            case "get_photo_question":
                Comment question = findComment(photo.owner, photo.url);
                if (question != null && (question.approved == 1 || user.guid.equals(photo.owner))) {
                    result.add(commentJson(question, user));
                }
                return result(result);
            case "get_photo_comments":
                for (Comment comment : comments) {
                    if (comment.photoUrl.equals(photo.url) && !comment.userGuid.equals(photo.owner)
                            && (comment.approved == 1 || comment.userGuid.equals(user.guid))) {
                        result.add(commentJson(comment, user));
                    }
                }
                return result(result);
            case "get_own_photo_comments":
                Comment own = findComment(user.guid, photo.url);
                if (own != null) {
                    result.add(commentJson(own, user));
                }
                return result(result);
            case "get_photo_disapproval_reason":
                if (photo.approved == 2 && photo.disapprovalReason != null) {
                    JsonObject item = new JsonObject();
                    item.addProperty("photo_disapproval_reason_name", photo.disapprovalReason);
                    result.add(item);
                }
                return result(result);
            default:
                return fail(404);
        }
    }

    /** The photo's tags counted over its votes, most first, then by the tags' order. */
    private JsonArray tagCounts(Photo photo, int limit) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Vote vote : votesOn(photo.url)) {
            for (String tag : vote.tags) {
                counts.merge(tag, 1, Integer::sum);
            }
        }
        List<JsonObject> counted = new ArrayList<>();
        for (JsonElement element : tags) {
            JsonObject tag = element.getAsJsonObject();
            Integer count = counts.get(tag.get("tag_name").getAsString());
            if (count != null) {
                JsonObject item = tag.deepCopy();
                item.addProperty("photo_url", photo.url);
                item.addProperty("tag_count", count);
                counted.add(item);
            }
        }
        counted.sort(Comparator.comparingInt((JsonObject item) -> -item.get("tag_count").getAsInt())
                .thenComparingInt(item -> item.get("tag_order").getAsInt()));
        JsonArray result = new JsonArray();
        counted.stream().limit(limit).forEach(result::add);
        return result;
    }

    /** The photo's voters who voted before the given date, newest first. */
    private JsonArray voters(Photo photo, int limit, Date before) {
        List<Vote> photoVotes = votesOn(photo.url);
        photoVotes.removeIf(vote -> !vote.modified.before(before));
        photoVotes.sort(Comparator.comparing((Vote vote) -> vote.modified).reversed());
        JsonArray result = new JsonArray();
        for (Vote vote : photoVotes.subList(0, Math.min(limit, photoVotes.size()))) {
            User voter = users.get(vote.userGuid);
            JsonObject item = new JsonObject();
            item.addProperty("app_user_id", new ArrayList<>(users.keySet()).indexOf(voter.guid) + 1);
            JsonArray voteTags = new JsonArray();
            for (JsonElement tag : tags) {
                if (vote.tags.contains(tag.getAsJsonObject().get("tag_name").getAsString())) {
                    voteTags.add(tag);
                }
            }
            item.add("tags", voteTags);
            Comment comment = findComment(voter.guid, photo.url);
            item.addProperty("photo_comment_text", comment != null && comment.approved == 1 ? comment.text : null);
            item.addProperty("gender_name", voter.gender);
            item.addProperty("location_name", locationName(voter));
            item.addProperty("age", Integer.parseInt(voter.age));
            item.addProperty("date_modified", formatDate(vote.modified));
            result.add(item);
        }
        return result;
    }

    private JsonObject commentJson(Comment comment, User asking) {
        User author = users.get(comment.userGuid);
        JsonObject item = new JsonObject();
        item.addProperty("photo_comment_text", comment.text);
        item.addProperty("is_approved", comment.approved);
        item.addProperty("is_own_comment", comment.userGuid.equals(asking.guid) ? 1 : 0);
        item.addProperty("gender_name", author.gender);
        item.addProperty("age", author.age);
        item.addProperty("location_name", locationName(author));
        item.addProperty("date_inserted", formatDate(comment.inserted));
        return item;
    }

    private void addUser(JsonObject json) {
        User user = users.computeIfAbsent(string(json, "user_guid"), guid -> new User());
        user.guid = string(json, "user_guid");
        user.age = string(json, "age");
        user.gender = string(json, "gender");
        user.locationCode = string(json, "location_code");
    }

    private Photo addPhoto(String owner, String url, Date inserted) {
        Photo photo = new Photo();
        photo.owner = owner;
        photo.url = url;
        photo.inserted = inserted;
        photo.order = photos.size() + 1;
        photos.add(photo);
        return photo;
    }

    /** "Skip" and "Abuse" only mark the photo seen; other tags make the user's vote. */
    private void addVote(String userGuid, String photoUrl, String[] voteTags, Date modified) {
        users.get(userGuid).seen.add(photoUrl);
        List<String> named = new ArrayList<>();
        for (String tag : voteTags) {
            if (!tag.equals("Skip") && !tag.equals("Abuse")) {
                named.add(tag);
            }
        }
        if (named.isEmpty()) {
            return;
        }
        votes.removeIf(vote -> vote.userGuid.equals(userGuid) && vote.photoUrl.equals(photoUrl));
        Vote vote = new Vote();
        vote.userGuid = userGuid;
        vote.photoUrl = photoUrl;
        vote.tags = named;
        vote.modified = modified;
        votes.add(vote);
    }

    /** A null text deletes the user's comment; any other text replaces it, pending approval. */
    private Comment setComment(String userGuid, String photoUrl, String text, Date inserted) {
        comments.removeIf(comment -> comment.userGuid.equals(userGuid) && comment.photoUrl.equals(photoUrl));
        if (text == null) {
            return null;
        }
        Comment comment = new Comment();
        comment.userGuid = userGuid;
        comment.photoUrl = photoUrl;
        comment.text = text;
        comment.inserted = inserted;
        comments.add(comment);
        return comment;
    }

    private List<Vote> votesOn(String photoUrl) {
        List<Vote> result = new ArrayList<>();
        for (Vote vote : votes) {
            if (vote.photoUrl.equals(photoUrl)) {
                result.add(vote);
            }
        }
        return result;
    }

    private Photo findPhoto(String url) {
        for (Photo photo : photos) {
            if (photo.url.equals(url)) {
                return photo;
            }
        }
        return null;
    }

    private Comment findComment(String userGuid, String photoUrl) {
        for (Comment comment : comments) {
            if (comment.userGuid.equals(userGuid) && comment.photoUrl.equals(photoUrl)) {
                return comment;
            }
        }
        return null;
    }

    private static String locationName(User user) {
        return user.locationCode == null ? null : new Locale("", user.locationCode).getDisplayCountry(Locale.ENGLISH);
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** The form that the app's DateSerializer and DateTimeUtils read and write. */
    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String formatDate(Date date) {
        return dateFormat().format(date);
    }

    private static Date parseDate(Object value) {
        try {
            return dateFormat().parse(value instanceof JsonElement ? ((JsonElement) value).getAsString() : (String) value);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
