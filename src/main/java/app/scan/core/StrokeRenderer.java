/*
 * Builds a thick stroke from successive touch points as a triangle list in a growable direct
 * FloatBuffer, then draws it with OpenGL ES 2 or replays it through a native polygon filler.
 * addPoint turns each segment into a rectangle of two triangles from computeQuad, plus two joint
 * triangles linking it to the previous segment. drawStroke sets up an orthographic camera and
 * draws floatCount/3 vertices with the static shaderProgram, which initProgram must create with a
 * current GL context first; drawFills reads the same layout back in order. Buffer access in these
 * methods is guarded by lock, and each leaves the buffer position at 0.
 */
package app.scan.core;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.evvonix.crop.AbxNativeCPPWrapper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class StrokeRenderer  {
    /**
     * Float.MIN_VALUE marks that no point has been recorded yet.
     */
    public float lastX = Float.MIN_VALUE;
    public float lastY = Float.MIN_VALUE;
    /**
     * End corners of the previous segment's rectangle, used to build the joint triangles.
     */
    public Vec2 lastLeft = null, lastRight = null;
    public FloatBuffer vertexBuffer = null;
    /**
     * Counts accepted points, including the first; drawFills treats pointCount - 1 as the number
     * of segments.
     */
    public int pointCount = 0;
    /**
     * Both are measured in floats; each growth adds 1000 floats, or 4000 bytes.
     */
    public int bufferCapacity = 0;
    public int growStep = 1000;
    /**
     * Floats written so far: 3 per vertex, 18 per rectangle and 18 per joint pair.
     */
    public int floatCount = 0;
    /**
     * Static, so every instance draws with the same program.
     */
    public static int shaderProgram;
    public float strokeWidth = 0;
    public final float[] projectionMatrix = new float[16];
    public final float[] viewMatrix = new float[16];
    public final float[] mvpMatrix = new float[16];
    /**
     * Opaque red until setColor is called.
     */
    public float[] colorRgba = new float[]{1, 0, 0, 1};
    public Object lock = new Object();
    public int color;

    public StrokeRenderer(int strokeWidth) {
        super();
        // A width below 1 is raised to 1.
        this.strokeWidth = Math.max(1, strokeWidth);
    }

    public static void initProgram() {
        // vertex shader
        final String vertexShader =
                "uniform mat4 uMVPMatrix;" +
                        "attribute vec4 vPosition;" +
                        "void main() {" +
                        "  gl_Position = uMVPMatrix * vPosition;" +
                        "}";

        // fragment shader
        final String fragmentShader =
                "precision mediump float;" +
                        "uniform vec4 vColor;" +
                        "void main() {" +
                        "  gl_FragColor = vColor;" +
                        "}";

        shaderProgram = ShaderUtils.createProgram(vertexShader, fragmentShader);
    }

    public void addPoint(float x, float y) {
        //add a point to our stroke
        if (lastX != Float.MIN_VALUE && lastY != Float.MIN_VALUE) {
            synchronized (lock) {
                // A point is dropped only when it is within 10 units on both axes. From (100,100),
                // (105,108) is dropped but (105,112) is kept, since y moved 12.
                if (Math.abs(lastX - x) < 10 && Math.abs(lastY - y) < 10) {
                    //too close to the previous point
                    return;
                }

                //add a segment from the previous point to this point
                Vec2[] quad = computeQuad(lastX, lastY, x, y);

                //grow the buffer ahead of time
                if (bufferCapacity <= floatCount + 36) ensureCapacity();

                // Between calls the position sits at 0 for drawing, so writing has to start at
                // floatCount.
                seekToEnd();


                //add a triangle in between
                if (lastRight != null && lastLeft != null) {
                    // Two joint triangles, each fanning from the shared point to the new start
                    // corner and the previous end corner on the same side, fill the wedge gap
                    // where the stroke turns.
                    vertexBuffer.put(lastX);
                    vertexBuffer.put(lastY);
                    vertexBuffer.put(0.0f);
                    vertexBuffer.put((float) quad[0].x);
                    vertexBuffer.put((float) quad[0].y);
                    vertexBuffer.put(0.0f);
                    vertexBuffer.put((float) lastLeft.x);
                    vertexBuffer.put((float) lastLeft.y);
                    vertexBuffer.put(0.0f);

                    vertexBuffer.put(lastX);
                    vertexBuffer.put(lastY);
                    vertexBuffer.put(0.0f);
                    vertexBuffer.put((float) quad[1].x);
                    vertexBuffer.put((float) quad[1].y);
                    vertexBuffer.put(0.0f);
                    vertexBuffer.put((float) lastRight.x);
                    vertexBuffer.put((float) lastRight.y);
                    vertexBuffer.put(0.0f);
                    floatCount += 18;
                }

                // The rectangle is written as triangles (start-left, start-right, end-left) and
                // (start-right, end-left, end-right).
                vertexBuffer.put((float) quad[0].x);
                vertexBuffer.put((float) quad[0].y);
                vertexBuffer.put(0.0f);

                vertexBuffer.put((float) quad[1].x);
                vertexBuffer.put((float) quad[1].y);
                vertexBuffer.put(0.0f);

                vertexBuffer.put((float) quad[2].x);
                vertexBuffer.put((float) quad[2].y);
                vertexBuffer.put(0.0f);

                vertexBuffer.put((float) quad[1].x);
                vertexBuffer.put((float) quad[1].y);
                vertexBuffer.put(0.0f);

                vertexBuffer.put((float) quad[2].x);
                vertexBuffer.put((float) quad[2].y);
                vertexBuffer.put(0.0f);

                vertexBuffer.put((float) quad[3].x);
                vertexBuffer.put((float) quad[3].y);
                vertexBuffer.put(0.0f);
                floatCount += 18;

                lastLeft = quad[2];
                lastRight = quad[3];

                // drawStroke hands the buffer to glVertexAttribPointer, which reads from the
                // current position, so it must be back at vertex 0.
                rewind();
            }
        }

        pointCount++;
        lastX = x;
        lastY = y;
    }

    /**
     * For start (0,0), end (10,0) and width 4: direction (1,0), perpendicular (0,2), giving
     * corners (0,2), (0,-2), (10,2) and (10,-2). addPoint never passes two equal points, because
     * it drops points that are too close.
     */
    public final Vec2[] computeQuad(float startX, float startY, float endX, float endY) {
        //to Vec2, start by finding length and perpendicular
        Vec2 basePoint = new Vec2(startX, startY);
        Vec2 endPoint = new Vec2(endX, endY);

        Vec2 direction = endPoint.subtract(basePoint).normalize();
        Vec2 perpendicular = new Vec2(-direction.y, direction.x).scale(strokeWidth / 2.0f);

        //set up each segment
        Vec2[] result = new Vec2[4];
        result[0] = basePoint.add(perpendicular);
        result[1] = basePoint.subtract(perpendicular);
        result[2] = endPoint.add(perpendicular);
        result[3] = endPoint.subtract(perpendicular);
        return result;
    }

    //expansionX and expansionY are pixel offsets that are mapped to the camera position
    public void drawStroke(int width, int height, float zoom, float expansionX, float expansionY) {

        // The buffer stays null until the first segment exists, so nothing is drawn before then.
        if (vertexBuffer == null) return;

        synchronized (lock) {
            //set shader, get vertex position attribute, enable it + link to buffer
            GLES20.glUseProgram(shaderProgram);
            int positionHandle = GLES20.glGetAttribLocation(shaderProgram, "vPosition");
            GLES20.glEnableVertexAttribArray(positionHandle);
            // The stride of 12 bytes is 3 floats of 4 bytes each; z is always 0.
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);

            //color hookup
            int colorUniform = GLES20.glGetUniformLocation(shaderProgram, "vColor");
            GLES20.glUniform4fv(colorUniform, 1, colorRgba, 0);

            //matrix hookup
            int mModelMatrixUnifor = GLES20.glGetUniformLocation(shaderProgram, "uMVPMatrix");
            float top = -1;
            float bottom = 1;
            float left = -1;
            float right = 1;

            //map the pixel offsets to normalized device coordinates
            float eyeX = expansionX / (width / 2.0f) - 1;
            float eyeY = expansionY / (height / 2.0f) - 1;

            float lookX = eyeX;
            float lookY = eyeY;

            final float eyeZ = -3;
            final float lookZ = 0;
            Matrix.orthoM(projectionMatrix, 0, left, right, top, bottom, 3f, 7f);
            Matrix.setLookAtM(viewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, 0f, 1f, 0.0f);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
            Matrix.rotateM(mvpMatrix, 0, 180, 0, 0, 1);
            // Pixels are scaled by 2*zoom/size, so at zoom 1 on a 1000-wide view, x = 500 becomes
            // 1.0. The rotation then turns the stroke 180 degrees about z.
            Matrix.scaleM(mvpMatrix, 0, 1f / width * zoom * 2 , 1f / height * zoom * 2, 1f);
            GLES20.glUniformMatrix4fv(mModelMatrixUnifor, 1, false, mvpMatrix, 0);

            // Each vertex takes 3 floats.
            int end = floatCount / 3;
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, end);

            //clean up
            GLES20.glDisableVertexAttribArray(positionHandle);
        }
    }

    /**
     * Replays the buffer in the order addPoint wrote it: the first segment has only its 18
     * rectangle floats, and each later one has 18 joint floats first. Coordinates are truncated to
     * int, and the rectangle's corners are reordered to start-left, start-right, end-right,
     * end-left so the outline doesn't cross itself.
     */
    public void drawFills() {
        int[] quad = new int[8];
        int[] tri = new int[6];

        synchronized (lock) {

            if (vertexBuffer == null) return;

            vertexBuffer.position(0);
            // Points dropped as too close return before pointCount is incremented, so pointCount -
            // 1 equals the number of segments written.
            if (pointCount > 1) {
                for (int i = 0; i < pointCount - 1; i++) {
                    // Only the red, green and blue channels reach the native filler; alpha is not
                    // passed.
                    int color = getColor();
                    //the fill triangles between the previous and this quad
                    if (i > 0) {
                        for (int j = 0; j < 2; j++) {
                            tri[0] = (int) vertexBuffer.get();
                            tri[1] = (int) vertexBuffer.get();
                            vertexBuffer.get();
                            tri[2] = (int) vertexBuffer.get();
                            tri[3] = (int) vertexBuffer.get();
                            vertexBuffer.get();
                            tri[4] = (int) vertexBuffer.get();
                            tri[5] = (int) vertexBuffer.get();
                            vertexBuffer.get();
                            AbxNativeCPPWrapper.abxDrawPoly(tri, 3, Color.red(color), Color.green(color), Color.blue(color));
                        }
                    }

                    //add the quad
                    quad[0] = (int) vertexBuffer.get();
                    quad[1] = (int) vertexBuffer.get();
                    vertexBuffer.get();
                    quad[2] = (int) vertexBuffer.get();
                    quad[3] = (int) vertexBuffer.get();
                    vertexBuffer.get();
                    quad[6] = (int) vertexBuffer.get();
                    quad[7] = (int) vertexBuffer.get();
                    vertexBuffer.get();

                    //skip the two repeated vertices of the second triangle
                    for (int j = 0; j < 6; j++) vertexBuffer.get();

                    quad[4] = (int) vertexBuffer.get();
                    quad[5] = (int) vertexBuffer.get();
                    vertexBuffer.get();
                    AbxNativeCPPWrapper.abxDrawPoly(quad, 4, Color.red(color), Color.green(color), Color.blue(color));
                }
            }

            // Leaves the position at 0, which drawStroke and the next addPoint rely on.
            vertexBuffer.position(0);
        }
    }

    public int getColor() { return color; }

    /**
     * Allocates growStep more floats (4 bytes each in the direct buffer), then copies the first
     * floatCount floats from the old buffer. The caller seeks to the end afterwards.
     */
    public final void ensureCapacity() {
        int bigger = bufferCapacity + growStep;
        FloatBuffer temp = ByteBuffer.allocateDirect(bigger * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        if (bufferCapacity > 0) {
            temp.position(0);
            vertexBuffer.position(0);
            for (int i = 0; i < floatCount; i++) {
                temp.put(vertexBuffer.get());
            }
            temp.position(0);
            vertexBuffer.position(0);
        }
        vertexBuffer = temp;
        bufferCapacity = bigger;
    }

    public final void seekToEnd() {
        vertexBuffer.position(floatCount);
    }

    public final void rewind() {
        vertexBuffer.position(0);
    }

    public void setColor(int color) {
        this.color = color;
        // Each 0..255 channel becomes 0..1. For 0x80FF0000, alpha is 128/255, about 0.502, and red
        // is 1.
        colorRgba[0] = Color.red(this.color) / 255.0f;
        colorRgba[1] = Color.green(this.color) / 255.0f;
        colorRgba[2] = Color.blue(this.color) / 255.0f;
        colorRgba[3] = Color.alpha(this.color) / 255.0f;
    }
}
