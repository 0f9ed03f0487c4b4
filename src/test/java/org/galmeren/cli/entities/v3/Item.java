package org.galmeren.cli.entities.v3;

import org.springframework.data.annotation.Id;

/** v2 with a required stock. */
public record Item(@Id Long id, String name, Integer price, int stock) {
}
