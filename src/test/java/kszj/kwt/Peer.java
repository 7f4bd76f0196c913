/*
 * Connects a second chat user to the message server over a raw socket and logs it in as soon as it
 * is built. A daemon reader thread collects every frame the server sends into a shared list. Tests
 * send frames with send and wait with next, text or loggedIn, which take frames off that list in
 * arrival order under its lock while FromStart.until drives the app. close shuts the socket, which
 * ends the reader, and waits until the server no longer lists the user online.
 */
package kszj.kwt;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kszj.tools.MyToos;
import kszj.tools.SocketHeader;
import kszj.tools.SocketIO;
import stubserver.MessageServer;

/** The other user in the chat tests: a plain socket client of the message server speaking SocketIO frames. */
public final class Peer implements AutoCloseable {
    public final int id;
    private final Socket socket;
    private final OutputStream out;
    private final List<SocketHeader> frames = new ArrayList<>();
    /**
     * Per-frame counter passed to SocketIO.getSocketBytes; it starts at 0 and goes up by one after
     * every send.
     */
    private long callid;

    public Peer(int id, String password) throws Exception {
        this.id = id;
        socket = new Socket("127.0.0.1", MessageServer.PORT);
        out = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The reader loops until readFully throws, which happens when close shuts the socket or
        // the server hangs up. Each frame is appended under the frames lock that next also takes.
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    SocketHeader sh = read(in);
                    synchronized (frames) {
                        frames.add(sh);
                    }
                }
            } catch (Exception closed) {
                // the socket was closed
            }
        });
        t.setDaemon(true);
        t.start();
        send(1, id, MyToos.getMD5Str(password));
    }

    /** One frame, read whole: the 28-byte header, then the body. */
    static SocketHeader read(DataInputStream in) throws Exception {
        byte[] h = new byte[28];
        in.readFully(h);
        SocketHeader sh = new SocketHeader();
        sh.setCommand_id(SocketIO.bytesToInt(h));
        sh.setFrom(SocketIO.bytesToInt(Arrays.copyOfRange(h, 4, 8)));
        sh.setTo(SocketIO.bytesToInt(Arrays.copyOfRange(h, 8, 12)));
        // Bytes 20 to 24 of the header give the body length; a length of 0 gives an empty body,
        // and readFully returns at once.
        byte[] body = new byte[SocketIO.bytesToInt(Arrays.copyOfRange(h, 20, 24))];
        in.readFully(body);
        sh.setBody(body);
        return sh;
    }

    public void send(int cmd, int to, Object body) throws Exception {
        // A String body goes out as UTF-8; any other body is cast to byte[], so another type
        // throws ClassCastException.
        byte[] b = body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : (byte[]) body;
        out.write(SocketIO.getSocketBytes(b, cmd, id, to, callid++, 1));
    }

    /** Waits (running the app's main looper) for the next frame of this command; the ones before it are dropped. */
    public SocketHeader next(int cmd) {
        SocketHeader[] found = new SocketHeader[1];
        FromStart.until(() -> {
            synchronized (frames) {
                while (!frames.isEmpty()) {
                    SocketHeader sh = frames.remove(0);
                    if (sh.getCommand_id() == cmd) {
                        found[0] = sh;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    public String text(int cmd) {
        return new String(next(cmd).getBody(), StandardCharsets.UTF_8);
    }

    public boolean loggedIn() {
        SocketHeader sh = next(1);
        // The login answer must be addressed to this peer's id, and a body decoding to 1 means the
        // server accepted it.
        assertEquals(id, sh.getTo());
        return SocketIO.bytesToInt(sh.getBody()) == 1;
    }

    @Override
    public void close() throws Exception {
        socket.close();
        FromStart.until(() -> !MessageServer.ONLINE.containsKey(id));
    }
}
