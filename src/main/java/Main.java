import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import pxb.android.axml.AxmlReader;
import pxb.android.axml.AxmlVisitor;
import pxb.android.axml.AxmlWriter;
import pxb.android.axml.NodeVisitor;

/**
 * Main entry point for the APK update.
 */
public class Main {

    /** The uses sdk tag xml name. */
    private static final String USES_SDK = "uses-sdk";

    /** The min sdk version attribute name. */
    private static final String MIN_SDK_VERSION = "minSdkVersion";

    /** The application log file name. */
    private static final String LOG_NAME = "apkUpdateLog.txt";

    /** A way to log useful output to a file. */
    static private OutputStreamWriter logWriter;

    /**
     * Standard entry-point for the APK update application.
     *
     * @param args program args.
     */
    public static void main(String[] args) throws Exception {
        final String userHome = System.getProperty("user.home");
        // Opened before the argument checks because log() writes to it; each run truncates the
        // previous log.
        logWriter = new OutputStreamWriter(new FileOutputStream(new File(userHome, LOG_NAME)));

        if (args.length == 0) {
            log("Need to be passed the path to an AndroidManifest.xml (binary) file.\n");
            // Closing before System.exit flushes the buffered message, which would otherwise be
            // lost.
            logWriter.close();
            System.exit(1);
        }

        File androidManifest = new File(args[0]);
        if (!androidManifest.exists()) {
            log("File [" + androidManifest.getAbsolutePath() + "] does not exist.\n");
            logWriter.close();
            System.exit(1);
        }
        log("Updating [" + args[0] + "].\n");

        try {
            byte[] androidManifestXml = Files.toByteArray(androidManifest);
            // Every run sets minSdkVersion to 9, whatever the old value was.
            byte[] newAndroidManifestXml = setManifestVersion(androidManifestXml, 9);
            log("Original size was " + androidManifestXml.length + " and the new size is " + newAndroidManifestXml.length + "\n");

            // Overwrites the input in place; this is sound because the whole file was read into memory
            // first.
            Files.write(newAndroidManifestXml, androidManifest);
        } finally {
            // Closed even when reading, parsing or writing the manifest fails, so the log is kept.
            logWriter.close();
        }
    }

    /**
     * Sets the min sdk version in the manifest.
     *
     * @param data the manifest bytes.
     * @param minSdkVersion the new min sdk version value to use.
     * @return the manifest bytes.
     * @throws IOException if anything goes wrong.
     */
    public static byte[] setManifestVersion(byte[] data, final int minSdkVersion) throws IOException {
        AxmlReader reader = new AxmlReader(data);
        final AxmlWriter writer = new AxmlWriter();

        reader.accept(new AxmlVisitor(writer) {

            @Override
            public NodeVisitor child(final String ns, final String name) {
                NodeVisitor nv = super.child(ns, name);
                return new NodeVisitor(nv) {

                    @Override
                    public NodeVisitor child(final String ns, final String name) {
                        NodeVisitor nv = super.child(ns, name);
                        // Only direct children of the root element are checked, so a uses-sdk
                        // element nested deeper passes through unchanged.
                        if (name.equals(USES_SDK)) {
                            return new NodeVisitor(nv) {

                                @Override
                                public void attr(String ns, String name, int resourceId, int type, Object obj) {
                                    if (name.equals(MIN_SDK_VERSION)) {
                                        log("Changing version from " + obj + " to " + minSdkVersion + "\n");
                                        // The new value replaces the old one as a plain decimal
                                        // integer, whatever its type was, and keeps the original
                                        // resource id.
                                        super.attr(ns, name, resourceId, TYPE_FIRST_INT, minSdkVersion);
                                    } else {
                                        super.attr(ns, name, resourceId, type, obj);
                                    }
                                }

                            };
                        }

                        // A wrapper with no overrides forwards every attribute and child
                        // unchanged.
                        return new NodeVisitor(nv) {

                        };
                    }
                };
            }
        });

        return writer.toByteArray();
    }

    /**
     * Logs the message to the console and a file log.
     *
     * @param message the message to log.
     */
    private static void log(final String message) {
        System.out.println(message);

        try {
            // The file copy is written only when main has opened the log, and write failures are
            // ignored, so a broken log file never stops the update; the console copy still prints.
            if (logWriter != null) {
                logWriter.write(message);
            }
        } catch (IOException ioe) {
            // Do nothing.
        }
    }
}
