/*
 * Stand-in for the message server TService speaks to (not the real one): SocketIO frames on TCP
 * 127.0.0.1:7115. It takes logins (the id and the MD5 of the password of the stand-in's users),
 * tells friends when a user comes and goes, relays chat, location and friend requests and
 * replies between connected users, keeps what a user gets while offline until they log in, and
 * serves the friend list and groups in pages. Users and friends come from the login module
 * (data/users.json), the groups from data/messages.json.
 */
package stubserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kszj.tools.SocketHeader;
import kszj.tools.SocketIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * register() builds FRIENDS from the users that LoginApi has loaded and the groups from
 * messages.json, then accepts connections on loopback in a daemon thread, with one more daemon
 * thread for each Conn. A Conn answers only command 1 until a login succeeds and it is the ONLINE
 * entry for its id; after that, handle() serves its frames. Frames for users who are not connected
 * wait in KEPT. They go out on command 8, or when the client asks for the page count with no
 * friends or for the last friend page. Presence is sent on the first login and when the connection
 * ends.
 */
public final class MessageServer {
    public static final int PORT = 7115;
    /** Friends per page of the friend list (cmd 11). */
    public static final int PAGE_SIZE = 10;

    /** Who is logged in, by user id. */
    public static final Map<Integer, Conn> ONLINE = new ConcurrentHashMap<>();
    /** Frames kept for users who were offline, in arrival order. */
    public static final Map<Integer, List<byte[]>> KEPT = new ConcurrentHashMap<>();
    /** Each user's friends (both ways). */
    public static final Map<Integer, Set<Integer>> FRIENDS = new ConcurrentHashMap<>();
    /** Groups: id -> {name, members}. */
    static final Map<Integer, String> GROUP_NAMES = new LinkedHashMap<>();
    static final Map<Integer, List<Integer>> GROUP_MEMBERS = new LinkedHashMap<>();

    private MessageServer() {
    }

    public static void register() throws Exception {
        for (JSONObject u : LoginApi.users()) {
            JSONArray a = u.optJSONArray("friends");
            for (int i = 0; a != null && i < a.length(); i++) {
                befriend(u.optInt("userid"), LoginApi.userById(a.opt(i)).optInt("userid"));
            }
        }
        JSONObject d = StubServers.data("messages");
        JSONArray groups = d.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            GROUP_NAMES.put(g.getInt("id"), g.getString("name"));
            List<Integer> members = new ArrayList<>();
            for (int j = 0; j < g.getJSONArray("members").length(); j++) {
                members.add(g.getJSONArray("members").getInt(j));
            }
            GROUP_MEMBERS.put(g.getInt("id"), members);
        }
        ServerSocket ss = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        daemon("stub-msg", () -> {
            while (true) {
                try {
                    Conn c = new Conn(ss.accept());
                    daemon("stub-msg-conn", c::serve);
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    static void befriend(int a, int b) {
        FRIENDS.computeIfAbsent(a, k -> ConcurrentHashMap.newKeySet()).add(b);
        FRIENDS.computeIfAbsent(b, k -> ConcurrentHashMap.newKeySet()).add(a);
    }

    static Set<Integer> friendsOf(int uid) {
        return FRIENDS.getOrDefault(uid, Set.of());
    }

    /** Reads one frame (header and body), whole. */
    static SocketHeader read(DataInputStream in) throws IOException {
        byte[] h = new byte[SocketIO.HEADER_LENGTH];
        in.readFully(h);
        SocketHeader sh = new SocketHeader();
        sh.setCommand_id(SocketIO.bytesToInt(slice(h, 0, 4)));
        sh.setFrom(SocketIO.bytesToInt(slice(h, 4, 4)));
        sh.setTo(SocketIO.bytesToInt(slice(h, 8, 4)));
        sh.setCallid(SocketIO.byte2long(slice(h, 12, 8)));
        sh.setMeslength(SocketIO.bytesToInt(slice(h, 20, 4)));
        sh.setIsiphone(SocketIO.bytesToInt(slice(h, 24, 4)));
        if (sh.getMeslength() > 0) {
            byte[] body = new byte[sh.getMeslength()];
            in.readFully(body);
            sh.setBody(body);
        }
        return sh;
    }

    static byte[] slice(byte[] b, int off, int len) {
        byte[] r = new byte[len];
        System.arraycopy(b, off, r, 0, len);
        return r;
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The friend-list record of a user as the receiver sees it: fid@name@on@phoneon. */
    static String record(int fid) {
        int on = ONLINE.containsKey(fid) ? 1 : 0;
        return fid + "@" + Users.name(fid) + "@" + on + "@" + on + ";";
    }

    static int pages(int count) {
        return (count + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    static String page(List<Integer> ids, int page) {
        StringBuilder sb = new StringBuilder();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < ids.size() && i < page * PAGE_SIZE; i++) {
            sb.append(record(ids.get(i)));
        }
        return sb.toString();
    }

    /** Sends a frame to a user now, or keeps it until they log in. */
    static void deliverOrKeep(int to, byte[] frame) {
        Conn c = ONLINE.get(to);
        if (c == null || !c.send(frame)) {
            KEPT.computeIfAbsent(to, k -> new ArrayList<>()).add(frame);
        }
    }

    /** One client connection. */
    public static final class Conn {
        public final Socket socket;
        int uid;
        long callid;

        Conn(Socket s) {
            socket = s;
        }

        synchronized boolean send(byte[] frame) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(frame);
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        boolean send(int cmd, int from, int to, byte[] body) {
            return send(SocketIO.getSocketBytes(body, cmd, from, to, callid++, 1));
        }

        /** A reply to this user's own request: from = to = the user. */
        boolean reply(int cmd, byte[] body) {
            return send(cmd, uid, uid, body);
        }

        void serve() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    SocketHeader sh = read(in);
                    if (sh.getCommand_id() == 1) {
                        login(sh);
                    } else if (uid != 0 && ONLINE.get(uid) == this) {
                        handle(sh);
                    }
                }
            } catch (Exception e) {
                // the client went away
            } finally {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                if (uid != 0 && ONLINE.remove(uid, this)) {
                    presence(0);
                }
            }
        }

        void login(SocketHeader sh) throws Exception {
            int id = sh.getFrom();
            String pw = Users.password(id);
            String given = sh.getBody() == null ? "" : new String(sh.getBody(), StandardCharsets.UTF_8);
            if (pw == null || !md5(pw).equalsIgnoreCase(given.trim())) {
                uid = id;
                reply(1, SocketIO.int2byte(0));
                uid = 0;
                return;
            }
            uid = id;
            Conn old = ONLINE.put(uid, this);
            if (old != null && old != this) {
                old.reply(1, SocketIO.int2byte(-1));
                old.socket.close();
            }
            reply(1, SocketIO.int2byte(1));
            if (old == null) {
                presence(1);
            }
        }

        /** Tells the user's online friends that they came (1) or went (0): cmd 5, ints reversed. */
        void presence(int on) {
            byte[] body = new byte[8];
            System.arraycopy(SocketIO.ReversEndian(SocketIO.int2byte(on), 4, false), 0, body, 0, 4);
            System.arraycopy(SocketIO.ReversEndian(SocketIO.int2byte(0), 4, false), 0, body, 4, 4);
            for (int f : friendsOf(uid)) {
                Conn c = ONLINE.get(f);
                if (c != null) {
                    c.send(5, uid, f, body);
                }
            }
        }

        void flushKept() {
            List<byte[]> kept = KEPT.remove(uid);
            if (kept != null) {
                for (byte[] frame : kept) {
                    send(frame);
                }
            }
        }

        void handle(SocketHeader sh) throws Exception {
            byte[] body = sh.getBody();
            int len = body == null ? 0 : body.length;
            int to = sh.getTo();
            List<Integer> friends = new ArrayList<>(friendsOf(uid));
            switch (sh.getCommand_id()) {
            case 0:
                reply(0, null);
                break;
            case 8:
                flushKept();
                break;
            case 11:
                if (len == 0) {
                    reply(11, SocketIO.int2byte(pages(friends.size())));
                    if (friends.isEmpty()) {
                        flushKept();
                    }
                } else if (len == 4) {
                    int p = SocketIO.bytesToInt(body);
                    reply(11, page(friends, p).getBytes(StandardCharsets.UTF_8));
                    if (p >= pages(friends.size())) {
                        flushKept();
                    }
                } else {
                    int gid = SocketIO.bytesToInt(slice(body, 4, 4));
                    reply(11, page(GROUP_MEMBERS.getOrDefault(gid, List.of()),
                            SocketIO.bytesToInt(slice(body, 0, 4))).getBytes(StandardCharsets.UTF_8));
                }
                break;
            case 12:
                if (len == 4) {
                    int gid = SocketIO.bytesToInt(body);
                    reply(12, SocketIO.int2byte(pages(GROUP_MEMBERS.getOrDefault(gid, List.of()).size())));
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (Map.Entry<Integer, List<Integer>> g : GROUP_MEMBERS.entrySet()) {
                        if (g.getValue().contains(uid)) {
                            sb.append(g.getKey()).append('@').append(GROUP_NAMES.get(g.getKey())).append(';');
                        }
                    }
                    reply(12, sb.toString().getBytes(StandardCharsets.UTF_8));
                }
                break;
            case 4:
            case 9:
            case 10:
                if (Users.name(to) == null) {
                    reply(2, null);
                    break;
                }
                if (sh.getCommand_id() == 10 && len == 4 && SocketIO.bytesToInt(body) == 1) {
                    befriend(uid, to);
                }
                boolean online = ONLINE.containsKey(to);
                int cmd = sh.getCommand_id() == 4 && !online ? 8 : sh.getCommand_id();
                deliverOrKeep(to, SocketIO.getSocketBytes(body, cmd, uid, to, callid++, 1));
                if (!online && cmd == 8) {
                    reply(2, null);
                }
                if (sh.getCommand_id() == 10 && len == 4 && SocketIO.bytesToInt(body) == 1) {
                    refreshList(uid);
                    refreshList(to);
                }
                break;
            case 6:
            case 7:
                Conn c = ONLINE.get(to);
                if (c == null) {
                    reply(2, null);
                } else {
                    c.send(sh.getCommand_id(), uid, to, body);
                }
                break;
            default:
                break;
            }
        }
    }

    /** Makes an online user's client fetch its friend list again (an unasked page count). */
    static void refreshList(int uid) {
        Conn c = ONLINE.get(uid);
        if (c != null) {
            c.reply(11, SocketIO.int2byte(pages(friendsOf(uid).size())));
        }
    }

    /** The stand-in's users, from the login module. */
    static final class Users {
        static String name(int id) {
            JSONObject u = LoginApi.userById(id);
            return u == null ? null : u.optString("name");
        }

        static String password(int id) {
            JSONObject u = LoginApi.userById(id);
            return u == null ? null : u.optString("password");
        }
    }
}
