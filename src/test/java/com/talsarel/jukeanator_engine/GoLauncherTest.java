/*
 * Runs the project's go.sh script as a separate process against a temporary install folder that
 * holds two small runnable jars, one as the installed war and one staged in updates. Each jar is
 * built at test time from the nested Build class and a build.txt entry naming it, so the printed
 * output shows which jar started and which arguments arrived. The test runs the script twice: the
 * first run must install the staged jar and start it, and the second, with nothing staged, must
 * start the jar installed by the first run.
 */
package com.talsarel.jukeanator_engine;

import static org.assertj.core.api.Assertions.assertThat;

import com.talsarel.jukeanator_engine.domain.autoupdate.AutoUpdateProperties;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** go.sh installs a build staged in updates/ over the war, then starts the war with its arguments. */
class GoLauncherTest {

    /** The stand-in build: prints which build it is and the arguments it got. */
    public static class Build {
        /**
         * Reads build.txt from the jar it runs from and prints that name, a space, then the
         * arguments joined with a vertical bar, so an argument with a space still shows as one
         * item.
         */
        public static void main(String[] args) throws Exception {
            try (InputStream in = Build.class.getResourceAsStream("/build.txt")) {
                System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8) + " " + String.join("|", args));
            }
        }
    }

    @TempDir
    Path dir;

    @Test
    void installsTheStagedBuildThenStartsTheWarWithItsArguments() throws Exception {
        Path install = dir.resolve("install");
        Path war = install.resolve(AutoUpdateProperties.DEFAULT_WAR_NAME);
        Path staged = install.resolve("updates").resolve(AutoUpdateProperties.DEFAULT_WAR_NAME);
        Files.createDirectories(staged.getParent());
        // Copied from the project's working folder with its attributes, so the copy stays
        // executable.
        Files.copy(Path.of("go.sh"), install.resolve("go.sh"), StandardCopyOption.COPY_ATTRIBUTES);
        writeBuild(war, "running");
        writeBuild(staged, "staged");

        // The output shows the staged name, so the staged jar replaced the war, and two words
        // shows that argument arrived as one.
        assertThat(go(install)).contains("staged --app.mode=kiosk|two words");
        // Installing moves the staged jar away, so the next start has nothing to install.
        assertThat(staged).doesNotExist();
        // Nothing staged now: the installed build starts as it is.
        assertThat(go(install)).contains("staged --app.mode=kiosk|two words");
    }

    /** Runs go.sh from another folder, as a desktop shortcut would. */
    private String go(Path install) throws Exception {
        // The working folder is the temporary folder, not install, so the script has to locate the
        // war from its own path.
        Process process = new ProcessBuilder(install.resolve("go.sh").toString(), "--app.mode=kiosk", "two words")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // A script that hangs fails here after 60 seconds instead of blocking the build.
        assertThat(process.waitFor(60, TimeUnit.SECONDS)).isTrue();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The script's output is the assertion's description, so a failing exit shows what the
        // script printed.
        assertThat(process.exitValue()).as(output).isZero();
        return output;
    }

    private static void writeBuild(Path file, String name) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Build.class.getName());
        // The nested class's binary name with dots turned into slashes, as in
        // com/talsarel/jukeanator_engine/GoLauncherTest$Build.class, the entry path java expects.
        String classFile = Build.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(file), manifest);
             InputStream in = Build.class.getClassLoader().getResourceAsStream(classFile)) {
            jar.putNextEntry(new JarEntry(classFile));
            in.transferTo(jar);
            // The entry Build reads at startup to print which build it is.
            jar.putNextEntry(new JarEntry("build.txt"));
            jar.write(name.getBytes(StandardCharsets.UTF_8));
        }
    }
}
