package com.galdevia.invoice;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example, outside the default test run: mvn test -Dtest=StartApp -Dcalls=FILE.
 * Starts the app and sends the calls of FILE, one a line: service, action, JSON arguments and
 * optionally the user's answer (see AppHost.exec). Prints every message Cordova sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] call = line.trim().split("\\s+", 3);
            int end = call[2].lastIndexOf(']') + 1;
            String answer = call[2].substring(end).trim();
            System.out.println("> " + line.trim());
            for (String message : host.exec(call[0], call[1], call[2].substring(0, end), answer.isEmpty() ? null : answer)) {
                System.out.println("< " + message);
            }
        }
    }
}
