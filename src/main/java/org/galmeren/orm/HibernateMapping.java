/*
 * Lets the Hibernate 4 reader work with Hibernate objects without compile-time types. call()
 * invokes methods by name and argument fit, and list() flattens whatever collection shape comes
 * back. The other helpers turn nullable strings, generated key names and JDBC type codes into the
 * model's values; every helper is static and keeps no state.
 */
package org.galmeren.orm;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.galmeren.model.SchemaModel;
import org.galmeren.plugin.DatabaseSchemaReader;

/**
 * Reflective access to Hibernate's mapping classes, for the Hibernate 4 reader, which links to no
 * Hibernate class: calls by name, iteration over what Hibernate hands back, and the conversions
 * of its names and types into the model's.
 */
final class HibernateMapping {

    /** The names Hibernate 4 gives primary keys itself: up to 15 characters of the table, then PK. */
    private static final Pattern GENERATED_PRIMARY_KEY = Pattern.compile("(?s)[\"`]?.{1,15}PK[\"`]?");

    private HibernateMapping() {
    }

    /**
     * Calls the public method {@code method} that takes {@code args}, or returns null when the
     * target has none, as with a method only a later Hibernate has. A failure inside the method is
     * thrown on unchecked.
     */
    static Object call(Object target, String method, Object... args) {
        // getMethods() lists only public methods, inherited ones included, and the first whose
        // name and arguments fit is invoked.
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method) && accepts(candidate.getParameterTypes(), args)) {
                try {
                    // Public methods of a class that is not public need this.
                    candidate.trySetAccessible();
                    return candidate.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // The target's own unchecked exception or error is rethrown as is, so callers
                    // see Hibernate's type rather than the reflective wrapper; only checked causes
                    // get wrapped.
                    if (e.getCause() instanceof RuntimeException unchecked) {
                        throw unchecked;
                    }
                    if (e.getCause() instanceof Error error) {
                        throw error;
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Null here also covers a method of that name whose parameters fit none of the given
        // arguments.
        return null;
    }

    private static boolean accepts(Class<?>[] parameters, Object[] args) {
        if (parameters.length != args.length) {
            return false;
        }
        for (int i = 0; i < parameters.length; i++) {
            // Arguments arrive boxed, so a primitive parameter is checked against its wrapper: an
            // Integer fits an int parameter, but null never does.
            Class<?> type = parameters[i].isPrimitive()
                    ? java.lang.invoke.MethodType.methodType(parameters[i]).wrap().returnType() : parameters[i];
            if (args[i] == null ? parameters[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /** The elements of an iterator, an iterable or an array; none for null. */
    static List<Object> list(Object items) {
        List<Object> result = new ArrayList<>();
        // An iterator is consumed by this call; any other shape, a Map included, gives an empty
        // list.
        if (items instanceof Iterator<?> iterator) {
            iterator.forEachRemaining(result::add);
        } else if (items instanceof Iterable<?> iterable) {
            iterable.forEach(result::add);
        } else if (items instanceof Object[] array) {
            result.addAll(Arrays.asList(array));
        }
        return result;
    }

    /** The text, or null when it is null or blank. */
    static String text(Object value) {
        return value == null || value.toString().isBlank() ? null : value.toString();
    }

    /** Whether Hibernate made the primary-key name up rather than taking it from the mapping. */
    static boolean generatedName(String primaryKey) {
        return GENERATED_PRIMARY_KEY.matcher(primaryKey).matches();
    }

    /** The name, or Galmeren's own from {@code fallback} when there is none. */
    static String constraintName(String name, String fallback) {
        // The fallback is only used when name is null, and must then be non-null; it is lowercased
        // and passed through SchemaModel.boundedName.
        return name != null ? name : SchemaModel.boundedName(fallback.toLowerCase(Locale.ROOT));
    }

    /** The logical type of a {@link Types} code, or null for a type without one. */
    static String logicalType(Integer code) {
        if (code == null) {
            return null;
        }
        // Several codes share one logical type: SMALLINT and TINYINT become integer, and FLOAT
        // becomes double while REAL becomes float. An unlisted code such as OTHER gives null.
        return switch (code) {
            case Types.BIGINT -> "bigint";
            case Types.INTEGER, Types.SMALLINT, Types.TINYINT -> "integer";
            case Types.VARCHAR, Types.CHAR -> "varchar";
            case Types.NVARCHAR, Types.NCHAR -> "nvarchar";
            case Types.LONGVARCHAR, Types.LONGNVARCHAR, Types.CLOB, Types.NCLOB -> "clob";
            case Types.BINARY, Types.VARBINARY -> "varbinary";
            case Types.LONGVARBINARY, Types.BLOB -> "blob";
            case Types.DECIMAL, Types.NUMERIC -> "decimal";
            case Types.BOOLEAN, Types.BIT -> "boolean";
            case Types.DOUBLE, Types.FLOAT -> "double";
            case Types.REAL -> "float";
            case Types.DATE -> "date";
            case Types.TIME -> "time";
            case Types.TIMESTAMP -> "timestamp";
            case Types.TIME_WITH_TIMEZONE, Types.TIMESTAMP_WITH_TIMEZONE -> "timestamptz";
            default -> null;
        };
    }

    /** A SQL type in one spelling, the database reader's: int8 and bigint alike. */
    static String normalize(String sqlType) {
        // Null passes straight through, since canonical() lowercases its argument.
        return sqlType == null ? null : DatabaseSchemaReader.canonical(sqlType);
    }
}
