package com.solrerel.voice.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the servers' database, shared by ImStandIn and ChatStandIn: users, friend relations,
 * groups with their members, quick contacts and the newest app version, seeded from seed.json and
 * kept in memory only; plus the login sessions (token, device id) that ImStandIn issues and
 * ChatStandIn checks.
 */
public class StandInData {
    public static final String SEED = "stubs/com/solrerel/voice/stubs/seed.json";

    public static class Session {
        public final long uid;
        public final long devid;
        public final String token;
        public final String devUUID;

        Session(long uid, long devid, String token, String devUUID) {
            this.uid = uid;
            this.devid = devid;
            this.token = token;
            this.devUUID = devUUID;
        }
    }

    /** The user the app signs in as (the phone that scans the QR code belongs to this user). */
    public final long accountUid;
    /** The other user, a friend of the account (PeerClient signs in as this user). */
    public final long peerUid;
    public final String newestVersion;
    final Map<Long, JSONObject> users = new LinkedHashMap<>();
    /** owner uid -> other uid -> the owner's side of the relation, in the fields of the app's UserFriend */
    final Map<Long, Map<Long, JSONObject>> relations = new HashMap<>();
    final Map<Long, JSONObject> groups = new LinkedHashMap<>();
    final Map<Long, JSONArray> keyboards = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Long> devids = new HashMap<>();
    long nextDevid = 30001;

    /** Seed file: system property stubs.seed, else {@link #SEED} under the working directory (the project). */
    public static StandInData load() {
        File file = new File(System.getProperty("stubs.seed", SEED));
        try {
            return new StandInData(JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("seed not readable: " + file.getAbsolutePath(), e);
        }
    }

    public StandInData(JSONObject seed) {
        accountUid = seed.getLongValue("account");
        peerUid = seed.getLongValue("peer");
        newestVersion = seed.getString("newestVersion");
        long now = System.currentTimeMillis();
        for (JSONObject user : seed.getJSONArray("users").toJavaList(JSONObject.class)) {
            users.put(user.getLong("uid"), user);
        }
        for (JSONArray pair : seed.getJSONArray("friends").toJavaList(JSONArray.class)) {
            relate(pair.getLongValue(0), pair.getLongValue(1), 1, 0, "", now);
            relate(pair.getLongValue(1), pair.getLongValue(0), 1, 0, "", now);
        }
        for (JSONObject apply : seed.getJSONArray("applies").toJavaList(JSONObject.class)) {
            // applyType 1: I asked and wait; applyType 2: the other one asked me
            relate(apply.getLongValue("from"), apply.getLongValue("to"), 0, 1, apply.getString("applyInfo"), now);
            relate(apply.getLongValue("to"), apply.getLongValue("from"), 0, 2, apply.getString("applyInfo"), now);
        }
        for (JSONObject group : seed.getJSONArray("groups").toJavaList(JSONObject.class)) {
            group.put("createTime", now);
            groups.put(group.getLong("gid"), group);
        }
        JSONObject boards = seed.getJSONObject("keyboards");
        for (String uid : boards.keySet()) {
            keyboards.put(Long.valueOf(uid), boards.getJSONArray(uid));
        }
    }

    /** fastjson's JSONObject(Map) wraps the map; a copy is a clone. */
    static JSONObject copy(JSONObject object) {
        return (JSONObject) object.clone();
    }

    private void relate(long owner, long other, int state, int applyType, String applyInfo, long time) {
        JSONObject relation = new JSONObject();
        relation.put("state", state);
        relation.put("applyType", applyType);
        relation.put("applyInfo", applyInfo);
        relation.put("applyTime", time);
        relation.put("agreeTime", state == 1 ? time : 0);
        relation.put("msgTipSet", true);
        relation.put("topSet", false);
        relation.put("black2Friend", false);
        relation.put("black2User", false);
        relations.computeIfAbsent(owner, k -> new HashMap<>()).put(other, relation);
    }

    // ---------------------------------------------------------------- sessions

    /** A login of uid on the device devUUID: one device id per devUUID, one live token per device id. */
    public synchronized Session issueSession(long uid, String devUUID) {
        long devid = devids.computeIfAbsent(devUUID, k -> nextDevid++);
        sessions.values().removeIf(s -> s.devid == devid);
        Session session = new Session(uid, devid, UUID.randomUUID().toString().replace("-", ""), devUUID);
        sessions.put(session.token, session);
        return session;
    }

    public synchronized Session session(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** The session of this device and token, as the chat stand-in checks a client; null when they don't match. */
    public synchronized Session session(long devid, String token) {
        Session session = session(token);
        return session != null && session.devid == devid ? session : null;
    }

    public synchronized void endSession(String token) {
        sessions.remove(token);
    }

    // ---------------------------------------------------------------- what the endpoints answer

    public synchronized JSONObject account(Session session, String tcpUrl, int tcpPort) {
        JSONObject account = copy(users.get(session.uid));
        account.put("token", session.token);
        account.put("devid", session.devid);
        account.put("tcpUrl", tcpUrl);
        account.put("tcpPort", String.valueOf(tcpPort));
        account.put("friendSet", 1);
        return account;
    }

    /** uid's profile as the viewer sees it, with the viewer's side of their relation as userFriend. */
    public synchronized JSONObject user(long viewer, long uid) {
        JSONObject profile = users.get(uid);
        if (profile == null) return null;
        JSONObject user = copy(profile);
        JSONObject relation = relations.getOrDefault(viewer, new HashMap<>()).get(uid);
        if (relation != null) user.put("userFriend", copy(relation));
        return user;
    }

    public synchronized List<JSONObject> friends(long viewer) {
        return related(viewer, false);
    }

    /** Friend applications in either direction, answered ones included. */
    public synchronized List<JSONObject> applies(long viewer) {
        return related(viewer, true);
    }

    private List<JSONObject> related(long viewer, boolean applies) {
        List<JSONObject> list = new ArrayList<>();
        for (Map.Entry<Long, JSONObject> e : relations.getOrDefault(viewer, new HashMap<>()).entrySet()) {
            JSONObject relation = e.getValue();
            if (applies ? relation.getIntValue("applyType") != 0 : relation.getIntValue("state") == 1) {
                list.add(user(viewer, e.getKey()));
            }
        }
        return list;
    }

    /**
     * The viewer answers applicant's pending application: state 1 agreed (both become friends), 2 refused.
     * Returns the applicant as the viewer now sees them, or null when there is no such application.
     */
    public synchronized JSONObject answerApply(long viewer, long applicant, int state) {
        JSONObject mine = relations.getOrDefault(viewer, new HashMap<>()).get(applicant);
        JSONObject theirs = relations.getOrDefault(applicant, new HashMap<>()).get(viewer);
        if (mine == null || theirs == null || mine.getIntValue("applyType") != 2 || mine.getIntValue("state") != 0) {
            return null;
        }
        String timeKey = state == 1 ? "agreeTime" : "rejectTime";
        long now = System.currentTimeMillis();
        for (JSONObject relation : new JSONObject[]{mine, theirs}) {
            relation.put("state", state);
            relation.put(timeKey, now);
        }
        return user(viewer, applicant);
    }

    public synchronized List<Long> members(long gid) {
        JSONObject group = groups.get(gid);
        return group == null ? new ArrayList<>() : group.getJSONArray("members").toJavaList(Long.class);
    }

    /** The group as the viewer sees it (userGroup: the viewer's membership), with or without its members. */
    public synchronized JSONObject group(long viewer, long gid, boolean withMembers) {
        JSONObject seed = groups.get(gid);
        if (seed == null) return null;
        List<Long> members = members(gid);
        JSONObject group = new JSONObject();
        for (String key : new String[]{"gid", "name", "intro", "adminUserId", "createTime"}) {
            group.put(key, seed.get(key));
        }
        group.put("state", 1);
        group.put("type", 1);
        if (members.contains(viewer)) {
            JSONObject userGroup = new JSONObject();
            userGroup.put("state", 1);
            userGroup.put("addressBookState", 1);
            userGroup.put("joinTime", seed.getLongValue("createTime"));
            userGroup.put("userState", 0);
            userGroup.put("msgTipState", 1);
            userGroup.put("topSetState", 0);
            userGroup.put("userManagerState", seed.getLongValue("adminUserId") == viewer ? 1 : 0);
            group.put("userGroup", userGroup);
        }
        if (withMembers) {
            JSONArray list = new JSONArray();
            for (long uid : members) {
                JSONObject profile = users.get(uid);
                JSONObject member = new JSONObject();
                member.put("userId", uid);
                member.put("groupId", gid);
                member.put("state", 1);
                member.put("userNickName", profile.getString("nickName"));
                member.put("nickName", profile.getString("nickName"));
                member.put("letter", profile.getString("letter"));
                member.put("gender", profile.getIntValue("gender"));
                member.put("joinTime", seed.getLongValue("createTime"));
                member.put("userManagerState", seed.getLongValue("adminUserId") == uid ? 1 : 0);
                list.add(member);
            }
            group.put("groupMembers", list);
        }
        return group;
    }

    public synchronized List<JSONObject> groupsOf(long viewer) {
        List<JSONObject> list = new ArrayList<>();
        for (long gid : groups.keySet()) {
            if (members(gid).contains(viewer)) list.add(group(viewer, gid, false));
        }
        return list;
    }

    public synchronized JSONArray keyboard(long uid) {
        return keyboards.getOrDefault(uid, new JSONArray());
    }
}
