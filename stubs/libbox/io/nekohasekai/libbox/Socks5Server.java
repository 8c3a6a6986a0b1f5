// Stand-in code shared by the libbox stand-in (its "health" inbound) and the native transport
// stand-ins in stubs/native: a SOCKS5 server (CONNECT, no authentication, domain names resolved
// here) that relays each connection directly to its destination.
package io.nekohasekai.libbox;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class Socks5Server implements AutoCloseable {
    /** Bytes relayed from destinations to clients and back, across all servers of this process. */
    public static final AtomicLong received = new AtomicLong();
    public static final AtomicLong sent = new AtomicLong();
    private static final AtomicInteger ids = new AtomicInteger();

    private final ServerSocket server;
    private final String tag;
    private final Consumer<String> log;

    public Socks5Server(InetSocketAddress address, String tag, Consumer<String> log) throws IOException {
        this.server = new ServerSocket();
        this.server.setReuseAddress(true);
        this.server.bind(address);
        this.tag = tag;
        this.log = log;
        thread(this::acceptLoop);
    }

    /** The native transports: listens on the first argument of the form 127.0.0.1:port. */
    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            if (arg.matches("127\\.0\\.0\\.1:\\d+")) {
                String[] parts = arg.split(":");
                new Socks5Server(new InetSocketAddress(parts[0], Integer.parseInt(parts[1])), "inbound/socks[transport]", System.out::println);
                Thread.currentThread().join();
            }
        }
        System.exit(2);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                thread(() -> serve(client));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        int id = ids.incrementAndGet();
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[] {5, 0});
            int version = in.readUnsignedByte();
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            String host;
            switch (in.readUnsignedByte()) {
                case 1: { byte[] raw = new byte[4]; in.readFully(raw); host = InetAddress.getByAddress(raw).getHostAddress(); break; }
                case 3: { byte[] raw = new byte[in.readUnsignedByte()]; in.readFully(raw); host = new String(raw, StandardCharsets.US_ASCII); break; }
                case 4: { byte[] raw = new byte[16]; in.readFully(raw); host = InetAddress.getByAddress(raw).getHostAddress(); break; }
                default: reply(out, 8); return;
            }
            int port = in.readUnsignedShort();
            if (version != 5 || command != 1) { reply(out, 7); return; }
            log.accept("INFO [" + id + " 0ms] " + tag + ": inbound connection to " + host + ":" + port);
            Socket target = new Socket();
            try (target) {
                try {
                    target.connect(new InetSocketAddress(InetAddress.getByName(host), port), 10_000);
                } catch (IOException error) {
                    log.accept("ERROR [" + id + " 0ms] connection: open connection to " + host + ":" + port + ": " + error.getMessage());
                    reply(out, 5);
                    return;
                }
                log.accept("INFO [" + id + " 0ms] outbound/direct[direct]: outbound connection to " + host + ":" + port);
                reply(out, 0);
                Thread upstream = thread(() -> pipe(in, target, sent));
                pipe(target.getInputStream(), client, received);
                upstream.join(1_000);
            }
        } catch (Exception ignored) {
            // A client that goes away mid-handshake ends only its own connection.
        }
    }

    private static void reply(OutputStream out, int status) throws IOException {
        out.write(new byte[] {5, (byte) status, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    private static void pipe(InputStream from, Socket to, AtomicLong counter) {
        byte[] buffer = new byte[16_384];
        try {
            for (int read; (read = from.read(buffer)) != -1; ) {
                to.getOutputStream().write(buffer, 0, read);
                counter.addAndGet(read);
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
            // Either side closing ends the relay.
        }
    }

    private static Thread thread(Runnable body) {
        Thread thread = new Thread(body, "socks5-stand-in");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
