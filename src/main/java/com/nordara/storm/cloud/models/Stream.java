/*
 * Jackson model of one cloud stream. Plain fields carry its identity and presentation, while
 * countdown, theme, source, targets and images hold nested models. equals and hashCode cover the
 * same twelve fields, so a Stream can serve as a key in hash maps and sets. getImage searches the
 * images list in order.
 */
package com.nordara.storm.cloud.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/**
 * A cloud stream as the REST API and the update messages carry it. Fields without a setter are
 * filled by Jackson through the field itself. Countdown, targets and images are never null: a
 * missing or null value keeps the empty default.
 */
public class Stream {
    private Integer id;
    private String streamKey;
    private String name;
    private String description;
    private String thumbnail;
    private String splashscreen;
    /**
     * "PULL" for streams the server pulls from their source; other values for pushed streams.
     */
    private String sourceType;

    /**
     * Named explicitly because Jackson would otherwise bind the boolean getter isPublished() to a
     * property called "published".
     */
    @JsonProperty(value = "isPublished")
    private boolean isPublished;

    /**
     * "PASSTHROUGH" skips transcoding.
     */
    private String encoderMode;
    private Date createdAt;

    /**
     * The default Countdown has the flag off and a null date and timezone, so two streams without
     * countdown data compare equal on this field.
     */
    @JsonSetter(nulls = Nulls.SKIP)
    private Countdown countdown = new Countdown();

    /**
     * themeId takes part in equals but theme does not, so a changed theme payload under the same
     * id leaves two streams equal.
     */
    private Integer themeId;
    private Theme theme;
    /**
     * setSource can replace the source after Jackson has built the object; the change affects
     * neither equals nor hashCode.
     */
    private Source source;

    /**
     * The getters return these lists themselves, so a caller that adds or removes entries changes
     * this stream.
     */
    @JsonSetter(nulls = Nulls.SKIP)
    private ArrayList<Target> targets = new ArrayList<>();

    @JsonSetter(nulls = Nulls.SKIP)
    private ArrayList<Image> images = new ArrayList<>();

    public Stream() {

    }

    public Integer getId() {
        return id;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getSplashscreen() {
        return splashscreen;
    }

    public String getSourceType() {
        return sourceType;
    }

    public boolean isPublished() {
        return isPublished;
    }

    public String getEncoderMode() {
        return encoderMode;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Countdown getCountdown() {
        return countdown;
    }

    public Integer getThemeId() {
        return themeId;
    }

    public void setThemeId(Integer themeId) {
        this.themeId = themeId;
    }

    public Theme getTheme() {
        return theme;
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public ArrayList<Target> getTargets() {
        return targets;
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    /**
     * The image of the given name (such as the thumbnail) in the given size ("128x72"), or null.
     */
    public Image getImage(String name, String size) {
        // The scan runs in list order, so with a duplicate name and size the first entry wins; a
        // null name or size matches only entries whose field is also null.
        for (Image image : images) {
            if (Objects.equals(image.getName(), name) && Objects.equals(image.getSize(), size)) {
                return image;
            }
        }
        return null;
    }

    /**
     * Covers the stream's own fields and its countdown. Theme, source and targets are left out:
     * ResourceWrapper compares them on their own.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Stream stream = (Stream) o;
        return isPublished == stream.isPublished &&
                Objects.equals(id, stream.id) &&
                Objects.equals(streamKey, stream.streamKey) &&
                Objects.equals(name, stream.name) &&
                Objects.equals(description, stream.description) &&
                Objects.equals(thumbnail, stream.thumbnail) &&
                Objects.equals(splashscreen, stream.splashscreen) &&
                Objects.equals(sourceType, stream.sourceType) &&
                Objects.equals(encoderMode, stream.encoderMode) &&
                Objects.equals(createdAt, stream.createdAt) &&
                Objects.equals(countdown, stream.countdown) &&
                Objects.equals(themeId, stream.themeId);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares; adding a field to one means adding it to
        // the other.
        return Objects.hash(id, streamKey, name, description, thumbnail, splashscreen, sourceType, isPublished,
                encoderMode, createdAt, countdown, themeId);
    }
}
