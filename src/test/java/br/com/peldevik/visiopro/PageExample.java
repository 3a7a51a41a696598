package br.com.peldevik.visiopro;

import android.os.Process;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;

/**
 * The README's start: runs the app in its host with the API stand-in, which serves the files beside
 * the page file, and plays each line of the page file (-Dpage=FILE), printing what came back:
 * "Service action [JSON args]", "content method [arg]", "pause", "resume", "install-result STATUS",
 * "boot".
 */
@RunWith(RobolectricTestRunner.class)
public class PageExample {
    @Test public void run() throws Exception {
        Path file = Paths.get(System.getProperty("page")).toAbsolutePath();
        Page.startServer(file.getParent());
        try {
            Page page = new Page();
            for (String line : Files.readAllLines(file)) {
                if (line.isBlank()) continue;
                System.out.println("> " + line);
                // Splits into at most three words, so JSON arguments that contain spaces stay
                // whole as the third word.
                String[] words = line.trim().split("\\s+", 3);
                String reply = "";
                // Shell calls use SHELL_UID, the caller adb's content command has. Plugin lines
                // without arguments default to "[]", and install-result answers with Update get
                // because the broadcast itself returns nothing.
                if (words[0].equals("content")) reply = page.content(Process.SHELL_UID, words[1], words.length > 2 ? words[2] : null);
                else if (words[0].equals("pause")) page.app.pause();
                else if (words[0].equals("resume")) page.app.resume();
                else if (words[0].equals("install-result")) { page.installResult(Integer.parseInt(words[1]), null); reply = page.exec("Update", "get", "[]"); }
                else if (words[0].equals("boot")) reply = page.boot();
                else reply = page.exec(words[0], words[1], words.length > 2 ? words[2] : "[]");
                System.out.println("< " + reply);
            }
        } finally {
            // Stopped in finally, so a failing line does not leave the server holding its port.
            ApiServer.stop();
        }
    }
}
