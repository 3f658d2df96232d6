/*
 * Puts a feature's icon or text label on the map and draws it once the label manager has placed
 * it. The first update call without a sprite asks the layer's sprite loader for one, and the layer
 * name decides between text and icon loading. LabelCallback receives the sprite, registers the
 * label with the map's label manager and asks for a relayout and redraw. After that, update draws
 * only placed labels, and the areaText layer also sets opacity from its placed, fading and
 * area-ready flags. Opacity is stored as the sprite's scale, and release drops the sprite,
 * detaches the callback and unregisters the label.
 */
package com.midaza.gl.render.feature;

import android.graphics.RectF;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.cache.TextOption;
import com.midaza.gl.label.Label;
import com.midaza.gl.label.sprite.AbstractSprite;
import com.midaza.gl.label.sprite.TextSprite;
import com.midaza.gl.label.sprite.TextSpriteLoader;
import com.midaza.gl.layer.LabelLayer;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.model.Feature;
import com.midaza.gl.shader.ShaderProgram;
import com.midaza.gl.style.StyleData;
import com.midaza.gl.style.StyleProvider;
import com.midaza.gl.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Label drawn at the centroid of the feature geometry. Its sprite loads asynchronously through the
 * layer's sprite loader, and sprite stays null until LabelCallback delivers it.
 */
public class FeatureLabel extends OpacityRenderer implements Label {
    private final AtomicBoolean placed = new AtomicBoolean(false);
    /**
     * Set once by the first update that finds no sprite and never cleared, so at most one load is
     * requested per label.
     */
    private final AtomicBoolean requested = new AtomicBoolean(false);
    private TextSprite sprite = null;
    private final LabelLayer layer;
    private final Feature feature;
    private LabelCallback listener;
    private AtomicBoolean areaReady = new AtomicBoolean(false);
    private AtomicBoolean fading = new AtomicBoolean(false);
    private AtomicBoolean pinned = new AtomicBoolean(false);
    /**
     * Starts from the style's visible flag; update does nothing while it is false.
     */
    private final AtomicBoolean enabled;
    private final StyleData.MarkerStyleData style;
    private final String layerName;

    public FeatureLabel(LabelLayer layer, StyleData.MarkerStyleData style, Feature  feature) {
        this(layer, style, feature, false);
    }

    public FeatureLabel(LabelLayer layer, StyleData.MarkerStyleData style, Feature  feature, boolean forced) {
        this.layer = layer;
        this.feature = feature;
        this.layerName = this.layer.getName();
        this.style = style;
        this.enabled = new AtomicBoolean(style.visible);
        // listener is still null here, so each label builds its own callback, which holds the
        // label only weakly.
        if (listener == null) {
            listener = new LabelCallback(this, forced);
        }
    }


    private void updateLabel() {
        if (layerName.equals("areaText")) {
            addTextLabel();
        } else {
            addIconLabel();
        }
    }

    private void addIconLabel() {
        String symbolType = feature.getStringProperty(style.symbolType);
        String url = null;

        // A LOCAL style source loads a bundled asset named by style.url; any other source builds
        // the URL from style.label followed by the feature's symbol type.
        if (StringUtils.isEqual(style.source, StyleProvider.DataSource.LOCAL.toString())){
            url = "file:///android_asset/" + style.url;
        }else{
            // && binds tighter than ||, so a symbol type equal to the text "null" skips loading on
            // every layer, while an empty one skips it only on the facility layer.
            if ("null".equals(symbolType) || StringUtils.isEmpty(symbolType)
                    && StringUtils.isEqual(layerName, "facility")) {
                this.sprite = null;
                // An early return leaves sprite null, and requested stays true, so update never
                // asks again.
                return;
            }
            url = style.label + symbolType;
        }

        // The sprite is anchored at the geometry centroid, and the result arrives later through
        // listener.onLoaded or onError.
        layer.getSpriteLoader().loadUrl(layer.getMap(), url,
                style.width, style.height,
                new Coordinate(feature.getGeometry().getCentroid().getX(), feature.getGeometry().getCentroid().getY()),
                listener, style.anchorX, style.anchorY, layerName);
    }

    // breaks names longer than 12 characters onto a second line
    private String getWrappedText() {
        String name = feature.getStringProperty(style.displayType);
        if (name == null) return null;
        if (name.length() > 12) {
            // Only one break is inserted: a 15-character name becomes its first 12 characters, a
            // newline, then the last 3, and a 30-character name keeps 18 characters on its second
            // line.
            return name.substring(0, 12) + "\n" + name.substring(12, name.length());
        }
        return name;
    }

    private void addTextLabel() {
        String label = getWrappedText();

        TextOption option = null;
        // The facility layer and features with no display name get a null text option, which is
        // still passed to the loader.
        if (!layerName.equals("facility") && label != null) {
            option = new TextOption(label, style.backgroundColor, style.textColor, style.strokeEnabled,
                    style.strokeColor, style.textSize, style.strokeWidth, null);
        }

        String symbolType = feature.getStringProperty(style.symbolType);
        String url = null;

        if (StringUtils.isEqual(style.source, StyleProvider.DataSource.LOCAL.toString())){
            url = "file:///android_asset/" + style.url;
        }else {

            // Same precedence as in addIconLabel: the text "null" always skips, while an empty
            // symbol type skips only on the facility layer.
            if ("null".equals(symbolType) || StringUtils.isEmpty(symbolType)
                    && StringUtils.isEqual(layerName, "facility")) {
                this.sprite = null;
                return;
            }
            url = style.label + symbolType;
        }

        // Every LOCAL source produces this prefix, so those labels load as text alone; other URLs
        // load an icon together with the text option.
        if (url.startsWith("file:///android_asset/")){
            layer.getSpriteLoader().loadText(layer.getMap(),
                    new Coordinate(feature.getGeometry().getCentroid().getX(), feature.getGeometry().getCentroid().getY()),
                    option, listener, style.anchorX, style.anchorY, layerName);
        }else{
            layer.getSpriteLoader().loadIcon(layer.getMap(), new Coordinate(feature.getGeometry().getCentroid().getX(), feature.getGeometry().getCentroid().getY()),
                    url, style.width, style.height, false, option, listener, style.anchorX, style.anchorY, layerName);

        }

    }

    @Override
    public RectF getBounds() {
        // Bounds stay null until the sprite has loaded, and again after release.
        if (sprite != null) {
            return sprite.getBounds(layer.getMap());
        }
        return null;
    }

    @Override
    public void update(GLMapContext map) {
        if (!isEnabled()) return;
        if (this.sprite == null) {
            // compareAndSet keeps concurrent update calls from issuing a second request.
            if (requested.compareAndSet(false, true)) {
                updateLabel();
            }
        } else {
            if (layerName.equals("areaText")) {
                // An areaText label that is not fading and not yet placed gets hiddenOpacity and
                // skips drawing. Once placed, it gets shownOpacity. Fading labels draw at their
                // current opacity.
                if (this.isAreaReady()) {
                    if (!this.isFading()) {
                        if (!this.isPlaced()) {
                            this.setOpacity(hiddenOpacity);
                            return;
                        } else {
                            this.setOpacity(shownOpacity);
                        }
                    }
                    setAreaReady(true);
                    this.sprite.draw(map);
                } else {
                    // Until the area is ready, the label draws only once placed, and that first
                    // draw marks the area ready so the opacity rules above apply from then on.
                    if (!this.isPlaced()) return;
                    setAreaReady(true);
                    this.sprite.draw(map);
                }
            } else {
                if (!this.isPlaced()) return;
                this.sprite.draw(map);
            }
        }
    }

    public void setRenderer(ShaderProgram renderer) {
        if(sprite != null){
            sprite.setRenderer(renderer);
        }
    }

    @Override
    public void setPlaced(boolean placed) {
        this.placed.set(placed);
    }

    @Override
    public boolean setOpacity(float opacity) {
        // Returns false while there is no sprite; otherwise the sprite's own setScale result
        // decides.
        return sprite != null && this.sprite.setScale(opacity);
    }

    @Override
    public void setFading(boolean fading) {
        // update reads this flag.
        this.fading.set(fading);
    }

    @Override
    public boolean isPlaced() {
        return this.placed.get();
    }

    @Override
    public void release() {
        super.release();
        // Releasing and clearing the sprite first keeps later update calls from drawing it.
        if (sprite != null) {
            sprite.release();
            sprite = null;
        }
        // With the reference cleared, a load that finishes after release makes onLoaded release
        // its sprite instead of attaching it.
        listener.ownerRef.clear();
        listener = null;
        layer.getMap().getLabelManager().removeLabel(this);
    }

    public void setPinned(boolean pinned){
        this.pinned.set(pinned);
    }

    public void setAreaReady(boolean ready) {
        this.areaReady.set(ready);
    }

    public void setEnabled(boolean enabled){
        this.enabled.set(enabled);
    }

    @Override
    public boolean isEnabled() {
        return enabled.get();
    }

    @Override
    public boolean isPinned() {
        return pinned.get();
    }

    @Override
    public boolean isDisplayable() {
        return layer.isVisible();
    }

    @Override
    public float getOpacity() {
        // Before a sprite exists, the value comes from OpacityRenderer.
        if (sprite == null) return super.getOpacity();
        return sprite.getScale();
    }

    public Feature getFeature() {
        return feature;
    }

    /**
     * Every label has the same priority, so placed labels come first and the rest keep their
     * order.
     */
    @Override
    public int getPriority() {
        return 0;
    }

    public boolean isAreaReady() {
        return areaReady.get();
    }

    public boolean isFading() {
        return fading.get();
    }

    private static class LabelCallback implements TextSpriteLoader.Listener {
        private final WeakReference<FeatureLabel> ownerRef;
        /**
         * Static, so the 50 ms window is shared by every label: if two labels load 30 ms apart,
         * only the first marks labels dirty unless the second was created with forced set.
         */
        private static volatile long lastUpdateTime = -1;
        private final boolean forceUpdate;

        LabelCallback(final FeatureLabel owner, boolean forced) {
            ownerRef = new WeakReference<>(owner);
            forceUpdate = forced;
        }

        @Override
        public void onLoaded(AbstractSprite sprite) {
            FeatureLabel owner = ownerRef.get();
            // The label has been collected or released, so nobody owns the new sprite and it is
            // released here.
            if (owner == null) {
                if (sprite != null) {
                    sprite.release();
                }
                return;
            }

            // The cast assumes the loader always delivers a TextSprite.
            owner.sprite = (TextSprite) sprite;
            // The label is registered with the label manager only after its sprite exists.
            owner.layer.getMap().getLabelManager().addLabel(owner);

            // throttle re-layout and redraw requests to at most one per 50 ms unless forced
            long timeNow = System.currentTimeMillis();
            if (forceUpdate || (-1 == lastUpdateTime || timeNow - lastUpdateTime > 50)) {
                owner.layer.getMap().getLabelManager().setLabelsDirty(true);
                owner.layer.getMap().requestRender();
                lastUpdateTime = timeNow;
            }
        }

        @Override
        public void onError(Throwable exception) {
            if (ownerRef.get() == null) {
                return;
            }
            // The label stays without a sprite, and since requested is still true, update does not
            // ask again.
            ownerRef.get().sprite = null;
        }
    }
}
