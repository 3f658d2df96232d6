/*
 * A map marker view that stores a floor id and a geographic coordinate, shows a bitmap, and
 * centres itself on a screen point given in pixels. animTo moves the stored coordinate from its
 * current value to a target over a set time, using a linear ValueAnimator and WGS84Evaluator, and
 * reports each frame to an optional listener. The animation only changes the stored coordinate and
 * never moves the view itself: screen placement happens only when position() is called with pixel
 * values. The update methods set the same fields directly, with no animation.
 */
package com.midaza.gl.maps.marker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.midaza.gl.animation.WGS84Evaluator;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.overlay.OverlayCell;
import com.midaza.gl.util.BitmapDecoder;

/**
 * SimpleLocationMark是一个简单的定位点,并且实现了一些动画接口,为导航和定位提供支持
 */
public class SimpleLocationMarker extends ImageView implements OverlayCell {
    /**
     * Stays null until one of the update methods or animTo sets it; animTo treats null as the
     * first fix and jumps straight to the target.
     */
    protected Coordinate geoCoordinate;
    protected String floorId;
    /**
     * Default image data, handed to BitmapDecoder.decode by the first two constructors.
     */
    private final String imageData = "iVBORw0KGgoAAAANSUhEUgAAAJAAAACQCAMAAADQmBKKAAACTFBMVEVQm/cAAABzvf1zu/10vPxutvxxuvtbp/x0vfxzu/xuuP0+lu5stfxtt/twuPtstf0cfORyvftps/xqs/xNnPhZpvtmsftwufs4jvdgrfxkrv1irf1lsPtcqPxeqfxzuf1rs/xdqf1fq/xirfxMnPZBiuxkr/xvuv1SoPxvuP1Hl/NWo/tKmfdaofdxufxDkvBBmOn9/v9Wo/1KmfZKk+5ipvlKmPhJmfdToPtFkvlMmvVKmfZKl/RHlvFVofxVnvf9/v9mr/1Nmvh3tvlNm/hzvf1ru/1Wovtjrvxwuf1zvv3y+P/7/f/m8f3e7P3D3v1zvfyIvPlIlPZIl/Nrt/dvufpwuv10vv3l8P9Wo/xzvf1zvfxRn/lPnvhrtf5QnftQnvxnsftyvPxzvv1SofpTofpHlvVxuvlrtP1xu/twu/uLvvz5+/1Wofz0+v3u9v3t9vzs9f1nsvu62P1Ypvpir/yTwvlQn/pZpflzuvtAmfX0+f3A3P3Q5f5mqvxgrPxSn/xeqfthrPtjrvpTofpVovprtPxgqvxmsfuo0Ptfq/tzu/xwu/lhrPxbp/xlsPtttv3e7f7R5f6u0vy01f2Xxft2s/1pq/xdpfthp/xapPxOnPtPnfxSofxdqP1VovpSoPtVpPydyP3N4/3L4fvM4/2x1vqozfpyvvpzv/11v//z+P5yuv3///9Qnv3B3P6gy/7b6/5bpP39/v/t9f/i7/7M4/7F3v692v6Rwv2Auf1qrf1hp/1fpv1VoP1Sn/2OwP5oq/1nq/2NwP6/VkVbAAAArXRSTlNAAIWNiqWX1YeSogaqqJqsAo+0sj3ZuJ0Ex7/EutLNla/PysI7Cr2e5p4e3SpDlREM/N4wCEU4LuIONTIcFeJB97w6TUKPDN/CnIP+77elfmJVKCUdFZl//t17WUpHsO3quXNqYk80Ja6SPe/q6OLKx8aEdm5lWllWQRnX9vXqya+nmo+Jfnp5b2dcUy64tq6N+fj18vHu7u3n5uTSzMbDn5ONiYmIb2c5NBjYPHYvRq0AAAiOSURBVHja3NGxagMhGMDxnOnQ4mI2HyBZQocMLl171MHJ4RNBN6UIt2e4F+hy9yBJ6ENWuAwOx0HOr1D6XxT9hh98m+aP9d9AjIqcvCdylDUVVYAYPUgDYz94HUNwVrkQovZDP4KRh2UWOogJaVLvoyNzKRd9n4wUsyh8EDuZ1PmgyGIq+C6Z04wJGSRMamOBWUTFNhnRFGGDeF6UtuSBrM7L480UNojfrt6Rh3P+euO/AKJw0VaRFSmrL0CRQRS6grOC1AFFBDGTOaSqTDIMCyRH70htyvlRooA4tEERhFRogdeD3r6jfUbKxk5WghgM7gkxNwCrATHQZIsa0cDWg/hxf97uPnZT01leZ7/uFU/lxPa8P/K1IPH6vvn8epnrh5U6eEkYDOM4/oNYUCsTezGIQKFpGKKDhtJMItmhrgWdmtBBqetQ3FUFFSH0T246nc/m3rk5P4e9e5/3HXxP+7WdRDZqoVFU9gtSqgzQpvMMVVqyliU6IsixZ3w01QBWze0TJLcZLPokc3wwmYkOC2vL0YNkFTbTSBCfS3SXCO/TMGFT5ahBZQkrWrd0Rb1ZnA0Zk7lz7rla6mpYkcrRgsoMjq9RoXBnsR9Ldw46to/W63pMPh59wcHKUYJkCcR0fnoQ8ykISQ4flKuA0iYF4QAKEw1UJRc2SKnBrWUI57EJRgtuNSU4iP5/PLqJs9gSXXiwqhImSCwyeGlj4SImYazBixXF3UHJ+wa2mcPsWvPH1sxuNFfLAhlRQxPbGvfJnUF1FX46wmUsQgd+1PquIPmBwY9uZFMxzAwdftiDHBwkvkvwZw5Saa7vdLDUwIQ/6V0MCko+VcDTmd2E8m1zzWYd8FSekgFBjzVw6cN03s/LwubVetjIjfRQB1ftkR8kfkjgeu7189d7yfd74JM+RG5QXUWQ8d/tq+XWzdp7x6/u/T+nc8+aMBDHcfy3dXDJcEKkWOjDgdhAmgpVS9pBAh0cuzQQSYfYJbgVhGKtLUqnCn1+fvAFOOkLbDQk0ajJnZ/jcrn7L9+7W0TZP1gURCWCKMbN5uoSNm8MRCESnR8kqiVEs7qpJdxZiFbKinODijnE0DqpjbGrjcDVgidPqqMhRq44L0hQtxDHuF7jdm0gzpYqzAkq5hHP+lnn9GMhXr44GySoBPG0dppTW0M8ogozQTt5sDC6K1y6Bljkd8JBwgUBEyu94kqOVvCfdLa3RtxR2gITciGEgqgENlovyWjb2T0NbCQaCpJLYFT93fbp3qnr/pPDn/9WwagkTweJWbDSzvXdkaNd11HAe/JO/VwDq6w4FURzYFb5K3gO3a8vuIwnfxUwy9GpIJmAXf0746t9vNtPlydlRSmfXD7Z7x+1YPZdBztyMBmUOAaHSqfg5TTtxnDQ9w2GDbvpJRU6FXA4TkwE0TPwqLYyp45a8/le6Yco98/N2miaaVXB44xOBMkEXKwv0zTf7Ac3J0R5sN+c8ZcFLkQOgkQVfIz2p/n6WO4vUH58NT/bBvhkRT8oIYFTvfXSUPoLKY2XVh2cpIQfRPfA6Z+5skdRGAzCcHqbFBYeIJbBQlQ0iIKlJkGrHEL8QbARD7DXcFm2+vJ90ZjE/Lsn22IyQcSwjNU+J3h4Z96ZzukIPlVGx1NHItJtopDckoio31v2B9sPVSLSkkEIzjSF0V5/zGfqeH4Q+J4zfcxI34/eWSLpnRWaGGOGXCwuwihJ0yQKBbcuDBkbE/ISoZBGXCBzxhCX57FdEufcZcjMJK6RhkJNRSIxXzPkKu6Z/UB2F1eGrOcSCaVZCPWJAX2VA3NuZ/uJ880ph/ZJjKgPQvKQGNChzAd8no3KjA7EiIYyCNFKpprYMFeAz7ORcLFppkqrGQg1FrSJ6dgvfrdf8sOxazptZosGCPVonV8ywMqz10JZbjFgSWt+rxBqSxR2ODEe2xXEHGe2Ix3HdiGkka60gfdZ2JUIvNkGSUgDodqAJLTByofVQiFWf0Pa6kENhLqkkq0Y4EXVQpHHgBVJqFsIKSQhfBt+Ui2U+Pg+SEJKIVQnCeGZDtJqoTTAY00Sqv9Xod9yziW3bRiKovRYEw444ALICSFBLFTJ0A8S7Kk/iLKHjoJ8ECADdwXZR5BJd5FurIFRgC1sN73SE0EgZwUX4kfk470vuCELblKHtuyD2xjD+3UE93MN7fgR3AEtuCNscIf8adegt7+vQW8E1yDKi+LPaRfFUK/SwRUbgivHjClYvT78u2D18Dq6YOUmEUL+vO0v6+m3zzmbUNKTDYNJnnabS3o2u6eEwRh5UhaG6Nb7u/7s57nbrzsGI9KTwjlKfvXy/bRw/uPlKmcj+KbPPC3gkvbbmy9/qLnZ7k/k4E8Lbsxwknz9uLu/3fT95vZ+97jOEzYO0V56nsLpuuRI17HxZBp4wPOBkcATpwdWKfAI7INYA8/kHhAHDhgJPLC0gNXCA6LhgBnFA8sSsOt4QDUcMDR5ICsBy5cHVkYCprj5EbEGbIMeqFrAWEkFbKx01lPv1CVgzvVA0XDAvjw/aogAgzcxuMHb/0qrWiAk4IGV4UCMYn5EHAFBE3rwoImL4nih/gqGlegBw0qOUrHZUSUYeJsZkcKRwFlRKRyanHUeFXZkrJQeIFbqbT8SSz0+mkwPHk12SFMJRoyo8PC2g7eZYqSorOWTOhLYoSBdXYOd2iIhajJF93maaHoTCV5eV4Jm9lyXnKTNRtTGK4rF1UZknVGsydTU0TKWslWLLM1STNkKTSmJm9lw2zhJqJzG8hna/XB7iBWDUfHBySER5OA6NZnA7l0m1YAcvGWU1KnbBT5e56mWCwy2gIl0auKCfUARm1RHCwAnCEceRdWKnUXVRzFygeME4fB3VbY1Q5zVVaGEUEVVZ/FgWvuuBZg2xK3rOJdSRr+RUnL+31o+R3M/en4BmndPuBWI9QkAAAAASUVORK5CYII=";
    /**
     * Interpolates between the start and target coordinates for each animation frame.
     */
    protected WGS84Evaluator evaluator = new WGS84Evaluator();
    /**
     * Keeps the most recent animator so the next animTo call can cancel it before starting
     * another.
     */
    private ValueAnimator animator;
    private OnLocationMarkAnimListener listener = null;

    /**
     * constructor.
     *
     * @param context context
     */
    public SimpleLocationMarker(Context context) {
        super(context);
        // The default image is decoded again for every instance built this way; floorId stays
        // null.
        this.setImageBitmap(BitmapDecoder.decode(imageData));
    }

    /**
     * constructor.
     *
     * @param context  context
     * @param floorId  floorId
     */
    public SimpleLocationMarker(Context context, String floorId) {
        super(context);
        this.floorId = floorId;
        this.setImageBitmap(BitmapDecoder.decode(imageData));
    }

    /**
     * constructor.
     *
     * @param context    context
     * @param floorId    floorId
     * @param drawableId drawableId
     */
    public SimpleLocationMarker(Context context, String floorId, int drawableId) {
        super(context);
        this.floorId = floorId;
        // Uses a caller-supplied drawable resource instead of the default image data.
        this.setImageResource(drawableId);
    }

    /**
     * 动画移动到目的地
     *
     * @param to       目标地理坐标
     * @param duration 动画时长
     */
    public void animTo(final Coordinate to, long duration) {
        // With no current coordinate there is nothing to animate from, so the marker jumps to the
        // target and the listener gets no frame.
        if (geoCoordinate == null) {
            updateCoordinate(to);
            return;
        }
        // The start point is fixed here because each frame replaces geoCoordinate, and the
        // interpolation must not drift as that field changes.
        final Coordinate startCoordinate = new Coordinate(geoCoordinate);
        if (animator != null) {
            // Stops an earlier animation so two animators never write geoCoordinate in turns; the
            // new one starts from wherever the old one stopped.
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Because of the linear interpolator, the fraction equals elapsed time over
                // duration, e.g. 250 ms into a 1000 ms run gives 0.25.
                Coordinate coordinate = evaluator.evaluate(valueAnimator.getAnimatedFraction(), startCoordinate, to);
                updateCoordinate(coordinate);
                // The listener field is read on every frame, so setting or clearing it during an
                // animation takes effect from the next frame.
                if (listener != null) {
                    listener.onAnimFrame(coordinate);
                }
            }
        });
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    @Override
    public String getFloorId() {
        return floorId;
    }

    @Override
    public Coordinate getGeoCoordinate() {
        return geoCoordinate;
    }

    @Override
    public void position(double[] point) {
        // Subtracts half the size so the view's centre lands on the point, e.g. a 40×40 view at
        // (100, 200) gets x 80 and y 180; before layout the width and height are 0, so the
        // top-left corner sits on the point.
        setX((float) point[0] - getWidth() / 2.0F);
        setY((float) point[1] - getHeight() / 2.0F);
    }

    /**
     * set OnLocationMarkAnimListener
     *
     * @param listener OnLocationMarkAnimListener
     */
    public void setOnLocationMarkAnimListener(OnLocationMarkAnimListener listener) {
        this.listener = listener;
    }

    @Override
    public void setRotation(float rotation) {
        // Applies a single correction on each side, e.g. 370 becomes 10 and -30 becomes 330, while
        // 360 is left as 360.
        rotation = rotation > 360 ? rotation - 360 : rotation;
        rotation = rotation < 0 ? 360 + rotation : rotation;
        super.setRotation(rotation);
    }

    /**
     * update floorId and Coordinate
     *
     * @param floor      floorId
     * @param coordinate Coordinate
     */
    public void update(String floor, Coordinate coordinate) {
        // Sets both fields directly without animation; a running animator keeps going and
        // overwrites the coordinate on its next frame.
        this.floorId = floor;
        this.geoCoordinate = coordinate;
    }

    /**
     * update Coordinate
     *
     * @param coordinate Coordinate
     */
    public void updateCoordinate(Coordinate coordinate) {
        // Also called by animTo on every frame, so any coordinate set here while an animation runs
        // is replaced by the next frame.
        this.geoCoordinate = coordinate;
    }

    /**
     * update floorId
     *
     * @param floor floorId
     */
    public void updateFloor(String floor) {
        // Changes only the floor id; the coordinate and any running animation stay as they are.
        this.floorId = floor;
    }

    /**
     * 动画过程回调接口
     */
    public interface OnLocationMarkAnimListener {
        /**
         * callback
         *
         * @param to geoCoordinate
         */
        void onAnimFrame(Coordinate to);
    }
}
