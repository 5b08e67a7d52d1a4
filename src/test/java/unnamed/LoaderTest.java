/*
 * Runs whole updates against a LoaderServer on a free local port, using a folder-based local
 * compilation of program id 7. setUp compiles two versions of Hello that return "v1" and "v2". The
 * server holds versions 1 and 2, and the host holds only version 1. The tests check which class is
 * run, which version folders get written, what the listener is told, and how a refused connect is
 * reported. Recorder lets a test wait for the background update to end and read its outcome.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wuala.updater.IUpdaterListener;
import com.wuala.updater.UpdaterTooOldException;
import java.io.File;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import javax.tools.ToolProvider;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.DirectoryCompilation;
import stubs.LoaderHost;
import stubs.LoaderServer;

public class LoaderTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File serverFolder;
    private File base;
    private byte[] hello2;

    @Before
    public void setUp() throws Exception {
        serverFolder = temp.newFolder("server");
        base = temp.newFolder("host");
        final byte[] hello1 = compile("v1");
        hello2 = compile("v2");
        install(new File(serverFolder, "1"), hello1);
        install(new File(serverFolder, "2"), hello2);
        // Both versions get the same data.txt, so when updating from 1 to 2 only Hello.class
        // differs.
        install(new File(base, "Program7/1"), hello1);
    }

    @Test
    public void updateRunsTheChangedClassAndWritesTheNewVersion() throws Exception {
        // The third argument is the minimum build number the server accepts, as the refusal test
        // shows with 10 against build 5. listen(0) returns the port actually bound.
        final int port = new LoaderServer(serverFolder, "secret", 1).listen(0);
        final Recorder listener = new Recorder();
        final RemoteItemProvider provider = provider(listener, "updateserver=127.0.0.1:" + port);

        // connect gets the local version and returns the remote one, here 2.
        assertEquals(2, provider.connect(1));
        final RemoteCompilation compilation = new RemoteCompilation((byte) 7, 2, provider, base);
        final Object hello = compilation.createClassLoader(ClassLoader.getPlatformClassLoader())
                .loadClass("Hello").getDeclaredConstructor().newInstance();
        assertEquals("v2", ((Supplier<?>) hello).get());
        // The unchanged data.txt is still served with its content "same".
        assertEquals("same", new String(provider.getResource("data.txt").getContent(), StandardCharsets.UTF_8));

        // A null outcome means the update finished without error. "1 of 1" is the only progress
        // report, given when one item is downloaded.
        assertNull(listener.await());
        assertEquals("1 of 1", listener.progress);
        // The new version folder gets the downloaded Hello.class and also a copy of the unchanged
        // data.txt.
        assertArrayEquals(hello2, Files.readAllBytes(new File(base, "Program7/2/Hello.class").toPath()));
        assertTrue(new File(base, "Program7/2/data.txt").isFile());
        assertArrayEquals(hello2, provider.getResources().getResource("Hello.class").getContent());
        final StringBuilder diagnostics = new StringBuilder();
        compilation.diagnostics(diagnostics);
        // The diagnostics name the server that was used and report that the update finished.
        assertTrue(diagnostics.toString(), diagnostics.toString().contains("Loader Server: 127.0.0.1:" + port));
        assertTrue(diagnostics.toString(), diagnostics.toString().contains("Finished: true"));
    }

    @Test
    public void nothingIsWrittenWhenUpToDateOrWhenWritingIsOff() throws Exception {
        final int port = new LoaderServer(serverFolder, "secret", 1).listen(0);
        final Recorder notWriting = new Recorder();
        // With writeupdate=false, no folder is written, yet the new Hello.class is still served.
        final RemoteItemProvider provider = provider(notWriting, "updateserver=127.0.0.1:" + port, "writeupdate=false");
        assertEquals(2, provider.connect(1));
        assertNull(notWriting.await());
        assertFalse(new File(base, "Program7/2").exists());
        assertArrayEquals(hello2, provider.getResource("Hello.class").getContent());

        // With version 2 installed, a fresh provider sees 2 as the local version, so nothing newer
        // is written.
        install(new File(base, "Program7/2"), hello2);
        final Recorder upToDate = new Recorder();
        assertEquals(2, provider(upToDate, "updateserver=127.0.0.1:" + port).connect(2));
        assertNull(upToDate.await());
        assertFalse(new File(base, "Program7/3").exists());
    }

    @Test
    public void refusalsMakeConnectThrowAndTellTheListener() throws Exception {
        // The minimum build is 10 here, while the clients report build 5.
        final int port = new LoaderServer(serverFolder, "secret", 10).listen(0);
        final Exception tooOld = refused("updateserver=127.0.0.1:" + port, "buildnumber=5");
        assertTrue(tooOld instanceof UpdaterTooOldException);
        assertTrue(tooOld.getMessage(), tooOld.getMessage().contains("updater version 5 is too old, minimum required is 10"));

        final int closedPort;
        // Closing the socket right away leaves a port with nothing listening, so the connect is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The ConnectionException arrives two causes deep in the exception that connect throws.
        assertTrue(refused("updateserver=127.0.0.1:" + closedPort).getCause().getCause() instanceof ConnectionException);

        assertTrue(refused("updateserver=127.0.0.1:" + port, "password=wrong").getMessage().startsWith("connection problem"));
    }

    @Test
    public void damagedItemsReachTheLocalCopyAndAfterTheUpdateTheNewOne() throws Exception {
        final int port = new LoaderServer(serverFolder, "secret", 1).listen(0);
        final Recorder listener = new Recorder();
        final RemoteItemProvider provider = provider(listener, "updateserver=127.0.0.1:" + port);
        // Before connect, a damaged item is deleted from the current local version folder,
        // Program7/1.
        provider.notifyResourceDamaged("data.txt");
        assertFalse(new File(base, "Program7/1/data.txt").exists());

        provider.connect(1);
        assertNull(listener.await());
        // After the update, the local version is 2, so the damaged class is deleted from
        // Program7/2.
        provider.notifyResourceDamaged("Hello.class");
        assertFalse(new File(base, "Program7/2/Hello.class").exists());
    }

    /**
     * Expects connect to throw and the listener to get a non-null error, and returns the thrown
     * exception.
     */
    private Exception refused(final String... settings) throws Exception {
        final Recorder listener = new Recorder();
        try {
            provider(listener, settings).connect(1);
        } catch (final Exception e) {
            assertNotNull(listener.await());
            return e;
        }
        fail("connect did not throw");
        return null;
    }

    private RemoteItemProvider provider(final Recorder listener, final String... settings) throws Exception {
        final Properties properties = new Properties();
        // The defaults come first, and Properties.load keeps the last value of a repeated key, so
        // the given settings replace them.
        properties.load(new StringReader("password=secret\nbuildnumber=5\n" + String.join("\n", settings)));
        final LoaderHost.PropertiesConfiguration configuration = new LoaderHost.PropertiesConfiguration(properties);
        final DirectoryCompilation local = new DirectoryCompilation(base, (byte) 7);
        // The same DirectoryCompilation is passed as both arguments, one to be read and one to be
        // written. Mode is 0.
        return new RemoteItemProvider(local, local, configuration, new ConfigApplicationInfo(configuration), listener, 0);
    }

    private byte[] compile(final String greeting) throws Exception {
        final File source = new File(temp.newFolder(greeting), "Hello.java");
        Files.writeString(source.toPath(), "public class Hello implements java.util.function.Supplier<String> {"
                + " public String get() { return \"" + greeting + "\"; } }");
        // The system compiler writes Hello.class next to the source, and a return value of 0 means
        // it compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", source.getParent(), source.getPath()));
        return Files.readAllBytes(new File(source.getParentFile(), "Hello.class").toPath());
    }

    private static void install(final File folder, final byte[] hello) throws Exception {
        folder.mkdirs();
        Files.write(new File(folder, "Hello.class").toPath(), hello);
        Files.writeString(new File(folder, "data.txt").toPath(), "same");
    }

    /**
     * Keeps only the first updateFinished call. await fails the test if no call arrives within 20
     * seconds.
     */
    private static final class Recorder implements IUpdaterListener {
        private final CountDownLatch finished = new CountDownLatch(1);
        private volatile Throwable outcome;
        private volatile String progress;

        public void updateFinished(final Throwable error) {
            if (finished.getCount() > 0) {
                outcome = error;
                finished.countDown();
            }
        }

        public void progress(final int done, final int total) {
            progress = done + " of " + total;
        }

        Throwable await() throws InterruptedException {
            assertTrue("the update did not finish", finished.await(20, TimeUnit.SECONDS));
            return outcome;
        }
    }
}
