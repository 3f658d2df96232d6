/*
 * Holds the loaded texture id, pixel size and load state for a sprite; release frees the texture
 * only when state is 1, which marks a successful load, and the id is nonzero.
 */
package com.midaza.gl.label.sprite;

import com.midaza.gl.render.BufferedObject;

public abstract class AbstractSprite extends BufferedObject implements Sprite {
    // 1: texture loaded, -1: bitmap unusable
    protected int state = 0;
    protected int width = 0;
    protected int height = 0;
    protected int textureId;

    /**
     * Releases the OpenGL texture if one was loaded.
     */
    @Override
    public void release() {
        if (state == 1 && textureId != 0) {
            releaseTexture(textureId);
        }
    }

    @Override
    public int getType() {
        return 5;
    }
    public int getWidth() {
        return width;
    }
    public int getHeight() {
        return height;
    }
}
