package org.galmeren.cli.entities.v4;

import org.springframework.data.annotation.Id;

/** v3 with stock optional again. */
public record Item(@Id Long id, String name, Integer price, Integer stock) {
}
