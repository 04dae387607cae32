/*
 * Holds the drawing state of one sprite: position in sprite pixels, current frame number, a
 * texture or text source, a requested draw size and two optional modifiers. Setting a modifier
 * binds it to this model, and updatePosition or updateAnimation then advance it; animation
 * modifiers set the frame number while position modifiers move the shared position vector. A scale
 * requested before the texture pack's size is known is stored and resolved on a later
 * getRequestedSize call. contains hit-tests a point against the requested size centred on the
 * position.
 */
package com.fenrivo.mmo.client.view.model;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.view.model.modifiers.AnimationModifier;
import com.fenrivo.mmo.client.view.model.modifiers.SpriteModifier;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

public class SpriteModel {
    private final V2f position = new V2f();
    private int textureNumber = 0;
    private TextureInfo textureInfo;
    private TextInfo textInfo;
    private boolean containsRelativePositioning = false;
    private V2d requestedSize;
    private SpriteModifier animationModifier = null;
    private SpriteModifier positionModifier = null;
    private double scale = 1.0;
    private float offsetY;

    public SpriteModel(TextInfo textInfo) {
        this.textInfo = textInfo;
    }

    public SpriteModel(TextInfo textInfo, V2d position) {
        this.textInfo = textInfo;
        this.position.setXY(position);
    }

    public SpriteModel(TextureInfo textureInfo) {
        this.textureInfo = textureInfo;
    }

    public SpriteModel(TextureInfo textureInfo, V2d position) {
        this.textureInfo = textureInfo;
        this.position.setXY(position);
    }

    /**
     * Maps tile coordinates to the pixel centre of that tile by multiplying by TILE_SIZE and
     * adding half of it; with TILE_SIZE 32, tile (2,3) becomes (80,112).
     */
    public static V2d toSpriteModelPosition(V2d worldPosition) {
        V2d position = V2d.mul(worldPosition, ClientGS.settings.TILE_SIZE);
        position.add(ClientGS.settings.TILE_SIZE / 2);
        return position;
    }

    /**
     * Inverse of toSpriteModelPosition: a copy is made, then half a tile is subtracted and the
     * result divided by TILE_SIZE, so (80,112) returns to (2,3) with TILE_SIZE 32.
     */
    public static V2d fromSpriteModelPosition(V2d spritePosition) {
        V2d position = new V2d(spritePosition.getX(), spritePosition.getY());
        position.sub(ClientGS.settings.TILE_SIZE / 2);
        position.div(ClientGS.settings.TILE_SIZE);
        return position;
    }

    /**
     * Returns the live vector, so modifiers that change it move the sprite directly.
     */
    public V2f getPosition() {
        return position;
    }

    public void setPosition(V2f position) {
        // setXY copies into the existing vector, so references obtained from getPosition stay
        // valid.
        this.position.setXY(position);
    }

    public void setPosition(V2d position) {
        this.position.setXY(position);
    }

    public int getTextureNumber() {
        return textureNumber;
    }

    public void setTextureNumber(int textureNumber) {
        this.textureNumber = textureNumber;
    }

    public boolean isContainsRelativePositioning() {
        return containsRelativePositioning;
    }

    public TextureInfo getTextureInfo() {
        return textureInfo;
    }

    public void setTextureInfo(TextureInfo textureInfo) {
        if (this.textureInfo != textureInfo) {
            this.textureInfo = textureInfo;
        }
    }

    public TextInfo getTextInfo() {
        return textInfo;
    }

    public void setTextInfo(TextInfo textInfo) {
        this.textInfo = textInfo;
    }

    public void updatePosition() {
        if (positionModifier != null) {
            positionModifier.update();
        }
    }

    public void updateAnimation() {
        if (animationModifier != null) {
            animationModifier.update();
        }
    }

    public void setAnimateModifier(SpriteModifier animationModifier) {
        // The current modifier is cast to AnimationModifier and its end action runs before it is
        // replaced; the new one is then bound to this model.
        if (this.animationModifier != null) {
            ((AnimationModifier) (this.animationModifier)).end();
        }
        this.animationModifier = animationModifier;
        if (animationModifier != null) {
            animationModifier.setSpriteModel(this);
        }
    }

    /**
     * A negative scale gives the requested length of the longer side; the scale is applied later
     * if the texture size is not known yet.
     */
    public void scale(double scale) {
        // While there is no pack or its width is not positive, the factor is only stored, and
        // getRequestedSize applies it later.
        if (textureInfo == null || textureInfo.getPack() == null || textureInfo.getPack().getSize().getX() <= 0) {
            this.scale = scale;
        } else {
            int requestedWidth;
            int requestedHeight;
            // Negative means -scale is the longer side's length, and the other side keeps the
            // aspect ratio: a 64x32 pack with -48 gives 48x24. Square packs take the height
            // branch.
            if (scale < 0) {
                if (textureInfo.getPack().getSize().getX() > textureInfo.getPack().getSize().getY()) {
                    requestedWidth = (int) (-scale);
                    requestedHeight = (int) (requestedWidth * ((double) textureInfo.getPack().getSize().getY() / (double) textureInfo.getPack().getSize().getX()));
                } else {
                    requestedHeight = (int) (-scale);
                    requestedWidth = (int) (requestedHeight * ((double) textureInfo.getPack().getSize().getX() / (double) textureInfo.getPack().getSize().getY()));
                }
            } else {
                // Positive multiplies both sides, truncated to int: 64x32 at 1.5 gives 96x48.
                requestedWidth = (int) (textureInfo.getPack().getSize().getX() * scale);
                requestedHeight = (int) (textureInfo.getPack().getSize().getY() * scale);
            }
            requestedSize = new V2d(requestedWidth, requestedHeight);
        }
    }

    public V2d getRequestedSize() {
        // Applies a deferred scale once the pack size exists, then sets scale back to 1 so it is
        // applied only once.
        if (scale != 1 && textureInfo != null && textureInfo.getPack() != null && textureInfo.getPack().getSize().getX() > 0) {
            scale(scale);
            scale = 1;
        }
        // Without a requested size, the pack's own size is used, or the zero vector when there is
        // no texture.
        return requestedSize != null ? requestedSize : getSize();
    }

    public V2d getSize() {
        return textureInfo != null && textureInfo.getPack() != null ? textureInfo.getPack().getSize() : ConstantV2d.V0;
    }

    public void setRequestedSize(V2d size) {
        requestedSize = size;
    }

    public SpriteModifier getAnimationModifier() {
        return animationModifier;
    }

    public Object getPositionModifier() {
        return positionModifier;
    }

    public void setPositionModifier(SpriteModifier spriteModifier) {
        positionModifier = spriteModifier;
        if (spriteModifier != null) {
            spriteModifier.setSpriteModel(this);
        }
    }

    public void setOffset(float offsetY) {
        this.offsetY = offsetY;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setContainsRelativePositioning(boolean positioning) {
        containsRelativePositioning = positioning;
    }

    public boolean contains(V2d mousePos) {
        // Bounds are centred on the position, with y growing upward since top is y plus half the
        // height. The checks are strict, so points on an edge are outside. At (100,100) with size
        // 40x20, x must lie in (80,120) and y in (90,110).
        float left = getPosition().getX() - getRequestedSize().getX() / 2.0f;
        float right = getPosition().getX() + getRequestedSize().getX() / 2.0f;
        float top = getPosition().getY() + getRequestedSize().getY() / 2.0f;
        float bottom = getPosition().getY() - getRequestedSize().getY() / 2.0f;
        return left < mousePos.getX() && right > mousePos.getX() && top > mousePos.getY() && bottom < mousePos.getY();
    }
}
