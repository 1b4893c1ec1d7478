package com.projectgoth.Roshan;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the chat MIDlet in the headless emulator (memory record stores) and reaches into it. */
public class ChatTestSupport {

    /** Runs ChatMIDlet with a JAD whose Chat-Server is server; returns its canvas. */
    public static MainCanvas start(String server) throws Exception {
        System.setProperty("java.awt.headless", "true");
        File jad = File.createTempFile("chat", ".jad");
        jad.deleteOnExit();
        try (PrintWriter out = new PrintWriter(jad, "UTF-8")) {
            out.println("MIDlet-Name: Chat");
            out.println("MIDlet-Version: 1.0.0");
            out.println("MIDlet-Vendor: test");
            out.println("MIDlet-1: Chat, , " + ChatMIDlet.class.getName());
            out.println("Chat-Server: " + server);
        }
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--propertiesjad",
                jad.getPath(), ChatMIDlet.class.getName()});
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        for (int i = 0; i < 100 && display.getCurrent() == null; ++i) {
            Thread.sleep(50);
        }
        return (MainCanvas) display.getCurrent();
    }

    /** Runs ChatMIDlet against a port where no server listens. */
    public static MainCanvas startOffline() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return start("http://localhost:" + socket.getLocalPort());
    }

    /** Paints canvas into an off-screen image until condition holds (at most 10 s). */
    public static void paintUntil(MainCanvas canvas, BooleanSupplier condition) throws Exception {
        Graphics g = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight).getGraphics();
        for (int i = 0; i < 200 && !condition.getAsBoolean(); ++i) {
            canvas.paint(g);
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
