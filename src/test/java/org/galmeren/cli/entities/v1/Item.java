/*
 * A test entity record with an id, a name and a note.
 */
package org.galmeren.cli.entities.v1;

import org.springframework.data.annotation.Id;

public record Item(@Id Long id, String name, String note) {
}
