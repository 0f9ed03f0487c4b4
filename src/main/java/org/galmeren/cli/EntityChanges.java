/*
 * Works out what a new migration must hold. It loads the schema the existing migrations reach,
 * builds the schema the project wants from either a schema file or the entity classes, and diffs
 * the two. The starting schema comes from the stored snapshot, else from the live database when
 * that is allowed, else from an empty schema. The source description and the naming strategy used
 * travel with the result, so callers can report them and record them in snapshots.
 */
package org.galmeren.cli;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.galmeren.dialect.Dialect;
import org.galmeren.diff.SnapshotStore;
import org.galmeren.model.ModelExtractor;
import org.galmeren.model.NamingStrategy;
import org.galmeren.model.SchemaModel;
import org.galmeren.ops.Operation;
import org.galmeren.plugin.DatabaseSchemaReader;
import org.galmeren.plugin.ProjectDatabaseConfig;
import org.galmeren.plugin.ProjectPackage;

/**
 * The schema the project wants, from its entities or its schema file, against the one its
 * migrations reach (the snapshot), and the operations between them that no migration holds yet.
 *
 * @param before the schema the migrations reach
 * @param current the schema the project wants
 * @param source where {@code current} comes from
 * @param operations what turns {@code before} into {@code current}
 * @param naming the naming strategy the entities were read with, or null for a schema file
 */
record EntityChanges(SchemaModel before, SchemaModel current, String source, List<Operation> operations,
        NamingStrategy naming) {

    /**
     * Reads the wanted schema: the schema file that galmeren.schema-file (--schema-file) names,
     * else the entities of the package (--package, --naming, --extractor).
     *
     * @param useDatabase whether, without a snapshot, the database is what the migrations reach
     * @param checkNames whether names with control characters are refused, before SQL is written
     */
    static EntityChanges read(CommandContext context, Dialect dialect, boolean useDatabase, boolean checkNames)
            throws Exception {
        Project project = context.project();
        Path snapshot = project.snapshot();
        SchemaModel before = Files.exists(snapshot) ? SnapshotStore.load(snapshot) : null;
        // The database is read only when no snapshot exists; a stored snapshot always wins.
        if (before == null && useDatabase) {
            try (Connection connection = project.connect()) {
                before = DatabaseSchemaReader.read(connection);
            }
        }
        if (before == null) {
            before = new SchemaModel(List.of(), List.of());
        }
        // A schema file takes precedence: when one is set, the package, naming and extractor
        // settings are never read.
        String schemaFile = project.setting("--schema-file", "schema-file");
        SchemaModel current;
        String source;
        NamingStrategy naming = null;
        if (schemaFile != null) {
            ModelExtractor.Result result = SchemaFile.read(project, project.root().resolve(schemaFile), dialect);
            // The file's own names stand where it gives none; the existing objects keep theirs.
            current = SchemaFile.withNamesFrom(result.model(), before);
            source = result.source();
        } else {
            String basePackage = project.setting("--package", "package");
            if (basePackage == null) {
                // With no package given, it is looked up from the project root; a blank result
                // still fails just below.
                basePackage = ProjectPackage.entityPackage(project.root());
            }
            if (Project.blank(basePackage)) {
                throw new UsageException("Galmeren can't tell which package holds the entities.",
                        "Pass --package com.example.model, set galmeren.package, or name a schema file with "
                                + "galmeren.schema-file.");
            }
            // This is the naming recorded in the snapshot, if any. The last argument is true when
            // a snapshot exists but records no naming.
            String recorded = SnapshotStore.naming(snapshot);
            naming = ProjectDatabaseConfig.namingStrategy(project.resources(), project.root(),
                    project.setting("--naming", "naming"), recorded, recorded == null && Files.exists(snapshot));
            Map<String, String> config = ProjectDatabaseConfig.settings(project.resources());
            // Copied into a mutable map so the enum-checks setting, trimmed, can be added under
            // the galmeren.enum-checks key.
            Map<String, String> settings = new LinkedHashMap<>(ProjectDatabaseConfig.hibernateSettings(config));
            String enumChecks = ProjectDatabaseConfig.galmerenSetting(config, "enum-checks");
            if (enumChecks != null) {
                settings.put("galmeren.enum-checks", enumChecks.trim());
            }
            ModelExtractor.Result result = ModelExtractor.extract(project.loader(true), basePackage.trim(), naming,
                    dialect, settings, mode(project.setting("--extractor", "extractor")));
            current = result.model();
            source = result.source();
        }
        // Names are checked before diffing, so a bad name fails before any operation is built.
        if (checkNames) {
            Names.check(current, source);
        }
        return new EntityChanges(before, current, source, context.diffEngine().diff(before, current), naming);
    }

    /** The reader --extractor names, such as spring-data-jdbc; AUTO when none is named. */
    private static ModelExtractor.Mode mode(String extractor) {
        if (extractor == null) {
            return ModelExtractor.Mode.AUTO;
        }
        try {
            // Case and dashes are normalised to the constant's form: 'spring-data-jdbc' becomes
            // SPRING_DATA_JDBC and 'Hibernate' becomes HIBERNATE.
            return ModelExtractor.Mode.valueOf(extractor.toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            throw new UsageException("Unknown extractor '" + extractor + "'.", "Use one of auto, hibernate, "
                    + "eclipselink, openjpa, micronaut-data or spring-data-jdbc.");
        }
    }
}
