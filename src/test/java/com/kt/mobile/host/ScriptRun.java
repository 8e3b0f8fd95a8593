package com.kt.mobile.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

/**
 * The start command (./run SCRIPT): starts the app under Robolectric as Android does and plays the page, the
 * user and the web engine from the script, one action a line, printing what the app does to the file named
 * by -Dout. Files named in the script are read from the script's folder, which the OSS stand-in also serves
 * as the bucket "example".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.JsLog.class)
public class ScriptRun {

    @Test
    public void run() throws Exception {
        // Both -Dscript and -Dout must be set; a missing one throws before anything runs.
        File script = new File(System.getProperty("script")).getAbsoluteFile();
        try (PrintStream out = new PrintStream(new FileOutputStream(System.getProperty("out")), true, "UTF-8")) {
            AppHost host = new AppHost(out);
            String oss = "http://127.0.0.1:" + host.ossPort;
            out.println("OSS stand-in: " + oss);
            File served = new File(host.ossRoot, "example");
            served.mkdirs();
            // Only plain files at the top of the script's folder are copied; the bucket folder is
            // new, so no copy clashes.
            for (File file : script.getParentFile().listFiles(File::isFile)) {
                Files.copy(file.toPath(), new File(served, file.getName()).toPath());
            }
            for (String line : Files.readAllLines(script.toPath())) {
                line = line.trim().replace("${oss}", oss);
                // Blank lines and lines starting with # are skipped.
                if (!line.isEmpty() && !line.startsWith("#")) {
                    out.println("> " + line);
                    act(host, out, line, script.getParentFile());
                }
            }
            host.close();
        }
    }

    private static void act(AppHost host, PrintStream out, String line, File folder) throws Exception {
        // The first word names the action; the rest of the line is its argument.
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "address": host.address(arg); break;
            case "call":
                // "call name json": the JSON may hold spaces; with no JSON the page sends null.
                String[] call = arg.split(" ", 2);
                out.println("returned " + host.call(call[0], call.length > 1 ? call[1] : null));
                break;
            case "grant": host.permissions(true); break;
            case "deny": host.permissions(false); break;
            case "photo": host.photo(new File(folder, arg)); break;
            case "scan": host.scan(arg); break;
            case "crop": host.crop(); break;
            case "cancel": host.cancel(); break;
            case "speak": host.speak(new File(folder, arg)); break;
            case "back": host.back(); break;
            case "tap": host.tap(arg); break;
            case "ok": host.button(true); break;
            case "no": host.button(false); break;
            case "request": out.println(host.request(arg)); break;
            case "fullscreen": host.fullscreen(true); break;
            case "exit-fullscreen": host.fullscreen(false); break;
            case "progress": host.progress(Integer.parseInt(arg)); break;
            case "title": host.title(arg); break;
            case "show": host.show(); break;
            case "wait": host.waitFor(Long.parseLong(arg)); break;
            // An unknown action throws and ends the run.
            default: throw new IllegalArgumentException("unknown action: " + line);
        }
    }
}
