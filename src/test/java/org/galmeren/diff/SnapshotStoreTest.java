package org.galmeren.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.galmeren.model.SchemaModel;
import org.galmeren.util.Json;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapshotStoreTest {

    private static final SchemaModel MODEL = new SchemaModel(List.of(
            new SchemaModel.Table("orders", List.of(
                    new SchemaModel.Column("id", "bigint", false, null, null, null, null, false, true, null, "bigint"),
                    new SchemaModel.Column("note", "text", true, 200, null, null, "'n/a'", true, false, "note_seq",
                            "varchar", "says \"hi\"\n\tand \\ \u0001 é")),
                    new SchemaModel.PrimaryKey(List.of("id"), "orders_pkey"),
                    List.of(new SchemaModel.Index("ix_note", List.of("note", "id"), false)),
                    List.of(new SchemaModel.ForeignKey("fk_x", List.of("id"), "other", List.of("ref"))),
                    List.of(new SchemaModel.Check("ck_x", "id > 0")), "Orders"),
            new SchemaModel.Table("empty", List.of(), null, List.of(), List.of())),
            List.of(new SchemaModel.Sequence("seq", 5, 50),
                    new SchemaModel.Sequence("gen", 1, 10, "gen_table", "name", "value")));

    @Test
    void theSnapshotKeepsTheModelAndItsFacts(@TempDir Path project) throws Exception {
        Path snapshot = SnapshotStore.projectSnapshot(project);
        assertNull(SnapshotStore.naming(snapshot));
        assertEquals(Map.of(), SnapshotStore.packaged(project));

        SnapshotStore.save(snapshot, MODEL, "postgresql", "spring", "PostgreSQL 16.2");
        assertEquals(MODEL, SnapshotStore.load(snapshot));
        assertEquals("postgresql", SnapshotStore.dialect(snapshot));
        assertEquals("spring", SnapshotStore.naming(snapshot));
        assertEquals("PostgreSQL 16.2", SnapshotStore.server(snapshot));
        assertTrue(Files.readString(snapshot).startsWith("""
                {
                  "naming": "spring",
                  "server": "PostgreSQL 16.2",
                  "dialect": "postgresql",
                  "tables": [
                    {
                      "name": "orders",
                """), Files.readString(snapshot));
        assertEquals(Map.of("META-INF/galmeren/snapshot.json", snapshot), SnapshotStore.packaged(project));

        SchemaModel empty = new SchemaModel(List.of(), List.of());
        SnapshotStore.save(snapshot, empty, null, "spring", null);
        assertEquals(empty, SnapshotStore.load(snapshot));
        assertNull(SnapshotStore.dialect(snapshot));
    }

    @Test
    void theModelJsonTakesMembersBeforeItAsTheSchemaFileCacheWritesThem() {
        String cache = "{\n  \"schemaFile\": " + Json.q("db/schema.sql") + ",\n  \"sha256\": " + Json.q("ab12")
                + ",\n" + Json.write(MODEL, "hsqldb").substring(2);
        assertEquals(MODEL, Json.parse(cache));
        assertEquals("ab12", Json.rootString(cache, "sha256"));
        assertNull(Json.rootString(cache, "tables"));
        assertThrows(IllegalArgumentException.class, () -> Json.parse("{\"tables\": [}"));
        assertThrows(IllegalArgumentException.class, () -> Json.parse("[]"));
    }
}
