/*
 * Test runner that prepares the app's surroundings for Robolectric. The static block runs once,
 * when the class loads. It copies the stubs/server tree into a new temporary directory and starts
 * CaseServer on that copy, so server-side changes made during tests land in the copy. It then sets
 * the data directory and four URL system properties. beforeTest turns on content provider
 * installation in each test's sandbox before the usual setup.
 */
package com.norrerix.prognosis;

import com.norrerix.server.CaseServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Runs the app as Android would: manifest content providers are created before
 * Application.onCreate. Once per JVM it starts the case server stand-in on a copy of stubs/server
 * and points the app's server URLs at it through their system properties.
 */
public class AppTestRunner extends RobolectricTestRunner {

    static {
        try {
            Path data = Files.createTempDirectory("case-server");
            Path source = new File("stubs/server").toPath();
            try (Stream<Path> files = Files.walk(source)) {
                for (Path path : (Iterable<Path>) files::iterator) {
                    // Relativizing against the source and resolving under the temp directory
                    // rebuilds each path there. Files.walk lists a directory before its contents,
                    // so parent directories exist before their files are copied.
                    Path copy = data.resolve(source.relativize(path).toString());
                    if (Files.isDirectory(path)) {
                        Files.createDirectories(copy);
                    } else {
                        Files.copy(path, copy);
                    }
                }
            }
            // The port is not fixed here, so every URL is built from what getUrl reports, for
            // example getUrl() + "api5/" for the API.
            CaseServer server = CaseServer.start(0, data.toFile());
            System.setProperty("prognosis.server_dir", data.toString());
            System.setProperty("prognosis.api_url", server.getUrl() + "api5/");
            System.setProperty("prognosis.data_url", server.getUrl() + "data/");
            System.setProperty("prognosis.discussion_url", server.getUrl() + "discussion/");
            System.setProperty("prognosis.stats_url", server.getUrl() + "stats/api.php");
        } catch (Exception e) {
            // Any failure becomes a RuntimeException, which stops the class from loading and so
            // fails every test that uses this runner.
            throw new RuntimeException(e);
        }
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        // The environment is typed only as Object here, so the setter is looked up and invoked by
        // name through reflection.
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
