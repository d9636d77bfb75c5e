/*
 * Tests a manifest version updater, Main, in two ways. One way launches it as a separate java
 * process on a binary manifest copied into a temporary folder, then reads back the rewritten file
 * and the log file in that folder. The other way calls setManifestVersion directly on resource
 * bytes. Both ways decode the output with an AXML visitor chain that collects only the uses-sdk
 * attributes.
 */
import com.google.common.io.Files;
import com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pxb.android.axml.AxmlReader;
import pxb.android.axml.AxmlVisitor;
import pxb.android.axml.NodeVisitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Tests for the APK update. The manifests under src/test/resources were compiled by Debian's aapt
 * from a manifest holding only {@code <uses-sdk android:minSdkVersion="4" android:targetSdkVersion="21"/>}
 * (minSdkCodename.xml: "L" in place of "4"):
 * {@code aapt package -M AndroidManifest.xml -I framework-res.apk -F x.apk}, then unzipped.
 */
public class MainTest {

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so manifests and
     * logs never carry over between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void commandSetsMinSdkVersionInPlaceAndLogs() throws Exception {
        File manifest = temp.newFile("AndroidManifest.xml");
        Files.write(resource("minSdk4.xml"), manifest);

        // The file is rewritten in place, so it is read back from the same path. No version is
        // passed on the command line, so 9 is the value the command applies by itself.
        assertEquals(0, runMain(manifest.getPath()));

        Map<String, Object> usesSdk = usesSdk(Files.toByteArray(manifest));
        assertEquals(9, usesSdk.get("minSdkVersion"));
        assertEquals(21, usesSdk.get("targetSdkVersion"));
        assertTrue(log().contains("Changing version from 4 to 9"));
    }

    @Test
    public void commandFailsWithoutAnExistingManifest() throws Exception {
        // The three failure cases are a missing path, no argument at all, and unparsable bytes,
        // and each must exit with code 1.
        assertEquals(1, runMain(new File(temp.getRoot(), "missing.xml").getPath()));
        assertTrue(log().contains("does not exist"));

        assertEquals(1, runMain());
        assertTrue(log().contains("Need to be passed the path"));

        File malformed = temp.newFile("malformed.xml");
        Files.write("not a manifest".getBytes(StandardCharsets.UTF_8), malformed);
        assertEquals(1, runMain(malformed.getPath()));
        // For the malformed file only the line naming its path is checked, which shows that the
        // path is logged before parsing fails.
        assertTrue(log().contains("Updating [" + malformed.getPath() + "]"));
    }

    @Test
    public void setManifestVersionWorksForACallerOutsideMain() throws Exception {
        Map<String, Object> usesSdk = usesSdk(Main.setManifestVersion(resource("minSdk4.xml"), 14));
        assertEquals(14, usesSdk.get("minSdkVersion"));
        assertEquals(21, usesSdk.get("targetSdkVersion"));
    }

    @Test
    public void setManifestVersionReplacesACodenameWithAnInteger() throws Exception {
        Map<String, Object> usesSdk = usesSdk(Main.setManifestVersion(resource("minSdkCodename.xml"), 14));
        assertEquals(14, usesSdk.get("minSdkVersion"));
        // The codename manifest holds a string, so checking the type proves that the attribute's
        // type was switched to an integer and not just its value.
        assertEquals(NodeVisitor.TYPE_FIRST_INT, usesSdk.get("minSdkVersionType"));
    }

    /** Starts Main as a user does, in a child JVM whose home folder is the temporary folder. */
    private int runMain(String... args) throws Exception {
        // Reusing java.home and java.class.path lets the child JVM find Main and its libraries,
        // and setting user.home to the temporary root makes the log land where log() reads it.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + temp.getRoot(), "-cp", System.getProperty("java.class.path"), "Main"));
        command.addAll(Arrays.asList(args));
        // waitFor blocks until the child exits and returns its exit code.
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    private String log() throws IOException {
        return Files.asCharSource(new File(temp.getRoot(), "apkUpdateLog.txt"), StandardCharsets.UTF_8).read();
    }

    private static byte[] resource(String name) throws IOException {
        return Resources.toByteArray(Resources.getResource(name));
    }

    /** Reads back the attributes of the uses-sdk element: name to value, and name + "Type" to type. */
    private static Map<String, Object> usesSdk(byte[] data) throws IOException {
        final Map<String, Object> attributes = new HashMap<>();
        new AxmlReader(data).accept(new AxmlVisitor() {

            @Override
            public NodeVisitor child(String ns, String name) {
                return new NodeVisitor() {

                    @Override
                    public NodeVisitor child(String ns, String name) {
                        // The first child level is the root element and this level is its direct
                        // children, so returning null skips everything except a top-level
                        // uses-sdk.
                        return !name.equals("uses-sdk") ? null : new NodeVisitor() {

                            @Override
                            public void attr(String ns, String name, int resourceId, int type, Object obj) {
                                attributes.put(name, obj);
                                // The type is stored under the attribute name plus "Type" beside
                                // the value, so an integer minSdkVersion yields both minSdkVersion
                                // and minSdkVersionType.
                                attributes.put(name + "Type", type);
                            }
                        };
                    }
                };
            }
        });
        return attributes;
    }
}
