/*
 * Draws one image file as a textured quad with OpenGL ES 2.0 and maps zoom, scale and pan onto the
 * quad's corners. initShader builds a static program shared by every instance and has to run with
 * a current GL context before draw. loadImage decodes the file at a size bounded by a GL limit,
 * uploads it and records the texture id, and draw renders the quad once an id of 1 or more exists.
 * setTransform rewrites the vertex positions only when a view parameter changed; bufferLock keeps
 * that rewrite apart from draw, and textureLock guards id generation.
 */
package app.scan.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.evvonix.scanwritr.AppUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class TextureRenderer {
    /**
     * Five floats per corner: x, y, z, then the u, v texture coordinate, so each corner takes 20
     * bytes. v is 0 at the top corners and 1 at the bottom ones.
     */
    public float[] vertices = {
            -1.0f, 1.0f, 0.0f, 0f, 0f,         // top left
            -1.0f, -1.0f, 0.0f, 0f, 1f,        // bottom left
            1.0f, -1.0f, 0.0f, 1f, 1f,        // bottom right
            1.0f, 1.0f, 0.0f, 1f, 0f};
    /**
     * Corners 0-1-2 and 0-2-3 form the two triangles that cover the quad.
     */
    public final short[] indices = {0, 1, 2, 0, 2, 3};
    public FloatBuffer vertexBuffer;
    public ShortBuffer indexBuffer;
    public String imagePath;
    public int imageWidth;
    public int imageHeight;
    public boolean loaded;
    /**
     * limited and limit record the arguments of the last loadImage call.
     */
    public boolean limited = true;
    public int limit = 0;
    /**
     * -1 until loadImage generates a texture. draw and updateVertices act only when the id is at
     * least 1.
     */
    public int textureId = -1;
    public Object textureLock = new Object();
    public Object bufferLock = new Object();
    /**
     * Last applied transform and view size, which setTransform compares with new values.
     */
    public float zoom = 1.0f;
    public float panX = 0.0f;
    public float panY = 0.0f;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    public int viewWidth;
    public int viewHeight;
    public int bitmapHeight;
    public int bitmapWidth;
    /**
     * Set by initShader and shared by every instance.
     */
    public static int program;
    public static int positionLocation;
    public static int texCoordLocation;
    public static int textureLocation;

    /**
     * Copies the vertices and indices into native-order direct buffers sized at 4 bytes per float
     * and 2 per short, then rewinds both to 0 so GL reads from the start. No GL call is made here.
     */
    public TextureRenderer(String path) {
        this.imagePath = path;
        this.vertexBuffer =
                ByteBuffer.allocateDirect(this.vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((FloatBuffer) this.vertexBuffer.put(this.vertices)).position(0);
        this.indexBuffer =
                ByteBuffer.allocateDirect(this.indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        ((ShortBuffer) this.indexBuffer.put(this.indices)).position(0);

    }

    /**
     * The vertex shader passes positions through unchanged, so the quad corners are already in
     * clip coordinates. The fragment shader samples the bound texture at the interpolated
     * coordinate.
     */
    public static void initShader() {
        program = ShaderUtils.createProgram(
                "attribute vec4 a_position;   \n" + "attribute vec2 a_texCoord;   \n" +
                        "varying vec2 v_texCoord;     \n" + "void main()                  \n" + "{                            \n" +
                        "   gl_Position = a_position; \n" + "   v_texCoord = a_texCoord;  \n" + "}                            \n",
                "precision mediump float;                            \n" + "varying vec2 v_texCoord;                            \n" +
                        "uniform sampler2D s_texture;                        \n" + "void main()                                         \n" +
                        "{                                                   \n" +
                        "  gl_FragColor = texture2D( s_texture, v_texCoord );\n" + "}                                                   \n");
        positionLocation = GLES20.glGetAttribLocation(program, "a_position");
        texCoordLocation = GLES20.glGetAttribLocation(program, "a_texCoord");
        textureLocation = GLES20.glGetUniformLocation(program, "s_texture");
    }

    /**
     * glFinish blocks until GL has carried out the deletion.
     */
    public final void deleteTexture(int id) {
        GLES20.glDeleteTextures(1, new int[]{id}, 0);
        GLES20.glFinish();
    }

    public void draw(int i, int i2) {
        if (this.textureId >= 1) {
            GLES20.glUseProgram(program);
            synchronized (this.bufferLock) {
                // One buffer feeds both attributes: positions start at float 0 and texture
                // coordinates at float 3, each stepping 20 bytes per corner. The lock stops
                // updateVertices from moving the buffer position between these two calls.
                this.vertexBuffer.position(0);
                GLES20.glVertexAttribPointer(positionLocation, 3, 5126, false, 20, this.vertexBuffer);
                this.vertexBuffer.position(3);
                GLES20.glVertexAttribPointer(texCoordLocation, 2, 5126, false, 20, this.vertexBuffer);
            }
            GLES20.glEnableVertexAttribArray(positionLocation);
            GLES20.glEnableVertexAttribArray(texCoordLocation);
            GLES20.glActiveTexture(33984);
            GLES20.glBindTexture(3553, this.textureId);
            GLES20.glUniform1i(textureLocation, 0);
            // The six entries of indexBuffer draw the two triangles.
            GLES20.glDrawElements(4, 6, 5123, this.indexBuffer);
            GLES20.glFlush();
        }
    }

    /**
     * Reads one integer GL limit through a one-element buffer; decodeBitmap bases its decode
     * target on 75% of it.
     */
    public final int getMaxTextureSize() {
        IntBuffer data = IntBuffer.allocate(1);
        GLES20.glGetIntegerv(3379, data);
        return data.get(0);

    }

    public boolean isLimited() {
        return this.limited;
    }

    /**
     * Deletes any texture already uploaded, decodes the file, uploads the bitmap and sets loaded.
     * The limited and limit arguments are stored even when decoding fails; in that case nothing is
     * uploaded and loaded stays false. imageWidth and imageHeight keep the file's full size, which
     * updateVertices uses, while bitmapWidth and bitmapHeight hold the decoded, possibly
     * subsampled size.
     */
    public void loadImage(boolean limited, int limit) {
        try {
            if (this.loaded) {
                unloadImage();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bmp = decodeBitmap(this.imagePath, options, limited, limit);
            this.limited = limited;
            this.limit = limit;
            if (bmp == null) {
                return;
            }
            this.imageWidth = options.outWidth;
            this.imageHeight = options.outHeight;
            this.bitmapWidth = bmp.getWidth();
            this.bitmapHeight = bmp.getHeight();
            int[] tex = new int[1];
            synchronized (this.textureLock) {
                // A new id is generated when none exists yet or when unloadImage deleted the
                // previous one, since a deleted name may already belong to another texture.
                if (this.textureId < 0 || !this.loaded) {
                    GLES20.glGenTextures(1, tex, 0);
                    this.textureId = tex[0];
                }
            }
            GLES20.glBindTexture(3553, this.textureId);
            GLUtils.texImage2D(3553, 0, bmp, 0);
            GLES20.glTexParameterf(3553, 10241, 9729.0f);
            GLES20.glTexParameterf(3553, 10240, 9729.0f);
            GLES20.glTexParameterf(3553, 10242, 33071.0f);
            GLES20.glTexParameterf(3553, 10243, 33071.0f);
            GLES20.glBindTexture(3553, 0);
            GLES20.glFlush();
            // Waits for the upload to finish before the bitmap is recycled; texImage2D has already
            // copied the pixels into GL.
            GLES20.glFinish();
            this.loaded = true;
            bmp.recycle();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the file's dimensions, copies them into options for the caller, chooses target sizes
     * and decodes with a sample size from AppUtils.calculateInSampleSize. Returns null if any step
     * outside the retry loop throws.
     */
    public final Bitmap decodeBitmap(String path, BitmapFactory.Options options, boolean limited, int limit) {
        try {

            BitmapFactory.Options opts = AppUtils.getImageBounds(path);
            int width = opts.outWidth;
            int height = opts.outHeight;
            options.outWidth = width;
            options.outHeight = height;

            int maxTextureSize = getMaxTextureSize();
            int marginPercent = 75;
            // Example: a limit of 4096 gives a margin of 3072. With limited true and limit 2000,
            // both targets drop to 2000. Targets under 1024 are raised to 1024, so a limit below
            // 1024 acts like 1024.
            int margin = (int) ((maxTextureSize) * (float) (marginPercent) / 100.0f);
            int reqHeight = margin;
            int reqWidth = margin;

            if (limited && reqWidth > limit) {
                reqWidth = limit;
            }
            if (limited && reqHeight > limit) {
                reqHeight = limit;
            }

            if (reqWidth < 1024) {
                reqWidth = 1024;
            }
            if (reqHeight < 1024) {
                reqHeight = 1024;
            }

            // Fits the image inside the targets while keeping its aspect ratio. Example with
            // 2000x2000 targets: a 4000x3000 image becomes 2000x1500. A 3000x4000 image first
            // gives 2000x2666, whose height is over 2000, so it becomes 1500x2000. An image
            // already within the targets keeps its own size.
            if (width > reqWidth || height > reqHeight) {
                int w = width;
                int h = height;
                if (width > reqWidth) {
                    w = reqWidth;
                    h = (int) ((float) (height) * ((float) reqWidth / (float) (width)));
                }
                if (h > reqHeight) {
                    h = reqHeight;
                    w = (int) ((float) (width) * ((float) (reqHeight) / (float) (height)));
                }
                reqWidth = w;
                reqHeight = h;
            } else {
                reqWidth = width;
                reqHeight = height;
            }

            // decode with a smaller target size after each failed attempt
            Bitmap ret = null;
            // Up to five attempts. Each decode that throws, out-of-memory included, cuts the
            // targets by a fifth of their starting values, so the fifth attempt uses one fifth of
            // the first targets. A decode that returns, even with null, ends the loop, and if
            // every attempt throws, null is returned.
            int step = 5;
            float stepWidth = (float) reqWidth / (float) (step);
            float stepHeight = (float) reqHeight / (float) (step);

            for (int n = 0; n < step; ++n) {
                try {
                    opts.inSampleSize =
                            AppUtils.calculateInSampleSize(width, height, reqWidth, reqHeight);
                    // opts is reused from the bounds read, and clearing this flag makes decodeFile
                    // return pixels rather than only sizes.
                    opts.inJustDecodeBounds = false;
                    ret = BitmapFactory.decodeFile(path, opts);
                    break;
                } catch (Throwable e) {
                    AppUtils.logError(e);
                    reqWidth -= stepWidth;
                    reqHeight -= stepHeight;

                    System.gc();
                }
            }

            return ret;
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
        return null;
    }

    /**
     * The deleted texture name stays in textureId; loadImage generates a new one.
     */
    public void unloadImage() {
        try {
            deleteTexture(this.textureId);
            this.loaded = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false and leaves the buffer untouched when all seven values equal their old ones or
     * no texture exists yet. Otherwise it places the image rectangle at panX, panY with size
     * imageWidth*zoom*scaleX by imageHeight*zoom*scaleY and maps it into clip space, where the
     * view centre is 0 and the edges are ±1. y is flipped because screen y grows downward.
     */
    public final boolean updateVertices(float zoom, float oldZoom, float scaleX, float oldScaleX, float scaleY,
                                   float oldScaleY, float panX, float panY, float oldPanX, float oldPanY, int viewWidth, int viewHeight, int oldViewWidth, int oldViewHeight) {
        if ((!(zoom != oldZoom) && !(panX != oldPanX) && !(panY != oldPanY) && !(viewWidth != oldViewWidth) &&
                !(viewHeight != oldViewHeight) && (!(scaleX != oldScaleX)) && (!(scaleY != oldScaleY)))) {
            return false;
        }
        if (this.textureId < 1) {
            return false;
        }


        // Example: a 1000x800 view, a 2000x1600 image, zoom 0.5, both scales 1 and pan 0,0 give a
        // display span of 0..1000 by 0..800. The corners come out as left -1, right 1, top 1 and
        // bottom -1, so the image fills the view.
        float viewWidthHalf = (float) viewWidth / 2.0f;
        float viewHeightHalf = (float) viewHeight / 2.0f;
        float displayRight = (this.imageWidth * zoom * scaleX) + panX;
        float displayBottom = (this.imageHeight * zoom * scaleY) + panY;

        float vertexLeft = (panX - viewWidthHalf) / viewWidthHalf;
        float vertexRight = (displayRight - viewWidthHalf) / viewWidthHalf;
        float vertexTop = (viewHeightHalf - panY) / viewHeightHalf;
        float vertexBottom = (viewHeightHalf - displayBottom) / viewHeightHalf;

        // Only the x and y of each corner are rewritten, at offsets 0, 5, 10 and 15; z and the
        // texture coordinates keep their constructor values. The position is rewound to 0 before
        // the lock is released.
        synchronized (this.bufferLock) {
            this.vertexBuffer.position(0);
            this.vertexBuffer.put(vertexLeft);
            this.vertexBuffer.put(vertexTop);
            this.vertexBuffer.position(5);
            this.vertexBuffer.put(vertexLeft);
            this.vertexBuffer.put(vertexBottom);
            this.vertexBuffer.position(10);
            this.vertexBuffer.put(vertexRight);
            this.vertexBuffer.put(vertexBottom);
            this.vertexBuffer.position(15);
            this.vertexBuffer.put(vertexRight);
            this.vertexBuffer.put(vertexTop);
            this.vertexBuffer.position(0);
        }
        return true;
    }

    /**
     * The new values are stored whatever updateVertices returns. If it returned false because no
     * texture existed, the vertices stay as they were until a later call changes some value.
     */
    public boolean setTransform(float zoom, float scaleX, float scaleY, float panX, float panY, int viewWidth, int viewHeight) {

        boolean testResult =
                updateVertices(zoom, this.zoom, scaleX, this.scaleX, scaleY, this.scaleY, panX, panY, this.panX, this.panY, viewWidth,
                        viewHeight, this.viewWidth, this.viewHeight);
        this.zoom = zoom;
        this.panX = panX;
        this.panY = panY;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        return testResult;
    }


}
