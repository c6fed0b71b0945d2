/*
 * Runs once per file in src/test/resources/jobs. Each job's command lines are fed through
 * UnityHost, and its output must match the job's text exactly.
 */
package com.lanvanex.konect.sdk.bridge;

import static org.junit.Assert.assertEquals;

import com.lanvanex.konect.example.UnityHost;
import com.lanvanex.konect.sdk.AppLauncherActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class FelloAdBridgeUnityPluginTest {

    @Parameter
    public File job;

    @Parameters(name = "{0}")
    public static File[] jobs() {
        return new File("src/test/resources/jobs").listFiles();
    }

    // A transcript is what the example host prints after init for its calls, the lines starting with "[".
    @Test
    public void play() throws Exception {
        // Prefixes init and its ready line so that every job starts registered.
        String transcript = "[\"init\"]\nFelloAd.onReady {}\n" + new String(Files.readAllBytes(job.toPath()), "UTF-8");
        // Only lines starting with "[" reach stdin, and the host echoes them back.
        System.setIn(new ByteArrayInputStream(transcript.replaceAll("(?m)^[^\\[].*\n", "").getBytes("UTF-8")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        // Clears the static launch intent an earlier job may have left.
        AppLauncherActivity.setIntentLaunchBy(null);
        new UnityHost().play();
        // Registration ids are normalized because the shared server numbers them by its growing
        // data size.
        assertEquals(transcript, out.toString().replaceAll("(?m)^Intent = .*\n", "").replaceAll("device-\\d+", "ID"));
    }
}
