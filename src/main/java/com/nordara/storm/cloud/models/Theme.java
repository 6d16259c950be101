/*
 * Jackson model of a player theme, equal by id and payload. The payload's own equals decides the
 * match; a JSON object that Jackson reads as a Map is compared by content.
 */
package com.nordara.storm.cloud.models;

import java.util.Objects;

/**
 * A player theme. theme is its payload as the API sends it (a JSON object or text), handed to the
 * player unchanged.
 */
public class Theme {
    private Integer id;
    private Object theme;

    public Theme() {

    }

    public Integer getId() {
        return id;
    }

    public Object getTheme() {
        return theme;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Theme other = (Theme) o;
        return Objects.equals(id, other.id) && Objects.equals(theme, other.theme);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, theme);
    }
}
