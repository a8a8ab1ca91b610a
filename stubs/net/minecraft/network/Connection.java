// Stand-in for Minecraft's Connection: one end of an in-memory loopback; packets queue until handleQueued().
package net.minecraft.network;

import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.network.protocol.Packet;

public class Connection {
    private final Queue<Packet<?>> received = new ArrayDeque<>();
    private Connection peer;
    private PacketListener listener;

    public static void connect(Connection a, Connection b) {
        a.peer = b;
        b.peer = a;
    }

    public void setListener(PacketListener listener) {
        this.listener = listener;
    }

    public boolean isConnected() {
        return peer != null;
    }

    // Unconnected ends drop what they are given (the packet is still built, so payload codecs still run).
    public void send(Packet<?> packet) {
        if (peer != null) {
            peer.received.add(packet);
        }
    }

    @SuppressWarnings("unchecked")
    public void handleQueued() {
        Packet<?> packet;
        while ((packet = received.poll()) != null) {
            ((Packet<PacketListener>) packet).handle(listener);
        }
    }

    public void disconnect() {
        if (peer != null) {
            peer.peer = null;
            peer.received.clear();
        }
        peer = null;
        received.clear();
    }
}
