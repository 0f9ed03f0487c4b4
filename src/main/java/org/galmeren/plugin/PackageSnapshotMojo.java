package org.galmeren.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.galmeren.diff.SnapshotStore;

/**
 * Packages the Galmeren snapshots into the artifact: each snapshot found by
 * {@link SnapshotStore#packaged} is copied into the build output directory under
 * the relative path it is mapped to.
 */
@Mojo(name = "package-snapshot", defaultPhase = LifecyclePhase.PROCESS_RESOURCES, threadSafe = true)
public final class PackageSnapshotMojo extends AbstractMojo {

    /** The base directory of the project the goal runs on. */
    @Parameter(defaultValue = "${project.basedir}", readonly = true, required = true)
    private File basedir;

    /** The build output directory the snapshots are packaged into. */
    @Parameter(defaultValue = "${project.build.outputDirectory}", readonly = true, required = true)
    private File outputDirectory;

    /**
     * Runs in process-resources, so the copies are in the output directory before packaging. It
     * extends AbstractMojo directly and builds no command arguments.
     */
    @Override
    public void execute() throws MojoExecutionException {
        try {
            final Map<String, Path> snapshots = SnapshotStore.packaged(basedir.toPath());
            // An empty map only logs and returns, so a project without a snapshot still builds.
            if (snapshots.isEmpty()) {
                getLog().info("Galmeren: no .galmeren/snapshot.json to package yet");
                return;
            }
            for (final Map.Entry<String, Path> snapshot : snapshots.entrySet()) {
                // The key is a relative path: a key "a/b.json" lands at outputDirectory/a/b.json.
                final Path target = outputDirectory.toPath().resolve(snapshot.getKey());
                final Path parent = target.getParent();
                // getParent() may return null, so directories are created only when a parent
                // exists.
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                // REPLACE_EXISTING lets a rebuild overwrite the earlier copy instead of failing
                // because the file exists.
                Files.copy(snapshot.getValue(), target, StandardCopyOption.REPLACE_EXISTING);
                // Separators are normalized to '/' so the logged path reads the same on Windows.
                getLog().info("Galmeren: packaged "
                        + basedir.toPath().relativize(snapshot.getValue()).toString().replace('\\', '/')
                        + " as " + snapshot.getKey());
            }
        } catch (final IOException failure) {
            // Any I/O failure fails the build, keeping the cause.
            throw new MojoExecutionException(
                    "Could not package the Galmeren snapshot: " + failure.getMessage(), failure);
        }
    }
}
