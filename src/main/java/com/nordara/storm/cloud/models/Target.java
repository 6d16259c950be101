/*
 * Jackson model of a stream's target that carries only an id; equality is by id, so two targets
 * with null ids compare equal.
 */
package com.nordara.storm.cloud.models;

import java.util.Objects;

/**
 * A push target of a stream, known here by its id.
 */
public class Target {
    private Integer id;

    public Target() {

    }

    public Integer getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(id, ((Target) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
