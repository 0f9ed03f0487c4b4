/*
 * Lists the classes under a package through the project's class loader, picks the ORM reader whose
 * marker class is present and whose annotations some of those classes carry, and returns the
 * schema that reader builds. Each reader is defined through a fresh ReaderLoader and called by
 * reflection, with the project's loader as context class loader only for that call. In AUTO mode
 * the readers are tried in declaration order and the first with entities wins. A Hibernate other
 * than 4.x is noted for the error message and skipped. The Hibernate validation reuses the same
 * class listing, filter and reflective call.
 */
package org.galmeren.model;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.galmeren.dialect.Dialect;
import org.galmeren.runner.ClasspathMigrations;
import org.galmeren.util.Log;
import org.galmeren.util.VirtualFolder;

/**
 * Reads the schema that the entities of a package describe, through the reader in
 * {@code org.galmeren.orm} for the ORM the project uses. The readers link to their ORM directly,
 * so each is defined anew where the project's own copy of that ORM resolves, and runs with the
 * project's class loader as the thread's context class loader.
 */
public final class ModelExtractor {

    /** The schema the entities describe, and a description of where it came from. */
    public record Result(SchemaModel model, String source) {
    }

    /** Which reader reads the entities; AUTO takes the first whose ORM and entities the project has. */
    public enum Mode {
        /**
         * AUTO has no marker, reader or annotations, and extract skips it by taking values() from
         * index 1, so it must stay the first constant.
         */
        AUTO(null, null, null, List.of()),
        /** Hibernate 4, through its own mapping; the entities are javax.persistence ones. */
        HIBERNATE("Hibernate", "org.hibernate.Version", "Hibernate4SchemaReader", List.of(
                "javax.persistence.Entity", "javax.persistence.Embeddable", "javax.persistence.MappedSuperclass")),
        /** EclipseLink, through its schema generation. */
        ECLIPSELINK("EclipseLink", "org.eclipse.persistence.jpa.PersistenceProvider", "EclipseLinkSchemaReader",
                jpa()),
        /** OpenJPA, through its mapping repository. */
        OPENJPA("OpenJPA", "org.apache.openjpa.persistence.PersistenceProviderImpl", "OpenJpaSchemaReader", jpa()),
        /** Micronaut Data, through the entities' compile-time introspections. */
        MICRONAUT_DATA("Micronaut Data", "io.micronaut.data.model.runtime.RuntimePersistentEntity",
                "MicronautDataSchemaReader", List.of("io.micronaut.data.annotation.MappedEntity",
                        "jakarta.persistence.Entity")),
        /** Spring Data JDBC: the aggregates, classes with @Table or with a Spring Data @Id. */
        SPRING_DATA_JDBC("Spring Data JDBC", "org.springframework.data.jdbc.core.mapping.JdbcMappingContext",
                "SpringDataJdbcSchemaReader", List.of("org.springframework.data.relational.core.mapping.Table"));

        /**
         * The label appears in messages and in Result.source. The marker is a class whose presence
         * on the project's loader shows the ORM is there. The reader is a simple class name under
         * org.galmeren.orm. The annotations are fully qualified names, matched as strings.
         */
        private final String label;
        private final String marker;
        private final String reader;
        private final List<String> annotations;

        Mode(String label, String marker, String reader, List<String> annotations) {
            this.label = label;
            this.marker = marker;
            this.reader = reader;
            this.annotations = annotations;
        }

        /**
         * Builds six names, the jakarta ones first, e.g. "jakarta.persistence.Entity" through
         * "javax.persistence.MappedSuperclass", so one reader takes entities of either JPA
         * namespace.
         */
        private static List<String> jpa() {
            List<String> names = new ArrayList<>();
            for (String api : List.of("jakarta.persistence.", "javax.persistence.")) {
                for (String annotation : List.of("Entity", "Embeddable", "MappedSuperclass")) {
                    names.add(api + annotation);
                }
            }
            return names;
        }

        /** Whether this reader takes {@code type} as one of its entities. */
        private boolean reads(Class<?> type) {
            // Annotations are compared by type name, so the annotation classes never have to
            // resolve through Galmeren's own loader.
            try {
                if (annotated(type.getAnnotations())) {
                    return true;
                }
                // Spring Data JDBC also takes a class with an Id-annotated field anywhere up its
                // superclass chain, stopping before Object; declared fields include private ones.
                if (this == SPRING_DATA_JDBC) {
                    for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                        for (Field field : c.getDeclaredFields()) {
                            if (Stream.of(field.getAnnotations()).anyMatch(a -> a.annotationType().getName()
                                    .equals("org.springframework.data.annotation.Id"))) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            } catch (LinkageError e) {
                // A class whose annotations or fields don't load on the project's class path.
                return false;
            }
        }

        private boolean annotated(java.lang.annotation.Annotation[] present) {
            return Stream.of(present).anyMatch(a -> annotations.contains(a.annotationType().getName()));
        }
    }

    /**
     * Galmeren's own loader: ReaderLoader reads the reader class files from it and loads the rest
     * of org.galmeren through it.
     */
    private static final ClassLoader OWN = ModelExtractor.class.getClassLoader();

    private ModelExtractor() {
    }

    /**
     * Reads the entities of {@code basePackage} and its subpackages.
     *
     * @param loader      the project's class loader, with its classes and its ORM
     * @param basePackage the package the entities are in
     * @param naming      the naming strategy, for the readers that take one (Hibernate)
     * @param dialect     the dialect the schema is read for
     * @param settings    the ORM settings ({@link org.galmeren.plugin.ProjectDatabaseConfig#hibernateSettings})
     * @param mode        the reader, or AUTO
     * @throws IllegalStateException when the package has no entities of an ORM Galmeren reads
     */
    public static Result extract(ClassLoader loader, String basePackage, NamingStrategy naming, Dialect dialect,
            Map<String, String> settings, Mode mode) throws Exception {
        // The names come back sorted, so the entity order handed to a reader is the same on every
        // run.
        List<Class<?>> classes = classes(loader, basePackage);
        if (classes.isEmpty()) {
            throw new IllegalStateException("No classes found in package " + basePackage
                    + " on the project's class path. Check galmeren.package, and build the project first.");
        }
        List<String> found = new ArrayList<>();
        // AUTO tries Hibernate, EclipseLink, OpenJPA, Micronaut Data, then Spring Data JDBC; an
        // explicit mode is a one-element list.
        for (Mode reader : mode == Mode.AUTO ? List.of(Mode.values()).subList(1, Mode.values().length) : List.of(mode)) {
            // A missing ORM is an error only when the caller named it; under AUTO the next reader
            // is tried.
            if (!present(loader, reader.marker)) {
                if (mode != Mode.AUTO) {
                    throw new IllegalStateException(reader.label + " is not on the project's class path.");
                }
                continue;
            }
            // Filtering is per reader, so a jakarta.persistence.Entity class counts for
            // EclipseLink, OpenJPA and Micronaut Data alike, and the first of them present in the
            // project reads it.
            List<Class<?>> entities = classes.stream().filter(reader::reads).toList();
            if (entities.isEmpty()) {
                continue;
            }
            String label = reader.label;
            SchemaModel model;
            if (reader == Mode.HIBERNATE) {
                // The label gains the version the reader reports, e.g. "Hibernate 4.3.11.Final".
                // Any other major version goes into found, and the loop moves on so that another
                // ORM in the project can still read the entities.
                label += " " + call(loader, reader, "version", new Class<?>[0]);
                if (!label.startsWith("Hibernate 4.")) {
                    found.add(label);
                    continue;
                }
                // Only the Hibernate reader takes the naming strategy; the others are called with
                // three arguments.
                model = (SchemaModel) call(loader, reader, "read",
                        new Class<?>[] {List.class, Map.class, NamingStrategy.class, Dialect.class},
                        entities, settings, naming, dialect);
            } else {
                model = (SchemaModel) call(loader, reader, "read",
                        new Class<?>[] {List.class, Map.class, Dialect.class}, entities, settings, dialect);
            }
            Log.debug("Read {} entity classes of {} with {}.", entities.size(), basePackage, label);
            // The source reads, e.g., "EclipseLink, 1 class in com.example", or "classes" for any
            // other count.
            return new Result(model, label + ", " + entities.size() + (entities.size() == 1 ? " class" : " classes")
                    + " in " + basePackage);
        }
        // found only ever holds Hibernate labels that aren't 4.x, and the first is named.
        // Otherwise the message names the explicit mode's label, or none under AUTO.
        throw new IllegalStateException(found.isEmpty()
                ? "No entities " + (mode == Mode.AUTO ? "" : "of " + mode.label + " ") + "found in package " + basePackage
                        + ". Galmeren reads those of Hibernate 4, EclipseLink, OpenJPA, Micronaut Data and Spring Data JDBC."
                : "Galmeren reads the entities of Hibernate 4, and this project has " + found.get(0) + ".");
    }

    /**
     * Runs Hibernate 4's own schema validator on the entities of {@code basePackage} against the
     * database at {@code url}, with Hibernate's logging held to warnings while it connects.
     *
     * @param url the database's JDBC URL, which Hibernate connects to itself; required
     * @return Hibernate's message, or null when the schema passes; null too where the check
     *         doesn't apply: no Hibernate 4 entities, or a dialect on which Hibernate's validator
     *         fails (see {@link Dialect#hibernateValidationWorks})
     */
    public static String hibernateValidation(ClassLoader loader, String basePackage, NamingStrategy naming,
            Dialect dialect, Map<String, String> settings, String url, String user, String password) throws Exception {
        // The dialect flag and the marker are checked before the package is listed, so an
        // inapplicable check returns without loading classes.
        if (!dialect.hibernateValidationWorks() || !present(loader, Mode.HIBERNATE.marker)) {
            return null;
        }
        List<Class<?>> entities = classes(loader, basePackage).stream().filter(Mode.HIBERNATE::reads).toList();
        // The bare version is tested for "4.", matching extract's "Hibernate 4." test.
        // String.valueOf turns a null version into "null", which fails the test.
        if (entities.isEmpty() || !String.valueOf(call(loader, Mode.HIBERNATE, "version", new Class<?>[0])).startsWith("4.")) {
            return null;
        }
        // The finally clause releases the logging hold even when the validator throws.
        HibernateConnectionLog.hold();
        try {
            return (String) call(loader, Mode.HIBERNATE, "validate", new Class<?>[] {List.class, Map.class,
                    NamingStrategy.class, Dialect.class, String.class, String.class, String.class},
                    entities, settings, naming, dialect, url, user, password);
        } finally {
            HibernateConnectionLog.release();
        }
    }

    /** Calls {@code method} on a new instance of the reader, defined where the project's ORM resolves. */
    private static Object call(ClassLoader loader, Mode reader, String method, Class<?>[] types, Object... args)
            throws Exception {
        // The previous context loader is kept so the finally clause can restore it whether the
        // reader returns or throws.
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            // A new ReaderLoader per call means the reader class is defined anew and initialized
            // every time, then instantiated through its public no-argument constructor.
            Class<?> type = Class.forName("org.galmeren.orm." + reader.reader, true, new ReaderLoader(loader));
            return type.getMethod(method, types).invoke(type.getConstructor().newInstance(), args);
        } catch (InvocationTargetException e) {
            // Unwrapping the reflective wrapper lets callers see the reader's own exception; a
            // cause that isn't an Exception is rethrown as an Error.
            if (e.getCause() instanceof Exception cause) {
                throw cause;
            }
            throw (Error) e.getCause();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /**
     * The class is loaded without running its initializers; a LinkageError, such as from a
     * dependency that doesn't resolve, counts as absent.
     */
    private static boolean present(ClassLoader loader, String className) {
        try {
            Class.forName(className, false, loader);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** The classes of the package and its subpackages, by name. */
    private static List<Class<?>> classes(ClassLoader loader, String basePackage) throws IOException {
        // The TreeSet merges names that appear in several class path entries for the same package
        // and sorts them. Entry paths are relative to the package folder, so "sub/Foo.class"
        // becomes basePackage + ".sub.Foo".
        SortedSet<String> names = new TreeSet<>();
        for (VirtualFolder.Entry entry : ClasspathMigrations.entries(loader, basePackage.replace('.', '/'))) {
            String file = entry.path();
            if (file.endsWith(".class") && !file.endsWith("module-info.class") && !file.endsWith("package-info.class")) {
                names.add(basePackage + "." + file.substring(0, file.length() - ".class".length()).replace('/', '.'));
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            try {
                // Classes load without initialization, so no static initializer runs; one that
                // fails to load is logged and left out.
                classes.add(Class.forName(name, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                Log.debug("Skipping {}: {}", name, e);
            }
        }
        return classes;
    }

    /**
     * Defines the readers anew from Galmeren's own class files, with the project's loader as
     * parent, so that their ORM classes resolve to the project's copy. The rest of Galmeren comes
     * from Galmeren's loader, so the model a reader returns is Galmeren's own.
     */
    private static final class ReaderLoader extends ClassLoader {

        ReaderLoader(ClassLoader project) {
            super(project);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // The per-name lock and findLoadedClass make a repeated request return the already
            // defined class instead of defining it twice.
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                if (type == null) {
                    // Readers are defined here, so their ORM references resolve through the
                    // project's loader. Other Galmeren classes come from OWN, so types such as
                    // SchemaModel match the caller's and the cast in extract holds. Everything
                    // else goes to the project's loader.
                    type = name.startsWith("org.galmeren.orm.") ? define(name)
                            : name.startsWith("org.galmeren.") ? OWN.loadClass(name) : super.loadClass(name, false);
                }
                if (resolve) {
                    resolveClass(type);
                }
                return type;
            }
        }

        private Class<?> define(String name) throws ClassNotFoundException {
            // The bytes come from Galmeren's loader as a resource; a missing file or a read error
            // becomes ClassNotFoundException. The class gets ModelExtractor's protection domain.
            try (InputStream in = OWN.getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) {
                    throw new ClassNotFoundException(name);
                }
                byte[] bytes = in.readAllBytes();
                return defineClass(name, bytes, 0, bytes.length, ModelExtractor.class.getProtectionDomain());
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }
}
