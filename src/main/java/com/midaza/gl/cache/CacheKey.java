/*
 * Immutable cache key naming where a bitmap comes from: a source type plus a name, a path, a
 * resource id or text options. equals and hashCode use all five fields, so keys match only when
 * each field matches, and text keys compare through TextOption.equals.
 */
package com.midaza.gl.cache;

import com.midaza.gl.util.StringUtils;

/**
 * 缓存关键字
 */
public class CacheKey {

    public final int resourceId;
    public final String name;
    public final SourceType type;
    public final String path;
    public final TextOption textOption;

    /**
     * Keys built here get resourceId -1, so they never equal a key that carries a real resource
     * id.
     */
    public CacheKey(String name, SourceType type, String path, TextOption textOption) {
        this(name, type, path, -1, textOption);
    }

    /**
     * name must be non-empty and type non-null, and TEXT keys also need a textOption; each failure
     * throws NullPointerException. path and resourceId are not checked against the type.
     */
    public CacheKey(String name, SourceType type, String path, int resourceId, TextOption textOption) {
        if (StringUtils.isEmpty(name)) {
            throw new NullPointerException("name could not null !");
        }
        if (type == null) {
            throw new NullPointerException("type could not null !");
        }
        if (type == SourceType.TEXT && textOption == null) {
            throw new NullPointerException("type is text. textCacheOption not null !");
        }
        this.resourceId = resourceId;
        this.name = name;
        this.type = type;
        this.path = path;
        this.textOption = textOption;
    }

    public TextOption getTextOption() {
        return textOption;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CacheKey)) return false;

        final CacheKey cacheKey = (CacheKey) o;

        if (resourceId != cacheKey.resourceId) return false;
        if (!name.equals(cacheKey.name)) return false;
        if (type != cacheKey.type) return false;
        if (path != null ? !path.equals(cacheKey.path) : cacheKey.path != null) return false;
        return textOption != null ? textOption.equals(cacheKey.textOption) : cacheKey.textOption == null;

    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares with the usual factor 31, so equal keys
        // always get equal hashes.
        int result = name.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + resourceId;
        result = 31 * result + (textOption != null ? textOption.hashCode() : 0);
        return result;
    }


    public enum SourceType {
        RESOURCE, FILE, ASSETS, TEXT
    }
}
