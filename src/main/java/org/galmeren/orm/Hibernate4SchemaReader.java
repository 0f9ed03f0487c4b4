/*
 * Reads a set of JPA entity classes through Hibernate 4, loaded reflectively from the thread's
 * context class loader, and either turns the mapped tables and the sequence DDL into a
 * dialect-neutral SchemaModel or runs Hibernate's SchemaValidator against a live database. Both
 * public paths start from configuration(), which picks the Hibernate dialect and naming strategy,
 * copies the settings and registers the entities. read() then builds the mappings, applies Bean
 * Validation, and computes once the set of identity columns that table() and column() consult by
 * object identity. Hashed constraint names Hibernate generates are swapped for names derived from
 * table and column names.
 */
package org.galmeren.orm;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galmeren.dialect.Dialect;
import org.galmeren.model.NamingStrategy;
import org.galmeren.model.SchemaModel;
import org.galmeren.util.Log;

/**
 * Hibernate 4 adapter. Schemas are built with {@code buildMappings()} plus a {@code Mapping} from
 * {@code buildMapping()}, and Bean Validation constraints are applied explicitly through
 * {@code TypeSafeActivator.applyRelationalConstraints}, using its 3-argument or 4-argument overload,
 * whichever the loaded Hibernate provides. Hibernate is resolved reflectively from the context class
 * loader.
 */
public final class Hibernate4SchemaReader {

  /**
   * Group 1 is the sequence name, group 2 an optional start value and group 3 an optional
   * increment; start is only captured when it appears before increment, so "create sequence seq_a
   * start with 5 increment by 50" yields seq_a, 5 and 50.
   */
  private static final Pattern CREATE_SEQUENCE = Pattern.compile(
      "(?i)create sequence (\\S+)(?:.*?\\bstart(?: with)? (\\d+))?(?:.*?\\bincrement(?: by)? (\\d+))?.*");

  /** Hashed names Hibernate 4 generates for constraints it maps anonymously. */
  private static final Pattern HASHED_NAME = Pattern
      .compile("(?i)(FK|UK)_[0-9a-z]{20,}");

  /** Hibernate 4's version string. */
  public String version() throws Exception {
    // getVersionString is static, so it is invoked with a null receiver.
    return (String) Class.forName("org.hibernate.Version", true, loader())
        .getMethod("getVersionString").invoke(null);
  }

  /** The JPA model built as Hibernate builds the DDL — no JDBC connection is used. */
  public SchemaModel read(List<Class<?>> entities, Map<String, String> settings, NamingStrategy naming,
      Dialect dialect) throws Exception {
    // Built fresh on every call, so no Hibernate state is shared between reads.
    Object configuration = configuration(entities, settings, naming, dialect);
    // buildMappings has to run before buildMapping and before the table mappings are read, or
    // those mappings are incomplete.
    HibernateMapping.call(configuration, "buildMappings");
    Object mapping = HibernateMapping.call(configuration, "buildMapping");
    // The dialect class is the one configuration() stored: the explicit setting or the first
    // candidate present on the class path; it needs a public no-argument constructor.
    Object hibernateDialect = Class.forName(
        (String) HibernateMapping.call(configuration, "getProperty", "hibernate.dialect"),
        true, loader()).getConstructor().newInstance();
    // Runs before any column is read, so nullability and lengths derived from validation
    // constraints show up in the model.
    applyBeanValidation(configuration, hibernateDialect, settings);
    Set<Object> identity = identityColumns(configuration, hibernateDialect);
    List<SchemaModel.Table> tables = new ArrayList<>();
    for (Object tableMapping : HibernateMapping.list(HibernateMapping.call(configuration, "getTableMappings"))) {
      // Only real physical tables are kept; abstract union tables and subselect mappings have no
      // DDL of their own.
      if (!Boolean.TRUE.equals(HibernateMapping.call(tableMapping, "isPhysicalTable"))
          || Boolean.TRUE.equals(HibernateMapping.call(tableMapping, "isAbstractUnionTable"))
          || HibernateMapping.call(tableMapping, "getSubselect") != null) {
        continue;
      }
      tables.add(table(tableMapping, mapping, hibernateDialect, dialect, identity));
    }
    // Sorting by name keeps the model deterministic regardless of Hibernate's iteration order.
    tables.sort(Comparator.comparing(SchemaModel.Table::name));

    List<SchemaModel.Sequence> sequences = new ArrayList<>();
    // Sequences are taken from the generated creation script rather than the mapping; a missing
    // start or increment defaults to 1, so "create sequence s" gives start 1 and increment 1.
    for (String statement
        : (String[]) HibernateMapping.call(configuration, "generateSchemaCreationScript", hibernateDialect)) {
      Matcher matcher = CREATE_SEQUENCE.matcher(statement.strip());
      if (matcher.matches()) {
        sequences.add(new SchemaModel.Sequence(
            matcher.group(1),
            matcher.group(2) == null ? 1L : Long.parseLong(matcher.group(2)),
            matcher.group(3) == null ? 1L : Long.parseLong(matcher.group(3))));
      }
    }
    return new SchemaModel(tables, sequences);
  }

  /** Runs Hibernate 4's own SchemaValidator against a live connection; null when it matches. */
  public String validate(List<Class<?>> entities, Map<String, String> settings, NamingStrategy naming,
      Dialect dialect, String url, String user, String password) throws Exception {
    // Same configuration as read(), plus connection properties; username and password are only set
    // when given.
    Object configuration = configuration(entities, settings, naming, dialect);
    HibernateMapping.call(configuration, "setProperty", "hibernate.connection.url", url);
    if (user != null) {
      HibernateMapping.call(configuration, "setProperty", "hibernate.connection.username", user);
    }
    if (password != null) {
      HibernateMapping.call(configuration, "setProperty", "hibernate.connection.password", password);
    }
    try {
      Class<?> validator = Class.forName("org.hibernate.tool.hbm2ddl.SchemaValidator", true, loader());
      // The constructor is looked up by the configuration's runtime class, which must match the
      // parameter type exactly.
      Object instance = validator.getConstructor(configuration.getClass()).newInstance(configuration);
      validator.getMethod("validate").invoke(instance);
      return null;
    } catch (InvocationTargetException e) {
      // A validation mismatch arrives wrapped in InvocationTargetException; any other failure,
      // such as a missing validator class, propagates to the caller.
      Throwable cause = e.getCause();
      Log.debug("Hibernate schema validation failed: {}", cause);
      // Falls back to toString when the cause has no message, so a mismatch never returns null and
      // is never mistaken for success.
      return cause.getMessage() == null ? cause.toString() : cause.getMessage();
    }
  }

  private static Object configuration(List<Class<?>> entities, Map<String, String> settings,
      NamingStrategy naming, Dialect dialect) throws Exception {
    ClassLoader loader = loader();
    Object configuration = Class.forName("org.hibernate.cfg.Configuration", true, loader)
        .getConstructor().newInstance();
    // An explicit hibernate.dialect setting wins; otherwise the first candidate the Dialect offers
    // for Hibernate 4 that can be loaded is used.
    String hibernateDialect = settings.get("hibernate.dialect");
    if (hibernateDialect == null) {
      for (String candidate : dialect.hibernateDialects(4)) {
        if (present(candidate)) {
          hibernateDialect = candidate;
          break;
        }
      }
    }
    // With neither a setting nor a loadable candidate there is nothing to generate DDL with, so
    // reading stops here.
    if (hibernateDialect == null) {
      throw new IllegalStateException("Hibernate 4 has no dialect for " + dialect.id()
          + ". Set hibernate.dialect in the application's configuration.");
    }
    HibernateMapping.call(configuration, "setProperty", "hibernate.dialect", hibernateDialect);

    Object namingStrategy = namingStrategy(settings, naming);
    if (namingStrategy != null) {
      HibernateMapping.call(configuration, "setNamingStrategy", namingStrategy);
    }
    // Every setting is copied verbatim after the naming strategy, including hibernate.dialect
    // again when it was set explicitly.
    for (Map.Entry<String, String> setting : settings.entrySet()) {
      HibernateMapping.call(configuration, "setProperty", setting.getKey(), setting.getValue());
    }
    for (Class<?> entity : entities) {
      HibernateMapping.call(configuration, "addAnnotatedClass", entity);
    }
    return configuration;
  }

  /**
   * An explicit hibernate.ejb.naming_strategy wins; failing that, snake_case naming uses Spring's
   * strategy when join-table naming is requested and the class is present, else
   * ImprovedNamingStrategy; null leaves Hibernate's default in place.
   */
  private static Object namingStrategy(Map<String, String> settings, NamingStrategy naming) throws Exception {
    String name = settings.get("hibernate.ejb.naming_strategy");
    if (name == null && naming.snakeCase()) {
      String spring = "org.springframework.boot.orm.jpa.hibernate.SpringNamingStrategy";
      name = naming.springJoinTables() && present(spring)
          ? spring : "org.hibernate.cfg.ImprovedNamingStrategy";
    }
    return name == null ? null
        : Class.forName(name, true, loader()).getConstructor().newInstance();
  }

  /**
   * Applies Bean Validation constraints to the mapped model; failures are logged and ignored.
   *
   * @param configuration the configured Hibernate 4 configuration
   * @param hibernateDialect the built Hibernate dialect instance
   * @param settings galmeren property map; {@code javax.persistence.validation.mode=none} opts out
   */
  private static void applyBeanValidation(Object configuration, Object hibernateDialect,
      Map<String, String> settings) {
    // The check is case-insensitive and by substring, so "NONE" also disables it; the default
    // "auto" applies constraints whenever the validation API is present.
    String mode = settings.getOrDefault("javax.persistence.validation.mode", "auto")
        .toLowerCase(Locale.ROOT);
    if (mode.contains("none") || !present("javax.validation.Validation")) {
      return;
    }
    try {
      Class<?> activator = Class.forName(
          "org.hibernate.cfg.beanvalidation.TypeSafeActivator", true, loader());
      List<Object> classMappings = HibernateMapping.list(
          HibernateMapping.call(configuration, "getClassMappings"));
      Properties properties = (Properties) HibernateMapping.call(configuration, "getProperties");
      // Only the first method named applyRelationalConstraints decides; a 3-argument overload is
      // called directly, a 4-argument one gets a default ValidatorFactory first, and any other
      // arity ends without applying anything.
      for (Method method : activator.getMethods()) {
        if (!method.getName().equals("applyRelationalConstraints")) {
          continue;
        }
        method.setAccessible(true); // public, but of a class that is not
        if (method.getParameterCount() == 3) {
          method.invoke(null, classMappings, properties, hibernateDialect);
          return;
        }
        if (method.getParameterCount() == 4) {
          Object factory = Class.forName("javax.validation.Validation", true, loader())
              .getMethod("buildDefaultValidatorFactory").invoke(null);
          method.invoke(null, factory, classMappings, properties, hibernateDialect);
          return;
        }
        return;
      }
    } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
      Log.debug("Bean Validation constraints not applied: {}", e);
    }
  }

  /** Columns backing an identity-strategy primary key (an autoincrement column per the dialect). */
  private static Set<Object> identityColumns(Object configuration, Object hibernateDialect) {
    // Membership is by reference, so only the exact Column instances of an identifier match, not
    // equal-looking columns elsewhere.
    Set<Object> columns = Collections.newSetFromMap(new IdentityHashMap<>());
    Object nativeGenerator = HibernateMapping.call(hibernateDialect, "getNativeIdentifierGeneratorClass");
    // A "native" strategy counts as identity only when the dialect's native generator class is
    // named IdentityGenerator.
    boolean nativeIsIdentity = nativeGenerator instanceof Class<?> generator
        && generator.getSimpleName().equals("IdentityGenerator");
    for (Object entity : HibernateMapping.list(HibernateMapping.call(configuration, "getClassMappings"))) {
      Object identifier = HibernateMapping.call(entity, "getIdentifier");
      // An entity without an identifier yields a null strategy and contributes no columns.
      Object strategy = identifier == null ? null
          : HibernateMapping.call(identifier, "getIdentifierGeneratorStrategy");
      if ("identity".equals(strategy) || (nativeIsIdentity && "native".equals(strategy))) {
        columns.addAll(HibernateMapping.list(HibernateMapping.call(identifier, "getColumnIterator")));
      }
    }
    return columns;
  }

  private static SchemaModel.Table table(Object tableMapping, Object mapping, Object hibernateDialect,
      Dialect dialect, Set<Object> identity) {
    String name = name(tableMapping, dialect);
    Set<String> uniqueColumns = new HashSet<>();
    List<SchemaModel.Index> indexes = new ArrayList<>();
    // A single-column unique key is folded into that column's unique flag; a multi-column key
    // becomes a unique index, named for example uk_orders_a_b for columns a and b of table orders
    // when Hibernate's name is hashed or missing.
    for (Object uniqueKey : HibernateMapping.list(
        HibernateMapping.call(tableMapping, "getUniqueKeyIterator"))) {
      List<String> keyColumns = names(HibernateMapping.call(uniqueKey, "getColumns"), dialect);
      if (keyColumns.size() == 1) {
        uniqueColumns.add(keyColumns.get(0));
      } else {
        indexes.add(new SchemaModel.Index(readable(
            (String) HibernateMapping.call(uniqueKey, "getName"),
            "uk_" + name + "_" + String.join("_", keyColumns)), keyColumns, true));
      }
    }
    for (Object index : HibernateMapping.list(HibernateMapping.call(tableMapping, "getIndexIterator"))) {
      List<String> indexColumns = names(HibernateMapping.call(index, "getColumnIterator"), dialect);
      indexes.add(new SchemaModel.Index(readable(
          (String) HibernateMapping.call(index, "getName"),
          "idx_" + name + "_" + String.join("_", indexColumns)), indexColumns, false));
    }
    List<SchemaModel.Column> columns = new ArrayList<>();
    List<SchemaModel.Check> checks = new ArrayList<>();
    for (Object column : HibernateMapping.list(HibernateMapping.call(tableMapping, "getColumnIterator"))) {
      String columnName = name(column, dialect);
      // A column is unique either by its own flag or by being the sole column of a unique key.
      boolean unique = Boolean.TRUE.equals(HibernateMapping.call(column, "isUnique"))
          || uniqueColumns.contains(columnName);
      columns.add(column(column, mapping, hibernateDialect, dialect, unique, identity.contains(column)));
      // Column-level checks are collected before table-level ones; check() drops any whose derived
      // name is already present.
      check(checks, name, HibernateMapping.text(HibernateMapping.call(column, "getCheckConstraint")));
    }
    // Order columns by name for a deterministic model.
    columns.sort(Comparator.comparing(SchemaModel.Column::name));
    for (Object constraint : HibernateMapping.list(
        HibernateMapping.call(tableMapping, "getCheckConstraintsIterator"))) {
      check(checks, name, HibernateMapping.text(constraint));
    }

    SchemaModel.PrimaryKey primaryKey = null;
    Object primary = HibernateMapping.call(tableMapping, "getPrimaryKey");
    // A table with no primary key columns gets a null primary key rather than an empty one.
    List<String> pkColumns = primary == null ? List.of() : names(HibernateMapping.call(primary, "getColumns"), dialect);
    if (!pkColumns.isEmpty()) {
      String pkName = (String) HibernateMapping.call(primary, "getName");
      primaryKey = new SchemaModel.PrimaryKey(pkColumns,
          pkName == null || HibernateMapping.generatedName(pkName) ? SchemaModel.primaryKeyConstraintName(name) : pkName);
    }
    List<SchemaModel.ForeignKey> foreignKeys = new ArrayList<>();
    for (Object foreignKey : HibernateMapping.list(
        HibernateMapping.call(tableMapping, "getForeignKeyIterator"))) {
      Object target = HibernateMapping.call(foreignKey, "getReferencedTable");
      // Foreign keys without a target, or with creation or physical constraint disabled, are
      // skipped.
      if (target == null || Boolean.FALSE.equals(HibernateMapping.call(foreignKey, "isCreationEnabled"))
          || Boolean.FALSE.equals(HibernateMapping.call(foreignKey, "isPhysicalConstraint"))) {
        continue; // Hibernate creates no constraint for it
      }
      String referencedTable = name(target, dialect);
      List<String> fkColumns = names(HibernateMapping.call(foreignKey, "getColumns"), dialect);
      Object targetPrimary = HibernateMapping.call(target, "getPrimaryKey");
      // References to the primary key take the target's primary key columns, since the key itself
      // may not list them; otherwise the explicitly referenced columns are used.
      List<String> referenced = Boolean.TRUE.equals(HibernateMapping.call(foreignKey, "isReferenceToPrimaryKey"))
          && targetPrimary != null
          ? names(HibernateMapping.call(targetPrimary, "getColumns"), dialect)
          : names(HibernateMapping.call(foreignKey, "getReferencedColumns"), dialect);
      foreignKeys.add(new SchemaModel.ForeignKey(
          readable((String) HibernateMapping.call(foreignKey, "getName"),
              "fk_" + name + "_" + String.join("_", fkColumns) + "_" + referencedTable),
          fkColumns, referencedTable, referenced));
    }
    // Sorted by the final name; indexes and checks keep their discovery order.
    foreignKeys.sort(Comparator.comparing(SchemaModel.ForeignKey::name));
    return new SchemaModel.Table(name, columns, primaryKey, indexes, foreignKeys, checks,
        HibernateMapping.text(HibernateMapping.call(tableMapping, "getComment")));
  }

  /**
   * Replaces a hashed constraint name generated by Hibernate 4 with a name derived from the model.
   */
  private static String readable(String name, String fallback) {
    // A hashed name such as FK_ followed by twenty or more letters and digits is treated as
    // absent, so the derived fallback is passed on instead.
    return HibernateMapping.constraintName(name != null && HASHED_NAME.matcher(name).matches()
        ? null : name, fallback);
  }

  /**
   * Null conditions are skipped and the expression is stripped before naming, so the same check
   * declared on a column and on its table is added only once.
   */
  private static void check(List<SchemaModel.Check> checks, String table, String condition) {
    if (condition != null) {
      String expression = condition.strip();
      SchemaModel.Check check = new SchemaModel.Check(
          SchemaModel.checkConstraintName(table, expression), expression);
      if (checks.stream().noneMatch(c -> c.name().equals(check.name()))) {
        checks.add(check);
      }
    }
  }

  /**
   * The column first gets a neutral form with the logical type; if the dialect renders that form
   * as Hibernate's own SQL type, the neutral column is kept, otherwise Hibernate's type string
   * replaces it and the logical type is retained alongside.
   */
  private static SchemaModel.Column column(Object column, Object mapping, Object hibernateDialect, Dialect dialect,
      boolean unique, boolean identityColumn) {
    String name = name(column, dialect);
    String hibernateType = (String) HibernateMapping.call(column, "getSqlType", hibernateDialect, mapping);
    String logical = HibernateMapping.logicalType(
        (Integer) HibernateMapping.call(column, "getSqlTypeCode", mapping));
    Integer length = null;
    Integer precision = null;
    Integer scale = null;
    if ("varchar".equals(logical) || "nvarchar".equals(logical) || "varbinary".equals(logical)) {
      int value = (Integer) HibernateMapping.call(column, "getLength");
      // An explicit length of 255 cannot be told apart from the default and is dropped as well; a
      // length of 100 is kept as 100.
      length = value == 255 ? null : value; // Hibernate's default column length
    } else if ("decimal".equals(logical)) {
      // Precision and scale are read only for decimal columns; other types leave them null.
      precision = (Integer) HibernateMapping.call(column, "getPrecision");
      scale = (Integer) HibernateMapping.call(column, "getScale");
    }
    boolean nullable = Boolean.TRUE.equals(HibernateMapping.call(column, "isNullable"));
    String defaultValue = (String) HibernateMapping.call(column, "getDefaultValue");
    String comment = HibernateMapping.text(HibernateMapping.call(column, "getComment"));
    SchemaModel.Column neutral = new SchemaModel.Column(name, logical, nullable, length, precision, scale,
        defaultValue, unique, identityColumn, null, logical, comment);
    String rendered = null;
    // A dialect that cannot render the logical type throws, leaving rendered null so Hibernate's
    // type is used.
    try {
      rendered = dialect.columnType(neutral);
    } catch (RuntimeException ignored) {
      // no logical equivalent — keep Hibernate's own rendering
    }
    // Both strings are normalized so that differences in spelling alone do not force Hibernate's
    // type.
    if (rendered != null && HibernateMapping.normalize(rendered).equals(HibernateMapping.normalize(hibernateType))) {
      return neutral;
    }
    return new SchemaModel.Column(name, hibernateType, nullable, length, precision, scale, defaultValue,
        unique, identityColumn, null, logical, comment);
  }

  private static List<String> names(Object columns, Dialect dialect) {
    return HibernateMapping.list(columns).stream()
        .map(column -> name(column, dialect))
        .toList();
  }

  /**
   * The name of a table or column as Hibernate's SQL reaches it: one that Hibernate doesn't quote
   * is folded to lower case where the engine folds unquoted names so; a quoted one keeps its case.
   */
  private static String name(Object tableOrColumn, Dialect dialect) {
    String name = (String) HibernateMapping.call(tableOrColumn, "getName");
    boolean quoted = Boolean.TRUE.equals(HibernateMapping.call(tableOrColumn, "isQuoted"));
    // Folding only happens for dialects that fold unquoted names to lower case: an unquoted
    // OrderItem becomes orderitem, a quoted one stays OrderItem, and other dialects keep the name
    // as given.
    return quoted || dialect.unquotedNames() != Dialect.NameCase.LOWER ? name : name.toLowerCase(Locale.ROOT);
  }

  private static boolean present(String className) {
    try {
      // Loaded without initialization so probing runs no static initializers; a class that fails
      // to link also counts as absent.
      Class.forName(className, false, loader());
      return true;
    } catch (ClassNotFoundException | LinkageError e) {
      return false;
    }
  }

  private static ClassLoader loader() {
    // Every Hibernate, Spring and validation lookup goes through this loader, so the application's
    // own Hibernate 4 is the one used.
    return Thread.currentThread().getContextClassLoader();
  }
}
