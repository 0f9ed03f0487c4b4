package org.galmeren.plugin;

import java.util.List;

import org.apache.maven.plugins.annotations.Execute;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

/**
 * Generates a report of a migration plan. The {@code compile} phase runs first so the
 * project classpath is available. It writes an HTML file, {@code galmeren-report.html} unless
 * {@code -Dgalmeren.html=report.html} names another.
 */
@Mojo(name = "report", requiresDependencyResolution = ResolutionScope.RUNTIME, threadSafe = true)
@Execute(phase = LifecyclePhase.COMPILE)
public final class ReportMojo extends AbstractGalmerenMojo {

    /** Write the HTML report here instead of to galmeren-report.html. */
    @Parameter(property = "galmeren.html")
    private String html;

    @Override
    protected String command() {
        return "report";
    }

    @Override
    protected void addArguments(final List<String> args) {
        // html is optional; without it the report goes to galmeren-report.html.
        option(args, "--html", html);
    }
}
